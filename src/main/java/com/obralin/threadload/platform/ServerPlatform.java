package com.obralin.threadload.platform;

/** Runtime server platform. Determines the threading model the plugin can actually drive. */
public enum ServerPlatform {
    /** Folia threadedregions present — region/entity schedulers are truly parallel. */
    FOLIA,
    /** Plain Paper — region/entity scheduler calls collapse onto one server tick thread. */
    PAPER
}

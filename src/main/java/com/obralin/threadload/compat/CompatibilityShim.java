/*
 * Keeps a concurrent, case-insensitive set of plugin names pinned to the LEGACY_SAFE region, plus
 * a flag for whether that region is active, and logs reports of unsafe access. The constructor,
 * pin, unpin and isPinned all trim and lower-case names with the root locale, so " MyPlugin" and
 * "myplugin" refer to the same entry. reportUnsafeAccess checks that set to decide whether to add
 * a pinning hint.
 */
package com.obralin.threadload.compat;

import java.util.Collections;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Legacy/pinned plugin compatibility. Plugins can be pinned to a synthetic
 * {@code LEGACY_SAFE} single-threaded region, and unsafe cross-region access
 * is reported via {@link #reportUnsafeAccess}.
 */
public final class CompatibilityShim {

    public static final String LEGACY_REGION_LABEL = "LEGACY_SAFE";

    private final Logger log;
    private final boolean logUnsafeAccess;
    /**
     * A concurrent key set, so pins can change on any thread while others read or iterate it.
     */
    private final Set<String> pinnedPlugins = ConcurrentHashMap.newKeySet();
    /**
     * Volatile, so a change made by setLegacyRegionActive is seen by other threads without
     * locking. It starts out true.
     */
    private volatile boolean legacyRegionActive = true;

    public CompatibilityShim(Logger log, boolean logUnsafeAccess, Iterable<String> initialPins) {
        this.log = Objects.requireNonNull(log);
        this.logUnsafeAccess = logUnsafeAccess;
        for (String name : initialPins) {
            // Null and blank entries are skipped. Unlike pin, initial pins log no warning.
            if (name != null && !name.isBlank()) pinnedPlugins.add(name.trim().toLowerCase(Locale.ROOT));
        }
    }

    /**
     * A read-only live view, so later pins and unpins show through it.
     */
    public Set<String> pinnedPlugins() { return Collections.unmodifiableSet(pinnedPlugins); }

    public boolean pin(String pluginName) {
        // add returns false for a name that is already pinned after normalising, so the warning is
        // logged only once per name. The message uses the caller's original spelling.
        boolean added = pinnedPlugins.add(pluginName.trim().toLowerCase(Locale.ROOT));
        if (added) {
            log.warning("Pinned plugin '" + pluginName + "' to " + LEGACY_REGION_LABEL
                    + " single-threaded region. It will not benefit from adaptive parallelism.");
        }
        return added;
    }

    public boolean unpin(String pluginName) {
        return pinnedPlugins.remove(pluginName.trim().toLowerCase(Locale.ROOT));
    }

    public boolean isPinned(String pluginName) {
        return pinnedPlugins.contains(pluginName.trim().toLowerCase(Locale.ROOT));
    }

    /** Whether the synthetic LEGACY_SAFE region is active. */
    public boolean isLegacyRegionActive() { return legacyRegionActive; }
    public void setLegacyRegionActive(boolean active) { this.legacyRegionActive = active; }

    /**
     * Record unsafe, cross-region or wrong-thread API access so it can be
     * surfaced instead of silently swallowed.
     */
    public void reportUnsafeAccess(String pluginName, String detail) {
        // With logging turned off, nothing is logged at all, including the hint below.
        if (!logUnsafeAccess) return;
        // The RuntimeException is never thrown; it only puts the reporting call's stack trace into
        // the log record.
        log.log(Level.SEVERE, "UNSAFE CROSS-REGION ACCESS detected for plugin '" + pluginName + "': " + detail
                + " — consider /threadcompat pin " + pluginName, new RuntimeException("compatibility shim"));
        // The hint is logged only for plugins that are not yet pinned.
        if (!isPinned(pluginName)) {
            log.warning("Auto-hint: pin '" + pluginName + "' to " + LEGACY_REGION_LABEL
                    + " if crashes persist. Silent swallowing is intentionally NOT done.");
        }
    }

}

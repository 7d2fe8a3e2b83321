// Stand-in of the Paper API (see README.md): only what the plug-in calls.
package io.papermc.paper.threadedregions;

/** Present only so that loading it by name detects the regionized (Folia) threading model. */
public final class RegionizedServer {

    private RegionizedServer() { }
}

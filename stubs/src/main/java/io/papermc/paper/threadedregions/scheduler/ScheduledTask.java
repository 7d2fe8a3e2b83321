// Stand-in of the Paper API (see README.md): only what the plug-in calls.
package io.papermc.paper.threadedregions.scheduler;

/** The handle a scheduled task's body receives. */
public interface ScheduledTask {
}

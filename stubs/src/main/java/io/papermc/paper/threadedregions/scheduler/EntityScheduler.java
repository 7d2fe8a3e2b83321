// Stand-in of the Paper API (see README.md): only what the plug-in calls.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

import java.util.function.Consumer;

public interface EntityScheduler {

    /** Null when the entity is already retired; retired runs if it is retired before the task. */
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);
}

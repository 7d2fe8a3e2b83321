// Stand-in of the Paper API (see README.md): only what the plug-in calls.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

public interface RegionScheduler {

    void execute(Plugin plugin, Location location, Runnable run);

    void execute(Plugin plugin, World world, int chunkX, int chunkZ, Runnable run);
}

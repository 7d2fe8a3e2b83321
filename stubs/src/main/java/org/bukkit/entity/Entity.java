// Stand-in of the Paper API (see README.md): only what the plug-in calls.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.Bukkit;
import org.bukkit.Location;

public class Entity {

    private final Location location;

    public Entity(Location location) { this.location = location; }

    public Location getLocation() { return location; }

    /** Entity tasks run on the server thread; a stand-in entity is never retired. */
    public EntityScheduler getScheduler() {
        return (plugin, task, retired) -> Bukkit.getGlobalRegionScheduler().run(plugin, task);
    }
}

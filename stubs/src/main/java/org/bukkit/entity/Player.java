// Stand-in of the Paper API (see README.md): only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;

public class Player extends Entity {

    public Player(Location location) { super(location); }
}

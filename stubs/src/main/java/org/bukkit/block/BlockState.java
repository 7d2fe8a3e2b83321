// Stand-in of the Paper API (see README.md): only what the plug-in calls.
package org.bukkit.block;

/** A tile entity's state; the plug-in only counts them. */
public interface BlockState {
}

// Stand-in of the Paper API (see README.md): only what the plug-in calls.
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {

    Logger getLogger();
}

/*
 * Handles /threadcompat by passing pin, unpin and the legacy switch to the plugin's
 * CompatibilityShim and reporting the result. With no arguments it lists the pinned plugin names
 * in sorted order, followed by the LEGACY_SAFE region state. pin and unpin choose their reply from
 * the shim's boolean, which is false when the name was already pinned or was not pinned. Tab
 * completion draws unpin candidates from the shim's current pinned set.
 */
package com.obralin.threadload.command;

import com.obralin.threadload.AdaptiveThreadLoadPlugin;
import com.obralin.threadload.compat.CompatibilityShim;

import java.util.List;
import java.util.TreeSet;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/** /threadcompat: pins plugins to the LEGACY_SAFE region and switches that region. */
public final class ThreadCompatCommand implements CommandExecutor, TabCompleter {

    private static final String USAGE = "Usage: /threadcompat [list] | pin <plugin> | unpin <plugin> | legacy <on|off>";

    private final AdaptiveThreadLoadPlugin plugin;

    public ThreadCompatCommand(AdaptiveThreadLoadPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        CompatibilityShim shim = plugin.compatibilityShim();
        // Defaulting to list means a bare /threadcompat shows the pinned set rather than usage.
        String sub = CommandSupport.subcommand(args, "list");
        switch (sub) {
            case "pin", "unpin" -> {
                // The plugin name is passed on as typed. Case folding and trimming happen in the
                // shim, so the reply echoes the user's own spelling.
                if (args.length < 2) {
                    sender.sendMessage("Usage: /threadcompat " + sub + " <plugin>");
                } else if (sub.equals("pin")) {
                    sender.sendMessage(shim.pin(args[1])
                            ? "Pinned " + args[1] + " to " + CompatibilityShim.LEGACY_REGION_LABEL + "."
                            : args[1] + " is already pinned.");
                } else {
                    sender.sendMessage(shim.unpin(args[1]) ? "Unpinned " + args[1] + "." : args[1] + " was not pinned.");
                }
            }
            case "list" -> {
                // The count reads the shim's set directly, while the names are copied into a
                // TreeSet so they print in sorted order.
                sender.sendMessage("Pinned plugins (" + shim.pinnedPlugins().size() + "): "
                        + String.join(", ", new TreeSet<>(shim.pinnedPlugins())));
                sender.sendMessage(legacyState(shim));
            }
            case "legacy" -> {
                Boolean on = CommandSupport.onOff(args, 1);
                if (on == null) {
                    sender.sendMessage("Usage: /threadcompat legacy <on|off>");
                } else {
                    // The new state is read back from the shim for the reply rather than echoed
                    // from the argument.
                    shim.setLegacyRegionActive(on);
                    sender.sendMessage(legacyState(shim));
                }
            }
            default -> sender.sendMessage(USAGE);
        }
        return true;
    }

    private static String legacyState(CompatibilityShim shim) {
        return CompatibilityShim.LEGACY_REGION_LABEL + " region: " + (shim.isLegacyRegionActive() ? "active" : "inactive");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return CommandSupport.complete(args[0], List.of("pin", "unpin", "list", "legacy"));
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("unpin")) {
            // The TreeSet sorts the candidates, so pinned names complete in alphabetical order,
            // for example alpha before beta.
            return CommandSupport.complete(args[1], new TreeSet<>(plugin.compatibilityShim().pinnedPlugins()));
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("legacy")) {
            return CommandSupport.complete(args[1], List.of("on", "off"));
        }
        return List.of();
    }
}

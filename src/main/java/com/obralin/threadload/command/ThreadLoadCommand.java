/*
 * Handles /threadload. The default status subcommand sends the plugin's telemetry report, reload
 * re-reads the config through the plugin, and balancer switches the engine's balancer. Any other
 * subcommand, or a balancer argument other than on or off in any case, gets a usage line and
 * changes nothing.
 */
package com.obralin.threadload.command;

import com.obralin.threadload.AdaptiveThreadLoadPlugin;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/** /threadload: the telemetry report, a config reload and the balancer switch. */
public final class ThreadLoadCommand implements CommandExecutor, TabCompleter {

    private static final String USAGE = "Usage: /threadload [status|reload|balancer <on|off>]";

    private final AdaptiveThreadLoadPlugin plugin;

    public ThreadLoadCommand(AdaptiveThreadLoadPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        switch (CommandSupport.subcommand(args, "status")) {
            // The report is one string; lines() sends each of its lines as a separate message.
            case "status" -> plugin.telemetryReport().lines().forEach(sender::sendMessage);
            case "reload" -> {
                // Code that reads config at command time, such as the
                // benchmark.default-spread-chunks lookup in /threadbench, picks up the reloaded
                // file.
                plugin.reloadAtlConfig();
                sender.sendMessage("AdaptiveThreadLoad config reloaded.");
            }
            case "balancer" -> {
                Boolean on = CommandSupport.onOff(args, 1);
                if (on == null) {
                    sender.sendMessage("Usage: /threadload balancer <on|off>");
                } else {
                    // The switch goes straight to the engine; nothing in this class writes the new
                    // state back to the config.
                    plugin.engine().setBalancerEnabled(on);
                    sender.sendMessage("Balancer " + (on ? "ON" : "OFF") + ".");
                }
            }
            default -> sender.sendMessage(USAGE);
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return CommandSupport.complete(args[0], List.of("status", "reload", "balancer"));
        }
        // Second-argument completion applies only after balancer, matched ignoring case.
        if (args.length == 2 && args[0].equalsIgnoreCase("balancer")) {
            return CommandSupport.complete(args[1], List.of("on", "off"));
        }
        return List.of();
    }
}

/*
 * Handles /threadbench by mapping the first argument to calls on the plugin's RegionTickEngine.
 * spawn and hotspot add synthetic entities, run advances a number of ticks on an async task, and
 * stop and clear act on the engine directly. The engine is fetched from the plugin on every call
 * rather than held in a field. Numeric arguments go through number(), which returns null for bad
 * input, so each branch can answer with its own usage line. Every path returns true, so Bukkit
 * never prints the plugin.yml usage itself.
 */
package com.obralin.threadload.command;

import com.obralin.threadload.AdaptiveThreadLoadPlugin;
import com.obralin.threadload.tick.RegionTickEngine;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/** /threadbench: drives RegionTickEngine's synthetic workload. */
public final class ThreadBenchCommand implements CommandExecutor, TabCompleter {

    private static final String USAGE = "Usage: /threadbench <spawn|hotspot> <count> [spreadChunks] [heavyPercent]"
            + " | run <ticks> | stop | clear";

    private final AdaptiveThreadLoadPlugin plugin;

    public ThreadBenchCommand(AdaptiveThreadLoadPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        RegionTickEngine engine = plugin.engine();
        // The empty fallback sends a bare /threadbench to the default branch, which prints USAGE.
        String sub = CommandSupport.subcommand(args, "");
        switch (sub) {
            case "spawn", "hotspot" -> {
                boolean hotspot = sub.equals("hotspot");
                // Read at run time, so /threadload reload changes the default spread.
                int defaultSpread = plugin.getConfig().getInt("benchmark.default-spread-chunks", 64);
                // count has no fallback, so a missing count gives null and the usage line. spread
                // defaults to the config value and heavy to 0. Example: "spawn 300" with the
                // default config gives count 300, spread 64 and heavy 0.
                Integer count = number(args, 1, null, 1);
                Integer spread = number(args, 2, defaultSpread, 1);
                // heavyPercent accepts 0 and up, while count and spread need at least 1.
                Integer heavy = number(args, 3, 0, 0);
                if (count == null || spread == null || heavy == null) {
                    sender.sendMessage("Usage: /threadbench " + sub + " <count> [spreadChunks] [heavyPercent]");
                    return true;
                }
                engine.spawnEntities(count, spread, heavy, hotspot);
                // The total is read from entityCount() after the spawn, so it includes entities
                // left over from earlier spawns.
                sender.sendMessage("Spawned " + count + (hotspot ? " hotspot" : "") + " entities over " + spread
                        + " chunks (" + heavy + "% heavy); the engine now holds " + engine.entityCount() + ".");
            }
            case "run" -> {
                Integer ticks = number(args, 1, null, 1);
                if (ticks == null) {
                    sender.sendMessage("Usage: /threadbench run <ticks>");
                    return true;
                }
                sender.sendMessage("Running " + ticks + " ticks...");
                // The ticks run off the command thread, and the result message is sent from the
                // async task once runTicks returns.
                plugin.schedulers().runAsync(() -> {
                    // ran is measured from globalTick before and after the run rather than taken
                    // from the request, so a run that ends early reports the ticks it actually
                    // executed. The ran == 0 check avoids dividing by zero. Example: 40 ticks in
                    // 120.0 ms prints 3.000 ms/tick.
                    long firstTick = engine.globalTick();
                    long start = System.nanoTime();
                    engine.runTicks(ticks);
                    double wallMs = (System.nanoTime() - start) / 1_000_000.0d;
                    long ran = engine.globalTick() - firstTick;
                    sender.sendMessage(String.format("Ran %d ticks in %.1f ms (%.3f ms/tick).",
                            ran, wallMs, ran == 0L ? 0.0d : wallMs / ran));
                });
            }
            case "stop" -> {
                // stop does not wait for the run to end; the reply only says the run ends after
                // its current tick.
                engine.stop();
                sender.sendMessage("A running benchmark stops after its current tick.");
            }
            case "clear" -> {
                engine.clearEntities();
                sender.sendMessage("Cleared all synthetic entities.");
            }
            default -> sender.sendMessage(USAGE);
        }
        return true;
    }

    /** The whole number at args[index], the fallback when it is absent, or null when it is not a whole number of at least min. */
    private static Integer number(String[] args, int index, Integer fallback, int min) {
        // An absent argument returns the fallback unchecked, so a null fallback comes back as null
        // and the caller's usage check catches it.
        if (args.length <= index) {
            return fallback;
        }
        try {
            // Parse failures and values below min both become null. Example: "run 0" with min 1
            // gives null and the usage line.
            int value = Integer.parseInt(args[index]);
            return value >= min ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument completes; every later position gets an empty list.
        return args.length == 1 ? CommandSupport.complete(args[0], List.of("spawn", "hotspot", "run", "stop", "clear")) : List.of();
    }
}

/*
 * Bootstraps the plugin: it reads the config, detects the server platform, lays a static grid of
 * logical regions over the first loaded world, spreads them round-robin over worker indices, and
 * wires up the tick engine, balancer, compatibility shim, commands and optional metrics HTTP
 * server. At runtime two repeating tasks drive it: a global task samples player, entity and
 * tile-entity counts per region from the live world, and an async task ticks the engine every 50
 * ms while it has entities. onEnable sets every field once, and accessors expose them. onDisable
 * closes the HTTP server and the engine.
 */
package com.obralin.threadload;

import com.obralin.threadload.balancer.BalancerConfig;
import com.obralin.threadload.balancer.LoadBalancer;
import com.obralin.threadload.command.ThreadBenchCommand;
import com.obralin.threadload.command.ThreadCompatCommand;
import com.obralin.threadload.command.ThreadLoadCommand;
import com.obralin.threadload.compat.CompatibilityShim;
import com.obralin.threadload.platform.FoliaRegionSampler;
import com.obralin.threadload.platform.PlatformDetector;
import com.obralin.threadload.platform.ServerPlatform;
import com.obralin.threadload.region.AdaptiveRegion;
import com.obralin.threadload.region.CrossRegionQueue;
import com.obralin.threadload.region.RegionPartition;
import com.obralin.threadload.telemetry.MetricsHttpServer;
import com.obralin.threadload.telemetry.ThreadTelemetry;
import com.obralin.threadload.tick.RegionTickEngine;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Entry point. Does not remove vanilla region scheduling — respects Folia regionizer concepts
 * and layers a second logical partition plus telemetry / balancer / compatibility tooling.
 */
public final class AdaptiveThreadLoadPlugin extends JavaPlugin {

    private ServerPlatform platform;
    private PlatformDetector.Schedulers schedulers;
    private RegionPartition partition;
    private CrossRegionQueue queue;
    private ThreadTelemetry telemetry;
    private LoadBalancer loadBalancer;
    private RegionTickEngine engine;
    private CompatibilityShim compatibilityShim;
    private FoliaRegionSampler foliaSampler;
    private MetricsHttpServer metricsHttp;
    private BalancerConfig balancerConfig;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists, so the getConfig reads below see
        // on-disk values and fall back to the literal defaults for missing keys.
        saveDefaultConfig();

        platform = PlatformDetector.detect(
                getConfig().getString("platform.force", "AUTO"),
                getLogger()
        );
        schedulers = new PlatformDetector.Schedulers(this);
        // The sampler is enabled only when the detected platform is Folia.
        foliaSampler = new FoliaRegionSampler(getLogger(), platform == ServerPlatform.FOLIA);

        int rolling = getConfig().getInt("balancer.rolling-window", 40);
        int initialSize = getConfig().getInt("regions.initial-size-chunks", 8);
        int minSize = getConfig().getInt("regions.min-size-chunks", 2);
        int maxSize = getConfig().getInt("regions.max-size-chunks", 32);
        int workersCfg = getConfig().getInt("balancer.worker-threads", 0);
        // A worker-threads value of 0 or less falls back to the processor count, so an 8-core
        // machine gets 8 workers.
        int workers = workersCfg > 0 ? workersCfg : Runtime.getRuntime().availableProcessors();
        boolean debugSafety = getConfig().getBoolean("telemetry.debug-thread-safety", true);

        balancerConfig = new BalancerConfig(
                getConfig().getBoolean("balancer.enabled", true),
                getConfig().getLong("balancer.rebalance-interval-ms", 5_000L),
                rolling,
                getConfig().getDouble("balancer.split-threshold-pct", 0.35D),
                getConfig().getDouble("balancer.merge-threshold-pct", 0.40D),
                getConfig().getLong("balancer.topology-cooldown-ms", 8_000L),
                minSize,
                maxSize,
                workers,
                getConfig().getDouble("balancer.reassign-stickiness", 0.15D)
        );

        // Falls back to the name "world" when no world is loaded yet at enable time.
        String worldName = getServer().getWorlds().isEmpty() ? "world" : getServer().getWorlds().getFirst().getName();
        partition = new RegionPartition(worldName, rolling, getLogger());
        int spread = getConfig().getInt("benchmark.default-spread-chunks", 64);
        // Half the benchmark spread, never below 8: the default spread of 64 gives a grid from -32
        // to 32 chunks on both axes, and a spread of 10 still gives -8 to 8.
        int half = Math.max(8, spread / 2);
        partition.initializeStaticGrid(-half, -half, half, half, initialSize);

        queue = new CrossRegionQueue(getLogger(), debugSafety);
        telemetry = new ThreadTelemetry();
        loadBalancer = new LoadBalancer(balancerConfig, getLogger());

        // Round-robin affinity: region k gets worker k % workers, so with 4 workers the threads go
        // 0,1,2,3,0,…. Each region is also registered with the queue by id.
        int idx = 0;
        for (AdaptiveRegion region : partition.regions()) {
            region.assignThread(idx++ % workers);
            queue.registerRegion(region.id());
        }

        // The engine gets the same worker count used for the initial assignment. Of the balancer
        // config, only the enabled flag is passed directly.
        engine = new RegionTickEngine(
                getLogger(),
                partition,
                queue,
                telemetry,
                loadBalancer,
                workers,
                spread,
                balancerConfig.enabled()
        );

        List<String> pins = getConfig().getStringList("compatibility.pinned-plugins");
        compatibilityShim = new CompatibilityShim(
                getLogger(),
                getConfig().getBoolean("compatibility.log-unsafe-access", true),
                pins
        );

        // getCommand returns null for a command not declared in plugin.yml, so a missing
        // declaration only skips binding that command.
        PluginCommand threadload = getCommand("threadload");
        if (threadload != null) {
            var cmd = new ThreadLoadCommand(this);
            threadload.setExecutor(cmd);
            threadload.setTabCompleter(cmd);
        }
        PluginCommand threadbench = getCommand("threadbench");
        if (threadbench != null) {
            var bench = new ThreadBenchCommand(this);
            threadbench.setExecutor(bench);
            threadbench.setTabCompleter(bench);
        }
        PluginCommand threadcompat = getCommand("threadcompat");
        if (threadcompat != null) {
            var compat = new ThreadCompatCommand(this);
            threadcompat.setExecutor(compat);
            threadcompat.setTabCompleter(compat);
        }

        // A failed HTTP start is only logged and enabling continues; metricsHttp stays non-null
        // and is still closed in onDisable.
        if (getConfig().getBoolean("telemetry.http-enabled", true)) {
            int port = getConfig().getInt("telemetry.http-port", 8765);
            String bind = getConfig().getString("telemetry.http-bind", "127.0.0.1");
            metricsHttp = new MetricsHttpServer(this, bind, port);
            try {
                metricsHttp.start();
            } catch (IOException e) {
                getLogger().warning("Could not start metrics HTTP on " + port + ": " + e.getMessage());
            }
        }

        // First run after 20 ticks, then every 20 ticks, which is about once a second at 20 TPS.
        schedulers.runGlobalFixedRate(st -> sampleLiveWorld(), 20L, 20L);
        // Skips the tick when the engine reports no entities.
        schedulers.runAsyncFixedRate(() -> {
            if (engine.entityCount() > 0) {
                engine.tickOnce();
            }
        }, 50L, 50L, TimeUnit.MILLISECONDS);

        getLogger().info("AdaptiveThreadLoad enabled on " + platform + " with "
                + partition.regionCount() + " logical regions / " + workers + " workers.");
        getLogger().info("See ARCHITECTURE.md — this plugin does not replace Folia's regionizer.");
    }

    /**
     * Samples only the first world and scans every player for every region, so its cost grows with
     * regions × players.
     */
    private void sampleLiveWorld() {
        if (getServer().getWorlds().isEmpty()) {
            return;
        }
        World world = getServer().getWorlds().getFirst();
        for (AdaptiveRegion region : partition.regions()) {
            int players = 0;
            for (Player player : world.getPlayers()) {
                // Shifting right by 4 floors a block coordinate to its chunk, negatives included:
                // block -1 gives chunk -1 and block 31 gives chunk 1.
                int cx = player.getLocation().getBlockX() >> 4;
                int cz = player.getLocation().getBlockZ() >> 4;
                if (region.containsChunk(cx, cz)) {
                    players++;
                    // On Folia the TPS at the player's chunk seeds the region's timing, but only
                    // while the region has fewer than 5 samples.
                    if (platform == ServerPlatform.FOLIA) {
                        foliaSampler.regionTps(world, cx, cz).ifPresent(tps -> {
                            if (region.sampleCount() < 5 && tps.length > 0) {
                                // Converts TPS to approximate milliseconds per tick: 20 TPS gives
                                // 50 ms and 10 TPS gives 100 ms. TPS of 0 or less counts as 50 ms,
                                // and values under 0.1 are clamped to 0.1, which gives 10000 ms.
                                // The result is stored as nanoseconds, so 50 ms becomes
                                // 50,000,000.
                                double msptApprox = tps[0] <= 0 ? 50.0D : 50.0D * (20.0D / Math.max(0.1D, tps[0]));
                                region.recordTickNanos((long) (msptApprox * 1_000_000.0D));
                            }
                        });
                    }
                }
            }
            region.setPlayerCount(players);
            // Midpoint chunk of the region, using integer division that truncates toward zero: min
            // 0 and exclusive max 8 give 4, while -7 and 0 give -3.
            int midX = (region.minChunkX() + region.maxChunkXExclusive()) / 2;
            int midZ = (region.minChunkZ() + region.maxChunkZExclusive()) / 2;
            // Runs on the scheduler owning the midpoint chunk and counts only that one chunk's
            // entities and tile entities as the region's live counts. The loaded check keeps
            // getChunkAt from loading an unloaded chunk.
            schedulers.runAtChunk(world, midX, midZ, () -> {
                if (!world.isChunkLoaded(midX, midZ)) {
                    return;
                }
                region.setLiveEntityCount(world.getChunkAt(midX, midZ).getEntities().length);
                region.setTileEntityCount(world.getChunkAt(midX, midZ).getTileEntities().length);
            });
        }
    }

    @Override
    public void onDisable() {
        // Both fields are null if HTTP is disabled or onEnable threw before creating them.
        if (metricsHttp != null) {
            metricsHttp.close();
        }
        if (engine != null) {
            engine.close();
        }
        getLogger().info("AdaptiveThreadLoad disabled.");
    }

    /**
     * Reloads only the config file. The balancer config, partition, engine and worker count built
     * in onEnable keep their values.
     */
    public void reloadAtlConfig() {
        reloadConfig();
        getLogger().info("Config reloaded (balancer/runtime flags apply on next rebuild; full restart recommended for worker count).");
    }

    public ServerPlatform platform() {
        return platform;
    }

    public PlatformDetector.Schedulers schedulers() {
        return schedulers;
    }

    public RegionTickEngine engine() {
        return engine;
    }

    public LoadBalancer loadBalancer() {
        return loadBalancer;
    }

    public CompatibilityShim compatibilityShim() {
        return compatibilityShim;
    }

    public String telemetryReport() {
        return telemetry.formatReport(platform, engine, loadBalancer, queue);
    }

    public String metricsJson() {
        return telemetry.toJson(platform, engine, loadBalancer, queue);
    }
}

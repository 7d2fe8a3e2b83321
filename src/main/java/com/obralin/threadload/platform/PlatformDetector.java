package com.obralin.threadload.platform;

import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Detects Folia (true regionized threading) vs Paper (single server tick thread
 * that serializes all region/entity scheduler calls).
 */
public final class PlatformDetector {

    private PlatformDetector() { }

    /** True when the Folia regionized server class can be loaded. */
    public static boolean isFoliaPresent() {
        try {
            // Only whether the class loads matters; the class is never used afterwards.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Resolve the effective platform, honoring an optional {@code forceConfig}
     * override ({@code AUTO}/{@code FOLIA}/{@code PAPER}) and logging a warning when
     * the result is PAPER.
     */
    public static ServerPlatform detect(String forceConfig, Logger log) {
        // Null means AUTO. Matching trims the value and ignores case.
        String force = forceConfig == null ? "AUTO" : forceConfig.trim().toUpperCase();
        boolean foliaPresent = isFoliaPresent();
        ServerPlatform platform = switch (force) {
            case "FOLIA" -> {
                if (!foliaPresent) {
                    // A forced FOLIA without the Folia class falls back to PAPER instead of
                    // failing startup.
                    log.warning("config platform.force=FOLIA but RegionizedServer is absent; falling back to PAPER path");
                    yield ServerPlatform.PAPER;
                }
                yield ServerPlatform.FOLIA;
            }
            // PAPER can be forced even when Folia is present.
            case "PAPER" -> ServerPlatform.PAPER;
            // AUTO and any unrecognised value both use detection.
            default -> foliaPresent ? ServerPlatform.FOLIA : ServerPlatform.PAPER;
        };
        if (platform == ServerPlatform.FOLIA) {
            log.info("Platform: FOLIA — true regionized threading available. "
                    + "Adaptive mesh profiles Folia regions and load-balances plugin/synthetic work.");
        } else {
            log.warning("Platform: PAPER (no Folia) — RegionScheduler/EntityScheduler serialize to the main thread. "
                    + "Adaptive balancer still runs for synthetic workloads; full arbitrary-tick parallelism requires Folia underneath.");
        }
        return platform;
    }

    /** Thin facade over Folia/Paper region, entity and async schedulers. */
    public static final class Schedulers {
        private final Plugin plugin;

        public Schedulers(Plugin plugin) {
            this.plugin = Objects.requireNonNull(plugin, "plugin");
        }

        /** Global region = server-wide work. */
        public void runGlobal(Consumer<Object> task) {
            // The task receives the scheduled-task handle typed as a plain Object.
            Bukkit.getGlobalRegionScheduler().run(plugin, st -> task.accept(st));
        }

        public void runGlobalFixedRate(Consumer<Object> task, long initialDelayTicks, long periodTicks) {
            // Delays are clamped to at least one tick, e.g. (0, 0) runs first after 1 tick and
            // then every tick.
            Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, st -> task.accept(st),
                    Math.max(1L, initialDelayTicks), Math.max(1L, periodTicks));
        }

        /** Run on the region that owns {@code location}. */
        public void runAtLocation(Location location, Runnable task) {
            Bukkit.getRegionScheduler().execute(plugin, location, task);
        }

        /** Run on the region that owns a chunk. */
        public void runAtChunk(World world, int chunkX, int chunkZ, Runnable task) {
            Bukkit.getRegionScheduler().execute(plugin, world, chunkX, chunkZ, task);
        }

        public void runOnEntity(Entity entity, Runnable task, Runnable retired) {
            // The retired callback is used when the entity is retired before the task can run. The
            // returned task handle is discarded.
            entity.getScheduler().run(plugin, st -> task.run(), retired);
        }

        /** Run immediately on the async scheduler. */
        public void runAsync(Runnable task) {
            Bukkit.getAsyncScheduler().runNow(plugin, st -> task.run());
        }

        public void runAsyncFixedRate(Runnable task, long initialDelay, long period, TimeUnit unit) {
            // Unlike the global variant, delay and period are not clamped, and they are measured
            // in the given time unit, not ticks.
            Bukkit.getAsyncScheduler().runAtFixedRate(plugin, st -> task.run(), initialDelay, period, unit);
        }
    }
}

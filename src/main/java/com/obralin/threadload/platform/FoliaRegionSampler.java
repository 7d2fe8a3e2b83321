/*
 * Reads Folia per-region tick data through reflection, so no Folia types are needed at compile
 * time. The constructor looks up getRegionTPS(World, int, int) once, first on the server
 * instance's class and then as a static on Bukkit, and regionTps reuses that handle.
 * sampleMsptNear instead resolves a chain of methods on every call, walking from the current tick
 * region down to a 15-second average. Both sampling methods return empty rather than throwing when
 * not on Folia or when a lookup fails, and they log failures only at FINE.
 */
package com.obralin.threadload.platform;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Optional Folia-native sampling helpers (per-region TPS, current region MSPT).
 * Reflective so the plugin jar stays compatible with non-Folia Paper builds.
 */
public final class FoliaRegionSampler {

    private final Logger log;
    private final boolean folia;
    /**
     * Stays null off Folia or when neither lookup succeeds, which makes regionTps return empty. It
     * is not final because it is assigned inside try blocks.
     */
    private Method getRegionTpsMethod;

    public FoliaRegionSampler(Logger log, boolean folia) {
        this.log = log;
        this.folia = folia;
        if (folia) {
            try {
                // getMethod on the runtime server class finds public methods, including inherited
                // ones.
                getRegionTpsMethod = Bukkit.getServer().getClass()
                        .getMethod("getRegionTPS", World.class, int.class, int.class);
            } catch (NoSuchMethodException e) {
                // Fall back to a static method on Bukkit.
                try {
                    getRegionTpsMethod = Bukkit.class.getMethod("getRegionTPS", World.class, int.class, int.class);
                } catch (NoSuchMethodException ex) {
                    // Only region TPS is disabled here; sampleMsptNear does its own lookups and is
                    // unaffected.
                    log.warning("Folia getRegionTPS not found — region TPS sampling disabled");
                }
            }
        }
    }

    /** Returns the region TPS array when supported. */
    public Optional<double[]> regionTps(World world, int chunkX, int chunkZ) {
        if (!folia || getRegionTpsMethod == null) return Optional.empty();
        try {
            Object result;
            // A static method is invoked with a null receiver, and an instance method is invoked
            // on the current server.
            if (Modifier.isStatic(getRegionTpsMethod.getModifiers())) {
                result = getRegionTpsMethod.invoke(null, world, chunkX, chunkZ);
            } else {
                result = getRegionTpsMethod.invoke(Bukkit.getServer(), world, chunkX, chunkZ);
            }
            // Any result that is not a double array falls through to empty.
            if (result instanceof double[] tps) return Optional.of(tps);
        } catch (Exception e) {
            // Catching Exception also covers an InvocationTargetException that wraps an error
            // thrown inside the target method.
            log.log(Level.FINE, "getRegionTPS failed", e);
        }
        return Optional.empty();
    }

    /**
     * Reads the current region's 15s average tick time in milliseconds via
     * reflection; empty when not on Folia or when the data is unavailable.
     */
    public Optional<Double> sampleMsptNear(Player player) {
        if (!folia) return Optional.empty();
        // The location is used only in the failure log message, but player must be non-null.
        Location loc = player.getLocation();
        // Per-region tick data is reached through TickRegionScheduler.
        try {
            Class<?> schedulerClass = Class.forName("io.papermc.paper.threadedregions.TickRegionScheduler");
            Method getCurrent = schedulerClass.getMethod("getCurrentRegion");
            // getCurrentRegion is static, so it is invoked with null. A null region gives empty.
            Object region = getCurrent.invoke(null);
            if (region == null) return Optional.empty();
            Method getData = region.getClass().getMethod("getData");
            Object data = getData.invoke(region);
            Method getHandle = data.getClass().getMethod("getRegionSchedulingHandle");
            Object handle = getHandle.invoke(data);
            Method getReport = handle.getClass().getMethod("getTickReport15s", long.class);
            // The current nanoTime is passed as the reference time for the 15-second report.
            Object report = getReport.invoke(handle, System.nanoTime());
            Method timePerTickData = report.getClass().getMethod("timePerTickData");
            Object tpt = timePerTickData.invoke(report);
            Method segmentAll = tpt.getClass().getMethod("segmentAll");
            Object segment = segmentAll.invoke(tpt);
            Method average = segment.getClass().getMethod("average");
            Object avg = average.invoke(segment);
            if (avg instanceof Number n) {
                // The average is divided by one million, e.g. 25,000,000 becomes 25.0 ms. A result
                // that is not a Number gives empty.
                return Optional.of(n.doubleValue() / 1_000_000.0);
            }
        } catch (ReflectiveOperationException e) {
            // Only reflective failures are caught here; any other runtime exception reaches the
            // caller.
            log.log(Level.FINE, "MSPT reflection unavailable at " + loc, e);
        }
        return Optional.empty();
    }
}

package com.obralin.threadload.region;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An adaptive topology region: a rectilinear multi-chunk AABB whose bounds can
 * be changed at runtime, with rolling tick telemetry and entity counters.
 */
public final class AdaptiveRegion {

    private final RegionId id;
    private final String worldName;

    // Inclusive min / exclusive max chunk coordinates defining the rectilinear AABB.
    private volatile int minChunkX;
    private volatile int minChunkZ;
    private volatile int maxChunkXExclusive;
    private volatile int maxChunkZExclusive;

    // Index of the assigned worker thread.
    private volatile int assignedThreadIndex;

    // Timestamp of last bounds change.
    private volatile long lastTopologyChangeEpochMs;

    // Rolling telemetry and counters, read by the balancer.
    private final RegionTickStats stats;
    private final AtomicInteger entityCount = new AtomicInteger();
    private final AtomicInteger liveEntityCount = new AtomicInteger();
    private final AtomicInteger tileEntityCount = new AtomicInteger();
    private final AtomicInteger playerCount = new AtomicInteger();

    public AdaptiveRegion(RegionId id, String worldName,
                          int minChunkX, int minChunkZ, int maxChunkXExclusive, int maxChunkZExclusive,
                          int rollingWindow) {
        this.id = Objects.requireNonNull(id, "id");
        this.worldName = Objects.requireNonNull(worldName, "worldName");
        this.minChunkX = minChunkX;
        this.minChunkZ = minChunkZ;
        this.maxChunkXExclusive = maxChunkXExclusive;
        this.maxChunkZExclusive = maxChunkZExclusive;
        this.stats = new RegionTickStats(rollingWindow);
        // Construction counts as a topology change.
        this.lastTopologyChangeEpochMs = System.currentTimeMillis();
    }

    // ---------------------------------------------------------------- identity

    /** Live telemetry backing. */
    public RegionTickStats stats() { return stats; }
    public RegionId id() { return id; }
    public String worldName() { return worldName; }

    public int minChunkX() { return minChunkX; }
    public int minChunkZ() { return minChunkZ; }
    public int maxChunkXExclusive() { return maxChunkXExclusive; }
    public int maxChunkZExclusive() { return maxChunkZExclusive; }

    /**
     * Nothing checks min < max, so width and depth can be zero or negative. Example: min 2, max 6
     * gives 4 chunks, and 4 × 3 gives an area of 12.
     */
    public int widthChunks() { return maxChunkXExclusive - minChunkX; }
    public int depthChunks() { return maxChunkZExclusive - minChunkZ; }
    public int chunkArea() { return widthChunks() * depthChunks(); }

    /** True if the chunk coordinate lives inside this region's AABB. */
    public boolean containsChunk(int chunkX, int chunkZ) {
        // The max is exclusive: (0,0)->(4,4) contains chunk (3,3) but not (4,3).
        return chunkX >= minChunkX && chunkX < maxChunkXExclusive
                && chunkZ >= minChunkZ && chunkZ < maxChunkZExclusive;
    }

    /** True if the two regions are axis-aligned neighbours sharing an edge. */
    public boolean isAdjacentTo(AdaptiveRegion other) {
        // Regions in different worlds are never adjacent.
        if (!worldName.equals(other.worldName)) return false;
        // Strict comparisons mean corner-only contact is not adjacency. (0,0)->(4,4) and
        // (4,4)->(8,8) touch on both axes but overlap on neither.
        boolean xOverlap = minChunkX < other.maxChunkXExclusive && other.minChunkX < maxChunkXExclusive;
        boolean zOverlap = minChunkZ < other.maxChunkZExclusive && other.minChunkZ < maxChunkZExclusive;
        // Edge adjacency: touching on one axis plus overlapping on the other.
        boolean xTouch = (maxChunkXExclusive == other.minChunkX) || (other.maxChunkXExclusive == minChunkX);
        boolean zTouch = (maxChunkZExclusive == other.minChunkZ) || (other.maxChunkZExclusive == minChunkZ);
        return (xOverlap && zTouch) || (zOverlap && xTouch);
    }

    /** True if this region can be merged with {@code other} into one rectilinear AABB. */
    public boolean canMergeRectilinearWith(AdaptiveRegion other) {
        // Example: (0,0)->(4,4) and (0,4)->(4,9) share the X extent and touch on Z, so they merge
        // into (0,0)->(4,9). (0,4)->(3,9) is adjacent to the first region but cannot merge with
        // it.
        if (!isAdjacentTo(other)) return false;
        // Merge requires both regions to share the same extent on one axis.
        if (minChunkX == other.minChunkX && maxChunkXExclusive == other.maxChunkXExclusive) {
            return maxChunkZExclusive == other.minChunkZ || other.maxChunkZExclusive == minChunkZ;
        }
        if (minChunkZ == other.minChunkZ && maxChunkZExclusive == other.maxChunkZExclusive) {
            return maxChunkXExclusive == other.minChunkX || other.maxChunkXExclusive == minChunkX;
        }
        return false;
    }

    // ---------------------------------------------------------------- topology mutation

    public void setBounds(int minX, int minZ, int maxXExcl, int maxZExcl) {
        this.minChunkX = minX;
        this.minChunkZ = minZ;
        this.maxChunkXExclusive = maxXExcl;
        this.maxChunkZExclusive = maxZExcl;
        // Stats are reset because samples from the old shape no longer describe the region.
        this.lastTopologyChangeEpochMs = System.currentTimeMillis();
        stats.reset();
    }

    /** Seed a child's stats from the parent's average tick time scaled by {@code factor}. */
    public void seedStatsFrom(AdaptiveRegion parent, double factor) {
        // Seeds half the parent's window sample count, minimum 1: 40 samples seed 20, and 1 sample
        // seeds 1. Call this after the child's setBounds, because setBounds resets stats and would
        // wipe the seed.
        stats.seedFrom(parent.averageTickMillis(), factor, Math.max(1, parent.stats().windowSampleCount() / 2));
    }

    public int assignedThreadIndex() { return assignedThreadIndex; }
    /**
     * Not range-checked. The index is 0 until it is first assigned.
     */
    public void assignThread(int threadIndex) { this.assignedThreadIndex = threadIndex; }

    public long lastTopologyChangeEpochMs() { return lastTopologyChangeEpochMs; }

    // ---------------------------------------------------------------- telemetry

    public void recordTickNanos(long nanos) { stats.record(nanos); }

    /** Rolling-window mean tick time in milliseconds. */
    public double averageTickMillis() { return stats.windowMeanMillis(); }
    /** Lifetime mean tick time in milliseconds. */
    public double lifetimeAverageTickMillis() { return stats.lifetimeMeanMillis(); }
    public double lastTickMillis() { return stats.lastMillis(); }
    public double p95TickMillis() { return stats.p95Millis(); }
    /**
     * Counts only samples since the last bounds change.
     */
    public long sampleCount() { return stats.samplesSinceTopologyChange(); }
    public long lifetimeSampleCount() { return stats.lifetimeSampleCount(); }

    public void setEntityCount(int count) { this.entityCount.set(count); }
    public void setLiveEntityCount(int count) { this.liveEntityCount.set(count); }
    public void setTileEntityCount(int count) { this.tileEntityCount.set(count); }
    public void setPlayerCount(int count) { this.playerCount.set(count); }

    public int entityCount() { return entityCount.get(); }
    public int liveEntityCount() { return liveEntityCount.get(); }
    public int tileEntityCount() { return tileEntityCount.get(); }
    public int playerCount() { return playerCount.get(); }

    /**
     * Composite load score used by the balancer. Weighted sum of tick time,
     * entity, tile entity and player counts.
     */
    public double estimatedLoadScore() {
        // Example: 10 ms average, 500 entities, 300 live, 200 tile entities and 4 players give 10
        // + 1.6 + 0.2 + 0.2 = 12.0. Tick time dominates unless counts are large.
        return averageTickMillis()
                + (entityCount.get() + liveEntityCount.get()) * 0.002
                + tileEntityCount.get() * 0.001
                + playerCount.get() * 0.05;
    }

    @Override
    public String toString() {
        return id + "[" + worldName + " chunks(" + minChunkX + "," + minChunkZ + ")->("
                + maxChunkXExclusive + "," + maxChunkZExclusive + ") thread=" + assignedThreadIndex + "]";
    }
}

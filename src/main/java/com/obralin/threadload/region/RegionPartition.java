/*
 * Divides one world's chunks into rectangular regions, keeping a region list and a chunk-key index
 * to each chunk's owner, and changes the two together. addRegionInternal indexes every chunk of a
 * region and throws if one is already owned, so split and merge remove the old regions before
 * adding their replacements. initializeStaticGrid tiles bounds into cells, split and merge reshape
 * regions while carrying over thread and timing, and ensureCoverage fills unowned chunks without
 * touching existing owners.
 */
package com.obralin.threadload.region;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

/**
 * Adaptive BSP-style partition over a world.
 */
public final class RegionPartition {

    private final String worldName;
    /**
     * Copy-on-write, so iterating it sees a snapshot while other threads change it.
     */
    private final CopyOnWriteArrayList<AdaptiveRegion> regions = new CopyOnWriteArrayList<>();
    /**
     * Chunk key to owning region; a key with no entry is an unowned chunk.
     */
    private final ConcurrentHashMap<Long, AdaptiveRegion> chunkIndex = new ConcurrentHashMap<>();
    private final int rollingWindow;
    private final Logger log;

    public RegionPartition(String worldName, int rollingWindow, Logger log) {
        this.worldName = Objects.requireNonNull(worldName, "worldName");
        this.rollingWindow = rollingWindow;
        this.log = log;
    }

    public String worldName() {
        return worldName;
    }

    /**
     * A read-only view that shows later splits and merges.
     */
    public List<AdaptiveRegion> regions() {
        return Collections.unmodifiableList(regions);
    }

    public int regionCount() {
        return regions.size();
    }

    /**
     * X fills the high 32 bits and Z the low 32; the mask stops a negative Z sign-extending over
     * X. For (1, -1) the key is 0x1_FFFFFFFF.
     */
    public static long chunkKey(int chunkX, int chunkZ) {
        return (((long) chunkX) << 32) ^ (chunkZ & 0xffffffffL);
    }

    public Optional<AdaptiveRegion> regionAt(int chunkX, int chunkZ) {
        return Optional.ofNullable(chunkIndex.get(chunkKey(chunkX, chunkZ)));
    }

    public AdaptiveRegion requireRegionAt(int chunkX, int chunkZ) {
        AdaptiveRegion region = chunkIndex.get(chunkKey(chunkX, chunkZ));
        if (region == null) {
            throw new IllegalStateException("No region owns chunk (" + chunkX + "," + chunkZ + ") in " + worldName);
        }
        return region;
    }

    /** Partitions the supplied chunk bounds into a static grid. */
    public void initializeStaticGrid(int minChunkX, int minChunkZ, int maxChunkXExclusive, int maxChunkZExclusive, int cellSize) {
        // The loops step by cellSize, so zero or less would never reach the bound.
        if (cellSize <= 0) {
            throw new IllegalArgumentException("cellSize must be > 0");
        }
        regions.clear();
        chunkIndex.clear();
        // Rows of cells run from the min corner; Math.min shrinks the last row and column, so X
        // 0..10 with cellSize 4 gives [0,4), [4,8), [8,10).
        for (int z = minChunkZ; z < maxChunkZExclusive; z += cellSize) {
            for (int x = minChunkX; x < maxChunkXExclusive; x += cellSize) {
                int x1 = Math.min(x + cellSize, maxChunkXExclusive);
                int z1 = Math.min(z + cellSize, maxChunkZExclusive);
                AdaptiveRegion region = new AdaptiveRegion(RegionId.allocate(), worldName, x, z, x1, z1, rollingWindow);
                addRegionInternal(region);
            }
        }
        log.info("Initialized static grid for " + worldName + ": " + regions.size() + " regions of ~" + cellSize + "x" + cellSize + " chunks");
    }

    /**
     * Lists the region, then claims each chunk in its half-open bounds; a chunk that already had
     * an owner raises IllegalStateException.
     */
    private void addRegionInternal(AdaptiveRegion region) {
        regions.add(region);
        for (int z = region.minChunkZ(); z < region.maxChunkZExclusive(); z++) {
            for (int x = region.minChunkX(); x < region.maxChunkXExclusive(); x++) {
                AdaptiveRegion prev = chunkIndex.put(chunkKey(x, z), region);
                if (prev != null) {
                    throw new IllegalStateException("Chunk ownership collision at (" + x + "," + z + ")");
                }
            }
        }
    }

    /**
     * Two-argument remove unmaps a chunk only while it still points at this region.
     */
    private void removeRegionInternal(AdaptiveRegion region) {
        regions.remove(region);
        for (int z = region.minChunkZ(); z < region.maxChunkZExclusive(); z++) {
            for (int x = region.minChunkX(); x < region.maxChunkXExclusive(); x++) {
                chunkIndex.remove(chunkKey(x, z), region);
            }
        }
    }

    /**
     * Splits a region in half along its longer axis.
     */
    public Optional<List<AdaptiveRegion>> split(AdaptiveRegion region, int minSizeChunks) {
        if (!regions.contains(region)) {
            return Optional.empty();
        }
        int width = region.widthChunks();
        int depth = region.depthChunks();
        // If both axes are under twice minSizeChunks, no half could reach minSizeChunks; with 4,
        // an 8x3 region splits into 4x3 halves but a 7x7 one does not.
        if (width < minSizeChunks * 2 && depth < minSizeChunks * 2) {
            return Optional.empty();
        }
        AdaptiveRegion a;
        AdaptiveRegion b;
        // X is cut when it is the longer or equal axis and long enough; otherwise the check above
        // guarantees Z is.
        if (width >= depth && width >= minSizeChunks * 2) {
            // Odd widths give the extra chunk to the second half: X 0..9 gives mid 4, so [0,4) and
            // [4,9).
            int mid = region.minChunkX() + width / 2;
            a = new AdaptiveRegion(RegionId.allocate(), worldName, region.minChunkX(), region.minChunkZ(), mid, region.maxChunkZExclusive(), rollingWindow);
            b = new AdaptiveRegion(RegionId.allocate(), worldName, mid, region.minChunkZ(), region.maxChunkXExclusive(), region.maxChunkZExclusive(), rollingWindow);
        } else {
            int mid = region.minChunkZ() + depth / 2;
            a = new AdaptiveRegion(RegionId.allocate(), worldName, region.minChunkX(), region.minChunkZ(), region.maxChunkXExclusive(), mid, rollingWindow);
            b = new AdaptiveRegion(RegionId.allocate(), worldName, region.minChunkX(), mid, region.maxChunkXExclusive(), region.maxChunkZExclusive(), rollingWindow);
        }
        // Both halves inherit the parent's worker thread.
        int thread = region.assignedThreadIndex();
        a.assignThread(thread);
        b.assignThread(thread);
        a.seedStatsFrom(region, 0.5d);
        b.seedStatsFrom(region, 0.5d);
        // Removing the parent first frees its chunks; otherwise addRegionInternal would throw.
        removeRegionInternal(region);
        addRegionInternal(a);
        addRegionInternal(b);
        log.info("Split " + region.id() + " -> " + a.id() + " + " + b.id());
        return Optional.of(List.of(a, b));
    }

    /** Merges two adjacent regions, keeping the thread of the one with the higher load score. */
    public Optional<AdaptiveRegion> merge(AdaptiveRegion left, AdaptiveRegion right, int maxSizeChunks) {
        // Refused unless left reports a rectilinear merge with right.
        if (!left.canMergeRectilinearWith(right)) {
            return Optional.empty();
        }
        int minX = Math.min(left.minChunkX(), right.minChunkX());
        int minZ = Math.min(left.minChunkZ(), right.minChunkZ());
        int maxX = Math.max(left.maxChunkXExclusive(), right.maxChunkXExclusive());
        int maxZ = Math.max(left.maxChunkZExclusive(), right.maxChunkZExclusive());
        // [0,8) beside [8,16) spans 16 chunks, so maxSizeChunks 12 refuses it.
        if (maxX - minX > maxSizeChunks || maxZ - minZ > maxSizeChunks) {
            return Optional.empty();
        }
        AdaptiveRegion merged = new AdaptiveRegion(RegionId.allocate(), worldName, minX, minZ, maxX, maxZ, rollingWindow);
        // Ties go to the left region's thread.
        if (left.estimatedLoadScore() >= right.estimatedLoadScore()) {
            merged.assignThread(left.assignedThreadIndex());
        } else {
            merged.assignThread(right.assignedThreadIndex());
        }
        // The merged area does both regions' work, so the seed is the summed averages at factor
        // 1.0 over half the larger window count, at least 1: counts 20 and 10 give 10 samples.
        double combined = left.averageTickMillis() + right.averageTickMillis();
        merged.stats().seedFrom(combined, 1.0d, Math.max(1, Math.max(left.stats().windowSampleCount(), right.stats().windowSampleCount()) / 2));
        removeRegionInternal(left);
        removeRegionInternal(right);
        addRegionInternal(merged);
        log.info("Merged " + left.id() + " + " + right.id() + " -> " + merged.id());
        return Optional.of(merged);
    }

    /**
     * Ensures every chunk in the bounds is owned by a region.
     */
    public void ensureCoverage(int minChunkX, int minChunkZ, int maxChunkXExclusive, int maxChunkZExclusive, int cellSize) {
        // With nothing partitioned yet, the bounds are tiled as a static grid.
        if (regions.isEmpty()) {
            initializeStaticGrid(minChunkX, minChunkZ, maxChunkXExclusive, maxChunkZExclusive, cellSize);
            return;
        }
        // Gaps are collected before any are filled.
        List<int[]> missing = new ArrayList<>();
        for (int z = minChunkZ; z < maxChunkZExclusive; z++) {
            for (int x = minChunkX; x < maxChunkXExclusive; x++) {
                if (!chunkIndex.containsKey(chunkKey(x, z))) {
                    missing.add(new int[]{x, z});
                }
            }
        }
        for (int[] chunk : missing) {
            int cx = chunk[0];
            int cz = chunk[1];
            // An earlier new region may have claimed this chunk already.
            if (chunkIndex.containsKey(chunkKey(cx, cz))) {
                continue;
            }
            // floorDiv keeps negatives on the grid: cx -1 with cellSize 16 falls in [-16, 0).
            int alignedX = Math.floorDiv(cx, cellSize) * cellSize;
            int alignedZ = Math.floorDiv(cz, cellSize) * cellSize;
            int maxX = alignedX + cellSize;
            int maxZ = alignedZ + cellSize;
            // The cell is cut back from every listed region it overlaps, on an axis where that
            // region lies beside the missing chunk, so its bounds hold only unowned chunks.
            for (AdaptiveRegion other : regions) {
                if (other.maxChunkXExclusive() <= alignedX || other.minChunkX() >= maxX
                        || other.maxChunkZExclusive() <= alignedZ || other.minChunkZ() >= maxZ) {
                    continue;
                }
                // For example, missing x 5 in cell [0,16) against a region starting at x 8 cuts
                // maxX to 8.
                if (cx < other.minChunkX()) {
                    maxX = other.minChunkX();
                } else if (cx >= other.maxChunkXExclusive()) {
                    alignedX = other.maxChunkXExclusive();
                } else if (cz < other.minChunkZ()) {
                    maxZ = other.minChunkZ();
                } else {
                    alignedZ = other.maxChunkZExclusive();
                }
            }
            AdaptiveRegion region = new AdaptiveRegion(
                    RegionId.allocate(),
                    worldName,
                    alignedX,
                    alignedZ,
                    maxX,
                    maxZ,
                    rollingWindow);
            // Bypasses addRegionInternal, so owned chunks are skipped rather than raising a
            // collision.
            boolean anyAdded = false;
            regions.add(region);
            for (int z = region.minChunkZ(); z < region.maxChunkZExclusive(); z++) {
                for (int x = region.minChunkX(); x < region.maxChunkXExclusive(); x++) {
                    // putIfAbsent claims only unowned chunks; after the cut above, that is every
                    // chunk in the cell's bounds.
                    if (chunkIndex.putIfAbsent(chunkKey(x, z), region) == null) {
                        anyAdded = true;
                    }
                }
            }
            // A region that claimed nothing is dropped again.
            if (!anyAdded) {
                regions.remove(region);
            }
        }
    }

    /**
     * The live entry set of the index, not a copy.
     */
    public Collection<Map.Entry<Long, AdaptiveRegion>> chunkEntries() {
        return chunkIndex.entrySet();
    }
}

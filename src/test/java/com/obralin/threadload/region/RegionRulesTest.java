/*
 * Checks the region layer's geometry and bookkeeping rules on small, hand-sized layouts. Regions
 * hold chunks from their min bounds up to, but not including, their max bounds. Each test builds
 * its own RegionPartition through grid, which calls initializeStaticGrid before any lookup, and
 * then reshapes it with split, merge and ensureCoverage, checking bounds, region counts and which
 * region owns a chunk. The other tests cover chunk keys, region adjacency, RegionTickStats windows
 * and CrossRegionQueue delivery order and bookkeeping.
 */
package com.obralin.threadload.region;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class RegionRulesTest {

    private static final Logger LOG = Logger.getLogger("test");

    private static AdaptiveRegion region(int minX, int minZ, int maxX, int maxZ) {
        // Each call takes a new id from RegionId.allocate; the trailing 8 matches the value grid
        // passes to RegionPartition.
        return new AdaptiveRegion(RegionId.allocate(), "world", minX, minZ, maxX, maxZ, 8);
    }

    private static RegionPartition grid(int minX, int minZ, int maxX, int maxZ, int cell) {
        RegionPartition partition = new RegionPartition("world", 8, LOG);
        partition.initializeStaticGrid(minX, minZ, maxX, maxZ, cell);
        return partition;
    }

    @Test
    void staticGridIsClippedAtTheEdges() {
        // Width 10 in cells of 4 gives x ranges [0,4), [4,8) and [8,10), and depth 5 gives z
        // ranges [0,4) and [4,5), so 3 × 2 = 6 regions, and the corner cell holding chunk (9,4) is
        // only 2 by 1.
        RegionPartition partition = grid(0, 0, 10, 5, 4);
        assertEquals(6, partition.regionCount());
        AdaptiveRegion corner = partition.requireRegionAt(9, 4);
        assertEquals(List.of(2, 1), List.of(corner.widthChunks(), corner.depthChunks()));
    }

    @Test
    void splitCutsTheLongerAxisWithTheOddChunkInTheSecondHalf() {
        // A cell size of 9 covers the whole 9 × 4 area with one region, which is wider than deep,
        // so the cut runs across x: 9 / 2 puts 4 chunks in the first half and 5 in the second, and
        // chunk (4,3) lands in the second.
        RegionPartition wide = grid(0, 0, 9, 4, 9);
        AdaptiveRegion parent = wide.requireRegionAt(0, 0);
        parent.assignThread(3);
        List<AdaptiveRegion> halves = wide.split(parent, 2).orElseThrow();
        assertEquals(List.of(4, 5), List.of(halves.get(0).widthChunks(), halves.get(1).widthChunks()));
        assertEquals(4, halves.get(1).depthChunks());
        assertSame(halves.get(1), wide.requireRegionAt(4, 3));
        assertTrue(halves.stream().allMatch(r -> r.assignedThreadIndex() == 3));

        // The same 9-chunk side along z instead, so the halves differ in depth: 4 and 5.
        RegionPartition deep = grid(0, 0, 4, 9, 9);
        List<AdaptiveRegion> rows = deep.split(deep.requireRegionAt(0, 0), 2).orElseThrow();
        assertEquals(List.of(4, 5), List.of(rows.get(0).depthChunks(), rows.get(1).depthChunks()));

        RegionPartition narrow = grid(0, 0, 3, 3, 3);
        // A 3 × 3 region with the same argument 2 is expected to give an empty Optional and leave
        // the partition at one region.
        assertTrue(narrow.split(narrow.requireRegionAt(0, 0), 2).isEmpty());
        assertEquals(1, narrow.regionCount());
    }

    @Test
    void mergeKeepsTheHeavierRegionsThreadAndNeedsARectangle() {
        // Two 4 × 4 regions side by side; only the right one gets a thread and a 5 ms tick sample,
        // so the merged region is expected to take thread 1 from it.
        RegionPartition partition = grid(0, 0, 8, 4, 4);
        AdaptiveRegion left = partition.requireRegionAt(0, 0);
        AdaptiveRegion right = partition.requireRegionAt(4, 0);
        right.assignThread(1);
        right.recordTickNanos(5_000_000L);
        AdaptiveRegion merged = partition.merge(left, right, 32).orElseThrow();
        assertEquals(1, merged.assignedThreadIndex());
        assertSame(merged, partition.requireRegionAt(7, 3));
        assertEquals(1, partition.regionCount());

        RegionPartition uneven = grid(0, 0, 8, 8, 4);
        AdaptiveRegion top = uneven.requireRegionAt(0, 0);
        List<AdaptiveRegion> topHalves = uneven.split(top, 2).orElseThrow();
        // If the square top-left cell is cut along x, its second half [2,4) × [0,4) and the cell
        // [0,4) × [4,8) below it form an L, and the test expects merge to refuse with an empty
        // Optional.
        assertTrue(uneven.merge(topHalves.get(1), uneven.requireRegionAt(0, 4), 32).isEmpty());
    }

    @Test
    void ensureCoverageAlignsNegativeCellsAndClaimsOnlyUnownedChunks() {
        RegionPartition partition = grid(0, 0, 8, 8, 8);
        AdaptiveRegion owner = partition.requireRegionAt(0, 0);
        // Chunk (-1,-1) is expected to get a cell aligned to 16 downwards, from -16 up to 0 on
        // both axes, rather than one starting at -1 or rounding toward zero.
        partition.ensureCoverage(-1, -1, 0, 0, 16);
        AdaptiveRegion negative = partition.requireRegionAt(-1, -1);
        assertEquals(List.of(-16, -16, 0, 0), List.of(negative.minChunkX(), negative.minChunkZ(),
                negative.maxChunkXExclusive(), negative.maxChunkZExclusive()));
        assertSame(negative, partition.requireRegionAt(-16, -16));

        // Chunk (8,0) lies in the aligned 16-cell [0,16) × [0,16), but the first 8 × 8 corner
        // already belongs to owner, so the new region is expected to be the strip [8,16) × [0,16)
        // and owner keeps (7,7).
        partition.ensureCoverage(8, 0, 9, 1, 16);
        assertSame(owner, partition.requireRegionAt(7, 7));
        AdaptiveRegion beside = partition.requireRegionAt(8, 0);
        assertEquals(List.of(8, 0, 16, 16), List.of(beside.minChunkX(), beside.minChunkZ(),
                beside.maxChunkXExclusive(), beside.maxChunkZExclusive()));
        // That strip is 8 wide and 16 deep, so it splits along z into [0,8) and [8,16); chunk
        // (15,15) goes to the second half and owner is untouched.
        List<AdaptiveRegion> halves = partition.split(beside, 2).orElseThrow();
        assertSame(owner, partition.requireRegionAt(7, 7));
        assertSame(halves.get(1), partition.requireRegionAt(15, 15));
    }

    @Test
    void chunkKeysOfNegativeChunksStayDistinct() {
        // x goes into the high 32 bits and z's 32 bits go in unsigned below it, so z = -1 fills
        // only the low half and cannot flip the bits that hold x.
        assertEquals(0x00000001FFFFFFFFL, RegionPartition.chunkKey(1, -1));
        assertNotEquals(RegionPartition.chunkKey(-1, 0), RegionPartition.chunkKey(0, -1));
        assertNotEquals(RegionPartition.chunkKey(-1, -1), RegionPartition.chunkKey(0, -1));
        RegionPartition partition = grid(-4, -4, 4, 4, 4);
        assertEquals(-4, partition.requireRegionAt(-1, -1).minChunkX());
        // The grid covers chunks -4 up to but not including 4, so x = 4 is outside every region
        // and the lookup throws, naming the coordinates.
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> partition.requireRegionAt(4, 0));
        assertTrue(e.getMessage().contains("(4,0)"));
    }

    @Test
    void regionGeometry() {
        AdaptiveRegion a = region(0, 0, 4, 4);
        assertTrue(a.containsChunk(3, 3));
        assertFalse(a.containsChunk(4, 3));
        assertFalse(a.containsChunk(-1, 0));
        // This region touches a only at the corner point (4,4), which does not count as adjacent.
        assertFalse(a.isAdjacentTo(region(4, 4, 8, 8)));
        // This one shares the edge x = 4 for z from 2 to 4, which is enough for adjacency.
        assertTrue(a.isAdjacentTo(region(4, 2, 8, 6)));
        // A rectilinear merge needs an exact shared full edge: same x range [0,4) and z meeting at
        // 4; width 3 or a start at z = 5 fails.
        assertTrue(a.canMergeRectilinearWith(region(0, 4, 4, 9)));
        assertFalse(a.canMergeRectilinearWith(region(0, 4, 3, 9)));
        assertFalse(a.canMergeRectilinearWith(region(0, 5, 4, 9)));
    }

    @Test
    void tickStatsWindowPercentileAndSeed() {
        RegionTickStats stats = new RegionTickStats(8);
        // With a window of 8, the four 3 ms samples push out four of the 1 ms ones: (4 × 1 + 4 ×
        // 3) / 8 = 2.0 ms, while the since-change counter still counts all 12.
        for (int i = 0; i < 8; i++) {
            stats.record(1_000_000L);
        }
        for (int i = 0; i < 4; i++) {
            stats.record(3_000_000L);
        }
        assertEquals(2.0, stats.windowMeanMillis(), 1e-9);
        assertEquals(12, stats.samplesSinceTopologyChange());

        RegionTickStats ranks = new RegionTickStats(20);
        // Samples 20 ms down to 1 ms; the expected p95 of 19 ms is the second-highest of the 20.
        for (int ms = 20; ms >= 1; ms--) {
            ranks.record(ms * 1_000_000L);
        }
        assertEquals(19.0, ranks.p95Millis(), 1e-9);

        // Seeding is expected to fill the window of 8 at a mean of 1.0 ms, reset the since-change
        // counter and keep the lifetime count of 12.
        stats.seedFrom(2.0, 0.5, 100);
        assertEquals(8, stats.windowSampleCount());
        assertEquals(1.0, stats.windowMeanMillis(), 1e-9);
        assertEquals(0, stats.samplesSinceTopologyChange());
        assertEquals(12, stats.lifetimeSampleCount());
        // One 9 ms sample replaces one 1 ms seed: (7 × 1 + 9) / 8 = 2.0 ms.
        stats.record(9_000_000L);
        assertEquals(2.0, stats.windowMeanMillis(), 1e-9);
    }

    private static CrossRegionQueue.CrossRegionMessage message(RegionId source, RegionId destination, long payload) {
        // CUSTOM messages at chunk (0,0), with the payload carried as payloadId.
        return new CrossRegionQueue.CrossRegionMessage(CrossRegionQueue.MessageType.CUSTOM, source, destination, 0, 0, payload, "test");
    }

    @Test
    void crossRegionQueueDeliveryRules() {
        CrossRegionQueue queue = new CrossRegionQueue(LOG, false);
        AdaptiveRegion a = region(0, 0, 4, 4);
        AdaptiveRegion b = region(4, 0, 8, 4);
        List<String> calls = new ArrayList<>();
        queue.setDeliveryHook(m -> calls.add("hook" + m.payloadId()));

        // A message from a region to itself is expected to count as a violation, yet the drain
        // below still returns it, so it stays queued.
        queue.enqueue(message(a.id(), a.id(), 1));
        assertEquals(1, queue.violationCount());
        queue.enqueue(message(b.id(), a.id(), 2));
        assertEquals(2, queue.drain(a, m -> calls.add("handler" + m.payloadId())));
        // For each message the drain's handler runs before the delivery hook, and messages come
        // out in the order they were enqueued.
        assertEquals(List.of("handler1", "hook1", "handler2", "hook2"), calls);
        assertEquals(2, queue.deliveredCount());

        queue.enqueue(message(a.id(), b.id(), 3));
        assertEquals(java.util.Set.of(b.id()), queue.regionsWithPendingMessages());
        // Unregistering b is expected to drop its pending message: nothing is left pending, b's
        // drain finds 0, and the delivered count stays at 2.
        queue.unregisterRegion(b.id());
        assertTrue(queue.regionsWithPendingMessages().isEmpty());
        assertEquals(0, queue.drain(b, m -> calls.add("late")));
        assertEquals(2, queue.deliveredCount());
    }
}

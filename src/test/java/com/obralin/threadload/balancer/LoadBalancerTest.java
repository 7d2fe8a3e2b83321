/*
 * Tests LoadBalancer on hand-built partitions. row() lays out a single row of 8x8-chunk regions
 * and feeds each region a number of tick samples at a fixed cost in ms. config() fixes every
 * BalancerConfig value except the enabled flag, cooldown, size bounds and stickiness. Each test
 * calls maybeRebalance, reassignThreads or threadLoadStdDev, then checks region counts, action
 * counters or per-worker loads. Worker loads are summed from each region's estimatedLoadScore,
 * grouped by its assigned thread index.
 */
package com.obralin.threadload.balancer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obralin.threadload.region.AdaptiveRegion;
import com.obralin.threadload.region.RegionPartition;

import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class LoadBalancerTest {

    private static final Logger LOG = Logger.getLogger("test");

    /**
     * Only enabled, cooldownMs, minSize, maxSize and stickiness vary; the other positions hold the
     * same values in every test.
     */
    private static BalancerConfig config(boolean enabled, long cooldownMs, int minSize, int maxSize, double stickiness) {
        return new BalancerConfig(enabled, 0L, 40, 0.35D, 0.40D, cooldownMs, minSize, maxSize, 2, stickiness);
    }

    /** A row of 8x8 regions from x=0, each with the given samples at the given ms per tick. */
    private static RegionPartition row(int samples, double... millis) {
        RegionPartition partition = new RegionPartition("world", 40, LOG);
        partition.initializeStaticGrid(0, 0, 8 * millis.length, 8, 8);
        for (int i = 0; i < millis.length; i++) {
            // The region at chunk x 8 * i is the i-th in the row, so millis[i] goes to the i-th
            // region.
            AdaptiveRegion region = partition.regionAt(8 * i, 0).orElseThrow();
            for (int s = 0; s < samples; s++) {
                // Millis are converted to nanoseconds before recording: 0.1 ms becomes 100000 ns.
                region.recordTickNanos((long) (millis[i] * 1_000_000));
            }
        }
        return partition;
    }

    @Test
    void disabledBalancerChangesNothing() {
        RegionPartition partition = row(20, 10, 10, 0.1, 0.1);
        LoadBalancer balancer = new LoadBalancer(config(false, 0L, 2, 32, 0.15), LOG);
        // With enabled false, maybeRebalance returns false and leaves four regions, no actions and
        // every region on worker 0, even with 10 ms regions next to 0.1 ms ones.
        assertFalse(balancer.maybeRebalance(partition, 2));
        assertEquals(4, partition.regionCount());
        assertEquals(0, balancer.splitActions() + balancer.mergeActions() + balancer.reassignActions());
        assertTrue(partition.regions().stream().allMatch(r -> r.assignedThreadIndex() == 0));
    }

    @Test
    void splitsOneOverloadedRegionAPass() {
        // Both 10 ms regions are hot, yet one pass performs a single split, taking the row from 4
        // to 5 regions.
        RegionPartition partition = row(20, 10, 10, 1, 1);
        LoadBalancer balancer = new LoadBalancer(config(true, 0L, 2, 32, 0.15), LOG);
        assertTrue(balancer.maybeRebalance(partition, 2));
        assertEquals(1, balancer.splitActions());
        assertEquals(5, partition.regionCount());
    }

    @Test
    void noSplitBeforeMinimumSamplesOrInsideCooldown() {
        LoadBalancer fresh = new LoadBalancer(config(true, 0L, 2, 32, 0.15), LOG);
        // Nine samples are below the minimum the balancer waits for. A 60000 ms cooldown blocks
        // the same split that a zero cooldown allows with 20 samples.
        assertFalse(fresh.maybeRebalance(row(9, 10, 1, 1, 1), 2));
        LoadBalancer cooling = new LoadBalancer(config(true, 60_000L, 2, 32, 0.15), LOG);
        assertFalse(cooling.maybeRebalance(row(20, 10, 1, 1, 1), 2));
        assertEquals(0, fresh.splitActions() + cooling.splitActions());
    }

    @Test
    void mergesTwoColdNeighboursWithinTheMaximumSize() {
        // Minimum size 8 keeps the hot 8x8 region from splitting.
        RegionPartition partition = row(20, 0.1, 0.1, 10);
        LoadBalancer balancer = new LoadBalancer(config(true, 0L, 8, 32, 0.15), LOG);
        // The two 0.1 ms regions merge into one region 16 chunks wide at x = 0. With the maximum
        // size at 8, the same merge is refused and three regions remain.
        assertTrue(balancer.maybeRebalance(partition, 2));
        assertEquals(1, balancer.mergeActions());
        assertEquals(16, partition.regionAt(0, 0).orElseThrow().widthChunks());

        RegionPartition capped = row(20, 0.1, 0.1, 10);
        LoadBalancer small = new LoadBalancer(config(true, 0L, 8, 8, 0.15), LOG);
        assertFalse(small.maybeRebalance(capped, 2));
        assertEquals(3, capped.regionCount());
    }

    private static double[] workerLoads(RegionPartition partition) {
        double[] loads = new double[2];
        // The array is indexed by assignedThreadIndex, so its size of 2 matches the two workers
        // passed to the balancer.
        partition.regions().forEach(r -> loads[r.assignedThreadIndex()] += r.estimatedLoadScore());
        return loads;
    }

    @Test
    void reassignNarrowsTheWorkerGapUntilWithinTolerance() {
        // All four regions start on worker 0: loads 10 and 0.
        RegionPartition partition = row(20, 4, 3, 2, 1);
        LoadBalancer balancer = new LoadBalancer(config(true, 60_000L, 2, 32, 0.15), LOG);
        // Loads 4 + 3 + 2 + 1 give a total of 10 and a mean of 5. Stickiness 0.15 gives a
        // tolerance of 0.75, so two moves bring both workers to 5.
        balancer.reassignThreads(partition, 2);
        double[] loads = workerLoads(partition);
        assertEquals(0.0, Math.abs(loads[0] - loads[1]), 1e-3);
        assertEquals(2, balancer.reassignActions());

        // Tolerance 5 (stickiness 1.0 of the mean): one move leaves a gap of 2, and it stops there.
        RegionPartition sticky = row(20, 4, 3, 2, 1);
        LoadBalancer stickyBalancer = new LoadBalancer(config(true, 60_000L, 2, 32, 1.0), LOG);
        stickyBalancer.reassignThreads(sticky, 2);
        assertEquals(1, stickyBalancer.reassignActions());
        // Math.rint rounds the summed scores so the comparison holds despite small differences in
        // estimation.
        assertEquals(List.of(6.0, 4.0), List.of(Math.rint(workerLoads(sticky)[0]), Math.rint(workerLoads(sticky)[1])));
    }

    @Test
    void threadLoadStdDevIsThePopulationDeviationOfWorkerLoads() {
        RegionPartition partition = row(20, 1, 3);
        // Worker loads of 1 and 3 have a mean of 2 and each deviates by 1, so the population
        // deviation is sqrt((1 + 1) / 2) = 1.
        partition.regionAt(8, 0).orElseThrow().assignThread(1);
        assertEquals(1.0, LoadBalancer.threadLoadStdDev(partition, 2), 1e-6);
    }
}

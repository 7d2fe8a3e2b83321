/*
 * Decides topology and thread-affinity changes for the logical partition from each region's
 * rolling average tick time and load score. Each maybeRebalance pass either splits one overloaded
 * region or, failing that, merges one adjacent pair of underloaded regions. After that, once the
 * rebalance interval has passed since the last reassignment, it greedily moves regions between
 * worker bins. The split, merge and reassign counters record each action. threadLoadStdDev
 * measures how evenly load sits across workers.
 */
package com.obralin.threadload.balancer;

import com.obralin.threadload.region.AdaptiveRegion;
import com.obralin.threadload.region.RegionPartition;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Logger;

/**
 * Evaluates region load from rolling timings and proposes SPLIT / MERGE / REASSIGN actions
 * on the plugin's logical partition.
 */
public final class LoadBalancer {

    private final BalancerConfig config;
    private final Logger log;
    /**
     * Starting at 0 means the first maybeRebalance call reassigns immediately, because the elapsed
     * time already exceeds any interval.
     */
    private volatile long lastReassignEpochMs;
    private long splitActions;
    private long mergeActions;
    private long reassignActions;

    public LoadBalancer(BalancerConfig config, Logger log) {
        this.config = Objects.requireNonNull(config);
        this.log = log;
        this.lastReassignEpochMs = 0L;
    }

    public BalancerConfig config() {
        return config;
    }

    public long splitActions() {
        return splitActions;
    }

    public long mergeActions() {
        return mergeActions;
    }

    public long reassignActions() {
        return reassignActions;
    }

    /**
     * Core rebalancing pass: at most one SPLIT or MERGE, then a REASSIGN once the rebalance
     * interval has elapsed.
     */
    public boolean maybeRebalance(RegionPartition partition, int workerCount) {
        if (!config.enabled()) {
            return false;
        }

        // Sorts a copy, so the partition's own list keeps its order.
        List<AdaptiveRegion> regions = new ArrayList<>(partition.regions());
        if (regions.isEmpty()) {
            return false;
        }

        // Mean tick milliseconds across regions. If it is effectively zero because no timings
        // exist yet, the mean estimated load score is used instead.
        double avg = regions.stream().mapToDouble(AdaptiveRegion::averageTickMillis).average().orElse(0.0D);
        if (avg <= 0.0001D) {
            avg = regions.stream().mapToDouble(AdaptiveRegion::estimatedLoadScore).average().orElse(0.0D);
        }

        boolean topologyChanged = false;
        long now = System.currentTimeMillis();

        // --- SPLIT highest overloaded regions first ---
        regions.sort(Comparator.comparingDouble(AdaptiveRegion::averageTickMillis).reversed());
        for (AdaptiveRegion region : regions) {
            // Minimum sample count: a rolling window of 40 needs max(10, 10) = 10 samples, and a
            // window of 80 needs 20.
            if (region.sampleCount() < Math.max(10, config.rollingWindow() / 4)) {
                continue;
            }
            if (now - region.lastTopologyChangeEpochMs() < config.topologyCooldownMs()) {
                continue;
            }
            // Example: avg 2.0 ms with pct 0.35 gives 2.7 ms. The region must also be at least
            // twice the minimum size on some axis, so with a minimum of 2 it needs width or depth
            // of 4 or more.
            double threshold = avg * (1.0D + config.splitThresholdPct());
            if (region.averageTickMillis() > threshold
                    && (region.widthChunks() >= config.minSizeChunks() * 2 || region.depthChunks() >= config.minSizeChunks() * 2)) {
                Optional<List<AdaptiveRegion>> split = partition.split(region, config.minSizeChunks());
                if (split.isPresent()) {
                    splitActions++;
                    topologyChanged = true;
                    log.info(String.format(
                            "Balancer SPLIT %s (%.3f ms > threshold %.3f ms, avg=%.3f)",
                            region.id(), region.averageTickMillis(), threshold, avg
                    ));
                    // Stops after the first successful split. If split returns empty, the next
                    // hottest region is tried.
                    break;
                }
            }
        }

        // Merging is only considered when this pass did not split.
        if (!topologyChanged) {
            // --- MERGE adjacent underloaded regions ---
            regions = new ArrayList<>(partition.regions());
            // Example: avg 2.0 ms with pct 0.40 gives a ceiling of 0.8 ms, and both regions must
            // be at or below it. Sorting coolest first tries the lightest pairs first.
            double mergeCeil = avg * config.mergeThresholdPct();
            regions.sort(Comparator.comparingDouble(AdaptiveRegion::averageTickMillis));
            for (int i = 0; i < regions.size(); i++) {
                AdaptiveRegion a = regions.get(i);
                if (a.sampleCount() < Math.max(10, config.rollingWindow() / 4)
                        || now - a.lastTopologyChangeEpochMs() < config.topologyCooldownMs()
                        || a.averageTickMillis() > mergeCeil) {
                    continue;
                }
                for (int j = i + 1; j < regions.size(); j++) {
                    AdaptiveRegion b = regions.get(j);
                    if (b.sampleCount() < Math.max(10, config.rollingWindow() / 4)
                            || now - b.lastTopologyChangeEpochMs() < config.topologyCooldownMs()) {
                        continue;
                    }
                    if (b.averageTickMillis() > mergeCeil) {
                        continue;
                    }
                    // The pair must form a rectangle. partition.merge can still refuse it against
                    // maxSizeChunks.
                    if (!a.canMergeRectilinearWith(b)) {
                        continue;
                    }
                    Optional<AdaptiveRegion> merged = partition.merge(a, b, config.maxSizeChunks());
                    if (merged.isPresent()) {
                        mergeActions++;
                        topologyChanged = true;
                        log.info(String.format(
                                "Balancer MERGE %s + %s (%.3f / %.3f ms < ceil %.3f)",
                                a.id(), b.id(), a.averageTickMillis(), b.averageTickMillis(), mergeCeil
                        ));
                        // After the break, the outer i++ makes i equal Integer.MAX_VALUE, which
                        // ends the outer loop, so at most one merge happens per pass.
                        i = Integer.MAX_VALUE - 1;
                        break;
                    }
                }
            }
        }

        // Reassignment runs whether or not the topology changed, limited only by the interval
        // (default 5000 ms).
        if (now - lastReassignEpochMs >= config.rebalanceIntervalMs()) {
            reassignThreads(partition, workerCount);
            lastReassignEpochMs = now;
        }

        return topologyChanged;
    }

    /**
     * Greedy REASSIGN: move the region from the hottest worker to the coolest that best narrows
     * their gap, until the gap is within {@link BalancerConfig#reassignStickiness()} of the average.
     */
    public void reassignThreads(RegionPartition partition, int workerCount) {
        // A worker count of 0 or less is treated as one bin.
        int n = Math.max(1, workerCount);
        List<AdaptiveRegion> regions = new ArrayList<>(partition.regions());
        if (regions.isEmpty()) {
            return;
        }
        List<List<AdaptiveRegion>> bins = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            bins.add(new ArrayList<>());
        }
        double[] loads = new double[n];
        double total = 0;
        for (AdaptiveRegion region : regions) {
            // floorMod folds any stored index into 0..n-1: index 5 with 4 workers lands in bin 1,
            // and -1 lands in bin 3.
            int idx = Math.floorMod(region.assignedThreadIndex(), n);
            double score = scoreOf(region);
            bins.get(idx).add(region);
            loads[idx] += score;
            total += score;
        }
        // Example: total score 12 over 4 workers with stickiness 0.15 gives 3 × 0.15 = 0.45.
        double tolerance = (total / n) * Math.max(0.0D, config.reassignStickiness());
        int changes = 0;
        // Caps the loop at twice the region count.
        int moveLimit = regions.size() * 2;
        while (moveLimit-- > 0) {
            int hi = 0;
            int lo = 0;
            // Ties keep the lowest index. If all loads are equal, hi and lo both stay 0 and the
            // loop stops.
            for (int i = 1; i < n; i++) {
                if (loads[i] > loads[hi]) {
                    hi = i;
                }
                if (loads[i] < loads[lo]) {
                    lo = i;
                }
            }
            double imbalance = loads[hi] - loads[lo];
            if (hi == lo || imbalance <= tolerance) {
                break;
            }
            AdaptiveRegion best = null;
            double bestImbalance = imbalance;
            // Picks the region whose move leaves the smallest gap, which must be strictly smaller
            // than the current one. With hi 5 and lo 1, a score of 2 gives |3−3| = 0 and is taken,
            // while a score of 4 gives |1−5| = 4 and is not.
            for (AdaptiveRegion candidate : bins.get(hi)) {
                double score = scoreOf(candidate);
                double resulting = Math.abs((loads[hi] - score) - (loads[lo] + score));
                if (resulting < bestImbalance) {
                    bestImbalance = resulting;
                    best = candidate;
                }
            }
            if (best == null) {
                break;
            }
            double score = scoreOf(best);
            bins.get(hi).remove(best);
            bins.get(lo).add(best);
            loads[hi] -= score;
            loads[lo] += score;
            // The stored affinity becomes the bin index, always within 0..n-1.
            best.assignThread(lo);
            changes++;
        }
        modifyReassignCount(changes, n);
    }

    private static double scoreOf(AdaptiveRegion region) {
        // Flooring at 0.0001 gives zero-score regions a tiny weight in the totals and move
        // choices.
        return Math.max(0.0001D, region.estimatedLoadScore());
    }

    /** Standard deviation of the summed region load scores across workers. */
    public static double threadLoadStdDev(RegionPartition partition, int workerCount) {
        int n = Math.max(1, workerCount);
        double[] loads = new double[n];
        for (AdaptiveRegion region : partition.regions()) {
            int idx = Math.floorMod(region.assignedThreadIndex(), n);
            loads[idx] += region.estimatedLoadScore();
        }
        double mean = 0;
        for (double load : loads) {
            mean += load;
        }
        mean /= n;
        double var = 0;
        for (double load : loads) {
            double d = load - mean;
            var += d * d;
        }
        return Math.sqrt(var / n);
    }

    private void modifyReassignCount(int batch, int workers) {
        // A pass that moves nothing is neither counted nor logged.
        if (batch <= 0) {
            return;
        }
        reassignActions += batch;
        log.info("Balancer REASSIGN: moved " + batch + " region affinities across " + workers + " workers");
    }
}

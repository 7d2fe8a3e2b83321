/*
 * Collects per-worker busy time, idle time and busy-record counts, plus a global tick total, in
 * LongAdder counters that worker threads add to and readers sum. Workers register by index and get
 * a WorkerProbe to write into; formatReport and toJson then read those probes together with
 * engine, balancer, queue and per-region figures and render them as a colour-coded text report or
 * a JSON string.
 */
package com.obralin.threadload.telemetry;

import com.obralin.threadload.balancer.LoadBalancer;
import com.obralin.threadload.platform.ServerPlatform;
import com.obralin.threadload.region.AdaptiveRegion;
import com.obralin.threadload.region.CrossRegionQueue;
import com.obralin.threadload.region.RegionPartition;
import com.obralin.threadload.tick.RegionTickEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.LongAdder;

/**
 * Aggregates worker busy/idle time and per-region metrics.
 */
public final class ThreadTelemetry {

    /**
     * Each counter is a separate LongAdder, so concurrent adds are cheap but a read can combine
     * sums taken at slightly different moments.
     */
    public static final class WorkerProbe {

        private final int index;
        private final LongAdder busyNanos = new LongAdder();
        private final LongAdder idleNanos = new LongAdder();
        private final LongAdder ticks = new LongAdder();

        WorkerProbe(int index) {
            this.index = index;
        }

        public int index() {
            return index;
        }

        /**
         * Each busy record counts as one tick; idle time does not add a tick.
         */
        public void recordBusyNanos(long nanos) {
            busyNanos.add(nanos);
            ticks.increment();
        }

        public void recordIdleNanos(long nanos) {
            idleNanos.add(nanos);
        }

        /**
         * Totals convert the summed nanoseconds to ms without rounding.
         */
        public double busyMillisTotal() {
            return busyNanos.sum() / 1_000_000.0d;
        }

        public double idleMillisTotal() {
            return idleNanos.sum() / 1_000_000.0d;
        }

        public long ticks() {
            return ticks.sum();
        }

        /**
         * Mean busy time per busy record, in ms; 0 before any record.
         */
        public double avgBusyMillis() {
            long t = ticks.sum();
            return t == 0L ? 0.0d : (busyNanos.sum() / (double) t) / 1_000_000.0d;
        }
    }

    /**
     * Position in this list equals the worker index; unregistered positions hold null.
     */
    private final CopyOnWriteArrayList<WorkerProbe> workers = new CopyOnWriteArrayList<>();
    /**
     * Summed tick wall time and tick count, read together by avgGlobalTickMillis.
     */
    private final LongAdder globalTickNanos = new LongAdder();
    private final LongAdder globalTicks = new LongAdder();

    /**
     * Pads the list with nulls up to index so set can place the probe at its own position;
     * registering index 3 first leaves 0 to 2 null, and registering an index again replaces its
     * probe.
     */
    public WorkerProbe registerWorker(int index) {
        while (workers.size() <= index) {
            workers.add(null);
        }
        WorkerProbe probe = new WorkerProbe(index);
        workers.set(index, probe);
        return probe;
    }

    /**
     * A new list of registered probes in index order, with the padding nulls left out.
     */
    public List<WorkerProbe> workers() {
        List<WorkerProbe> list = new ArrayList<>();
        for (WorkerProbe probe : workers) {
            if (probe != null) {
                list.add(probe);
            }
        }
        return list;
    }

    /**
     * Each call adds one global tick and its duration.
     */
    public void recordGlobalTick(long nanos) {
        globalTickNanos.add(nanos);
        globalTicks.increment();
    }

    /**
     * Returns 0 before the first tick rather than dividing by zero.
     */
    public double avgGlobalTickMillis() {
        long t = globalTicks.sum();
        return t == 0L ? 0.0d : (globalTickNanos.sum() / (double) t) / 1_000_000.0d;
    }

    public long globalTicks() {
        return globalTicks.sum();
    }

    /**
     * Lines use §-prefixed colour codes, and numbers go through String.format, whose decimal
     * separator follows the default locale.
     */
    public String formatReport(ServerPlatform platform, RegionTickEngine engine, LoadBalancer balancer, CrossRegionQueue queue) {
        RegionPartition partition = engine.partition();
        StringBuilder sb = new StringBuilder();
        sb.append("§6=== Adaptive ThreadLoad ===§r\n");
        // The platform is written through its string form here but through name() in toJson.
        sb.append("Platform: §e").append(platform).append("§r  balancer=")
                .append(engine.isBalancerEnabled() ? "§aON" : "§cOFF").append("§r\n");
        // Global averages come from this object's own counters; entity, region and worker counts
        // come from the engine.
        sb.append(String.format("Global ticks: %d  avg wall: %.3f ms  entities: %d  regions: %d  workers: %d\n",
                globalTicks(), avgGlobalTickMillis(), engine.entityCount(), partition.regionCount(), engine.workerCount()));
        // threadLoadStdDev is computed over the partition for the current worker count.
        sb.append(String.format("Load std-dev: §b%.4f§r  splits=%d merges=%d reassigns=%d\n",
                LoadBalancer.threadLoadStdDev(partition, engine.workerCount()),
                balancer.splitActions(),
                balancer.mergeActions(),
                balancer.reassignActions()));
        sb.append(String.format("Cross-region queue: enqueued=%d delivered=%d violations=%d\n",
                queue.enqueuedCount(), queue.deliveredCount(), queue.violationCount()));
        sb.append("§e-- Threads --§r\n");
        // Threads are listed in index order, skipping unregistered indexes.
        for (WorkerProbe probe : workers()) {
            sb.append(String.format("  T%-2d  avgBusy=%.3f ms  totalBusy=%.1f ms  ticks=%d\n",
                    probe.index(),
                    probe.avgBusyMillis(),
                    probe.busyMillisTotal(),
                    probe.ticks()));
        }
        sb.append("§e-- Regions --§r\n");
        // Copied because regions() is read-only, then sorted by window average, slowest first.
        List<AdaptiveRegion> regions = new ArrayList<>(partition.regions());
        // Double.compare with b before a gives descending order.
        regions.sort((a, b) -> Double.compare(b.averageTickMillis(), a.averageTickMillis()));
        // Counts region lines written, for the 24-line cap below.
        int shown = 0;
        for (AdaptiveRegion region : regions) {
            sb.append(String.format(
                    "  %s thr=%d avg=%.3fms (life %.3fms) p95=%.3fms ent=%d live=%d pl=%d te=%d chunks=%dx%d\n",
                    region.id(),
                    region.assignedThreadIndex(),
                    region.averageTickMillis(),
                    region.lifetimeAverageTickMillis(),
                    region.p95TickMillis(),
                    region.entityCount(),
                    region.liveEntityCount(),
                    region.playerCount(),
                    region.tileEntityCount(),
                    region.widthChunks(),
                    region.depthChunks()));
            // At most 24 region lines are shown. With 30 regions, the 24 slowest appear, followed
            // by "… 6 more"; with exactly 24 no such line follows.
            if (++shown >= 24 && regions.size() > shown) {
                sb.append("  … ").append(regions.size() - shown).append(" more\n");
                break;
            }
        }
        return sb.toString();
    }

    /**
     * Hand-built JSON with the same totals as formatReport and no colour codes; doubles are
     * written by StringBuilder.append.
     */
    public String toJson(ServerPlatform platform, RegionTickEngine engine, LoadBalancer balancer, CrossRegionQueue queue) {
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        sb.append("\"platform\":\"").append(platform.name()).append("\",");
        sb.append("\"balancerEnabled\":").append(engine.isBalancerEnabled()).append(',');
        sb.append("\"globalTicks\":").append(globalTicks()).append(',');
        sb.append("\"avgGlobalTickMs\":").append(avgGlobalTickMillis()).append(',');
        sb.append("\"entities\":").append(engine.entityCount()).append(',');
        sb.append("\"regions\":").append(engine.partition().regionCount()).append(',');
        sb.append("\"workers\":").append(engine.workerCount()).append(',');
        sb.append("\"loadStdDev\":").append(LoadBalancer.threadLoadStdDev(engine.partition(), engine.workerCount())).append(',');
        sb.append("\"splits\":").append(balancer.splitActions()).append(',');
        sb.append("\"merges\":").append(balancer.mergeActions()).append(',');
        sb.append("\"reassigns\":").append(balancer.reassignActions()).append(',');
        sb.append("\"queueEnqueued\":").append(queue.enqueuedCount()).append(',');
        sb.append("\"queueDelivered\":").append(queue.deliveredCount()).append(',');
        sb.append("\"queueViolations\":").append(queue.violationCount()).append(',');
        sb.append("\"threads\":[");
        // first suppresses the comma before the first array element; it is reset for the region
        // array.
        boolean first = true;
        for (WorkerProbe probe : workers()) {
            if (!first) {
                sb.append(',');
            }
            first = false;
            // Per-thread fields mirror the text report's Threads lines.
            sb.append('{')
                    .append("\"index\":").append(probe.index()).append(',')
                    .append("\"avgBusyMs\":").append(probe.avgBusyMillis()).append(',')
                    .append("\"totalBusyMs\":").append(probe.busyMillisTotal()).append(',')
                    .append("\"ticks\":").append(probe.ticks())
                    .append('}');
        }
        sb.append("],");
        sb.append("\"regionStats\":[");
        first = true;
        // Unlike the text report, every region is listed, in partition order rather than sorted.
        for (AdaptiveRegion region : engine.partition().regions()) {
            if (!first) {
                sb.append(',');
            }
            first = false;
            // Region ids are written inside quotes as their string form.
            sb.append('{')
                    .append("\"id\":\"").append(region.id()).append("\",")
                    .append("\"thread\":").append(region.assignedThreadIndex()).append(',')
                    .append("\"avgTickMs\":").append(region.averageTickMillis()).append(',')
                    .append("\"lifetimeAvgTickMs\":").append(region.lifetimeAverageTickMillis()).append(',')
                    .append("\"p95TickMs\":").append(region.p95TickMillis()).append(',')
                    .append("\"entities\":").append(region.entityCount()).append(',')
                    .append("\"liveEntities\":").append(region.liveEntityCount()).append(',')
                    .append("\"players\":").append(region.playerCount()).append(',')
                    .append("\"tileEntities\":").append(region.tileEntityCount()).append(',')
                    .append("\"width\":").append(region.widthChunks()).append(',')
                    .append("\"depth\":").append(region.depthChunks())
                    .append('}');
        }
        sb.append(']');
        sb.append('}');
        return sb.toString();
    }
}

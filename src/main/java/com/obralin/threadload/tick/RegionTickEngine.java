/*
 * Runs a simulated entity tick across a fixed thread pool by grouping the partition's regions by
 * their assigned thread index into shards, one shard per worker. The engine keeps one
 * RegionWorkload per region and a global id-to-entity index. Spawning, clearing, rebuilding and
 * ticking each hold topologyLock, so they never interleave. A tick drains and ticks every region,
 * waits for all shards, flushes leftover cross-region messages and records wall time. Every
 * twentieth tick it may ask the balancer to reassign regions and then rebuilds the workloads.
 */
package com.obralin.threadload.tick;

import com.obralin.threadload.balancer.LoadBalancer;
import com.obralin.threadload.region.AdaptiveRegion;
import com.obralin.threadload.region.CrossRegionQueue;
import com.obralin.threadload.region.RegionId;
import com.obralin.threadload.region.RegionPartition;
import com.obralin.threadload.telemetry.ThreadTelemetry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

/**
 * Executes a synthetic entity tick model across worker threads, where each worker owns a shard
 * containing one or more {@link AdaptiveRegion regions}.
 */
public final class RegionTickEngine implements AutoCloseable {

    private final Logger log;
    private final RegionPartition partition;
    private final CrossRegionQueue queue;
    /**
     * Worker threads read this map while ticking, and the tick path may add entries through
     * computeIfAbsent, so it is concurrent.
     */
    private final Map<RegionId, RegionWorkload> workloads = new ConcurrentHashMap<>();
    /**
     * An entity that leaves one workload stays here until the destination handles its migrate
     * message, which resolves the payload id through this map.
     */
    private final Map<Long, SyntheticEntity> entityIndex = new ConcurrentHashMap<>();

    private final ThreadTelemetry telemetry;
    private final LoadBalancer balancer;
    private final int workerCount;
    private final int worldSpreadChunks;
    private final ExecutorService workers;
    /**
     * Indexed by shard number, so every shard index passed to runShard must stay below
     * workerCount.
     */
    private final ThreadTelemetry.WorkerProbe[] probes;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicLong globalTick = new AtomicLong();
    /**
     * Reentrant because tickOnceInner calls rebuildWorkloads after a rebalance while it already
     * holds the lock.
     */
    private final ReentrantLock topologyLock = new ReentrantLock();
    /**
     * Volatile so a change made from another thread is seen by the next tick's rebalance check.
     */
    private volatile boolean balancerEnabled;

    public RegionTickEngine(
            Logger log,
            RegionPartition partition,
            CrossRegionQueue queue,
            ThreadTelemetry telemetry,
            LoadBalancer balancer,
            int workerCount,
            int worldSpreadChunks,
            boolean balancerEnabled) {
        this.log = Objects.requireNonNull(log);
        this.partition = partition;
        this.queue = queue;
        this.telemetry = telemetry;
        this.balancer = balancer;
        // A count of zero or less becomes one, so shard 0 always exists for the calling thread to
        // run.
        this.workerCount = Math.max(1, workerCount);
        this.worldSpreadChunks = worldSpreadChunks;
        this.balancerEnabled = balancerEnabled;
        this.probes = new ThreadTelemetry.WorkerProbe[this.workerCount];
        for (int i = 0; i < this.workerCount; i++) {
            this.probes[i] = telemetry.registerWorker(i);
        }
        var threadSeq = new AtomicLong();
        ThreadFactory factory = r -> {
            Thread t = new Thread(r, "atl-region-worker-" + threadSeq.getAndIncrement());
            // Daemon threads keep the JVM from staying alive if close is never called.
            t.setDaemon(true);
            return t;
        };
        this.workers = Executors.newFixedThreadPool(this.workerCount, factory);
        // The index is still empty here, so this only creates and registers an empty workload for
        // each existing region.
        rebuildWorkloads();
    }

    public void setBalancerEnabled(boolean enabled) {
        this.balancerEnabled = enabled;
    }

    public boolean isBalancerEnabled() {
        return balancerEnabled;
    }

    public RegionPartition partition() {
        return partition;
    }

    public CrossRegionQueue queue() {
        return queue;
    }

    public Map<RegionId, RegionWorkload> workloads() {
        return workloads;
    }

    public long globalTick() {
        return globalTick.get();
    }

    public int entityCount() {
        return entityIndex.size();
    }

    public int workerCount() {
        return workerCount;
    }

    /**
     * Replaces every workload with a fresh one per current region, so migration counters and local
     * tick numbers restart. It then puts each indexed entity back into the region covering its
     * chunk. An entity whose chunk no region covers stays in the index but belongs to no workload.
     */
    public void rebuildWorkloads() {
        topologyLock.lock();
        try {
            // The snapshot is taken from the index, not the old workloads, so entities that are in
            // flight between regions are also reassigned.
            var all = new ArrayList<>(entityIndex.values());
            // unregister old regions from queue
            for (var id : new ArrayList<>(workloads.keySet())) {
                queue.unregisterRegion(id);
            }
            workloads.clear();
            for (var region : partition.regions()) {
                var w = new RegionWorkload(region);
                workloads.put(region.id(), w);
                queue.registerRegion(region.id());
            }
            for (var entity : all) {
                partition.regionAt(entity.chunkX(), entity.chunkZ()).ifPresent(region -> {
                    var w = workloads.get(region.id());
                    if (w != null) {
                        w.addEntity(entity);
                    }
                });
            }
        } finally {
            topologyLock.unlock();
        }
    }

    public void spawnEntities(int count, int spreadChunks, int heavyRatioPercent) {
        spawnEntities(count, spreadChunks, heavyRatioPercent, false);
    }

    public void spawnEntities(int count, int spreadChunks, int heavyRatioPercent, boolean clusterHotspot) {
        topologyLock.lock();
        try {
            spawnEntitiesLocked(count, spreadChunks, heavyRatioPercent, clusterHotspot);
        } finally {
            topologyLock.unlock();
        }
    }

    private void spawnEntitiesLocked(int count, int spreadChunks, int heavyRatioPercent, boolean clusterHotspot) {
        // Centres the spread on zero: with spreadChunks 64, floorMod yields 0..63 and subtracting
        // 32 gives -32..31. spreadChunks must be positive, since floorMod by zero throws
        // ArithmeticException.
        int half = Math.max(1, spreadChunks / 2);
        // The first region's width, or 8 if there are none, is used as the cell size for coverage
        // that has to be created.
        int cellHint = partition.regions().isEmpty() ? 8 : partition.regions().getFirst().widthChunks();
        for (int i = 0; i < count; i++) {
            int cx;
            int cz;
            // Two of every five indices (i % 5 equal to 0 or 1) go to a small hotspot near the
            // origin. With spread 64, max(4, 8) gives coordinates 0..7.
            if (clusterHotspot && i % 5 < 2) {
                cx = Math.floorMod(i * 17, Math.max(4, spreadChunks / 8));
                cz = Math.floorMod(i * 31, Math.max(4, spreadChunks / 8));
            } else {
                // Positions come only from i, so two calls with the same arguments place entities
                // on the same chunks.
                cx = Math.floorMod(i * 1103515245L + 12345L, spreadChunks) - half;
                cz = Math.floorMod(i * 972663749L + 54321L, spreadChunks) - half;
            }
            // The ratio applies per block of 100 indices: with ratio 10, indices 0..9, 100..109
            // and so on get 2500 units. Hotspot entities are then raised to 4000.
            int work = (i % 100 < heavyRatioPercent) ? 2500 : 200;
            if (clusterHotspot && i % 5 < 2) {
                work = 4000;
            }
            var e = new SyntheticEntity(cx, cz, work);
            entityIndex.put(e.id(), e);
            // Grows the partition so the new chunk is covered before requireRegionAt looks it up.
            // A region created this way has no workload yet, and the null check below creates and
            // registers one.
            partition.ensureCoverage(
                    cx,
                    cz,
                    cx + 1,
                    cz + 1,
                    Math.max(2, cellHint));
            var region = partition.requireRegionAt(cx, cz);
            var w = workloads.get(region.id());
            if (w == null) {
                w = new RegionWorkload(region);
                workloads.put(region.id(), w);
                queue.registerRegion(region.id());
            }
            w.addEntity(e);
        }
    }

    /**
     * Kills and drops owned entities and empties the index. An entity that is in flight then
     * resolves to null when its migrate message arrives, so handleMessage drops it.
     */
    public void clearEntities() {
        topologyLock.lock();
        try {
            for (var w : workloads.values()) {
                for (var e : w.entities()) {
                    e.kill();
                }
                w.clear();
            }
            entityIndex.clear();
        } finally {
            topologyLock.unlock();
        }
    }

    /** Execute one barrier-synchronised global tick. */
    public long tickOnce() {
        topologyLock.lock();
        try {
            return tickOnceInner();
        } finally {
            topologyLock.unlock();
        }
    }

    private long tickOnceInner() {
        // Incremented before any work, so the first tick is 1 and the balancer check first runs at
        // tick 20.
        long tick = globalTick.incrementAndGet();
        var regions = new ArrayList<>(partition.regions());
        // group regions per thread
        var byThread = new ArrayList<List<AdaptiveRegion>>(workerCount);
        for (int i = 0; i < workerCount; i++) {
            byThread.add(new ArrayList<>());
        }
        for (var r : regions) {
            // floorMod folds any index into range: with 4 workers, index 5 goes to shard 1 and
            // index -1 goes to shard 3.
            int idx = Math.floorMod(r.assignedThreadIndex(), workerCount);
            byThread.get(idx).add(r);
            // Regions added since the last rebuild, by coverage growth or the balancer, get a
            // workload and queue registration here.
            workloads.computeIfAbsent(r.id(), id -> {
                queue.registerRegion(id);
                return new RegionWorkload(r);
            });
        }

        var futures = new ArrayList<Future<?>>(workerCount);
        long barrierStart = System.nanoTime();
        // Starts at 1 because shard 0 runs inline on the caller, and shards with no regions are
        // not submitted.
        for (int t = 1; t < workerCount; t++) {
            int threadIndex = t;
            var assigned = byThread.get(t);
            if (!assigned.isEmpty()) {
                futures.add(workers.submit(() -> runShard(threadIndex, assigned)));
            }
        }
        // calling thread executes shard 0 inline
        try {
            // Runs while the pool shards run. A failure is logged and reported rather than
            // rethrown, so the barrier below still waits for the others.
            runShard(0, byThread.get(0));
        } catch (RuntimeException e) {
            log.severe("Region worker failed: " + e.getMessage());
            queue.reportViolation("worker failure: " + e);
        }
        for (var f : futures) {
            try {
                // Blocking on each future is the barrier. A shard's exception arrives wrapped, is
                // logged and reported, and does not abort the tick.
                f.get();
            } catch (Exception e) {
                log.severe("Region worker failed: " + e.getMessage());
                queue.reportViolation("worker failure: " + e);
            }
        }
        // flush any cross-region messages left in queues
        flushPendingMigrations();
        // Covers the shards, the barrier and the flush, but not the grouping before them or any
        // rebalance after.
        long wall = System.nanoTime() - barrierStart;
        telemetry.recordGlobalTick(wall);
        if (balancerEnabled && tick % 20L == 0L) {
            boolean changed = balancer.maybeRebalance(partition, workerCount);
            if (changed) {
                rebuildWorkloads();
            }
        }
        return wall;
    }

    /**
     * Each region's incoming messages are drained before it ticks, so entities migrated in are
     * simulated in the same tick. Busy time spans every region in the shard.
     */
    private void runShard(int threadIndex, List<AdaptiveRegion> assigned) {
        var probe = probes[threadIndex];
        long busyStart = System.nanoTime();
        for (var region : assigned) {
            var workload = workloads.get(region.id());
            if (workload == null) {
                continue;
            }
            queue.drain(region, msg -> workload.handleMessage(msg, entityIndex, workloads));
            long regionNanos = workload.tick(partition, queue, entityIndex, worldSpreadChunks, workloads);
            region.recordTickNanos(regionNanos);
        }
        probe.recordBusyNanos(System.nanoTime() - busyStart);
    }

    /**
     * Does not take topologyLock itself; tickOnceInner calls it while already holding the lock.
     */
    public void flushPendingMigrations() {
        for (var id : queue.regionsWithPendingMessages()) {
            var workload = workloads.get(id);
            if (workload == null) {
                continue;
            }
            queue.drain(workload.region(), msg -> workload.handleMessage(msg, entityIndex, workloads));
        }
    }

    /** Blocking run loop; stops early when {@link #stop()} is called. */
    public void runTicks(int ticks) {
        // Setting the flag here means a stop issued before runTicks starts has no effect. A stop
        // during the loop ends it after the current tick.
        running.set(true);
        int i = 0;
        try {
            while (i < ticks && running.get()) {
                tickOnce();
                i++;
            }
        } finally {
            // Reset even if a tick throws, so the engine never reports itself running after the
            // loop ends.
            running.set(false);
        }
    }

    public void stop() {
        running.set(false);
    }

    @Override
    public void close() {
        stop();
        // Interrupts pool threads and waits up to five seconds. If that wait is interrupted, the
        // interrupt flag is restored for the caller.
        workers.shutdownNow();
        try {
            workers.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

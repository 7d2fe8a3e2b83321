/*
 * Drives RegionTickEngine over a small static grid of synthetic entities and checks that every
 * entity stays in the workload of the region holding its chunk across ticks, migrations, clearing
 * and a workload rebuild after a split. engine builds the partition, cross-region queue, telemetry
 * and balancer the engine needs, and each test closes the engine with try-with-resources.
 * assertPlacedWhereTheyStand checks placement per workload and the totals both from the workloads
 * and from the engine's own count, so a lost or doubled entity shows up either way.
 */
package com.obralin.threadload.tick;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obralin.threadload.balancer.BalancerConfig;
import com.obralin.threadload.balancer.LoadBalancer;
import com.obralin.threadload.region.AdaptiveRegion;
import com.obralin.threadload.region.CrossRegionQueue;
import com.obralin.threadload.region.RegionPartition;
import com.obralin.threadload.telemetry.ThreadTelemetry;

import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class RegionTickEngineTest {

    private static final Logger LOG = Logger.getLogger("test");

    /** An engine over a grid of the given cell size covering chunks -spread/2 .. spread/2. */
    private static RegionTickEngine engine(int spread, int cell) {
        RegionPartition partition = new RegionPartition("world", 40, LOG);
        // engine(4, 1) gives 16 one-chunk regions from -2 to 2, engine(16, 8) gives four 8 × 8
        // regions, and engine(32, 8) gives 16 of them.
        partition.initializeStaticGrid(-spread / 2, -spread / 2, spread / 2, spread / 2, cell);
        return new RegionTickEngine(LOG, partition, new CrossRegionQueue(LOG, false), new ThreadTelemetry(),
                new LoadBalancer(BalancerConfig.defaults(), LOG), 2, spread, false);
    }

    /** Every entity sits in the workload of the region that holds its chunk, and none is lost. */
    private static void assertPlacedWhereTheyStand(RegionTickEngine engine, int expected) {
        int total = 0;
        for (RegionWorkload workload : engine.workloads().values()) {
            for (SyntheticEntity entity : workload.entities()) {
                assertTrue(workload.region().containsChunk(entity.chunkX(), entity.chunkZ()), entity + " in " + workload.region());
            }
            // Summing the workloads separately from engine.entityCount catches an entity held
            // twice, or in no workload, even when the engine's counter looks right.
            total += workload.entityCount();
        }
        assertEquals(expected, total);
        assertEquals(expected, engine.entityCount());
    }

    @Test
    void entityThatWalksOutArrivesInItsDestinationWithinTheTick() {
        // One-chunk regions make almost every step cross a border, which is what this test needs.
        try (RegionTickEngine engine = engine(4, 1)) {
            engine.spawnEntities(60, 4, 0);
            for (int tick = 0; tick < 10; tick++) {
                engine.tickOnce();
                assertPlacedWhereTheyStand(engine, 60);
            }
            CrossRegionQueue queue = engine.queue();
            // At least one message must have been sent, and every sent message must have been
            // delivered by the end of its tick, so none is left waiting.
            assertTrue(queue.enqueuedCount() > 0);
            assertEquals(queue.enqueuedCount(), queue.deliveredCount());
        }
    }

    @Test
    void clearEntitiesDropsAPendingMigration() {
        try (RegionTickEngine engine = engine(16, 8)) {
            engine.spawnEntities(20, 16, 0);
            RegionWorkload from = engine.workloads().values().stream().filter(w -> w.entityCount() > 0).findFirst().orElseThrow();
            SyntheticEntity walker = from.entities().getFirst();
            AdaptiveRegion to = engine.partition().regions().stream().filter(r -> r != from.region()).findFirst().orElseThrow();
            // A migration is queued by hand for the first entity but not yet delivered when the
            // entities are cleared.
            engine.queue().enqueue(new CrossRegionQueue.CrossRegionMessage(CrossRegionQueue.MessageType.ENTITY_MIGRATE,
                    from.region().id(), to.id(), to.minChunkX(), to.minChunkZ(), walker.id(), "migrate"));
            engine.clearEntities();
            // The test expects the flush to bring nothing back: the destination stays empty and
            // the engine counts 0.
            engine.flushPendingMigrations();
            assertEquals(0, engine.workloads().get(to.id()).entityCount());
            assertEquals(0, engine.entityCount());
        }
    }

    @Test
    void rebuildAfterASplitKeepsEveryEntity() {
        try (RegionTickEngine engine = engine(32, 8)) {
            engine.spawnEntities(200, 32, 10);
            RegionPartition partition = engine.partition();
            // Splitting the region at (0,0) makes 17 regions out of 16; rebuildWorkloads must run
            // afterward so the workloads follow the new layout.
            partition.split(partition.requireRegionAt(0, 0), 2).orElseThrow();
            engine.rebuildWorkloads();
            assertEquals(17, engine.workloads().size());
            assertPlacedWhereTheyStand(engine, 200);
        }
    }
}

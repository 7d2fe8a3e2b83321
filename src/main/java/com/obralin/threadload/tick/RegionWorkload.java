/*
 * Holds the entities one region owns and ticks them on that region's shard thread. An entity that
 * walks into another region's chunk is handed to the cross-region queue as a migrate message. The
 * list sets tick order and the id set prevents duplicate ownership, and both change together on
 * every add and remove. An outgoing entity leaves this workload at once but stays in the shared
 * index until the destination's handleMessage accepts it by id. The collections are
 * unsynchronised, so only one thread at a time may touch a workload.
 */
package com.obralin.threadload.tick;

import com.obralin.threadload.region.AdaptiveRegion;
import com.obralin.threadload.region.CrossRegionQueue;
import com.obralin.threadload.region.RegionId;
import com.obralin.threadload.region.RegionPartition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

/**
 * Entity set simulated on a region's owning thread during a global tick.
 */
public final class RegionWorkload {

    private final AdaptiveRegion region;
    private final ArrayList<SyntheticEntity> entities = new ArrayList<>();
    /**
     * Always holds exactly the ids of the entities in the list.
     */
    private final HashSet<Long> ownedIds = new HashSet<>();
    private final AtomicLong localTick = new AtomicLong();
    private final LongAdder migrationsOut = new LongAdder();
    private final LongAdder migrationsIn = new LongAdder();

    public RegionWorkload(AdaptiveRegion region) {
        this.region = Objects.requireNonNull(region, "region");
    }

    public AdaptiveRegion region() {
        return region;
    }

    public List<SyntheticEntity> entities() {
        return Collections.unmodifiableList(entities);
    }

    public int entityCount() {
        return entities.size();
    }

    public void addEntity(SyntheticEntity entity) {
        // Adding an entity already owned returns without changing the list or count.
        if (!ownedIds.add(entity.id())) {
            return;
        }
        entities.add(entity);
        region.setEntityCount(entities.size());
    }

    public boolean removeEntity(SyntheticEntity entity) {
        if (!ownedIds.remove(entity.id())) {
            return false;
        }
        // A linear scan by object identity, since SyntheticEntity does not override equals.
        entities.remove(entity);
        region.setEntityCount(entities.size());
        return true;
    }

    public void clear() {
        entities.clear();
        ownedIds.clear();
        region.setEntityCount(0);
    }

    public long migrationsOut() {
        return migrationsOut.sum();
    }

    public long migrationsIn() {
        return migrationsIn.sum();
    }

    /** Adds an entity migrated in from another region. */
    public void acceptMigration(SyntheticEntity entity) {
        // Only a newly owned entity counts toward migrationsIn, so a duplicate message is not
        // counted twice.
        if (!ownedIds.add(entity.id())) {
            return;
        }
        entities.add(entity);
        migrationsIn.increment();
        region.setEntityCount(entities.size());
    }

    /**
     * Constant-time removal that moves the last entity into the slot, so order changes: with size
     * 5, removing index 1 puts entity 4 there. Callers must not advance their index afterwards.
     * The region count is not updated here; tick publishes it once at the end.
     */
    private void swapRemove(int index) {
        int last = entities.size() - 1;
        SyntheticEntity removed = entities.get(index);
        entities.set(index, entities.get(last));
        entities.remove(last);
        ownedIds.remove(removed.id());
    }

    /** Simulate one global tick for all entities owned by this region. */
    public long tick(
            RegionPartition partition,
            CrossRegionQueue queue,
            Map<Long, SyntheticEntity> entityIndex,
            int worldSpreadChunks,
            Map<RegionId, RegionWorkload> workloads) {
        long start = System.nanoTime();
        // The counter belongs to this workload, so it restarts at 1 whenever rebuildWorkloads
        // replaces the workload.
        long tickIndex = localTick.incrementAndGet();
        int i = 0;
        while (i < entities.size()) {
            var entity = entities.get(i);
            if (!entity.isAlive()) {
                // The index is not advanced because swapRemove filled this slot with an entity
                // that still needs ticking.
                swapRemove(i);
                entityIndex.remove(entity.id());
                continue;
            }
            boolean movedChunk = entity.tick(tickIndex, worldSpreadChunks);
            // A destination is looked up only when the entity changed chunk and the new chunk lies
            // outside this region.
            if (movedChunk && !region.containsChunk(entity.chunkX(), entity.chunkZ())) {
                Optional<AdaptiveRegion> destOpt = partition.regionAt(entity.chunkX(), entity.chunkZ());
                if (destOpt.isEmpty()) {
                    // no region covers the new chunk; the entity stays here
                    i++;
                    continue;
                }
                var dest = destOpt.get();
                if (dest.id().equals(region.id())) {
                    i++;
                    continue;
                }
                // Removed before enqueuing, so until the destination handles the message the
                // entity belongs to no workload.
                swapRemove(i);
                migrationsOut.increment();
                queue.registerRegion(dest.id());
                queue.enqueue(new CrossRegionQueue.CrossRegionMessage(
                        CrossRegionQueue.MessageType.ENTITY_MIGRATE,
                        region.id(),
                        dest.id(),
                        entity.chunkX(),
                        entity.chunkZ(),
                        entity.id(),
                        "migrate"));
                // entity stays in entityIndex so the destination can look it up.
                continue;
            }
            i++;
        }
        // Published once here because swapRemove does not update the region's count.
        region.setEntityCount(entities.size());
        return System.nanoTime() - start;
    }

    public void handleMessage(CrossRegionQueue.CrossRegionMessage message,
                              Map<Long, SyntheticEntity> entityIndex,
                              Map<RegionId, RegionWorkload> workloads) {
        // Other message types are ignored.
        if (message.type() == CrossRegionQueue.MessageType.ENTITY_MIGRATE) {
            var entity = entityIndex.get(message.payloadId());
            // A message for a killed or cleared entity is dropped, and a killed one leaves the
            // global index as it would in tick.
            if (entity == null || !entity.isAlive()) {
                entityIndex.remove(message.payloadId());
                return;
            }
            acceptMigration(entity);
        }
    }
}

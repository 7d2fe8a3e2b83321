package com.obralin.threadload.tick;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Lightweight synthetic gameplay entity used to model Minecraft region workload transitions.
 */
public final class SyntheticEntity {

    /**
     * Ids start at 1 and are shared by all instances.
     */
    private static final AtomicLong NEXT_ID = new AtomicLong(1L);

    private final long id;
    private final AtomicInteger chunkX;
    private final AtomicInteger chunkZ;
    private final int workUnits;
    private final AtomicInteger regionGeneration = new AtomicInteger();
    private volatile boolean alive = true;

    public SyntheticEntity(int chunkX, int chunkZ, int workUnits) {
        this.id = NEXT_ID.getAndIncrement();
        this.chunkX = new AtomicInteger(chunkX);
        this.chunkZ = new AtomicInteger(chunkZ);
        // At least one work unit, so the mixing loop always runs.
        this.workUnits = Math.max(1, workUnits);
    }

    public long id() {
        return id;
    }

    public int chunkX() {
        return chunkX.get();
    }

    public int chunkZ() {
        return chunkZ.get();
    }

    public int workUnits() {
        return workUnits;
    }

    public boolean isAlive() {
        return alive;
    }

    public void kill() {
        this.alive = false;
    }

    /**
     * Deterministic pseudo-random move based on global tick and entity id.
     * Returns true when the entity crossed a chunk boundary and is now in a different chunk.
     */
    public boolean tick(long tickIndex, int worldSpreadChunks) {
        if (!alive) {
            return false;
        }
        // Simulated CPU work (hash mixing) to create representative tick cost.
        long acc = id ^ tickIndex;
        for (int i = 0; i < workUnits; i++) {
            acc = acc * 6364136223846793005L + 1442695040888963407L;
            acc ^= Long.rotateLeft(acc, 17);
        }
        if (acc == 0xDEADBEEFL) {
            regionGeneration.incrementAndGet();
        }

        int beforeX = chunkX.get();
        int beforeZ = chunkZ.get();
        // Direction comes from bits 8-9, independent of the low byte that decides whether the
        // entity steps.
        int dir = (int) ((acc >>> 8) & 3L);
        boolean step = (acc & 0xFF) < 40; // ~15.6% move chance per tick
        if (step) {
            int nx = beforeX;
            int nz = beforeZ;
            switch (dir) {
                case 0 -> nx++;
                case 1 -> nx--;
                case 2 -> nz++;
                default -> nz--;
            }
            // Bounds are [-half, half-1]. For example, worldSpreadChunks 64 gives -32..31,
            // matching the spawn range.
            int half = Math.max(1, worldSpreadChunks / 2);
            nx = clamp(nx, -half, half - 1);
            nz = clamp(nz, -half, half - 1);
            chunkX.set(nx);
            chunkZ.set(nz);
            // False when the clamp held an edge entity in place, so no region lookup follows.
            return nx != beforeX || nz != beforeZ;
        }
        return false;
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }
}

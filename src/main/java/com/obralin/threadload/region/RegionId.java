/*
 * Identifies a region by a process-wide counter value starting at 1 plus a random UUID, both set
 * only by allocate. Equality and hashing use both fields, while toString shows only the counter,
 * e.g. "R7".
 */
package com.obralin.threadload.region;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/** Identity for an {@link AdaptiveRegion}. */
public final class RegionId {
    /**
     * Shared by all threads. getAndIncrement gives each allocation a distinct number without
     * locking.
     */
    private static final AtomicLong NEXT = new AtomicLong(1);

    private final long sequential;
    private final UUID uuid;

    private RegionId(long sequential, UUID uuid) {
        this.sequential = sequential;
        this.uuid = uuid;
    }

    public static RegionId allocate() {
        return new RegionId(NEXT.getAndIncrement(), UUID.randomUUID());
    }

    public long sequential() { return sequential; }
    public UUID uuid() { return uuid; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RegionId that)) return false;
        return sequential == that.sequential && uuid.equals(that.uuid);
    }

    @Override
    public int hashCode() { return Objects.hash(sequential, uuid); }

    @Override
    public String toString() {
        return "R" + sequential;
    }
}

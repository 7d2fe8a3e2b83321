/*
 * Passes messages between regions through per-destination inboxes. enqueue appends to the
 * destination's inbox, creating it if needed, and marks that region pending. drain clears the mark
 * and, on the calling thread, hands each message to the handler and then to the delivery hook. A
 * message whose source equals its destination is still queued but counted as a violation.
 * unregisterRegion throws away the inbox together with any undelivered messages.
 */
package com.obralin.threadload.region;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Per-region lock-free inbox queue carrying cross-region interactions.
 *
 * <p>Messages are posted to the destination region's inbox and delivered when
 * that region's inbox is drained.</p>
 */
public final class CrossRegionQueue {

    public enum MessageType { ENTITY_MIGRATE, BLOCK_UPDATE, EXPLOSION_SPAN, REDSTONE_SPAN, CUSTOM }

    public record CrossRegionMessage(
            MessageType type,
            RegionId source,
            RegionId destination,
            int chunkX,
            int chunkZ,
            long payloadId,
            String detail) {

        /**
         * Only type and destination are required; source, payload and detail may be null.
         */
        public CrossRegionMessage {
            Objects.requireNonNull(type, "type");
            Objects.requireNonNull(destination, "destination");
        }
    }

    private final ConcurrentHashMap<RegionId, ConcurrentLinkedQueue<CrossRegionMessage>> inboxes = new ConcurrentHashMap<>();
    /**
     * Holds region ids with possibly undelivered messages. It can list a region whose inbox has
     * already been emptied.
     */
    private final Set<RegionId> pending = ConcurrentHashMap.newKeySet();
    private final LongAdder enqueued = new LongAdder();
    private final LongAdder delivered = new LongAdder();
    private final LongAdder violations = new LongAdder();
    private final Logger log;
    private final boolean debugThreadSafety;

    /** Optional hook invoked once per delivered message. */
    private volatile Consumer<CrossRegionMessage> deliveryHook = msg -> { };

    public CrossRegionQueue(Logger log, boolean debugThreadSafety) {
        this.log = log;
        this.debugThreadSafety = debugThreadSafety;
    }

    public void setDeliveryHook(Consumer<CrossRegionMessage> hook) {
        // Passing null restores the no-op hook.
        this.deliveryHook = hook == null ? msg -> { } : hook;
    }

    /** Register a region inbox. Idempotent. */
    public void registerRegion(RegionId id) {
        // Registering first is optional, because enqueue also creates missing inboxes.
        inboxes.computeIfAbsent(id, ignored -> new ConcurrentLinkedQueue<>());
    }

    public void unregisterRegion(RegionId id) {
        ConcurrentLinkedQueue<CrossRegionMessage> leftover = inboxes.remove(id);
        pending.remove(id);
        // The leftover messages are dropped either way; the warning appears only in debug mode.
        if (leftover != null && !leftover.isEmpty() && debugThreadSafety) {
            log.warning("Region " + id + " unregistered with " + leftover.size()
                    + " pending cross-region messages (dropped — topology change)");
        }
    }

    public void enqueue(CrossRegionMessage message) {
        // A message with a null source skips this self-send check.
        if (message.source() != null && message.source().equals(message.destination())) {
            violations.increment();
            if (debugThreadSafety) {
                log.log(Level.SEVERE, "THREAD-SAFETY: cross-region message with identical source/dest " + message);
            }
        }
        // A destination with no inbox, including one already unregistered, gets a new inbox here.
        ConcurrentLinkedQueue<CrossRegionMessage> inbox = inboxes.computeIfAbsent(message.destination(), ignored -> new ConcurrentLinkedQueue<>());
        inbox.offer(message);
        // The mark is added after offer, and drain clears it before polling. So a message offered
        // during a drain is either polled in that loop or leaves the region marked again.
        pending.add(message.destination());
        enqueued.increment();
    }

    /**
     * Drain and deliver all queued messages for {@code region} on the calling
     * thread, passing each to {@code handler} and then to the delivery hook.
     */
    public int drain(AdaptiveRegion region, Consumer<CrossRegionMessage> handler) {
        // get rather than computeIfAbsent, so draining an unknown region returns 0 without
        // creating an inbox.
        ConcurrentLinkedQueue<CrossRegionMessage> inbox = inboxes.get(region.id());
        if (inbox == null) return 0;
        pending.remove(region.id());
        int count = 0;
        CrossRegionMessage msg;
        // Polls until the queue is empty, so messages added during the loop are also delivered.
        while ((msg = inbox.poll()) != null) {
            // An exception from the handler or the hook propagates out. The message already polled
            // is not counted, and later messages stay in the inbox.
            handler.accept(msg);
            deliveryHook.accept(msg);
            delivered.increment();
            count++;
        }
        return count;
    }

    /** Snapshot of regions that have messages pending. */
    public Set<RegionId> regionsWithPendingMessages() {
        // An immutable copy, so later enqueues and drains do not change it.
        return Set.copyOf(pending);
    }

    public long enqueuedCount() { return enqueued.sum(); }
    public long deliveredCount() { return delivered.sum(); }
    public long violationCount() { return violations.sum(); }

    /** Record a thread-safety violation (e.g. direct cross-region mutation attempt). */
    public void reportViolation(String detail) {
        // Counted in every case; debug mode adds a stack trace to the log entry.
        violations.increment();
        if (debugThreadSafety) {
            log.log(Level.SEVERE, "THREAD-SAFETY VIOLATION: " + detail,
                    new RuntimeException("cross-thread mutation"));
        } else {
            log.warning("THREAD-SAFETY VIOLATION: " + detail);
        }
    }
}

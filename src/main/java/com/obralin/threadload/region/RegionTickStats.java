/*
 * Keeps the last N tick durations in nanoseconds in a ring buffer with a running sum, plus
 * lifetime totals, and derives window mean, p95 and lifetime mean in milliseconds. Every method is
 * synchronized on the instance, so a record never interleaves with a read; reset and seedFrom
 * clear the window but keep lifetime totals.
 */
package com.obralin.threadload.region;

import java.util.Arrays;

/**
 * Rolling tick-duration metrics for a single region.
 */
public final class RegionTickStats {

    private final long[] window;
    private int writeIndex;
    private int filled;
    private long windowSum;
    private long lifetimeSum;
    private long lifetimeCount;
    private long lastNanos;

    /** Number of samples recorded since the last reset or seeding. */
    private long samplesSinceTopologyChange;

    public RegionTickStats(int windowSize) {
        // At least 8 slots, whatever size is asked for.
        this.window = new long[Math.max(8, windowSize)];
    }

    public synchronized void record(long nanos) {
        if (nanos < 0L) {
            nanos = 0L;
        }
        // Once full, the slot about to be overwritten leaves the sum, so windowSum always covers
        // exactly the filled slots.
        if (filled == window.length) {
            windowSum -= window[writeIndex];
        } else {
            filled++;
        }
        window[writeIndex] = nanos;
        windowSum += nanos;
        writeIndex = (writeIndex + 1) % window.length;
        lifetimeSum += nanos;
        lifetimeCount++;
        lastNanos = nanos;
        samplesSinceTopologyChange++;
    }

    public synchronized double windowMeanMillis() {
        if (filled == 0) {
            return 0.0d;
        }
        return (windowSum / (double) filled) / 1_000_000.0d;
    }

    public synchronized double lifetimeMeanMillis() {
        if (lifetimeCount == 0L) {
            return 0.0d;
        }
        return (lifetimeSum / (double) lifetimeCount) / 1_000_000.0d;
    }

    public synchronized double p95Millis() {
        if (filled == 0) {
            return 0.0d;
        }
        long[] copy = Arrays.copyOf(window, filled);
        Arrays.sort(copy);
        // Nearest rank: with 10 samples ceil(9.5)-1 is index 9, the largest; a copy is sorted so
        // ring order is kept.
        int index = Math.min(filled - 1, (int) Math.ceil(filled * 0.95d) - 1);
        return copy[Math.max(0, index)] / 1_000_000.0d;
    }

    public synchronized double lastMillis() {
        return lastNanos / 1_000_000.0d;
    }

    public synchronized long lifetimeSampleCount() {
        return lifetimeCount;
    }

    public synchronized long samplesSinceTopologyChange() {
        return samplesSinceTopologyChange;
    }

    public synchronized int windowSampleCount() {
        return filled;
    }

    public synchronized void reset() {
        Arrays.fill(window, 0L);
        writeIndex = 0;
        filled = 0;
        windowSum = 0L;
        lastNanos = 0L;
        samplesSinceTopologyChange = 0L;
    }

    public synchronized void seedFrom(double parentMeanMillis, double factor, int samples) {
        reset();
        long nanos = (long) Math.max(0.0d, parentMeanMillis * factor * 1_000_000.0d);
        // Samples are clamped to 0..window length; 2.0 ms at factor 0.5 over 4 samples fills 4
        // slots with 1,000,000 ns, a 1.0 ms mean.
        int n = Math.min(Math.max(0, samples), window.length);
        for (int i = 0; i < n; i++) {
            window[i] = nanos;
            windowSum += nanos;
        }
        filled = n;
        writeIndex = n % window.length;
        lastNanos = nanos;
        samplesSinceTopologyChange = 0L;
    }
}

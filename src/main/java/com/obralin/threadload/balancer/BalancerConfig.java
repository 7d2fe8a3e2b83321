package com.obralin.threadload.balancer;

/**
 * Built once at enable time. Changing a value needs a new instance, because the balancer holds
 * this record for its lifetime.
 */
public record BalancerConfig(
        boolean enabled,
        long rebalanceIntervalMs,
        int rollingWindow,
        double splitThresholdPct,
        double mergeThresholdPct,
        long topologyCooldownMs,
        int minSizeChunks,
        int maxSizeChunks,
        int workerThreads,
        /**
         * Fraction of the mean worker load that the gap between the hottest and coolest worker may
         * reach before REASSIGN migrates regions between threads (higher = more sticky / less churn).
         */
        double reassignStickiness
) {
    /**
     * Mirrors the config-file defaults. A workerThreads of 0 is the value the plugin maps to the
     * available processor count.
     */
    public static BalancerConfig defaults() {
        return new BalancerConfig(
                true,
                5_000L,
                40,
                0.35D,
                0.40D,
                8_000L,
                2,
                32,
                0,
                0.15D
        );
    }
}

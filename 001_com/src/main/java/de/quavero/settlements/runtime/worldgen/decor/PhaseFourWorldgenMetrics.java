package de.quavero.settlements.runtime.worldgen.decor;

import java.util.concurrent.atomic.AtomicLong;

/** Running totals of the Phase-4 decor pass: chunks visited, entry attempts, placements and time spent. */
public final class PhaseFourWorldgenMetrics {
    private static final AtomicLong CHUNKS = new AtomicLong();
    private static final AtomicLong ATTEMPTS = new AtomicLong();
    private static final AtomicLong PLACED = new AtomicLong();
    private static final AtomicLong NANOS = new AtomicLong();

    private PhaseFourWorldgenMetrics() {}

    public static void decor(int attempts, int placed, long nanos) {
        CHUNKS.incrementAndGet();
        ATTEMPTS.addAndGet(attempts);
        PLACED.addAndGet(placed);
        NANOS.addAndGet(Math.max(0L, nanos));
    }
}

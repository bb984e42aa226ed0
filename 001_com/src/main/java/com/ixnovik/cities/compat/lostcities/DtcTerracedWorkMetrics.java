/*
 * Keeps diagnostic counters in atomic longs without locks. A timing scope from time adds its
 * elapsed nanoseconds and one run to its phase's counters when closed, and the record methods add
 * event counts. Every addition goes through add, which rejects negatives and saturates at
 * Long.MAX_VALUE. snapshot reads each counter separately, so a snapshot taken during concurrent
 * updates can mix values from before and after an update.
 */
package com.ixnovik.cities.compat.lostcities;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Lock-free diagnostic counters for preparation, planning and chunk materialization.
 */
public final class DtcTerracedWorkMetrics {
    public enum Phase {
        PREPARATION,
        PLANNING,
        CHUNK_MATERIALIZATION
    }

    private final AtomicLong preparationRuns = new AtomicLong();
    private final AtomicLong preparationNanos = new AtomicLong();
    private final AtomicLong planningRuns = new AtomicLong();
    private final AtomicLong planningNanos = new AtomicLong();
    private final AtomicLong chunkMaterializationRuns = new AtomicLong();
    private final AtomicLong chunkMaterializationNanos = new AtomicLong();
    private final AtomicLong blockWrites = new AtomicLong();
    private final AtomicLong nbtWrites = new AtomicLong();
    private final AtomicLong cacheHits = new AtomicLong();
    private final AtomicLong cacheMisses = new AtomicLong();
    private final AtomicLong unexpectedChunkAccesses = new AtomicLong();
    private final AtomicLong heightmapCellReads = new AtomicLong();

    /** Opens a phase-specific timing scope closed by {@link Scope#close()}. */
    public Scope time(Phase phase) {
        // The start time is taken when the scope opens, and the elapsed time is measured when it
        // closes.
        return new Scope(this, Objects.requireNonNull(phase, "timed work phase"), System.nanoTime());
    }

    /** Adds a non-negative count; counters saturate at {@link Long#MAX_VALUE}. */
    public void recordBlockWrites(long count) {
        // A negative count throws IllegalArgumentException, and zero leaves the counter untouched.
        add(blockWrites, count, "block write count");
    }

    public void recordNbtWrites(long count) {
        add(nbtWrites, count, "NBT write count");
    }

    public void recordCacheHits(long count) {
        add(cacheHits, count, "cache hit count");
    }

    public void recordCacheMisses(long count) {
        add(cacheMisses, count, "cache miss count");
    }

    public void recordUnexpectedChunkAccesses(long count) {
        add(unexpectedChunkAccesses, count, "unexpected chunk access count");
    }

    public void recordHeightmapCellReads(long count) {
        add(heightmapCellReads, count, "heightmap cell read count");
    }

    /** Returns an instantaneous copy of the accounting values. */
    public Snapshot snapshot() {
        // Each get is independent, so the values are not read atomically together.
        return new Snapshot(preparationRuns.get(), preparationNanos.get(),
                planningRuns.get(), planningNanos.get(),
                chunkMaterializationRuns.get(), chunkMaterializationNanos.get(),
                blockWrites.get(), nbtWrites.get(), cacheHits.get(), cacheMisses.get(),
                unexpectedChunkAccesses.get(), heightmapCellReads.get());
    }

    /**
     * The duration is added before the run count, so a concurrent snapshot may include a phase's
     * time without its run.
     */
    private void finish(Phase phase, long elapsedNanos) {
        switch (phase) {
            case PREPARATION -> { add(preparationNanos, elapsedNanos, "preparation duration"); add(preparationRuns, 1, "preparation run count"); }
            case PLANNING -> { add(planningNanos, elapsedNanos, "planning duration"); add(planningRuns, 1, "planning run count"); }
            case CHUNK_MATERIALIZATION -> {
                add(chunkMaterializationNanos, elapsedNanos, "chunk materialization duration");
                add(chunkMaterializationRuns, 1, "chunk materialization run count");
            }
        }
    }

    // Saturating lock-free addition; once at Long.MAX_VALUE the counter stays there.
    private static void add(AtomicLong counter, long amount, String name) {
        // Negative amounts throw, and zero returns early without a compare-and-set.
        if (amount < 0) {
            throw new IllegalArgumentException(name + " must not be negative");
        }
        if (amount == 0) {
            return;
        }
        long current;
        do {
            current = counter.get();
            // A saturated counter returns at once, so it stays at Long.MAX_VALUE.
            if (current == Long.MAX_VALUE) {
                return;
            }
        } while (!counter.compareAndSet(current, amount > Long.MAX_VALUE - current
                ? Long.MAX_VALUE : current + amount));
    }

    public static final class Scope implements AutoCloseable {
        private final DtcTerracedWorkMetrics owner;
        private final Phase phase;
        private final long startedAtNanos;
        /**
         * Only the first close records anything; later or concurrent closes find the flag already
         * set and return.
         */
        private final AtomicBoolean closed = new AtomicBoolean();

        private Scope(DtcTerracedWorkMetrics owner, Phase phase, long startedAtNanos) {
            this.owner = owner;
            this.phase = phase;
            this.startedAtNanos = startedAtNanos;
        }

        @Override
        public void close() {
            if (!closed.compareAndSet(false, true)) {
                return;
            }
            final long elapsed = System.nanoTime() - startedAtNanos;
            // A negative difference is clamped to zero, so it records no time instead of making
            // add throw.
            owner.finish(phase, Math.max(0, elapsed));
        }
    }

    public record Snapshot(long preparationRuns, long preparationNanos,
                           long planningRuns, long planningNanos,
                           long chunkMaterializationRuns, long chunkMaterializationNanos,
                           long blockWrites, long nbtWrites, long cacheHits, long cacheMisses,
                           long unexpectedChunkAccesses, long heightmapCellReads) {
        /**
         * Rejects any negative value. Counters updated through add never go below zero, so
         * snapshot() always passes this check.
         */
        public Snapshot {
            if (preparationRuns < 0 || preparationNanos < 0 || planningRuns < 0
                    || planningNanos < 0 || chunkMaterializationRuns < 0
                    || chunkMaterializationNanos < 0 || blockWrites < 0
                    || nbtWrites < 0 || cacheHits < 0 || cacheMisses < 0
                    || unexpectedChunkAccesses < 0 || heightmapCellReads < 0) {
                throw new IllegalArgumentException("Work metric snapshots cannot contain negative values");
            }
        }
    }
}

package com.ixnovik.roadnetwork.materialization;

/** Injectable nanosecond clock for elapsed-time diagnostics. */
@FunctionalInterface
public interface ChunkHotPathNanoClock {
    /**
     * May return any long; only the difference between two readings is used.
     */
    long nanoTime();
}

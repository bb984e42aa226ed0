package de.quavero.settlements.runtime.worldgen.cityfirstv1.planner;

import java.util.Objects;

/** Terrain source for City-First planning: one summarised column per block X/Z. */
public interface CityFirstTerrainSamplerV1 {
    /** Samples the column at one block position. */
    ColumnV1 sample(int blockX, int blockZ);

    /**
     * Hands every column of the inclusive rectangle, X in the outer loop and Z in the inner loop,
     * every {@code step} blocks, to the sink. Empty or inverted ranges hand over nothing.
     */
    default void sampleRectangle(
        final int minimumX,
        final int minimumZ,
        final int maximumX,
        final int maximumZ,
        final int step,
        final ColumnSinkV1 sink
    ) {
        Objects.requireNonNull(sink, "terrain column sink");
        if (step <= 0) {
            throw new IllegalArgumentException("terrain sampling step must be positive");
        }
        for (long x = minimumX; x <= maximumX; x += step) {
            for (long z = minimumZ; z <= maximumZ; z += step) {
                sink.accept((int) x, (int) z, sample((int) x, (int) z));
            }
        }
    }

    /** Water class of a column's top block. */
    enum HydrologyV1 {
        UNKNOWN,
        DRY,
        SHALLOW_WATER,
        RIVER,
        OCEAN,
        LAVA
    }

    /** Terrain, occupancy and hydrology summary of one column. */
    record ColumnV1(
        int surfaceY,
        int minimumY,
        int maximumYExclusive,
        HydrologyV1 hydrology,
        boolean dry,
        boolean occupied,
        int waterDepth
    ) {
        public ColumnV1 {
            Objects.requireNonNull(hydrology, "hydrology");
        }
    }

    /** Receives sampled columns. */
    @FunctionalInterface
    interface ColumnSinkV1 {
        void accept(int blockX, int blockZ, ColumnV1 column);
    }
}

package com.ixnovik.roadnetwork.structure.physical.evidence.junction;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/**
 * Canonical resource ceiling for exact-cardinality snapshot capture.
 *
 * <p>Successful work is an exact function of accepted cardinality: each expected observation is
 * collected and indexed once, each demanded cell is examined once and bound once to the final snapshot,
 * and each chunk is charged once for examination and once for capture. Declared collection size is
 * checked before charging examined observations, and collection cannot charge more elements than the
 * declared size.
 */
public record OverpassClearanceSnapshotLimits(
        int maxChunks,
        int maxCells,
        long maxWorkUnits) {
    /**
     * The version and the hard ceilings are hashed into every limits root, so changing any of them
     * changes all roots.
     */
    public static final int BUDGET_VERSION = 1;
    public static final int HARD_MAX_CHUNKS = 262144;
    public static final int HARD_MAX_CELLS = 1048576;
    /** Exact success formula: 3*cells + 2*chunks. */
    public static final long HARD_MAX_WORK_UNITS;

    static {
        // 3*1048576 + 2*262144 = 3145728 + 524288 = 3670016 work units, exactly enough for the
        // largest permitted demand.
        long observationWork = Math.multiplyExact(
                3L,
                HARD_MAX_CELLS);
        long structuralWork = Math.multiplyExact(
                2L,
                HARD_MAX_CHUNKS);
        HARD_MAX_WORK_UNITS = Math.addExact(
                observationWork,
                structuralWork);
    }

    /**
     * The bounds are inclusive. Zero limits are allowed, and they admit only an empty demand.
     */
    public OverpassClearanceSnapshotLimits {
        if (maxChunks < 0
                || maxChunks > HARD_MAX_CHUNKS
                || maxCells < 0
                || maxCells > HARD_MAX_CELLS
                || maxWorkUnits < 0L
                || maxWorkUnits > HARD_MAX_WORK_UNITS) {
            throw new IllegalArgumentException(
                    "OVERPASS_CLEARANCE_SNAPSHOT_LIMIT_OUT_OF_RANGE");
        }
    }

    /**
     * These limits accept any demand up to the hard ceilings and no more.
     */
    public static OverpassClearanceSnapshotLimits defaults() {
        return new OverpassClearanceSnapshotLimits(
                HARD_MAX_CHUNKS,
                HARD_MAX_CELLS,
                HARD_MAX_WORK_UNITS);
    }

    /**
     * The root covers both the hard ceilings and the chosen limits, so equal limits under
     * different ceilings hash differently.
     */
    public String rootSha256() {
        return new CanonicalSha256(
                "dtc-road-network:overpass-clearance-snapshot-limits:v1")
                .put((long) BUDGET_VERSION)
                .put((long) HARD_MAX_CHUNKS)
                .put((long) HARD_MAX_CELLS)
                .put(HARD_MAX_WORK_UNITS)
                .put(maxChunks)
                .put(maxCells)
                .put(maxWorkUnits)
                .finish();
    }
}

/*
 * Holds caller-chosen ceilings for binding compilation. The compact constructor checks each one
 * against a fixed hard maximum, and defaults() picks every hard maximum. rootSha256 digests the
 * budget version, all hard maxima and the chosen values, so changing either the ceilings in force
 * or the constants gives a different root.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence.junction.binding;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/**
 * Global, derived-source, output, and abstract-work ceilings for binding compilation.
 */
public record OverpassClearanceBindingLimits(
        int maxPlans,
        int maxJunctions,
        int maxWrites,
        int maxSourceChunks,
        int maxPhysicalChunks,
        int maxPhysicalClaims,
        int maxPhysicalClaimsPerChunk,
        int maxOutputChunks,
        int maxOutputCells,
        int maxCellsPerChunk,
        long maxWorkUnits) {
    public static final int BUDGET_VERSION = 1;
    public static final int HARD_MAX_PLANS = 4096;
    public static final int HARD_MAX_JUNCTIONS = 16384;
    public static final int HARD_MAX_WRITES = 1_048_576;
    public static final int HARD_MAX_SOURCE_CHUNKS = 262_144;
    public static final int HARD_MAX_PHYSICAL_CHUNKS = 262_144;
    public static final int HARD_MAX_PHYSICAL_CLAIMS = 67_108_864;
    public static final int HARD_MAX_PHYSICAL_CLAIMS_PER_CHUNK = 262_144;
    public static final int HARD_MAX_OUTPUT_CHUNKS = 262_144;
    public static final int HARD_MAX_OUTPUT_CELLS = 1_048_576;
    public static final int HARD_MAX_CELLS_PER_CHUNK = 262_144;
    /**
     * The work ceiling is plans + junctions + 3 × writes + physical chunks + physical claims + 2 ×
     * output chunks. That gives 4096 + 16384 + 3,145,728 + 262,144 + 67,108,864 + 524,288 =
     * 71,061,504, and the long arithmetic keeps the sum from overflowing int.
     */
    public static final long HARD_MAX_WORK_UNITS =
            Math.addExact(HARD_MAX_PLANS, HARD_MAX_JUNCTIONS)
            + Math.multiplyExact(3L, HARD_MAX_WRITES)
            + HARD_MAX_PHYSICAL_CHUNKS
            + HARD_MAX_PHYSICAL_CLAIMS
            + 2L * HARD_MAX_OUTPUT_CHUNKS;

    /**
     * Zero is allowed for every ceiling, and a negative value or one above its hard maximum
     * throws. maxWorkUnits is a long, so it is checked directly rather than through within.
     */
    public OverpassClearanceBindingLimits {
        if (!within(maxPlans, HARD_MAX_PLANS)
                || !within(maxJunctions, HARD_MAX_JUNCTIONS)
                || !within(maxWrites, HARD_MAX_WRITES)
                || !within(maxSourceChunks, HARD_MAX_SOURCE_CHUNKS)
                || !within(maxPhysicalChunks, HARD_MAX_PHYSICAL_CHUNKS)
                || !within(maxPhysicalClaims, HARD_MAX_PHYSICAL_CLAIMS)
                || !within(maxPhysicalClaimsPerChunk, HARD_MAX_PHYSICAL_CLAIMS_PER_CHUNK)
                || !within(maxOutputChunks, HARD_MAX_OUTPUT_CHUNKS)
                || !within(maxOutputCells, HARD_MAX_OUTPUT_CELLS)
                || !within(maxCellsPerChunk, HARD_MAX_CELLS_PER_CHUNK)
                || maxWorkUnits < 0 || maxWorkUnits > HARD_MAX_WORK_UNITS) {
            throw new IllegalArgumentException("OVERPASS_CLEARANCE_BINDING_LIMIT_OUT_OF_RANGE");
        }
    }

    public static OverpassClearanceBindingLimits defaults() {
        return new OverpassClearanceBindingLimits(
                HARD_MAX_PLANS,
                HARD_MAX_JUNCTIONS,
                HARD_MAX_WRITES,
                HARD_MAX_SOURCE_CHUNKS,
                HARD_MAX_PHYSICAL_CHUNKS,
                HARD_MAX_PHYSICAL_CLAIMS,
                HARD_MAX_PHYSICAL_CLAIMS_PER_CHUNK,
                HARD_MAX_OUTPUT_CHUNKS,
                HARD_MAX_OUTPUT_CELLS,
                HARD_MAX_CELLS_PER_CHUNK,
                HARD_MAX_WORK_UNITS);
    }

    /**
     * The digest is recomputed on each call, not cached. Hard maxima are widened to long before
     * hashing, the chosen int ceilings are put as ints, and the work ceiling is put as a long.
     */
    public String rootSha256() {
        return new CanonicalSha256(
                "dtc-road-network:overpass-clearance-binding-limits:v1")
                .put((long) BUDGET_VERSION)
                .put((long) HARD_MAX_PLANS)
                .put((long) HARD_MAX_JUNCTIONS)
                .put((long) HARD_MAX_WRITES)
                .put((long) HARD_MAX_SOURCE_CHUNKS)
                .put((long) HARD_MAX_PHYSICAL_CHUNKS)
                .put((long) HARD_MAX_PHYSICAL_CLAIMS)
                .put((long) HARD_MAX_PHYSICAL_CLAIMS_PER_CHUNK)
                .put((long) HARD_MAX_OUTPUT_CHUNKS)
                .put((long) HARD_MAX_OUTPUT_CELLS)
                .put((long) HARD_MAX_CELLS_PER_CHUNK)
                .put(HARD_MAX_WORK_UNITS)
                .put(maxPlans)
                .put(maxJunctions)
                .put(maxWrites)
                .put(maxSourceChunks)
                .put(maxPhysicalChunks)
                .put(maxPhysicalClaims)
                .put(maxPhysicalClaimsPerChunk)
                .put(maxOutputChunks)
                .put(maxOutputCells)
                .put(maxCellsPerChunk)
                .put(maxWorkUnits)
                .finish();
    }

    /**
     * Inclusive at both ends: within(0, 4096) and within(4096, 4096) are true, while within(4097,
     * 4096) and within(-1, 4096) are false.
     */
    private static boolean within(int value, int max) {
        return value >= 0 && value <= max;
    }
}

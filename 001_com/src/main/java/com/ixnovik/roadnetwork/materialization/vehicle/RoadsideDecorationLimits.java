/*
 * Holds seven caps for deterministic roadside planning, and construction checks each one against a
 * fixed hard ceiling. defaults() gives a preset that fits within those ceilings. rootSha256
 * digests all seven values in declaration order under a fixed tag, so equal limits yield equal
 * digests.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Mandatory arithmetic budgets for deterministic roadside planning. */
public record RoadsideDecorationLimits(
        int maxCandidates,
        int maxExclusions,
        int maxProtectedCellOccurrences,
        int maxProtectionProbeChunks,
        int maxPlacementCells,
        int maxChunks,
        long maxWorkUnits) {
    /**
     * These ceilings bound the caps from above, and zero is accepted for every cap.
     */
    public static final int HARD_MAX_CANDIDATES = 50_000;
    public static final int HARD_MAX_EXCLUSIONS = 100_000;
    public static final int HARD_MAX_PROTECTED_CELL_OCCURRENCES = 4_000_000;
    public static final int HARD_MAX_PROTECTION_PROBE_CHUNKS = 1_000_000;
    public static final int HARD_MAX_PLACEMENT_CELLS = 1_000_000;
    public static final int HARD_MAX_CHUNKS = 250_000;
    public static final long HARD_MAX_WORK_UNITS = 16_000_000L;

    /**
     * A single out-of-range cap rejects the whole record, and the message does not name which cap
     * failed. For example, a maxChunks of 250_001 or a negative maxWorkUnits throws.
     */
    public RoadsideDecorationLimits {
        if (maxCandidates < 0 || maxCandidates > HARD_MAX_CANDIDATES
                || maxExclusions < 0 || maxExclusions > HARD_MAX_EXCLUSIONS
                || maxProtectedCellOccurrences < 0 || maxProtectedCellOccurrences > HARD_MAX_PROTECTED_CELL_OCCURRENCES
                || maxProtectionProbeChunks < 0 || maxProtectionProbeChunks > HARD_MAX_PROTECTION_PROBE_CHUNKS
                || maxPlacementCells < 0 || maxPlacementCells > HARD_MAX_PLACEMENT_CELLS
                || maxChunks < 0 || maxChunks > HARD_MAX_CHUNKS
                || maxWorkUnits < 0L || maxWorkUnits > HARD_MAX_WORK_UNITS) {
            throw new IllegalArgumentException("invalid roadside decoration limits");
        }
    }

    /**
     * Every default is at or below its ceiling, for example 10_000 candidates against 50_000, so
     * this call passes validation.
     */
    public static RoadsideDecorationLimits defaults() {
        return new RoadsideDecorationLimits(10_000, 20_000, 2_000_000,
                500_000, 250_000, 50_000, 8_000_000L);
    }

    /**
     * The digest depends on the order of the put calls, so reordering or adding a component
     * changes it even for equal values.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:roadside-decoration-limits:v2")
                .put(maxCandidates)
                .put(maxExclusions)
                .put(maxProtectedCellOccurrences)
                .put(maxProtectionProbeChunks)
                .put(maxPlacementCells)
                .put(maxChunks)
                .put(maxWorkUnits)
                .finish();
    }
}

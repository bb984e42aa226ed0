/*
 * Holds eight non-negative caps on the work and occupancy allowed when preparing physical-evidence
 * demand. The compact constructor rejects any cap above its fixed ceiling. defaults() fills every
 * field with that ceiling. rootSha256 digests, under a fixed domain string, the budget version,
 * all eight ceilings and the chosen caps in one fixed order, so the same caps give a different
 * digest if a ceiling or the version changes.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Typed work and occupancy limits for preparing physical-evidence demand. */
public record PhysicalEvidenceLimits(
        int maxChunks,
        int maxColumns,
        int maxIntervalOccurrences,
        int maxIntervalsPerColumnInput,
        int maxNormalizedIntervals,
        int maxNormalizedIntervalsPerColumn,
        int maxUniqueCells,
        long maxWork) {

    /**
     * Hashed first in rootSha256, so raising it changes every digest even when no cap changes.
     */
    public static final int BUDGET_VERSION = 1;
    /**
     * These ceilings are the constructor's upper bounds and the values defaults() uses; they are
     * also hashed, so editing one changes the digest of every instance.
     */
    public static final int HARD_MAX_CHUNKS = 512;
    public static final int HARD_MAX_COLUMNS = 131_072;
    public static final int HARD_MAX_INTERVAL_OCCURRENCES = 262_144;
    public static final int HARD_MAX_INTERVALS_PER_COLUMN_INPUT = 4_096;
    public static final int HARD_MAX_NORMALIZED_INTERVALS = 524_288;
    public static final int HARD_MAX_NORMALIZED_INTERVALS_PER_COLUMN = 8_192;
    public static final int HARD_MAX_UNIQUE_CELLS = 4_000_000;
    public static final long HARD_MAX_WORK = 32_000_000L;

    /**
     * Zero passes for every field; a negative value or one above its ceiling throws, e.g.
     * maxChunks 513 fails because HARD_MAX_CHUNKS is 512.
     */
    public PhysicalEvidenceLimits {
        if (maxChunks < 0 || maxChunks > HARD_MAX_CHUNKS
                || maxColumns < 0 || maxColumns > HARD_MAX_COLUMNS
                || maxIntervalOccurrences < 0 || maxIntervalOccurrences > HARD_MAX_INTERVAL_OCCURRENCES
                || maxIntervalsPerColumnInput < 0
                || maxIntervalsPerColumnInput > HARD_MAX_INTERVALS_PER_COLUMN_INPUT
                || maxNormalizedIntervals < 0 || maxNormalizedIntervals > HARD_MAX_NORMALIZED_INTERVALS
                || maxNormalizedIntervalsPerColumn < 0
                || maxNormalizedIntervalsPerColumn > HARD_MAX_NORMALIZED_INTERVALS_PER_COLUMN
                || maxUniqueCells < 0 || maxUniqueCells > HARD_MAX_UNIQUE_CELLS
                || maxWork < 0 || maxWork > HARD_MAX_WORK) {
            throw new IllegalArgumentException("PHYSICAL_EVIDENCE_LIMIT_OUT_OF_RANGE");
        }
    }

    /**
     * Returns the largest instance the constructor accepts, one field per ceiling in declaration
     * order.
     */
    public static PhysicalEvidenceLimits defaults() {
        return new PhysicalEvidenceLimits(
                HARD_MAX_CHUNKS,
                HARD_MAX_COLUMNS,
                HARD_MAX_INTERVAL_OCCURRENCES,
                HARD_MAX_INTERVALS_PER_COLUMN_INPUT,
                HARD_MAX_NORMALIZED_INTERVALS,
                HARD_MAX_NORMALIZED_INTERVALS_PER_COLUMN,
                HARD_MAX_UNIQUE_CELLS,
                HARD_MAX_WORK);
    }

    /**
     * Puts the version, the eight ceilings, then the eight record fields in declaration order;
     * reordering or adding a put alters the digest for identical values.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:physical-evidence-limits:v1")
                .put((long) BUDGET_VERSION)
                .put((long) HARD_MAX_CHUNKS)
                .put((long) HARD_MAX_COLUMNS)
                .put((long) HARD_MAX_INTERVAL_OCCURRENCES)
                .put((long) HARD_MAX_INTERVALS_PER_COLUMN_INPUT)
                .put((long) HARD_MAX_NORMALIZED_INTERVALS)
                .put((long) HARD_MAX_NORMALIZED_INTERVALS_PER_COLUMN)
                .put((long) HARD_MAX_UNIQUE_CELLS)
                .put(HARD_MAX_WORK)
                .put(maxChunks)
                .put(maxColumns)
                .put(maxIntervalOccurrences)
                .put(maxIntervalsPerColumnInput)
                .put(maxNormalizedIntervals)
                .put(maxNormalizedIntervalsPerColumn)
                .put(maxUniqueCells)
                .put(maxWork)
                .finish();
    }
}

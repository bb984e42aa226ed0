/*
 * Holds four capture budgets, each capped by a hard ceiling, and reduces them to a SHA-256
 * fingerprint. The compact constructor rejects any value below zero or above its ceiling, and
 * defaults() returns the ceilings themselves. rootSha256() hashes a domain tag, the budget
 * version, all four ceilings and then the four chosen limits, so raising a ceiling or the version
 * changes the digest even for unchanged limits.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Aggregate budgets checked before or during snapshot capture. */
public record PhysicalEvidenceSnapshotLimits(int maxChunks, int maxColumns, int maxCells,
                                             long maxWork) {
    public static final int BUDGET_VERSION = 1;
    public static final int HARD_MAX_CHUNKS = 512;
    public static final int HARD_MAX_COLUMNS = 131072;
    public static final int HARD_MAX_CELLS = 4_000_000;
    public static final long HARD_MAX_WORK = 32_000_000L;
    /**
     * Zero passes for every budget, and each ceiling is inclusive: maxChunks 512 passes but 513
     * throws.
     */
    public PhysicalEvidenceSnapshotLimits {
        if (maxChunks < 0 || maxChunks > HARD_MAX_CHUNKS || maxColumns < 0
                || maxColumns > HARD_MAX_COLUMNS || maxCells < 0 || maxCells > HARD_MAX_CELLS
                || maxWork < 0L || maxWork > HARD_MAX_WORK)
            throw new IllegalArgumentException("PHYSICAL_EVIDENCE_SNAPSHOT_LIMIT_OUT_OF_RANGE");
    }
    public static PhysicalEvidenceSnapshotLimits defaults() {
        return new PhysicalEvidenceSnapshotLimits(HARD_MAX_CHUNKS, HARD_MAX_COLUMNS,
                HARD_MAX_CELLS, HARD_MAX_WORK);
    }
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:physical-evidence-snapshot-limits:v1")
                .put((long) BUDGET_VERSION).put((long) HARD_MAX_CHUNKS).put((long) HARD_MAX_COLUMNS)
                .put((long) HARD_MAX_CELLS).put(HARD_MAX_WORK).put(maxChunks)
                .put(maxColumns).put(maxCells).put(maxWork).finish();
    }
}

package com.ixnovik.roadnetwork.structure.physical.evidence.junction;

/**
 * Failure causes for overpass-clearance snapshot compilation; {@code NONE} marks success.
 */
public enum OverpassClearanceSnapshotFailure {
    NONE,
    /**
     * Reported when counts, work or any captured demand root differ after capture.
     */
    UNSTABLE_DEMAND,
    UNSTABLE_OBSERVATIONS,
    INVALID_OBSERVATION,
    DUPLICATE_OBSERVATION,
    EXTRA_OBSERVATION,
    MISSING_OBSERVATION,
    CHUNK_BUDGET_EXCEEDED,
    CELL_BUDGET_EXCEEDED,
    WORK_BUDGET_EXCEEDED
}

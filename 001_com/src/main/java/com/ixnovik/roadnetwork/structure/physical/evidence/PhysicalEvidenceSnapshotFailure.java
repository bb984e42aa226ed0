/*
 * Names each outcome a snapshot capture can report: NONE, unstable inputs, bad or mismatched
 * observations, an exceeded budget, or coordinate overflow.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence;

/** Closed failures for physical-evidence snapshot capture. */
public enum PhysicalEvidenceSnapshotFailure {
    NONE, UNSTABLE_DEMAND, UNSTABLE_OBSERVATIONS, INVALID_OBSERVATION,
    DUPLICATE_OBSERVATION, EXTRA_OBSERVATION, MISSING_OBSERVATION,
    CHUNK_BUDGET_EXCEEDED, COLUMN_BUDGET_EXCEEDED, CELL_BUDGET_EXCEEDED,
    WORK_BUDGET_EXCEEDED, COORDINATE_OVERFLOW
}

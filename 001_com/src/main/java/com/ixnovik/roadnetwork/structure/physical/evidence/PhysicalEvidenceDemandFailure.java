/*
 * Lists demand failure reasons, with NONE for success, then mismatch, instability, unsafe
 * derivation, coordinate overflow and exceeded budgets.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence;

public enum PhysicalEvidenceDemandFailure {
    NONE,
    GEOMETRY_POLICY_ROOT_MISMATCH,
    UNSTABLE_INPUT,
    UNSAFE_DERIVATION,
    COORDINATE_OVERFLOW,
    CHUNK_BUDGET_EXCEEDED,
    COLUMN_BUDGET_EXCEEDED,
    INTERVAL_OCCURRENCE_BUDGET_EXCEEDED,
    COLUMN_INTERVAL_BUDGET_EXCEEDED,
    UNIQUE_CELL_BUDGET_EXCEEDED,
    WORK_BUDGET_EXCEEDED
}

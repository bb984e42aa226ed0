/*
 * Lists the reasons a physical rule evaluation can fail without throwing: identity and root
 * mismatches, unstable input, budget and coordinate limits, missing cells or purposes, fact
 * conflicts, and unsafe conditions found at a cell.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence;

/** Canonical non-throwing physical-compatibility evaluation failures. */
public enum PhysicalEvidenceRulesFailure {
    /**
     * NONE means no failure; the Rejected result refuses it as its failure code.
     */
    NONE,
    OBJECT_IDENTITY_MISMATCH,
    PLAN_ROOT_MISMATCH,
    DEMAND_ROOT_MISMATCH,
    SNAPSHOT_ROOT_MISMATCH,
    UNSTABLE_INPUT,
    PLAN_WRITE_BUDGET_EXCEEDED,
    CHUNK_BUDGET_EXCEEDED,
    COLUMN_BUDGET_EXCEEDED,
    CELL_BUDGET_EXCEEDED,
    PURPOSE_ASSIGNMENT_BUDGET_EXCEEDED,
    WORK_BUDGET_EXCEEDED,
    COORDINATE_OVERFLOW,
    MISSING_DEMAND_CELL,
    MISSING_SNAPSHOT_CELL,
    PURPOSE_SET_MISMATCH,
    MISSING_WRITE_PURPOSE,
    UNKNOWN_FACT,
    CONTRADICTORY_FACTS,
    PROTECTED_CELL,
    FOREIGN_STRUCTURE_PRESENT,
    BLOCK_ENTITY_PRESENT,
    UNSAFE_SUBSTRATE,
    UNSAFE_FLUID,
    DYNAMIC_COLLISION,
    UNSAFE_PURPOSE_STATE
}

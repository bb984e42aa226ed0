/*
 * Lists the fixed set of failure codes, from identity and root mismatches through exceeded chunk,
 * cell and work budgets to missing snapshot data and blocked cells.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence.junction;

public enum OverpassClearanceRulesFailure {
    NONE,
    OBJECT_IDENTITY_MISMATCH,
    DEMAND_ROOT_MISMATCH,
    SNAPSHOT_ROOT_MISMATCH,
    COUNT_MISMATCH,
    UNSTABLE_INPUT,
    CHUNK_BUDGET_EXCEEDED,
    CELL_BUDGET_EXCEEDED,
    WORK_BUDGET_EXCEEDED,
    MISSING_SNAPSHOT_CHUNK,
    CELL_IDENTITY_MISMATCH,
    MISSING_SNAPSHOT_CELL,
    UNKNOWN_FACT,
    PROTECTED_CELL,
    FOREIGN_STRUCTURE_PRESENT,
    BLOCK_ENTITY_PRESENT,
    NOT_AIR,
    FLUID_PRESENT,
    COLLISION_PRESENT
}

/*
 * Lists the outcomes of a structure-connection record compilation. NONE marks success, and each
 * other constant names the compiler check that refused.
 */
package com.ixnovik.roadnetwork.persistence;

/** Structured refusal causes for durable structure-connection record compilation. */
public enum StructureConnectionRecordFailure {
    NONE,
    RECORD_BUDGET_EXCEEDED,
    WORK_BUDGET_EXCEEDED,
    RESOURCE_SNAPSHOT_PAIR_REQUIRED,
    RESOLVED_STRUCTURE_CATALOG_REQUIRED,
    RESOLVED_STRUCTURE_CATALOG_NOT_BOUND,
    DELEGATED_STRUCTURE_CATALOG_MISMATCH,
    RESOURCE_SNAPSHOT_PAIR_MISMATCH,
    STRUCTURE_CATALOG_NOT_BOUND,
    WORLD_SCOPE_MISMATCH,
    TARGET_COVERAGE_MISMATCH,
    SKIP_COVERAGE_MISMATCH
}

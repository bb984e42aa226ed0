/*
 * Lists the reason codes for CORE-write coverage-set compilation: NONE, unstable input, five
 * budget overruns, duplicate or mismatched addresses, root mismatches, and claim,
 * vehicle-capability or aggregate mismatches.
 */
package com.ixnovik.roadnetwork.materialization.core.coverage;

/**
 * Reason vocabulary for CORE-write coverage-set compilation.
 */
public enum CorePreparedChunkWriteCoverageSetFailure {
    NONE,
    UNSTABLE_INPUT,
    CORE_CHUNK_BUDGET_EXCEEDED,
    COVERAGE_INDEX_BUDGET_EXCEEDED,
    COVERAGE_INDEX_COUNT_MISMATCH,
    TOTAL_CLAIM_BUDGET_EXCEEDED,
    SOURCE_COVERAGE_WORK_BUDGET_EXCEEDED,
    COMPILATION_WORK_BUDGET_EXCEEDED,
    DUPLICATE_COVERAGE_ADDRESS,
    ADDRESS_SET_MISMATCH,
    CORE_PLAN_ROOT_MISMATCH,
    CORE_CHUNK_INDEX_ROOT_MISMATCH,
    CORE_LINEAGE_ROOT_MISMATCH,
    CORE_CHUNK_ROOT_MISMATCH,
    PREPARED_PLAN_ROOT_MISMATCH,
    MATERIAL_PALETTE_ROOT_MISMATCH,
    CLAIM_COUNT_MISMATCH,
    CLAIM_SOURCE_COUNT_MISMATCH,
    VEHICLE_CAPABILITY_MISMATCH,
    AGGREGATE_MISMATCH
}

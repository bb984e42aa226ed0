/*
 * Names the outcomes of a physical-structure archive coverage check: NONE, unstable input,
 * exceeded budgets, a duplicate coverage address, or mismatched counts, roots, address sets or
 * aggregate.
 */
package com.ixnovik.roadnetwork.materialization.integration;

public enum CorePhysicalStructureArchiveCoverageFailure {
    NONE, UNSTABLE_INPUT, COVERAGE_INDEX_BUDGET_EXCEEDED, PHYSICAL_CLAIM_BUDGET_EXCEEDED,
    WORK_BUDGET_EXCEEDED, COVERAGE_INDEX_COUNT_MISMATCH, DUPLICATE_COVERAGE_ADDRESS,
    ADDRESS_SET_MISMATCH, CORE_PLAN_ROOT_MISMATCH, CORE_CHUNK_ROOT_MISMATCH,
    PHYSICAL_LINEAGE_ROOT_MISMATCH, CLAIM_COUNT_MISMATCH, AGGREGATE_MISMATCH
}

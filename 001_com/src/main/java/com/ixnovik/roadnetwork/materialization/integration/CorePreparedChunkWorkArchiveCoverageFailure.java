/*
 * Names the outcomes of a prepared chunk work archive coverage check, from scanner state, plan,
 * index and dimension mismatches through byte and work budgets.
 */
package com.ixnovik.roadnetwork.materialization.integration;

public enum CorePreparedChunkWorkArchiveCoverageFailure {
    NONE,
    SCANNER_CLOSED,
    SCANNER_UNVERIFIED,
    EMPTY_CORE_INDEX,
    CORE_PLAN_VARIANT_MISMATCH,
    CORE_PLAN_MISMATCH,
    CORE_INDEX_MISMATCH,
    DIMENSION_MISMATCH,
    CHUNK_COUNT_MISMATCH,
    ADDRESS_SET_MISMATCH,
    ARCHIVE_BYTE_BUDGET_EXCEEDED,
    ARCHIVE_INDEX_BYTE_BUDGET_EXCEEDED,
    PAYLOAD_BYTE_BUDGET_EXCEEDED,
    SLICE_BYTE_BUDGET_EXCEEDED,
    LOCAL_COVERAGE_BUDGET_EXCEEDED,
    SET_COVERAGE_BUDGET_EXCEEDED,
    WORK_BUDGET_EXCEEDED,
    /**
     * These constants cover reading, digesting and decoding the archive, then coverage rejections
     * and the final aggregate comparison.
     */
    ARCHIVE_READ_FAILED,
    SLICE_DIGEST_MISMATCH,
    ARCHIVE_CHANGED,
    WORK_SLICE_DECODE_FAILED,
    LOCAL_COVERAGE_REJECTED,
    SET_COVERAGE_REJECTED,
    FINAL_AGGREGATE_MISMATCH
}

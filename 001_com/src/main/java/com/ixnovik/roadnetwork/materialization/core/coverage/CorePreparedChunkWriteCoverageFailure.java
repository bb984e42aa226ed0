/*
 * Names the ways a coverage check of prepared chunk writes can fail, with NONE as the only
 * non-failure value.
 */
package com.ixnovik.roadnetwork.materialization.core.coverage;

public enum CorePreparedChunkWriteCoverageFailure {
    NONE,
    CORE_PLAN_VARIANT_MISMATCH,
    PREPARED_WORK_ADDRESS_MISMATCH,
    MISSING_CORE_CHUNK,
    CORE_CLAIM_BUDGET_EXCEEDED,
    PREPARED_WRITE_BUDGET_EXCEEDED,
    WORK_LIMIT_EXCEEDED,
    CLAIM_WRITE_COUNT_MISMATCH,
    VEHICLE_CAPABILITY_MISMATCH,
    PREPARED_WRITE_MISMATCH
}

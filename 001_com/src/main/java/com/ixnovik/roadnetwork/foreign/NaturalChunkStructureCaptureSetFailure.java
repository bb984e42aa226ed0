/*
 * Enumerates the outcomes a structure capture set can report: NONE, or one named budget, input,
 * scope, replay or duplicate condition.
 */
package com.ixnovik.roadnetwork.foreign;

public enum NaturalChunkStructureCaptureSetFailure {
    NONE,
    EMPTY_CAPTURE_SET,
    CALLBACK_COUNT_BUDGET_EXCEEDED,
    UNIQUE_CHUNK_BUDGET_EXCEEDED,
    TOTAL_START_BUDGET_EXCEEDED,
    WORK_BUDGET_EXCEEDED,
    UNSTABLE_INPUT,
    WORLD_SCOPE_MISMATCH,
    DIMENSION_MISMATCH,
    START_LIMITS_MISMATCH,
    CONFLICTING_CHUNK_REPLAY,
    DUPLICATE_START_INSTANCE
}

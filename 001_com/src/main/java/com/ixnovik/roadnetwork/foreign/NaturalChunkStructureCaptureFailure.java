/*
 * Lists the reasons a natural chunk structure capture can fail, with NONE standing for a capture
 * that did not fail.
 */
package com.ixnovik.roadnetwork.foreign;

/** Failures of a natural chunk structure capture. */
public enum NaturalChunkStructureCaptureFailure {
    NONE,
    WORLD_AUTHORITY_UNAVAILABLE,
    NOT_SERVER_LEVEL,
    NOT_SERVER_THREAD,
    LEVEL_IDENTITY_MISMATCH,
    WORLD_SEED_MISMATCH,
    DIMENSION_MISMATCH,
    INVALID_DIMENSION_ID,
    STRUCTURE_REGISTRY_MISSING,
    START_COUNT_BUDGET_EXCEEDED,
    AGGREGATE_PIECE_BUDGET_EXCEEDED,
    WORK_BUDGET_EXCEEDED,
    NULL_START_MAP,
    NULL_START_MAP_ENTRY,
    UNREGISTERED_MAP_KEY,
    MAP_KEY_START_MISMATCH,
    UNSTABLE_START_MAP,
    PUBLIC_API_FAILURE
}

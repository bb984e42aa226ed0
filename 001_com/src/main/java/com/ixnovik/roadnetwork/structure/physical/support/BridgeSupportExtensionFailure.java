/*
 * Lists the outcomes a bridge support extension can report: NONE, then kinds for exceeded limits,
 * coordinate overflow, mismatched inputs, missing sources, plan conflicts and output checks.
 */
package com.ixnovik.roadnetwork.structure.physical.support;

public enum BridgeSupportExtensionFailure {
    /**
     * NONE is declared first, so its ordinal is zero, and reordering these constants changes every
     * ordinal.
     */
    NONE,
    PLAN_CHUNK_LIMIT_EXCEEDED,
    PLAN_CLAIM_LIMIT_EXCEEDED,
    DEMAND_CELL_LIMIT_EXCEEDED,
    PROFILE_LIMIT_EXCEEDED,
    EXTENSION_CLAIM_LIMIT_EXCEEDED,
    OUTPUT_CHUNK_LIMIT_EXCEEDED,
    CHUNK_CLAIM_LIMIT_EXCEEDED,
    WORK_LIMIT_EXCEEDED,
    COORDINATE_OVERFLOW,
    OBJECT_IDENTITY_MISMATCH,
    INPUT_INDEX_MISMATCH,
    SOURCE_CHUNK_MISSING,
    FOUNDATION_CLAIM_MISSING,
    FOUNDATION_PROVENANCE_MISMATCH,
    BEARING_PLAN_CONFLICT,
    EXTENSION_PLAN_CONFLICT,
    DUPLICATE_EXTENSION_CELL,
    OUTPUT_INVARIANT_MISMATCH
}

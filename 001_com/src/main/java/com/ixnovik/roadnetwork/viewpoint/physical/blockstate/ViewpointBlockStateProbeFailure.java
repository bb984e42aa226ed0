/*
 * Lists the outcomes a block-state probe can report: NONE, one breach per resource cap, palette
 * key mismatches, and invariant mismatches.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.blockstate;

public enum ViewpointBlockStateProbeFailure {
    NONE,
    INPUT_INTENT_LIMIT_EXCEEDED,
    MATERIAL_CELL_LIMIT_EXCEEDED,
    FORM_LIMIT_EXCEEDED,
    CANDIDATE_REFERENCE_LIMIT_EXCEEDED,
    CANDIDATES_PER_KEY_LIMIT_EXCEEDED,
    WORK_LIMIT_EXCEEDED,
    MISSING_PALETTE_KEY,
    UNUSED_PALETTE_KEY,
    SOURCE_INVARIANT_MISMATCH,
    OUTPUT_INVARIANT_MISMATCH
}

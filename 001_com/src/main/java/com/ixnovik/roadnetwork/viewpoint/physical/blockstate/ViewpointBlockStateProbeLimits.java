/*
 * Holds six validated resource caps for the block-state probe and can fingerprint them. The
 * compact constructor rejects any cap that is zero, negative or above its hard ceiling, so every
 * instance lies inside that envelope. defaults() builds the widest allowed set except for forms.
 * rootSha256() hashes all six values under a fixed tag string.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.blockstate;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Frozen resource envelope for the bounded block-state request prover. */
public record ViewpointBlockStateProbeLimits(
        int maxInputIntents,
        int maxMaterialCells,
        int maxForms,
        int maxCandidateReferences,
        int maxCandidatesPerKey,
        long maxWorkUnits) {
    public static final int HARD_MAX_INPUT_INTENTS = 1 << 20;
    public static final int HARD_MAX_MATERIAL_CELLS = 1 << 20;
    public static final int HARD_MAX_FORMS = 1 << 16;
    public static final int HARD_MAX_CANDIDATE_REFERENCES = 512;
    public static final long HARD_MAX_WORK_UNITS = 1L << 28;

    public ViewpointBlockStateProbeLimits {
        // Per-key candidates are capped by a literal 16 rather than a named constant. For example,
        // maxForms of 65_537 is rejected because it exceeds 1 << 16 = 65_536.
        if (maxInputIntents <= 0 || maxInputIntents > HARD_MAX_INPUT_INTENTS
                || maxMaterialCells <= 0 || maxMaterialCells > HARD_MAX_MATERIAL_CELLS
                || maxForms <= 0 || maxForms > HARD_MAX_FORMS
                || maxCandidateReferences <= 0
                || maxCandidateReferences > HARD_MAX_CANDIDATE_REFERENCES
                || maxCandidatesPerKey <= 0
                || maxCandidatesPerKey > 16
                || maxWorkUnits <= 0 || maxWorkUnits > HARD_MAX_WORK_UNITS) {
            throw new IllegalArgumentException("INVALID_VIEWPOINT_BLOCK_STATE_PROBE_LIMITS");
        }
    }

    /**
     * Every cap sits at its ceiling except forms, which is set to 8_192 of the allowed 65_536.
     */
    public static ViewpointBlockStateProbeLimits defaults() {
        return new ViewpointBlockStateProbeLimits(HARD_MAX_INPUT_INTENTS,
                HARD_MAX_MATERIAL_CELLS,
                8_192,
                HARD_MAX_CANDIDATE_REFERENCES,
                16,
                HARD_MAX_WORK_UNITS);
    }

    /**
     * The values are fed in field order after the tag string, so changing any value, the tag or
     * the order of the put calls changes the hash input.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:viewpoint-block-state-probe-limits:v1")
                .put(maxInputIntents)
                .put(maxMaterialCells)
                .put(maxForms)
                .put(maxCandidateReferences)
                .put(maxCandidatesPerKey)
                .put(maxWorkUnits)
                .finish();
    }
}

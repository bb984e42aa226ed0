package com.ixnovik.roadnetwork.viewpoint.physical.blockstate.schedule;

/** Closed publish-safe reasons for preparing or rejecting a block-state probe schedule. */
public enum ViewpointBlockStateProbeScheduleFailure {
    /** A complete immutable schedule was issued. */
    NONE,
    /** The source exceeded the requirement-count limit. */
    REQUIREMENT_LIMIT_EXCEEDED,
    /** The source exceeded the candidate-reference limit. */
    GROUP_ATTEMPT_LIMIT_EXCEEDED,
    /** Requirements multiplied by prepared candidate indices exceeded budget. */
    EXPANDED_FORM_CANDIDATE_PROBE_LIMIT_EXCEEDED,
    /** Total state characters exceeded budget. */
    STATE_CHARACTER_LIMIT_EXCEEDED,
    /** Deterministic schedule preparation work exceeded its ceiling. */
    WORK_LIMIT_EXCEEDED,
    /** Source demand/palette no longer matches the canonical immutable snapshot contract. */
    SOURCE_INVARIANT_MISMATCH,
    /** Prepared schedule output fell outside the authorized schedule envelope. */
    OUTPUT_INVARIANT_MISMATCH
}

/*
 * Names the outcomes of engineering adaptation: NONE marks success, and each other constant names
 * one mismatch or invalid condition.
 */
package com.ixnovik.roadnetwork.planning.corridor;

/** Outcomes of coarse engineering adaptation. */
public enum CoarseEngineeringAdaptationFailure {
    NONE,
    TERRAIN_BINDING_MISMATCH,
    STEP_GEOMETRY_MISMATCH,
    CORRIDOR_LENGTH_MISMATCH,
    EVIDENCE_COUNT_MISMATCH,
    BRIDGE_EVIDENCE_MISMATCH,
    TUNNEL_EVIDENCE_MISMATCH,
    EVIDENCE_INPUT_UNSTABLE,
    MEASUREMENT_OVERFLOW,
    INVALID_ENGINEERING_CANDIDATE
}

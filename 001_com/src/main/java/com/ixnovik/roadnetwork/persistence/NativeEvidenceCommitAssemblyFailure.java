/*
 * Classifies how assembling a native-evidence commit ended: bad input, a mismatched evidence
 * component, or rejection during sidecar encoding or storing.
 */
package com.ixnovik.roadnetwork.persistence;

/** Low-cardinality failure classes for native-evidence commit assembly. */
public enum NativeEvidenceCommitAssemblyFailure {
    /**
     * Means no failure occurred.
     */
    NONE,
    INVALID_INPUT,
    BASE_BUNDLE_MISMATCH,
    ROUTE_SURFACE_BUNDLE_MISMATCH,
    PHYSICAL_STRUCTURE_PLAN_MISMATCH,
    VEHICLE_CORRIDOR_SET_MISMATCH,
    VEHICLE_TURN_PROFILE_SET_MISMATCH,
    VEHICLE_DRIVEABILITY_SET_MISMATCH,
    COMPLETE_NATIVE_EVIDENCE_DEMAND_MISMATCH,
    SIDECAR_ENCODING_REJECTED,
    STORE_REJECTED
}

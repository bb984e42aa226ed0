/*
 * Fixed set of seven outcome codes; callers compare against these constants, and declaration order
 * sets each ordinal.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.blockstate.registry;

/** Outcomes of native-registry capability preparation. */
public enum ViewpointNativeRegistryCapabilityFailure {
    NONE,
    LIMIT_EXCEEDED,
    INVALID_NATIVE_CONTEXT,
    BLOCK_REGISTRY_UNAVAILABLE,
    NO_SUPPORTED_CANDIDATE,
    NATIVE_CONTEXT_CHANGED,
    PROBE_INVARIANT_MISMATCH
}

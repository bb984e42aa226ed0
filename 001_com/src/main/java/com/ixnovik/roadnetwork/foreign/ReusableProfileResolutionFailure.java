/*
 * Enumerates the outcomes a reusable profile resolution can report: NONE means no failure, and
 * each other constant names one rejection reason.
 */
package com.ixnovik.roadnetwork.foreign;

public enum ReusableProfileResolutionFailure {
    NONE,
    WORK_BUDGET_EXCEEDED,
    INVALID_CAPTURE_STATE,
    WORLD_SCOPE_MISSING,
    ENUMERATION_BINDING_MISSING,
    ENUMERATION_ID_MISMATCH,
    START_CHUNK_MISMATCH,
    INSTANCE_FACTS_BINDING_MISMATCH,
    INVALID_RUNTIME_IDENTITY,
    UNKNOWN_TEMPLATE,
    TEMPLATE_SELECTOR_MISMATCH,
    INVALID_RESOLVED_PROFILE
}

/*
 * Lists the outcomes of compiling localized viewpoint names: NONE for success, plus failure kinds
 * for binding mismatches, exceeded budgets, counter overflow, duplicate or changed inputs, missing
 * or extra biome evidence, role collisions and rejected generation.
 */
package com.ixnovik.roadnetwork.viewpoint.localized;

/** Failure kinds for localized viewpoint-name compilation. */
public enum LocalizedViewpointNameFailure {
    NONE,
    VIEWPOINT_TOPOLOGY_BINDING_MISMATCH,
    BASE_NAME_BINDING_MISMATCH,
    BIOME_EVIDENCE_BINDING_MISMATCH,
    PLAN_BUDGET_EXCEEDED,
    SELECTION_BUDGET_EXCEEDED,
    NAMED_VIEWPOINT_BUDGET_EXCEEDED,
    EVIDENCE_BUDGET_EXCEEDED,
    BASE_REQUEST_BUDGET_EXCEEDED,
    TOTAL_REQUEST_BUDGET_EXCEEDED,
    WORK_BUDGET_EXCEEDED,
    COUNTER_OVERFLOW,
    DUPLICATE_SELECTED_VIEWPOINT,
    LEGACY_NAME_RELEASE_MISMATCH,
    MISSING_BIOME_EVIDENCE,
    EXTRA_BIOME_EVIDENCE,
    TARGET_ROLE_COLLISION,
    BASE_VIEWPOINT_REQUEST_PRESENT,
    NAME_POOL_CAPACITY_EXCEEDED,
    NAME_GENERATION_REJECTED,
    BASE_ENTRY_CHANGED,
    GENERATED_SET_REJECTED
}

/*
 * Lists the failure causes for gateway transition writes as enum constants, with NONE first so
 * that its ordinal is zero.
 */
package com.ixnovik.roadnetwork.gateway;

/** Stable, non-localised failure causes for gateway transition writes. */
public enum GatewayTransitionWriteFailure {
    /**
     * Renaming or reordering constants changes the results of name() and ordinal(), so any value
     * already stored or compared by those results stops matching.
     */
    NONE,
    INPUT_ROOT_MISMATCH,
    POLICY_ROOT_MISMATCH,
    MISSING_ATTACHMENT,
    TRANSITION_ATTACHMENT_MISMATCH,
    INSUFFICIENT_PROFILE_TAPER,
    TRANSITION_BUDGET_EXCEEDED,
    CELL_BUDGET_EXCEEDED,
    CLAIM_EXAMINATION_BUDGET_EXCEEDED,
    MUTATION_BUDGET_EXCEEDED,
    CHUNK_BUDGET_EXCEEDED,
    CHUNK_MUTATION_BUDGET_EXCEEDED,
    MISSING_EXPECTED_CLAIM,
    SHARED_CONTRIBUTOR,
    FOREIGN_WRITE,
    EXPECTED_CLAIM_MISMATCH,
    UNEXPECTED_EXISTING_WRITE,
    CONFLICTING_MUTATION,
    CITIES_OWNERSHIP_VIOLATION,
    COORDINATE_OVERFLOW,
    WORLD_SCOPE_MISMATCH,
    DUPLICATE_CITY,
    DUPLICATE_GATEWAY,
    FOREIGN_GATEWAY_MUTATION,
    OWNERSHIP_CHECK_BUDGET_EXCEEDED
}

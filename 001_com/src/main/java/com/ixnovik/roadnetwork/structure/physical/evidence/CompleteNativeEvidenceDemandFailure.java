/*
 * Declares a closed set of named outcome constants for native evidence derivation; it carries no
 * fields or methods, so callers can only compare, switch on or print these values.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence;

/** Stable failure classes for complete native evidence derivation. */
public enum CompleteNativeEvidenceDemandFailure {
    /**
     * As the first constant, this has ordinal zero and sorts before every other value in the
     * enum's natural order.
     */
    NONE,
    BUNDLE_PREFLIGHT_MISMATCH,
    PHYSICAL_PLAN_BUNDLE_MISMATCH,
    PHYSICAL_DEMAND_IDENTITY_MISMATCH,
    EVIDENCE_POLICY_ROOT_MISMATCH,
    EVIDENCE_LIMITS_ROOT_MISMATCH,
    ARCHIVE_CHUNK_BUDGET_EXCEEDED,
    PHYSICAL_CELL_BUDGET_EXCEEDED,
    ARCHIVED_CELL_BUDGET_EXCEEDED,
    OUTPUT_CHUNK_BUDGET_EXCEEDED,
    OUTPUT_CELL_BUDGET_EXCEEDED,
    OUTPUT_COLUMN_BUDGET_EXCEEDED,
    OUTPUT_INTERVAL_BUDGET_EXCEEDED,
    PURPOSE_ASSIGNMENT_BUDGET_EXCEEDED,
    WORK_BUDGET_EXCEEDED,
    /** The archived demand collection was not stable during derivation. */
    UNSTABLE_ARCHIVE_DEMAND_COLLECTION,
    DUPLICATE_ARCHIVE_DEMAND,
    MISSING_ARCHIVE_DEMAND,
    EXTRA_ARCHIVE_DEMAND,
    CROSS_BUNDLE_ARCHIVE_DEMAND,
    ARCHIVE_DEMAND_ROOT_MISMATCH,
    DIMENSION_MISMATCH,
    NATIVE_CAPTURE_LIMIT_EXCEEDED,
    COORDINATE_OVERFLOW,
    /**
     * Inserting a constant anywhere above shifts the ordinals of all later ones, while appending
     * after this one keeps existing ordinals unchanged.
     */
    UNSAFE_DERIVATION
}

/*
 * Enum constants that name catalog rejection outcomes: six distinct reasons, plus a NONE value.
 */
package com.ixnovik.roadnetwork.foreign.catalog;

/** Fail-closed catalog rejection taxonomy. */
public enum StructureTargetCatalogFailure {
    NONE,
    INPUT_BUDGET_EXCEEDED,
    WORK_BUDGET_EXCEEDED,
    ENUMERATION_BINDING_MISMATCH,
    UNSTABLE_INPUT,
    DUPLICATE_CAPTURE,
    DUPLICATE_INSTANCE
}

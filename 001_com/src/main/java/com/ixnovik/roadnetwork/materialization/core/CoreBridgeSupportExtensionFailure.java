/*
 * Lists the fixed set of outcomes one bridge-support extension recompilation can report, from NONE
 * through limit, mismatch, collision, overflow and invariant failures.
 */
package com.ixnovik.roadnetwork.materialization.core;

/**
 * Closed outcome of one bridge-support extension recompilation.
 */
public enum CoreBridgeSupportExtensionFailure {
    /**
     * Declared first, so its ordinal is zero; reordering these constants changes every ordinal and
     * the order compareTo gives.
     */
    NONE,
    ALREADY_BOUND,
    OBJECT_IDENTITY_MISMATCH,
    SOURCE_ROOT_MISMATCH,
    BASE_CHUNK_LIMIT_EXCEEDED,
    BASE_CLAIM_LIMIT_EXCEEDED,
    EXTENSION_CHUNK_LIMIT_EXCEEDED,
    EXTENSION_CLAIM_LIMIT_EXCEEDED,
    AFFECTED_BASE_CLAIM_LIMIT_EXCEEDED,
    RESERVATION_LIMIT_EXCEEDED,
    FINAL_CLAIM_LIMIT_EXCEEDED,
    OUTPUT_CHUNK_LIMIT_EXCEEDED,
    CHUNK_CLAIM_LIMIT_EXCEEDED,
    WORK_LIMIT_EXCEEDED,
    SOURCE_ADDRESS_MISMATCH,
    CORE_CLAIM_COLLISION,
    CORE_RESERVATION_COLLISION,
    FOUNDATION_CORE_CLAIM_MISSING,
    FOUNDATION_CORE_CLAIM_MISMATCH,
    UNSTABLE_INPUT,
    ARITHMETIC_OVERFLOW,
    OUTPUT_INVARIANT_MISMATCH
}

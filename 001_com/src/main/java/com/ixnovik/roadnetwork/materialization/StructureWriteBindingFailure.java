/*
 * Lists the reasons a structure write binding attempt can be turned down; the Rejected result
 * carries one of them with a detail string and a receipt.
 */
package com.ixnovik.roadnetwork.materialization;

/** Rejection reasons for structural write binding. */
public enum StructureWriteBindingFailure {
    /**
     * NONE is never a valid rejection reason, because the Rejected constructor throws when given
     * it.
     */
    NONE,
    EMPTY_MANIFEST_SET,
    MANIFEST_BUDGET_EXCEEDED,
    PART_BUDGET_EXCEEDED,
    WRITE_BUDGET_EXCEEDED,
    BINDING_BUDGET_EXCEEDED,
    DUPLICATE_MANIFEST,
    DIMENSION_MISMATCH,
    MANIFEST_HAS_NO_CHUNK_SLICE,
    DUPLICATE_FINAL_BLOCK_POSITION,
    WRONG_CHUNK,
    UNKNOWN_MANIFEST,
    CHUNK_SLICE_ROOT_MISMATCH,
    UNKNOWN_PART,
    DUPLICATE_PART_BINDING,
    DUPLICATE_WRITE_BINDING,
    WRITE_NOT_IN_BATCH,
    WRONG_MATERIAL_ROLE,
    WRONG_WRITE_PHASE,
    WRONG_PART_POSITION,
    MISSING_PART_BINDING,
    ORPHAN_ENGINEERED_WRITE
}

/*
 * Lists the outcomes of a foreign structure start check; NONE means success, and any other value
 * names why a start was rejected.
 */
package com.ixnovik.roadnetwork.foreign;

public enum ForeignStructureStartFailure {
    NONE,
    INVALID_INPUT,
    INVALID_START,
    EMPTY_PIECES,
    VERIFICATION_BUDGET_EXCEEDED,
    PIECE_BUDGET_EXCEEDED,
    INVALID_PIECE,
    STRUCTURE_REGISTRY_MISSING,
    UNREGISTERED_STRUCTURE_ID,
    INVALID_RUNTIME_IDENTIFIER,
    INVALID_BOUNDING_BOX,
    PUBLIC_API_FAILURE,
    UNKNOWN_PROFILE,
    PROFILE_REGISTRY_MISMATCH,
    STRUCTURE_ID_MISMATCH,
    DIMENSION_MISMATCH,
    START_CHUNK_MISMATCH,
    BOUNDING_BOX_MISMATCH
}

/*
 * Closed set of failure codes carried by PreparedChunkWorkDecodeException.
 */
package com.ixnovik.roadnetwork.materialization;

public enum PreparedChunkWorkDecodeFailure {
    LEGACY_V2_REJECTED,
    SCHEMA_MISMATCH,
    UNKNOWN_MATERIAL_ROLE,
    UNKNOWN_MATERIAL_VARIANT,
    CALLER_PREPARED_WRITE_LIMIT,
    BLOCK_WRITE_LIMIT
}

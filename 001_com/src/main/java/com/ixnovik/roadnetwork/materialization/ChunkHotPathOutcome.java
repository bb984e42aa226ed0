/*
 * Lists the five outcome values a chunk hot-path check can report.
 */
package com.ixnovik.roadnetwork.materialization;

public enum ChunkHotPathOutcome {
    AUTHORIZED,
    NO_SLICE,
    PRECHECK_REJECTED,
    SLICE_READ_REJECTED,
    MATERIALIZATION_REJECTED
}

/*
 * Fixes the per-call limits of the chunk hot path and checks a set of receipt counters against
 * them. It throws when a limit is passed, when the counters contradict the order of steps, or when
 * any forbidden kind of access is counted.
 */
package com.ixnovik.roadnetwork.materialization;

/** Shared hard budgets for synchronous chunk materialization. */
public final class ChunkHotPathBudgets {
    public static final int MAX_INDEX_LOOKUPS = 1;
    public static final int MAX_SLICE_READS = 1;
    /**
     * This is two mebibytes, or 2,097,152 bytes.
     */
    public static final int MAX_SLICE_BYTES = 2 * 1024 * 1024;
    public static final int MAX_DECODE_ATTEMPTS = 1;
    public static final int MAX_DECODED_SLICES = 1;
    public static final int MAX_PLANNED_WRITES = 262144;
    public static final int MAX_EVIDENCE_RECEIPTS = 8192;

    private ChunkHotPathBudgets() {
    }

    static void requireWithinLimits(
            int indexLookups,
            int sliceReads,
            int sliceBytes,
            int decodeAttempts,
            int decodedSlices,
            int plannedWrites,
            int neighbourChunkAccesses,
            int registryLookups,
            int chunkTickets,
            int fullCatalogScans) {
        if (indexLookups > MAX_INDEX_LOOKUPS
                || sliceReads > MAX_SLICE_READS
                || sliceBytes > MAX_SLICE_BYTES
                || decodeAttempts > MAX_DECODE_ATTEMPTS
                || decodedSlices > MAX_DECODED_SLICES
                || plannedWrites > MAX_PLANNED_WRITES) {
            throw new IllegalArgumentException("HOTPATH_BUDGET_EXCEEDED");
        }
        // Each step can only follow the one before: reads need lookups, decode attempts need
        // reads, decoded slices need attempts, and planned writes need a decoded slice. For
        // example, one lookup, one read, one attempt, zero decoded slices and five planned writes
        // fail here.
        if (sliceReads > indexLookups
                || decodeAttempts > sliceReads
                || decodedSlices > decodeAttempts
                || (plannedWrites > 0 && decodedSlices == 0)) {
            throw new IllegalArgumentException("CONTRADICTORY_HOTPATH_COUNTERS");
        }
        if (neighbourChunkAccesses != 0 || registryLookups != 0
                || chunkTickets != 0 || fullCatalogScans != 0) {
            throw new IllegalArgumentException("FORBIDDEN_HOTPATH_IO");
        }
    }
}

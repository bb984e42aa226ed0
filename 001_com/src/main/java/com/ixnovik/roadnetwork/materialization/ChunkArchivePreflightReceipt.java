/*
 * Carries the counts from one preflight pass, and its constructor rejects counts that are negative
 * or inconsistent with each other. It also rejects any world access, registry lookup or chunk
 * ticket, so a receipt can only be built for a pass that did none.
 */
package com.ixnovik.roadnetwork.materialization;

public record ChunkArchivePreflightReceipt(
        int indexedChunks,
        int slicesRead,
        long sliceBytesRead,
        int slicesDecoded,
        long writesValidated,
        long structureBindingsValidated,
        long materialBindingsValidated,
        long ownershipChecks,
        int worldAccesses,
        int registryLookups,
        int chunkTickets) {

    public ChunkArchivePreflightReceipt {
        // Each count must stay within the one it depends on: for example, 3 indexed chunks with 4
        // slices read fails, and so would more material bindings than writes.
        if (indexedChunks < 0
                || slicesRead < 0
                || sliceBytesRead < 0
                || slicesDecoded < 0
                || writesValidated < 0
                || structureBindingsValidated < 0
                || materialBindingsValidated < 0
                || ownershipChecks < 0
                || worldAccesses < 0
                || registryLookups < 0
                || chunkTickets < 0
                || slicesRead > indexedChunks
                || slicesDecoded > slicesRead
                || materialBindingsValidated > writesValidated) {
            throw new IllegalArgumentException("INVALID_CHUNK_ARCHIVE_PREFLIGHT_RECEIPT");
        }
        // This runs after the general check, so a negative value in one of these three fields gets
        // the general error code instead. Any positive value gets this separate code.
        if (worldAccesses != 0 || registryLookups != 0 || chunkTickets != 0) {
            throw new IllegalArgumentException("FORBIDDEN_CHUNK_ARCHIVE_PREFLIGHT_IO");
        }
    }
}

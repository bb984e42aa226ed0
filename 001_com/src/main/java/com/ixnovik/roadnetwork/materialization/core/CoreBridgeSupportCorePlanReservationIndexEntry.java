/*
 * Records one chunk's reservation declaration for the index: its dimension, chunk key, the
 * reservation chunk's root, and how many reservations it holds. fromChunk copies these from a
 * CoreRoadReservationChunk, and the constructor validates them. rootSha256 digests them, and
 * entries sort by dimension, then by chunk.
 */
package com.ixnovik.roadnetwork.materialization.core;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.Objects;

/** Compact reservation declaration for a bridge-support/physical-sign Core plan. */
public record CoreBridgeSupportCorePlanReservationIndexEntry(
        String dimension,
        ChunkKey chunk,
        String reservationChunkRootSha256,
        int reservationCount)
        implements Comparable<CoreBridgeSupportCorePlanReservationIndexEntry> {

    public static final Comparator<CoreBridgeSupportCorePlanReservationIndexEntry>
            CANONICAL_ORDER = Comparator
                    .comparing(CoreBridgeSupportCorePlanReservationIndexEntry::dimension)
                    .thenComparing(CoreBridgeSupportCorePlanReservationIndexEntry::chunk);

    /**
     * The dimension rule is shared with the chunk index entry, so both lists accept the same
     * names.
     */
    public CoreBridgeSupportCorePlanReservationIndexEntry {
        CoreBridgeSupportCorePlanChunkIndexEntry.requireDimension(dimension);
        Objects.requireNonNull(chunk, "chunk");
        if (!CanonicalSha256.isSha256(reservationChunkRootSha256)) {
            throw new IllegalArgumentException(
                    "INVALID_CORE_BRIDGE_INDEX_RESERVATION_CHUNK_ROOT");
        }
        // A chunk needs 1 to 1048576 reservations, so fromChunk on a chunk with no reservations
        // throws.
        if (reservationCount < 1
                || reservationCount > 1048576) {
            throw new IllegalArgumentException("CORE_BRIDGE_INDEX_RESERVATION_COUNT_LIMIT");
        }
    }

    static CoreBridgeSupportCorePlanReservationIndexEntry fromChunk(
            CoreRoadReservationChunk chunk) {
        Objects.requireNonNull(chunk, "chunk");
        return new CoreBridgeSupportCorePlanReservationIndexEntry(
                chunk.dimension(), chunk.chunk(), chunk.rootSha256(),
                chunk.reservations().size());
    }

    /**
     * Uses its own domain string, so a reservation entry and a chunk entry are hashed under
     * different prefixes even where their fields overlap.
     */
    public String rootSha256() {
        return new CanonicalSha256(
                "dtc-road-network:core-bridge-support-core-plan-reservation-index-entry:v1")
                .put(dimension)
                .put(chunk.x())
                .put(chunk.z())
                .put(reservationChunkRootSha256)
                .put(reservationCount)
                .finish();
    }

    @Override
    public int compareTo(CoreBridgeSupportCorePlanReservationIndexEntry other) {
        return CANONICAL_ORDER.compare(this, other);
    }
}

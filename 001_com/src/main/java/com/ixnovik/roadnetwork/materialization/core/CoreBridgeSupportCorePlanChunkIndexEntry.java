/*
 * Describes one chunk of a post-bridge Core plan for the index: its dimension, chunk key, chunk
 * root and claim counts split by source. fromChunk tallies a CoreRoadWriteChunk's claims into
 * those counts, and the compact constructor validates them. rootSha256 digests every field, and
 * CANONICAL_ORDER sorts entries by dimension, then by chunk.
 */
package com.ixnovik.roadnetwork.materialization.core;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.Objects;

/** One chunk in the global Core bridge-support/physical-sign index. */
public record CoreBridgeSupportCorePlanChunkIndexEntry(String dimension, ChunkKey chunk,
                                                       String coreChunkRootSha256, int claimCount,
                                                       int physicalSignClaimCount,
                                                       int bridgeSupportClaimCount,
                                                       boolean vehicleCapable)
        implements Comparable<CoreBridgeSupportCorePlanChunkIndexEntry> {

    /**
     * Orders by the dimension string first, then by ChunkKey's own ordering; compareTo delegates
     * here so sorting with either gives the same result.
     */
    public static final Comparator<CoreBridgeSupportCorePlanChunkIndexEntry> CANONICAL_ORDER =
            Comparator.comparing(CoreBridgeSupportCorePlanChunkIndexEntry::dimension)
                    .thenComparing(CoreBridgeSupportCorePlanChunkIndexEntry::chunk);

    public CoreBridgeSupportCorePlanChunkIndexEntry {
        requireDimension(dimension);
        Objects.requireNonNull(chunk, "chunk");
        if (!CanonicalSha256.isSha256(coreChunkRootSha256)) {
            throw new IllegalArgumentException("INVALID_CORE_BRIDGE_INDEX_CHUNK_ROOT");
        }
        // claimCount must be 1 to MAX_CHUNKS, and the two source counts must fit inside it. They
        // are summed as long so two large ints cannot wrap. A chunk made only of bridge-support
        // claims is rejected. E.g. claimCount 3 with 1 physical and 2 bridge passes, while
        // claimCount 2 with 2 bridge fails.
        if (claimCount < 1
                || claimCount > CoreBridgeSupportCorePlanIndex.MAX_CHUNKS
                || physicalSignClaimCount < 0
                || bridgeSupportClaimCount < 0
                || (long) physicalSignClaimCount + bridgeSupportClaimCount > claimCount
                || (bridgeSupportClaimCount > 0 && bridgeSupportClaimCount == claimCount)) {
            throw new IllegalArgumentException("CORE_BRIDGE_INDEX_CHUNK_CLAIM_COUNT_MISMATCH");
        }
    }

    static CoreBridgeSupportCorePlanChunkIndexEntry fromChunk(CoreRoadWriteChunk chunk) {
        Objects.requireNonNull(chunk, "chunk");
        int physical = 0;
        int bridge = 0;
        // Claims of any other source raise only claimCount, so claims().size() minus both tallies
        // gives their number.
        for (CoreRoadWriteClaim claim : chunk.claims()) {
            if (claim.source() == CoreRoadWriteSource.PHYSICAL_SIGN) {
                physical++;
            } else if (claim.source() == CoreRoadWriteSource.BRIDGE_SUPPORT_EXTENSION) {
                bridge++;
            }
        }
        return new CoreBridgeSupportCorePlanChunkIndexEntry(
                chunk.dimension(), chunk.chunk(), chunk.rootSha256(), chunk.claims().size(),
                physical, bridge, chunk.vehicleCapable());
    }

    /**
     * Feeds a versioned domain string, then every component, into CanonicalSha256 in a fixed
     * order, with the chunk entered as its x and z.
     */
    public String rootSha256() {
        return new CanonicalSha256(
                "dtc-road-network:core-bridge-support-core-plan-chunk-index-entry:v1")
                .put(dimension)
                .put(chunk.x())
                .put(chunk.z())
                .put(coreChunkRootSha256)
                .put(claimCount)
                .put(physicalSignClaimCount)
                .put(bridgeSupportClaimCount)
                .put(vehicleCapable)
                .finish();
    }

    @Override
    public int compareTo(CoreBridgeSupportCorePlanChunkIndexEntry other) {
        return CANONICAL_ORDER.compare(this, other);
    }

    static void requireDimension(String dimension) {
        // Accepts at most 256 characters of the form namespace:path. Both sides allow lowercase
        // letters, digits, underscore, dot and dash, and slash is also allowed after the colon.
        // E.g. "abc:d/e" passes, while "Abc:d" and "abc" fail. The reservation entry reuses this
        // check.
        if (dimension == null
                || dimension.length() > 256
                || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("INVALID_CORE_BRIDGE_INDEX_DIMENSION");
        }
    }
}

/*
 * Holds one archived chunk's coverage record: its dimension, chunk key, core and bridge-support
 * claim counts, and eight roots, all checked in the compact constructor so no instance holds a
 * count out of range or a root that CanonicalSha256.isSha256 rejects. Entries sort by dimension
 * then chunk, and rootSha256 folds every field into one digest under a versioned domain tag.
 */
package com.ixnovik.roadnetwork.materialization.integration;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.Objects;

/**
 * One archived chunk together with its core and bridge-support claim counts
 * and the roots of its support coverage.
 */
public record CoreBridgeSupportArchiveStructureCoverageEntry(
        String dimension,
        ChunkKey chunk,
        String coreChunkRootSha256,
        int coreClaimCount,
        int bridgeSupportClaimCount,
        String supportCoverageIndexRootSha256,
        String supportCoverageProofRootSha256,
        String supportCoverageReceiptRootSha256,
        String extensionChunkRootSha256,
        String physicalCoverageRootSha256,
        String bindingRootSha256,
        String localLimitsRootSha256) implements Comparable<CoreBridgeSupportArchiveStructureCoverageEntry> {
    /**
     * Orders by dimension string, then by ChunkKey's natural order; counts and roots are ignored,
     * so two entries for the same chunk in one dimension compare as 0 even when their other fields
     * differ, although record equals still tells them apart.
     */
    public static final Comparator<CoreBridgeSupportArchiveStructureCoverageEntry> CANONICAL_ORDER =
            Comparator.comparing(CoreBridgeSupportArchiveStructureCoverageEntry::dimension)
                    .thenComparing(CoreBridgeSupportArchiveStructureCoverageEntry::chunk);

    public CoreBridgeSupportArchiveStructureCoverageEntry {
        requireDimension(dimension);
        Objects.requireNonNull(chunk, "chunk");
        requireRoot(coreChunkRootSha256, "coreChunkRootSha256");
        requireRoot(supportCoverageIndexRootSha256, "supportCoverageIndexRootSha256");
        requireRoot(supportCoverageProofRootSha256, "supportCoverageProofRootSha256");
        requireRoot(supportCoverageReceiptRootSha256, "supportCoverageReceiptRootSha256");
        requireRoot(extensionChunkRootSha256, "extensionChunkRootSha256");
        requireRoot(physicalCoverageRootSha256, "physicalCoverageRootSha256");
        requireRoot(bindingRootSha256, "bindingRootSha256");
        requireRoot(localLimitsRootSha256, "localLimitsRootSha256");
        // Core claims must lie in 1..262144 and bridge-support claims in 0..coreClaimCount; for
        // example 4 core with 4 bridge passes, while 4 core with 5 bridge, or 0 core, throws.
        if (coreClaimCount < 1 || coreClaimCount > 262144
                || bridgeSupportClaimCount < 0 || bridgeSupportClaimCount > coreClaimCount) {
            throw new IllegalArgumentException("INVALID_ARCHIVE_SUPPORT_COVERAGE_ENTRY_COUNTS");
        }
    }

    /**
     * The digest takes the chunk as its x and z coordinates and every other component in
     * declaration order, so a new field stays out of the root until a put is added here.
     */
    public String rootSha256() {
        return new CanonicalSha256(
                "dtc-road-network:core-bridge-support-archive-structure-coverage-entry:v1")
                .put(dimension).put(chunk.x()).put(chunk.z()).put(coreChunkRootSha256)
                .put(coreClaimCount).put(bridgeSupportClaimCount)
                .put(supportCoverageIndexRootSha256).put(supportCoverageProofRootSha256)
                .put(supportCoverageReceiptRootSha256).put(extensionChunkRootSha256)
                .put(physicalCoverageRootSha256).put(bindingRootSha256)
                .put(localLimitsRootSha256).finish();
    }

    @Override
    public int compareTo(CoreBridgeSupportArchiveStructureCoverageEntry other) {
        return CANONICAL_ORDER.compare(this, other);
    }

    private static void requireRoot(String root, String field) {
        if (!CanonicalSha256.isSha256(root)) {
            throw new IllegalArgumentException("invalid " + field);
        }
    }

    private static void requireDimension(String value) {
        // The length cap is tested first, so strings over 256 characters are rejected without
        // running the regex, which requires a lowercase namespace, one colon and a path such as
        // alpha:beta/one.
        if (value == null || value.length() > 256
                || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("INVALID_ARCHIVE_SUPPORT_COVERAGE_DIMENSION");
        }
    }
}

/*
 * Holds one accepted chunk's physical-structure coverage result: its address, core chunk root,
 * claim and source counts, and the roots taken from its physical coverage index. The compact
 * constructor rejects a malformed dimension, any root that is not a SHA-256 string, and impossible
 * count relations. rootSha256 digests every field in declaration order, and ordering uses only
 * dimension and chunk.
 */
package com.ixnovik.roadnetwork.materialization.integration;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.Objects;

public record CorePhysicalStructureArchiveCoverageEntry(
        String dimension,
        ChunkKey chunk,
        String coreChunkRootSha256,
        int coreClaimCount,
        int physicalClaimCount,
        int distinctSourcePartCount,
        int sourceSliceCount,
        String physicalCoverageIndexRootSha256,
        String physicalCoverageProofRootSha256,
        String physicalCoverageReceiptRootSha256,
        String physicalChunkRootSha256,
        String sourceSliceSetRootSha256,
        String bindingRootSha256,
        String localLimitsRootSha256
) implements Comparable<CorePhysicalStructureArchiveCoverageEntry> {
    /**
     * Entries with the same dimension and chunk compare as equal whatever their roots or counts.
     */
    public static final Comparator<CorePhysicalStructureArchiveCoverageEntry> CANONICAL_ORDER =
            Comparator.comparing(CorePhysicalStructureArchiveCoverageEntry::dimension)
                    .thenComparing(CorePhysicalStructureArchiveCoverageEntry::chunk);

    public CorePhysicalStructureArchiveCoverageEntry {
        requireDimension(dimension);
        Objects.requireNonNull(chunk, "chunk");
        requireRoot(coreChunkRootSha256, "coreChunkRootSha256");
        requireRoot(
                physicalCoverageIndexRootSha256,
                "physicalCoverageIndexRootSha256");
        requireRoot(
                physicalCoverageProofRootSha256,
                "physicalCoverageProofRootSha256");
        requireRoot(
                physicalCoverageReceiptRootSha256,
                "physicalCoverageReceiptRootSha256");
        requireRoot(physicalChunkRootSha256, "physicalChunkRootSha256");
        requireRoot(sourceSliceSetRootSha256, "sourceSliceSetRootSha256");
        requireRoot(bindingRootSha256, "bindingRootSha256");
        requireRoot(localLimitsRootSha256, "localLimitsRootSha256");
        // Counts must nest: coreClaimCount is 1 to 262,144, physicalClaimCount is at most
        // coreClaimCount, and distinctSourcePartCount and sourceSliceCount are each at most
        // physicalClaimCount; zero physical claims is allowed.
        if (coreClaimCount < 1
                || coreClaimCount > 262_144
                || physicalClaimCount < 0
                || physicalClaimCount > coreClaimCount
                || distinctSourcePartCount < 0
                || distinctSourcePartCount > physicalClaimCount
                || sourceSliceCount < 0
                || sourceSliceCount > physicalClaimCount) {
            throw new IllegalArgumentException("INVALID_PHYSICAL_ARCHIVE_COVERAGE_ENTRY_COUNTS");
        }
    }

    /**
     * The domain string and field order are part of the digest, so reordering or adding fields
     * changes this root and with it the compiler's coverage-set digest built from it.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:core-physical-structure-archive-coverage-entry:v1")
                .put(dimension)
                .put(chunk.x())
                .put(chunk.z())
                .put(coreChunkRootSha256)
                .put(coreClaimCount)
                .put(physicalClaimCount)
                .put(distinctSourcePartCount)
                .put(sourceSliceCount)
                .put(physicalCoverageIndexRootSha256)
                .put(physicalCoverageProofRootSha256)
                .put(physicalCoverageReceiptRootSha256)
                .put(physicalChunkRootSha256)
                .put(sourceSliceSetRootSha256)
                .put(bindingRootSha256)
                .put(localLimitsRootSha256)
                .finish();
    }

    @Override
    public int compareTo(final CorePhysicalStructureArchiveCoverageEntry other) {
        return CANONICAL_ORDER.compare(this, other);
    }

    private static void requireRoot(final String root, final String field) {
        if (!CanonicalSha256.isSha256(root)) {
            throw new IllegalArgumentException("invalid " + field);
        }
    }

    private static void requireDimension(final String dimension) {
        // Accepts namespace:path ids of at most 256 characters made of lowercase letters, digits,
        // underscore, dot and hyphen, with slash also allowed in the path, for example ns:world;
        // null is rejected before matches runs.
        if (dimension == null || dimension.length() > 256
                || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("INVALID_PHYSICAL_ARCHIVE_COVERAGE_DIMENSION");
        }
    }
}

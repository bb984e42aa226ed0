/*
 * Holds one chunk's entry in a CORE-write coverage set: a dimension and chunk address,
 * per-category claim counts, a vehicle flag and eleven SHA-256 roots. The compact constructor
 * checks every field before the record exists. fromIndex builds an entry by copying from a
 * CorePreparedChunkWriteCoverageIndex and its receipt. rootSha256 hashes the whole entry.
 * compareTo sorts entries by address only.
 */
package com.ixnovik.roadnetwork.materialization.core.coverage;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.Objects;

/**
 * Canonical public projection of one compiled CORE coverage index.
 */
public record CorePreparedChunkWriteCoverageSetEntry(
        String dimension,
        ChunkKey chunk,
        String coreChunkRootSha256,
        int claimCount,
        int routeSurfaceClaimCount,
        int gatewayTransitionClaimCount,
        int physicalStructureClaimCount,
        int bridgeSupportExtensionClaimCount,
        int physicalSignClaimCount,
        boolean vehicleCapable,
        String preparedPlanRootSha256,
        String preparedSliceRootSha256,
        String materialPaletteRootSha256,
        String protectionMaskRootSha256,
        String structureProofRootSha256,
        String coverageBindingRootSha256,
        String localLimitsRootSha256,
        String localReceiptRootSha256,
        String coverageProofRootSha256,
        String coverageIndexRootSha256)
        implements Comparable<CorePreparedChunkWriteCoverageSetEntry> {
    /**
     * Orders entries by dimension string, then by ChunkKey's natural order. Two entries for the
     * same dimension and chunk compare as zero even when their roots or counts differ.
     */
    public static final Comparator<CorePreparedChunkWriteCoverageSetEntry>
            CANONICAL_ORDER = Comparator
                    .comparing(CorePreparedChunkWriteCoverageSetEntry::dimension)
                    .thenComparing(CorePreparedChunkWriteCoverageSetEntry::chunk);

    /**
     * Checks run in this order: dimension, then chunk, then each root in field order, then the
     * counts. The first bad value decides which exception is thrown.
     */
    public CorePreparedChunkWriteCoverageSetEntry {
        requireDimension(dimension);
        Objects.requireNonNull(chunk, "chunk");
        requireRoot(coreChunkRootSha256, "coreChunkRootSha256");
        requireRoot(preparedPlanRootSha256, "preparedPlanRootSha256");
        requireRoot(preparedSliceRootSha256, "preparedSliceRootSha256");
        requireRoot(materialPaletteRootSha256, "materialPaletteRootSha256");
        requireRoot(protectionMaskRootSha256, "protectionMaskRootSha256");
        requireRoot(structureProofRootSha256, "structureProofRootSha256");
        requireRoot(coverageBindingRootSha256, "coverageBindingRootSha256");
        requireRoot(localLimitsRootSha256, "localLimitsRootSha256");
        requireRoot(localReceiptRootSha256, "localReceiptRootSha256");
        requireRoot(coverageProofRootSha256, "coverageProofRootSha256");
        requireRoot(coverageIndexRootSha256, "coverageIndexRootSha256");
        // The five category counts are summed as long values, so the total cannot wrap before it
        // is compared with claimCount. For example, counts 3, 1, 0, 2 and 0 give 6, which passes
        // only if claimCount is also 6.
        long categorizedClaims;
        try {
            categorizedClaims = Math.addExact(Math.addExact(
                            (long) routeSurfaceClaimCount,
                            (long) gatewayTransitionClaimCount),
                    Math.addExact(
                            Math.addExact(
                                    (long) physicalStructureClaimCount,
                                    (long) bridgeSupportExtensionClaimCount),
                            physicalSignClaimCount));
        } catch (ArithmeticException overflow) {
            throw new IllegalArgumentException(
                    "CORE_PREPARED_COVERAGE_SET_ENTRY_CLAIM_OVERFLOW", overflow);
        }
        // claimCount must be 1 to 262,144, so an entry with no claims is rejected. Each category
        // must be non-negative on its own; otherwise counts such as -1 and 2 would still sum to a
        // claimCount of 1.
        if (claimCount < 1 || claimCount > 262_144 || routeSurfaceClaimCount < 0
                || gatewayTransitionClaimCount < 0
                || physicalStructureClaimCount < 0
                || bridgeSupportExtensionClaimCount < 0
                || physicalSignClaimCount < 0
                || categorizedClaims != claimCount) {
            throw new IllegalArgumentException(
                    "INVALID_CORE_PREPARED_COVERAGE_SET_ENTRY_COUNTS");
        }
    }

    /**
     * Copies from the index and from its receipt. claimCount comes from the receipt's
     * writesMatched, and the categories come from its examined counts, so the constructor throws
     * if those examined counts do not add up to writesMatched. coverageIndexRootSha256 is the
     * index's own rootSha256.
     */
    static CorePreparedChunkWriteCoverageSetEntry
    fromIndex(CorePreparedChunkWriteCoverageIndex index) {
        Objects.requireNonNull(index, "index");
        CorePreparedChunkWriteCoverageReceipt receipt = index.receipt();
        return new CorePreparedChunkWriteCoverageSetEntry(
                index.dimension(),
                index.destinationChunk(),
                index.coreChunkRootSha256(),
                receipt.writesMatched(),
                receipt.routeSurfaceClaimsExamined(),
                receipt.gatewayTransitionClaimsExamined(),
                receipt.physicalStructureClaimsExamined(),
                receipt.bridgeSupportExtensionClaimsExamined(),
                receipt.physicalSignClaimsExamined(),
                receipt.coreVehicleCapable(),
                receipt.preparedPlanRootSha256(),
                index.preparedSliceRootSha256(),
                receipt.materialPaletteRootSha256(),
                receipt.protectionMaskRootSha256(),
                receipt.structureProofRootSha256(),
                receipt.bindingRootSha256(),
                receipt.limitsRootSha256(),
                receipt.receiptRootSha256(),
                index.coverageProofRootSha256(),
                index.rootSha256());
    }

    /**
     * Feeds every component into the hash in declaration order, after the versioned domain tag.
     * The chunk is hashed as x and then z. Reordering, adding or removing a put changes the result
     * for every entry.
     */
    public String rootSha256() {
        return new CanonicalSha256(
                "dtc-road-network:core-prepared-chunk-write-coverage-set-entry:v1")
                .put(dimension).put(chunk.x()).put(chunk.z())
                .put(coreChunkRootSha256).put(claimCount)
                .put(routeSurfaceClaimCount)
                .put(gatewayTransitionClaimCount)
                .put(physicalStructureClaimCount)
                .put(bridgeSupportExtensionClaimCount)
                .put(physicalSignClaimCount).put(vehicleCapable)
                .put(preparedPlanRootSha256)
                .put(preparedSliceRootSha256)
                .put(materialPaletteRootSha256)
                .put(protectionMaskRootSha256)
                .put(structureProofRootSha256)
                .put(coverageBindingRootSha256)
                .put(localLimitsRootSha256)
                .put(localReceiptRootSha256)
                .put(coverageProofRootSha256)
                .put(coverageIndexRootSha256)
                .finish();
    }

    /**
     * Delegates to CANONICAL_ORDER, so sorting and compareTo always agree.
     */
    @Override
    public int compareTo(
            CorePreparedChunkWriteCoverageSetEntry other) {
        return CANONICAL_ORDER.compare(this, other);
    }

    /**
     * Accepts only values that CanonicalSha256.isSha256 approves. On rejection the message is
     * "invalid " followed by the field label.
     */
    private static void requireRoot(String value, String label) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid " + label);
        }
    }

    /**
     * Requires a non-null string of at most 256 characters in the form namespace:path, for example
     * "a:b". The namespace allows lowercase letters, digits, '_', '.' and '-'; the path also
     * allows '/'. Both sides must be non-empty.
     */
    private static void requireDimension(String value) {
        if (value == null || value.length() > 256
                || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException(
                    "INVALID_CORE_PREPARED_COVERAGE_SET_DIMENSION");
        }
    }
}

package com.ixnovik.roadnetwork.materialization.integration;

import com.ixnovik.roadnetwork.materialization.core.coverage.CorePreparedChunkWriteCoverageSetCompiler;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/**
 * Canonical replay receipt for compiling archived prepared work back into the exact CORE coverage.
 *
 * @param budgetVersion accepted-budget version; must be 1
 * @param outcome terminal outcome or specific failure
 * @param dimension canonical dimension identifier
 * @param coreChunksSubmitted accepted CORE chunk count
 * @param archiveChunksSubmitted archived chunk-address count supplied by the artifact
 * @param coreChunksExamined accepted CORE chunks examined before acceptance or rejection
 * @param archiveAddressesExamined archived addresses inspected before acceptance or rejection
 * @param addressesMatched exact coordinate/root matches; equals the submitted core on acceptance
 * @param archiveReads accepted package-internal slice reads
 * @param slicesRead validated page slices
 * @param slicesDecoded loader-free prepared plans
 * @param localBindingsAccepted successful local prepared-work replays
 * @param coverageIndexesCaptured nested write-coverage indexes
 * @param setCompilations nested set compilations; exactly one on acceptance
 * @param coverageSetsAccepted nested verified sets; exactly one on acceptance
 * @param coreClaimsSubmitted aggregate CORE reservation entries across submitted CORE inventory
 * @param claimsBound CORE claims verified through nested compilation
 * @param coreVehicleCapable CORE vehicle capability flag
 * @param artifactLength exact submitted artifact length; index plus payload bytes
 * @param archiveIndexBytes submitted prepared-work artifact index bytes
 * @param payloadBytes observed prepared-work artifact payload bytes
 * @param sliceBytesRead validated slice bytes read
 * @param sliceBytesDigested validated slice bytes digested
 * @param sliceBytesDecoded validated slice bytes decoded
 * @param largestSliceBytes largest validated individual slice
 * @param localComparisonWorkUnits local binding work performed by accepted chunks
 * @param requiredLocalComparisonWorkUnits total local binding work required
 * @param setCompilationWorkUnits set-compiler work performed before success
 * @param requiredSetCompilationWorkUnits total nested set-compilation work
 * @param workUnits dimensionless CORE-owned prepared-work comparison work performed
 * @param requiredWorkUnits total dimensionless work required by the submitted inputs
 * @param worldReads always zero
 * @param neighbourChunkAccesses always zero
 * @param chunkTickets always zero
 * @param registryLookups always zero
 * @param storeWrites always zero
 * @param worldWrites always zero
 * @param artifactSha256 exact SHA-256 of the submitted prepared-work artifact
 * @param archivePlanRootSha256 nested prepared-work plan root digest
 * @param corePlanIndexRootSha256 submitted nested CORE plan-index root digest
 * @param corePlanRootSha256 submitted nested CORE plan root digest
 * @param coreChunkIndexRootSha256 submitted nested CORE chunk-index root digest
 * @param coreReservationChunkIndexRootSha256 optional reservation-directed chunk-index root
 * @param coreBasePlanRootSha256 self-contained base-plan root
 * @param coreBaseChunkIndexRootSha256 base chunk-index root
 * @param coreBaseReceiptRootSha256 base-receipt root
 * @param corePhysicalSignReceiptRootSha256 optional physical sign-receipt root
 * @param bridgeSupportExtensionPlanRootSha256 bridge-support extension plan root
 * @param bridgeSupportExtensionReceiptRootSha256 extension receipt root
 * @param bridgeSupportExtensionLimitsRootSha256 extension limits root
 * @param coreLimitsRootSha256 replay CORE root
 * @param limitsRootSha256 replay limit root
 * @param expectedAddressRootSha256 expected exact-page address root
 * @param archiveAddressRootSha256 actual address root, identical to expected on acceptance
 * @param processedPrefixRootSha256 evidence for the submitted prefix
 * @param preparedPlanRootSha256 prepared-work plan root on acceptance
 * @param materialPaletteRootSha256 material-palette root on acceptance
 * @param nestedLocalFailureReceiptRootSha256 nested local failure receipt root; empty on acceptance
 * @param nestedSetReceiptRootSha256 accepted set receipt, or empty
 * @param nestedSetFailureReceiptRootSha256 set failure receipt, or empty
 * @param nestedCoverageSetRootSha256 accepted set root, or empty
 * @param nestedSetProofRootSha256 accepted set-proof root, or empty
 */
public record CorePreparedChunkWorkArchiveCoverageReceipt(
        int budgetVersion,
        CorePreparedChunkWorkArchiveCoverageFailure outcome,
        String dimension,
        int coreChunksSubmitted,
        int archiveChunksSubmitted,
        int coreChunksExamined,
        int archiveAddressesExamined,
        int addressesMatched,
        int archiveReads,
        int slicesRead,
        int slicesDecoded,
        int localBindingsAccepted,
        int coverageIndexesCaptured,
        int setCompilations,
        int coverageSetsAccepted,
        long coreClaimsSubmitted,
        long claimsBound,
        boolean coreVehicleCapable,
        long artifactLength,
        long archiveIndexBytes,
        long payloadBytes,
        long sliceBytesRead,
        long sliceBytesDigested,
        long sliceBytesDecoded,
        int largestSliceBytes,
        long localComparisonWorkUnits,
        long requiredLocalComparisonWorkUnits,
        long setCompilationWorkUnits,
        long requiredSetCompilationWorkUnits,
        long workUnits,
        long requiredWorkUnits,
        int worldReads,
        int neighbourChunkAccesses,
        int chunkTickets,
        int registryLookups,
        int storeWrites,
        int worldWrites,
        // Canonical inventory, limits and source identities.
        String artifactSha256,
        String archivePlanRootSha256,
        String corePlanIndexRootSha256,
        String corePlanRootSha256,
        String coreChunkIndexRootSha256,
        String coreReservationChunkIndexRootSha256,
        String coreBasePlanRootSha256,
        String coreBaseChunkIndexRootSha256,
        String coreBaseReceiptRootSha256,
        String corePhysicalSignReceiptRootSha256,
        String bridgeSupportExtensionPlanRootSha256,
        String bridgeSupportExtensionReceiptRootSha256,
        String bridgeSupportExtensionLimitsRootSha256,
        String coreLimitsRootSha256,
        String limitsRootSha256,
        String expectedAddressRootSha256,
        String archiveAddressRootSha256,
        String processedPrefixRootSha256,
        String preparedPlanRootSha256,
        String materialPaletteRootSha256,
        String nestedLocalFailureReceiptRootSha256,
        String nestedSetReceiptRootSha256,
        String nestedSetFailureReceiptRootSha256,
        String nestedCoverageSetRootSha256,
        String nestedSetProofRootSha256) {

    // Every receipt that exists has passed these checks, so consumers may rely on the bounds
    // without rechecking. outcome and dimension are validated first so later checks never see
    // null.
    public CorePreparedChunkWorkArchiveCoverageReceipt {
        Objects.requireNonNull(outcome, "outcome");
        requireDimension(dimension);
        // All accounting violations share one error code. Performed work and byte counts may never
        // exceed the required or enclosing amount. Caps are 262144 chunks, 32000000 claims,
        // 134217728 artifact and payload bytes and 2097152 bytes per slice. The six side-effect
        // counters must be zero whatever the outcome.
        if (budgetVersion != 1
                || !validStageCounts(
                        coreChunksSubmitted, archiveChunksSubmitted, coreChunksExamined,
                        archiveAddressesExamined, addressesMatched, archiveReads, slicesRead,
                        slicesDecoded, localBindingsAccepted, coverageIndexesCaptured,
                        setCompilations, coverageSetsAccepted)
                || coreClaimsSubmitted < 0L
                || coreClaimsSubmitted > 32000000L
                || claimsBound < 0L || claimsBound > coreClaimsSubmitted
                || artifactLength < 0L
                || artifactLength > 134217728L
                || archiveIndexBytes < 0L
                || archiveIndexBytes
                        > CorePreparedChunkWorkArchiveCoverageLimits.HARD_MAX_ARCHIVE_INDEX_BYTES
                || payloadBytes < 0L
                || payloadBytes > 134217728L
                || sliceBytesRead < 0L || sliceBytesRead > payloadBytes
                || sliceBytesDigested < 0L || sliceBytesDigested > sliceBytesRead
                || sliceBytesDecoded < 0L || sliceBytesDecoded > sliceBytesRead
                || largestSliceBytes < 0
                || largestSliceBytes > 2097152
                || localComparisonWorkUnits < 0L
                || localComparisonWorkUnits > requiredLocalComparisonWorkUnits
                || requiredLocalComparisonWorkUnits < 0L
                || requiredLocalComparisonWorkUnits
                        > CorePreparedChunkWorkArchiveCoverageLimits.HARD_MAX_WORK_UNITS
                || setCompilationWorkUnits < 0L
                || setCompilationWorkUnits > requiredSetCompilationWorkUnits
                || requiredSetCompilationWorkUnits < 0L
                || requiredSetCompilationWorkUnits
                        > CorePreparedChunkWorkArchiveCoverageLimits.HARD_MAX_WORK_UNITS
                || workUnits < 0L || workUnits > requiredWorkUnits
                || requiredWorkUnits < 0L
                || requiredWorkUnits
                        > CorePreparedChunkWorkArchiveCoverageLimits.HARD_MAX_WORK_UNITS
                || worldReads != 0 || neighbourChunkAccesses != 0 || chunkTickets != 0
                || registryLookups != 0 || storeWrites != 0 || worldWrites != 0)
        {
            throw new IllegalArgumentException("INVALID_ARCHIVE_COVERAGE_RECEIPT_ACCOUNTING");
        }
        try {
            // The length must split exactly into index and payload. An overflow reports the same
            // BYTES code as a mismatch, so callers see one failure for both.
            if (Math.addExact(archiveIndexBytes, payloadBytes) != artifactLength) {
                throw new IllegalArgumentException("INVALID_ARCHIVE_COVERAGE_RECEIPT_BYTES");
            }
        } catch (ArithmeticException invalid) {
            throw new IllegalArgumentException("INVALID_ARCHIVE_COVERAGE_RECEIPT_BYTES", invalid);
        }
        // Required roots must be valid SHA-256 values, so null or empty fails with the field name
        // in the message.
        requireRoot(artifactSha256, "artifactSha256");
        requireRoot(archivePlanRootSha256, "archivePlanRootSha256");
        requireRoot(corePlanIndexRootSha256, "corePlanIndexRootSha256");
        requireRoot(corePlanRootSha256, "corePlanRootSha256");
        requireRoot(coreChunkIndexRootSha256, "coreChunkIndexRootSha256");
        // The reservation chunk-index root may be empty but never null.
        requireOptionalRoot(coreReservationChunkIndexRootSha256,
                "coreReservationChunkIndexRootSha256");
        requireRoot(coreBasePlanRootSha256, "coreBasePlanRootSha256");
        requireRoot(coreBaseChunkIndexRootSha256, "coreBaseChunkIndexRootSha256");
        requireRoot(coreBaseReceiptRootSha256, "coreBaseReceiptRootSha256");
        requireOptionalRoot(corePhysicalSignReceiptRootSha256, "corePhysicalSignReceiptRootSha256");
        requireRoot(bridgeSupportExtensionPlanRootSha256, "bridgeSupportExtensionPlanRootSha256");
        requireRoot(bridgeSupportExtensionReceiptRootSha256,
                "bridgeSupportExtensionReceiptRootSha256");
        requireRoot(bridgeSupportExtensionLimitsRootSha256,
                "bridgeSupportExtensionLimitsRootSha256");
        requireRoot(coreLimitsRootSha256, "coreLimitsRootSha256");
        requireRoot(limitsRootSha256, "limitsRootSha256");
        requireRoot(expectedAddressRootSha256, "expectedAddressRootSha256");
        requireRoot(archiveAddressRootSha256, "archiveAddressRootSha256");
        requireRoot(processedPrefixRootSha256, "processedPrefixRootSha256");
        // The remaining roots may be empty because a rejection can occur before they are produced.
        // The acceptance block below makes the needed ones mandatory.
        requireOptionalRoot(preparedPlanRootSha256, "preparedPlanRootSha256");
        requireOptionalRoot(materialPaletteRootSha256, "materialPaletteRootSha256");
        requireOptionalRoot(nestedLocalFailureReceiptRootSha256,
                "nestedLocalFailureReceiptRootSha256");
        requireOptionalRoot(nestedSetReceiptRootSha256, "nestedSetReceiptRootSha256");
        requireOptionalRoot(nestedSetFailureReceiptRootSha256,
                "nestedSetFailureReceiptRootSha256");
        requireOptionalRoot(nestedCoverageSetRootSha256, "nestedCoverageSetRootSha256");
        requireOptionalRoot(nestedSetProofRootSha256, "nestedSetProofRootSha256");
        // Only acceptance demands completeness. A rejection just has to satisfy the general bounds
        // above, so it can record how far replay got before stopping.
        if (outcome == CorePreparedChunkWorkArchiveCoverageFailure.NONE) {
            // On acceptance, every stage saw every chunk exactly once. There is exactly one set
            // compilation, every claim is bound, every payload byte is read, digested and decoded,
            // and performed work equals required work.
            if (coreChunksSubmitted < 1
                    || archiveChunksSubmitted != coreChunksSubmitted
                    || coreChunksExamined != coreChunksSubmitted
                    || archiveAddressesExamined != archiveChunksSubmitted
                    || addressesMatched != coreChunksSubmitted
                    || archiveReads != coreChunksSubmitted || slicesRead != coreChunksSubmitted
                    || slicesDecoded != coreChunksSubmitted
                    || localBindingsAccepted != coreChunksSubmitted
                    || coverageIndexesCaptured != coreChunksSubmitted
                    || setCompilations != 1 || coverageSetsAccepted != 1
                    || claimsBound != coreClaimsSubmitted
                    || sliceBytesRead != payloadBytes || sliceBytesDigested != payloadBytes
                    || sliceBytesDecoded != payloadBytes
                    || localComparisonWorkUnits != requiredLocalComparisonWorkUnits
                    || setCompilationWorkUnits != requiredSetCompilationWorkUnits
                    || workUnits != requiredWorkUnits
                    || !expectedAddressRootSha256.equals(archiveAddressRootSha256)
                    || !archivePlanRootSha256.equals(preparedPlanRootSha256)
                    || materialPaletteRootSha256.isEmpty()
                    || !nestedLocalFailureReceiptRootSha256.isEmpty()
                    || nestedSetReceiptRootSha256.isEmpty()
                    || !nestedSetFailureReceiptRootSha256.isEmpty()
                    || nestedCoverageSetRootSha256.isEmpty()
                    || nestedSetProofRootSha256.isEmpty()
                    || !hasExactAcceptedAccounting(
                            coreChunksSubmitted, coreClaimsSubmitted, archiveIndexBytes,
                            payloadBytes, requiredLocalComparisonWorkUnits,
                            requiredSetCompilationWorkUnits, requiredWorkUnits))
            {
                throw new IllegalArgumentException(
                        "INCOMPLETE_ACCEPTED_ARCHIVE_COVERAGE_RECEIPT");
            }
        }
    }

    // Recomputes the accepted totals from the submitted sizes. Index bytes are 80 plus 84 per
    // chunk, local work is 2 per claim, and total work is 6 per chunk plus 3 per payload byte plus
    // local and set work. For example, 3 chunks, 10 claims and 1000 payload bytes give 332 index
    // bytes, 20 local units and 18 + 3000 + 20 + set work in total.
    private static boolean hasExactAcceptedAccounting(
            int coreChunksSubmitted, long coreClaimsSubmitted, long archiveIndexBytes,
            long payloadBytes, long requiredLocalComparisonWorkUnits,
            long requiredSetCompilationWorkUnits, long requiredWorkUnits)
    {
        try {
            // The chunk count is widened before multiplying so that the product is computed in
            // long arithmetic.
            long expectedIndexBytes = Math.addExact(80L,
                    Math.multiplyExact(84L, (long) coreChunksSubmitted));
            long expectedLocalWork = Math.multiplyExact(2L, coreClaimsSubmitted);
            long expectedSetWork = CorePreparedChunkWriteCoverageSetCompiler
                    .requiredCompilationWorkUnits(coreChunksSubmitted);
            long expectedTotalWork = Math.addExact(
                    Math.multiplyExact(6L, coreChunksSubmitted),
                    Math.addExact(Math.multiplyExact(3L, payloadBytes),
                            Math.addExact(expectedLocalWork, expectedSetWork)));
            return archiveIndexBytes == expectedIndexBytes
                    && requiredLocalComparisonWorkUnits == expectedLocalWork
                    && requiredSetCompilationWorkUnits == expectedSetWork
                    && requiredWorkUnits == expectedTotalWork;
        } catch (ArithmeticException | IllegalArgumentException invalid) {
            // An overflow, or an IllegalArgumentException from the set-compiler work formula,
            // counts as mismatched accounting. The caller then reports
            // INCOMPLETE_ACCEPTED_ARCHIVE_COVERAGE_RECEIPT instead of letting the exception
            // escape.
            return false;
        }
    }

    /** Returns a deterministic binding over every replay counter, identity and nested root. */
    public String receiptRootSha256() {
        // The tag and the order of every put are part of the digest. Reordering fields, changing
        // the tag or renaming an outcome constant (hashed by name) changes every receipt root.
        // Empty optional roots are still hashed, so an empty root and an absent put differ.
        return new CanonicalSha256(
                "dtc-road-network:core-prepared-chunk-work-archive-coverage-receipt:v1")
                .put(budgetVersion).put(outcome.name()).put(dimension)
                .put(coreChunksSubmitted).put(archiveChunksSubmitted)
                .put(coreChunksExamined).put(archiveAddressesExamined).put(addressesMatched)
                .put(archiveReads).put(slicesRead).put(slicesDecoded)
                .put(localBindingsAccepted).put(coverageIndexesCaptured).put(setCompilations)
                .put(coverageSetsAccepted).put(coreClaimsSubmitted).put(claimsBound)
                .put(coreVehicleCapable).put(artifactLength).put(archiveIndexBytes)
                .put(payloadBytes).put(sliceBytesRead).put(sliceBytesDigested)
                .put(sliceBytesDecoded).put(largestSliceBytes).put(localComparisonWorkUnits)
                .put(requiredLocalComparisonWorkUnits).put(setCompilationWorkUnits)
                .put(requiredSetCompilationWorkUnits).put(workUnits).put(requiredWorkUnits)
                .put(worldReads).put(neighbourChunkAccesses).put(chunkTickets)
                .put(registryLookups).put(storeWrites).put(worldWrites).put(artifactSha256)
                .put(archivePlanRootSha256).put(corePlanIndexRootSha256).put(corePlanRootSha256)
                .put(coreChunkIndexRootSha256).put(coreReservationChunkIndexRootSha256)
                .put(coreBasePlanRootSha256).put(coreBaseChunkIndexRootSha256)
                .put(coreBaseReceiptRootSha256).put(corePhysicalSignReceiptRootSha256)
                .put(bridgeSupportExtensionPlanRootSha256)
                .put(bridgeSupportExtensionReceiptRootSha256)
                .put(bridgeSupportExtensionLimitsRootSha256).put(coreLimitsRootSha256)
                .put(limitsRootSha256).put(expectedAddressRootSha256)
                .put(archiveAddressRootSha256).put(processedPrefixRootSha256)
                .put(preparedPlanRootSha256).put(materialPaletteRootSha256)
                .put(nestedLocalFailureReceiptRootSha256).put(nestedSetReceiptRootSha256)
                .put(nestedSetFailureReceiptRootSha256).put(nestedCoverageSetRootSha256)
                .put(nestedSetProofRootSha256)
                .finish();
    }

    private static boolean validStageCounts(
            int coreSubmitted,
            int archiveSubmitted,
            int coreExamined,
            int archiveExamined,
            int matched,
            int archiveReads,
            int slicesRead,
            int slicesDecoded,
            int localBindings,
            int coverageIndexes,
            int setCompilations,
            int coverageSets)
    {
        // Stage counts form a funnel: each stage is at most the one before it. matched is bounded
        // by both examined counts, so it never exceeds either inventory. Zero submitted chunks
        // pass here and are refused only on acceptance.
        return coreSubmitted >= 0 && coreSubmitted <= 262144
                && archiveSubmitted >= 0 && archiveSubmitted <= 262144
                && coreExamined >= 0 && coreExamined <= coreSubmitted
                && archiveExamined >= 0 && archiveExamined <= archiveSubmitted
                && matched >= 0 && matched <= coreExamined && matched <= archiveExamined
                && archiveReads >= 0 && archiveReads <= matched
                && slicesRead >= 0 && slicesRead <= archiveReads
                && slicesDecoded >= 0 && slicesDecoded <= slicesRead
                && localBindings >= 0 && localBindings <= slicesDecoded
                && coverageIndexes >= 0 && coverageIndexes <= localBindings
                && setCompilations >= 0 && setCompilations <= 1
                && coverageSets >= 0 && coverageSets <= setCompilations;
    }

    private static void requireRoot(String value, String field) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid " + field);
        }
    }

    /** Accepts an empty string or a SHA-256 root; null is rejected. */
    private static void requireOptionalRoot(String value, String field) {
        // Only null and a non-empty string that is not a SHA-256 value are refused.
        if (value != null && (value.isEmpty() || CanonicalSha256.isSha256(value))) {
            return;
        }
        throw new IllegalArgumentException("invalid " + field);
    }

    private static void requireDimension(String value) {
        // The whole value must match, as a lowercase namespace, a colon and a path, with at most
        // 256 characters. The namespace may not contain '/', and both sides must be non-empty.
        if (value == null || value.length() > 256
                || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))
        {
            throw new IllegalArgumentException(
                    "invalid prepared-work archive coverage dimension");
        }
    }
}

/*
 * Records the accounting of one coverage-closure run: chunks and coverage indexes submitted,
 * copied, examined and matched, bridge-support binding counts, work units, side-effect counters,
 * and the roots of every plan, receipt and set involved. The constructor first enforces bounds
 * that hold for any outcome, then, for outcome NONE alone, demands that every count be complete.
 * receiptRootSha256 hashes all fields in declaration order, and a Rejected result must carry a
 * receipt whose outcome equals its failure.
 */
package com.ixnovik.roadnetwork.materialization.integration;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/** Stable closure result and detached-copy accounting. */
public record CoreBridgeSupportArchiveStructureCoverageReceipt(
        int budgetVersion,
        CoreBridgeSupportArchiveStructureCoverageFailure outcome,
        String dimension,
        int archiveChunksSubmitted,
        int coverageIndexesSubmitted,
        int coverageIndexesCopied,
        int archiveChunksExamined,
        int coverageIndexesExamined,
        int addressesMatched,
        long archiveBridgeSupportClaims,
        long bridgeSupportBindingsAccounted,
        long bridgeSupportBindingsMatched,
        long sortWorkUnits,
        long workUnits,
        long requiredWorkUnits,
        int archiveReads,
        int worldReads,
        int neighbourChunkAccesses,
        int chunkTickets,
        int registryLookups,
        int storeWrites,
        int worldWrites,
        long artifactLength,
        String artifactSha256,
        String archiveCoverageRootSha256,
        String archiveProofRootSha256,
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
        String archiveCoverageSetRootSha256,
        String addressSetRootSha256,
        String supportIndexSetRootSha256,
        String supportBindingSetRootSha256,
        String coverageSetRootSha256,
        String limitsRootSha256) {
    public CoreBridgeSupportArchiveStructureCoverageReceipt {
        Objects.requireNonNull(outcome, "outcome");
        requireDimension(dimension);
        // Each count must fit inside the earlier stage: copied ≤ submitted, chunks examined ≤
        // submitted, indexes examined ≤ copied, addresses matched ≤ both examined counts, matched
        // bindings ≤ accounted ≤ claims ≤ the binding ceiling, and sortWorkUnits ≤ workUnits ≤
        // requiredWorkUnits ≤ HARD_MAX_WORK_UNITS. For example 5 submitted, 4 copied, 4 examined
        // and 3 matched passes, but 5 matched would throw.
        if (budgetVersion != CoreBridgeSupportArchiveStructureCoverageLimits.BUDGET_VERSION
                || archiveChunksSubmitted < 0
                || archiveChunksSubmitted > CoreBridgeSupportArchiveStructureCoverageLimits
                .HARD_MAX_COVERAGE_INDEXES
                || coverageIndexesSubmitted < 0
                || coverageIndexesSubmitted > CoreBridgeSupportArchiveStructureCoverageLimits
                .HARD_MAX_COVERAGE_INDEXES
                || coverageIndexesCopied < 0 || coverageIndexesCopied > coverageIndexesSubmitted
                || archiveChunksExamined < 0 || archiveChunksExamined > archiveChunksSubmitted
                || coverageIndexesExamined < 0
                || coverageIndexesExamined > coverageIndexesCopied || addressesMatched < 0
                || addressesMatched > archiveChunksExamined
                || addressesMatched > coverageIndexesExamined || archiveBridgeSupportClaims < 0
                || archiveBridgeSupportClaims > CoreBridgeSupportArchiveStructureCoverageLimits
                .HARD_MAX_BRIDGE_SUPPORT_BINDINGS
                || bridgeSupportBindingsAccounted < 0
                || bridgeSupportBindingsAccounted > archiveBridgeSupportClaims
                || bridgeSupportBindingsMatched < 0
                || bridgeSupportBindingsMatched > bridgeSupportBindingsAccounted
                || sortWorkUnits < 0 || sortWorkUnits > workUnits || workUnits < 0
                || workUnits > requiredWorkUnits || requiredWorkUnits < 0
                || requiredWorkUnits
                > CoreBridgeSupportArchiveStructureCoverageLimits.HARD_MAX_WORK_UNITS
                || archiveReads != 0 || worldReads != 0 || neighbourChunkAccesses != 0
                || chunkTickets != 0 || registryLookups != 0 || storeWrites != 0
                || worldWrites != 0 || artifactLength < 0) {
            // Also reached for a budgetVersion other than the limits' BUDGET_VERSION, or a
            // non-zero value in any of the seven read, access, ticket, lookup and write counters,
            // which this receipt only accepts as zero.
            throw new IllegalArgumentException(
                    "INVALID_ARCHIVE_SUPPORT_COVERAGE_RECEIPT_ACCOUNTING");
        }
        // Roots are checked after the counts, so a receipt with both bad counts and a bad root
        // reports the accounting error.
        requireRoot(artifactSha256, "artifactSha256");
        requireRoot(archiveCoverageRootSha256, "archiveCoverageRootSha256");
        requireRoot(archiveProofRootSha256, "archiveProofRootSha256");
        requireRoot(archivePlanRootSha256, "archivePlanRootSha256");
        requireRoot(corePlanIndexRootSha256, "corePlanIndexRootSha256");
        requireRoot(corePlanRootSha256, "corePlanRootSha256");
        requireRoot(coreChunkIndexRootSha256, "coreChunkIndexRootSha256");
        // These two roots may be the empty string to mark them absent; null is still rejected, and
        // any non-empty value must pass isSha256.
        requireOptionalRoot(
                coreReservationChunkIndexRootSha256, "coreReservationChunkIndexRootSha256");
        requireRoot(coreBasePlanRootSha256, "coreBasePlanRootSha256");
        requireRoot(coreBaseChunkIndexRootSha256, "coreBaseChunkIndexRootSha256");
        requireRoot(coreBaseReceiptRootSha256, "coreBaseReceiptRootSha256");
        requireOptionalRoot(
                corePhysicalSignReceiptRootSha256, "corePhysicalSignReceiptRootSha256");
        requireRoot(
                bridgeSupportExtensionPlanRootSha256, "bridgeSupportExtensionPlanRootSha256");
        requireRoot(
                bridgeSupportExtensionReceiptRootSha256,
                "bridgeSupportExtensionReceiptRootSha256");
        requireRoot(
                bridgeSupportExtensionLimitsRootSha256,
                "bridgeSupportExtensionLimitsRootSha256");
        requireRoot(archiveCoverageSetRootSha256, "archiveCoverageSetRootSha256");
        requireRoot(addressSetRootSha256, "addressSetRootSha256");
        requireRoot(supportIndexSetRootSha256, "supportIndexSetRootSha256");
        requireRoot(supportBindingSetRootSha256, "supportBindingSetRootSha256");
        requireRoot(coverageSetRootSha256, "coverageSetRootSha256");
        requireRoot(limitsRootSha256, "limitsRootSha256");
        // Outcome NONE admits no partial progress: at least one chunk, every index copied and
        // examined, every chunk's address matched, every bridge-support claim accounted and
        // matched, and work spent equal to requiredWorkUnits for the submitted chunk count. With 3
        // chunks and 10 claims, 9 matched bindings throws here, while the same counts under any
        // other outcome pass.
        if (outcome == CoreBridgeSupportArchiveStructureCoverageFailure.NONE
                && (archiveChunksSubmitted < 1 || coverageIndexesSubmitted != archiveChunksSubmitted
                || coverageIndexesCopied != coverageIndexesSubmitted
                || archiveChunksExamined != archiveChunksSubmitted
                || coverageIndexesExamined != coverageIndexesSubmitted
                || addressesMatched != archiveChunksSubmitted
                || bridgeSupportBindingsAccounted != archiveBridgeSupportClaims
                || bridgeSupportBindingsMatched != archiveBridgeSupportClaims
                || workUnits != requiredWorkUnits
                || requiredWorkUnits
                != CoreBridgeSupportArchiveStructureCoverageCompiler.requiredWorkUnits(
                archiveChunksSubmitted))) {
            throw new IllegalArgumentException(
                    "INCOMPLETE_ACCEPTED_ARCHIVE_SUPPORT_COVERAGE_RECEIPT");
        }
    }

    // The outcome is hashed by name, so renaming a failure constant changes the root while
    // reordering the constants does not; the two optional roots are hashed as given, including an
    // empty string.
    public String receiptRootSha256() {
        return new CanonicalSha256(
                "dtc-road-network:core-bridge-support-archive-structure-coverage-receipt:v1")
                .put(budgetVersion).put(outcome.name()).put(dimension)
                .put(archiveChunksSubmitted).put(coverageIndexesSubmitted)
                .put(coverageIndexesCopied).put(archiveChunksExamined)
                .put(coverageIndexesExamined).put(addressesMatched)
                .put(archiveBridgeSupportClaims).put(bridgeSupportBindingsAccounted)
                .put(bridgeSupportBindingsMatched).put(sortWorkUnits).put(workUnits)
                .put(requiredWorkUnits).put(archiveReads).put(worldReads)
                .put(neighbourChunkAccesses).put(chunkTickets).put(registryLookups)
                .put(storeWrites).put(worldWrites).put(artifactLength).put(artifactSha256)
                .put(archiveCoverageRootSha256).put(archiveProofRootSha256)
                .put(archivePlanRootSha256).put(corePlanIndexRootSha256)
                .put(corePlanRootSha256).put(coreChunkIndexRootSha256)
                .put(coreReservationChunkIndexRootSha256).put(coreBasePlanRootSha256)
                .put(coreBaseChunkIndexRootSha256).put(coreBaseReceiptRootSha256)
                .put(corePhysicalSignReceiptRootSha256)
                .put(bridgeSupportExtensionPlanRootSha256)
                .put(bridgeSupportExtensionReceiptRootSha256)
                .put(bridgeSupportExtensionLimitsRootSha256)
                .put(archiveCoverageSetRootSha256).put(addressSetRootSha256)
                .put(supportIndexSetRootSha256).put(supportBindingSetRootSha256)
                .put(coverageSetRootSha256).put(limitsRootSha256).finish();
    }

    // Unlike requireOptionalRoot, gives no empty-string exemption: whatever isSha256 refuses is
    // rejected.
    private static void requireRoot(String root, String field) {
        if (!CanonicalSha256.isSha256(root)) {
            throw new IllegalArgumentException("invalid " + field);
        }
    }

    private static void requireOptionalRoot(String root, String field) {
        // The isEmpty test comes first, so an empty root is accepted as absent without reaching
        // isSha256.
        if (root == null || (!root.isEmpty() && !CanonicalSha256.isSha256(root))) {
            throw new IllegalArgumentException("invalid " + field);
        }
    }

    private static void requireDimension(String value) {
        // Same dimension rule as the entry record, applied to the receipt on its own.
        if (value == null || value.length() > 256
                || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("INVALID_ARCHIVE_SUPPORT_COVERAGE_DIMENSION");
        }
    }
}

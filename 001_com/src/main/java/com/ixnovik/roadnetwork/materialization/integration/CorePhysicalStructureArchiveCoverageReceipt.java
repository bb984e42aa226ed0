/*
 * Records the counts, work totals and SHA-256 roots of one coverage attempt, whether it was
 * accepted or rejected, and refuses construction when the numbers cannot be consistent. The
 * constructor runs three stages in order: general accounting bounds, then root formats, then, only
 * for outcome NONE, completeness checks. For NONE, every submitted chunk and index must have been
 * copied, examined and matched, and the work must equal the compiler's cost for the chunk count.
 * receiptRootSha256 feeds every component into one domain-tagged hash.
 */
package com.ixnovik.roadnetwork.materialization.integration;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/** Fixed-budget accounting root for every coverage attempt. */
public record CorePhysicalStructureArchiveCoverageReceipt(
        int budgetVersion,
        CorePhysicalStructureArchiveCoverageFailure outcome,
        String dimension,
        int archiveChunksSubmitted,
        int coverageIndexesSubmitted,
        int coverageIndexesCopied,
        int archiveChunksExamined,
        int coverageIndexesExamined,
        int addressesMatched,
        long archivePhysicalClaims,
        long physicalClaimsAccounted,
        long physicalClaimsMatched,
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
        String archiveCoverageSetRootSha256,
        String physicalPlanRootSha256,
        String manifestSetRootSha256,
        String geometryBindingRootSha256,
        String geometryPolicyRootSha256,
        String addressSetRootSha256,
        String physicalIndexSetRootSha256,
        String physicalBindingSetRootSha256,
        String coverageSetRootSha256,
        String limitsRootSha256) {
    public CorePhysicalStructureArchiveCoverageReceipt {
        Objects.requireNonNull(outcome, "outcome");
        requireDimension(dimension);
        // The counters form a chain of upper bounds: copied ≤ submitted indexes and examined ≤
        // copied. Matched addresses ≤ both examined counts, and matched claims ≤ accounted ≤
        // archive claims. Sort work ≤ work ≤ required work ≤ the hard maximum. The seven access
        // counters must be exactly zero, so no receipt can record an archive or world read, a
        // neighbour access, a ticket, a registry lookup or a write. The cap of 262144 submitted
        // chunks equals HARD_MAX_COVERAGE_INDEXES.
        if (budgetVersion != CorePhysicalStructureArchiveCoverageLimits.BUDGET_VERSION
                || archiveChunksSubmitted < 0
                || archiveChunksSubmitted > 262144
                || coverageIndexesSubmitted < 0
                || coverageIndexesSubmitted
                > CorePhysicalStructureArchiveCoverageLimits.HARD_MAX_COVERAGE_INDEXES
                || coverageIndexesCopied < 0
                || coverageIndexesCopied > coverageIndexesSubmitted
                || archiveChunksExamined < 0
                || archiveChunksExamined > archiveChunksSubmitted
                || coverageIndexesExamined < 0
                || coverageIndexesExamined > coverageIndexesCopied
                || addressesMatched < 0
                || addressesMatched > archiveChunksExamined
                || addressesMatched > coverageIndexesExamined
                || archivePhysicalClaims < 0L
                || archivePhysicalClaims
                > CorePhysicalStructureArchiveCoverageLimits.HARD_MAX_PHYSICAL_CLAIMS
                || physicalClaimsAccounted < 0L
                || physicalClaimsAccounted > archivePhysicalClaims
                || physicalClaimsMatched < 0L
                || physicalClaimsMatched > physicalClaimsAccounted
                || sortWorkUnits < 0L
                || sortWorkUnits > workUnits
                || workUnits < 0L
                || workUnits > requiredWorkUnits
                || requiredWorkUnits < 0L
                || requiredWorkUnits
                > CorePhysicalStructureArchiveCoverageLimits.HARD_MAX_WORK_UNITS
                || archiveReads != 0 || worldReads != 0
                || neighbourChunkAccesses != 0 || chunkTickets != 0
                || registryLookups != 0 || storeWrites != 0 || worldWrites != 0
                || artifactLength < 0L) {
            throw new IllegalArgumentException(
                    "INVALID_PHYSICAL_ARCHIVE_COVERAGE_RECEIPT_ACCOUNTING");
        }
        // Required roots must be accepted by CanonicalSha256.isSha256. The four plan, manifest and
        // geometry roots below are optional, so a rejected receipt may leave them empty.
        requireRoot(artifactSha256, "artifactSha256");
        requireRoot(archiveCoverageRootSha256, "archiveCoverageRootSha256");
        requireRoot(archiveProofRootSha256, "archiveProofRootSha256");
        requireRoot(archivePlanRootSha256, "archivePlanRootSha256");
        requireRoot(corePlanIndexRootSha256, "corePlanIndexRootSha256");
        requireRoot(corePlanRootSha256, "corePlanRootSha256");
        requireRoot(archiveCoverageSetRootSha256, "archiveCoverageSetRootSha256");
        requireOptionalRoot(physicalPlanRootSha256, "physicalPlanRootSha256");
        requireOptionalRoot(manifestSetRootSha256, "manifestSetRootSha256");
        requireOptionalRoot(geometryBindingRootSha256, "geometryBindingRootSha256");
        requireOptionalRoot(geometryPolicyRootSha256, "geometryPolicyRootSha256");
        requireRoot(addressSetRootSha256, "addressSetRootSha256");
        requireRoot(physicalIndexSetRootSha256, "physicalIndexSetRootSha256");
        requireRoot(physicalBindingSetRootSha256, "physicalBindingSetRootSha256");
        requireRoot(coverageSetRootSha256, "coverageSetRootSha256");
        requireRoot(limitsRootSha256, "limitsRootSha256");
        // An accepted receipt must be complete. For example, with 3 chunks submitted there must be
        // 3 indexes submitted, copied and examined, 3 chunks examined and 3 addresses matched. All
        // archive claims must be both accounted and matched, all four optional roots filled, and
        // workUnits equal to requiredWorkUnits(3). Rejected receipts skip this block and need only
        // satisfy the bounds above.
        if (outcome == CorePhysicalStructureArchiveCoverageFailure.NONE
                && (archiveChunksSubmitted < 1
                || coverageIndexesSubmitted != archiveChunksSubmitted
                || coverageIndexesCopied != coverageIndexesSubmitted
                || archiveChunksExamined != archiveChunksSubmitted
                || coverageIndexesExamined != coverageIndexesSubmitted
                || addressesMatched != archiveChunksSubmitted
                || physicalClaimsAccounted != archivePhysicalClaims
                || physicalClaimsMatched != archivePhysicalClaims
                || physicalPlanRootSha256.isEmpty()
                || manifestSetRootSha256.isEmpty()
                || geometryBindingRootSha256.isEmpty()
                || geometryPolicyRootSha256.isEmpty()
                || workUnits != requiredWorkUnits
                || requiredWorkUnits
                != CorePhysicalStructureArchiveCoverageCompiler.requiredWorkUnits(
                archiveChunksSubmitted))) {
            throw new IllegalArgumentException(
                    "INCOMPLETE_ACCEPTED_PHYSICAL_ARCHIVE_COVERAGE_RECEIPT");
        }
    }

    /**
     * Puts every component in declaration order under a fixed domain tag. The outcome enters by
     * its enum name, so the root depends on the constant's name, not its ordinal.
     */
    public String receiptRootSha256() {
        return new CanonicalSha256(
                "dtc-road-network:core-physical-structure-archive-coverage-receipt:v1")
                .put(budgetVersion).put(outcome.name()).put(dimension)
                .put(archiveChunksSubmitted).put(coverageIndexesSubmitted)
                .put(coverageIndexesCopied).put(archiveChunksExamined)
                .put(coverageIndexesExamined).put(addressesMatched)
                .put(archivePhysicalClaims).put(physicalClaimsAccounted)
                .put(physicalClaimsMatched).put(sortWorkUnits).put(workUnits)
                .put(requiredWorkUnits).put(archiveReads).put(worldReads)
                .put(neighbourChunkAccesses).put(chunkTickets).put(registryLookups)
                .put(storeWrites).put(worldWrites).put(artifactLength)
                .put(artifactSha256).put(archiveCoverageRootSha256)
                .put(archiveProofRootSha256).put(archivePlanRootSha256)
                .put(corePlanIndexRootSha256).put(corePlanRootSha256)
                .put(archiveCoverageSetRootSha256).put(physicalPlanRootSha256)
                .put(manifestSetRootSha256).put(geometryBindingRootSha256)
                .put(geometryPolicyRootSha256).put(addressSetRootSha256)
                .put(physicalIndexSetRootSha256).put(physicalBindingSetRootSha256)
                .put(coverageSetRootSha256).put(limitsRootSha256).finish();
    }

    /**
     * Used for roots that every receipt must carry, whatever its outcome.
     */
    private static void requireRoot(String value, String name) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid " + name);
        }
    }

    private static void requireOptionalRoot(String value, String name) {
        // Since && binds tighter than ||, null is always rejected, the empty string is accepted,
        // and any non-empty value must pass isSha256.
        if (value == null || !value.isEmpty() && !CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid " + name);
        }
    }

    private static void requireDimension(String dimension) {
        // Requires a lowercase namespace, exactly one colon, then a path that may also contain
        // slashes, such as "ns:some/path", at most 256 characters in all. The length test runs
        // before the regex, and matches must cover the whole string.
        if (dimension == null || dimension.length() > 256
                || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException(
                    "INVALID_PHYSICAL_ARCHIVE_COVERAGE_DIMENSION");
        }
    }
}

/*
 * Ties a prepared-chunk work archive, as described by its receipt, to a verified prepared chunk
 * write coverage set, and seals both under two digests. issue forwards to the private constructor,
 * guarded by an IssueProof sealed to the compiler's ArchiveCoverageIssueProof. The constructor
 * checks the receipt against the limits, then checks that each plan, index, bridge-support and
 * nested set root in the receipt equals the coverage set's. It then computes coverageRootSha256
 * from the receipt and set and folds that into rootSha256. The bridge-support and physical
 * structure coverages read this object's counts, artifact data and roots to bind themselves to it.
 */
package com.ixnovik.roadnetwork.materialization.integration;

import com.ixnovik.roadnetwork.materialization.core.coverage.VerifiedCorePreparedChunkWriteCoverageSet;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/**
 * Inert full-archive coverage bound to a verified prepared chunk write coverage set.
 * <p>
 * Trusted-capture only. It is not source-authenticated, safety-verified, world-access-
 * authorized, loading-authorized, persistence-authorized, publication-
 * authorized or materialization-authorized.
 */
public final class VerifiedCorePreparedChunkWorkArchiveCoverage {

    /**
     * Hashed into rootSha256 only; calculateCoverageRoot uses its own literal 1 and does not
     * follow this constant.
     */
    public static final int FORMAT_VERSION = 1;

    private final CorePreparedChunkWorkArchiveCoverageLimits limits;
    private final CorePreparedChunkWorkArchiveCoverageReceipt receipt;
    private final VerifiedCorePreparedChunkWriteCoverageSet coverageSet;
    /**
     * Digest of the receipt fields and set roots from calculateCoverageRoot; later coverages
     * require their receipts to repeat it.
     */
    private final String coverageRootSha256;
    /**
     * Outer digest over coverageRootSha256, the receipt root, the set's proof root and eleven
     * fixed flags.
     */
    private final String rootSha256;

    private VerifiedCorePreparedChunkWorkArchiveCoverage(
            IssueProof issueProof,
            CorePreparedChunkWorkArchiveCoverageLimits limits,
            CorePreparedChunkWorkArchiveCoverageReceipt receipt,
            VerifiedCorePreparedChunkWriteCoverageSet coverageSet) {
        // Checked for null and discarded; the sealed proof type is what limits callers of issue.
        Objects.requireNonNull(issueProof, "issueProof");
        this.limits = Objects.requireNonNull(limits, "limits");
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        this.coverageSet = Objects.requireNonNull(coverageSet, "coverageSet");
        // The receipt must report no failure, be bound to these limits and stay within the byte,
        // slice and work caps. Its expected and archive address roots must be equal. The set must
        // use exactly limits.setCoverageLimits(). Chunk and claim counts, the vehicle flag and
        // every listed root must equal the set's values. Because archivePlanRootSha256 and
        // preparedPlanRootSha256 are both compared with the set's prepared plan root, they must
        // also be equal to each other. The set must require trusted capture and must not itself
        // claim archive coverage or any authority.
        if (receipt.outcome() != CorePreparedChunkWorkArchiveCoverageFailure.NONE
                || !receipt.limitsRootSha256().equals(limits.rootSha256())
                || receipt.artifactLength() > limits.maxArchiveBytes()
                || receipt.archiveIndexBytes() > limits.maxArchiveIndexBytes()
                || receipt.payloadBytes() > limits.maxPayloadBytes()
                || receipt.largestSliceBytes() > limits.maxSliceBytes()
                || receipt.requiredWorkUnits() > limits.maxWorkUnits()
                || !receipt.expectedAddressRootSha256()
                .equals(receipt.archiveAddressRootSha256())
                || !coverageSet.limits().equals(limits.setCoverageLimits())
                || receipt.coreChunksSubmitted() != coverageSet.chunkCount()
                || receipt.coreClaimsSubmitted() != coverageSet.totalClaims()
                || receipt.coreVehicleCapable()
                != coverageSet.coreVehicleCapable()
                || !receipt.archivePlanRootSha256()
                .equals(coverageSet.preparedPlanRootSha256())
                || !receipt.preparedPlanRootSha256()
                .equals(coverageSet.preparedPlanRootSha256())
                || !receipt.materialPaletteRootSha256()
                .equals(coverageSet.materialPaletteRootSha256())
                || !receipt.corePlanIndexRootSha256()
                .equals(coverageSet.corePlanIndexRootSha256())
                || !receipt.corePlanRootSha256()
                .equals(coverageSet.corePlanRootSha256())
                || !receipt.coreChunkIndexRootSha256()
                .equals(coverageSet.coreChunkIndexRootSha256())
                || !receipt.coreReservationChunkIndexRootSha256()
                .equals(coverageSet.coreReservationChunkIndexRootSha256())
                || !receipt.coreBasePlanRootSha256()
                .equals(coverageSet.coreBasePlanRootSha256())
                || !receipt.coreBaseChunkIndexRootSha256()
                .equals(coverageSet.coreBaseChunkIndexRootSha256())
                || !receipt.coreBaseReceiptRootSha256()
                .equals(coverageSet.coreBaseReceiptRootSha256())
                || !receipt.corePhysicalSignReceiptRootSha256()
                .equals(coverageSet.corePhysicalSignReceiptRootSha256())
                || !receipt.bridgeSupportExtensionPlanRootSha256()
                .equals(coverageSet.bridgeSupportExtensionPlanRootSha256())
                || !receipt.bridgeSupportExtensionReceiptRootSha256()
                .equals(coverageSet.bridgeSupportExtensionReceiptRootSha256())
                || !receipt.bridgeSupportExtensionLimitsRootSha256()
                .equals(coverageSet.bridgeSupportExtensionLimitsRootSha256())
                || !receipt.nestedSetReceiptRootSha256()
                .equals(coverageSet.receipt().receiptRootSha256())
                || !receipt.nestedCoverageSetRootSha256()
                .equals(coverageSet.coverageSetRootSha256())
                || !receipt.nestedSetProofRootSha256()
                .equals(coverageSet.rootSha256())
                || !coverageSet.trustedCaptureRequired()
                || coverageSet.archiveCoverageVerified()
                || coverageSet.sourceAuthenticated()
                || coverageSet.safetyVerified()
                || coverageSet.worldAccessAuthorized()
                || coverageSet.chunkLoadingAuthorized()
                || coverageSet.persistenceAuthorized()
                || coverageSet.publicationAuthorized()
                || coverageSet.materializationAuthorized()) {
            throw new IllegalArgumentException(
                    "INVALID_VERIFIED_ARCHIVE_COVERAGE_INPUT");
        }
        // Computed only after every check has passed, so a rejected input never yields a root.
        this.coverageRootSha256 = calculateCoverageRoot(receipt, coverageSet);
        // Three true then eight false, matching the counts of true and false flag accessors below;
        // the inner coverage root comes before the receipt and set roots.
        this.rootSha256 = new CanonicalSha256(
                "dtc-road-network:verified-core-prepared-chunk-work-archive-coverage:v1")
                .put((long) FORMAT_VERSION)
                .put(coverageRootSha256)
                .put(receipt.receiptRootSha256())
                .put(coverageSet.rootSha256())
                .put(true)
                .put(true)
                .put(true)
                .put(false)
                .put(false)
                .put(false)
                .put(false)
                .put(false)
                .put(false)
                .put(false)
                .put(false)
                .finish();
    }

    /**
     * Package-private, so only code in this package holding an ArchiveCoverageIssueProof can
     * create instances.
     */
    static VerifiedCorePreparedChunkWorkArchiveCoverage issue(
            IssueProof issueProof,
            CorePreparedChunkWorkArchiveCoverageLimits limits,
            CorePreparedChunkWorkArchiveCoverageReceipt receipt,
            VerifiedCorePreparedChunkWriteCoverageSet coverageSet) {
        return new VerifiedCorePreparedChunkWorkArchiveCoverage(
                issueProof,
                limits,
                receipt,
                coverageSet);
    }

    /**
     * Static and package-private, so the same root can be computed apart from construction. It
     * hashes fields the constructor does not compare, such as dimension, processed prefix root,
     * core limits root and the work-unit split. It does not hash the receipt's own root or
     * outcome.
     */
    static String calculateCoverageRoot(
            CorePreparedChunkWorkArchiveCoverageReceipt receipt,
            VerifiedCorePreparedChunkWriteCoverageSet coverageSet) {
        Objects.requireNonNull(receipt, "receipt");
        Objects.requireNonNull(coverageSet, "coverageSet");
        // The sequence of puts fixes the value; adding, dropping or reordering a field changes
        // every coverage root, and the literal 1L stays even if FORMAT_VERSION changes.
        return new CanonicalSha256(
                "dtc-road-network:core-prepared-chunk-work-archive-coverage:v1")
                .put(1L)
                .put(receipt.dimension())
                .put(receipt.artifactSha256())
                .put(receipt.artifactLength())
                .put(receipt.archiveIndexBytes())
                .put(receipt.payloadBytes())
                .put(receipt.archivePlanRootSha256())
                .put(receipt.corePlanIndexRootSha256())
                .put(receipt.corePlanRootSha256())
                .put(receipt.coreChunkIndexRootSha256())
                .put(receipt.coreReservationChunkIndexRootSha256())
                .put(receipt.coreBasePlanRootSha256())
                .put(receipt.coreBaseChunkIndexRootSha256())
                .put(receipt.coreBaseReceiptRootSha256())
                .put(receipt.corePhysicalSignReceiptRootSha256())
                .put(receipt.bridgeSupportExtensionPlanRootSha256())
                .put(receipt.bridgeSupportExtensionReceiptRootSha256())
                .put(receipt.bridgeSupportExtensionLimitsRootSha256())
                .put(receipt.coreLimitsRootSha256())
                .put(receipt.expectedAddressRootSha256())
                .put(receipt.archiveAddressRootSha256())
                .put(receipt.processedPrefixRootSha256())
                .put(receipt.coreChunksSubmitted())
                .put(receipt.coreClaimsSubmitted())
                .put(receipt.preparedPlanRootSha256())
                .put(receipt.materialPaletteRootSha256())
                .put(receipt.requiredLocalComparisonWorkUnits())
                .put(receipt.requiredSetCompilationWorkUnits())
                .put(receipt.requiredWorkUnits())
                .put(coverageSet.coverageSetRootSha256())
                .put(coverageSet.rootSha256())
                .put(receipt.limitsRootSha256())
                .finish();
    }

    public int formatVersion() { return FORMAT_VERSION; }
    public CorePreparedChunkWorkArchiveCoverageLimits limits() {
        return limits;
    }
    public CorePreparedChunkWorkArchiveCoverageReceipt receipt() {
        return receipt;
    }
    public VerifiedCorePreparedChunkWriteCoverageSet coverageSet() {
        return coverageSet;
    }
    /**
     * Taken from the receipt, which the constructor matched to the set's chunk count; the
     * structure coverages compare their own chunk counts with this value.
     */
    public int chunkCount() { return receipt.coreChunksSubmitted(); }
    public long totalClaims() { return receipt.coreClaimsSubmitted(); }
    public String artifactSha256() { return receipt.artifactSha256(); }
    public long artifactLength() { return receipt.artifactLength(); }
    public String archivePlanRootSha256() {
        return receipt.archivePlanRootSha256();
    }
    public String corePlanRootSha256() { return receipt.corePlanRootSha256(); }
    public String corePlanIndexRootSha256() {
        return receipt.corePlanIndexRootSha256();
    }
    /**
     * Comes from the set rather than the receipt; the constructor proved the receipt's
     * nestedCoverageSetRootSha256 equal to it.
     */
    public String coverageSetRootSha256() {
        return coverageSet.coverageSetRootSha256();
    }
    public String coverageRootSha256() { return coverageRootSha256; }
    public String rootSha256() { return rootSha256; }
    /**
     * Constant answers; the three true ones and eight false ones match the fixed booleans hashed
     * into rootSha256.
     */
    public boolean trustedCaptureRequired() { return true; }
    public boolean archiveArtifactVerified() { return true; }
    public boolean archiveCoverageVerified() { return true; }
    public boolean sourceAuthenticated() { return false; }
    public boolean legacyPreflightUsed() { return false; }
    public boolean safetyVerified() { return false; }
    public boolean worldAccessAuthorized() { return false; }
    public boolean chunkLoadingAuthorized() { return false; }
    public boolean persistenceAuthorized() { return false; }
    public boolean publicationAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }

    /**
     * Sealed so that only the compiler's ArchiveCoverageIssueProof can be supplied to issue.
     */
    sealed interface IssueProof permits
            CorePreparedChunkWorkArchiveCoverageCompiler
                    .ArchiveCoverageIssueProof {
    }
}

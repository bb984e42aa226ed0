/*
 * Checks per-chunk bridge-support structure entries against an already built archive coverage and
 * seals them into one immutable value with a single digest. The only way in is issue, whose
 * IssueProof type is sealed to the compiler's CoverageIssueProof. The constructor cross-checks
 * receipt, limits and archive coverage. It then requires strictly ascending entries whose claim
 * counts add up to the receipt total, and only then hashes everything into rootSha256. entry
 * searches that sorted list, and the flag accessors return constants.
 */
package com.ixnovik.roadnetwork.materialization.integration;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Inert archive-to-core coverage retaining complete per-chunk structure support.
 * <p>
 * Trusted-capture only. This final coverage projection is immutable, canonical,
 * artifact-bound, archive-bound and fail-closed. It does not
 * authenticate source identity, runtime identity, safety, world access, loading,
 * persistence, publication or materialization.
 */
public final class VerifiedCoreBridgeSupportArchiveStructureCoverage {

    /**
     * Hashed first into rootSha256, so changing it changes every root even for identical inputs.
     */
    public static final int FORMAT_VERSION = 1;

    private final CoreBridgeSupportArchiveStructureCoverageLimits limits;
    private final CoreBridgeSupportArchiveStructureCoverageReceipt receipt;
    private final VerifiedCorePreparedChunkWorkArchiveCoverage archiveCoverage;
    private final List<CoreBridgeSupportArchiveStructureCoverageEntry> entries;
    private final String rootSha256;

    private VerifiedCoreBridgeSupportArchiveStructureCoverage(
            IssueProof issueProof,
            CoreBridgeSupportArchiveStructureCoverageLimits limits,
            CoreBridgeSupportArchiveStructureCoverageReceipt receipt,
            VerifiedCorePreparedChunkWorkArchiveCoverage archiveCoverage,
            List<CoreBridgeSupportArchiveStructureCoverageEntry> entries) {
        // The proof is only checked for null and is not kept; its sealed type is what limits who
        // can call issue.
        Objects.requireNonNull(issueProof, "issueProof");
        this.limits = Objects.requireNonNull(limits, "limits");
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        this.archiveCoverage = Objects.requireNonNull(archiveCoverage, "archiveCoverage");
        // Later checks and the binary search see only this copy, so later changes to the caller's
        // list cannot reach it; List.copyOf also throws on a null element.
        this.entries = List.copyOf(Objects.requireNonNull(entries, "entries"));
        // One combined gate: the receipt must report no failure, carry the root of these exact
        // limits and stay within every cap. Its chunk count must equal both the entry count and
        // the archive's chunk count. Its claim total, artifact hash and length, and three archive
        // roots must equal archiveCoverage's. The archive must claim artifact and coverage
        // verification and deny every authorization. Any mismatch throws the same message, which
        // does not say which check failed.
        if (receipt.outcome() != CoreBridgeSupportArchiveStructureCoverageFailure.NONE
                || !receipt.limitsRootSha256().equals(limits.rootSha256())
                || receipt.coverageIndexesCopied() > limits.maxCoverageIndexesCopied()
                || receipt.archiveBridgeSupportClaims() > limits.maxBridgeSupportBindings()
                || receipt.requiredWorkUnits() > limits.maxWorkUnits()
                || receipt.archiveChunksSubmitted() != entries.size()
                || receipt.archiveChunksSubmitted() != archiveCoverage.chunkCount()
                || receipt.archiveBridgeSupportClaims()
                != archiveCoverage.coverageSet().bridgeSupportClaims()
                || !receipt.artifactSha256().equals(archiveCoverage.artifactSha256())
                || receipt.artifactLength() != archiveCoverage.artifactLength()
                || !receipt.archiveCoverageRootSha256()
                .equals(archiveCoverage.coverageRootSha256())
                || !receipt.archiveProofRootSha256().equals(archiveCoverage.rootSha256())
                || !receipt.archiveCoverageSetRootSha256()
                .equals(archiveCoverage.coverageSetRootSha256())
                || !archiveCoverage.archiveArtifactVerified()
                || !archiveCoverage.archiveCoverageVerified()
                || archiveCoverage.sourceAuthenticated()
                || archiveCoverage.safetyVerified()
                || archiveCoverage.worldAccessAuthorized()
                || archiveCoverage.chunkLoadingAuthorized()
                || archiveCoverage.persistenceAuthorized()
                || archiveCoverage.publicationAuthorized()
                || archiveCoverage.materializationAuthorized()) {
            throw new IllegalArgumentException(
                    "INVALID_VERIFIED_ARCHIVE_SUPPORT_COVERAGE_INPUT");
        }
        // Strictly ascending by the entries' compareTo, so a duplicate (result 0) fails as well as
        // a swapped pair; an empty list leaves claims at 0, which the receipt must then match.
        CoreBridgeSupportArchiveStructureCoverageEntry previous = null;
        long claims = 0;
        for (CoreBridgeSupportArchiveStructureCoverageEntry entry : entries) {
            if (previous != null && previous.compareTo(entry) >= 0) {
                throw new IllegalArgumentException(
                        "NON_CANONICAL_ARCHIVE_SUPPORT_COVERAGE_ENTRIES");
            }
            // addExact throws ArithmeticException on long overflow instead of wrapping to a sum
            // that might match by chance.
            claims = Math.addExact(claims, entry.bridgeSupportClaimCount());
            previous = entry;
        }
        // For entries with 2, 0 and 3 claims the sum is 5, so the receipt must state exactly 5
        // bridge-support claims.
        if (claims != receipt.archiveBridgeSupportClaims()) {
            throw new IllegalArgumentException(
                    "ARCHIVE_SUPPORT_COVERAGE_ENTRY_AGGREGATE_MISMATCH");
        }
        // The label keeps this digest apart from others built with the same helper; the order of
        // the puts defines the root.
        CanonicalSha256 digest = new CanonicalSha256(
                "dtc-road-network:verified-core-bridge-support-archive-structure-coverage:v1")
                .put((long) FORMAT_VERSION)
                .put(receipt.receiptRootSha256())
                .put(archiveCoverage.rootSha256())
                .put(entries.size());
        // Entry roots follow their count in list order, so the canonical order checked above is
        // part of the hash.
        entries.forEach(entry -> digest.put(entry.rootSha256()));
        // Four true then eight false, the same counts as the true and false flag accessors below;
        // being constants, they tie the root to that fixed claim set.
        rootSha256 = digest
                .put(true).put(true).put(true).put(true)
                .put(false).put(false).put(false).put(false)
                .put(false).put(false).put(false).put(false)
                .finish();
    }

    static VerifiedCoreBridgeSupportArchiveStructureCoverage issue(
            IssueProof issueProof,
            CoreBridgeSupportArchiveStructureCoverageLimits limits,
            CoreBridgeSupportArchiveStructureCoverageReceipt receipt,
            VerifiedCorePreparedChunkWorkArchiveCoverage archiveCoverage,
            List<CoreBridgeSupportArchiveStructureCoverageEntry> entries) {
        return new VerifiedCoreBridgeSupportArchiveStructureCoverage(
                issueProof,
                limits,
                receipt,
                archiveCoverage,
                entries);
    }

    public int formatVersion() { return FORMAT_VERSION; }
    public CoreBridgeSupportArchiveStructureCoverageLimits limits() { return limits; }
    public CoreBridgeSupportArchiveStructureCoverageReceipt receipt() { return receipt; }
    public VerifiedCorePreparedChunkWorkArchiveCoverage archiveCoverage() {
        return archiveCoverage;
    }
    public List<CoreBridgeSupportArchiveStructureCoverageEntry> entries() {
        return entries;
    }
    /**
     * Compares dimension first, then chunk; it finds the right entry only while the order the
     * constructor enforced through compareTo sorts the same way. Null arguments throw before
     * searching.
     */
    public Optional<CoreBridgeSupportArchiveStructureCoverageEntry> entry(
            String dimension,
            ChunkKey chunk) {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(chunk, "chunk");
        int low = 0;
        int high = entries.size() - 1;
        while (low <= high) {
            // The unsigned shift keeps the midpoint right even if low plus high passes
            // Integer.MAX_VALUE.
            int middle = (low + high) >>> 1;
            CoreBridgeSupportArchiveStructureCoverageEntry candidate = entries.get(middle);
            int compare = candidate.dimension().compareTo(dimension);
            if (compare == 0) {
                compare = candidate.chunk().compareTo(chunk);
            }
            if (compare < 0) low = middle + 1;
            else if (compare > 0) high = middle - 1;
            else return Optional.of(candidate);
        }
        // Also reached at once for an empty list, where high starts at -1.
        return Optional.empty();
    }
    public int chunkCount() { return entries.size(); }
    /**
     * Taken from the receipt, which the constructor proved equals the sum of the entries' claim
     * counts.
     */
    public long bridgeSupportClaimCount() {
        return receipt.archiveBridgeSupportClaims();
    }
    public String artifactSha256() { return receipt.artifactSha256(); }
    public long artifactLength() { return receipt.artifactLength(); }
    public String rootSha256() { return rootSha256; }
    public boolean trustedCaptureRequired() { return true; }
    public boolean archiveArtifactVerified() { return true; }
    public boolean archiveCoverageVerified() { return true; }
    public boolean bridgeSupportStructureCoverageVerified() { return true; }
    public boolean sourceAuthenticated() { return false; }
    public boolean runtimeWorldIdentityVerified() { return false; }
    public boolean safetyVerified() { return false; }
    public boolean worldAccessAuthorized() { return false; }
    public boolean chunkLoadingAuthorized() { return false; }
    public boolean persistenceAuthorized() { return false; }
    public boolean publicationAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }

    /**
     * Sealed so that only the compiler's CoverageIssueProof can be passed, keeping issue unusable
     * without one.
     */
    sealed interface IssueProof permits
            CoreBridgeSupportArchiveStructureCoverageCompiler.CoverageIssueProof {
    }
}

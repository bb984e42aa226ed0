/*
 * Binds per-chunk physical structure entries to a verified prepared-chunk archive coverage and
 * seals the result into one immutable value with a digest root. issue is the only entry point; it
 * takes an IssueProof that only the compiler's CoverageIssueProof can implement, and forwards
 * everything to the constructor. The constructor rejects any receipt that disagrees with the
 * limits or the archive coverage. It rejects entries that are not strictly ascending or whose
 * physical claims do not sum to the receipt. It then hashes the result into rootSha256. Lookups by
 * dimension and chunk binary-search the same sorted list.
 */
package com.ixnovik.roadnetwork.materialization.integration;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Inert archive-to-core coverage retaining complete per-chunk physical evidence.
 * <p>
 * Trusted-capture only. It is immutable, canonical,
 * artifact-bound, archive-bound and fail-closed. It is not source-authenticated,
 * safety-verified, world-access-authorized, loading-authorized, persistence-
 * authorized, publication-authorized or materialization-authorized.
 */
public final class VerifiedCorePhysicalStructureArchiveCoverage {

    /**
     * First value in the rootSha256 digest, so a new version gives new roots for the same inputs.
     */
    public static final int FORMAT_VERSION = 1;

    private final CorePhysicalStructureArchiveCoverageLimits limits;
    private final CorePhysicalStructureArchiveCoverageReceipt receipt;
    private final VerifiedCorePreparedChunkWorkArchiveCoverage archiveCoverage;
    /**
     * Immutable and held in the strict ascending order the constructor checks, which entry relies
     * on.
     */
    private final List<CorePhysicalStructureArchiveCoverageEntry> entries;
    private final String rootSha256;

    private VerifiedCorePhysicalStructureArchiveCoverage(
            IssueProof issueProof,
            CorePhysicalStructureArchiveCoverageLimits limits,
            CorePhysicalStructureArchiveCoverageReceipt receipt,
            VerifiedCorePreparedChunkWorkArchiveCoverage archiveCoverage,
            List<CorePhysicalStructureArchiveCoverageEntry> entries) {
        // Only the proof's presence is checked and it is dropped afterwards; its sealed type alone
        // restricts callers.
        Objects.requireNonNull(issueProof, "issueProof");
        this.limits = Objects.requireNonNull(limits, "limits");
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        this.archiveCoverage = Objects.requireNonNull(archiveCoverage, "archiveCoverage");
        // Copied before any check, so the checks, the count and the search all use one list that
        // the caller can no longer change; null elements make List.copyOf throw.
        this.entries = List.copyOf(Objects.requireNonNull(entries, "entries"));
        // Rejects a failed receipt, a receipt bound to other limits, and counts above the copy,
        // physical-claim or work-unit caps. The receipt's chunk count must match both the entries
        // and archiveCoverage, and its physical claims must match the coverage set's physical
        // structure claims. Artifact hash and length and three archive roots must also agree.
        // archiveCoverage must report artifact and coverage verification and keep every authority
        // flag false. All failures share one message.
        if (receipt.outcome() != CorePhysicalStructureArchiveCoverageFailure.NONE
                || !receipt.limitsRootSha256().equals(limits.rootSha256())
                || receipt.coverageIndexesCopied() > limits.maxCoverageIndexesCopied()
                || receipt.archivePhysicalClaims() > limits.maxPhysicalClaims()
                || receipt.requiredWorkUnits() > limits.maxWorkUnits()
                || receipt.archiveChunksSubmitted() != entries.size()
                || receipt.archiveChunksSubmitted() != archiveCoverage.chunkCount()
                || receipt.archivePhysicalClaims()
                != archiveCoverage.coverageSet().physicalStructureClaims()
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
                    "INVALID_VERIFIED_PHYSICAL_ARCHIVE_COVERAGE_INPUT");
        }
        // A compareTo result of 0 or more against the previous entry rejects both duplicates and
        // disorder; for an empty list the total stays 0.
        CorePhysicalStructureArchiveCoverageEntry previousEntry = null;
        long physicalClaims = 0;
        for (CorePhysicalStructureArchiveCoverageEntry entry : entries) {
            if (previousEntry != null && previousEntry.compareTo(entry) >= 0) {
                throw new IllegalArgumentException(
                        "NON_CANONICAL_PHYSICAL_ARCHIVE_COVERAGE_ENTRIES");
            }
            // Throws ArithmeticException rather than letting a long overflow wrap into a matching
            // total.
            physicalClaims = Math.addExact(
                    physicalClaims,
                    entry.physicalClaimCount());
            previousEntry = entry;
        }
        // Entries with 4 and 1 physical claims sum to 5, so a receipt stating 6 is refused here
        // even though every earlier check passed.
        if (physicalClaims != receipt.archivePhysicalClaims()) {
            throw new IllegalArgumentException(
                    "PHYSICAL_ARCHIVE_COVERAGE_ENTRY_AGGREGATE_MISMATCH");
        }
        // Domain label plus version, receipt root, archive proof root and entry count start the
        // digest; put order fixes the resulting root.
        CanonicalSha256 digest = new CanonicalSha256(
                "dtc-road-network:verified-core-physical-structure-archive-coverage:v1")
                .put((long) FORMAT_VERSION)
                .put(receipt.receiptRootSha256())
                .put(archiveCoverage.rootSha256())
                .put(entries.size());
        // Entry roots are hashed in canonical order, so the same entries in another order could
        // not give the same root.
        for (CorePhysicalStructureArchiveCoverageEntry entry : entries) {
            digest.put(entry.rootSha256());
        }
        // Four true then eight false, matching the counts of true and false flag accessors below;
        // they are fixed, so they add the same bytes to every root.
        rootSha256 = digest
                .put(true)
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

    static VerifiedCorePhysicalStructureArchiveCoverage issue(
            IssueProof issueProof,
            CorePhysicalStructureArchiveCoverageLimits limits,
            CorePhysicalStructureArchiveCoverageReceipt receipt,
            VerifiedCorePreparedChunkWorkArchiveCoverage archiveCoverage,
            List<CorePhysicalStructureArchiveCoverageEntry> entries) {
        return new VerifiedCorePhysicalStructureArchiveCoverage(
                issueProof,
                limits,
                receipt,
                archiveCoverage,
                entries);
    }

    public int formatVersion() {
        return FORMAT_VERSION;
    }

    public CorePhysicalStructureArchiveCoverageLimits limits() {
        return limits;
    }

    public CorePhysicalStructureArchiveCoverageReceipt receipt() {
        return receipt;
    }

    public VerifiedCorePreparedChunkWorkArchiveCoverage archiveCoverage() {
        return archiveCoverage;
    }

    public List<CorePhysicalStructureArchiveCoverageEntry> entries() {
        return entries;
    }

    /**
     * Orders by dimension, then chunk; this finds an entry only while the entries' compareTo,
     * enforced in the constructor, sorts the same way. Null arguments throw first.
     */
    public Optional<CorePhysicalStructureArchiveCoverageEntry> entry(
            String dimension,
            ChunkKey chunk) {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(chunk, "chunk");
        int low = 0;
        int high = entries.size() - 1;
        while (low <= high) {
            // The unsigned shift stays correct when low plus high exceeds Integer.MAX_VALUE.
            int middle = (low + high) >>> 1;
            CorePhysicalStructureArchiveCoverageEntry entry = entries.get(middle);
            int comparison = entry.dimension().compareTo(dimension);
            if (comparison == 0) {
                comparison = entry.chunk().compareTo(chunk);
            }
            if (comparison < 0) low = middle + 1;
            else if (comparison > 0) high = middle - 1;
            else return Optional.of(entry);
        }
        // Returned straight away for an empty list because high starts at -1.
        return Optional.empty();
    }

    public int chunkCount() {
        return entries.size();
    }

    /**
     * From the receipt, proved in the constructor to equal the sum of the entries' physical
     * claims.
     */
    public long physicalClaimCount() {
        return receipt.archivePhysicalClaims();
    }

    public String artifactSha256() {
        return receipt.artifactSha256();
    }

    public long artifactLength() {
        return receipt.artifactLength();
    }

    public String rootSha256() {
        return rootSha256;
    }

    public boolean trustedCaptureRequired() {
        return true;
    }

    public boolean archiveArtifactVerified() {
        return true;
    }

    public boolean archiveCoverageVerified() {
        return true;
    }

    public boolean physicalStructureCoverageVerified() {
        return true;
    }

    public boolean sourceAuthenticated() {
        return false;
    }

    public boolean runtimeWorldIdentityVerified() {
        return false;
    }

    public boolean safetyVerified() {
        return false;
    }

    public boolean worldAccessAuthorized() {
        return false;
    }

    public boolean chunkLoadingAuthorized() {
        return false;
    }

    public boolean persistenceAuthorized() {
        return false;
    }

    public boolean publicationAuthorized() {
        return false;
    }

    public boolean materializationAuthorized() {
        return false;
    }

    /**
     * Sealed to the compiler's CoverageIssueProof, so only that type can satisfy issue.
     */
    sealed interface IssueProof permits
            CorePhysicalStructureArchiveCoverageCompiler.CoverageIssueProof {
    }
}

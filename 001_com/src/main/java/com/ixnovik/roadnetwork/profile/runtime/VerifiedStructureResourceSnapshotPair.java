/*
 * Immutable binding of a structure profile snapshot and a reusable template snapshot to one reload
 * revision and to the roots of the two statuses they came from. The constructor is private and
 * needs an IssueProof. The only type that proof permits can be built only inside
 * StructureResourceSnapshotPairCompiler, so calling issue from that compiler is the single way to
 * get an instance. The root hash is fixed at construction and covers every stored value. Accessors
 * return the stored references as they are.
 */
package com.ixnovik.roadnetwork.profile.runtime;

import com.ixnovik.roadnetwork.foreign.VerifiedReusableStructureTemplateSnapshot;
import com.ixnovik.roadnetwork.profile.VerifiedStructureProfileSnapshot;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

public final class VerifiedStructureResourceSnapshotPair {
    /**
     * Sealed to the compiler's nested class, so no other code can implement it.
     */
    sealed interface IssueProof permits StructureResourceSnapshotPairCompiler.PairIssueProof {}

    private final long reloadRevision;
    private final VerifiedStructureProfileSnapshot exactProfiles;
    private final VerifiedReusableStructureTemplateSnapshot reusableTemplates;
    private final String exactStatusRootSha256;
    private final String reusableStatusRootSha256;
    private final String rootSha256;

    private VerifiedStructureResourceSnapshotPair(
            IssueProof proof, long reloadRevision, VerifiedStructureProfileSnapshot exactProfiles,
            VerifiedReusableStructureTemplateSnapshot reusableTemplates,
            String exactStatusRootSha256, String reusableStatusRootSha256) {
        Objects.requireNonNull(proof, "proof");
        // The revision must be at least 1 and both status roots must be SHA-256 text, checked
        // before the snapshots' null checks; for example revision 0 is rejected here.
        if (reloadRevision < 1L || !CanonicalSha256.isSha256(exactStatusRootSha256)
                || !CanonicalSha256.isSha256(reusableStatusRootSha256)) {
            throw new IllegalArgumentException("INVALID_STRUCTURE_RESOURCE_SNAPSHOT_PAIR_BINDING");
        }
        this.reloadRevision = reloadRevision;
        this.exactProfiles = Objects.requireNonNull(exactProfiles, "exactProfiles");
        this.reusableTemplates = Objects.requireNonNull(reusableTemplates, "reusableTemplates");
        this.exactStatusRootSha256 = exactStatusRootSha256;
        this.reusableStatusRootSha256 = reusableStatusRootSha256;
        // The order is revision, exact status root, reusable status root, then each snapshot's
        // root, under a versioned domain; changing it changes every pair root and therefore every
        // result root built from it.
        this.rootSha256 = new CanonicalSha256("dtc-road-network:structure-resource-snapshot-pair:v1")
                .put(reloadRevision)
                .put(exactStatusRootSha256).put(reusableStatusRootSha256)
                .put(exactProfiles.rootSha256()).put(reusableTemplates.rootSha256()).finish();
    }

    /**
     * Package-level entry point that forwards to the private constructor, where a null proof fails
     * with NullPointerException.
     */
    static VerifiedStructureResourceSnapshotPair issue(
            IssueProof proof, long reloadRevision, VerifiedStructureProfileSnapshot exactProfiles,
            VerifiedReusableStructureTemplateSnapshot reusableTemplates,
            String exactStatusRootSha256, String reusableStatusRootSha256) {
        return new VerifiedStructureResourceSnapshotPair(proof, reloadRevision, exactProfiles,
                reusableTemplates, exactStatusRootSha256, reusableStatusRootSha256);
    }

    public long reloadRevision() {
        return reloadRevision;
    }

    public VerifiedStructureProfileSnapshot exactProfiles() {
        return exactProfiles;
    }

    public VerifiedReusableStructureTemplateSnapshot reusableTemplates() {
        return reusableTemplates;
    }

    public String exactStatusRootSha256() {
        return exactStatusRootSha256;
    }

    public String reusableStatusRootSha256() {
        return reusableStatusRootSha256;
    }

    public String rootSha256() {
        return rootSha256;
    }

    /** Always true: pairs are only issued for statuses whose reload revision numbers match. */
    public boolean sameReloadRevisionNumberMatched() { return true; }

    /** Alias of {@link #sameReloadRevisionNumberMatched()}. */
    @Deprecated(forRemoval = false)
    public boolean sameReloadRevisionVerified() { return sameReloadRevisionNumberMatched(); }

    /** Compiler inputs carry roots and revisions, not an authenticated reload origin. */
    public boolean reloadOriginAuthenticated() { return false; }

    /** Matching revision numbers do not prove the two statuses came from one reload event. */
    public boolean sameReloadEventAuthenticated() { return false; }

    /**
     * Constant false, like the authorization flags on the result and listener types.
     */
    public boolean catalogPublicationAuthorized() { return false; }
    public boolean persistenceAuthorized() { return false; }
    public boolean worldAccessAuthorized() { return false; }
    public boolean chunkLoadingAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }
}

/*
 * Gives scoped read access to a claimed capture. Every public method except active() first checks
 * the lease and throws once the lease is invalidated, the caller is not the owner thread, or the
 * issuer's epoch is no longer active. Reads pass through to the pending evidence using the access
 * identity supplied at issue. Only the captor can create one, since its proof type permits only
 * the captor's use proof. Unlike the pending form, it reports use-time revalidation and works out
 * completeness, protection and foreign-structure knowledge from the observations themselves.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence.runtime;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceCellFacts;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceObservation;
import com.ixnovik.roadnetwork.structure.physical.evidence.PreparedPhysicalEvidenceDemand;
import com.ixnovik.roadnetwork.structure.physical.evidence.ReopenedNativeCurrentChunkDemand;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Objects;

public final class ScopedVerifiedNativeChunkEvidence {
    sealed interface IssueProof permits NativeCurrentChunkEvidenceCaptor.UseIssueProof {}

    // Valid only on the owner thread, until invalidated, and while the issuer's epoch is active.
    static final class Lease {
        /**
         * After the owner thread is collected, get() returns null and never equals the current
         * thread, so the lease stays inactive.
         */
        private final WeakReference<Thread> ownerThread;
        private final NativeCurrentChunkEvidenceCaptor issuer;
        private final Object epochIdentity;
        private boolean active = true;

        Lease(Thread ownerThread, NativeCurrentChunkEvidenceCaptor issuer, Object epochIdentity) {
            this.ownerThread = new WeakReference<>(Objects.requireNonNull(ownerThread, "ownerThread"));
            this.issuer = Objects.requireNonNull(issuer, "issuer");
            this.epochIdentity = Objects.requireNonNull(epochIdentity, "epochIdentity");
        }

        /**
         * All three conditions must hold on every call, so a lease can expire just because the
         * issuer's epoch ends, without invalidate being called.
         */
        synchronized boolean active() {
            return active && ownerThread.get() == Thread.currentThread()
                    && issuer.scopeEpochActive(epochIdentity);
        }

        /**
         * A one-way switch: no method sets active back to true.
         */
        synchronized void invalidate() {
            active = false;
        }
    }

    private final PendingNativeChunkEvidence pending;
    private final Lease lease;
    /**
     * This must be the pending evidence's internal-access object, or every pending accessor used
     * here throws IllegalStateException.
     */
    private final Object pendingAccessIdentity;

    private ScopedVerifiedNativeChunkEvidence(
            IssueProof proof,
            PendingNativeChunkEvidence pending,
            Lease lease,
            Object pendingAccessIdentity) {
        Objects.requireNonNull(proof, "proof");
        this.pending = Objects.requireNonNull(pending, "pending");
        this.lease = Objects.requireNonNull(lease, "lease");
        this.pendingAccessIdentity = Objects.requireNonNull(pendingAccessIdentity, "pendingAccessIdentity");
    }

    static ScopedVerifiedNativeChunkEvidence issue(
            IssueProof proof,
            PendingNativeChunkEvidence pending,
            Lease lease,
            Object pendingAccessIdentity) {
        return new ScopedVerifiedNativeChunkEvidence(proof, pending, lease, pendingAccessIdentity);
    }

    /**
     * The only public method that checks the lease without throwing.
     */
    public boolean active() {
        return lease.active();
    }

    public List<PhysicalEvidenceObservation> observations() {
        requireActive();
        return pending.internalObservations(pendingAccessIdentity);
    }

    public long epochOrdinal() {
        requireActive();
        return pending.epochOrdinal();
    }

    public int captureTick() {
        requireActive();
        return pending.captureTick();
    }

    public String dimension() {
        requireActive();
        return pending.dimension();
    }

    public ChunkKey chunk() {
        requireActive();
        return pending.chunk();
    }

    public int cellCount() {
        requireActive();
        return pending.cellCount();
    }

    public String demandRootSha256() {
        requireActive();
        return pending.demandRootSha256();
    }

    public String sliceRootSha256() {
        requireActive();
        return pending.sliceRootSha256();
    }

    public String factsRootSha256() {
        requireActive();
        return pending.factsRootSha256();
    }

    public String captureRootSha256() {
        requireActive();
        return pending.rootSha256();
    }

    /**
     * Passing the pending evidence's own slice makes the by-reference slice check match every
     * time, so the answer depends only on the demand.
     */
    public boolean issuedFor(PreparedPhysicalEvidenceDemand demand) {
        requireActive();
        return pending.issuedFor(demand, pending.slice(pendingAccessIdentity));
    }

    public boolean issuedFor(ReopenedNativeCurrentChunkDemand demand) {
        requireActive();
        return pending.issuedFor(demand);
    }

    public boolean nativeSourceAuthenticated() {
        requireActive();
        return true;
    }

    public boolean useTimeRevalidated() {
        requireActive();
        return true;
    }

    /**
     * Recomputed on each call. An empty list yields true from allMatch.
     */
    public boolean completePhysicalEvidence() {
        requireActive();
        return pending.internalObservations(pendingAccessIdentity).stream().allMatch(
                observation -> observation.facts().completelyKnown());
    }

    /**
     * Without safety evidence, validation forced every protection to UNKNOWN, so this is false
     * unless there are no observations. With safety evidence, it depends on the values the gate
     * reported.
     */
    public boolean protectionKnown() {
        requireActive();
        return pending.internalObservations(pendingAccessIdentity).stream().allMatch(
                observation -> observation.facts().protection()
                        != PhysicalEvidenceCellFacts.Protection.UNKNOWN);
    }

    /**
     * Follows the same rule as protectionKnown, applied to the foreign-structure presence.
     */
    public boolean foreignStructureOccupancyKnown() {
        requireActive();
        return pending.internalObservations(pendingAccessIdentity).stream().allMatch(
                observation -> observation.facts().foreignStructure()
                        != PhysicalEvidenceCellFacts.Presence.UNKNOWN);
    }

    public boolean mayLoadChunks() {
        requireActive();
        return false;
    }

    public boolean persistenceAuthorized() {
        requireActive();
        return false;
    }

    public boolean worldWriteAuthorized() {
        requireActive();
        return false;
    }

    public boolean materializationAuthorized() {
        requireActive();
        return false;
    }

    /**
     * Thrown instead of returning a value, so no data or flag is read after the scope has expired.
     */
    private void requireActive() {
        if (!lease.active()) {
            throw new IllegalStateException("NATIVE_EVIDENCE_SCOPE_EXPIRED");
        }
    }
}

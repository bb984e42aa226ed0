/*
 * Holds one capture of physical facts for a single chunk slice. The constructor checks the capture
 * against its receipt, demand, limits and optional safety evidence, then seals it under one
 * digest. Only the captor can create one, because the issue methods need a proof whose sealed type
 * permits only the captor's nested proof. Package-private accessors require the internal-access
 * object given at issue. claimForUse followed by finishUse lets the evidence be used once, and the
 * public flags report what the capture does not grant.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence.runtime;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.runtime.CurrentChunkOwnershipEvidenceGate;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceCellFacts;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceChunk;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceObservation;
import com.ixnovik.roadnetwork.structure.physical.evidence.PreparedPhysicalEvidenceDemand;
import com.ixnovik.roadnetwork.structure.physical.evidence.ReopenedNativeCurrentChunkDemand;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Objects;

public final class PendingNativeChunkEvidence {
    // Only the captor can create proofs, so only the captor can issue pending evidence.
    sealed interface IssueProof permits NativeCurrentChunkEvidenceCaptor.CaptureIssueProof {}
    /**
     * The state only moves forward: FRESH until claimForUse succeeds, IN_USE until finishUse, then
     * SPENT. No method moves it back.
     */
    private enum State { FRESH, IN_USE, SPENT }

    /**
     * requireInternalAccess compares this by reference, so an object that is merely equal to it is
     * still refused.
     */
    private final Object internalAccessIdentity;
    private final NativeCurrentChunkEvidenceCaptor issuer;
    private final Object epochIdentity;
    private final long epochOrdinal;
    /**
     * Weak references do not keep the server, level, chunk or world-authority objects reachable.
     * Once an object is collected, its OrNull accessor returns null.
     */
    private final WeakReference<Object> serverIdentity;
    private final WeakReference<Object> levelIdentity;
    private final WeakReference<Object> chunkIdentity;
    private final WeakReference<Object> worldAuthorityIdentity;
    private final int captureTick;
    private final NativeCurrentChunkDemandBinding demand;
    private final PhysicalEvidenceChunk slice;
    private final NativeCurrentChunkEvidenceLimits limits;
    private final List<PhysicalEvidenceObservation> observations;
    private final String factsRootSha256;
    private final NativeCurrentChunkEvidenceReceipt receipt;
    private final CurrentChunkOwnershipEvidenceGate.CapturedSafetyEvidence safetyEvidence;
    private final String rootSha256;
    /**
     * Reads and writes happen only inside the synchronized claimForUse and finishUse, so two
     * threads cannot both move FRESH to IN_USE.
     */
    private State state = State.FRESH;

    private PendingNativeChunkEvidence(
            IssueProof proof,
            Object internalAccess,
            NativeCurrentChunkEvidenceCaptor captor,
            Object epochIdentity,
            long epochOrdinal,
            Object serverIdentity,
            Object levelIdentity,
            Object chunkIdentity,
            Object worldAuthorityIdentity,
            int captureTick,
            NativeCurrentChunkDemandBinding demand,
            NativeCurrentChunkEvidenceLimits limits,
            List<PhysicalEvidenceObservation> observations,
            String factsRootSha256,
            NativeCurrentChunkEvidenceReceipt receipt,
            CurrentChunkOwnershipEvidenceGate.CapturedSafetyEvidence safetyEvidence) {
        Objects.requireNonNull(proof, "proof");
        this.internalAccessIdentity = Objects.requireNonNull(internalAccess, "internalAccessIdentity");
        this.issuer = Objects.requireNonNull(captor, "issuer");
        this.epochIdentity = Objects.requireNonNull(epochIdentity, "epochIdentity");
        // Zero is accepted for both the epoch ordinal and the capture tick, but any negative value
        // is rejected.
        if (epochOrdinal < 0 || captureTick < 0) {
            throw new IllegalArgumentException("INVALID_NATIVE_EVIDENCE_LIFETIME");
        }
        this.epochOrdinal = epochOrdinal;
        this.serverIdentity = weak(serverIdentity);
        this.levelIdentity = weak(levelIdentity);
        this.chunkIdentity = weak(chunkIdentity);
        this.worldAuthorityIdentity = weak(worldAuthorityIdentity);
        this.captureTick = captureTick;
        this.demand = Objects.requireNonNull(demand, "demand");
        this.slice = demand.slice();
        this.limits = Objects.requireNonNull(limits, "limits");
        // List.copyOf makes an unmodifiable copy and throws NullPointerException on null elements,
        // so later changes to the caller's list do not reach this evidence.
        this.observations = List.copyOf(observations);
        if (!CanonicalSha256.isSha256(factsRootSha256)) {
            throw new IllegalArgumentException("INVALID_NATIVE_EVIDENCE_FACTS_ROOT");
        }
        this.factsRootSha256 = factsRootSha256;
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        // Null is allowed here. Without safety evidence, every observation must report UNKNOWN
        // protection and UNKNOWN foreign structure, and the digest uses the v1 tag.
        this.safetyEvidence = safetyEvidence;
        // The receipt must be a successful CAPTURE receipt that agrees with every stored value:
        // epoch and tick, observed count against observations, demanded count against the slice's
        // unique cells, dimension, chunk, and the demand, slice, facts and limits roots. Both the
        // capture and observed facts roots must equal the given root, and the binding must own its
        // slice.
        if (receipt.phase() != NativeCurrentChunkEvidenceReceipt.Phase.CAPTURE
                || receipt.outcome() != NativeCurrentChunkEvidenceFailure.NONE
                || receipt.epochOrdinal() != epochOrdinal
                || receipt.captureTick() != captureTick
                || receipt.cellsObserved() != this.observations.size()
                || receipt.cellsDemanded() != slice.uniqueCells()
                || !receipt.dimension().equals(slice.dimension())
                || !receipt.chunk().equals(slice.chunk())
                || !receipt.demandRootSha256().equals(demand.rootSha256())
                || !receipt.sliceRootSha256().equals(slice.rootSha256())
                || !receipt.captureFactsRootSha256().equals(factsRootSha256)
                || !receipt.observedFactsRootSha256().equals(factsRootSha256)
                || !receipt.limitsRootSha256().equals(limits.rootSha256())
                || !demand.owns(slice)) {
            throw new IllegalArgumentException("INVALID_NATIVE_CURRENT_CHUNK_CAPTURE_RECEIPT");
        }
        // Safety evidence is only accepted for a reopened demand it was issued for and while it is current.
        if (safetyEvidence != null && (demand.reopenedOrNull() == null
                || !safetyEvidence.issuedFor(demand.reopenedOrNull())
                || !safetyEvidence.current())) {
            throw new IllegalArgumentException("MISBOUND_CAPTURED_SAFETY_EVIDENCE");
        }
        // Validation runs before the facts root is recomputed, so cell count, per-cell rules and
        // ordering are enforced first. The recomputation then proves the given root digests
        // exactly these observations in this order.
        validateObservations(this.observations, slice, safetyEvidence);
        if (!factsRoot(this.observations).equals(factsRootSha256)) {
            throw new IllegalArgumentException("NATIVE_CURRENT_CHUNK_FACTS_ROOT_MISMATCH");
        }
        // The domain tag changes with safety evidence and the safety root is appended only in v2.
        // Identical inputs with and without safety evidence therefore never share a root. The put
        // order fixes the digest, so reordering these calls changes every root.
        CanonicalSha256 root = new CanonicalSha256(
                safetyEvidence == null
                        ? "dtc-road-network:pending-native-current-chunk-evidence:v1"
                        : "dtc-road-network:pending-native-current-chunk-evidence:v2")
                .put(epochOrdinal)
                .put(captureTick)
                .put(receipt.worldAuthorityRootSha256())
                .put(demand.rootSha256())
                .put(slice.rootSha256())
                .put(factsRootSha256)
                .put(limits.rootSha256())
                .put(receipt.rootSha256());
        if (safetyEvidence != null) {
            root.put(safetyEvidence.rootSha256());
        }
        this.rootSha256 = root.finish();
    }

    /**
     * Builds the binding from a prepared demand plus the exact slice it was prepared for. The
     * stored slice is then taken from that binding.
     */
    static PendingNativeChunkEvidence issue(
            IssueProof proof,
            Object internalAccess,
            NativeCurrentChunkEvidenceCaptor captor,
            Object epochIdentity,
            long epochOrdinal,
            Object serverIdentity,
            Object levelIdentity,
            Object chunkIdentity,
            Object worldAuthorityIdentity,
            int captureTick,
            PreparedPhysicalEvidenceDemand demand,
            PhysicalEvidenceChunk exactSlice,
            NativeCurrentChunkEvidenceLimits limits,
            List<PhysicalEvidenceObservation> observations,
            String factsRootSha256,
            NativeCurrentChunkEvidenceReceipt receipt,
            CurrentChunkOwnershipEvidenceGate.CapturedSafetyEvidence safetyEvidence) {
        return new PendingNativeChunkEvidence(
                proof, internalAccess, captor, epochIdentity, epochOrdinal, serverIdentity, levelIdentity,
                chunkIdentity, worldAuthorityIdentity, captureTick, NativeCurrentChunkDemandBinding.prepared(
                        demand, exactSlice), limits, observations, factsRootSha256, receipt, safetyEvidence);
    }

    /**
     * Binds a reopened demand instead, with the slice coming from the reopened demand's binding.
     */
    static PendingNativeChunkEvidence issueReopened(
            IssueProof proof,
            Object internalAccess,
            NativeCurrentChunkEvidenceCaptor captor,
            Object epochIdentity,
            long epochOrdinal,
            Object serverIdentity,
            Object levelIdentity,
            Object chunkIdentity,
            Object worldAuthorityIdentity,
            int captureTick,
            ReopenedNativeCurrentChunkDemand demand,
            NativeCurrentChunkEvidenceLimits limits,
            List<PhysicalEvidenceObservation> observations,
            String factsRootSha256,
            NativeCurrentChunkEvidenceReceipt receipt,
            CurrentChunkOwnershipEvidenceGate.CapturedSafetyEvidence safetyEvidence) {
        return new PendingNativeChunkEvidence(
                proof, internalAccess, captor, epochIdentity, epochOrdinal, serverIdentity, levelIdentity,
                chunkIdentity, worldAuthorityIdentity, captureTick,
                NativeCurrentChunkDemandBinding.reopened(demand), limits, observations, factsRootSha256,
                receipt, safetyEvidence);
    }

    /**
     * Checks run in a fixed order: issuer by reference, then internal access, which throws instead
     * of returning, then epoch identity by reference, then state. A wrong captor therefore reports
     * ISSUER_MISMATCH before access is checked. Only a FRESH evidence is claimed; a second claim
     * returns REENTRANT_USE while in use and ALREADY_USED once spent.
     */
    synchronized NativeCurrentChunkEvidenceFailure claimForUse(
            Object internalAccess,
            NativeCurrentChunkEvidenceCaptor captor,
            Object epochIdentity) {
        if (issuer != captor) {
            return NativeCurrentChunkEvidenceFailure.ISSUER_MISMATCH;
        }
        requireInternalAccess(internalAccess);
        if (this.epochIdentity != epochIdentity) {
            return NativeCurrentChunkEvidenceFailure.EPOCH_CHANGED;
        }
        return switch (state) {
            case FRESH -> {
                state = State.IN_USE;
                yield NativeCurrentChunkEvidenceFailure.NONE;
            }
            case IN_USE -> NativeCurrentChunkEvidenceFailure.REENTRANT_USE;
            case SPENT -> NativeCurrentChunkEvidenceFailure.ALREADY_USED;
        };
    }

    /**
     * Only IN_USE becomes SPENT. Calling this on a FRESH evidence changes nothing, so it stays
     * claimable, and calling it again after SPENT is a no-op.
     */
    synchronized void finishUse(Object internalAccess) {
        requireInternalAccess(internalAccess);
        if (state == State.IN_USE) {
            state = State.SPENT;
        }
    }
    Object serverIdentityOrNull(Object internalAccess) {
        requireInternalAccess(internalAccess);
        return serverIdentity.get();
    }
    Object levelIdentityOrNull(Object internalAccess) {
        requireInternalAccess(internalAccess);
        return levelIdentity.get();
    }
    Object chunkIdentityOrNull(Object internalAccess) {
        requireInternalAccess(internalAccess);
        return chunkIdentity.get();
    }
    Object worldAuthorityIdentityOrNull(Object internalAccess) {
        requireInternalAccess(internalAccess);
        return worldAuthorityIdentity.get();
    }
    Object epochIdentity(Object internalAccess) {
        requireInternalAccess(internalAccess);
        return epochIdentity;
    }
    /**
     * This and reopenedDemand both delegate to the binding chosen at issue.
     */
    PreparedPhysicalEvidenceDemand demand(Object internalAccess) {
        requireInternalAccess(internalAccess);
        return demand.preparedOrNull();
    }

    ReopenedNativeCurrentChunkDemand reopenedDemand(Object internalAccess) {
        requireInternalAccess(internalAccess);
        return demand.reopenedOrNull();
    }

    NativeCurrentChunkDemandBinding demandBinding(Object internalAccess) {
        requireInternalAccess(internalAccess);
        return demand;
    }

    PhysicalEvidenceChunk slice(Object internalAccess) {
        requireInternalAccess(internalAccess);
        return slice;
    }

    NativeCurrentChunkEvidenceLimits limits(Object internalAccess) {
        requireInternalAccess(internalAccess);
        return limits;
    }

    /**
     * Returns the stored unmodifiable copy itself, not a fresh copy.
     */
    List<PhysicalEvidenceObservation> internalObservations(Object internalAccess) {
        requireInternalAccess(internalAccess);
        return observations;
    }

    CurrentChunkOwnershipEvidenceGate.CapturedSafetyEvidence safetyEvidence(Object internalAccess) {
        requireInternalAccess(internalAccess);
        return safetyEvidence;
    }

    public long epochOrdinal() {
        return epochOrdinal;
    }

    public int captureTick() {
        return captureTick;
    }

    public String dimension() {
        return slice.dimension();
    }

    public ChunkKey chunk() {
        return slice.chunk();
    }

    /**
     * By construction this equals the slice's unique cell count.
     */
    public int cellCount() {
        return observations.size();
    }

    public String demandRootSha256() {
        return demand.rootSha256();
    }

    public String sliceRootSha256() {
        return slice.rootSha256();
    }

    public String factsRootSha256() {
        return factsRootSha256;
    }

    public String rootSha256() {
        return rootSha256;
    }

    public NativeCurrentChunkEvidenceReceipt receipt() {
        return receipt;
    }

    /**
     * The slice is compared by reference, so an equal but distinct slice object does not match.
     */
    public boolean issuedFor(PreparedPhysicalEvidenceDemand outerDemand, PhysicalEvidenceChunk outerSlice) {
        return demand.issuedFor(outerDemand) && this.slice == outerSlice;
    }

    public boolean issuedFor(ReopenedNativeCurrentChunkDemand outerDemand) {
        return demand.issuedFor(outerDemand);
    }

    /**
     * These constants describe a capture that is not yet claimed: the source was authenticated at
     * capture, but nothing else is granted.
     */
    public boolean nativeSourceAuthenticatedAtCapture() {
        return true;
    }

    public boolean useTimeRevalidated() {
        return false;
    }

    public boolean completePhysicalEvidence() {
        return false;
    }

    public boolean protectionKnown() {
        return false;
    }

    public boolean foreignStructureOccupancyKnown() {
        return false;
    }

    public boolean mayLoadChunks() {
        return false;
    }

    public boolean persistenceAuthorized() {
        return false;
    }

    public boolean worldWriteAuthorized() {
        return false;
    }

    public boolean materializationAuthorized() {
        return false;
    }

    /**
     * The digest covers the domain tag, the count, then each observation root in list order. For
     * two observations A and B it hashes the tag, 2, A's root and then B's root, so A and B
     * swapped gives a different root.
     */
    static String factsRoot(List<PhysicalEvidenceObservation> observations) {
        CanonicalSha256 root = new CanonicalSha256(
                "dtc-road-network:native-current-chunk-physical-facts:v1").put(observations.size());
        observations.forEach(observation -> root.put(observation.rootSha256()));
        return root.finish();
    }

    private static void validateObservations(
            List<PhysicalEvidenceObservation> observations,
            PhysicalEvidenceChunk chunk,
            CurrentChunkOwnershipEvidenceGate.CapturedSafetyEvidence safetyEvidence) {
        // Every unique cell of the slice must be observed exactly once. Equal counts plus the
        // strict ordering below rule out duplicates.
        if (observations.size() != chunk.uniqueCells()) {
            throw new IllegalArgumentException("INCOMPLETE_NATIVE_EVIDENCE_CELLS");
        }
        // Observations must be consistent, in this chunk, and strictly ascending.
        PhysicalEvidenceObservation previous = null;
        for (PhysicalEvidenceObservation observation : observations) {
            Objects.requireNonNull(observation, "observation");
            PhysicalEvidenceCellFacts facts = observation.facts();
            // A cell is rejected if its dimension or chunk differs from the slice, or its
            // substrate is UNKNOWN or BEARING. AIR must have collision NONE and SOLID must be a
            // FULL_CUBE. Fluid, collision and block entity must be known. Protection and foreign
            // structure must be UNKNOWN without safety evidence, or else exactly what the safety
            // evidence reports at that x, y, z. Finally, each observation must compare strictly
            // greater than the one before it.
            if (!chunk.dimension().equals(observation.dimension())
                    || !chunk.chunk().equals(observation.chunk())
                    || facts.substrate() == PhysicalEvidenceCellFacts.Substrate.UNKNOWN
                    || facts.substrate() == PhysicalEvidenceCellFacts.Substrate.BEARING
                    || (facts.substrate() == PhysicalEvidenceCellFacts.Substrate.AIR
                    && facts.collision() != PhysicalEvidenceCellFacts.Collision.NONE)
                    || (facts.substrate() == PhysicalEvidenceCellFacts.Substrate.SOLID
                    && facts.collision() != PhysicalEvidenceCellFacts.Collision.FULL_CUBE)
                    || facts.fluid() == PhysicalEvidenceCellFacts.Fluid.UNKNOWN
                    || facts.collision() == PhysicalEvidenceCellFacts.Collision.UNKNOWN
                    || facts.blockEntity() == PhysicalEvidenceCellFacts.Presence.UNKNOWN
                    || facts.protection() != (safetyEvidence == null
                    ? PhysicalEvidenceCellFacts.Protection.UNKNOWN
                    : safetyEvidence.protectionAt(observation.x(), observation.y(), observation.z()))
                    || facts.foreignStructure() != (safetyEvidence == null
                    ? PhysicalEvidenceCellFacts.Presence.UNKNOWN
                    : safetyEvidence.foreignStructureAt(observation.x(), observation.y(), observation.z()))
                    || (previous != null && previous.compareTo(observation) >= 0)) {
                throw new IllegalArgumentException("INVALID_NATIVE_CURRENT_CHUNK_OBSERVATION");
            }
            previous = observation;
        }
    }

    /**
     * A null identity throws here, so none of the four weak references is ever created empty.
     */
    private static WeakReference<Object> weak(Object identity) {
        return new WeakReference<>(Objects.requireNonNull(identity, "runtimeIdentity"));
    }

    /**
     * A reference check only; a failure throws IllegalStateException and is not reported as a
     * failure code.
     */
    private void requireInternalAccess(Object internalAccess) {
        if (internalAccess != internalAccessIdentity) {
            throw new IllegalStateException("NATIVE_EVIDENCE_INTERNAL_ACCESS_DENIED");
        }
    }
}

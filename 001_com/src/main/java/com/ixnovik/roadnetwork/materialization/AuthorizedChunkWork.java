/*
 * Holds one chunk's block writes that passed the materialization gate, bound to the archive
 * preflight root and slice root they were checked against, the chunk's dimension and key, and a
 * receipt of the examined work. The constructor is package-private and needs an IssueProof, whose
 * sealed hierarchy admits only ChunkMaterializationGate.VerifiedIssue, so only code holding such a
 * proof can create work. Callers read the bound values and ask whether the optional native vehicle
 * geometry authorization covers a given bundle and slice.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.persistence.NativeVehicleGeometryAuthorization;
import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanBundle;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Work issued through the materialization gate, bound to the archive preflight
 * root and the slice root it was authorized for.
 */
public final class AuthorizedChunkWork {
    /**
     * These roots are captured only after the preflight has been confirmed to match the slice, so
     * the two stored here always belong together.
     */
    private final String archivePreflightRootSha256;
    private final String sliceRootSha256;
    private final String dimension;
    private final ChunkKey chunk;
    private final List<ResolvedBlockWrite> writes;
    private final Optional<NativeVehicleGeometryAuthorization> nativeVehicleGeometryAuthorization;
    private final MaterializationReceipt receipt;

    AuthorizedChunkWork(
            VerifiedChunkArchivePreflight archivePreflight,
            PreparedChunkSlice slice,
            List<ResolvedBlockWrite> writes,
            NativeVehicleGeometryAuthorization nativeVehicleGeometryAuthorization,
            MaterializationReceipt receipt,
            IssueProof proof) {
        // Only the proof's presence is checked here; its sealed type is what limits who can call
        // this constructor.
        Objects.requireNonNull(proof, "proof");
        Objects.requireNonNull(archivePreflight, "archivePreflight");
        Objects.requireNonNull(slice, "slice");
        if (!archivePreflight.matchesSlice(slice)) {
            throw new IllegalArgumentException("AUTHORIZED_WORK_PREFLIGHT_MISMATCH");
        }
        this.archivePreflightRootSha256 = archivePreflight.rootSha256();
        this.sliceRootSha256 = slice.rootSha256();
        this.dimension = slice.dimension();
        this.chunk = Objects.requireNonNull(slice.chunk(), "chunk");
        Objects.requireNonNull(writes, "writes");
        // Zero writes, or more than MAX_PLANNED_WRITES, are refused: 262144 writes pass and 262145
        // throw.
        if (writes.isEmpty() || writes.size() > ChunkHotPathBudgets.MAX_PLANNED_WRITES) {
            throw new IllegalArgumentException("EMPTY_OR_OVERSIZED_AUTHORIZED_WORK");
        }
        // The writes are stored as an unmodifiable copy, so later changes to the caller's list
        // cannot alter authorized work, and List.copyOf also rejects null elements.
        this.writes = List.copyOf(writes);
        this.nativeVehicleGeometryAuthorization = Optional.ofNullable(nativeVehicleGeometryAuthorization);
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        // The receipt must count exactly the writes held here and show no registry lookups,
        // neighbour accesses, tickets or catalog scans. For example, three writes need
        // examinedWrites of 3.
        if (receipt.examinedWrites() != writes.size()
                || receipt.registryLookups() != 0
                || receipt.neighbourChunkAccesses() != 0
                || receipt.chunkTickets() != 0
                || receipt.fullCatalogScans() != 0) {
            throw new IllegalArgumentException("AUTHORIZED_RECEIPT_MISMATCH");
        }
    }

    public String sliceRootSha256() {
        return sliceRootSha256;
    }

    public String archivePreflightRootSha256() {
        return archivePreflightRootSha256;
    }

    public String dimension() {
        return dimension;
    }

    public ChunkKey chunk() {
        return chunk;
    }

    public List<ResolvedBlockWrite> writes() {
        return writes;
    }

    public MaterializationReceipt receipt() {
        return receipt;
    }

    public boolean surfaceClassificationAuthorizedFor(
            VerifiedRoadPlanBundle bundle,
            PreparedChunkSlice expectedSlice) {
        // With no native vehicle geometry authorization this answers false; otherwise the slice
        // classification check is delegated to it.
        return nativeVehicleGeometryAuthorization
                .map(authorization -> authorization.matchesSliceClassification(bundle, expectedSlice))
                .orElse(false);
    }

    public boolean vehicleGeometryAuthorizedFor(
            VerifiedRoadPlanBundle bundle,
            PreparedChunkSlice expectedSlice) {
        return nativeVehicleGeometryAuthorization
                .map(authorization -> authorization.authorizes(bundle, expectedSlice))
                .orElse(false);
    }

    sealed interface IssueProof permits ChunkMaterializationGate.VerifiedIssue {
    }
}

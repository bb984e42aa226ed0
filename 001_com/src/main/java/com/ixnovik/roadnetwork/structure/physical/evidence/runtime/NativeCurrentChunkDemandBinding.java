/*
 * Pairs one evidence slice with either a prepared demand or a reopened demand, and keeps that
 * demand's root hash beside it. Each static factory fills exactly one demand slot and takes the
 * root from that demand. A reopened demand also supplies its own slice. The constructor rejects a
 * binding with both demands or neither, and one whose slice the chosen demand does not return as
 * the very same object. Callers then read the slice and root, or use issuedFor to match a demand
 * by identity.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence.runtime;

import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceChunk;
import com.ixnovik.roadnetwork.structure.physical.evidence.PreparedPhysicalEvidenceDemand;
import com.ixnovik.roadnetwork.structure.physical.evidence.ReopenedNativeCurrentChunkDemand;

import java.util.Objects;

// Binds one physical slice to exactly one prepared or reopened demand.
final class NativeCurrentChunkDemandBinding {

    private final PreparedPhysicalEvidenceDemand prepared;
    private final ReopenedNativeCurrentChunkDemand reopened;
    private final PhysicalEvidenceChunk slice;
    private final String rootSha256;

    private NativeCurrentChunkDemandBinding(
            PreparedPhysicalEvidenceDemand prepared,
            ReopenedNativeCurrentChunkDemand reopened,
            PhysicalEvidenceChunk slice,
            String rootSha256) {
        // The fields are assigned before the check below because owns reads prepared, reopened and
        // slice.
        this.prepared = prepared;
        this.reopened = reopened;
        this.slice = Objects.requireNonNull(slice, "slice");
        this.rootSha256 = Objects.requireNonNull(rootSha256, "rootSha256");
        // This is true when both are null or both are set, so exactly one demand must be present.
        if ((prepared == null) == (reopened == null) || !owns(slice)) {
            throw new IllegalArgumentException("INVALID_NATIVE_DEMAND_BINDING");
        }
    }

    static NativeCurrentChunkDemandBinding prepared(
            PreparedPhysicalEvidenceDemand demand,
            PhysicalEvidenceChunk slice) {
        Objects.requireNonNull(demand, "demand");
        return new NativeCurrentChunkDemandBinding(
                demand,
                null,
                slice,
                demand.rootSha256());
    }

    static NativeCurrentChunkDemandBinding reopened(ReopenedNativeCurrentChunkDemand demand) {
        Objects.requireNonNull(demand, "demand");
        return new NativeCurrentChunkDemandBinding(
                null,
                demand,
                demand.physicalSlice(),
                demand.rootSha256());
    }

    PhysicalEvidenceChunk slice() {
        return slice;
    }

    String rootSha256() {
        return rootSha256;
    }

    PreparedPhysicalEvidenceDemand preparedOrNull() {
        return prepared;
    }

    ReopenedNativeCurrentChunkDemand reopenedOrNull() {
        return reopened;
    }

    boolean owns(PhysicalEvidenceChunk candidate) {
        // This compares by identity, not equals. The candidate must be the stored object, and a
        // prepared demand must return that same object for the slice's dimension and chunk.
        return candidate == slice && (prepared != null
                ? prepared.slice(slice.dimension(), slice.chunk())
                        .filter(current -> current == slice)
                        .isPresent()
                : reopened.physicalSlice() == slice);
    }

    boolean issuedFor(PreparedPhysicalEvidenceDemand demand) {
        return prepared == demand;
    }

    boolean issuedFor(ReopenedNativeCurrentChunkDemand demand) {
        return reopened == demand;
    }
}

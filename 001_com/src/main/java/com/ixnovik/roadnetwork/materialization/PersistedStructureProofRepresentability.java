package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.materialization.coverage.PhysicalStructureWriteCoverageBinding;
import com.ixnovik.roadnetwork.materialization.coverage.VerifiedPhysicalStructureSlice;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Checks whether a verified physical structure slice can be represented in the persisted proof envelope.
 */
public final class PersistedStructureProofRepresentability {
    private PersistedStructureProofRepresentability() {
    }

    public record Analysis(
            boolean crossChunk,
            boolean oneToMany,
            PreparedChunkWorkAssemblyFailure failure,
            String detail) {
        public Analysis {
            Objects.requireNonNull(failure, "failure");
            Objects.requireNonNull(detail, "detail");
            boolean consistent = failure == (crossChunk
                            ? PreparedChunkWorkAssemblyFailure.CROSS_CHUNK_STRUCTURE_PROOF_NOT_REPRESENTABLE
                            : oneToMany
                                    ? PreparedChunkWorkAssemblyFailure.ONE_TO_MANY_STRUCTURE_PROOF_NOT_REPRESENTABLE
                                    : PreparedChunkWorkAssemblyFailure.NONE)
                    && (failure != PreparedChunkWorkAssemblyFailure.NONE || detail.isEmpty())
                    && (failure == PreparedChunkWorkAssemblyFailure.NONE || !detail.isEmpty());
            if (!consistent) {
                throw new IllegalArgumentException("INVALID_STRUCTURE_PROOF_REPRESENTABILITY_ANALYSIS");
            }
        }

        public boolean representable() {
            return failure == PreparedChunkWorkAssemblyFailure.NONE;
        }
    }

    public static Analysis analyze(VerifiedPhysicalStructureSlice physicalCoverage) {
        Objects.requireNonNull(physicalCoverage, "physicalCoverage");
        boolean crossChunk = false;
        boolean oneToMany = false;
        String crossChunkDetail = "";
        String oneToManyDetail = "";
        Set<String> logicalParts = new HashSet<>();
        for (PhysicalStructureWriteCoverageBinding binding : physicalCoverage.bindings()) {
            if (!binding.sourceSlice().sourceChunk().equals(physicalCoverage.destinationChunk())) {
                crossChunk = true;
                if (crossChunkDetail.isEmpty()) {
                    crossChunkDetail = binding.sourcePart().partId();
                }
            }
            String key = binding.sourceSlice().manifestRootSha256()
                    + '\u0000' + binding.sourcePart().partId();
            if (!logicalParts.add(key)) {
                oneToMany = true;
                if (oneToManyDetail.isEmpty()) {
                    oneToManyDetail = binding.sourcePart().partId();
                }
            }
        }
        if (crossChunk) {
            return new Analysis(
                    true,
                    oneToMany,
                    PreparedChunkWorkAssemblyFailure.CROSS_CHUNK_STRUCTURE_PROOF_NOT_REPRESENTABLE,
                    "CROSS_CHUNK_LOGICAL_STRUCTURE_PART:" + crossChunkDetail);
        }
        if (oneToMany) {
            return new Analysis(
                    false,
                    true,
                    PreparedChunkWorkAssemblyFailure.ONE_TO_MANY_STRUCTURE_PROOF_NOT_REPRESENTABLE,
                    "ONE_TO_MANY_STRUCTURE_PART:" + oneToManyDetail);
        }
        return new Analysis(
                false,
                false,
                PreparedChunkWorkAssemblyFailure.NONE,
                "");
    }
}

/*
 * Finds construction foundation and prop cells where native writes may replace dry plants or dry
 * natural terrain. boundFoundationWrites and boundPropWrites read the package's verified physical
 * coverage and return cells of prepared writes whose bound claim role agrees with the write's
 * phase and material role; without physical coverage both return empty sets. The purpose tests
 * check what a cell was demanded for, while exactDryPlant and exactDryFallingFoundation check its
 * observed state.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.materialization.MaterialRole;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.materialization.WritePhase;
import com.ixnovik.roadnetwork.materialization.coverage.PhysicalStructureWriteCoverageBinding;
import com.ixnovik.roadnetwork.materialization.coverage.VerifiedPhysicalStructureSlice;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureRole;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceObservation;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidencePurpose;

import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * Native-write helpers for construction foundation and prop writes over dry plants and dry
 * natural terrain.
 */
final class NativeConstructionVegetationWrite {

    private NativeConstructionVegetationWrite() {}

    /** Cells of prepared abutment support writes bound to a construction foundation claim. */
    static Set<BlockPos> boundFoundationWrites(PreparedChunkWorkPackage pcwp) {
        if (pcwp == null) return Set.of();
        // Without verified physical coverage no write is bound, so the result is empty.
        VerifiedPhysicalStructureSlice slice = pcwp.slice().structureProof()
                .physicalCoverage().orElse(null);
        if (slice == null) return Set.of();
        // A binding counts only if its write equals one of the package's prepared writes.
        HashSet<PreparedBlockWrite> writes = new HashSet<>(pcwp.slice().writes());
        HashSet<BlockPos> cells = new HashSet<>();
        for (PhysicalStructureWriteCoverageBinding binding : slice.bindings()) {
            PreparedBlockWrite write = binding.write();
            // Only foundation claims bound to abutment SUPPORT writes qualify.
            if (binding.claim().role() == PhysicalStructureRole.CONSTRUCTION_FOUNDATION
                    && write.phase() == WritePhase.SUPPORT
                    && write.materialRole() == MaterialRole.BRIDGE_ABUTMENT
                    && writes.contains(write)) {
                cells.add(new BlockPos(write.x(), write.y(), write.z()));
            }
        }
        // Returned as an immutable set.
        return Set.copyOf(cells);
    }

    /** Cells of same-role prepared safety/light writes bound to a construction prop claim. */
    static Set<BlockPos> boundPropWrites(PreparedChunkWorkPackage pcwp) {
        if (pcwp == null) return Set.of();
        VerifiedPhysicalStructureSlice slice = pcwp.slice().structureProof()
                .physicalCoverage().orElse(null);
        if (slice == null) return Set.of();
        HashSet<PreparedBlockWrite> writes = new HashSet<>(pcwp.slice().writes());
        HashSet<BlockPos> cells = new HashSet<>();
        for (PhysicalStructureWriteCoverageBinding binding : slice.bindings()) {
            PreparedBlockWrite write = binding.write();
            PhysicalStructureRole role = binding.claim().role();
            // Barrier, sign, pylon and cement-bag claims need SAFETY writes, light claims need
            // LIGHT writes, and every other role never matches.
            boolean phaseMatches = switch (role) {
                case CONSTRUCTION_BARRIER, CONSTRUCTION_SIGN,
                        CONSTRUCTION_PYLON, CONSTRUCTION_CEMENT_BAGS ->
                        write.phase() == WritePhase.SAFETY;
                case CONSTRUCTION_LIGHT -> write.phase() == WritePhase.LIGHT;
                default -> false;
            };
            // The material role's name must equal the claim role's name, so a CONSTRUCTION_LIGHT
            // claim needs a write whose material role is also named CONSTRUCTION_LIGHT.
            if (phaseMatches && role.name().equals(write.materialRole().name())
                    && writes.contains(write)) {
                cells.add(new BlockPos(write.x(), write.y(), write.z()));
            }
        }
        return Set.copyOf(cells);
    }

    /**
     * Requires WRITE_STATE and CONSTRUCTION_FOUNDATION_FILL, allows WRITE_PROTECTION besides them,
     * and fails on any other purpose; repeated purposes do not matter.
     */
    static boolean demandedOnlyForFoundationWrite(Collection<PhysicalEvidencePurpose> purposes) {
        return purposes != null
                && purposes.contains(PhysicalEvidencePurpose.WRITE_STATE)
                && purposes.contains(
                        PhysicalEvidencePurpose.CONSTRUCTION_FOUNDATION_FILL)
                && purposes.stream().allMatch(purpose ->
                        purpose == PhysicalEvidencePurpose.WRITE_STATE
                                || purpose == PhysicalEvidencePurpose.WRITE_PROTECTION
                                || purpose ==
                                        PhysicalEvidencePurpose.CONSTRUCTION_FOUNDATION_FILL);
    }

    /**
     * Same shape as the foundation test, with BRIDGE_CLEARANCE in place of foundation fill.
     */
    static boolean demandedOnlyForPropWrite(Collection<PhysicalEvidencePurpose> purposes) {
        return purposes != null && purposes.contains(PhysicalEvidencePurpose.WRITE_STATE)
                && purposes.contains(PhysicalEvidencePurpose.BRIDGE_CLEARANCE)
                && purposes.stream().allMatch(purpose ->
                        purpose == PhysicalEvidencePurpose.WRITE_STATE
                                || purpose == PhysicalEvidencePurpose.WRITE_PROTECTION
                                || purpose == PhysicalEvidencePurpose.BRIDGE_CLEARANCE);
    }

    /**
     * True if the observation resolves either as dry vegetation or as a replaceable DynamicTrees
     * cell.
     */
    static boolean exactDryPlant(PhysicalEvidenceObservation observation) {
        return NativeEvidenceExactRuntimeStateResolver
                .replaceableDryVegetation(observation).isPresent()
                || NativeEvidenceExactRuntimeStateResolver
                        .replaceableDynamicTreeCell(observation).isPresent();
    }

    /**
     * The observed terrain is checked only once the purposes pass the foundation test; otherwise
     * the result is empty.
     */
    static Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> exactDryFallingFoundation(
            PhysicalEvidenceObservation observation, Collection<PhysicalEvidencePurpose> purposes) {
        return demandedOnlyForFoundationWrite(purposes)
                ? NativeRoadSubgradeFallingWrite.exactDryNaturalTerrain(observation)
                : Optional.empty();
    }
}

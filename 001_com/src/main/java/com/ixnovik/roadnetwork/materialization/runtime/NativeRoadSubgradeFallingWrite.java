/*
 * Decides whether a cell of natural gravel, sand or red sand may serve as an exact source state
 * for subgrade and excavation writes. It also collects the positions of full-block subgrade
 * support writes in a work package. The evidence gate hands off to a terrain check, which first
 * tests the observed facts and strings, then resolves the runtime state and confirms its block
 * properties.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.materialization.MaterialRole;
import com.ixnovik.roadnetwork.materialization.MaterialVariant;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.materialization.WritePhase;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceCellFacts;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceObservation;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidencePurpose;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.FallingBlock;

final class NativeRoadSubgradeFallingWrite {

    /**
     * Matched against the whole observed block-state string, so only identifiers without
     * properties qualify.
     */
    private static final Set<String> NATURAL_FALLING_IDS =
            Set.of("minecraft:gravel", "minecraft:sand", "minecraft:red_sand");

    private NativeRoadSubgradeFallingWrite() {
    }

    /**
     * A null write is never a support write.
     */
    static boolean isFullBlockSupport(final PreparedBlockWrite write) {
        return write != null
                && write.phase() == WritePhase.SUPPORT
                && write.materialRole() == MaterialRole.ROAD_SUBGRADE
                && write.materialVariant() == MaterialVariant.FULL_BLOCK;
    }

    /**
     * Collects the positions in the package's slice whose write is a full-block road-subgrade
     * support. A null package yields an empty set, and the result is immutable with duplicates
     * merged.
     */
    static Set<BlockPos> boundSupportWrites(final PreparedChunkWorkPackage workPackage) {
        if (workPackage == null) {
            return Set.of();
        }
        final var positions = new HashSet<BlockPos>();
        for (final var write : workPackage.slice().writes()) {
            if (isFullBlockSupport(write)) {
                positions.add(new BlockPos(write.x(), write.y(), write.z()));
            }
        }
        return Set.copyOf(positions);
    }

    static Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> exactDrySource(
            final PhysicalEvidenceObservation observation,
            final Collection<PhysicalEvidencePurpose> evidence) {
        // Both purposes must be present and nothing else; repeats of those two are tolerated,
        // unlike the size check in the excavation and water variants.
        if (observation == null
                || evidence == null
                || !evidence.contains(PhysicalEvidencePurpose.WRITE_STATE)
                || !evidence.contains(PhysicalEvidencePurpose.WRITE_PROTECTION)
                || evidence.stream().anyMatch(purpose ->
                purpose != PhysicalEvidencePurpose.WRITE_STATE
                        && purpose != PhysicalEvidencePurpose.WRITE_PROTECTION)) {
            return Optional.empty();
        }
        return exactDryNaturalTerrain(observation);
    }

    /**
     * Accepts only a completely known, dry, full-cube falling cell with no block entity,
     * protection or foreign structure, and a fluid state of "minecraft:empty". All string tests
     * pass before the runtime lookup, which must then confirm a FallingBlock with no block entity,
     * no fluid and a full collision block.
     */
    static Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> exactDryNaturalTerrain(
            final PhysicalEvidenceObservation observation) {
        if (observation == null) {
            return Optional.empty();
        }
        final var facts = observation.facts();
        final var blockState = observation.exactState().blockState();
        if (!facts.completelyKnown()
                || facts.substrate() != PhysicalEvidenceCellFacts.Substrate.FALLING
                || facts.collision() != PhysicalEvidenceCellFacts.Collision.FULL_CUBE
                || facts.fluid() != PhysicalEvidenceCellFacts.Fluid.NONE
                || facts.blockEntity() != PhysicalEvidenceCellFacts.Presence.ABSENT
                || facts.protection() != PhysicalEvidenceCellFacts.Protection.NONE
                || facts.foreignStructure() != PhysicalEvidenceCellFacts.Presence.ABSENT
                || !"minecraft:empty".equals(
                observation.exactState().fluidState())
                || !NATURAL_FALLING_IDS.contains(blockState)) {
            return Optional.empty();
        }
        // Looked up with no properties, since the accepted identifiers carry none.
        return NativeEvidenceExactRuntimeStateResolver.lookupExact(
                blockState, Map.of()).filter(valid -> {
            try {
                final var state = valid.state();
                // Collision is tested against an empty getter at the origin, so neighbouring
                // blocks cannot affect the answer.
                return state.getBlock() instanceof FallingBlock
                        && !state.hasBlockEntity()
                        && state.getFluidState().isEmpty()
                        && state.isCollisionShapeFullBlock(
                                EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
            } catch (final RuntimeException error) {
                // Any runtime failure in these checks counts as a rejection instead of escaping.
                return false;
            }
        });
    }
}

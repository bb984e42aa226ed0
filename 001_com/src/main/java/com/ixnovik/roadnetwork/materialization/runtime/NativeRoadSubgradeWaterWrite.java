/*
 * Decides whether an observed water cell may serve as an exact source for subgrade and excavation
 * writes. It requires the evidence to be exactly state plus protection, and the facts to describe
 * a completely known, unprotected source-water cell. It then resolves water at level 0 and
 * confirms that state at runtime.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceCellFacts;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceObservation;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidencePurpose;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Blocks;

final class NativeRoadSubgradeWaterWrite {

    private NativeRoadSubgradeWaterWrite() {
    }

    static Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> exactSource(
            final PhysicalEvidenceObservation observation,
            final Collection<PhysicalEvidencePurpose> evidence) {
        // A size of two together with both memberships means no other purpose is present.
        if (observation == null
                || evidence == null
                || evidence.size() != 2
                || !evidence.contains(PhysicalEvidencePurpose.WRITE_STATE)
                || !evidence.contains(PhysicalEvidencePurpose.WRITE_PROTECTION)) {
            return Optional.empty();
        }
        final var facts = observation.facts();
        final var fluidState = observation.exactState().fluidState();
        // The block state must be exactly source water at level 0, while the fluid state may name
        // still or flowing water, with or without properties. The facts must show air substrate,
        // water fluid, no collision, and no block entity, protection or foreign structure.
        if (!facts.completelyKnown()
                || facts.substrate() != PhysicalEvidenceCellFacts.Substrate.AIR
                || facts.fluid() != PhysicalEvidenceCellFacts.Fluid.WATER
                || facts.collision() != PhysicalEvidenceCellFacts.Collision.NONE
                || facts.blockEntity() != PhysicalEvidenceCellFacts.Presence.ABSENT
                || facts.protection() != PhysicalEvidenceCellFacts.Protection.NONE
                || facts.foreignStructure() != PhysicalEvidenceCellFacts.Presence.ABSENT
                || !"minecraft:water[level=0]".equals(
                        observation.exactState().blockState())
                || (!fluidState.equals("minecraft:water")
                        && !fluidState.startsWith("minecraft:water[")
                        && !fluidState.equals("minecraft:flowing_water")
                        && !fluidState.startsWith(
                                "minecraft:flowing_water["))) {
            return Optional.empty();
        }
        // Resolves the same level-0 water the observation had to show, so the returned state
        // matches the observed one.
        return NativeEvidenceExactRuntimeStateResolver.lookupExact(
                        "minecraft:water", Map.of("level", "0"))
                .filter(valid -> {
                    try {
                        final var state = valid.state();
                        // The block is compared by identity with Blocks.WATER; the state also
                        // needs a non-empty fluid and an empty collision shape, tested against an
                        // empty getter at the origin.
                        return state.getBlock() == Blocks.WATER
                                && !state.hasBlockEntity()
                                && !state.getFluidState().isEmpty()
                                && state.getCollisionShape(
                                        EmptyBlockGetter.INSTANCE, BlockPos.ZERO)
                                        .isEmpty();
                    } catch (final RuntimeException error) {
                        // A runtime failure rejects the source instead of propagating.
                        return false;
                    }
                });
    }
}

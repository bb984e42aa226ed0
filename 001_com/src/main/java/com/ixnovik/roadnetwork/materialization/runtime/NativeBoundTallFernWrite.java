/*
 * Decides which observed native large-fern halves may be bound as exact source states for the
 * writes prepared in the current chunk. boundSources pairs each exact lower half with the exact
 * upper half one block above. It keeps halves according to which of the two positions are written,
 * the purposes demanded there, and bridge-deck support writes. The smaller helpers test single
 * halves, neighbour pairs and the demands allowed at a write. Every half is accepted only through
 * exactHalf, which checks the observed strings, the cell facts and the resolved runtime block
 * state.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.materialization.MaterialRole;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.WritePhase;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceCellFacts;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceObservation;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidencePurpose;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Exact pairing contract for native current-chunk source to tall-fern write. */
final class NativeBoundTallFernWrite {
    private NativeBoundTallFernWrite() {}

    static Map<BlockPos, AuthorizedCurrentChunkPatchAdapter.ExactState> boundSources(
            List<PreparedBlockWrite> writes,
            List<PhysicalEvidenceObservation> observations) {
        // With no purposes and no prop positions, the unwritten-upper case can never bind, so only
        // pairs whose upper half is written can appear.
        return boundSources(writes, observations, Map.of(), Set.of());
    }

    static Map<BlockPos, AuthorizedCurrentChunkPatchAdapter.ExactState> boundSources(
            List<PreparedBlockWrite> writes,
            List<PhysicalEvidenceObservation> observations,
            Map<BlockPos, List<PhysicalEvidencePurpose>> purposesByPosition,
            Set<BlockPos> propPositions) {
        if (writes == null || observations == null
                || purposesByPosition == null || propPositions == null) {
            return Map.of();
        }
        Set<BlockPos> writePositions = new HashSet<>();
        Map<BlockPos, PreparedBlockWrite> writesByPosition = new HashMap<>();
        for (PreparedBlockWrite write : writes) {
            // A null or duplicate write position makes the input ambiguous and yields an empty
            // map. Observations get the same treatment below.
            if (write == null || !writePositions.add(new BlockPos(
                        write.x(), write.y(), write.z()))) return Map.of();
            writesByPosition.put(new BlockPos(write.x(), write.y(), write.z()), write);
        }
        Map<BlockPos, PhysicalEvidenceObservation> byPosition = new HashMap<>();
        for (PhysicalEvidenceObservation observation : observations) {
            if (observation == null || byPosition.putIfAbsent(new BlockPos(
                        observation.x(), observation.y(), observation.z()),
                    observation) != null) return Map.of();
        }
        Map<BlockPos, AuthorizedCurrentChunkPatchAdapter.ExactState> sources = new HashMap<>();
        // Each key is tried as a lower half. Upper-half entries fail that test and are skipped;
        // they are reached only as the cell above a lower half.
        for (Map.Entry<BlockPos, PhysicalEvidenceObservation> entry : byPosition.entrySet()) {
            BlockPos lowerPosition = entry.getKey();
            AuthorizedCurrentChunkPatchAdapter.ExactState lower = exactHalf(
                    entry.getValue(), "lower");
            if (lower == null) continue;
            BlockPos upperPosition = lowerPosition.above();
            AuthorizedCurrentChunkPatchAdapter.ExactState upper = exactHalf(
                    byPosition.get(upperPosition), "upper");
            if (upper == null) continue;
            // When the upper half is unwritten, only the lower half can be bound. It must be a
            // written prop position demanded solely for the prop write, and the upper cell must be
            // demanded solely for bridge clearance.
            if (!writePositions.contains(upperPosition)) {
                if (writePositions.contains(lowerPosition)
                        && propPositions.contains(lowerPosition)
                        && NativeConstructionVegetationWrite
                        .demandedOnlyForPropWrite(
                                purposesByPosition.get(lowerPosition))
                        && List.of(PhysicalEvidencePurpose.BRIDGE_CLEARANCE).equals(
                        purposesByPosition.get(upperPosition))) {
                    sources.put(lowerPosition, lower);
                }
                continue;
            }
            // When both halves are written, both are bound. For example, a fern at y=64 and y=65
            // with writes at both cells yields two entries.
            if (writePositions.contains(lowerPosition)) {
                sources.put(lowerPosition, lower);
                sources.put(upperPosition, upper);
            } else {
                // When only the upper cell is written, upperWrite is non-null because that
                // position is in writePositions. The upper half is bound only when that write is a
                // support-phase bridge-deck write.
                PreparedBlockWrite upperWrite = writesByPosition.get(upperPosition);
                if (upperWrite.phase() == WritePhase.SUPPORT
                        && upperWrite.materialRole() == MaterialRole.BRIDGE_DECK) {
                    sources.put(upperPosition, upper);
                }
            }
        }
        return Map.copyOf(sources);
    }

    /** True when an underdeck-only demand falls on a single exact large fern half. */
    static boolean isolatedUnwrittenUnderdeckHalf(
            PhysicalEvidenceObservation observation,
            List<PhysicalEvidencePurpose> purposes) {
        // The purposes must be exactly one BRIDGE_UNDERDECK. Either half qualifies, and its
        // partner cell is not examined.
        return purposes != null && purposes.equals(List.of(PhysicalEvidencePurpose.BRIDGE_UNDERDECK))
                && (exactHalf(observation, "lower") != null
                        || exactHalf(observation, "upper") != null);
    }

    static AuthorizedCurrentChunkPatchAdapter.ExactState exactNaturalHalf(
            PhysicalEvidenceObservation observation) {
        AuthorizedCurrentChunkPatchAdapter.ExactState lower = exactHalf(
                observation, "lower");
        // The lower reading is tried first; a single observation cannot match both halves because
        // the expected block-state strings differ.
        return lower != null ? lower : exactHalf(observation, "upper");
    }

    static boolean pairedNaturalHalf(
            PhysicalEvidenceObservation observation,
            Map<BlockPos, PhysicalEvidenceObservation> byPosition) {
        if (observation == null || byPosition == null) return false;
        BlockPos position = new BlockPos(
                observation.x(), observation.y(), observation.z());
        // A lower half needs an exact upper half directly above it, and an upper half needs an
        // exact lower half directly below it. A missing neighbour entry fails.
        if (exactHalf(observation, "lower") != null) {
            return exactHalf(byPosition.get(position.above()), "upper") != null;
        }
        return exactHalf(observation, "upper") != null
                && exactHalf(byPosition.get(position.below()), "lower") != null;
    }

    static boolean allowedAtWrite(
            Collection<PhysicalEvidencePurpose> demands,
            boolean manifestFoundationPad, boolean manifestProp) {
        // WRITE_STATE must be present, so empty demands fail. For example, WRITE_STATE with
        // WRITE_PROTECTION passes alone. Other purposes pass only when the manifest marks a
        // foundation pad or prop and the matching NativeConstructionVegetationWrite check accepts
        // the demands.
        return demands != null && demands.contains(PhysicalEvidencePurpose.WRITE_STATE)
                && (demands.stream().allMatch(demand -> demand
                == PhysicalEvidencePurpose.WRITE_STATE
                || demand == PhysicalEvidencePurpose.WRITE_PROTECTION)
                || (manifestFoundationPad && NativeConstructionVegetationWrite
                .demandedOnlyForFoundationWrite(demands))
                || (manifestProp && NativeConstructionVegetationWrite
                .demandedOnlyForPropWrite(demands)));
    }

    private static AuthorizedCurrentChunkPatchAdapter.ExactState exactHalf(
            PhysicalEvidenceObservation observation, String expectedHalf) {
        // The observed block state must be exactly the large-fern string for the requested half,
        // with an empty fluid state.
        if (observation == null || !observation.exactState().blockState().equals(
                "minecraft:large_fern[half=" + expectedHalf + "]")
                || !"minecraft:empty".equals(
                observation.exactState().fluidState())) {
            return null;
        }
        PhysicalEvidenceCellFacts facts = observation.facts();
        // The facts must be completely known: unsuitable substrate, no collision, no fluid, no
        // block entity, no protection and no foreign structure. Any other value rejects the half.
        if (!facts.completelyKnown()
                || facts.substrate()
                != PhysicalEvidenceCellFacts.Substrate.UNSUITABLE
                || facts.collision() != PhysicalEvidenceCellFacts.Collision.NONE
                || facts.fluid() != PhysicalEvidenceCellFacts.Fluid.NONE
                || facts.blockEntity()
                != PhysicalEvidenceCellFacts.Presence.ABSENT
                || facts.protection()
                != PhysicalEvidenceCellFacts.Protection.NONE
                || facts.foreignStructure()
                != PhysicalEvidenceCellFacts.Presence.ABSENT) return null;
        // The runtime state resolved for the same half must itself be a large fern with no block
        // entity, no fluid and an empty collision shape, tested against the empty getter at the
        // origin. A false or throwing check gives null.
        return NativeEvidenceExactRuntimeStateResolver.lookupExact(
                "minecraft:large_fern", Map.of("half", expectedHalf))
                .filter(state -> {
                    try {
                        BlockState blockState = state.state();
                        return blockState.getBlock() == Blocks.LARGE_FERN
                                && !blockState.hasBlockEntity()
                                && blockState.getFluidState().isEmpty()
                                && blockState.getCollisionShape(
                                EmptyBlockGetter.INSTANCE,
                                BlockPos.ZERO).isEmpty();
                    } catch (RuntimeException exception) {
                        return false;
                    }
                }).orElse(null);
    }
}

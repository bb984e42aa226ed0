/*
 * Defines one narrow permitted patch: a specific root soil block that carries a block entity, in a
 * fixed property state, replaced by plain smooth stone under a full-block footpath surface write.
 * boundPositions and boundTarget pick out the writes of a work that target that stone. exactSource
 * accepts a cell only when both its observed evidence and the runtime state resolved for the root
 * block match exactly, and permittedPatch confirms a source and target pair. exactNativeRootState
 * is the check the block entity lease uses to recognize the root state in a live chunk.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.materialization.AuthorizedChunkWork;
import com.ixnovik.roadnetwork.materialization.MaterialRole;
import com.ixnovik.roadnetwork.materialization.MaterialVariant;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.ResolvedBlockWrite;
import com.ixnovik.roadnetwork.materialization.ResolvedMaterial;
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
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.state.BlockState;

final class NativeRootyGravelFootpathWrite {

    static final String ROOT_BLOCK = "dynamictrees:rooty_gravel";
    static final String ROOT_CLASS = "com.dtteam.dynamictrees.block.soil.SoilBlock";
    static final String ENTITY_CLASS = "com.dtteam.dynamictrees.block.soil.SpeciesBlockEntity";
    static final String ENTITY_TYPE = "dynamictrees:tile_entity_species";
    static final String SPECIES = "b7_biomes:charred_spruce";
    static final String TARGET = "minecraft:smooth_stone";
    /**
     * Property map the root block must have. It serves both as the lookup key for the resolved
     * runtime state and as the value permittedPatch compares source properties with.
     */
    static final Map<String, String> ROOT_PROPERTIES = Map.of("fertility", "0", "is_variant", "true");

    private NativeRootyGravelFootpathWrite() {
    }

    /**
     * A null work gives an empty set. Positions repeated across writes collapse to one, and the
     * returned set is an immutable copy.
     */
    static Set<BlockPos> boundPositions(AuthorizedChunkWork work) {
        if (work == null) {
            return Set.of();
        }
        HashSet<BlockPos> positions = new HashSet<>();
        for (ResolvedBlockWrite entry : work.writes()) {
            if (boundTarget(entry.write(), entry.material())) {
                positions.add(new BlockPos(entry.write().x(), entry.write().y(), entry.write().z()));
            }
        }
        return Set.copyOf(positions);
    }

    static boolean boundTarget(PreparedBlockWrite write, ResolvedMaterial material) {
        // The resolved material must belong to the same slot as the write, pass registry, property
        // and shape verification, and name TARGET with no properties.
        return write != null && material != null
                && write.phase() == WritePhase.SURFACE
                && write.materialRole() == MaterialRole.ROAD_FOOTPATH
                && write.materialVariant() == MaterialVariant.FULL_BLOCK
                && material.materialSlot().equals(write.materialSlot())
                && material.registryVerified()
                && material.propertiesVerified()
                && material.shapeVerified()
                && TARGET.equals(material.blockId())
                && material.properties().isEmpty();
    }

    static Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> exactSource(PreparedBlockWrite write,
                                                                               PhysicalEvidenceObservation exact,
                                                                               Collection<PhysicalEvidencePurpose> purposes) {
        // The evidence string must match the root block with its exact properties and an empty
        // fluid, and the purposes must be exactly WRITE_STATE and WRITE_PROTECTION.
        if (write == null || exact == null || purposes == null
                || write.phase() != WritePhase.SURFACE
                || write.materialRole() != MaterialRole.ROAD_FOOTPATH
                || write.materialVariant() != MaterialVariant.FULL_BLOCK
                || write.x() != exact.x() || write.y() != exact.y() || write.z() != exact.z()
                || purposes.size() != 2
                || !purposes.contains(PhysicalEvidencePurpose.WRITE_STATE)
                || !purposes.contains(PhysicalEvidencePurpose.WRITE_PROTECTION)
                || !exact.exactState().blockState().equals("dynamictrees:rooty_gravel[fertility=0,is_variant=true]")
                || !exact.exactState().fluidState().equals("minecraft:empty")) {
            return Optional.empty();
        }
        PhysicalEvidenceCellFacts facts = exact.facts();
        // The cell facts must be fully known and describe a full-cube block with a block entity,
        // no protection, no foreign structure and no fluid; the substrate may be SOLID or BEARING.
        if (!facts.completelyKnown()
                || facts.blockEntity() != PhysicalEvidenceCellFacts.Presence.PRESENT
                || facts.protection() != PhysicalEvidenceCellFacts.Protection.NONE
                || facts.foreignStructure() != PhysicalEvidenceCellFacts.Presence.ABSENT
                || facts.fluid() != PhysicalEvidenceCellFacts.Fluid.NONE
                || facts.collision() != PhysicalEvidenceCellFacts.Collision.FULL_CUBE
                || (facts.substrate() != PhysicalEvidenceCellFacts.Substrate.SOLID
                && facts.substrate() != PhysicalEvidenceCellFacts.Substrate.BEARING)) {
            return Optional.empty();
        }
        // Evidence alone is not enough. The state resolved at runtime must itself carry a block
        // entity, be of ROOT_CLASS, hold no fluid and have a full-block collision shape, so a root
        // block registered under another class is refused.
        return lookupRoot().filter(state -> {
            try {
                return state.state().hasBlockEntity()
                        && state.state().getBlock().getClass().getName().equals(ROOT_CLASS)
                        && state.state().getFluidState().isEmpty()
                        && state.state().isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
            } catch (RuntimeException exception) {
                // A check that throws counts as a failed match and leaves the result empty instead
                // of propagating.
                return false;
            }
        });
    }

    static boolean permittedPatch(PreparedBlockWrite write,
                                  AuthorizedCurrentChunkPatchAdapter.ExactState source,
                                  AuthorizedCurrentChunkPatchAdapter.ExactState target) {
        return write != null && source != null && target != null
                && write.phase() == WritePhase.SURFACE
                && write.materialRole() == MaterialRole.ROAD_FOOTPATH
                && write.materialVariant() == MaterialVariant.FULL_BLOCK
                && ROOT_BLOCK.equals(source.blockId())
                && ROOT_PROPERTIES.equals(source.properties())
                && source.state().hasBlockEntity()
                && source.state().getBlock().getClass().getName().equals(ROOT_CLASS)
                && TARGET.equals(target.blockId())
                && target.properties().isEmpty()
                && !target.state().hasBlockEntity();
    }

    static boolean exactNativeRootState(BlockState state) {
        if (state == null || !state.hasBlockEntity()) {
            return false;
        }
        ResourceLocation key = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // The state must be the same one the resolver returns for ROOT_PROPERTIES, so a root block
        // in any other property state, such as a different fertility, is refused.
        return key != null
                && ROOT_BLOCK.equals(key.toString())
                && state.getBlock().getClass().getName().equals(ROOT_CLASS)
                && lookupRoot().map(exact -> exact.state().equals(state)).orElse(false);
    }

    private static Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> lookupRoot() {
        return NativeEvidenceExactRuntimeStateResolver.lookupExact(ROOT_BLOCK, ROOT_PROPERTIES);
    }
}

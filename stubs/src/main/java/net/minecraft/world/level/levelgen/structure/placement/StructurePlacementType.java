// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType): the kind of a structure placement, by its codec.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.MapCodec;

public interface StructurePlacementType<SP extends StructurePlacement> {
    StructurePlacementType<RandomSpreadStructurePlacement> RANDOM_SPREAD = () -> RandomSpreadStructurePlacement.CODEC;
    StructurePlacementType<ConcentricRingsStructurePlacement> CONCENTRIC_RINGS = () -> ConcentricRingsStructurePlacement.CODEC;

    MapCodec<SP> codec();
}

// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.structure.structures.OceanMonumentStructure): the ocean monument structure type.
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * Reports its type only; holds no generation logic either.
 */
public class OceanMonumentStructure extends Structure {
    @Override
    public net.minecraft.world.level.levelgen.structure.StructureType<?> type() {
        return net.minecraft.world.level.levelgen.structure.StructureType.OCEAN_MONUMENT;
    }
}

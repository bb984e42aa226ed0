// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.structure.structures.MineshaftStructure): the mineshaft structure type.
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * Reports its type only; holds no generation logic.
 */
public class MineshaftStructure extends Structure {
    @Override
    public net.minecraft.world.level.levelgen.structure.StructureType<?> type() {
        return net.minecraft.world.level.levelgen.structure.StructureType.MINESHAFT;
    }
}

// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.structure.structures.ShipwreckStructure): the shipwreck structure type.
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * Reports its type only; holds no generation logic.
 */
public class ShipwreckStructure extends Structure {
    @Override
    public net.minecraft.world.level.levelgen.structure.StructureType<?> type() {
        return net.minecraft.world.level.levelgen.structure.StructureType.SHIPWRECK;
    }
}

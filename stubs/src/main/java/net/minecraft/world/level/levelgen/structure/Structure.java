// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.structure.Structure): a structure type placed by generation.
package net.minecraft.world.level.levelgen.structure;

public abstract class Structure {
    public abstract StructureType<?> type();
}

// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.structure.StructureType): the kind of a structure, by name.
package net.minecraft.world.level.levelgen.structure;

public record StructureType<S extends Structure>(String name) {
    public static final StructureType<net.minecraft.world.level.levelgen.structure.structures.MineshaftStructure> MINESHAFT = new StructureType<>("mineshaft");

    @Override
    public String toString() {
        return name;
    }
}

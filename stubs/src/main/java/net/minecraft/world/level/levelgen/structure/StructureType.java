// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.structure.StructureType): the kind of a structure, by name.
package net.minecraft.world.level.levelgen.structure;

/**
 * Holds only a name, which toString returns; Minecraft's StructureType is an interface supplying a
 * structure codec.
 */
public record StructureType<S extends Structure>(String name) {
    public static final StructureType<net.minecraft.world.level.levelgen.structure.structures.MineshaftStructure> MINESHAFT = new StructureType<>("mineshaft");
    public static final StructureType<net.minecraft.world.level.levelgen.structure.structures.JigsawStructure> JIGSAW = new StructureType<>("jigsaw");
    public static final StructureType<net.minecraft.world.level.levelgen.structure.structures.OceanMonumentStructure> OCEAN_MONUMENT = new StructureType<>("ocean_monument");
    public static final StructureType<net.minecraft.world.level.levelgen.structure.structures.OceanRuinStructure> OCEAN_RUIN = new StructureType<>("ocean_ruin");
    public static final StructureType<net.minecraft.world.level.levelgen.structure.structures.ShipwreckStructure> SHIPWRECK = new StructureType<>("shipwreck");

    @Override
    public String toString() {
        return name;
    }
}

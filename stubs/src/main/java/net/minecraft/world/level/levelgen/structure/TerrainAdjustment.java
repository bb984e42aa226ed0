// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.structure.TerrainAdjustment): how a structure fits the terrain around it.
package net.minecraft.world.level.levelgen.structure;

public enum TerrainAdjustment {
    NONE,
    BURY,
    BEARD_THIN,
    BEARD_BOX,
    ENCAPSULATE
}

// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.Heightmap): the kinds of surface height a generator reports.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE_WG, WORLD_SURFACE, OCEAN_FLOOR_WG, OCEAN_FLOOR, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES
    }
}

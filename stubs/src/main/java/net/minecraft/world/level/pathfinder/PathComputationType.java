// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.pathfinder.PathComputationType): only the members this pack calls.
package net.minecraft.world.level.pathfinder;

public enum PathComputationType {
    LAND,
    WATER,
    AIR
}

// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.pathfinder.PathType): only the members this pack calls.
package net.minecraft.world.level.pathfinder;

public enum PathType {
    BLOCKED,
    OPEN,
    FENCE,
    DAMAGE_OTHER
}

// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.material.FogType): what the camera is inside of.
package net.minecraft.world.level.material;

public enum FogType {
    LAVA,
    WATER,
    POWDER_SNOW,
    NONE
}

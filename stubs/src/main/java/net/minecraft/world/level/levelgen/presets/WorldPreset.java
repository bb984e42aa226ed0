// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.presets.WorldPreset): a named set of dimensions with their generators.
package net.minecraft.world.level.levelgen.presets;

public class WorldPreset {
}

// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.blending.BlendingData): the old terrain a chunk blends into; the stand-in never has any.
package net.minecraft.world.level.levelgen.blending;

public class BlendingData {
    private BlendingData() {
    }
}

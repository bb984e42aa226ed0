// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.blending.Blender): blends new terrain into old chunks; the stand-in has only the empty one.
package net.minecraft.world.level.levelgen.blending;

public class Blender {
    private static final Blender EMPTY = new Blender();

    public static Blender empty() {
        return EMPTY;
    }
}

// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.SurfaceSystem): builds a chunk's surface; only named here as a type.
package net.minecraft.world.level.levelgen;

public class SurfaceSystem {
}

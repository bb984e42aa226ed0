// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.structure.pools.JigsawJunction): where two jigsaw pieces join.
package net.minecraft.world.level.levelgen.structure.pools;

public record JigsawJunction(int sourceX, int sourceGroundY, int sourceZ, int deltaY) {
}

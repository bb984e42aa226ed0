// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.WorldOptions): the world's seed and generation switches.
package net.minecraft.world.level.levelgen;

public record WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {
    /** Whether the world came from the old customized preset (never, for worlds the stand-in makes). */
    public boolean isOldCustomizedWorld() {
        return false;
    }

}

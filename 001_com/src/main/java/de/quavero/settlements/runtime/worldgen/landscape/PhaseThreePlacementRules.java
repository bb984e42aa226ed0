package de.quavero.settlements.runtime.worldgen.landscape;

import net.minecraft.world.level.ChunkPos;

/**
 * Pure guards for placement within the current chunk and the build height.
 */
public final class PhaseThreePlacementRules {
    private PhaseThreePlacementRules() {
    }

    /** Returns whether the square of the given radius around one block stays inside the chunk. */
    public static boolean insideCenterChunk(ChunkPos pos, int x, int z, int radius) {
        if (radius < 0) {
            throw new IllegalArgumentException("radius must not be negative");
        }
        // Block bounds are inclusive; in chunk 0 (blocks 0 to 15), x = 3 passes with radius 3 but
        // not with radius 4.
        return x - radius >= pos.getMinBlockX()
                && x + radius <= pos.getMaxBlockX()
                && z - radius >= pos.getMinBlockZ()
                && z + radius <= pos.getMaxBlockZ();
    }

    /**
     * Returns whether the foundation lies more than three blocks above the minimum build height
     * and the top of the given height stays below the maximum build height.
     */
    public static boolean insideBuildHeight(int minimumBuildY, int maximumBuildY, int foundationSurfaceY, int height) {
        if (maximumBuildY <= minimumBuildY || height < 0) {
            throw new IllegalArgumentException("invalid build-height bounds");
        }
        // Both comparisons are strict: with a minimum of -64 the foundation must be at least -60,
        // and foundation plus height must stay below the maximum.
        return foundationSurfaceY > minimumBuildY + 3
                && foundationSurfaceY + height < maximumBuildY;
    }
}

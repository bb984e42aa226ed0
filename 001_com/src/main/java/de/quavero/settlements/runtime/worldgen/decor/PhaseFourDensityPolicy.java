/*
 * Decides per chunk by hashing the seed, a salt and the chunk coordinates; the two salts make the
 * wilderness and roadside choices independent of each other.
 */
package de.quavero.settlements.runtime.worldgen.decor;

import de.quavero.settlements.runtime.worldgen.zone.MacroZoneSampler;

/** Which chunks get Phase-4 scenery: one chunk in four in the wilderness, one in three beside roads. */
public final class PhaseFourDensityPolicy {
    private static final long WILDERNESS_SALT = 0x5048345f57494c44L;
    private static final long ROADSIDE_SALT = 0x5048345f524f4144L;

    private PhaseFourDensityPolicy() {}

    public static boolean wildernessSceneryChunkEnabled(long seed, int chunkX, int chunkZ) {
        // floorMod keeps negative hashes in 0 to 3, so exactly one residue out of four enables the
        // chunk.
        return Math.floorMod(hash(seed ^ WILDERNESS_SALT, chunkX, chunkZ), 4L) == 0L;
    }

    public static boolean roadsideSceneryChunkEnabled(long seed, int chunkX, int chunkZ) {
        return Math.floorMod(hash(seed ^ ROADSIDE_SALT, chunkX, chunkZ), 3L) == 0L;
    }

    private static long hash(long seed, int chunkX, int chunkZ) {
        return MacroZoneSampler.mix64(seed ^ chunkX * 0x9e3779b97f4a7c15L ^ chunkZ * 0xc2b2ae3d27d4eb4fL);
    }
}

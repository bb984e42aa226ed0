/*
 * Mixes a seed, a salt and a column's X and Z into a 64-bit hash, and reduces it into a bounded
 * range.
 */
package de.quavero.settlements.runtime.worldgen.landscape;

import de.quavero.settlements.runtime.worldgen.zone.MacroZoneSampler;

/** Seeded per-column hashes of the landscape passes. */
public final class PhaseThreeNoise {
    private PhaseThreeNoise() {}

    public static long hash(long seed, long salt, int x, int z) {
        return MacroZoneSampler.mix64(seed ^ salt ^ x * 0x9e3779b97f4a7c15L ^ z * 0xc2b2ae3d27d4eb4fL);
    }

    /** A value in [0, bound). */
    public static int bounded(long seed, long salt, int x, int z, int bound) {
        if (bound <= 0) throw new IllegalArgumentException("bound must be positive");
        // floorMod keeps negative hashes in range; e.g. a hash of -7 with bound 5 gives 3.
        return (int) Math.floorMod(hash(seed, salt, x, z), (long) bound);
    }
}

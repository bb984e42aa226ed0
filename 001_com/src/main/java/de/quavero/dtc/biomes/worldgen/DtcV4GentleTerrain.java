package de.quavero.dtc.biomes.worldgen;

/**
 * Seed-only gentle ground used around cities: a smooth, low-relief height field between
 * {@link DtcV4WorldgenContract#GENTLE_TERRAIN_MIN_GROUND_Y} and
 * {@link DtcV4WorldgenContract#GENTLE_TERRAIN_MAX_GROUND_Y}. It needs no loaded chunk and no
 * noise state, so constructive actors and the generator agree on it.
 */
public final class DtcV4GentleTerrain {
    /** Lattice spacing of the broad swell and of the finer undulation. */
    private static final int BROAD_CELL_BLOCKS = 256;
    private static final int FINE_CELL_BLOCKS = 48;
    /** Height of the finer undulation at full distance from a city. */
    private static final double FINE_AMPLITUDE_BLOCKS = 2.0D;

    private DtcV4GentleTerrain() {
    }

    /** Top ground block of the gentle field at a column. */
    public static int groundY(long seed, int x, int z) {
        int min = DtcV4WorldgenContract.GENTLE_TERRAIN_MIN_GROUND_Y;
        int max = DtcV4WorldgenContract.GENTLE_TERRAIN_MAX_GROUND_Y;
        double broad = valueNoise(seed ^ 0x3C6EF372FE94F82BL, x, z, BROAD_CELL_BLOCKS);
        return (int) Math.round(min + (max - min) * (broad * 0.5D + 0.5D));
    }

    /**
     * Gentle ground at a column that lies {@code distance} blocks from a city footprint: flat at
     * the footprint, gaining a finer undulation over the environment blend width. Always inside
     * the gentle range.
     */
    public static int exteriorGroundY(long seed, int x, int z, double distance) {
        double weight = Math.max(0.0D, Math.min(1.0D, distance / DtcV4WorldgenContract.ENVIRONMENT_BLEND_BLOCKS));
        double fine = valueNoise(seed ^ 0xA54FF53A5F1D36F1L, x, z, FINE_CELL_BLOCKS) * FINE_AMPLITUDE_BLOCKS * weight;
        int y = (int) Math.round(groundY(seed, x, z) + fine);
        return Math.max(DtcV4WorldgenContract.GENTLE_TERRAIN_MIN_GROUND_Y,
                Math.min(DtcV4WorldgenContract.GENTLE_TERRAIN_MAX_GROUND_Y, y));
    }

    /** Smooth value noise in [-1, 1], interpolated between lattice points {@code cell} blocks apart. */
    private static double valueNoise(long seed, int x, int z, int cell) {
        int gx = Math.floorDiv(x, cell);
        int gz = Math.floorDiv(z, cell);
        double fx = fade((x - (double) gx * cell) / cell);
        double fz = fade((z - (double) gz * cell) / cell);
        double a = lerp(fx, lattice(seed, gx, gz), lattice(seed, gx + 1, gz));
        double b = lerp(fx, lattice(seed, gx, gz + 1), lattice(seed, gx + 1, gz + 1));
        return lerp(fz, a, b);
    }

    private static double fade(double t) {
        return t * t * t * (t * (t * 6.0D - 15.0D) + 10.0D);
    }

    private static double lerp(double t, double a, double b) {
        return a + (b - a) * t;
    }

    private static double lattice(long seed, int gx, int gz) {
        long hash = DtcIrregularBiomeSampler.mix(seed ^ ((long) gx << 32 | (gz & 0xFFFFFFFFL)));
        return (hash >>> 11) * 0x1.0p-53 * 2.0D - 1.0D;
    }
}

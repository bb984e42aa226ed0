/*
 * Deterministic 2D value noise: each integer lattice point gets a pseudo-random value from the
 * seed and its coordinates, and value blends the four surrounding points with a smooth fade. fbm
 * sums octaves of value, and fork derives independent noise from a salt without changing this
 * instance.
 */
package com.ixnovik.cities.city.v6;

/** Seeded, position-pure value noise. */
public final class V6Noise {
    private final long seed;
    public V6Noise(long seed) { this.seed = seed; }

    private double lattice(long ix, long iz) {
        long h = seed ^ ix * 0x9E3779B97F4A7C15L ^ iz * 0xC2B2AE3D27D4EB4FL;
        h = (h ^ h >>> 33) * 0xFF51AFD7ED558CCDL;
        h = (h ^ h >>> 33) * 0xC4CEB9FE1A85EC53L;
        // The top 53 bits scaled by 2^-53 give [0,1), which is then mapped to [-1,1).
        return ((h ^ h >>> 33) >>> 11) * 0x1.0p-53 * 2 - 1;
    }

    /**
     * Quintic curve with zero slope and curvature at 0 and 1, so cell edges show no creases.
     */
    private static double fade(double t) { return t * t * t * (t * (t * 6 - 15) + 10); }

    /** [-1,1], smooth between integer lattice points. */
    public double value(double x, double z) {
        long ix = (long) Math.floor(x), iz = (long) Math.floor(z);
        double fx = fade(x - ix), fz = fade(z - iz);
        double v00 = lattice(ix, iz), v10 = lattice(ix + 1, iz);
        double v01 = lattice(ix, iz + 1), v11 = lattice(ix + 1, iz + 1);
        // Interpolates along x on both rows, then along z between them.
        return v00 + (v10 - v00) * fx + ((v01 + (v11 - v01) * fx) - (v00 + (v10 - v00) * fx)) * fz;
    }

    /** Fractional brownian motion, ~[-1,1]. */
    public double fbm(double x, double z, double scale, int octaves) {
        double sum = 0, amp = 1, norm = 0, freq = 1 / scale;
        for (int o = 0; o < octaves; o++) {
            sum += amp * value(x * freq + o * 17.31, z * freq - o * 9.73);
            norm += amp;
            amp *= 0.5;
            freq *= 2;
        }
        // Dividing by the summed amplitudes (1.75 for three octaves) keeps the result within
        // [-1,1]; with zero octaves norm stays 0 and this gives NaN.
        return sum / norm;
    }

    public V6Noise fork(long salt) {
        long h = seed * 0x9E3779B97F4A7C15L + salt;
        return new V6Noise((h ^ h >>> 29) * 0xBF58476D1CE4E5B9L);
    }
}

package de.quavero.settlements.runtime.planner;

/** Seeded SplitMix64 stream: the same seed gives the same plan on every machine and run. */
public final class DeterministicRandom {
    private static final long GOLDEN_GAMMA = 0x9E3779B97F4A7C15L;
    private long state;

    public DeterministicRandom(long seed) {
        this.state = seed;
    }

    /** A child seed for one purpose, named by its salt. */
    public static long derive(long seed, long salt) {
        return mix(seed ^ mix(salt + GOLDEN_GAMMA));
    }

    public static long forCell(long seed, GridPos cell, long salt) {
        return derive(derive(seed, salt), ((long) cell.x() << 32) ^ (cell.z() & 0xFFFFFFFFL));
    }

    public long nextLong() {
        state += GOLDEN_GAMMA;
        return mix(state);
    }

    /** Uniform in [0, bound) without modulo bias. */
    public int nextInt(int bound) {
        if (bound <= 0) throw new IllegalArgumentException("bound must be positive");
        long bits = nextLong() >>> 1;
        long value = bits % bound;
        while (bits - value + (bound - 1) < 0L) {
            bits = nextLong() >>> 1;
            value = bits % bound;
        }
        return (int) value;
    }

    public double nextDouble() {
        return (nextLong() >>> 11) * 0x1.0p-53;
    }

    public boolean nextBoolean() {
        return nextLong() < 0L;
    }

    private static long mix(long value) {
        long z = value;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}

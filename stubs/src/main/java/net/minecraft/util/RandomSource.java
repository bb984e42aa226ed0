// Stand-in for Minecraft 1.21.1 (net.minecraft.util.RandomSource): a seeded random source.
package net.minecraft.util;

public interface RandomSource {
    static RandomSource create() {
        return create(System.nanoTime());
    }

    /** The game's seeded source is the legacy 48-bit generator. */
    static RandomSource create(long seed) {
        return new net.minecraft.world.level.levelgen.LegacyRandomSource(seed);
    }

    void setSeed(long seed);

    int nextInt();

    int nextInt(int bound);

    /** A uniform int in [origin, bound). */
    default int nextInt(int origin, int bound) {
        if (origin >= bound) throw new IllegalArgumentException("bound - origin is non positive");
        return origin + nextInt(bound - origin);
    }

    /** An independent source seeded from this one. */
    default RandomSource fork() {
        return create(nextLong());
    }

    /** Sources per position, all seeded from one draw of this source. */
    default net.minecraft.world.level.levelgen.PositionalRandomFactory forkPositional() {
        long seed = nextLong();
        return (x, y, z) -> create(seed ^ (x * 0x9E3779B97F4A7C15L) ^ (y * 0xC2B2AE3D27D4EB4FL) ^ (z * 0x165667B19E3779F9L));
    }

    default void consumeCount(int count) {
        for (int i = 0; i < count; i++) nextInt();
    }

    default int nextIntBetweenInclusive(int min, int max) {
        return nextInt(max - min + 1) + min;
    }

    long nextLong();

    boolean nextBoolean();

    float nextFloat();

    double nextDouble();

    double nextGaussian();
}

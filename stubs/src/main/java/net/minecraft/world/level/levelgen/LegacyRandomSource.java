// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.LegacyRandomSource): the 48-bit linear congruential source.
package net.minecraft.world.level.levelgen;

import java.util.Random;
import net.minecraft.util.RandomSource;

/**
 * Backed by java.util.Random; unlike Minecraft's class, which throws when two threads draw at
 * once, a race here raises nothing.
 */
public class LegacyRandomSource implements RandomSource {
    /** java.util.Random is the same 48-bit generator. */
    private final Random random;

    public LegacyRandomSource(long seed) {
        this.random = new Random(seed);
    }

    @Override
    public void setSeed(long seed) {
        random.setSeed(seed);
    }

    @Override
    public int nextInt() {
        return random.nextInt();
    }

    @Override
    public int nextInt(int bound) {
        return random.nextInt(bound);
    }

    @Override
    public long nextLong() {
        return random.nextLong();
    }

    @Override
    public boolean nextBoolean() {
        return random.nextBoolean();
    }

    @Override
    public float nextFloat() {
        return random.nextFloat();
    }

    @Override
    public double nextDouble() {
        return random.nextDouble();
    }

    @Override
    public double nextGaussian() {
        return random.nextGaussian();
    }
}

// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.RandomState): the seeded noise state of one level's generator; its terrain is a simple seeded value noise, not vanilla's.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.world.level.biome.Climate;

public final class RandomState {
    private final long seed;
    private final NoiseRouter router;
    private final Climate.Sampler sampler;

    private RandomState(long seed) {
        this.seed = seed;
        DensityFunction ground = new DensityFunctions.HolderHolder(Holder.direct(new Ground(this, 16.0D)));
        this.router = new NoiseRouter(new Ground(this, 128.0D), ground,
                new DensityFunctions.Marker(DensityFunctions.Marker.Type.Interpolated,
                        new DensityFunctions.HolderHolder(Holder.direct(new Ground(this, 128.0D)))));
        this.sampler = new Climate.Sampler(seed);
    }

    /** The noise parameters are not read: the stand-in's terrain comes from the seed alone. */
    public static RandomState create(NoiseGeneratorSettings settings, HolderGetter<?> noises, long seed) {
        return new RandomState(seed);
    }

    long seed() {
        return seed;
    }

    public NoiseRouter router() {
        return router;
    }

    public Climate.Sampler sampler() {
        return sampler;
    }

    /** Natural ground height at block x/z: about 49..87 around sea level 63. */
    double groundHeight(int x, int z) {
        return 68.0D + 14.0D * noise(1, x / 128.0D, z / 128.0D) + 5.0D * noise(2, x / 32.0D, z / 32.0D);
    }

    /** Smooth seeded value noise in [-1, 1]; salt picks an independent field. */
    double noise(long salt, double x, double z) {
        int x0 = (int) Math.floor(x), z0 = (int) Math.floor(z);
        double fx = smooth(x - x0), fz = smooth(z - z0);
        double a = lattice(salt, x0, z0), b = lattice(salt, x0 + 1, z0);
        double c = lattice(salt, x0, z0 + 1), d = lattice(salt, x0 + 1, z0 + 1);
        return (a + (b - a) * fx) * (1 - fz) + (c + (d - c) * fx) * fz;
    }

    private static double smooth(double t) {
        return t * t * (3 - 2 * t);
    }

    private double lattice(long salt, int x, int z) {
        long h = seed ^ salt * 0x9E3779B97F4A7C15L ^ x * 0xC2B2AE3D27D4EB4FL ^ z * 0x165667B19E3779F9L;
        h = (h ^ (h >>> 33)) * 0xFF51AFD7ED558CCDL;
        h = (h ^ (h >>> 33)) * 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        return ((h >>> 11) * 0x1.0p-53) * 2.0D - 1.0D;
    }

    /** Density (groundHeight - y) / scale: positive below the ground. */
    private record Ground(RandomState state, double scale) implements DensityFunction {
        @Override public double compute(FunctionContext c) { return (state.groundHeight(c.blockX(), c.blockZ()) - c.blockY()) / scale; }
        @Override public double minValue() { return -512.0D / scale; }
        @Override public double maxValue() { return 512.0D / scale; }
    }
}

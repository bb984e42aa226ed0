// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.biome.Climate): climate points, ranges and a seeded sampler.
package net.minecraft.world.level.biome;

import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;

public final class Climate {
    /** Climate values are stored as fixed point with four decimals. */
    private static final float QUANTIZATION_FACTOR = 10000.0F;

    private Climate() {
    }

    public static long quantizeCoord(float coord) {
        return (long) (coord * QUANTIZATION_FACTOR);
    }

    public static TargetPoint target(float temperature, float humidity, float continentalness, float erosion, float depth, float weirdness) {
        return new TargetPoint(quantizeCoord(temperature), quantizeCoord(humidity), quantizeCoord(continentalness),
                quantizeCoord(erosion), quantizeCoord(depth), quantizeCoord(weirdness));
    }

    public static ParameterPoint parameters(Parameter temperature, Parameter humidity, Parameter continentalness,
            Parameter erosion, Parameter depth, Parameter weirdness, float offset) {
        return new ParameterPoint(temperature, humidity, continentalness, erosion, depth, weirdness, quantizeCoord(offset));
    }

    /** One sampled climate. */
    public record TargetPoint(long temperature, long humidity, long continentalness, long erosion, long depth, long weirdness) {
    }

    /** An inclusive range of one climate value. */
    public record Parameter(long min, long max) {
        /** A single value, or [min, max]. */
        public static final Codec<Parameter> CODEC = Codec.either(Codec.FLOAT, Codec.FLOAT.listOf(2, 2)).xmap(
                value -> value.map(Parameter::point, range -> span(range.get(0), range.get(1))),
                parameter -> Either.right(List.of(parameter.min() / QUANTIZATION_FACTOR, parameter.max() / QUANTIZATION_FACTOR)));

        public static Parameter point(float value) {
            return span(value, value);
        }

        public static Parameter span(float min, float max) {
            if (min > max) throw new IllegalArgumentException("min > max: " + min + " " + max);
            return new Parameter(quantizeCoord(min), quantizeCoord(max));
        }

        /** 0 inside the range, else the gap to its nearer end. */
        public long distance(long value) {
            long above = value - max;
            long below = min - value;
            return above > 0 ? above : Math.max(below, 0L);
        }
    }

    /** The climate ranges a biome claims, with a penalty offset. */
    public record ParameterPoint(Parameter temperature, Parameter humidity, Parameter continentalness,
            Parameter erosion, Parameter depth, Parameter weirdness, long offset) {
        public static final Codec<ParameterPoint> CODEC = RecordCodecBuilder.create(i -> i.group(
                Parameter.CODEC.fieldOf("temperature").forGetter(ParameterPoint::temperature),
                Parameter.CODEC.fieldOf("humidity").forGetter(ParameterPoint::humidity),
                Parameter.CODEC.fieldOf("continentalness").forGetter(ParameterPoint::continentalness),
                Parameter.CODEC.fieldOf("erosion").forGetter(ParameterPoint::erosion),
                Parameter.CODEC.fieldOf("depth").forGetter(ParameterPoint::depth),
                Parameter.CODEC.fieldOf("weirdness").forGetter(ParameterPoint::weirdness),
                Codec.FLOAT.fieldOf("offset").forGetter(point -> point.offset() / QUANTIZATION_FACTOR))
                .apply(i, (t, h, c, e, d, w, offset) -> new ParameterPoint(t, h, c, e, d, w, quantizeCoord(offset))));

        long fitness(TargetPoint point) {
            return square(temperature.distance(point.temperature())) + square(humidity.distance(point.humidity()))
                    + square(continentalness.distance(point.continentalness())) + square(erosion.distance(point.erosion()))
                    + square(depth.distance(point.depth())) + square(weirdness.distance(point.weirdness())) + square(offset);
        }

        private static long square(long value) {
            return value * value;
        }
    }

    /** Biomes by climate; the best fitting entry wins, the first in list order on a tie. */
    public static final class ParameterList<T> {
        private final List<Pair<ParameterPoint, T>> values;

        public ParameterList(List<Pair<ParameterPoint, T>> values) {
            if (values.isEmpty()) throw new IllegalArgumentException("Need at least one value");
            this.values = List.copyOf(values);
        }

        public List<Pair<ParameterPoint, T>> values() {
            return values;
        }

        public T findValue(TargetPoint point) {
            T best = null;
            long bestFitness = Long.MAX_VALUE;
            for (Pair<ParameterPoint, T> entry : values) {
                long fitness = entry.getFirst().fitness(point);
                if (fitness < bestFitness) {
                    bestFitness = fitness;
                    best = entry.getSecond();
                }
            }
            return best;
        }
    }

    /**
     * The climate of a position, from seeded smooth noise: continentalness and erosion vary over
     * about a thousand blocks, temperature and humidity over a few hundred; depth grows downward
     * from the surface.
     */
    public static final class Sampler {
        private final long seed;

        /**
         * Minecraft's sampler evaluates the noise router's density functions and is not built from
         * a seed. This stub instead derives all six values from the seed with its own hashed value
         * noise, so the climate at a position will not match the game's.
         */
        public Sampler(long seed) {
            this.seed = seed;
        }

        /** Samples at quart coordinates (4 blocks each). */
        public TargetPoint sample(int quartX, int quartY, int quartZ) {
            int x = quartX << 2, y = quartY << 2, z = quartZ << 2;
            float continentalness = (float) (noise(seed ^ 0x1L, x, z, 1024) * 1.1D);
            float erosion = (float) noise(seed ^ 0x2L, x, z, 768);
            float temperature = (float) noise(seed ^ 0x3L, x, z, 512);
            float humidity = (float) noise(seed ^ 0x4L, x, z, 512);
            float weirdness = (float) noise(seed ^ 0x5L, x, z, 384);
            float depth = Math.max(0.0F, (64 - y) / 128.0F) - 0.0F;
            return target(temperature, humidity, continentalness, erosion, depth, weirdness);
        }

        private static double noise(long seed, int x, int z, int cell) {
            int gx = Math.floorDiv(x, cell), gz = Math.floorDiv(z, cell);
            double fx = fade((x - (double) gx * cell) / cell), fz = fade((z - (double) gz * cell) / cell);
            double a = lattice(seed, gx, gz) + (lattice(seed, gx + 1, gz) - lattice(seed, gx, gz)) * fx;
            double b = lattice(seed, gx, gz + 1) + (lattice(seed, gx + 1, gz + 1) - lattice(seed, gx, gz + 1)) * fx;
            return a + (b - a) * fz;
        }

        private static double fade(double t) {
            return t * t * (3.0D - 2.0D * t);
        }

        private static double lattice(long seed, int gx, int gz) {
            long h = seed ^ ((long) gx * 0x9E3779B97F4A7C15L) ^ ((long) gz * 0xC2B2AE3D27D4EB4FL);
            h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
            h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
            h ^= h >>> 31;
            return (h >>> 11) * 0x1.0p-53 * 2.0D - 1.0D;
        }
    }
}

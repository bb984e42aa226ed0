package de.quavero.settlements.runtime.worldgen.v3;

import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.crypto.Hashing;
import de.quavero.settlements.runtime.worldgen.zone.MacroZoneSampler;

/** Seeded hashing, value noise and canonical encoding shared by the V3 city-world planners. */
public final class CityWorldV3Math {
    private CityWorldV3Math() {}

    public static long mix64(long value) {
        return MacroZoneSampler.mix64(value);
    }

    /** A value in [0, 1) from the top 53 bits of the mixed key. */
    public static double unit(long key) {
        return (mix64(key) >>> 11) * 0x1.0p-53;
    }

    /** Smooth 2D value noise in [-1, 1] on a lattice of {@code cellSize} blocks. */
    public static double valueNoise2d(long salt, int x, int z, int cellSize) {
        if (cellSize <= 0) throw new IllegalArgumentException("noise cell size must be positive");
        int cellX = Math.floorDiv(x, cellSize);
        int cellZ = Math.floorDiv(z, cellSize);
        double localX = smooth((double) Math.floorMod(x, cellSize) / cellSize);
        double localZ = smooth((double) Math.floorMod(z, cellSize) / cellSize);
        double a = corner(salt, cellX, cellZ);
        double b = corner(salt, cellX + 1, cellZ);
        double c = corner(salt, cellX, cellZ + 1);
        double d = corner(salt, cellX + 1, cellZ + 1);
        double top = a + (b - a) * localX;
        double bottom = c + (d - c) * localX;
        return top + (bottom - top) * localZ;
    }

    /** Lowercase hex SHA-256. */
    public static String sha256(byte[] bytes) {
        return Hashing.sha256(bytes);
    }

    /** The value encoded to JSON by its codec, in the pack's canonical JSON form. */
    public static <T> byte[] canonicalBytes(Codec<T> codec, T value) {
        return DtcJson.toJsonBytes(codec.encodeStart(JsonOps.INSTANCE, value).getOrThrow());
    }

    private static double corner(long salt, int cellX, int cellZ) {
        return unit(salt ^ cellX * 0x9e3779b97f4a7c15L ^ cellZ * 0xc2b2ae3d27d4eb4fL) * 2.0D - 1.0D;
    }

    private static double smooth(double t) {
        return t * t * (3.0D - 2.0D * t);
    }
}

package de.quavero.settlements.runtime.worldgen.zone;

import java.util.Objects;

/**
 * Samples the macro zone of a column from a zone layout. A layout with a shared topology is sampled through
 * {@link MacroZoneV3Sampler}; otherwise the zones are rings around the layout origin, in progression order, whose
 * outer radii move by up to the layout's noise amplitude with the direction, and everything beyond the last ring
 * is the outermost zone.
 */
public final class MacroZoneSampler {
    private static final int NOISE_CELLS = 64;

    private MacroZoneSampler() {}

    public static MacroZone sample(ZoneLayoutSnapshot snapshot, long seed, int x, int z) {
        Objects.requireNonNull(snapshot, "zone layout");
        if (snapshot.sharedTopology().isPresent()) {
            return MacroZoneV3Sampler.sample(snapshot.sharedTopology().orElseThrow(), seed, x, z);
        }
        long relativeX = (long) x - snapshot.origin().x();
        long relativeZ = (long) z - snapshot.origin().z();
        double radius = Math.sqrt((double) relativeX * relativeX + (double) relativeZ * relativeZ);
        double offset = boundaryNoise(seed ^ snapshot.noiseSalt(), relativeX, relativeZ) * snapshot.noiseAmplitudeBlocks();
        for (ZoneLayoutSnapshot.RingBoundary ring : snapshot.ringBoundaries()) {
            if (radius < ring.outerRadiusBlocks() + offset) return ring.zone();
        }
        return MacroZone.RADIOACTIVE;
    }

    /** SplitMix64 finaliser. */
    public static long mix64(long value) {
        long mixed = value;
        mixed = (mixed ^ (mixed >>> 30)) * 0xbf58476d1ce4e5b9L;
        mixed = (mixed ^ (mixed >>> 27)) * 0x94d049bb133111ebL;
        return mixed ^ (mixed >>> 31);
    }

    /** Smooth value noise in [-1, 1) around the circle, one value per cell of the direction. */
    private static double boundaryNoise(long seed, long relativeX, long relativeZ) {
        if ((relativeX | relativeZ) == 0L) return 0.0D;
        double turn = (Math.atan2(relativeZ, relativeX) / (2.0D * Math.PI) + 1.0D) % 1.0D * NOISE_CELLS;
        int start = (int) turn;
        double local = turn - start;
        double a = unit(seed, start % NOISE_CELLS);
        double b = unit(seed, (start + 1) % NOISE_CELLS);
        double eased = local * local * (3.0D - 2.0D * local);
        return a + (b - a) * eased;
    }

    private static double unit(long seed, int cell) {
        return (mix64(seed + cell * 0x9e3779b97f4a7c15L) >>> 11) * 0x1.0p-53 * 2.0D - 1.0D;
    }
}

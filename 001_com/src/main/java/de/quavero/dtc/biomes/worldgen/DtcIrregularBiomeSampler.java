package de.quavero.dtc.biomes.worldgen;

import java.util.Objects;

/**
 * Land role of a block column: the nearest jittered site of a square lattice, with the sample
 * point displaced by a smooth seam noise so that borders between roles are irregular.
 * <p>
 * Sites lie at least {@code CELL_BLOCKS - 2 * JITTER_BLOCKS} apart and the seam displacement is
 * at most {@code SEAM_AMPLITUDE_BLOCKS}, so every column within
 * {@link DtcV4BiomeRoomPlan#GUARANTEED_ROLE_RADIUS_BLOCKS} of a site samples that site's role.
 */
public final class DtcIrregularBiomeSampler {
    static final int CELL_BLOCKS = 3200;
    static final int JITTER_BLOCKS = 200;
    /** Lattice spacing of the seam noise. */
    static final int SEAM_CELL_BLOCKS = 64;
    static final double SEAM_AMPLITUDE_BLOCKS = 48.0;

    private DtcIrregularBiomeSampler() {
    }

    /** A lattice cell's site: its land role and block position. */
    public record Site(DtcLandBiome role, long x, long z) {
        public Site {
            Objects.requireNonNull(role, "land role");
        }
    }

    public static DtcLandBiome sample(final DtcMacroLayout layout, final int blockX, final int blockZ) {
        final long salt = layout.topologyKey();
        final double x = blockX + SEAM_AMPLITUDE_BLOCKS * seam(salt ^ 0x5EA3L, blockX, blockZ);
        final double z = blockZ + SEAM_AMPLITUDE_BLOCKS * seam(salt ^ 0xA35EL, blockX, blockZ);
        final long cellX = Math.floorDiv((long) Math.floor(x), CELL_BLOCKS);
        final long cellZ = Math.floorDiv((long) Math.floor(z), CELL_BLOCKS);
        Site nearest = null;
        double best = Double.MAX_VALUE;
        for (long dz = -1; dz <= 1; dz++) {
            for (long dx = -1; dx <= 1; dx++) {
                final Site site = site(layout, salt, cellX + dx, cellZ + dz);
                final double ddx = site.x() - x;
                final double ddz = site.z() - z;
                final double distance = ddx * ddx + ddz * ddz;
                if (distance < best) {
                    best = distance;
                    nearest = site;
                }
            }
        }
        return nearest.role();
    }

    /** The site of lattice cell (cellX, cellZ): the cell centre moved by up to JITTER_BLOCKS per axis. */
    public static Site site(final DtcMacroLayout layout, final long salt, final long cellX, final long cellZ) {
        final long hash = mix(salt ^ mix(cellX * 0x9E3779B97F4A7C15L ^ cellZ * 0xC2B2AE3D27D4EB4FL));
        final long jitterX = Math.floorMod(hash, 2 * JITTER_BLOCKS + 1) - JITTER_BLOCKS;
        final long jitterZ = Math.floorMod(mix(hash), 2 * JITTER_BLOCKS + 1) - JITTER_BLOCKS;
        return new Site(layout.roleOf(cellX, cellZ),
                cellX * CELL_BLOCKS + CELL_BLOCKS / 2 + jitterX,
                cellZ * CELL_BLOCKS + CELL_BLOCKS / 2 + jitterZ);
    }

    /** Smooth value noise in [-1/√2, 1/√2], bilinear between lattice points SEAM_CELL_BLOCKS apart. */
    private static double seam(final long salt, final int blockX, final int blockZ) {
        final int gx = Math.floorDiv(blockX, SEAM_CELL_BLOCKS);
        final int gz = Math.floorDiv(blockZ, SEAM_CELL_BLOCKS);
        final double fx = smooth((blockX - (double) gx * SEAM_CELL_BLOCKS) / SEAM_CELL_BLOCKS);
        final double fz = smooth((blockZ - (double) gz * SEAM_CELL_BLOCKS) / SEAM_CELL_BLOCKS);
        final double a = lattice(salt, gx, gz) + (lattice(salt, gx + 1, gz) - lattice(salt, gx, gz)) * fx;
        final double b = lattice(salt, gx, gz + 1) + (lattice(salt, gx + 1, gz + 1) - lattice(salt, gx, gz + 1)) * fx;
        return (a + (b - a) * fz) / Math.sqrt(2.0);
    }

    private static double smooth(final double t) {
        return t * t * (3.0 - 2.0 * t);
    }

    private static double lattice(final long salt, final int gx, final int gz) {
        final long hash = mix(salt ^ ((long) gx << 32 | (gz & 0xFFFFFFFFL)));
        return (hash >>> 11) * 0x1.0p-53 * 2.0 - 1.0;
    }

    /** SplitMix64 finaliser. */
    static long mix(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }
}

/*
 * Describes a rectangular foundation with bounded width, depth, ground-level drop, cut and fill;
 * it can be decoded from data through CODEC and is range-checked in the constructor. footprint
 * turns an origin and a rotation into inclusive world-space bounds. supports samples the center
 * column to fix the ground plane, derives the band of allowed surface heights from the cut and
 * fill limits, then checks every footprint column through a caller-supplied ColumnSampler,
 * stopping at the first failing column. rotationFor gives a rotation derived from the seed and
 * position that callers can pass to footprint and supports.
 */
package de.quavero.settlements.runtime.worldgen.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;
import java.util.function.IntPredicate;

import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;

/** Immutable generation-time terrain geometry for one rigid foundation footprint. */
public record FoundationTerrainFilter(
        int widthBlocks,
        int depthBlocks,
        int groundLevelDelta,
        int maximumCutBlocks,
        int maximumFillBlocks
) {
    public static final int MAXIMUM_TEMPLATE_SPAN_BLOCKS = 128;
    /**
     * Area cap checked separately from the spans: 64 by 64 sits exactly at the limit, while 128 by
     * 128 passes both span checks but fails on area.
     */
    public static final int MAXIMUM_FOUNDATION_COLUMNS = 4096;
    public static final int MAXIMUM_GROUND_LEVEL_DELTA = 16;
    public static final int MAXIMUM_CUT_BLOCKS = 16;
    public static final int MAXIMUM_FILL_BLOCKS = 16;

    /**
     * The codec ranges mirror the constructor except for the area check, so decoded data with, for
     * example, a width and depth of 100 still fails in the constructor. maximum_fill_blocks may be
     * omitted and then defaults to 0.
     */
    public static final Codec<FoundationTerrainFilter> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                    Codec.intRange(1, MAXIMUM_TEMPLATE_SPAN_BLOCKS)
                            .fieldOf("width_blocks")
                            .forGetter(FoundationTerrainFilter::widthBlocks),
                    Codec.intRange(1, MAXIMUM_TEMPLATE_SPAN_BLOCKS)
                            .fieldOf("depth_blocks")
                            .forGetter(FoundationTerrainFilter::depthBlocks),
                    Codec.intRange(0, MAXIMUM_GROUND_LEVEL_DELTA)
                            .fieldOf("ground_level_delta")
                            .forGetter(FoundationTerrainFilter::groundLevelDelta),
                    Codec.intRange(0, MAXIMUM_CUT_BLOCKS)
                            .fieldOf("maximum_cut_blocks")
                            .forGetter(FoundationTerrainFilter::maximumCutBlocks),
                    Codec.intRange(0, MAXIMUM_FILL_BLOCKS)
                            .optionalFieldOf("maximum_fill_blocks", 0)
                            .forGetter(FoundationTerrainFilter::maximumFillBlocks)
            ).apply(instance, FoundationTerrainFilter::new));

    /**
     * Four-argument form with no fill allowance, so no column may sit below the ground plane.
     */
    public FoundationTerrainFilter(
            final int widthBlocks,
            final int depthBlocks,
            final int groundLevelDelta,
            final int maximumCutBlocks
    ) {
        this(widthBlocks, depthBlocks, groundLevelDelta, maximumCutBlocks, 0);
    }

    public FoundationTerrainFilter {
        if (widthBlocks < 1 || widthBlocks > MAXIMUM_TEMPLATE_SPAN_BLOCKS) {
            throw new IllegalArgumentException("foundation width outside supported range");
        }
        if (depthBlocks < 1 || depthBlocks > MAXIMUM_TEMPLATE_SPAN_BLOCKS) {
            throw new IllegalArgumentException("foundation depth outside supported range");
        }
        if (Math.multiplyExact(widthBlocks, depthBlocks) > MAXIMUM_FOUNDATION_COLUMNS) {
            throw new IllegalArgumentException("foundation area outside supported range");
        }
        if (groundLevelDelta < 0 || groundLevelDelta > MAXIMUM_GROUND_LEVEL_DELTA) {
            throw new IllegalArgumentException("ground-level delta outside supported range");
        }
        if (maximumCutBlocks < 0 || maximumCutBlocks > MAXIMUM_CUT_BLOCKS) {
            throw new IllegalArgumentException("maximum cut outside supported range");
        }
        if (maximumFillBlocks < 0 || maximumFillBlocks > MAXIMUM_FILL_BLOCKS) {
            throw new IllegalArgumentException("maximum fill outside supported range");
        }
    }

    /**
     * The origin is one fixed corner and the rotation chooses the direction of the opposite
     * corner; width runs along x unrotated and along z after a quarter turn. For example, width 5,
     * depth 3 and origin (10, 20) give x 10..14 and z 20..22 for NONE, and x 8..10 and z 20..24
     * for CLOCKWISE_90. Exact arithmetic throws ArithmeticException rather than wrapping near the
     * int limits.
     */
    public Footprint footprint(final int originX, final int originZ, final Rotation rotation) {
        Objects.requireNonNull(rotation, "rotation");
        return switch (rotation) {
            case NONE -> new Footprint(
                    originX,
                    originZ,
                    Math.addExact(originX, widthBlocks - 1),
                    Math.addExact(originZ, depthBlocks - 1));
            case CLOCKWISE_90 -> new Footprint(
                    Math.subtractExact(originX, depthBlocks - 1),
                    originZ,
                    originX,
                    Math.addExact(originZ, widthBlocks - 1));
            case CLOCKWISE_180 -> new Footprint(
                    Math.subtractExact(originX, widthBlocks - 1),
                    Math.subtractExact(originZ, depthBlocks - 1),
                    originX,
                    originZ);
            case COUNTERCLOCKWISE_90 -> new Footprint(
                    originX,
                    Math.subtractExact(originZ, widthBlocks - 1),
                    Math.addExact(originX, depthBlocks - 1),
                    originZ);
        };
    }

    /**
     * Checks every footprint column against the cut and fill limits around the
     * final ground plane and requires dry motion-blocking support beneath it.
     */
    public boolean supports(
            final int originX,
            final int originZ,
            final Rotation rotation,
            final ColumnSampler sampler
    ) {
        Objects.requireNonNull(sampler, "sampler");
        final Footprint footprint = footprint(originX, originZ, rotation);
        final int centerX = footprint.centerX();
        final int centerZ = footprint.centerZ();
        // The center always lies inside the footprint, so this sample is reused in the loop
        // instead of being asked for twice.
        final ColumnSample center = Objects.requireNonNull(
                sampler.sample(centerX, centerZ),
                "center surface sample");
        final int topPlaneY = finalGroundPlaneY(center.worldSurfaceY());
        // Worked example: a center surface of 70 with delta 2 puts the plane at 68; with cut 3 and
        // fill 1, column surfaces from 67 to 71 are accepted.
        final int maximumSurfaceY = Math.addExact(topPlaneY, maximumCutBlocks);
        final int minimumSurfaceY = Math.subtractExact(topPlaneY, maximumFillBlocks);

        for (int x = footprint.minX(); x <= footprint.maxX(); x++) {
            for (int z = footprint.minZ(); z <= footprint.maxZ(); z++) {
                final ColumnSample sample = x == centerX && z == centerZ
                        ? center
                        : Objects.requireNonNull(sampler.sample(x, z), "foundation surface sample");
                if (sample.worldSurfaceY() != sample.oceanFloorY()) {
                    // Surface and ocean floor differ where fluid covers the
                    // column; a rigid dry foundation needs exposed land.
                    return false;
                }
                if (sample.worldSurfaceY() < minimumSurfaceY) {
                    return false;
                }
                if (sample.worldSurfaceY() > maximumSurfaceY) {
                    return false;
                }
                // Support is tested one below whichever is lower, the plane or the column's
                // surface. With the plane at 68, a surface of 71 (to be cut) tests y 67 and a
                // surface of 67 (to be filled) tests y 66.
                final int supportBase = Math.min(topPlaneY - 1, sample.worldSurfaceY() - 1);
                if (!sample.hasDryMotionBlockingSupport(supportBase)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Ground plane lying the configured delta below the center column's surface. */
    public int finalGroundPlaneY(final int centerWorldSurfaceY) {
        return Math.subtractExact(centerWorldSurfaceY, groundLevelDelta);
    }

    /** Derives a deterministic rotation from the level seed and the given coordinates. */
    public static Rotation rotationFor(
            final long levelSeed,
            final int originX,
            final int originZ
    ) {
        // setLargeFeatureSeed reseeds the random from the level seed and the coordinates, so
        // identical inputs always give the same rotation.
        final WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
        random.setLargeFeatureSeed(levelSeed, originX, originZ);
        return Rotation.getRandom(random);
    }

    public int foundationColumns() {
        return Math.multiplyExact(widthBlocks, depthBlocks);
    }

    @FunctionalInterface
    public interface ColumnSampler {
        ColumnSample sample(int x, int z);
    }

    /**
     * Heights of one column plus a predicate answering whether the column has dry, motion-blocking
     * support at a given y; supports rejects the column when the two heights differ.
     */
    public record ColumnSample(
            int worldSurfaceY,
            int oceanFloorY,
            IntPredicate dryMotionBlockingSupport
    ) {
        public ColumnSample {
            Objects.requireNonNull(dryMotionBlockingSupport, "dryMotionBlockingSupport");
        }

        public boolean hasDryMotionBlockingSupport(final int y) {
            return dryMotionBlockingSupport.test(y);
        }
    }

    /**
     * Inclusive block bounds; a single-column footprint has min equal to max.
     */
    public record Footprint(int minX, int minZ, int maxX, int maxZ) {
        public Footprint {
            if (minX > maxX || minZ > maxZ) {
                throw new IllegalArgumentException("inverted footprint");
            }
        }

        public int centerX() {
            // The sum is formed in long so extreme coordinates cannot overflow; division truncates
            // toward zero, so min -3 and max 0 give -1.
            return (int) (((long) minX + maxX) / 2L);
        }

        public int centerZ() {
            return (int) (((long) minZ + maxZ) / 2L);
        }

        /**
         * Inclusive size on each axis; for example, x 8..10 and z 20..24 give 3 times 5, that is
         * 15 columns.
         */
        public int columns() {
            return Math.multiplyExact(
                    Math.addExact(Math.subtractExact(maxX, minX), 1),
                    Math.addExact(Math.subtractExact(maxZ, minZ), 1));
        }
    }
}

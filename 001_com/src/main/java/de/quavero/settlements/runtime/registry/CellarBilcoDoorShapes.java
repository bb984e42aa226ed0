/*
 * Builds and caches the collision shapes of a multi-block cellar door whose closed leaves lie on a
 * 22.5-degree slope, for every horizontal facing, depth row, side, open state and damage state.
 * The static initializer fills the lookup arrays once by combining side frames, a sill and a back
 * deck with a stepped closed leaf, a closed leaf with a hole cut in it, or a leaf swung 45 degrees
 * outward. The package-level accessors then only index those arrays, and they return an empty
 * shape for a vertical facing. Every box is written in pixel units in a north-facing frame and
 * rotated by localBox. Separate helpers give two lane boxes, the eight blocks the leaves sweep
 * through while opening, and a clearance test over those blocks.
 */
package de.quavero.settlements.runtime.registry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

final class CellarBilcoDoorShapes {
    /**
     * One sixteenth of a block; localBox multiplies every pixel coordinate by this.
     */
    private static final double PIXEL = 0.0625D;
    private static final double CLOSED_SLOPE_RADIANS = Math.toRadians(22.5D);
    /**
     * tan(22.5°) is about 0.414, so each pixel of depth lifts the leaf about 0.41 pixels, or about
     * 6.63 pixels over a 16-pixel row.
     */
    private static final double CLOSED_RISE_PER_DEPTH_PIXEL = Math.tan(CLOSED_SLOPE_RADIANS);
    private static final double FRONT_HINGE_HEIGHT = 3.0D;
    private static final double CLOSED_LEAF_HALF_THICKNESS = 0.5D;
    /**
     * The deck lies a quarter pixel above the lower block's top, so buildUpperEnclosure subtracts
     * 16 to express it inside the block above.
     */
    private static final double BACK_DECK_BOTTOM = 16.25D;
    private static final double BACK_DECK_TOP = 17.25D;
    private static final double SIDE_FRAME_WIDTH = 2.0D;
    private static final double FRONT_SILL_HEIGHT = 1.0D;
    private static final double FRONT_SILL_DEPTH = 2.0D;
    /**
     * A 2-pixel step splits each 16-pixel row into 8 boxes.
     */
    private static final double COLLISION_DEPTH_STEP = 2.0D;

    private static final double OPEN_ANGLE_RADIANS = Math.toRadians(45.0D);
    /**
     * At 45 degrees the sine and cosine are both about 0.707, so a leaf segment of length L moves
     * about 0.707·L outward and 0.707·L up.
     */
    private static final double OPEN_OUTWARD_PER_LENGTH = Math.sin(OPEN_ANGLE_RADIANS);
    private static final double OPEN_UP_PER_LENGTH = Math.cos(OPEN_ANGLE_RADIANS);
    private static final double OPEN_LEAF_LENGTH = 15.5D;
    private static final double OPEN_LEAF_HALF_THICKNESS = 0.5D;
    /**
     * The projection of the half thickness onto each axis at 45 degrees, about 0.354 pixels.
     */
    private static final double OPEN_THICKNESS_PROJECTION = OPEN_LEAF_HALF_THICKNESS * Math.sqrt(0.5D);
    private static final double OPEN_DEPTH_STEP = 4.0D;
    private static final double OPEN_LENGTH_STEP = COLLISION_DEPTH_STEP;
    /**
     * The open leaf pivots at the inner edge of the 2-pixel left frame, and the right leaf is
     * mirrored from it.
     */
    private static final double LEFT_HINGE_X = SIDE_FRAME_WIDTH;

    /**
     * Indexed by [horizontalIndex][depth ordinal]; entries for the back depth hold an empty shape.
     */
    private static final VoxelShape[][] CLOSED_LEAVES =
            new VoxelShape[4][CellarBilcoDoorBlock.Depth.values().length];
    /**
     * The last index is the side: 0 for left and 1 for right.
     */
    private static final VoxelShape[][][] LOWER_ENCLOSURES =
            new VoxelShape[4][CellarBilcoDoorBlock.Depth.values().length][2];
    private static final VoxelShape[][][] UPPER_ENCLOSURES =
            new VoxelShape[4][CellarBilcoDoorBlock.Depth.values().length][2];
    private static final VoxelShape[][][] OPEN_LEAVES =
            new VoxelShape[4][CellarBilcoDoorBlock.Depth.values().length][2];
    /**
     * Indexed by [horizontalIndex][part ordinal][open ? 1 : 0][damage ordinal]; physical reads
     * only this array.
     */
    private static final VoxelShape[][][][] PHYSICAL_SHAPES =
            new VoxelShape[4][CellarBilcoDoorBlock.Part.values().length][2]
                    [DoorDamageState.values().length];

    static {
        // The four horizontal directions map to indices 0 to 3, so every slot is filled before any
        // accessor can run.
        for (final Direction direction : Direction.Plane.HORIZONTAL) {
            final int horizontalIndex = horizontalIndex(direction);
            for (final CellarBilcoDoorBlock.Depth depth : CellarBilcoDoorBlock.Depth.values()) {
                final int depthIndex = depth.ordinal();
                CLOSED_LEAVES[horizontalIndex][depthIndex] = buildClosedLeaf(depth, direction);
                // buildUpperEnclosure ignores the side, so both side slots get equal shapes.
                for (final boolean right : new boolean[]{false, true}) {
                    final int sideIndex = right ? 1 : 0;
                    LOWER_ENCLOSURES[horizontalIndex][depthIndex][sideIndex] =
                            buildLowerEnclosure(depth, right, direction);
                    UPPER_ENCLOSURES[horizontalIndex][depthIndex][sideIndex] =
                            buildUpperEnclosure(depth, direction);
                    OPEN_LEAVES[horizontalIndex][depthIndex][sideIndex] =
                            buildOpenLeaf(depth, right, direction);
                }
            }

            for (final CellarBilcoDoorBlock.Part part : CellarBilcoDoorBlock.Part.values()) {
                final VoxelShape enclosure = part.upper()
                                ? UPPER_ENCLOSURES[horizontalIndex][part.depth().ordinal()][
                                        part.right() ? 1 : 0]
                                : LOWER_ENCLOSURES[horizontalIndex][part.depth().ordinal()][
                                        part.right() ? 1 : 0];
                // When open, the swung leaf is used whatever the damage state. A damaged closed
                // leaf is built here once for each combination and stored only inside
                // PHYSICAL_SHAPES.
                for (final boolean open : new boolean[]{false, true}) {
                    for (final DoorDamageState damageState : DoorDamageState.values()) {
                        VoxelShape shape = enclosure;
                        // Only lower front/middle parts carry a leaf.
                        if (!part.upper() && !part.back()) {
                            shape = Shapes.or(enclosure,
                                    open ? OPEN_LEAVES[horizontalIndex][part.depth().ordinal()][
                                                    part.right() ? 1 : 0]
                                            : damageState == DoorDamageState.INTACT
                                                    ? CLOSED_LEAVES[horizontalIndex][part.depth().ordinal()]
                                                    : buildClosedDamagedLeaf(part.depth(),
                                                            part.right(), direction, damageState))
                                    .optimize();
                        }
                        PHYSICAL_SHAPES[horizontalIndex][part.ordinal()][open ? 1 : 0][
                                damageState.ordinal()] = shape;
                    }
                }
            }
        }
    }

    private CellarBilcoDoorShapes() {
    }

    static VoxelShape closedLeaf(final CellarBilcoDoorBlock.Depth depth, final Direction facing) {
        final int horizontalIndex = horizontalIndex(facing);
        // horizontalIndex gives -1 for UP and DOWN, and that case yields an empty shape instead of
        // an array index error.
        return horizontalIndex < 0 ? Shapes.empty() : CLOSED_LEAVES[horizontalIndex][depth.ordinal()];
    }

    static VoxelShape enclosure(final boolean upper, final CellarBilcoDoorBlock.Depth depth,
            final boolean right, final Direction facing) {
        final int horizontalIndex = horizontalIndex(facing);
        if (horizontalIndex < 0) return Shapes.empty();
        return (upper ? UPPER_ENCLOSURES : LOWER_ENCLOSURES)[horizontalIndex][depth.ordinal()][
                right ? 1 : 0];
    }

    static VoxelShape openLeaf(final CellarBilcoDoorBlock.Depth depth, final boolean right,
            final Direction facing) {
        final int horizontalIndex = horizontalIndex(facing);
        return horizontalIndex < 0
                ? Shapes.empty()
                : OPEN_LEAVES[horizontalIndex][depth.ordinal()][right ? 1 : 0];
    }

    static VoxelShape physical(final CellarBilcoDoorBlock.Part part, final Direction facing,
            final boolean open) {
        // Uses INTACT; for an open door the damage state does not change the result.
        return physical(part, facing, open, DoorDamageState.INTACT);
    }

    static VoxelShape physical(final CellarBilcoDoorBlock.Part part, final Direction facing,
            final boolean open, final DoorDamageState damageState) {
        final int horizontalIndex = horizontalIndex(facing);
        return horizontalIndex < 0 ? Shapes.empty()
                : PHYSICAL_SHAPES[horizontalIndex][part.ordinal()][open ? 1 : 0][
                        damageState.ordinal()];
    }

    /**
     * Builds the closed leaf with the same 2-pixel steps as buildClosedLeaf, but where a step
     * overlaps the hole's depth range it adds two boxes on either side of a centred gap instead of
     * one full-width box. SMALL gives a 4-pixel-wide and 4-pixel-long hole; any other state gives
     * 8 by 8.
     */
    private static VoxelShape buildClosedDamagedLeaf(final CellarBilcoDoorBlock.Depth depth,
            final boolean right, final Direction facing, final DoorDamageState damageState) {
        if (depth == CellarBilcoDoorBlock.Depth.BACK) return Shapes.empty();
        final double halfHole = damageState == DoorDamageState.SMALL ? 2.0D : 4.0D;
        final double length = damageState == DoorDamageState.SMALL ? 4.0D : 8.0D;
        // In the middle row the hole runs from local z 0 to length; in the other non-back row it
        // covers the last length pixels, for example 12 to 16 for SMALL.
        final double minLength = depth == CellarBilcoDoorBlock.Depth.MIDDLE ? 0.0D : 16.0D - length;
        final double maxLength = depth == CellarBilcoDoorBlock.Depth.MIDDLE ? length : 16.0D;
        final double holeStart = 8.0D - halfHole;
        final double holeEnd = 8.0D + halfHole;
        VoxelShape shape = Shapes.empty();
        final double depthStart = depth.offset() * 16.0D;
        for (double min = 0.0D; min < 16.0D; min += COLLISION_DEPTH_STEP) {
            final double max = Math.min(16.0D, min + COLLISION_DEPTH_STEP);
            final double minHeight = hingeHeight(depthStart + min);
            final double maxHeight = hingeHeight(depthStart + max);
            // For SMALL in the middle row, the hole spans z from 0 to 4, so the steps 0–2 and 2–4
            // are cut, and step 4–6 is not because 4 < 4 is false.
            final boolean removeHole = min < maxLength && max > minLength;
            // The left piece runs from x 0 to holeStart; it is skipped only if the hole reaches x
            // 0, while the shown widths give holeStart 6 or 4.
            if (!removeHole || holeStart > 0.0D) {
                shape = Shapes.or(shape, localBox(facing,
                        0.0D, minHeight - CLOSED_LEAF_HALF_THICKNESS, min,
                        removeHole ? holeStart : 16.0D, maxHeight + CLOSED_LEAF_HALF_THICKNESS, max));
            }
            // The right piece runs from holeEnd to 16, here 10 or 12.
            if (removeHole && holeEnd < 16.0D) {
                shape = Shapes.or(shape, localBox(facing,
                        holeEnd, minHeight - CLOSED_LEAF_HALF_THICKNESS, min,
                        16.0D, maxHeight + CLOSED_LEAF_HALF_THICKNESS, max));
            }
        }
        return shape.optimize();
    }

    /**
     * Spans x 3 to 13, one pixel clear of each 2-pixel frame, from the sill top at y 1 up to the
     * block top, through the full depth.
     */
    static VoxelShape stairPassageLane(final Direction facing) {
        return localBox(facing, SIDE_FRAME_WIDTH + 1.0D, FRONT_SILL_HEIGHT,
                0.0D, 16.0D - SIDE_FRAME_WIDTH - 1.0D, 16.0D, 16.0D);
    }

    static VoxelShape playerExitLane(final Direction facing) {
        // Reaches 4 pixels past the local z=0 edge into the neighbouring block and rises to y 31,
        // nearly two blocks high.
        return localBox(facing, SIDE_FRAME_WIDTH + 1.0D, FRONT_SILL_HEIGHT,
                -4.0D, 16.0D - SIDE_FRAME_WIDTH - 1.0D, 16.0D + 15.0D, 4.0D);
    }

    /**
     * Lists, for the master row and then the row one step opposite the facing, the block to the
     * left, the block two steps to the right, and the block above each of them, giving 8
     * positions.
     */
    static List<BlockPos> openingSweepPositions(final BlockPos masterPos,
            final Direction facing) {
        final Direction right = facing.getClockWise();
        final Direction left = facing.getCounterClockWise();
        final Direction front = facing.getOpposite();
        final List<BlockPos> positions = new ArrayList<>(8);
        for (int depth = 0; depth < 2; depth++) {
            final BlockPos depthPos = depth == 0 ? masterPos : masterPos.relative(front);
            final BlockPos rightPos = depthPos.relative(right);
            final BlockPos leftPos = depthPos.relative(left);
            // The master and its right neighbour are skipped; only the columns on either side of
            // them are listed.
            final BlockPos farRightPos = rightPos.relative(right);
            positions.add(leftPos);
            positions.add(leftPos.above());
            positions.add(farRightPos);
            positions.add(farRightPos.above());
        }
        // List.copyOf returns an unmodifiable list.
        return List.copyOf(positions);
    }

    /**
     * Stops at the first position the predicate rejects, so it returns true only when all eight
     * pass.
     */
    static boolean openingSweepIsClear(final BlockPos masterPos, final Direction facing,
            final Predicate<BlockPos> emptyBlock) {
        for (final BlockPos pos : openingSweepPositions(masterPos, facing)) {
            if (!emptyBlock.test(pos)) return false;
        }
        return true;
    }

    /**
     * Approximates the sloped leaf with 8 full-width stair-step boxes. If depth.offset() gave 0,
     * the first step would span y 2.5 to about 4.33 and the last would span y about 8.80 to 10.13.
     */
    private static VoxelShape buildClosedLeaf(final CellarBilcoDoorBlock.Depth depth, final Direction facing) {
        if (depth == CellarBilcoDoorBlock.Depth.BACK) return Shapes.empty();
        VoxelShape shape = Shapes.empty();
        final double depthStart = depth.offset() * 16.0D;
        for (double min = 0.0D; min < 16.0D; min += COLLISION_DEPTH_STEP) {
            final double max = Math.min(16.0D, min + COLLISION_DEPTH_STEP);
            // Each box runs from the slope height at its near edge minus the half thickness to the
            // height at its far edge plus the half thickness, so the steps cover the whole sloped
            // slab.
            shape = Shapes.or(shape, localBox(facing, 0.0D, hingeHeight(depthStart + min)
                    - CLOSED_LEAF_HALF_THICKNESS, min, 16.0D, hingeHeight(depthStart + max)
                    + CLOSED_LEAF_HALF_THICKNESS, max));
        }
        return shape.optimize();
    }

    private static VoxelShape buildLowerEnclosure(final CellarBilcoDoorBlock.Depth depth,
            final boolean right, final Direction facing) {
        // The frame is a 2-pixel strip, at x 0 to 2 on the left or 14 to 16 on the right.
        final double minX = right ? 16.0D - SIDE_FRAME_WIDTH : 0.0D;
        final double maxX = right ? 16.0D : SIDE_FRAME_WIDTH;
        VoxelShape shape = Shapes.empty();
        if (depth == CellarBilcoDoorBlock.Depth.BACK) {
            // The back frame is solid up to 16.25, just past the block top, so it meets the deck's
            // underside.
            shape = localBox(facing, minX, 0.0D, 0.0D, maxX, BACK_DECK_BOTTOM, 16.0D);
        } else {
            final double depthStart = depth.offset() * 16.0D;
            for (double min = 0.0D; min < 16.0D; min += COLLISION_DEPTH_STEP) {
                final double max = Math.min(16.0D, min + COLLISION_DEPTH_STEP);
                // Each step's top is the slope height at its far edge, which keeps the frame at or
                // above the leaf's centre line across that step.
                shape = Shapes.or(shape, localBox(facing, minX, 0.0D, min, maxX, hingeHeight(depthStart
                        + max), max));
            }
        }
        if (depth == CellarBilcoDoorBlock.Depth.FRONT) {
            // The sill covers the full width whatever the side, so both side slots of the front
            // row contain it.
            shape = Shapes.or(shape,
                    localBox(facing, 0.0D, 0.0D, 0.0D, 16.0D, FRONT_SILL_HEIGHT, FRONT_SILL_DEPTH));
        }
        return shape.optimize();
    }

    private static VoxelShape buildUpperEnclosure(final CellarBilcoDoorBlock.Depth depth,
            final Direction facing) {
        if (depth != CellarBilcoDoorBlock.Depth.BACK) return Shapes.empty();
        // In the block above, the deck spans y 0.25 to 1.25 pixels across the full width and
        // depth.
        return localBox(facing, 0.0D, BACK_DECK_BOTTOM - 16.0D, 0.0D, 16.0D, BACK_DECK_TOP - 16.0D,
                16.0D);
    }

    /**
     * Models the opened leaf as 4 depth slabs of 4 pixels, each split into 8 segments along the
     * 15.5-pixel leaf, leaning outward past the block's side edge.
     */
    private static VoxelShape buildOpenLeaf(final CellarBilcoDoorBlock.Depth depth,
            final boolean right, final Direction facing) {
        if (depth == CellarBilcoDoorBlock.Depth.BACK) return Shapes.empty();
        VoxelShape shape = Shapes.empty();
        final double depthStart = depth.offset() * 16.0D;
        for (double depthMin = 0.0D; depthMin < 16.0D; depthMin += OPEN_DEPTH_STEP) {
            final double depthMax = Math.min(16.0D, depthMin + OPEN_DEPTH_STEP);
            final double minHeight = hingeHeight(depthStart + depthMin);
            final double maxHeight = hingeHeight(depthStart + depthMax);
            for (double min = 0.0D; min < OPEN_LEAF_LENGTH; min += OPEN_LENGTH_STEP) {
                final double max = Math.min(OPEN_LEAF_LENGTH, min + OPEN_LENGTH_STEP);
                // For segment 0–2, x runs from about 0.23 to 2.35; for the last segment, 14–15.5,
                // it runs from about -9.31 to -7.55, outside the block.
                double minX = LEFT_HINGE_X - max * OPEN_OUTWARD_PER_LENGTH
                        - OPEN_THICKNESS_PROJECTION;
                double maxX = LEFT_HINGE_X - min * OPEN_OUTWARD_PER_LENGTH
                        + OPEN_THICKNESS_PROJECTION;
                // Mirror the left leaf across the block centre for the right side.
                if (right) {
                    // Reflecting both ends about x 8 and swapping them keeps min below max;
                    // 0.23–2.35 becomes 13.65–15.77.
                    final double mirroredMin = 16.0D - maxX;
                    final double mirroredMax = 16.0D - minX;
                    minX = mirroredMin;
                    maxX = mirroredMax;
                }
                // The height combines the slab's slope height with the segment's rise along the
                // leaf. For example, the tip segment's top is about 10.96 + 0.35 pixels above
                // hingeHeight at the slab's far edge.
                shape = Shapes.or(shape, localBox(facing, minX, minHeight + min * OPEN_UP_PER_LENGTH
                        - OPEN_THICKNESS_PROJECTION, depthMin, maxX, maxHeight + max
                        * OPEN_UP_PER_LENGTH + OPEN_THICKNESS_PROJECTION, depthMax));
            }
        }
        return shape.optimize();
    }

    private static double hingeHeight(final double depthPixel) {
        // Linear in depth: 3 pixels at depth 0 and about 9.63 pixels at depth 16.
        return FRONT_HINGE_HEIGHT + depthPixel * CLOSED_RISE_PER_DEPTH_PIXEL;
    }

    /**
     * Returns -1 for UP and DOWN, which callers treat as "no shape".
     */
    private static int horizontalIndex(final Direction direction) {
        return switch (direction) {
            case NORTH -> 0;
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> -1;
        };
    }

    /** Converts a box in north-facing pixel coordinates into a block-space shape rotated to {@code front}. */
    private static VoxelShape localBox(final Direction front, final double localMinX,
            final double minY, final double localMinZ, final double localMaxX, final double maxY,
            final double localMaxZ) {
        final double minX = localMinX * PIXEL;
        final double minYBlocks = minY * PIXEL;
        final double minZ = localMinZ * PIXEL;
        final double maxX = localMaxX * PIXEL;
        final double maxYBlocks = maxY * PIXEL;
        final double maxZ = localMaxZ * PIXEL;
        // Each case rotates the box so that local z=0 lands on the front side, using 1 minus value
        // and swapping ends to keep min below max. For EAST, local z 0–2 becomes x 0.875–1.
        return switch (front) {
            case NORTH -> Shapes.box(minX, minYBlocks, minZ, maxX, maxYBlocks, maxZ);
            case EAST -> Shapes.box(1.0D - maxZ, minYBlocks, minX, 1.0D - minZ, maxYBlocks, maxX);
            case SOUTH -> Shapes.box(1.0D - maxX, minYBlocks, 1.0D - maxZ, 1.0D - minX,
                    maxYBlocks, 1.0D - minZ);
            case WEST -> Shapes.box(minZ, minYBlocks, 1.0D - maxX, maxZ, maxYBlocks,
                    1.0D - minX);
            // A vertical front yields an empty shape.
            default -> Shapes.empty();
        };
    }
}

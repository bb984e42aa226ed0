/*
 * Plans a cut/fill ramp for one exterior face of a flattened capital, or rejects it with a single
 * reason. Public assess first checks the grid shapes. It then walks each of the 16 cross columns
 * outward from the capital edge, interpolating linearly from the capital's first-free height to
 * the natural height of the far cell, and stops at the first terrain, height, budget or step
 * violation. Once every cell is filled, a second pass checks walking-step continuity across the
 * whole strip, and the heights are then frozen into an immutable Plan wrapped in an Assessment.
 */
package com.ixnovik.cities.city.surface;

import com.ixnovik.cities.city.model.PrimaryTraderSite;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Pure capital exterior-face cut/fill boundary.
 *
 * <p>Each column across one exterior face of the flattened capital is interpolated linearly from the capital height at the
 * inner edge to the natural height at the far edge of a strip one to three full chunks deep. The far edge must stay within
 * one walking step of the supplied neighbor heights. Any wet, protected, excessive-relief, out-of-height, over-budget or
 * nonseamless strip receives no plan.</p>
 */
public final class FlatCapitalPerimeterTransition {
    /**
     * Cross width of every strip in blocks, and the unit that the strip's depth must be a multiple
     * of.
     */
    public static final int SIDE = 16;
    public static final int MAX_DEPTH_CHUNKS = 3;
    /**
     * Hard ceiling on a Budget's per-cell edit; it also scales the ceilings on total edit and on
     * Plan's cut, fill and total fields.
     */
    public static final int MAX_SAFE_EDIT_BLOCKS = 32;
    /**
     * Largest height difference allowed between adjacent planned cells, and between each far-edge
     * cell and its outside neighbor.
     */
    public static final int MAX_WALKING_STEP = 1;
    /**
     * Allows at most 8 blocks of cut or fill per cell, 2048 in total, and first-free heights from
     * -63 to 320 inclusive.
     */
    public static final Budget DEFAULT_BUDGET = new Budget(8, 2048, -63, 320);

    private FlatCapitalPerimeterTransition() {
    }

    public static Assessment assess(final PrimaryTraderSite.Direction direction,
                                    final int capitalFirstFreeY,
                                    final int[][] nearHeights,
                                    final boolean[][] dryLand,
                                    final boolean[][] structureClear,
                                    final int[] farNeighborHeights) {
        // Same as the full overload, using DEFAULT_BUDGET.
        return assess(direction, capitalFirstFreeY, nearHeights, dryLand, structureClear, farNeighborHeights, DEFAULT_BUDGET);
    }

    public static Assessment assess(final PrimaryTraderSite.Direction direction,
                                    final int capitalFirstFreeY,
                                    final int[][] nearHeights,
                                    final boolean[][] dryLand,
                                    final boolean[][] structureClear,
                                    final int[] farNeighborHeights,
                                    final Budget budget) {
        Objects.requireNonNull(direction, "capital outward direction");
        Objects.requireNonNull(budget, "bounded apron budget");
        // Malformed input throws IllegalArgumentException, while terrain that cannot be ramped
        // returns a rejected Assessment; checks run in a fixed order, so only the first failure
        // found is reported.
        final Dimensions dimensions = dimensions(direction, nearHeights);
        requireGrid(dryLand, dimensions, "dry-land evidence");
        requireGrid(structureClear, dimensions, "structure-clear evidence");
        if (farNeighborHeights == null || farNeighborHeights.length != SIDE) {
            throw new IllegalArgumentException("Exterior neighbor face must have 16 heights");
        }
        if (!budget.contains(capitalFirstFreeY)) {
            return rejected(Failure.OUTSIDE_WORLD_HEIGHT);
        }

        // Number of blocks along the outward axis: 16, 32 or 48.
        final int depth = dimensions.depthBlocks();
        // Row-major heights at z * width + x; the column and outward loops together write every
        // cell, because the strip is exactly 16 by depth.
        final int[] target = new int[dimensions.width() * dimensions.height()];
        int changed = 0;
        int maximumCut = 0;
        int maximumFill = 0;
        int totalEdit = 0;
        for (int column = 0; column < SIDE; column++) {
            // Natural height of the outermost cell of this column, which the ramp must end on.
            final int farSource = source(nearHeights, direction, depth - 1, column, depth);
            final long endpointSlope = (long) farSource - capitalFirstFreeY;
            // A rise of at most depth - 1 blocks over depth - 1 steps keeps consecutive
            // interpolated values within one block of each other, and rounding preserves that, so
            // each column is walkable along its own length. For depth 16, a capital at 70 and a
            // far height of 64 give a slope of -6, well within 15.
            if (Math.abs(endpointSlope) > depth - 1L) {
                return rejected(Failure.EXCESSIVE_RELIEF);
            }
            if (!budget.contains(farNeighborHeights[column]) || !budget.contains(farSource)) {
                return rejected(Failure.OUTSIDE_WORLD_HEIGHT);
            }
            // The far cell's planned height equals its natural height, so comparing the natural
            // height here checks the seam with the outside terrain.
            if (Math.abs((long) farSource - farNeighborHeights[column]) > MAX_WALKING_STEP) {
                return rejected(Failure.FAR_EDGE_DISCONTINUITY);
            }
            for (int outward = 0; outward < depth; outward++) {
                // outward 0 is the cell touching the capital; sourceX and sourceZ map it and the
                // column to grid indices.
                final int x = sourceX(direction, outward, column, depth);
                final int z = sourceZ(direction, outward, column, depth);
                final int natural = nearHeights[z][x];
                if (!budget.contains(natural)) {
                    return rejected(Failure.OUTSIDE_WORLD_HEIGHT);
                }
                if (!dryLand[z][x]) {
                    return rejected(Failure.WET_TERRAIN);
                }
                if (!structureClear[z][x]) {
                    return rejected(Failure.PROTECTED_STRUCTURE);
                }
                // outward 0 yields the capital height and outward depth - 1 yields farSource
                // exactly. Example with depth 16, capital 70, far 64 and outward 8: -6 * 8 / 15 =
                // -3.2, which rounds to -3 and gives 67. addExact throws ArithmeticException
                // instead of wrapping.
                final int planned = Math.addExact(capitalFirstFreeY,
                        (int) Math.round(endpointSlope * outward / (double) (depth - 1)));
                if (!budget.contains(planned)) {
                    return rejected(Failure.OUTSIDE_WORLD_HEIGHT);
                }
                // A positive edit raises the ground (fill) and a negative one lowers it (cut); the
                // cut and fill maxima stay at zero when no cell needs that kind of edit.
                final long edit = (long) planned - natural;
                if (Math.abs(edit) > budget.maxEditBlocks()) {
                    return rejected(Failure.EXCESSIVE_EDIT);
                }
                target[z * dimensions.width() + x] = planned;
                // Counts only cells whose planned height differs from the natural one.
                if (edit != 0) {
                    changed++;
                }
                maximumCut = Math.max(maximumCut, (int) Math.max(0, -edit));
                maximumFill = Math.max(maximumFill, (int) Math.max(0, edit));
                totalEdit = Math.addExact(totalEdit, (int) Math.abs(edit));
                // The running total is checked after every cell, so the walk stops as soon as the
                // sum passes the budget.
                if (totalEdit > budget.maxTotalEditBlocks()) {
                    return rejected(Failure.TOTAL_WORK_BUDGET);
                }
            }
        }
        // Columns are only guaranteed continuous along their own length, so cells in neighboring
        // columns can still differ by more than one when far heights or slopes change sharply.
        // Comparing each cell with its right and lower neighbor covers every adjacent pair exactly
        // once.
        for (int z = 0; z < dimensions.height(); z++) {
            for (int x = 0; x < dimensions.width(); x++) {
                final int height = target[z * dimensions.width() + x];
                if (x + 1 < dimensions.width()
                        && Math.abs((long) height - target[z * dimensions.width() + x + 1]) > MAX_WALKING_STEP) {
                    return rejected(Failure.INTERNAL_DISCONTINUITY);
                }
                if (z + 1 < dimensions.height()
                        && Math.abs((long) height - target[(z + 1) * dimensions.width() + x]) > MAX_WALKING_STEP) {
                    return rejected(Failure.INTERNAL_DISCONTINUITY);
                }
            }
        }
        // Boxes the heights so that Plan can hold them as an unmodifiable list.
        final List<Integer> values = new ArrayList<>(target.length);
        for (int height : target) {
            values.add(height);
        }
        return new Assessment(Failure.NONE, Optional.of(new Plan(dimensions.width(), dimensions.height(), List.copyOf(values),
                changed, maximumCut, maximumFill, totalEdit)));
    }

    private static Assessment rejected(final Failure failure) {
        return new Assessment(failure, Optional.empty());
    }

    /**
     * Reads the grid as nearHeights[z][x]; for NORTH and SOUTH the outward depth runs along z
     * (rows), and for EAST and WEST it runs along x (columns). The cross side must be exactly 16
     * and the depth 16, 32 or 48.
     */
    private static Dimensions dimensions(final PrimaryTraderSite.Direction direction, final int[][] nearHeights) {
        if (nearHeights == null || nearHeights.length == 0 || nearHeights[0] == null) {
            throw new IllegalArgumentException("Missing natural first-free heights");
        }
        final int height = nearHeights.length;
        final int width = nearHeights[0].length;
        final int depth = direction == PrimaryTraderSite.Direction.NORTH
                || direction == PrimaryTraderSite.Direction.SOUTH ? height : width;
        final int cross = direction == PrimaryTraderSite.Direction.NORTH
                || direction == PrimaryTraderSite.Direction.SOUTH ? width : height;
        if (cross != SIDE || depth < SIDE || depth > MAX_DEPTH_CHUNKS * SIDE || (depth % SIDE) != 0) {
            throw new IllegalArgumentException("Apron must cover 1–3 full exterior chunks");
        }
        // Width is taken from the first row, so every other row must match it.
        for (int[] row : nearHeights) {
            if (row == null || row.length != width) {
                throw new IllegalArgumentException("Natural terrain grid is ragged");
            }
        }
        return new Dimensions(width, height, depth);
    }

    /**
     * Evidence grids must have exactly the same [z][x] shape as the height grid.
     */
    private static void requireGrid(final boolean[][] values, final Dimensions dimensions, final String label) {
        if (values == null || values.length != dimensions.height()) {
            throw new IllegalArgumentException(label + " has wrong height");
        }
        for (boolean[] row : values) {
            if (row == null || row.length != dimensions.width()) {
                throw new IllegalArgumentException(label + " has wrong width");
            }
        }
    }

    private static int source(final int[][] grid, final PrimaryTraderSite.Direction direction, final int outward,
                              final int cross, final int depth) {
        return grid[sourceZ(direction, outward, cross, depth)][sourceX(direction, outward, cross, depth)];
    }

    /**
     * NORTH and WEST count outward from the high end of their axis, so outward 0 is the last row
     * or column and outward depth - 1 is index 0. SOUTH and EAST count up from index 0. The cross
     * index maps directly to the other axis.
     */
    private static int sourceX(final PrimaryTraderSite.Direction direction, final int outward, final int cross, final int depth) {
        return switch (direction) {
            case NORTH, SOUTH -> cross;
            case EAST -> outward;
            case WEST -> depth - 1 - outward;
        };
    }

    private static int sourceZ(final PrimaryTraderSite.Direction direction, final int outward, final int cross, final int depth) {
        return switch (direction) {
            case NORTH -> depth - 1 - outward;
            case SOUTH -> outward;
            case EAST, WEST -> cross;
        };
    }

    private record Dimensions(int width, int height, int depthBlocks) {
    }

    /**
     * The constructor rejects negative limits, a per-cell edit above 32, a total edit above 3 * 16
     * * 16 * 32 = 24576, and an empty or inverted height range.
     */
    public record Budget(int maxEditBlocks, int maxTotalEditBlocks, int minFirstFreeY, int maxFirstFreeY) {
        public Budget {
            if (maxEditBlocks < 0 || maxEditBlocks > MAX_SAFE_EDIT_BLOCKS || maxTotalEditBlocks < 0
                    || maxTotalEditBlocks > MAX_DEPTH_CHUNKS * SIDE * SIDE * MAX_SAFE_EDIT_BLOCKS
                    || minFirstFreeY >= maxFirstFreeY) {
                throw new IllegalArgumentException("Apron budget exceeds hard safety limits");
            }
        }

        /**
         * Both ends of the range are inclusive.
         */
        public boolean contains(final int y) {
            return y >= minFirstFreeY && y <= maxFirstFreeY;
        }
    }

    /**
     * One reason for each rejecting return in assess; NONE marks the only outcome that carries a
     * Plan.
     */
    public enum Failure {
        NONE,
        WET_TERRAIN,
        PROTECTED_STRUCTURE,
        EXCESSIVE_RELIEF,
        EXCESSIVE_EDIT,
        TOTAL_WORK_BUDGET,
        OUTSIDE_WORLD_HEIGHT,
        INTERNAL_DISCONTINUITY,
        FAR_EDGE_DISCONTINUITY
    }

    /**
     * The constructor requires a plan to be present exactly when failure is NONE, so feasible()
     * and failure == NONE always agree.
     */
    public record Assessment(Failure failure, Optional<Plan> plan) {
        public Assessment {
            Objects.requireNonNull(failure, "transition failure");
            Objects.requireNonNull(plan, "optional transition plan");
            if ((failure == Failure.NONE) != plan.isPresent()) {
                throw new IllegalArgumentException("Transition result contradicts failure");
            }
        }

        public boolean feasible() {
            return plan.isPresent();
        }
    }

    /**
     * The constructor stores an unmodifiable copy of the heights (List.copyOf also rejects null
     * entries). It re-checks the shape: one side exactly 16 and the other from 16 to 48, with cut,
     * fill and totals inside the hard limits.
     */
    public record Plan(int width, int height, List<Integer> firstFreeY, int changedColumns,
                       int maximumCut, int maximumFill, int totalEditBlocks) {
        public Plan {
            final List<Integer> copy = List.copyOf(firstFreeY);
            if (width < SIDE || width > MAX_DEPTH_CHUNKS * SIDE || height < SIDE || height > MAX_DEPTH_CHUNKS * SIDE
                    || Math.min(width, height) != SIDE || copy.size() != width * height
                    || changedColumns < 0 || changedColumns > width * height
                    || maximumCut < 0 || maximumCut > MAX_SAFE_EDIT_BLOCKS
                    || maximumFill < 0 || maximumFill > MAX_SAFE_EDIT_BLOCKS
                    || totalEditBlocks < 0 || totalEditBlocks > MAX_DEPTH_CHUNKS * SIDE * SIDE * MAX_SAFE_EDIT_BLOCKS) {
                throw new IllegalArgumentException("Invalid bounded cut/fill plan");
            }
            firstFreeY = copy;
        }

        /**
         * Uses the same row-major layout as assess; x and z are indices into the strip grid.
         */
        public int targetFirstFreeY(final int x, final int z) {
            if (x < 0 || x >= width || z < 0 || z >= height) {
                throw new IllegalArgumentException("Target outside apron strip");
            }
            return firstFreeY.get(z * width + x);
        }
    }
}

package com.ixnovik.roadnetwork.corridor;

import com.ixnovik.roadnetwork.roadsign.RoadSignBlock;
import com.ixnovik.roadnetwork.roadsign.RoadSignBlockEntity;
import com.ixnovik.roadnetwork.roadsign.RoadSignContent;
import com.ixnovik.roadnetwork.roadsign.RoadSignPanelBlock;
import com.ixnovik.roadnetwork.roadsign.RoadSignPostBlock;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Sign writer: post + head block + content BE on one planned
 * {@link RoadSignPlanner.Footprint}.
 *
 * <p>Post height adapts to the terrain: ground is searched at most
 * {@link #MAX_POST} blocks below the head, and ground directly under the
 * head is refused. All checks run before anything is written. For angled
 * signs the board and pole columns are cleared as well and the post
 * heights are handed to the block entity.
 */
final class RoadSignWriter {

    /** Refusal predicate: true for columns the sign must not use. */
    interface Blocked {
        boolean test(int x, int z);
    }

    /** Deepest ground search below the head; no ground in reach = refuse. */
    static final int MAX_POST = 12;

    /** Client update without shape updates (UPDATE_CLIENTS | UPDATE_KNOWN_SHAPE). */
    private static final int FLAGS = 18;

    private RoadSignWriter() {
    }

    /**
     * Places one sign; writes the footprint's content into the block
     * entity. Returns false (nothing placed) when the post cannot be
     * anchored or the head does not fit - all checks run before writing.
     */
    static boolean place(WorldGenLevel level, RoadSignPlanner.Footprint fp,
                         RoadSignContent content,
                         Blocked blocked, int fenceMinY, int fenceMaxY) {
        // One head column per unit of content width. Small content always uses two head rows
        // whatever its height.
        int posts = content.width();
        int headRows = content.small() ? 2 : content.height();
        int postY = fp.baseY();
        // Room for the deepest post below and two blocks above the head.
        if (postY - MAX_POST < fenceMinY + 1 || postY + headRows + 2 > fenceMaxY) {
            return false;
        }
        boolean angled = fp.angled();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        // --- Carveability checks (read-only) for the head cells.
        int[] postsXZ = new int[posts];
        int[] postsWZ = new int[posts];
        // Several cells can land on one column. Only the first is checked, written and
        // blocked-tested, and later ones are skipped everywhere below.
        boolean[] coincident = new boolean[posts];
        for (int i = 0; i < posts; i++) {
            int[] cell = fp.cell(i);
            postsXZ[i] = cell[0];
            postsWZ[i] = cell[1];
            for (int j = 0; j < i; j++) {
                if (postsXZ[j] == postsXZ[i] && postsWZ[j] == postsWZ[i]) {
                    coincident[i] = true; // column already taken by an earlier cell
                }
            }
            if (!coincident[i]) {
                if (blocked.test(postsXZ[i], postsWZ[i])) {
                    return false;
                }
                for (int y = postY; y < postY + headRows; y++) {
                    // Head cells may hold fluid (clearable), but board and pole cells may not
                    // (stripClearable).
                    if (!clearable(level.getBlockState(cursor.set(postsXZ[i], y, postsWZ[i])))) {
                        return false;
                    }
                }
            }
        }
        List<int[]> boards = fp.boardColumns(posts);
        for (int[] board : boards) {
            if (blocked.test(board[0], board[1])) {
                return false;
            }
            for (int y = postY; y < postY + headRows; y++) {
                if (!stripClearable(level.getBlockState(cursor.set(board[0], y, board[1])))) {
                    return false;
                }
            }
        }

        // --- Anchor scan: ground below each post, free pole columns beside it.
        int[] postColumns = content.postColumns();
        int[] anchorY = new int[postColumns.length];
        for (int i = 0; i < postColumns.length; i++) {
            int column = postColumns[i];
            anchorY[i] = Integer.MIN_VALUE;
            for (int y = postY - 1; y >= postY - MAX_POST; y--) {
                if (groundLike(level.getBlockState(cursor.set(postsXZ[column], y, postsWZ[column])))) {
                    anchorY[i] = y;
                    break;
                }
            }
            // Example with postY 70: ground is searched from 69 down to 58. Ground at 69 is
            // refused, and ground at 68 gives a one-block post at 69.
            if (anchorY[i] == Integer.MIN_VALUE || anchorY[i] > postY - 2) {
                // No ground in reach, or ground directly under the head.
                return false;
            }
            for (int[] pole : fp.poleColumns(column)) {
                // The pole column on the post's own spot is skipped, since the post itself fills
                // it.
                if (pole[0] == postsXZ[column] && pole[1] == postsWZ[column]) {
                    continue;
                }
                if (blocked.test(pole[0], pole[1])) {
                    return false;
                }
                // Checks the same span the post will fill, from just above the anchor up to below
                // the head.
                for (int y = anchorY[i] + 1; y < postY; y++) {
                    if (!stripClearable(level.getBlockState(cursor.set(pole[0], y, pole[1])))) {
                        return false;
                    }
                }
            }
        }

        // --- Writes: post span from the anchor up to the head.
        int[] postHeights = new int[postColumns.length];
        for (int i = 0; i < postColumns.length; i++) {
            int column = postColumns[i];
            BlockState postState = RoadSignPostBlock.state(fp.facing(), angled);
            for (int y = anchorY[i] + 1; y < postY; y++) {
                level.setBlock(cursor.set(postsXZ[column], y, postsWZ[column]), postState, FLAGS);
            }
            // Number of post blocks written. Example: anchor 64 and postY 70 give 5 (65 to 69).
            postHeights[i] = postY - anchorY[i] - 1;
        }

        // --- Head blocks
        for (int i = 0; i < posts; i++) {
            if (coincident[i]) {
                continue;
            }
            for (int row = 0; row < headRows; row++) {
                // Only cell 0, row 0 is marked primary. The block entity is looked up at that
                // position at the end.
                level.setBlock(
                        cursor.set(postsXZ[i], postY + row, postsWZ[i]),
                        RoadSignBlock.state(fp.facing(), i == 0 && row == 0, angled),
                        FLAGS
                );
            }
            // Clear soft blocks up to three above the head.
            for (int y = postY + headRows; y <= postY + headRows + 2; y++) {
                clearSoft(level, cursor.set(postsXZ[i], y, postsWZ[i]));
            }
            // Clear soft blocks in front of the head, from one below to one above.
            int panelX = postsXZ[i] + fp.facing().getStepX();
            int panelZ = postsWZ[i] + fp.facing().getStepZ();
            // headRows + 2 cells in front of the head, from one below it to one above.
            for (int y = postY - 1; y <= postY + headRows; y++) {
                clearSoft(level, cursor.set(panelX, y, panelZ));
            }
        }

        // --- Angled signs: clear the board and pole columns.
        if (angled) {
            // Runs after the sign blocks are placed. clearForBoard skips sign, post and panel
            // blocks, so the new sign is not erased.
            for (int[] board : boards) {
                for (int y = postY; y < postY + headRows; y++) {
                    clearForBoard(level, cursor.set(board[0], y, board[1]));
                }
            }
            for (int i = 0; i < postColumns.length; i++) {
                int column = postColumns[i];
                for (int[] pole : fp.poleColumns(column)) {
                    if (pole[0] == postsXZ[column] && pole[1] == postsWZ[column]) {
                        continue;
                    }
                    for (int y = anchorY[i] + 1; y < postY; y++) {
                        clearForBoard(level, cursor.set(pole[0], y, pole[1]));
                    }
                }
            }
        }

        // --- Content: primary column's BE
        if (level.getBlockEntity(cursor.set(postsXZ[0], postY, postsWZ[0]))
                instanceof RoadSignBlockEntity be) {
            // Post heights are passed only for angled signs; straight signs get an empty array.
            be.setContentForGeneration(content, fp.yaw(), angled ? postHeights : new int[0]);
        }
        return true;
    }

    /** Air, replaceable blocks, leaves, logs and vegetation. */
    static boolean clearable(BlockState state) {
        return state.isAir()
                || state.canBeReplaced()
                || state.is(BlockTags.LEAVES)
                || state.is(BlockTags.LOGS)
                || CorridorRoadFeature.vegetationLike(state);
    }

    /** Like {@link #clearable}, but never a block holding fluid. */
    static boolean stripClearable(BlockState state) {
        return clearable(state) && state.getFluidState().isEmpty();
    }

    /** Clears a board cell unless it is air, not strip-clearable, or part of a road sign. */
    private static void clearForBoard(WorldGenLevel level, BlockPos.MutableBlockPos pos) {
        BlockState bypassed = level.getBlockState(pos);
        if (bypassed.isAir()) {
            return;
        }
        if (!stripClearable(bypassed)) {
            return;
        }
        if (bypassed.getBlock() instanceof RoadSignBlock
                || bypassed.getBlock() instanceof RoadSignPostBlock
                || bypassed.getBlock() instanceof RoadSignPanelBlock) {
            return;
        }
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), FLAGS);
    }

    /** Anchor detection: solid and motion-blocking, not foliage or vegetation. */
    static boolean groundLike(BlockState state) {
        // Replaceable blocks, foliage and logs never anchor a post, so posts do not stand on
        // leaves, trunks or grass.
        if (state.isAir() || state.canBeReplaced()) {
            return false;
        }
        if (state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS)
                || CorridorRoadFeature.vegetationLike(state)) {
            return false;
        }
        return state.blocksMotion();
    }

    /** Clears leaves, vegetation and replaceable blocks; fluid-bearing blocks stay. */
    private static void clearSoft(WorldGenLevel level, BlockPos.MutableBlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Any state holding fluid, such as a waterlogged block, is kept.
        if (state.isAir() || !state.getFluidState().isEmpty()) {
            return;
        }
        // Snow layers are replaceable too but are kept.
        if (state.is(BlockTags.LEAVES)
                || CorridorRoadFeature.vegetationLike(state)
                || (state.canBeReplaced() && !state.is(Blocks.SNOW))) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), FLAGS);
        }
    }
}

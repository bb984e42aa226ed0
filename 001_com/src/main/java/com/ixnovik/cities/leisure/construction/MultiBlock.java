package com.ixnovik.cities.leisure.construction;

import java.util.List;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Placement/teardown bookkeeping shared by the construction-site props, which are small rigs spanning a few
 * cells instead of single blocks.
 */
final class MultiBlock {
    private MultiBlock() {}

    /** {@code true} if every cell is inside the build height and free to be overwritten — placement fails otherwise. */
    static boolean free(BlockPlaceContext context, List<BlockPos> cells) {
        Level level = context.getLevel();
        for (BlockPos pos : cells) {
            // Any single blocked or out-of-height cell fails the whole placement. An empty list
            // passes.
            if (level.isOutsideBuildHeight(pos) || !level.getBlockState(pos).canBeReplaced(context)) return false;
        }
        return true;
    }

    /**
     * Removes the rest of the rig once {@code origin} is broken. {@code matches} picks out this rig's cells,
     * by index into {@code cells}, from anything else standing in the footprint.
     *
     * <p>Outside creative the {@code recorded} cell is destroyed with its drops; every other matching cell is
     * cleared without drops, showing the break particles.
     */
    static void breakTogether(Level level, BlockPos origin, Player player, BlockPos recorded, List<BlockPos> cells,
                              BiPredicate<Integer, BlockState> matches) {
        if (level.isClientSide()) return;
        // Players with instabuild get no drops at all.
        boolean drop = !player.getAbilities().instabuild;
        for (int i = 0; i < cells.size(); i++) {
            BlockPos pos = cells.get(i);
            if (pos.equals(origin)) continue;   // vanilla is already breaking this cell
            BlockState state = level.getBlockState(pos);
            if (!matches.test(i, state)) continue;

            // If origin is the recorded cell, it was skipped above and vanilla's own break gives
            // the drop. Otherwise the recorded cell drops here, so a rig yields one drop.
            if (drop && pos.equals(recorded)) {
                level.destroyBlock(pos, true, player);
            } else {
                // The remaining cells are cleared with drops suppressed, which keeps the rig to
                // one drop. The level event still shows break particles for the old state.
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
                level.levelEvent(player, LevelEvent.PARTICLES_DESTROY_BLOCK, pos, Block.getId(state));
            }
        }
    }
}

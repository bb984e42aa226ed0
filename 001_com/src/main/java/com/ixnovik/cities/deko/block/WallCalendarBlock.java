/*
 * A wall-mounted calendar block that keeps a facing and a calendar variant in its block state.
 * When it is placed, placedState chooses the variant through hashedVariant from the clicked
 * position, so the choice depends on where it goes rather than on chance. Using it with an empty
 * hand shows a caption whose translation key ends in that variant number. Its outline comes from a
 * table of shapes indexed by facing.
 */
package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.deko.DekoProps;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class WallCalendarBlock extends DekoBlock {
    private static final MapCodec<WallCalendarBlock> CODEC = simpleCodec(WallCalendarBlock::new);
    /**
     * One rotated copy of the same box for each facing. outline picks the copy through
     * DekoShapes.index.
     */
    private static final VoxelShape[] SHAPE = DekoShapes.rotations(3.5, 1.0, 15.0, 12.5, 15.0, 16.0);

    public WallCalendarBlock(Properties properties) {
        super(properties);
        // North and variant 0 are only the registered default, because placedState replaces the
        // variant when the block is placed.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(DekoProps.CALENDAR_VARIANT, 0));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, DekoProps.CALENDAR_VARIANT);
    }

    @Override protected Mount mount(BlockState state) { return Mount.WALL; }

    @Override protected VoxelShape outline(BlockState state) { return SHAPE[DekoShapes.index(state.getValue(FACING))]; }

    @Override
    protected BlockState placedState(BlockState state, BlockPlaceContext context) {
        // The clicked position is the only input, so placing a calendar at the same position
        // always gives the same variant.
        return hashedVariant(state, DekoProps.CALENDAR_VARIANT, context.getClickedPos());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // A variant value of 2, for example, leads to the key message.b7_cities.wall_calendar.2.
        return caption(level, player, Component.translatable("message.b7_cities.wall_calendar."
                + state.getValue(DekoProps.CALENDAR_VARIANT)));
    }
}

/*
 * A placement needs the two cells above to be free, and the block picks a variant from its
 * position. On the server, setPlacedBy then copies that state upward as the MIDDLE and TOP parts.
 * Breaking any part finds the bottom from the part's ordinal and removes the other parts of this
 * block that are still present. The TOP part gets the wider shape.
 */
package com.ixnovik.cities.leisure.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Three-block advertising column: bottom, middle and top, sharing one facing and variant.
 */
public class AdvertisingColumnBlock extends HorizontalDirectionalBlock {
    /**
     * simpleCodec rebuilds the block from its properties alone.
     */
    public static final MapCodec<AdvertisingColumnBlock> CODEC = simpleCodec(AdvertisingColumnBlock::new);

    /** The round column as a 12 px square; the top part carries the wider cap. */
    private static final VoxelShape BODY = Block.box(2, 0, 2, 14, 16, 14);
    /**
     * Both shapes span the full cell height, so the three parts stack into one unbroken column.
     */
    private static final VoxelShape TOP = Block.box(1, 0, 1, 15, 16, 15);

    public AdvertisingColumnBlock(Properties properties) {
        super(properties);
        // getStateForPlacement starts from this default, so the clicked cell is always the BOTTOM
        // part.
        registerDefaultState(stateDefinition.any()
            .setValue(FACING, Direction.NORTH)
            .setValue(LeisureProperties.COLUMN_PART, LeisureProperties.ColumnPart.BOTTOM)
            .setValue(LeisureProperties.COLUMN_VARIANT, 0));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LeisureProperties.COLUMN_PART, LeisureProperties.COLUMN_VARIANT);
    }

    /** Needs two replaceable cells above the clicked one, or the placement is cancelled. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos pos = context.getClickedPos();
        Level level = context.getLevel();
        // canBeReplaced(context) accepts air and replaceable plants. Returning null makes the
        // item's placement fail, so nothing is placed.
        if (!level.getBlockState(pos.above()).canBeReplaced(context)
                || !level.getBlockState(pos.above(2)).canBeReplaced(context)) {
            return null;
        }
        // The packed position is multiplied, shifted right by 7 without sign, then folded mod 8
        // into 0..7. For example, a product of 1280 gives 10, and 10 mod 8 is 2. The same position
        // always yields the same variant.
        int variant = (int) Math.floorMod(pos.asLong() * 2654435761L >>> 7, 8L);
        // Facing the opposite of the placer's look turns the column's front toward the placer.
        return defaultBlockState()
            .setValue(FACING, context.getHorizontalDirection().getOpposite())
            .setValue(LeisureProperties.COLUMN_VARIANT, variant);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only the server writes the upper parts; flag 3 updates neighbours and sends the change
        // to clients.
        if (!level.isClientSide()) {
            // Copying the placed state keeps facing and variant identical across all three parts.
            level.setBlock(pos.above(), state.setValue(LeisureProperties.COLUMN_PART,
                    LeisureProperties.ColumnPart.MIDDLE), 3);
            level.setBlock(pos.above(2), state.setValue(LeisureProperties.COLUMN_PART,
                    LeisureProperties.ColumnPart.TOP), 3);
        }
    }

    /** Breaking any part removes the other two parts of the same column. */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide()) {
            // This relies on the ColumnPart ordinals counting up from the bottom. For example, a
            // TOP at ordinal 2 at y=70 gives a bottom at y=68.
            BlockPos bottom = pos.below(state.getValue(LeisureProperties.COLUMN_PART).ordinal());
            for (int i = 0; i < 3; i++) {
                BlockPos part = bottom.above(i);
                // The broken cell itself is skipped, and only cells still holding this block are
                // removed. removeBlock yields no drops, so only the broken part drops loot.
                if (!part.equals(pos) && level.getBlockState(part).getBlock() == this) {
                    level.removeBlock(part, false);
                }
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.getValue(LeisureProperties.COLUMN_PART) == LeisureProperties.ColumnPart.TOP ? TOP : BODY;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // No support check is made, so a part stays even with nothing beneath it.
        return true;
    }
}

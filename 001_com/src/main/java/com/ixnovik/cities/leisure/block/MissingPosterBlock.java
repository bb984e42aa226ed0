package com.ixnovik.cities.leisure.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/**
 * A missing-person poster. Its variant is picked from the position it is placed at.
 */
public class MissingPosterBlock extends DecalBlock {
    public static final MapCodec<MissingPosterBlock> CODEC = simpleCodec(MissingPosterBlock::new);

    public MissingPosterBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
            .setValue(FACING, Direction.NORTH)
            .setValue(LeisureProperties.POSTER, 0));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LeisureProperties.POSTER);
    }

    /** The variant is a hash of the clicked position, so it stays the same for a spot. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The facing comes from DecalBlock's placement rules.
        BlockState state = super.getStateForPlacement(context);
        // The position is packed into a long and multiplied, wrapping on overflow, and the low
        // seven bits are dropped. After the unsigned shift the value is non-negative, so the
        // result lies in 0..15, inside POSTER's range. The same spot always gets the same variant.
        int variant = (int) Math.floorMod(context.getClickedPos().asLong() * 2654435761L >>> 7, 16L);

        return state.setValue(LeisureProperties.POSTER, variant);
    }
}

package com.ixnovik.cities.leisure.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A sprayed arrow on the floor, pointing the way the placer looks. Its variant is picked from the
 * position it is placed at.
 */
public class FloorArrowBlock extends DecalBlock {
    public static final MapCodec<FloorArrowBlock> CODEC = simpleCodec(FloorArrowBlock::new);

    /** One pixel thick, lying on the floor. */
    private static final VoxelShape FLOOR = Block.box(0, 0, 0, 16, 1, 16);

    public FloorArrowBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
            .setValue(FACING, Direction.NORTH)
            .setValue(LeisureProperties.ARROW, 0));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LeisureProperties.ARROW);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Same position hash as the missing poster, folded into the three arrow variants.
        int variant = (int) Math.floorMod(context.getClickedPos().asLong() * 2654435761L >>> 7, 3L);
        return defaultBlockState()
            .setValue(FACING, context.getHorizontalDirection())
            .setValue(LeisureProperties.ARROW, variant);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return FLOOR;
    }
}

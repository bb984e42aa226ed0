/*
 * Defines a flat floor decal with a numbered variant chosen from a hash of its position at
 * placement. Its FLOOR mount makes the block below its support. It turns to air once that block
 * becomes air or replaceable, unless the new block is another DekoBlock.
 */
package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.deko.DekoProps;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A flat decal lying on the floor. */
public final class FloorDecalBlock extends DekoBlock {

    private static final MapCodec<FloorDecalBlock> CODEC = simpleCodec(FloorDecalBlock::new);

    public FloorDecalBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(DekoProps.FLOOR_DECAL_VARIANT, 0));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, DekoProps.FLOOR_DECAL_VARIANT);
    }

    @Override
    protected Mount mount(BlockState state) {
        return Mount.FLOOR;
    }

    @Override
    protected VoxelShape outline(BlockState state) {
        // With an empty outline and solid left false, the decal has neither an outline box nor a
        // collision shape.
        return Shapes.empty(); // rendered only
    }

    @Override
    protected BlockState placedState(BlockState state, BlockPlaceContext context) {
        // The same position always yields the same variant, so breaking and re-placing the decal
        // at one spot repeats it.
        return hashedVariant(state, DekoProps.FLOOR_DECAL_VARIANT, context.getClickedPos());
    }

}

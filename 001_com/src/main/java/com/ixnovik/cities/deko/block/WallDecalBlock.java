/*
 * A wall-mounted decal block that holds only a facing and a decal variant. placedState chooses the
 * variant from the clicked position through hashedVariant. The outline is empty for every state,
 * so the decal adds no outline box however it is facing.
 */
package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.deko.DekoProps;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class WallDecalBlock extends DekoBlock {
    private static final MapCodec<WallDecalBlock> CODEC = simpleCodec(WallDecalBlock::new);

    public WallDecalBlock(Properties properties) {
        super(properties);
        // Variant 0 is only the default, because placement sets the variant from the position.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH)
                .setValue(DekoProps.WALL_DECAL_VARIANT, 0));
    }

    @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, DekoProps.WALL_DECAL_VARIANT);
    }

    @Override protected Mount mount(BlockState state) { return Mount.WALL; }

    /**
     * Unlike the other wall blocks here, this outline does not depend on facing and is always
     * empty.
     */
    @Override protected VoxelShape outline(BlockState state) { return Shapes.empty(); }

    @Override
    protected BlockState placedState(BlockState state, BlockPlaceContext context) {
        // Uses the same rule as the calendar: the clicked position alone decides the variant.
        return hashedVariant(state, DekoProps.WALL_DECAL_VARIANT, context.getClickedPos());
    }
}

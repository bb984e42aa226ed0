/*
 * A facing decal block showing one of several notice kinds, whose outline is a thin plate turned
 * to match its facing.
 */
package com.ixnovik.cities.leisure.construction;

import com.ixnovik.cities.leisure.block.DecalBlock;
import com.ixnovik.cities.leisure.block.ShapeUtil;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class SiteNoticeBlock extends DecalBlock {
    public static final MapCodec<SiteNoticeBlock> CODEC = simpleCodec(SiteNoticeBlock::new);
    /**
     * One six-value box in the north layout: a plate 1 pixel deep at z 15 to 16, inset 0.5 pixels
     * from each side and 2 pixels from top and bottom.
     */
    private static final VoxelShape[] PLATE = ShapeUtil.rotations(0.5, 2, 15, 15.5, 14, 16);

    public SiteNoticeBlock(Properties properties) {
        super(properties);
        // A new block faces north and shows the KEEP_OUT notice.
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(KranProperties.NOTICE, KranProperties.NoticeKind.KEEP_OUT));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING and NOTICE must both be listed here, since setting a value for a property the
        // state definition lacks throws.
        builder.add(FACING, KranProperties.NOTICE);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Picks the plate for the current facing; the notice kind does not change the shape.
        return PLATE[ShapeUtil.index(state.getValue(FACING))];
    }

}

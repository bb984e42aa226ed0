/*
 * Standalone pole that extends HorizontalDirectionalBlock directly instead of DekoBlock, with a
 * poster plate on one side. Placement faces the pole toward the player and sets TEAROFF_VARIANT
 * from a hash of the position, so a given position always gets the same poster. The selection
 * outline is the pole plus the poster for each facing, while collision is only the bare 4 by 4
 * pole. The block needs no support and lets skylight pass.
 */
package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.deko.PosterProps;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A free-standing pole with a tear-off poster on its facing side. The poster variant is hashed
 * from the position when placed.
 */
public final class PosterPoleBlock extends HorizontalDirectionalBlock {
    private static final MapCodec<PosterPoleBlock> CODEC = simpleCodec(PosterPoleBlock::new);

    /** Collision is the bare pole; the outline adds the poster. */
    private static final VoxelShape POLE = Block.box(6, 0, 6, 10, 16, 10);

    /**
     * Filled once in the static block and indexed by DekoShapes.index of FACING, just like the
     * rotations from which it is built.
     */
    private static final VoxelShape[] OUTLINE = new VoxelShape[4];

    static {
        // The poster plate is 9 by 9 and half a pixel deep, at z 5.5 to 6, flush with the 5 by 5
        // outline pole, which is wider than the 4 by 4 collision pole.
        final var flush = DekoShapes.rotations(3.5, 3.0, 5.5, 12.5, 12.0, 6.0);
        for (int rotation = 0; rotation < 4; rotation++) {
            // optimize merges the union once here, so shape queries do not rebuild it.
            OUTLINE[rotation] = Shapes.or(Block.box(5.5, 0, 5.5, 10.5, 16, 10.5), flush[rotation]).optimize();
        }
    }

    public PosterPoleBlock(final Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
            .setValue(FACING, Direction.NORTH)
            .setValue(PosterProps.TEAROFF_VARIANT, 0));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PosterProps.TEAROFF_VARIANT);
    }

    @Override
    public BlockState getStateForPlacement(final BlockPlaceContext context) {
        // One of 50 tear-off variants, hashed from the position.
        final var variant = (int) Math.floorMod(context.getClickedPos().asLong() * -7046029254386353131L >>> 11, 50L);
        return defaultBlockState()
            .setValue(FACING, context.getHorizontalDirection().getOpposite())
            .setValue(PosterProps.TEAROFF_VARIANT, variant);
    }

    @Override
    protected VoxelShape getShape(
        final BlockState state,
        final BlockGetter level,
        final BlockPos pos,
        final CollisionContext context
    ) {
        return OUTLINE[DekoShapes.index(state.getValue(FACING))];
    }

    @Override
    protected VoxelShape getCollisionShape(
        final BlockState state,
        final BlockGetter level,
        final BlockPos pos,
        final CollisionContext context
    ) {
        // Collision ignores the poster, so entities only bump into the thin pole.
        return POLE;
    }

    /** Free-standing: needs no support. */
    @Override
    protected boolean canSurvive(final BlockState state, final LevelReader level, final BlockPos pos) {
        return true;
    }

    /** Lets skylight pass through the pole. */
    @Override
    protected boolean propagatesSkylightDown(final BlockState state, final BlockGetter level, final BlockPos pos) {
        return true;
    }
}

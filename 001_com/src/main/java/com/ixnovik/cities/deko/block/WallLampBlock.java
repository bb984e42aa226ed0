/*
 * A wall lamp block whose state holds a facing, a lit flag and a broken flag. lightLevel turns the
 * two flags into a brightness, and outline chooses between an intact shape and a wider bent shape,
 * rotated to match the facing. It mounts on walls and also overrides solid() to return true.
 */
package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.deko.DekoProps;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class WallLampBlock extends DekoBlock {
    private static final MapCodec<WallLampBlock> CODEC = simpleCodec(WallLampBlock::new);
    /**
     * Each of these arrays holds per-facing rotations of one box. BENT is wider on X (3 to 13
     * against 4.5 to 11.5) and reaches slightly lower.
     */
    private static final VoxelShape[] WHOLE = DekoShapes.rotations(4.5, 1.25, 7.5, 11.5, 13.5, 16.0);
    private static final VoxelShape[] BENT = DekoShapes.rotations(3.0, 1.0, 7.5, 13.0, 13.5, 16.0);

    public WallLampBlock(Properties properties) {
        super(properties);
        // The lamp starts unlit and intact.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH)
                .setValue(DekoProps.LIT, false).setValue(DekoProps.BROKEN, false));
    }

    /** Light level: 0 when unlit, 9 when lit but broken, otherwise 12. */
    public static int lightLevel(BlockState state) {
        // The lit flag is checked first, so a broken lamp that is unlit still gives 0.
        if (!state.getValue(DekoProps.LIT)) return 0;
        return state.getValue(DekoProps.BROKEN) ? 9 : 12;
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, DekoProps.LIT, DekoProps.BROKEN);
    }

    @Override protected Mount mount(BlockState state) { return Mount.WALL; }

    @Override protected boolean solid() { return true; }

    @Override
    protected VoxelShape outline(BlockState state) {
        // The broken flag chooses which array is used, and the facing chooses the index within it.
        return (state.getValue(DekoProps.BROKEN) ? BENT : WHOLE)[DekoShapes.index(state.getValue(FACING))];
    }
}

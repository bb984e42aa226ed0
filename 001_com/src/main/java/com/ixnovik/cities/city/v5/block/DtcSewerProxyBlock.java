/*
 * Fills the extra cells of multi-cell sewer pieces, with its state holding the piece's facing, an
 * inset that picks shape depth and which parts may claim it, and an optional visible piece.
 * Outline and collision both come from a table built once per facing and inset. Each shape update
 * asks DtcSewerMachineFootprint.claimed for a complete matching piece and turns the cell into air
 * if none is found and no candidate anchor cell is unloaded. Rotation and mirroring change only
 * the facing, so inset and piece survive structure transforms.
 */
package com.ixnovik.cities.city.v5.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Fills the extra cells of a multi-cell sewer machine piece.
 */
public final class DtcSewerProxyBlock extends Block {
    /**
     * The codec rebuilds the block from its properties alone; facing, inset and piece live in the
     * state, not in the block.
     */
    private static final MapCodec<DtcSewerProxyBlock> CODEC = simpleCodec(DtcSewerProxyBlock::new);

    /** Facing of the piece this cell belongs to. */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    /** Selects the front depth of the shape and which parts may claim this cell. */
    public static final IntegerProperty INSET = IntegerProperty.create("inset", 0, 2);

    /** Which visible piece this cell renders, if any. */
    public static final EnumProperty<Piece> PIECE = EnumProperty.create("piece", Piece.class);

    /**
     * The serialized names are the values the "piece" property takes in block states, so renaming
     * one breaks stored states.
     */
    public enum Piece implements StringRepresentable {
        NONE("none"),
        BAR_SCREEN_TOP("bar_screen_top");

        private final String name;

        Piece(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    /** Front edge of the shape per inset, for the north facing. */
    private static final double[] FRONT = {1, 5, 10};
    /**
     * Indexed first by facing in the order north, east, south, west, as shape() maps it, then by
     * inset.
     */
    private static final VoxelShape[][] SHAPES = new VoxelShape[4][3];
    static {
        for (var inset = 0; inset < 3; inset++) {
            var front = FRONT[inset];
            // Inset 0 stops one sixteenth short of the back, giving a margin on every side, while
            // insets 1 and 2 reach the back face.
            var back = inset == 0 ? 15.0 : 16.0;
            // Inset 1 facing north gives x 1..15, y 0..15, z 5..16; the height is always 15.
            SHAPES[0][inset] = Block.box(1, 0, front, 15, 15, back);  // north
            // East swaps the axes and mirrors the depth: inset 1 becomes x 0..11, z 1..15.
            SHAPES[1][inset] = Block.box(16 - back, 0, 1, 16 - front, 15, 15);  // east
            SHAPES[2][inset] = Block.box(1, 0, 16 - back, 15, 15, 16 - front);  // south
            // West keeps depth on x unmirrored: inset 1 becomes x 5..16, z 1..15.
            SHAPES[3][inset] = Block.box(front, 0, 1, back, 15, 15);  // west
        }
    }

    public DtcSewerProxyBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(INSET, 0)
                .setValue(PIECE, Piece.NONE));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, INSET, PIECE);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Plain fills are invisible; cells with a piece render its model.
        return state.getValue(PIECE) == Piece.NONE ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    /**
     * The default branch covers NORTH, the only horizontal value left.
     */
    private static VoxelShape shape(BlockState state) {
        return SHAPES[switch (state.getValue(FACING)) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        }][state.getValue(INSET)];
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shape(state);
    }

    /**
     * Collision equals the outline, so an invisible fill still blocks movement like the piece it
     * stands for.
     */
    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shape(state);
    }

    /** Turns into air once no complete piece claims this cell. */
    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbour,
            LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        // The check runs on every neighbour change; turning into air updates the adjacent cells in
        // turn, so the other proxies of a broken piece run this check again and clear as well.
        return DtcSewerMachineFootprint.claimed(level, pos, state) ? state : Blocks.AIR.defaultBlockState();
    }
}

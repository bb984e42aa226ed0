/*
 * Defines a sign post block that faces one of four horizontal directions and carries an ANGLED
 * flag. When not angled, it renders its model and uses a thin 3×3 pixel post, offset toward the
 * side opposite its facing, for both outline and collision. When angled, it renders nothing, shows
 * a wider 8×8 outline and collides only with a 4×4 centred column. When a player breaks an angled
 * post, the position is first passed to RoadSignBlock.breakOwningBoard. Static factories build
 * states from the registered post block.
 */
package com.ixnovik.roadnetwork.roadsign;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class RoadSignPostBlock extends HorizontalDirectionalBlock {
    /**
     * Reuses the property object from RoadSignBlock, so states of both blocks share one ANGLED
     * property and a value read from one can be set on the other.
     */
    public static final BooleanProperty ANGLED = RoadSignBlock.ANGLED;
    private static final MapCodec<RoadSignPostBlock> CODEC = simpleCodec(RoadSignPostBlock::new);

    /**
     * Post boxes in pixel units, 3 wide and full height, each shifted 2.1 pixels off centre;
     * facing north puts the post at z 8.6 to 11.6, in the south half of the block.
     */
    private static final VoxelShape NORTH = Block.box(6.5D, 0.0D, 8.6D, 9.5D, 16.0D, 11.6D);
    private static final VoxelShape SOUTH = Block.box(6.5D, 0.0D, 4.4D, 9.5D, 16.0D, 7.4D);
    private static final VoxelShape EAST = Block.box(4.4D, 0.0D, 6.5D, 7.4D, 16.0D, 9.5D);
    private static final VoxelShape WEST = Block.box(8.6D, 0.0D, 6.5D, 11.6D, 16.0D, 9.5D);
    /**
     * Used only for angled posts: CENTRE is the 4×4 collision column and TARGET is the 8×8
     * outline.
     */
    private static final VoxelShape CENTRE = Block.box(6.0D, 0.0D, 6.0D, 10.0D, 16.0D, 10.0D);
    private static final VoxelShape TARGET = Block.box(4.0D, 0.0D, 4.0D, 12.0D, 16.0D, 12.0D);

    public RoadSignPostBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New placements default to facing north and not angled.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(ANGLED, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ANGLED);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // An angled post draws no model of its own.
        return state.getValue(ANGLED) ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {
        if (state.getValue(ANGLED)) return TARGET;
        return switch (state.getValue(FACING)) {
            case SOUTH -> SOUTH;
            case EAST -> EAST;
            case WEST -> WEST;
            // FACING only holds horizontal values, so this default branch is reached for north.
            default -> NORTH;
        };
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {
        // Angled posts collide only with the narrow centre column while still offering the wider
        // TARGET outline for selection.
        return state.getValue(ANGLED) ? CENTRE : getShape(state, level, position, context);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos position, BlockState state, Player player) {
        // Runs only for angled posts, and before the superclass handling.
        if (state.getValue(ANGLED)) RoadSignBlock.breakOwningBoard(level, position);
        return super.playerWillDestroy(level, position, state, player);
    }

    public static BlockState state(Direction facing) {
        return state(facing, false);
    }

    /**
     * Starts from the registered block's default state and sets both properties explicitly, so the
     * result never depends on that default.
     */
    public static BlockState state(Direction facing, boolean angled) {
        return RoadSignBlocks.ROAD_SIGN_POST.get().defaultBlockState()
                .setValue(FACING, facing).setValue(ANGLED, angled);
    }
}

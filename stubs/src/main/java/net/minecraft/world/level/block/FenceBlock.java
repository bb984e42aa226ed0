// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.block.FenceBlock).
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class FenceBlock extends CrossCollisionBlock {
    public static final MapCodec<FenceBlock> CODEC = simpleCodec(FenceBlock::new);
    public static final BooleanProperty NORTH = BlockStateProperties.NORTH;
    public static final BooleanProperty EAST = BlockStateProperties.EAST;
    public static final BooleanProperty SOUTH = BlockStateProperties.SOUTH;
    public static final BooleanProperty WEST = BlockStateProperties.WEST;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    /**
     * The shape is always the bare post, 24 high, whatever the joined sides; in Minecraft the
     * outline is 16 high and adds an arm for each joined side.
     */
    private static final VoxelShape POST = Block.box(6.0, 0.0, 6.0, 10.0, 24.0, 10.0);

    public FenceBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(NORTH, false).setValue(EAST, false)
                .setValue(SOUTH, false).setValue(WEST, false).setValue(WATERLOGGED, false));
    }

    @Override
    protected MapCodec<FenceBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(NORTH, EAST, WEST, SOUTH, WATERLOGGED);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return POST;
    }

    /**
     * On each horizontal side the fence joins a fence of its kind (wooden fences each other, nether brick fences each
     * other), a gate standing in line with it, or the neighbour's sturdy face.
     */
    @Override
    protected BlockState updateShape(BlockState state, net.minecraft.core.Direction direction, BlockState neighbor,
            net.minecraft.world.level.LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // A waterlogged fence schedules no water tick here, unlike Minecraft's fence, which does
        // on every shape update.
        if (!direction.getAxis().isHorizontal()) return state;
        boolean joins = neighbor.getBlock() instanceof FenceBlock
                        && (neighbor.getBlock() == Blocks.NETHER_BRICK_FENCE) == (this == Blocks.NETHER_BRICK_FENCE)
                || neighbor.getBlock() instanceof FenceGateBlock && FenceGateBlock.connectsToDirection(neighbor, direction)
                || !isExceptionForConnection(neighbor) && neighbor.isFaceSturdy(level, neighborPos, direction.getOpposite());
        return state.setValue(switch (direction) {
            case NORTH -> NORTH;
            case EAST -> EAST;
            case SOUTH -> SOUTH;
            default -> WEST;
        }, joins);
    }
}

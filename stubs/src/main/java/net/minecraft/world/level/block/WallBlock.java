// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.block.WallBlock): walls with post and side heights.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.WallSide;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class WallBlock extends Block {
    public static final MapCodec<WallBlock> CODEC = simpleCodec(WallBlock::new);
    public static final BooleanProperty UP = BlockStateProperties.UP;
    public static final EnumProperty<WallSide> EAST_WALL = BlockStateProperties.EAST_WALL;
    public static final EnumProperty<WallSide> NORTH_WALL = BlockStateProperties.NORTH_WALL;
    public static final EnumProperty<WallSide> SOUTH_WALL = BlockStateProperties.SOUTH_WALL;
    public static final EnumProperty<WallSide> WEST_WALL = BlockStateProperties.WEST_WALL;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    private static final VoxelShape POST = Block.box(4.0, 0.0, 4.0, 12.0, 24.0, 12.0);

    public WallBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(UP, true).setValue(NORTH_WALL, WallSide.NONE)
                .setValue(EAST_WALL, WallSide.NONE).setValue(SOUTH_WALL, WallSide.NONE)
                .setValue(WEST_WALL, WallSide.NONE).setValue(WATERLOGGED, false));
    }

    @Override
    protected MapCodec<WallBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(UP, NORTH_WALL, EAST_WALL, WEST_WALL, SOUTH_WALL, WATERLOGGED);
    }

    /**
     * A side joins another wall, bars or panes, a gate standing in line, or a sturdy face; it is tall under a block with a
     * sturdy bottom or under a wall joined the same way. The post stands alone, at corners, ends and forks, and under a raised wall.
     */
    @Override
    protected BlockState updateShape(BlockState state, net.minecraft.core.Direction direction, BlockState neighbor,
            net.minecraft.world.level.LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        if (direction == net.minecraft.core.Direction.DOWN) return state;
        if (direction != net.minecraft.core.Direction.UP) {
            // The game also joins any block in its walls tag; this stub joins only by class, bars,
            // in-line gates or sturdy faces.
            boolean joins = neighbor.getBlock() instanceof WallBlock || neighbor.getBlock() instanceof IronBarsBlock
                    || neighbor.getBlock() instanceof FenceGateBlock && FenceGateBlock.connectsToDirection(neighbor, direction)
                    || !isExceptionForConnection(neighbor) && neighbor.isFaceSturdy(level, neighborPos, direction.getOpposite());
            state = state.setValue(side(direction), joins ? WallSide.LOW : WallSide.NONE);
        }
        BlockState above = level.getBlockState(pos.above());
        boolean roof = above.isFaceSturdy(level, pos.above(), net.minecraft.core.Direction.DOWN);
        boolean wallAbove = above.getBlock() instanceof WallBlock;
        boolean[] joined = new boolean[4];
        for (net.minecraft.core.Direction side : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            joined[side.get2DDataValue()] = state.getValue(side(side)) != WallSide.NONE;
            if (joined[side.get2DDataValue()]) {
                // Height here is a simple rule: any sturdy bottom above, or a wall above joined on
                // that side, makes TALL; the game instead tests whether the shape above covers
                // that arm.
                boolean tall = roof || wallAbove && above.getValue(side(side)) != WallSide.NONE;
                state = state.setValue(side(side), tall ? WallSide.TALL : WallSide.LOW);
            }
        }
        // 2D values: south 0, west 1, north 2, east 3; a line or a crossing needs no post.
        boolean through = joined[0] == joined[2] && joined[1] == joined[3] && (joined[0] || joined[1]);
        return state.setValue(UP, wallAbove && above.getValue(UP) || !through);
    }

    private static EnumProperty<WallSide> side(net.minecraft.core.Direction direction) {
        return switch (direction) {
            case NORTH -> NORTH_WALL;
            case EAST -> EAST_WALL;
            case SOUTH -> SOUTH_WALL;
            default -> WEST_WALL;
        };
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Every state collides as the bare 24-high post, while the game's collision shape adds the
        // joined arms.
        return POST;
    }
}

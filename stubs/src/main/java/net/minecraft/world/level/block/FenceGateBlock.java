// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.block.FenceGateBlock): a gate in a fence.
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class FenceGateBlock extends Block {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    public static final BooleanProperty IN_WALL = BooleanProperty.create("in_wall");

    /**
     * Both sounds are ignored in this stub; Minecraft's gate keeps them and plays them on opening
     * and closing.
     */
    public FenceGateBlock(Properties properties, SoundEvent openSound, SoundEvent closeSound) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(FACING, net.minecraft.core.Direction.NORTH).setValue(OPEN, false)
                .setValue(POWERED, false).setValue(IN_WALL, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, OPEN, POWERED, IN_WALL);
    }

    /** The gate sits lower when a wall stands at either of its sides. */
    @Override
    protected BlockState updateShape(BlockState state, net.minecraft.core.Direction direction, BlockState neighbor,
            net.minecraft.world.level.LevelAccessor level, net.minecraft.core.BlockPos pos, net.minecraft.core.BlockPos neighborPos) {
        if (direction.getAxis() != state.getValue(FACING).getClockWise().getAxis()) return state;
        boolean inWall = neighbor.getBlock() instanceof WallBlock
                || level.getBlockState(pos.relative(direction.getOpposite())).getBlock() instanceof WallBlock;
        return state.setValue(IN_WALL, inWall);
    }

    /** Whether a gate facing this way stands in line with a fence running towards {@code direction}. */
    public static boolean connectsToDirection(BlockState state, net.minecraft.core.Direction direction) {
        return state.getValue(FACING).getAxis() == direction.getClockWise().getAxis();
    }
}

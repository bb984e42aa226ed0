// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.block.StairBlock): stairs made from a base block.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

/**
 * No rotate or mirror override here, unlike Minecraft's stairs, which turn FACING and adjust
 * SHAPE.
 */
public class StairBlock extends Block {
    public static final net.minecraft.world.level.block.state.properties.DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.Half> HALF =
            net.minecraft.world.level.block.state.properties.BlockStateProperties.HALF;
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.StairsShape> SHAPE =
            net.minecraft.world.level.block.state.properties.BlockStateProperties.STAIRS_SHAPE;
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty WATERLOGGED =
            net.minecraft.world.level.block.state.properties.BlockStateProperties.WATERLOGGED;
    protected final BlockState baseState;

    public StairBlock(BlockState baseState, Properties properties) {
        super(properties);
        this.baseState = baseState;
        registerDefaultState(defaultBlockState().setValue(FACING, net.minecraft.core.Direction.NORTH)
                .setValue(HALF, net.minecraft.world.level.block.state.properties.Half.BOTTOM)
                .setValue(SHAPE, net.minecraft.world.level.block.state.properties.StairsShape.STRAIGHT).setValue(WATERLOGGED, false));
    }

    /**
     * Facing the way the placing player looks; set against a block's underside, or against the upper half of its side,
     * it is placed upside down.
     */
    @Override
    public BlockState getStateForPlacement(net.minecraft.world.item.context.BlockPlaceContext context) {
        net.minecraft.core.BlockPos pos = context.getClickedPos();
        net.minecraft.core.Direction face = context.getClickedFace();
        boolean top = face == net.minecraft.core.Direction.DOWN
                || face != net.minecraft.core.Direction.UP && context.getClickLocation().y - pos.getY() > 0.5;
        // WATERLOGGED stays false even when placed into water; Minecraft sets it from the water at
        // the clicked position.
        BlockState state = defaultBlockState().setValue(FACING, context.getHorizontalDirection()).setValue(HALF,
                top ? net.minecraft.world.level.block.state.properties.Half.TOP : net.minecraft.world.level.block.state.properties.Half.BOTTOM);
        return updateShape(state, net.minecraft.core.Direction.NORTH, context.getLevel().getBlockState(pos.north()), context.getLevel(), pos, pos.north());
    }

    /** The shape follows the stairs in front and behind: a stair turned across it makes an outer or inner corner. */
    @Override
    protected BlockState updateShape(BlockState state, net.minecraft.core.Direction direction, BlockState neighbor,
            net.minecraft.world.level.LevelAccessor level, net.minecraft.core.BlockPos pos, net.minecraft.core.BlockPos neighborPos) {
        // A waterlogged stair schedules no water tick here, unlike Minecraft's stairs, which do on
        // every shape update.
        if (!direction.getAxis().isHorizontal()) return state;
        net.minecraft.core.Direction facing = state.getValue(FACING);
        BlockState behind = level.getBlockState(pos.relative(facing));
        if (behind.getBlock() instanceof StairBlock && behind.getValue(HALF) == state.getValue(HALF)) {
            net.minecraft.core.Direction turned = behind.getValue(FACING);
            if (turned.getAxis() != facing.getAxis() && takesShape(state, level, pos, turned.getOpposite())) {
                return state.setValue(SHAPE, turned == facing.getCounterClockWise()
                        ? net.minecraft.world.level.block.state.properties.StairsShape.OUTER_LEFT
                        : net.minecraft.world.level.block.state.properties.StairsShape.OUTER_RIGHT);
            }
        }
        BlockState front = level.getBlockState(pos.relative(facing.getOpposite()));
        if (front.getBlock() instanceof StairBlock && front.getValue(HALF) == state.getValue(HALF)) {
            net.minecraft.core.Direction turned = front.getValue(FACING);
            if (turned.getAxis() != facing.getAxis() && takesShape(state, level, pos, turned)) {
                return state.setValue(SHAPE, turned == facing.getCounterClockWise()
                        ? net.minecraft.world.level.block.state.properties.StairsShape.INNER_LEFT
                        : net.minecraft.world.level.block.state.properties.StairsShape.INNER_RIGHT);
            }
        }
        return state.setValue(SHAPE, net.minecraft.world.level.block.state.properties.StairsShape.STRAIGHT);
    }

    /** A corner is not taken where a stair of the same facing and half stands on that side. */
    private static boolean takesShape(BlockState state, net.minecraft.world.level.LevelAccessor level,
            net.minecraft.core.BlockPos pos, net.minecraft.core.Direction side) {
        BlockState other = level.getBlockState(pos.relative(side));
        return !(other.getBlock() instanceof StairBlock) || other.getValue(FACING) != state.getValue(FACING)
                || other.getValue(HALF) != state.getValue(HALF);
    }

    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, HALF, SHAPE, WATERLOGGED);
    }
}

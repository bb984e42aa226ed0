// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.block.DoorBlock): a two-high door of a block set.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockSetType;

public class DoorBlock extends Block {
    public static final net.minecraft.world.level.block.state.properties.DirectionProperty FACING =
            net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING;
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty OPEN =
            net.minecraft.world.level.block.state.properties.BlockStateProperties.OPEN;
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.DoorHingeSide> HINGE =
            net.minecraft.world.level.block.state.properties.BlockStateProperties.DOOR_HINGE;
    /**
     * POWERED only ever holds its default or a value copied from the other half here; the game's
     * door sets it, and opens, from redstone.
     */
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty POWERED =
            net.minecraft.world.level.block.state.properties.BlockStateProperties.POWERED;
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.DoubleBlockHalf> HALF =
            net.minecraft.world.level.block.state.properties.BlockStateProperties.DOUBLE_BLOCK_HALF;
    private final BlockSetType type;

    /** The 3/16-thick leaf standing against each side of the block. */
    private static final java.util.Map<net.minecraft.core.Direction, net.minecraft.world.phys.shapes.VoxelShape> LEAF = java.util.Map.of(
            net.minecraft.core.Direction.NORTH, box(0, 0, 0, 16, 16, 3), net.minecraft.core.Direction.SOUTH, box(0, 0, 13, 16, 16, 16),
            net.minecraft.core.Direction.WEST, box(0, 0, 0, 3, 16, 16), net.minecraft.core.Direction.EAST, box(13, 0, 0, 16, 16, 16));

    public DoorBlock(BlockSetType type, Properties properties) {
        super(properties);
        this.type = type;
        registerDefaultState(stateDefinition.any().setValue(FACING, net.minecraft.core.Direction.NORTH).setValue(OPEN, false)
                .setValue(HINGE, net.minecraft.world.level.block.state.properties.DoorHingeSide.LEFT).setValue(POWERED, false)
                .setValue(HALF, net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER));
    }

    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
        builder.add(HALF, FACING, OPEN, HINGE, POWERED);
    }

    /** The lower half, facing the way the placing player looks, where the block above can take the upper half (the hinge stays left). */
    @Override
    public net.minecraft.world.level.block.state.BlockState getStateForPlacement(net.minecraft.world.item.context.BlockPlaceContext context) {
        net.minecraft.core.BlockPos pos = context.getClickedPos();
        if (pos.getY() >= context.getLevel().getMaxBuildHeight() - 1 || !context.getLevel().getBlockState(pos.above()).canBeReplaced(context)) {
            return null;
        }
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection())
                .setValue(HALF, net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER);
    }

    /** The upper half goes above the placed lower one. */
    @Override
    public void setPlacedBy(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state,
            net.minecraft.world.entity.@org.jspecify.annotations.Nullable LivingEntity placer, net.minecraft.world.item.ItemStack stack) {
        level.setBlock(pos.above(), state.setValue(HALF, net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER), UPDATE_ALL);
    }

    /** A closed leaf lies on the side away from its facing; an open one swings a quarter turn towards the hinge. */
    @Override
    protected net.minecraft.world.phys.shapes.VoxelShape getShape(net.minecraft.world.level.block.state.BlockState state,
            net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext context) {
        net.minecraft.core.Direction side = state.getValue(FACING).getOpposite();
        if (state.getValue(OPEN)) {
            side = state.getValue(HINGE) == net.minecraft.world.level.block.state.properties.DoorHingeSide.RIGHT
                    ? side.getCounterClockWise() : side.getClockWise();
        }
        return LEAF.get(side);
    }

    @Override
    protected net.minecraft.world.phys.shapes.VoxelShape getCollisionShape(net.minecraft.world.level.block.state.BlockState state,
            net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext context) {
        return getShape(state, level, pos, context);
    }

    /** A half whose partner above or below is gone turns to air; otherwise it follows the partner's shared state. */
    @Override
    protected net.minecraft.world.level.block.state.BlockState updateShape(net.minecraft.world.level.block.state.BlockState state,
            net.minecraft.core.Direction direction, net.minecraft.world.level.block.state.BlockState neighborState,
            net.minecraft.world.level.LevelAccessor level, net.minecraft.core.BlockPos pos, net.minecraft.core.BlockPos neighborPos) {
        // The lower half never breaks for lack of support beneath here; in the game it turns to
        // air.
        boolean lower = state.getValue(HALF) == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER;
        if (direction != (lower ? net.minecraft.core.Direction.UP : net.minecraft.core.Direction.DOWN)) {
            return state;
        }
        if (!neighborState.is(this) || neighborState.getValue(HALF) == state.getValue(HALF)) {
            return Blocks.AIR.defaultBlockState();
        }
        return state.setValue(FACING, neighborState.getValue(FACING)).setValue(OPEN, neighborState.getValue(OPEN))
                .setValue(HINGE, neighborState.getValue(HINGE)).setValue(POWERED, neighborState.getValue(POWERED));
    }

    @Override
    protected net.minecraft.world.level.block.state.BlockState rotate(net.minecraft.world.level.block.state.BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    /** Mirroring turns the door round and, across its facing, swaps the hinge side. */
    @Override
    protected net.minecraft.world.level.block.state.BlockState mirror(net.minecraft.world.level.block.state.BlockState state, Mirror mirror) {
        if (mirror == Mirror.NONE) {
            return state;
        }
        net.minecraft.world.level.block.state.BlockState turned = state.rotate(mirror.getRotation(state.getValue(FACING)));
        return turned.setValue(HINGE, state.getValue(HINGE) == net.minecraft.world.level.block.state.properties.DoorHingeSide.LEFT
                ? net.minecraft.world.level.block.state.properties.DoorHingeSide.RIGHT : net.minecraft.world.level.block.state.properties.DoorHingeSide.LEFT);
    }

    /** Used by hand, a door of a set that opens by hand swings; its other half follows. */
    @Override
    protected net.minecraft.world.InteractionResult useWithoutItem(net.minecraft.world.level.block.state.BlockState state,
            net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.phys.BlockHitResult hit) {
        if (!type.canOpenByHand()) {
            return net.minecraft.world.InteractionResult.PASS;
        }
        boolean open = !state.getValue(OPEN);
        // This plays no sound and sends no game event, unlike the game's door, which does both.
        level.setBlock(pos, state.setValue(OPEN, open), 10);
        net.minecraft.core.BlockPos other = state.getValue(HALF) == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER ? pos.above() : pos.below();
        if (level.getBlockState(other).is(this)) {
            level.setBlock(other, level.getBlockState(other).setValue(OPEN, open), 10);
        }
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    public BlockSetType type() {
        return type;
    }

    /** Opens or closes the door at {@code pos} (the other half follows through its shape update in the real game). */
    public void setOpen(net.minecraft.world.entity.Entity entity, net.minecraft.world.level.Level level,
            net.minecraft.world.level.block.state.BlockState state, net.minecraft.core.BlockPos pos, boolean open) {
        if (state.is(this) && state.getValue(OPEN) != open) {
            // No sound or game event follows here, unlike the game, which plays the block set's
            // open or close sound.
            level.setBlock(pos, state.setValue(OPEN, open), 10);
        }
    }

    public boolean isOpen(net.minecraft.world.level.block.state.BlockState state) {
        // A state without OPEN gives false here, where the game reads the property directly and
        // fails on such a state.
        return state.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.OPEN)
                && state.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.OPEN);
    }
}

/*
 * Builds a two-block-tall site fence from a lower and an upper block that share axis and cover.
 * Placement checks the space above, and setPlacedBy adds the upper half on the server. Breaking
 * either half removes the pair through MultiBlock.breakTogether. Shears, green wool or green
 * carpet used on either half change COVER on both halves together. The outline and collision
 * shapes depend only on part and axis, not on cover.
 */
package com.ixnovik.cities.leisure.construction;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * Двухблочный забор стройплощадки: нижняя и верхняя части ({@link ConstructionProperties#PART})
 * вдоль {@link ConstructionProperties#AXIS}; зелёной шерстью или ковром затягивается
 * покрытием ({@link ConstructionProperties#COVER}), ножницами покрытие снимается.
 */
public class ConstructionFenceBlock extends Block {
    public static final MapCodec<ConstructionFenceBlock> CODEC = simpleCodec(ConstructionFenceBlock::new);

    // нижний блок: две опоры и полотно
    private static final net.minecraft.world.phys.shapes.VoxelShape[] LOWER = com.ixnovik.cities.leisure.block.ShapeUtil.rotations(
            0, 0, 5, 4, 2.5, 11,   // опора
            12, 0, 5, 16, 2.5, 11, // опора
            0, 0, 7, 16, 16, 9);   // полотно
    // коллизия полотна выше блока — до 24 пикселей
    private static final net.minecraft.world.phys.shapes.VoxelShape[] LOWER_COLLISION = com.ixnovik.cities.leisure.block.ShapeUtil.rotations(
            0, 0, 5, 4, 2.5, 11, 12, 0, 5, 16, 2.5, 11,
            0, 0, 7, 16, 24, 9);
    // верхний блок: только полотно
    private static final net.minecraft.world.phys.shapes.VoxelShape[] UPPER = com.ixnovik.cities.leisure.block.ShapeUtil.rotations(
            0, 0, 7, 16, 15, 9);
    /**
     * The upper collision reaches the full 16 pixels, while the upper outline above stops at 15.
     */
    private static final net.minecraft.world.phys.shapes.VoxelShape[] UPPER_COLLISION = com.ixnovik.cities.leisure.block.ShapeUtil.rotations(
            0, 0, 7, 16, 16, 9); // на всю высоту блока

    public ConstructionFenceBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default is a bare lower half along X; placement changes only the axis.
        registerDefaultState(stateDefinition.any()
                .setValue(ConstructionProperties.AXIS, Direction.Axis.X)
                .setValue(ConstructionProperties.PART, DoubleBlockHalf.LOWER)
                .setValue(ConstructionProperties.COVER, ConstructionProperties.FenceCover.NONE));
    }

    @Override
    protected com.mojang.serialization.MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ConstructionProperties.AXIS, ConstructionProperties.PART, ConstructionProperties.COVER);
    }

    /** Индекс формы по оси: 0 для X, 1 для Z. */
    private static int index(BlockState state) {
        return state.getValue(ConstructionProperties.AXIS) == Direction.Axis.X ? 0 : 1;
    }

    /**
     * The lower half carries the posts, and its position anchors the pair in placement, breaking
     * and cover changes.
     */
    private static boolean lower(BlockState state) {
        return state.getValue(ConstructionProperties.PART) == DoubleBlockHalf.LOWER;
    }

    @Override
    protected net.minecraft.world.phys.shapes.VoxelShape getShape(BlockState state,
            net.minecraft.world.level.BlockGetter getter, BlockPos pos,
            net.minecraft.world.phys.shapes.CollisionContext context) {
        return (lower(state) ? LOWER : UPPER)[index(state)];
    }

    @Override
    protected net.minecraft.world.phys.shapes.VoxelShape getCollisionShape(BlockState state,
            net.minecraft.world.level.BlockGetter getter, BlockPos pos,
            net.minecraft.world.phys.shapes.CollisionContext context) {
        // The lower collision reaches 24 pixels, above its own outline, while the upper half's
        // collision covers its full block height.
        return (lower(state) ? LOWER_COLLISION : UPPER_COLLISION)[index(state)];
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // место для верхней половины должно быть свободно
        if (!MultiBlock.free(context, java.util.List.of(context.getClickedPos().above()))) {
            // A null state cancels placement when the block above is not free.
            return null;
        }
        // забор ставится поперёк направления взгляда
        Direction.Axis axis = context.getHorizontalDirection().getClockWise().getAxis();
        return defaultBlockState().setValue(ConstructionProperties.AXIS, axis);
    }

    @Override
    public void setPlacedBy(net.minecraft.world.level.Level level, BlockPos pos, BlockState state,
            net.minecraft.world.entity.LivingEntity placer, net.minecraft.world.item.ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Runs only on the server and only for the lower half. The upper state copies axis and
        // cover from the placed state, and flag 3 also updates neighbours and notifies clients.
        if (level.isClientSide() || !lower(state)) return;
        // верхняя половина
        level.setBlock(pos.above(), state
                .setValue(ConstructionProperties.PART, DoubleBlockHalf.UPPER), 3);
    }

    @Override
    public BlockState playerWillDestroy(net.minecraft.world.level.Level level, BlockPos pos,
            BlockState state, net.minecraft.world.entity.player.Player player) {
        // Either half resolves to the same lower position, so breaking the top or the bottom
        // handles the pair alike.
        BlockPos lower = lower(state) ? pos : pos.below();
        MultiBlock.breakTogether(level, pos, player, lower,
                java.util.List.of(lower, lower.above()),
                (part, s) -> s.is(this)
                        && s.getValue(ConstructionProperties.AXIS) == state.getValue(ConstructionProperties.AXIS)
                        && lower(s) == (part == 0));
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected net.minecraft.world.ItemInteractionResult useItemOn(net.minecraft.world.item.ItemStack stack,
            BlockState state, net.minecraft.world.level.Level level, BlockPos pos,
            net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand,
            net.minecraft.world.phys.BlockHitResult hit) {
        // Sneaking skips both cover handling and the block's default interaction, leaving the held
        // item's own use.
        if (player.isShiftKeyDown()) {
            return net.minecraft.world.ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        // ножницы снимают покрытие, зелёная шерсть или ковёр его надевают
        ConstructionProperties.FenceCover cover =
                state.getValue(ConstructionProperties.COVER);
        ConstructionProperties.FenceCover next;
        // Shears act only on a covered fence, and wool or carpet only on a bare one. Any other
        // case, including shears on a bare fence, falls through to the default interaction.
        if (stack.is(net.minecraft.world.item.Items.SHEARS)
                && cover != ConstructionProperties.FenceCover.NONE) {
            next = ConstructionProperties.FenceCover.NONE;
        } else if ((stack.is(net.minecraft.world.item.Items.GREEN_WOOL)
                || stack.is(net.minecraft.world.item.Items.GREEN_CARPET))
                && cover == ConstructionProperties.FenceCover.NONE) {
            next = ConstructionProperties.FenceCover.GREEN;
        } else {
            return net.minecraft.world.ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // The change happens only on the server; the client still returns SUCCESS below, so the
        // use counts as handled on both sides.
        if (!level.isClientSide()) {
            BlockPos lower = lower(state) ? pos : pos.below();
            // Both halves get the same cover, skipping a position that no longer holds this block;
            // flag 2 sends the change to clients without a neighbour update.
            for (BlockPos part : java.util.List.of(lower, lower.above())) {
                BlockState ps = level.getBlockState(part);
                if (ps.is(this)) {
                    level.setBlock(part, ps.setValue(ConstructionProperties.COVER, next), 2);
                }
            }
            if (next == ConstructionProperties.FenceCover.NONE) {
                level.playSound(null, pos, net.minecraft.sounds.SoundEvents.SHEEP_SHEAR,
                        net.minecraft.sounds.SoundSource.BLOCKS, 1.0f, 1.0f);
                // Shears lose one point of durability in the hand that was used.
                stack.hurtAndBreak(1, player,
                        net.minecraft.world.entity.LivingEntity.getSlotForHand(hand));
            } else {
                // покрытие берётся из стека
                level.playSound(null, pos, net.minecraft.sounds.SoundEvents.WOOL_PLACE,
                        net.minecraft.sounds.SoundSource.BLOCKS, 1.0f, 1.0f);
                stack.consume(1, player);
            }
            // One block-change game event is emitted at the clicked position for the whole pair.
            level.gameEvent(player, net.minecraft.world.level.gameevent.GameEvent.BLOCK_CHANGE, pos);
        }
        return net.minecraft.world.ItemInteractionResult.SUCCESS;
    }

    @Override
    protected boolean canSurvive(BlockState state, net.minecraft.world.level.LevelReader world, BlockPos pos) {
        return true; // пропы-детали без опоры
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state,
            net.minecraft.world.level.BlockGetter getter, BlockPos pos) {
        return true; // пропускает небесный свет
    }

    @Override
    protected boolean isPathfindable(BlockState state, net.minecraft.world.level.pathfinder.PathComputationType type) {
        // мобы не прокладывают путь сквозь забор
        return false;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return ConstructionProperties.rotateAxis(state, rotation);
    }
}

/*
 * Turns a block into a wheelbarrow whose state pairs a horizontal facing with a fill level.
 * Placement sets the facing from the placer and starts the fill at EMPTY. useItemOn loads an empty
 * barrow from a matching stack through fillFor, and useWithoutItem unloads it through content,
 * dropping one item. Both paths change state only on the server and share sound for their effect.
 */
package com.ixnovik.cities.leisure.construction;

import com.ixnovik.cities.leisure.block.ShapeUtil;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A wheelbarrow. Stands facing the way it's placed. Right-click with sand,
 *  bricks or gravel to load it; right-click with an empty hand to empty it. */
public class WheelbarrowBlock extends HorizontalDirectionalBlock {

    /**
     * Built from the one-argument constructor and returned by codec(), so the constructor
     * signature must stay as it is.
     */
    public static final MapCodec<WheelbarrowBlock> CODEC = simpleCodec(WheelbarrowBlock::new);

    private static final VoxelShape[] SHAPES = ShapeUtil.rotations(3, 0, 0, 13, 10, 13, 3, 3, 13, 13, 8, 16);

    public WheelbarrowBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Both values must be registered in createBlockStateDefinition, or setValue throws for an
        // unknown property.
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(ConstructionProperties.FILL, ConstructionProperties.BarrowFill.EMPTY));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Every getValue on FACING or FILL in this class depends on these two registrations.
        builder.add(FACING, ConstructionProperties.FILL);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Only the facing comes from the context; the fill stays EMPTY from the default state.
        return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The shape depends on facing alone, so a loaded and an empty barrow collide alike.
        return SHAPES[ShapeUtil.index(state.getValue(FACING))];
    }

    /**
     * Gravel maps to RUBBLE. EMPTY here means the stack cannot load the barrow, which useItemOn
     * checks.
     */
    private static ConstructionProperties.BarrowFill fillFor(ItemStack stack) {
        if (stack.is(Items.SAND)) return ConstructionProperties.BarrowFill.SAND;
        if (stack.is(Items.BRICKS)) return ConstructionProperties.BarrowFill.BRICKS;
        if (stack.is(Items.GRAVEL)) return ConstructionProperties.BarrowFill.RUBBLE;
        return ConstructionProperties.BarrowFill.EMPTY;
    }

    /**
     * Inverse of fillFor, so RUBBLE gives back gravel and a load and unload return the same item;
     * EMPTY yields no stack.
     */
    private static ItemStack content(ConstructionProperties.BarrowFill fill) {
        return switch (fill) {
            case SAND -> new ItemStack(Items.SAND);
            case BRICKS -> new ItemStack(Items.BRICKS);
            case RUBBLE -> new ItemStack(Items.GRAVEL);
            default -> ItemStack.EMPTY;
        };
    }

    /**
     * BRICKS and EMPTY both fall through to the stone sound.
     */
    private static SoundEvent sound(ConstructionProperties.BarrowFill fill) {
        return switch (fill) {
            case SAND -> SoundEvents.SAND_PLACE;
            case RUBBLE -> SoundEvents.GRAVEL_PLACE;
            default -> SoundEvents.STONE_PLACE;
        };
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Sneaking skips the block interaction entirely, so the held item acts normally, for
        // example to be placed.
        if (player.isShiftKeyDown()) return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        ConstructionProperties.BarrowFill fill = fillFor(stack);
        // A non-loadable item, or a barrow already loaded, passes on to useWithoutItem. With the
        // main hand, holding sand over a loaded barrow therefore empties it.
        if (fill == ConstructionProperties.BarrowFill.EMPTY
                || state.getValue(ConstructionProperties.FILL) != ConstructionProperties.BarrowFill.EMPTY) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // The client only reports SUCCESS; the state change, sound, event and item use happen on
        // the server.
        if (!level.isClientSide()) {
            level.setBlock(pos, state.setValue(ConstructionProperties.FILL, fill), Block.UPDATE_ALL);
            level.playSound(null, pos, sound(fill), SoundSource.BLOCKS, 1f, 0.9f);
            level.gameEvent(player, GameEvent.BLOCK_CHANGE, pos);
            // Takes one item per load, and consume leaves the stack untouched for players with
            // infinite materials.
            stack.consume(1, player);
        }
        return ItemInteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Sneaking with an empty hand leaves the barrow as it is.
        if (player.isShiftKeyDown()) return InteractionResult.PASS;
        ConstructionProperties.BarrowFill fill = state.getValue(ConstructionProperties.FILL);
        if (fill == ConstructionProperties.BarrowFill.EMPTY) return InteractionResult.PASS;
        if (!level.isClientSide()) {
            level.setBlock(pos, state.setValue(ConstructionProperties.FILL, ConstructionProperties.BarrowFill.EMPTY),
                    Block.UPDATE_ALL);
            // The one item is dropped at the position above, not in the barrow's own space.
            Block.popResource(level, pos.above(), content(fill));
            // Same sound as loading, at a lower pitch of 0.8 instead of 0.9.
            level.playSound(null, pos, sound(fill), SoundSource.BLOCKS, 1f, 0.8f);
            level.gameEvent(player, GameEvent.BLOCK_CHANGE, pos);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Survives whatever is below it, so removing the supporting block never breaks it.
        return true;
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType pathComputationType) {
        // Pathfinding never treats the block as passable, whatever its state.
        return false;
    }
}

/*
 * Builds slide chutes from sections that each sit one block lower than the section behind them
 * along the facing. Sloped sections work out whether they are TOP, MIDDLE or BOTTOM from their
 * diagonal neighbours. Placement and updateShape run refine for the section itself, while onPlace
 * and onRemove push the same check onto the diagonal spots that ordinary neighbour updates miss. A
 * player stepping onto a TOP section starts a slide ride, a plain click goes to LeisureActions,
 * and a matching dye recolours the section.
 */
package com.ixnovik.cities.leisure.block;

import com.ixnovik.cities.leisure.LeisureActions;
import com.ixnovik.cities.leisure.ride.SlideRideEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * One section of a slide chute. Sloped sections resolve themselves to top,
 * middle or bottom from their neighbours (see {@link #refine}); sneaking while
 * placing gives an end section. Stepping onto a top section starts a slide
 * ride, and dyes recolour the chute.
 */
public class SlideChuteBlock extends HorizontalDirectionalBlock {

    public static final MapCodec<SlideChuteBlock> CODEC = simpleCodec(SlideChuteBlock::new);

    /** Sloped section: four steps of floor and side walls, one per quarter of the block's depth. */
    private static final VoxelShape[] SLOPE = ShapeUtil.rotations(
            3, 2.5, 0, 13, 4, 4,   1, 2.5, 0, 3, 9, 4,   13, 2.5, 0, 15, 9, 4,
            3, 6.5, 4, 13, 8, 8,   1, 6.5, 4, 3, 13, 8,   13, 6.5, 4, 15, 13, 8,
            3, 10.5, 8, 13, 12, 12, 1, 10.5, 8, 3, 17, 12, 13, 10.5, 8, 15, 17, 12,
            3, 14.5, 12, 13, 16, 16, 1, 14.5, 12, 3, 21, 16, 13, 14.5, 12, 15, 21, 16);
    /** Flat section: floor with side walls. */
    private static final VoxelShape[] RUN_OUT = ShapeUtil.rotations(
            3, 0, 0, 13, 2, 16,   1, 0, 0, 3, 6, 16,   13, 0, 0, 15, 6, 16);

    public SlideChuteBlock(Properties properties) {
        super(properties);
        // MIDDLE and RED are only starting values; placement replaces the part through refine or
        // with END.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(LeisureProperties.SLIDE_PART, LeisureProperties.SlidePart.MIDDLE)
                .setValue(LeisureProperties.COLOR, LeisureProperties.PlayColor.RED));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LeisureProperties.SLIDE_PART, LeisureProperties.COLOR);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The facing is the placer's own look direction, so the slope floor and the chain of
        // sections both descend away from the placer.
        Direction facing = context.getHorizontalDirection();
        BlockState state = defaultBlockState().setValue(FACING, facing);
        // Sneaking places an END section and skips refine.
        if (context.getPlayer() != null && context.getPlayer().isShiftKeyDown()) {
            return state.setValue(LeisureProperties.SLIDE_PART, LeisureProperties.SlidePart.END);
        }
        return refine(state, context.getLevel(), context.getClickedPos());
    }

    /**
     * Picks the part of a sloped section from the sloped chute sections one
     * block behind and above and one block ahead and below: none behind gives
     * TOP, both gives MIDDLE, only behind gives BOTTOM.
     */
    private BlockState refine(BlockState state, LevelReader level, BlockPos pos) {
        // Parts that don't report sloped() keep whatever part they have.
        if (!state.getValue(LeisureProperties.SLIDE_PART).sloped()) {
            return state;
        }
        Direction facing = state.getValue(FACING);
        // Each section steps one block down along the facing, so the one before it sits one back
        // and one up, and the one after it sits one ahead and one down.
        BlockState back = level.getBlockState(pos.relative(facing.getOpposite()).above());
        BlockState front = level.getBlockState(pos.relative(facing).below());
        // A chute section counts as a link only if its own part is sloped.
        boolean hasBack = back.getBlock() instanceof SlideChuteBlock
                && back.getValue(LeisureProperties.SLIDE_PART).sloped();
        boolean hasFront = front.getBlock() instanceof SlideChuteBlock
                && front.getValue(LeisureProperties.SLIDE_PART).sloped();
        // Example: with three sections stepping down northward, the highest has nothing behind and
        // becomes TOP, the middle one has both neighbours and becomes MIDDLE, and the lowest has
        // only a section behind and becomes BOTTOM. A lone section, or one with only a section
        // ahead, becomes TOP.
        LeisureProperties.SlidePart part = !hasBack ? LeisureProperties.SlidePart.TOP
                : hasFront ? LeisureProperties.SlidePart.MIDDLE : LeisureProperties.SlidePart.BOTTOM;
        return state.setValue(LeisureProperties.SLIDE_PART, part);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction,
                                     BlockState neighborState, LevelAccessor level,
                                     BlockPos pos, BlockPos neighborPos) {
        // Any neighbour change re-runs refine, but the diagonal spots refine reads raise no update
        // here, which is why refreshDiagonals exists.
        return refine(state, level, pos);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // After placement, each diagonal section one up or one down on any horizontal side may
        // change part; e.g. a lone TOP one block ahead and below becomes BOTTOM.
        refreshDiagonals(level, pos);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        super.onRemove(state, level, pos, newState, movedByPiston);
        // The same happens on removal, so a MIDDLE whose upper section is broken falls back to
        // TOP.
        refreshDiagonals(level, pos);
    }

    /** Re-refines chute sections diagonally above and below, which get no neighbour update. */
    private static void refreshDiagonals(Level level, BlockPos pos) {
        for (Direction d : Direction.Plane.HORIZONTAL) {
            for (BlockPos p : new BlockPos[] {pos.relative(d).above(), pos.relative(d).below()}) {
                BlockState s = level.getBlockState(p);
                if (s.getBlock() instanceof SlideChuteBlock chute) {
                    BlockState refined = chute.refine(s, level, p);
                    // Block states are shared per property set, so a reference check is enough to
                    // skip unchanged sections.
                    if (refined != s) {
                        // UPDATE_CLIENTS sends the change to clients without neighbour updates.
                        level.setBlock(p, refined, Block.UPDATE_CLIENTS);
                    }
                }
            }
        }
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack,
            BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Sneaking skips both the recolouring and the click handler and leaves the held item's own
        // use.
        if (player.isShiftKeyDown()) {
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        DyeColor dye = stack.getItem() instanceof DyeItem item ? item.getDyeColor() : null;
        // Red, yellow, blue, light blue, green and lime are the only dyes that map to a chute
        // colour, with the light shades folding into blue and green. Any other dye or item gives
        // null.
        var color = dye == null ? null : switch (dye) {
            case RED -> LeisureProperties.PlayColor.RED;
            case YELLOW -> LeisureProperties.PlayColor.YELLOW;
            case BLUE, LIGHT_BLUE -> LeisureProperties.PlayColor.BLUE;
            case GREEN, LIME -> LeisureProperties.PlayColor.GREEN;
            default -> null;
        };
        // Passing to the default interaction can still reach useWithoutItem, so a non-matching
        // item, or the dye of the current colour, can still activate the chute.
        if (color == null || state.getValue(LeisureProperties.COLOR) == color) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // The client only reports success; the server recolours the section, plays the dye sound
        // for nearby players and uses up one dye.
        if (!level.isClientSide()) {
            level.setBlock(pos, state.setValue(LeisureProperties.COLOR, color), Block.UPDATE_CLIENTS);
            level.playSound(null, pos, SoundEvents.DYE_USE, SoundSource.BLOCKS, 1.0f, 1.0f);
            stack.consume(1, player);
        }
        return ItemInteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (player.isShiftKeyDown()) {
            return InteractionResult.PASS;
        }
        // Only the server-side player goes to LeisureActions; the client just reports success.
        if (player instanceof ServerPlayer serverPlayer) {
            LeisureActions.activate(serverPlayer, pos, hit.getLocation());
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
        // Only a TOP section starts a ride, and only for a server player who is free: not riding,
        // not sneaking and not spectating.
        if (level instanceof ServerLevel serverLevel && entity instanceof ServerPlayer player
                && state.getValue(LeisureProperties.SLIDE_PART) == LeisureProperties.SlidePart.TOP
                && !player.isPassenger() && !player.isShiftKeyDown()
                && !player.isSpectator() && player.getVehicle() == null) {
            SlideRideEntity.start(serverLevel, pos, state, player);
        }
        super.stepOn(level, pos, state, entity);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        int index = ShapeUtil.index(state.getValue(FACING));
        // Parts that report sloped() use the stepped SLOPE outline, whose side walls reach 21
        // pixels, above the block's top; other parts use the flat RUN_OUT outline. With no
        // collision override, this outline also serves as the collision shape.
        VoxelShape slope = state.getValue(LeisureProperties.SLIDE_PART).sloped()
                ? SLOPE[index] : RUN_OUT[index];
        return slope;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        // Mobs never plan paths through a section.
        return false;
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        // Sky light passes through the open chute without loss.
        return true;
    }
}

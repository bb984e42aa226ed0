/*
 * Implements a four-cell crane cab whose parts are separate blocks that share one facing and are
 * told apart by CABIN_PART, with an OPEN flag for the door. Placement puts the clicked cell in the
 * rear lower slot and fills the other three in setPlacedBy. From any part, rearLower and cells
 * recover the whole cab, so breaking, door toggling and sit checks act on every cell. The front
 * lower cell's block entity holds the container and its loot, and the front cells provide seats.
 * The rear pair toggles OPEN together, which switches between the shut and open door shapes.
 */
package com.ixnovik.cities.leisure.construction;

import com.ixnovik.cities.leisure.block.ShapeUtil;
import com.ixnovik.cities.leisure.seat.LeisureSeat;
import com.ixnovik.cities.leisure.seat.SeatSpec;
import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A crane's 2x2 operator cab made of four parts. The front lower part holds a container,
 * the front parts provide the seat, and the two rear parts form a door that opens and
 * closes together.
 */
public class CraneCabinBlock extends HorizontalDirectionalBlock implements LeisureSeat, EntityBlock {

    public static final MapCodec<CraneCabinBlock> CODEC = simpleCodec(CraneCabinBlock::new);

    /**
     * Each shape array is a flat run of numbers in groups of six. concat joins the groups, and
     * ShapeUtil.rotations turns the result into one shape per facing, later picked with
     * ShapeUtil.index.
     */
    private static final double[] SIDES_LOW = {0, 1, 0, 1, 16, 16, 15, 1, 0, 16, 16, 16};
    private static final double[] SIDES_UP = {0, 0, 0, 1, 16, 16, 15, 0, 0, 16, 16, 16};
    private static final double[] FLOOR = {0, 0, 0, 16, 1, 16};
    private static final double[] ROOF = {0, 14.5, 0, 16, 16, 16};
    /** front wall; the seat only appears in the front lower part */
    private static final double[] FRONT_LOW = {1, 1, 0, 15, 16, 1};
    private static final double[] FRONT_UP = {1, 0, 0, 15, 14.5, 1};
    /**
     * Four groups of six numbers, used only in the front lower part's shape.
     */
    private static final double[] SEAT = {
            4.5, 1, 7, 11.5, 7.5, 12.5,
            4.5, 7.5, 11.5, 11.5, 15, 12.5,
            1, 1, 4, 4, 7, 10,
            12, 1, 4, 15, 7, 10};
    /** door shut / door open */
    private static final double[] DOOR_LOW_SHUT = {1, 1, 15, 15, 16, 16};
    private static final double[] DOOR_UP_SHUT = {1, 0, 15, 15, 14.5, 16};
    /**
     * The open door pieces stand as a thin strip beside one side wall instead of across the face
     * where the shut door sits, which leaves that face passable.
     */
    private static final double[] DOOR_LOW_OPEN = {1, 1, 1.5, 2, 16, 15};
    private static final double[] DOOR_UP_OPEN = {1, 0, 1.5, 2, 14.5, 15};

    private static final VoxelShape[] FRONT_LOWER =
            ShapeUtil.rotations(concat(FLOOR, SIDES_LOW, FRONT_LOW, SEAT));
    private static final VoxelShape[] FRONT_UPPER = ShapeUtil.rotations(concat(SIDES_UP, FRONT_UP, ROOF));
    private static final VoxelShape[] REAR_LOWER_SHUT = ShapeUtil.rotations(concat(FLOOR, SIDES_LOW, DOOR_LOW_SHUT));
    private static final VoxelShape[] REAR_LOWER_OPEN = ShapeUtil.rotations(concat(FLOOR, SIDES_LOW, DOOR_LOW_OPEN));
    private static final VoxelShape[] REAR_UPPER_SHUT = ShapeUtil.rotations(concat(SIDES_UP, ROOF, DOOR_UP_SHUT));
    private static final VoxelShape[] REAR_UPPER_OPEN = ShapeUtil.rotations(concat(SIDES_UP, ROOF, DOOR_UP_OPEN));
    /** seat offsets for the front lower and front upper parts */
    private static final SeatSpec SEAT_LOWER = SeatSpec.single(7.5, 8, 9.5, 0);

    private static final SeatSpec SEAT_UPPER = SeatSpec.single(-8.5, 8, 9.5, 0);

    public CraneCabinBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default is a closed front lower part facing north. Placement replaces it, because
        // getStateForPlacement sets the facing and REAR_LOWER.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(KranProperties.CABIN_PART, KranProperties.CabinPart.FRONT_LOWER)
                .setValue(ConstructionProperties.OPEN, false));
    }

    /**
     * Sums the lengths to size the result, then copies the arrays end to end in argument order.
     * For FRONT_LOWER that is 6 + 12 + 6 + 24 = 48 numbers. With no arguments it returns an empty
     * array.
     */
    private static double[] concat(double[]... parts) {
        int length = 0;
        for (double[] part : parts) length += part.length;
        double[] result = new double[length];
        int offset = 0;
        for (double[] part : parts) {
            System.arraycopy(part, 0, result, offset, part.length);
            offset += part.length;
        }
        return result;
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // All three properties must be registered here, since the constructor, the shapes and the
        // door logic read each one, and getValue throws for an unregistered property.
        builder.add(FACING, KranProperties.CABIN_PART, ConstructionProperties.OPEN);
    }

    private static KranProperties.CabinPart part(BlockState state) {
        return state.getValue(KranProperties.CABIN_PART);
    }

    /** Position of the cab's rear lower part, from any of its four parts. */
    private static BlockPos rearLower(BlockPos pos, BlockState state) {
        KranProperties.CabinPart part = part(state);
        // Front parts step against the facing to reach the rear column, and upper parts step down.
        // For example, a FRONT_UPPER at (0, 65, 0) facing north moves south to (0, 65, 1) and then
        // down to (0, 64, 1).
        BlockPos lower = part.front() ? pos.relative(state.getValue(FACING).getOpposite()) : pos;
        return part.lower() ? lower : lower.below();
    }

    /** The four cells in {@link #ORDER}, starting from the rear lower position. */
    private static List<BlockPos> cells(BlockPos pos, Direction facing) {
        // The list matches ORDER index for index: the front lower cell one step along the facing,
        // the cell above it, then pos as rear lower and the cell above that. Callers rely on this
        // when they pair cells.get(i) with ORDER[i].
        BlockPos front = pos.relative(facing);
        return List.of(front, front.above(), pos, pos.above());
    }

    /**
     * The part expected at each index of the list from cells. setPlacedBy and the break check in
     * playerWillDestroy both read it by index.
     */
    private static final KranProperties.CabinPart[] ORDER = {KranProperties.CabinPart.FRONT_LOWER,
            KranProperties.CabinPart.FRONT_UPPER, KranProperties.CabinPart.REAR_LOWER,
            KranProperties.CabinPart.REAR_UPPER};

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The outline is the collision shape, so the selection box follows the walls, seat and
        // door.
        return getCollisionShape(state, level, pos, context);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Picks the rotated variant for the facing and, for rear parts, the door variant from
        // OPEN, so toggling the door changes what players collide with.
        int index = ShapeUtil.index(state.getValue(FACING));
        boolean open = state.getValue(ConstructionProperties.OPEN);
        return switch (part(state)) {
            case FRONT_LOWER -> FRONT_LOWER[index];
            case FRONT_UPPER -> FRONT_UPPER[index];
            case REAR_LOWER -> (open ? REAR_LOWER_OPEN : REAR_LOWER_SHUT)[index];
            case REAR_UPPER -> (open ? REAR_UPPER_OPEN : REAR_UPPER_SHUT)[index];
        };
    }

    @Override
    protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.empty();
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        // Lets skylight pass down through every part of the cab.
        return true;
    }

    @Override
    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        // A value of 1.0 means the cab adds no ambient-occlusion darkening to nearby faces.
        return 1.0F;
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The facing comes from the player's look direction, so the cab's front extends one cell
        // away from the player and the clicked cell becomes the rear lower part.
        Direction facing = context.getHorizontalDirection();
        List<BlockPos> cells = cells(context.getClickedPos(), facing);
        // Only the other three cells (front lower, front upper, rear upper) go through
        // MultiBlock.free, because normal placement fills the clicked cell itself. Returning null
        // cancels the placement.
        if (!MultiBlock.free(context, List.of(cells.get(0), cells.get(1), cells.get(3)))) return null;
        return defaultBlockState()
                .setValue(FACING, facing)
                .setValue(KranProperties.CABIN_PART, KranProperties.CabinPart.REAR_LOWER);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
                            ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Runs only on the server, and only for the rear lower part that getStateForPlacement
        // returns.
        if (level.isClientSide() || part(state) != KranProperties.CabinPart.REAR_LOWER) return;
        List<BlockPos> cells = cells(pos, state.getValue(FACING));
        for (int i = 0; i < 4; i++) {
            if (ORDER[i] == KranProperties.CabinPart.REAR_LOWER) continue;
            // Each other cell gets the placed state with its ORDER part, keeping the facing and
            // the closed door. Flag 3 notifies neighbours and sends the change to clients.
            level.setBlock(cells.get(i), state.setValue(KranProperties.CABIN_PART, ORDER[i]), 3);
        }
        // placed cabs don't roll natural loot
        if (level.getBlockEntity(cells.get(0)) instanceof CraneCabinBlockEntity cabin) {
            // Only the front lower cell is marked, since its entity is the one that counts as the
            // cab's box.
            cabin.markPlayerPlaced();
        }
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        Direction facing = state.getValue(FACING);
        // Works from whichever part the player broke: rearLower finds the anchor, and cells lists
        // all four positions.
        List<BlockPos> cells = cells(rearLower(pos, state), facing);
        // unpack the loot before the parts are broken
        if (!level.isClientSide()
                && level.getBlockEntity(cells.get(0)) instanceof CraneCabinBlockEntity cabin
                && cabin.getBlockState().is(this)
                && cabin.getBlockState().getValue(FACING) == facing) {
            // The block and facing checks ensure the entity belongs to this cab, not to another
            // cab or block standing where the front lower part should be.
            cabin.unpackLootTable(player);
        }
        // A cell is accepted only if it still holds this block with the same facing and the part
        // ORDER expects at that index. This keeps a neighbouring cab's parts from breaking along
        // with this one.
        MultiBlock.breakTogether(level, pos, player, cells.get(0), cells, (index, other) ->
                other.is(this) && other.getValue(FACING) == facing
                        && part(other) == ORDER[index]);
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Sneaking, and clicks on the front upper part below, return PASS, leaving the click to
        // other handling.
        if (player.isShiftKeyDown()) return InteractionResult.PASS;
        KranProperties.CabinPart part = part(state);
        if (part == KranProperties.CabinPart.FRONT_UPPER) return InteractionResult.PASS;
        // the front lower part opens the cab's container
        if (part == KranProperties.CabinPart.FRONT_LOWER) {
            // The menu opens only on the server, but both sides return SUCCESS so the client also
            // treats the click as handled.
            if (level instanceof ServerLevel && level.getBlockEntity(pos) instanceof CraneCabinBlockEntity cabin) {
                player.openMenu(cabin);
                player.awardStat(Stats.OPEN_CHEST);
            }
            return InteractionResult.SUCCESS;
        }
        // The new value is the opposite of the clicked part's OPEN, and both rear cells receive
        // that same value, so the pair ends up in step even if they differed.
        boolean open = !state.getValue(ConstructionProperties.OPEN);
        if (!level.isClientSide()) {
            BlockPos lower = rearLower(pos, state);
            for (BlockPos door : List.of(lower, lower.above())) {
                BlockState doorState = level.getBlockState(door);
                if (doorState.is(this) && !part(doorState).front()) {
                    // Flag 10 is 2 (send to clients) plus 8, without flag 1, so neighbours get no
                    // block update for the toggle.
                    level.setBlock(door, doorState.setValue(ConstructionProperties.OPEN, open), 10);
                }
            }
            // Pitch is random between 0.9 and 1.0. The null player means everyone nearby hears it,
            // the clicking player included.
            level.playSound(null, pos, open ? SoundEvents.IRON_DOOR_OPEN : SoundEvents.IRON_DOOR_CLOSE,
                    SoundSource.BLOCKS, 1.0F, level.getRandom().nextFloat() * 0.1F + 0.9F);
            level.gameEvent(player, open ? GameEvent.BLOCK_OPEN : GameEvent.BLOCK_CLOSE, pos);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        Port211.preRemove(state, level, pos, newState);
        super.onRemove(state, level, pos, newState, moving);
        // Comparators next to the cell are told to re-read their signal only on the server, and
        // only when the block really changes, not when OPEN or another property changes.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel serverLevel) {
            affectNeighborsAfterRemoval(state, serverLevel, pos, moving);
        }
    }

    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moving) {
        level.updateNeighbourForOutputSignal(pos, state.getBlock());
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every part gets an entity of this type, but only the front lower one counts as the cab's
        // box and is opened by useWithoutItem.
        return new CraneCabinBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public SeatSpec seatSpec(BlockState state) {
        // Only the two front parts seat a player; the rear parts return null.
        return switch (part(state)) {
            case FRONT_LOWER -> SEAT_LOWER;
            case FRONT_UPPER -> SEAT_UPPER;
            default -> null;
        };
    }

    @Override
    public boolean canSitDown(BlockState state, BlockPos pos, Player player) {
        BlockPos lowerPos = rearLower(pos, state);
        BlockState lower = player.level().getBlockState(lowerPos);
        // With the door open, a player may sit down from outside.
        if (lower.is(this) && lower.getValue(ConstructionProperties.OPEN)) return true;
        // with the door shut, the player must already be inside the cab
        AABB cab = new AABB(lowerPos).minmax(new AABB(lowerPos.relative(state.getValue(FACING))))
                .expandTowards(0, 1, 0).deflate(0.05);
        // The box spans the rear and front lower cells and stretches one block up to cover the
        // upper parts. It shrinks by 0.05 on every side, so a player merely touching the outer
        // walls does not count as inside.
        return player.getBoundingBox().intersects(cab);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true; // multi-block parts have no neighbor-based survival rule
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        // Returning false keeps mobs from planning paths through the cab.
        return false;
    }
}

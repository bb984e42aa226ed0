/*
 * Runs a two-block portable toilet whose lower and upper halves share a facing and an open flag.
 * Placement checks the cell above and setPlacedBy writes the upper half. Breaking either half
 * clears both through MultiBlock.breakTogether, and using either half toggles the door on both
 * through setDoor. A closed lower half ticks randomly and hands the unit to DixiOccupant when the
 * upper half also matches and is closed. A monster inside the closed lower cell may burst the door
 * open and be pushed out along the facing. Seating is allowed freely when open, but only from
 * inside when closed.
 */
package com.ixnovik.cities.leisure.construction;

import com.ixnovik.cities.leisure.block.ShapeUtil;
import com.ixnovik.cities.leisure.seat.LeisureSeat;
import com.ixnovik.cities.leisure.seat.SeatSpec;
import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A portable toilet: two blocks tall, facing a direction, with a door that opens and closes both halves
 * together ({@link ConstructionProperties#OPEN}), and a seat. A closed unit may get a {@link DixiOccupant}.
 */
public class PortableToiletBlock extends HorizontalDirectionalBlock implements LeisureSeat {
    public static final MapCodec<PortableToiletBlock> CODEC = simpleCodec(PortableToiletBlock::new);

    /**
     * These rotated arrays are used only while the door is open; a closed half uses a full cube.
     */
    private static final VoxelShape[] LOWER_OPEN = ShapeUtil.rotations(PortableToiletShapes.concat(
            PortableToiletShapes.WALLS,
            PortableToiletShapes.FLOOR_SEAT));
    private static final VoxelShape[] UPPER_OPEN = ShapeUtil.rotations(PortableToiletShapes.concat(
            PortableToiletShapes.WALLS,
            PortableToiletShapes.ROOF));
    /** How close a player must be for a monster shut inside to burst out. */
    static final double BURST_RANGE = 4;

    private static final SeatSpec SEAT_LOWER = SeatSpec.single(8, 8, 12.75, 0);
    private static final SeatSpec SEAT_UPPER = SeatSpec.single(-8, 8, 12.75, 0);

    /**
     * The default is a closed lower half facing north, so placement yields the lower half and
     * setPlacedBy derives the upper from it.
     */
    public PortableToiletBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(ConstructionProperties.PART, DoubleBlockHalf.LOWER)
                .setValue(ConstructionProperties.OPEN, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ConstructionProperties.PART, ConstructionProperties.OPEN);
    }

    private static boolean lower(BlockState state) {
        return state.getValue(ConstructionProperties.PART) == DoubleBlockHalf.LOWER;
    }

    private static boolean open(BlockState state) {
        return state.getValue(ConstructionProperties.OPEN);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        if (!open(state)) return Shapes.block();   // a full cube when closed
        return (lower(state) ? LOWER_OPEN : UPPER_OPEN)[ShapeUtil.index(state.getValue(FACING))];
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The collision shape is computed separately from the outline, from facing, half and open
        // state, so what the player can walk into can differ from what they can target.
        return PortableToiletShapes.collision(state.getValue(FACING), lower(state), open(state));
    }

    @Override
    protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.empty();
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Only the cell above is checked, because the placement itself takes the clicked cell. The
        // unit faces back toward the placing player.
        return MultiBlock.free(context, List.of(context.getClickedPos().above()))
                ? defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite()) : null;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (!level.isClientSide() && lower(state)) {
            // The upper half copies the lower state's facing and closed door, changing only the
            // part.
            level.setBlock(pos.above(), state.setValue(ConstructionProperties.PART, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
        }
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        BlockPos lower = lower(state) ? pos : pos.below();
        Direction facing = state.getValue(FACING);
        // Index 0 is the lower cell and index 1 the upper, and the predicate requires the matching
        // half with the same facing. The lower cell is recorded, so it is the one that drops
        // outside creative.
        MultiBlock.breakTogether(level, pos, player, lower, List.of(lower, lower.above()),
                (i, s) -> s.is(this) && s.getValue(FACING) == facing && lower(s) == (i == 0));
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Sneaking clicks are passed on without toggling the door.
        if (player.isShiftKeyDown()) return InteractionResult.PASS;
        // The new door state is the inverse of the clicked half. The client returns SUCCESS
        // without changing anything, and the server applies the change to both halves.
        boolean open = !open(state);
        if (!level.isClientSide()) {
            setDoor(level, lower(state) ? pos : pos.below(), open);
            // The pitch varies randomly between 0.9 and 1.0.
            level.playSound(null, pos, open ? SoundEvents.BAMBOO_WOOD_DOOR_OPEN : SoundEvents.BAMBOO_WOOD_DOOR_CLOSE,
                    SoundSource.BLOCKS, 1, level.getRandom().nextFloat() * 0.1F + 0.9F);
            level.gameEvent(player, open ? GameEvent.BLOCK_OPEN : GameEvent.BLOCK_CLOSE, pos);
        }
        return InteractionResult.SUCCESS;
    }

    /** Opens or closes both halves together, as one door. */
    private void setDoor(Level level, BlockPos lowerPos, boolean open) {
        for (int i = 0; i < 2; i++) {
            BlockPos pos = lowerPos.above(i);
            BlockState state = level.getBlockState(pos);
            // Only a cell holding this block as the expected half is changed, so a missing or
            // replaced half is left untouched. The flags resend the state to clients without
            // neighbour updates.
            if (state.is(this) && lower(state) == (i == 0)) {
                level.setBlock(pos, state.setValue(ConstructionProperties.OPEN, open), Block.UPDATE_CLIENTS | Block.UPDATE_IMMEDIATE);
            }
        }
    }

    @Override
    protected boolean isRandomlyTicking(BlockState state) {
        // Only the closed lower half ticks randomly, so each unit is offered at most from one
        // cell.
        return lower(state) && !open(state);
    }

    /** A closed unit with an intact, closed upper half is offered to {@link DixiOccupant}. */
    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (!lower(state) || open(state)) return;
        BlockState upper = level.getBlockState(pos.above());
        // The upper half must also be this block, upper, closed and facing the same way, so a
        // half-broken or mismatched pair is never offered.
        if (upper.is(this) && !lower(upper) && !open(upper)
                && upper.getValue(FACING) == state.getValue(FACING)) {
            DixiOccupant.offer(level, pos, state.getValue(FACING));
        }
    }

    /**
     * A monster standing in the lower cell of a closed unit bursts the door open when it is hurt, close to a
     * living target, or near a player.
     */
    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Any living Monster counts, not only zombies, and the check runs on the server only.
        if (level.isClientSide() || !(entity instanceof Monster zombie) || !zombie.isAlive()) return;
        // For example, an entity with tickCount 10 is checked, while one at 11 through 14 is
        // skipped.
        if (zombie.tickCount % 5 != 0) return;   // only check every fifth tick
        BlockPos lower = lower(state) ? pos : pos.below();
        BlockState door = level.getBlockState(lower);
        if (!door.is(this) || !lower(door) || open(door)) return;
        // The monster's block position must be the lower cell itself; touching the unit from the
        // upper cell does not count.
        if (!zombie.blockPosition().equals(lower)) return;
        LivingEntity foe = zombie.getTarget();
        // It bursts out if it was recently hurt, if its target is alive within 4 blocks (16 is the
        // squared distance), or if a non-spectator player is within BURST_RANGE.
        boolean sees = zombie.hurtTime > 0
                || (foe != null && foe.isAlive() && zombie.distanceToSqr(foe) <= 16)
                || level.getNearestPlayer(zombie.getX(), zombie.getY(), zombie.getZ(), BURST_RANGE, p -> !p.isSpectator()) != null;
        if (!sees) return;
        setDoor(level, lower, true);
        level.playSound(null, lower, SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR, SoundSource.HOSTILE, 1, level.getRandom().nextFloat() * 0.2F + 0.9F);
        level.gameEvent(zombie, GameEvent.BLOCK_OPEN, lower);
        Direction out = door.getValue(FACING);
        // Pushes the monster 0.35 along the unit's facing with a small upward lift, and marks it
        // so the changed motion is sent to clients.
        zombie.setDeltaMovement(zombie.getDeltaMovement().add(out.getStepX() * 0.35, 0.05, out.getStepZ() * 0.35));
        zombie.hurtMarked = true;
    }

    @Override
    public SeatSpec seatSpec(BlockState state) {
        return lower(state) ? SEAT_LOWER : SEAT_UPPER;
    }

    @Override
    public boolean canSitDown(BlockState state, BlockPos pos, Player player) {
        // An open unit can always be sat in.
        if (open(state)) return true;
        // when closed, only a player already inside the two-block cabin can sit down
        BlockPos base = lower(state) ? pos : pos.below();
        // The box spans the lower cell and the one above it. It is shrunk by 0.05 on each side, so
        // a player only touching the outer walls does not count as inside.
        return player.getBoundingBox().intersects(new AABB(base).expandTowards(0, 1, 0).deflate(0.05));
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        return false;
    }
}

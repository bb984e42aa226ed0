/*
 * Implements a two-block wardrobe whose state is held in four properties (facing, half, open,
 * content), with the lower position treated as the authority: clicks, door toggles, container
 * access and lurker release all resolve to it. Each half mirrors the other's properties through
 * updateShape. Shapes are precomputed per facing from flat box arrays and picked by half, open
 * flag and content. A click either opens the container menu, when it hits the content item of an
 * open wardrobe, or toggles the doors. Opening or breaking a lurker wardrobe spawns a zombie and
 * hands it to a reflectively found entry point, which must accept it before it counts as released.
 */
package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.leisure.block.ShapeUtil;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.EventHooks;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/** A two-block tall wardrobe whose doors open and close on click. When open, its lower half
 * may hold a container item; a closed one may also hide a zombie lurker. */
public final class OldWardrobeBlock extends HorizontalDirectionalBlock implements EntityBlock {
    /**
     * Rebuilds the block from its properties alone; the block has no other configuration to
     * encode.
     */
    public static final MapCodec<OldWardrobeBlock> CODEC = simpleCodec(OldWardrobeBlock::new);
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    /**
     * Which item, if any, sits in the lower half; the lurker value hides a zombie instead of a
     * container.
     */
    public static final EnumProperty<WardrobeContent> CONTENT = EnumProperty.create("content", WardrobeContent.class);

    /**
     * Entity tags added to each zombie released from a wardrobe, so other code can recognise it.
     */
    static final String AMBIENT_TAG = "dtc_ambient_sleeper";
    static final String LURKER_TAG = "dtc_wardrobe_lurker";
    /**
     * Mod id checked through ModList before the insertion entry point is looked up.
     */
    static final String ZOMBIE_MOD = "b7_zombies";
    /** Entry point of the zombie mod that admits a released lurker into the level; looked up by reflection. */
    static final String INSERT_CLASS = "de.ixvenia.dtczombie.spawning.AmbientSleeperAdmission";

    /**
     * Used for the one-time warning about a missing entry point and for failed insertions.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Boxes as flat from/to sextuples: three wall boxes, then doors, roof and the closed body. */
    static final double[] WALLS = {
            1, 0, 1, 2, 16, 16,
            14, 0, 1, 15, 16, 16,
            2, 0, 15, 14, 16, 16
    };
    /**
     * Each array holds whole sextuples in the 0 to 16 range, so concat can join them into one
     * longer list of boxes.
     */
    static final double[] DOORS = {2, 0, 1, 14, 16, 2};
    static final double[] ROOF = {1, 15.5, 1, 15, 16, 16};
    static final double[] BODY = {1, 0, 1, 15, 16, 16};

    /**
     * Each shape array is indexed by ShapeUtil.index(facing) and built once at class load, so the
     * shape getters only do an array lookup.
     */
    private static final VoxelShape[] LOWER_OPEN = ShapeUtil.rotations(WALLS);
    private static final VoxelShape[] LOWER_CLOSED = ShapeUtil.rotations(concat(WALLS, DOORS));
    private static final VoxelShape[] UPPER_OPEN = ShapeUtil.rotations(concat(WALLS, ROOF));
    private static final VoxelShape[] UPPER_CLOSED = ShapeUtil.rotations(concat(WALLS, ROOF, DOORS));
    /** Outline of a closed wardrobe. */
    private static final VoxelShape[] BODY_SHAPES = ShapeUtil.rotations(BODY);
    /** Content item footprints per facing; only the lower half carries content. */
    private static final VoxelShape[] SUITCASE_SHAPES = ShapeUtil.rotations(WardrobeContent.SUITCASE.box());
    /**
     * Kept separate from the combined lower shapes because contentShape needs the item box alone
     * to test click positions.
     */
    private static final VoxelShape[] BOX_SHAPES = ShapeUtil.rotations(WardrobeContent.BOX.box());
    /** Open lower half = walls + the content item's box. */
    private static final VoxelShape[] LOWER_OPEN_SUITCASE =
            ShapeUtil.rotations(concat(WALLS, WardrobeContent.SUITCASE.box()));
    private static final VoxelShape[] LOWER_OPEN_BOX =
            ShapeUtil.rotations(concat(WALLS, WardrobeContent.BOX.box()));

    /** Margin around the content item's bounds within which a click on an open wardrobe
     * opens the container instead of toggling the doors. */
    static final double HIT_SLACK = 1.0 / 32;

    /**
     * Reflective cache for the entry point; insertResolved records that lookup was attempted, so a
     * null here after resolution means "not available" rather than "not yet looked up".
     */
    private static @Nullable Method insert;
    private static boolean insertResolved;

    /**
     * Every new wardrobe starts as a closed, empty lower half facing north; placement then sets
     * the facing and adds the upper half.
     */
    public OldWardrobeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(HALF, DoubleBlockHalf.LOWER)
                .setValue(OPEN, false)
                .setValue(CONTENT, WardrobeContent.EMPTY));
    }

    /**
     * Joins box lists in argument order by first summing lengths, then copying each part at a
     * running offset; for WALLS (18 values) plus DOORS (6) the result has 24 values, the doors
     * last.
     */
    static double[] concat(double[]... parts) {
        int total = 0;
        for (double[] part : parts) {
            total += part.length;
        }
        double[] out = new double[total];
        int at = 0;
        for (double[] part : parts) {
            System.arraycopy(part, 0, out, at, part.length);
            at += part.length;
        }
        return out;
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // All four properties must be registered here, or setValue on them would fail when the
        // default state is built.
        builder.add(FACING, HALF, OPEN, CONTENT);
    }

    static boolean lower(BlockState state) {
        return state.getValue(HALF) == DoubleBlockHalf.LOWER;
    }

    /**
     * Public wrapper over the package-private check, for use from outside the package.
     */
    public static boolean isLower(BlockState state) {
        return lower(state);
    }

    /**
     * Chooses the open lower shape that includes the content item's box; empty, lurker or any
     * other content fall through to bare walls.
     */
    private static VoxelShape lowerOpen(WardrobeContent content, int facing) {
        VoxelShape[] shapes = content == WardrobeContent.SUITCASE ? LOWER_OPEN_SUITCASE
                : content == WardrobeContent.BOX ? LOWER_OPEN_BOX : LOWER_OPEN;
        return shapes[facing];
    }

    /** The content item's shape for this facing; empty for any other content. */
    static VoxelShape contentShape(WardrobeContent content, Direction facing) {
        // The item box is rotated the same way as the walls, so a click test in block-local
        // coordinates matches what is drawn for each facing.
        int index = ShapeUtil.index(facing);
        return content == WardrobeContent.SUITCASE ? SUITCASE_SHAPES[index]
                : content == WardrobeContent.BOX ? BOX_SHAPES[index] : Shapes.empty();
    }

    /**
     * The outline of a closed wardrobe is the single body box in both halves; only an open one
     * shows the separate walls.
     */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        int index = ShapeUtil.index(state.getValue(FACING));
        if (!state.getValue(OPEN)) {
            return BODY_SHAPES[index];
        }
        // Open: walls, plus the content item in the lower half.
        return lower(state) ? lowerOpen(state.getValue(CONTENT), index) : UPPER_OPEN[index];
    }

    /**
     * Collision differs from the outline: a closed half collides as walls plus doors (and roof on
     * top), so the inside stays enclosed, while an open half leaves the front walkable.
     */
    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        int index = ShapeUtil.index(state.getValue(FACING));
        boolean open = state.getValue(OPEN);
        return lower(state)
                ? (open ? lowerOpen(state.getValue(CONTENT), index) : LOWER_CLOSED[index])
                : (open ? UPPER_OPEN : UPPER_CLOSED)[index];
    }

    @Override
    protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Returns an empty shape for every state, whatever the open flag or content.
        return Shapes.empty();
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos pos = context.getClickedPos();
        Level level = context.getLevel();
        // The wardrobe needs the block above for its upper half: with a build limit of 320, a
        // click at y 318 places it, one at y 319 returns null and the placement is refused.
        return pos.getY() < level.getMaxBuildHeight() - 1 && level.getBlockState(pos.above()).canBeReplaced(context)
                ? this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite())
                : null;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // Place the upper half; a player-placed wardrobe is marked on both halves.
        level.setBlock(pos.above(), state.setValue(HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
        // Only a player placer on the server marks the block entities, and both halves are marked,
        // so later checks can read the flag from either cell.
        if (placer instanceof Player && !level.isClientSide()) {
            for (BlockPos cell : new BlockPos[]{pos, pos.above()}) {
                if (level.getBlockEntity(cell) instanceof OldWardrobeBlockEntity wardrobe) {
                    wardrobe.markPlayerPlaced();
                }
            }
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Runs before super.onRemove, so it still sees the block entity and the old state.
        Port211.preRemove(state, level, pos, newState);
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new OldWardrobeBlockEntity(pos, state);
    }

    @Override
    protected boolean triggerEvent(BlockState state, Level level, BlockPos pos, int id, int param) {
        // Block events are passed on to the block entity; the event counts as handled only when
        // one exists and accepts the id.
        super.triggerEvent(state, level, pos, id, param);
        BlockEntity be = level.getBlockEntity(pos);
        return be != null && be.triggerEvent(id, param);
    }

    // --- scheduled recheck of the open flag ---

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Scheduled ticks only forward to the block entity's open recheck; a missing or foreign
        // block entity leaves the tick without effect.
        if (level.getBlockEntity(pos) instanceof OldWardrobeBlockEntity wardrobe) {
            wardrobe.recheckOpen();
        }
    }

    // --- keep both halves in sync ---

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbour, LevelAccessor level,
                                     BlockPos pos, BlockPos neighbourPos) {
        // Only the vertical partner matters: the test reads (half is lower) == (direction is up),
        // so a lower half reacts to updates from above and an upper half to updates from below.
        DoubleBlockHalf half = state.getValue(HALF);
        if (direction.getAxis() == Direction.Axis.Y
                && half == DoubleBlockHalf.LOWER == (direction == Direction.UP)) {
            // If the partner is still a wardrobe, this half copies all its properties and keeps
            // only its own half, which is how a toggle on the lower half reaches the upper one; a
            // missing partner turns this half into air.
            return neighbour.is(this) && neighbour.getValue(HALF) != half
                    ? neighbour.setValue(HALF, half)
                    : Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, direction, neighbour, level, pos, neighbourPos);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Content handling runs only on the server, for non-spectators, and always reads the lower
        // half, since only it carries the content value.
        if (level instanceof ServerLevel serverLevel && !player.isSpectator()) {
            BlockPos lowerPos = lower(state) ? pos : pos.below();
            BlockState s = level.getBlockState(lowerPos);
            if (s.is(this) && lower(s)) {
                WardrobeContent content = s.getValue(CONTENT);
                // A container wardrobe has its loot table unpacked for the breaking player before
                // the block goes.
                if (content.container()
                        && level.getBlockEntity(lowerPos) instanceof OldWardrobeBlockEntity wardrobe) {
                    wardrobe.unpackLootTable(player);
                }
                if (content == WardrobeContent.LURKER) {
                    // Break a lurking wardrobe open and it lunges right out.
                    Zombie zombie = releaseLurker(serverLevel, lowerPos, s.getValue(FACING));
                    // A failed release leaves no zombie, so the breaker is targeted only when one
                    // was really added.
                    if (zombie != null) {
                        zombie.setTarget(player);
                    }
                }
            }
        }
        // Creative breaks otherwise drop nothing from the partner but would leave the lower half
        // to break on its own through updateShape.
        if (!level.isClientSide() && player.isCreative()) {
            preventDropFromBottomPart(level, pos, state, player);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    private void preventDropFromBottomPart(Level level, BlockPos pos, BlockState state, Player player) {
        // As with doors: creative-breaking the upper half removes the lower half without drops.
        if (!lower(state)) {
            BlockPos below = pos.below();
            BlockState s = level.getBlockState(below);
            if (s.is(this) && lower(s)) {
                // Waterlogged lower halves turn back into water rather than air, keeping the fluid
                // that was there.
                BlockState fill = s.getFluidState().is(Fluids.WATER)
                        ? Blocks.WATER.defaultBlockState()
                        : Blocks.AIR.defaultBlockState();
                // The drops flag makes the lower half vanish without items; the level event still
                // shows its break particles.
                level.setBlock(below, fill, Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
                level.levelEvent(player, LevelEvent.PARTICLES_DESTROY_BLOCK, below, Block.getId(s));
            }
        }
    }

    // --- survival and pathfinding ---

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // A lower half always survives; an upper half needs a lower wardrobe half directly below
        // it.
        if (lower(state)) {
            return true;
        }
        BlockState below = level.getBlockState(pos.below());
        return below.is(this) && lower(below);
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        // Only an open lower half without a container item can be walked through.
        return type == PathComputationType.LAND
                && state.getValue(OPEN) && lower(state)
                && !state.getValue(CONTENT).container();
    }

    // --- interaction ---

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Sneaking passes the click on, so an item in hand can still be used on the block.
        if (player.isShiftKeyDown()) {
            return InteractionResult.PASS;
        }
        // The client returns success without acting; the server reads the real lower state and
        // applies the result, which reaches clients through the block update.
        if (level instanceof ServerLevel serverLevel) {
            BlockPos lowerPos = lower(state) ? pos : pos.below();
            BlockState current = serverLevel.getBlockState(lowerPos);
            // The hit point is made relative to the lower block's corner, so a click on the upper
            // half has y between 1 and 2 and only opens the container if the item box plus slack
            // reaches that high.
            if (current.is(this) && lower(current)
                    && opensContainer(current.getValue(FACING), current.getValue(CONTENT),
                    current.getValue(OPEN),
                    hit.getLocation().subtract(Vec3.atLowerCornerOf(lowerPos)))) {
                if (serverLevel.getBlockEntity(lowerPos) instanceof OldWardrobeBlockEntity wardrobe) {
                    player.openMenu(wardrobe);
                    player.awardStat(Stats.OPEN_CHEST);
                }
            } else {
                // Any other click toggles the doors.
                this.toggle(serverLevel, lowerPos, player);
            }
        }
        // Success is returned on both sides for every non-sneaking click, whether a menu opened,
        // the doors toggled, or the lower half was missing.
        return InteractionResult.SUCCESS;
    }

    /** The container menu opens only for a click on the content item of an open wardrobe,
     * within HIT_SLACK of its bounds. */
    static boolean opensContainer(Direction facing, WardrobeContent content, boolean open, Vec3 local) {
        // Example: an item box spanning x 0.25 to 0.75 accepts clicks from 0.21875 to 0.78125,
        // since HIT_SLACK is 1/32 of a block on each side.
        return open && content.container()
                && contentShape(content, facing).bounds().inflate(HIT_SLACK).contains(local);
    }

    private void toggle(ServerLevel level, BlockPos pos, Player player) {
        BlockState state = level.getBlockState(pos);
        // Toggling only acts on the lower half; a missing or mismatched lower block makes the
        // click a no-op.
        if (!state.is(this) || !lower(state)) {
            return;
        }
        boolean openNow = !state.getValue(OPEN);
        WardrobeContent content = state.getValue(CONTENT);
        // Content becomes empty the moment the lurker is startled, even if the spawn then fails,
        // so the same wardrobe can never release twice.
        boolean startle = releasesLurker(openNow, content == WardrobeContent.LURKER, playerInside(player, pos));
        // Only the lower half is set here; the upper half picks up the new open flag and content
        // through its updateShape.
        level.setBlock(pos, state.setValue(OPEN, openNow).setValue(CONTENT, startle ? WardrobeContent.EMPTY : content),
                Block.UPDATE_CLIENTS | Block.UPDATE_IMMEDIATE);
        RandomSource random = level.getRandom();
        // Pitch falls between 0.72 and 0.82, a little lower than a normal wooden door.
        float pitch = 0.72F + random.nextFloat() * 0.1F;
        level.playSound(null, pos, openNow ? SoundEvents.WOODEN_DOOR_OPEN : SoundEvents.WOODEN_DOOR_CLOSE,
                SoundSource.BLOCKS, 1.0F, pitch);
        level.gameEvent(player, openNow ? GameEvent.BLOCK_OPEN : GameEvent.BLOCK_CLOSE, pos);
        if (startle) {
            // The lurker comes out and goes for the player.
            level.playSound(null, pos, SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR, SoundSource.HOSTILE, 0.9F, 0.85F);
            Zombie zombie = releaseLurker(level, pos, state.getValue(FACING));
            if (zombie != null) {
                zombie.setTarget(player);
                level.playSound(null, pos, SoundEvents.ZOMBIE_AMBIENT, SoundSource.HOSTILE, 1.4F, 0.9F);
            }
        }
    }

    /** Opening a wardrobe with a lurker releases it, unless the player stands inside the wardrobe. */
    static boolean releasesLurker(boolean openingNow, boolean lurker, boolean playerInside) {
        return openingNow && lurker && !playerInside;
    }

    /**
     * Tests against the wardrobe's two-block column shrunk by 0.1 on every side, so x and z run
     * 0.1 to 0.9 and y 0.1 to 1.9 above the lower corner; merely touching the front does not count
     * as inside.
     */
    private static boolean playerInside(Player player, BlockPos pos) {
        return player.getBoundingBox().intersects(
                new AABB(pos).expandTowards(0, 1, 0).deflate(0.1));
    }

    // --- lurker release ---

    /** Where a released lurker stands: the block centre, moved slightly away from the facing side. */
    static Vec3 lurkerSpot(BlockPos lowerPos, Direction facing) {
        // Depth reuses the 1/32 slack value; for a north-facing wardrobe the step is z = -1,
        // giving (x + 0.5, y, z + 0.53125), slightly toward the back.
        double depth = HIT_SLACK;
        return new Vec3(lowerPos.getX() + 0.5 - facing.getStepX() * depth,
                lowerPos.getY(),
                lowerPos.getZ() + 0.5 - facing.getStepZ() * depth);
    }

    /** Spawns, tags and inserts a lurker facing out of the wardrobe through the zombie mod.
     * Null on any failure (blocked spot, rejected or missing insertion). */
    private static @Nullable Zombie releaseLurker(ServerLevel level, BlockPos lowerPos, Direction facing) {
        // Creation can return null, which is passed on as a failed release before any state is
        // changed.
        Zombie zombie = EntityType.ZOMBIE.create(level);
        if (zombie == null) {
            return null;
        }
        Vec3 spot = lurkerSpot(lowerPos, facing);
        float yaw = facing.toYRot();
        zombie.absMoveTo(spot.x, spot.y, spot.z, yaw, 0);
        // A blocked spot stops the release before tags or spawn finalisation are applied.
        if (!level.noCollision(zombie, zombie.getBoundingBox())) {
            return null;
        }
        zombie.addTag(AMBIENT_TAG);
        zombie.addTag(LURKER_TAG);
        // Finalised as an event spawn with group data that asks for no baby and no jockey.
        EventHooks.finalizeMobSpawn(zombie, level, level.getCurrentDifficultyAt(lowerPos),
                MobSpawnType.EVENT, new Zombie.ZombieGroupData(false, false));
        zombie.setYBodyRot(yaw); // keep the spawn facing
        zombie.setYHeadRot(yaw);
        // The checks run after finalisation because the spawn hooks may still cancel the spawn or
        // change the zombie.
        if (zombie.isSpawnCancelled() || zombie.isBaby()
                || zombie.isPassenger() || zombie.isVehicle()) {
            return null; // only a plain adult zombie is inserted
        }
        // The zombie has only been created and positioned so far; only the external entry point is
        // expected to add it to the level.
        if (!insert(level, zombie)) {
            return null;
        }
        // Count the zombie as released only if it is really in the level.
        return zombie.isAddedToLevel() && level.getEntity(zombie.getUUID()) == zombie ? zombie : null;
    }

    private static boolean insert(ServerLevel level, Zombie zombie) {
        // Resolution happens at most once per class load, and a miss is not retried.
        if (!insertResolved) {
            insertResolved = true;
            try {
                // Resolved once; any loading error means the entry point is missing.
                if (ModList.get() != null && ModList.get().isLoaded(ZOMBIE_MOD)) {
                    Class<?> entry = Class.forName(INSERT_CLASS, false, OldWardrobeBlock.class.getClassLoader());
                    insert = entry.getMethod("insert", ServerLevel.class, Zombie.class);
                }
            } catch (LinkageError | RuntimeException | ReflectiveOperationException ignored) {
                insert = null;
            }
            if (insert == null) {
                // Warn once rather than on every opening.
                LOGGER.warn("DTC old wardrobes stay empty: no zombie-mod insertion frame ({})", INSERT_CLASS);
            }
        }
        // With no entry point, every release fails quietly after the single warning.
        if (insert == null) {
            return false;
        }
        try {
            // The method is called with a null receiver, so it must be static; a null or
            // non-Boolean return counts as refusal, and only Boolean true counts as accepted.
            return Boolean.TRUE.equals(insert.invoke(null, level, zombie));
        } catch (LinkageError | RuntimeException | ReflectiveOperationException error) {
            LOGGER.warn("DTC old wardrobe lurker insertion failed", error);
            return false;
        }
    }

    // --- idle sound hints from a closed lurker wardrobe ---

    /** 1 plays a rattle, 2 a groan, 0 nothing; only the closed lower half of a lurker wardrobe sounds. */
    static int hint(boolean lurker, boolean open, boolean lower, int roll) {
        // Open wardrobes, upper halves and non-lurker content stay silent, whatever the roll.
        if (!lurker || open || !lower) {
            return 0;
        }
        // With rolls from 0 to 47, each sound has a 1 in 48 chance per display tick and 46 in 48
        // rolls play nothing.
        return roll == 0 ? 1 : roll == 1 ? 2 : 0;
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // The roll is drawn every tick, even when the state rules out any sound.
        int hint = hint(state.getValue(CONTENT) == WardrobeContent.LURKER,
                state.getValue(OPEN), lower(state), random.nextInt(48));
        if (hint == 1) {
            // Rattle and groan are kept very quiet and low-pitched so they hint at the lurker
            // rather than give it away.
            level.playLocalSound(pos, SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR, SoundSource.HOSTILE,
                    0.10F, 0.5F + random.nextFloat() * 0.1F, false);
        } else if (hint == 2) {
            level.playLocalSound(pos, SoundEvents.ZOMBIE_AMBIENT, SoundSource.HOSTILE,
                    0.16F, 0.65F + random.nextFloat() * 0.1F, false);
        }
    }
}

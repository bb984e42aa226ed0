/*
 * Implements a twelve-block cellar door, two wide, three deep and two high, whose parts are told
 * apart by the PART property and addressed from one origin, the lower front left block. positions
 * maps an origin and facing to every part's cell, and origin and legacyOrigin work backwards from
 * any clicked part; locateAssembly uses both to tell a current twelve-part assembly from an older
 * eight-part one without middle rows, which useWithoutItem upgrades in place before toggling.
 * Placement, toggling, damage and removal all walk the same position map and write each part, so
 * the parts keep equal FACING, OPEN and DAMAGE values. A per-thread REMOVING_ASSEMBLY flag keeps
 * the removal cascade from re-entering while this code clears or rewrites parts itself.
 */
package de.quavero.settlements.runtime.registry;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.MapCodec;

import de.ixvenia.dtccore.blockhp.DamageStage;
import de.quavero.settlements.runtime.interaction.DoorInteractionBounds;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.slf4j.Logger;

/** Cellar door multi-block: two wide, three deep and two high. */
public abstract class CellarBilcoDoorBlock extends HorizontalDirectionalBlock implements DoorInteractionBounds {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final BooleanProperty OPEN = BooleanProperty.create("open");
    public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);
    /**
     * Every part carries the same value; isComplete and matchesLayout reject an assembly whose
     * parts disagree on it.
     */
    public static final EnumProperty<DoorDamageState> DAMAGE = EnumProperty.create("damage", DoorDamageState.class);
    /**
     * Set while this code clears or rewrites parts, so the onRemove calls those writes trigger on
     * the same thread do not start a second assembly removal; being thread-local, it does not
     * silence removals on other threads.
     */
    private static final ThreadLocal<Boolean> REMOVING_ASSEMBLY = ThreadLocal.withInitial(() -> false);

    protected CellarBilcoDoorBlock(final BlockBehaviour.Properties properties) {
        super(properties);
        // The default state is the closed, intact origin part facing north.
        this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH)
                .setValue(OPEN, false).setValue(PART, Part.LOWER_FRONT_LEFT)
                .setValue(DAMAGE, DoorDamageState.INTACT));
    }

    protected abstract SoundEvent openSound();

    protected abstract SoundEvent closeSound();

    @Override
    public BlockState getStateForPlacement(final BlockPlaceContext context) {
        // Opposite of the placer's horizontal look direction, so the front row faces the player.
        final Direction facing = context.getHorizontalDirection().getOpposite();
        final BlockState state = this.defaultBlockState().setValue(FACING, facing).setValue(OPEN, false)
                .setValue(PART, Part.LOWER_FRONT_LEFT).setValue(DAMAGE, DoorDamageState.INTACT);
        // All twelve cells, the clicked one included, must be inside the build height and
        // replaceable; returning null cancels the placement.
        for (final Map.Entry<Part, BlockPos> entry : this.positions(context.getClickedPos(), facing).entrySet()) {
            if (context.getLevel().isOutsideBuildHeight(entry.getValue())
                    || !context.getLevel().getBlockState(entry.getValue()).canBeReplaced()) {
                return null;
            }
        }
        return state;
    }

    @Override
    public void setPlacedBy(final Level level, final BlockPos pos, final BlockState state,
            final LivingEntity placer, final ItemStack stack) {
        // Checked again because the world may have changed since getStateForPlacement; the clicked
        // cell is skipped because it already holds the origin part.
        final Map<Part, BlockPos> positions = this.positions(pos, state.getValue(FACING));
        for (final BlockPos position : positions.values()) {
            if (!position.equals(pos) && !level.getBlockState(position).canBeReplaced()) {
                this.rollback(level, positions);
                return;
            }
        }
        boolean placed = true;
        for (final Map.Entry<Part, BlockPos> entry : positions.entrySet()) {
            final BlockState partState = state.setValue(PART, entry.getKey());
            // The flags send the change to clients without neighbour or shape updates, so nothing
            // reacts to a half-built assembly. setBlock returns false when the state did not
            // change, as at the origin, which counts as placed if the cell already holds the
            // wanted part.
            if (!level.setBlock(entry.getValue(), partState, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE)) {
                placed = level.getBlockState(entry.getValue()).equals(partState);
                if (!placed) {
                    break;
                }
            }
        }
        if (!placed) {
            this.rollback(level, positions);
            return;
        }
        // Neighbours are told only once all twelve parts exist.
        for (final BlockPos position : positions.values()) {
            level.updateNeighborsAt(position, this);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos,
            final Player player, final BlockHitResult result) {
        // The client answers SUCCESS without changing anything; the server does the toggling.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // Any part may be clicked; locateAssembly finds the origin and whether the parts form the
        // eight-part layout.
        final AssemblyLayout layout = this.locateAssembly(level, pos, state, false);
        final BlockPos origin = layout.origin();
        final BlockState originalState = level.getBlockState(origin);
        // An eight-part assembly is rewritten into twelve parts first; if that cannot be done the
        // click fails and nothing toggles.
        if (layout.legacy() && !this.upgradeLegacyAssembly(level, origin, originalState)) {
            return InteractionResult.FAIL;
        }
        final BlockState doorState = level.getBlockState(origin);
        if (!this.isComplete(level, origin, doorState)) {
            return InteractionResult.FAIL;
        }
        final Direction facing = doorState.getValue(FACING);
        // The new OPEN value; only opening needs the sweep to be clear, so closing is never
        // blocked by it.
        final boolean open = !doorState.getValue(OPEN);
        if (open && !this.hasClearOpeningSweep(level, origin, facing)) {
            return InteractionResult.FAIL;
        }
        // Each part changes only OPEN and keeps its own PART; the write goes to clients only, and
        // the neighbour pass below runs once every part agrees.
        for (final BlockPos position : this.positions(origin, facing).values()) {
            level.setBlock(position, level.getBlockState(position).setValue(OPEN, open),
                    Block.UPDATE_CLIENTS);
        }
        // Pitch is drawn between 0.82 and 0.90 so repeated toggles vary slightly.
        level.playSound(null, origin, open ? this.openSound() : this.closeSound(),
                SoundSource.BLOCKS, 1.05F, 0.82F + level.getRandom().nextFloat() * 0.08F);
        level.gameEvent(player, open ? GameEvent.BLOCK_OPEN : GameEvent.BLOCK_CLOSE, origin);
        for (final BlockPos position : this.positions(origin, facing).values()) {
            level.updateNeighborsAt(position, this);
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Any sweep cell with a non-empty collision shape blocks opening, a partial one included; the
     * first blocker found is logged at debug level and stops the scan.
     */
    public boolean hasClearOpeningSweep(final Level level, final BlockPos origin, final Direction facing) {
        for (final BlockPos position : this.openingSweepPositions(origin, facing)) {
            final BlockState state = level.getBlockState(position);
            if (!state.getCollisionShape(level, position).isEmpty()) {
                LOGGER.debug("Bilco opening sweep blocked at {} by {} (origin={}, facing={})",
                        position, state, origin, facing);
                return false;
            }
        }
        return true;
    }

    public List<BlockPos> openingSweepPositions(final BlockPos origin, final Direction facing) {
        return CellarBilcoDoorShapes.openingSweepPositions(origin, facing);
    }

    @Override
    public BlockState playerWillDestroy(final Level level, final BlockPos pos, final BlockState state,
            final Player player) {
        // When a non-creative player breaks any part other than the origin, one item of this block
        // is popped at the assembly origin; breaking the origin part adds nothing here.
        if (!level.isClientSide() && state.getValue(PART) != Part.LOWER_FRONT_LEFT && !player.isCreative()) {
            Block.popResource(level, this.locateAssembly(level, pos, state, false).origin(),
                    new ItemStack(this.asItem()));
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onExplosionHit(final BlockState state, final Level level, final BlockPos pos,
            final Explosion explosion, final BiConsumer<ItemStack, BlockPos> drops) {
        // On the server every hit part is handed to the explosion as the origin, so all parts of
        // one door resolve to one block; once the origin no longer holds this block, later hits
        // return without further handling.
        if (level instanceof final ServerLevel serverLevel) {
            final BlockPos origin = this.locateAssembly(serverLevel, pos, state, false).origin();
            final BlockState originState = serverLevel.getBlockState(origin);
            if (!originState.is(this)) {
                return;
            }
            super.onExplosionHit(originState, serverLevel, origin, explosion, drops);
            return;
        }
        super.onExplosionHit(state, level, pos, explosion, drops);
    }

    @Override
    protected void onRemove(final BlockState state, final Level level, final BlockPos pos,
            final BlockState newState, final boolean movedByPiston) {
        super.onRemove(state, level, pos, newState, movedByPiston);
        // State changes that keep this block, such as toggling, damage or the upgrade rewrite,
        // return here; only replacing a part with another block on the server clears the rest.
        if (state.is(newState.getBlock())
                || !(level instanceof final ServerLevel serverLevel)) {
            return;
        }
        this.affectNeighborsAfterRemoval(state, serverLevel, pos, movedByPiston);
    }

    protected void affectNeighborsAfterRemoval(final BlockState state, final ServerLevel level,
            final BlockPos pos, final boolean movedByPiston) {
        // Set while a clear is already running on this thread, so the parts removed by it do not
        // each start another clear.
        if (REMOVING_ASSEMBLY.get()) {
            return;
        }
        // The removed cell no longer holds this block when onRemove runs, so it is ignored during
        // matching or no layout would ever match.
        final AssemblyLayout layout = this.locateAssembly(level, pos, state, true);
        final BlockPos origin = layout.origin();
        REMOVING_ASSEMBLY.set(true);
        try {
            // An eight-part assembly is cleared with its own cell layout so its back row, one
            // block behind the front, is found.
            final Map<Part, BlockPos> positions = layout.legacy()
                    ? this.legacyPositions(origin, state.getValue(FACING))
                    : this.positions(origin, state.getValue(FACING));
            for (final BlockPos position : positions.values()) {
                // Only cells still holding this block are cleared; drops are suppressed so the
                // remaining parts yield no items, while UPDATE_ALL notifies neighbours and
                // clients.
                if (level.getBlockState(position).is(this)) {
                    level.setBlock(position, Blocks.AIR.defaultBlockState(),
                            Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
                }
            }
        } finally {
            // Reset to false, not to an earlier value, once the clear ends.
            REMOVING_ASSEMBLY.set(false);
        }
    }

    @Override
    protected VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos,
            final CollisionContext context) {
        return physicalShape(state);
    }

    @Override
    protected VoxelShape getCollisionShape(final BlockState state, final BlockGetter level, final BlockPos pos,
            final CollisionContext context) {
        return physicalShape(state);
    }

    /**
     * The outline and the collision use the same shape, so what a player targets matches what
     * stops them.
     */
    private static VoxelShape physicalShape(final BlockState state) {
        return CellarBilcoDoorShapes.physical(state.getValue(PART), state.getValue(FACING),
                state.getValue(OPEN), state.getValue(DAMAGE));
    }

    @Override
    protected boolean isPathfindable(final BlockState state, final PathComputationType type) {
        // Closed parts are never pathfindable; when open, every part but the two upper back ones
        // is.
        final Part part = state.getValue(PART);
        return state.getValue(OPEN) && (!part.upper() || !part.back());
    }

    @Override
    protected BlockState rotate(final BlockState state, final Rotation rotation) {
        // Part names are relative to FACING, so rotating only turns the facing and every part
        // keeps its role.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(final BlockState state, final Mirror mirror) {
        // The facing is turned by the rotation the mirror gives for it, and for any mirror but
        // NONE the left and right parts swap because the width runs the other way.
        final BlockState rotated = this.rotate(state, mirror.getRotation(state.getValue(FACING)));
        return mirror == Mirror.NONE ? rotated : rotated.setValue(PART, state.getValue(PART).swapWidth());
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, OPEN, PART, DAMAGE);
    }

    /**
     * Inverse of positions. Example facing north with UPPER_BACK_RIGHT at (10,65,8): down to
     * (10,64,8), two north to (10,64,6), one west to (9,64,6); positions from (9,64,6) leads back
     * to (10,65,8).
     */
    public BlockPos origin(final BlockPos clickedPos, final BlockState state) {
        final Part part = state.getValue(PART);
        final Direction facing = state.getValue(FACING);
        BlockPos origin = clickedPos;
        if (part.upper()) {
            origin = origin.below();
        }
        if (part.depthOffset() > 0) {
            origin = origin.relative(facing, part.depthOffset());
        }
        if (part.right()) {
            origin = origin.relative(facing.getCounterClockWise());
        }
        return origin;
    }

    /**
     * Right is clockwise of facing and depth runs away from facing, so the origin LOWER_FRONT_LEFT
     * is itself in the map; the EnumMap iterates in Part declaration order, lower row first.
     */
    public Map<Part, BlockPos> positions(final BlockPos origin, final Direction facing) {
        final Map<Part, BlockPos> result = new EnumMap<>(Part.class);
        final Direction right = facing.getClockWise();
        final Direction back = facing.getOpposite();
        for (final Part part : Part.values()) {
            BlockPos position = origin;
            if (part.right()) {
                position = position.relative(right);
            }
            if (part.depthOffset() > 0) {
                position = position.relative(back, part.depthOffset());
            }
            if (part.upper()) {
                position = position.above();
            }
            result.put(part, position);
        }
        return result;
    }

    @Override
    public List<BlockPos> protectedInteractionPositions(final Level level, final BlockPos pos,
            final BlockState state) {
        // Uses the origin's facing and OPEN when the origin holds this block, else the clicked
        // state's, so a broken assembly still yields cells to protect.
        final BlockPos origin = this.locateAssembly(level, pos, state, false).origin();
        final BlockState originState = level.getBlockState(origin);
        final Direction facing = originState.is(this) ? originState.getValue(FACING)
                : state.getValue(FACING);
        final boolean open = originState.is(this)
                ? originState.getValue(OPEN)
                : state.getValue(OPEN);
        // If the next use would open the door, the sweep cells are added too, since opening needs
        // them clear.
        final boolean willOpen = !open;
        // The set drops cells shared by parts and sweep while keeping parts first, and the
        // returned list cannot be modified.
        final LinkedHashSet<BlockPos> protectedPositions = new LinkedHashSet<>(this.positions(origin, facing)
                .values());
        if (willOpen) {
            protectedPositions.addAll(this.openingSweepPositions(origin, facing));
        }
        return List.copyOf(protectedPositions);
    }

    /**
     * The eight-part layout has no middle row and puts the back row one block behind the front,
     * where the middle row now sits.
     */
    Map<Part, BlockPos> legacyPositions(final BlockPos origin, final Direction facing) {
        final Map<Part, BlockPos> result = new EnumMap<>(Part.class);
        final Direction right = facing.getClockWise();
        final Direction back = facing.getOpposite();
        for (final Part part : Part.values()) {
            if (part.middle()) {
                continue;
            }
            BlockPos position = origin;
            if (part.right()) {
                position = position.relative(right);
            }
            if (part.back()) {
                position = position.relative(back);
            }
            if (part.upper()) {
                position = position.above();
            }
            result.put(part, position);
        }
        return result;
    }

    /**
     * Every one of the twelve cells must hold this block with the expected part and the same
     * facing, OPEN and DAMAGE as the given state.
     */
    public boolean isComplete(final Level level, final BlockPos origin, final BlockState state) {
        for (final Map.Entry<Part, BlockPos> entry : this.positions(origin, state.getValue(FACING)).entrySet()) {
            final BlockState partState = level.getBlockState(entry.getValue());
            if (!partState.is(this) || partState.getValue(PART) != entry.getKey()
                    || partState.getValue(FACING) != state.getValue(FACING)
                    || partState.getValue(OPEN) != state.getValue(OPEN)
                    || partState.getValue(DAMAGE) != state.getValue(DAMAGE)) {
                return false;
            }
        }
        return true;
    }

    /**
     * clickedPos is used directly as the origin of the position map; cells that do not hold this
     * block or already have the damage value are skipped.
     */
    public void applyDamageStage(final ServerLevel level, final BlockPos clickedPos, final DamageStage stage) {
        final BlockState clicked = level.getBlockState(clickedPos);
        if (!clicked.is(this)) {
            return;
        }
        final DoorDamageState damage = DoorDamageState.from(stage);
        for (final BlockPos position : this.positions(clickedPos, clicked.getValue(FACING)).values()) {
            final BlockState state = level.getBlockState(position);
            if (!state.is(this) || state.getValue(DAMAGE) == damage) {
                continue;
            }
            level.setBlock(position, state.setValue(DAMAGE, damage), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
    }

    /**
     * Rewrites a matching eight-part assembly into twelve parts: the old back row becomes the
     * middle row and a new back row is added two blocks behind the front.
     */
    boolean upgradeLegacyAssembly(final Level level, final BlockPos origin, final BlockState originState) {
        final Direction facing = originState.getValue(FACING);
        final Map<Part, BlockPos> legacy = this.legacyPositions(origin, facing);
        // The old parts must all agree with the origin state, or nothing is touched.
        if (!this.matchesLayout(level, legacy, originState, null)) {
            return false;
        }

        final Map<Part, BlockPos> split = this.positions(origin, facing);
        final Map<BlockPos, BlockState> previous = new LinkedHashMap<>();
        for (final Map.Entry<Part, BlockPos> entry : split.entrySet()) {
            final BlockState current = level.getBlockState(entry.getValue());
            final BlockState desired = originState.setValue(PART, entry.getKey());
            final boolean inLegacy = legacy.containsValue(entry.getValue());
            // A cell blocks the upgrade only if it differs from the wanted part, is not an old
            // part about to be rewritten, and cannot be replaced.
            if (!current.equals(desired) && !inLegacy && !current.canBeReplaced()) {
                return false;
            }
            // Every cell's prior state is recorded in order so a failed upgrade can put them all
            // back.
            previous.put(entry.getValue(), current);
        }

        // The earlier flag value is restored rather than cleared, since this can run while a
        // removal has already set it.
        final boolean wasRemoving = REMOVING_ASSEMBLY.get();
        REMOVING_ASSEMBLY.set(true);
        boolean placed = true;
        try {
            for (final Map.Entry<Part, BlockPos> entry : split.entrySet()) {
                final BlockState desired = originState.setValue(PART, entry.getKey());
                // A cell counts as done if it already holds the wanted part, setBlock succeeds, or
                // the cell ends up holding it anyway.
                if (!level.getBlockState(entry.getValue()).equals(desired)
                        && !level.setBlock(entry.getValue(), desired,
                                Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE)
                        && !level.getBlockState(entry.getValue()).equals(desired)) {
                    placed = false;
                    break;
                }
            }
            // All twelve parts are checked again, catching writes that reported success but left a
            // mismatch.
            placed &= this.isComplete(level, origin, originState);
            if (!placed) {
                // Prior states are restored with drops suppressed; the flag keeps the removals
                // this causes from clearing the assembly.
                previous.forEach((position, state) ->
                        level.setBlock(position, state,
                                Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_SUPPRESS_DROPS));
            }
        } finally {
            REMOVING_ASSEMBLY.set(wasRemoving);
        }
        // Neighbours are told only after a full upgrade, never after a rollback.
        if (placed) {
            for (final BlockPos position : split.values()) {
                level.updateNeighborsAt(position, this);
            }
        }
        return placed;
    }

    /**
     * The twelve-part layout is tried first, then the eight-part one; ignoreClickedPos skips the
     * clicked cell for callers where it has just been removed.
     */
    private AssemblyLayout locateAssembly(final Level level, final BlockPos clickedPos,
            final BlockState clickedState, final boolean ignoreClickedPos) {
        final BlockPos ignored = ignoreClickedPos ? clickedPos : null;
        final Direction facing = clickedState.getValue(FACING);
        final BlockPos split = this.origin(clickedPos, clickedState);
        if (this.matchesLayout(level, this.positions(split, facing), clickedState, ignored)) {
            return new AssemblyLayout(split, false);
        }

        final BlockPos legacy = this.legacyOrigin(clickedPos, clickedState);
        if (legacy != null
                && this.matchesLayout(level, this.legacyPositions(legacy, facing), clickedState, ignored)) {
            return new AssemblyLayout(legacy, true);
        }
        // When neither layout matches, the computed twelve-part origin is returned as non-legacy,
        // and callers then find the assembly incomplete.
        return new AssemblyLayout(split, false);
    }

    /**
     * Middle parts never existed in the eight-part layout, so they have no old origin and null is
     * returned.
     */
    private BlockPos legacyOrigin(final BlockPos clickedPos, final BlockState state) {
        final Part part = state.getValue(PART);
        if (part.middle()) {
            return null;
        }
        final Direction facing = state.getValue(FACING);
        BlockPos origin = clickedPos;
        if (part.upper()) {
            origin = origin.below();
        }
        if (part.back()) {
            origin = origin.relative(facing);
        }
        if (part.right()) {
            origin = origin.relative(facing.getCounterClockWise());
        }
        return origin;
    }

    /**
     * Every listed cell must hold this block with its expected part and the given state's facing,
     * OPEN and DAMAGE; a null ignored cell skips nothing.
     */
    private boolean matchesLayout(final Level level, final Map<Part, BlockPos> positions,
            final BlockState originState, final BlockPos ignored) {
        for (final Map.Entry<Part, BlockPos> entry : positions.entrySet()) {
            if (entry.getValue().equals(ignored)) {
                continue;
            }
            final BlockState state = level.getBlockState(entry.getValue());
            if (!state.is(this) || state.getValue(PART) != entry.getKey()
                    || state.getValue(FACING) != originState.getValue(FACING)
                    || state.getValue(OPEN) != originState.getValue(OPEN)
                    || state.getValue(DAMAGE) != originState.getValue(DAMAGE)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Clears only cells holding this block, with drops suppressed and no neighbour updates, under
     * the flag so onRemove does not start a second clear.
     */
    private void rollback(final Level level, final Map<Part, BlockPos> positions) {
        REMOVING_ASSEMBLY.set(true);
        try {
            for (final BlockPos position : positions.values()) {
                if (level.getBlockState(position).is(this)) {
                    level.setBlock(position, Blocks.AIR.defaultBlockState(),
                            Block.UPDATE_CLIENTS | Block.UPDATE_SUPPRESS_DROPS);
                }
            }
        } finally {
            REMOVING_ASSEMBLY.set(false);
        }
    }

    /**
     * Origin of a found assembly and whether its parts follow the eight-part layout.
     */
    private record AssemblyLayout(BlockPos origin, boolean legacy) {
    }

    /**
     * Each constant fixes its row, depth and side; the serialized names are the values the part
     * property writes.
     */
    public enum Part implements StringRepresentable {
        LOWER_FRONT_LEFT(false, Depth.FRONT, false, "lower_front_left"),
        LOWER_FRONT_RIGHT(false, Depth.FRONT, true, "lower_front_right"),
        LOWER_MIDDLE_LEFT(false, Depth.MIDDLE, false, "lower_middle_left"),
        LOWER_MIDDLE_RIGHT(false, Depth.MIDDLE, true, "lower_middle_right"),
        LOWER_BACK_LEFT(false, Depth.BACK, false, "lower_back_left"),
        LOWER_BACK_RIGHT(false, Depth.BACK, true, "lower_back_right"),
        UPPER_FRONT_LEFT(true, Depth.FRONT, false, "upper_front_left"),
        UPPER_FRONT_RIGHT(true, Depth.FRONT, true, "upper_front_right"),
        UPPER_MIDDLE_LEFT(true, Depth.MIDDLE, false, "upper_middle_left"),
        UPPER_MIDDLE_RIGHT(true, Depth.MIDDLE, true, "upper_middle_right"),
        UPPER_BACK_LEFT(true, Depth.BACK, false, "upper_back_left"),
        UPPER_BACK_RIGHT(true, Depth.BACK, true, "upper_back_right");

        private final boolean upper;
        private final Depth depth;
        private final boolean right;
        private final String serializedName;

        Part(final boolean upper, final Depth depth, final boolean right, final String serializedName) {
            this.upper = upper;
            this.depth = depth;
            this.right = right;
            this.serializedName = serializedName;
        }

        public boolean upper() {
            return this.upper;
        }

        public boolean back() {
            return this.depth == Depth.BACK;
        }

        public boolean middle() {
            return this.depth == Depth.MIDDLE;
        }

        public Depth depth() {
            return this.depth;
        }

        public int depthOffset() {
            return this.depth.offset();
        }

        public boolean right() {
            return this.right;
        }

        /**
         * Returns the part with the same row and depth on the other side; each of the twelve
         * constants has such a partner, so the exception is not reached.
         */
        public Part swapWidth() {
            for (final Part part : values()) {
                if (part.upper == this.upper && part.depth == this.depth && part.right != this.right) {
                    return part;
                }
            }
            throw new IllegalStateException("Missing mirrored Bilco part for " + this);
        }

        @Override
        public String getSerializedName() {
            return this.serializedName;
        }
    }

    /**
     * Offsets count blocks behind the front row: 0 front, 1 middle, 2 back.
     */
    public enum Depth {
        FRONT(0),
        MIDDLE(1),
        BACK(2);

        private final int offset;

        Depth(final int offset) {
            this.offset = offset;
        }

        public int offset() {
            return this.offset;
        }
    }

    /**
     * Wooden variant, using the wooden trapdoor sounds.
     */
    public static final class Wood extends CellarBilcoDoorBlock {
        /**
         * Built by simpleCodec from the block properties alone, as the class has no other
         * constructor arguments.
         */
        public static final MapCodec<Wood> CODEC = simpleCodec(Wood::new);

        public Wood(final BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected MapCodec<? extends CellarBilcoDoorBlock> codec() {
            return CODEC;
        }

        @Override
        protected SoundEvent openSound() {
            return SoundEvents.WOODEN_TRAPDOOR_OPEN;
        }

        @Override
        protected SoundEvent closeSound() {
            return SoundEvents.WOODEN_TRAPDOOR_CLOSE;
        }
    }

    /**
     * Metal variant, using the iron trapdoor sounds.
     */
    public static final class Metal extends CellarBilcoDoorBlock {
        public static final MapCodec<Metal> CODEC = simpleCodec(Metal::new);

        public Metal(final BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected MapCodec<? extends CellarBilcoDoorBlock> codec() {
            return CODEC;
        }

        @Override
        protected SoundEvent openSound() {
            return SoundEvents.IRON_TRAPDOOR_OPEN;
        }

        @Override
        protected SoundEvent closeSound() {
            return SoundEvents.IRON_TRAPDOOR_CLOSE;
        }
    }
}

/*
 * Models a door two blocks high with a sidelight column two blocks high beside it, as four blocks
 * of this one type. The four parts are told apart by PART and share FACING, OPEN, SIDELIGHT and
 * DAMAGE. Any part can be reduced to the origin (the lower door position) through origin, and
 * positions rebuilds all four cells from that origin. This lets placement, toggling, breaking,
 * explosions and damage act on the whole assembly. Placement writes all four parts and rolls back
 * on failure, and removing a part removes the others under a thread-local guard that stops
 * recursion.
 */
package de.quavero.settlements.runtime.registry;

import com.mojang.serialization.MapCodec;

import de.ixvenia.dtccore.blockhp.DamageStage;
import de.quavero.settlements.runtime.interaction.DoorInteractionBounds;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class ExteriorSidelightDoorBlock extends HorizontalDirectionalBlock implements DoorInteractionBounds {
	public static final MapCodec<ExteriorSidelightDoorBlock> CODEC = simpleCodec(ExteriorSidelightDoorBlock::new);
	public static final BooleanProperty OPEN = BooleanProperty.create("open");
	public static final EnumProperty<SidelightSide> SIDELIGHT = EnumProperty.create("sidelight", SidelightSide.class);
	public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);
	public static final EnumProperty<DoorDamageState> DAMAGE = EnumProperty.create("damage", DoorDamageState.class);

	/**
	 * Declared before LEAF_SHAPES because buildLeafShapes reuses these planes for intact leaves,
	 * and static fields initialise in textual order.
	 */
	private static final VoxelShape[] PLANE_SHAPES = buildPlaneShapes();
	/**
	 * Indexed by leaf direction ordinal, then 0 for lower or 1 for upper, then damage ordinal;
	 * only horizontal directions are filled, which are the only values FACING can hold.
	 */
	private static final VoxelShape[][][] LEAF_SHAPES = buildLeafShapes();
	// Set while the assembly removes its own parts, so those removals do not cascade again.
	private static final ThreadLocal<Boolean> REMOVING_ASSEMBLY = ThreadLocal.withInitial(() -> Boolean.FALSE);

	public ExteriorSidelightDoorBlock(Properties properties) {
		super(properties);
		this.registerDefaultState(this.stateDefinition.any()
				.setValue(FACING, Direction.NORTH)
				.setValue(OPEN, false)
				.setValue(SIDELIGHT, SidelightSide.RIGHT)
				.setValue(PART, Part.LOWER_DOOR)
				.setValue(DAMAGE, DoorDamageState.INTACT));
	}

	@Override
	protected MapCodec<? extends ExteriorSidelightDoorBlock> codec() {
		return CODEC;
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		// The door faces back toward the placer, so a player looking north gives FACING SOUTH.
		Direction facing = context.getHorizontalDirection().getOpposite();
		BlockState state = defaultBlockState()
				.setValue(FACING, facing)
				.setValue(OPEN, false)
				.setValue(SIDELIGHT, SidelightSide.RIGHT)
				.setValue(PART, Part.LOWER_DOOR)
				.setValue(DAMAGE, DoorDamageState.INTACT);
		// Fresh placement always uses a RIGHT sidelight; all four cells, the clicked one included,
		// must be inside build height and replaceable, or null cancels placement.
		for (BlockPos pos : positions(context.getClickedPos(), facing, SidelightSide.RIGHT).values()) {
			if (context.getLevel().isOutsideBuildHeight(pos) || !context.getLevel().getBlockState(pos).canBeReplaced()) return null;
		}
		return state;
	}

	@Override
	public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
		Map<Part, BlockPos> positions = positions(pos, state.getValue(FACING), state.getValue(SIDELIGHT));
		for (BlockPos position : positions.values()) {
			// The origin is skipped because it already holds the block just placed; any other cell
			// that is no longer replaceable aborts the whole assembly.
			if (!position.equals(pos) && !level.getBlockState(position).canBeReplaced()) {
				rollback(level, positions);
				return;
			}
		}
		boolean placed = true;
		for (Map.Entry<Part, BlockPos> entry : positions.entrySet()) {
			BlockState partState = state.setValue(PART, entry.getKey());
			// Writes follow Part order (lower door, upper door, lower sidelight, upper sidelight)
			// without neighbor updates, so no neighbor reacts to a half-built assembly.
			if (!level.setBlock(entry.getValue(), partState, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE)) {
				// setBlock returns false when the state does not change, as at the origin, which
				// already holds exactly this LOWER_DOOR state; only a cell that ends up different
				// counts as failure.
				placed = level.getBlockState(entry.getValue()).equals(partState);
				if (!placed) break;
			}
		}
		if (!placed) {
			// Any failed write removes the parts already written, with drops suppressed.
			rollback(level, positions);
			return;
		}
		positions.values().forEach(position -> level.updateNeighborsAt(position, this));
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		// The client answers SUCCESS at once; the toggle itself happens only on the server.
		if (level.isClientSide()) return InteractionResult.SUCCESS;
		BlockPos origin = origin(pos, state);
		// A partial or mismatched assembly cannot be toggled, so this path never leaves the four
		// parts disagreeing on OPEN.
		if (!isComplete(level, origin, state)) return InteractionResult.FAIL;
		// The clicked part's OPEN equals the origin's here, because isComplete has just checked
		// that all four match.
		boolean open = !state.getValue(OPEN);
		Map<Part, BlockPos> positions = positions(origin, state.getValue(FACING), state.getValue(SIDELIGHT));
		for (BlockPos position : positions.values()) {
			// Sidelights are toggled too; OPEN does not change their shape, but it must stay equal
			// across the assembly for isComplete.
			level.setBlock(position, level.getBlockState(position).setValue(OPEN, open), Block.UPDATE_CLIENTS);
		}
		level.playSound(null, origin, open ? SoundEvents.WOODEN_DOOR_OPEN : SoundEvents.WOODEN_DOOR_CLOSE,
				SoundSource.BLOCKS, 1.0F, 0.95F + level.getRandom().nextFloat() * 0.1F);
		level.gameEvent(player, open ? GameEvent.BLOCK_OPEN : GameEvent.BLOCK_CLOSE, origin);
		positions.values().forEach(position -> level.updateNeighborsAt(position, this));
		return InteractionResult.SUCCESS;
	}

	@Override
	public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
		// When a non-creative player breaks any part other than the lower door, one item is
		// dropped at the origin position rather than at the broken cell.
		if (!level.isClientSide() && state.getValue(PART) != Part.LOWER_DOOR && !player.isCreative()) {
			Block.popResource(level, origin(pos, state), new ItemStack(this.asItem()));
		}
		return super.playerWillDestroy(level, pos, state, player);
	}

	@Override
	protected void onExplosionHit(BlockState state, Level level, BlockPos pos, Explosion explosion, BiConsumer<ItemStack, BlockPos> dropConsumer) {
		if (level instanceof ServerLevel serverLevel) {
			// Whichever part is hit, the explosion is applied to the origin's state and position;
			// if the origin no longer holds this block, the hit is ignored.
			BlockPos origin = origin(pos, state);
			BlockState originState = serverLevel.getBlockState(origin);
			if (!originState.is(this)) return;
			super.onExplosionHit(originState, serverLevel, origin, explosion, dropConsumer);
		} else {
			super.onExplosionHit(state, level, pos, explosion, dropConsumer);
		}
	}

	@Override
	protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
		super.onRemove(state, level, pos, newState, moved);
		// Only a change to a different block cascades; a state change on the same block, such as
		// toggling OPEN or DAMAGE, leaves the assembly alone.
		if (!state.is(newState.getBlock()) && level instanceof ServerLevel serverLevel) {
			affectNeighborsAfterRemoval(state, serverLevel, pos, moved);
		}
	}

	protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moved) {
		// When the guard is already set, the air writes below are reaching onRemove for the other
		// parts and must stop here.
		if (REMOVING_ASSEMBLY.get()) return;
		// The origin is derived from the removed state, since the position itself already holds
		// the new block.
		BlockPos origin = origin(pos, state);
		REMOVING_ASSEMBLY.set(Boolean.TRUE);
		try {
			for (BlockPos part : positions(origin, state.getValue(FACING), state.getValue(SIDELIGHT)).values()) {
				if (level.getBlockState(part).is(this)) {
					// Other parts are cleared with drops suppressed; cells that no longer hold
					// this block are left as they are.
					level.setBlock(part, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS
							| Block.UPDATE_SUPPRESS_DROPS);
				}
			}
		} finally {
			// Reset in finally so an exception cannot leave the guard set and stop later removals
			// on this thread from cascading.
			REMOVING_ASSEMBLY.set(Boolean.FALSE);
		}
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return physicalShape(state);
	}

	@Override
	protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return physicalShape(state);
	}

	private static VoxelShape physicalShape(BlockState state) {
		return physicalShape(
				state.getValue(FACING),
				state.getValue(OPEN),
				state.getValue(SIDELIGHT),
				state.getValue(PART),
				state.getValue(DAMAGE)
		);
	}

	static VoxelShape physicalShape(
			Direction facing,
			boolean open,
			SidelightSide side,
			Part part,
			DoorDamageState damage
	) {
		// Sidelights are a fixed plane on the facing side, whatever OPEN and DAMAGE say.
		if (part.sidelight()) {
			return PLANE_SHAPES[facing.ordinal()];
		}
		// An open leaf lies along the side opposite the sidelight offset: facing NORTH with a
		// RIGHT sidelight gives offset EAST, so the open leaf lies along WEST.
		Direction leaf = open ? side.offset(facing).getOpposite() : facing;
		return LEAF_SHAPES[leaf.ordinal()][part.upper() ? 1 : 0][damage.ordinal()];
	}

	@Override
	protected boolean isPathfindable(BlockState state, PathComputationType type) {
		// Only open door parts are passable for pathfinding; sidelights never are.
		return state.getValue(OPEN) && !state.getValue(PART).sidelight();
	}

	@Override
	protected BlockState rotate(BlockState state, Rotation rotation) {
		return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
	}

	@Override
	protected BlockState mirror(BlockState state, Mirror mirror) {
		BlockState rotated = rotate(state, mirror.getRotation(state.getValue(FACING)));
		// A mirror image also exchanges left and right, so SIDELIGHT is swapped unless the mirror
		// is NONE.
		return mirror == Mirror.NONE ? rotated : rotated.setValue(SIDELIGHT, state.getValue(SIDELIGHT).opposite());
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING, OPEN, SIDELIGHT, PART, DAMAGE);
	}

	public BlockPos origin(BlockPos pos, BlockState state) {
		// Upper parts step down one, then sidelight parts step back against the sidelight offset;
		// facing NORTH with RIGHT, an upper sidelight at (5, 65, 0) goes to (5, 64, 0), then WEST
		// to origin (4, 64, 0).
		BlockPos origin = state.getValue(PART).upper() ? pos.below() : pos;
		if (state.getValue(PART).sidelight()) {
			origin = origin.relative(state.getValue(SIDELIGHT).offset(state.getValue(FACING)).getOpposite());
		}
		return origin;
	}

	public Map<Part, BlockPos> positions(BlockPos origin, Direction facing, SidelightSide side) {
		// EnumMap iterates in Part declaration order, which every loop over this map follows.
		Map<Part, BlockPos> positions = new EnumMap<>(Part.class);
		BlockPos sidelight = origin.relative(side.offset(facing));
		positions.put(Part.LOWER_DOOR, origin);
		positions.put(Part.UPPER_DOOR, origin.above());
		positions.put(Part.LOWER_SIDELIGHT, sidelight);
		positions.put(Part.UPPER_SIDELIGHT, sidelight.above());
		return positions;
	}

	@Override
	public List<BlockPos> protectedInteractionPositions(Level level, BlockPos pos, BlockState state) {
		// The four cells come back in Part order as an unmodifiable list.
		return List.copyOf(positions(origin(pos, state), state.getValue(FACING), state.getValue(SIDELIGHT)).values());
	}

	public boolean isComplete(Level level, BlockPos origin, BlockState originState) {
		// originState's FACING and SIDELIGHT choose which cells are checked; each cell must hold
		// this block with the expected PART and the same four shared properties.
		for (Map.Entry<Part, BlockPos> entry : positions(origin, originState.getValue(FACING), originState.getValue(SIDELIGHT)).entrySet()) {
			BlockState state = level.getBlockState(entry.getValue());
			if (!state.is(this)
					|| state.getValue(PART) != entry.getKey()
					|| state.getValue(FACING) != originState.getValue(FACING)
					|| state.getValue(SIDELIGHT) != originState.getValue(SIDELIGHT)
					|| state.getValue(OPEN) != originState.getValue(OPEN)
					|| state.getValue(DAMAGE) != originState.getValue(DAMAGE)) {
				return false;
			}
		}
		return true;
	}

	public void applyDamageStage(ServerLevel level, BlockPos pos, DamageStage stage) {
		// pos is used directly as the origin, so callers pass the lower door position; if another
		// block is there, nothing happens.
		BlockState state = level.getBlockState(pos);
		if (!state.is(this)) return;
		DoorDamageState damage = DoorDamageState.from(stage);
		for (BlockPos assemblyPos : positions(pos, state.getValue(FACING), state.getValue(SIDELIGHT)).values()) {
			BlockState assemblyState = level.getBlockState(assemblyPos);
			// Only parts of this block whose damage differs are rewritten, so repeating the same
			// stage writes nothing.
			if (assemblyState.is(this) && assemblyState.getValue(DAMAGE) != damage) {
				level.setBlock(assemblyPos, assemblyState.setValue(DAMAGE, damage), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
			}
		}
	}

	private void rollback(Level level, Map<Part, BlockPos> positions) {
		// Guard set so that removing the parts here does not start the cascade in
		// affectNeighborsAfterRemoval.
		REMOVING_ASSEMBLY.set(Boolean.TRUE);
		try {
			for (BlockPos pos : positions.values()) {
				if (level.getBlockState(pos).is(this)) {
					level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_SUPPRESS_DROPS);
				}
			}
		} finally {
			REMOVING_ASSEMBLY.set(Boolean.FALSE);
		}
	}

	private static VoxelShape[] buildPlaneShapes() {
		// Sized for all six directions so ordinals index directly; the vertical entries stay null.
		VoxelShape[] shapes = new VoxelShape[Direction.values().length];
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			shapes[direction.ordinal()] = facadePlane(direction);
		}
		return shapes;
	}

	private static VoxelShape[][][] buildLeafShapes() {
		VoxelShape[][][] shapes = new VoxelShape[Direction.values().length][2][DoorDamageState.values().length];
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			for (int upper = 0; upper < 2; ++upper) {
				for (DoorDamageState damage : DoorDamageState.values()) {
					// Intact leaves reuse the full plane; damaged leaves become a frame around a
					// hole.
					shapes[direction.ordinal()][upper][damage.ordinal()] = damage == DoorDamageState.INTACT
							? PLANE_SHAPES[direction.ordinal()]
							: damagedFrame(direction, upper == 1, damage);
				}
			}
		}
		return shapes;
	}

	private static VoxelShape facadePlane(Direction direction) {
		return switch (direction) {
			// Each plane is a full-height slab 3 pixels thick, against the face named by the
			// direction.
			case NORTH -> Block.box(0.0D, 0.0D, 0.0D, 16.0D, 16.0D, 3.0D);
			case SOUTH -> Block.box(0.0D, 0.0D, 13.0D, 16.0D, 16.0D, 16.0D);
			case WEST -> Block.box(0.0D, 0.0D, 0.0D, 3.0D, 16.0D, 16.0D);
			case EAST -> Block.box(13.0D, 0.0D, 0.0D, 16.0D, 16.0D, 16.0D);
			default -> Shapes.empty();
		};
	}

	// Two side posts around a broken-out hole; the remaining panel below/above the hole is kept when present.
	private static VoxelShape damagedFrame(Direction facing, boolean upper, DoorDamageState damage) {
		// For SMALL the hole spans 6 to 10 across, lower panel up to 10 and upper from 6, so it is
		// 4 wide and 12 tall across the seam; other damaged states give 4 to 12, panel to 5 and
		// from 11, making it 8 wide and 22 tall.
		double gapStart = damage == DoorDamageState.SMALL ? 6.0D : 4.0D;
		double gapEnd = damage == DoorDamageState.SMALL ? 10.0D : 12.0D;
		double lowerBroken = upper ? 0.0D : damage == DoorDamageState.SMALL ? 10.0D : 5.0D;
		double upperBroken = upper ? damage == DoorDamageState.SMALL ? 6.0D : 11.0D : 16.0D;

		VoxelShape shape = Shapes.or(
				frameBox(facing, 0.0D, 0.0D, gapStart, 16.0D),
				frameBox(facing, gapEnd, 0.0D, 16.0D, 16.0D),
				lowerBroken <= 0.0D ? Shapes.empty() : frameBox(facing, gapStart, 0.0D, gapEnd, lowerBroken),
				upperBroken >= 16.0D ? Shapes.empty() : frameBox(facing, gapStart, upperBroken, gapEnd, 16.0D)
		);
		return shape.optimize();
	}

	/**
	 * a0 and a1 run across the door face, along x for NORTH and SOUTH and along z for WEST and
	 * EAST, at the same 3-pixel depth as facadePlane.
	 */
	private static VoxelShape frameBox(Direction facing, double a0, double y0, double a1, double y1) {
		return switch (facing) {
			case NORTH -> Block.box(a0, y0, 0.0D, a1, y1, 3.0D);
			case SOUTH -> Block.box(a0, y0, 13.0D, a1, y1, 16.0D);
			case WEST -> Block.box(0.0D, y0, a0, 3.0D, y1, a1);
			case EAST -> Block.box(13.0D, y0, a0, 16.0D, y1, a1);
			default -> Shapes.empty();
		};
	}

	/**
	 * The flags record which half a part fills and whether it sits in the sidelight column;
	 * origin, physicalShape and isPathfindable read them.
	 */
	public enum Part implements StringRepresentable {
		LOWER_DOOR(false, false, "lower_door"),
		UPPER_DOOR(true, false, "upper_door"),
		LOWER_SIDELIGHT(false, true, "lower_sidelight"),
		UPPER_SIDELIGHT(true, true, "upper_sidelight");

		private final boolean upper;
		private final boolean sidelight;
		private final String serializedName;

		Part(boolean upper, boolean sidelight, String serializedName) {
			this.upper = upper;
			this.sidelight = sidelight;
			this.serializedName = serializedName;
		}

		public boolean upper() {
			return upper;
		}

		public boolean sidelight() {
			return sidelight;
		}

		@Override
		public String getSerializedName() {
			return serializedName;
		}
	}

	public enum SidelightSide implements StringRepresentable {
		LEFT("left"),
		RIGHT("right");

		private final String serializedName;

		SidelightSide(String serializedName) {
			this.serializedName = serializedName;
		}

		public Direction offset(Direction facing) {
			// RIGHT turns clockwise from FACING and LEFT counterclockwise; with FACING SOUTH,
			// RIGHT gives WEST.
			return this == RIGHT ? facing.getClockWise() : facing.getCounterClockWise();
		}

		public SidelightSide opposite() {
			return this == LEFT ? RIGHT : LEFT;
		}

		@Override
		public String getSerializedName() {
			return serializedName;
		}
	}
}

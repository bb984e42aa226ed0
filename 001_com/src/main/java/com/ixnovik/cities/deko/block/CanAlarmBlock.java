/*
 * Models a wire of cans strung along a horizontal axis, one segment per block, where START and END
 * mark a hook on a sturdy wall at the axis's negative or positive side. An entity touching the
 * thin contact wire is tracked in the shared CONTACTS map. A new contact, or one that has moved
 * far enough, makes rattle play a sound, raise a game event, call zombies and start swing on the
 * touched segment and on connected neighbours. Each swinging segment then steps SWING through
 * frames in tick until it rests. Placement and updateShape keep the hook flags current and drop a
 * segment that has neither a floor nor anchors on both sides.
 */
package com.ixnovik.cities.deko.block;

import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.SrvPort;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

public final class CanAlarmBlock extends Block {

	private static final MapCodec<CanAlarmBlock> CODEC = simpleCodec(CanAlarmBlock::new);
	public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;
	/**
	 * START belongs to the negative end of the axis and END to the positive end; hooks and
	 * updateShape set them from sturdy neighbouring faces.
	 */
	public static final BooleanProperty START = BooleanProperty.create("start");
	public static final BooleanProperty END = BooleanProperty.create("end");
	/** Om segmentet visar burkar. */
	public static final BooleanProperty CANS = BooleanProperty.create("cans");
	/**
	 * True while a swing is running; shouldRattle refuses to start a new rattle on a segment where
	 * it is set.
	 */
	public static final BooleanProperty RATTLING = BooleanProperty.create("rattling");
	/** Svängningens fas: 0 = vila. */
	public static final IntegerProperty SWING = IntegerProperty.create("swing", 0, 6);
	/**
	 * SWING counts from 0 up to SWING_FRAMES, which equals the property's upper bound of 6.
	 */
	static final int SWING_FRAMES = 6;
	/** Game ticks mellan faserna. */
	static final int FRAME_TICKS = 3;
	static final ResourceLocation RATTLE_SOUND_ID = ResourceLocation.fromNamespaceAndPath(
			"b7_cities", "block.can_alarm.rattle");
	/** 1,5 sek vid 20 TPS. */
	static final int RATTLE_TICKS = 30;
	/** Hur många segment åt varje håll ett skak sprider sig. */
	static final int LINE_REACH = 12;
	/** Hur långt anchor() letar längs tråden efter en ändspärr. */
	static final int ANCHOR_REACH = 32;

	/**
	 * The outline spans the full block along the axis and a narrow strip across it. The CONTACT
	 * boxes are a one-pixel wire inside the outline, at height 5.5 to 6.5.
	 */
	private static final VoxelShape SHAPE_X = Block.box(0, 1.5, 6.5, 16, 7, 9.5);
	private static final VoxelShape SHAPE_Z = Block.box(6.5, 1.5, 0, 9.5, 7, 16);
	private static final VoxelShape CONTACT_X = Block.box(0, 5.5, 7.5, 16, 6.5, 8.5);
	private static final VoxelShape CONTACT_Z = Block.box(7.5, 5.5, 0, 8.5, 6.5, 16);
	/** Senaste kontakt per entitet, så att samma entitet inte skakar larmet varje tick. */
	private static final Map<Entity, Contact> CONTACTS = new WeakHashMap<>();

	/**
	 * Stores the level and cell (BlockPos.asLong) of an entity's last touch, the game tick it was
	 * seen and the rearm point that movement is measured from. The CONTACTS map is weak-keyed and
	 * shared by every segment, so all access to it is synchronized.
	 */
	private record Contact(ServerLevel level, long cell, long seenTick, double rearmX, double rearmZ) {}

	public CanAlarmBlock(BlockBehaviour.Properties properties) {
		super(properties);
		registerDefaultState(stateDefinition.any()
				.setValue(AXIS, Direction.Axis.X)
				.setValue(START, false)
				.setValue(END, false)
				.setValue(CANS, true)
				.setValue(RATTLING, false)
				.setValue(SWING, 0));
	}

	@Override
	protected MapCodec<? extends Block> codec() { return CODEC; }

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(AXIS, START, END, CANS, RATTLING, SWING);
	}

	/** Pekar den nya riktningen åt det positiva hållet byter start och slut plats,
	 *  så att ändspärrarna sitter kvar på samma sida i världen. */
	private static BlockState transformed(BlockState state, Direction direction) {
		// Callers pass the rotated or mirrored image of the START side. Example: axis X with START
		// on the west; a 180° rotation turns west into east, which is positive, so START and END
		// swap and the hook stays against the east wall. A clockwise turn gives north, which is
		// negative on Z, so only AXIS changes.
		boolean positive = direction.getAxisDirection() == Direction.AxisDirection.POSITIVE;
		boolean start = state.getValue(START);
		boolean end = state.getValue(END);
		return state.setValue(AXIS, direction.getAxis())
				.setValue(START, positive ? end : start)
				.setValue(END, positive ? start : end);
	}

	@Override
	protected BlockState rotate(BlockState state, Rotation rotation) {
		Direction direction = rotation.rotate(Direction.fromAxisAndDirection(
				state.getValue(AXIS), Direction.AxisDirection.NEGATIVE));
		return transformed(state, direction);
	}

	@Override
	protected BlockState mirror(BlockState state, Mirror mirror) {
		Direction direction = mirror.mirror(Direction.fromAxisAndDirection(
				state.getValue(AXIS), Direction.AxisDirection.NEGATIVE));
		return transformed(state, direction);
	}

	/**
	 * Builds the state for segment index out of count segments along axis and clears any swing;
	 * any axis other than Z, including Y, becomes X.
	 */
	public static BlockState lineState(BlockState state, Direction.Axis axis, int index, int count) {
		boolean first = index == 0;
		boolean last = index == count - 1;
		// Korta trådar och alla mellansegment har burkar; ändarna bara på udda index.
		boolean cans = count <= 2 || !first && !last || index % 2 == 1;
		return state.setValue(AXIS, axis == Direction.Axis.Z ? Direction.Axis.Z : Direction.Axis.X)
				.setValue(START, first)
				.setValue(END, last)
				.setValue(CANS, cans)
				.setValue(RATTLING, false)
				.setValue(SWING, 0);
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return state.getValue(AXIS) == Direction.Axis.Z ? SHAPE_Z : SHAPE_X;
	}

	@Override
	protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos,
			CollisionContext context) {
		// With no collision shape, entities pass through the segment, so contact is noticed only
		// through entityInside.
		return Shapes.empty();
	}

	@Override
	protected VoxelShape getEntityInsideCollisionShape(BlockState state, BlockGetter level, BlockPos pos,
			Entity entity) {
		// Returns the thin wire box, which entityInside also passes to SrvPort.touchesInsideShape.
		return state.getValue(AXIS) == Direction.Axis.Z ? CONTACT_Z : CONTACT_X;
	}

	@Override
	protected boolean isPathfindable(BlockState state, PathComputationType type) {
		return true;
	}

	@Override
	protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
		return true;
	}

	@Override
	protected void entityInside(BlockState state, Level world, BlockPos pos, Entity entity) {
		// Every later step runs only when SrvPort.touchesInsideShape accepts the wire box, this
		// position and the entity.
		if (!SrvPort.touchesInsideShape(
				getEntityInsideCollisionShape(state, world, pos, entity), pos, entity)) return;
		if (world instanceof ServerLevel serverLevel) {
			long gameTime = serverLevel.getGameTime();
			boolean fresh;
			boolean moved;
			synchronized (CONTACTS) {
				Contact contact = CONTACTS.get(entity);
				// A contact is fresh if the entity has no record, was last seen in another level
				// or cell, or was not seen on the previous tick. Example: seenTick 100 with
				// gameTime 101 counts as continuous, while gameTime 102 counts as fresh.
				fresh = contact == null || contact.level() != serverLevel
						|| contact.cell() != pos.asLong() || contact.seenTick() + 1 < gameTime;
				double deltaX = contact == null ? 0.0 : entity.getX() - contact.rearmX();
				double deltaZ = contact == null ? 0.0 : entity.getZ() - contact.rearmZ();
				// Återlarma först när entiteten rört sig minst 0,4 block sedan senaste larmet.
				moved = contact != null && !fresh && deltaX * deltaX + deltaZ * deltaZ >= 0.16;
				// The record is refreshed on every contact tick to keep the contact continuous,
				// but the rearm point moves only on a fresh contact or after a rattle.
				CONTACTS.put(entity, new Contact(serverLevel, pos.asLong(), gameTime,
						fresh ? entity.getX() : contact.rearmX(), fresh ? entity.getZ() : contact.rearmZ()));
			}
			// Håll igång en pågående svängning om dess tick saknas.
			if (state.getValue(RATTLING) && !serverLevel.getBlockTicks().hasScheduledTick(pos, this)) {
				serverLevel.scheduleTick(pos, this, FRAME_TICKS);
			}
			if (shouldRattle(state.getValue(RATTLING), Traps.walker(entity), fresh, moved)) {
				rattle(serverLevel, pos, state, entity);
				synchronized (CONTACTS) {
					// After a rattle the rearm point resets to the entity's current position, so
					// the next rattle needs another 0.4 blocks of movement or a fresh contact.
					CONTACTS.put(entity, new Contact(serverLevel, pos.asLong(), gameTime,
							entity.getX(), entity.getZ()));
				}
			}
		}
	}

	/** Skakar bara när larmet vilar, entiteten räknas som gående och kontakten är ny
	 *  eller har flyttat sig tillräckligt. */
	static boolean shouldRattle(boolean alreadyRattling, boolean walker, boolean fresh, boolean moved) {
		return !alreadyRattling && walker && (fresh || moved);
	}

	private void rattle(ServerLevel level, BlockPos pos, BlockState state, @Nullable Entity source) {
		// The pitch is 0.92 plus 0.16 times Traps.spread(pos, 8) divided by 8; for example, 0
		// gives 0.92 and 8 gives 1.08.
		level.playSound(null, pos, rattleSound(), SoundSource.BLOCKS,
				1.4f, 0.92f + 0.16f * Traps.spread(pos, 8) / 8f);
		// Game-event för lyssnare, sedan lockas zombier separat.
		level.gameEvent(source, GameEvent.BLOCK_ACTIVATE, pos);
		Traps.callZombies(level, pos);
		Direction.Axis axis = state.getValue(AXIS);
		// The touched segment starts at distance 0, so its first frame comes one tick later.
		swing(level, pos, state, 0);
		// Walks both ways along the segment's own axis for up to LINE_REACH segments. It stops at
		// the first block that is not a can alarm on the same axis, so segments beyond a gap do
		// not swing.
		for (int side : new int[]{-1, 1}) {
			BlockPos cursor = pos;
			for (int step = 0; step < LINE_REACH; step++) {
				cursor = cursor.relative(axis, side);
				BlockState next = level.getBlockState(cursor);
				if (!next.is(this) || next.getValue(AXIS) != axis) break;
				// Passing step + 1 as the distance staggers the start by one tick per segment away
				// from the touch.
				swing(level, cursor, next, step + 1);
			}
		}
	}

	static SoundEvent rattleSound() {
		// Det registrerade ljudet om det finns, annars ett oregistrerat event med samma id.
		return BuiltInRegistries.SOUND_EVENT.getOptional(RATTLE_SOUND_ID)
				.orElseGet(() -> SoundEvent.createVariableRangeEvent(RATTLE_SOUND_ID));
	}

	private void swing(ServerLevel level, BlockPos pos, BlockState state, int distance) {
		// A segment that is already rattling and at rest gets no write. A segment in mid-swing is
		// set back to frame 0 and restarts its animation.
		if (!state.getValue(RATTLING) || state.getValue(SWING) != 0) {
			// UPDATE_CLIENTS sends the new state to clients without the neighbour block update
			// that UPDATE_ALL adds.
			level.setBlock(pos, state.setValue(RATTLING, true).setValue(SWING, 0), Block.UPDATE_CLIENTS);
		}
		// A pending tick is left as it is, so a frame that is already scheduled is neither delayed
		// nor doubled.
		if (!level.getBlockTicks().hasScheduledTick(pos, this)) {
			level.scheduleTick(pos, this, startDelay(distance));
		}
	}

	static int startDelay(int segmentsAway) {
		// Clamps the distance to 0..LINE_REACH and adds one: distance 0 gives 1 tick, 5 gives 6,
		// and anything past 12 gives 13.
		return 1 + Math.max(0, Math.min(LINE_REACH, segmentsAway));
	}

	static int nextFrame(int frame) {
		// Frames 0 to 5 advance by one; frame 6 or higher returns -1, which tells tick to stop.
		return frame >= SWING_FRAMES ? -1 : frame + 1;
	}

	@Override
	protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
		// A tick that reaches a segment at rest, such as one left pending, changes nothing.
		if (!state.getValue(RATTLING)) return;
		int next = nextFrame(state.getValue(SWING));
		// The first tick moves the frame from 0 to 1, five more steps FRAME_TICKS apart reach 6,
		// and one more returns the segment to rest, so a swing lasts 18 ticks after its start
		// delay.
		if (next < 0) {
			level.setBlock(pos, state.setValue(RATTLING, false).setValue(SWING, 0), Block.UPDATE_CLIENTS);
		} else {
			level.setBlock(pos, state.setValue(SWING, next), Block.UPDATE_CLIENTS);
			level.scheduleTick(pos, this, FRAME_TICKS);
		}
	}

	@Nullable
	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		// The wire runs across the placer's view: a player facing north gives east after
		// getClockWise, so the axis is X.
		Direction.Axis axis = context.getHorizontalDirection().getClockWise().getAxis();
		BlockState state = hooks(defaultBlockState().setValue(AXIS, axis), context.getLevel(),
				context.getClickedPos());
		// Returning null rejects the placement when the new segment has neither a sturdy floor nor
		// anchors on both sides.
		return state.canSurvive(context.getLevel(), context.getClickedPos()) ? state : null;
	}

	private static BlockState hooks(BlockState state, LevelReader level, BlockPos pos) {
		// START checks the wall on the negative side and END the wall on the positive side, the
		// same convention that updateShape follows.
		Direction start = Direction.fromAxisAndDirection(state.getValue(AXIS), Direction.AxisDirection.NEGATIVE);
		return state.setValue(START, wall(level, pos, start))
				.setValue(END, wall(level, pos, start.getOpposite()));
	}

	private static boolean wall(LevelReader level, BlockPos pos, Direction direction) {
		BlockPos queried = pos.relative(direction);
		// A wall counts only if the neighbour's face pointing back toward this position is sturdy.
		return level.getBlockState(queried).isFaceSturdy(level, queried, direction.getOpposite());
	}

	@Override
	protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
		BlockPos below = pos.below();
		// A sturdy top face below is enough on its own; otherwise the line must be anchored on
		// both sides.
		if (level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) return true;
		return anchor(level, pos, state, -1) && anchor(level, pos, state, 1);
	}

	/** Letar längs tråden åt ena sidan, högst ANCHOR_REACH steg, efter ett segment med ändspärr. */
	private boolean anchor(LevelReader level, BlockPos pos, BlockState state, int side) {
		Direction.Axis axis = state.getValue(AXIS);
		Direction outward = Direction.fromAxisAndDirection(axis,
				side < 0 ? Direction.AxisDirection.NEGATIVE : Direction.AxisDirection.POSITIVE);
		for (int step = 0; step <= ANCHOR_REACH; step++) {
			BlockPos queried = pos.relative(axis, side * step);
			// Step 0 uses the given state instead of reading the world, so a segment that is being
			// placed can anchor through its own flags. Example: three segments between two walls;
			// from the middle, side -1 reaches the west segment at step 1, whose START is set and
			// whose west neighbour is sturdy, so the search returns true.
			BlockState candidate = step == 0 ? state : level.getBlockState(queried);
			// A gap in the line or a segment on the other axis ends the search as unanchored, and
			// so does failing to find a hook within 32 steps.
			if (!candidate.is(this) || candidate.getValue(AXIS) != axis) return false;
			if ((side < 0 ? candidate.getValue(START)
					: candidate.getValue(END)) && wall(level, queried, outward)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor,
			LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
		// A change along the axis refreshes the hook flag on that side, so START or END follows
		// walls as they are built or removed.
		if (direction.getAxis() == state.getValue(AXIS)) {
			boolean wall = neighbor.isFaceSturdy(level, neighborPos, direction.getOpposite());
			state = direction.getAxisDirection() == Direction.AxisDirection.NEGATIVE
					? state.setValue(START, wall) : state.setValue(END, wall);
		}
		// Survival depends only on the block below and on the line along the axis, so only those
		// directions recheck it; an unsupported segment turns to air.
		if (direction == Direction.DOWN || direction.getAxis() == state.getValue(AXIS)) {
			return state.canSurvive(level, pos) ? state : Blocks.AIR.defaultBlockState();
		}
		return state;
	}
}

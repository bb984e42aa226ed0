package com.ixnovik.cities.leisure.ride;

import com.ixnovik.cities.leisure.block.LeisureProperties;
import com.ixnovik.cities.leisure.block.RideBlock;

import de.calsator.world.port211.Input;
import de.calsator.world.port211.ValueInput;
import de.calsator.world.port211.ValueOutput;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Base for seat-based rides anchored to a block: up to {@code seatCount()} riders, each in a
 * synced seat slot. The server steps the ride from the riders' inputs and syncs angle and
 * velocity; clients step locally and are pulled towards the server's values.
 */
public abstract class RideEntity extends Entity {
	private static final EntityDataAccessor<BlockPos> DATA_ANCHOR = SynchedEntityData.defineId(RideEntity.class,
			EntityDataSerializers.BLOCK_POS);
	private static final EntityDataAccessor<Float> DATA_ANGLE = SynchedEntityData.defineId(RideEntity.class,
			EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Float> DATA_VELOCITY = SynchedEntityData.defineId(RideEntity.class,
			EntityDataSerializers.FLOAT);
	/**
	 * One rider entity id per seat, -1 when free. Indexed up to MAX_SEATS, so seatCount() must not
	 * exceed it.
	 */
	private static final List<EntityDataAccessor<Integer>> DATA_SLOTS = List.of(
			SynchedEntityData.defineId(RideEntity.class, EntityDataSerializers.INT),
			SynchedEntityData.defineId(RideEntity.class, EntityDataSerializers.INT),
			SynchedEntityData.defineId(RideEntity.class, EntityDataSerializers.INT),
			SynchedEntityData.defineId(RideEntity.class, EntityDataSerializers.INT));

	/** The most seats of any ride. */
	public static final int MAX_SEATS = 4;

	/** Ride position: a turn in degrees when {@link #wrap()} is positive, otherwise an unbounded advance. */
	protected double angle;
	/**
	 * Added to angle once per tick.
	 */
	protected double velocity;
	/**
	 * Angle at the start of the tick, used for render interpolation.
	 */
	protected double previousAngle;

	/** How far the seat turned this tick — riders get carried along with it. */
	protected float seatTurn;

	/**
	 * Refilled every tick by collectInputs; seats without a rider get Input.EMPTY.
	 */
	protected final Input[] inputs = new Input[MAX_SEATS];
	/**
	 * True only on the tick the key goes down.
	 */
	protected final boolean[] jumpEdge = new boolean[MAX_SEATS];
	protected final boolean[] forwardEdge = new boolean[MAX_SEATS];
	protected final boolean[] backwardEdge = new boolean[MAX_SEATS];

	private final boolean[] jumpBefore = new boolean[MAX_SEATS];
	private final boolean[] forwardBefore = new boolean[MAX_SEATS];
	private final boolean[] backwardBefore = new boolean[MAX_SEATS];

	/** Per seat, whether the rider has let go of their entry-time shift since boarding. */
	private final boolean[] armed = new boolean[MAX_SEATS];

	/**
	 * Set once the client has taken the server's angle and velocity.
	 */
	private boolean clientStarted;
	/**
	 * Consecutive empty, resting server ticks; the ride is removed after more than 10.
	 */
	private int restTicks;

	protected RideEntity(EntityType<?> type, Level level) {
		super(type, level);
		this.noPhysics = true;
		this.setNoGravity(true);
		// Inputs are never null, even before the first tick.
		Arrays.fill(inputs, Input.EMPTY);
	}

	// region subclass contract

	/** Whether this ride belongs on the given anchor block. */
	protected abstract boolean acceptsAnchor(BlockState state);

	public abstract int seatCount();

	/** Integrate controls + dynamics. {@code server} gates anything world-affecting (sounds). */
	protected abstract void step(boolean server);

	public abstract Vec3 seatPosition(int seat, double renderAngle);

	public abstract float seatYaw(int seat, double renderAngle);

	/** Whether the ride has come to rest. */
	protected abstract boolean resting();

	/** >0: the angle is a wrapping turn in degrees (360). 0: it is an unbounded advance. */
	protected double wrap() {
		return 0.0D;
	}

	/** Divergence beyond which the client snaps instead of easing. */
	protected double snapDistance() {
		return 0.5D;
	}

	// endregion

	// region accessors

	public void setup(BlockPos anchor, double angle, double velocity) {
		// The anchor is stored immutable, so later changes to a mutable position passed in do not
		// reach it.
		this.entityData.set(DATA_ANCHOR, anchor.immutable());
		// Centred on the anchor block horizontally, at its bottom.
		this.setPos(anchor.getX() + 0.5D, anchor.getY(), anchor.getZ() + 0.5D);
		// Both set alike so the first frame does not interpolate from a stale angle.
		this.angle = this.previousAngle = angle;
		this.velocity = velocity;
		this.entityData.set(DATA_ANGLE, (float) angle);
		this.entityData.set(DATA_VELOCITY, (float) velocity);
	}

	public BlockPos anchor() {
		return this.entityData.get(DATA_ANCHOR);
	}

	public Direction facing() {
		BlockState state = this.level().getBlockState(this.anchor());
		// NORTH when the anchor block has no horizontal facing.
		return state.hasProperty(HorizontalDirectionalBlock.FACING)
				? state.getValue(HorizontalDirectionalBlock.FACING)
				: Direction.NORTH;
	}

	/** The angle to render this frame, interpolated between the last two ticks. */
	public double renderValue(float partialTick) {
		return previousAngle + (angle - previousAngle) * partialTick;
	}

	public double value() {
		return angle;
	}

	@Nullable
	public Entity rider(int seat) {
		if (seat < 0 || seat >= MAX_SEATS) {
			return null;
		}
		int id = this.entityData.get(DATA_SLOTS.get(seat));
		if (id < 0) {
			return null;
		}
		Entity entity = this.level().getEntity(id);
		// A slot whose entity no longer rides this ride counts as empty, even before tidySlots
		// clears it.
		return entity != null && entity.getVehicle() == this ? entity : null;
	}

	public boolean occupied(int seat) {
		return rider(seat) != null;
	}

	public int slotOf(Entity entity) {
		for (int i = 0; i < MAX_SEATS; i++) {
			if (this.entityData.get(DATA_SLOTS.get(i)) == entity.getId()) {
				return i;
			}
		}
		return -1;
	}

	public int freeSlot(int preferred) {
		// Slots past seatCount() are never handed out; -1 means the ride is full.
		if (preferred >= 0 && preferred < seatCount() && this.entityData.get(DATA_SLOTS.get(preferred)) < 0) {
			return preferred;
		}
		for (int i = 0; i < seatCount(); i++) {
			if (this.entityData.get(DATA_SLOTS.get(i)) < 0) {
				return i;
			}
		}
		return -1;
	}

	// endregion

	// region riders

	/**
	 * Seats a player in the preferred seat or the first free one and publishes the slot
	 * through {@link #DATA_SLOTS}.
	 */
	public boolean mount(ServerPlayer player, int seat) {
		if (player.isPassenger() || getPassengers().size() >= seatCount()) {
			return false;
		}
		int slot = freeSlot(seat);
		if (slot < 0 || !Input.startRiding(player, this)) {
			return false;
		}

		// Published only after riding started, so a failed mount leaves every slot untouched.
		this.entityData.set(DATA_SLOTS.get(slot), player.getId());

		Input last = Input.lastClientInput(player);
		// A rider still holding shift from boarding is not armed until they let go.
		this.armed[slot] = !last.shift();
		// Seeding the previous keys from the last input keeps a key held while boarding from
		// counting as a fresh press.
		this.jumpBefore[slot] = last.jump();
		this.forwardBefore[slot] = last.forward();
		this.backwardBefore[slot] = last.backward();

		// Prevents the empty-ride removal from firing on the tick someone boards.
		this.restTicks = 0;
		float yaw = seatYaw(slot, this.angle);
		player.setYRot(yaw);
		player.setYHeadRot(yaw);
		player.setYBodyRot(yaw);

		return true;
	}

	// endregion

	// region tick

	@Override
	public void tick() {
		// Captured before any change this tick, for renderValue().
		this.previousAngle = this.angle;
		this.seatTurn = 0.0F;

		// Runs on both sides so step() sees the same edges when the client predicts.
		collectInputs();

		if (this.level().isClientSide()) {
			if (!this.clientStarted) {
				// Synced data is not ready at construction, so the client adopts it on its first
				// tick.
				this.angle = this.previousAngle = this.entityData.get(DATA_ANGLE);
				this.velocity = this.entityData.get(DATA_VELOCITY);
				this.clientStarted = true;
			}

			double before = this.angle;
			step(false);
			// Predict first, then correct toward the server.
			pullTowardsServer();
			keepNumbersSmall();
			// Measured after the correction, so riders turn with the whole visible change.
			this.seatTurn = turnOf(before, this.angle);
			return;
		}

		BlockState anchor = this.level().getBlockState(anchor());
		// The anchor no longer matches this ride: riders are dropped and the ride removed.
		if (!acceptsAnchor(anchor)) {
			// The anchor block is gone: drop the riders and remove the ride.
			ejectPassengers();
			discard();
			return;
		}
		// Written only when false, avoiding a block update every tick.
		if (anchor.hasProperty(LeisureProperties.IN_USE) && !anchor.getValue(LeisureProperties.IN_USE)) {
			this.level().setBlock(anchor(), anchor.setValue(LeisureProperties.IN_USE, true), Block.UPDATE_CLIENTS);
		}

		// Before step() so controls come only from riders holding a valid slot.
		tidySlots();

		double before = this.angle;
		step(true);
		if (wrap() > 0.0D) {
			// Server angles stay in [0, wrap); the client keeps its own bounded by
			// keepNumbersSmall.
			this.angle = Mth.positiveModulo(this.angle, wrap());
		}
		this.seatTurn = turnOf(before, this.angle);

		// Synced as float; the server keeps its double.
		this.entityData.set(DATA_ANGLE, (float) this.angle);
		this.entityData.set(DATA_VELOCITY, (float) this.velocity);

		if (getPassengers().isEmpty()) {
			this.restTicks = resting() ? this.restTicks + 1 : 0;
			// Removed when empty and at rest for more than 10 ticks, or empty once older than
			// 12000 ticks.
			if (this.restTicks > 10 || this.tickCount > 12_000) {
				// The anchor block is told the ride ended before the entity goes.
				if (anchor.getBlock() instanceof RideBlock ride && this.level() instanceof ServerLevel serverLevel) {
					ride.endRide(serverLevel, anchor(), this);
				}
				discard();
			}
		} else {
			this.restTicks = 0;
		}
	}

	/** Signed turn between two angles, wrapped to ±180 degrees; zero for non-wrapping rides. */
	private float turnOf(double before, double after) {
		if (wrap() <= 0.0D) {
			return 0.0F;
		}
		// Example: 359 to 1 gives +2, not -358.
		return (float) Mth.wrapDegrees(after - before);
	}

	private void collectInputs() {
		for (int i = 0; i < MAX_SEATS; i++) {
			Entity rider = i < seatCount() ? rider(i) : null;
			Input input = rider == null ? Input.EMPTY : RiderInput.of(rider);
			this.inputs[i] = input;

			this.jumpEdge[i] = input.jump() && !this.jumpBefore[i];
			this.forwardEdge[i] = input.forward() && !this.forwardBefore[i];
			this.backwardEdge[i] = input.backward() && !this.backwardBefore[i];

			this.jumpBefore[i] = input.jump();
			this.forwardBefore[i] = input.forward();
			this.backwardBefore[i] = input.backward();
		}
	}

	/**
	 * Clears slots whose rider is gone, has left, or sits beyond the seat count, and gives a
	 * slot to every passenger without one (or dismounts them if none is free).
	 */
	private void tidySlots() {
		for (int i = 0; i < MAX_SEATS; i++) {
			int id = this.entityData.get(DATA_SLOTS.get(i));
			if (id < 0) {
				continue;
			}
			Entity entity = this.level().getEntity(id);
			// Slots past seatCount() are cleared as well, even with a rider.
			if (entity == null || entity.getVehicle() != this || i >= seatCount()) {
				this.entityData.set(DATA_SLOTS.get(i), -1);
				this.armed[i] = false;
			}
		}

		for (Entity rider : getPassengers()) {
			int slot = slotOf(rider);
			if (slot < 0) {
				// A passenger added by other means gets the first free slot, or is put off when
				// none is free.
				slot = freeSlot(0);
				if (slot < 0) {
					rider.stopRiding();
					continue;
				}
				this.entityData.set(DATA_SLOTS.get(slot), rider.getId());
				this.armed[slot] = false;
			}
			// Checked every tick until the rider releases shift.
			this.armed[slot] = RiderInput.guardSneak(rider, this.armed[slot]);
		}
	}

	// endregion

	// region client

	private void pullTowardsServer() {
		double target = this.entityData.get(DATA_ANGLE);
		double diff = target - this.angle;
		if (wrap() > 0.0D) {
			// Shortest way round: server 1 against client 359 is +2.
			diff = Mth.wrapDegrees(diff);
		}

		// A snap shifts previousAngle too, so the frame does not sweep across the gap.
		if (Math.abs(diff) > snapDistance()) {
			this.angle += diff;
			this.previousAngle += diff;
		} else {
			// Closes 30% per tick: a 10-degree gap becomes 7, then 4.9.
			this.angle += diff * 0.30D;
		}

		this.velocity += (this.entityData.get(DATA_VELOCITY) - this.velocity) * 0.30D;
	}

	/** Keeps a wrapping angle within a few turns so it stays precise. */
	private void keepNumbersSmall() {
		// Example: 1500 with wrap 360 is shifted by 1440 to 60; previousAngle shifts too, so
		// interpolation is unchanged.
		if (wrap() > 0.0D && Math.abs(this.angle) > wrap() * 4.0D) {
			double shift = Math.floor(this.angle / wrap()) * wrap();
			this.angle -= shift;
			this.previousAngle -= shift;
		}
	}

	// endregion

	// region Entity plumbing

	@Override
	protected boolean canAddPassenger(Entity passenger) {
		return getPassengers().size() < seatCount();
	}

	@Override
	protected void removePassenger(Entity passenger) {
		super.removePassenger(passenger);
		// Slots are owned by the server; clients receive them through synced data.
		if (!this.level().isClientSide()) {
			int slot = slotOf(passenger);
			if (slot >= 0) {
				this.entityData.set(DATA_SLOTS.get(slot), -1);
				this.armed[slot] = false;
			}
		}
	}

	@Override
	public Vec3 getPassengerRidingPosition(Entity passenger) {
		int slot = slotOf(passenger);
		// Seat 0 when the rider has no slot yet, as on a client before the slot syncs.
		return seatPosition(slot < 0 ? 0 : slot, this.angle);
	}

	@Override
	protected void positionRider(Entity passenger, MoveFunction moveFunction) {
		super.positionRider(passenger, moveFunction);
		if (this.seatTurn != 0.0F) {
			// Carries the rider's look along with the seat's turn this tick.
			passenger.setYRot(passenger.getYRot() + this.seatTurn);
			passenger.setYHeadRot(passenger.getYHeadRot() + this.seatTurn);
		}
		clampRider(passenger);
	}

	public void onPassengerTurned(Entity passenger) {
		clampRider(passenger);
	}

	/**
	 * Turns the rider's body to the seat yaw and keeps their look within 110 degrees of it.
	 */
	private void clampRider(Entity passenger) {
		int slot = slotOf(passenger);
		float seat = seatYaw(slot < 0 ? 0 : slot, this.angle);
		passenger.setYBodyRot(seat);

		// Example: seat yaw 0, look 150: span 150 clamps to 110, a correction of -40.
		float span = Mth.wrapDegrees(passenger.getYRot() - seat);
		float clamped = Mth.clamp(span, -110.0F, 110.0F);
		// yRotO gets the same correction so the clamp does not animate as a swing.
		passenger.yRotO += clamped - span;
		passenger.setYRot(passenger.getYRot() + clamped - span);
		passenger.setYHeadRot(passenger.getYRot());
	}

	@Override
	public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
		int slot = Math.max(0, slotOf(passenger));
		Vec3 seat = seatPosition(slot, this.angle);
		Direction out = Direction.fromYRot(seatYaw(slot, this.angle));

		BlockPos seatBlock = BlockPos.containing(seat.x, seat.y, seat.z);
		// Tried in order: ahead of the seat, both sides, behind, then the seat block.
		for (BlockPos candidate : new BlockPos[]{
				seatBlock.relative(out),
				seatBlock.relative(out.getClockWise()),
				seatBlock.relative(out.getCounterClockWise()),
				seatBlock.relative(out.getOpposite()),
				seatBlock}) {
			Vec3 safe = DismountHelper.findSafeDismountLocation(passenger.getType(), this.level(), candidate, true);
			if (safe != null) {
				return safe;
			}
		}
		// No safe spot found: just above the seat.
		return new Vec3(seat.x, seat.y + 0.2D, seat.z);
	}

	/**
	 * Takes a rider off the ride at their current position and throws them with the given
	 * velocity, clearing their fall distance.
	 */
	protected void launch(Entity rider, Vec3 velocityTowards) {
		Vec3 at = rider.position();
		rider.stopRiding();
		// Puts the rider back where they sat, overriding any placement from dismounting.
		rider.teleportTo(at.x, at.y, at.z);
		rider.setDeltaMovement(velocityTowards);
		// Makes the new motion get sent to the rider's client.
		rider.hurtMarked = true;
		rider.resetFallDistance();
	}

	// The ride stays at its anchor; position lerps are ignored.
	public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
	}

	// Rides cannot be damaged.
	@Override
	public boolean hurt(DamageSource source, float amount) {
		return this.level().isClientSide() ? false : false;
	}

	@Override
	public boolean isPickable() {
		return false;
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	@Override
	public boolean canBeHitByProjectile() {
		return false;
	}

	@Override
	public PushReaction getPistonPushReaction() {
		return PushReaction.IGNORE;
	}

	@Override
	public boolean isIgnoringBlockTriggers() {
		return true;
	}

	@Override
	public boolean shouldRenderAtSqrDistance(double distance) {
		// Rendered within 96 blocks.
		return distance < 96.0 * 96.0;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		builder.define(DATA_ANCHOR, BlockPos.ZERO);
		builder.define(DATA_ANGLE, 0.0F);
		builder.define(DATA_VELOCITY, 0.0F);
		for (EntityDataAccessor<Integer> slot : DATA_SLOTS) {
			builder.define(slot, -1);
		}
	}

	@Override
	protected void readAdditionalSaveData(CompoundTag tag) {
		// A missing anchor falls back to the block at the entity's position; angle and velocity
		// default to 0.
		ValueInput input = ValueInput.of(tag, registryAccess());
		setup(
				BlockPos.of(input.getLongOr("anchor", BlockPos.containing(getX(), getY(), getZ()).asLong())),
				input.getFloatOr("a", 0.0F),
				input.getFloatOr("v", 0.0F));
	}

	@Override
	protected void addAdditionalSaveData(CompoundTag tag) {
		ValueOutput output = ValueOutput.of(tag, registryAccess());
		output.putLong("anchor", anchor().asLong());
		output.putFloat("a", (float) this.angle);
		output.putFloat("v", (float) this.velocity);
	}

	// endregion

	// region statics

	/** The area around the anchor that the ride's device occupies. */
	public AABB deviceBounds() {
		BlockPos anchor = anchor();
		// A 7 × 7 footprint around the anchor, 5.5 blocks tall.
		return new AABB(anchor)
				.inflate(3.0D, 0.0D, 3.0D)
				.expandTowards(0.0D, 4.5D, 0.0D);
	}

	/** The living ride of the given class standing on this anchor, if any. */
	@Nullable
	public static <T extends RideEntity> T find(Level level, BlockPos anchor, Class<T> type) {
		// Box around the anchor block; the ride stands at its centre. With several matches the
		// first found is returned.
		List<T> found = level.getEntitiesOfClass(type,
				new AABB(anchor).inflate(0.5D),
				entity -> entity.isAlive() && entity.anchor().equals(anchor));
		return found.isEmpty() ? null : found.get(0);
	}

	// endregion
}

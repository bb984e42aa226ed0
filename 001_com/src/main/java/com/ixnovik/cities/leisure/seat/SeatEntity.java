/*
 * Spawns an invisible server-side entity that one player rides to sit on a block. `sit` builds the
 * entity from a `Sittables.Seat` and stores the seat block and facing, with the facing synced so
 * clients read the same `seatYaw`. It then adds the entity to the level, mounts the player and
 * turns them to face the seat. Each server tick the seat discards itself soon after losing its
 * rider, passes its sneak guard through `RiderInput`, and every tenth tick ejects the rider once
 * `Sittables.stillSittable` fails. `clampRider` runs on every positioning and turn to pin the
 * rider's body and bound their look.
 */
package com.ixnovik.cities.leisure.seat;

import com.ixnovik.cities.leisure.LeisureEntities;
import com.ixnovik.cities.leisure.ride.RiderInput;

import de.calsator.world.port211.Input;
import de.calsator.world.port211.ValueInput;
import de.calsator.world.port211.ValueOutput;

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
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.Vec3;

/**
 * An invisible seat entity that a player rides while sitting on a block.
 */
public class SeatEntity extends Entity {

    /**
     * Synced through entity data so `clampRider` and `getDismountLocationForPassenger` see the
     * same facing on client and server; 0 until `sit` or loading sets it.
     */
    private static final EntityDataAccessor<Float> DATA_YAW =
            SynchedEntityData.defineId(SeatEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Stays `ZERO` until `sit` or `readAdditionalSaveData` sets it; `tick` checks this block and
     * the dismount fallback uses its height.
     */
    private BlockPos seatBlock = BlockPos.ZERO;
    /** Sneak guard state, passed through RiderInput.guardSneak each tick. */
    private boolean armed;

    public SeatEntity(EntityType<?> type, Level level) {
        super(type, level);
        // With no physics and no gravity the seat stays at the exact position `sit` gives it.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** Create the seat, mount the player in it and turn them to the seat's facing. */
    public static boolean sit(ServerLevel level, ServerPlayer player, Sittables.Seat seat) {
        // If `create` returns null, nothing is added to the level and the caller gets false.
        SeatEntity entity = LeisureEntities.SEAT.get().create(level);
        if (entity == null) {
            return false;
        }

        entity.seatBlock = seat.block();
        entity.setPos(seat.position());
        entity.entityData.set(DATA_YAW, seat.yaw());
        entity.setYRot(seat.yaw());
        // The entity must be in the level before the player can mount it; if mounting fails it is
        // discarded at once so no empty seat is left behind.
        level.addFreshEntity(entity);
        if (!Input.startRiding(player, entity)) {
            entity.discard();
            return false;
        }

        // `armed` starts as the inverse of the shift flag in the player's last client input, and
        // `tick` hands it on to `RiderInput.guardSneak`.
        entity.armed = !Input.lastClientInput(player).shift();
        // Setting all three rotations turns the player to the seat's facing straight away instead
        // of keeping their old view.
        player.setYRot(seat.yaw());
        player.setYHeadRot(seat.yaw());
        player.setYBodyRot(seat.yaw());
        return true;
    }

    public float seatYaw() {
        return this.entityData.get(DATA_YAW);
    }

    @Override
    public void tick() {
        // Rider checks, discarding and ejection are decided only on the server.
        if (this.level().isClientSide()) {
            return;
        }

        Entity rider = this.getFirstPassenger();
        if (rider == null) {
            // No rider: discard after a short grace period.
            if (this.tickCount > 2) {
                this.discard();
            }
            return;
        }

        // The guard state is replaced by `guardSneak`'s result on every ridden tick.
        this.armed = RiderInput.guardSneak(rider, this.armed);

        // If the seat block can no longer be sat on, eject the rider and leave.
        if (this.tickCount % 10 == 0 && !Sittables.stillSittable(this.level(), this.seatBlock)) {
            this.ejectPassengers();
            this.discard();
        }
    }

    // --- Rider position -------------------------------------------------------------

    @Override
    public Vec3 getPassengerRidingPosition(Entity passenger) {
        // The rider sits exactly at the seat's position, which already includes the seat height.
        return this.position();
    }

    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction moveFunction) {
        // `super` moves the rider first, and the clamp then corrects the rider's rotation.
        super.positionRider(passenger, moveFunction);
        clampRider(passenger);
    }

    @Override
    public void onPassengerTurned(Entity passenger) {
        clampRider(passenger);
    }

    /** Pin the rider's body to the seat facing and limit their look to 110 degrees either side. */
    private void clampRider(Entity passenger) {
        float seatYaw = this.seatYaw();
        passenger.setYBodyRot(seatYaw);

        // Example: seat yaw 90 and rider yaw 250 give an offset of 160, clamped to 110, so the
        // rider's yaw becomes 200. `yRotO` shifts by the same -50 so the previous-frame rotation
        // does not jump.
        float offset = Mth.wrapDegrees(passenger.getYRot() - seatYaw);
        float clamped = Mth.clamp(offset, -110.0F, 110.0F);
        passenger.yRotO += clamped - offset;
        passenger.setYRot(passenger.getYRot() + clamped - offset);
        passenger.setYHeadRot(passenger.getYRot());
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        // `fromYRot` snaps the seat yaw to the nearest horizontal direction.
        Direction facing = Direction.fromYRot(this.seatYaw());
        BlockPos here = BlockPos.containing(this.getX(), this.getY(), this.getZ());

        // The front, front-right, front-left, the sides, behind, then above.
        BlockPos[] candidates = {
                here.relative(facing),
                here.relative(facing).relative(facing.getClockWise()),
                here.relative(facing).relative(facing.getCounterClockWise()),
                here.relative(facing.getClockWise()),
                here.relative(facing.getCounterClockWise()),
                here.relative(facing.getOpposite()),
                here.above(),
        };

        for (BlockPos candidate : candidates) {
            // The first candidate with a safe spot wins, so the array order sets the preference.
            Vec3 place = DismountHelper.findSafeDismountLocation(passenger.getType(), this.level(), candidate, true);
            if (place != null) {
                return place;
            }
        }

        // If no candidate is safe, the rider lands at the seat's x and z, one block above the seat
        // block's y.
        return new Vec3(this.getX(), this.seatBlock.getY() + 1.0D, this.getZ());
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // One rider per seat.
        return this.getPassengers().isEmpty();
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

    // --- Save / sync --------------------------------------------------------------

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_YAW, 0.0F);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        ValueInput input = ValueInput.of(tag, this.registryAccess());
        // Missing keys fall back to the block containing the entity and to its current yaw.
        this.seatBlock = BlockPos.of(input.getLongOr("seat_block",
                BlockPos.containing(this.getX(), this.getY(), this.getZ()).asLong()));
        this.entityData.set(DATA_YAW, input.getFloatOr("seat_yaw", this.getYRot()));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Writes the same keys that `readAdditionalSaveData` reads.
        ValueOutput output = ValueOutput.of(tag, this.registryAccess());
        output.putLong("seat_block", this.seatBlock.asLong());
        output.putFloat("seat_yaw", this.seatYaw());
    }

    // --- Locked in place ----------------------------------------------------------

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Seats cannot be damaged.
        if (this.level() instanceof ServerLevel) {
            return false;
        }
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }
}

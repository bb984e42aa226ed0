package com.ixnovik.cities.leisure.ride;

import com.ixnovik.cities.leisure.LeisureEntities;
import com.ixnovik.cities.leisure.block.LeisureProperties;
import com.ixnovik.cities.leisure.block.LeisureProperties.SlidePart;
import com.ixnovik.cities.leisure.block.SlideChuteBlock;

import de.calsator.world.port211.Input;
import de.calsator.world.port211.ValueInput;
import de.calsator.world.port211.ValueOutput;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A rider sliding down a {@link SlideChuteBlock} run. The entity owns all the physics: each tick
 * it advances along the current cell’s segment by a parameter {@link #t} (entry edge → exit
 * edge), picks up speed on slopes, bleeds it on flats, and moves on to the next sloped cell one
 * block down or to a flat end cell ahead. When the run ends or the speed runs out, the rider is
 * dropped off ahead of the entity.
 */
public class SlideRideEntity extends Entity {
    /**
     * This caps speed on slopes only. The per-tick 0.995 factor then holds it just under 0.62.
     */
    private static final double MAX_SPEED = 0.62;

    /** Current cell + progress: 0 at the entry edge, 1 at the exit edge. */
    private BlockPos cell = BlockPos.ZERO;
    private double t;
    private double speed;
    /** True once sneak is released; starts as "not sneaking at boarding" and is passed to {@link RiderInput#guardSneak}. */
    private boolean armed;

    // Client-side smoothing toward the server-authoritative pose.
    private int lerpSteps;
    private double lerpX, lerpY, lerpZ, lerpYRot, lerpXRot;

    public SlideRideEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = true; // we glide along the chute; the physics sim never touches us
        this.setNoGravity(true);
    }

    /** Puts a player onto a freshly-spawned ride at {@code cell}, starting where they stand along the chute. */
    public static boolean start(ServerLevel level, BlockPos cell, BlockState state, ServerPlayer player) {
        if (player.isPassenger()) return false; // already riding something
        if (!(state.getBlock() instanceof SlideChuteBlock)) return false;
        Direction facing = state.getValue(HorizontalDirectionalBlock.FACING);
        // Start at the player's distance from the entry edge, kept between 0 and 0.85.
        Vec3 atEdge = Vec3.atBottomCenterOf(cell)
                .subtract(facing.getStepX() * 0.5, 0.0, facing.getStepZ() * 0.5);
        Vec3 offset = player.position().subtract(atEdge);
        // This projects the player's offset onto the facing direction. The 0.85 cap leaves some
        // run before the exit edge even when boarding at the far end.
        double t0 = Mth.clamp(offset.x * facing.getStepX() + offset.z * facing.getStepZ(), 0.0, 0.85);
        SlideRideEntity ride = LeisureEntities.SLIDE_RIDE.get().create(level);
        if (ride == null) return false;
        ride.cell = cell.immutable();
        ride.t = t0;
        // On a flat, 0.08 decays to 0.056, then 0.034, then 0.014, so the ride lasts two ticks
        // before it finishes.
        ride.speed = 0.08;
        ride.place(state);
        level.addFreshEntity(ride);
        // If mounting fails, the just-added ride is removed so it never waits riderless.
        if (!Input.startRiding(player, ride)) {
            ride.discard();
            return false;
        }
        // This is read after mounting. A player already sneaking at boarding starts with armed
        // false.
        ride.armed = !Input.lastClientInput(player).shift();
        player.setYRot(facing.toYRot()); // face down the run
        level.playSound(null, ride.getX(), ride.getY(), ride.getZ(),
                SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.4F, 0.6F);
        return true;
    }

    @Override
    public void tick() {
        if (level().isClientSide()) {
            if (this.lerpSteps > 0) {
                this.lerpPositionAndRotationStep(this.lerpSteps, this.lerpX, this.lerpY, this.lerpZ,
                        this.lerpYRot, this.lerpXRot);
                this.lerpSteps--;
            }
            return;
        }
        Entity rider = this.getFirstPassenger();
        if (rider == null) { // passenger gone — clean up
            // The first two ticks are spared, so a ride is not discarded before its passenger is
            // attached.
            if (this.tickCount > 2) this.discard();
            return;
        }
        this.armed = RiderInput.guardSneak(rider, this.armed);

        BlockState state = level().getBlockState(cell);
        // If the chute under the ride is gone, the rider is dropped off along the ride's current
        // yaw.
        if (!(state.getBlock() instanceof SlideChuteBlock)) { this.finish(rider, Direction.fromYRot(this.getYRot())); return; }
        SlidePart part = state.getValue(LeisureProperties.SLIDE_PART);
        Direction facing = state.getValue(HorizontalDirectionalBlock.FACING);

        // Simple longitudinal dynamics: down-slope gravity assist and drag.
        if (part.sloped()) speed = Math.min(MAX_SPEED, speed + 0.03) * 0.995;
        else {
            // Flat cells take 7% of the speed plus a flat 0.018 each tick, so flat runs end
            // quickly.
            speed = speed * 0.93 - 0.018;
            if (speed <= 0.02) { this.finish(rider, facing); return; } // bled out on the flat
        }
        // A sloped cell spans one block across and one down, so its surface is √2 long. Speed is
        // along the surface, so t gains speed/√2.
        double dTravel = part.sloped() ? speed * Math.sqrt(0.5) : speed; // diag length on a slope
        t += dTravel;

        // The overshoot past 1.0 carries into the next cell instead of being lost. Each new cell's
        // state is reread, because nextCell only returns chute blocks.
        while (t >= 1.0) { // crossed the exit edge — transition
            BlockPos next = nextCell(cell, part, facing);
            // The ride is pinned at the exit edge first, so the drop-off point is measured from
            // the end of the run.
            if (next == null) { t = 1.0; this.place(state); this.finish(rider, facing); return; }
            t -= 1.0;
            cell = next;
            state = level().getBlockState(cell);
            part = state.getValue(LeisureProperties.SLIDE_PART);
            facing = state.getValue(HorizontalDirectionalBlock.FACING);
        }
        this.place(state);
    }

    /** Where the run continues past the current exit edge, if anywhere: a slope continues onto a
     *  sloped chute one block down ahead; otherwise the run continues only onto an end chute ahead. */
    @Nullable private BlockPos nextCell(BlockPos cell, SlidePart part, Direction facing) {
        BlockPos ahead = cell.relative(facing);
        if (part.sloped()) {
            // A slope continuing one block down takes precedence over an end chute at the same
            // level.
            BlockState down = level().getBlockState(ahead.below());
            if (down.getBlock() instanceof SlideChuteBlock
                    && down.getValue(LeisureProperties.SLIDE_PART).sloped()) return ahead.below();
        }
        BlockState at = level().getBlockState(ahead);
        if (at.getBlock() instanceof SlideChuteBlock && at.getValue(LeisureProperties.SLIDE_PART) == SlidePart.END)
            return ahead;
        return null;
    }

    /** Pins the entity on the current cell's segment at progress {@link #t}. */
    private void place(BlockState state) {
        Direction facing = state.getValue(HorizontalDirectionalBlock.FACING);
        SlidePart part = state.getValue(LeisureProperties.SLIDE_PART);
        // t 0 is the entry edge and t 1 is the exit edge, half a block either side of the cell
        // centre along the facing.
        double x = cell.getX() + 0.5 + facing.getStepX() * (t - 0.5);
        double z = cell.getZ() + 0.5 + facing.getStepZ() * (t - 0.5);
        // A slope falls one block across its cell, from Y+1 at t 0 to Y at t 1. Flat cells sit at
        // Y+0.125.
        double y = part.sloped() ? cell.getY() + 1.0 - t : cell.getY() + 0.125;
        this.setPos(x, y + 0.02, z); // hovering just above the slab’s surface
        this.setYRot(facing.toYRot());
    }

    private void finish(Entity rider, Direction facing) {
        // The drop-off point is 0.45 ahead of the ride and 0.12 up.
        Vec3 at = this.position().add(facing.getStepX() * 0.45, 0.12, facing.getStepZ() * 0.45);
        rider.stopRiding();
        rider.teleportTo(at.x, at.y, at.z);
        // The exit push is at least 0.18 × 0.9 = 0.162 per tick, even after bleeding out on a
        // flat.
        double out = Math.max(this.speed, 0.18) * 0.9; // shove them out of the run at a brisk walk
        rider.setDeltaMovement(facing.getStepX() * out, 0.08, facing.getStepZ() * out);
        // This flag makes the server send the new velocity to the rider's client.
        rider.hurtMarked = true;
        // The descent must not count as a fall when the rider lands.
        rider.resetFallDistance();
        this.discard();
    }

    // --- Rider placement ---

    @Override
    public Vec3 getPassengerRidingPosition(Entity passenger) {
        return position().add(0.0, 0.06, 0.0);
    }

    /** Clamp the view to the run: the slide turns you, you don’t turn the slide. */
    @Override
    protected void positionRider(Entity passenger, MoveFunction callback) {
        super.positionRider(passenger, callback);
        float yaw = getYRot();
        passenger.setYBodyRot(yaw);
        // The look is held within ±100° of the run direction.
        float clamped = Mth.clamp(Mth.wrapDegrees(passenger.getYRot() - yaw), -100.0F, 100.0F);
        // The previous yaw gets the same correction, so interpolation doesn't sweep back across
        // the clamp.
        passenger.yRotO += clamped - Mth.wrapDegrees(passenger.getYRot() - yaw);
        passenger.setYRot(passenger.getYRot() + clamped - Mth.wrapDegrees(passenger.getYRot() - yaw));
        passenger.setYHeadRot(passenger.getYRot());
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return position().add(0.0, 0.35, 0.0);
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        return getPassengers().isEmpty();
    }

    // --- Smoothing ---

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int lerpSteps) {
        this.lerpX = x; this.lerpY = y; this.lerpZ = z;
        this.lerpYRot = yRot; this.lerpXRot = xRot;
        // The requested step count is ignored. Each server update is always blended over 2 ticks.
        this.lerpSteps = 2;
    }

    @Override public double lerpTargetX() { return this.lerpSteps > 0 ? this.lerpX : this.getX(); }
    @Override public double lerpTargetY() { return this.lerpSteps > 0 ? this.lerpY : this.getY(); }
    @Override public double lerpTargetZ() { return this.lerpSteps > 0 ? this.lerpZ : this.getZ(); }
    @Override public float lerpTargetXRot() { return this.lerpSteps > 0 ? (float) this.lerpXRot : this.getXRot(); }
    @Override public float lerpTargetYRot() { return this.lerpSteps > 0 ? (float) this.lerpYRot : this.getYRot(); }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        ValueInput in = ValueInput.of(tag, this.registryAccess());
        // An old save without a cell falls back to the block containing the entity.
        this.cell = BlockPos.of(in.getLongOr("cell", BlockPos.containing(getX(), getY(), getZ()).asLong()));
        this.t = in.getDoubleOr("t", 0);
        this.speed = in.getDoubleOr("speed", 0.1);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        ValueOutput out = ValueOutput.of(tag, this.registryAccess());
        out.putLong("cell", cell.asLong());
        out.putDouble("t", t);
        out.putDouble("speed", speed);
    }

    // --- Indestructible: a ride, not furniture ---

    @Override
    public boolean hurt(DamageSource damageSource, float amount) {
        // Damage is refused on both sides.
        if (!(this.level() instanceof ServerLevel)) return false;
        return false; // punch the chute if you must
    }

    @Override public boolean isPickable() { return false; }
    @Override public boolean isPushable() { return false; }
    @Override public PushReaction getPistonPushReaction() { return PushReaction.IGNORE; }
    @Override public boolean isIgnoringBlockTriggers() { return true; } // we ride the slabs
}

package com.ixnovik.cities.leisure.ride;

import com.ixnovik.cities.leisure.block.SwingSeatBlock;

import de.calsator.world.port211.Input;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Pendulum playground swing. Pump with <b>W/S</b> (press toward the direction of travel to add
 * energy, or push off from rest near the bottom), and <b>jump</b> to launch along the arc when
 * moving fast.
 *
 * <p>The pivot sits at the first solid block above the anchor ({@link #pivotHeight(BlockGetter,
 * BlockPos)}); that height is recomputed every time it is needed.
 */
public class SwingEntity extends RideEntity {

    public static final double SEAT_HEIGHT = 0.45;
    private static final double GRAVITY = 0.04;

    public SwingEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override protected boolean acceptsAnchor(BlockState anchor) {
        return anchor.getBlock() instanceof SwingSeatBlock;
    }
    @Override public int seatCount() { return 1; }

    /** Pivot height above the anchor: the first block 2 to 4 above it that has a collision shape,
     *  or 3 if there is none. */
    public static double pivotHeight(BlockGetter level, BlockPos anchor) {
        for (int dy = 2; dy <= 4; dy++) {
            BlockPos above = anchor.above(dy);
            // The result is the whole number 2, 3 or 4. A block placed or removed above changes
            // the pivot at once.
            if (!level.getBlockState(above).getCollisionShape(level, above).isEmpty()) return dy;
        }
        return 3.0;
    }

    /** Arm length for a pivot height: the pivot height less the seat height, at least 0.6. */
    public static double chainLength(double pivot) {
        // A pivot of 3 gives an arm of 2.55, and a pivot of 2 gives 1.55.
        return Math.max(0.6, pivot - SEAT_HEIGHT);
    }

    public double pivot() { return pivotHeight(level(), anchor()); }

    @Override protected void step(boolean effects) {
        double pivot = pivot();
        // A block change above alters the arm length in the middle of a swing.
        double L = chainLength(pivot); // recomputed each tick from the blocks above
        Entity pilot = rider(0);
        Input in = inputs[0];
        double v0 = velocity;

        if (pilot != null) {
            // 1) Pumping: add speed in the direction of travel; push off when nearly at rest at the bottom.
            if (in.forward()  && velocity > 0.0015) velocity += 0.0008;
            if (in.backward() && velocity < -0.0015) velocity -= 0.0008;
            // The push-off from standstill works only within 0.08 rad of the bottom.
            if (Math.abs(velocity) <= 0.0015 && Math.abs(angle) < 0.08) {
                if (in.forward())  velocity += 0.004;
                if (in.backward()) velocity -= 0.004;
            }
        }

        // 2) Gravity restoring force in angular acceleration form.
        velocity += (-GRAVITY / L) * Math.sin(angle);

        // 3) Air resistance, stronger when empty.
        velocity *= pilot != null ? 0.997 : 0.985;

        // 4) Brake swinging further out once past 1.15 rad.
        if (Math.abs(angle) > 1.15 && angle * velocity > 0) velocity *= 0.8;

        // 5) Move.
        angle += velocity;

        // The hard stop at ±1.4 rad removes all speed, so the seat falls back from there.
        if (angle > 1.4 || angle < -1.4) {
            angle = Math.copySign(1.4, angle);
            velocity = 0;
        }

        // 6) Effects.
        if (effects) {
            // This sounds at turning points more than 0.22 rad out.
            if (Math.signum(v0) != Math.signum(velocity) && Math.abs(angle) > 0.22) {
                level().playSound(null, getX(), getY() + pivot, getZ(), SoundEvents.CHAIN_STEP,
                        SoundSource.BLOCKS, 0.35F + (float) Math.abs(angle) * 0.2F, 0.55F + random.nextFloat() * 0.2F);
            }
            if (pilot != null && jumpEdge[0] && Math.abs(velocity) > 0.012) {
                Direction f = facing();
                // Tangential launch: direction of swing motion, with an upward kick
                double launch = 1.1 * L * velocity;
                // (cos a, sin a) is the tangent of the seat's arc, so the rider leaves along the
                // direction of swing.
                Vec3 vel = new Vec3(
                        f.getStepX() * launch * Math.cos(angle),
                        launch * Math.sin(angle) + 0.2,
                        f.getStepZ() * launch * Math.cos(angle));
                // Cap the flight speed so tall swings don't fling riders too far
                if (vel.length() > 1.6) vel = vel.normalize().scale(1.6);
                launch(pilot, vel);
            }
        }
    }

    @Override public Vec3 seatPosition(int s, double angle) {
        double pivot = pivot();
        double L = chainLength(pivot);
        Direction f = facing();
        double side = L * Math.sin(angle);
        // At rest, the seat hangs at pivot − L, which is SEAT_HEIGHT above the entity.
        return new Vec3(getX() + f.getStepX() * side, getY() + pivot - L * Math.cos(angle),
                getZ() + f.getStepZ() * side);
    }

    @Override public float seatYaw(int s, double angle) { return facing().toYRot(); }

    @Override protected boolean resting() { return Math.abs(angle) < 0.02 && Math.abs(velocity) < 0.002; }
    @Override protected double snapDistance() { return 0.35; }

    // Away from the bottom of the arc, the rider is let off just below the seat.
    @Override public Vec3 getDismountLocationForPassenger(LivingEntity rider) {
        // Near the bottom of the arc, the default dismount applies.
        if (Math.abs(angle) < 0.15) return super.getDismountLocationForPassenger(rider);
        Vec3 seat = seatPosition(0, this.angle);
        return new Vec3(seat.x, seat.y - 0.1, seat.z);
    }
}

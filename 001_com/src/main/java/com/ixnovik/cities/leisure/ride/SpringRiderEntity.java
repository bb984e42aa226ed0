package com.ixnovik.cities.leisure.ride;

import com.ixnovik.cities.leisure.block.SpringRiderBlock;

import de.calsator.world.port211.Input;

import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Spring-rider: a padded plank on a coil spring you straddle. Hold <b>W</b> or <b>S</b> to rock
 * it forward or back, and jump for a bigger kick away from the middle. The spring pulls it back to
 * upright and damping slows it down.
 */
public class SpringRiderEntity extends RideEntity {

    public static final double PIVOT_Y = 0.28;
    public static final double SEAT_ARM = 0.58;

    private int creak; // sound throttle

    public SpringRiderEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override protected boolean acceptsAnchor(BlockState anchor) {
        return anchor.getBlock() instanceof SpringRiderBlock;
    }
    @Override public int seatCount() { return 1; }

    @Override protected void step(boolean effects) {
        Input in = inputs[0];
        boolean occupied = occupied(0);
        double v0 = velocity;

        if (occupied) {
            if (in.forward()) velocity += 0.011;   // lean forward
            if (in.backward()) velocity -= 0.011;  // lean back
            // At exactly upright, a jump kicks forward.
            if (jumpEdge[0]) velocity += (angle >= 0) ? 0.05 : -0.05; // kick further in the direction it's tilted
        }

        // The spring pulls 7% of the angle back each tick, then damping removes 10% of the speed.
        velocity += -0.07 * angle;        // spring torque toward neutral
        velocity *= 0.9;              // mechanical damping
        angle += velocity;
        // Travel is limited to ±0.5 rad. Hitting the limit reverses the motion and keeps 30% of
        // the speed.
        if (Math.abs(angle) > 0.5) { angle = Math.copySign(0.5, angle); velocity *= -0.3; } // bottom of travel

        // A creak needs a direction change at least 0.12 rad from upright. The counter sounds only
        // every second such turn.
        if (effects && Math.signum(v0) != Math.signum(velocity) && Math.abs(angle) > 0.12 && ++creak % 2 == 0) {
            level().playSound(null, getX(), getY() + 0.3, getZ(), SoundEvents.CHAIN_HIT,
                    SoundSource.BLOCKS, 0.3F, 1.3F + random.nextFloat() * 0.3F);
        }
    }

    @Override public Vec3 seatPosition(int s, double angle) {
        Direction f = facing();
        // The seat swings on an arm from the pivot. Upright, it is 0.28 + 0.58 = 0.86 above the
        // entity.
        double side = SEAT_ARM * Math.sin(angle);
        return new Vec3(getX() + f.getStepX() * side, getY() + PIVOT_Y + SEAT_ARM * Math.cos(angle),
                getZ() + f.getStepZ() * side);
    }

    @Override public float seatYaw(int s, double angle) { return facing().toYRot(); }

    @Override protected boolean resting() { return Math.abs(angle) < 0.01 && Math.abs(velocity) < 0.002; }
    @Override protected double snapDistance() { return 0.25; }
}

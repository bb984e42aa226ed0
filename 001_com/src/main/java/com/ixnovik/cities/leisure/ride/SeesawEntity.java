package com.ixnovik.cities.leisure.ride;

import com.ixnovik.cities.leisure.block.SeesawBlock;

import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Playground teeter-totter. Two seats on the ends of a plank balanced over a centre pivot: weight
 * at one end tips it down, equal weight on both ends adds no torque, and with nobody aboard it
 * keeps leaning towards whichever end is already down. Jump (or walk forward) on the low or level
 * end to push off and send the plank the other way.
 */
public class SeesawEntity extends RideEntity {

    /**
     * Seat ends sit ARM from the pivot along the plank. With ARM 2.0 and sin(MAX_TILT) 0.25, an
     * end rises or falls at most 0.5 blocks.
     */
    public static final double PIVOT_Y = 0.62;
    public static final double ARM = 2.0;
    public static final double SEAT_UP = 0.13;
    public static final double MAX_TILT = Math.asin(0.25);

    public SeesawEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override protected boolean acceptsAnchor(BlockState anchor) {
        return anchor.getBlock() instanceof SeesawBlock;
    }
    @Override public int seatCount() { return 2; }

    @Override protected void step(boolean creak) {
        boolean a0 = occupied(0), a1 = occupied(1);

        double torque = 0;
        // Seat 0 sits at +ARM, so negative torque lowers it. Two riders cancel exactly, leaving
        // only damping and any push-off.
        if (a0) torque -= 0.0035;
        if (a1) torque += 0.0035;
        // When the angle is exactly 0, the empty plank drifts to the negative side, which lowers
        // seat 0.
        if (!a0 && !a1) torque += angle > 0 ? 0.0025 : -0.0025; // an empty plank settles onto the end it leans to

        // A rider on the low or level end can push off, raising their own seat.
        boolean kick0 = a0 && (jumpEdge[0] || forwardEdge[0]);
        boolean kick1 = a1 && (jumpEdge[1] || forwardEdge[1]);
        // The push-off is also allowed while the pusher's own end is slightly raised, up to a
        // fifth of MAX_TILT. A lone rider gets the larger push.
        if (kick0 && angle < MAX_TILT * 0.2) torque += a1 ? 0.045 : 0.06;
        if (kick1 && angle > -MAX_TILT * 0.2) torque -= a0 ? 0.045 : 0.06;

        velocity = (velocity + torque) * 0.985;
        angle += velocity;

        if (Math.abs(angle) > MAX_TILT) {
            double slam = Math.abs(velocity);
            angle = Math.copySign(MAX_TILT, angle);
            // Hitting the stop reverses the plank and keeps a quarter of its speed.
            velocity = -velocity * 0.25;
            if (Math.abs(velocity) < 0.004) velocity = 0; // a soft landing, not a bounce
            if (creak && slam > 0.012) {
                Direction f = facing();
                // A positive angle raises seat 0, so the landed end is at -ARM, which is seat 1's
                // end.
                double s = Math.signum(-angle) * ARM; // where it landed
                level().playSound(null, getX() + f.getStepX() * s, getY(), getZ() + f.getStepZ() * s,
                        SoundEvents.WOOD_HIT, SoundSource.BLOCKS,
                        (float) Math.min(1.0, 0.4 + slam * 8), 0.7F + random.nextFloat() * 0.2F);
            }
        }
    }

    @Override public Vec3 seatPosition(int s, double angle) {
        Direction f = facing();
        double side = s == 0 ? ARM : -ARM;
        // offset up from the plank so the rider isn't buried inside it
        double x = side * Math.cos(angle) - SEAT_UP * Math.sin(angle);
        double y = side * Math.sin(angle) + SEAT_UP * Math.cos(angle);
        return new Vec3(getX() + f.getStepX() * x, getY() + PIVOT_Y + y, getZ() + f.getStepZ() * x);
    }

    @Override public float seatYaw(int s, double angle) {
        Direction f = facing();
        return (s == 0 ? f.getOpposite() : f).toYRot();
    }

    @Override protected boolean resting() {
        // Only a plank pressed still against a stop counts as resting. A level, still plank does
        // not.
        return Math.abs(velocity) < 0.0008 && Math.abs(angle) > MAX_TILT - 0.002; // leaning on a slammed end
    }

    @Override protected double snapDistance() { return 0.15; }
}

/*
 * Drives a four-seat spinning ride for RideEntity. Each tick, step sums the seated riders' pushes
 * into one shared velocity, applies drag, then eases an empty slow ride to a step or stops a slow
 * one. It then advances the angle and, on the server, plays a clank that comes more often at
 * higher speed. Seat positions and yaws come from that same angle, with seats 90 degrees apart.
 */
package com.ixnovik.cities.leisure.ride;

import com.ixnovik.cities.leisure.block.CarouselBlock;

import de.calsator.world.port211.Input;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A carousel: 4 seats on a 1.55-block ring. Any rider's controls drive the shared spin
 * (forward/jump = spin up, backward = spin the other way). Empty, slow carousels ease to
 * the nearest 30-degree step.
 */
public class CarouselEntity extends RideEntity {
	public static final double SEAT_RADIUS = 1.55D;
	public static final double SEAT_Y = 0.42D;
	public static final double MAX_SPEED = 11.0D;

	private int clank;

	public CarouselEntity(EntityType<?> type, Level level) {
		super(type, level);
	}

	@Override
	protected boolean acceptsAnchor(BlockState state) {
		return state.getBlock() instanceof CarouselBlock;
	}

	@Override
	public int seatCount() {
		return 4;
	}

	@Override
	protected double wrap() {
		return 360.0D;
	}

	@Override
	protected double snapDistance() {
		return 25.0D;
	}

	@Override
	protected void step(boolean server) {
		boolean accelerated = false;

		for (int s = 0; s < seatCount(); s++) {
			if (!occupied(s)) {
				continue;
			}
			Input input = inputs[s];
			// Each occupied seat pushes separately, so two riders holding forward add 0.44 per
			// tick, capped at MAX_SPEED.
			if ((input.forward() || input.jump()) && velocity < MAX_SPEED) {
				velocity = Math.min(MAX_SPEED, velocity + 0.22D);
				accelerated = true;
			}
			if (input.backward() && velocity > -MAX_SPEED) {
				velocity = Math.max(-MAX_SPEED, velocity - 0.22D);
				accelerated = true;
			}
		}

		// Drag runs after input on every tick, so a free spin at 10 drops to 9.88 on the next
		// tick.
		velocity *= 0.988D;

		boolean empty = true;
		for (int s = 0; s < seatCount(); s++) {
			empty &= !occupied(s);
		}

		if (empty && Math.abs(velocity) < 1.0D) {
			// Ease to the nearest 30-degree step from the block's facing
			double face = facing().toYRot();
			// With facing 0 and angle 44, round(44/30) = 1 gives target 30 and diff -14, so
			// velocity is clamped from -1.12 to -1.
			double target = face + Math.round((angle - face) / 30.0D) * 30.0D;
			double diff = target - angle;
			if (Math.abs(diff) < 0.05D) {
				angle = target;
				velocity = 0.0D;
			} else {
				velocity = Mth.clamp(diff * 0.08D, -1.0D, 1.0D);
			}
		} else if (!accelerated && Math.abs(velocity) < 0.03D) {
			velocity = 0.0D;
		}

		angle += velocity;

		// Above speed 2 the clank sounds every max(6, 60/|v|) ticks: every 12 ticks at speed 5,
		// and every 6 at speed 11.
		if (server && Math.abs(velocity) > 2.0D && ++clank % Math.max(6, (int) (60.0D / Math.abs(velocity))) == 0) {
			level().playSound(null, getX(), getY() + 0.3D, getZ(), SoundEvents.METAL_STEP, SoundSource.BLOCKS, 0.25F,
					0.8F + random.nextFloat() * 0.3F);
		}
	}

	public static double seatAngle(int seat, double angle) {
		// Places the four seats at 45, 135, 225 and 315 degrees from the ride angle.
		return angle + 45.0D + seat * 90.0D;
	}

	@Override
	public Vec3 seatPosition(int seat, double angle) {
		double rad = Math.toRadians(seatAngle(seat, angle));
		return new Vec3(getX() + Math.cos(rad) * SEAT_RADIUS, getY() + SEAT_Y, getZ() + Math.sin(rad) * SEAT_RADIUS);
	}

	@Override
	public float seatYaw(int seat, double angle) {
		// Seats face along their ring angle; riders can still turn within the clamp.
		return (float) seatAngle(seat, angle);
	}

	@Override
	protected boolean resting() {
		return velocity == 0.0D;
	}
}

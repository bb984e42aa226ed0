package de.quavero.settlements.runtime.client;

/**
 * Compass arithmetic in Minecraft's yaw convention: 0 degrees is south (+Z), 90 is west (-X),
 * and bearings are wrapped to -180 (inclusive) .. 180 (exclusive).
 */
final class CompassMath {
    /** Bearings beyond this angle to either side are pinned to the edge of the strip. */
    private static final double HALF_FIELD_DEGREES = 90.0D;

    private CompassMath() {
    }

    static double wrapDegrees(double degrees) {
        double wrapped = degrees % 360.0D;
        if (wrapped >= 180.0D) {
            wrapped -= 360.0D;
        }
        if (wrapped < -180.0D) {
            wrapped += 360.0D;
        }
        return wrapped;
    }

    /** The bearing from the player to the target, relative to where the player looks. */
    static double relativeDegrees(double playerX, double playerZ, float playerYaw, double targetX, double targetZ) {
        double dx = targetX - playerX;
        double dz = targetZ - playerZ;
        double absolute = Math.toDegrees(Math.atan2(-dx, dz));
        return wrapDegrees(absolute - playerYaw);
    }

    /** Pixel offset from the strip centre: -90..90 degrees map linearly onto -range..range. */
    static int compassOffset(double relativeDegrees, int range) {
        double clamped = Math.clamp(wrapDegrees(relativeDegrees), -HALF_FIELD_DEGREES, HALF_FIELD_DEGREES);
        return (int) Math.round(clamped / HALF_FIELD_DEGREES * range);
    }

    /** Moves {@code current} towards {@code desired} by {@code blend} (0..1) along the shorter arc. */
    static double smoothDegrees(double current, double desired, double blend) {
        return wrapDegrees(current + wrapDegrees(desired - current) * Math.clamp(blend, 0.0D, 1.0D));
    }
}

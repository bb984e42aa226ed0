// Stand-in for Minecraft 1.21.1 (net.minecraft.util.Mth): only the members this pack calls.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    /** log2 of the smallest power of two at least value. */
    public static int ceillog2(int value) {
        return Integer.numberOfTrailingZeros(smallestEncompassingPowerOfTwo(value));
    }

    /** log2 rounded down for a power of two, else that of the next power of two less one. */
    public static int log2(int value) {
        return ceillog2(value) - ((value & value - 1) == 0 ? 0 : 1);
    }

    /** The smallest power of two at least value (1 for value <= 1). */
    public static int smallestEncompassingPowerOfTwo(int value) {
        int result = value - 1;
        result |= result >> 1;
        result |= result >> 2;
        result |= result >> 4;
        result |= result >> 8;
        result |= result >> 16;
        return Math.max(result + 1, 1);
    }

    public static int floor(double value) {
        return (int) Math.floor(value);
    }

    public static int floorDiv(int dividend, int divisor) {
        return Math.floorDiv(dividend, divisor);
    }

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float wrapDegrees(float degrees) {
        float f = degrees % 360.0F;
        if (f >= 180.0F) {
            f -= 360.0F;
        }
        if (f < -180.0F) {
            f += 360.0F;
        }
        return f;
    }

    public static double wrapDegrees(double degrees) {
        double d = degrees % 360.0;
        if (d >= 180.0) {
            d -= 360.0;
        }
        if (d < -180.0) {
            d += 360.0;
        }
        return d;
    }

    public static double positiveModulo(double numerator, double denominator) {
        return (numerator % denominator + denominator) % denominator;
    }

    public static int lerpInt(float delta, int start, int end) {
        return start + floor(delta * (end - start));
    }

    public static int lerpDiscrete(float delta, int start, int end) {
        int range = end - start;
        return start + (int) Math.floor(delta * (range - 1)) + (delta > 0.0F ? 1 : 0);
    }

    public static int positiveModulo(int numerator, int denominator) {
        return Math.floorMod(numerator, denominator);
    }
}

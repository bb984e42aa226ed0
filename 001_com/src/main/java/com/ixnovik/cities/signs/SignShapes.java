/*
 * Maps each sign kind, and for some kinds an angle index, to one or more boxes in 16-pixel block
 * units for the north-facing orientation. Each call builds a new array, so a caller can change the
 * result without affecting later calls.
 */
package com.ixnovik.cities.signs;

/**
 * Boxes of every sign kind, in pixel units on the north-facing orientation.
 */
public final class SignShapes {
    private SignShapes() {}

    /** Facing-north boxes as {x0, y0, z0, x1, y1, z1}. */
    public static double[][] north(SignKind kind, int angle) {
        // The switch expression has no default, so it must name every SignKind constant, and a new
        // kind without a case here fails to compile.
        return switch (kind) {
            case FASCIA_BOX -> new double[][] {{0, 1, 12.5, 16, 15, 16}};
            case FASCIA_MARQUEE -> new double[][] {{0, 1, 12.5, 16, 15, 16}};
            case FASCIA_BOARD -> new double[][] {{0, 1, 13, 16, 16, 16}};
            case FASCIA_METALBOARD -> new double[][] {{0, 1, 14, 16, 15.5, 16}};
            case FASCIA_LETTERS -> new double[][] {{0, 1, 14, 16, 15, 16}};
            case NOSE -> new double[][] {{6.5, 1, 1, 9.5, 16, 16}};
            // Angles 1 and 4 add two boxes below the top panel. Angles 7, 10, 13 and 16 give a
            // full-height panel plus one box. Angles 0, 2, 3 and 5 give only the top panel. Any
            // other angle, including a negative one, gives the full-height panel alone.
            case BILLBOARD -> switch (angle) {
                case 1, 4 -> new double[][] {{0, 14.5, 1.5, 16, 16, 9.5},
                        {6, 0, 9, 10, 14.5, 12}, {4.5, 0, 6.5, 11.5, 2.5, 13.5}};
                case 7, 10, 13, 16 -> new double[][] {{0, 0, 6.5, 16, 16, 9},
                        {6, 0, 9, 10, 16, 12}};
                case 0, 2, 3, 5 -> new double[][] {{0, 14.5, 1.5, 16, 16, 9.5}};
                default -> new double[][] {{0, 0, 6.5, 16, 16, 9}};
            };
            case BILLBOARD_WALL -> new double[][] {{0, 0, 13.5, 16, 16, 16}};
            case NEON -> new double[][] {{0, 1, 14.5, 16, 15, 16}};
            // Angles 0 and 1 are mirror images along x: the upright spans x 0 to 2 for angle 0 and
            // 14 to 16 for angle 1. Angles 2 to 5 give the same box as the default.
            case FUEL -> switch (angle) {
                case 0 -> new double[][] {{0, 0, 6, 2, 16, 10}, {0, 0, 4, 5, 2, 12}};
                case 1 -> new double[][] {{14, 0, 6, 16, 16, 10}, {11, 0, 4, 16, 2, 12}};
                case 2, 3, 4, 5 -> new double[][] {{0, 0, 5, 16, 16, 11}};
                default -> new double[][] {{0, 0, 5, 16, 16, 11}};
            };
            // Angle 0 gives a box 3 pixels deep (z 6.5 to 9.5); every other angle gives one 4 deep
            // (z 6 to 10).
            case BUS -> angle == 0 ? new double[][] {{0, 0, 6.5, 16, 16, 9.5}}
                    : new double[][] {{0, 0, 6, 16, 16, 10}};
        };
    }
}

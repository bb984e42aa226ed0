package com.ixnovik.cities.signs;

import java.util.Locale;

/**
 * Rotates north-facing pixel boxes (0..16, vanilla element convention) to
 * the other horizontal facings. {@link #main} prints every kind × part ×
 * facing box list as JSON.
 */
public final class SignGeometry {
    private SignGeometry() {}

    /** Rotate a north-facing box by {@code turns} quarter turns clockwise. */
    public static double[] rotate(double[] b, int turns) {
        // Only x and z change. y passes through because every turn is about the vertical axis.
        double x0 = b[0], z0 = b[2], x1 = b[3], z1 = b[5];
        double a0, a1, c0, c1;
        // Masking with 3 maps any int, including negatives, onto 0..3; for example, −1 acts as 3.
        switch (turns & 3) {
            case 1 -> { // facing east
                // Example: a box spanning x 0..16, z 14..16 becomes x 0..2, z 0..16.
                a0 = 16 - z0; c0 = 16 - z1;
                a1 = x0;      c1 = x1;
            }
            case 2 -> { // facing south: 180°
                a0 = 16 - x0; c0 = 16 - x1;
                a1 = 16 - z0; c1 = 16 - z1;
            }
            case 3 -> { // facing west
                a0 = z0;      c0 = z1;
                a1 = 16 - x0; c1 = 16 - x1;
            }
            default -> { a0 = x0; c0 = x1; a1 = z0; c1 = z1; }
        }
        // Mirroring can swap the low and high corners, so min and max restore low-then-high order.
        return new double[]{
            Math.min(a0, c0), b[1], Math.min(a1, c1),
            Math.max(a0, c0), b[4], Math.max(a1, c1)};
    }

    /**
     * Used only by main; fascia and neon part counts come from the cap below instead.
     */
    static int partsOf(SignKind kind) {
        return switch (kind) {
            case BILLBOARD -> 18;
            case BILLBOARD_WALL -> 12;
            case FUEL -> 6;
            case BUS -> 2;
            default -> 1;
        };
    }

    /** Snapshot: {@code {kind: {part: {facing: [[6 numbers], ...]}}}}. */
    public static void main(String[] args) {
        StringBuilder sb = new StringBuilder("{");
        SignKind[] kinds = SignKind.values();
        for (int k = 0; k < kinds.length; k++) {
            sb.append(k == 0 ? "" : ",").append('"').append(kinds[k].name()).append("\":{");
            int parts = partsOf(kinds[k]);
            // Fascia signs have up to 5 parts, neon signs up to 3.
            int cap = kinds[k].name().startsWith("FASCIA") ? 5 : (kinds[k] == SignKind.NEON ? 3 : parts);
            for (int p = 0; p < cap; p++) {
                sb.append(p == 0 ? "" : ",").append('"').append(p).append("\":{");
                for (int f = 0; f < 4; f++) {
                    sb.append(f == 0 ? "" : ",").append('"').append(FACINGS[f]).append("\":[");
                    double[][] boxes = SignShapes.north(kinds[k], p);
                    for (int q = 0; q < boxes.length; q++) {
                        double[] b = rotate(boxes[q], f);
                        sb.append(q == 0 ? "" : ",")
                          .append(String.format(Locale.ROOT, "[%s,%s,%s,%s,%s,%s]",
                               b[0], b[1], b[2], b[3], b[4], b[5]));
                    }
                    sb.append(']');
                }
                sb.append('}');
            }
            sb.append('}');
        }
        System.out.println(sb.append('}'));
    }

    /**
     * Index order matches SignBlock.facingIndex and the turns argument of rotate.
     */
    public static final String[] FACINGS = {"north", "east", "south", "west"};
}

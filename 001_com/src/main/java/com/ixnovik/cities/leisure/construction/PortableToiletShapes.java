/*
 * Builds the collision shapes for a two-block-tall enclosure with a front door. There is one shape
 * for each of four facings, for the lower and the upper block, with the door open or shut. The
 * four lookup tables are built once when the class loads, and collision only indexes them.
 * previousCollision instead rebuilds all four facings from the bulkier FLOOR_SEAT and ROOF boxes
 * on every call and returns one of them. Both paths go through concat and then rotations, which
 * turns each six-value group into a shape through rotated and box and unions the results.
 */
package com.ixnovik.cities.leisure.construction;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

// Box lists are flat groups of six values (x1, y1, z1, x2, y2, z2) in pixels, for a north-facing block.
final class PortableToiletShapes {
    /**
     * Left side (x 0 to 1), right side (x 15 to 16) and back (z 15 to 16); the front at z 0 is
     * left out so that DOOR alone can close it.
     */
    static final double[] WALLS = {
            0, 0, 0, 1, 16, 16,
            15, 0, 0, 16, 16, 16,
            0, 0, 15, 16, 16, 16
    };
    static final double[] DOOR = {0, 0, 0, 16, 16, 1};
    /**
     * A 1-pixel floor across the whole cell, plus a seat box reaching from z 10.5 to the back
     * wall.
     */
    static final double[] FLOOR_SEAT = {
            0, 0, 0, 16, 1, 16,
            1, 1, 10.5, 15, 8, 15
    };
    static final double[] ROOF = {0, 14.5, 0, 16, 16, 16};
    /**
     * Thinner than their outline counterparts: this seat starts at z 11 with no floor under it,
     * and the roof below is 0.5 pixels thick instead of 1.5.
     */
    static final double[] SEAT_COLLISION = {1, 1, 11, 15, 8, 15};
    static final double[] ROOF_COLLISION = {0, 15.5, 0, 16, 16, 16};

    /**
     * Each table holds four shapes indexed by index(direction), so slot 1 is the east-facing turn.
     */
    private static final VoxelShape[] LOWER_OPEN =
            rotations(concat(WALLS, SEAT_COLLISION));
    private static final VoxelShape[] LOWER_CLOSED =
            rotations(concat(WALLS, SEAT_COLLISION, DOOR));
    private static final VoxelShape[] UPPER_OPEN =
            rotations(concat(WALLS, ROOF_COLLISION));
    private static final VoxelShape[] UPPER_CLOSED =
            rotations(concat(WALLS, ROOF_COLLISION, DOOR));

    private PortableToiletShapes() {
    }

    static VoxelShape collision(Direction direction, boolean lower, boolean open) {
        int index = index(direction);

        if (lower) {
            // Open states leave out DOOR, so only a shut door blocks the front face.
            return (open ? LOWER_OPEN : LOWER_CLOSED)[index];
        }

        return (open ? UPPER_OPEN : UPPER_CLOSED)[index];
    }

    static VoxelShape previousCollision(Direction direction, boolean lower, boolean open) {
        return rotations(lower
                ? (open ? concat(WALLS, FLOOR_SEAT) : concat(WALLS, FLOOR_SEAT, DOOR))
                : (open ? concat(WALLS, ROOF) : concat(WALLS, ROOF, DOOR)))[index(direction)];
    }

    /**
     * Joins the arrays end to end in argument order, first summing the lengths so that a single
     * array of the exact size is filled; with no arguments it returns an empty array.
     */
    static double[] concat(double[]... boxes) {
        int length = 0;

        for (double[] part : boxes) {
            length += part.length;
        }

        double[] result = new double[length];
        int offset = 0;

        for (double[] part : boxes) {
            System.arraycopy(part, 0, result, offset, part.length);
            offset += part.length;
        }

        return result;
    }

    static int index(Direction direction) {
        // NORTH and every non-horizontal direction fall through to 0, the unturned north layout.
        return switch (direction) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        };
    }

    static VoxelShape[] rotations(double... boxes) {
        VoxelShape[] shapes = new VoxelShape[4];

        for (int rotation = 0; rotation < 4; rotation++) {
            VoxelShape shape = Shapes.empty();

            // Stops at the last full group of six, so trailing values that do not make a whole box
            // are ignored.
            for (int offset = 0; offset + 5 < boxes.length; offset += 6) {
                shape = Shapes.or(shape, rotated(
                        rotation,
                        boxes[offset],
                        boxes[offset + 1],
                        boxes[offset + 2],
                        boxes[offset + 3],
                        boxes[offset + 4],
                        boxes[offset + 5]
                ));
            }

            // optimize merges the unioned boxes into a simpler equivalent shape before it is
            // cached.
            shapes[rotation] = shape.optimize();
        }

        return shapes;
    }

    // Turns a north-facing box by the given number of quarter turns, clockwise seen from above.
    private static VoxelShape rotated(
            int rotation,
            double x1, double y1, double z1,
            double x2, double y2, double z2
    ) {
        return switch (rotation) {
            // Example: DOOR (0, 0, 0, 16, 16, 1) becomes (15, 0, 0, 16, 16, 16), the east face,
            // which matches index 1 for EAST.
            case 1 -> box(16 - z2, y1, x1, 16 - z1, y2, x2);
            // Half turn: DOOR moves to z 15 to 16, the south face.
            case 2 -> box(16 - x2, y1, 16 - z2, 16 - x1, y2, 16 - z1);
            // Three quarter turns: DOOR becomes x 0 to 1, the west face.
            case 3 -> box(z1, y1, 16 - x2, z2, y2, 16 - x1);
            default -> box(x1, y1, z1, x2, y2, z2);
        };
    }

    private static VoxelShape box(
            double x1, double y1, double z1,
            double x2, double y2, double z2
    ) {
        // Shapes.box takes block units, so each pixel value is divided by 16; for example, 15.5
        // becomes 0.96875.
        return Shapes.box(x1 / 16, y1 / 16, z1 / 16, x2 / 16, y2 / 16, z2 / 16);
    }
}

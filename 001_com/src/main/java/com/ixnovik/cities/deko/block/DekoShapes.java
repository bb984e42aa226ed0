/*
 * Turns a shape given once as north-facing boxes into its four horizontal orientations, and maps a
 * facing to the matching slot. Callers index the result of rotations with index(facing).
 */
package com.ixnovik.cities.deko.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Four-way shapes for the decoration blocks, built from north-facing boxes.
 */
public final class DekoShapes {

    private DekoShapes() {
    }

    /** Builds the four compass rotations from a north-facing list of boxes. */
    public static VoxelShape[] rotations(double... boxes) {
        VoxelShape[] shapes = new VoxelShape[4];
        for (int rotations = 0; rotations < 4; rotations++) {
            VoxelShape shapeBuilder = Shapes.empty();
            // Reads boxes six numbers at a time (from x, y, z, to x, y, z, in sixteenths of a
            // block). A trailing group shorter than six is skipped.
            for (int i = 0; i + 5 < boxes.length; i += 6) {
                shapeBuilder = Shapes.or(shapeBuilder,
                        rotated(rotations, boxes[i], boxes[i + 1], boxes[i + 2],
                                boxes[i + 3], boxes[i + 4], boxes[i + 5]));
            }
            shapes[rotations] = shapeBuilder.optimize();
        }
        return shapes;
    }

    /** 0/1/2/3 = N/E/S/W, the index into the arrays built by {@link #rotations}. */
    public static int index(Direction direction) {
        // NORTH, UP and DOWN all map to 0.
        return switch (direction) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        };
    }

    private static VoxelShape rotated(int rotations, double fx, double fy, double fz, double tx, double ty, double tz) {
        return switch (rotations) {
            // Quarter turns about the vertical axis, so y never changes. The box (0, 14, 7.25, 16,
            // 16, 8.75) becomes (7.25, 14, 0, 8.75, 16, 16) at index 1.
            case 1 -> Block.box(16 - tz, fy, fx, 16 - fz, ty, tx);
            case 2 -> Block.box(16 - tx, fy, 16 - tz, 16 - fx, ty, 16 - fz);
            case 3 -> Block.box(fz, fy, 16 - tx, tz, ty, 16 - fx);
            default -> Block.box(fx, fy, fz, tx, ty, tz);
        };
    }
}

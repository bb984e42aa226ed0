package com.ixnovik.cities.leisure.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Shape helpers shared by the leisure blocks. */
public final class ShapeUtil {

    private ShapeUtil() {
    }

    /**
     * Builds one {@link VoxelShape} per horizontal facing (index 0..3, i.e.
     * north/east/south/west) out of boxes written once for the north facing,
     * as {@code x1, y1, z1, x2, y2, z2} in model pixels (16 = one block edge).
     */
    public static VoxelShape[] rotations(double... boxes) {
        VoxelShape[] shapes = new VoxelShape[4];
        for (int turn = 0; turn < 4; turn++) {
            VoxelShape shape = Shapes.empty();
            // Boxes are read in groups of six; a trailing group shorter than six is ignored.
            for (int i = 0; i + 5 < boxes.length; i += 6) {
                shape = Shapes.or(shape, rotated(turn,
                        boxes[i], boxes[i + 1], boxes[i + 2],
                        boxes[i + 3], boxes[i + 4], boxes[i + 5]));
            }
            shapes[turn] = shape.optimize();
        }
        return shapes;
    }

    /** Index into the arrays produced by {@link #rotations}. */
    public static int index(Direction facing) {
        return switch (facing) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            // NORTH, and also UP and DOWN, map to 0.
            default -> 0;
        };
    }

    private static VoxelShape rotated(int quarterTurns, double x1, double y1, double z1,
                                      double x2, double y2, double z2) {
        return switch (quarterTurns) {
            // One clockwise quarter turn about the block's vertical centre line, with y unchanged.
            // For example, box 13,0,7,15,16,9 becomes 7,0,13,9,16,15 for EAST.
            case 1 -> Block.box(16 - z2, y1, x1, 16 - z1, y2, x2);
            case 2 -> Block.box(16 - x2, y1, 16 - z2, 16 - x1, y2, 16 - z1);
            case 3 -> Block.box(z1, y1, 16 - x2, z2, y2, 16 - x1);
            default -> Block.box(x1, y1, z1, x2, y2, z2);
        };
    }
}

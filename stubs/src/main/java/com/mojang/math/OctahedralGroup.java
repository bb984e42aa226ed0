// Stand-in for Minecraft 1.21.1 (com.mojang.math.OctahedralGroup): the 48 symmetries of a cube as axis permutations with sign flips.
package com.mojang.math;

import net.minecraft.core.Direction;

public enum OctahedralGroup {
    IDENTITY(0, 1, 2, false, false, false),
    ROT_90_Y_NEG(2, 1, 0, true, false, false),
    ROT_180_FACE_XZ(0, 1, 2, true, false, true),
    ROT_90_Y_POS(2, 1, 0, false, false, true),
    INVERT_X(0, 1, 2, true, false, false),
    INVERT_Z(0, 1, 2, false, false, true);

    private final int[] permutation;
    private final boolean[] invert;

    OctahedralGroup(int px, int py, int pz, boolean ix, boolean iy, boolean iz) {
        this.permutation = new int[] {px, py, pz};
        this.invert = new boolean[] {ix, iy, iz};
    }

    /** The direction this symmetry maps the given one to: axis permuted, sign flipped where inverted. */
    public Direction rotate(Direction direction) {
        int axis = direction.getAxis().ordinal();
        int target = permutation[axis];
        boolean positive = direction.getAxisDirection() == Direction.AxisDirection.POSITIVE;
        if (invert[target]) positive = !positive;
        return Direction.fromAxisAndDirection(Direction.Axis.values()[target],
                positive ? Direction.AxisDirection.POSITIVE : Direction.AxisDirection.NEGATIVE);
    }
}

/*
 * Maps asset-local block positions, bounds, sub-block offsets, facings and yaw angles into world
 * space with one mirror-then-rotate rule. Both transformAround forms shift by the authoring
 * origin, apply transform, then add the target origin. They use exact integer arithmetic that
 * throws ArithmeticException on overflow. Offsets, facings and orientations are only mirrored and
 * rotated, with no translation.
 */
package de.quavero.settlements.common.transform;

import de.quavero.settlements.common.model.AssetTransform;
import de.quavero.settlements.common.model.Geometry.BlockPosition;
import de.quavero.settlements.common.model.Geometry.Bounds;
import de.quavero.settlements.common.model.Geometry.Facing;
import de.quavero.settlements.common.model.Geometry.Offset;
import de.quavero.settlements.common.model.Geometry.Orientation;

/**
 * Places asset-local coordinates in the world: mirror across X first, then turn clockwise seen
 * from above (north becomes east), then move to the target origin.
 */
public final class CoordinateTransform {
    private CoordinateTransform() {
    }

    /** Transforms a position relative to the authoring origin and adds the target origin. */
    public static BlockPosition transformAround(BlockPosition local, BlockPosition authoringOrigin,
                                                BlockPosition targetOrigin, AssetTransform transform) {
        // Working relative to the authoring origin makes that origin the pivot of the turn.
        BlockPosition relative = new BlockPosition(Math.subtractExact(local.x(), authoringOrigin.x()),
                Math.subtractExact(local.y(), authoringOrigin.y()), Math.subtractExact(local.z(), authoringOrigin.z()));
        BlockPosition turned = transform(relative, transform);
        return new BlockPosition(Math.addExact(targetOrigin.x(), turned.x()), Math.addExact(targetOrigin.y(), turned.y()),
                Math.addExact(targetOrigin.z(), turned.z()));
    }

    public static Bounds transformAround(Bounds local, BlockPosition authoringOrigin, BlockPosition targetOrigin,
                                         AssetTransform transform) {
        BlockPosition first = transformAround(local.min(), authoringOrigin, targetOrigin, transform);
        BlockPosition second = transformAround(local.max(), authoringOrigin, targetOrigin, transform);
        // Rotation or mirroring can swap which corner is lower, so the corners are recombined per
        // axis. For example, (0,0,0)-(2,0,1) turned EAST gives (0,0,0) and (-1,0,2), stored as
        // (-1,0,0)-(0,0,2), which the Bounds constructor accepts.
        return new Bounds(new BlockPosition(Math.min(first.x(), second.x()), Math.min(first.y(), second.y()),
                Math.min(first.z(), second.z())), new BlockPosition(Math.max(first.x(), second.x()),
                Math.max(first.y(), second.y()), Math.max(first.z(), second.z())));
    }

    public static BlockPosition transform(BlockPosition position, AssetTransform transform) {
        // Mirroring negates x before the turn is applied.
        int x = transform.mirror() ? Math.negateExact(position.x()) : position.x();
        int z = position.z();
        return switch (transform.rotation()) {
            case NORTH -> new BlockPosition(x, position.y(), z);
            // A clockwise quarter turn maps (x, z) to (-z, x), so the north unit (0, 0, -1)
            // becomes (1, 0, 0), which is east.
            case EAST -> new BlockPosition(Math.negateExact(z), position.y(), x);
            // SOUTH is two quarter turns and negates both axes; WEST is three and maps (x, z) to
            // (z, -x).
            case SOUTH -> new BlockPosition(Math.negateExact(x), position.y(), Math.negateExact(z));
            case WEST -> new BlockPosition(z, position.y(), Math.negateExact(x));
        };
    }

    public static Offset transform(Offset offset, AssetTransform transform) {
        double x = transform.mirror() ? -offset.x() : offset.x();
        double z = offset.z();
        return switch (transform.rotation()) {
            case NORTH -> new Offset(x, offset.y(), z);
            // Same rotation table as for block positions, computed in doubles without overflow
            // checks.
            case EAST -> new Offset(-z, offset.y(), x);
            case SOUTH -> new Offset(-x, offset.y(), -z);
            case WEST -> new Offset(z, offset.y(), -x);
        };
    }

    public static Facing transform(Facing facing, AssetTransform transform) {
        // Mirroring across X and turning about the vertical axis leave vertical facings unchanged.
        if (facing == Facing.UP || facing == Facing.DOWN) return facing;
        // Relies on NORTH, EAST, SOUTH, WEST being the first four Facing constants, in clockwise
        // order.
        int index = facing.ordinal();
        // A mirror across X swaps only EAST and WEST, which adding two does, and then the quarter
        // turns are added mod 4. For example, WEST mirrored is EAST (1), and turned SOUTH (2) it
        // gives 3, WEST.
        if (transform.mirror() && (facing == Facing.EAST || facing == Facing.WEST)) index = (index + 2) % 4;
        return Facing.values()[(index + transform.rotation().quarterTurnsClockwise()) % 4];
    }

    /** Yaw grows clockwise seen from above, so a quarter turn adds 90 degrees; a mirror negates it. */
    public static Orientation transform(Orientation orientation, AssetTransform transform) {
        double body = transform.mirror() ? -orientation.bodyYaw() : orientation.bodyYaw();
        double head = transform.mirror() ? -orientation.headYaw() : orientation.headYaw();
        // A body yaw of 170 turned EAST gives 260, which is wrapped to -100. Pitch never changes.
        double turn = 90.0D * transform.rotation().quarterTurnsClockwise();
        return new Orientation(wrap(body + turn), wrap(head + turn), orientation.pitch());
    }

    private static double wrap(double degrees) {
        // Java's remainder keeps the dividend's sign, so the result lies in (-360, 360), and the
        // two corrections bring it into [-180, 180). For example, -190 becomes 170.
        double wrapped = degrees % 360.0D;
        if (wrapped >= 180.0D) wrapped -= 360.0D;
        if (wrapped < -180.0D) wrapped += 360.0D;
        return wrapped;
    }
}

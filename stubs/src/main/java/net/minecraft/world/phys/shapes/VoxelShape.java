// Stand-in for Minecraft 1.21.1 (net.minecraft.world.phys.shapes.VoxelShape): a shape as a list of boxes.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    public void forAllBoxes(Shapes.DoubleLineConsumer action) {
        for (AABB b : boxes) {
            action.consume(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
        }
    }

    public AABB bounds() {
        if (boxes.isEmpty()) {
            throw new UnsupportedOperationException("No bounds for empty shape.");
        }
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (AABB b : boxes) {
            minX = Math.min(minX, b.minX);
            minY = Math.min(minY, b.minY);
            minZ = Math.min(minZ, b.minZ);
            maxX = Math.max(maxX, b.maxX);
            maxY = Math.max(maxY, b.maxY);
            maxZ = Math.max(maxZ, b.maxZ);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * An empty shape throws here via bounds(); Minecraft returns positive infinity for min and
     * negative infinity for max.
     */
    public double min(Direction.Axis axis) {
        AABB b = bounds();
        return axis.choose(b.minX, b.minY, b.minZ);
    }

    public double max(Direction.Axis axis) {
        AABB b = bounds();
        return axis.choose(b.maxX, b.maxY, b.maxZ);
    }

    /** The nearest hit of the segment on this shape placed at pos, or null; the face is the one the hit lies on. */
    public net.minecraft.world.phys.BlockHitResult clip(net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 to,
            net.minecraft.core.BlockPos pos) {
        net.minecraft.world.phys.BlockHitResult best = null;
        double bestDistance = Double.MAX_VALUE;
        for (AABB b : boxes) {
            AABB box = b.move(pos.getX(), pos.getY(), pos.getZ());
            var hit = box.clip(from, to);
            if (hit.isEmpty() || hit.get().distanceToSqr(from) >= bestDistance) continue;
            net.minecraft.world.phys.Vec3 at = hit.get();
            Direction face = Direction.UP;
            double nearest = Double.MAX_VALUE;
            for (Direction d : Direction.values()) {
                double plane = d.getAxisDirection() == Direction.AxisDirection.POSITIVE
                        ? d.getAxis().choose(box.maxX, box.maxY, box.maxZ) : d.getAxis().choose(box.minX, box.minY, box.minZ);
                double gap = Math.abs(d.getAxis().choose(at.x, at.y, at.z) - plane);
                if (gap < nearest) {
                    nearest = gap;
                    face = d;
                }
            }
            bestDistance = at.distanceToSqr(from);
            // When the point just past the start lies inside the shape, Minecraft returns that
            // point as the hit, facing against the travel, before any box test.
            best = new net.minecraft.world.phys.BlockHitResult(at, face, pos, box.contains(from));
        }
        return best;
    }

    public VoxelShape move(double dx, double dy, double dz) {
        return new VoxelShape(boxes.stream().map(b -> b.move(dx, dy, dz)).toList());
    }

    public VoxelShape optimize() {
        // Minecraft rebuilds the shape here.
        return this;
    }

    @Override
    public boolean equals(Object o) {
        // Minecraft's VoxelShape keeps identity equality; this stub compares the box lists.
        return this == o || o instanceof VoxelShape v && boxes.equals(v.boxes);
    }

    @Override
    public int hashCode() {
        return boxes.hashCode();
    }

    @Override
    public String toString() {
        return isEmpty() ? "EMPTY" : boxes.toString();
    }
}

// Stand-in for Minecraft 1.21.1 (net.minecraft.world.entity.vehicle.DismountHelper): where a rider can step off.
package net.minecraft.world.entity.vehicle;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class DismountHelper {
    private DismountHelper() {
    }

    /** The floor height at {@code pos}: the top of the collision below or in the cell, or infinity if there is none to stand on. */
    public static double findFloorHeight(BlockPos pos, int range, java.util.function.Function<BlockPos, VoxelShape> shapes) {
        for (int dy = 0; dy < range; dy++) {
            BlockPos at = pos.below(dy);
            VoxelShape shape = shapes.apply(at);
            if (!shape.isEmpty()) {
                return at.getY() + shape.max(net.minecraft.core.Direction.Axis.Y);
            }
        }
        return Double.NEGATIVE_INFINITY;
    }

    /** A standing spot in {@code pos}: a floor at most one block down and room above it for the entity's height; null if none. */
    public static Vec3 findSafeDismountLocation(EntityType<?> type, BlockGetter level, BlockPos pos, boolean checkDangerous) {
        double floor = findFloorHeight(pos, 2, p -> level.getBlockState(p).getCollisionShape(level, p));
        if (Double.isInfinite(floor) || floor - pos.getY() > 1.0) {
            return null;
        }
        double height = type == null ? 1.8 : type.getHeight();
        for (int dy = (int) Math.floor(floor) - pos.getY() + 1; dy < Math.ceil(floor + height) - pos.getY(); dy++) {
            BlockState above = level.getBlockState(pos.above(dy));
            if (!above.getCollisionShape(level, pos.above(dy)).isEmpty()) {
                return null;
            }
        }
        return new Vec3(pos.getX() + 0.5, floor, pos.getZ() + 0.5);
    }
}

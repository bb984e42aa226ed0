package com.ixnovik.cities.city.v5.runtime;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Prop boxes measured from the registered block itself: the bounds of its default state's shape,
 * in pixels, as {x0, z0, x1, z1, height} like the other box tables. Null for an id that is not
 * registered or has no shape, so the next table answers.
 */
final class V6EchteBoxen {
    private static final double[] NONE = new double[0];
    private static final Map<String, double[]> MEASURED = new ConcurrentHashMap<>();

    private V6EchteBoxen() {}

    static double[] of(String id) {
        double[] box = MEASURED.computeIfAbsent(id, V6EchteBoxen::measure);
        return box == NONE ? null : box.clone();
    }

    private static double[] measure(String id) {
        ResourceLocation key = ResourceLocation.tryParse(id);
        Optional<Block> block = key == null ? Optional.empty() : BuiltInRegistries.BLOCK.getOptional(key);
        if (block.isEmpty()) return NONE;
        try {
            VoxelShape shape = block.get().defaultBlockState().getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
            if (shape.isEmpty()) return NONE;
            AABB b = shape.bounds();
            return new double[] {b.minX * 16, b.minZ * 16, b.maxX * 16, b.maxZ * 16, b.maxY * 16};
        } catch (RuntimeException shapeNeedsAWorld) {
            // Some blocks compute their shape from neighbours; those are left to the tables.
            return NONE;
        }
    }
}

package de.quavero.settlements.runtime.loot;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class TallReach {
    private static final double EPS = 1.0e-4;

    private TallReach() { }

    /**
     * Replacement for {@code ServerLevel.clip}: resolves the vanilla hit, widens it to nearby
     * overhanging ruins shapes, then lets the optional loot service extend the result via
     * {@link #lootExtend}. A reach failure falls back to the vanilla hit.
     */
    public static BlockHitResult clip(ServerLevel level, ClipContext context) {
        // The vanilla hit is taken first because it is the fallback when the reach search fails.
        BlockHitResult base = level.clip(context);
        BlockHitResult hit;
        try {
            hit = reach(level, context.getFrom(), context.getTo(), base);
        } catch (RuntimeException | LinkageError degraded) {
            hit = base;
        }
        // The loot rule runs even when reach fell back to the vanilla hit.
        return lootRule(level, context.getFrom(), context.getTo(), hit);
    }

    /* The loot rule lives in an optional mod and is bound reflectively, so settlements links
       without it; a missing or failing service can never break a pick. */
    private static volatile MethodHandle lootExtend;
    /**
     * Set once a lookup fails, so a missing service is never looked up again. A successful lookup
     * is cached in lootExtend instead.
     */
    private static volatile boolean lootLooked;

    static BlockHitResult lootRule(BlockGetter reader, Vec3 from, Vec3 to, BlockHitResult base) {
        MethodHandle extend = lootExtend;
        if (extend == null) {
            if (lootLooked) return base;
            try {
                // publicLookup only finds a public static extend with exactly this signature.
                Class<?> svc = Class.forName("com.ixnovik.immersiveloot.MachineLoot");
                extend = MethodHandles.publicLookup().findStatic(svc, "extend",
                        MethodType.methodType(BlockHitResult.class,
                                BlockGetter.class, Vec3.class, Vec3.class, BlockHitResult.class));
                lootExtend = extend;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError degraded) {
                lootLooked = true;
                return base;
            }
        }
        try {
            // invoke adapts the call. A null result or any Throwable from the service falls back
            // to base.
            BlockHitResult result = (BlockHitResult) extend.invoke(reader, from, to, base);
            return result != null ? result : base;
        } catch (Throwable degraded) {
            return base;
        }
    }

    /**
     * Finds the nearest {@code b7_ruins} shape reaching beyond its own cell that the ray hits
     * before the vanilla hit, searching a neighbourhood around every traversed cell. Without
     * such a hit the vanilla result is returned unchanged.
     */
    static BlockHitResult reach(BlockGetter reader, Vec3 from, Vec3 to, BlockHitResult base) {
        // The search only runs up to the vanilla hit, or to the ray end on a miss.
        Vec3 topTip = base.getType() == HitResult.Type.MISS ? to : base.getLocation();
        // Single-element arrays let the traversal lambda update the best hit.
        double[] bestDistSqr = { from.distanceToSqr(topTip) };
        BlockHitResult[] best = { null };
        // The block the vanilla clip already hit is skipped; on a miss there is none.
        BlockPos hitPos = base.getType() == HitResult.Type.BLOCK ? base.getBlockPos() : null;
        // The 5x3x5 neighbourhoods (75 cells) of consecutive cells overlap, so each position is
        // examined only once.
        LongOpenHashSet visited = new LongOpenHashSet();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        BlockGetter.traverseBlocks(from, topTip, null, (ctx, cell) -> {
            // Neighbor ruins whose overhanging shape may be grazed without an own crossing cell.
            for (int dx = -2; dx <= 2; dx++)
            for (int dy = -1; dy <= 1; dy++)
            for (int dz = -2; dz <= 2; dz++) {
                cursor.setWithOffset(cell, dx, dy, dz);
                if (!visited.add(cursor.asLong()) || cursor.equals(hitPos)) continue;
                BlockState state = reader.getBlockState(cursor);
                if (state.isAir()) continue;
                if (!"b7_ruins".equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace()))
                    continue;
                VoxelShape shape = state.getShape(reader, cursor);
                // Shapes that stay within their own cell are left to the vanilla clip.
                if (shape.isEmpty() || insideCell(shape.bounds())) continue;
                // Clips against the full ray. Only hits closer than the current best, starting at
                // the vanilla hit distance, replace it.
                BlockHitResult shapeHit = shape.clip(from, to, cursor.immutable());
                if (shapeHit == null || shapeHit.getType() != HitResult.Type.BLOCK) continue;
                double distSqr = shapeHit.getLocation().distanceToSqr(from);
                if (distSqr < bestDistSqr[0]) {
                    bestDistSqr[0] = distSqr;
                    best[0] = shapeHit;
                }
            }
            // Returning null keeps traversal going through every cell.
            return null;
        }, ignored -> null);
        return best[0] != null ? best[0] : base;
    }

    /** True when the shape bounds stay within the block's own cell. */
    private static boolean insideCell(AABB box) {
        // EPS tolerates shapes that touch their cell faces within 1e-4.
        return box.minX >= -EPS && box.minY >= -EPS && box.minZ >= -EPS
                && box.maxX <= 1 + EPS && box.maxY <= 1 + EPS && box.maxZ <= 1 + EPS;
    }
}

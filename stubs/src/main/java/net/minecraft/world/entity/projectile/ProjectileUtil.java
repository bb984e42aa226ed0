// Stand-in for Minecraft 1.21.1 (net.minecraft.world.entity.projectile.ProjectileUtil): what an entity's view ray hits.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    /** The nearest matching entity whose box the segment enters within {@code maxDistanceSq}, or null. */
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB area,
            Predicate<Entity> filter, double maxDistanceSq) {
        EntityHitResult best = null;
        double bestDistance = maxDistanceSq;
        for (Entity entity : shooter.level().getEntitiesOfClass(Entity.class, area, filter)) {
            if (entity == shooter) continue;
            // Unlike Minecraft, a box that already contains from is not picked here (Minecraft
            // takes it at distance 0), and riders of the shooter's vehicle get no special
            // handling.
            var hit = entity.getBoundingBox().inflate(entity.getPickRadius()).clip(from, to);
            if (hit.isPresent() && from.distanceToSqr(hit.get()) < bestDistance) {
                bestDistance = from.distanceToSqr(hit.get());
                best = new EntityHitResult(entity, hit.get());
            }
        }
        return best;
    }

    /** The first block or entity along the entity's view, up to {@code distance}. */
    public static HitResult getHitResultOnViewVector(Entity entity, Predicate<Entity> filter, double distance) {
        Vec3 from = entity.getEyePosition();
        Vec3 to = from.add(entity.getViewVector(1.0F).scale(distance));
        HitResult block = entity.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        if (block.getType() != HitResult.Type.MISS) to = block.getLocation();
        EntityHitResult hit = getEntityHitResult(entity, from, to, entity.getBoundingBox().expandTowards(to.subtract(from)).inflate(1.0D),
                filter, from.distanceToSqr(to));
        return hit != null ? hit : block;
    }
}

// Stand-in for Minecraft 1.21.1 (net.minecraft.world.phys.EntityHitResult): a ray that hit an entity.
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

/**
 * An entity hit, placed at the entity's position unless given.
 */
public class EntityHitResult extends HitResult {
    private final Entity entity;

    public EntityHitResult(Entity entity, Vec3 location) {
        super(location);
        this.entity = entity;
    }

    public EntityHitResult(Entity entity) {
        this(entity, entity.position());
    }

    public Entity getEntity() {
        return entity;
    }

    @Override
    public Type getType() {
        return Type.ENTITY;
    }
}

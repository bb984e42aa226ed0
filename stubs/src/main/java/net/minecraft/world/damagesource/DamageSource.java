// Stand-in for Minecraft 1.21.1 (net.minecraft.world.damagesource.DamageSource): where damage came from.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(Entity directEntity, Entity causingEntity) {
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    /** The entity to blame, e.g. the shooter of an arrow. */
    public Entity getEntity() {
        return causingEntity;
    }

    /** The entity that hit, e.g. the arrow. */
    public Entity getDirectEntity() {
        return directEntity;
    }
}

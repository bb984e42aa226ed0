// Stand-in for Minecraft 1.21.1 (net.minecraft.world.entity.EntityType): a registered kind of entity, its factory, category and size.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/**
 * Holds a kind of entity's factory, spawn category, size and flags. Each kind is built through
 * Builder and entered in the entity type registry as the static fields load.
 */
public class EntityType<T extends Entity> {
    public static final EntityType<net.minecraft.world.entity.monster.Zombie> ZOMBIE = net.minecraft.core.Registry.register(
            net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE, net.minecraft.resources.ResourceLocation.withDefaultNamespace("zombie"),
            Builder.<net.minecraft.world.entity.monster.Zombie>of(net.minecraft.world.entity.monster.Zombie::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F).build("zombie"));
    public static final EntityType<net.minecraft.world.entity.npc.Villager> VILLAGER = net.minecraft.core.Registry.register(
            net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE, net.minecraft.resources.ResourceLocation.withDefaultNamespace("villager"),
            Builder.<net.minecraft.world.entity.npc.Villager>of(net.minecraft.world.entity.npc.Villager::new, MobCategory.MISC)
                    .sized(0.6F, 1.95F).build("villager"));

    // The other zombie kinds the pack's data names (its natural-spawn tag), made as zombies here.
    static {
        // These ids make plain zombies here, unlike Minecraft, where husks, drowned and zombie
        // villagers have their own classes.
        for (String id : new String[] {"husk", "drowned", "zombie_villager"}) {
            net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE,
                    net.minecraft.resources.ResourceLocation.withDefaultNamespace(id),
                    Builder.<net.minecraft.world.entity.monster.Zombie>of(net.minecraft.world.entity.monster.Zombie::new, MobCategory.MONSTER)
                            .sized(0.6F, 1.95F).build(id));
        }
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width;
    private final float height;
    private final boolean canSummon;
    private final boolean fireImmune;
    private final int clientTrackingRange;
    private final int updateInterval;

    EntityType(Builder<T> builder) {
        this.factory = builder.factory;
        this.category = builder.category;
        this.width = builder.width;
        this.height = builder.height;
        this.canSummon = builder.canSummon;
        this.fireImmune = builder.fireImmune;
        this.clientTrackingRange = builder.clientTrackingRange;
        this.updateInterval = builder.updateInterval;
    }

    public T create(Level level) {
        return factory.create(this, level);
    }

    /** This type's entry in the entity type registry (its tags are bound there). */
    public net.minecraft.core.Holder.Reference<EntityType<?>> builtInRegistryHolder() {
        // The holder is looked up in the registry here, so an unregistered type throws. In
        // Minecraft, each type gets its holder when it is constructed.
        if (net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(this) instanceof net.minecraft.core.Holder.Reference<EntityType<?>> reference) {
            return reference;
        }
        throw new IllegalStateException("Unregistered entity type: " + this);
    }

    public MobCategory getCategory() {
        return category;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public boolean canSummon() {
        return canSummon;
    }

    public boolean fireImmune() {
        return fireImmune;
    }

    public int clientTrackingRange() {
        return clientTrackingRange;
    }

    public int updateInterval() {
        return updateInterval;
    }

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F;
        private float height = 1.8F;
        private boolean canSummon = true;
        private boolean fireImmune;
        private int clientTrackingRange = 5;
        private int updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> sized(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder<T> noSummon() {
            this.canSummon = false;
            return this;
        }

        public Builder<T> fireImmune() {
            this.fireImmune = true;
            return this;
        }

        public Builder<T> clientTrackingRange(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        public Builder<T> updateInterval(int interval) {
            this.updateInterval = interval;
            return this;
        }

        public EntityType<T> build(String id) {
            // The id is not used here.
            return new EntityType<>(this);
        }
    }
}

// Stand-in for Minecraft 1.21.1 (net.minecraft.world.entity.MobCategory): the spawn category of an entity type.
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER,
    MISC
}

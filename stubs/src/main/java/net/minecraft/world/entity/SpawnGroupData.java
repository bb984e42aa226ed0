// Stand-in for Minecraft 1.21.1 (net.minecraft.world.entity.SpawnGroupData): data a spawning group of mobs shares.
package net.minecraft.world.entity;

public interface SpawnGroupData {
}

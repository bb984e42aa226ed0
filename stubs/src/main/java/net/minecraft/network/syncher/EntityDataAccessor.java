// Stand-in for Minecraft 1.21.1 (net.minecraft.network.syncher.EntityDataAccessor): the key of one synced entity value.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}

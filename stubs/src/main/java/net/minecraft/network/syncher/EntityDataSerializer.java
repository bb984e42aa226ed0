// Stand-in for Minecraft 1.21.1 (net.minecraft.network.syncher.EntityDataSerializer): the kind of one synced entity value.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    default EntityDataAccessor<T> createAccessor(int id) {
        return new EntityDataAccessor<>(id, this);
    }
}

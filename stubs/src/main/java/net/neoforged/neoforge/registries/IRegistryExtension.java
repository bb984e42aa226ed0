// Stand-in for NeoForge 21.1 (net.neoforged.neoforge.registries.IRegistryExtension): aliases on registries.
package net.neoforged.neoforge.registries;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface IRegistryExtension<T> {
    void addAlias(ResourceLocation from, ResourceLocation to);

    ResourceLocation resolve(ResourceLocation name);

    ResourceKey<T> resolve(ResourceKey<T> key);

    boolean containsValue(T value);

    /** Whether the registry is sent to clients; the stand-in sends nothing. */
    default boolean doesSync() {
        return false;
    }

    /** The highest numeric id the registry may hand out (no limit is set here). */
    default int getMaxId() {
        return Integer.MAX_VALUE - 1;
    }

    /** The values of a data map, by entry; no data maps are loaded when no type is registered. */
    default <A> java.util.Map<ResourceKey<T>, A> getDataMap(net.neoforged.neoforge.registries.datamaps.DataMapType<T, A> type) {
        return java.util.Map.of();
    }
}

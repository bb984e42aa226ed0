// Stand-in for NeoForge 21.1 (net.neoforged.neoforge.registries.IRegistryExtension): aliases on registries.
package net.neoforged.neoforge.registries;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface IRegistryExtension<T> {
    void addAlias(ResourceLocation from, ResourceLocation to);

    ResourceLocation resolve(ResourceLocation name);

    ResourceKey<T> resolve(ResourceKey<T> key);

    boolean containsValue(T value);
}

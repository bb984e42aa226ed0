/*
 * Answers the validator's two questions against the server's biome registry: whether a biome key
 * is registered, and which keys a tag holds. The registry is fetched fresh on each call.
 */
package com.ixnovik.cities.biome;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;

/**
 * Live read-only view of the server's actual biome registry.
 */
public final class MinecraftServerBiomeRegistryView implements BiomeRegistryView {
    private final MinecraftServer server;

    public MinecraftServerBiomeRegistryView(MinecraftServer server) {
        this.server = Objects.requireNonNull(server, "server");
    }

    @Override
    public boolean contains(ResourceKey<Biome> key) {
        return biomes().containsKey(Objects.requireNonNull(key, "biomeKey"));
    }

    @Override
    public Optional<Set<ResourceKey<Biome>>> tagMembers(TagKey<Biome> key) {
        Objects.requireNonNull(key, "tagKey");
        // An absent tag becomes Optional.empty, while an existing empty tag becomes an empty set.
        // This lets the caller tell a missing tag apart from an empty one.
        return biomes().getTag(key).map(holders -> holders.stream()
                .map(MinecraftServerBiomeRegistryView::registeredKey)
                .collect(Collectors.toUnmodifiableSet()));
    }

    private Registry<Biome> biomes() {
        // registryOrThrow throws if the server's registry access has no biome registry.
        return server.registryAccess().registryOrThrow(Registries.BIOME);
    }

    /**
     * A direct holder has no registry key, so a tag containing one causes an IllegalStateException
     * here rather than being skipped.
     */
    private static ResourceKey<Biome> registeredKey(Holder<Biome> holder) {
        return holder.unwrapKey().orElseThrow(() -> new IllegalStateException(
                "Biome tag contains an unregistered direct holder"));
    }
}

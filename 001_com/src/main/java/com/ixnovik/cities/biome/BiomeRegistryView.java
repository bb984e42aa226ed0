package com.ixnovik.cities.biome;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;

/** Read-only view of the biome registry. */
public interface BiomeRegistryView {

    /**
     * The validator checks every role key with this before it reads any tag.
     */
    boolean contains(ResourceKey<Biome> biomeKey);

    /** Empty Optional = absent tag; present-but-empty is represented by an empty Set. */
    Optional<Set<ResourceKey<Biome>>> tagMembers(TagKey<Biome> tagKey);
}

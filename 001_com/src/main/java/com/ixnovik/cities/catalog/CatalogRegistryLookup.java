package com.ixnovik.cities.catalog;

import net.minecraft.resources.ResourceLocation;

/** Answers whether an id is registered in the registry of the given type. */
@FunctionalInterface
public interface CatalogRegistryLookup {
  boolean contains(CatalogRegistryType type, ResourceLocation id);
}

package com.ixnovik.cities.catalog;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/** The definition that owns a catalog entry; a definition owns itself. */
public record CatalogOwner(ResourceLocation id) {
  public CatalogOwner {
    Objects.requireNonNull(id, "id");
  }
}

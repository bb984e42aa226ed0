package com.ixnovik.cities.catalog;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/** A template a definition references, by catalog id. */
public record CatalogReference(ResourceLocation id) {
  public CatalogReference {
    Objects.requireNonNull(id, "id");
  }
}

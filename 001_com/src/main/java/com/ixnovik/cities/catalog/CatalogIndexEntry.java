/*
 * Immutable value for one index entry; the compact constructor rejects null fields and copies the
 * references, so each entry holds a complete reference list that later changes to the source list
 * cannot alter.
 */
package com.ixnovik.cities.catalog;

import java.util.List;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/** One indexed catalog resource with its digest, type, id, owner and template references. */
public record CatalogIndexEntry(
    ResourceLocation resource,
    String sha256,
    CatalogAssetType type,
    ResourceLocation id,
    CatalogOwner owner,
    List<CatalogReference> references) {
  public CatalogIndexEntry {
    Objects.requireNonNull(resource, "resource");
    Objects.requireNonNull(sha256, "sha256");
    Objects.requireNonNull(type, "type");
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(owner, "owner");
    references = List.copyOf(references);
  }
}

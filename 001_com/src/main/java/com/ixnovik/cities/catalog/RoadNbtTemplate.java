/*
 * Road-owned template that adds nothing to its base; being a distinct class keeps it unequal to a
 * building template with the same data.
 */
package com.ixnovik.cities.catalog;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public final class RoadNbtTemplate extends NbtTemplate {
  public RoadNbtTemplate(
      ResourceLocation id,
      CatalogOwner owner,
      ResourceLocation resource,
      String sha256,
      int dataVersion,
      List<Integer> size,
      byte[] compressedPayload) {
    super(id, owner, resource, sha256, dataVersion, size, compressedPayload);
  }
}

/*
 * Opens a catalog resource by id, returning empty when none exists; I/O failures surface as
 * IOException.
 */
package com.ixnovik.cities.catalog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface CatalogResourceAccess {
  Optional<InputStream> open(ResourceLocation id) throws IOException;
}

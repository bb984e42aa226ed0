/*
 * Road scene that keeps its source JSON text. The constructor rejects a null id or null JSON and
 * copies both lists, which rejects null elements.
 */
package com.ixnovik.cities.catalog;

import java.util.List;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record RoadScene(
    ResourceLocation id,
    int schemaVersion,
    List<String> dependencyMods,
    List<StructurePartDescriptor> structureParts,
    String sourceJson) {

  public RoadScene {
    Objects.requireNonNull(id, "id");
    dependencyMods = List.copyOf(dependencyMods);
    structureParts = List.copyOf(structureParts);
    Objects.requireNonNull(sourceJson, "sourceJson");
  }
}

/*
 * Immutable snapshot of a loaded catalog: its signature, manifest, building and road entries, and
 * owner and reference maps keyed by location.
 */
package com.ixnovik.cities.catalog;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record CatalogSnapshot(
    String signature,
    CatalogManifest manifest,
    List<BuildingDefinition> buildings,
    List<BuildingNbtTemplate> buildingTemplates,
    List<RoadScene> roadScenes,
    List<RoadNbtTemplate> roadTemplates,
    Map<ResourceLocation, CatalogOwner> owners,
    Map<ResourceLocation, List<CatalogReference>> references) {

  /**
   * Copies every list and map, so later changes to the caller's collections do not reach the
   * snapshot. List.copyOf throws on a null list or null element, and the copied maps keep the
   * caller's iteration order. Reference lists are copied one level deeper, per key.
   */
  public CatalogSnapshot {
    Objects.requireNonNull(signature, "signature");
    Objects.requireNonNull(manifest, "manifest");

    buildings = List.copyOf(buildings);
    buildingTemplates = List.copyOf(buildingTemplates);
    roadScenes = List.copyOf(roadScenes);
    roadTemplates = List.copyOf(roadTemplates);
    owners = Collections.unmodifiableMap(new LinkedHashMap<>(owners));

    var copiedReferences = new LinkedHashMap<ResourceLocation, List<CatalogReference>>();
    references.forEach((location, entries) -> copiedReferences.put(location, List.copyOf(entries)));
    references = Collections.unmodifiableMap(copiedReferences);
  }
}

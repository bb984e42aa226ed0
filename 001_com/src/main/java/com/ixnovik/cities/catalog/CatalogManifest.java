package com.ixnovik.cities.catalog;

import java.util.Objects;

/** Declared resource totals of one catalog index; CatalogLoader checks them against the entries. */
public record CatalogManifest(
    String schema,
    int resourceCount,
    int buildingDefinitions,
    int buildingTemplates,
    int roadScenes,
    int roadTemplates) {
  public CatalogManifest {
    Objects.requireNonNull(schema, "schema");
  }

  public int count(CatalogAssetType type) {
    return switch (type) {
      case BUILDING -> buildingDefinitions;
      case BUILDING_TEMPLATE -> buildingTemplates;
      case ROAD_SCENE -> roadScenes;
      case ROAD_TEMPLATE -> roadTemplates;
    };
  }
}

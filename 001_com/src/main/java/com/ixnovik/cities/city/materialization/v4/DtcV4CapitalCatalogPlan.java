/*
 * Describes a capital city's catalog plan: its biome role, city id, ground Y, catalog data,
 * mission placement ids, and building slices indexed both by placement id and by chunk.
 */
package com.ixnovik.cities.city.materialization.v4;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.catalog.CatalogSnapshot;
import com.ixnovik.cities.natural.runtime.NativeAssetCatalog;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface DtcV4CapitalCatalogPlan {
    DtcBiomeRole biomeRole();
    String cityId();
    int groundY();
    String bindingIdentity();
    CatalogSnapshot catalog();
    NativeAssetCatalog nativeCatalog();
    Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> buildingsByPlacement();
    Map<DtcV4CatalogTemplatePlan.ChunkKey, List<DtcV4PineCatalogPlan.PlacementSlice>> buildingsByChunk();
    List<String> missionPlacementIds();

    default List<DtcV4PineCatalogPlan.PlacementSlice> buildingsFor(
            DtcV4CatalogTemplatePlan.ChunkKey chunkKey
    ) {
        // A chunk with no buildings gets an empty list rather than null; affectedChunks is the key
        // set of the same map.
        return buildingsByChunk().getOrDefault(chunkKey, List.of());
    }

    default Set<DtcV4CatalogTemplatePlan.ChunkKey> affectedChunks() {
        return buildingsByChunk().keySet();
    }
}

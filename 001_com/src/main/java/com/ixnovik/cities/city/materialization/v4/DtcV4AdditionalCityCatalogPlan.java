package com.ixnovik.cities.city.materialization.v4;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.catalog.BuildingDefinition;
import com.ixnovik.cities.catalog.CatalogSnapshot;
import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.model.CityBuildingPlacement;
import com.ixnovik.cities.city.model.NaturalSettlementLayout;
import com.ixnovik.cities.city.terrain.v4.DtcV4AdditionalCityTerrainPlan;
import com.ixnovik.cities.natural.runtime.NativeAssetCatalog;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;

/**
 * Pure additional-city bridge from one pinned catalog/native snapshot to frozen V4
 * footprint coordinates.
 */
public final class DtcV4AdditionalCityCatalogPlan {
    private static final byte[] SEED_DOMAIN =
            "dtc-cities:v4-additional-city-placement:v1\u0000"
                    .getBytes(StandardCharsets.UTF_8);
    private static final byte[] IDENTITY_DOMAIN =
            "dtc-cities:v4-additional-city-catalog-plan:v1\u0000"
                    .getBytes(StandardCharsets.UTF_8);

    private DtcV4AdditionalCityCatalogPlan() {
    }

    public static Plan project(
            DtcV4AdditionalCityTerrainPlan terrainPlan, CatalogSnapshot rawCatalog,
            NativeAssetCatalog rawNativeCatalog) {
        DtcV4AdditionalCityTerrainPlan terrain = Objects.requireNonNull(terrainPlan,
                "additional-city terrain plan");
        CatalogSnapshot catalog = Objects.requireNonNull(rawCatalog, "pinned catalog");
        NativeAssetCatalog natives = Objects.requireNonNull(rawNativeCatalog,
                "pinned native catalog");
        if (!catalog.signature().equals(natives.boundCatalogRootSha256())) {
            throw new IllegalArgumentException(
                    "Additional-city catalog/native roots do not match");
        }
        Map<ResourceLocation, CityBuildingMetadataAdapter.Profile> profiles =
                CityBuildingMetadataAdapter.adapt(catalog, natives);
        Map<ResourceLocation, BuildingDefinition> definitions = new TreeMap<>(
                Comparator.comparing(ResourceLocation::toString));
        for (BuildingDefinition definition : catalog.buildings()) {
            if (definitions.put(definition.id(), definition) != null) {
                throw new IllegalArgumentException("Pinned catalog repeats a building ID");
            }
        }
        LinkedHashMap<String, CityBinding> cities = new LinkedHashMap<>();
        LinkedHashMap<String, DtcV4CatalogTemplatePlan.BuildingSlice> placements =
                new LinkedHashMap<>();
        TreeMap<DtcV4CatalogTemplatePlan.ChunkKey, List<PlacementSlice>> buildingsByChunk =
                new TreeMap<>();
        LinkedHashSet<String> missions = new LinkedHashSet<>();
        for (String cityId : terrain.cityIds().stream().sorted().toList()) {
            NaturalSettlementLayout layout = terrain.requireLayout(cityId);
            if (!layout.catalogRootSha256().equals(catalog.signature())) {
                throw new IllegalArgumentException(
                        "Additional-city layout is bound to another catalog: " + cityId);
            }
            cities.put(cityId, new CityBinding(cityId, layout.biomeRole(),
                    layout.cityGroundY(), layout.shape().chunks().stream()
                    .map(chunk -> new DtcV4CatalogTemplatePlan.ChunkKey(
                            layout.absoluteChunkX(chunk),
                            layout.absoluteChunkZ(chunk)))
                    .collect(Collectors.toUnmodifiableSet())));
            for (CityBuildingPlacement placement : layout.buildings().stream()
                    .sorted(Comparator.comparing(CityBuildingPlacement::placementId)).toList()) {
                ResourceLocation buildingId = ResourceLocation.parse(placement.buildingId());
                CityBuildingMetadataAdapter.Profile profile = Objects.requireNonNull(
                        profiles.get(buildingId),
                        "persisted additional-city building is absent from catalog profiles");
                requireExactPlacement(placement, profile);
                int originX = Math.multiplyExact(layout.absoluteChunkX(placement.topLeft()), 16);
                int originZ = Math.multiplyExact(layout.absoluteChunkZ(placement.topLeft()), 16);
                long placementSeed = placementSeed(layout.worldSeed(), cityId,
                        placement.placementId(), catalog.signature());
                DtcV4CatalogTemplatePlan.BuildingSlice slice =
                        DtcV4CatalogTemplatePlan.project(catalog, profile, originX, originZ,
                                DtcV4CatalogTemplatePlan.QuarterTurn.NORTH,
                                layout.cityGroundY(), placementSeed);
                requireExactEnvelope(layout, placement, slice);
                if (placements.putIfAbsent(placement.placementId(), slice) != null) {
                    throw new IllegalArgumentException(
                            "Duplicate additional-city placement " + placement.placementId());
                }
                PlacementSlice allocation = new PlacementSlice(cityId,
                        placement.placementId(), slice);
                for (DtcV4CatalogTemplatePlan.ChunkKey chunk : slice.affectedChunks()) {
                    buildingsByChunk.computeIfAbsent(chunk, ignored -> new ArrayList<>())
                            .add(allocation);
                }
                if (hasExistingMission(Objects.requireNonNull(
                        definitions.get(buildingId), "catalog building definition"))) {
                    missions.add(placement.placementId());
                }
            }
        }
        buildingsByChunk.replaceAll((chunk, values) -> values.stream()
                .sorted(Comparator.comparing(PlacementSlice::placementId)).toList());
        String identity = identity(terrain, catalog, natives, placements);
        return new Plan(identity, terrain, catalog, natives, Collections.unmodifiableMap(cities),
                Collections.unmodifiableMap(placements),
                Collections.unmodifiableMap(buildingsByChunk), List.copyOf(missions));
    }

    private static void requireExactPlacement(CityBuildingPlacement placement,
            CityBuildingMetadataAdapter.Profile profile) {
        if (!placement.buildingId().equals(profile.id().toString())
                || !placement.multibuildingId()
                        .equals(profile.nativeFootprint().multibuildingId().toString())
                || placement.widthChunks() != profile.nativeFootprint().dimX()
                || placement.depthChunks() != profile.nativeFootprint().dimZ()
                || !placement.tileBuildings().equals(profile.nativeFootprint().tileBuildings())) {
            throw new IllegalArgumentException(
                    "Persisted additional-city placement differs from its catalog asset: "
                            + placement.placementId());
        }
    }

    private static void requireExactEnvelope(NaturalSettlementLayout layout,
            CityBuildingPlacement placement, DtcV4CatalogTemplatePlan.BuildingSlice slice) {
        Set<DtcV4CatalogTemplatePlan.ChunkKey> persisted = placement.footprint().stream()
                .map(chunk -> new DtcV4CatalogTemplatePlan.ChunkKey(
                        layout.absoluteChunkX(chunk), layout.absoluteChunkZ(chunk)))
                .collect(Collectors.toUnmodifiableSet());
        Set<DtcV4CatalogTemplatePlan.ChunkKey> expected = new LinkedHashSet<>();
        for (int x = 0; x < placement.widthChunks(); x++) {
            for (int z = 0; z < placement.depthChunks(); z++) {
                expected.add(new DtcV4CatalogTemplatePlan.ChunkKey(
                        Math.addExact(layout.absoluteChunkX(placement.topLeft()), x),
                        Math.addExact(layout.absoluteChunkZ(placement.topLeft()), z)));
            }
        }
        if (!persisted.equals(expected)
                || !expected.containsAll(slice.affectedChunks())
                || !slice.affectedChunks().containsAll(slice.partsByChunk().keySet())) {
            throw new IllegalArgumentException(
                    "V4 additional-city writer escaped its persisted footprint: "
                            + placement.placementId());
        }
    }

    private static boolean hasExistingMission(BuildingDefinition definition) {
        try {
            JsonElement parsed = JsonParser.parseString(definition.sourceJson());
            if (!parsed.isJsonObject()) {
                return false;
            }
            JsonObject root = parsed.getAsJsonObject();
            JsonArray capabilities = root.has("mission_capabilities")
                    && root.get("mission_capabilities").isJsonArray()
                    ? root.getAsJsonArray("mission_capabilities") : new JsonArray();
            return capabilities.size() > 0;
        } catch (RuntimeException e) {
            throw new IllegalArgumentException(
                    "Malformed mission metadata for " + definition.id(), e);
        }
    }

    private static long placementSeed(long worldSeed, String cityId, String placementId,
            String catalogRoot) {
        MessageDigest digest = sha256();
        digest.update(SEED_DOMAIN);
        digest.update(ByteBuffer.allocate(Long.BYTES).putLong(worldSeed).array());
        update(digest, catalogRoot);
        update(digest, cityId);
        update(digest, placementId);
        return ByteBuffer.wrap(digest.digest()).getLong();
    }

    private static String identity(
            DtcV4AdditionalCityTerrainPlan terrainPlan, CatalogSnapshot catalog,
            NativeAssetCatalog natives,
            Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> placements) {
        MessageDigest digest = sha256();
        digest.update(IDENTITY_DOMAIN);
        update(digest, terrainPlan.bindingIdentity());
        update(digest, catalog.signature());
        update(digest, natives.assetRootSha256());
        placements.forEach((placementId, slice) -> {
            update(digest, placementId);
            update(digest, slice.buildingId().toString());
            digest.update(ByteBuffer.allocate(6 * Integer.BYTES)
                    .putInt(slice.frame().originX()).putInt(slice.frame().originZ())
                    .putInt(slice.frame().localZeroWorldY())
                    .putInt(slice.frame().rotation().ordinal())
                    .putLong(slice.placementSeed()).array());
        });
        return HexFormat.of().formatHex(digest.digest());
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
    }

    private static void update(MessageDigest digest, String value) {
        byte[] bytes = Objects.requireNonNull(value, "identity value")
                .getBytes(StandardCharsets.UTF_8);
        digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(bytes.length).array());
        digest.update(bytes);
    }

    public record CityBinding(String cityId, DtcBiomeRole biomeRole, int groundY,
            Set<DtcV4CatalogTemplatePlan.ChunkKey> shapeChunks) {
        public CityBinding {
            cityId = Objects.requireNonNull(cityId, "additional-city ID");
            biomeRole = Objects.requireNonNull(biomeRole, "additional-city biome role");
            shapeChunks = Set.copyOf(Objects.requireNonNull(shapeChunks,
                    "additional-city shape chunks"));
            if (shapeChunks.isEmpty()) {
                throw new IllegalArgumentException("Additional-city shape is empty");
            }
        }
    }

    public record PlacementSlice(String cityId, String placementId,
            DtcV4CatalogTemplatePlan.BuildingSlice building) {
        public PlacementSlice {
            cityId = Objects.requireNonNull(cityId, "additional-city ID");
            placementId = Objects.requireNonNull(placementId, "placement ID");
            building = Objects.requireNonNull(building, "building slice");
        }
    }

    public record Plan(String bindingIdentity,
            DtcV4AdditionalCityTerrainPlan terrainPlan, CatalogSnapshot catalog,
            NativeAssetCatalog nativeCatalog, Map<String, CityBinding> cities,
            Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> buildingsByPlacement,
            Map<DtcV4CatalogTemplatePlan.ChunkKey, List<PlacementSlice>> buildingsByChunk,
            List<String> missionPlacementIds) {
        public Plan {
            if (bindingIdentity == null || !bindingIdentity.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException(
                        "Additional-city catalog identity is not SHA-256");
            }
            terrainPlan = Objects.requireNonNull(terrainPlan,
                    "additional-city terrain plan");
            catalog = Objects.requireNonNull(catalog, "pinned catalog");
            nativeCatalog = Objects.requireNonNull(nativeCatalog,
                    "native catalog");
            cities = Map.copyOf(Objects.requireNonNull(cities, "additional cities"));
            buildingsByPlacement = Map.copyOf(Objects.requireNonNull(buildingsByPlacement,
                    "additional-city placements"));
            buildingsByChunk = Map.copyOf(Objects.requireNonNull(buildingsByChunk,
                    "additional-city chunk index"));
            missionPlacementIds = List.copyOf(Objects.requireNonNull(
                    missionPlacementIds, "additional-city mission placements"));
            if (!cities.keySet().equals(terrainPlan.cityIds())) {
                throw new IllegalArgumentException(
                        "Additional-city catalog and terrain plans cover different cities");
            }
        }

        public List<PlacementSlice> buildingsFor(
                DtcV4CatalogTemplatePlan.ChunkKey destination) {
            return buildingsByChunk.getOrDefault(
                    Objects.requireNonNull(destination, "destination chunk"), List.of());
        }

        public Set<DtcV4CatalogTemplatePlan.ChunkKey> affectedChunks() {
            return buildingsByChunk.keySet();
        }
    }
}

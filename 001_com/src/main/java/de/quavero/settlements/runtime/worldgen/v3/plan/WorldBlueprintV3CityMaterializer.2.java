package de.quavero.settlements.runtime.worldgen.v3.plan;

import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.asset.FrozenLegacyCityAssetCatalog;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.planner.BuildingPlacement;
import de.quavero.settlements.runtime.planner.SettlementPlan;
import de.quavero.settlements.runtime.planner.SettlementPlanner;
import de.quavero.settlements.runtime.worldgen.RuntimeWorldgenConfiguration;
import de.quavero.settlements.runtime.worldgen.SettlementStructureBuilder;
import de.quavero.settlements.runtime.worldgen.terrain.CityPlan;
import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Versions;
import de.quavero.settlements.runtime.worldgen.v3.network.LocalLayoutEvidence;
import de.quavero.settlements.runtime.worldgen.v3.network.RegionalSettlementPlan;
import de.quavero.settlements.runtime.worldgen.v3.terrain.WorldBlueprintTerrainSampler;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Rebuilds the city fleet of a persisted V3 blueprint and refuses to return anything that differs
 * from what was persisted. Bad input throws IllegalArgumentException, and replay drift throws
 * IllegalStateException.
 */
public final class WorldBlueprintV3CityMaterializer {

    /**
     * Rebuilds every city's plan and structure from a final blueprint. Generator version 8
     * restores from stored replay payloads. Other versions re-plan or replay templates, then
     * compare the result with the persisted materialization.
     */
    public static RestoredFleet restore(
            WorldBlueprintV3 blueprint,
            String dimension,
            RuntimeAssetCatalog.Snapshot snapshot,
            int worldSeed) {
        if (blueprint == null || !blueprint.persistable()) {
            throw new IllegalArgumentException("only a final V3 blueprint can be restored");
        }
        // Version 8 branches off before any snapshot adaptation. That path hashes and builds from
        // the snapshot as given, and it takes the world seed from the blueprint rather than the
        // worldSeed argument.
        if (blueprint.versions().generatorVersion() == 8) {
            return restoreCurrentV8FromReplay(blueprint, dimension, snapshot);
        }
        final boolean c3Contracts =
                CityWorldV3Versions.usesC3GenerationContracts(
                        blueprint.versions().generatorVersion());
        // Only one adaptation applies, and the layout-version catalog wins over the
        // generator-version legacy C3 one. This must run before assetCatalogHash below, because
        // the persisted hashes were taken over the adapted snapshot.
        if (FrozenLegacyCityAssetCatalog.supports(blueprint.versions().cityLayoutVersion())) {
            snapshot = FrozenLegacyCityAssetCatalog.adapt(
                    snapshot, blueprint.versions().cityLayoutVersion());
        } else if (usesFrozenLegacyC3Assets(blueprint.versions().generatorVersion())) {
            snapshot = FrozenLegacyCityAssetCatalog.adaptLegacyC3(snapshot);
        }
        // Every regional plan must be sealed and carry the expected C3 plan version.
        int c3PlanVersion = c3Contracts ? expectedC3RegionalPlanVersion(blueprint) : -1;
        // An empty regional plan list is rejected too. For non-C3 blueprints the whole check is
        // skipped, so the -1 version is never compared.
        if (c3Contracts && (blueprint.regionalPlans().isEmpty()
                || blueprint.regionalPlans().stream().anyMatch(plan ->
                plan.planVersion() != c3PlanVersion || !plan.sealed()))) {
            throw new IllegalArgumentException(
                    "C3 restore requires the identity-matched sealed regional fleet");
        }
        Map<MacroZone, C3LocalPlaceCatalog> c3Catalogs =
                c3Contracts ? c3ReplayCatalogs(blueprint, snapshot) : Map.of();
        String assetCatalogHash = assetCatalogHash(snapshot);
        List<CityPlan> cityPlans = new ArrayList<>(blueprint.cities().size());
        List<SettlementStructureBuilder.BuildResult> builds = new ArrayList<>(blueprint.cities().size());
        // cities and cityMaterializations are read as parallel lists by index. A materialization
        // list shorter than the city list throws IndexOutOfBoundsException.
        for (int index = 0; index < blueprint.cities().size(); index++) {
            WorldBlueprintV3.CityMaterializationSpec replay = blueprint.cityMaterializations().get(index);
            if (!replay.assetCatalogHash().equals(assetCatalogHash)) {
                throw new IllegalStateException("persisted V3 asset catalog hash differs; city=" + replay.cityId());
            }
            SettlementPlan plan;
            C3TemplateReplay c3Replay = null;
            // This branch keys on whether regional plans exist, not on c3Contracts. When plans are
            // present, the settlement plan comes from the sealed template and the planner is not
            // called.
            if (blueprint.regionalPlans().isEmpty()) {
                // Without regional plans the settlement plan is re-planned from the persisted planner input.
                RuntimeWorldgenConfiguration runtimeConfig = snapshot.worldgenConfiguration();
                RoadModels.RoadProfile profile =
                        snapshot.roadProfile(runtimeConfig.roadProfile()).orElseThrow();
                plan = new SettlementPlanner().planFrozenLegacyDynamicDistrictCity(
                        replay.settlementSeed(), profile, snapshot.plannerRoads(),
                        snapshot.plannerBuildings(), runtimeConfig::settlementRules,
                        replay.layoutVariant(), replay.layoutVersion()).plan();
            } else {
                c3Replay = replayC3Template(
                        blueprint, blueprint.cities().get(index), c3Catalogs);
                requirePersistedC3Replay(replay, c3Replay);
                plan = c3Replay.template().settlementPlan();
            }
            WorldBlueprintV3.CitySpec binding = blueprint.cities().get(index);
            SettlementPlan effectivePlan = plan;
            int layoutVariant = replay.layoutVariant();
            RuntimeAssetCatalog.Snapshot effectiveSnapshot = snapshot;
            // Legacy blueprints sample natural terrain; C3 blueprints use the persisted heights.
            NaturalHeightView heightView;
            if (blueprint.regionalPlans().isEmpty()) {
                WorldBlueprintTerrainSampler sampler = new WorldBlueprintTerrainSampler(blueprint, worldSeed);
                heightView = (x, z, zone) -> sampler.naturalLandFirstAirY(x, z, zone);
            } else {
                heightView = persistedC3HeightOnlyView();
            }
            MaterializedCity materialized = materializeCity(
                    blueprint,
                    binding,
                    effectivePlan,
                    layoutVariant,
                    dimension,
                    effectiveSnapshot,
                    assetCatalogHash,
                    heightView,
                    worldSeed,
                    blueprint.bridges().stream().anyMatch(bridge -> bridge.cityId().equals(replay.cityId())),
                    replay.worldOrigin(), blueprint.cities().get(index), c3Replay);
            // The bridge lists are compared with List.equals, so the rebuilt bridges must come
            // back in blueprint order.
            List<WorldBlueprintV3.BridgeSpec> expectedBridges = blueprint.bridges().stream()
                    .filter(bridge -> bridge.cityId().equals(replay.cityId())).toList();
            // Drift means any inequality in the rebuilt replay, city spec or bridge list. The
            // message breaks the city spec down field by field so the diverging part can be found.
            // The building hash codes are there for diagnosis only.
            if (!materialized.replay().equals(replay) || !materialized.citySpec()
                    .equals(blueprint.cities().get(index))
                    || !materialized.bridges().equals(expectedBridges)) {
                throw new IllegalStateException(
                        "persisted V3 city replay drifted: " + replay.cityId()
                                + "; replayEqual=" + materialized.replay().equals(replay)
                                + "; cityEqual=" + materialized.citySpec()
                                .equals(blueprint.cities().get(index))
                                + "; bridgesEqual=" + materialized.bridges().equals(expectedBridges)
                                + "; expectedPlanHash=" + replay.settlementPlanHash()
                                + "; actualPlanHash=" + materialized.replay().settlementPlanHash()
                                + "; expectedOrigin=" + replay.worldOrigin()
                                + "; actualOrigin=" + materialized.replay().worldOrigin()
                                + "; expectedBuildings=" + replay.buildings().hashCode()
                                + "; actualBuildings=" + materialized.replay().buildings().hashCode()
                                + "; centerEqual=" + materialized.citySpec().center()
                                .equals(blueprint.cities().get(index).center())
                                + "; districtsEqual=" + materialized.citySpec().districts()
                                .equals(blueprint.cities().get(index).districts())
                                + "; roadsEqual=" + materialized.citySpec().roadGraph()
                                .equals(blueprint.cities().get(index).roadGraph())
                                + "; entranceEqual=" + materialized.citySpec().officialEntrance()
                                .equals(blueprint.cities().get(index).officialEntrance())
                                + "; boundsEqual=" + materialized.citySpec().builtBounds()
                                .equals(blueprint.cities().get(index).builtBounds())
                                + "; earthworkEqual=" + materialized.citySpec().earthwork()
                                .equals(blueprint.cities().get(index).earthwork())
                                + "; expectedOfficialRoad=" + blueprint.cities().get(index)
                                .roadGraph().paths().stream()
                                .filter(path -> path.id().equals("official_access"))
                                .findFirst().orElse(null)
                                + "; actualOfficialRoad=" + materialized.citySpec()
                                .roadGraph().paths().stream()
                                .filter(path -> path.id().equals("official_access"))
                                .findFirst().orElse(null));
            }
            cityPlans.add(materialized.cityPlan());
            builds.add(materialized.build());
        }
        // Both lists are immutable copies. Entry i of cityPlans and builds belongs to
        // blueprint.cities().get(i).
        return new RestoredFleet(blueprint, List.copyOf(cityPlans), List.copyOf(builds));
    }

    /**
     * Restores v8 blueprints from their persisted payloads without re-planning. It runs three
     * passes (primary outposts, city plans, builds) and checks each against the blueprint.
     */
    private static RestoredFleet restoreCurrentV8FromReplay(
            WorldBlueprintV3 blueprint,
            String dimension,
            RuntimeAssetCatalog.Snapshot snapshot) {
        // Both the exact blueprint id and layout version 8 are required. A generator-version-8
        // blueprint with any other identity is rejected and does not fall back to the general
        // path.
        if (!"b7_settlements:city_world_v3_c3_lazy_v2".equals(blueprint.blueprintId())
                || blueprint.versions().cityLayoutVersion() != 8) {
            throw new IllegalArgumentException(
                    "current-v8 replay requires its exact persisted version identity");
        }
        if (dimension == null || dimension.isBlank()) {
            throw new IllegalArgumentException("current-v8 replay dimension is required");
        }
        Objects.requireNonNull(snapshot, "current-v8 replay runtime assets");
        // A snapshot that reports itself ready but has no planner buildings or roads is still
        // refused.
        if (!snapshot.materializationReady() || snapshot.plannerBuildings().isEmpty()
                || snapshot.plannerRoads().isEmpty()) {
            throw new IllegalStateException(
                    "current-v8 replay assets are not materialization-ready: "
                            + snapshot.materializationReadiness().blockingReasons());
        }
        String assetCatalogHash = assetCatalogHash(snapshot);
        Map<String, V8RegionalReplayAuthority> regionalFleet = requireCurrentV8RegionalFleet(blueprint);
        requireUniqueV8ReplayIds(blueprint.cityMaterializations());
        List<WorldBlueprintV3.PrimaryTraderOutpostSpec> primarySpecs =
                blueprint.primaryTraderOutposts();
        WorldBlueprintV3.requirePrimaryTraderOutpostFleet(
                blueprint.cities(), primarySpecs, blueprint.startSpawn());
        // If two cities share an id, the later index overwrites the earlier one.
        Map<String, Integer> indexById = new LinkedHashMap<>();
        for (int i = 0; i < blueprint.cities().size(); i++) {
            indexById.put(blueprint.cities().get(i).id(), i);
        }
        List<RestoredPrimaryTraderOutpost> restoredPrimaryOutposts =
                new ArrayList<>(primarySpecs.size());
        // Every primary outpost is validated before any city plan is restored, so a bad outpost
        // binding aborts before the structure builder runs for any city.
        for (WorldBlueprintV3.PrimaryTraderOutpostSpec outpostSpec : primarySpecs) {
            Integer ownerIndex =
                    indexById.get(outpostSpec.identity().owningCityId());
            Integer outpostIndex =
                    indexById.get(outpostSpec.identity().outpostCityId());
            if (ownerIndex == null || outpostIndex == null) {
                throw new IllegalStateException(
                        "current-v8 replay lacks a primary-outpost CitySpec binding");
            }
            WorldBlueprintV3.CitySpec ownerCity = blueprint.cities().get(ownerIndex);
            WorldBlueprintV3.CitySpec outpostCity = blueprint.cities().get(outpostIndex);
            WorldBlueprintV3.CityMaterializationSpec replay =
                    blueprint.cityMaterializations().get(outpostIndex);
            WorldBlueprintV3CityReplayPayload payload =
                    WorldBlueprintV3CityReplayPayload.requireCurrent(replay);
            V8RegionalReplayAuthority outpostAuthority =
                    regionalFleet.get(outpostSpec.identity().outpostCityId());
            // A primary outpost must be the regional location with ordinal 1. Its replay must
            // carry a trader whose UUID equals the outpost identity's trader UUID, so a replay
            // without a trader is rejected.
            if (outpostAuthority == null
                    || outpostAuthority.ordinal() != 1
                    || replay.trader() == null
                    || !outpostSpec.identity().traderUuid()
                    .equals(replay.trader().traderUuid())) {
                throw new IllegalStateException(
                        "current-v8 primary outpost differs from its TOTAL1 trader build");
            }
            payload.requireCity(blueprint.worldSeed(), outpostCity, replay);
            requireCurrentV8PrimaryTraderOutpostBinding(
                    ownerCity, outpostCity, blueprint.startSpawn(), outpostSpec);
            requireCurrentV8PrimaryTraderOutpostReplayBinding(
                    outpostSpec, replay, payload, outpostAuthority);
            restoredPrimaryOutposts.add(
                    restorePinnedPrimaryTraderOutpost(
                            outpostSpec, outpostCity, outpostIndex, dimension));
        }
        List<CityPlan> cityPlans = new ArrayList<>(blueprint.cities().size());
        List<WorldBlueprintV3CityReplayPayload> payloads = new ArrayList<>(blueprint.cities().size());
        // All city plans are restored and checked before the first build starts, so a payload
        // failure surfaces before any structure is built.
        for (int index = 0; index < blueprint.cities().size(); index++) {
            WorldBlueprintV3.CitySpec city = blueprint.cities().get(index);
            WorldBlueprintV3.CityMaterializationSpec replay =
                    blueprint.cityMaterializations().get(index);
            if (!replay.assetCatalogHash().equals(assetCatalogHash)) {
                throw new IllegalStateException(
                        "current-v8 replay asset catalog hash differs; city="
                                + replay.cityId());
            }
            WorldBlueprintV3CityReplayPayload payload =
                    WorldBlueprintV3CityReplayPayload.requireCurrent(replay);
            payload.requireCity(blueprint.worldSeed(), city, replay);
            V8RegionalReplayAuthority regional = regionalFleet.get(city.id());
            if (regional == null) {
                throw new IllegalStateException(
                        "current-v8 replay lacks a matching sealed regional location: "
                                + city.id());
            }
            requireCurrentV8RegionalBinding(
                    blueprint.worldSeed(), city, replay, payload, regional);
            cityPlans.add(payload.restoreCityPlan(
                    blueprint.worldSeed(), dimension, city, replay));
            payloads.add(payload);
        }
        List<SettlementStructureBuilder.BuildResult> builds = new ArrayList<>(cityPlans.size());
        for (int index = 0; index < cityPlans.size(); index++) {
            CityPlan cityPlan = cityPlans.get(index);
            WorldBlueprintV3.CitySpec city = blueprint.cities().get(index);
            WorldBlueprintV3.CityMaterializationSpec replay =
                    blueprint.cityMaterializations().get(index);
            SettlementStructureBuilder.BuildResult build =
                    new SettlementStructureBuilder().build(cityPlan, dimension, snapshot);
            payloads.get(index).requireBuildMetadata(build);
            SettlementPlan plan = cityPlan.settlementPlan();
            // POIs are matched to plan buildings purely by index. The builder must therefore emit
            // exactly one POI per building, in plan order.
            if (build.pois().size() != plan.buildings().size()) {
                throw new IllegalStateException(
                        "current-v8 replay produced no exact building mapping; city="
                                + replay.cityId());
            }
            int restoredTraderIndex = -1;
            for (int buildingIndex = 0; buildingIndex < build.pois().size();
                 buildingIndex++) {
                PoiRecord poi = build.pois().get(buildingIndex);
                BuildingPlacement placement = plan.buildings().get(buildingIndex);
                if (!poi.settlementUuid().equals(plan.settlementId())
                        || !poi.buildingId().equals(placement.buildingAssetId())
                        || !poi.dimension().equals(dimension)
                        || poi.quarterTurnsClockwise()
                        != placement.rotation().quarterTurnsClockwise()
                        || poi.mirror() != placement.mirror()
                        || poi.generationSeed() != placement.placementSeed()) {
                    throw new IllegalStateException(
                            "current-v8 replay building result differs from payload; city="
                                    + replay.cityId());
                }
                // A city may have at most one trader anchor. A second one throws instead of one of
                // them being picked.
                if (poi.traderAnchor() != null) {
                    if (restoredTraderIndex >= 0) {
                        throw new IllegalStateException(
                                "current-v8 replay produced two traders; city="
                                        + replay.cityId());
                    }
                    restoredTraderIndex = buildingIndex;
                }
            }
            WorldBlueprintV3.TraderSpec restoredTrader = null;
            if (restoredTraderIndex >= 0) {
                PoiRecord traderPoi = build.pois().get(restoredTraderIndex);
                BuildingPlacement placement = plan.buildings().get(restoredTraderIndex);
                WorldPoint point = traderPoi.traderAnchor().position();
                restoredTrader = new WorldBlueprintV3.TraderSpec(
                        traderPoi.poiUuid().toString(), placement.buildingAssetId(),
                        placement.plot().id(),
                        new WorldBlueprintV3.Point(point.x(), point.z()), point.y());
            }
            // A trader counts as matching when both sides are null. traderCount must be 1 exactly
            // when a trader was rebuilt, and the settlement's POI UUID list must equal the POIs in
            // build order.
            if (!Objects.equals(replay.trader(), restoredTrader)
                    || city.traderCount() != (restoredTrader == null ? 0 : 1)
                    || !build.settlement().settlementUuid().equals(plan.settlementId())
                    || build.settlement().generationSeed() != plan.seed()
                    || !build.settlement().dimension().equals(dimension)
                    || !build.settlement().poiUuids()
                    .equals(build.pois().stream().map(PoiRecord::poiUuid).toList())
                    || !Objects.equals(
                    build.settlement().traderPoiUuid(),
                    restoredTrader == null ? null
                            : UUID.fromString(restoredTrader.traderUuid()))) {
                throw new IllegalStateException(
                        "current-v8 replay build metadata differs from FINAL authority; city="
                                + replay.cityId());
            }
            builds.add(build);
        }
        return new RestoredFleet(blueprint, List.copyOf(cityPlans),
                List.copyOf(builds), restoredPrimaryOutposts);
    }

    /**
     * Throws IllegalArgumentException unless the primary outpost authority agrees with both
     * cities. The shared geometry check against the spawn runs only after every field check has
     * passed.
     */
    static void requireCurrentV8PrimaryTraderOutpostBinding(
            WorldBlueprintV3.CitySpec ownerCity,
            WorldBlueprintV3.CitySpec outpostCity,
            WorldBlueprintV3.SpawnSpec spawn,
            WorldBlueprintV3.PrimaryTraderOutpostSpec primary) {
        Objects.requireNonNull(ownerCity, "current-v8 primary outpost owner");
        Objects.requireNonNull(outpostCity, "current-v8 primary outpost CitySpec");
        Objects.requireNonNull(spawn, "current-v8 primary outpost spawn");
        Objects.requireNonNull(primary, "current-v8 primary outpost authority");
        // The UUID parse-and-print round trip demands the canonical spelling. An uppercase or
        // otherwise non-canonical trader UUID fails the equality, and a string that is not a UUID
        // makes UUID.fromString throw IllegalArgumentException. The gateway must lie on the
        // owner's bounds edge only in the CITY_EDGE tier. Exact receipts with status UNKNOWN are
        // refused.
        if (!primary.identity().outpostCityId().equals(outpostCity.id())
                || !primary.identity().owningCityId().equals(ownerCity.id())
                || primary.identity().zone() != ownerCity.zone()
                || primary.identity().zone() != outpostCity.zone()
                || !UUID.fromString(primary.identity().traderUuid()).toString()
                .equals(primary.identity().traderUuid())
                || (primary.gatewaySelectionTier()
                == WorldBlueprintV3.PrimaryTraderGatewaySelectionTier.CITY_EDGE
                && !ownerCity.builtBounds().onEdge(
                primary.cityTraderGateway().point()))
                || !outpostCity.builtBounds().equals(primary.builtBounds())
                || !outpostCity.officialEntrance().equals(primary.entrance())
                || outpostCity.traderCount() != 1
                || !primary.roadEdge().owningCityId().equals(ownerCity.id())
                || !primary.roadEdge().outpostCityId().equals(outpostCity.id())
                || primary.roadEdge().shortestBoundsGapBlocks()
                != ownerCity.builtBounds().gap(primary.builtBounds())
                || !primary.roadEdge().vehicleEligible()
                || primary.cityTraderGateway() == null
                || primary.reservedOutpostEnvelope() == null
                || primary.roadEdge().gatewayRoadEnvelope() == null
                || primary.entrance() == null
                || primary.gateway() == null
                || primary.templateBinding() == null
                || primary.exactReceipts() == null
                || primary.exactReceipts().status()
                == WorldBlueprintV3.PrimaryTraderOutpostExactReceiptStatus.UNKNOWN) {
            throw new IllegalArgumentException(
                    "current-v8 primary outpost binding differs from FINAL CitySpec");
        }
        WorldBlueprintV3.requirePrimaryTraderOutpostGeometry(
                ownerCity, outpostCity, spawn, primary);
    }

    /**
     * The ordinal must be non-negative, and primary outposts require exactly 1.
     */
    private record V8RegionalReplayAuthority(
            MacroZone zone,
            int ordinal,
            RegionalSettlementPlan.Location location,
            LocalLayoutEvidence evidence) {
        private V8RegionalReplayAuthority {
            Objects.requireNonNull(zone, "v8 replay regional zone");
            Objects.requireNonNull(location, "v8 replay regional location");
            Objects.requireNonNull(evidence, "v8 replay regional evidence");
            if (ordinal < 0) {
                throw new IllegalArgumentException(
                        "negative v8 regional location ordinal");
            }
        }
    }

    /**
     * Gives the first air Y of a world column within a zone.
     */
    @FunctionalInterface
    private interface NaturalHeightView {
        int firstAirY(int worldX, int worldZ, MacroZone zone);
    }

    private record MaterializedCity(
            WorldBlueprintV3.CitySpec citySpec,
            WorldBlueprintV3.CityMaterializationSpec replay,
            CityPlan cityPlan,
            SettlementStructureBuilder.BuildResult build,
            List<WorldBlueprintV3.BridgeSpec> bridges) {
        /**
         * List.copyOf freezes the bridges and throws NullPointerException for a null list or a
         * null element.
         */
        private MaterializedCity {
            bridges = List.copyOf(bridges);
        }
    }

    // The persisted materialization must match the sealed local template it was replayed from.
    private static void requirePersistedC3Replay(
            WorldBlueprintV3.CityMaterializationSpec replay,
            C3TemplateReplay expected) {
        var template = expected.template();
        var evidence = expected.evidence();
        var expectedOrigin = expected.worldOrigin();
        // The expected city UUID is a name-based UUID over the UTF-8 text
        // "dtc-city-v3:<worldSeed>:<locationId>". For example, seed 42 and location "c1" hash
        // "dtc-city-v3:42:c1". The same seed and location always give the same UUID, so changing
        // the prefix, the separator or how the seed is formatted makes every persisted city fail
        // this check.
        String expectedUuid = UUID.nameUUIDFromBytes((
                "dtc-city-v3:" + expected.plan().worldSeed()
                        + ":" + expected.location().id())
                .getBytes(StandardCharsets.UTF_8)).toString();
        // The layout variant must equal the evidence's district count. Buildings are compared as
        // specs derived from the template's settlement plan.
        if (!replay.cityId().equals(expected.location().id())
                || !replay.cityUuid().equals(expectedUuid)
                || !replay.settlementUuid().equals(
                template.settlementPlan().settlementId().toString())
                || replay.settlementSeed() != evidence.layoutSeed()
                || replay.layoutVariant() != evidence.districtCount()
                || replay.layoutVersion() != evidence.layoutVersion()
                || !replay.assetCatalogHash().equals(evidence.assetCatalogHash())
                || !replay.settlementPlanHash().equals(
                evidence.settlementPlanHash())
                || !replay.worldOrigin().equals(expectedOrigin)
                || !replay.buildings().equals(
                buildingSpecs(template.settlementPlan()))) {
            throw new IllegalStateException(
                    "persisted C3 materialization differs from its sealed local template: city="
                            + replay.cityId());
        }
    }

}

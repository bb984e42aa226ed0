package de.quavero.settlements.runtime.worldgen.v3.plan;

import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.runtime.planner.SettlementPlan;
import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Math;
import de.quavero.settlements.runtime.worldgen.v3.network.C3RegionalRoleSchedule;
import de.quavero.settlements.runtime.worldgen.v3.network.LocalEnvelopeCertificate;
import de.quavero.settlements.runtime.worldgen.v3.network.LocalLayoutEvidence;
import de.quavero.settlements.runtime.worldgen.v3.network.LocalPlaceEnvelope;
import de.quavero.settlements.runtime.worldgen.v3.network.LocalPlaceGateway;
import de.quavero.settlements.runtime.worldgen.v3.network.RegionalRouteAnchor;
import de.quavero.settlements.runtime.worldgen.v3.network.RegionalSettlementPlan;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

public final class WorldBlueprintV3CityMaterializer {
    private record V8RegionalReplayAuthority(
        MacroZone zone,
        int ordinal,
        RegionalSettlementPlan.Location location,
        LocalLayoutEvidence evidence
    ) {
        /**
         * All components except ordinal must be non-null, and ordinal must not be negative.
         */
        private V8RegionalReplayAuthority {
            zone = Objects.requireNonNull(zone, "v8 replay regional zone");
            location = Objects.requireNonNull(location, "v8 replay regional location");
            evidence = Objects.requireNonNull(evidence, "v8 replay regional evidence");
            if (ordinal < 0) throw new IllegalArgumentException("negative v8 regional location ordinal");
        }
    }

    /**
     * Ties a primary outpost spec to its regional authority, its materialization and the replay
     * payload. It requires the same ordinal, city id and trader UUID, matching template and asset
     * hashes, the same gateway and envelope, and each exact receipt hash.
     */
    private static void requireCurrentV8PrimaryTraderOutpostReplayBinding(
        WorldBlueprintV3.PrimaryTraderOutpostSpec outpost,
        WorldBlueprintV3.CityMaterializationSpec materialization,
        WorldBlueprintV3CityReplayPayload payload,
        V8RegionalReplayAuthority authority
    ) {
        RegionalSettlementPlan.Location location = authority.location();
        LocalLayoutEvidence evidence = authority.evidence();
        LocalEnvelopeCertificate certificate = location.localEnvelopeCertificate().orElseThrow();
        // The short-circuit order matters here: the null trader test must stay before the
        // traderUuid() call. The orElseThrow calls above throw NoSuchElementException before any
        // comparison when the location lacks a certificate, a gateway or an envelope.
        if (authority.ordinal() != outpost.identity().totalPlaceOrdinal()
            || !location.id().equals(outpost.identity().outpostCityId())
            || location.traderRole() != RegionalSettlementPlan.TraderRole.PRIMARY
            || materialization.trader() == null
            || !materialization.trader().traderUuid().equals(outpost.identity().traderUuid())
            || !materialization.assetCatalogHash().equals(outpost.templateBinding().assetCatalogHash())
            || !evidence.templateHash().equals(outpost.templateBinding().templateHash())
            || !location.gateway().orElseThrow().equals(outpost.gateway())
            || !location.localPlaceEnvelope().orElseThrow().equals(outpost.reservedOutpostEnvelope())
            || !certificate.certificateHash().equals(outpost.exactReceipts().hydrologyHash())
            || !WorldBlueprintV3.PrimaryTraderOutpostExactReceipts.terrainHash(payload.terrainRegions())
                .equals(outpost.exactReceipts().terrainHash())
            || !payload.buildMetadataHash().equals(outpost.exactReceipts().buildMetadataHash())
            || !outpost.roadEdge().edgeHash().equals(outpost.exactReceipts().roadEdgeHash())) {
            throw new IllegalStateException(
                "current-v8 primary outpost differs from its replay payload or receipts"
            );
        }
    }

    /**
     * Checks only that the ids match, the build index is not negative and the dimension id is
     * present and not blank. It then wraps the inputs unchanged.
     */
    static RestoredPrimaryTraderOutpost restorePinnedPrimaryTraderOutpost(
        WorldBlueprintV3.PrimaryTraderOutpostSpec authority,
        WorldBlueprintV3.CitySpec outpostCity,
        int cityBuildIndex,
        String dimensionId
    ) {
        Objects.requireNonNull(authority, "pinned primary outpost authority");
        Objects.requireNonNull(outpostCity, "pinned primary outpost CitySpec");
        if (!authority.identity().outpostCityId().equals(outpostCity.id())
            || cityBuildIndex < 0
            || dimensionId == null
            || dimensionId.isBlank()) {
            throw new IllegalArgumentException(
                "pinned primary outpost does not resolve an existing city build"
            );
        }
        return new RestoredPrimaryTraderOutpost(
            authority,
            outpostCity,
            cityBuildIndex,
            dimensionId
        );
    }

    /**
     * Builds the per-city replay authority from the blueprint's regional plans. The plans must
     * list exactly the zones of MacroZone.progressionOrder(), in that order. Each plan must have
     * planVersion 5, the blueprint's world seed, and be sealed. The ordinal stored for a location
     * is its index within its own zone's list, not a world-wide count. The result is unmodifiable,
     * and Map.copyOf does not keep the LinkedHashMap order, so callers must look entries up by id.
     */
    private static Map<String, V8RegionalReplayAuthority> requireCurrentV8RegionalFleet(
        WorldBlueprintV3 blueprint
    ) {
        List<RegionalSettlementPlan> regionalPlans = blueprint.regionalPlans();
        List<MacroZone> progressionOrder = MacroZone.progressionOrder();
        if (regionalPlans.size() != progressionOrder.size()
            || !regionalPlans.stream().map(RegionalSettlementPlan::zone).toList().equals(progressionOrder)) {
            throw new IllegalStateException("current-v8 replay requires five ordered regional plans");
        }
        LinkedHashMap<String, V8RegionalReplayAuthority> authorities =
            new LinkedHashMap<>();
        for (RegionalSettlementPlan plan : regionalPlans) {
            if (plan.planVersion() != 5
                || plan.worldSeed() != blueprint.worldSeed()
                || !plan.sealed()) {
                throw new IllegalStateException(
                    "current-v8 replay regional plan is not the sealed current authority: "
                        + plan.zone()
                );
            }
            for (int i = 0; i < plan.locations().size(); i++) {
                var location = plan.locations().get(i);
                // Missing local-layout evidence is reported before an unsealed location, because
                // it is checked first.
                var evidence = location.localLayoutEvidence().orElseThrow(
                    () -> new IllegalStateException(
                        "current-v8 replay location lacks local-layout evidence: "
                            + location.id()
                    )
                );
                if (!location.sealed()) {
                    throw new IllegalStateException(
                        "current-v8 replay location is not fully sealed: "
                            + location.id()
                    );
                }
                // put returns the previous value for the id. A non-null result means the same city
                // id appears twice, possibly in different zones.
                if (authorities.put(
                    location.id(),
                    new V8RegionalReplayAuthority(
                        plan.zone(),
                        i,
                        location,
                        evidence
                    )
                ) != null) {
                    throw new IllegalStateException(
                        "current-v8 replay repeats a regional city id: " + location.id()
                    );
                }
            }
        }
        var cityIds = blueprint.cities().stream()
            .map(WorldBlueprintV3.CitySpec::id)
            .collect(Collectors.toSet());
        // The set collapses duplicate city ids, so the size comparison is what rejects repeats in
        // the blueprint's city list.
        if (cityIds.size() != blueprint.cities().size()
            || !authorities.keySet().equals(cityIds)) {
            throw new IllegalStateException(
                "current-v8 replay regional locations and FINAL cities are not bijective"
            );
        }
        return Map.copyOf(authorities);
    }

    /**
     * Rejects a repeated city id, city UUID, settlement UUID or trader UUID across all
     * materializations. Checks run in that order, so the first repeated kind is the one reported.
     * Trader UUIDs are compared only for entries that have a trader. A null list or null element
     * throws NullPointerException.
     */
    static void requireUniqueV8ReplayIds(
        List<WorldBlueprintV3.CityMaterializationSpec> materializations
    ) {
        Objects.requireNonNull(materializations, "current-v8 replay materializations");
        var cityIds = new HashSet<String>();
        var cityUuids = new HashSet<Object>();
        var settlementUuids = new HashSet<String>();
        var traderUuids = new HashSet<Object>();
        for (WorldBlueprintV3.CityMaterializationSpec materialization : materializations) {
            Objects.requireNonNull(materialization, "current-v8 replay materialization");
            if (!cityIds.add(materialization.cityId())) {
                throw new IllegalStateException(
                    "current-v8 replay repeats a city id: "
                        + materialization.cityId()
                );
            }
            if (!cityUuids.add(materialization.cityUuid())) {
                throw new IllegalStateException(
                    "current-v8 replay repeats a city UUID: "
                        + materialization.cityUuid()
                );
            }
            if (!settlementUuids.add(materialization.settlementUuid())) {
                throw new IllegalStateException(
                    "current-v8 replay repeats a settlement UUID: "
                        + materialization.settlementUuid()
                );
            }
            if (materialization.trader() != null
                && !traderUuids.add(materialization.trader().traderUuid())) {
                throw new IllegalStateException(
                    "current-v8 replay repeats a trader UUID: "
                        + materialization.trader().traderUuid()
                );
            }
        }
    }

    private static void requireCurrentV8RegionalBinding(
        long worldSeed,
        WorldBlueprintV3.CitySpec city,
        WorldBlueprintV3.CityMaterializationSpec materialization,
        WorldBlueprintV3CityReplayPayload payload,
        V8RegionalReplayAuthority authority
    ) {
        RegionalSettlementPlan.Location location = authority.location();
        LocalLayoutEvidence evidence = authority.evidence();
        SettlementPlan plan = payload.settlementPlan();
        LocalPlaceGateway gateway = location.gateway().orElseThrow();
        RegionalRouteAnchor anchor = location.routeAnchor().orElseThrow();
        // addExact throws on int overflow instead of producing a wrapped point. For example,
        // centre (100, -40) plus relative (0, 24) gives gateway (100, -16).
        WorldBlueprintV3.Point gatewayPoint = new WorldBlueprintV3.Point(
            Math.addExact(location.center().x(), gateway.relativePoint().x()),
            Math.addExact(location.center().z(), gateway.relativePoint().z())
        );
        // Maps the gateway direction to the blueprint direction by name. The expected entrance
        // takes its axis from that direction, so an entrance with the right point but another axis
        // fails.
        WorldBlueprintV3.Direction outward = switch (gateway.outward()) {
            case NORTH -> WorldBlueprintV3.Direction.NORTH;
            case EAST -> WorldBlueprintV3.Direction.EAST;
            case SOUTH -> WorldBlueprintV3.Direction.SOUTH;
            case WEST -> WorldBlueprintV3.Direction.WEST;
        };
        var entrance = new WorldBlueprintV3.EntranceSpec(
            gatewayPoint,
            outward,
            outward.axis()
        );
        int districtCount = city.districts().size();
        int plotTotal = city.districts().stream()
            .mapToInt(district -> district.plots().size())
            .sum();
        // A primary outpost needs all three conditions: the schedule's ordinal test for this zone,
        // the HAMLET role and the PRIMARY trader role.
        boolean traderRequired = location.traderRole() != RegionalSettlementPlan.TraderRole.NONE;
        boolean primaryOutpost =
            C3RegionalRoleSchedule.isPrimaryOutpostTotalOrdinal(
                5,
                authority.zone(),
                authority.ordinal()
            )
                && location.role() == RegionalSettlementPlan.LocationRole.HAMLET
                && location.traderRole() == RegionalSettlementPlan.TraderRole.PRIMARY;
        // A primary trader outpost is a HAMLET that is sized as TOWN. Every other hamlet is
        // OUTPOST. The switch covers every role, so adding a role fails compilation until it is
        // mapped here.
        SettlementSize expectedSize = primaryOutpost
            ? SettlementSize.TOWN
            : switch (location.role()) {
                case CAPITAL -> SettlementSize.CITY;
                case TRADER_TOWN, SMALL_TOWN, VILLAGE -> SettlementSize.TOWN;
                case HAMLET -> SettlementSize.OUTPOST;
            };
        // The id is derived from the layout seed and the expected size. A wrong size therefore
        // also fails the settlement-id comparisons below.
        UUID settlementId = SettlementPlan.deterministicId(
            evidence.layoutSeed(),
            expectedSize
        );
        WorldBlueprintV3.Point expectedOrigin = new WorldBlueprintV3.Point(
            Math.addExact(location.center().x(), evidence.worldOriginOffset().x()),
            Math.addExact(location.center().z(), evidence.worldOriginOffset().z())
        );
        String planHash = settlementPlanHash(plan);
        String roleNote = "C3 local layout role=" + location.role().serializedName();
        int layoutVariantOrdinal = currentV8LayoutVariantOrdinal(
            evidence.layoutVariant(),
            location,
            districtCount,
            primaryOutpost
        );
        String templateHash = currentV8TemplateHash(
            worldSeed,
            authority,
            layoutVariantOrdinal,
            city
        );
        // Any single mismatch fails the whole city, and the message prints both sides of every
        // compared field. A trader is required exactly when traderRole is not NONE, and then the
        // city must count one trader and the replay must carry one. Only capitals may have the
        // future large-POI socket. The district count must also equal the materialization's
        // layoutVariant.
        if (!location.id().equals(city.id())
            || !location.id().equals(materialization.cityId())
            || authority.zone() != city.zone()
            || !city.center().equals(new WorldBlueprintV3.Point(
                location.center().x(),
                location.center().z()
            ))
            || city.baseY() != location.surfaceY()
            || location.plotCount() != plotTotal
            || plotTotal != plan.buildings().size()
            || plotTotal != materialization.buildings().size()
            || traderRequired != (city.traderCount() == 1)
            || traderRequired != (materialization.trader() != null)
            || city.hasFutureLargePoiSocket()
                != (location.role() == RegionalSettlementPlan.LocationRole.CAPITAL)
            || plan.requestedSize() != expectedSize
            || plan.actualSize() != expectedSize
            || !plan.notes().contains(roleNote)
            || !plan.settlementId().equals(settlementId)
            || !plan.settlementId().toString().equals(materialization.settlementUuid())
            || plan.seed() != evidence.layoutSeed()
            || plan.seed() != materialization.settlementSeed()
            || evidence.layoutVersion() != materialization.layoutVersion()
            || evidence.layoutVersion() != plan.materializedLayoutVersion()
            || evidence.districtCount() != districtCount
            || districtCount != materialization.layoutVariant()
            || districtCount != plan.cityLayout().districts().size()
            || layoutVariantOrdinal < 0
            || !evidence.assetCatalogHash().equals(materialization.assetCatalogHash())
            || !evidence.settlementPlanHash().equals(planHash)
            || !evidence.settlementPlanHash()
                .equals(materialization.settlementPlanHash())
            || !evidence.templateHash().equals(templateHash)
            || !expectedOrigin.equals(materialization.worldOrigin())
            || !entrance.equals(city.officialEntrance())
            || anchor.worldPoint().x() != gatewayPoint.x()
            || anchor.worldPoint().z() != gatewayPoint.z()
            || !evidence.localRoadGraphHash()
                .equals(
                    currentV8LocalRoadGraphHash(
                        city,
                        location.center()
                    )
                )) {
            throw new IllegalStateException(
                "current-v8 FINAL city differs from sealed regional evidence: city="
                    + city.id()
                    + "; world_seed="
                    + worldSeed
                    + "; layout_variant_ordinal="
                    + layoutVariantOrdinal
                    + "; evidence_template_hash="
                    + evidence.templateHash()
                    + "; expected_template_hash="
                    + templateHash
                    + "; evidence_road_hash="
                    + evidence.localRoadGraphHash()
                    + "; expected_road_hash="
                    + currentV8LocalRoadGraphHash(
                        city,
                        location.center()
                    )
                    + "; evidence_plan_hash="
                    + evidence.settlementPlanHash()
                    + "; actual_plan_hash="
                    + planHash
                    + "; expected_origin="
                    + expectedOrigin
                    + "; actual_origin="
                    + materialization.worldOrigin()
                    + "; expected_entrance="
                    + entrance
                    + "; actual_entrance="
                    + city.officialEntrance()
                    + "; expected_size="
                    + expectedSize
                    + "; requested_size="
                    + plan.requestedSize()
                    + "; actual_size="
                    + plan.actualSize()
                    + "; location_id="
                    + location.id()
                    + "; materialization_id="
                    + materialization.cityId()
                    + "; location_center="
                    + location.center()
                    + "; city_center="
                    + city.center()
                    + "; location_y="
                    + location.surfaceY()
                    + "; city_y="
                    + city.baseY()
                    + "; location_plots="
                    + location.plotCount()
                    + "; city_plots="
                    + plotTotal
                    + "; settlement_plots="
                    + plan.plots().size()
                    + "; settlement_buildings="
                    + plan.buildings().size()
                    + "; replay_buildings="
                    + materialization.buildings().size()
                    + "; trader_required="
                    + traderRequired
                    + "; city_traders="
                    + city.traderCount()
                    + "; replay_trader="
                    + (materialization.trader() != null)
                    + "; city_future_socket="
                    + city.hasFutureLargePoiSocket()
                    + "; expected_future_socket="
                    + (location.role() == RegionalSettlementPlan.LocationRole.CAPITAL)
                    + "; expected_role_note="
                    + roleNote
                    + "; settlement_notes="
                    + plan.notes()
                    + "; expected_settlement_id="
                    + settlementId
                    + "; settlement_id="
                    + plan.settlementId()
                    + "; replay_settlement_id="
                    + materialization.settlementUuid()
                    + "; evidence_seed="
                    + evidence.layoutSeed()
                    + "; settlement_seed="
                    + plan.seed()
                    + "; replay_seed="
                    + materialization.settlementSeed()
                    + "; evidence_layout_version="
                    + evidence.layoutVersion()
                    + "; settlement_layout_version="
                    + plan.materializedLayoutVersion()
                    + "; replay_layout_version="
                    + materialization.layoutVersion()
                    + "; evidence_districts="
                    + evidence.districtCount()
                    + "; city_districts="
                    + districtCount
                    + "; replay_layout_variant="
                    + materialization.layoutVariant()
                    + "; settlement_districts="
                    + plan.cityLayout().districts().size()
                    + "; evidence_assets="
                    + evidence.assetCatalogHash()
                    + "; replay_assets="
                    + materialization.assetCatalogHash()
                    + "; route_anchor="
                    + anchor.worldPoint()
                    + "; expected_gateway="
                    + gatewayPoint
            );
        }
        // The envelope and the persisted gateway road heights are checked only after every field
        // comparison above has passed.
        requireC3LocalPlaceEnvelope(location, payload.terrainRegions());
        requirePersistedC3GatewayRoadHeights(
            city.id(),
            city.roadGraph(),
            city.roadGraph(),
            anchor.naturalFirstAirY()
        );
    }

    /**
     * Returns 0 for the exact expected variant string, N for the same string followed by
     * "/fallback_N" with N in 1..31, and -1 for anything else. The caller treats -1 as a mismatch.
     * For example, with 12 plots and 3 districts, ".../plots_12/districts_3/fallback_4" gives 4,
     * while "fallback_0", "fallback_32" or "fallback_x" give -1. layoutVariant must not be null.
     */
    private static int currentV8LayoutVariantOrdinal(
        String layoutVariant,
        RegionalSettlementPlan.Location location,
        int districtCount,
        boolean primaryOutpost
    ) {
        String expectedLayoutVariant =
            "c3/"
                + (primaryOutpost
                    ? "primary_trader_outpost"
                    : location.role().serializedName())
                + "/plots_"
                + location.plotCount()
                + "/districts_"
                + districtCount;
        if (expectedLayoutVariant.equals(layoutVariant)) return 0;
        String fallbackPrefix = expectedLayoutVariant + "/fallback_";
        if (!layoutVariant.startsWith(fallbackPrefix)) return -1;
        try {
            int fallbackOrdinal = Integer.parseInt(
                layoutVariant.substring(fallbackPrefix.length())
            );
            return fallbackOrdinal >= 1 && fallbackOrdinal <= 31
                ? fallbackOrdinal
                : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * The SHA-256 input is the listed fields joined with "|" in a fixed order and encoded as
     * UTF-8. Reordering fields, changing a separator or literal, or changing any field's string
     * form changes every hash, and no sealed evidence would then match. startCapital is true only
     * for a capital in START_FOREST.
     */
    private static String currentV8TemplateHash(
        long worldSeed,
        V8RegionalReplayAuthority authority,
        int layoutVariantOrdinal,
        WorldBlueprintV3.CitySpec city
    ) {
        RegionalSettlementPlan.Location location = authority.location();
        LocalLayoutEvidence evidence = authority.evidence();
        LocalPlaceGateway gateway = location.gateway().orElseThrow();
        boolean startCapital =
            authority.zone() == MacroZone.START_FOREST
                && location.role() == RegionalSettlementPlan.LocationRole.CAPITAL;
        return CityWorldV3Math.sha256((
            evidence.schemaVersion()
                + "|"
                + worldSeed
                + "|"
                + authority.zone().serializedName()
                + "|"
                + authority.ordinal()
                + "|"
                + location.role().serializedName()
                + "|"
                + location.traderRole().serializedName()
                + "|"
                + location.id()
                + "|"
                + evidence.layoutSeed()
                + "|"
                + location.plotCount()
                + "|"
                + layoutVariantOrdinal
                + "|"
                + evidence.districtCount()
                + "|"
                + evidence.layoutVersion()
                + "|"
                + evidence.worldOriginOffset().x()
                + ","
                + evidence.worldOriginOffset().z()
                + "|"
                + evidence.assetCatalogHash()
                + "|"
                + evidence.settlementPlanHash()
                + "|"
                + evidence.localRoadGraphHash()
                + "|"
                + evidence.envelopeHash()
                + "|"
                + gateway.relativePoint().x()
                + ","
                + gateway.relativePoint().z()
                + "|"
                + gateway.outward().serializedName()
                + "|48|"
                + startCapital
                + "|"
                + city.hasFutureLargePoiSocket()
        ).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Gives a hash that depends only on the graph's shape around the place centre, not on where
     * the place sits in the world. For example, a centre-line point (1040, -200) with origin
     * (1000, -256) is hashed as (40, 56). A path with 10 horizontal blocks gets 11 copies of 128
     * in place of its own list. subtractExact throws ArithmeticException instead of wrapping on
     * int overflow.
     */
    private static String currentV8LocalRoadGraphHash(
        WorldBlueprintV3.CitySpec city,
        RegionalSettlementPlan.Point origin
    ) {
        // Paths are hashed relative to the place centre, with the per-path lists replaced by fixed values.
        var roadPaths = city.roadGraph().paths().stream()
            .map(path -> new WorldBlueprintV3.RoadPath(
                path.id(),
                path.fromNodeId(),
                path.toNodeId(),
                path.roadClass(),
                path.widthBlocks(),
                path.materialProfile(),
                path.centerLine().stream()
                    .map(point -> new WorldBlueprintV3.Point(
                        Math.subtractExact(point.x(), origin.x()),
                        Math.subtractExact(point.z(), origin.z())
                    ))
                    .toList(),
                path.technicalStraight(),
                path.plannedStraight(),
                List.of(),
                Collections.nCopies(
                    path.horizontalBlocks() + 1,
                    Math.multiplyExact(64, 2)
                ),
                path.flatRanges()
            ))
            .toList();
        var normalizedGraph = new WorldBlueprintV3.RoadGraphSpec(
            city.roadGraph().planVersion(),
            city.roadGraph().districtNodeIds(),
            city.roadGraph().plotNodeIds(),
            roadPaths
        );
        return CityWorldV3Math.sha256(CityWorldV3Math.canonicalBytes(
            WorldBlueprintV3.RoadGraphSpec.CODEC,
            normalizedGraph
        ));
    }
}

package de.quavero.settlements.runtime.worldgen.v3.plan;
import de.quavero.settlements.runtime.worldgen.SettlementStructureBuilder;
import de.quavero.settlements.runtime.worldgen.terrain.CityPlan;
import de.quavero.settlements.runtime.worldgen.terrain.TerrainRegion;
import de.quavero.settlements.runtime.worldgen.v3.network.LocalLayoutEvidence;
import de.quavero.settlements.runtime.worldgen.v3.network.RegionalSettlementPlan;
import de.quavero.settlements.runtime.worldgen.v3.poi.ExternalPoiConnectionPlan;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class WorldBlueprintV3CityMaterializer {
    public record RestoredPrimaryTraderOutpost(WorldBlueprintV3.PrimaryTraderOutpostSpec authority,
                                               WorldBlueprintV3.CitySpec outpostCity,
                                               int cityBuildIndex,
                                               String dimensionId) {
        /**
         * The outpost must name the very city it is bound to. The build index must be zero or
         * more, and the dimension id must be present and not blank.
         */
        public RestoredPrimaryTraderOutpost {
            authority = Objects.requireNonNull(authority, "restored primary outpost authority");
            outpostCity = Objects.requireNonNull(outpostCity, "restored primary outpost CitySpec");
            if (!authority.identity().outpostCityId().equals(outpostCity.id())
                    || cityBuildIndex < 0 || dimensionId == null || dimensionId.isBlank()) {
                throw new IllegalArgumentException("invalid restored primary outpost binding");
            }
        }
    }

    public record RestoredFleet(WorldBlueprintV3 blueprint,
                               List<CityPlan> cityPlans,
                               List<SettlementStructureBuilder.BuildResult> builds,
                               List<RestoredPrimaryTraderOutpost> primaryTraderOutposts) {
        /**
         * Builds a restored fleet that has no primary trader outposts.
         */
        public RestoredFleet(WorldBlueprintV3 blueprint,
                             List<CityPlan> cityPlans,
                             List<SettlementStructureBuilder.BuildResult> builds) {
            this(blueprint, cityPlans, builds, List.of());
        }

        /**
         * List.copyOf throws NullPointerException on a null list or a null element. Only the
         * outpost list tolerates null, which is read as empty.
         */
        public RestoredFleet {
            cityPlans = List.copyOf(cityPlans);
            builds = List.copyOf(builds);
            primaryTraderOutposts = primaryTraderOutposts == null
                    ? List.of()
                    : List.copyOf(primaryTraderOutposts);
        }
    }

    /**
     * Carries a rejection reason alongside the message. The reason may never be null.
     */
    private static final class C3SiteMaterializationFailure extends IllegalStateException {
        private final C3FleetMaterializationRejection.Reason reason;

        private C3SiteMaterializationFailure(C3FleetMaterializationRejection.Reason reason, String message) {
            this(reason, message, null);
        }

        private C3SiteMaterializationFailure(C3FleetMaterializationRejection.Reason reason,
                                             String message,
                                             Throwable cause) {
            super(message, cause);
            this.reason = Objects.requireNonNull(reason, "C3 site rejection reason");
        }

        private C3FleetMaterializationRejection.Reason reason() {
            return reason;
        }
    }

    public record PreparedFleet(WorldBlueprintV3 planning,
                                List<WorldBlueprintV3.CitySpec> cities,
                                List<WorldBlueprintV3.CityMaterializationSpec> replay,
                                List<CityPlan> cityPlans,
                                List<SettlementStructureBuilder.BuildResult> builds,
                                List<WorldBlueprintV3.BridgeSpec> bridges,
                                int evaluatedLayoutVariants,
                                List<WorldBlueprintV3.PrimaryTraderOutpostSpec> primaryTraderOutposts,
                                WorldBlueprintV3 routingBlueprint) {
        public PreparedFleet {
            planning = Objects.requireNonNull(planning, "V3 prepared planning blueprint");
            cities = List.copyOf(cities);
            replay = List.copyOf(replay);
            cityPlans = List.copyOf(cityPlans);
            builds = List.copyOf(builds);
            bridges = List.copyOf(bridges);
            primaryTraderOutposts = primaryTraderOutposts == null
                    ? List.of() : List.copyOf(primaryTraderOutposts);
            routingBlueprint = Objects.requireNonNull(routingBlueprint, "V3 prepared routing blueprint");
            int expected = planning.cities().size();
            // A plan without regional plans must hold exactly 5 cities. With regional plans the
            // fleet must hold 35 to 75 cities inclusive. Either way at least one city exists, so
            // the later calls to getFirst() never see an empty list.
            boolean expectedCount = planning.regionalPlans().isEmpty()
                    ? expected == 5
                    : expected >= 35 && expected <= 75;
            // Every per-city list must have one entry per planning city. At least one layout
            // variant must have been evaluated for each city, so 40 cities need
            // evaluatedLayoutVariants of 40 or more.
            if (!expectedCount
                    || cities.size() != expected
                    || replay.size() != expected
                    || cityPlans.size() != expected
                    || builds.size() != expected
                    || evaluatedLayoutVariants < expected) {
                throw new IllegalArgumentException("V3 prepared fleet must be atomically complete");
            }
            // Runs last, after the lists are copied, so the routing check sees the same immutable
            // lists the record stores.
            requireRoutingBlueprint(planning, cities, bridges, routingBlueprint);
        }

        /**
         * Derives the routing blueprint from the planning blueprint and records no outpost
         * receipts.
         */
        public PreparedFleet(WorldBlueprintV3 planning,
                             List<WorldBlueprintV3.CitySpec> cities,
                             List<WorldBlueprintV3.CityMaterializationSpec> replay,
                             List<CityPlan> cityPlans,
                             List<SettlementStructureBuilder.BuildResult> builds,
                             List<WorldBlueprintV3.BridgeSpec> bridges,
                             int evaluatedLayoutVariants) {
            this(planning, cities, replay, cityPlans, builds, bridges, evaluatedLayoutVariants,
                    List.of(), createRoutingBlueprint(planning, cities, bridges));
        }

        public PreparedFleet(WorldBlueprintV3 planning,
                             List<WorldBlueprintV3.CitySpec> cities,
                             List<WorldBlueprintV3.CityMaterializationSpec> replay,
                             List<CityPlan> cityPlans,
                             List<SettlementStructureBuilder.BuildResult> builds,
                             List<WorldBlueprintV3.BridgeSpec> bridges,
                             int evaluatedLayoutVariants,
                             WorldBlueprintV3 routingBlueprint) {
            this(planning, cities, replay, cityPlans, builds, bridges, evaluatedLayoutVariants,
                    List.of(), routingBlueprint);
        }

        public WorldBlueprintV3 finish(ExternalPoiConnectionPlan plan) {
            // Once drafts exist, finishing needs one outpost receipt for each MacroZone constant.
            // A plan without drafts may finish with any number of receipts, including none.
            if (!planning.primaryTraderOutpostDrafts().isEmpty()
                    && primaryTraderOutposts.size() != MacroZone.values().length) {
                throw new IllegalStateException("current C3 finish requires five exact primary-outpost receipts");
            }
            // The spawn always comes from the first city, so the order of cities decides where
            // players start.
            WorldBlueprintV3.SpawnSpec spawn = spawn(cities.getFirst());
            // Only the topology attempts and the evaluated variant count carry over. The eight
            // remaining counters start at zero in the final diagnostics.
            WorldBlueprintV3.Diagnostics diagnostics = new WorldBlueprintV3.Diagnostics(
                    planning.diagnostics().topologyAttempts(),
                    evaluatedLayoutVariants,
                    0, 0, 0, 0, 0, 0, 0, 0
            );
            WorldBlueprintV3 finalBlueprint = planning.finalizeFleet(
                    cities, replay, spawn, bridges, plan, diagnostics, primaryTraderOutposts
            );
            // Both the planning blueprint and the derived routing blueprint must accept the
            // result. A routing blueprint that has drifted therefore blocks finishing, even when
            // planning alone would allow it.
            if (!planning.canFinalizeTo(finalBlueprint)
                    || !routingBlueprint.canFinalizeTo(finalBlueprint)) {
                throw new IllegalStateException("prepared V3 fleet is not the sole legal sealed-to-final transition");
            }
            return finalBlueprint;
        }

        /**
         * Returns a new fleet whose planning blueprint is the completed one. The cities, builds
         * and receipts carry over unchanged.
         */
        public PreparedFleet withCompletedRegionalRouting(WorldBlueprintV3 requiredRouteBlueprint,
                                                          WorldBlueprintV3 completedRouting) {
            WorldBlueprintV3 requiredRoute = Objects.requireNonNull(
                    requiredRouteBlueprint, "required-route C3 planning blueprint");
            WorldBlueprintV3 completed = Objects.requireNonNull(
                    completedRouting, "completed-routing C3 planning blueprint");
            // Accepts the same instance or an equal blueprint, so an equal copy of the
            // required-route blueprint is also accepted.
            if (planning != requiredRoute && !planning.equals(requiredRoute)) {
                throw new IllegalArgumentException("prepared C3 fleet belongs to another required-route blueprint");
            }
            // The shape check runs before the routing blueprint is rebuilt. This way a completed
            // blueprint that changed anything besides regional road graphs is rejected first.
            requireOnlyRegionalRoadGraphsDiffer(requiredRoute, completed);
            // Routing is rebuilt from the completed blueprint rather than reused. The constructor
            // then checks it against the completed regional plans.
            WorldBlueprintV3 refreshedRouting = createRoutingBlueprint(completed, cities, bridges);
            if (!completed.canRefinePlanningTo(refreshedRouting)) {
                throw new IllegalStateException("completed C3 routing blueprint lacks refinement authority");
            }
            return new PreparedFleet(completed, cities, replay, cityPlans, builds, bridges,
                    evaluatedLayoutVariants, primaryTraderOutposts, refreshedRouting);
        }

        private static WorldBlueprintV3 createRoutingBlueprint(
                WorldBlueprintV3 planning,
                List<WorldBlueprintV3.CitySpec> cities,
                List<WorldBlueprintV3.BridgeSpec> bridges) {
            planning = Objects.requireNonNull(planning, "V3 prepared planning blueprint");
            cities = Objects.requireNonNull(cities, "V3 prepared cities");
            bridges = Objects.requireNonNull(bridges, "V3 prepared bridges");
            // The routing copy of each city carries the planning earthwork in place of its own.
            // Its spawn is derived from the first city.
            return planning.refinePlanningFleet(
                    cities.stream()
                            .map(city -> city.withEarthwork(WorldBlueprintV3.EarthworkSpec.planning()))
                            .toList(),
                    spawn(cities.getFirst()),
                    bridges
            );
        }

        private static void requireRoutingBlueprint(
                WorldBlueprintV3 planning,
                List<WorldBlueprintV3.CitySpec> cities,
                List<WorldBlueprintV3.BridgeSpec> bridges,
                WorldBlueprintV3 routing) {
            WorldBlueprintV3.EarthworkSpec planningEarthwork = WorldBlueprintV3.EarthworkSpec.planning();
            boolean sameCities = routing.cities().size() == cities.size();
            // Cities are compared by position, so a reordered but otherwise equal list fails.
            for (int index = 0; sameCities && index < cities.size(); index++) {
                sameCities = sameRoutingCity(cities.get(index), routing.cities().get(index), planningEarthwork);
            }
            if (!planning.canRefinePlanningTo(routing)
                    || routing.stage() != WorldBlueprintV3.BlueprintStage.PLANNING
                    || !sameCities
                    || !routing.regionalPlans().equals(planning.regionalPlans())
                    || !routing.cityMaterializations().isEmpty()
                    || !routing.startSpawn().equals(spawn(cities.getFirst()))
                    || !routing.bridges().equals(bridges)
                    || !routing.externalPoiConnections().equals(planning.externalPoiConnections())
                    || !routing.diagnostics().equals(planning.diagnostics())) {
                throw new IllegalStateException("prepared V3 routing blueprint drifted from its sealed authority");
            }
        }

        private static boolean sameRoutingCity(WorldBlueprintV3.CitySpec planning,
                                               WorldBlueprintV3.CitySpec routing,
                                               WorldBlueprintV3.EarthworkSpec planningEarthwork) {
            // Earthwork is not compared with the prepared city's earthwork. The routing city must
            // carry the planning earthwork instead, so prepared cities may hold real earthwork.
            return planning.id().equals(routing.id())
                    && planning.zone() == routing.zone()
                    && planning.center().equals(routing.center())
                    && planning.baseY() == routing.baseY()
                    && planning.districts().equals(routing.districts())
                    && planning.roadGraph().equals(routing.roadGraph())
                    && planning.officialEntrance().equals(routing.officialEntrance())
                    && planning.builtBounds().equals(routing.builtBounds())
                    && planning.protectedBounds().equals(routing.protectedBounds())
                    && routing.earthwork().equals(planningEarthwork)
                    && planning.traderCount() == routing.traderCount()
                    && planning.hasFutureLargePoiSocket() == routing.hasFutureLargePoiSocket();
        }

        private static void requireOnlyRegionalRoadGraphsDiffer(
                WorldBlueprintV3 planning,
                WorldBlueprintV3 completed) {
            // Every top-level field must match. Regional plans must also be non-empty and equal in
            // count, so a fleet without regional plans can never take this path.
            boolean same = planning.schemaVersion() == completed.schemaVersion()
                    && planning.blueprintId().equals(completed.blueprintId())
                    && planning.versions().equals(completed.versions())
                    && planning.worldSeed() == completed.worldSeed()
                    && planning.progressionHash().equals(completed.progressionHash())
                    && planning.settingsHash().equals(completed.settingsHash())
                    && planning.stage() == completed.stage()
                    && planning.zoneTopology().equals(completed.zoneTopology())
                    && planning.landWaterTopology().equals(completed.landWaterTopology())
                    && planning.cities().equals(completed.cities())
                    && planning.primaryTraderOutpostDrafts()
                    .equals(completed.primaryTraderOutpostDrafts())
                    && planning.primaryTraderOutposts()
                    .equals(completed.primaryTraderOutposts())
                    && planning.settlementFleet().capacityAuthority()
                    .equals(completed.settlementFleet().capacityAuthority())
                    && planning.cityMaterializations().equals(completed.cityMaterializations())
                    && planning.startSpawn().equals(completed.startSpawn())
                    && planning.hydrology().equals(completed.hydrology())
                    && planning.bridges().equals(completed.bridges())
                    && planning.externalPoiConnections().equals(completed.externalPoiConnections())
                    && planning.diagnostics().equals(completed.diagnostics())
                    && planning.regionalPlans().size() == completed.regionalPlans().size()
                    && !planning.regionalPlans().isEmpty();
            if (!same) {
                throw new IllegalArgumentException("completed C3 planning may only change regional road graphs");
            }
            // Regional plans are paired by index, so their order must be preserved.
            for (int index = 0; index < planning.regionalPlans().size(); index++) {
                requireOnlyRegionalRoadGraphDiffers(
                        planning.regionalPlans().get(index), completed.regionalPlans().get(index));
            }
        }

        private static void requireOnlyRegionalRoadGraphDiffers(
                RegionalSettlementPlan before,
                RegionalSettlementPlan after) {
            boolean samePlan = before.planVersion() == after.planVersion()
                    && before.worldSeed() == after.worldSeed()
                    && before.zone() == after.zone()
                    && before.analyticalGridStepBlocks() == after.analyticalGridStepBlocks()
                    && before.usableAreaBlocks() == after.usableAreaBlocks()
                    && before.zonalCapacity() == after.zonalCapacity()
                    && before.locations().equals(after.locations())
                    && before.maximumUnservedDistanceBlocks()
                    == after.maximumUnservedDistanceBlocks()
                    && before.diagnostics().equals(after.diagnostics());
            RegionalSettlementPlan.RegionalRoadGraph beforeGraph = before.regionalRoadGraph();
            RegionalSettlementPlan.RegionalRoadGraph afterGraph = after.regionalRoadGraph();
            // Loop edges are set aside first. The remaining edges of the completed graph must
            // match the earlier edges one for one and in the same order.
            List<RegionalSettlementPlan.RegionalRoadEdge> afterEdges = afterGraph.edges().stream()
                    .filter(edge -> !edge.loop()).toList();
            boolean sameEdges = beforeGraph.edges().size() == afterEdges.size();
            for (int edgeIndex = 0; sameEdges && edgeIndex < beforeGraph.edges().size(); edgeIndex++) {
                sameEdges = sameRegionalRoadEdgeIgnoringRouteType(
                        beforeGraph.edges().get(edgeIndex), afterEdges.get(edgeIndex));
            }
            // The earlier graph must contain no loops at all. Budgets must stay equal, while the
            // used counters and the per-route expansion limit may only stay the same or grow.
            boolean sameGraph = beforeGraph.loopCount() == 0
                    && beforeGraph.edges().stream().noneMatch(RegionalSettlementPlan.RegionalRoadEdge::loop)
                    && sameEdges
                    && beforeGraph.candidateK() == afterGraph.candidateK()
                    && beforeGraph.routingGridStepBlocks() == afterGraph.routingGridStepBlocks()
                    && beforeGraph.pavedCenterlineBlocksBudget() == afterGraph.pavedCenterlineBlocksBudget()
                    && beforeGraph.trailCenterlineBlocksBudget() == afterGraph.trailCenterlineBlocksBudget()
                    && beforeGraph.exactRoutesBudget() == afterGraph.exactRoutesBudget()
                    && beforeGraph.maximumAStarExpansionsPerRoute()
                    <= afterGraph.maximumAStarExpansionsPerRoute()
                    && beforeGraph.totalAStarExpansionsBudget()
                    == afterGraph.totalAStarExpansionsBudget()
                    && beforeGraph.exactRoutesUsed() <= afterGraph.exactRoutesUsed()
                    && beforeGraph.totalAStarExpansionsUsed()
                    <= afterGraph.totalAStarExpansionsUsed();
            // Math.addExact throws ArithmeticException on overflow instead of wrapping.
            long addedLoopLength = 0L;
            for (RegionalSettlementPlan.RegionalRoadEdge loop : afterGraph.edges()) {
                if (loop.loop()) {
                    addedLoopLength = Math.addExact(addedLoopLength, loop.centerlineLengthBlocks());
                }
            }
            // Used centerline length may only grow by the length of the added loop edges.
            long beforeLength = Math.addExact(
                    (long) beforeGraph.pavedCenterlineBlocksUsed(), (long) beforeGraph.trailCenterlineBlocksUsed());
            // Example: before, paved 100 and trail 50 give 150. With added loops of 30 and 20, the
            // paved and trail lengths used afterward must sum to exactly 200.
            boolean sameLength = Math.addExact(
                    (long) afterGraph.pavedCenterlineBlocksUsed(), (long) afterGraph.trailCenterlineBlocksUsed())
                    == Math.addExact(beforeLength, addedLoopLength);
            if (!samePlan || !sameGraph || !sameLength) {
                throw new IllegalArgumentException(
                        "completed C3 planning changed more than optional regional routing");
            }
        }

        /**
         * Route type is not among the compared fields, so an edge may change route type and still
         * count as the same edge. Either edge being a loop makes them unequal.
         */
        private static boolean sameRegionalRoadEdgeIgnoringRouteType(
                RegionalSettlementPlan.RegionalRoadEdge before,
                RegionalSettlementPlan.RegionalRoadEdge afterTree) {
            return before.fromLocationId().equals(afterTree.fromLocationId())
                    && before.toLocationId().equals(afterTree.toLocationId())
                    && before.controlPoints().equals(afterTree.controlPoints())
                    && before.naturalFirstAirY().equals(afterTree.naturalFirstAirY())
                    && before.centerlineLengthBlocks() == afterTree.centerlineLengthBlocks()
                    && !before.loop()
                    && !afterTree.loop()
                    && before.detourFactorPermille() == afterTree.detourFactorPermille();
        }

        /**
         * The spawn point lies 50 blocks outward from the official entrance. For example, entrance
         * (100, 200) with outward step (1, 0) gives (150, 200).
         */
        private static WorldBlueprintV3.SpawnSpec spawn(WorldBlueprintV3.CitySpec city) {
            WorldBlueprintV3.Direction outward = city.officialEntrance().outward();
            WorldBlueprintV3.Point entrance = city.officialEntrance().point();
            return new WorldBlueprintV3.SpawnSpec(
                    city.id(),
                    new WorldBlueprintV3.Point(
                            entrance.x() + outward.stepX() * 50,
                            entrance.z() + outward.stepZ() * 50
                    ),
                    outward.axis(),
                    50, 3, 3, 2, true, true, true
            );
        }
    }

    private record MaterializedCity(WorldBlueprintV3.CitySpec citySpec,
                                    WorldBlueprintV3.CityMaterializationSpec replay,
                                    CityPlan cityPlan,
                                    SettlementStructureBuilder.BuildResult build,
                                    List<WorldBlueprintV3.BridgeSpec> bridges) {
        /**
         * Copied so that later changes to the caller's list do not reach the record.
         */
        private MaterializedCity {
            bridges = List.copyOf(bridges);
        }
    }

    private record C3TemplateReplay(RegionalSettlementPlan plan,
                                    RegionalSettlementPlan.Location location,
                                    int ordinal,
                                    LocalLayoutEvidence evidence,
                                    C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template) {
        private C3TemplateReplay {
            Objects.requireNonNull(plan, "C3 replay regional plan");
            Objects.requireNonNull(location, "C3 replay location");
            Objects.requireNonNull(evidence, "C3 replay layout evidence");
            Objects.requireNonNull(template, "C3 replay local template");
            // The ordinal must point at this very location object. An equal but distinct location
            // fails the reference comparison. The template must also be built from the same
            // evidence.
            if (ordinal < 0 || ordinal >= plan.locations().size()
                    || plan.locations().get(ordinal) != location
                    || !template.evidence().equals(evidence)) {
                throw new IllegalArgumentException("invalid C3 sealed template replay");
            }
        }

        /**
         * The world origin is the location center plus the evidence offset. Math.addExact throws
         * instead of wrapping on overflow.
         */
        private WorldBlueprintV3.Point worldOrigin() {
            return new WorldBlueprintV3.Point(
                    Math.addExact(location.center().x(), evidence.worldOriginOffset().x()),
                    Math.addExact(location.center().z(), evidence.worldOriginOffset().z())
            );
        }
    }

    private record V8RegionalReplayAuthority(MacroZone zone,
                                             int ordinal,
                                             RegionalSettlementPlan.Location location,
                                             LocalLayoutEvidence evidence) {
        private V8RegionalReplayAuthority {
            Objects.requireNonNull(zone, "v8 replay regional zone");
            Objects.requireNonNull(location, "v8 replay regional location");
            Objects.requireNonNull(evidence, "v8 replay regional evidence");
            // Only the ordinal's sign is checked here, because no plan is present to bound it from
            // above.
            if (ordinal < 0) {
                throw new IllegalArgumentException("negative v8 regional location ordinal");
            }
        }
    }

    record RoadBuild(WorldBlueprintV3.RoadGraphSpec graph,
                     WorldBlueprintV3.EntranceSpec entrance,
                     WorldBlueprintV3.Bounds builtBounds,
                     Map<String, WorldBlueprintV3.Point> plotEntrances,
                     List<WorldBlueprintV3.BridgeSpec> bridges) {
        /**
         * Copied so that later changes to the caller's list do not reach the record.
         */
        RoadBuild {
            bridges = List.copyOf(bridges);
        }
    }

    private record BridgeCandidate(int pathIndex,
                                   WorldBlueprintV3.RoadPath path,
                                   WorldBlueprintV3.Point start,
                                   WorldBlueprintV3.Point end,
                                   int lengthBlocks) {
    }

    record DistrictRange(int minimum, int maximum) {
        DistrictRange {
            // Both bounds lie within 1 to 12 inclusive, and a range of a single value such as 3 to
            // 3 is allowed.
            if (minimum < 1 || maximum < minimum || maximum > 12) {
                throw new IllegalArgumentException("invalid C3 district range");
            }
        }
    }

    record LocalRoadFootprintSegment(WorldBlueprintV3.RoadPath path,
                                        int segmentIndex,
                                        TerrainRegion.Rect bounds) {
        LocalRoadFootprintSegment {
            Objects.requireNonNull(path, "C3 local road footprint path");
            Objects.requireNonNull(bounds, "C3 local road footprint bounds");
            // The index must lie in 1 to size minus 1. A center line with fewer than two points
            // therefore admits no segment.
            if (segmentIndex < 1 || segmentIndex >= path.centerLine().size()) {
                throw new IllegalArgumentException("invalid C3 local road footprint segment");
            }
        }
    }

}

/*
 * Runs one of a fixed set of road-planning scenarios as a game test. Most scenarios build a small
 * hand-made road graph, synthetic building assets and plots around it. They then call
 * RoadNetworkPlanner with a fixed seed and the shared PROFILE, and check the result with
 * RoadNetworkAudit plus checks specific to that scenario. One scenario instead feeds a height map
 * to CitySurfaceHeightNormalizer. The static helpers build graphs (line, radial, fixed detour),
 * assets, placements and per-lot asset copies, and a breadth-first search tests reachability on
 * the resolved graph. Each check that fails throws from the helper's assertions and fails the
 * test.
 */
package de.quavero.settlements.runtime.gametest;

import de.calsator.world.port211.gametest.BuiltinTestFunctions;
import de.calsator.world.port211.gametest.FunctionGameTestInstance;
import de.calsator.world.port211.gametest.TestData;
import de.calsator.world.port211.gametest.TestEnvironmentDefinition;
import de.quavero.settlements.common.model.BuildingCategory;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.runtime.asset.RuntimeBuildingAsset;
import de.quavero.settlements.runtime.planner.BuildingPlacement;
import de.quavero.settlements.runtime.planner.BuildingRoadConnector;
import de.quavero.settlements.runtime.planner.CardinalDirection;
import de.quavero.settlements.runtime.planner.GridPos;
import de.quavero.settlements.runtime.planner.Plot;
import de.quavero.settlements.runtime.planner.RoadGraph;
import de.quavero.settlements.runtime.planner.RoadNetworkAudit;
import de.quavero.settlements.runtime.planner.RoadNetworkPlan;
import de.quavero.settlements.runtime.planner.RoadNetworkPlanner;
import de.quavero.settlements.runtime.worldgen.PlacementGeometry;
import de.quavero.settlements.runtime.worldgen.terrain.CityFootprint;
import de.quavero.settlements.runtime.worldgen.terrain.CitySurfaceHeightNormalizer;
import de.quavero.settlements.runtime.worldgen.terrain.TerrainRegion;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestHelper;

final class RoadNetworkScenarioGameTestInstance extends FunctionGameTestInstance {

    /**
     * Road profile shared by every scenario; building() stamps its profileId into each connector,
     * and every plan call and audit gets this same profile, so assets and planner always agree.
     * Only gridCellSize() and profileId() are read in this class.
     */
    private static final RoadModels.RoadProfile PROFILE = new RoadModels.RoadProfile(
            "gametest_road_16", 16, 6, 2, 2, 1, 0, 2, 3);

    /**
     * Chosen once per test instance; run() uses it to pick which scenario method to execute.
     */
    private final Scenario scenario;

    RoadNetworkScenarioGameTestInstance(TestData<Holder<TestEnvironmentDefinition<?>>> definition, Scenario scenario) {
        // The real checks come from run(), which this class overrides, not from the function
        // passed up here.
        super(BuiltinTestFunctions.ALWAYS_PASS, definition);
        this.scenario = scenario;
    }

    @Override
    public void run(GameTestHelper helper) {
        // succeedIf passes the test when the lambda returns normally, so an assertion that throws
        // inside any scenario method fails it.
        helper.succeedIf(() -> {
            // A switch statement over an enum need not be exhaustive, so a Scenario constant
            // without a case here would run no checks and still pass; add a case for every new
            // constant.
            switch (scenario) {
                case SINGLE_HOUSE -> singleHouse(helper);
                case SHARED_SECONDARY_ROAD -> sharedSecondaryRoad(helper);
                case ROTATION_AND_MIRROR -> rotationAndMirror(helper);
                case TRADER_AND_RALLY -> traderAndRally(helper);
                case MULTIPLE_CHUNK_BOUNDARIES -> multipleChunkBoundaries(helper);
                case T_JUNCTION -> tJunction(helper);
                case CROSS_JUNCTION -> crossJunction(helper);
                case PLANNED_TURNAROUND -> plannedTurnaround(helper);
                case DIFFERENT_LOT_HEIGHTS -> differentLotHeights(helper);
                case OBSTACLE_ROUTING -> obstacleRouting(helper);
                case AT_LEAST_25_BUILDINGS -> atLeastTwentyFiveBuildings(helper);
                case FUTURE_EXPORTED_CONNECTOR -> futureExportedConnector(helper);
            }
        });
    }

    /**
     * Smallest case: one isolated road cell with no connections and one house, which must produce
     * exactly one access bound to the authored connector id.
     */
    private static void singleHouse(GameTestHelper helper) {
        RoadGraph graph = new RoadGraph(Map.of(new GridPos(0, 0), Set.of()));
        RuntimeBuildingAsset asset = building("gametest:single_house", BuildingCategory.RESIDENTIAL_SMALL,
                false, false, true, 3, "sidewalk", "single_front_door");
        // Approach WEST puts the plot on the west neighbour of (0, 0) facing east, so the asset's
        // east-side connector points at the road cell.
        BuildingPlacement placement = placementForRoadCell(asset, "single_plot", new GridPos(0, 0),
                CardinalDirection.WEST);

        RoadNetworkPlanner.PlanningResult result = new RoadNetworkPlanner()
                .plan(11L, graph, List.of(placement), List.of(asset), PROFILE);
        assertValid(helper, graph, result, List.of(placement), List.of(asset));
        helper.assertValueEqual(result.network().accessSegments().size(), 1,
                "single house needs exactly one finalized access");
        helper.assertValueEqual(result.network().accessSegments().getFirst().connectorId(),
                "single_front_door", "single house exact connector id");
    }

    /**
     * Two houses share the north branch tip from different sides, and two more sit on the east and
     * west tips, so the network spans the whole radial graph.
     */
    private static void sharedSecondaryRoad(GameTestHelper helper) {
        RoadGraph graph = radialGraph(Map.of(
                CardinalDirection.NORTH, 2,
                CardinalDirection.EAST, 2,
                CardinalDirection.WEST, 2));
        RuntimeBuildingAsset asset = building("gametest:shared_house", BuildingCategory.RESIDENTIAL_SMALL,
                false, false, true, 3, "sidewalk", "shared_front_door");
        // Tip of the two-cell NORTH branch of the radial graph; both shared plots hang off this
        // one road cell.
        GridPos shared = new GridPos(0, -2);
        // Each plot gets its own asset copy, so the four placements are planned as four separate
        // buildings even though they use one template.
        DistinctFixture fixture = distinctFixture(asset, List.of(
                placementForRoadCell(asset, "shared_north_plot", shared, CardinalDirection.NORTH),
                placementForRoadCell(asset, "shared_east_plot", shared, CardinalDirection.EAST),
                placementForRoadCell(asset, "west_support_plot", new GridPos(-2, 0), CardinalDirection.WEST),
                placementForRoadCell(asset, "east_support_plot", new GridPos(2, 0), CardinalDirection.EAST)));
        List<BuildingPlacement> placements = fixture.placements();

        RoadNetworkPlanner planner = new RoadNetworkPlanner();
        RoadNetworkPlanner.PlanningResult secondary = null;
        // Road classes depend on the seed, so seeds 0 to 255 are tried in order and the first one
        // that marks the shared cell SECONDARY is kept; the search is deterministic, so the same
        // seed wins on every run.
        for (long seed = 0L; seed < 256L; seed++) {
            RoadNetworkPlanner.PlanningResult candidate = planner.plan(
                    seed, graph, placements, fixture.assets(), PROFILE);
            // Classification is looked up on the planner's output map, not on the input graph,
            // which has no road classes.
            if (candidate.network().cellClasses().get(shared) == RoadNetworkPlan.RoadClass.SECONDARY) {
                secondary = candidate;
                break;
            }
        }
        // This must come before assertValid, which would dereference a null result if no seed
        // matched.
        helper.assertTrue(secondary != null,
                "a deterministic seed must classify the shared branch as a secondary road");
        assertValid(helper, graph, secondary, placements, fixture.assets());
        // Access segments landing on the shared cell; exactly the two shared plots are expected,
        // the support plots use other cells.
        List<RoadNetworkPlan.AccessSegment> shareholders = secondary.network().accessSegments().stream()
                .filter(segment -> segment.roadCell().equals(shared)).toList();
        helper.assertValueEqual(shareholders.size(), 2,
                "two houses must reuse one secondary public-road cell");
        helper.assertValueEqual(shareholders.stream().map(
                        RoadNetworkPlan.AccessSegment::roadCell).distinct().count(), 1L,
                "shared secondary road must not be duplicated per building");
    }

    /**
     * Proves that the planner keeps the connector's exact block after each of the four quarter
     * rotations, with and without mirroring, by recomputing it independently and comparing.
     */
    private static void rotationAndMirror(GameTestHelper helper) {
        RoadGraph graph = new RoadGraph(Map.of(new GridPos(0, 0), Set.of()));
        RuntimeBuildingAsset asset = building("gametest:transform_house", BuildingCategory.RESIDENTIAL_SMALL,
                false, false, true, 3, "sidewalk", "transform_front_door");
        Set<RoadNetworkPlan.BlockPoint> connectors = new HashSet<>();
        RoadNetworkPlanner planner = new RoadNetworkPlanner();
        // Eight combinations in total: two mirror states times the four QuarterRotation values.
        for (boolean mirror : List.of(false, true)) {
            for (Geometry.QuarterRotation rotation : Geometry.QuarterRotation.values()) {
                // Side the east-facing connector ends up on after this transform; the plot is then
                // placed so that side faces the road.
                CardinalDirection direction = asset.roadConnector().transform(rotation, mirror).side();
                // Stepping opposite to the connector side from the single road cell (0, 0) gives
                // the plot cell, so the connector faces back toward (0, 0). For example a
                // connector turned to face NORTH puts the plot south of the road.
                GridPos road = new GridPos(0, 0).offset(direction.opposite());
                // The plot faces the connector side, and the placement seed matches the plan seed
                // of 19.
                BuildingPlacement placement = new BuildingPlacement(asset.id(), new Plot(
                        "transform_" + mirror + "_" + rotation.name(), road, direction, 16, 16),
                        rotation, mirror, 19L);
                RoadNetworkPlanner.PlanningResult result = planner.plan(
                        19L, graph, List.of(placement), List.of(asset), PROFILE);
                assertValid(helper, graph, result, List.of(placement), List.of(asset));

                // Recomputes the connector outside the planner: the building origin is derived
                // from the plot cell's block corner (cell coordinate times grid cell size, y 0),
                // then the connector is transformed with the same rotation and mirror.
                BuildingRoadConnector.Transformed transformed = asset.resolveRoadConnector(
                        PlacementGeometry.roadAdjacentBuildingOrigin(
                                road.x() * PROFILE.gridCellSize(), 0, road.z() * PROFILE.gridCellSize(),
                                PROFILE.gridCellSize(), asset, placement, PROFILE),
                        rotation, mirror);
                // Expected connector block: transformed x and z, with y taken from the road
                // surface height rather than the raw connector y.
                RoadNetworkPlan.BlockPoint exact = new RoadNetworkPlan.BlockPoint(
                        transformed.position().x(), transformed.roadSurfaceY(),
                        transformed.position().z());
                RoadNetworkPlan.AccessSegment access = result.network().accessSegments().getFirst();
                helper.assertValueEqual(access.connector(), exact,
                        "rotation/mirror must retain the exact transformed connector");
                // Matching coordinates is not enough; some paved rectangle of the access must also
                // cover the connector's x/z column.
                helper.assertTrue(access.surfaceRectangles().stream().anyMatch(rectangle ->
                                rectangle.contains(exact.x(), exact.z())),
                        "rotation/mirror access must physically reach the connector");
                connectors.add(exact);
            }
        }
        // The connector sits off-centre on its face (z 2 in bounds spanning z -3 to 4), so every
        // transform yields a different block and the set must reach 8; a symmetric connector would
        // collapse entries.
        helper.assertValueEqual(connectors.size(), 8,
                "asymmetric connector must prove all four rotations with and without mirroring");
    }

    /**
     * A trader asset with rally, trader and mission flags set must keep all of those terminal
     * roles on its single access.
     */
    private static void traderAndRally(GameTestHelper helper) {
        RoadGraph graph = new RoadGraph(Map.of(new GridPos(0, 0), Set.of()));
        // Flags in order are rally, trader, mission; width 3 and category "roadway" go into the
        // connector.
        RuntimeBuildingAsset asset = building("gametest:trader_rally", BuildingCategory.TRADER,
                true, true, true, 3, "roadway", "trader_public_door");
        BuildingPlacement placement = placementForRoadCell(asset, "trader_plot", new GridPos(0, 0), CardinalDirection.WEST);

        RoadNetworkPlanner.PlanningResult result = new RoadNetworkPlanner()
                .plan(41L, graph, List.of(placement), List.of(asset), PROFILE);
        assertValid(helper, graph, result, List.of(placement), List.of(asset));
        RoadNetworkPlan.AccessSegment access = result.network().accessSegments().getFirst();
        // containsAll only requires these roles to be present; further roles on the access would
        // not fail this check.
        helper.assertTrue(access.terminalRoles().containsAll(Set.of(
                        RoadNetworkPlan.TerminalRole.BUILDING,
                        RoadNetworkPlan.TerminalRole.TRADER,
                        RoadNetworkPlan.TerminalRole.RALLY_POINT,
                        RoadNetworkPlan.TerminalRole.MISSION_POI,
                        RoadNetworkPlan.TerminalRole.PUBLIC_BUILDING)),
                "trader access must retain trader, rally, mission and public terminal roles");
    }

    /**
     * Eight road cells in one row, from x -3 to 4, with houses at both ends, checked in chunk
     * units of 16 blocks.
     */
    private static void multipleChunkBoundaries(GameTestHelper helper) {
        // Cells at x -3 to 4 give eight cells and seven links between neighbours.
        RoadGraph graph = lineGraph(-3, 4, 0);
        RuntimeBuildingAsset asset = building("gametest:chunk_house", BuildingCategory.RESIDENTIAL_SMALL,
                false, false, true, 3, "sidewalk", "chunk_front_door");
        DistinctFixture fixture = distinctFixture(asset, List.of(
                placementForRoadCell(asset, "chunk_west", new GridPos(-3, 0), CardinalDirection.WEST),
                placementForRoadCell(asset, "chunk_east", new GridPos(4, 0), CardinalDirection.EAST)));
        List<BuildingPlacement> placements = fixture.placements();

        RoadNetworkPlanner.PlanningResult result = new RoadNetworkPlanner()
                .plan(71L, graph, placements, fixture.assets(), PROFILE);
        assertValid(helper, graph, result, placements, fixture.assets());

        // Chunk keys stored as "x:z" strings; the set removes repeats so each chunk counts once.
        Set<String> touchedChunks = new LinkedHashSet<>();
        long crossings = 0;
        for (RoadNetworkPlan.PublicSegment segment : result.network().publicSegments()) {
            // floorDiv, not plain division, so negative blocks land in the right chunk: block x -1
            // gives chunk -1, whereas -1 / 16 would give 0.
            int startChunkX = Math.floorDiv(segment.start().x(), 16);
            int startChunkZ = Math.floorDiv(segment.start().z(), 16);
            int endChunkX = Math.floorDiv(segment.end().x(), 16);
            int endChunkZ = Math.floorDiv(segment.end().z(), 16);
            touchedChunks.add(startChunkX + ":" + startChunkZ);
            touchedChunks.add(endChunkX + ":" + endChunkZ);
            // A segment whose two ends lie in different chunks counts as one border crossing,
            // whatever its length.
            if (startChunkX != endChunkX || startChunkZ != endChunkZ) {
                crossings++;
            }
        }
        for (RoadNetworkPlan.AccessSegment access : result.network().accessSegments()) {
            for (RoadNetworkPlan.BlockRect rectangle : access.surfaceRectangles()) {
                // Adds every chunk an access rectangle overlaps, from the chunk of its min corner
                // up to the chunk of its max corner, inclusive on both axes.
                for (int chunkX = Math.floorDiv(rectangle.minX(), 16);
                     chunkX <= Math.floorDiv(rectangle.maxX(), 16); chunkX++) {
                    for (int chunkZ = Math.floorDiv(rectangle.minZ(), 16);
                         chunkZ <= Math.floorDiv(rectangle.maxZ(), 16); chunkZ++) {
                        touchedChunks.add(chunkX + ":" + chunkZ);
                    }
                }
            }
        }
        // Eight cells in a row have seven borders between neighbours, so the plan needs at least
        // one crossing segment per border.
        helper.assertTrue(crossings >= 7L,
                "global road plan must explicitly cross all seven internal chunk borders");
        helper.assertTrue(touchedChunks.size() >= 8,
                "public and access geometry must span at least eight real chunk coordinates");
    }

    /**
     * Radial graph with NORTH, EAST and WEST branches of two cells each; the centre is the only
     * cell joined to three neighbours.
     */
    private static void tJunction(GameTestHelper helper) {
        RoadGraph graph = radialGraph(Map.of(
                CardinalDirection.NORTH, 2,
                CardinalDirection.EAST, 2,
                CardinalDirection.WEST, 2));
        RuntimeBuildingAsset asset = building("gametest:t_house", BuildingCategory.RESIDENTIAL_SMALL,
                false, false, true, 3, "sidewalk", "t_front_door");
        // One house at the tip of each branch, approached from outside, so the whole graph lies
        // between buildings.
        DistinctFixture fixture = distinctFixture(asset, leafBuildings(asset,
                Map.of(CardinalDirection.NORTH, 2, CardinalDirection.EAST, 2, CardinalDirection.WEST, 2),
                "t"));
        List<BuildingPlacement> placements = fixture.placements();

        RoadNetworkPlanner.PlanningResult result = new RoadNetworkPlanner()
                .plan(101L, graph, placements, fixture.assets(), PROFILE);
        assertValid(helper, graph, result, placements, fixture.assets());
        // Counts resolved cells with three connection directions; exactly one means the centre
        // junction survived and no other cell gained a third link.
        helper.assertValueEqual(result.graph().connections().values().stream()
                .filter(directions -> directions.size() == 3).count(), 1L,
                "resolved network must retain one physical T-junction");
    }

    /**
     * Same as the T-junction case with all four directions, so the centre must keep degree four.
     */
    private static void crossJunction(GameTestHelper helper) {
        Map<CardinalDirection, Integer> branches = new EnumMap<>(CardinalDirection.class);
        for (CardinalDirection direction : CardinalDirection.values()) {
            branches.put(direction, 2);
        }
        RoadGraph graph = radialGraph(branches);
        RuntimeBuildingAsset asset = building("gametest:cross_house", BuildingCategory.RESIDENTIAL_SMALL,
                false, false, true, 3, "sidewalk", "cross_front_door");
        DistinctFixture fixture = distinctFixture(asset, leafBuildings(asset, branches, "cross"));
        List<BuildingPlacement> placements = fixture.placements();

        RoadNetworkPlanner.PlanningResult result = new RoadNetworkPlanner()
                .plan(131L, graph, placements, fixture.assets(), PROFILE);
        assertValid(helper, graph, result, placements, fixture.assets());
        // Exactly one cell with four directions: the centre of the cross.
        helper.assertValueEqual(result.graph().connections().values().stream()
                .filter(directions -> directions.size() == 4).count(), 1L,
                "resolved network must retain one physical cross junction");
    }

    /**
     * Three branches with EAST one cell longer than the others, each tipped with a house; the
     * planner must label at least one dead end as a turnaround.
     */
    private static void plannedTurnaround(GameTestHelper helper) {
        Map<CardinalDirection, Integer> branches = new EnumMap<>(CardinalDirection.class);
        branches.put(CardinalDirection.NORTH, 2);
        // EAST branch of three cells, so its tip is at x 3 rather than 2.
        branches.put(CardinalDirection.EAST, 3);
        branches.put(CardinalDirection.WEST, 2);
        RoadGraph graph = radialGraph(branches);
        RuntimeBuildingAsset asset = building("gametest:turnaround_house", BuildingCategory.RESIDENTIAL_SMALL,
                false, false, true, 3, "sidewalk", "turnaround_front_door");
        DistinctFixture fixture = distinctFixture(asset, leafBuildings(asset, branches, "turnaround"));
        List<BuildingPlacement> placements = fixture.placements();

        RoadNetworkPlanner.PlanningResult result = new RoadNetworkPlanner()
                .plan(151L, graph, placements, fixture.assets(), PROFILE);
        assertValid(helper, graph, result, placements, fixture.assets());
        // At least one endpoint role must be TURNAROUND; which tip gets it is left to the planner.
        helper.assertTrue(result.network().endpointRoles().values().stream()
                        .filter(role -> role == RoadNetworkPlan.EndpointRole.TURNAROUND).count() >= 1L,
                "third retained branch must be classified as a planned turnaround");
        // Any cell labelled TURNAROUND must have at most one link in the resolved graph, that is,
        // be a dead end or an isolated cell.
        result.network().endpointRoles().forEach((position, role) -> {
            if (role == RoadNetworkPlan.EndpointRole.TURNAROUND) {
                helper.assertTrue(result.graph().connections().get(position).size() <= 1,
                        "turnaround role may only label a real graph endpoint");
            }
        });
    }

    /**
     * Checks height normalization alone: a lot tied to a road by an access link takes the road's
     * height, while an untied lot keeps its own.
     */
    private static void differentLotHeights(GameTestHelper helper) {
        GridPos road = new GridPos(0, 0);
        GridPos linked = new GridPos(1, 0);
        GridPos unrelated = new GridPos(4, 0);
        // Three regions (the road, a lot linked to it and a distant lot) plus one access-height
        // link from the road cell to the linked lot cell; the unrelated lot has no link.
        CityFootprint footprint = new CityFootprint(List.of(
                new CityFootprint.RegionSpec("road", TerrainRegion.Kind.ROAD,
                        new TerrainRegion.Rect(0, 0, 2, 2), road, false),
                new CityFootprint.RegionSpec("linked_lot", TerrainRegion.Kind.LOT,
                        new TerrainRegion.Rect(3, 0, 5, 2), linked, true),
                new CityFootprint.RegionSpec("unrelated_lot", TerrainRegion.Kind.LOT,
                        new TerrainRegion.Rect(12, 0, 14, 2), unrelated, true)),
                new TerrainRegion.Rect(0, 0, 14, 2), 16,
                List.of(new CityFootprint.AccessHeightLink("front_access", road, linked)));

        // Must be a mutable map: normalize writes results back into it, and the assertions read
        // the same map.
        Map<GridPos, Integer> heights = new LinkedHashMap<>();
        heights.put(road, 70);
        heights.put(linked, 76);
        heights.put(unrelated, 82);
        // Start heights road 70, linked 76, unrelated 82; expected after: 70, 70, 82.
        CitySurfaceHeightNormalizer.normalize(footprint, heights);
        helper.assertValueEqual(heights.get(road), 70,
                "public road remains the authoritative access height");
        // 76 becomes 70: the road side of the link wins and the lot moves to match it.
        helper.assertValueEqual(heights.get(linked), 70,
                "linked lot must share the exact public-road first-air height");
        // 82 stays, since no link reaches the unrelated lot.
        helper.assertValueEqual(heights.get(unrelated), 82,
                "unrelated V10 city surface must retain its independent terrain-following plane");
    }

    /**
     * Road candidates go around the blocked centre through row z = -1, and the planner must
     * connect houses at both ends without using (0, 0).
     */
    private static void obstacleRouting(GameTestHelper helper) {
        GridPos blocked = new GridPos(0, 0);
        // The candidate graph itself leaves out (0, 0), so the only way from one end to the other
        // is the detour.
        RoadGraph graph = obstacleDetour();
        RuntimeBuildingAsset asset = building("gametest:obstacle_house", BuildingCategory.RESIDENTIAL_SMALL,
                false, false, true, 3, "sidewalk", "obstacle_front_door");
        GridPos start = new GridPos(-2, 0);
        GridPos target = new GridPos(2, 0);
        DistinctFixture fixture = distinctFixture(asset, List.of(
                placementForRoadCell(asset, "obstacle_west", start, CardinalDirection.WEST),
                placementForRoadCell(asset, "obstacle_east", target, CardinalDirection.EAST)));
        List<BuildingPlacement> placements = fixture.placements();

        RoadNetworkPlanner.PlanningResult result = new RoadNetworkPlanner()
                .plan(181L, graph, placements, fixture.assets(), PROFILE);
        assertValid(helper, graph, result, placements, fixture.assets());
        // Checked on both input and output, so the planner may not add the blocked cell either.
        helper.assertTrue(!graph.cells().contains(blocked) && !result.graph().cells().contains(blocked),
                "blocked centre cell must never enter candidate or resolved geometry");
        helper.assertTrue(pathExists(result.graph(), start, target),
                "bounded deterministic routing must connect both sides around the obstacle");
        // A connected result that leaves out (0, 0) must leave row z = 0, so at least one cell
        // with z other than 0 is required.
        helper.assertTrue(result.graph().cells().stream().anyMatch(position -> position.z() != 0),
                "obstacle route must use a real north or south detour");
    }

    /**
     * Twenty-five houses along a straight road of 25 cells (x 0 to 24), one per cell, all on the
     * north side.
     */
    private static void atLeastTwentyFiveBuildings(GameTestHelper helper) {
        RoadGraph graph = lineGraph(0, 24, 0);
        RuntimeBuildingAsset asset = building("gametest:dense_house", BuildingCategory.RESIDENTIAL_SMALL,
                false, false, true, 3, "sidewalk", "dense_front_door");
        List<BuildingPlacement> placements = new ArrayList<>();
        // Plot i sits north of road cell (i, 0), so every road cell serves exactly one house.
        for (int i = 0; i < 25; i++) {
            placements.add(placementForRoadCell(asset, "dense_" + i, new GridPos(i, 0), CardinalDirection.NORTH));
        }
        // Separate asset per lot, so the planner sees 25 separate buildings instead of 25 copies
        // of one.
        DistinctFixture fixture = distinctFixture(asset, placements);
        List<BuildingPlacement> independentPlacements = fixture.placements();

        RoadNetworkPlanner.PlanningResult result = new RoadNetworkPlanner()
                .plan(211L, graph, independentPlacements, fixture.assets(), PROFILE);
        assertValid(helper, graph, result, independentPlacements, fixture.assets());
        helper.assertValueEqual(independentPlacements.size(), 25,
                "large scenario must contain at least twenty-five buildings");
        helper.assertValueEqual(result.network().accessSegments().size(), 25,
                "every one of twenty-five buildings needs one finalized access");
        // 25 cells in, 25 cells out: finalization may neither prune nor extend the line.
        helper.assertValueEqual(result.graph().cells().size(), 25,
                "all mandatory public-road cells must survive finalization");
    }

    /**
     * Medical asset whose authored connector has width 2 and category "path"; those values, plus
     * its terminal roles, must reach the access segment unchanged.
     */
    private static void futureExportedConnector(GameTestHelper helper) {
        RoadGraph graph = new RoadGraph(Map.of(new GridPos(0, 0), Set.of()));
        // Flags are rally true, trader false, mission true, so TRADER is not among the roles
        // checked below.
        RuntimeBuildingAsset asset = building("future_pack:clinic_export_2030", BuildingCategory.MEDICAL,
                true, false, true, 2, "path", "road_connector_front_2030");
        BuildingPlacement placement = placementForRoadCell(asset, "future_export_plot", new GridPos(0, 0), CardinalDirection.SOUTH);

        RoadNetworkPlanner.PlanningResult result = new RoadNetworkPlanner()
                .plan(241L, graph, List.of(placement), List.of(asset), PROFILE);
        assertValid(helper, graph, result, List.of(placement), List.of(asset));
        RoadNetworkPlan.AccessSegment access = result.network().accessSegments().getFirst();
        // Confirms the connector built by building() reports itself as authored rather than
        // derived.
        helper.assertTrue(asset.roadConnector().authored(),
                "future exported fixture must use an authored ROAD_CONNECTOR, not legacy fallback");
        helper.assertValueEqual(access.connectorId(), "road_connector_front_2030",
                "future export connector id must survive runtime planning");
        helper.assertValueEqual(access.width(), 2,
                "future export connector width must survive runtime planning");
        helper.assertValueEqual(access.connectionCategory(), "path",
                "future export connection category must survive runtime planning");
        // Same roles as the trader case minus TRADER; containsAll does not check that TRADER is
        // absent.
        helper.assertTrue(access.terminalRoles().containsAll(Set.of(
                        RoadNetworkPlan.TerminalRole.BUILDING,
                        RoadNetworkPlan.TerminalRole.RALLY_POINT,
                        RoadNetworkPlan.TerminalRole.MISSION_POI,
                        RoadNetworkPlan.TerminalRole.PUBLIC_BUILDING)),
                "future medical export must retain its declared terminal semantics");
    }

    /**
     * Builds a test asset with a fixed 9 by 8 footprint and one connector on its east face; only
     * the id, category, anchor flags and connector width, category and id vary.
     */
    private static RuntimeBuildingAsset building(String id, BuildingCategory category, boolean rally,
                                                 boolean trader, boolean mission, int roadWidth,
                                                 String roadCategory, String connectorId) {
        // Bounds span x -2 to 6 and z -3 to 4, which is 9 blocks by 8, matching the width and
        // depth values passed below.
        Geometry.Bounds bounds = new Geometry.Bounds(
                new Geometry.BlockPosition(-2, 0, -3),
                new Geometry.BlockPosition(6, 4, 4));
        // Allows every settlement size and every rotation, so no placement in these scenarios is
        // rejected by asset limits.
        return new RuntimeBuildingAsset(id, category, 1, 64,
                EnumSet.allOf(SettlementSize.class), EnumSet.allOf(Geometry.QuarterRotation.class),
                true, 9, 8, bounds, new Geometry.BlockPosition(1, 1, -1), 1,
                new BuildingRoadConnector(connectorId, new Geometry.BlockPosition(6, 1, 2),
                        CardinalDirection.EAST, 1, 8, 2, PROFILE.profileId(),
                        EnumSet.allOf(Geometry.QuarterRotation.class), roadWidth, roadCategory),
                rally, trader, mission, List.of());
    }

    /**
     * Places a plot one cell from the road cell, in the approach direction, and turns the asset so
     * its east-side connector faces back to that road cell.
     */
    private static BuildingPlacement placementForRoadCell(RuntimeBuildingAsset asset, String plotId,
                                                          GridPos roadCell, CardinalDirection approach) {
        // The plot faces opposite to the approach; for example approach WEST gives a plot west of
        // the road facing EAST.
        CardinalDirection frontward = approach.opposite();
        // Plot size is one grid cell on each side, taken from the profile.
        Plot plot = new Plot(plotId, roadCell.offset(approach), frontward,
                PROFILE.gridCellSize(), PROFILE.gridCellSize());
        // No mirroring and a fixed placement seed of 7; rotation is the turn needed to bring EAST
        // round to the front direction.
        return new BuildingPlacement(asset.id(), plot, rotationFromEastTo(frontward), false, 7L);
    }

    /**
     * One house at the tip of each branch, at step times length from the origin, approached from
     * the branch's own direction.
     */
    private static List<BuildingPlacement> leafBuildings(RuntimeBuildingAsset asset,
                                                         Map<CardinalDirection, Integer> branches,
                                                         String prefix) {
        // Sorted by direction because Map.of gives no iteration order, so placement order, and
        // therefore the lot indices in distinctFixture, stays the same from run to run.
        return branches.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(entry -> placementForRoadCell(asset,
                        prefix + "_" + entry.getKey().name().toLowerCase(Locale.ROOT),
                        new GridPos(entry.getKey().stepX() * entry.getValue(),
                                entry.getKey().stepZ() * entry.getValue()), entry.getKey()))
                .toList();
    }

    /** Gives every lot its own copy of the asset under a distinct id, so each placement is planned separately. */
    private static DistinctFixture distinctFixture(RuntimeBuildingAsset base,
                                                   List<BuildingPlacement> placements) {
        // Both lists are filled in one pass, so asset i and placement i always belong together.
        List<RuntimeBuildingAsset> assets = new ArrayList<>(placements.size());
        List<BuildingPlacement> uniquePlacements = new ArrayList<>(placements.size());
        for (int index = 0; index < placements.size(); index++) {
            BuildingPlacement placement = placements.get(index);
            // Copies every field of the base asset and changes only the id, for example
            // "gametest:t_house" becomes "gametest:t_house_lot_0" for the first placement.
            RuntimeBuildingAsset asset = new RuntimeBuildingAsset(
                    base.id() + "_lot_" + index, base.category(), base.weight(),
                    base.maxPerSettlement(), base.allowedSettlementSizes(),
                    base.allowedRotations(), base.allowMirror(), base.widthBlocks(),
                    base.depthBlocks(), base.propertyBounds(), base.origin(),
                    base.groundLevel(), base.roadConnector(), base.hasRallyAnchor(),
                    base.hasTraderAnchor(), base.missionCapable(), base.structureParts(),
                    base.cityGroup(), base.roadConnectors());
            assets.add(asset);
            // Same plot, rotation, mirror, seed and occupied cells as the input; only the asset id
            // is switched to the copy's id.
            uniquePlacements.add(new BuildingPlacement(asset.id(), placement.plot(),
                    placement.rotation(), placement.mirror(), placement.placementSeed(),
                    placement.occupiedCells()));
        }
        // Both lists are returned as unmodifiable copies.
        return new DistinctFixture(List.copyOf(uniquePlacements), List.copyOf(assets));
    }

    /**
     * Pairs placements with their own asset copies; callers pass both lists to plan and
     * assertValid together.
     */
    private record DistinctFixture(List<BuildingPlacement> placements,
                                   List<RuntimeBuildingAsset> assets) {
    }

    /** Quarter rotation indexed by the ordinal distance from EAST to {@code direction}. */
    private static Geometry.QuarterRotation rotationFromEastTo(CardinalDirection direction) {
        // floorMod keeps the index in 0..3 when the direction precedes EAST; EAST itself gives
        // index 0. The mapping holds only while CardinalDirection and QuarterRotation list their
        // constants in matching turn order.
        return Geometry.QuarterRotation.values()[
                Math.floorMod(direction.ordinal() - CardinalDirection.EAST.ordinal(), 4)];
    }

    /**
     * Straight road along one z row from minX to maxX inclusive, with each cell linked to its east
     * neighbour. For minX -3 and maxX 4 this gives eight cells and seven links; equal bounds give
     * one unlinked cell.
     */
    private static RoadGraph lineGraph(int minX, int maxX, int z) {
        Map<GridPos, EnumSet<CardinalDirection>> connections = new LinkedHashMap<>();
        for (int x = minX; x <= maxX; x++) {
            connections.putIfAbsent(new GridPos(x, z), EnumSet.noneOf(CardinalDirection.class));
            // The first cell has no west neighbour, so linking starts from the second cell.
            if (x > minX) {
                connect(connections, new GridPos(x - 1, z), new GridPos(x, z), CardinalDirection.EAST);
            }
        }
        return immutableGraph(connections);
    }

    /**
     * Star-shaped road: a centre at (0, 0) plus a straight arm per entry, each arm as long as its
     * value; the centre is added even with no arms.
     */
    private static RoadGraph radialGraph(Map<CardinalDirection, Integer> branchLengths) {
        Map<GridPos, EnumSet<CardinalDirection>> connections = new LinkedHashMap<>();
        GridPos centre = new GridPos(0, 0);
        connections.put(centre, EnumSet.noneOf(CardinalDirection.class));
        // Sorted by direction so insertion order, and thus graph iteration order, does not depend
        // on the unordered Map.of input.
        branchLengths.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            GridPos previous = centre;
            for (int step = 1; step <= entry.getValue(); step++) {
                GridPos current = new GridPos(centre.x() + entry.getKey().stepX() * step,
                        centre.z() + entry.getKey().stepZ() * step);
                connect(connections, previous, current, entry.getKey());
                previous = current;
            }
        });
        return immutableGraph(connections);
    }

    /**
     * Fixed path from (-2, 0) to (2, 0) through row z = -1, leaving the centre cell (0, 0) out.
     */
    private static RoadGraph obstacleDetour() {
        // Seven cells forming a U shape from (-2, 0) up to row z = -1 and back down to (2, 0).
        Map<GridPos, EnumSet<CardinalDirection>> connections = new LinkedHashMap<>();
        List<GridPos> path = List.of(
                new GridPos(-2, 0), new GridPos(-2, -1), new GridPos(-1, -1),
                new GridPos(0, -1), new GridPos(1, -1), new GridPos(2, -1),
                new GridPos(2, 0));
        // Links each cell to the next one in the list; direction() throws if two listed cells are
        // not neighbours.
        for (int index = 0; index < path.size() - 1; index++) {
            GridPos from = path.get(index);
            GridPos to = path.get(index + 1);
            CardinalDirection direction = direction(from, to);
            connect(connections, from, to, direction);
        }
        return immutableGraph(connections);
    }

    /**
     * Returns the single direction that steps from one cell to the other; equal or
     * non-neighbouring cells throw.
     */
    private static CardinalDirection direction(GridPos from, GridPos to) {
        for (CardinalDirection direction : CardinalDirection.values()) {
            if (from.offset(direction).equals(to)) {
                return direction;
            }
        }
        throw new IllegalArgumentException("cells are not adjacent: " + from + " / " + to);
    }

    /**
     * Records the link on both cells, so the graph stays symmetric; adding the same link twice
     * changes nothing because the sets hold each direction once.
     */
    private static void connect(Map<GridPos, EnumSet<CardinalDirection>> connections, GridPos from,
                                GridPos to, CardinalDirection direction) {
        connections.computeIfAbsent(from, cell -> EnumSet.noneOf(CardinalDirection.class)).add(direction);
        connections.computeIfAbsent(to, cell -> EnumSet.noneOf(CardinalDirection.class)).add(direction.opposite());
    }

    /**
     * Re-types the map to the Set-valued form RoadGraph takes, keeping insertion order; the
     * direction sets are the same objects as in the input.
     */
    private static RoadGraph immutableGraph(Map<GridPos, EnumSet<CardinalDirection>> connections) {
        Map<GridPos, Set<CardinalDirection>> copy = new LinkedHashMap<>();
        connections.forEach(copy::put);
        return new RoadGraph(copy);
    }

    /**
     * Breadth-first search over connection directions; returns true as soon as the target is
     * dequeued, so from equal to to is true straight away.
     */
    private static boolean pathExists(RoadGraph graph, GridPos from, GridPos to) {
        Set<GridPos> visited = new HashSet<>();
        ArrayDeque<GridPos> queue = new ArrayDeque<>();
        visited.add(from);
        queue.add(from);
        while (!queue.isEmpty()) {
            GridPos current = queue.removeFirst();
            if (current.equals(to)) {
                return true;
            }
            // A cell without an entry has no neighbours, so the search ends there instead of
            // failing.
            for (CardinalDirection direction : graph.connections().getOrDefault(current, Set.of())) {
                GridPos next = current.offset(direction);
                if (visited.add(next)) {
                    queue.addLast(next);
                }
            }
        }
        return false;
    }

    /**
     * Common checks for every planner scenario: the audit of candidate against result must report
     * no issues, the resolved graph must form one connected component, and there must be exactly
     * one access per placement.
     */
    private static void assertValid(GameTestHelper helper, RoadGraph candidate,
                                    RoadNetworkPlanner.PlanningResult result,
                                    List<BuildingPlacement> placements,
                                    List<RuntimeBuildingAsset> assets) {
        RoadNetworkAudit.Report report = RoadNetworkAudit.inspect(candidate, result.graph(),
                result.network(), placements, assets, PROFILE);
        // The audit's issue list goes into the message so a failure shows what broke.
        helper.assertTrue(report.valid(), "road audit: " + report.issues());
        helper.assertValueEqual(report.metrics().connectedComponents(), 1,
                "resolved road graph component count");
        helper.assertValueEqual(report.metrics().accessSegments(), placements.size(),
                "one finalized access per selected building");
    }

    /**
     * Each constant selects one scenario method in run(); each id is the lower-case form of its
     * constant's name.
     */
    enum Scenario {
        SINGLE_HOUSE("single_house"),
        SHARED_SECONDARY_ROAD("shared_secondary_road"),
        ROTATION_AND_MIRROR("rotation_and_mirror"),
        TRADER_AND_RALLY("trader_and_rally"),
        MULTIPLE_CHUNK_BOUNDARIES("multiple_chunk_boundaries"),
        T_JUNCTION("t_junction"),
        CROSS_JUNCTION("cross_junction"),
        PLANNED_TURNAROUND("planned_turnaround"),
        DIFFERENT_LOT_HEIGHTS("different_lot_heights"),
        OBSTACLE_ROUTING("obstacle_routing"),
        AT_LEAST_25_BUILDINGS("at_least_25_buildings"),
        FUTURE_EXPORTED_CONNECTOR("future_exported_connector");

        private final String id;

        Scenario(String id) {
            this.id = id;
        }

        /**
         * Lower-case key of this scenario, as passed to the constructor.
         */
        String id() {
            return id;
        }
    }
}

/*
 * Plans the street network of a capital and places its primary trader and its other buildings on a
 * chunk grid centred on chunk (0,0). A seeded StreetTopology sets the street rules: ring offsets,
 * pattern side roads and an optional large lot. routedStreetGraph then joins every chosen street
 * chunk to the centre by breadth-first search. streetGraphPortfolio offers the seeded graph plus a
 * legacy fallback, and gatewayRescueStreetGraphPortfolio can add two more graphs ranked by how
 * many road exits pass cheap gateway checks. classifyGatewayColumn rates one terrain sample by
 * gateway phase. Lots are chosen from ranked positions: first-fit for the trader, and scored by
 * band distance, strip avoidance and contact for other buildings. The street and reserved sets are
 * only read, so callers have to record each placement themselves.
 */
package com.ixnovik.cities.city.planning;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.capital.model.CapitalAnchor;
import com.ixnovik.cities.capital.planning.CapitalTerrainSample;
import com.ixnovik.cities.capital.planning.CapitalTerrainSampler;
import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CityBlockPoint;
import com.ixnovik.cities.city.model.CityBuildingPlacement;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.CityShape;
import com.ixnovik.cities.city.model.PrimaryTraderSite;
import com.ixnovik.cities.city.model.TraderRoadConnection;
import com.ixnovik.cities.city.surface.CitySurfaceGeometry;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Holds no instance state: every method is static, and the street and reserved sets passed in are
 * never changed.
 */
public final class CapitalSettlementPlanner {
    /**
     * The only road profile a primary trader's metadata may name; placeTrader rejects any other.
     */
    private static final String ROAD_PROFILE = "b7_cities:owned_test_road";

    /**
     * A ranked lot position; only position and bandDistance are read here, and bandDistance is the
     * first sort key in placeBuildingAlong.
     */
    private record RankedTopLeft(CityChunk position, int centerBand, int districtBias, int salt, int bandDistance) {
    }

    /**
     * Inputs handed to every rank call; streetTopology also reads cityId to decide whether a large
     * lot applies, and placement ids are prefixed with it.
     */
    private record PlanningIdentity(
            long worldSeed,
            long layoutSeed,
            String catalogRootSha256,
            String policyRootSha256,
            String cityId
    ) {
    }

    /**
     * A building together with the placement chosen for it.
     */
    private record PlacedBuilding(CityBuildingCandidate candidate, CityBuildingPlacement placement) {
    }

    /**
     * The trader's placement together with the site record built from it.
     */
    private record PlacedTrader(CityBuildingPlacement placement, PrimaryTraderSite site) {
    }

    /** Per-exit checks run before a gateway is planned at a road exit. */
    private interface ExitPreflight {
        /** Whether no structure blocks the exit. */
        boolean structureClear(CapitalCity.RoadExit exit);

        /** Terrain verdict for the exit, {@link GatewayTerrainFailure#NONE} when it passes. */
        GatewayTerrainFailure terrainFailure(CapitalCity.RoadExit exit);

        /**
         * Accepts every exit: no structure blocks it and its terrain always yields NONE, so only
         * the other checks limit which exits count.
         */
        ExitPreflight UNRESTRICTED = new ExitPreflight() {
            @Override
            public boolean structureClear(CapitalCity.RoadExit exit) {
                return true;
            }

            @Override
            public GatewayTerrainFailure terrainFailure(CapitalCity.RoadExit exit) {
                return GatewayTerrainFailure.NONE;
            }
        };
    }

    /** Classify one terrain sample of a gateway column for the given phase. */
    private static GatewayTerrainFailure classifyGatewayColumn(
            CapitalTerrainSample sample,
            DtcBiomeRole role,
            GatewayTerrainPhase phase,
            int targetY
    ) {
        // External columns get the strictest test: biome, then dry land, then grade. The first
        // failing check decides the reason, so a wet column in the wrong biome reports
        // EXTERNAL_BIOME.
        if (phase == GatewayTerrainPhase.EXTERNAL) {
            if (!sample.matches(role)) {
                // Inside this branch the phase is EXTERNAL, so each switch yields its EXTERNAL_
                // value.
                return switch (phase) {
                    case EXTERNAL -> GatewayTerrainFailure.EXTERNAL_BIOME;
                    case STENCIL -> GatewayTerrainFailure.STENCIL_BIOME;
                    case GATEWAY_BODY -> GatewayTerrainFailure.GATEWAY_BODY_BIOME;
                };
            }
            if (!sample.isDryLand()) {
                return switch (phase) {
                    case EXTERNAL -> GatewayTerrainFailure.EXTERNAL_WET;
                    case STENCIL -> GatewayTerrainFailure.STENCIL_WET;
                    case GATEWAY_BODY -> GatewayTerrainFailure.GATEWAY_BODY_WET;
                };
            }
            // The surface may sit at most two blocks below or three above the target: with targetY
            // 64, surfaceY 62 through 67 passes, while 61 or 68 gives EXTERNAL_GRADE.
            if (sample.surfaceY() < targetY - 2 || sample.surfaceY() > targetY + 3) {
                return switch (phase) {
                    case EXTERNAL -> GatewayTerrainFailure.EXTERNAL_GRADE;
                    case STENCIL -> GatewayTerrainFailure.STENCIL_GRADE;
                    case GATEWAY_BODY -> GatewayTerrainFailure.GATEWAY_BODY_GRADE;
                };
            }
            return GatewayTerrainFailure.NONE;
        }
        // Stencil and gateway-body columns skip the wet and grade checks; they only need the right
        // biome and a surface the flat gateway body can be written onto.
        if (!sample.matches(role)) {
            return phase == GatewayTerrainPhase.STENCIL
                    ? GatewayTerrainFailure.STENCIL_BIOME
                    : GatewayTerrainFailure.GATEWAY_BODY_BIOME;
        }
        // The same materializable test serves both inner phases; only the reported reason differs.
        if (!CitySurfaceGeometry.flatGatewayBodyMaterializable(sample, role)) {
            return phase == GatewayTerrainPhase.STENCIL
                    ? GatewayTerrainFailure.STENCIL_UNWRITABLE
                    : GatewayTerrainFailure.GATEWAY_BODY_UNWRITABLE;
        }
        return GatewayTerrainFailure.NONE;
    }

    /** Section of the gateway a sampled column belongs to. */
    private enum GatewayTerrainPhase { EXTERNAL, STENCIL, GATEWAY_BODY }

    /** Reasons a gateway column is rejected by its terrain. */
    enum GatewayTerrainFailure {
        NONE,
        EXTERNAL_BIOME,
        EXTERNAL_WET,
        EXTERNAL_GRADE,
        STENCIL_BIOME,
        STENCIL_WET,
        STENCIL_GRADE,
        STENCIL_UNWRITABLE,
        GATEWAY_BODY_BIOME,
        GATEWAY_BODY_WET,
        GATEWAY_BODY_GRADE,
        GATEWAY_BODY_UNWRITABLE
    }

    /**
     * Deterministic graph portfolio: the seeded street graph, followed by the legacy graph
     * as a fallback when the two differ.
     */
    private static List<Set<CityChunk>> streetGraphPortfolio(CityShape shape, PlanningIdentity identity) {
        // The first pattern is always 0 to 3, even for a negative rank, because floorMod takes the
        // sign of the divisor.
        int firstPattern = Math.floorMod(rank(identity, "street-pattern", 0, 0), 4);
        Set<CityChunk> primary =
                routedStreetGraph(shape, firstPattern, streetTopology(identity), false);
        // The legacy graph ignores the pattern and uses the fixed LEGACY topology with the
        // pinwheel rule. Set equality drops it when both graphs come out as the same cell set.
        Set<CityChunk> legacy =
                routedStreetGraph(shape, 0, StreetTopology.LEGACY, true);
        return primary.equals(legacy) ? List.of(primary) : List.of(primary, legacy);
    }

    /**
     * Add up to two further street graphs, chosen among the four patterns by how many of their
     * exits pass the quick gateway hint.
     */
    private static List<Set<CityChunk>> gatewayRescueStreetGraphPortfolio(
            CityShape shape,
            PlanningIdentity identity,
            List<Set<CityChunk>> existing,
            ExitPreflight preflight,
            CapitalTerrainSampler sampler,
            DtcBiomeRole role,
            int anchorY,
            int offsetA,
            int offsetB
    ) {
        // Copies the caller's list so it is left unchanged. Patterns that give a graph already in
        // it, or the same cell set as an earlier pattern, are skipped, so no graph is added twice.
        List<Set<CityChunk>> result = new ArrayList<>(existing);
        StreetTopology topology = streetTopology(identity);
        List<GatewayGraphHint> hints = new ArrayList<>();
        // Shared across all four patterns, so an exit that appears in several graphs is sampled by
        // quickGatewayHint only once.
        Map<CapitalCity.RoadExit, Boolean> hintCache = new HashMap<>();
        for (int pattern = 0; pattern < 4; pattern++) {
            Set<CityChunk> streets = routedStreetGraph(shape, pattern, topology, false);
            if (result.contains(streets) || hints.stream().anyMatch(hint -> hint.streets().equals(streets))) {
                continue;
            }
            int quickPotential = 0;
            // Every street chunk is tried in every direction. The && short-circuits, so the plane
            // and structure checks run before any terrain sampling or cache lookup.
            for (CityChunk chunk : streets) {
                for (PrimaryTraderSite.Direction direction : PrimaryTraderSite.Direction.values()) {
                    CapitalCity.RoadExit exit = new CapitalCity.RoadExit(chunk, direction);
                    if (hasRoadOwnedTakeoverPlane(shape, exit)
                            && preflight.structureClear(exit)
                            && hintCache.computeIfAbsent(
                                    exit,
                                    candidate -> quickGatewayHint(
                                            sampler,
                                            role,
                                            anchorY,
                                            offsetA,
                                            offsetB,
                                            candidate)
                            )) {
                        quickPotential++;
                    }
                }
            }
            hints.add(new GatewayGraphHint(streets, quickPotential, pattern));
        }
        // Highest potential comes first. The reversal applies only to the potential, so ties go to
        // the lower pattern number. Example: potentials 3, 5, 5 for patterns 0, 1, 2 give the
        // order 1, 2, 0, and graphs 1 and 2 are added.
        hints.sort(Comparator
                .comparingInt(GatewayGraphHint::quickPotential).reversed()
                .thenComparingInt(GatewayGraphHint::pattern));
        for (int i = 0; i < Math.min(2, hints.size()); i++) {
            result.add(hints.get(i).streets());
        }
        // Immutable result: the existing graphs first, then at most two rescue graphs.
        return List.copyOf(result);
    }

    /**
     * One candidate graph, the count of its exits that passed all three checks, and its pattern
     * for tie-breaking.
     */
    private record GatewayGraphHint(Set<CityChunk> streets, int quickPotential, int pattern) {
    }

    /**
     * Street ring offsets from the centre on each side, a direction bit mask read by pattern 3,
     * and the large-lot quadrant. By largeLotEast and largeLotNorth, the quadrant is 0 for none, 1
     * for north-east, 2 for north-west, 3 for south-east and 4 for south-west.
     */
    record StreetTopology(
            int west,
            int east,
            int north,
            int south,
            int directions,
            int largeLot
    ) {
        /**
         * Ring at 7 on every side, with no direction bits and no large lot.
         */
        static final StreetTopology LEGACY = new StreetTopology(7, 7, 7, 7, 0, 0);

        boolean largeLotEast() { return largeLot == 1 || largeLot == 3; }
        boolean largeLotNorth() { return largeLot == 1 || largeLot == 2; }

        boolean inLargeLotRows(int z) {
            // Lot rows lie strictly between the centre row and the ring on the lot's side: with
            // north 8 that is z -7 through -1. Row 0 and the ring row itself are excluded.
            if (largeLot == 0) {
                return false;
            }
            return largeLotNorth() ? -north < z && z < 0 : 0 < z && z < south;
        }
    }

    /**
     * Collects the large-lot quadrant's chunks: those on its side of column 0 (column 0 itself
     * excluded), inside the lot rows and not in excluded. Returns an empty set when the topology
     * has no large lot, otherwise an immutable copy.
     */
    static Set<CityChunk> largeLotCells(CityShape shape, Set<CityChunk> excluded, StreetTopology topology) {
        if (topology.largeLot() == 0) {
            return Set.of();
        }
        Set<CityChunk> cells = new HashSet<>();
        for (CityChunk chunk : shape.chunks()) {
            boolean east = chunk.x() > 0;
            if ((topology.largeLotEast() ? east : chunk.x() < 0) && topology.inLargeLotRows(chunk.z())
                    && !excluded.contains(chunk)) {
                cells.add(chunk);
            }
        }
        return Set.copyOf(cells);
    }

    /**
     * Only capitals whose id ends in one of these three exact, case-sensitive suffixes get a large
     * lot.
     */
    static boolean largeLotCapital(String cityId) {
        return cityId.endsWith("/desert") || cityId.endsWith("/snow")
                || cityId.endsWith("/radioactive_wasteland");
    }

    /**
     * Each side offset is 6, 7 or 8. A large-lot capital draws a quadrant from 1 to 4 and sets
     * that quadrant's north or south ring to 8, which leaves lot rows seven deep. The directions
     * value is the raw rank, and isDiverseStreet tests only its four low bits.
     */
    static StreetTopology streetTopology(PlanningIdentity identity) {
        int west = sideOffset(identity, "west");
        int east = sideOffset(identity, "east");
        int north = sideOffset(identity, "north");
        int south = sideOffset(identity, "south");
        int largeLot = 0;
        if (largeLotCapital(identity.cityId())) {
            largeLot = 1 + Math.floorMod(rank(identity, "street-large-lot", 0, 0), 4);
            // Large lots on the north side push the north street out, otherwise the south one.
            if (largeLot == 1 || largeLot == 2) {
                north = 8;
            } else {
                south = 8;
            }
        }
        return new StreetTopology(
                west,
                east,
                north,
                south,
                rank(identity, "street-directions", 0, 0),
                largeLot);
    }

    private static int sideOffset(PlanningIdentity identity, String side) {
        // 6 plus the rank modulo 3, so the result is always 6 to 8.
        return Math.addExact(6, Math.floorMod(rank(identity, "street-offset:" + side, 0, 0), 3));
    }

    /**
     * Picks street chunks by rule, then sorts them by Manhattan distance from (0,0), breaking ties
     * by CityChunk order. Each one in turn adds its shortest path to the network built so far, so
     * nearer streets form the trunk that farther ones join. Throws if a street chunk has no path
     * through the shape's chunks.
     */
    private static Set<CityChunk> routedStreetGraph(CityShape shape, int pattern, StreetTopology topology,
                                                    boolean legacy) {
        List<CityChunk> loose = shape.chunks().stream()
                .filter(chunk -> legacy ? isLegacyStreet(chunk)
                        : isDiverseStreet(chunk, pattern, topology))
                .collect(Collectors.toUnmodifiableSet()).stream()
                .sorted(Comparator.comparingInt((CityChunk c) ->
                        Math.addExact(Math.abs(c.x()), Math.abs(c.z()))).thenComparing(CityChunk::compareTo))
                .toList();
        Set<CityChunk> streets = new LinkedHashSet<>();
        // The centre is seeded even if the shape lacks it, because shortestPathToNetwork stops on
        // any network cell without checking shape membership.
        streets.add(new CityChunk(0, 0));
        for (CityChunk chunk : loose) {
            streets.addAll(shortestPathToNetwork(chunk, streets, shape.chunks()));
        }
        // The immutable copy drops insertion order; graphs are compared with Set equality, which
        // ignores order anyway.
        return Set.copyOf(streets);
    }

    /**
     * The axes, plus the ring at 7 covered in a pinwheel: each side keeps only the half that runs
     * from the axis one way. For example, z = -7 counts only for x <= 0, and x = 7 only for z <=
     * 0.
     */
    private static boolean isLegacyStreet(CityChunk chunk) {
        return chunk.x() == 0 || chunk.z() == 0
                || chunk.z() == -7 && chunk.x() <= 0
                || chunk.z() == 7 && chunk.x() >= 0
                || chunk.x() == -7 && chunk.z() >= 0
                || chunk.x() == 7 && chunk.z() <= 0;
    }

    /**
     * The axes are always streets. The large-lot exclusion comes next, then the ring, the fixed
     * rows at |z| 14 and 21, and finally the pattern's side roads.
     */
    static boolean isDiverseStreet(CityChunk chunk, int pattern, StreetTopology topology) {
        int x = chunk.x();
        int z = chunk.z();
        if (x == 0 || z == 0) {
            return true;
        }
        // Inside the lot rows, the lot's edge column (east offset or negative west offset) and
        // column 11 on the same side are not streets, so the lot stays unbroken. This runs before
        // the ring check and overrides it. Example: largeLot 3 with east 7 and south 8 removes x =
        // 7 and x = 11 for z 1 to 7.
        if (topology.inLargeLotRows(z)) {
            int lotEdge = topology.largeLotEast() ? topology.east() : -topology.west();
            int lotEdgeMirror = topology.largeLotEast() ? 11 : -11;
            if (x == lotEdge || x == lotEdgeMirror) {
                return false;
            }
        }
        if (x == -topology.west() || x == topology.east() || z == -topology.north() || z == topology.south()) {
            return true;
        }
        // These rows are streets for every pattern, including pattern 0, which adds no side roads.
        if (Math.abs(z) == 14 || Math.abs(z) == 21) {
            return true;
        }
        // Patterns 1 and 3 add the x = -11/11 roads, patterns 2 and 3 the z = -11/11 roads;
        // pattern 3 keeps only the half of each road selected by the direction bits.
        boolean xSideRoads = pattern == 1 || pattern == 3;
        boolean zSideRoads = pattern == 2 || pattern == 3;
        boolean limitedToDirections = pattern == 3;
        // Example for pattern 3 with directions 5 (bits 1 and 4): x = -11 only where z >= 0, x =
        // 11 only where z <= 0, z = -11 only where x >= 0, and z = 11 only where x <= 0.
        int directions = topology.directions();
        if (xSideRoads && x == -11 && (!limitedToDirections || directed(z, (directions & 1) != 0))) {
            return true;
        }
        if (xSideRoads && x == 11 && (!limitedToDirections || directed(z, (directions & 2) != 0))) {
            return true;
        }
        if (zSideRoads && z == -11 && (!limitedToDirections || directed(x, (directions & 4) != 0))) {
            return true;
        }
        return zSideRoads && z == 11 && (!limitedToDirections || directed(x, (directions & 8) != 0));
    }

    /**
     * A set bit keeps the non-negative half and a clear bit the non-positive half; both include
     * coordinate 0.
     */
    private static boolean directed(int coordinate, boolean positive) {
        return positive ? coordinate >= 0 : coordinate <= 0;
    }

    /**
     * Breadth-first search from chunk through available cells until a neighbour lies in the
     * network. Returns the path without that network cell, starting with the cell next to the
     * network and ending with chunk itself. Returns an empty list when chunk is already in the
     * network.
     */
    private static List<CityChunk> shortestPathToNetwork(
            CityChunk chunk,
            Set<CityChunk> network,
            Set<CityChunk> available
    ) {
        if (network.contains(chunk)) {
            return List.of();
        }
        ArrayDeque<CityChunk> queue = new ArrayDeque<>();
        Map<CityChunk, CityChunk> parents = new HashMap<>();
        Set<CityChunk> visited = new HashSet<>();
        queue.add(chunk);
        visited.add(chunk);
        CityChunk reached = null;
        while (!queue.isEmpty() && reached == null) {
            CityChunk current = queue.removeFirst();
            // Neighbours come in the fixed order north, east, south, west, so among equally short
            // paths the same one is always chosen.
            for (CityChunk neighbor : orderedNeighbors(current)) {
                // Network cells are tested before availability, so a network cell outside
                // available, such as a centre missing from the shape, can still be reached.
                if (network.contains(neighbor)) {
                    parents.put(neighbor, current);
                    reached = neighbor;
                    break;
                }
                // visited.add returns false for seen cells, so each cell is queued at most once.
                if (available.contains(neighbor) && visited.add(neighbor)) {
                    parents.put(neighbor, current);
                    queue.addLast(neighbor);
                }
            }
        }
        // The search ran out of cells connected to chunk without touching the network.
        if (reached == null) {
            throw new IllegalArgumentException("Capital street segment cannot reach its center");
        }
        List<CityChunk> path = new ArrayList<>();
        CityChunk step = parents.get(reached);
        // Walks parents back from the network side. Chunk has no parent, and the equality check
        // also stops the walk there.
        while (step != null) {
            path.add(step);
            if (step.equals(chunk)) {
                break;
            }
            step = parents.get(step);
        }
        return List.copyOf(path);
    }

    private static List<CityChunk> orderedNeighbors(CityChunk chunk) {
        return List.of(chunk.north(), chunk.east(), chunk.south(), chunk.west());
    }

    /**
     * Block coordinate of a chunk's centre: 16 blocks per chunk plus 8. Chunk -1 gives -8 and
     * chunk 2 gives 40. Exact arithmetic throws rather than wraps on overflow.
     */
    static int centerBlock(int chunkCoord) {
        return Math.addExact(Math.multiplyExact(chunkCoord, 16), 8);
    }

    /**
     * Places the primary trader in the first ranked lot that fits and whose road-access chunk is
     * already a street. It then builds the site, converting trader and entrance points to absolute
     * coordinates with the origin and turns. Throws when trader metadata is missing, the
     * south-facing contract is broken, or no lot qualifies.
     */
    private static PlacedTrader placeTrader(
            PlanningIdentity identity,
            CapitalAnchor anchor,
            CityShape shape,
            Set<CityChunk> streets,
            Set<CityChunk> reserved,
            CityBuildingCandidate candidate,
            int originX,
            int originZ,
            int turns
    ) {
        CityBuildingCandidate.TraderMetadata metadata = candidate.traderMetadata().orElseThrow();
        // The metadata must name ROAD_PROFILE, face south for both frontage and entrance, and
        // allow a NORTH rotation; anything else is rejected before any lot is searched.
        if (!ROAD_PROFILE.equals(metadata.requiredRoadProfileId())
                || metadata.frontageDirection() != PrimaryTraderSite.Direction.SOUTH
                || metadata.entranceDirection() != PrimaryTraderSite.Direction.SOUTH
                || !metadata.allowedRotations().contains(PrimaryTraderSite.Direction.NORTH)) {
            throw new IllegalArgumentException(
                    "Primary trader must retain its typed south-facing local-road frontage");
        }
        // First ranked lot whose footprint is allowed and whose road access lies on a street.
        CityChunk lot = orderedTopLefts(shape, candidate, identity, "trader").stream()
                .filter(position -> footprintAllowed(shape, reserved, candidate, position))
                .filter(position -> streets.contains(roadAccess(position, candidate, metadata)))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Capital has no internal lot for its primary trader"));
        // Unlike the lot-indexed ids of other buildings, this placement id depends only on the
        // city id.
        CityBuildingPlacement placement =
                candidate.place(identity.cityId() + "/building/primary_trader", lot);
        CityChunk access = roadAccess(lot, candidate, metadata);
        CityBlockPoint traderPoint =
                absolutePoint(originX, originZ, lot, metadata.traderPoint(), turns);
        CityBlockPoint entrancePoint =
                absolutePoint(originX, originZ, lot, metadata.entrancePoint(), turns);
        // The connection is built from the same lot, access chunk, origin and turns as the two
        // points, so all three share one frame.
        TraderRoadConnection connection = roadConnection(originX, originZ, lot, access, metadata, turns);
        PrimaryTraderSite site = new PrimaryTraderSite(
                PrimaryTraderSite.idFor(anchor.role()),
                identity.cityId(),
                anchor.role(),
                placement.placementId(),
                placement.buildingId(),
                metadata.traderAnchorId(),
                traderPoint,
                metadata.entranceAnchorId(),
                entrancePoint,
                metadata.entranceDirection(),
                metadata.frontageId(),
                metadata.frontageDirection(),
                access,
                connection,
                true,
                0
        );
        return new PlacedTrader(placement, site);
    }

    /**
     * Places a regular, non-infill building.
     */
    private static Optional<PlacedBuilding> placeBuilding(
            PlanningIdentity identity,
            CityShape shape,
            Set<CityChunk> streets,
            Set<CityChunk> reserved,
            CityBuildingCandidate candidate,
            int lotIndex
    ) {
        return placeBuilding(identity, shape, streets, reserved, candidate, lotIndex, false);
    }

    private static Optional<PlacedBuilding> placeBuilding(
            PlanningIdentity identity,
            CityShape shape,
            Set<CityChunk> streets,
            Set<CityChunk> reserved,
            CityBuildingCandidate candidate,
            int lotIndex,
            boolean infill
    ) {
        // The purpose key combines the infill flag, the lot index and the building id, e.g. lot 3
        // of building "x" ranks under "lot:3:x", or "infill-lot:3:x" for infill.
        String purpose = (infill ? "infill-lot:" : "lot:") + lotIndex + ":" + candidate.buildingId();
        return placeBuildingAlong(
                identity,
                shape,
                streets,
                reserved,
                candidate,
                lotIndex,
                rankedTopLefts(shape, candidate, identity, purpose));
    }

    /**
     * Choose the best currently legal footprint from a prepared ranked candidate sequence.
     */
    private static Optional<PlacedBuilding> placeBuildingAlong(
            PlanningIdentity identity,
            CityShape shape,
            Set<CityChunk> streets,
            Set<CityChunk> reserved,
            CityBuildingCandidate candidate,
            int lotIndex,
            List<RankedTopLeft> rankedCandidates
    ) {
        // Only allowed footprints next to a street qualify. They are ordered by band distance,
        // then lots that leave no single strip, then more contact, then the original rank index;
        // the first one that gets an aligned road connection is placed.
        List<ScoredTopLeft> adjacent = new ArrayList<>();
        // The loop index records each position's rank for the final tie-break.
        for (int index = 0; index < rankedCandidates.size(); index++) {
            RankedTopLeft ranked = rankedCandidates.get(index);
            CityChunk topLeft = ranked.position();
            if (!footprintAllowed(shape, reserved, candidate, topLeft)
                    || !footprintAdjacentToStreet(streets, candidate, topLeft)) {
                continue;
            }
            adjacent.add(new ScoredTopLeft(
                    topLeft,
                    ranked.bandDistance(),
                    leavesSingleStrip(shape, streets, reserved, candidate, topLeft),
                    contactCells(shape, streets, reserved, candidate, topLeft),
                    index));
        }
        // Booleans sort false first, so lots that leave no strip come before ones that do; contact
        // is negated so it sorts descending.
        adjacent.sort(Comparator
                .comparingInt((ScoredTopLeft scored) ->
                        scored.bandDistance()).thenComparing(ScoredTopLeft::leavesStrip)
                .thenComparingInt(scored -> -scored.contact())
                .thenComparingInt(ScoredTopLeft::index));
        for (ScoredTopLeft scored : adjacent) {
            CityChunk topLeft = scored.position();
            // A placement is built for each lot tried, but only one whose aligned road connection
            // plans successfully, with offsets 0 and 0, is returned.
            CityBuildingPlacement placement =
                    candidate.place(identity.cityId() + "/building/lot_" + lotIndex, topLeft);
            if (BuildingRoadConnectionPlanner.plan(
                    candidate,
                    placement,
                    0,
                    0,
                    streets,
                    BuildingRoadConnectionPlanner.ALIGNED_ROAD).isPresent()) {
                return Optional.of(new PlacedBuilding(candidate, placement));
            }
        }
        // Nothing is recorded in reserved or streets for any placement returned here.
        return Optional.empty();
    }

    /**
     * Sort keys for one street-adjacent lot in placeBuildingAlong.
     */
    private record ScoredTopLeft(
            CityChunk position,
            int bandDistance,
            boolean leavesStrip,
            int contact,
            int index
    ) {
    }

    /**
     * Count the cells around the footprint's perimeter that are not free: outside the city,
     * street or reserved.
     */
    static int contactCells(CityShape shape, Set<CityChunk> streets, Set<CityChunk> reserved,
                                         CityBuildingCandidate candidate, CityChunk topLeft) {
        // Corners are not counted: a footprint 2 wide and 3 deep has 2 + 2 + 3 + 3 = 10 perimeter
        // cells, so its contact ranges from 0 to 10.
        int widthChunks = candidate.widthChunks();
        int depthChunks = candidate.depthChunks();
        int contact = 0;
        for (int i = 0; i < widthChunks; i++) {
            if (!freeCell(shape, streets, reserved, new CityChunk(topLeft.x() + i, topLeft.z() - 1))) contact++;
            if (!freeCell(shape, streets, reserved, new CityChunk(topLeft.x() + i, topLeft.z() + depthChunks))) contact++;
        }
        for (int i = 0; i < depthChunks; i++) {
            if (!freeCell(shape, streets, reserved, new CityChunk(topLeft.x() - 1, topLeft.z() + i))) contact++;
            if (!freeCell(shape, streets, reserved, new CityChunk(topLeft.x() + widthChunks, topLeft.z() + i))) contact++;
        }
        return contact;
    }

    /**
     * Detect whether the footprint would leave a free strip only one cell wide along any of its sides.
     */
    static boolean leavesSingleStrip(CityShape shape, Set<CityChunk> streets, Set<CityChunk> reserved,
                                                  CityBuildingCandidate candidate, CityChunk topLeft) {
        int widthChunks = candidate.widthChunks();
        int depthChunks = candidate.depthChunks();
        // Each perimeter cell is probed one step further outward, away from the footprint; corners
        // are again skipped.
        for (int i = 0; i < widthChunks; i++) {
            if (singleStrip(shape, streets, reserved, topLeft.x() + i, topLeft.z() - 1, 0, -1)
                    || singleStrip(shape, streets, reserved, topLeft.x() + i, topLeft.z() + depthChunks, 0, 1)) {
                return true;
            }
        }
        for (int i = 0; i < depthChunks; i++) {
            if (singleStrip(shape, streets, reserved, topLeft.x() - 1, topLeft.z() + i, -1, 0)
                    || singleStrip(shape, streets, reserved, topLeft.x() + widthChunks, topLeft.z() + i, 1, 0)) {
                return true;
            }
        }
        return false;
    }

    private static boolean singleStrip(CityShape shape, Set<CityChunk> streets, Set<CityChunk> reserved,
                                       int x, int z, int dx, int dz) {
        // A blocked perimeter cell is no strip. Example: with the footprint's top row at z 5, a
        // free cell at z 4 and a street at z 3 form a strip.
        if (!freeCell(shape, streets, reserved, new CityChunk(x, z))) {
            return false;
        }
        // The free cell is a single strip when the next cell further out is not free.
        return !freeCell(shape, streets, reserved, new CityChunk(x + dx, z + dz));
    }

    /**
     * A cell is free only when it is inside the shape and neither a street nor reserved, so cells
     * outside the shape count as blocked.
     */
    private static boolean freeCell(CityShape shape, Set<CityChunk> streets, Set<CityChunk> reserved, CityChunk chunk) {
        return shape.chunks().contains(chunk) && !streets.contains(chunk) && !reserved.contains(chunk);
    }

}

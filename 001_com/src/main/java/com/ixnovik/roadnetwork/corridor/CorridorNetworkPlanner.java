/*
 * Plans road corridors between capitals and then grows secondary roads onto them. plan() picks
 * which capital pairs get roads, routes each pair with CorridorRouter between the outer ends of
 * the chosen exits' legs, and profiles the routes with CorridorProfiler into sample lists. It then
 * links capital exits that no corridor reached. The public feeder, unused-exit, cross-link, branch
 * and spur planners each take an existing corridor list and return new corridors that tap it,
 * mostly finding the tap with existingProjection and building the road with planBranch. The only
 * instance state is the planning context, and each call builds its own lists, so results depend on
 * the corridor lists passed in and on their order.
 */
package com.ixnovik.roadnetwork.corridor;

import com.ixnovik.cities.roads.RoadCorridorContracts;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.stream.Stream;

import org.slf4j.Logger;

public final class CorridorNetworkPlanner {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Margin added on every side of a reservation; insideKeepOut grows each bounds rectangle by
     * this much, inclusive, so a reservation 100 columns wide blocks 244 columns across.
     */
    private static final int CITY_KEEP_OUT_BLOCKS = 72;
    /**
     * Half width of an exit lane across its axis, shared by ExitLane.contains and nearExit; a cell
     * up to 24 blocks to either side of the axis still counts as in the lane.
     */
    private static final int EXIT_LANE_HALF_WIDTH = 24;
    /**
     * How far an exit lane runs past the keep-out: laneFor sums reservation depth, the 72-block
     * keep-out and this, so an exit 30 blocks inside its reservation gets a lane 198 blocks long.
     */
    private static final int EXIT_LANE_BEYOND_KEEP_OUT = 96;
    /**
     * Straight leg past the reservation edge that every exit route starts from; the profilers also
     * use it as the distance within which they look for an existing corridor to snap onto.
     */
    private static final int EXIT_LEG_BEYOND_RESERVATION = 48;
    /**
     * Curve length handed to CorridorProfiler for capital and settlement exits, and the base of
     * the junction approach distance below.
     */
    private static final int EXIT_CURVE_BLOCKS = 40;
    /**
     * Along-road mouth leg used when a branch cannot meet its target from the side; cross-link and
     * branch-site lanes are twice this, 64 blocks.
     */
    private static final int JUNCTION_LEG_BLOCKS = 32;
    /** Side offset of a branch/link mouth from its junction centre. */
    static final double JUNCTION_MOUTH_BLOCKS = 22;
    /**
     * Curve length at a side mouth, and also the short fallback leg when neither direction along
     * the target road is open.
     */
    private static final double JUNCTION_MOUTH_CURVE_BLOCKS = 8;
    /**
     * Extra distance a side-mouth route aims beyond the mouth when that ground is open; the link
     * and cross-link minimums scale it to 400 and 700 blocks.
     */
    private static final double JUNCTION_APPROACH_BLOCKS = EXIT_CURVE_BLOCKS;

    /** How far a feeder or link searches for a point on the existing network. */
    public static final double FEEDER_REACH_BLOCKS = 6144;
    /** Links never tap the network this close to their own exit. */
    private static final double MIN_LINK_JUNCTION_BLOCKS = JUNCTION_APPROACH_BLOCKS * 10;
    /** Cross links only tap roads at least this far from their tap point on the trunk. */
    private static final double MIN_CROSS_LINK_BLOCKS = JUNCTION_APPROACH_BLOCKS * 17.5;

    /**
     * Search radius for a cross link's target, measured from the route start 24 blocks out from
     * the trunk.
     */
    private static final double MAX_CROSS_LINK_BLOCKS = 3000;
    /** Sideways offset of a single-bend detour, as a fraction of the link length. */
    private static final double DETOUR_MIN_FRACTION = 0.12;
    /**
     * With the minimum, a link 2000 blocks long gets its single waypoint pushed 240 to 560 blocks
     * sideways.
     */
    private static final double DETOUR_MAX_FRACTION = 0.28;
    /** Longer links get one bend per this many blocks, up to MAX_BENDS. */
    private static final double BEND_SPACING_BLOCKS = 2600;
    /**
     * Caps the bend count; detourWaypoints places one waypoint more than the count, so long links
     * get up to five waypoints.
     */
    private static final int MAX_BENDS = 4;
    /** Each bend is offset 3.5–7.5 % of the link length, alternating sides. */
    private static final double BEND_MIN_FRACTION = 0.035;
    /**
     * A 6000-block link thus has each waypoint 210 to 450 blocks off the straight line.
     */
    private static final double BEND_MAX_FRACTION = 0.075;
    /**
     * Source of capitals, terrain, world seed and dimension; the planner keeps no other state.
     */
    private final RoadCorridorContracts.PlanningContext context;
    /**
     * A non-tree pair is added when the network path between its capitals is longer than this
     * times their straight distance.
     */
    static final double MAX_DETOUR_RATIO = 1.30;
    /**
     * Minimum walked distance between consecutive branch sites on one corridor.
     */
    public static final double BRANCH_SPACING_BLOCKS = 850;
    /**
     * Sites keep at least this far from their corridor's end and from any corridor end or earlier
     * site; corridors shorter than twice this plus the spacing, 1610 blocks, get no sites.
     */
    static final double BRANCH_CLEARANCE_BLOCKS = 380;
    /**
     * Nearest a branch target may lie to its site.
     */
    static final double BRANCH_MIN_TARGET_BLOCKS = 420;
    /**
     * Farthest reach of the branch and spur target searches.
     */
    static final double BRANCH_MAX_TARGET_BLOCKS = 2600;
    /**
     * planBranches allows one new dead end per this many attempted sites.
     */
    static final int BRANCHES_PER_DEAD_END = 7;
    /**
     * A new dead-end tip must be at least this far from every other dead-end tip.
     */
    static final double DEAD_END_SPACING_BLOCKS = 3000;
    /**
     * Seeded stub lengths fall between this and DEAD_END_MAX_BLOCKS.
     */
    static final double DEAD_END_MIN_BLOCKS = 170;
    static final double DEAD_END_MAX_BLOCKS = 300;
    /**
     * Id prefixes for branch, spur and dead-end corridors; branchSites and planBranchAt skip
     * corridors whose id starts with DEAD_END_PREFIX.
     */
    public static final String BRANCH_PREFIX = "branch:";
    public static final String SPUR_PREFIX = "spur:";
    public static final String DEAD_END_PREFIX = "end:";
    /**
     * Stored as toCityId of dead-end stubs; deadEndPoints recognises stubs by it.
     */
    public static final String CONSTRUCTION_TARGET = "construction";

    /**
     * Rejects a null context at construction rather than on first use.
     */
    public CorridorNetworkPlanner(RoadCorridorContracts.PlanningContext context) {
        this.context = Objects.requireNonNull(context, "planning context");
    }

    /**
     * Runs the whole capital plan: exit lanes for every connection end, one routing round for tree
     * pairs and one for extras, sequential profiling, then links for exits still unused. The
     * returned network carries the context's seed and dimension.
     */
    public CorridorNetwork plan() {
        long runStarted = System.nanoTime();
        Topology topology = topology(context.capitals());
        List<Connection> ordered = new ArrayList<>(topology.tree());
        ordered.addAll(topology.extras());
        int treeSize = topology.tree().size();
        List<ExitLane> exitLanes = new ArrayList<>();
        // Lanes for both ends of every connection are built before any routing, so each search may
        // pass through any city's exit lane, not only its own; chooseExit is deterministic, so
        // routeConnection picks the same exits again.
        for (Connection connection : ordered) {
            exitLanes.add(laneFor(chooseExit(connection.from(), connection.to()), connection.from().reservation()));
            exitLanes.add(laneFor(chooseExit(connection.to(), connection.from()), connection.to().reservation()));
        }
        // An immutable copy is shared by all searches, which may run in parallel.
        List<ExitLane> cityExitLanes = List.copyOf(exitLanes);
        // Tree links first, then extras: each round searches against the corridors of earlier rounds,
        // then profiles its results in order.
        List<CorridorNetwork.Corridor> corridors = new ArrayList<>();
        // Math.min keeps both subList bounds valid; tree pairs come first in ordered.
        List<List<Connection>> rounds = List.of(ordered.subList(0, Math.min(treeSize, ordered.size())),
                ordered.subList(Math.min(treeSize, ordered.size()), ordered.size()));
        for (List<Connection> round : rounds) {
            if (round.isEmpty()) {
                continue;
            }
            // Every search in a round sees the same snapshot of earlier rounds' corridors, so
            // extras may reuse tree roads, but searches in one round never see each other's
            // routes.
            List<CorridorNetwork.Corridor> reuse = List.copyOf(corridors);
            // Searches run in parallel only when the terrain reports that it can answer concurrent
            // queries.
            Stream<Connection> entries = context.terrain().supportsConcurrentQueries() ? round.parallelStream() : round.stream();
            // toList keeps encounter order even for a parallel stream, so profiling and the
            // corridor list stay in connection order.
            List<Optional<Routed>> searched = entries
                    .map(connection -> routeConnection(connection, cityExitLanes, reuse))
                    .toList();
            // Profiling runs sequentially: each corridor is profiled against every corridor added
            // before it, including earlier ones from this round. Unroutable connections leave no
            // corridor.
            for (Optional<Routed> entry : searched) {
                if (entry.isEmpty()) {
                    continue;
                }
                Routed routed = entry.orElseThrow();
                long profileStarted = System.nanoTime();
                CorridorNetwork.Corridor corridor = profileConnection(routed, corridors);
                corridors.add(corridor);
                LOGGER.info("DTC Road corridor planned {} -> {} samples={} length={} search_ms={} profile_ms={}",
                        routed.connection().from().cityId(), routed.connection().to().cityId(),
                        corridor.samples().size(), Math.round(corridor.lengthBlocks()),
                        routed.searchMs(), (System.nanoTime() - profileStarted) / 1_000_000L);
            }
        }
        // Gateway links are planned after all trunks so they can tap any of them.
        List<CorridorNetwork.Corridor> gateways = planUnusedExits(corridors);
        corridors.addAll(gateways);
        LOGGER.info("DTC Road corridor network planned corridors={} connections={} gateway_links={} total_ms={}",
                corridors.size(), ordered.size(), gateways.size(), (System.nanoTime() - runStarted) / 1_000_000L);
        return new CorridorNetwork(context.worldSeed(), context.dimensionId(), corridors);
    }

    /**
     * Builds a fresh router per connection, which keeps parallel searches apart; it treats capital
     * keep-outs as blocked except inside exit lanes and may reuse the snapshot corridors. Returns
     * the route points, both profiler exits and the search time in milliseconds.
     */
    private Optional<Routed> routeConnection(Connection connection, List<ExitLane> cityExitLanes, List<CorridorNetwork.Corridor> reuse) {
        long started = System.nanoTime();
        CorridorRouter router = new CorridorRouter(context.terrain());
        router.addBlocker((x, z) -> blockedByCity(x, z, cityExitLanes));
        for (CorridorNetwork.Corridor finished : reuse) {
            router.markReusable(finished);
        }
        RoadCorridorContracts.Exit fromExit = chooseExit(connection.from(), connection.to());
        RoadCorridorContracts.Exit toExit = chooseExit(connection.to(), connection.from());
        CorridorProfiler.Exit start = profilerExit(fromExit, connection.from().reservation());
        CorridorProfiler.Exit end = profilerExit(toExit, connection.to().reservation());
        // The search runs between the outer ends of the two exit legs, not the exits themselves;
        // an exit at x=100 stepping +1 in x, in bounds whose maxX is 130, has depth 30 and leg 78,
        // so the route starts at x=178.
        double routeStartX = start.x() + start.dirX() * start.legBlocks();
        double routeStartZ = start.z() + start.dirZ() * start.legBlocks();
        double routeEndX = end.x() + end.dirX() * end.legBlocks();
        double routeEndZ = end.z() + end.dirZ() * end.legBlocks();
        // Waypoints are seeded by world seed and pair, so the same world plans the same bends.
        List<double[]> waypoints = detourWaypoints(connection, routeStartX, routeStartZ, routeEndX, routeEndZ);
        Optional<CorridorRouter.Route> found =
                routeVia(router, routeStartX, routeStartZ, waypoints, routeEndX, routeEndZ);
        // The direct attempt reuses the same router, simply without waypoints.
        if (found.isEmpty()) {
            // Fall back to a direct route when the detour cannot be routed.
            found = router.route(routeStartX, routeStartZ, routeEndX, routeEndZ);
        }
        if (found.isEmpty()) {
            LOGGER.warn("DTC Road corridor {} -> {} could not be routed", connection.from().cityId(), connection.to().cityId());
            return Optional.empty();
        }
        return Optional.of(new Routed(connection, start, end, found.orElseThrow().points(), (System.nanoTime() - started) / 1_000_000L));
    }

    /**
     * Routes leg by leg from the start through each waypoint and finally to the end, joining the
     * point lists and summing expansions and cost; a failing leg ends the chain at once.
     */
    private static Optional<CorridorRouter.Route> routeVia(CorridorRouter router, double startX, double startZ,
            List<double[]> waypoints, double endX, double endZ) {
        List<double[]> stops = new ArrayList<>(waypoints);
        stops.add(new double[] {endX, endZ});
        List<double[]> joined = new ArrayList<>();
        int expansions = 0;
        double cost = 0;
        double fromX = startX;
        double fromZ = startZ;
        for (double[] stop : stops) {
            Optional<CorridorRouter.Route> leg = router.route(fromX, fromZ, stop[0], stop[1]);
            if (leg.isEmpty()) {
                return B7RoadFix.ohneStich(Optional.empty(), router, waypoints);
            }
            List<double[]> points = leg.orElseThrow().points();
            // From the second leg on, the first point is skipped since each leg starts at the
            // previous stop; Math.min keeps subList valid for an empty leg.
            joined.addAll(joined.isEmpty() ? points : points.subList(Math.min(1, points.size()), points.size()));
            expansions += leg.orElseThrow().expansions();
            cost += leg.orElseThrow().cost();
            fromX = stop[0];
            fromZ = stop[1];
        }
        return B7RoadFix.ohneStich(Optional.of(new CorridorRouter.Route(joined, expansions, cost)), router, waypoints);
    }

    /**
     * Turns routed points into samples. The profiler may snap onto corridors of the snapshot
     * within 48 blocks. Cells inside any capital keep-out count as blocked unless they lie near
     * this route's own exits, as nearExit measures them.
     */
    private CorridorNetwork.Corridor profileConnection(Routed routed, List<CorridorNetwork.Corridor> existingCorridors) {
        // Snapshot of the corridors profiled so far.
        List<CorridorNetwork.Corridor> reuse = List.copyOf(existingCorridors);
        CorridorProfiler profiler = new CorridorProfiler(context.terrain(),
                (x, z) -> existingProjection(reuse, x, z, EXIT_LEG_BEYOND_RESERVATION));
        List<RoadCorridorContracts.Bounds> reservations = context.capitals().stream()
                .map(RoadCorridorContracts.Capital::reservation)
                .toList();
        List<CorridorNetwork.Sample> samples = profiler.profile(
                routed.points(), routed.start(), routed.end(),
                (x, z) -> insideAnyKeepOut(reservations, x, z) && !nearExit(routed, x, z), true);
        Connection connection = routed.connection();
        // Trunk ids take the form from->to; planCrossLinks treats them as trunks because they lack
        // the feeder:, link: and cross: prefixes.
        String id = connection.from().cityId() + "->" + connection.to().cityId();
        return new CorridorNetwork.Corridor(id, connection.from().cityId(), connection.to().cityId(),
                6.5, 24, samples);
    }

    /**
     * Chooses which capital pairs get roads: a spanning tree of shortest straight pairs, then
     * neighbour pairs, then pairs whose network path is too roundabout. Only the first set becomes
     * tree; the others are extras.
     */
    static Topology topology(List<RoadCorridorContracts.Capital> capitals) {
        // All unordered pairs with from earlier in the list than to, n*(n-1)/2 of them, so key()
        // names each pair once.
        List<Connection> candidates = new ArrayList<>();
        for (int i = 0; i < capitals.size(); i++) {
            for (int j = i + 1; j < capitals.size(); j++) {
                candidates.add(new Connection(capitals.get(i), capitals.get(j)));
            }
        }
        // Shortest first, which makes the union-find loop below Kruskal's algorithm.
        candidates.sort(Comparator.comparingDouble(Connection::length));
        List<Connection> chosen = new ArrayList<>();
        Set<String> chosenKeys = new HashSet<>();
        Map<String, String> parent = new HashMap<>();
        for (RoadCorridorContracts.Capital capital : capitals) {
            parent.put(capital.cityId(), capital.cityId());
        }
        Set<String> treeKeys = new HashSet<>();
        // A pair whose ends lie in different sets merges them and joins the tree, so n capitals
        // give n-1 tree pairs; pairs already connected through shorter ones are skipped.
        for (Connection candidate : candidates) {
            String rootA = find(parent, candidate.from().cityId());
            String rootB = find(parent, candidate.to().cityId());
            if (!rootA.equals(rootB)) {
                parent.put(rootA, rootB);
                chosen.add(candidate);
                chosenKeys.add(key(candidate));
                treeKeys.add(key(candidate));
            }
        }
        // Add every pair with no third capital closer to both of its ends than they are to each other,
        // then every pair whose network distance exceeds MAX_DETOUR_RATIO times its straight length.
        for (Connection candidate : candidates) {
            if (chosenKeys.contains(key(candidate))) {
                continue;
            }
            double straight = candidate.length();
            boolean disjoint = true;
            for (RoadCorridorContracts.Capital via : capitals) {
                if (via == candidate.from() || via == candidate.to()) {
                    continue;
                }
                // Example: A at (0,0), B at (100,0), C at (50,10); C is about 51 from each end,
                // below 100, so A-B is not added in this pass.
                double onLine = Math.max(
                        Math.hypot(via.centerX() - candidate.from().centerX(), via.centerZ() - candidate.from().centerZ()),
                        Math.hypot(via.centerX() - candidate.to().centerX(), via.centerZ() - candidate.to().centerZ()));
                if (onLine < straight) {
                    disjoint = false;
                    break;
                }
            }
            if (disjoint) {
                chosen.add(candidate);
                chosenKeys.add(key(candidate));
            }
        }
        for (Connection candidate : candidates) {
            if (chosenKeys.contains(key(candidate))) {
                continue;
            }
            // chosen grows during this loop, so each later candidate is measured against a network
            // that includes pairs added earlier in the same pass.
            if (networkDistance(capitals, chosen, candidate.from().cityId(), candidate.to().cityId()) > candidate.length() * MAX_DETOUR_RATIO) {
                chosen.add(candidate);
                chosenKeys.add(key(candidate));
            }
        }
        List<Connection> tree = new ArrayList<>();
        List<Connection> extras = new ArrayList<>();
        for (Connection connection : chosen) {
            (treeKeys.contains(key(connection)) ? tree : extras).add(connection);
        }
        // Both lists end in ascending straight length, the order plan() routes them in.
        tree.sort(Comparator.comparingDouble(Connection::length));
        extras.sort(Comparator.comparingDouble(Connection::length));
        return new Topology(tree, extras);
    }

    /**
     * Shortest path between two capitals over the given pairs, weighted by straight length, by
     * Floyd–Warshall over all capitals on every call, O(n^3) each time; unreachable pairs give
     * positive infinity.
     */
    static double networkDistance(List<RoadCorridorContracts.Capital> capitals, List<Connection> edges, String fromCityId, String toCityId) {
        int n = capitals.size();
        double[][] distance = new double[n][n];
        for (double[] row : distance) {
            Arrays.fill(row, Double.POSITIVE_INFINITY);
        }
        for (int node = 0; node < n; node++) {
            distance[node][node] = 0;
        }
        Map<String, Integer> index = new HashMap<>();
        for (int node = 0; node < n; node++) {
            index.put(capitals.get(node).cityId(), node);
        }
        for (Connection edge : edges) {
            // index.get returns null for a city missing from capitals, and unboxing that null
            // throws a NullPointerException.
            int a = index.get(edge.from().cityId());
            int b = index.get(edge.to().cityId());
            distance[a][b] = Math.min(distance[a][b], edge.length());
            distance[b][a] = distance[a][b];
        }
        for (int via = 0; via < n; via++) {
            for (int a = 0; a < n; a++) {
                for (int b = 0; b < n; b++) {
                    if (distance[a][via] + distance[via][b] < distance[a][b]) {
                        distance[a][b] = distance[a][via] + distance[via][b];
                    }
                }
            }
        }
        return distance[index.get(fromCityId)][index.get(toCityId)];
    }

    /**
     * Keeps the stored end order, so from|to and to|from differ; topology only builds pairs in one
     * order.
     */
    private static String key(Connection connection) {
        return connection.from().cityId() + "|" + connection.to().cityId();
    }

    /**
     * Follows parent links to the set root; with no path compression a chain can be as long as the
     * number of capitals.
     */
    private static String find(Map<String, String> parent, String id) {
        String current = id;
        while (!parent.get(current).equals(current)) {
            current = parent.get(current);
        }
        return current;
    }

    /**
     * How far the exit sits inside its reservation toward the edge its heading faces, never
     * negative. A NORTH exit at z=40 in bounds with minZ=10 is 30 deep; an exit at or past that
     * edge gives 0.
     */
    static int reservationDepth(RoadCorridorContracts.Exit exit, RoadCorridorContracts.Bounds reservation) {
        return switch (exit.heading()) {
            case NORTH -> Math.max(0, exit.z() - reservation.minZ());
            case SOUTH -> Math.max(0, reservation.maxZ() - exit.z());
            case EAST -> Math.max(0, reservation.maxX() - exit.x());
            case WEST -> Math.max(0, exit.x() - reservation.minX());
        };
    }

    static ExitLane laneFor(RoadCorridorContracts.Exit exit, RoadCorridorContracts.Bounds reservation) {
        int clear = reservationDepth(exit, reservation) + CITY_KEEP_OUT_BLOCKS + EXIT_LANE_BEYOND_KEEP_OUT;
        return new ExitLane(exit.x(), exit.z(), exit.heading().stepX(), exit.heading().stepZ(), clear);
    }

    /**
     * The leg runs from the exit to 48 blocks past the reservation edge, followed by a 40-block
     * curve.
     */
    static CorridorProfiler.Exit profilerExit(RoadCorridorContracts.Exit exit, RoadCorridorContracts.Bounds reservation) {
        double legBlocks = reservationDepth(exit, reservation) + EXIT_LEG_BEYOND_RESERVATION;
        return CorridorProfiler.Exit.of(
                exit.x(), exit.z(), exit.y(),
                exit.heading().stepX(), exit.heading().stepZ(),
                legBlocks, EXIT_CURVE_BLOCKS);
    }

    /**
     * True when the cell lies in the grown rectangle of at least one reservation.
     */
    static boolean insideAnyKeepOut(List<RoadCorridorContracts.Bounds> reservations, int x, int z) {
        for (RoadCorridorContracts.Bounds reservation : reservations) {
            if (insideKeepOut(reservation, x, z)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Measures the cell centre in each exit's frame: distance along the heading and sideways
     * offset from the 2D cross product. A cell counts from 8 blocks behind the exit to 96 past its
     * leg end, within 24 sideways, the same shape ExitLane uses.
     */
    private static boolean nearExit(Routed routed, int x, int z) {
        for (CorridorProfiler.Exit exit : List.of(routed.start(), routed.end())) {
            double alongFromExit = (x + 0.5 - exit.x()) * exit.dirX() + (z + 0.5 - exit.z()) * exit.dirZ();
            double offAxis = Math.abs((x + 0.5 - exit.x()) * exit.dirZ() - (z + 0.5 - exit.z()) * exit.dirX());
            if (alongFromExit >= -8 && alongFromExit <= exit.legBlocks() + EXIT_LANE_BEYOND_KEEP_OUT && offAxis <= EXIT_LANE_HALF_WIDTH) {
                return true;
            }
        }
        return false;
    }

    /**
     * All four bounds are inclusive.
     */
    private static boolean insideKeepOut(RoadCorridorContracts.Bounds reservation, int x, int z) {
        return x >= reservation.minX() - CITY_KEEP_OUT_BLOCKS
                && x <= reservation.maxX() + CITY_KEEP_OUT_BLOCKS
                && z >= reservation.minZ() - CITY_KEEP_OUT_BLOCKS
                && z <= reservation.maxZ() + CITY_KEEP_OUT_BLOCKS;
    }

    /**
     * Router blocker for capital routes; the reservation list is rebuilt from the context on every
     * query.
     */
    private boolean blockedByCity(int x, int z, List<ExitLane> exitLanes) {
        List<RoadCorridorContracts.Bounds> reservations = context.capitals().stream()
                .map(RoadCorridorContracts.Capital::reservation)
                .toList();
        return blockedBy(reservations, x, z, exitLanes);
    }

    /**
     * A cell is blocked only inside a keep-out and outside every given lane; a lane of any city
     * opens the cell, whichever reservation holds it, and cells outside all keep-outs are open.
     */
    static boolean blockedBy(List<RoadCorridorContracts.Bounds> reservations, int x, int z, List<ExitLane> exitLanes) {
        for (RoadCorridorContracts.Bounds reservation : reservations) {
            if (insideKeepOut(reservation, x, z)) {
                for (ExitLane lane : exitLanes) {
                    if (lane.contains(x, z)) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /** Links a settlement to the nearest point of the existing network through its best-placed exit. */
    public Optional<CorridorNetwork.Corridor> planFeeder(RoadCorridorContracts.Settlement city,
            List<RoadCorridorContracts.Settlement> settlements,
            List<RoadCorridorContracts.Bounds> otherReservations,
            List<CorridorNetwork.Corridor> existing) {
        B7RoadFix.feederAnfang();
        // No network to join or no exit to start from gives an empty result.
        if (existing.isEmpty() || city.exits().isEmpty()) {
            return B7RoadFix.feederErgebnis(Optional.empty());
        }
        // Capitals, all given settlements and the extra bounds all count as keep-out, both for
        // routing and for choosing the tap point.
        List<RoadCorridorContracts.Bounds> reservations = new ArrayList<>();
        for (RoadCorridorContracts.Capital capital : context.capitals()) {
            reservations.add(capital.reservation());
        }
        for (RoadCorridorContracts.Settlement settlement : settlements) {
            reservations.add(settlement.reservation());
        }
        reservations.addAll(otherReservations);
        // Passing any filter to existingProjection also limits it to earthwork segments.
        BiPredicate<Double, Double> open = (worldX, worldZ) -> {
            int x = (int) Math.floor(worldX);
            int z = (int) Math.floor(worldZ);
            for (RoadCorridorContracts.Bounds reservation : reservations) {
                if (insideKeepOut(reservation, x, z)) {
                    return false;
                }
            }
            return true;
        };
        // Rank exits by the distance from the end of their exit leg to the network, penalising exits
        // that face away from it.
        List<Object[]> ranked = new ArrayList<>();
        for (RoadCorridorContracts.Exit exit : city.exits()) {
            // Each exit is judged from the outer end of its leg, the point the route would start
            // from.
            double reach = reservationDepth(exit, city.reservation()) + EXIT_LEG_BEYOND_RESERVATION;
            double reachX = exit.x() + exit.heading().stepX() * reach;
            double reachZ = exit.z() + exit.heading().stepZ() * reach;
            double[] projection = existingProjection(existing, reachX, reachZ, FEEDER_REACH_BLOCKS, open);
            if (projection == null) {
                continue;
            }
            double hookX = projection[0] - reachX;
            double hookZ = projection[1] - reachZ;
            // The floor of 1 avoids dividing by zero when the leg end lies on the road.
            double hookLength = Math.max(1, Math.hypot(hookX, hookZ));
            double alignment = (hookX * exit.heading().stepX() + hookZ * exit.heading().stepZ()) / hookLength;
            // alignment is the cosine between heading and hook; hooks behind the exit multiply the
            // distance by 1 - alignment, up to 2. A 500-block hook straight behind scores 1000,
            // one sideways or ahead scores 500.
            double score = projection[3] * (alignment >= 0 ? 1 : 1 - alignment);
            ranked.add(new Object[] {exit, projection, score});
        }
        if (ranked.isEmpty()) {
            LOGGER.info("DTC Road feeder {}: no network point within {} blocks",
                    city.cityId(), (int) FEEDER_REACH_BLOCKS);
            return B7RoadFix.feederErgebnis(Optional.empty());
        }
        ranked.sort(Comparator.comparingDouble(entry -> (double) entry[2]));
        // Routing and profiling read the settlements' planned ground levels where a ground plan
        // gives one.
        RoadCorridorContracts.Terrain terrain = settlementTerrain(context.terrain(), settlements);
        // Best score first, until one exit routes.
        for (int bailed = 0; bailed < Math.min(64, ranked.size()); bailed++) {
            RoadCorridorContracts.Exit exit = (RoadCorridorContracts.Exit) ranked.get(bailed)[0];
            double[] projection = (double[]) ranked.get(bailed)[1];
            CorridorProfiler.Exit startExit = profilerExit(exit, city.reservation());
            // Feeder ids are feeder:<city id>; the projection already indexes existing, the list
            // planBranch receives as reuse.
            Optional<CorridorNetwork.Corridor> fed = B7RoadFix.stil(B7RoadFix.filter(planBranch("feeder:" + city.cityId(),
                    city.cityId(), startExit, laneFor(exit, city.reservation()), projection, reservations, open, terrain, existing, null)), existing);
            if (fed.isPresent()) {
                return B7RoadFix.feederErgebnis(fed);
            }
        }
        return B7RoadFix.feederErgebnis(Optional.empty());
    }

    /**
     * Routes from the outer end of the start exit's leg to a tap given as an existingProjection
     * array, whose slot 6 must index reuse since it names the target. Joins sideways when the
     * ground beside the tap is open, else along the road; the corridor's target is network:<target
     * id>.
     */
    private Optional<CorridorNetwork.Corridor> planBranch(String id, String fromCityId, CorridorProfiler.Exit start,
            ExitLane lane, double[] projection, List<RoadCorridorContracts.Bounds> reservations,
            BiPredicate<Double, Double> open, RoadCorridorContracts.Terrain terrain,
            List<CorridorNetwork.Corridor> reuse, CorridorNetwork.Corridor parent) {
        double startX = start.x() + start.dirX() * start.legBlocks();
        double startZ = start.z() + start.dirZ() * start.legBlocks();
        double hookX = projection[0];
        double hookZ = projection[1];
        double tangentX = projection[4];
        double tangentZ = projection[5];
        // Preferred mouth: perpendicular to the target road, on the side facing the start.
        double towardX = startX - hookX;
        double towardZ = startZ - hookZ;
        double laneX = -tangentZ;
        double laneZ = tangentX;
        // A negative dot product means the normal points away from the start, so it is flipped.
        if (laneX * towardX + laneZ * towardZ < 0) {
            laneX = -laneX;
            laneZ = -laneZ;
        }
        // A side join is chosen only when the mouth point 22 blocks out is open ground.
        boolean sideMouth = open.test(hookX + laneX * JUNCTION_MOUTH_BLOCKS, hookZ + laneZ * JUNCTION_MOUTH_BLOCKS);
        CorridorProfiler.Exit end;
        if (sideMouth) {
            // The end exit sits on the road at the tap, facing out along the normal, with a
            // 22-block leg and an 8-block curve.
            end = new CorridorProfiler.Exit(hookX, hookZ, projection[2],
                    laneX, laneZ, JUNCTION_MOUTH_BLOCKS, JUNCTION_MOUTH_CURVE_BLOCKS);
        } else {
            double dirX = tangentX;
            double dirZ = tangentZ;
            // The road direction is first turned toward the start's side before testing the ground
            // ahead.
            if (dirX * towardX + dirZ * towardZ < 0) {
                dirX = -dirX;
                dirZ = -dirZ;
            }
            // Join along the road: toward the start if there is open ground, else the other way,
            // else with a short leg.
            double mouth = JUNCTION_LEG_BLOCKS;
            if (!open.test(hookX + dirX * mouth, hookZ + dirZ * mouth)) {
                if (open.test(hookX - dirX * mouth, hookZ - dirZ * mouth)) {
                    dirX = -dirX;
                    dirZ = -dirZ;
                } else {
                    mouth = JUNCTION_MOUTH_CURVE_BLOCKS;
                }
            }
            end = new CorridorProfiler.Exit(hookX, hookZ, projection[2], dirX, dirZ, mouth);
        }
        // Only this branch's own lane opens keep-out cells; other cities' lanes stay blocked.
        List<ExitLane> lanes = new ArrayList<>();
        lanes.add(lane);
        CorridorRouter router = new CorridorRouter(terrain);
        router.addBlocker((x, z) -> blockedBy(reservations, x, z, lanes));
        // Along-road joins may reuse every supplied corridor except parent; side joins mark none
        // reusable.
        if (!sideMouth) {
            for (CorridorNetwork.Corridor finished : reuse) {
                if (finished != parent) {
                    router.markReusable(finished);
                }
            }
        }
        long started = System.nanoTime();
        // Side mouths route to a point further out when there is open ground for it.
        double seal = sideMouth && open.test(hookX + laneX * (JUNCTION_MOUTH_BLOCKS + JUNCTION_APPROACH_BLOCKS),
                hookZ + laneZ * (JUNCTION_MOUTH_BLOCKS + JUNCTION_APPROACH_BLOCKS)) ? JUNCTION_APPROACH_BLOCKS : 0;
        Optional<CorridorRouter.Route> found = router.route(startX, startZ,
                end.x() + end.dirX() * (end.legBlocks() + seal), end.z() + end.dirZ() * (end.legBlocks() + seal));
        if (found.isEmpty()) {
            LOGGER.info("DTC Road branch {}: unroutable from {},{} to junction {},{} (distance {} ms={})",
                    id, Math.round(startX), Math.round(startZ), Math.round(hookX), Math.round(hookZ),
                    Math.round(projection[3]), (System.nanoTime() - started) / 1_000_000L);
            return Optional.empty();
        }
        // The profiler snaps onto reuse corridors within 48 blocks, as the capital profiler does.
        CorridorProfiler profiler = new CorridorProfiler(terrain,
                (x, z) -> existingProjection(reuse, x, z, EXIT_LEG_BEYOND_RESERVATION));
        List<CorridorNetwork.Sample> samples = profiler.profile(
                found.orElseThrow().points(), start, end,
                (x, z) -> blockedBy(reservations, x, z, lanes), !sideMouth);
        String targetId = reuse.get((int) projection[6]).id();
        return Optional.of(new CorridorNetwork.Corridor(id, fromCityId, "network:" + targetId,
                6.5, 24, samples));
    }

    /**
     * Same test as planFeeder's: open unless the floored cell lies in some grown reservation.
     */
    private BiPredicate<Double, Double> openGround(List<RoadCorridorContracts.Bounds> reservations) {
        return (worldX, worldZ) -> {
            int x = (int) Math.floor(worldX);
            int z = (int) Math.floor(worldZ);
            for (RoadCorridorContracts.Bounds reservation : reservations) {
                if (insideKeepOut(reservation, x, z)) {
                    return false;
                }
            }
            return true;
        };
    }

    /**
     * For each capital exit that no corridor starts or ends at, links its leg end to the nearest
     * open earthwork point on the network at least 400 blocks away. Links planned earlier in the
     * call count both as used and as targets for later ones.
     */
    public List<CorridorNetwork.Corridor> planUnusedExits(List<CorridorNetwork.Corridor> existing) {
        List<CorridorNetwork.Corridor> planned = new ArrayList<>();
        List<RoadCorridorContracts.Bounds> reservations = new ArrayList<>();
        for (RoadCorridorContracts.Capital capital : context.capitals()) {
            reservations.add(capital.reservation());
        }
        for (RoadCorridorContracts.Capital capital : context.capitals()) {
        for (RoadCorridorContracts.Exit exit : capital.exits()) {
            List<CorridorNetwork.Corridor> reuse = new ArrayList<>(existing);
            reuse.addAll(planned);
            if (exitUsed(exit, reuse)) {
                continue;
            }
            long started = System.nanoTime();
            CorridorProfiler.Exit start = profilerExit(exit, capital.reservation());
            double routeStartX = start.x() + start.dirX() * start.legBlocks();
            double routeStartZ = start.z() + start.dirZ() * start.legBlocks();
            BiPredicate<Double, Double> open = openGround(reservations);
            BiPredicate<Double, Double> farEnough = (x, z) -> open.test(x, z)
                    && Math.hypot(x - routeStartX, z - routeStartZ) >= MIN_LINK_JUNCTION_BLOCKS;
            double[] projection = existingProjection(reuse, routeStartX, routeStartZ, FEEDER_REACH_BLOCKS, farEnough);
            if (projection == null) {
                continue;
            }
            // Ids are link:<city>:<heading in lower case>, one per exit heading.
            String id = "link:" + capital.cityId() + ":"
                    + exit.heading().name().toLowerCase(Locale.ROOT);
            Optional<CorridorNetwork.Corridor> gateway = B7RoadFix.stil(B7RoadFix.filter(planBranch(id, capital.cityId(),
                    start, laneFor(exit, capital.reservation()), projection, reservations, open, context.terrain(), reuse, null)), reuse);
            // Only routed links are kept; exits that find no target or route stay unused.
            if (!gateway.isEmpty()) {
                planned.add(gateway.orElseThrow());
                LOGGER.info("DTC Road link planned {} samples={} length={} ms={}",
                        id, gateway.orElseThrow().samples().size(), Math.round(gateway.orElseThrow().lengthBlocks()),
                        (System.nanoTime() - started) / 1_000_000L);
            }
        }
        }
        return planned;
    }

    /**
     * Checks only the first and last samples, within 8 blocks of the exit point; each corridor
     * needs at least one sample or get(0) throws.
     */
    static boolean exitUsed(RoadCorridorContracts.Exit exit, List<CorridorNetwork.Corridor> existing) {
        // An exit is used when some corridor starts or ends at it.
        for (CorridorNetwork.Corridor corridor : existing) {
            List<CorridorNetwork.Sample> samples = corridor.samples();
            for (CorridorNetwork.Sample end : List.of(samples.get(0), samples.get(samples.size() - 1))) {
                if (Math.hypot(end.x() - exit.x(), end.z() - exit.z()) <= 8.0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds up to maximum cross links, each leaving a trunk sideways near 38% and 71% of its
     * samples and joining another corridor within 3000 blocks of the route start and at least 700
     * from the tap. Links planned earlier in the call become targets for later ones.
     */
    public List<CorridorNetwork.Corridor> planCrossLinks(List<CorridorNetwork.Corridor> existing,
            List<RoadCorridorContracts.Bounds> otherReservations, int maximum) {
        List<CorridorNetwork.Corridor> planned = new ArrayList<>();
        List<RoadCorridorContracts.Bounds> reservations = new ArrayList<>();
        for (RoadCorridorContracts.Capital capital : context.capitals()) {
            reservations.add(capital.reservation());
        }
        reservations.addAll(otherReservations);
        BiPredicate<Double, Double> open = openGround(reservations);
        List<CorridorNetwork.Corridor> trunks = new ArrayList<>();
        for (CorridorNetwork.Corridor corridor : existing) {
            if (!corridor.id().startsWith("feeder:") && !corridor.id().startsWith("link:") && !corridor.id().startsWith("cross:")) {
                trunks.add(corridor);
            }
        }
        for (CorridorNetwork.Corridor trunk : trunks) {
            if (planned.size() >= maximum) {
                break;
            }
            List<CorridorNetwork.Sample> samples = trunk.samples();
            // Two tap points along each trunk.
        tapping:
            for (double fraction : new double[] {0.38, 0.71}) {
            if (planned.size() >= maximum) {
                break tapping;
            }
            // The tap index is the truncated fraction of the sample count; 100 samples give taps
            // at 38 and 71.
            int index = (int) (samples.size() * fraction);
            // The tap needs eight samples on each side and must itself be earthwork.
            if (index < 8 || index + 8 >= samples.size()
                    || samples.get(index).kind() != CorridorNetwork.Kind.EARTHWORK) {
                continue;
            }
            CorridorNetwork.Sample at = samples.get(index);
            CorridorNetwork.Sample before = samples.get(index - 1);
            CorridorNetwork.Sample after = samples.get(index + 1);
            // Tangent from the two neighbouring samples, normalised; the 1e-6 floor keeps
            // coincident neighbours from dividing by zero.
            double tangentX = after.x() - before.x();
            double tangentZ = after.z() - before.z();
            double tangentLength = Math.max(1e-6, Math.hypot(tangentX, tangentZ));
            tangentX /= tangentLength;
            tangentZ /= tangentLength;
            // Deterministic side per (trunk, tap).
            long mix = (context.worldSeed() ^ (long) trunk.id().hashCode() * 31L) + index;
            // The low bit picks the side; adding the index lets the two taps of one trunk fall on
            // different sides.
            double side = (mix & 1) == 0 ? 1 : -1;
            double exitX = -tangentZ * side;
            double exitZ = tangentX * side;
            List<CorridorNetwork.Corridor> reuse = new ArrayList<>(existing);
            reuse.addAll(planned);
            // The start exit sits on the trunk sample with a 24-block leg and 8-block curve; its
            // height is halfY halved, the scale existingProjection uses.
            CorridorProfiler.Exit start = new CorridorProfiler.Exit(at.x(), at.z(), at.halfY() / 2.0,
                    exitX, exitZ, 24, 8);
            double routeStartX = start.x() + exitX * start.legBlocks();
            double routeStartZ = start.z() + exitZ * start.legBlocks();
            // The route start 24 blocks out must lie outside every keep-out.
            if (!open.test(routeStartX, routeStartZ)) {
                continue;
            }
            BiPredicate<Double, Double> farEnough = (x, z) -> open.test(x, z)
                    && Math.hypot(x - at.x(), z - at.z()) >= MIN_CROSS_LINK_BLOCKS;
            // The trunk itself is never a target.
            List<CorridorNetwork.Corridor> others = new ArrayList<>();
            for (CorridorNetwork.Corridor candidate : reuse) {
                if (candidate != trunk) {
                    others.add(candidate);
                }
            }
            double[] projection = existingProjection(others, routeStartX, routeStartZ,
                    MAX_CROSS_LINK_BLOCKS, farEnough);
            if (projection == null) {
                continue;
            }
            // Re-map the projection's corridor index from the non-trunk list onto `reuse`.
            projection[6] = reuse.indexOf(others.get((int) projection[6]));
            long started = System.nanoTime();
            String id = "cross:" + trunk.id() + "@" + index;
            // Lane from the tap outward, heading components rounded to whole steps, 64 blocks
            // long; it opens keep-out cells near the tap for this link's router.
            ExitLane crossLane = new ExitLane((int) Math.floor(at.x()), (int) Math.floor(at.z()),
                    (int) Math.round(exitX), (int) Math.round(exitZ), JUNCTION_LEG_BLOCKS * 2);
            Optional<CorridorNetwork.Corridor> link = B7RoadFix.stil(B7RoadFix.filter(planBranch(id, trunk.id(), start,
                    crossLane, projection, reservations, open, context.terrain(), reuse, trunk)), reuse);
            if (link.isEmpty()) {
                continue;
            }
            // own counts samples not on shared road; with 150 samples, 80 own fails because 80 is
            // below 90.
            long own = link.orElseThrow().samples().stream()
                    .filter(sample -> sample.kind() != CorridorNetwork.Kind.SHARED).count();
            // Reject links that mostly run on shared road or have too little road of their own.
            if (own < link.orElseThrow().samples().size() * 0.6 || own < 60) {
                continue;
            }
            planned.add(link.orElseThrow());
            LOGGER.info("DTC Road cross-link planned {} samples={} length={} ms={}",
                    id, link.orElseThrow().samples().size(), Math.round(link.orElseThrow().lengthBlocks()),
                    (System.nanoTime() - started) / 1_000_000L);
            }
        }
        return planned;
    }

    /**
     * Seeded waypoints that bend a capital route off its straight line. Links shorter than 2600
     * blocks get one waypoint; longer ones get floor(length / 2600), capped at 4, plus one, on
     * alternating sides.
     */
    private List<double[]> detourWaypoints(Connection connection,
                                           double startX, double startZ, double endX, double endZ) {
        double dx = endX - startX;
        double dz = endZ - startZ;
        double length = Math.max(1, Math.hypot(dx, dz));
        // Seed from world seed and pair key, mixed with shifts, xors and a multiply, so a pair
        // bends the same way on every run in the same world.
        long seed = context.worldSeed() * 31L + key(connection).hashCode();
        long hash = (seed ^ seed >>> 17) * -7046029254386353131L;
        // Left-hand unit normal of the start-to-end line.
        double normalX = -dz / length;
        double normalZ = dx / length;
        int bendCount = (int) Math.max(0, Math.min(MAX_BENDS, Math.floor(length / BEND_SPACING_BLOCKS)));
        List<double[]> bends = new ArrayList<>();
        if (bendCount == 0) {
            // Short links get a single bend, offset by a fraction of their length.
            double t = 0.35 + 0.30 * (hash >>> 8 & 0xffff) / 65535.0;
            double ratio = DETOUR_MIN_FRACTION
                    + (DETOUR_MAX_FRACTION - DETOUR_MIN_FRACTION) * (hash >>> 24 & 0xffff) / 65535.0;
            double side = (hash >>> 40 & 1) == 0 ? 1 : -1;
            bends.add(waypointOffKeepOut(startX + dx * t, startZ + dz * t,
                    normalX * side, normalZ * side, length * ratio));
            return bends;
        }
        double sign = (hash >>> 40 & 1) == 0 ? 1 : -1;
        long state = hash;
        // Waypoint k sits near k/(bendCount+2) of the way, moved by jitter of at most
        // 0.25/(bendCount+1). Example: 6000 blocks gives bendCount 2 and three waypoints near 1/4,
        // 1/2 and 3/4, each moved up to about 0.083.
        for (int k = 1; k <= bendCount + 1; k++) {
            // Each step remixes the state, so every waypoint draws fresh bits for its jitter and
            // ratio.
            state = (state ^ state >>> 29) * -4658895280553007687L;
            double jitter = ((state >>> 11 & 0xffff) / 65535.0 - 0.5) * 0.5 / (bendCount + 1);
            double t = (double) k / (bendCount + 2) + jitter;
            double ratio = BEND_MIN_FRACTION
                    + (BEND_MAX_FRACTION - BEND_MIN_FRACTION) * (state >>> 33 & 0xffff) / 65535.0;
            bends.add(waypointOffKeepOut(startX + dx * t, startZ + dz * t,
                    normalX * sign, normalZ * sign, length * ratio));
            sign = -sign;
        }
        return bends;
    }

    /** Offsets a point sideways; falls back to the unshifted point when the offset point lies in a
     *  capital's keep-out. */
    private double[] waypointOffKeepOut(double touchX, double touchZ, double normalX, double normalZ, double magnitude) {
        double x = touchX + normalX * magnitude;
        double z = touchZ + normalZ * magnitude;
        // Only capital keep-outs are checked here, not settlements or other reservations.
        for (RoadCorridorContracts.Capital capital : context.capitals()) {
            if (insideKeepOut(capital.reservation(), (int) Math.floor(x), (int) Math.floor(z))) {
                return new double[] {touchX, touchZ};
            }
        }
        return new double[] {x, z};
    }

    /** Terrain that reports the planned ground of the given settlements near their reservations. */
    static RoadCorridorContracts.Terrain settlementTerrain(RoadCorridorContracts.Terrain base,
                                                           List<RoadCorridorContracts.Settlement> built) {
        if (built.isEmpty()) {
            return base;
        }
        // The copy fixes the settlement list, so later changes to the caller's list do not change
        // what this terrain reports.
        List<RoadCorridorContracts.Settlement> plans = List.copyOf(built);
        return new RoadCorridorContracts.Terrain() {
            // The first settlement in list order whose 64-block margin holds the column and whose
            // ground plan gives a height wins; later settlements are not consulted.
            private OptionalInt planned(int x, int z) {
                for (RoadCorridorContracts.Settlement city : plans) {
                    RoadCorridorContracts.Bounds reservation = city.reservation();
                    if (x >= reservation.minX() - 64 && x <= reservation.maxX() + 64
                            && z >= reservation.minZ() - 64 && z <= reservation.maxZ() + 64) {
                        OptionalInt groundY = city.groundPlan().targetGroundY(x, z);
                        if (groundY.isPresent()) {
                            return groundY;
                        }
                    }
                }
                return OptionalInt.empty();
            }

            @Override
            public int seaLevel() {
                return base.seaLevel();
            }

            @Override
            public int estimatedGroundY(int x, int z) {
                OptionalInt groundY = planned(x, z);
                return groundY.isPresent() ? groundY.getAsInt() : base.estimatedGroundY(x, z);
            }

            @Override
            public RoadCorridorContracts.Surface exactSurface(int x, int z) {
                OptionalInt groundY = planned(x, z);
                // Planned columns build their Surface from the planned height alone instead of
                // asking the base terrain.
                return groundY.isPresent()
                        ? new RoadCorridorContracts.Surface(groundY.getAsInt(), false, groundY.getAsInt())
                        : base.exactSurface(x, z);
            }

            @Override
            public boolean cityOwned(int x, int z) {
                // A column is city owned when a settlement's ground plan reserves it within the
                // 64-block margin, or when the base terrain says so.
                for (RoadCorridorContracts.Settlement city : plans) {
                    RoadCorridorContracts.Bounds reservation = city.reservation();
                    if (x >= reservation.minX() - 64 && x <= reservation.maxX() + 64
                            && z >= reservation.minZ() - 64 && z <= reservation.maxZ() + 64
                            && city.groundPlan().reservedColumn(x, z)) {
                        return true;
                    }
                }
                return base.cityOwned(x, z);
            }

            @Override
            public boolean supportsConcurrentQueries() {
                return base.supportsConcurrentQueries();
            }
        };
    }

    /**
     * Unfiltered lookup: any non-shared segment may be tapped, earthwork or not.
     */
    static double[] existingProjection(List<CorridorNetwork.Corridor> corridors,
                                   double x, double z, double maximumDistance) {
        return existingProjection(corridors, x, z, maximumDistance, null);
    }

    /** Nearest point on a non-shared corridor segment within reach, as
     *  {x, z, y, distance, dirX, dirZ, corridor index}, or null. */
    static double[] existingProjection(List<CorridorNetwork.Corridor> corridors,
                                   double x, double z, double maximumDistance, BiPredicate<Double, Double> usable) {
        double[] best = null;
        // Scans every segment of every corridor; only strictly shorter distances replace best, so
        // ties keep the earlier corridor and segment.
        for (int ci = 0; ci < corridors.size(); ci++) {
            List<CorridorNetwork.Sample> samples = corridors.get(ci).samples();
            for (int i = 0; i + 1 < samples.size(); i++) {
                CorridorNetwork.Sample a = samples.get(i);
                CorridorNetwork.Sample b = samples.get(i + 1);
                if (a.kind() == CorridorNetwork.Kind.SHARED || b.kind() == CorridorNetwork.Kind.SHARED) {
                    continue; // shared segments are never tapped
                }
                if (usable != null
                        && (a.kind() != CorridorNetwork.Kind.EARTHWORK || b.kind() != CorridorNetwork.Kind.EARTHWORK)) {
                    continue; // filtered lookups only accept earthwork segments
                }
                double segmentX = b.x() - a.x();
                double segmentZ = b.z() - a.z();
                double lengthSquared = segmentX * segmentX + segmentZ * segmentZ;
                // Projection parameter clamped to the segment; a zero-length segment projects onto
                // its first sample. Example: a=(0,0), b=(10,0), query (4,3) gives parameter 0.4,
                // point (4,0), distance 3 and direction (1,0).
                double dryFraction = lengthSquared <= 1e-9 ? 0
                        : Math.max(0, Math.min(1, ((x - a.x()) * segmentX + (z - a.z()) * segmentZ) / lengthSquared));
                double projectedX = a.x() + segmentX * dryFraction;
                double projectedZ = a.z() + segmentZ * dryFraction;
                double distance = Math.hypot(x - projectedX, z - projectedZ);
                if (distance > maximumDistance || (best != null && distance >= best[3])) {
                    continue;
                }
                // The usable test runs on the projected point, after the cheaper distance checks.
                if (usable != null && !usable.test(projectedX, projectedZ)) {
                    continue;
                }
                // Height is interpolated along the segment and halved; the floor on unit leaves a
                // zero-length segment with direction (0,0).
                double halfY = (a.halfY() + (b.halfY() - a.halfY()) * dryFraction) / 2.0;
                double unit = Math.max(1e-6, Math.sqrt(lengthSquared));
                // The corridor index goes in slot 6 as a double; callers that pass a filtered list
                // must map it back to the list planBranch receives.
                best = new double[] {projectedX, projectedZ, halfY, distance, segmentX / unit, segmentZ / unit, ci};
            }
        }
        return best;
    }

    /**
     * Picks the exit whose heading step has the largest dot product with the direction to the
     * other capital, divided by their distance; ties keep the earlier exit. A capital due east
     * gives a +x-stepping exit score 1. No exits throws a NullPointerException.
     */
    static RoadCorridorContracts.Exit chooseExit(RoadCorridorContracts.Capital from, RoadCorridorContracts.Capital to) {
        double directionX = to.centerX() - from.centerX();
        double directionZ = to.centerZ() - from.centerZ();
        double length = Math.max(1, Math.hypot(directionX, directionZ));
        RoadCorridorContracts.Exit best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (RoadCorridorContracts.Exit exit : from.exits()) {
            double score = (exit.heading().stepX() * directionX + exit.heading().stepZ() * directionZ) / length;
            if (score > bestScore) {
                bestScore = score;
                best = exit;
            }
        }
        return Objects.requireNonNull(best, "capital without exits");
    }

    /** Branch sites spaced along long corridors on plain earthwork, away from junctions, alternating
     *  sides, with open ground at the site and beside it. */
    List<BranchSite> branchSites(List<CorridorNetwork.Corridor> corridors, BiPredicate<Double, Double> openGround) {
        // Corridor ends seed the clearance list, and each accepted site is appended, so later
        // sites on any corridor also keep 380 blocks from it.
        List<double[]> junctions = junctionPoints(corridors);
        List<BranchSite> sites = new ArrayList<>();
        for (CorridorNetwork.Corridor corridor : corridors) {
            // Dead ends never branch.
            if (corridor.id().startsWith(DEAD_END_PREFIX)) {
                continue;
            }
            List<CorridorNetwork.Sample> samples = corridor.samples();
            double length = corridor.lengthBlocks();
            if (length < 2 * BRANCH_CLEARANCE_BLOCKS + BRANCH_SPACING_BLOCKS) {
                continue;
            }
            // Seeded per world and corridor id: bit 0 picks the first side, bits 8-15 the first
            // site's offset.
            long state = context.worldSeed() * -7046029254386353131L ^ corridor.id().hashCode();
            state ^= state >>> 31;
            double side = (state & 1) == 0 ? 1 : -1;
            // First site between 380 and 720 blocks from the start.
            double next = BRANCH_CLEARANCE_BLOCKS + ((state >>> 8 & 0xff) / 255.0) * 0.4 * BRANCH_SPACING_BLOCKS;
            double walked = 0;
            // Walks cumulative distance to sample i; a sample that fails a test leaves next
            // unchanged, so the search resumes at the following sample.
            for (int i = 1; i + 1 < samples.size(); i++) {
                CorridorNetwork.Sample a = samples.get(i - 1);
                CorridorNetwork.Sample b = samples.get(i);
                walked += Math.hypot(b.x() - a.x(), b.z() - a.z());
                if (walked < next) {
                    continue;
                }
                // Stops once fewer than 380 blocks remain to the corridor's end.
                if (length - walked < BRANCH_CLEARANCE_BLOCKS) {
                    break;
                }
                if (!plainStretch(samples, i, 4) || nearAny(junctions, b.x(), b.z(), BRANCH_CLEARANCE_BLOCKS)) {
                    continue;
                }
                CorridorNetwork.Sample tangentA = samples.get(i - 1);
                CorridorNetwork.Sample tangentB = samples.get(i + 1);
                double tangentX = tangentB.x() - tangentA.x();
                double tangentZ = tangentB.z() - tangentA.z();
                double tangent = Math.hypot(tangentX, tangentZ);
                if (tangent < 1e-6) {
                    continue;
                }
                double normalX = -tangentZ / tangent * side;
                double normalZ = tangentX / tangent * side;
                // Both the site and the point 24 blocks out on the chosen side must be open.
                double probeX = b.x() + normalX * 24.0;
                double probeZ = b.z() + normalZ * 24.0;
                if (!openGround.test(b.x(), b.z()) || !openGround.test(probeX, probeZ)) {
                    continue;
                }
                // Site height is halfY halved, matching existingProjection.
                sites.add(new BranchSite(corridor, i, b.x(), b.z(), b.halfY() / 2.0, normalX, normalZ, walked));
                junctions.add(new double[] {b.x(), b.z()});
                // Alternate sides from site to site.
                side = -side;
                // The next site needs at least 850 more walked blocks.
                next = walked + BRANCH_SPACING_BLOCKS;
            }
        }
        return sites;
    }

    /** True when every sample within {@code radius} of {@code index} exists and is earthwork. */
    static boolean plainStretch(List<CorridorNetwork.Sample> samples, int index, int radius) {
        // Radius 4 checks nine samples, and the whole range must lie inside the list.
        for (int i = index - radius; i <= index + radius; i++) {
            if (i < 0 || i >= samples.size() || samples.get(i).kind() != CorridorNetwork.Kind.EARTHWORK) {
                return false;
            }
        }
        return true;
    }

    private static boolean nearAny(List<double[]> points, double x, double z, double radius) {
        for (double[] point : points) {
            // Strictly closer than radius counts; an empty list is never near.
            if (Math.hypot(point[0] - x, point[1] - z) < radius) {
                return true;
            }
        }
        return false;
    }

    /** Start and end points of every corridor. */
    static List<double[]> junctionPoints(List<CorridorNetwork.Corridor> corridors) {
        List<double[]> points = new ArrayList<>();
        for (CorridorNetwork.Corridor corridor : corridors) {
            List<CorridorNetwork.Sample> samples = corridor.samples();
            // Every corridor must hold at least one sample.
            points.add(new double[] {samples.get(0).x(), samples.get(0).z()});
            CorridorNetwork.Sample end = samples.get(samples.size() - 1);
            points.add(new double[] {end.x(), end.z()});
        }
        return points;
    }

    /** One branch attempt at a site: a link to a road ahead of it, else, if allowed, a dead-end stub. */
    BranchResult planBranchAt(BranchSite site, List<CorridorNetwork.Corridor> other,
                              List<RoadCorridorContracts.Bounds> reservations,
                              boolean deadEndAllowed, String idSuffix) {
        BiPredicate<Double, Double> open = openGround(reservations);
        // Start exit on the site facing its normal, with a 24-block leg and an 8-block curve; the
        // target search starts from that leg's end.
        CorridorProfiler.Exit start = new CorridorProfiler.Exit(site.x(), site.z(), site.y(),
                site.nx(), site.nz(), 24.0, JUNCTION_MOUTH_CURVE_BLOCKS);
        double offRimX = site.x() + site.nx() * 24.0;
        double offRimZ = site.z() + site.nz() * 24.0;
        // Targets must be far enough away and roughly ahead of the site.
        BiPredicate<Double, Double> ahead = (worldX, worldZ) -> {
            if (!open.test(worldX, worldZ)) {
                return false;
            }
            double projectedAhead = (worldX - site.x()) * site.nx() + (worldZ - site.z()) * site.nz();
            double distance = Math.hypot(worldX - site.x(), worldZ - site.z());
            // Ahead means the forward component is at least half the distance, within 60 degrees
            // of the normal. A target 600 away with 400 forward passes, since 400 is at least 300.
            return distance >= BRANCH_MIN_TARGET_BLOCKS && projectedAhead >= 0.5 * distance;
        };
        // The site's own road and all dead ends are excluded as targets.
        List<CorridorNetwork.Corridor> withoutParent = new ArrayList<>();
        for (CorridorNetwork.Corridor candidate : other) {
            if (candidate != site.road() && !candidate.id().startsWith(DEAD_END_PREFIX)) {
                withoutParent.add(candidate);
            }
        }
        double[] hit = existingProjection(withoutParent, offRimX, offRimZ, BRANCH_MAX_TARGET_BLOCKS, ahead);
        // A 64-block lane along the rounded normal opens keep-out cells near the site for this
        // router.
        ExitLane lane = new ExitLane((int) Math.floor(site.x()), (int) Math.floor(site.z()),
                (int) Math.round(site.nx()), (int) Math.round(site.nz()), JUNCTION_LEG_BLOCKS * 2);
        // Ids are branch:<road id>@<sample index><suffix>.
        String childId = BRANCH_PREFIX + site.road().id() + "@" + site.index() + idSuffix;
        if (hit != null) {
            // Maps the index from withoutParent back onto other, the list planBranch reads it
            // against.
            hit[6] = other.indexOf(withoutParent.get((int) hit[6]));
            Optional<CorridorNetwork.Corridor> connector = B7RoadFix.stil(B7RoadFix.filter(planBranch(childId, site.road().id(), start,
                    lane, hit, reservations, open, context.terrain(), other, site.road())), other);
            // Connectors are accepted with at least 60% and at least 40 of their samples off
            // shared road.
            long own = connector.map(link -> link.samples().stream()
                    .filter(sample -> sample.kind() != CorridorNetwork.Kind.SHARED).count()).orElse(0L);
            // Reject connectors that mostly run on shared road or have too little road of their own.
            if (!connector.isEmpty() && own >= connector.orElseThrow().samples().size() * 0.6 && own >= 40) {
                return new BranchResult(connector, false);
            }
        }
        if (!deadEndAllowed) {
            return new BranchResult(Optional.empty(), false);
        }
        // deadEnd is true whenever a stub was attempted, even when the result is empty.
        return new BranchResult(B7RoadFix.stil(B7RoadFix.filter(planDeadEnd(DEAD_END_PREFIX + site.road().id() + "@" + site.index() + idSuffix,
                site.road().id(), start, lane, reservations, other)), other), true);
    }

    /** A short dead-end stub into open land. */
    Optional<CorridorNetwork.Corridor> planDeadEnd(String id, String fromCityId, CorridorProfiler.Exit start,
                                                   ExitLane lane, List<RoadCorridorContracts.Bounds> reservations,
                                                   List<CorridorNetwork.Corridor> other) {
        List<ExitLane> lanes = List.of(lane);
        BiPredicate<Double, Double> open = openGround(reservations);
        // Stable per (seed, id): length and bend of the stub.
        long seed = context.worldSeed() * 31L + id.hashCode();
        long state = (seed ^ seed >>> 29) * -4658895280553007687L;
        // Example: bits 16-31 at 32767 give a length near 235 blocks; bits 40-47 give a bend
        // between -25 and +25 degrees.
        double length = DEAD_END_MIN_BLOCKS + (DEAD_END_MAX_BLOCKS - DEAD_END_MIN_BLOCKS) * (state >>> 16 & 0xffff) / 65535.0;
        double bend = Math.toRadians((((state >>> 40) & 0xff) / 255.0 - 0.5) * 50.0);
        // Rotates the start direction by the bend angle.
        double dx = start.dirX() * Math.cos(bend) - start.dirZ() * Math.sin(bend);
        double dz = start.dirX() * Math.sin(bend) + start.dirZ() * Math.cos(bend);
        double startX = start.x() + start.dirX() * start.legBlocks();
        double startZ = start.z() + start.dirZ() * start.legBlocks();
        // The tip is measured from the end of the start leg, not from the site.
        double stubEndX = startX + dx * length;
        double stubEndZ = startZ + dz * length;
        if (!open.test(stubEndX, stubEndZ)
                || existingProjection(other, stubEndX, stubEndZ, 160.0) != null) {
            return Optional.empty(); // reserved ground or another road near the tip
        }
        RoadCorridorContracts.Terrain terrain = context.terrain();
        int tipX = (int) Math.floor(stubEndX);
        int tipZ = (int) Math.floor(stubEndZ);
        // The tip checks run before any route search, so rejected tips cost no search.
        if (terrain.estimatedGroundY(tipX, tipZ) < terrain.seaLevel() + 1) {
            return Optional.empty();
        }
        CorridorRouter router = new CorridorRouter(terrain);
        router.addBlocker((searchX, searchZ) -> blockedBy(reservations, searchX, searchZ, lanes));
        // The route stops 8 blocks short of the tip; the end exit covers that stretch, facing back
        // toward the start with an 8-block leg.
        Optional<CorridorRouter.Route> route = router.route(startX, startZ,
                stubEndX - dx * JUNCTION_MOUTH_CURVE_BLOCKS, stubEndZ - dz * JUNCTION_MOUTH_CURVE_BLOCKS);
        if (route.isEmpty()) {
            return Optional.empty();
        }
        // End height comes from the exact surface at the tip.
        CorridorProfiler.Exit end = new CorridorProfiler.Exit(stubEndX, stubEndZ,
                terrain.exactSurface((int) Math.floor(stubEndX), (int) Math.floor(stubEndZ)).groundY(),
                -dx, -dz, JUNCTION_MOUTH_CURVE_BLOCKS);
        CorridorProfiler profiler = new CorridorProfiler(terrain,
                (x, z) -> existingProjection(other, x, z, EXIT_LEG_BEYOND_RESERVATION));
        // Only this stub's lane opens keep-out cells, and the final profiler flag is false, as for
        // side joins.
        List<CorridorNetwork.Sample> samples = profiler.profile(
                route.orElseThrow().points(), start, end, (x, z) -> blockedBy(reservations, x, z, lanes), false);
        // The last samples of a stub must all be earthwork.
        for (int i = Math.max(0, samples.size() - 12); i < samples.size(); i++) {
            if (samples.get(i).kind() != CorridorNetwork.Kind.EARTHWORK) {
                return Optional.empty();
            }
        }
        return Optional.of(new CorridorNetwork.Corridor(id, fromCityId, CONSTRUCTION_TARGET,
                6.5, 24, samples));
    }

    /** Up to {@code maximum} branches and dead ends, trying sites nearest to (originX, originZ) first,
     *  each routed against the network grown so far; sites and corridors touching {@code blocked}
     *  ground are skipped. */
    public List<CorridorNetwork.Corridor> planBranches(List<CorridorNetwork.Corridor> corridors,
                                                       List<RoadCorridorContracts.Bounds> otherReservations, int maximum,
                                                       BiPredicate<Double, Double> blocked,
                                                       double originX, double originZ) {
        List<RoadCorridorContracts.Bounds> reservations = new ArrayList<>();
        for (RoadCorridorContracts.Capital capital : context.capitals()) {
            reservations.add(capital.reservation());
        }
        reservations.addAll(otherReservations);
        BiPredicate<Double, Double> openGround = openGround(reservations);
        // Sites come from the incoming corridors only; branches planned in this call create no new
        // sites.
        List<BranchSite> sites = new ArrayList<>(branchSites(corridors, openGround));
        // Nearest to the origin first, so the maximum keeps the sites closest to it.
        sites.sort(Comparator.comparingDouble(site -> Math.hypot(site.x() - originX, site.z() - originZ)));
        List<CorridorNetwork.Corridor> planned = new ArrayList<>();
        // Tips of dead ends already present; new stubs are appended so both the quota and the
        // spacing see them.
        List<double[]> stubHeads = deadEndPoints(corridors);
        int preexistingDeadEnds = stubHeads.size();
        int branchIndex = 0;
        for (BranchSite site : sites) {
            if (planned.size() >= maximum) {
                break;
            }
            if (blocked.test(site.x(), site.z())) {
                continue;
            }
            List<CorridorNetwork.Corridor> other = new ArrayList<>(corridors);
            other.addAll(planned);
            // At most one new dead end per BRANCHES_PER_DEAD_END attempted sites, spaced apart.
            boolean deadEndAllowed = (branchIndex + 1) / BRANCHES_PER_DEAD_END
                    > stubHeads.size() - preexistingDeadEnds
                    && !nearAny(stubHeads, site.x(), site.z(), 2700.0);
            long searchStarted = System.nanoTime();
            BranchResult branch;
            // A failure is logged with its site and rethrown, ending the whole call.
            try {
                branch = planBranchAt(site, other, reservations, deadEndAllowed, "");
            } catch (RuntimeException failure) {
                LOGGER.warn("DTC Road branch at {}@{} failed", site.road().id(), site.index(), failure);
                throw failure;
            }
            // Attempts count toward the quota whether or not they yield a corridor; sites skipped
            // as blocked do not.
            branchIndex++;
            if (branch.corridor().isEmpty()) {
                continue;
            }
            CorridorNetwork.Corridor connector = branch.corridor().orElseThrow();
            // A corridor with any sample on blocked ground is dropped; a stub must also end 3000
            // blocks from every tip, stricter than the 2700 checked at the site.
            if (crosses(connector, blocked)
                    || (branch.deadEnd() && !farFromDeadEnds(connector, stubHeads))) {
                continue;
            }
            planned.add(connector);
            if (branch.deadEnd()) {
                stubHeads.add(endPoint(connector));
            }
            LOGGER.info("DTC Road {} planned {} samples={} length={} ms={}",
                    branch.deadEnd() ? "dead end (road works)" : "branch", connector.id(),
                    connector.samples().size(), Math.round(connector.lengthBlocks()),
                    (System.nanoTime() - searchStarted) / 1_000_000L);
        }
        return planned;
    }

    /** End points of all dead-end stubs. */
    static List<double[]> deadEndPoints(List<CorridorNetwork.Corridor> corridors) {
        List<double[]> stubHeads = new ArrayList<>();
        for (CorridorNetwork.Corridor corridor : corridors) {
            // Dead ends are recognised by toCityId, not by id prefix.
            if (CONSTRUCTION_TARGET.equals(corridor.toCityId())) {
                stubHeads.add(endPoint(corridor));
            }
        }
        return stubHeads;
    }

    /**
     * Needs at least one sample.
     */
    static double[] endPoint(CorridorNetwork.Corridor corridor) {
        CorridorNetwork.Sample end = corridor.samples().get(corridor.samples().size() - 1);
        return new double[] {end.x(), end.z()};
    }

    /**
     * Compares the corridor's last sample with the tips at the 3000-block spacing.
     */
    static boolean farFromDeadEnds(CorridorNetwork.Corridor connector, List<double[]> stubHeads) {
        double[] end = endPoint(connector);
        return !nearAny(stubHeads, end[0], end[1], DEAD_END_SPACING_BLOCKS);
    }

    /** The candidate id, or the candidate with the lowest free "-n" suffix when it is taken. */
    static String uniqueId(String candidate, List<CorridorNetwork.Corridor> taken) {
        // Example: with spur:a:north and spur:a:north-2 taken, the result is spur:a:north-3;
        // suffixes start at 2.
        Set<String> used = new HashSet<>();
        for (CorridorNetwork.Corridor corridor : taken) {
            used.add(corridor.id());
        }
        if (!used.contains(candidate)) {
            return candidate;
        }
        int suffix = 2;
        while (used.contains(candidate + "-" + suffix)) {
            suffix++;
        }
        return candidate + "-" + suffix;
    }

    /** True when any sample of the corridor lies where the predicate holds. */
    static boolean crosses(CorridorNetwork.Corridor corridor, BiPredicate<Double, Double> preBuilt) {
        // Tests sample points only, not the stretch between them.
        for (CorridorNetwork.Sample sample : corridor.samples()) {
            if (preBuilt.test(sample.x(), sample.z())) {
                return true;
            }
        }
        return false;
    }

    /** Spurs from a settlement's unused exits to nearby roads; exits without a target may get at most
     *  one dead end. */
    public List<CorridorNetwork.Corridor> planSpurs(RoadCorridorContracts.Settlement city,
            List<RoadCorridorContracts.Settlement> settlements, List<RoadCorridorContracts.Bounds> otherReservations,
            List<CorridorNetwork.Corridor> existing, boolean allowDeadEnd, BiPredicate<Double, Double> avoid) {
        // Keep-out covers capitals, all given settlements and extra bounds; routing reads the
        // settlements' planned ground.
        List<RoadCorridorContracts.Bounds> reservations = new ArrayList<>();
        for (RoadCorridorContracts.Capital capital : context.capitals()) {
            reservations.add(capital.reservation());
        }
        for (RoadCorridorContracts.Settlement settlement : settlements) {
            reservations.add(settlement.reservation());
        }
        reservations.addAll(otherReservations);
        BiPredicate<Double, Double> open = openGround(reservations);
        RoadCorridorContracts.Terrain terrain = settlementTerrain(context.terrain(), settlements);
        List<CorridorNetwork.Corridor> planned = new ArrayList<>();
        // At most one dead end per call, and only when allowed.
        boolean deadEndLeft = allowDeadEnd;
        for (RoadCorridorContracts.Exit exit : city.exits()) {
            List<CorridorNetwork.Corridor> reuse = new ArrayList<>(existing);
            reuse.addAll(planned);
            // Exits already reached by a corridor, including spurs planned earlier in this loop,
            // are skipped.
            if (exitUsed(exit, reuse)) {
                continue;
            }
            CorridorProfiler.Exit start = profilerExit(exit, city.reservation());
            double routeStartX = start.x() + start.dirX() * start.legBlocks();
            double routeStartZ = start.z() + start.dirZ() * start.legBlocks();
            // An exit whose leg ends on avoided ground gets nothing.
            if (avoid.test(routeStartX, routeStartZ)) {
                continue;
            }
            // Targets must be far enough away and roughly ahead of the exit.
            BiPredicate<Double, Double> ahead = (worldX, worldZ) -> {
                if (!open.test(worldX, worldZ)) {
                    return false;
                }
                double projectedAhead = (worldX - routeStartX) * start.dirX() + (worldZ - routeStartZ) * start.dirZ();
                double distance = Math.hypot(worldX - routeStartX, worldZ - routeStartZ);
                // A target must lie at least 250 blocks off with a forward share of at least 0.3,
                // within about 72.5 degrees of the heading.
                return distance >= 250.0 && projectedAhead >= 0.3 * distance;
            };
            double[] projection = existingProjection(reuse, routeStartX, routeStartZ, BRANCH_MAX_TARGET_BLOCKS, ahead);
            String heading = exit.heading().name().toLowerCase(Locale.ROOT);
            // uniqueId against reuse gives a second spur with the same city and heading a -2
            // suffix.
            String id = uniqueId(SPUR_PREFIX + city.cityId() + ":" + heading, reuse);
            Optional<CorridorNetwork.Corridor> spur = Optional.empty();
            if (projection != null) {
                spur = B7RoadFix.stil(B7RoadFix.filter(planBranch(id, city.cityId(), start,
                        laneFor(exit, city.reservation()), projection, reservations, open, terrain, reuse, null)), reuse);
            }
            // A stub is tried only when no spur was made and the allowance remains; one ending
            // within 3000 blocks of a stub tip in reuse is dropped.
            if (spur.isEmpty() && deadEndLeft) {
                spur = B7RoadFix.stil(B7RoadFix.filter(planDeadEnd(uniqueId(DEAD_END_PREFIX + city.cityId() + ":" + heading, reuse),
                        city.cityId(), start, laneFor(exit, city.reservation()), reservations, reuse)), reuse);
                if (spur.isPresent() && !farFromDeadEnds(spur.orElseThrow(), deadEndPoints(reuse))) {
                    spur = Optional.empty();
                }
                // The allowance is spent once a stub passes the spacing check, before the avoid
                // test below.
                if (spur.isPresent()) {
                    deadEndLeft = false;
                }
            }
            // Any sample on avoided ground drops the corridor.
            if (spur.isEmpty() || crosses(spur.orElseThrow(), avoid)) {
                continue;
            }
            planned.add(spur.orElseThrow());
            LOGGER.info("DTC Road spur planned {} to={} samples={} length={}",
                    spur.orElseThrow().id(), spur.orElseThrow().toCityId(),
                    spur.orElseThrow().samples().size(), Math.round(spur.orElseThrow().lengthBlocks()));
        }
        return planned;
    }

    /**
     * tree holds the spanning-tree pairs and extras the rest, each in ascending straight length.
     */
    public record Topology(List<Connection> tree, List<Connection> extras) {
    }

    /**
     * A capital pair; its length is the straight distance between centres, regardless of exits.
     */
    public record Connection(RoadCorridorContracts.Capital from, RoadCorridorContracts.Capital to) {
        double length() {
            return Math.hypot(from.centerX() - to.centerX(),
                    from.centerZ() - to.centerZ());
        }
    }

    /**
     * Strip from the exit along its step, 8 blocks behind to length ahead and 24 to each side.
     * Example: step (1,0) and a point 50 ahead and 10 across give forward 50 and sideways 10,
     * inside a 64-block lane.
     */
    record ExitLane(int x, int z, int stepX, int stepZ, int length) {
        boolean contains(int px, int pz) {
            int forward = (px - x) * stepX + (pz - z) * stepZ;
            int sideways = Math.abs((px - x) * stepZ) + Math.abs((pz - z) * stepX);
            return forward >= -8 && forward <= length && sideways <= EXIT_LANE_HALF_WIDTH;
        }
    }

    /**
     * index is the sample index on road, (nx, nz) the unit normal on the chosen side, y the halved
     * halfY and distanceFromStart the walked distance.
     */
    record BranchSite(CorridorNetwork.Corridor road, int index, double x, double z, double y,
                      double nx, double nz, double distanceFromStart) {
    }

    /**
     * deadEnd records that a stub, not a connector, was attempted.
     */
    record BranchResult(Optional<CorridorNetwork.Corridor> corridor, boolean deadEnd) {
    }

    /**
     * A searched route with the exits it was built between, held until sequential profiling.
     */
    private record Routed(Connection connection, CorridorProfiler.Exit start, CorridorProfiler.Exit end,
                          List<double[]> points, long searchMs) {
    }
}

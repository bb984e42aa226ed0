/*
 * Plans road signs for a corridor network in stages that must run in order. The constructor
 * precomputes, per corridor, arc lengths, runs of non-shared samples, road numbers and a bucketed
 * sample index. buildGraph turns run ends into junction, city-entry and dead-end nodes, joined by
 * corridor, street and zero-length link edges. freezeGraph then copies that graph into flat arrays
 * that the Dijkstra in distances reads, and reach caches per-exit results. Sign planning goes to
 * B7Schild.planSigns with this planner; the plan methods here place boards through placeAt, which
 * records them in the shared planned and occupied maps before plan() copies everything into an
 * immutable Plan.
 */
package com.ixnovik.roadnetwork.corridor;

import com.ixnovik.roadnetwork.roadsign.RoadSignContent;
import com.ixnovik.roadnetwork.roadsign.RoadSignContent.Arrow;
import com.ixnovik.roadnetwork.roadsign.RoadSignGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.DoubleFunction;
import java.util.function.Function;

import net.minecraft.core.Direction;
import net.minecraft.util.Mth;

/**
 * Places guide signs along a generated corridor network.
 *
 * <p>The caller supplies settlement names and receives footprints and {@link RoadSignContent}.</p>
 *
 * <ul>
 *   <li>EU-style direction boards show the exits of a junction with arrows and destination distances,</li>
 *   <li>table signs and place names equip the road,</li>
 *   <li>collision scans use spatial buckets instead of comparing every candidate with every sample.</li>
 * </ul>
 */
public final class RoadSignPlanner {
    /** Distance before a crossroads at which the distant direction board may stand. */
    static final double ADVANCE_BLOCKS = 110.0;
    /** Distance before a crossroads at which the turn boards stand. */
    static final double ARROW_BLOCKS = 30.0;
    /** Distance after a junction at which the destination table stands. */
    static final double TABLE_AFTER_BLOCKS = 90.0;
    /** Distance before a settlement at which its place name stands. */
    static final double PLACE_BEFORE_BLOCKS = 36.0;
    /**
     * Lead used with a negative offset in planTunnels, so the tunnel sign stands this far ahead of
     * the portal for each direction of travel.
     */
    static final double TUNNEL_LEAD_BLOCKS = 40.0;
    /**
     * Tunnel runs with fewer consecutive TUNNEL samples than this get no tunnel signs.
     */
    static final int MIN_TUNNEL_SAMPLES = 8;
    /**
     * The dead-end sign stands this far past the start of the corridor's first own run.
     */
    static final double DEAD_END_AFTER_START = 24.0;
    /**
     * Roadworks warning distance before the corridor's last sample; planDeadEnd only places it on
     * stretches longer than this plus 60 blocks (180).
     */
    static final double ROADWORKS_BEFORE_END = 120.0;
    /**
     * Closure notice distance before the end; placed only when the stretch exceeds this plus 40
     * blocks (100).
     */
    static final double CLOSURE_BEFORE_END = 60.0;
    /**
     * The final construction notice board stands this far before the last sample, on every
     * dead-end corridor that has an own run.
     */
    static final double BOARD_BEFORE_END = 20.0;
    /**
     * Smallest arc distance kept between two signs on the same side of one corridor; placeAt tries
     * other shifts when a spot is closer than this to a taken one.
     */
    static final double MIN_GAP_BLOCKS = 26.0;
    /** Maximum distance between an anchor and the sample it attaches to. */
    static final double ATTACH_REACH_BLOCKS = 40.0;
    /** Right-hand sign distance from the road centre. */
    static final double LATERAL_BLOCKS = 9.0;

    /**
     * Each fixed text is built by RoadSignContent.pair from a German and an English wording.
     */
    static final String ROAD_WORKS = RoadSignContent.pair("Baustelle", "Road works");
    static final String CLOSED = RoadSignContent.pair("VOLLSPERRUNG", "ROAD CLOSED");
    static final String NO_THROUGH_TRAFFIC = RoadSignContent.pair("Durchfahrt verboten", "No through traffic");
    static final String NEW_ROAD = RoadSignContent.pair("Neubau", "New road");
    static final String WORKS_PERIOD = RoadSignContent.pair("Bauzeit 03-12/2026", "Works 03-12/2026");
    static final String ROADS_OFFICE = RoadSignContent.pair("Stra\u00dfenbauamt", "Highways Authority");
    static final String BUILDING_FOR_YOU = RoadSignContent.pair("Wir bauen f\u00fcr Sie", "Building for you");
    static final String CAPITAL = RoadSignContent.pair("Hauptstadt", "Capital");

    /**
     * Text scale used when board measures the width of row text and distances.
     */
    static final double ROW_TEXT = 0.34;
    /**
     * Text scale used when board measures road-number shields.
     */
    static final double SHIELD_TEXT = 0.3128;

    /**
     * Corridors in network order; SpatialSamples refers to them by position in this list.
     */
    final List<CorridorNetwork.Corridor> corridors;
    /**
     * Corridor lookup by id; numberRoads and buildGraph also use it to decide whether a from or to
     * id names another corridor rather than a city.
     */
    private final Map<String, CorridorNetwork.Corridor> byId = new LinkedHashMap<>();
    /**
     * Cumulative horizontal arc length per sample of each corridor, as produced by arcLengths.
     */
    private final Map<String, double[]> arc = new HashMap<>();
    /**
     * Own (non-SHARED) runs per corridor as inclusive {start, end} sample pairs.
     */
    private final Map<String, List<int[]>> runs = new HashMap<>();
    /**
     * Per corridor, the graph node placed at each marked sample index; junctionOn reuses entries
     * within two samples, and the second pass of buildGraph walks these marks to lay corridor
     * edges.
     */
    private final Map<String, TreeMap<Integer, Integer>> along = new HashMap<>();

    /**
     * A node's id equals its position in this list, because newNode appends and uses the old size
     * as id.
     */
    final List<Node> nodes = new ArrayList<>();
    /**
     * Entry nodes per city; the map's insertion order fixes the index of each city in
     * Reach.cities.
     */
    final Map<String, List<Integer>> cityNodes = new LinkedHashMap<>();
    // City entries closer than this share one node.
    static final double SAME_EXIT_BLOCKS = 24.0;

    /**
     * Road number per corridor id, filled once by numberRoads.
     */
    private final Map<String, String> roadNumbers = new LinkedHashMap<>();
    /**
     * Bucketed index over every sample of every corridor, used for attachment and for the
     * road-band clearance check.
     */
    private final SpatialSamples spatial;
    final Names names;
    /**
     * Planned signs by corridor id and then sample index; placeAt is the only writer, and plan()
     * copies it into the immutable result.
     */
    private final Map<String, Map<Integer, List<Sign>>> planned = new HashMap<>();
    /**
     * Arc positions already used by signs, keyed by corridor id plus "|f" or "|b" so each travel
     * direction keeps its own spacing.
     */
    private final Map<String, TreeSet<Double>> occupied = new HashMap<>();
    /**
     * Number of signs accepted by placeAt.
     */
    private int count;

    // Cached reach per exit, keyed by node id and edge index.
    final Map<Long, Reach> reaches = new HashMap<>();

    // Compact mirror of `nodes` for the Dijkstra.
    private int[] edgeStart;
    /**
     * Target node per flattened edge; the edges of node n occupy indices edgeStart[n] up to
     * edgeStart[n + 1] - 1.
     */
    private int[] edgeTo;
    /**
     * Length per flattened edge, parallel to edgeTo.
     */
    private double[] edgeLength;
    /**
     * True for city-entry and dead-end nodes; distances stops early once all of these outside the
     * excluded set are settled.
     */
    private boolean[] target;

    /** Yaw deviations below this many degrees are snapped to zero. */
    static final float MIN_YAW = 1.0F;

    // Depths sampled across an angled board.
    private static final double[] BOARD_DEPTHS = {-0.23, -0.12, -0.035, 0.0, 0.065};
    // Depths sampled across an angled pole.
    private static final double[] POLE_DEPTHS = {-0.23, -0.13, -0.035};
    /**
     * Half width of a pole across the panel, in blocks, for the sampled columns of angled poles.
     */
    private static final double POLE_HALF = 0.1;
    private static final double SAMPLE_STEP = 0.05;

    /** Display names, capital flags and subtitles of settlements. */
    public interface Names {
        /**
         * Display name shown on boards and place-name signs.
         */
        String name(String cityId);
        /**
         * Capitals get an extra row on direction boards and a guaranteed line on destination
         * tables.
         */
        boolean capital(String cityId);
        /** Second line of the place-name sign. */
        String subtitle(String cityId);
    }

    /** The planned signs, indexed by corridor and sample, plus the road number per corridor. */
    public record Plan(
            Map<String, Map<Integer, List<Sign>>> signs,
            Map<String, String> roadNumbers,
            int count
    ) {
        /**
         * Plan with no signs, no road numbers and a count of zero.
         */
        static final Plan EMPTY = new Plan(Map.of(), Map.of(), 0);

        /**
         * Returns an empty list, never null, when the corridor or the sample has no signs.
         */
        public List<Sign> at(String corridorId, int sample) {
            Map<Integer, List<Sign>> bySample = signs.get(corridorId);
            if (bySample == null) return List.of();
            List<Sign> at = bySample.get(sample);
            return at == null ? List.of() : at;
        }
    }

    /** A planned sign at one corridor sample. */
    public record Sign(String corridorId, int index, boolean forward,
                       RoadSignContent content, int priority) {}

    /**
     * The constructor fills byId, arc, runs and along for every corridor before numberRoads runs,
     * because numberRoads checks byId to classify "end:" corridors.
     */
    private RoadSignPlanner(CorridorNetwork network, Names names) {
        this.corridors = network.corridors();
        this.names = names;
        for (CorridorNetwork.Corridor corridor : corridors) {
            byId.put(corridor.id(), corridor);
            arc.put(corridor.id(), arcLengths(corridor.samples()));
            runs.put(corridor.id(), ownRuns(corridor.samples()));
            along.put(corridor.id(), new TreeMap<>());
        }
        // Built from the same list, so its corridor indices match positions in corridors.
        this.spatial = new SpatialSamples(corridors);
        numberRoads();
    }

    /** Builds the sign plan for the supplied generated network. */
    public static Plan plan(CorridorNetwork network, Names names) {
        // Order matters: buildGraph creates nodes and edges, freezeGraph flattens them for
        // distances, and only then can planSigns query reachability.
        RoadSignPlanner planner = new RoadSignPlanner(network, names);
        planner.buildGraph();
        planner.freezeGraph();
        planner.planSigns();
        // Nested maps and lists are copied with Map.copyOf and List.copyOf, so the returned Plan
        // does not share the planner's mutable collections.
        Map<String, Map<Integer, List<Sign>>> signs = new HashMap<>();
        for (var corridor : planner.planned.entrySet()) {
            Map<Integer, List<Sign>> bySample = new HashMap<>();
            for (var sample : corridor.getValue().entrySet()) {
                bySample.put(sample.getKey(), List.copyOf(sample.getValue()));
            }
            signs.put(corridor.getKey(), Map.copyOf(bySample));
        }
        return new Plan(Map.copyOf(signs), Map.copyOf(planner.roadNumbers), planner.count);
    }

    // ------------------------------------------------------------------
    // Arc lengths, own runs and road numbers
    // ------------------------------------------------------------------

    static double[] arcLengths(List<CorridorNetwork.Sample> samples) {
        // Element 0 stays 0 and each later element adds the horizontal distance to the previous
        // sample, ignoring height. Samples (0,0), (3,4), (3,10) give [0, 5, 11]. The result never
        // decreases, which indexAt's binary search relies on.
        double[] result = new double[samples.size()];
        for (int index = 1; index < samples.size(); index++) {
            CorridorNetwork.Sample previous = samples.get(index - 1);
            CorridorNetwork.Sample sample = samples.get(index);
            result[index] = result[index - 1] + Math.hypot(sample.x() - previous.x(), sample.z() - previous.z());
        }
        return result;
    }

    /** Inclusive sample intervals that are not SHARED; single-sample islands are skipped. */
    static List<int[]> ownRuns(List<CorridorNetwork.Sample> samples) {
        // The loop runs one past the last sample so that a run reaching the end is closed by the
        // final iteration. Kinds own, own, SHARED, own, SHARED, own, own give [0,1] and [5,6]; the
        // lone own sample at 3 is dropped because a run needs two samples.
        ArrayList<int[]> result = new ArrayList<>();
        int runStart = -1;
        for (int index = 0; index <= samples.size(); index++) {
            boolean own = index < samples.size() && samples.get(index).kind() != CorridorNetwork.Kind.SHARED;
            if (own && runStart < 0) runStart = index;
            if (!own && runStart >= 0) {
                if (index - 1 > runStart) result.add(new int[] {runStart, index - 1});
                runStart = -1;
            }
        }
        return result;
    }

    /**
     * The counters are pre-incremented, so the first numbers handed out are "B 1", "L 101" and "K
     * 11". Numbers follow corridor order, so reordering the network renumbers roads.
     */
    private void numberRoads() {
        int federal = 0;
        int state = 100;
        int local = 10;
        for (CorridorNetwork.Corridor corridor : corridors) {
            String id = corridor.id();
            String number;
            // Feeder and spur corridors, and "end:" corridors whose fromCityId does not name
            // another corridor, become local K roads; other link, cross, branch and "end:"
            // corridors become L roads; everything else becomes a B road.
            if (id.startsWith("feeder:") || id.startsWith("spur:")
                    || (id.startsWith("end:") && !byId.containsKey(corridor.fromCityId()))) {
                number = "K " + ++local;
            } else if (id.startsWith("link:") || id.startsWith("cross:") || id.startsWith("branch:")
                    || id.startsWith("end:")) {
                number = "L " + ++state;
            } else {
                number = "B " + ++federal;
            }
            roadNumbers.put(id, number);
        }
    }

    // ------------------------------------------------------------------
    // Junction graph
    // ------------------------------------------------------------------

    private int newNode(String cityId, boolean deadEnd) {
        // The node id is the list size before appending, keeping id and list position equal.
        Node node = new Node(nodes.size(), cityId, deadEnd);
        nodes.add(node);
        return node.id;
    }

    /**
     * Reuses an entry of the same city within SAME_EXIT_BLOCKS of the given sample; otherwise it
     * creates a city node at that sample. Only nodes made here get coordinates, so junction and
     * dead-end nodes keep NaN for x and z.
     */
    private int cityNode(String cityId, CorridorNetwork.Sample stab) {
        for (int id : cityNodes.computeIfAbsent(cityId, ignored -> new ArrayList<>())) {
            Node candidate = nodes.get(id);
            if (Math.hypot(candidate.x - stab.x(), candidate.z - stab.z()) <= SAME_EXIT_BLOCKS) return id;
        }
        int id = newNode(cityId, false);
        nodes.get(id).x = stab.x();
        nodes.get(id).z = stab.z();
        cityNodes.get(cityId).add(id);
        return id;
    }

    /** Connects every pair of entries of one city by a street edge of Manhattan length. */
    private void streets() {
        // A city with n entries gets n(n-1)/2 street pairs, each added in both directions. Entries
        // at (0,0) and (30,40) are joined by a street of length 70.
        for (List<Integer> exits : cityNodes.values()) {
            for (int index = 0; index < exits.size(); index++) {
                for (int other = index + 1; other < exits.size(); other++) {
                    Node from = nodes.get(exits.get(index));
                    Node to = nodes.get(exits.get(other));
                    double length = Math.abs(from.x - to.x) + Math.abs(from.z - to.z);
                    from.edges.add(new Edge(to.id, length, null, -1, -1, true));
                    to.edges.add(new Edge(from.id, length, null, -1, -1, true));
                }
            }
        }
    }

    /**
     * Reuses a node already marked within two samples, checking the lower side first. With a mark
     * at 10, a request for 12 returns that node, while a request for 13 creates a new junction
     * node marked at 13.
     */
    private int junctionOn(String corridorId, int ownIndex) {
        TreeMap<Integer, Integer> atThis = along.get(corridorId);
        Map.Entry<Integer, Integer> below = atThis.floorEntry(ownIndex);
        Map.Entry<Integer, Integer> above = atThis.ceilingEntry(ownIndex);
        if (below != null && ownIndex - below.getKey() <= 2) return below.getValue();
        if (above != null && above.getKey() - ownIndex <= 2) return above.getValue();
        int id = newNode(null, false);
        atThis.put(ownIndex, id);
        return id;
    }

    /**
     * Both ends of each own run are resolved to nodes. The corridor's first and last samples
     * attach to a city, a named corridor or a dead end, and interior run ends attach to the
     * nearest foreign sample next to the shared stretch.
     */
    private void buildGraph() {
        for (CorridorNetwork.Corridor corridor : corridors) {
            List<CorridorNetwork.Sample> samples = corridor.samples();
            int last = samples.size() - 1;
            for (int[] run : runs.get(corridor.id())) {
                int from = run[0];
                int to = run[1];

                Integer fromNode = null;
                // A fromCityId that is itself a corridor id means the corridor starts on that
                // corridor, not at a city.
                if (from == 0) {
                    if (byId.containsKey(corridor.fromCityId())) {
                        fromNode = attach(corridor.fromCityId(), samples.get(0), corridor.id());
                    } else {
                        fromNode = cityNode(corridor.fromCityId(), samples.get(0));
                    }
                } else {
                    // The sample just before the run is shared, so the run is tied to whatever
                    // other corridor lies nearest to it.
                    fromNode = attachNearest(samples.get(from - 1), corridor.id());
                }

                Integer toNode = null;
                if (to == last) {
                    String city = corridor.toCityId();
                    // The text after the "network:" prefix names the corridor this one ends on.
                    if (city.startsWith("network:")) {
                        String neighbour = city.substring("network:".length());
                        // Without the named corridor, attach to the nearest foreign sample.
                        toNode = byId.containsKey(neighbour)
                                ? attach(neighbour, samples.get(last), corridor.id())
                                : attachNearest(samples.get(last), corridor.id());
                    } else if ("construction".equals(city)) {
                        // Construction ends become dead-end nodes, which freezeGraph marks as
                        // targets and reach reports as roadWorks.
                        toNode = newNode(null, true);
                    } else {
                        toNode = cityNode(city, samples.get(last));
                    }
                } else {
                    // The sample just after the run is shared and is attached the same way as an
                    // interior run start.
                    toNode = attachNearest(samples.get(to + 1), corridor.id());
                }

                // Run ends without a match get a fresh node of their own.
                if (fromNode == null) fromNode = newNode(null, false);
                if (toNode == null) toNode = newNode(null, false);

                // Another corridor's attach may already have marked this index with a different
                // node; the zero-length link merges the two into one place for place() and
                // exits().
                TreeMap<Integer, Integer> marks = along.get(corridor.id());
                marks.putIfAbsent(from, fromNode);
                if (!marks.get(from).equals(fromNode)) link(marks.get(from), fromNode);
                marks.putIfAbsent(to, toNode);
                if (!marks.get(to).equals(toNode)) link(marks.get(to), toNode);
            }
        }

        // Streets are added after all city nodes exist, so every entry pair of a city is
        // connected.
        streets();

        // The second pass runs only after every corridor has been resolved, because attach calls
        // from other corridors add marks to this corridor's map.
        for (CorridorNetwork.Corridor corridor : corridors) {
            double[] arc = this.arc.get(corridor.id());
            TreeMap<Integer, Integer> junctions = along.get(corridor.id());
            for (int[] run : runs.get(corridor.id())) {
                Map.Entry<Integer, Integer> previous = null;
                for (Map.Entry<Integer, Integer> junction
                        : junctions.subMap(run[0], true, run[1], true).entrySet()) {
                    // Consecutive marks holding the same node are skipped, so no self-loop edges
                    // arise.
                    if (previous != null && !previous.getValue().equals(junction.getValue())) {
                        // Edge length is the arc distance between the two marked samples. Each
                        // direction stores its own sample at fromIndex and the far sample at
                        // toIndex, which planJunction uses to tell travel direction.
                        double length = arc[junction.getKey()] - arc[previous.getKey()];
                        Node a = nodes.get(previous.getValue());
                        Node b = nodes.get(junction.getValue());
                        a.edges.add(new Edge(b.id, length, corridor.id(), previous.getKey(), junction.getKey()));
                        b.edges.add(new Edge(a.id, length, corridor.id(), junction.getKey(), previous.getKey()));
                    }
                    previous = junction;
                }
            }
        }
    }

    /**
     * Zero-length links carry no corridor and no street flag; place() floods only over this kind
     * of edge.
     */
    private void link(int a, int b) {
        nodes.get(a).edges.add(new Edge(b, 0, null, -1, -1));
        nodes.get(b).edges.add(new Edge(a, 0, null, -1, -1));
    }

    /**
     * Snaps to the nearest non-shared sample of the named corridor within ATTACH_REACH_BLOCKS.
     * When none is that close, it falls back to the spatial search, excluding the corridor being
     * built.
     */
    private Integer attach(String remote, CorridorNetwork.Sample anchor, String alwaysOwn) {
        int own = nearestOwnIndex(byId.get(remote), anchor.x(), anchor.z());
        if (own < 0) return attachNearest(anchor, alwaysOwn);
        return junctionOn(remote, own);
    }

    /**
     * Returns null when no other corridor has a non-shared sample closer than ATTACH_REACH_BLOCKS;
     * buildGraph then gives the run end a fresh node.
     */
    private Integer attachNearest(CorridorNetwork.Sample anchor, String alwaysOwn) {
        int[] match = spatial.nearest(anchor.x(), anchor.z(), ATTACH_REACH_BLOCKS, alwaysOwn);
        return match == null ? null : junctionOn(corridors.get(match[0]).id(), match[1]);
    }

    /**
     * The comparison is strict, so a sample exactly at the reach limit is not taken; the result is
     * -1 when no non-shared sample is closer.
     */
    private static int nearestOwnIndex(CorridorNetwork.Corridor corridor, double x, double z) {
        int best = -1;
        double bestDistance = ATTACH_REACH_BLOCKS;
        List<CorridorNetwork.Sample> samples = corridor.samples();
        for (int index = 0; index < samples.size(); index++) {
            CorridorNetwork.Sample sample = samples.get(index);
            if (sample.kind() == CorridorNetwork.Kind.SHARED) continue;
            double distance = Math.hypot(sample.x() - x, sample.z() - z);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = index;
            }
        }
        return best;
    }

    // ------------------------------------------------------------------
    // Reachability
    // ------------------------------------------------------------------

    /** Nodes joined to {@code start} by zero-length links, without corridor or street edges. */
    boolean[] place(int start) {
        // Breadth-first flood that follows only zero-length links, collecting the nodes that form
        // one place with start. reach passes this set to distances so that routes cannot return
        // through the junction being signed.
        boolean[] reached = new boolean[nodes.size()];
        ArrayDeque<Integer> flood = new ArrayDeque<>();
        flood.add(start);
        reached[start] = true;
        while (!flood.isEmpty()) {
            for (Edge edge : nodes.get(flood.poll()).edges) {
                if (edge.corridor() != null || edge.street() || reached[edge.to()]) continue;
                reached[edge.to()] = true;
                flood.add(edge.to());
            }
        }
        return reached;
    }

    /** Freezes the graph into flat arrays for the Dijkstra and marks city and dead-end nodes as targets. */
    private void freezeGraph() {
        // Flattens adjacency into compressed arrays, keeping each node's edge order. Edges added
        // to nodes after this call would be invisible to distances.
        int edgeCount = 0;
        for (Node node : nodes) edgeCount += node.edges.size();
        edgeStart = new int[nodes.size() + 1];
        edgeTo = new int[edgeCount];
        edgeLength = new double[edgeCount];
        int cursor = 0;
        for (Node node : nodes) {
            edgeStart[node.id] = cursor;
            for (Edge edge : node.edges) {
                edgeTo[cursor] = edge.to();
                edgeLength[cursor] = edge.length();
                cursor++;
            }
        }
        // The extra final offset lets distances read edgeStart[node + 1] for the last node as
        // well.
        edgeStart[nodes.size()] = cursor;

        target = new boolean[nodes.size()];
        for (List<Integer> exits : cityNodes.values()) {
            for (int city : exits) target[city] = true;
        }
        for (Node node : nodes) if (node.deadEnd) target[node.id] = true;
    }

    /**
     * Dijkstra from {@code from} that never enters nodes marked in {@code near}. {@code INFINITY} marks
     * a node that was not reached; the search stops once every target outside {@code near} is settled.
     */
    double[] distances(int from, boolean[] near) {
        // Every node that is excluded or never reached keeps POSITIVE_INFINITY; when the start
        // itself is excluded, nothing is searched.
        double[] distance = new double[nodes.size()];
        Arrays.fill(distance, Double.POSITIVE_INFINITY);
        if (near[from]) return distance;

        // Counts the targets that can still be settled; reaching zero ends the search early.
        int remaining = 0;
        for (int node = 0; node < target.length; node++) if (target[node] && !near[node]) remaining++;
        boolean[] done = new boolean[nodes.size()];

        distance[from] = 0;
        NodeHeap frontier = new NodeHeap();
        frontier.add(from, 0);
        while (!frontier.isEmpty()) {
            frontier.poll();
            int node = frontier.polledNode;
            // The heap keeps stale entries instead of lowering keys, so an entry whose key exceeds
            // the node's current distance is outdated and skipped.
            if (frontier.polledKey > distance[node]) continue;
            if (!done[node]) {
                done[node] = true;
                // A settled target is final: the heap hands nodes over in ascending distance.
                if (target[node] && --remaining == 0) return distance;
            }
            for (int edge = edgeStart[node]; edge < edgeStart[node + 1]; edge++) {
                int next = edgeTo[edge];
                if (near[next]) continue;
                double candidate = distance[node] + edgeLength[edge];
                // The 1e-9 tolerance avoids pushing a node again for improvements that are only
                // rounding noise.
                if (candidate < distance[next] - 1e-9) {
                    distance[next] = candidate;
                    frontier.add(next, candidate);
                }
            }
        }
        return distance;
    }

    /** City distances and dead-end reachability behind one exit, cached when {@code shared} is set. */
    Reach reach(int junction, int edge, boolean shared) {
        // Junction id in the upper 32 bits, edge index in the lower 32; junction 3, edge 2 gives
        // 0x0000000300000002. Cached results are returned regardless of the shared flag.
        long key = ((long) junction << 32) | (edge & 0xffff_ffffL);
        Reach cached = reaches.get(key);
        if (cached != null) return cached;
        // The search starts at the far end of the exit edge with the junction's whole place
        // excluded, so only what lies behind that exit counts.
        double[] arrival = distances(nodes.get(junction).edges.get(edge).to(), place(junction));
        double[] cities = new double[cityNodes.size()];
        int index = 0;
        // Each city's distance is the shortest arrival at any of its entries, in cityNodes order;
        // cities not reached stay infinite.
        for (List<Integer> exits : cityNodes.values()) {
            double nearest = Double.POSITIVE_INFINITY;
            for (int node : exits) nearest = Math.min(nearest, arrival[node]);
            cities[index++] = nearest;
        }
        boolean deadEnd = false;
        // roadWorks is true when any dead-end node has a finite arrival distance behind the exit.
        for (Node node : nodes) if (node.deadEnd && Double.isFinite(arrival[node.id])) deadEnd = true;
        Reach result = new Reach(cities, deadEnd);
        // Only shared requests are stored; unshared ones are recomputed on every call.
        if (shared) reaches.put(key, result);
        return result;
    }

    /** Every city behind an exit with its distance. */
    private List<Destination> beyond(int junction, int edge, double soFar, boolean capture) {
        // Delegates to B7Schild.beyond with this planner. planJunction passes a start distance of
        // 0 with capture set, and planTable passes -TABLE_AFTER_BLOCKS without capture.
        return B7Schild.beyond(this, junction, edge, soFar, capture);
    }

    // ------------------------------------------------------------------
    // Signs
    // ------------------------------------------------------------------

    private void planSigns() {
        // Sign planning is delegated to B7Schild with this planner; it needs the graph frozen
        // first.
        B7Schild.planSigns(this);
    }

    /** Corridor edges of a junction, including those of nodes linked to it without a street. */
    List<int[]> exits(Node junction) {
        // Returns {node id, edge index} pairs. Direct corridor edges are listed first for each
        // edge position, and a link edge contributes the corridor edges of the node it reaches,
        // one hop only. Street edges are ignored.
        List<int[]> result = new ArrayList<>();
        for (int edgeIndex = 0; edgeIndex < junction.edges.size(); edgeIndex++) {
            Edge edge = junction.edges.get(edgeIndex);
            if (edge.corridor() != null) {
                result.add(new int[] {junction.id, edgeIndex});
            } else if (!edge.street()) {
                Node city = nodes.get(edge.to());
                for (int cityEdge = 0; cityEdge < city.edges.size(); cityEdge++) {
                    if (city.edges.get(cityEdge).corridor() != null) result.add(new int[] {city.id, cityEdge});
                }
            }
        }
        return result;
    }

    private Edge edge(int[] ref) {
        return nodes.get(ref[0]).edges.get(ref[1]);
    }

    /**
     * For every approach to a junction: a direction board up to 110 blocks before it and a board for the
     * turning exits 30 blocks before it.
     */
    void planJunction(Node node) {
        // Every exit serves once as the approach. Its edge leads away from the junction, so
        // fromIndex is the sample at the junction and toIndex the far end.
        List<int[]> exits = exits(node);
        for (int[] approach : exits) {
            Edge from = edge(approach);
            CorridorNetwork.Corridor corridor = byId.get(from.corridor());
            int arrival = from.fromIndex();
            int fromSample = from.toIndex();
            // True when the edge leaves the junction towards lower sample indices.
            boolean backward = arrival > fromSample;
            double[] coords = arc.get(corridor.id());
            // reach is the arc length of the approach edge; approaches shorter than 60 blocks get
            // no boards.
            double reach = Math.abs(coords[arrival] - coords[fromSample]);
            if (reach < 60.0) continue;

            // direction gives the way out of the junction along the approach, and negating it
            // gives the heading of traffic arriving there.
            double[] heading = direction(corridor, arrival, backward ? -1 : 1);
            if (heading == null) continue;
            heading[0] = -heading[0];
            heading[1] = -heading[1];

            List<Option> options = new ArrayList<>();
            for (int[] outgoing : exits) {
                if (outgoing[0] == approach[0] && outgoing[1] == approach[1]) continue;
                Edge onward = edge(outgoing);
                CorridorNetwork.Corridor map = byId.get(onward.corridor());
                // Exit direction is read from the junction sample towards the edge's far sample.
                int onwardForward = onward.toIndex() > onward.fromIndex() ? 1 : -1;
                double[] exit = direction(map, onward.fromIndex(), onwardForward);
                if (exit == null) continue;

                Arrow arrow = arrow(heading, exit);
                // Another road straight ahead gets a half arrow to the side it leaves on.
                if (arrow == Arrow.STRAIGHT && !onward.corridor().equals(corridor.id())) {
                    // Positive cross means the exit lies to the right of the heading, matching the
                    // sign convention in arrow.
                    double cross = -heading[1] * exit[0] + heading[0] * exit[1];
                    arrow = cross >= 0 ? Arrow.HALF_RIGHT : Arrow.HALF_LEFT;
                }

                List<Destination> reachable = beyond(outgoing[0], outgoing[1], 0, true);
                // An exit without destinations that leads into road works is still signed.
                boolean closed = reachable.isEmpty() && reachesRoadWorks(outgoing[0], outgoing[1]);
                // The closed flag is stored in the Option's deadEnd field, which rows uses to keep
                // such exits on the board.
                options.add(new Option(outgoing, arrow, roadNumbers.getOrDefault(onward.corridor(), ""),
                        reachable, closed));
            }
            if (options.isEmpty()) continue;

            Map<Option, List<Destination>> assignment = assign(options);
            // The advance board stays at least ARROW_BLOCKS further out than the turn board; an
            // approach of 100 blocks gets it at 70 instead of 110.
            double advance = Math.min(ADVANCE_BLOCKS, reach - ARROW_BLOCKS);
            // Only place the advance board if it would name something.
            if (!rows(options, assignment, advance, 4).isEmpty()) {
                // Passing backward as the forward flag together with a negative offset puts the
                // board upstream of the junction for arriving traffic. The lambda rebuilds rows
                // with the actual distance after any shift, and priority 1 marks the advance
                // board.
                placeAt(corridor, arrival, backward, -advance,
                        shift -> board(RoadSignContent.Style.DIRECTION,
                                rows(options, assignment, advance - shift, 4)), 1);
            }

            List<Option> turnings = new ArrayList<>();
            for (Option option : options) if (option.arrow() != Arrow.STRAIGHT) turnings.add(option);
            // Turn boards need at least one non-straight option and an approach of 70 blocks or
            // more.
            if (turnings.isEmpty() || reach < 70.0) continue;
            if (rows(turnings, assignment, ARROW_BLOCKS, 2).isEmpty()) continue;
            // Turn boards show at most two rows and carry priority 2.
            placeAt(corridor, arrival, backward, -ARROW_BLOCKS,
                    shift -> board(RoadSignContent.Style.DIRECTION,
                            rows(turnings, assignment, ARROW_BLOCKS - shift, 2)), 2);
        }
    }

    /**
     * Uses the shared cache, so repeated checks of the same exit reuse one search.
     */
    private boolean reachesRoadWorks(int junction, int exit) {
        return reach(junction, exit, true).roadWorks();
    }

    /** Assigns the destinations each option shows. */
    private static Map<Option, List<Destination>> assign(List<Option> options) {
        return B7Schild.assign(options);
    }

    /** Row order on a board, from left to right. */
    private static int order(Arrow arrow) {
        // NONE sorts with STRAIGHT in the middle of the board.
        return switch (arrow) {
            case LEFT -> 0;
            case HALF_LEFT -> 1;
            case STRAIGHT, NONE -> 2;
            case HALF_RIGHT -> 3;
            case RIGHT -> 4;
        };
    }

    /**
     * @param offset distance added to every destination distance shown on the board.
     */
    private List<RoadSignContent.Row> rows(List<Option> options, Map<Option, List<Destination>> assignment,
                                           double offset, int maxRows) {
        // The sort is stable, so options with the same arrow keep their order. Up to maxRows
        // options are shown, skipping those with no assigned destinations unless they are marked
        // closed.
        List<Option> chosen = new ArrayList<>(options);
        chosen.sort(Comparator.comparingInt(option -> order(option.arrow())));
        List<Option> shown = new ArrayList<>();
        for (Option option : chosen) {
            if (shown.size() >= maxRows) break;
            if (assignment.get(option).isEmpty() && !option.deadEnd()) continue;
            shown.add(option);
        }
        // Rows left over for an extra capital.
        int freeRows = maxRows - shown.size();
        List<RoadSignContent.Row> result = new ArrayList<>();
        for (Option option : shown) {
            List<Destination> named = assignment.get(option);
            // A closed exit gets a road-works row with no distance.
            if (named.isEmpty()) {
                result.add(new RoadSignContent.Row(option.arrow(), option.shield(), ROAD_WORKS, ""));
                continue;
            }
            Destination destination = named.get(0);
            result.add(new RoadSignContent.Row(option.arrow(), option.shield(),
                    names.name(destination.cityId()), kilometres(destination.distance() + offset)));
            // A capital further along this direction gets its own row.
            if (freeRows > 0 && !names.capital(destination.cityId())) {
                // The first capital later in this option's list is added, but only when the first
                // destination is not itself a capital.
                for (int index = 1; index < named.size(); index++) {
                    Destination more = named.get(index);
                    if (!names.capital(more.cityId())) continue;
                    result.add(new RoadSignContent.Row(option.arrow(), option.shield(),
                            names.name(more.cityId()), kilometres(more.distance() + offset)));
                    freeRows--;
                    break;
                }
            }
        }
        // The result may be empty; planJunction then skips the board.
        return result;
    }

    /** Classifies the turn from {@code in} to {@code out}: straight within 30°, half turn within 70°. */
    static RoadSignContent.Arrow arrow(double[] in, double[] out) {
        // Both vectors are expected to be unit length, as direction returns them. The thresholds
        // are cos 30° ≈ 0.866 and cos 70° ≈ 0.342. Heading (1,0) with exit (0,1) gives cosine 0
        // and cross 1, so RIGHT.
        double cosine = in[0] * out[0] + in[1] * out[1];
        double cross = -in[1] * out[0] + in[0] * out[1]; // >0  a right turn
        if (cosine >= Math.cos(Math.toRadians(30))) return Arrow.STRAIGHT;
        if (cosine >= Math.cos(Math.toRadians(70))) return cross >= 0 ? Arrow.HALF_RIGHT : Arrow.HALF_LEFT;
        return cross >= 0 ? Arrow.RIGHT : Arrow.LEFT;
    }

    /** Travel direction at a sample, read three samples on. Null when the road barely moves there. */
    private static double[] direction(CorridorNetwork.Corridor corridor, int sample, int sign) {
        List<CorridorNetwork.Sample> samples = corridor.samples();
        // The look-ahead is clamped to the corridor, so at the last sample going forward it lands
        // on the sample itself and the result is null.
        int ahead = Math.max(0, Math.min(samples.size() - 1, sample + 3 * sign));
        if (ahead == sample) return null;
        double dx = samples.get(ahead).x() - samples.get(sample).x();
        double dz = samples.get(ahead).z() - samples.get(sample).z();
        double length = Math.hypot(dx, dz);
        if (length < 1e-6) return null;
        return new double[] {dx / length, dz / length};
    }

    /** Destination table 90 blocks after a junction on long edges. */
    void planTable(Node node, int edgeIndex) {
        // Edges shorter than 170 blocks get no destination table.
        Edge edge = node.edges.get(edgeIndex);
        if (edge.length() < 170.0) return;

        CorridorNetwork.Corridor corridor = byId.get(edge.corridor());
        List<Destination> all = beyond(node.id, edgeIndex, -TABLE_AFTER_BLOCKS, false);
        if (all.isEmpty()) return;

        // At most three destinations are listed. When none of them is a capital, the first capital
        // further along replaces the third or is appended.
        List<Destination> listed = new ArrayList<>(all.subList(0, Math.min(3, all.size())));
        if (listed.stream().noneMatch(destination -> names.capital(destination.cityId()))) {
            // Make room for the first capital further along.
            for (Destination destination : all) {
                if (names.capital(destination.cityId())) {
                    if (listed.size() == 3) listed.set(2, destination);
                    else listed.add(destination);
                    break;
                }
            }
        }
        String shield = roadNumbers.getOrDefault(corridor.id(), "");
        // Travel direction follows the edge from this node towards its far sample, and the table
        // stands TABLE_AFTER_BLOCKS beyond the junction sample.
        boolean forward = edge.toIndex() > edge.fromIndex();
        placeAt(corridor, edge.fromIndex(), forward, TABLE_AFTER_BLOCKS, at -> {
            List<RoadSignContent.Row> rows = new ArrayList<>();
            // Only the first row carries the road number.
            for (int index = 0; index < listed.size(); index++) {
                Destination destination = listed.get(index);
                rows.add(new RoadSignContent.Row(Arrow.NONE, index == 0 ? shield : "",
                        names.name(destination.cityId()),
                        kilometres(destination.distance() - at)));
            }
            return board(RoadSignContent.Style.TABLE, rows);
        }, 4);
    }

    void planPlace(Node entry, Edge edge) {
        // Edges shorter than 76 blocks get no place-name sign.
        if (edge.length() < 76.0) return;

        // The edge's far node is expected to be a city entry, whose city id names the sign.
        String cityId = nodes.get(edge.to()).cityId;
        CorridorNetwork.Corridor corridor = byId.get(edge.corridor());
        boolean forward = edge.toIndex() > edge.fromIndex();
        String name = names.name(cityId);
        String subtitle = names.subtitle(cityId);
        // Width fitted to the longer line, at least 3 blocks.
        int fittedWidth = (int) Math.ceil(Math.max(RoadSignContent.textWidth(name, 0.46),
                RoadSignContent.textWidth(subtitle, 0.22)) + 0.7);
        RoadSignContent content = new RoadSignContent(RoadSignContent.Style.PLACE, Math.max(3, fittedWidth), 2, List.of(
                new RoadSignContent.Row(Arrow.NONE, "", name, ""),
                new RoadSignContent.Row(Arrow.NONE, "", subtitle, "")));
        // The sign stands PLACE_BEFORE_BLOCKS before the city's sample, for traffic travelling
        // along the edge, with priority 3.
        placeAt(corridor, edge.toIndex(), forward, -PLACE_BEFORE_BLOCKS, content, 3);
    }

    void planTunnels(CorridorNetwork.Corridor corridor) {
        // Scans for runs of TUNNEL samples, running one past the end so that a tunnel reaching the
        // last sample is still closed.
        List<CorridorNetwork.Sample> samples = corridor.samples();
        int start = -1;
        for (int index = 0; index <= samples.size(); index++) {
            boolean tunnel = index < samples.size()
                    && samples.get(index).kind() == CorridorNetwork.Kind.TUNNEL;
            if (tunnel && start < 0) start = index;
            // A new local count shadows the field of the same name inside this loop.
            if (tunnel || start < 0) continue;
            int end = index - 1;
            int count = end - start + 1;
            if (count >= MIN_TUNNEL_SAMPLES) {
                double[] arc = this.arc.get(corridor.id());
                // Tunnel length is the arc distance between the first and last tunnel sample,
                // rounded by metres.
                String length = metres(arc[end] - arc[start]);
                RoadSignContent content = new RoadSignContent(RoadSignContent.Style.TUNNEL, 1, 2,
                        List.of(new RoadSignContent.Row(Arrow.NONE, "", length, "")));
                // The same content goes to both portals: before the start for forward traffic, and
                // beyond the end for backward traffic, since a negative offset with forward false
                // moves to higher arc positions.
                placeAt(corridor, start, true, -TUNNEL_LEAD_BLOCKS, content, 3);
                placeAt(corridor, end, false, -TUNNEL_LEAD_BLOCKS, content, 3);
            }
            start = -1;
        }
    }

    /**
     * Covers the stretch from the start of the first own run to the corridor's last sample;
     * corridors without own runs get nothing.
     */
    void planDeadEnd(CorridorNetwork.Corridor corridor) {
        List<int[]> runList = runs.get(corridor.id());
        if (runList.isEmpty()) return;
        int start = runList.get(0)[0];
        int end = corridor.samples().size() - 1;
        double[] arcLengths = arc.get(corridor.id());
        double length = arcLengths[end] - arcLengths[start];
        String shield = roadNumbers.getOrDefault(corridor.id(), "");
        // Every sign placed here is for forward traffic and carries priority 1.
        placeAt(corridor, start, true, DEAD_END_AFTER_START,
                new RoadSignContent(RoadSignContent.Style.DEAD_END, 1, 2,
                        List.of(new RoadSignContent.Row(Arrow.NONE, "", ROAD_WORKS, ""))), 1);
        // Longer roads warn ahead of the sealed end.
        if (length > ROADWORKS_BEFORE_END + 60.0) {
            placeAt(corridor, end, true, -ROADWORKS_BEFORE_END,
                    new RoadSignContent(RoadSignContent.Style.ROADWORKS, 1, 2,
                            List.of(new RoadSignContent.Row(Arrow.NONE, "", "in 100 m", ""))), 1);
        }
        if (length > CLOSURE_BEFORE_END + 40.0) {
            placeAt(corridor, end, true, -CLOSURE_BEFORE_END,
                    board(RoadSignContent.Style.NOTICE, List.of(
                            new RoadSignContent.Row(Arrow.NONE, "", CLOSED, ""),
                            new RoadSignContent.Row(Arrow.NONE, "", NO_THROUGH_TRAFFIC, ""))), 1);
        }
        placeAt(corridor, end, true, -BOARD_BEFORE_END,
                board(RoadSignContent.Style.NOTICE, List.of(
                        new RoadSignContent.Row(Arrow.NONE, shield, NEW_ROAD, ""),
                        new RoadSignContent.Row(Arrow.NONE, "", WORKS_PERIOD, ""),
                        new RoadSignContent.Row(Arrow.NONE, "", ROADS_OFFICE, ""),
                        new RoadSignContent.Row(Arrow.NONE, "", BUILDING_FOR_YOU, ""))), 1);
    }

    // ------------------------------------------------------------------
    // Topology helpers and signage builders
    // ------------------------------------------------------------------

    /** Sizes a board to its widest measured row: 2 to 7 blocks wide, 1 to 3 rows high. */
    static RoadSignContent board(RoadSignContent.Style style, List<RoadSignContent.Row> rows) {
        // Each row costs 0.3 of padding, 0.7 for any arrow other than NONE, the shield width plus
        // 0.26, the text, and the distance plus 0.18. A row with an arrow, text 2.0 wide and
        // distance 1.0 wide needs 4.18, giving a board 5 wide.
        double needed = 0;
        for (RoadSignContent.Row row : rows) {
            double width = 0.3;
            boolean hasArrow = row.arrow() == Arrow.LEFT || row.arrow() == Arrow.HALF_LEFT
                    || row.arrow() == Arrow.STRAIGHT;
            boolean hasRight = row.arrow() == Arrow.RIGHT || row.arrow() == Arrow.HALF_RIGHT;
            if (hasArrow || hasRight) width += 0.3 + 0.4;
            if (!row.shield().isEmpty()) width += RoadSignContent.textWidth(row.shield(), SHIELD_TEXT) + 0.26;
            width += RoadSignContent.textWidth(row.text(), ROW_TEXT);
            if (!row.distance().isEmpty()) width += 0.18 + RoadSignContent.textWidth(row.distance(), ROW_TEXT);
            needed = Math.max(needed, width);
        }
        int width = Math.max(2, Math.min(7, (int) Math.ceil(needed)));
        // Zero or one row gives height 1, two rows height 2, and three or more rows height 3.
        int height = rows.size() <= 1 ? 1 : rows.size() == 2 ? 2 : 3;
        return new RoadSignContent(style, width, height, rows);
    }

    /** German decimal notation: below 9.95 km with one decimal, beyond that an integer (1,5 km / 12 km). */
    static String kilometres(double metres) {
        // The 9.95 threshold keeps values that one decimal would round to 10,0 in the integer
        // form. For example, 1530 gives "1,5 km", 40 gives "0,1 km" through the 0.1 floor, and
        // 12400 gives "12 km".
        double kilometres = metres / 1000.0;
        if (kilometres < 9.95) {
            return String.format(Locale.GERMANY, "%.1f km", Math.max(0.1, kilometres));
        }
        return Math.round(kilometres) + " km";
    }

    static String metres(double value) {
        // Rounds to the nearest ten metres: 347 gives 35 × 10 = "350 m".
        return Math.round(value / 10.0) * 10 + " m";
    }

    private void placeAt(CorridorNetwork.Corridor corridor, int sample, boolean forward,
            double offset, RoadSignContent content, int priority) {
        // Fixed content that ignores the placement shift.
        placeAt(corridor, sample, forward, offset, shift -> content, priority);
    }

    /**
     * The board depends on how far it lands from the requested spot: after a collision shift the
     * content is built for the actual distance.
     */
    private void placeAt(CorridorNetwork.Corridor corridor, int sample, boolean forward,
                         double offset, DoubleFunction<RoadSignContent> atDistance,
                         int priority) {
        double[] arcLengths = arc.get(corridor.id());
        // The offset counts in the travel direction, so a negative offset means upstream of the
        // sample for that direction.
        double wished = arcLengths[sample] + (forward ? offset : -offset);
        String side = corridor.id() + (forward ? "|f" : "|b");
        TreeSet<Double> taken = occupied.computeIfAbsent(side, key -> new TreeSet<>());
        // Slide along the road by at most 24 blocks, staying on the corridor and clear of other signs.
        for (double shift : new double[] {0, -12, 12, -24, 24}) {
            double at = wished + (forward ? shift : -shift);
            if (at < 0 || at > arcLengths[arcLengths.length - 1]) continue;
            Double below = taken.floor(at);
            Double above = taken.ceiling(at);
            // Example: with 100 already taken and a wish of 110, spots 110, 98, 122 and 86 are all
            // within 26 of 100, so +24 at 134 is the first that fits when nothing lies above it.
            if (below != null && at - below < MIN_GAP_BLOCKS) continue;
            if (above != null && above - at < MIN_GAP_BLOCKS) continue;

            int column = indexAt(arcLengths, at);
            // The distance given to the content builder is how far the chosen sample lies from the
            // wished spot, positive when it is further along the travel direction.
            double distance = forward ? arcLengths[column] - wished : wished - arcLengths[column];
            RoadSignContent content = atDistance.apply(distance);
            if (!suitable(corridor, column, forward, content)) continue;

            // The taken spot is the arc position, while the sign itself is stored at the nearest
            // sample.
            taken.add(at);
            planned.computeIfAbsent(corridor.id(), ignored -> new HashMap<>())
                    .computeIfAbsent(column, ignored -> new ArrayList<>())
                    .add(new Sign(corridor.id(), column, forward, content, priority));
            count++;
            return;
        }
    }

    private static int indexAt(double[] arcLengths, double distance) {
        // The binary search relies on non-decreasing arc lengths and returns the nearest sample,
        // with ties going to the lower one. Arc [0, 5, 11] and distance 8 gives insert point 2,
        // and the gaps of 3 and 3 tie, so the result is 1.
        int hit = Arrays.binarySearch(arcLengths, distance);
        if (hit >= 0) return hit;
        int insert = -hit - 1;
        if (insert <= 0) return 0;
        if (insert >= arcLengths.length) return arcLengths.length - 1;
        return distance - arcLengths[insert - 1] <= arcLengths[insert] - distance ? insert - 1 : insert;
    }

    /** Needs earthwork two samples around the spot and a board clear of every road band. */
    private boolean suitable(CorridorNetwork.Corridor corridor, int sample, boolean forward,
                             RoadSignContent content) {
        List<CorridorNetwork.Sample> samples = corridor.samples();
        // Needs two samples on each side, so spots within two samples of either corridor end are
        // rejected.
        if (sample < 2 || sample > samples.size() - 3) return false;
        for (int index = sample - 2; index <= sample + 2; index++) {
            if (samples.get(index).kind() != CorridorNetwork.Kind.EARTHWORK) return false;
        }

        Footprint footprint = footprint(corridor, sample, forward, content);
        if (footprint == null) return false;
        // Every board column must lie outside each road's half width plus one block; this includes
        // the corridor the sign belongs to.
        for (int[] column : footprint.boardColumns(content.width())) {
            if (spatial.withinBand(column[0], column[1], 1.0)) return false;
        }
        return true;
    }

    /** Deterministic physical placement shared by planning and world building. */
    public static Footprint footprint(CorridorNetwork.Corridor corridor, int sample, boolean forward,
                                      RoadSignContent content) {
        // Direction comes from the samples two before and two after, clamped to the corridor ends,
        // and is reversed for backward traffic.
        List<CorridorNetwork.Sample> samples = corridor.samples();
        int startIndex = Math.max(0, sample - 2);
        int endIndex = Math.min(samples.size() - 1, sample + 2);
        double dx = samples.get(endIndex).x() - samples.get(startIndex).x();
        double dz = samples.get(endIndex).z() - samples.get(startIndex).z();
        double length = Math.hypot(dx, dz);
        if (length < 1e-6) return null;
        dx /= length;
        dz /= length;
        if (!forward) {
            dx = -dx;
            dz = -dz;
        }

        // The right-hand vector is (-dz, dx). Travelling east, (1,0), it points to +z, so the sign
        // stands LATERAL_BLOCKS south of the anchor.
        double rightX = -dz;
        CorridorNetwork.Sample anchor = samples.get(sample);
        int x = (int) Math.round(anchor.x() + rightX * LATERAL_BLOCKS);
        int z = (int) Math.round(anchor.z() + dx * LATERAL_BLOCKS);

        // The facing points against the dominant travel axis, towards approaching traffic.
        Direction toward = Math.abs(dx) >= Math.abs(dz)
                ? (dx > 0 ? Direction.WEST : Direction.EAST)
                : (dz > 0 ? Direction.NORTH : Direction.SOUTH);
        // across is always the counter-clockwise turn of the facing here, which Footprint.cell
        // checks for.
        Direction right = toward.getCounterClockWise();
        // Small content sits two blocks above the floor and other content three.
        int baseY = anchor.floorY() + (content.small() ? 2 : 3);
        // The yaw is the travel heading from atan2(dx, -dz) minus the facing's rotation, wrapped.
        // Travelling east gives atan2(1, 0) = 90° with facing WEST at 90°, so the yaw is 0.
        float yaw = Mth.wrapDegrees((float) Math.toDegrees(Math.atan2(dx, -dz)) - toward.toYRot());
        if (Math.abs(yaw) < MIN_YAW) yaw = 0f;
        return new Footprint(x, z, toward, right, baseY, yaw);
    }

    /**
     * City names and regions come from CorridorSignage; the lookup only decides whether a
     * non-capital gets a region subtitle or an empty one.
     */
    public static Names names(Function<String, Optional<CorridorNetwork.SettlementEntry>> lookup) {
        return new Names() {
            @Override public String name(String cityId) {
                return CorridorSignage.localizedCityName(cityId);
            }

            @Override public boolean capital(String cityId) {
                // Capitals are recognised purely by the "capital-" id prefix.
                return cityId.startsWith("capital-");
            }

            @Override public String subtitle(String cityId) {
                if (capital(cityId)) return CAPITAL;
                Optional<CorridorNetwork.SettlementEntry> settlement = lookup.apply(cityId);
                return settlement.isPresent() ? CorridorSignage.localizedRegion(cityId) : "";
            }
        };
    }

    /** Block position, orientation and yaw of one sign. */
    public record Footprint(int masterX, int masterZ, Direction facing, Direction across,
                            int baseY, float yaw) {
        /**
         * Builds a footprint with zero yaw.
         */
        public Footprint(int masterX, int masterZ, Direction facing, Direction across, int baseY) {
            this(masterX, masterZ, facing, across, baseY, 0f);
        }

        /**
         * The decision about whether the yaw counts as angled is left to RoadSignGeometry.
         */
        public boolean angled() {
            return RoadSignGeometry.angled(yaw);
        }

        public int[] cell(int offset) {
            // Footprints produced by footprint() always satisfy the second condition, so they go
            // through RoadSignGeometry.cell. The plain step along across applies only to unangled
            // records built with another across direction.
            if (angled() || across == facing.getCounterClockWise()) return RoadSignGeometry.cell(
                    masterX, masterZ, facing, yaw, offset);
            return new int[] {masterX + across.getStepX() * offset, masterZ + across.getStepZ() * offset};
        }

        /** The grid cell under a sub-block position of the panel. */
        public int[] column(double across, double along) {
            return RoadSignGeometry.column(masterX, masterZ, facing, yaw, across, along);
        }

        /** Grid cells covered by a board of the given width. */
        public List<int[]> boardColumns(int width) {
            // Angled boards are covered by sampling from -0.5 to width - 0.5 across and at the
            // board depths; straight boards take one grid cell per offset.
            if (angled()) return sampled(-0.5, width - 0.5, BOARD_DEPTHS);
            ArrayList<int[]> columns = new ArrayList<>(width);
            for (int offset = 0; offset < width; offset++) columns.add(cell(offset));
            return columns;
        }

        public List<int[]> poleColumns(int offset) {
            // Angled poles are sampled POLE_HALF on either side of the offset at the pole depths.
            if (!angled()) return List.of(cell(offset));
            return sampled(offset - POLE_HALF, offset + POLE_HALF, POLE_DEPTHS);
        }

        private List<int[]> sampled(double fromAcross, double toAcross, double[] depths) {
            // The sampling is delegated to B7Schild.sampled with this footprint.
            return B7Schild.sampled(this, fromAcross, toAcross, depths);
        }
    }

    // ------------------------------------------------------------------
    // Graph nodes and spatial index
    // ------------------------------------------------------------------

    static final class Node {
        /**
         * Graph vertex: a junction, a city entry or a dead end. x and z stay NaN unless cityNode
         * set them.
         */
        final int id;
        final String cityId;
        final boolean deadEnd;
        double x = Double.NaN;
        double z = Double.NaN;
        final List<Edge> edges = new ArrayList<>();
        Node(int id, String cityId, boolean deadEnd) {
            this.id = id;
            this.cityId = cityId;
            this.deadEnd = deadEnd;
        }
        /**
         * A plain junction is neither a city entry nor a dead end.
         */
        boolean junction() { return cityId == null && !deadEnd; }
    }

    /**
     * Corridor edges record the sample at this node's end in fromIndex and the far sample in
     * toIndex; links and streets have no corridor and use -1 for both. street separates streets
     * from zero-length links.
     */
    record Edge(int to, double length, String corridor, int fromIndex, int toIndex,
                boolean street) {
        Edge(int to, double length, String corridor, int fromIndex, int toIndex) {
            this(to, length, corridor, fromIndex, toIndex, false);
        }
    }

    /** Binary min-heap of node ids keyed by distance. */
    static final class NodeHeap {
        /**
         * Parallel arrays of ids and keys that double in size when full. The same node may be
         * present several times, and distances discards outdated copies.
         */
        private int[] node = new int[64];
        private double[] key = new double[64];
        private int size;
        /** Result of the last {@link #poll()}. */
        int polledNode;
        double polledKey;

        boolean isEmpty() { return size == 0; }

        void add(int entry, double distance) {
            if (size == node.length) {
                node = Arrays.copyOf(node, size * 2);
                key = Arrays.copyOf(key, size * 2);
            }
            int index = size++;
            while (index > 0) {
                // Sift-up stops at the first parent whose key is not larger.
                int parent = (index - 1) >>> 1;
                if (Double.compare(distance, key[parent]) >= 0) break;
                node[index] = node[parent];
                key[index] = key[parent];
                index = parent;
            }
            node[index] = entry;
            key[index] = distance;
        }

        /** Remove the smallest element into {@link #polledNode} / {@link #polledKey}. */
        void poll() {
            polledNode = node[0];
            polledKey = key[0];
            // The last element is moved to the root and sifted down; when the heap becomes empty
            // or holds one entry, no sifting is needed.
            int last = --size;
            if (last <= 0) return;
            int insertNode = node[last];
            double insertKey = key[last];
            int index = 0;
            // Positions from half onwards are leaves among the remaining last elements.
            int half = last >>> 1;
            while (index < half) {
                int child = (index << 1) + 1;
                int right = child + 1;
                // The smaller child is chosen, taking the right one only when it exists and is
                // strictly smaller.
                if (right < last && Double.compare(key[child], key[right]) > 0) child = right;
                if (Double.compare(insertKey, key[child]) <= 0) break;
                node[index] = node[child];
                key[index] = key[child];
                index = child;
            }
            node[index] = insertNode;
            key[index] = insertKey;
        }
    }

    /**
     * A city and its route distance behind an exit.
     */
    record Destination(String cityId, double distance) {}

    /** Nearest distance to every city behind an exit, in {@code cityNodes} order, and whether a dead end is reachable. */
    record Reach(double[] cities, boolean roadWorks) {}

    /**
     * ref is an array, so record equality compares it by identity; two options are equal only if
     * they share the same ref array, which keeps the assign map keys distinct. deadEnd carries
     * planJunction's closed flag.
     */
    record Option(int[] ref, Arrow arrow, String shield, List<Destination> destinations,
                  boolean deadEnd) {}


    /**
     * Uniform grid of 32-block cells holding {corridor index, sample index} for every sample,
     * SHARED ones included; queries filter as needed.
     */
    private static final class SpatialSamples {
        private static final int CELL = 32;
        private final List<CorridorNetwork.Corridor> corridors;
        private final Map<Long, List<int[]>> cells = new HashMap<>();

        SpatialSamples(List<CorridorNetwork.Corridor> corridors) {
            this.corridors = corridors;
            for (int corridor = 0; corridor < corridors.size(); corridor++) {
                List<CorridorNetwork.Sample> samples = corridors.get(corridor).samples();
                for (int index = 0; index < samples.size(); index++) {
                    CorridorNetwork.Sample sample = samples.get(index);
                    // Floor before floorDiv keeps negative coordinates in the right cell: x = -1.5
                    // floors to -2, and floorDiv(-2, 32) is -1.
                    long cell = key(Math.floorDiv((int) Math.floor(sample.x()), CELL),
                            Math.floorDiv((int) Math.floor(sample.z()), CELL));
                    cells.computeIfAbsent(cell, ignored -> new ArrayList<>())
                            .add(new int[] {corridor, index});
                }
            }
        }

        /**
         * Packs the cell x into the upper 32 bits and the cell z into the lower 32.
         */
        private static long key(int cellX, int cellZ) {
            return ((long) cellX << 32) | (cellZ & 0xffff_ffffL);
        }

        /** Returns {corridorIndex, sampleIndex}. Same-corridor rejection happens before distance work. */
        int[] nearest(double x, double z, double radius, String excludedCorridor) {
            int[] best = null;
            double bestDistance = radius;
            // Scans a square of cells around the query; radius 40 gives reach 2, so a 5 × 5 block
            // of cells.
            int reach = (int) Math.ceil(radius / CELL);
            int baseX = Math.floorDiv((int) Math.floor(x), CELL);
            int baseZ = Math.floorDiv((int) Math.floor(z), CELL);
            for (int cellX = -reach; cellX <= reach; cellX++) {
                for (int cellZ = -reach; cellZ <= reach; cellZ++) {
                    List<int[]> bucket = cells.get(key(baseX + cellX, baseZ + cellZ));
                    if (bucket == null) continue;
                    for (int[] sample : bucket) {
                        CorridorNetwork.Corridor corridor = corridors.get(sample[0]);
                        // Samples of the excluded corridor are skipped by id before any distance
                        // is computed.
                        if (corridor.id().equals(excludedCorridor)) continue;
                        CorridorNetwork.Sample point = corridor.samples().get(sample[1]);
                        if (point.kind() == CorridorNetwork.Kind.SHARED) continue;
                        double distance = Math.hypot(point.x() - x, point.z() - z);
                        // Strict comparison, so only samples closer than the radius can win; the
                        // stored array itself is returned.
                        if (distance < bestDistance) {
                            bestDistance = distance;
                            best = sample;
                        }
                    }
                }
            }
            return best;
        }

        /**
         * Reports whether the point lies closer than a corridor's half width plus the margin to
         * any segment starting in the 3 × 3 cells around it. Each bucketed sample stands for the
         * segment to its next sample, so a corridor's last sample tests nothing.
         */
        boolean withinBand(double centreX, double centreZ, double margin) {
            int baseX = Math.floorDiv((int) Math.floor(centreX), CELL);
            int baseZ = Math.floorDiv((int) Math.floor(centreZ), CELL);
            for (int cellX = -1; cellX <= 1; cellX++) {
                for (int cellZ = -1; cellZ <= 1; cellZ++) {
                    List<int[]> bucket = cells.get(key(baseX + cellX, baseZ + cellZ));
                    if (bucket == null) continue;
                    for (int[] sample : bucket) {
                        CorridorNetwork.Corridor corridor = corridors.get(sample[0]);
                        List<CorridorNetwork.Sample> samples = corridor.samples();
                        double allowed = corridor.halfWidthBlocks() + margin;
                        int index = sample[1];
                        if (index + 1 >= samples.size()) continue;
                        if (segmentDistance(samples.get(index), samples.get(index + 1),
                                centreX, centreZ) < allowed) return true;
                    }
                }
            }
            return false;
        }

        private static double segmentDistance(CorridorNetwork.Sample first,
                                              CorridorNetwork.Sample second, double x, double z) {
            // Projects the point onto the segment, clamps the parameter to [0, 1] and measures to
            // that point; a degenerate segment measures to its first end. Segment (0,0)-(10,0) and
            // point (5,3) give parameter 0.5 and distance 3.
            double dx = second.x() - first.x();
            double dz = second.z() - first.z();
            double length = dx * dx + dz * dz;
            double parameter = length <= 1e-9 ? 0
                    : Math.max(0, Math.min(1, ((x - first.x()) * dx + (z - first.z()) * dz) / length));
            return Math.hypot(x - (first.x() + dx * parameter), z - (first.z() + dz * parameter));
        }
    }
}

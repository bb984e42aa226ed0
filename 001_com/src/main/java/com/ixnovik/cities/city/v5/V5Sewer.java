/*
 * Plans a sewer network beneath a town's streets from the street axes, the junction raster, the
 * roundabouts and the lots. Every random choice comes from one Random seeded once, so the same
 * inputs and seed always give the same network. plan first collects nodes: raster junctions,
 * roundabout centres and inner street ends. It then cuts each street into edges between the nodes
 * it passes, picks a root near the preferred plant site, and runs Dijkstra from that root so that
 * flowTo maps each reached node to its neighbour towards the root. Manholes, rooms, secret rooms,
 * collapses, corridors and house links are then derived in turn from nodes and edges, with
 * gateEnds keeping manholes away from town gates.
 */
package com.ixnovik.cities.city.v5;

import com.ixnovik.cities.city.v5.V5Geometry.P;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Random;

/**
 * Das Kanalnetz unter den Strassen: Kanaele folgen den Strassenachsen und bilden einen
 * Zuflussgraph zum Wurzelknoten; dazu Schachtaugen, unterirdische Raeume, Geheimraeume,
 * Einstuerze, Korridore zwischen Raeumen und Hausanschlussleitungen. Alles wird
 * deterministisch aus dem Seed abgeleitet.
 */
public final class V5Sewer {

    /**
     * Only MAIN streets give TRUNK edges, which cost 0.6 per unit of length in the flow search;
     * every other kept street gives BRANCH edges, and only BRANCH edges can receive secret rooms.
     */
    public enum Size { TRUNK, BRANCH, HOUSE }

    /** Ein Kanalabschnitt zwischen zwei Knoten (Kreuzungen, Kreisverkehre, Strassenenden). */
    public record Edge(int from, int to, Size size, List<P> path) {}

    /** Unterirdischer Raum. */
    public record Room(String kind, double x, double z, int w, int d) {}

    /** Geheimraum seitlich einer Nebenstrecke mit Tuer am Kanal. */
    public record Secret(double x, double z, int w, int d, P door) {}

    /**
     * Edge.from, Edge.to, root and the flowTo keys and values are indices into nodes. plantInlet
     * is the preferred plant point, or the first node, and need not be a node itself. Each
     * corridors entry is a three-point L-shaped path and each houseLinks entry is a two-point
     * segment.
     */
    public record Network(
            List<P> nodes, List<Edge> edges, int root, Map<Integer, Integer> flowTo,
            List<P> manholes, List<Room> rooms, List<Secret> secrets, List<P> collapses,
            List<P[]> corridors, List<P[]> houseLinks, P plantInlet) {
        /**
         * Used when no node was found; root -1 and a null plantInlet mark this case, so callers
         * must check before indexing nodes.
         */
        public static Network empty() {
            return new Network(List.of(), List.of(), -1, Map.of(), List.of(), List.of(),
                    List.of(), List.of(), List.of(), List.of(), null);
        }
    }

    private V5Sewer() {}

    /**
     * @param streets        die realen Strassenzuge; Kanaele folgen diesen Strassenachsen.
     * @param preferredPlant bevorzugter Standort der Wurzel; sonst der erste Knoten.
     */
    public static Network plan(List<V5Street> streets, V5Raster raster,
                               List<V5TownPlan.Roundabout> roundabouts, List<V5TownPlan.Lot> lots,
                               P preferredPlant, long seed) {
        // The shuffles and the side-room offsets all draw from this one generator, so inserting or
        // reordering draws changes every later result for the same seed.
        Random rng = new Random(seed);
        // Raster junctions come first, so node indices 0 up to junctions-1 follow raster.junctions
        // order, and node 0 is the fallback plant site.
        List<P> nodes = new ArrayList<>(raster.junctions);
        for (V5TownPlan.Roundabout r : roundabouts) {
            nodes.add(new P(r.x(), r.z())); // der Kreisverkehr ist ein verzweigter Knoten
        }
        // Quartierausgaenge: Strassenenden abseits des Kartenrands und bestehender Knoten.
        for (V5Street s : streets) {
            // Closed streets have no ends and are skipped here; roundabouts, service roads and
            // footpaths never add exit nodes.
            if (s.kind() == V5Street.Kind.ROUNDABOUT || s.kind() == V5Street.Kind.SERVICE
                    || s.kind() == V5Street.Kind.FUSSWEG || s.closed()) continue;
            for (P end : List.of(s.point(0), s.point(s.size() - 1))) {
                // Ends within 2 units of the map border lead off the map and become no node; with
                // width 200, an end at x 1 or x 198 is skipped.
                if (end.x() <= 2 || end.z() <= 2 || end.x() >= raster.width - 2
                        || end.z() >= raster.height - 2) continue;
                // An end is kept only if it lies more than 12 units from every node so far,
                // including ends added earlier in this loop, so streets meeting at one point share
                // a single node.
                if (nodes.stream().allMatch(n -> n.dist(end) > 12)) nodes.add(end);
            }
        }
        if (nodes.isEmpty()) return Network.empty();
        // Kanten entlang der Strassenachsen: Abschnitte zwischen benachbarten Knoten.
        List<Edge> edges = new ArrayList<>();
        for (V5Street street : streets) {
            if (street.kind() == V5Street.Kind.ROUNDABOUT || street.kind() == V5Street.Kind.SERVICE
                    || street.kind() == V5Street.Kind.FUSSWEG) continue;
            // Each hit records the arc length of the street sample nearest to a node within 16
            // units, together with that node's index.
            List<double[]> hits = new ArrayList<>(); // {arc, nodeIndex}
            for (int i = 0; i < nodes.size(); i++) {
                P n = nodes.get(i);
                // The bounding box grown by the same 16 units rejects distant nodes cheaply before
                // the linear scan in nearest().
                if (n.x() < street.minX() - 16 || n.x() > street.maxX() + 16
                        || n.z() < street.minZ() - 16 || n.z() > street.maxZ() + 16) continue;
                double[] near = street.nearest(n.x(), n.z());
                if (near[1] < 16) hits.add(new double[]{street.arc((int) near[0]), i});
            }
            // Sorting by arc puts the nodes in order along the street, so each pair of consecutive
            // hits becomes one edge.
            hits.sort((a, b) -> Double.compare(a[0], b[0]));
            Size size = street.kind() == V5Street.Kind.MAIN ? Size.TRUNK : Size.BRANCH;
            for (int k = 0; k + 1 < hits.size(); k++) {
                if ((int) hits.get(k)[1] == (int) hits.get(k + 1)[1]) continue;
                // Pairs closer than 4 units of arc give no edge, and the chain does not bridge
                // them: hits at arcs 10, 12 and 40 yield only the edge 12 to 40, leaving the node
                // at 10 unlinked on this street.
                if (hits.get(k + 1)[0] - hits.get(k)[0] < 4) continue;
                edges.add(new Edge((int) hits.get(k)[1], (int) hits.get(k + 1)[1], size,
                        slice(street, hits.get(k)[0], hits.get(k + 1)[0])));
            }
            // A closed street also gets a wrap-around edge from its last hit back to its first,
            // crossing the seam at arc 0.
            if (street.closed() && hits.size() > 1) {
                double[] first = hits.get(0);
                double[] last = hits.get(hits.size() - 1);
                // The ring path joins the slice from the last hit to the end of the street with
                // the slice from the start of the street to the first hit.
                List<P> ring = new ArrayList<>(slice(street, last[0], street.length()));
                ring.addAll(slice(street, 0, first[0]));
                edges.add(new Edge((int) last[1], (int) first[1], size, ring));
            }
        }
        // Wurzel: der Knoten naechst am bevorzugten Standort (sonst am ersten Knoten).
        P plant = preferredPlant != null ? preferredPlant : nodes.get(0);
        // The root is the node nearest to plant; on a tie the lower index is kept.
        int root = 0;
        for (int i = 1; i < nodes.size(); i++) {
            if (nodes.get(i).dist(plant) < nodes.get(root).dist(plant)) root = i;
        }
        // Dijkstra: Zufluesse zur Wurzel (flowTo nach node->parent).
        Map<Integer, List<Edge>> incident = new HashMap<>();
        for (Edge e : edges) {
            incident.computeIfAbsent(e.from(), k -> new ArrayList<>()).add(e);
            incident.computeIfAbsent(e.to(), k -> new ArrayList<>()).add(e);
        }
        Map<Integer, Double> dist = new HashMap<>();
        Map<Integer, Integer> flowTo = new HashMap<>();
        PriorityQueue<double[]> pq = new PriorityQueue<>((a, b) -> Double.compare(a[0], b[0]));
        dist.put(root, 0.0);
        pq.add(new double[]{0, root});
        while (!pq.isEmpty()) {
            double[] cur = pq.poll();
            int node = (int) cur[1];
            // Shorter distances push new queue entries instead of updating old ones, so a polled
            // entry that is worse than the recorded distance is stale and is skipped.
            if (cur[0] > dist.getOrDefault(node, Double.MAX_VALUE)) continue;
            for (Edge e : incident.getOrDefault(node, List.of())) {
                int other = e.from() == node ? e.to() : e.from();
                double len = 0;
                for (int i = 1; i < e.path().size(); i++) len += e.path().get(i).dist(e.path().get(i - 1));
                // Weighting makes a 100-unit trunk cost 60, so a route along a main street beats a
                // 70-unit branch.
                double cand = cur[0] + len * (e.size() == Size.TRUNK ? 0.6 : 1.0); // Hauptstrom bevorzugt
                if (cand < dist.getOrDefault(other, Double.MAX_VALUE)) {
                    dist.put(other, cand);
                    // flowTo records the predecessor towards the root; the root and any node not
                    // connected to it get no entry.
                    flowTo.put(other, node);
                    pq.add(new double[]{cand, other});
                }
            }
        }
        // Schachtaugen: alle Knoten + alle 48 Bloecke entlang der Kanaele.
        List<P> manholes = new ArrayList<>(nodes);
        for (Edge e : edges) {
            // The first manhole goes at the first sample 24 units along the edge and then every 48
            // units, but never within 12 units of the far end: a 120-unit edge gets manholes near
            // 24 and 72, and none near 120.
            double acc = 0, next = 24;
            for (int i = 1; i < e.path().size(); i++) {
                acc += e.path().get(i).dist(e.path().get(i - 1));
                if (acc >= next && acc < pathLength(e.path()) - 12) {
                    manholes.add(e.path().get(i));
                    next += 48;
                }
            }
        }
        // Keine Schachtaugen vor den Stadttoren.
        List<P> gates = gateEnds(streets, raster);
        // The removal also covers node manholes, using a square test: any manhole whose x and z
        // both lie within 26 units of a gate end is dropped.
        manholes.removeIf(m -> gates.stream()
                .anyMatch(g -> Math.abs(g.x() - m.x()) < 26 && Math.abs(g.z() - m.z()) < 26));
        // Unterirdische Raeume.
        List<Room> rooms = new ArrayList<>();
        // The pumping room sits midway between the root node and the plant point, so it lies
        // exactly on the root when plant is itself a node.
        rooms.add(new Room("pumpwerk", (nodes.get(root).x() + plant.x()) / 2,
                (nodes.get(root).z() + plant.z()) / 2, 34, 20));
        List<Integer> picks = new ArrayList<>();
        // The non-root nodes are shuffled once, and each room spec scans them from the start in
        // this same order.
        for (int i = 0; i < nodes.size(); i++) if (i != root) picks.add(i);
        Collections.shuffle(picks, rng);
        // Each spec gives kind, width and depth, and specs are placed in order, so earlier rooms
        // block spacing for later ones; at most 14 rooms result, counting the pumping room.
        for (Object[] spec : new Object[][]{{"verteilerhalle", 24, 24}, {"verteilerhalle", 24, 24},
                {"rueckhaltebecken", 40, 26}, {"ueberlaufkammer", 20, 14},
                {"wartungsraum", 16, 11}, {"wartungsraum", 16, 11}, {"wartungsraum", 16, 11},
                {"wartungsraum", 16, 11}, {"wartungsraum", 16, 11}, {"wartungsraum", 16, 11},
                {"wartungsraum", 16, 11}, {"lagerhalle", 30, 18}, {"werkstatt", 18, 12}}) {
            String kind = (String) spec[0];
            int w = (int) spec[1], d = (int) spec[2];
            for (int node : picks) {
                // Wartungs-/Lagerraeume liegen NEBEN dem Knoten;
                // Hauptraeume sitzen auf dem Knoten selbst.
                P base = nodes.get(node);
                // Side rooms are offset diagonally by half their size plus 9 on each axis, with
                // random signs; a 16 by 11 maintenance room lands 17 and 14.5 units away from its
                // node.
                boolean side = kind.equals("wartungsraum") || kind.equals("werkstatt")
                        || kind.equals("lagerhalle");
                // Random signs are drawn only for side kinds and once per candidate tried, so the
                // number of draws depends on how many nodes are rejected.
                P pos = side
                        ? new P(base.x() + (rng.nextBoolean() ? 1 : -1) * (w / 2.0 + 9),
                                base.z() + (rng.nextBoolean() ? 1 : -1) * (d / 2.0 + 9))
                        : base;
                // The required centre spacing to every existing room is 60 units for maintenance
                // rooms and 70 for all others; if no node qualifies, that spec is silently
                // dropped.
                double need = kind.equals("wartungsraum") ? 60 : 70;
                if (rooms.stream().allMatch(r -> Math.hypot(r.x() - pos.x(), r.z() - pos.z()) > need)) {
                    rooms.add(new Room(kind, pos.x(), pos.z(), w, d));
                    break;
                }
            }
        }
        // Geheimraeume an bis zu 4 Nebenstrecken, seitlich zur Kanalachse versetzt.
        List<Secret> secrets = new ArrayList<>();
        List<Edge> side = new ArrayList<>();
        for (Edge e : edges) if (e.size() == Size.BRANCH) side.add(e);
        Collections.shuffle(side, rng);
        // Up to four shuffled BRANCH edges receive a secret room each.
        for (Edge e : side.subList(0, Math.min(4, side.size()))) {
            // At the middle sample, the chord over up to two samples on either side gives the edge
            // direction; its unit normal, taken 22 units out, places a 9 by 7 room whose door is
            // the axis point itself.
            int at = e.path().size() / 2;
            P dir = e.path().get(Math.min(e.path().size() - 1, at + 2))
                    .minus(e.path().get(Math.max(0, at - 2))).unit().normal();
            P center = e.path().get(at).plus(dir.times(22));
            secrets.add(new Secret(center.x(), center.z(), 9, 7, e.path().get(at)));
        }
        // Einstuerze an bis zu zwei zufaelligen Strecken.
        List<P> collapses = new ArrayList<>();
        List<Edge> shuffled = new ArrayList<>(edges);
        Collections.shuffle(shuffled, rng);
        for (Edge e : shuffled.subList(0, Math.min(2, shuffled.size()))) {
            // A collapse lies at the sample one third of the way along the path samples of each of
            // up to two shuffled edges.
            collapses.add(e.path().get(e.path().size() / 3));
        }
        // Korridore: Versorgungsraeume -> naechster anderer Raum.
        List<P[]> corridors = new ArrayList<>();
        // Only maintenance rooms, workshops and storage halls start corridors, each towards the
        // nearest other room held in far, and only if that room is under 320 units away.
        for (Room r : rooms) {
            if (!r.kind().equals("wartungsraum") && !r.kind().equals("werkstatt")
                    && !r.kind().equals("lagerhalle")) continue;
            Room far = null;
            for (Room o : rooms) {
                if (o == r) continue;
                if (far == null || Math.hypot(o.x() - r.x(), o.z() - r.z())
                        < Math.hypot(far.x() - r.x(), far.z() - r.z())) far = o;
            }
            if (far != null && Math.hypot(far.x() - r.x(), far.z() - r.z()) < 320) {
                // The corridor first runs along z at the room's x, then along x at the target's z.
                corridors.add(new P[]{new P(r.x(), r.z()),
                        new P(r.x(), far.z()), new P(far.x(), far.z())});
            }
        }
        // Hausanschlussleitungen: jeder Kellerzugang zum naechsten Kanalpunkt.
        List<P[]> houseLinks = new ArrayList<>();
        for (V5TownPlan.Lot lot : lots) {
            // The door point is the lot centre moved half the lot size in the facing direction,
            // that is, the midpoint of the facing edge: a lot with x0 10 and w 8 facing E gives x
            // 18.
            P doorStreet = new P(lot.x0() + lot.w() / 2.0 + lot.facing().dx * lot.w() / 2.0,
                    lot.z0() + lot.h() / 2.0 + lot.facing().dz * lot.h() / 2.0);
            P anchor = null;
            // Only edge samples closer than 40 units can anchor a link, and only every fourth
            // sample is tested; lots with no such sample get no house link.
            double bestDist = 40;
            for (Edge e : edges) {
                for (int i = 0; i < e.path().size(); i += 4) {
                    double d = e.path().get(i).dist(doorStreet);
                    if (d < bestDist) {
                        bestDist = d;
                        anchor = e.path().get(i);
                    }
                }
            }
            if (anchor != null) houseLinks.add(new P[]{doorStreet, anchor});
        }
        // The results are returned as unmodifiable copies, with plant stored as plantInlet.
        return new Network(List.copyOf(nodes), List.copyOf(edges), root, Map.copyOf(flowTo),
                List.copyOf(manholes), List.copyOf(rooms), List.copyOf(secrets),
                List.copyOf(collapses), List.copyOf(corridors), List.copyOf(houseLinks), plant);
    }

    /** Enden von Landstrassen/Ausfahrten, hinter denen weder Strasse noch Platz liegt (Stadttore). */
    public static List<P> gateEnds(List<V5Street> streets, V5Raster raster) {
        List<P> ends = new ArrayList<>();
        for (V5Street s : streets) {
            // Only streets whose id starts with these two prefixes can yield gates.
            if (!s.id().startsWith("landstrasse-") && !s.id().startsWith("ausfahrt-")) continue;
            if (s.size() < 2) continue;
            for (int end : new int[]{0, s.size() - 1}) {
                // The direction points from the sample three in from the end towards the end, and
                // the probe cell lies 3 units beyond the end along it.
                int at = end == 0 ? Math.min(s.size() - 1, 3) : Math.max(0, s.size() - 4);
                double dx = s.x(end) - s.x(at), dz = s.z(end) - s.z(at);
                double len = Math.hypot(dx, dz);
                if (len < 1e-6) continue;
                int gx = (int) Math.floor(s.x(end) + dx / len * 3);
                int gz = (int) Math.floor(s.z(end) + dz / len * 3);
                // A probe outside the raster, or in a cell that is neither street nor plaza, marks
                // the end as a gate; cells are indexed row-major as gx + gz * width.
                if (gx < 0 || gz < 0 || gx >= raster.width || gz >= raster.height
                        || !raster.street(gx + gz * raster.width) && !raster.plaza[gx + gz * raster.width]) {
                    ends.add(s.point(end)); // dahinter liegt freies Land: Tor
                }
            }
        }
        return ends;
    }

    /**
     * Sums the segment lengths and gives 0 for paths with fewer than two points.
     */
    static double pathLength(List<P> path) {
        double len = 0;
        for (int i = 1; i < path.size(); i++) len += path.get(i).dist(path.get(i - 1));
        return len;
    }

    /** Sektion einer Strassenachse zwischen zwei Kurvenlaengen (inkl. Endpunkten). */
    static List<P> slice(V5Street s, double fromArc, double toArc) {
        List<P> out = new ArrayList<>();
        // The slice includes the samples from the index of fromArc through the index of toArc;
        // when fromArc exceeds toArc, the loop adds nothing.
        for (int i = s.indexAt(fromArc); i <= s.indexAt(toArc) && i < s.size(); i++) {
            out.add(s.point(i));
        }
        // The result always has at least two points, though both may be the same sample when the
        // two arcs map to one index.
        if (out.size() < 2) {
            out.add(s.point(s.indexAt(fromArc)));
            out.add(s.point(s.indexAt(toArc)));
        }
        return out;
    }
}

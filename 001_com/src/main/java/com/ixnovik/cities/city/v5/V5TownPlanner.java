/*
 * Builds a seeded town plan. It fits a footprint form to the size limits or to a fixed Frame, then
 * lays out the node roundabout and plaza, the main arms, a stepped ring road, cross streets and
 * exits, and rasterises them. It then places special buildings, frontage lots, gap fillers, scenes
 * and a sewer network. A fresh Run holds all state; its steps share the raster and the W*H masks,
 * and each street added after the first rasterisation triggers a raster rebuild. Every random draw
 * comes from one Random built from the seed, so plan() must keep its call order for a seed to
 * reproduce its town. In frame mode the body is a square aligned to the gate centres, fixed lots
 * are placed verbatim, and requireFrameIntegrity checks the result.
 */
package com.ixnovik.cities.city.v5;

import com.ixnovik.cities.city.v5.V5TownPlan.Side;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

/** Plans one town from a seed: footprint polygon, streets, lots, fillers
 *  and scene anchors. */
public final class V5TownPlanner {
    public static final int ARM = 300;
    /**
     * Default building band in cells when no frame is given. zone() and free(..., true) accept
     * ground up to this far outside the body, which itself starts 200 cells in from the plan edge
     * in that mode.
     */
    public static final int OUTER_BAND = 86;
    /**
     * fillDeepBlocks keeps adding splitting streets while the deepest body cell lies at least this
     * far from any road or plaza cell.
     */
    public static final double MAX_STREET_DISTANCE = 82.0;
    /**
     * Minimum distance between the centres of two lots with the same building id; farFromSame
     * enforces it during frontage placement.
     */
    public static final double REPEAT_DISTANCE = 170.0;
    static final int NODE_RING = 15;
    static final int NODE_ISLAND = 9;

    /** Maximum number of fillers of each kind per town. */
    private static final Map<String, Integer> FILLER_CAP = Map.ofEntries(
            Map.entry("basketball", 2),
            Map.entry("spielplatz", 3), Map.entry("markt", 1), Map.entry("parkplatz", 4),
            Map.entry("kleingarten", 3), Map.entry("brache", 3),
            Map.entry("baustelle", 2), Map.entry("camp", 2),
            Map.entry("lager", 3), Map.entry("schrott", 2),
            Map.entry("garten_klein", 3), Map.entry("bushalt", 2));

    /**
     * Only static members are public; all planning state lives in a per-call Run.
     */
    private V5TownPlanner() {}

    /** Fixed outer frame of a town: size, building band, gate centres per
     *  side and lots that are placed verbatim. */
    public record Frame(int width, int depth, int outerBand,
                        Map<Side, Integer> gateCenters,
                        List<FixedLot> fixedLots) {
        /**
         * Map.copyOf and List.copyOf reject null collections and null entries, so a Frame needs a
         * non-null gate map and lot list, and later changes to the caller's collections do not
         * reach it.
         */
        public Frame {
            gateCenters = Map.copyOf(gateCenters);
            fixedLots = List.copyOf(fixedLots);
        }
    }

    /**
     * Coordinates are plan cells. (x0, z0) is the minimum corner, w runs along x and h along z,
     * and facing is the side the front looks towards; placeFixedLots walks from that front to find
     * a road.
     */
    public record FixedLot(String id, int x0, int z0, int w, int h,
                           Side facing) {}

    /**
     * With a non-null frame, plan() ignores form, maxWidth and maxDepth and uses the frame size.
     * traderId, hospitalId and plantId may be null or absent from the catalog, and then that
     * building is skipped.
     */
    public record Request(long seed, V5TownPlan.Form form, int maxWidth,
                          int maxDepth, Set<Side> gates,
                          List<V5TownPlan.Footprint> catalog,
                          String traderId, String hospitalId,
                          String plantId, Frame frame) {
        public Request {
            // Only gates is checked for null here; List.copyOf makes catalog fail on null as well,
            // while frame and the building ids may stay null.
            Objects.requireNonNull(gates, "gateway sides");
            catalog = List.copyOf(catalog);
        }

        /** A run without a frame. */
        public Request(long seed, V5TownPlan.Form form, int maxWidth,
                       int maxDepth, Set<Side> gates,
                       List<V5TownPlan.Footprint> catalog,
                       String traderId, String hospitalId,
                       String plantId) {
            // A null frame makes plan() choose or check the form against maxWidth and maxDepth,
            // using a 200-cell margin on each side.
            this(seed, form, maxWidth, maxDepth, gates, catalog,
                    traderId, hospitalId, plantId, null);
        }
    }

    /** Checks that every gate has its exact 3-7-3 terminal (walk, road,
     *  walk) free of lots, and that fixed lots stay untouched by ground,
     *  other lots and fillers. */
    static void requireFrameIntegrity(V5TownPlan plan, Frame frame) {
        // Walk, road, street, plaza, gravel and island flags are read from the plan's final
        // raster, so the check sees every street added during planning.
        V5Raster raster = plan.raster();
        for (Map.Entry<Side, Integer> gate : frame.gateCenters().entrySet()) {
            Side side = gate.getKey();
            // Each terminal is 16 rows deep from the plan edge and 13 cells across, centred on the
            // gate: across runs from centre-6 to centre+6. For example, an N gate at 100 covers x
            // 94..106 and z 0..15.
            for (int row = 0; row < 16; row++) {
                for (int lat = 0; lat < 13; lat++) {
                    int across = gate.getValue() - 6 + lat;
                    // Rows count inward from the gate's edge, so S and E terminals are measured
                    // back from the far edge of the plan.
                    int x = switch (side) {
                        case N, S -> across;
                        case W -> row;
                        case E -> plan.width() - 1 - row;
                    };
                    int z = switch (side) {
                        case N -> row;
                        case S -> plan.height() - 1 - row;
                        case W, E -> across;
                    };
                    if (!raster.inside(x, z))
                        throw new IllegalStateException("Gateway terminal " + side + " leaves the plane");
                    int idx = raster.index(x, z);
                    // Laterals 0-2 and 10-12 are the verges and 3-9 the carriageway. A verge cell
                    // must be walkway and not road, and a middle cell must be road.
                    boolean verge = lat < 3 || lat >= 10;
                    if (verge ? !raster.walk[idx] || raster.road[idx] : !raster.road[idx])
                        throw new IllegalStateException("Town road misses the exact 3-7-3 terminal " + side
                                + " at row " + row + " lateral " + lat);
                    // Any lot, fixed or planned, covering a terminal cell fails, using the same
                    // half-open cell ranges as the lot rectangles.
                    for (V5TownPlan.Lot lot : plan.lots())
                        if (x >= lot.x0() && x < lot.x0() + lot.w()
                                && z >= lot.z0() && z < lot.z0() + lot.h())
                            throw new IllegalStateException("Lot " + lot.buildingId()
                                    + " blocks the terminal " + side);
                }
            }
        }
        // The fixed lot's own cells must carry no street, plaza, gravel or island.
        for (FixedLot lot : frame.fixedLots()) {
            for (int z = lot.z0(); z < lot.z0() + lot.h(); z++)
                for (int x = lot.x0(); x < lot.x0() + lot.w(); x++) {
                    if (!raster.inside(x, z))
                        throw new IllegalStateException("Fixed lot " + lot.id() + " leaves the plane");
                    int idx = raster.index(x, z);
                    if (raster.street(idx) || raster.plaza[idx] || raster.gravel[idx] || raster.island[idx])
                        throw new IllegalStateException("Town ground runs through the fixed lot " + lot.id()
                                + " at " + x + "," + z);
                }
            for (V5TownPlan.Lot other : plan.lots()) {
                // Lots with the fixed lot's id are skipped, which covers the copy that
                // placeFixedLots added. The half-open overlap test lets lots touch edges without
                // failing.
                if (other.buildingId().equals(lot.id())
                        || other.x0() >= lot.x0() + lot.w() || lot.x0() >= other.x0() + other.w()
                        || other.z0() >= lot.z0() + lot.h() || lot.z0() >= other.z0() + other.h())
                    continue;
                throw new IllegalStateException("Lot " + other.buildingId() + " overlaps the fixed lot " + lot.id());
            }
            // Fillers may touch the lot but not overlap it; the forecourt filler starts just
            // outside the front face and so passes.
            for (V5TownPlan.Filler filler : plan.fillers())
                if (filler.x0() < lot.x0() + lot.w() && lot.x0() < filler.x0() + filler.w()
                        && filler.z0() < lot.z0() + lot.h() && lot.z0() < filler.z0() + filler.h())
                    throw new IllegalStateException("Filler " + filler.kind() + " overlaps the fixed lot " + lot.id());
        }
    }

    /** Minimum body (plan without the outer band) a form needs. */
    static int[] minimumBody(V5TownPlan.Form f) {
        // Values are {width, depth} in body cells. They equal the smallest sizes design() draws
        // for each form before clamping; for example, L draws width 600..680 and depth 520..600.
        return switch (f) {
            case QUADRAT -> new int[] {300, 300};
            case L -> new int[] {600, 520};
            case T -> new int[] {680, 520};
            case BAND -> new int[] {820, 270};
            case U -> new int[] {830, 560};
            case KREUZ -> new int[] {760, 760};
        };
    }

    /** An arterial: the line at {@code fixed} on the other axis, running
     *  from {@code a0} to {@code a1} along {@code axis}. */
    private record Arm(char axis, double fixed, double a0, double a1) {}

    /** One design: footprint polygon, node and arms in body coordinates. */
    private record Design(List<V5Geometry.P> poly, V5Geometry.P node,
                          List<Arm> arms) {}

    /**
     * A new Run per call means no state carries over between calls; the planner's own draws depend
     * only on the request's seed.
     */
    public static V5TownPlan plan(Request rq) {
        return new Run(rq).plan();
    }

    /** Seeded design for one form. {@code maxW}/{@code maxD} are the body
     *  limits (outer band already subtracted). */
    static Design design(V5TownPlan.Form form, Random rng, int maxW, int maxD) {
        // Width of every wing or bar of a footprint; all non-square forms are built from 300-wide
        // strips.
        final int BODY = 300;
        switch (form) {
            case QUADRAT -> {
                // Side length is 300..330 clamped to the smaller limit; plan() raises both limits
                // to at least 300, so s is never below 300 on that path.
                int s = Math.min(Math.min(maxW, maxD), BODY + rng.nextInt(31));
                List<V5Geometry.P> poly = List.of(
                        new V5Geometry.P(0, 0), new V5Geometry.P(s, 0),
                        new V5Geometry.P(s, s), new V5Geometry.P(0, s));
                V5Geometry.P node = new V5Geometry.P(s / 2.0, s / 2.0);
                // Each arm starts at the node's coordinate and runs to one edge midpoint: east,
                // west, south and north in that order.
                return new Design(poly, node, List.of(
                        new Arm('x', s / 2.0, s / 2.0, s),
                        new Arm('x', s / 2.0, s / 2.0, 0),
                        new Arm('z', s / 2.0, s / 2.0, s),
                        new Arm('z', s / 2.0, s / 2.0, 0)));
            }
            case L -> {
                // Example: W=640, Dp=560 gives a 640x300 top bar plus a 300-wide leg down to
                // z=560. The node sits at the corner square's centre (150,150), with one arm east
                // along the bar and one south down the leg.
                int W = Math.min(maxW, 600 + rng.nextInt(81));
                int Dp = Math.min(maxD, 520 + rng.nextInt(81));
                List<V5Geometry.P> poly = List.of(
                        new V5Geometry.P(0, 0), new V5Geometry.P(W, 0),
                        new V5Geometry.P(W, BODY), new V5Geometry.P(BODY, BODY),
                        new V5Geometry.P(BODY, Dp), new V5Geometry.P(0, Dp));
                V5Geometry.P node = new V5Geometry.P(BODY / 2.0, BODY / 2.0);
                return new Design(poly, node, List.of(
                        new Arm('x', BODY / 2.0, BODY / 2.0, W),
                        new Arm('z', BODY / 2.0, BODY / 2.0, Dp)));
            }
            case T -> {
                int W = Math.min(maxW, 680 + rng.nextInt(81));
                int Dp = Math.min(maxD, 520 + rng.nextInt(81));
                // The stem's centre is jittered by -60..+60 around mid-width; the 300-wide stem
                // hangs below the 300-deep bar and carries the south arm.
                double nx = W / 2.0 + rng.nextInt(121) - 60.0;
                List<V5Geometry.P> poly = List.of(
                        new V5Geometry.P(0, 0), new V5Geometry.P(W, 0),
                        new V5Geometry.P(W, BODY),
                        new V5Geometry.P(nx + BODY / 2.0, BODY),
                        new V5Geometry.P(nx + BODY / 2.0, Dp),
                        new V5Geometry.P(nx - BODY / 2.0, Dp),
                        new V5Geometry.P(nx - BODY / 2.0, BODY),
                        new V5Geometry.P(0, BODY));
                V5Geometry.P node = new V5Geometry.P(nx, BODY / 2.0);
                return new Design(poly, node, List.of(
                        new Arm('x', BODY / 2.0, nx, W),
                        new Arm('x', BODY / 2.0, nx, 0),
                        new Arm('z', nx, BODY / 2.0, Dp)));
            }
            case BAND -> {
                int W = Math.min(maxW, 820 + rng.nextInt(81));
                // Depth is drawn from 270..300 and the node may sit up to 80 cells off mid-width;
                // only east and west arms exist, so the plaza later takes the north side.
                int Dp = 270 + rng.nextInt(31);
                double nx = W / 2.0 + rng.nextInt(161) - 80.0;
                List<V5Geometry.P> poly = List.of(
                        new V5Geometry.P(0, 0), new V5Geometry.P(W, 0),
                        new V5Geometry.P(W, Dp), new V5Geometry.P(0, Dp));
                V5Geometry.P node = new V5Geometry.P(nx, Dp / 2.0);
                return new Design(poly, node, List.of(
                        new Arm('x', Dp / 2.0, nx, W),
                        new Arm('x', Dp / 2.0, nx, 0)));
            }
            case U -> {
                // The width is 830..870 and the chin 270..310. Two 300-wide prongs rise from z=0
                // to the chin and are joined by a base running from the chin down to Dp.
                int W = Math.min(maxW, 2 * BODY + 230 + rng.nextInt(41));
                int Dp = Math.min(maxD, 560 + rng.nextInt(61));
                int chin = 270 + rng.nextInt(41);
                List<V5Geometry.P> poly = List.of(
                        new V5Geometry.P(0, 0), new V5Geometry.P(BODY, 0),
                        new V5Geometry.P(BODY, chin),
                        new V5Geometry.P(W - BODY, chin),
                        new V5Geometry.P(W - BODY, 0),
                        new V5Geometry.P(W, 0), new V5Geometry.P(W, Dp),
                        new V5Geometry.P(0, Dp));
                // The node sits mid-width in the middle of the base. Both prong arms run from the
                // base line up to z=0 at the prong centres, so fromNode() is false for them.
                V5Geometry.P node = new V5Geometry.P(W / 2.0, (chin + Dp) / 2.0);
                return new Design(poly, node, List.of(
                        new Arm('x', node.z(), W / 2.0, 0),
                        new Arm('x', node.z(), W / 2.0, W),
                        new Arm('z', BODY / 2.0, node.z(), 0),
                        new Arm('z', W - BODY / 2.0, node.z(), 0)));
            }
            case KREUZ -> {
                // The side is 760..820. e is the length of each cross arm beyond the centre
                // square; for example, S=780 gives e=240, so the bars span 240..540 on each axis.
                int S = Math.min(Math.min(maxW, maxD), 760 + rng.nextInt(61));
                double e = (S - BODY) / 2.0;
                List<V5Geometry.P> poly = List.of(
                        new V5Geometry.P(e, 0), new V5Geometry.P(e + BODY, 0),
                        new V5Geometry.P(e + BODY, e), new V5Geometry.P(S, e),
                        new V5Geometry.P(S, e + BODY),
                        new V5Geometry.P(e + BODY, e + BODY),
                        new V5Geometry.P(e + BODY, S), new V5Geometry.P(e, S),
                        new V5Geometry.P(e, e + BODY), new V5Geometry.P(0, e + BODY),
                        new V5Geometry.P(0, e), new V5Geometry.P(e, e));
                V5Geometry.P node = new V5Geometry.P(S / 2.0, S / 2.0);
                return new Design(poly, node, List.of(
                        new Arm('x', S / 2.0, S / 2.0, S),
                        new Arm('x', S / 2.0, S / 2.0, 0),
                        new Arm('z', S / 2.0, S / 2.0, S),
                        new Arm('z', S / 2.0, S / 2.0, 0)));
            }
        }
        // Reached only for a form that none of the cases above handles.
        throw new IllegalArgumentException("Unknown town form " + form);
    }

    /** Per-run state; the steps run in a fixed order so the rng stream,
     *  and with it every seed's town, stays the same. */
    private static final class Run {
        final Request rq;
        final Random rng;
        V5TownPlan.Form form;
        /**
         * Plan size in cells; every mask in this run is a W*H array indexed x + z*W.
         */
        int W, H;
        /**
         * Margin between the plan edge and the body: the frame's outer band, otherwise 200.
         * Polygon, node and plan positions are body coordinates plus M.
         */
        int M;
        /**
         * Footprint polygon in plan coordinates. buildPerimeter copies it before shifting
         * vertices, so this list keeps the unstepped shape that cornerParcels and reserveAnger
         * read.
         */
        List<V5Geometry.P> poly;
        V5Geometry.P node;
        /**
         * Arms stay in body coordinates; every user adds M, and fromNode subtracts M from the
         * node.
         */
        List<Arm> arms;
        /**
         * Fillet radius per polygon vertex. buildPerimeter rounds the ring with it, and
         * cornerParcels uses it to place and size the corner parcels.
         */
        double[] radii;
        boolean[] conv;

        final List<V5Street> streets = new ArrayList<>();
        final List<V5TownPlan.Roundabout> roundabouts = new ArrayList<>();
        final List<V5TownPlan.Plaza> plazas = new ArrayList<>();
        final List<double[]> bulbs = new ArrayList<>();
        /**
         * The first arms.size() entries line up with arms by index, including split stubs, because
         * buildCrosses takes mains.get(i) for mainLines entry i. Gate roads are appended after
         * them.
         */
        final List<V5Street> mains = new ArrayList<>();
        /**
         * Cross streets, fixed-lot access streets and block-splitting streets; each of them later
         * gets frontage lots and gap fillers on both sides.
         */
        final List<V5Street> crosses = new ArrayList<>();
        V5Street ring;
        V5Raster raster;

        /**
         * Cells inside the ring road, from polygonMask; zone() calls these inner.
         */
        boolean[] body;
        /**
         * Street and gravel cells grown by V5Grid.dilate with radius 1. free() rejects any
         * footprint cell in it, so lots keep off the roadway.
         */
        boolean[] block;
        /**
         * Cells taken by lots, fillers and their padding; free() tests it over the padded
         * rectangle.
         */
        boolean[] occ;
        /**
         * Parcel and anger ground. zone() returns null here and free() rejects it, so nothing else
         * is placed on it.
         */
        boolean[] reserved;
        boolean[] industry;
        /**
         * Body grown by 92 cells; set only just before scenesAndPaths, which with yards() is its
         * only reader.
         */
        boolean[] cityArea;
        final List<V5TownPlan.Lot> lots = new ArrayList<>();
        final List<V5TownPlan.Filler> fillers = new ArrayList<>();
        final List<V5TownPlan.Parcel> parcels = new ArrayList<>();
        final List<V5TownPlan.Scene> scenes = new ArrayList<>();
        final List<List<V5Geometry.P>> paths = new ArrayList<>();

        /**
         * Lots placed per footprint id; frontage() compares it with each footprint's cap.
         */
        final Map<String, Integer> count = new HashMap<>();
        /**
         * LinkedHashMap keeps catalog order; for a duplicated id the later footprint replaces the
         * earlier one.
         */
        final Map<String, V5TownPlan.Footprint> byId = new LinkedHashMap<>();
        V5TownPlan.Plaza plaza;

        Run(Request rq) {
            this.rq = rq;
            // The seed is mixed with a fixed multiply and add, wrapping on overflow, before it
            // seeds Random; every draw in the run, including the sewer's seed, comes from this one
            // generator.
            this.rng = new Random(rq.seed() * 0x9E3779B97F4A7C15L + 0x5DEECE66DL);
            for (V5TownPlan.Footprint f : rq.catalog()) byId.put(f.id(), f);
        }

        /** Building band around the body: the frame's outer band, otherwise
         *  [OUTER_BAND]. */
        int band = OUTER_BAND;
        Frame frame;

        /**
         * Access point of the plant, set by placePlant or placePlantInCorner; it stays null when
         * no plant fits. waterworksCorner and V5Sewer.plan both receive it.
         */
        V5Geometry.P plantGate;
        static final double YARD_CLEAR = 8;

        /** Set when the frame node had to be moved off the gate lines to a
         *  spot found by {@link #routedNode}. */
        boolean yardRouted;

        V5TownPlan plan() {
            // In frame mode the frame's outer band serves as both margin and band, so lots may
            // reach the plan edge; without a frame the margin is 200 and the band 86.
            frame = rq.frame();
            M = frame != null ? frame.outerBand() : 200;
            band = frame != null ? frame.outerBand() : OUTER_BAND;
            // Space for the body. For example, maxWidth 1100 without a frame leaves innerW = 1100
            // - 400 = 700.
            int innerW = (frame != null ? frame.width() : rq.maxWidth()) - 2 * M;
            int innerD = (frame != null ? frame.depth() : rq.maxDepth()) - 2 * M;
            form = rq.form();
            if (frame != null) {
                // A frame always gets a square body so that frameSquare can align its node with
                // the gate centres.
                form = V5TownPlan.Form.QUADRAT;
            } else if (form == null) {
                // Pick among the forms whose body fits.
                List<V5TownPlan.Form> fits = new ArrayList<>();
                // Example: innerW 700 and innerD 560 admit QUADRAT (300x300), L (600x520) and T
                // (680x520), but not BAND, U or KREUZ; one of the three is drawn uniformly.
                for (V5TownPlan.Form f : V5TownPlan.Form.values()) {
                    int[] mb = minimumBody(f);
                    if (mb[0] <= innerW && mb[1] <= innerD) fits.add(f);
                }
                form = fits.isEmpty() ? V5TownPlan.Form.QUADRAT
                        : fits.get(rng.nextInt(fits.size()));
            } else {
                int[] mb = minimumBody(form);
                // A requested form whose minimum body does not fit falls back to QUADRAT instead
                // of failing.
                if (mb[0] > innerW || mb[1] > innerD)
                    form = V5TownPlan.Form.QUADRAT;
            }
            Design design = frame != null
                    ? frameSquare(innerW, innerD)
                    : V5TownPlanner.design(form, rng,
                    Math.max(300, innerW), Math.max(300, innerD));
            // Plan size = body extent plus the band on each side; the
            // polygon is shifted by the band.
            double bx = 0, bz = 0;
            // Every design polygon starts at 0 on both axes, so the largest coordinates are the
            // body's extent.
            for (V5Geometry.P q : design.poly()) {
                bx = Math.max(bx, q.x());
                bz = Math.max(bz, q.z());
            }
            // With a frame the plan takes the frame size; otherwise it is the body extent plus the
            // margin on both sides, for example 330 + 400 = 730.
            W = frame != null ? frame.width() : (int) bx + 2 * M;
            H = frame != null ? frame.depth() : (int) bz + 2 * M;
            poly = new ArrayList<>();
            for (V5Geometry.P q : design.poly())
                poly.add(new V5Geometry.P(q.x() + M, q.z() + M));
            node = new V5Geometry.P(design.node().x() + M, design.node().z() + M);
            arms = design.arms();
            conv = V5Geometry.convex(poly);
            // Corner fillet radius: wider at convex corners.
            radii = new double[poly.size()];
            for (int i = 0; i < poly.size(); i++) {
                // Convex corners get radius 52, 60 or 68 and concave corners 26 or 32, one draw
                // per vertex in polygon order.
                radii[i] = conv[i] ? new int[] {52, 60, 68}[rng.nextInt(3)]
                        : new int[] {26, 32}[rng.nextInt(2)];
            }

            // Corner parcels are drawn now but reserved only after the block mask exists, so that
            // reservations skip street cells.
            List<V5TownPlan.Parcel> cornerParcels = cornerParcels();
            // The node roundabout and plaza go in first, so the plaza is already in the plaza list
            // for the first raster build.
            nodeAndPlaza();

            // Cross positions come before the main streets because buildMains and buildPerimeter
            // keep their curves straight at those positions.
            List<double[]> crossPositions = crossPositions();
            List<double[]> mainLines = mainLines();
            buildMains(mainLines, crossPositions);
            buildPerimeter(crossPositions);
            // Each point where a main street meets the ring gets a roundabout; intersections()
            // merges hits within 6 cells, so one crossing yields one roundabout.
            for (V5Street m : mains)
                for (V5Geometry.P p : intersections(m, ring)) {
                    roundabouts.add(new V5TownPlan.Roundabout(p.x(), p.z(), 7.0, false));
                    streets.add(new V5Street("kreisel", V5Street.Kind.ROUNDABOUT,
                            V5Geometry.circle(p.x(), p.z(), 11.0), true));
                }
            // Cross streets need the finished ring, since they run from one ring point to another.
            buildCrosses(crossPositions, mainLines);

            // First rasterisation; body, block and all placement below read this raster or its
            // rebuilds.
            raster = V5Raster.build(W, H, streets, roundabouts, plazas, bulbs);

            // fillDeepBlocks needs body and may add streets, so block is only built afterwards
            // from the final street set.
            body = polygonMask(ring);
            fillDeepBlocks();
            block = V5Grid.dilate(streetMask(), W, H, 1);
            occ = new boolean[W * H];
            reserved = new boolean[W * H];
            industry = new boolean[W * H];
            // Needs the block mask; reserved ground never includes cells next to streets.
            reserveParcels(cornerParcels);
            if (form == V5TownPlan.Form.U) reserveAnger();
            // Industry depends on the body and on main streets ending at the plan edge, so it
            // follows both.
            industryZone();

            // Frame runs place fixed lots first so that their occupancy and access streets
            // constrain the plant and waterworks.
            if (frame != null) {
                placeFixedLots();
                placePlantInCorner();
                waterworksCorner();
            } else {
                placeTrader();
                placePlant();
                placeWaterworks();
            }
            // The hospital goes before general frontage so it has first pick. It uses only
            // inner-zone spots on ring side +1, starting at a random distance along the ring.
            if (rq.hospitalId() != null && byId.containsKey(rq.hospitalId())) {
                frontage(ring, 1, p -> "inner".equals(zone(p)) ? "inner" : null,
                        rng.nextDouble() * ring.length(),
                        List.of(rq.hospitalId()), 2, 3, 2, 5);
            }

            // Frontage order: main streets, then cross streets, then both ring sides. Later
            // streets only get what earlier ones leave free.
            for (V5Street m : mains)
                for (int side : new int[] {-1, 1})
                    frontage(m, side, this::zone, 0, null, 2, 3, 2, 5);
            for (V5Street c : crosses)
                for (int side : new int[] {-1, 1})
                    frontage(c, side, this::zone, 0, null, 2, 3, 2, 5);
            // The ring sides use different ranges: side +1 uses gap 2-4 and step 2-6, side -1 uses
            // gap 2-5 and step 3-9.
            frontage(ring, +1, this::zone, 0, null, 2, 4, 2, 6);
            frontage(ring, -1, this::zone, 0, null, 2, 5, 3, 9);

            List<V5Street> allStreets = new ArrayList<>(mains);
            allStreets.addAll(crosses);
            allStreets.add(ring);
            // Gap fillers run after every lot so they only take strips the lots left free.
            for (V5Street s : allStreets)
                for (int side : new int[] {-1, 1}) fillGaps(s, side);

            cityArea = V5Grid.dilate(body, W, H, 92);
            scenesAndPaths();

            // The sewer receives its own seed drawn last, after all planning draws.
            V5Sewer.Network net = V5Sewer.plan(streets, raster, roundabouts,
                    lots, plantGate, rng.nextLong());

            V5TownPlan p0 = new V5TownPlan(
                    rq.seed(), form, W, H,
                    node, plaza, ring == null ? List.of() : points(ring),
                    streets, roundabouts, parcels, lots, fillers, scenes, paths,
                    raster, net);
            // Frame runs are checked on the finished plan; a violation throws instead of returning
            // a plan.
            if (frame != null) V5TownPlanner.requireFrameIntegrity(p0, frame);
            return p0;
        }

        // =================================================================
        // Street network
        // =================================================================

        /** Square body for a frame, with the node on the gate lines where
         *  possible, otherwise shifted off them. */
        Design frameSquare(int innerW, int innerD) {
            // The body is the largest square both inner dimensions allow.
            int s = Math.min(innerW, innerD);
            List<V5Geometry.P> poly = List.of(
                    new V5Geometry.P(0, 0), new V5Geometry.P(s, 0),
                    new V5Geometry.P(s, s), new V5Geometry.P(0, s));
            double nx = s / 2.0, nz = s / 2.0;
            // An N or S gate fixes the node's x and a W or E gate fixes its z, at the gate's cell
            // centre in body coordinates. For example, gate 250 with M 40 gives 210.5.
            if (frame.gateCenters().containsKey(Side.N))
                nx = frame.gateCenters().get(Side.N) + 0.5 - M;
            else if (frame.gateCenters().containsKey(Side.S))
                nx = frame.gateCenters().get(Side.S) + 0.5 - M;
            if (frame.gateCenters().containsKey(Side.W))
                nz = frame.gateCenters().get(Side.W) + 0.5 - M;
            else if (frame.gateCenters().containsKey(Side.E))
                nz = frame.gateCenters().get(Side.E) + 0.5 - M;
            // Four axis shifts of 24..32 cells, tried in random order, keep the node off the gate
            // lines when those lines meet fixed lots.
            int hingeOff = 24 + rng.nextInt(9);
            List<int[]> offs = new ArrayList<>(List.of(
                    new int[] {hingeOff, 0}, new int[] {-hingeOff, 0},
                    new int[] {0, hingeOff}, new int[] {0, -hingeOff}));
            Collections.shuffle(offs, rng);
            // The unshifted node is the last resort.
            offs.add(new int[] {0, 0});
            for (int[] o : offs) {
                // Candidates are clamped into the middle 40% of the square (0.3s to 0.7s) on each
                // axis.
                double cx = Math.max(s * 0.3, Math.min(s * 0.7, nx + o[0]));
                double cz = Math.max(s * 0.3, Math.min(s * 0.7, nz + o[1]));
                boolean grid = straightRoadThroughYard(cx + M, cz + M, nx + M, nz + M);
                // Only the unshifted last resort triggers the wider routedNode search; on success
                // yardRouted makes buildMains bend or split arms around fixed lots.
                if (grid && o[0] == 0 && o[1] == 0) {
                    double[] routed = routedNode(nx, nz, s);
                    if (routed != null) {
                        nx = routed[0]; nz = routed[1];
                        yardRouted = true;
                        break;
                    }
                }
                // A shifted node is taken when its lines are clear. The unshifted node is taken
                // even when blocked, if routing found nothing.
                if ((!grid && frameNodeClear(cx + M, cz + M, nx + M, nz + M))
                        || (o[0] == 0 && o[1] == 0)) {
                    nx = cx; nz = cz;
                    break;
                }
            }
            V5Geometry.P node = new V5Geometry.P(nx, nz);
            return new Design(poly, node, List.of(
                    new Arm('x', nz, nx, s), new Arm('x', nz, nx, 0),
                    new Arm('z', nx, nz, s), new Arm('z', nx, nz, 0)));
        }

        /** True when a node at (bx,bz) is close to a fixed lot, or a straight
         *  gate line would run through one. */
        boolean straightRoadThroughYard(double bx, double bz, double gateX, double gateZ) {
            // A node within 20 cells of a fixed lot counts as blocked.
            if (fixedLotDistance(bx, bz) < 20) return true;
            for (FixedLot lot : frame.fixedLots()) {
                // When the node sits on a gate line, any lot whose range overlaps the 13-cell band
                // from floor(gate)-6 to floor(gate)+6 blocks it, wherever along the line the lot
                // lies.
                if (Math.abs(bx - gateX) < 1 && lot.x0() < Math.floor(gateX) + 7
                        && Math.floor(gateX) - 6 < lot.x0() + lot.w()) return true;
                if (Math.abs(bz - gateZ) < 1 && lot.z0() < Math.floor(gateZ) + 7
                        && Math.floor(gateZ) - 6 < lot.z0() + lot.h()) return true;
            }
            return false;
        }

        /** Searches offsets around (nx,nz) for a node whose arms can reach
         *  the gates; returns the one with the fewest split arms and the
         *  smallest offset, or null. */
        double[] routedNode(double nx, double nz, int s) {
            // Offsets on each axis are 0 or ±24..±56.
            int[] radii = {0, 24, 32, 40, 48, 56};
            List<int[]> offs = new ArrayList<>();
            // Signs are skipped for zero radii and (0,0) is left out, giving 11 x 11 - 1 = 120
            // distinct offsets.
            for (int r1 : radii) for (int r2 : radii)
                for (int sx : new int[] {1, -1}) for (int sz : new int[] {1, -1}) {
                    if (r1 == 0 && sx < 0) continue;
                    if (r2 == 0 && sz < 0) continue;
                    if (r1 == 0 && r2 == 0) continue;
                    offs.add(new int[] {r1 * sx, r2 * sz});
                }
            // Only a strictly lower cost replaces the best, so the shuffle decides among ties.
            Collections.shuffle(offs, rng);
            double[] best = null;
            int bestCost = Integer.MAX_VALUE;
            for (int[] o : offs) {
                double cx = nx + o[0], cz = nz + o[1];
                if (cx < s * 0.3 || cx > s * 0.7
                        || cz < s * 0.3 || cz > s * 0.7) continue;
                int splits = splits(cx + M, cz + M, nx + M, nz + M, s);
                if (splits < 0) continue;
                // One split costs 1000, more than any offset sum (at most 112), so fewer splits
                // always win. For example, (56,56) with no split costs 112, beating (24,0) with
                // one split at 1024.
                int cost = splits * 1000 + Math.abs(o[0]) + Math.abs(o[1]);
                if (cost < bestCost) {
                    bestCost = cost;
                    best = new double[] {cx, cz};
                }
            }
            return best;
        }

        /** Number of arms that must be split to reach their gate from a
         *  candidate node, or -1 when the node is unusable. */
        int splits(double bx, double bz, double nx, double nz, int s) {
            // The same node clearance as frameNodeClear: 25 cells from fixed lots and at least one
            // free market quadrant.
            if (fixedLotDistance(bx, bz) < 25) return -1;
            if (marketQuadrants(bx, bz, nx, nz).isEmpty()) return -1;
            int splits = 0;
            // Four arms: plus and minus along x and along z from the candidate node.
            for (int sign : new int[] {1, -1}) for (char axis : new char[] {'x', 'z'}) {
                double along = axis == 'x' ? bx : bz;
                double across = axis == 'x' ? bz : bx;
                // along is the node's position on the arm axis, across the node line, and hAcross
                // the gate line the arm must reach.
                double hAcross = axis == 'x' ? nz : nx;
                double edge = sign > 0 ? (axis == 'x' ? frame.width() : frame.depth()) : 0;
                // gap is the distance from the node to the body edge and span the distance to the
                // plan edge. For example, s=400, M=40 and bx=250 give an east gap of 190.
                double gap = Math.abs((sign > 0 ? s + M : M) - along);
                double span = Math.abs(edge - along);
                // An arm that can bend costs nothing; otherwise it must be splittable, or the
                // whole node is rejected.
                if (curveRoom(axis, sign, along, across, hAcross, span, gap)) continue;
                if (!splitRoom(axis, sign, along, across, hAcross, span, gap)) return -1;
                splits++;
            }
            return splits;
        }

        /** Whether an arm can be split into a stub and a separate gate road
         *  without touching fixed lots. */
        boolean splitRoom(char axis, int sign, double along, double across, double hAcross,
                double span, double gap) {
            // The stub and the separate gate road run on parallel lines, which must be at least 36
            // cells apart.
            if (Math.abs(hAcross - across) < 36) return false;
            // mid is the body-edge point where buildMains ends the stub and starts the gate road.
            double mid = along + sign * gap;
            // At the body edge both the node line and the gate line must stay 20 cells from every
            // fixed lot.
            for (double safety : new double[] {across, hAcross}) {
                if (fixedLotDistance(axis == 'x' ? mid : safety,
                        axis == 'x' ? safety : mid) < 20) return false;
            }
            for (FixedLot lot : frame.fixedLots()) {
                double lAcross0 = axis == 'x' ? lot.z0() : lot.x0();
                double lAcross1 = lAcross0 + (axis == 'x' ? lot.h() : lot.w());
                double lA0 = axis == 'x' ? lot.x0() : lot.z0();
                double lA1 = lA0 + (axis == 'x' ? lot.w() : lot.h());
                // des0 and des1 are the distances from the node to the lot's near and far ends,
                // measured in the arm's direction.
                double des0 = sign > 0 ? lA0 - along : along - lA1;
                double des1 = sign > 0 ? lA1 - along : along - lA0;
                // A lot on the node line (padded by 8) within the stub's reach, up to gap + 20,
                // blocks the stub.
                if (lAcross0 - 8 < across && across < lAcross1 + 8
                        && des1 > 0 && des0 < gap + 12 + 8) return false;
                // A lot on the gate line that reaches past gap - 20 blocks the gate road.
                if (lAcross0 - 8 < hAcross && hAcross < lAcross1 + 8
                        && des1 > gap - 12 - 8) return false;
            }
            return true;
        }

        /** Whether an arm can bend from the node line to the gate line in a
         *  free stretch between the fixed lots. */
        boolean curveRoom(char axis, int sign, double along, double across, double hAcross,
                double span, double gap) {
            List<double[]> keeps = yardKeeps(axis, sign, along, across, hAcross);
            if (keeps == null) return false;
            // An arm already on its gate line needs no bend, so it works only when no lot forces a
            // keep.
            if (Math.abs(hAcross - across) < 1.0) return keeps.isEmpty();
            // Stay straight for the first 30 cells, from the body edge out to the plan edge, and
            // within 26 cells of the body edge.
            keeps.add(new double[] {0, 30});
            keeps.add(new double[] {gap, span});
            keeps.add(new double[] {gap - 26, gap + 26});
            // The bend needs a straight-free run of max(56, 1.8 x offset) plus 10. For example, an
            // offset of 40 needs 72 + 10 = 82 cells.
            double need = Math.max(56, 1.8 * Math.abs(hAcross - across));
            for (double[] fr : V5Geometry.freeIntervals(keeps, span))
                if (fr[1] - fr[0] >= need + 10) return true;
            return false;
        }

        /** Stretches along an arm where it must not bend because of fixed
         *  lots, or null when lots block both the node line and the gate
         *  line. */
        List<double[]> yardKeeps(char axis, int sign, double along, double across, double hAcross) {
            List<double[]> keeps = new ArrayList<>();
            for (FixedLot lot : frame.fixedLots()) {
                double lAcross0 = axis == 'x' ? lot.z0() : lot.x0();
                double lAcross1 = lAcross0 + (axis == 'x' ? lot.h() : lot.w());
                double lA0 = axis == 'x' ? lot.x0() : lot.z0();
                double lA1 = lA0 + (axis == 'x' ? lot.w() : lot.h());
                double des0 = sign > 0 ? lA0 - along : along - lA1;
                double des1 = sign > 0 ? lA1 - along : along - lA0;
                // Lots entirely behind the node do not matter for this arm.
                if (des1 < 0) continue;
                boolean onLine = lAcross0 - 8 < across && across < lAcross1 + 8;
                boolean atHinge = lAcross0 - 8 < hAcross && hAcross < lAcross1 + 8;
                // A lot touching or lying between the two lines fixes where the arm may bend. On
                // the node line the bend must come before it, on the gate line after it, and
                // between the lines never alongside it.
                if (lAcross0 - 8 < Math.max(across, hAcross)
                        && Math.min(across, hAcross) < lAcross1 + 8) {
                    // A lot on both lines leaves no place to bend.
                    if (onLine && atHinge) return null;
                    if (onLine) keeps.add(new double[] {des0 - 8, Double.MAX_VALUE});
                    else if (atHinge) keeps.add(new double[] {-Double.MAX_VALUE, des1 + 8});
                    else keeps.add(new double[] {des0 - 8, des1 + 8});
                }
            }
            return keeps;
        }

        boolean fixedLotIn(double x0, double z0, double x1, double z1, double pad) {
            if (frame == null) return false;
            for (FixedLot lot : frame.fixedLots())
                if (lot.x0() - pad < x1 && x0 < lot.x0() + lot.w() + pad
                        && lot.z0() - pad < z1 && z0 < lot.z0() + lot.h() + pad)
                    return true;
            return false;
        }

        /** Distance from a point to the nearest fixed lot (0 inside;
         *  Double.MAX_VALUE without a frame). */
        double fixedLotDistance(double x, double z) {
            double d = Double.MAX_VALUE;
            if (frame == null) return d;
            for (FixedLot lot : frame.fixedLots()) {
                // dx is zero when x lies within the lot's x range. For example, a lot spanning
                // 10..30 and x=35 give dx=5.
                double dx = Math.max(Math.max(lot.x0() - x, 0), x - (lot.x0() + lot.w()));
                double dz = Math.max(Math.max(lot.z0() - z, 0), z - (lot.z0() + lot.h()));
                d = Math.min(d, Math.hypot(dx, dz));
            }
            return d;
        }

        /** A shifted node is clear when it keeps away from fixed lots, the
         *  shifted arm lines cross no fixed lot and a market quadrant is
         *  free. */
        boolean frameNodeClear(double bx, double bz, double gateX, double gateZ) {
            // Uses the same 25-cell node clearance as splits().
            if (fixedLotDistance(bx, bz) < 25) return false;
            // A node shifted in x bends its north-south arms across the band between the two x
            // lines over the whole body height; any fixed lot in that band, padded by 3, rejects
            // the node. The z test mirrors it.
            if (Math.abs(bx - gateX) >= 1.0
                    && fixedLotIn(Math.min(bx, gateX) - 10, M - 10,
                            Math.max(bx, gateX) + 10, frame.depth() - M + 10, 3.0)) return false;
            if (Math.abs(bz - gateZ) >= 1.0
                    && fixedLotIn(M - 10, Math.min(bz, gateZ) - 10,
                            frame.width() - M + 10, Math.max(bz, gateZ) + 10, 3.0)) return false;
            return !marketQuadrants(bx, bz, gateX, gateZ).isEmpty();
        }

        /** Market square rectangles in the node's quadrants that are free of
         *  fixed lots; a shifted node only allows the quadrants facing away
         *  from the gate line. */
        List<int[]> marketQuadrants(double bx, double bz,
                double gateX, double gateZ) {
            List<int[]> free = new ArrayList<>();
            int cx = (int) Math.round(bx), cz = (int) Math.round(bz);
            for (int sx : new int[] {1, -1}) for (int sz : new int[] {1, -1}) {
                // For a node shifted off a gate line, only the quadrant on the shift side is
                // allowed; for example, bx > gateX permits only sx = +1.
                if (Math.abs(bx - gateX) >= 1.0 && Integer.signum((int) Math.signum(bx - gateX)) != sx) continue;
                if (Math.abs(bz - gateZ) >= 1.0 && Integer.signum((int) Math.signum(bz - gateZ)) != sz) continue;
                // Each rectangle spans 12..70 cells from the node in x and 12..52 in z, the same
                // shape nodeAndPlaza uses for a quadrant plaza.
                int x0 = Math.min(cx + sx * 12, cx + sx * 70);
                int x1 = Math.max(cx + sx * 12, cx + sx * 70);
                int z0 = Math.min(cz + sz * 12, cz + sz * 52);
                int z1 = Math.max(cz + sz * 12, cz + sz * 52);
                if (!fixedLotIn(x0, z0, x1, z1, 4.0)) free.add(new int[] {x0, z0, x1, z1});
            }
            return free;
        }

        /** Places each fixed lot, blocks its surroundings, links it to the
         *  nearest road in its facing direction and adds its forecourt. */
        void placeFixedLots() {
            for (FixedLot lot : frame.fixedLots()) {
                // Fixed lots keep their exact size with no rotation; the street name "fixed" marks
                // them.
                lots.add(new V5TownPlan.Lot(lot.id(), lot.x0(), lot.z0(),
                        lot.w(), lot.h(), 0, lot.facing(), "fixed"));
                // A 3-cell margin around the lot is marked occupied so that nothing is planned
                // against it.
                for (int z = Math.max(0, lot.z0() - 3);
                        z < Math.min(H, lot.z0() + lot.h() + 3); z++)
                    for (int x = Math.max(0, lot.x0() - 3);
                            x < Math.min(W, lot.x0() + lot.w() + 3); x++)
                        occ[x + z * W] = true;
                // The anchor lies 7 cells beyond the centre of the front face. For example, x0
                // 100, w 40 and facing E give ax = 120 + 27 = 147.
                double ax = lot.x0() + lot.w() / 2.0 + lot.facing().dx * (lot.w() / 2.0 + 7);
                double az = lot.z0() + lot.h() / 2.0 + lot.facing().dz * (lot.h() / 2.0 + 7);
                V5Geometry.P anchor = new V5Geometry.P(ax, az);
                int step = 0;
                // Walk up to 260 cells from the anchor in the facing direction; leaving the plan
                // ends the walk with no access street and no forecourt.
                while (step < 260) {
                    int rx = (int) Math.floor(anchor.x() + lot.facing().dx * step);
                    int rz = (int) Math.floor(anchor.z() + lot.facing().dz * step);
                    if (rx < 0 || rz < 0 || rx >= W || rz >= H) break;
                    if (!raster.road[rx + rz * W] && !raster.plaza[rx + rz * W]) {
                        step++;
                        continue;
                    }
                    // Only a distant road gets an access street.
                    if (step > 12) {
                        V5Geometry.P roadEnd = new V5Geometry.P(rx + 0.5, rz + 0.5);
                        V5Street access = new V5Street("zufahrt-" + lot.id(),
                                V5Street.Kind.LOCAL, List.of(anchor, roadEnd), false);
                        streets.add(access);
                        // The access street joins crosses so it also gets frontage and gap
                        // fillers, and the raster and block are rebuilt so later placement sees
                        // it.
                        crosses.add(access);
                        raster = V5Raster.build(W, H, streets, roundabouts, plazas, bulbs);
                        block = V5Grid.dilate(streetMask(), W, H, 1);
                    }
                    // The forecourt is measured after the rebuild, so a new access street limits
                    // its depth.
                    forecourt(lot);
                    break;
                }
            }
        }

        /** Forecourt in front of a fixed lot, up to 12 rows deep, stopping
         *  at the first row that meets a street, a plaza or the plan edge. */
        void forecourt(FixedLot lot) {
            // For N or S facing the front line runs along x, otherwise along z.
            int lineLo = lot.facing().dz != 0 ? lot.x0() : lot.z0();
            int lineLen = lot.facing().dz != 0 ? lot.w() : lot.h();
            int maxDepth = 0;
            for (int d = 1; d <= 12; d++) {
                boolean groundRow = true;
                // Only every 4th cell of the row is tested; for example, a 30-wide front samples
                // offsets 0, 4, ..., 28.
                for (int i = 0; groundRow && i < lineLen; i += 4) {
                    int x = lot.facing().dz != 0 ? lineLo + i
                            : lot.facing().dx > 0 ? lot.x0() + lot.w() - 1 + d
                            : lot.x0() - d;
                    int z = lot.facing().dx != 0 ? lineLo + i
                            : lot.facing().dz > 0 ? lot.z0() + lot.h() - 1 + d
                            : lot.z0() - d;
                    groundRow = x >= 0 && z >= 0 && x < W && z < H
                            && !raster.street(x + z * W) && !raster.plaza[x + z * W];
                }
                if (!groundRow) break;
                maxDepth = d;
            }
            // When even the first row meets ground or the edge, no forecourt is added.
            if (maxDepth == 0) return;
            int fx = lot.facing() == Side.E ? lot.x0() + lot.w()
                    : lot.facing() == Side.W ? lot.x0() - maxDepth : lot.x0();
            int fz = lot.facing() == Side.S ? lot.z0() + lot.h()
                    : lot.facing() == Side.N ? lot.z0() - maxDepth : lot.z0();
            // The forecourt spans the full front and maxDepth rows outward, and its cells become
            // occupied.
            int fw = lot.facing().dz != 0 ? lot.w() : maxDepth;
            int fd = lot.facing().dx != 0 ? lot.h() : maxDepth;
            fillers.add(new V5TownPlan.Filler("vorplatz", fx, fz, fw, fd, lot.facing()));
            for (int z = fz; z < fz + fd; z++)
                for (int x = fx; x < fx + fw; x++)
                    if (x >= 0 && z >= 0 && x < W && z < H) occ[x + z * W] = true;
        }

        /** Places the plant in a plan corner, facing inward, with a service
         *  road to the first road in its facing direction. */
        void placePlantInCorner() {
            if (rq.plantId() == null || !byId.containsKey(rq.plantId())) return;
            V5TownPlan.Footprint f = byId.get(rq.plantId());
            // Corners as unit flags (0 = low edge, 1 = high edge), tried in shuffled order.
            int[][] corners = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
            List<int[]> order = new ArrayList<>(List.of(corners));
            Collections.shuffle(order, rng);
            for (int[] c : order) {
                for (Side s : Side.values()) {
                    // turnsFor gives the quarter turns from the footprint's own frontage to side
                    // s; footprints that do not allow that turn are skipped.
                    int turns = turnsFor(f.frontage(), s);
                    if (!f.allows(turns)) continue;
                    int bw = turns % 2 == 0 ? f.width() : f.depth();
                    int bd = turns % 2 == 0 ? f.depth() : f.width();
                    // The plant sits 3 cells in from both plan edges of the corner; odd turns swap
                    // width and depth.
                    int x = c[0] == 0 ? 3 : W - 3 - bw;
                    int z = c[1] == 0 ? 3 : H - 3 - bd;
                    // Never face the plan edge.
                    if ((c[0] == 0 && s == Side.W) || (c[0] == 1 && s == Side.E)
                            || (c[1] == 0 && s == Side.N) || (c[1] == 1 && s == Side.S))
                        continue;
                    // Plan-wide check with 2 cells of padding; band limits do not apply in a
                    // corner.
                    if (!free(x, z, bw, bd, 2, false)) continue;
                    // The port point is one cell in front of the centre of the front face.
                    double fx = x + bw / 2.0 + s.dx * (bw / 2.0 + 1);
                    double fz = z + bd / 2.0 + s.dz * (bd / 2.0 + 1);
                    V5Geometry.P portPoint = new V5Geometry.P(fx, fz);
                    V5Geometry.P road = null;
                    // Look up to 80 cells ahead for a road; occupied or reserved ground on the way
                    // rejects this placement.
                    for (int i = 0; i < 80; i++) {
                        int rx = (int) Math.floor(fx + s.dx * i);
                        int rz = (int) Math.floor(fz + s.dz * i);
                        if (rx < 0 || rz < 0 || rx >= W || rz >= H) break;
                        if (raster.road[rx + rz * W]) {
                            road = new V5Geometry.P(rx + 0.5, rz + 0.5);
                            break;
                        }
                        if (occ[rx + rz * W] || reserved[rx + rz * W]) break;
                    }
                    if (road == null) continue;
                    // The lot and the service road share the name "zufahrt-klaerwerk", and the
                    // raster and block are rebuilt to include the road.
                    put(f, x, z, turns, s, "zufahrt-klaerwerk", 2);
                    plantGate = portPoint;
                    streets.add(new V5Street("zufahrt-klaerwerk", V5Street.Kind.SERVICE,
                            List.of(portPoint, road), false));
                    raster = V5Raster.build(W, H, streets, roundabouts, plazas, bulbs);
                    block = V5Grid.dilate(streetMask(), W, H, 1);
                    return;
                }
            }
        }

        /** Turns the corner parcel farthest from the plant gate (other than a
         *  cemetery) into the waterworks. */
        void waterworksCorner() {
            int bestIdx = -1;
            double bestDist = -1;
            for (int i = 0; i < parcels.size(); i++) {
                V5TownPlan.Parcel p = parcels.get(i);
                // Parcels with sx or sz at 0, such as the anger, are not corner parcels and are
                // skipped.
                if (p.sx() == 0 || p.sz() == 0) continue;
                String n = p.use();
                if (n.equals("friedhof")) continue;
                // Without a plant gate the distance is the index, so the last eligible parcel
                // wins.
                double d = plantGate == null ? i : Math.hypot(p.cx() - plantGate.x(), p.cz() - plantGate.z());
                if (d > bestDist) { bestDist = d; bestIdx = i; }
            }
            if (bestIdx < 0) return;
            V5TownPlan.Parcel p = parcels.get(bestIdx);
            // Only the use changes; centre, radius and corner direction stay the same.
            parcels.set(bestIdx, new V5TownPlan.Parcel("wasserwerk",
                    p.cx(), p.cz(), p.radius(), p.sx(), p.sz()));
        }

        /** One parcel inside each convex corner of the footprint. */
        List<V5TownPlan.Parcel> cornerParcels() {
            // Six uses in random order, then four fixed ones; corner i takes entry i mod 10.
            List<String> uses = new ArrayList<>(List.of(
                    "friedhof", "park", "sport", "spiel", "kleingarten", "zeltlager"));
            Collections.shuffle(uses, rng);
            uses.addAll(List.of("park", "kleingarten", "spiel", "sport"));
            List<V5TownPlan.Parcel> out = new ArrayList<>();
            int did = 0;
            int n = poly.size();
            for (int i = 0; i < n; i++) {
                if (!conv[i]) continue;
                V5Geometry.P c = poly.get(i);
                // inx and inz are unit vectors from the corner along its two edges into the
                // footprint.
                V5Geometry.P inx = poly.get((i - 1 + n) % n).minus(c).unit();
                V5Geometry.P inz = poly.get((i + 1) % n).minus(c).unit();
                double r = radii[i];
                // Example: corner (40,40) with edges running +x and +z and r=60 gives centre
                // (100,100), sx = sz = -1 and radius 51.
                double cx = c.x() + (inx.x() + inz.x()) * r;
                double cz = c.z() + (inx.z() + inz.z()) * r;
                // Direction from the parcel centre towards its corner.
                int sx = -(int) Math.signum(inx.x() + inz.x());
                int sz = -(int) Math.signum(inx.z() + inz.z());
                out.add(new V5TownPlan.Parcel(uses.get(did++ % uses.size()),
                        cx, cz, r - 9.0, sx, sz));
            }
            return out;
        }

        void nodeAndPlaza() {
            Set<Side> occupied = EnumSet.noneOf(Side.class);
            // Collects the sides on which an arm leaves the node; U prong arms do not start at the
            // node and do not count.
            for (Arm a : arms)
                if (fromNode(a))
                    occupied.add(a.axis() == 'x'
                            ? (a.a1() > a.a0() ? Side.E : Side.W)
                            : (a.a1() > a.a0() ? Side.S : Side.N));
            // The roundabout record uses radius 9 and the drawn street circle radius 15.
            roundabouts.add(new V5TownPlan.Roundabout(node.x(), node.z(), 9, true));
            streets.add(new V5Street("marktkreisel", V5Street.Kind.ROUNDABOUT,
                    V5Geometry.circle(node.x(), node.z(), 15), true));
            // The market square goes on the first side without an arm, or
            // into a quadrant when all four sides carry arms.
            Side free = null;
            // The first side without an arm, checked in the order N, S, W, E, takes the plaza.
            for (Side s : List.of(Side.N, Side.S, Side.W, Side.E))
                if (!occupied.contains(s)) { free = s; break; }
            int ax0, ax1, az0, az1;
            int ix = (int) Math.round(node.x()), iz = (int) Math.round(node.z());
            // The plaza is 64 cells wide across the side and 44 deep, starting 20 cells from the
            // node. For example, node (300,300) with N free gives x 268..332 and z 236..280.
            if (free == Side.N || free == Side.S) {
                ax0 = ix - 32;
                ax1 = ix + 32;
                az0 = free == Side.N ? iz - 20 - 44 : iz + 20;
                az1 = az0 + 44;
            } else if (free == Side.W || free == Side.E) {
                az0 = iz - 32;
                az1 = iz + 32;
                ax0 = free == Side.W ? ix - 20 - 44 : ix + 20;
                ax1 = ax0 + 44;
            } else if (frame != null) {
                double qx = frame.gateCenters().containsKey(Side.N)
                        ? frame.gateCenters().get(Side.N) + 0.5 : frame.gateCenters().containsKey(Side.S)
                        ? frame.gateCenters().get(Side.S) + 0.5 : node.x();
                double qz = frame.gateCenters().containsKey(Side.W)
                        ? frame.gateCenters().get(Side.W) + 0.5 : frame.gateCenters().containsKey(Side.E)
                        ? frame.gateCenters().get(Side.E) + 0.5 : node.z();
                List<int[]> qs = marketQuadrants(node.x(), node.z(), qx, qz);
                if (qs.isEmpty())
                    throw new IllegalStateException(
                            "No room for the market square beside the roundabout");
                int[] q = qs.get(rng.nextInt(qs.size()));
                ax0 = q[0]; az0 = q[1]; ax1 = q[2]; az1 = q[3];
            } else {
                // Without a frame a random quadrant is used, 58 by 40 cells starting 12 cells off
                // the node.
                int sx = rng.nextBoolean() ? 1 : -1, sz = rng.nextBoolean() ? 1 : -1;
                ax0 = Math.min(ix + sx * 12, ix + sx * 70);
                ax1 = Math.max(ix + sx * 12, ix + sx * 70);
                az0 = Math.min(iz + sz * 12, iz + sz * 52);
                az1 = Math.max(iz + sz * 12, iz + sz * 52);
            }
            plaza = new V5TownPlan.Plaza(ax0, az0, ax1, az1);
            plazas.add(plaza);
        }

        /** Whether an arm (body coordinates) starts at the node. */
        boolean fromNode(Arm a) {
            // Node coordinates are converted back to body coordinates, since arms are stored that
            // way.
            double nA = a.axis() == 'x' ? node.z() - M : node.x() - M;
            double nF = a.axis() == 'x' ? node.x() - M : node.z() - M;
            return Math.abs(a.fixed() - nA) < 1 && Math.abs(a.a0() - nF) < 1;
        }

        List<double[]> crossPositions() {
            // The axis char is stored as its code in a double and cast back by readers.
            List<double[]> cross = new ArrayList<>(); // {axis, fixed, along, armIdx}
            for (int ai = 0; ai < arms.size(); ai++) {
                Arm a = arms.get(ai);
                int dir = a.a1() > a.a0() ? 1 : -1;
                double rel = Math.abs(a.a1() - a.a0());
                // The first cross lies 140..175 cells along the arm and the last must stay 130
                // cells short of its end. A QUADRAT arm of 150 gets none, since 140 is not below
                // 20.
                double t = 140 + rng.nextInt(36);
                while (t < rel - 130) {
                    double along = a.a0() + dir * t + M;
                    // Keep cross streets away from footprint corners.
                    boolean ok = true;
                    for (V5Geometry.P c : poly)
                        if (Math.abs((a.axis() == 'x' ? c.x() : c.z()) - along) < 105)
                            ok = false;
                    if (ok) {
                        cross.add(new double[] {a.axis(), a.fixed() + M, along, ai});
                        t += 150 + rng.nextInt(41);
                    } else t += 10;
                }
            }
            return cross;
        }

        List<double[]> mainLines() {
            List<double[]> pos = new ArrayList<>(); // {axis, fixed, fromNode}
            for (Arm a : arms)
                pos.add(new double[] {a.axis(), a.fixed() + M,
                        fromNode(a) ? 1 : 0});
            return pos;
        }

        void buildMains(List<double[]> pos, List<double[]> cross) {
            for (int i = 0; i < arms.size(); i++) {
                Arm a = arms.get(i);
                double coord = pos.get(i)[1];
                boolean fromNode = pos.get(i)[2] > 0;
                int dir = a.a1() > a.a0() ? 1 : -1;
                V5Geometry.P a0, b0;
                double baseAlong;
                boolean gateArm;
                if (a.axis() == 'x') {
                    // Arms from the node start exactly at the node; other arms start at their own
                    // a0, shifted by M.
                    baseAlong = fromNode ? node.x() : a.a0() + M;
                    gateArm = rq.gates().contains(dir > 0 ? Side.E : Side.W);
                    a0 = new V5Geometry.P(baseAlong, coord);
                    b0 = new V5Geometry.P(a.a1() + M, coord);
                } else {
                    baseAlong = fromNode ? node.z() : a.a0() + M;
                    gateArm = rq.gates().contains(dir > 0 ? Side.S : Side.N);
                    a0 = new V5Geometry.P(coord, baseAlong);
                    b0 = new V5Geometry.P(coord, a.a1() + M);
                }
                double armLen = Math.abs(a.a1() + M - baseAlong);
                // Stretches where the S-curve must stay straight.
                List<double[]> breaks = new ArrayList<>(List.of(
                        new double[] {0, frame != null ? 30 : 56},
                        new double[] {armLen - 70, armLen}));
                for (double[] c : cross)
                    if ((char) c[0] == a.axis()
                            && Math.abs(c[1] - (a.fixed() + M)) < 1)
                        breaks.add(new double[] {Math.abs(c[2] - baseAlong) - 36,
                                Math.abs(c[2] - baseAlong) + 36});
                // The S-curve offset is 40..60 cells to a random side.
                double bend = (rng.nextBoolean() ? 1 : -1) * (40 + rng.nextInt(21));
                Side side = a.axis() == 'x'
                        ? (dir > 0 ? Side.E : Side.W) : (dir > 0 ? Side.S : Side.N);
                if (frame != null && frame.gateCenters().containsKey(side)) {
                    // In a frame the arm runs to the plan edge and bends onto
                    // the gate line.
                    int gc = frame.gateCenters().get(side);
                    // In a frame the arm runs on to the plan edge and its bend becomes exactly the
                    // shift from its own line to the gate line.
                    double gateJoint = a.axis() == 'x' ? (dir > 0 ? W : 0) : (dir > 0 ? H : 0);
                    b0 = a.axis() == 'x' ? new V5Geometry.P(gateJoint, coord)
                            : new V5Geometry.P(coord, gateJoint);
                    double off = Math.abs(gateJoint - baseAlong);
                    double gateFrom = Math.abs(a.a1() + M - baseAlong);
                    // The arm stays straight from the body edge to the plan edge and within 26
                    // cells of the body edge, so the bend happens inside the body.
                    breaks.set(1, new double[] {gateFrom, off});
                    double rel = a.axis() == 'x' ? dir : -dir;
                    bend = (gc + 0.5 - coord) * rel;
                    if (Math.abs(bend) < 1) bend = 0;
                    breaks.add(new double[] {gateFrom - 26, gateFrom + 26});
                    if (yardRouted) {
                        double gateLine = gc + 0.5;
                        List<double[]> keeps = yardKeeps(a.axis(), dir, baseAlong, coord, gateLine);
                        // With no bend stretch clear of the lot keeps, the arm splits into a stub
                        // and a separate gate road.
                        if (keeps == null || !curveFits(breaks, keeps, off, bend)) {
                            // No room for a bend: a stub from the node plus a
                            // separate straight road on the gate line.
                            double end = a.a1() + M;
                            // The stub overshoots the body edge by 12 and the gate road starts 12
                            // inside it on the gate line, so the two overlap by 24 along the axis.
                            V5Geometry.P stub = a.axis() == 'x'
                                    ? new V5Geometry.P(end + dir * 12, coord)
                                    : new V5Geometry.P(coord, end + dir * 12);
                            V5Geometry.P gateStart = a.axis() == 'x'
                                    ? new V5Geometry.P(end - dir * 12, gateLine)
                                    : new V5Geometry.P(gateLine, end - dir * 12);
                            V5Street m = new V5Street("hauptstrasse-" + i, V5Street.Kind.MAIN,
                                    List.of(a0, stub), false);
                            streets.add(m);
                            mains.add(m);
                            gateRoads.add(new V5Street("hauptstrasse-" + i + "-tor", V5Street.Kind.MAIN,
                                    List.of(gateStart, a.axis() == 'x'
                                            ? new V5Geometry.P(gateJoint, gateLine)
                                            : new V5Geometry.P(gateLine, gateJoint)),
                                    false));
                            // The stub still takes index i in mains; the gate road waits in
                            // gateRoads until after the loop so that indices stay aligned.
                            continue;
                        }
                        breaks.addAll(keeps);
                    }
                    // Frame arms already end at the plan edge, so they get no extension tail.
                    gateArm = false;
                }
                List<V5Geometry.P> path = Math.abs(bend) < 1
                        ? List.of(a0, b0)
                        : V5Geometry.sCurve(a0, b0, breaks, rng, bend,
                        frame != null ? 56 : 80);
                // In a frame, a two-point result for a needed bend is treated as failure, because
                // the road would miss the terminal.
                if (frame != null && Math.abs(bend) >= 1 && path.size() == 2) {
                    throw new IllegalStateException(
                            "Town road cannot reach its gateway terminal on side " + side);
                }
                if (gateArm) {
                    // Extend the arm with a gentle curve out to the plan edge.
                    V5Geometry.P out = a.axis() == 'x'
                            ? new V5Geometry.P(dir, 0) : new V5Geometry.P(0, dir);
                    // Without a frame a gate arm ends at the body edge; the tail carries it to the
                    // plan edge. For example, an end at x=840 in a 1040-wide plan gets a 200-cell
                    // tail.
                    V5Geometry.P inner = path.get(path.size() - 1);
                    double jf = a.axis() == 'x' ? (dir > 0 ? W : 0) : (dir > 0 ? H : 0);
                    double jc = a.axis() == 'x' ? inner.x() : inner.z();
                    V5Geometry.P outer = inner.plus(out.times(Math.abs(jf - jc)));
                    List<double[]> ok = List.of(new double[] {0, 30});
                    List<V5Geometry.P> tail = V5Geometry.sCurve(inner, outer, ok, rng,
                            (rng.nextBoolean() ? 1 : -1) * (30 + rng.nextInt(16)));
                    List<V5Geometry.P> joined = new ArrayList<>(path);
                    // The tail's first point repeats the arm's last point and is dropped.
                    joined.addAll(tail.subList(1, tail.size()));
                    path = joined;
                }
                V5Street m = new V5Street("hauptstrasse-" + i, V5Street.Kind.MAIN, path, false);
                streets.add(m);
                mains.add(m);
            }
            streets.addAll(gateRoads);
            mains.addAll(gateRoads);
        }

        /**
         * Gate-line roads from split arms, collected in buildMains and appended to streets and
         * mains after every arm.
         */
        final List<V5Street> gateRoads = new ArrayList<>();

        /** Whether a bend of {@code bend} fits into a free stretch of the arm. */
        static boolean curveFits(List<double[]> a, List<double[]> b,
                double armLen, double bend) {
            List<double[]> all = new ArrayList<>(a);
            all.addAll(b);
            // Without a bend the arm fits only when there are no lot keeps at all.
            if (Math.abs(bend) < 1.0) return b.isEmpty();
            // Same rule as curveRoom: for example, bend 40 needs a free run of 72 + 10 = 82 cells.
            double need = Math.max(56, 1.8 * Math.abs(bend));
            for (double[] fr : V5Geometry.freeIntervals(all, armLen))
                if (fr[1] - fr[0] >= need + 10) return true;
            return false;
        }

        /** Ring road along the footprint; long edges get a side step so the
         *  ring is not dead straight. */
        void buildPerimeter(List<double[]> cross) {
            List<V5Geometry.P> pts = new ArrayList<>();
            List<Double> pr = new ArrayList<>();
            // A working copy, because each step shifts the next vertex while poly keeps its
            // original shape.
            List<V5Geometry.P> tips = new ArrayList<>(poly);
            int m = tips.size();
            for (int i = 0; i < m; i++) {
                V5Geometry.P a = tips.get(i), b = tips.get((i + 1) % m);
                pts.add(a);
                pr.add(radii[i]);
                double len = a.dist(b);
                // Edges shorter than 380 cells get no step.
                if (len < 380) continue;
                V5Geometry.P u = b.minus(a).unit();
                boolean axisX = Math.abs(u.x()) > 0.5;
                // Keep straight near each end, by the corner's fillet radius plus 50, and 46 cells
                // either side of any cross position on an edge of the same axis.
                List<double[]> ok = new ArrayList<>(List.of(
                        new double[] {0, radii[i] + 50},
                        new double[] {len - radii[(i + 1) % m] - 50,
                                len}));
                for (double[] c : cross)
                    if (((char) c[0] == 'x') == axisX) {
                        double t = axisX ? (c[2] - a.x()) / u.x() : (c[2] - a.z()) / u.z();
                        ok.add(new double[] {t - 46, t + 46});
                    }
                // Step offset of 30..45 cells. The step length is max(110, 2.6 x offset), which
                // gives 110..117; for example, offset 40 gives 110.
                double buy = (rng.nextBoolean() ? 1 : -1) * (30 + rng.nextInt(16));
                double sideNeed = Math.max(110, (int) (2.6 * Math.abs(buy)));
                double[] room = null;
                // The widest free stretch that fits the step wins.
                for (double[] fr : V5Geometry.freeIntervals(ok, len))
                    if (fr[1] - fr[0] >= sideNeed + 10)
                        if (room == null || fr[1] - fr[0] > room[1] - room[0]) room = fr;
                if (room == null) continue;
                // The step starts somewhere in the middle half of the room left over.
                double t0 = room[0]
                        + (room[1] - room[0] - sideNeed) * (0.25 + rng.nextDouble() * 0.5);
                // out is the edge direction turned a quarter turn; both step vertices use fillet
                // radius 400, so the step is a gentle S.
                V5Geometry.P out = new V5Geometry.P(u.z(), -u.x());
                pts.add(a.plus(u.times(t0)));
                pr.add(400.0);
                pts.add(a.plus(u.times(t0 + sideNeed)).plus(out.times(buy)));
                pr.add(400.0);
                // The rest of the edge follows the step.
                tips.set((i + 1) % m, tips.get((i + 1) % m).plus(out.times(buy)));
            }
            // The last edge may have moved vertex 0 after it was first added, so the first point
            // is refreshed.
            pts.set(0, tips.get(0));
            double[] radii = new double[pr.size()];
            for (int i = 0; i < radii.length; i++) radii[i] = pr.get(i);
            ring = new V5Street("randstrasse", V5Street.Kind.RING,
                    V5Geometry.closedFillet(pts, radii), true);
            streets.add(ring);
        }

        /** Cross streets from ring to ring through the host main street;
         *  the longer half is curved. */
        void buildCrosses(List<double[]> pos, List<double[]> mainPos) {
            for (double[] c : pos) {
                char axis = (char) c[0];
                V5Street host = null;
                // The host is the main street on the same axis whose line lies within 12 cells of
                // the cross position.
                for (int i = 0; i < mainPos.size(); i++)
                    if ((char) mainPos.get(i)[0] == axis
                            && Math.abs(mainPos.get(i)[1] - c[1]) < 12) {
                        host = mains.get(i);
                        break;
                    }
                if (host == null) continue;
                double along = c[2], hostC = Double.NaN;
                double dMin = Double.MAX_VALUE;
                // The host may be curved, so its across coordinate is read from its point nearest
                // in along position.
                for (int i = 0; i < host.size(); i++) {
                    double d = Math.abs((axis == 'x' ? host.x(i) : host.z(i)) - along);
                    if (d < dMin) {
                        dMin = d;
                        hostC = axis == 'x' ? host.z(i) : host.x(i);
                    }
                }
                double rMin = -Double.MAX_VALUE, rMax = Double.MAX_VALUE;
                // Ring points at this along position (within 0.6) and within 220 of the host; the
                // nearest below and above become the two ends.
                for (int i = 0; i < ring.size(); i++) {
                    double ra = axis == 'x' ? ring.x(i) : ring.z(i);
                    double rc = axis == 'x' ? ring.z(i) : ring.x(i);
                    if (Math.abs(ra - along) < 0.6 && Math.abs(rc - hostC) < 220) {
                        if (rc < hostC) rMin = Math.max(rMin, rc);
                        else rMax = Math.min(rMax, rc);
                    }
                }
                // Without a ring end on both sides there is no cross street.
                if (rMin == -Double.MAX_VALUE || rMax == Double.MAX_VALUE) continue;
                V5Geometry.P p0 = axis == 'x' ? new V5Geometry.P(along, rMin) : new V5Geometry.P(rMin, along);
                V5Geometry.P p1 = axis == 'x' ? new V5Geometry.P(along, rMax) : new V5Geometry.P(rMax, along);
                V5Geometry.P junction = axis == 'x' ? new V5Geometry.P(along, hostC) : new V5Geometry.P(hostC, along);
                double d0 = p0.dist(junction), d1 = junction.dist(p1);
                // Only the longer half is curved, and only when it is over 140 cells; the other
                // half stays straight.
                int anchor = d0 >= d1 ? 0 : 1;
                List<V5Geometry.P> pts = new ArrayList<>();
                double b = (rng.nextBoolean() ? 1 : -1) * (22 + rng.nextInt(11));
                if (anchor == 0 && d0 > 140) {
                    List<V5Geometry.P> g = V5Geometry.sCurve(junction, p0,
                            List.of(new double[] {0, 30}, new double[] {d0 - 26, d0}), rng, b);
                    // Reversed so the path runs from p0 through the junction to p1.
                    Collections.reverse(g);
                    pts.addAll(g);
                } else {
                    pts.add(p0);
                    pts.add(junction);
                }
                if (anchor == 1 && d1 > 140) {
                    List<V5Geometry.P> g = V5Geometry.sCurve(junction, p1,
                            List.of(new double[] {0, 30}, new double[] {d1 - 26, d1}), rng, b);
                    pts.addAll(g.subList(1, g.size()));
                } else pts.add(p1);
                V5Street cs = new V5Street("querstrasse-" + crosses.size(),
                        V5Street.Kind.LOCAL, pts, false);
                streets.add(cs);
                crosses.add(cs);
                // Stores start, end and junction for extraExits, which extends outward from the
                // ends.
                crossEnds.add(new V5Geometry.P[] {pts.get(0), pts.get(pts.size() - 1), junction});
            }
            if (frame == null) extraExits();
            else frameExits();
        }

        /** Frame mode: two or three lanes from the plan edge beside a gate
         *  to where the ring runs parallel to the edge, clear of fixed lots. */
        void frameExits() {
            List<Side> order = new ArrayList<>(List.of(Side.values()));
            Collections.shuffle(order, rng);
            // Two or three exits are made, at most one per gated side, in random side order.
            int target = 2 + rng.nextInt(2);
            int made = 0;
            for (Side side : order) {
                if (made >= target) break;
                Integer gc = frame.gateCenters().get(side);
                if (gc == null) continue;
                // Each lane lies 52..64 cells to a random side of the gate centre.
                double along = gc + 0.5 + (rng.nextBoolean() ? 1 : -1) * (52 + rng.nextInt(13));
                boolean ns = side == Side.N || side == Side.S;
                double edge = switch (side) {
                    case N, W -> 0.0;
                    case S -> H;
                    case E -> W;
                };
                V5Geometry.P start = ns ? new V5Geometry.P(along, edge) : new V5Geometry.P(edge, along);
                V5Geometry.P inward = new V5Geometry.P(-side.dx, -side.dz);
                V5Geometry.P hit = null;
                // Step inward from the edge, up to M + 40 cells, until within 0.75 of the ring.
                for (int step = 0; step < M + 40; step++) {
                    V5Geometry.P q = start.plus(inward.times(step));
                    if (ring.nearest(q.x(), q.z())[1] < 0.75) {
                        hit = q;
                        break;
                    }
                }
                if (hit == null) continue;
                V5Geometry.P tan = ring.tangent((int) ring.nearest(hit.x(), hit.z())[0]);
                // The ring must run nearly parallel to the edge there, with the tangent component
                // at least 0.97.
                if (Math.abs(ns ? tan.x() : tan.z()) < 0.97) continue;
                boolean clear = true;
                // The lane's bounding box, padded by 10, must not overlap any fixed lot.
                for (FixedLot lot : frame.fixedLots()) {
                    double x0 = Math.min(hit.x(), start.x()) - 10;
                    double x1 = Math.max(hit.x(), start.x()) + 10;
                    double z0 = Math.min(hit.z(), start.z()) - 10;
                    double z1 = Math.max(hit.z(), start.z()) + 10;
                    if (lot.x0() < x1 && x0 < lot.x0() + lot.w() && lot.z0() < z1 && z0 < lot.z0() + lot.h())
                        clear = false;
                }
                if (!clear) continue;
                streets.add(new V5Street("ausfahrt-" + made, V5Street.Kind.LANE,
                        List.of(hit, start), false));
                made++;
            }
        }

        /**
         * {start, end, junction} of each cross street, in buildCrosses order.
         */
        final List<V5Geometry.P[]> crossEnds = new ArrayList<>();

        static final int EDGE_BAND = 22;

        /** Two or three extra exits extending cross street ends out to the
         *  plan edge. */
        void extraExits() {
            List<V5Geometry.P[]> ends = new ArrayList<>();
            for (V5Geometry.P[] e : crossEnds) {
                // The direction of each end points away from the junction, so exits continue
                // outward.
                ends.add(new V5Geometry.P[] {e[0], e[0].minus(e[2]).unit()});
                ends.add(new V5Geometry.P[] {e[1], e[1].minus(e[2]).unit()});
            }
            Collections.shuffle(ends, rng);
            int made = 0, target = 2 + rng.nextInt(2);
            for (V5Geometry.P[] e : ends) {
                if (made >= target) break;
                V5Geometry.P a = e[0];
                // Only ends heading within 10 degrees of a side are extended.
                Side side = snap(e[1], 10);
                if (side == null) continue;
                // Distance from the end to the plan edge it points at; ends closer than 120 are
                // skipped.
                double d = switch (side) { case N -> a.z(); case S -> H - a.z();
                        case W -> a.x(); case E -> W - a.x(); };
                if (d < 120) continue;
                V5Geometry.P b = a.plus(new V5Geometry.P(side.dx, side.dz).times(d));
                // Not close to the end of another main street or exit.
                boolean clear = true;
                // The new exit's edge point must be 160 cells from the last point of every main
                // street and earlier exit.
                for (V5Street s : streets) {
                    if (s.kind() != V5Street.Kind.MAIN && !s.id().startsWith("ausfahrt")) continue;
                    if (s.point(s.size() - 1).dist(b) < 160) clear = false;
                }
                if (!clear) continue;
                // Straight for the first 40 and last 30 cells, with an offset of 22..36 cells.
                List<V5Geometry.P> path = V5Geometry.sCurve(a, b,
                        List.of(new double[] {0, 40}, new double[] {d - 30, d}), rng,
                        (rng.nextBoolean() ? 1 : -1) * (22 + rng.nextInt(15)));
                streets.add(new V5Street("ausfahrt-" + made, V5Street.Kind.LOCAL,
                        path, false));
                made++;
            }
        }

        /** Splits blocks whose deepest cell is farther than
         *  [MAX_STREET_DISTANCE] from any road or plaza, up to 8 times, with
         *  the shorter axis-aligned link through that cell. */
        void fillDeepBlocks() {
            for (int step = 0; step < 8; step++) {
                // Recomputed each pass, because the previous split changes every distance.
                boolean[] prox = V5Grid.or(raster.road, raster.plaza);
                double[] dist = V5Grid.distanceTo(prox, W, H);
                int worst = -1;
                double depth = 0;
                // The deepest body cell is chosen among cells more than 30 cells from any fixed
                // lot.
                for (int i = 0; i < dist.length; i++)
                    if (body[i] && dist[i] > depth
                            && fixedLotDistance(i % W + 0.5, i / W + 0.5) > 30) {
                        depth = dist[i]; worst = i; }
                // Stops at the first pass whose deepest cell is under 82 cells from road or plaza,
                // or after 8 splits.
                if (worst < 0 || depth < MAX_STREET_DISTANCE) break;
                int sx = worst % W, sz = worst / W;
                V5Geometry.P[] best = null;
                double bestDist = Double.MAX_VALUE;
                // For each axis, scan both ways from the deep cell to the nearest road or plaza
                // cell; the plan edge or 500 cells fails that axis.
                for (char axis : new char[] {'x', 'z'}) {
                    V5Geometry.P[] pair = new V5Geometry.P[2];
                    boolean ok = true;
                    for (int side = 0; ok && side < 2; side++) {
                        int dir = side == 0 ? -1 : 1;
                        for (int d = 1;; d++) {
                            int x = axis == 'x' ? sx + dir * d : sx;
                            int z = axis == 'x' ? sz : sz + dir * d;
                            if (x < 0 || z < 0 || x >= W || z >= H || d > 500) {
                                ok = false; break;
                            }
                            if (prox[x + z * W]) {
                                pair[side] = new V5Geometry.P(x + 0.5, z + 0.5);
                                break;
                            }
                        }
                    }
                    // A link whose bounding box, padded by 8, touches a fixed lot is refused.
                    if (ok && fixedLotIn(Math.min(pair[0].x(), pair[1].x()) - 8,
                            Math.min(pair[0].z(), pair[1].z()) - 8,
                            Math.max(pair[0].x(), pair[1].x()) + 8,
                            Math.max(pair[0].z(), pair[1].z()) + 8, 0)) ok = false;
                    double dd = ok ? pair[0].dist(pair[1]) : Double.MAX_VALUE;
                    // The shorter link wins; on a tie the x link, tried first, stays.
                    if (dd < bestDist) {
                        bestDist = dd;
                        best = pair;
                    }
                }
                if (best == null) break;
                // Links over 200 cells get a 20..28 cell S-curve; shorter ones are straight.
                List<V5Geometry.P> path = bestDist > 200
                        ? V5Geometry.sCurve(best[0], best[1],
                        List.of(new double[] {0, 30}, new double[] {bestDist - 30, bestDist}),
                        rng, (rng.nextBoolean() ? 1 : -1) * (20 + rng.nextInt(9)))
                        : List.of(best[0], best[1]);
                V5Street split = new V5Street("wohnstrasse-" + step,
                        V5Street.Kind.LOCAL, path, false);
                streets.add(split);
                // In crosses the split later gets frontage lots; the raster is rebuilt for the
                // next pass.
                crosses.add(split);
                raster = V5Raster.build(W, H, streets, roundabouts, plazas, bulbs);
            }
        }

        // =================================================================
        // Masks
        // =================================================================

        boolean[] streetMask() {
            boolean[] road = new boolean[W * H];
            for (int i = 0; i < road.length; i++)
                road[i] = raster.street(i) || raster.gravel[i];
            return road;
        }

        /** Scanline fill of the area enclosed by the ring. */
        boolean[] polygonMask(V5Street ring) {
            boolean[] in = new boolean[W * H];
            int n = ring.size();
            for (int j = 0; j < H; j++) {
                // Scanlines pass through cell centres.
                double y = j + 0.5;
                List<Double> xs = new ArrayList<>();
                for (int i = 0; i < n - 1; i++) {
                    double za = ring.z(i), zb = ring.z(i + 1);
                    // The half-open rule counts a vertex lying exactly on a scanline once, keeping
                    // crossings paired.
                    if ((za <= y && zb > y) || (zb <= y && za > y))
                        xs.add(ring.x(i) + (y - za) / (zb - za)
                                * (ring.x(i + 1) - ring.x(i)));
                }
                Collections.sort(xs);
                for (int i = 0; i + 1 < xs.size(); i += 2) {
                    // Fills cells whose centres lie between each pair of crossings. For example,
                    // 10.2 and 20.7 give cells 10..20.
                    int x0 = (int) Math.max(0, Math.ceil(xs.get(i) - 0.5));
                    int x1 = (int) Math.min(W - 1, Math.floor(xs.get(i + 1) - 0.5));
                    for (int x = x0; x <= x1; x++) in[x + j * W] = true;
                }
            }
            return in;
        }

        // =================================================================
        // Zones / sites
        // =================================================================

        interface ZoneFn { String zone(V5Geometry.P near); }

        /** Zone of a point: null outside the band or on reserved ground,
         *  otherwise core, inner, industry or outer. */
        String zone(V5Geometry.P p) {
            int ix = (int) Math.floor(p.x()), iz = (int) Math.floor(p.z());
            // Only the body plus the band counts. For example, M 200 and band 86 accept x from 114
            // up to W - 115.
            if (ix < M - band || iz < M - band
                    || ix >= W - M + band || iz >= H - M + band) return null;
            if (ix < 0 || iz < 0 || ix >= W || iz >= H) return null;
            int i = ix + iz * W;
            if (reserved[i]) return null;
            // Checks run in order reserved, core, inner, industry, outer, so within 105 cells of
            // the node a point is core even outside the body.
            if (p.dist(node) < 105) return "core";
            if (body[i]) return "inner";
            if (industry[i]) return "industry";
            return "outer";
        }

        void reserveParcels(List<V5TownPlan.Parcel> parcels) {
            for (V5TownPlan.Parcel c : parcels) {
                this.parcels.add(c);
                // Scans a square of radius + 2 around the centre, clipped to the plan.
                int rr = (int) Math.ceil(c.radius()) + 2;
                for (int z = (int) c.cz() - rr; z <= (int) c.cz() + rr; z++)
                    for (int x = (int) c.cx() - rr; x <= (int) c.cx() + rr; x++) {
                        if (x < 0 || z < 0 || x >= W || z >= H) continue;
                        double px = x + 0.5 - c.cx(), pz = z + 0.5 - c.cz();
                        if (Math.hypot(px, pz) > c.radius() + 1) continue;
                        // Only the half-disc towards the parcel's corner.
                        if (px * c.sx() < -2 || pz * c.sz() < -2 || block[x + z * W]) continue;
                        reserved[x + z * W] = true;
                    }
            }
        }

        void reserveAnger() {
            // Uses U vertices 1, 4 and 2: the inner edges of the prongs and the chin line, each
            // inset by 72. For example, M 200 and W 850 give x 572..678 and z 40..418.
            double ax0 = poly.get(1).x() + 72, ax1 = poly.get(4).x() - 72;
            double az0 = 40, az1 = poly.get(2).z() - 72;
            for (int z = (int) az0; z < (int) az1; z++)
                for (int x = (int) ax0; x < (int) ax1; x++) {
                    if (x < 0 || z < 0 || x >= W || z >= H) continue;
                    reserved[x + z * W] = true;
                }
            // The anger parcel is centred on the area, its radius is half the smaller side (53 in
            // the example), and sx, sz are 0.
            parcels.add(new V5TownPlan.Parcel("anger", (ax0 + ax1) / 2,
                    (az0 + az1) / 2, Math.min(ax1 - ax0, az1 - az0) / 2, 0, 0));
        }

        /** Main streets that end at the plan edge. */
        List<V5Street> gateMains() {
            List<V5Street> out = new ArrayList<>();
            for (V5Street m : mains) {
                V5Geometry.P e = m.point(m.size() - 1);
                // Ends within 3 cells of any plan edge count, which includes frame arms, gate
                // roads and non-frame gate arm tails.
                double dEdge = Math.min(Math.min(Math.abs(e.x()), Math.abs(e.x() - W)),
                        Math.min(Math.abs(e.z()), Math.abs(e.z() - H)));
                if (dEdge < 3) out.add(m);
            }
            return out;
        }

        /** Industry is the ground outside the body near the end of the
         *  longest gate main street. */
        void industryZone() {
            List<V5Street> gate = gateMains();
            if (gate.isEmpty()) return;
            // orElseThrow cannot fire, since the list is not empty.
            V5Street g = gate.stream().max((a, b) -> Double.compare(a.length(), b.length())).orElseThrow();
            V5Geometry.P gp = g.point(g.size() - 1);
            for (int z = 0; z < H; z++)
                for (int x = 0; x < W; x++) {
                    int i = x + z * W;
                    if (body[i]) continue;
                    // Non-body cells within 240 cells of that street's end become industry.
                    if (Math.hypot(x - gp.x(), z - gp.z()) < 240) industry[i] = true;
                }
        }

        void placeTrader() {
            if (rq.traderId() == null || !byId.containsKey(rq.traderId())) return;
            V5TownPlan.Footprint f = byId.get(rq.traderId());
            // Slots are square on the larger side so either orientation fits.
            int sp = Math.max(f.width(), f.depth());
            // Two slots above the plaza facing S, two below facing N, one east facing W and one
            // west facing E, each 2 cells off the plaza; the first that fits wins.
            int[][] slots = {
                    {plaza.x1() - sp, plaza.z0() - sp - 2, Side.S.ordinal()},
                    {plaza.x0(), plaza.z0() - sp - 2, Side.S.ordinal()},
                    {plaza.x0(), plaza.z1() + 2, Side.N.ordinal()},
                    {plaza.x1() - sp, plaza.z1() + 2, Side.N.ordinal()},
                    {plaza.x1() + 2, plaza.z0(), Side.W.ordinal()},
                    {plaza.x0() - sp - 2, plaza.z0(), Side.E.ordinal()},
            };
            for (int[] v : slots)
                if (placeAt(f, v[0], v[1], Side.values()[v[2]], "markt")) return;
        }

        /** Places the plant beside the gate main street that ends farthest
         *  from the node, well outside the body, with a service road. */
        void placePlant() {
            if (rq.plantId() == null || !byId.containsKey(rq.plantId())) return;
            List<V5Street> egress = gateMains();
            if (egress.isEmpty()) return;
            V5TownPlan.Footprint f = byId.get(rq.plantId());
            // The gate street whose end lies farthest from the node hosts the plant.
            V5Street g = egress.stream()
                    .max((a, b) -> Double.compare(a.point(a.size() - 1).dist(node),
                            b.point(b.size() - 1).dist(node))).orElseThrow();
            // Road points within 96 cells of the body are skipped, keeping the plant well outside.
            boolean[] inner = V5Grid.dilate(body, W, H, 96);
            int sp = Math.max(f.width(), f.depth());
            // Tries one side, then the other, walking back from 16 cells before the end to 30% of
            // the length in 4-cell steps.
            for (int sign : new int[] {1, -1})
                for (double t = g.length() - 16; t > g.length() * 0.3; t -= 4) {
                    int idx = g.indexAt(t);
                    V5Geometry.P p = g.point(idx);
                    int px = (int) p.x(), pz = (int) p.z();
                    if (px < 0 || pz < 0 || px >= W || pz >= H || inner[px + pz * W]) continue;
                    V5Geometry.P nrm = g.tangent(idx).normal().times(sign);
                    // The plant faces back towards the road, within 30 degrees of a side.
                    Side s = snap(nrm.times(-1), 30);
                    if (s == null) continue;
                    // The site's centre lies 24.5 cells plus half the square beyond the road
                    // point.
                    V5Geometry.P site = p.plus(nrm.times(24.5 + sp / 2.0));
                    int x = (int) (site.x() - sp / 2.0);
                    int z = (int) (site.z() - sp / 2.0);
                    if (!placeAtUnbounded(f, x, z, s, "zufahrt-klaerwerk")) continue;
                    // The gate is 6.5 cells out from the road point and the service road runs from
                    // there to 24.5, the plant's near edge.
                    V5Geometry.P gate = p.plus(nrm.times(6.5));
                    plantGate = gate;
                    streets.add(new V5Street("zufahrt-klaerwerk", V5Street.Kind.SERVICE,
                            List.of(gate, p.plus(nrm.times(24.5))), false));
                    raster = V5Raster.build(W, H, streets, roundabouts, plazas, bulbs);
                    block = V5Grid.dilate(streetMask(), W, H, 1);
                    return;
                }
        }

        /** Places the waterworks beside a gate main street, preferring the
         *  one farthest from the last service road. */
        void placeWaterworks() {
            List<V5Street> gate = gateMains();
            if (gate.isEmpty()) return;
            V5Street access = null;
            // The last SERVICE street in the list, which is the plant's access road when one was
            // placed.
            for (V5Street s : streets) if (s.kind() == V5Street.Kind.SERVICE) access = s;
            List<V5Street> candidates = new ArrayList<>(gate);
            if (access != null && candidates.size() > 1) {
                final V5Geometry.P ap = access.point(0);
                // Sorts by descending distance to that road's first point, so the farthest gate
                // street comes first.
                candidates.sort((a, b) -> Double.compare(nearestDistance(b, ap), nearestDistance(a, ap)));
            }
            V5Street g = candidates.get(0);
            // Only points more than 30 cells outside the body are used, a looser limit than the
            // plant's 96.
            boolean[] inner = V5Grid.dilate(body, W, H, 30);
            for (int sign : new int[] {-1, 1})
                for (double t = g.length() - 20; t > g.length() * 0.3; t -= 4) {
                    int idx = g.indexAt(t);
                    V5Geometry.P p = g.point(idx);
                    int px = (int) p.x(), pz = (int) p.z();
                    if (px < 0 || pz < 0 || px >= W || pz >= H || inner[px + pz * W]) continue;
                    V5Geometry.P nrm = g.tangent(idx).normal().times(sign);
                    Side side = snap(nrm.times(-1), 30);
                    if (side == null) continue;
                    // 40 cells along the street and 32 deep, in whichever orientation the side
                    // needs.
                    int bw = side.dz != 0 ? 40 : 32, bd = side.dz != 0 ? 32 : 40;
                    // The centre lies 36.5 cells out, so the near face is 20.5 cells from the road
                    // point; the service road runs from 6.5 to 16.5.
                    V5Geometry.P site = p.plus(nrm.times(36.5));
                    int x = (int) (site.x() - bw / 2.0);
                    int z = (int) (site.z() - bd / 2.0);
                    if (!free(x, z, bw, bd, 2, false)) continue;
                    fillers.add(new V5TownPlan.Filler("wasserwerk", x, z, bw, bd, side));
                    // Occupancy is marked with 2 cells of padding, matching the free() check
                    // above.
                    for (int zz = z - 2; zz < z + bd + 2; zz++)
                        for (int xx = x - 2; xx < x + bw + 2; xx++)
                            if (xx >= 0 && zz >= 0 && xx < W && zz < H) occ[xx + zz * W] = true;
                    V5Geometry.P gateP = p.plus(nrm.times(6.5));
                    streets.add(new V5Street("zufahrt-wasserwerk", V5Street.Kind.SERVICE,
                            List.of(gateP, p.plus(nrm.times(16.5))), false));
                    raster = V5Raster.build(W, H, streets, roundabouts, plazas, bulbs);
                    block = V5Grid.dilate(streetMask(), W, H, 1);
                    return;
                }
        }

        static double nearestDistance(V5Street street, V5Geometry.P p) {
            // Index 1 of nearest() is the distance, as used across this class.
            return street.nearest(p.x(), p.z())[1];
        }

        // ----- placement core -------------------------------------------------

        /** Side closest to a direction, or null when it is more than
         *  {@code tolDeg} off. */
        static Side snap(V5Geometry.P dir, double tolDeg) {
            Side best = null;
            double bd = -2;
            for (Side s : Side.values()) {
                // Dot product with each side's unit step; for a unit direction, a tolerance of 18
                // degrees needs at least 0.951.
                double d = dir.x() * s.dx + dir.z() * s.dz;
                if (d > bd) { bd = d; best = s; }
            }
            return bd >= Math.cos(Math.toRadians(tolDeg)) ? best : null;
        }

        static int turnsFor(Side frontage, Side want) {
            // floorMod keeps the result in 0..3; for example, ordinals 1 and 3 give 2 turns.
            return Math.floorMod(want.ordinal() - frontage.ordinal(), 4);
        }

        boolean free(int x, int z, int bw, int bd, int pad, boolean mustBeInBand) {
            // In band mode the rectangle must lie within the body plus the band, 2 cells inside;
            // otherwise 2 cells inside the plan.
            if (mustBeInBand) {
                int ix0 = M - band, iz0 = M - band;
                int ix1 = W - M + band, iz1 = H - M + band;
                if (x < ix0 + 2 || z < iz0 + 2
                        || x + bw > ix1 - 2
                        || z + bd > iz1 - 2) return false;
            } else if (x < 2 || z < 2 || x + bw > W - 2 || z + bd > H - 2) return false;
            // Occupancy is tested over the padded rectangle, while reserved and block cells are
            // tested under the footprint alone.
            for (int zz = Math.max(0, z - pad); zz < Math.min(H, z + bd + pad); zz++)
                for (int xx = Math.max(0, x - pad); xx < Math.min(W, x + bw + pad); xx++)
                    if (occ[xx + zz * W]) return false;
            for (int zz = z; zz < z + bd; zz++)
                for (int xx = x; xx < x + bw; xx++) {
                    int idx = xx + zz * W;
                    if (reserved[idx] || block[idx]) return false;
                }
            return true;
        }

        boolean farFromSame(String id, double cx, double cz) {
            for (V5TownPlan.Lot l : lots)
                if (l.buildingId().equals(id)
                        && Math.hypot(cx - (l.x0() + l.w() / 2.0),
                        cz - (l.z0() + l.h() / 2.0)) < REPEAT_DISTANCE)
                    return false;
            return true;
        }

        void put(V5TownPlan.Footprint f, int x, int z, int turns, Side frontage, String street, int pad) {
            int bw = turns % 2 == 0 ? f.width() : f.depth();
            int bd = turns % 2 == 0 ? f.depth() : f.width();
            lots.add(new V5TownPlan.Lot(f.id(), x, z, bw, bd, turns, frontage, street));
            // Pad cells around the lot become occupied, so a later free() with its own pad keeps
            // at least that gap.
            for (int zz = Math.max(0, z - pad); zz < Math.min(H, z + bd + pad); zz++)
                for (int xx = Math.max(0, x - pad); xx < Math.min(W, x + bw + pad); xx++)
                    occ[xx + zz * W] = true;
            count.merge(f.id(), 1, Integer::sum);
        }

        boolean placeAt(V5TownPlan.Footprint f, int x, int z, Side frontage, String street) {
            int turns = turnsFor(f.frontage(), frontage);
            if (!f.allows(turns)) return false;
            int bw = turns % 2 == 0 ? f.width() : f.depth();
            int bd = turns % 2 == 0 ? f.depth() : f.width();
            // Bounded by the band and checked without padding, yet put() marks 2 cells of padding.
            if (!free(x, z, bw, bd, 0, true)) return false;
            put(f, x, z, turns, frontage, street, 2);
            return true;
        }

        boolean placeAtUnbounded(V5TownPlan.Footprint f, int x, int z, Side frontage, String street) {
            int turns = turnsFor(f.frontage(), frontage);
            if (!f.allows(turns)) return false;
            int bw = turns % 2 == 0 ? f.width() : f.depth();
            int bd = turns % 2 == 0 ? f.depth() : f.width();
            // Plan-wide check with 2 cells of padding, for sites outside the building band.
            if (!free(x, z, bw, bd, 2, false)) return false;
            put(f, x, z, turns, frontage, street, 2);
            return true;
        }

        /** Walks along one side of a street placing lots that face it. */
        void frontage(V5Street street, int side, ZoneFn zoneAt, double startT,
                      List<String> restrict, int gapMin, int gapMax, int stepMin, int stepMax) {
            // t is arc length along the street; every branch below advances it, so the loop always
            // ends.
            double t = startT;
            ArrayDeque<String> recent = new ArrayDeque<>();
            double length = street.length();
            while (t < length) {
                int idx = street.indexAt(t);
                V5Geometry.P p = street.point(idx);
                V5Geometry.P tan = street.tangent(idx);
                V5Geometry.P nrm = tan.normal().times(side);
                // Lots face the street, so the wanted side is opposite the outward normal; curves
                // more than 18 degrees off an axis are skipped.
                Side want = snap(nrm.times(-1), 18);
                // The zone is sampled 20 cells past the street's half width on this side.
                String zone = zoneAt.zone(p.plus(nrm.times(street.kind().total / 2.0 + 20)));
                if (want == null || zone == null) { t += 2; continue; }

                List<V5TownPlan.Footprint> candidates = new ArrayList<>();
                if (restrict != null) {
                    // Restricted ids are taken as given; the caller checks that the hospital id
                    // exists in the catalog.
                    for (String id : restrict) candidates.add(byId.get(id));
                }
                else for (V5TownPlan.Footprint f : rq.catalog())
                    if (f.zones().contains(zone)) candidates.add(f);
                Collections.shuffle(candidates, rng);

                V5Geometry.P outward = new V5Geometry.P(want.dx, want.dz);
                // Facing N or S means the street runs along x here.
                boolean xAxis = want.dz != 0;
                // along is the travel direction on that axis; lots extend forward from the current
                // point.
                int along = (xAxis ? tan.x() : tan.z()) >= 0 ? 1 : -1;

                boolean placed = false;
                for (V5TownPlan.Footprint f : candidates) {
                    // The last three placed ids are skipped, so neighbours vary, and so are
                    // footprints at their cap.
                    if (recent.contains(f.id())
                            || count.getOrDefault(f.id(), 0) >= f.cap()) continue;
                    int turns = turnsFor(f.frontage(), want);
                    if (!f.allows(turns)) continue;
                    int bw = turns % 2 == 0 ? f.width() : f.depth();
                    int bd = turns % 2 == 0 ? f.depth() : f.width();
                    int runLen = xAxis ? bw : bd;
                    for (int push = 0; push < 7; push++) {
                        // Setback is the half width plus a random gapMin..gapMax plus one cell per
                        // push, up to 6 extra.
                        double gap = street.kind().total / 2.0 + gapMin
                                + rng.nextInt(gapMax - gapMin + 1) + push;
                        V5Geometry.P fp = p.minus(outward.times(gap));
                        // For N facing the lot's front edge sits at the setback line; for S the
                        // lot ends there.
                        int z = want == Side.N ? (int) Math.floor(fp.z())
                                : want == Side.S ? (int) Math.ceil(fp.z()) - bd : 0;
                        int x = want == Side.W ? (int) Math.floor(fp.x())
                                : want == Side.E ? (int) Math.ceil(fp.x()) - bw : 0;
                        if (xAxis) x = along > 0 ? (int) Math.round(p.x()) : (int) Math.round(p.x()) - bw;
                        else z = along > 0 ? (int) Math.round(p.z()) : (int) Math.round(p.z()) - bd;
                        if (free(x, z, bw, bd, 1, true)
                                && farFromSame(f.id(), x + bw / 2.0, z + bd / 2.0)) {
                            put(f, x, z, turns, want, street.id(), 2);
                            recent.addLast(f.id());
                            if (recent.size() > 3) recent.removeFirst();
                            placed = true;
                            // Advance by the lot's run plus a random step, divided by the
                            // tangent's axis component to turn axis length into arc length. For
                            // example, 20 + 3 with tan.x 0.95 gives 24.2.
                            t += (runLen + stepMin + rng.nextInt(stepMax - stepMin + 1))
                                    / Math.max(0.5, Math.abs(xAxis ? tan.x() : tan.z()));
                            break;
                        }
                        // Pushing further back does not help once the spot
                        // overlaps taken ground.
                        if (anyIn(occ, x, z, bw, bd) || anyIn(reserved, x, z, bw, bd)) break;
                    }
                    if (placed) break;
                }
                // After a failed spot the walk moves 3 cells.
                if (!placed) t += 3;
            }
        }

        boolean anyIn(boolean[] field, int x, int z, int bw, int bd) {
            // Clipped to the plan, so parts outside count as empty.
            for (int zz = Math.max(0, z); zz < Math.min(H, z + bd); zz++)
                for (int xx = Math.max(0, x); xx < Math.min(W, x + bw); xx++)
                    if (field[xx + zz * W]) return true;
            return false;
        }

        List<String> fillerKinds(String zone) {
            if (zone == null) return List.of();
            return switch (zone) {
                case "core" -> List.of("parkplatz", "markt", "bushalt", "garten_klein");
                case "inner" -> List.of("spielplatz", "kleingarten", "basketball",
                        "garten_klein", "brache");
                case "industry" -> List.of("lager", "schrott", "parkplatz");
                default -> List.of("kleingarten", "brache", "camp", "baustelle");
            };
        }

        /** Fills free strips along one side of a street with small sites. */
        void fillGaps(V5Street street, int side) {
            double t = 0;
            while (t < street.length()) {
                int idx = street.indexAt(t);
                V5Geometry.P p = street.point(idx);
                V5Geometry.P tan = street.tangent(idx);
                V5Geometry.P nrm = tan.normal().times(side);
                Side want = snap(nrm.times(-1), 18);
                // The zone is sampled 12 cells past the half width, closer than frontage's 20.
                List<String> kinds = fillerKinds(zone(p.plus(nrm.times(street.kind().total / 2.0 + 12))));
                if (want == null || kinds.isEmpty()) { t += 2; continue; }
                V5Geometry.P outward = new V5Geometry.P(want.dx, want.dz);
                boolean xAxis = want.dz != 0;
                int along = (xAxis ? tan.x() : tan.z()) >= 0 ? 1 : -1;
                int[] slot = null;
                // Largest free slot first: widest strip, then longest run.
                search:
                for (int strip = 40; strip >= 16; strip -= 2)
                    for (int run = 30; run >= 14; run -= 2) {
                        // The slot's street face lies 2 cells beyond the street's half width.
                        V5Geometry.P inp = p.minus(outward.times(street.kind().total / 2.0 + 2));
                        int w = xAxis ? strip : run, d = xAxis ? run : strip;
                        int x = xAxis ? (along > 0 ? (int) Math.round(p.x())
                                : (int) Math.round(p.x()) - w)
                                : want == Side.W ? (int) Math.floor(inp.x())
                                : want == Side.E ? (int) Math.ceil(inp.x()) - w : 0;
                        int z = xAxis ? want == Side.N ? (int) Math.floor(inp.z())
                                : want == Side.S ? (int) Math.ceil(inp.z()) - d : 0
                                : along > 0 ? (int) Math.round(p.z()) : (int) Math.round(p.z()) - d;
                        if (free(x, z, w, d, 1, true)) {
                            slot = new int[] {x, z, w, d, strip};
                            break search;
                        }
                    }
                if (slot == null) { t += 3; continue; }
                int sx = slot[0], sz = slot[1], bw = slot[2], bd = slot[3];
                double scx = sx + bw / 2.0, scz = sz + bd / 2.0;
                List<String> open = new ArrayList<>();
                int run = xAxis ? bd : bw;
                // Spread of the street distance along the slot's street edge.
                double sMin = Double.MAX_VALUE, sMax = 0;
                // Samples the distance to the street every 2 cells along the slot's street face; a
                // spread over 4 means that face is not parallel to the street.
                for (int k = 0; k < slot[4]; k += 2) {
                    double s = street.nearest(
                            want == Side.W ? sx : want == Side.E ? sx + bw : sx + k + 0.5,
                            want == Side.N ? sz : want == Side.S ? sz + bd : sz + k + 0.5)[1];
                    sMin = Math.min(sMin, s);
                    sMax = Math.max(sMax, s);
                }
                for (String k : kinds) {
                    // Bus stops need a depth of at least 16.
                    if (k.equals("bushalt") && run < 16) continue;
                    // Bus stops and markets need an edge parallel to the street.
                    if ((k.equals("bushalt") || k.equals("markt")) && sMax - sMin > 4) continue;
                    // A kind at its FILLER_CAP count, default 2, is skipped.
                    if (fillers.stream().filter(f -> f.kind().equals(k)).count()
                            >= FILLER_CAP.getOrDefault(k, 2)) continue;
                    // Same-kind fillers must have centres more than 140 cells apart.
                    boolean far = fillers.stream().filter(f -> f.kind().equals(k))
                            .allMatch(f -> Math.hypot(scx - (f.x0() + f.w() / 2.0),
                                    scz - (f.z0() + f.h() / 2.0)) > 140);
                    if (far) open.add(k);
                }
                // Slots under 432 cells of area are dropped; for example, 16 x 28 = 448 passes and
                // 16 x 26 = 416 fails.
                if (open.isEmpty() || bw * bd < 432) { t += 4; continue; }
                String kind = open.get(rng.nextInt(open.size()));
                fillers.add(new V5TownPlan.Filler(kind, sx, sz, bw, bd, want));
                for (int zz = Math.max(0, sz - 1); zz < Math.min(H, sz + bd + 1); zz++)
                    for (int xx = Math.max(0, sx - 1); xx < Math.min(W, sx + bw + 1); xx++)
                        occ[xx + zz * W] = true;
                // The walk moves past the slot's length plus 3, converted to arc length as in
                // frontage.
                t += (slot[4] + 3) / Math.max(0.5, Math.abs(xAxis ? tan.x() : tan.z()));
            }
        }

        // ----- scene anchors --------------------------------------------------

        /** Scene kind and radius. */
        static final String[][] SCENES = {
                {"heli", "13"}, {"checkpoint", "12"}, {"camp", "13"},
                {"grab", "10"}, {"gefecht", "11"}, {"lazarett", "12"},
                {"bus", "10"}, {"picknick", "7"}, {"hochsitz", "7"},
                {"abwurf", "9"}, {"garten", "11"}, {"feuer", "8"},
                {"wohnmobil", "10"}, {"funk", "9"},
        };

        /** Places scenes on open ground in the city area, at least 70 apart,
         *  and a bent footpath from each to the nearest walkway or plaza. */
        void scenesAndPaths() {
            boolean[] open = new boolean[W * H];
            // Scenes stay at least 6 cells inside the city area and 22 from the plan edge.
            boolean[] deep = V5Grid.erode(cityArea, W, H, 6);
            // Yard ground around lots is not open.
            int[] claimed = yards();
            for (int i = 0; i < open.length; i++) {
                int x = i % W, z = i / W;
                boolean inside = x >= 22 && z >= 22 && x < W - 22 && z < H - 22;
                open[i] = inside && deep[i] && !raster.street(i)
                        && !raster.gravel[i] && !occ[i] && !reserved[i] && claimed[i] == 0;
            }
            List<String[]> order = new ArrayList<>(List.of(SCENES));
            Collections.shuffle(order, rng);
            for (String[] row : order) {
                int r = Integer.parseInt(row[1]);
                // Recomputed per scene because each placed scene closes ground.
                double[] dist = V5Grid.distanceTo(invert(open), W, H);
                List<Integer> cand = new ArrayList<>();
                // A centre needs a clear distance of radius + 3 to any ground that is not open.
                for (int i = 0; i < dist.length; i++) if (dist[i] >= r + 3) cand.add(i);
                if (cand.isEmpty()) continue;
                Collections.shuffle(cand, rng);
                // Up to 4000 shuffled candidates are tried; the first more than 70 cells from
                // every earlier scene wins.
                for (int i = 0; i < Math.min(4000, cand.size()); i++) {
                    int idx = cand.get(i);
                    double sx = idx % W + 0.5, sz = idx / W + 0.5;
                    if (!scenes.stream().allMatch(s -> Math.hypot(s.x() - sx, s.z() - sz) > 70))
                        continue;
                    scenes.add(new V5TownPlan.Scene(row[0], sx, sz, r));
                    // Closes a square of radius + 4 around the scene.
                    for (int zz = (int) sz - r - 4; zz <= (int) sz + r + 4; zz++)
                        for (int xx = (int) sx - r - 4; xx <= (int) sx + r + 4; xx++) {
                            if (xx >= 0 && zz >= 0 && xx < W && zz < H) open[xx + zz * W] = false;
                        }
                    break;
                }
            }
            List<int[]> walkable = new ArrayList<>();
            for (int i = 0; i < W * H; i++)
                if (raster.walk[i] || raster.plaza[i]) walkable.add(new int[] {i % W, i / W});
            for (V5TownPlan.Scene s : scenes) {
                int[] best = null;
                double bd = Double.MAX_VALUE;
                // Brute-force nearest walkway or plaza cell.
                for (int[] w : walkable) {
                    double d = Math.hypot(w[0] + 0.5 - s.x(), w[1] + 0.5 - s.z());
                    if (d < bd) { bd = d; best = w; }
                }
                if (best == null) continue;
                List<V5Geometry.P> path = bend(new V5Geometry.P(s.x(), s.z()),
                        new V5Geometry.P(best[0] + 0.5, best[1] + 0.5));
                // Paths that cross lots or roads are dropped, while the scene stays.
                if (clearPath(path)) paths.add(path);
            }
        }

        static boolean[] invert(boolean[] in) {
            // Lets distanceTo measure how far each cell lies from ground that is not open.
            boolean[] out = new boolean[in.length];
            for (int i = 0; i < in.length; i++) out[i] = !in[i];
            return out;
        }

        /** Quadratic Bezier from a to b with a random sideways bend. */
        List<V5Geometry.P> bend(V5Geometry.P a, V5Geometry.P b) {
            // The tiny term avoids division by zero when both ends coincide.
            double len = b.minus(a).length() + 1e-9;
            V5Geometry.P nrm = new V5Geometry.P(-(b.z() - a.z()) / len, (b.x() - a.x()) / len);
            // The control point is shifted sideways by up to ±22% of the path length.
            V5Geometry.P cp = V5Geometry.mid(a, b)
                    .plus(nrm.times((rng.nextDouble() * 0.44 - 0.22) * len));
            // About one sample per cell, at least 4; u runs from 0 to 1 inclusive, so both ends
            // are exact.
            int n = Math.max(4, (int) len);
            List<V5Geometry.P> out = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                double u = (double) i / (n - 1);
                out.add(a.times((1 - u) * (1 - u))
                        .plus(cp.times(2 * (1 - u) * u))
                        .plus(b.times(u * u)));
            }
            return out;
        }

        /** A path is clear when its inner points avoid lots and roads. */
        boolean clearPath(List<V5Geometry.P> path) {
            // The first and last 3 points are skipped so the ends may touch the scene and the
            // walkway.
            for (int i = 3; i < path.size() - 3; i++) {
                int x = (int) path.get(i).x(), z = (int) path.get(i).z();
                if (x < 0 || z < 0 || x >= W || z >= H) return false;
                if (occ[x + z * W] || raster.road[x + z * W]) return false;
            }
            return true;
        }

        /** Yard cells grown out from each lot (1-based lot index), without
         *  the lot cells themselves. */
        int[] yards() {
            int[] claim = new int[W * H];
            for (int li = 0; li < lots.size(); li++) {
                V5TownPlan.Lot l = lots.get(li);
                for (int z = l.z0(); z < l.z0() + l.h(); z++)
                    for (int x = l.x0(); x < l.x0() + l.w(); x++)
                        if (x >= 0 && z >= 0 && x < W && z < H) claim[x + z * W] = li + 1;
            }
            boolean[] growable = new boolean[W * H];
            boolean[] nearStreet = V5Grid.dilate(streetMask(), W, H, 2);
            for (int i = 0; i < growable.length; i++)
                growable[i] = cityArea[i] && claim[i] == 0 && !nearStreet[i] && !reserved[i] && !occ[i];
            // Claims grow up to 36 cells into that ground.
            int[] grown = V5Grid.grow(claim, growable, W, H, 36);
            for (int i = 0; i < grown.length; i++)
                if (claim[i] != 0) grown[i] = 0;
            return grown;
        }

        static List<V5Geometry.P> intersections(V5Street a, V5Street b) {
            List<V5Geometry.P> out = new ArrayList<>();
            for (int i = 0; i < a.size(); i++) {
                // Points of a outside b's bounding box, padded by 1, are skipped before the
                // costlier nearest() call.
                if (a.x(i) < b.minX() - 1 || a.x(i) > b.maxX() + 1
                        || a.z(i) < b.minZ() - 1 || a.z(i) > b.maxZ() + 1) continue;
                if (b.nearest(a.x(i), a.z(i))[1] < 0.8) {
                    V5Geometry.P p = a.point(i);
                    // Hits within 6 cells of an earlier hit merge, so one crossing yields one
                    // point.
                    if (out.stream().allMatch(q -> q.dist(p) > 6)) out.add(p);
                }
            }
            return out;
        }

        static List<V5Geometry.P> points(V5Street s) {
            // A list copy of the street's points, used for the plan's ring.
            List<V5Geometry.P> out = new ArrayList<>(s.size());
            for (int i = 0; i < s.size(); i++) out.add(s.point(i));
            return out;
        }
    }
}

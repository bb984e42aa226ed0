/*
 * Builds a complete town plan from a request and checks a finished plan against gate and fixed-lot
 * rules. run takes the given shape or generates one, and reserves the fixed lots before any street
 * is laid. It then builds the primary streets and plaza, assigns districts, places sites, and
 * traces, cleans and extends the street network. After that it rasterises, fills lots, driveways
 * and fillers, and adds stories, paths, marks and sewers. The order is load-bearing: measureTaken
 * runs only after sites are placed, the primary street count is captured before streamlines add
 * more, and the raster is rebuilt when driveways change it. requireCapital and gateFault only read
 * a finished plan and never change it.
 */
package com.ixnovik.cities.city.v6;

import com.ixnovik.cities.city.v5.V5Raster;
import com.ixnovik.cities.city.v5.V5Sewer;
import com.ixnovik.cities.city.v5.V5TownPlan;

import java.util.Map;
import java.util.Set;

/** Plans a V6 town: shape, streets, sites, lots, fillers, paths and sewers. */
public final class V6TownPlanner {
    /** Rows checked inward from each gate. */
    public static final int GATE_TERMINAL_ROWS = 16;

    /**
     * Only static members, so no instances.
     */
    private V6TownPlanner() {}

    public record Request(long seed,
                          V6Character character,
                          int tiles,
                          java.util.List<V5TownPlan.Footprint> catalog,
                          Map<String, String> categories,
                          Map<String, Integer> worldCounts,
                          V6Shape.Shape shape,
                          java.util.List<V5TownPlan.Lot> fixedLots,
                          Set<String> hospitalFamily) {
        public Request {
            // A null fixedLots becomes an empty list. Set.copyOf and List.copyOf throw on a null
            // hospitalFamily or on null elements, and they make the record independent of later
            // changes to the caller's collections.
            var fixed = fixedLots == null ? java.util.List.<V5TownPlan.Lot>of()
                : java.util.List.copyOf(fixedLots);
            var hospitals = Set.copyOf(hospitalFamily);
            fixedLots = fixed;
            hospitalFamily = hospitals;
        }

        /**
         * The shorter constructors chain down with an empty hospital set, an empty fixed-lot list
         * and a null shape. run generates a shape whenever it is null.
         */
        public Request(long seed, V6Character character, int tiles,
                       java.util.List<V5TownPlan.Footprint> catalog,
                       Map<String, String> categories,
                       Map<String, Integer> worldCounts,
                       V6Shape.Shape shape,
                       java.util.List<V5TownPlan.Lot> fixedLots) {
            this(seed, character, tiles, catalog, categories, worldCounts, shape, fixedLots, Set.of());
        }

        public Request(long seed, V6Character character, int tiles,
                       java.util.List<V5TownPlan.Footprint> catalog,
                       Map<String, String> categories,
                       Map<String, Integer> worldCounts,
                       V6Shape.Shape shape) {
            this(seed, character, tiles, catalog, categories, worldCounts, shape, java.util.List.of());
        }

        public Request(long seed, V6Character character, int tiles,
                       java.util.List<V5TownPlan.Footprint> catalog,
                       Map<String, String> categories,
                       Map<String, Integer> worldCounts) {
            this(seed, character, tiles, catalog, categories, worldCounts, null, java.util.List.of());
        }
    }

    /**
     * V6Town is package-private, so the town is carried as Object. Code in this package can cast
     * it back to V6Town.
     */
    public record Result(V5TownPlan plan, Object town) {}

    /**
     * Collects the ids whose category is exactly "hospital". The result cannot be modified.
     */
    public static Set<String> hospitalFamily(Map<String, String> categories) {
        var hospitals = new java.util.HashSet<String>();
        categories.forEach((id, category) -> {
            if ("hospital".equals(category)) hospitals.add(id);
        });
        return Set.copyOf(hospitals);
    }

    public static V5TownPlan plan(Request request) {
        return run(request).plan();
    }

    public static Result run(Request request) {
        var shape = request.shape() != null ? request.shape()
            : V6Shape.generate(request.seed(), request.character(), request.tiles());
        var town = new V6Town(request.seed(), request.character(), shape);

        // fixed lots are reserved with a three-block margin before any street is laid
        for (var fixed : request.fixedLots()) {
            town.fixed.add(fixed);
            town.take(fixed.x0() - 3, fixed.z0() - 3, fixed.w() + 6, fixed.h() + 6);
        }

        var plaza = V6Primary.build(town);
        B7Stadtteile.assign(town);
        var sites = new V6Sites(town, request.catalog(), request.hospitalFamily());
        sites.place();

        // The distance field is taken only after sites have marked their cells, so later
        // clearOfSites calls steer around them.
        town.measureTaken();
        // Streets up to this count come from the primary stage. V6Network.cleanup receives the
        // count to tell them apart from the streamline streets added next.
        int primaryCount = town.streets.size();
        V6Streamlines.trace(town);
        V6Network.cleanup(town, primaryCount);
        V6Paths.footways(town);
        var busStops = V6Bus.plan(town);

        var surfaceSquares = new java.util.ArrayList<V5TownPlan.Plaza>();
        surfaceSquares.add(plaza);
        surfaceSquares.addAll(town.squares);
        V5Raster raster = V5Raster.build(town.W, town.H, town.streets,
            town.roundabouts, surfaceSquares, town.bulbs);
        var lots = new V6Lots(town, request.catalog(), request.categories(),
            raster, sites.lots, request.hospitalFamily());
        lots.fill();

        // driveways; the raster is rebuilt once when any were added
        var footprints = new java.util.HashMap<String, int[]>();
        // Maps each catalog id to its width and depth. With duplicate ids, the last item wins.
        for (var item : request.catalog())
            footprints.put(item.id(), new int[] {item.width(), item.depth()});
        // drives returns how many driveways it added. The raster is built again only when that
        // count is positive, so later stages see the new ones.
        if (V6Access.drives(town, lots.lots, footprints, raster) > 0)
            raster = V5Raster.build(town.W, town.H, town.streets,
                town.roundabouts, surfaceSquares, town.bulbs);

        // Bus stops join the site fillers before V6Fill, so the filler stages downstream receive
        // both.
        var fillers = new java.util.ArrayList<>(sites.fillers);
        fillers.addAll(busStops);
        V6Fill.fill(town, raster, lots.lots, fillers);
        var scenes = V6Story.place(town, lots.lots, fillers);
        var trod = V6Paths.trodden(town, raster, lots.lots, fillers, scenes);
        // access paths are laid with the trodden ones already known
        trod.addAll(V6Paths.access(town, raster, lots.lots, fillers, scenes, trod));
        V6Marks.apply(town, raster, lots.lots, fillers);
        var sewer = V5Sewer.plan(town.streets, raster, town.roundabouts, lots.lots,
            sites.plantGate, request.seed());
        var plan = new V5TownPlan(request.seed(), form(shape.form()), town.W, town.H,
            town.node, plaza, shape.outline(), town.streets, town.roundabouts,
            sites.parcels, lots.lots, fillers, scenes, trod, raster, sewer);
        return new Result(plan, town);
    }

    /** Throws when a gate is blocked, or a fixed lot leaves the plan, is crossed
     * by town ground, is overlapped, or opens onto neither street nor square. */
    public static void requireCapital(V5TownPlan plan, V6Shape.Shape shape,
                                      java.util.List<V5TownPlan.Lot> fixedLots) {
        // Gate faults are checked before any fixed lot, and only the first gate fault found is
        // reported.
        var fault = gateFault(plan, shape);
        if (fault != null)
            throw new IllegalStateException("V6 capital gate terminal: " + fault);
        var raster = plan.raster();
        int w = plan.width(), h = plan.height();
        for (var fixed : fixedLots) {
            // Every cell of the lot must lie on the plan and carry none of road, walk, plaza,
            // island or gravel.
            for (int z = fixed.z0(); z < fixed.z0() + fixed.h(); z++)
                for (int x = fixed.x0(); x < fixed.x0() + fixed.w(); x++) {
                    if (x < 0 || z < 0 || x >= w || z >= h)
                        throw new IllegalStateException("Fixed lot leaves the plan: " + fixed);
                    int i = x + z * w;
                    if (raster.road[i] || raster.walk[i] || raster.plaza[i]
                        || raster.island[i] || raster.gravel[i])
                        throw new IllegalStateException("Town ground runs through the fixed lot "
                            + fixed.buildingId() + " at " + x + "," + z);
                }
            for (var other : plan.lots()) {
                // Lots with the fixed lot's building id are skipped, so the placed copy of the
                // fixed lot is not reported against itself. Fillers get no such exemption.
                if (other == fixed || other.buildingId().equals(fixed.buildingId())) continue;
                if (other.x0() < fixed.x0() + fixed.w() && fixed.x0() < other.x0() + other.w()
                    && other.z0() < fixed.z0() + fixed.h() && fixed.z0() < other.z0() + other.h())
                    throw new IllegalStateException("Lot " + other.buildingId()
                        + " overlaps the fixed lot " + fixed.buildingId());
            }
            for (var filler : plan.fillers()) {
                if (filler.x0() < fixed.x0() + fixed.w() && fixed.x0() < filler.x0() + filler.w()
                    && filler.z0() < fixed.z0() + fixed.h() && fixed.z0() < filler.z0() + filler.h())
                    throw new IllegalStateException("Filler " + filler.kind()
                        + " overlaps the fixed lot " + fixed.buildingId());
            }
            // The opening cell is the one just outside the middle of the facing side. Facing E
            // with x0 = 10, w = 8, z0 = 20 and h = 6 gives (18, 23). It must be a plaza or street
            // cell.
            int cx = fixed.x0() + fixed.w() / 2, cz = fixed.z0() + fixed.h() / 2;
            int fx = switch (fixed.facing()) {
                case E -> fixed.x0() + fixed.w();
                case W -> fixed.x0() - 1;
                default -> cx;
            };
            int fz = switch (fixed.facing()) {
                case S -> fixed.z0() + fixed.h();
                case N -> fixed.z0() - 1;
                default -> cz;
            };
            if (fx < 0 || fz < 0 || fx >= w || fz >= h
                || (!raster.plaza[fx + fz * w] && !raster.street(fx + fz * w)))
                throw new IllegalStateException("The fixed lot " + fixed.buildingId()
                    + " opens onto nothing at " + fx + "," + fz);
        }
    }

    /** Returns why a gate's first rows are not a clear carriageway flanked by
     *  walks, or null when every gate of the shape is clear. */
    public static String gateFault(V5TownPlan plan, V6Shape.Shape shape) {
        var raster = plan.raster();
        int w = plan.width(), h = plan.height();
        // Checks 16 rows inward from each gate across 13 lanes. Lanes with |lane| < 4, the middle
        // 7 cells, must be road, and the 3 cells on each side must be walk and not road. Any cell
        // holding plaza, island, gravel, zebra, a lot or a filler fails. The first fault found
        // ends the check.
        for (var gate : shape.gates().values())
        for (int row = 0; row < GATE_TERMINAL_ROWS; row++)
            for (int lane = -6; lane <= 6; lane++) {
                // walk inward from the gate, across its width
                int x = gate.side().dz != 0 ? gate.x() + lane : gate.x() - gate.side().dx * row;
                int z = gate.side().dz != 0 ? gate.z() - gate.side().dz * row : gate.z() + lane;
                if (x < 0 || z < 0 || x >= w || z >= h)
                    return gate + " leaves the plan at " + x + "," + z;
                int i = x + z * w;
                boolean conductor = Math.abs(lane) < 4;
                if (conductor ? !raster.road[i] : (!raster.walk[i] || raster.road[i]))
                    return gate + (conductor ? " lacks its carriageway" : " lacks its walk")
                        + " at " + x + "," + z + " (row " + row + ")";
                if (raster.plaza[i] || raster.island[i] || raster.gravel[i]
                    || raster.zebra[i])
                    return gate + " carries a crossing or square at " + x + "," + z;
                for (var lot : plan.lots())
                    if (x >= lot.x0() && x < lot.x0() + lot.w()
                        && z >= lot.z0() && z < lot.z0() + lot.h())
                        return gate + " under lot " + lot.buildingId();
                for (var filler : plan.fillers())
                    if (x >= filler.x0() && x < filler.x0() + filler.w()
                        && z >= filler.z0() && z < filler.z0() + filler.h())
                        return gate + " under " + filler.kind();
            }
        return null;
    }

    /**
     * Maps the shape's form name by prefix, with "STUFE" mapping to U. Any other name, including
     * one starting with "U", falls back to BAND.
     */
    static V5TownPlan.Form form(String form) {
        if (form.startsWith("L")) return V5TownPlan.Form.L;
        if (form.startsWith("T")) return V5TownPlan.Form.T;
        if (form.startsWith("KREUZ")) return V5TownPlan.Form.KREUZ;
        if (form.startsWith("STUFE")) return V5TownPlan.Form.U;
        return V5TownPlan.Form.BAND;
    }
}

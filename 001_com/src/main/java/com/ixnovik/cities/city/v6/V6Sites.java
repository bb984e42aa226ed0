package com.ixnovik.cities.city.v6;

import com.ixnovik.cities.city.v5.V5Geometry;
import com.ixnovik.cities.city.v5.V5Street;
import com.ixnovik.cities.city.v5.V5TownPlan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntPredicate;

/**
 * The special sites of a town: the treatment plant with its waterworks, the
 * clinics, the trader, the tower, the high-rise squares, the park, the cemetery
 * and the sports fields. Each is placed beside a street where its score is best.
 */
final class V6Sites {
    private final V6Town t;
    final List<V5TownPlan.Lot> lots = new ArrayList<>();
    final List<V5TownPlan.Filler> fillers = new ArrayList<>();
    final List<V5TownPlan.Parcel> parcels = new ArrayList<>();
    /** The point in front of the treatment plant where its driveway starts. */
    V5Geometry.P plantGate;

    /** Extra ids counted as hospitals; a town gets at most one hospital. */
    private final Set<String> hospitalFamily;

    static final String PLANT = "b7_cities:watertreatmentplant";
    static final String MEGA = "b7_cities:dtc_megaklinik_sonnenring_t6";
    static final String OLD_HOSPITAL = "b7_cities:abandoned_hospital_1";
    static final String TOWER = "b7_cities:dtc_turm_aurora_t6";
    static final String TRADER = "trader";

    private final Map<String, V5TownPlan.Footprint> byId = new HashMap<>();

    V6Sites(V6Town town, List<V5TownPlan.Footprint> templates) {
        this(town, templates, Set.of());
    }

    V6Sites(V6Town town, List<V5TownPlan.Footprint> templates, Set<String> hospitalFamily) {
        // Set.copyOf keeps a private copy, so later changes to the caller's set have no effect
        // here; it throws on a null set or a null element.
        this.hospitalFamily = Set.copyOf(hospitalFamily);
        t = town;
        for (V5TownPlan.Footprint f : templates) {
            byId.put(f.id(), f);
        }
    }

    /** A site placed on the ground, rotated to the street. */
    record Fit(int x0, int z0, int w, int h, V5TownPlan.Side facing, int turns,
               V5Street street, V5Geometry.P at, double score) {
    }

    /**
     * Order matters: each placed site marks its ground taken, so earlier sites get first pick. The
     * plant goes first and throws if it finds no ground.
     */
    void place() {
        int tiles = t.shape.tiles().size();
        plant();
        // the medical sites: not on industrial or rural tiles
        allowedTile = k -> !"industrie".equals(t.tileRole[k]) && !"land".equals(t.tileRole[k]);
        // Gate distance 330 scores best: 330 gives 0, and 410 or 250 give -2.
        fit(MEGA, k -> k == 8 || k == 3 || k == 4, (cl, gd) -> -Math.abs(gd - 330.0) / 40.0);
        if (tiles >= 3) {
            fit(OLD_HOSPITAL, k -> k == 4 || k == 3, (cl, gd) -> gd / 120.0);
        }
        // Resets the medical restriction so that later sites may lie on any tile.
        allowedTile = k -> true;
        // fixed lots take the place of the trader
        if (t.fixed.isEmpty()) {
            trader();
        } else {
            lots.addAll(t.fixed);
        }
        // the tower, then the high-rise squares
        fit(TOWER, k -> k == 2, (cl, gd) -> -gd / 60.0);
        // Five tiles give three high-rise squares; a single tile gives one.
        int towers = 1 + tiles / 2;
        for (int i = 0; i < towers; i++) {
            var p = fit(48 + 16 * t.rng.nextInt(2), 48, null, k -> k == 2,
                    (cl, gd) -> -gd / 80.0 + t.rng.nextDouble(), 2, true);
            if (p != null) {
                take(p, "hochhausplatz");
            }
        }
        // the park: only along ring streets
        ringOnly = true;
        var park = fit(96 + 16 * t.rng.nextInt(2), 64 + 16 * t.rng.nextInt(2), null,
                k -> k == 2 || k == 3 || k == 1,
                (cl, gd) -> -gd / 50.0 + t.rng.nextDouble(), 3, true);
        ringOnly = false;
        if (park != null) {
            take(park, "park");
        }
        // the cemetery
        var cemetery = fit(96, 64, null, k -> k == 4 || k == 7 || k == 5,
                (cl, gd) -> -Math.abs(cl - 40.0) / 10.0 + t.rng.nextDouble(), 4, false);
        if (cemetery != null) {
            take(cemetery, "friedhof");
        }
        // one sports field per residential tile and on the main tile
        for (int node = 0; node < tiles; node++) {
            if ("wohnen".equals(t.tileRole[node]) || node == t.shape.main()) {
                var sport = fit(80, 48, null, k -> k == 3 || k == 4 || k == 8,
                        (cl, gd) -> t.rng.nextDouble(), 3, false, node);
                if (sport != null) {
                    take(sport, "sportplatz");
                }
            }
        }
    }

    /** Fit a hand-authored footprint onto the ground; null means it is not built. */
    private Fit fit(String id, IntPredicate wanted, Score score) {
        var f = byId.get(id);
        if (f == null) {
            return null;
        }
        // only one hospital per town
        if (V6Lots.isHospital(id, hospitalFamily) && (lots.stream().anyMatch(l -> V6Lots.isHospital(l.buildingId(), hospitalFamily))
                || t.fixed.stream().anyMatch(l -> V6Lots.isHospital(l.buildingId(), hospitalFamily)))) {
            return null;
        }
        var best = fit(f.width(), f.depth(), f, wanted, score, 3, true);
        if (best == null) {
            return null;
        }
        lots.add(new V5TownPlan.Lot(id, best.x0(), best.z0(), best.w(), best.h(),
                best.turns(), best.facing(), best.street().id()));
        // Takes a 3-block margin on each side, so a 20×30 site marks 26×36 cells.
        t.take(best.x0() - 3, best.z0() - 3, best.w() + 6, best.h() + 6);
        return best;
    }

    private void take(Fit f, String kind) {
        fillers.add(new V5TownPlan.Filler(kind, f.x0(), f.z0(), f.w(), f.h(), f.facing()));
        t.take(f.x0() - 2, f.z0() - 2, f.w() + 4, f.h() + 4);
    }

    /** Scores a site from the clearance and gate distance at its centre. */
    interface Score {
        double of(double clearance, double gd);
    }

    /** Restricts the tile a site's centre may lie on. */
    private IntPredicate allowedTile = k -> true;

    /**
     * The water treatment plant with its driveway, and the waterworks beside it.
     * Throws if either finds no ground.
     */
    private void plant() {
        var f = byId.get(PLANT);
        if (f == null) {
            return;
        }
        IntPredicate river = k -> k == 6;
        var p = fit(f.width(), f.depth(), f, river,
                (cl, gd) -> gd / 60.0 - cl / 30.0, 4, true);
        if (p == null) {
            p = fit(f.width(), f.depth(), f, k -> k != 1 && k != 2,
                    (cl, gd) -> gd / 60.0 - cl / 30.0, 4, true);
        }
        if (p == null) {
            throw new IllegalStateException("V6 town: no ground for the treatment plant");
        }
        lots.add(new V5TownPlan.Lot(PLANT, p.x0(), p.z0(), p.w(), p.h(),
                p.turns(), p.facing(), "zufahrt-klaerwerk"));
        t.take(p.x0() - 4, p.z0() - 4, p.w() + 8, p.h() + 8);
        // the driveway from the plant's front to the nearest point of its street
        var door = frontMid(p).plus(new V5Geometry.P(p.facing().dx, p.facing().dz).times(3));
        var nearest = p.street().nearest(door.x(), door.z());
        var pt = p.street().point((int) nearest[0]);
        plantGate = door;
        t.add("zufahrt-klaerwerk", V5Street.Kind.SERVICE, List.of(door, pt), false);
        // the waterworks: an east- or west-facing plot as close to the plant as
        // possible, first on the plant's district, then almost anywhere
        for (int attempt = 0; attempt < 2; attempt++) {
            var spot = new V5Geometry.P(p.x0() + p.w() / 2.0, p.z0() + p.h() / 2.0);
            // The first attempt stays on the river district; the second allows anything but
            // districts 1 and 0, which differs from the plant's own fallback.
            var b = fit(18, 18, null, attempt == 0 ? river : k -> k != 1 && k != 0,
                    (cl, gd) -> 0.0, 3, true, -1, spot, true);
            if (b == null) {
                continue;
            }
            // Facing E gives turn 1 and an origin 2 blocks west of the plot. Facing W gives turn
            // -1 and an origin at x0 + 19, so x0 = 100 gives 119.
            int turn = b.facing() == V5TownPlan.Side.E ? 1 : -1;
            int bx = turn > 0 ? b.x0() - 2 : b.x0() + 19;
            int bz = b.z0() - 2;
            parcels.add(new V5TownPlan.Parcel("wasserwerk", bx, bz, 28, turn, 1));
            t.take(b.x0() - 2, b.z0() - 2, b.w() + 4, b.h() + 4);
            return;
        }
        throw new IllegalStateException("V6 town: no ground for the waterworks");
    }

    /**
     * The trader's ground: a plot beside a landstrasse, 70 to 190 blocks from the
     * road's start, preferring the road on the main tile's side. Without a fitting
     * plot the town has no trader.
     */
    private void trader() {
        // wantedTile -2 marks the trader search: only landstrasse streets, a 4-block slide, 70 to
        // 190 blocks from the road's start and a bonus on the main tile's side.
        var at = fit(44, 44, null, k -> k != 1 && k != 7 && k != 0,
                (cl, gd) -> 0.0, 3, true, -2, null, false);
        if (at == null) {
            return;
        }
        // The trader lot is stored unrotated.
        lots.add(new V5TownPlan.Lot(TRADER, at.x0(), at.z0(), at.w(), at.h(), 0, at.facing(), at.street().id()));
        t.take(at.x0() - 3, at.z0() - 3, at.w() + 6, at.h() + 6);
    }

    private static V5Geometry.P frontMid(Fit f) {
        return switch (f.facing()) {
            case N -> new V5Geometry.P(f.x0() + f.w() / 2.0, f.z0());
            case S -> new V5Geometry.P(f.x0() + f.w() / 2.0, f.z0() + f.h());
            case W -> new V5Geometry.P(f.x0(), f.z0() + f.h() / 2.0);
            case E -> new V5Geometry.P(f.x0() + f.w(), f.z0() + f.h() / 2.0);
        };
    }

    private Fit fit(int w, int d, V5TownPlan.Footprint f, IntPredicate wanted, Score score,
                    int setback, boolean onlyMain) {
        return fit(w, d, f, wanted, score, setback, onlyMain, -1, null, false);
    }

    /** While set, only ring streets are considered (used for the park). */
    private boolean ringOnly;

    private Fit fit(int w, int d, V5TownPlan.Footprint f, IntPredicate wanted, Score score,
                    int setback, boolean onlyMain, int wantedTile) {
        return fit(w, d, f, wanted, score, setback, onlyMain, wantedTile, null, false);
    }

    private Fit fit(int w, int d, V5TownPlan.Footprint f, IntPredicate wanted, Score score,
                    int setback, boolean onlyMain, int wantedTile, V5Geometry.P near, boolean eastWestFrontage) {
        Fit best = null;
        for (var s : t.streets) {
            // && binds tighter than ||, so each clause rules out a street on its own. Service
            // streets, the plant driveway among them, never carry sites.
            if (s.kind() == V5Street.Kind.ROUNDABOUT || s.kind() == V5Street.Kind.SERVICE
                    || onlyMain && s.kind() != V5Street.Kind.MAIN && s.kind() != V5Street.Kind.RING
                    || ringOnly && s.kind() != V5Street.Kind.RING || wantedTile == -2 && !s.id().startsWith("landstrasse")) {
                continue;
            }
            for (int side = -1; side <= 1; side += 2) {
                // Samples every 6 blocks and keeps 10 blocks from both ends, so a street of 20
                // blocks or less offers no spot.
                for (double at = 10; at < s.length() - 10; at += 6) {
                    int node = s.indexAt(at);
                    var p = s.point(node);
                    var n = s.tangent(node).normal().times(side);
                    // The plot faces back toward the street, against the outward normal.
                    var facing = V6Lots.facing(n.times(-1));
                    if (eastWestFrontage && facing != V5TownPlan.Side.E && facing != V5TownPlan.Side.W) {
                        continue; // only east- or west-facing plots
                    }
                    int turns = 0;
                    int fw = w;
                    int fd = d;
                    if (f != null) {
                        turns = -1;
                        for (int k = 0; k < 4; k++) {
                            // The first allowed rotation whose frontage faces the street is used.
                            if (f.frontage().turned(k) == facing && f.allows(k)) {
                                turns = k;
                                break;
                            }
                        }
                        if (turns < 0) {
                            continue; // no allowed rotation faces the street
                        }
                        // An odd number of turns swaps width and depth.
                        fw = turns % 2 == 0 ? f.width() : f.depth();
                        fd = turns % 2 == 0 ? f.depth() : f.width();
                    }
                    // start at the street's edge plus setback and slide away until clear of roads
                    boolean good = false;
                    int x0 = 0;
                    int z0 = 0;
                    // free plots may slide further than buildings and the trader
                    int slide = f == null && wantedTile != -2 ? 12 : 4;
                    for (int ring = 0; ring <= slide && !good; ring += 2) {
                        // The plot's street-side edge starts half the road width plus the setback
                        // away from the centre line.
                        var c = p.plus(n.times(s.kind().total / 2.0 + setback));
                        x0 = switch (facing) {
                            case N, S -> (int) Math.round(c.x() - fw / 2.0);
                            // Facing E, the plot lies west of the street, so sliding moves its
                            // east edge further west; W, N and S mirror this.
                            case E -> (int) Math.round(c.x() - fw - ring);
                            case W -> (int) Math.round(c.x() + ring);
                        };
                        z0 = switch (facing) {
                            case E, W -> (int) Math.round(c.z() - fd / 2.0);
                            case S -> (int) Math.round(c.z() - fd - ring);
                            case N -> (int) Math.round(c.z() + ring);
                        };
                        good = clearOfRoads(x0, z0, fw, fd);
                    }
                    if (!good) {
                        continue;
                    }
                    double cx = x0 + fw / 2.0;
                    double cz = z0 + fd / 2.0;
                    if (wantedTile >= 0 && t.shape.tileAt(cx, cz) != wantedTile) {
                        continue;
                    }
                    if (!allowedTile.test(t.shape.tileAt(cx, cz))) {
                        continue;
                    }
                    // the trader lies 70 to 190 blocks from the road's start
                    if (wantedTile == -2) {
                        double fromStart = s.point(0).dist(new V5Geometry.P(cx, cz));
                        if (fromStart < 70 || fromStart > 190) {
                            continue;
                        }
                    }
                    if (!clear(x0, z0, fw, fd, wanted)) {
                        if (ringOnly) {
                            V6Streamlines.stat("park-" + whyNot(x0, z0, fw, fd, wanted));
                        }
                        continue;
                    }
                    // The score is read at the cell under the truncated centre; W is the row
                    // stride.
                    int idx = (int) cx + (int) cz * t.W;
                    double sc = score.of(t.clearance[idx],
                            t.gd[idx] == Double.MAX_VALUE ? 1.0e6 : t.gd[idx]);
                    if (near != null) {
                        sc = -near.dist(new V5Geometry.P(cx, cz)); // the closest to the given point wins
                    }
                    // sideOfMain gives "-" when no gate lies on the main tile.
                    if (wantedTile == -2 && s.id().contains(sideOfMain())) {
                        sc += 5; // prefer the road on the main tile's side
                    }
                    // The comparison is strict, so on equal scores the first spot found stays;
                    // with the trader's zero score that is the first fitting spot in street order.
                    if (best == null || sc > best.score()) {
                        best = new Fit(x0, z0, fw, fd, facing, turns, s, p, sc);
                    }
                }
            }
        }
        return best;
    }

    /** The side of the first gate lying on the main tile, or "-" if there is none. */
    private String sideOfMain() {
        for (var gate : t.shape.gates().values()) {
            if (t.shape.tileAt(gate.x(), gate.z()) == t.shape.main()) {
                return gate.side().name().toLowerCase();
            }
        }
        return "-";
    }

    /** Inside the map margin and no road within four blocks. */
    private boolean clearOfRoads(int x0, int z0, int w, int d) {
        // Keeps a 2-block margin to the map border.
        if (x0 < 2 || z0 < 2 || x0 + w > t.W - 2 || z0 + d > t.H - 2) {
            return false;
        }
        // The 4-block search ring is clamped to the map.
        for (int z = Math.max(0, z0 - 4); z < Math.min(t.H, z0 + d + 4); z++) {
            for (int x = Math.max(0, x0 - 4); x < Math.min(t.W, x0 + w + 4); x++) {
                if (t.roadOwner[x + z * t.W] >= 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Why this space is not a park — only for the statistics. */
    private String whyNot(int x0, int z0, int w, int d, IntPredicate wanted) {
        // Same checks in the same order as clear, so the reason given is the first one that fails.
        if (x0 < 2 || z0 < 2 || x0 + w > t.W - 2 || z0 + d > t.H - 2) {
            return "bounds";
        }
        int dFR = 0;
        int ground = 0;
        for (int z = z0 - 2; z < z0 + d + 2; z++) {
            for (int x = x0 - 2; x < x0 + w + 2; x++) {
                int k = x + z * t.W;
                if (t.roadOwner[k] >= 0) return "road" + t.streets.get(t.roadOwner[k]).id();
                if (t.taken[k]) return "taken";
                boolean core = x >= x0 && z >= z0 && x < x0 + w && z < z0 + d;
                if (core) {
                    if (!t.ground[k] || t.clearance[k] < 6) return "edge";
                    ground++;
                    if (wanted.test(t.district[k])) dFR++;
                }
            }
        }
        // Same 75 % rule as clear.
        return dFR >= ground * 0.75 ? "ok" : "district";
    }

    private boolean clear(int x0, int z0, int w, int d, IntPredicate wanted) {
        if (x0 < 2 || z0 < 2 || x0 + w > t.W - 2 || z0 + d > t.H - 2) {
            return false;
        }
        int dFR = 0;
        int ground = 0;
        // The 2-block ring needs no clamping: the bounds check above keeps x0 - 2 and x0 + w + 2
        // inside the map.
        for (int z = z0 - 2; z < z0 + d + 2; z++) {
            for (int x = x0 - 2; x < x0 + w + 2; x++) {
                int k = x + z * t.W;
                if (t.roadOwner[k] >= 0 || t.taken[k]) {
                    return false;
                }
                boolean core = x >= x0 && z >= z0 && x < x0 + w && z < z0 + d;
                if (core) {
                    // Every core cell must be ground with clearance of at least 6.
                    if (!t.ground[k] || t.clearance[k] < 6) {
                        return false;
                    }
                    ground++;
                    if (wanted.test(t.district[k])) {
                        dFR++;
                    }
                }
            }
        }
        // At least three quarters of the core must be in a wanted district; a 48×48 plot has 2304
        // cells and needs 1728.
        return dFR >= ground * 0.75;
    }
}

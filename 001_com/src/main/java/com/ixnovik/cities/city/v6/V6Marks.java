package com.ixnovik.cities.city.v6;

import com.ixnovik.cities.city.v5.V5Geometry;
import com.ixnovik.cities.city.v5.V5Raster;
import com.ixnovik.cities.city.v5.V5Street;
import com.ixnovik.cities.city.v5.V5TownPlan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Road markings: centre lines, crossing bars where a lower street meets a
 *  higher one, and zebra crossings near anchor points. Marks are only ever
 *  set on road cells. */
final class V6Marks {
    private V6Marks() {}

    /** Precedence rank of a street kind. */
    static int rank(V5Street.Kind kind) {
        // The higher rank takes precedence for crossing bars, and kinds not listed rank 0.
        return switch (kind) {
            case ROUNDABOUT -> 4;
            case MAIN, RING -> 3;
            case LOCAL -> 2;
            case LANE -> 1;
            default -> 0;
        };
    }

    /** A centre line runs here: every MAIN/RING, and every LOCAL of length at
     *  least 100 that is not an Altstadt street and whose midpoint lies in
     *  district 2, 6 or 8. */
    static boolean centreLine(V6Town town, V5Street s) {
        if (s.kind() == V5Street.Kind.MAIN || s.kind() == V5Street.Kind.RING) return true;
        if (s.kind() != V5Street.Kind.LOCAL || s.length() < 100 || s.id().startsWith("altstadt")) return false;
        V5Geometry.P mid = s.point(s.size() / 2);
        // The cell under the midpoint. The upper clamp keeps the index inside the district array.
        int zone = town.district[Math.min(town.W * town.H - 1, (int) mid.x() + (int) mid.z() * town.W)];
        return zone == 2 || zone == 6 || zone == 8;
    }

    /** An end of the minor street meeting the major street; minorOut points
     *  outward along the minor street's end. */
    record Junction(V5Geometry.P at, V5Street major, V5Street minor, V5Geometry.P minorOut) {}

    static void apply(V6Town t, V5Raster r, List<V5TownPlan.Lot> lots, List<V5TownPlan.Filler> fillers) {
        int W = t.W, H = t.H;
        // Previous markings are cleared so a repeated run starts fresh.
        Arrays.fill(r.mark, false);
        Arrays.fill(r.zebra, false);
        // One junction scan feeds both the crossing bars and the zebra placement.
        List<Junction> junctions = new ArrayList<>();
        for (V5Street s : t.streets) {
            if (s.closed() || s.kind() == V5Street.Kind.FUSSWEG) continue;
            for (boolean startEnd : new boolean[]{true, false}) {
                V5Geometry.P end = s.point(startEnd ? 0 : s.size() - 1);
                for (V5Street other : t.streets) {
                    if (other == s || other.kind() == V5Street.Kind.FUSSWEG) continue;
                    // A cheap bounding box test with a margin of 14 runs before the nearest point
                    // search.
                    if (end.x() < other.minX() - 14 || end.x() > other.maxX() + 14
                            || end.z() < other.minZ() - 14 || end.z() > other.maxZ() + 14) continue;
                    double[] nr = other.nearest(end.x(), end.z());
                    // nr holds the nearest point index and its distance. An end touches when it
                    // lies within half the total width plus 1.5.
                    if (nr[1] > other.kind().total / 2.0 + 1.5) continue; // end does not touch this street
                    // The direction runs from a point up to 16 back toward the end, clamped for
                    // short streets.
                    V5Geometry.P out = end.minus(s.point(startEnd
                            ? Math.min(s.size() - 1, 16) : Math.max(0, s.size() - 17))).unit();
                    junctions.add(new Junction(other.point((int) nr[0]), other, s, out));
                    // Only the first touching street is recorded for each end.
                    break;
                }
            }
        }
        // Centre lines: kept clear of junction mouths and roundabout rims, solid
        // on MAIN/RING near junctions and roundabouts, dashed everywhere else.
        for (V5Street s : t.streets) {
            if (!centreLine(t, s)) continue;
            boolean mainLike = s.kind() == V5Street.Kind.MAIN || s.kind() == V5Street.Kind.RING;
            for (int i = 0; i < s.size(); i++) {
                V5Geometry.P c = s.point(i);
                double d = Double.MAX_VALUE; double clear = 0;
                for (Junction jc : junctions) {
                    if (jc.major() != s && jc.minor() != s) continue;
                    V5Street o = jc.major() == s ? jc.minor() : jc.major();
                    double dj = jc.at().dist(c);
                    // Only the nearest junction or roundabout counts. Its clearance is half the
                    // other street's total width plus 4, so a crossing street of total 10 clears
                    // 9.
                    if (dj < d) { d = dj; clear = o.kind().total / 2.0 + 4; }
                }
                for (V5TownPlan.Roundabout rb : t.roundabouts) {
                    double dr = Math.hypot(rb.x() - c.x(), rb.z() - c.z()) - (rb.island() + 6);
                    if (dr < d) { d = dr; clear = 4; }
                }
                if (d < clear) continue;                      // mouth clearance
                // solid near the ends of main/ring stretches, dashed otherwise
                if (!(mainLike && d < clear + 14) && s.arc(i) % 8 >= 3) continue;
                paint(r, W, H, c, r.mark);
            }
        }
        // Crossing bars where a lower-ranked street ends at a higher-ranked one;
        // between equals only at ranks of 3 or more and where the major is a roundabout.
        for (Junction jc : junctions) {
            int minRank = rank(jc.minor().kind());
            int majRank = rank(jc.major().kind());
            if (jc.minor().kind() == V5Street.Kind.SERVICE || majRank < minRank) continue;
            // Equal ranks get bars only when the major street is a roundabout.
            if (majRank == minRank && (majRank < 3 || jc.major().kind() != V5Street.Kind.ROUNDABOUT)) continue;
            // A checkered bar across half of the minor street's roadway, just outside the major street.
            V5Geometry.P o = jc.minorOut();
            // Set back from the junction point along the minor street by that same half width plus
            // 1.5, which puts the bar just outside the major street.
            V5Geometry.P base = jc.at().minus(o.times(jc.major().kind().total / 2.0 + 1.5));
            V5Geometry.P w = o.normal();
            double half = jc.minor().kind().roadway / 2.0;
            // Covers only one side of the minor street's axis, half the roadway wide.
            for (double v = 0.5; v <= half; v += 1) {
                V5Geometry.P p = base.plus(w.times(v));
                // Cell parity makes the bar checkered.
                if (((int) Math.floor(p.x()) + (int) Math.floor(p.z())) % 2 == 0) paint(r, W, H, p, r.mark);
            }
        }
        // Zebra anchors: schools and clinics, parks and markets, Altstadt streets
        // meeting the ring, squares and roundabouts.
        List<V5Geometry.P> anchorPoints = new ArrayList<>();
        for (V5TownPlan.Lot lot : lots) {
            String k = lot.buildingId();
            if (k.contains("schule") || k.contains("megaklinik") || k.contains("klinik_berken")
                    || k.contains("hospital_1")) anchorPoints.add(frontPoint(lot));
        }
        for (V5TownPlan.Filler f : fillers) {
            if (f.kind().equals("park") || f.kind().equals("markt"))
                anchorPoints.add(new V5Geometry.P(f.x0() + f.w() / 2.0, f.z0() + f.h() / 2.0));
        }
        for (Junction jc : junctions) {
            if (jc.major().kind() == V5Street.Kind.RING && jc.minor().id().startsWith("altstadt"))
                anchorPoints.add(jc.at());
        }
        for (V5TownPlan.Plaza pl : t.squares)
            anchorPoints.add(new V5Geometry.P((pl.x0() + pl.x1()) / 2.0, (pl.z0() + pl.z1()) / 2.0));
        for (V5TownPlan.Roundabout rb : t.roundabouts)
            anchorPoints.add(new V5Geometry.P(rb.x(), rb.z()));
        List<V5Geometry.P> zebraList = new ArrayList<>();
        // Anchors are served in list order, and a later anchor within 60 of an earlier zebra gets
        // none.
        for (V5Geometry.P a : anchorPoints) zebraNear(t, r, junctions, fillers, a, zebraList);
    }

    /** A point 6 in front of the lot's facing side. */
    static V5Geometry.P frontPoint(V5TownPlan.Lot lot) {
        return switch (lot.facing()) {
            case N -> new V5Geometry.P(lot.x0() + lot.w() / 2.0, lot.z0() - 6);
            case S -> new V5Geometry.P(lot.x0() + lot.w() / 2.0, lot.z0() + lot.h() + 6);
            case W -> new V5Geometry.P(lot.x0() - 6, lot.z0() + lot.h() / 2.0);
            case E -> new V5Geometry.P(lot.x0() + lot.w() + 6, lot.z0() + lot.h() / 2.0);
        };
    }

    static void paint(V5Raster r, int W, int H, V5Geometry.P p, boolean[] target) {
        int x = (int) Math.floor(p.x()), z = (int) Math.floor(p.z());
        // Off-map points are ignored, and only road cells that are not plaza cells get marked.
        if (x < 0 || z < 0 || x >= W || z >= H) return;
        int i = x + z * W;
        if (!r.road[i] || r.plaza[i]) return;
        target[i] = true;
    }

    /** Places a zebra on the nearest suitable straight street point within 40
     *  of the anchor, away from entrances, junctions, roundabouts and bus stops. */
    static void zebraNear(V6Town t, V5Raster r, List<Junction> junctions, List<V5TownPlan.Filler> fillers,
                          V5Geometry.P anchor, List<V5Geometry.P> zebras) {
        for (V5Geometry.P z : zebras) if (z.dist(anchor) < 60) return; // a zebra already lies close by
        V5Street best = null; int bi = -1; double bd = 40;
        for (V5Street s : t.streets) {
            // Only MAIN/RING and LOCAL streets with a centre line get zebras.
            if (s.kind() != V5Street.Kind.MAIN && s.kind() != V5Street.Kind.RING
                    && !(s.kind() == V5Street.Kind.LOCAL && centreLine(t, s))) continue;
            for (int i = 0; i < s.size(); i += 4) {
                V5Geometry.P c = s.point(i);
                double d = c.dist(anchor);
                // The strict comparison keeps the first point found at equal distance. Since bd
                // starts at 40, an anchor with no closer point gets no zebra.
                if (d >= bd || !straight(s, i)) continue;
                boolean ok = true;
                for (V6Shape.Gate g : t.shape.entrances()) if (g.point().dist(c) < 30) ok = false;
                for (Junction jc : junctions) if (jc.at().dist(c) < 15 + jc.major().kind().total / 2.0) ok = false;
                for (V5TownPlan.Roundabout rb : t.roundabouts)
                    if (Math.hypot(rb.x() - c.x(), rb.z() - c.z()) < rb.island() + 22) ok = false;
                // Keep away from bus stops.
                for (V5TownPlan.Filler f : fillers) {
                    if (!f.kind().equals("bushalt")) continue;
                    // Clamping into the bus stop rectangle gives its nearest point, so the 16 is
                    // measured from the rectangle's edge.
                    double fx = Math.max(f.x0(), Math.min(c.x(), f.x0() + f.w()));
                    double fz = Math.max(f.z0(), Math.min(c.z(), f.z0() + f.h()));
                    if (Math.hypot(fx - c.x(), fz - c.z()) < 16) ok = false;
                }
                if (ok) { bd = d; best = s; bi = i; }
            }
        }
        if (best == null) return;
        V5Geometry.P c = best.point(bi), tg = best.tangent(bi);
        // Stripes follow the tangent's dominant axis.
        boolean alongX = Math.abs(tg.x()) >= Math.abs(tg.z());
        int along = (int) Math.floor(alongX ? c.x() : c.z());
        int lane0 = (int) Math.floor(alongX ? c.z() : c.x());
        // Stripes three cells wide along the street, on every other cell across it.
        int half = (int) Math.ceil(best.kind().roadway / 2.0) + 1;
        for (int dl = -1; dl <= 1; dl++) {
            for (int dc = -half; dc <= half; dc++) {
                if (Math.floorMod(dc, 2) != 0) continue;
                int x = alongX ? along + dl : lane0 + dc, z = alongX ? lane0 + dc : along + dl;
                if (x < 0 || z < 0 || x >= t.W || z >= t.H) continue;
                int idx = x + z * t.W;
                if (r.road[idx]) { r.zebra[idx] = true; r.mark[idx] = false; }
            }
        }
        // Marks are cleared over seven cells along the street, on non-road cells too.
        for (int dl = -3; dl <= 3; dl++) // clear other markings around the zebra
            for (int dc = -half; dc <= half; dc++) {
                int x = alongX ? along + dl : lane0 + dc, z = alongX ? lane0 + dc : along + dl;
                if (x < 0 || z < 0 || x >= t.W || z >= t.H) continue;
                r.mark[x + z * t.W] = false;
            }
        zebras.add(c);
    }

    /** The street stays axis-aligned for ±20 points around the index. */
    static boolean straight(V5Street s, int i) {
        for (int d = -20; d <= 20; d += 4) {
            V5Geometry.P t = s.tangent(Math.max(0, Math.min(s.size() - 1, i + d)));
            // Each tangent, sampled every 4 within ±20 and clamped at the street ends, needs one
            // component of magnitude at least 0.985.
            if (Math.max(Math.abs(t.x()), Math.abs(t.z())) < 0.985) return false;
        }
        return true;
    }
}

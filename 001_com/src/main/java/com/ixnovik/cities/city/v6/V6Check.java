/*
 * Checks a finished town plan for geometric defects and returns them as a list of Issue records,
 * each with a kind, a position and the affected object. check wraps every street as a V6Network.St
 * and then runs its sections in order: street ends (stubs, open ends, turning-circle spacing,
 * gaps, acute joins), junction spacing along each street, lots on the plan raster, fillers, scenes
 * and gates. The lot pass fills a local taken mask that the filler and scene passes then read, so
 * lots must be checked before them. meets decides whether an end sits on another street, onAny
 * tests plaza rectangles and frontGap measures how far a front lies from walkable ground.
 */
package com.ixnovik.cities.city.v6;

import com.ixnovik.cities.city.v5.V5Geometry;
import com.ixnovik.cities.city.v5.V5Raster;
import com.ixnovik.cities.city.v5.V5Street;
import com.ixnovik.cities.city.v5.V5TownPlan;

import java.util.ArrayList;
import java.util.List;

/**
 * Geometrie-Check des fertigen Plans. Geprueft wird direkt gegen das
 * Plangitter, also gegen das, was gezeichnet wird.
 *
 * <p>Unter anderem:
 * <ul>
 *   <li><b>stummel</b> -- Strasse kuerzer als 25 m</li>
 *   <li><b>offenes-ende</b> -- Strassenende ohne Anschluss, Platz, Tor, Wendehammer</li>
 *   <li><b>kreuzungen-zu-dicht</b> -- zwei Einmuendungen 6 bis 15 m
 *       auseinander</li>
 *   <li><b>spitzer-winkel</b> -- Anschluss unter 50 Grad</li>
 *   <li><b>luecke</b> -- Strassenende knapp neben einer Strasse, ohne sie
 *       zu erreichen</li>
 *   <li><b>gebaeude-ohne-zugang</b> -- kein begehbarer Boden nah vor der Front</li>
 *   <li><b>flaeche-ueberlappt</b> -- Flaeche liegt auf Strasse, Weg oder
 *       Grundstueck</li>
 * </ul>
 */
public final class V6Check {

    private V6Check() {}

    /** Ein Fund. {@code kind} ist die Art des Fundes, {@code what} das betroffene Objekt. */
    public record Issue(String kind, double x, double z, String what) {

        @Override
        public String toString() {
            // Coordinates are rounded to whole units, so a stub at (12.4, 39.6) on street s3
            // prints as "stummel@12,40 s3".
            return kind + "@" + Math.round(x) + "," + Math.round(z) + " " + what;
        }
    }

    /** @param plazas Plaetze, an denen ein Strassenende ohne Anschluss liegen darf */
    public static List<Issue> check(V5TownPlan plan, boolean[] inside, List<double[]> circles,
                                    List<V5Geometry.P> gates, List<V5TownPlan.Plaza> plazas) {
        // Collects every finding in section order; an empty list means the plan passed all checks.
        List<Issue> out = new ArrayList<>();
        int W = plan.width();
        int H = plan.height();
        V5Raster r = plan.raster();
        List<V5Street> ss = plan.streets();

        // 1. Strassenenden: Stummel, offene Enden, spitze Anschluesse
        List<V6Network.St> sts = new ArrayList<>();
        for (V5Street s : ss) sts.add(new V6Network.St(s.id(), s.kind(), V6Network.points(s), false, s.closed()));
        for (V6Network.St s : sts) {
            // Closed streets have no ends, so they get none of the end checks below; they still
            // take part as the other street in those checks.
            if (s.closed) continue;
            // Service streets are exempt from the stub rule, and a stub is reported once, at its
            // start point.
            if (s.length() < 25.0 && s.kind != V5Street.Kind.SERVICE) {
                out.add(new Issue("stummel", s.end(true).x(), s.end(true).z(), s.id));
            }
            for (boolean start : new boolean[]{true, false}) {
                V5Geometry.P e = s.end(start);
                // An end within 12 units of any gate counts as a legal end.
                boolean achsweg = gates.stream().anyMatch(g -> g.dist(e) < 12.0);
                // plan.plaza() is null-checked before use, and onAny allows 3 units around each
                // plaza rectangle.
                boolean platz = onAny(plazas, e)
                        || plan.plaza() != null && onAny(List.of(plan.plaza()), e);
                // Anschluss oder Ende?
                Object[] conn = meets(sts, s, e);
                if (conn == null) {
                    // kein Anschluss: nur Wendehammer/Kreis/Tor/Platz sind legal.
                    if (!achsweg && !platz) {
                        // Each circle is {x, z, radius}; an end counts as on a circle if it lies
                        // within radius plus 2, so with radius 10 an end 11.5 away still counts.
                        boolean kreis = circles.stream().anyMatch(c -> Math.hypot(c[0] - e.x(), c[1] - e.z()) < c[2] + 2.0);
                        // Service streets, footpaths and streets whose id starts with
                        // "wendehammer" skip the open-end, spacing and gap checks.
                        if (s.kind != V5Street.Kind.SERVICE && s.kind != V5Street.Kind.FUSSWEG
                                && !s.id.startsWith("wendehammer")) {
                            if (!kreis) {
                                out.add(new Issue("offenes-ende", e.x(), e.z(), s.id));
                            } else {
                                // ... und der Wendehammer darf NICHT zu nah an einem
                                // anderen Strassenstueck sitzen
                                for (V6Network.St o : sts) {
                                    if (o == s || !o.near(e, 40.0)) continue;
                                    if (o.kind == V5Street.Kind.FUSSWEG) continue;
                                    V6Network.Foot ft = V6Network.foot(o, e);
                                    // The limit is 13 plus the other street's half width plus 6;
                                    // with a half width of 4, a foot distance of 20 is under 23
                                    // and is reported.
                                    if (ft.dist() < 13.0 + o.half() + 6.0) {
                                        out.add(new Issue("wendehammer-zu-nah", e.x(), e.z(),
                                                s.id + "/" + o.id));
                                    }
                                }
                            }
                            // LUECKE: ein Strassenende knapp neben einer Strasse,
                            // die es nicht erreicht. 1,5 m neben der Fahrbahn zaehlt noch als Anschluss.
                            for (V6Network.St o : sts) {
                                if (o == s || !o.near(e, 30.0)) continue;
                                V6Network.Foot ft = V6Network.foot(o, e);
                                double gap = ft.dist();
                                // Reports only a band beyond the 1.5 tolerance: with a half width
                                // of 3, gaps between 4.5 and 17 count. Ends on a circle are never
                                // reported here.
                                if (gap > o.half() + 1.5 && gap < o.half() + 14.0
                                        && !kreis) {
                                    out.add(new Issue("luecke", e.x(), e.z(), s.id + "->" + o.id));
                                }
                            }
                        }
                    }
                } else {
                    // spitzer Anschluss: Winkel zwischen Endrichtung und Tangente der anderen Strasse
                    V6Network.St o = (V6Network.St) conn[0];
                    V6Network.Foot ft = (V6Network.Foot) conn[1];
                    // This continue skips only the current end, so the other end of s is still
                    // checked.
                    if (o.kind == V5Street.Kind.ROUNDABOUT || s.kind == V5Street.Kind.FUSSWEG
                            || o.kind == V5Street.Kind.FUSSWEG || s.length() < 30.0) continue;
                    V5Geometry.P us = s.outward(start);
                    // Taking the absolute dot product folds angles above 90 degrees onto their
                    // supplement, keeping the result between 0 and 90. The clamp to 1.0 stops
                    // rounding from pushing acos out of range. For example, a dot product of 0.7
                    // gives about 46 degrees and is reported.
                    double ang = Math.toDegrees(Math.acos(Math.min(1.0, Math.abs(us.dot(ft.tangent())))));
                    if (ang < 50.0) {
                        out.add(new Issue("spitzer-winkel", e.x(), e.z(),
                                s.id + " auf " + o.id + " " + Math.round(ang) + "°"));
                    }
                }
            }
        }

        // 1b. Kreuzungsabstand je Strasse
        for (V6Network.St s : sts) {
            if (s.kind == V5Street.Kind.ROUNDABOUT || s.kind == V5Street.Kind.FUSSWEG
                    || s.kind == V5Street.Kind.SERVICE || s.id.startsWith("wendehammer")) continue;
            // Each entry holds the arc position along s where a junction sits, plus the point used
            // to report it.
            List<double[]> pts = new ArrayList<>();   // {s, x, z}
            for (V6Network.St o : sts) {
                if (o == s || o.kind == V5Street.Kind.FUSSWEG || o.kind == V5Street.Kind.SERVICE) continue;
                for (boolean start : new boolean[]{true, false}) {
                    V5Geometry.P e = o.end(start);
                    if (s.near(e, 16.0)) {
                        V6Network.Foot ft = V6Network.foot(s, e);
                        // Another street's end counts as a junction on s when its foot lies within
                        // s's half width plus 1.5; it is recorded at the foot's arc position.
                        if (ft.dist() <= s.half() + 1.5) pts.add(new double[]{ft.arc(), e.x(), e.z()});
                    }
                }
            }
            // The street's own ends count as junctions at arc 0 and at its full length, but only
            // if they actually meet another street.
            if (!s.closed && meets(sts, s, s.end(true)) != null)
                pts.add(new double[]{0, s.end(true).x(), s.end(true).z()});
            if (!s.closed && meets(sts, s, s.end(false)) != null)
                pts.add(new double[]{s.length(), s.end(false).x(), s.end(false).z()});
            // Sorting by arc puts neighbouring junctions next to each other, so only consecutive
            // pairs need comparing.
            pts.sort((a, b) -> Double.compare(a[0], b[0]));
            for (int i = 1; i < pts.size(); i++) {
                double d = pts.get(i)[0] - pts.get(i - 1)[0];
                // Gaps of 6 or less are treated as the same junction, and 15 or more as far enough
                // apart. With arcs 0, 10 and 40, the gap of 10 is reported and the gap of 30 is
                // not.
                if (d > 6.0 && d < 15.0) {
                    out.add(new Issue("kreuzungen-zu-dicht", pts.get(i)[1], pts.get(i)[2],
                            s.id + " " + Math.round(d)));
                }
            }
        }

        // 2. Gebaeude: nicht auf Strasse/Weg/Platz/Insel/Kies, nicht ueberlappend,
        //    innerhalb des Orts, Front nah an begehbarem Boden
        boolean[] taken = new boolean[W * H];
        for (V5TownPlan.Lot l : plan.lots()) {
            for (int z = l.z0(); z < l.z0() + l.h(); z++) {
                for (int x = l.x0(); x < l.x0() + l.w(); x++) {
                    // Setting z past the lot's last row and breaking ends both loops, so this scan
                    // reports at most one issue per lot. The tests run in order: bounds, raster,
                    // earlier lots, then the inside mask.
                    if (x < 0 || z < 0 || x >= W || z >= H) {
                        out.add(new Issue("lot-ausserhalb", l.x0(), l.z0(), l.buildingId()));
                        z = l.z0() + l.h();
                        break;
                    }
                    int i = x + z * W;
                    if (r.road[i] || r.walk[i] || r.plaza[i] || r.island[i] || r.gravel[i]) {
                        out.add(new Issue("lot-auf-strasse", x, z, l.buildingId()));
                        z = l.z0() + l.h();
                        break;
                    }
                    if (taken[i]) {
                        out.add(new Issue("lot-ueberlappt", x, z, l.buildingId()));
                        z = l.z0() + l.h();
                        break;
                    }
                    if (!inside[i]) {
                        out.add(new Issue("lot-ausserhalb", x, z, l.buildingId()));
                        z = l.z0() + l.h();
                        break;
                    }
                }
            }
            // The lot's cells, clipped to the grid, are marked taken even when the scan above
            // reported it.
            for (int z = Math.max(0, l.z0()); z < Math.min(H, l.z0() + l.h()); z++)
                for (int x = Math.max(0, l.x0()); x < Math.min(W, l.x0() + l.w()); x++) taken[x + z * W] = true;

            // Front muss nah an begehbarem Boden liegen
            int gap = frontGap(r, W, H, l.x0(), l.z0(), l.w(), l.h(), l.facing());
            // frontGap returns 99 when nothing walkable is found within reach, so such lots are
            // always reported.
            if (gap > 8) {
                out.add(new Issue("gebaeude-ohne-zugang", l.x0() + l.w() / 2.0,
                        l.z0() + l.h() / 2.0, l.buildingId()));
            }
        }

        // 3. Flaechen duerfen nicht auf Strasse, Weg oder Grundstueck liegen
        for (V5TownPlan.Filler f : plan.fillers()) {
            boolean schluckt = false;
            // schluckt stops the scan after the first overlapping cell, giving at most one issue
            // per filler. Cells off the grid are skipped here, not reported.
            for (int z = f.z0(); z < f.z0() + f.h() && !schluckt; z++)
                for (int x = f.x0(); x < f.x0() + f.w(); x++) {
                    if (x < 0 || z < 0 || x >= W || z >= H) continue;
                    int i = x + z * W;
                    if (r.road[i] || r.walk[i] || taken[i]) {
                        out.add(new Issue("flaeche-ueberlappt", x, z, f.kind()));
                        schluckt = true;
                        break;
                    }
                }
            // Parken/Bushalt muessen an einer Strasse liegen
            if (f.kind().equals("parkplatz") || f.kind().equals("bushalt")) {
                int gap = frontGap(r, W, H, f.x0(), f.z0(), f.w(), f.h(), f.facing());
                // Parking areas and bus stops get a tighter limit of 6 cells than buildings.
                if (gap > 6) {
                    out.add(new Issue(f.kind().equals("parkplatz") ? "parkplatz-ohne-zufahrt"
                            : "bushalt-nicht-an-strasse", f.x0() + f.w() / 2.0,
                            f.z0() + f.h() / 2.0, f.kind()));
                }
            }
        }

        // 4. Story-Orte duerfen nicht auf Strasse, Weg oder Grundstueck liegen
        for (V5TownPlan.Scene s : plan.scenes()) {
            // A scene position is truncated to its cell; positions off the grid are skipped
            // without an issue.
            int x = (int) s.x(), z = (int) s.z();
            if (x < 0 || z < 0 || x >= W || z >= H) continue;
            int i = x + z * W;
            if (r.road[i] || r.walk[i] || taken[i]) {
                out.add(new Issue("story-ort-blockiert", s.x(), s.z(), s.kind()));
            }
        }

        // 5. Tor darf nicht zugeschuettet sein: vom Tor aus muss sich Strasse
        //    oder Weg in Innenrichtung durchziehen
        for (V5Geometry.P g : gates) {
            int gx = (int) Math.floor(g.x());
            int gz = (int) Math.floor(g.z());
            // Innenrichtung aus der inside-Maske raten
            int dx = 0, dz = 0;
            // If the cells north and south of the gate are both inside, the inward direction is
            // taken as horizontal: west if the west cell is inside, otherwise east. If only the
            // north cell is inside, it points north; otherwise it points south.
            if (gz - 1 >= 0 && inside[gx + (gz - 1) * W]) {
                if (gz + 1 < H && inside[gx + (gz + 1) * W]) dx = gx - 1 >= 0 && inside[gx - 1 + gz * W] ? -1 : 1;
                else dz = -1;
            } else dz = 1;
            int frei = 0;
            // Scans a strip 16 cells deep and 13 cells wide (offsets -6 to 6) across the inward
            // direction. Each cell without road or walk counts as free, and so does each cell off
            // the grid; a single free cell is enough to report the gate.
            for (int step = 0; step < 16; step++)
                for (int w = -6; w <= 6; w++) {
                    int px = gx + dx * step + (dz != 0 ? w : 0);
                    int pz = gz + dz * step + (dx != 0 ? w : 0);
                    if (px < 0 || pz < 0 || px >= W || pz >= H) { frei++; continue; }
                    int i = px + pz * W;
                    if (!r.road[i] && !r.walk[i]) frei++;
                }
            if (frei > 0) {
                out.add(new Issue("tor-unvollstaendig", g.x(), g.z(), frei + " Zellen"));
            }
        }
        return out;
    }

    static boolean onAny(List<V5TownPlan.Plaza> ps, V5Geometry.P e) {
        for (V5TownPlan.Plaza p : ps)
            if (e.x() >= p.x0() - 3 && e.x() <= p.x1() + 3 && e.z() >= p.z0() - 3 && e.z() <= p.z1() + 3)
                return true;
        return false;
    }

    /** Findet ein anderes Strassenstueck, auf dem das Ende sitzt. */
    static Object[] meets(List<V6Network.St> sts, V6Network.St s, V5Geometry.P e) {
        // Returns the first match in list order as {street, foot}, which callers cast back, or
        // null when no other street is close enough.
        for (V6Network.St o : sts) {
            if (o == s || !o.near(e, 16.0)) continue;
            V6Network.Foot ft = V6Network.foot(o, e);
            if (ft.dist() <= o.half() + 1.5) return new Object[]{o, ft};
        }
        return null;
    }

    /** Abstand der Front zum naechsten Weg/Strasse/Platz/Kies (0 = direkt an, 99 = keiner in Reichweite). */
    static int frontGap(V5Raster r, int W, int H, int x0, int z0, int w, int h, V5TownPlan.Side f) {
        // For each cell along the facing side (the width for north and south, the height
        // otherwise), this walks outward up to 20 cells. It stops at the grid edge or at the first
        // walk, road, plaza or gravel cell, and keeps the smallest distance. Any side other than
        // N, S or W is scanned as east, so for a lot with x0 10 and w 4 the scan starts at x 14.
        int best = 99;
        int n = f.dz != 0 ? w : h;
        for (int t = 0; t < n; t++) {
            for (int out = 0; out < 20; out++) {
                int x, z;
                switch (f) {
                    case N -> { x = x0 + t; z = z0 - 1 - out; }
                    case S -> { x = x0 + t; z = z0 + h + out; }
                    case W -> { x = x0 - 1 - out; z = z0 + t; }
                    default -> { x = x0 + w + out; z = z0 + t; }
                }
                if (x < 0 || z < 0 || x >= W || z >= H) break;
                int i = x + z * W;
                if (r.walk[i] || r.road[i] || r.plaza[i] || r.gravel[i]) { best = Math.min(best, out); break; }
            }
        }
        return best;
    }
}

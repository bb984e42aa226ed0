/*
 * Holds the shared, mutable state of one town on a W×H cell grid, indexed x + z * W. The state
 * covers the ground mask, each cell's clearance to water or the map edge, the street list with a
 * per-cell owner raster, the taken-cell mask and its distance field, and district, ring, hub and
 * square data that other stages fill in. Streets enter through add, which paints their footprint
 * into roadOwner, and truncate drops trailing streets and repaints the rest. Cells should be
 * reserved with take before measureTaken, because clearOfSites reads only the distance field once
 * it exists. Static helpers compute masked geodesic distance, Chaikin smoothing and bulged
 * reroutes of straight polylines.
 */
package com.ixnovik.cities.city.v6;

import com.ixnovik.cities.city.v5.V5Geometry;
import com.ixnovik.cities.city.v5.V5Grid;
import com.ixnovik.cities.city.v5.V5Street;
import com.ixnovik.cities.city.v5.V5TownPlan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;

final class V6Town {
    /**
     * District codes, each also an index into DISTRICT_NAMES, so NONE = 0 maps to "-".
     */
    static final byte
        NONE = 0,
        ALTSTADT = 1,
        CITY = 2,
        INNEN = 3,
        VORSTADT = 4,
        VILLEN = 5,
        INDUSTRIE = 6,
        LAND = 7,
        STADTTEIL = 8;
    static final String[] DISTRICT_NAMES = {
        "-", "altstadt", "city", "innen", "vorstadt", "villen", "industrie", "land", "stadtteil"};

    final long seed;
    final V6Character character;
    final V6Shape.Shape shape;
    final int W;
    final int H;
    final boolean[] ground;
    final Random rng;
    final V6Noise noise;
    /**
     * Distance from each cell to the nearest non-ground cell, capped by the distance to the map
     * border.
     */
    final double[] clearance;
    final java.util.List<V5Street> streets =
        new ArrayList<>();
    /**
     * Index into streets of the first street that painted each cell, or -1 where no street lies.
     */
    final int[] roadOwner;
    final boolean[] taken;
    byte[] district;
    double[] gd;
    V5Geometry.P node;
    java.util.List<V5Geometry.P> ring;
    double ringRadius;
    final java.util.List<java.util.List<V5Geometry.P>> arterials =
        new ArrayList<>();
    String[] tileRole;
    V5Geometry.P[] hub;
    String[] hubKind;
    double[] ringAmp;
    double[] ringPhase;
    final java.util.List<V5TownPlan.Roundabout> roundabouts =
        new ArrayList<>();
    final java.util.List<V5TownPlan.Plaza> squares =
        new ArrayList<>();
    final java.util.List<double[]> bulbs =
        new ArrayList<>();
    V5TownPlan.Plaza plaza;

    // ring radius at the given angle, modulated by the harmonics from 2 upwards
    double ringR(double angle) {
        // Harmonics 0 and 1 are skipped, so ringAmp[0] and ringAmp[1] have no effect. For example,
        // ringAmp[2] = 0.1 with phase 0 gives r = 1.1 at angle 0 and 0.9 at angle π/2, before
        // scaling by ringRadius.
        double r = 1.0;
        for (int k = 2; k < ringAmp.length; k++) r += ringAmp[k] * Math.cos(k * angle + ringPhase[k]);
        return ringRadius * r;
    }
    final java.util.List<V5TownPlan.Lot> fixed = new ArrayList<>();
    double[] dTaken;

    /**
     * True when the point lies within 3 cells of any square or of the plaza, with inclusive
     * bounds. The combined list is rebuilt on each call.
     */
    boolean onSquare(double x, double z) {
        var all = new ArrayList<>(squares);
        if (plaza != null) all.add(plaza);
        for (var s : all)
            if (x >= s.x0() - 3 && x <= s.x1() + 3 && z >= s.z0() - 3 && z <= s.z1() + 3)
                return true;
        return false;
    }

    // marks a rectangle as taken, clipped to the grid
    void take(int x0, int z0, int w, int h) {
        // Only the part that falls on the grid is marked, and a width or height of zero or less
        // marks nothing.
        for (int z = Math.max(0, z0); z < Math.min(H, z0 + h); z++)
            for (int x = Math.max(0, x0); x < Math.min(W, x0 + w); x++) taken[x + z * W] = true;
    }

    // distance field to the taken cells, used by clearOfSites
    void measureTaken() {
        dTaken = V5Grid.distanceTo(taken, W, H);
    }

    /**
     * Off the grid this is always false. Before measureTaken it tests only the cell itself. After
     * it, the cell's dTaken value must exceed grow + 1.5, so grow = 2 needs a value above 3.5.
     */
    boolean clearOfSites(double x, double z, double grow) {
        int ix = (int) Math.floor(x), iz = (int) Math.floor(z);
        if (!in(ix, iz)) return false;
        return dTaken == null ? !taken[ix + iz * W] : dTaken[ix + iz * W] > grow + 1.5;
    }

    boolean takenAt(int x, int z) {
        return in(x, z) && taken[x + z * W];
    }

    V6Town(long seed, V6Character character, V6Shape.Shape shape) {
        this.seed = seed; this.character = character; this.shape = shape;
        this.W = shape.width(); this.H = shape.height();
        this.ground = shape.ground();
        this.rng = new Random(seed ^ 0x7A3D11);
        this.noise = new V6Noise(seed);

        // The inverted ground mask makes the distance run to the nearest water cell.
        clearance = V5Grid.distanceTo(V6Shape.invert(ground), W, H);
        // the map border counts as water too
        for (int z = 0; z < H; z++)
            for (int x = 0; x < W; x++) {
                int i = x + z * W;
                // The edge term is the cell's distance to the nearest border counted from 1. With
                // W = 100, x = 0 and x = 99 both get 1, so no edge cell has more clearance than
                // that.
                clearance[i] = Math.min(clearance[i], Math.min(Math.min(x + 1, W - x), Math.min(z + 1, H - z)));
            }

            roadOwner = new int[W * H];
            Arrays.fill(roadOwner, -1);
            taken = new boolean[W * H];
    }

    boolean in(int x, int z) { return x >= 0 && z >= 0 && x < W && z < H; }

    boolean groundAt(double x, double z) {
        int ix = (int) Math.floor(x), iz = (int) Math.floor(z);
        return in(ix, iz) && ground[ix + iz * W];
    }

    double clearanceAt(double x, double z) {
        int ix = (int) Math.floor(x), iz = (int) Math.floor(z);
        return in(ix, iz) ? clearance[ix + iz * W] : -1;
    }

    int roadAt(double x, double z) {
        int ix = (int) Math.floor(x), iz = (int) Math.floor(z);
        return in(ix, iz) ? roadOwner[ix + iz * W] : -1;
    }

    /**
     * The new street's index in streets is its owner id in roadOwner. This holds only while
     * streets are appended here and removed from the end.
     */
    V5Street add(String name, V5Street.Kind kind, java.util.List<V5Geometry.P> points, boolean closed) {
        var s = new V5Street(name, kind, points, closed);
        streets.add(s);
        paint(s, streets.size() - 1);
        return s;
    }

    /**
     * Stamps a disc of radius total/2 around every second sample point. A street with total 7
     * gives r = 3.5 and checks a 9×9 block, keeping the cells whose centres lie within 3.5. The
     * first owner wins, so where streets overlap the earlier one keeps the cell.
     */
    void paint(V5Street s, int owner) {
        double r = s.kind().total / 2.0;
        int grow = (int) Math.ceil(r);
        for (int k = 0; k < s.size(); k += 2) {
            double cx = s.x(k), cz = s.z(k);
            int ix = (int) Math.floor(cx), iz = (int) Math.floor(cz);
            for (int z = iz - grow; z <= iz + grow; z++)
                for (int x = ix - grow; x <= ix + grow; x++) {
                    if (!in(x, z)) continue;
                    if (Math.hypot(x + .5 - cx, z + .5 - cz) > r) continue;
                    int i = x + z * W;
                    if (roadOwner[i] < 0) roadOwner[i] = owner;
                }
        }
    }

    /**
     * Because ownership is first-come, the whole raster is cleared and the surviving streets are
     * repainted in index order. Removing cells one by one would lose cells that the dropped
     * streets shared with kept ones.
     */
    void truncate(int n) {
        while (streets.size() > n) streets.remove(streets.size() - 1);
        Arrays.fill(roadOwner, -1);
        for (int k = 0; k < streets.size(); k++) paint(streets.get(k), k);
    }

    boolean[] roadMask() {
        boolean[] m = new boolean[W * H];
        for (int i = 0; i < m.length; i++) m[i] = roadOwner[i] >= 0;
        return m;
    }

    // geodesic distance from sources, moving only across `mask`
    static double[] geodesic(boolean[] mask, int W, int H, java.util.List<int[]> sources) {
        double[] dist = new double[W * H];
        Arrays.fill(dist, Double.MAX_VALUE);
        var pq = new java.util.PriorityQueue<double[]>((a, b) -> Double.compare(a[0], b[0]));
        for (var s : sources) {
            int id = s[0] + s[1] * W;
            if (s[0] < 0 || s[1] < 0 || s[0] >= W || s[1] >= H) continue;
            dist[id] = 0; pq.add(new double[] {0, id});
        }
        int[] dx = {1, -1, 0, 0, 1, 1, -1, -1}, dz = {0, 0, 1, -1, 1, -1, 1, -1};
        double[] w = {1, 1, 1, 1, Math.sqrt(2), Math.sqrt(2), Math.sqrt(2), Math.sqrt(2)};
        while (!pq.isEmpty()) {
            var c = pq.poll();
            int id = (int) c[1];
            // Stale queue entries, superseded by a shorter path, are skipped instead of being
            // removed when improved.
            if (c[0] > dist[id]) continue;
            int x = id % W, z = id / W;
            for (int k = 0; k < 8; k++) {
                int nx = x + dx[k], nz = z + dz[k];
                if (nx < 0 || nz < 0 || nx >= W || nz >= H) continue;
                int nid = nx + nz * W;
                if (!mask[nid]) continue;
                double nd = c[0] + w[k];
                if (nd < dist[nid]) { dist[nid] = nd; pq.add(new double[] {nd, nid}); }
            }
        }
        return dist;
    }

    // Chaikin corner cutting; the end points are kept when the flag is set
    static java.util.List<V5Geometry.P> chaikin(java.util.List<V5Geometry.P> in, int rounds, boolean closed) {
        var pts = in;
        for (int r = 0; r < rounds; r++) {
            if (pts.size() < 3) return pts;
            var out = new ArrayList<V5Geometry.P>();
            if (closed) out.add(pts.get(0));
            for (int i = 0; i < pts.size() - 1; i++) {
                var a = pts.get(i); var b = pts.get(i + 1);
                out.add(new V5Geometry.P(.75 * a.x() + .25 * b.x(), .75 * a.z() + .25 * b.z()));
                out.add(new V5Geometry.P(.25 * a.x() + .75 * b.x(), .25 * a.z() + .75 * b.z()));
            }
            if (closed) out.add(pts.get(pts.size() - 1));
            pts = out;
        }
        return pts;
    }

    // Bends long straight stretches into sine-squared bulges, trying both
    // sides and keeping one whose displaced points all pass `free`.
    static java.util.List<V5Geometry.P> deflect(java.util.List<V5Geometry.P> in,
        double segLen, Random r, double margin, double edgeMargin) {
        return deflect(in, segLen, r, margin, edgeMargin, (x, z) -> true);
    }

    static java.util.List<V5Geometry.P> deflect(java.util.List<V5Geometry.P> in,
        double segLen, Random r, double margin, double edgeMargin, java.util.function.BiPredicate<Double, Double> free) {
        return deflect(in, segLen, r, margin, edgeMargin, free, 3.0, 10);
    }

    static java.util.List<V5Geometry.P> deflect(java.util.List<V5Geometry.P> in,
        double segLen, Random r, double margin, double edgeMargin,
        java.util.function.BiPredicate<Double, Double> free, double minDev, int maxPasses) {
        // Resampling at 2-unit spacing makes point offsets roughly proportional to arc length. The
        // off set holds buckets of 15 entry indices that failed before and are not tried again.
        var pts = V5Geometry.resample(in, 2.0);
        var off = new HashSet<Integer>();
        for (int pass = 0; pass < maxPasses; pass++) {
            int n = pts.size();
            // cumulative arc length, computed once per pass
            var cum = new double[n];
            for (int k = 1; k < n; k++) cum[k] = cum[k - 1] + pts.get(k).dist(pts.get(k - 1));
            int from = -1, to = -1;
            double best = segLen;
            // Candidate spans start at every third point and grow two points at a time. The first
            // point whose chord deviation reaches minDev ends the span, and far steps back to the
            // last point that passed. Only a span longer than segLen, or longer than the best so
            // far, is taken.
            for (int entry = 0; entry < n; entry += 3) {
                if (off.contains(entry / 15)) continue;
                // extend the span while the points stay within minDev of the chord
                int far = entry + 2;
                while (far < n && chordDev(pts, entry, far) < minDev) far += 2;
                far = Math.min(n - 1, far - 2);
                double span = cum[far] - cum[entry];
                if (span > best) { best = span; from = entry; to = far; }
            }
            // The loop ends when no straight span longer than segLen remains.
            if (from < 0) break;
            double arc = cum[n - 1];
            double width = 70 + r.nextDouble() * 30;
            // bulge start near the span's midpoint, clamped to the margins
            double at = Math.max(margin + 4, Math.min(arc - edgeMargin - width - 4,
                (cum[from] + cum[to]) / 2 + (r.nextDouble() - 0.5) * 0.3 * (cum[to] - cum[from]) - width / 2));
            if (at < margin || at + width > arc - edgeMargin) { off.add(from / 15); continue; }
            double side0 = (r.nextBoolean() ? 1 : -1);
            double amp = 9 + r.nextDouble() * 5;
            var chord = pts.get(to).minus(pts.get(from)).unit();
            var nrm = chord.normal();
            // the random side first, then the other one
            java.util.List<V5Geometry.P> chosen = null;
            for (double side : new double[] {side0, -side0}) {
                var out = new ArrayList<V5Geometry.P>(n);
                boolean ok = true;
                for (int i = 0; i < n; i++) {
                    // Points strictly inside the bulge move along the chord normal by
                    // amp·sin²(π·pos). The offset is 0 at both ends and peaks at amp in the
                    // middle, so the line stays continuous.
                    double pos = (cum[i] - at) / width;
                    if (pos <= 0 || pos >= 1) { out.add(pts.get(i)); continue; }
                    double s = Math.sin(Math.PI * pos);
                    var q = pts.get(i).plus(nrm.times(side * amp * s * s));
                    ok &= free.test(q.x(), q.z());
                    out.add(q);
                }
                // A side is accepted only if every moved point passes free. If neither side
                // passes, the span's bucket is banned.
                if (ok) { chosen = out; break; }
            }
            if (chosen == null) { off.add(from / 15); continue; }
            pts = chosen;
        }
        return pts;
    }

    /**
     * Maximum distance to the segment a–b over every second point strictly between them. It is 0
     * when b ≤ a + 1.
     */
    static double chordDev(java.util.List<V5Geometry.P> pts, int a, int b) {
        var p0 = pts.get(a); var p1 = pts.get(b);
        double mx = 0;
        for (int k = a + 1; k < b; k += 2) mx = Math.max(mx, V6Shape.segDist(pts.get(k), p0, p1));
        return mx;
    }

    /**
     * Polyline length, which is 0 for fewer than two points.
     */
    static double length(java.util.List<V5Geometry.P> pts) {
        double d = 0;
        for (int i = 1; i < pts.size(); i++) d += pts.get(i).dist(pts.get(i - 1));
        return d;
    }
}

/*
 * Computes a district code for every ground cell of a V6Town and stores the smoothed codes in
 * t.district, after first storing the geodesic distance from the town node in t.gd. Cells inside
 * the ring polygon get code 1 and stay fixed through smoothing. Every other ground cell gets a
 * code from its tile role, its noisy distance to the tile hub, its distance to a main street and
 * its clearance. When a tile has the industrie role, code 6 cells near its seams are then turned
 * to code 3, and a majority filter smooths the result.
 */
package com.ixnovik.cities.city.v6;

import com.ixnovik.cities.city.v5.V5Geometry;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordnet jeder Bodenzelle einen Viertelcode zu, abhaengig von der Rolle ihrer
 * Kachel, dem Abstand zum Kachelzentrum und zur Hauptstrasse; danach
 * glaettet ein Mehrheitsfilter das Ergebnis.
 */
final class V6Districts {

    private V6Districts() {}

    static void assign(V6Town t) {
        int W = t.W, H = t.H, N = W * H;
        V6Shape.Shape sh = t.shape;
        int narms = sh.tiles().size();
        t.gd = V6Town.geodesic(t.ground, W, H, List.of(new int[]{(int) t.node.x(), (int) t.node.z()}));
        boolean[] inRing = polygon(t.ring, W, H);
        // Entfernungsfeld zur Hauptstrasse
        boolean[] mainSeed = new boolean[N];
        // The seed marks every cell whose roadOwner index belongs to a MAIN street, so distMain
        // holds each cell's distance to the nearest main street.
        for (int i = 0; i < t.streets.size(); i++)
            if (t.streets.get(i).kind() == com.ixnovik.cities.city.v5.V5Street.Kind.MAIN)
                for (int k = 0; k < N; k++) if (t.roadOwner[k] == i) mainSeed[k] = true;
        double[] distMain = com.ixnovik.cities.city.v5.V5Grid.distanceTo(mainSeed, W, H);
        int industryTile = -1;
        // If several tiles have the industrie role, the last one in index order is used.
        for (int k = 0; k < narms; k++) if ("industrie".equals(t.tileRole[k])) industryTile = k;
        // landTile is the non-main tile whose centre lies farthest from the core; it stays -1 when
        // there is no other tile.
        int landTile = -1; double maxR = -1;
        for (int k = 0; k < narms; k++) {
            if (k == sh.main()) continue;
            double d = sh.tiles().get(k).centre().dist(sh.core());
            if (d > maxR) { maxR = d; landTile = k; }
        }
        V6Noise nz = t.noise.fork(901);
        // Kernzone: bis dorthin ist es Stadt, dahinter ausgeduennt.
        double coreR = t.ringRadius + 175.0 + t.rng.nextInt(30);
        double medre = t.ringRadius + 125.0;
        byte[] dist = new byte[N];
        for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) {
            int i = x + y * W;
            if (!t.ground[i]) continue;
            if (inRing[i]) { dist[i] = 1; continue; }   // innerhalb des Rings
            int tile = sh.tileAt(x + 0.5, y + 0.5);
            String role = t.tileRole[tile];
            double cx = x, cz = y;
            // The noise offset j shifts every distance threshold below so that zone boundaries
            // wiggle instead of forming circles; a raw hub distance of 60 with j at 20 is judged
            // as 80.
            double j = nz.fbm(x, y, 140.0, 3) * 38.0;
            V5Geometry.P hub = t.hub[tile];
            double centre = Math.hypot(cx - hub.x(), cz - hub.z()) + j;
            double cl = t.clearance[i] + j * 0.5;
            int d = switch (role) {
                case "zentrum" -> centre < medre && distMain[i] < 70 ? 2
                        : centre < coreR && cl > 60 ? 3 : 4;
                case "industrie" -> centre < 70 && t.rng.nextInt(1) == 0 ? 8 : 6;
                case "land" -> centre < 64 ? 8 : centre < 120 ? 4 : 7;
                case "villen" -> centre < 70 ? 8 : 5;
                case "wohnen" -> centre < 78 ? 8 : centre < 200 && cl > 50 ? 3 : 4;
                default -> 4;
            };
            // ohne Industriekachel: auf der entferntesten Kachel wird es weit draussen Gewerbe
            if (industryTile < 0 && tile == landTile && (role.equals("wohnen") || role.equals("villen"))) {
                V5Geometry.P outDir = hub.minus(sh.core()).unit();
                double reach = new V5Geometry.P(x - hub.x(), y - hub.z()).dot(outDir);
                if (reach > 60 + j) d = 6;
            }
            dist[i] = (byte) d;
        }
        if (industryTile >= 0) {
            // Gewerbe nahe der Naht zu einer Nicht-Industriekachel wird zu Code 3
            for (V6Shape.Seam sm : sh.seams()) {
                // Only seams shared by the industry tile and a non-industry tile count. The
                // recoding applies to every code 6 cell in the grid within about 70, plus or minus
                // 25 of noise, of such a seam segment.
                if (sm.a() != industryTile && sm.b() != industryTile) continue;
                int other = sm.a() == industryTile ? sm.b() : sm.a();
                if ("industrie".equals(t.tileRole[other])) continue;
                for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) {
                    int i = x + y * W;
                    if (dist[i] != 6) continue;
                    double along = V6Shape.segDist(new V5Geometry.P(x, y), sm.from(), sm.to());
                    if (along < 70 + nz.fbm(x, y, 90, 2) * 25) dist[i] = 3;
                }
            }
        }
        // Smooths with radius 6 and keeps the ring cells fixed.
        t.district = majority(dist, W, H, 6, inRing);
    }

    // ================================================================== polygon

    /** Scanline-Fuellung des Polygons auf das Zellraster. */
    static boolean[] polygon(List<V5Geometry.P> p, int W, int H) {
        boolean[] m = new boolean[W * H];
        int n = p.size();
        for (int y = 0; y < H; y++) {
            double yy = y + 0.5;
            List<Double> xs = new ArrayList<>();
            for (int a = 0; a < n; a++) {
                V5Geometry.P p0 = p.get(a), p1 = p.get((a + 1) % n);
                // Uses the even-odd rule at the cell-centre row y + 0.5; the half-open test on
                // each edge keeps a shared vertex from being counted twice.
                if ((p0.z() <= yy && p1.z() > yy) || (p1.z() <= yy && p0.z() > yy))
                    xs.add(p0.x() + (yy - p0.z()) / (p1.z() - p0.z()) * (p1.x() - p0.x()));
            }
            xs.sort(Double::compare);
            for (int k = 0; k + 1 < xs.size(); k += 2) {
                // Fills cells whose centres lie between a pair of crossings: crossings at 2.3 and
                // 7.8 give cells 2 to 7, with centres 2.5 to 7.5.
                int xa = (int) Math.ceil(xs.get(k) - 0.5);
                int xb = (int) Math.floor(xs.get(k + 1) - 0.5);
                for (int x = Math.max(0, xa); x <= Math.min(W - 1, xb); x++) m[x + y * W] = true;
            }
        }
        return m;
    }

    /** Mehrheitsfilter ueber jede zweite Zelle im Radius r; fixierte Zellen bleiben, Code 1 gewinnt nie. */
    static byte[] majority(byte[] a, int W, int H, int r, boolean[] fix) {
        // Results are written to a copy, so every cell is judged from the unsmoothed codes and the
        // scan order does not matter.
        byte[] b = a.clone();
        int[] cnt = new int[16];
        for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) {
            int i = x + y * W;
            if (a[i] == 0 || fix[i]) continue;
            java.util.Arrays.fill(cnt, 0);
            // Samples every second cell of the window clipped to the grid, up to 7 by 7 samples
            // for radius 6; codes must stay below 16 to fit cnt.
            for (int dz = Math.max(0, y - r); dz <= Math.min(H - 1, y + r); dz += 2)
                for (int dx = Math.max(0, x - r); dx <= Math.min(W - 1, x + r); dx += 2)
                    cnt[a[dx + dz * W]]++;
            int best = a[i];
            // Because the comparison is strict, a tie keeps the current code.
            for (int k = 1; k < 16; k++) if (k != 1 && cnt[k] > cnt[best]) best = k;
            b[i] = (byte) best;
        }
        return b;
    }
}

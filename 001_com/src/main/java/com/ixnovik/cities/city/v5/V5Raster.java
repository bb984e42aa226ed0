/*
 * Rasterises street polylines into boolean layers over a width×height grid whose cells are
 * addressed as x + z*width. build stamps discs around every street sample to get roadway, sidewalk
 * and gravel candidates, closes them morphologically through V5Grid, then overlays boulevard
 * discs, roundabout islands and plazas in that order, so each later layer can clear cells set by
 * earlier ones. It then finds junctions with junctions() and uses them to break centre-line dashes
 * and to place zebra crossings beside them. The arrays are stored as given; only the junction list
 * is copied.
 */
package com.ixnovik.cities.city.v5;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rasterisation d'un réseau de rues en grilles binaires 2D : chaussée (zone pavée,
 * fermeture morphologique), trottoir (bandes latérales), gravier, place/placette, îlot, et
 * marquages (axe, passage piéton).
 */
public final class V5Raster {

    public final int width;
    public final int height;
    /**
     * Every layer has width*height cells. After build, island cells are never road or walk, and
     * plaza cells are never walk.
     */
    public final boolean[] road;
    public final boolean[] walk;
    public final boolean[] plaza;
    public final boolean[] island;
    public final boolean[] mark;
    public final boolean[] zebra;
    public final boolean[] gravel;
    public final List<V5Geometry.P> junctions;

    private V5Raster(int width, int height, boolean[] road, boolean[] walk, boolean[] plaza,
                     boolean[] island, boolean[] mark, boolean[] zebra, boolean[] gravel,
                     List<V5Geometry.P> junctions) {
        this.width = width;
        this.height = height;
        this.road = road;
        this.walk = walk;
        this.plaza = plaza;
        this.island = island;
        this.mark = mark;
        this.zebra = zebra;
        this.gravel = gravel;
        // List.copyOf detaches the list from the caller's list and rejects null elements.
        this.junctions = List.copyOf(junctions);
    }

    /**
     * Row-major with no bounds check, so callers pair it with inside. For example, (3, 2) on a
     * width of 10 maps to 23.
     */
    public int index(int x, int z) {
        return x + z * width;
    }

    public boolean inside(int x, int z) {
        return x >= 0 && z >= 0 && x < width && z < height;
    }

    /**
     * Gravel, mark and zebra are not counted. In build, mark and zebra are only ever set on cells
     * that are already road.
     */
    public boolean street(int i) {
        return road[i] || walk[i] || plaza[i] || island[i];
    }

    /**
     * Jonctions = intersections ET extrémités libres (impasses, culs-de-sac),
     * fusion à 8 blocs. Cellule de 2 blocs pour la détection des croisements.
     */
    public static List<V5Geometry.P> junctions(List<V5Street> streets) {
        // Each non-roundabout street is tested twice: for crossings against later streets, and for
        // open ends that touch another street. Junction points are merged as they are added.
        List<V5Geometry.P> out = new ArrayList<>();
        for (int i = 0; i < streets.size(); i++) {
            V5Street a = streets.get(i);
            if (a.kind() == V5Street.Kind.ROUNDABOUT) {
                continue;
            }
            for (int j = i + 1; j < streets.size(); j++) {
                V5Street b = streets.get(j);
                if (b.kind() == V5Street.Kind.ROUNDABOUT) {
                    continue;
                }
                // Bounding boxes with one block of slack skip pairs that cannot come within 0.8 of
                // each other.
                if (a.maxX() + 1 < b.minX() || b.maxX() + 1 < a.minX() || a.maxZ() + 1 < b.minZ() || b.maxZ() + 1 < a.minZ()) {
                    continue;
                }
                // Samples of b are bucketed into 2-block cells. The key puts floor(x/2) in the
                // high bits and floor(z/2)+2e9 in the low bits, and the lookup below must pack
                // keys the same way. For example, (5, 3) goes to cell (2, 1).
                Map<Long, List<Integer>> map = new HashMap<>();
                for (int k = 0; k < b.size(); k++) {
                    long key = ((long) Math.floor(b.x(k) / 2.0) << 32)
                            ^ ((long) Math.floor(b.z(k) / 2.0) + 2_000_000_000L);
                    map.computeIfAbsent(key, x -> new ArrayList<>()).add(k);
                }
                for (int m = 0; m < a.size(); m++) {
                    long cx = (long) Math.floor(a.x(m) / 2.0);
                    long cz = (long) Math.floor(a.z(m) / 2.0);
                    boolean hit = false;
                    // A sample within 0.8 of a.point(m) lies in the same 2-block cell or a
                    // neighbouring one, so the 3×3 scan finds it.
                    for (long dz = -1; dz <= 1 && !hit; dz++) {
                        for (long dx = -1; dx <= 1 && !hit; dx++) {
                            List<Integer> l = map.get(((cx + dx) << 32) ^ (cz + dz + 2_000_000_000L));
                            if (l != null) {
                                for (int k : l) {
                                    if (Math.hypot(b.x(k) - a.x(m), b.z(k) - a.z(m)) < 0.8) {
                                        hit = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if (hit) {
                        V5Geometry.P p = a.point(m);
                        // A hit is kept only if it is more than 8 blocks from every stored
                        // junction. Clustered crossing samples collapse to the first one found, so
                        // the result depends on street order.
                        if (out.stream().allMatch(q -> q.dist(p) > 8)) {
                            out.add(p);
                        }
                    }
                }
            }
            // closed() is checked inside the loop, so closed streets skip both ends.
            for (V5Geometry.P end : List.of(a.point(0), a.point(a.size() - 1))) {
                if (a.closed()) {
                    break;
                }
                for (V5Street b : streets) {
                    if (b == a || b.kind() == V5Street.Kind.ROUNDABOUT) {
                        continue;
                    }
                    // A 20-block bounding-box test skips streets that are far from this end.
                    if (end.x() < b.minX() - 20 || end.x() > b.maxX() + 20 || end.z() < b.minZ() - 20 || end.z() > b.maxZ() + 20) {
                        continue;
                    }
                    // Index [1] of nearest is used as a distance, and index [0] as a sample index
                    // in build. An end counts when it lies within half the other street's total
                    // width plus 1; for a total width of 10, that is within 6.
                    double d = b.nearest(end.x(), end.z())[1];
                    if (d < b.kind().total / 2.0 + 1 && out.stream().allMatch(q -> q.dist(end) > 8)) {
                        out.add(end);
                    }
                }
            }
        }
        return out;
    }

    /**
     * Construit la superposition raster de la ville. Chaussée = noyaux de chaussée
     * fermés morphologiquement ; trottoir = bandes latérales fermées, hors chaussée.
     * Les disques supplémentaires ajoutent de la chaussée entourée d'un trottoir de
     * 2 cases. Place, îlots et marquages proviennent des plans et des axes.
     */
    public static V5Raster build(int width, int height, List<V5Street> streets,
                                 List<V5TownPlan.Roundabout> roundabouts,
                                 List<V5TownPlan.Plaza> plazas, List<double[]> boulevards) {
        int n = width * height;
        double[] dist = new double[n];
        Arrays.fill(dist, Double.MAX_VALUE);
        boolean[] roadCore = new boolean[n];
        boolean[] walkCand = new boolean[n];
        boolean[] gravelCand = new boolean[n];
        // Each sample stamps a disc. Cells within roadway/2 become road core, or gravel for
        // SERVICE streets. Cells between roadway/2 and total/2 become sidewalk, except on SERVICE
        // streets.
        for (V5Street e : streets) {
            double half = e.kind().total / 2.0;
            double roadHalf = e.kind().roadway / 2.0;
            // r is one block beyond the disc so that cell centres at the rim are tested. For a
            // total width of 7, half is 3.5 and r is 5.
            int r = (int) Math.ceil(half) + 1;
            for (int k = 0; k < e.size(); k++) {
                double px = e.x(k);
                double pz = e.z(k);
                int cx = (int) Math.floor(px);
                int cz = (int) Math.floor(pz);
                for (int z = cz - r; z <= cz + r; z++) {
                    if (z < 0 || z >= height) {
                        continue;
                    }
                    for (int x = cx - r; x <= cx + r; x++) {
                        if (x < 0 || x >= width) {
                            continue;
                        }
                        // Distances are measured from cell centres, hence the +0.5.
                        double d = Math.hypot(x + 0.5 - px, z + 0.5 - pz);
                        int i = x + z * width;
                        if (d <= roadHalf) {
                            if (e.kind() == V5Street.Kind.SERVICE) {
                                gravelCand[i] = true;
                            } else {
                                roadCore[i] = true;
                            }
                        } else if (d <= half && e.kind() != V5Street.Kind.SERVICE) {
                            walkCand[i] = true;
                        }
                        if (d < dist[i]) {
                            dist[i] = d;
                        }
                    }
                }
            }
        }
        // Closing with radius 4 fills gaps between the sampled discs. The sidewalk is then closed
        // together with the road, so it bridges bends and joins, and the road is subtracted
        // afterwards.
        boolean[] road = V5Grid.close(roadCore, width, height, 4);
        boolean[] walkAll = V5Grid.close(V5Grid.or(road, walkCand), width, height, 3);
        for (int i = 0; i < n; i++) {
            walkCand[i] = walkAll[i] && !road[i];
            if (road[i]) {
                // Gravel yields to any cell that ended up as road.
                gravelCand[i] = false;
            }
        }
        // Each entry is read as {x, z, radius}. The disc is forced to road, and a 2-block ring
        // around it becomes sidewalk wherever it is not road. r adds 3 so that ring is covered.
        for (double[] b : boulevards) {
            int r = (int) Math.ceil(b[2]) + 3;
            for (int z = (int) b[1] - r; z <= (int) b[1] + r; z++) {
                for (int x = (int) b[0] - r; x <= (int) b[0] + r; x++) {
                    if (x < 0 || z < 0 || x >= width || z >= height) {
                        continue;
                    }
                    double d = Math.hypot(x + 0.5 - b[0], z + 0.5 - b[1]);
                    int i = x + z * width;
                    if (d <= b[2]) {
                        road[i] = true;
                        walkCand[i] = false;
                    } else if (d <= b[2] + 2 && !road[i]) {
                        walkCand[i] = true;
                    }
                }
            }
        }
        boolean[] island = new boolean[n];
        // Islands are applied after the boulevards, so they carve road and sidewalk out of
        // everything stamped so far.
        for (V5TownPlan.Roundabout rb : roundabouts) {
            int r = (int) Math.ceil(rb.island()) + 1;
            for (int z = (int) rb.z() - r; z <= (int) rb.z() + r; z++) {
                for (int x = (int) rb.x() - r; x <= (int) rb.x() + r; x++) {
                    if (x < 0 || z < 0 || x >= width || z >= height) {
                        continue;
                    }
                    if (Math.hypot(x + 0.5 - rb.x(), z + 0.5 - rb.z()) <= rb.island()) {
                        int i = x + z * width;
                        island[i] = true;
                        road[i] = false;
                        walkCand[i] = false;
                    }
                }
            }
        }
        boolean[] plaza = new boolean[n];
        for (V5TownPlan.Plaza p : plazas) {
            // Plaza rectangles are half-open [x0,x1)×[z0,z1) and clamped to the grid. Road cells
            // are left as road.
            for (int z = Math.max(0, p.z0()); z < Math.min(height, p.z1()); z++) {
                for (int x = Math.max(0, p.x0()); x < Math.min(width, p.x1()); x++) {
                    int i = x + z * width;
                    if (!road[i]) {
                        plaza[i] = true;
                        walkCand[i] = false;
                    }
                }
            }
        }
        // Junctions come from street geometry alone and do not depend on the raster layers.
        List<V5Geometry.P> junctions = junctions(streets);
        // Axe : bande centrale en tirets le long des artères, masquée aux jonctions.
        boolean[] mark = new boolean[n];
        for (V5Street e : streets) {
            if (!e.kind().centreLine) {
                continue;
            }
            for (int k = 0; k < e.size(); k++) {
                // Samples whose arc mod 8 lies in [0,4) are skipped, giving 4-block dashes with
                // 4-block gaps. For example, arc 13 (mod 8 = 5) is marked, while arc 10 (mod 8 =
                // 2) is not.
                if (e.arc(k) % 8.0 >= 4.0) {
                    continue;
                }
                V5Geometry.P p = e.point(k);
                // Dashes stop within 11 blocks of a junction, or within island+13 of a roundabout
                // centre.
                if (!nearJunction(p, junctions, roundabouts, 11)) {
                    int px = (int) Math.floor(p.x());
                    int pz = (int) Math.floor(p.z());
                    if (px >= 0 && pz >= 0 && px < width && pz < height && road[px + pz * width] && !plaza[px + pz * width]) {
                        mark[px + pz * width] = true;
                    }
                }
            }
        }
        // Passages piétons : sur les artères (MAIN, RING), de part et d'autre de chaque
        // jonction ou giratoire (à 9 cases, 17 pour un giratoire), seulement là où la rue
        // est quasi alignée sur un axe ; bandes d'une case sur deux, 3 cases de profondeur.
        boolean[] zebra = new boolean[n];
        for (V5Street e : streets) {
            if (e.kind() != V5Street.Kind.MAIN && e.kind() != V5Street.Kind.RING) {
                continue;
            }
            // Roundabout centres are treated as extra junctions.
            List<V5Geometry.P> atJ = new ArrayList<>(junctions);
            for (V5TownPlan.Roundabout rb : roundabouts) {
                atJ.add(new V5Geometry.P(rb.x(), rb.z()));
            }
            for (V5Geometry.P j : atJ) {
                if (j.x() < e.minX() - 4 || j.x() > e.maxX() + 4 || j.z() < e.minZ() - 4 || j.z() > e.maxZ() + 4) {
                    continue;
                }
                double[] near = e.nearest(j.x(), j.z());
                // Only junctions that the street passes within 3 blocks of get crossings. near[0]
                // gives the sample whose arc is the starting point.
                if (near[1] > 3) {
                    continue;
                }
                // A junction within 1 block of a roundabout centre is taken to be that roundabout,
                // so its crossing sits 17 blocks away instead of 9.
                double offDist = roundabouts.stream()
                        .anyMatch(rb -> Math.hypot(rb.x() - j.x(), rb.z() - j.z()) < 1.0)
                        ? 17 : 9;
                for (int side : new int[]{-1, 1}) {
                    // The loop moves up to 6 more blocks outward until it reaches a sample whose
                    // tangent is within about 14° of an axis. It stops at the street's ends and
                    // after the first crossing painted on each side.
                    for (int step = 0; step <= 6; step++) {
                        double arc = e.arc((int) near[0]) + side * (offDist + step);
                        if (arc < 0 || arc > e.length()) {
                            break;
                        }
                        int k2 = e.indexAt(arc);
                        V5Geometry.P q = e.point(k2);
                        V5Geometry.P t = e.tangent(k2);
                        boolean alongX = Math.abs(t.x()) >= Math.abs(t.z());
                        if (Math.max(Math.abs(t.x()), Math.abs(t.z())) < 0.97) {
                            continue;
                        }
                        int base = (int) Math.floor(alongX ? q.x() : q.z());
                        int baseCross = (int) Math.floor(alongX ? q.z() : q.x());
                        // dir points along the axis away from the junction on this side, so the 3
                        // rows of depth extend outward.
                        int dir = (alongX ? t.x() : t.z()) * side >= 0.0 ? 1 : -1;
                        // For a roadway of 6, roadHalfI is 4. Offsets -4 to 4 at even values give
                        // 5 stripes across, each 3 cells deep, and they are painted only on road
                        // cells.
                        int roadHalfI = (int) Math.ceil(e.kind().roadway / 2.0) + 1;
                        for (int d = 0; d < 3; d++) {
                            for (int off = -roadHalfI; off <= roadHalfI; off++) {
                                // floorMod keeps the parity test correct for negative offsets.
                                if (Math.floorMod(off, 2) != 0) {
                                    continue;
                                }
                                int cxi = alongX ? base + d * dir : baseCross + off;
                                int czi = alongX ? baseCross + off : base + d * dir;
                                if (cxi >= 0 && czi >= 0 && cxi < width && czi < height
                                        && road[cxi + czi * width]) {
                                    zebra[cxi + czi * width] = true;
                                }
                            }
                        }
                        break;
                    }
                }
            }
        }
        return new V5Raster(width, height, road, walkCand, plaza, island, mark, zebra, gravelCand, junctions);
    }

    /**
     * The radius r applies only to junction points. Roundabouts always use their island radius
     * plus 13, whatever r is.
     */
    static boolean nearJunction(V5Geometry.P p, List<V5Geometry.P> junctions, List<V5TownPlan.Roundabout> rbs, double r) {
        for (V5Geometry.P j : junctions) {
            if (j.dist(p) < r) {
                return true;
            }
        }
        for (V5TownPlan.Roundabout rb : rbs) {
            if (Math.hypot(rb.x() - p.x(), rb.z() - p.z()) < rb.island() + 4 + 9) {
                return true;
            }
        }
        return false;
    }
}

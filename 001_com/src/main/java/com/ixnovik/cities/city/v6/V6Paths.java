package com.ixnovik.cities.city.v6;

import com.ixnovik.cities.city.v5.V5Geometry.P;
import com.ixnovik.cities.city.v5.V5Raster;
import com.ixnovik.cities.city.v5.V5Street;
import com.ixnovik.cities.city.v5.V5TownPlan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Footways, worn paths and access paths for a v6 town.
 */
final class V6Paths
{
    private V6Paths() {}

    /** The junction-free stretch, in blocks, a street needs in this district before a footway
     *  branches off it; negative where none do. */
    static double passageAfter(byte district)
    {
        return switch (district)
        {
            case 1 -> 90;
            case 2 -> 130;
            case 3, 8 -> 150;
            case 4 -> 190;
            case 5 -> 240;
            default -> -1;
        };
    }

    /**
     * Lays straight footways off long junction-free stretches of ordinary streets, one per
     * stretch at most and spaced away from the ones already laid. Returns how many it laid.
     */
    static int footways(V6Town town)
    {
        List<P> laid = new ArrayList<>();
        // The size is read once, so anything appended to streets during this loop is not visited.
        for (int si = 0, n = town.streets.size(); si < n; si++)
        {
            V5Street s = town.streets.get(si);
            if (s.kind() == V5Street.Kind.ROUNDABOUT || s.kind() == V5Street.Kind.SERVICE
                    || s.kind() == V5Street.Kind.FUSSWEG || s.closed())
                continue;
            List<Double> arcs = junctionArcs(town, s);
            for (int j = 1; j < arcs.size(); j++)
            {
                double a = arcs.get(j - 1), b = arcs.get(j);
                P mid = s.point(s.indexAt((a + b) / 2));
                // The cell index is clamped to the last cell, so a midpoint on the far edge cannot
                // run past the array. For example, in district 2 the threshold is 130: a stretch
                // between arcs 40 and 190 (150 blocks) qualifies.
                double maxGap = passageAfter(town.district[Math.min(town.W * town.H - 1,
                        (int) mid.x() + (int) mid.z() * town.W)]);
                if (maxGap < 0 || b - a < maxGap)
                    continue;
                // Branch a touch off midway.
                double at = (a + b) / 2 + (town.rng.nextDouble() - 0.5) * 20;

                // The branch point is up to 10 blocks either side of the stretch's midpoint.
                P o = s.point(s.indexAt(at));
                boolean spaced = true;
                // With no footways laid yet, every origin counts as spaced.
                for (P q : laid) spaced &= q.dist(o) > 70;
                if (!spaced) continue;

                int branches = town.rng.nextBoolean() ? 1 : -1;
                P normal = s.tangent(s.indexAt(at)).normal();
                for (int side : new int[]{branches})
                {
                    P dir = normal.times(side);
                    List<P> off = straightTo(town, s, si, o, dir, 200);
                    // The side was chosen at random; if it is blocked, the opposite side is tried.
                    if (off == null) off = straightTo(town, s, si, o, dir.times(-1), 200);
                    if (off == null) continue;
                    // Laid as FUSSWEG, so later passes skip it both as a source and as a junction.
                    // The name uses the count before this one is added, giving fussweg-0,
                    // fussweg-1 and so on within one call.
                    town.add("fussweg-" + laid.size(), V5Street.Kind.FUSSWEG, off, false);
                    laid.add(o);
                }
            }
        }
        return laid.size();
    }

    /** Arc positions along a street where other streets' ends meet it, plus both of its own
     *  ends, sorted. */
    static List<Double> junctionArcs(V6Town town, V5Street s)
    {
        List<Double> arcs = new ArrayList<>();
        // Both ends are included, so the stretches before the first junction and after the last
        // one are measured too.
        arcs.add(0.0);
        arcs.add(s.length());
        for (V5Street t : town.streets)
        {
            // Footways are ignored, so they never split a stretch and allow more footways.
            if (t == s || t.kind() == V5Street.Kind.FUSSWEG) continue;
            for (P p : List.of(t.point(0), t.point(t.size() - 1)))
            {
                // A bounding box with a 12-block margin cheaply rules out ends far from this
                // street.
                if (p.x() < s.minX() - 12 || p.x() > s.maxX() + 12
                        || p.z() < s.minZ() - 12 || p.z() > s.maxZ() + 12) continue;
                var near = s.nearest(p.x(), p.z());
                // An end counts as a junction when it lies within half this street's total width
                // plus 1.5. For a total of 8, that is 5.5 blocks.
                if (near[1] <= s.kind().total / 2.0 + 1.5) arcs.add(s.arc((int) near[0]));
            }
        }
        arcs.sort(Double::compare);
        return arcs;
    }

    /** Walks straight out from a street point along dir until it meets another ordinary
     *  street; returns the two-point footway, or null when it is blocked, too short, or never
     *  arrives. */
    static List<P> straightTo(V6Town town, V5Street s, int si, P foot, P dir,
                              double maxLen)
    {
        // Begin at the street's edge.
        P start = foot.plus(dir.times(s.kind().total / 2.0 - 1));
        for (double t = 2; t <= maxLen; t += 1)
        {
            P p = start.plus(dir.times(t));
            int cx = (int) Math.floor(p.x()), cz = (int) Math.floor(p.z());
            // Any step off the map, onto non-ground, into clearance below 8 or near a site
            // abandons this direction entirely.
            if (!town.in(cx, cz) || !town.ground[cx + cz * town.W]
                    || town.clearance[cx + cz * town.W] < 8
                    || !town.clearOfSites(p.x(), p.z(), 2)) return null;
            int owner = town.roadOwner[cx + cz * town.W];
            if (owner >= 0 && owner != si)
            {
                V5Street far = town.streets.get(owner);
                if (far.kind() == V5Street.Kind.FUSSWEG || far.kind() == V5Street.Kind.ROUNDABOUT)
                    return null;
                // Another street reached within 30 blocks is too short to be worth a footway.
                if (t < 30) return null;
                // The end is pushed one block short of the far street's centre line plus half its
                // width, so the footway reaches into its pavement.
                return List.of(start, p.plus(dir.times(far.kind().total / 2.0 - 1)));
            }
            // Meeting our own street again after the first few steps means the line curled back.
            // Before t 4 it is still leaving its own pavement.
            if (owner == si && t > 4) return null; // came back around to our own pavement
        }
        return null;
    }

    /**
     * Worn paths across open ground: one from each scene to the nearest pavement, then short
     * cuts from the sides of ordinary streets across open ground to the next pavement. Open
     * ground excludes roads, walks, plazas, islands, gravel and a one-cell ring around every
     * lot and filler.
     */
    static List<List<P>> trodden(V6Town town, V5Raster raster, List<V5TownPlan.Lot> lots,
                                   List<V5TownPlan.Filler> fillers, List<V5TownPlan.Scene> scenes)
    {
        int W = town.W, H = town.H;
        boolean[] open = new boolean[W * H];
        for (int z = 0; z < H; z++) for (int x = 0; x < W; x++)
        {
            int k = x + z * W;
            open[k] = town.ground[k] && town.clearance[k] >= 4 && !raster.road[k] && !raster.walk[k]
                && !raster.plaza[k] && !raster.island[k] && !raster.gravel[k];
        }
        // Each rectangle grows by one cell on every side, giving the ring around lots and fillers.
        for (V5TownPlan.Lot l : lots) V6Fill.clear(open, W, H, l.x0() - 1, l.z0() - 1, l.w() + 2, l.h() + 2);
        for (V5TownPlan.Filler f : fillers) V6Fill.clear(open, W, H, f.x0() - 1, f.z0() - 1, f.w() + 2, f.h() + 2);

        List<List<P>> paths = new ArrayList<>();
        // A worn path from each scene to the nearest pavement.
        for (V5TownPlan.Scene s : scenes)
        {
            // The path starts one block outside the scene's radius and looks up to 90 blocks away.
            List<P> corrupted = toPavement(town, raster, open, new P(s.x(), s.z()),
                s.radius() + 1, 90);
            if (corrupted != null) paths.add(corrupted);
        }
        List<P> made = new ArrayList<>();
        // At least 4 cuts, otherwise one per 30,000 cells of area. An area of 240,000 gives 8.
        int cap = Math.max(4, town.shape.area() / 30_000);
        for (V5Street s : town.streets)
        {
            // scenes.size() leaves room for the scene paths, so up to cap cuts are made when every
            // scene got one.
            if (paths.size() >= cap + scenes.size()) break;
            if (s.kind() == V5Street.Kind.ROUNDABOUT || s.kind() == V5Street.Kind.FUSSWEG
                || s.kind() == V5Street.Kind.MAIN) continue;
            // At most one cut per street, tried at points along it and kept away from earlier cuts.
            for (double along = 20 + town.rng.nextDouble() * 30; along < s.length() - 20; along += 36)
            {
                int seam = s.indexAt(along);
                P o = s.point(seam);
                P dir = s.tangent(seam).normal().times(town.rng.nextBoolean() ? 1 : -1);
                boolean spaced = true;
                for (P pr : made) spaced &= pr.dist(o) > 90;
                if (!spaced) continue;
                // The cut starts one block past the street's edge, outside its pavement.
                List<P> walk = cutThrough(town, raster, open,
                    o.plus(dir.times(s.kind().total / 2.0 + 1)), dir);
                // The break keeps this to one cut per street.
                if (walk != null) { paths.add(walk); made.add(o); break; }
            }
        }
        return paths;
    }

    /**
     * Access paths to every filler not yet near a walkable cell. A breadth-first search runs
     * from all walkable cells and the surveyed paths around built footprints; fillers are then
     * joined cheapest entry first, so later paths may end on earlier ones. A filler away from
     * the street may be turned to face the side its path reaches.
     */
    static List<List<P>> access(V6Town town, V5Raster raster, List<V5TownPlan.Lot> lots,
                                List<V5TownPlan.Filler> fillers, List<V5TownPlan.Scene> scenes,
                                List<List<P>> surveyed)
    {
        int W = town.W, H = town.H;
        boolean[] built = new boolean[W * H];
        for (V5TownPlan.Lot l : lots) V6Fill.mark(built, W, H, l.x0(), l.z0(), l.w(), l.h());
        for (V5TownPlan.Filler f : fillers) V6Fill.mark(built, W, H, f.x0(), f.z0(), f.w(), f.h());
        for (V5TownPlan.Scene c : scenes)
        {
            int r = (int) Math.ceil(c.radius()) + 1;
            for (int z = (int) c.z() - r; z <= (int) c.z() + r; z++)
                for (int x = (int) c.x() - r; x <= (int) c.x() + r; x++)
                    if (town.in(x, z) && Math.hypot(x + 0.5 - c.x(), z + 0.5 - c.z()) <= r) built[x + z * W] = true;
        }

        boolean[] reach = new boolean[W * H];
        for (int z = 0; z < H; z++)
        {
            for (int x = 0; x < W; x++)
            {
                int k = x + z * W;
                reach[k] = raster.walk[k] || raster.road[k] || raster.plaza[k] || raster.gravel[k];
            }
        }
        for (List<P> path : surveyed)
        {
            for (P p : path)
            {
                // Each surveyed point marks its own cell and the one west of it, giving a two-cell
                // trail. Built cells are left out so that no footprint becomes a search seed.
                for (int dx = -1; dx <= 0; dx++)
                {
                    int x = (int) Math.floor(p.x()) + dx, z = (int) Math.floor(p.z());
                    if (town.in(x, z) && !built[x + z * W]) reach[x + z * W] = true;
                }
            }
        }
        int[] dist = new int[W * H];
        int[] from = new int[W * H];
        int[] queue = new int[W * H];
        Arrays.fill(dist, -1);
        int qs = 0, qe = 0;
        // All walkable cells start at distance 0. Each cell is queued at most once, since its
        // distance is set before queueing, so W*H slots suffice.
        for (int k = 0; k < W * H; k++) if (reach[k]) { dist[k] = 0; from[k] = -1; queue[qe++] = k; }
        final int[] DX = {1, -1, 0, 0};
        final int[] DZ = {0, 0, 1, -1};
        while (qs < qe)
        {
            int k = queue[qs++];
            int x = k % W, z = k / W;
            for (int i = 0; i < 4; i++)
            {
                int nx = x + DX[i], nz = z + DZ[i];
                if (nx < 0 || nz < 0 || nx >= W || nz >= H) continue;
                int nk = nx + nz * W;
                // Built cells, islands and cells with clearance below 2 are never entered, so
                // access paths never cross a footprint.
                if (dist[nk] >= 0 || built[nk] || !town.ground[nk] || town.clearance[nk] < 2 || raster.island[nk]) continue;
                dist[nk] = dist[k] + 1;
                from[nk] = k;
                queue[qe++] = nk;
            }
        }

        // Cheapest entry per unreached filler; fillers near a street pay extra for a door off
        // their front.
        List<int[]> ranked = new ArrayList<>(); // [cost, filler index, cell index, side, streeted]
        for (int i = 0; i < fillers.size(); i++)
        {
            V5TownPlan.Filler f = fillers.get(i);
            if (reached(reach, W, H, f)) continue;
            boolean streeted = V6Check.frontGap(raster, W, H, f.x0(), f.z0(), f.w(), f.h(), f.facing()) <= 5;
            int[] e = entry(f, dist, W, H, streeted);
            if (e == null)
            {
                if (Boolean.getBoolean("v6.accessDebug"))
                    System.err.println("ACCESS none " + f);
                continue;
            }
            // Reordered from entry's {cell, cost, side} so that cost comes first for sorting.
            ranked.add(new int[]{e[1], i, e[0], e[2], streeted ? 1 : 0});
        }
        ranked.sort((p, q) -> Integer.compare(p[0], q[0]));
        List<List<P>> paths = new ArrayList<>();
        for (int[] r : ranked)
        {
            V5TownPlan.Filler f = fillers.get(r[1]);
            // reach grows as paths are laid below, so a filler ranked after a nearby path may
            // already be covered.
            if (reached(reach, W, H, f)) continue; // covered by an earlier entry this pass
            int target = r[2];
            // The limit uses the raw step count, not the ranked cost with its front penalty.
            if (dist[target] > 260)
            {
                if (Boolean.getBoolean("v6.accessDebug"))
                    System.err.println("ACCESS far " + dist[target] + " " + f);
                continue;
            }
            List<P> chain = new ArrayList<>();
            int k = target;
            // Walks back along the search tree until it meets a cell that is already walkable;
            // seeds have no predecessor, so the loop always ends there. The cells it passes are
            // marked walkable, so later fillers can end on this path. The chain runs from the
            // filler outward and is empty when the target is already walkable.
            while (k >= 0 && !reach[k]) { chain.add(new P(k % W + 0.5, k / W + 0.5)); reach[k] = true; k = from[k]; }
            if (!chain.isEmpty()) paths.add(chain);
            // A filler away from the street whose path arrives at another side is turned to face
            // that side, if it still fits that way round.
            V5TownPlan.Side reached = V5TownPlan.Side.values()[r[3]];
            if (r[4] == 0 && reached != f.facing())
            {
                // The first size passed to fits is the new frontage: w when the new side is N or
                // S, h when it is E or W.
                boolean vert = reached.dz != 0;
                if (V6Fill.fits(f.kind(), vert ? f.w() : f.h(), vert ? f.h() : f.w()))
                    fillers.set(r[1],
                        new V5TownPlan.Filler(f.kind(), f.x0(), f.z0(), f.w(), f.h(), reached));
            }
        }
        return paths;
    }

    private static boolean reached(boolean[] reach, int W, int H, V5TownPlan.Filler f)
    {
        // This checks a four-cell ring around the filler, clipped to the grid, with the filler's
        // own cells excluded.
        for (int z = Math.max(0, f.z0() - 4); z < Math.min(H, f.z0() + f.h() + 4); z++)
            for (int x = Math.max(0, f.x0() - 4); x < Math.min(W, f.x0() + f.w() + 4); x++)
                if (!(x >= f.x0() && x < f.x0() + f.w() && z >= f.z0() && z < f.z0() + f.h()))
                    if (reach[x + z * W]) return true;
        return false;
    }

    /**
     * Picks the cheapest reached cell just outside the filler's walls, corners excluded.
     * Returns {cell index, cost, side ordinal}, or null when no such cell is reached.
     */
    private static int[] entry(V5TownPlan.Filler f, int[] dist, int W, int H, boolean streeted)
    {
        int best = -1, bestCost = Integer.MAX_VALUE, bestSide = 0;
        for (V5TownPlan.Side side : V5TownPlan.Side.values())
        {
            boolean vert = side.dz != 0;
            int along = vert ? f.w() : f.h();
            // A side two cells long or shorter offers no entry cell.
            for (int i = 1; i < along - 1; i++) // skip the corners
            {
                int x = vert ? f.x0() + i : (side == V5TownPlan.Side.W ? f.x0() - 1 : f.x0() + f.w());
                int z = vert ? (side == V5TownPlan.Side.N ? f.z0() - 1 : f.z0() + f.h()) : f.z0() + i;
                if (x < 0 || z < 0 || x >= W || z >= H) continue;
                int k = x + z * W;
                if (dist[k] < 0) continue; // not reached
                int cost = dist[k];
                // A door off the front costs extra when the front faces a street.
                if (side != f.facing() && streeted) cost += 12;
                if (cost < bestCost) { bestCost = cost; best = k; bestSide = side.ordinal(); }
            }
        }
        return best < 0 ? null : new int[]{best, bestCost, bestSide};
    }

    /**
     * A bent path from the edge of a scene toward the nearest walk cell within search. Returns
     * null when there is none or when the path leaves open ground before its last few points.
     */
    static List<P> toPavement(V6Town town, V5Raster raster, boolean[] open, P from, double start,
                               double search)
    {
        P best = null;
        double bd = search;
        // Only every second cell in each direction is tested, so a walk cell off that lattice is
        // never picked. The strict test against bd keeps the result within search.
        for (int z = Math.max(0, (int) (from.z() - search)); z < Math.min(town.H, (int) (from.z() + search)); z += 2)
            for (int x = Math.max(0, (int) (from.x() - search)); x < Math.min(town.W, (int) (from.x() + search)); x += 2)
            {
                int k = x + z * town.W;
                if (!raster.walk[k]) continue;
                double d = Math.hypot(x + 0.5 - from.x(), z + 0.5 - from.z());
                if (d < bd) { bd = d; best = new P(x + 0.5, z + 0.5); }
            }
        if (best == null) return null;
        // The start is moved out from the centre toward the target by start blocks.
        P a = from.plus(best.minus(from).unit().times(start));
        List<P> path = bend(town, a, best, 0.15);
        // The last three points are exempt because they reach the walk, which is never open
        // ground.
        for (int i = 0; i < path.size() - 3; i++) // all but the last few points must be open ground
        {
            int cx = (int) Math.floor(path.get(i).x()), cz = (int) Math.floor(path.get(i).z());
            if (!town.in(cx, cz) || !open[cx + cz * town.W]) return null;
        }
        return path;
    }

    /**
     * Marches from a street-side point along dir through open ground, four cells wide, to the
     * next walk or road cell at least 12 blocks away, and returns a gently bent path there;
     * null when it leaves open ground, the town, or runs past 70 blocks.
     */
    static List<P> cutThrough(V6Town town, V5Raster raster, boolean[] open, P seam, P dir)
    {
        P side = dir.normal();
        for (double t = 1; t <= 70; t++)
        {
            P p = seam.plus(dir.times(t));
            int cx = (int) Math.floor(p.x()), cz = (int) Math.floor(p.z());
            if (!town.in(cx, cz)) return null;
            int k = cx + cz * town.W;
            if (raster.walk[k] || raster.road[k])
            {
                if (t < 12) return null; // did not cross anything worth crossing
                List<P> path = bend(town, seam, p, 0.05);
                // The first two and last two points are exempt because they touch the pavement at
                // each end.
                for (int i = 2; i < path.size() - 2; i++) // the ends may touch pavement
                {
                    int px = (int) Math.floor(path.get(i).x()), pz = (int) Math.floor(path.get(i).z());
                    if (!town.in(px, pz) || !open[px + pz * town.W]) return null;
                }
                return path;
            }
            // Offsets -2 to 1 check a band four cells wide across the direction of travel.
            for (int off = -2; off <= 1; off++)
            {
                P q = p.plus(side.times(off));
                int qx = (int) Math.floor(q.x()), qz = (int) Math.floor(q.z());
                if (!town.in(qx, qz) || !open[qx + qz * town.W]) return null;
            }
        }
        return null;
    }

    /** A quadratic curve from a to b, bulged sideways by a random share of bulge times its
     *  length, sampled about once per block and at least four times. */
    static List<P> bend(V6Town town, P a, P b, double bulge)
    {
        P mid = b.minus(a);
        // The tiny addition avoids dividing by zero when a and b coincide.
        double len = mid.length() + 1e-9;
        P perp = new P(-mid.z() / len, mid.x() / len);
        // The offset lies in [-bulge*len, bulge*len). For a length of 40 and a bulge of 0.15, that
        // is up to 6 blocks.
        double off = (town.rng.nextDouble() * 2 - 1) * bulge * len;
        P ctrl = a.plus(mid.times(.5)).plus(perp.times(off));
        int steps = Math.max(4, (int) len);
        List<P> path = new ArrayList<>(steps);
        for (int i = 0; i < steps; i++)
        {
            // t runs from 0 to 1 inclusive, so the first point is exactly a and the last exactly
            // b.
            double t = (double) i / (steps - 1);
            path.add(a.times((1 - t) * (1 - t)).plus(ctrl.times(2 * (1 - t) * t))
                .plus(b.times(t * t)));
        }
        return path;
    }

}

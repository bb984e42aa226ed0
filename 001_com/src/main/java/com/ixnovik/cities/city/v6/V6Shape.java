/*
 * Builds town footprints on a cell grid by growing axis-aligned tiles, each attached to a random
 * existing tile's side and dropped when it overlaps another or breaks the size bound, then
 * shifting them so the grid starts at zero or at a margin. Tile pairs with a long shared edge
 * become seams, one gate is placed on each side's outermost edge, and general towns also get extra
 * exits on free edge stretches. The tile union is rasterised and roughened by noise that fades
 * near gates. It is then smoothed with V5Grid dilate and erode, forced open behind gates and cut
 * down to its largest 4-connected piece. Each gate line is checked against that grid and the
 * boundary is traced into a simplified polygon. A failed attempt returns null, and the caller
 * retries it with the same java.util.Random, which is seeded from the caller's seed.
 */
package com.ixnovik.cities.city.v6;

import com.ixnovik.cities.city.v5.V5Geometry;
import com.ixnovik.cities.city.v5.V5Grid;
import com.ixnovik.cities.city.v5.V5TownPlan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Rectilinear town shapes. Each town is a set of axis-aligned tiles whose union is the
 * footprint: tiles attach to an existing tile on one side, seams count only when long
 * enough, then one gate per side, extra exits on free edge stretches, a noise-softened
 * ground mask (largest connected piece only) and a simplified outline polygon.
 */
public final class V6Shape {
    /**
     * General towns keep their tile bounding box within MAX_EXTENT - 2 * MARGIN = 1376 cells on
     * each axis, so the grid, which adds the margin back on both sides, is never wider or taller
     * than 1400.
     */
    public static final int MAX_EXTENT = 1400;
    /**
     * Empty cells added on each side of a general town's grid, leaving room for outward noise
     * growth and for the cells cleared outside each gate; capital grids get no margin.
     */
    public static final int MARGIN = 12;
    /**
     * Half-width of the gate line that apronOk checks (69 cells in all); it also sets where the
     * noise fade around gates begins.
     */
    public static final int GATE_APRON = 34;
    /** Side length of the central capital tile. */
    public static final int CAPITAL_MAIN = 480;
    /** Half side of the square kept solid around the capital anchor. */
    public static final int CAPITAL_KEEP = 236;
    /**
     * Inclusive range for the side length of each capital tile other than the central one.
     */
    public static final int CAPITAL_TILE_MIN = 360, CAPITAL_TILE_MAX = 380;

    private V6Shape() {
    }

    /**
     * Half-open cell rectangle covering x0 <= x < x1 and z0 <= z < z1; overlaps uses strict
     * comparisons, so (0,0,400,400) and (400,0,800,400) share an edge but do not overlap.
     */
    public record Rect(int x0, int z0, int x1, int z1) {
        int w() { return x1 - x0; }
        int h() { return z1 - z0; }

        Rect shifted(int dx, int dz) {
            return new Rect(x0 + dx, z0 + dz, x1 + dx, z1 + dz);
        }

        /**
         * Returns a double, so an odd span gives a half-cell centre.
         */
        public V5Geometry.P centre() {
            return new V5Geometry.P((x0 + x1) / 2.0, (z0 + z1) / 2.0);
        }

        boolean overlaps(Rect o) {
            return x0 < o.x1 && o.x0 < x1 && z0 < o.z1 && o.z0 < z1;
        }
    }

    /**
     * Shared edge between tiles a and b (indices into the shifted tile list, with a < b as built
     * by the pair loops), running from one cell corner to another.
     */
    public record Seam(int a, int b, V5Geometry.P from, V5Geometry.P to) {
        public V5Geometry.P mid() {
            return new V5Geometry.P((from.x() + to.x()) / 2.0, (from.z() + to.z()) / 2.0);
        }

        public double length() {
            return from.dist(to);
        }
    }

    /** A gate cell on the boundary; {@code inward} points from the side into the town. */
    public record Gate(V5TownPlan.Side side, int x, int z) {
        /**
         * Centre of the gate cell.
         */
        public V5Geometry.P point() {
            return new V5Geometry.P(x + 0.5, z + 0.5);
        }

        /**
         * A side's dx/dz point out of the town (apronOk and exits step outward with them), so
         * negating them gives the inward unit step.
         */
        public V5Geometry.P inward() {
            return new V5Geometry.P(-side.dx, -side.dz);
        }
    }

    /**
     * ground is row-major, with cell (x, z) at x + z * width; main indexes tiles; anchorX/anchorZ
     * are the grid position of the capital's origin, or -1 for general towns.
     */
    public record Shape(String form, int width, int height, boolean[] ground,
                        List<V5Geometry.P> outline, List<Rect> tiles, int main,
                        List<Seam> seams, Map<V5TownPlan.Side, Gate> gates,
                        List<Gate> exits, int anchorX, int anchorZ) {
        /**
         * General towns use this form, which leaves both anchor coordinates at -1.
         */
        public Shape(String form, int width, int height, boolean[] ground,
                     List<V5Geometry.P> outline, List<Rect> tiles, int main,
                     List<Seam> seams, Map<V5TownPlan.Side, Gate> gates, List<Gate> exits) {
            this(form, width, height, ground, outline, tiles, main, seams, gates, exits, -1, -1);
        }

        /**
         * Returns a new list with the side gates first, in EnumMap order of sides, followed by the
         * exits.
         */
        public List<Gate> entrances() {
            List<Gate> all = new ArrayList<>(gates.values());
            all.addAll(exits);
            return all;
        }

        /**
         * The bounds test runs first, so coordinates off the grid give false and do not index
         * outside the array.
         */
        public boolean in(int x, int z) {
            return x >= 0 && z >= 0 && x < width && z < height && ground[x + z * width];
        }

        /**
         * For capitals main is 0, which is the central square.
         */
        public V5Geometry.P core() {
            return tiles.get(main).centre();
        }

        /**
         * Counts ground cells by scanning the whole mask each time it is called.
         */
        public int area() {
            int count = 0;
            for (boolean g : ground) {
                if (g) {
                    count++;
                }
            }
            return count;
        }

        /** Index of the tile closest to (x, z). */
        public int tileAt(double x, double z) {
            int best = -1;
            double bestDist = Double.MAX_VALUE;
            for (int i = 0; i < tiles.size(); i++) {
                Rect t = tiles.get(i);
                double d = Math.hypot(Math.max(Math.max(t.x0() - x, 0), x - t.x1()),
                        Math.max(Math.max(t.z0() - z, 0), z - t.z1()));
                if (d < bestDist) {
                    bestDist = d;
                    best = i;
                }
            }
            return best;
        }
    }

    /**
     * A tile count of 0 lets the character choose the count.
     */
    public static Shape generate(long seed, V6Character ch) {
        return generate(seed, ch, 0);
    }

    /** {@code tileCount > 0} fixes the tile count; otherwise the character rolls it. */
    public static Shape generate(long seed, V6Character ch, int tileCount) {
        // One Random serves all attempts, so a retry continues the sequence instead of replaying
        // the failed layout.
        Random random = new Random(seed ^ 0x5eed5a9e0L);
        // Each attempt returns null on any rejection; after 200 failures the method throws.
        for (int attempt = 0; attempt < 200; attempt++) {
            Shape shape = attempt(random, seed, ch, tileCount);
            if (shape != null) {
                return shape;
            }
        }
        throw new IllegalStateException("V6 town outline: no layout fits " + MAX_EXTENT);
    }

    /**
     * Inclusive on both ends; hi must be at least lo, or nextInt receives a non-positive bound and
     * throws.
     */
    private static int range(Random random, int lo, int hi) {
        return lo + random.nextInt(hi - lo + 1);
    }

    /** Capital outline: tiles grown around a central square of {@link #CAPITAL_MAIN}, kept
     *  within +-{@code side}; with {@code drawbridge} no tile reaches west of the central
     *  tile and the west gate sits on the anchor row. */
    public static Shape capital(long seed, V6Character ch, int side, boolean drawbridge) {
        // Uses its own seed mix and up to 400 attempts, with the same retry pattern as generate.
        Random random = new Random(seed ^ 0xca917a15L);
        for (int attempt = 0; attempt < 400; attempt++) {
            Shape shape = capitalAttempt(random, seed, ch, side, drawbridge);
            if (shape != null) {
                return shape;
            }
        }
        throw new IllegalStateException("V6 capital outline: no layout fits " + side);
    }

    private static Shape capitalAttempt(Random random, long seed, V6Character ch, int side, boolean drawbridge) {
        // The central tile spans -240..240 on both axes, so the origin is its centre.
        int mainHalf = CAPITAL_MAIN / 2;
        int count = ch.tileCount(random);
        List<Rect> tiles = new ArrayList<>();
        tiles.add(new Rect(-mainHalf, -mainHalf, mainHalf, mainHalf));
        int tries = 0;
        // tries counts every placement, rejected ones included, so an attempt stops after 400
        // whatever its progress.
        while (tiles.size() < count && tries++ < 400) {
            Rect parent = tiles.get(random.nextInt(tiles.size()));
            int len = range(random, CAPITAL_TILE_MIN, CAPITAL_TILE_MAX);
            V5TownPlan.Side s = V5TownPlan.Side.values()[random.nextInt(4)];
            boolean alongX = s == V5TownPlan.Side.N || s == V5TownPlan.Side.S;
            int pSpan = alongX ? parent.w() : parent.h();
            // The new tile can start flush with the parent's low end, be centred on the parent, or
            // end flush with its high end; for a 480 span and len 370 the choices are 0, 55 and
            // 110.
            int[] starts = {0, (pSpan - len) / 2, pSpan - len};
            int start = starts[random.nextInt(starts.length)];
            // In 40% of placements the start also moves by 20% to 42% of len in either direction,
            // which is 74 to 155 cells for len 370.
            if (random.nextDouble() < 0.4) {
                int shift = (int) Math.round((random.nextBoolean() ? 1 : -1)
                        * (0.20 + random.nextDouble() * 0.22) * len);
                start = start + shift;
            }
            // cover is how much of the parent's edge the new tile overlaps, and it must reach 40%
            // of the shorter of the two spans. Example: span 480, len 370, start 110 + 155 = 265
            // gives cover 480 - 265 = 215, which is at least 148, so the tile is kept.
            int cover = Math.min(pSpan, start + len) - Math.max(0, start);
            if (cover < 0.4 * Math.min(pSpan, len)) {
                continue;
            }
            // The new tile lies against the chosen side of the parent, offset along that side by
            // start.
            Rect rect = switch (s) {
                case N -> new Rect(parent.x0() + start, parent.z0() - len,
                        parent.x0() + start + len, parent.z0());
                case S -> new Rect(parent.x0() + start, parent.z1(),
                        parent.x0() + start + len, parent.z1() + len);
                case W -> new Rect(parent.x0() - len, parent.z0() + start,
                        parent.x0(), parent.z0() + start + len);
                case E -> new Rect(parent.x1(), parent.z0() + start,
                        parent.x1() + len, parent.z0() + start + len);
            };
            // Tiles must stay inside the +-side box; with drawbridge, no tile may begin west of
            // the central tile's west edge at -240.
            if (rect.x0() < -side || rect.z0() < -side || rect.x1() > side || rect.z1() > side
                    || (drawbridge && rect.x0() < -mainHalf)) {
                continue;
            }
            // Every tile, the parent included, is tested; since overlaps is strict, touching is
            // allowed.
            boolean overlap = false;
            for (Rect other : tiles) {
                overlap |= other.overlaps(rect);
            }
            if (overlap) {
                continue;
            }
            tiles.add(rect);
        }
        if (tiles.size() < count) {
            return null;
        }
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        // Accepted tiles never overlap, so this sum of tile areas equals the area of their union.
        long bbox = 0;
        for (Rect t : tiles) {
            minX = Math.min(minX, t.x0());
            minZ = Math.min(minZ, t.z0());
            maxX = Math.max(maxX, t.x1());
            maxZ = Math.max(maxZ, t.z1());
            bbox += (long) t.w() * t.h();
        }
        int rawW = maxX - minX;
        int rawH = maxZ - minZ;
        // reject a near-square, nearly filled bounding box: it reads as one block
        if (count >= 3 && rawW <= 1.3 * rawH && rawH <= 1.3 * rawW && bbox >= 0.80 * rawW * rawH) {
            return null;
        }
        // Moves the minimum corner to 0,0; dx and dz are then where the origin, the central tile's
        // centre, lands, and they become the anchor.
        int dx = -minX, dz = -minZ;
        List<Rect> shifted = new ArrayList<>();
        for (Rect t : tiles) {
            shifted.add(t.shifted(dx, dz));
        }
        // The capital grid is exactly the tile bounding box, with no margin.
        int width = rawW;
        int height = rawH;

        List<Seam> seams = new ArrayList<>();
        for (int a = 0; a < shifted.size(); a++) {
            for (int b = a + 1; b < shifted.size(); b++) {
                Seam seam = seam(shifted, a, b);
                // Capitals use a fixed seam threshold of 144 cells instead of a share of the tile
                // length.
                if (seam != null && seam.length() >= 144) {
                    seams.add(seam);
                }
            }
        }
        // gate returns null when a side's outermost edge is too short, and that rejects the whole
        // attempt.
        Map<V5TownPlan.Side, Gate> gates = new EnumMap<>(V5TownPlan.Side.class);
        for (V5TownPlan.Side s : V5TownPlan.Side.values()) {
            Gate gate = gate(shifted, s, random);
            if (gate == null) {
                return null;
            }
            // With drawbridge the west gate keeps its column but moves to the anchor row dz.
            if (drawbridge && s == V5TownPlan.Side.W) {
                gate = new Gate(V5TownPlan.Side.W, gate.x(), dz);
            }
            gates.put(s, gate);
        }
        // Capitals get no exits, so only the four side gates shape the ground and face the apron
        // check.
        List<Gate> all = new ArrayList<>(gates.values());
        boolean[] ground = capitalGround(shifted, width, height, all, seed, dx, dz);
        // Every gate line must be fully ground and end exactly at the boundary, or the attempt is
        // redrawn.
        for (Gate gate : all) {
            if (!apronOk(ground, width, height, gate)) {
                return null;
            }
        }
        List<V5Geometry.P> outline = outline(ground, width, height);
        // Tile 0, the central square, is the main tile; passing 360 to name means a seam shorter
        // than 359 cells marks the form as offset.
        return new Shape(name(shifted, seams, 360), width, height, ground, outline, shifted,
                0, seams, gates, List.of(), dx, dz);
    }

    /** Tile union with a noise-roughened rim (only shrinking, faded out near gates), a solid
     *  square around the anchor and forced corridors behind every gate. */
    private static boolean[] capitalGround(List<Rect> tiles, int width, int height,
                                           List<Gate> gates, long seed, int anchorX, int anchorZ) {
        // Rasterises the tiles, clipping each rectangle to the grid.
        boolean[] field = new boolean[width * height];
        for (Rect t : tiles) {
            for (int z = Math.max(0, t.z0()); z < Math.min(height, t.z1()); z++) {
                for (int x = Math.max(0, t.x0()); x < Math.min(width, t.x1()); x++) {
                    field[x + z * width] = true;
                }
            }
        }
        // Used below as each tile cell's depth from the edge of the tile union.
        double[] outside = V5Grid.distanceTo(invert(field), width, height);
        V6Noise wobble = new V6Noise(seed).fork(77);
        boolean[] shaped = new boolean[width * height];
        for (int z = 0; z < height; z++) {
            for (int x = 0; x < width; x++) {
                int i = x + z * width;
                // Cells outside the tiles stay empty here, so the capital rim can only move
                // inward.
                if (!field[i]) {
                    continue;
                }
                // depth inside the tiles, limited by the distance to the grid border
                double d = Math.min(outside[i], Math.min(Math.min(x + 1, width - x),
                        Math.min(z + 1, height - z)));
                // Cells deeper than 30 skip the noise and stay solid.
                if (d > 30) {
                    shaped[i] = true;
                } else {
                    double gd = Double.MAX_VALUE;
                    for (Gate gate : gates) {
                        gd = Math.min(gd, Math.hypot(x - gate.x(), z - gate.z()));
                    }
                    // f is 0 within GATE_APRON + 6 = 40 cells of the nearest gate, 1 beyond 110,
                    // and smoothstepped in between; at 75 cells, (75 - 40) / 70 = 0.5 gives f =
                    // 0.5.
                    double f = smooth((gd - GATE_APRON - 6) / 70);
                    double noise = wobble.fbm(x, z, 150, 3) * 34 * f;
                    // Only the negative part of the noise counts, scaled by 0.65; for example d =
                    // 10 with noise -20 gives 10 - 13 = -3, and the cell is cleared.
                    shaped[i] = d + Math.min(0, noise) * 0.65 > 0;
                }
            }
        }
        // The same close-then-open sequence as in ground, radius 22 for the close and 46 for the
        // open.
        boolean[] corridor = V5Grid.erode(V5Grid.erode(
                V5Grid.dilate(shaped, width, height, 22), width, height, 22), width, height, 46);
        boolean[] grown = V5Grid.dilate(corridor, width, height, 46);
        // the square around the anchor is always ground
        for (int z = Math.max(0, anchorZ - CAPITAL_KEEP); z < Math.min(height, anchorZ + CAPITAL_KEEP); z++) {
            for (int x = Math.max(0, anchorX - CAPITAL_KEEP); x < Math.min(width, anchorX + CAPITAL_KEEP); x++) {
                grown[x + z * width] = true;
            }
        }
        // a wide corridor reaching inward from every gate is always ground
        for (Gate gate : gates) {
            // Fills a band 77 cells wide (offsets -38..38) and 46 cells deep, starting at the gate
            // cell and going inward; unlike ground, nothing outside the gate is cleared.
            for (int off = -38; off <= 38; off++) {
                for (int step = 0; step < 46; step++) {
                    int gx = gate.x() - gate.side().dx * step + (gate.side().dz != 0 ? off : 0);
                    int gz = gate.z() - gate.side().dz * step + (gate.side().dx != 0 ? off : 0);
                    if (gx >= 0 && gz >= 0 && gx < width && gz < height) {
                        grown[gx + gz * width] = true;
                    }
                }
            }
        }
        // Keeping only the largest piece drops isolated scraps left by the noise and by the forced
        // fills.
        return largest(grown, width, height);
    }

    private static Shape attempt(Random random, long seed, V6Character ch, int tileCount) {
        // A single tile length, 400 to 450, is used for every square tile in this attempt.
        int tileLen = range(random, 400, 450);
        int count = tileCount > 0 ? tileCount : ch.tileCount(random);
        List<Rect> tiles = new ArrayList<>();
        List<Integer> parents = new ArrayList<>();
        tiles.add(new Rect(0, 0, tileLen, tileLen));
        parents.add(-1);
        int tries = 0;
        while (tiles.size() < count && tries++ < 400) {
            int pi = random.nextInt(tiles.size());
            Rect parent = tiles.get(pi);
            V5TownPlan.Side s = V5TownPlan.Side.values()[random.nextInt(4)];
            // Half of the new tiles sit directly in line with the parent; the rest shift along the
            // shared side by 20% to 42% of tileLen in either direction.
            int shift = random.nextDouble() < 0.5 ? 0
                    : (int) Math.round((random.nextBoolean() ? 1 : -1)
                            * (0.20 + random.nextDouble() * 0.22) * tileLen);
            Rect rect = switch (s) {
                case N -> new Rect(parent.x0() + shift, parent.z0() - tileLen,
                        parent.x1() + shift, parent.z0());
                case S -> new Rect(parent.x0() + shift, parent.z1(),
                        parent.x1() + shift, parent.z1() + tileLen);
                case W -> new Rect(parent.x0() - tileLen, parent.z0() + shift,
                        parent.x0(), parent.z1() + shift);
                case E -> new Rect(parent.x1(), parent.z0() + shift,
                        parent.x1() + tileLen, parent.z1() + shift);
            };
            // Every tile is tested, the parent included; a new tile that only touches the parent
            // is allowed.
            boolean overlap = false;
            for (Rect other : tiles) {
                overlap |= other.overlaps(rect);
            }
            if (overlap) {
                continue;
            }
            // The bounding box with the candidate must fit within 1376 on both axes; with tileLen
            // 450, three tiles in a row (1350) fit but four (1800) do not.
            int minX = rect.x0(), minZ = rect.z0(), maxX = rect.x1(), maxZ = rect.z1();
            for (Rect other : tiles) {
                minX = Math.min(minX, other.x0());
                minZ = Math.min(minZ, other.z0());
                maxX = Math.max(maxX, other.x1());
                maxZ = Math.max(maxZ, other.z1());
            }
            if (maxX - minX <= MAX_EXTENT - 2 * MARGIN && maxZ - minZ <= MAX_EXTENT - 2 * MARGIN) {
                tiles.add(rect);
                parents.add(pi);
            }
        }
        // Too few tiles after 400 tries rejects the attempt.
        if (tiles.size() < count) {
            return null;
        }
        // a plain 2x2 block is rejected for four tiles
        if (count == 4 && isBlock(tiles, tileLen)) {
            return null;
        }
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (Rect t : tiles) {
            minX = Math.min(minX, t.x0());
            minZ = Math.min(minZ, t.z0());
            maxX = Math.max(maxX, t.x1());
            maxZ = Math.max(maxZ, t.z1());
        }
        // Shifts the tiles so the bounding box starts at MARGIN on both axes.
        int dx = MARGIN - minX;
        int dz = MARGIN - minZ;
        List<Rect> shifted = new ArrayList<>();
        for (Rect t : tiles) {
            shifted.add(t.shifted(dx, dz));
        }
        int width = maxX - minX + 2 * MARGIN;
        int height = maxZ - minZ + 2 * MARGIN;

        List<Seam> seams = new ArrayList<>();
        // degree counts, for each tile, the seams that passed the length threshold.
        int[] degree = new int[shifted.size()];
        for (int a = 0; a < shifted.size(); a++) {
            for (int b = a + 1; b < shifted.size(); b++) {
                Seam seam = seam(shifted, a, b);
                // The seam threshold scales with tileLen: 40% of 420 is 168 cells.
                if (seam != null && seam.length() >= 0.40 * tileLen) {
                    seams.add(seam);
                    degree[a]++;
                    degree[b]++;
                }
            }
        }
        // main tile = the one with the most seams; ties broken randomly
        int main = 0;
        // Each later tile tied with the current pick replaces it on a coin flip, so with three
        // tiles tied the picks come out 1/4, 1/4 and 1/2; every coin flip also draws from the
        // shared Random.
        for (int i = 1; i < shifted.size(); i++) {
            if (degree[i] > degree[main] || (degree[i] == degree[main] && random.nextBoolean())) {
                main = i;
            }
        }
        // All four side gates are required; a missing one rejects the attempt.
        Map<V5TownPlan.Side, Gate> gates = new EnumMap<>(V5TownPlan.Side.class);
        for (V5TownPlan.Side s : V5TownPlan.Side.values()) {
            Gate gate = gate(shifted, s, random);
            if (gate == null) {
                return null;
            }
            gates.put(s, gate);
        }
        // Exits are placed after the side gates so they can keep their distance from them.
        List<Gate> exits = exits(shifted, gates, random);
        List<Gate> allGates = new ArrayList<>(gates.values());
        allGates.addAll(exits);

        // Exits count as gates here too, so noise also fades around them and corridors are forced
        // behind them.
        boolean[] ground = ground(shifted, width, height, allGates, seed);
        for (Gate gate : allGates) {
            if (!apronOk(ground, width, height, gate)) {
                return null;
            }
        }
        List<V5Geometry.P> outline = outline(ground, width, height);
        return new Shape(name(shifted, seams, tileLen), width, height, ground, outline, shifted,
                main, seams, gates, exits);
    }

    /** True when the tiles form a plain 2x2 block: bbox of about two tile spans. */
    static boolean isBlock(List<Rect> tiles, int tileLen) {
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (Rect t : tiles) {
            minX = Math.min(minX, t.x0());
            minZ = Math.min(minZ, t.z0());
            maxX = Math.max(maxX, t.x1());
            maxZ = Math.max(maxZ, t.z1());
        }
        return maxX - minX <= 2 * tileLen + tileLen / 3 && maxZ - minZ <= 2 * tileLen + tileLen / 3;
    }

    /**
     * Checks a vertical shared edge first, then a horizontal one. Tiles that meet only at a corner
     * (to == from) or do not touch give null. Example: (0,0,400,400) and (400,150,800,550) share x
     * = 400 from z 150 to 400, a seam of length 250.
     */
    static Seam seam(List<Rect> tiles, int a, int b) {
        Rect ta = tiles.get(a);
        Rect tb = tiles.get(b);
        if (ta.x1() == tb.x0() || tb.x1() == ta.x0()) {
            // Picks whichever of the two coinciding x lines the tiles share.
            int x = ta.x1() == tb.x0() ? ta.x1() : ta.x0();
            int from = Math.max(ta.z0(), tb.z0());
            int to = Math.min(ta.z1(), tb.z1());
            if (to > from) {
                return new Seam(a, b, new V5Geometry.P(x, from), new V5Geometry.P(x, to));
            }
        }
        if (ta.z1() == tb.z0() || tb.z1() == ta.z0()) {
            int z = ta.z1() == tb.z0() ? ta.z1() : ta.z0();
            int from = Math.max(ta.x0(), tb.x0());
            int to = Math.min(ta.x1(), tb.x1());
            if (to > from) {
                return new Seam(a, b, new V5Geometry.P(from, z), new V5Geometry.P(to, z));
            }
        }
        return null;
    }

    /**
     * Builds the form label from the tile count, the largest seam count of any tile, alignment and
     * offset, e.g. an unaligned three-tile town gives L3.
     */
    static String name(List<Rect> tiles, List<Seam> seams, int tileLen) {
        int count = tiles.size();
        int[] degree = new int[count];
        for (Seam s : seams) {
            degree[s.a()]++;
            degree[s.b()]++;
        }
        int maxDegree = 0;
        for (int d : degree) {
            maxDegree = Math.max(maxDegree, d);
        }
        boolean aligned = true;
        boolean alignedX = true;
        for (Rect t : tiles) {
            // A shape is aligned when every tile shares tile 0's z0, or every tile shares its x0.
            aligned &= t.z0() == tiles.get(0).z0();
            alignedX &= t.x0() == tiles.get(0).x0();
        }
        // Either axis of alignment is enough.
        aligned |= alignedX;
        boolean offset = false;
        for (Seam s : seams) {
            // Any seam shorter than tileLen - 1 shows a shifted neighbour; with tileLen 420 a
            // 300-cell seam adds _VERSETZT.
            offset |= s.length() < tileLen - 1;
        }
        String base = switch (count) {
            case 2 -> "DOPPEL";
            case 3 -> aligned ? "REIHE" : "L";
            case 4 -> maxDegree >= 3 ? "T" : (aligned ? "REIHE" : "STUFE");
            // A count of 1 or of 5 or more lands here; a single tile has degree 0 and gives
            // GROSS1.
            default -> maxDegree >= 4 ? "KREUZ" : "GROSS";
        };
        return base + count + (offset ? "_VERSETZT" : "");
    }

    /** Gate cell on the outermost edge of a side: near the middle of its longest stretch,
     *  at least 60 blocks from the corners. */
    private static Gate gate(List<Rect> tiles, V5TownPlan.Side s, Random random) {
        // edge negates N and W, so the maximum always means the farthest out on that side.
        int best = Integer.MIN_VALUE;
        for (Rect t : tiles) {
            best = Math.max(best, edge(t, s));
        }
        int lo = Integer.MAX_VALUE;
        int hi = Integer.MIN_VALUE;
        Rect tile = null;
        // Among tiles whose edge lies on that outermost line, the single tile with the longest
        // edge wins, the first one on ties; collinear edges of neighbouring tiles are not joined.
        for (Rect t : tiles) {
            if (edge(t, s) != best) {
                continue;
            }
            int a = (s == V5TownPlan.Side.N || s == V5TownPlan.Side.S) ? t.x0() : t.z0();
            int b = (s == V5TownPlan.Side.N || s == V5TownPlan.Side.S) ? t.x1() : t.z1();
            if (tile == null || b - a > hi - lo) {
                lo = a;
                hi = b;
                tile = t;
            }
        }
        // The stretch needs at least 133 cells: 60 clear at each end plus 13.
        if (hi - lo < 2 * 60 + 13) {
            return null;
        }
        double mid = (lo + hi) / 2.0;
        // Wiggles up to 15% of the stretch either way and clamps to lo + 60..hi - 60; for lo 12
        // and hi 432 the middle is 222, the wiggle is within +-63 and the clamp range is 72..372.
        double wiggle = (random.nextDouble() - 0.5) * 0.30 * (hi - lo);
        int position = (int) Math.round(Math.max(lo + 60, Math.min(hi - 60, mid + wiggle)));
        // Gate cells lie on the tile's own boundary row or column: N at z0, S at z1 - 1, W at x0,
        // E at x1 - 1.
        return switch (s) {
            case N -> new Gate(s, position, -best);
            case S -> new Gate(s, position, best - 1);
            case W -> new Gate(s, -best, position);
            case E -> new Gate(s, best - 1, position);
        };
    }

    /**
     * Gives the outward coordinate of a tile's side, sign-flipped for N and W so that larger
     * always means farther out.
     */
    private static int edge(Rect t, V5TownPlan.Side s) {
        return switch (s) {
            case N -> -t.z0();
            case S -> t.z1();
            case W -> -t.x0();
            case E -> t.x1();
        };
    }

    /** Extra gates on free tile edge stretches, far enough from every other gate. */
    static List<Gate> exits(List<Rect> tiles, Map<V5TownPlan.Side, Gate> gates, Random random) {
        // all starts with the side gates, and each accepted exit is appended, so later candidates
        // keep their distance from earlier exits as well.
        List<Gate> all = new ArrayList<>(gates.values());
        List<Gate> exits = new ArrayList<>();
        List<Gate> candidates = new ArrayList<>();
        for (int ti = 0; ti < tiles.size(); ti++) {
            Rect t = tiles.get(ti);
            for (V5TownPlan.Side s : V5TownPlan.Side.values()) {
                boolean along = s == V5TownPlan.Side.N || s == V5TownPlan.Side.S;
                int lo = along ? t.x0() : t.z0();
                int hi = along ? t.x1() : t.z1();
                // fixed is the coordinate of the edge line being scanned.
                int fixed = switch (s) {
                    case N -> t.z0();
                    case S -> t.z1();
                    case W -> t.x0();
                    case E -> t.x1();
                };
                // free intervals on this edge line = edge minus neighbouring seams
                List<int[]> covered = new ArrayList<>();
                for (int oi = 0; oi < tiles.size(); oi++) {
                    if (oi == ti) {
                        continue;
                    }
                    Rect o = tiles.get(oi);
                    boolean touching = switch (s) {
                        // A neighbour covers this edge when its opposite side lies on the same
                        // line; its span is then clipped to this edge and may come out empty.
                        case N -> o.z1() == fixed;
                        case S -> o.z0() == fixed;
                        case W -> o.x1() == fixed;
                        case E -> o.x0() == fixed;
                    };
                    if (touching) {
                        int a = along ? o.x0() : o.z0();
                        int b = along ? o.x1() : o.z1();
                        covered.add(new int[] {Math.max(lo, a), Math.min(hi, b)});
                    }
                }
                List<double[]> spans = new ArrayList<>();
                for (int[] c : covered) {
                    // Empty clips are dropped, and each covered span is widened by 60 cells at
                    // both ends and expressed relative to lo.
                    if (c[1] > c[0]) {
                        spans.add(new double[] {c[0] - lo - 60, c[1] - lo + 60});
                    }
                }
                // Each free part of 0..hi-lo that V5Geometry.freeIntervals returns is shrunk by a
                // further 70 cells at each end and needs 13 cells left.
                for (double[] free : V5Geometry.freeIntervals(spans, hi - lo)) {
                    double a = free[0] + 70;
                    double b = free[1] - 70;
                    if (b - a < 13) {
                        continue;
                    }
                    // The candidate sits near the middle of the shrunk stretch, jittered by up to
                    // 20% of it either way, then clamped back into it.
                    double mid = lo + (a + b) / 2.0
                            + (random.nextDouble() - 0.5) * 0.40 * (b - a);
                    double along2 = Math.max(lo + a, Math.min(lo + b, mid));
                    int p = (int) Math.round(along2);
                    // Uses the same cell convention as gate, so S and E candidates sit one cell
                    // inside the edge line.
                    candidates.add(switch (s) {
                        case N -> new Gate(s, p, fixed);
                        case S -> new Gate(s, p, fixed - 1);
                        case W -> new Gate(s, fixed, p);
                        case E -> new Gate(s, fixed - 1, p);
                    });
                }
            }
        }
        // The shuffle makes the order of acceptance random, and with it which candidates win under
        // the spacing rule.
        Collections.shuffle(candidates, random);
        for (Gate gate : candidates) {
            boolean farFromAll = true;
            for (Gate other : all) {
                // A candidate needs a Euclidean distance of at least 230 cells from every side
                // gate and every exit accepted so far.
                farFromAll &= Math.hypot(other.x() - gate.x(), other.z() - gate.z()) >= 230;
            }
            if (!farFromAll) {
                continue;
            }
            // the cell a few blocks outside the gate must not lie in any tile
            boolean solid = true;
            for (Rect t : tiles) {
                // Steps three cells out along the side's outward direction and tests that cell
                // against every tile.
                int ix = gate.x() + gate.side().dx * 3;
                int iz = gate.z() + gate.side().dz * 3;
                if (ix >= t.x0() && ix < t.x1() && iz >= t.z0() && iz < t.z1()) {
                    solid = false;
                }
            }
            if (!solid) {
                continue;
            }
            all.add(gate);
            exits.add(gate);
        }
        return exits;
    }

    /**
     * Rasterises the tiles clipped to the grid; the margin keeps them off the border.
     */
    private static boolean[] ground(List<Rect> tiles, int width, int height, List<Gate> gates, long seed) {
        boolean[] field = new boolean[width * height];
        for (Rect t : tiles) {
            for (int z = Math.max(0, t.z0()); z < Math.min(height, t.z1()); z++) {
                for (int x = Math.max(0, t.x0()); x < Math.min(width, t.x1()); x++) {
                    field[x + z * width] = true;
                }
            }
        }
        // outside gives depth inside the tiles and inside gives distance outside them, and the two
        // combine into the signed d below.
        double[] outside = V5Grid.distanceTo(invert(field), width, height);
        double[] inside = V5Grid.distanceTo(field, width, height);
        V6Noise wobble = new V6Noise(seed).fork(77);
        // signed distance: positive inside the tiles, negative outside; noise fades out near gates
        boolean[] shaped = new boolean[width * height];
        for (int z = 0; z < height; z++) {
            for (int x = 0; x < width; x++) {
                int i = x + z * width;
                double d = field[i] ? outside[i] : -inside[i];
                if (d > 30) {
                    shaped[i] = true; // deep inside a tile: no wobble
                    continue;
                }
                if (d < -30) {
                    shaped[i] = false; // far outside the tiles: stays out
                    continue;
                }
                double gate = Double.MAX_VALUE;
                for (Gate g : gates) {
                    gate = Math.min(gate, Math.hypot(x - g.x(), z - g.z()));
                }
                // Same fade as for capitals: no noise within 40 cells of a gate, full noise from
                // 110 onward.
                double f = smooth((gate - GATE_APRON - 6) / 70);
                double noise = wobble.fbm(x, z, 150, 3) * 34 * f;
                // Negative noise cuts in with weight 0.65 and positive noise pushes out with
                // weight 0.25. For example d = -5 with noise +30 gives -5 + 7.5 = 2.5, so the cell
                // becomes ground; d = 5 with noise -20 gives 5 - 13 = -8, and it is cleared.
                shaped[i] = d + Math.min(0, noise) * 0.65 + Math.max(0, noise) * 0.25 > 0;
            }
        }
        // close with radius 22, then open with radius 46
        boolean[] corridor = V5Grid.erode(V5Grid.erode(V5Grid.dilate(shaped, width, height, 22),
                width, height, 22), width, height, 46);
        boolean[] grown = V5Grid.dilate(corridor, width, height, 46);
        // at each gate: clear 8 cells outside, fill 46 cells inward
        for (Gate gate : gates) {
            for (int off = -38; off <= 38; off++) {
                for (int step = -8; step < 46; step++) {
                    int x = gate.x() - gate.side().dx * step + (gate.side().dz != 0 ? off : 0);
                    int z = gate.z() - gate.side().dz * step + (gate.side().dx != 0 ? off : 0);
                    if (x >= 0 && z >= 0 && x < width && z < height) {
                        // Steps -8..-1 lie outside the gate line and are cleared, while steps
                        // 0..45 are filled, so the ground ends exactly at the gate line as apronOk
                        // requires.
                        grown[x + z * width] = step >= 0;
                    }
                }
            }
        }
        // Keeps the largest piece, so fragments cut off by the gate clearing or the noise are
        // dropped.
        return largest(grown, width, height);
    }

    /**
     * Clamps x to 0..1, then applies 3c^2 - 2c^3: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with zero
     * slope at both ends.
     */
    static double smooth(double x) {
        double c = Math.max(0, Math.min(1, x));
        return c * c * (3 - 2 * c);
    }

    /**
     * Walks the 69 cells of the gate line across the side's direction. Each must be in-grid
     * ground, and its outward neighbour must be off-grid or not ground.
     */
    private static boolean apronOk(boolean[] ground, int width, int height, Gate gate) {
        for (int off = -GATE_APRON; off <= GATE_APRON; off++) {
            int x = gate.x() + (gate.side().dz != 0 ? off : 0);
            int z = gate.z() + (gate.side().dx != 0 ? off : 0);
            if (x < 0 || z < 0 || x >= width || z >= height || !ground[x + z * width]) {
                return false; // the whole gate line must be ground
            }
            int ox = x + gate.side().dx;
            int oz = z + gate.side().dz;
            if (ox >= 0 && oz >= 0 && ox < width && oz < height && ground[ox + oz * width]) {
                return false; // ground must end right at the gate line
            }
        }
        return true;
    }

    /**
     * Returns a new array, leaving the input unchanged.
     */
    static boolean[] invert(boolean[] field) {
        boolean[] out = new boolean[field.length];
        for (int i = 0; i < field.length; i++) {
            out[i] = !field[i];
        }
        return out;
    }

    /**
     * Labels 4-connected components with an explicit stack; a cell is labelled when pushed, so it
     * is pushed at most once and the stack never outgrows the field. The first component found
     * wins size ties, and an all-false field gives an all-false result.
     */
    static boolean[] largest(boolean[] field, int width, int height) {
        int[] label = new int[field.length];
        int best = 0;
        int bestSize = 0;
        int labels = 0;
        int[] stack = new int[field.length];
        for (int start = 0; start < field.length; start++) {
            if (!field[start] || label[start] != 0) {
                continue;
            }
            labels++;
            int size = 0;
            int top = 0;
            stack[top++] = start;
            label[start] = labels;
            while (top > 0) {
                int i = stack[--top];
                size++;
                int x = i % width;
                int z = i / width;
                // Neighbours past a grid edge become -1, so moves left and right never wrap to
                // another row.
                for (int n : new int[] {x > 0 ? i - 1 : -1, x < width - 1 ? i + 1 : -1,
                        z > 0 ? i - width : -1, z < height - 1 ? i + width : -1}) {
                    if (n >= 0 && field[n] && label[n] == 0) {
                        label[n] = labels;
                        stack[top++] = n;
                    }
                }
            }
            if (size > bestSize) {
                bestSize = size;
                best = labels;
            }
        }
        boolean[] out = new boolean[field.length];
        for (int i = 0; i < field.length; i++) {
            out[i] = label[i] == best && best != 0;
        }
        return out;
    }

    /** Traces the boundary of {@code ground} into one closed polygon (largest loop), line-simplified. */
    static List<V5Geometry.P> outline(boolean[] ground, int width, int height) {
        Map<Long, int[]> edges = new HashMap<>();
        for (int z = 0; z < height; z++) {
            for (int x = 0; x < width; x++) {
                if (!ground[x + z * width]) {
                    continue;
                }
                if (z == 0 || !ground[x + (z - 1) * width]) {
                    edges.put(key(x, z), new int[] {x + 1, z});
                }
                if (x == width - 1 || !ground[x + 1 + z * width]) {
                    edges.put(key(x + 1, z), new int[] {x + 1, z + 1});
                }
                if (z == height - 1 || !ground[x + (z + 1) * width]) {
                    edges.put(key(x + 1, z + 1), new int[] {x, z + 1});
                }
                if (x == 0 || !ground[x - 1 + z * width]) {
                    edges.put(key(x, z + 1), new int[] {x, z});
                }
            }
        }
        List<V5Geometry.P> best = List.of();
        Set<Long> used = new HashSet<>();
        // Iterates over a copy of the keys; each corner not yet used starts a walk that stops on
        // reaching a used corner, and the longest walk is kept, hole loops included among the
        // candidates.
        for (long start : new ArrayList<>(edges.keySet())) {
            if (used.contains(start)) {
                continue;
            }
            List<V5Geometry.P> loop = new ArrayList<>();
            long current = start;
            int guard = 0;
            // The guard caps a single walk at four million steps.
            while (!used.contains(current) && guard++ < 4_000_000) {
                used.add(current);
                int[] next = edges.get(current);
                if (next == null) {
                    break;
                }
                // The key decodes back into x (high 32 bits) and z (low 32 bits); each loop point
                // is a cell corner, one per unit edge.
                loop.add(new V5Geometry.P((int) (current >> 32), (int) current));
                current = key(next[0], next[1]);
            }
            if (loop.size() > best.size()) {
                best = loop;
            }
        }
        // A tolerance of 0.9 cells removes straight runs of collinear corners and also flattens
        // single-cell stair steps, whose corners lie about 0.71 from the diagonal.
        return simplify(best, 0.9);
    }

    /**
     * The mask keeps a negative z from sign-extending into the x half of the key.
     */
    private static long key(int x, int z) {
        return ((long) x << 32) | (z & 0xffffffffL);
    }

    /** Closed-loop simplification: split at the point farthest from the first, Douglas-Peucker on each half. */
    static List<V5Geometry.P> simplify(List<V5Geometry.P> loop, double tolerance) {
        if (loop.size() < 4) {
            return loop;
        }
        int k = 0;
        double dMax = -1;
        for (int i = 0; i < loop.size(); i++) {
            double d = loop.get(i).dist(loop.get(0));
            if (d > dMax) {
                dMax = d;
                k = i;
            }
        }
        List<V5Geometry.P> a = dp(loop.subList(0, k + 1), tolerance);
        List<V5Geometry.P> b = dp(new ArrayList<>(
                new ArrayList<>(loop.subList(k, loop.size())) {{
                    add(loop.get(0));
                }}), tolerance);
        // Dropping the last point of each half removes the duplicates: a ends at k, where b
        // starts, and b ends at point 0, where a starts. The result is an open list whose closing
        // edge is implied.
        List<V5Geometry.P> out = new ArrayList<>(a.subList(0, a.size() - 1));
        out.addAll(b.subList(0, b.size() - 1));
        return out;
    }

    /**
     * Douglas-Peucker: both endpoints are always kept, and the interior point farthest from the
     * chord splits the run when it lies beyond the tolerance.
     */
    static List<V5Geometry.P> dp(List<V5Geometry.P> pts, double tolerance) {
        if (pts.size() < 3) {
            return new ArrayList<>(pts);
        }
        V5Geometry.P a = pts.get(0);
        V5Geometry.P b = pts.get(pts.size() - 1);
        double dMax = -1;
        int k = -1;
        for (int i = 1; i < pts.size() - 1; i++) {
            double d = segDist(pts.get(i), a, b);
            if (d > dMax) {
                dMax = d;
                k = i;
            }
        }
        if (dMax <= tolerance) {
            return new ArrayList<>(List.of(a, b));
        }
        List<V5Geometry.P> left = dp(pts.subList(0, k + 1), tolerance);
        List<V5Geometry.P> right = dp(pts.subList(k, pts.size()), tolerance);
        // The two halves share point k, so the left half's last point is dropped before they are
        // joined.
        List<V5Geometry.P> out = new ArrayList<>(left.subList(0, left.size() - 1));
        out.addAll(right);
        return out;
    }

    /**
     * Projects p onto the segment, clamps to its ends and measures the gap; for p (1,1), a (0,0)
     * and b (2,0), t = 0.5 and the distance is 1. A zero-length segment falls back to the distance
     * to a.
     */
    static double segDist(V5Geometry.P p, V5Geometry.P a, V5Geometry.P b) {
        double dx = b.x() - a.x();
        double dz = b.z() - a.z();
        double len2 = dx * dx + dz * dz;
        if (len2 == 0) {
            return p.dist(a);
        }
        double t = Math.max(0, Math.min(1, ((p.x() - a.x()) * dx + (p.z() - a.z()) * dz) / len2));
        return Math.hypot(p.x() - (a.x() + t * dx), p.z() - (a.z() + t * dz));
    }
}

/*
 * CorridorRouter finds a cheap path between two points on a grid of 8-block cells, pricing each
 * step by length, water depth, climb and slope. Callers first mark existing corridors reusable and
 * register blockers; both settings, and the height cache, persist across every call to route on
 * one instance. route snaps the endpoints to cells and runs A* inside a bounded window. It then
 * rebuilds the path from parent links into block coordinates.
 */
package com.ixnovik.roadnetwork.corridor;

import com.ixnovik.cities.roads.RoadCorridorContracts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Grid A* for routing corridors around expensive terrain. Cells are
 * {@link #GRID 8}-block columns; movement is over the 8 neighbours (weighted,
 * so diagonals are about 1.41x a straight 8-block step). A weighted euclidean
 * heuristic keeps the search biased forward. Cells rejected by any registered
 * {@link Blocker} are skipped, except the destination cell. Expansion is capped;
 * a search that hits the cap yields no route.
 */
public final class CorridorRouter {

    public static final int GRID = 8;

    private static final double HEIGHT_COST_PER_BLOCK = 3.0;   // steering cost per metre of climb
    private static final double WATER_COST_FACTOR = 2.5;       // extra length for land under shallow water
    private static final double DEEP_WATER_COST_FACTOR = 4.0;  // ...under deeper water
    /** Extra length charged for a step steeper than {@link #MAX_COMFORTABLE_SLOPE}. */
    private static final double STEEP_STEP_FACTOR = 2.0;
    private static final double MAX_COMFORTABLE_SLOPE = 0.20;
    private static final double REUSE_FACTOR = 0.6;            // discount for steps along an already-marked corridor
    private static final double HEURISTIC_WEIGHT = 1.3;        // weighted A*: faster, route stays near-cheapest
    private static final int MARGIN_BLOCKS = 1536;             // search window margin around the query box
    private static final int MAX_EXPANSIONS = 6_000_000;

    /**
     * The first four entries are straight steps and the last four diagonal; route tells them apart
     * by both components being non-zero.
     */
    private static final int[][] STEPS = {
            {1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}
    };

    @FunctionalInterface
    public interface Blocker {
        boolean blocks(int blockX, int blockZ);
    }

    private final RoadCorridorContracts.Terrain terrain;
    /**
     * Keyed by packed cell key and filled lazily by heightAt; nothing in this class removes
     * entries, so a cell's first lookup is reused for the router's lifetime.
     */
    private final Map<Long, Integer> heights = new HashMap<>();
    private final Set<Long> reusable = new HashSet<>();
    private final List<Blocker> blockers = new ArrayList<>();

    public CorridorRouter(RoadCorridorContracts.Terrain terrain) {
        this.terrain = Objects.requireNonNull(terrain, "terrain");
    }

    /** Blockers are OR-ed, so registration order does not matter. */
    public void addBlocker(Blocker blocker) {
        blockers.add(Objects.requireNonNull(blocker, "blocker"));
    }

    /**
     * Each sample snaps to its nearest cell, then that cell and any neighbour whose corner lies
     * within GRID + 0.5 blocks is marked. For a sample at (4, 0) the cell is (1, 0); cell (0, 0)
     * at distance 4 is added, while (1, 1) at about 8.94 is not.
     */
    public void markReusable(CorridorNetwork.Corridor corridor) {
        for (CorridorNetwork.Sample sample : corridor.samples()) {
            int gx = (int) Math.round(sample.x() / (double) GRID);
            int gz = (int) Math.round(sample.z() / (double) GRID);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    double cx = (gx + dx) * (double) GRID;
                    double cz = (gz + dz) * (double) GRID;
                    if (Math.hypot(cx - sample.x(), cz - sample.z()) <= GRID + 0.5) {
                        reusable.add(key(gx + dx, gz + dz));
                    }
                }
            }
        }
    }

    public boolean reusableAt(double x, double z) {
        return reusable.contains(key((int) Math.round(x / GRID), (int) Math.round(z / GRID)));
    }

    /** Cached terrain ground height at a grid cell. */
    public int heightAt(int gx, int gz) {
        long key = key(gx, gz);
        Integer cached = heights.get(key);
        if (cached != null) {
            return cached;
        }
        int height = terrain.estimatedGroundY(gx * GRID, gz * GRID);
        heights.put(key, height);
        return height;
    }

    public record Route(List<double[]> points, int expansions, double cost) {
    }

    /** Routes between the two endpoints; empty when no route is found in the window within the expansion cap. */
    public Optional<Route> route(double startX, double startZ, double endX, double endZ) {
        // Endpoints snap to the nearest cell; the window extends 1536 / 8 = 192 cells past the box
        // on every side.
        int sx = (int) Math.round(startX / GRID);
        int sz = (int) Math.round(startZ / GRID);
        int ex = (int) Math.round(endX / GRID);
        int ez = (int) Math.round(endZ / GRID);
        int minGx = Math.min(sx, ex) - MARGIN_BLOCKS / GRID;
        int maxGx = Math.max(sx, ex) + MARGIN_BLOCKS / GRID;
        int minGz = Math.min(sz, ez) - MARGIN_BLOCKS / GRID;
        int maxGz = Math.max(sz, ez) + MARGIN_BLOCKS / GRID;
        int seaLevel = terrain.seaLevel();

        // best holds the lowest known cost per cell, and parent its predecessor. Open entries are
        // {f, g, x, z}, ordered by f.
        Map<Long, Double> best = new HashMap<>();
        Map<Long, Long> parent = new HashMap<>();
        PriorityQueue<double[]> open = new PriorityQueue<>((a, b) -> Double.compare(a[0], b[0]));

        long startKey = key(sx, sz);
        long endKey = key(ex, ez);
        best.put(startKey, 0.0);
        open.add(new double[]{heuristic(sx, sz, ex, ez), 0.0, sx, sz});

        int expansions = 0;
        while (!open.isEmpty()) {
            double[] current = open.poll();
            int cx = (int) current[2];
            int cz = (int) current[3];
            long currentKey = key(cx, cz);
            double g = current[1];
            // A cell can be queued several times; entries whose g is worse than the recorded best
            // are stale and skipped instead of being removed from the queue.
            if (g > best.getOrDefault(currentKey, Double.POSITIVE_INFINITY)) {
                continue;
            }
            // The goal is tested when polled, not when pushed, so the returned cost is the
            // accumulated g of that entry.
            if (currentKey == endKey) {
                return Optional.of(new Route(unwind(parent, endKey), expansions, g));
            }
            // Only non-stale, non-goal polls count; passing the cap falls through to an empty
            // result.
            if (++expansions > MAX_EXPANSIONS) {
                break;
            }
            int currentHeight = heightAt(cx, cz);
            for (int[] step : STEPS) {
                int nx = cx + step[0];
                int nz = cz + step[1];
                if (nx < minGx || nx > maxGx || nz < minGz || nz > maxGz) {
                    continue;
                }
                long nextKey = key(nx, nz);
                // The destination cell is exempt from blockers so a blocked endpoint stays
                // reachable; the start cell is never checked.
                if (nextKey != endKey && blocked(nx * GRID, nz * GRID)) {
                    continue;
                }
                int nextHeight = heightAt(nx, nz);
                // A diagonal step is 8 * sqrt(2), about 11.31 blocks.
                double length = step[0] != 0 && step[1] != 0 ? GRID * Math.sqrt(2.0) : GRID;
                double stepCost = stepCost(length, currentHeight, nextHeight, seaLevel);
                // The discount applies only when both the current and the next cell are reusable.
                if (reusable.contains(nextKey) && reusable.contains(currentKey)) {
                    stepCost *= REUSE_FACTOR;
                }
                double tentative = g + stepCost;
                if (tentative < best.getOrDefault(nextKey, Double.POSITIVE_INFINITY)) {
                    best.put(nextKey, tentative);
                    parent.put(nextKey, currentKey);
                    open.add(new double[]{tentative + heuristic(nx, nz, ex, ez), tentative, nx, nz});
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Example: length 8 from height 60 to 64 at sea level 62 gives 8, plus 20 for water of depth
     * 2, plus 12 for a 4-block rise, plus 16 for slope 0.5, totalling 56.
     */
    private double stepCost(double length, int fromHeight, int toHeight, int seaLevel) {
        double cost = length;
        int lower = Math.min(fromHeight, toHeight);
        if (lower < seaLevel) {
            int depth = seaLevel - lower;
            cost += length * (depth > 12 ? DEEP_WATER_COST_FACTOR : WATER_COST_FACTOR);
        }
        int rise = Math.abs(toHeight - fromHeight);
        cost += rise * HEIGHT_COST_PER_BLOCK;
        // On a straight step any rise of 2 or more exceeds 0.20, since 2 / 8 = 0.25; a diagonal
        // step needs a rise of 3.
        if (rise / length > MAX_COMFORTABLE_SLOPE) {
            cost += length * STEEP_STEP_FACTOR;
        }
        return cost;
    }

    private boolean blocked(int blockX, int blockZ) {
        for (Blocker blocker : blockers) {
            if (blocker.blocks(blockX, blockZ)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scaling the straight-line distance by 1.3 can overestimate the remaining cost, so the result
     * may not be the cheapest route.
     */
    private static double heuristic(int ax, int az, int bx, int bz) {
        double dx = (ax - bx) * (double) GRID;
        double dz = (az - bz) * (double) GRID;
        return Math.hypot(dx, dz) * HEURISTIC_WEIGHT;
    }

    /**
     * Walks parent links from the end back to the start, which has no parent, and reverses them.
     * The points are cell positions times GRID, not the exact endpoints passed in.
     */
    private static List<double[]> unwind(Map<Long, Long> parent, long endKey) {
        List<double[]> points = new ArrayList<>();
        for (Long cursor = endKey; cursor != null; cursor = parent.get(cursor)) {
            points.add(new double[]{unpackX(cursor) * (double) GRID, unpackZ(cursor) * (double) GRID});
        }
        Collections.reverse(points);
        return points;
    }

    /**
     * gx fills the high 32 bits, and gz is masked so a negative value cannot overwrite them:
     * key(1, -1) is 0x00000001FFFFFFFF, which unpacks back to 1 and -1.
     */
    static long key(int gx, int gz) {
        return ((long) gx << 32) | ((long) gz & 0xFFFFFFFFL);
    }

    static int unpackX(long key) {
        return (int) (key >> 32);
    }

    static int unpackZ(long key) {
        return (int) key;
    }
}

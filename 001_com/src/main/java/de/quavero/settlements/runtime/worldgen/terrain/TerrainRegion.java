/*
 * Describes one planned terrain area, a lot, road or point of interest, as a rectangle on the X/Z
 * plane with the surface height the plan aims for. The nested Rect does the geometry: containment,
 * overlap, shifting, growing and squared distance. Its exact arithmetic throws on int overflow.
 * CityPlan picks regions by squared distance and breaks ties with priority.
 */
package de.quavero.settlements.runtime.worldgen.terrain;

import java.util.List;
import java.util.Objects;

public record TerrainRegion(
        String id,
        Kind kind,
        Rect bounds,
        int targetSurfaceY) {
    public TerrainRegion {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("terrain region id is required");
        }
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(bounds, "bounds");
    }

    /**
     * Lots outrank POIs, which outrank roads. The higher value wins a tie in distance.
     */
    public int priority() {
        return switch (kind) {
            case LOT -> 3;
            case POI -> 2;
            case ROAD -> 1;
        };
    }

    public enum Kind {
        LOT,
        ROAD,
        POI
    }

    /**
     * Both bounds are inclusive, so a single block has minX equal to maxX and a width of 1.
     * Inverted bounds are rejected.
     */
    public record Rect(int minX, int minZ, int maxX, int maxZ) {
        public Rect {
            if (minX > maxX || minZ > maxZ) {
                throw new IllegalArgumentException("invalid terrain rectangle");
            }
        }

        public int width() {
            return Math.addExact(Math.subtractExact(maxX, minX), 1);
        }

        public int depth() {
            return Math.addExact(Math.subtractExact(maxZ, minZ), 1);
        }

        /**
         * Rounds toward the minimum for even sizes. Example: 0..9 gives 4.
         */
        public int centerX() {
            return minX + ((maxX - minX) / 2);
        }

        public int centerZ() {
            return minZ + ((maxZ - minZ) / 2);
        }

        public boolean contains(int x, int z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }

        public boolean intersects(Rect other) {
            return maxX >= other.minX && minX <= other.maxX
                    && maxZ >= other.minZ && minZ <= other.maxZ;
        }

        public Rect moved(int dx, int dz) {
            return new Rect(Math.addExact(minX, dx), Math.addExact(minZ, dz),
                    Math.addExact(maxX, dx), Math.addExact(maxZ, dz));
        }

        /**
         * Grows every side by the margin. A margin of 0 returns an equal rectangle.
         */
        public Rect expanded(int margin) {
            if (margin < 0) {
                throw new IllegalArgumentException("negative expansion");
            }
            return new Rect(Math.subtractExact(minX, margin), Math.subtractExact(minZ, margin),
                    Math.addExact(maxX, margin), Math.addExact(maxZ, margin));
        }

        /**
         * Gives the squared distance to the nearest block of the rectangle, which is 0 inside.
         * Example: bounds 0..9 and the point (-3, 14) give dx 3 and dz 5, so the result is 34.
         * Using long keeps the squares from overflowing.
         */
        public long squaredDistance(int x, int z) {
            long dx = x < minX ? (long) minX - x : x > maxX ? (long) x - maxX : 0L;
            long dz = z < minZ ? (long) minZ - z : z > maxZ ? (long) z - maxZ : 0L;
            return dx * dx + dz * dz;
        }

        /**
         * Returns the smallest rectangle that covers every input. A null or empty list throws.
         */
        public static Rect enclosing(List<Rect> rects) {
            if (rects == null || rects.isEmpty()) {
                throw new IllegalArgumentException("bounds need regions");
            }
            int minX = Integer.MAX_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxZ = Integer.MIN_VALUE;
            for (Rect rect : rects) {
                minX = Math.min(minX, rect.minX);
                minZ = Math.min(minZ, rect.minZ);
                maxX = Math.max(maxX, rect.maxX);
                maxZ = Math.max(maxZ, rect.maxZ);
            }
            return new Rect(minX, minZ, maxX, maxZ);
        }
    }
}

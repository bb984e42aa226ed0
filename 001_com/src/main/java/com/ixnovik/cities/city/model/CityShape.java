/*
 * Validates and holds an irregular city outline as a set of chunks in local coordinates around the
 * origin (0,0). The constructor checks that the chunks exactly span the declared width and depth,
 * leave at least one cell of that rectangle empty, and form one 4-connected region reachable from
 * the origin. borderChunks then reports the edge chunks of the accepted shape.
 */
package com.ixnovik.cities.city.model;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public record CityShape(
        CitySizeClass sizeClass,
        int widthChunks,
        int depthChunks,
        Set<CityChunk> chunks
) {
    public CityShape {
        sizeClass = Objects.requireNonNull(sizeClass, "city size class");
        if (widthChunks < 1 || depthChunks < 1) {
            throw new IllegalArgumentException("City shape dimensions must be positive");
        }
        // Copying first makes the stored set unmodifiable, and it means the later checks run on
        // the same contents that are kept; Set.copyOf also rejects null elements.
        chunks = Set.copyOf(Objects.requireNonNull(chunks, "city chunks"));
        if (chunks.isEmpty() || !chunks.contains(new CityChunk(0, 0))) {
            throw new IllegalArgumentException("City shape must contain its local origin");
        }

        // The origin must be included but need not be a corner, so minimums may be negative; only
        // the bounding box is compared with the declared size.
        int minX = chunks.stream().mapToInt(CityChunk::x).min().orElseThrow();
        int maxX = chunks.stream().mapToInt(CityChunk::x).max().orElseThrow();
        int minZ = chunks.stream().mapToInt(CityChunk::z).min().orElseThrow();
        int maxZ = chunks.stream().mapToInt(CityChunk::z).max().orElseThrow();
        if (Math.addExact(Math.subtractExact(maxX, minX), 1) != widthChunks
                || Math.addExact(Math.subtractExact(maxZ, minZ), 1) != depthChunks) {
            throw new IllegalArgumentException("City shape does not span its declared envelope");
        }
        // Long multiplication avoids int overflow; a 2 by 2 envelope accepts at most 3 chunks, so
        // a full square is rejected.
        if (((long) chunks.size()) >= ((long) widthChunks * depthChunks)) {
            throw new IllegalArgumentException("City shape must not fill its planning rectangle");
        }
        requireConnected(chunks);
    }

    public boolean contains(int x, int z) {
        return chunks.contains(new CityChunk(x, z));
    }

    /**
     * A chunk counts as border when at least one of its four edge neighbors lies outside the
     * shape, and that includes neighbors that fall in the empty cells of the rectangle.
     */
    public Set<CityChunk> borderChunks() {
        Set<CityChunk> borders = new HashSet<>();
        for (CityChunk chunk : chunks) {
            if (!chunks.contains(chunk.north())
                    || !chunks.contains(chunk.south())
                    || !chunks.contains(chunk.west())
                    || !chunks.contains(chunk.east())) {
                borders.add(chunk);
            }
        }
        return Set.copyOf(borders);
    }

    /**
     * Breadth-first search from the origin that only enqueues member chunks; if it reaches fewer
     * chunks than the set holds, some chunk is cut off, as with {(0,0),(2,0)} at width 3.
     */
    private static void requireConnected(Set<CityChunk> chunks) {
        Set<CityChunk> visited = new HashSet<>();
        ArrayDeque<CityChunk> pending = new ArrayDeque<>();
        pending.add(new CityChunk(0, 0));
        while (!pending.isEmpty()) {
            CityChunk current = pending.removeFirst();
            // A chunk can be queued twice before it is visited, so the add result also serves to
            // skip duplicates.
            if (!visited.add(current)) {
                continue;
            }
            for (CityChunk neighbor : Set.of(
                    current.north(), current.south(), current.west(), current.east()
            )) {
                if (chunks.contains(neighbor) && !visited.contains(neighbor)) {
                    pending.addLast(neighbor);
                }
            }
        }
        if (visited.size() != chunks.size()) {
            throw new IllegalArgumentException("City shape contains disconnected chunks");
        }
    }
}

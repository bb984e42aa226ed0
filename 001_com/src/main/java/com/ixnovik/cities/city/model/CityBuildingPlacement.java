/*
 * Describes one building placed on a rectangular block of city chunks, and checks when it is built
 * that its IDs, category, size and per-chunk tile grid agree with each other. The compact
 * constructor validates every component and stores deeply unmodifiable copies of the grid. After
 * that, contains, tileBuilding and footprint answer questions about the rectangle anchored at
 * topLeft. tileBuilding relies on contains, and both use the same half-open bounds.
 */
package com.ixnovik.cities.city.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public record CityBuildingPlacement(
        String placementId,
        String buildingId,
        String multibuildingId,
        String category,
        CityChunk topLeft,
        int widthChunks,
        int depthChunks,
        List<List<String>> tileBuildings
) {
    public CityBuildingPlacement {
        placementId = requireId(placementId, "placement");
        buildingId = requireId(buildingId, "building");
        multibuildingId = requireId(multibuildingId, "multibuilding");
        category = Objects.requireNonNull(category, "building category");
        topLeft = Objects.requireNonNull(topLeft, "building top-left");
        // requireId has already ensured that each ID holds a colon, so indexOf never returns -1
        // here; only the namespaces before the colon are compared, so "a:x" and "a:y" pass.
        if (!buildingId.substring(0, buildingId.indexOf(':')).equals(
                multibuildingId.substring(0, multibuildingId.indexOf(':')))) {
            throw new IllegalArgumentException("Public building and native multibuilding namespaces must match");
        }
        if (!category.matches("[A-Z][A-Z0-9_]*")) {
            throw new IllegalArgumentException("Building category is not canonical: " + category);
        }
        // Each side must lie in 1..64, so a footprint covers at most 4096 chunks.
        if (widthChunks < 1
                || depthChunks < 1
                || widthChunks > 64
                || depthChunks > 64) {
            throw new IllegalArgumentException("Building footprint dimensions are outside bounds");
        }
        Objects.requireNonNull(tileBuildings, "native tile buildings");
        List<List<String>> copy = new ArrayList<>(tileBuildings.size());
        // The grid is indexed [x][z]: the outer list has one row per x column, and each row has
        // one entry per z.
        if (tileBuildings.size() != widthChunks) {
            throw new IllegalArgumentException("Building tile grid width differs");
        }
        for (int x = 0; x < widthChunks; x++) {
            List<String> row = Objects.requireNonNull(tileBuildings.get(x), "tile row");
            if (row.size() != depthChunks) {
                throw new IllegalArgumentException("Building tile grid depth differs");
            }
            List<String> checkedRow = new ArrayList<>(depthChunks);
            for (int z = 0; z < depthChunks; z++) {
                String child = requireId(row.get(z), "native tile building");
                // For multibuilding "a:b", the tile at x=1, z=0 must be exactly "a:b_x1_z0"; any
                // other name or ordering is rejected.
                String expected = multibuildingId + "_x" + x + "_z" + z;
                if (!expected.equals(child)) {
                    throw new IllegalArgumentException("Building tile grid is not canonical: " + child
                            + "/" + expected);
                }
                checkedRow.add(child);
            }
            copy.add(List.copyOf(checkedRow));
        }
        tileBuildings = List.copyOf(copy);
    }

    public boolean contains(CityChunk chunk) {
        Objects.requireNonNull(chunk, "city chunk");
        // Half-open test: with topLeft (10,5) and width 2, x values 10 and 11 are inside but 12 is
        // not. addExact throws ArithmeticException instead of wrapping near Integer.MAX_VALUE.
        return chunk.x() >= topLeft.x()
                && chunk.z() >= topLeft.z()
                && chunk.x() < Math.addExact(topLeft.x(), widthChunks)
                && chunk.z() < Math.addExact(topLeft.z(), depthChunks);
    }

    public String tileBuilding(CityChunk chunk) {
        if (!contains(chunk)) {
            throw new IllegalArgumentException("Chunk lies outside building footprint");
        }
        // Converts world chunk coordinates to grid offsets; chunk (11,5) with topLeft (10,5) reads
        // row 1, entry 0.
        return tileBuildings.get(chunk.x() - topLeft.x()).get(chunk.z() - topLeft.z());
    }

    public List<CityChunk> footprint() {
        // Chunks are listed with x in the outer loop and z in the inner loop, which matches the
        // tile grid order; the returned list is unmodifiable.
        List<CityChunk> result = new ArrayList<>(Math.multiplyExact(widthChunks, depthChunks));
        for (int x = 0; x < widthChunks; x++) {
            for (int z = 0; z < depthChunks; z++) {
                result.add(new CityChunk(
                        Math.addExact(topLeft.x(), x),
                        Math.addExact(topLeft.z(), z)
                ));
            }
        }
        return List.copyOf(result);
    }

    /**
     * IDs take the form namespace:path and use only lowercase letters, digits and a few
     * punctuation marks, and the path may also contain slashes. A null value gives
     * NullPointerException, and any other mismatch gives IllegalArgumentException.
     */
    private static String requireId(String value, String label) {
        Objects.requireNonNull(value, label + " ID");
        if (!value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException(label + " ID is not canonical: " + value);
        }
        return value;
    }
}

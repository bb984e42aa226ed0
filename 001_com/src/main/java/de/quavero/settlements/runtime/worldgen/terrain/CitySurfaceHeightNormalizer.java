package de.quavero.settlements.runtime.worldgen.terrain;

import de.quavero.settlements.runtime.planner.GridPos;

import java.util.Map;
import java.util.Objects;

/**
 * Makes each lot reached by an access road share its public road's first-air height, so the
 * access runs level from road to door. Cells without an access link keep their own height.
 */
public final class CitySurfaceHeightNormalizer {
    private CitySurfaceHeightNormalizer() {
    }

    /** Writes the results back into heights, which must be mutable. */
    public static void normalize(CityFootprint footprint, Map<GridPos, Integer> heights) {
        Objects.requireNonNull(footprint, "city footprint");
        Objects.requireNonNull(heights, "city cell heights");
        for (CityFootprint.AccessHeightLink link : footprint.accessHeightLinks()) {
            Integer roadHeight = heights.get(link.roadCell());
            if (roadHeight != null && heights.containsKey(link.lotCell())) {
                heights.put(link.lotCell(), roadHeight);
            }
        }
    }
}

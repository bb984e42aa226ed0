package de.quavero.settlements.runtime.worldgen.road.profile;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The surface of a primary trader road: each run between two control points gets a regional
 * half-block profile from the natural ground at its start to the natural ground at its end.
 * A run too short for its climb throws IllegalArgumentException (the road is unbuildable).
 */
public final class PrimaryTraderRoadProfilePlanner {
    private PrimaryTraderRoadProfilePlanner() {
    }

    /** The road surface in half blocks, one entry per block from the first control point to the last. */
    public record Profile(List<Integer> surfaceHalfYProfile) {
        public Profile {
            surfaceHalfYProfile = List.copyOf(surfaceHalfYProfile);
        }
    }

    public static Profile plan(List<Integer> runLengths, List<Integer> naturalFirstAirY) {
        Objects.requireNonNull(runLengths, "primary trader road runs");
        Objects.requireNonNull(naturalFirstAirY, "primary trader road ground");
        if (runLengths.isEmpty() || naturalFirstAirY.size() != runLengths.size() + 1) {
            throw new IllegalArgumentException("primary trader road needs one ground height per control point");
        }
        ArrayList<Integer> surface = new ArrayList<>();
        // The road plane on top of the block below first air is at half height 2 * firstAirY.
        surface.add(Math.multiplyExact(naturalFirstAirY.getFirst(), 2));
        for (int run = 0; run < runLengths.size(); run++) {
            int startHalfY = surface.getLast();
            int endHalfY = Math.multiplyExact(naturalFirstAirY.get(run + 1), 2);
            int[] halfY = HalfBlockRoadProfilePlanner.plan(new HalfBlockRoadProfilePlanner.Request(
                    startHalfY, endHalfY, runLengths.get(run), HalfBlockRoadProfilePlanner.RoadClass.REGIONAL))
                    .copyHalfYByBlock();
            for (int block = 1; block < halfY.length; block++) {
                surface.add(halfY[block]);
            }
        }
        return new Profile(surface);
    }
}

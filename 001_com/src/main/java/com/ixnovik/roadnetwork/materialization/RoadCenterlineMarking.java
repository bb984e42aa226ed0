/*
 * Decides which surface cells carry a centre-line dash and publishes a hash root of that rule.
 * Only MAIN and SECONDARY roads are marked, on the centre column only, with a repeating dash along
 * the road's travel axis.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

public final class RoadCenterlineMarking {
    public static final int SPEC_VERSION = 2;
    private static final int DASH_PERIOD_BLOCKS = 6;
    private static final int WHITE_RUN_BLOCKS = 3;

    private RoadCenterlineMarking() { }

    /**
     * Every constant that `marked` depends on is hashed, so changing the period, run length or
     * axis choice changes this root.
     */
    public static String rootSha256() {
        return new CanonicalSha256("dtc-road-network:road-centerline-marking:v2")
                .put((long) SPEC_VERSION)
                .put((long) DASH_PERIOD_BLOCKS)
                .put((long) WHITE_RUN_BLOCKS)
                .put(RoadClass.MAIN.name())
                .put(RoadClass.SECONDARY.name())
                .put("LATERAL_CENTER_ONLY")
                .put("EAST_WEST_WORLD_X")
                .put("NORTH_SOUTH_WORLD_Z")
                .finish();
    }

    public static boolean marked(
            RoadClass roadClass,
            int lateralOffset,
            boolean eastWest,
            int worldX,
            int worldZ
    ) {
        Objects.requireNonNull(roadClass, "roadClass");
        // floorMod keeps negative coordinates on the same pattern. With eastWest set, worldX 7
        // gives 1 and is marked, and worldX -1 gives 5 and is not. A 6-block period with a 3-block
        // run marks cells 0–2 and leaves 3–5 blank.
        return (roadClass == RoadClass.MAIN || roadClass == RoadClass.SECONDARY)
                && lateralOffset == 0
                && Math.floorMod(eastWest ? worldX : worldZ, DASH_PERIOD_BLOCKS) < WHITE_RUN_BLOCKS;
    }
}

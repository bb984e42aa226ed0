/*
 * Defines road cross-section dimensions per road class and checks them together. It can optionally
 * add a 3-block footpath on each side of vehicle roads. Callers read widths and headroom by class,
 * and the hash root switches between two tagged layouts depending on whether footpaths are
 * enabled.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

public record RouteSurfaceGeometryPolicy(
        int mainWidthBlocks,
        int secondaryWidthBlocks,
        int trailWidthBlocks,
        int vehicleHeadroomBlocks,
        int pedestrianHeadroomBlocks,
        int subgradeDepthBlocks,
        int vehicleFootpathWidthBlocks
) {
    public static final int POLICY_VERSION = 2;
    public static final int PROFILED_POLICY_VERSION = 3;
    public static final int HARD_MAX_WIDTH_BLOCKS = 31;
    public static final int HARD_MAX_HEADROOM_BLOCKS = 16;
    public static final int HARD_MAX_SUBGRADE_DEPTH_BLOCKS = 8;
    /**
     * Widths must be odd, in 1–31, and non-increasing from main to secondary to trail. Odd widths
     * give each carriageway a single middle column. Vehicle headroom must be 4–16, pedestrian
     * headroom 2 up to vehicle headroom, and subgrade 1–8. Footpath width may only be 0 or 3.
     */
    public RouteSurfaceGeometryPolicy {
        requireOddWidth(mainWidthBlocks, "mainWidthBlocks");
        requireOddWidth(secondaryWidthBlocks, "secondaryWidthBlocks");
        requireOddWidth(trailWidthBlocks, "trailWidthBlocks");
        if (mainWidthBlocks < secondaryWidthBlocks || secondaryWidthBlocks < trailWidthBlocks
                || vehicleHeadroomBlocks < 4 || vehicleHeadroomBlocks > HARD_MAX_HEADROOM_BLOCKS
                || pedestrianHeadroomBlocks < 2 || pedestrianHeadroomBlocks > vehicleHeadroomBlocks
                || subgradeDepthBlocks < 1 || subgradeDepthBlocks > HARD_MAX_SUBGRADE_DEPTH_BLOCKS
                || (vehicleFootpathWidthBlocks != 0 && vehicleFootpathWidthBlocks != 3))
            throw new IllegalArgumentException("invalid route surface geometry policy");
        // With footpaths, main and secondary both must be exactly 7 wide; defaults() (secondary 5)
        // would fail here.
        if (vehicleFootpathWidthBlocks > 0
                && (mainWidthBlocks != 7 || secondaryWidthBlocks != 7))
            throw new IllegalArgumentException(
                    "profiled vehicle roads require a seven-block carriageway");
    }
    public RouteSurfaceGeometryPolicy(int mainWidthBlocks, int secondaryWidthBlocks,
            int trailWidthBlocks, int vehicleHeadroomBlocks, int pedestrianHeadroomBlocks,
            int subgradeDepthBlocks) {
        // Leaves footpaths off (width 0).
        this(mainWidthBlocks, secondaryWidthBlocks, trailWidthBlocks, vehicleHeadroomBlocks,
                pedestrianHeadroomBlocks, subgradeDepthBlocks, 0);
    }
    public static RouteSurfaceGeometryPolicy defaults() {
        return new RouteSurfaceGeometryPolicy(7, 5, 3, 6, 3, 2);
    }
    public static RouteSurfaceGeometryPolicy v4ThreeSevenThree() {
        // Same as defaults except secondary widens to 7 to meet the footpath rule, with 3-block
        // footpaths.
        return new RouteSurfaceGeometryPolicy(7, 7, 3, 6, 3, 2, 3);
    }
    public int widthBlocks(RoadClass rc) { return switch (rc) {
        case MAIN -> mainWidthBlocks;
        case SECONDARY -> secondaryWidthBlocks;
        case TRAIL -> trailWidthBlocks;
        // NONE throws instead of returning a width, so callers must filter it out first.
        case NONE -> throw new IllegalArgumentException("NONE has no route cross-section");
    };}
    /**
     * Every class except TRAIL, including NONE, gets vehicle headroom.
     */
    public int headroomBlocks(RoadClass rc) { return rc == RoadClass.TRAIL ? pedestrianHeadroomBlocks : vehicleHeadroomBlocks; }
    /**
     * Footpaths add twice their width to vehicle roads only. With 7-wide main and 3-wide footpaths
     * this gives 7 + 6 = 13, while trail stays 3. The exact arithmetic throws on overflow.
     */
    public int totalWidthBlocks(RoadClass rc) {
        int carriageway = widthBlocks(rc);
        return rc == RoadClass.TRAIL ? carriageway
                : Math.addExact(carriageway, Math.multiplyExact(vehicleFootpathWidthBlocks, 2));
    }
    public boolean hasVehicleFootpaths(RoadClass rc) {
        return rc != RoadClass.TRAIL && vehicleFootpathWidthBlocks > 0;
    }

    public String rootSha256() {
        // Without footpaths, the v2 layout is hashed and the footpath width is left out. Any
        // policy with footpaths takes the v3 branch, which also hashes the footpath width and a
        // layout label.
        if (vehicleFootpathWidthBlocks == 0) {
            return new CanonicalSha256("dtc-road-network:route-surface-geometry-policy:v2")
                    .put((long) POLICY_VERSION).put(mainWidthBlocks).put(secondaryWidthBlocks)
                    .put(trailWidthBlocks).put(vehicleHeadroomBlocks)
                    .put(pedestrianHeadroomBlocks).put(subgradeDepthBlocks)
                    .put(RoadCenterlineMarking.rootSha256()).finish();
        }
        return new CanonicalSha256("dtc-road-network:route-surface-geometry-policy:v3")
                .put((long) PROFILED_POLICY_VERSION).put(mainWidthBlocks).put(secondaryWidthBlocks)
                .put(trailWidthBlocks).put(vehicleHeadroomBlocks).put(pedestrianHeadroomBlocks)
                .put(subgradeDepthBlocks).put(vehicleFootpathWidthBlocks)
                .put("3-3-1-3-3")
                .put(RoadCenterlineMarking.rootSha256()).finish();
    }
    /**
     * (width & 1) == 0 rejects even widths, negatives included, though the bounds check already
     * excludes those.
     */
    private static void requireOddWidth(int width, String name) {
        if (width < 1 || width > HARD_MAX_WIDTH_BLOCKS || (width & 1) == 0) throw new IllegalArgumentException("invalid " + name);
    }
}

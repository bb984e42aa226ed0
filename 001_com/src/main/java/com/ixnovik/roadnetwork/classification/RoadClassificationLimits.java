/*
 * Holds constant thresholds for the main, secondary and trail tiers, covering entrance width,
 * clearance, slope, distance, area and cluster size.
 */
package com.ixnovik.roadnetwork.classification;

public final class RoadClassificationLimits {
    public static final int MIN_MAIN_ENTRANCE_WIDTH = 5;
    public static final int MIN_SECONDARY_ENTRANCE_WIDTH = 3;
    public static final int MIN_TRAIL_ENTRANCE_WIDTH = 1;
    public static final int MIN_DRIVABLE_CLEARANCE_WIDTH = 3;
    public static final int MIN_DRIVABLE_CLEARANCE_HEIGHT = 4;
    public static final int MIN_PEDESTRIAN_CLEARANCE_HEIGHT = 2;
    /**
     * Slopes are in parts per thousand, so 166 means a rise of 0.166, about one block up per six
     * across.
     */
    public static final int MAX_MAIN_SLOPE_PER_MILLE = 166;
    public static final int MAX_SECONDARY_SLOPE_PER_MILLE = 250;
    public static final int MAX_TRAIL_SLOPE_PER_MILLE = 500;
    public static final int MAX_MAIN_DISTANCE_BLOCKS = 131_072;
    public static final int MAX_SECONDARY_DISTANCE_BLOCKS = 32_768;
    public static final int MAX_TRAIL_DISTANCE_BLOCKS = 65_536;
    public static final long MIN_LARGE_COMPLEX_AREA = 1_024L;
    public static final long MIN_SECONDARY_AREA = 256L;
    public static final long MIN_MAIN_SCALE_AREA = 4_096L;
    public static final int MIN_SECONDARY_CLUSTER_MEMBERS = 2;
    public static final int MIN_MAIN_CLUSTER_MEMBERS = 8;

    /**
     * The private constructor prevents instantiation, so the class serves only its static
     * constants.
     */
    private RoadClassificationLimits() {
    }
}

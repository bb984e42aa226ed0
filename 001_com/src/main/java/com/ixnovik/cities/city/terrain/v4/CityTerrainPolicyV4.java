/*
 * Holds fixed numeric and string constants for city terrain planning; the class has a private
 * constructor, so it cannot be instantiated and its values are only read statically.
 */
package com.ixnovik.cities.city.terrain.v4;

/**
 * Constants for city terrain mathematics.
 */
public final class CityTerrainPolicyV4 {
    public static final String SCHEMA = "dtc-cities-city-terrain-policy-v5";
    public static final String PLAN_SCHEMA = "dtc-cities-pine-capital-terrain-plan-v5";
    public static final int REVISION = 5;
    public static final int ENVIRONMENT_CONTRACT_REVISION = 2;
    public static final String ENVIRONMENT_PROFILE = "natural_seam_v2";
    public static final long REFERENCE_WORLD_SEED = 404_000L;

    public static final int REFERENCE_CAPITAL_CENTER_X = 280;
    public static final int REFERENCE_CAPITAL_CENTER_Z = 0;
    public static final int REFERENCE_SPAWN_X = 0;
    public static final int REFERENCE_SPAWN_Z = 0;

    public static final int NOMINAL_CORE_DIAMETER_BLOCKS = 400;
    /**
     * Half of the 400-block nominal diameter, so the core spans 200 blocks on each side of its
     * center.
     */
    public static final int CORE_HALF_EXTENT_BLOCKS = 200;
    public static final int CORE_EDGE_WARP_BLOCKS = 12;
    /**
     * Equals the 200-block half extent plus the 12-block edge warp.
     */
    public static final int MAXIMUM_CORE_REACH_BLOCKS = 212;

    public static final int NORMAL_TRANSITION_MIN_BLOCKS = 15;
    public static final int NORMAL_TRANSITION_MAX_BLOCKS = 32;
    public static final int LOCAL_TRANSITION_MAX_BLOCKS = 64;
    public static final int GATEWAY_TRANSITION_MIN_BLOCKS = 48;
    public static final int ENVIRONMENT_SEAM_BLEND_BLOCKS = 64;

    public static final int GATEWAY_WIDTH_BLOCKS = 13;
    /**
     * A 13-block gateway is a center column plus 6 blocks on each side, so 2 × 6 + 1 = 13.
     */
    public static final int GATEWAY_HALF_WIDTH_BLOCKS = 6;
    public static final int GATEWAY_RESERVATION_EXTENSION_BLOCKS = 32;
    /**
     * Numerically equals the 212-block maximum core reach plus the 64-block local transition
     * maximum plus the 32-block reservation extension: 212 + 64 + 32 = 308.
     */
    public static final int GATEWAY_OUTER_REACH_BLOCKS = 308;
    public static final int SPAWN_PLAZA_RADIUS_BLOCKS = 24;
    public static final int SPAWN_PATH_HALF_WIDTH_BLOCKS = 4;

    public static final int MAXIMUM_VERTICAL_EDIT_BLOCKS = 10;
    public static final int MAXIMUM_NEIGHBOR_STEP_BLOCKS = 1;
    public static final int SEA_LEVEL = 63;
    /**
     * Sits 6 blocks above the sea level of 63 and within the supported range of -64 to 319.
     */
    public static final int MINIMUM_CITY_SURFACE_Y = 69;
    public static final int MAXIMUM_CITY_SURFACE_Y = 101;
    public static final int MINIMUM_SUPPORTED_SURFACE_Y = -64;
    public static final int MAXIMUM_SUPPORTED_SURFACE_Y = 319;

    public static final int NATURAL_SITE_AXIS_CANDIDATES = 7;
    /**
     * Equals the 7 axis candidates squared, as a 7 × 7 grid gives 49.
     */
    public static final int MAXIMUM_NATURAL_SITE_CANDIDATES = 49;
    public static final int NATURAL_SITE_EXACT_PLANS_BEFORE_FALLBACK = 8;
    public static final int NATURAL_SITE_COARSE_SAMPLE_SPACING_BLOCKS = 64;
    public static final int MAXIMUM_NATURAL_SITE_COARSE_SAMPLES = 256;
    public static final int NATURAL_SITE_PLAN_WITNESS_SPACING_BLOCKS = 16;
    public static final int MAXIMUM_NATURAL_SITE_PLAN_WITNESSES = 2048;
    public static final int MAXIMUM_NATURAL_SITE_REFINEMENT_SAMPLES = 256;
    public static final int MAXIMUM_AREA_SCALE_NATURAL_EDIT_BLOCKS = 32;
    public static final int MAXIMUM_NATURAL_SITE_RELIEF_SPAN_BLOCKS = 32;
    public static final int MAXIMUM_NATURAL_SITE_ADJACENT_STEP_BLOCKS = 4;
    public static final double MAXIMUM_NATURAL_SITE_HEIGHT_STANDARD_DEVIATION = 10.0D;

    public static final int HYDROLOGY_CLEARANCE_BLOCKS = 0;
    public static final int RELIEF_CLEARANCE_BLOCKS = 0;
    public static final int OPEN_BREAK_CLEARANCE_BLOCKS = 0;
    public static final int OUTSIDE_WITNESS_RING_BLOCKS = 2;

    /**
     * Reaches 2 blocks past the 308-block gateway outer reach, matching the 2-block outside
     * witness ring.
     */
    public static final int PLAN_RADIUS_BLOCKS = 310;
    /**
     * A disc of radius 310 holds roughly π × 310² ≈ 301,900 columns, and the bounding square 621²
     * = 385,641, both below this cap.
     */
    public static final int MAXIMUM_PLAN_COLUMNS = 500000;

    private CityTerrainPolicyV4() {
    }
}

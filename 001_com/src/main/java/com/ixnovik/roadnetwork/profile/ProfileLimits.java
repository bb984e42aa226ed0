/*
 * Gathers fixed numeric caps for profile parsing and validation; the private constructor stops
 * instantiation.
 */
package com.ixnovik.roadnetwork.profile;

public final class ProfileLimits {
    public static final int MAX_JSON_BYTES = 32_768;
    public static final int MAX_JSON_FIELDS = 64;
    public static final int MAX_STRING_CHARS = 255;
    public static final int MAX_PROFILES = 4_096;
    /**
     * The XZ range is symmetric, while the Y range runs from -2048 to 4095.
     */
    public static final int MIN_XZ = -30_000_000;
    public static final int MAX_XZ = 30_000_000;
    public static final int MIN_Y = -2_048;
    public static final int MAX_Y = 4_095;
    public static final int MAX_BOUNDING_BOX_EXTENT = 4_096;
    /**
     * 64 × 1024 × 1024 = 67,108,864 cubic blocks, so a full 4096×4096 base allows a height of at
     * most 4.
     */
    public static final long MAX_BOUNDING_BOX_VOLUME = 64L * 1_024L * 1_024L;
    public static final int MIN_ENTRY_WIDTH = 1;
    public static final int MAX_ENTRY_WIDTH = 32;
    public static final int MAX_CLUSTER_MEMBERS = 64;
    public static final int MAX_CLUSTER_RADIUS_BLOCKS = 4_096;
    public static final int MAX_CLEARANCE_HEIGHT = 16;
    /**
     * 128 × 1024 = 131,072.
     */
    public static final int MAX_CONNECTION_DISTANCE = 128 * 1_024;
    public static final int MAX_SLOPE_PER_MILLE = 1_000;

    private ProfileLimits() {}
}

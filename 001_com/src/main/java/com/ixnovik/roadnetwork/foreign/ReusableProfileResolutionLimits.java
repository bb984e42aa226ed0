/*
 * Holds the work ceiling for one reusable profile resolution, checks it at construction, and
 * hashes it into a digest that identifies the limits in use.
 */
package com.ixnovik.roadnetwork.foreign;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Explicit work ceiling for exact reusable profile resolution. */
public record ReusableProfileResolutionLimits(int maxWorkUnits) {
    public static final int HARD_MAX_WORK_UNITS = 16;

    public ReusableProfileResolutionLimits {
        // Accepts 0 through 16 inclusive, so defaults() sits at the top of the range; 17 or -1
        // throws.
        if (maxWorkUnits < 0 || maxWorkUnits > HARD_MAX_WORK_UNITS) {
            throw new IllegalArgumentException(
                    "REUSABLE_PROFILE_RESOLUTION_LIMIT_OUT_OF_RANGE");
        }
    }

    public static ReusableProfileResolutionLimits defaults() {
        return new ReusableProfileResolutionLimits(HARD_MAX_WORK_UNITS);
    }

    public String rootSha256() {
        return new CanonicalSha256(
                "dtc-road-network:reusable-profile-resolution-limits:v1")
                .put(maxWorkUnits)
                .finish();
    }
}

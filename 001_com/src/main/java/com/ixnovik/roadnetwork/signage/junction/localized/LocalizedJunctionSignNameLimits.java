/*
 * Caps the work of compiling destination names: bindings, submitted targets, unique destinations
 * and work units. Each cap is range-checked and hashed together with the budget version. The
 * defaults take the first three caps from the junction sign planning defaults and set work units
 * to the hard maximum.
 */
package com.ixnovik.roadnetwork.signage.junction.localized;

import com.ixnovik.roadnetwork.signage.junction.JunctionSignPlanningLimits;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Explicit deterministic bounds for destination-name work. */
public record LocalizedJunctionSignNameLimits(
        int maxBindings,
        int maxSubmittedTargets,
        int maxUniqueDestinations,
        long maxWorkUnits) {
    public static final int BUDGET_VERSION = 1;
    public static final long HARD_MAX_WORK_UNITS = 16_384;

    public LocalizedJunctionSignNameLimits {
        // Each int must lie in 1..its cap; for example, maxBindings of 0 or 4097 is rejected.
        require(maxBindings, 4_096, "maxBindings");
        require(maxSubmittedTargets, 16_384, "maxSubmittedTargets");
        require(maxUniqueDestinations, 16_384, "maxUniqueDestinations");
        if (maxWorkUnits <= 0 || maxWorkUnits > HARD_MAX_WORK_UNITS) {
            throw new IllegalArgumentException("invalid maxWorkUnits");
        }
        // Unique destinations may not exceed submitted targets, so maxUniqueDestinations never
        // exceeds maxSubmittedTargets.
        if (maxUniqueDestinations > maxSubmittedTargets) {
            throw new IllegalArgumentException("unique destination limit exceeds submitted target limit");
        }
    }

    public static LocalizedJunctionSignNameLimits defaults() {
        JunctionSignPlanningLimits routeLimits = JunctionSignPlanningLimits.defaults();
        // Unique destinations use the same value as total targets, which meets the rule above
        // exactly. The route defaults still pass through this constructor, so they must fit under
        // the caps of 4,096 and 16,384.
        return new LocalizedJunctionSignNameLimits(
                routeLimits.maxSites(), routeLimits.maxTotalTargets(),
                routeLimits.maxTotalTargets(), HARD_MAX_WORK_UNITS);
    }

    /**
     * The budget version is hashed first, so raising it changes every limits root even when the
     * four values stay the same.
     */
    public String rootSha256() {
        return new CanonicalSha256(
                "dtc-road-network:localized-junction-sign-name-limits:v1")
                .put((long) BUDGET_VERSION)
                .put(maxBindings).put(maxSubmittedTargets)
                .put(maxUniqueDestinations)
                .put(maxWorkUnits)
                .finish();
    }

    private static void require(int value, int max, String fieldName) {
        if (value <= 0 || value > max) {
            throw new IllegalArgumentException("invalid " + fieldName);
        }
    }
}

/*
 * Checks and fingerprints two caps, an identity count and a work-unit total, for reading an
 * external identity stream. Every instance passes the range checks. defaults() gives the hard
 * maxima, and rootSha256() hashes both caps with the budget version.
 */
package com.ixnovik.roadnetwork.naming.gateway;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Fixed-width, hash-bound operation limits for the external identity stream. */
public record GatewayCityIdentityIndexLimits(int maxIdentities, long maxWorkUnits) {
    public static final int BUDGET_VERSION = 1;
    public static final int HARD_MAX_IDENTITIES = 262_144;
    public static final long HARD_MAX_WORK_UNITS = 524_288L;

    public GatewayCityIdentityIndexLimits {
        // Accepts only 1..262_144, so 0 or 262_145 throws.
        if (maxIdentities <= 0 || maxIdentities > HARD_MAX_IDENTITIES) {
            throw new IllegalArgumentException("invalid maxIdentities");
        }
        if (maxWorkUnits <= 0L || maxWorkUnits > HARD_MAX_WORK_UNITS) {
            throw new IllegalArgumentException("invalid maxWorkUnits");
        }
    }

    public static GatewayCityIdentityIndexLimits defaults() {
        return new GatewayCityIdentityIndexLimits(
            HARD_MAX_IDENTITIES,
            HARD_MAX_WORK_UNITS
        );
    }

    public String rootSha256() {
        // The version is cast to long, so its put call differs from the int maxIdentities call.
        return new CanonicalSha256(
            "dtc-road-network:gateway-city-identity-index-limits:v1"
        ).put((long) BUDGET_VERSION).put(maxIdentities).put(maxWorkUnits).finish();
    }
}

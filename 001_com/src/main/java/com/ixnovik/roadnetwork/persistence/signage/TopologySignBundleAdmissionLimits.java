/*
 * Holds validated limits on gateway publications, gateway identities and work units for admitting
 * a topology sign bundle. defaults() uses the hard caps themselves, and rootSha256 digests the
 * limits under a fixed domain label.
 */
package com.ixnovik.roadnetwork.persistence.signage;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

public record TopologySignBundleAdmissionLimits(
        int maxGatewayPublications,
        int maxGatewayIdentities,
        long maxWorkUnits
) {
    public static final int BUDGET_VERSION = 1;
    public static final int HARD_MAX_GATEWAY_PUBLICATIONS = 16_384;
    public static final int HARD_MAX_GATEWAY_IDENTITIES = 262_144;
    public static final long FIXED_BINDING_WORK = 48L;
    /**
     * Total is fixed binding work plus one unit per publication and two per identity, so 48 +
     * 16384 + 2*262144 = 540720; the exact arithmetic throws instead of wrapping.
     */
    public static final long HARD_MAX_WORK_UNITS = Math.addExact(FIXED_BINDING_WORK,
            Math.addExact((long) HARD_MAX_GATEWAY_PUBLICATIONS,
                    Math.multiplyExact(2L, HARD_MAX_GATEWAY_IDENTITIES)));

    /**
     * Each field must lie between 1 and its hard cap, and any out-of-range field throws the same
     * error code.
     */
    public TopologySignBundleAdmissionLimits {
        if (maxGatewayPublications < 1 || maxGatewayPublications > HARD_MAX_GATEWAY_PUBLICATIONS
                || maxGatewayIdentities < 1 || maxGatewayIdentities > HARD_MAX_GATEWAY_IDENTITIES
                || maxWorkUnits < 1L || maxWorkUnits > HARD_MAX_WORK_UNITS) {
            throw new IllegalArgumentException("INVALID_TOPOLOGY_SIGN_BUNDLE_ADMISSION_LIMITS");
        }
    }

    public static TopologySignBundleAdmissionLimits defaults() {
        return new TopologySignBundleAdmissionLimits(HARD_MAX_GATEWAY_PUBLICATIONS,
                HARD_MAX_GATEWAY_IDENTITIES, HARD_MAX_WORK_UNITS);
    }

    /**
     * The version is hashed first, then the three limits in their declared order.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:topology-sign-bundle-admission-limits:v1")
                .put((long) BUDGET_VERSION)
                .put(maxGatewayPublications)
                .put(maxGatewayIdentities)
                .put(maxWorkUnits)
                .finish();
    }
}

/*
 * Records counts and flags from a flat gateway profile check and rejects inconsistent combinations
 * when it is built. It also derives a SHA-256 digest over every field in declaration order through
 * CanonicalSha256.
 */
package com.ixnovik.roadnetwork.gateway;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

public record FlatGatewayProfileReceipt(
        int endpointsSubmitted,
        int endpointsExamined,
        int cellsExamined,
        boolean persistedGeometryVerified,
        boolean runtimeWorldIdentityVerified,
        boolean physicalCellsObserved,
        boolean authorizesWorldWrites) {
    public FlatGatewayProfileReceipt {
        // Endpoints submitted must be 1 to 64, and the number examined cannot exceed that. The
        // runtime identity, physical cell and write flags must all be false. A verified persisted
        // geometry requires cellsExamined to equal REQUIRED_TOTAL_WIDTH exactly.
        if (endpointsSubmitted < 1 || endpointsSubmitted > 64
                || endpointsExamined < 0 || endpointsExamined > endpointsSubmitted
                || cellsExamined < 0 || cellsExamined > FlatGatewayProfileVerifier.REQUIRED_TOTAL_WIDTH
                || runtimeWorldIdentityVerified
                || physicalCellsObserved
                || authorizesWorldWrites
                || (persistedGeometryVerified && cellsExamined != FlatGatewayProfileVerifier.REQUIRED_TOTAL_WIDTH)) {
            throw new IllegalArgumentException("invalid flat gateway profile receipt");
        }
    }

    public String rootSha256() {
        // The domain string and the order of the put calls fix the digest, so reordering or adding
        // fields changes the root.
        return new CanonicalSha256("dtc-road-network:flat-gateway-profile-receipt:v2")
                .put(endpointsSubmitted)
                .put(endpointsExamined)
                .put(cellsExamined)
                .put(persistedGeometryVerified)
                .put(runtimeWorldIdentityVerified)
                .put(physicalCellsObserved)
                .put(authorizesWorldWrites)
                .finish();
    }
}

/*
 * Carries the final physical-claim evidence for one block write: the write, whether it is vehicle
 * capable, its route ids, and three roots tying it to its physical claim, manifest and core claim.
 * fromCore builds it from a core road write claim.
 */
package com.ixnovik.roadnetwork.materialization.coverage;

import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.core.CoreRoadWriteClaim;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.List;
import java.util.Objects;

/** Final physical-claim evidence taken from a core road write claim. */
record FinalPhysicalClaimEvidence(PreparedBlockWrite write, boolean vehicleCapable,
        List<String> routeIds, String physicalClaimRootSha256,
        String manifestRootSha256, String coreClaimRootSha256) {
    FinalPhysicalClaimEvidence {
        Objects.requireNonNull(write, "write");
        // List.copyOf makes an unmodifiable copy and throws on a null element, so later changes to
        // the caller's list do not reach the record. The copy is stored only after the three roots
        // pass their checks.
        List<String> copiedRouteIds = List.copyOf(Objects.requireNonNull(routeIds, "routeIds"));
        if (!CanonicalSha256.isSha256(physicalClaimRootSha256)
                || !CanonicalSha256.isSha256(manifestRootSha256)
                || !CanonicalSha256.isSha256(coreClaimRootSha256)) {
            throw new IllegalArgumentException("invalid final physical claim root");
        }
        routeIds = copiedRouteIds;
    }

    static FinalPhysicalClaimEvidence fromCore(CoreRoadWriteClaim claim) {
        Objects.requireNonNull(claim, "claim");
        // The orElseThrow calls make the physical-claim and manifest roots mandatory here. The
        // claim's own root becomes coreClaimRootSha256.
        return new FinalPhysicalClaimEvidence(claim.write(), claim.vehicleCapable(),
                claim.routeIds(), claim.physicalClaimRootSha256().orElseThrow(),
                claim.manifestRootSha256().orElseThrow(), claim.rootSha256());
    }
}

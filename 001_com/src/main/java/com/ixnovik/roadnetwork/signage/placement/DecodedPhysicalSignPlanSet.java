/*
 * Holds a decoded list of physical-sign placement plans together with their set binding and the
 * SHA-256 digest of the artifact they came from. The constructor copies the list and rejects a
 * null binding or a digest that CanonicalSha256.isSha256 does not accept. Later changes to the
 * caller's list do not show here.
 */
package com.ixnovik.roadnetwork.signage.placement;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.List;
import java.util.Objects;

public final class DecodedPhysicalSignPlanSet {
    private final List<PhysicalSignPlacementPlan> plans;
    private final PhysicalSignPlanSetBinding binding;
    private final String artifactSha256;

    DecodedPhysicalSignPlanSet(List<PhysicalSignPlacementPlan> plans,
            PhysicalSignPlanSetBinding binding,
            String artifactSha256) {
        this.plans = List.copyOf(plans);
        this.binding = Objects.requireNonNull(binding, "binding");
        if (!CanonicalSha256.isSha256(artifactSha256)) {
            throw new IllegalArgumentException("invalid physical sign artifact digest");
        }
        this.artifactSha256 = artifactSha256;
    }

    public List<PhysicalSignPlacementPlan> plans() {
        return plans;
    }

    public PhysicalSignPlanSetBinding binding() {
        return binding;
    }

    public String artifactSha256() {
        return artifactSha256;
    }
}

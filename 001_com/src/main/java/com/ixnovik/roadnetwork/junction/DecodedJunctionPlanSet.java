/*
 * Holds the plans decoded from one artifact, together with their binding and the artifact's
 * digest, and checks all three once at construction so readers get a fixed view.
 */
package com.ixnovik.roadnetwork.junction;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.List;
import java.util.Objects;

public final class DecodedJunctionPlanSet {
    private final List<JunctionPlan> plans;
    private final JunctionPlanSetBinding binding;
    private final String artifactSha256;

    DecodedJunctionPlanSet(List<JunctionPlan> plans,
                           JunctionPlanSetBinding binding, String artifactSha256) {
        // List.copyOf rejects null elements and returns an unmodifiable list, so callers cannot
        // change the plans afterwards.
        this.plans = List.copyOf(plans);
        this.binding = Objects.requireNonNull(binding, "binding");
        if (!CanonicalSha256.isSha256(artifactSha256)) {
            throw new IllegalArgumentException("invalid junction artifact digest");
        }
        this.artifactSha256 = artifactSha256;
    }

    public List<JunctionPlan> plans() { return plans; }
    public JunctionPlanSetBinding binding() { return binding; }
    public String artifactSha256() { return artifactSha256; }
}

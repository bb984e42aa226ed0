/*
 * Holds decoded placement plans that all share one topology projection root and one localized
 * layout plan root, along with the set binding and the artifact digest. The constructor first
 * validates the three digests through requireRoot. It then checks the plan list against the
 * binding and both roots, and throws IllegalArgumentException on any mismatch, so every
 * constructed instance satisfies these checks.
 */
package com.ixnovik.roadnetwork.signage.placement;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.List;
import java.util.Objects;

/**
 * A decoded physical-sign artifact bound to one topology projection root and
 * one localized layout plan root.
 *
 * <p>Every contained plan must carry exactly these two roots, and the number of
 * plans must match the binding's plan count.</p>
 */
public final class DecodedTopologyBoundPhysicalSignPlanSet {
    private final List<PhysicalSignPlacementPlan> plans;
    private final PhysicalSignPlanSetBinding binding;
    private final String artifactSha256;
    private final String topologyProjectionRootSha256;
    private final String localizedLayoutPlanRootSha256;

    DecodedTopologyBoundPhysicalSignPlanSet(List<PhysicalSignPlacementPlan> plans,
            PhysicalSignPlanSetBinding binding,
            String artifactSha256,
            String topologyProjectionRootSha256,
            String localizedLayoutPlanRootSha256) {
        // The roots are assigned before the consistency check runs because its lambdas read them
        // through this.
        this.plans = List.copyOf(plans);
        this.binding = Objects.requireNonNull(binding, "binding");
        this.artifactSha256 = requireRoot(artifactSha256, "artifact");
        this.topologyProjectionRootSha256 = requireRoot(
                topologyProjectionRootSha256, "topology projection");
        this.localizedLayoutPlanRootSha256 = requireRoot(
                localizedLayoutPlanRootSha256, "localized layout plan");
        // A consistent set needs a non-empty list whose size equals binding.planCount(), and every
        // plan must have both Optional roots present and equal to this set's roots. An unlocalized
        // plan has empty roots and so fails the filter(...).isPresent() test. For example, two
        // matching plans with a planCount of 3 are still rejected.
        boolean consistent = !this.plans.isEmpty()
                && this.plans.size() == binding.planCount()
                && this.plans.stream().allMatch(plan -> plan.topologyProjectionRootSha256()
                        .filter(this.topologyProjectionRootSha256::equals).isPresent()
                        && plan.localizedLayoutPlanRootSha256()
                        .filter(this.localizedLayoutPlanRootSha256::equals).isPresent());
        if (!consistent) {
            throw new IllegalArgumentException("invalid decoded topology-bound physical-sign set");
        }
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

    public String topologyProjectionRootSha256() {
        return topologyProjectionRootSha256;
    }

    public String localizedLayoutPlanRootSha256() {
        return localizedLayoutPlanRootSha256;
    }

    /**
     * Shared validator for the three digests; the label only shapes the message, e.g. "invalid
     * artifact root".
     */
    private static String requireRoot(String value, String label) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid " + label + " root");
        }
        return value;
    }
}

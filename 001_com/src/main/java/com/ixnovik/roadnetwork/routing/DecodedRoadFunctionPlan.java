/*
 * Wraps decoded plan data together with the SHA-256 of the artifact it came from, and exposes the
 * data's fields through read-only delegates. The constructor rejects null data and any artifact
 * hash that CanonicalSha256 does not accept. matches compares the decoded content with an issued
 * RoadFunctionPlan. The two matchesBinding overloads test it against an expected graph root,
 * engineering root, optional topology root and revision. The authorization flags return a fixed
 * false.
 */
package com.ixnovik.roadnetwork.routing;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Non-authoritative decoded route function-plan input. */
public final class DecodedRoadFunctionPlan {
    private final RoadFunctionPlanData data;
    private final String artifactSha256;

    DecodedRoadFunctionPlan(
            RoadFunctionPlanData data,
            String artifactSha256) {
        this.data = Objects.requireNonNull(data, "data");
        // The artifact hash is the only value checked here; the data's own fields are taken as
        // they arrive.
        if (!CanonicalSha256.isSha256(artifactSha256)) {
            throw new IllegalArgumentException(
                    "INVALID_ROAD_FUNCTION_ARTIFACT_ROOT");
        }
        this.artifactSha256 = artifactSha256;
    }

    RoadFunctionPlanData data() {
        return data;
    }

    public int formatVersion() {
        return data.formatVersion();
    }

    public long routeRevision() {
        return data.routeRevision();
    }

    public String graphRootSha256() {
        return data.graphRootSha256();
    }

    public String engineeringRootSha256() {
        return data.engineeringRootSha256();
    }

    public String limitsRootSha256() {
        return data.limitsRootSha256();
    }

    public Optional<String> topologyRootSha256() {
        return data.topologyRootSha256();
    }

    public RoadFunctionPlanningReceipt receipt() {
        return data.receipt();
    }

    public List<RoadFunctionAssignment> assignments() {
        return data.assignments();
    }

    public int edgeCount() {
        // Derived from the assignment list rather than stored, so it always equals
        // assignments().size().
        return data.assignments().size();
    }

    public int totalDestinations() {
        return data.totalDestinations();
    }

    public Optional<RoadFunctionAssignment> assignment(String edgeId) {
        return data.assignment(edgeId);
    }

    public String rootSha256() {
        return data.rootSha256();
    }

    public String artifactSha256() {
        return artifactSha256;
    }

    /**
     * Compares content root, graph root, engineering root and revision only. Limits root, topology
     * root and artifact hash are not compared, so two plans that differ only there still match.
     */
    public boolean matches(RoadFunctionPlan plan) {
        Objects.requireNonNull(plan, "plan");
        return rootSha256().equals(plan.rootSha256())
                && graphRootSha256().equals(plan.graphRootSha256())
                && engineeringRootSha256().equals(plan.engineeringRootSha256())
                && routeRevision() == plan.routeRevision();
    }

    public boolean matchesBinding(
            String graphRoot,
            String engineeringRootSha256,
            long revision) {
        // Only data without a topology root can match this overload; data carrying a topology root
        // always yields false here and needs the four-argument form.
        return topologyRootSha256().isEmpty()
                && routeRevision() == revision
                && graphRootSha256().equals(graphRoot)
                && this.engineeringRootSha256()
                        .equals(engineeringRootSha256);
    }

    public boolean matchesBinding(
            String graphRoot,
            String engineeringRootSha256,
            String topologyRootSha256,
            long revision) {
        // The null test must come first, because a bound method reference on a null receiver
        // throws NullPointerException; with it, a null argument returns false. The data must also
        // hold a topology root equal to the argument.
        return topologyRootSha256 != null
                && routeRevision() == revision
                && graphRootSha256().equals(graphRoot)
                && this.engineeringRootSha256()
                        .equals(engineeringRootSha256)
                && topologyRootSha256().filter(topologyRootSha256::equals)
                        .isPresent();
    }

    /**
     * Constant false whatever the data holds, and the same holds for the two methods below.
     */
    public boolean materializationAuthorized() {
        return false;
    }
    public boolean mayAccessWorld() { return false; }
    public boolean mayLoadChunks() { return false; }
}

/*
 * Holds an issued route plan around RoadFunctionPlanData and exposes its fields through read-only
 * delegates. Instances are created only through the package-private issue method, which needs a
 * non-null IssueProof. Because that interface is sealed and permits only
 * RoadFunctionPlanCompiler.PlanIssueProof, a caller must hold an instance of that type. The
 * matchesBinding overloads check the plan against an expected graph root, engineering root,
 * optional topology root and revision; the authorization flags return a fixed false.
 */
package com.ixnovik.roadnetwork.routing;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Immutable terrain-free region route plan. */
public final class RoadFunctionPlan {
    /**
     * Public format constants; nothing in this class reads them.
     */
    public static final int FORMAT_VERSION = 1;

    public static final int TOPOLOGY_FORMAT_VERSION = 2;

    private final RoadFunctionPlanData data;

    private RoadFunctionPlan(
            IssueProof issueProof,
            RoadFunctionPlanData data) {
        // A null proof fails with IllegalArgumentException before the data is checked.
        if (issueProof == null) {
            throw new IllegalArgumentException(
                    "missing issue proof");
        }

        this.data =
                Objects.requireNonNull(
                        data,
                        "data");
    }

    static RoadFunctionPlan issue(
            IssueProof issueProof,
            RoadFunctionPlanData data) {
        return new RoadFunctionPlan(
                issueProof,
                data);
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

    public String
            engineeringRootSha256() {
        return data
                .engineeringRootSha256();
    }

    public String limitsRootSha256() {
        return data.limitsRootSha256();
    }

    public Optional<String>
            topologyRootSha256() {
        return data.topologyRootSha256();
    }

    public RoadFunctionPlanningReceipt
            receipt() {
        return data.receipt();
    }

    public List<
            RoadFunctionAssignment>
            assignments() {
        return data.assignments();
    }

    public int edgeCount() {
        return data.assignments().size();
    }

    public int totalDestinations() {
        return data.totalDestinations();
    }

    public Optional<
            RoadFunctionAssignment>
            assignment(String edgeId) {
        return data.assignment(edgeId);
    }

    public String rootSha256() {
        return data.rootSha256();
    }

    public boolean matchesBinding(
            final String graphSha256,
            final String engineeringSha256,
            final long expectedRevision) {
        // A plan carrying a topology root never matches this overload; such plans must be tested
        // with the four-argument form.
        return topologyRootSha256().isEmpty()
                && routeRevision() == expectedRevision
                && graphRootSha256().equals(graphSha256)
                && engineeringRootSha256()
                        .equals(engineeringSha256);
    }

    public boolean matchesBinding(
            final String graphSha256,
            final String engineeringSha256,
            final String topologySha256,
            final long expectedRevision) {
        // The null test must come first, because topologySha256::equals on a null receiver throws
        // NullPointerException; with it, the call returns false. The plan's topology root must be
        // present and equal to the argument.
        return topologySha256 != null
                && routeRevision() == expectedRevision
                && graphRootSha256().equals(graphSha256)
                && engineeringRootSha256()
                        .equals(engineeringSha256)
                && topologyRootSha256()
                        .filter(topologySha256::equals).isPresent();
    }

    public boolean
            materializationAuthorized() {
        return false;
    }
    public boolean mayAccessWorld() {
        return false;
    }

    public boolean mayLoadChunks() {
        return false;
    }

    /**
     * Being sealed, the interface can have no other implementation, so a proof is either the
     * compiler's type or null, and the constructor rejects null.
     */
    sealed interface IssueProof permits
            RoadFunctionPlanCompiler
                    .PlanIssueProof {
    }
}

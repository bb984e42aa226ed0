/*
 * Binds one junction directional sign intent to a mount, a route, a road function and direction,
 * requested and effective road classes, a route revision and the SHA-256 roots of the assignment,
 * graph, engineering, alignment, junction routing topology, road function plan and limits.
 * Instances come only from the package-private issue method, whose IssueProof is sealed to the
 * adapter's BindingIssueProof. The constructor checks every input and computes a root hash last.
 * equals and hashCode use only that root, and compareTo follows CANONICAL_ORDER, which ends on the
 * root, so a zero comparison implies equal roots. Every authorization query returns false.
 */
package com.ixnovik.roadnetwork.signage.junction.function;

import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.routing.RoadFunction;
import com.ixnovik.roadnetwork.routing.RoadFunctionDirection;
import com.ixnovik.roadnetwork.signage.SignMount;
import com.ixnovik.roadnetwork.signage.function.DirectionalSignVariant;
import com.ixnovik.roadnetwork.signage.placement.PhysicalSignPurpose;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public final class JunctionRoadFunctionSignBinding implements Comparable<JunctionRoadFunctionSignBinding> {
    /**
     * Orders by site, junction node and approach arc, then by root, so bindings at one approach
     * sort together whatever their mount or route.
     */
    public static final Comparator<JunctionRoadFunctionSignBinding> CANONICAL_ORDER =
            Comparator.comparing(JunctionRoadFunctionSignBinding::siteId)
                    .thenComparing(JunctionRoadFunctionSignBinding::junctionRoutingNodeId)
                    .thenComparing(JunctionRoadFunctionSignBinding::approachArcId)
                    .thenComparing(JunctionRoadFunctionSignBinding::rootSha256);

    /**
     * Site, node, arc, purpose, variant and destinations are read through the intent, not copied
     * into this binding.
     */
    private final JunctionDirectionalSignIntent intent;
    private final SignMount mount;
    private final String routeId;
    private final RoadFunction function;
    private final RoadFunctionDirection direction;
    private final RoadClass requestedRoadClass;
    /**
     * Only the effective class has to be supported by the function; the requested class must
     * merely not be NONE.
     */
    private final RoadClass effectiveRoadClass;
    private final long routeRevision;
    private final String assignmentRootSha256;
    private final String graphRootSha256;
    private final String engineeringRootSha256;
    private final String alignmentRootSha256;
    private final String junctionRoutingTopologyRootSha256;
    private final String roadFunctionPlanRootSha256;
    private final String limitsRootSha256;
    private final String rootSha256;

    private JunctionRoadFunctionSignBinding(IssueProof proof, JunctionDirectionalSignIntent intent,
                                            SignMount mount, String routeId, RoadFunction function,
                                            RoadFunctionDirection direction, RoadClass requestedRoadClass,
                                            RoadClass effectiveRoadClass, long routeRevision,
                                            String assignmentRootSha256, String graphRootSha256,
                                            String engineeringRootSha256, String alignmentRootSha256,
                                            String junctionRoutingTopologyRootSha256,
                                            String roadFunctionPlanRootSha256, String limitsRootSha256) {
        // A null proof gives IllegalArgumentException, not NullPointerException, and the proof is
        // not kept.
        if (proof == null) throw new IllegalArgumentException("missing issue proof");
        this.intent = Objects.requireNonNull(intent, "intent");
        this.mount = Objects.requireNonNull(mount, "mount");
        // Route ids share the SHA-256 format check used for the roots.
        this.routeId = requireRoot(routeId, "routeId");
        this.function = Objects.requireNonNull(function, "function");
        this.direction = Objects.requireNonNull(direction, "direction");
        this.requestedRoadClass = Objects.requireNonNull(requestedRoadClass, "requestedRoadClass");
        this.effectiveRoadClass = Objects.requireNonNull(effectiveRoadClass, "effectiveRoadClass");
        // NONE is refused for either class. For example, a requested class the function does not
        // support still passes when the effective class is supported, but an unsupported effective
        // class fails.
        if (requestedRoadClass == RoadClass.NONE || effectiveRoadClass == RoadClass.NONE
                || !function.supports(effectiveRoadClass)) {
            throw new IllegalArgumentException("incompatible bound road classes");
        }
        // Revision 0 and negative revisions are rejected; 1 is the smallest accepted.
        if (routeRevision < 1L) throw new IllegalArgumentException("invalid routeRevision");
        this.routeRevision = routeRevision;
        this.assignmentRootSha256 = requireRoot(assignmentRootSha256, "assignmentRootSha256");
        this.graphRootSha256 = requireRoot(graphRootSha256, "graphRootSha256");
        this.engineeringRootSha256 = requireRoot(engineeringRootSha256, "engineeringRootSha256");
        this.alignmentRootSha256 = requireRoot(alignmentRootSha256, "alignmentRootSha256");
        this.junctionRoutingTopologyRootSha256 = requireRoot(junctionRoutingTopologyRootSha256,
                "junctionRoutingTopologyRootSha256");
        this.roadFunctionPlanRootSha256 = requireRoot(roadFunctionPlanRootSha256, "roadFunctionPlanRootSha256");
        this.limitsRootSha256 = requireRoot(limitsRootSha256, "limitsRootSha256");
        // This must stay the last step, because calculateRoot reads every field assigned above.
        this.rootSha256 = calculateRoot();
    }

    static JunctionRoadFunctionSignBinding issue(IssueProof proof, JunctionDirectionalSignIntent intent,
                                                 SignMount mount, String routeId, RoadFunction function,
                                                 RoadFunctionDirection direction, RoadClass requestedRoadClass,
                                                 RoadClass effectiveRoadClass, long routeRevision,
                                                 String assignmentRootSha256, String graphRootSha256,
                                                 String engineeringRootSha256, String alignmentRootSha256,
                                                 String junctionRoutingTopologyRootSha256,
                                                 String roadFunctionPlanRootSha256, String limitsRootSha256) {
        return new JunctionRoadFunctionSignBinding(proof, intent, mount, routeId, function, direction,
                requestedRoadClass, effectiveRoadClass, routeRevision, assignmentRootSha256, graphRootSha256,
                engineeringRootSha256, alignmentRootSha256, junctionRoutingTopologyRootSha256,
                roadFunctionPlanRootSha256, limitsRootSha256);
    }

    public JunctionDirectionalSignIntent intent() { return intent; }
    public String siteId() { return intent.siteId(); }
    public String junctionRoutingNodeId() { return intent.junctionRoutingNodeId(); }
    public String approachArcId() { return intent.approachArcId(); }
    public PhysicalSignPurpose purpose() { return intent.purpose(); }
    public DirectionalSignVariant variant() { return intent.variant(); }
    public List<String> destinationNodeIds() { return intent.destinationNodeIds(); }
    public SignMount mount() { return mount; }
    public String routeId() { return routeId; }
    public RoadFunction function() { return function; }
    public RoadFunctionDirection direction() { return direction; }
    public RoadClass requestedRoadClass() { return requestedRoadClass; }
    public RoadClass effectiveRoadClass() { return effectiveRoadClass; }
    public long routeRevision() { return routeRevision; }
    public String assignmentRootSha256() { return assignmentRootSha256; }
    public String graphRootSha256() { return graphRootSha256; }
    public String engineeringRootSha256() { return engineeringRootSha256; }
    public String alignmentRootSha256() { return alignmentRootSha256; }
    public String junctionRoutingTopologyRootSha256() { return junctionRoutingTopologyRootSha256; }
    public String roadFunctionPlanRootSha256() { return roadFunctionPlanRootSha256; }
    public String limitsRootSha256() { return limitsRootSha256; }
    public String rootSha256() { return rootSha256; }
    /**
     * All seven permission queries are constant false, whatever the binding holds.
     */
    public boolean materializationAuthorized() { return false; }
    public boolean physicalPlacementAuthorized() { return false; }
    public boolean persistenceAuthorized() { return false; }
    public boolean mayAccessWorld() { return false; }
    public boolean mayLoadChunks() { return false; }
    public boolean worldAccessAuthorized() { return false; }
    public boolean chunkLoadingAuthorized() { return false; }

    /**
     * Returns 0 only when CANONICAL_ORDER reaches the root comparison and finds equal roots.
     */
    @Override public int compareTo(JunctionRoadFunctionSignBinding other) {
        return CANONICAL_ORDER.compare(this, other);
    }

    /**
     * Two bindings issued separately from identical inputs are equal because their roots match.
     */
    @Override public boolean equals(Object o) {
        return o instanceof JunctionRoadFunctionSignBinding other && rootSha256.equals(other.rootSha256);
    }

    @Override public int hashCode() {
        return rootSha256.hashCode();
    }

    /**
     * The intent enters through its own root, so destinations, purpose and variant are covered.
     * Enums are hashed by name, so renaming a constant changes every affected root.
     */
    private String calculateRoot() {
        return new CanonicalSha256("dtc-road-network:junction-road-function-sign-binding:v2")
                .put(intent.rootSha256()).put(mount.name()).put(routeId).put(function.name())
                .put(direction.name()).put(requestedRoadClass.name()).put(effectiveRoadClass.name())
                .put(routeRevision).put(assignmentRootSha256).put(graphRootSha256)
                .put(engineeringRootSha256).put(alignmentRootSha256).put(junctionRoutingTopologyRootSha256)
                .put(roadFunctionPlanRootSha256).put(limitsRootSha256).finish();
    }

    /**
     * Used for the route id and each root. Throws IllegalArgumentException naming the field when
     * CanonicalSha256.isSha256 rejects the value.
     */
    private static String requireRoot(String value, String name) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid " + name);
        }
        return value;
    }

    /**
     * Sealed so that only the adapter's BindingIssueProof can satisfy the issue method.
     */
    sealed interface IssueProof permits JunctionRoadFunctionSignAdapter.BindingIssueProof {}
}

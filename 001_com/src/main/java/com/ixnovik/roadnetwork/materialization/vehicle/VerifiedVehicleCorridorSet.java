/*
 * Holds the corridors compiled for one engineered road network, together with the surface plan,
 * physical plan, optional physical evidence, policy and limits they came from. The only way in is
 * issue, which needs an IssueProof, and that sealed interface permits only
 * VehicleCorridorSetCompiler.SetIssueProof. The constructor sorts the corridors by route id and
 * checks each one against the non-trail routes and the sources. It then requires the receipt's
 * counts and roots to match values it recomputes, and only then derives the set root from the
 * receipt. Lookups by route go through an immutable map. The constant boolean accessors report
 * what construction guarantees and deny authentication and authorization.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.materialization.CompiledRouteSurfacePlan;
import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.planning.EngineeredRoadNetwork;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructurePlan;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/// Route-indexed vehicle corridors verified against their exact source plans. It
/// is source-bound evidence only and never authorizes runtime materialization.
public final class VerifiedVehicleCorridorSet {
    private final EngineeredRoadNetwork engineering;
    private final CompiledRouteSurfacePlan surfacePlan;
    private final PhysicalStructurePlan physicalPlan;
    private final VehicleCorridorPhysicalSource physicalEvidence;
    private final VehicleGeometryPolicy policy;
    private final VehicleCorridorSetLimits limits;
    private final List<CompiledVehicleCorridor> corridors;
    private final Map<String, CompiledVehicleCorridor> corridorsByRoute;
    private final VehicleCorridorSetReceipt receipt;
    private final String rootSha256;

    private VerifiedVehicleCorridorSet(
            EngineeredRoadNetwork engineering,
            CompiledRouteSurfacePlan surfacePlan,
            PhysicalStructurePlan physicalPlan,
            VehicleCorridorPhysicalSource physicalEvidence,
            VehicleGeometryPolicy policy,
            VehicleCorridorSetLimits limits,
            Collection<CompiledVehicleCorridor> corridors,
            VehicleCorridorSetReceipt receipt) {
        this.engineering = Objects.requireNonNull(engineering, "engineering");
        this.surfacePlan = Objects.requireNonNull(surfacePlan, "surfacePlan");
        this.physicalPlan = Objects.requireNonNull(physicalPlan, "physicalPlan");
        // Physical evidence may be null. physicalEvidenceRoot then supplies a fixed marker root in
        // its place.
        this.physicalEvidence = physicalEvidence;
        this.policy = Objects.requireNonNull(policy, "policy");
        this.limits = Objects.requireNonNull(limits, "limits");
        // Sorting by route id makes the stored order independent of the input collection's order.
        // Stream.toList returns an unmodifiable list, which corridors() hands out directly.
        this.corridors = corridors.stream().sorted((left, right) ->
                left.routeId().compareTo(right.routeId())).toList();
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        // The expected route ids are those of every engineering route whose effective class is not
        // TRAIL. Trails never get a vehicle corridor.
        final var vehicleRoutes = new HashSet<String>();
        engineering.routes().stream()
                .filter(route -> route.effectiveRoadClass() != RoadClass.TRAIL)
                .forEach(route -> vehicleRoutes.add(route.edgeId()));
        final var routeIds = new HashSet<String>();
        final var map = new HashMap<String, CompiledVehicleCorridor>();
        for (final CompiledVehicleCorridor corridor : this.corridors) {
            // A member is rejected if its route id repeats or is not a vehicle route. It is also
            // rejected if its policy root differs from this policy's, or if it was not issued for
            // these exact surface plan, physical plan and evidence. A repeated id already fails
            // routeIds.add, before putIfAbsent is reached.
            if (!routeIds.add(corridor.routeId())
                    || map.putIfAbsent(corridor.routeId(), corridor) != null
                    || !vehicleRoutes.contains(corridor.routeId())
                    || !corridor.policyRootSha256().equals(policy.rootSha256())
                    || !corridor.issuedForSource(surfacePlan, physicalPlan, physicalEvidence)) {
                throw new IllegalArgumentException("invalid vehicle corridor set member");
            }
        }
        // Map.copyOf gives an immutable lookup map for corridor(routeId).
        this.corridorsByRoute = Map.copyOf(map);
        final String indexRoot = corridorIndexRoot(this.corridors);
        // Set equality demands exact coverage: for 5 vehicle routes there must be corridors for
        // exactly those 5 ids, no more and no fewer. The receipt must report NONE, and each of its
        // counts and roots must equal the value recomputed here, including the corridor index
        // root.
        if (!routeIds.equals(vehicleRoutes)
                || receipt.outcome() != VehicleCorridorSetFailure.NONE
                || receipt.routesSubmitted() != engineering.routes().size()
                || receipt.vehicleRoutes() != vehicleRoutes.size()
                || receipt.corridorsCompiled() != this.corridors.size()
                || !receipt.engineeringRootSha256().equals(engineering.engineeringRoot())
                || !receipt.surfacePlanRootSha256().equals(surfacePlan.rootSha256())
                || !receipt.physicalPlanRootSha256().equals(physicalPlan.rootSha256())
                || !receipt.physicalEvidenceRootSha256().equals(physicalEvidenceRoot(physicalEvidence))
                || !receipt.policyRootSha256().equals(policy.rootSha256())
                || !receipt.limitsRootSha256().equals(limits.rootSha256())
                || !receipt.corridorIndexRootSha256().equals(indexRoot)) {
            throw new IllegalArgumentException("vehicle corridor set binding mismatch");
        }
        // The set root depends on the receipt alone. This binds the sources only because every
        // receipt root was just matched against them.
        this.rootSha256 = calculateRoot(receipt);
    }

    static VerifiedVehicleCorridorSet issue(
            IssueProof proof,
            EngineeredRoadNetwork engineering,
            CompiledRouteSurfacePlan surfacePlan,
            PhysicalStructurePlan physicalPlan,
            VehicleCorridorPhysicalSource physicalEvidence,
            VehicleGeometryPolicy policy,
            VehicleCorridorSetLimits limits,
            Collection<CompiledVehicleCorridor> corridors,
            VehicleCorridorSetReceipt receipt) {
        // Only non-null is checked. Because IssueProof is sealed, producing a proof at all is what
        // restricts who can issue a set.
        Objects.requireNonNull(proof, "proof");
        return new VerifiedVehicleCorridorSet(
                engineering, surfacePlan, physicalPlan, physicalEvidence, policy, limits,
                corridors, receipt);
    }

    /**
     * The index hash takes the count first, then each route id and corridor root in route-id
     * order, so callers get the same root whatever order they pass. After sorting, a duplicate id
     * shows up as two equal neighbours.
     */
    static String corridorIndexRoot(Collection<CompiledVehicleCorridor> corridors) {
        final List<CompiledVehicleCorridor> sorted = corridors.stream().sorted((left, right) ->
                left.routeId().compareTo(right.routeId())).toList();
        final CanonicalSha256 sha = new CanonicalSha256("dtc-road-network:vehicle-corridor-index:v1")
                .put(sorted.size());
        String previous = null;
        for (final CompiledVehicleCorridor corridor : sorted) {
            Objects.requireNonNull(corridor, "corridor");
            if (previous != null && previous.equals(corridor.routeId())) {
                throw new IllegalArgumentException("duplicate vehicle corridor route");
            }
            sha.put(corridor.routeId()).put(corridor.rootSha256());
            previous = corridor.routeId();
        }
        return sha.finish();
    }

    /**
     * A set built without physical evidence still gets a well-formed root: a constant hashed under
     * its own tag.
     */
    static String physicalEvidenceRoot(VehicleCorridorPhysicalSource physicalEvidence) {
        return physicalEvidence == null
                ? new CanonicalSha256("dtc-road-network:no-vehicle-physical-evidence:v1").put(false).finish()
                : physicalEvidence.rootSha256();
    }

    /**
     * Hashes the receipt's roots and the receipt's own root, followed by the fixed flags true and
     * false. Any change to this order or to the tag changes every set root.
     */
    static String calculateRoot(VehicleCorridorSetReceipt receipt) {
        Objects.requireNonNull(receipt, "receipt");
        return new CanonicalSha256("dtc-road-network:verified-vehicle-corridor-set:v1")
                .put(receipt.engineeringRootSha256())
                .put(receipt.surfacePlanRootSha256())
                .put(receipt.physicalPlanRootSha256())
                .put(receipt.physicalEvidenceRootSha256())
                .put(receipt.policyRootSha256())
                .put(receipt.limitsRootSha256())
                .put(receipt.corridorIndexRootSha256())
                .put(receipt.rootSha256())
                .put(true)
                .put(false)
                .finish();
    }

    public List<CompiledVehicleCorridor> corridors() {
        return corridors;
    }

    /**
     * Returns empty for trail routes and unknown ids. A null id throws instead of returning empty.
     */
    public Optional<CompiledVehicleCorridor> corridor(String routeId) {
        return Optional.ofNullable(corridorsByRoute.get(Objects.requireNonNull(routeId, "routeId")));
    }

    public int corridorCount() {
        return corridors.size();
    }

    public String alignmentRootSha256() {
        return surfacePlan.alignmentRootSha256();
    }

    public String heightProfileRootSha256() {
        return surfacePlan.heightProfileRootSha256();
    }

    public VehicleCorridorSetReceipt receipt() {
        return receipt;
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * Compares by identity. A plan that is equal but is a different instance returns false.
     */
    public boolean issuedFor(CompiledRouteSurfacePlan expectedSurfacePlan,
                             PhysicalStructurePlan expectedPhysicalPlan) {
        return this.surfacePlan == expectedSurfacePlan && this.physicalPlan == expectedPhysicalPlan;
    }

    CompiledRouteSurfacePlan sourceSurfacePlan() {
        return surfacePlan;
    }

    PhysicalStructurePlan sourcePhysicalPlan() {
        return physicalPlan;
    }

    /**
     * This is constant because the constructor refuses any set whose corridor ids differ from the
     * non-trail route ids.
     */
    public boolean allVehicleRoutesCovered() {
        return true;
    }

    public boolean trailsExcludedFromVehicleCoverage() {
        return true;
    }

    public boolean sourcePlanBound() {
        return true;
    }

    /**
     * This is a constant false. Sources are bound only by matching roots, and the set never
     * reports them as authenticated.
     */
    public boolean sourceAuthenticated() {
        return false;
    }

    VehicleGeometryPolicy sourcePolicy() {
        return policy;
    }

    public boolean runtimeShapeAuthenticated() {
        return false;
    }

    public boolean persistenceAuthorized() {
        return false;
    }

    public boolean materializationAuthorized() {
        return false;
    }

    /**
     * Sealed, so VehicleCorridorSetCompiler.SetIssueProof is the only implementation, which limits
     * who can call issue.
     */
    sealed interface IssueProof permits VehicleCorridorSetCompiler.SetIssueProof { }
}

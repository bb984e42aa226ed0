/*
 * Represents one validated route-plan entry for a graph edge: its endpoints, road classes,
 * function, vehicle capability, destinations for each travel direction, optional designation, and
 * the revision and roots it was planned against. The constructor checks every input and throws
 * IllegalArgumentException or NullPointerException at the first failure. It then computes a
 * SHA-256 content root over all fields. Equality and hash code use only that root, ordering uses
 * only the edge id, and the direction helpers choose the list and endpoints for FIRST_TO_SECOND or
 * the reverse.
 */
package com.ixnovik.roadnetwork.routing;

import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.profile.VehicleAccess;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Deterministic terrain-free route plan for one graph edge. */
public final class RoadFunctionAssignment
        implements Comparable<RoadFunctionAssignment> {

    /**
     * The edge id and both node ids must pass CanonicalSha256.isSha256, the same check applied to
     * the roots.
     */
    private final String edgeId;

    /**
     * A lowercase namespace:path resource id, checked by requireResourceId.
     */
    private final String dimension;

    private final String firstNodeId;

    private final String secondNodeId;

    /**
     * Neither class may be NONE, but only the effective class is checked against the function and
     * capability.
     */
    private final RoadClass requestedRoadClass;

    private final RoadClass effectiveRoadClass;

    private final RoadFunction function;

    private final VehicleAccess vehicleCapability;

    private final List<String>
            firstToSecondDestinations;

    private final List<String>
            secondToFirstDestinations;

    private final Optional<String>
            designationReference;

    private final long routeRevision;

    private final String graphRootSha256;

    private final String
            engineeringRootSha256;

    /**
     * Computed once at the end of construction; equals and hashCode rely on it alone.
     */
    private final String rootSha256;

    RoadFunctionAssignment(
            String edgeId,
            String dimension,
            String firstNodeId,
            String secondNodeId,
            RoadClass requestedRoadClass,
            RoadClass effectiveRoadClass,
            RoadFunction function,
            VehicleAccess vehicleCapability,
            List<String> firstToSecondDestinations,
            List<String> secondToFirstDestinations,
            Optional<String> designationReference,
            long routeRevision,
            String graphRootSha256,
            String engineeringRootSha256) {
        this.edgeId =
                requireId(edgeId, "edgeId");
        this.dimension = requireResourceId(
                dimension,
                "dimension");
        this.firstNodeId =
                requireId(
                        firstNodeId,
                        "firstNodeId");
        this.secondNodeId =
                requireId(
                        secondNodeId,
                        "secondNodeId");

        // A self-loop edge is rejected, so the two direction lists always describe travel between
        // distinct nodes.
        if (this.firstNodeId
                .equals(this.secondNodeId)) {
            throw new IllegalArgumentException(
                    "road-function edge endpoints must differ");
        }

        this.requestedRoadClass =
                Objects.requireNonNull(
                        requestedRoadClass,
                        "requestedRoadClass");
        this.effectiveRoadClass =
                Objects.requireNonNull(
                        effectiveRoadClass,
                        "effectiveRoadClass");
        this.function =
                Objects.requireNonNull(
                        function,
                        "function");
        this.vehicleCapability =
                Objects.requireNonNull(
                        vehicleCapability,
                        "vehicleCapability");

        // The requested class is only checked against NONE. For example, requested MAIN with
        // effective SECONDARY, LOCAL_SECONDARY and DRIVABLE passes, because compatibility is
        // judged on the effective class alone.
        if (requestedRoadClass
                        == RoadClass.NONE
                || effectiveRoadClass
                        == RoadClass.NONE
                || !function.isCompatible(
                        effectiveRoadClass,
                        vehicleCapability)) {
            throw new IllegalArgumentException(
                    "incompatible road-function assignment");
        }

        this.firstToSecondDestinations =
                destinations(
                        firstToSecondDestinations,
                        "firstToSecondDestinations");
        this.secondToFirstDestinations =
                destinations(
                        secondToFirstDestinations,
                        "secondToFirstDestinations");

        // An empty Optional is kept as it is; a present value must be a resource id, and a failure
        // throws with the designationReference label.
        this.designationReference =
                Objects.requireNonNull(
                        designationReference,
                        "designationReference")
                        .map(value -> requireResourceId(
                                value,
                                "designationReference"));

        // Revisions start at 1; zero and negative values are rejected.
        if (routeRevision < 1L) {
            throw new IllegalArgumentException(
                    "invalid route revision");
        }

        this.routeRevision = routeRevision;
        this.graphRootSha256 = requireRoot(
                graphRootSha256,
                "graphRootSha256");
        this.engineeringRootSha256 =
                requireRoot(
                        engineeringRootSha256,
                        "engineeringRootSha256");

        // Must stay last: calculateRoot reads every field, so moving this line earlier would hash
        // unset fields or throw.
        this.rootSha256 = calculateRoot();
    }

    public String edgeId() {
        return edgeId;
    }

    public String dimension() {
        return dimension;
    }

    public String firstNodeId() {
        return firstNodeId;
    }

    public String secondNodeId() {
        return secondNodeId;
    }

    public RoadClass requestedRoadClass() {
        return requestedRoadClass;
    }

    public RoadClass effectiveRoadClass() {
        return effectiveRoadClass;
    }

    public RoadFunction function() {
        return function;
    }

    public VehicleAccess vehicleCapability() {
        return vehicleCapability;
    }

    public List<String>
            firstToSecondDestinations() {
        return firstToSecondDestinations;
    }

    public List<String>
            secondToFirstDestinations() {
        return secondToFirstDestinations;
    }

    public Optional<String>
            designationReference() {
        return designationReference;
    }

    public long routeRevision() {
        return routeRevision;
    }

    public String graphRootSha256() {
        return graphRootSha256;
    }

    public String
            engineeringRootSha256() {
        return engineeringRootSha256;
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * Any direction other than FIRST_TO_SECOND selects the second-to-first list.
     */
    public List<String> destinations(
            RoadFunctionDirection direction) {
        Objects.requireNonNull(
                direction,
                "direction");
        return direction
                        == RoadFunctionDirection
                                .FIRST_TO_SECOND
                ? firstToSecondDestinations
                : secondToFirstDestinations;
    }

    /**
     * For FIRST_TO_SECOND the departure is the first node and the arrival the second; any other
     * direction swaps them, so the pair always spans both endpoints.
     */
    public String departureNodeId(
            RoadFunctionDirection direction) {
        Objects.requireNonNull(
                direction,
                "direction");
        return direction
                        == RoadFunctionDirection
                                .FIRST_TO_SECOND
                ? firstNodeId
                : secondNodeId;
    }

    public String arrivalNodeId(
            RoadFunctionDirection direction) {
        Objects.requireNonNull(
                direction,
                "direction");
        return direction
                        == RoadFunctionDirection
                                .FIRST_TO_SECOND
                ? secondNodeId
                : firstNodeId;
    }

    public boolean
            materializationAuthorized() {
        return false;
    }

    /**
     * Orders by edge id alone, while equals uses the content root, so two assignments for the same
     * edge with different contents compare as 0 without being equal.
     */
    @Override
    public int compareTo(
            RoadFunctionAssignment other) {
        return edgeId.compareTo(other.edgeId);
    }

    @Override
    public boolean equals(
            Object object) {
        // Any two instances built from the same inputs produce the same root and so are equal.
        return object instanceof
                        RoadFunctionAssignment other
                && rootSha256.equals(
                        other.rootSha256);
    }

    @Override
    public int hashCode() {
        return rootSha256.hashCode();
    }

    private String calculateRoot() {
        // The fixed domain string comes first, and the order of the puts below is part of the
        // hash, so reordering them changes every root.
        final CanonicalSha256 sha =
                new CanonicalSha256(
                        "dtc-road-network:"
                                + "road-function-assignment:v1")
                        .put(edgeId)
                        .put(dimension)
                        .put(firstNodeId)
                        .put(secondNodeId)
                        .put(requestedRoadClass.name())
                        .put(effectiveRoadClass.name())
                        .put(function.name())
                        .put(vehicleCapability.name())
                        .put(routeRevision)
                        .put(graphRootSha256)
                        .put(engineeringRootSha256)
                        .put(designationReference
                                .isPresent());

        // The presence flag goes in before the optional value, so an absent designation and a
        // present one never feed the same sequence.
        designationReference
                .ifPresent(sha::put);

        // Each list is prefixed with its size; without that, the lists [a, b] and [c] would feed
        // the same values as [a] and [b, c].
        sha.put(
                firstToSecondDestinations
                        .size());
        firstToSecondDestinations
                .forEach(sha::put);

        sha.put(
                secondToFirstDestinations
                        .size());
        secondToFirstDestinations
                .forEach(sha::put);

        return sha.finish();
    }

    /**
     * Returns an unmodifiable copy in the caller's order, which also fixes the order hashed into
     * the root. A list holding the same id twice fails with "duplicate firstToSecondDestinations",
     * for example.
     */
    private static List<String>
            destinations(
                    List<String> values,
                    String label) {
        final List<String> copy =
                List.copyOf(
                        Objects.requireNonNull(
                                values,
                                label));

        // An empty list is rejected, so each direction always names at least one destination; 4096
        // equals the per-direction cap in RoadFunctionPlanCodecLimits.
        if (copy.isEmpty()
                || copy.size()
                        > 4096) {
            throw new IllegalArgumentException(
                    "invalid " + label + " count");
        }

        copy.forEach(value -> requireId(
                value,
                label));

        // The set is smaller than the list only when some id repeats.
        if (new HashSet<>(copy)
                        .size()
                != copy.size()) {
            throw new IllegalArgumentException(
                    "duplicate " + label);
        }

        return copy;
    }

    private static String requireId(
            String value,
            String label) {
        if (!CanonicalSha256.isSha256(
                value)) {
            throw new IllegalArgumentException(
                    "invalid " + label);
        }

        return value;
    }

    private static String
            requireResourceId(
                    String value,
                    String label) {
        // Requires a namespace of lowercase letters, digits, underscore, dot or hyphen, then a
        // colon, then a path that may also contain slashes, up to 512 characters in all.
        // "minecraft:overworld" passes, while "Overworld" fails on both the uppercase letter and
        // the missing colon.
        if (value == null
                || value.length() > 512
                || !value.matches(
                        "[a-z0-9_.-]+:"
                                + "[a-z0-9_./-]+")) {
            throw new IllegalArgumentException(
                    "invalid " + label);
        }

        return value;
    }

    /**
     * Applies the same check as requireId, but is used for the graph and engineering roots.
     */
    private static String requireRoot(
            String value,
            String label) {
        if (!CanonicalSha256.isSha256(
                value)) {
            throw new IllegalArgumentException(
                    "invalid " + label);
        }

        return value;
    }

}

/*
 * Checks and stores one accepted road-function plan: a route revision, graph, engineering and
 * limits roots, an optional topology root, a planning receipt and a list of edge assignments. The
 * constructor walks the caller's assignment list once, checking strict order, each assignment's
 * binding to the plan's revision and roots, and a running destination total. It then builds an
 * edge-id index, checks the receipt against the plan, and computes the plan root, optionally
 * comparing it with an expected value. Format 1 has no topology root, while format 2 requires one
 * and switches both the required receipt budget version and the hash layout.
 */
package com.ixnovik.roadnetwork.routing;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

final class RoadFunctionPlanData {
    private final int formatVersion;

    private final long routeRevision;
    private final String graphRootSha256;
    private final String engineeringRootSha256;
    private final String limitsRootSha256;
    private final Optional<String> topologyRootSha256;
    private final RoadFunctionPlanningReceipt receipt;
    private final List<RoadFunctionAssignment> assignments;
    /**
     * Keyed by edge id and built after the list is checked, so it also rejects two assignments
     * that compareTo treats as distinct but that share an edge id.
     */
    private final NavigableMap<String, RoadFunctionAssignment> assignmentIndex;
    private final int totalDestinations;
    /**
     * Computed once, at the end of the constructor, from the fields already assigned.
     */
    private final String rootSha256;

    RoadFunctionPlanData(
            long routeRevision,
            String graphRootSha256,
            String engineeringRootSha256,
            String limitsRootSha256,
            RoadFunctionPlanningReceipt receipt,
            List<RoadFunctionAssignment> assignments,
            int totalDestinations,
            String expectedRootSha256) {
        // Fixes format 1 and an empty topology root, so this constructor can only build format-1
        // plans.
        this(1, routeRevision, graphRootSha256, engineeringRootSha256, limitsRootSha256,
                Optional.empty(), receipt, assignments, totalDestinations, expectedRootSha256);
    }

    RoadFunctionPlanData(
            int formatVersion,
            long routeRevision,
            String graphRootSha256,
            String engineeringRootSha256,
            String limitsRootSha256,
            Optional<String> topologyRootSha256,
            RoadFunctionPlanningReceipt receipt,
            List<RoadFunctionAssignment> assignments,
            int totalDestinations,
            String expectedRootSha256) {
        // Only formats 1 and 2 are accepted; any other value fails before any other field is
        // checked.
        if (formatVersion != 1 && formatVersion != 2) {
            throw new IllegalArgumentException("ROAD_FUNCTION_SCHEMA_MISMATCH");
        }
        this.formatVersion = formatVersion;
        // Revision 0 and negative revisions are rejected, so an accepted plan always has a
        // revision of at least 1.
        if (routeRevision < 1) {
            throw new IllegalArgumentException("ROAD_FUNCTION_ROUTE_REVISION_MISMATCH");
        }
        this.routeRevision = routeRevision;
        this.graphRootSha256 = requireRoot(graphRootSha256, "graph");
        this.engineeringRootSha256 = requireRoot(engineeringRootSha256, "engineering");
        this.limitsRootSha256 = requireRoot(limitsRootSha256, "limits");
        this.topologyRootSha256 = Objects.requireNonNull(topologyRootSha256, "topologyRootSha256");
        // The ternary binds looser than ||, so format 1 fails only when a topology root is
        // present, and format 2 fails when it is empty or when CanonicalSha256.isSha256 rejects
        // it.
        if (formatVersion == 1
                ? this.topologyRootSha256.isPresent()
                : this.topologyRootSha256.isEmpty()
                        || !CanonicalSha256.isSha256(this.topologyRootSha256.orElseThrow())) {
            throw new IllegalArgumentException("ROAD_FUNCTION_TOPOLOGY_ROOT_MISMATCH");
        }
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        Objects.requireNonNull(assignments, "assignments");
        // The reported size is read once and kept as the claim that the loop and the later
        // stability check compare against; it may not exceed HARD_MAX_EDGES (65,536).
        int claimedAssignments = assignments.size();
        if (claimedAssignments < 0 || claimedAssignments > RoadFunctionPlanLimits.HARD_MAX_EDGES) {
            throw new IllegalArgumentException("ROAD_FUNCTION_EDGE_COUNT_LIMIT");
        }
        ArrayList<RoadFunctionAssignment> canonicalAssignments =
                new ArrayList<>(claimedAssignments);
        RoadFunctionAssignment previous = null;
        long observedDestinations = 0;
        for (RoadFunctionAssignment candidate : assignments) {
            if (canonicalAssignments.size() >= claimedAssignments) {
                // The collection yielded more elements than the size it reported.
                throw new IllegalArgumentException(
                        "UNSTABLE_ROAD_FUNCTION_ASSIGNMENTS");
            }
            RoadFunctionAssignment current =
                    Objects.requireNonNull(candidate, "assignment");
            // Requires strictly ascending order under compareTo, so an equal neighbour (a
            // duplicate) fails through >= 0 just as a descending pair does.
            if (previous != null && previous.compareTo(current) >= 0) {
                throw new IllegalArgumentException(
                        "NON_CANONICAL_OR_DUPLICATE_ROAD_FUNCTION_ASSIGNMENT");
            }
            // Every assignment must carry the plan's revision, graph root and engineering root;
            // the limits root is not compared per assignment.
            if (current.routeRevision() != routeRevision
                    || !current.graphRootSha256().equals(graphRootSha256)
                    || !current.engineeringRootSha256().equals(engineeringRootSha256)) {
                throw new IllegalArgumentException(
                        "ROAD_FUNCTION_ASSIGNMENT_BINDING_MISMATCH");
            }
            // Both directions' destination counts are added with addExact, so an overflow throws
            // ArithmeticException instead of wrapping. The running total is checked after each
            // assignment, so the loop stops as soon as it passes 1,048,576.
            observedDestinations = Math.addExact(
                    observedDestinations,
                    Math.addExact(
                            current.firstToSecondDestinations().size(),
                            current.secondToFirstDestinations().size()));
            if (observedDestinations > RoadFunctionPlanLimits.HARD_MAX_TOTAL_DESTINATIONS) {
                throw new IllegalArgumentException("ROAD_FUNCTION_DESTINATION_COUNT_LIMIT");
            }
            canonicalAssignments.add(current);
            previous = current;
        }
        // Catches a collection that yielded fewer elements than it reported, or whose size changed
        // while it was being iterated.
        if (canonicalAssignments.size() != claimedAssignments
                || assignments.size() != claimedAssignments) {
            throw new IllegalArgumentException(
                    "UNSTABLE_ROAD_FUNCTION_ASSIGNMENTS");
        }
        // The caller's total must equal the counted sum; for example, assignments with 2+1 and 0+3
        // destinations require totalDestinations to be 6.
        if (observedDestinations != totalDestinations) {
            throw new IllegalArgumentException("ROAD_FUNCTION_DESTINATION_COUNT_MISMATCH");
        }
        this.totalDestinations = totalDestinations;
        // The copy is taken from the checked list, so later changes to the caller's list do not
        // reach the plan.
        this.assignments = List.copyOf(canonicalAssignments);
        TreeMap<String, RoadFunctionAssignment> index = new TreeMap<>();
        for (RoadFunctionAssignment assignment : this.assignments) {
            // putIfAbsent returns the earlier mapping, so a non-null result means a second
            // assignment used the same edge id.
            if (index.putIfAbsent(assignment.edgeId(), assignment) != null) {
                throw new IllegalArgumentException(
                        "NON_CANONICAL_OR_DUPLICATE_ROAD_FUNCTION_ASSIGNMENT");
            }
        }
        this.assignmentIndex = Collections.unmodifiableNavigableMap(index);
        // The receipt must report outcome NONE and match the plan's revision, assignment count,
        // destination total and every root. The Optional equality means a format-1 receipt must
        // also have an empty topology root. The budget version must be 1 for format 1 and 2 for
        // format 2.
        if (receipt.outcome() != RoadFunctionPlanningFailure.NONE
                || receipt.routeRevision() != routeRevision
                || receipt.assignmentsIssued() != this.assignments.size()
                || receipt.destinationsExamined() != this.totalDestinations
                || !receipt.graphRootSha256().equals(graphRootSha256)
                || !receipt.engineeringRootSha256().equals(engineeringRootSha256)
                || !receipt.limitsRootSha256().equals(limitsRootSha256)
                || !receipt.topologyRootSha256().equals(this.topologyRootSha256)
                || receipt.budgetVersion()
                        != (formatVersion == 1
                                ? RoadFunctionPlanLimits.BUDGET_VERSION
                                : RoadFunctionPlanLimits.TOPOLOGY_BUDGET_VERSION)) {
            throw new IllegalArgumentException("ROAD_FUNCTION_RECEIPT_MISMATCH");
        }
        // Must run after every field above is set, because calculateRoot reads them.
        this.rootSha256 = calculateRoot();
        // A null expected root skips the comparison; otherwise any difference rejects the plan.
        if (expectedRootSha256 != null && !this.rootSha256.equals(expectedRootSha256)) {
            throw new IllegalArgumentException("ROAD_FUNCTION_PLAN_ROOT_MISMATCH");
        }
    }

    int formatVersion() { return formatVersion; }

    long routeRevision() { return routeRevision; }

    String graphRootSha256() { return graphRootSha256; }

    String engineeringRootSha256() { return engineeringRootSha256; }

    String limitsRootSha256() { return limitsRootSha256; }

    Optional<String> topologyRootSha256() { return topologyRootSha256; }

    RoadFunctionPlanningReceipt receipt() { return receipt; }

    List<RoadFunctionAssignment> assignments() { return assignments; }

    int totalDestinations() { return totalDestinations; }

    /**
     * A null id throws NullPointerException; an id with no assignment gives an empty Optional.
     */
    Optional<RoadFunctionAssignment> assignment(String edgeId) {
        Objects.requireNonNull(edgeId, "edgeId");
        return Optional.ofNullable(assignmentIndex.get(edgeId));
    }

    String rootSha256() { return rootSha256; }

    /**
     * Format 2 hashes the format version as an int and adds the topology root between the
     * engineering and limits roots, while format 1 puts a constant 1L. In both layouts the
     * assignment roots go last in list order, so reordering the assignments changes the root.
     */
    private String calculateRoot() {
        if (formatVersion == 2) {
            CanonicalSha256 sha = new CanonicalSha256("dtc-road-network:road-function-plan:v2")
                    .put(formatVersion)
                    .put(routeRevision)
                    .put(graphRootSha256)
                    .put(engineeringRootSha256)
                    .put(topologyRootSha256.orElseThrow())
                    .put(limitsRootSha256)
                    .put(receipt.rootSha256())
                    .put(assignments.size())
                    .put(totalDestinations);
            assignments.forEach(assignment -> sha.put(assignment.rootSha256()));
            return sha.finish();
        }
        CanonicalSha256 sha = new CanonicalSha256("dtc-road-network:road-function-plan:v1")
                .put(1L)
                .put(routeRevision)
                .put(graphRootSha256)
                .put(engineeringRootSha256)
                .put(limitsRootSha256)
                .put(receipt.rootSha256())
                .put(assignments.size())
                .put(totalDestinations);
        assignments.forEach(assignment -> sha.put(assignment.rootSha256()));
        return sha.finish();
    }

    /**
     * The message uses the upper-cased name under Locale.ROOT, so "graph" yields
     * INVALID_ROAD_FUNCTION_GRAPH_ROOT.
     */
    private static String requireRoot(String value, String name) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException(
                    "INVALID_ROAD_FUNCTION_" + name.toUpperCase(Locale.ROOT) + "_ROOT");
        }
        return value;
    }
}

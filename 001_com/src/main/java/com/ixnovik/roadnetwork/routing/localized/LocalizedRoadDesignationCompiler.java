/*
 * Turns a road-function plan and a localized name plan into a LocalizedRoadDesignationSet with one
 * designation per assignment. Both plan forms funnel into compileInternal. That method checks the
 * graph digest against the plan's graph root and the city index's graph root, then resolves each
 * assignment to its name entry while charging work against the limits. Only after every budget
 * passes does it check city context and build designations. The set is issued with a private proof
 * token.
 */
package com.ixnovik.roadnetwork.routing.localized;

import com.ixnovik.roadnetwork.model.SparseRoadGraph;
import com.ixnovik.roadnetwork.naming.LocalizedNamePlanner;
import com.ixnovik.roadnetwork.naming.gateway.GatewayCityIdentityIndex;
import com.ixnovik.roadnetwork.routing.DecodedRoadFunctionPlan;
import com.ixnovik.roadnetwork.routing.RoadFunction;
import com.ixnovik.roadnetwork.routing.RoadFunctionAssignment;
import com.ixnovik.roadnetwork.routing.RoadFunctionPlan;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/** Binds every routed edge exactly once to a compatible localized road name. */
public final class LocalizedRoadDesignationCompiler {
    /**
     * Single shared token. Its type's private constructor keeps other classes from making one, and
     * the set's sealed IssueProof permits only this type.
     */
    private static final DesignationSetIssueProof DESIGNATION_SET_ISSUE_PROOF =
            new DesignationSetIssueProof();

    static final class DesignationSetIssueProof implements LocalizedRoadDesignationSet.IssueProof {
        private DesignationSetIssueProof() {
        }
    }

    public LocalizedRoadDesignationSet compile(SparseRoadGraph graph,
                                                RoadFunctionPlan roadFunctionPlan,
                                                LocalizedNamePlanner.Plan localizedNamePlan,
                                                GatewayCityIdentityIndex cityIdentities) {
        return compile(graph, roadFunctionPlan, localizedNamePlan, cityIdentities,
                LocalizedRoadDesignationLimits.defaults());
    }

    /**
     * Reads the assignments, graph root, plan root and route revision from the plan and hands them
     * to the shared path.
     */
    public LocalizedRoadDesignationSet compile(SparseRoadGraph graph,
                                                RoadFunctionPlan roadFunctionPlan,
                                                LocalizedNamePlanner.Plan localizedNamePlan,
                                                GatewayCityIdentityIndex cityIdentities,
                                                LocalizedRoadDesignationLimits limits) {
        Objects.requireNonNull(roadFunctionPlan, "roadFunctionPlan");
        return compileInternal(graph, roadFunctionPlan.assignments(),
                roadFunctionPlan.graphRootSha256(), roadFunctionPlan.rootSha256(),
                roadFunctionPlan.routeRevision(), localizedNamePlan, cityIdentities, limits);
    }

    public LocalizedRoadDesignationSet compile(SparseRoadGraph graph,
                                                DecodedRoadFunctionPlan decodedRoadFunctionPlan,
                                                LocalizedNamePlanner.Plan localizedNamePlan,
                                                GatewayCityIdentityIndex cityIdentities) {
        return compile(graph, decodedRoadFunctionPlan, localizedNamePlan, cityIdentities,
                LocalizedRoadDesignationLimits.defaults());
    }

    /**
     * Same path as the RoadFunctionPlan overload, taking the same four values from the decoded
     * form.
     */
    public LocalizedRoadDesignationSet compile(SparseRoadGraph graph,
                                                DecodedRoadFunctionPlan decodedRoadFunctionPlan,
                                                LocalizedNamePlanner.Plan localizedNamePlan,
                                                GatewayCityIdentityIndex cityIdentities,
                                                LocalizedRoadDesignationLimits limits) {
        Objects.requireNonNull(decodedRoadFunctionPlan, "roadFunctionPlan");
        return compileInternal(graph, decodedRoadFunctionPlan.assignments(),
                decodedRoadFunctionPlan.graphRootSha256(),
                decodedRoadFunctionPlan.rootSha256(),
                decodedRoadFunctionPlan.routeRevision(), localizedNamePlan,
                cityIdentities, limits);
    }

    private LocalizedRoadDesignationSet compileInternal(
            SparseRoadGraph graph,
            List<RoadFunctionAssignment> assignments,
            String expectedGraphRoot,
            String roadFunctionPlanRoot,
            long routeRevision,
            LocalizedNamePlanner.Plan localizedNamePlan,
            GatewayCityIdentityIndex cityIdentities,
            LocalizedRoadDesignationLimits limits) {
        Objects.requireNonNull(graph, "graph");
        Objects.requireNonNull(assignments, "assignments");
        Objects.requireNonNull(localizedNamePlan, "localizedNamePlan");
        Objects.requireNonNull(cityIdentities, "cityIdentities");
        Objects.requireNonNull(limits, "limits");
        // The plan and the city index must both have been built for this exact graph. A digest
        // mismatch on either one stops compilation before any assignment is read.
        if (!expectedGraphRoot.equals(graph.deterministicDigest())) {
            throw new IllegalArgumentException("LOCALIZED_ROAD_GRAPH_BINDING_MISMATCH");
        }
        if (!cityIdentities.graphRootSha256().equals(graph.deterministicDigest())) {
            throw new IllegalArgumentException(
                    "LOCALIZED_ROAD_CITY_IDENTITY_GRAPH_MISMATCH");
        }
        // An empty plan is rejected, as is one over maxAssignments; with the default limits,
        // 65,537 assignments fail.
        if (assignments.isEmpty() || assignments.size() > limits.maxAssignments()) {
            throw new IllegalArgumentException("LOCALIZED_ROAD_ASSIGNMENT_BUDGET");
        }

        List<ResolvedAssignment> resolved = new ArrayList<>(assignments.size());
        Set<String> uniqueDesignationReferences = new HashSet<>();
        // cityContextLookups counts the node lookups requireActualCityContext will make later.
        // workUnits adds two units per assignment for the reference and entry lookups, plus that
        // same lookup cost, plus one more unit per assignment after the loop.
        long cityContextLookups = 0L;
        long workUnits = 0L;
        // Every counter addition uses Math.addExact, and the catch turns an overflow into
        // IllegalArgumentException with its own code.
        try {
            for (RoadFunctionAssignment assignment : assignments) {
                workUnits = Math.addExact(workUnits, 1L);
                String reference = assignment.designationReference().orElseThrow(
                        () -> new IllegalArgumentException("LOCALIZED_ROAD_DESIGNATION_MISSING"));
                workUnits = Math.addExact(workUnits, 1L);
                LocalizedNamePlanner.Entry entry = localizedNamePlan.entry(reference)
                        .orElseThrow(() -> new IllegalArgumentException(
                                "LOCALIZED_ROAD_NAME_MISSING"));
                // Rejects a wrong entry kind during resolution with a distinct code, before any
                // budget or city check for this entry. The designation constructor repeats the
                // same check.
                if (entry.kind() != requiredNameKind(assignment.function())) {
                    throw new IllegalArgumentException("LOCALIZED_ROAD_NAME_KIND_MISMATCH");
                }
                // A repeated reference is counted once, and the budget fails as soon as the
                // distinct count passes maxUniqueDesignations.
                uniqueDesignationReferences.add(reference);
                if (uniqueDesignationReferences.size() > limits.maxUniqueDesignations()) {
                    throw new IllegalArgumentException(
                            "LOCALIZED_ROAD_UNIQUE_DESIGNATION_BUDGET");
                }
                // The cost equals the lookups requireActualCityContext makes: one per end node
                // plus one per destination in each direction. For example, 3 and 1 destinations
                // give 2 + 4 = 6. Entries with no city reference cost 0 because that check is
                // skipped for them.
                long edgeLookupCost = entry.cityReference().isEmpty()
                        ? 0L
                        : Math.addExact(2L, Math.addExact(
                        assignment.firstToSecondDestinations().size(),
                        assignment.secondToFirstDestinations().size()));
                cityContextLookups = Math.addExact(cityContextLookups, edgeLookupCost);
                if (cityContextLookups > limits.maxCityContextNodeLookups()) {
                    throw new IllegalArgumentException(
                            "LOCALIZED_ROAD_CITY_CONTEXT_LOOKUP_BUDGET");
                }
                workUnits = Math.addExact(workUnits, edgeLookupCost);
                resolved.add(new ResolvedAssignment(assignment, entry));
            }
            // One extra unit per assignment; for example, 10 assignments without city references
            // total 10 × 2 + 10 = 30.
            workUnits = Math.addExact(workUnits, assignments.size());
        } catch (ArithmeticException e) {
            throw new IllegalArgumentException(
                    "LOCALIZED_ROAD_DESIGNATION_COUNTER_OVERFLOW", e);
        }
        // The work limit is checked only after the whole pass, whereas the other budgets fail
        // inside the loop.
        if (workUnits > limits.maxWorkUnits()) {
            throw new IllegalArgumentException("LOCALIZED_ROAD_DESIGNATION_WORK_LIMIT");
        }

        // City context is checked only after every budget passes, so a plan over budget fails
        // without any index lookups.
        List<LocalizedRoadDesignation> designations = new ArrayList<>(assignments.size());
        for (ResolvedAssignment item : resolved) {
            if (item.entry.cityReference().isPresent()) {
                // orElseThrow cannot throw here because presence was just checked.
                requireActualCityContext(cityIdentities, item.assignment,
                        item.entry.cityReference().orElseThrow());
            }
            designations.add(new LocalizedRoadDesignation(item.assignment, item.entry));
        }
        // toIntExact cannot fail, since cityContextLookups never exceeded
        // maxCityContextNodeLookups, which is an int.
        return LocalizedRoadDesignationSet.issue(DESIGNATION_SET_ISSUE_PROOF,
                graph.deterministicDigest(),
                roadFunctionPlanRoot,
                localizedNamePlan.rootSha256(),
                cityIdentities.rootSha256(),
                routeRevision,
                limits,
                Math.toIntExact(cityContextLookups),
                workUnits,
                assignments.size(), uniqueDesignationReferences.size(),
                designations);
    }

    /**
     * One-to-one map from road function to the name kind an entry must have;
     * LocalizedRoadDesignation's constructor uses it too. It is a switch expression with no
     * default, so adding a RoadFunction constant without a case stops compilation.
     */
    public static LocalizedNamePlanner.Kind requiredNameKind(RoadFunction function) {
        Objects.requireNonNull(function, "function");
        return switch (function) {
            case INTERREGIONAL_HIGHWAY -> LocalizedNamePlanner.Kind.INTERREGIONAL_HIGHWAY;
            case REGIONAL_MAIN -> LocalizedNamePlanner.Kind.REGIONAL_ROAD;
            case CITY_APPROACH -> LocalizedNamePlanner.Kind.CITY_APPROACH;
            case LOCAL_SECONDARY -> LocalizedNamePlanner.Kind.LOCAL_STREET;
            case PEDESTRIAN_TRAIL -> LocalizedNamePlanner.Kind.TRAIL;
        };
    }

    private static void requireActualCityContext(
            GatewayCityIdentityIndex index,
            RoadFunctionAssignment assignment,
            String cityReference) {
        // The non-short-circuit | and |= make every node and destination be looked up even after a
        // match, so the actual lookup count equals the cost charged in compileInternal.
        boolean matched = matchesCity(index, assignment.firstNodeId(), cityReference)
                | matchesCity(index, assignment.secondNodeId(), cityReference);
        for (String destination : assignment.firstToSecondDestinations()) {
            matched |= matchesCity(index, destination, cityReference);
        }
        for (String destination : assignment.secondToFirstDestinations()) {
            matched |= matchesCity(index, destination, cityReference);
        }
        if (!matched) {
            throw new IllegalArgumentException("LOCALIZED_ROAD_CITY_CONTEXT_MISMATCH");
        }
    }

    /**
     * A node that has no city in the index, or has a different city, does not match.
     */
    private static boolean matchesCity(
            GatewayCityIdentityIndex index, String nodeId, String cityReference) {
        return index.cityIdForNode(nodeId)
                .filter(cityReference::equals).isPresent();
    }

    /**
     * Carries each assignment with its resolved entry from the budget pass to the construction
     * pass, so the name plan is not queried again.
     */
    private record ResolvedAssignment(
            RoadFunctionAssignment assignment,
            LocalizedNamePlanner.Entry entry) {
    }
}

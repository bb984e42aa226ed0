/*
 * Turns the destination node ids referenced by a junction road-function binding set into a name
 * set of localized city names. It checks the binding set and the city identity index against the
 * graph digest, and enforces limits on bindings, submitted targets, unique destinations and work
 * units. Each unique destination is then resolved through its graph node, gateway city identity
 * and name-plan entry. The result carries the input roots, the limits and the counted work units.
 * The compiler keeps no state, and the four-argument overload applies the default limits.
 */
package com.ixnovik.roadnetwork.signage.junction.localized;

import com.ixnovik.roadnetwork.model.RoadNode;
import com.ixnovik.roadnetwork.model.SparseRoadGraph;
import com.ixnovik.roadnetwork.naming.LocalizedNamePlanner;
import com.ixnovik.roadnetwork.naming.gateway.GatewayCityIdentityIndex;
import com.ixnovik.roadnetwork.signage.junction.function.JunctionRoadFunctionSignBinding;
import com.ixnovik.roadnetwork.signage.junction.function.JunctionRoadFunctionSignBindingSet;

import java.util.ArrayList;
import java.util.Objects;
import java.util.TreeSet;

/** Stateless compiler from signage destinations to localized city names. */
public final class LocalizedJunctionSignNameCompiler {
    private static final NameSetIssueProof NAME_SET_ISSUE_PROOF =
            new NameSetIssueProof();

    static final class NameSetIssueProof
            implements LocalizedJunctionSignNameSet.IssueProof {
        private NameSetIssueProof() { }
    }

    public LocalizedJunctionSignNameSet compile(SparseRoadGraph graph,
            JunctionRoadFunctionSignBindingSet bindingSet,
            LocalizedNamePlanner.Plan namePlan,
            GatewayCityIdentityIndex cityIdentities) {
        return compile(graph, bindingSet, namePlan, cityIdentities,
                LocalizedJunctionSignNameLimits.defaults());
    }

    public LocalizedJunctionSignNameSet compile(SparseRoadGraph graph,
            JunctionRoadFunctionSignBindingSet bindingSet,
            LocalizedNamePlanner.Plan namePlan,
            GatewayCityIdentityIndex cityIdentities,
            LocalizedJunctionSignNameLimits limits) {
        Objects.requireNonNull(graph, "graph");
        Objects.requireNonNull(bindingSet, "bindingSet");
        Objects.requireNonNull(namePlan, "namePlan");
        Objects.requireNonNull(cityIdentities, "cityIdentities");
        Objects.requireNonNull(limits, "limits");
        int bindingCount = bindingSet.bindings().size();
        int submittedTargets = bindingSet.receipt().submittedTargets();
        // Both lineage checks compare against the same graph digest, so all three inputs must
        // describe one graph.
        if (!bindingSet.graphRootSha256().equals(graph.deterministicDigest())) {
            throw new IllegalArgumentException("LOCALIZED_NAME_GRAPH_MISMATCH");
        }
        if (!cityIdentities.graphRootSha256().equals(graph.deterministicDigest())) {
            throw new IllegalArgumentException("LOCALIZED_CITY_IDENTITY_GRAPH_MISMATCH");
        }
        // These counts are known before iterating, so oversized inputs are rejected before any
        // loop runs.
        if (bindingCount > limits.maxBindings()
                || submittedTargets > limits.maxSubmittedTargets()) {
            throw new IllegalArgumentException("LOCALIZED_SIGN_NAME_BUDGET");
        }
        // The TreeSet removes repeated ids and sorts them, so the lookups below run in ascending
        // id order.
        TreeSet<String> destinationIds = new TreeSet<>();
        // Work starts at one unit per binding and adds one per destination reference, repeats
        // included. For two bindings listing 3 and 2 destinations, the count is 2 + 5 = 7.
        long workUnits = bindingCount;
        for (JunctionRoadFunctionSignBinding binding : bindingSet.bindings()) {
            for (String destinationId : binding.destinationNodeIds()) {
                // addExact throws on overflow, and checking after every step stops the loop as
                // soon as the limit is passed.
                workUnits = Math.addExact(workUnits, 1L);
                if (workUnits > limits.maxWorkUnits()) {
                    throw new IllegalArgumentException("LOCALIZED_SIGN_NAME_WORK_LIMIT");
                }
                destinationIds.add(destinationId);
            }
        }
        // An empty set is rejected, for example when no binding lists any destination.
        if (destinationIds.isEmpty()
                || destinationIds.size() > limits.maxUniqueDestinations()) {
            throw new IllegalArgumentException("LOCALIZED_SIGN_NAME_BUDGET");
        }
        // Charges three more units per unique destination, matching the node, city identity and
        // name-entry lookups below. Continuing the example, four unique destinations give 7 + 3 ×
        // 4 = 19 units.
        long validatedWorkUnits = Math.addExact(workUnits,
                Math.multiplyExact(destinationIds.size(), 3L));
        if (validatedWorkUnits > limits.maxWorkUnits()) {
            throw new IllegalArgumentException("LOCALIZED_SIGN_NAME_WORK_LIMIT");
        }
        ArrayList<LocalizedDestinationName> destinations =
                new ArrayList<>(destinationIds.size());
        for (String destinationId : destinationIds) {
            RoadNode node = graph.node(destinationId);
            if (node == null) {
                throw new IllegalArgumentException("LOCALIZED_DESTINATION_NODE_MISSING");
            }
            String stableId = cityIdentities.cityIdForNode(destinationId).orElse(null);
            if (stableId == null) {
                throw new IllegalArgumentException(
                        "LOCALIZED_DESTINATION_CITY_IDENTITY_MISSING");
            }
            LocalizedNamePlanner.Entry entry = namePlan.entry(stableId).orElse(null);
            // The entry must exist and its kind must be a city; an entry of any other kind is
            // rejected as missing.
            if (entry == null || !entry.kind().isCity()) {
                throw new IllegalArgumentException("LOCALIZED_CITY_NAME_MISSING");
            }
            destinations.add(new LocalizedDestinationName(node.id(), entry.stableId(),
                    entry.rootSha256(), entry.displayName(),
                    entry.biomeId(), entry.biomeDisplayName()));
        }
        // The recorded work is validatedWorkUnits, and the name set checks it again against the
        // same limits.
        return LocalizedJunctionSignNameSet.issue(
                NAME_SET_ISSUE_PROOF,
                graph.deterministicDigest(), bindingSet.rootSha256(), namePlan.rootSha256(),
                cityIdentities.rootSha256(), limits, validatedWorkUnits,
                destinations);
    }
}

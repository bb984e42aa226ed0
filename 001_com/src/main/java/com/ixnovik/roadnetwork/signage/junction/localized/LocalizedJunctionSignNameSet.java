/*
 * Immutable output of name compilation. It holds the destination names sorted by node id, an index
 * by node id, the English planning names, and the lineage roots of the graph, binding set, name
 * plan, city identity index and limits. The constructor validates every root, the work count and
 * the destination count, and rejects repeated nodes. It then hashes the lineage and each
 * destination root in node-id order. Only issue creates it, and issue requires a proof sealed to
 * the compiler's proof type.
 */
package com.ixnovik.roadnetwork.signage.junction.localized;

import com.ixnovik.roadnetwork.signage.NamedDestination;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/** Immutable destination naming leaves with deterministic access and lineage. */
public final class LocalizedJunctionSignNameSet {
    private final String graphRootSha256;
    private final String bindingSetRootSha256;
    private final String localizedNamePlanRootSha256;
    private final String gatewayCityIdentityIndexRootSha256;
    private final String limitsRootSha256;
    private final long workUnits;
    private final List<LocalizedDestinationName> destinations;
    private final NavigableMap<String, LocalizedDestinationName> byNodeId;
    private final List<NamedDestination> planningNames;
    private final String rootSha256;

    private LocalizedJunctionSignNameSet(IssueProof proof,
            String graphRootSha256,
            String bindingSetRootSha256, String localizedNamePlanRootSha256,
            String gatewayCityIdentityIndexRootSha256,
            LocalizedJunctionSignNameLimits limits, long workUnits,
            Collection<LocalizedDestinationName> destinations) {
        Objects.requireNonNull(proof, "proof");
        this.graphRootSha256 = requireRoot(graphRootSha256);
        this.bindingSetRootSha256 = requireRoot(bindingSetRootSha256);
        this.localizedNamePlanRootSha256 = requireRoot(localizedNamePlanRootSha256);
        this.gatewayCityIdentityIndexRootSha256 = requireRoot(
                gatewayCityIdentityIndexRootSha256);
        // Only the root of the limits is kept; the limits object itself is used just for the
        // checks in this constructor.
        this.limitsRootSha256 = Objects.requireNonNull(limits, "limits").rootSha256();
        // The work receipt must lie in 1..maxWorkUnits, so a receipt over budget cannot enter a
        // set even when it is issued directly.
        if (workUnits <= 0 || workUnits > limits.maxWorkUnits()) {
            throw new IllegalArgumentException("invalid localized-name work receipt");
        }
        this.workUnits = workUnits;
        // Sorting uses compareTo, which compares node ids, so the list order and the hash do not
        // depend on the order of the collection passed in.
        this.destinations = Objects.requireNonNull(destinations, "destinations")
                .stream().sorted().toList();
        if (this.destinations.isEmpty()
                || this.destinations.size() > limits.maxUniqueDestinations()) {
            throw new IllegalArgumentException("invalid localized destination set");
        }
        TreeMap<String, LocalizedDestinationName> index = new TreeMap<>();
        for (LocalizedDestinationName destination : this.destinations) {
            // Because the list is sorted by node id, any repeated node is detected here, even
            // though it would compare equal when sorting.
            if (index.putIfAbsent(destination.nodeId(), destination) != null) {
                throw new IllegalArgumentException("duplicate localized destination node");
            }
        }
        this.byNodeId = Collections.unmodifiableNavigableMap(index);
        // Planning names follow the same order as destinations, so index i in both lists refers to
        // the same node.
        this.planningNames = this.destinations.stream()
                .map(LocalizedDestinationName::planningName)
                .toList();
        // The hash covers the domain tag, the five lineage roots, the work units and the count,
        // then each destination root in node-id order.
        CanonicalSha256 sha = new CanonicalSha256(
                "dtc-road-network:localized-junction-sign-name-set:v1")
                .put(this.graphRootSha256)
                .put(this.bindingSetRootSha256)
                .put(this.localizedNamePlanRootSha256)
                .put(this.gatewayCityIdentityIndexRootSha256)
                .put(this.limitsRootSha256)
                .put(workUnits).put(this.destinations.size());
        for (LocalizedDestinationName destination : this.destinations) {
            sha.put(destination.rootSha256());
        }
        this.rootSha256 = sha.finish();
    }

    static LocalizedJunctionSignNameSet issue(IssueProof proof,
            String graphRootSha256, String bindingSetRootSha256,
            String localizedNamePlanRootSha256,
            String gatewayCityIdentityIndexRootSha256,
            LocalizedJunctionSignNameLimits limits, long workUnits,
            Collection<LocalizedDestinationName> destinations) {
        return new LocalizedJunctionSignNameSet(proof, graphRootSha256,
                bindingSetRootSha256, localizedNamePlanRootSha256,
                gatewayCityIdentityIndexRootSha256, limits, workUnits, destinations);
    }

    public String graphRootSha256() { return graphRootSha256; }

    public String bindingSetRootSha256() { return bindingSetRootSha256; }

    public String localizedNamePlanRootSha256() { return localizedNamePlanRootSha256; }

    public String gatewayCityIdentityIndexRootSha256() {
        return gatewayCityIdentityIndexRootSha256;
    }

    public String limitsRootSha256() { return limitsRootSha256; }

    public long workUnits() { return workUnits; }

    public List<LocalizedDestinationName> destinations() { return destinations; }

    public List<NamedDestination> planningNames() { return planningNames; }

    /**
     * Returns empty for a node with no destination; a null id throws instead.
     */
    public Optional<LocalizedDestinationName> destination(String nodeId) {
        return Optional.ofNullable(byNodeId.get(Objects.requireNonNull(nodeId, "nodeId")));
    }

    public String rootSha256() { return rootSha256; }

    public boolean persistenceAuthorized() { return false; }

    public boolean physicalPlacementAuthorized() { return false; }

    public boolean materializationAuthorized() { return false; }

    public boolean worldAccessAuthorized() { return false; }

    /**
     * All four lineage roots fail with the same message, so the error does not say which root was
     * invalid.
     */
    private static String requireRoot(String value) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid localized name-set root");
        }
        return value;
    }

    /**
     * Sealed to the compiler's proof class, so only the compiler can call issue.
     */
    sealed interface IssueProof
            permits LocalizedJunctionSignNameCompiler.NameSetIssueProof { }
}

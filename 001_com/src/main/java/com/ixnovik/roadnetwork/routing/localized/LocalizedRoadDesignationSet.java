/*
 * Immutable result of one compilation: the designations sorted by edge, an edge-id index over
 * them, and the roots, route revision, budget receipts and counts they were built under. It is
 * created only through the package-private issue method, which requires an IssueProof; the sealed
 * interface restricts that proof to the compiler's token type. The constructor re-checks the
 * receipts against the limits and rejects duplicate edges and count mismatches. It then hashes the
 * metadata, followed by each designation root in edge order, into rootSha256.
 */
package com.ixnovik.roadnetwork.routing.localized;

import com.ixnovik.roadnetwork.naming.LocalizedText;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.network.chat.Component;

public final class LocalizedRoadDesignationSet {
    private final String graphRootSha256;
    private final String roadFunctionPlanRootSha256;
    private final String localizedNamePlanRootSha256;
    private final String gatewayCityIdentityIndexRootSha256;
    private final String limitsRootSha256;
    private final long routeRevision;
    private final int cityContextNodeLookups;
    private final long workUnits;
    private final List<LocalizedRoadDesignation> designations;
    /**
     * Read-only view of a TreeMap keyed by edgeId that serves the per-edge lookups.
     */
    private final NavigableMap<String, LocalizedRoadDesignation> byEdgeId;
    private final int uniqueDesignationCount;
    private final String rootSha256;

    /**
     * Sealed to a single implementation, so issue can only be called with the compiler's token.
     */
    sealed interface IssueProof permits LocalizedRoadDesignationCompiler.DesignationSetIssueProof {
    }

    private LocalizedRoadDesignationSet(IssueProof proof, String graph, String plan,
            String names, String cities, long revision,
            LocalizedRoadDesignationLimits limits, int cityLookups, long work,
            int assignmentCount, int uniqueCount,
            Collection<LocalizedRoadDesignation> values) {
        Objects.requireNonNull(proof, "proof");
        graphRootSha256 = requireRoot(graph, "graph");
        roadFunctionPlanRootSha256 = requireRoot(plan, "road-function plan");
        localizedNamePlanRootSha256 = requireRoot(names, "localized-name plan");
        gatewayCityIdentityIndexRootSha256 = requireRoot(cities,
                "gateway-city identity index");
        // Only the limits' root is stored; the limits object itself is used just for the receipt
        // checks below.
        limitsRootSha256 = Objects.requireNonNull(limits, "limits").rootSha256();
        // A revision of 0 or below is rejected, so every issued set has a revision of at least 1.
        if (revision < 1) {
            throw new IllegalArgumentException("invalid route revision");
        }
        routeRevision = revision;
        // cityLookups may be 0 when no entry names a city, but work must be positive. For example,
        // a single assignment without a city gives 2 + 1 = 3 units.
        if (cityLookups < 0 || cityLookups > limits.maxCityContextNodeLookups()) {
            throw new IllegalArgumentException("invalid city-context node lookup receipt");
        }
        cityContextNodeLookups = cityLookups;
        if (work <= 0 || work > limits.maxWorkUnits()) {
            throw new IllegalArgumentException("invalid designation work receipt");
        }
        workUnits = work;
        // Sorting uses LocalizedRoadDesignation.compareTo, which looks only at edgeId, so list
        // order and hashed order follow edge ids whatever the input order. toList returns an
        // unmodifiable list.
        designations = Objects.requireNonNull(values, "designations").stream()
                .sorted().toList();
        // The designation count must equal the caller's assignment count, which must itself be at
        // least 1 and within maxAssignments.
        if (assignmentCount < 1 || assignmentCount > limits.maxAssignments()
                || designations.size() != assignmentCount) {
            throw new IllegalArgumentException("incomplete localized road designation set");
        }
        TreeMap<String, LocalizedRoadDesignation> index = new TreeMap<>();
        Set<String> designationReferences = new HashSet<>();
        for (LocalizedRoadDesignation designation : designations) {
            Objects.requireNonNull(designation, "designation");
            // A non-null result from putIfAbsent means two designations share an edge, which is
            // rejected.
            if (index.putIfAbsent(designation.edgeId(), designation) != null) {
                throw new IllegalArgumentException(
                        "duplicate localized road edge designation");
            }
            designationReferences.add(designation.designationReference());
        }
        // The caller's uniqueCount must match the recount made here, so the stored receipt agrees
        // with the contents.
        if (designationReferences.size() != uniqueCount
                || designationReferences.size() > limits.maxUniqueDesignations()) {
            throw new IllegalArgumentException("invalid unique road designation count");
        }
        uniqueDesignationCount = designationReferences.size();
        byEdgeId = Collections.unmodifiableNavigableMap(index);
        // Field order here fixes the root. The designation roots follow in sorted edge order, so
        // the same designations given in any order produce the same root.
        CanonicalSha256 builder = new CanonicalSha256(
                "dtc-road-network:localized-road-designation-set:v1")
                .put(graphRootSha256)
                .put(roadFunctionPlanRootSha256)
                .put(localizedNamePlanRootSha256)
                .put(gatewayCityIdentityIndexRootSha256)
                .put(limitsRootSha256)
                .put(routeRevision)
                .put(cityContextNodeLookups)
                .put(workUnits)
                .put(designations.size())
                .put(uniqueDesignationCount);
        designations.forEach(design -> builder.put(design.rootSha256()));
        rootSha256 = builder.finish();
    }

    static LocalizedRoadDesignationSet issue(IssueProof proof,
            String graph, String plan, String names, String cities, long revision,
            LocalizedRoadDesignationLimits limits, int cityLookups, long work,
            int assignmentCount, int uniqueCount,
            Collection<LocalizedRoadDesignation> designations) {
        return new LocalizedRoadDesignationSet(proof, graph, plan, names, cities,
                revision, limits, cityLookups, work, assignmentCount, uniqueCount,
                designations);
    }

    public String graphRootSha256() { return graphRootSha256; }
    public String roadFunctionPlanRootSha256() { return roadFunctionPlanRootSha256; }
    public String localizedNamePlanRootSha256() { return localizedNamePlanRootSha256; }
    public String gatewayCityIdentityIndexRootSha256() { return gatewayCityIdentityIndexRootSha256; }
    public String limitsRootSha256() { return limitsRootSha256; }
    public long routeRevision() { return routeRevision; }
    public int cityContextNodeLookups() { return cityContextNodeLookups; }
    public long workUnits() { return workUnits; }
    public List<LocalizedRoadDesignation> designations() { return designations; }
    public int uniqueDesignationCount() { return uniqueDesignationCount; }
    /**
     * A null edge id throws, and an unknown edge gives an empty Optional.
     */
    public Optional<LocalizedRoadDesignation> designation(String edgeId) {
        return Optional.ofNullable(byEdgeId.get(Objects.requireNonNull(edgeId, "edgeId")));
    }
    public Optional<LocalizedText> displayName(String edgeId) {
        return designation(edgeId).map(LocalizedRoadDesignation::displayName);
    }
    public Optional<Component> displayComponent(String edgeId) {
        return designation(edgeId).map(LocalizedRoadDesignation::displayComponent);
    }
    public String rootSha256() { return rootSha256; }
    /**
     * Each authorization query returns false unconditionally.
     */
    public boolean persistenceAuthorized() { return false; }
    public boolean physicalPlacementAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }
    public boolean worldAccessAuthorized() { return false; }
    public boolean chunkLoadingAuthorized() { return false; }

    private static String requireRoot(String value, String name) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid " + name + " root");
        }
        return value;
    }
}

/*
 * Combines a sign plan whose destinations are already localized with a set of localized road
 * designations, and builds one immutable plan from the pair. The constructor first checks that
 * both inputs come from the same graph, road-function plan, route revision, localized name plan
 * and gateway city identity index. It then resolves each logical sign's route to a designation
 * keyed by the sign's site, and hashes the inputs and every site/designation pair into a root
 * digest. Road lookups by site read that map, and destination lookups are delegated to the
 * destination presentation. Instances come only through issue, whose sealed proof type permits
 * just the binder's proof.
 */
package com.ixnovik.roadnetwork.signage.junction.localized;

import com.ixnovik.roadnetwork.naming.LocalizedText;
import com.ixnovik.roadnetwork.routing.localized.LocalizedRoadDesignation;
import com.ixnovik.roadnetwork.routing.localized.LocalizedRoadDesignationSet;
import com.ixnovik.roadnetwork.signage.junction.TopologyBoundPlannedSign;
import com.ixnovik.roadnetwork.signage.junction.TopologyBoundSignPlan;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Collections;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.network.chat.Component;

/** Fully localized topology-bound sign plan; persistence remains unauthorized. */
public final class FullyLocalizedTopologyBoundSignPlan {
    /**
     * Holds the logical plan as well, so logicalPlan() reads it from here instead of keeping a
     * second copy.
     */
    private final LocalizedTopologyBoundSignPlan destinationPresentation;
    private final LocalizedRoadDesignationSet roadDesignations;
    /**
     * Site id to road designation, ordered by site id so that the hash below visits sites in a
     * fixed order.
     */
    private final NavigableMap<String, LocalizedRoadDesignation> roadsBySite;
    private final String rootSha256;

    private FullyLocalizedTopologyBoundSignPlan(
            IssueProof proof, LocalizedTopologyBoundSignPlan destinationPresentation,
            LocalizedRoadDesignationSet roadDesignations) {
        // The proof is only null-checked and not kept; its sealed type is what limits who can
        // reach this constructor.
        Objects.requireNonNull(proof, "proof");
        this.destinationPresentation = Objects.requireNonNull(destinationPresentation,
                "destinationPresentation");
        this.roadDesignations = Objects.requireNonNull(roadDesignations, "roadDesignations");
        TopologyBoundSignPlan logical = destinationPresentation.logicalPlan();
        // A single differing lineage digest or route revision rejects the pair, so designations
        // computed for another graph, route revision or naming run cannot be attached to this
        // plan.
        if (!logical.graphRootSha256().equals(roadDesignations.graphRootSha256())
                || !logical.roadFunctionPlanRootSha256()
                        .equals(roadDesignations.roadFunctionPlanRootSha256())
                || logical.routeRevision() != roadDesignations.routeRevision()
                || !destinationPresentation.names().localizedNamePlanRootSha256()
                        .equals(roadDesignations.localizedNamePlanRootSha256())
                || !destinationPresentation.names().gatewayCityIdentityIndexRootSha256()
                        .equals(roadDesignations.gatewayCityIdentityIndexRootSha256())) {
            throw new IllegalArgumentException("LOCALIZED_SIGN_ROAD_DESIGNATION_BINDING_MISMATCH");
        }
        TreeMap<String, LocalizedRoadDesignation> validated = new TreeMap<>();
        for (TopologyBoundPlannedSign sign : logical.signs()) {
            LocalizedRoadDesignation designation = roadDesignations
                    .designation(sign.routeId()).orElse(null);
            // A sign is rejected when its route has no designation, when the designation's road
            // function differs from the sign's, or when an earlier sign already used the same site
            // id. All three cases throw the same error code.
            if (designation == null || designation.function() != sign.function()
                    || validated.putIfAbsent(sign.siteId(), designation) != null) {
                throw new IllegalArgumentException("LOCALIZED_SIGN_ROAD_DESIGNATION_MISSING");
            }
        }
        if (validated.size() != logical.signs().size()) {
            throw new IllegalArgumentException("INCOMPLETE_LOCALIZED_SIGN_ROAD_DESIGNATIONS");
        }
        this.roadsBySite = Collections.unmodifiableNavigableMap(validated);
        // The hash input is the domain tag, the presentation root, the designation-set root and
        // the entry count, then each site id followed by its designation root in ascending site
        // order. For sites "a" and "b" the sequence is tag, P, D, 2, "a", root(a), "b", root(b).
        CanonicalSha256 sha = new CanonicalSha256(
                "dtc-road-network:fully-localized-topology-bound-sign-plan:v1")
                .put(destinationPresentation.rootSha256())
                .put(roadDesignations.rootSha256())
                .put(roadsBySite.size());
        roadsBySite.forEach((site, designation) ->
                sha.put(site).put(designation.rootSha256()));
        this.rootSha256 = sha.finish();
    }

    static FullyLocalizedTopologyBoundSignPlan issue(IssueProof proof,
            LocalizedTopologyBoundSignPlan destinationPresentation,
            LocalizedRoadDesignationSet roadDesignations) {
        return new FullyLocalizedTopologyBoundSignPlan(
                proof, destinationPresentation, roadDesignations);
    }
    public TopologyBoundSignPlan logicalPlan() {
        return destinationPresentation.logicalPlan();
    }

    public LocalizedTopologyBoundSignPlan destinationPresentation() {
        return destinationPresentation;
    }

    public LocalizedRoadDesignationSet roadDesignations() {
        return roadDesignations;
    }

    /**
     * Returns empty for a site that has no sign in the logical plan; a null site id throws
     * instead.
     */
    public Optional<LocalizedRoadDesignation> roadDesignation(String siteId) {
        return Optional.ofNullable(
                roadsBySite.get(Objects.requireNonNull(siteId, "siteId")));
    }

    public Optional<LocalizedText> roadText(String siteId) {
        return roadDesignation(siteId).map(LocalizedRoadDesignation::displayName);
    }

    public Optional<Component> roadComponent(String siteId) {
        return roadDesignation(siteId)
                .map(LocalizedRoadDesignation::displayComponent);
    }

    public Optional<Component> roadBiomeComponent(String siteId) {
        return roadDesignation(siteId)
                .map(LocalizedRoadDesignation::biomeComponent);
    }

    /**
     * Destination lookups use only the destination presentation and do not depend on roadsBySite.
     */
    public Optional<Component> destinationComponent(String siteId) {
        return destinationPresentation.destinationComponent(siteId);
    }

    public Optional<Component> destinationBiomeComponent(String siteId) {
        return destinationPresentation.biomeComponent(siteId);
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * This flag and the four authorization flags below return constant false.
     */
    public boolean persistenceAuthorized() {
        return false;
    }

    public boolean physicalPlacementAuthorized() {
        return false;
    }

    public boolean materializationAuthorized() {
        return false;
    }

    public boolean worldAccessAuthorized() {
        return false;
    }

    public boolean chunkLoadingAuthorized() {
        return false;
    }

    /**
     * Being sealed to the binder's proof class, only code that holds a BindIssueProof can call
     * issue.
     */
    sealed interface IssueProof
            permits LocalizedJunctionSignBinder.BindIssueProof { }
}

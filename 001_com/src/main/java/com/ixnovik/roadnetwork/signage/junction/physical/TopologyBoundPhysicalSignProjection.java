/*
 * Holds the result of projecting a topology-bound sign plan onto a geometry SignPlan: the geometry
 * plan, one entry per sign pairing its logical and geometry forms, and a root hash. Only issue
 * reaches the constructor, and it needs the projector's proof. The constructor sorts the entries
 * by site id and requires one geometry sign per entry. The geometry plan's graph digest must equal
 * the graph root, and each entry's geometry sign must be the one the plan holds at that site. It
 * then recounts the targets and checks the receipt, where work units must equal entries plus
 * targets. Every authorization query returns false.
 */
package com.ixnovik.roadnetwork.signage.junction.physical;

import com.ixnovik.roadnetwork.signage.SignPlan;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

public final class TopologyBoundPhysicalSignProjection {
    private final String topologySignPlanRootSha256;
    private final String graphRootSha256;
    private final String limitsRootSha256;
    private final SignPlan geometrySignPlan;
    /**
     * Sorted by site id through the entries' compareTo.
     */
    private final List<TopologyBoundPhysicalSignProjectionEntry> entries;
    private final NavigableMap<String, TopologyBoundPhysicalSignProjectionEntry> bySiteId;
    private final int targetCount;
    private final long workUnits;
    /**
     * Digest over the two input roots, the limits root, the geometry plan's digest, the counts and
     * each entry root in site order.
     */
    private final String rootSha256;

    private TopologyBoundPhysicalSignProjection(
            IssueProof proof,
            String topologySignPlanRootSha256,
            String graphRootSha256,
            TopologyBoundPhysicalSignProjectionLimits limits,
            SignPlan geometrySignPlan,
            int targetCount,
            long workUnits,
            Collection<TopologyBoundPhysicalSignProjectionEntry> entries
    ) {
        Objects.requireNonNull(proof, "proof");
        this.topologySignPlanRootSha256 = requireRoot(
                topologySignPlanRootSha256,
                "topology sign plan"
        );
        this.graphRootSha256 = requireRoot(graphRootSha256, "graph");
        this.limitsRootSha256 = Objects.requireNonNull(limits, "limits").rootSha256();
        this.geometrySignPlan = Objects.requireNonNull(geometrySignPlan, "geometrySignPlan");
        this.entries = Objects.requireNonNull(entries, "entries")
                .stream()
                .sorted()
                .toList();
        // The sizes must match and the graph digests must agree. Without this, a geometry plan
        // built from a different graph or sign set could be paired with these entries.
        if (this.entries.isEmpty() || this.entries.size() > limits.maxSigns()
                || geometrySignPlan.signs().size() != this.entries.size()
                || !geometrySignPlan.graphDigest().equals(graphRootSha256)) {
            throw new IllegalArgumentException("INVALID_TOPOLOGY_BOUND_PHYSICAL_SIGN_PROJECTION");
        }
        TreeMap<String, TopologyBoundPhysicalSignProjectionEntry> sites = new TreeMap<>();
        int totalTargets = 0;
        for (TopologyBoundPhysicalSignProjectionEntry entry : this.entries) {
            // A repeated site id, a site the geometry plan lacks and a different sign at that site
            // all fail with the same code.
            if (sites.putIfAbsent(entry.siteId(), entry) != null
                    || geometrySignPlan.signAtSite(entry.siteId())
                    .filter(entry.geometrySign()::equals)
                    .isEmpty()) {
                throw new IllegalArgumentException(
                        "DUPLICATE_OR_MISSING_PHYSICAL_SIGN_PROJECTION"
                );
            }
            // Overflow throws rather than wrapping.
            totalTargets = Math.addExact(
                    totalTargets,
                    entry.topologySign().targets().size()
            );
        }
        // For example, 3 entries with 2, 2 and 1 targets give totalTargets 5, so workUnits must be
        // exactly 8. The long cast keeps the sum from overflowing int.
        if (totalTargets != targetCount || targetCount > limits.maxTargets()
                || workUnits != (long) this.entries.size() + totalTargets
                || workUnits > limits.maxWorkUnits()) {
            throw new IllegalArgumentException("INVALID_PHYSICAL_SIGN_PROJECTION_RECEIPT");
        }
        bySiteId = Collections.unmodifiableNavigableMap(sites);
        this.targetCount = totalTargets;
        this.workUnits = workUnits;
        CanonicalSha256 digest = new CanonicalSha256(
                "dtc-road-network:topology-bound-physical-sign-projection:v1")
                .put(this.topologySignPlanRootSha256)
                .put(this.graphRootSha256)
                .put(this.limitsRootSha256)
                .put(geometrySignPlan.deterministicDigest())
                .put(this.entries.size())
                .put(this.targetCount)
                .put(this.workUnits);
        // Entries are already sorted, so the hash order is fixed.
        this.entries.forEach(entry -> digest.put(entry.rootSha256()));
        rootSha256 = digest.finish();
    }

    static TopologyBoundPhysicalSignProjection issue(
            IssueProof proof,
            String topologySignPlanRootSha256,
            String graphRootSha256,
            TopologyBoundPhysicalSignProjectionLimits limits,
            SignPlan geometrySignPlan,
            int targetCount,
            long workUnits,
            Collection<TopologyBoundPhysicalSignProjectionEntry> entries
    ) {
        return new TopologyBoundPhysicalSignProjection(
                proof,
                topologySignPlanRootSha256,
                graphRootSha256,
                limits,
                geometrySignPlan,
                targetCount,
                workUnits,
                entries
        );
    }

    public String topologySignPlanRootSha256() {
        return topologySignPlanRootSha256;
    }

    public String graphRootSha256() {
        return graphRootSha256;
    }

    public String limitsRootSha256() {
        return limitsRootSha256;
    }

    public SignPlan geometrySignPlan() {
        return geometrySignPlan;
    }

    public List<TopologyBoundPhysicalSignProjectionEntry> entries() {
        return entries;
    }

    /**
     * A null siteId throws NullPointerException. An unknown id gives an empty Optional.
     */
    public Optional<TopologyBoundPhysicalSignProjectionEntry> entry(String siteId) {
        return Optional.ofNullable(
                bySiteId.get(Objects.requireNonNull(siteId, "siteId"))
        );
    }

    public int targetCount() {
        return targetCount;
    }

    public long workUnits() {
        return workUnits;
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * This and the four flags below are constant false.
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
     * Rejects any string that CanonicalSha256.isSha256 does not accept.
     */
    private static String requireRoot(String root, String name) {
        if (!CanonicalSha256.isSha256(root)) {
            throw new IllegalArgumentException("invalid " + name + " root");
        }
        return root;
    }

    /**
     * Only ProjectionIssueProof can implement this, which limits who can call issue.
     */
    sealed interface IssueProof
            permits TopologyBoundPhysicalSignProjector.ProjectionIssueProof {
    }
}

/*
 * Assembles and cross-checks a complete version 2 junction sign plan from a binding set,
 * destination names, planning limits, candidate signs and a planning receipt. The constructor
 * accepts only a non-null issue proof and copies the upstream digests from the binding set. It
 * makes the names canonical and sorts the signs, then checks each sign against the binding at its
 * site, the per-target limits, the path digests and the name bindings. Next it checks the summed
 * totals against the aggregate limits. Last, the receipt must report success and match every
 * recomputed count and digest, after which the root digest is derived. The signs are indexed by
 * site for signAtSite, and every authorization query returns false.
 */
package com.ixnovik.roadnetwork.signage.junction;

import com.ixnovik.roadnetwork.signage.NamedDestination;
import com.ixnovik.roadnetwork.signage.junction.function.JunctionRoadFunctionSignBinding;
import com.ixnovik.roadnetwork.signage.junction.function.JunctionRoadFunctionSignBindingSet;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/** Proof-carrying v2 junction sign issuance record; not a persistence authorization. */
public final class TopologyBoundSignPlan {
    /**
     * Hashed into the root as a long, so a plan of another format version gets a different root.
     */
    public static final int FORMAT_VERSION = 2;

    private final long routeRevision;
    private final String graphRootSha256;
    private final String engineeringRootSha256;
    private final String alignmentRootSha256;
    private final String junctionRoutingTopologyRootSha256;
    private final String roadFunctionPlanRootSha256;
    private final String roadFunctionSignBindingSetRootSha256;
    private final String nameSetRootSha256;
    private final String limitsRootSha256;
    private final String rootSha256;
    private final int targetCount;
    private final List<NamedDestination> namedDestinations;
    private final List<TopologyBoundPlannedSign> signs;
    private final NavigableMap<String, TopologyBoundPlannedSign> signsBySite;
    private final JunctionSignPlanningReceipt receipt;

    private TopologyBoundSignPlan(IssueProof proof,
                                  JunctionRoadFunctionSignBindingSet bindingSet,
                                  Collection<NamedDestination> names,
                                  JunctionSignPlanningLimits limits,
                                  Collection<TopologyBoundPlannedSign> candidateSigns,
                                  JunctionSignPlanningReceipt receipt) {
        // IssueProof is sealed to JunctionSignPlanner.PlanIssueProof and
        // TopologyBoundSignPlanCodec.CodecIssueProof, so any non-null proof has one of those
        // types. A null proof fails with IllegalArgumentException rather than
        // NullPointerException.
        if (proof == null) throw new IllegalArgumentException("missing issue proof");
        Objects.requireNonNull(bindingSet, "bindingSet");

        this.routeRevision = bindingSet.routeRevision();
        this.graphRootSha256 = JunctionSignText.requireRoot(bindingSet.graphRootSha256(), "graphRootSha256");
        this.engineeringRootSha256 = JunctionSignText.requireRoot(bindingSet.engineeringRootSha256(),
                "engineeringRootSha256");
        this.alignmentRootSha256 = JunctionSignText.requireRoot(bindingSet.alignmentRootSha256(),
                "alignmentRootSha256");
        this.junctionRoutingTopologyRootSha256 = JunctionSignText.requireRoot(
                bindingSet.junctionRoutingTopologyRootSha256(), "junctionRoutingTopologyRootSha256");
        this.roadFunctionPlanRootSha256 = JunctionSignText.requireRoot(
                bindingSet.roadFunctionPlanRootSha256(), "roadFunctionPlanRootSha256");
        this.roadFunctionSignBindingSetRootSha256 = JunctionSignText.requireRoot(
                bindingSet.rootSha256(), "roadFunctionSignBindingSetRootSha256");
        // The name digest is computed over the canonical list, not over the caller's collection,
        // so callers that submit the same names in different orders get the same digest.
        this.namedDestinations = JunctionSignNameSet.canonical(names);
        this.nameSetRootSha256 = JunctionSignNameSet.rootOfCanonical(namedDestinations);
        // Limits are null-checked here, before the size checks below dereference them.
        this.limitsRootSha256 = Objects.requireNonNull(limits, "limits").rootSha256();
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        // Sorted by CANONICAL_ORDER through compareTo; the root later hashes the signs in this
        // order.
        this.signs = candidateSigns.stream().sorted().toList();
        // There must be at least one sign and exactly as many signs as bindings, and no more than
        // maxSites. For example, three bindings with two signs fail, and so do three signs when
        // maxSites is 2.
        if (signs.isEmpty() || signs.size() != bindingSet.bindings().size()
                || signs.size() > limits.maxSites()) {
            throw new IllegalArgumentException("incomplete topology-bound sign set");
        }

        // Filled through putIfAbsent in the loop; it detects a second sign at a site and later
        // backs signAtSite.
        var bySite = new TreeMap<String, TopologyBoundPlannedSign>();
        // Indexes the canonical names by node id so each target's destination name can be looked
        // up.
        var namesById = new TreeMap<String, NamedDestination>();
        namedDestinations.forEach(name -> namesById.put(name.nodeId(), name));
        // The totals are longs summed with addExact, so an overflow throws ArithmeticException
        // instead of wrapping past a limit check.
        long targetTotal = 0, arcTotal = 0;
        for (TopologyBoundPlannedSign sign : signs) {
            // A sign must have a binding at its site whose root equals the one the sign recorded.
            // Its target count must be within maxTargetsPerSite, and no earlier sign may already
            // hold the site. Together with the equal-count check, this pairs each binding with
            // exactly one sign.
            JunctionRoadFunctionSignBinding binding = bindingSet.bindingAtSite(sign.siteId()).orElse(null);
            if (binding == null
                    || !binding.rootSha256().equals(sign.roadFunctionSignBindingRootSha256())
                    || sign.targets().size() > limits.maxTargetsPerSite()
                    || bySite.putIfAbsent(sign.siteId(), sign) != null) {
                throw new IllegalArgumentException("unbound or duplicate v2 sign");
            }
            targetTotal = Math.addExact(targetTotal, sign.targets().size());
            for (JunctionSignTarget target : sign.targets()) {
                if (target.pathArcCount() > limits.maxPathArcsPerTarget()) {
                    throw new IllegalArgumentException("v2 sign path exceeds limit");
                }
                // The target's path must match this plan's graph, junction-topology and
                // binding-set digests together with the sign's site. A path taken from another
                // graph or site fails.
                if (!target.matchesPathRoot(graphRootSha256,
                        junctionRoutingTopologyRootSha256,
                        roadFunctionSignBindingSetRootSha256,
                        sign.siteId())) {
                    throw new IllegalArgumentException("v2 sign path root mismatch");
                }
                // The destination must have a submitted name whose display name equals the
                // target's. Biome text is compared only when the target carries one, so a target
                // without a biome passes even if the name has one.
                var name = namesById.get(target.destinationNodeId());
                if (name == null
                        || !name.destinationDisplayName().equals(target.destinationDisplayName())
                        || (target.biomeDisplayName().isPresent()
                                && !target.biomeDisplayName().equals(name.biomeDisplayName()))) {
                    throw new IllegalArgumentException("v2 sign name binding mismatch");
                }
                arcTotal = Math.addExact(arcTotal, target.pathArcCount());
            }
        }
        // Throws ArithmeticException if the summed targets exceed the int range. Limit violations
        // below fail with IllegalArgumentException instead.
        this.targetCount = Math.toIntExact(targetTotal);
        if (targetCount > limits.maxTotalTargets() || arcTotal > limits.maxTotalPathArcs()) {
            throw new IllegalArgumentException("v2 sign aggregate exceeds limit");
        }
        // Callers get only an unmodifiable view; the TreeMap itself stays private.
        this.signsBySite = Collections.unmodifiableNavigableMap(bySite);
        // The receipt must report outcome NONE and the same route revision. Its sign, target, name
        // and path-arc counts must equal the recomputed ones, with submitted and indexed names
        // both equal to the canonical name count. Its topology sizes and search counters must stay
        // within the limits, and all eight upstream digests must match the plan's own.
        if (receipt.outcome() != JunctionSignPlanningFailure.NONE
                || receipt.routeRevision() != routeRevision
                || receipt.issuedSigns() != signs.size()
                || receipt.renderedTargets() != targetCount
                || receipt.submittedNames() != namedDestinations.size()
                || receipt.namesIndexed() != namedDestinations.size()
                || receipt.pathArcs() != arcTotal
                || receipt.submittedNames() > limits.maxNamedDestinations()
                || receipt.topologyNodesAvailable() > limits.maxTopologyNodes()
                || receipt.topologyArcsAvailable() > limits.maxTopologyArcs()
                || receipt.topologyRoutesAvailable() > limits.maxTopologyRoutes()
                || receipt.queuePops() > limits.maxTotalQueuePops()
                || receipt.queuePushes() > limits.maxTotalQueuePushes()
                || receipt.arcExaminations() > limits.maxTotalArcExaminations()
                || receipt.relaxations() > limits.maxTotalRelaxations()
                || receipt.workUnits() > limits.maxWorkUnits()
                || !receipt.graphRootSha256().equals(graphRootSha256)
                || !receipt.engineeringRootSha256().equals(engineeringRootSha256)
                || !receipt.alignmentRootSha256().equals(alignmentRootSha256)
                || !receipt.junctionRoutingTopologyRootSha256()
                        .equals(junctionRoutingTopologyRootSha256)
                || !receipt.roadFunctionPlanRootSha256().equals(roadFunctionPlanRootSha256)
                || !receipt.roadFunctionSignBindingSetRootSha256()
                        .equals(roadFunctionSignBindingSetRootSha256)
                || !receipt.nameSetRootSha256().equals(nameSetRootSha256)
                || !receipt.limitsRootSha256().equals(limitsRootSha256)) {
            throw new IllegalArgumentException("v2 sign receipt binding mismatch");
        }
        // The root is computed last because it hashes fields and the receipt root that are settled
        // only after every check has passed.
        this.rootSha256 = calculateRoot();
    }

    /**
     * Copies the candidate signs first, so a null collection or a null element fails before the
     * constructor runs.
     */
    static TopologyBoundSignPlan issue(IssueProof proof,
                                       JunctionRoadFunctionSignBindingSet bindingSet,
                                       Collection<NamedDestination> names,
                                       JunctionSignPlanningLimits limits,
                                       Collection<TopologyBoundPlannedSign> candidateSigns,
                                       JunctionSignPlanningReceipt receipt) {
        return new TopologyBoundSignPlan(proof, bindingSet, names, limits,
                List.copyOf(Objects.requireNonNull(candidateSigns, "signs")), receipt);
    }

    public int formatVersion() { return FORMAT_VERSION; }
    public long routeRevision() { return routeRevision; }
    public String graphRootSha256() { return graphRootSha256; }
    public String engineeringRootSha256() { return engineeringRootSha256; }
    public String alignmentRootSha256() { return alignmentRootSha256; }
    public String junctionRoutingTopologyRootSha256() { return junctionRoutingTopologyRootSha256; }
    public String roadFunctionPlanRootSha256() { return roadFunctionPlanRootSha256; }
    public String roadFunctionSignBindingSetRootSha256() {
        return roadFunctionSignBindingSetRootSha256;
    }
    public String nameSetRootSha256() { return nameSetRootSha256; }
    public String limitsRootSha256() { return limitsRootSha256; }
    public List<NamedDestination> namedDestinations() { return namedDestinations; }
    public List<TopologyBoundPlannedSign> signs() { return signs; }
    /**
     * A null siteId throws; a site without a sign yields an empty Optional.
     */
    public Optional<TopologyBoundPlannedSign> signAtSite(String siteId) {
        return Optional.ofNullable(signsBySite.get(Objects.requireNonNull(siteId, "siteId")));
    }
    public int targetCount() { return targetCount; }
    public JunctionSignPlanningReceipt receipt() { return receipt; }
    public String rootSha256() { return rootSha256; }
    /**
     * These five queries are constant false: the plan grants no persistence, placement,
     * materialization, world access or chunk loading.
     */
    public boolean persistenceAuthorized() { return false; }
    public boolean physicalPlacementAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }
    public boolean mayAccessWorld() { return false; }
    public boolean mayLoadChunks() { return false; }

    /**
     * Hashes the format version, revision, upstream digests, name count and name-set digest,
     * limits digest, receipt root, sign count and target count. It then hashes each sign root in
     * canonical order. Individual names enter only through the name-set digest.
     */
    private String calculateRoot() {
        var sha = new CanonicalSha256("dtc-road-network:topology-bound-sign-plan:v2")
                .put((long) FORMAT_VERSION).put(routeRevision).put(graphRootSha256)
                .put(engineeringRootSha256).put(alignmentRootSha256)
                .put(junctionRoutingTopologyRootSha256).put(roadFunctionPlanRootSha256)
                .put(roadFunctionSignBindingSetRootSha256).put(nameSetRootSha256)
                .put(namedDestinations.size()).put(limitsRootSha256).put(receipt.rootSha256())
                .put(signs.size()).put(targetCount);
        signs.forEach(sign -> sha.put(sign.rootSha256()));
        return sha.finish();
    }

    /**
     * The sealed permits list fixes the only two proof types the constructor can receive.
     */
    sealed interface IssueProof permits JunctionSignPlanner.PlanIssueProof,
            TopologyBoundSignPlanCodec.CodecIssueProof {}
}

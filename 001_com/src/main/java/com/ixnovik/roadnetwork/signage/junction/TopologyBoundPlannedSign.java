/*
 * Builds one immutable planned sign for a junction site from a road-function sign binding and a
 * list of targets. The constructor copies and checks each binding field, sorts the targets and
 * rejects bad class or mount combinations. It also rejects duplicate destinations, biome text that
 * disagrees with the variant, and a target set that differs from the binding's destination ids.
 * Only after all checks pass does it derive the id digest and then the root digest, which hashes
 * the id, so that order is required. Instances come only from issue, which null-checks and copies
 * the target list. Signs sort by dimension, site and id, but equality and hashing use the root
 * digest alone.
 */
package com.ixnovik.roadnetwork.signage.junction;

import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.routing.RoadFunction;
import com.ixnovik.roadnetwork.routing.RoadFunctionDirection;
import com.ixnovik.roadnetwork.signage.SignMount;
import com.ixnovik.roadnetwork.signage.function.DirectionalSignVariant;
import com.ixnovik.roadnetwork.signage.junction.function.JunctionRoadFunctionSignBinding;
import com.ixnovik.roadnetwork.signage.placement.PhysicalSignPurpose;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/** Immutable topology-bound sign plan for one physical junction site. */
public final class TopologyBoundPlannedSign implements Comparable<TopologyBoundPlannedSign> {
    /**
     * Sorts by dimension, then site, then id. Because id is a digest over every field and target,
     * two signs with the same dimension and site still get a fixed relative order.
     */
    public static final Comparator<TopologyBoundPlannedSign> CANONICAL_ORDER =
            Comparator.comparing(TopologyBoundPlannedSign::dimension)
                    .thenComparing(TopologyBoundPlannedSign::siteId)
                    .thenComparing(TopologyBoundPlannedSign::id);

    private final String id, siteId, dimension, junctionRoutingNodeId, approachArcId, routeId,
            roadFunctionSignBindingRootSha256, rootSha256;
    private final RoadFunction function;
    private final RoadFunctionDirection direction;
    private final RoadClass requestedRoadClass, effectiveRoadClass;
    private final SignMount mount;
    private final PhysicalSignPurpose purpose;
    private final DirectionalSignVariant variant;
    private final List<JunctionSignTarget> targets;

    private TopologyBoundPlannedSign(String dimension,
                                     JunctionRoadFunctionSignBinding binding,
                                     List<JunctionSignTarget> targets) {
        this.siteId = JunctionSignText.requireSiteId(binding.siteId());
        this.dimension = JunctionSignText.requireDimension(dimension);
        this.junctionRoutingNodeId = JunctionSignText.requireRoot(
                binding.junctionRoutingNodeId(), "junctionRoutingNodeId");
        this.approachArcId = JunctionSignText.requireRoot(binding.approachArcId(), "approachArcId");
        this.routeId = JunctionSignText.requireRoot(binding.routeId(), "routeId");
        this.function = Objects.requireNonNull(binding.function(), "function");
        this.direction = Objects.requireNonNull(binding.direction(), "direction");
        this.requestedRoadClass = Objects.requireNonNull(binding.requestedRoadClass(), "requestedRoadClass");
        this.effectiveRoadClass = Objects.requireNonNull(binding.effectiveRoadClass(), "effectiveRoadClass");
        this.mount = Objects.requireNonNull(binding.mount(), "mount");
        this.purpose = Objects.requireNonNull(binding.purpose(), "purpose");
        this.variant = Objects.requireNonNull(binding.variant(), "variant");
        this.roadFunctionSignBindingRootSha256 = JunctionSignText.requireRoot(
                binding.rootSha256(), "roadFunctionSignBindingRootSha256");
        // Sorting by the targets' natural order makes both digests independent of the order the
        // caller supplied. The resulting list is unmodifiable, so targets() can hand it out
        // directly.
        this.targets = targets.stream().sorted().toList();
        // The check runs on the sorted copy; an empty list is rejected before any class or
        // destination checks.
        if (this.targets.isEmpty()) throw new IllegalArgumentException("topology-bound sign has no targets");
        // Neither class may be NONE, and the function must support the effective class. An
        // overhead gantry is allowed only when the effective class is MAIN; for example,
        // OVERHEAD_GANTRY with any other effective class throws.
        if (effectiveRoadClass == RoadClass.NONE || requestedRoadClass == RoadClass.NONE
                || !function.supports(effectiveRoadClass)
                || (mount == SignMount.OVERHEAD_GANTRY && effectiveRoadClass != RoadClass.MAIN)) {
            throw new IllegalArgumentException("invalid topology-bound sign class");
        }

        // Collects each target's destination node id; it serves both the duplicate check in the
        // loop and the final comparison with the binding.
        Set<String> destinationIds = new HashSet<>();
        for (JunctionSignTarget target : this.targets) {
            // Set.add returns false for an id already seen, so two targets to the same destination
            // fail here.
            if (!destinationIds.add(target.destinationNodeId())) {
                throw new IllegalArgumentException("duplicate topology-bound sign target");
            }
            // Biome text must be present exactly when the variant is DESTINATION_BIOME. A biome
            // variant with a target lacking biome text fails, and so does any other variant with a
            // target carrying it.
            boolean expectedBiome = variant == DirectionalSignVariant.DESTINATION_BIOME;
            if (target.biomeDisplayName().isPresent() != expectedBiome) {
                throw new IllegalArgumentException("invalid topology-bound sign biome text");
            }
        }
        // The binding's ids are compared as a set, so their order does not matter and repeats in
        // the binding's list collapse. Every binding destination needs a target and no target may
        // point elsewhere.
        if (!destinationIds.equals(new HashSet<>(binding.destinationNodeIds()))) {
            throw new IllegalArgumentException("topology-bound sign target mismatch");
        }
        // The id is assigned before the root because calculateRoot hashes id; swapping these lines
        // would hash a null id.
        this.id = calculateId();
        this.rootSha256 = calculateRoot();
    }

    /**
     * This is the only way to build a sign. List.copyOf takes a snapshot and rejects null
     * elements, so later changes to the caller's list cannot reach the sign.
     */
    static TopologyBoundPlannedSign issue(String dimension,
                                          JunctionRoadFunctionSignBinding binding,
                                          List<JunctionSignTarget> targets) {
        return new TopologyBoundPlannedSign(dimension, Objects.requireNonNull(binding, "binding"),
                List.copyOf(Objects.requireNonNull(targets, "targets")));
    }

    public String id() { return id; }
    public String siteId() { return siteId; }
    public String dimension() { return dimension; }
    public String junctionRoutingNodeId() { return junctionRoutingNodeId; }
    public String approachArcId() { return approachArcId; }
    public String routeId() { return routeId; }
    public RoadFunction function() { return function; }
    public RoadFunctionDirection direction() { return direction; }
    public RoadClass requestedRoadClass() { return requestedRoadClass; }
    public RoadClass effectiveRoadClass() { return effectiveRoadClass; }
    public SignMount mount() { return mount; }
    public PhysicalSignPurpose purpose() { return purpose; }
    public DirectionalSignVariant variant() { return variant; }
    public String roadFunctionSignBindingRootSha256() { return roadFunctionSignBindingRootSha256; }
    public List<JunctionSignTarget> targets() { return targets; }
    public String rootSha256() { return rootSha256; }
    /**
     * Always false: a planned sign grants no physical placement, materialization or persistence.
     */
    public boolean physicalPlacementAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }
    public boolean persistenceAuthorized() { return false; }

    @Override public int compareTo(TopologyBoundPlannedSign other) {
        return CANONICAL_ORDER.compare(this, other);
    }
    /**
     * Equality rests only on the root digest, which covers every field and target, and hashCode
     * matches it. compareTo orders by dimension, site and id instead.
     */
    @Override public boolean equals(Object object) {
        return object instanceof TopologyBoundPlannedSign other && rootSha256.equals(other.rootSha256);
    }
    @Override public int hashCode() { return rootSha256.hashCode(); }

    /**
     * Hashes every scalar field under the id label, with enums by name, then the target count,
     * then each target root in sorted order. The count ahead of the roots fixes where the list
     * ends.
     */
    private String calculateId() {
        var sha = new CanonicalSha256("dtc-road-network:topology-bound-planned-sign-id:v2")
                .put(siteId).put(dimension).put(junctionRoutingNodeId).put(approachArcId).put(routeId)
                .put(function.name()).put(direction.name()).put(requestedRoadClass.name())
                .put(effectiveRoadClass.name()).put(mount.name()).put(purpose.name())
                .put(variant.name()).put(roadFunctionSignBindingRootSha256).put(targets.size());
        targets.forEach(target -> sha.put(target.rootSha256()));
        return sha.finish();
    }

    /**
     * Hashes the same fields as calculateId, plus the id itself, under a different label, so the
     * id and root of one sign never share a hash input.
     */
    private String calculateRoot() {
        var targetRoots = new ArrayList<String>(targets.size());
        targets.forEach(target -> targetRoots.add(target.rootSha256()));
        var sha = new CanonicalSha256("dtc-road-network:topology-bound-planned-sign:v2")
                .put(id).put(siteId).put(dimension).put(junctionRoutingNodeId).put(approachArcId)
                .put(routeId).put(function.name()).put(direction.name()).put(requestedRoadClass.name())
                .put(effectiveRoadClass.name()).put(mount.name()).put(purpose.name())
                .put(variant.name()).put(roadFunctionSignBindingRootSha256).put(targetRoots.size());
        targetRoots.forEach(sha::put);
        return sha.finish();
    }
}

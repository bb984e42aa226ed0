/*
 * Pairs one topology-bound planned sign with its geometry PlannedSign and refuses the pair unless
 * they agree field by field. The fields are site, dimension, junction node, approach arc versus
 * edge, road class, mount and every target in order. The root hash combines the logical sign's
 * root with the geometry sign's canonical token. Entries order by site id alone, which the
 * projection uses to sort them.
 */
package com.ixnovik.roadnetwork.signage.junction.physical;

import com.ixnovik.roadnetwork.signage.PlannedSign;
import com.ixnovik.roadnetwork.signage.SignTarget;
import com.ixnovik.roadnetwork.signage.junction.JunctionSignTarget;
import com.ixnovik.roadnetwork.signage.junction.TopologyBoundPlannedSign;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

public final class TopologyBoundPhysicalSignProjectionEntry
        implements Comparable<TopologyBoundPhysicalSignProjectionEntry> {
    private final TopologyBoundPlannedSign topologySign;
    private final PlannedSign geometrySign;
    private final String rootSha256;

    /**
     * Package-private, so only code in this package creates entries.
     */
    TopologyBoundPhysicalSignProjectionEntry(
            TopologyBoundPlannedSign topologySign,
            PlannedSign geometrySign
    ) {
        this.topologySign = Objects.requireNonNull(topologySign, "topologySign");
        this.geometrySign = Objects.requireNonNull(geometrySign, "geometrySign");
        // Road class and mount are compared with !=, that is, by identity. The equal target counts
        // checked here keep the indexed reads below in range.
        if (!topologySign.siteId().equals(geometrySign.siteId())
                || !topologySign.dimension().equals(geometrySign.dimension())
                || !topologySign.junctionRoutingNodeId()
                .equals(geometrySign.junctionNodeId())
                || !topologySign.approachArcId().equals(geometrySign.approachEdgeId())
                || topologySign.effectiveRoadClass() != geometrySign.roadClass()
                || topologySign.mount() != geometrySign.mount()
                || topologySign.targets().size() != geometrySign.targets().size()) {
            throw new IllegalArgumentException("TOPOLOGY_BOUND_PHYSICAL_SIGN_PROJECTION_MISMATCH");
        }
        // Targets are compared index by index, so the same targets in a different order are
        // refused.
        for (int i = 0; i < topologySign.targets().size(); i++) {
            JunctionSignTarget logical = topologySign.targets().get(i);
            SignTarget physical = geometrySign.targets().get(i);
            if (!logical.destinationNodeId().equals(physical.destinationNodeId())
                    || !logical.destinationDisplayName().equals(
                            physical.destinationDisplayName()
                    )
                    || !logical.biomeDisplayName().equals(physical.biomeDisplayName())
                    || logical.distanceBlocks() != physical.distanceBlocks()
                    || logical.arrow() != physical.arrow()
                    || !logical.nextArcId().equals(physical.nextEdgeId())
                    || !logical.pathRootSha256().equals(physical.pathDigest())) {
                throw new IllegalArgumentException(
                        "TOPOLOGY_BOUND_PHYSICAL_SIGN_TARGET_PROJECTION_MISMATCH"
                );
            }
        }
        rootSha256 = new CanonicalSha256(
                "dtc-road-network:topology-bound-physical-sign-projection-entry:v1")
                .put(topologySign.rootSha256())
                .put(geometrySign.canonicalToken())
                .finish();
    }

    public String siteId() {
        return topologySign.siteId();
    }

    public TopologyBoundPlannedSign topologySign() {
        return topologySign;
    }

    public PlannedSign geometrySign() {
        return geometrySign;
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * Entries at the same site compare equal; the projection refuses such duplicates itself.
     */
    @Override
    public int compareTo(TopologyBoundPhysicalSignProjectionEntry entry) {
        return siteId().compareTo(entry.siteId());
    }
}

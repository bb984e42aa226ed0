/*
 * Holds five block distances that set how far physical-evidence demand reaches around bridges and
 * tunnels. The compact constructor checks each distance against its own floor and ceiling.
 * defaults() supplies a fixed valid set. rootSha256 digests the policy version, the pier depth,
 * the ceilings and the chosen distances, so any of them changing yields a different digest.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Typed, versioned purpose distances for physical evidence demand. */
public record PhysicalEvidencePolicy(
        int bridgeFlowDepthBlocks,
        int tunnelSideMassBlocks,
        int tunnelCoverBlocks,
        int tunnelFluidHaloBlocks,
        int tunnelPortalAccessBlocks) {

    public static final int POLICY_VERSION = 1;
    /**
     * Doubles as the lower bound of bridgeFlowDepthBlocks, so bridge flow depth is never shallower
     * than this.
     */
    public static final int PIER_BEARING_DEPTH_BLOCKS = 1;
    public static final int HARD_MAX_BRIDGE_FLOW_DEPTH_BLOCKS = 64;
    public static final int HARD_MAX_TUNNEL_SIDE_MASS_BLOCKS = 8;
    public static final int HARD_MAX_TUNNEL_COVER_BLOCKS = 16;
    public static final int HARD_MAX_TUNNEL_FLUID_HALO_BLOCKS = 8;
    public static final int HARD_MAX_TUNNEL_PORTAL_ACCESS_BLOCKS = 12;

    /**
     * Floors differ: tunnelCoverBlocks needs at least 2, the other tunnel fields at least 1; e.g.
     * cover 1 or portal access 13 throws.
     */
    public PhysicalEvidencePolicy {
        if (bridgeFlowDepthBlocks < PIER_BEARING_DEPTH_BLOCKS
                || bridgeFlowDepthBlocks > HARD_MAX_BRIDGE_FLOW_DEPTH_BLOCKS
                || tunnelSideMassBlocks < 1
                || tunnelSideMassBlocks > HARD_MAX_TUNNEL_SIDE_MASS_BLOCKS
                || tunnelCoverBlocks < 2
                || tunnelCoverBlocks > HARD_MAX_TUNNEL_COVER_BLOCKS
                || tunnelFluidHaloBlocks < 1
                || tunnelFluidHaloBlocks > HARD_MAX_TUNNEL_FLUID_HALO_BLOCKS
                || tunnelPortalAccessBlocks < 1
                || tunnelPortalAccessBlocks > HARD_MAX_TUNNEL_PORTAL_ACCESS_BLOCKS) {
            throw new IllegalArgumentException("PHYSICAL_EVIDENCE_POLICY_OUT_OF_RANGE");
        }
    }

    /**
     * Arguments follow component order: flow depth 8 (range 1 to 64), side mass 2 (1 to 8), cover
     * 5 (2 to 16), fluid halo 1 (1 to 8), portal access 4 (1 to 12).
     */
    public static PhysicalEvidencePolicy defaults() {
        return new PhysicalEvidencePolicy(8, 2, 5, 1, 4);
    }

    /**
     * Puts the version, the pier depth, the five ceilings, then the five fields in declaration
     * order; changing that order alters the digest.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:physical-evidence-policy:v1")
                .put((long) POLICY_VERSION)
                .put((long) PIER_BEARING_DEPTH_BLOCKS)
                .put((long) HARD_MAX_BRIDGE_FLOW_DEPTH_BLOCKS)
                .put((long) HARD_MAX_TUNNEL_SIDE_MASS_BLOCKS)
                .put((long) HARD_MAX_TUNNEL_COVER_BLOCKS)
                .put((long) HARD_MAX_TUNNEL_FLUID_HALO_BLOCKS)
                .put((long) HARD_MAX_TUNNEL_PORTAL_ACCESS_BLOCKS)
                .put(bridgeFlowDepthBlocks)
                .put(tunnelSideMassBlocks)
                .put(tunnelCoverBlocks)
                .put(tunnelFluidHaloBlocks)
                .put(tunnelPortalAccessBlocks)
                .finish();
    }
}

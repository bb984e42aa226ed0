/*
 * Holds the checked hard budgets for gateway-backbone planning and a digest that identifies them.
 * The compact constructor rejects any budget below one or above its fixed hard cap, so every
 * instance lies inside the caps. defaults() builds the largest allowed set with a 16-block stub
 * length. rootSha256() folds the version and every budget into one SHA-256 string, so budget sets
 * that differ in any field get different digests.
 */
package com.ixnovik.roadnetwork.gateway.backbone;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Positive hard budgets for the gateway-backbone planning boundary. */
public record GatewayBackboneLimits(int stubLengthBlocks, int maxGatewayPublications,
                                    int maxGatewayEndpoints, int maxOtherNodes,
                                    int maxFinalNodes, int maxFinalEdges,
                                    int maxFinalDegree, long maxWorkUnits) {
    /**
     * Hashed first by rootSha256(), so changing it changes the digest even when every budget stays
     * the same.
     */
    public static final int BUDGET_VERSION = 1;
    public static final int DEFAULT_STUB_LENGTH_BLOCKS = 16;
    public static final int MIN_STUB_LENGTH_BLOCKS = 1;
    public static final int HARD_MAX_STUB_LENGTH_BLOCKS = 64;
    public static final int HARD_MAX_GATEWAY_PUBLICATIONS = 1 << 14;
    public static final int HARD_MAX_GATEWAY_ENDPOINTS = 1 << 15;
    public static final int HARD_MAX_OTHER_NODES = 1 << 16;
    public static final int HARD_MAX_FINAL_NODES = 1 << 16;
    public static final int HARD_MAX_FINAL_EDGES = 1 << 18;
    public static final int HARD_MAX_FINAL_DEGREE = 16;
    /**
     * Caps the work-unit budget at 1,048,576; it is a long because maxWorkUnits is a long.
     */
    public static final long HARD_MAX_WORK_UNITS = 1L << 20;

    public GatewayBackboneLimits {
        // Stub length is checked against its own minimum constant rather than through require().
        // Because that minimum is 1, the accepted range of 1 to 64 follows the same rule as the
        // other budgets.
        if (stubLengthBlocks < MIN_STUB_LENGTH_BLOCKS
                || stubLengthBlocks > HARD_MAX_STUB_LENGTH_BLOCKS) {
            throw new IllegalArgumentException("invalid stubLengthBlocks");
        }
        require(maxGatewayPublications, HARD_MAX_GATEWAY_PUBLICATIONS,
                "maxGatewayPublications");
        require(maxGatewayEndpoints, HARD_MAX_GATEWAY_ENDPOINTS,
                "maxGatewayEndpoints");
        require(maxOtherNodes, HARD_MAX_OTHER_NODES, "maxOtherNodes");
        require(maxFinalNodes, HARD_MAX_FINAL_NODES, "maxFinalNodes");
        require(maxFinalEdges, HARD_MAX_FINAL_EDGES, "maxFinalEdges");
        require(maxFinalDegree, HARD_MAX_FINAL_DEGREE, "maxFinalDegree");
        // Checked by hand because require() only takes int values; 0 and anything above 2^20 are
        // refused.
        if (maxWorkUnits <= 0L || maxWorkUnits > HARD_MAX_WORK_UNITS) {
            throw new IllegalArgumentException("invalid maxWorkUnits");
        }
    }

    public static GatewayBackboneLimits defaults() {
        return new GatewayBackboneLimits(DEFAULT_STUB_LENGTH_BLOCKS,
                HARD_MAX_GATEWAY_PUBLICATIONS, HARD_MAX_GATEWAY_ENDPOINTS,
                HARD_MAX_OTHER_NODES, HARD_MAX_FINAL_NODES,
                HARD_MAX_FINAL_EDGES, HARD_MAX_FINAL_DEGREE,
                HARD_MAX_WORK_UNITS);
    }

    /**
     * Feeds the version, widened to long, and then each budget in declaration order into
     * CanonicalSha256 under a v1 label. Reordering the put calls would change the digest for the
     * same budgets.
     */
    public String rootSha256() {
        return new CanonicalSha256(
                "dtc-road-network:gateway-backbone-budgets:v1")
                .put((long) BUDGET_VERSION).put(stubLengthBlocks)
                .put(maxGatewayPublications).put(maxGatewayEndpoints)
                .put(maxOtherNodes).put(maxFinalNodes).put(maxFinalEdges)
                .put(maxFinalDegree).put(maxWorkUnits).finish();
    }

    /**
     * Accepts 1 through max inclusive and puts the field name in the error. For example,
     * maxFinalDegree 16 passes, while 0 or 17 throws "invalid maxFinalDegree".
     */
    private static void require(int value, int max, String name) {
        if (value <= 0 || value > max) {
            throw new IllegalArgumentException("invalid " + name);
        }
    }
}

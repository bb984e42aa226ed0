/*
 * Caps gateway attachment work with two separate limits, each checked when built, and reduces the
 * pair to a SHA-256 root tagged with a budget version.
 */
package com.ixnovik.roadnetwork.gateway;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/**
 * Work budget for gateway crossing attachment.
 *
 * <p>Gateway work and cell-cross-section work are separately bounded.
 */
public record GatewayRouteAttachmentLimits(
        int maxGateways,
        int maxCrossSectionCells
) {
    public static final int BUDGET_VERSION = 1;
    public static final int HARD_MAX_GATEWAYS = 4096;
    public static final int HARD_MAX_CROSS_SECTION_CELLS = 131072;

    /**
     * Each limit must lie between 1 and its hard maximum; zero, negatives or 4097 gateways throw
     * IllegalArgumentException.
     */
    public GatewayRouteAttachmentLimits {
        require(maxGateways, HARD_MAX_GATEWAYS, "maxGateways");
        require(maxCrossSectionCells, HARD_MAX_CROSS_SECTION_CELLS, "maxCrossSectionCells");
    }

    public static GatewayRouteAttachmentLimits defaults() {
        return new GatewayRouteAttachmentLimits(HARD_MAX_GATEWAYS, HARD_MAX_CROSS_SECTION_CELLS);
    }

    /**
     * The version goes in first as a long, then both limits, so changing either limit changes the
     * root.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:gateway-route-attachment-budgets:v1")
                .put((long) BUDGET_VERSION)
                .put(maxGateways)
                .put(maxCrossSectionCells)
                .finish();
    }

    private static void require(int value, int max, String name) {
        if (value <= 0 || value > max) throw new IllegalArgumentException("invalid " + name);
    }
}

/*
 * Describes one lateral cell of a transition cross-section, checks that its action, use and height
 * agree with each other, and gives it a total order and a canonical hash that sections build on.
 */
package com.ixnovik.roadnetwork.gateway;

import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.Objects;

/** One lateral cross-section cell. */
public record GatewayTransitionCell(
        int longitudinalOrdinal,
        int lateralOffset,
        GatewayTransitionAction action,
        GatewayTransitionUse use,
        RoadPosition surfaceBlock,
        int topHalfY)
        implements Comparable<GatewayTransitionCell> {
    /**
     * Ordering by ordinal and then lateral offset first lets GatewayTransitionSection check
     * lateral contiguity after sorting. The later keys only break ties between cells that share
     * both.
     */
    public static final Comparator<GatewayTransitionCell> CANONICAL_ORDER =
            Comparator.comparingInt(GatewayTransitionCell::longitudinalOrdinal)
                    .thenComparingInt(GatewayTransitionCell::lateralOffset)
                    .thenComparing(GatewayTransitionCell::surfaceBlock, RoadPosition.CANONICAL_ORDER)
                    .thenComparing(GatewayTransitionCell::action)
                    .thenComparing(GatewayTransitionCell::use)
                    .thenComparingInt(GatewayTransitionCell::topHalfY);

    public GatewayTransitionCell {
        Objects.requireNonNull(action, "action");
        Objects.requireNonNull(use, "use");
        Objects.requireNonNull(surfaceBlock, "surfaceBlock");
        // Heights are counted in half-blocks: a surface block at y = 64 allows topHalfY of 129 or
        // 130 and nothing else. Separately, SUPPRESS_GENERIC and use NONE must either both appear
        // or both be absent.
        long normalTopHalfY = Math.addExact(Math.multiplyExact(surfaceBlock.y(), 2L), 1L);
        long slabTopHalfY = Math.addExact(normalTopHalfY, 1L);
        if (longitudinalOrdinal < 0
                || (action == GatewayTransitionAction.SUPPRESS_GENERIC) != (use == GatewayTransitionUse.NONE)
                || topHalfY != normalTopHalfY && topHalfY != slabTopHalfY) {
            throw new IllegalArgumentException("invalid gateway transition cell");
        }
    }

    public boolean active() {
        return action.active();
    }

    /**
     * True for an odd topHalfY, which is the 2y + 1 value; the 2y + 2 value gives false.
     */
    public boolean lowerSlab() {
        return (topHalfY & 1) != 0;
    }

    /**
     * Hashes every component, with the surface position entering through its canonical token.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:gateway-transition-cell:v2")
                .put(longitudinalOrdinal)
                .put(lateralOffset)
                .put(action.name())
                .put(use.name())
                .put(surfaceBlock.canonicalToken())
                .put(topHalfY)
                .finish();
    }

    @Override
    public int compareTo(GatewayTransitionCell other) {
        return CANONICAL_ORDER.compare(this, other);
    }
}

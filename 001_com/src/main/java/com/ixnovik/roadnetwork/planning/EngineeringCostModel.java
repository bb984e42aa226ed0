/*
 * Prices an engineering candidate for a road class as a weighted sum in overflow-checked long
 * arithmetic. The sum covers length, absolute rise, intervention and protected cells, each bridge
 * run's evidence crossing length, each tunnel run's covered segment length, and a flat class cost.
 * All weights are fixed at construction and cannot be negative.
 */
package com.ixnovik.roadnetwork.planning;

import com.ixnovik.roadnetwork.model.RoadClass;

public record EngineeringCostModel(
        long lengthWeight,
        long riseWeight,
        long bridgeWeight,
        long tunnelWeight,
        long interventionWeight,
        long protectionWeight,
        long mainClassCost,
        long secondaryClassCost,
        long trailClassCost) {
    public EngineeringCostModel {
        if (lengthWeight < 0
                || riseWeight < 0
                || bridgeWeight < 0
                || tunnelWeight < 0
                || interventionWeight < 0
                || protectionWeight < 0
                || mainClassCost < 0
                || secondaryClassCost < 0
                || trailClassCost < 0) {
            throw new IllegalArgumentException("cost weights cannot be negative");
        }
    }

    /**
     * Example: length 100 at weight 2, rise -5 at weight 3, one bridge crossing 10 at weight 4,
     * other weights 0, and MAIN cost 50 give 200 + 15 + 40 + 50 = 305. NONE throws, and any
     * overflow throws ArithmeticException.
     */
    public long cost(EngineeringCandidate candidate, RoadClass roadClass) {
        long result = add(
                add(add(multiply(candidate.lengthBlocks(), lengthWeight),
                        multiply(Math.abs((long) candidate.riseBlocks()), riseWeight)),
                        multiply(candidate.interventionCells(), interventionWeight)),
                        multiply(candidate.protectedCells(), protectionWeight));
        for (EngineeringCrossingRun run : candidate.crossingRuns()) {
            if (run instanceof BridgeRunEvidence bridge) {
                result = add(result, multiply(bridge.evidence().crossingLengthBlocks(), bridgeWeight));
            } else if (run instanceof TunnelRunEvidence) {
                result = add(result, multiply(candidate.coveredLengthBlocks(run), tunnelWeight));
            }
        }
        long classCost = switch (roadClass) {
            case MAIN -> mainClassCost;
            case SECONDARY -> secondaryClassCost;
            case TRAIL -> trailClassCost;
            case NONE -> throw new IllegalArgumentException("NONE has no engineering cost");
        };
        return add(result, classCost);
    }

    private static long add(long left, long right) {
        return Math.addExact(left, right);
    }

    private static long multiply(long left, long right) {
        return Math.multiplyExact(left, right);
    }
}

/*
 * Checks successive y values one call at a time and returns SPACING and WHEELBASE bit flags; each
 * result depends on all earlier calls on the same instance.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import java.util.ArrayDeque;

final class VehicleDenseRampSelection {
    static final int SPACING = 1;
    static final int WHEELBASE = 2;

    private final VehicleGeometryPolicy policy;
    private int previous = Integer.MIN_VALUE;
    private final ArrayDeque<Integer> steps = new ArrayDeque<>();

    VehicleDenseRampSelection(VehicleGeometryPolicy policy) { this.policy = policy; }

    int observe(int y) {
        int flags = 0;
        // Integer.MIN_VALUE marks that there is no earlier value, so the first call never sets
        // SPACING.
        if (previous != Integer.MIN_VALUE && y - previous < policy.minimumHalfStepSpacingBlocks()) {
            flags |= SPACING;
        }
        previous = y;
        // Values at least a wheelbase below y leave the front of the deque; if more than the
        // allowed count remain, WHEELBASE is set.
        while (!steps.isEmpty() && y - steps.peekFirst() >= policy.envelope().wheelbaseBlocks()) {
            steps.removeFirst();
        }
        steps.addLast(y);
        if (steps.size() > policy.maximumHalfStepsPerWheelbase()) flags |= WHEELBASE;
        return flags;
    }
}

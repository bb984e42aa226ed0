/*
 * Signals that a terraced planning attempt was rejected, with a Kind that says whether the layout
 * could not be fitted or a work limit was hit, at either the coarse or the exact level. The
 * message and kind must both be non-null.
 */
package com.ixnovik.cities.city.terrain.v2;

import java.util.Objects;

/** Rejection of a terraced planning attempt, classified by {@link Kind}. */
public final class TerracedPlanningRejectedException
        extends IllegalArgumentException {

    public enum Kind {
        COARSE_LAYOUT_INFEASIBLE,
        EXACT_LAYOUT_INFEASIBLE,
        COARSE_WORK_LIMIT,
        EXACT_WORK_LIMIT
    }

    private final Kind kind;

    public TerracedPlanningRejectedException(Kind kind, String message) {
        // The message is checked inside the super call, since that call must come first.
        super(Objects.requireNonNull(message, "planning rejection detail"));
        this.kind = Objects.requireNonNull(kind, "planning rejection kind");
    }

    public Kind kind() {
        return this.kind;
    }
}

/*
 * Sorts shape kinds into three tiers: the two UNRESOLVED kinds, RESERVATION_ONLY with a settled
 * disposition but no exact form, and the three fully resolved kinds.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.shape;

public enum ViewpointPhysicalShapeKind {
    FULL_CUBE,
    ASCENDING_STAIR,
    GUARD_BARRIER,
    RESERVATION_ONLY,
    UNRESOLVED_PEDESTRIAN_RAMP,
    UNRESOLVED_MERGE;

    public boolean dispositionResolved() {
        return this != UNRESOLVED_PEDESTRIAN_RAMP && this != UNRESOLVED_MERGE;
    }

    /**
     * Only FULL_CUBE, ASCENDING_STAIR and GUARD_BARRIER return true.
     */
    public boolean exactFormResolved() {
        return dispositionResolved() && this != RESERVATION_ONLY;
    }

    public boolean reservationOnly() {
        return this == RESERVATION_ONLY;
    }

    public boolean guardBarrier() {
        return this == GUARD_BARRIER;
    }

    public boolean unresolved() {
        return !dispositionResolved();
    }
}

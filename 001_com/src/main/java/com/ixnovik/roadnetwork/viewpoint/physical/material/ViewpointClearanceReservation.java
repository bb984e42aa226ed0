/*
 * Describes a clearance-only shape as a constant reservation that carries no material and asks for
 * no block write. Only one instance exists, so every query returns a fixed answer. The root hash
 * is computed once, when the class loads, from a domain tag, the reservation-only shape kind and a
 * false flag.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.material;

import com.ixnovik.roadnetwork.materialization.MaterialRole;
import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.ixnovik.roadnetwork.viewpoint.physical.shape.ViewpointPhysicalShapeKind;

import java.util.Optional;

/**
 * An explicit no-material disposition for a clearance-only physical shape.
 * It is not AIR and requests no write.
 */
public final class ViewpointClearanceReservation implements ViewpointMaterialDisposition {

    private static final ViewpointClearanceReservation INSTANCE =
            new ViewpointClearanceReservation();

    /**
     * Hashed once at class initialization; changing the tag, the kind name or the flag changes
     * this root for every caller.
     */
    private static final String ROOT =
            new CanonicalSha256("dtc-road-network:viewpoint-clearance-reservation:v1")
                    .put(ViewpointPhysicalShapeKind.RESERVATION_ONLY.name())
                    .put(false)
                    .finish();

    /**
     * Private so that INSTANCE stays the only value.
     */
    private ViewpointClearanceReservation() {
    }

    /** Returns the canonical shared reservation value. */
    public static ViewpointClearanceReservation instance() {
        return INSTANCE;
    }

    @Override
    public ViewpointPhysicalShapeKind shapeKind() {
        return ViewpointPhysicalShapeKind.RESERVATION_ONLY;
    }

    @Override
    public Optional<MaterialRole> materialRole() {
        // Always empty, as the interface requires for reservations.
        return Optional.empty();
    }

    @Override
    public boolean materialCell() {
        return false;
    }

    @Override
    public boolean clearanceReservation() {
        return true;
    }

    @Override
    public boolean exactBlockStateResolved() {
        return false;
    }

    /**
     * Class-specific queries outside the interface; both stay false because a reservation resolves
     * no write at all.
     */
    public boolean airWriteRequested() {
        return false;
    }

    public boolean exactWriteResolved() {
        return false;
    }

    @Override
    public String rootSha256() {
        return ROOT;
    }
}

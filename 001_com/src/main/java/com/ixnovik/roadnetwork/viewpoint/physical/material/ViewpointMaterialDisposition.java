package com.ixnovik.roadnetwork.viewpoint.physical.material;

import com.ixnovik.roadnetwork.materialization.MaterialRole;
import com.ixnovik.roadnetwork.viewpoint.physical.shape.ViewpointPhysicalShapeKind;

import java.util.Optional;

/** Closed neutral disposition: occupied descriptive material or explicit reservation. */
public sealed interface ViewpointMaterialDisposition
        permits ViewpointMaterialCell, ViewpointClearanceReservation {

    /**
     * This must equal the source shape intent's kind in ViewpointMaterialIntent.
     */
    ViewpointPhysicalShapeKind shapeKind();

    /** Present exactly for occupied cells, never for clearance reservations. */
    Optional<MaterialRole> materialRole();

    /**
     * For both permitted types, materialCell and clearanceReservation are always opposite.
     */
    boolean materialCell();

    boolean clearanceReservation();

    /** Every form remains abstract; no exact block state is resolved. */
    boolean exactBlockStateResolved();

    String rootSha256();
}

/*
 * Checks clearance at construction, so every instance meets both the general bounds and the
 * stricter drivable minimum.
 */
package com.ixnovik.roadnetwork.profile;

import java.util.Objects;

public record VehicleConstraints(VehicleAccess access, int clearanceWidth, int clearanceHeight) {
    public VehicleConstraints {
        Objects.requireNonNull(access, "access");
        if (clearanceWidth < 1 || clearanceWidth > 32 || clearanceHeight < 2 || clearanceHeight > 16) {
            throw new IllegalArgumentException("invalid vehicle constraints");
        }
        // Drivable access raises the floors: width 2 with height 5 clears the general bounds but
        // is rejected here.
        if (access == VehicleAccess.DRIVABLE && (clearanceWidth < 3 || clearanceHeight < 4)) {
            throw new IllegalArgumentException("drivable clearance is below the hard minimum");
        }
    }
}

/*
 * Captures a driveability result for one corridor and travel direction as plain counts and roots,
 * then folds them into one versioned root inside the constructor. The constructor is
 * package-private, so proofs are only created from this package. A missing turn profile is
 * recorded as zero turns with a fixed marker root, so every proof carries a well-formed turn root.
 * The accessors return the captured values, and the three authorization flags are constant false.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/// Certified summary of bounded directional driveability. The proof deliberately
/// leaves runtime materialization, envelope evaluation, and runtime shape
/// authentication unauthorized.
public final class VerifiedVehicleDriveabilityProof {
    /**
     * A fixed marker root stands for "no turn profile", hashed under its own tag so it cannot be
     * mistaken for any real profile's root.
     */
    private static final String NO_TURN_PROFILE_ROOT = new CanonicalSha256(
            "dtc-road-network:no-vehicle-turn-profile:v1").put(false).finish();

    private final String corridorId;
    private final VehicleTravelDirection direction;
    private final int turnCount;
    private final String turnProfileRootSha256;
    private final int stationCount;
    private final int claimCount;
    private final int minimumTopHalfY;
    private final int maximumTopHalfY;
    private final String corridorRootSha256;
    private final String referenceRootSha256;
    private final String policyRootSha256;
    private final VehicleDriveabilityLimits limits;
    private final String limitsRootSha256;
    private final String sourceCompilationRootSha256;
    private final boolean sourcePlanBound;
    private final VehicleDriveabilityReceipt receipt;
    private final String rootSha256;

    VerifiedVehicleDriveabilityProof(
            PreparedVehicleCorridor corridor,
            VehicleDriveabilityReference reference,
            VehicleGeometryPolicy policy,
            VehicleDriveabilityLimits limits,
            VehicleTravelDirection direction,
            VerifiedVehicleTurnProfile turnProfile,
            int minimumTopHalfY,
            int maximumTopHalfY,
            VehicleDriveabilityReceipt receipt,
            String sourceCompilationRootSha256,
            boolean sourcePlanBound) {
        // From corridor and reference only scalars and roots are kept, not the objects. The limits
        // object is the exception and is retained next to its root.
        corridorId = corridor.corridorId();
        this.direction = direction;
        // A null turn profile yields a turn count of 0 and the marker root.
        this.turnCount = turnProfile == null ? 0 : turnProfile.turnCount();
        this.turnProfileRootSha256 = turnProfile == null ? NO_TURN_PROFILE_ROOT : turnProfile.rootSha256();
        stationCount = corridor.stationCount();
        claimCount = corridor.claimCount();
        this.minimumTopHalfY = minimumTopHalfY;
        this.maximumTopHalfY = maximumTopHalfY;
        corridorRootSha256 = corridor.rootSha256();
        referenceRootSha256 = reference.rootSha256();
        policyRootSha256 = policy.rootSha256();
        this.limits = limits;
        limitsRootSha256 = limits.rootSha256();
        // The source compilation root is the one argument format-checked here. A malformed value
        // throws before any hash is computed.
        if (!CanonicalSha256.isSha256(sourceCompilationRootSha256)) {
            throw new IllegalArgumentException("invalid source compilation root");
        }
        this.sourceCompilationRootSha256 = sourceCompilationRootSha256;
        this.sourcePlanBound = sourcePlanBound;
        this.receipt = receipt;
        // The field order and the v3 tag define the proof root, so reordering any put changes
        // every root. The receipt enters through its own root, and a trailing false ends the
        // sequence.
        rootSha256 = new CanonicalSha256("dtc-road-network:verified-vehicle-driveability-proof:v3")
                .put(corridorId)
                .put(direction.name())
                .put(stationCount)
                .put(claimCount)
                .put(minimumTopHalfY)
                .put(maximumTopHalfY)
                .put(corridorRootSha256)
                .put(referenceRootSha256)
                .put(policyRootSha256)
                .put(limitsRootSha256)
                .put(turnCount)
                .put(turnProfileRootSha256)
                .put(sourceCompilationRootSha256)
                .put(sourcePlanBound)
                .put(receipt.rootSha256())
                .put(false)
                .finish();
    }

    public String corridorId() {
        return corridorId;
    }

    public VehicleTravelDirection direction() {
        return direction;
    }

    public int turnCount() {
        return turnCount;
    }

    public String turnProfileRootSha256() {
        return turnProfileRootSha256;
    }

    public int stationCount() {
        return stationCount;
    }

    public int claimCount() {
        return claimCount;
    }

    public int minimumTopHalfY() {
        return minimumTopHalfY;
    }

    public int maximumTopHalfY() {
        return maximumTopHalfY;
    }

    public String corridorRootSha256() {
        return corridorRootSha256;
    }

    public String referenceRootSha256() {
        return referenceRootSha256;
    }

    public String policyRootSha256() {
        return policyRootSha256;
    }

    public String limitsRootSha256() {
        return limitsRootSha256;
    }

    public String sourceCompilationRootSha256() {
        return sourceCompilationRootSha256;
    }

    public boolean sourcePlanBound() {
        return sourcePlanBound;
    }

    public VehicleDriveabilityReceipt receipt() {
        return receipt;
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * Package-private access to the retained limits object, whose root is already exposed
     * publicly.
     */
    VehicleDriveabilityLimits sourceLimits() {
        return limits;
    }

    /**
     * Always false: a proof never authorizes materialization.
     */
    public boolean materializationAuthorized() {
        return false;
    }

    /**
     * Always false: no complete runtime envelope check is recorded here.
     */
    public boolean completeRuntimeVehicleEnvelopeVerified() {
        return false;
    }

    public boolean runtimeShapeAuthenticated() {
        return false;
    }
}

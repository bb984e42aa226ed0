/*
 * Holds the decoded evidence of one reopen beside the verified base bundle, its commit address and
 * the certificate root digest. That evidence is the route surface, physical structure plan,
 * vehicle corridors, turn profiles, driveability and complete demand. The package-private
 * constructor is the one gate: it checks each part for null, checks the root's digest form and the
 * route surface byte length, and binds the vehicle geometry authorization to the same base bundle
 * and root. After construction the fields never change, the accessors return the stored parts, and
 * every authority predicate answers false.
 */
package com.ixnovik.roadnetwork.persistence;

import com.ixnovik.roadnetwork.materialization.DecodedRouteSurfaceBundle;
import com.ixnovik.roadnetwork.materialization.vehicle.DecodedVehicleCorridorSetIndex;
import com.ixnovik.roadnetwork.materialization.vehicle.DecodedVehicleDriveabilitySet;
import com.ixnovik.roadnetwork.materialization.vehicle.DecodedVehicleTurnProfileSet;
import com.ixnovik.roadnetwork.structure.physical.DecodedPhysicalStructurePlanIndex;
import com.ixnovik.roadnetwork.structure.physical.evidence.DecodedCompleteNativeEvidenceDemand;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;
import java.util.Optional;

/**
 * Fully decoded native evidence reopened from a verified road plan bundle.  It
 * grants no world, publication, persistence or materialization authority.
 */
public final class ReopenedNativeEvidenceBundle {
    private final VerifiedRoadPlanBundle baseBundle;
    private final NativeEvidenceCommitAddress address;
    private final String certificateRootSha256; private final long verifiedRouteSurfaceBytes;
    private final DecodedRouteSurfaceBundle routeSurface;
    private final DecodedPhysicalStructurePlanIndex physicalPlan;
    private final DecodedVehicleCorridorSetIndex corridors;
    private final DecodedVehicleTurnProfileSet turns;
    private final DecodedVehicleDriveabilitySet driveability;
    private final DecodedCompleteNativeEvidenceDemand completeDemand;
    private final Optional<NativeVehicleGeometryAuthorization> vehicleGeometryAuthorization;

    /**
     * Only code in this package can call this; a failed check throws NullPointerException naming
     * the field, or IllegalArgumentException with a fixed code, and no partly built object
     * escapes.
     */
    ReopenedNativeEvidenceBundle(VerifiedRoadPlanBundle baseBundle, NativeEvidenceCommitAddress address,
            String certificateRootSha256, long verifiedRouteSurfaceBytes, DecodedRouteSurfaceBundle routeSurface,
            DecodedPhysicalStructurePlanIndex physicalPlan, DecodedVehicleCorridorSetIndex corridors,
            DecodedVehicleTurnProfileSet turns, DecodedVehicleDriveabilitySet driveability,
            DecodedCompleteNativeEvidenceDemand completeDemand,
            Optional<NativeVehicleGeometryAuthorization> vehicleGeometryAuthorization) {
        this.baseBundle = Objects.requireNonNull(baseBundle, "baseBundle");
        this.address = Objects.requireNonNull(address, "address");
        this.certificateRootSha256 = Objects.requireNonNull(certificateRootSha256, "certificateRootSha256");
        // The root has to pass the digest format check here because it is used below as the key
        // the authorization must have been issued for.
        if (!CanonicalSha256.isSha256(this.certificateRootSha256))
            throw new IllegalArgumentException("INVALID_REOPENED_NATIVE_CERTIFICATE_ROOT");
        // The accepted range is 1 through 64 × 1024 × 1024 = 67,108,864 bytes inclusive; both 0
        // and 67,108,865 throw INVALID_VERIFIED_ROUTE_SURFACE_LENGTH.
        if (verifiedRouteSurfaceBytes < 1L || verifiedRouteSurfaceBytes > 64L * 1024L * 1024L)
            throw new IllegalArgumentException("INVALID_VERIFIED_ROUTE_SURFACE_LENGTH");
        this.verifiedRouteSurfaceBytes = verifiedRouteSurfaceBytes;
        this.routeSurface = Objects.requireNonNull(routeSurface, "routeSurface");
        this.physicalPlan = Objects.requireNonNull(physicalPlan, "physicalPlan");
        this.corridors = Objects.requireNonNull(corridors, "corridors");
        this.turns = Objects.requireNonNull(turns, "turns");
        this.driveability = Objects.requireNonNull(driveability, "driveability");
        this.completeDemand = Objects.requireNonNull(completeDemand, "completeDemand");
        this.vehicleGeometryAuthorization = Objects.requireNonNull(
                vehicleGeometryAuthorization, "vehicleGeometryAuthorization");
        // An empty Optional is rejected just like a mismatched one, so every constructed instance
        // carries an authorization whose issuedFor returned true for this exact base bundle and
        // certificate root, and the accessor below never returns an empty Optional.
        if (this.vehicleGeometryAuthorization.isEmpty() || !this.vehicleGeometryAuthorization
                .orElseThrow().issuedFor(baseBundle, this.certificateRootSha256))
            throw new IllegalArgumentException(
                    "NATIVE_VEHICLE_GEOMETRY_AUTHORIZATION_BINDING_MISMATCH");
    }

    public VerifiedRoadPlanBundle baseBundle() { return baseBundle; }
    public NativeEvidenceCommitAddress address() { return address; }
    public String certificateRootSha256() { return certificateRootSha256; }
    public long verifiedRouteSurfaceBytes() { return verifiedRouteSurfaceBytes; }
    public DecodedRouteSurfaceBundle routeSurface() { return routeSurface; }
    public DecodedPhysicalStructurePlanIndex physicalPlan() { return physicalPlan; }
    public DecodedVehicleCorridorSetIndex corridors() { return corridors; }
    public DecodedVehicleTurnProfileSet turns() { return turns; }
    public DecodedVehicleDriveabilitySet driveability() { return driveability; }
    public DecodedCompleteNativeEvidenceDemand completeDemand() { return completeDemand; }
    public Optional<NativeVehicleGeometryAuthorization> vehicleGeometryAuthorization() {
        return vehicleGeometryAuthorization;
    }
    /**
     * From here down, each predicate returns a constant false whatever the decoded contents.
     * Callers therefore get no source, ownership, capture, protection, occupancy, shape,
     * publication, world, persistence or materialization rights from a reopened bundle.
     */
    public boolean sourceAuthenticated() { return false; }
    public boolean citiesOwnershipAuthenticated() { return false; }
    public boolean currentNativeEvidenceCaptured() { return false; }
    public boolean currentProtectionAuthenticated() { return false; }
    public boolean foreignStructureOccupancyAuthenticated() { return false; }
    public boolean runtimeShapeAuthenticated() { return false; }
    public boolean publicationAuthorized() { return false; }
    public boolean worldAccessAuthorized() { return false; }
    /** Reopening the retained bundle never grants chunk access. */
    public boolean mayLoadChunks() { return false; }
    public boolean persistenceAuthorized() { return false; }
    public boolean worldWriteAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }
}

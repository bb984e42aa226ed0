/*
 * Describes a structure's connection point in a form that does not depend on where an instance was
 * placed. It holds the template identity, an entry relative to the footprint, an optional road
 * class, a role and vehicle constraints. The constructor checks that the entry lies on the
 * footprint's outer face and that the vehicle clearance fits it, then fixes a root hash.
 * fromExactProfile derives a template from an already-resolved profile.
 */
package com.ixnovik.roadnetwork.foreign;

import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.profile.StructureConnectionProfile;
import com.ixnovik.roadnetwork.profile.StructureRole;
import com.ixnovik.roadnetwork.profile.VehicleConstraints;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;
import java.util.Optional;

public final class ReusableStructureConnectionTemplate {
    /**
     * Written into both the root hash and the canonical JSON.
     */
    public static final int VERSION = 1;

    private final ReusableStructureTemplateIdentity identity;
    private final RelativeStructureEntry entry;
    private final Optional<RoadClass> explicitRoadClass;
    private final StructureRole role;
    private final VehicleConstraints vehicle;
    private final String rootSha256;

    public ReusableStructureConnectionTemplate(
            ReusableStructureTemplateIdentity identity,
            RelativeStructureEntry entry,
            Optional<RoadClass> explicitRoadClass,
            StructureRole role,
            VehicleConstraints vehicle) {
        this.identity = Objects.requireNonNull(identity, "identity");
        this.entry = Objects.requireNonNull(entry, "entry");
        this.explicitRoadClass = Objects.requireNonNull(explicitRoadClass, "explicitRoadClass");
        this.role = Objects.requireNonNull(role, "role");
        this.vehicle = Objects.requireNonNull(vehicle, "vehicle");
        // Checked first, so the clearance test below measures against an entry already known to
        // lie on the face.
        if (!entry.isExactOutwardFaceOf(identity.footprint())) {
            throw new IllegalArgumentException("TEMPLATE_ENTRY_IS_NOT_OUTWARD_FACE");
        }
        // Clearance width must fit the entry width, and clearance height stacked on the entry's y
        // must stay within the footprint height; the long cast keeps that sum from overflowing
        // int. Example: with height 10 and y 3, a clearance of 7 gives 10 and passes, while 8
        // gives 11 and throws.
        if (vehicle.clearanceWidth() > entry.width()
                || (long) entry.y() + vehicle.clearanceHeight() > identity.footprint().height()) {
            throw new IllegalArgumentException("TEMPLATE_CLEARANCE_DOES_NOT_FIT_ENTRY");
        }
        // An absent road class hashes as AUTO, the same text the canonical JSON writes.
        this.rootSha256 = new CanonicalSha256(
                "dtc-road-network:reusable-structure-connection-template:v1")
                .put((long) VERSION)
                .put(identity.rootSha256())
                .put(entry.x()).put(entry.y()).put(entry.z())
                .put(entry.orientation().name()).put(entry.width())
                .put(explicitRoadClass.map(Enum::name).orElse("AUTO"))
                .put(role.name())
                .put(vehicle.access().name())
                .put(vehicle.clearanceWidth()).put(vehicle.clearanceHeight())
                .finish();
    }

    /**
     * The absolute entry is made relative to the profile's bounding box. The profile's cluster and
     * terrain are not carried over, and the constructor's face and clearance checks still apply.
     */
    public static ReusableStructureConnectionTemplate fromExactProfile(
            StructureConnectionProfile profile,
            int pieceCount,
            String normalizedPieceGeometryRootSha256) {
        Objects.requireNonNull(profile, "profile");
        ReusableStructureTemplateIdentity identity = new ReusableStructureTemplateIdentity(
                profile.structureId(), profile.dimension(), profile.footprint(),
                pieceCount, normalizedPieceGeometryRootSha256);
        return new ReusableStructureConnectionTemplate(
                identity,
                RelativeStructureEntry.fromExact(profile.entry(), profile.boundingBox()),
                profile.explicitRoadClass(),
                profile.role(),
                profile.vehicle());
    }

    public ReusableStructureTemplateIdentity identity() {
        return identity;
    }

    public RelativeStructureEntry entry() {
        return entry;
    }

    public Optional<RoadClass> explicitRoadClass() {
        return explicitRoadClass;
    }

    public StructureRole role() {
        return role;
    }

    public VehicleConstraints vehicle() {
        return vehicle;
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * Fixed false; the template has no terrain field.
     */
    public boolean containsInstanceTerrainFacts() {
        return false;
    }

    public boolean infersBoundingBoxCentreEntrance() {
        return false;
    }
}

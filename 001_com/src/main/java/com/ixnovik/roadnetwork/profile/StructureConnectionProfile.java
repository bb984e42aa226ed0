/*
 * Validates and freezes every part of a foreign-structure connection profile, then derives its
 * canonical JSON and a digest of that JSON once, at construction. The constructor checks the
 * version, nulls, footprint size against the box, entry placement through
 * EntryPoint.isExactOutwardFaceOf and clearance fit, and only then calls
 * ProfileCanonicalJson.encode on itself. Equality and hashing go through the canonical JSON, while
 * identity() builds the narrower ProfileIdentity key of structure, dimension and box. Two profiles
 * can therefore share an identity yet be unequal when any other field differs.
 */
package com.ixnovik.roadnetwork.profile;

import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Optional;

/**
 * Immutable validated connection profile for a foreign structure, with its
 * canonical JSON form and digest.
 */
public final class StructureConnectionProfile {
    /**
     * Written into the schema key of every canonical JSON, so changing it changes every digest.
     */
    public static final String SCHEMA =
            "b7_roads:foreign_structure_connection_profile";
    public static final int VERSION = 1;

    private final int version;
    private final ResourceId structureId;
    private final ResourceId dimension;
    private final BlockBox boundingBox;
    private final EntryPoint entry;
    private final Optional<RoadClass> explicitRoadClass;
    private final StructureRole role;
    private final Footprint footprint;
    private final ClusterConstraints cluster;
    private final VehicleConstraints vehicle;
    private final TerrainConstraints terrain;
    /**
     * Both derived fields are set once in the constructor. The digest is computed from the UTF-8
     * bytes of canonicalJson.
     */
    private final String canonicalJson;
    private final String digest;

    public StructureConnectionProfile(int version, ResourceId structureId,
                                      ResourceId dimension,
                                      BlockBox boundingBox, EntryPoint entry,
                                      Optional<RoadClass> explicitRoadClass,
                                      StructureRole role, Footprint footprint,
                                      ClusterConstraints cluster,
                                      VehicleConstraints vehicle,
                                      TerrainConstraints terrain) {
        // Only VERSION is accepted; any other value throws before any field is assigned.
        if (version != VERSION) {
            throw new IllegalArgumentException("unsupported profile version");
        }
        this.version = version;
        this.structureId =
                Objects.requireNonNull(structureId, "structureId");
        this.dimension = Objects.requireNonNull(dimension, "dimension");
        this.boundingBox = Objects.requireNonNull(boundingBox, "boundingBox");
        this.entry = Objects.requireNonNull(entry, "entry");
        this.explicitRoadClass =
                Objects.requireNonNull(explicitRoadClass, "explicitRoadClass");
        this.role = Objects.requireNonNull(role, "role");
        this.footprint = Objects.requireNonNull(footprint, "footprint");
        this.cluster = Objects.requireNonNull(cluster, "cluster");
        this.vehicle = Objects.requireNonNull(vehicle, "vehicle");
        this.terrain = Objects.requireNonNull(terrain, "terrain");
        // The footprint must have the same dimensions as the bounding box.
        if (footprint.width() != boundingBox.width()
                || footprint.height() != boundingBox.height()
                || footprint.depth() != boundingBox.depth()) {
            throw new IllegalArgumentException(
                    "footprint does not match bounding box");
        }
        // The entry must lie flush on an outward face of the bounding box.
        if (!entry.isExactOutwardFaceOf(boundingBox)) {
            throw new IllegalArgumentException(
                    "entry is not an exact outward bounding-box face");
        }
        // Vehicle clearance must fit within the entry width and below the box top.
        if (vehicle.clearanceWidth() > entry.width() || (long) entry.y()
                + vehicle.clearanceHeight() - 1L > boundingBox.maxY()) {
            throw new IllegalArgumentException(
                    "clearance does not fit the authored entry");
        }
        // This must come after every assignment and check, because encode reads this object
        // through its accessors and would see null fields if this call were moved earlier.
        this.canonicalJson = ProfileCanonicalJson.encode(this);
        this.digest = CanonicalSha256.bytes(
                canonicalJson.getBytes(StandardCharsets.UTF_8));
    }

    public int version() { return version; }
    public ResourceId structureId() { return structureId; }
    public ResourceId dimension() { return dimension; }
    public BlockBox boundingBox() { return boundingBox; }
    public EntryPoint entry() { return entry; }
    public Optional<RoadClass> explicitRoadClass() { return explicitRoadClass; }
    public StructureRole role() { return role; }
    public Footprint footprint() { return footprint; }
    public ClusterConstraints cluster() { return cluster; }
    public VehicleConstraints vehicle() { return vehicle; }
    public TerrainConstraints terrain() { return terrain; }
    public String canonicalJson() { return canonicalJson; }
    public String digest() { return digest; }

    /**
     * A new key is built on each call. It leaves out the entry, role and constraints, so profiles
     * for the same placed box share an identity.
     */
    public ProfileIdentity identity() {
        return new ProfileIdentity(structureId, dimension, boundingBox);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        // Comparing canonical JSON compares every encoded field, including the AUTO road-class
        // case, and equal profiles also have equal digests, since the digest is derived from that
        // same text.
        return object instanceof StructureConnectionProfile profile
                && canonicalJson.equals(profile.canonicalJson);
    }

    @Override
    public int hashCode() {
        // Consistent with equals, because both use only canonicalJson.
        return canonicalJson.hashCode();
    }

    @Override
    public String toString() {
        return "StructureConnectionProfile[identity=" + identity()
                + ", digest=" + digest + "]";
    }
}

/*
 * Describes a single pier block placed below a bridge pier foundation to extend the support down
 * toward the column's bearing. The constructor links one foundation claim, one column profile and
 * one prepared write. It checks that the foundation is a full-block bridge pier in the support
 * phase at the column's top and shares the column's route, manifest, kind, station and source
 * group. It also checks that the write lies in the same column strictly between bearing and
 * foundation. Route and structure queries read through to the foundation claim, while the
 * dimension comes from the profile.
 */
package com.ixnovik.roadnetwork.structure.physical.support;

import com.ixnovik.roadnetwork.materialization.MaterialRole;
import com.ixnovik.roadnetwork.materialization.MaterialSlot;
import com.ixnovik.roadnetwork.materialization.MaterialVariant;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.WritePhase;
import com.ixnovik.roadnetwork.structure.StructureKind;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureClaim;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureRole;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.Objects;

public final class BridgeSupportExtensionClaim
        implements Comparable<BridgeSupportExtensionClaim> {
    /**
     * Sorts by dimension, then by the write's natural order, and breaks ties with the root hash.
     * Claims for the same write that differ in any hashed input still get a fixed order.
     */
    public static final Comparator<BridgeSupportExtensionClaim>
            CANONICAL_ORDER = Comparator
            .comparing(BridgeSupportExtensionClaim::dimension)
            .thenComparing(BridgeSupportExtensionClaim::write)
            .thenComparing(BridgeSupportExtensionClaim::rootSha256);

    private final PhysicalStructureClaim foundationClaim;
    private final BridgeSupportColumnProfile sourceProfile;
    private final PreparedBlockWrite write;
    /**
     * Counts cells below the foundation, from 1 just under it up to the profile's extension cell
     * count just above the bearing.
     */
    private final int depthBelowFoundation;
    private final String rootSha256;

    BridgeSupportExtensionClaim(PhysicalStructureClaim foundationClaim,
            BridgeSupportColumnProfile sourceProfile,
            PreparedBlockWrite write) {
        this.foundationClaim = Objects.requireNonNull(
                foundationClaim, "foundationClaim");
        this.sourceProfile = Objects.requireNonNull(sourceProfile,
                "sourceProfile");
        this.write = Objects.requireNonNull(write, "write");
        BridgeSupportProbeColumn column =
                sourceProfile.sourceColumn();
        PreparedBlockWrite foundation = foundationClaim.write();
        // The foundation must be a bridge pier foundation of a bridge structure, written in the
        // support phase as a full bridge pier block. It must sit exactly at the column's x,
        // foundation height and z, and match the column in route, manifest root, structure kind,
        // station and source group. Any mismatch throws.
        if (foundationClaim.role()
                != PhysicalStructureRole.BRIDGE_PIER_FOUNDATION
                || !foundationClaim.structureKind().isBridge()
                || foundation.phase() != WritePhase.SUPPORT
                || foundation.materialRole() != MaterialRole.BRIDGE_PIER
                || foundation.materialVariant()
                != MaterialVariant.FULL_BLOCK
                || foundation.x() != column.x()
                || foundation.y() != column.foundationY()
                || foundation.z() != column.z()
                || !foundationClaim.routeId().equals(column.routeId())
                || !foundationClaim.manifestRootSha256().equals(
                column.manifestRootSha256())
                || foundationClaim.structureKind()
                != column.structureKind()
                || foundationClaim.structureStation()
                != column.structureStation()
                || !foundationClaim.sourceGroupId().equals(
                column.sourceGroupId())) {
            throw new IllegalArgumentException(
                    "BRIDGE_SUPPORT_EXTENSION_FOUNDATION_MISMATCH");
        }
        // The extension write must share the column's x and z and lie strictly above the bearing
        // and strictly below the foundation. It must also be a support-phase full-block bridge
        // pier slot.
        if (write.x() != column.x()
                || write.z() != column.z()
                || write.y() <= sourceProfile.bearingY()
                || write.y() >= sourceProfile.foundationY()
                || write.phase() != WritePhase.SUPPORT
                || !write.materialSlot().equals(MaterialSlot.fullBlock(
                MaterialRole.BRIDGE_PIER))) {
            throw new IllegalArgumentException(
                    "INVALID_BRIDGE_SUPPORT_EXTENSION_WRITE");
        }
        // Derives depth from the foundation height. With foundation 70 and bearing 64, a write at
        // 69 gives depth 1 and a write at 65 gives depth 5, the profile's extension count.
        this.depthBelowFoundation = Math.subtractExact(
                sourceProfile.foundationY(), write.y());
        // Checks the derived depth against the range 1 to extensionCellCount.
        if (depthBelowFoundation < 1
                || depthBelowFoundation
                > sourceProfile.extensionCellCount()) {
            throw new IllegalArgumentException(
                    "INVALID_BRIDGE_SUPPORT_EXTENSION_DEPTH");
        }
        // The root binds position, write kind, foundation root, profile root, selected support
        // path root, depth and vehicle capability under a versioned domain tag. Changing any of
        // these gives a different claim root.
        this.rootSha256 = new CanonicalSha256(
                "dtc-road-network:bridge-support-extension-claim:v1")
                .put(dimension())
                .put(write.x()).put(write.y()).put(write.z())
                .put(write.phase().name())
                .put(write.materialRole().name())
                .put(write.materialVariant().name())
                .put(foundationClaim.rootSha256())
                .put(sourceProfile.rootSha256())
                .put(sourceProfile.selectedSupportPathRootSha256())
                .put(depthBelowFoundation)
                .put(vehicleCapable()).finish();
    }

    public String dimension() {
        return sourceProfile.dimension();
    }

    public PreparedBlockWrite write() {
        return write;
    }

    public PhysicalStructureClaim foundationClaim() {
        return foundationClaim;
    }

    public BridgeSupportColumnProfile sourceProfile() {
        return sourceProfile;
    }

    public int depthBelowFoundation() {
        return depthBelowFoundation;
    }

    /**
     * Route, manifest, kind, station and source group come from the foundation claim, which the
     * constructor has matched against the source column.
     */
    public String routeId() {
        return foundationClaim.routeId();
    }

    public String manifestRootSha256() {
        return foundationClaim.manifestRootSha256();
    }

    public StructureKind structureKind() {
        return foundationClaim.structureKind();
    }

    public int structureStation() {
        return foundationClaim.structureStation();
    }

    public String sourceGroupId() {
        return foundationClaim.sourceGroupId();
    }

    /**
     * Read from the foundation claim on each call, and also folded into the root hash when the
     * claim is built.
     */
    public boolean vehicleCapable() {
        return foundationClaim.vehicleCapable();
    }

    public String rootSha256() {
        return rootSha256;
    }

    @Override
    public int compareTo(BridgeSupportExtensionClaim other) {
        return CANONICAL_ORDER.compare(this, other);
    }
}

/*
 * Binds one bridge-support extension write to the core road claim recorded for it and to the
 * pier-foundation coverage binding it hangs from, refusing to build unless all three agree on the
 * write, the provenance roots and the foundation identity. Once the checks pass, it copies the
 * write cell, material, route and provenance roots into final fields and folds them all into one
 * domain-tagged SHA-256 root. Instances sort by CANONICAL_ORDER, and the index data later copies
 * phase, y, z, x and the two claim roots into its entries in that sequence. The constructor is
 * package-private, so only code in the coverage package can create bindings.
 */
package com.ixnovik.roadnetwork.materialization.coverage;

import com.ixnovik.roadnetwork.materialization.MaterialRole;
import com.ixnovik.roadnetwork.materialization.MaterialVariant;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.WritePhase;
import com.ixnovik.roadnetwork.materialization.core.CoreRoadWriteClaim;
import com.ixnovik.roadnetwork.materialization.core.CoreRoadWriteSource;
import com.ixnovik.roadnetwork.structure.StructureKind;
import com.ixnovik.roadnetwork.structure.StructurePartRole;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureClaim;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureRole;
import com.ixnovik.roadnetwork.structure.physical.support.BridgeSupportExtensionClaim;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/** One immutable source lineage from final support write to verified foundation coverage. */
public final class BridgeSupportStructureWriteCoverageBinding
        implements Comparable<BridgeSupportStructureWriteCoverageBinding> {
    /**
     * Sorts by phase, then y, then z, then x, so bindings in one phase group by layer and then by
     * row. For example, within one phase, (x=5, y=64, z=3) sorts before (x=2, y=64, z=4) because z
     * is compared before x. Two bindings on the same cell and phase are ordered by their extension
     * claim root and then by their core claim root.
     */
    public static final Comparator<BridgeSupportStructureWriteCoverageBinding> CANONICAL_ORDER =
            Comparator.comparing(BridgeSupportStructureWriteCoverageBinding::phase)
                    .thenComparingInt(BridgeSupportStructureWriteCoverageBinding::y)
                    .thenComparingInt(BridgeSupportStructureWriteCoverageBinding::z)
                    .thenComparingInt(BridgeSupportStructureWriteCoverageBinding::x)
                    .thenComparing(BridgeSupportStructureWriteCoverageBinding::extensionClaimRootSha256)
                    .thenComparing(BridgeSupportStructureWriteCoverageBinding::coreExtensionClaimRootSha256);

    /**
     * Set only through requireDimension, so it is never null, is at most 256 characters and has
     * the namespace:path shape.
     */
    private final String dimension;
    private final int x;
    private final int y;
    private final int z;
    private final WritePhase phase;
    private final MaterialRole materialRole;
    private final MaterialVariant materialVariant;
    /**
     * Copied from the extension claim without a range check here.
     */
    private final int depthBelowFoundation;
    private final String routeId;
    private final String manifestRootSha256;
    private final StructureKind structureKind;
    private final int structureStation;
    private final String sourceGroupId;
    private final boolean vehicleCapable;
    /**
     * The fields from here to sourceSliceRootSha256 are the provenance roots, and the constructor
     * feeds every one of them into rootSha256.
     */
    private final String extensionClaimRootSha256;
    private final String coreExtensionClaimRootSha256;
    private final String extensionPlanRootSha256;
    private final String supportProfileRootSha256;
    private final String observationSetRootSha256;
    private final String selectedSupportPathRootSha256;
    private final String foundationPhysicalClaimRootSha256;
    private final String foundationCoreClaimRootSha256;
    private final String foundationCoverageBindingRootSha256;
    private final String sourcePartRootSha256;
    private final String sourceSliceRootSha256;
    /**
     * Computed once, in the constructor, over every other field, so any change to any field gives
     * a different root.
     */
    private final String rootSha256;

    /**
     * The three plan, profile and observation roots must come from the same preparation as the
     * claims, because each one must match the root the core claim records. Any disagreement throws
     * IllegalArgumentException, and no partly checked instance can escape.
     */
    BridgeSupportStructureWriteCoverageBinding(BridgeSupportExtensionClaim extension,
                                              CoreRoadWriteClaim coreClaim,
                                              PhysicalStructureWriteCoverageBinding foundation,
                                              String extensionPlanRootSha256,
                                              String supportProfileRootSha256,
                                              String observationSetRootSha256) {
        Objects.requireNonNull(extension, "extensionClaim");
        Objects.requireNonNull(coreClaim, "coreExtensionClaim");
        Objects.requireNonNull(foundation, "foundationBinding");
        // The roots are checked for well-formed SHA-256 first, so malformed input fails with
        // "invalid <name>" rather than with a provenance mismatch.
        requireRoot(extensionPlanRootSha256, "extensionPlanRootSha256");
        requireRoot(supportProfileRootSha256, "supportProfileRootSha256");
        requireRoot(observationSetRootSha256, "observationSetRootSha256");
        PreparedBlockWrite write = extension.write();
        PhysicalStructureClaim claim = extension.foundationClaim();
        // Each Optional accessor on the core claim must be present and equal, because
        // filter(...).isPresent() turns an empty Optional into a mismatch. routeIds must be
        // exactly a one-element list holding the extension's route, so a core claim shared by two
        // routes is rejected.
        if (coreClaim.source() != CoreRoadWriteSource.BRIDGE_SUPPORT_EXTENSION
                || !coreClaim.write().equals(write)
                || !coreClaim.bridgeSupportExtensionClaimRootSha256()
                .filter(extension.rootSha256()::equals).isPresent()
                || !coreClaim.manifestRootSha256().filter(extension.manifestRootSha256()::equals).isPresent()
                || !coreClaim.routeIds().equals(List.of(extension.routeId()))
                || coreClaim.vehicleCapable() != extension.vehicleCapable()
                || !coreClaim.bridgeSupportExtensionPlanRootSha256()
                .filter(extensionPlanRootSha256::equals).isPresent()
                || !coreClaim.bridgeSupportProfileRootSha256()
                .filter(supportProfileRootSha256::equals).isPresent()
                || !coreClaim.bridgeSupportObservationSetRootSha256()
                .filter(observationSetRootSha256::equals).isPresent()) {
            throw new IllegalArgumentException("bridge-support extension/core provenance mismatch");
        }
        // Compares by reference, not equals: the foundation binding must hold the very claim
        // object that the extension carries.
        if (foundation.claim() != claim) {
            throw new IllegalArgumentException("bridge-support foundation identity mismatch");
        }
        // Only x and z must match the foundation write; y is left free, so the extension write can
        // sit at another height under the pier. The foundation's core claim root and slice
        // manifest must also match what the core claim and extension record.
        if (claim.role() != PhysicalStructureRole.BRIDGE_PIER_FOUNDATION
                || foundation.claim().role() != PhysicalStructureRole.BRIDGE_PIER_FOUNDATION
                || foundation.sourcePart().role() != StructurePartRole.BRIDGE_PIER_FOUNDATION
                || !foundation.physicalClaimRootSha256().equals(claim.rootSha256())
                || !coreClaim.bridgeSupportFoundationCoreClaimRootSha256()
                .filter(foundation.coreClaimRootSha256()::equals).isPresent()
                || !foundation.sourceSlice().manifestRootSha256().equals(extension.manifestRootSha256())
                || write.x() != claim.write().x()
                || write.z() != claim.write().z()) {
            throw new IllegalArgumentException("bridge-support foundation provenance mismatch");
        }
        // Fields are assigned only after every check has passed.
        this.dimension = requireDimension(extension.dimension());
        this.x = write.x();
        this.y = write.y();
        this.z = write.z();
        this.phase = write.phase();
        this.materialRole = write.materialRole();
        this.materialVariant = write.materialVariant();
        this.depthBelowFoundation = extension.depthBelowFoundation();
        this.routeId = extension.routeId();
        this.manifestRootSha256 = extension.manifestRootSha256();
        this.structureKind = extension.structureKind();
        this.structureStation = extension.structureStation();
        this.sourceGroupId = extension.sourceGroupId();
        this.vehicleCapable = extension.vehicleCapable();
        this.extensionClaimRootSha256 = extension.rootSha256();
        this.coreExtensionClaimRootSha256 = coreClaim.rootSha256();
        this.extensionPlanRootSha256 = extensionPlanRootSha256;
        this.supportProfileRootSha256 = supportProfileRootSha256;
        this.observationSetRootSha256 = observationSetRootSha256;
        // The selected support path root comes from the extension's source profile, not from a
        // constructor argument.
        this.selectedSupportPathRootSha256 = extension.sourceProfile().selectedSupportPathRootSha256();
        this.foundationPhysicalClaimRootSha256 = claim.rootSha256();
        this.foundationCoreClaimRootSha256 = foundation.coreClaimRootSha256();
        this.foundationCoverageBindingRootSha256 = foundation.rootSha256();
        this.sourcePartRootSha256 = foundation.sourcePartRootSha256();
        this.sourceSliceRootSha256 = foundation.sourceSlice().rootSha256();
        // Hash input order and the tag string fix the root's layout, so reordering these puts
        // changes every root. Enums are hashed by name(), so renaming a constant changes roots but
        // reordering the constants does not.
        this.rootSha256 = new CanonicalSha256(
                        "dtc-road-network:bridge-support-structure-write-coverage-binding:v1")
                .put(dimension).put(x).put(y).put(z).put(phase.name()).put(materialRole.name())
                .put(materialVariant.name()).put(depthBelowFoundation).put(routeId)
                .put(manifestRootSha256).put(structureKind.name()).put(structureStation)
                .put(sourceGroupId).put(vehicleCapable).put(extensionClaimRootSha256)
                .put(coreExtensionClaimRootSha256).put(extensionPlanRootSha256)
                .put(supportProfileRootSha256).put(observationSetRootSha256)
                .put(selectedSupportPathRootSha256).put(foundationPhysicalClaimRootSha256)
                .put(foundationCoreClaimRootSha256).put(foundationCoverageBindingRootSha256)
                .put(sourcePartRootSha256).put(sourceSliceRootSha256).finish();
    }

    public String dimension() { return dimension; }
    public int x() { return x; }
    public int y() { return y; }
    public int z() { return z; }
    public WritePhase phase() { return phase; }
    public MaterialRole materialRole() { return materialRole; }
    public MaterialVariant materialVariant() { return materialVariant; }
    public int depthBelowFoundation() { return depthBelowFoundation; }
    public String routeId() { return routeId; }
    public String manifestRootSha256() { return manifestRootSha256; }
    public StructureKind structureKind() { return structureKind; }
    public int structureStation() { return structureStation; }
    public String sourceGroupId() { return sourceGroupId; }
    public boolean vehicleCapable() { return vehicleCapable; }
    public String extensionClaimRootSha256() { return extensionClaimRootSha256; }
    public String coreExtensionClaimRootSha256() { return coreExtensionClaimRootSha256; }
    public String extensionPlanRootSha256() { return extensionPlanRootSha256; }
    public String supportProfileRootSha256() { return supportProfileRootSha256; }
    public String observationSetRootSha256() { return observationSetRootSha256; }
    public String selectedSupportPathRootSha256() { return selectedSupportPathRootSha256; }
    public String foundationPhysicalClaimRootSha256() { return foundationPhysicalClaimRootSha256; }
    public String foundationCoreClaimRootSha256() { return foundationCoreClaimRootSha256; }
    public String foundationCoverageBindingRootSha256() {
        return foundationCoverageBindingRootSha256;
    }
    public String sourcePartRootSha256() { return sourcePartRootSha256; }
    public String sourceSliceRootSha256() { return sourceSliceRootSha256; }
    public String rootSha256() { return rootSha256; }

    @Override
    public int compareTo(BridgeSupportStructureWriteCoverageBinding other) {
        return CANONICAL_ORDER.compare(this, other);
    }

    /**
     * Returns the value unchanged so the check can be used inline.
     */
    private static String requireRoot(String value, String name) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid " + name);
        }
        return value;
    }

    /**
     * Rejects null, anything over 256 characters, and anything not shaped namespace:path with
     * lowercase letters, digits, '_', '.' or '-'. The path may also contain '/', but the namespace
     * may not. For example, "example:overworld" and "a:b/c" pass, while "Overworld" (uppercase, no
     * colon) and "a/b:c" fail.
     */
    private static String requireDimension(String value) {
        if (value == null || value.length() > 256
                || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("invalid bridge-support coverage dimension");
        }
        return value;
    }
}

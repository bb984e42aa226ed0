/*
 * Ties one physical structure claim to its final core-claim root, to the structure part it came
 * from and to a source manifest slice. The constructor rejects any combination whose manifest,
 * route, kind, station, group, role, dimension or chunk disagree, and then derives a hash root
 * over the four inputs. reopen rebuilds a binding from stored values and accepts it only if the
 * recomputed root equals the stored one. Bindings sort by claim, then by source part, slice and
 * core root. sourcePartRole maps the fine-grained physical roles onto the coarser part roles that
 * the constructor check expects.
 */
package com.ixnovik.roadnetwork.materialization.coverage;

import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.structure.StructurePart;
import com.ixnovik.roadnetwork.structure.StructurePartRole;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureClaim;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureRole;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.Objects;

public final class PhysicalStructureWriteCoverageBinding
        implements Comparable<PhysicalStructureWriteCoverageBinding> {
    /**
     * comparing without a comparator needs PhysicalStructureClaim and SourceManifestSliceRef to be
     * Comparable; the core root string breaks any remaining tie.
     */
    public static final Comparator<PhysicalStructureWriteCoverageBinding>
            CANONICAL_ORDER = Comparator
            .comparing(PhysicalStructureWriteCoverageBinding::claim)
            .thenComparing(PhysicalStructureWriteCoverageBinding::sourcePart,
                    StructurePart.CANONICAL_ORDER)
            .thenComparing(PhysicalStructureWriteCoverageBinding::sourceSlice)
            .thenComparing(PhysicalStructureWriteCoverageBinding::
                    coreClaimRootSha256);

    private final PhysicalStructureClaim claim;
    private final String coreClaimRootSha256;
    private final StructurePart sourcePart;
    private final SourceManifestSliceRef sourceSlice;
    private final String rootSha256;

    /**
     * A null claim, part or slice throws NullPointerException, and a malformed core root or any
     * provenance disagreement throws IllegalArgumentException, so a constructed binding has always
     * passed every check.
     */
    PhysicalStructureWriteCoverageBinding(PhysicalStructureClaim claim,
                                          String coreClaimRootSha256,
                                          StructurePart sourcePart,
                                          SourceManifestSliceRef sourceSlice) {
        this.claim = Objects.requireNonNull(claim, "claim");
        if (!CanonicalSha256.isSha256(coreClaimRootSha256)) {
            throw new IllegalArgumentException("invalid final core claim root");
        }
        this.coreClaimRootSha256 = coreClaimRootSha256;
        this.sourcePart = Objects.requireNonNull(sourcePart, "sourcePart");
        this.sourceSlice = Objects.requireNonNull(sourceSlice, "sourceSlice");
        // Several claim roles share one part role; for example, a BRIDGE_RAIL claim must come from
        // a BRIDGE_DECK part.
        StructurePartRole expectedRole = sourcePartRole(claim.role());
        // The manifest, route and kind are compared with the slice, and station, group and role
        // with the part. The part's dimension and expected chunk must equal the slice's, and the
        // claim's kind must also permit the part's role.
        boolean valid = claim.manifestRootSha256()
                .equals(sourceSlice.manifestRootSha256()) &&
                claim.routeId().equals(sourceSlice.routeId()) &&
                claim.structureKind() == sourceSlice.structureKind() &&
                claim.structureStation() == sourcePart.station() &&
                claim.structureKind().permits(sourcePart.role()) &&
                claim.sourceGroupId().equals(sourcePart.groupId()) &&
                sourcePart.role() == expectedRole &&
                sourcePart.position().dimension()
                        .equals(sourceSlice.dimension()) &&
                sourcePart.expectedChunk()
                        .equals(sourceSlice.sourceChunk());
        if (!valid) {
            throw new IllegalArgumentException(
                    "physical claim/source-part provenance mismatch");
        }
        // The domain label and the order of the four inputs are both part of the hash, so changing
        // either one changes every root, and previously stored roots would then fail reopen.
        this.rootSha256 = new CanonicalSha256(
                "dtc-road-network:physical-structure-write-coverage-binding:v1")
                .put(claim.rootSha256())
                .put(coreClaimRootSha256)
                .put(sourcePart.canonicalSha256())
                .put(sourceSlice.rootSha256())
                .finish();
    }

    /**
     * All constructor checks run before the root comparison; a null stored root never equals the
     * computed one and is also rejected.
     */
    public static PhysicalStructureWriteCoverageBinding reopen(
            PhysicalStructureClaim claim, String coreClaimRootSha256,
            StructurePart sourcePart, SourceManifestSliceRef sourceSlice,
            String rootSha256) {
        PhysicalStructureWriteCoverageBinding binding =
                new PhysicalStructureWriteCoverageBinding(claim,
                        coreClaimRootSha256, sourcePart, sourceSlice);
        if (!binding.rootSha256().equals(rootSha256)) {
            throw new IllegalArgumentException(
                    "physical coverage binding root mismatch");
        }
        return binding;
    }

    public PhysicalStructureClaim claim() {
        return claim;
    }

    /**
     * The write comes from the claim itself, so a binding cannot carry a write that differs from
     * its claim's.
     */
    public PreparedBlockWrite write() {
        return claim.write();
    }

    public String physicalClaimRootSha256() {
        return claim.rootSha256();
    }

    public String coreClaimRootSha256() {
        return coreClaimRootSha256;
    }

    public StructurePart sourcePart() {
        return sourcePart;
    }

    public String sourcePartRootSha256() {
        return sourcePart.canonicalSha256();
    }

    public SourceManifestSliceRef sourceSlice() {
        return sourceSlice;
    }

    public String rootSha256() {
        return rootSha256;
    }

    @Override
    public int compareTo(PhysicalStructureWriteCoverageBinding other) {
        return CANONICAL_ORDER.compare(this, other);
    }

    /**
     * The switch has no default branch, so it must list every PhysicalStructureRole constant to
     * compile. Box and fore-field tunnel roles collapse onto the floor and portal part roles, for
     * example TUNNEL_FORE_FIELD_SHELL to TUNNEL_PORTAL.
     */
    static StructurePartRole sourcePartRole(PhysicalStructureRole role) {
        Objects.requireNonNull(role, "role");
        return switch (role) {
            case BRIDGE_DECK, BRIDGE_WALKWAY, BRIDGE_RAIL_BASE,
                 BRIDGE_RAIL, BRIDGE_SLAB_SUPPORT ->
                    StructurePartRole.BRIDGE_DECK;
            case BRIDGE_ABUTMENT, BRIDGE_BANK_FOUNDATION, BRIDGE_BANK_CUT ->
                    StructurePartRole.BRIDGE_ABUTMENT;
            case BRIDGE_PIER_FOUNDATION ->
                    StructurePartRole.BRIDGE_PIER_FOUNDATION;
            case BRIDGE_PIER_SHAFT -> StructurePartRole.BRIDGE_PIER_SHAFT;
            case BRIDGE_PIER_CAP -> StructurePartRole.BRIDGE_PIER_CAP;
            case TUNNEL_FLOOR -> StructurePartRole.TUNNEL_FLOOR;
            case TUNNEL_SIDE_LINING, TUNNEL_ROOF_LINING ->
                    StructurePartRole.TUNNEL_LINING;
            case TUNNEL_INTERIOR -> StructurePartRole.TUNNEL_BORE;
            case TUNNEL_PORTAL_RING -> StructurePartRole.TUNNEL_PORTAL;
            case TUNNEL_LIGHT -> StructurePartRole.TUNNEL_LIGHT;
            case CONSTRUCTION_FOUNDATION ->
                    StructurePartRole.CONSTRUCTION_FOUNDATION;
            case CONSTRUCTION_BARRIER ->
                    StructurePartRole.CONSTRUCTION_BARRIER;
            case CONSTRUCTION_SIGN -> StructurePartRole.CONSTRUCTION_SIGN;
            case CONSTRUCTION_LIGHT -> StructurePartRole.CONSTRUCTION_LIGHT;
            case CONSTRUCTION_PYLON -> StructurePartRole.CONSTRUCTION_PYLON;
            case CONSTRUCTION_CEMENT_BAGS ->
                    StructurePartRole.CONSTRUCTION_CEMENT_BAGS;
            case TUNNEL_BOX_FOUNDATION, TUNNEL_FORE_FIELD_FOUNDATION ->
                    StructurePartRole.TUNNEL_FLOOR;
            case TUNNEL_BOX_PORTAL_RING, TUNNEL_FORE_FIELD_SHELL ->
                    StructurePartRole.TUNNEL_PORTAL;
        };
    }
}

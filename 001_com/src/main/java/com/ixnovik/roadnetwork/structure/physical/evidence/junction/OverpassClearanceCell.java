/*
 * Describes one headroom position that must stay dry air beneath an overhead bridge claim of the
 * primary route, tied to a junction write and its encounter. The package-private constructor
 * validates identifiers and roots. It then checks that the junction write is a clearance
 * reservation in the same column as the anchor's write and strictly below it, with the anchor at
 * primaryLevelY, on the primary route, of a bridge kind and in an overhead bridge role. Position,
 * write root, identifiers and anchor root are digested into rootSha256. Instances sort by
 * CANONICAL_ORDER, and the evaluated cell class matches them by identity.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence.junction;

import com.ixnovik.roadnetwork.junction.JunctionWriteCell;
import com.ixnovik.roadnetwork.junction.JunctionWriteRole;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureClaim;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureRole;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.Objects;

/**
 * One headroom cell below an overhead bridge claim of the primary route.
 * This is semantic demand only; no block capture or water check happens here.
 */
public final class OverpassClearanceCell implements Comparable<OverpassClearanceCell> {
    /**
     * Sorts by position in RoadPosition order, then encounterId, then root, so two cells at one
     * position from different encounters still get a fixed order.
     */
    public static final Comparator<OverpassClearanceCell> CANONICAL_ORDER = Comparator
            .comparing(OverpassClearanceCell::position, RoadPosition.CANONICAL_ORDER)
            .thenComparing(OverpassClearanceCell::encounterId)
            .thenComparing(OverpassClearanceCell::rootSha256);

    private final JunctionWriteCell junctionWrite;
    private final String encounterId;
    private final String junctionRootSha256;
    private final String junctionPlanRootSha256;
    private final String primaryRouteId;
    private final int primaryLevelY;
    private final PhysicalStructureClaim overheadAnchor;
    private final String rootSha256;

    OverpassClearanceCell(
            JunctionWriteCell junctionWrite,
            String encounterId,
            String junctionRootSha256,
            String junctionPlanRootSha256,
            String primaryRouteId,
            int primaryLevelY,
            PhysicalStructureClaim overheadAnchor) {
        this.junctionWrite = Objects.requireNonNull(junctionWrite, "junctionWrite");
        this.encounterId = requireIdentifier(encounterId, "encounterId");
        this.junctionRootSha256 = requireRoot(junctionRootSha256, "junctionRootSha256");
        this.junctionPlanRootSha256 =
                requireRoot(junctionPlanRootSha256, "junctionPlanRootSha256");
        this.primaryRouteId = requireIdentifier(primaryRouteId, "primaryRouteId");
        this.primaryLevelY = primaryLevelY;
        this.overheadAnchor = Objects.requireNonNull(overheadAnchor, "overheadAnchor");
        // Example: an anchor write at (10, 70, 4) with primaryLevelY 70 accepts a reservation at
        // (10, 68, 4) but rejects (10, 70, 4) and (11, 68, 4).
        RoadPosition cellPosition = junctionWrite.position();
        PreparedBlockWrite anchorWrite = overheadAnchor.write();
        if (junctionWrite.role() != JunctionWriteRole.CLEARANCE_RESERVATION
                || cellPosition.x() != anchorWrite.x()
                || cellPosition.z() != anchorWrite.z()
                || cellPosition.y() >= anchorWrite.y()
                || anchorWrite.y() != primaryLevelY
                || !primaryRouteId.equals(overheadAnchor.routeId())
                || !overheadAnchor.structureKind().isBridge()
                || !isOverheadRole(overheadAnchor.role())) {
            throw new IllegalArgumentException("invalid overpass clearance cell binding");
        }
        // The leading tag string fixes the clearance kind in the digest; every field below goes in
        // a fixed order, so reordering puts changes every root.
        this.rootSha256 = new CanonicalSha256("dtc-road-network:overpass-clearance-cell:v1")
                .put("DRY_AIR_UNDERDECK")
                .put(cellPosition.canonicalToken())
                .put(junctionWrite.rootSha256())
                .put(this.encounterId)
                .put(this.junctionRootSha256)
                .put(this.junctionPlanRootSha256)
                .put(this.primaryRouteId)
                .put(primaryLevelY)
                .put(overheadAnchor.rootSha256())
                .finish();
    }

    public RoadPosition position() { return junctionWrite.position(); }
    public JunctionWriteCell junctionWrite() { return junctionWrite; }
    public String encounterId() { return encounterId; }
    public String junctionRootSha256() { return junctionRootSha256; }
    public String junctionPlanRootSha256() { return junctionPlanRootSha256; }
    public String primaryRouteId() { return primaryRouteId; }
    public int primaryLevelY() { return primaryLevelY; }
    public PhysicalStructureClaim overheadAnchor() { return overheadAnchor; }
    public PhysicalStructureRole overheadAnchorRole() { return overheadAnchor.role(); }
    public String manifestRootSha256() { return overheadAnchor.manifestRootSha256(); }
    public int structureStation() { return overheadAnchor.structureStation(); }
    /**
     * Fixed values: demand always asks for dry air, and water is not evaluated at this stage,
     * while the evaluated cell reports water as evaluated.
     */
    public boolean requiresDryAir() { return true; }
    public boolean waterEvaluated() { return false; }
    public String rootSha256() { return rootSha256; }

    @Override
    public int compareTo(OverpassClearanceCell other) {
        return CANONICAL_ORDER.compare(this, other);
    }

    /**
     * Only deck, walkway and rail-base bridge roles count as overhead; any other role fails the
     * constructor's binding check.
     */
    static boolean isOverheadRole(PhysicalStructureRole role) {
        return role == PhysicalStructureRole.BRIDGE_DECK
                || role == PhysicalStructureRole.BRIDGE_WALKWAY
                || role == PhysicalStructureRole.BRIDGE_RAIL_BASE;
    }

    /**
     * Rejects null, blank, longer than 512 UTF-16 chars, or containing any ISO control code point,
     * and otherwise returns the value unchanged.
     */
    private static String requireIdentifier(String value, String name) {
        if (value == null || value.isBlank()
                || value.length() > 512
                || value.codePoints().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("invalid " + name);
        }
        return value;
    }

    /**
     * Accepts only what CanonicalSha256.isSha256 accepts and returns the value unchanged; anything
     * else throws IllegalArgumentException naming the field.
     */
    private static String requireRoot(String value, String name) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid " + name);
        }
        return value;
    }
}

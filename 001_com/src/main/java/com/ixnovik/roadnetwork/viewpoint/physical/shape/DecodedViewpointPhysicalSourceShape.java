/*
 * Rebuilds one source shape from decoded data and accepts it only if it agrees with the hashes
 * supplied alongside it. The supplied claim root must equal the claim's own root, and the shape
 * root recomputed from the claim root, kind and direction must equal the supplied shape root.
 * fromLive feeds a live ViewpointPhysicalSourceShape's own roots through the same checks, and
 * matches compares a decoded shape back to a live one. Ordering uses the source claim alone, and
 * every authorization or verification accessor returns a constant false.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.shape;

import com.ixnovik.roadnetwork.access.StairPlanner;
import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.ixnovik.roadnetwork.viewpoint.structure.ViewpointAccessStructureClaim;

import java.util.Objects;
import java.util.Optional;

/**
 * Decoded reconstruction of one source-shape payload; every authorization flag is false.
 */
public final class DecodedViewpointPhysicalSourceShape
        implements Comparable<DecodedViewpointPhysicalSourceShape> {
    /**
     * Positions of the unit and of the claim within it; zero is allowed. Neither index enters the
     * root hash, matches or compareTo.
     */
    private final int unitIndex;
    private final int sourceClaimIndex;
    private final ViewpointAccessStructureClaim sourceClaim;
    private final ViewpointPhysicalShapeKind kind;
    /**
     * Present only when kind is ASCENDING_STAIR; the constructor rejects any other pairing.
     */
    private final Optional<StairPlanner.Direction> ascendingDirection;
    /**
     * Recomputed from the fields, never copied from the caller; the supplied shape root is only
     * compared against it.
     */
    private final String rootSha256;

    DecodedViewpointPhysicalSourceShape(int unitIndex, int sourceClaimIndex,
            ViewpointAccessStructureClaim sourceClaim, String sourceClaimRootSha256,
            ViewpointPhysicalShapeKind kind, Optional<StairPlanner.Direction> ascendingDirection,
            String sourceShapeRootSha256) {
        // Any negative index fails before any hash is checked.
        if (unitIndex < 0 || sourceClaimIndex < 0) {
            throw new IllegalArgumentException("INVALID_DECODED_VIEWPOINT_SOURCE_INDEX");
        }
        this.unitIndex = unitIndex;
        this.sourceClaimIndex = sourceClaimIndex;
        this.sourceClaim = Objects.requireNonNull(sourceClaim, "sourceClaim");
        // The claim's own root is read first, then requireRoot validates the supplied root's
        // format. A malformed value therefore fails as "invalid sourceClaimRootSha256" rather than
        // as a mismatch.
        requireEqual(sourceClaim.rootSha256(),
                requireRoot(sourceClaimRootSha256, "sourceClaimRootSha256"),
                "DECODED_VIEWPOINT_SOURCE_CLAIM_ROOT_MISMATCH");
        this.kind = Objects.requireNonNull(kind, "kind");
        this.ascendingDirection = Objects.requireNonNull(ascendingDirection,
                "ascendingDirection");
        // Parsed as ((kind == ASCENDING_STAIR) != direction present) || kind == UNRESOLVED_MERGE.
        // ASCENDING_STAIR with an empty direction gives true != false and throws. Any other kind
        // with a direction gives false != true and also throws. UNRESOLVED_MERGE is always
        // rejected, so a decoded source shape can never be an unresolved merge.
        if (kind == ViewpointPhysicalShapeKind.ASCENDING_STAIR
                != this.ascendingDirection.isPresent()
                || kind == ViewpointPhysicalShapeKind.UNRESOLVED_MERGE) {
            throw new IllegalArgumentException("INVALID_DECODED_VIEWPOINT_SOURCE_SHAPE");
        }
        // Must run after kind and ascendingDirection are assigned, because calculateRoot reads
        // them. The comparison then ties the decoded fields to the supplied shape root.
        this.rootSha256 = calculateRoot();
        requireEqual(this.rootSha256, requireRoot(sourceShapeRootSha256,
                "sourceShapeRootSha256"), "DECODED_VIEWPOINT_SOURCE_SHAPE_ROOT_MISMATCH");
    }

    /**
     * The live shape's own claim root and shape root stand in for the decoded ones. Construction
     * therefore fails if the live shape's stored root differs from the one this class recomputes.
     */
    static DecodedViewpointPhysicalSourceShape fromLive(int unitIndex, int sourceClaimIndex,
            ViewpointPhysicalSourceShape source) {
        return new DecodedViewpointPhysicalSourceShape(unitIndex, sourceClaimIndex,
                Objects.requireNonNull(source, "source").sourceClaim(),
                source.sourceClaim().rootSha256(), source.kind(),
                source.ascendingDirection(), source.rootSha256());
    }

    public int unitIndex() {
        return unitIndex;
    }

    public int sourceClaimIndex() {
        return sourceClaimIndex;
    }

    public ViewpointAccessStructureClaim sourceClaim() {
        return sourceClaim;
    }

    public ViewpointPhysicalShapeKind kind() {
        return kind;
    }

    public Optional<StairPlanner.Direction> ascendingDirection() {
        return ascendingDirection;
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * Each flag from here on is a fixed false and does not depend on any field.
     */
    public boolean sourceAuthenticated() {
        return false;
    }

    public boolean transitionSafetyAuthenticated() {
        return false;
    }

    public boolean exactBlockStateResolved() {
        return false;
    }

    public boolean exactWriteResolved() {
        return false;
    }

    public boolean vehicleDriveabilityVerified() {
        return false;
    }

    public boolean runtimeVehicleCapabilityVerified() {
        return false;
    }

    public boolean coreIntegrated() {
        return false;
    }

    public boolean vanillaStructureRegistered() {
        return false;
    }

    public boolean citiesOwnershipAuthenticated() {
        return false;
    }

    public boolean runtimeWorldIdentityVerified() {
        return false;
    }

    public boolean persistenceAuthorized() {
        return false;
    }

    public boolean publicationAuthorized() {
        return false;
    }

    public boolean worldAccessAuthorized() {
        return false;
    }

    public boolean chunkLoadingAuthorized() {
        return false;
    }

    public boolean materializationAuthorized() {
        return false;
    }

    /** Whether this decoded shape equals the given live source shape. */
    boolean matches(ViewpointPhysicalSourceShape source) {
        // A null source gives false instead of throwing. The two indexes are not compared, so the
        // same shape at a different index still matches.
        return source != null
                && sourceClaim.equals(source.sourceClaim())
                && kind == source.kind()
                && ascendingDirection.equals(source.ascendingDirection())
                && rootSha256.equals(source.rootSha256());
    }

    @Override
    public int compareTo(DecodedViewpointPhysicalSourceShape other) {
        // Only the source claim is compared, so shapes with equal claims but different kinds or
        // indexes compare as 0. A null other throws NullPointerException.
        return sourceClaim.compareTo(Objects.requireNonNull(other, "other").sourceClaim);
    }

    /**
     * Hashes the claim root, the kind name, the direction name or "NONE", then a fixed false, in
     * that order. The indexes are left out, so the same shape decoded at any position gets the
     * same root.
     */
    private String calculateRoot() {
        return new CanonicalSha256(
                "dtc-road-network:viewpoint-physical-source-shape:v1")
                .put(sourceClaim.rootSha256())
                .put(kind.name())
                .put(ascendingDirection.map(Enum::name).orElse("NONE"))
                .put(false)
                .finish();
    }

    /**
     * Checks only the format accepted by CanonicalSha256.isSha256 and says nothing about what the
     * value was hashed from.
     */
    private static String requireRoot(String value, String name) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid " + name);
        }
        return value;
    }

    /**
     * Any inequality throws with the given reason code, and the message does not include either
     * value.
     */
    private static void requireEqual(String expected, String actual, String reason) {
        if (!expected.equals(actual)) {
            throw new IllegalArgumentException(reason);
        }
    }
}

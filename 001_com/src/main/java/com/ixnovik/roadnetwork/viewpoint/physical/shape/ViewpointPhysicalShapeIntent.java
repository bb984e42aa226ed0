/*
 * Gives the physical shape of one semantic cell intent, carrying the plan root and one source
 * shape per source claim. It also holds the subset that is active, the kind, an optional stair
 * direction and an optional guard profile. The constructor checks, in order: provenance against
 * the cell intent, kind against its parameters, and then the transition rules in
 * validateTransition. Only after those pass does it compute the root. Instances come only through
 * issue with the compiler's IntentIssueProof, and every resolution or authorization flag beyond
 * the kind's is a constant false.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.shape;

import com.ixnovik.roadnetwork.access.StairPlanner;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.ixnovik.roadnetwork.viewpoint.physical.ViewpointPhysicalCellIntent;
import com.ixnovik.roadnetwork.viewpoint.structure.ViewpointAccessStructureClaim;
import com.ixnovik.roadnetwork.viewpoint.structure.ViewpointAccessTransitionProof;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Physical shape form of one analyzed viewpoint position; no block-state write
 * is resolved by it.
 */
public final class ViewpointPhysicalShapeIntent
        implements Comparable<ViewpointPhysicalShapeIntent> {
    /**
     * Orders by position, then kind, then root, so two intents at one position with the same kind
     * still get a fixed order.
     */
    public static final Comparator<ViewpointPhysicalShapeIntent> CANONICAL_ORDER =
            Comparator.comparing(ViewpointPhysicalShapeIntent::position,
                    RoadPosition.CANONICAL_ORDER)
                    .thenComparing(ViewpointPhysicalShapeIntent::kind)
                    .thenComparing(ViewpointPhysicalShapeIntent::rootSha256);
    /**
     * Sealed to permit only ViewpointPhysicalShapeCompiler.IntentIssueProof, limiting construction
     * to holders of that proof.
     */
    sealed interface IssueProof permits ViewpointPhysicalShapeCompiler.IntentIssueProof {}

    private final String physicalPlanRootSha256;
    private final ViewpointPhysicalCellIntent sourceIntent;
    private final List<ViewpointPhysicalSourceShape> sourceShapes;
    /**
     * Active shapes are drawn from sourceShapes, one per active claim of the cell intent.
     */
    private final List<ViewpointPhysicalSourceShape> activeSourceShapes;
    private final ViewpointPhysicalShapeKind kind;
    private final Optional<StairPlanner.Direction> ascendingDirection;
    private final Optional<ViewpointGuardNeighborProfile> guardProfile;
    /**
     * Must equal what validateTransition recomputes from the two source shapes; any disagreement
     * throws.
     */
    private final boolean identicalMergeFormProved;
    private final String rootSha256;

    private ViewpointPhysicalShapeIntent(
            IssueProof proof,
            String physicalPlanRootSha256,
            ViewpointPhysicalCellIntent sourceIntent,
            List<ViewpointPhysicalSourceShape> sourceShapes,
            ViewpointPhysicalShapeKind kind,
            Optional<StairPlanner.Direction> ascendingDirection,
            Optional<ViewpointGuardNeighborProfile> guardProfile,
            boolean identicalMergeFormProved) {
        Objects.requireNonNull(proof, "proof");
        this.physicalPlanRootSha256 = requireRoot(physicalPlanRootSha256);
        this.sourceIntent = Objects.requireNonNull(sourceIntent, "sourceIntent");
        this.kind = Objects.requireNonNull(kind, "kind");
        this.ascendingDirection = Objects.requireNonNull(ascendingDirection,
                "ascendingDirection");
        this.guardProfile = Objects.requireNonNull(guardProfile, "guardProfile");
        this.identicalMergeFormProved = identicalMergeFormProved;
        ArrayList<ViewpointPhysicalSourceShape> sorted =
                new ArrayList<>(Objects.requireNonNull(sourceShapes, "sourceShapes"));
        // Natural order of the source shapes. The claims of the sorted list must then equal the
        // cell intent's sourceClaims element for element and in the same order. A missing, extra
        // or reordered claim therefore throws.
        sorted.sort(null);
        this.sourceShapes = List.copyOf(sorted);
        if (!this.sourceShapes.stream().map(ViewpointPhysicalSourceShape::sourceClaim)
                .toList().equals(sourceIntent.sourceClaims())) {
            throw new IllegalArgumentException("VIEWPOINT_SHAPE_SOURCE_PROVENANCE_MISMATCH");
        }
        // Each active claim maps to the first source shape carrying an equal claim, and an active
        // claim with no such shape throws. The result is re-sorted into natural order.
        this.activeSourceShapes = sourceIntent.activeClaims().stream()
                .map(active -> this.sourceShapes.stream()
                        .filter(source -> source.sourceClaim().equals(active))
                        .findFirst().orElseThrow(() ->
                                new IllegalArgumentException(
                                        "VIEWPOINT_SHAPE_ACTIVE_PROVENANCE_MISMATCH")))
                .sorted().toList();
        // Parsed as stair-kind != direction present, or guard-barrier kind != profile present. A
        // guard-barrier kind with an empty profile throws, and so does a non-stair kind with a
        // direction.
        if (this.kind == ViewpointPhysicalShapeKind.ASCENDING_STAIR
                != this.ascendingDirection.isPresent()
                || this.kind.guardBarrier() != this.guardProfile.isPresent()) {
            throw new IllegalArgumentException("INVALID_VIEWPOINT_SHAPE_PARAMETERS");
        }
        // Runs after activeSourceShapes is set because it reads it. The root is computed only once
        // every check has passed.
        validateTransition();
        rootSha256 = calculateRoot();
    }

    static ViewpointPhysicalShapeIntent issue(
            IssueProof proof,
            String physicalPlanRootSha256,
            ViewpointPhysicalCellIntent sourceIntent,
            List<ViewpointPhysicalSourceShape> sourceShapes,
            ViewpointPhysicalShapeKind kind,
            Optional<StairPlanner.Direction> ascendingDirection,
            Optional<ViewpointGuardNeighborProfile> guardProfile,
            boolean identicalMergeFormProved) {
        return new ViewpointPhysicalShapeIntent(proof, physicalPlanRootSha256,
                sourceIntent, sourceShapes, kind, ascendingDirection, guardProfile,
                identicalMergeFormProved);
    }

    public String physicalPlanRootSha256() {
        return physicalPlanRootSha256;
    }

    /**
     * These three roots come straight from the cell intent, not from this shape.
     */
    public String semanticIntentRootSha256() {
        return sourceIntent.rootSha256();
    }

    public String structurePlanRootSha256() {
        return sourceIntent.structurePlanRootSha256();
    }

    public String unitRootSha256() {
        return sourceIntent.unitRootSha256();
    }

    public ViewpointPhysicalCellIntent sourceIntent() {
        return sourceIntent;
    }

    public RoadPosition position() {
        return sourceIntent.position();
    }

    public ViewpointPhysicalShapeKind kind() {
        return kind;
    }

    public Optional<StairPlanner.Direction> ascendingDirection() {
        return ascendingDirection;
    }

    public Optional<ViewpointGuardNeighborProfile> guardProfile() {
        return guardProfile;
    }

    public List<ViewpointPhysicalSourceShape> sourceShapes() {
        return sourceShapes;
    }

    public List<ViewpointPhysicalSourceShape> activeSourceShapes() {
        return activeSourceShapes;
    }

    /**
     * Read from the cell intent; the constructor has already made them equal to the claims of
     * sourceShapes.
     */
    public List<ViewpointAccessStructureClaim> sourceClaims() {
        return sourceIntent.sourceClaims();
    }

    public List<ViewpointAccessStructureClaim> activeClaims() {
        return sourceIntent.activeClaims();
    }

    public Optional<ViewpointAccessTransitionProof.Resolution>
            transitionResolution() {
        return sourceIntent.transitionResolution();
    }

    /** Whether both merged source shapes were proved to have the identical form. */
    public boolean identicalMergeFormProved() {
        return identicalMergeFormProved;
    }

    /** Whether the shape kind resolves the final disposition. */
    public boolean dispositionResolved() {
        return kind.dispositionResolved();
    }

    /** Whether the shape kind resolves an exact form. */
    public boolean exactFormResolved() {
        return kind.exactFormResolved();
    }

    /**
     * Delegates to the kind; does not depend on sources or transition.
     */
    public boolean reservationOnly() {
        return kind.reservationOnly();
    }

    /**
     * The flags from here on are constant false for every kind.
     */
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

    public String rootSha256() {
        return rootSha256;
    }

    @Override
    public int compareTo(ViewpointPhysicalShapeIntent other) {
        // Uses CANONICAL_ORDER, so it is consistent with the sort the chunk applies.
        return CANONICAL_ORDER.compare(this, other);
    }

    private void validateTransition() {
        Optional<ViewpointAccessTransitionProof.Resolution> resolution =
                sourceIntent.transitionResolution();
        // Without a transition, there must be exactly one source and one active shape with this
        // intent's kind and direction, and the merge flag must be false. The guard profile is not
        // compared here.
        if (resolution.isEmpty()) {
            if (sourceShapes.size() != 1 || activeSourceShapes.size() != 1
                    || !sameForm(activeSourceShapes.getFirst(), kind, ascendingDirection)
                    || identicalMergeFormProved) {
                throw new IllegalArgumentException("INVALID_NON_TRANSITION_VIEWPOINT_SHAPE");
            }
            return;
        }
        // Only the three merge resolution kinds take the merge path; every other kind is treated
        // as a clipped transition.
        boolean mergeResolution = switch (resolution.orElseThrow().kind()) {
            case MERGE_TRAVERSABLE, MERGE_SUPPORT, MERGE_CLEARANCE -> true;
            default -> false;
        };
        if (mergeResolution) {
            // Asks the compiler only when there are exactly two source shapes, so one or three
            // shapes always count as not identical.
            boolean identical = sourceShapes.size() == 2
                    && ViewpointPhysicalShapeCompiler.identicalMergeFormProved(
                            sourceShapes.getFirst().kind(),
                            sourceShapes.getFirst().ascendingDirection(),
                            sourceShapes.getLast().kind(),
                            sourceShapes.getLast().ascendingDirection());
            // If the pair is judged identical, the flag must be true and the kind and direction
            // must equal the first shape's. Otherwise the flag must be false and the intent must
            // be UNRESOLVED_MERGE with no direction and no guard profile.
            if (identical != identicalMergeFormProved
                    || (identical && !sameForm(sourceShapes.getFirst(), kind,
                            ascendingDirection))
                    || (!identical
                            && (kind != ViewpointPhysicalShapeKind.UNRESOLVED_MERGE
                            || ascendingDirection.isPresent()
                            || guardProfile.isPresent()))) {
                throw new IllegalArgumentException("INVALID_MERGED_VIEWPOINT_SHAPE");
            }
        } else if (activeSourceShapes.size() != 1
                || !sameForm(activeSourceShapes.getFirst(), kind, ascendingDirection)
                || identicalMergeFormProved) {
            throw new IllegalArgumentException("INVALID_CLIPPED_VIEWPOINT_SHAPE");
        }
    }

    /**
     * Hashes the plan root, cell intent root, kind, direction, guard root and merge flag. Next
     * come the source count and roots, then the active count and roots, then the transition root
     * or "NONE", and finally two fixed false values. The counts fix where each list ends.
     */
    private String calculateRoot() {
        CanonicalSha256 sha256 = new CanonicalSha256(
                "dtc-road-network:viewpoint-physical-shape-intent:v1")
                .put(physicalPlanRootSha256)
                .put(sourceIntent.rootSha256())
                .put(kind.name())
                .put(ascendingDirection.map(Enum::name).orElse("NONE"))
                .put(guardProfile.map(ViewpointGuardNeighborProfile::rootSha256)
                        .orElse("NONE"))
                .put(identicalMergeFormProved)
                .put(sourceShapes.size());
        sourceShapes.forEach(source -> sha256.put(source.rootSha256()));
        sha256.put(activeSourceShapes.size());
        activeSourceShapes.forEach(source -> sha256.put(source.rootSha256()));
        return sha256
                .put(sourceIntent.transitionResolution()
                        .map(ViewpointAccessTransitionProof.Resolution::rootSha256)
                        .orElse("NONE"))
                .put(false)
                .put(false)
                .finish();
    }

    /**
     * Compares kind and direction only; guard profiles play no part in this test.
     */
    private static boolean sameForm(
            ViewpointPhysicalSourceShape source,
            ViewpointPhysicalShapeKind expectedKind,
            Optional<StairPlanner.Direction> expectedDirection) {
        return source.kind() == expectedKind
                && source.ascendingDirection().equals(expectedDirection);
    }

    /**
     * Format check only; the value is not tied to any plan shown here.
     */
    private static String requireRoot(String value) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid physicalPlanRootSha256");
        }
        return value;
    }
}

/*
 * Builds one decoded shape intent for a single cell from one or two source shapes, checking
 * structure and then recomputing two hash roots that must equal the supplied ones. The constructor
 * runs in a fixed order: root strings, canonical source shapes on one cell, active index
 * selection, transition provenance, derived semantic fields with the semantic root check, shape
 * parameters, shape disposition, and finally the shape intent root. With no transition resolution
 * there is exactly one source; with one there are exactly two, and the resolution kind decides
 * whether the shape is a merge or a clipped single source. matches compares the result with a
 * ViewpointPhysicalShapeIntent field by field and shape by shape.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.shape;

import com.ixnovik.roadnetwork.access.StairPlanner;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.ixnovik.roadnetwork.viewpoint.physical.ViewpointPhysicalIntentKind;
import com.ixnovik.roadnetwork.viewpoint.structure.ViewpointAccessStructureClaim;
import com.ixnovik.roadnetwork.viewpoint.structure.ViewpointAccessStructureComponent;
import com.ixnovik.roadnetwork.viewpoint.structure.ViewpointAccessTransitionProof;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/** Decoded, non-authenticated shape intent for one viewpoint cell. */
public final class DecodedViewpointPhysicalShapeIntent
        implements Comparable<DecodedViewpointPhysicalShapeIntent> {
    /**
     * Canonical order is position (by RoadPosition.CANONICAL_ORDER), then shape kind, then root
     * hash; compareTo uses it, so the chunk's sort and hash order follow it.
     */
    public static final Comparator<DecodedViewpointPhysicalShapeIntent>
            CANONICAL_ORDER = Comparator
            .comparing(DecodedViewpointPhysicalShapeIntent::position,
                    RoadPosition.CANONICAL_ORDER)
            .thenComparing(DecodedViewpointPhysicalShapeIntent::kind)
            .thenComparing(DecodedViewpointPhysicalShapeIntent::rootSha256);

    private final String physicalPlanRootSha256;
    private final String structurePlanRootSha256;
    private final String unitRootSha256;
    private final String semanticIntentRootSha256;
    private final int unitIndex;
    private final RoadPosition position;
    private final ViewpointPhysicalIntentKind semanticKind;
    private final Optional<StairPlanner.Direction> semanticStairDirection;
    private final boolean semanticVehicleCapable;
    private final List<DecodedViewpointPhysicalSourceShape> sourceShapes;
    private final List<DecodedViewpointPhysicalSourceShape> activeSourceShapes;
    private final List<Integer> activeSourceIndexes;
    private final Optional<ViewpointAccessTransitionProof.Resolution> transitionResolution;
    private final ViewpointPhysicalShapeKind kind;
    private final Optional<StairPlanner.Direction> ascendingDirection;
    private final Optional<ViewpointGuardNeighborProfile> guardProfile;
    private final boolean identicalMergeFormProved;
    private final String rootSha256;

    /**
     * Each validation step reads fields set by the steps before it, so moving assignments or
     * checks around can make a later helper see null fields.
     */
    DecodedViewpointPhysicalShapeIntent(
            String physicalPlanRootSha256,
            String structurePlanRootSha256,
            String unitRootSha256,
            String semanticIntentRootSha256,
            int unitIndex,
            List<DecodedViewpointPhysicalSourceShape> sourceShapes,
            List<Integer> activeSourceIndexes,
            Optional<ViewpointAccessTransitionProof.Resolution> transitionResolution,
            ViewpointPhysicalShapeKind kind,
            Optional<StairPlanner.Direction> ascendingDirection,
            Optional<ViewpointGuardNeighborProfile> guardProfile,
            Optional<String> guardProfileRootSha256,
            boolean identicalMergeFormProved,
            String shapeIntentRootSha256) {
        this.physicalPlanRootSha256 = requireRoot(
                physicalPlanRootSha256, "physicalPlanRootSha256");
        this.structurePlanRootSha256 = requireRoot(
                structurePlanRootSha256, "structurePlanRootSha256");
        this.unitRootSha256 = requireRoot(unitRootSha256, "unitRootSha256");
        this.semanticIntentRootSha256 = requireRoot(
                semanticIntentRootSha256, "semanticIntentRootSha256");
        // Every source shape must carry this same unit index, which the loop below enforces.
        if (unitIndex < 0) {
            throw new IllegalArgumentException("INVALID_DECODED_VIEWPOINT_UNIT_INDEX");
        }
        this.unitIndex = unitIndex;

        List<DecodedViewpointPhysicalSourceShape> sources = new ArrayList<>(
                Objects.requireNonNull(sourceShapes, "sourceShapes"));
        // Only one or two sources are allowed; the transition checks later narrow this to exactly
        // one without a resolution and exactly two with one.
        if (sources.size() < 1 || sources.size() > 2) {
            throw new IllegalArgumentException("INVALID_DECODED_VIEWPOINT_SOURCE_COUNT");
        }
        DecodedViewpointPhysicalSourceShape previous = null;
        for (DecodedViewpointPhysicalSourceShape source : sources) {
            Objects.requireNonNull(source, "sourceShape");
            // Sources must be strictly increasing by their compareTo, so a duplicate (comparison
            // 0) or a reversed pair is rejected rather than reordered.
            if (source.unitIndex() != unitIndex
                    || (previous != null && previous.compareTo(source) >= 0)) {
                throw new IllegalArgumentException(
                        "NON_CANONICAL_DECODED_VIEWPOINT_SOURCE_SHAPES");
            }
            previous = source;
        }
        this.sourceShapes = List.copyOf(sources);
        // The cell is taken from the first source's claim, and every other source must name the
        // same position.
        this.position = sources.getFirst().sourceClaim().position();
        if (sources.stream().anyMatch(source -> !source.sourceClaim()
                .position().equals(this.position))) {
            throw new IllegalArgumentException("CROSS_CELL_DECODED_VIEWPOINT_SOURCES");
        }

        List<Integer> active = new ArrayList<>(Objects.requireNonNull(
                activeSourceIndexes, "activeSourceIndexes"));
        // Between one active source and as many as there are sources.
        if (active.size() < 1 || active.size() > sources.size()) {
            throw new IllegalArgumentException("INVALID_DECODED_VIEWPOINT_ACTIVE_COUNT");
        }
        List<DecodedViewpointPhysicalSourceShape> activeSources =
                new ArrayList<>(active.size());
        int previousIndex = -1;
        for (Integer index : active) {
            int value = Objects.requireNonNull(index, "activeSourceIndex");
            // Indexes must be strictly increasing and in range; with two sources, [0], [1] and [0,
            // 1] pass, while [1, 0], [0, 0] and [2] fail.
            if (value <= previousIndex || value >= sources.size()) {
                throw new IllegalArgumentException(
                        "NON_CANONICAL_DECODED_VIEWPOINT_ACTIVE_REFERENCES");
            }
            previousIndex = value;
            activeSources.add(sources.get(value));
        }
        this.activeSourceIndexes = List.copyOf(active);
        this.activeSourceShapes = List.copyOf(activeSources);

        this.transitionResolution = Objects.requireNonNull(
                transitionResolution, "transitionResolution");
        // Runs only after sourceShapes, activeSourceShapes, activeSourceIndexes and
        // transitionResolution are assigned, because it reads them through sourceClaims and
        // activeClaims.
        validateSemanticProvenance();

        List<ViewpointAccessStructureClaim> originalClaims = sourceClaims();
        List<ViewpointAccessStructureClaim> effectiveClaims = activeClaims();
        // The semantic kind comes from the active claims, while the stair direction and vehicle
        // capability come from all source claims, including any that were clipped away.
        this.semanticKind = semanticKind(transitionResolution, effectiveClaims);
        this.semanticStairDirection = semanticStairDirection(originalClaims);
        this.semanticVehicleCapable = originalClaims.stream()
                .anyMatch(claim -> claim.component()
                        == ViewpointAccessStructureComponent.VEHICLE_ACCESS);
        // Must follow the three derived fields above, since the recomputed semantic root hashes
        // them; a supplied root that disagrees rejects the whole intent.
        String recomputedSemanticRoot = calculateSemanticIntentRoot();
        requireEqual(recomputedSemanticRoot, this.semanticIntentRootSha256,
                "DECODED_VIEWPOINT_SEMANTIC_INTENT_ROOT_MISMATCH");

        this.kind = Objects.requireNonNull(kind, "kind");
        this.ascendingDirection = Objects.requireNonNull(
                ascendingDirection, "ascendingDirection");
        this.guardProfile = Objects.requireNonNull(guardProfile, "guardProfile");
        this.identicalMergeFormProved = identicalMergeFormProved;
        // Three pairings must hold: an ascending direction exactly when the kind is
        // ASCENDING_STAIR, a guard profile exactly when the kind is a guard barrier, and a
        // supplied profile root exactly when a profile is present.
        if ((this.kind == ViewpointPhysicalShapeKind.ASCENDING_STAIR)
                != this.ascendingDirection.isPresent()
                || this.kind.guardBarrier() != this.guardProfile.isPresent()
                || this.guardProfile.isPresent() != Objects.requireNonNull(
                        guardProfileRootSha256, "guardProfileRootSha256")
                .isPresent()) {
            throw new IllegalArgumentException("INVALID_DECODED_VIEWPOINT_SHAPE_PARAMETERS");
        }
        // The profile's own root must equal the supplied profile root string.
        this.guardProfile.ifPresent(profile -> requireEqual(profile.rootSha256(),
                guardProfileRootSha256.orElseThrow(),
                "DECODED_VIEWPOINT_GUARD_PROFILE_ROOT_MISMATCH"));
        // Needs kind, ascendingDirection, guardProfile and identicalMergeFormProved assigned
        // first.
        validateShapeDisposition();
        // Computed last because it covers every field, including the semantic root and all source
        // and active shape roots.
        this.rootSha256 = calculateRoot();
        requireEqual(this.rootSha256, requireRoot(
                shapeIntentRootSha256, "shapeIntentRootSha256"),
                "DECODED_VIEWPOINT_SHAPE_INTENT_ROOT_MISMATCH");
    }

    public String physicalPlanRootSha256() { return physicalPlanRootSha256; }
    public String structurePlanRootSha256() { return structurePlanRootSha256; }
    public String unitRootSha256() { return unitRootSha256; }
    public String semanticIntentRootSha256() { return semanticIntentRootSha256; }
    public int unitIndex() { return unitIndex; }
    public RoadPosition position() { return position; }
    public ViewpointPhysicalIntentKind semanticKind() { return semanticKind; }
    public Optional<StairPlanner.Direction> semanticStairDirection() {
        return semanticStairDirection;
    }
    public boolean semanticVehicleCapable() { return semanticVehicleCapable; }
    public List<DecodedViewpointPhysicalSourceShape> sourceShapes() { return sourceShapes; }
    public List<DecodedViewpointPhysicalSourceShape> activeSourceShapes() {
        return activeSourceShapes;
    }
    public List<Integer> activeSourceIndexes() { return activeSourceIndexes; }
    public List<ViewpointAccessStructureClaim> sourceClaims() {
        return sourceShapes.stream()
                .map(DecodedViewpointPhysicalSourceShape::sourceClaim).toList();
    }
    public List<ViewpointAccessStructureClaim> activeClaims() {
        return activeSourceShapes.stream()
                .map(DecodedViewpointPhysicalSourceShape::sourceClaim).toList();
    }
    public Optional<ViewpointAccessTransitionProof.Resolution> transitionResolution() {
        return transitionResolution;
    }
    public ViewpointPhysicalShapeKind kind() { return kind; }
    public Optional<StairPlanner.Direction> ascendingDirection() {
        return ascendingDirection;
    }
    public Optional<ViewpointGuardNeighborProfile> guardProfile() {
        return guardProfile;
    }
    public boolean identicalMergeFormProved() { return identicalMergeFormProved; }
    public String rootSha256() { return rootSha256; }

    public boolean sourceAuthenticated() { return false; }
    public boolean transitionSafetyAuthenticated() { return false; }
    public boolean exactBlockStateResolved() { return false; }
    public boolean exactWriteResolved() { return false; }
    public boolean vehicleDriveabilityVerified() { return false; }
    public boolean runtimeVehicleCapabilityVerified() { return false; }
    public boolean coreIntegrated() { return false; }
    public boolean vanillaStructureRegistered() { return false; }
    public boolean citiesOwnershipAuthenticated() { return false; }
    public boolean runtimeWorldIdentityVerified() { return false; }
    public boolean persistenceAuthorized() { return false; }
    public boolean publicationAuthorized() { return false; }
    public boolean worldAccessAuthorized() { return false; }
    public boolean chunkLoadingAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }

    /**
     * Cheap scalar and root comparisons run first, and the size checks make sure the index loops
     * below stay within the source's lists; shapes are then paired by index.
     */
    boolean matches(ViewpointPhysicalShapeIntent source) {
        if (source == null
                || !physicalPlanRootSha256.equals(source.physicalPlanRootSha256())
                || !structurePlanRootSha256.equals(source.structurePlanRootSha256())
                || !unitRootSha256.equals(source.unitRootSha256())
                || !semanticIntentRootSha256.equals(source.semanticIntentRootSha256())
                || !position.equals(source.position())
                || kind != source.kind()
                || !ascendingDirection.equals(source.ascendingDirection())
                || !guardProfile.equals(source.guardProfile())
                || identicalMergeFormProved != source.identicalMergeFormProved()
                || !transitionResolution.equals(source.transitionResolution())
                || sourceShapes.size() != source.sourceShapes().size()
                || activeSourceShapes.size() != source.activeSourceShapes().size()
                || !rootSha256.equals(source.rootSha256())) {
            return false;
        }
        for (int i = 0; i < sourceShapes.size(); i++) {
            if (!sourceShapes.get(i).matches(source.sourceShapes().get(i))) return false;
        }
        for (int i = 0; i < activeSourceShapes.size(); i++) {
            if (!activeSourceShapes.get(i).matches(
                    source.activeSourceShapes().get(i))) return false;
        }
        return true;
    }

    @Override
    public int compareTo(DecodedViewpointPhysicalShapeIntent other) {
        return CANONICAL_ORDER.compare(this, Objects.requireNonNull(other, "other"));
    }

    /**
     * With no resolution, the intent must be exactly one source with active indexes [0]. With a
     * resolution, the stored source claims, in source shape order, must equal the resolution's two
     * source claims sorted, and the active claims must equal its effective claims sorted, so the
     * shape order has to agree with the claims' natural order.
     */
    private void validateSemanticProvenance() {
        if (transitionResolution.isEmpty()) {
            if (sourceShapes.size() != 1 || activeSourceIndexes.size() != 1
                    || activeSourceIndexes.getFirst() != 0) {
                throw new IllegalArgumentException(
                        "INVALID_DECODED_NON_TRANSITION_PROVENANCE");
            }
            return;
        }
        ViewpointAccessTransitionProof.Resolution resolution =
                transitionResolution.orElseThrow();
        List<ViewpointAccessStructureClaim> sourceClaims = List.of(
                resolution.firstSource(), resolution.secondSource()).stream()
                .sorted().toList();
        if (sourceShapes.size() != 2
                || !sourceClaims().equals(sourceClaims)
                || !activeClaims().equals(resolution.effectiveClaims().stream()
                        .sorted().toList())) {
            throw new IllegalArgumentException("DECODED_VIEWPOINT_TRANSITION_MISMATCH");
        }
    }

    /**
     * Without a transition, the shape copies its single source's kind and direction and cannot
     * claim an identical merge form. Merge resolutions must carry the identical-form flag exactly
     * as the compiler computes it for the two sources: when identical, the shape copies the first
     * source's form; otherwise it must be UNRESOLVED_MERGE with no direction and no guard. Any
     * other resolution kind must leave exactly one active source whose form the shape copies, with
     * the flag false.
     */
    private void validateShapeDisposition() {
        if (transitionResolution.isEmpty()) {
            if (!sameForm(sourceShapes.getFirst(), kind, ascendingDirection)
                    || identicalMergeFormProved) {
                throw new IllegalArgumentException("INVALID_DECODED_NON_TRANSITION_SHAPE");
            }
            return;
        }
        ViewpointAccessTransitionProof.Resolution resolution =
                transitionResolution.orElseThrow();
        boolean merged;
        switch (resolution.kind()) {
            case MERGE_TRAVERSABLE, MERGE_SUPPORT, MERGE_CLEARANCE -> merged = true;
            default -> merged = false;
        }
        if (merged) {
            boolean identicalMergeForm = sourceShapes.size() == 2
                    && ViewpointPhysicalShapeCompiler.identicalMergeFormProved(
                            sourceShapes.getFirst().kind(),
                            sourceShapes.getFirst().ascendingDirection(),
                            sourceShapes.getLast().kind(),
                            sourceShapes.getLast().ascendingDirection());
            if (identicalMergeForm != identicalMergeFormProved
                    || (identicalMergeForm && !sameForm(sourceShapes.getFirst(), kind,
                            ascendingDirection))
                    || (!identicalMergeForm && (kind
                            != ViewpointPhysicalShapeKind.UNRESOLVED_MERGE
                            || ascendingDirection.isPresent()
                            || guardProfile.isPresent()))) {
                throw new IllegalArgumentException("INVALID_DECODED_MERGED_SHAPE");
            }
            return;
        }
        if (activeSourceShapes.size() != 1
                || !sameForm(activeSourceShapes.getFirst(), kind, ascendingDirection)
                || identicalMergeFormProved) {
            throw new IllegalArgumentException("INVALID_DECODED_CLIPPED_SHAPE");
        }
    }

    /**
     * Hash order is structure root, unit root, cell token, semantic kind, stair direction or NONE,
     * vehicle flag, a fixed false, the active claim count and roots, the source claim count and
     * roots, then the resolution root or NONE. Each count precedes its list, so claims cannot
     * shift from one list to the other without changing the hash.
     */
    private String calculateSemanticIntentRoot() {
        CanonicalSha256 hash = new CanonicalSha256(
                        "dtc-road-network:viewpoint-physical-cell-intent:v1")
                        .put(structurePlanRootSha256).put(unitRootSha256)
                        .put(position.canonicalToken())
                        .put(semanticKind.name())
                        .put(semanticStairDirection
                                .map(StairPlanner.Direction::name).orElse("NONE"))
                        .put(semanticVehicleCapable)
                        .put(false)
                        .put(activeClaims().size());
        activeClaims().forEach(claim -> hash.put(claim.rootSha256()));
        hash.put(sourceClaims().size());
        sourceClaims().forEach(claim -> hash.put(claim.rootSha256()));
        return hash.put(transitionResolution
                        .map(ViewpointAccessTransitionProof.Resolution::rootSha256)
                        .orElse("NONE"))
                .finish();
    }

    /**
     * Covers the physical plan root, the semantic root, the shape parameters (absent values hashed
     * as NONE), the merge flag, source and active shape roots each preceded by their counts, the
     * resolution root or NONE, and two fixed false values at the end.
     */
    private String calculateRoot() {
        CanonicalSha256 hash = new CanonicalSha256(
                        "dtc-road-network:viewpoint-physical-shape-intent:v1")
                        .put(physicalPlanRootSha256)
                        .put(semanticIntentRootSha256)
                        .put(kind.name())
                        .put(ascendingDirection.map(StairPlanner.Direction::name)
                                .orElse("NONE"))
                        .put(guardProfile.map(
                                ViewpointGuardNeighborProfile::rootSha256).orElse("NONE"))
                        .put(identicalMergeFormProved)
                        .put(sourceShapes.size());
        sourceShapes.forEach(shape -> hash.put(shape.rootSha256()));
        hash.put(activeSourceShapes.size());
        activeSourceShapes.forEach(shape -> hash.put(shape.rootSha256()));
        return hash.put(transitionResolution
                        .map(ViewpointAccessTransitionProof.Resolution::rootSha256)
                        .orElse("NONE"))
                .put(false).put(false).finish();
    }

    /**
     * Merge resolutions map to the matching UNRESOLVED_MIXED kind regardless of the claims; clip
     * and deduplicate resolutions, and the no-transition case, take the kind decoded from the
     * first active claim.
     */
    private static ViewpointPhysicalIntentKind semanticKind(
            Optional<ViewpointAccessTransitionProof.Resolution> resolution,
            List<ViewpointAccessStructureClaim> activeClaims) {
        if (resolution.isEmpty()) return decodeKind(activeClaims.getFirst());
        return switch (resolution.orElseThrow().kind()) {
            case MERGE_TRAVERSABLE -> ViewpointPhysicalIntentKind
                    .UNRESOLVED_MIXED_TRAVERSABLE;
            case MERGE_SUPPORT -> ViewpointPhysicalIntentKind.UNRESOLVED_MIXED_SUPPORT;
            case MERGE_CLEARANCE -> ViewpointPhysicalIntentKind
                    .UNRESOLVED_MIXED_CLEARANCE;
            case CLIP_PLATFORM_GUARD_FOR_ACCESS,
                    DEDUPLICATE_PLATFORM_GUARD_TO_ACCESS_GUARD,
                    CLIP_PEDESTRIAN_GUARD_FOR_VEHICLE -> decodeKind(activeClaims.getFirst());
        };
    }

    /**
     * Collects each claim's decoded stair direction in a set, so two claims with the same
     * direction count once and pass; two different directions throw, and claims with no direction
     * yield empty.
     */
    private static Optional<StairPlanner.Direction> semanticStairDirection(
            List<ViewpointAccessStructureClaim> claims) {
        Set<StairPlanner.Direction> directions = new HashSet<>();
        for (ViewpointAccessStructureClaim claim : claims) {
            ViewpointPhysicalIntentKind.decode(claim)
                    .stairDirection().ifPresent(directions::add);
        }
        if (directions.size() > 1) {
            throw new IllegalArgumentException("CONFLICTING_DECODED_STAIR_DIRECTIONS");
        }
        return directions.stream().findFirst();
    }

    private static ViewpointPhysicalIntentKind decodeKind(
            ViewpointAccessStructureClaim claim) {
        return ViewpointPhysicalIntentKind.decode(claim).kind();
    }

    /**
     * Compares only kind and ascending direction; the guard profile is not part of the form.
     */
    private static boolean sameForm(
            DecodedViewpointPhysicalSourceShape source,
            ViewpointPhysicalShapeKind kind,
            Optional<StairPlanner.Direction> direction) {
        return source.kind() == kind
                && source.ascendingDirection().equals(direction);
    }

    /**
     * The failure message names the field; whatever CanonicalSha256.isSha256 rejects fails here.
     */
    private static String requireRoot(String value, String field) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid " + field);
        }
        return value;
    }

    /**
     * Calls equals on actual, so actual must be non-null; every caller passes a freshly computed
     * root or a validated profile root.
     */
    private static void requireEqual(String actual, String expected,
            String failure) {
        if (!actual.equals(expected)) throw new IllegalArgumentException(failure);
    }
}

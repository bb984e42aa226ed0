/*
 * Builds one immutable, validated intent for a single road cell from one or two active structure
 * claims, optionally backed by a transition proof that names two source claims and how they were
 * merged, clipped or deduplicated. Instances come only through issue, whose IssueProof argument is
 * sealed to the compiler's CellIssueProof. The constructor derives the cell's position, kind,
 * stair direction and vehicle capability from the claims, then hashes every field into rootSha256.
 * The canonical order and the root let ViewpointPhysicalIntentChunk sort and hash a set of these
 * intents deterministically.
 */
package com.ixnovik.roadnetwork.viewpoint.physical;

import com.ixnovik.roadnetwork.access.StairPlanner;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;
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

public final class ViewpointPhysicalCellIntent implements Comparable<ViewpointPhysicalCellIntent> {
    /**
     * Orders by position first, then by the kind enum's declaration order, and last by root
     * string, so two intents tie only when their roots are equal; compareTo and the chunk's
     * natural-order sort both use it.
     */
    public static final Comparator<ViewpointPhysicalCellIntent> CANONICAL_ORDER =
            Comparator.comparing(ViewpointPhysicalCellIntent::position, RoadPosition.CANONICAL_ORDER)
                    .thenComparing(ViewpointPhysicalCellIntent::kind)
                    .thenComparing(ViewpointPhysicalCellIntent::rootSha256);

    private final String structurePlanRootSha256;
    private final String unitRootSha256;
    private final RoadPosition position;
    private final ViewpointPhysicalIntentKind kind;
    /**
     * Empty when no source claim decodes to a stair direction; the constructor throws when source
     * claims disagree on one.
     */
    private final Optional<StairPlanner.Direction> stairDirection;
    private final boolean vehicleCapable;
    private final List<ViewpointAccessStructureClaim> activeClaims;
    /**
     * Without a transition proof this is the same list as activeClaims; with one it holds the
     * proof's two sources, and the stair and vehicle checks read these rather than the active
     * claims.
     */
    private final List<ViewpointAccessStructureClaim> sourceClaims;
    private final Optional<ViewpointAccessTransitionProof.Resolution> transitionResolution;
    private final String rootSha256;

    private ViewpointPhysicalCellIntent(
            IssueProof proof,
            String structurePlanRootSha256,
            String unitRootSha256,
            List<ViewpointAccessStructureClaim> suppliedActiveClaims,
            Optional<ViewpointAccessTransitionProof.Resolution> transitionResolution
    ) {
        Objects.requireNonNull(proof, "proof");
        this.structurePlanRootSha256 = requireRoot(structurePlanRootSha256, "structurePlanRootSha256");
        this.unitRootSha256 = requireRoot(unitRootSha256, "unitRootSha256");
        this.transitionResolution = Objects.requireNonNull(transitionResolution, "transitionResolution");
        List<ViewpointAccessStructureClaim> activeSource = new ArrayList<>(
                Objects.requireNonNull(suppliedActiveClaims, "suppliedActiveClaims")
        );
        // Sorting before the checks makes the stored list, the position taken from its first
        // element and the root independent of the order the caller supplied.
        activeSource.sort(ViewpointAccessStructureClaim.CANONICAL_ORDER);
        // One or two claims are accepted here, and the HashSet comparison rejects a repeat, so a
        // list holding the same claim twice fails even though its size is 2.
        if (activeSource.isEmpty() || activeSource.size() > 2
                || new HashSet<>(activeSource).size() != activeSource.size()) {
            throw new IllegalArgumentException("INVALID_ACTIVE_VIEWPOINT_INTENT_CLAIMS");
        }
        this.activeClaims = List.copyOf(activeSource);
        this.position = activeClaims.getFirst().position();
        // Every active claim must sit on the same position as the first one.
        if (activeClaims.stream().anyMatch(claim -> !claim.position().equals(position))) {
            throw new IllegalArgumentException("CROSS_CELL_VIEWPOINT_INTENT");
        }
        if (transitionResolution.isPresent()) {
            var transitionProof = transitionResolution.orElseThrow();
            // The proof must be for this cell, and its effective claims, sorted by their natural
            // order, must equal activeClaims element by element, so a proof for another claim set
            // is refused.
            List<ViewpointAccessStructureClaim> effectiveActive = transitionProof.effectiveClaims().stream()
                    .sorted()
                    .toList();
            if (!transitionProof.position().equals(position) || !effectiveActive.equals(activeClaims)) {
                throw new IllegalArgumentException("TRANSITION_ACTIVE_CLAIM_MISMATCH");
            }
            // Keeping both sources sorted means the root does not depend on which source the proof
            // names first.
            this.sourceClaims = List.of(transitionProof.firstSource(), transitionProof.secondSource()).stream()
                    .sorted()
                    .toList();
            this.kind = transitionKind(transitionProof, activeClaims);
        } else {
            // Without a proof only a single claim is accepted, and its decoded kind becomes the
            // cell's kind.
            if (activeClaims.size() != 1) {
                throw new IllegalArgumentException("UNPROVED_MULTI_CLAIM_VIEWPOINT_CELL");
            }
            this.sourceClaims = activeClaims;
            this.kind = ViewpointPhysicalIntentKind.decode(activeClaims.getFirst()).kind();
        }
        // A set lets two sources naming the same direction pass while two different directions
        // throw; with no directions the Optional stays empty.
        Set<StairPlanner.Direction> directions = new HashSet<>();
        for (ViewpointAccessStructureClaim claim : sourceClaims) {
            ViewpointPhysicalIntentKind.decode(claim).stairDirection().ifPresent(directions::add);
        }
        if (directions.size() > 1) {
            throw new IllegalArgumentException("CONFLICTING_STAIR_DIRECTIONS");
        }
        this.stairDirection = directions.stream().findFirst();
        // With a transition, vehicle access among the sources makes the cell vehicle-capable even
        // if that claim is not among the active ones.
        this.vehicleCapable = sourceClaims.stream().anyMatch(
                claim -> claim.component() == ViewpointAccessStructureComponent.VEHICLE_ACCESS
        );
        // Runs last because it reads every other field, which must already be assigned.
        this.rootSha256 = calculateRoot();
    }

    /**
     * Package-private and gated by IssueProof, so intents are created only by code that can hold
     * the compiler's CellIssueProof.
     */
    static ViewpointPhysicalCellIntent issue(
            IssueProof proof,
            String structurePlanRootSha256,
            String unitRootSha256,
            List<ViewpointAccessStructureClaim> suppliedActiveClaims,
            Optional<ViewpointAccessTransitionProof.Resolution> transitionResolution
    ) {
        return new ViewpointPhysicalCellIntent(
                proof,
                structurePlanRootSha256,
                unitRootSha256,
                suppliedActiveClaims,
                transitionResolution
        );
    }

    public String structurePlanRootSha256() { return structurePlanRootSha256; }
    public String unitRootSha256() { return unitRootSha256; }
    public RoadPosition position() { return position; }
    public ViewpointPhysicalIntentKind kind() { return kind; }
    public Optional<StairPlanner.Direction> stairDirection() { return stairDirection; }
    public boolean vehicleCapable() { return vehicleCapable; }
    public List<ViewpointAccessStructureClaim> activeClaims() { return activeClaims; }
    public List<ViewpointAccessStructureClaim> sourceClaims() { return sourceClaims; }
    public Optional<ViewpointAccessTransitionProof.Resolution> transitionResolution() {
        return transitionResolution;
    }
    public String rootSha256() { return rootSha256; }
    /**
     * Each of these flags returns a fixed false; the intent grants none of these steps.
     */
    public boolean exactWriteResolved() { return false; }
    public boolean citiesOwnershipAuthenticated() { return false; }
    public boolean runtimeWorldIdentityVerified() { return false; }
    public boolean persistenceAuthorized() { return false; }
    public boolean publicationAuthorized() { return false; }
    public boolean worldAccessAuthorized() { return false; }
    public boolean chunkLoadingAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }

    @Override
    public int compareTo(ViewpointPhysicalCellIntent other) {
        return CANONICAL_ORDER.compare(this, other);
    }

    private String calculateRoot() {
        // Fields are hashed in a fixed order after a versioned domain string, absent values are
        // written as NONE, and each list's size precedes its roots so a claim cannot move between
        // the active and source lists without changing the digest.
        CanonicalSha256 sha = new CanonicalSha256("dtc-road-network:viewpoint-physical-cell-intent:v1")
                .put(structurePlanRootSha256)
                .put(unitRootSha256)
                .put(position.canonicalToken())
                .put(kind.name())
                .put(stairDirection.map(Enum::name).orElse("NONE"))
                .put(vehicleCapable)
                .put(false)
                .put(activeClaims.size());
        activeClaims.forEach(claim -> sha.put(claim.rootSha256()));
        sha.put(sourceClaims.size());
        sourceClaims.forEach(claim -> sha.put(claim.rootSha256()));
        sha.put(transitionResolution.map(ViewpointAccessTransitionProof.Resolution::rootSha256).orElse("NONE"));
        return sha.finish();
    }

    private static ViewpointPhysicalIntentKind transitionKind(
            ViewpointAccessTransitionProof.Resolution proof,
            List<ViewpointAccessStructureClaim> activeClaims
    ) {
        // The switch has no default, so every transition kind must appear here. Merges map to one
        // of the unresolved mixed kinds, while clip and deduplicate transitions must leave exactly
        // one active claim, whose own decoded kind is kept.
        return switch (proof.kind()) {
            case MERGE_TRAVERSABLE -> ViewpointPhysicalIntentKind.UNRESOLVED_MIXED_TRAVERSABLE;
            case MERGE_SUPPORT -> ViewpointPhysicalIntentKind.UNRESOLVED_MIXED_SUPPORT;
            case MERGE_CLEARANCE -> ViewpointPhysicalIntentKind.UNRESOLVED_MIXED_CLEARANCE;
            case CLIP_PLATFORM_GUARD_FOR_ACCESS, DEDUPLICATE_PLATFORM_GUARD_TO_ACCESS_GUARD,
                 CLIP_PEDESTRIAN_GUARD_FOR_VEHICLE -> {
                if (activeClaims.size() != 1) {
                    throw new IllegalArgumentException("INVALID_CLIPPED_TRANSITION_ACTIVE_COUNT");
                }
                yield ViewpointPhysicalIntentKind.decode(activeClaims.getFirst()).kind();
            }
        };
    }

    private static String requireRoot(String value, String label) {
        // Accepts only what CanonicalSha256.isSha256 accepts; the label names the failing argument
        // in the exception message.
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid " + label);
        }
        return value;
    }

    /**
     * Sealed to the compiler's CellIssueProof, so only that type can satisfy the proof argument of
     * issue.
     */
    sealed interface IssueProof permits ViewpointPhysicalIntentCompiler.CellIssueProof {
    }
}

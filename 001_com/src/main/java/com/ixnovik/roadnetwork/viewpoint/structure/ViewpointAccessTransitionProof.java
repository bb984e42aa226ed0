/*
 * Builds an immutable, hashed proof of how a viewpoint's platform, pedestrian access and optional
 * vehicle access meet. Each Resolution pairs two claims of different components at one shared
 * position. It normalises their order, checks that their roles fit its kind, and reports which
 * claims remain and which guard claim is dropped. The private constructor is reached through
 * issue, which needs an IssueProof whose only permitted implementation is the compiler's
 * TransitionIssueProof. It validates ids and roots, sorts and indexes the resolutions, collects
 * clipped roots and hashes everything, so suppresses and merges can answer from those indexes.
 */
package com.ixnovik.roadnetwork.viewpoint.structure;

import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Issued proof of the transition between a viewpoint's platform, pedestrian access and optional vehicle access.
 */
public final class ViewpointAccessTransitionProof {
    /** Fixed transition actions. */
    public enum ResolutionKind {
        /**
         * The three MERGE kinds keep both source claims and clip nothing. The other three kinds
         * each keep one access claim and drop one guard claim, as effectiveClaims and clippedClaim
         * encode.
         */
        MERGE_TRAVERSABLE,
        MERGE_SUPPORT,
        MERGE_CLEARANCE,
        CLIP_PLATFORM_GUARD_FOR_ACCESS,
        DEDUPLICATE_PLATFORM_GUARD_TO_ACCESS_GUARD,
        CLIP_PEDESTRIAN_GUARD_FOR_VEHICLE
    }

    /** Local claim reduction or component merge with stable identity and source provenance. */
    public record Resolution(ResolutionKind kind, ViewpointAccessStructureClaim firstSource,
                             ViewpointAccessStructureClaim secondSource)
            implements Comparable<Resolution> {
        /**
         * Orders by shared position first, then kind, then the two source roots. The outer
         * constructor sorts with it, so the stored list and the proof hash do not depend on the
         * order in which resolutions were supplied.
         */
        private static final Comparator<Resolution> CANONICAL_ORDER =
                Comparator.comparing((final Resolution value) -> value.firstSource().position(),
                                RoadPosition.CANONICAL_ORDER)
                        .thenComparing(Resolution::kind)
                        .thenComparing(value -> value.firstSource().rootSha256())
                        .thenComparing(value -> value.secondSource().rootSha256());

        /**
         * The parameters are swapped before the record fields are assigned, so Resolution(k, a, b)
         * and Resolution(k, b, a) store the same fields. They therefore compare equal and hash to
         * the same rootSha256.
         */
        public Resolution {
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(firstSource, "firstSource");
            Objects.requireNonNull(secondSource, "secondSource");
            if (ViewpointAccessStructureClaim.CANONICAL_ORDER.compare(firstSource,
                    secondSource) > 0) {
                final ViewpointAccessStructureClaim original = firstSource;
                firstSource = secondSource;
                secondSource = original;
            }
            // Both claims must share one viewpoint and one exact position, and must be different
            // components. For example, a PLATFORM and a PEDESTRIAN_ACCESS claim with kind
            // MERGE_SUPPORT fail, because validRoles finds no vehicle claim.
            if (!firstSource.viewpointId().equals(secondSource.viewpointId())
                    || !firstSource.position().equals(secondSource.position())
                    || firstSource.component() == secondSource.component()
                    || !validRoles(kind, firstSource, secondSource)) {
                throw new IllegalArgumentException("invalid viewpoint transition resolution");
            }
        }

        /** Shared endpoint of both source claims. */
        public RoadPosition position() {
            return firstSource.position();
        }

        /** Remaining records represented by this local decision. */
        public List<ViewpointAccessStructureClaim> effectiveClaims() {
            // The merge kinds return both sources. CLIP_PLATFORM_GUARD_FOR_ACCESS and
            // DEDUPLICATE_PLATFORM_GUARD_TO_ACCESS_GUARD keep only the pedestrian claim, and
            // CLIP_PEDESTRIAN_GUARD_FOR_VEHICLE keeps only the vehicle claim.
            return switch (kind) {
                case MERGE_TRAVERSABLE, MERGE_SUPPORT, MERGE_CLEARANCE -> List.of(firstSource, secondSource);
                case CLIP_PLATFORM_GUARD_FOR_ACCESS,
                        DEDUPLICATE_PLATFORM_GUARD_TO_ACCESS_GUARD -> List.of(component(
                        ViewpointAccessStructureComponent.PEDESTRIAN_ACCESS));
                case CLIP_PEDESTRIAN_GUARD_FOR_VEHICLE -> List.of(component(
                        ViewpointAccessStructureComponent.VEHICLE_ACCESS));
            };
        }

        /** Guard record omitted by this resolution, if any. */
        public Optional<ViewpointAccessStructureClaim> clippedClaim() {
            // Returns the complement of effectiveClaims: the source it leaves out, which for every
            // clip or dedup kind is the guard-bearing claim.
            return switch (kind) {
                case MERGE_TRAVERSABLE, MERGE_SUPPORT, MERGE_CLEARANCE -> Optional.empty();
                case CLIP_PLATFORM_GUARD_FOR_ACCESS,
                        DEDUPLICATE_PLATFORM_GUARD_TO_ACCESS_GUARD -> Optional.of(component(
                        ViewpointAccessStructureComponent.PLATFORM));
                case CLIP_PEDESTRIAN_GUARD_FOR_VEHICLE -> Optional.of(component(
                        ViewpointAccessStructureComponent.PEDESTRIAN_ACCESS));
            };
        }

        /**
         * Hashes the kind and the two source roots in their normalised order. Swapped constructor
         * arguments therefore give the same digest.
         */
        public String rootSha256() {
            return new CanonicalSha256("dtc-road-network:viewpoint-access-transition-resolution:v1")
                    .put(kind.name())
                    .put(firstSource.rootSha256())
                    .put(secondSource.rootSha256())
                    .finish();
        }

        @Override
        public int compareTo(final Resolution other) {
            return CANONICAL_ORDER.compare(this, other);
        }

        /**
         * For each kind that calls it, validRoles has already required the requested component to
         * be one of the two sources. The exception is only reached if that invariant is broken.
         */
        private ViewpointAccessStructureClaim component(
                final ViewpointAccessStructureComponent requested) {
            if (firstSource.component() == requested) {
                return firstSource;
            }
            if (secondSource.component() == requested) {
                return secondSource;
            }
            throw new IllegalStateException("transition component is absent");
        }

        /**
         * Looks up each component among the two claims. Because the constructor rejects equal
         * components, at most two of the three lookups are non-null, and each kind names exactly
         * which two it needs.
         */
        private static boolean validRoles(final ResolutionKind kind,
                                          final ViewpointAccessStructureClaim first,
                                          final ViewpointAccessStructureClaim second) {
            final ViewpointAccessStructureClaim platform =
                    componentOrNull(first, second,
                            ViewpointAccessStructureComponent.PLATFORM);
            final ViewpointAccessStructureClaim pedestrian =
                    componentOrNull(first, second,
                            ViewpointAccessStructureComponent.PEDESTRIAN_ACCESS);
            final ViewpointAccessStructureClaim vehicle =
                    componentOrNull(first, second,
                            ViewpointAccessStructureComponent.VEHICLE_ACCESS);
            return switch (kind) {
                case MERGE_TRAVERSABLE -> pedestrian != null && vehicle != null
                        && pedestrian.handoffUse()
                        == ViewpointAccessStructureClaim.HandoffUse.TRAVERSABLE
                        && vehicle.handoffUse()
                        == ViewpointAccessStructureClaim.HandoffUse.TRAVERSABLE;
                case MERGE_SUPPORT -> pedestrian != null && vehicle != null
                        && pedestrian.handoffUse()
                        == ViewpointAccessStructureClaim.HandoffUse.SUPPORT
                        && vehicle.handoffUse()
                        == ViewpointAccessStructureClaim.HandoffUse.SUPPORT;
                case MERGE_CLEARANCE -> pedestrian != null && vehicle != null
                        && pedestrian.handoffUse()
                        == ViewpointAccessStructureClaim.HandoffUse.CLEARANCE
                        && vehicle.handoffUse()
                        == ViewpointAccessStructureClaim.HandoffUse.CLEARANCE;
                // A platform guard may be clipped when the pedestrian claim is used as CLEARANCE.
                // It is deduplicated instead when the pedestrian claim is itself a guard.
                case CLIP_PLATFORM_GUARD_FOR_ACCESS -> platform != null && pedestrian != null
                        && platform.guard()
                        && pedestrian.handoffUse()
                        == ViewpointAccessStructureClaim.HandoffUse.CLEARANCE;
                case DEDUPLICATE_PLATFORM_GUARD_TO_ACCESS_GUARD ->
                        platform != null && pedestrian != null && platform.guard()
                                && pedestrian.guard();
                case CLIP_PEDESTRIAN_GUARD_FOR_VEHICLE -> pedestrian != null && vehicle != null
                        && pedestrian.guard()
                        && vehicle.handoffUse()
                        == ViewpointAccessStructureClaim.HandoffUse.CLEARANCE;
            };
        }

        /**
         * The first claim wins if both match. Components always differ when this is called, so
         * that tie cannot occur.
         */
        private static ViewpointAccessStructureClaim componentOrNull(
                final ViewpointAccessStructureClaim first,
                final ViewpointAccessStructureClaim second,
                final ViewpointAccessStructureComponent requested) {
            return first.component() == requested ? first : second.component() == requested
                    ? second : null;
        }
    }

    /**
     * Sealed with a single permitted implementation, so only holders of a TransitionIssueProof can
     * satisfy issue's first parameter.
     */
    sealed interface IssueProof permits ViewpointAccessStructureCompiler.TransitionIssueProof {
    }

    private final String viewpointId;
    private final String referenceRootSha256;
    private final String platformId;
    private final String platformRootSha256;
    private final String pedestrianAccessId;
    private final String pedestrianAccessRootSha256;
    private final Optional<String> vehicleAccessId;
    private final Optional<String> vehicleAccessRootSha256;
    /**
     * Position where the platform meets the pedestrian access. Its dimension must equal that of
     * any vehicle handoff.
     */
    private final RoadPosition platformAccessEndpoint;
    /**
     * Present exactly when vehicle access is present; the constructor enforces this.
     */
    private final Optional<RoadPosition> vehicleHandoff;
    private final List<Resolution> resolutions;
    /**
     * Holds at most one resolution per position, because duplicates are rejected during
     * construction.
     */
    private final Map<RoadPosition, Resolution> resolutionsByPosition;
    /**
     * Root hashes of claims removed by clip or dedup resolutions. Each root appears at most once.
     */
    private final Set<String> clippedClaimRoots;
    private final String rootSha256;

    private ViewpointAccessTransitionProof(final IssueProof proof,
                                           final String viewpointId,
                                           final String referenceRootSha256,
                                           final String platformId,
                                           final String platformRootSha256,
                                           final String pedestrianAccessId,
                                           final String pedestrianAccessRootSha256,
                                           final Optional<String> vehicleAccessId,
                                           final Optional<String> vehicleAccessRootSha256,
                                           final RoadPosition platformAccessEndpoint,
                                           final Optional<RoadPosition> vehicleHandoff,
                                           final List<Resolution> resolutions) {
        // The proof object is only checked for null. Requiring it limits construction to code able
        // to supply the sealed type.
        Objects.requireNonNull(proof, "proof");
        this.viewpointId = ViewpointAccessStructureClaim.requireResourceId(viewpointId,
                "viewpointId");
        this.referenceRootSha256 = requireRoot(referenceRootSha256,
                "referenceRootSha256");
        this.platformId = ViewpointAccessStructureClaim.requireResourceId(platformId,
                "platformId");
        this.platformRootSha256 = requireRoot(platformRootSha256,
                "platformRootSha256");
        this.pedestrianAccessId = ViewpointAccessStructureClaim.requireResourceId(
                pedestrianAccessId, "pedestrianAccessId");
        this.pedestrianAccessRootSha256 = requireRoot(pedestrianAccessRootSha256,
                "pedestrianAccessRootSha256");
        this.vehicleAccessId = Objects.requireNonNull(vehicleAccessId, "vehicleAccessId");
        this.vehicleAccessRootSha256 = Objects.requireNonNull(vehicleAccessRootSha256,
                "vehicleAccessRootSha256");
        // The vehicle id and vehicle root must be both present or both absent.
        if (this.vehicleAccessId.isPresent() != this.vehicleAccessRootSha256.isPresent()) {
            throw new IllegalArgumentException("vehicle transition identity mismatch");
        }
        this.vehicleAccessId.ifPresent(value -> ViewpointAccessStructureClaim.requireResourceId(
                value, "vehicleAccessId"));
        this.vehicleAccessRootSha256.ifPresent(value -> requireRoot(value,
                "vehicleAccessRootSha256"));
        this.platformAccessEndpoint = Objects.requireNonNull(platformAccessEndpoint,
                "platformAccessEndpoint");
        this.vehicleHandoff = Objects.requireNonNull(vehicleHandoff, "vehicleHandoff");
        // When there is no vehicle handoff, orElse compares the platform endpoint's dimension with
        // itself, so only the presence check can fail.
        if (this.vehicleAccessId.isPresent() != this.vehicleHandoff.isPresent()
                || !platformAccessEndpoint.dimension().equals(vehicleHandoff
                .orElse(platformAccessEndpoint).dimension())) {
            throw new IllegalArgumentException("transition endpoint mismatch");
        }
        // Copies the list before sorting, so the caller's list is never reordered. A null list
        // fails here with the name suppliedResolutions.
        final ArrayList<Resolution> sorted =
                new ArrayList<>(Objects.requireNonNull(resolutions, "suppliedResolutions"));
        sorted.sort(Resolution.CANONICAL_ORDER);
        final HashMap<RoadPosition, Resolution> byPosition = new HashMap<>();
        final HashSet<String> clipped = new HashSet<>();
        // At most one resolution per position, and each claim may be clipped only once.
        for (final Resolution resolution : sorted) {
            // Rejects a resolution when either source belongs to another viewpoint or component
            // identity, or when its position already holds a resolution. It also rejects one whose
            // clipped claim was already clipped; here clipped.add returns false, and the filter
            // turns that into a present Optional.
            if (!resolution.firstSource().viewpointId().equals(this.viewpointId)
                    || !owns(resolution.firstSource()) || !owns(resolution.secondSource())
                    || byPosition.putIfAbsent(resolution.position(),
                    resolution) != null
                    || resolution.clippedClaim()
                    .map(ViewpointAccessStructureClaim::rootSha256)
                    .filter(root -> !clipped.add(root)).isPresent()) {
                throw new IllegalArgumentException("invalid transition resolution set");
            }
        }
        // The stored collections are unmodifiable, so the accessors can return them without
        // exposing mutation.
        this.resolutions = List.copyOf(sorted);
        this.resolutionsByPosition = Collections.unmodifiableMap(byPosition);
        this.clippedClaimRoots = Set.copyOf(clipped);
        // Must run last, because calculateRoot reads every field, including the sorted
        // resolutions.
        this.rootSha256 = calculateRoot();
    }

    static ViewpointAccessTransitionProof issue(final IssueProof proof,
                                                final String viewpointId,
                                                final String referenceRootSha256,
                                                final String platformId,
                                                final String platformRootSha256,
                                                final String pedestrianAccessId,
                                                final String pedestrianAccessRootSha256,
                                                final Optional<String> vehicleAccessId,
                                                final Optional<String> vehicleAccessRootSha256,
                                                final RoadPosition platformAccessEndpoint,
                                                final Optional<RoadPosition> vehicleHandoff,
                                                final List<Resolution> resolutions) {
        return new ViewpointAccessTransitionProof(proof, viewpointId, referenceRootSha256,
                platformId, platformRootSha256, pedestrianAccessId,
                pedestrianAccessRootSha256, vehicleAccessId, vehicleAccessRootSha256,
                platformAccessEndpoint, vehicleHandoff, resolutions);
    }

    public String viewpointId() {
        return viewpointId;
    }

    public String referenceRootSha256() {
        return referenceRootSha256;
    }

    public String platformId() {
        return platformId;
    }

    public String platformRootSha256() {
        return platformRootSha256;
    }

    public String pedestrianAccessId() {
        return pedestrianAccessId;
    }

    public String pedestrianAccessRootSha256() {
        return pedestrianAccessRootSha256;
    }

    public Optional<String> vehicleAccessId() {
        return vehicleAccessId;
    }

    public Optional<String> vehicleAccessRootSha256() {
        return vehicleAccessRootSha256;
    }

    public RoadPosition platformAccessEndpoint() {
        return platformAccessEndpoint;
    }

    public Optional<RoadPosition> vehicleHandoff() {
        return vehicleHandoff;
    }

    public List<Resolution> resolutions() {
        return resolutions;
    }

    /**
     * Counts the sorted resolutions, at most one per position.
     */
    public int resolutionCount() {
        return resolutions.size();
    }

    /**
     * Equals the number of clip and dedup resolutions, since each clipped root is accepted only
     * once.
     */
    public int clippedClaimCount() {
        return clippedClaimRoots.size();
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * A null position throws rather than returning empty; a position with no resolution returns
     * empty.
     */
    public Optional<Resolution> resolutionAt(final RoadPosition position) {
        return Optional.ofNullable(resolutionsByPosition.get(
                Objects.requireNonNull(position, "position")));
    }

    /**
     * Matches by claim root hash, so any claim with the same root is suppressed, whatever object
     * holds it.
     */
    boolean suppresses(final ViewpointAccessStructureClaim claim) {
        return clippedClaimRoots.contains(claim.rootSha256());
    }

    /**
     * Looks up only the first claim's position. It is true only for a merge resolution there whose
     * sources, compared with equals, include both arguments; argument order does not matter.
     */
    boolean merges(final ViewpointAccessStructureClaim first,
                   final ViewpointAccessStructureClaim second) {
        final Resolution resolution = resolutionsByPosition.get(first.position());
        return resolution != null && resolution.clippedClaim().isEmpty()
                && resolution.effectiveClaims().contains(first)
                && resolution.effectiveClaims().contains(second);
    }

    /**
     * Every authorization method here returns false, whatever the proof contains.
     */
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

    /**
     * Owns a claim only when its viewpoint matches and its component id and root equal the ones
     * recorded for that component.
     */
    private boolean owns(final ViewpointAccessStructureClaim claim) {
        if (!claim.viewpointId().equals(viewpointId)) {
            return false;
        }
        return switch (claim.component()) {
            case PLATFORM -> claim.componentId().equals(platformId)
                    && claim.componentRootSha256().equals(platformRootSha256);
            case PEDESTRIAN_ACCESS -> claim.componentId().equals(pedestrianAccessId)
                    && claim.componentRootSha256().equals(pedestrianAccessRootSha256);
            // Without vehicle access both Optionals are empty, so every VEHICLE_ACCESS claim is
            // rejected.
            case VEHICLE_ACCESS -> vehicleAccessId.filter(claim.componentId()::equals)
                    .isPresent()
                    && vehicleAccessRootSha256
                    .filter(claim.componentRootSha256()::equals).isPresent();
        };
    }

    /**
     * Absent vehicle values are hashed as the literal NONE. The resolution count is hashed before
     * the roots, so the digest covers the list's length as well as its contents in canonical
     * order.
     */
    private String calculateRoot() {
        final CanonicalSha256 sha =
                new CanonicalSha256("dtc-road-network:viewpoint-access-transition-proof:v1")
                        .put(viewpointId).put(referenceRootSha256).put(platformId)
                        .put(platformRootSha256).put(pedestrianAccessId)
                        .put(pedestrianAccessRootSha256)
                        .put(vehicleAccessId.orElse("NONE"))
                        .put(vehicleAccessRootSha256.orElse("NONE"))
                        .put(platformAccessEndpoint.canonicalToken())
                        .put(vehicleHandoff.map(RoadPosition::canonicalToken)
                                .orElse("NONE"))
                        .put(resolutions.size());
        resolutions.forEach(value -> sha.put(value.rootSha256()));
        return sha.finish();
    }

    /**
     * Passes the value through unchanged only if CanonicalSha256 accepts it as a SHA-256 string;
     * the error message names the field.
     */
    private static String requireRoot(final String value, final String name) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid " + name);
        }
        return value;
    }
}

package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.reservation.CityReservations;
import com.ixnovik.cities.city.routing.LocalRoadRouter;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

public final class ExactTerracedLocalRoadNetworkSolver {
    public record WorkCounters(long graphOperations, long accessPolicyChecks, long routerExpansions,
                               long routerQueuedStates, long routerCandidatesEvaluated,
                               long routerColumnReads, long routerCellReads, long validationColumnReads,
                               long validationCellReads, long sidewalkEngineeringDerivations,
                               long sidewalkEngineeringCellReads, long sidewalkOwnershipChecks,
                               long sidewalkEndpointIndexEntries, long sidewalkPadIndexEntries,
                               long sidewalkPortCandidateReads, long sidewalkSpatialChecks) {
        /**
         * Every counter must lie in [0, cap], with a separate cap per counter. A single message
         * covers all of them, so a failure does not say which counter went over. Raising one cap
         * touches only its own clause.
         */
        public WorkCounters {
            require(graphOperations >= 0 && graphOperations <= 4_000_000L
                            && accessPolicyChecks >= 0 && accessPolicyChecks <= 64_000_000L
                            && routerExpansions >= 0 && routerExpansions <= 2_000_000L
                            && routerQueuedStates >= 0 && routerQueuedStates <= 8_000_000L
                            && routerCandidatesEvaluated >= 0
                            && routerCandidatesEvaluated <= 65_536L
                            && routerColumnReads >= 0 && routerColumnReads <= 1_048_576L
                            && routerCellReads >= 0 && routerCellReads <= 16_777_216L
                            && validationColumnReads >= 0 && validationColumnReads <= 1_048_576L
                            && validationCellReads >= 0 && validationCellReads <= 16_777_216L
                            && sidewalkEngineeringDerivations >= 0
                            && sidewalkEngineeringDerivations <= 8_192L
                            && sidewalkEngineeringCellReads >= 0
                            && sidewalkEngineeringCellReads <= 16_777_216L
                            && sidewalkOwnershipChecks >= 0
                            && sidewalkOwnershipChecks <= 16_777_216L
                            && sidewalkEndpointIndexEntries >= 0
                            && sidewalkEndpointIndexEntries <= 16_384L
                            && sidewalkPadIndexEntries >= 0
                            && sidewalkPadIndexEntries <= 262_144L
                            && sidewalkPortCandidateReads >= 0
                            && sidewalkPortCandidateReads <= 16_777_216L
                            && sidewalkSpatialChecks >= 0
                            && sidewalkSpatialChecks <= 4_000_000L,
                    "Aggregate local road work exceeds a hard budget");
        }
    }

    /**
     * An immutable routed link whose lists are copied and canonically ordered on construction. Two
     * links built from the same data in a different order are equal and share a root.
     */
    public static final class RoutedLink {
        private final String id;
        private final String fromNodeId;
        private final String toNodeId;
        private final RoadCorridorPlanner.Variant variant;
        private final String accessPolicyRootSha256;
        private final String corridorDomainRootSha256;
        private final List<CityReservations.Box> corridorDomain;
        private final List<CoarseSurfaceSurveyor.Bounds> exactWriteDomain;
        private final List<CoarseSurfaceSurveyor.Bounds> exactReadDomain;
        private final List<String> coarseEvidenceOwners;
        private final String routerPolicyRootSha256;
        private final String validationRootSha256;
        private final String selectionValidationRootSha256;
        private final String routeChoiceExclusionsRootSha256;
        private final List<String> excludedRouteChoiceRootsSha256;
        private final double startConstructionLandingRun;
        private final double endConstructionLandingRun;
        private final LocalRoadRouter.DecisionTrace decisionTrace;
        private final int expansions;
        private final int queuedStates;
        private final int candidatesEvaluated;
        private final int routerColumnReads;
        private final int routerCellReads;
        private final int validationColumnReads;
        private final int validationCellReads;
        private final String originalValidationRootSha256;
        private final String sharedEndpointConstructionRootSha256;
        private final String rootSha256;

        /** Uses one exact domain for both reads and writes, without shared-endpoint construction. */
        private RoutedLink(String id, String fromNodeId, String toNodeId,
                           RoadCorridorPlanner.Variant variant,
                           String accessPolicyRootSha256, String corridorDomainRootSha256,
                           List<CityReservations.Box> corridorDomain,
                           List<CoarseSurfaceSurveyor.Bounds> exactDomain,
                           List<String> coarseEvidenceOwners,
                           String routerPolicyRootSha256, String validationRootSha256,
                           String selectionValidationRootSha256,
                           String routeChoiceExclusionsRootSha256,
                           List<String> excludedRouteChoiceRootsSha256,
                           double startConstructionLandingRun,
                           double endConstructionLandingRun,
                           LocalRoadRouter.DecisionTrace decisionTrace,
                           int expansions, int queuedStates, int candidatesEvaluated,
                           int routerColumnReads, int routerCellReads,
                           int validationColumnReads, int validationCellReads) {
            // The same exact domain serves as both write and read bounds, so the coverage check
            // always holds. The validation root doubles as the original validation root, and
            // construction is NONE.
            this(id, fromNodeId, toNodeId, variant, accessPolicyRootSha256, corridorDomainRootSha256,
                    corridorDomain, exactDomain, exactDomain, coarseEvidenceOwners,
                    routerPolicyRootSha256, validationRootSha256,
                    selectionValidationRootSha256, routeChoiceExclusionsRootSha256,
                    excludedRouteChoiceRootsSha256,
                    startConstructionLandingRun, endConstructionLandingRun, decisionTrace,
                    expansions, queuedStates, candidatesEvaluated,
                    routerColumnReads, routerCellReads, validationColumnReads, validationCellReads,
                    validationRootSha256,
                    RoadCorridorPlanner.SharedEndpointConstruction.NONE.rootSha256());
        }

        /** Separate read and write domains, without shared-endpoint construction. */
        private RoutedLink(String id, String fromNodeId, String toNodeId,
                           RoadCorridorPlanner.Variant variant,
                           String accessPolicyRootSha256, String corridorDomainRootSha256,
                           List<CityReservations.Box> corridorDomain,
                           List<CoarseSurfaceSurveyor.Bounds> exactWriteDomain,
                           List<CoarseSurfaceSurveyor.Bounds> exactReadDomain,
                           List<String> coarseEvidenceOwners,
                           String routerPolicyRootSha256, String validationRootSha256,
                           String selectionValidationRootSha256,
                           String routeChoiceExclusionsRootSha256,
                           List<String> excludedRouteChoiceRootsSha256,
                           double startConstructionLandingRun,
                           double endConstructionLandingRun,
                           LocalRoadRouter.DecisionTrace decisionTrace,
                           int expansions, int queuedStates, int candidatesEvaluated,
                           int routerColumnReads, int routerCellReads,
                           int validationColumnReads, int validationCellReads) {
            // Write and read domains are passed separately. The read domain must still cover every
            // write bound. The original validation root again equals the validation root, and
            // construction is NONE.
            this(id, fromNodeId, toNodeId, variant, accessPolicyRootSha256, corridorDomainRootSha256,
                    corridorDomain, exactWriteDomain, exactReadDomain, coarseEvidenceOwners,
                    routerPolicyRootSha256, validationRootSha256, selectionValidationRootSha256,
                    routeChoiceExclusionsRootSha256, excludedRouteChoiceRootsSha256,
                    startConstructionLandingRun, endConstructionLandingRun, decisionTrace,
                    expansions, queuedStates, candidatesEvaluated, routerColumnReads,
                    routerCellReads, validationColumnReads, validationCellReads,
                    validationRootSha256,
                    RoadCorridorPlanner.SharedEndpointConstruction.NONE.rootSha256());
        }

        /** Uses one exact domain for both reads and writes, with explicit validation and construction roots. */
        private RoutedLink(String id, String fromNodeId, String toNodeId,
                           RoadCorridorPlanner.Variant variant,
                           String accessPolicyRootSha256, String corridorDomainRootSha256,
                           List<CityReservations.Box> corridorDomain,
                           List<CoarseSurfaceSurveyor.Bounds> exactDomain,
                           List<String> coarseEvidenceOwners,
                           String routerPolicyRootSha256, String validationRootSha256,
                           String selectionValidationRootSha256,
                           String routeChoiceExclusionsRootSha256,
                           List<String> excludedRouteChoiceRootsSha256,
                           double startConstructionLandingRun,
                           double endConstructionLandingRun,
                           LocalRoadRouter.DecisionTrace decisionTrace,
                           int expansions, int queuedStates, int candidatesEvaluated,
                           int routerColumnReads, int routerCellReads,
                           int validationColumnReads, int validationCellReads,
                           String originalValidationRootSha256,
                           String sharedEndpointConstructionRootSha256) {
            // One domain serves both reads and writes. The validation and construction roots are
            // taken as given, so the BRIDGE rule below decides whether a non-NONE construction
            // root is accepted.
            this(id, fromNodeId, toNodeId, variant, accessPolicyRootSha256, corridorDomainRootSha256,
                    corridorDomain, exactDomain, exactDomain, coarseEvidenceOwners,
                    routerPolicyRootSha256, validationRootSha256, selectionValidationRootSha256,
                    routeChoiceExclusionsRootSha256, excludedRouteChoiceRootsSha256,
                    startConstructionLandingRun, endConstructionLandingRun, decisionTrace,
                    expansions, queuedStates, candidatesEvaluated, routerColumnReads,
                    routerCellReads, validationColumnReads, validationCellReads,
                    originalValidationRootSha256, sharedEndpointConstructionRootSha256);
        }

        /**
         * The canonical constructor that every other overload delegates to. All validation and
         * normalization happens here.
         */
        private RoutedLink(String id, String fromNodeId, String toNodeId,
                           RoadCorridorPlanner.Variant variant,
                           String accessPolicyRootSha256, String corridorDomainRootSha256,
                           List<CityReservations.Box> corridorDomain,
                           List<CoarseSurfaceSurveyor.Bounds> exactWriteDomain,
                           List<CoarseSurfaceSurveyor.Bounds> exactReadDomain,
                           List<String> coarseEvidenceOwners,
                           String routerPolicyRootSha256, String validationRootSha256,
                           String selectionValidationRootSha256,
                           String routeChoiceExclusionsRootSha256,
                           List<String> excludedRouteChoiceRootsSha256,
                           double startConstructionLandingRun,
                           double endConstructionLandingRun,
                           LocalRoadRouter.DecisionTrace decisionTrace,
                           int expansions, int queuedStates, int candidatesEvaluated,
                           int routerColumnReads, int routerCellReads,
                           int validationColumnReads, int validationCellReads,
                           String originalValidationRootSha256,
                           String sharedEndpointConstructionRootSha256) {
            this.id = requireDtcId(id, "routed local link");
            this.fromNodeId = requireDtcId(fromNodeId, "routed local from-node");
            this.toNodeId = requireDtcId(toNodeId, "routed local to-node");
            this.variant = Objects.requireNonNull(variant, "routed local variant");
            this.accessPolicyRootSha256 = requireRoot(accessPolicyRootSha256, "local access policy");
            this.corridorDomainRootSha256 = requireRoot(corridorDomainRootSha256,
                    "per-link corridor domain");
            List<CityReservations.Box> corridorCopy = boundedCopy(corridorDomain, 262_144,
                    "per-link corridor box");
            // Sorting gives the corridor boxes a canonical order, so equality and the domain root
            // do not depend on caller order. Comparing the size with the raw copy rejects
            // duplicates instead of silently merging them. The emptiness check runs only after
            // duplicates are ruled out.
            this.corridorDomain = corridorCopy.stream().distinct().sorted().toList();
            require(this.corridorDomain.size() == corridorCopy.size(),
                    "Per-link corridor domain contains duplicate boxes");
            require(!this.corridorDomain.isEmpty(), "Per-link corridor domain is empty");
            List<CoarseSurfaceSurveyor.Bounds> writeCopy = boundedCopy(exactWriteDomain, 262_144,
                    "per-link exact write bound");
            // Any drop in count during normalization is reported as a duplicate bound, so inputs
            // must arrive without repeats.
            this.exactWriteDomain = normalizedBounds(writeCopy);
            require(this.exactWriteDomain.size() == writeCopy.size(),
                    "Per-link exact write domain contains duplicate bounds");
            require(!this.exactWriteDomain.isEmpty(), "Per-link exact write domain is empty");
            List<CoarseSurfaceSurveyor.Bounds> readCopy = boundedCopy(exactReadDomain, 262_144,
                    "per-link exact read bound");
            this.exactReadDomain = normalizedBounds(readCopy);
            require(this.exactReadDomain.size() == readCopy.size(),
                    "Per-link exact read domain contains duplicate bounds");
            // Every write bound must be covered by the read domain as a whole, so a link never
            // writes where it did not read. Both lists are already normalized here.
            for (CoarseSurfaceSurveyor.Bounds write : this.exactWriteDomain) {
                require(boundsCoveredBy(write, this.exactReadDomain),
                        "Per-link exact write domain escapes its read domain");
            }
            List<String> ownerCopy = boundedCopy(coarseEvidenceOwners, 4_096,
                    "per-link coarse evidence owner");
            // The TreeSet both detects repeated owners and yields them in sorted order. A
            // duplicate fails rather than being dropped, and an empty list fails after the loop.
            TreeSet<String> ownerSet = new TreeSet<>();
            for (String owner : ownerCopy) {
                requireDtcId(owner, "per-link coarse evidence owner");
                require(ownerSet.add(owner),
                        "Per-link coarse evidence owner is duplicated");
            }
            this.coarseEvidenceOwners = List.copyOf(ownerSet);
            require(!this.coarseEvidenceOwners.isEmpty(), "Per-link coarse evidence closure is empty");
            // The domain root is recomputed from the normalized lists, so a caller's root must
            // match the canonical form, not the order it supplied. This check must stay after all
            // three domains are normalized.
            require(domainRoot(this.corridorDomain, this.exactWriteDomain, this.exactReadDomain)
                            .equals(this.corridorDomainRootSha256),
                    "Per-link corridor-domain root differs from its boxes");
            this.routerPolicyRootSha256 = requireRoot(routerPolicyRootSha256, "local router policy");
            this.validationRootSha256 = requireRoot(validationRootSha256, "local validation");
            this.selectionValidationRootSha256 = requireRoot(selectionValidationRootSha256,
                    "route-choice selection validation");
            // The exclusion set is built from the raw choice roots before the supplied root is
            // checked against its binding root. The stored list comes from the exclusion set, not
            // from the caller's list.
            LocalRoadRouter.RouteChoiceExclusions routeExclusions =
                    LocalRoadRouter.RouteChoiceExclusions.ofChoiceRoots(
                            Objects.requireNonNull(excludedRouteChoiceRootsSha256,
                                    "excluded local route-choice roots"));
            this.routeChoiceExclusionsRootSha256 = requireRoot(routeChoiceExclusionsRootSha256,
                    "local route-choice exclusions");
            require(routeExclusions.bindingRootSha256().equals(this.routeChoiceExclusionsRootSha256),
                    "Local route-choice exclusion root differs from its choices");
            this.excludedRouteChoiceRootsSha256 = routeExclusions.choiceRootsSha256();
            // NaN and infinite runs fail here, while zero is allowed. The -0.0 fold below relies
            // on this check having passed.
            require(Double.isFinite(startConstructionLandingRun)
                            && startConstructionLandingRun >= 0.0
                            && Double.isFinite(endConstructionLandingRun)
                            && endConstructionLandingRun >= 0.0,
                    "Local route endpoint-construction landing runs are invalid");
            // Folds -0.0 into 0.0.
            this.startConstructionLandingRun = startConstructionLandingRun == 0.0 ? 0.0 : startConstructionLandingRun;
            this.endConstructionLandingRun = endConstructionLandingRun == 0.0 ? 0.0 : endConstructionLandingRun;
            this.decisionTrace = Objects.requireNonNull(decisionTrace, "local road decision trace");
            // Per-link counters are only checked for sign here. The hard caps apply to the
            // aggregate in WorkCounters.
            require(expansions >= 0
                            && queuedStates >= 0
                            && candidatesEvaluated >= 0
                            && routerColumnReads >= 0
                            && routerCellReads >= 0
                            && validationColumnReads >= 0
                            && validationCellReads >= 0,
                    "Local route work counters cannot be negative");
            this.expansions = expansions;
            this.queuedStates = queuedStates;
            this.candidatesEvaluated = candidatesEvaluated;
            this.routerColumnReads = routerColumnReads;
            this.routerCellReads = routerCellReads;
            this.validationColumnReads = validationColumnReads;
            this.validationCellReads = validationCellReads;
            // When no explicit original validation root is passed, the delegating constructors
            // reuse the current validation root for it.
            this.originalValidationRootSha256 = requireRoot(originalValidationRootSha256,
                    "original independent local validation");
            this.sharedEndpointConstructionRootSha256 = requireRoot(sharedEndpointConstructionRootSha256,
                    "shared-endpoint construction");
            // Any variant other than BRIDGE must carry the NONE construction root. The
            // constructors without an explicit construction root always pass NONE, so they suit
            // every variant.
            require(variant == RoadCorridorPlanner.Variant.BRIDGE
                            || this.sharedEndpointConstructionRootSha256.equals(
                            RoadCorridorPlanner.SharedEndpointConstruction.NONE.rootSha256()),
                    "Only a chosen bridge may receive shared-endpoint construction replay");
            // The root is derived from the fully built instance, so this assignment must stay
            // last. A field set after it would not be reflected in the root.
            this.rootSha256 = routedLinkRoot(this);
        }

        public String id() { return id; }
        public String fromNodeId() { return fromNodeId; }
        public String toNodeId() { return toNodeId; }
        public RoadCorridorPlanner.Variant variant() { return variant; }
        public String accessPolicyRootSha256() { return accessPolicyRootSha256; }
        public String corridorDomainRootSha256() { return corridorDomainRootSha256; }
        public List<CityReservations.Box> corridorDomain() { return corridorDomain; }
        public List<CoarseSurfaceSurveyor.Bounds> exactWriteDomain() { return exactWriteDomain; }
        public List<CoarseSurfaceSurveyor.Bounds> exactReadDomain() { return exactReadDomain; }
        public List<String> coarseEvidenceOwners() { return coarseEvidenceOwners; }
        public String routerPolicyRootSha256() { return routerPolicyRootSha256; }
        public String validationRootSha256() { return validationRootSha256; }
        public String selectionValidationRootSha256() { return selectionValidationRootSha256; }
        public String routeChoiceExclusionsRootSha256() { return routeChoiceExclusionsRootSha256; }
        public List<String> excludedRouteChoiceRootsSha256() { return excludedRouteChoiceRootsSha256; }
        public double startConstructionLandingRun() { return startConstructionLandingRun; }
        public double endConstructionLandingRun() { return endConstructionLandingRun; }
        public LocalRoadRouter.DecisionTrace decisionTrace() { return decisionTrace; }
        public int expansions() { return expansions; }
        public int queuedStates() { return queuedStates; }
        public int candidatesEvaluated() { return candidatesEvaluated; }
        public int routerColumnReads() { return routerColumnReads; }
        public int routerCellReads() { return routerCellReads; }
        public int validationColumnReads() { return validationColumnReads; }
        public int validationCellReads() { return validationCellReads; }
        public String originalValidationRootSha256() { return originalValidationRootSha256; }
        public String sharedEndpointConstructionRootSha256() { return sharedEndpointConstructionRootSha256; }
        public String rootSha256() { return rootSha256; }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o instanceof RoutedLink link) {
                // Double.compare treats -0.0 and 0.0 as different, and so does the boxed hash.
                // Folding -0.0 in the constructor keeps two links that differ only in the sign of
                // zero equal, with equal hash codes.
                return Double.compare(startConstructionLandingRun, link.startConstructionLandingRun) == 0
                        && Double.compare(endConstructionLandingRun, link.endConstructionLandingRun) == 0
                        && expansions == link.expansions && queuedStates == link.queuedStates
                        && candidatesEvaluated == link.candidatesEvaluated
                        && routerColumnReads == link.routerColumnReads && routerCellReads == link.routerCellReads
                        && validationColumnReads == link.validationColumnReads
                        && validationCellReads == link.validationCellReads && id.equals(link.id)
                        && fromNodeId.equals(link.fromNodeId) && toNodeId.equals(link.toNodeId)
                        && variant == link.variant && accessPolicyRootSha256.equals(link.accessPolicyRootSha256)
                        && corridorDomainRootSha256.equals(link.corridorDomainRootSha256)
                        && corridorDomain.equals(link.corridorDomain) && exactWriteDomain.equals(link.exactWriteDomain)
                        && exactReadDomain.equals(link.exactReadDomain)
                        && coarseEvidenceOwners.equals(link.coarseEvidenceOwners)
                        && routerPolicyRootSha256.equals(link.routerPolicyRootSha256)
                        && validationRootSha256.equals(link.validationRootSha256)
                        && selectionValidationRootSha256.equals(link.selectionValidationRootSha256)
                        && routeChoiceExclusionsRootSha256.equals(link.routeChoiceExclusionsRootSha256)
                        && excludedRouteChoiceRootsSha256.equals(link.excludedRouteChoiceRootsSha256)
                        && originalValidationRootSha256.equals(link.originalValidationRootSha256)
                        && sharedEndpointConstructionRootSha256.equals(link.sharedEndpointConstructionRootSha256)
                        && decisionTrace.equals(link.decisionTrace) && rootSha256.equals(link.rootSha256);
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Hashes the same fields that equals compares, keeping the two consistent. A field
            // added to one must be added to the other.
            return Objects.hash(id, fromNodeId, toNodeId, variant, accessPolicyRootSha256, corridorDomainRootSha256,
                    corridorDomain, exactWriteDomain, exactReadDomain, coarseEvidenceOwners, routerPolicyRootSha256,
                    validationRootSha256, selectionValidationRootSha256, routeChoiceExclusionsRootSha256,
                    excludedRouteChoiceRootsSha256, startConstructionLandingRun, endConstructionLandingRun,
                    decisionTrace, expansions, queuedStates, candidatesEvaluated, routerColumnReads, routerCellReads,
                    validationColumnReads, validationCellReads, originalValidationRootSha256,
                    sharedEndpointConstructionRootSha256, rootSha256);
        }

        @Override
        public String toString() {
            // Only identifying fields and the root appear here. The domain lists can be large, so
            // they are left out.
            return "RoutedLink[id=" + id + ", fromNodeId=" + fromNodeId + ", toNodeId=" + toNodeId + ", variant="
                    + variant + ", startConstructionLandingRun=" + startConstructionLandingRun
                    + ", endConstructionLandingRun=" + endConstructionLandingRun + ", rootSha256=" + rootSha256 + "]";
        }
    }

    public enum LandingRouteFeedbackOutcome {
        GEOMETRICALLY_REJECTED,
        RESOLVED
    }

    /**
     * Each kind fixes three flags: retryable, completeNetwork, validatedNetwork. Retryable is true
     * exactly for the HEIGHT_SENSITIVE kinds. In every constant a validated network is also
     * complete. NONE has all three false.
     */
    public enum LandingRouteFeedbackFailureKind {
        NONE(false, false, false),
        HEIGHT_SENSITIVE_ROUTING(true, false, false),
        HEIGHT_INDEPENDENT_ROUTING(false, false, false),
        HEIGHT_SENSITIVE_FINITE_RETAINING(true, true, true),
        HEIGHT_INDEPENDENT_FINITE_RETAINING(false, true, true),
        HEIGHT_SENSITIVE_PUBLIC_CONNECTOR_GRADE(true, true, true),
        HEIGHT_SENSITIVE_PUBLIC_CONNECTOR_SCOPE(true, true, true),
        HEIGHT_SENSITIVE_NETWORK_COMPOSITION(true, true, false),
        HEIGHT_INDEPENDENT_NETWORK_COMPOSITION(false, true, false);

        private final boolean retryable;
        private final boolean completeNetwork;
        private final boolean validatedNetwork;

        /**
         * Argument order is retryable, completeNetwork, validatedNetwork. Reordering the
         * parameters would silently change the meaning of every constant.
         */
        LandingRouteFeedbackFailureKind(boolean retryable,
                                        boolean completeNetwork,
                                        boolean validatedNetwork) {
            this.retryable = retryable;
            this.completeNetwork = completeNetwork;
            this.validatedNetwork = validatedNetwork;
        }

        public boolean retryable() { return retryable; }
        public boolean completeNetwork() { return completeNetwork; }
        public boolean validatedNetwork() { return validatedNetwork; }
    }

    /**
     * A rejected route choice from one finite retaining attempt, numbered 1 through 9.
     */
    public record FiniteRetainingRouteChoiceRejection(int attemptNumber, String ownerLinkId,
                                                      String rejectedRouteChoiceRootSha256,
                                                      String completedNetworkRootSha256,
                                                      String failureRootSha256,
                                                      String reason,
                                                      String diagnostic,
                                                      LocalRoadRouter.DecisionTrace decisionTrace) {
        public FiniteRetainingRouteChoiceRejection {
            // Attempt numbers run from 1 to 9, matching the list bound in
            // finiteRouteChoiceRejections.
            require(attemptNumber >= 1 && attemptNumber <= 9,
                    "Finite retaining route-choice rejection exceeds its existing bound");
            requireDtcId(ownerLinkId, "finite retaining rejected route owner");
            requireRoot(rejectedRouteChoiceRootSha256, "finite retaining rejected route choice");
            requireRoot(completedNetworkRootSha256, "finite retaining rejected complete network");
            requireRoot(failureRootSha256, "finite retaining rejected failure");
            // The reason must be non-null, start with "FINITE_" and be at most 128 characters. For
            // example, "FINITE_X" passes, while "finite_x" and a 129-character string fail.
            require(reason != null && reason.startsWith("FINITE_") && reason.length() <= 128,
                    "Finite retaining route-choice rejection lacks a bounded typed reason");
            // The diagnostic may be empty but not null, and is capped at 4096 characters.
            require(diagnostic != null && diagnostic.length() <= 4096,
                    "Finite retaining route-choice diagnostic exceeds its bound");
            Objects.requireNonNull(decisionTrace, "finite retaining rejected decision trace");
        }
    }

    /**
     * Returns an unmodifiable copy whose attempts are exactly 1..n in order. For example, [1, 2,
     * 3] passes, while [1, 3] or [2, 1] fails. An empty list is accepted. List.copyOf rejects a
     * null list or null entries with a NullPointerException.
     */
    private static List<FiniteRetainingRouteChoiceRejection> finiteRouteChoiceRejections(
            List<FiniteRetainingRouteChoiceRejection> rejections) {
        List<FiniteRetainingRouteChoiceRejection> copy = List.copyOf(rejections);
        require(copy.size() <= 9,
                "Finite retaining route-choice rejection list exceeds its existing bound");
        for (int i = 0; i < copy.size(); i++) {
            require(copy.get(i).attemptNumber() == i + 1,
                    "Finite retaining route-choice rejection order is not canonical");
        }
        return copy;
    }
}

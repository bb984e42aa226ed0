package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiFunction;

/**
 * Holds the immutable evidence types for the terraced local road solver. Each constructor checks
 * its invariants and then derives a rootSha256 from the validated fields.
 */
public final class ExactTerracedLocalRoadNetworkSolver {

    /** Outcome of one landing-height assignment attempt. */
    public enum LandingRouteFeedbackOutcome {
        GEOMETRICALLY_REJECTED,
        RESOLVED
    }

    /** Record of one landing-height assignment attempt and its route work. */
    public static final class LandingRouteFeedbackAttemptEvidence {
        private final int attemptNumber;
        private final LandingRouteHeightAssignment assignment;
        private final Map<String, Double> chosenComponentHeights;
        private final LandingRouteFeedbackOutcome outcome;
        private final LandingRouteFeedbackFailureKind failureKind;
        private final int attemptedLinkCount;
        private final List<String> completedLinkRoots;
        private final String completedNetworkRootSha256;
        private final String failingLinkId;
        private final String failureRootSha256;
        private final int generatedAlternativeCount;
        private final List<FiniteRetainingRouteChoiceRejection>
                finiteRetainingRouteChoiceRejections;
        private final List<String> publicConnectorRouteRejections;
            private final WorkCounters discardedRouteChoiceWork;
            private final WorkCounters workCounters;
        private final String rootSha256;

        /**
         * Checks the bounds and the consistency between outcome and failure kind before storing
         * anything. The attempt root is computed from the stored fields at the end.
         */
        private LandingRouteFeedbackAttemptEvidence(int attemptNumber,
                LandingRouteHeightAssignment assignment,
                LandingRouteFeedbackOutcome outcome,
                LandingRouteFeedbackFailureKind failureKind,
                int attemptedLinkCount, List<String> completeLinkRoots,
                String completedNetworkRootSha256,
                String failingLinkId, String failureRootSha256,
                int generatedAlternativeCount,
                List<FiniteRetainingRouteChoiceRejection>
                        retainingRouteChoiceRejections,
                List<String> publicConnectorRouteRejections,
                WorkCounters discardedRouteChoiceWork,
                WorkCounters attemptWork) {
            // Capped at 64 to match the largest number of attempts a portfolio accepts.
            require(attemptNumber >= 1
                            && attemptNumber <= 64,
                    "Landing route-feedback attempt number exceeds its bound");
            this.attemptNumber = attemptNumber;
            this.assignment = java.util.Objects.requireNonNull(assignment,
                    "landing route-feedback assignment");
            // Each component node may receive a height from only one choice. A non-null put means
            // two choices named the same node, and the attempt is rejected.
            TreeMap heights = new TreeMap<>();
            for (LandingRouteHeightChoice choice : assignment.choices()) {
                choice.componentNodeIds()
                        .forEach(node -> require(heights
                                .put(node,
                                        choice.elevation())
                                == null,
                                "Landing route-feedback assignment repeats a component"));
            }
            // Unmodifiable copy of the node-to-height map built above.
            chosenComponentHeights = Map.copyOf(heights);
                this.outcome = java.util.Objects.requireNonNull(outcome, "landing route-feedback outcome");
                this.failureKind = java.util.Objects.requireNonNull(failureKind,
                        "landing route-feedback failure kind");
            // At least one link is always attempted. The upper bound is 8192.
            require(attemptedLinkCount >= 1
                            && attemptedLinkCount <= 8192,
                    "Landing route-feedback link count exceeds its bound");
            this.attemptedLinkCount = attemptedLinkCount;
                List<String> completeLinks =
                        List.copyOf(java.util.Objects.requireNonNull(completeLinkRoots,
                        "landing route-feedback completed links"));
                completedLinkRoots =
                        completeLinks.stream().sorted().toList();
                // A rejected attempt that did not build the whole network stops before its failing link.
                int finalFailedLink = failureKind.completeNetwork() ?
                        0 : outcome == LandingRouteFeedbackOutcome.RESOLVED
                        ? 0 : 1;
                // Completed link roots must already arrive in sorted order, since the sorted copy
                // has to equal the input. For example, 5 attempted links with a rejection that
                // stopped early need exactly 4 completed roots. When resolved, or when the failure
                // kind covers a complete network, the count must be all 5.
                require(this.completedLinkRoots
                                .equals(completeLinks)
                                && this.completedLinkRoots.size()
                                == attemptedLinkCount - finalFailedLink,
                        "Landing route-feedback completed-link prefix is invalid");
                this.completedNetworkRootSha256 = completedNetworkRootSha256;
                this.failingLinkId = failingLinkId;
                this.failureRootSha256 = failureRootSha256;
            // A resolved attempt carries no failure data and no generated alternatives. It must
            // still name the root of the network it completed.
            if (outcome == LandingRouteFeedbackOutcome.RESOLVED) {
                require(failureKind == LandingRouteFeedbackFailureKind.NONE
                                && failingLinkId == null
                                && failureRootSha256 == null
                                && completedNetworkRootSha256 != null
                                && generatedAlternativeCount == 0,
                        "Resolved landing route-feedback attempt contains rejection data");
            } else {
                // Operators == and != share one precedence level and group left to right, so this
                // reads (completedNetworkRootSha256 != null) == failureKind.validatedNetwork(). A
                // rejected attempt carries a completed-network root exactly when its failure kind
                // says the network was validated. A kind that is not retryable must report zero
                // generated alternatives.
                require(failureKind != LandingRouteFeedbackFailureKind.NONE
                                && completedNetworkRootSha256 != null
                                == failureKind.validatedNetwork()
                                && (failureKind.retryable()
                                        || generatedAlternativeCount
                                        == 0),
                        "Rejected landing route-feedback attempt has invalid failure typing");
                // Every rejected attempt must name the link that failed and the root of that
                // failure.
                requireDtcId(failingLinkId,
                        "landing route-feedback failed link");
                requireRoot(failureRootSha256,
                        "landing route-feedback failure");
                // At most 32 alternatives per attempt, the same cap the portfolio applies per
                // failed link.
                require(generatedAlternativeCount >= 0
                                && generatedAlternativeCount
                                <= 32,
                        "Landing route-feedback generated alternatives exceed their bound");
            }
            if (completedNetworkRootSha256 != null) {
                requireRoot(completedNetworkRootSha256,
                        "landing route-feedback complete network");
            }
                this.generatedAlternativeCount =
                        generatedAlternativeCount;
                finiteRetainingRouteChoiceRejections =
                    finiteRouteChoiceRejections(retainingRouteChoiceRejections);
                this.publicConnectorRouteRejections =
                    ExactAuthoredPublicAccessClosure
                            .immutablePublicConnectorRouteRejections(publicConnectorRouteRejections);
                // Public connector rejections are present if and only if the failure kind is
                // HEIGHT_SENSITIVE_PUBLIC_CONNECTOR_SCOPE. An empty list with that kind, or
                // entries with any other kind, is rejected.
                require(failureKind == LandingRouteFeedbackFailureKind
                                .HEIGHT_SENSITIVE_PUBLIC_CONNECTOR_SCOPE
                                ==
                                !this.publicConnectorRouteRejections.isEmpty(),
                        "Public connector diagnostics differ from the actual scope failure kind");
                this.discardedRouteChoiceWork = java.util.Objects
                        .requireNonNull(discardedRouteChoiceWork, "landing route-feedback discarded route-choice work");
            workCounters = java.util.Objects.requireNonNull(attemptWork, "landing route-feedback attempt work");
            workDelta(workCounters,
                    this.discardedRouteChoiceWork);
            // Computed last because the root is derived from the fields of this object, so every
            // field must be set first.
            rootSha256 = landingRouteFeedbackAttemptRoot(this);
        }

        public int attemptNumber() {
                return attemptNumber;
            }

        public String assignmentRootSha256() {
                return assignment.rootSha256();
            }

        public Map<String, Double> chosenComponentHeights() {
                return chosenComponentHeights;
            }

        public LandingRouteFeedbackOutcome outcome() {
                return outcome;
            }

        public LandingRouteFeedbackFailureKind failureKind() {
                return failureKind;
            }

        public int attemptedLinkCount() {
                return attemptedLinkCount;
            }

        public List<String> completedLinkRoots() {
                return completedLinkRoots;
            }

        public Optional<String> completedNetworkRootSha256() {
                return Optional.ofNullable(completedNetworkRootSha256);
            }

        public Optional<String> failingLinkId() {
                return Optional.ofNullable(failingLinkId);
            }

        public Optional<String> failureRootSha256() {
                return Optional.ofNullable(failureRootSha256);
            }

        public int generatedAlternativeCount() {
                return generatedAlternativeCount;
            }

        public List<FiniteRetainingRouteChoiceRejection>
        finiteRetainingRouteChoiceRejections() {
            return finiteRetainingRouteChoiceRejections;
        }

        public List<String> publicConnectorRouteRejections() {
            return publicConnectorRouteRejections;
        }

        public WorkCounters discardedRouteChoiceWork() {
                return discardedRouteChoiceWork;
            }

        public WorkCounters workCounters() {
                return workCounters;
            }

        public String rootSha256() {
                return rootSha256;
            }
    }

    /**
     * Landing route-feedback attempts for one planning state: either exhausted without a
     * resolution, or ending in exactly one resolved attempt.
     */
    public static final class LandingRouteFeedbackPortfolio {
            private final String planningRootSha256;
            private final String relocatedTopologyRootSha256;
            private final String routerPolicyRootSha256;
        private final List<LandingRouteHeightGroup> heightGroups;
        private final List<LandingRouteFeedbackAttemptEvidence> attempts;
        private final Map<String, Integer> alternativesGeneratedByFailedLink;
            private final int selectedAttemptNumber;
            private final String selectedAttemptRootSha256;
            private final String selectedAssignmentRootSha256;
            private final boolean exhausted;
        private final String rootSha256;

        /**
         * Checks every attempt against the planning state's height groups, checks the per-link
         * alternative counters against the attempts, and checks the selection against the
         * outcomes.
         */
        private LandingRouteFeedbackPortfolio(
                LandingPlanningState planningState,
                String routerPolicyRootSha256,
                List<LandingRouteFeedbackAttemptEvidence> attempts,
                Map<String, Integer> alternativesGeneratedByFailedLink,
                int returnsResolvedAttempt, boolean exhausted) {
                LandingPlanningState state =
                    java.util.Objects.requireNonNull(planningState, "landing route-feedback planning state");
                planningRootSha256 = state
                            .rootSha256();
                relocatedTopologyRootSha256 = state
                            .relocatedTopologyRootSha256();
                this.routerPolicyRootSha256 = requireRoot(routerPolicyRootSha256, "landing route-feedback router policy");
                // The router policy must be the one the planning state was built with.
                require(this.routerPolicyRootSha256
                                .equals(state
                                        .routerPolicyRootSha256()),
                        "Landing route-feedback router policy differs from planning");
                heightGroups = state.heightGroups();
                this.attempts = List.copyOf(
                    java.util.Objects.requireNonNull(attempts, "landing route-feedback attempts"));
            // Between 1 and 64 attempts, the same range allowed for a single attempt number.
            require(!this.attempts.isEmpty()
                            && this.attempts
                            .size() <= 64,
                    "Landing route-feedback attempt count exceeds its bound");
                TreeMap<String, LandingRouteHeightGroup> groupsById =
                        new TreeMap<>();
                // Each height group's stored root must recompute from its content, and group ids
                // must be unique. The TreeMap then serves as the lookup for validating choices.
                for (LandingRouteHeightGroup heightGroup : heightGroups) {
                    require(heightGroup
                                    .rootSha256()
                                    .equals(
                            landingRouteHeightGroupRoot(heightGroup))
                                    && groupsById
                                    .put(
                            heightGroup.id(), heightGroup)
                                    == null,
                            "Landing route-feedback height groups are not canonical");
                }
                TreeSet<String> assignmentRoots =
                        new TreeSet<>();
                for (int i = 0; i < this.attempts.size(); i++) {
                    LandingRouteFeedbackAttemptEvidence attempt = this.attempts.get(i);
                    // Attempts must be numbered 1, 2, 3 and so on in list order. All of them must
                    // come from this portfolio's planning state.
                    require(attempt.attemptNumber() == i + 1
                                    && attempt
                                    .assignment
                                    .planningRootSha256()
                                    .equals(planningRootSha256),
                        "Landing route-feedback attempts are not canonical");
                    // Each stored root must recompute from its content. No assignment may be tried
                    // twice, since its root must be new to the set. Every assignment must choose
                    // once per height group.
                    require(attempt
                                    .rootSha256()
                                    .equals(
                        landingRouteFeedbackAttemptRoot(attempt))
                                    && attempt
                                    .assignment
                                    .rootSha256()
                                    .equals(
                        landingRouteHeightAssignmentRoot(attempt
                                            .assignment))
                                    && assignmentRoots
                                    .add(
                        attempt
                                            .assignmentRootSha256())
                                    && attempt
                                    .assignment
                                    .choices()
                                    .size()
                                    == groupsById
                                    .size(),
                            "Landing route-feedback attempt or assignment root is invalid");
                    for (LandingRouteHeightChoice choice : attempt
                        .assignment
                        .choices()) {
                        LandingRouteHeightGroup group = groupsById
                                .get(choice
                                        .groupId());
                        // A choice must copy its group's root, component nodes, selection roots
                        // and coupling root. Its elevation must equal the group's ranked elevation
                        // at its candidate rank. Double.compare makes this an exact bitwise-style
                        // match, so 0.0 and -0.0 differ and NaN equals NaN.
                        require(group != null
                                        && choice
                                        .rootSha256()
                                        .equals(
                                landingRouteHeightChoiceRoot(choice))
                                        && choice
                                        .groupRootSha256()
                                        .equals(
                                group.rootSha256())
                                        && choice
                                        .componentNodeIds()
                                        .equals(
                                group.componentNodeIds())
                                        && choice
                                        .selectionRoots()
                                        .equals(
                                group.selectionRoots())
                                        && Objects
                                        .equals(
                                choice
                                                .heightCouplingRootSha256(),
                                group.heightCouplingRootSha256())
                                        && Double
                                        .compare(
                            choice.elevation(),
                            group.rankedElevations()
                                                        .get(choice.candidateRank()))
                                        == 0,
                                "Landing route-feedback choice differs from its finite group");
                    }
                }
                TreeMap<String, Integer> alternativesByLink = new TreeMap<>();
                alternativesGeneratedByFailedLink.forEach((link, count) -> {
                    requireDtcId(link,
                            "landing route-feedback failed link");
                    require(count >= 0
                                    && count <= 32,
                            "Landing route-feedback per-link alternatives exceed their bound");
                    alternativesByLink.put(link, count);
                });
                // Built from a TreeMap so that duplicate links are collapsed before an
                // unmodifiable copy is taken.
                this.alternativesGeneratedByFailedLink = Map.copyOf(alternativesByLink);
                // The per-link counters must equal the sum of the attempts' generated alternatives.
                TreeMap<String, Integer> countedAlternatives = new TreeMap<>();
                // Rebuilds the per-link totals from the attempts. For example, link L failing in
                // attempt 1 with 2 alternatives and in attempt 3 with 3 gives 5. A failure with
                // zero alternatives still adds L with 0, so the supplied map must list it.
                // Resolved attempts have no failing link and add nothing. Because each supplied
                // count is capped at 32, the sum over all attempts for one link may not exceed 32
                // either.
                for (LandingRouteFeedbackAttemptEvidence attempt : this.attempts) {
                    attempt.failingLinkId()
                            .ifPresent(link -> countedAlternatives.merge(link, attempt.generatedAlternativeCount(),
                            (BiFunction<Integer, Integer, Integer>) Math::addExact));
                }
                // The supplied map must match exactly, with no extra links and no missing ones.
                require(countedAlternatives.equals(alternativesByLink),
                        "Landing route-feedback per-link counters differ from attempts");
                selectedAttemptNumber = returnsResolvedAttempt;
                this.exhausted = exhausted;
                if (returnsResolvedAttempt == 0) {
                    // Zero means no attempt was selected. That is only allowed when the search was
                    // exhausted and none of the attempts resolved. A negative or other
                    // out-of-range number fails the size check in the other branch, since there is
                    // always at least one attempt.
                    require(exhausted
                                    && this.attempts.stream().noneMatch(a ->
                                    a.outcome() == LandingRouteFeedbackOutcome.RESOLVED),
                            "Unresolved landing route-feedback portfolio is not exhausted");
                    selectedAttemptRootSha256 = null;
                    selectedAssignmentRootSha256 = null;
                } else {
                    // A resolved portfolio ends at its resolution. The selected attempt must be
                    // the last one, the portfolio must not be marked exhausted, and no earlier
                    // attempt may also have resolved.
                    require(!exhausted
                                    && returnsResolvedAttempt == this.attempts.size(),
                            "Selected landing route-feedback attempt is not terminal");
                    LandingRouteFeedbackAttemptEvidence selected =
                            this.attempts.get(returnsResolvedAttempt - 1);
                    require(selected.outcome() == LandingRouteFeedbackOutcome.RESOLVED
                                    &&
                                    this.attempts
                                    .stream()
                                    .filter(a -> a.outcome() == LandingRouteFeedbackOutcome.RESOLVED)
                                    .count()
                            == 1,
                        "Landing route-feedback portfolio has no unique resolution");
                selectedAttemptRootSha256 = selected.rootSha256();
                selectedAssignmentRootSha256 = selected.assignmentRootSha256();
            }
            // Computed last because the root reads the fields assigned above.
            rootSha256 = landingRouteFeedbackPortfolioRoot(this);
        }

        public String planningRootSha256() {
                return planningRootSha256;
            }

        public String relocatedTopologyRootSha256() {
                return relocatedTopologyRootSha256;
            }

        public String routerPolicyRootSha256() {
                return routerPolicyRootSha256;
            }

        public int heightGroupCount() {
                return heightGroups.size();
            }

        public List<LandingRouteFeedbackAttemptEvidence> attempts() {
                return attempts;
            }

        public Map<String, Integer> alternativesGeneratedByFailedLink() {
                return alternativesGeneratedByFailedLink;
            }

        public int selectedAttemptNumber() {
                return selectedAttemptNumber;
            }

        /**
         * Only meaningful when selectedAttemptNumber() is non-zero. For an unresolved portfolio
         * the stored value is null and is passed to requireRoot.
         */
        public String selectedAttemptRootSha256() {
                return requireRoot(selectedAttemptRootSha256,
                        "selected landing route-feedback attempt");
            }

        /**
         * Only meaningful when selectedAttemptNumber() is non-zero. For an unresolved portfolio
         * the stored value is null and is passed to requireRoot.
         */
        public String selectedAssignmentRootSha256() {
                return requireRoot(selectedAssignmentRootSha256,
                        "selected landing route-feedback assignment");
            }

        public boolean exhausted() {
                return exhausted;
            }

        public String rootSha256() {
                return rootSha256;
            }
    }

    /**
     * Move of one node to a new horizontal topology after a finite retaining failure whose landing
     * route-feedback portfolio was exhausted.
     */
    public static final class HorizontalTopologyFeedbackPortfolio {
            private final String rejectedTopologyRootSha256;
            private final String selectedTopologyRootSha256;
            private final GeometricReason failureReason;
            private final String failingLinkId;
            private final String landingRouteFeedbackPortfolioRootSha256;
            private final String finiteRetainingFailureWitnessRootSha256;
            private final String movedNodeId;
            private final RoadCorridorPlanner.Point sourcePosition;
            private final RoadCorridorPlanner.Point selectedPosition;
            private final WorkCounters discardedWork;
        private final String rootSha256;

        /**
         * Records a node move only for an exhausted finite retaining failure that changes both the
         * topology and the node's position.
         */
        private HorizontalTopologyFeedbackPortfolio(
                String rejectedTopologyRoot,
                String selectedTopologyRoot,
                ExpectedGeometricFailure failure,
                String movedNode,
                RoadCorridorPlanner.Point source,
                RoadCorridorPlanner.Point selected,
                WorkCounters discarded) {
                rejectedTopologyRootSha256 = requireRoot(rejectedTopologyRoot,
                        "horizontal feedback rejected topology");
                selectedTopologyRootSha256 = requireRoot(selectedTopologyRoot,
                        "horizontal feedback selected topology");
                // The selected topology must differ from the rejected one, compared by root.
                require(!rejectedTopologyRootSha256.equals(selectedTopologyRootSha256),
                        "Horizontal topology feedback did not change its topology");
                ExpectedGeometricFailure geometricFailure =
                    java.util.Objects.requireNonNull(failure, "horizontal topology-feedback failure");
                failureReason = geometricFailure.reason;
                // Only a finite retaining closure failure can lead to a horizontal topology move.
                require(failureReason
                                == GeometricReason.FINITE_RETAINING_CLOSURE_UNBUILDABLE,
                        "Horizontal topology feedback has no finite retaining cause");
                failingLinkId = requireDtcId(geometricFailure.subjectId,
                        "horizontal feedback failing link");
                LandingRouteFeedbackPortfolio landingPortfolio =
                    java.util.Objects.requireNonNull(geometricFailure.landingRouteFeedbackPortfolio,
                            "horizontal feedback landing portfolio");
                // Moving a node horizontally is only recorded after the landing-height search for
                // the same failure has run out of assignments.
                require(landingPortfolio.exhausted(),
                        "Horizontal topology feedback used a non-exhausted landing portfolio");
                landingRouteFeedbackPortfolioRootSha256 = landingPortfolio.rootSha256();
                finiteRetainingFailureWitnessRootSha256 =
                        geometricFailure.finiteRetainingFailureWitness == null ? null
                        : geometricFailure.finiteRetainingFailureWitness.rootSha256();
                // A finite retaining witness is required, so
                // finiteRetainingFailureWitnessRootSha256() is never empty for a constructed
                // instance.
                require(finiteRetainingFailureWitnessRootSha256 != null,
                        "Horizontal topology feedback witness typing is inconsistent");
                movedNodeId = requireDtcId(movedNode, "horizontal feedback moved node");
                sourcePosition = java.util.Objects.requireNonNull(source,
                        "horizontal feedback source position");
                selectedPosition = java.util.Objects.requireNonNull(selected,
                        "horizontal feedback selected position");
                // The moved node must land at a different horizontal position from where it
                // started.
                require(!sameHorizontal(sourcePosition, selectedPosition),
                        "Horizontal topology feedback did not move its selected node");
                discardedWork = java.util.Objects.requireNonNull(discarded,
                        "horizontal feedback discarded work");
                // The discarded work may not be all zero. A move must account for at least some
                // measured work.
                require(!discardedWork.equals(zeroWorkCounters()),
                        "Horizontal topology feedback discarded no measured work");
            // Computed last because the root reads the fields assigned above.
            rootSha256 = horizontalTopologyFeedbackPortfolioRoot(this);
        }

        public String rejectedTopologyRootSha256() {
                return rejectedTopologyRootSha256;
            }

        public String selectedTopologyRootSha256() {
                return selectedTopologyRootSha256;
            }

        public GeometricReason failureReason() {
                return failureReason;
            }

        public String failingLinkId() {
                return failingLinkId;
            }

        public String landingRouteFeedbackPortfolioRootSha256() {
                return landingRouteFeedbackPortfolioRootSha256;
            }

        public Optional<String> finiteRetainingFailureWitnessRootSha256() {
                return Optional.ofNullable(finiteRetainingFailureWitnessRootSha256);
            }

        public String movedNodeId() {
                return movedNodeId;
            }

        public RoadCorridorPlanner.Point sourcePosition() {
                return sourcePosition;
            }

        public RoadCorridorPlanner.Point selectedPosition() {
                return selectedPosition;
            }

        public WorkCounters discardedWork() {
                return discardedWork;
            }

        public String rootSha256() {
                return rootSha256;
            }
    }

    /** Geometric cause of an infeasible S6 attempt. */
    public enum GeometricReason {
        MANDATORY_JUNCTION_INTERVAL_EMPTY,
        NO_VALIDATED_LOCAL_ROUTE,
        NETWORK_PROTECTION_CONFLICT,
        PUBLIC_CONNECTOR_GRADE_UNBUILDABLE,
        PUBLIC_CONNECTOR_SCOPE_UNBUILDABLE,
        FINITE_RETAINING_CLOSURE_UNBUILDABLE
    }

    /** Outcome of one S6 attempt. */
    public enum RoadAttemptOutcome {
        RESOLVED,
        GEOMETRICALLY_INFEASIBLE
    }

    /** Result of one S6 attempt, either resolved or geometrically infeasible. */
    public sealed interface Attempt permits ResolvedAttempt, GeometricallyInfeasibleAttempt {
        AttemptEvidence evidence();
    }

    /** Resolved S6 attempt whose evidence agrees with its receipt. */
    public static final class ResolvedAttempt implements Attempt {
        private final Receipt receipt;
        private final AttemptEvidence evidence;

        private ResolvedAttempt(Receipt receipt, AttemptEvidence evidence) {
            this.receipt = java.util.Objects.requireNonNull(receipt, "resolved S6 receipt");
            this.evidence = java.util.Objects.requireNonNull(evidence, "resolved S6 attempt evidence");
            // The receipt and evidence must agree on the result root, every upstream derivation
            // root and the work counters. Otherwise a receipt could be paired with evidence from
            // another attempt.
            require(evidence.outcome() == RoadAttemptOutcome.RESOLVED
                            && receipt.rootSha256().equals(evidence.resultRootSha256())
                            && receipt.coarseLayoutReceiptRootSha256()
                            .equals(evidence.coarseLayoutReceiptRootSha256())
                            && receipt.exactTerrainDerivationIntentRootSha256()
                            .equals(evidence.exactTerrainDerivationIntentRootSha256())
                            && receipt.exactTerraceSnapshotDerivationRootSha256()
                            .equals(evidence.exactTerraceSnapshotDerivationRootSha256())
                            && receipt.exactTerracePadResolutionRootSha256()
                            .equals(evidence.exactTerracePadResolutionRootSha256())
                            && receipt.workCounters().equals(evidence.attemptWork()),
                    "Resolved S6 attempt evidence differs from its receipt");
        }

        public Receipt receipt() {
            return receipt;
        }

        @Override
        public AttemptEvidence evidence() {
            return evidence;
        }
    }

}

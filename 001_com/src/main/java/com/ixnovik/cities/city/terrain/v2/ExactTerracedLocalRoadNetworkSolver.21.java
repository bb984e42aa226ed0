package com.ixnovik.cities.city.terrain.v2;
import java.util.List;
import java.util.Objects;

public final class ExactTerracedLocalRoadNetworkSolver {

    /**
     * Only REJECTED_COMPONENT_SPAN can source a height coupling.
     */
    public enum LandingJoinOutcome {
        NOT_REQUESTED,
        ACCEPTED,
        ALREADY_JOINED,
        REJECTED_COMPONENT_SPAN,
        REJECTED_SAMPLE_LIMIT,
        REJECTED_CUT_FILL_INTERVAL
    }

    /**
     * The constant order follows the order in which the decision constructor's checks apply.
     */
    private enum LandingHeightCouplingDecisionOutcome {
        EDGE_NOT_SHORT,
        SAME_SPATIAL_COMPONENT,
        AMBIGUOUS_COMPONENT_GRAPH,
        SAMPLE_LIMIT,
        COMBINED_SPAN,
        SAME_INDEPENDENT_ELEVATION,
        INDEPENDENT_GRADE_FITS,
        DISJOINT_FEASIBLE_INTERVALS,
        ACCEPTED
    }

    /**
     * This is accepted evidence that two spatial components joined by a short rejected edge share
     * one elevation, because the edge cannot hold a grade between their independent choices.
     */
    public static final class LandingHeightCouplingEvidence {
        private final LandingEdgeDecision sourceEdgeDecision;
        private final String firstNodeId;
        private final String secondNodeId;
        private final String firstComponentNodeId;
        private final String secondComponentNodeId;
        private final LandingSelectionEvidence firstSelectionEvidence;
        private final LandingSelectionEvidence secondSelectionEvidence;
        private final double naturalRun;
        private final double firstLandingRun;
        private final double secondLandingRun;
        private final double requiredGradeRun;
        private final int combinedSampleCount;
        private final int minimumX;
        private final int maximumX;
        private final int minimumZ;
        private final int maximumZ;
        private final List<CoupledLandingElevationScore> combinedScores;
        private final double selectedElevation;
        private final String policyRootSha256;
        private final String rootSha256;

        private LandingHeightCouplingEvidence(
                LandingEdgeDecision sourceEdgeDecision,
                String firstComponentNodeId,
                String secondComponentNodeId,
                LandingSelectionEvidence firstSelectionEvidence,
                LandingSelectionEvidence secondSelectionEvidence,
                double naturalRun,
                double firstLandingRun,
                double secondLandingRun,
                double requiredGradeRun,
                int combinedSampleCount,
                int minimumX,
                int maximumX,
                int minimumZ,
                int maximumZ,
                List<CoupledLandingElevationScore> combinedScores,
                double selectedElevation,
                JunctionLandingPolicyEvidence policyEvidence) {
            this.sourceEdgeDecision = Objects.requireNonNull(
                    sourceEdgeDecision, "height-coupling source edge");
            // Only an edge rejected for component span can source a coupling.
            require(this.sourceEdgeDecision.outcome()
                            == LandingJoinOutcome.REJECTED_COMPONENT_SPAN,
                    "Height coupling is not sourced by a rejected-span edge");
            this.firstNodeId = this.sourceEdgeDecision.firstNodeId();
            this.secondNodeId = this.sourceEdgeDecision.secondNodeId();
            // Endpoint order is canonical: the first id sorts strictly before the second. This
            // gives one ordering per pair of nodes, and it also rejects a self-edge.
            require(this.firstNodeId.compareTo(this.secondNodeId) < 0,
                    "Height-coupling endpoints are not canonical");
            this.firstComponentNodeId = requireDtcId(firstComponentNodeId,
                    "height-coupling first component");
            this.secondComponentNodeId = requireDtcId(secondComponentNodeId,
                    "height-coupling second component");
            require(!this.firstComponentNodeId.equals(this.secondComponentNodeId),
                    "Height-coupling cannot merge one spatial component with itself");
            this.firstSelectionEvidence = Objects.requireNonNull(
                    firstSelectionEvidence, "height-coupling first selection");
            this.secondSelectionEvidence = Objects.requireNonNull(
                    secondSelectionEvidence, "height-coupling second selection");
            JunctionLandingPolicyEvidence policy = Objects.requireNonNull(
                    policyEvidence, "height-coupling policy");
            this.policyRootSha256 = requireRoot(policy.rootSha256(),
                    "height-coupling policy");
            require(this.firstSelectionEvidence.policyRootSha256()
                            .equals(this.policyRootSha256)
                            && this.secondSelectionEvidence.policyRootSha256()
                            .equals(this.policyRootSha256),
                    "Height-coupling selections differ from their policy");
            // If both selections chose the same elevation there is nothing to couple.
            require(Double.compare(this.firstSelectionEvidence.selectedElevation(),
                            this.secondSelectionEvidence.selectedElevation()) != 0,
                    "Height-coupling does not resolve different elevations");
            // The natural run must equal the source edge's run exactly, not within a tolerance.
            // Only the span limit gets the 1.0E-9 slack, so a run a rounding step above the policy
            // span still counts as short.
            require(Double.isFinite(naturalRun)
                            && naturalRun > 0.0D
                            && Double.compare(naturalRun,
                                    this.sourceEdgeDecision.naturalRun()) == 0
                            && naturalRun <= policy.maximumComponentSpan() + 1.0E-9D
                            && Double.isFinite(firstLandingRun)
                            && firstLandingRun >= 0.0D
                            && Double.isFinite(secondLandingRun)
                            && secondLandingRun >= 0.0D
                            && Double.isFinite(requiredGradeRun)
                            && requiredGradeRun > 0.0D,
                    "Height-coupling geometry is invalid");
            // The grade run must match the rise at maximum grade plus the two
            // grade transitions, and the short edge must be unable to hold it.
            require(Double.compare(requiredGradeRun,
                            StrictMath.abs(this.secondSelectionEvidence.selectedElevation()
                                    - this.firstSelectionEvidence.selectedElevation())
                                    / policy.maximumGrade()
                                    + 2.0D * policy.maximumGrade()
                                    / policy.maximumGradeChange()) == 0
                            && naturalRun - firstLandingRun - secondLandingRun
                            + 1.0E-9D < requiredGradeRun,
                    "Height-coupling edge has enough run for independent elevations");
            // The check above compares the grade run with Double.compare, so a caller must build
            // it with the same expression in the same order to get identical bits. Example:
            // elevations 64 and 67, maximum grade 0.1 and maximum grade change 0.05 give 3 / 0.1 +
            // 2 * 0.1 / 0.05 = 30 + 4 = 34. A natural run of 20 with landing runs of 4 and 4
            // leaves 12, and 12 is less than 34, so the edge cannot hold both elevations.
            this.naturalRun = naturalRun;
            this.firstLandingRun = firstLandingRun;
            this.secondLandingRun = secondLandingRun;
            this.requiredGradeRun = requiredGradeRun;
            // The extent differences are taken in long because maximum minus minimum can overflow
            // int when the bounds have opposite signs. The width is maximum minus minimum, not a
            // cell count.
            require(combinedSampleCount > 0
                            && combinedSampleCount <= policy.maximumSamples()
                            && minimumX <= maximumX
                            && minimumZ <= maximumZ
                            && (long) maximumX - minimumX <= policy.maximumHeightCouplingSpan()
                            && (long) maximumZ - minimumZ <= policy.maximumHeightCouplingSpan(),
                    "Height-coupling combined extent exceeds its finite bound");
            this.combinedSampleCount = combinedSampleCount;
            this.minimumX = minimumX;
            this.maximumX = maximumX;
            this.minimumZ = minimumZ;
            this.maximumZ = maximumZ;
            // The copy is unmodifiable, so later changes to the caller's list do not reach this
            // evidence or its root.
            List<CoupledLandingElevationScore> scores = List.copyOf(
                    Objects.requireNonNull(combinedScores, "height-coupling scores"));
            // There is at most one score per integral elevation from the deepest cut to the
            // highest fill, inclusive. Example: a cut depth of 3 and a fill depth of 2 allow at
            // most 6 scores. The long sum keeps a large policy bound from wrapping.
            require(!scores.isEmpty()
                            && scores.size() <= (long) policy.maximumOpenCutDepth()
                            + policy.maximumLocalFillDepth() + 1L,
                    "Height-coupling has no bounded common integral elevation");
            // Scores must be strictly ascending by elevation.
            double previousElevation = Double.NEGATIVE_INFINITY;
            for (CoupledLandingElevationScore score : scores) {
                Objects.requireNonNull(score, "height-coupling score");
                // The strict greater-than test rejects duplicate elevations and NaN, and it
                // rejects negative infinity as the first element.
                require(score.elevation() > previousElevation,
                        "Height-coupling scores are not canonical");
                previousElevation = score.elevation();
            }
            // The chosen elevation must be one of the scored common elevations, matched exactly.
            require(Double.isFinite(selectedElevation)
                            && scores.stream().anyMatch(candidate ->
                                    Double.compare(candidate.elevation(), selectedElevation) == 0),
                    "Height-coupling elevation is absent from its metered common scores");
            this.combinedScores = scores;
            this.selectedElevation = selectedElevation;
            // The root is hashed from this object, so it must be computed after every other field
            // is set. Moved any earlier, the hash would read null or zero for the fields not yet
            // assigned.
            this.rootSha256 = landingHeightCouplingRoot(this);
        }

        public String firstNodeId() {
            return firstNodeId;
        }

        public String secondNodeId() {
            return secondNodeId;
        }

        /**
         * This is recomputed from the source edge on every call rather than stored.
         */
        public String sourceEdgeDecisionRootSha256() {
            return landingEdgeDecisionRoot(sourceEdgeDecision);
        }

        public String firstComponentNodeId() {
            return firstComponentNodeId;
        }

        public String secondComponentNodeId() {
            return secondComponentNodeId;
        }

        public String firstSelectionRootSha256() {
            return firstSelectionEvidence.rootSha256();
        }

        public String secondSelectionRootSha256() {
            return secondSelectionEvidence.rootSha256();
        }

        public double firstIndependentElevation() {
            return firstSelectionEvidence.selectedElevation();
        }

        public double secondIndependentElevation() {
            return secondSelectionEvidence.selectedElevation();
        }

        public double naturalRun() {
            return naturalRun;
        }

        public double firstLandingRun() {
            return firstLandingRun;
        }

        public double secondLandingRun() {
            return secondLandingRun;
        }

        public double requiredGradeRun() {
            return requiredGradeRun;
        }

        public int combinedSampleCount() {
            return combinedSampleCount;
        }

        public int minimumX() {
            return minimumX;
        }

        public int maximumX() {
            return maximumX;
        }

        public int minimumZ() {
            return minimumZ;
        }

        public int maximumZ() {
            return maximumZ;
        }

        public long combinedWidth() {
            return (long) maximumX - minimumX;
        }

        public long combinedDepth() {
            return (long) maximumZ - minimumZ;
        }

        /**
         * The first and last scores are the extremes only because the constructor enforces
         * ascending order. The list is never empty, so neither accessor can throw.
         */
        public double commonMinimumElevation() {
            return combinedScores.getFirst().elevation();
        }

        public double commonMaximumElevation() {
            return combinedScores.getLast().elevation();
        }

        public double selectedElevation() {
            return selectedElevation;
        }

        public String policyRootSha256() {
            return policyRootSha256;
        }

        public String rootSha256() {
            return rootSha256;
        }
    }

    /**
     * This records the result of evaluating one rejected-span edge for height coupling, whatever
     * that result is. Stages that were never reached keep zero values so the root stays
     * deterministic.
     */
    private static final class LandingHeightCouplingDecisionEvidence {
        private final LandingEdgeDecision sourceEdgeDecision;
        private final String firstComponentNodeId;
        private final String secondComponentNodeId;
        private final LandingSelectionEvidence firstSelectionEvidence;
        private final LandingSelectionEvidence secondSelectionEvidence;
        private final int firstEligibleDegree;
        private final int secondEligibleDegree;
        private final int combinedSampleCount;
        private final int minimumX;
        private final int maximumX;
        private final int minimumZ;
        private final int maximumZ;
        private final boolean geometryEvaluated;
        private final double measuredNaturalRun;
        private final double firstLandingRun;
        private final double secondLandingRun;
        private final double requiredGradeRun;
        private final boolean intersectionEvaluated;
        private final int commonElevationCount;
        private final LandingHeightCouplingDecisionOutcome outcome;
        private final LandingHeightCouplingEvidence acceptedCoupling;
        private final String policyRootSha256;
        private final String rootSha256;

        private LandingHeightCouplingDecisionEvidence(
                LandingEdgeDecision sourceEdgeDecision,
                String firstComponentNodeId,
                String secondComponentNodeId,
                LandingSelectionEvidence firstSelectionEvidence,
                LandingSelectionEvidence secondSelectionEvidence,
                int firstEligibleDegree,
                int secondEligibleDegree,
                int combinedSampleCount,
                int minimumX,
                int maximumX,
                int minimumZ,
                int maximumZ,
                boolean geometryEvaluated,
                double measuredNaturalRun,
                double firstLandingRun,
                double secondLandingRun,
                double requiredGradeRun,
                boolean intersectionEvaluated,
                int commonElevationCount,
                LandingHeightCouplingDecisionOutcome outcome,
                LandingHeightCouplingEvidence acceptedCoupling,
                JunctionLandingPolicyEvidence policyEvidence) {
            this.sourceEdgeDecision = Objects.requireNonNull(
                    sourceEdgeDecision, "height-coupling decision source edge");
            require(this.sourceEdgeDecision.outcome()
                            == LandingJoinOutcome.REJECTED_COMPONENT_SPAN,
                    "Height-coupling decision has the wrong source outcome");
            // The components may be equal here. That case is recorded as SAME_SPATIAL_COMPONENT
            // rather than refused.
            this.firstComponentNodeId = requireDtcId(firstComponentNodeId,
                    "height-coupling decision first component");
            this.secondComponentNodeId = requireDtcId(secondComponentNodeId,
                    "height-coupling decision second component");
            this.firstSelectionEvidence = Objects.requireNonNull(
                    firstSelectionEvidence,
                    "height-coupling decision first selection");
            this.secondSelectionEvidence = Objects.requireNonNull(
                    secondSelectionEvidence,
                    "height-coupling decision second selection");
            JunctionLandingPolicyEvidence policy = Objects.requireNonNull(
                    policyEvidence, "height-coupling decision policy");
            this.policyRootSha256 = requireRoot(policy.rootSha256(),
                    "height-coupling decision policy");
            require(this.firstSelectionEvidence.policyRootSha256()
                            .equals(this.policyRootSha256)
                            && this.secondSelectionEvidence.policyRootSha256()
                            .equals(this.policyRootSha256),
                    "Height-coupling decision selections differ from policy");
            require(firstEligibleDegree >= 0
                            && secondEligibleDegree >= 0,
                    "Height-coupling decision has a negative graph degree");
            this.firstEligibleDegree = firstEligibleDegree;
            this.secondEligibleDegree = secondEligibleDegree;
            // Unlike the coupling, this does not cap the sample count or the span. The
            // SAMPLE_LIMIT and COMBINED_SPAN outcomes exist to record those overruns.
            require(combinedSampleCount > 0
                            && minimumX <= maximumX
                            && minimumZ <= maximumZ,
                    "Height-coupling decision extent is invalid");
            this.combinedSampleCount = combinedSampleCount;
            this.minimumX = minimumX;
            this.maximumX = maximumX;
            this.minimumZ = minimumZ;
            this.maximumZ = maximumZ;
            this.geometryEvaluated = geometryEvaluated;
            // Runs that were never measured must be exactly 0.0. Double.compare rejects -0.0 and
            // NaN here, so unevaluated geometry has a single encoding.
            require(geometryEvaluated
                            ? Double.isFinite(measuredNaturalRun)
                            && measuredNaturalRun > 0.0D
                            && Double.compare(measuredNaturalRun,
                                    this.sourceEdgeDecision.naturalRun()) == 0
                            && Double.isFinite(firstLandingRun)
                            && firstLandingRun >= 0.0D
                            && Double.isFinite(secondLandingRun)
                            && secondLandingRun >= 0.0D
                            && Double.isFinite(requiredGradeRun)
                            && requiredGradeRun > 0.0D
                            : Double.compare(measuredNaturalRun, 0.0D) == 0
                            && Double.compare(firstLandingRun, 0.0D) == 0
                            && Double.compare(secondLandingRun, 0.0D) == 0
                            && Double.compare(requiredGradeRun, 0.0D) == 0,
                    "Height-coupling decision geometry state is invalid");
            this.measuredNaturalRun = measuredNaturalRun;
            this.firstLandingRun = firstLandingRun;
            this.secondLandingRun = secondLandingRun;
            this.requiredGradeRun = requiredGradeRun;
            // The common interval is only evaluated after the geometry, and the count stays zero
            // until it has been evaluated.
            require(!intersectionEvaluated || geometryEvaluated,
                    "Height-coupling interval was evaluated without geometry");
            require(commonElevationCount >= 0
                            && (intersectionEvaluated || commonElevationCount == 0),
                    "Height-coupling common elevation count is invalid");
            this.intersectionEvaluated = intersectionEvaluated;
            this.commonElevationCount = commonElevationCount;
            this.outcome = Objects.requireNonNull(outcome,
                    "height-coupling decision outcome");
            this.acceptedCoupling = acceptedCoupling;
            boolean shortEdge = this.sourceEdgeDecision.naturalRun()
                    <= policy.maximumComponentSpan() + 1.0E-9D;
            boolean distinctComponents = !this.firstComponentNodeId.equals(this.secondComponentNodeId);
            boolean singleEligibleDegrees = this.firstEligibleDegree == 1 && this.secondEligibleDegree == 1;
            boolean sampleLimitOk = this.combinedSampleCount <= policy.maximumSamples();
            boolean spanOk = (long) this.maximumX - this.minimumX <= policy.maximumHeightCouplingSpan()
                    && (long) this.maximumZ - this.minimumZ <= policy.maximumHeightCouplingSpan();
            boolean sameElevation = Double.compare(this.firstSelectionEvidence.selectedElevation(),
                    this.secondSelectionEvidence.selectedElevation()) == 0;
            // This uses the same 1.0E-9 slack as the coupling constructor but with >=, so a run
            // accepted there can never also count as fitting here.
            boolean gradeFits = this.geometryEvaluated
                    && measuredNaturalRun - this.firstLandingRun
                    - this.secondLandingRun + 1.0E-9D >= this.requiredGradeRun;
            // The outcomes form a fixed sequence of checks: short edge, distinct components,
            // single eligible degrees, sample limit, span, differing elevations, grade fit, then
            // the common interval. Each outcome requires every earlier check to have passed and
            // its own check to have failed. Reordering the constants or the checks breaks that
            // chain.
            switch (this.outcome) {
                case EDGE_NOT_SHORT -> require(!shortEdge && !geometryEvaluated
                                && this.acceptedCoupling == null,
                        "Height-coupling long-edge decision is inconsistent");
                case SAME_SPATIAL_COMPONENT -> require(shortEdge
                                && !distinctComponents
                                && !geometryEvaluated
                                && this.acceptedCoupling == null,
                        "Height-coupling same-component decision is inconsistent");
                case AMBIGUOUS_COMPONENT_GRAPH -> require(shortEdge
                                && distinctComponents
                                && !singleEligibleDegrees
                                && !geometryEvaluated
                                && this.acceptedCoupling == null,
                        "Height-coupling ambiguous-graph decision is inconsistent");
                case SAMPLE_LIMIT -> require(shortEdge && distinctComponents
                                && singleEligibleDegrees
                                && !sampleLimitOk
                                && !geometryEvaluated
                                && this.acceptedCoupling == null,
                        "Height-coupling sample-limit decision is inconsistent");
                case COMBINED_SPAN -> require(shortEdge
                                && distinctComponents
                                && singleEligibleDegrees
                                && sampleLimitOk
                                && !spanOk
                                && !geometryEvaluated
                                && this.acceptedCoupling == null,
                        "Height-coupling span decision is inconsistent");
                case SAME_INDEPENDENT_ELEVATION -> require(shortEdge
                                && distinctComponents
                                && singleEligibleDegrees
                                && sampleLimitOk
                                && spanOk
                                && sameElevation
                                && !geometryEvaluated
                                && this.acceptedCoupling == null,
                        "Height-coupling same-elevation decision is inconsistent");
                case INDEPENDENT_GRADE_FITS -> require(shortEdge
                                && distinctComponents
                                && singleEligibleDegrees
                                && sampleLimitOk
                                && spanOk
                                && !sameElevation
                                && geometryEvaluated
                                && gradeFits
                                && !intersectionEvaluated
                                && this.acceptedCoupling == null,
                        "Height-coupling grade-fits decision is inconsistent");
                case DISJOINT_FEASIBLE_INTERVALS -> require(shortEdge
                                && distinctComponents
                                && singleEligibleDegrees
                                && sampleLimitOk
                                && spanOk
                                && !sameElevation
                                && geometryEvaluated
                                && !gradeFits
                                && intersectionEvaluated
                                && this.commonElevationCount == 0
                                && this.acceptedCoupling == null,
                        "Height-coupling disjoint-interval decision is inconsistent");
                // The coupling must be built from the very same edge and selection objects
                // (compared by reference), with equal ids, extent and runs. A rebuilt copy with
                // equal values fails this check.
                case ACCEPTED -> require(shortEdge
                                && distinctComponents
                                && singleEligibleDegrees
                                && sampleLimitOk
                                && spanOk
                                && !sameElevation
                                && geometryEvaluated
                                && !gradeFits
                                && intersectionEvaluated
                                && this.commonElevationCount > 0
                                && this.acceptedCoupling != null
                                && this.acceptedCoupling.sourceEdgeDecision
                                == this.sourceEdgeDecision
                                && this.acceptedCoupling
                                .firstComponentNodeId()
                                .equals(this.firstComponentNodeId)
                                && this.acceptedCoupling
                                .secondComponentNodeId()
                                .equals(this.secondComponentNodeId)
                                && this.acceptedCoupling
                                .firstSelectionEvidence
                                == this.firstSelectionEvidence
                                && this.acceptedCoupling
                                .secondSelectionEvidence
                                == this.secondSelectionEvidence
                                && this.acceptedCoupling
                                .combinedSampleCount()
                                == this.combinedSampleCount
                                && this.acceptedCoupling.minimumX()
                                == this.minimumX
                                && this.acceptedCoupling.maximumX()
                                == this.maximumX
                                && this.acceptedCoupling.minimumZ()
                                == this.minimumZ
                                && this.acceptedCoupling.maximumZ()
                                == this.maximumZ
                                && Double.compare(this.acceptedCoupling.naturalRun(),
                                measuredNaturalRun) == 0
                                && Double.compare(this.acceptedCoupling
                                .firstLandingRun(), this.firstLandingRun) == 0
                                && Double.compare(this.acceptedCoupling
                                .secondLandingRun(),
                                this.secondLandingRun) == 0
                                && Double.compare(this.acceptedCoupling
                                .requiredGradeRun(),
                                this.requiredGradeRun) == 0,
                        "Accepted height-coupling decision is inconsistent");
                default -> {
                }
            }
            // The root is computed last for the same reason as in the coupling: it reads every
            // field.
            this.rootSha256 =
                    landingHeightCouplingDecisionRoot(this);
        }

        private String edgeKey() {
            return landingEdgeKey(sourceEdgeDecision);
        }

        private String policyRootSha256() {
            return policyRootSha256;
        }

        private String rootSha256() {
            return rootSha256;
        }
    }
}

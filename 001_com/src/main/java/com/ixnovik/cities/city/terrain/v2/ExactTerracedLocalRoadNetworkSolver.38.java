package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.terrace.TerraceCorridorNetwork;
import com.ixnovik.cities.city.terrace.model.TerracedCityRequirementSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

public final class ExactTerracedLocalRoadNetworkSolver {
    /**
     * The bound is 32 × 4294967295 = 137438953440. The coupled score allows twice that,
     * 274877906880, which still fits a long. multiplyExact makes class initialisation fail instead
     * of wrapping if the factors ever change to overflow.
     */
    private static final long MAX_PUBLIC_PAD_PREFERENCE_DISTANCE = Math.multiplyExact(32L, 4294967295L);

    /**
     * Ranked candidate elevations for one route-feedback node, or for a node pair bound by one height coupling.
     */
    private static final class LandingRouteHeightGroup {
        private final String id;
        private final List<String> componentNodeIds;
        private final List<String> selectionRoots;
        private final String heightCouplingRootSha256;
        private final List<Double> rankedElevations;
        private final String policyRootSha256;
        private final String rootSha256;

        private LandingRouteHeightGroup(
                List<String> componentNodeIds,
                List<String> selectionRoots,
                String heightCouplingRootSha256,
                List<Double> rankedElevations,
                JunctionLandingPolicyEvidence policy
        ) {
            // The TreeSet sorts and removes duplicate node ids, so a pair given twice the same id
            // collapses to one node. The size check below then sees a single-node group.
            this.componentNodeIds = List.copyOf(new TreeSet<>(Objects.requireNonNull(
                    componentNodeIds,
                    "route-feedback components"
            )));
            require(
                    !this.componentNodeIds.isEmpty() && this.componentNodeIds.size() <= 2,
                    "Route-feedback height group is empty or chained"
            );
            // The group id is always the lexicographically smallest component node id.
            this.id = this.componentNodeIds.getFirst();
            this.selectionRoots = List.copyOf(new TreeSet<>(Objects.requireNonNull(
                    selectionRoots,
                    "route-feedback selection roots"
            )));
            // Selection roots are deduplicated the same way. Two equal roots shrink the list and
            // fail this count match.
            require(
                    this.selectionRoots.size() == this.componentNodeIds.size(),
                    "Route-feedback height group does not bind every selection"
            );
            this.heightCouplingRootSha256 = heightCouplingRootSha256 == null
                    ? null
                    : requireRoot(heightCouplingRootSha256, "route-feedback height coupling");
            // A two-node group must carry exactly one coupling root, and a single-node group must
            // carry none.
            require(
                    (this.componentNodeIds.size() == 2) == (this.heightCouplingRootSha256 != null),
                    "Route-feedback pair does not bind exactly one height coupling"
            );
            this.rankedElevations = List.copyOf(Objects.requireNonNull(
                    rankedElevations,
                    "route-feedback ranked elevations"
            ));
            JunctionLandingPolicyEvidence landingPolicy = Objects.requireNonNull(
                    policy,
                    "route-feedback landing policy"
            );
            // The candidate count is bounded by cut + fill + 1 integral heights. For example, cut
            // 3 and fill 2 allow at most 6 elevations. The sum is done in long so large policy
            // limits cannot overflow int. Elevations must also be distinct, finite and whole
            // numbers; list order is the rank order, with rank 0 first.
            require(
                    !this.rankedElevations.isEmpty()
                            && this.rankedElevations.size()
                            <= (long) landingPolicy.maximumOpenCutDepth()
                            + landingPolicy.maximumLocalFillDepth()
                            + 1L
                            && new HashSet<>(this.rankedElevations).size()
                            == this.rankedElevations.size()
                            && this.rankedElevations.stream()
                            .allMatch(elevation -> Double.isFinite(elevation)
                                    && Double.compare(elevation, StrictMath.rint(elevation)) == 0),
                    "Route-feedback ranked elevations exceed their finite domain"
            );
            this.policyRootSha256 = landingPolicy.rootSha256();
            // This must stay the last assignment, because the root is derived from this object and
            // every field it can read has to be set first.
            this.rootSha256 = landingRouteHeightGroupRoot(this);
        }

        private String id() {
            return id;
        }

        private List<String> componentNodeIds() {
            return componentNodeIds;
        }

        private List<String> selectionRoots() {
            return selectionRoots;
        }

        private String heightCouplingRootSha256() {
            return heightCouplingRootSha256;
        }

        private List<Double> rankedElevations() {
            return rankedElevations;
        }

        private String policyRootSha256() {
            return policyRootSha256;
        }

        private String rootSha256() {
            return rootSha256;
        }
    }

    /**
     * One chosen rank and its elevation, taken from a route height group.
     */
    private static final class LandingRouteHeightChoice {
        private final String groupId;
        private final String groupRootSha256;
        private final List<String> componentNodeIds;
        private final List<String> selectionRoots;
        private final String heightCouplingRootSha256;
        private final int candidateRank;
        private final double elevation;
        private final String rootSha256;

        private LandingRouteHeightChoice(LandingRouteHeightGroup group, int candidateRank) {
            LandingRouteHeightGroup publishedGroup = Objects.requireNonNull(
                    group,
                    "route-feedback height group"
            );
            // The rank must index an existing elevation of the group, from 0 to size − 1.
            require(
                    candidateRank >= 0
                            && candidateRank < publishedGroup.rankedElevations().size(),
                    "Route-feedback height rank exceeds its finite group"
            );
            this.groupId = publishedGroup.id();
            this.groupRootSha256 = publishedGroup.rootSha256();
            // These lists are the group's own immutable lists, shared rather than copied.
            this.componentNodeIds = publishedGroup.componentNodeIds();
            this.selectionRoots = publishedGroup.selectionRoots();
            this.heightCouplingRootSha256 = publishedGroup.heightCouplingRootSha256();
            this.candidateRank = candidateRank;
            this.elevation = publishedGroup.rankedElevations().get(candidateRank);
            this.rootSha256 = landingRouteHeightChoiceRoot(this);
        }

        private String groupId() {
            return groupId;
        }

        private String groupRootSha256() {
            return groupRootSha256;
        }

        private List<String> componentNodeIds() {
            return componentNodeIds;
        }

        private List<String> selectionRoots() {
            return selectionRoots;
        }

        private String heightCouplingRootSha256() {
            return heightCouplingRootSha256;
        }

        private int candidateRank() {
            return candidateRank;
        }

        private double elevation() {
            return elevation;
        }

        private String rootSha256() {
            return rootSha256;
        }
    }

    /**
     * One choice per distinct group under one planning state, ordered by total rank, then
     * changed-group count, then root.
     */
    private static final class LandingRouteHeightAssignment
            implements Comparable<LandingRouteHeightAssignment> {
        private final String planningRootSha256;
        private final List<LandingRouteHeightChoice> choices;
        private final int totalCandidateRank;
        private final int changedGroupCount;
        private final String rootSha256;

        private LandingRouteHeightAssignment(
                String planningRootSha256,
                List<LandingRouteHeightChoice> choices
        ) {
            this.planningRootSha256 = requireRoot(
                    planningRootSha256,
                    "route-feedback planning state"
            );
            List<LandingRouteHeightChoice> requestedChoices = List.copyOf(Objects.requireNonNull(
                    choices,
                    "route-feedback height choices"
            ));
            // Choices are sorted by group id.
            this.choices = requestedChoices.stream()
                    .sorted(Comparator.comparing(LandingRouteHeightChoice::groupId))
                    .toList();
            // Input must already be sorted by group id; the constructor rejects rather than
            // reorders, so the root is computed over the caller's order. A stable sort leaves
            // repeated ids adjacent and equal, so duplicates pass this check and are caught in the
            // loop below.
            require(
                    this.choices.equals(requestedChoices),
                    "Route-feedback height choices are not canonical"
            );
            TreeSet<String> groupIds = new TreeSet<>();
            int rankSum = 0;
            int changes = 0;
            for (LandingRouteHeightChoice choice : this.choices) {
                require(
                        groupIds.add(choice.groupId()),
                        "Route-feedback height assignment repeats a group"
                );
                // addExact throws if the rank sum or the change count overflows int.
                rankSum = Math.addExact(rankSum, choice.candidateRank());
                // Rank 0 is the group's first-ranked elevation; any other rank counts as a changed
                // group.
                if (choice.candidateRank() != 0) {
                    changes = Math.addExact(changes, 1);
                }
            }
            this.totalCandidateRank = rankSum;
            this.changedGroupCount = changes;
            this.rootSha256 = landingRouteHeightAssignmentRoot(this);
        }

        private String planningRootSha256() {
            return planningRootSha256;
        }

        private List<LandingRouteHeightChoice> choices() {
            return choices;
        }

        private int totalCandidateRank() {
            return totalCandidateRank;
        }

        private int changedGroupCount() {
            return changedGroupCount;
        }

        private String rootSha256() {
            return rootSha256;
        }

        @Override
        public int compareTo(LandingRouteHeightAssignment other) {
            int comparison = Integer.compare(
                    totalCandidateRank,
                    other.totalCandidateRank
            );
            if (comparison == 0) {
                comparison = Integer.compare(changedGroupCount, other.changedGroupCount);
            }
            // Lower total rank wins, then fewer changed groups, then the root string, so distinct
            // assignments never tie. For example, ranks [0, 2] (total 2, one change) sort before
            // [1, 1] (total 2, two changes).
            return comparison == 0
                    ? rootSha256.compareTo(other.rootSha256)
                    : comparison;
        }
    }

    private record LandingExtent(
            int minimumX,
            int maximumX,
            int minimumZ,
            int maximumZ,
            double minimumNaturalY,
            double maximumNaturalY,
            int nodes
    ) {
        private static LandingExtent at(RoadCorridorPlanner.Point node) {
            int x = floor(node.x());
            int z = floor(node.z());
            return new LandingExtent(
                    x,
                    x,
                    z,
                    z,
                    node.surfaceY(),
                    node.surfaceY(),
                    1
            );
        }

        private static LandingExtent at(
                RoadCorridorPlanner.Point node,
                LandingBandEvidence band
        ) {
            int x = floor(node.x());
            int z = floor(node.z());
            LandingBandEvidence proven = Objects.requireNonNull(
                    band,
                    "junction endpoint-band extent"
            );
            return new LandingExtent(
                    x,
                    x,
                    z,
                    z,
                    Math.min(node.surfaceY(), proven.minimumGroundY()),
                    Math.max(node.surfaceY(), proven.maximumGroundY()),
                    1
            );
        }

        private LandingExtent merge(LandingExtent other) {
            return new LandingExtent(
                    Math.min(minimumX, other.minimumX),
                    Math.max(maximumX, other.maximumX),
                    Math.min(minimumZ, other.minimumZ),
                    Math.max(maximumZ, other.maximumZ),
                    StrictMath.min(minimumNaturalY, other.minimumNaturalY),
                    StrictMath.max(maximumNaturalY, other.maximumNaturalY),
                    Math.addExact(nodes, other.nodes)
            );
        }

        /**
         * Negative limits are rejected here instead of being treated as zero.
         */
        private boolean hasCommonElevation(int maximumCutDepth, int maximumFillDepth) {
            require(
                    maximumCutDepth >= 0 && maximumFillDepth >= 0,
                    "Junction landing cut/fill limits are invalid"
            );
            // A common elevation exists when some y satisfies maximumNaturalY − cut ≤ y ≤
            // minimumNaturalY + fill. For example, natural 60..66 with cut 4 and fill 3 gives 62 ≤
            // 63, so it is feasible.
            return maximumNaturalY - maximumCutDepth
                    <= minimumNaturalY + maximumFillDepth;
        }

        /**
         * Computed in long, so the span of extreme int coordinates cannot overflow. A single-node
         * extent has width 0.
         */
        private long width() {
            return (long) maximumX - minimumX;
        }

        private long depth() {
            return (long) maximumZ - minimumZ;
        }
    }

    /**
     * Bounds are finite and ordered.
     */
    private record LandingFeasibleInterval(
            double minimumY,
            double maximumY,
            double upperMedianY
    ) {
        private LandingFeasibleInterval {
            // A single-point interval is allowed, where minimumY equals maximumY.
            require(
                    Double.isFinite(minimumY)
                            && Double.isFinite(maximumY)
                            && Double.isFinite(upperMedianY)
                            && minimumY <= maximumY,
                    "Junction-landing feasible interval is invalid"
            );
        }
    }

    private static final class LandingSelectionEvidence {
        private final String samplesRootSha256;
        private final String policyRootSha256;
        private final List<LandingElevationScore> scores;
        private final double selectedElevation;
        private final String rootSha256;

        private LandingSelectionEvidence(
                String samplesRootSha256,
                JunctionLandingPolicyEvidence policy,
                List<LandingElevationScore> scores,
                double selectedElevation
        ) {
            this.samplesRootSha256 = requireRoot(
                    samplesRootSha256,
                    "junction-landing selection samples"
            );
            JunctionLandingPolicyEvidence selectionPolicy = Objects.requireNonNull(
                    policy,
                    "junction-landing selection policy"
            );
            this.policyRootSha256 = requireRoot(
                    selectionPolicy.rootSha256(),
                    "junction-landing selection policy"
            );
            this.scores = List.copyOf(Objects.requireNonNull(
                    scores,
                    "junction-landing selection scores"
            ));
            // This uses the same cut + fill + 1 bound as a route height group, computed in long so
            // it cannot overflow.
            long maximumScoreCount = Math.addExact(
                    (long) selectionPolicy.maximumOpenCutDepth(),
                    (long) selectionPolicy.maximumLocalFillDepth()
            ) + 1L;
            require(
                    !this.scores.isEmpty()
                            && this.scores.size() <= maximumScoreCount,
                    "Junction-landing selection score count exceeds its bound"
            );
            double previousElevation = Double.NEGATIVE_INFINITY;
            for (LandingElevationScore pendingScore : this.scores) {
                LandingElevationScore score = Objects.requireNonNull(
                        pendingScore,
                        "junction-landing selection score"
                );
                // Strictly increasing elevations make the score list canonical and free of
                // duplicate elevations.
                require(
                        score.elevation() > previousElevation,
                        "Junction-landing selection scores are not canonical"
                );
                previousElevation = score.elevation();
            }
            require(
                    Double.isFinite(selectedElevation)
                            && Double.compare(
                            selectedElevation,
                            StrictMath.rint(selectedElevation)
                    ) == 0,
                    "Junction-landing selected elevation is not integral"
            );
            LandingElevationScore best = this.scores.stream()
                    .min(LandingElevationScore::compareTo)
                    .orElseThrow();
            // The selected elevation must equal the elevation of the minimum under the score
            // ordering. Because that ordering ends on elevation, the minimum is unique: among
            // otherwise equal scores the lower elevation wins.
            require(
                    Double.compare(best.elevation(), selectedElevation) == 0,
                    "Junction-landing selection differs from its canonical score minimum"
            );
            this.selectedElevation = selectedElevation;
            this.rootSha256 = landingSelectionRoot(this);
        }

        private String samplesRootSha256() {
            return samplesRootSha256;
        }

        private String policyRootSha256() {
            return policyRootSha256;
        }

        private List<LandingElevationScore> scores() {
            return scores;
        }

        private double selectedElevation() {
            return selectedElevation;
        }

        private String rootSha256() {
            return rootSha256;
        }
    }

    private record LandingElevationScore(
            double elevation,
            long unsafeReferences,
            double excessEstimatedOpenCutRun,
            long publicPadPreferenceMismatches,
            long publicPadPreferenceDistance,
            double maximumEstimatedOpenCutRun,
            long cutReferences,
            long totalEarthwork,
            long cutFillImbalance,
            double medianDistance
    ) implements Comparable<LandingElevationScore> {
        private LandingElevationScore {
            require(
                    Double.isFinite(elevation)
                            && Double.compare(elevation, StrictMath.rint(elevation)) == 0
                            && unsafeReferences >= 0L
                            && Double.isFinite(excessEstimatedOpenCutRun)
                            && excessEstimatedOpenCutRun >= 0.0D
                            && publicPadPreferenceMismatches >= 0L
                            && publicPadPreferenceMismatches <= 32L
                            && publicPadPreferenceDistance >= 0L
                            && publicPadPreferenceDistance
                            <= MAX_PUBLIC_PAD_PREFERENCE_DISTANCE
                            && Double.isFinite(maximumEstimatedOpenCutRun)
                            && maximumEstimatedOpenCutRun >= 0.0D
                            && cutReferences >= 0L
                            && totalEarthwork >= 0L
                            && cutFillImbalance >= 0L
                            && Double.isFinite(medianDistance)
                            && medianDistance >= 0.0D,
                    "Junction-landing elevation score is invalid"
            );
        }

        @Override
        public int compareTo(LandingElevationScore other) {
            int comparison = Long.compare(unsafeReferences, other.unsafeReferences);
            if (comparison == 0) {
                comparison = Double.compare(
                        excessEstimatedOpenCutRun,
                        other.excessEstimatedOpenCutRun
                );
            }
            if (comparison == 0) {
                comparison = Long.compare(
                        publicPadPreferenceMismatches,
                        other.publicPadPreferenceMismatches
                );
            }
            if (comparison == 0) {
                comparison = Long.compare(
                        publicPadPreferenceDistance,
                        other.publicPadPreferenceDistance
                );
            }
            if (comparison == 0) {
                comparison = Double.compare(
                        maximumEstimatedOpenCutRun,
                        other.maximumEstimatedOpenCutRun
                );
            }
            if (comparison == 0) {
                comparison = Long.compare(cutReferences, other.cutReferences);
            }
            if (comparison == 0) {
                comparison = Long.compare(totalEarthwork, other.totalEarthwork);
            }
            if (comparison == 0) {
                comparison = Long.compare(cutFillImbalance, other.cutFillImbalance);
            }
            if (comparison == 0) {
                comparison = Double.compare(medianDistance, other.medianDistance);
            }
            // Criteria are compared in declaration order, and elevation is the final tie-break, so
            // equal metrics still give a total order that prefers the lower elevation.
            return comparison == 0
                    ? Double.compare(elevation, other.elevation)
                    : comparison;
        }
    }

    private record CoupledLandingElevationScore(
            double elevation,
            long unsafeReferences,
            double excessEstimatedOpenCutRun,
            long publicPadPreferenceMismatches,
            long publicPadPreferenceDistance,
            double maximumEstimatedOpenCutRun,
            long cutReferences,
            long totalEarthwork,
            long cutFillImbalance,
            double medianDistance
    ) implements Comparable<CoupledLandingElevationScore> {
        /**
         * Mismatch and distance limits here are exactly twice the single-node limits: 64 instead
         * of 32, and 2 × MAX_PUBLIC_PAD_PREFERENCE_DISTANCE.
         */
        private CoupledLandingElevationScore {
            require(
                    Double.isFinite(elevation)
                            && Double.compare(elevation, StrictMath.rint(elevation)) == 0
                            && unsafeReferences >= 0L
                            && Double.isFinite(excessEstimatedOpenCutRun)
                            && excessEstimatedOpenCutRun >= 0.0D
                            && publicPadPreferenceMismatches >= 0L
                            && publicPadPreferenceMismatches <= 64L
                            && publicPadPreferenceDistance >= 0L
                            && publicPadPreferenceDistance
                            <= 2L * MAX_PUBLIC_PAD_PREFERENCE_DISTANCE
                            && Double.isFinite(maximumEstimatedOpenCutRun)
                            && maximumEstimatedOpenCutRun >= 0.0D
                            && cutReferences >= 0L
                            && totalEarthwork >= 0L
                            && cutFillImbalance >= 0L
                            && Double.isFinite(medianDistance)
                            && medianDistance >= 0.0D,
                    "Junction-landing coupled elevation score is invalid"
            );
        }

        @Override
        public int compareTo(CoupledLandingElevationScore other) {
            int comparison = Long.compare(unsafeReferences, other.unsafeReferences);
            if (comparison == 0) {
                comparison = Double.compare(
                        excessEstimatedOpenCutRun,
                        other.excessEstimatedOpenCutRun
                );
            }
            if (comparison == 0) {
                comparison = Long.compare(
                        publicPadPreferenceMismatches,
                        other.publicPadPreferenceMismatches
                );
            }
            if (comparison == 0) {
                comparison = Long.compare(
                        publicPadPreferenceDistance,
                        other.publicPadPreferenceDistance
                );
            }
            if (comparison == 0) {
                comparison = Double.compare(
                        maximumEstimatedOpenCutRun,
                        other.maximumEstimatedOpenCutRun
                );
            }
            if (comparison == 0) {
                comparison = Long.compare(cutReferences, other.cutReferences);
            }
            if (comparison == 0) {
                comparison = Long.compare(totalEarthwork, other.totalEarthwork);
            }
            if (comparison == 0) {
                comparison = Long.compare(cutFillImbalance, other.cutFillImbalance);
            }
            if (comparison == 0) {
                comparison = Double.compare(medianDistance, other.medianDistance);
            }
            return comparison == 0
                    ? Double.compare(elevation, other.elevation)
                    : comparison;
        }
    }

    private record SegmentPath(
            String firstId,
            String secondId,
            List<TerracedCityRequirementSet.ChunkCell> path
    ) {
    }

    private record RouteSpec(
            String id,
            TerraceCorridorNetwork.Node from,
            TerraceCorridorNetwork.Node to,
            List<TerracedCityRequirementSet.ChunkCell> coarseEnvelopePath,
            List<CoarseSurfaceSurveyor.Bounds> coarseEngineeringEnvelopes,
            List<CoarseSurfaceSurveyor.Bounds> exactReadEnvelopes,
            List<String> coarseEvidenceOwners,
            String accessTarget
    ) {
        private RouteSpec {
            requireDtcId(id, "exact local route");
            Objects.requireNonNull(from, "exact local route from-node");
            Objects.requireNonNull(to, "exact local route to-node");
            coarseEnvelopePath = List.copyOf(coarseEnvelopePath);
            coarseEngineeringEnvelopes = List.copyOf(coarseEngineeringEnvelopes);
            // Read envelopes are normalized before the coverage test. Every engineering (write)
            // envelope must lie inside them.
            exactReadEnvelopes = normalizedBounds(exactReadEnvelopes);
            for (CoarseSurfaceSurveyor.Bounds engineeringBounds : coarseEngineeringEnvelopes) {
                require(
                        boundsCoveredBy(engineeringBounds, exactReadEnvelopes),
                        "Exact local route write envelope escapes its read envelope"
                );
            }
            // Owners are sorted and deduplicated before validation, so the stored list is
            // canonical regardless of input order.
            TreeSet<String> owners = new TreeSet<>(coarseEvidenceOwners);
            owners.forEach(owner -> requireDtcId(owner, "route evidence owner"));
            coarseEvidenceOwners = List.copyOf(owners);
            require(
                    !from.id().equals(to.id())
                            && !coarseEnvelopePath.isEmpty()
                            && !coarseEngineeringEnvelopes.isEmpty()
                            && !coarseEvidenceOwners.isEmpty(),
                    "Exact local route is empty"
            );
            if (accessTarget != null) {
                requireDtcId(accessTarget, "route access target");
            }
            // A route touching the public city exit must have no access target.
            require(
                    !(from.id().equals("b7_cities:local_road/public_city_exit")
                            || to.id().equals("b7_cities:local_road/public_city_exit"))
                            || accessTarget == null,
                    "Public city-exit route cannot impersonate a pad access route"
            );
        }

        private static RouteSpec of(
                TerraceCorridorNetwork.Node node1,
                TerraceCorridorNetwork.Node node2,
                List<TerracedCityRequirementSet.ChunkCell> egressPath,
                List<CoarseSurfaceSurveyor.Bounds> sourceWriteEnvelopes,
                List<String> evidenceOwnerIds,
                String composedAccessTargetId
        ) {
            // Passes the write envelopes as the read envelopes too.
            return of(
                    node1,
                    node2,
                    egressPath,
                    sourceWriteEnvelopes,
                    sourceWriteEnvelopes,
                    evidenceOwnerIds,
                    composedAccessTargetId
            );
        }

        private static RouteSpec of(
                TerraceCorridorNetwork.Node node1,
                TerraceCorridorNetwork.Node node2,
                List<TerracedCityRequirementSet.ChunkCell> egressPath,
                List<CoarseSurfaceSurveyor.Bounds> sourceWriteEnvelopes,
                List<CoarseSurfaceSurveyor.Bounds> sourceReadEnvelopes,
                List<String> evidenceOwnerIds,
                String composedAccessTargetId
        ) {
            // Routes without an access target are stored in canonical node-id order.
            if (node1.id().compareTo(node2.id()) > 0
                    && composedAccessTargetId == null) {
                // The path is reversed together with the node swap, so it keeps the same direction
                // relative to the from and to nodes.
                ArrayList<TerracedCityRequirementSet.ChunkCell> reversed =
                        new ArrayList<>(egressPath);
                Collections.reverse(reversed);
                TerraceCorridorNetwork.Node temporary = node1;
                node1 = node2;
                node2 = temporary;
                egressPath = reversed;
            }
            // The id is built from the nodes after any swap, so both input orders of a route
            // without an access target give the same id.
            return new RouteSpec(
                    linkId(node1.id(), node2.id()),
                    node1,
                    node2,
                    egressPath,
                    sourceWriteEnvelopes,
                    sourceReadEnvelopes,
                    evidenceOwnerIds,
                    composedAccessTargetId
            );
        }

        private boolean publicCityExitRoute() {
            return from.id().equals("b7_cities:local_road/public_city_exit")
                    || to.id().equals("b7_cities:local_road/public_city_exit");
        }
    }

    private record PreparedTopologyRoutes(
            List<RouteSpec> routeSpecs,
            List<PreparedRouteSpec> preparedRoutes
    ) {
        private PreparedTopologyRoutes(
                List<RouteSpec> routeSpecs,
                List<PreparedRouteSpec> preparedRoutes
        ) {
            List<RouteSpec> immutableSpecs = List.copyOf(Objects.requireNonNull(
                    routeSpecs,
                    "topology route specs"
            ));
            List<PreparedRouteSpec> immutableRoutes = List.copyOf(Objects.requireNonNull(
                    preparedRoutes,
                    "prepared topology routes"
            ));
            // Specs must be non-empty, and there must be exactly one prepared route per spec. Only
            // the counts are checked here.
            require(
                    !immutableSpecs.isEmpty()
                            && immutableSpecs.size() == immutableRoutes.size(),
                    "Prepared topology routes differ from route specs"
            );
            this.routeSpecs = immutableSpecs;
            this.preparedRoutes = immutableRoutes;
        }
    }

}

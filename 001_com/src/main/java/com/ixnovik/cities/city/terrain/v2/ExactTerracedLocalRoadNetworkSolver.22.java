package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

public final class ExactTerracedLocalRoadNetworkSolver {

    public enum LandingSampleKind {
        CORRIDOR_NODE,
        ACCESS_NODE
    }

    public enum LandingSelectionRule {
        FULL_WIDTH_FEASIBLE_INTEGER_PROFILE_WITH_PUBLIC_PAD_PREFERENCE
    }

    /**
     * The result recorded for each candidate coupling. Only ACCEPTED contributes to the
     * portfolio's couplings.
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
     * Canonical, edge-ordered coupling decisions under one policy; every component takes part in at
     * most one accepted coupling.
     */
    private static final class LandingHeightCouplingPortfolio {
        /**
         * The sorted, checked view of the input decisions, including rejected ones.
         */
        private final List<LandingHeightCouplingDecisionEvidence> decisions;
        /**
         * Only the couplings from ACCEPTED decisions, in edge-key order.
         */
        private final List<LandingHeightCouplingEvidence> acceptedCouplings;
        private final String policyRootSha256;
        private final String rootSha256;

        private LandingHeightCouplingPortfolio(
                final List<LandingHeightCouplingDecisionEvidence> decisions,
                final JunctionLandingPolicyEvidence policy) {
            policyRootSha256 = requireRoot(Objects.requireNonNull(policy,
                    "height-coupling portfolio policy").rootSha256(),
                    "height-coupling portfolio policy");
            final List<LandingHeightCouplingDecisionEvidence> copy =
                    boundedCopy(decisions, 8_192, "height-coupling portfolio decision");
            // Callers must already supply decisions in edge-key order. A reordered list is
            // rejected, not repaired, so the root always covers the caller's order.
            this.decisions = copy.stream()
                    .sorted(Comparator.comparing(LandingHeightCouplingDecisionEvidence::edgeKey))
                    .toList();
            require(this.decisions.equals(copy), "Height-coupling portfolio decisions are not canonical");
            final TreeSet<String> sourceEdges = new TreeSet<>();
            final TreeSet<String> representedComponents = new TreeSet<>();
            final ArrayList<LandingHeightCouplingEvidence> accepted = new ArrayList<>();
            for (final LandingHeightCouplingDecisionEvidence decision : this.decisions) {
                // Each decision's stored root must equal one recomputed from its fields, under
                // this portfolio's policy.
                require(decision.policyRootSha256().equals(policyRootSha256)
                        && decision.rootSha256().equals(landingHeightCouplingDecisionRoot(decision)),
                        "Height-coupling portfolio decision differs from its fields or policy");
                // The sort is stable, so duplicate edge keys pass the order check and are caught
                // here instead.
                require(sourceEdges.add(decision.edgeKey()),
                        "Height-coupling portfolio repeats a source edge");
                if (decision.outcome == LandingHeightCouplingDecisionOutcome.ACCEPTED) {
                    final LandingHeightCouplingEvidence coupling = decision.acceptedCoupling;
                    // A component already used by another accepted coupling would form a chain.
                    require(coupling != null && representedComponents.add(coupling.firstComponentNodeId())
                            && representedComponents.add(coupling.secondComponentNodeId()),
                            "Height-coupling portfolio contains a coupling chain");
                    accepted.add(coupling);
                }
            }
            this.acceptedCouplings = List.copyOf(accepted);
            // This runs after both lists are assigned, because the root reads them.
            rootSha256 = landingHeightCouplingPortfolioRoot(this);
        }

        private List<LandingHeightCouplingDecisionEvidence> decisions() { return decisions; }

        private List<LandingHeightCouplingEvidence> acceptedCouplings() { return acceptedCouplings; }

        private String policyRootSha256() { return policyRootSha256; }

        private String rootSha256() { return rootSha256; }
    }

    public static final class JunctionLandingPolicyEvidence {
        private static final int INCIDENCE_THRESHOLD = 2;
        private final int totalWidth;
        private final double maximumGrade;
        private final double maximumGradeChange;
        private final double maximumSampleGap;
        private final int maximumOpenCutDepth;
        private final double maximumOpenCutLength;
        private final int maximumLocalFillDepth;
        private final double flatLandingRun;
        private final int maximumComponentSpan;
        private final int maximumHeightCouplingSpan;
        private final int maximumSamples;
        private final LandingSelectionRule selectionRule;
        private final String rootSha256;

        private JunctionLandingPolicyEvidence(
                final int totalWidth,
                final double maximumGrade,
                final double maximumGradeChange,
                final double maximumSampleGap,
                final int maximumOpenCutDepth,
                final double maximumOpenCutLength,
                final int maximumLocalFillDepth) {
            // These comparisons also reject NaN. Only the open-cut length must additionally be
            // finite.
            require(totalWidth >= 1 && maximumGrade > 0.0 && maximumGradeChange > 0.0
                    && maximumSampleGap > 0.0 && maximumOpenCutDepth >= 0
                    && Double.isFinite(maximumOpenCutLength) && maximumOpenCutLength > 0.0
                    && maximumLocalFillDepth >= 0,
                    "Invalid junction-landing policy evidence");
            this.totalWidth = totalWidth;
            this.maximumGrade = maximumGrade;
            this.maximumGradeChange = maximumGradeChange;
            this.maximumSampleGap = maximumSampleGap;
            this.maximumOpenCutDepth = maximumOpenCutDepth;
            this.maximumOpenCutLength = maximumOpenCutLength;
            this.maximumLocalFillDepth = maximumLocalFillDepth;
            // Half the width rounded up plus the sample gap rounded up. For example, width 5 and
            // gap 1.5 give 3 + 2 = 5.
            flatLandingRun = StrictMath.ceil(totalWidth / 2.0) + StrictMath.ceil(maximumSampleGap);
            // The component span is never below 64, and widths above 32 raise it to twice the
            // width. For example, width 5 gives 64 and width 40 gives 80. multiplyExact throws
            // rather than wrapping on overflow.
            maximumComponentSpan = Math.max(Math.multiplyExact(2, totalWidth),
                    Math.multiplyExact(4, 16));
            // The coupling span extends the component span by one full width. For example, width 5
            // gives 64 + 5 = 69.
            maximumHeightCouplingSpan = Math.addExact(maximumComponentSpan, totalWidth);
            maximumSamples = 32;
            selectionRule =
                    LandingSelectionRule.FULL_WIDTH_FEASIBLE_INTEGER_PROFILE_WITH_PUBLIC_PAD_PREFERENCE;
            // The root is computed last because it reads every field assigned above.
            rootSha256 = junctionLandingPolicyRoot(this);
        }

        public int totalWidth() { return totalWidth; }

        public double maximumGrade() { return maximumGrade; }

        public double maximumGradeChange() { return maximumGradeChange; }

        public double maximumSampleGap() { return maximumSampleGap; }

        public int maximumOpenCutDepth() { return maximumOpenCutDepth; }

        public double maximumOpenCutLength() { return maximumOpenCutLength; }

        public int maximumLocalFillDepth() { return maximumLocalFillDepth; }

        public double flatLandingRun() { return flatLandingRun; }

        public int maximumComponentSpan() { return maximumComponentSpan; }

        public int maximumHeightCouplingSpan() { return maximumHeightCouplingSpan; }

        public int maximumSamples() { return maximumSamples; }

        public int incidenceThreshold() { return INCIDENCE_THRESHOLD; }

        public LandingSelectionRule selectionRule() { return selectionRule; }

        public String rootSha256() { return rootSha256; }
    }

    public record LandingBandCell(
            int x,
            int z,
            int groundY,
            int fluidTopY,
            RoadCorridorPlanner.Feature feature) implements Comparable<LandingBandCell> {
        public LandingBandCell {
            Objects.requireNonNull(feature, "junction endpoint-band feature");
            require(feature != RoadCorridorPlanner.Feature.UNKNOWN,
                    "Junction endpoint-band cell has unknown terrain");
            // Integer.MIN_VALUE marks a cell with no fluid. Any other value must lie strictly
            // above the ground.
            require(fluidTopY == Integer.MIN_VALUE || fluidTopY > groundY,
                    "Junction endpoint-band fluid is below ground");
        }

        @Override
        public int compareTo(final LandingBandCell other) {
            // Cells are ordered by x, then z, then ground, then fluid top, then feature
            // declaration order. Because of this, cells at the same x,z always sit next to each
            // other.
            int cmp = Integer.compare(x, other.x);
            if (cmp == 0) {
                cmp = Integer.compare(z, other.z);
            }
            if (cmp == 0) {
                cmp = Integer.compare(groundY, other.groundY);
            }
            if (cmp == 0) {
                cmp = Integer.compare(fluidTopY, other.fluidTopY);
            }
            return cmp == 0 ? feature.compareTo(other.feature) : cmp;
        }
    }

    public record LandingBandDirection(
            String towardNodeId,
            List<LandingBandCell> cells) {
        public LandingBandDirection(
                final String towardNodeId,
                final List<LandingBandCell> cells) {
            requireDtcId(towardNodeId, "junction endpoint-band direction");
            final List<LandingBandCell> copy = boundedCopy(cells,
                    RoadCorridorPlanner.maximumEndpointCrossSectionCells(48),
                    "junction endpoint-band cell");
            // The cells must arrive already sorted. A reordered list is rejected, not repaired.
            final List<LandingBandCell> canonical = copy.stream().sorted().toList();
            require(canonical.equals(copy), "Junction endpoint-band cells are not canonical");
            // An empty list passes the order check, so it is rejected here.
            require(!canonical.isEmpty(), "Junction endpoint band has no cells");
            final TreeSet<String> relative = new TreeSet<>();
            for (final LandingBandCell cell : canonical) {
                // Two cells at the same x,z are rejected even when their heights or features
                // differ.
                require(relative.add(cell.x() + "," + cell.z()),
                        "Junction endpoint band repeats a cell");
            }
            this.towardNodeId = towardNodeId;
            this.cells = canonical;
        }
    }

    /**
     * Ground range and dryness summarised over all cells of every incident direction of one node.
     */
    public static final class LandingBandEvidence {
        private final String nodeId;
        private final List<LandingBandDirection> directions;
        private final int cellReferences;
        private final int minimumGroundY;
        private final int maximumGroundY;
        private final boolean dry;
        private final String terraceTerrainSnapshotRootSha256;
        private final String rootSha256;

        public LandingBandEvidence(
                final String nodeId,
                final List<LandingBandDirection> directions,
                final String terraceTerrainSnapshotRootSha256) {
            this.nodeId = requireDtcId(nodeId, "junction endpoint-band node");
            // At most 1028 directions are accepted.
            final List<LandingBandDirection> copy = boundedCopy(directions,
                    Math.addExact(1024, 4),
                    "junction endpoint-band direction");
            this.directions = copy.stream()
                    .sorted(Comparator.comparing(LandingBandDirection::towardNodeId))
                    .toList();
            require(this.directions.equals(copy), "Junction endpoint-band directions are not canonical");
            require(!this.directions.isEmpty(), "Junction endpoint-band evidence has no direction");
            final TreeSet<String> incident = new TreeSet<>();
            int references = 0;
            // Every direction holds at least one cell, so these starting values are always
            // replaced.
            int minimum = Integer.MAX_VALUE;
            int maximum = Integer.MIN_VALUE;
            boolean allDry = true;
            for (final LandingBandDirection direction : this.directions) {
                require(incident.add(direction.towardNodeId()),
                        "Junction endpoint band repeats an incident direction");
                // addExact throws rather than letting the reference count wrap.
                references = Math.addExact(references, direction.cells().size());
                for (final LandingBandCell cell : direction.cells()) {
                    minimum = Math.min(minimum, cell.groundY());
                    maximum = Math.max(maximum, cell.groundY());
                    // The band is dry only if no cell in any direction has fluid.
                    allDry &= cell.fluidTopY() == Integer.MIN_VALUE;
                }
            }
            cellReferences = references;
            minimumGroundY = minimum;
            maximumGroundY = maximum;
            dry = allDry;
            this.terraceTerrainSnapshotRootSha256 = requireRoot(
                    terraceTerrainSnapshotRootSha256, "junction endpoint-band terrain snapshot");
            // The root is computed after every other field, including the snapshot root.
            rootSha256 = landingBandRoot(this);
        }

        public String nodeId() { return nodeId; }

        public List<LandingBandDirection> directions() { return directions; }

        public int cellReferences() { return cellReferences; }

        public int minimumGroundY() { return minimumGroundY; }

        public int maximumGroundY() { return maximumGroundY; }

        public boolean dry() { return dry; }

        public String terraceTerrainSnapshotRootSha256() { return terraceTerrainSnapshotRootSha256; }

        public String rootSha256() { return rootSha256; }
    }

    public record LandingSample(
            String nodeId,
            LandingSampleKind kind,
            String attachedCorridorNodeId,
            RoadCorridorPlanner.Point naturalPosition,
            LandingBandEvidence endpointBand,
            Integer preferredPublicConnectionSurfaceY) {
        public LandingSample(final String nodeId, final LandingSampleKind kind,
                             final String attachedCorridorNodeId,
                             final RoadCorridorPlanner.Point naturalPosition) {
            // Without an explicit band, one is derived from the node id and natural position, and
            // no public-pad surface is preferred.
            this(nodeId, kind, attachedCorridorNodeId, naturalPosition,
                    detachedPointLandingBand(nodeId, naturalPosition), null);
        }

        public LandingSample(final String nodeId, final LandingSampleKind kind,
                             final String attachedCorridorNodeId,
                             final RoadCorridorPlanner.Point naturalPosition,
                             final LandingBandEvidence endpointBand) {
            this(nodeId, kind, attachedCorridorNodeId, naturalPosition, endpointBand, null);
        }

        public LandingSample {
            requireDtcId(nodeId, "junction-landing sample");
            Objects.requireNonNull(kind, "junction-landing sample kind");
            // Corridor samples must not name an attachment. Access samples must name a corridor
            // node.
            if (kind == LandingSampleKind.CORRIDOR_NODE) {
                require(attachedCorridorNodeId == null,
                        "Corridor landing sample cannot declare an attachment");
            } else {
                requireDtcId(attachedCorridorNodeId, "junction-landing access attachment");
            }
            Objects.requireNonNull(naturalPosition, "junction-landing natural position");
            Objects.requireNonNull(endpointBand, "junction endpoint-band evidence");
            // The band must describe this same node.
            require(endpointBand.nodeId().equals(nodeId),
                    "Junction endpoint-band evidence belongs to another node");
            require(Double.isFinite(naturalPosition.x())
                            && Double.isFinite(naturalPosition.surfaceY())
                            && Double.isFinite(naturalPosition.z()),
                    "Junction-landing sample is not finite");
            // Each coordinate must be a whole block value. For example, 12.0 passes and 12.5
            // fails.
            require(Double.compare(naturalPosition.x(), StrictMath.rint(naturalPosition.x())) == 0
                            && Double.compare(naturalPosition.surfaceY(), StrictMath.rint(naturalPosition.surfaceY())) == 0
                            && Double.compare(naturalPosition.z(), StrictMath.rint(naturalPosition.z())) == 0,
                    "Junction-landing sample is not block integral");
            // A preferred public-pad surface is allowed only on access samples. Corridor samples
            // always leave it null.
            require(preferredPublicConnectionSurfaceY == null
                            || kind == LandingSampleKind.ACCESS_NODE,
                    "Only an access landing sample may prefer a public-pad connection surface");
        }

    }

}

package com.ixnovik.cities.city.terrain.v2;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeSet;

public final class ExactTerracedLocalRoadNetworkSolver {

    public enum LandingSampleKind {
        CORRIDOR_NODE,
        ACCESS_NODE
    }

    /**
     * Immutable, validated landing for one junction component. The constructor rejects any input
     * whose samples, policy, selection, coupling and route choice do not agree, so a built
     * instance always carries a consistent set.
     */
    public static final class JunctionLanding {
        private final String componentNodeId;
        private final List<LandingSample> samples;
        private final double selectedSurfaceY;
        private final int totalWidth;
        private final double flatLandingRun;
        private final double maximumGrade;
        private final double maximumGradeChange;
        private final double maximumSampleGap;
        private final int maximumOpenCutDepth;
        private final double maximumOpenCutLength;
        private final int maximumLocalFillDepth;
        private final int maximumComponentSpan;
        private final String junctionLandingPolicyRootSha256;
        private final String routerPolicyRootSha256;
        private final LandingSelectionEvidence selectionEvidence;
        private final LandingHeightCouplingEvidence heightCouplingEvidence;
        private final LandingRouteHeightChoice routeHeightChoice;
        private final String rootSha256;

        private JunctionLanding(String componentNodeId, List<LandingSample> samples,
                double selectedSurfaceY, JunctionLandingPolicyEvidence policy,
                String routerPolicyRootSha256, LandingSelectionEvidence selectionEvidence,
                LandingHeightCouplingEvidence heightCouplingEvidence,
                LandingRouteHeightChoice routeHeightChoice) {
            Objects.requireNonNull(policy, "junction-landing policy evidence");
            this.selectionEvidence = Objects.requireNonNull(selectionEvidence,
                    "junction-landing selection evidence");
            this.componentNodeId = requireDtcId(componentNodeId, "junction-landing component");
            // Sample limit is 4096 + 1024 = 5120. The policy's maximumSamples is checked later and
            // may be tighter.
            List<LandingSample> validatedSamples = boundedCopy(samples, Math.addExact(4096, 1024),
                    "junction-landing sample");
            // Samples must already arrive sorted by nodeId. A differently ordered list is rejected
            // rather than reordered, so the samples root hashed below stays canonical.
            this.samples = validatedSamples.stream().sorted(Comparator.comparing(LandingSample::nodeId)).toList();
            require(this.samples.equals(validatedSamples), "Junction-landing samples are not canonical");
            // Sorting alone lets equal ids sit side by side, so duplicates are rejected separately
            // here.
            TreeSet<String> identifiers = new TreeSet<>();
            this.samples.forEach(sample -> require(identifiers.add(sample.nodeId()),
                    "Junction landing repeats a node"));
            require(this.samples.stream().anyMatch(sample -> sample.kind()
                    == LandingSampleKind.CORRIDOR_NODE), "Junction landing has no corridor node");
            // The component id must be the lexicographically smallest corridor-node id. The
            // orElseThrow cannot fire because the previous check guarantees a corridor node.
            String derivedComponent = this.samples.stream()
                    .filter(sample -> sample.kind() == LandingSampleKind.CORRIDOR_NODE)
                    .map(LandingSample::nodeId).min(String::compareTo).orElseThrow();
            require(this.componentNodeId.equals(derivedComponent),
                    "Junction-landing component is not its canonical corridor representative");
            require(Double.isFinite(selectedSurfaceY), "Junction-landing elevation is not finite");
            // The selection must have been computed from exactly these samples and this policy,
            // and its own root must be recomputable from its fields.
            require(this.selectionEvidence.samplesRootSha256().equals(landingSamplesRoot(this.samples)),
                    "Junction-landing selection differs from its exact samples");
            require(this.selectionEvidence.policyRootSha256().equals(policy.rootSha256()),
                    "Junction-landing selection differs from its exact policy");
            require(this.selectionEvidence.rootSha256().equals(landingSelectionRoot(this.selectionEvidence)),
                    "Junction-landing selection evidence root differs from its fields");
            // A null coupling means an independent landing. This is the only optional dependency.
            this.heightCouplingEvidence = heightCouplingEvidence;
            this.routeHeightChoice = Objects.requireNonNull(routeHeightChoice,
                    "junction-landing route height choice");
            // Double.compare treats -0.0 and 0.0 as different, so the route elevation must match
            // bit-for-bit in sign. NaN is already excluded above.
            require(this.routeHeightChoice.componentNodeIds().contains(this.componentNodeId)
                            && this.routeHeightChoice.selectionRoots().contains(
                                    this.selectionEvidence.rootSha256())
                            && Double.compare(selectedSurfaceY,
                                    this.routeHeightChoice.elevation()) == 0,
                    "Junction landing differs from its route-feedback height choice");
            // Only the rank-zero candidate must use the selection's elevation. Higher ranks may
            // take any finite height the route choice names.
            if (this.heightCouplingEvidence == null) {
                require(this.routeHeightChoice.heightCouplingRootSha256() == null,
                        "Independent junction landing unexpectedly binds a height coupling");
                if (this.routeHeightChoice.candidateRank() == 0) {
                    require(Double.compare(selectedSurfaceY,
                                    this.selectionEvidence.selectedElevation()) == 0,
                            "Junction-landing rank-zero elevation is not canonical");
                }
            } else {
                require(this.heightCouplingEvidence.rootSha256().equals(
                                        landingHeightCouplingRoot(this.heightCouplingEvidence))
                                && this.heightCouplingEvidence.policyRootSha256()
                                        .equals(policy.rootSha256())
                                && this.heightCouplingEvidence.rootSha256().equals(
                                        this.routeHeightChoice.heightCouplingRootSha256()),
                        "Junction-landing route choice differs from its height coupling");
                // Exactly one of the coupling's two ids must match. A coupling naming this
                // component on both sides, or on neither, is rejected.
                boolean firstParticipant = this.componentNodeId.equals(
                        this.heightCouplingEvidence.firstComponentNodeId());
                require(firstParticipant != this.componentNodeId.equals(
                        this.heightCouplingEvidence.secondComponentNodeId()),
                        "Junction landing is not exactly one height-coupling participant");
                // Each participant is tied to its own side's selection root, so the two sides
                // cannot be swapped.
                String expectedSelectionRoot = firstParticipant
                        ? this.heightCouplingEvidence.firstSelectionRootSha256()
                        : this.heightCouplingEvidence.secondSelectionRootSha256();
                require(this.selectionEvidence.rootSha256().equals(expectedSelectionRoot),
                        "Junction landing differs from its coupled independent selection");
                if (this.routeHeightChoice.candidateRank() == 0) {
                    require(Double.compare(selectedSurfaceY,
                                    this.heightCouplingEvidence.selectedElevation()) == 0,
                            "Coupled junction-landing rank-zero elevation is not canonical");
                }
            }
            // Policy fields are copied before validation so the checks read the stored values.
            this.selectedSurfaceY = selectedSurfaceY;
            totalWidth = policy.totalWidth();
            flatLandingRun = policy.flatLandingRun();
            maximumGrade = policy.maximumGrade();
            maximumGradeChange = policy.maximumGradeChange();
            maximumSampleGap = policy.maximumSampleGap();
            maximumOpenCutDepth = policy.maximumOpenCutDepth();
            maximumOpenCutLength = policy.maximumOpenCutLength();
            maximumLocalFillDepth = policy.maximumLocalFillDepth();
            maximumComponentSpan = policy.maximumComponentSpan();
            junctionLandingPolicyRootSha256 = policy.rootSha256();
            // maximumComponentSpan is not range-checked here. A negative span makes the span check
            // below fail for every sample set.
            require(totalWidth >= 1 && flatLandingRun > 0.0d && maximumGrade > 0.0d
                            && maximumGradeChange > 0.0d && maximumSampleGap > 0.0d
                            && maximumOpenCutDepth >= 0 && maximumOpenCutLength > 0.0d
                            && maximumLocalFillDepth >= 0,
                    "Junction-landing policy is invalid");
            // For example, totalWidth 5 and maximumSampleGap 2.5 give ceil(2.5) + ceil(2.5) = 3 +
            // 3 = 6.0. The comparison is exact, with no tolerance.
            double expectedFlatRun = StrictMath.ceil((double) totalWidth / 2.0d)
                    + StrictMath.ceil(maximumSampleGap);
            require(Double.compare(flatLandingRun, expectedFlatRun) == 0,
                    "Junction-landing flat-run formula differs from policy");
            require(this.samples.size() <= policy.maximumSamples(),
                    "Junction landing merges too many local nodes");
            // Spans are measured on floor-converted x and z, so fractional spread within one cell
            // does not count.
            int minimumSampleX = this.samples.stream()
                    .mapToInt(sample -> floor(sample.naturalPosition().x())).min().orElseThrow();
            int maximumSampleX = this.samples.stream()
                    .mapToInt(sample -> floor(sample.naturalPosition().x())).max().orElseThrow();
            int minimumSampleZ = this.samples.stream()
                    .mapToInt(sample -> floor(sample.naturalPosition().z())).min().orElseThrow();
            int maximumSampleZ = this.samples.stream()
                    .mapToInt(sample -> floor(sample.naturalPosition().z())).max().orElseThrow();
            // The subtraction is done in long so extreme int coordinates cannot overflow before
            // the comparison.
            require((long) maximumSampleX - minimumSampleX <= maximumComponentSpan
                            && (long) maximumSampleZ - minimumSampleZ <= maximumComponentSpan,
                    "Junction landing expands beyond its local span");
            this.routerPolicyRootSha256 = requireRoot(routerPolicyRootSha256,
                    "junction-landing router policy");
            // This must stay last, because the root is computed from the fully assigned instance.
            rootSha256 = junctionLandingRoot(this);
        }

        public String componentNodeId() {
            return componentNodeId;
        }

        public List<LandingSample> samples() {
            return samples;
        }

        public double selectedSurfaceY() {
            return selectedSurfaceY;
        }

        public int totalWidth() {
            return totalWidth;
        }

        public double flatLandingRun() {
            return flatLandingRun;
        }

        public double maximumGrade() {
            return maximumGrade;
        }

        public double maximumGradeChange() {
            return maximumGradeChange;
        }

        public double maximumSampleGap() {
            return maximumSampleGap;
        }

        public int maximumOpenCutDepth() {
            return maximumOpenCutDepth;
        }

        public double maximumOpenCutLength() {
            return maximumOpenCutLength;
        }

        public int maximumLocalFillDepth() {
            return maximumLocalFillDepth;
        }

        public int maximumComponentSpan() {
            return maximumComponentSpan;
        }

        public String junctionLandingPolicyRootSha256() {
            return junctionLandingPolicyRootSha256;
        }

        public String routerPolicyRootSha256() {
            return routerPolicyRootSha256;
        }

        public Optional<String> heightCouplingRootSha256() {
            return Optional.ofNullable(heightCouplingEvidence)
                    .map(LandingHeightCouplingEvidence::rootSha256);
        }

        public String routeHeightChoiceRootSha256() {
            return routeHeightChoice.rootSha256();
        }

        public String rootSha256() {
            return rootSha256;
        }

        /**
         * A landing counts as engineered when any sample's natural surface height differs from the
         * selected height, meaning cut or fill is needed somewhere.
         */
        public boolean engineered() {
            return samples.stream().anyMatch(sample ->
                    Double.compare(sample.naturalPosition().surfaceY(), selectedSurfaceY) != 0);
        }
    }

}

/*
 * Value records and small helpers for the revision assembler: profile attempts and their ranked
 * risk, reusable outcomes of profiled edge engineering, stage runtime inputs, a shared
 * terminal-proof budget with per-use permits, per-tick allowances and retry hints. Every record
 * checks its invariants in a compact constructor and throws IllegalArgumentException with a fixed
 * code string, so any instance that exists already satisfies them. The budget and its permits are
 * the only mutable state here, and a budget's counter is shared by every permit it creates.
 */
package com.ixnovik.roadnetwork.materialization.runtime;
import com.ixnovik.roadnetwork.junction.DecodedJunctionPlanSet;
import com.ixnovik.roadnetwork.junction.topology.JunctionTopologyVerificationResult;
import com.ixnovik.roadnetwork.materialization.MaterialPaletteSnapshot;
import com.ixnovik.roadnetwork.model.RoadEdge;
import com.ixnovik.roadnetwork.model.RoadNode;
import com.ixnovik.roadnetwork.persistence.RoadStageCommitReopener;
import com.ixnovik.roadnetwork.planning.EngineeringDecision;
import com.ixnovik.roadnetwork.signage.SignPlan;
import com.ixnovik.roadnetwork.util.CanonicalSha256;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class ProductionCurrentRoadPlanRevisionAssembler
        implements CurrentRoadPlanRevisionAssembler {
    private record ProfileAttempt(String label,
                                  List<HorizontalProfileStation> stations,
                                  int sequence) {
        /**
         * The label and sequence are checked before the stations are copied, so a bad label wins
         * over bad geometry; List.copyOf also rejects a null list or null stations with
         * NullPointerException rather than the coded exception.
         */
        private ProfileAttempt {
            if (label == null || label.isBlank() || sequence < 0) {
                throw new IllegalArgumentException("INVALID_PROFILE_ATTEMPT");
            }
            stations = List.copyOf(stations);
            // Two stations is the minimum that gives a profile a length; a single station or an
            // empty list is rejected.
            if (stations.size() < 2) {
                throw new IllegalArgumentException(
                        "PROFILE_ATTEMPT_GEOMETRY_REQUIRED");
            }
        }
    }

    /**
     * Of these outcomes, only NO_SAFE_DRY_PROFILE and WORK_BUDGET_EXCEEDED can be stored in a
     * ReusableProfiledFailure.
     */
    enum ProfiledEngineeringFailure {
        NONE,
        BINDING_MISMATCH,
        RETAINED_PROFILE_CONSTRAINT_UNPROVEN,
        ENDPOINT_MISSING,
        NO_SAFE_DRY_PROFILE,
        ENGINEERING_REJECTED,
        WORK_BUDGET_EXCEEDED
    }

    private record RankedProfileAttempt(ProfileAttempt profile,
                                        ProfileRisk risk) {
        private RankedProfileAttempt {
            Objects.requireNonNull(profile, "profile");
            Objects.requireNonNull(risk, "risk");
        }
    }

    record ReusableProfiledDecision(
            RoadEdge edge,
            RoadNode firstNode,
            RoadNode secondNode,
            ProductionCurrentRoadPlanRevisionAssembler
                    .EndpointTangentConstraint endpointTangent,
            EngineeringDecision decision,
            int terrainQueries,
            int providerCalls) {
        /**
         * Only an accepted decision may be stored. The nodes must match the edge's endpoints in
         * order, so swapping firstNode and secondNode is rejected. Provider calls are capped at
         * 8,192, while terrain queries have only a lower bound of zero.
         */
        ReusableProfiledDecision {
            Objects.requireNonNull(edge, "edge");
            Objects.requireNonNull(firstNode, "firstNode");
            Objects.requireNonNull(secondNode, "secondNode");
            Objects.requireNonNull(endpointTangent, "endpointTangent");
            Objects.requireNonNull(decision, "decision");
            if (terrainQueries < 0
                    || providerCalls < 0
                    || providerCalls > 8_192
                    || !decision.accepted()
                    || !edge.firstNodeId().equals(firstNode.id())
                    || !edge.secondNodeId().equals(secondNode.id())) {
                throw new IllegalArgumentException(
                        "INVALID_REUSABLE_PROFILED_DECISION");
            }
        }

        /**
         * Uses one count for both terrain queries and provider calls, so a count above 8,192 is
         * rejected here even though terrain queries alone have no upper limit.
         */
        ReusableProfiledDecision(RoadEdge edge,
                                 RoadNode firstNode,
                                 RoadNode secondNode,
                                 ProductionCurrentRoadPlanRevisionAssembler
                                         .EndpointTangentConstraint
                                         endpointTangent,
                                 EngineeringDecision decision,
                                 int queries) {
            this(edge, firstNode, secondNode, endpointTangent, decision,
                    queries, queries);
        }
    }

    record ReusableProfiledFailure(
            RoadEdge edge,
            RoadNode firstNode,
            RoadNode secondNode,
            ProductionCurrentRoadPlanRevisionAssembler
                    .EndpointTangentConstraint endpointTangent,
            ProfiledEngineeringFailure failure,
            int terrainQueries,
            int providerCalls) {
        ReusableProfiledFailure {
            Objects.requireNonNull(edge, "edge");
            Objects.requireNonNull(firstNode, "firstNode");
            Objects.requireNonNull(secondNode, "secondNode");
            Objects.requireNonNull(endpointTangent, "endpointTangent");
            // A null failure also fails both inequality tests, so it is rejected with the coded
            // exception rather than a NullPointerException.
            if ((failure != ProfiledEngineeringFailure.NO_SAFE_DRY_PROFILE
                    && failure != ProfiledEngineeringFailure
                    .WORK_BUDGET_EXCEEDED)
                    || terrainQueries < 0
                    || providerCalls < 0
                    || providerCalls > 8_192
                    || !edge.firstNodeId().equals(firstNode.id())
                    || !edge.secondNodeId().equals(secondNode.id())) {
                throw new IllegalArgumentException(
                        "INVALID_REUSABLE_PROFILED_FAILURE");
            }
        }

        ReusableProfiledFailure(RoadEdge edge,
                                RoadNode firstNode,
                                RoadNode secondNode,
                                ProductionCurrentRoadPlanRevisionAssembler
                                        .EndpointTangentConstraint
                                        endpointTangent,
                                ProfiledEngineeringFailure failure,
                                int queries) {
            this(edge, firstNode, secondNode, endpointTangent, failure,
                    queries, queries);
        }
    }

    /**
     * The record stores the arrays as given, and its generated equals and hashCode compare them by
     * reference, not by content.
     */
    private record SelectedBridgeRamps(
            int deckY, int[] left, int[] right) {
    }

    record StageJunctionAndSignArtifacts(
            DecodedJunctionPlanSet junctions,
            JunctionTopologyVerificationResult topology,
            SignPlan signs) {
    }

    record StageRuntimeInputs(
            String policyRootSha256,
            Map<String, MaterialPaletteSnapshot> freshPalettes,
            RoadStageCommitReopener.ExpectedPolicies expectedPolicies) {
        StageRuntimeInputs {
            // The palettes are copied first, so the checks below and every later reader see an
            // unmodifiable map; Map.copyOf rejects null keys or values.
            freshPalettes = Map.copyOf(Objects.requireNonNull(
                    freshPalettes, "fresh palettes"));
            Objects.requireNonNull(expectedPolicies,
                    "expected policies");
            // One or two palettes are allowed, and each must be keyed by its own rootSha256, so a
            // palette filed under another palette's hash is rejected.
            if (!CanonicalSha256.isSha256(policyRootSha256)
                    || freshPalettes.isEmpty()
                    || freshPalettes.size() > 2
                    || freshPalettes.entrySet().stream().anyMatch(entry ->
                    !entry.getKey().equals(
                            entry.getValue().rootSha256()))) {
                throw new IllegalArgumentException(
                        "INVALID_STAGE_RUNTIME_INPUTS");
            }
        }
    }

    /**
     * Counts proofs across every permit it issues. The used counter only ever increases, and
     * nothing here resets it.
     */
    private static final class TerminalProofBudget {
        private final int maximumProofs;
        private int used;

        private TerminalProofBudget(int maximumProofs) {
            if (maximumProofs <= 0) {
                throw new IllegalArgumentException(
                        "maximumProofs must be positive");
            }
            this.maximumProofs = maximumProofs;
        }

        private TerminalProofPermit newPermit() {
            return new TerminalProofPermit(this);
        }

        private int used() {
            return used;
        }
    }

    private static final class TerminalProofPermit {
        private final TerminalProofBudget budget;
        private boolean acquired;
        private boolean budgetExhausted;

        private TerminalProofPermit(TerminalProofBudget budget) {
            this.budget = Objects.requireNonNull(budget, "budget");
        }

        /**
         * The call is idempotent, so a permit consumes at most one slot however often it is asked.
         * For example, with maximumProofs 2 and three permits, the first two each raise used to 1
         * and then 2, and the third fails and marks itself exhausted.
         */
        private boolean tryAcquire(StringBuilder blockers) {
            if (acquired) {
                return true;
            }
            if (budget.used >= budget.maximumProofs) {
                budgetExhausted = true;
                // The budget code is added only when no blocker has been recorded yet, so an
                // earlier reason stays first in the text.
                if (blockers.isEmpty()) {
                    blockers.append("DETOUR_TERMINAL_PROOF_BUDGET");
                }
                return false;
            }
            budget.used++;
            acquired = true;
            return true;
        }

        private boolean acquired() {
            return acquired;
        }

        private boolean budgetExhausted() {
            return budgetExhausted;
        }
    }

    record TickAllowance(int providerAttempts, long nanos) {
        static final TickAllowance DEFAULT =
                new TickAllowance(16, 8_000_000L);

        /**
         * Valid ranges are at least 16 provider attempts and 8 to 30 milliseconds, so DEFAULT sits
         * at the lowest allowed point.
         */
        TickAllowance {
            if (providerAttempts < 16
                    || nanos < 8_000_000L
                    || nanos > 30_000_000L) {
                throw new IllegalArgumentException(
                        "INVALID_TICK_ALLOWANCE");
            }
        }

        /**
         * Clamps the time into the valid range, then scales attempts at 16 per 8 ms. For example,
         * 20,000,000 ns gives 16 × 20,000,000 / 8,000,000 = 40 attempts; 1 ms clamps to 8 ms and
         * 16 attempts; 50 ms clamps to 30 ms and 60 attempts. The product stays far inside the
         * range of a long.
         */
        static TickAllowance forNanos(long nanos) {
            long boundedNanos = Math.max(
                    8_000_000L, Math.min(30_000_000L, nanos));
            int attempts = Math.toIntExact(Math.max(
                    16L, 16L * boundedNanos / 8_000_000L));
            return new TickAllowance(attempts, boundedNanos);
        }
    }

    record TopologyRetryHint(
            String originalGraphRootSha256, List<String> failedEdgeIds) {
        TopologyRetryHint {
            // Every id must pass CanonicalSha256.isSha256, and the HashSet size test rejects
            // duplicates. The list is copied only after it passes these checks.
            if (!CanonicalSha256.isSha256(originalGraphRootSha256)
                    || failedEdgeIds == null
                    || failedEdgeIds.isEmpty()
                    || failedEdgeIds.stream().anyMatch(
                    edgeId -> !CanonicalSha256.isSha256(edgeId))
                    || new HashSet<>(failedEdgeIds).size()
                    != failedEdgeIds.size()) {
                throw new IllegalArgumentException(
                        "INVALID_TOPOLOGY_RETRY_HINT");
            }
            failedEdgeIds = List.copyOf(failedEdgeIds);
        }

        TopologyRetryHint(String originalGraphRootSha256,
                          String failedEdgeId) {
            this(originalGraphRootSha256, List.of(failedEdgeId));
        }

        /**
         * The first failed edge is returned; the constructor guarantees that the list is
         * non-empty.
         */
        String edgeId() {
            return failedEdgeIds.get(0);
        }
    }

    private record TurnFailureWitness(int x,
                                      int z,
                                      int incomingX,
                                      int incomingZ,
                                      int outgoingX,
                                      int outgoingZ) {
        /**
         * A Manhattan length of 1 limits each step to one of the four axis directions. Only a
         * straight continuation is rejected, so a reversal such as incoming (1,0) and outgoing
         * (-1,0) is accepted.
         */
        TurnFailureWitness {
            boolean unitIncoming =
                    Math.abs(incomingX) + Math.abs(incomingZ) == 1;
            boolean unitOutgoing =
                    Math.abs(outgoingX) + Math.abs(outgoingZ) == 1;
            boolean changesDirection = incomingX != outgoingX
                    || incomingZ != outgoingZ;
            if (!unitIncoming || !unitOutgoing || !changesDirection) {
                throw new IllegalArgumentException(
                        "INVALID_TURN_FAILURE_WITNESS");
            }
        }
    }

    /**
     * The Y range is half-open, and record equality on all four fields makes the key usable in
     * maps and sets.
     */
    private record VerticalColumnKey(int x,
                                     int z,
                                     int minimumYInclusive,
                                     int maximumYExclusive) {
    }

    record WaterGradeApproachAnchor(int fromXIndex,
                                    int fromZIndex,
                                    int toXIndex,
                                    int toZIndex,
                                    int failedRunBlocks) {
        /**
         * Only the run length is bounded, to 1 through 4,096 blocks. The four index fields are not
         * checked.
         */
        WaterGradeApproachAnchor {
            if (failedRunBlocks <= 0
                    || failedRunBlocks > 4_096) {
                throw new IllegalArgumentException(
                        "INVALID_WATER_APPROACH_ANCHOR");
            }
        }
    }
}

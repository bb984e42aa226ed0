/*
 * Checks a complete set of per-edge corridor inputs against a road graph and a generation binding.
 * It then plans, adapts and selects one engineering decision per edge, and returns either a single
 * verified bundle of decisions or the first failure it finds. The adapt method runs in fixed
 * phases: structural checks, collection and one-to-one matching of inputs to edges, summed
 * budgets, a work reservation, and a per-edge preflight of endpoints and terrain. Only after these
 * does it hand each edge to CoarseCorridorPlanner, CoarseCorridorEngineeringAdapter and the
 * selector. One MutableReceipt is shared by all phases: it counts progress, enforces the work
 * budget through charge, and is frozen into the receipt carried by every result. Edges are handled
 * in ascending edge-id order, so hashes and the reported failure do not depend on the order of the
 * supplied collection.
 */
package com.ixnovik.roadnetwork.planning.corridor;

import com.ixnovik.roadnetwork.model.RoadEdge;
import com.ixnovik.roadnetwork.model.RoadNode;
import com.ixnovik.roadnetwork.model.SparseRoadGraph;
import com.ixnovik.roadnetwork.planning.EngineeringBudgetReceipt;
import com.ixnovik.roadnetwork.planning.EngineeringCandidate;
import com.ixnovik.roadnetwork.planning.EngineeringDecision;
import com.ixnovik.roadnetwork.planning.EngineeringSelector;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/** Preflights the complete generation-bound corridor domain before emitting accepted decisions. */
public final class GenerationBoundCoarseEngineeringAdapter {
    /**
     * One shared proof instance, passed to VerifiedGenerationBoundCoarseEngineering.issue whenever
     * a verified result is built.
     */
    private static final VerifiedGenerationBoundCoarseEngineering.IssueProof ISSUE_PROOF =
            new VerifiedGenerationBoundCoarseEngineering.IssueProof() {};

    /**
     * Same as the six-argument overload, using GenerationBoundCoarseEngineeringLimits.defaults()
     * as the adapter limits.
     */
    public GenerationBoundCoarseEngineeringResult adapt(CorridorGenerationBinding expectedBinding,
            SparseRoadGraph topology,
            Collection<GenerationBoundCoarseCorridorInput> suppliedInputs,
            CoarseCorridorLimits corridorLimits, EngineeringSelector selector) {
        return adapt(expectedBinding, topology, suppliedInputs, corridorLimits, selector,
                GenerationBoundCoarseEngineeringLimits.defaults());
    }

    /**
     * Returns the first failure met in phase order, each with a frozen receipt, or a verified
     * bundle keyed by edge id when every edge passes. Checks are ordered from cheap to expensive,
     * so no corridor is planned until every edge's endpoints, terrain and evidence have been
     * bounded and preflighted. Any ArithmeticException from exact arithmetic or a negative charge
     * inside the try block becomes MEASUREMENT_OVERFLOW.
     */
    public GenerationBoundCoarseEngineeringResult adapt(CorridorGenerationBinding expectedBinding,
            SparseRoadGraph topology,
            Collection<GenerationBoundCoarseCorridorInput> suppliedInputs,
            CoarseCorridorLimits corridorLimits, EngineeringSelector selector,
            GenerationBoundCoarseEngineeringLimits limits) {
        Objects.requireNonNull(expectedBinding, "expectedBinding");
        Objects.requireNonNull(topology, "topology");
        Objects.requireNonNull(suppliedInputs, "suppliedInputs");
        Objects.requireNonNull(corridorLimits, "corridorLimits");
        Objects.requireNonNull(selector, "selector");
        Objects.requireNonNull(limits, "limits");
        // The size is read once and reused as the expected element count, the input budget and the
        // work charge for inputs. The receipt clamps a negative size to zero, while the check
        // further down rejects it.
        int inputSubmissionLimit = suppliedInputs.size();
        // Built before any validation, so even the earliest rejection carries the scope, topology,
        // limits and policy roots.
        MutableReceipt receipt = new MutableReceipt(topology.edges().size(),
                Math.max(inputSubmissionLimit, 0), expectedBinding, topology.deterministicDigest(),
                corridorLimits.rootSha256(), selector.policyRoot(), limits);
        try {
            if (!expectedBinding.topologyRootSha256().equals(topology.deterministicDigest())) {
                return reject(GenerationBoundCoarseEngineeringFailure.TOPOLOGY_ROOT_MISMATCH,
                        "TOPOLOGY_ROOT_MISMATCH", receipt);
            }
            if (topology.edges().isEmpty()) {
                return reject(GenerationBoundCoarseEngineeringFailure.EMPTY_TOPOLOGY,
                        "EMPTY_TOPOLOGY", receipt);
            }
            if (topology.edges().size() > limits.maxEdges()) {
                return reject(GenerationBoundCoarseEngineeringFailure.EDGE_BUDGET_EXCEEDED,
                        "TOPOLOGY_EDGE_BUDGET_EXCEEDED", receipt);
            }
            // Inputs are bounded by the edge budget, since a valid set has exactly one input per
            // edge.
            if (inputSubmissionLimit < 0 || inputSubmissionLimit > limits.maxEdges()) {
                return reject(GenerationBoundCoarseEngineeringFailure.INPUT_BUDGET_EXCEEDED,
                        "CORRIDOR_INPUT_BUDGET_EXCEEDED", receipt);
            }
            // The binding's dimension must match every node and every edge, not only the edges
            // that have inputs.
            if (!singleDimension(expectedBinding.dimension(), topology)) {
                return reject(GenerationBoundCoarseEngineeringFailure.TOPOLOGY_DIMENSION_MISMATCH,
                        "TOPOLOGY_DIMENSION_MISMATCH", receipt);
            }
            TreeMap<String, RoadEdge> edgesById = new TreeMap<>();
            topology.edges().forEach(edge -> edgesById.put(edge.id(), edge));
            TreeMap<String, GenerationBoundCoarseCorridorInput> inputsByEdgeId = new TreeMap<>();
            ArrayList<GenerationBoundCoarseCorridorInput> inputs = new ArrayList<>(inputSubmissionLimit);
            int observedInputs = 0;
            for (GenerationBoundCoarseCorridorInput input : suppliedInputs) {
                // Rejects if iteration yields more elements than size() reported, or yields a
                // null. The post-increment counts the element being tested before the comparison.
                if (observedInputs++ >= inputSubmissionLimit || input == null) {
                    return reject(GenerationBoundCoarseEngineeringFailure.UNSTABLE_INPUT,
                            "UNSTABLE_OR_NULL_CORRIDOR_INPUT", receipt);
                }
                inputs.add(input);
            }
            // Catches the opposite drift: fewer elements than reported, or a size that changed
            // during iteration.
            if (observedInputs != inputSubmissionLimit
                    || suppliedInputs.size() != inputSubmissionLimit) {
                return reject(GenerationBoundCoarseEngineeringFailure.UNSTABLE_INPUT,
                        "UNSTABLE_CORRIDOR_INPUT_COLLECTION", receipt);
            }
            // Sorting by edge id, then input root, fixes which input is examined first. For
            // example, with two inputs for edge "b", the one with the smaller root is kept and the
            // other triggers DUPLICATE_EDGE_INPUT, whatever the collection order.
            inputs.sort(Comparator.comparing(
                    (GenerationBoundCoarseCorridorInput input) -> input.edge().id())
                    .thenComparing(GenerationBoundCoarseCorridorInput::rootSha256));
            for (GenerationBoundCoarseCorridorInput input : inputs) {
                receipt.inputsExamined++;
                if (!expectedBinding.equals(input.binding())) {
                    return reject(GenerationBoundCoarseEngineeringFailure.SCOPE_MISMATCH,
                            "CORRIDOR_SCOPE_MISMATCH:" + input.edge().id(), receipt);
                }
                if (!edgesById.containsKey(input.edge().id())) {
                    return reject(GenerationBoundCoarseEngineeringFailure.UNKNOWN_EDGE_INPUT,
                            "UNKNOWN_EDGE_INPUT:" + input.edge().id(), receipt);
                }
                // putIfAbsent returns the earlier input for a repeated edge id, which signals a
                // duplicate.
                if (inputsByEdgeId.putIfAbsent(input.edge().id(), input) != null) {
                    return reject(GenerationBoundCoarseEngineeringFailure.DUPLICATE_EDGE_INPUT,
                            "DUPLICATE_EDGE_INPUT:" + input.edge().id(), receipt);
                }
            }
            // Together with the unknown-edge and duplicate checks above, this makes the inputs
            // match the topology edges one-to-one.
            for (String edgeId : edgesById.keySet()) {
                if (!inputsByEdgeId.containsKey(edgeId)) {
                    return reject(GenerationBoundCoarseEngineeringFailure.MISSING_EDGE_INPUT,
                            "MISSING_EDGE_INPUT:" + edgeId, receipt);
                }
            }

            // Budgets, endpoints and terrain of every edge are checked before any corridor
            // is planned or adapted.
            for (GenerationBoundCoarseCorridorInput input : inputsByEdgeId.values()) {
                // Both totals are summed over every input before either budget is tested, and
                // addExact turns an overflowing total into MEASUREMENT_OVERFLOW.
                receipt.terrainCellsSubmitted = Math.addExact(receipt.terrainCellsSubmitted,
                        input.terrainCellCount());
                receipt.crossingEvidenceSubmitted = Math.addExact(receipt.crossingEvidenceSubmitted,
                        input.crossingEvidenceCount());
            }
            if (receipt.terrainCellsSubmitted > limits.maxTotalTerrainCells()) {
                return reject(GenerationBoundCoarseEngineeringFailure.TERRAIN_CELL_BUDGET_EXCEEDED,
                        "TOTAL_TERRAIN_CELL_BUDGET_EXCEEDED", receipt);
            }
            if (receipt.crossingEvidenceSubmitted > limits.maxTotalCrossingEvidence()) {
                return reject(GenerationBoundCoarseEngineeringFailure.CROSSING_EVIDENCE_BUDGET_EXCEEDED,
                        "TOTAL_CROSSING_EVIDENCE_BUDGET_EXCEEDED", receipt);
            }
            // Replaces the root the receipt was created with, so only receipts from this point on
            // commit to the actual input set.
            receipt.inputSetRootSha256 = inputSetRoot(expectedBinding, inputsByEdgeId);
            // The reservation covers the worst case for every later charge. Once it is set, charge
            // refuses any total above it even if limits.maxWorkUnits() would still allow it.
            receipt.reservedWorkUnits = requiredWorkUnits(topology.edges().size(),
                    inputSubmissionLimit, receipt.terrainCellsSubmitted,
                    receipt.crossingEvidenceSubmitted, corridorLimits);
            if (receipt.reservedWorkUnits > limits.maxWorkUnits()) {
                return reject(GenerationBoundCoarseEngineeringFailure.WORK_BUDGET_EXCEEDED,
                        "BOUND_CORRIDOR_WORK_RESERVATION_EXCEEDED", receipt);
            }
            // The first charge pays one unit per input.
            if (!receipt.charge(inputSubmissionLimit)) {
                return workRejected(receipt);
            }
            for (Map.Entry<String, RoadEdge> entry : edgesById.entrySet()) {
                RoadEdge edge = entry.getValue();
                GenerationBoundCoarseCorridorInput input = inputsByEdgeId.get(entry.getKey());
                // The input carries its own copy of the edge, which must equal the topology's edge
                // in full, not just by id.
                if (!edge.equals(input.edge())) {
                    return reject(GenerationBoundCoarseEngineeringFailure.EDGE_BINDING_MISMATCH,
                            "EDGE_CONTENT_MISMATCH:" + edge.id(), receipt);
                }
                // An edge whose node id is absent from the graph is rejected here rather than
                // failing later during planning.
                RoadNode first = topology.node(edge.firstNodeId());
                RoadNode second = topology.node(edge.secondNodeId());
                if (first == null || second == null
                        || !first.position().equals(input.firstEndpoint())
                        || !second.position().equals(input.secondEndpoint())) {
                    return reject(GenerationBoundCoarseEngineeringFailure.ENDPOINT_BINDING_MISMATCH,
                            "EDGE_ENDPOINT_MISMATCH:" + edge.id(), receipt);
                }
                // The start and end cells must exist in the input's terrain and sit exactly at the
                // graph node positions. This ties terrain, input and topology to the same two
                // points.
                CoarseTerrainCell startCell = input.terrain().cell(input.startCell()).orElse(null);
                CoarseTerrainCell endCell = input.terrain().cell(input.endCell()).orElse(null);
                if (startCell == null || endCell == null
                        || !input.terrain().position(startCell).equals(input.firstEndpoint())
                        || !input.terrain().position(endCell).equals(input.secondEndpoint())) {
                    return reject(GenerationBoundCoarseEngineeringFailure.ENDPOINT_TERRAIN_MISMATCH,
                            "TERRAIN_ENDPOINT_MISMATCH:" + edge.id(), receipt);
                }
                // One unit per edge for the endpoint checks, then one unit per terrain cell below,
                // so a huge terrain stops with WORK_BUDGET_EXCEEDED partway through the scan.
                if (!receipt.charge(1)) {
                    return workRejected(receipt);
                }
                for (CoarseTerrainCell cell : input.terrain().cells()) {
                    receipt.terrainCellsExamined++;
                    if (!receipt.charge(1)) {
                        return workRejected(receipt);
                    }
                    // Scanning stops at the first UNKNOWN cell. The message names the edge and the
                    // cell's x and z key.
                    if (cell.kind() == CoarseTerrainKind.UNKNOWN) {
                        return reject(GenerationBoundCoarseEngineeringFailure.UNKNOWN_TERRAIN_CELL,
                                "UNKNOWN_TERRAIN_CELL:" + edge.id() + ":"
                                        + cell.key().x() + ":" + cell.key().z(), receipt);
                    }
                }
                // Evidence is counted and charged in bulk per edge rather than item by item.
                receipt.crossingEvidenceExamined = Math.addExact(
                        receipt.crossingEvidenceExamined, input.crossingEvidenceCount());
                if (!receipt.charge(input.crossingEvidenceCount())) {
                    return workRejected(receipt);
                }
                receipt.edgesPreflighted++;
            }

            // Commit expensive work only after the total terrain and evidence inventory is bounded.
            TreeMap<String, EngineeringDecision> decisions = new TreeMap<>();
            // A fresh planner and adapter serve all edges, and edges are visited in the same
            // sorted order as the preflight.
            CoarseCorridorPlanner planner = new CoarseCorridorPlanner();
            CoarseCorridorEngineeringAdapter adapter = new CoarseCorridorEngineeringAdapter();
            for (Map.Entry<String, RoadEdge> entry : edgesById.entrySet()) {
                RoadEdge edge = entry.getValue();
                GenerationBoundCoarseCorridorInput input = inputsByEdgeId.get(entry.getKey());
                CoarseCorridorResult corridor = planner.plan(edge.id(), edge.roadClass(),
                        input.startCell(), input.endCell(), input.terrain(), corridorLimits);
                receipt.corridorsPlanned++;
                // The planner's reported work is charged before its verdict is read, so an
                // over-budget plan reports WORK_BUDGET_EXCEEDED even when it was also rejected.
                if (!receipt.charge(corridorWork(corridor.receipt()))) {
                    return workRejected(receipt);
                }
                if (!corridor.accepted()) {
                    return reject(GenerationBoundCoarseEngineeringFailure.CORRIDOR_REJECTED,
                            "CORRIDOR_REJECTED:" + edge.id() + ":" + corridor.failure().name(), receipt);
                }
                // Reached only for an accepted corridor, which is expected to carry its verified
                // corridor.
                VerifiedCoarseCorridor verifiedCorridor = corridor.corridor().orElseThrow();
                CoarseEngineeringAdaptationResult adapted = adapter.adapt(verifiedCorridor,
                        input.terrain(), input.bridgeEvidence(), input.tunnelEvidence());
                // As with planning, adaptation work is charged before the adaptation verdict is
                // checked.
                if (!receipt.charge(adaptationWork(adapted.receipt()))) {
                    return workRejected(receipt);
                }
                if (!adapted.accepted()) {
                    return reject(GenerationBoundCoarseEngineeringFailure.ENGINEERING_ADAPTATION_REJECTED,
                            "ENGINEERING_ADAPTATION_REJECTED:" + edge.id() + ":"
                                    + adapted.failure().name(), receipt);
                }
                receipt.candidatesAdapted++;
                EngineeringCandidate candidate = adapted.candidate().orElseThrow();
                // The selector receives a single-candidate list, so it either accepts this edge's
                // one candidate or skips with a reason.
                EngineeringDecision decision = selector.select(edge.roadClass(), edge.lengthBlocks(),
                        List.of(candidate));
                // Selection work is derived from the decision's own budget receipt and is charged
                // whether or not the decision was accepted.
                if (!receipt.charge(selectionWork(decision))) {
                    return workRejected(receipt);
                }
                if (!decision.accepted()) {
                    return reject(GenerationBoundCoarseEngineeringFailure.ENGINEERING_SELECTION_REJECTED,
                            "ENGINEERING_SELECTION_REJECTED:" + edge.id() + ":"
                                    + decision.skipReason().name(), receipt);
                }
                decisions.put(edge.id(), decision);
                receipt.decisionsAccepted++;
                // Chains the previous prefix root with this edge's id, input root, corridor root,
                // candidate id and decision digest. The root at any point therefore commits to the
                // ordered sequence of accepted decisions so far, and a rejection receipt shows how
                // far processing got.
                receipt.processedPrefixRootSha256 = new CanonicalSha256(
                        "dtc-road-network:bound-coarse-engineering-prefix-step:v1")
                        .put(receipt.processedPrefixRootSha256)
                        .put(edge.id())
                        .put(input.rootSha256())
                        .put(verifiedCorridor.rootSha256())
                        .put(candidate.id())
                        .put(decision.deterministicDigest())
                        .finish();
            }
            // Freezing here marks the receipt as final. The verified bundle and the result both
            // carry this same snapshot.
            GenerationBoundCoarseEngineeringReceipt acceptedReceipt =
                    receipt.freeze(GenerationBoundCoarseEngineeringFailure.NONE);
            VerifiedGenerationBoundCoarseEngineering verified =
                    VerifiedGenerationBoundCoarseEngineering.issue(ISSUE_PROOF, expectedBinding,
                            receipt.inputSetRootSha256, corridorLimits.rootSha256(),
                            selector.policyRoot(), limits.rootSha256(), decisions, acceptedReceipt);
            return new GenerationBoundCoarseEngineeringResult(Optional.of(verified),
                    GenerationBoundCoarseEngineeringFailure.NONE, "", acceptedReceipt);
        } catch (ArithmeticException exception) {
            return reject(GenerationBoundCoarseEngineeringFailure.MEASUREMENT_OVERFLOW,
                    "BOUND_CORRIDOR_MEASUREMENT_OVERFLOW", receipt);
        }
    }

    /**
     * Compares with dimension.equals, so a node or edge whose dimension is null fails the match.
     */
    private static boolean singleDimension(String dimension, SparseRoadGraph topology) {
        return topology.nodes().stream().allMatch(node -> dimension.equals(node.dimension()))
                && topology.edges().stream().allMatch(edge -> dimension.equals(edge.dimension()));
    }

    /**
     * Hashes the binding root, the input count, then each edge id with its input root in ascending
     * id order, so the same set yields the same root in any supplied order.
     */
    private static String inputSetRoot(CorridorGenerationBinding binding,
            TreeMap<String, GenerationBoundCoarseCorridorInput> inputs) {
        CanonicalSha256 hasher = new CanonicalSha256(
                "dtc-road-network:generation-bound-coarse-input-set:v1")
                .put(binding.rootSha256())
                .put(inputs.size());
        inputs.forEach((edgeId, input) -> hasher.put(edgeId).put(input.rootSha256()));
        return hasher.finish();
    }

    /** Reserves work units for every per-edge planning step and evidence item. */
    static long requiredWorkUnits(int topologyEdges, int inputs, long terrainCells,
            long crossingEvidence, CoarseCorridorLimits limits) {
        if (topologyEdges < 0 || inputs < 0 || terrainCells < 0 || crossingEvidence < 0) {
            throw new IllegalArgumentException("negative bound corridor work input");
        }
        long queueInsertions = Math.multiplyExact(
                (long) limits.maxNeighbourChecks(), 16L);
        long perCorridor = 12L;
        perCorridor = Math.addExact(perCorridor, limits.maxExpandedStates());
        perCorridor = Math.addExact(perCorridor,
                Math.multiplyExact(3L, limits.maxNeighbourChecks()));
        perCorridor = Math.addExact(perCorridor,
                Math.multiplyExact(2L, limits.maxQueuedStates()));
        perCorridor = Math.addExact(perCorridor,
                Math.multiplyExact(6L, limits.maxPathCells()));
        perCorridor = Math.addExact(perCorridor, queueInsertions);
        perCorridor = Math.addExact(perCorridor, 64L);
        perCorridor = Math.addExact(perCorridor, 8192L);
        perCorridor = Math.addExact(perCorridor, Math.multiplyExact(3L, 64));
        long corridorWork = Math.multiplyExact(topologyEdges, perCorridor);
        return Math.addExact(Math.addExact(Math.addExact(inputs, terrainCells),
                crossingEvidence), corridorWork);
    }

    /**
     * Sums every counter the planner reports, including attempts rejected at the label cap, so
     * failed search effort is also charged.
     */
    private static long corridorWork(CoarseCorridorReceipt receipt) {
        long work = receipt.variantsAttempted();
        work = Math.addExact(work, receipt.expandedStates());
        work = Math.addExact(work, receipt.neighbourChecks());
        work = Math.addExact(work, receipt.queuedStates());
        work = Math.addExact(work, receipt.peakQueueSize());
        work = Math.addExact(work, receipt.pathCells());
        work = Math.addExact(work, receipt.costEvaluations());
        work = Math.addExact(work, receipt.dominanceChecks());
        return Math.addExact(work, receipt.labelsRejectedAtCap());
    }

    /**
     * Sums the adaptation counters: path steps, segments, bridge and tunnel runs, and evidence
     * checks.
     */
    private static long adaptationWork(CoarseEngineeringAdaptationReceipt receipt) {
        long work = receipt.pathSteps();
        work = Math.addExact(work, receipt.routeSegments());
        work = Math.addExact(work, receipt.bridgeRuns());
        work = Math.addExact(work, receipt.tunnelRuns());
        return Math.addExact(work, receipt.evidenceChecks());
    }

    /**
     * Sums the selector's budget counters, whether the candidate was accepted or rejected.
     */
    private static long selectionWork(EngineeringDecision decision) {
        EngineeringBudgetReceipt receipt = decision.budgetReceipt();
        long work = receipt.submittedCandidates();
        work = Math.addExact(work, receipt.sampledStations());
        work = Math.addExact(work, receipt.evaluatedCandidates());
        work = Math.addExact(work, receipt.costEvaluations());
        return Math.addExact(work, receipt.rejectedCandidates());
    }

    private static GenerationBoundCoarseEngineeringResult workRejected(MutableReceipt receipt) {
        return reject(GenerationBoundCoarseEngineeringFailure.WORK_BUDGET_EXCEEDED,
                "BOUND_CORRIDOR_WORK_BUDGET_EXCEEDED", receipt);
    }

    /**
     * Every failure path ends here. It freezes the shared receipt with the failure code and
     * returns no verified bundle.
     */
    private static GenerationBoundCoarseEngineeringResult reject(
            GenerationBoundCoarseEngineeringFailure failure, String message,
            MutableReceipt receipt) {
        GenerationBoundCoarseEngineeringReceipt snapshot = receipt.freeze(failure);
        return new GenerationBoundCoarseEngineeringResult(Optional.empty(), failure, message,
                snapshot);
    }

    /**
     * Derives a deterministic root from a label and the scope and topology roots, so receipts
     * frozen before the real input set is known still carry a well-defined value.
     */
    private static String unavailableRoot(String label, String scopeRootSha256,
            String topologyRootSha256) {
        return new CanonicalSha256(
                "dtc-road-network:unavailable-bound-coarse-engineering-root:v1")
                .put(label)
                .put(scopeRootSha256)
                .put(topologyRootSha256)
                .finish();
    }

    /**
     * Shared state for one adapt call. The final fields are fixed at construction, the counters
     * grow as phases pass, and the receipt is frozen once into an immutable snapshot.
     */
    private static final class MutableReceipt {
        private final int topologyEdgesSubmitted;
        private final int inputsSubmitted;
        private final String scopeRootSha256;
        private final String topologyRootSha256;
        private final String corridorLimitsRootSha256;
        private final String engineeringPolicyRootSha256;
        private final String adapterLimitsRootSha256;
        /**
         * Copied from the adapter limits and applied to every charge, including those made before
         * the reservation exists.
         */
        private final long maximumWorkUnits;
        private int inputsExamined;
        private int edgesPreflighted;
        private long terrainCellsSubmitted;
        private long terrainCellsExamined;
        private long crossingEvidenceSubmitted;
        private long crossingEvidenceExamined;
        private int corridorsPlanned;
        private int candidatesAdapted;
        private int decisionsAccepted;
        /**
         * Stays zero until the reservation is computed. While it is zero, charge checks only
         * maximumWorkUnits.
         */
        private long reservedWorkUnits;
        private long workUnits;
        private String inputSetRootSha256;
        /**
         * Starts as a hash of the scope and topology roots with a zero count, and is extended once
         * per accepted decision.
         */
        private String processedPrefixRootSha256;
        private boolean frozen;

        private MutableReceipt(int topologyEdgesSubmitted, int inputsSubmitted,
                CorridorGenerationBinding binding, String topologyRootSha256,
                String corridorLimitsRootSha256, String engineeringPolicyRootSha256,
                GenerationBoundCoarseEngineeringLimits limits) {
            this.topologyEdgesSubmitted = topologyEdgesSubmitted;
            this.inputsSubmitted = inputsSubmitted;
            this.scopeRootSha256 = binding.rootSha256();
            this.topologyRootSha256 = topologyRootSha256;
            this.corridorLimitsRootSha256 = corridorLimitsRootSha256;
            this.engineeringPolicyRootSha256 = engineeringPolicyRootSha256;
            this.adapterLimitsRootSha256 = limits.rootSha256();
            this.maximumWorkUnits = limits.maxWorkUnits();
            this.inputSetRootSha256 = unavailableRoot("input-set", scopeRootSha256,
                    topologyRootSha256);
            this.processedPrefixRootSha256 = new CanonicalSha256(
                    "dtc-road-network:bound-coarse-engineering-prefix:v1")
                    .put(scopeRootSha256)
                    .put(topologyRootSha256)
                    .put(0L)
                    .finish();
        }

        /**
         * Adds units only if the new total stays within both the maximum and, once set, the
         * reservation. On refusal workUnits is left unchanged. A negative charge throws
         * ArithmeticException, which adapt reports as MEASUREMENT_OVERFLOW.
         */
        private boolean charge(long units) {
            if (units < 0L) {
                throw new ArithmeticException("negative work charge");
            }
            long next = Math.addExact(workUnits, units);
            if (next > maximumWorkUnits) {
                return false;
            }
            // A zero reservation means none has been computed yet, so only the maximum applies.
            if (reservedWorkUnits != 0L && next > reservedWorkUnits) {
                return false;
            }
            workUnits = next;
            return true;
        }

        /**
         * Can be called only once. A second call throws IllegalStateException, which keeps each
         * adapt call to a single result snapshot.
         */
        private GenerationBoundCoarseEngineeringReceipt freeze(
                GenerationBoundCoarseEngineeringFailure failure) {
            if (frozen) {
                throw new IllegalStateException("bound engineering receipt already frozen");
            }
            frozen = true;
            return new GenerationBoundCoarseEngineeringReceipt(failure, topologyEdgesSubmitted,
                    inputsSubmitted, inputsExamined, edgesPreflighted, terrainCellsSubmitted,
                    terrainCellsExamined, crossingEvidenceSubmitted, crossingEvidenceExamined,
                    corridorsPlanned, candidatesAdapted, decisionsAccepted, reservedWorkUnits,
                    workUnits, 0, 0, 0, scopeRootSha256, topologyRootSha256, inputSetRootSha256,
                    corridorLimitsRootSha256, engineeringPolicyRootSha256,
                    adapterLimitsRootSha256, processedPrefixRootSha256);
        }
    }
}

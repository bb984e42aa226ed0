/*
 * Decides whether every cell named by a prepared overpass-clearance demand is free and empty in a
 * captured surface snapshot, and on success issues evaluated cell, chunk and rule objects. The
 * public evaluate method first checks the demand and snapshot against each other: the object
 * chain, the root hashes, the receipt counts, the budget limits and the list sizes. It then walks
 * the demand chunks and their cells in order, looks up each one in the snapshot and applies the
 * cell-fact rules. Every failure is thrown as a private Abort and turned into a rejected result
 * whose receipt holds the counters reached so far. A copy of the input roots and counts is taken
 * before the walk and compared after it, so inputs that change during evaluation are rejected.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence.junction;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceCellFacts;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Mechanical arbiter for one prepared demand and its supplied surface snapshot.
 *
 * <p>The verifier checks that every demanded cell of the captured snapshot is
 * known, unprotected, free of foreign structures and block entities, air,
 * dry and without collision. It neither discovers blocks nor plans any
 * structural ordering or placement.
 */
public final class OverpassClearanceRulesVerifier {
    /** Current rule semantics version. */
    public static final int RULE_VERSION = 1;

    public OverpassClearanceRulesVerifier() {
    }

    /**
     * Uses OverpassClearanceRulesLimits.defaults() as the budget.
     */
    public OverpassClearanceRulesResult evaluate(
            PreparedOverpassClearanceDemand demand,
            CapturedOverpassClearanceSnapshot snapshot) {
        return evaluate(demand, snapshot, OverpassClearanceRulesLimits.defaults());
    }

    /**
     * Returns a result with rules only when every check passes; otherwise the rules are empty and
     * the result carries the failure, a detail token and the partial receipt. Invalid input is
     * never thrown to the caller, except null arguments, which fail before the try block.
     */
    public OverpassClearanceRulesResult evaluate(
            PreparedOverpassClearanceDemand demand,
            CapturedOverpassClearanceSnapshot snapshot,
            OverpassClearanceRulesLimits limits) {
        Objects.requireNonNull(demand, "demand");
        Objects.requireNonNull(snapshot, "snapshot");
        Objects.requireNonNull(limits, "limits");
        // The receipt is built before any check, so even the earliest rejection has the fixed
        // roots and zeroed counters to report.
        MutableReceipt receipt = new MutableReceipt(demand, snapshot, limits);
        // Taken before any check runs so the final comparison spans the whole evaluation.
        InputState before = InputState.capture(demand, snapshot);
        try {
            // Cheap whole-input checks run before any per-cell work, and preflightLimits rejects
            // oversized input before the loop spends any budget.
            requireObjectIdentity(demand, snapshot);
            requireDemandRoots(demand);
            requireSnapshotRoots(demand, snapshot);
            requireCounts(demand, snapshot);
            preflightLimits(demand, limits);
            requireStableShape(demand, snapshot);

            List<EvaluatedOverpassClearanceChunk> chunks =
                    new ArrayList<>(demand.chunkCount());
            List<OverpassClearanceChunk> demandChunks = demand.slices();
            List<CapturedOverpassClearanceChunk> capturedChunks = snapshot.slices();
            // Demand order sets the order of the issued chunks and so the order of hashes in the
            // chunk index root.
            for (int i = 0; i < demandChunks.size(); i++) {
                // One work unit for examining the chunk, matching the two units per chunk counted
                // in preflightLimits.
                addWork(1L, limits, receipt);
                receipt.chunksExamined++;
                OverpassClearanceChunk demandChunk = Objects.requireNonNull(
                        demandChunks.get(i), "demand chunk");
                // The keyed lookup and the positional list must agree; a keyed miss reports
                // MISSING_SNAPSHOT_CHUNK, while a different instance at index i reports a mismatch
                // below.
                CapturedOverpassClearanceChunk capturedChunk = snapshot
                        .slice(demandChunk.dimension(), demandChunk.chunk())
                        .orElseThrow(() -> abort(
                                OverpassClearanceRulesFailure.MISSING_SNAPSHOT_CHUNK,
                                chunkToken(demandChunk.dimension(), demandChunk.chunk())));
                // The looked-up chunk must be the very instance at the same index.
                if (capturedChunk != capturedChunks.get(i)
                        || !capturedChunk.capturedFor(demandChunk)) {
                    throw abort(OverpassClearanceRulesFailure.CELL_IDENTITY_MISMATCH,
                            chunkToken(demandChunk.dimension(), demandChunk.chunk()));
                }
                // Checked before the cell loop so that the positional get(j) below stays inside
                // the captured list whenever the counts are consistent.
                if (capturedChunk.cellCount() != demandChunk.cellCount()) {
                    throw abort(OverpassClearanceRulesFailure.COUNT_MISMATCH,
                            chunkToken(demandChunk.dimension(), demandChunk.chunk()));
                }
                List<OverpassClearanceCell> demandCells = demandChunk.cells();
                List<CapturedOverpassClearanceCell> capturedCells = capturedChunk.cells();
                List<EvaluatedOverpassClearanceCell> cells =
                        new ArrayList<>(demandCells.size());
                for (int j = 0; j < demandCells.size(); j++) {
                    addWork(1L, limits, receipt);
                    receipt.cellsExamined++;
                    OverpassClearanceCell demandCell = Objects.requireNonNull(
                            demandCells.get(j), "demand cell");
                    RoadPosition position = demandCell.position();
                    // Looked up by the demand cell's coordinates; a miss names the cell by its
                    // canonical position token.
                    CapturedOverpassClearanceCell capturedCell = capturedChunk
                            .cell(position.x(), position.y(), position.z())
                            .orElseThrow(() -> abort(
                                    OverpassClearanceRulesFailure.MISSING_SNAPSHOT_CELL,
                                    position.canonicalToken()));
                    // The captured cell must be the same instance as the one at index j, must
                    // report that it was captured for this demand cell, and must match its
                    // dimension and x, y and z exactly.
                    if (capturedCell != capturedCells.get(j)
                            || !capturedCell.capturedFor(demandCell)
                            || !position.dimension().equals(capturedCell.dimension())
                            || position.x() != capturedCell.x()
                            || position.y() != capturedCell.y()
                            || position.z() != capturedCell.z()) {
                        throw abort(OverpassClearanceRulesFailure.CELL_IDENTITY_MISMATCH,
                                position.canonicalToken());
                    }
                    // Throws on the first rule the facts break, so a cell that is not air and also
                    // holds fluid reports only NOT_AIR.
                    evaluateFacts(capturedCell.facts(), position.canonicalToken());
                    // Second unit per cell, for issuing it; examine plus issue gives the two units
                    // per cell counted in preflightLimits.
                    addWork(1L, limits, receipt);
                    cells.add(EvaluatedOverpassClearanceCell.issue(
                            CELL_ISSUE_PROOF, demandCell, capturedCell));
                    receipt.cellsEvaluated++;
                }
                // Guards against the demand's cell list and its stated count diverging during the
                // walk.
                if (cells.size() != demandChunk.cellCount()) {
                    throw abort(OverpassClearanceRulesFailure.UNSTABLE_INPUT,
                            chunkToken(demandChunk.dimension(), demandChunk.chunk())
                                    + ":cell-count");
                }
                addWork(1L, limits, receipt);
                chunks.add(EvaluatedOverpassClearanceChunk.issue(
                        CHUNK_ISSUE_PROOF, demandChunk, capturedChunk, cells));
                receipt.chunksEvaluated++;
            }
            // Every counter must equal the demand counts exactly and the captured roots and counts
            // must be unchanged; for example, a demand of 3 chunks and 10 cells must end with 3
            // chunks and 10 cells both examined and evaluated.
            if (receipt.chunksExamined != demand.chunkCount()
                    || receipt.cellsExamined != demand.cellCount()
                    || receipt.chunksEvaluated != demand.chunkCount()
                    || receipt.cellsEvaluated != demand.cellCount()
                    || !before.equals(InputState.capture(demand, snapshot))) {
                throw abort(OverpassClearanceRulesFailure.UNSTABLE_INPUT,
                        "overpass clearance inputs changed during evaluation");
            }
            // Computed only after the consistency check, so the root covers a complete, stable set
            // of chunks.
            String chunkIndexRoot = chunkIndexRoot(chunks, receipt.cellsEvaluated);
            OverpassClearanceRulesReceipt finalReceipt = receipt.freeze(
                    OverpassClearanceRulesFailure.NONE, chunkIndexRoot);
            EvaluatedOverpassClearanceRules rules =
                    EvaluatedOverpassClearanceRules.issue(
                            RULES_ISSUE_PROOF, demand, snapshot, limits,
                            finalReceipt, chunks);
            // Success always carries NONE and an empty detail string.
            return new OverpassClearanceRulesResult(Optional.of(rules),
                    OverpassClearanceRulesFailure.NONE, "", finalReceipt);
        } catch (Abort abort) {
            return reject(abort.failure, abort.getMessage(), receipt);
        } catch (ArithmeticException ignored) {
            return reject(OverpassClearanceRulesFailure.UNSTABLE_INPUT,
                    "overpass clearance rules arithmetic", receipt);
        }
    }

    private static void requireObjectIdentity(
            PreparedOverpassClearanceDemand demand,
            CapturedOverpassClearanceSnapshot snapshot) {
        // Object chain check: the snapshot must report that it was issued for this exact demand.
        if (!snapshot.issuedFor(demand)) {
            throw abort(OverpassClearanceRulesFailure.OBJECT_IDENTITY_MISMATCH,
                    "demand/snapshot object chain");
        }
    }

    private static void requireDemandRoots(
            PreparedOverpassClearanceDemand demand) {
        OverpassClearanceReceipt receipt = demand.receipt();
        // The demand's own receipt must show success, must agree with the demand's chunk and cell
        // counts, must cover at least one overpass with every examined overpass bound, and must
        // have at least as many prepared cells as overpasses.
        if (receipt.outcome() != OverpassClearanceFailure.NONE
                || receipt.outputChunksPrepared() != demand.chunkCount()
                || receipt.cellsPrepared() != demand.cellCount()
                || receipt.cellsPrepared() < receipt.overpassesExamined()
                || receipt.overpassesExamined() < 1
                || receipt.overpassesBound() != receipt.overpassesExamined()) {
            throw abort(OverpassClearanceRulesFailure.DEMAND_ROOT_MISMATCH,
                    "overpass clearance demand roots or counts");
        }
    }

    private static void requireSnapshotRoots(
            PreparedOverpassClearanceDemand demand,
            CapturedOverpassClearanceSnapshot snapshot) {
        OverpassClearanceSnapshotReceipt receipt = snapshot.receipt();
        // Links the snapshot to the demand by three hashes (demand root, demand receipt root,
        // demand chunk index root) and checks that the stored source descriptor root equals the
        // descriptor's own root.
        if (receipt.outcome() != OverpassClearanceSnapshotFailure.NONE
                || !snapshot.demandRootSha256().equals(demand.rootSha256())
                || !receipt.demandReceiptRootSha256().equals(demand.receipt().rootSha256())
                || !receipt.demandChunkIndexRootSha256()
                        .equals(demand.chunkIndexRootSha256())
                || !snapshot.sourceDescriptorRootSha256()
                        .equals(snapshot.sourceDescriptor().rootSha256())) {
            throw abort(OverpassClearanceRulesFailure.SNAPSHOT_ROOT_MISMATCH,
                    "overpass clearance snapshot roots");
        }
    }

    private static void requireCounts(
            PreparedOverpassClearanceDemand demand,
            CapturedOverpassClearanceSnapshot snapshot) {
        OverpassClearanceSnapshotReceipt receipt = snapshot.receipt();
        // Every count in the snapshot receipt, submitted, examined and captured, must equal the
        // demand's chunk or cell count, so one cell per demanded cell and one chunk per demanded
        // chunk.
        if (receipt.demandChunksSubmitted() != demand.chunkCount()
                || receipt.demandedCellsSubmitted() != demand.cellCount()
                || receipt.observationsSubmitted() != demand.cellCount()
                || receipt.observationsExamined() != demand.cellCount()
                || receipt.demandChunksExamined() != demand.chunkCount()
                || receipt.demandCellsExamined() != demand.cellCount()
                || receipt.chunksCaptured() != snapshot.chunkCount()
                || receipt.cellsCaptured() != snapshot.cellCount()
                || snapshot.chunkCount() != demand.chunkCount()
                || snapshot.cellCount() != demand.cellCount()) {
            throw abort(OverpassClearanceRulesFailure.COUNT_MISMATCH,
                    "demand/snapshot counts");
        }
    }

    private static void preflightLimits(
            PreparedOverpassClearanceDemand demand,
            OverpassClearanceRulesLimits limits) {
        // Chunk and cell limits are checked before the work total, so those failures take
        // precedence over WORK_BUDGET_EXCEEDED.
        if (demand.chunkCount() > limits.maxChunks()) {
            throw abort(OverpassClearanceRulesFailure.CHUNK_BUDGET_EXCEEDED,
                    "overpass clearance chunks");
        }
        if (demand.cellCount() > limits.maxCells()) {
            throw abort(OverpassClearanceRulesFailure.CELL_BUDGET_EXCEEDED,
                    "overpass clearance cells");
        }
        // Each cell and each chunk costs one unit to examine and one to issue.
        long requiredWork = Math.addExact(
                Math.multiplyExact(2L, demand.cellCount()),
                Math.multiplyExact(2L, demand.chunkCount()));
        // For example, 3 chunks and 10 cells need 2*10 + 2*3 = 26 units; a maxWorkUnits of 25
        // rejects here, before any work is counted.
        if (requiredWork > limits.maxWorkUnits()) {
            throw abort(OverpassClearanceRulesFailure.WORK_BUDGET_EXCEEDED,
                    "complete overpass clearance rule evaluation");
        }
    }

    private static void requireStableShape(
            PreparedOverpassClearanceDemand demand,
            CapturedOverpassClearanceSnapshot snapshot) {
        // The lists must match their stated counts, because the loop iterates the lists while the
        // final check compares against the counts.
        if (demand.slices().size() != demand.chunkCount()
                || snapshot.slices().size() != snapshot.chunkCount()) {
            throw abort(OverpassClearanceRulesFailure.UNSTABLE_INPUT,
                    "overpass clearance input shape");
        }
    }

    /**
     * The rules are checked in a fixed order: known, unprotected, no foreign structure, no block
     * entity, air, no fluid, no collision. The first one broken gives the failure code, and the
     * token names the cell.
     */
    private static void evaluateFacts(
            PhysicalEvidenceCellFacts facts,
            String token) {
        Objects.requireNonNull(facts, "facts");
        if (!facts.completelyKnown()) {
            throw abort(OverpassClearanceRulesFailure.UNKNOWN_FACT, token);
        }
        if (facts.protection() != PhysicalEvidenceCellFacts.Protection.NONE) {
            throw abort(OverpassClearanceRulesFailure.PROTECTED_CELL, token);
        }
        if (facts.foreignStructure()
                != PhysicalEvidenceCellFacts.Presence.ABSENT) {
            throw abort(OverpassClearanceRulesFailure.FOREIGN_STRUCTURE_PRESENT, token);
        }
        if (facts.blockEntity() != PhysicalEvidenceCellFacts.Presence.ABSENT) {
            throw abort(OverpassClearanceRulesFailure.BLOCK_ENTITY_PRESENT, token);
        }
        if (facts.substrate() != PhysicalEvidenceCellFacts.Substrate.AIR) {
            throw abort(OverpassClearanceRulesFailure.NOT_AIR, token);
        }
        if (facts.fluid() != PhysicalEvidenceCellFacts.Fluid.NONE) {
            throw abort(OverpassClearanceRulesFailure.FLUID_PRESENT, token);
        }
        if (facts.collision() != PhysicalEvidenceCellFacts.Collision.NONE) {
            throw abort(OverpassClearanceRulesFailure.COLLISION_PRESENT, token);
        }
    }

    /**
     * Adds units to the running work total or rejects when the budget would be passed.
     */
    private static void addWork(
            long units,
            OverpassClearanceRulesLimits limits,
            MutableReceipt receipt) {
        // Compares against the remaining budget instead of adding first, so the sum cannot
        // overflow; with a maximum of 26 and 25 used, one unit passes, and at 26 used the next
        // unit fails because 1 > 0.
        if (units < 0L || units > limits.maxWorkUnits() - receipt.workUnits) {
            throw abort(OverpassClearanceRulesFailure.WORK_BUDGET_EXCEEDED,
                    "overpass clearance rules work");
        }
        receipt.workUnits += units;
    }

    /**
     * Hashes a domain label, the constant 1, the chunk count and the evaluated cell count, then
     * each chunk root in list order; reordering the chunks changes the result.
     */
    private static String chunkIndexRoot(
            List<EvaluatedOverpassClearanceChunk> chunks,
            int cellsEvaluated) {
        CanonicalSha256 sha = new CanonicalSha256(
            "dtc-road-network:evaluated-overpass-clearance-chunk-index:v1")
            .put(1L).put(chunks.size()).put(cellsEvaluated);
        chunks.forEach(chunk -> sha.put(chunk.rootSha256()));
        return sha.finish();
    }

    /**
     * Rejected receipts take EvaluatedOverpassClearanceRules.emptyChunkIndexRoot() instead of a
     * computed root, and a null detail becomes an empty string.
     */
    private static OverpassClearanceRulesResult reject(
            OverpassClearanceRulesFailure failure,
            String detail,
            MutableReceipt receipt) {
        OverpassClearanceRulesReceipt rejected = receipt.freeze(failure,
                EvaluatedOverpassClearanceRules.emptyChunkIndexRoot());
        return new OverpassClearanceRulesResult(Optional.empty(), failure,
                java.util.Objects.requireNonNullElse(detail, ""), rejected);
    }

    /**
     * Returns the exception rather than throwing it, so callers can write throw abort(...) and
     * also use it inside orElseThrow suppliers.
     */
    private static Abort abort(OverpassClearanceRulesFailure failure, String detail) {
        return new Abort(failure, detail);
    }

    /**
     * For example, dimension d with chunk x 3 and z -2 gives d/3/-2.
     */
    private static String chunkToken(String dimension, ChunkKey chunk) {
        return dimension + "/" + chunk.x() + "/" + chunk.z();
    }

    /**
     * Record equality compares all eleven roots and counts, which is what the before and after
     * check in evaluate relies on.
     */
    private record InputState(
            String demandRoot,
            String demandReceiptRoot,
            String demandChunkIndexRoot,
            int demandChunks,
            int demandCells,
            String snapshotRoot,
            String snapshotReceiptRoot,
            String snapshotChunkIndexRoot,
            String sourceDescriptorRoot,
            int snapshotChunks,
            int snapshotCells) {
        private static InputState capture(
                PreparedOverpassClearanceDemand demand,
                CapturedOverpassClearanceSnapshot snapshot) {
            return new InputState(
                    demand.rootSha256(),
                    demand.receipt().rootSha256(),
                    demand.chunkIndexRootSha256(),
                    demand.chunkCount(),
                    demand.cellCount(),
                    snapshot.rootSha256(),
                    snapshot.receipt().rootSha256(),
                    snapshot.chunkIndexRootSha256(),
                    snapshot.sourceDescriptorRootSha256(),
                    snapshot.chunkCount(),
                    snapshot.cellCount());
        }
    }

    /**
     * Holds two kinds of data. The final fields are copied from the inputs at construction and
     * never change. The counters and the work total change during the walk. Both are written into
     * an immutable receipt by freeze.
     */
    private static final class MutableReceipt {
        private final long routeRevision;
        private final int demandChunksSubmitted;
        private final int demandCellsSubmitted;
        private final int snapshotChunksSubmitted;
        private final int snapshotCellsSubmitted;
        private final String demandRoot;
        private final String demandReceiptRoot;
        private final String demandChunkIndexRoot;
        private final String snapshotRoot;
        private final String snapshotReceiptRoot;
        private final String snapshotChunkIndexRoot;
        private final String sourceDescriptorRoot;
        private final String snapshotLimitsRoot;
        private final String junctionSetRoot;
        private final String junctionArtifact;
        private final String verifiedTopologyRoot;
        private final String graphRoot;
        private final String engineeringRoot;
        private final String alignmentRoot;
        private final String physicalPlanRoot;
        private final String physicalChunkIndexRoot;
        private final String physicalManifestSetRoot;
        private final String demandLimitsRoot;
        private final String rulesLimitsRoot;
        private int chunksExamined;
        private int cellsExamined;
        private int chunksEvaluated;
        private int cellsEvaluated;
        private long workUnits;

        /**
         * Reads both receipts and all roots before any validation, so a rejected receipt still
         * names the inputs that were offered.
         */
        private MutableReceipt(
                PreparedOverpassClearanceDemand demand,
                CapturedOverpassClearanceSnapshot snapshot,
                OverpassClearanceRulesLimits limits) {
            OverpassClearanceReceipt demandReceipt = demand.receipt();
            OverpassClearanceSnapshotReceipt snapshotReceipt = snapshot.receipt();
            routeRevision = demandReceipt.routeRevision();
            demandChunksSubmitted = demand.chunkCount();
            demandCellsSubmitted = demand.cellCount();
            snapshotChunksSubmitted = snapshot.chunkCount();
            snapshotCellsSubmitted = snapshot.cellCount();
            demandRoot = demand.rootSha256();
            demandReceiptRoot = demandReceipt.rootSha256();
            demandChunkIndexRoot = demand.chunkIndexRootSha256();
            snapshotRoot = snapshot.rootSha256();
            snapshotReceiptRoot = snapshotReceipt.rootSha256();
            snapshotChunkIndexRoot = snapshot.chunkIndexRootSha256();
            sourceDescriptorRoot = snapshot.sourceDescriptorRootSha256();
            snapshotLimitsRoot = snapshotReceipt.snapshotLimitsRootSha256();
            junctionSetRoot = demandReceipt.junctionSetRootSha256();
            junctionArtifact = demandReceipt.junctionArtifactSha256();
            verifiedTopologyRoot = demandReceipt.verifiedTopologyRootSha256();
            graphRoot = demandReceipt.graphRootSha256();
            engineeringRoot = demandReceipt.engineeringRootSha256();
            alignmentRoot = demandReceipt.alignmentRootSha256();
            physicalPlanRoot = demandReceipt.physicalPlanRootSha256();
            physicalChunkIndexRoot = demandReceipt.physicalChunkIndexRootSha256();
            physicalManifestSetRoot = demandReceipt.physicalManifestSetRootSha256();
            demandLimitsRoot = demandReceipt.limitsRootSha256();
            rulesLimitsRoot = limits.rootSha256();
        }

        /**
         * Can be called several times; each call takes the counters and work total as they stand,
         * together with the given failure and chunk index root.
         */
        private OverpassClearanceRulesReceipt freeze(
                OverpassClearanceRulesFailure failure,
                String chunkIndexRoot) {
            return OverpassClearanceRulesReceipt.create(
                    routeRevision, demandChunksSubmitted, demandCellsSubmitted,
                    snapshotChunksSubmitted, snapshotCellsSubmitted,
                    chunksExamined, cellsExamined, chunksEvaluated, cellsEvaluated,
                    workUnits, failure,
                    demandRoot, demandReceiptRoot, demandChunkIndexRoot,
                    snapshotRoot, snapshotReceiptRoot, snapshotChunkIndexRoot,
                    sourceDescriptorRoot, snapshotLimitsRoot,
                    junctionSetRoot, junctionArtifact, verifiedTopologyRoot,
                    graphRoot, engineeringRoot, alignmentRoot,
                    physicalPlanRoot, physicalChunkIndexRoot, physicalManifestSetRoot,
                    demandLimitsRoot, rulesLimitsRoot, chunkIndexRoot);
        }
    }

    /**
     * Internal control-flow exception that carries the failure code, with the detail as its
     * message; evaluate always catches it.
     */
    private static final class Abort extends RuntimeException {
        private final OverpassClearanceRulesFailure failure;

        private Abort(OverpassClearanceRulesFailure failure, String detail) {
            super(detail);
            // A null failure code is refused here, so every caught Abort has a code to report.
            this.failure = Objects.requireNonNull(failure, "failure");
        }
    }

    /**
     * Only code in this class can create instances, because the constructor is private; the single
     * instance is passed to EvaluatedOverpassClearanceCell.issue.
     */
    static final class CellIssueProof
            implements EvaluatedOverpassClearanceCell.IssueProof {
        private CellIssueProof() {
        }
    }

    /**
     * Same pattern as the cell proof; its instance is passed to
     * EvaluatedOverpassClearanceChunk.issue.
     */
    static final class ChunkIssueProof
            implements EvaluatedOverpassClearanceChunk.IssueProof {
        private ChunkIssueProof() {
        }
    }

    /**
     * Same pattern; its instance is passed to EvaluatedOverpassClearanceRules.issue.
     */
    static final class RulesIssueProof
            implements EvaluatedOverpassClearanceRules.IssueProof {
        private RulesIssueProof() {
        }
    }

    /**
     * One shared stateless instance of each proof is used for all issue calls.
     */
    private static final CellIssueProof CELL_ISSUE_PROOF =
            new CellIssueProof();
    private static final ChunkIssueProof CHUNK_ISSUE_PROOF =
            new ChunkIssueProof();
    private static final RulesIssueProof RULES_ISSUE_PROOF =
            new RulesIssueProof();
}

/*
 * Checks a physical structure plan, a prepared evidence demand and a captured evidence snapshot
 * against each other and against per-cell fact and purpose rules. The result is either an Accepted
 * result carrying the evaluated rules or a Rejected result carrying a failure code. evaluate runs
 * the steps in a fixed order: object identity, root and count cross-checks, budget preflight,
 * list-shape checks, a walk over every plan write, indexing of demand chunks against captured
 * chunks, and a column-by-column walk over every demanded cell. One MutableReceipt is shared by
 * all steps and counts the work done. Each rule failure is thrown as an Abort carrying a failure
 * code, and evaluate turns it into a Rejected result whose receipt records progress up to that
 * point. indexChunks must run before evaluateCells, because cells are routed to the per-chunk hash
 * accumulators by chunk address.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureChunk;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureClaim;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructurePlan;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureRole;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Fail-closed evaluator for already captured physical evidence. It checks the
 * plan, demand and snapshot against each other and against the evidence rules.
 */
public final class PhysicalEvidenceRulesVerifier {
    /**
     * Hashed into every evaluated cell digest, every chunk index and the unissued rejection root,
     * so changing it changes all of those digests.
     */
    public static final int RULE_VERSION = 2;

    /**
     * The private constructor means instances can only be made inside this class; the single
     * instance is the proof argument handed to EvaluatedPhysicalEvidenceRules.issue.
     */
    static final class RulesIssueProof implements EvaluatedPhysicalEvidenceRules.IssueProof {
        private RulesIssueProof() {}
    }

    /**
     * Stateless, so one shared instance serves every call.
     */
    private static final RulesIssueProof ISSUE_PROOF = new RulesIssueProof();

    /**
     * Convenience overload that evaluates under PhysicalEvidenceRulesLimits.defaults().
     */
    public PhysicalEvidenceRulesResult evaluate(
            PhysicalStructurePlan plan,
            PreparedPhysicalEvidenceDemand demand,
            CapturedPhysicalEvidenceSnapshot snapshot
    ) {
        return evaluate(plan, demand, snapshot, PhysicalEvidenceRulesLimits.defaults());
    }

    /**
     * Rule failures never escape as exceptions: Abort and ArithmeticException become Rejected
     * results. Null arguments throw NullPointerException before any receipt exists.
     */
    public PhysicalEvidenceRulesResult evaluate(
            PhysicalStructurePlan plan,
            PreparedPhysicalEvidenceDemand demand,
            CapturedPhysicalEvidenceSnapshot snapshot,
            PhysicalEvidenceRulesLimits limits
    ) {
        Objects.requireNonNull(plan, "plan");
        Objects.requireNonNull(demand, "demand");
        Objects.requireNonNull(snapshot, "snapshot");
        Objects.requireNonNull(limits, "limits");
        // Built before the try block so that reject always has a receipt to freeze. Its
        // constructor reads roots from all three inputs, so an exception thrown there is not
        // caught below.
        MutableReceipt receipt = new MutableReceipt(plan, demand, snapshot, limits);
        // Taken before any check runs and compared again at the end, so inputs whose reported
        // roots or counts differ after the walk are rejected as UNSTABLE_INPUT.
        InputState inputState = InputState.capture(plan, demand, snapshot);
        try {
            requireIdentity(plan, demand, snapshot);
            requirePlanRoots(plan, demand);
            requireDemandRoots(plan, demand, snapshot);
            requireSnapshotRoots(demand, snapshot);
            // Budgets are enforced before any loop runs, so oversized inputs are rejected without
            // iterating them.
            preflightLimits(plan, demand, limits);
            // This confirms that list sizes agree with the declared counts, which the loops below
            // rely on to cover exactly the declared totals.
            requireStableShape(plan, demand, snapshot);
            examinePlanWrites(plan, demand, snapshot, limits, receipt);
            // Must come before evaluateCells, which looks up each column's accumulator in this map
            // and fails with MISSING_DEMAND_CELL if the chunk is absent.
            TreeMap<ChunkAddress, ChunkAccumulator> accumulators =
                indexChunks(demand, snapshot, limits, receipt);
            evaluateCells(demand, snapshot, accumulators, limits, receipt);
            ArrayList<EvaluatedPhysicalEvidenceChunk> evaluatedChunks =
                new ArrayList<>(accumulators.size());
            // TreeMap iteration follows ChunkAddress order, not demand slice order, so the
            // evaluated chunk list and its index root are deterministic.
            for (ChunkAccumulator accumulator : accumulators.values()) {
                evaluatedChunks.add(accumulator.finish());
                receipt.chunksEvaluated++;
            }
            // Every counter must equal the total the inputs declared. Example: a demand of 3
            // chunks, 10 columns and 40 cells must end with chunksExamined and chunksEvaluated at
            // 3, columnsExamined at 10, and cellsExamined and cellsEvaluated at 40.
            if (receipt.planWritesExamined != plan.totalWrites()
                    || receipt.chunksExamined != demand.chunkCount()
                    || receipt.columnsExamined != demand.columnCount()
                    || receipt.cellsExamined != demand.uniqueCellCount()
                    || receipt.cellsEvaluated != demand.uniqueCellCount()
                    || receipt.purposeAssignmentsExamined != demand.purposeAssignmentCount()
                    || receipt.chunksEvaluated != demand.chunkCount()
                    || !inputState.equals(InputState.capture(plan, demand, snapshot))) {
                throw abort(PhysicalEvidenceRulesFailure.UNSTABLE_INPUT,
                    "physical evidence inputs changed during evaluation");
            }
            String evaluatedChunkIndexRoot =
                EvaluatedPhysicalEvidenceRules.chunkIndexRoot(evaluatedChunks);
            PhysicalEvidenceRulesReceipt completeReceipt =
                receipt.freeze(PhysicalEvidenceRulesFailure.NONE,
                    evaluatedChunkIndexRoot);
            // The receipt is frozen with failure NONE only after every check above has passed.
            EvaluatedPhysicalEvidenceRules evaluated =
                EvaluatedPhysicalEvidenceRules.issue(ISSUE_PROOF,
                    plan, demand, snapshot, limits, completeReceipt, evaluatedChunks);
            return new PhysicalEvidenceRulesResult.Accepted(evaluated);
        } catch (Abort abortException) {
            return reject(abortException.failure, abortException.getMessage(), receipt);
        } catch (ArithmeticException ignored) {
            return reject(PhysicalEvidenceRulesFailure.COORDINATE_OVERFLOW,
                "physical evidence rule arithmetic", receipt);
        }
    }

    /**
     * Relies on demand.issuedFor(plan) and snapshot.issuedFor(demand) to tie the three objects
     * into one chain before any of their roots are compared.
     */
    private static void requireIdentity(
            PhysicalStructurePlan plan,
            PreparedPhysicalEvidenceDemand demand,
            CapturedPhysicalEvidenceSnapshot snapshot
    ) {
        if (!demand.issuedFor(plan) || !snapshot.issuedFor(demand)) {
            throw abort(PhysicalEvidenceRulesFailure.OBJECT_IDENTITY_MISMATCH,
                "plan/demand/snapshot object chain");
        }
    }

    /**
     * The demand's own receipt must record the plan's route revision, chunk count and claim count.
     * Every root the demand copied from the plan must equal the plan's current value.
     */
    private static void requirePlanRoots(
            PhysicalStructurePlan plan,
            PreparedPhysicalEvidenceDemand demand
    ) {
        PhysicalEvidenceDemandReceipt receipt = demand.receipt();
        boolean matches = receipt.routeRevision() == plan.routeRevision()
            && receipt.planChunksSubmitted() == plan.chunkCount()
            && receipt.planClaimsSubmitted() == plan.totalWrites()
            && demand.physicalPlanRootSha256().equals(plan.rootSha256())
            && receipt.physicalReceiptRootSha256()
                .equals(plan.receipt().receiptRootSha256())
            && receipt.physicalChunkIndexRootSha256()
                .equals(plan.chunkIndexRootSha256())
            && demand.graphRootSha256().equals(plan.graphRootSha256())
            && demand.engineeringRootSha256().equals(plan.engineeringRootSha256())
            && demand.geometryBindingRootSha256()
                .equals(plan.geometryBindingRootSha256())
            && demand.manifestSetRootSha256().equals(plan.manifestSetRootSha256())
            && demand.routeSurfaceRootSha256().equals(plan.routeSurfaceRootSha256())
            && demand.routeHeightProfileRootSha256()
                .equals(plan.routeHeightProfileRootSha256())
            && demand.geometryPolicyRootSha256()
                .equals(plan.geometryPolicyRootSha256())
            && demand.physicalLimitsRootSha256()
                .equals(plan.limitsRootSha256());
        if (!matches) {
            throw abort(PhysicalEvidenceRulesFailure.PLAN_ROOT_MISMATCH,
                "physical plan to evidence demand roots");
        }
    }

    /**
     * The snapshot must carry the demand's roots and receipt root, and must match the same
     * evidence policy and limits roots. It is also compared directly against the plan root, not
     * only through the demand.
     */
    private static void requireDemandRoots(
            PhysicalStructurePlan plan,
            PreparedPhysicalEvidenceDemand demand,
            CapturedPhysicalEvidenceSnapshot snapshot
    ) {
        PhysicalEvidenceSnapshotReceipt receipt = snapshot.receipt();
        boolean matches = receipt.routeRevision() == plan.routeRevision()
            && snapshot.demandRootSha256().equals(demand.rootSha256())
            && receipt.demandReceiptRootSha256()
                .equals(demand.receipt().rootSha256())
            && receipt.demandColumnIndexRootSha256()
                .equals(demand.columnIndexRootSha256())
            && receipt.demandChunkIndexRootSha256()
                .equals(demand.chunkIndexRootSha256())
            && snapshot.physicalPlanRootSha256().equals(plan.rootSha256())
            && receipt.evidencePolicyRootSha256()
                .equals(demand.evidencePolicyRootSha256())
            && receipt.evidenceLimitsRootSha256()
                .equals(demand.evidenceLimitsRootSha256());
        if (!matches) {
            throw abort(PhysicalEvidenceRulesFailure.DEMAND_ROOT_MISMATCH,
                "evidence demand to snapshot roots");
        }
    }

    /**
     * The capture must have finished with outcome NONE. The submitted counts in the snapshot
     * receipt must equal the demand's counts, its captured counts must equal the snapshot's own
     * counts, and its source root must match the source descriptor.
     */
    private static void requireSnapshotRoots(
            PreparedPhysicalEvidenceDemand demand,
            CapturedPhysicalEvidenceSnapshot snapshot
    ) {
        PhysicalEvidenceSnapshotReceipt receipt = snapshot.receipt();
        boolean matches = receipt.outcome() == PhysicalEvidenceSnapshotFailure.NONE
            && receipt.demandChunksSubmitted() == demand.chunkCount()
            && receipt.demandColumnsSubmitted() == demand.columnCount()
            && receipt.demandedCellsSubmitted()
                == demand.uniqueCellCount()
            && receipt.chunksCaptured() == snapshot.chunkCount()
            && receipt.columnsCaptured() == snapshot.columnCount()
            && receipt.cellsCaptured() == snapshot.cellCount()
            && receipt.sourceDescriptorRootSha256()
                .equals(snapshot.sourceDescriptor().rootSha256());
        if (!matches) {
            throw abort(PhysicalEvidenceRulesFailure.SNAPSHOT_ROOT_MISMATCH,
                "captured snapshot roots or counts");
        }
    }

    /**
     * Compares list sizes with declared counts, and snapshot counts with demand counts. Any
     * mismatch means later loops would not cover exactly the declared totals.
     */
    private static void requireStableShape(
            PhysicalStructurePlan plan,
            PreparedPhysicalEvidenceDemand demand,
            CapturedPhysicalEvidenceSnapshot snapshot
    ) {
        if (plan.slices().size() != plan.chunkCount()
                || demand.slices().size() != demand.chunkCount()
                || demand.columns().size() != demand.columnCount()
                || snapshot.slices().size() != snapshot.chunkCount()
                || snapshot.columns().size() != snapshot.columnCount()
                || snapshot.chunkCount() != demand.chunkCount()
                || snapshot.columnCount() != demand.columnCount()
                || snapshot.cellCount() != demand.uniqueCellCount()) {
            throw abort(PhysicalEvidenceRulesFailure.UNSTABLE_INPUT,
                "physical evidence input shape");
        }
    }

    /**
     * Each total is checked against its own cap first, then the sum is checked against maxWork.
     * Example: 100 writes, 2 chunks, 8 columns, 50 cells and 120 purpose assignments give
     * requiredWork 280. This equals the work later charged through addWork, provided the per-cell
     * purpose counts sum to purposeAssignmentCount.
     */
    private static void preflightLimits(
            PhysicalStructurePlan plan,
            PreparedPhysicalEvidenceDemand demand,
            PhysicalEvidenceRulesLimits limits
    ) {
        if (plan.totalWrites() > limits.maxPlanWrites()) {
            throw abort(PhysicalEvidenceRulesFailure.PLAN_WRITE_BUDGET_EXCEEDED,
                "physical plan writes");
        }
        if (demand.chunkCount() > limits.maxChunks()) {
            throw abort(PhysicalEvidenceRulesFailure.CHUNK_BUDGET_EXCEEDED,
                "evidence chunks");
        }
        if (demand.columnCount() > limits.maxColumns()) {
            throw abort(PhysicalEvidenceRulesFailure.COLUMN_BUDGET_EXCEEDED,
                "evidence columns");
        }
        if (demand.uniqueCellCount() > limits.maxCells()) {
            throw abort(PhysicalEvidenceRulesFailure.CELL_BUDGET_EXCEEDED,
                "evidence cells");
        }
        if (demand.purposeAssignmentCount() > limits.maxPurposeAssignments()) {
            throw abort(
                PhysicalEvidenceRulesFailure.PURPOSE_ASSIGNMENT_BUDGET_EXCEEDED,
                "evidence purpose assignments");
        }
        long requiredWork = Math.addExact(
            Math.addExact(plan.totalWrites(), demand.chunkCount()),
            Math.addExact(
                Math.addExact(demand.columnCount(), demand.uniqueCellCount()),
                demand.purposeAssignmentCount()));
        if (requiredWork > limits.maxWork()) {
            throw abort(PhysicalEvidenceRulesFailure.WORK_BUDGET_EXCEEDED,
                "complete evidence rule evaluation");
        }
    }

    /**
     * For each plan claim: the write must lie in the claim's chunk, the demand must hold a cell
     * there with both write purposes, and the captured cell's purpose list must equal the demanded
     * one. Bridge roles other than piers must not sit in fluid, and a bank foundation must also be
     * demanded as BRIDGE_UNDERDECK.
     */
    private static void examinePlanWrites(
            PhysicalStructurePlan plan,
            PreparedPhysicalEvidenceDemand demand,
            CapturedPhysicalEvidenceSnapshot snapshot,
            PhysicalEvidenceRulesLimits limits,
            MutableReceipt receipt
    ) {
        // Counts slice iterations so that the end of the walk can confirm that plan.slices()
        // yielded exactly chunkCount entries.
        int examinedChunks = 0;
        for (PhysicalStructureChunk chunkPlan : plan.slices()) {
            examinedChunks = Math.addExact(examinedChunks, 1);
            // Each claim is read through claim.write(), so claims and writes must be the same
            // size.
            if (chunkPlan.claims().size() != chunkPlan.writes().size()) {
                throw abort(PhysicalEvidenceRulesFailure.UNSTABLE_INPUT,
                    "physical plan chunk claims");
            }
            for (PhysicalStructureClaim claim : chunkPlan.claims()) {
                addWork(1, limits, receipt);
                PreparedBlockWrite write = claim.write();
                // Recomputes the chunk from the block x and z and requires that it equals the
                // slice's chunk key.
                if (!chunkPlan.chunk().equals(ChunkKey.containing(write.x(), write.z()))) {
                    throw abort(PhysicalEvidenceRulesFailure.UNSTABLE_INPUT,
                        "physical write destination chunk");
                }
                List<PhysicalEvidencePurpose> required = demand.purposesAt(
                    chunkPlan.dimension(), write.x(), write.y(), write.z());
                // An empty list means the demand has no cell at this coordinate.
                if (required.isEmpty()) {
                    throw abort(PhysicalEvidenceRulesFailure.MISSING_DEMAND_CELL,
                        coordinate(chunkPlan.dimension(), write.x(), write.y(), write.z()));
                }
                if (!required.contains(PhysicalEvidencePurpose.WRITE_STATE)
                        || !required.contains(PhysicalEvidencePurpose.WRITE_PROTECTION)) {
                    throw abort(PhysicalEvidenceRulesFailure.MISSING_WRITE_PURPOSE,
                        coordinate(chunkPlan.dimension(), write.x(), write.y(), write.z()));
                }
                CapturedPhysicalEvidenceCell cell = snapshot.cell(
                        chunkPlan.dimension(), write.x(), write.y(), write.z())
                    .orElseThrow(() -> abort(
                        PhysicalEvidenceRulesFailure.MISSING_SNAPSHOT_CELL,
                        coordinate(chunkPlan.dimension(), write.x(), write.y(), write.z())));
                // List.equals is order-sensitive, so the captured purposes must match the demanded
                // purposes element by element, in the same order.
                if (!cell.purposes().equals(required)) {
                    throw abort(PhysicalEvidenceRulesFailure.PURPOSE_SET_MISMATCH,
                        coordinate(chunkPlan.dimension(), write.x(), write.y(), write.z()));
                }
                // Only roles for which isBridgeNonPierRole returns true are checked here. Fluid
                // NONE and UNKNOWN pass this test, while WATER, LAVA and OTHER are rejected.
                if (isBridgeNonPierRole(claim.role())
                        && cell.facts().fluid() != PhysicalEvidenceCellFacts.Fluid.NONE
                        && cell.facts().fluid() != PhysicalEvidenceCellFacts.Fluid.UNKNOWN) {
                    throw abort(PhysicalEvidenceRulesFailure.UNSAFE_FLUID,
                        claim.role().name() + "@"
                            + coordinate(chunkPlan.dimension(), write.x(), write.y(), write.z()));
                }
                if (claim.role() == PhysicalStructureRole.BRIDGE_BANK_FOUNDATION
                        && !required.contains(PhysicalEvidencePurpose.BRIDGE_UNDERDECK)) {
                    throw abort(PhysicalEvidenceRulesFailure.MISSING_WRITE_PURPOSE,
                        "mixed bridge bank column@"
                            + coordinate(chunkPlan.dimension(), write.x(), write.y(), write.z()));
                }
                // Only claims that pass every check are counted. The final check in evaluate
                // requires that this count equals plan.totalWrites().
                receipt.planWritesExamined++;
            }
        }
        if (examinedChunks != plan.chunkCount()) {
            throw abort(PhysicalEvidenceRulesFailure.UNSTABLE_INPUT,
                "physical plan chunk iteration");
        }
    }

    /**
     * Pairs each demand chunk with the snapshot's chunk for the same dimension and key, after
     * checking that their cell counts agree. A second demand chunk with an address already in the
     * map is rejected. A missing captured chunk is reported as MISSING_SNAPSHOT_CELL.
     */
    private static TreeMap<ChunkAddress, ChunkAccumulator> indexChunks(
            PreparedPhysicalEvidenceDemand demand,
            CapturedPhysicalEvidenceSnapshot snapshot,
            PhysicalEvidenceRulesLimits limits,
            MutableReceipt receipt
    ) {
        TreeMap<ChunkAddress, ChunkAccumulator> result = new TreeMap<>();
        for (PhysicalEvidenceChunk chunk : demand.slices()) {
            addWork(1, limits, receipt);
            CapturedPhysicalEvidenceChunk captured = snapshot.slice(
                    chunk.dimension(), chunk.chunk())
                .orElseThrow(() -> abort(
                    PhysicalEvidenceRulesFailure.MISSING_SNAPSHOT_CELL,
                    chunk.dimension() + "/" + chunk.chunk()));
            if (chunk.uniqueCells() != captured.cellCount()) {
                throw abort(PhysicalEvidenceRulesFailure.SNAPSHOT_ROOT_MISMATCH,
                    "chunk cell count");
            }
            // putIfAbsent returns the previous value, so a non-null result means this address was
            // already indexed.
            if (result.putIfAbsent(new ChunkAddress(chunk.dimension(), chunk.chunk()),
                    new ChunkAccumulator(chunk, captured)) != null) {
                throw abort(PhysicalEvidenceRulesFailure.UNSTABLE_INPUT,
                    "duplicate evidence chunk");
            }
            receipt.chunksExamined++;
        }
        return result;
    }

    /**
     * Walks every demand column and every y in its intervals. Each cell's purposes must equal the
     * interval's purposes. The cell must then pass the general fact rules, and each of its
     * purposes must pass purposeAllows. The cell is then folded into its chunk's accumulator.
     */
    private static void evaluateCells(
            PreparedPhysicalEvidenceDemand demand,
            CapturedPhysicalEvidenceSnapshot snapshot,
            TreeMap<ChunkAddress, ChunkAccumulator> accumulators,
            PhysicalEvidenceRulesLimits limits,
            MutableReceipt receipt
    ) {
        for (PhysicalEvidenceColumn column : demand.columns()) {
            addWork(1, limits, receipt);
            CapturedPhysicalEvidenceColumn capturedColumn = snapshot.column(
                    column.dimension(), column.x(), column.z())
                .orElseThrow(() -> abort(
                    PhysicalEvidenceRulesFailure.MISSING_SNAPSHOT_CELL,
                    column.dimension() + "/" + column.x() + "/" + column.z()));
            // The captured column must hold as many cells as the demand column declares, before
            // any interval is walked.
            if (column.uniqueCells() != capturedColumn.cellCount()) {
                throw abort(PhysicalEvidenceRulesFailure.SNAPSHOT_ROOT_MISMATCH,
                    "column cell count");
            }
            ChunkAccumulator accumulator = accumulators.get(
                new ChunkAddress(column.dimension(), column.chunk()));
            if (accumulator == null) {
                throw abort(PhysicalEvidenceRulesFailure.MISSING_DEMAND_CELL,
                    "column has no demand chunk");
            }
            int columnCells = 0;
            for (PhysicalEvidenceInterval interval : column.intervals()) {
                // Intervals are half-open. Example: minYInclusive 60 and maxYExclusive 63 visit y
                // = 60, 61 and 62. toIntExact throws for a y outside int range, which evaluate
                // reports as COORDINATE_OVERFLOW.
                for (long yLong = interval.minYInclusive();
                        yLong < interval.maxYExclusive(); yLong++) {
                    int y = Math.toIntExact(yLong);
                    CapturedPhysicalEvidenceCell cell = capturedColumn.cell(y)
                        .orElseThrow(() -> abort(
                            PhysicalEvidenceRulesFailure.MISSING_SNAPSHOT_CELL,
                            coordinate(column.dimension(), column.x(), y, column.z())));
                    if (!cell.purposes().equals(interval.purposes())) {
                        throw abort(PhysicalEvidenceRulesFailure.PURPOSE_SET_MISMATCH,
                            coordinate(column.dimension(), column.x(), y, column.z()));
                    }
                    // Charges one unit for the cell plus one per purpose. Example: a cell with
                    // WRITE_STATE and WRITE_PROTECTION costs 3.
                    addWork(Math.addExact(1L, cell.purposes().size()), limits, receipt);
                    // General fact rules run first, so a cell that breaks both a general rule and
                    // a purpose rule is reported with the general failure.
                    evaluateFacts(cell);
                    for (PhysicalEvidencePurpose purpose : cell.purposes()) {
                        if (!purposeAllows(purpose, cell.facts())) {
                            throw abort(PhysicalEvidenceRulesFailure.UNSAFE_PURPOSE_STATE,
                                purpose.name() + "@"
                                    + coordinate(cell.dimension(), cell.x(), cell.y(), cell.z()));
                        }
                        receipt.purposeAssignmentsExamined += 1L;
                    }
                    // The accumulator rejects a cell whose dimension or chunk differs from its
                    // own, so cells cannot be filed under the wrong chunk.
                    accumulator.add(cell);
                    receipt.cellsExamined++;
                    receipt.cellsEvaluated++;
                    columnCells++;
                }
            }
            // The interval lengths must add up to the column's declared unique cell count.
            // Example: intervals of 3 and 2 cells need uniqueCells 5.
            if (columnCells != column.uniqueCells()) {
                throw abort(PhysicalEvidenceRulesFailure.UNSTABLE_INPUT,
                    "evidence column interval count");
            }
            receipt.columnsExamined++;
        }
    }

    /**
     * Rules that apply to every cell regardless of purpose. The checks run in a fixed order, so
     * the first rule broken sets the reported failure; a protected cell that also has a block
     * entity is reported as PROTECTED_CELL.
     */
    private static void evaluateFacts(CapturedPhysicalEvidenceCell cell) {
        PhysicalEvidenceCellFacts facts = cell.facts();
        if (!facts.completelyKnown()) {
            throw abort(PhysicalEvidenceRulesFailure.UNKNOWN_FACT,
                coordinate(cell.dimension(), cell.x(), cell.y(), cell.z()));
        }
        if (facts.protection() != PhysicalEvidenceCellFacts.Protection.NONE) {
            throw abort(PhysicalEvidenceRulesFailure.PROTECTED_CELL,
                coordinate(cell.dimension(), cell.x(), cell.y(), cell.z()));
        }
        if (facts.foreignStructure() != PhysicalEvidenceCellFacts.Presence.ABSENT) {
            throw abort(PhysicalEvidenceRulesFailure.FOREIGN_STRUCTURE_PRESENT,
                coordinate(cell.dimension(), cell.x(), cell.y(), cell.z()));
        }
        if (facts.blockEntity() != PhysicalEvidenceCellFacts.Presence.ABSENT) {
            throw abort(PhysicalEvidenceRulesFailure.BLOCK_ENTITY_PRESENT,
                coordinate(cell.dimension(), cell.x(), cell.y(), cell.z()));
        }
        if (facts.substrate() == PhysicalEvidenceCellFacts.Substrate.FALLING
                || facts.substrate() == PhysicalEvidenceCellFacts.Substrate.UNSUITABLE) {
            throw abort(PhysicalEvidenceRulesFailure.UNSAFE_SUBSTRATE,
                coordinate(cell.dimension(), cell.x(), cell.y(), cell.z()));
        }
        if (facts.collision() == PhysicalEvidenceCellFacts.Collision.DYNAMIC) {
            throw abort(PhysicalEvidenceRulesFailure.DYNAMIC_COLLISION,
                coordinate(cell.dimension(), cell.x(), cell.y(), cell.z()));
        }
        // Lava is tolerated only when TUNNEL_FLUID_HALO is the cell's sole purpose. Example:
        // purposes TUNNEL_FLUID_HALO and TUNNEL_COVER on a LAVA cell give UNSAFE_FLUID.
        boolean tunnelFluidHaloLava = facts.fluid() == PhysicalEvidenceCellFacts.Fluid.LAVA
            && cell.purposes().size() == 1
            && cell.purposes().contains(PhysicalEvidencePurpose.TUNNEL_FLUID_HALO);
        if (facts.fluid() == PhysicalEvidenceCellFacts.Fluid.OTHER
                || (facts.fluid() == PhysicalEvidenceCellFacts.Fluid.LAVA && !tunnelFluidHaloLava)) {
            throw abort(PhysicalEvidenceRulesFailure.UNSAFE_FLUID,
                coordinate(cell.dimension(), cell.x(), cell.y(), cell.z()));
        }
        // AIR must have no collision, and BEARING must have full-cube collision. Other
        // combinations with these substrates are rejected as contradictory.
        if ((facts.substrate() == PhysicalEvidenceCellFacts.Substrate.AIR
                    && facts.collision() != PhysicalEvidenceCellFacts.Collision.NONE)
                || (facts.substrate() == PhysicalEvidenceCellFacts.Substrate.BEARING
                    && facts.collision() != PhysicalEvidenceCellFacts.Collision.FULL_CUBE)) {
            throw abort(PhysicalEvidenceRulesFailure.CONTRADICTORY_FACTS,
                coordinate(cell.dimension(), cell.x(), cell.y(), cell.z()));
        }
    }

    /**
     * The switch expression over the enum has no default, so it must list every purpose to
     * compile; a newly added purpose has to be given a rule here.
     */
    private static boolean purposeAllows(
            PhysicalEvidencePurpose purpose,
            PhysicalEvidenceCellFacts facts
    ) {
        return switch (purpose) {
            case BRIDGE_CLEARANCE, TUNNEL_PORTAL_ACCESS_CLEARANCE -> dryAir(facts);
            // Allows open air or water, but only with no collision.
            case BRIDGE_FLOW -> facts.collision() == PhysicalEvidenceCellFacts.Collision.NONE
                && (facts.substrate() == PhysicalEvidenceCellFacts.Substrate.AIR
                    || facts.fluid() == PhysicalEvidenceCellFacts.Fluid.WATER);
            case BRIDGE_UNDERDECK, PIER_COLUMN -> safePierColumn(facts);
            case BRIDGE_ABUTMENT_BEARING, PIER_BEARING, TUNNEL_FOUNDATION,
                 TUNNEL_SIDE_MASS, TUNNEL_COVER, TUNNEL_PORTAL_ACCESS_FOUNDATION,
                 TUNNEL_PORTAL_ACCESS_SURFACE -> dryBearing(facts);
            // Accepts either a dry bearing cell or a dry air cell.
            case CONSTRUCTION_FOUNDATION_FILL -> dryBearing(facts) || dryAir(facts);
            case WRITE_STATE -> safeReplaceableState(facts);
            case WRITE_PROTECTION ->
                facts.protection() == PhysicalEvidenceCellFacts.Protection.NONE;
            // OTHER fluid has already been rejected by the general rules. Here, UNKNOWN or any
            // other value outside NONE, WATER and LAVA is refused.
            case TUNNEL_FLUID_HALO ->
                facts.fluid() == PhysicalEvidenceCellFacts.Fluid.NONE
                    || facts.fluid() == PhysicalEvidenceCellFacts.Fluid.WATER
                    || facts.fluid() == PhysicalEvidenceCellFacts.Fluid.LAVA;
        };
    }

    /**
     * Checks whether the given cell facts allow the purpose, applying the same
     * fail-closed fact rules as the evaluator to a single purpose.
     */
    public static boolean currentFactsAllow(
            PhysicalEvidencePurpose purpose,
            PhysicalEvidenceCellFacts facts
    ) {
        // Repeats the evaluateFacts checks as a boolean and returns false on null instead of
        // throwing. The lava exemption depends on the single purpose passed in, not on a cell's
        // whole purpose list. Example: LAVA facts with TUNNEL_FLUID_HALO pass this gate, and
        // purposeAllows then accepts them.
        if (purpose == null || facts == null
                || !facts.completelyKnown()
                || facts.protection() != PhysicalEvidenceCellFacts.Protection.NONE
                || facts.foreignStructure()
                    != PhysicalEvidenceCellFacts.Presence.ABSENT
                || facts.blockEntity() != PhysicalEvidenceCellFacts.Presence.ABSENT
                || facts.substrate() == PhysicalEvidenceCellFacts.Substrate.FALLING
                || facts.substrate() == PhysicalEvidenceCellFacts.Substrate.UNSUITABLE
                || facts.collision()
                    == PhysicalEvidenceCellFacts.Collision.DYNAMIC
                || (facts.fluid() == PhysicalEvidenceCellFacts.Fluid.LAVA
                    && purpose != PhysicalEvidencePurpose.TUNNEL_FLUID_HALO)
                || facts.fluid() == PhysicalEvidenceCellFacts.Fluid.OTHER
                || (facts.substrate() == PhysicalEvidenceCellFacts.Substrate.AIR
                    && facts.collision() != PhysicalEvidenceCellFacts.Collision.NONE)
                || (facts.substrate() == PhysicalEvidenceCellFacts.Substrate.BEARING
                    && facts.collision() != PhysicalEvidenceCellFacts.Collision.FULL_CUBE)) {
            return false;
        }
        return purposeAllows(purpose, facts);
    }

    /**
     * The substrate must be AIR, SOLID or BEARING, and the collision NONE, FULL_CUBE or PARTIAL.
     * Water is accepted only with no collision; otherwise the cell must be dry. Example: SOLID,
     * PARTIAL and no fluid pass, while SOLID, FULL_CUBE and WATER fail.
     */
    private static boolean safeReplaceableState(PhysicalEvidenceCellFacts facts) {
        boolean airCompatible = facts.substrate() == PhysicalEvidenceCellFacts.Substrate.AIR
            || facts.substrate() == PhysicalEvidenceCellFacts.Substrate.SOLID
            || facts.substrate() == PhysicalEvidenceCellFacts.Substrate.BEARING;
        boolean collisionSatisfiedByWrite = facts.collision() == PhysicalEvidenceCellFacts.Collision.NONE
            || facts.collision() == PhysicalEvidenceCellFacts.Collision.FULL_CUBE
            || facts.collision() == PhysicalEvidenceCellFacts.Collision.PARTIAL;
        if (!airCompatible || !collisionSatisfiedByWrite) {
            return false;
        }
        if (facts.fluid() == PhysicalEvidenceCellFacts.Fluid.WATER) {
            return facts.collision() == PhysicalEvidenceCellFacts.Collision.NONE;
        }
        return facts.fluid() == PhysicalEvidenceCellFacts.Fluid.NONE;
    }

    /**
     * SOLID also counts as bearing here, provided the cell is dry and full-cube.
     */
    private static boolean dryBearing(PhysicalEvidenceCellFacts facts) {
        return (facts.substrate() == PhysicalEvidenceCellFacts.Substrate.BEARING
                || facts.substrate() == PhysicalEvidenceCellFacts.Substrate.SOLID)
            && facts.fluid() == PhysicalEvidenceCellFacts.Fluid.NONE
            && facts.collision() == PhysicalEvidenceCellFacts.Collision.FULL_CUBE;
    }

    /**
     * Requires air with no fluid and no collision.
     */
    private static boolean dryAir(PhysicalEvidenceCellFacts facts) {
        return facts.substrate() == PhysicalEvidenceCellFacts.Substrate.AIR
            && facts.fluid() == PhysicalEvidenceCellFacts.Fluid.NONE
            && facts.collision() == PhysicalEvidenceCellFacts.Collision.NONE;
    }

    /**
     * A water cell passes when it has no collision and its substrate is neither FALLING nor
     * UNSUITABLE. A dry cell needs an AIR, SOLID or BEARING substrate and a NONE, FULL_CUBE or
     * PARTIAL collision. Any other fluid fails.
     */
    private static boolean safePierColumn(PhysicalEvidenceCellFacts facts) {
        if (facts.fluid() == PhysicalEvidenceCellFacts.Fluid.WATER) {
            return facts.collision() == PhysicalEvidenceCellFacts.Collision.NONE
                && facts.substrate() != PhysicalEvidenceCellFacts.Substrate.FALLING
                && facts.substrate() != PhysicalEvidenceCellFacts.Substrate.UNSUITABLE;
        }
        return facts.fluid() == PhysicalEvidenceCellFacts.Fluid.NONE
            && (facts.substrate() == PhysicalEvidenceCellFacts.Substrate.AIR
                || facts.substrate() == PhysicalEvidenceCellFacts.Substrate.SOLID
                || facts.substrate() == PhysicalEvidenceCellFacts.Substrate.BEARING)
            && (facts.collision() == PhysicalEvidenceCellFacts.Collision.NONE
                || facts.collision() == PhysicalEvidenceCellFacts.Collision.FULL_CUBE
                || facts.collision() == PhysicalEvidenceCellFacts.Collision.PARTIAL);
    }

    /**
     * Exhaustive switch over the roles: a new role will not compile until it is classified here.
     * Only the roles returning true get the fluid check in examinePlanWrites.
     */
    private static boolean isBridgeNonPierRole(PhysicalStructureRole role) {
        return switch (role) {
            case BRIDGE_DECK, BRIDGE_WALKWAY, BRIDGE_RAIL_BASE, BRIDGE_RAIL,
                 BRIDGE_ABUTMENT, BRIDGE_SLAB_SUPPORT, BRIDGE_BANK_CUT -> true;
            case BRIDGE_PIER_FOUNDATION, BRIDGE_PIER_SHAFT, BRIDGE_PIER_CAP,
                 BRIDGE_BANK_FOUNDATION, TUNNEL_FLOOR, TUNNEL_INTERIOR,
                 TUNNEL_SIDE_LINING, TUNNEL_ROOF_LINING, TUNNEL_PORTAL_RING,
                 TUNNEL_LIGHT, TUNNEL_BOX_FOUNDATION, TUNNEL_BOX_PORTAL_RING,
                 TUNNEL_FORE_FIELD_FOUNDATION, TUNNEL_FORE_FIELD_SHELL,
                 CONSTRUCTION_FOUNDATION, CONSTRUCTION_BARRIER, CONSTRUCTION_SIGN,
                 CONSTRUCTION_LIGHT, CONSTRUCTION_PYLON, CONSTRUCTION_CEMENT_BAGS -> false;
        };
    }

    private static void addWork(
            long amount,
            PhysicalEvidenceRulesLimits limits,
            MutableReceipt receipt
    ) {
        // Compares with maxWork() minus amount instead of adding first. Example: maxWork 280,
        // workOperations 278 and amount 3 give 278 > 277, so the step is rejected.
        if (amount < 0L || receipt.workOperations > limits.maxWork() - amount) {
            throw abort(PhysicalEvidenceRulesFailure.WORK_BUDGET_EXCEEDED,
                "physical evidence rule work");
        }
        receipt.workOperations += amount;
    }

    /**
     * The unissued root hashes the rule version, the three input roots and the failure name, so
     * different failures for the same inputs give different roots. The frozen receipt keeps the
     * counters reached before the failure. A null message becomes an empty string.
     */
    private static PhysicalEvidenceRulesResult.Rejected reject(
            PhysicalEvidenceRulesFailure failure,
            String message,
            MutableReceipt receipt
    ) {
        String unissuedRoot = new CanonicalSha256(
                "dtc-road-network:unissued-physical-evidence-rules-index:v1")
            .put((long) RULE_VERSION)
            .put(receipt.physicalPlanRoot)
            .put(receipt.demandRoot)
            .put(receipt.snapshotRoot)
            .put(failure.name())
            .finish();
        PhysicalEvidenceRulesReceipt rejectedReceipt =
            receipt.freeze(failure, unissuedRoot);
        return new PhysicalEvidenceRulesResult.Rejected(
            failure, Objects.requireNonNullElse(message, ""), rejectedReceipt);
    }

    /**
     * Returns the exception instead of throwing it, so call sites can write throw abort(...) and
     * can also use it in orElseThrow suppliers.
     */
    private static Abort abort(PhysicalEvidenceRulesFailure failure, String message) {
        return new Abort(failure, message);
    }

    /**
     * TreeMap key that orders by dimension string first and then by ChunkKey order.
     */
    private record ChunkAddress(
            String dimension,
            ChunkKey chunk
    ) implements Comparable<ChunkAddress> {
        private ChunkAddress {
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(chunk, "chunk");
        }

        @Override
        public int compareTo(ChunkAddress other) {
            int byDimension = dimension.compareTo(other.dimension);
            return byDimension != 0 ? byDimension : chunk.compareTo(other.chunk);
        }
    }

    /**
     * Folds one chunk's cells into a running hash. Cells arrive in demand column order and then in
     * interval y order, so that order fixes the resulting digest.
     */
    private static final class ChunkAccumulator {
        private final PhysicalEvidenceChunk demand;
        private final CapturedPhysicalEvidenceChunk snapshot;
        private final CanonicalSha256 index;
        private int cellCount;
        private long purposeAssignments;

        private ChunkAccumulator(
                PhysicalEvidenceChunk demand,
                CapturedPhysicalEvidenceChunk snapshot
        ) {
            this.demand = Objects.requireNonNull(demand, "demand");
            this.snapshot = Objects.requireNonNull(snapshot, "snapshot");
            // Seeded with the rule version, the chunk identity, the demand and snapshot chunk
            // roots and the expected cell count before any cell is added.
            this.index = new CanonicalSha256(
                    "dtc-road-network:evaluated-physical-evidence-cell-index:v1")
                .put((long) RULE_VERSION)
                .put(demand.dimension())
                .put(demand.chunk().x())
                .put(demand.chunk().z())
                .put(demand.rootSha256())
                .put(snapshot.rootSha256())
                .put(demand.uniqueCells());
        }

        private void add(CapturedPhysicalEvidenceCell cell) {
            if (!cell.dimension().equals(demand.dimension())
                    || !cell.chunk().equals(demand.chunk())) {
                throw abort(PhysicalEvidenceRulesFailure.UNSTABLE_INPUT,
                    "captured cell outside evidence chunk");
            }
            // The fields go in as x, z and then y. The cell's purpose count is added before the
            // purpose names so that the name list cannot blur into the next field.
            CanonicalSha256 cellRoot = new CanonicalSha256(
                    "dtc-road-network:evaluated-physical-evidence-cell:v1")
                .put((long) RULE_VERSION)
                .put(cell.dimension())
                .put(cell.x())
                .put(cell.z())
                .put(cell.y())
                .put(cell.exactState().rootSha256())
                .put(cell.facts().rootSha256())
                .put(cell.purposes().size());
            for (PhysicalEvidencePurpose purpose : cell.purposes()) {
                cellRoot.put(purpose.name());
            }
            // The trailing true is added to each cell digest before it is folded into the chunk
            // index.
            index.put(cellRoot.put(true).finish());
            cellCount = Math.addExact(cellCount, 1);
            purposeAssignments = Math.addExact(
                purposeAssignments, cell.purposes().size());
        }

        private EvaluatedPhysicalEvidenceChunk finish() {
            // The number of cells added must equal the count declared by both the demand chunk and
            // the captured chunk; a shortfall means some cells were never routed here.
            if (cellCount != demand.uniqueCells() || cellCount != snapshot.cellCount()) {
                throw abort(PhysicalEvidenceRulesFailure.UNSTABLE_INPUT,
                    "evaluated chunk cell count");
            }
            return new EvaluatedPhysicalEvidenceChunk(
                demand.dimension(), demand.chunk(), demand.rootSha256(),
                snapshot.rootSha256(), cellCount, purposeAssignments,
                index.finish());
        }
    }

    /**
     * Record equality compares every component, so a change in any captured root or count between
     * the start and end of evaluate makes the two captures unequal.
     */
    private record InputState(
            String physicalPlanRoot,
            String physicalReceiptRoot,
            String physicalChunkRoot,
            int physicalChunks,
            int physicalWrites,
            String demandRoot,
            String demandReceiptRoot,
            String demandColumnRoot,
            String demandChunkRoot,
            int demandChunks,
            int demandColumns,
            int demandCells,
            long demandAssignments,
            String snapshotRoot,
            String snapshotReceiptRoot,
            String snapshotColumnRoot,
            String snapshotChunkRoot,
            String sourceRoot,
            int snapshotChunks,
            int snapshotColumns,
            int snapshotCells
    ) {
        private static InputState capture(
                PhysicalStructurePlan plan,
                PreparedPhysicalEvidenceDemand demand,
                CapturedPhysicalEvidenceSnapshot snapshot
        ) {
            return new InputState(
                plan.rootSha256(),
                plan.receipt().receiptRootSha256(),
                plan.chunkIndexRootSha256(),
                plan.chunkCount(),
                plan.totalWrites(),
                demand.rootSha256(),
                demand.receipt().rootSha256(),
                demand.columnIndexRootSha256(),
                demand.chunkIndexRootSha256(),
                demand.chunkCount(),
                demand.columnCount(),
                demand.uniqueCellCount(),
                demand.purposeAssignmentCount(),
                snapshot.rootSha256(),
                snapshot.receipt().rootSha256(),
                snapshot.columnIndexRootSha256(),
                snapshot.chunkIndexRootSha256(),
                snapshot.sourceDescriptor().rootSha256(),
                snapshot.chunkCount(),
                snapshot.columnCount(),
                snapshot.cellCount()
            );
        }
    }

    /**
     * Final fields are copied from the inputs once, at construction. The counters are advanced by
     * the evaluation steps, and freeze builds the immutable receipt from both.
     */
    private static final class MutableReceipt {
        private final long routeRevision;
        private final int planWritesSubmitted;
        private final int evidenceChunksSubmitted;
        private final int evidenceColumnsSubmitted;
        private final int evidenceCellsSubmitted;
        private final long purposeAssignmentsSubmitted;
        private final String physicalPlanRoot;
        private final String physicalReceiptRoot;
        private final String physicalChunkRoot;
        private final String demandRoot;
        private final String demandReceiptRoot;
        private final String demandColumnRoot;
        private final String demandChunkRoot;
        private final String snapshotRoot;
        private final String snapshotReceiptRoot;
        private final String snapshotColumnRoot;
        private final String snapshotChunkRoot;
        private final String sourceRoot;
        private final String evidencePolicyRoot;
        private final String evidenceLimitsRoot;
        private final String rulesLimitsRoot;
        /**
         * These counters start at zero and are checked against the declared totals at the end of
         * evaluate.
         */
        private int planWritesExamined;
        private int chunksExamined;
        private int columnsExamined;
        private int cellsExamined;
        private long purposeAssignmentsExamined;
        private int chunksEvaluated;
        private int cellsEvaluated;
        private long workOperations;

        private MutableReceipt(
                PhysicalStructurePlan plan,
                PreparedPhysicalEvidenceDemand demand,
                CapturedPhysicalEvidenceSnapshot snapshot,
                PhysicalEvidenceRulesLimits limits
        ) {
            routeRevision = plan.routeRevision();
            planWritesSubmitted = plan.totalWrites();
            evidenceChunksSubmitted = demand.chunkCount();
            evidenceColumnsSubmitted = demand.columnCount();
            evidenceCellsSubmitted = demand.uniqueCellCount();
            purposeAssignmentsSubmitted = demand.purposeAssignmentCount();
            physicalPlanRoot = plan.rootSha256();
            physicalReceiptRoot = plan.receipt().receiptRootSha256();
            physicalChunkRoot = plan.chunkIndexRootSha256();
            demandRoot = demand.rootSha256();
            demandReceiptRoot = demand.receipt().rootSha256();
            demandColumnRoot = demand.columnIndexRootSha256();
            demandChunkRoot = demand.chunkIndexRootSha256();
            snapshotRoot = snapshot.rootSha256();
            snapshotReceiptRoot = snapshot.receipt().rootSha256();
            snapshotColumnRoot = snapshot.columnIndexRootSha256();
            snapshotChunkRoot = snapshot.chunkIndexRootSha256();
            sourceRoot = snapshot.sourceDescriptor().rootSha256();
            evidencePolicyRoot = demand.evidencePolicyRootSha256();
            evidenceLimitsRoot = demand.evidenceLimitsRootSha256();
            rulesLimitsRoot = limits.rootSha256();
        }

        private PhysicalEvidenceRulesReceipt freeze(
                PhysicalEvidenceRulesFailure failure,
                String evaluatedChunkIndexRoot
        ) {
            return PhysicalEvidenceRulesReceipt.create(
                routeRevision,
                planWritesSubmitted,
                evidenceChunksSubmitted,
                evidenceColumnsSubmitted,
                evidenceCellsSubmitted,
                purposeAssignmentsSubmitted,
                planWritesExamined,
                chunksExamined,
                columnsExamined,
                cellsExamined,
                purposeAssignmentsExamined,
                chunksEvaluated,
                cellsEvaluated,
                workOperations,
                failure,
                physicalPlanRoot,
                physicalReceiptRoot,
                physicalChunkRoot,
                demandRoot,
                demandReceiptRoot,
                demandColumnRoot,
                demandChunkRoot,
                snapshotRoot,
                snapshotReceiptRoot,
                snapshotColumnRoot,
                snapshotChunkRoot,
                sourceRoot,
                evidencePolicyRoot,
                evidenceLimitsRoot,
                rulesLimitsRoot,
                evaluatedChunkIndexRoot
            );
        }
    }

    private static final class Abort extends RuntimeException {
        private final PhysicalEvidenceRulesFailure failure;

        private Abort(PhysicalEvidenceRulesFailure failure, String message) {
            // Suppression and stack-trace capture are disabled, so throwing this exception does
            // not record a stack trace.
            super(message, null, false, false);
            this.failure = Objects.requireNonNull(failure, "failure");
        }
    }

    /**
     * Formats a coordinate as dimension/x/y/z; for dimension d at x 10, y 64, z -3 it gives
     * d/10/64/-3.
     */
    private static String coordinate(String dimension, int x, int y, int z) {
        return dimension + "/" + x + "/" + y + "/" + z;
    }
}

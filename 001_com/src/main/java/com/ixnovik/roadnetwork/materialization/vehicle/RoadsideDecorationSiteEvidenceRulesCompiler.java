/*
 * Decides whether a captured site-evidence snapshot satisfies a prepared decoration-site demand,
 * returning a result that either carries issued rules or names the first failure. evaluate runs
 * its checks in a fixed order: object identity, the receipts' recorded lineage, count and work
 * budgets, then per-chunk counters and index roots recomputed from the slices. Next it walks each
 * demand chunk's requirements in step with that chunk's observations, checking cell facts and then
 * each purpose. Every check throws an AbortRuntimeFailure that evaluate catches, and one
 * MutableReceipt per call collects the counters that both the issued and the rejected receipts
 * report.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceCellFacts;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceObservation;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Checks captured site evidence against a prepared decoration-site demand and issues evaluated
 * rules only when every requirement's purposes are satisfied by the observed cell facts.
 */
public final class RoadsideDecorationSiteEvidenceRulesCompiler {
    public static final int RULE_VERSION = 1;

    /** Capability token passed to {@link EvaluatedRoadsideDecorationSiteEvidenceRules#issue}. */
    static final class RulesIssueProof implements EvaluatedRoadsideDecorationSiteEvidenceRules.IssueProof {
        /**
         * The constructor is private, so only code inside this compiler can create the token, and
         * ISSUE_PROOF is the one instance it creates.
         */
        private RulesIssueProof() {
        }
    }

    /**
     * The same token is passed to every issue call.
     */
    private static final RulesIssueProof ISSUE_PROOF = new RulesIssueProof();
    /**
     * Computed once when the class initializes, and read by every receipt that
     * MutableReceipt.freeze builds, whether issued or rejected.
     */
    private static final String POLICY_ROOT = calculatePolicyRoot();

    public RoadsideDecorationSiteEvidenceRulesCompiler() {
    }

    /**
     * Uses RoadsideDecorationSiteEvidenceRulesLimits.defaults(); the three-argument overload does
     * the rest.
     */
    public RoadsideDecorationSiteEvidenceRulesResult evaluate(
            PreparedRoadsideDecorationSiteDemand demand,
            CapturedRoadsideDecorationSiteEvidenceSnapshot snapshot) {
        return evaluate(demand, snapshot, RoadsideDecorationSiteEvidenceRulesLimits.defaults());
    }

    /**
     * Check failures and arithmetic overflow come back as a rejected result, not as an exception,
     * but a null argument throws NullPointerException before the try block is entered. The receipt
     * and start state are also built outside the try, from the demand's and snapshot's roots.
     */
    public RoadsideDecorationSiteEvidenceRulesResult evaluate(
            PreparedRoadsideDecorationSiteDemand demand,
            CapturedRoadsideDecorationSiteEvidenceSnapshot snapshot,
            RoadsideDecorationSiteEvidenceRulesLimits limits) {
        Objects.requireNonNull(demand, "demand");
        Objects.requireNonNull(snapshot, "snapshot");
        Objects.requireNonNull(limits, "limits");
        // Built before any check so that a rejection can still report the input roots and whatever
        // counters were reached before the failure.
        MutableReceipt receipt = new MutableReceipt(demand, snapshot, limits);
        // Roots and counts captured now and captured again after the walk; any difference between
        // the two is reported as UNSTABLE_INPUT.
        InputState startState = InputState.capture(demand, snapshot);
        try {
            requireObjectIdentity(demand, snapshot);
            requireDirectLineage(demand, snapshot);
            // Budgets are enforced before requireCanonicalLineage walks the slices, so oversized
            // inputs are rejected without being iterated.
            reserveWork(preflight(demand, snapshot, limits), limits, receipt);
            CanonicalInputs inputs = requireCanonicalLineage(demand, snapshot);
            ArrayList<EvaluatedRoadsideDecorationSiteEvidenceChunk> chunks =
                    new ArrayList<>(demand.chunkCount());
            // Evaluated chunks keep the demand's slice order, and the index roots computed below
            // are taken over that order.
            for (RoadsideDecorationSiteChunk demandChunk : inputs.demandChunks()) {
                // Looks up the snapshot chunk by the demand chunk's dimension and chunk; if none
                // exists, the detail reads "dimension/chunk".
                RoadsideDecorationSiteEvidenceChunk evidenceChunk = snapshot
                        .slice(demandChunk.dimension(), demandChunk.chunk())
                        .orElseThrow(() -> abort(
                                RoadsideDecorationSiteEvidenceRulesFailure.MISSING_SNAPSHOT_CHUNK,
                                demandChunk.dimension() + "/" + demandChunk.chunk()));
                // A quick per-chunk size check before the walk; evaluateChunk checks the same
                // coverage again on the cells it builds.
                if (demandChunk.uniqueCellCount() != evidenceChunk.cellCount()) {
                    throw abort(
                            RoadsideDecorationSiteEvidenceRulesFailure.SNAPSHOT_LINEAGE_MISMATCH,
                            "chunk cell count");
                }
                chunks.add(evaluateChunk(demandChunk, evidenceChunk, limits, receipt));
                // Counted only after the chunk has evaluated without throwing.
                receipt.chunksExamined++;
            }
            // The counters built during the walk must equal the declared totals. For example, if
            // the demand declares 3 requirements but the chunks visited hold only 2, the result is
            // UNSTABLE_INPUT even though every single check passed. exactStateCharactersExamined
            // is the sum of the per-observation counts, compared with the snapshot's own total.
            if (receipt.chunksExamined != demand.chunkCount()
                    || receipt.cellsExamined != demand.uniqueCellCount()
                    || receipt.requirementsExamined != demand.requirementCount()
                    || receipt.purposeAssignmentsExamined != demand.purposeAssignmentCount()
                    || receipt.exactStateCharactersExamined != snapshot.stateCharacters()
                    || !startState.equals(InputState.capture(demand, snapshot))) {
                throw abort(
                        RoadsideDecorationSiteEvidenceRulesFailure.UNSTABLE_INPUT,
                        "decoration-site rules input changed");
            }
            // The four index roots are derived from the evaluated chunks, not from the inputs, and
            // are frozen into a receipt marked evaluated=true.
            String exactStateRoot =
                    EvaluatedRoadsideDecorationSiteEvidenceRules.exactStateIndexRoot(chunks);
            String purposeRoot =
                    EvaluatedRoadsideDecorationSiteEvidenceRules.purposeIndexRoot(chunks);
            String cellRoot =
                    EvaluatedRoadsideDecorationSiteEvidenceRules.cellIndexRoot(chunks);
            String chunkRoot =
                    EvaluatedRoadsideDecorationSiteEvidenceRules.chunkIndexRoot(chunks);
            RoadsideDecorationSiteEvidenceRulesReceipt issuedReceipt = receipt.freeze(
                    RoadsideDecorationSiteEvidenceRulesFailure.NONE,
                    exactStateRoot, purposeRoot, cellRoot, chunkRoot, true);
            // The issue call requires the proof token, which only this class can construct.
            EvaluatedRoadsideDecorationSiteEvidenceRules evaluated =
                    EvaluatedRoadsideDecorationSiteEvidenceRules.issue(
                            ISSUE_PROOF, demand, snapshot, limits, issuedReceipt, chunks);
            // On success the detail is the empty string and the failure is NONE.
            return new RoadsideDecorationSiteEvidenceRulesResult(
                    Optional.of(evaluated),
                    RoadsideDecorationSiteEvidenceRulesFailure.NONE, "", issuedReceipt);
        } catch (AbortRuntimeFailure abort) {
            // The receipt keeps whatever counters had been incremented when the abort was thrown.
            return rejected(abort.failure(), abort.getMessage(), receipt);
        } catch (ArithmeticException exception) {
            // Raised by the addExact and multiplyExact sums, and also by requiredWork's explicit
            // check for negative inputs.
            return rejected(
                    RoadsideDecorationSiteEvidenceRulesFailure.ARITHMETIC_OVERFLOW,
                    "decoration-site rules arithmetic", receipt);
        }
    }

    /**
     * The digest of the fixed rule strings from calculatePolicyRoot; it is the same value placed
     * in every receipt.
     */
    public static String policyRootSha256() {
        return POLICY_ROOT;
    }

    /**
     * The snapshot itself must report that it was issued for this exact demand object; matching
     * roots alone do not pass this check.
     */
    private static void requireObjectIdentity(
            PreparedRoadsideDecorationSiteDemand demand,
            CapturedRoadsideDecorationSiteEvidenceSnapshot snapshot) {
        if (!snapshot.issuedFor(demand)) {
            throw abort(
                    RoadsideDecorationSiteEvidenceRulesFailure.OBJECT_IDENTITY_MISMATCH,
                    "demand/snapshot object chain");
        }
    }

    /**
     * Compares each receipt's recorded counts and roots with the live values of the object it
     * describes, and the snapshot's recorded demand roots with the demand's. It also requires
     * siteEvidenceCaptured to be true and every authentication, safety and authorization flag to
     * be false; any mismatch in that second group is reported as SNAPSHOT_LINEAGE_MISMATCH. Both
     * observationsSubmitted and observationsExamined must equal the demand's unique cell count.
     */
    private static void requireDirectLineage(
            PreparedRoadsideDecorationSiteDemand demand,
            CapturedRoadsideDecorationSiteEvidenceSnapshot snapshot) {
        RoadsideDecorationSiteReceipt demandReceipt = demand.receipt();
        if (demandReceipt.outcome() != RoadsideDecorationSiteFailure.NONE
                || demandReceipt.requirementsPrepared() != demand.requirementCount()
                || demandReceipt.purposeAssignmentsPrepared() != demand.purposeAssignmentCount()
                || demandReceipt.uniqueCellsPrepared() != demand.uniqueCellCount()
                || demandReceipt.chunksPrepared() != demand.chunkCount()
                || !demandReceipt.chunkIndexRootSha256().equals(demand.chunkIndexRootSha256())) {
            throw abort(
                    RoadsideDecorationSiteEvidenceRulesFailure.DEMAND_LINEAGE_MISMATCH,
                    "prepared site-demand roots or counts");
        }
        RoadsideDecorationSiteEvidenceSnapshotReceipt snapshotReceipt = snapshot.receipt();
        if (snapshotReceipt.outcome() != RoadsideDecorationSiteEvidenceSnapshotFailure.NONE
                || !snapshot.demandRootSha256().equals(demand.rootSha256())
                || !snapshot.demandReceiptRootSha256().equals(demandReceipt.rootSha256())
                || !snapshot.demandChunkIndexRootSha256().equals(demand.chunkIndexRootSha256())
                || !snapshotReceipt.demandRootSha256().equals(demand.rootSha256())
                || !snapshotReceipt.demandReceiptRootSha256()
                        .equals(demandReceipt.rootSha256())
                || !snapshotReceipt.demandChunkIndexRootSha256()
                        .equals(demand.chunkIndexRootSha256())
                || snapshotReceipt.demandRequirementsSubmitted()
                        != demand.requirementCount()
                || snapshotReceipt.demandUniqueCellsSubmitted()
                        != demand.uniqueCellCount()
                || snapshotReceipt.demandChunksSubmitted() != demand.chunkCount()
                || snapshotReceipt.observationsSubmitted() != demand.uniqueCellCount()
                || snapshotReceipt.observationsExamined() != demand.uniqueCellCount()
                || snapshotReceipt.cellsCaptured() != snapshot.cellCount()
                || snapshotReceipt.chunksCaptured() != snapshot.chunkCount()
                || snapshotReceipt.stateCharactersExamined() != snapshot.stateCharacters()
                || !snapshotReceipt.sourceDescriptorRootSha256()
                        .equals(snapshot.sourceDescriptor().rootSha256())
                || !snapshotReceipt.snapshotLimitsRootSha256()
                        .equals(snapshot.limits().rootSha256())
                || !snapshotReceipt.observationIndexRootSha256()
                        .equals(snapshot.observationIndexRootSha256())
                || !snapshotReceipt.chunkIndexRootSha256().equals(snapshot.chunkIndexRootSha256())
                || !snapshot.siteEvidenceCaptured() || snapshot.sourceAuthenticated()
                || snapshot.safetyVerified() || snapshot.persistenceAuthorized()
                || snapshot.materializationAuthorized() || snapshot.worldAccessAuthorized()
                || snapshot.chunkLoadingAuthorized()) {
            throw abort(
                    RoadsideDecorationSiteEvidenceRulesFailure.SNAPSHOT_LINEAGE_MISMATCH,
                    "captured site snapshot roots or counts");
        }
    }

    /**
     * Each count is checked against its own limit in a fixed order, so only the first budget
     * exceeded is reported. The comparisons are strict, so a count exactly equal to its limit
     * passes.
     */
    private static long preflight(
            PreparedRoadsideDecorationSiteDemand demand,
            CapturedRoadsideDecorationSiteEvidenceSnapshot snapshot,
            RoadsideDecorationSiteEvidenceRulesLimits limits) {
        if (demand.chunkCount() > limits.maxChunks()) {
            throw abort(
                    RoadsideDecorationSiteEvidenceRulesFailure.CHUNK_BUDGET_EXCEEDED,
                    "site-rule chunks");
        }
        if (demand.uniqueCellCount() > limits.maxUniqueCells()) {
            throw abort(
                    RoadsideDecorationSiteEvidenceRulesFailure.UNIQUE_CELL_BUDGET_EXCEEDED,
                    "site-rule unique cells");
        }
        if (demand.requirementCount() > limits.maxRequirementOccurrences()) {
            throw abort(
                    RoadsideDecorationSiteEvidenceRulesFailure
                            .REQUIREMENT_BUDGET_EXCEEDED,
                    "site-rule requirement occurrences");
        }
        if (demand.purposeAssignmentCount() > limits.maxPurposeAssignments()) {
            throw abort(
                    RoadsideDecorationSiteEvidenceRulesFailure
                            .PURPOSE_ASSIGNMENT_BUDGET_EXCEEDED,
                    "site-rule purpose assignments");
        }
        if (snapshot.stateCharacters() > limits.maxExactStateCharacters()) {
            throw abort(
                    RoadsideDecorationSiteEvidenceRulesFailure
                            .EXACT_STATE_CHARACTER_BUDGET_EXCEEDED,
                    "site-rule exact-state characters");
        }
        // May throw ArithmeticException on overflow, which evaluate reports as ARITHMETIC_OVERFLOW
        // rather than as a budget failure.
        long required = requiredWork(
                demand.chunkCount(), demand.uniqueCellCount(),
                demand.requirementCount(), demand.purposeAssignmentCount(),
                snapshot.stateCharacters());
        if (required > limits.maxWorkUnits()) {
            throw abort(
                    RoadsideDecorationSiteEvidenceRulesFailure.WORK_BUDGET_EXCEEDED,
                    "complete site-rule evaluation requires " + required);
        }
        return required;
    }

    /**
     * Recomputes the chunk index roots and counter sums from the slices themselves instead of
     * trusting the stored totals. The returned list is the one that evaluate then walks.
     */
    private static CanonicalInputs requireCanonicalLineage(
            PreparedRoadsideDecorationSiteDemand demand,
            CapturedRoadsideDecorationSiteEvidenceSnapshot snapshot) {
        List<RoadsideDecorationSiteChunk> demandChunks = demand.slices();
        if (demandChunks.size() != demand.chunkCount()
                || !PreparedRoadsideDecorationSiteDemand.chunkIndexRoot(demandChunks)
                        .equals(demand.chunkIndexRootSha256())) {
            throw abort(
                    RoadsideDecorationSiteEvidenceRulesFailure.DEMAND_LINEAGE_MISMATCH,
                    "canonical site-demand chunk index");
        }
        // The int sums use addExact, so an overflowing total turns into ARITHMETIC_OVERFLOW
        // instead of wrapping around to a value that might match by chance.
        int requirementSum = 0;
        int purposeSum = 0;
        int cellSum = 0;
        for (RoadsideDecorationSiteChunk chunk : demandChunks) {
            requirementSum = Math.addExact(requirementSum, chunk.requirementCount());
            purposeSum = Math.addExact(purposeSum, chunk.purposeAssignmentCount());
            cellSum = Math.addExact(cellSum, chunk.uniqueCellCount());
        }
        if (requirementSum != demand.requirementCount()
                || purposeSum != demand.purposeAssignmentCount()
                || cellSum != demand.uniqueCellCount()) {
            throw abort(
                    RoadsideDecorationSiteEvidenceRulesFailure.DEMAND_LINEAGE_MISMATCH,
                    "canonical site-demand counters");
        }
        // Both the observation index root and the chunk index root are recomputed from the same
        // evidence slice list.
        List<RoadsideDecorationSiteEvidenceChunk> evidenceChunks = snapshot.slices();
        if (evidenceChunks.size() != snapshot.chunkCount()
                || !CapturedRoadsideDecorationSiteEvidenceSnapshot
                        .observationIndexRoot(evidenceChunks)
                        .equals(snapshot.observationIndexRootSha256())
                || !CapturedRoadsideDecorationSiteEvidenceSnapshot.chunkIndexRoot(evidenceChunks)
                        .equals(snapshot.chunkIndexRootSha256())) {
            throw abort(
                    RoadsideDecorationSiteEvidenceRulesFailure.SNAPSHOT_LINEAGE_MISMATCH,
                    "canonical site-snapshot indices");
        }
        int observationSum = 0;
        long stateSum = 0L;
        for (RoadsideDecorationSiteEvidenceChunk chunk : evidenceChunks) {
            observationSum = Math.addExact(observationSum, chunk.cellCount());
            stateSum = Math.addExact(stateSum, chunk.stateCharacters());
        }
        // Beyond internal consistency, the snapshot must have exactly as many chunks and cells as
        // the demand has chunks and unique cells.
        if (observationSum != snapshot.cellCount()
                || stateSum != snapshot.stateCharacters()
                || snapshot.chunkCount() != demand.chunkCount()
                || snapshot.cellCount() != demand.uniqueCellCount()) {
            throw abort(
                    RoadsideDecorationSiteEvidenceRulesFailure.SNAPSHOT_LINEAGE_MISMATCH,
                    "canonical site-snapshot counters");
        }
        // Wraps the demand chunk list whose root was just verified.
        return new CanonicalInputs(demandChunks);
    }

    /**
     * Merge-walks the chunk's requirements against its observations. Each change of position
     * closes the current cell and consumes the next observation, so the requirements for one cell
     * must be adjacent. For requirements at A, A, B with observations A, B, the walk builds two
     * cells: A holds the purposes of both of its requirements, and B holds its own. If a position
     * reappears after another position, it opens a second cell and takes another observation.
     */
    private static EvaluatedRoadsideDecorationSiteEvidenceChunk evaluateChunk(
            RoadsideDecorationSiteChunk demandChunk,
            RoadsideDecorationSiteEvidenceChunk evidenceChunk,
            RoadsideDecorationSiteEvidenceRulesLimits limits,
            MutableReceipt receipt) {
        Iterator<PhysicalEvidenceObservation> observations =
                evidenceChunk.observations().iterator();
        ArrayList<EvaluatedRoadsideDecorationSiteEvidenceCell> cells =
                new ArrayList<>(demandChunk.uniqueCellCount());
        // The active* variables describe the cell being built; they stay null until the first
        // requirement arrives, and the observation and roots are reused by every requirement at
        // the same position.
        RoadPosition activePosition = null;
        PhysicalEvidenceObservation activeObservation = null;
        String activeObservationRoot = null;
        String activeExactStateRoot = null;
        String activeFactsRoot = null;
        ArrayList<EvaluatedRoadsideDecorationSiteEvidencePurpose> activePurposes = null;
        for (RoadsideDecorationSiteRequirement requirement : demandChunk.requirements()) {
            RoadPosition position = requirement.position();
            // On the first requirement activePosition is null, and equals returns false for a null
            // argument, so a cell is always opened.
            if (!position.equals(activePosition)) {
                // Closes the previous cell before its state is overwritten below.
                if (activePosition != null) {
                    cells.add(finishCell(
                            activePosition, activeObservationRoot, activeExactStateRoot,
                            activeFactsRoot, activePurposes));
                }
                // The requirements name more positions than there are observations.
                if (!observations.hasNext()) {
                    throw abort(
                            RoadsideDecorationSiteEvidenceRulesFailure.MISSING_OBSERVATION,
                            coordinate(position));
                }
                activePosition = position;
                activeObservation = observations.next();
                // comparison orders by dimension, then x, then z, then y. A negative result means
                // the requirement sorts before the observation, so its own observation is absent
                // (MISSING). Otherwise the observation has no matching requirement (EXTRA). For
                // example, a requirement at x=0, z=0 against an observation at x=0, z=1 compares
                // negative.
                if (!sameAddress(position, activeObservation)) {
                    throw abort(comparison(position, activeObservation) < 0
                            ? RoadsideDecorationSiteEvidenceRulesFailure.MISSING_OBSERVATION
                            : RoadsideDecorationSiteEvidenceRulesFailure.EXTRA_OBSERVATION,
                            coordinate(position));
                }
                // Computed before the fact checks, but only added to the receipt after
                // evaluateFacts returns.
                long stateCharacters = RoadsideDecorationSiteEvidenceChunk.stateCharacters(
                        activeObservation);
                // The cell-level fact checks run once per cell, while purpose checks run once per
                // purpose occurrence below.
                evaluateFacts(activeObservation);
                activeObservationRoot = activeObservation.rootSha256();
                activeExactStateRoot = activeObservation.exactState().rootSha256();
                activeFactsRoot = activeObservation.facts().rootSha256();

                // A cell is counted only after its address and facts have passed.
                receipt.cellsExamined++;
                receipt.exactStateCharactersExamined = Math.addExact(
                        receipt.exactStateCharactersExamined, stateCharacters);
                // A fresh list for each cell, so the list already given to finishCell is never
                // appended to again.
                activePurposes = new ArrayList<>();
            }
            // Counted once per requirement occurrence, including repeats at the same position.
            receipt.requirementsExamined++;
            // Every purpose of this requirement is tied to the same requirement root.
            String requirementRoot = requirement.rootSha256();
            for (RoadsideDecorationSitePurpose purpose : requirement.purposes()) {
                // The first purpose that is refused ends the whole evaluation, with a detail such
                // as "DRY_FLUID@dimension/x/y/z".
                if (!purposeAllows(purpose, activeObservation.facts())) {
                    throw abort(
                            RoadsideDecorationSiteEvidenceRulesFailure
                                    .UNSAFE_PURPOSE_STATE,
                            purpose.name() + "@" + coordinate(position));
                }
                activePurposes.add(new EvaluatedRoadsideDecorationSiteEvidencePurpose(
                        requirementRoot, purpose, activeObservationRoot,
                        activeExactStateRoot, activeFactsRoot));
                receipt.purposeAssignmentsExamined++;
            }
        }
        // Closes the last open cell; a chunk with no requirements produces no cells and therefore
        // fails the coverage check below unless both counts are zero.
        if (activePosition != null) {
            cells.add(finishCell(activePosition, activeObservationRoot, activeExactStateRoot,
                    activeFactsRoot, activePurposes));
        }
        // Leftover observations had no requirement; the detail names the first one left over.
        if (observations.hasNext()) {
            throw abort(
                    RoadsideDecorationSiteEvidenceRulesFailure.EXTRA_OBSERVATION,
                    coordinate(observations.next()));
        }
        // Catches walks that produced the wrong number of cells, such as a position that split
        // into two cells, even when every individual comparison matched.
        if (cells.size() != demandChunk.uniqueCellCount() || cells.size() != evidenceChunk.cellCount()) {
            throw abort(
                    RoadsideDecorationSiteEvidenceRulesFailure.SNAPSHOT_LINEAGE_MISMATCH,
                    "evaluated chunk coverage");
        }
        return new EvaluatedRoadsideDecorationSiteEvidenceChunk(
                demandChunk.dimension(), demandChunk.chunk(), cells);
    }

    /**
     * Passes the active purpose list itself; evaluateChunk replaces its reference before the next
     * cell starts.
     */
    private static EvaluatedRoadsideDecorationSiteEvidenceCell finishCell(
            RoadPosition position,
            String observationRoot,
            String exactRoot,
            String factsRoot,
            List<EvaluatedRoadsideDecorationSiteEvidencePurpose> purposes) {
        return new EvaluatedRoadsideDecorationSiteEvidenceCell(
                position, observationRoot, exactRoot, factsRoot, purposes);
    }

    /**
     * Applies the checks that every observed cell must pass, whatever its purposes, in a fixed
     * order: unknown facts, block entity, substrate, dynamic collision, then contradictions. Only
     * the first failure is reported.
     */
    private static void evaluateFacts(PhysicalEvidenceObservation observation) {
        PhysicalEvidenceCellFacts facts = observation.facts();
        if (!facts.completelyKnown()) {
            throw abort(
                    RoadsideDecorationSiteEvidenceRulesFailure.UNKNOWN_FACT,
                    coordinate(observation));
        }
        // Any presence value other than ABSENT is rejected, not only PRESENT.
        if (facts.blockEntity() != PhysicalEvidenceCellFacts.Presence.ABSENT) {
            throw abort(
                    RoadsideDecorationSiteEvidenceRulesFailure.BLOCK_ENTITY_PRESENT,
                    coordinate(observation));
        }
        if (facts.substrate() == PhysicalEvidenceCellFacts.Substrate.FALLING
                || facts.substrate() == PhysicalEvidenceCellFacts.Substrate.UNSUITABLE) {
            throw abort(
                    RoadsideDecorationSiteEvidenceRulesFailure.UNSAFE_SUBSTRATE,
                    coordinate(observation));
        }
        if (facts.collision() == PhysicalEvidenceCellFacts.Collision.DYNAMIC) {
            throw abort(
                    RoadsideDecorationSiteEvidenceRulesFailure.DYNAMIC_COLLISION,
                    coordinate(observation));
        }
        // Substrate and collision must agree: AIR requires NONE, BEARING requires FULL_CUBE, and
        // SOLID forbids NONE. For example, BEARING with a collision other than FULL_CUBE is
        // contradictory. Other substrates are not constrained here.
        boolean contradictory = (facts.substrate() == PhysicalEvidenceCellFacts.Substrate.AIR
                && facts.collision() != PhysicalEvidenceCellFacts.Collision.NONE)
                || (facts.substrate() == PhysicalEvidenceCellFacts.Substrate.BEARING
                && facts.collision() != PhysicalEvidenceCellFacts.Collision.FULL_CUBE)
                || (facts.substrate() == PhysicalEvidenceCellFacts.Substrate.SOLID
                && facts.collision() == PhysicalEvidenceCellFacts.Collision.NONE);
        if (contradictory) {
            throw abort(
                    RoadsideDecorationSiteEvidenceRulesFailure.CONTRADICTORY_FACTS,
                    coordinate(observation));
        }
    }

    /**
     * Each purpose maps to a conjunction of fact conditions that matches the strings hashed in
     * calculatePolicyRoot. Changing a condition here without changing its string leaves
     * POLICY_ROOT describing the old rule. The switch expression has no default, so adding a
     * purpose constant requires a new case.
     */
    private static boolean purposeAllows(
            RoadsideDecorationSitePurpose purpose,
            PhysicalEvidenceCellFacts facts) {
        return switch (purpose) {
            case PROTECTION_FREE ->
                    facts.protection() == PhysicalEvidenceCellFacts.Protection.NONE;
            case FOREIGN_STRUCTURE_FREE -> facts.foreignStructure()
                    == PhysicalEvidenceCellFacts.Presence.ABSENT;
            case COLLISION_ENVELOPE_CLEARANCE ->
                    facts.substrate() == PhysicalEvidenceCellFacts.Substrate.AIR
                            && facts.collision() == PhysicalEvidenceCellFacts.Collision.NONE;
            case ANCHOR_REPLACEABLE -> facts.substrate() == PhysicalEvidenceCellFacts.Substrate.AIR
                    && facts.collision() == PhysicalEvidenceCellFacts.Collision.NONE
                    && facts.fluid() == PhysicalEvidenceCellFacts.Fluid.NONE;
            case DRY_FLUID -> facts.fluid() == PhysicalEvidenceCellFacts.Fluid.NONE;
            case FOOTPRINT_BEARING ->
                    facts.substrate() == PhysicalEvidenceCellFacts.Substrate.BEARING
                            && facts.collision() == PhysicalEvidenceCellFacts.Collision.FULL_CUBE
                            && facts.fluid() == PhysicalEvidenceCellFacts.Fluid.NONE;
        };
    }

    /**
     * Checks the range again, including negative values, and records the reservation. A rejection
     * raised before this call reports zero work units, the field's default.
     */
    private static void reserveWork(
            long required,
            RoadsideDecorationSiteEvidenceRulesLimits limits,
            MutableReceipt receipt) {
        if (required < 0L || required > limits.maxWorkUnits()) {
            throw abort(
                    RoadsideDecorationSiteEvidenceRulesFailure.WORK_BUDGET_EXCEEDED,
                    "complete decoration-site rules work reservation");
        }
        receipt.workUnits = required;
    }

    /**
     * Returns 0 when every input is zero. Otherwise it returns 64 plus weighted counts plus
     * weighted sortWork terms, all with exact arithmetic. For chunks=1, cells=2, requirements=2,
     * purposes=3 and stateCharacters=10, the weighted counts give 64+32+48+16+36+20=216. The
     * sortWork terms add 12*1, 4*4 and 2*9, for a total of 262.
     */
    static long requiredWork(
            long chunks, long cells, long requirements, long purposes, long stateCharacters) {
        if (chunks == 0L && cells == 0L && requirements == 0L
                && purposes == 0L && stateCharacters == 0L) {
            return 0L;
        }
        // Negative counts raise ArithmeticException, so they are reported as overflow; this check
        // runs after the all-zero shortcut.
        if (chunks < 0L || cells < 0L || requirements < 0L || purposes < 0L
                || stateCharacters < 0L) {
            throw new ArithmeticException("negative site-rule work input");
        }
        long total = 64L;
        total = Math.addExact(total, Math.multiplyExact(32L, chunks));
        total = Math.addExact(total, Math.multiplyExact(24L, cells));
        total = Math.addExact(total, Math.multiplyExact(8L, requirements));
        total = Math.addExact(total, Math.multiplyExact(12L, purposes));
        total = Math.addExact(total, Math.multiplyExact(2L, stateCharacters));
        total = Math.addExact(total, Math.multiplyExact(12L, sortWork(chunks)));
        total = Math.addExact(total, Math.multiplyExact(4L, sortWork(cells)));
        return Math.addExact(total, Math.multiplyExact(2L, sortWork(purposes)));
    }

    /**
     * Returns count times (bit length of count-1, plus 1), which is ceil(log2 count)+1 for counts
     * of 2 or more. For example, 8 gives 8*(3+1)=32 and 3 gives 3*(2+1)=9, while 0 and 1 return
     * themselves.
     */
    private static long sortWork(long count) {
        if (count <= 1L) {
            return count;
        }
        return Math.multiplyExact(
                count, Math.addExact(64L - Long.numberOfLeadingZeros(count - 1L), 1L));
    }

    /**
     * The placeholder roots are derived from the demand root, the snapshot root, the rules-limits
     * root and the failure name. This makes them differ between failures and between inputs. A
     * null detail becomes "".
     */
    private static RoadsideDecorationSiteEvidenceRulesResult rejected(
            RoadsideDecorationSiteEvidenceRulesFailure failure,
            String detail,
            MutableReceipt receipt) {
        String unissuedRoot = new CanonicalSha256(
                "dtc-road-network:unissued-roadside-decoration-site-evidence-rules:v1")
                .put(1L).put(receipt.demandRoot).put(receipt.snapshotRoot)
                .put(receipt.rulesLimitsRoot).put(failure.name()).finish();
        RoadsideDecorationSiteEvidenceRulesReceipt issuedReceipt = receipt.freeze(
                failure,
                unissuedRoot(unissuedRoot, "exact-state"),
                unissuedRoot(unissuedRoot, "purpose"),
                unissuedRoot(unissuedRoot, "cell"),
                unissuedRoot(unissuedRoot, "chunk"),
                false);
        return new RoadsideDecorationSiteEvidenceRulesResult(
                Optional.empty(), failure, Objects.requireNonNullElse(detail, ""), issuedReceipt);
    }

    /**
     * Derives a separate placeholder root for each index kind from the shared unissued root.
     */
    private static String unissuedRoot(String unissuedRoot, String kind) {
        return new CanonicalSha256(
                "dtc-road-network:unissued-roadside-decoration-site-evidence-rules-index:v1")
                .put(unissuedRoot).put(kind).finish();
    }

    /**
     * Returns the exception rather than throwing it, so that callers write "throw abort(...)" and
     * the orElseThrow supplier can use it directly.
     */
    private static AbortRuntimeFailure abort(
            RoadsideDecorationSiteEvidenceRulesFailure failure, String detail) {
        return new AbortRuntimeFailure(failure, detail);
    }

    /**
     * The dimensions are compared with equals and the coordinates as ints; unlike comparison, the
     * order of the checks does not matter here.
     */
    private static boolean sameAddress(
            RoadPosition position, PhysicalEvidenceObservation observation) {
        return position.dimension().equals(observation.dimension())
                && position.x() == observation.x()
                && position.y() == observation.y()
                && position.z() == observation.z();
    }

    /**
     * Orders by dimension, then x, then z, and uses y only to break ties. The sense of the
     * MISSING/EXTRA decision in evaluateChunk rests on this order.
     */
    private static int comparison(
            RoadPosition position, PhysicalEvidenceObservation observation) {
        int byDimension = position.dimension().compareTo(observation.dimension());
        if (byDimension != 0) {
            return byDimension;
        }
        int byX = Integer.compare(position.x(), observation.x());
        if (byX != 0) {
            return byX;
        }
        int byZ = Integer.compare(position.z(), observation.z());
        return byZ != 0 ? byZ : Integer.compare(position.y(), observation.y());
    }

    /**
     * Prints x/y/z in natural order, not in the x, z, y order that comparison uses.
     */
    private static String coordinate(RoadPosition position) {
        return position.dimension() + "/" + position.x() + "/" + position.y()
                + "/" + position.z();
    }

    private static String coordinate(PhysicalEvidenceObservation observation) {
        return observation.dimension() + "/" + observation.x() + "/" + observation.y()
                + "/" + observation.z();
    }

    /**
     * Any change to a string or to the order of the strings changes the digest. The exact-state
     * entry matches the code: the exact state appears here only as its root and no rule reads its
     * contents.
     */
    private static String calculatePolicyRoot() {
        return new CanonicalSha256(
                "dtc-road-network:roadside-decoration-site-evidence-rules-policy:v1")
                .put(1L)
                .put("ALL_FACTS_COMPLETELY_KNOWN")
                .put("BLOCK_ENTITY=ABSENT")
                .put("FALLING_AND_UNSUITABLE_REJECT")
                .put("DYNAMIC_COLLISION_REJECT")
                .put("CONTRADICTORY_FACTS_REJECT")
                .put("PROTECTION_FREE:PROTECTION=NONE")
                .put("FOREIGN_STRUCTURE_FREE:FOREIGN_STRUCTURE=ABSENT")
                .put("COLLISION_ENVELOPE_CLEARANCE:SUBSTRATE=AIR,COLLISION=NONE")
                .put("ANCHOR_REPLACEABLE:SUBSTRATE=AIR,COLLISION=NONE,FLUID=NONE")
                .put("DRY_FLUID:FLUID=NONE")
                .put("FOOTPRINT_BEARING:SUBSTRATE=BEARING,COLLISION=FULL_CUBE,FLUID=NONE")
                .put("EXACT_STATE_ROOT_BOUND_NOT_INTERPRETED")
                .put("TRUSTED_AUTHENTICATED_RUNTIME_CAPTURE_REQUIRED")
                .finish();
    }

    /**
     * Holds the demand chunk list after its root and counters have been verified.
     */
    private record CanonicalInputs(
            List<RoadsideDecorationSiteChunk> demandChunks) {
    }

    /**
     * Record equality compares every component, which lets evaluate detect a change to any root or
     * count between the start and the end.
     */
    private record InputState(
            String demandRoot,
            String demandReceiptRoot,
            String demandChunkIndexRoot,
            int demandChunks,
            int demandCells,
            int demandRequirements,
            int demandPurposes,
            String snapshotRoot,
            String snapshotReceiptRoot,
            String snapshotObservationIndexRoot,
            String snapshotChunkIndexRoot,
            String sourceDescriptorRoot,
            String snapshotLimitsRoot,
            int snapshotChunks,
            int snapshotCells,
            long snapshotStateCharacters) {
        /**
         * Reads the same accessors that MutableReceipt reads, so both describe the same view of
         * the inputs.
         */
        static InputState capture(
                PreparedRoadsideDecorationSiteDemand demand,
                CapturedRoadsideDecorationSiteEvidenceSnapshot snapshot) {
            return new InputState(
                    demand.rootSha256(), demand.receipt().rootSha256(),
                    demand.chunkIndexRootSha256(), demand.chunkCount(),
                    demand.uniqueCellCount(), demand.requirementCount(),
                    demand.purposeAssignmentCount(),
                    snapshot.rootSha256(), snapshot.receipt().rootSha256(),
                    snapshot.observationIndexRootSha256(), snapshot.chunkIndexRootSha256(),
                    snapshot.sourceDescriptor().rootSha256(), snapshot.limits().rootSha256(),
                    snapshot.chunkCount(), snapshot.cellCount(), snapshot.stateCharacters());
        }
    }

    /**
     * One instance per evaluate call, so concurrent calls never share counters. The final fields
     * fix the inputs' identity at construction, and the counters record how far the evaluation
     * got.
     */
    private static final class MutableReceipt {
        private final int demandChunks;
        private final int demandCells;
        private final int demandRequirements;
        private final int demandPurposes;
        private final int snapshotChunks;
        private final int snapshotCells;
        private final long stateCharacters;
        private final String demandRoot;
        private final String demandReceiptRoot;
        private final String demandChunkIndexRoot;
        private final String snapshotRoot;
        private final String snapshotReceiptRoot;
        private final String snapshotObservationIndexRoot;
        private final String snapshotChunkIndexRoot;
        private final String sourceDescriptorRoot;
        private final String snapshotLimitsRoot;
        private final String rulesLimitsRoot;
        /**
         * These start at zero and are incremented only in evaluate and evaluateChunk, so a
         * rejected receipt shows progress up to the failure point.
         */
        private int chunksExamined;
        private int cellsExamined;
        private int requirementsExamined;
        private int purposeAssignmentsExamined;
        private long exactStateCharactersExamined;
        /**
         * Set only by reserveWork.
         */
        private long workUnits;

        private MutableReceipt(
                PreparedRoadsideDecorationSiteDemand demand,
                CapturedRoadsideDecorationSiteEvidenceSnapshot snapshot,
                RoadsideDecorationSiteEvidenceRulesLimits limits) {
            demandChunks = demand.chunkCount();
            demandCells = demand.uniqueCellCount();
            demandRequirements = demand.requirementCount();
            demandPurposes = demand.purposeAssignmentCount();
            snapshotChunks = snapshot.chunkCount();
            snapshotCells = snapshot.cellCount();
            stateCharacters = snapshot.stateCharacters();
            demandRoot = demand.rootSha256();
            demandReceiptRoot = demand.receipt().rootSha256();
            demandChunkIndexRoot = demand.chunkIndexRootSha256();
            snapshotRoot = snapshot.rootSha256();
            snapshotReceiptRoot = snapshot.receipt().rootSha256();
            snapshotObservationIndexRoot = snapshot.observationIndexRootSha256();
            snapshotChunkIndexRoot = snapshot.chunkIndexRootSha256();
            sourceDescriptorRoot = snapshot.sourceDescriptor().rootSha256();
            snapshotLimitsRoot = snapshot.limits().rootSha256();
            rulesLimitsRoot = limits.rootSha256();
        }

        /**
         * Also used for rejections, where the counters may be partial and the index roots are
         * placeholders; POLICY_ROOT is always included.
         */
        private RoadsideDecorationSiteEvidenceRulesReceipt freeze(
                RoadsideDecorationSiteEvidenceRulesFailure failure,
                String exactStateRoot,
                String purposeRoot,
                String cellRoot,
                String chunkRoot,
                boolean evaluated) {
            return RoadsideDecorationSiteEvidenceRulesReceipt.create(
                    demandChunks, demandCells, demandRequirements, demandPurposes,
                    snapshotChunks, snapshotCells, stateCharacters,
                    chunksExamined, cellsExamined, requirementsExamined,
                    purposeAssignmentsExamined, exactStateCharactersExamined, workUnits,
                    failure, demandRoot, demandReceiptRoot, demandChunkIndexRoot,
                    snapshotRoot, snapshotReceiptRoot, snapshotObservationIndexRoot,
                    snapshotChunkIndexRoot, sourceDescriptorRoot, snapshotLimitsRoot,
                    POLICY_ROOT, rulesLimitsRoot, exactStateRoot, purposeRoot, cellRoot,
                    chunkRoot, evaluated);
        }
    }

    /**
     * Carries the failure code, with the detail text as its message; only evaluate catches it.
     */
    private static final class AbortRuntimeFailure
            extends RuntimeException {
        private final RoadsideDecorationSiteEvidenceRulesFailure failure;

        private AbortRuntimeFailure(
                RoadsideDecorationSiteEvidenceRulesFailure failure,
                String detail) {
            super(detail);
            this.failure = Objects.requireNonNull(failure, "failure");
        }

        private RoadsideDecorationSiteEvidenceRulesFailure failure() {
            return failure;
        }
    }

}

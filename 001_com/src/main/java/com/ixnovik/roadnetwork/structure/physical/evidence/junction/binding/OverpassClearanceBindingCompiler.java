/*
 * Binds the clearance-reservation writes of overpass junctions to bridge claims in a physical
 * structure plan and to captured evidence, yielding per-chunk bound cells or a typed rejection
 * with a receipt. compile checks that the nine inputs were issued for one another, agree on roots
 * and counts and fit the limits. It then walks plans, junctions and writes, indexes the bridge
 * claims in the affected deck-level columns and classifies each write as underdeck, headroom or
 * ignored. One MutableReceipt shared by every step counts progress and charges a bounded work
 * budget.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence.junction.binding;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.junction.DecodedJunctionPlanSet;
import com.ixnovik.roadnetwork.junction.JunctionChunkSlice;
import com.ixnovik.roadnetwork.junction.JunctionKind;
import com.ixnovik.roadnetwork.junction.JunctionLeg;
import com.ixnovik.roadnetwork.junction.JunctionPlan;
import com.ixnovik.roadnetwork.junction.JunctionPlanSetBinding;
import com.ixnovik.roadnetwork.junction.JunctionWriteCell;
import com.ixnovik.roadnetwork.junction.JunctionWriteRole;
import com.ixnovik.roadnetwork.junction.PlannedJunction;
import com.ixnovik.roadnetwork.junction.topology.VerifiedJunctionTopology;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureChunk;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureClaim;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructurePlan;
import com.ixnovik.roadnetwork.structure.physical.evidence.CapturedPhysicalEvidenceCell;
import com.ixnovik.roadnetwork.structure.physical.evidence.CapturedPhysicalEvidenceSnapshot;
import com.ixnovik.roadnetwork.structure.physical.evidence.EvaluatedPhysicalEvidenceRules;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidencePurpose;
import com.ixnovik.roadnetwork.structure.physical.evidence.PreparedPhysicalEvidenceDemand;
import com.ixnovik.roadnetwork.structure.physical.evidence.junction.CapturedOverpassClearanceCell;
import com.ixnovik.roadnetwork.structure.physical.evidence.junction.CapturedOverpassClearanceSnapshot;
import com.ixnovik.roadnetwork.structure.physical.evidence.junction.EvaluatedOverpassClearanceCell;
import com.ixnovik.roadnetwork.structure.physical.evidence.junction.EvaluatedOverpassClearanceRules;
import com.ixnovik.roadnetwork.structure.physical.evidence.junction.OverpassClearanceCell;
import com.ixnovik.roadnetwork.structure.physical.evidence.junction.PreparedOverpassClearanceDemand;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/** Stateless exact-root compiler for underdeck and fail-closed overpass headroom binding. */
public final class OverpassClearanceBindingCompiler {
    public static final int COMPILER_VERSION = 1;

    /**
     * The proof tokens hold no state, so one instance of each is shared by all calls; they are
     * passed to the issue methods of the bound cell, chunk and clearance types.
     */
    private static final CellIssueProof CELL_PROOF = new CellIssueProof();
    private static final ChunkIssueProof CHUNK_PROOF = new ChunkIssueProof();
    private static final BindingIssueProof BINDING_PROOF = new BindingIssueProof();

    /**
     * Convenience overload that runs the full compile with
     * OverpassClearanceBindingLimits.defaults().
     */
    public OverpassClearanceBindingResult compile(
            DecodedJunctionPlanSet junctions,
            VerifiedJunctionTopology topology,
            PhysicalStructurePlan physical,
            PreparedPhysicalEvidenceDemand genericDemand,
            CapturedPhysicalEvidenceSnapshot genericSnapshot,
            EvaluatedPhysicalEvidenceRules genericRules,
            PreparedOverpassClearanceDemand underdeckDemand,
            CapturedOverpassClearanceSnapshot underdeckSnapshot,
            EvaluatedOverpassClearanceRules underdeckRules) {
        return compile(
                junctions, topology, physical, genericDemand, genericSnapshot, genericRules,
                underdeckDemand, underdeckSnapshot, underdeckRules, OverpassClearanceBindingLimits.defaults());
    }

    /**
     * Null arguments throw NullPointerException before the try block, so they never become a
     * rejected result. Every later Abort, and any ArithmeticException, IllegalArgumentException or
     * IllegalStateException, becomes a result with an empty Optional, a failure code and a receipt
     * frozen with the counters reached so far. On success the result carries the issued clearance,
     * failure NONE and an empty message.
     */
    public OverpassClearanceBindingResult compile(
            DecodedJunctionPlanSet junctions,
            VerifiedJunctionTopology topology,
            PhysicalStructurePlan physical,
            PreparedPhysicalEvidenceDemand genericDemand,
            CapturedPhysicalEvidenceSnapshot genericSnapshot,
            EvaluatedPhysicalEvidenceRules genericRules,
            PreparedOverpassClearanceDemand underdeckDemand,
            CapturedOverpassClearanceSnapshot underdeckSnapshot,
            EvaluatedOverpassClearanceRules underdeckRules,
            OverpassClearanceBindingLimits limits) {
        Objects.requireNonNull(junctions, "junctions");
        Objects.requireNonNull(topology, "topology");
        Objects.requireNonNull(physical, "physical");
        Objects.requireNonNull(genericDemand, "genericDemand");
        Objects.requireNonNull(genericSnapshot, "genericSnapshot");
        Objects.requireNonNull(genericRules, "genericRules");
        Objects.requireNonNull(underdeckDemand, "underdeckDemand");
        Objects.requireNonNull(underdeckSnapshot, "underdeckSnapshot");
        Objects.requireNonNull(underdeckRules, "underdeckRules");
        Objects.requireNonNull(limits, "limits");

        // Created before the try so that reject can freeze whatever counts and work units had
        // accumulated when a failure struck.
        MutableReceipt receipt = new MutableReceipt(
                junctions, topology, physical, genericDemand, genericSnapshot, genericRules,
                underdeckDemand, underdeckSnapshot, underdeckRules, limits);
        // Roots, counts and the source descriptor are captured up front and compared with a second
        // capture just before issuing, so a source that changes during compilation is rejected
        // rather than half-bound.
        InputState state = InputState.capture(
                junctions, topology, physical, genericDemand, genericSnapshot, genericRules,
                underdeckDemand, underdeckSnapshot, underdeckRules);
        try {
            // Identity chain, then roots and counts, then declared budgets: all three run before
            // any iteration, so the declared counts used below to size collections are already
            // cross-checked and bounded.
            requireObjectChain(
                    junctions, topology, physical, genericDemand, genericSnapshot, genericRules,
                    underdeckDemand, underdeckSnapshot, underdeckRules);
            requireRootAndCountChain(
                    junctions, topology, physical, genericDemand, genericSnapshot, genericRules,
                    underdeckDemand, underdeckSnapshot, underdeckRules);
            preflightDeclaredLimits(junctions, physical, underdeckDemand, limits);

            List<JunctionPlan> plans = junctions.plans();
            // Keyed by object identity; non-overpass junctions map to null, and its size must
            // equal junctionsExamined in the shape check after the scan.
            IdentityHashMap<PlannedJunction, JunctionMeta> metaByJunction =
                    new IdentityHashMap<>(junctions.binding().junctionCount());
            Set<JunctionIdentity> junctionIds = new HashSet<>();
            Set<WriteIdentity> writeIds = new HashSet<>();
            List<WriteOccurrence> writes = new ArrayList<>(junctions.binding().writeCount());
            // Sorted sets give a fixed visiting order for the physical scan and the output budget,
            // independent of the order plans arrive in.
            TreeSet<ChunkAddress> specialChunks = new TreeSet<>();
            TreeSet<CellAddress> specialCells = new TreeSet<>();
            List<SourceChunkOccurrence> sourceChunks =
                    new ArrayList<>(junctions.binding().chunkCount());
            TreeSet<ChunkAddress> specialOutputChunks = new TreeSet<>();

            // Each plan, source chunk, junction and write charges one work unit here; writes are
            // charged twice more and source chunks once more later, matching the 3x and 2x weights
            // in the declared-work estimate.
            for (JunctionPlan plan : plans) {
                addWork(1L, limits, receipt);
                receipt.plansExamined++;
                Objects.requireNonNull(plan, "plan");
                for (ChunkKey chunk : plan.chunkKeys()) {
                    addWork(1L, limits, receipt);
                    receipt.sourceChunksExamined++;
                    // A chunk key with no slice means the plan contradicts itself, which is
                    // reported as unstable input rather than a missing-chunk failure.
                    JunctionChunkSlice slice = plan.sliceForChunk(chunk)
                            .orElseThrow(() -> abort(
                                    OverpassClearanceBindingFailure.UNSTABLE_INPUT,
                                    "missing junction source slice"));
                    // Recorded in scan order so the publication digest later walks source chunks
                    // in the same order they were found.
                    sourceChunks.add(new SourceChunkOccurrence(
                            plan.rootSha256(), slice.dimension(), chunk, slice.rootSha256()));
                }
                for (PlannedJunction junction : plan.junctions()) {
                    addWork(1L, limits, receipt);
                    receipt.junctionsExamined++;
                    Objects.requireNonNull(junction, "junction");
                    JunctionIdentity junctionId = new JunctionIdentity(
                            junction.dimension(), junction.encounterId());
                    // Junction identity is dimension plus encounter id across all plans, so the
                    // same encounter appearing in two plans is a duplicate.
                    if (!junctionIds.add(junctionId)) {
                        throw abort(OverpassClearanceBindingFailure.DUPLICATE_JUNCTION,
                                junctionId.token());
                    }
                    // Only OVERPASS junctions get metadata; a null meta later routes all of that
                    // junction's writes to IGNORED_OTHER_WRITE.
                    JunctionMeta meta = null;
                    if (junction.kind() == JunctionKind.OVERPASS) {
                        receipt.overpassesExamined++;
                        // An overpass whose legs do not reduce to a single, highest primary deck
                        // level cannot be bound and rejects the whole compile.
                        PrimaryLevel primary = primaryLevel(junction);
                        if (primary == null) {
                            throw abort(
                                    OverpassClearanceBindingFailure.AMBIGUOUS_PRIMARY_LEVEL,
                                    junctionId.token());
                        }
                        meta = new JunctionMeta(plan, junction, primary);
                    }
                    metaByJunction.put(junction, meta);
                    for (JunctionWriteCell write : junction.writes()) {
                        addWork(1L, limits, receipt);
                        receipt.writeOccurrencesExamined++;
                        Objects.requireNonNull(write, "write");
                        RoadPositionView view = RoadPositionView.of(write);
                        // The role is part of the key, so one position may carry writes of
                        // different roles, but the same position and role twice anywhere in the
                        // set is a duplicate.
                        WriteIdentity writeId = new WriteIdentity(
                                write.position().dimension(),
                                write.position().x(),
                                write.position().y(),
                                write.position().z(),
                                write.role());
                        if (!writeIds.add(writeId)) {
                            throw abort(OverpassClearanceBindingFailure.DUPLICATE_WRITE,
                                    write.position().canonicalToken());
                        }
                        writes.add(new WriteOccurrence(write, meta));
                        // A clearance reservation is special when it sits at or above the deck or
                        // has an evaluated underdeck cell. Its anchor is looked up at deck height:
                        // a write at (5, 66, 9) under a deck at y=70 records cell (5, 70, 9) and
                        // that column's chunk.
                        if (meta != null
                                && write.role() == JunctionWriteRole.CLEARANCE_RESERVATION
                                && isSpecial(write, meta.primary.levelY, underdeckRules)) {
                            CellAddress cell = new CellAddress(
                                    view.dimension, view.x, meta.primary.levelY, view.z);
                            specialCells.add(cell);
                            specialChunks.add(cell.chunkAddress());
                            specialOutputChunks.add(view.chunkAddress());
                        }
                    }
                }
            }

            // Compares what the walk found with the counts the binding declared; any gap means the
            // plan set does not match its own binding, for example if its lists changed mid-walk.
            if (receipt.plansExamined != junctions.binding().planCount()
                    || receipt.junctionsExamined != junctions.binding().junctionCount()
                    || receipt.writeOccurrencesExamined != junctions.binding().writeCount()
                    || receipt.sourceChunksExamined != junctions.binding().chunkCount()
                    || writes.size() != receipt.writeOccurrencesExamined
                    || metaByJunction.size() != receipt.junctionsExamined
                    || plans.size() != receipt.plansExamined) {
                throw abort(OverpassClearanceBindingFailure.UNSTABLE_INPUT,
                        "junction source shape changed");
            }
            // Checked before the physical scan so an oversized set of affected columns is rejected
            // without reading any claims.
            if (specialOutputChunks.size() > limits.maxOutputChunks()) {
                throw abort(OverpassClearanceBindingFailure.OUTPUT_CHUNK_BUDGET_EXCEEDED,
                        "special clearance output chunks");
            }

            // Only claims in the special deck-level cells are kept, so the decision loop can find
            // each anchor by address without scanning the plan again.
            Map<CellAddress, PhysicalStructureClaim> physicalByCell =
                    indexAffectedPhysical(physical, specialChunks, specialCells, limits, receipt);
            TreeMap<ChunkAddress, ArrayList<BoundOverpassClearanceCell>> outputCells =
                    new TreeMap<>();
            Map<JunctionIdentity, String> manifests = new HashMap<>();
            Set<EvaluatedOverpassClearanceCell> underdeckCovered = new HashSet<>();

            // The decision digest is seeded with a format number and the declared write count,
            // then receives one entry per write below.
            CanonicalSha256 decisions = new CanonicalSha256(
                    "dtc-road-network:overpass-clearance-binding-decisions:v1")
                    .put(1L)
                    .put(junctions.binding().writeCount());
            // Writes are decided in scan order, and each write charges one unit here and one more
            // after its decision is assembled.
            for (WriteOccurrence occurrence : writes) {
                JunctionWriteCell write = occurrence.write;
                JunctionMeta meta = occurrence.meta;
                addWork(1L, limits, receipt);
                receipt.decisionsIssued++;
                BoundOverpassClearanceCell cell = null;
                String decision;
                // Writes that are not overpass clearance reservations need no binding but still
                // get a decision entry.
                if (meta == null
                        || write.role() != JunctionWriteRole.CLEARANCE_RESERVATION) {
                    receipt.otherWritesIgnored++;
                    decision = "IGNORED_OTHER_WRITE";
                } else {
                    // An evaluated underdeck cell at the write's own position takes precedence
                    // over the height comparison below.
                    EvaluatedOverpassClearanceCell underdeck = underdeckRules.cell(
                            write.position().dimension(),
                            write.position().x(),
                            write.position().y(),
                            write.position().z()).orElse(null);
                    // With a deck at y=70: a write at y=66 with an evaluated underdeck cell is
                    // bound as underdeck; at y=66 without one it is ignored as ordinary lower
                    // clearance; at y=72 it is bound as headroom; at y=70 it is rejected.
                    if (underdeck != null) {
                        cell = bindUnderdeck(
                                write, meta, underdeck, underdeckDemand, underdeckSnapshot,
                                underdeckRules, physical, physicalByCell, underdeckCovered,
                                manifests);
                        receipt.underdeckCellsBound++;
                        decision = "BOUND_UNDERDECK";
                    } else if (write.position().y() < meta.primary.levelY) {
                        receipt.ordinaryLowerClearanceIgnored++;
                        decision = "IGNORED_ORDINARY_LOWER";
                    } else if (write.position().y() > meta.primary.levelY) {
                        cell = bindHeadroom(
                                write, meta, physical, physicalByCell, genericDemand,
                                genericSnapshot, genericRules, manifests);
                        receipt.headroomCellsBound++;
                        decision = "BOUND_HEADROOM";
                    } else {
                        throw abort(OverpassClearanceBindingFailure.PHYSICAL_CLAIM_MISMATCH,
                                write.position().canonicalToken() + ":clearance-at-deck-level");
                    }
                }

                if (cell != null) {
                    // Tested before adding, so maxOutputCells is an inclusive cap: with a cap of
                    // 2, the third bound cell aborts.
                    if (receipt.outputCellsPrepared >= limits.maxOutputCells()) {
                        throw abort(
                                OverpassClearanceBindingFailure.OUTPUT_CELL_BUDGET_EXCEEDED,
                                "special clearance cells");
                    }
                    // Cells are grouped under the chunk the bound cell reports, and the TreeMap
                    // makes the chunk order used for issuing and indexing deterministic.
                    outputCells.computeIfAbsent(
                            new ChunkAddress(cell.dimension(), cell.chunk()),
                            ignored -> new ArrayList<>())
                            .add(cell);
                    receipt.outputCellsPrepared++;
                }
                addWork(1L, limits, receipt);
                receipt.decisionsAssembled++;
                // Each entry ties the write's position token and role to its decision label and
                // the bound cell's root, or NONE when nothing was bound.
                decisions.put(write.position().canonicalToken())
                        .put(write.role().name())
                        .put(decision)
                        .put(cell == null ? "NONE" : cell.rootSha256());
            }
            decisions.finish();

            // Every evaluated underdeck cell must have been consumed exactly once by some write.
            // Fewer bindings than the rule or demand count means an underdeck cell had no matching
            // clearance reservation.
            if (underdeckCovered.size() != underdeckRules.cellCount()
                    || receipt.underdeckCellsBound != underdeckRules.cellCount()
                    || receipt.underdeckCellsBound != underdeckDemand.cellCount()) {
                throw abort(OverpassClearanceBindingFailure.UNCONSUMED_UNDERDECK_CELL,
                        "underdeck evaluated cell coverage");
            }

            ArrayList<BoundOverpassClearanceChunk> outputChunks =
                    new ArrayList<>(outputCells.size());
            for (Map.Entry<ChunkAddress, ArrayList<BoundOverpassClearanceCell>> entry
                    : outputCells.entrySet()) {
                // Per-chunk cap checked here, after grouping, because a chunk's cell count is only
                // known once all writes are decided; the cap is also passed to the chunk issue
                // call.
                if (entry.getValue().size() > limits.maxCellsPerChunk()) {
                    throw abort(
                            OverpassClearanceBindingFailure.OUTPUT_CHUNK_CELL_BUDGET_EXCEEDED,
                            entry.getKey().token());
                }
                outputChunks.add(BoundOverpassClearanceChunk.issue(
                        CHUNK_PROOF,
                        entry.getKey().dimension,
                        entry.getKey().chunk,
                        entry.getValue(),
                        limits.maxCellsPerChunk()));
            }
            receipt.outputChunksPrepared = outputChunks.size();

            // The publication digest gets one entry per source chunk in scan order, pairing each
            // source slice with the bound chunk at the same address or NONE.
            CanonicalSha256 publication = new CanonicalSha256(
                    "dtc-road-network:overpass-clearance-binding-publication:v1")
                    .put(1L)
                    .put(sourceChunks.size());
            Map<ChunkAddress, BoundOverpassClearanceChunk> chunksByAddress =
                    new HashMap<>(outputChunks.size());
            // Indexing output chunks by address lets each source chunk find its counterpart in
            // constant time; chunks from two plans at one address both resolve to the same output.
            for (BoundOverpassClearanceChunk chunk : outputChunks) {
                chunksByAddress.put(new ChunkAddress(chunk.dimension(), chunk.chunk()), chunk);
            }
            for (SourceChunkOccurrence source : sourceChunks) {
                addWork(1L, limits, receipt);
                receipt.sourceChunksPublished++;
                BoundOverpassClearanceChunk output = chunksByAddress.get(
                        new ChunkAddress(source.dimension, source.chunk));
                publication.put(source.planRoot)
                        .put(source.dimension)
                        .put(source.chunk.x())
                        .put(source.chunk.z())
                        .put(source.sliceRoot)
                        .put(output == null ? "NONE" : output.rootSha256());
            }
            publication.finish();

            // Second capture of roots, counts and source descriptor; any difference from the first
            // capture rejects the result even though binding succeeded.
            if (!state.equals(InputState.capture(
                    junctions, topology, physical, genericDemand, genericSnapshot, genericRules,
                    underdeckDemand, underdeckSnapshot, underdeckRules))) {
                throw abort(OverpassClearanceBindingFailure.UNSTABLE_INPUT,
                        "binding sources changed during compilation");
            }
            // The index root commits to the output chunks in TreeMap order together with the total
            // number of cells prepared.
            String chunkIndex = chunkIndexRoot(outputChunks, receipt.outputCellsPrepared);
            OverpassClearanceBindingReceipt frozen = receipt.freeze(
                    OverpassClearanceBindingFailure.NONE, chunkIndex);
            BoundOverpassClearance clearance = BoundOverpassClearance.issue(
                    BINDING_PROOF, junctions, topology, physical, genericDemand, genericSnapshot,
                    genericRules, underdeckDemand, underdeckSnapshot, underdeckRules, limits,
                    frozen, outputChunks);
            return new OverpassClearanceBindingResult(
                    Optional.of(clearance), OverpassClearanceBindingFailure.NONE, "", frozen);
        } catch (Abort abort) {
            return reject(abort.failure, abort.getMessage(), receipt);
        } catch (ArithmeticException | IllegalArgumentException | IllegalStateException ignored) {
            return reject(OverpassClearanceBindingFailure.UNSTABLE_INPUT,
                    "malformed or unstable binding input", receipt);
        }
    }

    /**
     * Checks by object identity through issuedFor that each derived input was produced from the
     * exact upstream objects passed in, for both the generic evidence chain and the underdeck
     * chain.
     */
    private static void requireObjectChain(
            DecodedJunctionPlanSet junctions,
            VerifiedJunctionTopology topology,
            PhysicalStructurePlan physical,
            PreparedPhysicalEvidenceDemand genericDemand,
            CapturedPhysicalEvidenceSnapshot genericSnapshot,
            EvaluatedPhysicalEvidenceRules genericRules,
            PreparedOverpassClearanceDemand underdeckDemand,
            CapturedOverpassClearanceSnapshot underdeckSnapshot,
            EvaluatedOverpassClearanceRules underdeckRules) {
        if (!genericDemand.issuedFor(physical)
                || !genericSnapshot.issuedFor(genericDemand)
                || !genericRules.issuedFor(physical, genericDemand, genericSnapshot)
                || !underdeckDemand.issuedFor(junctions, topology, physical)
                || !underdeckSnapshot.issuedFor(underdeckDemand)
                || !underdeckRules.issuedFor(underdeckDemand, underdeckSnapshot)) {
            throw abort(OverpassClearanceBindingFailure.OBJECT_IDENTITY_MISMATCH,
                    "binding source object chain");
        }
        // The two snapshots must reference the very same descriptor object; equal but distinct
        // descriptors fail here, while the later check compares their roots.
        if (genericSnapshot.sourceDescriptor() != underdeckSnapshot.sourceDescriptor()) {
            throw abort(OverpassClearanceBindingFailure.SOURCE_DESCRIPTOR_MISMATCH,
                    "capture descriptor object identity");
        }
    }

    /**
     * Ensures the junction set, topology, physical plan and both demands describe the same graph,
     * engineering root, route revision and physical plan root, then that each demand, snapshot and
     * rule set agree on chunk and cell counts.
     */
    private static void requireRootAndCountChain(
            DecodedJunctionPlanSet junctions,
            VerifiedJunctionTopology topology,
            PhysicalStructurePlan physical,
            PreparedPhysicalEvidenceDemand genericDemand,
            CapturedPhysicalEvidenceSnapshot genericSnapshot,
            EvaluatedPhysicalEvidenceRules genericRules,
            PreparedOverpassClearanceDemand underdeckDemand,
            CapturedOverpassClearanceSnapshot underdeckSnapshot,
            EvaluatedOverpassClearanceRules underdeckRules) {
        JunctionPlanSetBinding jb = junctions.binding();
        if (!jb.setRootSha256().equals(topology.junctionSetRootSha256())
                || !junctions.artifactSha256().equals(topology.junctionArtifactSha256())
                || jb.planCount() != topology.planCount()
                || jb.junctionCount() != topology.junctionCount()
                || jb.writeCount() != topology.writeCount()
                || jb.chunkCount() != topology.chunkCount()
                || !topology.graphRootSha256().equals(physical.graphRootSha256())
                || !topology.engineeringRootSha256().equals(physical.engineeringRootSha256())
                || genericDemand.receipt().routeRevision() != physical.routeRevision()
                || underdeckDemand.receipt().routeRevision() != physical.routeRevision()
                || !genericDemand.physicalPlanRootSha256().equals(physical.rootSha256())
                || !underdeckDemand.receipt().physicalPlanRootSha256()
                        .equals(physical.rootSha256())) {
            throw abort(OverpassClearanceBindingFailure.SOURCE_ROOT_MISMATCH,
                    "junction/topology/physical roots");
        }
        if (genericDemand.chunkCount() != genericSnapshot.chunkCount()
                || genericDemand.chunkCount() != genericRules.chunkCount()
                || genericDemand.uniqueCellCount() != genericSnapshot.cellCount()
                || genericDemand.uniqueCellCount() != genericRules.cellCount()
                || underdeckDemand.chunkCount() != underdeckSnapshot.chunkCount()
                || underdeckDemand.chunkCount() != underdeckRules.chunkCount()
                || underdeckDemand.cellCount() != underdeckSnapshot.cellCount()
                || underdeckDemand.cellCount() != underdeckRules.cellCount()) {
            throw abort(OverpassClearanceBindingFailure.SOURCE_COUNT_MISMATCH,
                    "generic or underdeck counts");
        }
        // Both rule sets must report their rules satisfied, underdeck rules must have evaluated
        // both dry air and water, and the two capture descriptors must share one root.
        if (!genericRules.rulesSatisfied() || !underdeckRules.rulesSatisfied()
                || !underdeckRules.dryAirEvaluated() || !underdeckRules.waterEvaluated()
                || !genericSnapshot.sourceDescriptor().rootSha256()
                .equals(underdeckSnapshot.sourceDescriptor().rootSha256())) {
            throw abort(OverpassClearanceBindingFailure.SOURCE_ROOT_MISMATCH,
                    "evaluated-rule or capture roots");
        }
    }

    /**
     * Rejects inputs whose declared sizes exceed the limits before any of them is iterated, so
     * work is bounded by declared counts that the shape check later confirms.
     */
    private static void preflightDeclaredLimits(
            DecodedJunctionPlanSet junctions,
            PhysicalStructurePlan physical,
            PreparedOverpassClearanceDemand underdeckDemand,
            OverpassClearanceBindingLimits limits) {
        JunctionPlanSetBinding jb = junctions.binding();
        if (jb.planCount() > limits.maxPlans()) {
            throw abort(OverpassClearanceBindingFailure.PLAN_BUDGET_EXCEEDED, "junction plans");
        }
        if (jb.junctionCount() > limits.maxJunctions()) {
            throw abort(OverpassClearanceBindingFailure.JUNCTION_BUDGET_EXCEEDED, "junctions");
        }
        if (jb.writeCount() > limits.maxWrites()) {
            throw abort(OverpassClearanceBindingFailure.WRITE_BUDGET_EXCEEDED, "junction writes");
        }
        if (jb.chunkCount() > limits.maxSourceChunks()) {
            throw abort(OverpassClearanceBindingFailure.SOURCE_CHUNK_BUDGET_EXCEEDED,
                    "junction source chunks");
        }
        // Fixed ceilings on the physical plan that the supplied limits cannot raise.
        if (physical.chunkCount() > 262_144 || physical.totalWrites() > 67_108_864) {
            throw abort(OverpassClearanceBindingFailure.SOURCE_COUNT_MISMATCH,
                    "physical plan hard counts");
        }
        // Every underdeck demand cell must become an output cell, so a demand larger than the
        // output budgets could never succeed and is rejected up front.
        if (underdeckDemand.cellCount() > limits.maxOutputCells()) {
            throw abort(OverpassClearanceBindingFailure.OUTPUT_CELL_BUDGET_EXCEEDED,
                    "mandatory underdeck cells");
        }
        if (underdeckDemand.chunkCount() > limits.maxOutputChunks()) {
            throw abort(OverpassClearanceBindingFailure.OUTPUT_CHUNK_BUDGET_EXCEEDED,
                    "mandatory underdeck chunks");
        }
        // One unit per plan and junction, three per write and two per source chunk: 2 plans, 10
        // junctions, 100 writes and 4 chunks declare 2 + 10 + 300 + 8 = 320 units. Exact
        // arithmetic turns overflow into ArithmeticException.
        long declared = Math.addExact(
                Math.addExact(jb.planCount(), jb.junctionCount()),
                Math.addExact(
                        Math.multiplyExact(3L, jb.writeCount()),
                        Math.multiplyExact(2L, jb.chunkCount())));
        if (declared > limits.maxWorkUnits()) {
            throw abort(OverpassClearanceBindingFailure.WORK_BUDGET_EXCEEDED,
                    "declared binding work");
        }
    }

    /**
     * Reads only the special chunks of the physical plan and returns claims keyed by deck-level
     * cell. Budgets are checked against exact claim counts before each chunk's claims are scanned,
     * and each chunk and claim scanned charges one work unit.
     */
    private static Map<CellAddress, PhysicalStructureClaim> indexAffectedPhysical(
            PhysicalStructurePlan physical,
            Set<ChunkAddress> chunks,
            Set<CellAddress> cells,
            OverpassClearanceBindingLimits limits,
            MutableReceipt receipt) {
        if (chunks.size() > limits.maxPhysicalChunks()) {
            throw abort(OverpassClearanceBindingFailure.PHYSICAL_CHUNK_BUDGET_EXCEEDED,
                    "affected physical chunks");
        }
        // Projects total work as the declared non-physical work plus one unit per affected chunk,
        // before any claim is counted.
        long declaredWithoutPhysical = declaredWorkWithoutPhysical(receipt.junctionSet);
        long estimated = Math.addExact(declaredWithoutPhysical, chunks.size());
        if (estimated > limits.maxWorkUnits()) {
            throw abort(OverpassClearanceBindingFailure.WORK_BUDGET_EXCEEDED,
                    "affected physical chunks");
        }
        HashMap<CellAddress, PhysicalStructureClaim> out = new HashMap<>(cells.size());
        int claimScan = 0;
        for (ChunkAddress address : chunks) {
            PhysicalStructureChunk chunk = physical.slice(address.dimension, address.chunk)
                    .orElseThrow(() -> abort(OverpassClearanceBindingFailure.PHYSICAL_CHUNK_MISSING,
                            address.token()));
            int chunkClaims = chunk.claims().size();
            if (chunkClaims > limits.maxPhysicalClaimsPerChunk()) {
                throw abort(
                        OverpassClearanceBindingFailure.PHYSICAL_CHUNK_CLAIM_BUDGET_EXCEEDED,
                        address.token());
            }
            // The running claim total is an int under exact addition, so overflow surfaces as
            // ArithmeticException and then as unstable input.
            claimScan = Math.addExact(claimScan, chunkClaims);
            if (claimScan > limits.maxPhysicalClaims()) {
                throw abort(OverpassClearanceBindingFailure.PHYSICAL_CLAIM_BUDGET_EXCEEDED,
                        "affected physical claims");
            }
            // Adds the claims seen so far to the projection; with 320 declared units, 3 chunks and
            // 50 claims, the total is 373 and must not exceed maxWorkUnits.
            if (Math.addExact(estimated, claimScan) > limits.maxWorkUnits()) {
                throw abort(OverpassClearanceBindingFailure.WORK_BUDGET_EXCEEDED,
                        "exact affected physical work");
            }
            addWork(1L, limits, receipt);
            receipt.affectedPhysicalChunksExamined++;
            // The slice returned for an address must report that same dimension and chunk.
            if (!address.dimension.equals(chunk.dimension()) || !address.chunk.equals(chunk.chunk())) {
                throw abort(OverpassClearanceBindingFailure.UNSTABLE_INPUT, address.token());
            }
            for (PhysicalStructureClaim claim : chunk.claims()) {
                addWork(1L, limits, receipt);
                receipt.affectedPhysicalClaimsExamined++;
                Objects.requireNonNull(claim, "claim");
                // Claims carry no dimension of their own here, so the chunk's dimension is used;
                // the claim's column must also fall inside the chunk it was stored in.
                CellAddress cell = new CellAddress(
                        address.dimension, claim.write().x(), claim.write().y(), claim.write().z());
                if (!address.chunk.equals(cell.chunkAddress().chunk)) {
                    throw abort(OverpassClearanceBindingFailure.UNSTABLE_INPUT, address.token());
                }
                if (cells.contains(cell)) {
                    // Two claims on one special cell would leave the anchor ambiguous; claims
                    // outside the special cells are counted but not indexed.
                    PhysicalStructureClaim previous = out.putIfAbsent(cell, claim);
                    if (previous != null) {
                        throw abort(OverpassClearanceBindingFailure.PHYSICAL_CLAIM_AMBIGUOUS,
                                cell.token());
                    }
                }
            }
        }
        // Returns an unmodifiable copy so later lookups cannot alter the index.
        return Map.copyOf(out);
    }

    /**
     * Binds one write to its evaluated underdeck cell after proving that demand, capture,
     * evaluation, junction write and overhead anchor all refer to one another as the exact objects
     * given, and that the write lies below the primary deck.
     */
    private static BoundOverpassClearanceCell bindUnderdeck(
            JunctionWriteCell write,
            JunctionMeta meta,
            EvaluatedOverpassClearanceCell evaluated,
            PreparedOverpassClearanceDemand underdeckDemand,
            CapturedOverpassClearanceSnapshot underdeckSnapshot,
            EvaluatedOverpassClearanceRules underdeckRules,
            PhysicalStructurePlan physical,
            Map<CellAddress, PhysicalStructureClaim> physicalClaims,
            Set<EvaluatedOverpassClearanceCell> covered,
            Map<JunctionIdentity, String> manifests) {
        RoadPosition position = write.position();
        OverpassClearanceCell demand = underdeckDemand.cell(
                position.dimension(), position.x(), position.y(), position.z()).orElseThrow(
                () -> abort(OverpassClearanceBindingFailure.UNDERDECK_CELL_MISSING,
                        position.canonicalToken()));
        CapturedOverpassClearanceCell captured = underdeckSnapshot.cell(
                position.dimension(), position.x(), position.y(), position.z()).orElseThrow(
                () -> abort(OverpassClearanceBindingFailure.UNDERDECK_CELL_MISSING,
                        position.canonicalToken()));
        // covered.add is last in the chain, so a cell is recorded as consumed only after every
        // other check passes; a second write reaching the same evaluated cell fails here.
        if (underdeckRules.cell(position.dimension(), position.x(), position.y(), position.z())
                .orElse(null) != evaluated
                || evaluated.demandCell() != demand
                || evaluated.capturedCell() != captured
                || !evaluated.evaluatedFor(demand, captured)
                || demand.junctionWrite() != write
                || !demand.encounterId().equals(meta.junction.encounterId())
                || !demand.junctionRootSha256().equals(meta.junction.rootSha256())
                || !demand.junctionPlanRootSha256().equals(meta.plan.rootSha256())
                || !demand.primaryRouteId().equals(meta.primary.routeId)
                || demand.primaryLevelY() != meta.primary.levelY
                || position.y() >= meta.primary.levelY
                || !covered.add(evaluated)) {
            throw abort(OverpassClearanceBindingFailure.UNDERDECK_CELL_IDENTITY_MISMATCH,
                    position.canonicalToken());
        }
        // The overhead anchor is the deck-level claim in the write's column and must be the
        // identical claim object the demand names, with an underdeck role, the primary route and a
        // bridge structure kind.
        PhysicalStructureClaim claim = physicalClaims.get(new CellAddress(
                position.dimension(), position.x(), meta.primary.levelY, position.z()));
        if (claim == null || claim != demand.overheadAnchor()
                || !BoundOverpassClearanceCell.isUnderdeckRole(claim.role())
                || !claim.routeId().equals(meta.primary.routeId)
                || !claim.structureKind().isBridge()) {
            throw abort(OverpassClearanceBindingFailure.UNDERDECK_ANCHOR_MISMATCH,
                    position.canonicalToken());
        }
        bindManifest(meta, claim, manifests);
        return BoundOverpassClearanceCell.issueUnderdeck(
                CELL_PROOF, write, underdeckRules, evaluated, physical);
    }

    /**
     * Binds a clearance reservation above the deck: the deck-level claim in its column must be a
     * headroom-role bridge claim on the primary route, and generic evidence at the write's
     * position must record a bridge-clearance purpose and dry air.
     */
    private static BoundOverpassClearanceCell bindHeadroom(
            JunctionWriteCell write,
            JunctionMeta meta,
            PhysicalStructurePlan physical,
            Map<CellAddress, PhysicalStructureClaim> physicalClaims,
            PreparedPhysicalEvidenceDemand genericDemand,
            CapturedPhysicalEvidenceSnapshot genericSnapshot,
            EvaluatedPhysicalEvidenceRules genericRules,
            Map<JunctionIdentity, String> manifests) {
        RoadPosition position = write.position();
        PhysicalStructureClaim claim = physicalClaims.get(new CellAddress(
                position.dimension(), position.x(), meta.primary.levelY, position.z()));
        if (claim == null) {
            throw abort(OverpassClearanceBindingFailure.PHYSICAL_CLAIM_MISSING,
                    position.canonicalToken());
        }
        if (!BoundOverpassClearanceCell.isHeadroomRole(claim.role())
                || !claim.routeId().equals(meta.primary.routeId)
                || !claim.structureKind().isBridge()) {
            throw abort(OverpassClearanceBindingFailure.HEADROOM_ANCHOR_MISMATCH,
                    position.canonicalToken());
        }
        // Purposes demanded at the exact write position; without BRIDGE_CLEARANCE among them the
        // cell was never asked to be checked for headroom.
        List<PhysicalEvidencePurpose> purposes = genericDemand.purposesAt(
                position.dimension(), position.x(), position.y(), position.z());
        if (!purposes.contains(PhysicalEvidencePurpose.BRIDGE_CLEARANCE)) {
            throw abort(OverpassClearanceBindingFailure.HEADROOM_PURPOSE_MISSING,
                    position.canonicalToken());
        }
        CapturedPhysicalEvidenceCell captured = genericSnapshot.cell(
                position.dimension(), position.x(), position.y(), position.z()).orElseThrow(
                () -> abort(OverpassClearanceBindingFailure.HEADROOM_EVIDENCE_MISSING,
                        position.canonicalToken()));
        // The captured purposes must equal the demanded list exactly, order included, and the
        // captured facts must show dry air.
        if (!captured.purposes().equals(purposes) || !BoundOverpassClearanceCell.dryAir(captured.facts())) {
            throw abort(OverpassClearanceBindingFailure.HEADROOM_FACT_MISMATCH,
                    position.canonicalToken());
        }
        // The generic rules must hold a slice for the write's chunk in its dimension; a missing
        // slice is reported as a fact mismatch.
        if (genericRules.slice(position.dimension(), write.chunk()).isEmpty()) {
            throw abort(OverpassClearanceBindingFailure.HEADROOM_FACT_MISMATCH,
                    position.canonicalToken());
        }
        bindManifest(meta, claim, manifests);
        return BoundOverpassClearanceCell.issueHeadroom(
                CELL_PROOF,
                write,
                meta.junction.encounterId(),
                meta.junction.rootSha256(),
                meta.plan.rootSha256(),
                meta.primary.routeId,
                meta.primary.levelY,
                claim,
                genericDemand,
                genericSnapshot,
                genericRules,
                captured,
                physical);
    }

    /**
     * All anchors of one junction must share a manifest root: the first bound claim fixes it, and
     * a later claim with a different root rejects the compile.
     */
    private static void bindManifest(
            JunctionMeta meta,
            PhysicalStructureClaim claim,
            Map<JunctionIdentity, String> manifests) {
        JunctionIdentity key = new JunctionIdentity(
                meta.junction.dimension(), meta.junction.encounterId());
        String previous = manifests.putIfAbsent(key, claim.manifestRootSha256());
        if (previous != null && !previous.equals(claim.manifestRootSha256())) {
            throw abort(OverpassClearanceBindingFailure.MANIFEST_MISMATCH, key.token());
        }
    }

    /**
     * Special means at or above the deck, or carrying an evaluated underdeck cell; lower cells
     * without one need no physical anchor and are skipped by the physical scan.
     */
    private static boolean isSpecial(
            JunctionWriteCell write, int deckY, EvaluatedOverpassClearanceRules underdeckRules) {
        RoadPosition position = write.position();
        return position.y() >= deckY
                || underdeckRules.cell(
                position.dimension(), position.x(), position.y(), position.z()).isPresent();
    }

    /**
     * Accepts only a four-leg junction with two routes on two distinct levels, where every leg of
     * the primary route sits on the higher level. Legs A@70, A@70, B@64, B@64 with primary route A
     * give (A, 70); primary route B gives null.
     */
    private static PrimaryLevel primaryLevel(PlannedJunction junction) {
        TreeSet<Integer> levels = new TreeSet<>();
        TreeSet<Integer> primaryLevels = new TreeSet<>();
        Set<String> routes = new HashSet<>();
        for (JunctionLeg leg : junction.legs()) {
            levels.add(leg.levelY());
            routes.add(leg.routeId());
            if (leg.routeId().equals(junction.primaryRouteId())) {
                primaryLevels.add(leg.levelY());
            }
        }
        // The intValue calls compare boxed Integers by value rather than by reference.
        if (junction.legs().size() != 4
                || routes.size() != 2
                || levels.size() != 2
                || primaryLevels.size() != 1
                || primaryLevels.getFirst().intValue() != levels.getLast().intValue()) {
            return null;
        }
        return new PrimaryLevel(junction.primaryRouteId(), primaryLevels.getFirst());
    }

    /**
     * Repeats the preflight work formula so the physical scan can add its own units onto the same
     * declared base.
     */
    private static long declaredWorkWithoutPhysical(DecodedJunctionPlanSet junctions) {
        JunctionPlanSetBinding b = junctions.binding();
        return Math.addExact(
                Math.addExact(b.planCount(), b.junctionCount()),
                Math.addExact(
                        Math.multiplyExact(3L, b.writeCount()),
                        Math.multiplyExact(2L, b.chunkCount())));
    }

    /**
     * Comparing units with the remaining budget avoids overflowing workUnits: with a cap of 100
     * and 99 used, one unit passes and the next aborts. Negative units abort too.
     */
    private static void addWork(
            long units, OverpassClearanceBindingLimits limits, MutableReceipt receipt) {
        if (units < 0L || units > limits.maxWorkUnits() - receipt.workUnits) {
            throw abort(OverpassClearanceBindingFailure.WORK_BUDGET_EXCEEDED,
                    "overpass clearance binding work");
        }
        receipt.workUnits += units;
    }

    /**
     * The digest commits to a format number, chunk count, cell count and each chunk root in list
     * order, so reordering chunks changes the root.
     */
    private static String chunkIndexRoot(
            List<BoundOverpassClearanceChunk> chunks, int cells) {
        CanonicalSha256 sha = new CanonicalSha256(
                "dtc-road-network:bound-overpass-clearance-chunk-index:v1")
                .put(1L)
                .put(chunks.size())
                .put(cells);
        chunks.forEach(chunk -> sha.put(chunk.rootSha256()));
        return sha.finish();
    }

    /**
     * Freezes the receipt with the empty chunk index root, and replaces a null message with an
     * empty string.
     */
    private static OverpassClearanceBindingResult reject(
            OverpassClearanceBindingFailure failure,
            String message,
            MutableReceipt receipt) {
        OverpassClearanceBindingReceipt frozen = receipt.freeze(
                failure, BoundOverpassClearance.emptyChunkIndexRoot());
        return new OverpassClearanceBindingResult(
                Optional.empty(), failure, Objects.requireNonNullElse(message, ""), frozen);
    }

    /**
     * Returns the exception rather than throwing it, so call sites write throw abort(...) or pass
     * it through an orElseThrow supplier.
     */
    private static Abort abort(
            OverpassClearanceBindingFailure failure, String message) {
        return new Abort(failure, message);
    }

    /**
     * Carries a failure code out of nested checks to compile's catch block; the code is required
     * non-null.
     */
    private static final class Abort extends RuntimeException {
        private final OverpassClearanceBindingFailure failure;

        private Abort(OverpassClearanceBindingFailure failure, String message) {
            super(message);
            this.failure = Objects.requireNonNull(failure, "failure");
        }
    }

    /**
     * Holds the inputs and the running counters shared by every step of one compile call; it is
     * frozen into an immutable receipt on both success and rejection.
     */
    private static final class MutableReceipt {
        private final DecodedJunctionPlanSet junctionSet;
        private final VerifiedJunctionTopology topology;
        private final PhysicalStructurePlan physical;
        private final PreparedPhysicalEvidenceDemand genericDemand;
        private final CapturedPhysicalEvidenceSnapshot genericSnapshot;
        private final EvaluatedPhysicalEvidenceRules genericRules;
        private final PreparedOverpassClearanceDemand underdeckDemand;
        private final CapturedOverpassClearanceSnapshot underdeckSnapshot;
        private final EvaluatedOverpassClearanceRules underdeckRules;
        private final OverpassClearanceBindingLimits limits;
        private int plansExamined;
        private int junctionsExamined;
        private int writeOccurrencesExamined;
        private int decisionsIssued;
        private int decisionsAssembled;
        private int sourceChunksExamined;
        private int sourceChunksPublished;
        private int affectedPhysicalChunksExamined;
        private int affectedPhysicalClaimsExamined;
        private int overpassesExamined;
        private int otherWritesIgnored;
        private int ordinaryLowerClearanceIgnored;
        private int underdeckCellsBound;
        private int headroomCellsBound;
        private int outputChunksPrepared;
        private int outputCellsPrepared;
        private long workUnits;

        private MutableReceipt(
                DecodedJunctionPlanSet junctionSet,
                VerifiedJunctionTopology topology,
                PhysicalStructurePlan physical,
                PreparedPhysicalEvidenceDemand genericDemand,
                CapturedPhysicalEvidenceSnapshot genericSnapshot,
                EvaluatedPhysicalEvidenceRules genericRules,
                PreparedOverpassClearanceDemand underdeckDemand,
                CapturedOverpassClearanceSnapshot underdeckSnapshot,
                EvaluatedOverpassClearanceRules underdeckRules,
                OverpassClearanceBindingLimits limits) {
            this.junctionSet = junctionSet;
            this.topology = topology;
            this.physical = physical;
            this.genericDemand = genericDemand;
            this.genericSnapshot = genericSnapshot;
            this.genericRules = genericRules;
            this.underdeckDemand = underdeckDemand;
            this.underdeckSnapshot = underdeckSnapshot;
            this.underdeckRules = underdeckRules;
            this.limits = limits;
        }

        private OverpassClearanceBindingReceipt freeze(
                OverpassClearanceBindingFailure failure, String chunkIndexRootSha256) {
            return OverpassClearanceBindingReceipt.create(
                    junctionSet, topology, physical, genericDemand, genericSnapshot, genericRules,
                    underdeckDemand, underdeckSnapshot, underdeckRules, limits,
                    plansExamined, junctionsExamined, writeOccurrencesExamined,
                    decisionsIssued, decisionsAssembled, sourceChunksExamined,
                    sourceChunksPublished, affectedPhysicalChunksExamined,
                    affectedPhysicalClaimsExamined, overpassesExamined,
                    otherWritesIgnored, ordinaryLowerClearanceIgnored,
                    underdeckCellsBound, headroomCellsBound, outputChunksPrepared,
                    outputCellsPrepared, workUnits, failure, chunkIndexRootSha256);
        }
    }

    /**
     * Record equality compares every root string, count and the source descriptor, so any change
     * between the two captures in compile makes them unequal.
     */
    private record InputState(
            String junctionSetRoot,
            String junctionArtifact,
            String topologyRoot,
            String physicalRoot,
            String genericDemandRoot,
            String genericSnapshotRoot,
            String genericRulesRoot,
            String underdeckDemandRoot,
            String underdeckSnapshotRoot,
            String underdeckRulesRoot,
            Object sourceDescriptor,
            int plans,
            int junctions,
            int writes,
            int sourceChunks,
            int physicalChunks,
            int physicalClaims,
            int genericChunks,
            int genericCells,
            int underdeckChunks,
            int underdeckCells) {
        private static InputState capture(
                DecodedJunctionPlanSet junctions,
                VerifiedJunctionTopology topology,
                PhysicalStructurePlan physical,
                PreparedPhysicalEvidenceDemand genericDemand,
                CapturedPhysicalEvidenceSnapshot genericSnapshot,
                EvaluatedPhysicalEvidenceRules genericRules,
                PreparedOverpassClearanceDemand underdeckDemand,
                CapturedOverpassClearanceSnapshot underdeckSnapshot,
                EvaluatedOverpassClearanceRules underdeckRules) {
            return new InputState(
                    junctions.binding().setRootSha256(), junctions.artifactSha256(),
                    topology.rootSha256(), physical.rootSha256(),
                    genericDemand.rootSha256(), genericSnapshot.rootSha256(), genericRules.rootSha256(),
                    underdeckDemand.rootSha256(), underdeckSnapshot.rootSha256(), underdeckRules.rootSha256(),
                    genericSnapshot.sourceDescriptor(), junctions.binding().planCount(),
                    junctions.binding().junctionCount(), junctions.binding().writeCount(),
                    junctions.binding().chunkCount(), physical.chunkCount(), physical.totalWrites(),
                    genericDemand.chunkCount(), genericDemand.uniqueCellCount(),
                    underdeckDemand.chunkCount(), underdeckDemand.cellCount());
        }
    }

    /**
     * The primary route and the y level of its deck, the level below which underdeck cells lie and
     * above which headroom cells lie.
     */
    private record PrimaryLevel(String routeId, int levelY) {
    }

    private record JunctionMeta(JunctionPlan plan, PlannedJunction junction, PrimaryLevel primary) {
    }

    /**
     * Identifies a junction across plans by dimension and encounter id; token is the text used in
     * failure messages and never for lookup.
     */
    private record JunctionIdentity(String dimension, String encounterId) {
        private String token() {
            return dimension + "/" + encounterId;
        }
    }

    private record WriteIdentity(String dimension, int x, int y, int z, JunctionWriteRole role) {
    }

    private record WriteOccurrence(JunctionWriteCell write, JunctionMeta meta) {
    }

    /**
     * Ordered by dimension, then by the chunk key's own order, giving the sorted iteration used
     * for the physical scan and output chunks.
     */
    private record ChunkAddress(String dimension, ChunkKey chunk)
            implements Comparable<ChunkAddress> {
        @Override
        public int compareTo(ChunkAddress other) {
            int result = dimension.compareTo(other.dimension);
            return result != 0 ? result : chunk.compareTo(other.chunk);
        }

        private String token() {
            return dimension + "/" + chunk.x() + "/" + chunk.z();
        }
    }

    /**
     * Equality uses all four coordinates, while the order sorts by x and z before y so cells in
     * one column sit together.
     */
    private record CellAddress(String dimension, int x, int y, int z)
            implements Comparable<CellAddress> {
        private ChunkAddress chunkAddress() {
            return new ChunkAddress(dimension, ChunkKey.containing(x, z));
        }

        private String token() {
            return dimension + "/" + x + "/" + y + "/" + z;
        }

        @Override
        public int compareTo(CellAddress other) {
            int result = dimension.compareTo(other.dimension);
            if (result == 0) result = Integer.compare(x, other.x);
            if (result == 0) result = Integer.compare(z, other.z);
            return result != 0 ? result : Integer.compare(y, other.y);
        }
    }

    /**
     * Flattens a write's position for building the special cell and its column's output chunk.
     */
    private record RoadPositionView(String dimension, int x, int y, int z) {
        private static RoadPositionView of(JunctionWriteCell write) {
            RoadPosition position = write.position();
            return new RoadPositionView(position.dimension(), position.x(), position.y(), position.z());
        }

        private ChunkAddress chunkAddress() {
            return new ChunkAddress(dimension, ChunkKey.containing(x, z));
        }
    }

    private record SourceChunkOccurrence(
            String planRoot, String dimension, ChunkKey chunk, String sliceRoot)
            implements Comparable<SourceChunkOccurrence> {
        @Override
        public int compareTo(SourceChunkOccurrence other) {
            // Orders by dimension, chunk, then plan root and slice root, so occurrences of one
            // chunk from different plans have a total order.
            int result = dimension.compareTo(other.dimension);
            if (result == 0) result = chunk.compareTo(other.chunk);
            if (result == 0) result = planRoot.compareTo(other.planRoot);
            return result != 0 ? result : sliceRoot.compareTo(other.sliceRoot);
        }
    }

    /**
     * Private constructors mean only code inside this compiler can create these proof instances.
     */
    static final class CellIssueProof implements BoundOverpassClearanceCell.IssueProof {
        private CellIssueProof() {
        }
    }

    static final class ChunkIssueProof implements BoundOverpassClearanceChunk.IssueProof {
        private ChunkIssueProof() {
        }
    }

    static final class BindingIssueProof implements BoundOverpassClearance.IssueProof {
        private BindingIssueProof() {
        }
    }
}

/*
 * Checks OVERPASS junction writes against a Core road write plan, a physical structure plan and
 * bound clearance proofs, and builds a per-chunk plan of bound cells from them. compile first
 * confirms that the five inputs agree on roots and counts and fit the declared budgets. It then
 * scans every plan, source chunk slice, junction and write once, recording each write with
 * per-junction metadata for OVERPASS junctions. A second pass decides each OVERPASS write: a
 * proven headroom cell becomes write-free, and every other cell must be backed by a Core claim,
 * plus a physical claim where the Core claim came from a physical structure, checked according to
 * its role. Cells are grouped by chunk and hashed into decision and publication digests, the
 * inputs are re-captured to detect change, and the plan is issued. One MutableReceipt counts
 * progress and work units throughout, so a rejection still reports how far compilation got.
 */
package com.ixnovik.roadnetwork.materialization.core;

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
import com.ixnovik.roadnetwork.materialization.MaterialRole;
import com.ixnovik.roadnetwork.materialization.MaterialVariant;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.WritePhase;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureChunk;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureClaim;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructurePlan;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureRole;
import com.ixnovik.roadnetwork.structure.physical.evidence.junction.binding.BoundOverpassClearance;
import com.ixnovik.roadnetwork.structure.physical.evidence.junction.binding.BoundOverpassClearanceCell;
import com.ixnovik.roadnetwork.structure.physical.evidence.junction.binding.OverpassClearanceBindingFailure;
import com.ixnovik.roadnetwork.structure.physical.evidence.junction.binding.OverpassClearanceBindingKind;
import com.ixnovik.roadnetwork.structure.physical.evidence.junction.binding.OverpassClearanceBindingReceipt;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collections;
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

/**
 * Holds no per-call state in fields. Every compile call builds its own receipt, indexes and
 * buffers, so one instance can serve repeated calls.
 */
public final class CoreOverpassJunctionCompiler {
    /**
     * Fed into both the decisions digest and the publication digest right after their domain
     * labels, so changing it changes every digest this compiler produces.
     */
    public static final int COMPILER_VERSION = 1;

    /**
     * The nested proof classes have private constructors, so only this class can create these
     * three tokens. They are handed to the cell, chunk and plan issue factories respectively.
     */
    private static final CellIssueProof CELL_PROOF = new CellIssueProof();
    private static final ChunkIssueProof CHUNK_PROOF = new ChunkIssueProof();
    private static final PlanIssueProof PLAN_PROOF = new PlanIssueProof();

    public CoreOverpassJunctionResult compile(
            CoreRoadWritePlan base,
            DecodedJunctionPlanSet junctions,
            VerifiedJunctionTopology topology,
            PhysicalStructurePlan physical,
            BoundOverpassClearance clearance) {
        // Delegates with the default limits, so both overloads run the same validation and
        // budgeting path.
        return compile(base, junctions, topology, physical, clearance,
                CoreOverpassJunctionLimits.defaults());
    }

    public CoreOverpassJunctionResult compile(
            CoreRoadWritePlan base,
            DecodedJunctionPlanSet junctions,
            VerifiedJunctionTopology topology,
            PhysicalStructurePlan physical,
            BoundOverpassClearance clearance,
            CoreOverpassJunctionLimits contractLimits) {
        Objects.requireNonNull(base, "base");
        Objects.requireNonNull(junctions, "junctions");
        Objects.requireNonNull(topology, "topology");
        Objects.requireNonNull(physical, "physical");
        Objects.requireNonNull(clearance, "clearance");
        Objects.requireNonNull(contractLimits, "limits");

        // Created before any validation so that both the success path and every rejection path
        // freeze the same counters, reflecting exactly how far the run got.
        MutableReceipt receipt = new MutableReceipt(
                base, junctions, topology, physical, clearance, contractLimits);
        // Snapshot of root hashes and counts from all five inputs. It is compared with a fresh
        // capture just before issuing, and any difference rejects the run as UNSTABLE_INPUT.
        InputState state = InputState.capture(base, junctions, topology, physical, clearance);
        try {
            // Source agreement is checked before preflight because preflight trusts the binding
            // counts, which validateSources has just matched against the topology.
            validateSources(base, junctions, topology, physical, clearance);
            preflight(junctions, clearance, contractLimits);

            List<JunctionPlan> plans = junctions.plans();
            // Capacities come from the declared counts, which preflight has already bounded by the
            // limits.
            ArrayList<WriteOccurrence> writes = new ArrayList<>(junctions.binding().writeCount());
            ArrayList<SourceChunkOccurrence> sourceOccurrences =
                    new ArrayList<>(junctions.binding().chunkCount());
            // Keyed by dimension plus encounter id across all plans, so two junctions that share
            // an encounter id in different plans are still rejected as duplicates.
            HashSet<JunctionIdentity> junctionIdentities = new HashSet<>();
            // Covers writes from every junction, OVERPASS or not, so no two junction writes
            // anywhere in the set may target the same block.
            HashSet<Cell> junctionWriteCells = new HashSet<>();
            // A sorted set, so Core chunks are indexed in a deterministic dimension-then-chunk
            // order no matter which plan a write came from.
            TreeSet<ChunkAddress> affectedAddresses = new TreeSet<>();
            // Counts OVERPASS writes per chunk so the output budgets can be checked before any
            // Core chunk is indexed.
            TreeMap<ChunkAddress, Integer> outputPerChunk = new TreeMap<>();

            for (JunctionPlan plan : plans) {
                // Costs one unit per plan. Together with one unit per junction, three per write
                // (scan, decision, assembly) and two per source chunk (scan, publication), this
                // mirrors the minimum estimate that preflight checks.
                charge(1L, contractLimits, receipt);
                receipt.plansExamined++;
                Objects.requireNonNull(plan, "plan");
                for (ChunkKey key : plan.chunkKeys()) {
                    charge(1L, contractLimits, receipt);
                    receipt.sourceChunksExamined++;
                    // Each chunk key a plan lists must have a slice. A missing slice aborts with
                    // the plan root and the chunk coordinates as the message.
                    JunctionChunkSlice slice = plan.sliceForChunk(key)
                            .orElseThrow(() -> abort(
                                    CoreOverpassJunctionFailure.SOURCE_CHUNK_MISSING,
                                    plan.rootSha256() + ":" + key.x() + ":" + key.z()));
                    // The slice returned for a key must report that same key, or its address is
                    // inconsistent with the plan.
                    if (!key.equals(slice.chunk())) {
                        throw abort(CoreOverpassJunctionFailure.SOURCE_ADDRESS_MISMATCH,
                                plan.rootSha256() + ":chunk-key");
                    }
                    // Recorded in scan order. That order later fixes the sequence in which the
                    // publication digest consumes source chunks.
                    sourceOccurrences.add(new SourceChunkOccurrence(
                            plan.rootSha256(), slice.dimension(), key, slice.rootSha256()));
                }
                for (PlannedJunction junction : plan.junctions()) {
                    charge(1L, contractLimits, receipt);
                    receipt.junctionsExamined++;
                    Objects.requireNonNull(junction, "junction");
                    JunctionIdentity identity = new JunctionIdentity(
                            junction.dimension(), junction.encounterId());
                    if (!junctionIdentities.add(identity)) {
                        throw abort(CoreOverpassJunctionFailure.DUPLICATE_JUNCTION,
                                identity.token());
                    }
                    // Stays null for non-OVERPASS junctions. Their writes are still checked for
                    // dimension and duplicate position, but in the second pass they are only
                    // counted as ignored.
                    JunctionMeta meta = null;
                    if (junction.kind() == JunctionKind.OVERPASS) {
                        // Rejects an OVERPASS junction unless its primary route sits on a single
                        // level that is the upper of exactly two leg levels.
                        PrimaryLevel primary = primaryLevel(junction);
                        if (primary == null) {
                            throw abort(CoreOverpassJunctionFailure.AMBIGUOUS_PRIMARY_LEVEL,
                                    identity.token());
                        }
                        meta = new JunctionMeta(
                                plan, junction, primary, routesByLevel(junction));
                        receipt.overpassesExamined++;
                    }
                    for (JunctionWriteCell write : junction.writes()) {
                        charge(1L, contractLimits, receipt);
                        receipt.writesExamined++;
                        Objects.requireNonNull(write, "write");
                        RoadPosition position = write.position();
                        // Every write must lie in its junction's dimension, because later lookups
                        // key cells and chunks by the write's own dimension.
                        if (!junction.dimension().equals(position.dimension())) {
                            throw abort(CoreOverpassJunctionFailure.SOURCE_ADDRESS_MISMATCH,
                                    position.canonicalToken());
                        }
                        Cell cell = Cell.of(position);
                        if (!junctionWriteCells.add(cell)) {
                            throw abort(CoreOverpassJunctionFailure.DUPLICATE_WRITE_POSITION,
                                    position.canonicalToken());
                        }
                        // Surfaces are registered during the scan, and clearance cells are checked
                        // only in the later pass, so a clearance write listed before the surface
                        // beneath it still finds that surface through surfaceBelow.
                        writes.add(new WriteOccurrence(write, meta));
                        if (meta != null) {
                            receipt.overpassWritesExamined++;
                            meta.addSurface(write);
                            ChunkAddress address = cell.chunkAddress();
                            affectedAddresses.add(address);
                            // addExact throws ArithmeticException on overflow, which the outer
                            // catch turns into an UNSTABLE_INPUT rejection.
                            outputPerChunk.merge(address, 1, Math::addExact);
                        }
                    }
                }
            }

            // Guards against plans or junctions that yield a different number of items than the
            // binding declared.
            validateScannedShape(junctions, plans, writes, sourceOccurrences, receipt);
            if (receipt.overpassesExamined == 0) {
                throw abort(CoreOverpassJunctionFailure.NO_OVERPASS,
                        "junction set contains no OVERPASS");
            }
            // Every OVERPASS write later becomes exactly one output cell or aborts the run, so
            // these counts are the final output sizes and can be budgeted before any indexing work
            // is spent.
            validateOutputCounts(outputPerChunk, receipt, contractLimits);

            TreeMap<ChunkAddress, IndexedCoreChunk> coreIndex = new TreeMap<>();
            // Every chunk that holds an OVERPASS write is indexed here, so the coreIndex lookup in
            // the decision loop always finds an entry.
            for (ChunkAddress address : affectedAddresses) {
                coreIndex.put(address, indexCoreChunk(base, address, contractLimits, receipt));
            }

            // Filled lazily, and only for chunks where some Core claim comes from a physical
            // structure.
            TreeMap<ChunkAddress, IndexedPhysicalChunk> physicalIndex = new TreeMap<>();
            TreeMap<ChunkAddress, ArrayList<CoreOverpassJunctionCell>> cellsByAddress =
                    new TreeMap<>();
            // Compares proofs by reference, so each bound proof object can be consumed once. The
            // set's size is later checked against the clearance cell count.
            Set<BoundOverpassClearanceCell> unusedProofs =
                    Collections.newSetFromMap(new IdentityHashMap<>());
            // Seeded with a domain label, the compiler version and the write count. It then takes
            // four values per write: position token, role, outcome, and cell root or NONE.
            CanonicalSha256 decisions = new CanonicalSha256(
                    "dtc-road-network:core-overpass-junction-decisions:v1")
                    .put((long) COMPILER_VERSION)
                    .put(writes.size());

            for (WriteOccurrence occurrence : writes) {
                charge(1L, contractLimits, receipt);
                receipt.decisionsIssued++;
                JunctionWriteCell junctionWrite = occurrence.write;
                JunctionMeta meta = occurrence.meta;
                CoreOverpassJunctionCell cell;
                // Set only for a CLEARANCE_RESERVATION with no proof that passes regular backing,
                // that is, an ordinary excavated cell below the primary level.
                boolean ordinaryLowerClearance = false;
                String outcome;
                if (meta == null) {
                    receipt.nonOverpassWritesIgnored++;
                    cell = null;
                    outcome = "IGNORED_NON_OVERPASS";
                } else {
                    Cell key = Cell.of(junctionWrite.position());
                    // Never null, because the scan added this write's chunk address to
                    // affectedAddresses.
                    IndexedCoreChunk indexedCore =
                            coreIndex.get(key.chunkAddress());
                    CoreRoadWriteClaim coreClaim = indexedCore.claims.get(key);
                    CoreRoadReservation reservation = indexedCore.reservations.get(key);
                    // Proofs are looked up by exact block. Absence is allowed here and resolved by
                    // the role and level rules below.
                    BoundOverpassClearanceCell clearanceCell = clearance
                            .cell(key.dimension, key.x, key.y, key.z).orElse(null);
                    if (clearanceCell != null) {
                        // The proof must name this exact write object, junction, plan, primary
                        // route and level before it can be counted or bind a manifest.
                        validateClearanceIdentity(junctionWrite, meta, clearanceCell);
                        if (!unusedProofs.add(clearanceCell)) {
                            throw abort(CoreOverpassJunctionFailure.CLEARANCE_CELL_IDENTITY_MISMATCH,
                                    junctionWrite.position().canonicalToken() + ":proof-reused");
                        }
                        // All proofs, bridge deck claims and support claims of one junction must
                        // agree on a single manifest root.
                        meta.bindManifest(clearanceCell.manifestRootSha256());
                    }
                    // Headroom path: the write must be a clearance reservation strictly above the
                    // primary level, with no Core claim there. For example, with the primary level
                    // at 70, a HEADROOM proof at y=70 or y=65 aborts, while one at y=72 is
                    // accepted.
                    if (clearanceCell != null
                            && clearanceCell.kind() == OverpassClearanceBindingKind.HEADROOM) {
                        if (junctionWrite.role() != JunctionWriteRole.CLEARANCE_RESERVATION
                                || junctionWrite.position().y() <= meta.primary.levelY) {
                            throw abort(CoreOverpassJunctionFailure.CLEARANCE_CELL_KIND_MISMATCH,
                                    junctionWrite.position().canonicalToken());
                        }
                        if (coreClaim != null) {
                            throw abort(CoreOverpassJunctionFailure.UNEXPECTED_CORE_CLAIM_AT_HEADROOM,
                                    junctionWrite.position().canonicalToken());
                        }
                        // A write-free cell carries neither a Core claim nor a physical claim,
                        // only the clearance proof.
                        cell = issueCell(CoreOverpassBindingKind.WRITE_FREE_HEADROOM,
                                junctionWrite, meta, null, null, clearanceCell);
                        outcome = "WRITE_FREE_HEADROOM";
                    } else {
                        // A clearance reservation at or above the primary level is valid only with
                        // a HEADROOM proof, so its absence aborts before the Core claim is
                        // consulted.
                        if (clearanceCell == null
                                && junctionWrite.role() == JunctionWriteRole.CLEARANCE_RESERVATION
                                && junctionWrite.position().y() >= meta.primary.levelY) {
                            throw abort(CoreOverpassJunctionFailure.CLEARANCE_CELL_MISSING,
                                    junctionWrite.position().canonicalToken());
                        }
                        // Every OVERPASS cell other than proven headroom must already be written
                        // by the Core plan.
                        if (coreClaim == null) {
                            throw abort(CoreOverpassJunctionFailure.CORE_CLAIM_MISSING,
                                    junctionWrite.position().canonicalToken());
                        }
                        if (coreClaim.source() == CoreRoadWriteSource.PHYSICAL_SIGN) {
                            throw abort(CoreOverpassJunctionFailure.CORE_WRITE_MISMATCH,
                                    junctionWrite.position().canonicalToken() + ":physical-sign");
                        }
                        // A Core reservation may share a cell only with a clearance reservation.
                        // Any other role at that cell is a collision.
                        if (reservation != null
                                && junctionWrite.role() != JunctionWriteRole.CLEARANCE_RESERVATION) {
                            throw abort(CoreOverpassJunctionFailure.SIGN_RESERVATION_COLLISION,
                                    junctionWrite.position().canonicalToken());
                        }
                        PhysicalStructureClaim physicalClaim = null;
                        // Only claims sourced from a physical structure pull in the physical
                        // index, and their full provenance must match the Core claim and the
                        // primary bridge route.
                        if (coreClaim.source() == CoreRoadWriteSource.PHYSICAL_STRUCTURE) {
                            physicalClaim = physicalClaim(
                                    physical, key, physicalIndex, contractLimits, receipt);
                            validatePhysicalProvenance(coreClaim, physicalClaim, meta);
                        }
                        CoreOverpassBindingKind kind =
                                CoreOverpassBindingKind.CORE_BACKED_REGULAR;
                        // Underdeck path: the proof must be UNDERDECK and the write a clearance
                        // reservation strictly below the primary level, backed by a
                        // surface-sourced excavation with no physical claim.
                        if (clearanceCell != null) {
                            if (clearanceCell.kind() != OverpassClearanceBindingKind.UNDERDECK
                                    || junctionWrite.role() != JunctionWriteRole.CLEARANCE_RESERVATION
                                    || junctionWrite.position().y() >= meta.primary.levelY) {
                                throw abort(CoreOverpassJunctionFailure.CLEARANCE_CELL_KIND_MISMATCH,
                                        junctionWrite.position().canonicalToken());
                            }
                            validateClearanceBacking(junctionWrite, coreClaim, meta);
                            if (physicalClaim != null) {
                                throw abort(CoreOverpassJunctionFailure.CORE_WRITE_MISMATCH,
                                        junctionWrite.position().canonicalToken()
                                                + ":underdeck-physical-write");
                            }
                            kind = CoreOverpassBindingKind.CORE_BACKED_UNDERDECK;
                        } else {
                            // Without a proof, the write is checked by role. A clearance
                            // reservation that reaches here lies below the primary level, because
                            // higher ones were rejected above.
                            validateRegularBacking(
                                    junctionWrite, coreClaim, physicalClaim, meta);
                            if (junctionWrite.role()
                                    == JunctionWriteRole.CLEARANCE_RESERVATION) {
                                ordinaryLowerClearance = true;
                            }
                        }
                        // Ties the Core claim to the junction's encounter id, junction root and
                        // plan root so the issued cell records where its backing came from.
                        CoreJunctionClaim binding = new CoreJunctionClaim(
                                junctionWrite,
                                meta.junction.encounterId(),
                                meta.junction.rootSha256(),
                                meta.plan.rootSha256(),
                                coreClaim);
                        cell = issueCell(kind, junctionWrite, meta, binding,
                                physicalClaim, clearanceCell);
                        outcome = kind == CoreOverpassBindingKind.CORE_BACKED_UNDERDECK
                                ? "CORE_BACKED_UNDERDECK"
                                : "CORE_BACKED_REGULAR";
                    }
                    // Enforces the cumulative output budgets and bumps the per-role counters
                    // before the kind counters below.
                    retain(cellsByAddress, cell, contractLimits, receipt);
                    switch (cell.kind()) {
                        case CORE_BACKED_REGULAR -> receipt.coreBackedRegular++;
                        case CORE_BACKED_UNDERDECK -> receipt.coreBackedUnderdeck++;
                        case WRITE_FREE_HEADROOM -> receipt.writeFreeHeadroom++;
                    }
                    if (ordinaryLowerClearance) {
                        receipt.ordinaryLowerClearanceCoreBacked++;
                    }
                }
                // Charged for every write, including ignored non-OVERPASS ones, matching the three
                // units per write that preflight reserves.
                charge(1L, contractLimits, receipt);
                receipt.decisionsAssembled++;
                decisions.put(junctionWrite.position().canonicalToken())
                        .put(junctionWrite.role().name())
                        .put(outcome)
                        .put(cell == null ? "NONE" : cell.rootSha256());
            }
            decisions.finish();
            // Every proof must be consumed exactly once, with kinds matching. For example, a
            // clearance of 12 cells, 8 of them underdeck and 4 headroom, needs 12 distinct
            // consumed proofs, 8 CORE_BACKED_UNDERDECK cells and 4 WRITE_FREE_HEADROOM cells.
            if (unusedProofs.size() != clearance.cellCount()
                    || receipt.coreBackedUnderdeck != clearance.underdeckCellCount()
                    || receipt.writeFreeHeadroom != clearance.headroomCellCount()) {
                throw abort(CoreOverpassJunctionFailure.UNCONSUMED_CLEARANCE_CELL,
                        "clearance proof coverage");
            }

            ArrayList<CoreOverpassJunctionChunk> outputChunks =
                    new ArrayList<>(cellsByAddress.size());
            // Sorted-map iteration emits output chunks ordered by dimension and then chunk key.
            // The per-chunk cap is checked again before each chunk is issued.
            for (Map.Entry<ChunkAddress, ArrayList<CoreOverpassJunctionCell>> bucket
                    : cellsByAddress.entrySet()) {
                if (bucket.getValue().size() > contractLimits.maxCellsPerChunk()) {
                    throw abort(
                            CoreOverpassJunctionFailure.OUTPUT_CHUNK_CELL_BUDGET_EXCEEDED,
                            bucket.getKey().token());
                }
                outputChunks.add(CoreOverpassJunctionChunk.issue(
                        CHUNK_PROOF,
                        bucket.getKey().dimension,
                        bucket.getKey().chunk,
                        bucket.getValue(),
                        contractLimits.maxCellsPerChunk()));
            }
            receipt.outputChunksPrepared = outputChunks.size();
            // Lets the publication loop find the output chunk, if any, for each source chunk
            // address.
            HashMap<ChunkAddress, CoreOverpassJunctionChunk> chunkIndex =
                    new HashMap<>(outputChunks.size());
            outputChunks.forEach(chunk -> chunkIndex.put(
                    new ChunkAddress(chunk.dimension(), chunk.chunk()), chunk));

            // Seeded with a domain label, the version and the number of source chunk occurrences.
            // It then takes one record per occurrence in scan order, so a chunk listed by several
            // plans contributes once per plan.
            CanonicalSha256 source = new CanonicalSha256(
                    "dtc-road-network:core-overpass-junction-publication:v1")
                    .put((long) COMPILER_VERSION)
                    .put(sourceOccurrences.size());
            for (SourceChunkOccurrence occurrence : sourceOccurrences) {
                charge(1L, contractLimits, receipt);
                receipt.sourceChunksPublished++;
                CoreOverpassJunctionChunk chunk = chunkIndex.get(
                        new ChunkAddress(occurrence.dimension, occurrence.chunk));
                source.put(occurrence.planRoot)
                        .put(occurrence.dimension)
                        .put(occurrence.chunk.x())
                        .put(occurrence.chunk.z())
                        .put(occurrence.sliceRoot)
                        .put(chunk == null ? "NONE" : chunk.rootSha256());
            }
            source.finish();

            // Any change in roots or counts of the inputs since the run began aborts, so a plan is
            // only issued for inputs that held still.
            if (!state.equals(InputState.capture(base, junctions, topology, physical, clearance))) {
                throw abort(CoreOverpassJunctionFailure.UNSTABLE_INPUT,
                        "Core OVERPASS sources changed");
            }
            // The root covers the sorted output chunks and the number of prepared cells, and the
            // same value goes into the success receipt.
            String outputChunkRoot = CoreOverpassJunctionPlan.chunkIndexRoot(
                    outputChunks, receipt.outputCellsPrepared);
            CoreOverpassJunctionReceipt successReceipt = receipt.freeze(
                    CoreOverpassJunctionFailure.NONE, outputChunkRoot);
            CoreOverpassJunctionPlan plan = CoreOverpassJunctionPlan.issue(
                    PLAN_PROOF,
                    base,
                    junctions,
                    topology,
                    physical,
                    clearance,
                    contractLimits,
                    successReceipt,
                    outputChunks);
            return new CoreOverpassJunctionResult(
                    Optional.of(plan), CoreOverpassJunctionFailure.NONE, "", successReceipt);
        } catch (Abort abort) {
            // Abort carries its own failure code and a message that is never null.
            return reject(abort.failure, abort.getMessage(), receipt);
        } catch (ArithmeticException | IllegalArgumentException | IllegalStateException cause) {
            return reject(CoreOverpassJunctionFailure.UNSTABLE_INPUT,
                    "malformed or unstable Core OVERPASS input", receipt);
        }
    }

    /**
     * Cross-checks the five inputs before any scanning. It checks that the clearance was issued
     * for these exact junction, topology and physical objects, that the junction binding matches
     * the topology, that the Core plan's roots match the topology and physical plan, and that the
     * clearance receipt succeeded with matching roots and counts.
     */
    private static void validateSources(
            CoreRoadWritePlan base,
            DecodedJunctionPlanSet junctions,
            VerifiedJunctionTopology topology,
            PhysicalStructurePlan physical,
            BoundOverpassClearance clearance) {
        // Delegates the object check to the clearance itself, which reports whether it was bound
        // to these three inputs.
        if (!clearance.issuedFor(junctions, topology, physical)) {
            throw abort(CoreOverpassJunctionFailure.OBJECT_IDENTITY_MISMATCH,
                    "clearance source objects");
        }
        if (!junctions.binding().setRootSha256().equals(topology.junctionSetRootSha256())
                || !junctions.artifactSha256().equals(topology.junctionArtifactSha256())
                || junctions.binding().planCount() != topology.planCount()
                || junctions.binding().junctionCount() != topology.junctionCount()
                || junctions.binding().writeCount() != topology.writeCount()
                || junctions.binding().chunkCount() != topology.chunkCount()
                || junctions.plans().size() != junctions.binding().planCount()) {
            throw abort(CoreOverpassJunctionFailure.SOURCE_COUNT_MISMATCH,
                    "junction/topology counts");
        }
        if (!base.graphRootSha256().equals(topology.graphRootSha256())
                || !base.engineeringRootSha256().equals(topology.engineeringRootSha256())
                || !base.alignmentRootSha256().equals(topology.alignmentRootSha256())
                || !base.physicalStructurePlanRootSha256().equals(physical.rootSha256())
                || !base.graphRootSha256().equals(physical.graphRootSha256())
                || !base.engineeringRootSha256().equals(physical.engineeringRootSha256())
                || !base.surfacePlanRootSha256().equals(physical.routeSurfaceRootSha256())
                || !base.heightProfileRootSha256().equals(physical.routeHeightProfileRootSha256())
                || !base.geometryPolicyRootSha256().equals(physical.geometryPolicyRootSha256())
                || !base.physicalGeometryBindingRootSha256()
                .equals(physical.geometryBindingRootSha256())
                || !base.physicalManifestSetRootSha256().equals(physical.manifestSetRootSha256())) {
            throw abort(CoreOverpassJunctionFailure.SOURCE_ROOT_MISMATCH,
                    "Core/topology/physical roots");
        }
        // The clearance must be fully bound and evaluated, with trusted capture required. Its
        // authentication, safety and every authorization flag must all be false, or the run aborts
        // as SOURCE_ROOT_MISMATCH.
        OverpassClearanceBindingReceipt receipt = clearance.receipt();
        if (receipt.outcome() != OverpassClearanceBindingFailure.NONE
                || !receipt.junctionSetRootSha256().equals(junctions.binding().setRootSha256())
                || !receipt.junctionArtifactSha256().equals(junctions.artifactSha256())
                || !receipt.verifiedTopologyRootSha256().equals(topology.rootSha256())
                || !receipt.physicalPlanRootSha256().equals(physical.rootSha256())
                || !receipt.outputChunkIndexRootSha256().equals(clearance.chunkIndexRootSha256())
                || receipt.outputCellsPrepared() != clearance.cellCount()
                || receipt.underdeckCellsBound() != clearance.underdeckCellCount()
                || receipt.headroomCellsBound() != clearance.headroomCellCount()
                || !clearance.clearanceBound()
                || !clearance.rulesSatisfied()
                || !clearance.dryAirEvaluated()
                || !clearance.waterEvaluated()
                || !clearance.trustedCaptureRequired()
                || clearance.sourceAuthenticated()
                || clearance.safetyVerified()
                || clearance.worldAccessAuthorized()
                || clearance.chunkLoadingAuthorized()
                || clearance.persistenceAuthorized()
                || clearance.materializationAuthorized()) {
            throw abort(CoreOverpassJunctionFailure.SOURCE_ROOT_MISMATCH,
                    "clearance binding roots or capability flags");
        }
    }

    /**
     * Rejects oversized inputs from declared counts alone, before any scanning. The clearance cell
     * count is compared with maxOutputCells because every clearance cell must end up as an output
     * cell.
     */
    private static void preflight(
            DecodedJunctionPlanSet junctions,
            BoundOverpassClearance clearance,
            CoreOverpassJunctionLimits limits) {
        JunctionPlanSetBinding binding = junctions.binding();
        if (binding.planCount() > limits.maxPlans()) {
            throw abort(CoreOverpassJunctionFailure.PLAN_BUDGET_EXCEEDED, "junction plans");
        }
        if (binding.junctionCount() > limits.maxJunctions()) {
            throw abort(CoreOverpassJunctionFailure.JUNCTION_BUDGET_EXCEEDED, "junctions");
        }
        if (binding.writeCount() > limits.maxWrites()) {
            throw abort(CoreOverpassJunctionFailure.WRITE_BUDGET_EXCEEDED, "junction writes");
        }
        if (binding.chunkCount() > limits.maxSourceChunks()) {
            throw abort(CoreOverpassJunctionFailure.SOURCE_CHUNK_BUDGET_EXCEEDED,
                    "junction source chunks");
        }
        if (clearance.cellCount() > limits.maxOutputCells()) {
            throw abort(CoreOverpassJunctionFailure.OUTPUT_CELL_BUDGET_EXCEEDED,
                    "minimum clearance output");
        }
        // Saturating arithmetic caps huge counts at Long.MAX_VALUE instead of wrapping. For
        // example, 2 plans, 5 junctions, 40 writes and 3 chunks need 2 + 5 + 120 + 6 = 133 units
        // before any Core chunk is indexed.
        long minimumWork = saturatingAdd(
                saturatingAdd(
                        saturatingAdd(binding.planCount(), binding.junctionCount()),
                        saturatingMultiply(3L, binding.writeCount())),
                saturatingMultiply(2L, binding.chunkCount()));
        if (minimumWork > limits.maxWorkUnits()) {
            throw abort(CoreOverpassJunctionFailure.WORK_BUDGET_EXCEEDED,
                    "minimum Core OVERPASS work");
        }
    }

    /**
     * Compares the counters gathered during the scan with both the declared binding counts and the
     * sizes of the collected lists. Any difference means the junction source yielded a different
     * shape than it declared.
     */
    private static void validateScannedShape(
            DecodedJunctionPlanSet junctions,
            List<JunctionPlan> plans,
            List<WriteOccurrence> writes,
            List<SourceChunkOccurrence> sources,
            MutableReceipt receipt) {
        if (plans.size() != receipt.plansExamined
                || receipt.plansExamined != junctions.binding().planCount()
                || receipt.junctionsExamined != junctions.binding().junctionCount()
                || receipt.writesExamined != junctions.binding().writeCount()
                || writes.size() != receipt.writesExamined
                || receipt.sourceChunksExamined != junctions.binding().chunkCount()
                || sources.size() != receipt.sourceChunksExamined) {
            throw abort(CoreOverpassJunctionFailure.UNSTABLE_INPUT,
                    "junction source shape changed");
        }
    }

    /**
     * Checks the final output sizes in advance: total cells, distinct chunks and per-chunk cells.
     * The distinct-chunk count bounds both output chunks and affected Core chunks, because each
     * chunk holding an OVERPASS write becomes both.
     */
    private static void validateOutputCounts(
            TreeMap<ChunkAddress, Integer> outputPerChunk,
            MutableReceipt receipt,
            CoreOverpassJunctionLimits limits) {
        if (receipt.overpassWritesExamined > limits.maxOutputCells()) {
            throw abort(CoreOverpassJunctionFailure.OUTPUT_CELL_BUDGET_EXCEEDED,
                    "OVERPASS output cells");
        }
        if (outputPerChunk.size() > limits.maxOutputChunks()) {
            throw abort(CoreOverpassJunctionFailure.OUTPUT_CHUNK_BUDGET_EXCEEDED,
                    "OVERPASS output chunks");
        }
        if (outputPerChunk.size() > limits.maxAffectedCoreChunks()) {
            throw abort(CoreOverpassJunctionFailure.AFFECTED_CORE_CHUNK_BUDGET_EXCEEDED,
                    "OVERPASS Core chunks");
        }
        for (Map.Entry<ChunkAddress, Integer> entry : outputPerChunk.entrySet()) {
            if (entry.getValue() > limits.maxCellsPerChunk()) {
                throw abort(CoreOverpassJunctionFailure.OUTPUT_CHUNK_CELL_BUDGET_EXCEEDED,
                        entry.getKey().token());
            }
        }
    }

    /**
     * Builds immutable per-block maps of Core claims and reservations for one affected chunk. A
     * missing write slice or reservation slice yields an empty map, so later lookups report the
     * claim as missing rather than the chunk.
     */
    private static IndexedCoreChunk indexCoreChunk(
            CoreRoadWritePlan base,
            ChunkAddress address,
            CoreOverpassJunctionLimits limits,
            MutableReceipt receipt) {
        // Checked before the increment, so with a limit of 4 the fifth chunk aborts.
        if (receipt.affectedCoreChunksExamined >= limits.maxAffectedCoreChunks()) {
            throw abort(CoreOverpassJunctionFailure.AFFECTED_CORE_CHUNK_BUDGET_EXCEEDED,
                    address.token());
        }
        CoreRoadWriteChunk writeChunk = base.slice(address.dimension, address.chunk)
                .orElse(null);
        CoreRoadReservationChunk reservationChunk = base
                .reservationSlice(address.dimension, address.chunk).orElse(null);
        int claimCount = writeChunk == null ? 0 : writeChunk.claims().size();
        int reservationCount = reservationChunk == null
                ? 0 : reservationChunk.reservations().size();
        if (claimCount > limits.maxCoreClaimsPerChunk()) {
            throw abort(CoreOverpassJunctionFailure.CORE_CHUNK_CLAIM_BUDGET_EXCEEDED,
                    address.token());
        }
        if (reservationCount > limits.maxReservationsPerChunk()) {
            throw abort(CoreOverpassJunctionFailure.RESERVATION_CHUNK_BUDGET_EXCEEDED,
                    address.token());
        }
        // The budgets are cumulative across chunks. exceeds compares the new amount with the room
        // left, so the sum is never computed and cannot overflow.
        if (exceeds(receipt.affectedCoreClaimsExamined, claimCount,
                limits.maxAffectedCoreClaims())) {
            throw abort(CoreOverpassJunctionFailure.AFFECTED_CORE_CLAIM_BUDGET_EXCEEDED,
                    address.token());
        }
        if (exceeds(receipt.affectedReservationsExamined, reservationCount,
                limits.maxAffectedReservations())) {
            throw abort(CoreOverpassJunctionFailure.AFFECTED_RESERVATION_BUDGET_EXCEEDED,
                    address.token());
        }
        // Charged only after all budget checks pass, so a chunk rejected on budget costs no work
        // units.
        charge(1L, limits, receipt);
        receipt.affectedCoreChunksExamined++;

        TreeMap<Cell, CoreRoadWriteClaim> claims = new TreeMap<>();
        if (writeChunk != null) {
            if (!address.dimension.equals(writeChunk.dimension())
                    || !address.chunk.equals(writeChunk.chunk())) {
                throw abort(CoreOverpassJunctionFailure.SOURCE_ADDRESS_MISMATCH,
                        address.token() + ":Core");
            }
            for (CoreRoadWriteClaim claim : writeChunk.claims()) {
                charge(1L, limits, receipt);
                receipt.affectedCoreClaimsExamined++;
                PreparedBlockWrite write = claim.write();
                // The cell takes its dimension from the chunk address and its coordinates from the
                // prepared write. The write must fall inside this chunk and occupy a block no
                // other claim already holds.
                Cell cell = new Cell(
                        address.dimension, write.x(), write.y(), write.z());
                if (!address.chunk.equals(cell.chunkAddress().chunk)
                        || claims.putIfAbsent(cell, claim) != null) {
                    throw abort(CoreOverpassJunctionFailure.SOURCE_ADDRESS_MISMATCH,
                            cell.token() + ":Core-claim");
                }
            }
        }
        TreeMap<Cell, CoreRoadReservation> reservations = new TreeMap<>();
        if (reservationChunk != null) {
            if (!address.dimension.equals(reservationChunk.dimension())
                    || !address.chunk.equals(reservationChunk.chunk())) {
                throw abort(CoreOverpassJunctionFailure.SOURCE_ADDRESS_MISMATCH,
                        address.token() + ":reservation");
            }
            for (CoreRoadReservation reservation : reservationChunk.reservations()) {
                charge(1L, limits, receipt);
                receipt.affectedReservationsExamined++;
                Cell cell = Cell.of(reservation.position());
                // Reservations carry their own dimension, so the whole address is compared, not
                // just the chunk key.
                if (!address.equals(cell.chunkAddress())
                        || reservations.putIfAbsent(cell, reservation) != null) {
                    throw abort(CoreOverpassJunctionFailure.SOURCE_ADDRESS_MISMATCH,
                            cell.token() + ":reservation");
                }
            }
        }
        // Copied into immutable maps before being cached in the Core index.
        return new IndexedCoreChunk(Map.copyOf(claims), Map.copyOf(reservations));
    }

    /**
     * Returns the physical claim at the block, indexing its chunk on first use and caching it by
     * address. A missing claim aborts, because the caller reaches here only for Core claims
     * sourced from a physical structure.
     */
    private static PhysicalStructureClaim physicalClaim(
            PhysicalStructurePlan physical,
            Cell cell,
            TreeMap<ChunkAddress, IndexedPhysicalChunk> index,
            CoreOverpassJunctionLimits limits,
            MutableReceipt receipt) {
        ChunkAddress address = cell.chunkAddress();
        IndexedPhysicalChunk chunk = index.get(address);
        if (chunk == null) {
            chunk = indexPhysicalChunk(physical, address, limits, receipt);
            index.put(address, chunk);
        }
        PhysicalStructureClaim claim = chunk.claims.get(cell);
        if (claim == null) {
            throw abort(CoreOverpassJunctionFailure.PHYSICAL_CLAIM_MISSING, cell.token());
        }
        return claim;
    }

    private static IndexedPhysicalChunk indexPhysicalChunk(
            PhysicalStructurePlan physical,
            ChunkAddress address,
            CoreOverpassJunctionLimits limits,
            MutableReceipt receipt) {
        // Unlike the Core index, a missing physical slice aborts immediately, because the Core
        // plan claims a physical write in this chunk.
        PhysicalStructureChunk chunk = physical.slice(address.dimension, address.chunk)
                .orElseThrow(() -> abort(CoreOverpassJunctionFailure.PHYSICAL_CHUNK_MISSING,
                        address.token()));
        if (!address.dimension.equals(chunk.dimension())
                || !address.chunk.equals(chunk.chunk())) {
            throw abort(CoreOverpassJunctionFailure.SOURCE_ADDRESS_MISMATCH,
                    address.token() + ":physical");
        }
        int claimCount = chunk.claims().size();
        // Same order as the Core index: budgets first, then one unit for the chunk, then one unit
        // per claim as it is indexed.
        if (receipt.affectedPhysicalChunksExamined >= limits.maxAffectedPhysicalChunks()) {
            throw abort(CoreOverpassJunctionFailure.AFFECTED_PHYSICAL_CHUNK_BUDGET_EXCEEDED,
                    address.token());
        }
        if (claimCount > limits.maxPhysicalClaimsPerChunk()) {
            throw abort(CoreOverpassJunctionFailure.PHYSICAL_CHUNK_CLAIM_BUDGET_EXCEEDED,
                    address.token());
        }
        if (exceeds(receipt.affectedPhysicalClaimsExamined, claimCount,
                limits.maxAffectedPhysicalClaims())) {
            throw abort(CoreOverpassJunctionFailure.AFFECTED_PHYSICAL_CLAIM_BUDGET_EXCEEDED,
                    address.token());
        }
        charge(1L, limits, receipt);
        receipt.affectedPhysicalChunksExamined++;
        TreeMap<Cell, PhysicalStructureClaim> claims = new TreeMap<>();
        for (PhysicalStructureClaim claim : chunk.claims()) {
            charge(1L, limits, receipt);
            receipt.affectedPhysicalClaimsExamined++;
            PreparedBlockWrite write = claim.write();
            Cell cell = new Cell(
                    address.dimension, write.x(), write.y(), write.z());
            if (!address.chunk.equals(cell.chunkAddress().chunk)
                    || claims.putIfAbsent(cell, claim) != null) {
                throw abort(CoreOverpassJunctionFailure.SOURCE_ADDRESS_MISMATCH,
                        cell.token() + ":physical-claim");
            }
        }
        return new IndexedPhysicalChunk(Map.copyOf(claims));
    }

    private static void validateClearanceIdentity(
            JunctionWriteCell write,
            JunctionMeta meta,
            BoundOverpassClearanceCell cell) {
        // The junction write is compared by reference, so the proof must have been bound to this
        // very write object, not an equal copy.
        if (cell.junctionWrite() != write
                || !cell.encounterId().equals(meta.junction.encounterId())
                || !cell.junctionRootSha256().equals(meta.junction.rootSha256())
                || !cell.junctionPlanRootSha256().equals(meta.plan.rootSha256())
                || !cell.primaryRouteId().equals(meta.primary.routeId)
                || cell.primaryLevelY() != meta.primary.levelY
                || !cell.position().equals(write.position())) {
            throw abort(CoreOverpassJunctionFailure.CLEARANCE_CELL_IDENTITY_MISMATCH,
                    write.position().canonicalToken());
        }
    }

    /**
     * Underdeck backing repeats the role and level rule, then requires the same excavated-air
     * tuple as an ordinary lower clearance.
     */
    private static void validateClearanceBacking(
            JunctionWriteCell write,
            CoreRoadWriteClaim core,
            JunctionMeta meta) {
        if (write.role() != JunctionWriteRole.CLEARANCE_RESERVATION
                || write.position().y() >= meta.primary.levelY) {
            throw abort(CoreOverpassJunctionFailure.CLEARANCE_CELL_KIND_MISMATCH,
                    write.position().canonicalToken());
        }
        validateAirTuple(write, core, meta);
    }

    private static void validateRegularBacking(
            JunctionWriteCell cellWrite,
            CoreRoadWriteClaim core,
            PhysicalStructureClaim physical,
            JunctionMeta meta) {
        // The Core claim was found by block key, and its prepared write must report the same
        // coordinates as the junction write.
        PreparedBlockWrite write = core.write();
        if (!samePosition(cellWrite.position(), write)) {
            throw abort(CoreOverpassJunctionFailure.CORE_WRITE_MISMATCH,
                    cellWrite.position().canonicalToken() + ":position");
        }
        // Dispatches on role. Surfaces, markings and supports each have their own backing rule,
        // and tunnel shells are not allowed in an OVERPASS.
        switch (cellWrite.role()) {
            case ROAD_SURFACE -> validateRoadSurface(
                    cellWrite, core, physical, meta, false);
            case PEDESTRIAN_SURFACE -> validateRoadSurface(
                    cellWrite, core, physical, meta, true);
            case CLEARANCE_RESERVATION -> {
                // Reached only without a proof, so a clearance reservation at or above the primary
                // level cannot be ordinary.
                if (cellWrite.position().y() >= meta.primary.levelY) {
                    throw abort(CoreOverpassJunctionFailure.CLEARANCE_CELL_MISSING,
                            cellWrite.position().canonicalToken());
                }
                validateAirTuple(cellWrite, core, meta);
            }
            case MARKING -> validateMarking(cellWrite, core, meta);
            case SUPPORT -> validateSupport(
                    cellWrite, core, physical, meta);
            case TUNNEL_SHELL -> throw abort(
                    CoreOverpassJunctionFailure.UNSUPPORTED_OVERPASS_ROLE,
                    cellWrite.position().canonicalToken() + ":TUNNEL_SHELL");
        }
    }

    /**
     * The Core claim must serve a route whose leg lies at this write's level. Surfaces on the
     * primary level are then bound to a bridge deck or walkway. Surfaces on the other level must
     * be ordinary full-block surface writes with no physical claim.
     */
    private static void validateRoadSurface(
            JunctionWriteCell cellWrite,
            CoreRoadWriteClaim core,
            PhysicalStructureClaim physical,
            JunctionMeta meta,
            boolean pedestrian) {
        int levelY = cellWrite.position().y();
        Set<String> routes = meta.routesByLevel.get(levelY);
        if (routes == null || !intersects(core.routeIds(), routes)) {
            throw abort(CoreOverpassJunctionFailure.CORE_ROUTE_PROVENANCE_MISMATCH,
                    cellWrite.position().canonicalToken());
        }
        PreparedBlockWrite write = core.write();
        // Surfaces on the primary level must be carried by the bridge deck or walkway.
        if (levelY == meta.primary.levelY) {
            // On the primary level the physical claim must sit on that level and that route and be
            // part of a bridge. Road surfaces need a vehicle-capable deck, while pedestrian
            // surfaces may also use a walkway.
            if (physical == null || core.source() != CoreRoadWriteSource.PHYSICAL_STRUCTURE
                    || physical.write().y() != meta.primary.levelY
                    || !physical.routeId().equals(meta.primary.routeId)
                    || !physical.structureKind().isBridge()
                    || !(physical.role() == PhysicalStructureRole.BRIDGE_DECK
                    || (pedestrian && physical.role() == PhysicalStructureRole.BRIDGE_WALKWAY))
                    || (!pedestrian && !physical.vehicleCapable())) {
                throw abort(CoreOverpassJunctionFailure.PHYSICAL_ROLE_MISMATCH,
                        cellWrite.position().canonicalToken() + ":"
                                + (physical == null ? "NONE" : physical.role().name()));
            }
            // Deck and walkway manifests join the same per-junction manifest binding as the proofs
            // and supports.
            meta.bindManifest(physical.manifestRootSha256());
            return;
        }
        // Pedestrian surfaces accept the footpath, paving and landing material roles as well as
        // the three road-surface roles.
        boolean allowed = pedestrian
                ? write.materialRole() == MaterialRole.ROAD_SURFACE
                || write.materialRole() == MaterialRole.ROAD_MARKING
                || write.materialRole() == MaterialRole.TRAIL_SURFACE
                || write.materialRole() == MaterialRole.GATEWAY_PAVING
                || write.materialRole() == MaterialRole.ROAD_FOOTPATH
                || write.materialRole() == MaterialRole.ROAD_FOOTPATH_CRACKED
                || write.materialRole() == MaterialRole.ROAD_FOOTPATH_PATCHED
                || write.materialRole() == MaterialRole.LANDING
                : write.materialRole() == MaterialRole.ROAD_SURFACE
                || write.materialRole() == MaterialRole.ROAD_MARKING
                || write.materialRole() == MaterialRole.TRAIL_SURFACE;
        if (!isSurfaceSource(core) || write.phase() != WritePhase.SURFACE || !allowed
                || write.materialVariant() != MaterialVariant.FULL_BLOCK || physical != null) {
            throw abort(CoreOverpassJunctionFailure.CORE_WRITE_MISMATCH,
                    cellWrite.position().canonicalToken() + ":surface");
        }
    }

    /**
     * A clearance cell must be a full-block excavation to air in the EXCAVATE phase, from a
     * surface source, sharing a route with the nearest junction surface directly below it. For
     * example, with surfaces at y=64 and y=70 in a column, a clearance at y=66 is matched against
     * the y=64 surface.
     */
    private static void validateAirTuple(
            JunctionWriteCell cellWrite,
            CoreRoadWriteClaim core,
            JunctionMeta meta) {
        PreparedBlockWrite write = core.write();
        SurfaceOwner surface = meta.surfaceBelow(cellWrite.position());
        if (surface == null || !intersects(core.routeIds(), surface.routeIds)
                || !isSurfaceSource(core) || write.phase() != WritePhase.EXCAVATE
                || write.materialRole() != MaterialRole.EXCAVATED_AIR
                || write.materialVariant() != MaterialVariant.FULL_BLOCK) {
            throw abort(CoreOverpassJunctionFailure.CORE_WRITE_MISMATCH,
                    cellWrite.position().canonicalToken() + ":clearance");
        }
    }

    /**
     * Markings need a surface-sourced, full-block SURFACE write of road surface or road marking
     * material, on a route whose leg lies at the marking's level.
     */
    private static void validateMarking(
            JunctionWriteCell cellWrite,
            CoreRoadWriteClaim core,
            JunctionMeta meta) {
        PreparedBlockWrite write = core.write();
        Set<String> routes = meta.routesByLevel.get(cellWrite.position().y());
        if (routes == null || !intersects(core.routeIds(), routes)
                || !isSurfaceSource(core) || write.phase() != WritePhase.SURFACE
                || !(write.materialRole() == MaterialRole.ROAD_SURFACE
                || write.materialRole() == MaterialRole.ROAD_MARKING)
                || write.materialVariant() != MaterialVariant.FULL_BLOCK) {
            throw abort(CoreOverpassJunctionFailure.CORE_WRITE_MISMATCH,
                    cellWrite.position().canonicalToken() + ":marking");
        }
    }

    /**
     * Supports must be backed by a bridge abutment, pier foundation, pier shaft or pier cap claim
     * on the primary route. They also bind that claim's manifest.
     */
    private static void validateSupport(
            JunctionWriteCell cellWrite,
            CoreRoadWriteClaim core,
            PhysicalStructureClaim physical,
            JunctionMeta meta) {
        if (physical == null || core.source() != CoreRoadWriteSource.PHYSICAL_STRUCTURE
                || !physical.routeId().equals(meta.primary.routeId)
                || !physical.structureKind().isBridge()
                || !isBridgeSupport(physical.role())) {
            throw abort(CoreOverpassJunctionFailure.SUPPORT_BACKING_MISMATCH,
                    cellWrite.position().canonicalToken() + ":"
                            + (physical == null ? "NONE" : physical.role().name()));
        }
        meta.bindManifest(physical.manifestRootSha256());
    }

    private static void validatePhysicalProvenance(
            CoreRoadWriteClaim core,
            PhysicalStructureClaim physical,
            JunctionMeta meta) {
        // The Core claim must reproduce the physical claim exactly: the same prepared write, its
        // claim and manifest roots, and a route list of exactly that one route. The claim must
        // also belong to a bridge on the primary route.
        if (!core.write().equals(physical.write())
                || core.physicalClaimRootSha256().isEmpty()
                || !core.physicalClaimRootSha256().orElseThrow()
                .equals(physical.rootSha256())
                || core.manifestRootSha256().isEmpty()
                || !core.manifestRootSha256().orElseThrow()
                .equals(physical.manifestRootSha256())
                || !core.routeIds().equals(List.of(physical.routeId()))
                || core.vehicleCapable() != physical.vehicleCapable()
                || !physical.routeId().equals(meta.primary.routeId)
                || !physical.structureKind().isBridge()) {
            throw abort(CoreOverpassJunctionFailure.PHYSICAL_CLAIM_PROVENANCE_MISMATCH,
                    physical.write().x() + ":" + physical.write().y()
                            + ":" + physical.write().z());
        }
    }

    /**
     * Every cell records the junction's encounter id, junction root, plan root, primary route and
     * primary level alongside whichever backing objects apply.
     */
    private static CoreOverpassJunctionCell issueCell(
            CoreOverpassBindingKind kind,
            JunctionWriteCell write,
            JunctionMeta meta,
            CoreJunctionClaim coreClaim,
            PhysicalStructureClaim physicalClaim,
            BoundOverpassClearanceCell clearance) {
        return CoreOverpassJunctionCell.issue(CELL_PROOF, kind, write,
                meta.junction.encounterId(),
                meta.junction.rootSha256(),
                meta.plan.rootSha256(),
                meta.primary.routeId,
                meta.primary.levelY,
                coreClaim, physicalClaim, clearance);
    }

    /**
     * Appends the cell to its chunk's bucket under cumulative limits. Each check runs before the
     * add, so the limit itself is the largest count allowed.
     */
    private static void retain(
            TreeMap<ChunkAddress, ArrayList<CoreOverpassJunctionCell>> outputs,
            CoreOverpassJunctionCell cell,
            CoreOverpassJunctionLimits limits,
            MutableReceipt receipt) {
        if (receipt.outputCellsPrepared >= limits.maxOutputCells()) {
            throw abort(CoreOverpassJunctionFailure.OUTPUT_CELL_BUDGET_EXCEEDED,
                    cell.position().canonicalToken());
        }
        // The bucket is keyed by the cell's own reported dimension and chunk.
        ChunkAddress address = new ChunkAddress(cell.dimension(), cell.chunk());
        ArrayList<CoreOverpassJunctionCell> chunk = outputs.get(address);
        if (chunk == null) {
            if (outputs.size() >= limits.maxOutputChunks()) {
                throw abort(CoreOverpassJunctionFailure.OUTPUT_CHUNK_BUDGET_EXCEEDED,
                        address.token());
            }
            chunk = new ArrayList<>();
            outputs.put(address, chunk);
        }
        if (chunk.size() >= limits.maxCellsPerChunk()) {
            throw abort(CoreOverpassJunctionFailure.OUTPUT_CHUNK_CELL_BUDGET_EXCEEDED,
                    address.token());
        }
        chunk.add(cell);
        receipt.outputCellsPrepared++;
        switch (cell.role()) {
            case ROAD_SURFACE -> receipt.roadSurfaceCellsBound++;
            case PEDESTRIAN_SURFACE -> receipt.pedestrianSurfaceCellsBound++;
            case CLEARANCE_RESERVATION -> receipt.clearanceCellsBound++;
            case MARKING -> receipt.markingCellsBound++;
            case SUPPORT -> receipt.supportCellsBound++;
            // This case throws an IllegalStateException, which compile turns into an
            // UNSTABLE_INPUT rejection.
            case TUNNEL_SHELL -> throw new IllegalStateException(
                    "tunnel shell retained by OVERPASS compiler");
        }
    }

    /**
     * Compares only coordinates. Dimension agreement is enforced separately during the scan and
     * indexing.
     */
    private static boolean samePosition(RoadPosition position, PreparedBlockWrite write) {
        return position.x() == write.x()
                && position.y() == write.y()
                && position.z() == write.z();
    }

    /**
     * Only claims from route surfaces or gateway transitions count as ordinary surface backing.
     * Claims from physical structures and signs do not.
     */
    private static boolean isSurfaceSource(CoreRoadWriteClaim claim) {
        return claim.source() == CoreRoadWriteSource.ROUTE_SURFACE
                || claim.source() == CoreRoadWriteSource.GATEWAY_TRANSITION;
    }

    private static boolean isBridgeSupport(PhysicalStructureRole role) {
        return role == PhysicalStructureRole.BRIDGE_ABUTMENT
                || role == PhysicalStructureRole.BRIDGE_PIER_FOUNDATION
                || role == PhysicalStructureRole.BRIDGE_PIER_SHAFT
                || role == PhysicalStructureRole.BRIDGE_PIER_CAP;
    }

    /**
     * True when the two collections share at least one route; an empty list never matches.
     */
    private static boolean intersects(List<String> first, Set<String> second) {
        return first.stream().anyMatch(second::contains);
    }

    // The primary route must use a single level, and that level must be the upper of exactly two.
    private static PrimaryLevel primaryLevel(PlannedJunction junction) {
        // For example, primary legs at y=70 and another route at y=62 give primary {70} and all
        // levels {62, 70}, which yields level 70. A primary at 62, three distinct levels, or
        // primary legs on two levels all yield null.
        List<Integer> primary = junction.legs().stream()
                .filter(leg -> leg.routeId().equals(junction.primaryRouteId()))
                .map(JunctionLeg::levelY)
                .distinct()
                .toList();
        TreeSet<Integer> all = new TreeSet<>();
        junction.legs().forEach(leg -> all.add(leg.levelY()));
        if (primary.size() != 1 || all.size() != 2
                || primary.getFirst().intValue() != all.last().intValue()) {
            return null;
        }
        return new PrimaryLevel(junction.primaryRouteId(), primary.getFirst());
    }

    /**
     * Groups leg routes by level. The result is immutable and used only for lookups, so its
     * iteration order does not matter.
     */
    private static Map<Integer, Set<String>> routesByLevel(PlannedJunction junction) {
        TreeMap<Integer, TreeSet<String>> mutable = new TreeMap<>();
        for (JunctionLeg leg : junction.legs()) {
            mutable.computeIfAbsent(leg.levelY(), ignored -> new TreeSet<>())
                    .add(leg.routeId());
        }
        TreeMap<Integer, Set<String>> output = new TreeMap<>();
        mutable.forEach((level, routes) -> output.put(level, Set.copyOf(routes)));
        return Map.copyOf(output);
    }

    private static void charge(
            long units, CoreOverpassJunctionLimits limits, MutableReceipt receipt) {
        // Written as a subtraction so the sum is never formed. For example, with a limit of 1000
        // and 1000 already used, charging 1 aborts because 1 > 0.
        if (units < 0L || receipt.workUnits > limits.maxWorkUnits()
                || units > limits.maxWorkUnits() - receipt.workUnits) {
            throw abort(CoreOverpassJunctionFailure.WORK_BUDGET_EXCEEDED,
                    "Core OVERPASS work");
        }
        receipt.workUnits += units;
    }

    private static boolean exceeds(int used, int add, int maximum) {
        // The same room-left test on ints. For example, with 90 used, 15 to add and a limit of
        // 100, 15 > 10 reports exceeded.
        return add < 0 || used > maximum || add > maximum - used;
    }

    private static long saturatingAdd(long first, long second) {
        // For non-negative operands, returns Long.MAX_VALUE instead of wrapping, so an oversized
        // estimate always fails the budget check.
        return second > Long.MAX_VALUE - first ? Long.MAX_VALUE : first + second;
    }

    private static long saturatingMultiply(long first, long second) {
        // A zero multiplier skips the division and returns zero.
        return second != 0L && first > Long.MAX_VALUE / second
                ? Long.MAX_VALUE
                : first * second;
    }

    /**
     * Freezes the counters reached so far with the failure code and the empty chunk index root,
     * and returns no plan.
     */
    private static CoreOverpassJunctionResult reject(
            CoreOverpassJunctionFailure failure,
            String message,
            MutableReceipt receipt) {
        CoreOverpassJunctionReceipt rejected = receipt.freeze(
                failure,
                CoreOverpassJunctionPlan.emptyChunkIndexRoot());
        return new CoreOverpassJunctionResult(
                Optional.empty(),
                failure,
                message == null ? "" : message,
                rejected);
    }

    /**
     * Returns rather than throws, so callers can write throw abort(...) and also use it inside
     * orElseThrow suppliers.
     */
    private static Abort abort(
            CoreOverpassJunctionFailure failure, String message) {
        return new Abort(failure, message);
    }

    static final class CellIssueProof implements CoreOverpassJunctionCell.IssueProof {
        private CellIssueProof() {
        }
    }

    static final class ChunkIssueProof implements CoreOverpassJunctionChunk.IssueProof {
        private ChunkIssueProof() {
        }
    }

    static final class PlanIssueProof implements CoreOverpassJunctionPlan.IssueProof {
        private PlanIssueProof() {
        }
    }

    /**
     * The primary route and its single level, as chosen by primaryLevel.
     */
    private record PrimaryLevel(String routeId, int levelY) {
    }

    /**
     * Uniqueness key for junctions. The token form is used as the abort message for duplicates and
     * ambiguous levels.
     */
    private record JunctionIdentity(String dimension, String encounterId) {
        private String token() {
            return dimension + ":" + encounterId;
        }
    }

    /**
     * Column key that ignores height, used to find surfaces under a clearance cell.
     */
    private record HorizontalCell(String dimension, int x, int z) {
    }

    /**
     * A surface write in a column, with the level's routes, used to check route sharing for
     * clearance cells above it.
     */
    private record SurfaceOwner(int levelY, JunctionWriteRole role, Set<String> routeIds) {
    }

    /**
     * Mutable per-OVERPASS-junction state. Surfaces are filled during the scan, and the manifest
     * root is fixed by the first binding in the decision pass.
     */
    private static final class JunctionMeta {
        private final JunctionPlan plan;
        private final PlannedJunction junction;
        private final PrimaryLevel primary;
        private final Map<Integer, Set<String>> routesByLevel;
        private final Map<HorizontalCell, ArrayList<SurfaceOwner>> surfaces = new HashMap<>();
        /**
         * Null until the first proof, deck, walkway or support binds a manifest root for this
         * junction.
         */
        private String manifestRootSha256;

        private JunctionMeta(
                JunctionPlan plan,
                PlannedJunction junction,
                PrimaryLevel primary,
                Map<Integer, Set<String>> routesByLevel) {
            this.plan = plan;
            this.junction = junction;
            this.primary = primary;
            this.routesByLevel = routesByLevel;
        }

        /**
         * Registers only road and pedestrian surfaces. A surface whose level is not a leg level
         * aborts during the scan, before any Core work.
         */
        private void addSurface(JunctionWriteCell write) {
            if (write.role() != JunctionWriteRole.ROAD_SURFACE
                    && write.role() != JunctionWriteRole.PEDESTRIAN_SURFACE) {
                return;
            }
            Set<String> routes = routesByLevel.get(write.position().y());
            if (routes == null || routes.isEmpty()) {
                throw abort(CoreOverpassJunctionFailure.CORE_ROUTE_PROVENANCE_MISMATCH,
                        write.position().canonicalToken() + ":unknown-surface-level");
            }
            HorizontalCell key = new HorizontalCell(
                    write.position().dimension(),
                    write.position().x(),
                    write.position().z());
            surfaces.computeIfAbsent(key, ignored -> new ArrayList<>())
                    .add(new SurfaceOwner(write.position().y(), write.role(), routes));
        }

        // Highest surface in the same column strictly below the given position.
        private SurfaceOwner surfaceBelow(RoadPosition clearance) {
            // Returns null when the column holds no surface strictly below, which validateAirTuple
            // treats as a mismatch.
            HorizontalCell key = new HorizontalCell(
                    clearance.dimension(), clearance.x(), clearance.z());
            ArrayList<SurfaceOwner> candidates = surfaces.get(key);
            if (candidates == null) {
                return null;
            }
            SurfaceOwner best = null;
            for (SurfaceOwner candidate : candidates) {
                if (candidate.levelY < clearance.y()
                        && (best == null || candidate.levelY > best.levelY)) {
                    best = candidate;
                }
            }
            return best;
        }

        /**
         * The first valid root fixes the junction's manifest, and any later differing root aborts.
         * Invalid roots abort even on the first binding.
         */
        private void bindManifest(String root) {
            if (!CanonicalSha256.isSha256(root)) {
                throw abort(CoreOverpassJunctionFailure.MANIFEST_MISMATCH,
                        junction.encounterId() + ":invalid-manifest");
            }
            if (manifestRootSha256 == null) {
                manifestRootSha256 = root;
            } else if (!manifestRootSha256.equals(root)) {
                throw abort(CoreOverpassJunctionFailure.MANIFEST_MISMATCH,
                        junction.encounterId());
            }
        }
    }

    /**
     * Meta is null for writes of non-OVERPASS junctions.
     */
    private record WriteOccurrence(JunctionWriteCell write, JunctionMeta meta) {
    }

    /**
     * Counters and work units shared by every helper during one compile call, plus the inputs and
     * limits needed to freeze a receipt.
     */
    private static final class MutableReceipt {
        private final CoreRoadWritePlan base;
        private final DecodedJunctionPlanSet junctions;
        private final VerifiedJunctionTopology topology;
        private final PhysicalStructurePlan physical;
        private final BoundOverpassClearance clearance;
        private final CoreOverpassJunctionLimits limits;
        private int plansExamined;
        private int junctionsExamined;
        private int writesExamined;
        private int sourceChunksExamined;
        private int sourceChunksPublished;
        private int decisionsIssued;
        private int decisionsAssembled;
        private int overpassesExamined;
        private int overpassWritesExamined;
        private int nonOverpassWritesIgnored;
        private int affectedCoreChunksExamined;
        private int affectedCoreClaimsExamined;
        private int affectedReservationsExamined;
        private int affectedPhysicalChunksExamined;
        private int affectedPhysicalClaimsExamined;
        private int coreBackedRegular;
        private int ordinaryLowerClearanceCoreBacked;
        private int coreBackedUnderdeck;
        private int writeFreeHeadroom;
        private int roadSurfaceCellsBound;
        private int pedestrianSurfaceCellsBound;
        private int clearanceCellsBound;
        private int markingCellsBound;
        private int supportCellsBound;
        private int outputChunksPrepared;
        private int outputCellsPrepared;
        /**
         * Held as a long and compared with maxWorkUnits inside charge.
         */
        private long workUnits;

        private MutableReceipt(
                CoreRoadWritePlan base,
                DecodedJunctionPlanSet junctions,
                VerifiedJunctionTopology topology,
                PhysicalStructurePlan physical,
                BoundOverpassClearance clearance,
                CoreOverpassJunctionLimits limits) {
            this.base = base;
            this.junctions = junctions;
            this.topology = topology;
            this.physical = physical;
            this.clearance = clearance;
            this.limits = limits;
        }

        /**
         * Snapshots the current counters into an immutable receipt. It is used once on success and
         * once on rejection.
         */
        private CoreOverpassJunctionReceipt freeze(
                CoreOverpassJunctionFailure outcome, String outputChunkRoot) {
            return new CoreOverpassJunctionReceipt(
                    base, junctions, topology, physical, clearance, limits,
                    plansExamined,
                    junctionsExamined,
                    writesExamined,
                    sourceChunksExamined,
                    sourceChunksPublished,
                    decisionsIssued,
                    decisionsAssembled,
                    overpassesExamined,
                    overpassWritesExamined,
                    nonOverpassWritesIgnored,
                    affectedCoreChunksExamined,
                    affectedCoreClaimsExamined,
                    affectedReservationsExamined,
                    affectedPhysicalChunksExamined,
                    affectedPhysicalClaimsExamined,
                    coreBackedRegular,
                    ordinaryLowerClearanceCoreBacked,
                    coreBackedUnderdeck,
                    writeFreeHeadroom,
                    roadSurfaceCellsBound,
                    pedestrianSurfaceCellsBound,
                    clearanceCellsBound,
                    markingCellsBound,
                    supportCellsBound,
                    outputChunksPrepared,
                    outputCellsPrepared,
                    workUnits,
                    outcome,
                    outputChunkRoot);
        }
    }

    private static final class Abort extends RuntimeException {
        private final CoreOverpassJunctionFailure failure;

        private Abort(CoreOverpassJunctionFailure failure, String message) {
            // A null message becomes empty, and a null failure code throws NullPointerException at
            // construction.
            super(message == null ? "" : message);
            this.failure = Objects.requireNonNull(failure, "failure");
        }
    }

    /**
     * One source chunk slice of one plan, recorded for the publication digest.
     */
    private record SourceChunkOccurrence(
            String planRoot, String dimension, ChunkKey chunk, String sliceRoot) {
    }

    private record ChunkAddress(String dimension, ChunkKey chunk)
            implements Comparable<ChunkAddress> {
        @Override
        public int compareTo(ChunkAddress other) {
            // Orders by dimension and then by chunk key, which gives every sorted index here a
            // deterministic order.
            int result = dimension.compareTo(other.dimension);
            return result != 0 ? result : chunk.compareTo(other.chunk);
        }

        private String token() {
            return dimension + ":" + chunk.x() + ":" + chunk.z();
        }
    }

    private record Cell(String dimension, int x, int y, int z)
            implements Comparable<Cell> {
        /**
         * Builds a cell from a road position's dimension and coordinates.
         */
        private static Cell of(RoadPosition position) {
            return new Cell(position.dimension(), position.x(), position.y(), position.z());
        }

        private ChunkAddress chunkAddress() {
            // The chunk is derived from x and z only, so every block in a column maps to the same
            // address.
            return new ChunkAddress(dimension, ChunkKey.containing(x, z));
        }

        private String token() {
            return dimension + ":" + x + ":" + y + ":" + z;
        }

        @Override
        public int compareTo(Cell other) {
            // Orders by dimension, then height, then z, then x. Equality still follows the
            // record's component-wise equals.
            int result = dimension.compareTo(other.dimension);
            if (result == 0) {
                result = Integer.compare(y, other.y);
            }
            if (result == 0) {
                result = Integer.compare(z, other.z);
            }
            return result != 0 ? result : Integer.compare(x, other.x);
        }
    }

    private record IndexedCoreChunk(
            Map<Cell, CoreRoadWriteClaim> claims,
            Map<Cell, CoreRoadReservation> reservations) {
    }

    private record IndexedPhysicalChunk(Map<Cell, PhysicalStructureClaim> claims) {
    }

    /**
     * Equality across every field is what lets compile detect any input drift between the start
     * and end of a run.
     */
    private record InputState(
            String baseRoot,
            String baseChunkRoot,
            String baseReservationRoot,
            int baseChunks,
            int baseClaims,
            int baseReservations,
            String junctionSetRoot,
            String junctionArtifact,
            int plans,
            int junctions,
            int writes,
            int sourceChunks,
            String topologyRoot,
            String physicalRoot,
            String physicalChunkRoot,
            int physicalChunks,
            int physicalClaims,
            String clearanceRoot,
            String clearanceReceiptRoot,
            String clearanceChunkRoot,
            int clearanceChunks,
            int clearanceCells) {
        private static InputState capture(
                CoreRoadWritePlan base,
                DecodedJunctionPlanSet junctions,
                VerifiedJunctionTopology topology,
                PhysicalStructurePlan physical,
                BoundOverpassClearance clearance) {
            // Reads roots and counts from all five inputs. An absent reservation root is captured
            // as an empty string so it still compares.
            return new InputState(
                    base.rootSha256(),
                    base.chunkIndexRootSha256(),
                    base.reservationChunkIndexRootSha256().orElse(""),
                    base.chunkCount(),
                    base.totalClaims(),
                    base.totalReservations(),
                    junctions.binding().setRootSha256(),
                    junctions.artifactSha256(),
                    junctions.binding().planCount(),
                    junctions.binding().junctionCount(),
                    junctions.binding().writeCount(),
                    junctions.binding().chunkCount(),
                    topology.rootSha256(),
                    physical.rootSha256(),
                    physical.chunkIndexRootSha256(),
                    physical.chunkCount(),
                    physical.totalWrites(),
                    clearance.rootSha256(),
                    clearance.receipt().rootSha256(),
                    clearance.chunkIndexRootSha256(),
                    clearance.chunkCount(),
                    clearance.cellCount());
        }
    }
}

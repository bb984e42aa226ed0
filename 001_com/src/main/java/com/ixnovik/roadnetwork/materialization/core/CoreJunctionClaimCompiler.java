/*
 * Compiles a decoded junction plan set onto a core road write plan. It first checks roots and
 * declared counts against the verified topology and applies the limit preflight. It then collects
 * junction metadata per plan, projects per-chunk write totals from the source slices, and indexes
 * each affected core chunk once so every junction write placement can be matched to the core claim
 * at the same block. Each step charges one shared work budget held in a MutableReceipt, which also
 * counts what was examined and retained. The first failed check returns a failure code, a detail
 * token and the receipt frozen at that point; success returns a JunctionBoundCoreRoadWritePlan
 * whose chunk lists are in chunk-address order.
 */
package com.ixnovik.roadnetwork.materialization.core;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.junction.DecodedJunctionPlanSet;
import com.ixnovik.roadnetwork.junction.JunctionChunkSlice;
import com.ixnovik.roadnetwork.junction.JunctionLeg;
import com.ixnovik.roadnetwork.junction.JunctionPlan;
import com.ixnovik.roadnetwork.junction.JunctionPlanSetBinding;
import com.ixnovik.roadnetwork.junction.JunctionWriteCell;
import com.ixnovik.roadnetwork.junction.JunctionWritePlacement;
import com.ixnovik.roadnetwork.junction.JunctionWriteRole;
import com.ixnovik.roadnetwork.junction.PlannedJunction;
import com.ixnovik.roadnetwork.junction.topology.VerifiedJunctionTopology;
import com.ixnovik.roadnetwork.materialization.MaterialRole;
import com.ixnovik.roadnetwork.materialization.MaterialVariant;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.WritePhase;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructurePlan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Merges a decoded junction plan set into one immutable core plan, binding each
 * retained junction write to the core claim that backs it.
 */
public final class CoreJunctionClaimCompiler {
    /**
     * Single proof instance passed to JunctionBoundCoreRoadWritePlan.issue, both by compile and by
     * issueBoundPlan.
     */
    private static final JunctionIssueProof ISSUE_PROOF = new JunctionIssueProof();

    /**
     * The constructor is private, so only this enclosing class can create instances of this
     * IssueProof type.
     */
    static final class JunctionIssueProof implements JunctionBoundCoreRoadWritePlan.IssueProof {
        private JunctionIssueProof() {
        }
    }

    /**
     * Junction-only merge using CoreJunctionMergeLimits.defaults(); the four-argument overload
     * below performs all the checks.
     */
    public CoreJunctionMergeResult compile(
            CoreRoadWritePlan plan,
            DecodedJunctionPlanSet set,
            VerifiedJunctionTopology topology
    ) {
        return compile(plan, set, topology, CoreJunctionMergeLimits.defaults());
    }

    /**
     * Compiles the junction overlay together with the given physical structure plan,
     * using default junction and physical limits.
     */
    public CoreJunctionPhysicalMergeResult compile(
            CoreRoadWritePlan plan,
            DecodedJunctionPlanSet set,
            VerifiedJunctionTopology topology,
            PhysicalStructurePlan physicalPlan
    ) {
        return compile(
                plan,
                set,
                topology,
                physicalPlan,
                CoreJunctionMergeLimits.defaults(),
                CoreJunctionPhysicalMergeLimits.defaults()
        );
    }

    /**
     * Hands the whole job to a new CoreJunctionPhysicalClaimCompiler on each call; this class
     * holds no per-call state in fields.
     */
    public CoreJunctionPhysicalMergeResult compile(
            CoreRoadWritePlan plan,
            DecodedJunctionPlanSet set,
            VerifiedJunctionTopology topology,
            PhysicalStructurePlan physicalPlan,
            CoreJunctionMergeLimits junctionLimits,
            CoreJunctionPhysicalMergeLimits physicalLimits
    ) {
        return new CoreJunctionPhysicalClaimCompiler().compile(
                plan,
                set,
                topology,
                physicalPlan,
                junctionLimits,
                physicalLimits
        );
    }

    /**
     * Runs in a fixed order: bindings, preflight, junction metadata, source-slice prepass, claim
     * matching, then final totals. Later passes depend on earlier ones, since claim matching looks
     * up the metadata map built first and walks the slices collected in the prepass. The first
     * failure returns at once, and no partial plan is ever returned.
     */
    public CoreJunctionMergeResult compile(
            CoreRoadWritePlan plan,
            DecodedJunctionPlanSet set,
            VerifiedJunctionTopology topology,
            CoreJunctionMergeLimits limits
    ) {
        // Null arguments throw NullPointerException instead of producing a failure result.
        Objects.requireNonNull(plan, "basePlan");
        Objects.requireNonNull(set, "junctions");
        Objects.requireNonNull(topology, "verified");
        Objects.requireNonNull(limits, "limits");
        // The receipt captures the declared counts now; the totals checks after each pass compare
        // examined counts against these.
        MutableReceipt receipt = new MutableReceipt(plan, set, topology, limits);

        CoreJunctionMergeFailure failure = validateBindings(plan, set, topology, receipt);
        if (failure != CoreJunctionMergeFailure.NONE) {
            return reject(failure, receipt.detail, receipt);
        }
        // Runs after validateBindings, so its budgets apply to counts already confirmed equal to
        // the verified topology's counts.
        failure = preflightCounts(set.binding(), limits, receipt);
        if (failure != CoreJunctionMergeFailure.NONE) {
            return reject(failure, receipt.detail, receipt);
        }

        List<JunctionPlan> plans = set.plans();
        // Keyed by plan root, dimension and encounter id, so a placement, which carries only an
        // encounter id, resolves to metadata from its own plan.
        Map<EncounterAddress, JunctionMetadata> junctions = new HashMap<>(
                capacityFor(set.binding().junctionCount())
        );
        // Identity leaves out the plan root, so the same dimension and encounter id appearing in
        // two different plans counts as a duplicate.
        Set<JunctionIdentity> junctionIdentities = new HashSet<>(
                capacityFor(set.binding().junctionCount())
        );
        for (JunctionPlan planRecord : plans) {
            // One work unit per plan and one per junction, matching the minimum work counted in
            // preflightCounts.
            if (!receipt.charge(limits, 1L)) {
                return reject(
                        CoreJunctionMergeFailure.WORK_BUDGET_EXCEEDED,
                        "junction plan metadata",
                        receipt
                );
            }
            receipt.plansExamined++;
            for (PlannedJunction junction : planRecord.junctions()) {
                if (!receipt.charge(limits, 1L)) {
                    return reject(
                            CoreJunctionMergeFailure.WORK_BUDGET_EXCEEDED,
                            "junction metadata",
                            receipt
                    );
                }
                receipt.junctionsExamined++;
                JunctionIdentity identity = new JunctionIdentity(
                        junction.dimension(),
                        junction.encounterId()
                );
                // A repeated identity makes add return false and rejects with a
                // dimension:encounterId detail.
                if (!junctionIdentities.add(identity)) {
                    return reject(CoreJunctionMergeFailure.DUPLICATE_JUNCTION,
                            identity.canonicalToken(), receipt);
                }
                EncounterAddress address = new EncounterAddress(
                        planRecord.rootSha256(),
                        junction.dimension(),
                        junction.encounterId()
                );
                // Deduplicated route ids of all legs; validateBacking requires the backing core
                // claim to share at least one of them.
                Set<String> routeIds = junction.legs().stream()
                        .map(JunctionLeg::routeId)
                        .collect(Collectors.toUnmodifiableSet());
                if (junctions.putIfAbsent(
                        address,
                        new JunctionMetadata(junction.rootSha256(), routeIds)
                ) != null) {
                    return reject(CoreJunctionMergeFailure.DUPLICATE_JUNCTION,
                            identity.canonicalToken(), receipt);
                }
            }
        }

        // Sized from the declared chunk count, which validateBindings has already matched to the
        // topology.
        List<SourceSlice> sourceSlices = new ArrayList<>(set.binding().chunkCount());
        // Prepass over the source slices: bounds output chunks, per-chunk claims and write
        // totals before any core chunk is indexed.
        TreeMap<ChunkAddress, Integer> projectedChunkClaims = new TreeMap<>();
        // Running total of placements across slices, checked against the declared write count both
        // inside and after the loop.
        int projectedWrites = 0;
        for (JunctionPlan planRecord : plans) {
            // Slices are walked in plan order and in each plan's chunkKeys order. That order is
            // kept in sourceSlices and decides the order of claims within each output chunk.
            for (ChunkKey sourceKey : planRecord.chunkKeys()) {
                if (!receipt.charge(limits, 1L)) {
                    return reject(
                            CoreJunctionMergeFailure.WORK_BUDGET_EXCEEDED,
                            "junction source chunk",
                            receipt
                    );
                }
                receipt.sourceChunkSlicesExamined++;
                Optional<JunctionChunkSlice> optionalSlice =
                        planRecord.sliceForChunk(sourceKey);
                // A chunk key listed by a plan but with no slice rejects, with the plan root and
                // the chunk x and z as detail.
                if (optionalSlice.isEmpty()) {
                    return reject(
                            CoreJunctionMergeFailure.SOURCE_CHUNK_MISSING,
                            planRecord.rootSha256() + ":" + sourceKey.x()
                                    + ":" + sourceKey.z(),
                            receipt
                    );
                }
                JunctionChunkSlice source = optionalSlice.orElseThrow();
                // The slice must describe the same chunk as the key used to fetch it.
                if (!sourceKey.equals(source.chunk())) {
                    return reject(
                            CoreJunctionMergeFailure.SOURCE_ADDRESS_MISMATCH,
                            planRecord.rootSha256() + ":chunk-key",
                            receipt
                    );
                }
                ChunkAddress address = new ChunkAddress(
                        source.dimension(),
                        source.chunk()
                );
                // A new chunk address is only accepted while fewer than maxOutputChunks are
                // projected; an address already present never fails this check.
                Integer existingClaims = projectedChunkClaims.get(address);
                int claimCount = existingClaims == null ? 0 : existingClaims;
                if (existingClaims == null
                        && projectedChunkClaims.size() >= limits.maxOutputChunks()) {
                    return reject(
                            CoreJunctionMergeFailure.OUTPUT_CHUNK_BUDGET_EXCEEDED,
                            address.canonicalToken(),
                            receipt
                    );
                }
                // Written as a subtraction so the sum cannot overflow. For example, with
                // maxClaimsPerChunk 100, 70 claims already projected and a slice of 40 placements,
                // 40 > 30 rejects.
                if (source.placements().size()
                        > limits.maxClaimsPerChunk() - claimCount) {
                    return reject(
                            CoreJunctionMergeFailure.OUTPUT_CHUNK_CLAIM_BUDGET_EXCEEDED,
                            address.canonicalToken(),
                            receipt
                    );
                }
                projectedChunkClaims.put(
                        address,
                        claimCount + source.placements().size()
                );
                // Rejects as soon as the running placements would pass the declared write count.
                // For example, with 50 declared, 45 already projected and a slice of 6, the check
                // is 6 > 5.
                if (source.placements().size()
                        > receipt.writeOccurrencesSubmitted - projectedWrites) {
                    return reject(
                            CoreJunctionMergeFailure.INPUT_ROOT_MISMATCH,
                            "junction slice write totals",
                            receipt
                    );
                }
                projectedWrites += source.placements().size();
                sourceSlices.add(new SourceSlice(planRecord.rootSha256(), source));
            }
        }
        // Slice count and placement total must equal the declared counts exactly, so input that is
        // too short fails here just as input that is too long failed above.
        if (receipt.sourceChunkSlicesExamined != receipt.sourceChunkSlicesSubmitted
                || projectedWrites != receipt.writeOccurrencesSubmitted) {
            return reject(
                    CoreJunctionMergeFailure.INPUT_ROOT_MISMATCH,
                    "junction source slice totals",
                    receipt
            );
        }

        // Caches each indexed core chunk, so it is read and charged once however many slices share
        // its address.
        TreeMap<ChunkAddress, IndexedCoreChunk> affectedChunks = new TreeMap<>();
        // retained holds every accepted cell across all chunks and only serves to reject a second
        // write on the same cell; retainedByChunk keeps claims in acceptance order.
        TreeMap<Cell, CoreJunctionClaim> retained = new TreeMap<>();
        TreeMap<ChunkAddress, List<CoreJunctionClaim>> retainedByChunk = new TreeMap<>();
        for (SourceSlice sourceSlice : sourceSlices) {
            String planRoot = sourceSlice.planRootSha256();
            JunctionChunkSlice source = sourceSlice.slice();
            ChunkAddress address = new ChunkAddress(
                    source.dimension(),
                    source.chunk()
            );
            IndexedCoreChunk indexed = affectedChunks.get(address);
            if (indexed == null) {
                // Same output-chunk bound as the prepass, checked again over the chunks actually
                // indexed.
                if (affectedChunks.size() >= limits.maxOutputChunks()) {
                    return reject(
                            CoreJunctionMergeFailure.OUTPUT_CHUNK_BUDGET_EXCEEDED,
                            address.canonicalToken(),
                            receipt
                    );
                }
                // Indexing charges its own claim and reservation work and may fail on budget or on
                // core entries lying outside their chunk.
                IndexResult indexedResult = indexAffectedChunk(plan, address, limits, receipt);
                if (indexedResult.failure != CoreJunctionMergeFailure.NONE) {
                    return reject(indexedResult.failure, indexedResult.detail, receipt);
                }
                indexed = indexedResult.chunk;
                affectedChunks.put(address, indexed);
            }
            for (JunctionWritePlacement placement : source.placements()) {
                // First of two work units per write occurrence; the second is charged just before
                // the claim is retained.
                if (!receipt.charge(limits, 1L)) {
                    return reject(
                            CoreJunctionMergeFailure.WORK_BUDGET_EXCEEDED,
                            "junction write occurrence",
                            receipt
                    );
                }
                receipt.writeOccurrencesExamined++;
                JunctionWriteCell write = placement.write();
                RoadPosition location = write.position();
                // The write position must be in the slice's dimension and in the chunk containing
                // its x and z, so a placement cannot reach beyond the core chunk indexed for this
                // slice.
                if (!source.dimension().equals(location.dimension())
                        || !source.chunk().equals(
                        ChunkKey.containing(location.x(), location.z()))
                ) {
                    return reject(
                            CoreJunctionMergeFailure.SOURCE_ADDRESS_MISMATCH,
                            location.canonicalToken(),
                            receipt
                    );
                }
                // Lookup uses this slice's plan root, so an encounter id defined only in another
                // plan does not resolve here.
                JunctionMetadata junction = junctions.get(new EncounterAddress(
                        planRoot,
                        source.dimension(),
                        placement.encounterId()
                ));
                if (junction == null) {
                    return reject(
                            CoreJunctionMergeFailure.SOURCE_ADDRESS_MISMATCH,
                            placement.encounterId() + ":missing-junction",
                            receipt
                    );
                }
                // Built the same way as the core index keys, so the lookup finds the core claim at
                // exactly this block.
                Cell cell = new Cell(
                        location.dimension(),
                        location.x(),
                        location.y(),
                        location.z()
                );
                // Every retained junction write must sit on an existing core claim; the overlay
                // never introduces cells that the core plan does not write.
                CoreRoadWriteClaim backing = indexed.claims.get(cell);
                if (backing == null) {
                    return reject(
                            CoreJunctionMergeFailure.BACKING_CLAIM_MISSING,
                            cell.canonicalToken(),
                            receipt
                    );
                }
                // Passing whether a core reservation occupies the cell lets validateBacking forbid
                // non-clearance roles there.
                CoreJunctionMergeFailure valid = validateBacking(
                        write,
                        backing,
                        junction.routeIds,
                        indexed.reservations.containsKey(cell),
                        receipt
                );
                if (valid != CoreJunctionMergeFailure.NONE) {
                    return reject(valid, receipt.detail, receipt);
                }
                // Checked after backing validation, so a duplicate cell that also mismatches its
                // backing reports the backing failure instead.
                if (retained.containsKey(cell)) {
                    return reject(
                            CoreJunctionMergeFailure.DUPLICATE_WRITE_POSITION,
                            cell.canonicalToken(),
                            receipt
                    );
                }
                List<CoreJunctionClaim> chunkClaims = retainedByChunk.get(address);
                if (chunkClaims == null) {
                    if (retainedByChunk.size() >= limits.maxOutputChunks()) {
                        return reject(
                                CoreJunctionMergeFailure.OUTPUT_CHUNK_BUDGET_EXCEEDED,
                                address.canonicalToken(),
                                receipt
                        );
                    }
                    chunkClaims = new ArrayList<>();
                    retainedByChunk.put(address, chunkClaims);
                }
                // Per-chunk cap on retained claims; the prepass already bounded the same chunk by
                // placement counts.
                if (chunkClaims.size() >= limits.maxClaimsPerChunk()) {
                    return reject(
                            CoreJunctionMergeFailure.OUTPUT_CHUNK_CLAIM_BUDGET_EXCEEDED,
                            address.canonicalToken(),
                            receipt
                    );
                }
                if (!receipt.charge(limits, 1L)) {
                    return reject(
                            CoreJunctionMergeFailure.WORK_BUDGET_EXCEEDED,
                            "retained junction claim",
                            receipt
                    );
                }
                // The merged claim keeps the junction's own root and the plan root alongside the
                // backing core claim.
                CoreJunctionClaim merged = new CoreJunctionClaim(
                        write,
                        placement.encounterId(),
                        junction.junctionRootSha256,
                        planRoot,
                        backing
                );
                retained.put(cell, merged);
                chunkClaims.add(merged);
                // Counts the claim in the overall total and in its role's counter.
                receipt.retain(write.role());
            }
        }
        // Every plan, junction, slice and write must have been examined, and each write retained.
        // A mismatch means the decoded set's contents disagree with its declared counts.
        if (receipt.plansExamined != receipt.plansSubmitted
                || receipt.junctionsExamined != receipt.junctionsSubmitted
                || receipt.sourceChunkSlicesExamined != receipt.sourceChunkSlicesSubmitted
                || receipt.writeOccurrencesExamined != receipt.writeOccurrencesSubmitted
                || receipt.claimsRetained != receipt.writeOccurrencesSubmitted) {
            return reject(
                    CoreJunctionMergeFailure.INPUT_ROOT_MISMATCH,
                    "junction decoded totals changed after verification",
                    receipt
                );
        }

        List<CoreJunctionClaimChunk> retainedChunks = new ArrayList<>(retainedByChunk.size());
        // TreeMap iteration yields chunks in ChunkAddress order: dimension first, then ChunkKey
        // order.
        retainedByChunk.forEach((chunk, claims) -> retainedChunks.add(
                new CoreJunctionClaimChunk(
                        chunk.dimension,
                        chunk.chunk,
                        claims
                )
        ));
        // Set before freeze so that the frozen receipt carries the output chunk count.
        receipt.outputChunksCompiled = retainedChunks.size();
        CoreJunctionMergeReceipt completed = receipt.freeze();
        // The bound plan is tied to the set root, the artifact hash and the topology root,
        // together with the limits and the frozen receipt.
        JunctionBoundCoreRoadWritePlan bound = JunctionBoundCoreRoadWritePlan.issue(
                ISSUE_PROOF,
                plan,
                set.binding().setRootSha256(),
                set.artifactSha256(),
                topology.rootSha256(),
                limits,
                completed,
                retainedChunks
        );
        // Success carries NONE and an empty detail; only failures carry a detail token.
        return new CoreJunctionMergeResult(
                Optional.of(bound),
                CoreJunctionMergeFailure.NONE,
                "",
                completed
        );
    }

    /**
     * Requires the set's declared roots and counts to equal the verified topology's, the plan list
     * length to equal the declared plan count, and the core plan to share the topology's graph,
     * engineering and alignment roots. Any mismatch gives a single INPUT_ROOT_MISMATCH that does
     * not say which field differed.
     */
    private static CoreJunctionMergeFailure validateBindings(
            CoreRoadWritePlan plan,
            DecodedJunctionPlanSet set,
            VerifiedJunctionTopology topology,
            MutableReceipt receipt
    ) {
        JunctionPlanSetBinding binding = set.binding();
        if (
                !binding.setRootSha256().equals(topology.junctionSetRootSha256())
                        || !set.artifactSha256().equals(topology.junctionArtifactSha256())
                        || binding.planCount() != topology.planCount()
                        || binding.junctionCount() != topology.junctionCount()
                        || binding.writeCount() != topology.writeCount()
                        || binding.chunkCount() != topology.chunkCount()
                        || set.plans().size() != binding.planCount()
                        || !plan.graphRootSha256().equals(topology.graphRootSha256())
                        || !plan.engineeringRootSha256().equals(
                                topology.engineeringRootSha256()
                        )
                        || !plan.alignmentRootSha256().equals(
                                topology.alignmentRootSha256()
                        )
        ) {
            return receipt.fail(
                    CoreJunctionMergeFailure.INPUT_ROOT_MISMATCH,
                    "junction/core roots or declared counts"
            );
        }
        return CoreJunctionMergeFailure.NONE;
    }

    /**
     * Rejects on declared counts alone, before any plan is walked, so oversized input costs no
     * per-item work. Checks run in a fixed order, and the first limit exceeded names the failure.
     */
    private static CoreJunctionMergeFailure preflightCounts(
            JunctionPlanSetBinding binding,
            CoreJunctionMergeLimits limits,
            MutableReceipt receipt
    ) {
        if (binding.planCount() > limits.maxPlans()) {
            return receipt.fail(CoreJunctionMergeFailure.PLAN_BUDGET_EXCEEDED,
                    "junction plans");
        }
        if (binding.junctionCount() > limits.maxJunctions()) {
            return receipt.fail(CoreJunctionMergeFailure.JUNCTION_BUDGET_EXCEEDED,
                    "junctions");
        }
        if (binding.writeCount() > limits.maxWriteOccurrences()) {
            return receipt.fail(
                    CoreJunctionMergeFailure.WRITE_OCCURRENCE_BUDGET_EXCEEDED,
                    "junction write occurrences"
            );
        }
        if (binding.chunkCount() > limits.maxSourceChunkSlices()) {
            return receipt.fail(
                    CoreJunctionMergeFailure.SOURCE_CHUNK_BUDGET_EXCEEDED,
                    "junction source chunk slices"
            );
        }
        // Each retained write needs its own backing core claim at a distinct cell, and every
        // indexed claim counts as affected, so the write count is a lower bound on affected
        // claims.
        if (binding.writeCount() > limits.maxAffectedCoreClaims()) {
            return receipt.fail(
                    CoreJunctionMergeFailure.AFFECTED_CORE_CLAIM_BUDGET_EXCEEDED,
                    "minimum affected core claims"
            );
        }
        // Minimum work: one unit per plan, junction and source slice, two per write occurrence.
        long minimumWork = saturatingAdd(
                saturatingAdd(binding.planCount(), binding.junctionCount()),
                saturatingAdd(
                        binding.chunkCount(),
                        saturatingMultiply(2L, binding.writeCount())
                )
        );
        // Indexing work for core claims and reservations is not included, so passing here does not
        // guarantee the full run fits. For example, 2 plans, 5 junctions, 3 slices and 40 writes
        // need at least 2+5+3+80 = 90 units.
        if (minimumWork > limits.maxWorkUnits()) {
            return receipt.fail(
                    CoreJunctionMergeFailure.WORK_BUDGET_EXCEEDED,
                    "minimum junction overlay work"
            );
        }
        return CoreJunctionMergeFailure.NONE;
    }

    /**
     * Builds cell-keyed indexes of one chunk's core claims and reservations. A missing write slice
     * means no backing claim can exist in the chunk, while a missing reservation slice just means
     * there are no reservations. Budgets are checked against running receipt totals before
     * anything is indexed, so a budget failure leaves the counters untouched.
     */
    private static IndexResult indexAffectedChunk(
            CoreRoadWritePlan plan,
            ChunkAddress address,
            CoreJunctionMergeLimits limits,
            MutableReceipt receipt
    ) {
        Optional<CoreRoadWriteChunk> optionalWriteChunk = plan.slice(
                address.dimension,
                address.chunk
        );
        if (optionalWriteChunk.isEmpty()) {
            return IndexResult.failure(
                    CoreJunctionMergeFailure.BACKING_CLAIM_MISSING,
                    address.canonicalToken()
            );
        }
        CoreRoadWriteChunk writeChunk = optionalWriteChunk.orElseThrow();
        CoreRoadReservationChunk reservationChunk = plan
                .reservationSlice(address.dimension, address.chunk)
                .orElse(null);
        int claimCount = writeChunk.claims().size();
        int reservationCount = reservationChunk == null
                ? 0
                : reservationChunk.reservations().size();
        if (exceeds(
                receipt.affectedCoreClaimsExamined,
                claimCount,
                limits.maxAffectedCoreClaims()
        )) {
            return IndexResult.failure(
                    CoreJunctionMergeFailure.AFFECTED_CORE_CLAIM_BUDGET_EXCEEDED,
                    address.canonicalToken()
            );
        }
        if (exceeds(
                receipt.affectedReservationsExamined,
                reservationCount,
                limits.maxAffectedReservations()
        )) {
            return IndexResult.failure(
                    CoreJunctionMergeFailure.AFFECTED_RESERVATION_BUDGET_EXCEEDED,
                    address.canonicalToken()
            );
        }
        // Both sizes are ints widened to long, so the sum fits. The whole chunk is approved at
        // once, and the loops below then count it unit by unit without further checks.
        long indexWork = Math.addExact((long) claimCount, (long) reservationCount);
        if (!receipt.canCharge(limits, indexWork)) {
            return IndexResult.failure(
                    CoreJunctionMergeFailure.WORK_BUDGET_EXCEEDED,
                    address.canonicalToken() + ":affected-index"
            );
        }
        TreeMap<Cell, CoreRoadWriteClaim> claims = new TreeMap<>();
        for (CoreRoadWriteClaim claim : writeChunk.claims()) {
            PreparedBlockWrite write = claim.write();
            // Cells take the chunk address's dimension; only x, y and z come from the prepared
            // write.
            Cell cell = new Cell(
                    address.dimension,
                    write.x(),
                    write.y(),
                    write.z()
            );
            // A claim outside this chunk's x/z range, or a second claim on the same cell, rejects
            // the chunk as SOURCE_ADDRESS_MISMATCH.
            if (!address.chunk.equals(ChunkKey.containing(write.x(), write.z()))
                    || claims.putIfAbsent(cell, claim) != null) {
                return IndexResult.failure(
                        CoreJunctionMergeFailure.SOURCE_ADDRESS_MISMATCH,
                        cell.canonicalToken()
                );
            }
            // These direct increments stay within the work budget because canCharge approved
            // claimCount plus reservationCount above.
            receipt.workUnits++;
            receipt.affectedCoreClaimsExamined++;
        }
        TreeMap<Cell, CoreRoadReservation> reservations = new TreeMap<>();
        if (reservationChunk != null) {
            for (CoreRoadReservation reservation : reservationChunk.reservations()) {
                RoadPosition location = reservation.position();
                Cell cell = new Cell(
                        location.dimension(),
                        location.x(),
                        location.y(),
                        location.z()
                );
                // Reservations carry their own dimension, so it is checked against the chunk's
                // along with x and z.
                if (
                        !address.dimension.equals(location.dimension())
                                || !address.chunk.equals(
                                ChunkKey.containing(location.x(), location.z()))
                                || reservations.putIfAbsent(cell, reservation) != null
                ) {
                    return IndexResult.failure(
                            CoreJunctionMergeFailure.SOURCE_ADDRESS_MISMATCH,
                            cell.canonicalToken()
                    );
                }
                receipt.workUnits++;
                receipt.affectedReservationsExamined++;
            }
        }
        return IndexResult.success(new IndexedCoreChunk(claims, reservations));
    }

    /**
     * Checks run in order, and the first failure stores the position token as the receipt detail.
     * The order is coordinates, then a PHYSICAL_SIGN source, then route overlap, then the reserved
     * cell, then the role's phase, material role, variant and source.
     */
    private static CoreJunctionMergeFailure validateBacking(
            JunctionWriteCell expected,
            CoreRoadWriteClaim backing,
            Set<String> routeIds,
            boolean sign,
            MutableReceipt receipt
    ) {
        RoadPosition location = expected.position();
        PreparedBlockWrite write = backing.write();
        String token = location.canonicalToken();
        // Dimension is not compared because the backing was found through a Cell that already
        // includes it.
        if (
                location.x() != write.x()
                        || location.y() != write.y()
                        || location.z() != write.z()
        ) {
            return receipt.fail(
                    CoreJunctionMergeFailure.SOURCE_ADDRESS_MISMATCH,
                    token
            );
        }
        // A junction write is never backed by a PHYSICAL_SIGN claim, whatever its role.
        if (backing.source() == CoreRoadWriteSource.PHYSICAL_SIGN) {
            return receipt.fail(
                    CoreJunctionMergeFailure.PHYSICAL_SIGN_WRITE_COLLISION,
                    token
            );
        }
        // One shared route id is enough; a backing claim with no route ids always fails.
        boolean routeProvenanceMatches = backing.routeIds().stream()
                .anyMatch(routeIds::contains);
        if (!routeProvenanceMatches) {
            return receipt.fail(
                    CoreJunctionMergeFailure.BACKING_ROUTE_PROVENANCE_MISMATCH,
                    token
            );
        }
        // A reserved cell accepts only a clearance write. For example, a ROAD_SURFACE write on a
        // reserved cell fails here before any material check.
        if (sign && expected.role() != JunctionWriteRole.CLEARANCE_RESERVATION) {
            return receipt.fail(
                    CoreJunctionMergeFailure.SIGN_RESERVATION_COLLISION,
                    token
            );
        }
        // Every role requires the FULL_BLOCK variant. Surface roles need a ROUTE_SURFACE or
        // GATEWAY_TRANSITION source in SURFACE phase, with MARKING accepting the fewest material
        // roles and PEDESTRIAN_SURFACE the most. Clearance and support accept any source that
        // passed the PHYSICAL_SIGN check, while TUNNEL_SHELL needs PHYSICAL_STRUCTURE.
        boolean matches = switch (expected.role()) {
            case ROAD_SURFACE -> isSurfaceSource(backing)
                    && write.phase() == WritePhase.SURFACE
                    && (
                    write.materialRole() == MaterialRole.ROAD_SURFACE
                            || write.materialRole() == MaterialRole.ROAD_MARKING
                            || write.materialRole() == MaterialRole.TRAIL_SURFACE
            )
                    && write.materialVariant() == MaterialVariant.FULL_BLOCK;
            case MARKING -> isSurfaceSource(backing)
                    && write.phase() == WritePhase.SURFACE
                    && (
                    write.materialRole() == MaterialRole.ROAD_SURFACE
                            || write.materialRole() == MaterialRole.ROAD_MARKING
            )
                    && write.materialVariant() == MaterialVariant.FULL_BLOCK;
            case PEDESTRIAN_SURFACE -> isSurfaceSource(backing)
                    && write.phase() == WritePhase.SURFACE
                    && (
                            write.materialRole() == MaterialRole.ROAD_SURFACE
                                    || write.materialRole() == MaterialRole.ROAD_MARKING
                                    || write.materialRole() == MaterialRole.TRAIL_SURFACE
                                    || write.materialRole() == MaterialRole.GATEWAY_PAVING
                                    || write.materialRole() == MaterialRole.ROAD_FOOTPATH
                                    || write.materialRole() == MaterialRole.ROAD_FOOTPATH_CRACKED
                                    || write.materialRole() == MaterialRole.ROAD_FOOTPATH_PATCHED
                                    || write.materialRole() == MaterialRole.LANDING
                    )
                    && write.materialVariant() == MaterialVariant.FULL_BLOCK;
            case CLEARANCE_RESERVATION -> write.phase() == WritePhase.EXCAVATE
                    && write.materialRole() == MaterialRole.EXCAVATED_AIR
                    && write.materialVariant() == MaterialVariant.FULL_BLOCK;
            case SUPPORT -> write.phase() == WritePhase.SUPPORT
                    && (
                    write.materialRole() == MaterialRole.ROAD_SUBGRADE
                            || write.materialRole() == MaterialRole.BRIDGE_ABUTMENT
                            || write.materialRole() == MaterialRole.BRIDGE_PIER
            )
                    && write.materialVariant() == MaterialVariant.FULL_BLOCK;
            case TUNNEL_SHELL -> backing.source() == CoreRoadWriteSource.PHYSICAL_STRUCTURE
                    && write.phase() == WritePhase.SUPPORT
                    && (
                    write.materialRole() == MaterialRole.TUNNEL_LINING
                            || write.materialRole() == MaterialRole.TUNNEL_PORTAL
            )
                    && write.materialVariant() == MaterialVariant.FULL_BLOCK;
        };
        if (!matches) {
            return receipt.fail(
                    CoreJunctionMergeFailure.BACKING_WRITE_MISMATCH,
                    token
            );
        }
        return CoreJunctionMergeFailure.NONE;
    }

    /**
     * Sources allowed to back the three surface roles.
     */
    private static boolean isSurfaceSource(CoreRoadWriteClaim backing) {
        return backing.source() == CoreRoadWriteSource.ROUTE_SURFACE
                || backing.source() == CoreRoadWriteSource.GATEWAY_TRANSITION;
    }

    /**
     * Overflow-free form of existing + incoming > limit, valid while existing does not exceed
     * limit. For example, existing 90, incoming 20 and limit 100 give 20 > 10, which is true.
     */
    private static boolean exceeds(int existing, int incoming, int limit) {
        return incoming > limit - existing;
    }

    /**
     * Initial HashMap capacity chosen so the expected entries fit under the default 0.75 load
     * factor; 6 entries give 6*4/3+1 = 9. Counts below 3 return count+1 with a floor of 1, and
     * very large counts clamp to Integer.MAX_VALUE.
     */
    private static int capacityFor(int expectedEntries) {
        if (expectedEntries < 3) {
            return Math.max(1, expectedEntries + 1);
        }
        if (expectedEntries >= 1431655765) {
            return Integer.MAX_VALUE;
        }
        return (int) ((expectedEntries * 4L) / 3L + 1L);
    }

    /**
     * For non-negative operands, clamps to Long.MAX_VALUE instead of wrapping, so a huge count
     * still fails the work limit rather than turning negative.
     */
    private static long saturatingAdd(long left, long right) {
        return right > Long.MAX_VALUE - left
                ? Long.MAX_VALUE
                : left + right;
    }

    /**
     * Same clamping for multiplication; the left operand must be positive, which holds for the
     * constant 2 passed by preflightCounts.
     */
    private static long saturatingMultiply(long left, long right) {
        return right > Long.MAX_VALUE / left
                ? Long.MAX_VALUE
                : left * right;
    }

    /**
     * Every failure path ends here, returning no plan and the receipt frozen at the point of
     * failure. A null or empty detail is replaced by the failure's enum name, so a failure result
     * always carries a token.
     */
    private static CoreJunctionMergeResult reject(
            CoreJunctionMergeFailure failure,
            String detail,
            MutableReceipt receipt
    ) {
        if (detail == null || detail.isEmpty()) {
            detail = failure.name();
        }
        return new CoreJunctionMergeResult(
                Optional.empty(),
                failure,
                detail,
                receipt.freeze()
        );
    }

    static JunctionBoundCoreRoadWritePlan issueBoundPlan(
            CoreRoadWritePlan basePlan,
            String junctionSetRootSha256,
            String junctionArtifactSha256,
            String verifiedTopologyRootSha256,
            CoreJunctionMergeLimits limits,
            CoreJunctionMergeReceipt receipt,
            List<CoreJunctionClaimChunk> chunks
    ) {
        // Lets other compilers in this package issue bound plans with this class's private proof.
        return JunctionBoundCoreRoadWritePlan.issue(
                ISSUE_PROOF,
                basePlan,
                junctionSetRootSha256,
                junctionArtifactSha256,
                verifiedTopologyRootSha256,
                limits,
                receipt,
                chunks
        );
    }

    /**
     * Key for junction metadata: plan root, dimension and encounter id.
     */
    private record EncounterAddress(
            String planRoot,
            String dimension,
            String encounterId
    ) {
    }

    /**
     * Plan-independent junction key, used only to detect duplicates across plans.
     */
    private record JunctionIdentity(
            String dimension,
            String encounterId
    ) {
        private String canonicalToken() {
            return dimension + ":" + encounterId;
        }
    }

    /**
     * Per-junction data needed while matching writes: the junction's root and the route ids of its
     * legs.
     */
    private record JunctionMetadata(
            String junctionRootSha256,
            Set<String> routeIds
    ) {
    }

    /**
     * Pairs a slice with its plan's root so that metadata lookups stay within that plan.
     */
    private record SourceSlice(
            String planRootSha256,
            JunctionChunkSlice slice
    ) {
    }

    /**
     * Block position key. Ordering is dimension, then y, then z, then x, so the TreeMaps sort
     * layer by layer; record equality uses the same four fields.
     */
    private record Cell(
            String dimension,
            int x,
            int y,
            int z
    ) implements Comparable<Cell> {
        @Override
        public int compareTo(Cell other) {
            int dimensionOrder = dimension.compareTo(other.dimension);
            if (dimensionOrder != 0) {
                return dimensionOrder;
            }
            int yOrder = Integer.compare(y, other.y);
            if (yOrder != 0) {
                return yOrder;
            }
            int zOrder = Integer.compare(z, other.z);
            return zOrder != 0 ? zOrder : Integer.compare(x, other.x);
        }

        private String canonicalToken() {
            return dimension + ":" + x + ":" + y + ":" + z;
        }
    }

    /**
     * Chunk key ordered by dimension and then by ChunkKey's own ordering; this fixes the order of
     * output chunks.
     */
    private record ChunkAddress(
            String dimension,
            ChunkKey chunk
    ) implements Comparable<ChunkAddress> {
        @Override
        public int compareTo(ChunkAddress other) {
            int dimensionOrder = dimension.compareTo(other.dimension);
            return dimensionOrder != 0 ? dimensionOrder : chunk.compareTo(other.chunk);
        }

        private String canonicalToken() {
            return dimension + ":" + chunk.x() + ":" + chunk.z();
        }
    }

    /**
     * Cell indexes of one core chunk's claims and reservations, as built by indexAffectedChunk.
     */
    private record IndexedCoreChunk(
            TreeMap<Cell, CoreRoadWriteClaim> claims,
            TreeMap<Cell, CoreRoadReservation> reservations
    ) {
    }

    /**
     * Outcome of indexing one chunk: either NONE with a chunk, or a failure with its detail and a
     * null chunk.
     */
    private static final class IndexResult {
        private final CoreJunctionMergeFailure failure;
        private final String detail;
        private final IndexedCoreChunk chunk;

        private IndexResult(
                CoreJunctionMergeFailure failure,
                String detail,
                IndexedCoreChunk chunk
        ) {
            this.failure = failure;
            this.detail = detail;
            this.chunk = chunk;
        }

        private static IndexResult success(IndexedCoreChunk chunk) {
            return new IndexResult(
                    CoreJunctionMergeFailure.NONE,
                    "",
                    chunk
            );
        }

        private static IndexResult failure(
                CoreJunctionMergeFailure failure,
                String detail
        ) {
            return new IndexResult(failure, detail, null);
        }
    }

    /**
     * Counters for one compile call, frozen into a CoreJunctionMergeReceipt on success and on
     * failure. The detail field holds the last message set by fail and is read by compile when
     * rejecting.
     */
    private static final class MutableReceipt {
        // Roots and submitted counts are captured once, at construction.
        private final String basePlanRoot;
        private final String junctionSetRoot;
        private final String junctionArtifact;
        private final String verifiedTopologyRoot;
        private final String limitsRoot;
        private final int plansSubmitted;
        private final int junctionsSubmitted;
        private final int writeOccurrencesSubmitted;
        private final int sourceChunkSlicesSubmitted;
        private int plansExamined;
        private int junctionsExamined;
        private int writeOccurrencesExamined;
        private int sourceChunkSlicesExamined;
        private int affectedCoreClaimsExamined;
        private int affectedReservationsExamined;
        private int claimsRetained;
        private int roadSurfaceClaimsRetained;
        private int pedestrianSurfaceClaimsRetained;
        private int clearanceClaimsRetained;
        private int markingClaimsRetained;
        private int supportClaimsRetained;
        private int tunnelShellClaimsRetained;
        private int outputChunksCompiled;
        /**
         * Work spent so far; charge only adds amounts canCharge approves, and indexAffectedChunk
         * increments it only after approving the whole chunk.
         */
        private long workUnits;
        private String detail = "";

        private MutableReceipt(
                CoreRoadWritePlan plan,
                DecodedJunctionPlanSet set,
                VerifiedJunctionTopology topology,
                CoreJunctionMergeLimits limits
        ) {
            JunctionPlanSetBinding binding = set.binding();
            this.basePlanRoot = plan.rootSha256();
            this.junctionSetRoot = binding.setRootSha256();
            this.junctionArtifact = set.artifactSha256();
            this.verifiedTopologyRoot = topology.rootSha256();
            this.limitsRoot = limits.rootSha256();
            this.plansSubmitted = binding.planCount();
            this.junctionsSubmitted = binding.junctionCount();
            this.writeOccurrencesSubmitted = binding.writeCount();
            this.sourceChunkSlicesSubmitted = binding.chunkCount();
        }

        /**
         * Records the detail and returns the code, so validators can report a failure in one
         * expression.
         */
        private CoreJunctionMergeFailure fail(
                CoreJunctionMergeFailure failure,
                String detail
        ) {
            this.detail = detail;
            return failure;
        }

        /**
         * The subtraction form avoids long overflow, and negative amounts are refused.
         */
        private boolean canCharge(
                CoreJunctionMergeLimits limits,
                long amount
        ) {
            return amount >= 0L && amount <= limits.maxWorkUnits() - workUnits;
        }

        /**
         * Adds only when canCharge allows, so a refused charge leaves workUnits unchanged.
         */
        private boolean charge(
                CoreJunctionMergeLimits limits,
                long amount
        ) {
            if (!canCharge(limits, amount)) {
                return false;
            }
            workUnits += amount;
            return true;
        }

        /**
         * Covers the same six roles that validateBacking accepts; claimsRetained counts all of
         * them.
         */
        private void retain(JunctionWriteRole role) {
            claimsRetained++;
            switch (role) {
                case ROAD_SURFACE -> roadSurfaceClaimsRetained++;
                case MARKING -> markingClaimsRetained++;
                case PEDESTRIAN_SURFACE -> pedestrianSurfaceClaimsRetained++;
                case CLEARANCE_RESERVATION -> clearanceClaimsRetained++;
                case SUPPORT -> supportClaimsRetained++;
                case TUNNEL_SHELL -> tunnelShellClaimsRetained++;
            }
        }

        /**
         * Copies every counter in the order the receipt constructor takes them; it can be called
         * more than once, and each call reflects the counts at that moment.
         */
        private CoreJunctionMergeReceipt freeze() {
            return new CoreJunctionMergeReceipt(
                    basePlanRoot,
                    junctionSetRoot,
                    junctionArtifact,
                    verifiedTopologyRoot,
                    limitsRoot,
                    plansSubmitted,
                    plansExamined,
                    junctionsSubmitted,
                    junctionsExamined,
                    writeOccurrencesSubmitted,
                    writeOccurrencesExamined,
                    sourceChunkSlicesSubmitted,
                    sourceChunkSlicesExamined,
                    affectedCoreClaimsExamined,
                    affectedReservationsExamined,
                    claimsRetained,
                    roadSurfaceClaimsRetained,
                    pedestrianSurfaceClaimsRetained,
                    clearanceClaimsRetained,
                    markingClaimsRetained,
                    supportClaimsRetained,
                    tunnelShellClaimsRetained,
                    outputChunksCompiled,
                    workUnits
            );
        }
    }
}

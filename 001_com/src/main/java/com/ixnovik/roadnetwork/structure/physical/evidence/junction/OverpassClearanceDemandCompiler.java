/*
 * Cross-checks a decoded junction plan set, a verified junction topology and a physical structure
 * plan against each other's roots and counts. It then walks every overpass junction and turns each
 * clearance-reservation write below the primary deck level into a clearance cell anchored to the
 * bridge claim directly above it. Control runs from compile through validateRoots and preflight
 * into a nested plan, junction and write loop. That loop indexes physical chunks lazily through
 * indexPhysicalChunk and caches them in a sorted map. Every step charges work to one
 * MutableReceipt, and every exit, success or rejection, freezes that receipt into the result. A
 * successful run groups the cells by chunk in sorted order and issues a
 * PreparedOverpassClearanceDemand only after confirming the inputs' roots and counts did not
 * change while compiling.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence.junction;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.junction.DecodedJunctionPlanSet;
import com.ixnovik.roadnetwork.junction.JunctionKind;
import com.ixnovik.roadnetwork.junction.JunctionLeg;
import com.ixnovik.roadnetwork.junction.JunctionPlan;
import com.ixnovik.roadnetwork.junction.JunctionPlanSetBinding;
import com.ixnovik.roadnetwork.junction.JunctionWriteCell;
import com.ixnovik.roadnetwork.junction.JunctionWriteRole;
import com.ixnovik.roadnetwork.junction.PlannedJunction;
import com.ixnovik.roadnetwork.junction.topology.VerifiedJunctionTopology;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureChunk;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureClaim;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructurePlan;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureRole;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Verifies complete bound correspondence and prepares exact high-clearance demand. No write,
 * pack, mutation, or endpoint authorization occurs here.
 */
public final class OverpassClearanceDemandCompiler {

    /**
     * Token type whose constructor is private, so only this class can create it; its single
     * instance is handed to PreparedOverpassClearanceDemand.issue, which requires an IssueProof
     * argument.
     */
    static final class DemandIssueProof implements
            PreparedOverpassClearanceDemand.IssueProof {

        private DemandIssueProof() {
        }
    }

    /**
     * The proof carries no state, so one shared instance serves every compile call.
     */
    private static final DemandIssueProof ISSUE_PROOF = new DemandIssueProof();

    /**
     * Compiles with {@link OverpassClearanceLimits#defaults()}.
     *
     * @param junctions      a closed spatial decoder output
     * @param verified       junction-and-topology anchor verifier output
     * @param physicalPlan   exact bound physical plan for each verifier manifest
     *
     * @return accepted demand or closed rejection
     */
    public OverpassClearanceResult compile(DecodedJunctionPlanSet junctions,
                                           VerifiedJunctionTopology verified,
                                           PhysicalStructurePlan physicalPlan) {
        // Same contract as the four-argument overload; only the limit source differs.
        return compile(junctions, verified, physicalPlan, OverpassClearanceLimits.defaults());
    }

    /**
     * Compiles one sealed demand under explicit finite limits.
     *
     * @param junctions      semantic junction input
     * @param verified       exact topology/engineering input
     * @param physicalPlan   exact corresponding physical claim input
     * @param limits         admission and preparation ceilings
     *
     * @return accepted demand or closed rejection
     */
    public OverpassClearanceResult compile(DecodedJunctionPlanSet junctions,
                                           VerifiedJunctionTopology verified,
                                           PhysicalStructurePlan physicalPlan,
                                           OverpassClearanceLimits limits) {
        // These checks must come first because the MutableReceipt constructor below dereferences
        // all four inputs.
        Objects.requireNonNull(junctions, "junctions");
        Objects.requireNonNull(verified, "verified");
        Objects.requireNonNull(physicalPlan, "physical");
        Objects.requireNonNull(limits, "limits");
        // The receipt is built before any validation so that even a root mismatch returns a frozen
        // receipt carrying the submitted counts and roots.
        final MutableReceipt receipt = new MutableReceipt(junctions, verified, physicalPlan,
                limits);
        // validateRoots records its detail text through receipt.fail, which is why receipt.detail
        // is passed on to reject here and after preflight.
        final OverpassClearanceFailure rootFailure = validateRoots(junctions, verified,
                physicalPlan, receipt);
        if (rootFailure != OverpassClearanceFailure.NONE) {
            return reject(rootFailure, receipt.detail, receipt);
        }
        // Admission is decided from declared counts alone, before any per-plan work is charged.
        final OverpassClearanceFailure countFailure = preflight(junctions.binding(),
                physicalPlan, limits, receipt);
        if (countFailure != OverpassClearanceFailure.NONE) {
            return reject(countFailure, receipt.detail, receipt);
        }
        // Snapshot of roots and counts, compared again after the loop to detect inputs that
        // changed during compilation.
        final InputState before = InputState.capture(junctions, verified, physicalPlan);
        // The physical map caches each indexed chunk so each chunk is indexed once; output is
        // keyed by cell to catch the same cell from two writes; cellsByChunk is a TreeMap so the
        // chunks come out in a fixed order.
        final TreeMap<ChunkAddress, IndexedPhysicalChunk> physical = new TreeMap<>();
        final TreeMap<CellAddress, OverpassClearanceCell> output = new TreeMap<>();
        final TreeMap<ChunkAddress, List<OverpassClearanceCell>> cellsByChunk = new TreeMap<>();
        final Set<JunctionIdentity> seenJunctions = new HashSet<>();
        for (final JunctionPlan plan : junctions.plans()) {
            // Each plan costs one work unit; charge adds nothing and returns false when the unit
            // would exceed maxWorkUnits.
            if (!receipt.charge(limits, 1L)) {
                return reject(OverpassClearanceFailure.WORK_BUDGET_EXCEEDED, "junction plan",
                        receipt);
            }
            receipt.plansExamined++;
            for (final PlannedJunction junction : plan.junctions()) {
                if (!receipt.charge(limits, 1L)) {
                    return reject(OverpassClearanceFailure.WORK_BUDGET_EXCEEDED, "junction",
                            receipt);
                }
                receipt.junctionsExamined++;
                final JunctionIdentity identity = new JunctionIdentity(
                        junction.dimension(), junction.encounterId());
                // Identity is dimension plus encounter id, so the same encounter id in two
                // different dimensions is accepted, while a repeat within one dimension is
                // rejected even across plans.
                if (!seenJunctions.add(identity)) {
                    return reject(OverpassClearanceFailure.DUPLICATE_JUNCTION,
                            identity.canonicalToken(), receipt);
                }
                // Non-overpass junctions still charge and count their writes, otherwise
                // writeOccurrencesExamined could never match writeOccurrencesSubmitted in the
                // totals check below.
                if (junction.kind() != JunctionKind.OVERPASS) {
                    final OverpassClearanceFailure ignoredFailure = countIgnoredWrites(junction,
                            limits, receipt);
                    if (ignoredFailure != OverpassClearanceFailure.NONE) {
                        return reject(ignoredFailure, receipt.detail, receipt);
                    }
                    continue;
                }
                receipt.overpassesExamined++;
                // A null result means the legs did not have exactly one clear primary deck level;
                // see primaryLevel for the accepted shape.
                final PrimaryLevel level = primaryLevel(junction);
                if (level == null) {
                    return reject(OverpassClearanceFailure.AMBIGUOUS_PRIMARY_LEVEL,
                            identity.canonicalToken(), receipt);
                }
                // requiredBridgeManifest is set by the first anchor found for this junction, and
                // every later anchor of the same junction must match it.
                int retainedAroundJunction = 0;
                String requiredBridgeManifest = null;
                for (final JunctionWriteCell write : junction.writes()) {
                    if (!receipt.charge(limits, 1L)) {
                        return reject(OverpassClearanceFailure.WORK_BUDGET_EXCEEDED,
                                "junction write", receipt);
                    }
                    receipt.writeOccurrencesExamined++;
                    // Only reservations strictly below the primary deck are candidates: with
                    // levelY 70, writes at y 70 or above are skipped, and a write at y 69 goes on.
                    if (write.role() != JunctionWriteRole.CLEARANCE_RESERVATION
                            || write.position().y() >= level.levelY) {
                        continue;
                    }
                    // The chunk comes from the write's own chunk key rather than being recomputed
                    // from x and z; indexPhysicalChunk then checks each physical claim against
                    // that key.
                    final ChunkAddress chunk = new ChunkAddress(write.position().dimension(),
                            write.chunk());
                    // Lazy indexing means only chunks that hold a candidate reservation are ever
                    // read from the physical plan or counted against the affected-chunk limits.
                    IndexedPhysicalChunk indexed = physical.get(chunk);
                    if (indexed == null) {
                        final PhysicalIndexResult indexResult = indexPhysicalChunk(physicalPlan,
                                chunk, limits, receipt);
                        if (indexResult.failure != OverpassClearanceFailure.NONE) {
                            return reject(indexResult.failure, indexResult.detail, receipt);
                        }
                        indexed = indexResult.chunk;
                        physical.put(chunk, indexed);
                    }
                    final CellAddress coordinate = CellAddress.of(write.position().dimension(),
                            write.position().x(), write.position().y(), write.position().z());
                    // Any physical claim on the reservation cell itself means the space meant to
                    // stay clear is already claimed, which rejects the whole compile.
                    if (indexed.claims.containsKey(coordinate)) {
                        return reject(OverpassClearanceFailure.PHYSICAL_CLEARANCE_OBSTRUCTED,
                                coordinate.canonicalToken(), receipt);
                    }
                    // The anchor is the cell with the same x and z at the primary deck height, so
                    // the check asks whether the deck physically sits over this reservation.
                    final CellAddress anchorCoordinate = CellAddress.of(
                            write.position().dimension(), write.position().x(), level.levelY,
                            write.position().z());
                    final PhysicalStructureClaim anchor = indexed.claims.get(anchorCoordinate);
                    // A reservation with nothing above it is skipped rather than rejected; only a
                    // junction with no anchored reservation at all fails, after its loop.
                    if (anchor == null) {
                        continue;
                    }
                    // The anchor must have both an overhead role and a bridge structure kind; a
                    // claim above that fails either check rejects rather than being skipped.
                    if (!OverpassClearanceCell.isOverheadRole(anchor.role())
                            || !anchor.structureKind().isBridge()) {
                        return reject(OverpassClearanceFailure.ANCHOR_ROLE_MISMATCH,
                                anchorCoordinate.canonicalToken(), receipt);
                    }
                    // The deck above must belong to the junction's primary route, not to some
                    // other route's structure at the same height.
                    if (!level.routeId.equals(anchor.routeId())) {
                        return reject(OverpassClearanceFailure.ANCHOR_ROUTE_MISMATCH,
                                anchorCoordinate.canonicalToken(), receipt);
                    }
                    // All anchors of one overpass must come from one bridge manifest; e.g. anchors
                    // with manifests M, M, N reject on the third with the junction's token as
                    // detail.
                    if (requiredBridgeManifest == null) {
                        requiredBridgeManifest = anchor.manifestRootSha256();
                    } else if (!requiredBridgeManifest.equals(anchor.manifestRootSha256())) {
                        return reject(OverpassClearanceFailure.ANCHOR_MANIFEST_MISMATCH,
                                identity.canonicalToken(), receipt);
                    }
                    // The output map spans all junctions, so two overpasses reserving the same
                    // cell also reject here.
                    if (output.containsKey(coordinate)) {
                        return reject(OverpassClearanceFailure.DUPLICATE_OUTPUT_CELL,
                                coordinate.canonicalToken(), receipt);
                    }
                    // Limits are checked in the order total cells, new chunk count, cells in this
                    // chunk, then work, so the first exceeded limit names the failure.
                    if (receipt.cellsPrepared >= limits.maxOutputCells()) {
                        return reject(OverpassClearanceFailure.OUTPUT_CELL_BUDGET_EXCEEDED,
                                coordinate.canonicalToken(), receipt);
                    }
                    List<OverpassClearanceCell> chunkCells = cellsByChunk.get(chunk);
                    if (chunkCells == null) {
                        if (cellsByChunk.size() >= limits.maxOutputChunks()) {
                            return reject(OverpassClearanceFailure.OUTPUT_CHUNK_BUDGET_EXCEEDED,
                                    chunk.canonicalToken(), receipt);
                        }
                        chunkCells = new ArrayList<>();
                        cellsByChunk.put(chunk, chunkCells);
                    }
                    if (chunkCells.size() >= limits.maxCellsPerChunk()) {
                        return reject(OverpassClearanceFailure.OUTPUT_CHUNK_CELL_BUDGET_EXCEEDED,
                                chunk.canonicalToken(), receipt);
                    }
                    // A retained cell costs one more unit on top of the unit already charged for
                    // its write occurrence.
                    if (!receipt.charge(limits, 1L)) {
                        return reject(OverpassClearanceFailure.WORK_BUDGET_EXCEEDED,
                                "retained clearance cell", receipt);
                    }
                    final OverpassClearanceCell cell = new OverpassClearanceCell(write,
                            junction.encounterId(), junction.rootSha256(), plan.rootSha256(),
                            level.routeId, level.levelY, anchor);
                    output.put(coordinate, cell);
                    chunkCells.add(cell);
                    // retain increments cellsPrepared and exactly one anchor-role counter, and
                    // throws IllegalArgumentException for any role other than deck, walkway or
                    // rail base.
                    receipt.retain(anchor.role());
                    retainedAroundJunction++;
                }
                // Every overpass must yield at least one anchored cell; one with none rejects the
                // whole compile.
                if (retainedAroundJunction == 0) {
                    return reject(OverpassClearanceFailure.NO_UNDERDECK_INTERSECTION,
                            identity.canonicalToken(), receipt);
                }
                receipt.overpassesBound++;
            }
        }
        // A set that passed preflight but contains only non-overpass junctions reaches here and is
        // rejected as empty.
        if (receipt.overpassesExamined == 0) {
            return reject(OverpassClearanceFailure.EMPTY_JUNCTION_SET,
                    "no overpass junction", receipt);
        }
        // Examined totals must equal the declared ones; e.g. a binding declaring 10 junctions
        // whose plans list only 9 fails here even though every junction visited was valid.
        if (receipt.plansExamined != receipt.plansSubmitted
                || receipt.junctionsExamined != receipt.junctionsSubmitted
                || receipt.writeOccurrencesExamined != receipt.writeOccurrencesSubmitted
                || receipt.overpassesBound != receipt.overpassesExamined
                || output.size() != receipt.cellsPrepared) {
            return reject(OverpassClearanceFailure.UNSTABLE_INPUT,
                    "input totals or roots changed", receipt);
        }
        // Roots and counts are read a second time; any difference from the snapshot means an input
        // changed between the checks and this point.
        if (!before.equals(InputState.capture(junctions, verified, physicalPlan))) {
            return reject(OverpassClearanceFailure.UNSTABLE_INPUT,
                    "input totals or roots changed", receipt);
        }
        // cellsByChunk iterates in ChunkAddress order, dimension first and then chunk key, so
        // chunk order is the same across runs for the same input; cells within a chunk keep write
        // order.
        final ArrayList<OverpassClearanceChunk> chunks = new ArrayList<>(cellsByChunk.size());
        cellsByChunk.forEach((chunk, cells) -> chunks.add(new OverpassClearanceChunk(
                chunk.dimension, chunk.chunk, cells, limits.maxCellsPerChunk())));
        // Set only on this success path, so rejected receipts report zero prepared output chunks.
        receipt.outputChunksPrepared = chunks.size();
        final OverpassClearanceReceipt frozenReceipt = receipt.freeze(OverpassClearanceFailure.NONE);
        final PreparedOverpassClearanceDemand demand = PreparedOverpassClearanceDemand.issue(
                ISSUE_PROOF, junctions, verified, physicalPlan, limits, frozenReceipt, chunks);
        // Success carries an empty detail string and the same frozen receipt that was given to the
        // demand.
        return new OverpassClearanceResult(Optional.of(demand), OverpassClearanceFailure.NONE,
                "", frozenReceipt);
    }

    /**
     * Charges one unit per write of a skipped junction and counts it as examined, without looking
     * at its role or position.
     */
    private static OverpassClearanceFailure countIgnoredWrites(PlannedJunction junction,
                                                               OverpassClearanceLimits limits,
                                                               MutableReceipt receipt) {
        for (int index = 0; index < junction.writes().size(); index++) {
            if (!receipt.charge(limits, 1L)) {
                return receipt.fail(OverpassClearanceFailure.WORK_BUDGET_EXCEEDED,
                        "ignored junction write");
            }
            receipt.writeOccurrencesExamined++;
        }
        return OverpassClearanceFailure.NONE;
    }

    /**
     * Checks junction set against topology first (roots, four declared counts and the real plan
     * list size), then topology against the physical plan (graph and engineering roots), so a
     * junction mismatch is reported even when the physical roots also differ.
     */
    private static OverpassClearanceFailure validateRoots(DecodedJunctionPlanSet junctions,
                                                           VerifiedJunctionTopology verified,
                                                           PhysicalStructurePlan physicalPlan,
                                                           MutableReceipt receipt) {
        final JunctionPlanSetBinding binding = junctions.binding();
        if (!binding.setRootSha256().equals(verified.junctionSetRootSha256())
                || !junctions.artifactSha256().equals(verified.junctionArtifactSha256())
                || binding.planCount() != verified.planCount()
                || binding.junctionCount() != verified.junctionCount()
                || binding.writeCount() != verified.writeCount()
                || binding.chunkCount() != verified.chunkCount()
                || junctions.plans().size() != binding.planCount()) {
            return receipt.fail(OverpassClearanceFailure.JUNCTION_ROOT_MISMATCH,
                    "junction/topology roots or counts");
        }
        if (!verified.graphRootSha256().equals(physicalPlan.graphRootSha256())
                || !verified.engineeringRootSha256().equals(
                        physicalPlan.engineeringRootSha256())) {
            return receipt.fail(OverpassClearanceFailure.PHYSICAL_ROOT_MISMATCH,
                    "junction topology/physical roots");
        }
        return OverpassClearanceFailure.NONE;
    }

    /**
     * Empty sets are rejected before any limit check, so an empty set over every limit still
     * reports EMPTY_JUNCTION_SET.
     */
    private static OverpassClearanceFailure preflight(JunctionPlanSetBinding binding,
                                                      PhysicalStructurePlan physical,
                                                      OverpassClearanceLimits limits,
                                                      MutableReceipt receipt) {
        if (binding.planCount() == 0 || binding.junctionCount() == 0) {
            return receipt.fail(OverpassClearanceFailure.EMPTY_JUNCTION_SET,
                    "empty junction set");
        }
        if (binding.planCount() > limits.maxPlans()) {
            return receipt.fail(OverpassClearanceFailure.PLAN_BUDGET_EXCEEDED, "junction plans");
        }
        if (binding.junctionCount() > limits.maxJunctions()) {
            return receipt.fail(OverpassClearanceFailure.JUNCTION_BUDGET_EXCEEDED, "junctions");
        }
        if (binding.writeCount() > limits.maxWriteOccurrences()) {
            return receipt.fail(OverpassClearanceFailure.WRITE_BUDGET_EXCEEDED, "junction writes");
        }
        if (physical.chunkCount() > limits.maxPhysicalPlanChunks()) {
            return receipt.fail(OverpassClearanceFailure.PHYSICAL_CHUNK_BUDGET_EXCEEDED,
                    "physical plan chunks");
        }
        if (physical.totalWrites() > limits.maxPhysicalPlanClaims()) {
            return receipt.fail(OverpassClearanceFailure.PHYSICAL_CLAIM_BUDGET_EXCEEDED,
                    "physical plan claims");
        }
        // Lower bound on work, since the loop charges one unit per plan, junction and write
        // occurrence: e.g. 2 plans, 10 junctions and 40 writes need at least 52 units, so a limit
        // of 50 rejects here before any work.
        final long minimumWorkUnits = saturatingAdd(
                saturatingAdd(binding.planCount(), binding.junctionCount()),
                binding.writeCount());
        if (minimumWorkUnits > limits.maxWorkUnits()) {
            return receipt.fail(OverpassClearanceFailure.WORK_BUDGET_EXCEEDED,
                    "minimum demand work");
        }
        return OverpassClearanceFailure.NONE;
    }

    /**
     * Accepts only exactly 4 legs over 2 distinct routes and 2 distinct heights, where every leg
     * of the primary route sits at one height and that height is the higher one. E.g. legs A@64,
     * A@64, B@56, B@56 with primary A give (A, 64); with primary B the primary height 56 is not
     * the top, so null. A primary route absent from the legs leaves primaryLevels empty, and its
     * size check fails before first() is reached.
     */
    private static PrimaryLevel primaryLevel(PlannedJunction junction) {
        final TreeSet<Integer> levels = new TreeSet<>();
        final TreeSet<Integer> primaryLevels = new TreeSet<>();
        final Set<String> routes = new HashSet<>();
        for (final JunctionLeg leg : junction.legs()) {
            levels.add(leg.levelY());
            routes.add(leg.routeId());
            if (leg.routeId().equals(junction.primaryRouteId())) {
                primaryLevels.add(leg.levelY());
            }
        }
        if (junction.legs().size() != 4 || routes.size() != 2 || levels.size() != 2
                || primaryLevels.size() != 1
                || primaryLevels.first().intValue() != levels.last().intValue()) {
            return null;
        }
        return new PrimaryLevel(junction.primaryRouteId(), primaryLevels.first());
    }

    /**
     * Builds a cell-to-claim map for one physical chunk, checking the affected-chunk limit, the
     * affected-claim limit and the work limit before touching the receipt. An absent slice is
     * indexed as empty and still costs one unit and one affected chunk.
     */
    private static PhysicalIndexResult indexPhysicalChunk(PhysicalStructurePlan plan,
                                                          ChunkAddress chunk,
                                                          OverpassClearanceLimits limits,
                                                          MutableReceipt receipt) {
        if (receipt.affectedPhysicalChunksExamined >= limits.maxAffectedPhysicalChunks()) {
            return PhysicalIndexResult.failure(
                    OverpassClearanceFailure.AFFECTED_PHYSICAL_CHUNK_BUDGET_EXCEEDED,
                    chunk.canonicalToken());
        }
        final Optional<PhysicalStructureChunk> slice = plan.slice(
                chunk.dimension, chunk.chunk);
        final int cellCount = slice.map(value -> value.claims().size()).orElse(0);
        // Remaining claim allowance; e.g. a limit of 500 with 480 already examined leaves 20, so a
        // slice of 30 claims is rejected.
        final int remainingClaimBudget = limits.maxAffectedPhysicalClaims()
                - receipt.affectedPhysicalClaimsExamined;
        if (cellCount > remainingClaimBudget) {
            return PhysicalIndexResult.failure(
                    OverpassClearanceFailure.AFFECTED_PHYSICAL_CLAIM_BUDGET_EXCEEDED,
                    chunk.canonicalToken());
        }
        final long requiredWork = Math.addExact(1L, (long) cellCount);
        // The whole cost of 1 plus the claim count is checked up front, so the per-claim
        // increments below need no further checks; e.g. 30 claims need 31 free units.
        if (!receipt.canCharge(limits, requiredWork)) {
            return PhysicalIndexResult.failure(OverpassClearanceFailure.WORK_BUDGET_EXCEEDED,
                    chunk.canonicalToken() + ":physical-index");
        }
        receipt.affectedPhysicalChunksExamined++;
        receipt.workUnits++;
        final TreeMap<CellAddress, PhysicalStructureClaim> claims = new TreeMap<>();
        if (slice.isPresent()) {
            final PhysicalStructureChunk found = slice.orElseThrow();
            // The slice returned must report the same dimension and chunk that were requested.
            if (!chunk.dimension.equals(found.dimension()) || !chunk.chunk.equals(found.chunk())) {
                return PhysicalIndexResult.failure(
                        OverpassClearanceFailure.PHYSICAL_SOURCE_ADDRESS_MISMATCH,
                        chunk.canonicalToken());
            }
            for (final PhysicalStructureClaim claim : found.claims()) {
                final PreparedBlockWrite block = claim.write();
                final CellAddress coordinate = CellAddress.of(
                        chunk.dimension, block.x(), block.y(), block.z());
                // Each claim must lie inside the requested chunk by ChunkKey.containing, and no
                // two claims may share a cell. A failure here leaves the counters already
                // incremented for earlier claims in the receipt.
                if (!chunk.chunk.equals(ChunkKey.containing(block.x(), block.z()))
                        || claims.putIfAbsent(coordinate, claim) != null) {
                    return PhysicalIndexResult.failure(
                            OverpassClearanceFailure.PHYSICAL_SOURCE_ADDRESS_MISMATCH,
                            coordinate.canonicalToken());
                }
                receipt.affectedPhysicalClaimsExamined++;
                receipt.workUnits++;
            }
        }
        return PhysicalIndexResult.success(new IndexedPhysicalChunk(claims));
    }

    /**
     * Every rejection carries an empty demand and a receipt frozen with the failure; a null detail
     * becomes an empty string.
     */
    private static OverpassClearanceResult reject(OverpassClearanceFailure failure,
                                                  String detail,
                                                  MutableReceipt receipt) {
        return new OverpassClearanceResult(Optional.empty(), failure,
                Objects.requireNonNullElse(detail, ""), receipt.freeze(failure));
    }

    /**
     * Negative operands or a sum past Long.MAX_VALUE both give Long.MAX_VALUE, so they can never
     * slip under a limit; e.g. Long.MAX_VALUE - 1 plus 5 gives Long.MAX_VALUE.
     */
    private static long saturatingAdd(long left, long right) {
        if (left < 0L || right < 0L || left > Long.MAX_VALUE - right) {
            return Long.MAX_VALUE;
        }
        return left + right;
    }

    /**
     * Route id and deck height of an accepted overpass; levelY is both the cut-off for candidate
     * reservations and the height where anchors are looked up.
     */
    private record PrimaryLevel(String routeId, int levelY) {
    }

    /**
     * Key for duplicate detection; its token also serves as the detail for junction-level
     * rejections.
     */
    private record JunctionIdentity(String dimension, String encounterId) {

        private String canonicalToken() {
            return dimension + ":" + encounterId;
        }
    }

    /**
     * Sorted by dimension name, then by ChunkKey's own ordering, which fixes the order of the
     * output chunks.
     */
    private record ChunkAddress(String dimension, ChunkKey chunk)
            implements Comparable<ChunkAddress> {

        @Override
        public int compareTo(ChunkAddress other) {
            final int dimensionOrder = dimension.compareTo(other.dimension);
            if (dimensionOrder != 0) {
                return dimensionOrder;
            }
            return chunk.compareTo(other.chunk);
        }

        private String canonicalToken() {
            return dimension + ":" + chunk.x() + ":" + chunk.z();
        }
    }

    /**
     * Sorted by dimension, then y, then z, then x, so cells order layer by layer; e.g. (d, 5, 10,
     * 3) sorts before (d, 0, 11, 0) because y 10 is less than 11.
     */
    private record CellAddress(String dimension, int x, int y, int z)
            implements Comparable<CellAddress> {

        private static CellAddress of(String dimension, int x, int y, int z) {
            return new CellAddress(dimension, x, y, z);
        }

        @Override
        public int compareTo(CellAddress other) {
            final int dimensionOrder = dimension.compareTo(other.dimension);
            if (dimensionOrder != 0) {
                return dimensionOrder;
            }
            final int yOrder = Integer.compare(y, other.y);
            if (yOrder != 0) {
                return yOrder;
            }
            final int zOrder = Integer.compare(z, other.z);
            if (zOrder != 0) {
                return zOrder;
            }
            return Integer.compare(x, other.x);
        }

        private String canonicalToken() {
            return dimension + ":" + x + ":" + y + ":" + z;
        }
    }

    /**
     * Holds the sorted map built by indexPhysicalChunk, with at most one claim per cell.
     */
    private record IndexedPhysicalChunk(Map<CellAddress, PhysicalStructureClaim> claims) {
    }

    /**
     * On success the failure is NONE, the detail is empty and the chunk is set; on failure the
     * chunk is null and must not be read.
     */
    private record PhysicalIndexResult(OverpassClearanceFailure failure, String detail,
                                       IndexedPhysicalChunk chunk) {

        private static PhysicalIndexResult success(IndexedPhysicalChunk chunk) {
            return new PhysicalIndexResult(OverpassClearanceFailure.NONE, "", chunk);
        }

        private static PhysicalIndexResult failure(OverpassClearanceFailure failure,
                                                   String detail) {
            return new PhysicalIndexResult(failure, detail, null);
        }
    }

    /**
     * Record equality compares every field, so a change in any captured root or count makes the
     * before and after snapshots differ.
     */
    private record InputState(String junctionSetRoot, String junctionArtifact, int plans,
                              int junctions, int writes, int junctionChunks,
                              String verifiedRoot, String physicalRoot,
                              String physicalChunkIndexRoot, int physicalChunks,
                              int physicalClaims) {

        private static InputState capture(DecodedJunctionPlanSet junctions,
                                          VerifiedJunctionTopology verified,
                                          PhysicalStructurePlan physical) {
            final JunctionPlanSetBinding binding = junctions.binding();
            return new InputState(binding.setRootSha256(), junctions.artifactSha256(),
                    binding.planCount(), binding.junctionCount(), binding.writeCount(),
                    binding.chunkCount(), verified.rootSha256(), physical.rootSha256(),
                    physical.chunkIndexRootSha256(), physical.chunkCount(),
                    physical.totalWrites());
        }
    }

    /**
     * Submitted totals and roots are fixed when it is built, the counters are changed by compile
     * and its helpers, and freeze copies both into an OverpassClearanceReceipt at whatever point
     * the run stopped.
     */
    private static final class MutableReceipt {

        private final long routeRevision;
        private final int plansSubmitted;
        private final int junctionsSubmitted;
        private final int writeOccurrencesSubmitted;
        private final int physicalPlanChunksSubmitted;
        private final int physicalPlanClaimsSubmitted;
        private final String junctionSetRoot;
        private final String junctionArtifact;
        private final String verifiedTopologyRoot;
        private final String graphRoot;
        private final String engineeringRoot;
        private final String alignmentRoot;
        private final String physicalPlanRoot;
        private final String physicalChunkIndexRoot;
        private final String physicalManifestSetRoot;
        private final String limitsRoot;

        private int plansExamined;
        private int junctionsExamined;
        private int overpassesExamined;
        private int overpassesBound;
        private int writeOccurrencesExamined;
        private int affectedPhysicalChunksExamined;
        private int affectedPhysicalClaimsExamined;
        private int outputChunksPrepared;
        private int cellsPrepared;
        private int deckAnchors;
        private int walkwayAnchors;
        private int railBaseAnchors;
        private long workUnits;
        /**
         * Holds the text from the last fail call; validateRoots and preflight pass it back through
         * here.
         */
        private String detail = "";

        private MutableReceipt(DecodedJunctionPlanSet junctions,
                               VerifiedJunctionTopology verified,
                               PhysicalStructurePlan physical,
                               OverpassClearanceLimits limits) {
            final JunctionPlanSetBinding binding = junctions.binding();
            this.routeRevision = physical.routeRevision();
            this.plansSubmitted = binding.planCount();
            this.junctionsSubmitted = binding.junctionCount();
            this.writeOccurrencesSubmitted = binding.writeCount();
            this.physicalPlanChunksSubmitted = physical.chunkCount();
            this.physicalPlanClaimsSubmitted = physical.totalWrites();
            this.junctionSetRoot = binding.setRootSha256();
            this.junctionArtifact = junctions.artifactSha256();
            this.verifiedTopologyRoot = verified.rootSha256();
            this.graphRoot = verified.graphRootSha256();
            this.engineeringRoot = verified.engineeringRootSha256();
            this.alignmentRoot = verified.alignmentRootSha256();
            this.physicalPlanRoot = physical.rootSha256();
            this.physicalChunkIndexRoot = physical.chunkIndexRootSha256();
            this.physicalManifestSetRoot = physical.manifestSetRootSha256();
            this.limitsRoot = limits.rootSha256();
        }

        /**
         * Records the detail and returns the failure unchanged so callers can return its result
         * directly.
         */
        private OverpassClearanceFailure fail(OverpassClearanceFailure failure,
                                              String currentDetail) {
            detail = currentDetail;
            return failure;
        }

        /**
         * Compares against the remaining allowance instead of adding to workUnits, which avoids
         * overflow; e.g. with a limit of 100 and 98 used, 2 units pass and 3 are refused, as are
         * negative amounts.
         */
        private boolean canCharge(OverpassClearanceLimits limits, long units) {
            return units >= 0L && units <= limits.maxWorkUnits() - workUnits;
        }

        /**
         * Either charges the full amount or nothing, so a refused charge leaves workUnits where it
         * was.
         */
        private boolean charge(OverpassClearanceLimits limits, long units) {
            if (!canCharge(limits, units)) {
                return false;
            }
            workUnits += units;
            return true;
        }

        /**
         * Exactly one role counter rises with each prepared cell, so the three role counts sum to
         * cellsPrepared unless a throw interrupts.
         */
        private void retain(PhysicalStructureRole role) {
            cellsPrepared++;
            switch (role) {
                case BRIDGE_DECK -> deckAnchors++;
                case BRIDGE_WALKWAY -> walkwayAnchors++;
                case BRIDGE_RAIL_BASE -> railBaseAnchors++;
                default -> throw new IllegalArgumentException(
                        "unsupported overhead anchor role");
            }
        }

        /**
         * The failure value passed in is the one stored, NONE on success; counters reflect how far
         * the run got before stopping.
         */
        private OverpassClearanceReceipt freeze(OverpassClearanceFailure failure) {
            return new OverpassClearanceReceipt(routeRevision, plansSubmitted, plansExamined,
                    junctionsSubmitted, junctionsExamined, overpassesExamined, overpassesBound,
                    writeOccurrencesSubmitted, writeOccurrencesExamined,
                    physicalPlanChunksSubmitted, physicalPlanClaimsSubmitted,
                    affectedPhysicalChunksExamined, affectedPhysicalClaimsExamined,
                    outputChunksPrepared, cellsPrepared, deckAnchors, walkwayAnchors,
                    railBaseAnchors, workUnits, failure, junctionSetRoot, junctionArtifact,
                    verifiedTopologyRoot, graphRoot, engineeringRoot, alignmentRoot,
                    physicalPlanRoot, physicalChunkIndexRoot, physicalManifestSetRoot,
                    limitsRoot);
        }
    }
}

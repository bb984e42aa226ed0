/*
 * Turns a successfully compiled roadside decoration plan into prepared site demand. Each envelope
 * cell becomes an occupancy requirement, and each cell at the placement's anchor height also
 * yields a foundation requirement one block below it. compile runs in four steps. First, preflight
 * checks the aggregate budgets and reserves the whole expected work. Second, validateExactShape
 * walks every cell to count unique positions and chunks. Third, the build loop creates the
 * requirements. Finally, compile cross-checks every count and plan root, then sorts and groups the
 * requirements into chunks. A MutableReceipt shared by all steps records counters. Any failure is
 * caught and returned as a rejected result carrying the counters reached so far.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/** Compiles exact roadside envelope occupancy plus foundation footprint cells into chunked site requirements. */
public final class RoadsideDecorationSiteDemandCompiler {
    /**
     * The private constructor means only this class can create the proof instance handed to
     * PreparedRoadsideDecorationSiteDemand.issue.
     */
    static final class DemandIssueProof implements PreparedRoadsideDecorationSiteDemand.IssueProof {
        private DemandIssueProof() {}
    }

    private static final DemandIssueProof ISSUE_PROOF = new DemandIssueProof();
    /**
     * Computed once. Every rejected receipt carries this root in place of a chunk index root
     * derived from real chunks.
     */
    private static final String EMPTY_CHUNK_INDEX_ROOT = new CanonicalSha256(
            "dtc-road-network:roadside-decoration-site-chunk-index:v1")
            .put(0L).put(0L).put(0L).put(0L).finish();

    public RoadsideDecorationSiteDemandCompiler() {}

    public RoadsideDecorationSiteResult compile(RoadsideDecorationPlan plan) {
        return compile(plan, RoadsideDecorationSiteLimits.defaults());
    }

    /**
     * The receipt is created outside the try block so that every catch branch can freeze the
     * counters reached before the failure.
     */
    public RoadsideDecorationSiteResult compile(RoadsideDecorationPlan plan,
            RoadsideDecorationSiteLimits limits) {
        Objects.requireNonNull(plan, "plan");
        Objects.requireNonNull(limits, "limits");
        MutableReceipt receipt = new MutableReceipt(plan, limits);
        try {
            // Preflight runs before the exact walk so that cheap aggregate budget checks and the
            // full work reservation fail before any per-cell work is done.
            PreflightTotals totals = preflight(plan, limits, receipt);
            // The snapshot is taken after preflight and compared again after the build loop. A
            // plan whose roots or counts change during compilation is therefore rejected.
            InputState stableInput = InputState.capture(plan);
            ExactShape exactShape = validateExactShape(plan, totals, limits);
            ArrayList<RoadsideDecorationSiteRequirement> requirements = new ArrayList<>(totals.requirements());
            for (RoadsideDecorationPlacement placement : plan.placements()) {
                receipt.placementsExamined = Math.incrementExact(receipt.placementsExamined);
                RoadsideDecorationChunkBinding binding = RoadsideDecorationChunkBinding.from(placement);
                int entryY = placement.anchor().y();
                RoadsideWreckPair pair = placement.wreckPair().orElse(null);
                for (RoadsideDecorationEnvelopeCell cell : placement.cells()) {
                    receipt.placementCellsExamined = Math.incrementExact(receipt.placementCellsExamined);
                    // An entry cell is the anchor cell, or the wreck pair's first-half position
                    // when a pair exists; entry cells get different occupancy purposes.
                    boolean entryCell = cell.anchor()
                            || pair != null && cell.position().equals(pair.half1Position());
                    addRequirement(cell.position(),
                            PreparedRoadsideDecorationSiteDemand.occupancyPurposes(entryCell,
                                    binding.requiresDryState()),
                            binding, cell.rootSha256(), requirements, receipt, limits);
                    // Only cells on the anchor's layer get a foundation requirement. For example,
                    // with an anchor at y 64, a cell at (10, 64, 5) adds foundation (10, 63, 5).
                    // subtractExact turns an underflow at the minimum int into
                    // COORDINATE_OVERFLOW.
                    if (cell.position().y() == entryY) {
                        RoadPosition foundation = new RoadPosition(cell.position().dimension(),
                                cell.position().x(), Math.subtractExact(cell.position().y(), 1),
                                cell.position().z());
                        addRequirement(foundation,
                                PreparedRoadsideDecorationSiteDemand.foundationPurposes(),
                                binding, cell.rootSha256(), requirements, receipt, limits);
                        receipt.footprintCellsPrepared = Math.incrementExact(receipt.footprintCellsPrepared);
                    }
                }
            }
            // The unique-cell count comes from the validation pass; the build loop does not
            // recount positions.
            receipt.uniqueCellsPrepared = exactShape.uniqueCells();
            // Every built count must equal the preflight figure and the plan snapshot must be
            // unchanged, otherwise nothing is issued.
            if (receipt.placementsExamined != receipt.placementsSubmitted
                    || receipt.placementCellsExamined != receipt.placementCellsSubmitted
                    || receipt.requirementsPrepared != totals.requirements()
                    || receipt.purposeAssignmentsPrepared != totals.purposeAssignments()
                    || receipt.footprintCellsPrepared != totals.footprintCells()
                    || exactShape.chunks() != totals.chunks()
                    || !stableInput.equals(InputState.capture(plan))) {
                throw abort(RoadsideDecorationSiteFailure.UNSTABLE_INPUT,
                        "source counts or roots changed");
            }
            // Grouping below starts a new chunk whenever the address changes, so requirements of
            // one address must be adjacent after this sort. If they are not, the group is split,
            // the chunk count no longer matches totals.chunks, and the result is UNSTABLE_INPUT.
            requirements.sort(null);
            ArrayList<RoadsideDecorationSiteChunk> chunks = new ArrayList<>(totals.chunks());
            ChunkAddress currentAddress = null;
            ArrayList<RoadsideDecorationSiteRequirement> currentRequirements = new ArrayList<>();
            // For example, addresses A, A, B produce chunk A with two requirements when B arrives,
            // then chunk B is flushed after the loop.
            for (RoadsideDecorationSiteRequirement requirement : requirements) {
                ChunkAddress address = new ChunkAddress(requirement.position().dimension(),
                        requirement.chunk());
                if (currentAddress != null && !currentAddress.equals(address)) {
                    chunks.add(new RoadsideDecorationSiteChunk(currentAddress.dimension(),
                            currentAddress.chunk(), currentRequirements,
                            limits.maxRequirementsPerChunk()));
                    currentRequirements = new ArrayList<>();
                }
                currentAddress = address;
                currentRequirements.add(requirement);
            }
            // currentAddress stays null only when there are no requirements, so no empty chunk is
            // ever built.
            if (currentAddress != null) {
                chunks.add(new RoadsideDecorationSiteChunk(currentAddress.dimension(),
                        currentAddress.chunk(), currentRequirements,
                        limits.maxRequirementsPerChunk()));
            }
            receipt.chunksPrepared = chunks.size();
            // Preflight reserved the full expected work in one step and nothing later reserves
            // more, so workUnits must equal expectedWork exactly.
            if (chunks.size() != totals.chunks()
                    || receipt.workUnits != totals.expectedWork()) {
                throw abort(RoadsideDecorationSiteFailure.UNSTABLE_INPUT,
                        "derived site chunk/work totals");
            }
            String chunkIndexRoot = PreparedRoadsideDecorationSiteDemand.chunkIndexRoot(chunks);
            RoadsideDecorationSiteReceipt completeReceipt =
                    receipt.freeze(RoadsideDecorationSiteFailure.NONE, chunkIndexRoot);
            // A successful result carries NONE and an empty detail string alongside the issued
            // demand.
            return new RoadsideDecorationSiteResult(Optional.of(PreparedRoadsideDecorationSiteDemand.issue(
                    ISSUE_PROOF, plan, limits, completeReceipt, chunks)),
                    RoadsideDecorationSiteFailure.NONE, "", completeReceipt);
        } catch (Abort abort) {
            return rejected(abort.failure, abort.getMessage(), receipt);
        } catch (ArithmeticException exception) {
            return rejected(RoadsideDecorationSiteFailure.COORDINATE_OVERFLOW,
                    exception.getMessage(), receipt);
        } catch (RuntimeException exception) {
            return rejected(RoadsideDecorationSiteFailure.UNSTABLE_INPUT,
                    exception.getMessage(), receipt);
        }
    }

    private static PreflightTotals preflight(RoadsideDecorationPlan plan,
            RoadsideDecorationSiteLimits limits, MutableReceipt receipt) {
        // One work unit is charged for preflight itself before any check runs.
        receipt.work(limits);
        // The plan must be a successful compile whose placement list size and chunk count agree
        // with its own receipt.
        if (plan.receipt().outcome() != RoadsideDecorationFailure.NONE
                || plan.placements().size() != receipt.placementsSubmitted
                || plan.chunkCount() != plan.receipt().chunksCompiled()) {
            throw abort(RoadsideDecorationSiteFailure.SOURCE_PLAN_MISMATCH, "decoration plan receipt");
        }
        if (receipt.placementsSubmitted > limits.maxPlacements()) {
            throw abort(RoadsideDecorationSiteFailure.PLACEMENT_BUDGET_EXCEEDED,
                    "placements=" + receipt.placementsSubmitted);
        }
        if (receipt.placementCellsSubmitted > limits.maxPlacementCells()) {
            throw abort(RoadsideDecorationSiteFailure.PLACEMENT_CELL_BUDGET_EXCEEDED,
                    "placement cells=" + receipt.placementCellsSubmitted);
        }
        // Each placement cell needs at least one requirement and one unique cell, so the submitted
        // cell count is a lower bound checked before any placement is walked.
        if (receipt.placementCellsSubmitted > limits.maxRequirements()) {
            throw abort(RoadsideDecorationSiteFailure.REQUIREMENT_BUDGET_EXCEEDED,
                    "minimum requirements=" + receipt.placementCellsSubmitted);
        }
        if (receipt.placementCellsSubmitted > limits.maxUniqueCells()) {
            throw abort(RoadsideDecorationSiteFailure.UNIQUE_CELL_BUDGET_EXCEEDED,
                    "minimum unique cells=" + receipt.placementCellsSubmitted);
        }
        if (plan.receipt().chunksCompiled() > limits.maxChunks()) {
            throw abort(RoadsideDecorationSiteFailure.CHUNK_BUDGET_EXCEEDED,
                    "chunks=" + plan.receipt().chunksCompiled());
        }

        // The placement count is reserved as work before the per-placement loop runs.
        receipt.requireRemaining(receipt.placementsSubmitted, limits);
        receipt.reserve(receipt.placementsSubmitted, limits);
        int placementCells = 0;
        int footprintCells = 0;
        int occupancyRequirements = 0;
        int reservedAssignments = 0;
        for (RoadsideDecorationPlacement placement : plan.placements()) {
            RoadsideDecorationAsset asset = placement.candidate().asset();
            int envelopeCells = asset.envelopeCellCount();
            int footprint = Math.multiplyExact(asset.longitudinalLengthBlocks(), asset.lateralWidthBlocks());
            placementCells = Math.addExact(placementCells, envelopeCells);
            footprintCells = Math.addExact(footprintCells, footprint);
            occupancyRequirements = Math.addExact(occupancyRequirements,
                    Math.addExact(envelopeCells, footprint));
            // Expected assignments per placement equal envelope cells × 4 (dry state) or × 3, plus
            // 2 with a wreck pair or 1 without, plus footprint × 3. For example, 12 envelope
            // cells, not dry, no pair and a 2×2 footprint give 36 + 1 + 12 = 49. compile later
            // requires the prepared total to match this exactly.
            reservedAssignments = Math.addExact(reservedAssignments,
                    Math.addExact(Math.addExact(
                            Math.multiplyExact(envelopeCells, asset.requiresDryState() ? 4 : 3),
                            placement.wreckPair().isPresent() ? 2 : 1),
                            Math.multiplyExact(footprint, 3)));
        }
        // The asset envelope counts must add up to the plan receipt's reserved cell count.
        if (placementCells != receipt.placementCellsSubmitted) {
            throw abort(RoadsideDecorationSiteFailure.SOURCE_PLAN_MISMATCH, "placement cell aggregate");
        }
        if (occupancyRequirements > limits.maxRequirements()) {
            throw abort(RoadsideDecorationSiteFailure.REQUIREMENT_BUDGET_EXCEEDED,
                    "requirements=" + occupancyRequirements);
        }
        if (reservedAssignments > limits.maxPurposeAssignments()) {
            throw abort(RoadsideDecorationSiteFailure.PURPOSE_ASSIGNMENT_BUDGET_EXCEEDED,
                    "purpose assignments=" + reservedAssignments);
        }
        // After the remainder is reserved, workUnits equals expectedWork. The earlier charges (1
        // plus the placement count) are subtracted first so they are not counted twice.
        long expectedWork = requiredWorkUnits(receipt.placementsSubmitted,
                plan.receipt().chunksCompiled(), occupancyRequirements, reservedAssignments);
        receipt.requireRemaining(expectedWork - receipt.workUnits, limits);
        receipt.reserve(expectedWork - receipt.workUnits, limits);
        return new PreflightTotals(footprintCells, occupancyRequirements,
                reservedAssignments, plan.receipt().chunksCompiled(), expectedWork);
    }

    /**
     * Walks every cell without building requirements. It checks that each cell carries the
     * placement's decoration and asset ids and that its y lies between entryY and entryY + height
     * − 1, for example 64 to 66 for height 3. It also counts occupancy and foundation positions
     * and requires each placement's anchor-layer cells to number exactly length × width.
     */
    private static ExactShape validateExactShape(RoadsideDecorationPlan plan,
            PreflightTotals totals, RoadsideDecorationSiteLimits limits) {
        HashSet<RoadPosition> uniquePositions = new HashSet<>();
        HashMap<ChunkAddress, Integer> perChunk = new HashMap<>();
        int placementCells = 0;
        int footprintCells = 0;
        int occupancyRequirements = 0;
        for (RoadsideDecorationPlacement placement : plan.placements()) {
            RoadsideDecorationChunkBinding binding = RoadsideDecorationChunkBinding.from(placement);
            int entryY = placement.anchor().y();
            int maximumY = Math.addExact(entryY, placement.candidate().asset().heightBlocks() - 1);
            int placementFootprint = 0;
            for (RoadsideDecorationEnvelopeCell cell : placement.cells()) {
                placementCells = Math.incrementExact(placementCells);
                if (!placement.decorationId().equals(cell.decorationId())
                        || !binding.assetId().equals(cell.assetId())
                        || cell.position().y() < entryY || cell.position().y() > maximumY) {
                    throw abort(RoadsideDecorationSiteFailure.INVALID_PLACEMENT_GEOMETRY,
                            placement.decorationId());
                }
                countAddress(cell.position(), uniquePositions, perChunk, limits);
                occupancyRequirements = Math.incrementExact(occupancyRequirements);
                if (cell.position().y() == entryY) {
                    RoadPosition foundation = new RoadPosition(cell.position().dimension(),
                            cell.position().x(), Math.subtractExact(cell.position().y(), 1),
                            cell.position().z());
                    countAddress(foundation, uniquePositions, perChunk, limits);
                    occupancyRequirements = Math.incrementExact(occupancyRequirements);
                    footprintCells = Math.incrementExact(footprintCells);
                    placementFootprint++;
                }
            }
            if (placementFootprint != Math.multiplyExact(
                    placement.candidate().asset().longitudinalLengthBlocks(),
                    placement.candidate().asset().lateralWidthBlocks())) {
                throw abort(RoadsideDecorationSiteFailure.INVALID_PLACEMENT_GEOMETRY,
                        placement.decorationId() + ":footprint");
            }
        }
        // The exact walk must reproduce the plan's cell total and preflight's footprint,
        // requirement and chunk totals.
        if (placementCells != plan.receipt().placementCellsReserved()
                || footprintCells != totals.footprintCells()
                || occupancyRequirements != totals.requirements()
                || perChunk.size() != totals.chunks()) {
            throw abort(RoadsideDecorationSiteFailure.UNSTABLE_INPUT, "exact site preflight totals");
        }
        return new ExactShape(uniquePositions.size(), perChunk.size());
    }

    /**
     * The unique-cell budget is checked only when a position is first seen, while every call
     * counts toward its chunk's requirement total. The chunk budget applies only when a new chunk
     * address appears (current == 0).
     */
    private static void countAddress(RoadPosition position, Set<RoadPosition> uniquePositions,
            Map<ChunkAddress, Integer> perChunk, RoadsideDecorationSiteLimits limits) {
        if (!uniquePositions.contains(position)) {
            if (uniquePositions.size() >= limits.maxUniqueCells()) {
                throw abort(RoadsideDecorationSiteFailure.UNIQUE_CELL_BUDGET_EXCEEDED,
                        position.canonicalToken());
            }
            uniquePositions.add(position);
        }
        ChunkAddress address = new ChunkAddress(position.dimension(),
                ChunkKey.containing(position.x(), position.z()));
        int current = perChunk.getOrDefault(address, 0);
        if (current >= limits.maxRequirementsPerChunk()) {
            throw abort(RoadsideDecorationSiteFailure.CHUNK_REQUIREMENT_BUDGET_EXCEEDED,
                    address.dimension() + ":" + address.chunk());
        }
        if (current == 0 && perChunk.size() >= limits.maxChunks()) {
            throw abort(RoadsideDecorationSiteFailure.CHUNK_BUDGET_EXCEEDED,
                    address.dimension() + ":" + address.chunk());
        }
        perChunk.put(address, Math.incrementExact(current));
    }

    /**
     * Both budget guards run before the requirement is added, so a failed guard leaves the list
     * and counters unchanged.
     */
    private static void addRequirement(RoadPosition position,
            List<RoadsideDecorationSitePurpose> purposes, RoadsideDecorationChunkBinding binding,
            String sourceEnvelopeCellRoot, List<RoadsideDecorationSiteRequirement> requirements,
            MutableReceipt receipt, RoadsideDecorationSiteLimits limits) {
        if (receipt.requirementsPrepared >= limits.maxRequirements()) {
            throw abort(RoadsideDecorationSiteFailure.REQUIREMENT_BUDGET_EXCEEDED, binding.decorationId());
        }
        // Written as a subtraction so the check itself cannot overflow when the prepared total is
        // near the int limit.
        if (receipt.purposeAssignmentsPrepared > limits.maxPurposeAssignments() - purposes.size()) {
            throw abort(RoadsideDecorationSiteFailure.PURPOSE_ASSIGNMENT_BUDGET_EXCEEDED,
                    binding.decorationId());
        }
        requirements.add(new RoadsideDecorationSiteRequirement(position, purposes, binding,
                sourceEnvelopeCellRoot));
        receipt.requirementsPrepared = Math.incrementExact(receipt.requirementsPrepared);
        receipt.purposeAssignmentsPrepared = Math.addExact(receipt.purposeAssignmentsPrepared,
                purposes.size());
    }

    /**
     * Work is 12 + 3·placements + 8·requirements + 8·chunks + assignments + sortWork(requirements)
     * + 3·sortWork(chunks). For example, 1 placement, 1 chunk, 4 requirements and 10 assignments
     * give 12 + 3 + 32 + 8 + 10 + 12 + 0 = 77. Inputs outside the fixed ranges throw
     * IllegalArgumentException.
     */
    public static long requiredWorkUnits(int placements, int chunks, int requirements,
            int purposeAssignments) {
        if (placements < 0 || placements > 50_000 || chunks < 0 || chunks > 250_000
                || requirements < 0 || requirements > RoadsideDecorationSiteLimits.HARD_MAX_REQUIREMENTS
                || purposeAssignments < 0
                || purposeAssignments > RoadsideDecorationSiteLimits.HARD_MAX_PURPOSE_ASSIGNMENTS) {
            throw new IllegalArgumentException("invalid decoration site work inputs");
        }
        long units = 12L;
        units = Math.addExact(units, Math.multiplyExact(3L, placements));
        units = Math.addExact(units, Math.multiplyExact(8L, requirements));
        units = Math.addExact(units, Math.multiplyExact(8L, chunks));
        units = Math.addExact(units, purposeAssignments);
        units = Math.addExact(units, sortWork(requirements));
        units = Math.addExact(units, Math.multiplyExact(3L, sortWork(chunks)));
        return units;
    }

    /**
     * Gives n × (ceil(log2 n) + 1) for n ≥ 2, because 32 − numberOfLeadingZeros(n − 1) is the bit
     * length of n − 1. For example, n = 4 gives 4 × 3 = 12 and n = 5 gives 5 × 4 = 20. Sizes 0 and
     * 1 cost nothing.
     */
    private static long sortWork(int size) {
        return size < 2 ? 0L : Math.multiplyExact((long) size,
                Math.addExact(32 - Integer.numberOfLeadingZeros(size - 1), 1));
    }

    private static RoadsideDecorationSiteResult rejected(RoadsideDecorationSiteFailure failure,
            String detail, MutableReceipt receipt) {
        // A rejected receipt keeps the counters reached before the failure and uses the fixed
        // empty index root.
        RoadsideDecorationSiteReceipt frozen = receipt.freeze(failure, EMPTY_CHUNK_INDEX_ROOT);
        return new RoadsideDecorationSiteResult(Optional.empty(), failure, boundedDetail(detail), frozen);
    }

    private static String boundedDetail(String detail) {
        String value = Objects.requireNonNullElse(detail, "");
        // A null detail becomes "", and anything longer than 512 characters is cut to its first
        // 512.
        return value.length() <= 512 ? value : value.substring(0, 512);
    }

    private static Abort abort(RoadsideDecorationSiteFailure failure, String detail) {
        return new Abort(failure, detail);
    }

    private static final class Abort extends RuntimeException {
        private final RoadsideDecorationSiteFailure failure;

        private Abort(RoadsideDecorationSiteFailure failure, String detail) {
            // Suppression and stack trace capture are disabled, so throwing Abort costs little
            // even though it is used for ordinary rejections.
            super(Objects.requireNonNullElse(detail, ""), null, false, false);
            this.failure = Objects.requireNonNull(failure, "failure");
        }
    }

    /**
     * Used as a HashMap key and as the grouping key, both relying on record equality of dimension
     * and chunk.
     */
    private record ChunkAddress(String dimension, ChunkKey chunk)
            implements Comparable<ChunkAddress> {
        @Override
        public int compareTo(ChunkAddress other) {
            int dimensionComparison = dimension.compareTo(other.dimension);
            return dimensionComparison != 0 ? dimensionComparison : chunk.compareTo(other.chunk);
        }
    }

    private record ExactShape(int uniqueCells, int chunks) {}

    private record PreflightTotals(int footprintCells, int requirements, int purposeAssignments,
            int chunks, long expectedWork) {}

    /**
     * Submitted counts and source roots are fixed from the plan at construction, while the
     * examined and prepared counters and workUnits advance as compile runs. freeze can be called
     * at any point to snapshot them.
     */
    private static final class MutableReceipt {
        private final int placementsSubmitted;
        private final int placementCellsSubmitted;
        private final String planRoot;
        private final String planReceiptRoot;
        private final String corridorSetRoot;
        private final String turnProfileSetRoot;
        private final String driveabilitySetRoot;
        private final String exclusionIndexRoot;
        private final String placementIndexRoot;
        private final String sourceChunkIndexRoot;
        private final String decorationPolicyRoot;
        private final String decorationLimitsRoot;
        private final String siteLimitsRoot;
        private int placementsExamined;
        private int placementCellsExamined;
        private int footprintCellsPrepared;
        private int requirementsPrepared;
        private int purposeAssignmentsPrepared;
        private int uniqueCellsPrepared;
        private int chunksPrepared;
        private long workUnits;

        private MutableReceipt(RoadsideDecorationPlan plan, RoadsideDecorationSiteLimits limits) {
            // Submitted counts come from the plan receipt, not the placement list; preflight
            // checks that the list size agrees.
            this.placementsSubmitted = plan.receipt().placementsReserved();
            this.placementCellsSubmitted = plan.receipt().placementCellsReserved();
            this.planRoot = plan.rootSha256();
            this.planReceiptRoot = plan.receipt().rootSha256();
            this.corridorSetRoot = plan.receipt().corridorSetRootSha256();
            this.turnProfileSetRoot = plan.receipt().turnProfileSetRootSha256();
            this.driveabilitySetRoot = plan.receipt().driveabilitySetRootSha256();
            this.exclusionIndexRoot = plan.receipt().exclusionIndexRootSha256();
            this.placementIndexRoot = plan.receipt().placementIndexRootSha256();
            this.sourceChunkIndexRoot = plan.chunkIndexRootSha256();
            this.decorationPolicyRoot = plan.receipt().policyRootSha256();
            this.decorationLimitsRoot = plan.receipt().limitsRootSha256();
            this.siteLimitsRoot = limits.rootSha256();
        }

        private void work(RoadsideDecorationSiteLimits limits) {
            reserve(1L, limits);
        }

        /**
         * Checks without charging. The comparison is written as maxWorkUnits − workUnits so it
         * cannot overflow.
         */
        private void requireRemaining(long units, RoadsideDecorationSiteLimits limits) {
            if (units < 0L || units > limits.maxWorkUnits() - workUnits) {
                throw abort(RoadsideDecorationSiteFailure.WORK_BUDGET_EXCEEDED,
                        "minimum work=" + Math.addExact(workUnits, Math.max(0L, units)));
            }
        }

        private void reserve(long units, RoadsideDecorationSiteLimits limits) {
            // A negative amount here throws IllegalArgumentException, which compile reports as
            // UNSTABLE_INPUT rather than as a work-budget failure.
            if (units < 0L) {
                throw new IllegalArgumentException("negative decoration site work reservation");
            }
            if (units > limits.maxWorkUnits() - workUnits) {
                throw abort(RoadsideDecorationSiteFailure.WORK_BUDGET_EXCEEDED,
                        "minimum work=" + Math.addExact(workUnits, units));
            }
            workUnits = Math.addExact(workUnits, units);
        }

        private RoadsideDecorationSiteReceipt freeze(RoadsideDecorationSiteFailure outcome,
                String chunkIndexRoot) {
            return new RoadsideDecorationSiteReceipt(outcome, placementsSubmitted,
                    placementsExamined, placementCellsSubmitted, placementCellsExamined,
                    footprintCellsPrepared, requirementsPrepared, purposeAssignmentsPrepared,
                    uniqueCellsPrepared, chunksPrepared, workUnits, planRoot, planReceiptRoot,
                    corridorSetRoot, turnProfileSetRoot, driveabilitySetRoot, exclusionIndexRoot,
                    placementIndexRoot, sourceChunkIndexRoot, decorationPolicyRoot,
                    decorationLimitsRoot, siteLimitsRoot, chunkIndexRoot);
        }
    }

    /**
     * Record equality compares all five values, so a change to any plan root or count between the
     * two captures is detected.
     */
    private record InputState(String planRootSha256, String planReceiptRootSha256,
            int placements, int placementCells, int chunks) {
        static InputState capture(RoadsideDecorationPlan plan) {
            return new InputState(plan.rootSha256(), plan.receipt().rootSha256(),
                    plan.placements().size(), plan.receipt().placementCellsReserved(),
                    plan.chunkCount());
        }
    }
}

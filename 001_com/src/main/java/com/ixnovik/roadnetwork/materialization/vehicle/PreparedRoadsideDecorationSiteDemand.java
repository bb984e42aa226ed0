/*
 * Builds an immutable, chunk-indexed record of the world cells that roadside decoration placements
 * need, and accepts it only when it agrees exactly with its source plan, site limits and receipt.
 * The constructor indexes the supplied chunks by dimension and then chunk key, rejects duplicates,
 * and sums their requirement, purpose and unique-cell counts. It then derives the chunk index root
 * and checks every requirement back against the plan's envelope cells before comparing the
 * receipt's counts, limits and roots. Construction goes through issue, which demands an IssueProof
 * whose only permitted implementation is the compiler's DemandIssueProof. Once built, callers look
 * up requirements by chunk or by position, and the fixed capability answers are the same values
 * hashed into the root.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/**
 * Immutable receipt describing the world sites required by roadside decoration envelopes, indexed
 * by dimension and chunk.
 *
 * <p>It never queries a world and authorizes no world access, chunk loading, persistence or
 * materialization.
 */
public final class PreparedRoadsideDecorationSiteDemand {

    public static final int FORMAT_VERSION = 1;

    /**
     * Kept only so issuedFor can compare the plan by reference; the constructor reads the plan's
     * roots and counts directly from the argument.
     */
    private final RoadsideDecorationPlan sourcePlan;
    private final RoadsideDecorationSiteLimits limits;
    private final RoadsideDecorationSiteReceipt receipt;
    /**
     * Unmodifiable view over a TreeMap ordered by dimension and then chunk key, so slices()
     * returns chunks in that order.
     */
    private final NavigableMap<ChunkAddress, RoadsideDecorationSiteChunk> chunks;
    private final String chunkIndexRootSha256;
    private final String rootSha256;

    /** Capability minted for this exact package-private compiler-owned evidence type only. */
    sealed interface IssueProof permits RoadsideDecorationSiteDemandCompiler.DemandIssueProof {}

    /**
     * Map key ordered by the dimension string first and by chunk key only on a tie, so ("a", any
     * chunk) sorts before ("b", any chunk).
     */
    private record ChunkAddress(String dimension, ChunkKey chunk)
            implements Comparable<ChunkAddress> {
        @Override
        public int compareTo(ChunkAddress other) {
            int dimensionResult = dimension.compareTo(other.dimension);
            return dimensionResult == 0 ? chunk.compareTo(other.chunk) : dimensionResult;
        }
    }

    /**
     * Identifies a plan envelope cell by decoration id plus cell root, so equal cell roots under
     * two different decorations count as separate cells.
     */
    private record SourceCellKey(String decorationId, String rootSha256) {}

    /**
     * Adds whether the requirement carries FOOTPRINT_BEARING, so one source cell may yield one
     * occupancy requirement and one footprint requirement, but never two of the same kind.
     */
    private record RequirementKey(SourceCellKey source, boolean footprint) {}

    private PreparedRoadsideDecorationSiteDemand(
            RoadsideDecorationPlan sourcePlan,
            RoadsideDecorationSiteLimits limits,
            RoadsideDecorationSiteReceipt receipt,
            Collection<RoadsideDecorationSiteChunk> suppliedChunks) {
        this.sourcePlan = Objects.requireNonNull(sourcePlan, "sourcePlan");
        this.limits = Objects.requireNonNull(limits, "limits");
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        Objects.requireNonNull(suppliedChunks, "chunks");

        // A sorted map keeps its values in the same order that chunkIndexRoot sorts into, so both
        // walks agree.
        TreeMap<ChunkAddress, RoadsideDecorationSiteChunk> index = new TreeMap<>();
        int requirements = 0;
        int purposes = 0;
        int uniqueCells = 0;
        for (RoadsideDecorationSiteChunk chunk : suppliedChunks) {
            Objects.requireNonNull(chunk, "chunk");
            // putIfAbsent returns the earlier chunk when an address repeats, and that is rejected
            // instead of silently replacing it.
            if (index.putIfAbsent(new ChunkAddress(chunk.dimension(), chunk.chunk()), chunk) != null) {
                throw new IllegalArgumentException("duplicate roadside decoration site chunk");
            }
            // addExact throws ArithmeticException instead of wrapping once a running total passes
            // Integer.MAX_VALUE.
            requirements = Math.addExact(requirements, chunk.requirementCount());
            purposes = Math.addExact(purposes, chunk.purposeAssignmentCount());
            uniqueCells = Math.addExact(uniqueCells, chunk.uniqueCellCount());
        }
        chunks = Collections.unmodifiableNavigableMap(index);
        // The root is computed before the receipt check because the receipt must carry exactly
        // this value.
        chunkIndexRootSha256 = chunkIndexRoot(index.values());
        // Coverage runs before the receipt comparison, so a crossed binding, wrong purpose or
        // missing cell fails with its own message ahead of the general mismatch.
        validateSourceCoverage(sourcePlan, index.values(), receipt);

        // The receipt must report no failure, count exactly what the plan and chunks hold, stay
        // within every limit, and carry the same roots as the plan, the plan's receipt, the limits
        // and the freshly computed chunk index; any single difference rejects the demand.
        if (receipt.outcome() != RoadsideDecorationSiteFailure.NONE
                || receipt.placementsSubmitted() != sourcePlan.placements().size()
                || receipt.placementsExamined() != receipt.placementsSubmitted()
                || receipt.placementCellsSubmitted() != sourcePlan.receipt().placementCellsReserved()
                || receipt.placementCellsExamined() != receipt.placementCellsSubmitted()
                || receipt.requirementsPrepared() != requirements
                || receipt.purposeAssignmentsPrepared() != purposes
                || receipt.uniqueCellsPrepared() != uniqueCells
                || receipt.chunksPrepared() != index.size()
                || receipt.placementsSubmitted() > limits.maxPlacements()
                || receipt.placementCellsSubmitted() > limits.maxPlacementCells()
                || receipt.requirementsPrepared() > limits.maxRequirements()
                || receipt.purposeAssignmentsPrepared() > limits.maxPurposeAssignments()
                || receipt.uniqueCellsPrepared() > limits.maxUniqueCells()
                || receipt.chunksPrepared() > limits.maxChunks()
                || receipt.workUnits() > limits.maxWorkUnits()
                || !receipt.decorationPlanRootSha256().equals(sourcePlan.rootSha256())
                || !receipt.decorationReceiptRootSha256().equals(sourcePlan.receipt().rootSha256())
                || !receipt.corridorSetRootSha256().equals(sourcePlan.receipt().corridorSetRootSha256())
                || !receipt.turnProfileSetRootSha256().equals(sourcePlan.receipt().turnProfileSetRootSha256())
                || !receipt.driveabilitySetRootSha256().equals(sourcePlan.receipt().driveabilitySetRootSha256())
                || !receipt.exclusionIndexRootSha256().equals(sourcePlan.receipt().exclusionIndexRootSha256())
                || !receipt.placementIndexRootSha256().equals(sourcePlan.receipt().placementIndexRootSha256())
                || !receipt.sourceChunkIndexRootSha256().equals(sourcePlan.chunkIndexRootSha256())
                || !receipt.decorationPolicyRootSha256().equals(sourcePlan.receipt().policyRootSha256())
                || !receipt.decorationLimitsRootSha256().equals(sourcePlan.receipt().limitsRootSha256())
                || !receipt.siteLimitsRootSha256().equals(limits.rootSha256())
                || !receipt.chunkIndexRootSha256().equals(chunkIndexRootSha256)) {
            throw new IllegalArgumentException("roadside decoration site demand receipt mismatch");
        }

        // The root binds the plan, its receipt, the limits, this receipt and the chunk index, then
        // the fixed answers returned by the capability methods below, in the same order.
        rootSha256 = new CanonicalSha256("dtc-road-network:prepared-roadside-decoration-site-demand:v1")
                .put(1L)
                .put(sourcePlan.rootSha256())
                .put(sourcePlan.receipt().rootSha256())
                .put(limits.rootSha256())
                .put(receipt.rootSha256())
                .put(chunkIndexRootSha256)
                .put(true)                         // complete cell-fact domain required
                .put(true)                         // fluid-free domain required
                .put(true)                         // bearing-layer clearance required
                .put(false)                        // world evidence not captured here
                .put(false)                        // source not authenticated
                .put(false)                        // safety not verified
                .put(false)                        // physical world not accessed
                .put(false)                        // chunks not loaded
                .put(false)                        // not persistent
                .put(false)                        // not materialized
                .finish();
    }

    /** Package-private narrow issuer used only by the same-package compiler after it mints a proof. */
    static PreparedRoadsideDecorationSiteDemand issue(
            IssueProof proof,
            RoadsideDecorationPlan sourcePlan,
            RoadsideDecorationSiteLimits limits,
            RoadsideDecorationSiteReceipt receipt,
            Collection<RoadsideDecorationSiteChunk> chunks) {
        // Only the proof's presence is checked here; every other argument is validated by the
        // constructor.
        Objects.requireNonNull(proof, "proof");
        return new PreparedRoadsideDecorationSiteDemand(sourcePlan, limits, receipt, chunks);
    }

    /** Computes the canonical root over the chunks sorted by dimension and chunk key. */
    static String chunkIndexRoot(Collection<RoadsideDecorationSiteChunk> suppliedChunks) {
        Objects.requireNonNull(suppliedChunks, "chunks");
        // Sorts a copy with the same comparison as ChunkAddress, so the chunks in any input order,
        // or the constructor's already sorted values, give the same root.
        ArrayList<RoadsideDecorationSiteChunk> sorted = new ArrayList<>(suppliedChunks);
        sorted.sort((left, right) -> {
            int result = left.dimension().compareTo(right.dimension());
            return result == 0 ? left.chunk().compareTo(right.chunk()) : result;
        });
        int requirements = 0;
        int purposes = 0;
        int uniqueCells = 0;
        // The digest takes the chunk count, then the three summed totals, then each chunk root in
        // sorted order; for two chunks with 3 and 4 requirements it hashes 2, then 7 requirements,
        // before the two roots.
        CanonicalSha256 digest = new CanonicalSha256(
                "dtc-road-network:roadside-decoration-site-chunk-index:v1").put(sorted.size());
        for (RoadsideDecorationSiteChunk chunk : sorted) {
            requirements = Math.addExact(requirements, chunk.requirementCount());
            purposes = Math.addExact(purposes, chunk.purposeAssignmentCount());
            uniqueCells = Math.addExact(uniqueCells, chunk.uniqueCellCount());
        }
        digest.put(requirements).put(purposes).put(uniqueCells);
        sorted.forEach(chunk -> digest.put(chunk.rootSha256()));
        return digest.finish();
    }

    /**
     * Returns empty when no chunk was prepared for that address; a null dimension or chunk throws
     * NullPointerException before the lookup.
     */
    public Optional<RoadsideDecorationSiteChunk> slice(String dimension, ChunkKey chunk) {
        return Optional.ofNullable(chunks.get(new ChunkAddress(
                Objects.requireNonNull(dimension, "dimension"), Objects.requireNonNull(chunk, "chunk"))));
    }

    public List<RoadsideDecorationSiteRequirement> requirementsAt(RoadPosition position) {
        Objects.requireNonNull(position, "position");
        // Maps the position to its containing chunk from x and z alone, then lets that chunk
        // filter by the full position; a position in an unprepared chunk yields an empty immutable
        // list.
        return slice(position.dimension(), ChunkKey.containing(position.x(), position.z()))
                .map(chunk -> chunk.requirementsAt(position))
                .orElseGet(List::of);
    }

    /**
     * Returns a fresh immutable list in dimension-then-chunk order, so callers cannot reach the
     * internal map.
     */
    public List<RoadsideDecorationSiteChunk> slices() { return List.copyOf(chunks.values()); }
    public int chunkCount() { return chunks.size(); }
    /**
     * These counts come from the receipt, which the constructor has already proven equal to the
     * sums over the chunks.
     */
    public int requirementCount() { return receipt.requirementsPrepared(); }
    public int purposeAssignmentCount() { return receipt.purposeAssignmentsPrepared(); }
    public int uniqueCellCount() { return receipt.uniqueCellsPrepared(); }
    public RoadsideDecorationSiteReceipt receipt() { return receipt; }
    public String chunkIndexRootSha256() { return chunkIndexRootSha256; }
    public String rootSha256() { return rootSha256; }

    /**
     * Reference comparison: an equal but distinct plan instance returns false.
     */
    public boolean issuedFor(RoadsideDecorationPlan plan) { return sourcePlan == plan; }
    public boolean requiresCompletelyKnownCellFacts() { return true; }
    public boolean requiresFluidFreeOccupancy() { return true; }
    public boolean requiresBearingFootprint() { return true; }
    public boolean siteEvidenceCaptured() { return false; }
    public boolean sourceAuthenticated() { return false; }
    public boolean safetyVerified() { return false; }
    public boolean worldAccessAuthorized() { return false; }
    public boolean chunkLoadingAuthorized() { return false; }
    public boolean persistenceAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }

    /**
     * Requires the requirements across all chunks to cover the plan's envelope cells exactly: one
     * occupancy requirement per source cell and one footprint requirement per cell on the anchor
     * layer, each with a matching binding, purpose list and position.
     */
    private static void validateSourceCoverage(
            RoadsideDecorationPlan plan,
            Collection<RoadsideDecorationSiteChunk> chunks,
            RoadsideDecorationSiteReceipt receipt) {
        HashMap<SourceCellKey, RoadsideDecorationEnvelopeCell> cells = new HashMap<>();
        HashMap<String, RoadsideDecorationPlacement> placements = new HashMap<>();
        HashMap<String, RoadsideDecorationChunkBinding> expectedBindings = new HashMap<>();
        HashMap<String, RoadsideWreckPair> wreckPairs = new HashMap<>();
        int expectedFootprintCells = 0;
        // First pass builds lookups from the plan: cells by decoration and root, placements and
        // their expected chunk bindings by decoration id, and wreck pairs where a placement has
        // one.
        for (RoadsideDecorationPlacement placement : plan.placements()) {
            placements.put(placement.decorationId(), placement);
            expectedBindings.put(placement.decorationId(),
                    RoadsideDecorationChunkBinding.from(placement));
            placement.wreckPair().ifPresent(pair -> wreckPairs.put(placement.decorationId(), pair));
            for (RoadsideDecorationEnvelopeCell cell : placement.cells()) {
                // The same cell root appearing twice under one decoration is rejected, since the
                // key could not tell the two cells apart.
                if (cells.putIfAbsent(new SourceCellKey(
                        placement.decorationId(), cell.rootSha256()), cell) != null) {
                    throw new IllegalArgumentException("duplicate source decoration cell root");
                }
                // A cell on the anchor's y layer needs an extra bearing requirement; with anchor y
                // 64 and cells at y 64, 64 and 65, two footprint requirements are expected.
                if (cell.position().y() == placement.anchor().y()) {
                    expectedFootprintCells = Math.addExact(expectedFootprintCells, 1);
                }
            }
        }

        HashSet<RequirementKey> seen = new HashSet<>();
        int actualFootprintCells = 0;
        for (RoadsideDecorationSiteChunk chunk : chunks) {
            for (RoadsideDecorationSiteRequirement requirement : chunk.requirements()) {
                RoadsideDecorationPlacement placement = placements.get(requirement.decorationId());
                SourceCellKey sourceCell = new SourceCellKey(
                        requirement.decorationId(), requirement.sourceEnvelopeCellRootSha256());
                RoadsideDecorationEnvelopeCell cell = cells.get(sourceCell);
                // Rejects a requirement whose decoration or source cell is not in the plan, whose
                // binding differs from the one derived from its placement, or whose cell already
                // has a requirement of the same kind; a found placement guarantees a binding
                // entry, since both maps were filled together.
                if (placement == null || cell == null
                        || !expectedBindings.get(requirement.decorationId()).equals(requirement.binding())
                        || !seen.add(new RequirementKey(sourceCell,
                                requirement.hasPurpose(
                                        RoadsideDecorationSitePurpose.FOOTPRINT_BEARING)))) {
                    throw new IllegalArgumentException("crossed decoration site source binding");
                }
                boolean footprint = requirement.hasPurpose(
                        RoadsideDecorationSitePurpose.FOOTPRINT_BEARING);
                // Footprint requirements get the foundation purposes; occupancy requirements add
                // ANCHOR_REPLACEABLE when the cell is the anchor or sits at the decoration's wreck
                // pair half1Position, and DRY_FLUID when the binding requires a dry state.
                List<RoadsideDecorationSitePurpose> expected = footprint
                        ? foundationPurposes()
                        : occupancyPurposes(
                                cell.anchor() || (wreckPairs.containsKey(requirement.decorationId())
                                        && cell.position().equals(
                                                wreckPairs.get(requirement.decorationId()).half1Position())),
                                requirement.binding().requiresDryState());
                // List equality means the requirement must list exactly these purposes, with no
                // extras, in the same name-sorted order.
                if (!requirement.purposes().equals(expected)) {
                    throw new IllegalArgumentException("decoration site purpose mismatch");
                }
                if (!footprint) {
                    // An occupancy requirement must sit on its source cell's own position.
                    if (!requirement.position().equals(cell.position())) {
                        throw new IllegalArgumentException("decoration occupancy address mismatch");
                    }
                } else {
                    // The bearing cell sits directly below a footprint cell on the anchor layer.
                    RoadPosition bearing = requirement.position();
                    // For a footprint cell at (10, 64, -3) the bearing must be at (10, 63, -3) in
                    // the same dimension, and the cell itself must lie on the anchor layer;
                    // addExact makes a bearing y of Integer.MAX_VALUE throw instead of wrapping.
                    if (cell.position().y() != placement.anchor().y()
                            || !bearing.dimension().equals(cell.position().dimension())
                            || bearing.x() != cell.position().x()
                            || bearing.z() != cell.position().z()
                            || Math.addExact(bearing.y(), 1) != cell.position().y()) {
                        throw new IllegalArgumentException("decoration footprint address mismatch");
                    }
                    actualFootprintCells = Math.addExact(actualFootprintCells, 1);
                }
            }
        }

        // Since seen rejects repeats, its size counts distinct requirements; five source cells
        // with two on the anchor layer need exactly seven, and the footprint tally must also equal
        // the receipt's footprintCellsPrepared.
        int expectedOccupancyReservations = cells.size();
        int expectedRequirements = Math.addExact(expectedOccupancyReservations, expectedFootprintCells);
        if (seen.size() != expectedRequirements
                || actualFootprintCells != expectedFootprintCells
                || actualFootprintCells != receipt.footprintCellsPrepared()) {
            throw new IllegalArgumentException("incomplete decoration site source coverage");
        }
    }

    /**
     * Always starts with the three clearance purposes and adds the anchor and dry purposes on
     * request, so the result holds three to five entries.
     */
    static List<RoadsideDecorationSitePurpose> occupancyPurposes(
            boolean requiresEmptyAnchor, boolean requiresDryState) {
        ArrayList<RoadsideDecorationSitePurpose> purposes = new ArrayList<>(5);
        purposes.add(RoadsideDecorationSitePurpose.COLLISION_ENVELOPE_CLEARANCE);
        purposes.add(RoadsideDecorationSitePurpose.PROTECTION_FREE);
        purposes.add(RoadsideDecorationSitePurpose.FOREIGN_STRUCTURE_FREE);
        if (requiresEmptyAnchor) {
            purposes.add(RoadsideDecorationSitePurpose.ANCHOR_REPLACEABLE);
        }
        if (requiresDryState) {
            purposes.add(RoadsideDecorationSitePurpose.DRY_FLUID);
        }
        // Sorting by constant name rather than ordinal gives a fixed order that the requirements'
        // own purpose lists are compared against.
        purposes.sort(Comparator.comparing(Enum::name));
        return List.copyOf(purposes);
    }

    static List<RoadsideDecorationSitePurpose> foundationPurposes() {
        // Bearing cells need only the footprint, protection and foreign-structure purposes, never
        // anchor or dry-fluid ones.
        ArrayList<RoadsideDecorationSitePurpose> purposes = new ArrayList<>(List.of(
                RoadsideDecorationSitePurpose.FOOTPRINT_BEARING,
                RoadsideDecorationSitePurpose.PROTECTION_FREE,
                RoadsideDecorationSitePurpose.FOREIGN_STRUCTURE_FREE));
        purposes.sort(Comparator.comparing(Enum::name));
        return List.copyOf(purposes);
    }
}

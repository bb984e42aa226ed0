/*
 * Assembles a roadside decoration plan from corridor, turn-profile and driveability evidence, a
 * policy, limits, exclusions, placements and a receipt, and the constructor rejects any
 * inconsistency among them. Placements are indexed by decoration id, and their envelope cells are
 * grouped into per-chunk slices keyed by dimension and chunk, with a per-chunk decoration cap
 * checked against the policy. The receipt must then agree with recomputed counts, limits and every
 * input root, after which a chunk-index root and an overall plan root are hashed. Construction
 * goes only through issue with a planner-issued proof, and the fixed flag methods return constant
 * values whatever the plan holds.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

public final class RoadsideDecorationPlan {
    private final VerifiedVehicleCorridorSet corridorSet;
    private final VerifiedVehicleTurnProfileSet turnProfileSet;
    private final VerifiedVehicleDriveabilitySet driveabilitySet;
    private final RoadsideDecorationPolicy policy;
    private final RoadsideDecorationLimits limits;
    private final List<RoadsideDecorationExclusion> exclusions;
    private final List<RoadsideDecorationPlacement> placements;
    /**
     * Decoration id to placement. It is built from unique ids only, because a repeated id throws
     * during construction.
     */
    private final Map<String, RoadsideDecorationPlacement> placementsById;
    /**
     * Keyed by Address, which orders by dimension name and then by chunk key. This fixed order
     * makes hashing over the slice values deterministic.
     */
    private final NavigableMap<Address, RoadsideDecorationChunkSlice> chunks;
    private final RoadsideDecorationReceipt receipt;
    private final String chunkIndexRootSha256;
    private final String rootSha256;

    sealed interface IssueProof
            permits RoadsideDecorationPlanner.PlanIssueProof {
    }

    private RoadsideDecorationPlan(
            VerifiedVehicleCorridorSet corridorSet,
            VerifiedVehicleTurnProfileSet turnProfileSet,
            VerifiedVehicleDriveabilitySet driveabilitySet,
            RoadsideDecorationPolicy policy,
            RoadsideDecorationLimits limits,
            Collection<RoadsideDecorationExclusion> exclusions,
            Collection<RoadsideDecorationPlacement> placements,
            RoadsideDecorationReceipt receipt) {
        this.corridorSet = Objects.requireNonNull(corridorSet, "corridorSet");
        this.turnProfileSet = Objects.requireNonNull(turnProfileSet, "turnProfileSet");
        this.driveabilitySet = Objects.requireNonNull(driveabilitySet, "driveabilitySet");
        this.policy = Objects.requireNonNull(policy, "policy");
        this.limits = Objects.requireNonNull(limits, "limits");
        // The turn-profile set must have been issued for this corridor set, and the driveability
        // set for both of them, so evidence from different sources cannot be mixed into one plan.
        if (!turnProfileSet.issuedFor(corridorSet)
                || !driveabilitySet.issuedFor(corridorSet, turnProfileSet)) {
            throw new IllegalArgumentException("crossed roadside decoration vehicle evidence");
        }

        Objects.requireNonNull(exclusions, "exclusions");
        // After sorting, equal exclusions sit next to each other, so the loop below finds repeats
        // by comparing each entry with the one before it.
        ArrayList<RoadsideDecorationExclusion> sortedExclusions = new ArrayList<>(exclusions);
        sortedExclusions.sort(null);
        this.exclusions = List.copyOf(sortedExclusions);
        for (int index = 0; index < this.exclusions.size(); index++) {
            RoadsideDecorationExclusion exclusion = Objects.requireNonNull(
                    this.exclusions.get(index), "exclusion");
            if (index > 0 && this.exclusions.get(index - 1).equals(exclusion)) {
                throw new IllegalArgumentException("duplicate roadside decoration exclusion");
            }
        }

        Objects.requireNonNull(placements, "placements");
        // Placements are put in candidate order, which fixes the iteration order for the indexes
        // and accumulators below.
        ArrayList<RoadsideDecorationPlacement> sortedPlacements = new ArrayList<>(placements);
        sortedPlacements.sort(null);
        this.placements = List.copyOf(sortedPlacements);
        // There are four accumulators. placementIndex catches repeated decoration ids,
        // placementPositions catches envelopes that overlap across placements, horizontalAddresses
        // counts distinct (dimension, x, z) columns for the receipt check, and cellsByAddress
        // groups cells by chunk.
        HashMap<String, RoadsideDecorationPlacement> placementIndex = new HashMap<>();
        HashSet<RoadPosition> placementPositions = new HashSet<>();
        HashSet<HorizontalAddress> horizontalAddresses = new HashSet<>();
        TreeMap<Address, List<RoadsideDecorationEnvelopeCell>> cellsByAddress = new TreeMap<>();
        int placementCells = 0;
        for (RoadsideDecorationPlacement placement : this.placements) {
            Objects.requireNonNull(placement, "placement");
            // A placement is rejected if its decoration id was already indexed, or if its route
            // has no corridor or no driveability proof in the given sets.
            if (placementIndex.putIfAbsent(placement.decorationId(), placement) != null
                    || corridorSet.corridor(placement.routeId()).isEmpty()
                    || driveabilitySet.proof(placement.routeId()).isEmpty()) {
                throw new IllegalArgumentException("invalid roadside decoration placement member");
            }
            for (RoadsideDecorationEnvelopeCell cell : placement.cells()) {
                // The y coordinate is dropped here. For example, cells at (5, 64, 7) and (5, 65,
                // 7) add two positions but only one horizontal address.
                horizontalAddresses.add(new HorizontalAddress(
                        cell.position().dimension(), cell.position().x(), cell.position().z()));
                if (!placementPositions.add(cell.position())) {
                    throw new IllegalArgumentException(
                            "overlapping roadside decoration envelopes");
                }
                cellsByAddress.computeIfAbsent(
                        new Address(cell.position().dimension(), cell.chunk()),
                        ignored -> new ArrayList<>()).add(cell);
                // addExact throws ArithmeticException instead of wrapping if the total cell count
                // overflows an int.
                placementCells = Math.addExact(placementCells, 1);
            }
        }
        this.placementsById = Map.copyOf(placementIndex);

        TreeMap<Address, RoadsideDecorationChunkSlice> compiled = new TreeMap<>();
        cellsByAddress.forEach((address, cells) -> {
            // Counts the distinct decorations that have at least one cell in this chunk. Cells of
            // A, A and B give 2, and a decoration spanning two chunks counts once in each chunk.
            int perChunk = (int) cells.stream()
                    .map(RoadsideDecorationEnvelopeCell::decorationId)
                    .distinct()
                    .count();
            if (perChunk > policy.maximumDecorationsPerChunk()) {
                throw new IllegalArgumentException(
                        "roadside decoration per-chunk policy exceeded");
            }
            // Every slice receives the whole id index, alongside only the cells that belong to its
            // own chunk.
            compiled.put(address, new RoadsideDecorationChunkSlice(
                    address.dimension(), address.chunk(), cells, placementsById));
        });
        this.chunks = Collections.unmodifiableNavigableMap(compiled);
        this.receipt = Objects.requireNonNull(receipt, "receipt");

        // The chunk-index root covers the slice count and then each slice root in Address order,
        // so an empty plan hashes only the count 0.
        CanonicalSha256 chunkIndexSha = new CanonicalSha256(
                        "dtc-road-network:roadside-decoration-chunk-index:v1")
                .put(chunks.size());
        chunks.values().forEach(chunk -> chunkIndexSha.put(chunk.rootSha256()));
        chunkIndexRootSha256 = chunkIndexSha.finish();
        String exclusionIndexRoot = exclusionIndexRoot(this.exclusions);
        String placementIndexRoot = placementIndexRoot(this.placements);
        // A plan exists only for a complete, failure-free run. Every submitted candidate must have
        // been examined and reserved as a placement, every exclusion must have been submitted and
        // examined, and the cell counters must equal the recomputed totals.
        boolean successfulTerminalPartition = receipt.outcome() == RoadsideDecorationFailure.NONE
                && receipt.candidatesSubmitted() == receipt.candidatesExamined()
                && receipt.exclusionsSubmitted() == this.exclusions.size()
                && receipt.exclusionsExamined() == this.exclusions.size()
                && receipt.placementsReserved() == this.placements.size()
                && receipt.placementsReserved() == receipt.candidatesSubmitted()
                && receipt.placementCellsReserved() == placementCells
                && receipt.placementCellsPlanned() == placementCells
                && receipt.candidateHorizontalCells() == horizontalAddresses.size();
        // Beyond the partition check, each counter must stay within its limit, and the chunk count
        // and all input roots must match. Corridor occurrences must equal stations compiled times
        // corridor width, for example 100 stations at width 3 giving 300. Turn occurrences must
        // equal the verified sweep cells. The protected-cell sum is widened to long so it cannot
        // overflow before the comparison.
        if (!successfulTerminalPartition
                || receipt.protectionProbeChunks() > limits.maxProtectionProbeChunks()
                || receipt.chunksCompiled() != chunks.size()
                || receipt.candidatesSubmitted() > limits.maxCandidates()
                || receipt.exclusionsSubmitted() > limits.maxExclusions()
                || ((long) receipt.corridorCellOccurrences() + receipt.turnCellOccurrences())
                > limits.maxProtectedCellOccurrences()
                || receipt.corridorCellOccurrences() != Math.multiplyExact(
                corridorSet.receipt().stationsCompiled(),
                corridorSet.sourcePolicy().corridorWidthBlocks())
                || receipt.turnCellOccurrences() != turnProfileSet.receipt().sweepCellsVerified()
                || receipt.placementCellsReserved() > limits.maxPlacementCells()
                || receipt.chunksCompiled() > limits.maxChunks()
                || receipt.workUnits() > limits.maxWorkUnits()
                || !receipt.corridorSetRootSha256().equals(corridorSet.rootSha256())
                || !receipt.turnProfileSetRootSha256().equals(turnProfileSet.rootSha256())
                || !receipt.driveabilitySetRootSha256().equals(driveabilitySet.rootSha256())
                || !receipt.policyRootSha256().equals(policy.rootSha256())
                || !receipt.limitsRootSha256().equals(limits.rootSha256())
                || !receipt.exclusionIndexRootSha256().equals(exclusionIndexRoot)
                || !receipt.placementIndexRootSha256().equals(placementIndexRoot)) {
            throw new IllegalArgumentException("roadside decoration plan receipt mismatch");
        }
        // The plan root covers all input roots, the index roots, the receipt root, the chunk-index
        // root and every chunk root in order, and ends with a boolean false. Changing any of these
        // inputs changes the root.
        CanonicalSha256 rootSha = new CanonicalSha256(
                        "dtc-road-network:roadside-decoration-plan:v3")
                .put(corridorSet.rootSha256())
                .put(turnProfileSet.rootSha256())
                .put(driveabilitySet.rootSha256())
                .put(policy.rootSha256())
                .put(limits.rootSha256())
                .put(exclusionIndexRoot)
                .put(placementIndexRoot)
                .put(receipt.rootSha256())
                .put(chunkIndexRootSha256)
                .put(chunks.size());
        chunks.values().forEach(chunk -> rootSha.put(chunk.rootSha256()));
        rootSha256 = rootSha.put(false).finish();
    }

    /**
     * A non-null proof is required, and the sealed IssueProof limits its source to the planner's
     * proof type. All validation happens in the constructor.
     */
    static RoadsideDecorationPlan issue(
            IssueProof proof,
            VerifiedVehicleCorridorSet corridorSet,
            VerifiedVehicleTurnProfileSet turnProfileSet,
            VerifiedVehicleDriveabilitySet driveabilitySet,
            RoadsideDecorationPolicy policy,
            RoadsideDecorationLimits limits,
            Collection<RoadsideDecorationExclusion> exclusions,
            Collection<RoadsideDecorationPlacement> placements,
            RoadsideDecorationReceipt receipt) {
        Objects.requireNonNull(proof, "proof");
        return new RoadsideDecorationPlan(corridorSet, turnProfileSet, driveabilitySet,
                policy, limits, exclusions, placements, receipt);
    }

    /**
     * Sorting makes the root independent of the input order. The hash covers the count and then
     * each exclusion root, and the constructor compares this value against the receipt.
     */
    static String exclusionIndexRoot(Collection<RoadsideDecorationExclusion> exclusions) {
        Objects.requireNonNull(exclusions, "exclusions");
        List<RoadsideDecorationExclusion> sorted = exclusions.stream()
                .map(item -> Objects.requireNonNull(item, "exclusion"))
                .sorted()
                .toList();
        CanonicalSha256 sha = new CanonicalSha256(
                        "dtc-road-network:roadside-decoration-exclusion-index:v1")
                .put(sorted.size());
        sorted.forEach(exclusion -> sha.put(exclusion.rootSha256()));
        return sha.finish();
    }

    /**
     * Works the same way as the exclusion index root, but for placements in candidate order. A
     * null element throws.
     */
    static String placementIndexRoot(Collection<RoadsideDecorationPlacement> placements) {
        Objects.requireNonNull(placements, "placements");
        List<RoadsideDecorationPlacement> sorted = placements.stream()
                .map(item -> Objects.requireNonNull(item, "placement"))
                .sorted()
                .toList();
        CanonicalSha256 sha = new CanonicalSha256(
                        "dtc-road-network:roadside-decoration-placement-index:v1")
                .put(sorted.size());
        sorted.forEach(placement -> sha.put(placement.rootSha256()));
        return sha.finish();
    }

    public List<RoadsideDecorationExclusion> exclusions() {
        return exclusions;
    }

    public List<RoadsideDecorationPlacement> placements() {
        return placements;
    }

    /**
     * A null id throws, and an unknown id returns empty.
     */
    public Optional<RoadsideDecorationPlacement> placement(String decorationId) {
        return Optional.ofNullable(placementsById.get(Objects.requireNonNull(
                decorationId, "decorationId")));
    }

    /**
     * Builds a new unmodifiable list on each call, in dimension-then-chunk order.
     */
    public List<RoadsideDecorationChunkSlice> chunks() {
        return List.copyOf(chunks.values());
    }

    public int chunkCount() {
        return chunks.size();
    }

    /**
     * Looks the slice up by the same dimension-and-chunk Address used as the map key. Both
     * arguments must be non-null.
     */
    public Optional<RoadsideDecorationChunkSlice> chunk(String dimension, ChunkKey chunk) {
        return Optional.ofNullable(chunks.get(new Address(
                Objects.requireNonNull(dimension, "dimension"),
                Objects.requireNonNull(chunk, "chunk"))));
    }

    public RoadsideDecorationReceipt receipt() {
        return receipt;
    }

    public String chunkIndexRootSha256() {
        return chunkIndexRootSha256;
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * Compares by reference identity rather than equals, so only the exact instances that built
     * this plan return true.
     */
    public boolean issuedFor(
            VerifiedVehicleCorridorSet corridorSet,
            VerifiedVehicleTurnProfileSet turnProfileSet,
            VerifiedVehicleDriveabilitySet driveabilitySet) {
        return this.corridorSet == corridorSet
                && this.turnProfileSet == turnProfileSet
                && this.driveabilitySet == driveabilitySet;
    }

    /**
     * This method and the three after it always return true, whatever the plan's contents.
     */
    public boolean vehicleCorridorAvoidanceVerified() {
        return true;
    }

    public boolean carriagewayDecorationsExcluded() {
        return true;
    }

    public boolean liveEntitiesExcluded() {
        return true;
    }

    public boolean sourcePlanBound() {
        return true;
    }

    /**
     * This method and all the flag methods after it always return false, whatever the plan's
     * contents.
     */
    public boolean sourceAuthenticated() {
        return false;
    }

    public boolean externalExclusionCompletenessAuthenticated() {
        return false;
    }

    public boolean siteEvidenceAuthenticated() {
        return false;
    }

    public boolean runtimeAssetsAuthenticated() {
        return false;
    }

    public boolean worldAccessAuthorized() {
        return false;
    }

    public boolean publicationAuthorized() {
        return false;
    }

    public boolean persistenceAuthorized() {
        return false;
    }

    public boolean materializationAuthorized() {
        return false;
    }

    /**
     * The chunk-map key. Comparison orders first by dimension string and then by ChunkKey, which
     * fixes the iteration order of the slices.
     */
    private record Address(
            String dimension,
            ChunkKey chunk) implements Comparable<Address> {
        private Address {
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(chunk, "chunk");
        }

        @Override
        public int compareTo(Address other) {
            int compared = dimension.compareTo(other.dimension);
            return compared != 0 ? compared : chunk.compareTo(other.chunk);
        }
    }

    /**
     * Uses record equality, so two cells that share a dimension, x and z collapse to a single set
     * entry whatever their height.
     */
    private record HorizontalAddress(String dimension, int x, int z) {
    }
}

package de.quavero.settlements.runtime.worldgen.v3.network;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public final class C3LocalPlaceCatalog {
    /**
     * Caches, per cell and per direction, whether the coarse edge between two usable cells is
     * safe. Caching happens only when the view is revision-stable and undirected; any other view
     * is asked again on every call.
     */
    static final class V8BroadRoutingAdjacency {
        /**
         * A directed state of 0 means the edge has not been checked yet, so SAFE and BLOCKED must
         * both stay non-zero.
         */
        private static final byte SAFE = 1;
        private static final byte BLOCKED = 2;

        private final RegionalGridRoutePlanner.RoutingGridView routingGrid;
        private final RegionalGridRoutePlanner.RevisionStableUndirectedRoutingGridView stableRoutingGrid;
        private final long routingRevision;
        private final long[] pointKeys;
        private final byte[] directedStates;

        private V8BroadRoutingAdjacency(
                List<DynamicRegionalPlanner.UsableCell> usableCells,
                RegionalGridRoutePlanner.RoutingGridView view
        ) {
            List<DynamicRegionalPlanner.UsableCell> copiedCells = List.copyOf(
                    Objects.requireNonNull(usableCells, "C3 v8 broad-routing usable cells"));
            routingGrid = Objects.requireNonNull(view, "C3 v8 broad-routing grid");
            // A null stable view turns caching off; directedStates is then empty and safeEdge
            // never indexes it.
            stableRoutingGrid = view instanceof RegionalGridRoutePlanner.RevisionStableUndirectedRoutingGridView stable ? stable : null;
            // The revision is captured once, and every later cached answer is tied to it.
            routingRevision = view.routingAuthorityRevision();
            pointKeys = new long[copiedCells.size()];
            for (int index = 0; index < pointKeys.length; index++) {
                RegionalSettlementPlan.Point point = Objects.requireNonNull(
                        copiedCells.get(index),
                        "C3 v8 broad-routing usable cell"
                ).point();
                pointKeys[index] = pointKey(point);
            }
            // Four slots per cell, one per direction 0..3. multiplyExact throws instead of
            // wrapping for very large cell lists.
            directedStates = stableRoutingGrid == null
                    ? new byte[0]
                    : new byte[Math.multiplyExact(pointKeys.length, 4)];
        }

        boolean safeEdge(
                BroadDistanceWorkspace workspace,
                int fromIndex,
                int direction,
                int toIndex
        ) {
            Objects.requireNonNull(workspace, "C3 v8 broad-routing workspace");
            // The workspace must describe the same cell list, by count, that this adjacency was
            // built from.
            if (fromIndex < 0 || fromIndex >= pointKeys.length
                    || toIndex < 0 || toIndex >= pointKeys.length
                    || direction < 0 || direction >= 4
                    || workspace.cellCount() != pointKeys.length) {
                throw new IllegalArgumentException(
                        "C3 v8 broad-routing edge escaped its cell authority");
            }
            RegionalSettlementPlan.Point fromPoint = workspace.cellAt(fromIndex).point();
            RegionalSettlementPlan.Point toPoint = workspace.cellAt(toIndex).point();
            // Indexes alone are not enough. The workspace points must match the keys captured at
            // construction, and toPoint must lie in the claimed direction from fromPoint.
            // Otherwise a cached slot could answer for a different edge.
            if (pointKey(fromPoint) != pointKeys[fromIndex]
                    || pointKey(toPoint) != pointKeys[toIndex]
                    || !matchesDirection(fromPoint, toPoint, direction)) {
                throw new IllegalArgumentException(
                        "C3 v8 broad-routing edge escaped its directed authority");
            }
            if (stableRoutingGrid == null) {
                return DynamicRegionalPlanner.safeC3CoarseEdge(routingGrid, fromPoint, toPoint);
            }
            // The revision is checked before reading the cache, so a stale SAFE or BLOCKED is
            // never returned after the grid changed.
            requireUnchangedV8RoutingAuthority(
                    routingRevision,
                    routingGrid.routingAuthorityRevision()
            );
            // The slot is fromIndex * 4 + direction. For example, cell 3 in direction 2 uses slot
            // 14.
            int edgeSlot = Math.addExact(Math.multiplyExact(fromIndex, 4), direction);
            byte state = directedStates[edgeSlot];
            if (state != 0) {
                return state == SAFE;
            }
            boolean safe = DynamicRegionalPlanner
                    .safeC3CoarseEdge(stableRoutingGrid, fromPoint, toPoint);
            // The revision is checked again after computing, so a result that raced with a grid
            // change is never stored.
            requireUnchangedV8RoutingAuthority(
                    routingRevision,
                    routingGrid.routingAuthorityRevision()
            );
            directedStates[edgeSlot] = safe ? SAFE : BLOCKED;
            return safe;
        }

        /**
         * This is an identity comparison: an equal but distinct view does not count as owned.
         */
        private boolean owns(RegionalGridRoutePlanner.RoutingGridView view) {
            return routingGrid == view;
        }

        /**
         * This is always 0 when caching is off, because directedStates is empty then.
         */
        int cachedDirectedEdgeCount() {
            int count = 0;
            for (byte state : directedStates) {
                if (state != 0) count++;
            }
            return count;
        }

        private static long pointKey(RegionalSettlementPlan.Point point) {
            // x fills the high 32 bits and z the low 32 bits. The mask stops a negative z from
            // sign-extending over x. For example, x = 1, z = -1 gives 0x00000001_FFFFFFFF.
            return ((long) point.x() << 32) | (point.z() & 0xffff_ffffL);
        }

        /**
         * Direction 0 is -x, 1 is +x, 2 is -z and 3 is +z. Only the sign of the offset is checked,
         * not a step length of one.
         */
        private static boolean matchesDirection(
                RegionalSettlementPlan.Point point,
                RegionalSettlementPlan.Point point1,
                int direction
        ) {
            // The subtraction is done in long so that extreme int coordinates cannot overflow.
            long dx = (long) point1.x() - point.x();
            long dz = (long) point1.z() - point.z();
            return switch (direction) {
                case 0 -> dx < 0 && dz == 0;
                case 1 -> dx > 0 && dz == 0;
                case 2 -> dx == 0 && dz < 0;
                case 3 -> dx == 0 && dz > 0;
                default -> false;
            };
        }
    }

    static V8CoverageDistanceIndex v8CoverageDistanceIndex(
            List<DynamicRegionalPlanner.UsableCell> usableCells
    ) {
        return new V8CoverageDistanceIndex(
                usableCells,
                4096
        );
    }

    static V8CoverageDistanceIndex v8CoverageDistanceIndex(
            List<DynamicRegionalPlanner.UsableCell> usableCells,
            int cacheCapacity
    ) {
        return new V8CoverageDistanceIndex(usableCells, cacheCapacity);
    }

    /**
     * Holds, per placed envelope, the squared distance from that envelope to every cell, in an LRU
     * bounded by entry count and by payload size.
     */
    static final class V8CoverageDistanceIndex {
        private final RegionalSettlementPlan.Point[] cellPoints;
        private final int maximumCacheEntries;
        private final LinkedHashMap<LocalPlaceEnvelope.PlacedEnvelope, long[]>
                distancesByEnvelope = new LinkedHashMap<>(16, 0.75F, true);
        private long cacheHits;
        private long cacheMisses;
        private long cacheEvictions;
        private long physicalDistanceChecks;

        private V8CoverageDistanceIndex(
                List<DynamicRegionalPlanner.UsableCell> usableCells,
                int cacheCapacity
        ) {
            List<DynamicRegionalPlanner.UsableCell> copiedCells = List.copyOf(
                    Objects.requireNonNull(usableCells, "C3 v8 coverage-distance cells"));
            if (copiedCells.isEmpty()) {
                throw new IllegalArgumentException(
                        "C3 v8 coverage-distance index requires cells");
            }
            if (cacheCapacity < 1) {
                throw new IllegalArgumentException(
                        "C3 v8 coverage-distance cache requires a positive capacity");
            }
            cellPoints = new RegionalSettlementPlan.Point[copiedCells.size()];
            for (int index = 0; index < copiedCells.size(); index++) {
                cellPoints[index] = Objects.requireNonNull(
                        copiedCells.get(index),
                        "C3 v8 coverage-distance cell"
                ).point();
            }
            // Entries are capped at 33554432 bytes divided by 8 bytes per cell, then at
            // cacheCapacity. With 1000 cells that is 4194 entries, so the default capacity of 4096
            // applies. Above 4194304 cells the cap drops to 0 and construction fails.
            maximumCacheEntries = Math.toIntExact(Math.min(
                    cacheCapacity,
                    33554432L
                            / Math.multiplyExact((long) cellPoints.length, Long.BYTES)
            ));
            if (maximumCacheEntries < 1) {
                throw new IllegalArgumentException(
                        "C3 v8 coverage-distance domain exceeds the bounded cache payload");
            }
        }

        Optional<RegionalSettlementPlan.Point> updateAndFindWitness(
                long[] nearestSquaredDistances,
                LocalPlaceEnvelope.PlacedEnvelope envelope
        ) {
            Objects.requireNonNull(
                    nearestSquaredDistances,
                    "C3 v8 coverage-distance nearest values"
            );
            Objects.requireNonNull(envelope, "C3 v8 coverage-distance envelope");
            if (nearestSquaredDistances.length != cellPoints.length) {
                throw new IllegalArgumentException(
                        "C3 v8 coverage-distance domain drifted");
            }
            long[] envelopeDistances = distancesByEnvelope.get(envelope);
            if (envelopeDistances == null) {
                cacheMisses = Math.incrementExact(cacheMisses);
                // On a miss with a full cache, the evicted entry's array is reused for the new
                // envelope. This is valid because the loop below overwrites every slot.
                if (distancesByEnvelope.size() == maximumCacheEntries) {
                    Iterator<Map.Entry<LocalPlaceEnvelope.PlacedEnvelope, long[]>> iterator =
                            distancesByEnvelope.entrySet().iterator();
                    if (!iterator.hasNext()) {
                        throw new IllegalStateException(
                                "C3 v8 coverage-distance LRU lost its eldest entry");
                    }
                    envelopeDistances = iterator.next().getValue();
                    iterator.remove();
                    cacheEvictions = Math.incrementExact(cacheEvictions);
                } else {
                    // A new array is allocated only while the cache is below its cap.
                    envelopeDistances = new long[cellPoints.length];
                }
                for (int index = 0; index < cellPoints.length; index++) {
                    RegionalSettlementPlan.Point point = cellPoints[index];
                    envelopeDistances[index] = envelope.squaredDistanceTo(point.x(), point.z());
                }
                // Counts every distance evaluation, including those for envelopes that were
                // evicted and are now being recomputed.
                physicalDistanceChecks = Math.addExact(
                        physicalDistanceChecks,
                        cellPoints.length
                );
                distancesByEnvelope.put(envelope, envelopeDistances);
            } else {
                cacheHits = Math.incrementExact(cacheHits);
            }
            // Only cells strictly beyond this squared distance can become a witness.
            long bestDistance = 2250000L;
            RegionalSettlementPlan.Point witness = null;
            for (int index = 0; index < cellPoints.length; index++) {
                RegionalSettlementPlan.Point point = cellPoints[index];
                long distance = envelopeDistances[index];
                // The caller's array is updated in place. Across calls it holds, for each cell,
                // the minimum squared distance to any envelope passed so far.
                long nearest = Math.min(nearestSquaredDistances[index], distance);
                nearestSquaredDistances[index] = nearest;
                // The witness is the cell whose nearest envelope is farthest away. Equal distances
                // go to whichever point pointBefore orders first, so the result does not depend on
                // iteration order. A cell exactly at the threshold never starts a witness, because
                // the first match needs a strictly greater distance.
                if (nearest > bestDistance
                        || nearest == bestDistance && witness != null
                        && pointBefore(point, witness)) {
                    bestDistance = nearest;
                    witness = point;
                }
            }
            // Empty means every cell is within the threshold of some envelope seen so far.
            return Optional.ofNullable(witness);
        }

        /**
         * Feeds the prefix envelopes in order into a fresh nearest-distance array. Returns the
         * first count, at least prefixLength, after which no witness remains, or -1 if the whole
         * prefix leaves a witness. Nearest values only shrink, so once no witness remains it stays
         * that way. For example, if coverage is reached after 2 envelopes and prefixLength is 3,
         * the result is 3.
         */
        int coverageWitnessFloor(
                List<LocalPlaceEnvelope.PlacedEnvelope> prefix,
                int prefixLength
        ) {
            List<LocalPlaceEnvelope.PlacedEnvelope> copiedPrefix = List.copyOf(
                    Objects.requireNonNull(prefix, "C3 v8 coverage-distance prefix"));
            if (prefixLength < 1 || prefixLength > copiedPrefix.size()
                    || cellPoints.length < prefixLength) {
                throw new IllegalArgumentException(
                        "C3 v8 coverage-distance floor bounds drifted");
            }
            long[] nearest = new long[cellPoints.length];
            // Long.MAX_VALUE stands for "no envelope yet", so the first envelope's distance always
            // replaces it.
            Arrays.fill(nearest, Long.MAX_VALUE);
            for (int index = 0; index < copiedPrefix.size(); index++) {
                Optional<RegionalSettlementPlan.Point> witness = updateAndFindWitness(
                        nearest,
                        copiedPrefix.get(index)
                );
                // Envelopes before prefixLength are still applied, because they contribute to the
                // nearest distances.
                if (index + 1 >= prefixLength && witness.isEmpty()) {
                    return index + 1;
                }
            }
            return -1;
        }

        int maximumCacheEntries() {
            return maximumCacheEntries;
        }

        int cachedEnvelopeCount() {
            return distancesByEnvelope.size();
        }

        long cacheHits() {
            return cacheHits;
        }

        long cacheMisses() {
            return cacheMisses;
        }

        long cacheEvictions() {
            return cacheEvictions;
        }

        long physicalDistanceChecks() {
            return physicalDistanceChecks;
        }
    }

    /**
     * Lazily computes the squared distance from each candidate envelope to one fixed witness
     * point. The computed bits separate "not computed yet" from a real distance of 0.
     */
    static final class V8CoverageCandidateDistances {
        private final V8CoverageGapIndex owner;
        private final List<LocalPlaceEnvelope.PlacedEnvelope> candidates;
        private final RegionalSettlementPlan.Point witness;
        private final long[] distances;
        private final BitSet computed;

        private V8CoverageCandidateDistances(
                V8CoverageGapIndex index,
                List<LocalPlaceEnvelope.PlacedEnvelope> candidates,
                RegionalSettlementPlan.Point witness
        ) {
            owner = Objects.requireNonNull(index, "C3 v8 candidate-distance owner");
            this.candidates = Objects.requireNonNull(
                    candidates,
                    "C3 v8 candidate-distance candidates"
            );
            this.witness = Objects.requireNonNull(
                    witness,
                    "C3 v8 candidate-distance witness"
            );
            distances = new long[candidates.size()];
            computed = new BitSet(candidates.size());
        }

        int size() {
            return candidates.size();
        }

        long distanceAt(int candidateIndex) {
            if (candidateIndex < 0 || candidateIndex >= candidates.size()) {
                throw new IllegalArgumentException(
                        "C3 v8 candidate-distance index drifted");
            }
            if (!computed.get(candidateIndex)) {
                LocalPlaceEnvelope.PlacedEnvelope envelope = candidates.get(candidateIndex);
                distances[candidateIndex] = envelope.squaredDistanceTo(
                        witness.x(),
                        witness.z()
                );
                computed.set(candidateIndex);
                // Only first-time evaluations are counted, on the owning index.
                owner.recordCandidateDistanceCheck();
            }
            return distances[candidateIndex];
        }
    }

    /**
     * Defaults: capacity 4096, a 33554432-byte candidate-distance payload budget and 4096
     * candidate-distance entries.
     */
    static V8CoverageGapIndex v8CoverageGapIndex(
            List<? extends List<LocalPlaceEnvelope.PlacedEnvelope>> partitionCandidates
    ) {
        return new V8CoverageGapIndex(
                partitionCandidates,
                4096,
                33554432L,
                4096
        );
    }

    static V8CoverageGapIndex v8CoverageGapIndex(
            List<? extends List<LocalPlaceEnvelope.PlacedEnvelope>> partitionCandidates,
            int cacheCapacity
    ) {
        return new V8CoverageGapIndex(
                partitionCandidates,
                cacheCapacity,
                33554432L,
                4096
        );
    }

    static V8CoverageGapIndex v8CoverageGapIndex(
            List<? extends List<LocalPlaceEnvelope.PlacedEnvelope>> partitionCandidates,
            int cacheCapacity,
            long payloadBudgetBytes,
            int entryLimit
    ) {
        return new V8CoverageGapIndex(
                partitionCandidates,
                cacheCapacity,
                payloadBudgetBytes,
                entryLimit
        );
    }

    /**
     * Groups candidate envelopes into partitions and caches lazy candidate-to-witness distance
     * vectors in an LRU bounded by entry count and by estimated payload bytes.
     */
    static final class V8CoverageGapIndex {
        private static final int MINIMUM_GAP_BLOCKS = 96;

        private final List<Partition> partitions;
        private final long maximumCandidateDistanceCachePayloadBytes;
        private final int maximumCandidateDistanceCacheEntries;
        private final LinkedHashMap<CandidateDistanceKey, CandidateDistanceCacheEntry>
                candidateDistancesByKey = new LinkedHashMap<>(16, 0.75F, true);
        private long candidateDistanceCachePayloadBytes;
        private long candidateDistanceCacheHits;
        private long candidateDistanceCacheMisses;
        private long candidateDistanceCacheEvictions;
        private long physicalCandidateDistanceChecks;
        private long gapConflictCacheHits;
        private long gapConflictCacheMisses;
        private long gapConflictCacheEvictions;

        private record CandidateDistanceKey(
                int partitionIndex,
                RegionalSettlementPlan.Point witness
        ) {
            private CandidateDistanceKey {
                Objects.requireNonNull(witness, "C3 v8 candidate-distance cache witness");
            }
        }

        private record CandidateDistanceCacheEntry(
                V8CoverageCandidateDistances distances,
                long payloadBytes
        ) {
            private CandidateDistanceCacheEntry {
                Objects.requireNonNull(
                        distances,
                        "C3 v8 candidate-distance cache vector"
                );
                if (payloadBytes < 0L) {
                    throw new IllegalArgumentException(
                            "C3 v8 candidate-distance cache payload drifted");
                }
            }
        }

        private V8CoverageGapIndex(
                List<? extends List<LocalPlaceEnvelope.PlacedEnvelope>>
                        partitionCandidates,
                int cacheCapacity,
                long maximumCandidateDistanceCachePayloadBytes,
                int maximumCandidateDistanceCacheEntries
        ) {
            Objects.requireNonNull(partitionCandidates, "C3 v8 coverage-gap partitions");
            if (partitionCandidates.isEmpty()) {
                throw new IllegalArgumentException(
                        "C3 v8 coverage-gap index requires partitions");
            }
            if (cacheCapacity < 1) {
                throw new IllegalArgumentException(
                        "C3 v8 coverage-gap cache requires a positive capacity");
            }
            // A budget of 0 is allowed. In that case only zero-length vectors, whose estimated
            // payload is 0, can be cached.
            if (maximumCandidateDistanceCachePayloadBytes < 0L) {
                throw new IllegalArgumentException(
                        "C3 v8 candidate-distance cache requires a non-negative payload");
            }
            if (maximumCandidateDistanceCacheEntries < 1) {
                throw new IllegalArgumentException(
                        "C3 v8 candidate-distance cache requires a positive capacity");
            }
            ArrayList<Partition> partitionList =
                    new ArrayList<>(partitionCandidates.size());
            for (List<LocalPlaceEnvelope.PlacedEnvelope> candidates : partitionCandidates) {
                // Every partition gets its own copy of its candidates and the same cacheCapacity.
                partitionList.add(new Partition(
                        List.copyOf(Objects.requireNonNull(
                                candidates,
                                "C3 v8 coverage-gap partition"
                        )),
                        cacheCapacity
                ));
            }
            partitions = List.copyOf(partitionList);
            this.maximumCandidateDistanceCachePayloadBytes =
                    maximumCandidateDistanceCachePayloadBytes;
            this.maximumCandidateDistanceCacheEntries =
                    maximumCandidateDistanceCacheEntries;
        }

        int partitionCount() {
            return partitions.size();
        }

        int partitionSize(int partitionIndex) {
            if (partitionIndex < 0 || partitionIndex >= partitions.size()) {
                throw new IllegalArgumentException(
                        "C3 v8 coverage-gap partition index drifted");
            }
            return partitions.get(partitionIndex).candidates().size();
        }

        V8CoverageCandidateDistances candidateDistances(
                int partitionIndex,
                RegionalSettlementPlan.Point witness
        ) {
            if (partitionIndex < 0 || partitionIndex >= partitions.size()) {
                throw new IllegalArgumentException(
                        "C3 v8 candidate-distance partition index drifted");
            }
            Objects.requireNonNull(witness, "C3 v8 candidate-distance witness");
            Partition partition = partitions.get(partitionIndex);
            CandidateDistanceKey key = new CandidateDistanceKey(
                    partitionIndex,
                    witness
            );
            // The key is the partition index plus the witness point. A hit returns the same
            // instance, so distances computed lazily on it are shared by every caller with that
            // key.
            CandidateDistanceCacheEntry entry = candidateDistancesByKey.get(key);
            if (entry != null) {
                candidateDistanceCacheHits = Math.incrementExact(candidateDistanceCacheHits);
                return entry.distances();
            }
            candidateDistanceCacheMisses = Math.incrementExact(candidateDistanceCacheMisses);
            V8CoverageCandidateDistances distances = new V8CoverageCandidateDistances(
                    this,
                    partition.candidates(),
                    witness
            );
            long candidateDistanceVectorPayloadBytes =
                    candidateDistanceVectorPayloadBytes(distances.size());
            // A vector larger than the entire budget is returned uncached and evicts nothing.
            // Repeated calls for it therefore recompute lazily from scratch.
            if (candidateDistanceVectorPayloadBytes
                    > maximumCandidateDistanceCachePayloadBytes) {
                return distances;
            }
            // Eviction continues until both limits leave room. The comparison subtracts from the
            // budget instead of adding to the current payload. This cannot overflow, because the
            // new payload is at most the budget here.
            while (candidateDistancesByKey.size() >= maximumCandidateDistanceCacheEntries
                    || candidateDistanceCachePayloadBytes
                    > maximumCandidateDistanceCachePayloadBytes - candidateDistanceVectorPayloadBytes) {
                Iterator<Map.Entry<CandidateDistanceKey, CandidateDistanceCacheEntry>>
                        iterator = candidateDistancesByKey.entrySet().iterator();
                if (!iterator.hasNext()) {
                    throw new IllegalStateException(
                            "C3 v8 candidate-distance LRU lost its eldest entry");
                }
                CandidateDistanceCacheEntry value = iterator.next().getValue();
                // The reduced payload is computed before the removal, so an overflow exception
                // leaves the map and the byte counter consistent.
                long reducedPayload = Math.subtractExact(
                        candidateDistanceCachePayloadBytes,
                        value.payloadBytes()
                );
                iterator.remove();
                candidateDistanceCachePayloadBytes = reducedPayload;
                candidateDistanceCacheEvictions = Math.incrementExact(
                        candidateDistanceCacheEvictions);
            }
            // The sum is computed before put, so an overflow throws before the map changes.
            long newPayload = Math.addExact(
                    candidateDistanceCachePayloadBytes,
                    candidateDistanceVectorPayloadBytes
            );
            // The key missed the get above, so finding a previous value would mean the map and the
            // counters disagree.
            if (candidateDistancesByKey.put(
                    key,
                    new CandidateDistanceCacheEntry(
                            distances,
                            candidateDistanceVectorPayloadBytes
                    )
            ) != null) {
                throw new IllegalStateException(
                        "C3 v8 candidate-distance LRU duplicated a key");
            }
            candidateDistanceCachePayloadBytes = newPayload;
            return distances;
        }

        /**
         * Estimated bytes for one vector: 8 per long distance plus 8 per 64-bit word of the
         * computed BitSet. For example, 100 candidates give 800 + 2 * 8 = 816 bytes.
         */
        private static long candidateDistanceVectorPayloadBytes(
                int candidateCount
        ) {
            if (candidateCount < 0) {
                throw new IllegalArgumentException(
                        "C3 v8 candidate-distance vector size drifted");
            }
            return Math.addExact(
                    Math.multiplyExact((long) candidateCount, Long.BYTES),
                    Math.multiplyExact(
                            (candidateCount + 64L - 1L) / 64L,
                            Long.BYTES
                    )
            );
        }

        long candidateDistanceCachePayloadBytes() {
            return candidateDistanceCachePayloadBytes;
        }

        long candidateDistanceCacheHits() {
            return candidateDistanceCacheHits;
        }

        long candidateDistanceCacheMisses() {
            return candidateDistanceCacheMisses;
        }

        long candidateDistanceCacheEvictions() {
            return candidateDistanceCacheEvictions;
        }

        int cachedCandidateDistanceEntries() {
            return candidateDistancesByKey.size();
        }

        long physicalCandidateDistanceChecks() {
            return physicalCandidateDistanceChecks;
        }

        private void recordCandidateDistanceCheck() {
            physicalCandidateDistanceChecks = Math.incrementExact(
                    physicalCandidateDistanceChecks);
        }

        /**
         * Returns the union of candidates that conflict with each prefix envelope, skipping the
         * prefix entry at replacedSlot. The candidate at candidateIndex is also marked blocked. A
         * value of -1 in either slot means nothing is skipped or pre-marked.
         */
        BitSet blockedCandidateIndexes(
                int partitionIndex,
                List<LocalPlaceEnvelope.PlacedEnvelope> prefix,
                int replacedSlot,
                int candidateIndex
        ) {
            if (partitionIndex < 0 || partitionIndex >= partitions.size()) {
                throw new IllegalArgumentException(
                        "C3 v8 coverage-gap partition index drifted");
            }
            List<LocalPlaceEnvelope.PlacedEnvelope> prefixCopy = List.copyOf(
                    Objects.requireNonNull(prefix, "C3 v8 coverage-gap prefix"));
            if (replacedSlot < -1 || replacedSlot >= prefixCopy.size()) {
                throw new IllegalArgumentException(
                        "C3 v8 coverage-gap replacement slot drifted");
            }
            Partition partition = partitions.get(partitionIndex);
            if (candidateIndex < -1 || candidateIndex >= partition.candidates().size()) {
                throw new IllegalArgumentException(
                        "C3 v8 coverage-gap candidate identity drifted");
            }
            BitSet blocked = new BitSet(partition.candidates().size());
            if (candidateIndex >= 0) blocked.set(candidateIndex);
            for (int prefixIndex = 0; prefixIndex < prefixCopy.size(); prefixIndex++) {
                if (prefixIndex == replacedSlot) continue;
                blocked.or(partition.conflictingCandidateIndexes(
                        this,
                        Objects.requireNonNull(
                                prefixCopy.get(prefixIndex),
                                "C3 v8 coverage-gap selected envelope"
                        )
                ));
            }
            return blocked;
        }

        BitSet overlappingCandidateIndexes(
                int partitionIndex,
                LocalPlaceEnvelope.PlacedEnvelope envelope
        ) {
            if (partitionIndex < 0 || partitionIndex >= partitions.size()) {
                throw new IllegalArgumentException(
                        "C3 v8 road-overlap partition index drifted");
            }
            return partitions.get(partitionIndex).overlappingCandidateIndexes(
                    Objects.requireNonNull(
                            envelope,
                            "C3 v8 road-overlap selected envelope"
                    )
            );
        }

        LocalPlaceEnvelope.PlacedEnvelope candidateEnvelope(
                int partitionIndex,
                int candidateIndex
        ) {
            if (partitionIndex < 0 || partitionIndex >= partitions.size()) {
                throw new IllegalArgumentException(
                        "C3 v8 exact-conflict partition index drifted");
            }
            List<LocalPlaceEnvelope.PlacedEnvelope> candidates =
                    partitions.get(partitionIndex).candidates();
            if (candidateIndex < 0 || candidateIndex >= candidates.size()) {
                throw new IllegalArgumentException(
                        "C3 v8 exact-conflict candidate index drifted");
            }
            return candidates.get(candidateIndex);
        }

        BitSet exactConflictingCandidateIndexes(
                int partitionIndex,
                LocalPlaceEnvelope.PlacedEnvelope envelope,
                LazyCumulativeWorkBudget budget
        ) {
            return exactConflictingCandidateIndexes(
                    partitionIndex,
                    envelope,
                    budget,
                    null
            );
        }

        /**
         * The cache may be null. The shorter overload passes null.
         */
        BitSet exactConflictingCandidateIndexes(
                int partitionIndex,
                LocalPlaceEnvelope.PlacedEnvelope envelope,
                LazyCumulativeWorkBudget budget,
                V8CoverageExactSeparationCache cache
        ) {
            if (partitionIndex < 0 || partitionIndex >= partitions.size()) {
                throw new IllegalArgumentException(
                        "C3 v8 exact-conflict partition index drifted");
            }
            return partitions.get(partitionIndex).exactConflictingCandidateIndexes(
                    Objects.requireNonNull(
                            envelope,
                            "C3 v8 exact-conflict selected envelope"
                    ),
                    Objects.requireNonNull(
                            budget,
                            "C3 v8 exact-conflict work authority"
                    ),
                    cache
            );
        }

        BitSet exactOverlappingCandidateIndexes(
                int partitionIndex,
                LocalPlaceEnvelope.PlacedEnvelope envelope,
                LazyCumulativeWorkBudget budget
        ) {
            return exactOverlappingCandidateIndexes(
                    partitionIndex,
                    envelope,
                    budget,
                    null
            );
        }

        /**
         * The cache may be null. The shorter overload passes null.
         */
        BitSet exactOverlappingCandidateIndexes(
                int partitionIndex,
                LocalPlaceEnvelope.PlacedEnvelope envelope,
                LazyCumulativeWorkBudget budget,
                V8CoverageExactSeparationCache cache
        ) {
            if (partitionIndex < 0 || partitionIndex >= partitions.size()) {
                throw new IllegalArgumentException(
                        "C3 v8 exact-overlap partition index drifted");
            }
            return partitions.get(partitionIndex)
                    .exactOverlappingCandidateIndexes(
                            Objects.requireNonNull(
                                    envelope,
                                    "C3 v8 exact-overlap selected envelope"
                            ),
                            Objects.requireNonNull(
                                    budget,
                                    "C3 v8 exact-overlap work authority"
                            ),
                            cache
                    );
        }

        long gapConflictCacheHits() {
            return gapConflictCacheHits;
        }

        long gapConflictCacheMisses() {
            return gapConflictCacheMisses;
        }

        long gapConflictCacheEvictions() {
            return gapConflictCacheEvictions;
        }

    }
}

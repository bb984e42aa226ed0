package de.quavero.settlements.runtime.worldgen.v3.network;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class C3LocalPlaceCatalog {

    private enum V8CoverageExactWorkKind {
        STRUCTURE,
        WITNESS,
        UNION,
        EXPANSION,
        PROPAGATION,
        GEOMETRY,
        MEMO
    }

    static final class V8CoverageGapIndex {
        private final List<Partition> partitions;
        private long gapConflictCacheHits;
        private long gapConflictCacheMisses;
        private long gapConflictCacheEvictions;

        int cachedGapConflictEntries(int partition) {
            if (partition < 0 || partition >= partitions.size()) {
                throw new IllegalArgumentException("C3 v8 coverage-gap partition index drifted");
            }
            return partitions.get(partition).gapConflictsBySelected.size();
        }

        BitSet zeroDistanceCandidateIndexes(int partition, RegionalSettlementPlan.Point center) {
            if (partition < 0 || partition >= partitions.size()) {
                throw new IllegalArgumentException("C3 v8 coverage-zero partition index drifted");
            }
            // Cloned so callers cannot change the partition's cached witness result.
            return (BitSet) partitions.get(partition)
                    .zeroDistanceCandidateIndexes(Objects.requireNonNull(center, "C3 v8 coverage-zero witness"))
                    .clone();
        }

        private static final class Partition {
            private final List<LocalPlaceEnvelope.PlacedEnvelope> candidates;
            private final int[] indexesByMinimumX;
            private final long maximumXSpan;
            private final int maximumGapConflictCacheEntries;
            // Access-ordered so the first entry is the least recently used one.
            private final LinkedHashMap<LocalPlaceEnvelope.PlacedEnvelope, BitSet> gapConflictsBySelected = new LinkedHashMap<>(16, 0.75F, true);
            private final Map<RegionalSettlementPlan.Point, BitSet> zeroDistanceCandidatesByWitness = new HashMap<>();

            private Partition(List<LocalPlaceEnvelope.PlacedEnvelope> candidates, int maximumGapConflictCacheEntries) {
                // The candidate list is copied, so sorted positions stay valid if the caller's
                // list changes.
                this.candidates = List.copyOf(candidates);
                this.maximumGapConflictCacheEntries = maximumGapConflictCacheEntries;
                Integer[] proposedIndexes = new Integer[candidates.size()];
                long largestSpan = 0L;
                for (int index = 0; index < candidates.size(); index++) {
                    LocalPlaceEnvelope.PlacedEnvelope placed = Objects.requireNonNull(candidates.get(index), "C3 v8 coverage-gap candidate envelope");
                    LocalPlaceEnvelope.Bounds bounds = placed.bounds();
                    proposedIndexes[index] = index;
                    // Widened to long so maxX - minX cannot overflow int for extreme coordinates.
                    largestSpan = Math.max(largestSpan, (long) bounds.maxX() - bounds.minX());
                }
                // Ties on minX fall back to the original index, so the scan order is deterministic
                // for equal coordinates.
                Arrays.sort(proposedIndexes, Comparator
                        .comparingInt((Integer index) -> candidates.get(index).bounds().minX())
                        .thenComparingInt(Integer::intValue));
                indexesByMinimumX = new int[proposedIndexes.length];
                for (int sortedIndex = 0; sortedIndex < proposedIndexes.length; sortedIndex++) {
                    indexesByMinimumX[sortedIndex] = proposedIndexes[sortedIndex];
                }
                maximumXSpan = largestSpan;
            }

            private List<LocalPlaceEnvelope.PlacedEnvelope> candidates() {
                return candidates;
            }

            private int[] indexesByMinimumX() {
                return indexesByMinimumX;
            }

            private long maximumXSpan() {
                return maximumXSpan;
            }

            private BitSet conflictingCandidateIndexes(
                    V8CoverageGapIndex metrics,
                    LocalPlaceEnvelope.PlacedEnvelope proposed
            ) {
                BitSet cached = gapConflictsBySelected.get(proposed);
                if (cached != null) {
                    // incrementExact makes a counter overflow throw instead of wrapping.
                    metrics.gapConflictCacheHits = Math.incrementExact(metrics.gapConflictCacheHits);
                    // The cached set is returned without a copy and is shared with the cache.
                    return cached;
                }
                metrics.gapConflictCacheMisses = Math.incrementExact(metrics.gapConflictCacheMisses);
                BitSet conflicts;
                // The cap is compared only for equality, so the map never grows past it. A cap of
                // zero reaches this branch with an empty map and throws.
                if (gapConflictsBySelected.size() == maximumGapConflictCacheEntries) {
                    // Evict the eldest entry and reuse its bit set.
                    Iterator<Map.Entry<LocalPlaceEnvelope.PlacedEnvelope, BitSet>> iterator = gapConflictsBySelected.entrySet().iterator();
                    if (!iterator.hasNext()) {
                        throw new IllegalStateException("C3 v8 coverage-gap LRU lost its eldest entry");
                    }
                    Map.Entry<LocalPlaceEnvelope.PlacedEnvelope, BitSet> rejected = iterator.next();
                    // The evicted bit set is cleared and refilled for the new key. A set returned
                    // earlier for the evicted envelope changes under its holder, so callers must
                    // not keep or mutate returned sets across later calls.
                    conflicts = rejected.getValue();
                    iterator.remove();
                    conflicts.clear();
                    metrics.gapConflictCacheEvictions =
                            Math.incrementExact(metrics.gapConflictCacheEvictions);
                } else {
                    conflicts = new BitSet(candidates.size());
                }
                LocalPlaceEnvelope.Bounds bounds = proposed.bounds();
                // A candidate conflicts only if its maxX reaches proposed.minX - 95. Since
                // candidates are sorted by minX, not maxX, the lower bound is widened by the
                // widest span seen. For example, minX 1000 and span 40 start the scan at minX 865.
                // Candidates starting past maxX + 95 are at least 96 blocks away.
                long minimumXWindow = bounds.minX() - 95L - maximumXSpan;
                long maximumXWindow = bounds.maxX() + 96L - 1L;
                int first = lowerBoundMinimumX(minimumXWindow);
                int limit = upperBoundMinimumX(maximumXWindow);
                long minimumZWindow = bounds.minZ() - 95L;
                long maximumZWindow = bounds.maxZ() + 96L - 1L;
                for (int offset = first; offset < limit; offset++) {
                    int candidateIndex = indexesByMinimumX[offset];
                    LocalPlaceEnvelope.PlacedEnvelope candidate = candidates.get(candidateIndex);
                    LocalPlaceEnvelope.Bounds candidateBounds = candidate.bounds();
                    // The widened X window admits candidates whose maxX still falls short, so the
                    // real right edge is rechecked here before the costlier gap test.
                    if (candidateBounds.maxX() < bounds.minX() - 95L
                            || candidateBounds.maxZ() < minimumZWindow
                            || candidateBounds.minZ() > maximumZWindow) {
                        continue;
                    }
                    if (!candidate.hasMinimumGap(proposed, 96)) {
                        conflicts.set(candidateIndex);
                    }
                }
                // Inserting marks this entry most recently used, so it is evicted last.
                gapConflictsBySelected.put(proposed, conflicts);
                return conflicts;
            }

            private BitSet overlappingCandidateIndexes(LocalPlaceEnvelope.PlacedEnvelope proposed) {
                BitSet overlaps = new BitSet(candidates.size());
                LocalPlaceEnvelope.Bounds bounds = proposed.bounds();
                long minimumXWindow = bounds.minX() - maximumXSpan;
                long maximumXWindow = bounds.maxX();
                int first = lowerBoundMinimumX(minimumXWindow);
                int limit = upperBoundMinimumX(maximumXWindow);
                for (int offset = first; offset < limit; offset++) {
                    int candidateIndex = indexesByMinimumX[offset];
                    LocalPlaceEnvelope.PlacedEnvelope candidate = candidates.get(candidateIndex);
                    LocalPlaceEnvelope.Bounds candidateBounds = candidate.bounds();
                    if (candidateBounds.maxX() < bounds.minX()
                            || candidateBounds.maxZ() < bounds.minZ()
                            || candidateBounds.minZ() > bounds.maxZ()) {
                        continue;
                    }
                    if (candidate.overlaps(proposed)) {
                        overlaps.set(candidateIndex);
                    }
                }
                return overlaps;
            }

            /**
             * Same window and filters as conflictingCandidateIndexes, but uncached and budgeted,
             * with each gap test routed through exactHasMinimumGap.
             */
            private BitSet exactConflictingCandidateIndexes(
                    LocalPlaceEnvelope.PlacedEnvelope proposed,
                    LazyCumulativeWorkBudget budget,
                    V8CoverageExactSeparationCache separations
            ) {
                LocalPlaceEnvelope.Bounds bounds = proposed.bounds();
                long minimumXWindow = bounds.minX() - 95L - maximumXSpan;
                long maximumXWindow = bounds.maxX() + 96L - 1L;
                // Charged once for each bound search, so the budget reflects work done even when
                // the window turns out empty.
                recordExactBinarySearchWork(budget);
                int first = lowerBoundMinimumX(minimumXWindow);
                int limit = upperBoundMinimumX(maximumXWindow);
                long minimumZWindow = bounds.minZ() - 95L;
                long maximumZWindow = bounds.maxZ() + 96L - 1L;
                // Charged once per query for the result bit set, before any candidate is visited.
                budget.record(
                        v8CoverageExactCandidateWords(candidates.size()),
                        V8CoverageExactWorkKind.GEOMETRY
                );
                BitSet conflicts = new BitSet(candidates.size());
                for (int offset = first; offset < limit; offset++) {
                    // Each candidate in the X window is charged, including those the Z and maxX
                    // checks then skip.
                    budget.record(1L, V8CoverageExactWorkKind.GEOMETRY);
                    int candidateIndex = indexesByMinimumX[offset];
                    LocalPlaceEnvelope.PlacedEnvelope candidate = candidates.get(candidateIndex);
                    LocalPlaceEnvelope.Bounds candidateBounds = candidate.bounds();
                    if (candidateBounds.maxX() < bounds.minX() - 95L
                            || candidateBounds.maxZ() < minimumZWindow
                            || candidateBounds.minZ() > maximumZWindow) {
                        continue;
                    }
                    if (!exactHasMinimumGap(
                            candidate,
                            proposed,
                            96,
                            budget,
                            separations
                    )) {
                        conflicts.set(candidateIndex);
                    }
                }
                return conflicts;
            }

            private BitSet exactOverlappingCandidateIndexes(
                    LocalPlaceEnvelope.PlacedEnvelope proposed,
                    LazyCumulativeWorkBudget budget,
                    V8CoverageExactSeparationCache separations
            ) {
                LocalPlaceEnvelope.Bounds bounds = proposed.bounds();
                long minimumXWindow = bounds.minX() - maximumXSpan;
                long maximumXWindow = bounds.maxX();
                recordExactBinarySearchWork(budget);
                int first = lowerBoundMinimumX(minimumXWindow);
                int limit = upperBoundMinimumX(maximumXWindow);
                budget.record(
                        v8CoverageExactCandidateWords(candidates.size()),
                        V8CoverageExactWorkKind.GEOMETRY
                );
                BitSet overlaps = new BitSet(candidates.size());
                for (int offset = first; offset < limit; offset++) {
                    budget.record(1L, V8CoverageExactWorkKind.GEOMETRY);
                    int candidateIndex = indexesByMinimumX[offset];
                    LocalPlaceEnvelope.PlacedEnvelope candidate = candidates.get(candidateIndex);
                    LocalPlaceEnvelope.Bounds candidateBounds = candidate.bounds();
                    if (candidateBounds.maxX() < bounds.minX()
                            || candidateBounds.maxZ() < bounds.minZ()
                            || candidateBounds.minZ() > bounds.maxZ()) {
                        continue;
                    }
                    // Failing a one-block gap counts as overlap here, where the fast path asks
                    // overlaps() instead.
                    if (!exactHasMinimumGap(candidate, proposed, 1, budget, separations)) {
                        overlaps.set(candidateIndex);
                    }
                }
                return overlaps;
            }

            // Charges two comparisons per step of a binary search over the sorted indexes.
            private void recordExactBinarySearchWork(LazyCumulativeWorkBudget budget) {
                // Counts the halvings of length + 1 down to 1, one per binary-search step. Seven
                // candidates give widths 8, 4, 2, 1, which is three steps and six charged
                // comparisons. An empty partition charges nothing for this step.
                int comparisons = 0;
                for (int width = Math.addExact(indexesByMinimumX.length, 1);
                     width > 1;
                     width = (width + 1) >>> 1) {
                    comparisons = Math.incrementExact(comparisons);
                }
                budget.record(
                        Math.multiplyExact(2L, comparisons),
                        V8CoverageExactWorkKind.GEOMETRY
                );
            }

            private static boolean exactHasMinimumGap(
                    LocalPlaceEnvelope.PlacedEnvelope first,
                    LocalPlaceEnvelope.PlacedEnvelope second,
                    int minimumSeparationBlocks,
                    LazyCumulativeWorkBudget budget,
                    V8CoverageExactSeparationCache separations
            ) {
                // A shared separation cache takes precedence when given. Without one, every word
                // the envelope reports is charged as GEOMETRY whatever kind it names.
                if (separations != null) {
                    return separations.separatedAtLeast(
                            first,
                            second,
                            minimumSeparationBlocks,
                            budget
                    );
                }
                LocalPlaceEnvelope.Translation firstTranslation = first.translation();
                LocalPlaceEnvelope.Translation secondTranslation = second.translation();
                return first.envelope().hasMinimumGapAt(
                        firstTranslation.deltaX(),
                        firstTranslation.deltaZ(),
                        second.envelope(),
                        secondTranslation.deltaX(),
                        secondTranslation.deltaZ(),
                        minimumSeparationBlocks,
                        (words, kind) -> budget.record(words, V8CoverageExactWorkKind.GEOMETRY),
                        "v8-broad-coverage-work"
                );
            }

            /**
             * Results are cached per witness point without bound for the life of the partition.
             */
            private BitSet zeroDistanceCandidateIndexes(RegionalSettlementPlan.Point point) {
                BitSet cached = zeroDistanceCandidatesByWitness.get(point);
                if (cached != null) {
                    return cached;
                }
                long minimumXWindow = point.x() - maximumXSpan;
                long maximumXWindow = point.x();
                int first = lowerBoundMinimumX(minimumXWindow);
                int limit = upperBoundMinimumX(maximumXWindow);
                BitSet found = new BitSet(candidates.size());
                for (int offset = first; offset < limit; offset++) {
                    int candidateIndex = indexesByMinimumX[offset];
                    LocalPlaceEnvelope.PlacedEnvelope candidate = candidates.get(candidateIndex);
                    LocalPlaceEnvelope.Bounds bounds = candidate.bounds();
                    // Only candidates whose bounds contain the point can be at distance zero. The
                    // squared-distance test then decides exactly.
                    if (bounds.maxX() < point.x()
                            || bounds.minZ() > point.z()
                            || bounds.maxZ() < point.z()) {
                        continue;
                    }
                    if (candidate.squaredDistanceTo(point.x(), point.z()) == 0L) {
                        found.set(candidateIndex);
                    }
                }
                // The stored copy is returned directly, so the public accessor clones it before
                // handing it out.
                BitSet copy = (BitSet) found.clone();
                zeroDistanceCandidatesByWitness.put(point, copy);
                return copy;
            }

            /**
             * Returns the first sorted position whose minX is at least the value, or the length if
             * none is.
             */
            private int lowerBoundMinimumX(long minimumXValue) {
                int low = 0;
                int high = indexesByMinimumX.length;
                while (low < high) {
                    int middle = (low + high) >>> 1;
                    if (candidates.get(indexesByMinimumX[middle]).bounds().minX() < minimumXValue) {
                        low = middle + 1;
                    } else {
                        high = middle;
                    }
                }
                return low;
            }

            /**
             * Returns the first sorted position whose minX is greater than the value. With
             * lowerBoundMinimumX this gives the half-open range of minX values inside the closed
             * window.
             */
            private int upperBoundMinimumX(long minimumXValue) {
                int low = 0;
                int high = indexesByMinimumX.length;
                while (low < high) {
                    int middle = (low + high) >>> 1;
                    if (candidates.get(indexesByMinimumX[middle]).bounds().minX() <= minimumXValue) {
                        low = middle + 1;
                    } else {
                        high = middle;
                    }
                }
                return low;
            }
        }
    }
}

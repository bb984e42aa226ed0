package de.quavero.settlements.runtime.worldgen.v3.network;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public final class DynamicRegionalPlanner {

    @FunctionalInterface
    interface FineCspWorkCharger {
        void reserve(long amount, String reason);
    }

    interface FineSparseCoverageAuthority {
        List<UsableCell> coverageCells();

        LocalPlaceEnvelope envelopeAtDepth(int depth);

        int candidateX(int candidate);

        int candidateZ(int candidate);

        void requireExactPlacement(int[] decisions, int length);

        long selectedPrefixRevision(int[] decisions, int length);
    }

    public record UsableCell(RegionalSettlementPlan.Point point, int surfaceY, int inlandClearanceBlocks,
            int suitabilityScore) {
        public UsableCell {
            Objects.requireNonNull(point, "analytical cell point");
            // The coordinates are widened to long before Math.abs, so Integer.MIN_VALUE cannot
            // overflow to a negative value and slip past the border check.
            if (Math.abs((long) point.x()) > 30_000_000L
                    || Math.abs((long) point.z()) > 30_000_000L) {
                throw new IllegalArgumentException("analytical cell lies outside the world border");
            }
            if (inlandClearanceBlocks < 0 || suitabilityScore < 0) {
                throw new IllegalArgumentException("invalid analytical cell evidence");
            }
        }
    }

    record C3Coverage(int maximumDistanceBlocks, RegionalSettlementPlan.Point farthest) {
    }

    /** Orders points by x, then by z. */
    private static final Comparator<RegionalSettlementPlan.Point> POINT_ORDER =
            Comparator.comparingInt(RegionalSettlementPlan.Point::x)
                    .thenComparingInt(RegionalSettlementPlan.Point::z);

    static final class FineCoveragePrefixMemo {
        /**
         * This is the 1500-block coverage radius squared, 2,250,000, so cells are compared without
         * a square root.
         */
        private static final long COVERAGE_RADIUS_SQUARED = 1_500L * 1_500L;
        private final int depthCount;
        private final int cellCount;
        private final int wordCount;
        private final long[] minimumSquaredBySlice;
        private final long[] uncoveredWordsBySlice;
        private final int[] candidateByDecision;
        private int[] queryCandidateByDecision;
        private final int[] maximumDistanceBySlice;
        private final int[] farthestCellBySlice;
        private int publishedDepth;
        private int completionPrefixDepth;
        private long completionPrefixRevision;
        private int completionWitnessCell = -1;
        private int completionWitnessX;
        private int completionWitnessZ;
        private int queryScratchPrefixDepth;
        private long queryScratchPrefixRevision;
        private int failurePrefixDepth;
        private long failurePrefixRevision;
        private int cachedUncoveredPrefixDepth;
        private int cachedUncoveredCount;

        /**
         * Extends the memo from publishedDepth up to prefixDepth and returns the coverage
         * of the deepest prepared slice.
         */
        private C3Coverage evaluatePreparedQuery(FineCspProductionSearch search, int[] decisions,
                int prefixDepth, int publishedDepth, long prefixRevision, FineCspWorkCharger charger) {
            if (prefixDepth < 1 || prefixDepth > depthCount
                    || publishedDepth < 0 || publishedDepth > prefixDepth || prefixRevision < 0) {
                throw new IllegalArgumentException("C3 fine prepared coverage query escaped authority");
            }
            // The whole update is charged before any state changes, at cellCount per rewritten
            // slice. For example, 2000 cells from depth 0 to 6 cost 12000. The long multiply
            // throws instead of wrapping.
            charger.reserve(Math.multiplyExact(cellCount, (long) prefixDepth - publishedDepth),
                    "coverage_memo_update");
            invalidateCompletionPrefixBeforeUpdate(prefixDepth, publishedDepth);
            if (prefixRevision != 0L) {
                completionPrefixRevision = 0L;
                completionPrefixDepth = 0;
            }
            invalidateCachedUncoveredBeforeUpdate(publishedDepth);
            if (prefixRevision != 0L) {
                queryScratchPrefixRevision = 0L;
                queryScratchPrefixDepth = 0;
                System.arraycopy(decisions, 0, queryCandidateByDecision, 0, prefixDepth);
            }
            // Drops every slice above the update start before rewriting. Advancing publishedDepth
            // once per finished slice means a failure mid-loop leaves only complete slices
            // published.
            this.publishedDepth = publishedDepth;
            for (int depth = publishedDepth; depth < prefixDepth; depth++) {
                int candidate = decisions[depth];
                LocalPlaceEnvelope envelope = search.catalog.template(search.ordinalByDepth[depth]).envelope();
                int candidateX = search.authority.x(candidate);
                int candidateZ = search.authority.z(candidate);
                int offset = depth * cellCount;
                int previousOffset = offset - cellCount;
                int wordOffset = depth * wordCount;
                charger.reserve(wordCount, "coverage_memo_uncovered_clear");
                // Bits are only ever ORed in below, so a reused slice must be cleared first.
                Arrays.fill(uncoveredWordsBySlice, wordOffset, wordOffset + wordCount, 0L);
                int maximum = 0;
                int farthest = 0;
                RegionalSettlementPlan.Point farthestPoint = search.coverageCells.getFirst().point();
                // Counts uncovered cells only for the fifth slice, index 4. That count is what
                // canPrepareSparseCompletionParent later requires for a retained length of 5.
                boolean complete = depth + 1 == 5;
                int uncovered = 0;
                for (int cell = 0; cell < cellCount; cell++) {
                    UsableCell evidence = search.coverageCells.get(cell);
                    long currentSquared = envelope.squaredDistanceTo(
                            Math.subtractExact(evidence.point().x(), candidateX),
                            Math.subtractExact(evidence.point().z(), candidateZ));
                    // Slice d holds each cell's minimum squared distance over decisions 0..d, so
                    // each slice extends the one before it.
                    long pathSquared = depth == 0
                            ? currentSquared : Math.min(
                            minimumSquaredBySlice[previousOffset + cell], currentSquared);
                    minimumSquaredBySlice[offset + cell] = pathSquared;
                    if (pathSquared > COVERAGE_RADIUS_SQUARED) {
                        // Cell c maps to word c/64 and bit c%64, so cell 130 sets bit 2 of word 2.
                        uncoveredWordsBySlice[wordOffset + (cell >>> 6)] |= 1L << (cell & 63);
                        if (complete) uncovered++;
                    }
                    int minimumCurrent = ceilDistance(pathSquared);
                    // Ties on distance go to the smaller x, then the smaller z, the same as
                    // POINT_ORDER, so the farthest cell does not depend on cell order.
                    if (minimumCurrent > maximum
                            || minimumCurrent == maximum
                            && POINT_ORDER.compare(evidence.point(), farthestPoint) < 0) {
                        maximum = minimumCurrent;
                        farthest = cell;
                        farthestPoint = evidence.point();
                    }
                }
                maximumDistanceBySlice[depth] = maximum;
                farthestCellBySlice[depth] = farthest;
                if (complete) {
                    cachedUncoveredCount = uncovered;
                    cachedUncoveredPrefixDepth = depth + 1;
                }
                candidateByDecision[depth] = candidate;
                this.publishedDepth = depth + 1;
            }
            if (prefixRevision != 0L) {
                queryScratchPrefixDepth = prefixDepth;
                queryScratchPrefixRevision = prefixRevision;
            }
            int last = prefixDepth - 1;
            // When prefixDepth equals publishedDepth nothing is recomputed, and the stored slice
            // is returned.
            return new C3Coverage(maximumDistanceBySlice[last],
                    search.coverageCells.get(farthestCellBySlice[last]).point());
        }


        /**
         * Completes the final decision with the candidate, preparing the parent prefix first
         * when its revision no longer matches.
         */
        private C3Coverage completeExactlyWithCandidate(FineCspProductionSearch search,
                int[] decisions, int prefixDepth, int candidate, int retainedPrefixLength,
                FineCspWorkCharger charger) {
            Objects.requireNonNull(search, "C3 fine coverage memo search");
            Objects.requireNonNull(decisions, "C3 fine coverage selected values");
            Objects.requireNonNull(charger, "C3 fine coverage work authority");
            // The candidate must be the final decision of the active target, so the prefix is one
            // shorter than activeMaximumTargetCount.
            if (prefixDepth < 1 || prefixDepth >= depthCount
                    || prefixDepth != search.activeMaximumTargetCount - 1
                    || search.coverageCells.size() != cellCount
                    || retainedPrefixLength < -1
                    || retainedPrefixLength > prefixDepth) {
                throw new IllegalArgumentException(
                        "C3 fine coverage completion escaped its final decision");
            }
            boolean decidesFullPrefix = retainedPrefixLength == prefixDepth;
            long completionRevision = probeCompletionPrefixRevision(
                    search, decisions, prefixDepth, retainedPrefixLength, charger);
            // A retained length equal to prefixDepth skips preparation and relies on the already
            // prepared parent.
            if (!decidesFullPrefix
                    && !completionPrefixMatches(prefixDepth, completionRevision)) {
                int queryRevisionDepth = probeQueryPrefixAfterRevisionMiss(
                        search, decisions, prefixDepth,
                        decidesFullPrefix ? -1 : retainedPrefixLength,
                        charger);
                if (canPrepareSparseCompletionParent(prefixDepth, queryRevisionDepth)) {
                    prepareSparseCompletionParent(
                            search, decisions, prefixDepth, queryRevisionDepth,
                            completionRevision, charger);
                } else {
                    evaluatePreparedQuery(
                            search, decisions, prefixDepth, queryRevisionDepth,
                            completionRevision, charger);
                    publishCompletionPrefix(
                            search.coverageCells, prefixDepth, completionRevision, charger);
                }
            }
            int parentOffset = (prefixDepth - 1) * wordCount;
            int placementOrdinal = search.ordinalByDepth[prefixDepth];
            LocalPlaceEnvelope envelope = search.catalog.template(placementOrdinal).envelope();
            int candidateX = search.authority.x(candidate);
            int candidateZ = search.authority.z(candidate);
            C3Coverage coverage;
            // A parent published one slice short can only come from sparse preparation, so the
            // sparse completion is used. A full parent uses the dense slices, with the last slice
            // serving as the output area.
            if (publishedDepth == prefixDepth - 1) {
                coverage = completeSparsePreparedCoverageSliceExactly(
                        search, decisions, prefixDepth, completionRevision, envelope,
                        candidateX, candidateZ, charger);
            } else if (publishedDepth < prefixDepth) {
                throw new IllegalStateException(
                        "C3 fine exact completion has no prepared parent authority");
            } else {
                coverage = completePreparedCoverageSliceExactly(
                        search.coverageCells, minimumSquaredBySlice,
                        (prefixDepth - 1) * cellCount, minimumSquaredBySlice,
                        (depthCount - 1) * cellCount, uncoveredWordsBySlice, parentOffset,
                        wordCount, completionWitnessCell, completionWitnessX,
                        completionWitnessZ, envelope, candidateX, candidateZ, charger);
            }
            // A null coverage means the candidate failed, and it is recorded as a failure sibling
            // of length prefixDepth+1.
            if (coverage == null) {
                search.coverageFailureCandidates = publishFailureCandidates(
                        search.coverageFailureCandidates, prefixDepth + 1,
                        completionRevision, candidate, charger);
                search.coverageFailureWasLast = true;
            }
            return coverage;
        }

        /**
         * A revision of 0 never matches, so clearing a revision to 0 invalidates it. The sparse
         * depth-6 case is accepted with only slice 5 sparsely published.
         */
        private boolean completionPrefixMatches(int prefixDepth, long prefixRevision) {
            return prefixRevision >= 1L
                    && completionPrefixRevision == prefixRevision
                    && completionPrefixDepth == prefixDepth
                    && (publishedDepth >= prefixDepth
                    || prefixDepth == 6
                    && publishedDepth == prefixDepth - 1);
        }

        /**
         * A retained failure snapshot stays usable only while its parent completion record still
         * matches.
         */
        long requireRetainedFailurePrefixRevision(int prefixDepth) {
            long currentRevision = failurePrefixRevision;
            if (failurePrefixDepth != prefixDepth
                    || !completionPrefixMatches(prefixDepth, currentRevision)) {
                throw new IllegalStateException(
                        "C3 fine retained sibling lost its failed-prefix authority");
            }
            return currentRevision;
        }

        /**
         * The sparse route applies only when completing depth 6 from a retained depth-5 prefix
         * whose uncovered count is still cached. Its cost must not exceed the dense cellCount. For
         * example, with 1000 cells and 16 words, 900 uncovered costs 917 and is allowed, while 990
         * costs 1007 and is not.
         */
        boolean canPrepareSparseCompletionParent(
                int prefixDepth, int retainedPrefixLength) {
            return prefixDepth == 6
                    && retainedPrefixLength == prefixDepth - 1
                    && publishedDepth >= retainedPrefixLength
                    && cachedUncoveredPrefixDepth == retainedPrefixLength
                    && cachedUncoveredCount >= 0
                    && cachedUncoveredCount <= cellCount
                    && Math.addExact(
                    Math.addExact((long) cachedUncoveredCount, (long) wordCount), 1L)
                    <= (long) cellCount;
        }

        /**
         * Writes minimum distances in slice prefixDepth-1 only for cells still uncovered in slice
         * retainedPrefixLength-1. Covered cells stay covered because a path minimum can only
         * shrink, so their entries are left unwritten. The slice maximum and farthest cell
         * describe only still-uncovered cells, and the maximum is -1 when none remain.
         */
        void prepareSparseCompletionParent(
                FineSparseCoverageAuthority authority, int[] decisions,
                int prefixDepth, int retainedPrefixLength, long prefixRevision,
                FineCspWorkCharger charger) {
            List<UsableCell> cells = Objects.requireNonNull(
                    authority.coverageCells(), "C3 fine sparse completion cells");
            if (!canPrepareSparseCompletionParent(prefixDepth, retainedPrefixLength)
                    || prefixRevision < 1L || cells.size() != cellCount) {
                throw new IllegalStateException(
                        "C3 fine sparse completion escaped its D5 authority");
            }
            int reducedIndex = decisions[prefixDepth - 1];
            charger.reserve(Math.addExact(
                            Math.addExact((long) cachedUncoveredCount, (long) wordCount), 1L),
                    "coverage_memo_sparse_parent_prepare");
            invalidateCompletionPrefixBeforeUpdate(prefixDepth, retainedPrefixLength);
            invalidateCachedUncoveredBeforeUpdate(retainedPrefixLength);
            queryScratchPrefixRevision = 0L;
            queryScratchPrefixDepth = 0;
            System.arraycopy(decisions, 0, queryCandidateByDecision, 0, prefixDepth);
            publishedDepth = retainedPrefixLength;
            LocalPlaceEnvelope envelope = authority.envelopeAtDepth(prefixDepth - 1);
            int candidateX = authority.candidateX(reducedIndex);
            int candidateZ = authority.candidateZ(reducedIndex);
            int parentOffset = (retainedPrefixLength - 1) * cellCount;
            int selectedOffset = (prefixDepth - 1) * cellCount;
            int parentWordOffset = (retainedPrefixLength - 1) * wordCount;
            int selectedWordOffset = (prefixDepth - 1) * wordCount;
            int finalBits = cellCount & 63;
            int uncoveredTotal = 0;
            int newUncoveredCount = 0;
            int farthest = -1;
            int farthestCell = -1;
            int farthestX = 0;
            int farthestZ = 0;
            for (int word = 0; word < wordCount; word++) {
                // Masks the padding bits of the last word. For example, 100 cells use 2 words and
                // 100 & 63 = 36 valid bits in the last one. A cell count that is a multiple of 64
                // keeps the full mask.
                long validMask = word == wordCount - 1 && finalBits != 0
                        ? (1L << finalBits) - 1L : -1L;
                long parentWord = uncoveredWordsBySlice[parentWordOffset + word];
                if ((parentWord & ~validMask) != 0L) {
                    throw new IllegalStateException(
                            "C3 fine D5 uncovered bitmap exposes padding bits");
                }
                long bits = parentWord & validMask;
                uncoveredTotal = Math.addExact(uncoveredTotal, Long.bitCount(bits));
                long retainedBits = 0L;
                while (bits != 0L) {
                    int low = Long.numberOfTrailingZeros(bits);
                    bits &= bits - 1L;
                    int cellIndex = (word << 6) + low;
                    UsableCell cell = cells.get(cellIndex);
                    long currentSquared = envelope.squaredDistanceTo(
                            Math.subtractExact(cell.point().x(), candidateX),
                            Math.subtractExact(cell.point().z(), candidateZ));
                    long pathSquared = Math.min(
                            minimumSquaredBySlice[parentOffset + cellIndex], currentSquared);
                    minimumSquaredBySlice[selectedOffset + cellIndex] = pathSquared;
                    if (pathSquared > COVERAGE_RADIUS_SQUARED) {
                        retainedBits |= 1L << low;
                        int pathDistance = ceilDistance(pathSquared);
                        int pointX = cell.point().x();
                        int pointZ = cell.point().z();
                        // Applies the same x-then-z tie order as POINT_ORDER. farthestCell < 0
                        // accepts the first uncovered cell.
                        if (pathDistance > farthest
                                || pathDistance == farthest && (
                                farthestCell < 0 || pointX < farthestX
                                        || pointX == farthestX
                                        && pointZ < farthestZ)) {
                            farthest = pathDistance;
                            farthestCell = cellIndex;
                            farthestX = pointX;
                            farthestZ = pointZ;
                        }
                    }
                }
                newUncoveredCount = Math.addExact(
                        newUncoveredCount, Long.bitCount(retainedBits));
                uncoveredWordsBySlice[selectedWordOffset + word] = retainedBits;
            }
            // The bitmap population must equal the cached count from the dense pass, otherwise the
            // cached depth-5 state is inconsistent.
            if (uncoveredTotal != cachedUncoveredCount
                    || farthestCell < 0 && newUncoveredCount != 0) {
                throw new IllegalStateException(
                        "C3 fine cached D5 uncovered count contradicted its exact bitmap");
            }
            maximumDistanceBySlice[prefixDepth - 1] = farthest;
            farthestCellBySlice[prefixDepth - 1] = farthestCell;
            // With no uncovered cell left, no witness is kept and its coordinates are zeroed.
            int witness = newUncoveredCount == 0 ? -1 : farthestCell;
            int retentionX = witness < 0 ? 0 : farthestX;
            int retentionZ = witness < 0 ? 0 : farthestZ;
            queryScratchPrefixDepth = prefixDepth;
            queryScratchPrefixRevision = prefixRevision;
            completionWitnessCell = witness;
            completionWitnessX = retentionX;
            completionWitnessZ = retentionZ;
            completionPrefixDepth = prefixDepth;
            completionPrefixRevision = prefixRevision;
        }

        /**
         * Records the farthest cell of the prefix slice as the completion witness when the
         * slice leaves cells uncovered.
         */
        private void publishCompletionPrefix(List<UsableCell> cells, int prefixDepth,
                long prefixRevision, FineCspWorkCharger charger) {
            Objects.requireNonNull(cells, "C3 fine coverage completion cells");
            Objects.requireNonNull(charger, "C3 fine coverage completion-prefix work authority");
            if (prefixDepth < 1 || prefixDepth >= depthCount || prefixRevision < 1L
                    || publishedDepth < prefixDepth || cells.size() != cellCount) {
                throw new IllegalStateException(
                        "C3 fine coverage completion prefix escaped its prepared slice");
            }
            charger.reserve(1L, "coverage_completion_witness_prepare");
            int witnessCell = -1;
            int witnessX = 0;
            int witnessZ = 0;
            // A witness is recorded only when the prefix leaves some cell beyond 1500 blocks.
            // Otherwise -1 means any candidate completes coverage.
            if (maximumDistanceBySlice[prefixDepth - 1] > 1500) {
                witnessCell = farthestCellBySlice[prefixDepth - 1];
                if (witnessCell < 0 || witnessCell >= cellCount) {
                    throw new IllegalStateException(
                            "C3 fine coverage completion witness escaped its prepared slice");
                }
                RegionalSettlementPlan.Point point = cells.get(witnessCell).point();
                witnessX = point.x();
                witnessZ = point.z();
            }
            completionWitnessCell = witnessCell;
            completionWitnessX = witnessX;
            completionWitnessZ = witnessZ;
            completionPrefixDepth = prefixDepth;
            completionPrefixRevision = prefixRevision;
        }

        private void invalidateCompletionPrefixBeforeUpdate(int requestedPrefixDepth,
                int updateFrom) {
            if (requestedPrefixDepth < 1 || requestedPrefixDepth > depthCount
                    || updateFrom < 0 || updateFrom > requestedPrefixDepth) {
                throw new IllegalArgumentException(
                        "C3 fine coverage update escaped its prefix authority");
            }
            // Clears the completion record only when this update rewrites a slice it depends on.
            // For example, a record at depth 4 is cleared by an update from 2 up to 5, but not by
            // one starting at 4.
            if (completionPrefixRevision != 0L
                    && requestedPrefixDepth >= completionPrefixDepth
                    && updateFrom < completionPrefixDepth) {
                completionPrefixRevision = 0L;
                completionPrefixDepth = 0;
            }
        }

        private void invalidateCachedUncoveredBeforeUpdate(int updateFrom) {
            if (updateFrom < 0 || updateFrom > depthCount) {
                throw new IllegalArgumentException(
                        "C3 fine uncovered-count update escaped its prefix authority");
            }
            // The cached count describes slice cachedUncoveredPrefixDepth-1, so any update
            // starting below that depth invalidates it.
            if (cachedUncoveredPrefixDepth > updateFrom) {
                cachedUncoveredPrefixDepth = 0;
                cachedUncoveredCount = 0;
            }
        }

        /** Publishes the rejected D5 sibling path without aliasing returned query snapshots. */
        int[] publishFailureCandidates(int[] previousFailure, int failureLength,
                long prefixRevision, int completingCandidate, FineCspWorkCharger charger) {
            Objects.requireNonNull(charger, "C3 fine coverage failure work authority");
            // The previous failure array must not be the live query scratch. Otherwise the swap
            // below would hand the caller the array that later queries overwrite.
            if (previousFailure == null || previousFailure == queryCandidateByDecision
                    || previousFailure.length != depthCount
                    || failureLength < 2 || failureLength > depthCount
                    || prefixRevision < 1L || completingCandidate < 0) {
                throw new IllegalStateException(
                        "C3 fine coverage failure escaped its active target");
            }
            int parentDepth = failureLength - 1;
            if (!completionPrefixMatches(parentDepth, prefixRevision)) {
                throw new IllegalStateException(
                        "C3 fine coverage failure escaped its prepared prefix");
            }
            // A sibling failure under the same failed parent only overwrites the final entry in
            // place. The parent prefix stored in that array is unchanged.
            if (failurePrefixRevision == prefixRevision
                    && failurePrefixDepth == parentDepth) {
                charger.reserve(1L, "coverage_failure_snapshot_publish");
                previousFailure[parentDepth] = completingCandidate;
                return previousFailure;
            }
            if (queryScratchPrefixRevision != prefixRevision
                    || queryScratchPrefixDepth != parentDepth) {
                if (publishedDepth < parentDepth) {
                    throw new IllegalStateException(
                            "C3 fine sparse coverage failure lost its query snapshot");
                }
                // Rebuilding the snapshot from candidateByDecision is only valid while the dense
                // slices reach the parent depth.
                charger.reserve(parentDepth, "coverage_failure_snapshot_rebuild");
                queryScratchPrefixRevision = 0L;
                queryScratchPrefixDepth = 0;
                System.arraycopy(candidateByDecision, 0, queryCandidateByDecision, 0, parentDepth);
                queryScratchPrefixDepth = parentDepth;
                queryScratchPrefixRevision = prefixRevision;
            }
            charger.reserve(1L, "coverage_failure_snapshot_publish");
            queryCandidateByDecision[parentDepth] = completingCandidate;
            int[] returned = queryCandidateByDecision;
            int authorityDepth = failurePrefixDepth;
            long authorityRevision = failurePrefixRevision;
            // Swaps buffers: the filled scratch array becomes the returned failure snapshot, and
            // the caller's previous failure array becomes the new query scratch. The scratch
            // revision and depth are set to the old failure authority because that array still
            // holds the old failure's prefix.
            queryCandidateByDecision = previousFailure;
            queryScratchPrefixRevision = 0L;
            queryScratchPrefixDepth = authorityDepth;
            queryScratchPrefixRevision = authorityRevision;
            failurePrefixDepth = parentDepth;
            failurePrefixRevision = prefixRevision;
            return returned;
        }

        /**
         * Only revision tags are cleared. Slice data and publishedDepth are kept for later dense
         * updates.
         */
        void resetRevisions() {
            completionPrefixRevision = 0L;
            completionPrefixDepth = 0;
            queryScratchPrefixRevision = 0L;
            queryScratchPrefixDepth = 0;
            failurePrefixRevision = 0L;
            failurePrefixDepth = 0;
        }

        static boolean completesCoverageSlice(List<UsableCell> cells, long[] minimumSquaredByCell,
                int offset, int cellCount, int maximumDistanceBlocks, int witnessCell,
                LocalPlaceEnvelope envelope, int candidateX, int candidateZ,
                FineCspWorkCharger charger) {
            validateCoverageSlice(cells, minimumSquaredByCell, offset, cellCount, witnessCell,
                    envelope, charger);
            charger.reserve(1L, "coverage_completion_witness");
            // At most 1500 blocks everywhere means the prefix already covers all cells, so no
            // probe is charged.
            if (maximumDistanceBlocks <= 1500) {
                return true;
            }
            charger.reserve(1L, "coverage_completion_probe");
            UsableCell witness = cells.get(witnessCell);
            return completesAfterWitnessProbe(cells, minimumSquaredByCell, offset, cellCount,
                    witnessCell, witness.point().x(), witness.point().z(), envelope,
                    candidateX, candidateZ, charger);
        }

        /** Probes the prepared witness, if there is one, against the candidate. */
        static boolean completesPreparedCoverageSlice(List<UsableCell> cells,
                long[] minimumSquaredByCell, int offset, int cellCount, int witnessCell,
                int witnessX, int witnessZ, LocalPlaceEnvelope envelope,
                int candidateX, int candidateZ, FineCspWorkCharger charger) {
            validateCoverageAuthority(cells, minimumSquaredByCell, offset, cellCount, envelope,
                    charger);
            if (witnessCell < -1 || witnessCell >= cells.size()) {
                throw new IllegalArgumentException(
                        "C3 fine prepared coverage witness escaped its authority");
            }
            // A witness of -1 means the prepared prefix already covers every cell.
            if (witnessCell < 0) return true;
            charger.reserve(1L, "coverage_completion_probe");
            return completesAfterWitnessProbe(cells, minimumSquaredByCell, offset, cellCount,
                    witnessCell, witnessX, witnessZ, envelope, candidateX, candidateZ, charger);
        }

    }
}

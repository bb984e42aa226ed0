package de.quavero.settlements.runtime.worldgen.v3.network;
import java.util.Arrays;
import java.util.Objects;

public final class DynamicRegionalPlanner {

    @FunctionalInterface
    interface FinePrimaryGroupCandidateSink {
        void accept(int candidate);
    }

    @FunctionalInterface
    interface FineCspWorkCharger {
        void reserve(long units, String phase);
    }

    /**
     * Lazily orders one ordinal's supported candidates by squared distance to the coarse anchor
     * and groups candidates with equal distance. Each supported row contributes two streams
     * walking away from the anchor's z, and a min-heap over the stream heads yields the next
     * nearest candidate. Groups are materialized on demand and kept.
     */
    static final class FinePrimaryDistanceDirectory implements FinePrimaryGroupCandidateSink {
        private final C3LocalPlaceCatalog.FineCandidateAuthority authority;
        private final int ordinal;
        private final RegionalSettlementPlan.Point coarseAnchor;
        private final int[] cachedCandidates;
        private final int[] groupEnds;
        private final int[] frontierCandidates;
        private final int[] frontierRowDirections;
        private final long[] frontierCoarseSquared;
        private final long[] retainedComponentPublishedGroups;
        private final long[] retainedComponentGroups;
        private FineReachabilityLabelMemo componentPositionMemo;
        private int componentPositionGeneration;
        private int componentPositionRequiredLabel = -1;
        private int componentPositionEpoch;
        private int cachedSize;
        private int publishedSize;
        private int groupCount;
        private int frontierSize;
        private boolean initializing = true;
        private boolean terminallyFailed;
        private int[] loadDestination;
        private int loadOffset;
        private int loadRetained;

        private FinePrimaryDistanceDirectory(
            C3LocalPlaceCatalog.FineCandidateAuthority authority,
            int ordinal,
            RegionalSettlementPlan.Point coarseAnchor,
            int capacity,
            int maximumStream,
            boolean prepareComponentCache,
            FineNonTraderWorkBudget work
        ) {
            this.authority = authority;
            this.ordinal = ordinal;
            this.coarseAnchor = coarseAnchor;
            this.cachedCandidates = new int[capacity];
            this.groupEnds = new int[capacity];
            this.frontierCandidates = new int[maximumStream];
            this.frontierRowDirections = new int[maximumStream];
            this.frontierCoarseSquared = new long[maximumStream];
            if (prepareComponentCache) {
                // One bit per group, in ceil(capacity / 64) words; capacity 100 gives (100 + 63)
                // >>> 6 = 2. The work is recorded before the arrays are allocated.
                int bitmapWords = Math.toIntExact((Math.addExact(capacity, 63L)) >>> 6);
                work.recordCspWork(Math.addExact(bitmapWords, Math.multiplyExact(2L, capacity)), "directory_component_view_allocation");
                this.retainedComponentPublishedGroups = new long[bitmapWords];
                this.retainedComponentGroups = new long[capacity];
            } else {
                this.retainedComponentPublishedGroups = null;
                this.retainedComponentGroups = null;
            }
            try {
                initializeRows(work);
                initializing = false;
            } catch (RuntimeException initializationFailure) {
                clearAfterInitializationFailure();
                throw initializationFailure;
            }
        }

        private void initializeRows(FineNonTraderWorkBudget work) {
            final Runnable recordProbe = work::recordCursorProbe;
            for (
                int row = authority.nextSupportedRow(ordinal, 0);
                row >= 0;
                row = authority.nextSupportedRow(ordinal, row + 1)
            ) {
                work.recordRowInitialization();
                // anchorIndex is the first candidate at or after the anchor's z. Seeding the
                // leftward stream at anchorIndex - 1 and the rightward stream at anchorIndex
                // starts them on opposite sides of the anchor, so each row is walked outward in
                // both directions.
                int anchorIndex = authority.firstCandidateAtOrAfterZ(row, coarseAnchor.z(), recordProbe);
                appendFirst(row, 0, anchorIndex - 1, work);
                appendFirst(row, 1, anchorIndex, work);
            }
            // Bottom-up heapify from the last parent; with 5 entries it sifts index 1, then index
            // 0.
            for (int index = frontierSize / 2 - 1; index >= 0; index--) {
                siftDown(index, work);
            }
        }

        private boolean ensureGroup(int requestedGroup, FineNonTraderWorkBudget work) {
            if (terminallyFailed) {
                throw new IllegalStateException("C3 fine primary-distance directory previously failed terminally");
            }
            // Only a materialized group or exactly the next one may be requested; each call
            // extends the directory by at most one group.
            if (requestedGroup < 0 || requestedGroup > groupCount) {
                throw new IllegalArgumentException("C3 fine primary-distance groups must be consumed monotonically");
            }
            if (requestedGroup < groupCount) {
                return true;
            }
            if (frontierSize == 0) {
                return false;
            }
            try {
                extendOneGroup(work);
                return true;
            } catch (RuntimeException traversalFailure) {
                // A failure during extension can leave the heap partly advanced and candidates
                // cached beyond publishedSize. The directory is therefore marked failed and
                // refuses every later request.
                terminallyFailed = true;
                throw traversalFailure;
            }
        }

        private void extendOneGroup(FineNonTraderWorkBudget work) {
            work.recordDirectoryExtension();
            // A group is every candidate sharing the root's squared distance; callers guarantee
            // the frontier is non-empty. Popping stops at the first larger distance or when the
            // heap empties.
            long group = frontierCoarseSquared[0];
            do {
                int rootCandidate = frontierCandidates[0];
                if (cachedSize >= cachedCandidates.length) {
                    throw new IllegalStateException("C3 fine primary-distance prefix exceeded its support authority");
                }
                cachedCandidates[cachedSize++] = rootCandidate;
                advanceRoot(rootCandidate, work);
            } while (frontierSize > 0 && frontierCoarseSquared[0] == group);
            // publishedSize moves only after the whole group is appended, so a failure mid-group
            // never exposes a partial group through candidate().
            publishedSize = cachedSize;
            groupEnds[groupCount++] = publishedSize;
        }

        private int extendOneGroupWithFreshTail(FineNonTraderWorkBudget work) {
            work.recordDirectoryExtension();
            long group = frontierCoarseSquared[0];
            int lastCandidate;
            do {
                int rootCandidate = frontierCandidates[0];
                if (cachedSize >= cachedCandidates.length) {
                    throw new IllegalStateException("C3 fine primary-distance prefix exceeded its support authority");
                }
                cachedCandidates[cachedSize++] = rootCandidate;
                advanceRoot(rootCandidate, work);
                lastCandidate = rootCandidate;
            } while (frontierSize > 0 && frontierCoarseSquared[0] == group);
            publishedSize = cachedSize;
            groupEnds[groupCount++] = publishedSize;
            return lastCandidate;
        }

        private void appendFirst(int row, int direction, int seedIndex, FineNonTraderWorkBudget work) {
            int candidate = supportedCandidate(row, direction, seedIndex, work);
            if (candidate < 0) {
                return;
            }
            work.recordStreamInsertion();
            // The row sits in the upper bits, the scan direction in the lowest bit.
            setFrontierEntry(frontierSize++, candidate, (row << 1) | direction);
        }

        private void advanceRoot(int previousCandidate, FineNonTraderWorkBudget work) {
            int rowDirection = frontierRowDirections[0];
            int row = rowDirection >>> 1;
            int leftDirection = rowDirection & 1;
            // Each step moves past the candidate just emitted, in the stream's own direction, so
            // one stream never emits the same candidate twice.
            int nextSeed = leftDirection == 0 ? previousCandidate - 1 : previousCandidate + 1;
            int replacement = supportedCandidate(row, leftDirection, nextSeed, work);
            if (replacement >= 0) {
                setFrontierEntry(0, replacement, rowDirection);
            } else {
                // When a stream runs dry, the last heap entry moves into the root before sifting.
                // If the dry stream was the only entry, the heap is left empty.
                frontierSize--;
                if (frontierSize == 0) {
                    return;
                }
                copyFrontierEntry(frontierSize, 0);
            }
            siftDown(0, work);
        }

        private int supportedCandidate(int row, int direction, int seedIndex, FineNonTraderWorkBudget work) {
            work.recordCursorProbe();
            int candidate = direction == 0
                ? authority.previousSupportedCandidateInRow(ordinal, row, seedIndex)
                : authority.nextSupportedCandidateInRow(ordinal, row, seedIndex);
            if (candidate >= 0) {
                work.recordCandidatePromotion();
            }
            return candidate;
        }

        private void setFrontierEntry(int index, int candidate, int rowDirection) {
            frontierCandidates[index] = candidate;
            frontierRowDirections[index] = rowDirection;
            frontierCoarseSquared[index] = squaredDistance(authority.x(candidate), authority.z(candidate), coarseAnchor);
        }

        private void siftDown(int index, FineNonTraderWorkBudget work) {
            while (true) {
                int left = index * 2 + 1;
                if (left >= frontierSize) {
                    return;
                }
                int best = left;
                int right = left + 1;
                if (right < frontierSize && compareFrontier(right, left, work) < 0) {
                    best = right;
                }
                if (compareFrontier(best, index, work) >= 0) {
                    return;
                }
                swapFrontier(best, index);
                index = best;
            }
        }

        private int compareFrontier(int left, int right, FineNonTraderWorkBudget work) {
            work.recordStaticHeapComparison();
            int distance = Long.compare(frontierCoarseSquared[left], frontierCoarseSquared[right]);
            // Equal distances fall back to the candidate id, giving a total order, so pop order
            // and group contents are deterministic.
            return distance != 0 ? distance : Integer.compare(frontierCandidates[left], frontierCandidates[right]);
        }

        private void swapFrontier(int left, int right) {
            int candidate = frontierCandidates[left];
            frontierCandidates[left] = frontierCandidates[right];
            frontierCandidates[right] = candidate;
            int rowDirection = frontierRowDirections[left];
            frontierRowDirections[left] = frontierRowDirections[right];
            frontierRowDirections[right] = rowDirection;
            long distance = frontierCoarseSquared[left];
            frontierCoarseSquared[left] = frontierCoarseSquared[right];
            frontierCoarseSquared[right] = distance;
        }

        private void copyFrontierEntry(int source, int target) {
            frontierCandidates[target] = frontierCandidates[source];
            frontierRowDirections[target] = frontierRowDirections[source];
            frontierCoarseSquared[target] = frontierCoarseSquared[source];
        }

        int groupStart(int group) {
            if (group < 0 || group >= groupCount) {
                throw new IllegalArgumentException("C3 fine primary-distance group is not materialized");
            }
            return group == 0 ? 0 : groupEnds[group - 1];
        }

        int groupEnd(int group) {
            if (group < 0 || group >= groupCount) {
                throw new IllegalArgumentException("C3 fine primary-distance group is not materialized");
            }
            return groupEnds[group];
        }

        int candidate(int index) {
            if (index < 0 || index >= publishedSize) {
                throw new IllegalArgumentException("C3 fine primary-distance candidate is not materialized");
            }
            return cachedCandidates[index];
        }

        int loadGroup(int group, int[] destination, int offset, int limit, FineNonTraderWorkBudget work) {
            return loadGroup(group, destination, offset, limit, work, null, 0, -1);
        }

        int loadGroup(
            int group,
            int[] destination,
            int offset,
            int limit,
            FineNonTraderWorkBudget work,
            FineReachabilityLabelMemo memo,
            int generation,
            int requiredLabel
        ) {
            int size = groupSize(group, work);
            // A negative size means no further group exists, and nothing is written.
            if (size < 0) {
                return -1;
            }
            if (size > limit) {
                throw new IllegalArgumentException("C3 fine primary shell exceeds its CSP frame authority");
            }
            // A non-null destination means a load is already running, for example because a sink
            // re-entered loadGroup. The load state lives in fields and cannot serve two loads at
            // once.
            if (loadDestination != null) {
                throw new IllegalStateException("C3 fine primary-group loads overlapped");
            }
            loadDestination = Objects.requireNonNull(destination, "C3 fine primary-group destination");
            loadOffset = offset;
            loadRetained = 0;
            try {
                // The directory passes itself as the sink, so candidates land in
                // destination[offset, offset + retained). The limit check above caps how many can
                // arrive.
                int retained = visitGroup(group, work, memo, generation, requiredLabel, this);
                // The number of sink calls must equal the returned count and stay within the group
                // size.
                if (retained != loadRetained || retained > size) {
                    throw new IllegalStateException("invalid C3 fine primary-group visit");
                }
                return retained;
            } finally {
                loadDestination = null;
                loadOffset = 0;
                loadRetained = 0;
            }
        }

        @Override
        public void accept(int candidate) {
            if (loadDestination == null) {
                throw new IllegalStateException("C3 fine primary-group load is not active");
            }
            // Writes are bounded only by the array itself. loadGroup rejects groups larger than
            // limit, so writes stop before offset + limit.
            loadDestination[loadOffset + loadRetained++] = candidate;
        }

        int visitGroup(
            int requestedGroup,
            FineNonTraderWorkBudget work,
            FineReachabilityLabelMemo memo,
            int generation,
            int requiredLabel,
            FinePrimaryGroupCandidateSink sink
        ) {
            Objects.requireNonNull(work, "C3 fine primary-group visit work");
            Objects.requireNonNull(sink, "C3 fine primary-group candidate sink");
            if (!ensureGroup(requestedGroup, work)) {
                return -1;
            }
            int start = groupStart(requestedGroup);
            int end = groupEnd(requestedGroup);
            int size = end - start;
            int retained = 0;
            // The cached view applies only when a label is requested, the cache was allocated at
            // construction and the memo is prepared for this generation. Otherwise every candidate
            // is checked against the memo, or all are passed on when memo is null.
            if (memo != null && requiredLabel >= 0 && retainedComponentPublishedGroups != null && memo.preparedGeneration() == generation) {
                prepareComponentPositionKey(memo, generation, requiredLabel, work);
                long groupView = retainedComponentGroups[start];
                // A cached view is trusted only when its header carries the current epoch and the
                // group's published bit is set. Otherwise the group is classified now and its view
                // rewritten.
                if ((int) (groupView >>> 32) != componentPositionEpoch
                    || (retainedComponentPublishedGroups[requestedGroup >>> 6] & (1L << (requestedGroup & 63))) == 0L) {
                    return classifyComponentGroupAndVisit(
                        requestedGroup,
                        start,
                        end,
                        sink,
                        memo,
                        generation,
                        requiredLabel,
                        work
                    );
                }
                int cachedCount = (int) groupView;
                // A count of 0 means the group was classified and nothing survived, so the sink is
                // not called.
                if (cachedCount == 0) {
                    return 0;
                }
                return visitRetainedComponentCandidates(start, end, cachedCount, sink, work);
            } else {
                for (int order = start; order < end; order++) {
                    work.recordDirectoryCacheRead();
                    int candidate = candidate(order);
                    if (memo == null || memo.retainsComponentOrUnknown(generation, ordinal, candidate, requiredLabel)) {
                        sink.accept(candidate);
                        retained++;
                    }
                }
            }
            return retained;
        }

        private long prepareGroupForProductionVisitAndReplay(
            int requestedGroup,
            int maximumSize,
            FineNonTraderWorkBudget work,
            FineGeometryEmptyGroupMemo memo,
            int generation,
            FineCspArena arena,
            int[] destination,
            int frameOffset,
            FineCspWorkCharger charger
        ) {
            if (terminallyFailed) {
                throw new IllegalStateException("C3 fine primary-distance directory previously failed terminally");
            }
            if (requestedGroup < 0 || requestedGroup > groupCount) {
                throw new IllegalArgumentException("C3 fine primary-distance groups must be consumed monotonically");
            }

            int lastCandidate = -1;
            // For an already-published group only the size is validated and the memo may replay
            // it. The directory's state does not change.
            if (requestedGroup < groupCount) {
                int size = groupEnds[requestedGroup] - (requestedGroup == 0 ? 0 : groupEnds[requestedGroup - 1]);
                if (size < 1) {
                    throw new IllegalStateException("C3 fine primary-distance group escaped its positive authority");
                }
                if (size > maximumSize) {
                    throw new IllegalStateException("C3 fine primary shell exceeds its proven row bound");
                }
                if (memo != null
                    && memo.replayPublishedProductionGroup(
                        generation,
                        requestedGroup,
                        arena,
                        destination,
                        frameOffset,
                        charger
                    )) {
                    // -2L reports that the memo replayed the group, so no size or tail is
                    // returned.
                    return -2L;
                }
                // Already-published groups report tail -1, which makes the high half all ones and
                // the long negative even with a positive size; size 3 gives 0xFFFF_FFFF_0000_0003.
                // Callers must read the size from the low int, not from the sign of the long.
                return ((long) lastCandidate << 32) | (size & 0xFFFF_FFFFL);
            }
            if (frontierSize == 0) {
                // An empty frontier means every row stream is exhausted and no further group
                // exists.
                return -1L;
            }
            try {
                lastCandidate = extendOneGroupWithFreshTail(work);
            } catch (RuntimeException traversalFailure) {
                terminallyFailed = true;
                throw traversalFailure;
            }
            int size = groupEnds[requestedGroup] - (requestedGroup == 0 ? 0 : groupEnds[requestedGroup - 1]);
            if (size < 1) {
                throw new IllegalStateException("C3 fine primary-distance group escaped its positive authority");
            }
            if (size > maximumSize) {
                throw new IllegalStateException("C3 fine primary shell exceeds its proven row bound");
            }
            // The high half is the group's last candidate and the low half its size; candidate 7
            // with size 3 packs to 0x0000_0007_0000_0003. The results -1L (no further group) and
            // -2L (replayed) both read back as negative sizes.
            return ((long) lastCandidate << 32) | (size & 0xFFFF_FFFFL);
        }

        private long prepareGroupForProductionVisit(int requestedGroup, FineNonTraderWorkBudget work) {
            if (terminallyFailed) {
                throw new IllegalStateException("C3 fine primary-distance directory previously failed terminally");
            }
            if (requestedGroup < 0 || requestedGroup > groupCount) {
                throw new IllegalArgumentException(
                    "C3 fine primary-distance groups must be consumed monotonically"
                );
            }
            int lastCandidate = -1;
            // Unlike the replay variant, this path applies no maximum-size bound.
            if (requestedGroup == groupCount) {
                if (frontierSize == 0) {
                    return -1L;
                }
                try {
                    lastCandidate = extendOneGroupWithFreshTail(work);
                } catch (RuntimeException traversalFailure) {
                    terminallyFailed = true;
                    throw traversalFailure;
                }
            }
            int size = groupEnds[requestedGroup]
                - (requestedGroup == 0 ? 0 : groupEnds[requestedGroup - 1]);
            if (size < 1) {
                throw new IllegalStateException(
                    "C3 fine primary-distance group escaped its positive authority"
                );
            }
            return ((long) lastCandidate << 32) | (size & 0xFFFF_FFFFL);
        }

        private int visitPreparedProductionGroup(
            int requestedGroup,
            int size,
            int lastCandidate,
            FineNonTraderWorkBudget work,
            FineReachabilityLabelMemo memo,
            int generation,
            int requiredLabel,
            FinePrimaryGroupCandidateSink sink
        ) {
            if (memo != null) {
                return visitPreparedComponentProductionGroup(
                    requestedGroup,
                    size,
                    work,
                    memo,
                    generation,
                    requiredLabel,
                    sink
                );
            }
            // A negative tail marks a group published before preparation. A non-negative tail
            // marks a group extended during preparation.
            if (lastCandidate < 0) {
                return visitPreparedPublishedRawProductionGroup(
                    requestedGroup,
                    size,
                    work,
                    sink
                );
            }
            return visitFreshProductionGroup(requestedGroup, size, lastCandidate, work, sink);
        }

        private int visitFreshProductionGroup(
            int requestedGroup,
            int size,
            int lastCandidate,
            FineNonTraderWorkBudget work,
            FinePrimaryGroupCandidateSink sink
        ) {
            Objects.requireNonNull(work, "C3 fine primary-group visit work");
            Objects.requireNonNull(sink, "C3 fine primary-group candidate sink");
            int groupEnd = groupEnds[requestedGroup];
            int start = groupEnd - size;
            // The final candidate is not read from the cache. It is the tail returned by
            // preparation, which is the last cached entry of the freshly extended group.
            for (int order = start; order < groupEnd - 1; order++) {
                work.recordFreshRawDirectoryCacheRead();
                sink.accept(candidate(order));
            }
            sink.accept(lastCandidate);
            return size;
        }

        private int visitPreparedPublishedRawProductionGroup(
            int requestedGroup,
            int size,
            FineNonTraderWorkBudget work,
            FinePrimaryGroupCandidateSink sink
        ) {
            Objects.requireNonNull(work, "C3 fine primary-group visit work");
            Objects.requireNonNull(sink, "C3 fine primary-group candidate sink");
            int groupEnd = groupEnds[requestedGroup];
            int start = groupEnd - size;
            int retained = 0;
            for (int order = start; order < groupEnd; order++) {
                work.recordPublishedRawDirectoryCacheRead();
                sink.accept(candidate(order));
                retained++;
            }
            return retained;
        }

        private int visitPreparedComponentProductionGroup(
            int requestedGroup,
            int size,
            FineNonTraderWorkBudget work,
            FineReachabilityLabelMemo memo,
            int generation,
            int requiredLabel,
            FinePrimaryGroupCandidateSink sink
        ) {
            Objects.requireNonNull(work, "C3 fine primary-group visit work");
            Objects.requireNonNull(sink, "C3 fine primary-group candidate sink");
            int end = groupEnds[requestedGroup];
            int start = end - size;
            int length = end - start;
            int retained = 0;
            // memo is non-null here, and the same cached-view rules as in visitGroup apply.
            if (requiredLabel >= 0 && retainedComponentPublishedGroups != null && memo.preparedGeneration() == generation) {
                prepareComponentPositionKey(memo, generation, requiredLabel, work);
                long groupView = retainedComponentGroups[start];
                if ((int) (groupView >>> 32) != componentPositionEpoch
                    || (retainedComponentPublishedGroups[requestedGroup >>> 6] & (1L << (requestedGroup & 63))) == 0L) {
                    return classifyComponentGroupAndVisit(
                        requestedGroup,
                        start,
                        end,
                        sink,
                        memo,
                        generation,
                        requiredLabel,
                        work
                    );
                }
                int cachedCount = (int) groupView;
                if (cachedCount == 0) {
                    return 0;
                }
                return visitRetainedComponentProductionCandidates(
                    start,
                    end,
                    cachedCount,
                    sink,
                    work
                );
            }
            for (int order = start; order < end; order++) {
                work.recordComponentDenseDirectoryCacheRead();
                int candidate = candidate(order);
                if (memo.retainsComponentOrUnknown(generation, ordinal, candidate, requiredLabel)) {
                    sink.accept(candidate);
                    retained++;
                }
            }
            return retained;
        }

        long prepareGroupForProductionVisitForTest(
            int requestedGroup,
            FineNonTraderWorkBudget work
        ) {
            return prepareGroupForProductionVisit(requestedGroup, work);
        }

        static long prepareGroupForProductionVisitAndReplayForTest(
            FinePrimaryDistanceDirectory directory,
            int requestedGroup,
            int maximumSize,
            FineNonTraderWorkBudget work,
            FineGeometryEmptyGroupMemo memo,
            int generation,
            FineCspArena arena,
            int[] destination,
            int frameOffset,
            FineCspWorkCharger charger
        ) {
            return directory.prepareGroupForProductionVisitAndReplay(
                requestedGroup,
                maximumSize,
                work,
                memo,
                generation,
                arena,
                destination,
                frameOffset,
                charger
            );
        }

        int visitPreparedProductionGroupForTest(
            int requestedGroup,
            long prepared,
            FineNonTraderWorkBudget work,
            FineReachabilityLabelMemo memo,
            int generation,
            int requiredLabel,
            FinePrimaryGroupCandidateSink sink
        ) {
            // The low int is the size; it is negative for both -1L and -2L. The arithmetic shift
            // restores a tail of -1 for published groups.
            int size = (int) prepared;
            if (size < 0) {
                return -1;
            }
            return visitPreparedProductionGroup(
                requestedGroup,
                size,
                (int) (prepared >> 32),
                work,
                memo,
                generation,
                requiredLabel,
                sink
            );
        }

        private void prepareComponentPositionKey(
            FineReachabilityLabelMemo memo,
            int generation,
            int requiredLabel,
            FineNonTraderWorkBudget work
        ) {
            if (componentPositionMemo == memo
                && componentPositionGeneration == generation
                && componentPositionRequiredLabel == requiredLabel) {
                return;
            }
            // Bumping the epoch invalidates every cached view at once without touching the array.
            // Before the counter could wrap, the array is zeroed and numbering restarts at 1.
            // Stale headers then read epoch 0, which is never current, because the first key
            // change always moves the epoch off its initial 0.
            if (componentPositionEpoch == Integer.MAX_VALUE) {
                work.recordCspWork(retainedComponentGroups.length, "directory_component_view_epoch_clear");
                Arrays.fill(retainedComponentGroups, 0L);
                componentPositionEpoch = 1;
            } else {
                componentPositionEpoch++;
            }
            this.componentPositionMemo = memo;
            this.componentPositionGeneration = generation;
            this.componentPositionRequiredLabel = requiredLabel;
        }

        // The group's first slot holds the epoch (upper 32 bits) and the retained count;
        // the following slots pack up to three retained candidates + 1 in 21-bit fields.
        private int classifyComponentGroupAndVisit(
            int requestedGroup,
            int start,
            int end,
            FinePrimaryGroupCandidateSink sink,
            FineReachabilityLabelMemo memo,
            int generation,
            int requiredLabel,
            FineNonTraderWorkBudget work
        ) {
            // A group of n >= 2 candidates needs one header slot plus ceil(n / 3) packed words,
            // which never exceeds n (n = 4 needs 1 + 2 = 3). The view therefore stays inside the
            // group's own slots and never overwrites the next group's header. A single candidate
            // leaves room only for the header, so that case stores just the count.
            int size = end - start;
            work.recordDirectoryComponentClassifications(size);
            int retained = 0;
            if (size == 1) {
                int candidate = cachedCandidates[start];
                if (memo.retainsComponentOrUnknown(generation, ordinal, candidate, requiredLabel)) {
                    sink.accept(candidate);
                    retained = 1;
                }
                int wordIndex = requestedGroup >>> 6;
                long bit = 1L << (requestedGroup & 63);
                // Header layout: epoch 2 with 1 retained reads 0x0000_0002_0000_0001.
                retainedComponentGroups[start] = ((long) componentPositionEpoch << 32) | Integer.toUnsignedLong(retained);
                retainedComponentPublishedGroups[wordIndex] |= bit;
                return retained;
            }
            int viewOffset = start + 1;
            int slot = 0;
            long packed = 0L;
            for (int order = start; order < end; order++) {
                int candidate = cachedCandidates[order];
                if (memo.retainsComponentOrUnknown(generation, ordinal, candidate, requiredLabel)) {
                    sink.accept(candidate);
                    // Storing candidate + 1 keeps 0 free to mean "empty field", so a candidate id
                    // must stay below 2^21 - 1. Three 21-bit fields fill 63 bits; candidates 5 and
                    // 9 pack to 6 | (10 << 21).
                    packed |= ((long) candidate + 1L) << (slot * 21);
                    slot++;
                    retained++;
                    if (slot == 3) {
                        retainedComponentGroups[viewOffset++] = packed;
                        packed = 0L;
                        slot = 0;
                    }
                }
            }
            if (slot != 0) {
                retainedComponentGroups[viewOffset] = packed;
            }
            int wordIndex = requestedGroup >>> 6;
            long bit = 1L << (requestedGroup & 63);
            // The header is written only after every candidate has reached the sink. A sink that
            // throws leaves the group unclassified for this epoch, and it is classified again on
            // the next visit.
            retainedComponentGroups[start] = ((long) componentPositionEpoch << 32) | Integer.toUnsignedLong(retained);
            retainedComponentPublishedGroups[wordIndex] |= bit;
            return retained;
        }

    }
}

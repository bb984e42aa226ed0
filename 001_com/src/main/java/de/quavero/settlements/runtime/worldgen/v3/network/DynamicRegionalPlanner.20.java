package de.quavero.settlements.runtime.worldgen.v3.network;

import java.util.Arrays;
import java.util.Objects;

public final class DynamicRegionalPlanner {
    private static final ThreadLocal<RequiredNonTraderFallbackProbe> REQUIRED_NONTRADER_FALLBACK_PROBE
            = new ThreadLocal<>();

    public enum FailureCode {
        DENSITY_CAP_INSUFFICIENT,
        INSUFFICIENT_USABLE_SITE_CANDIDATES,
        TRADER_ENVELOPE_SEPARATION,
        LOCAL_ENVELOPE_CERTIFICATION,
        REGIONAL_GRAPH_DISCONNECTED,
        REGIONAL_ROUTE_BUDGET_EXCEEDED
    }

    /**
     * Receives decoded candidate indexes one at a time.
     */
    @FunctionalInterface
    interface FinePrimaryGroupCandidateSink {
        void accept(int candidateIndex);
    }

    static final class FinePrimaryDistanceDirectory implements FinePrimaryGroupCandidateSink {
        private final int[] cachedCandidates;
        private final int[] frontierCandidates;
        private final int[] frontierRowDirections;
        private final long[] frontierCoarseSquared;
        private final long[] retainedComponentGroups;
        private int cachedSize;
        private int publishedSize;
        private int groupCount;
        private int frontierSize;

        private boolean initializing = true;

        // Each packed entry holds up to three 21-bit candidate indexes, stored off by one.
        private int visitRetainedComponentCandidates(
                int start,
                int end,
                int limit,
                FinePrimaryGroupCandidateSink sink,
                FineNonTraderWorkBudget budget
        ) {
            // A one-element slice reads its candidate straight from cachedCandidates and returns 1
            // whatever the limit. Wider slices skip the entry at start and decode packed entries
            // from start + 1.
            if ((end - start) == 1) {
                budget.recordDirectoryCacheRead();
                sink.accept(cachedCandidates[start]);
                return 1;
            }
            // The limit counts decoded candidates, not packed slots, so it can be at most three
            // times the number of packed entries in the slice. A limit that is not a multiple of
            // three stops partway through an entry. For example, a limit of 4 takes all three
            // fields of the first entry, then only the low field of the second, and returns 4. A
            // limit of zero or less never reaches zero and ends in the exception below.
            int emitted = limit;
            for (int slot = start + 1; slot < end; slot++) {
                // The charge is once per packed entry, so up to three emitted candidates cost a
                // single unit.
                budget.recordDirectoryCacheRead();
                long entry = retainedComponentGroups[slot];
                // Fields are stored as the index plus one, so a zero field decodes to -1. With 21
                // bits, the largest index that can be stored is 2,097,150.
                sink.accept((int) (entry & 0x1fffffL) - 1);
                if (--emitted == 0) {
                    return limit;
                }
                sink.accept((int) ((entry >>> 21) & 0x1fffffL) - 1);
                if (--emitted == 0) {
                    return limit;
                }
                sink.accept((int) ((entry >>> 42) & 0x1fffffL) - 1);
                if (--emitted == 0) {
                    return limit;
                }
            }
            // Reached only when the slice runs out before the limit is spent.
            throw new IllegalStateException("C3 fine component-candidate view escaped its packed group slice");
        }

        private int visitRetainedComponentProductionCandidates(
                int start,
                int end,
                int limit,
                FinePrimaryGroupCandidateSink sink,
                FineNonTraderWorkBudget budget
        ) {
            // Same slice layout and limit rule as visitRetainedComponentCandidates; only the
            // charged phase differs.
            if ((end - start) == 1) {
                budget.recordComponentCachedDirectoryCacheRead();
                sink.accept(cachedCandidates[start]);
                return 1;
            }
            int emitted = limit;
            for (int slot = start + 1; slot < end; slot++) {
                budget.recordComponentCachedDirectoryCacheRead();
                long entry = retainedComponentGroups[slot];
                sink.accept((int) (entry & 0x1fffffL) - 1);
                if (--emitted == 0) {
                    return limit;
                }
                sink.accept((int) ((entry >>> 21) & 0x1fffffL) - 1);
                if (--emitted == 0) {
                    return limit;
                }
                sink.accept((int) ((entry >>> 42) & 0x1fffffL) - 1);
                if (--emitted == 0) {
                    return limit;
                }
            }
            throw new IllegalStateException("C3 fine production component-candidate view escaped its packed group slice");
        }

        /** @return the retained group size, or {@code -1} when the group could not be ensured */
        int groupSize(int groupIndex, FineNonTraderWorkBudget budget) {
            // A group that cannot be ensured yields -1 instead of a size, so callers must test for
            // it before using the result as a length.
            if (!ensureGroup(groupIndex, budget)) {
                return -1;
            }
            return groupEnd(groupIndex) - groupStart(groupIndex);
        }

        int cachedCandidateCount() {
            return publishedSize;
        }

        int cachedGroupCount() {
            return groupCount;
        }

        int liveStreamCount() {
            return frontierSize;
        }

        boolean initialized() {
            return !initializing;
        }

        /**
         * Zeroes the frontier arrays and every size counter. cachedCandidates,
         * retainedComponentGroups and the initializing flag are left as they are.
         */
        private void clearAfterInitializationFailure() {
            Arrays.fill(frontierCandidates, 0);
            Arrays.fill(frontierRowDirections, 0);
            Arrays.fill(frontierCoarseSquared, 0L);
            frontierSize = 0;
            cachedSize = 0;
            publishedSize = 0;
            groupCount = 0;
        }
    }


    /**
     * One reusable set of parallel arrays, held by at most one browser at a time between acquire
     * and release.
     */
    static final class FineRowStreamWorkspace {
        private final int maximumCapacity;

        private int[] candidateIndexes = new int[0];
        private int[] rowDirections = new int[0];
        private long[] coarseSquared = new long[0];
        private int[] nearestEnvelopeDistance = new int[0];
        private long[] stableTie = new long[0];
        private boolean acquired;

        FineRowStreamWorkspace(int maximumCapacity) {
            // Fewer than two slots cannot hold the two half-rays a row stream needs.
            if (maximumCapacity < 2) {
                throw new IllegalArgumentException("C3 fine row-stream workspace bound must hold two half-rays");
            }
            this.maximumCapacity = maximumCapacity;
        }

        private void acquire(
                int requestedCapacity,
                FineNonTraderWorkBudget budget
        ) {
            if (requestedCapacity < 2 || requestedCapacity > maximumCapacity) {
                throw new IllegalArgumentException("C3 fine row-stream workspace escaped its row authority");
            }
            // A second acquire before release throws, so two browsers never share these arrays.
            if (acquired) {
                throw new IllegalStateException("C3 fine row-stream workspace has overlapping browsers");
            }
            Objects.requireNonNull(budget, "C3 fine row-stream allocation work");
            // The budget is charged for the whole new capacity before allocating. A budget failure
            // therefore leaves the arrays and the acquired flag unchanged.
            int targetCapacity = targetCapacity(requestedCapacity);
            if (targetCapacity > candidateIndexes.length) {
                budget.recordWorkspaceAllocation(targetCapacity);
                allocate(targetCapacity);
            }
            // Without growth the arrays keep their previous contents; after growth every array
            // starts zeroed.
            acquired = true;
        }

        private void release() {
            if (!acquired) {
                throw new IllegalStateException("C3 fine row-stream workspace was released without a browser");
            }
            acquired = false;
        }

        private int targetCapacity(int requiredCapacity) {
            if (requiredCapacity <= candidateIndexes.length) {
                return candidateIndexes.length;
            }
            // The first allocation is at least 16 entries, capped at maximumCapacity. Later growth
            // starts from the current length.
            int capacity = candidateIndexes.length == 0
                    ? Math.min(maximumCapacity, Math.max(16, requiredCapacity))
                    : candidateIndexes.length;
            // Each step doubles, but never goes below the request or above maximumCapacity.
            // Acquire already caps requests at maximumCapacity, so the loop ends. For example,
            // length 16 and request 20 give 32; length 32 and request 70 give 70.
            while (capacity < requiredCapacity) {
                capacity = Math.toIntExact(Math.min(
                        maximumCapacity,
                        Math.max(requiredCapacity, Math.multiplyExact((long) capacity, 2L))
                ));
            }
            return capacity;
        }

        private void allocate(int capacity) {
            int[] nextCandidateIndexes = new int[capacity];
            int[] nextRowDirections = new int[capacity];
            long[] nextCoarseSquared = new long[capacity];
            int[] nextNearestEnvelopeDistance = new int[capacity];
            long[] nextStableTie = new long[capacity];
            // Replace all arrays together with fresh ones; old contents are not copied.
            candidateIndexes = nextCandidateIndexes;
            rowDirections = nextRowDirections;
            coarseSquared = nextCoarseSquared;
            nearestEnvelopeDistance = nextNearestEnvelopeDistance;
            stableTie = nextStableTie;
        }

        private int[] candidateIndexes() {
            return candidateIndexes;
        }

        private int[] rowDirections() {
            return rowDirections;
        }

        private long[] coarseSquared() {
            return coarseSquared;
        }

        private int[] nearestEnvelopeDistance() {
            return nearestEnvelopeDistance;
        }

        private long[] stableTie() {
            return stableTie;
        }

        /**
         * Returns the array itself, so callers can compare identities across acquires to tell
         * whether the workspace reallocated.
         */
        Object candidateStorageIdentity() {
            return candidateIndexes;
        }

        Object rowDirectionStorageIdentity() {
            return rowDirections;
        }

        Object coarseStorageIdentity() {
            return coarseSquared;
        }

        Object nearestStorageIdentity() {
            return nearestEnvelopeDistance;
        }

        Object tieStorageIdentity() {
            return stableTie;
        }

        int capacity() {
            return candidateIndexes.length;
        }

        boolean acquired() {
            return acquired;
        }
    }

    /**
     * One running total bounded by maximumWork. The per-kind counters only feed the accessors and
     * the failure message.
     */
    static final class FineNonTraderWorkBudget {
        private final long maximumWork;
        private long work;
        private long rowsInitialized;
        private long candidatesPromoted;
        private long heapComparisons;
        private long directoryExtensions;
        private long staticHeapComparisons;
        private long groupRankingKeys;
        private long groupHeapComparisons;
        private long directoryCacheReads;

        FineNonTraderWorkBudget(long maximumWork) {
            if (maximumWork < 1) {
                throw new IllegalArgumentException("C3 fine nontrader work bound must be positive");
            }
            this.maximumWork = maximumWork;
        }

        /** Charges one heap comparison. */
        void recordHeapComparison() {
            // Counters change only after reserve succeeds, so a failure report shows the counts
            // from before the rejected charge.
            reserve(1, "heap_comparison");
            heapComparisons++;
        }

        void recordStaticHeapComparison() {
            reserve(1, "static_heap_comparison");
            // heapComparisons is the total across all heap kinds. Static and group comparisons
            // therefore count twice: once in their own counter and once here.
            staticHeapComparisons++;
            heapComparisons++;
        }

        void recordGroupHeapComparison() {
            reserve(1, "group_heap_comparison");
            groupHeapComparisons++;
            heapComparisons++;
        }

        void recordDirectoryExtension() {
            reserve(1, "directory_extension");
            directoryExtensions++;
        }

        void recordDirectoryCacheRead() {
            reserve(1, "directory_cache_read");
            directoryCacheReads++;
        }
        // The cache-read variants share one counter but report their own phase.
        void recordFreshRawDirectoryCacheRead() {
            reserve(1, "directory_cache_read_fresh_raw");
            directoryCacheReads++;
        }

        void recordPublishedRawDirectoryCacheRead() {
            reserve(1, "directory_cache_read_published_raw");
            directoryCacheReads++;
        }

        void recordComponentDenseDirectoryCacheRead() {
            reserve(1, "directory_cache_read_component_dense");
            directoryCacheReads++;
        }

        void recordComponentCachedDirectoryCacheRead() {
            reserve(1, "directory_cache_read_component_cached");
            directoryCacheReads++;
        }

        void recordDirectoryComponentClassifications(int classifications) {
            if (classifications < 0) {
                throw new IllegalArgumentException("negative C3 fine component-view classification work");
            }
            // Charges the whole classification pass at once.
            reserve(classifications, "directory_component_view_build");
            // Zero classifications charge nothing and succeed even on an exhausted budget.
            directoryCacheReads = Math.addExact(directoryCacheReads, (long) classifications);
        }

        void recordGroupRankingKey(int envelopeWork) {
            recordGroupRankingKeyEvaluations(envelopeWork);
        }

        void recordGroupRankingKeyEvaluations(int envelopeWork) {
            if (envelopeWork < 0) {
                throw new IllegalArgumentException("C3 fine group ranking key has negative envelope work");
            }
            // A group key costs its envelope work plus one; for example, 5 envelope steps charge
            // 6.
            reserve(Math.addExact(envelopeWork, 1L), "group_key");
            groupRankingKeys++;
        }

        void recordRowInitialization() {
            reserve(1, "row_init");
            rowsInitialized++;
        }

        /** Charges under the row_init phase without counting a row initialization. */
        void recordStreamInsertion() {
            reserve(1, "row_init");
        }

        void recordWorkspaceAllocation(int entries) {
            if (entries < 1) {
                throw new IllegalArgumentException("C3 fine workspace allocation entries must be positive");
            }
            reserve(entries, "workspace_allocation");
        }

        void recordCandidatePromotion() {
            reserve(1, "promotion");
            candidatesPromoted++;
        }

        void recordCursorProbe() {
            reserve(1, "cursor_probe");
        }

        void recordRankingKey(int envelopeWork) {
            recordRankingKeyEvaluations(envelopeWork);
        }

        void recordRankingKeyEvaluations(int envelopeWork) {
            if (envelopeWork < 0) {
                throw new IllegalArgumentException("C3 fine ranking key has negative envelope work");
            }
            // A ranking key costs its envelope work plus two. It is charged under promotion
            // without counting a promotion.
            reserve((long) envelopeWork + 2L, "promotion");
        }

        void recordCspWork(long amount, String phase) {
            if (phase == null || phase.isBlank()) {
                throw new IllegalArgumentException("C3 fine CSP work phase is blank");
            }
            reserve(amount, phase);
        }

        long work() {
            return work;
        }

        long rowsInitialized() {
            return rowsInitialized;
        }

        long candidatesPromoted() {
            return candidatesPromoted;
        }

        long heapComparisons() {
            return heapComparisons;
        }

        long directoryExtensions() {
            return directoryExtensions;
        }

        long staticHeapComparisons() {
            return staticHeapComparisons;
        }

        long groupRankingKeys() {
            return groupRankingKeys;
        }

        long groupHeapComparisons() {
            return groupHeapComparisons;
        }

        long directoryCacheReads() {
            return directoryCacheReads;
        }

        /**
         * After this, any positive charge fails, while zero-amount charges still pass.
         */
        void exhaustForTest() {
            work = maximumWork;
        }

        private void reserve(long amount, String phase) {
            if (amount < 0) {
                throw new IllegalArgumentException("negative C3 fine nontrader work");
            }
            // Written as a headroom test so that work plus amount cannot overflow. As a result,
            // work never exceeds maximumWork.
            if (amount > maximumWork - work) {
                // Saturates at Long.MAX_VALUE; this value is used only in the failure message.
                long projectedWork = amount > Long.MAX_VALUE - work ? Long.MAX_VALUE : work + amount;
                throw new PlanningException(
                        FailureCode.LOCAL_ENVELOPE_CERTIFICATION,
                        -1,
                        "C3_FINE_NONTRADER_PERFORMANCE_BLOCKER:phase=" + phase
                                + ";rank_heap_work=" + projectedWork
                                + ";bound=" + maximumWork
                                + ";rows_initialized=" + rowsInitialized
                                + ";candidates_promoted=" + candidatesPromoted
                                + ";heap_comparisons=" + heapComparisons
                                + ";directory_extensions=" + directoryExtensions
                                + ";static_heap_comparisons=" + staticHeapComparisons
                                + ";group_keys=" + groupRankingKeys
                                + ";group_heap_comparisons=" + groupHeapComparisons
                                + ";directory_cache_reads=" + directoryCacheReads
                );
            }
            work += amount;
        }
    }

    enum RequiredNonTraderFallbackStatus {
        SUCCESS,
        SPATIAL_EXHAUSTED,
        SEARCH_EXHAUSTED,
        WORK_BUDGET_EXHAUSTED,
        MEMORY_BOUND_EXCEEDED
    }

    /**
     * True when no authority is available and the fallback search ended as spatially
     * or search exhausted.
     */
    static boolean completeRequiredNonTraderAuthorityExhausted(
            RequiredNonTraderFallbackStatus status,
            boolean authorityAvailable
    ) {
        Objects.requireNonNull(status, "required nontrader fallback status");
        return !authorityAvailable
                && (status == RequiredNonTraderFallbackStatus.SPATIAL_EXHAUSTED
                || status == RequiredNonTraderFallbackStatus.SEARCH_EXHAUSTED);
    }

    /** Installs one probe for the current thread; fails if one is already active. */
    static RequiredNonTraderFallbackProbe observeRequiredNonTraderFallbackForTest() {
        // At most one probe per thread. Close it before installing another, e.g. with
        // try-with-resources.
        if (REQUIRED_NONTRADER_FALLBACK_PROBE.get() != null) {
            throw new IllegalStateException("required nontrader fallback probe is already active");
        }
        RequiredNonTraderFallbackProbe probe = new RequiredNonTraderFallbackProbe();
        REQUIRED_NONTRADER_FALLBACK_PROBE.set(probe);
        return probe;
    }

    static final class RequiredNonTraderFallbackProbe implements AutoCloseable {
        /**
         * Captured at construction, so the owner is the thread that installed the probe.
         */
        private final Thread owner = Thread.currentThread();
        private long invocations;
        private long states;
        private boolean closed;

        /**
         * Exact arithmetic, so an overflowing count throws ArithmeticException instead of
         * wrapping.
         */
        private void begin() {
            invocations = Math.incrementExact(invocations);
        }

        private void complete(long stateCount) {
            states = Math.addExact(states, stateCount);
        }

        long invocations() {
            return invocations;
        }

        long states() {
            return states;
        }

        @Override
        public void close() {
            // A probe can be closed only once, only on its owner thread, and only while it is
            // still the installed probe.
            if (closed || Thread.currentThread() != owner || REQUIRED_NONTRADER_FALLBACK_PROBE.get() != this) {
                throw new IllegalStateException("invalid required nontrader fallback probe close");
            }
            // Removing the thread-local entry lets this thread install a new probe afterwards.
            REQUIRED_NONTRADER_FALLBACK_PROBE.remove();
            closed = true;
        }
    }

    enum RequiredNonTraderFallbackLimit {
        NONE,
        STATES,
        WORK,
        EXACT_CACHE_ENTRIES,
        ORDER_ENTRIES
    }

    /** Immutable result of the required nontrader fallback search. */
    record RequiredNonTraderFallbackOutcome(
            RequiredNonTraderFallbackStatus status,
            int[] selectedCandidateIndexes,
            long visitedStates,
            long work,
            int exactCacheEntries,
            int deepestFailureDepth,
            RequiredNonTraderFallbackLimit exhaustedLimit
    ) {
        /**
         * An explicit canonical constructor, so the array can be validated and copied before the
         * fields are set.
         */
        RequiredNonTraderFallbackOutcome(
                RequiredNonTraderFallbackStatus status,
                int[] selectedCandidateIndexes,
                long visitedStates,
                long work,
                int exactCacheEntries,
                int deepestFailureDepth,
                RequiredNonTraderFallbackLimit exhaustedLimit
        ) {
            status = Objects.requireNonNull(status, "required nontrader fallback status");
            // The array is copied here and again on read, so no caller can change the stored
            // selection. A null array throws NullPointerException at this clone.
            selectedCandidateIndexes = selectedCandidateIndexes.clone();
            exhaustedLimit = Objects.requireNonNull(exhaustedLimit, "required nontrader fallback limit");
            // The rules are: SUCCESS exactly when the selection is non-empty, and an exhausted
            // limit other than NONE exactly for the work-budget and memory-bound statuses. -1 is
            // the lowest allowed failure depth.
            if (visitedStates < 0L
                    || work < 0L
                    || exactCacheEntries < 0
                    || deepestFailureDepth < -1
                    || (status == RequiredNonTraderFallbackStatus.SUCCESS) != (selectedCandidateIndexes.length > 0)
                    || (status == RequiredNonTraderFallbackStatus.WORK_BUDGET_EXHAUSTED
                    || status == RequiredNonTraderFallbackStatus.MEMORY_BOUND_EXCEEDED)
                    != (exhaustedLimit != RequiredNonTraderFallbackLimit.NONE)) {
                throw new IllegalArgumentException("invalid required nontrader fallback outcome");
            }
            this.status = status;
            this.selectedCandidateIndexes = selectedCandidateIndexes;
            this.visitedStates = visitedStates;
            this.work = work;
            this.exactCacheEntries = exactCacheEntries;
            this.deepestFailureDepth = deepestFailureDepth;
            this.exhaustedLimit = exhaustedLimit;
        }

        @Override
        public int[] selectedCandidateIndexes() {
            // Because the component is an array, the generated equals compares it by reference.
            // Two separately built outcomes are therefore unequal even with the same selection.
            return selectedCandidateIndexes.clone();
        }

        String detail() {
            return "status=" + status
                    + ",states=" + visitedStates
                    + ",work=" + work
                    + ",exact_cache_entries=" + exactCacheEntries
                    + ",deepest_failure_depth=" + deepestFailureDepth
                    + ",exhausted_limit=" + exhaustedLimit;
        }
    }

    @FunctionalInterface
    interface RequiredNonTraderCandidateOrder {
        int[] order(
                int depth,
                int[] selected,
                RequiredNonTraderFallbackWorkBudget budget
        );
    }

    @FunctionalInterface
    interface RequiredNonTraderConflictEvaluator {
        long conflictMask(
                int selectedIndex,
                int candidateIndex,
                int[] selected,
                RequiredNonTraderFallbackWorkBudget budget
        );
    }

    @FunctionalInterface
    interface RequiredNonTraderIntrinsicEvaluator {
        boolean accepted(
                int depth,
                int candidateIndex,
                int[] selected,
                RequiredNonTraderFallbackWorkBudget budget
        );
    }

    @FunctionalInterface
    interface RequiredNonTraderTerminalValidator {
        boolean accepted(
                int[] selected,
                RequiredNonTraderFallbackWorkBudget budget
        );
    }

    /**
     * Validates the search domain, reports a memory-bound failure when the order table
     * would exceed its entry limit, and otherwise runs the fallback search.
     */
    static RequiredNonTraderFallbackOutcome searchRequiredNonTraderFallback(
            int depthLimit,
            int candidateCount,
            long maximumOrderEntries,
            RequiredNonTraderFallbackWorkBudget budget,
            RequiredNonTraderCandidateOrder order,
            RequiredNonTraderConflictEvaluator conflictEvaluator,
            RequiredNonTraderIntrinsicEvaluator intrinsicEvaluator,
            RequiredNonTraderTerminalValidator validator
    ) {
        Objects.requireNonNull(budget, "required nontrader fallback budget");
        Objects.requireNonNull(order, "required nontrader candidate order");
        Objects.requireNonNull(conflictEvaluator, "required nontrader conflict evaluator");
        Objects.requireNonNull(intrinsicEvaluator, "required nontrader intrinsic evaluator");
        Objects.requireNonNull(validator, "required nontrader terminal validator");
        // Depth must be between 1 and 15, and both the candidate count and the entry limit must be
        // positive.
        if (depthLimit < 1
                || depthLimit > 15
                || candidateCount < 1
                || maximumOrderEntries < 1L) {
            throw new IllegalArgumentException("invalid required nontrader fallback domain");
        }
        // This is checked before any search state exists, using long exact arithmetic. For
        // example, depth 15 with 1,000 candidates needs 15,000 order entries, so a limit of 10,000
        // reports MEMORY_BOUND_EXCEEDED instead of searching.
        if (Math.multiplyExact((long) depthLimit, (long) candidateCount) > maximumOrderEntries) {
            // Reports the budget's current counters, which may include earlier use. The depth is
            // -1 because nothing was searched.
            return new RequiredNonTraderFallbackOutcome(
                    RequiredNonTraderFallbackStatus.MEMORY_BOUND_EXCEEDED,
                    new int[0],
                    budget.visitedStates(),
                    budget.work(),
                    budget.exactCacheEntries(),
                    -1,
                    RequiredNonTraderFallbackLimit.ORDER_ENTRIES
            );
        }
        return new RequiredNonTraderFallbackSearch(
                depthLimit,
                candidateCount,
                budget,
                order,
                conflictEvaluator,
                intrinsicEvaluator,
                validator
        ).search();
    }

    /**
     * Finite limits on visited states, work and exact-cache entries for the fallback
     * search; exceeding one throws with the limit that was hit.
     */
    static final class RequiredNonTraderFallbackWorkBudget {
        private final long maximumStates;
        private final long maximumWork;
        private final int maximumExactCacheEntries;
        private long visitedStates;
        private long work;
        private int exactCacheEntries;

        RequiredNonTraderFallbackWorkBudget(
                long maximumStates,
                long maximumWork,
                int maximumExactCacheEntries
        ) {
            if (maximumStates < 1L || maximumWork < 1L || maximumExactCacheEntries < 1) {
                throw new IllegalArgumentException(
                        "required nontrader fallback bounds must be positive"
                );
            }
            this.maximumStates = maximumStates;
            this.maximumWork = maximumWork;
            this.maximumExactCacheEntries = maximumExactCacheEntries;
        }

        void enterState() {
            // The state is refused before it is counted, so visitedStates never exceeds
            // maximumStates.
            if (visitedStates >= maximumStates) {
                throw new RequiredNonTraderFallbackBudgetExceeded(
                        RequiredNonTraderFallbackLimit.STATES
                );
            }
            visitedStates++;
        }

        /**
         * Charges candidateCount * (selectedCount + ceil(log2(candidateCount)) + 4)
         * work units for building one candidate order.
         */
        void chargeRanking(int candidateCount, int selectedCount) {
            if (candidateCount < 1 || selectedCount < 1) {
                throw new IllegalArgumentException("invalid required nontrader ranking work");
            }
            // sortFactor is ceil(log2(candidateCount)); for example, 10 candidates give 32 - 28 =
            // 4. With 3 selected, each candidate then costs 3 + 4 + 4 = 11, or 110 units in all.
            int sortFactor = candidateCount <= 1
                    ? 0
                    : 32 - Integer.numberOfLeadingZeros(candidateCount - 1);
            long perCandidate = Math.addExact((long) selectedCount, 4L + sortFactor);
            chargeWork(Math.multiplyExact((long) candidateCount, perCandidate));
        }

        void chargeCoverage(int frontierCount, int candidateCount) {
            if (frontierCount < 1 || candidateCount < 1) {
                throw new IllegalArgumentException("invalid required nontrader coverage work");
            }
            // Charges frontierCount times candidateCount, e.g. 3 frontiers over 10 candidates cost
            // 30 units.
            chargeWork(Math.multiplyExact((long) frontierCount, candidateCount));
        }

        void chargeWork(long amount) {
            if (amount < 0L) {
                throw new IllegalArgumentException("negative required nontrader fallback work");
            }
            // The headroom test cannot overflow, and a rejected charge leaves work unchanged.
            if (amount > maximumWork - work) {
                throw new RequiredNonTraderFallbackBudgetExceeded(
                        RequiredNonTraderFallbackLimit.WORK
                );
            }
            work += amount;
        }

        void recordExactLookup(boolean storesEntry) {
            // The lookup costs one work unit even when nothing is stored. That unit stays charged
            // if the cache-entry limit then throws.
            chargeWork(1L);
            if (!storesEntry) {
                return;
            }
            if (exactCacheEntries >= maximumExactCacheEntries) {
                throw new RequiredNonTraderFallbackBudgetExceeded(
                        RequiredNonTraderFallbackLimit.EXACT_CACHE_ENTRIES
                );
            }
            exactCacheEntries++;
        }

        long visitedStates() {
            return visitedStates;
        }

        long work() {
            return work;
        }

        int exactCacheEntries() {
            return exactCacheEntries;
        }
    }

    private static final class RequiredNonTraderFallbackBudgetExceeded extends RuntimeException {
        private final RequiredNonTraderFallbackLimit limit;

        private RequiredNonTraderFallbackBudgetExceeded(
                RequiredNonTraderFallbackLimit limit
        ) {
            // No message, cause, suppression or stack trace, which keeps this cheap to throw. It
            // carries only the limit that was hit.
            super(null, null, false, false);
            this.limit = Objects.requireNonNull(limit, "required nontrader fallback limit");
        }
    }

}

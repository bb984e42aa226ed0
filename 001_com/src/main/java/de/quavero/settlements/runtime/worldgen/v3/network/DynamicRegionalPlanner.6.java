package de.quavero.settlements.runtime.worldgen.v3.network;
import java.util.Arrays;
import java.util.Objects;

public final class DynamicRegionalPlanner {

    interface FineCspShellStage {
        void append(int shellIndex, int candidate, int cost);

        int size();

        int candidate(int shellIndex);

        void rank(int shellIndex, int destinationIndex, long score);
    }

    @FunctionalInterface
    interface FineCspWorkCharger {
        void reserve(long amount, String phase);
    }

    /**
     * An accepted check always has an empty mask. All accepted results share the ACCEPTED
     * instance.
     */
    record FineCspValueCheck(boolean accepted, long conflictMask) {
        private static final FineCspValueCheck ACCEPTED = new FineCspValueCheck(true, 0L);

        FineCspValueCheck {
            if (conflictMask < 0L) {
                throw new IllegalArgumentException("negative C3 fine CSP value conflict");
            }
            if (accepted && conflictMask != 0L) {
                throw new IllegalArgumentException("accepted C3 fine CSP value cannot carry a conflict");
            }
        }

        static FineCspValueCheck acceptedValue() {
            return ACCEPTED;
        }

        static FineCspValueCheck rejected(long conflictMask) {
            return new FineCspValueCheck(false, conflictMask);
        }
    }

    interface FineCspConstraint {
        FineCspValueCheck checkValue(int depth, int candidate, int[] positions, int checkedDepth,
                FineCspWorkCharger charger);

        /**
         * By default every prefix is reported as supported, without looking at the arguments.
         */
        default FineCspForwardCheck forwardCheck(
                int depth,
                int[] positions,
                int nextDepth,
                FineCspWorkCharger charger
        ) {
            return FineCspForwardCheck.supported();
        }

        FineCspTerminalCheck terminalAtDepth(int[] positions, int depth, FineCspWorkCharger charger);

        /**
         * By default the pinned depth is ignored and the plain depth check is used.
         */
        default FineCspTerminalCheck terminalAtRetainedPrefix(
                int[] positions,
                int depth,
                int pinnedDepth,
                FineCspWorkCharger charger
        ) {
            return terminalAtDepth(positions, depth, charger);
        }
    }

    enum FineCspTerminalStatus {
        ACCEPT,
        CONTINUE,
        REJECT
    }

    public enum FailureCode {
        DENSITY_CAP_INSUFFICIENT,
        INSUFFICIENT_USABLE_SITE_CANDIDATES,
        TRADER_ENVELOPE_SEPARATION,
        LOCAL_ENVELOPE_CERTIFICATION,
        REGIONAL_GRAPH_DISCONNECTED,
        REGIONAL_ROUTE_BUDGET_EXCEEDED
    }

    /**
     * Constraints receive the arena as their charger, so their work counts against the same bound
     * as the search.
     */
    static final class FineCspArena implements FineCspWorkCharger, FineCspShellStage {
        private static final long MODELED_OBJECTS = 512L;
        private static final long MODELED_PRIMITIVE_ARRAYS = 6L;

        private final int depthCount;
        private final long maximumModeledBytes;
        private final long maximumWork;
        private final FineCspWorkCharger cumulativeWork;
        private final int[] selectedCandidates;
        private final int[] nextShellIndexes;
        private final int[] heapSizes;
        private final long[] selectedPrefixRevisions;
        private int[] heapCandidates = EMPTY_INTS;
        private int poolTop;
        private long modeledBytes;
        private long maximumModeledPeakBytes;
        private long work;
        private long shellLoads;
        private long candidatePops;
        private long heapComparisons;
        private long monotoneResumes;
        private long hardResets;
        private long constraintGeneration;
        private long resetEpoch = 1L;

        @Override
        public void reserve(long amount, String phase) {
            if (amount < 0L) {
                throw new IllegalArgumentException("negative C3 fine CSP work");
            }
            // Compare against the remaining budget rather than computing work + amount, so a huge
            // amount cannot overflow into a negative sum and slip under the bound.
            if (amount > maximumWork - work) {
                throw performanceBlocker(
                        phase,
                        amount > Long.MAX_VALUE - work ? Long.MAX_VALUE : work + amount,
                        maximumWork,
                        ";shell_loads=" + shellLoads
                                + ";candidate_pops=" + candidatePops
                                + ";heap_comparisons=" + heapComparisons);
            }
            // The shared budget is charged before the local total. If it throws, this arena's work
            // stays unchanged.
            if (cumulativeWork != null) cumulativeWork.reserve(amount, "csp_" + phase);
            work += amount;
        }

        private void requireDepth(int depth) {
            if (depth < 0 || depth >= depthCount) {
                throw new IllegalArgumentException("C3 fine CSP depth escaped its arena");
            }
        }

        static long modeledBytes(int depthCount, int maximumCost) {
            if (depthCount < 1 || maximumCost < 0) {
                throw new IllegalArgumentException("invalid C3 fine CSP arena authority");
            }
            // Exact arithmetic throws ArithmeticException instead of wrapping on very large depth
            // counts.
            return Math.addExact(modeledMetadataBytes(depthCount), shellArrayBytes(maximumCost));
        }

        private static long modeledMetadataBytes(int depthCount) {
            long intArrays = FinePrimaryDistanceCache.primitiveArrayBytes(depthCount, Integer.BYTES);
            long longArrays = FinePrimaryDistanceCache.primitiveArrayBytes(depthCount, Long.BYTES);
            // 512 bytes of object overhead, six int arrays and one long array of depthCount
            // entries, and one long array of depthCount + 1 entries.
            return Math.addExact(
                    MODELED_OBJECTS,
                    Math.addExact(
                            Math.addExact(
                                    Math.multiplyExact(MODELED_PRIMITIVE_ARRAYS, intArrays), longArrays
                            ),
                            FinePrimaryDistanceCache.primitiveArrayBytes(Math.addExact(depthCount, 1),
                                    Long.BYTES)
                    )
            );
        }

        private static PlanningException performanceBlocker(String phase, long work, long workBound,
                                                            String suffix) {
            return new PlanningException(
                    FailureCode.LOCAL_ENVELOPE_CERTIFICATION,
                    -1,
                    "C3_FINE_CSP_PERFORMANCE_BLOCKER:phase=" + phase
                            + ";work=" + work
                            + ";work_bound=" + workBound
                            + suffix
            );
        }

        int depthCount() {
            return depthCount;
        }

        int selectedCandidate(int depth) {
            requireDepth(depth);
            return selectedCandidates[depth];
        }

        int nextShellIndex(int depth) {
            requireDepth(depth);
            return nextShellIndexes[depth];
        }

        int retainedHeapSize(int depth) {
            requireDepth(depth);
            return heapSizes[depth];
        }

        long modeledBytes() {
            return modeledBytes;
        }

        long maximumModeledBytes() {
            return maximumModeledBytes;
        }

        long maximumModeledPeakBytes() {
            return maximumModeledPeakBytes;
        }

        int poolCapacity() {
            return heapCandidates.length;
        }

        int poolTop() {
            return poolTop;
        }

        long work() {
            return work;
        }

        long shellLoads() {
            return shellLoads;
        }

        long candidatePops() {
            return candidatePops;
        }

        long heapComparisons() {
            return heapComparisons;
        }

        long monotoneResumes() {
            return monotoneResumes;
        }

        long hardResets() {
            return hardResets;
        }

        long constraintGeneration() {
            return constraintGeneration;
        }

        long resetEpoch() {
            return resetEpoch;
        }

        /**
         * Only the arena's own selected vector is accepted, compared by identity. Indexes run
         * 0..depthCount inclusive, and a revision below 1 means nothing was published for that
         * prefix.
         */
        long selectedPrefixRevision(int[] positions, int depth) {
            if (positions != selectedCandidates) {
                throw new IllegalArgumentException("C3 fine CSP revision escaped its selected-vector authority");
            }
            if (depth < 0 || depth > depthCount) {
                throw new IllegalArgumentException("C3 fine CSP revision depth escaped its authority");
            }
            long revision = selectedPrefixRevisions[depth];
            if (revision < 1L) {
                throw new IllegalStateException("C3 fine CSP selected prefix has no published revision");
            }
            return revision;
        }

        int[] selectedCopy() {
            return Arrays.copyOf(selectedCandidates, depthCount);
        }
    }

    static final class FineCspSolver {
        private final FineCspArena arena;
        private final FineCspShellSource source;
        private final FineCspConstraint constraint;
        private int depth;
        private boolean solutionPending;
        private boolean exhausted;
        private int solutionLength;
        private long completeTuplesChecked;
        private long backjumps;

        FineCspSolver(FineCspArena arena, FineCspShellSource source, FineCspConstraint constraint) {
            this.arena = Objects.requireNonNull(arena, "C3 fine CSP arena");
            this.source = Objects.requireNonNull(source, "C3 fine CSP shell source");
            this.constraint = Objects.requireNonNull(constraint, "C3 fine CSP constraint");
        }

        /**
         * Returns a copy of the selected prefix. Once exhausted, this and every later call return
         * null until hardReset.
         */
        int[] nextSolution() {
            if (exhausted) return null;
            // The last solution's value is still selected. Rejecting it first makes the next call
            // continue enumerating instead of returning the same tuple again.
            if (solutionPending) {
                depth = solutionLength - 1;
                arena.rejectSelectedValue(depth);
                solutionPending = false;
                solutionLength = 0;
            }
            int pinnedDepth = -1;
            while (true) {
                // A pin only applies while the search stays at or below the pinned depth.
                if (pinnedDepth >= 0 && depth < pinnedDepth) pinnedDepth = -1;
                int candidate = arena.nextCandidate(depth, source);
                while (true) {
                    if (candidate < 0) {
                        // The frame ran out of values: backjump to the deepest conflicting depth.
                        long conflict = arena.exhaustedConflict(depth);
                        // The frame is closed before the exit check, so it is released even when
                        // the search ends here.
                        arena.closeExhaustedFrame(depth);
                        // With no earlier depth to blame, or at the root, no reassignment can
                        // help, so the search ends for good.
                        if (depth == 0 || conflict == 0L) {
                            exhausted = true;
                            return null;
                        }
                        // The highest set bit is the deepest conflicting depth. For example,
                        // conflict 0b1010 gives target 3, and depth 1 is carried along as that
                        // frame's remaining conflict.
                        int target = 63 - Long.numberOfLeadingZeros(conflict);
                        // The pin survives a backjump only when it moves exactly one level up from
                        // or onto the pinned frame. Any longer jump clears it.
                        boolean adjacentContinuation = target == depth - 1 && (pinnedDepth == depth
                                || pinnedDepth == target);
                        // The target's own bit is removed because the target frame changes its own
                        // value. Only the other culprits are inherited.
                        arena.addConflict(target, conflict & ~(1L << target));
                        arena.unwindTo(target);
                        depth = target;
                        pinnedDepth = adjacentContinuation ? target : -1;
                        backjumps++;
                        break;
                    }
                    FineCspValueCheck value = Objects.requireNonNull(
                            constraint.checkValue(depth, candidate, arena.selectedCandidates, depth, arena),
                            "C3 fine CSP value check"
                    );
                    long conflict = value.conflictMask();
                    validateConflictMask(conflict, depth);
                    if (!value.accepted()) {
                        arena.addConflict(depth, conflict);
                        break;
                    }
                    arena.select(depth, candidate);
                    int nextDepth = depth + 1;
                    FineCspTerminalCheck terminal = Objects.requireNonNull(
                            constraint.terminalAtRetainedPrefix(
                                    arena.selectedCandidates, nextDepth, pinnedDepth, arena),
                            "C3 fine CSP terminal check"
                    );
                    long terminalConflict = terminal.conflictMask();
                    validateForwardConflictMask(terminalConflict, depth);
                    if (terminal.status() == FineCspTerminalStatus.ACCEPT) {
                        completeTuplesChecked = Math.addExact(completeTuplesChecked, 1L);
                        pinnedDepth = -1;
                        solutionPending = true;
                        solutionLength = nextDepth;
                        return Arrays.copyOf(arena.selectedCandidates, nextDepth);
                    }
                    if (terminal.status() == FineCspTerminalStatus.REJECT) {
                        completeTuplesChecked = Math.addExact(completeTuplesChecked, 1L);
                        // A rejection that names no depth cannot be repaired by any earlier
                        // choice.
                        if (terminalConflict == 0L) {
                            exhausted = true;
                            return null;
                        }
                        // If the rejection names the current depth, this value alone is rejected
                        // and the frame tries its next candidate. The frame is pinned so the
                        // retained-prefix terminal check can use that.
                        long currentBit = 1L << depth;
                        if ((terminalConflict & currentBit) != 0L) {
                            arena.addConflict(depth, terminalConflict & ~currentBit);
                            arena.rejectSelectedValue(depth);
                            pinnedDepth = depth;
                            break;
                        }
                        int target = 63 - Long.numberOfLeadingZeros(terminalConflict);
                        arena.addConflict(target, terminalConflict & ~(1L << target));
                        arena.unwindTo(target);
                        depth = target;
                        pinnedDepth = -1;
                        backjumps++;
                        break;
                    }
                    // CONTINUE at full depth would step past the last frame, so it is treated as a
                    // broken constraint.
                    if (nextDepth >= arena.depthCount()) {
                        throw new IllegalStateException(
                                "C3 fine CSP terminal continued beyond its complete authority");
                    }
                    FineCspForwardCheck forward = Objects.requireNonNull(constraint.forwardCheck(
                            depth, arena.selectedCandidates, nextDepth, arena), "C3 fine CSP forward check");
                    long forwardConflict = forward.conflictMask();
                    validateForwardConflictMask(forwardConflict, depth);
                    if (forward.wipeout()) {
                        long combinedConflict = forwardConflict | terminalConflict;
                        // A wipeout that blames no selected depth means the whole search space is
                        // empty.
                        if (combinedConflict == 0L) {
                            exhausted = true;
                            return null;
                        }
                        long currentBit = 1L << depth;
                        if ((combinedConflict & currentBit) != 0L) {
                            arena.addConflict(depth, combinedConflict & ~currentBit);
                            arena.rejectSelectedValue(depth);
                            break;
                        }
                        int target = 63 - Long.numberOfLeadingZeros(combinedConflict);
                        arena.addConflict(target, combinedConflict & ~(1L << target));
                        arena.unwindTo(target);
                        depth = target;
                        pinnedDepth = -1;
                        backjumps++;
                        break;
                    }
                    // The child frame starts with the terminal conflict, so its later exhaustion
                    // also blames the depths that made the prefix non-terminal.
                    arena.seedOpenFrameConflict(nextDepth, terminalConflict);
                    depth++;
                    // Once the search is more than one level below the pinned frame, the pin no
                    // longer describes the parent.
                    if (pinnedDepth >= 0 && depth > pinnedDepth + 1) pinnedDepth = -1;
                    // Without a prepared child stage, the outer loop fetches the first candidate
                    // through the normal path.
                    if (!forward.prefixPreparedForInitialChildStage()) {
                        break;
                    }
                    candidate = arena.nextCandidateAfterPreparedForward(depth, source);
                }
            }
        }

        /**
         * Only valid while a solution is pending and the depth lies inside it with a value
         * selected there. Afterwards the search continues from that depth.
         */
        void resumeAfterMonotoneConstraint(int depth, FineCspForwardCheck check) {
            if (exhausted) return;
            if (!solutionPending || depth >= solutionLength || arena.selectedCandidate(depth) < 0) {
                throw new IllegalStateException(
                        "C3 fine CSP resume needs an affected pending solution value");
            }
            arena.resumeAfterMonotoneConstraint(depth, check);
            this.depth = depth;
            solutionPending = false;
            solutionLength = 0;
        }

        /**
         * Clears the solver's counters as well as the arena, so statistics start over.
         */
        void hardReset() {
            arena.hardReset();
            depth = 0;
            solutionPending = false;
            solutionLength = 0;
            exhausted = false;
            completeTuplesChecked = 0L;
            backjumps = 0L;
        }

        private static void validateConflictMask(long conflictMask, int depth) {
            // A value check may only blame strictly earlier depths. At depth 3 only bits 0..2
            // (mask 0b111) are allowed.
            if (conflictMask < 0L || (conflictMask & ~((1L << depth) - 1L)) != 0L) {
                throw new IllegalArgumentException("C3 fine CSP value conflict escaped earlier depths");
            }
        }

        private static void validateForwardConflictMask(long conflictMask, int depth) {
            // Forward and terminal checks may also blame the current depth. At depth 3 bits 0..3
            // (mask 0b1111) are allowed.
            if (conflictMask < 0L || (conflictMask & ~((1L << (depth + 1)) - 1L)) != 0L) {
                throw new IllegalArgumentException(
                        "C3 fine CSP forward conflict escaped selected depths");
            }
        }

        long completeTuplesChecked() {
            return completeTuplesChecked;
        }

        long backjumps() {
            return backjumps;
        }

        int solutionLength() {
            return solutionLength;
        }

        boolean hasPendingSolution() {
            return solutionPending;
        }

        boolean exhausted() {
            return exhausted;
        }
    }

    /**
     * Accepts one to three groups, each of size 1..1_286_400. The largest product, about 2.13e18,
     * still fits in a long, so multiplyExact only guards the arithmetic.
     */
    static long fineExactCombinationCount(int[] groupSizes) {
        if (groupSizes == null || groupSizes.length < 1 || groupSizes.length > 3) {
            throw new IllegalArgumentException("invalid C3 fine exact candidate groups");
        }
        long product = 1L;
        for (int size : groupSizes) {
            if (size < 1 || size > 1_286_400) {
                throw new IllegalArgumentException("C3 fine exact candidate group exceeds its bounded authority");
            }
            product = Math.multiplyExact(product, size);
        }
        return product;
    }

    /**
     * Returns the new count. When completed already equals the bound it throws, and the message
     * reports the evaluation that would have run. For example, with bound 5 and completed 5 it
     * reports exact_evaluations=6.
     */
    static long nextFineExactEvaluation(long evaluationsCompleted, long evaluationBound) {
        if (evaluationsCompleted < 0L || evaluationBound < 1L) {
            throw new IllegalArgumentException("invalid C3 fine exact evaluation budget");
        }
        if (evaluationsCompleted >= evaluationBound) {
            throw new PlanningException(
                    FailureCode.LOCAL_ENVELOPE_CERTIFICATION,
                    -1,
                    "C3_FINE_EXACT_PERFORMANCE_BLOCKER:exact_evaluations="
                            + (evaluationsCompleted + 1L) + ";bound=" + evaluationBound);
        }
        return evaluationsCompleted + 1L;
    }

}

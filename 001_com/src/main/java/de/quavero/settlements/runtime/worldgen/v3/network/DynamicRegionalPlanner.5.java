package de.quavero.settlements.runtime.worldgen.v3.network;

import java.util.Arrays;
import java.util.Objects;

public final class DynamicRegionalPlanner {
    /**
     * Physical-shell cursor reported by a fine source. {@code shellIndex} is -1 when the source has no
     * further shell, and {@code stagedCount} is -1 when the shell was not staged through the arena.
     */
    record FineCspShellCursor(int shellIndex, int skippedShells, int stagedCount) {
        /**
         * Builds a cursor for a shell that was not staged through the arena.
         */
        FineCspShellCursor(int shellIndex, int skippedShells) {
            this(shellIndex, skippedShells, -1);
        }

        FineCspShellCursor(int shellIndex, int skippedShells, int stagedCount) {
            // A cursor with no further shell cannot report a staged count.
            if (shellIndex < -1 || skippedShells < 0 || stagedCount < -1 || (shellIndex < 0 && stagedCount >= 0)) {
                throw new IllegalArgumentException("invalid C3 fine physical-shell cursor");
            }
            this.shellIndex = shellIndex;
            this.skippedShells = skippedShells;
            this.stagedCount = stagedCount;
        }
    }

    /** Stage into which a fine source appends and ranks the candidates of one physical shell. */
    interface FineCspShellStage {
        /** Append one physical candidate into the active stage. */
        void append(int shellIndex, int shellCapacity, int candidate);

        /** Number of candidates staged by the active physical-shell request. */
        int size();

        /** Candidate at an index in the active stage. */
        int candidate(int index);

        /** Publish the ranking keys for the staged candidate at an index. */
        void rank(int index, int secondaryKey, long stableTie);
    }

    /** Charges work units against the planner's work budget. */
    @FunctionalInterface
    interface FineCspWorkCharger {
        /** Charge work units under a label. */
        void reserve(long units, String reason);
    }

    /**
     * Shared pool arena for every live C3 fine CSP shell.
     *
     * <p>Each depth owns at most one shell at a time, kept as a binary heap on top of the pool's
     * stack of shells.
     */
    static final class FineCspArena implements FineCspWorkCharger, FineCspShellStage {
        private final int depthCount;
        private final long maximumModeledBytes;
        private final long fixedModeledBytes;
        private final long maximumWork;
        private final int[] maximumShellSizes;
        private final int[] selectedCandidates;
        /**
         * -1 marks a closed frame. Otherwise this is the next physical shell index to request.
         */
        private final int[] nextShellIndexes;
        private final int[] heapSizes;
        /**
         * -1 means the depth holds no shell in the pool.
         */
        private final int[] heapOffsets;
        private final int[] heapSlots;
        private final long[] conflictUnions;
        private final long[] selectedPrefixRevisions;
        private int[] heapCandidates = EMPTY_INTS;
        private int[] heapSecondaryKeys = EMPTY_INTS;
        private long[] heapStableTies = EMPTY_LONGS;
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
        private long nextSelectedPrefixRevision = 1L;
        /**
         * -1 means no shell stage is active.
         */
        private int stagingDepth = -1;
        private int stagingShell = -1;
        private int stagingCapacity;
        private int stagingOffset = -1;
        private int stagingSize;
        private int stagingRanked;

        /**
         * Yield the next candidate at {@code depth}, or {@code -1} when the source has no further
         * shell. A new shell is staged or loaded only when the current heap is empty.
         */
            private int nextCandidate(int depth, FineCspShellSource source) {
                // Returns -1 when the source reports no further shell, or when the preflight or
                // load reports a negative size.
                requireDepth(depth);
                Objects.requireNonNull(source, "C3 fine CSP shell source");
                if (nextShellIndexes[depth] < 0) {
                    openFrame(depth);
                }
                while (heapSizes[depth] == 0) {
                    // Shells form a stack per depth, so the spent shell at this depth must leave
                    // the pool before a new one can be acquired.
                    releaseEmptyShell(depth);
                    reserve(1L, "shell_load");
                    int previousShellIndex = nextShellIndexes[depth];
                    FineCspShellCursor cursor;
                    int shellIndex;
                    int nextShellIndex;
                    long nextShellLoads;
                    beginShellStage(depth);
                    try {
                        cursor = Objects.requireNonNull(source.stageNextShell(depth, previousShellIndex, selectedCandidates, depth,
                                maximumShellSizes[depth], this, this),
                                "C3 fine source staged no physical-shell cursor");
                        shellIndex = cursor.shellIndex();
                        if (shellIndex >= 0 && shellIndex < previousShellIndex) {
                            throw new IllegalStateException("C3 fine source moved its physical shell cursor backwards");
                        }
                        // The source must report exactly the shells it passed over. For example, a
                        // previous cursor of 3 and a new shell index of 5 means 2 skipped shells.
                        if (shellIndex >= 0 && cursor.skippedShells() != shellIndex - previousShellIndex) {
                            throw new IllegalStateException("C3 fine source misreported skipped physical shells");
                        }
                        validateStagedCursor(cursor);
                        nextShellIndex = -1;
                        // Results go into locals and are committed to shellLoads only after every
                        // check passes, so a rejected cursor leaves the counters unchanged.
                        // abortShellStage then returns any shell that append acquired.
                        nextShellLoads = Math.addExact(shellLoads, cursor.skippedShells());
                        if (shellIndex >= 0) {
                            nextShellIndex = Math.addExact(shellIndex, 1);
                        }
                        if (cursor.stagedCount() >= 0) {
                            nextShellLoads = Math.incrementExact(nextShellLoads);
                        }
                    } catch (RuntimeException failure) {
                        abortShellStage();
                        throw failure;
                    }
                    shellLoads = nextShellLoads;
                    // With no further shell, the frame cursor is left at its previous value.
                    // Skipped shells are still counted in shellLoads.
                    if (shellIndex < 0) {
                        clearShellStage();
                        return -1;
                    }
                    if (cursor.stagedCount() >= 0) {
                        int stagedCount = cursor.stagedCount();
                        int stagingOffset = this.stagingOffset;
                        // A single staged candidate is returned directly, without building a heap.
                        if (stagedCount == 1) {
                            int candidate = heapCandidates[stagingOffset];
                            nextShellIndexes[depth] = nextShellIndex;
                            clearShellStage();
                            releaseEmptyShell(depth);
                            candidatePops++;
                            return candidate;
                        }
                        // A stage that filled less than its declared capacity shrinks its shell,
                        // so offset plus slots still equals poolTop. For example, with capacity 8
                        // and 5 staged, poolTop becomes offset + 5. releaseEmptyShell relies on
                        // this equality.
                        if (stagedCount < stagingCapacity) {
                            heapSlots[depth] = stagedCount;
                            poolTop = Math.addExact(stagingOffset, stagedCount);
                        }
                        nextShellIndexes[depth] = nextShellIndex;
                        heapSizes[depth] = stagedCount;
                        clearShellStage();
                        // Builds the heap bottom-up from the last parent. For example, 5 entries
                        // start at index 1.
                        for (int index = stagedCount / 2 - 1; index >= 0; index--) {
                            siftDown(depth, index);
                        }
                        // The heap is now non-empty, so the loop exits and the pop below takes its
                        // top.
                        continue;
                    }
                    clearShellStage();
                    int shellSize = source.shellSize(depth, shellIndex, selectedCandidates, depth, maximumShellSizes[depth],
                            this);
                    // A negative preflight size means there is no shell. The frame cursor stays
                    // where it was.
                    if (shellSize < 0) {
                        return -1;
                    }
                    if (shellSize < 1 || shellSize > maximumShellSizes[depth]) {
                        throw new IllegalStateException("C3 fine CSP source preflighted an invalid shell size");
                    }
                    int shellOffset = acquireShell(depth, shellSize);
                    int loadedSize;
                    try {
                        loadedSize = source.loadShell(depth, shellIndex, selectedCandidates, depth, heapCandidates,
                                heapSecondaryKeys, heapStableTies, shellOffset, shellSize, this);
                    } catch (RuntimeException failure) {
                        // heapSizes is still 0 here, so releasing the freshly acquired shell
                        // passes the stack check.
                        releaseEmptyShell(depth);
                        throw failure;
                    }
                    if (loadedSize < 0) {
                        releaseEmptyShell(depth);
                        return -1;
                    }
                    if (loadedSize < 0 || loadedSize > shellSize) {
                        releaseEmptyShell(depth);
                        throw new IllegalStateException("C3 fine CSP source published an invalid shell size");
                    }
                    shellLoads++;
                    if (loadedSize < shellSize) {
                        heapSlots[depth] = loadedSize;
                        poolTop = Math.addExact(shellOffset, loadedSize);
                    }
                    nextShellIndexes[depth] = Math.addExact(shellIndex, 1);
                    heapSizes[depth] = loadedSize;
                    // An empty loaded shell is dropped and the loop asks for the next shell. The
                    // cursor has already moved past this shell.
                    if (loadedSize == 0) {
                        releaseEmptyShell(depth);
                        continue;
                    }
                    for (int index = loadedSize / 2 - 1; index >= 0; index--) {
                        siftDown(depth, index);
                    }
                }
                reserve(1L, "candidate_pop");
                int offset = heapOffsets[depth];
                int popped = heapCandidates[offset];
                int size = --heapSizes[depth];
                // Moves the last entry to the root and restores heap order.
                if (size > 0) {
                    copyHeapEntry(offset + size, offset);
                    siftDown(depth, 0);
                }
                // The shell shrinks with the heap so that offset plus slots keeps matching
                // poolTop.
                heapSlots[depth] = size;
                poolTop = Math.addExact(offset, size);
                if (size == 0) {
                    releaseEmptyShell(depth);
                }
                candidatePops++;
                return popped;
            }

        /**
         * Stage the first shell of a fresh child frame through the source's prepared-forward path and
         * pop its best candidate, or return {@code -1} when the source has no shell.
         */
        private int nextCandidateAfterPreparedForward(int depth, FineCspShellSource source) {
            // Work is charged before the frame checks.
            reserve(1L, "shell_load");
            requireDepth(depth);
            Objects.requireNonNull(source, "C3 fine CSP shell source");
            // Only a fresh child frame qualifies: it must be open at shell 0, with an empty heap
            // and no selection.
            if (nextShellIndexes[depth] != 0 || heapSizes[depth] != 0 || selectedCandidates[depth] >= 0) {
                throw new IllegalStateException("C3 fine prepared-prefix handoff escaped its fresh child frame");
            }
            int previousShellIndex;
            FineCspShellCursor cursor;
            int shellIndex;
            int nextShellIndex;
            long nextShellLoads;
            releaseEmptyShell(depth);
            previousShellIndex = nextShellIndexes[depth];
            beginShellStage(depth);
            try {
                cursor = Objects.requireNonNull(source.stageNextShellAfterPreparedForward(depth,
                        previousShellIndex, selectedCandidates, depth, maximumShellSizes[depth], this, this),
                        "C3 fine source staged no prepared-prefix cursor");
                shellIndex = cursor.shellIndex();
                if (shellIndex >= 0 && shellIndex < previousShellIndex) {
                    throw new IllegalStateException("C3 fine source moved its physical shell cursor backwards");
                }
                if (shellIndex >= 0 && cursor.skippedShells() != shellIndex - previousShellIndex) {
                    throw new IllegalStateException("C3 fine source misreported skipped physical shells");
                }
                validateStagedCursor(cursor);
                // On this path a found shell must arrive staged. There is no preflight-and-load
                // fallback.
                if (shellIndex >= 0 && cursor.stagedCount() <= 0) {
                    throw new IllegalStateException("C3 fine prepared-prefix source did not fuse its child stage");
                }
                nextShellIndex = -1;
                nextShellLoads = Math.addExact(shellLoads, cursor.skippedShells());
                if (shellIndex >= 0) {
                    nextShellIndex = Math.addExact(shellIndex, 1);
                }
                if (cursor.stagedCount() >= 0) {
                    nextShellLoads = Math.incrementExact(nextShellLoads);
                }
            } catch (RuntimeException failure) {
                abortShellStage();
                throw failure;
            }
            shellLoads = nextShellLoads;
            if (shellIndex < 0) {
                clearShellStage();
                return -1;
            }
            int stagedCount = cursor.stagedCount();
            int stagingOffset = this.stagingOffset;
            if (stagedCount == 1) {
                int candidate = heapCandidates[stagingOffset];
                nextShellIndexes[depth] = nextShellIndex;
                clearShellStage();
                releaseEmptyShell(depth);
                candidatePops++;
                return candidate;
            }
            if (stagedCount < stagingCapacity) {
                heapSlots[depth] = stagedCount;
                poolTop = Math.addExact(stagingOffset, stagedCount);
            }
            nextShellIndexes[depth] = nextShellIndex;
            heapSizes[depth] = stagedCount;
            clearShellStage();
            for (int index = stagedCount / 2 - 1; index >= 0; index--) {
                siftDown(depth, index);
            }
            return popCandidate(depth);
        }

        /** Pop the top of the heap at {@code depth}. */
        private int popCandidate(int depth) {
            reserve(1L, "candidate_pop");
            int offset = heapOffsets[depth];
            int popped = heapCandidates[offset];
            int size = --heapSizes[depth];
            if (size > 0) {
                copyHeapEntry(offset + size, offset);
                siftDown(depth, 0);
            }
            heapSlots[depth] = size;
            poolTop = Math.addExact(offset, size);
            if (size == 0) {
                releaseEmptyShell(depth);
            }
            candidatePops++;
            return popped;
        }

        /** Start one shell-staging request for the frame at {@code depth}. */
        private void beginShellStage(int depth) {
            // Only one staging request can be active across the whole arena. A stagingDepth of 0
            // or more marks it as active.
            if (stagingDepth >= 0) {
                throw new IllegalStateException("C3 fine CSP shell stage overlapped");
            }
            stagingDepth = depth;
            stagingShell = -1;
            stagingCapacity = 0;
            stagingOffset = -1;
            stagingSize = 0;
            stagingRanked = 0;
        }

        private void validateStagedCursor(FineCspShellCursor cursor) {
            // An unstaged cursor is valid only if nothing was appended. A staged one must match
            // the appended count and shell index, and every entry must be ranked.
            if (cursor.stagedCount() < 0) {
                if (stagingSize != 0 || stagingOffset >= 0) {
                    throw new IllegalStateException("C3 fine source staged values without publishing them");
                }
                return;
            }
            if (cursor.stagedCount() < 1 || cursor.stagedCount() != stagingSize
                    || cursor.shellIndex() != stagingShell || stagingOffset < 0
                    || stagingCapacity < stagingSize || stagingRanked != stagingSize) {
                throw new IllegalStateException("C3 fine source published an invalid staged shell");
            }
        }

        private void abortShellStage() {
            // A non-negative stagingOffset means append acquired a shell, which has to return to
            // the pool.
            if (stagingOffset >= 0) {
                releaseEmptyShell(stagingDepth);
            }
            clearShellStage();
        }

        private void clearShellStage() {
            stagingDepth = -1;
            stagingShell = -1;
            stagingCapacity = 0;
            stagingOffset = -1;
            stagingSize = 0;
            stagingRanked = 0;
        }

        /** Copy one physical candidate into the currently requested shell, acquiring it on first use. */
        @Override
        public void append(int shellIndex, int shellSize, int candidate) {
            // Candidates must be non-negative because -1 marks "no candidate" in this arena. The
            // shell capacity is bounded by the staging depth's maximum.
            if (stagingDepth < 0 || shellIndex < 0 || shellSize < 1 || shellSize > maximumShellSizes[stagingDepth]
                    || candidate < 0) {
                throw new IllegalArgumentException("C3 fine source escaped its staged-shell authority");
            }
            // The first append fixes the shell index and capacity and acquires the shell. Later
            // appends must repeat the same index and capacity.
            if (stagingOffset < 0) {
                stagingShell = shellIndex;
                stagingCapacity = shellSize;
                stagingOffset = acquireShell(stagingDepth, shellSize);
            } else if (stagingShell != shellIndex || stagingCapacity != shellSize) {
                throw new IllegalStateException("C3 fine source merged physical staged shells");
            }
            if (stagingSize >= stagingCapacity) {
                throw new IllegalStateException("C3 fine source overflowed its staged shell");
            }
            heapCandidates[stagingOffset + stagingSize++] = candidate;
        }

        /** Number of candidates staged so far in the active stage. */
        @Override
        public int size() {
            if (stagingDepth < 0) {
                throw new IllegalStateException("C3 fine shell stage is not active");
            }
            return stagingSize;
        }

        /** Read a staged candidate. */
        @Override
        public int candidate(int index) {
            // Outside an active stage stagingSize is 0, so every index is rejected.
            if (index < 0 || index >= stagingSize) {
                throw new IllegalArgumentException("C3 fine staged candidate index escaped its shell");
            }
            return heapCandidates[stagingOffset + index];
        }

        /** Store the ranking keys of the staged candidates, strictly in staging order. */
        @Override
        public void rank(int index, int secondary, long stableTie) {
            // Ranking must follow staging order. That way, stagingRanked equal to stagingSize
            // proves each entry was ranked exactly once.
            if (index < 0 || index >= stagingSize || index != stagingRanked) {
                throw new IllegalArgumentException("C3 fine staged rank index escaped its shell");
            }
            heapSecondaryKeys[stagingOffset + index] = secondary;
            heapStableTies[stagingOffset + index] = stableTie;
            stagingRanked++;
        }

        /** Select a candidate at an open frame, resetting every deeper frame and bumping the prefix revision. */
        private void select(int depth, int candidate) {
            requireDepth(depth);
            if (nextShellIndexes[depth] < 0 || selectedCandidates[depth] >= 0) {
                throw new IllegalStateException("C3 fine CSP selection escaped its open frame");
            }
            // The revision is computed before any state changes, so an overflow leaves the frames
            // untouched.
            long revision = Math.incrementExact(nextSelectedPrefixRevision);
            resetSuffix(depth + 1);
            selectedCandidates[depth] = candidate;
            nextSelectedPrefixRevision = revision;
            // The revision for the prefix ending at depth is stored at depth + 1. Revision 0 means
            // unset, which is why the counter starts at 1.
            selectedPrefixRevisions[depth + 1] = revision;
        }

        /** Clear the selected value at {@code depth} and reset every deeper frame. */
        private void rejectSelectedValue(int depth) {
            requireDepth(depth);
            selectedCandidates[depth] = -1;
            resetSuffix(depth + 1);
            selectedPrefixRevisions[depth + 1] = 0L;
        }

        void addConflict(int depth, long conflictMask) {
            requireDepth(depth);
            // The mask may name only depths below this one. For example, depth 3 allows only the
            // bits 0b111. A negative mask is rejected because the sign bit is never an earlier
            // depth.
            if (conflictMask < 0L || (conflictMask & ~((1L << depth) - 1L)) != 0L) {
                throw new IllegalArgumentException("C3 fine CSP conflict escaped earlier depths");
            }
            conflictUnions[depth] |= conflictMask;
        }
        /**
         * Open the frame if needed and add a known conflict to it, without materializing a shell in
         * the arena.
         */
        private void seedOpenFrameConflict(int depth, long conflictMask) {
            requireDepth(depth);
            // Opening a closed frame clears its conflicts first, so the seeded conflict is the
            // only one recorded.
            if (nextShellIndexes[depth] < 0) {
                openFrame(depth);
            }
            if (selectedCandidates[depth] >= 0) {
                throw new IllegalStateException("C3 fine CSP child conflict escaped into a selected frame");
            }
            addConflict(depth, conflictMask);
        }

        /** Union of the conflicts collected at {@code depth}. */
        private long exhaustedConflict(int depth) {
            requireDepth(depth);
            return conflictUnions[depth];
        }

        private void closeExhaustedFrame(int depth) {
            requireDepth(depth);
            // Deeper frames go first so their shells leave the pool before this depth's. heapSizes
            // is cleared before the release because release requires an empty heap.
            resetSuffix(depth + 1);
            selectedCandidates[depth] = -1;
            selectedPrefixRevisions[depth + 1] = 0L;
            nextShellIndexes[depth] = -1;
            heapSizes[depth] = 0;
            releaseEmptyShell(depth);
            conflictUnions[depth] = 0L;
        }

        /** Return to {@code resumeDepth}, clearing its selection and resetting every deeper frame. */
        private void unwindTo(int resumeDepth) {
            requireDepth(resumeDepth);
            selectedCandidates[resumeDepth] = -1;
            resetSuffix(resumeDepth + 1);
            selectedPrefixRevisions[resumeDepth + 1] = 0L;
        }

        /**
         * Resume after a learned conflict that rejected the selected value at {@code depth}. The
         * frame keeps its shell cursor; only the selection and deeper frames are cleared, unlike
         * {@link #hardReset()}.
         */
        void resumeAfterMonotoneConstraint(int depth, FineCspForwardCheck check) {
            requireDepth(depth);
            Objects.requireNonNull(check, "C3 fine CSP learned conflict");
            if (!check.wipeout()) {
                throw new IllegalArgumentException("C3 fine CSP monotone resume needs a rejected selected value");
            }
            // The conflict is checked before any state changes, so a rejected check leaves the
            // frame as it was.
            if ((check.conflictMask() & ~((1L << depth) - 1L)) != 0L) {
                throw new IllegalArgumentException("C3 fine CSP learned conflict escaped earlier depths");
            }
            addConflict(depth, check.conflictMask());
            // Unlike hardReset, this keeps the reset epoch and this frame's shell cursor and heap.
            constraintGeneration = Math.addExact(constraintGeneration, 1L);
            monotoneResumes = Math.addExact(monotoneResumes, 1L);
            selectedCandidates[depth] = -1;
            resetSuffix(depth + 1);
            selectedPrefixRevisions[depth + 1] = 0L;
        }

        /** Reset every frame and bump the constraint generation and reset epoch. */
        void hardReset() {
            // Counters are bumped before frames are reset, so an overflow aborts with every frame
            // intact.
            constraintGeneration = Math.addExact(constraintGeneration, 1L);
            resetEpoch = Math.addExact(resetEpoch, 1L);
            hardResets = Math.addExact(hardResets, 1L);
            resetSuffix(0);
        }

        private void openFrame(int depth) {
            // A cursor of 0 marks the frame as open. Selection and shells are left as they are.
            nextShellIndexes[depth] = 0;
            heapSizes[depth] = 0;
            conflictUnions[depth] = 0L;
        }

        private void resetSuffix(int fromDepth) {
            // Runs deepest-first so each released shell is on top of the pool stack. The loop
            // writes selectedPrefixRevisions[depth + 1], so that array has depthCount + 1 entries.
            for (int depth = depthCount - 1; depth >= fromDepth; depth--) {
                selectedCandidates[depth] = -1;
                selectedPrefixRevisions[depth + 1] = 0L;
                nextShellIndexes[depth] = -1;
                heapSizes[depth] = 0;
                releaseEmptyShell(depth);
                conflictUnions[depth] = 0L;
            }
        }

        /** Reserve a shell of {@code shellSize} slots on top of the shared pool for {@code depth}. */
        private int acquireShell(int depth, int shellSize) {
            // Each depth holds at most one shell, always placed at the current top of the pool.
            if (heapOffsets[depth] >= 0 || heapSlots[depth] != 0) {
                throw new IllegalStateException("C3 fine CSP frame attempted two simultaneous shells");
            }
            int required;
            try {
                // An overflowing pool size is reported as a performance blocker, not as an
                // arithmetic error.
                required = Math.addExact(poolTop, shellSize);
            } catch (ArithmeticException exception) {
                throw performanceBlocker("live_shell_preflight", work, maximumWork,
                        ";modeled_bytes=overflow;byte_cap=" + maximumModeledBytes);
            }
            ensurePoolCapacity(required);
            int offset = poolTop;
            heapOffsets[depth] = offset;
            heapSlots[depth] = shellSize;
            poolTop = required;
            return offset;
        }

        private void releaseEmptyShell(int depth) {
            int offset = heapOffsets[depth];
            // A depth without a shell is a no-op. Otherwise only an empty shell at the top of the
            // pool can be released.
            if (offset < 0) {
                return;
            }
            if (heapSizes[depth] != 0 || offset + heapSlots[depth] != poolTop) {
                throw new IllegalStateException("C3 fine CSP shell pool escaped its depth stack");
            }
            poolTop = offset;
            heapOffsets[depth] = -1;
            heapSlots[depth] = 0;
        }

        private void ensurePoolCapacity(int required) {
            if (required <= heapCandidates.length) {
                return;
            }

            int newCapacity;
            long shellArrayBytes;
            long nextModeledBytes;
            long nextFixedBytes;
            try {
                // The first allocation is exactly the required size. Later growth is by half the
                // current length, or more if required needs it. For example, a length of 10 with
                // 11 required grows to 15.
                newCapacity = heapCandidates.length == 0 ? required
                        : Math.max(required, Math.addExact(heapCandidates.length,
                                Math.max(1, heapCandidates.length >>> 1)));
            } catch (ArithmeticException exception) {
                throw performanceBlocker("live_shell_preflight", work, maximumWork,
                        ";modeled_bytes=overflow;byte_cap=" + maximumModeledBytes);
            }
            try {
                shellArrayBytes = shellArrayBytes(newCapacity);
                // nextModeledBytes counts the old and new arrays together, which is the peak while
                // copying. nextFixedBytes is what remains once the old arrays are dropped.
                nextModeledBytes = Math.addExact(modeledBytes, shellArrayBytes);
                nextFixedBytes = Math.addExact(fixedModeledBytes, shellArrayBytes);
            } catch (ArithmeticException exception) {
                throw performanceBlocker("live_shell_preflight", work, maximumWork,
                        ";modeled_bytes=overflow;byte_cap=" + maximumModeledBytes);
            }
            // If the grown capacity would exceed the byte cap, fall back to exactly the required capacity.
            if (nextModeledBytes > maximumModeledBytes && newCapacity != required) {
                newCapacity = required;
                try {
                    shellArrayBytes = shellArrayBytes(newCapacity);
                    nextModeledBytes = Math.addExact(modeledBytes, shellArrayBytes);
                    nextFixedBytes = Math.addExact(fixedModeledBytes, shellArrayBytes);
                } catch (ArithmeticException exception) {
                    throw performanceBlocker("live_shell_preflight", work, maximumWork,
                            ";modeled_bytes=overflow;byte_cap=" + maximumModeledBytes);
                }
            }
            if (nextModeledBytes > maximumModeledBytes) {
                throw performanceBlocker("live_shell_preflight", work, maximumWork,
                        ";retained_bytes=" + modeledBytes + ";allocation_bytes="
                        + shellArrayBytes + ";requested_peak_bytes=" + nextModeledBytes
                        + ";byte_cap=" + maximumModeledBytes);
            }
            // Charges three arrays allocated at the new capacity plus three copied at the old
            // length. For example, growing 10 to 15 costs 45 + 30 = 75 units.
            reserve(Math.addExact(Math.multiplyExact(newCapacity, 3L),
                    Math.multiplyExact(heapCandidates.length, 3L)), "shell_pool_growth_allocation_copy");
            int[] nextCandidates = Arrays.copyOf(heapCandidates, newCapacity);
            int[] nextSecondary = Arrays.copyOf(heapSecondaryKeys, newCapacity);
            long[] nextStableTies = Arrays.copyOf(heapStableTies, newCapacity);
            heapCandidates = nextCandidates;
            heapSecondaryKeys = nextSecondary;
            heapStableTies = nextStableTies;
            modeledBytes = nextFixedBytes;
            maximumModeledPeakBytes = Math.max(maximumModeledPeakBytes, nextModeledBytes);
        }

        private static long shellArrayBytes(int capacity) {
            // One pool slot holds two int arrays (candidates, secondary keys) and one long array
            // (stable ties).
            return Math.addExact(Math.multiplyExact(2L, FinePrimaryDistanceCache.primitiveArrayBytes(capacity, Integer.BYTES)),
                    FinePrimaryDistanceCache.primitiveArrayBytes(capacity, Long.BYTES));
        }
        private void siftDown(int depth, int index) {
            int offset = heapOffsets[depth];
            int size = heapSizes[depth];
            while (true) {
                int child = index * 2 + 1;
                if (child >= size) {
                    return;
                }
                int best = child;
                int right = child + 1;
                // Picks the child that pops first, and stops once the parent already pops no later
                // than it.
                if (right < size && compare(offset + right, offset + child) < 0) {
                    best = right;
                }
                if (compare(offset + best, offset + index) >= 0) {
                    return;
                }
                swapHeapEntry(offset + best, offset + index);
                index = best;
            }
        }

        /**
         * Heap order, charged as work: higher secondary key first, then higher stable tie, then the
         * lower candidate.
         */
        private int compare(int leftSlot, int rightSlot) {
            reserve(1L, "shell_heap_comparison");
            heapComparisons++;
            // A negative result means the left slot pops first. Arguments are swapped on the key
            // comparisons so that higher keys pop first. The candidate is the final tie-break,
            // which makes the order total and deterministic.
            int secondaryCompare = Integer.compare(heapSecondaryKeys[rightSlot], heapSecondaryKeys[leftSlot]);
            if (secondaryCompare != 0) {
                return secondaryCompare;
            }

            int stableCompare = Long.compare(heapStableTies[rightSlot], heapStableTies[leftSlot]);
            if (stableCompare != 0) {
                return stableCompare;
            }
            return Integer.compare(heapCandidates[leftSlot], heapCandidates[rightSlot]);
        }

        private void swapHeapEntry(int leftSlot, int rightSlot) {
            int candidate = heapCandidates[leftSlot];
            heapCandidates[leftSlot] = heapCandidates[rightSlot];
            heapCandidates[rightSlot] = candidate;

            int secondary = heapSecondaryKeys[leftSlot];
            heapSecondaryKeys[leftSlot] = heapSecondaryKeys[rightSlot];
            heapSecondaryKeys[rightSlot] = secondary;

            long stableTie = heapStableTies[leftSlot];
            heapStableTies[leftSlot] = heapStableTies[rightSlot];
            heapStableTies[rightSlot] = stableTie;
        }

        /**
         * All three parallel arrays move together so an entry's keys stay with its candidate.
         */
        private void copyHeapEntry(int sourceSlot, int targetSlot) {
            heapCandidates[targetSlot] = heapCandidates[sourceSlot];
            heapSecondaryKeys[targetSlot] = heapSecondaryKeys[sourceSlot];
            heapStableTies[targetSlot] = heapStableTies[sourceSlot];
        }
    }
}

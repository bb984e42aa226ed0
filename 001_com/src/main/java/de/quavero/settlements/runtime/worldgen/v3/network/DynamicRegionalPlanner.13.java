package de.quavero.settlements.runtime.worldgen.v3.network;

import java.util.Arrays;
import java.util.Objects;

public final class DynamicRegionalPlanner {

    @FunctionalInterface
    interface FineCspWorkCharger {
        void reserve(long units, String operation);
    }

    // Fine static-geometry domain bookkeeping: staging and restoring candidate removals
    // per depth, tracking primary intervals, and answering conflict and emptiness queries.
    static final class FineStaticGeometryDomains {
        private final C3LocalPlaceCatalog.FineCandidateAuthority authority;
        private final FineForbiddenDeltaTable forbiddenDeltas;
        private final int[] ordinalByDepth;
        private final byte[] traderByDepth;
        private final int depthCount;
        private final int candidateCount;
        // O(1) tag by removing depth and candidate plus O(depthCount) removal-owner count per
        // depth. The tag schema fixes the exclusive depth and candidate-index bounds.
        private final int[] removalTags;
        /**
         * Indexed as futureDepth * depthCount + ownerDepth, giving the number of candidates at
         * futureDepth that ownerDepth removed.
         */
        private final int[] removedByOwner;
        /**
         * The sum of the owner column entries for each future depth.
         */
        private final int[] removedTotals;
        private final int[] activeCandidates;
        /**
         * Counts staged by the application in progress. They are private until the commit phase
         * copies them into removedByOwner.
         */
        private final int[] stagedRemovedByFuture;
        // Conservative squared-distance intervals supply the only numeric sublinear cause pruning;
        // exact removal still remains the sole domain-wipeout authority.
        private final long[] minimumPrimaryByOwnerPrefix;
        private final long[] maximumPrimaryByOwnerPrefix;
        private final long[] stagedMinimumPrimaryByFuture;
        private final long[] stagedMaximumPrimaryByFuture;
        private final long[] packedCoarseAnchorByDepth;
        private final boolean primaryIntervalsEnabled;
        private final int directMinimumXUnit;
        /**
         * Indexed by X unit minus directMinimumXUnit.
         */
        private final int[] directRowByXUnit;
        private int activeDepth;
        /**
         * The total number of live removals across all depths.
         */
        private int trailSize;
        private boolean enabled = true;
        private long preparedSelectedRevision = -1L;
        private long preparedPrimaryMinimum = Long.MAX_VALUE;
        private long preparedPrimaryMaximum = -1L;

        private boolean preparePrefixUncached(
            final int[] selectedCandidateIndices,
            final int selectedCount,
            final FineCspWorkCharger charger
        ) {
            Objects.requireNonNull(selectedCandidateIndices, "fine static-geometry selected candidates");
            Objects.requireNonNull(charger, "fine static-geometry prefix work");
            if (!this.enabled) {
                return false;
            }
            if (selectedCount < 0 || selectedCount > this.depthCount || selectedCandidateIndices.length < selectedCount) {
                throw new IllegalArgumentException("fine static-geometry prefix escaped its authority");
            }
            // Finds the longest common prefix of the live branch and the requested one, charging
            // one unit per probe. Only the differing suffix is rolled back and reapplied.
            final int preparedDepth = Math.min(this.activeDepth, selectedCount);
            int commonDepth = 0;
            while (commonDepth < preparedDepth) {
                charger.reserve(1L, "geometry_domain_lcp_probe");
                if (this.activeCandidates[commonDepth] != selectedCandidateIndices[commonDepth]) {
                    break;
                }
                commonDepth++;
            }
            this.rollbackTo(commonDepth, charger);
            for (int depth = commonDepth; depth < selectedCount; depth++) {
                final int candidate = selectedCandidateIndices[depth];
                // Candidates are validated lazily. An out-of-range candidate at depth k throws
                // after depths below k are already applied, and the live state then holds that
                // valid shorter prefix.
                if (candidate < 0 || candidate >= this.candidateCount) {
                    throw new IllegalArgumentException("fine static-geometry selected candidate is absent");
                }
                if (!this.applySelected(
                    depth,
                    candidate,
                    charger
                )) {
                    // A failed application permanently disables this bookkeeping; reset does not
                    // set enabled back to true. The cached revision is dropped so no caller can
                    // reuse a half-applied prefix.
                    this.enabled = false;
                    this.preparedSelectedRevision = -1L;
                    return false;
                }
            }
            return true;
        }

        private boolean applySelected(
            final int depth,
            final int selectedCandidate,
            final FineCspWorkCharger charger
        ) {
            // Application only extends the live prefix by exactly one depth, and only onto an
            // empty slot.
            if (this.activeDepth != depth || this.activeCandidates[depth] != -1) {
                throw new IllegalStateException(
                    "fine static-geometry application escaped its unpublished suffix"
                );
            }
            final int futureRemaining = this.depthCount - depth - 1;
            if (futureRemaining > 0) {
                charger.reserve(futureRemaining, "geometry_domain_stage_clear");
                // Only the counts are cleared. The staged minimum and maximum are read only when
                // the count is positive, and stageRemoval overwrites both when it stages the first
                // removal.
                Arrays.fill(
                    this.stagedRemovedByFuture,
                    depth + 1,
                    this.depthCount,
                    0
                );
            }
            final int ordinal = this.ordinalByDepth[depth];
            final int selectedX = this.authority.x(selectedCandidate);
            final int selectedZ = this.authority.z(selectedCandidate);
            final int removalTag = packedRemovalTag(depth, selectedCandidate);
            for (int futureDepth = depth + 1; futureDepth < this.depthCount; futureDepth++) {
                charger.reserve(1L, "geometry_domain_future_depth_cursor");
                final int stagedDepth = futureDepth;
                final int futureOrdinal = this.ordinalByDepth[stagedDepth];
                final int gap = this.minimumGap(stagedDepth);
                final boolean preparedForbiddenDeltas;
                if (this.directIndexEnabled()) {
                    preparedForbiddenDeltas = this.forbiddenDeltas.preparePair(
                        futureOrdinal,
                        ordinal,
                        gap,
                        charger,
                        "pair_gap"
                    );
                    if (preparedForbiddenDeltas) {
                        this.stageCandidateWindowRemovals(
                            stagedDepth,
                            futureOrdinal,
                            ordinal,
                            selectedX,
                            selectedZ,
                            gap,
                            removalTag,
                            charger
                        );
                    }
                } else {
                    preparedForbiddenDeltas = this.forbiddenDeltas.forEachForbiddenDelta(
                        futureOrdinal,
                        ordinal,
                        gap,
                        charger,
                        (deltaXUnits, deltaZUnits) -> {
                            // A forbidden delta is converted back to a block position as selected
                            // minus delta times 16. A position that overflows an int cannot hold a
                            // candidate and is skipped.
                            int look;
                            try {
                                look = this.candidateIndexAt(
                                    Math.toIntExact(Math.subtractExact(
                                        selectedX,
                                        Math.multiplyExact((long) deltaXUnits, 16)
                                    )),
                                    Math.toIntExact(Math.subtractExact(
                                        selectedZ,
                                        Math.multiplyExact((long) deltaZUnits, 16)
                                    )),
                                    charger
                                );
                            } catch (ArithmeticException e) {
                                look = -1;
                            }
                            if (look < 0) {
                                return;
                            }
                            charger.reserve(1L, "geometry_domain_support_probe");
                            if (this.authority.supports(futureOrdinal, look)) {
                                this.stageRemoval(
                                    stagedDepth,
                                    look,
                                    removalTag,
                                    charger
                                );
                            }
                        }
                    );
                }
                if (!preparedForbiddenDeltas) {
                    return false;
                }
            }
            if (futureRemaining > 0) {
                // Staged counts are private until this accounting succeeds, so a rejected operation
                // needs no undo trail and cannot publish a partial branch.
                charger.reserve(Math.multiplyExact(4L, futureRemaining), "geometry_domain_count_commit");
            }
            // Validation runs in full before any shared array is written, so a thrown exception
            // cannot leave a partially committed depth.
            int stagedAdded = 0;
            for (int futureDepth = depth + 1; futureDepth < this.depthCount; futureDepth++) {
                final int ownerIndex = futureDepth * this.depthCount + depth;
                // Rollback zeroes the owner column. A nonzero entry here means this depth was
                // applied twice without a rollback in between.
                if (this.removedByOwner[ownerIndex] != 0) {
                    throw new IllegalStateException(
                        "fine static-geometry owner column was not invalidated"
                    );
                }
                final int staged = this.stagedRemovedByFuture[futureDepth];
                if (staged < 0 || this.removedTotals[futureDepth] > Integer.MAX_VALUE - staged) {
                    throw new IllegalStateException(
                        "fine static-geometry staged count escaped its authority"
                    );
                }
                final long stagedMinimum = this.stagedMinimumPrimaryByFuture[futureDepth];
                final long stagedMaximum = this.stagedMaximumPrimaryByFuture[futureDepth];
                if (staged > 0 && (stagedMinimum < 0L || stagedMaximum < stagedMinimum)) {
                    throw new IllegalStateException(
                        "fine static-geometry staged primary interval escaped its authority"
                    );
                }
                stagedAdded = Math.addExact(stagedAdded, staged);
            }
            if (this.trailSize > Integer.MAX_VALUE - stagedAdded) {
                throw new IllegalStateException("fine static-geometry live removal count overflowed");
            }
            // Commit phase: the owner column, per-depth totals and cumulative primary intervals
            // are all updated together, and only then is the candidate published.
            for (int futureDepth = depth + 1; futureDepth < this.depthCount; futureDepth++) {
                final int staged = this.stagedRemovedByFuture[futureDepth];
                final int ownerIndex = futureDepth * this.depthCount + depth;
                this.removedByOwner[ownerIndex] = staged;
                this.removedTotals[futureDepth] += staged;
                final int ownerRowStart = futureDepth * this.depthCount;
                // An empty interval is encoded as minimum Long.MAX_VALUE and maximum -1. Readers
                // test the maximum for being negative to detect "no removals".
                long minimum = staged == 0
                    ? Long.MAX_VALUE
                    : this.stagedMinimumPrimaryByFuture[futureDepth];
                long maximum = staged == 0 ? -1L : this.stagedMaximumPrimaryByFuture[futureDepth];
                // The prefix interval at column d is the union of the staged intervals of owners
                // 0..d. For example, a prior column of [40, 90] and a staged interval of [10, 50]
                // give [10, 90].
                if (depth > 0) {
                    final int priorIndex = ownerRowStart + depth - 1;
                    final long priorMaximum = this.maximumPrimaryByOwnerPrefix[priorIndex];
                    if (priorMaximum >= 0L) {
                        minimum = Math.min(minimum, this.minimumPrimaryByOwnerPrefix[priorIndex]);
                        maximum = Math.max(maximum, priorMaximum);
                    }
                }
                this.minimumPrimaryByOwnerPrefix[ownerRowStart + depth] = minimum;
                this.maximumPrimaryByOwnerPrefix[ownerRowStart + depth] = maximum;
            }
            this.trailSize += stagedAdded;
            this.activeCandidates[depth] = selectedCandidate;
            this.activeDepth = depth + 1;
            return true;
        }

        private void stageCandidateWindowRemovals(
            final int futureDepth,
            final int futureOrdinal,
            final int selectedOrdinal,
            final int selectedX,
            final int selectedZ,
            final int gap,
            final int removalTag,
            final FineCspWorkCharger charger
        ) {
            final int minimumXUnits = this.forbiddenDeltas.minimumDeltaXUnits(
                futureOrdinal,
                selectedOrdinal,
                gap
            );
            final int minimumZUnits = this.forbiddenDeltas.minimumDeltaZUnits(
                futureOrdinal,
                selectedOrdinal,
                gap
            );
            final int width = this.forbiddenDeltas.width(futureOrdinal, selectedOrdinal, gap);
            final int height = this.forbiddenDeltas.height(futureOrdinal, selectedOrdinal, gap);
            final long maximumXUnits = Math.addExact(minimumXUnits, width - 1L);
            final long maximumZUnits = Math.addExact(minimumZUnits, height - 1L);
            // Candidate coordinates are reduced to 16-block units before they are compared
            // against the forbidden delta window.
            final int anchorXUnit = Math.floorDiv(selectedX, 16);
            final int anchorZUnit = Math.floorDiv(selectedZ, 16);
            // Because delta = anchor - point, the forbidden points span anchor - maxDelta to
            // anchor - minDelta. For example, anchor unit 10 with deltas -2..2 covers X units
            // 8..12.
            final long minimumPointXUnit = (long) anchorXUnit - maximumXUnits;
            final long maximumPointXUnit = (long) anchorXUnit - minimumXUnits;
            final long minimumPointZUnit = (long) anchorZUnit - maximumZUnits;
            final long maximumPointZUnit = (long) anchorZUnit - minimumZUnits;
            // Rows are clamped to the direct index; a window that lies wholly outside it stages
            // nothing.
            final long firstRow = Math.max(
                0L,
                minimumPointXUnit - this.directMinimumXUnit
            );
            final long lastRow = Math.min(
                (long) this.directRowByXUnit.length - 1L,
                maximumPointXUnit - this.directMinimumXUnit
            );
            if (firstRow > lastRow) {
                return;
            }
            for (long scannedRow = firstRow; scannedRow <= lastRow; scannedRow++) {
                charger.reserve(1L, "geometry_domain_window_x_cursor");
                final int encodedRow = this.directRowByXUnit[(int) scannedRow];
                if (encodedRow == 0) {
                    continue;
                }
                // directRowByXUnit stores row index plus one, so zero marks an X unit with no
                // candidate row.
                final int rowIndex = encodedRow - 1;
                final int rowStart = this.authority.rowStartCandidate(rowIndex);
                final int rowEnd = this.authority.rowEndCandidate(rowIndex);
                final int rowMinimumZUnit = Math.floorDiv(
                    this.authority.z(rowStart),
                    16
                );
                final int rowMaximumZUnit = Math.floorDiv(
                    this.authority.z(rowEnd - 1),
                    16
                );
                // The row's Z range is taken from its first and last candidates. This and the
                // early break below rely on candidates within a row being ordered by Z.
                if (maximumPointZUnit < rowMinimumZUnit || minimumPointZUnit > rowMaximumZUnit) {
                    continue;
                }
                final int minimumCandidateZ = Math.multiplyExact(Math.toIntExact(
                    Math.max(minimumPointZUnit, rowMinimumZUnit)
                ), 16);
                int candidate = this.authority.firstCandidateAtOrAfterZ(
                    rowIndex,
                    minimumCandidateZ,
                    () -> charger.reserve(1L, "geometry_domain_window_z_split_probe")
                );
                final int xUnit = Math.toIntExact(
                    (long) anchorXUnit - (long) Math.addExact(this.directMinimumXUnit, (int) scannedRow)
                );
                final long xDeltaOffset = (long) xUnit - minimumXUnits;
                int cachedZWord = -1;
                long forbiddenWord = 0L;
                scan:
                while (true) {
                    charger.reserve(1L, "geometry_domain_window_support_word_cursor");
                    final int supportedCandidate = this.authority.nextSupportedCandidateInRow(
                        futureOrdinal,
                        rowIndex,
                        candidate
                    );
                    if (supportedCandidate < 0) {
                        break;
                    }
                    // Supported candidates are read 64 at a time. For candidate 70 the word is 1
                    // and covers 64..127, and bits below bit 6 are masked off.
                    final int supportedWordStart = supportedCandidate >>> 6;
                    final int supportedWordCover = supportedWordStart << 6;
                    final int supportedWordEnd = Math.min(rowEnd, Math.addExact(supportedWordCover, Long.SIZE));
                    long supportedWord = this.authority.supportedCandidateWord(
                        futureOrdinal,
                        supportedWordStart
                    ) & (-1L << (supportedCandidate & 63));
                    // Bits at or past rowEnd belong to the next row and are cleared. With rowEnd
                    // 100, only 36 bits of the word covering 64..127 stay.
                    final int validBits = supportedWordEnd - supportedWordCover;
                    if (validBits < Long.SIZE) {
                        supportedWord &= (1L << validBits) - 1L;
                    }
                    while (supportedWord != 0L) {
                        final int supported = Math.addExact(
                            supportedWordCover,
                            Long.numberOfTrailingZeros(supportedWord)
                        );
                        final int supportedZUnit = Math.floorDiv(
                            this.authority.z(supported),
                            16
                        );
                        // Once Z passes the window, no later candidate in this ordered row can be
                        // forbidden.
                        if (supportedZUnit > maximumPointZUnit) {
                            break scan;
                        }
                        final int zUnit = Math.toIntExact(
                            (long) anchorZUnit - supportedZUnit
                        );
                        final long zDeltaOffset = (long) zUnit - minimumZUnits;
                        final boolean forbidden;
                        if (
                            xDeltaOffset >= 0L
                                && xDeltaOffset < width
                                && zDeltaOffset >= 0L
                                && zDeltaOffset < height
                        ) {
                            final int zOffset = (int) zDeltaOffset;
                            final int word = zOffset >>> 6;
                            // The X offset is fixed for the whole row, so one fetched forbidden
                            // word serves every candidate whose Z offset falls in the same 64-wide
                            // block. The cache is reset for each row.
                            if (word != cachedZWord) {
                                forbiddenWord = this.forbiddenDeltas.forbiddenWord(
                                    futureOrdinal,
                                    selectedOrdinal,
                                    gap,
                                    (int) xDeltaOffset,
                                    word,
                                    charger
                                );
                                cachedZWord = word;
                            }
                            forbidden = (forbiddenWord & (1L << (zOffset & 63))) != 0L;
                        } else {
                            forbidden = this.forbiddenDeltas.forbiddenAtPreparedDeltaUnits(
                                futureOrdinal,
                                selectedOrdinal,
                                gap,
                                xUnit,
                                zUnit,
                                charger
                            );
                        }
                        if (forbidden) {
                            this.stageRemoval(
                                futureDepth,
                                supported,
                                removalTag,
                                charger
                            );
                        }
                        supportedWord &= supportedWord - 1L;
                    }
                    if (supportedWordEnd >= rowEnd) {
                        break;
                    }
                    // Resumes at the start of the next support word of this row.
                    candidate = supportedWordEnd;
                }
            }
        }

        private void stageRemoval(
            final int depth,
            final int candidate,
            final int removalTag,
            final FineCspWorkCharger charger
        ) {
            final int index = Math.addExact(
                Math.multiplyExact(depth, this.candidateCount),
                candidate
            );
            // A candidate already removed by a live owner is skipped. Each removal is therefore
            // counted under exactly one owner, which keeps removedByOwner summing to
            // removedTotals.
            if (this.removalOwner(index) >= 0) {
                return;
            }
            charger.reserve(1L, "geometry_domain_removal");
            final int staged = this.stagedRemovedByFuture[depth];
            final long distance = this.primaryIntervalsEnabled
                ? squaredDistanceToPackedPoint(
                    this.authority.x(candidate),
                    this.authority.z(candidate),
                    this.packedCoarseAnchorByDepth[depth]
                )
                : 0L;
            // The tag is written before the branch is committed, but it stays invisible: its owner
            // depth equals activeDepth until the commit publishes the candidate, and removalOwner
            // ignores owners at or past activeDepth. An operation rejected during staging
            // therefore leaves only tags that no query can see.
            this.removalTags[index] = removalTag;
            this.stagedRemovedByFuture[depth] = Math.incrementExact(staged);
            if (staged == 0) {
                this.stagedMinimumPrimaryByFuture[depth] = distance;
                this.stagedMaximumPrimaryByFuture[depth] = distance;
            } else {
                this.stagedMinimumPrimaryByFuture[depth] = Math.min(
                    this.stagedMinimumPrimaryByFuture[depth],
                    distance
                );
                this.stagedMaximumPrimaryByFuture[depth] = Math.max(
                    this.stagedMaximumPrimaryByFuture[depth],
                    distance
                );
            }
        }

        private void rollbackTo(final int targetActiveDepth, final FineCspWorkCharger charger) {
            if (targetActiveDepth < 0 || targetActiveDepth > this.activeDepth) {
                throw new IllegalArgumentException("fine static-geometry rollback escaped its active prefix");
            }
            final int oldActiveDepth = this.activeDepth;
            long restoreCells = 0L;
            // Restoring pops depths targetActiveDepth..oldActiveDepth-1 and charges two units per
            // owner cell plus one per popped depth. For example, with depthCount 5, rolling back
            // from 3 to 1 restores 3 + 2 = 5 cells for 12 units.
            for (int depth = targetActiveDepth; depth < oldActiveDepth; depth++) {
                restoreCells = Math.addExact(restoreCells, this.depthCount - depth - 1L);
            }
            final long restoreUnits =
                Math.addExact(Math.multiplyExact(2L, restoreCells), oldActiveDepth - targetActiveDepth);
            if (restoreUnits > 0L) {
                charger.reserve(restoreUnits, "geometry_domain_restore");
            }
            int restored = 0;
            // Counts are checked before anything is subtracted, so a corrupt count throws with the
            // state untouched.
            for (int depth = targetActiveDepth; depth < oldActiveDepth; depth++) {
                for (int futureDepth = depth + 1; futureDepth < this.depthCount; futureDepth++) {
                    final int count = this.removedByOwner[futureDepth * this.depthCount + depth];
                    if (count < 0 || count > this.removedTotals[futureDepth]) {
                        throw new IllegalStateException(
                            "fine static-geometry restore count escaped its authority"
                        );
                    }
                    restored = Math.addExact(restored, count);
                }
            }
            if (restored > this.trailSize) {
                throw new IllegalStateException(
                    "fine static-geometry restore exceeded live removals"
                );
            }
            // Tags and prefix intervals are left in place. Tags are filtered by removalOwner, and
            // each interval column is rewritten when that depth is applied again.
            for (int depth = targetActiveDepth; depth < oldActiveDepth; depth++) {
                for (int futureDepth = depth + 1; futureDepth < this.depthCount; futureDepth++) {
                    final int index = futureDepth * this.depthCount + depth;
                    final int count = this.removedByOwner[index];
                    this.removedTotals[futureDepth] -= count;
                    this.removedByOwner[index] = 0;
                }
            }
            this.trailSize -= restored;
            Arrays.fill(this.activeCandidates, targetActiveDepth, oldActiveDepth, -1);
            this.activeDepth = targetActiveDepth;
        }

        boolean removed(final int futureDepth, final int candidate) {
            return this.removalOwner(futureDepth, candidate) >= 0;
        }

        int removalOwner(final int futureDepth, final int candidate) {
            this.requireDepthAndCandidate(futureDepth, candidate);
            return this.removalOwner(futureDepth * this.candidateCount + candidate);
        }

        private int removalOwner(final int index) {
            final int tag = this.removalTags[index];
            // Stale tags from popped or rejected branches are never cleared from removalTags; this
            // check and the candidate comparison below are what filter them out.
            final int ownerDepth = (tag & 63) - 1;
            if (ownerDepth < 0 || ownerDepth >= this.activeDepth) {
                return -1;
            }
            // A popped descendant can repeat the same owner candidate, but a sibling that retracts
            // and later regains the same candidate uses the same tag. Tag equality is therefore
            // safe only while the owner remains on the current monotone prefix.
            return this.activeCandidates[ownerDepth] == (tag >>> 6) - 1
                ? ownerDepth
                : -1;
        }

        long conflictCause(
            final int futureDepth,
            final int candidate,
            final FineCspWorkCharger charger
        ) {
            Objects.requireNonNull(charger, "fine static-geometry conflict work");
            // With a matching prepared interval that holds no removals, no owner can exist, so no
            // probe is charged.
            if (
                candidate >= 0
                    && candidate < this.candidateCount
                    && this.preparedPrimaryIntervalMatches(futureDepth)
                    && this.preparedPrimaryMaximum < 0L
            ) {
                return 0L;
            }
            charger.reserve(1L, "geometry_domain_owner_probe");
            final int owner = this.removalOwner(futureDepth, candidate);
            return owner < 0 ? 0L : 1L << owner;
        }

        /**
         * Behaves the same as conflictCause and differs only in the label under which the work is
         * charged.
         */
        long conflictCauseForTraderStage(
            final int futureDepth,
            final int candidate,
            final FineCspWorkCharger charger
        ) {
            Objects.requireNonNull(charger, "fine static-geometry trader-stage conflict work");
            if (
                candidate >= 0
                    && candidate < this.candidateCount
                    && this.preparedPrimaryIntervalMatches(futureDepth)
                    && this.preparedPrimaryMaximum < 0L
            ) {
                return 0L;
            }
            charger.reserve(1L, "geometry_domain_owner_probe_trader_stage");
            final int owner = this.removalOwner(futureDepth, candidate);
            return owner < 0 ? 0L : 1L << owner;
        }

        long conflictCauseOrClearGroup(
            final int futureDepth,
            final int candidate,
            final FineCspWorkCharger charger
        ) {
            this.requireDepthAndCandidate(futureDepth, candidate);
            Objects.requireNonNull(charger, "fine static-geometry group conflict work");
            // Return codes: -1 means the candidate lies outside every removal interval and cannot
            // have been removed; 0 means it is inside an interval but not removed; a positive
            // value is the owner bit.
            if (this.preparedPrimaryIntervalMatches(futureDepth)) {
                if (this.preparedPrimaryMaximum < 0L) {
                    return -1L;
                }
                final long distance = squaredDistanceToPackedPoint(
                    this.authority.x(candidate),
                    this.authority.z(candidate),
                    this.packedCoarseAnchorByDepth[futureDepth]
                );
                // The intervals are conservative. Falling outside one proves the candidate was not
                // removed, while falling inside still needs the exact owner probe.
                if (
                    distance < this.preparedPrimaryMinimum
                        || distance > this.preparedPrimaryMaximum
                ) {
                    return -1L;
                }
                charger.reserve(1L, "geometry_domain_owner_probe_group_first");
                final int owner = this.removalOwner(futureDepth * this.candidateCount + candidate);
                return owner < 0 ? 0L : 1L << owner;
            }
            // Without a matching prepared interval, the owner-prefix primary interval decides
            // whether the candidate can have been removed at all.
            charger.reserve(1L, "geometry_domain_owner_probe_group_first");
            if (!this.primaryIntervalsEnabled) {
                final int owner = this.removalOwner(futureDepth * this.candidateCount + candidate);
                return owner < 0 ? 0L : 1L << owner;
            }
            if (this.activeDepth == 0) {
                return -1L;
            }
            if (futureDepth < this.activeDepth) {
                throw new IllegalArgumentException(
                    "fine static-geometry group escaped its active suffix"
                );
            }
            // Column activeDepth - 1 holds the union over all live owners for this future depth.
            // This is valid only for depths not yet applied, which is why shallower depths are
            // rejected above.
            final int prefixIndex = futureDepth * this.depthCount + this.activeDepth - 1;
            final long maximum = this.maximumPrimaryByOwnerPrefix[prefixIndex];
            if (maximum < 0L) {
                return -1L;
            }
            final long distance = squaredDistanceToPackedPoint(
                this.authority.x(candidate),
                this.authority.z(candidate),
                this.packedCoarseAnchorByDepth[futureDepth]
            );
            if (
                distance < this.minimumPrimaryByOwnerPrefix[prefixIndex]
                    || distance > maximum
            ) {
                return -1L;
            }
            final int owner = this.removalOwner(futureDepth * this.candidateCount + candidate);
            return owner < 0 ? 0L : 1L << owner;
        }

        long emptyCause(final int futureDepth, final FineCspWorkCharger charger) {
            this.requireDepth(futureDepth);
            Objects.requireNonNull(charger, "fine static-geometry empty work");
            charger.reserve(1L, "geometry_domain_empty_probe");
            // Return codes: -2 means nothing at this depth is removed; -1 means some but not all
            // supported candidates are removed. A non-negative mask means every supported
            // candidate is removed, and its bits are the owner depths that caused the wipeout.
            if (this.removedTotals[futureDepth] != this.authority.supportedCandidateCount(
                this.ordinalByDepth[futureDepth]
            )) {
                return this.removedTotals[futureDepth] == 0 ? -2L : -1L;
            }
            long causeMask = 0L;
            for (int owner = 0; owner < futureDepth; owner++) {
                charger.reserve(1L, "geometry_domain_cause_probe");
                if (this.removedByOwner[futureDepth * this.depthCount + owner] > 0) {
                    causeMask |= 1L << owner;
                }
            }
            return causeMask;
        }

        long conflictCauseAfterEmptyProbe(
            final int futureDepth,
            final int candidate,
            final long emptyCause,
            final FineCspWorkCharger charger
        ) {
            // With no removals at this depth, no candidate there can carry a conflict, so the
            // probe is skipped without charging.
            if (emptyCause == -2L) {
                return 0L;
            }
            Objects.requireNonNull(charger, "fine static-geometry forward conflict work");
            if (
                candidate >= 0
                    && candidate < this.candidateCount
                    && this.preparedPrimaryIntervalMatches(futureDepth)
                    && this.preparedPrimaryMaximum < 0L
            ) {
                return 0L;
            }
            charger.reserve(
                1L,
                "geometry_domain_owner_probe_forward"
            );
            final int owner = this.removalOwner(futureDepth, candidate);
            return owner < 0 ? 0L : 1L << owner;
        }

        void reset() {
            Arrays.fill(this.removedByOwner, 0);
            Arrays.fill(this.removedTotals, 0);
            Arrays.fill(this.activeCandidates, -1);
            Arrays.fill(this.stagedRemovedByFuture, 0);
            Arrays.fill(this.stagedMinimumPrimaryByFuture, Long.MAX_VALUE);
            Arrays.fill(this.stagedMaximumPrimaryByFuture, -1L);
            this.activeDepth = 0;
            this.trailSize = 0;
            this.preparedSelectedRevision = -1L;
            this.invalidatePreparedPrimaryInterval();
        }

        boolean enabled() {
            return this.enabled;
        }

        int activeDepth() {
            return this.activeDepth;
        }

        int trailSize() {
            return this.trailSize;
        }

        private int minimumGap(final int depth) {
            // Trader depths use the larger minimum gap.
            return this.traderByDepth[depth] == 0 ? 96 : 1_000;
        }

        private void requireDepth(final int depth) {
            if (depth < 0 || depth >= this.depthCount) {
                throw new IllegalArgumentException("fine static-geometry depth escaped its authority");
            }
        }

        private void requireDepthAndCandidate(final int depth, final int candidate) {
            this.requireDepth(depth);
            if (candidate < 0 || candidate >= this.candidateCount) {
                throw new IllegalArgumentException("fine static-geometry candidate escaped its authority");
            }
        }

        private static int packedRemovalTag(final int depth, final int candidate) {
            // Depth below 63 also keeps every cause mask 1L << owner off the sign bit. That leaves
            // the negative values -1 and -2 free to act as sentinels.
            if (depth < 0 || depth >= 63 || candidate < 0 || candidate > 33_554_430) {
                throw new IllegalArgumentException("fine static-geometry removal tag escaped its authority");
            }
            // Depth and candidate are stored one-based, so a zero tag decodes to owner -1 and
            // means "not removed". For example, depth 2 and candidate 5 give (6 << 6) | 3 = 387.
            // Bounds: depth + 1 is at most 63 and fits the low six bits; candidate + 1 is at most
            // 2^25 - 1, so the shifted value stays below 2^31 and positive.
            return ((candidate + 1) << 6) | (depth + 1);
        }
    }

}

package de.quavero.settlements.runtime.worldgen.v3.network;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Objects;

public final class DynamicRegionalPlanner {

    @FunctionalInterface
    interface FinePrimaryGroupCandidateSink {
        void accept(int candidate);
    }

    /** Per-ordinal primary-distance directories bounded by a modeled byte budget. */
    static final class FinePrimaryDistanceCache {
        private static final long MODELED_BASE_BYTES = 2048L;
        private static final long DIRECTORY_MODELED_BASE_BYTES = 256L;
        private static final long PRIMITIVE_ARRAY_HEADER_BYTES = 16L;
        private final C3LocalPlaceCatalog.FineCandidateAuthority authority;
        private final long maximumModeledBytes;
        private final FinePrimaryDistanceDirectory[] directories;
        private final BitSet uncacheableOrdinals;
        private final BitSet boundOrdinals;
        private final int[] anchorXs;
        private final int[] anchorZs;
        private final boolean componentPositionViewsEnabled;
        /**
         * The base is charged up front. Retained bytes only grow, since directories are never
         * evicted.
         */
        private long retainedModeledBytes = MODELED_BASE_BYTES;

        FinePrimaryDistanceCache(C3LocalPlaceCatalog.FineCandidateAuthority authority, long maximumModeledBytes) {
            this.authority = Objects.requireNonNull(authority, "C3 fine primary-distance authority");
            if (maximumModeledBytes < MODELED_BASE_BYTES) {
                throw new IllegalArgumentException("C3 fine primary-distance cache cannot retain its base authority");
            }
            this.maximumModeledBytes = maximumModeledBytes;
            int supportedOrdinalCount = authority.supportedOrdinalCount();
            directories = new FinePrimaryDistanceDirectory[supportedOrdinalCount];
            uncacheableOrdinals = new BitSet(supportedOrdinalCount);
            boundOrdinals = new BitSet(supportedOrdinalCount);
            anchorXs = new int[supportedOrdinalCount];
            anchorZs = new int[supportedOrdinalCount];
            // Decided once for all ordinals, so every directory has the same layout. When this is
            // true, the base plus every directory fits the limit, so no ordinal can become
            // uncacheable.
            componentPositionViewsEnabled = allDirectoriesWithComponentViewsFit(authority, maximumModeledBytes);
        }

        /**
         * Returns the cached directory of one ordinal, building it when it still fits the budget,
         * or null once the ordinal is known not to fit.
         */
        private FinePrimaryDistanceDirectory directory(C3LocalPlaceCatalog.FineCandidateAuthority authority, int ordinal,
                RegionalSettlementPlan.Point anchor, FineNonTraderWorkBudget budget) {
            if (authority != this.authority) {
                throw new IllegalArgumentException("C3 fine primary-distance cache belongs to another authority");
            }
            Objects.requireNonNull(anchor, "C3 fine primary-distance anchor");
            Objects.requireNonNull(budget, "C3 fine primary-distance work budget");
            // Validates the ordinal against the authority.
            this.authority.supportedCandidateCount(ordinal);
            // The first call binds the ordinal to its anchor, even when no directory gets built.
            // Later calls must pass the same coordinates.
            if (boundOrdinals.get(ordinal)) {
                if (anchorXs[ordinal] != anchor.x() || anchorZs[ordinal] != anchor.z()) {
                    throw new IllegalArgumentException("C3 fine primary-distance ordinal changed its coarse anchor");
                }
            } else {
                boundOrdinals.set(ordinal);
                anchorXs[ordinal] = anchor.x();
                anchorZs[ordinal] = anchor.z();
            }
            FinePrimaryDistanceDirectory directory = directories[ordinal];
            if (directory != null) {
                return directory;
            }
            if (uncacheableOrdinals.get(ordinal)) {
                return null;
            }
            int candidateCount = this.authority.supportedCandidateCount(ordinal);
            // Two slots per row. Overflow throws rather than underestimating the size.
            int rowSlots = Math.multiplyExact(this.authority.supportedRowCount(ordinal), 2);
            long directoryModeledBytes = directoryModeledBytes(candidateCount, rowSlots);
            if (componentPositionViewsEnabled) {
                directoryModeledBytes = Math.addExact(directoryModeledBytes,
                        componentPositionViewModeledBytes(candidateCount));
            }
            // Subtracting keeps the check free of overflow, since retained never exceeds the
            // maximum. Because retained never shrinks, a rejected ordinal could never fit later,
            // so the rejection is remembered.
            if (directoryModeledBytes > maximumModeledBytes - retainedModeledBytes) {
                uncacheableOrdinals.set(ordinal);
                return null;
            }
            FinePrimaryDistanceDirectory created = new FinePrimaryDistanceDirectory(this.authority, ordinal, anchor,
                    candidateCount, rowSlots, componentPositionViewsEnabled, budget);
            retainedModeledBytes = Math.addExact(retainedModeledBytes, directoryModeledBytes);
            directories[ordinal] = created;
            return created;
        }

        /**
         * For example, 10 candidates and 3 rows (6 slots) give 256 + 56 + 56 + 40 + 40 + 64 = 512
         * bytes. Component views add 24 + 2 × 56 = 136 more.
         */
        static long directoryModeledBytes(int candidateCount, int rowSlots) {
            if (candidateCount >= 1 && rowSlots >= 2) {
                return Math.addExact(Math.addExact(Math.addExact(Math.addExact(Math.addExact(
                        DIRECTORY_MODELED_BASE_BYTES,
                        primitiveArrayBytes(candidateCount, 4)), primitiveArrayBytes(candidateCount, 4)),
                        primitiveArrayBytes(rowSlots, 4)),
                        primitiveArrayBytes(rowSlots, 4)), primitiveArrayBytes(rowSlots, 8));
            }
            throw new IllegalArgumentException("C3 fine primary-distance directory has empty authority");
        }

        static long componentPositionViewModeledBytes(int candidateCount) {
            if (candidateCount < 1) {
                throw new IllegalArgumentException("C3 fine component-position view has empty authority");
            }
            // One bit word per 64 candidates plus two int views.
            return Math.addExact(primitiveArrayBytes(Math.toIntExact(Math.addExact(candidateCount, 63L) >>> 6), 8),
                    Math.multiplyExact(2L, primitiveArrayBytes(candidateCount, 4)));
        }

        private static boolean allDirectoriesWithComponentViewsFit(C3LocalPlaceCatalog.FineCandidateAuthority authority,
                long limit) {
            try {
                long total = MODELED_BASE_BYTES;
                for (int ordinal = 0; ordinal < authority.supportedOrdinalCount(); ordinal++) {
                    // An ordinal with no candidates or rows throws IllegalArgumentException, which
                    // is not caught here, so construction fails. Only overflow counts as not
                    // fitting.
                    int candidateCount = authority.supportedCandidateCount(ordinal);
                    total = Math.addExact(Math.addExact(total,
                            directoryModeledBytes(candidateCount,
                            Math.multiplyExact(authority.supportedRowCount(ordinal), 2))),
                            componentPositionViewModeledBytes(candidateCount));
                    if (total > limit) {
                        return false;
                    }
                }
                return true;
            } catch (ArithmeticException e) {
                return false;
            }
        }

        /** Header plus payload, rounded up to eight bytes. */
        private static long primitiveArrayBytes(int length, int elementBytes) {
            // For example, 5 ints give 16 + 20 = 36 bytes, rounded up to 40.
            return Math.addExact(Math.addExact(PRIMITIVE_ARRAY_HEADER_BYTES,
                    Math.multiplyExact((long) length, elementBytes)), 7L) & ~7L;
        }

        long retainedModeledBytes() {
            return retainedModeledBytes;
        }

        long maximumModeledBytes() {
            return maximumModeledBytes;
        }

        static long modeledBaseBytes() {
            return MODELED_BASE_BYTES;
        }

        boolean componentPositionViewsEnabled() {
            return componentPositionViewsEnabled;
        }

        boolean cacheable(int ordinal) {
            return !uncacheableOrdinals.get(ordinal);
        }

        FinePrimaryDistanceDirectory cachedDirectory(int ordinal) {
            return directories[ordinal];
        }
    }

    /**
     * Memoizes each candidate's nearest squared distance to the active envelope prefix.
     * Candidate states pack a prefix token, the applied depth and the earliest argmin; the prefix
     * state packs the token (epoch and previous common depth), the window age and the stable depth.
     */
    static final class FineBranchDistanceMemo {
        private static final long MODELED_BASE_BYTES = 256L;
        private static final int DEPTH_BITS = 6;
        private static final int DEPTH_MASK = 63;
        /**
         * Keeps every depth and argmin within the 6-bit fields.
         */
        private static final int MAXIMUM_PREFIX_DEPTH = 62;
        private static final int CANDIDATE_APPLIED_SHIFT = 6;
        /**
         * Candidate state layout: bits 0-5 hold the earliest argmin, bits 6-11 the applied depth,
         * and bits 12-43 the unsigned prefix token. A zeroed state carries token 0, which never
         * matches a live token because live epochs start at 1.
         */
        private static final int CANDIDATE_EPOCH_SHIFT = 12;
        private static final int EPOCH_BITS = 26;
        /**
         * Low 26 bits set. The same width bounds epochs and window ages.
         */
        private static final int EPOCH_MASK = 67108863;
        private static final int MAXIMUM_EPOCH = 67108863;
        /**
         * Prefix token: epoch in bits 0-25, previous common depth (at most 62) in bits 26-31.
         * Prefix state: token in bits 32-63, window age in bits 6-31, stable depth in bits 0-5. A
         * prefix state of 0 marks the memo as permanently disabled.
         */
        private static final int TOKEN_PREVIOUS_COMMON_SHIFT = 26;
        private static final int WINDOW_AGE_BITS = 26;
        private static final int WINDOW_AGE_MASK = 67108863;
        private static final int PREFIX_WINDOW_AGE_SHIFT = 6;
        private static final int PREFIX_TOKEN_SHIFT = 32;
        private final C3LocalPlaceCatalog.FineCandidateAuthority authority;
        private final int candidateCount;
        private final long maximumModeledBytes;
        private final long modeledBytes;
        private final long[] candidateStates;
        private final long[] nearestSquared;
        private LocalPlaceEnvelope.PlacedEnvelope[] activePrefix = new LocalPlaceEnvelope.PlacedEnvelope[0];
        private int activeDepth;
        /**
         * Starts at epoch 1, so the all-zero initial candidate states are never current.
         */
        private long prefixState = packPrefixState(1, 0, 0, 0);
        private long prefixChanges;

        FineBranchDistanceMemo(C3LocalPlaceCatalog.FineCandidateAuthority authority, long maximumModeledBytes) {
            Objects.requireNonNull(authority, "C3 fine branch-distance authority");
            if (maximumModeledBytes < MODELED_BASE_BYTES) {
                throw new IllegalArgumentException("C3 fine branch-distance budget cannot retain its base authority");
            }
            this.authority = authority;
            candidateCount = authority.candidateCount();
            this.maximumModeledBytes = maximumModeledBytes;
            modeledBytes = modeledBytes(candidateCount);
            // Over budget, the arrays are never allocated. cacheable() is then false for good, and
            // per-candidate calls throw.
            if (modeledBytes > maximumModeledBytes) {
                candidateStates = null;
                nearestSquared = null;
            } else {
                candidateStates = new long[candidateCount];
                nearestSquared = new long[candidateCount];
            }
        }

        FineBranchDistanceMemo prepare(C3LocalPlaceCatalog.FineCandidateAuthority authority,
                LocalPlaceEnvelope.PlacedEnvelope[] envelopes) {
            if (authority != this.authority) {
                throw new IllegalArgumentException("C3 fine branch-distance memo belongs to another authority");
            }
            Objects.requireNonNull(envelopes, "C3 fine branch-distance prefix");
            if (envelopes.length >= 1 && envelopes.length <= MAXIMUM_PREFIX_DEPTH) {
                if (!cacheable()) {
                    return null;
                }
                int depth = envelopes.length;
                if (depth == activeDepth) {
                    boolean sameAsActive = true;
                    for (int index = 0; sameAsActive && index < activeDepth; index++) {
                        sameAsActive = sameEnvelope(activePrefix[index], envelopes[index]);
                    }
                    if (sameAsActive) {
                        return this;
                    }
                }
                // Appending to an unchanged prefix keeps the token, so stored states stay current
                // and only the new tail is applied. Any shorter or altered prefix changes the
                // epoch, which keeps a current state's applied depth within activeDepth.
                boolean extendsActive = depth >= activeDepth;
                for (int index = 0; extendsActive && index < activeDepth; index++) {
                    extendsActive = sameEnvelope(activePrefix[index], envelopes[index]);
                }
                // After construction or a reset the epoch has already moved past every stored
                // state, so a new window starts without another epoch change.
                if (activeDepth == 0) {
                    startCurrentWindow(depth);
                } else if (!extendsActive && !advanceChangedPrefix(0, depth)) {
                    return null;
                }
                // Cloned so later writes to the caller's array cannot alter the memoized prefix.
                activePrefix = (LocalPlaceEnvelope.PlacedEnvelope[]) envelopes.clone();
                activeDepth = depth;
                prefixChanges = Math.addExact(prefixChanges, 1L);
                return this;
            }
            throw new IllegalArgumentException("C3 fine branch-distance prefix depth must be in [1,62]");
        }

        FineBranchDistanceMemo prepareStablePrefix(C3LocalPlaceCatalog.FineCandidateAuthority authority,
                LocalPlaceEnvelope.PlacedEnvelope[] activePrefix, int activeDepth, int stableCommonDepth) {
            if (authority != this.authority) {
                throw new IllegalArgumentException("C3 fine branch-distance memo belongs to another authority");
            }
            Objects.requireNonNull(activePrefix, "C3 fine branch-distance prefix");
            if (activeDepth >= 1 && activeDepth <= MAXIMUM_PREFIX_DEPTH && activeDepth <= activePrefix.length
                    && stableCommonDepth >= 0 && stableCommonDepth <= activeDepth) {
                if (!cacheable()) {
                    return null;
                }
                // After a reset the active depth is 0, so only 0 is accepted then.
                if (stableCommonDepth > Math.min(this.activeDepth, activeDepth)) {
                    throw new IllegalArgumentException("C3 fine branch-distance stable common prefix is invalid");
                }
                // The caller's array is kept by reference. stableCommonDepth is the caller's
                // promise that its first entries did not change since the last call, and it is
                // only used when the storage is the same array.
                if (this.activePrefix == activePrefix && this.activeDepth == activeDepth
                        && stableCommonDepth == activeDepth) {
                    return this;
                }
                boolean sameStorage = this.activePrefix == activePrefix;
                int commonDepth = sameStorage ? Math.min(stableCommonDepth, Math.min(this.activeDepth, activeDepth)) : 0;
                // Extends only when the whole previous prefix is declared stable.
                boolean extendsActive = sameStorage && activeDepth >= this.activeDepth && commonDepth == this.activeDepth;
                if (this.activeDepth == 0) {
                    startCurrentWindow(activeDepth);
                } else if (!extendsActive && !advanceChangedPrefix(commonDepth, activeDepth)) {
                    return null;
                }
                this.activePrefix = activePrefix;
                this.activeDepth = activeDepth;
                prefixChanges = Math.addExact(prefixChanges, 1L);
                return this;
            }
            throw new IllegalArgumentException("C3 fine branch-distance stable prefix is invalid");
        }

        int unappliedEnvelopeCount(int candidate) {
            requireCandidate(candidate);
            long prefixState = this.prefixState;
            requireActivePrefixState(prefixState);
            int prefixToken = prefixToken(prefixState);
            long candidateState = candidateStates[candidate];
            int appliedDepth = candidatePrefixToken(candidateState) == prefixToken
                    ? candidateAppliedDepth(candidateState) : 0;
            if (appliedDepth >= 0 && appliedDepth <= activeDepth) {
                return activeDepth - appliedDepth;
            }
            throw new IllegalStateException("C3 fine branch-distance depth escaped its exact prefix");
        }

        long nearestSquared(int candidate) {
            requireCandidate(candidate);
            int x = authority.x(candidate);
            int z = authority.z(candidate);
            long prefixState = this.prefixState;
            requireActivePrefixState(prefixState);
            int prefixToken = prefixToken(prefixState);
            long candidateState = candidateStates[candidate];
            boolean current = candidatePrefixToken(candidateState) == prefixToken;
            int appliedDepth = current ? candidateAppliedDepth(candidateState) : 0;
            int earliestArgmin = current ? candidateEarliestArgmin(candidateState) : -1;
            if (current) {
                requirePublishedCandidateState(appliedDepth, earliestArgmin);
            }
            long nearest = current ? nearestSquared[candidate] : Long.MAX_VALUE;
            for (int depth = appliedDepth; depth < activeDepth; depth++) {
                long squaredDistanceTo = activePrefix[depth].squaredDistanceTo(x, z);
                // Strict comparison keeps the earliest argmin on ties.
                if (squaredDistanceTo < nearest) {
                    nearest = squaredDistanceTo;
                    earliestArgmin = depth;
                }
            }
            // An empty active prefix, as after a reset, leaves nearest at Long.MAX_VALUE and
            // throws here.
            if (nearest != Long.MAX_VALUE && earliestArgmin >= 0 && earliestArgmin < activeDepth) {
                nearestSquared[candidate] = nearest;
                candidateStates[candidate] = packCandidateState(prefixToken, activeDepth, earliestArgmin);
                return nearest;
            }
            throw new IllegalStateException("C3 fine branch-distance memo has no selected envelope");
        }

        /**
         * Like {@link #nearestSquared(int)}, but also reuses a state from the previous epoch or from
         * the current window when its argmin lies inside the still-shared prefix.
         */
        long nearestSquaredForGroupKey(int candidate, int x, int z, FineNonTraderWorkBudget budget) {
            // x and z are not read from the authority. They must be the candidate's position,
            // because the result is stored under the candidate index and later read by
            // nearestSquared.
            requireCandidate(candidate);
            Objects.requireNonNull(budget, "C3 fine group-key work budget");
            long prefixState = this.prefixState;
            requireActivePrefixState(prefixState);
            int prefixToken = prefixToken(prefixState);
            long candidateState = candidateStates[candidate];
            int candidatePrefixToken = candidatePrefixToken(candidateState);
            int appliedDepth = 0;
            int earliestArgmin = -1;
            if (candidatePrefixToken == prefixToken) {
                appliedDepth = candidateAppliedDepth(candidateState);
                earliestArgmin = candidateEarliestArgmin(candidateState);
                requirePublishedCandidateState(appliedDepth, earliestArgmin);
            } else {
                int currentEpoch = prefixTokenEpoch(prefixToken);
                int candidateEpoch = prefixTokenEpoch(candidatePrefixToken);
                int previousCommon = prefixTokenPreviousCommon(prefixToken);
                // Reuse across one change. The previous and current prefixes share their first
                // previousCommon envelopes, so when the stored argmin lies before the shared
                // depth, the stored minimum is also the minimum over that shared part. For
                // example, [A,B,C] at epoch 5 becomes [A,B,D] at epoch 6 with previousCommon 2. A
                // state from epoch 5 with applied depth 3 and argmin 1 then resumes at depth 2,
                // and only D is evaluated.
                if (previousCommon > 0 && currentEpoch - candidateEpoch == 1) {
                    int candidateAppliedDepth = candidateAppliedDepth(candidateState);
                    int candidateEarliestArgmin = candidateEarliestArgmin(candidateState);
                    int sharedDepth = Math.min(candidateAppliedDepth, previousCommon);
                    if (sharedDepth > 0 && candidateEarliestArgmin < sharedDepth) {
                        appliedDepth = sharedDepth;
                        earliestArgmin = candidateEarliestArgmin;
                    }
                } else {
                    // Window reuse. The stable depth is the smallest common depth of every change
                    // since the window started, so those envelopes are identical in every epoch of
                    // the window. Epochs never wrap, so the subtraction orders them correctly.
                    int stableDepth = prefixStableDepth(prefixState);
                    if (candidateEpoch >= currentEpoch - prefixWindowAge(prefixState) && stableDepth > 0) {
                        int candidateAppliedDepth = candidateAppliedDepth(candidateState);
                        int candidateEarliestArgmin = candidateEarliestArgmin(candidateState);
                        if (candidateAppliedDepth >= stableDepth && candidateEarliestArgmin < stableDepth) {
                            appliedDepth = stableDepth;
                            earliestArgmin = candidateEarliestArgmin;
                        }
                    }
                }
            }
            // Charges the envelopes still to be evaluated before evaluating them.
            budget.recordGroupRankingKeyEvaluations(activeDepth - appliedDepth);
            long nearest = appliedDepth == 0 ? Long.MAX_VALUE : nearestSquared[candidate];
            for (int depth = appliedDepth; depth < activeDepth; depth++) {
                long squaredDistanceTo = activePrefix[depth].squaredDistanceTo(x, z);
                if (squaredDistanceTo < nearest) {
                    nearest = squaredDistanceTo;
                    earliestArgmin = depth;
                }
            }
            if (nearest != Long.MAX_VALUE && earliestArgmin >= 0 && earliestArgmin < activeDepth) {
                nearestSquared[candidate] = nearest;
                candidateStates[candidate] = packCandidateState(prefixToken, activeDepth, earliestArgmin);
                return nearest;
            }
            throw new IllegalStateException("C3 fine branch-distance memo has no selected envelope");
        }

        void resetActiveBranch() {
            if (!cacheable()) {
                return;
            }
            // Advancing the epoch makes every stored state stale. A disabled memo is left
            // unchanged.
            advanceResetPrefix();
            activePrefix = new LocalPlaceEnvelope.PlacedEnvelope[0];
            activeDepth = 0;
            prefixChanges = Math.addExact(prefixChanges, 1L);
        }

        private void startCurrentWindow(int stableDepth) {
            prefixState = packPrefixState(currentEpoch(), 0, 0, stableDepth);
        }

        /** Moves to the next epoch; disables the memo for good once the epoch space is exhausted. */
        private boolean advanceChangedPrefix(int commonDepth, int depth) {
            long prefixState = this.prefixState;
            int epoch = prefixEpoch(prefixState);
            // Epochs never wrap, so a stale token can never match again. Running out of epochs
            // turns caching off for good (prefix state 0).
            if (epoch == MAXIMUM_EPOCH) {
                this.prefixState = 0L;
                return false;
            }
            int windowAge = prefixWindowAge(prefixState);
            int nextEpoch = epoch + 1;
            int nextWindowAge;
            int nextStableDepth;
            // A nonzero common depth keeps the window open and narrows its stable depth. A zero
            // common depth or a saturated window age starts a new window whose stable depth is the
            // whole new prefix.
            if (commonDepth != 0 && windowAge != WINDOW_AGE_MASK) {
                nextWindowAge = windowAge + 1;
                nextStableDepth = Math.min(prefixStableDepth(prefixState), commonDepth);
            } else {
                nextWindowAge = 0;
                nextStableDepth = depth;
            }
            this.prefixState = packPrefixState(nextEpoch, commonDepth, nextWindowAge, nextStableDepth);
            return true;
        }

        private void advanceResetPrefix() {
            int epoch = prefixEpoch(prefixState);
            prefixState = epoch == MAXIMUM_EPOCH ? 0L : packPrefixState(epoch + 1, 0, 0, 0);
        }

        private void requirePublishedCandidateState(int appliedDepth, int earliestArgmin) {
            if (appliedDepth >= 1 && appliedDepth <= activeDepth && earliestArgmin >= 0
                    && earliestArgmin < appliedDepth) {
                return;
            }
            throw new IllegalStateException("C3 fine branch-distance state escaped its exact prefix");
        }

        private void requireCandidate(int candidate) {
            if (candidateStates != null && candidate >= 0 && candidate < candidateCount) {
                return;
            }
            throw new IllegalArgumentException("C3 fine branch-distance candidate escaped its cached authority");
        }

        private static void requireActivePrefixState(long state) {
            if (state == 0L) {
                throw new IllegalStateException("C3 fine branch-distance memo is permanently disabled");
            }
        }

        private static boolean sameEnvelope(LocalPlaceEnvelope.PlacedEnvelope left,
                LocalPlaceEnvelope.PlacedEnvelope right) {
            // Envelopes compare by identity, translations by equality.
            return left.envelope() == right.envelope() && left.translation().equals(right.translation());
        }

        private static long packCandidateState(int prefixToken, int appliedDepth, int earliestArgmin) {
            return Integer.toUnsignedLong(prefixToken) << CANDIDATE_EPOCH_SHIFT
                    | (long) appliedDepth << CANDIDATE_APPLIED_SHIFT | earliestArgmin;
        }

        private static int candidatePrefixToken(long state) {
            return (int) (state >>> CANDIDATE_EPOCH_SHIFT);
        }

        private static int candidateAppliedDepth(long state) {
            return (int) (state >>> CANDIDATE_APPLIED_SHIFT) & DEPTH_MASK;
        }

        private static int candidateEarliestArgmin(long state) {
            return (int) state & DEPTH_MASK;
        }

        private static long packPrefixState(int epoch, int previousCommon, int windowAge, int stableDepth) {
            return Integer.toUnsignedLong(packPrefixToken(epoch, previousCommon)) << PREFIX_TOKEN_SHIFT
                    | (long) windowAge << PREFIX_WINDOW_AGE_SHIFT | stableDepth;
        }

        private static int packPrefixToken(int epoch, int previousCommon) {
            return previousCommon << TOKEN_PREVIOUS_COMMON_SHIFT | epoch;
        }

        private static int prefixToken(long state) {
            return (int) (state >>> PREFIX_TOKEN_SHIFT);
        }

        private static int prefixTokenEpoch(int token) {
            return token & EPOCH_MASK;
        }

        private static int prefixTokenPreviousCommon(int token) {
            return token >>> TOKEN_PREVIOUS_COMMON_SHIFT;
        }

        private static int prefixEpoch(long state) {
            return prefixTokenEpoch(prefixToken(state));
        }

        private static int prefixPreviousCommon(long state) {
            return prefixTokenPreviousCommon(prefixToken(state));
        }

        private static int prefixWindowAge(long state) {
            return (int) (state >>> PREFIX_WINDOW_AGE_SHIFT) & WINDOW_AGE_MASK;
        }

        private static int prefixStableDepth(long state) {
            return (int) state & DEPTH_MASK;
        }

        private int currentEpoch() {
            return prefixEpoch(prefixState);
        }

        private int windowAge() {
            return prefixWindowAge(prefixState);
        }

        private int stablePrefixDepth() {
            return prefixStableDepth(prefixState);
        }

        static long modeledBytes(int candidateCount) {
            if (candidateCount < 1) {
                throw new IllegalArgumentException("C3 fine branch-distance memo needs candidate authority");
            }
            // For example, 1000 candidates give 256 + 2 × (16 + 8000) = 16288 bytes.
            return Math.addExact(MODELED_BASE_BYTES,
                    Math.addExact(FinePrimaryDistanceCache.primitiveArrayBytes(candidateCount, 8),
                    FinePrimaryDistanceCache.primitiveArrayBytes(candidateCount, 8)));
        }

        boolean cacheable() {
            return candidateStates != null && prefixState != 0L;
        }

        long modeledBytes() {
            return modeledBytes;
        }

        long maximumModeledBytes() {
            return maximumModeledBytes;
        }

        int activeDepth() {
            return activeDepth;
        }

        int epoch() {
            return currentEpoch();
        }

        long prefixChanges() {
            return prefixChanges;
        }

        Object activePrefixStorageIdentity() {
            return activePrefix;
        }

        long candidateStateForTest(int candidate) {
            requireCandidate(candidate);
            return candidateStates[candidate];
        }

        int stablePrefixDepthForTest() {
            return stablePrefixDepth();
        }

        int windowStartEpochForTest() {
            return currentEpoch() - windowAge();
        }

        int previousCommonDepthForTest() {
            return prefixPreviousCommon(prefixState);
        }

        static int maximumEpochForTest() {
            return MAXIMUM_EPOCH;
        }

        void forceEpochForTest(int epoch) {
            if (candidateStates != null && epoch >= 1 && epoch <= MAXIMUM_EPOCH) {
                // Clearing all states keeps states from other epochs from being taken as current
                // or reusable.
                Arrays.fill(candidateStates, 0L);
                prefixState = packPrefixState(epoch, 0, 0, activeDepth);
                return;
            }
            throw new IllegalArgumentException("C3 fine branch-distance forced epoch is invalid");
        }
    }

    /**
     * Directory of one ordinal, bound to one coarse anchor.
     */
    static final class FinePrimaryDistanceDirectory implements FinePrimaryGroupCandidateSink {
        private static final int LEFT = 0;
        private static final int RIGHT = 1;
        private static final int COMPONENT_CANDIDATE_BITS = 21;
        /**
         * Low 21 bits set, the width named by COMPONENT_CANDIDATE_BITS.
         */
        private static final long COMPONENT_CANDIDATE_MASK = 2097151L;
        private static final long PRODUCTION_GROUP_REPLAYED = -2L;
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
    }
}

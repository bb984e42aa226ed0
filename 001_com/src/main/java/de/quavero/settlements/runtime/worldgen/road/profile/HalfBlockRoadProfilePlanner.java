/*
 * Plans a road's height along a straight run in half-block steps, so each horizontal block offset
 * gets a height that is either a whole block or a bottom slab. plan turns the vertical delta into
 * one transition per half step and derives the offsets where transitions may occur from the
 * landings and the sorted, merged locked flat ranges. It then walks backwards to find the latest
 * feasible offset for each transition, and greedily picks, front to back, the allowed offset
 * nearest an evenly spaced ideal. The resulting Profile holds heights for offsets 0 through
 * horizontalBlocks inclusive, the chosen transition offsets, and whether any spacing fell below
 * the road class's target grade. Each RoadClass policy supplies a hard minimum spacing, which is
 * enforced, and a target spacing, which is only reported.
 */
package de.quavero.settlements.runtime.worldgen.road.profile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Deterministic half-block vertical road profiles for whole-block horizontal spans.
 * <p>
 * The target grade is preferred, a hard grade is flagged as an exception, and locked flat
 * ranges stay free of vertical transitions.
 */
public final class HalfBlockRoadProfilePlanner {
    /**
     * Static-only utility; the private constructor prevents instances.
     */
    private HalfBlockRoadProfilePlanner() {
    }

    /**
     * Example with LOCAL (minimum 4 blocks per half step, target 5), start 0, end 3, 30 blocks and
     * no landings: allowed offsets are 4..30, latest [22, 26, 30], ideal [10, 20, 30], chosen [10,
     * 20, 30]. Heights are 0 on offsets 0-9, 1 on 10-19, 2 on 20-29 and 3 at 30, and the
     * hard-grade flag is not set.
     */
    public static Profile plan(Request request) {
        Objects.requireNonNull(request, "half-block road profile request");
        // Subtracting in long keeps the difference of two extreme int heights from overflowing;
        // its absolute value is the number of half-step transitions.
        long delta = (long) request.endHalfY() - request.startHalfY();
        long transitionCount64 = Math.abs(delta);
        if (transitionCount64 > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("halfY delta is too large");
        }
        int transitionCount = (int) transitionCount64;
        // A flat road needs no transitions, so even zero horizontal blocks gives a one-entry
        // profile, and locked ranges play no part.
        if (transitionCount == 0) {
            int[] halfYByBlock = new int[Math.addExact(request.horizontalBlocks(), 1)];
            Arrays.fill(halfYByBlock, request.startHalfY());
            return new Profile(request, halfYByBlock, new int[0], false);
        }
        // Any height change needs at least one block between offset 0 and horizontalBlocks.
        if (request.horizontalBlocks() == 0) {
            throw new IllegalArgumentException("a non-flat profile requires horizontal run");
        }
        GradePolicy policy = request.roadClass().policy();
        // Without locked ranges this check is exact: transitions spaced minimumHalfStepRunBlocks
        // apart, starting at startLanding plus that spacing, fit before horizontalBlocks minus
        // endLanding exactly when the run reaches this sum. Locked ranges can still make a run
        // that passes here fail later.
        int minimumRun = minimumHorizontalBlocks(
                transitionCount,
                request.roadClass(),
                request.startLandingBlocks(),
                request.endLandingBlocks()
        );
        if (request.horizontalBlocks() < minimumRun) {
            throw new IllegalArgumentException(
                    "road grade requires at least " + minimumRun + " horizontal blocks, got " + request.horizontalBlocks()
            );
        }
        int firstTransitionMinimum = request.startLandingBlocks();
        // Offsets from lastTransitionMaximum up to horizontalBlocks keep the end height, which
        // gives the end landing its blocks.
        int lastTransitionMaximum = request.horizontalBlocks() - request.endLandingBlocks();
        // The first transition also needs a full minimum half-step run after the start landing, so
        // offsets 0 through firstSchedulableBlock - 1 all stay at startHalfY.
        int firstSchedulableBlock = Math.addExact(firstTransitionMinimum, policy.minimumHalfStepRunBlocks());
        int[] allowed = allowedTransitionOffsets(
                firstSchedulableBlock,
                lastTransitionMaximum,
                request.lockedFlatRanges()
        );
        // Per-transition upper bounds that still leave room for every later transition at the
        // minimum spacing; selectOffsets never exceeds them, so its greedy pass always finds a
        // candidate for the next transition.
        int[] latest = latestFeasibleOffsets(
                allowed,
                transitionCount,
                policy.minimumHalfStepRunBlocks(),
                firstSchedulableBlock
        );
        // Evenly spaced targets ending exactly on lastTransitionMaximum, measured from the start
        // landing rather than from firstSchedulableBlock.
        int[] preferred = idealOffsets(
                firstTransitionMinimum,
                lastTransitionMaximum,
                transitionCount
        );
        int[] scheduled = selectOffsets(
                allowed,
                latest,
                preferred,
                policy.minimumHalfStepRunBlocks(),
                firstSchedulableBlock
        );
        int direction = delta > 0 ? 1 : -1;
        int[] halfYByBlock = new int[Math.addExact(request.horizontalBlocks(), 1)];
        int transitionIndex = 0;
        int current = request.startHalfY();
        halfYByBlock[0] = current;
        // Scheduled offsets are strictly increasing and at least one block apart, so at most one
        // transition falls on each block and one index through scheduled is enough; offset b
        // changes the height between b - 1 and b.
        for (int block = 1; block <= request.horizontalBlocks(); block++) {
            if (transitionIndex < scheduled.length && scheduled[transitionIndex] == block) {
                current = Math.addExact(current, direction);
                transitionIndex++;
            }
            halfYByBlock[block] = current;
        }
        // Confirms that every scheduled offset lay within 1..horizontalBlocks and was consumed in
        // order.
        if (transitionIndex != transitionCount || current != request.endHalfY()) {
            throw new IllegalStateException("half-block profile did not reach its endpoint");
        }
        // Each gap, starting from the start landing, is compared with half the target run; the
        // schedule itself only honours the hard minimum spacing.
        boolean hardException = usesHardGradeException(
                scheduled,
                firstTransitionMinimum,
                policy.targetHalfStepRunBlocks()
        );
        return new Profile(request, halfYByBlock, scheduled, hardException);
    }

    /**
     * Minimum horizontal run for a vertical delta, including start and end landings.
     */
    public static int minimumHorizontalBlocks(
            int verticalHalfSteps,
            RoadClass roadClass,
            int startLandingBlocks,
            int endLandingBlocks
    ) {
        if (verticalHalfSteps < 0 || startLandingBlocks < 0 || endLandingBlocks < 0) {
            throw new IllegalArgumentException("delta and landing lengths must be non-negative");
        }
        Objects.requireNonNull(roadClass, "vertical road class");
        // Example: three half steps on a LOCAL road with landings 2 and 3 need 3 * 4 + 2 + 3 = 17
        // blocks. The product is formed in long so an oversized result is rejected instead of
        // wrapping.
        long required = (long) verticalHalfSteps * roadClass.policy().minimumHalfStepRunBlocks()
                + startLandingBlocks
                + endLandingBlocks;
        if (required > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("required road run exceeds integer range");
        }
        return (int) required;
    }

    /**
     * Preferred target-grade run, including start and end landings.
     */
    public static int preferredHorizontalBlocks(
            int verticalHalfSteps,
            RoadClass roadClass,
            int startLandingBlocks,
            int endLandingBlocks
    ) {
        if (verticalHalfSteps < 0 || startLandingBlocks < 0 || endLandingBlocks < 0) {
            throw new IllegalArgumentException("delta and landing lengths must be non-negative");
        }
        Objects.requireNonNull(roadClass, "vertical road class");
        // Same shape as minimumHorizontalBlocks but with the target spacing; the same LOCAL
        // example gives 3 * 5 + 2 + 3 = 20 blocks.
        long preferred = (long) verticalHalfSteps * roadClass.policy().targetHalfStepRunBlocks()
                + startLandingBlocks
                + endLandingBlocks;
        if (preferred > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("preferred road run exceeds integer range");
        }
        return (int) preferred;
    }

    private static int[] allowedTransitionOffsets(
            int firstAllowed,
            int lastAllowed,
            List<FlatRange> lockedFlatRanges
    ) {
        // Occurs when the landings plus the first minimum run already pass the end bound;
        // latestFeasibleOffsets then rejects the empty result.
        if (firstAllowed > lastAllowed) {
            return new int[0];
        }
        // Every offset in the window is a candidate unless a locked range forbids a height change
        // there; the result stays ascending, which the binary searches rely on.
        int[] values = new int[lastAllowed - firstAllowed + 1];
        int count = 0;
        for (int block = firstAllowed; block <= lastAllowed; block++) {
            if (!transitionLocked(block, lockedFlatRanges)) {
                values[count++] = block;
            }
        }
        return Arrays.copyOf(values, count);
    }

    /**
     * Relies on the ranges being sorted by start and merged, as the Request constructor
     * guarantees.
     */
    private static boolean transitionLocked(int offset, List<FlatRange> lockedFlatRanges) {
        for (FlatRange range : lockedFlatRanges) {
            // A transition at offset changes height between offset - 1 and offset, so it is locked
            // only when both lie in the range; an offset equal to fromBlockInclusive stays
            // allowed, letting the height change on entry. Example: range [3, 6] locks offsets 4,
            // 5 and 6.
            if (offset > range.fromBlockInclusive() && offset <= range.toBlockInclusive()) {
                return true;
            }
            // Later ranges start no earlier than this one, so none of them can cover offset
            // either.
            if (range.fromBlockInclusive() >= offset) {
                return false;
            }
        }
        return false;
    }

    /**
     * Walks transitions from last to first, giving each the largest allowed offset not above the
     * current limit. Example with allowed 4..30, three transitions and spacing 4: 30, then the
     * largest at most 26, then at most 22, giving [22, 26, 30].
     */
    private static int[] latestFeasibleOffsets(
            int[] allowed,
            int transitionCount,
            int minimumRun,
            int firstAllowedOffset
    ) {
        int[] latest = new int[transitionCount];
        int cursor = allowed.length - 1;
        // With no allowed offsets the cursor starts at -1, so the first iteration throws.
        int previousLimit = allowed.length == 0 ? Integer.MIN_VALUE : allowed[allowed.length - 1];
        for (int transition = transitionCount - 1; transition >= 0; transition--) {
            // cursor only moves down, so the whole pass is linear in the number of allowed
            // offsets.
            while (cursor >= 0 && allowed[cursor] > previousLimit) {
                cursor--;
            }
            if (cursor < 0 || allowed[cursor] < firstAllowedOffset) {
                throw new IllegalArgumentException("locked flat ranges leave no legal half-step schedule");
            }
            latest[transition] = allowed[cursor];
            // The next earlier transition must sit at least minimumRun blocks before this one.
            previousLimit = latest[transition] - minimumRun;
        }
        return latest;
    }

    /**
     * Splits the span into transitionCount segments whose lengths differ by at most one, spreading
     * the remainder with an accumulator so the last target lands on lastMaximum. Example:
     * firstMinimum 0, lastMaximum 10, three transitions: quotient 3, remainder 1, segments 3, 3,
     * 4, targets [3, 6, 10].
     */
    private static int[] idealOffsets(int firstMinimum, int lastMaximum, int transitionCount) {
        int span = lastMaximum - firstMinimum;
        int quotient = span / transitionCount;
        int remainder = span % transitionCount;
        int[] ideal = new int[transitionCount];
        int current = firstMinimum;
        int accumulator = 0;
        for (int i = 0; i < transitionCount; i++) {
            int segment = quotient;
            accumulator += remainder;
            if (accumulator >= transitionCount) {
                segment++;
                accumulator -= transitionCount;
            }
            current += segment;
            ideal[i] = current;
        }
        return ideal;
    }

    /**
     * Picks, per transition, the allowed offset closest to the ideal one within the feasible window.
     */
    private static int[] selectOffsets(
            int[] allowed,
            int[] latest,
            int[] ideal,
            int minimumRun,
            int firstAllowedOffset
    ) {
        int[] selected = new int[ideal.length];
        // Seeded so the first window starts exactly at firstAllowedOffset.
        int previous = firstAllowedOffset - minimumRun;
        for (int i = 0; i < ideal.length; i++) {
            // The window runs from the minimum spacing after the previous choice up to this
            // transition's latest feasible offset, which keeps every later window non-empty.
            int minimum = Math.max(firstAllowedOffset, previous + minimumRun);
            int maximum = latest[i];
            // Index range of allowed offsets inside [minimum, maximum]: the first not below
            // minimum through the last not above maximum.
            int firstCandidate = lowerBound(allowed, minimum);
            int lastCandidate = upperBound(allowed, maximum) - 1;
            if (firstCandidate > lastCandidate) {
                throw new IllegalArgumentException("locked flat ranges leave no legal half-step schedule");
            }
            // insertion is the first allowed offset at or above the ideal and insertion - 1 the
            // last below it; both are clamped into the candidate index range, so an ideal outside
            // the window resolves to the nearest window edge.
            int insertion = lowerBound(allowed, ideal[i]);
            int upper = Math.max(firstCandidate, Math.min(lastCandidate, insertion));
            int lower = Math.max(firstCandidate, Math.min(lastCandidate, insertion - 1));
            int upperDistance = Math.abs(allowed[upper] - ideal[i]);
            int lowerDistance = Math.abs(allowed[lower] - ideal[i]);
            // Ties go to the earlier offset. Example: allowed 8 and 12 around an ideal of 10 picks
            // 8.
            selected[i] = lowerDistance <= upperDistance ? allowed[lower] : allowed[upper];
            previous = selected[i];
        }
        return selected;
    }

    /**
     * Example: LOCAL over 12 blocks with three half steps forces offsets [4, 8, 12]; gaps of 4 are
     * below the target of 5, so the profile is flagged.
     */
    private static boolean usesHardGradeException(
            int[] transitionOffsets,
            int firstTransitionMinimum,
            int targetRun
    ) {
        int previous = firstTransitionMinimum;
        for (int transition : transitionOffsets) {
            if (transition - previous < targetRun) {
                return true;
            }
            previous = transition;
        }
        return false;
    }

    /**
     * Index of the first element not less than key, or values.length if none; values must be
     * sorted ascending.
     */
    private static int lowerBound(int[] values, int key) {
        int low = 0;
        int high = values.length;
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (values[middle] < key) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return low;
    }

    /**
     * Index of the first element greater than key, or values.length if none; subtracting one gives
     * the last element not above key.
     */
    private static int upperBound(int[] values, int key) {
        int low = 0;
        int high = values.length;
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (values[middle] <= key) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return low;
    }

    /**
     * Validates each range against the run, sorts by start then end, and folds overlapping ranges
     * together into an unmodifiable list. Example: [5, 8], [2, 4], [4, 6] becomes [2, 8]; ranges
     * that only touch, like [2, 3] and [4, 6], stay separate, so offset 4 between them remains
     * open.
     */
    private static List<FlatRange> canonicalRanges(List<FlatRange> values, int horizontalBlocks) {
        Objects.requireNonNull(values, "locked flat ranges");
        ArrayList<FlatRange> sorted = new ArrayList<>(values.size());
        for (FlatRange value : values) {
            FlatRange range = Objects.requireNonNull(value, "locked flat range");
            if (range.toBlockInclusive() > horizontalBlocks) {
                throw new IllegalArgumentException("locked flat range exceeds road run");
            }
            sorted.add(range);
        }
        sorted.sort(Comparator.comparingInt(FlatRange::fromBlockInclusive)
                .thenComparingInt(FlatRange::toBlockInclusive));
        ArrayList<FlatRange> merged = new ArrayList<>(sorted.size());
        for (FlatRange range : sorted) {
            if (merged.isEmpty()) {
                merged.add(range);
                continue;
            }
            FlatRange previous = merged.getLast();
            if (range.fromBlockInclusive() <= previous.toBlockInclusive()) {
                merged.set(merged.size() - 1, new FlatRange(
                        previous.fromBlockInclusive(),
                        Math.max(previous.toBlockInclusive(), range.toBlockInclusive())
                ));
            } else {
                merged.add(range);
            }
        }
        return List.copyOf(merged);
    }

    /**
     * Each policy gives horizontal blocks per full block of rise at the target and hard grades,
     * plus the enforced spacing between half steps.
     */
    public enum RoadClass {
        REGIONAL(new GradePolicy(16, 12, 6)),
        MAIN(new GradePolicy(16, 12, 6)),
        COLLECTOR(new GradePolicy(12, 10, 5)),
        LOCAL(new GradePolicy(10, 8, 4));

        private final GradePolicy policy;

        RoadClass(GradePolicy policy) {
            this.policy = policy;
        }

        public GradePolicy policy() {
            return policy;
        }
    }

    public record GradePolicy(
            int targetRunPerFullBlock,
            int hardRunPerFullBlock,
            int minimumHalfStepRunBlocks
    ) {
        public GradePolicy {
            // Requires positive values, a target run no steeper than the hard run, and
            // minimumHalfStepRunBlocks equal to hardRunPerFullBlock / 2 under integer division, so
            // an odd hard run rounds the spacing down.
            if (targetRunPerFullBlock <= 0 || hardRunPerFullBlock <= 0 || minimumHalfStepRunBlocks <= 0
                    || targetRunPerFullBlock < hardRunPerFullBlock
                    || hardRunPerFullBlock / 2 != minimumHalfStepRunBlocks) {
                throw new IllegalArgumentException("invalid vertical road grade policy");
            }
        }

        /**
         * Integer division: a target of 10 gives 5 blocks per half step, and an odd target rounds
         * down.
         */
        public int targetHalfStepRunBlocks() {
            return targetRunPerFullBlock / 2;
        }
    }

    /**
     * Inclusive horizontal interval closed to vertical edits between offsets.
     */
    public record FlatRange(int fromBlockInclusive, int toBlockInclusive) {
        public FlatRange {
            // Ranges start at offset 0 or later and cover at least one block; the upper bound
            // against the run is checked when a Request canonicalizes them.
            if (fromBlockInclusive < 0 || toBlockInclusive < fromBlockInclusive) {
                throw new IllegalArgumentException("invalid locked flat range");
            }
        }
    }

    public record Request(
            int startHalfY,
            int endHalfY,
            int horizontalBlocks,
            RoadClass roadClass,
            int startLandingBlocks,
            int endLandingBlocks,
            List<FlatRange> lockedFlatRanges
    ) {
        public Request {
            // Each landing alone must fit in the run; their sum is checked only when plan needs
            // transitions.
            if (horizontalBlocks < 0
                    || startLandingBlocks < 0
                    || endLandingBlocks < 0
                    || startLandingBlocks > horizontalBlocks
                    || endLandingBlocks > horizontalBlocks) {
                throw new IllegalArgumentException("invalid road run or landing length");
            }
            Objects.requireNonNull(roadClass, "vertical road class");
            // The stored list is the sorted, merged, unmodifiable form, so record equality
            // compares normalized ranges.
            lockedFlatRanges = canonicalRanges(lockedFlatRanges, horizontalBlocks);
        }

        public Request(
                int startHalfY,
                int endHalfY,
                int horizontalBlocks,
                RoadClass roadClass
        ) {
            // Form with no landings and no locked ranges.
            this(startHalfY, endHalfY, horizontalBlocks, roadClass, 0, 0, List.of());
        }
    }

    public enum SurfaceKind {
        FULL_BLOCK,
        BOTTOM_SLAB
    }

    /**
     * Arrays are cloned on the way in and on the way out, so callers cannot alter a profile's
     * heights or offsets after planning.
     */
    public static final class Profile {
        private final Request request;
        private final int[] halfYByBlock;
        private final int[] transitionOffsets;
        private final boolean hardGradeException;

        private Profile(
                Request request,
                int[] halfYByBlock,
                int[] transitionOffsets,
                boolean hardGradeException
        ) {
            this.request = request;
            this.halfYByBlock = halfYByBlock.clone();
            this.transitionOffsets = transitionOffsets.clone();
            this.hardGradeException = hardGradeException;
        }

        public Request request() {
            return request;
        }

        public int horizontalBlocks() {
            return request.horizontalBlocks();
        }

        public int halfYAt(int offsetBlock) {
            if (offsetBlock < 0 || offsetBlock >= halfYByBlock.length) {
                throw new IndexOutOfBoundsException(offsetBlock);
            }
            return halfYByBlock[offsetBlock];
        }

        /**
         * Even half heights lie on a whole-block boundary; odd ones end halfway up a block, which
         * a bottom slab provides. floorMod keeps negative heights right, so -1 is a slab.
         */
        public SurfaceKind surfaceKindAt(int offsetBlock) {
            return Math.floorMod(halfYAt(offsetBlock), 2) == 0
                    ? SurfaceKind.FULL_BLOCK
                    : SurfaceKind.BOTTOM_SLAB;
        }

        /**
         * Block below a full-block road plane, or the slab's own block for a bottom-slab surface.
         */
        public int supportingBlockYAt(int offsetBlock) {
            // Example: halfY 6 is a plane at y 3 resting on block 2; halfY 7 is a slab filling the
            // lower half of block 3, so 3 is returned; halfY -1 yields -1 through floorDiv.
            int halfY = halfYAt(offsetBlock);
            return Math.floorMod(halfY, 2) == 0
                    ? Math.floorDiv(halfY, 2) - 1
                    : Math.floorDiv(halfY, 2);
        }

        public int transitionCount() {
            return transitionOffsets.length;
        }

        /**
         * No separate bounds check; an invalid index fails with the array's own exception.
         */
        public int transitionOffset(int index) {
            return transitionOffsets[index];
        }

        public int[] copyHalfYByBlock() {
            return halfYByBlock.clone();
        }

        public int[] copyTransitionOffsets() {
            return transitionOffsets.clone();
        }

        public boolean usesHardGradeException() {
            return hardGradeException;
        }

        /**
         * Inclusive on both ends over offsets 0 through horizontalBlocks; a single-offset query is
         * always flat.
         */
        public boolean isFlat(int fromBlockInclusive, int toBlockInclusive) {
            if (fromBlockInclusive < 0
                    || toBlockInclusive < fromBlockInclusive
                    || toBlockInclusive >= halfYByBlock.length) {
                throw new IllegalArgumentException("invalid profile flat-range query");
            }
            int halfY = halfYByBlock[fromBlockInclusive];
            for (int block = fromBlockInclusive + 1; block <= toBlockInclusive; block++) {
                if (halfYByBlock[block] != halfY) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof Profile profile)) {
                return false;
            }
            return hardGradeException == profile.hardGradeException
                    && request.equals(profile.request)
                    && Arrays.equals(halfYByBlock, profile.halfYByBlock)
                    && Arrays.equals(transitionOffsets, profile.transitionOffsets);
        }

        @Override
        public int hashCode() {
            // Mixes the same four components equals compares, hashing the arrays by content.
            int result = Objects.hash(request, hardGradeException);
            result = 31 * result + Arrays.hashCode(halfYByBlock);
            return 31 * result + Arrays.hashCode(transitionOffsets);
        }
    }
}

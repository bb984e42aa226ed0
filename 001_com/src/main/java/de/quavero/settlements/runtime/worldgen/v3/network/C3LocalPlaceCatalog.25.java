package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongArrays;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;

public final class C3LocalPlaceCatalog {

    private final MacroZone zone;

    /**
     * Backtracking search that places the seven mandatory ordinals with forward-checked conflict
     * domains, then greedily extends ordinals 7 and up. Only the first seven have undoable blocked
     * sets and running available counts. exactBlocked rejections exist for every ordinal and are
     * never undone.
     */
    static final class FinePrefixSearch {
        private final DynamicRegionalPlanner.ZoneGrid grid;
        private final ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variants;
        private final BitSet[][] support;
        private final FineComponentDomain domain;
        private final BitSet[][] blocked;
        private final BitSet[][] exactBlocked;
        private final int[][] availableCount;
        private final LongArrayList blockedTrail = new LongArrayList();
        private final int[] rowXs;
        private final int[] rowStarts;
        /**
         * There is room for up to 15 ordinals, and -1 marks an unselected slot.
         */
        private final int[] selectedCells = new int[15];
        private final int[] selectedVariants = new int[15];
        private final long maximumSearchStates;
        private final long maximumConflictChecks;
        private final long maximumRankWork;
        private final long maximumScannedPoints;
        private final ExactTraderSurfaceMask exactSurfaceMask;
        private final ExactLocalPlacementUnaryMask exactUnaryMask;
        private final BitSet rankedDistanceCandidates = new BitSet();
        private long[] rankedTargetDistances;
        private long[] rankedNearestDistances;
        private int selectedCount;
        private long exploredStates;
        private long conflictChecks;
        private long rankWork;
        private long scannedPoints;
        /**
         * -1 means no backjump is pending.
         */
        private int exactBackjumpOrdinal = -1;

        private FinePrefixSearch(
                DynamicRegionalPlanner.ZoneGrid grid,
                ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> variants,
                BitSet[][] support,
                FineComponentDomain domain,
                long maximumSearchStates,
                long maximumConflictChecks,
                long maximumRankWork,
                long maximumScannedPoints,
                ExactTraderSurfaceMask exactSurfaceMask,
                ExactLocalPlacementUnaryMask exactUnaryMask
        ) {
            this.grid = Objects.requireNonNull(grid, "C3 fine prefix grid");
            this.variants = Objects.requireNonNull(variants, "C3 fine prefix variants");
            this.support = Objects.requireNonNull(support, "C3 fine prefix support");
            this.domain = Objects.requireNonNull(domain, "C3 fine prefix domain");
            // Each budget must allow at least one unit of work. Exceeding any of them throws a
            // C3_FINE_PREFIX_PERFORMANCE_BLOCKER state error.
            if (maximumSearchStates < 1L || maximumConflictChecks < 1L
                    || maximumRankWork < 1L || maximumScannedPoints < 1L) {
                throw new IllegalArgumentException("C3 fine prefix work bounds must be positive");
            }
            this.maximumSearchStates = maximumSearchStates;
            this.maximumConflictChecks = maximumConflictChecks;
            this.maximumRankWork = maximumRankWork;
            this.maximumScannedPoints = maximumScannedPoints;
            this.exactSurfaceMask = exactSurfaceMask;
            this.exactUnaryMask = exactUnaryMask;
            this.blocked = new BitSet[7][];
            this.exactBlocked = new BitSet[support.length][];
            this.availableCount = new int[7][];
            for (int ordinal = 0; ordinal < support.length; ordinal++) {
                this.exactBlocked[ordinal] = new BitSet[support[ordinal].length];
                if (ordinal < this.blocked.length) {
                    this.blocked[ordinal] = new BitSet[support[ordinal].length];
                    this.availableCount[ordinal] = new int[support[ordinal].length];
                }
                for (int variant = 0; variant < support[ordinal].length; variant++) {
                    this.exactBlocked[ordinal][variant] = new BitSet(domain.pointKeys().length);
                    if (ordinal < this.blocked.length) {
                        this.blocked[ordinal][variant] = new BitSet(domain.pointKeys().length);
                        // Each mandatory ordinal starts with its full support, and the counter
                        // falls as cells are blocked.
                        this.availableCount[ordinal][variant] = support[ordinal][variant].cardinality();
                    }
                }
            }
            IntArrayList rowXs = new IntArrayList();
            IntArrayList rowStarts = new IntArrayList();
            int previousX = Integer.MIN_VALUE;
            // Rows are built by grouping consecutive keys with equal X. The range scans rely on
            // pointKeys being sorted by X and then Z, so rowXs is ascending and Z ascends within
            // each row.
            for (int index = 0; index < domain.pointKeys().length; index++) {
                int blockX = keyX(domain.pointKeys()[index]);
                if (index == 0 || blockX != previousX) {
                    rowXs.add(blockX);
                    rowStarts.add(index);
                    previousX = blockX;
                }
            }
            // A sentinel end index lets rowStarts[row + 1] bound the last row too.
            rowStarts.add(domain.pointKeys().length);
            this.rowXs = rowXs.toIntArray();
            this.rowStarts = rowStarts.toIntArray();
            Arrays.fill(selectedCells, -1);
            Arrays.fill(selectedVariants, -1);
        }

        boolean completeMinimum() {
            return completeOrdinal(0);
        }

        private boolean completeOrdinal(int ordinal) {
            if (ordinal == 7) {
                selectedCount = ordinal;
                // The unary mask is checked only once all seven mandatory places are chosen. The
                // result is the first rejected ordinal, or -1 if all pass, and drives the backjump
                // in the loop above.
                exactBackjumpOrdinal = firstRejectedExactUnaryOrdinal();
                return exactBackjumpOrdinal < 0;
            }
            for (long candidate : rankedCandidates(ordinal, true)) {
                requireFineSearchStateBudget();
                int variant = encodedVariant(candidate);
                int cell = encodedCandidate(candidate);
                if (!compatible(ordinal, variant, cell)
                        || !exactSurfaceClear(ordinal, variant, cell)) {
                    continue;
                }
                // The selection is recorded before recursing because the next level's target and
                // separation ranking read selectedCount and the chosen envelopes.
                selectedVariants[ordinal] = variant;
                selectedCells[ordinal] = cell;
                selectedCount = ordinal + 1;
                int mark = blockedTrail.size();
                // blockFutureDomains may push trail entries before it returns false. So the
                // restore below must run in both the pruned and the failed-recursion cases.
                if (blockFutureDomains(ordinal, variant, cell) && completeOrdinal(ordinal + 1)) {
                    return true;
                }
                restoreBlockedDomains(mark);
                selectedVariants[ordinal] = -1;
                selectedCells[ordinal] = -1;
                selectedCount = ordinal;
                // A rejection at the terminal unary check unwinds every deeper level with false
                // until the rejected ordinal is reached. That level clears the flag and tries its
                // next candidate, and the rejected cell is already in exactBlocked. Reaching a
                // level below the target means the unwind skipped past it, which is an error.
                if (exactBackjumpOrdinal >= 0) {
                    if (exactBackjumpOrdinal < ordinal) {
                        return false;
                    }
                    if (exactBackjumpOrdinal != ordinal) {
                        throw new IllegalStateException("C3 fine exact backjump skipped its target ordinal");
                    }
                    exactBackjumpOrdinal = -1;
                }
            }
            return false;
        }

        private int firstRejectedExactUnaryOrdinal() {
            if (exactUnaryMask == null) {
                return -1;
            }
            for (int ordinal = 0; ordinal < 7; ordinal++) {
                int variant = selectedVariants[ordinal];
                int cell = selectedCells[ordinal];
                if (variant < 0 || cell < 0) {
                    throw new IllegalStateException("C3 fine terminal unary received a partial proposal");
                }
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = variants.get(ordinal).get(variant);
                long point = domain.pointKeys()[cell];
                if (!exactUnaryMask.result(grid.zone(), template,
                                new RegionalSettlementPlan.Point(keyX(point), keyZ(point)))
                        .accepted()) {
                    recordExactBlock(ordinal, variant, cell);
                    return ordinal;
                }
            }
            return -1;
        }

        private boolean blockFutureDomains(
                int ordinal,
                int variant,
                int cell
        ) {
            long point = domain.pointKeys()[cell];
            LocalPlaceEnvelope.PlacedEnvelope selected = variants.get(ordinal).get(variant)
                    .envelope().at(keyX(point), keyZ(point));
            for (int future = ordinal + 1; future < 7; future++) {
                int available = 0;
                for (int futureVariant = 0; futureVariant < support[future].length; futureVariant++) {
                    blockLocalConflicts(selected, future, futureVariant,
                            variants.get(future).get(futureVariant));
                    available |= availableCount[future][futureVariant] > 0 ? 1 : 0;
                }
                // This is forward checking: if any later mandatory ordinal has no unblocked cell
                // in any variant, this choice cannot complete and is pruned at once.
                if (available == 0) {
                    return false;
                }
            }
            return true;
        }

        private void restoreBlockedDomains(int mark) {
            while (blockedTrail.size() > mark) {
                long key = blockedTrail.removeLong(blockedTrail.size() - 1);
                // This reverses encodeBlockedCandidate.
                int ordinal = (int) (key >>> 56);
                int variant = (int) (key >>> 32) & 0xFF_FF_FF;
                int cell = (int) key;
                // Every trail entry must still be blocked, because entries are popped exactly once
                // and in reverse order.
                if (!blocked[ordinal][variant].get(cell)) {
                    throw new IllegalStateException("C3 fine prefix trail lost a blocked point");
                }
                blocked[ordinal][variant].clear(cell);
                availableCount[ordinal][variant]++;
            }
        }

        /**
         * The greedy extension takes the first compatible candidate per ordinal in rank order and
         * never backtracks. It stops at the first ordinal with no candidate, when the rank budget
         * runs out, or when the surface mask signals a performance blocker.
         */
        void extendMaximum() {
            for (int ordinal = 7;
                    ordinal < variants.size(); ordinal++) {
                boolean selected = false;
                long[] candidates = rankedCandidates(ordinal, false);
                if (candidates == null) {
                    return;
                }
                for (long candidate : candidates) {
                    int variant = encodedVariant(candidate);
                    int cell = encodedCandidate(candidate);
                    if (compatible(ordinal, variant, cell)) {
                        try {
                            if (!exactSurfaceClear(ordinal, variant, cell)) {
                                continue;
                            }
                        } catch (IllegalStateException exception) {
                            if (exactSurfaceMask != null
                                    && ExactTraderSurfaceMask.isPerformanceBlocker(exception)) {
                                return;
                            }
                            throw exception;
                        }
                        selectedVariants[ordinal] = variant;
                        selectedCells[ordinal] = cell;
                        selectedCount = ordinal + 1;
                        selected = true;
                        break;
                    }
                }
                if (!selected) {
                    return;
                }
            }
        }

        private boolean exactSurfaceClear(int ordinal, int variant, int cell) {
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = variants.get(ordinal).get(variant);
            long key = domain.pointKeys()[cell];
            RegionalSettlementPlan.Point anchor = new RegionalSettlementPlan.Point(
                    keyX(key), keyZ(key));
            // When a unary mask is present, the first seven ordinals defer all exact checks to the
            // terminal unary pass, so the surface mask is never consulted for them.
            if (ordinal < 7 && exactUnaryMask != null) {
                return true;
            }
            if (exactSurfaceMask == null
                    || template.identity().traderRole() == RegionalSettlementPlan.TraderRole.NONE) {
                return true;
            }
            boolean accepted = exactSurfaceMask.clear(template.envelope(), anchor);
            if (!accepted) {
                recordExactBlock(ordinal, variant, cell);
            }
            return accepted;
        }

        /**
         * This is idempotent, so the available count drops only once per cell. Counts exist only
         * for the first seven ordinals.
         */
        private void recordExactBlock(int ordinal, int variant, int cell) {
            if (exactBlocked[ordinal][variant].get(cell)) {
                return;
            }
            exactBlocked[ordinal][variant].set(cell);
            if (ordinal < availableCount.length) {
                availableCount[ordinal][variant]--;
            }
        }

        int selectedCount() {
            return selectedCount;
        }

        long rankWork() {
            return rankWork;
        }

        long scannedPoints() {
            return scannedPoints;
        }

        long exploredStates() {
            return exploredStates;
        }

        private long[] rankedCandidates(int ordinal, boolean requireMinimum) {
            int total = reserveFineRankWork(ordinal, requireMinimum);
            if (total < 0) {
                return null;
            }
            LongArrayList candidates = new LongArrayList(total);
            for (int variant = 0; variant < support[ordinal].length; variant++) {
                BitSet available = support[ordinal][variant];
                for (int cell = available.nextSetBit(0); cell >= 0; cell = available.nextSetBit(cell + 1)) {
                    if ((ordinal >= blocked.length || !blocked[ordinal][variant].get(cell))
                            && !exactBlocked[ordinal][variant].get(cell)) {
                        candidates.add(encodeFineCandidate(variant, cell));
                    }
                }
            }
            RegionalSettlementPlan.Point target = fineTarget();
            LocalPlaceEnvelope.PlacedEnvelope[] placed = selectedEnvelopes();
            long[] values = candidates.toLongArray();
            // From 64 candidates up, distances are cached per cell so the comparator does not
            // recompute them on every comparison. Both branches give the same order. Ties fall
            // back to smaller variant priority, then nearer the target, then farther from the
            // placed envelopes, then point key order, so the result is deterministic.
            if (values.length >= 64) {
                prepareRankDistances(values, target, placed);
                long[] targetDistances = rankedTargetDistances;
                long[] nearestDistances = rankedNearestDistances;
                LongArrays.quickSort(values, (left, right) -> {
                    int variantCompare = compareFineVariantPriority(ordinal,
                            encodedVariant(left), encodedVariant(right));
                    if (variantCompare != 0) {
                        return variantCompare;
                    }
                    int leftCell = encodedCandidate(left);
                    int rightCell = encodedCandidate(right);
                    int target2Compare = Long.compare(targetDistances[leftCell],
                            targetDistances[rightCell]);
                    if (target2Compare != 0) {
                        return target2Compare;
                    }
                    int separationCompare = Long.compare(nearestDistances[rightCell],
                            nearestDistances[leftCell]);
                    if (separationCompare != 0) {
                        return separationCompare;
                    }
                    return comparePointKeys(domain.pointKeys()[leftCell],
                            domain.pointKeys()[rightCell]);
                });
                return values;
            }
            LongArrays.quickSort(values, (left, right) -> {
                int variantCompare = compareFineVariantPriority(ordinal,
                        encodedVariant(left), encodedVariant(right));
                if (variantCompare != 0) {
                    return variantCompare;
                }
                int leftCell = encodedCandidate(left);
                int rightCell = encodedCandidate(right);
                long leftKey = domain.pointKeys()[leftCell];
                long rightKey = domain.pointKeys()[rightCell];
                int targetCompare = Long.compare(squaredDistance(leftKey, target),
                        squaredDistance(rightKey, target));
                if (targetCompare != 0) {
                    return targetCompare;
                }
                int separationCompare = Long.compare(nearestDistance(rightKey, placed),
                        nearestDistance(leftKey, placed));
                if (separationCompare != 0) {
                    return separationCompare;
                }
                return comparePointKeys(leftKey, rightKey);
            });
            return values;
        }

        private void prepareRankDistances(
                long[] values,
                RegionalSettlementPlan.Point target,
                LocalPlaceEnvelope.PlacedEnvelope[] placed
        ) {
            int cellCount = domain.pointKeys().length;
            // The cache arrays are sized to the domain and reused across calls. Only the entries
            // for this call's candidate cells are refreshed, and only those are read by the
            // comparator.
            if (rankedTargetDistances == null) {
                rankedTargetDistances = new long[cellCount];
                rankedNearestDistances = new long[cellCount];
            }
            rankedDistanceCandidates.clear();
            for (long value : values) {
                rankedDistanceCandidates.set(encodedCandidate(value));
            }
            for (int cell = rankedDistanceCandidates.nextSetBit(0); cell >= 0;
                    cell = rankedDistanceCandidates.nextSetBit(cell + 1)) {
                long key = domain.pointKeys()[cell];
                rankedTargetDistances[cell] = squaredDistance(key, target);
                rankedNearestDistances[cell] = nearestDistance(key, placed);
            }
        }

        private int compareFineVariantPriority(int ordinal, int leftVariant, int rightVariant) {
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate left =
                    variants.get(ordinal).get(leftVariant);
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate right =
                    variants.get(ordinal).get(rightVariant);
            // Non-village ordinals keep variant index order. Village variants are tried smallest
            // first. For example, bounds minX -10, maxX 9, minZ 0, maxZ 11 give a width of 20 and
            // a depth of 12, so the extent is 20 and the area is 240.
            if (left.identity().role() != RegionalSettlementPlan.LocationRole.VILLAGE) {
                return Integer.compare(leftVariant, rightVariant);
            }
            LocalPlaceEnvelope.Bounds leftBounds = left.envelope().bounds();
            LocalPlaceEnvelope.Bounds rightBounds = right.envelope().bounds();
            long leftWidth = Math.addExact(Math.subtractExact((long) leftBounds.maxX(),
                    (long) leftBounds.minX()), 1L);
            long leftDepth = Math.addExact(Math.subtractExact((long) leftBounds.maxZ(),
                    (long) leftBounds.minZ()), 1L);
            long rightWidth = Math.addExact(Math.subtractExact((long) rightBounds.maxX(),
                    (long) rightBounds.minX()), 1L);
            long rightDepth = Math.addExact(Math.subtractExact((long) rightBounds.maxZ(),
                    (long) rightBounds.minZ()), 1L);
            int extentCompare = Long.compare(Math.max(leftWidth, leftDepth),
                    Math.max(rightWidth, rightDepth));
            if (extentCompare != 0) {
                return extentCompare;
            }
            int areaCompare = Long.compare(Math.multiplyExact(leftWidth, leftDepth),
                    Math.multiplyExact(rightWidth, rightDepth));
            return areaCompare != 0 ? areaCompare : Integer.compare(leftVariant, rightVariant);
        }

        private int reserveFineRankWork(int ordinal, boolean required) {
            int total = 0;
            for (int variant = 0; variant < support[ordinal].length; variant++) {
                // Ordinals 7 and up have no available count, so their count is support minus exact
                // rejections. Those rejections are only ever recorded on cells taken from support.
                int available = ordinal < availableCount.length ? availableCount[ordinal][variant]
                        : Math.subtractExact(support[ordinal][variant].cardinality(),
                        exactBlocked[ordinal][variant].cardinality());
                total = Math.addExact(total, available);
            }
            // This is written as a subtraction so the check cannot overflow. Mandatory ranking
            // throws when over budget, and optional ranking returns -1 so extension stops quietly.
            if (rankWork > maximumRankWork - (long) total) {
                if (!required) {
                    return -1;
                }
                throw new IllegalStateException("C3_FINE_PREFIX_PERFORMANCE_BLOCKER:rank_work="
                        + (rankWork + total) + ";bound=" + maximumRankWork);
            }
            rankWork += total;
            return total;
        }

        private void blockLocalConflicts(
                LocalPlaceEnvelope.PlacedEnvelope selected,
                int ordinal,
                int variant,
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template
        ) {
            LocalPlaceEnvelope.Bounds selectedBounds = selected.bounds();
            LocalPlaceEnvelope.Bounds candidateBounds = template.envelope().bounds();
            // Anchor range whose envelope could come closer than the minimum gap of 96 blocks.
            int minX = clampWorldCoordinate(selectedBounds.minX() - 95L
                    - candidateBounds.maxX());
            int maxX = clampWorldCoordinate(selectedBounds.maxX() + 95L
                    - candidateBounds.minX());
            int minZ = clampWorldCoordinate(selectedBounds.minZ() - 95L
                    - candidateBounds.maxZ());
            int maxZ = clampWorldCoordinate(selectedBounds.maxZ() + 95L
                    - candidateBounds.minZ());
            // A negative result is the insertion point, which is the first row whose X is at least
            // minX.
            int row = Arrays.binarySearch(rowXs, minX);
            if (row < 0) {
                row = -row - 1;
            }
            for (; row < rowXs.length && rowXs[row] <= maxX; row++) {
                int start = rowStarts[row];
                int end = rowStarts[row + 1];
                int begin = lowerBoundZ(start, end, minZ);
                for (int cell = begin; cell < end; cell++) {
                    int blockZ = keyZ(domain.pointKeys()[cell]);
                    if (blockZ > maxZ) {
                        break;
                    }
                    // The scan budget counts every point visited in the window. The conflict
                    // budget counts only the gap tests on cells that are still available.
                    requireFineScanBudget();
                    if (!support[ordinal][variant].get(cell)
                            || blocked[ordinal][variant].get(cell)
                            || exactBlocked[ordinal][variant].get(cell)) {
                        continue;
                    }
                    requireFineConflictBudget();
                    if (!selected.hasMinimumGap(
                            template.envelope().at(rowXs[row], blockZ),
                            96)) {
                        blocked[ordinal][variant].set(cell);
                        availableCount[ordinal][variant]--;
                        blockedTrail.add(encodeBlockedCandidate(ordinal, variant, cell));
                    }
                }
            }
        }

        /**
         * Returns the first index in [start, end) whose Z is at least minimumZ, or end if there is
         * none. It needs Z to be ascending within the row.
         */
        private int lowerBoundZ(int start, int end, int minimumZ) {
            int low = start;
            int high = end;
            while (low < high) {
                int middle = low + ((high - low) >>> 1);
                if (keyZ(domain.pointKeys()[middle]) < minimumZ) {
                    low = middle + 1;
                } else {
                    high = middle;
                }
            }
            return low;
        }

        // Packs ordinal (bits 56+), variant (24 bits at 32) and cell (low 32 bits).
        private static long encodeBlockedCandidate(int ordinal, int variant, int cell) {
            if (ordinal < 0 || ordinal >= 7
                    || variant < 0 || variant > 0xFF_FF_FF || cell < 0) {
                throw new IllegalArgumentException("invalid C3 fine blocked-domain key");
            }
            return ((long) ordinal << 56) | ((long) variant << 32) | (cell & 0xFF_FF_FF_FFL);
        }

        private void requireFineSearchStateBudget() {
            exploredStates++;
            if (exploredStates > maximumSearchStates) {
                throw new IllegalStateException("C3_FINE_PREFIX_PERFORMANCE_BLOCKER:states="
                        + exploredStates + ";bound=" + maximumSearchStates);
            }
        }

        private void requireFineConflictBudget() {
            conflictChecks++;
            if (conflictChecks > maximumConflictChecks) {
                throw new IllegalStateException("C3_FINE_PREFIX_PERFORMANCE_BLOCKER:conflicts="
                        + conflictChecks + ";bound=" + maximumConflictChecks);
            }
        }

        private void requireFineScanBudget() {
            scannedPoints++;
            if (scannedPoints > maximumScannedPoints) {
                throw new IllegalStateException("C3_FINE_PREFIX_PERFORMANCE_BLOCKER:scanned_points="
                        + scannedPoints + ";bound=" + maximumScannedPoints);
            }
        }

        /**
         * Saturates to the int range so windows near the world edge do not overflow when
         * converted.
         */
        private static int clampWorldCoordinate(long coordinate) {
            return Math.toIntExact(Math.max(Integer.MIN_VALUE,
                    Math.min(Integer.MAX_VALUE, coordinate)));
        }

        private static long squaredDistance(long key, RegionalSettlementPlan.Point point) {
            long dx = (long) keyX(key) - point.x();
            long dz = (long) keyZ(key) - point.z();
            // Exact arithmetic throws rather than wrapping for far-apart coordinates.
            return Math.addExact(Math.multiplyExact(dx, dx), Math.multiplyExact(dz, dz));
        }

        private static long nearestDistance(
                long key,
                LocalPlaceEnvelope.PlacedEnvelope[] placed
        ) {
            // With nothing placed this is Long.MAX_VALUE for every key, so separation never breaks
            // ties.
            long nearest = Long.MAX_VALUE;
            for (LocalPlaceEnvelope.PlacedEnvelope envelope : placed) {
                nearest = Math.min(nearest, envelope.squaredDistanceTo(keyX(key), keyZ(key)));
            }
            return nearest;
        }

        /**
         * The first mandatory place aims at the preferred capital. Later places aim at the
         * coverage cell whose nearest placed envelope is farthest away, and ties go to smaller X,
         * then smaller Z.
         */
        private RegionalSettlementPlan.Point fineTarget() {
            if (selectedCount == 0) {
                return grid.preferredCapital();
            }
            LocalPlaceEnvelope.PlacedEnvelope[] placed = selectedEnvelopes();
            // getFirst throws on an empty list, so coverage cells must exist once anything is
            // selected.
            RegionalSettlementPlan.Point best = domain.coverageCells().getFirst().point();
            // Starting at -1 guarantees the first cell is accepted even at distance zero.
            long bestDistance = -1L;
            for (DynamicRegionalPlanner.UsableCell cell : domain.coverageCells()) {
                RegionalSettlementPlan.Point point = cell.point();
                long distance = Long.MAX_VALUE;
                for (LocalPlaceEnvelope.PlacedEnvelope envelope : placed) {
                    distance = Math.min(distance,
                            envelope.squaredDistanceTo(point.x(), point.z()));
                }
                if (distance > bestDistance || (distance == bestDistance
                        && (point.x() < best.x() || (point.x() == best.x() && point.z() < best.z())))) {
                    bestDistance = distance;
                    best = point;
                }
            }
            return best;
        }

    }

}

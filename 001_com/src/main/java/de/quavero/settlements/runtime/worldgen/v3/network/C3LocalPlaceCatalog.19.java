package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public final class C3LocalPlaceCatalog {

    private static final class PersistentLazyAuthority
            implements LazyC3CandidateSearch.Authority<
                    GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> {
        private final LazyPreparation preparation;
        private final LazySessionConstraints constraints;
        private final int spatialOwnerCount;
        private final int maximumVariantCount;
        private final int ownerCount;
        private final boolean ownerCoverageOrderIdentical;
        /**
         * The budget is cumulative over the authority's lifetime, allowing up to 50,000,000
         * recorded units across all rankings and cache probes that use it.
         */
        private final LazyCumulativeWorkBudget scanWork =
                new LazyCumulativeWorkBudget("scan-work-budget", 50000000L);

        private record TargetRanking(
                RegionalSettlementPlan.Point target,
                LocalPlaceEnvelope.PlacedEnvelope[] placed,
                long[] ownerNearestDistances,
                long routingRevision,
                long constraintRevision) {
        }

        private record PrefixRanking(
                int[] candidateIds,
                long routingRevision,
                long constraintRevision,
                long[] nearestDistances) {
            private PrefixRanking {
                Objects.requireNonNull(candidateIds, "C3 lazy prefix candidates");
                Objects.requireNonNull(nearestDistances, "C3 lazy prefix distances");
            }

            private static PrefixRanking capture(
                    int[] priorIds,
                    int priorCount,
                    long routingRevision,
                    long constraintRevision,
                    long[] nearestDistances) {
                // Only the first priorCount ids are copied. The distance array is stored as
                // passed, so later writes to it show through.
                return new PrefixRanking(Arrays.copyOf(priorIds, priorCount),
                        routingRevision, constraintRevision, nearestDistances);
            }

            private boolean matchesPrefix(
                    int[] priorIds,
                    int priorCount,
                    long expectedRoutingRevision,
                    long expectedConstraintRevision,
                    int expectedDistanceCount) {
                // A cached prefix counts only if its length, both revisions and the distance count
                // match, and then every id must match in order.
                if (priorCount == candidateIds.length && priorIds != null
                        && priorIds.length >= priorCount
                        && routingRevision == expectedRoutingRevision
                        && constraintRevision == expectedConstraintRevision
                        && nearestDistances.length == expectedDistanceCount) {
                    for (int index = 0; index < candidateIds.length; index++) {
                        if (priorIds[index] != candidateIds[index]) {
                            return false;
                        }
                    }
                    return true;
                }
                return false;
            }
        }

        // Cached nearest-distance tables, indexed by prefix length.
        private final PrefixRanking[] prefixRankings = new PrefixRanking[15];

        // Picks the coverage cell farthest from every placed envelope; ties go to the lowest point.
        private TargetRanking targetRanking(int[] priorIds, int priorCount, boolean reuseNearestDistances) {
            long routingRevision = revision();
            long constraintRevision = constraints.revision;
            // With nothing placed yet, the target is the preferred capital and no distance table
            // exists.
            if (priorCount == 0) {
                return new TargetRanking(preparation.grid().preferredCapital(),
                        new LocalPlaceEnvelope.PlacedEnvelope[0], null,
                        routingRevision, constraintRevision);
            }
            LocalPlaceEnvelope.PlacedEnvelope[] envelopes = placed(priorIds, priorCount);
            // getFirst throws when there are no coverage cells.
            RegionalSettlementPlan.Point target = preparation.coverageCells().getFirst().point();
            // Starting below zero guarantees the first cell is taken, since squared distances are
            // never negative.
            long farthest = -1L;
            // Reuse needs identical owner and coverage order. The cached table for the prefix
            // without the last place is then extended with the newest envelope alone; otherwise
            // all distances are recomputed.
            long[] nearestDistances = reuseNearestDistances && ownerCoverageOrderIdentical
                    ? matchingPrefixNearestDistances(priorIds, priorCount - 1)
                    : null;
            if (reuseNearestDistances && ownerCoverageOrderIdentical) {
                nearestDistances = nearestDistances == null
                        ? fullNearestDistances(preparation.coverageCells(), envelopes, scanWork)
                        : extendNearestDistances(preparation.coverageCells(),
                                envelopes[priorCount - 1], nearestDistances, scanWork);
            }
            for (int cellIndex = 0; cellIndex < preparation.coverageCells().size(); cellIndex++) {
                DynamicRegionalPlanner.UsableCell cell = preparation.coverageCells().get(cellIndex);
                long nearest;
                // Without a table, each cell scans every placed envelope and charges one unit of
                // scanWork per pair.
                if (nearestDistances != null) {
                    nearest = nearestDistances[cellIndex];
                } else {
                    nearest = Long.MAX_VALUE;
                    for (LocalPlaceEnvelope.PlacedEnvelope envelope : envelopes) {
                        scanWork.record();
                        nearest = Math.min(nearest,
                                envelope.squaredDistanceTo(cell.point().x(), cell.point().z()));
                    }
                }
                RegionalSettlementPlan.Point candidate = cell.point();
                if (nearest > farthest
                        || nearest == farthest && compareLazyPoints(candidate, target) < 0) {
                    target = candidate;
                    farthest = nearest;
                }
            }
            return new TargetRanking(target, envelopes, nearestDistances,
                    routingRevision, constraintRevision);
        }

        private long[] matchingPrefixNearestDistances(int[] priorIds, int prefixLength) {
            // Prefix 0 is never looked up; usable lengths are 1 to 14.
            if (ownerCoverageOrderIdentical && prefixLength >= 1
                    && prefixLength < prefixRankings.length) {
                PrefixRanking ranking = prefixRankings[prefixLength];
                return ranking != null
                        && ranking.matchesPrefix(priorIds, prefixLength, revision(),
                                constraints.revision, preparation.coverageCells().size())
                        ? ranking.nearestDistances()
                        : null;
            }
            return null;
        }

        private long[] matchesTerminalPrefix(int[] priorIds, int priorCount) {
            return matchingPrefixNearestDistances(priorIds, priorCount - 1);
        }

        /**
         * Boolean form of requireOwnerForOrdinal. It rejects out-of-range ordinals, negative or
         * foreign owners, and variants that the ordinal's schedule lacks.
         */
        private boolean validCandidateForOrdinal(int ordinal, int candidate) {
            if (ordinal < 0 || ordinal >= 15 || candidate < 0) {
                return false;
            }
            // ownerIndex runs only after the negative check, so a negative candidate never reaches
            // it.
            int owner = LazyC3CandidateSearch.ownerIndex(candidate);
            return owner >= 0 && owner < ownerCount
                    && variantIndexFromOwner(owner)
                    < preparation.scheduledVariants().get(ordinal).size();
        }

        private void requireOwnerForOrdinal(int ordinal, int ownerIndex) {
            if (ordinal < 0 || ordinal >= 15
                    || ownerIndex < 0 || ownerIndex >= ownerCount
                    || variantIndexFromOwner(ownerIndex)
                    >= preparation.scheduledVariants().get(ordinal).size()) {
                throw new IllegalArgumentException(
                        "C3 lazy owner escaped its authored ordinal partition");
            }
        }

        private void requirePrefix(int ordinal, int[] priorIds, int priorCount) {
            // The prefix must hold exactly one id per earlier ordinal.
            if (ordinal < 0 || ordinal >= 15
                    || priorIds == null || priorCount != ordinal) {
                throw new IllegalArgumentException(
                        "C3 lazy prefix escaped its ordinal authority");
            }
        }

        private int encodeOwner(int ordinal, int candidateIndex) {
            if (ordinal < 0 || ordinal >= maximumVariantCount
                    || candidateIndex < 0 || candidateIndex >= spatialOwnerCount) {
                throw new IllegalArgumentException("invalid C3 lazy authored owner");
            }
            // Owners are laid out variant-major. With spatialOwnerCount 10, ordinal 2 and
            // candidate 3 encode to 23, which variantIndexFromOwner and spatialOwner split back
            // into 2 and 3. The exact arithmetic throws on overflow.
            return Math.addExact(Math.multiplyExact(ordinal, spatialOwnerCount),
                    candidateIndex);
        }

        private int candidateOwner(int encodedOwner) {
            // Negative encodings are rejected before they are decoded into an owner.
            if (encodedOwner < 0) {
                throw new IllegalArgumentException("negative C3 lazy candidate");
            }
            int owner = LazyC3CandidateSearch.ownerIndex(encodedOwner);
            if (owner >= ownerCount) {
                throw new IllegalArgumentException(
                        "C3 lazy candidate escaped its owner authority");
            }
            return owner;
        }

        private int variantIndex(int candidate) {
            return variantIndexFromOwner(candidateOwner(candidate));
        }

        private int variantIndexFromOwner(int ownerIndex) {
            return Math.floorDiv(ownerIndex, spatialOwnerCount);
        }

        private int spatialOwner(int ownerIndex) {
            return Math.floorMod(ownerIndex, spatialOwnerCount);
        }
    }

    private static void requireCanonicalLazyBand(int minimumIndex, int maximumIndex) {
        // Both bounds are inclusive, and an empty band is rejected.
        if (minimumIndex < 1 || maximumIndex < minimumIndex
                || maximumIndex > 15) {
            throw new IllegalArgumentException("C3 lazy target band must remain inside 1..15");
        }
    }

    private static int compareLazyEndpoint(
            int leftTimedIndex,
            RegionalSettlementPlan.Point leftAnchor,
            int rightTimedIndex,
            RegionalSettlementPlan.Point rightAnchor) {
        // Ordered by timed index first, then by x, then by z.
        int rank = Integer.compare(leftTimedIndex, rightTimedIndex);
        return rank != 0 ? rank : compareLazyPoints(leftAnchor, rightAnchor);
    }

    private static int compareLazyPoints(
            RegionalSettlementPlan.Point left,
            RegionalSettlementPlan.Point right) {
        int x = Integer.compare(left.x(), right.x());
        return x != 0 ? x : Integer.compare(left.z(), right.z());
    }

    private static long[] canonicalLazyPortKeys(
            List<RegionalSettlementPlan.Point> source,
            String label) {
        Objects.requireNonNull(source, "C3 lazy reachability " + label + " ports");
        if (source.isEmpty()) {
            throw new IllegalArgumentException("C3 lazy reachability " + label
                    + " partition is empty");
        }
        long[] ordered = new long[source.size()];
        for (int index = 0; index < source.size(); index++) {
            ordered[index] = lazyReachabilityPortKey(Objects.requireNonNull(source.get(index),
                    "C3 lazy reachability " + label + " port"));
        }
        // Sorted, duplicate-free keys are required by the merge in requireDisjointLazyPortKeys and
        // by the binary search in containsLazyPortKey.
        Arrays.sort(ordered);
        for (int index = 1; index < ordered.length; index++) {
            if (ordered[index - 1] == ordered[index]) {
                throw new IllegalArgumentException(
                        "duplicate C3 lazy reachability port");
            }
        }
        return ordered;
    }

    private static void requireDisjointLazyPortKeys(long[] left, long[] right) {
        int leftIndex = 0;
        int rightIndex = 0;
        // A single merge walk over both sorted arrays. It stops at the end of the shorter one, so
        // an empty array always passes.
        while (leftIndex < left.length && rightIndex < right.length) {
            int comparison = Long.compare(left[leftIndex], right[rightIndex]);
            if (comparison == 0) {
                throw new IllegalArgumentException(
                        "C3 lazy reachability-cut partitions overlap");
            }
            if (comparison < 0) {
                leftIndex++;
            } else {
                rightIndex++;
            }
        }
    }

    private static boolean containsLazyPortKey(long[] keys, long searchedKey) {
        return Arrays.binarySearch(keys, searchedKey) >= 0;
    }

    private static long lazyReachabilityPortKey(RegionalSettlementPlan.Point point) {
        return RegionalGridRoutePlanner.ReachabilityCutWitness.canonicalPointKey(
                Objects.requireNonNull(point, "C3 lazy reachability port").x(),
                point.z());
    }

    private static long lazyReachabilityCutModeledBytes(int portCount) {
        if (portCount <= 0) {
            throw new IllegalArgumentException(
                    "C3 lazy reachability cut needs a positive point count");
        }
        int arrayLength = 4;
        // Doubles the modeled table until it is at most half full. Three ports need length 8,
        // giving 256 + 64 + 128 + 16 = 464 bytes; one port gives 368.
        while (portCount > arrayLength / 2) {
            // Saturates to Long.MAX_VALUE before the length could double past 0x40000000, so the
            // int never overflows.
            if (arrayLength > 0x20000000) {
                return Long.MAX_VALUE;
            }
            arrayLength *= 2;
        }
        long sourceArray = Math.multiplyExact(arrayLength, 8L);
        long reachableArray = Math.multiplyExact(arrayLength, 16L);
        return Math.addExact(256L,
                Math.addExact(sourceArray,
                        Math.addExact(reachableArray, 16L)));
    }

    private static int lazyReachabilityCutHash(
            long[] sourcePortKeys,
            long[] reachablePortKeys,
            boolean cutReturnsToSource) {
        // The hash is order-sensitive, so equal cuts hash alike only when both arrays are in
        // canonical sorted order.
        return 31 * (31 * Arrays.hashCode(sourcePortKeys)
                + Arrays.hashCode(reachablePortKeys))
                + Boolean.hashCode(cutReturnsToSource);
    }

    private static boolean isTrader(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template) {
        return template.identity().traderRole() != RegionalSettlementPlan.TraderRole.NONE;
    }

    private static RegionalSettlementPlan.Point gatewayPoint(
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Point anchor) {
        // addExact throws rather than wrapping when the gateway offset pushes a coordinate past
        // the int range.
        return new RegionalSettlementPlan.Point(
                Math.addExact(anchor.x(), template.gateway().relativePoint().x()),
                Math.addExact(anchor.z(), template.gateway().relativePoint().z()));
    }

    // The port lies 16 blocks beyond the gateway in its outward direction.
    private static RegionalSettlementPlan.Point outwardPort(
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Point anchor) {
        RegionalSettlementPlan.Point gateway = gatewayPoint(template, anchor);
        LocalPlaceGateway.Outward outward = template.gateway().outward();
        return new RegionalSettlementPlan.Point(
                Math.addExact(gateway.x(), Math.multiplyExact(outward.stepX(), 16)),
                Math.addExact(gateway.z(), Math.multiplyExact(outward.stepZ(), 16)));
    }

    private static long squaredDistance(
            RegionalSettlementPlan.Point left,
            RegionalSettlementPlan.Point right) {
        // Widening to long before subtracting avoids int overflow; the exact operations throw if a
        // square or sum overflows long.
        long deltaX = Math.subtractExact((long) left.x(), (long) right.x());
        long deltaZ = Math.subtractExact((long) left.z(), (long) right.z());
        return Math.addExact(Math.multiplyExact(deltaX, deltaX),
                Math.multiplyExact(deltaZ, deltaZ));
    }

    // Integer square root rounded up; upward correction stops at 5656.
    private static int persistentLazyCeilDistance(long squaredDistance) {
        if (squaredDistance < 0L) {
            throw new IllegalArgumentException("negative C3 persistent lazy squared distance");
        }
        // Math.sqrt on a large long may be off by one, so the loops correct it. For example, 10
        // gives floor 3, and since 9 != 10 the result is 4; 16 gives exactly 4.
        long root = (long) Math.sqrt(squaredDistance);
        while (Math.multiplyExact(root, root) > squaredDistance) {
            root--;
        }
        while (root < 5656L && Math.multiplyExact(root + 1L, root + 1L) <= squaredDistance) {
            root++;
        }
        return Math.toIntExact(Math.multiplyExact(root, root) == squaredDistance ? root : root + 1L);
    }

    private static final class LazySupportCache {
        private static final int EMPTY = 0;
        private static final int TOMBSTONE = -1;
        private static final byte INVALID = 0;
        private static final byte VALID = 1;

        private final int capacity;
        private final long[] keys;
        private final long[] revisions;
        private final byte[] decisions;
        private final boolean[] occupied;
        private final int[] slots;
        private int entries;
        private int nextWrite;
        private long hits;
        private long misses;
        private long evictions;

        private LazySupportCache(int capacity) {
            if (capacity <= 0 || Integer.bitCount(capacity) != 1) {
                throw new IllegalArgumentException(
                        "C3 lazy support-cache capacity must be a power of two");
            }
            this.capacity = capacity;
            keys = new long[capacity];
            revisions = new long[capacity];
            decisions = new byte[capacity];
            occupied = new boolean[capacity];
            // The index has twice as many slots as there are entries, which keeps it at most half
            // full. Both lengths are powers of two, so masking works for wrapping.
            slots = new int[Math.multiplyExact(capacity, 2)];
        }

        private int lookup(int left, int right, long revision, LazyCumulativeWorkBudget budget) {
            int entry = findEntry(key(left, right), budget);
            // An INVALID decision is returned whatever its revision. A VALID one must match the
            // current revision, or it counts as a miss.
            if (entry < 0
                    || (decisions[entry] == VALID && revisions[entry] != revision)) {
                misses++;
                return -1;
            }
            hits++;
            return decisions[entry];
        }

        private void put(
                int left,
                int right,
                long revision,
                boolean valid,
                LazyCumulativeWorkBudget budget) {
            long key = key(left, right);
            int entry = findEntry(key, budget);
            if (entry >= 0) {
                budget.record(2L);
                revisions[entry] = revision;
                decisions[entry] = valid ? VALID : INVALID;
                return;
            }
            // On a miss, the entry at nextWrite is evicted in FIFO order whether or not it is
            // still in use. Its index slot is found first so that the insertion can reuse it.
            int victim = nextWrite;
            int victimSlot = occupied[victim]
                    ? slotForEntry(keys[victim], victim, budget)
                    : -1;
            // Passing the victim's slot makes insertionSlot treat it as a tombstone, so the new
            // key may land exactly where the evicted key sat.
            int insertionSlot = insertionSlot(key, victimSlot, budget);
            budget.record(occupied[victim] ? 7L : 6L);
            // Capacity is a power of two, so masking wraps the ring: with capacity 8, position 7
            // advances to 0.
            nextWrite = (nextWrite + 1) & (capacity - 1);
            if (victimSlot >= 0) {
                // The old index slot becomes a tombstone rather than EMPTY, so probe chains that
                // run through it stay intact for findEntry.
                slots[victimSlot] = TOMBSTONE;
                evictions++;
            } else {
                occupied[victim] = true;
                entries++;
            }
            keys[victim] = key;
            revisions[victim] = revision;
            decisions[victim] = valid ? VALID : INVALID;
            // Slots store entry + 1 so that 0 can mean EMPTY and -1 can mean TOMBSTONE; entry 0 is
            // stored as 1.
            slots[insertionSlot] = victim + 1;
        }

        private LazySupportDiagnostics diagnostics() {
            return new LazySupportDiagnostics(
                    hits, misses, evictions, entries, capacity);
        }

        private int findEntry(long key, LazyCumulativeWorkBudget budget) {
            int mask = slots.length - 1;
            int slot = hashSlot(key, mask);
            for (int probe = 0; probe < slots.length; probe++) {
                budget.record();
                int encoded = slots[slot];
                // An EMPTY slot ends every probe chain; tombstones are stepped over.
                if (encoded == EMPTY) {
                    return -1;
                }
                if (encoded != TOMBSTONE) {
                    int entry = encoded - 1;
                    if (occupied[entry] && keys[entry] == key) {
                        return entry;
                    }
                }
                slot = (slot + 1) & mask;
            }
            return -1;
        }

        private int insertionSlot(
                long key,
                int ignoredSlot,
                LazyCumulativeWorkBudget budget) {
            int mask = slots.length - 1;
            int slot = hashSlot(key, mask);
            int firstFree = -1;
            for (int probe = 0; probe < slots.length; probe++) {
                budget.record();
                int encoded = slot == ignoredSlot ? TOMBSTONE : slots[slot];
                if (encoded == TOMBSTONE) {
                    if (firstFree < 0) {
                        firstFree = slot;
                    }
                } else if (encoded == EMPTY) {
                    return firstFree >= 0 ? firstFree : slot;
                }
                slot = (slot + 1) & mask;
            }
            if (firstFree >= 0) {
                return firstFree;
            }
            throw new IllegalStateException("C3 lazy support-cache index exhausted");
        }

        private int slotForEntry(long key, int targetEntry, LazyCumulativeWorkBudget budget) {
            int mask = slots.length - 1;
            int slot = hashSlot(key, mask);
            for (int probe = 0; probe < slots.length; probe++) {
                budget.record();
                int encoded = slots[slot];
                if (encoded == EMPTY) {
                    break;
                }
                // Matches by entry number, because this is the slot that put must tombstone when
                // the entry is evicted.
                if (encoded == targetEntry + 1) {
                    return slot;
                }
                slot = (slot + 1) & mask;
            }
            // Reaching here means an occupied entry has no index slot, which breaks the pairing
            // that put maintains.
            throw new IllegalStateException(
                    "C3 lazy support-cache FIFO lost its hash entry");
        }

        private static long key(int left, int right) {
            // Masking right stops its sign from filling the high half: left 1 and right -1 give
            // 0x00000001_FFFFFFFF.
            return ((long) left << 32) | (right & 0xFFFF_FFFFL);
        }

        private static int hashSlot(long raw, int mask) {
            long value = raw;
            // Spreads the high bits into the low bits kept by the mask, so keys that differ only
            // in left still reach different slots.
            value ^= value >>> 33;
            value *= 0xff51afd7ed558ccdL;
            value ^= value >>> 33;
            value *= 0xc4ceb9fe1a85ec53L;
            value ^= value >>> 33;
            return (int) value & mask;
        }
    }

    record LazySupportDiagnostics(
            long hits,
            long misses,
            long evictions,
            int entries,
            int capacity) {
        LazySupportDiagnostics {
            // Entries never exceed capacity, because put grows entries only while it fills ring
            // positions that were never occupied.
            if (hits < 0L || misses < 0L || evictions < 0L || entries < 0
                    || capacity <= 0 || entries > capacity) {
                throw new IllegalArgumentException(
                        "invalid C3 lazy support-cache diagnostics");
            }
        }
    }

    private static final class LazyPreparationSignal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final C3V7Preparation.LazyRequired preparation;

        private LazyPreparationSignal(C3V7Preparation.LazyRequired required) {
            // No message, cause, suppression or stack trace, so throwing it as a signal stays
            // cheap.
            super(null, null, false, false);
            preparation = Objects.requireNonNull(required, "C3 typed lazy-preparation transition");
        }

        private C3V7Preparation.LazyRequired preparation() {
            return preparation;
        }
    }

}

package de.quavero.settlements.runtime.worldgen.v3.network;
import java.util.Objects;

public final class DynamicRegionalPlanner {

    @FunctionalInterface
    interface FineCspWorkCharger {
        void reserve(long units, String phase);
    }

    /**
     * Four-way set-associative cache of minimum-gap results for pairs of
     * envelope templates, keyed by template ordinals, the minimum gap and the
     * translation of the second anchor relative to the first.
     */
    static final class TranslationRelativeSeparationCache {
        private static final long MODELED_BASE_BYTES = 512L;
        private static final int WAYS = 4;
        private static final byte SEPARATED_FALSE = 1;
        private static final byte SEPARATED_TRUE = 2;

        private final int capacity;
        private final int setMask;
        private final long modeledBytes;
        private final long maximumModeledBytes;
        private Table table;
        private long hits;
        private long misses;
        private long evictions;
        private long pureHits;
        private long pureMisses;
        private int occupiedEntries;
        private int logicalExactDistanceChecks;
        private int computedExactDistanceChecks;

        TranslationRelativeSeparationCache(int capacity) {
            this(capacity, Long.MAX_VALUE);
        }

        TranslationRelativeSeparationCache(int capacity, long maximumModeledBytes) {
            // Capacity must be WAYS times a power of two, so setMask can stand in for a modulo.
            // For example, 16 gives 4 sets and a mask of 3. Values like 12 or 24 are rejected.
            int sets = capacity / WAYS;
            if (capacity < WAYS || capacity % WAYS != 0 || Integer.bitCount(sets) != 1) {
                throw new IllegalArgumentException(
                        "translation-relative separation capacity must be four times a power of two");
            }
            // The budget is checked before the table size is modeled. A budget below the fixed
            // base could never hold any table.
            if (maximumModeledBytes < MODELED_BASE_BYTES) {
                throw new IllegalArgumentException(
                        "translation-relative separation byte budget is too small");
            }
            this.capacity = capacity;
            this.setMask = sets - 1;
            this.modeledBytes = modeledBytes(capacity);
            this.maximumModeledBytes = maximumModeledBytes;
            if (modeledBytes > maximumModeledBytes) {
                throw new IllegalArgumentException(
                        "translation-relative separation table exceeds its modeled byte budget");
            }
        }

        /**
         * Cached minimum-gap test for two placed envelopes. It accepts any non-negative gap and
         * rejects a template pair whose envelopes change.
         */
        boolean separatedAtLeast(
                int firstOrdinal,
                LocalPlaceEnvelope first,
                RegionalSettlementPlan.Point firstOrigin,
                int secondOrdinal,
                LocalPlaceEnvelope second,
                RegionalSettlementPlan.Point secondOrigin,
                int minimumBlocks) {
            Objects.requireNonNull(first, "first local-place envelope");
            Objects.requireNonNull(firstOrigin, "first local-place anchor");
            Objects.requireNonNull(second, "second local-place envelope");
            Objects.requireNonNull(secondOrigin, "second local-place anchor");
            if (minimumBlocks < 0) {
                throw new IllegalArgumentException("local-place minimum gap must be non-negative");
            }
            int ordinalKey = templatePairKey(firstOrdinal, secondOrdinal);
            validatePlacedBounds(first.bounds(), firstOrigin);
            validatePlacedBounds(second.bounds(), secondOrigin);
            boolean boundsSeparated = boundsHaveMinimumGap(
                    first.bounds(), firstOrigin, second.bounds(), secondOrigin, minimumBlocks);
            if (!boundsSeparated) {
                // Counted before the cache lookup, so hits are included.
                // computedExactDistanceChecks counts only the exact checks actually run on a miss.
                logicalExactDistanceChecks++;
            }
            // The difference of two ints can exceed the int range, so it is taken in long and
            // stored as long.
            long translationX = (long) secondOrigin.x() - firstOrigin.x();
            long translationZ = (long) secondOrigin.z() - firstOrigin.z();
            Table current = table();
            current.registerEnvelopePair(ordinalKey, first, second);
            // The hash only picks the set. A hit still needs all four key fields to match, so two
            // keys that collide share a set but never share an answer.
            int set = (int) relativeKeyHash(ordinalKey, minimumBlocks, translationX, translationZ) & setMask;
            int base = set * WAYS;
            int free = -1;
            // Remembers the first empty lane but keeps scanning, because a matching entry may sit
            // in a later lane.
            for (int lane = 0; lane < WAYS; lane++) {
                int slot = base + lane;
                byte state = current.states[slot];
                // State 0 marks an empty slot. Stored results are always 1 or 2.
                if (state == 0) {
                    if (free < 0) {
                        free = slot;
                    }
                    continue;
                }
                if (current.pairKeys[slot] != ordinalKey
                        || current.minimumBlocks[slot] != minimumBlocks
                        || current.deltaX[slot] != translationX
                        || current.deltaZ[slot] != translationZ) {
                    continue;
                }
                hits++;
                return state == SEPARATED_TRUE;
            }
            misses++;
            LocalPlaceEnvelope.PlacedEnvelope placedFirst = first.at(firstOrigin.x(), firstOrigin.z());
            LocalPlaceEnvelope.PlacedEnvelope placedSecond = second.at(secondOrigin.x(), secondOrigin.z());
            boolean separated;
            // A bounds pass is trusted without the exact check, and it is still cached.
            if (boundsSeparated) {
                separated = true;
            } else {
                computedExactDistanceChecks++;
                separated = placedFirst.hasMinimumGap(placedSecond, minimumBlocks);
            }
            int target;
            if (free >= 0) {
                target = free;
                occupiedEntries++;
            } else {
                // Round-robin eviction per set. Masking keeps the lane in 0..3 whatever byte is
                // stored.
                int victim = current.nextVictim[set] & (WAYS - 1);
                current.nextVictim[set] = (byte) ((victim + 1) & (WAYS - 1));
                target = base + victim;
                evictions++;
            }
            // The key fields are written before the state. A slot counts as occupied only once its
            // state is nonzero.
            current.pairKeys[target] = ordinalKey;
            current.minimumBlocks[target] = minimumBlocks;
            current.deltaX[target] = translationX;
            current.deltaZ[target] = translationZ;
            current.states[target] = separated ? SEPARATED_TRUE : SEPARATED_FALSE;
            return separated;
        }

        /**
         * Variant taking raw coordinates that charges work through the given charger. It keeps its
         * own hit and miss counters and shares the table with separatedAtLeast.
         */
        boolean separatedAtLeastPure(
                int firstOrdinal,
                LocalPlaceEnvelope first,
                int firstX,
                int firstZ,
                int secondOrdinal,
                LocalPlaceEnvelope second,
                int secondX,
                int secondZ,
                int minimumBlocks,
                FineCspWorkCharger charger,
                String phase) {
            Objects.requireNonNull(first, "first local-place envelope");
            Objects.requireNonNull(second, "second local-place envelope");
            Objects.requireNonNull(charger, "fine separation work authority");
            if (minimumBlocks < 0) {
                throw new IllegalArgumentException("local-place minimum gap must be non-negative");
            }
            if (phase == null || phase.isBlank()) {
                throw new IllegalArgumentException("fine separation work phase is blank");
            }
            int ordinalKey = templatePairKey(firstOrdinal, secondOrdinal);
            validatePlacedBounds(first.bounds(), firstX, firstZ);
            validatePlacedBounds(second.bounds(), secondX, secondZ);
            // One unit is charged before any work, even when the bounds test answers at once.
            charger.reserve(1L, phase);
            // Unlike separatedAtLeast, a bounds pass here returns without caching and without
            // touching the hit or miss counters.
            if (boundsHaveMinimumGap(
                    first.bounds(), firstX, firstZ, second.bounds(), secondX, secondZ, minimumBlocks)) {
                return true;
            }
            long translationX = (long) secondX - firstX;
            long translationZ = (long) secondZ - firstZ;
            Table current = table();
            current.registerEnvelopePair(ordinalKey, first, second);
            // A second unit is charged for the cache probe. The exact check on a miss gets the
            // charger and phase as well.
            charger.reserve(1L, phase);
            int set = (int) relativeKeyHash(ordinalKey, minimumBlocks, translationX, translationZ) & setMask;
            int base = set * WAYS;
            int free = -1;
            for (int lane = 0; lane < WAYS; lane++) {
                int slot = base + lane;
                byte state = current.states[slot];
                if (state == 0) {
                    if (free < 0) {
                        free = slot;
                    }
                    continue;
                }
                if (current.pairKeys[slot] != ordinalKey
                        || current.minimumBlocks[slot] != minimumBlocks
                        || current.deltaX[slot] != translationX
                        || current.deltaZ[slot] != translationZ) {
                    continue;
                }
                pureHits++;
                return state == SEPARATED_TRUE;
            }
            pureMisses++;
            boolean separated = first.hasMinimumGapAt(
                    firstX, firstZ, second, secondX, secondZ, minimumBlocks, charger, phase);
            int target;
            if (free >= 0) {
                target = free;
                occupiedEntries++;
            } else {
                int victim = current.nextVictim[set] & (WAYS - 1);
                current.nextVictim[set] = (byte) ((victim + 1) & (WAYS - 1));
                target = base + victim;
                evictions++;
            }
            current.pairKeys[target] = ordinalKey;
            current.minimumBlocks[target] = minimumBlocks;
            current.deltaX[target] = translationX;
            current.deltaZ[target] = translationZ;
            current.states[target] = separated ? SEPARATED_TRUE : SEPARATED_FALSE;
            return separated;
        }

        int capacity() {
            return capacity;
        }

        long modeledBytes() {
            return modeledBytes;
        }

        long maximumModeledBytes() {
            return maximumModeledBytes;
        }

        int occupiedEntries() {
            return occupiedEntries;
        }

        long hits() {
            return hits;
        }

        long misses() {
            return misses;
        }

        long evictions() {
            return evictions;
        }

        long pureHits() {
            return pureHits;
        }

        long pureMisses() {
            return pureMisses;
        }

        int exactDistanceChecks() {
            return logicalExactDistanceChecks;
        }

        int computedExactDistanceChecks() {
            return computedExactDistanceChecks;
        }

        private Table table() {
            // The table is allocated lazily on the first lookup.
            if (table == null) {
                table = new Table(capacity, capacity / WAYS);
            }
            return table;
        }

        private static final class Table {
            private final int[] pairKeys;
            private final int[] minimumBlocks;
            private final long[] deltaX;
            private final long[] deltaZ;
            private final byte[] states;
            private final byte[] nextVictim;
            /**
             * 15 * 15 must match the catalog size used by templatePairKey. Every pair key indexes
             * straight into these arrays.
             */
            private final LocalPlaceEnvelope[] firstEnvelopeByPair = new LocalPlaceEnvelope[15 * 15];
            private final LocalPlaceEnvelope[] secondEnvelopeByPair = new LocalPlaceEnvelope[
                    firstEnvelopeByPair.length];

            private Table(int capacity, int sets) {
                pairKeys = new int[capacity];
                minimumBlocks = new int[capacity];
                deltaX = new long[capacity];
                deltaZ = new long[capacity];
                states = new byte[capacity];
                nextVictim = new byte[sets];
            }

            private void registerEnvelopePair(
                    int pairKey, LocalPlaceEnvelope first, LocalPlaceEnvelope second) {
                LocalPlaceEnvelope registeredFirst = firstEnvelopeByPair[pairKey];
                if (registeredFirst == null) {
                    firstEnvelopeByPair[pairKey] = first;
                    secondEnvelopeByPair[pairKey] = second;
                    return;
                }
                // Entries are keyed by ordinal, not by envelope. Reusing an ordinal pair with
                // different envelope instances (compared by identity) would return answers
                // computed for other shapes, so it is rejected.
                if (registeredFirst != first || secondEnvelopeByPair[pairKey] != second) {
                    throw new IllegalArgumentException(
                            "translation-relative cache template pair changed within one context");
                }
            }
        }

        /**
         * Order matters: (3,5) gives 50 and (5,3) gives 78. Keys run from 0 to 224.
         */
        private static int templatePairKey(int first, int second) {
            int catalogSize = 15;
            if (first < 0 || first >= catalogSize
                    || second < 0 || second >= catalogSize) {
                throw new IllegalArgumentException(
                        "translation-relative separation ordinal is outside the C3 catalog");
            }
            return first * catalogSize + second;
        }

        private static void validatePlacedBounds(
                LocalPlaceEnvelope.Bounds bounds, RegionalSettlementPlan.Point origin) {
            validatePlacedBounds(bounds, origin.x(), origin.z());
        }

        /**
         * Results are discarded. Each call exists only to throw ArithmeticException when a placed
         * bound overflows int.
         */
        private static void validatePlacedBounds(LocalPlaceEnvelope.Bounds bounds, int originX, int originZ) {
            Math.addExact(bounds.minX(), originX);
            Math.addExact(bounds.minZ(), originZ);
            Math.addExact(bounds.maxX(), originX);
            Math.addExact(bounds.maxZ(), originZ);
        }

        private static boolean boundsHaveMinimumGap(
                LocalPlaceEnvelope.Bounds first,
                RegionalSettlementPlan.Point firstOrigin,
                LocalPlaceEnvelope.Bounds second,
                RegionalSettlementPlan.Point secondOrigin,
                int minimumBlocks) {
            // A zero gap is always met, so no distance is computed.
            if (minimumBlocks == 0) {
                return true;
            }
            long dx = intervalDistance(
                    (long) first.minX() + firstOrigin.x(), (long) first.maxX() + firstOrigin.x(),
                    (long) second.minX() + secondOrigin.x(), (long) second.maxX() + secondOrigin.x());
            long dz = intervalDistance(
                    (long) first.minZ() + firstOrigin.z(), (long) first.maxZ() + firstOrigin.z(),
                    (long) second.minZ() + secondOrigin.z(), (long) second.maxZ() + secondOrigin.z());
            // Either axis gap reaching the minimum is enough. Otherwise the corner distance
            // decides, written as dx² >= m² - dz². With m=5, dx=3 and dz=4: 9 >= 25-16 passes.
            // With dx=dz=3: 9 >= 16 fails.
            return !(dx < minimumBlocks && dz < minimumBlocks)
                    || dx * dx >= (long) minimumBlocks * minimumBlocks - dz * dz;
        }

        /**
         * Same test as above with the anchors passed as raw coordinates.
         */
        private static boolean boundsHaveMinimumGap(
                LocalPlaceEnvelope.Bounds first,
                int firstDeltaX,
                int firstDeltaZ,
                LocalPlaceEnvelope.Bounds second,
                int secondDeltaX,
                int secondDeltaZ,
                int minimumBlocks) {
            if (minimumBlocks == 0) {
                return true;
            }
            long dx = intervalDistance(
                    (long) first.minX() + firstDeltaX, (long) first.maxX() + firstDeltaX,
                    (long) second.minX() + secondDeltaX, (long) second.maxX() + secondDeltaX);
            long dz = intervalDistance(
                    (long) first.minZ() + firstDeltaZ, (long) first.maxZ() + firstDeltaZ,
                    (long) second.minZ() + secondDeltaZ, (long) second.maxZ() + secondDeltaZ);
            return !(dx < minimumBlocks && dz < minimumBlocks)
                    || dx * dx >= (long) minimumBlocks * minimumBlocks - dz * dz;
        }

        /**
         * Gap between two closed intervals. It returns 0 when they overlap or touch. For example,
         * [0,4] and [7,9] give 3.
         */
        private static long intervalDistance(long firstMin, long firstMax, long secondMin, long secondMax) {
            if (firstMax < secondMin) {
                return secondMin - firstMax;
            }
            return secondMax < firstMin ? firstMin - secondMax : 0L;
        }

        /**
         * Counts pairKeys and minimumBlocks as ints, deltaX and deltaZ as longs, states and
         * nextVictim as bytes, and both 225-slot envelope arrays at 8 bytes per slot, on top of
         * the base. Exact arithmetic throws instead of wrapping.
         */
        static long modeledBytes(int capacity) {
            int sets = capacity / WAYS;
            if (capacity < WAYS || capacity % WAYS != 0 || Integer.bitCount(sets) != 1) {
                throw new IllegalArgumentException(
                        "translation-relative separation capacity must be four times a power of two");
            }
            long bytes = MODELED_BASE_BYTES;
            bytes = Math.addExact(bytes, Math.multiplyExact(2L, FinePrimaryDistanceCache.primitiveArrayBytes(capacity, Integer.BYTES)));
            bytes = Math.addExact(bytes, Math.multiplyExact(2L, FinePrimaryDistanceCache.primitiveArrayBytes(capacity, Long.BYTES)));
            bytes = Math.addExact(bytes, FinePrimaryDistanceCache.primitiveArrayBytes(capacity, Byte.BYTES));
            bytes = Math.addExact(bytes, FinePrimaryDistanceCache.primitiveArrayBytes(sets, Byte.BYTES));
            return Math.addExact(bytes, Math.multiplyExact(2L,
                    FinePrimaryDistanceCache.primitiveArrayBytes(
                            Math.multiplyExact(15, 15),
                            Long.BYTES)));
        }

        private static long relativeKeyHash(int ordinalKey, int minimumBlocks, long dx, long dz) {
            // Only the low bits survive setMask. The SplitMix64-style finalizer below spreads
            // every input bit into them.
            long value = dx * 0x9E3779B97F4A7C15L
                    ^ Long.rotateLeft(dz * 0xD1B54A32D192ED03L, 27)
                    ^ ordinalKey * 0x94D049BB133111EBL ^ minimumBlocks * 0x369DEA0F31A53F85L;
            value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
            value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
            return value ^ (value >>> 31);
        }

    }
}

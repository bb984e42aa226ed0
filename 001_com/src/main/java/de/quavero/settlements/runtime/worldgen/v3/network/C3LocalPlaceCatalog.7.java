package de.quavero.settlements.runtime.worldgen.v3.network;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class C3LocalPlaceCatalog {
    /*
     * Four-way set-associative memo of exact minimum-gap results between two placed envelopes,
     * keyed by the pair of registered shapes, the required gap and their relative translation.
     */
    static final class V8CoverageExactSeparationCache {
        private static final long MODELED_BASE_BYTES = 512L;
        private static final int WAYS = 4;
        /**
         * State 0 is kept for an empty way, so a stored result is always 1 or 2 and can never look
         * like an empty entry.
         */
        private static final byte SEPARATED_FALSE = 1;
        private static final byte SEPARATED_TRUE = 2;
        private final int capacity;
        private final int setMask;
        private final int maximumShapes;
        private final int shapeSetMask;
        private final long modeledBytes;
        private final long maximumModeledBytes;
        private final long setupWork;
        private final LazyCumulativeWorkBudget workAuthority;
        private final LocalPlaceEnvelope[] shapes;
        private final int[] shapePairs;
        private final int[] minimumBlocks;
        private final long[] deltaX;
        private final long[] deltaZ;
        private final byte[] states;
        private final byte[] nextVictim;
        private long hits;
        private long misses;
        private long admissions;
        private long bypasses;
        private long evictions;
        private int occupiedEntries;
        private int registeredShapes;

        private V8CoverageExactSeparationCache(
                int capacity,
                int maximumShapes,
                long maximumModeledBytes,
                LazyCumulativeWorkBudget workAuthority
        ) {
            final int setCount = requireFourWaySets(capacity, "v8 exact-separation result capacity");
            final int shapeSetCount = requireFourWaySets(maximumShapes, "v8 exact-separation shape capacity");
            // Shape ids become the two 16-bit halves of one int key. The expression evaluates as 1
            // << 16, which is 65536.
            if (maximumShapes > 1 << Integer.SIZE / 2) {
                throw new IllegalArgumentException("v8 exact-separation shape ids exceed sixteen bits");
            }
            final long modeledBytes = modeledBytes(capacity, maximumShapes);
            if (maximumModeledBytes < modeledBytes) {
                throw new IllegalArgumentException("v8 exact-separation table exceeds its modeled byte budget");
            }
            final LazyCumulativeWorkBudget authority = Objects.requireNonNull(
                    workAuthority,
                    "v8 exact-separation work authority"
            );
            final long setupWork = setupWork(capacity, maximumShapes);
            this.capacity = capacity;
            this.setMask = setCount - 1;
            this.maximumShapes = maximumShapes;
            this.shapeSetMask = shapeSetCount - 1;
            this.modeledBytes = modeledBytes;
            this.maximumModeledBytes = maximumModeledBytes;
            this.setupWork = setupWork;
            this.workAuthority = authority;
            // Setup work is charged before any table is allocated.
            authority.record(setupWork, V8CoverageExactWorkKind.MEMO);
            this.shapes = new LocalPlaceEnvelope[maximumShapes];
            this.shapePairs = new int[capacity];
            this.minimumBlocks = new int[capacity];
            this.deltaX = new long[capacity];
            this.deltaZ = new long[capacity];
            this.states = new byte[capacity];
            this.nextVictim = new byte[setCount];
        }

        boolean separatedAtLeast(
                LocalPlaceEnvelope.PlacedEnvelope first,
                LocalPlaceEnvelope.PlacedEnvelope second,
                int minimumBlocks,
                LazyCumulativeWorkBudget workBudget
        ) {
            final LocalPlaceEnvelope.PlacedEnvelope leftPlacement = Objects.requireNonNull(
                    first,
                    "v8 exact-separation first envelope"
            );
            final LocalPlaceEnvelope.PlacedEnvelope rightPlacement = Objects.requireNonNull(
                    second,
                    "v8 exact-separation second envelope"
            );
            if (minimumBlocks < 0) {
                throw new IllegalArgumentException("v8 exact-separation minimum gap is negative");
            }
            requireWorkAuthority(workBudget);
            validatePlacedBounds(leftPlacement);
            validatePlacedBounds(rightPlacement);
            // This MEMO unit is charged on every call, hit or miss, but only after all inputs have
            // been checked.
            workBudget.record(1L, V8CoverageExactWorkKind.MEMO);

            final LocalPlaceEnvelope leftShape = leftPlacement.envelope();
            final LocalPlaceEnvelope rightShape = rightPlacement.envelope();
            int leftShapeId = findShape(leftShape);
            int rightShapeId = findShape(rightShape);
            int admittedLeftShape = -1;
            int admittedRightShape = -1;
            int requiredShapeAdmissions = 0;
            // A missing shape only reserves a slot here. If its four-way shape set is full, the
            // result is still computed, but nothing is cached or registered for this call.
            boolean admitMissingShapes = true;
            if (leftShapeId < 0) {
                leftShapeId = firstEmptyShapeSlot(leftShape, -1);
                if (leftShapeId < 0) {
                    admitMissingShapes = false;
                } else {
                    admittedLeftShape = leftShapeId;
                    requiredShapeAdmissions = 1;
                }
            }
            if (rightShapeId < 0) {
                // Equal shapes share one id and are admitted once, so only the left slot is filled
                // and requiredShapeAdmissions stays at one.
                if (leftShape.equals(rightShape)) {
                    rightShapeId = leftShapeId;
                } else if (admitMissingShapes) {
                    // The left shape's reserved slot is not written yet, so it is excluded here;
                    // otherwise two new shapes in one set could claim the same slot.
                    rightShapeId = firstEmptyShapeSlot(rightShape, admittedLeftShape);
                    if (rightShapeId < 0) {
                        admitMissingShapes = false;
                    } else {
                        admittedRightShape = rightShapeId;
                        requiredShapeAdmissions = Math.incrementExact(requiredShapeAdmissions);
                    }
                }
            }
            if (leftShapeId < 0 || rightShapeId < 0) {
                admitMissingShapes = false;
            }
            final LocalPlaceEnvelope.Translation leftTranslation = leftPlacement.translation();
            final LocalPlaceEnvelope.Translation rightTranslation = rightPlacement.translation();
            // The subtraction is done in long, so the difference of two int translations cannot
            // overflow. The key holds only this relative offset, so the same two shapes at the
            // same offset reuse one entry wherever they are placed. Left at (10, 5) and right at
            // (3, 5) give (-7, 0).
            long leftDeltaX = (long) rightTranslation.deltaX() - leftTranslation.deltaX();
            long leftDeltaZ = (long) rightTranslation.deltaZ() - leftTranslation.deltaZ();
            int firstShapeId = leftShapeId;
            int secondShapeId = rightShapeId;
            // Normalize the pair order so that (a, b) and (b, a) share one memo entry.
            if (admitMissingShapes && (firstShapeId > secondShapeId
                    || firstShapeId == secondShapeId && (leftDeltaX < 0
                    || leftDeltaX == 0 && leftDeltaZ < 0))) {
                // Negating cannot overflow, since each delta came from two ints. With equal ids, a
                // delta of (-7, 3) is stored as (7, -3), so one entry answers both argument
                // orders. Normalizing runs only when both ids are valid; with an id of -1 nothing
                // is looked up.
                final int swappedFirst = firstShapeId;
                firstShapeId = secondShapeId;
                secondShapeId = swappedFirst;
                leftDeltaX = -leftDeltaX;
                leftDeltaZ = -leftDeltaZ;
            }
            // Ids never exceed 65535 because the constructor caps maximumShapes at 65536, so both
            // ids fit in one int. Ids 3 and 5 pack to 196613.
            final int packedShapes = firstShapeId << 16 | secondShapeId & 0xFFFF;
            int searchSet = -1;
            int firstEmptyEntry = -1;
            if (admitMissingShapes) {
                final long relativeHash = relativeKeyHash(
                        packedShapes,
                        minimumBlocks,
                        leftDeltaX,
                        leftDeltaZ
                );
                // The low hash bits pick a set, and the product is that set's first entry. With
                // 8192 results there are 2048 sets, setMask is 2047, and set 10 starts at entry
                // 40.
                searchSet = ((int) relativeHash & setMask) * WAYS;
                for (int way = 0; way < WAYS; way++) {
                    final int entryId = searchSet + way;
                    final byte state = states[entryId];
                    // Entries are never cleared, so a zero state means this way was never filled.
                    // The first such way is kept in case the key is not found.
                    if (state == 0) {
                        if (firstEmptyEntry < 0) {
                            firstEmptyEntry = entryId;
                        }
                        continue;
                    }
                    if (shapePairs[entryId] == packedShapes
                            && this.minimumBlocks[entryId] == minimumBlocks
                            && deltaX[entryId] == leftDeltaX
                            && deltaZ[entryId] == leftDeltaZ) {
                        hits = incrementV8Diagnostic(hits);
                        // A hit skips the geometry test and its GEOMETRY charge; the only cost is
                        // the MEMO unit recorded on entry.
                        return state == SEPARATED_TRUE;
                    }
                }
            }

            misses = incrementV8Diagnostic(misses);
            // The test always runs on the original placements, not on the normalized key, and its
            // geometry work is charged to the same budget.
            final boolean separated = leftShape.hasMinimumGapAt(
                    leftTranslation.deltaX(),
                    leftTranslation.deltaZ(),
                    rightShape,
                    rightTranslation.deltaX(),
                    rightTranslation.deltaZ(),
                    minimumBlocks,
                    (work, consequence) -> workBudget.record(
                            work,
                            V8CoverageExactWorkKind.GEOMETRY
                    ),
                    "v8-broad-coverage-work"
            );
            if (!admitMissingShapes) {
                bypasses = incrementV8Diagnostic(bypasses);
                return separated;
            }
            // Caching costs one unit for the entry plus one for each newly registered shape. It is
            // skipped when that cost exceeds what is left of the budget, so caching never pushes
            // work past the maximum. With 99 of 100 units used and two new shapes, 3 > 1, and the
            // result is returned uncached.
            final long memoWork = Math.addExact(1L, requiredShapeAdmissions);
            final long remainingWork = workBudget.maximumWork() - workBudget.work();
            if (memoWork > remainingWork) {
                bypasses = incrementV8Diagnostic(bypasses);
                return separated;
            }
            // Shape slots reserved above are written only here, after the memo charge, so every
            // bypass leaves the shape table exactly as it was.
            workBudget.record(memoWork, V8CoverageExactWorkKind.MEMO);
            if (admittedLeftShape >= 0) {
                shapes[admittedLeftShape] = leftShape;
                registeredShapes++;
            }
            if (admittedRightShape >= 0) {
                shapes[admittedRightShape] = rightShape;
                registeredShapes++;
            }

            final int resultEntry;
            // A free way is always filled first and only a full set evicts, so occupiedEntries
            // never exceeds capacity.
            if (firstEmptyEntry >= 0) {
                resultEntry = firstEmptyEntry;
                occupiedEntries++;
            } else {
                // Round-robin eviction within the full set.
                final int setIndex = searchSet / WAYS;
                // The victim cycles 0, 1, 2, 3 and then back to 0 within this set; the mask keeps
                // a stored byte in range.
                final int victim = nextVictim[setIndex] & WAYS - 1;
                resultEntry = searchSet + victim;
                nextVictim[setIndex] = (byte) ((victim + 1) & WAYS - 1);
                evictions = incrementV8Diagnostic(evictions);
            }
            shapePairs[resultEntry] = packedShapes;
            this.minimumBlocks[resultEntry] = minimumBlocks;
            deltaX[resultEntry] = leftDeltaX;
            deltaZ[resultEntry] = leftDeltaZ;
            states[resultEntry] = separated ? SEPARATED_TRUE : SEPARATED_FALSE;
            admissions = incrementV8Diagnostic(admissions);
            return separated;
        }

        int capacity() {
            return capacity;
        }

        int maximumShapes() {
            return maximumShapes;
        }

        long modeledBytes() {
            return modeledBytes;
        }

        long maximumModeledBytes() {
            return maximumModeledBytes;
        }

        long setupWork() {
            return setupWork;
        }

        long hits() {
            return hits;
        }

        long misses() {
            return misses;
        }

        long admissions() {
            return admissions;
        }

        long bypasses() {
            return bypasses;
        }

        long evictions() {
            return evictions;
        }

        int occupiedEntries() {
            return occupiedEntries;
        }

        int registeredShapes() {
            return registeredShapes;
        }

        /**
         * This is a modeled footprint: a fixed 512 bytes, two int and two long arrays of capacity
         * entries, the state bytes, one victim byte per set, and the shapes counted at eight bytes
         * each. For 8192 results and 256 shapes it comes to 209520 bytes.
         */
        static long modeledBytes(int capacity, int maximumShapes) {
            requireFourWaySets(capacity, "v8 exact-separation result capacity");
            requireFourWaySets(maximumShapes, "v8 exact-separation shape capacity");
            long bytes = MODELED_BASE_BYTES;
            bytes = Math.addExact(bytes, Math.multiplyExact(2L, primitiveArrayBytes(capacity, Integer.BYTES)));
            bytes = Math.addExact(bytes, Math.multiplyExact(2L, primitiveArrayBytes(capacity, Long.BYTES)));
            bytes = Math.addExact(bytes, primitiveArrayBytes(capacity, Byte.BYTES));
            bytes = Math.addExact(bytes, primitiveArrayBytes(capacity / WAYS, Byte.BYTES));
            return Math.addExact(bytes, primitiveArrayBytes(maximumShapes, Long.BYTES));
        }

        /**
         * For 8192 results and 256 shapes this is 24576 + 1024 + 256 + 256 = 26112 units.
         */
        static long setupWork(int capacity, int maximumShapes) {
            final int setCount = requireFourWaySets(capacity, "v8 exact-separation result capacity");
            requireFourWaySets(maximumShapes, "v8 exact-separation shape capacity");
            long work = Math.multiplyExact(3L, capacity);
            work = Math.addExact(work, (capacity + 7L) / 8L);
            work = Math.addExact(work, (setCount + 7L) / 8L);
            return Math.addExact(work, maximumShapes);
        }

        /**
         * Equal envelopes have equal hash codes, so they map to the same set and probing that one
         * set is enough. The returned global slot serves as the shape id.
         */
        private int findShape(LocalPlaceEnvelope envelope) {
            final int searchSet = shapeSet(envelope) * WAYS;
            for (int way = 0; way < WAYS; way++) {
                final int entryId = searchSet + way;
                final LocalPlaceEnvelope registered = shapes[entryId];
                if (registered != null && registered.equals(envelope)) {
                    return entryId;
                }
            }
            return -1;
        }

        private int firstEmptyShapeSlot(LocalPlaceEnvelope envelope, int unavailableEntry) {
            final int searchSet = shapeSet(envelope) * WAYS;
            for (int way = 0; way < WAYS; way++) {
                final int entryId = searchSet + way;
                if (entryId != unavailableEntry && shapes[entryId] == null) {
                    return entryId;
                }
            }
            return -1;
        }

        // Mixes the envelope hash and selects its four-way shape set.
        private int shapeSet(LocalPlaceEnvelope envelope) {
            final long seeded = envelope.hashCode() * -7046029254386353131L;
            final long mixed = (seeded ^ seeded >>> 30) * -4658895280553007687L;
            final long finished = (mixed ^ mixed >>> 27) * -7723592293110705685L;
            return (int) (finished ^ finished >>> 31) & shapeSetMask;
        }

        /**
         * Reference equality: every charge must go to the exact budget instance this cache was
         * built with.
         */
        private void requireWorkAuthority(LazyCumulativeWorkBudget workBudget) {
            if (workBudget != workAuthority) {
                throw new IllegalArgumentException("v8 exact-separation work authority drifted");
            }
        }

        // Fails with an ArithmeticException when the translated bounds overflow an int.
        private static void validatePlacedBounds(LocalPlaceEnvelope.PlacedEnvelope placement) {
            final LocalPlaceEnvelope.Bounds bounds = placement.envelope().bounds();
            final LocalPlaceEnvelope.Translation translation = placement.translation();
            Math.addExact(bounds.minX(), translation.deltaX());
            Math.addExact(bounds.maxX(), translation.deltaX());
            Math.addExact(bounds.minZ(), translation.deltaZ());
            Math.addExact(bounds.maxZ(), translation.deltaZ());
        }

        // Returns the number of four-way sets, which must be a power of two.
        private static int requireFourWaySets(int entries, String label) {
            // For example, 8192 gives 2048 sets. 12 is rejected because 3 sets is not a power of
            // two, and anything below four is rejected outright.
            final int setCount = entries / WAYS;
            if (entries >= WAYS && entries % WAYS == 0 && Integer.bitCount(setCount) == 1) {
                return setCount;
            }
            throw new IllegalArgumentException(label + " must be four times a power of two");
        }

        // Array header plus payload, rounded up to eight bytes.
        private static long primitiveArrayBytes(int length, int elementBytes) {
            // For example, 5 ints take 16 + 20 = 36 bytes, which rounds up to 40.
            return Math.addExact(Math.addExact(16L, Math.multiplyExact((long) length, elementBytes)), 7L) & ~7L;
        }

        private static long relativeKeyHash(int packedShapes, int minimumBlocks, long deltaX, long deltaZ) {
            final long seeded = deltaX * -7046029254386353131L
                    ^ Long.rotateLeft(deltaZ * -3335678366873096957L, 27)
                    ^ packedShapes * -7723592293110705685L
                    ^ minimumBlocks * 3935559000370003845L;
            final long mixed = (seeded ^ seeded >>> 30) * -4658895280553007687L;
            final long finished = (mixed ^ mixed >>> 27) * -7723592293110705685L;
            return finished ^ finished >>> 31;
        }
    }

    static V8CoverageExactSeparationCache v8CoverageExactSeparationCache(
            int capacity,
            int maximumShapes,
            long maximumModeledBytes,
            LazyCumulativeWorkBudget workBudget
    ) {
        return new V8CoverageExactSeparationCache(capacity, maximumShapes, maximumModeledBytes, workBudget);
    }

    private enum V8CoverageExactWorkKind {
        STRUCTURE,
        WITNESS,
        UNION,
        EXPANSION,
        PROPAGATION,
        GEOMETRY,
        MEMO
    }

    private static final class V8CoverageExactGeometryAuthority
            implements V8CoverageExactDomainAuthority {
        private final V8CoverageGapIndex gapIndex;
        private final V8CoverageMaskIndex maskIndex;
        private final LazyCumulativeWorkBudget workAuthority;
        private final V8CoverageExactSeparationCache separationCache;
        private final BitSet[] initialDomains;
        private final Map<V8CoverageExactConflictKey, BitSet> conflictsByKey = new HashMap<>();
        private long conflictPayloadBytes;
        private long conflictMemoLookups;
        private long conflictMemoHits;
        private long conflictMemoMisses;
        private long conflictMemoAdmissions;
        private long conflictMemoBypasses;

        private V8CoverageExactGeometryAuthority(
                V8CoverageGapIndex gapIndex,
                V8CoverageMaskIndex maskIndex,
                LocalPlaceEnvelope.PlacedEnvelope city,
                LocalPlaceEnvelope.PlacedEnvelope outpost,
                LocalPlaceEnvelope.PlacedEnvelope gateway,
                LazyCumulativeWorkBudget workAuthority
        ) {
            // The default 8192 result entries and 256 shapes model to 209520 bytes, which fits the
            // 262144-byte limit.
            this(
                    gapIndex,
                    maskIndex,
                    city,
                    outpost,
                    gateway,
                    workAuthority,
                    8192,
                    256,
                    (long) 256 * 1024
            );
        }

        private V8CoverageExactGeometryAuthority(
                V8CoverageGapIndex gapIndex,
                V8CoverageMaskIndex maskIndex,
                LocalPlaceEnvelope.PlacedEnvelope city,
                LocalPlaceEnvelope.PlacedEnvelope outpost,
                LocalPlaceEnvelope.PlacedEnvelope gateway,
                LazyCumulativeWorkBudget workAuthority,
                int separationResultCapacity,
                int separationShapeCapacity,
                long separationModeledBytes
        ) {
            this.gapIndex = Objects.requireNonNull(gapIndex, "v8 exact-coverage gap authority");
            this.maskIndex = Objects.requireNonNull(maskIndex, "v8 exact-coverage mask authority");
            this.workAuthority = Objects.requireNonNull(workAuthority, "v8 exact-coverage work authority");
            Objects.requireNonNull(city, "v8 exact-coverage city envelope");
            Objects.requireNonNull(outpost, "v8 exact-coverage outpost envelope");
            Objects.requireNonNull(gateway, "v8 exact-coverage gateway-road envelope");
            // Both indexes must agree on every partition size, because candidate indexes from the
            // gap index become bit positions in domains sized by the mask index.
            if (gapIndex.partitionCount() != maskIndex.partitionCount()) {
                throw new IllegalArgumentException("v8 exact-coverage partition authority drifted");
            }
            for (int partition = 0; partition < maskIndex.partitionCount(); partition++) {
                if (gapIndex.partitionSize(partition) != maskIndex.partitionSize(partition)) {
                    throw new IllegalArgumentException("v8 exact-coverage partition size drifted");
                }
            }
            // The cache is built before the domains, so its setup work is charged first. It is
            // then shared by every exact conflict query during and after construction.
            this.separationCache = new V8CoverageExactSeparationCache(
                    separationResultCapacity,
                    separationShapeCapacity,
                    separationModeledBytes,
                    workAuthority
            );
            this.initialDomains = new BitSet[maskIndex.partitionCount()];
            for (int partition = 0; partition < initialDomains.length; partition++) {
                final int partitionSize = maskIndex.partitionSize(partition);
                final long words = v8CoverageExactCandidateWords(partitionSize);
                // One structure unit per candidate word pays for filling the domain; three more
                // per word are charged below for the three removals.
                workAuthority.record(words, V8CoverageExactWorkKind.STRUCTURE);
                final BitSet domain = new BitSet(partitionSize);
                domain.set(0, partitionSize);
                final BitSet cityConflicts = gapIndex.exactConflictingCandidateIndexes(
                        partition,
                        city,
                        workAuthority,
                        separationCache
                );
                final BitSet outpostConflicts = gapIndex.exactConflictingCandidateIndexes(
                        partition,
                        outpost,
                        workAuthority,
                        separationCache
                );
                final BitSet gatewayOverlaps = gapIndex.exactOverlappingCandidateIndexes(
                        partition,
                        gateway,
                        workAuthority,
                        separationCache
                );
                workAuthority.record(Math.multiplyExact(3L, words), V8CoverageExactWorkKind.STRUCTURE);
                domain.andNot(cityConflicts);
                domain.andNot(outpostConflicts);
                domain.andNot(gatewayOverlaps);
                initialDomains[partition] = domain;
            }
        }

        @Override
        public BitSet initialAdmissible(
                int ordinal,
                LazyCumulativeWorkBudget workBudget
        ) {
            requireWorkAuthority(workBudget);
            // Ordinal 2 maps to partition 0, and ordinals below 2 are rejected.
            final int partition = ordinal - 2;
            if (partition < 0 || partition >= initialDomains.length) {
                throw new IllegalArgumentException("v8 exact-coverage root ordinal drifted");
            }
            workBudget.record(1L, V8CoverageExactWorkKind.MEMO);
            // The stored set itself is returned, so a caller that modifies it changes every later
            // answer for this ordinal.
            return initialDomains[partition];
        }

        @Override
        public BitSet conflictsFrom(
                int assignedOrdinal,
                int assignedIndex,
                int targetOrdinal,
                LazyCumulativeWorkBudget workBudget
        ) {
            requireWorkAuthority(workBudget);
            final int assignedPartition = assignedOrdinal - 2;
            final int targetPartition = targetOrdinal - 2;
            // Assigned and target must be different partitions, and the assigned index must exist
            // in its partition.
            if (assignedPartition < 0
                    || assignedPartition >= maskIndex.partitionCount()
                    || targetPartition < 0
                    || targetPartition >= maskIndex.partitionCount()
                    || assignedPartition == targetPartition
                    || assignedIndex < 0
                    || assignedIndex >= maskIndex.partitionSize(assignedPartition)) {
                throw new IllegalArgumentException("v8 exact-coverage pair authority drifted");
            }
            final V8CoverageExactConflictKey key = new V8CoverageExactConflictKey(
                    assignedPartition,
                    assignedIndex,
                    targetPartition
            );
            workBudget.record(1L, V8CoverageExactWorkKind.MEMO);
            conflictMemoLookups = incrementV8Diagnostic(conflictMemoLookups);
            final BitSet cached = conflictsByKey.get(key);
            if (cached != null) {
                conflictMemoHits = incrementV8Diagnostic(conflictMemoHits);
                // A cached set is shared by every caller that asks for the same key.
                return cached;
            }
            conflictMemoMisses = incrementV8Diagnostic(conflictMemoMisses);

            final BitSet conflicts = gapIndex.exactConflictingCandidateIndexes(
                    targetPartition,
                    gapIndex.candidateEnvelope(assignedPartition, assignedIndex),
                    workBudget,
                    separationCache
            );
            final long addedPayload = Math.multiplyExact(
                    v8CoverageExactCandidateWords(maskIndex.partitionSize(targetPartition)),
                    Long.BYTES
            );
            // Caching stops at 4096 keys, at 8 MiB of payload, or once the budget is spent. The
            // payload test subtracts instead of adding to avoid overflow: with 8388600 bytes held
            // and 16 more to add, 8388600 > 8388592, so the result bypasses the memo.
            if (conflictsByKey.size() >= 4096
                    || conflictPayloadBytes > 8L * 1024 * 1024 - addedPayload
                    || workBudget.work() >= workBudget.maximumWork()) {
                conflictMemoBypasses = incrementV8Diagnostic(conflictMemoBypasses);
                return conflicts;
            }
            workBudget.record(1L, V8CoverageExactWorkKind.MEMO);
            // The lookup above just missed, so a previous value here would mean one key was
            // computed twice; that is reported as a state error.
            if (conflictsByKey.put(key, conflicts) != null) {
                throw new IllegalStateException("v8 exact-coverage conflict memo duplicated a key");
            }
            conflictPayloadBytes = Math.addExact(conflictPayloadBytes, addedPayload);
            conflictMemoAdmissions = incrementV8Diagnostic(conflictMemoAdmissions);
            return conflicts;
        }

        private long conflictMemoLookups() {
            return conflictMemoLookups;
        }

        private long conflictMemoHits() {
            return conflictMemoHits;
        }

        private long conflictMemoMisses() {
            return conflictMemoMisses;
        }

        private long conflictMemoAdmissions() {
            return conflictMemoAdmissions;
        }

        private long conflictMemoBypasses() {
            return conflictMemoBypasses;
        }

        private int retainedConflictMemoEntries() {
            return conflictsByKey.size();
        }

        private long retainedConflictMemoPayloadBytes() {
            return conflictPayloadBytes;
        }

        private long separationCacheHits() {
            return separationCache.hits();
        }

        private long separationCacheMisses() {
            return separationCache.misses();
        }

        private long separationCacheAdmissions() {
            return separationCache.admissions();
        }

        private long separationCacheBypasses() {
            return separationCache.bypasses();
        }

        private long separationCacheEvictions() {
            return separationCache.evictions();
        }

        private int retainedSeparationCacheEntries() {
            return separationCache.occupiedEntries();
        }

        private int retainedSeparationCacheShapes() {
            return separationCache.registeredShapes();
        }

        private void requireWorkAuthority(LazyCumulativeWorkBudget workBudget) {
            if (workBudget != workAuthority) {
                throw new IllegalArgumentException("v8 exact-coverage work authority drifted");
            }
        }
    }

    static V8CoverageExactDomainAuthority v8CoverageExactGeometryAuthority(
            V8CoverageGapIndex gapIndex,
            V8CoverageMaskIndex maskIndex,
            LocalPlaceEnvelope.PlacedEnvelope existingCity,
            LocalPlaceEnvelope.PlacedEnvelope outpost,
            LocalPlaceEnvelope.PlacedEnvelope gateway,
            LazyCumulativeWorkBudget workAuthority
    ) {
        return new V8CoverageExactGeometryAuthority(
                gapIndex,
                maskIndex,
                existingCity,
                outpost,
                gateway,
                workAuthority
        );
    }

    static V8CoverageExactDomainAuthority v8CoverageExactGeometryAuthority(
            V8CoverageGapIndex gapIndex,
            V8CoverageMaskIndex maskIndex,
            LocalPlaceEnvelope.PlacedEnvelope existingCity,
            LocalPlaceEnvelope.PlacedEnvelope outpost,
            LocalPlaceEnvelope.PlacedEnvelope gateway,
            LazyCumulativeWorkBudget workAuthority,
            int separationResultCapacity,
            int separationShapeCapacity,
            long separationModeledBytes
    ) {
        return new V8CoverageExactGeometryAuthority(
                gapIndex,
                maskIndex,
                existingCity,
                outpost,
                gateway,
                workAuthority,
                separationResultCapacity,
                separationShapeCapacity,
                separationModeledBytes
        );
    }

    private record V8CoverageExactConflictKey(int sourcePartition, int sourceCandidate, int targetPartition) {
        private V8CoverageExactConflictKey {
            // A key always links two different partitions by non-negative indexes, the same rule
            // conflictsFrom checks before building one.
            if (sourcePartition < 0 || sourceCandidate < 0 || targetPartition < 0 || sourcePartition == targetPartition) {
                throw new IllegalArgumentException("invalid v8 exact-coverage conflict key");
            }
        }
    }

    interface V8CoverageExactDomainAuthority {
        BitSet initialAdmissible(
                int ordinal,
                LazyCumulativeWorkBudget workBudget
        );

        BitSet conflictsFrom(
                int assignedOrdinal,
                int assignedIndex,
                int targetOrdinal,
                LazyCumulativeWorkBudget workBudget
        );
    }

    @FunctionalInterface
    interface V8CoverageBeamAdmissibility {
        List<Integer> admissible(int ordinal, int[] indices);
    }

    @FunctionalInterface
    interface V8CoverageExactAdmissibility {
        BitSet admissible(int ordinal, int[] indices);
    }

}

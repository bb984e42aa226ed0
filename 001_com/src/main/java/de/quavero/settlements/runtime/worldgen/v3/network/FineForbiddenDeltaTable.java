package de.quavero.settlements.runtime.worldgen.v3.network;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Objects;

/**
 * For each pair of template envelopes (a future ordinal and a selected one) and a minimum gap, the
 * anchor deltas, in 16-block units, at which the two envelopes would stand closer than the gap.
 * A delta is selected anchor minus future anchor: the future place stands at selected - delta x 16.
 * Tables are prepared once per (future, selected, gap) and kept as bit rows, one row per X delta.
 */
final class FineForbiddenDeltaTable {
    private static final int UNIT_BLOCKS = 16;
    /** A pair whose delta window holds more cells than this is refused rather than prepared. */
    private static final long MAXIMUM_WINDOW_CELLS = 1L << 24;

    private final LocalPlaceEnvelope[] envelopes;
    private final Long2ObjectOpenHashMap<Prepared> prepared = new Long2ObjectOpenHashMap<>();

    FineForbiddenDeltaTable(LocalPlaceEnvelope[] envelopes) {
        this.envelopes = Objects.requireNonNull(envelopes, "fine forbidden-delta envelopes").clone();
        for (LocalPlaceEnvelope envelope : this.envelopes) {
            Objects.requireNonNull(envelope, "fine forbidden-delta envelope");
        }
    }

    @FunctionalInterface
    interface DeltaConsumer {
        void accept(int deltaXUnits, int deltaZUnits);
    }

    private record Prepared(int minimumXUnits, int minimumZUnits, int width, int height, int wordsPerRow,
                            long[] words) {
        boolean forbidden(int xOffset, int zOffset) {
            return (words[xOffset * wordsPerRow + (zOffset >>> 6)] & (1L << (zOffset & 63))) != 0L;
        }
    }

    /** Array header plus payload, rounded up to eight bytes. */
    static long primitiveArrayBytes(int length, int elementBytes) {
        return Math.addExact(Math.addExact(16L, Math.multiplyExact((long) length, elementBytes)), 7L) & ~7L;
    }

    /** Whether two templates at these anchors keep at least the given gap. */
    boolean separatedAtLeast(int firstOrdinal, int firstX, int firstZ, int secondOrdinal, int secondX, int secondZ,
                             int minimumGap, DynamicRegionalPlanner.FineCspWorkCharger charger, String phase) {
        return envelope(firstOrdinal).hasMinimumGapAt(firstX, firstZ, envelope(secondOrdinal), secondX, secondZ,
                minimumGap, charger, phase);
    }

    /** Prepares the pair's table; false when its window is too large to be held. */
    boolean preparePair(int futureOrdinal, int selectedOrdinal, int gap,
                        DynamicRegionalPlanner.FineCspWorkCharger charger, String phase) {
        return prepare(futureOrdinal, selectedOrdinal, gap, charger, phase) != null;
    }

    /** Prepares the pair and hands every forbidden delta to the consumer, X then Z ascending. */
    boolean forEachForbiddenDelta(int futureOrdinal, int selectedOrdinal, int gap,
                                  DynamicRegionalPlanner.FineCspWorkCharger charger, DeltaConsumer consumer) {
        Prepared table = prepare(futureOrdinal, selectedOrdinal, gap, charger, "pair_gap");
        if (table == null) {
            return false;
        }
        for (int x = 0; x < table.width(); x++) {
            for (int z = 0; z < table.height(); z++) {
                if (table.forbidden(x, z)) {
                    consumer.accept(table.minimumXUnits() + x, table.minimumZUnits() + z);
                }
            }
        }
        return true;
    }

    int minimumDeltaXUnits(int futureOrdinal, int selectedOrdinal, int gap) {
        return require(futureOrdinal, selectedOrdinal, gap).minimumXUnits();
    }

    int minimumDeltaZUnits(int futureOrdinal, int selectedOrdinal, int gap) {
        return require(futureOrdinal, selectedOrdinal, gap).minimumZUnits();
    }

    int width(int futureOrdinal, int selectedOrdinal, int gap) {
        return require(futureOrdinal, selectedOrdinal, gap).width();
    }

    int height(int futureOrdinal, int selectedOrdinal, int gap) {
        return require(futureOrdinal, selectedOrdinal, gap).height();
    }

    /** The 64 Z offsets from word x 64 of one X offset of the prepared window, one bit each. */
    long forbiddenWord(int futureOrdinal, int selectedOrdinal, int gap, int xOffset, int word,
                       DynamicRegionalPlanner.FineCspWorkCharger charger) {
        Prepared table = require(futureOrdinal, selectedOrdinal, gap);
        if (xOffset < 0 || xOffset >= table.width() || word < 0 || word >= table.wordsPerRow()) {
            throw new IllegalArgumentException("fine forbidden-delta word escaped its window");
        }
        charger.reserve(1L, "forbidden_delta_word");
        return table.words()[xOffset * table.wordsPerRow() + word];
    }

    /** Whether a delta is forbidden; a delta outside the prepared window never is. */
    boolean forbiddenAtPreparedDeltaUnits(int futureOrdinal, int selectedOrdinal, int gap, int deltaXUnits,
                                          int deltaZUnits, DynamicRegionalPlanner.FineCspWorkCharger charger) {
        Prepared table = require(futureOrdinal, selectedOrdinal, gap);
        charger.reserve(1L, "forbidden_delta_probe");
        long x = (long) deltaXUnits - table.minimumXUnits();
        long z = (long) deltaZUnits - table.minimumZUnits();
        return x >= 0 && x < table.width() && z >= 0 && z < table.height() && table.forbidden((int) x, (int) z);
    }

    private LocalPlaceEnvelope envelope(int ordinal) {
        if (ordinal < 0 || ordinal >= envelopes.length) {
            throw new IllegalArgumentException("fine forbidden-delta ordinal escaped its templates");
        }
        return envelopes[ordinal];
    }

    private static long key(int futureOrdinal, int selectedOrdinal, int gap) {
        return ((long) futureOrdinal << 56) | ((long) selectedOrdinal << 48) | (gap & 0xffffffffL);
    }

    private Prepared require(int futureOrdinal, int selectedOrdinal, int gap) {
        Prepared table = prepared.get(key(futureOrdinal, selectedOrdinal, gap));
        if (table == null) {
            throw new IllegalStateException("fine forbidden-delta pair was not prepared");
        }
        return table;
    }

    private Prepared prepare(int futureOrdinal, int selectedOrdinal, int gap,
                             DynamicRegionalPlanner.FineCspWorkCharger charger, String phase) {
        if (gap < 0) {
            throw new IllegalArgumentException("negative fine forbidden-delta gap");
        }
        Objects.requireNonNull(charger, "fine forbidden-delta work authority");
        long key = key(futureOrdinal, selectedOrdinal, gap);
        Prepared cached = prepared.get(key);
        if (cached != null) {
            return cached;
        }
        LocalPlaceEnvelope future = envelope(futureOrdinal);
        LocalPlaceEnvelope selected = envelope(selectedOrdinal);
        LocalPlaceEnvelope.Bounds f = future.bounds();
        LocalPlaceEnvelope.Bounds s = selected.bounds();
        // The future envelope, moved by -delta x 16, can only come closer than the gap where its
        // bounds do: 16 dx lies in [fMin - sMax - gap + 1, fMax - sMin + gap - 1] on each axis.
        int minimumX = Math.toIntExact(Math.ceilDiv((long) f.minX() - s.maxX() - gap + 1, UNIT_BLOCKS));
        int maximumX = Math.toIntExact(Math.floorDiv((long) f.maxX() - s.minX() + gap - 1, UNIT_BLOCKS));
        int minimumZ = Math.toIntExact(Math.ceilDiv((long) f.minZ() - s.maxZ() - gap + 1, UNIT_BLOCKS));
        int maximumZ = Math.toIntExact(Math.floorDiv((long) f.maxZ() - s.minZ() + gap - 1, UNIT_BLOCKS));
        int width = Math.max(0, maximumX - minimumX + 1);
        int height = Math.max(0, maximumZ - minimumZ + 1);
        if ((long) width * height > MAXIMUM_WINDOW_CELLS) {
            return null;
        }
        int wordsPerRow = (height + 63) >>> 6;
        long[] words = new long[width * wordsPerRow];
        for (int x = 0; x < width; x++) {
            int translationX = Math.multiplyExact(-(minimumX + x), UNIT_BLOCKS);
            for (int z = 0; z < height; z++) {
                int translationZ = Math.multiplyExact(-(minimumZ + z), UNIT_BLOCKS);
                if (!future.hasMinimumGapAt(translationX, translationZ, selected, 0, 0, gap, charger, phase)) {
                    words[x * wordsPerRow + (z >>> 6)] |= 1L << (z & 63);
                }
            }
        }
        Prepared table = new Prepared(minimumX, minimumZ, width, height, wordsPerRow, words);
        prepared.put(key, table);
        return table;
    }
}

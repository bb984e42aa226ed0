/*
 * Records which of the 256 columns of one chunk are set on a single Y level, using four 64-bit
 * words and bit index (localZ << 4) | localX. Masks are built from packed BlockPos longs, either
 * taking the chunk and Y from one element of the set or checking each position against a declared
 * chunk and Y. Instances are immutable. union and containsAll combine or compare masks only when
 * they share the same chunk origin and Y. union and forEachPacked recount bits to confirm nothing
 * was lost.
 */
package com.ixnovik.cities.city.materialization.v4;

import java.util.Objects;
import java.util.Set;
import java.util.function.LongConsumer;

import net.minecraft.core.BlockPos;

/** Compact chunk-local natural-ground mask for a single Y plane. */
final class DtcV4NaturalSurfaceChunkMask {
    private static final int CHUNK_WIDTH = 16;

    /**
     * Block coordinates of the chunk's minimum corner; together with y they define the plane that
     * samePlane compares.
     */
    private final int minX;
    private final int minZ;
    private final int y;
    /**
     * word0 holds local indices 0..63 (z rows 0..3), word1 holds 64..127, word2 holds 128..191 and
     * word3 holds 192..255.
     */
    private final long word0;
    private final long word1;
    private final long word2;
    private final long word3;

    private DtcV4NaturalSurfaceChunkMask(
            int minX,
            int minZ,
            int y,
            long word0,
            long word1,
            long word2,
            long word3) {
        this.minX = minX;
        this.minZ = minZ;
        this.y = y;
        this.word0 = word0;
        this.word1 = word1;
        this.word2 = word2;
        this.word3 = word3;
    }

    /**
     * Takes the chunk and Y from whichever element the set's iterator returns first, then the
     * other overload validates every position against them. floorDiv handles negatives, so x = -1
     * gives chunk -1, not 0.
     */
    static DtcV4NaturalSurfaceChunkMask from(Set<Long> packedPositions) {
        final Set<Long> positions =
                Objects.requireNonNull(packedPositions, "natural-surface positions");
        if (positions.isEmpty()) {
            throw new IllegalArgumentException("Natural-surface chunk mask is empty");
        }
        final BlockPos first = BlockPos.of(Objects.requireNonNull(
                positions.iterator().next(),
                "packed natural-surface position"));
        return from(new DtcV4CatalogTemplatePlan.ChunkKey(
                Math.floorDiv(first.getX(), 16),
                Math.floorDiv(first.getZ(), 16)),
                first.getY(),
                positions);
    }

    static DtcV4NaturalSurfaceChunkMask from(
            DtcV4CatalogTemplatePlan.ChunkKey key,
            int y,
            Set<Long> packedPositions) {
        final DtcV4CatalogTemplatePlan.ChunkKey checkedKey =
                Objects.requireNonNull(key, "natural-surface chunk");
        final Set<Long> positions =
                Objects.requireNonNull(packedPositions, "natural-surface positions");
        if (positions.isEmpty()) {
            throw new IllegalArgumentException("Natural-surface chunk mask is empty");
        }
        final int minX = checkedKey.minBlockX();
        final int minZ = checkedKey.minBlockZ();
        final int maxX = checkedKey.maxBlockX();
        final int maxZ = checkedKey.maxBlockZ();
        long word0 = 0L;
        long word1 = 0L;
        long word2 = 0L;
        long word3 = 0L;
        // Any position off the Y plane or outside the chunk rejects the whole set.
        for (Long packed : positions) {
            final BlockPos position = BlockPos.of(Objects.requireNonNull(
                    packed,
                    "packed natural-surface position"));
            final int positionX = position.getX();
            final int positionZ = position.getZ();
            if (position.getY() != y
                    || positionX < minX
                    || positionX > maxX
                    || positionZ < minZ
                    || positionZ > maxZ) {
                throw new IllegalArgumentException(
                        "Natural-surface positions must share the declared chunk and Y plane");
            }
            // For local x 5 and z 5 the index is 85, which is bit 21 of word1; for x 15 and z 15
            // it is 255, bit 63 of word3. The bounds check above keeps the index in 0..255, so the
            // default branch cannot be reached.
            final int index = ((positionZ - minZ) << 4) | (positionX - minX);
            final long bit = 1L << (index & 63);
            switch (index >>> 6) {
                case 0 -> word0 |= bit;
                case 1 -> word1 |= bit;
                case 2 -> word2 |= bit;
                case 3 -> word3 |= bit;
                default -> throw new AssertionError("Validated chunk-local bit is out of range");
            }
        }
        return new DtcV4NaturalSurfaceChunkMask(
                minX,
                minZ,
                y,
                word0,
                word1,
                word2,
                word3);
    }

    /**
     * Combines two masks of the same plane and refuses if any cell is set in both. The recount
     * then confirms that the OR kept every bit from each side.
     */
    DtcV4NaturalSurfaceChunkMask union(DtcV4NaturalSurfaceChunkMask other) {
        final DtcV4NaturalSurfaceChunkMask checkedOther =
                Objects.requireNonNull(other, "natural-surface union mask");
        requireSamePlane(checkedOther, "Natural-surface mask union spans chunks or Y planes");
        if (((word0 & checkedOther.word0)
                | (word1 & checkedOther.word1)
                | (word2 & checkedOther.word2)
                | (word3 & checkedOther.word3)) != 0L) {
            throw new IllegalArgumentException(
                    "Natural-surface mask union contains multiply owned cells");
        }
        final DtcV4NaturalSurfaceChunkMask union =
                new DtcV4NaturalSurfaceChunkMask(
                        minX,
                        minZ,
                        y,
                        word0 | checkedOther.word0,
                        word1 | checkedOther.word1,
                        word2 | checkedOther.word2,
                        word3 | checkedOther.word3);
        if (union.count() != Math.addExact(count(), checkedOther.count())) {
            throw new IllegalArgumentException("Natural-surface mask union lost coverage");
        }
        return union;
    }

    int count() {
        return Long.bitCount(word0)
                + Long.bitCount(word1)
                + Long.bitCount(word2)
                + Long.bitCount(word3);
    }

    /**
     * Returns false rather than throwing when the planes differ; otherwise each word of required
     * must be a subset of the matching word here.
     */
    boolean containsAll(DtcV4NaturalSurfaceChunkMask required) {
        final DtcV4NaturalSurfaceChunkMask checkedRequired =
                Objects.requireNonNull(required, "required natural-surface mask");
        if (!samePlane(checkedRequired)) {
            return false;
        }
        return (word0 & checkedRequired.word0) == checkedRequired.word0
                && (word1 & checkedRequired.word1) == checkedRequired.word1
                && (word2 & checkedRequired.word2) == checkedRequired.word2
                && (word3 & checkedRequired.word3) == checkedRequired.word3;
    }

    /**
     * Emits packed positions in ascending index order, which is increasing z rows and increasing x
     * within a row, then checks the total against count().
     */
    void forEachPacked(LongConsumer consumer) {
        final LongConsumer checkedConsumer =
                Objects.requireNonNull(consumer, "packed-position consumer");
        int emitted = 0;
        emitted = Math.addExact(emitted, emitWord(word0, 0, checkedConsumer));
        emitted = Math.addExact(emitted, emitWord(word1, 64, checkedConsumer));
        emitted = Math.addExact(emitted, emitWord(word2, 128, checkedConsumer));
        emitted = Math.addExact(emitted, emitWord(word3, 192, checkedConsumer));
        if (emitted != count()) {
            throw new IllegalStateException("Natural-surface mask iteration lost coverage");
        }
    }

    boolean contains(BlockPos position) {
        Objects.requireNonNull(position, "natural-surface lookup position");
        return position.getY() == y && containsColumn(position.getX(), position.getZ());
    }

    /**
     * Ignores Y; a column outside the chunk returns false rather than throwing.
     */
    boolean containsColumn(int x, int z) {
        final int localX = x - minX;
        final int localZ = z - minZ;
        if (localX < 0 || localX >= CHUNK_WIDTH || localZ < 0 || localZ >= CHUNK_WIDTH) {
            return false;
        }
        final int index = (localZ << 4) | localX;
        final long word = switch (index >>> 6) {
            case 0 -> word0;
            case 1 -> word1;
            case 2 -> word2;
            case 3 -> word3;
            default -> throw new AssertionError("Chunk-local bit is out of range");
        };
        return (word & (1L << (index & 63))) != 0L;
    }

    /**
     * Visits set bits from lowest to highest: numberOfTrailingZeros finds the lowest bit and
     * remaining &= remaining - 1 clears it, so 0b1010 yields index 1 and then 3. index & 0xF gives
     * local x and index >>> 4 gives local z.
     */
    private int emitWord(long word, int base, LongConsumer consumer) {
        int emitted = 0;
        long remaining = word;
        while (remaining != 0L) {
            final int index = base + Long.numberOfTrailingZeros(remaining);
            final int x = Math.addExact(minX, index & 0xF);
            final int z = Math.addExact(minZ, index >>> 4);
            consumer.accept(BlockPos.asLong(x, y, z));
            remaining &= remaining - 1L;
            emitted = Math.incrementExact(emitted);
        }
        return emitted;
    }

    /**
     * Only the origin and Y are compared, not the word contents.
     */
    private boolean samePlane(DtcV4NaturalSurfaceChunkMask other) {
        return minX == other.minX && minZ == other.minZ && y == other.y;
    }

    private void requireSamePlane(DtcV4NaturalSurfaceChunkMask other, String message) {
        if (!samePlane(other)) {
            throw new IllegalArgumentException(message);
        }
    }
}

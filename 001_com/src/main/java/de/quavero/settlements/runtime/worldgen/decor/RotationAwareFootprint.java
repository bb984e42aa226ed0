/*
 * Validates a small set of horizontal block offsets authored for north facing, keeps them sorted,
 * and derives the rotated cells, their inclusive extent, and whether they all fall in the anchor's
 * 16-block chunk column for any of four facings. The compact constructor enforces cell count,
 * uniqueness, the 0,0 anchor and sort order. cells(facing) rotates and re-sorts, and bounds and
 * isChunkContained build on it. The codec routes decoding through the same constructor, so bad
 * data becomes a DataResult error instead of an exception.
 */
package de.quavero.settlements.runtime.worldgen.decor;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Deterministic bounded occupancy for one decor placement.
 *
 * <p>Authored coordinates use the north-facing orientation. Runtime rotation is a pure
 * mapping from those coordinates to the other horizontal facings.</p>
 */
public record RotationAwareFootprint(List<Cell> northFacingCells) {
    public static final int MAXIMUM_OFFSET_BLOCKS = 8;
    public static final int MAXIMUM_CELLS = 32;

    /**
     * Decoding wraps construction so any constructor failure (empty, too many, duplicate, missing
     * anchor or null cell) surfaces as a DataResult error carrying the exception message; encoding
     * writes the stored sorted list back.
     */
    public static final Codec<RotationAwareFootprint> CODEC = Cell.CODEC.listOf()
            .fieldOf("north_facing_cells").codec()
            .flatXmap(cells -> {
                try {
                    return DataResult.success(new RotationAwareFootprint(cells));
                } catch (IllegalArgumentException | NullPointerException exception) {
                    return DataResult.error(exception::getMessage);
                }
            }, footprint -> DataResult.success(footprint.northFacingCells()));

    public RotationAwareFootprint {
        if (northFacingCells == null || northFacingCells.isEmpty()) {
            throw new IllegalArgumentException("decor footprint requires at least one cell");
        }
        if (northFacingCells.size() > MAXIMUM_CELLS) {
            throw new IllegalArgumentException("decor footprint exceeds the bounded cell count");
        }
        // Runs before the duplicate check so a null cell fails here with a NullPointerException
        // rather than being counted by the set.
        northFacingCells.forEach(cell -> Objects.requireNonNull(cell, "decor footprint cell"));
        // Cell is a record, so two cells with the same x and z are equal; a set smaller than the
        // list means at least one repeat.
        if (new HashSet<>(northFacingCells).size() != northFacingCells.size()) {
            throw new IllegalArgumentException("decor footprint contains duplicate cells");
        }
        if (!northFacingCells.contains(new Cell(0, 0))) {
            throw new IllegalArgumentException("decor footprint must contain anchor cell 0,0");
        }
        // Reassigning the component stores an unmodifiable sorted copy, so the same cells in any
        // authored order give equal footprints.
        northFacingCells = northFacingCells.stream().sorted(Cell.ORDER).toList();
    }

    public static RotationAwareFootprint singleBlock() {
        return new RotationAwareFootprint(List.of(new Cell(0, 0)));
    }

    /**
     * Re-sorting is needed because rotation changes the x-then-z order; the rotations are
     * one-to-one and fix 0,0, so the result keeps the same count, no duplicates and the anchor.
     */
    public List<Cell> cells(HorizontalFacing facing) {
        Objects.requireNonNull(facing, "horizontal facing");
        return northFacingCells.stream()
                .map(cell -> rotate(cell, facing))
                .sorted(Cell.ORDER)
                .toList();
    }

    public Bounds bounds(HorizontalFacing facing) {
        List<Cell> cells = cells(facing);
        // The constructor guarantees at least one cell including 0,0, so every sentinel is
        // replaced and min <= 0 <= max, which satisfies the Bounds check.
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (Cell cell : cells) {
            minX = Math.min(minX, cell.xOffset());
            minZ = Math.min(minZ, cell.zOffset());
            maxX = Math.max(maxX, cell.xOffset());
            maxZ = Math.max(maxZ, cell.zOffset());
        }
        return new Bounds(minX, minZ, maxX, maxZ);
    }

    /**
     * Example: anchorX -1 lies in chunk -1 by floorDiv, where plain division would give 0; a cell
     * with xOffset 1 lands on x 0 in chunk 0, so the result is false. The loop returns at the
     * first cell outside.
     */
    public boolean isChunkContained(int anchorX, int anchorZ, HorizontalFacing facing) {
        int anchorChunkX = Math.floorDiv(anchorX, 16);
        int anchorChunkZ = Math.floorDiv(anchorZ, 16);
        for (Cell cell : cells(facing)) {
            // addExact throws ArithmeticException instead of wrapping when the anchor sits near
            // the int limits.
            int x = Math.addExact(anchorX, cell.xOffset());
            int z = Math.addExact(anchorZ, cell.zOffset());
            if (Math.floorDiv(x, 16) != anchorChunkX || Math.floorDiv(z, 16) != anchorChunkZ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Example: EAST maps (1, 2) to (-2, 1); applying EAST twice gives SOUTH's (-1, -2), and three
     * times gives WEST.
     */
    private static Cell rotate(Cell cell, HorizontalFacing facing) {
        int x = cell.xOffset();
        int z = cell.zOffset();
        return switch (facing) {
            case NORTH -> cell;
            case EAST -> new Cell(-z, x);
            case SOUTH -> new Cell(-x, -z);
            case WEST -> new Cell(z, -x);
        };
    }

    /**
     * @param xOffset authored north-facing x offset
     * @param zOffset authored north-facing z offset
     */
    public record Cell(int xOffset, int zOffset) {
        /**
         * Total order by x, then z, used for both stored and returned cell lists.
         */
        private static final Comparator<Cell> ORDER = Comparator.comparingInt(Cell::xOffset)
                .thenComparingInt(Cell::zOffset);

        public static final Codec<Cell> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.intRange(-MAXIMUM_OFFSET_BLOCKS, MAXIMUM_OFFSET_BLOCKS).fieldOf("x").forGetter(Cell::xOffset),
                Codec.intRange(-MAXIMUM_OFFSET_BLOCKS, MAXIMUM_OFFSET_BLOCKS).fieldOf("z").forGetter(Cell::zOffset)
        ).apply(instance, Cell::new));

        /**
         * Checked here as well because the codec's range check does not cover direct construction;
         * the allowed range -8..8 is symmetric, so rotated cells always stay valid.
         */
        public Cell {
            if (Math.abs(xOffset) > MAXIMUM_OFFSET_BLOCKS || Math.abs(zOffset) > MAXIMUM_OFFSET_BLOCKS) {
                throw new IllegalArgumentException("decor footprint offset outside supported range");
            }
        }
    }

    /** Inclusive local block bounds. */
    public record Bounds(int minX, int minZ, int maxX, int maxZ) {
        public Bounds {
            if (minX > maxX || minZ > maxZ) {
                throw new IllegalArgumentException("inverted decor bounds");
            }
        }
    }

    public enum HorizontalFacing {
        NORTH,
        EAST,
        SOUTH,
        WEST;

        /**
         * Trims and upper-cases before lookup, so " East " decodes to EAST; encoding writes the
         * lowercase name.
         */
        public static final Codec<HorizontalFacing> CODEC = Codec.STRING.comapFlatMap(value -> {
            try {
                return DataResult.success(HorizontalFacing.valueOf(value.trim().toUpperCase(Locale.ROOT)));
            } catch (RuntimeException exception) {
                return DataResult.error(() -> "unknown horizontal facing " + value);
            }
        }, facing -> facing.name().toLowerCase(Locale.ROOT));
    }
}

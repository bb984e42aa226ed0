/*
 * Sums up a read of the 256 columns of one 16×16 chunk into a single `Inspection`. Each `Column`
 * records terrain and observed first-free heights, its fluid kind and depth, and structure and
 * protection clearance. `inspect` checks the count, copies the list and, in one pass, finds height
 * extremes, fluid counts, the deepest fluid and occupied and unknown clearance counts. It packs
 * these with the center coordinates and the structure-reference flag. `Inspection` then serves
 * single columns by local coordinates and reports terrain relief.
 */
package com.ixnovik.cities.city.surface;

import java.util.List;
import java.util.Objects;

public final class FlatCapitalPerimeterReadProbe {
    public static final int CHUNK_WIDTH = 16;
    /**
     * 16 × 16 = 256 columns per chunk.
     */
    public static final int COLUMN_COUNT = CHUNK_WIDTH * CHUNK_WIDTH;

    private FlatCapitalPerimeterReadProbe() {
    }

    public enum Fluid {
        DRY,
        WATER,
        LAVA,
        OTHER
    }

    public enum Clearance {
        CLEAR,
        OCCUPIED,
        UNKNOWN
    }

    public record Column(
            int terrainFirstFreeY,
            int observedFirstFreeY,
            Fluid fluid,
            int fluidDepth,
            Clearance structure,
            Clearance protection) {
        public Column {
            Objects.requireNonNull(fluid, "fluid");
            Objects.requireNonNull(structure, "structure");
            Objects.requireNonNull(protection, "protection");
            // `DRY` goes with depth zero and only with depth zero. For example, `WATER` with depth
            // 0 and `DRY` with depth 2 are both rejected, as is any negative depth.
            if (fluidDepth < 0 || (fluid == Fluid.DRY) != (fluidDepth == 0)) {
                throw new IllegalArgumentException(
                        "Dry columns must have zero fluid depth; wet columns need positive depth");
            }
        }
    }

    /**
     * The list order must be x-major (index x*16+z) to match `Inspection.column`. Because exactly
     * 256 columns are required, the min and max values always come from real data and never stay
     * at their start values.
     */
    public static Inspection inspect(int centerChunkX,
            int centerChunkZ,
            boolean hasAnyStructureReferences,
            List<Column> columns) {
        Objects.requireNonNull(columns, "center columns");
        if (columns.size() != COLUMN_COUNT) {
            throw new IllegalArgumentException("Exactly 256 center-chunk columns are required");
        }
        // The copy makes later changes to the caller's list unable to alter the summary;
        // `List.copyOf` also throws on null elements.
        List<Column> copiedColumns = List.copyOf(columns);
        int minimumTerrainY = Integer.MAX_VALUE;
        int maximumTerrainY = Integer.MIN_VALUE;
        int minimumObservedY = Integer.MAX_VALUE;
        int maximumObservedY = Integer.MIN_VALUE;
        int waterColumns = 0;
        int lavaColumns = 0;
        int otherFluidColumns = 0;
        // Starting at zero is enough because the `Column` constructor rejects negative depths.
        int maximumFluidDepth = 0;
        int occupiedStructureColumns = 0;
        int unknownStructureColumns = 0;
        int occupiedProtectionColumns = 0;
        int unknownProtectionColumns = 0;
        for (Column column : copiedColumns) {
            minimumTerrainY = Math.min(minimumTerrainY, column.terrainFirstFreeY());
            maximumTerrainY = Math.max(maximumTerrainY, column.terrainFirstFreeY());
            minimumObservedY = Math.min(minimumObservedY, column.observedFirstFreeY());
            maximumObservedY = Math.max(maximumObservedY, column.observedFirstFreeY());
            // Covers all four fluid kinds; `DRY` adds to no counter.
            switch (column.fluid()) {
                case WATER -> waterColumns++;
                case LAVA -> lavaColumns++;
                case OTHER -> otherFluidColumns++;
                case DRY -> {
                }
            }
            maximumFluidDepth = Math.max(maximumFluidDepth, column.fluidDepth());
            // `OCCUPIED` and `UNKNOWN` are counted apart, so clear columns number 256 minus both
            // counts.
            if (column.structure() == Clearance.OCCUPIED) {
                occupiedStructureColumns++;
            }
            if (column.structure() == Clearance.UNKNOWN) {
                unknownStructureColumns++;
            }
            if (column.protection() == Clearance.OCCUPIED) {
                occupiedProtectionColumns++;
            }
            if (column.protection() == Clearance.UNKNOWN) {
                unknownProtectionColumns++;
            }
        }
        return new Inspection(
                centerChunkX,
                centerChunkZ,
                hasAnyStructureReferences,
                copiedColumns,
                minimumTerrainY,
                maximumTerrainY,
                minimumObservedY,
                maximumObservedY,
                waterColumns,
                lavaColumns,
                otherFluidColumns,
                maximumFluidDepth,
                occupiedStructureColumns,
                unknownStructureColumns,
                occupiedProtectionColumns,
                unknownProtectionColumns);
    }

    /**
     * The constructor checks only the column count; the counts and extremes are stored as given,
     * not recomputed from `columns`.
     */
    public record Inspection(
            int centerChunkX,
            int centerChunkZ,
            boolean hasAnyStructureReferences,
            List<Column> columns,
            int minimumTerrainY,
            int maximumTerrainY,
            int minimumObservedY,
            int maximumObservedY,
            int waterColumns,
            int lavaColumns,
            int otherFluidColumns,
            int maximumFluidDepth,
            int occupiedStructureColumns,
            int unknownStructureColumns,
            int occupiedProtectionColumns,
            int unknownProtectionColumns) {
        public Inspection {
            Objects.requireNonNull(columns, "columns");
            if (columns.size() != COLUMN_COUNT) {
                throw new IllegalArgumentException("Inspection needs exactly 256 columns");
            }
            // The stored list is an unmodifiable copy, so the record cannot be changed through the
            // list the caller passed.
            columns = List.copyOf(columns);
        }

        /**
         * Local coordinates must each be in 0..15. The index is x*16+z, so (2, 5) reads element
         * 37.
         */
        public Column column(int x, int z) {
            if (x < 0 || x >= CHUNK_WIDTH || z < 0 || z >= CHUNK_WIDTH) {
                throw new IndexOutOfBoundsException("Column is outside the center chunk");
            }
            return columns.get(x * CHUNK_WIDTH + z);
        }

        public long terrainRelief() {
            // Subtracting in `long` avoids int overflow on extreme heights; for example, a max of
            // 320 and a min of -64 give 384.
            return (long) maximumTerrainY - (long) minimumTerrainY;
        }
    }
}

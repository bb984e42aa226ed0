/*
 * Recomputes four final heightmaps (motion blocking, motion blocking without leaves, ocean floor
 * and world surface) for a chosen set of columns in one chunk. The prepare methods build a
 * Prepared value that holds the chunk coordinates and a 256-entry column mask. The mask comes from
 * the written columns of prepared floors, from supplemental block positions, or from every column,
 * and includingSurfaceColumns can add more positions to it. finish validates the chunk's identity
 * and section layout and rescans the masked columns from the top down. It writes the results back
 * into the chunk's existing heightmap handles only if nothing changed in the meantime. Every
 * failed check throws IllegalStateException.
 */
package com.ixnovik.cities.compat.lostcities;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;

final class DtcNativeHeightmapClosure {

    /**
     * Columns are indexed in chunk-local coordinates as x + z * 16.
     */
    private static final int COLUMNS = 16 * 16;
    private static final int MAX_SECTIONS = 4096;
    private static final Heightmap.Types[] FINAL_TYPES = {
        Heightmap.Types.MOTION_BLOCKING,
        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
        Heightmap.Types.OCEAN_FLOOR,
        Heightmap.Types.WORLD_SURFACE
    };
    private static final int NATIVE_HEIGHTMAP_TYPES = Heightmap.Types.values().length;

    private DtcNativeHeightmapClosure() {
    }

    /**
     * Every floor must share the first floor's chunk, and the list must hold 1 to 64 entries;
     * comparing the visited count with size() rejects a list that changes while it is being
     * iterated.
     */
    static Prepared prepare(List<DtcNativePartWriteVerifier.PreparedExpectation> floors) {
        Objects.requireNonNull(floors, "prepared native floors");
        int declaredCount = floors.size();
        require(declaredCount > 0 && declaredCount <= 64,
                "Native heightmap floor closure is empty or outside its existing chunk bound");
        DtcNativePartWriteVerifier.PreparedExpectation first = Objects.requireNonNull(floors.getFirst(),
                "first prepared native floor");
        int chunkX = first.chunkX();
        int chunkZ = first.chunkZ();
        boolean[] touchedColumns = new boolean[COLUMNS];
        int visitedCount = 0;
        for (DtcNativePartWriteVerifier.PreparedExpectation floor : floors) {
            require(++visitedCount <= declaredCount, "Native heightmap floor closure grew during preparation");
            Objects.requireNonNull(floor, "prepared native floor");
            require(floor.chunkX() == chunkX && floor.chunkZ() == chunkZ,
                    "Native heightmap floors belong to different chunks");
            // The same mask array is passed to each floor in turn, so the result covers the
            // columns of all the floors.
            floor.includeWrittenColumns(touchedColumns);
        }
        require(visitedCount == declaredCount, "Native heightmap floor closure shrank during preparation");
        return new Prepared(chunkX, chunkZ, touchedColumns);
    }

    /**
     * The mask starts empty and is filled only from the targets, so an empty collection is
     * rejected because it would select no columns.
     */
    static Prepared prepareSurface(int chunkX, int chunkZ, Collection<BlockPos> supplementalTargets) {
        Objects.requireNonNull(supplementalTargets, "prepared supplemental target cells");
        require(!supplementalTargets.isEmpty(), "Supplemental-only heightmap closure is empty");
        return new Prepared(chunkX, chunkZ, new boolean[COLUMNS])
            .includingSurfaceColumns(supplementalTargets);
    }

    static Prepared prepareAllColumns(int chunkX, int chunkZ) {
        boolean[] columns = new boolean[COLUMNS];
        Arrays.fill(columns, true);
        return new Prepared(chunkX, chunkZ, columns);
    }

    /**
     * Instances are never mutated; each constructor call clones the mask, and
     * includingSurfaceColumns returns a new instance.
     */
    static final class Prepared {
        private final int chunkX;
        private final int chunkZ;
        private final boolean[] touchedColumns;

        private Prepared(int chunkX, int chunkZ, boolean[] touchedColumns) {
            require(touchedColumns != null && touchedColumns.length == COLUMNS,
                    "Native heightmap column mask differs");
            // These results are discarded; the calls only throw ArithmeticException when the
            // chunk's last block coordinate does not fit in an int. For example, chunkX 134217728
            // overflows in the multiply.
            Math.addExact(Math.multiplyExact(chunkX, 16), 15);
            Math.addExact(Math.multiplyExact(chunkZ, 16), 15);
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            // Cloning stops later writes to the caller's array from changing this mask.
            this.touchedColumns = touchedColumns.clone();
        }

        Prepared includingSurfaceColumns(Collection<BlockPos> supplementalTargets) {
            Objects.requireNonNull(supplementalTargets, "prepared supplemental target cells");
            int declaredCount = supplementalTargets.size();
            int visitedCount = 0;
            require(declaredCount <= 65536, "Supplemental heightmap targets exceed the existing chunk event budget");
            boolean[] union = touchedColumns.clone();
            for (BlockPos target : supplementalTargets) {
                require(++visitedCount <= declaredCount, "Supplemental heightmap input grew during preparation");
                Objects.requireNonNull(target, "supplemental heightmap target");
                // floorDiv and floorMod handle negative coordinates correctly. For example, x = -1
                // falls in chunk -1 at local x 15.
                require(Math.floorDiv(target.getX(), 16) == chunkX && Math.floorDiv(target.getZ(), 16) == chunkZ,
                        "Supplemental heightmap target belongs to a neighbour chunk");
                // Example: x = -1 and z = 33 give local 15 and 1, so the column is 15 + 1 * 16 =
                // 31.
                int column = Math.floorMod(target.getX(), 16) + Math.floorMod(target.getZ(), 16) * 16;
                union[column] = true;
            }
            require(visitedCount == declaredCount, "Supplemental heightmap input shrank during preparation");
            return new Prepared(chunkX, chunkZ, union);
        }

        /**
         * Returns the number of block states read, and publishes the new heightmaps only when at
         * least one column is masked.
         */
        int finish(ChunkAccess exactChunk) {
            Objects.requireNonNull(exactChunk, "exact native heightmap chunk");
            require(exactChunk.getPos().x == chunkX && exactChunk.getPos().z == chunkZ,
                    "Native heightmap completion received a foreign chunk");
            int minimumY = exactChunk.getMinBuildHeight();
            int height = exactChunk.getHeight();
            // The height must be a whole number of sections, at most MAX_SECTIONS of them, and the
            // minimum Y must sit on a section boundary.
            require(height > 0 && height % 16 == 0 && height / 16 <= MAX_SECTIONS
                    && Math.floorMod(minimumY, 16) == 0,
                    "Native heightmap chunk height is outside its bounded section domain");
            // Example: minimum Y -64 and height 384 give maximum Y 319, so getMaxBuildHeight must
            // return 320.
            int maximumY = Math.addExact(minimumY, height - 1);
            require((exactChunk.getMaxBuildHeight() - 1) == maximumY
                    && exactChunk.getSectionsCount() == height / 16,
                    "Native heightmap inclusive height bounds differ");
            LevelChunkSection[] sections = exactChunk.getSections();
            require(sections.length == height / 16, "Native heightmap actual section count differs");
            // If every section is air, highestNonEmpty stays -1, the scan below never runs, and
            // each masked column ends up as 0.
            int highestNonEmpty = -1;
            for (int section = 0; section < sections.length; section++) {
                require(sections[section] != null, "Native heightmap section is missing");
                if (!sections[section].hasOnlyAir()) {
                    highestNonEmpty = section;
                }
            }

            Heightmap[] originalHandles = existingFinalMaps(exactChunk);
            SimpleBitStorage[] storage = new SimpleBitStorage[FINAL_TYPES.length];
            // Stored values range from 0 to height inclusive, so the bit width must fit height + 1
            // values. For example, height 384 needs ceillog2(385) = 9 bits.
            int bits = Mth.ceillog2(Math.addExact(height, 1));
            for (int type = 0; type < originalHandles.length; type++) {
                // Works on a copy of each live map's raw data and rejects any existing entry above
                // the height.
                storage[type] = new SimpleBitStorage(bits, COLUMNS, originalHandles[type].getRawData().clone());
                for (int column = 0; column < COLUMNS; column++) {
                    require(storage[type].get(column) <= height,
                            "Native heightmap contains an out-of-height encoded value");
                }
            }
            int chunkMinimum = Math.multiplyExact(chunkX, 16);
            int chunkMinimumZ = Math.multiplyExact(chunkZ, 16);
            BlockPos.MutableBlockPos location = new BlockPos.MutableBlockPos();
            int scannedColumns = 0;
            int touchedColumn = 0;
            for (int column = 0; column < COLUMNS; column++) {
                if (!touchedColumns[column]) {
                    continue;
                }
                ++touchedColumn;
                // A column is reset to 0 first, so a type that matches no block in the scan stays
                // at 0.
                for (SimpleBitStorage values : storage) {
                    values.set(column, 0);
                }
                // Scan downward from the top of the highest non-empty section; each map stores y - minY + 1.
                int unresolved = (1 << FINAL_TYPES.length) - 1;
                // Candidate c stands for Y = minY + c - 1 and is also the value stored. Example:
                // minimum Y -64 and highestNonEmpty 5 start at c = 96, which is Y 31.
                for (int candidate = (highestNonEmpty + 1) * 16;
                        candidate > 0 && unresolved != 0;
                        candidate--) {
                    int candidateY = Math.addExact(minimumY, candidate - 1);
                    location.set(chunkMinimum + (column & 15), candidateY, chunkMinimumZ + (column >> 4));
                    BlockState state = Objects.requireNonNull(exactChunk.getBlockState(location),
                            "Native heightmap state is unknown");
                    // This counts each block state read, not each column.
                    ++scannedColumns;
                    for (int type = 0; type < FINAL_TYPES.length; type++) {
                        // The first block from the top that a type's predicate accepts sets that
                        // type's height, and the scan stops early once all four are resolved.
                        if ((unresolved & (1 << type)) != 0 && FINAL_TYPES[type].isOpaque().test(state)) {
                            storage[type].set(column, candidate);
                            unresolved &= ~(1 << type);
                        }
                    }
                }
            }

            // With no masked columns, nothing is written back and the chunk is not marked unsaved.
            if (touchedColumn == 0) {
                return scannedColumns;
            }
            // Re-reading the handles and chunk bounds catches replacement or resizing between the
            // scan and publication.
            Heightmap[] currentHandles = existingFinalMaps(exactChunk);
            require(exactChunk.getPos().x == chunkX && exactChunk.getPos().z == chunkZ
                    && exactChunk.getMinBuildHeight() == minimumY && exactChunk.getHeight() == height,
                    "Native heightmap chunk identity or height drifted before publication");
            for (int type = 0; type < originalHandles.length; type++) {
                require(currentHandles[type] == originalHandles[type]
                        && originalHandles[type].getRawData().length == storage[type].getRaw().length,
                        "Native heightmap handle or storage extent drifted before publication");
            }
            // All drift checks for every type run before the first write.
            for (int type = 0; type < originalHandles.length; type++) {
                originalHandles[type].setRawData(exactChunk, FINAL_TYPES[type], storage[type].getRaw());
            }
            // Marks the chunk unsaved so the rewritten heightmaps are included when it is next
            // saved.
            exactChunk.setUnsaved(true);
            return scannedColumns;
        }
    }

    /**
     * Picks the four final heightmap handles out of the chunk's entries by type. The entry count
     * must lie between four and the number of native types, and a repeated type, a null value or a
     * missing type is rejected.
     */
    private static Heightmap[] existingFinalMaps(ChunkAccess chunk) {
        Heightmap[] maps = new Heightmap[FINAL_TYPES.length];
        Collection<Map.Entry<Heightmap.Types, Heightmap>> snapshot = chunk.getHeightmaps();
        int declaredEntries = snapshot.size();
        int visitedEntries = 0;
        require(declaredEntries >= FINAL_TYPES.length && declaredEntries <= NATIVE_HEIGHTMAP_TYPES,
            "Native heightmap inventory omits required maps or exceeds native bounds");
        for (Map.Entry<Heightmap.Types, Heightmap> entry : snapshot) {
            // Comparing visited entries with the size read before the loop rejects a collection
            // that changes while it is being traversed.
            require(++visitedEntries <= declaredEntries,
                "Native heightmap inventory grew during traversal");
            Objects.requireNonNull(entry, "native heightmap entry");
            Objects.requireNonNull(entry.getKey(), "native heightmap type");
            for (int type = 0; type < FINAL_TYPES.length; type++) {
                if (entry.getKey() == FINAL_TYPES[type]) {
                    require(maps[type] == null && entry.getValue() != null,
                        "Native heightmap inventory repeats or omits a map handle");
                    maps[type] = entry.getValue();
                }
            }
        }
        require(visitedEntries == declaredEntries, "Native heightmap inventory shrank during traversal");
        for (Heightmap map : maps) {
            require(map != null, "Required native FINAL heightmap is absent");
        }
        return maps;
    }

    /**
     * Every validation in this class goes through here and fails with IllegalStateException
     * carrying the given message.
     */
    private static void require(boolean condition, String failure) {
        if (!condition) {
            throw new IllegalStateException(failure);
        }
    }
}

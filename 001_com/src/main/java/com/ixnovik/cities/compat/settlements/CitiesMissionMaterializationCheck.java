/*
 * Checks, possibly across several calls, that every block cell and block-entity cell of a mission
 * site still matches the world, as long as all footprint chunks stay loaded as the same chunk
 * objects. The constructor fixes and bounds the footprint and cells; advance walks them in a fixed
 * order, block cells first, resuming from a cursor, and restarts from zero whenever any footprint
 * chunk's identity changes. confirmNow instead checks everything in one call. An unloaded chunk or
 * any mismatch clears progress, so advance reports VERIFIED only after a full pass over one
 * unchanged set of loaded chunks.
 */
package com.ixnovik.cities.compat.settlements;

import com.ixnovik.cities.city.model.CityBlockPoint;
import com.ixnovik.cities.city.model.CityChunk;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/** Fair incremental proof that every loaded mission outcome still has its intended block representation. */

final class CitiesMissionMaterializationCheck {

    /**
     * UNLOADED and MISMATCH both clear progress; PENDING means the budget ran out before the last
     * cell.
     */
    enum Result { UNLOADED, MISMATCH, PENDING, VERIFIED }

    /**
     * Passed in on every call and not stored; a null chunk identity means not loaded, and non-null
     * identities are compared by reference to notice a changed chunk.
     */
    interface LoadedAccess {

        Object loadedChunkIdentity(CityChunk chunk);

        boolean matches(CitiesTraderSiteProjection.Cell cell);

        boolean matches(CitiesMissionPoiProjection.BlockEntityCell cell);
    }

    private final List<CityChunk> footprint;
    private final List<CitiesTraderSiteProjection.Cell> cells;
    private final List<CitiesMissionPoiProjection.BlockEntityCell> blockEntities;
    /**
     * Identities recorded at the start of the current pass, in footprint order; null when no pass
     * is under way.
     */
    private List<Object> chunkIdentities;
    /**
     * Index into the combined sequence of block cells followed by block entities.
     */
    private int cursor;

    CitiesMissionMaterializationCheck(
            List<CityChunk> footprint,
            List<CitiesTraderSiteProjection.Cell> cells
    ) {
        this(footprint, cells, List.of());
    }

    /**
     * Requires 1 to 256 distinct chunks, at least 16 block cells and at most 65,536 cells in
     * total; every cell must lie in a footprint chunk and block-entity positions must be distinct.
     */
    CitiesMissionMaterializationCheck(
            List<CityChunk> footprint,
            List<CitiesTraderSiteProjection.Cell> cells,
            List<CitiesMissionPoiProjection.BlockEntityCell> blockEntities
    ) {
        this.footprint = List.copyOf(footprint);
        this.cells = List.copyOf(cells);
        this.blockEntities = List.copyOf(blockEntities);
        // The set both detects duplicate chunks by size and answers the containment checks below.
        Set<CityChunk> exact = new HashSet<>(footprint);
        if (footprint.isEmpty()
                || footprint.size() > 256
                || exact.size() != footprint.size()
                || cells.size() < 16
                || Math.addExact(cells.size(), blockEntities.size()) > 65_536) {
            throw new IllegalArgumentException("Mission materialization proof is empty or unbounded");
        }
        for (CitiesTraderSiteProjection.Cell cell : cells) {
            // floorDiv keeps negative coordinates in the right chunk: x = -1 gives chunk -1, where
            // plain division would give 0.
            CityChunk owner = new CityChunk(
                    Math.floorDiv(cell.position().x(), 16), Math.floorDiv(cell.position().z(), 16));
            if (!exact.contains(owner)) {
                throw new IllegalArgumentException("Mission proof cell escaped its exact footprint");
            }
        }
        Set<CityBlockPoint> proofPositions = new HashSet<>();
        for (CitiesMissionPoiProjection.BlockEntityCell cell : blockEntities) {
            CityChunk owner = new CityChunk(Math.floorDiv(cell.position().x(), 16),
                    Math.floorDiv(cell.position().z(), 16));
            if (!exact.contains(owner)) {
                throw new IllegalArgumentException(
                        "Mission block-entity proof escaped its exact footprint");
            }
            if (!proofPositions.add(cell.position())) {
                throw new IllegalArgumentException(
                        "Mission block-entity proof repeats a position");
            }
        }
    }

    /**
     * Takes 1 to 4096 cells per call; all footprint chunks are queried before any cell, so one
     * unloaded chunk returns UNLOADED without checking cells.
     */
    Result advance(LoadedAccess access, int cellBudget) {
        Objects.requireNonNull(access, "loaded access");
        if (cellBudget < 1 || cellBudget > 4096) {
            throw new IllegalArgumentException("Mission proof cell budget must be 1..4096");
        }
        List<Object> current = new ArrayList<>(footprint.size());
        for (CityChunk chunk : footprint) {
            Object identity = access.loadedChunkIdentity(chunk);
            if (identity == null) {
                reset();
                return Result.UNLOADED;
            }
            current.add(identity);
        }
        // Comparison is by reference, not equals, so a chunk that is now a different object counts
        // as changed and the pass restarts at cell zero.
        boolean sameLoads = chunkIdentities != null;
        if (sameLoads) {
            for (int index = 0; index < current.size(); index++) {
                if (current.get(index) != chunkIdentities.get(index)) {
                    sameLoads = false;
                    break;
                }
            }
        }
        if (!sameLoads) {
            cursor = 0;
            chunkIdentities = current;
        }

        int totalProofCells = Math.addExact(cells.size(), blockEntities.size());
        // Example: 20 block cells, 4 block entities, cursor 16 and budget 8 give end 24; indices
        // 20 to 23 map to block entities 0 to 3.
        int end = Math.min(totalProofCells, cursor + cellBudget);
        while (cursor < end) {
            boolean matches = cursor < cells.size()
                    ? access.matches(cells.get(cursor))
                    : access.matches(blockEntities.get(cursor - cells.size()));
            if (!matches) {
                reset();
                return Result.MISMATCH;
            }
            cursor++;
        }
        // Identities stay recorded after VERIFIED, so a later call with the same chunks finds the
        // cursor at the end, checks nothing and returns VERIFIED again.
        if (cursor == totalProofCells) {
            return Result.VERIFIED;
        }
        return Result.PENDING;
    }

    /**
     * Clears progress so the next advance starts a fresh pass.
     */
    void reset() {
        cursor = 0;
        chunkIdentities = null;
    }

    /** Checks every proof cell at once within the given bound; always resets the incremental scanner. */
    Result confirmNow(LoadedAccess access, int totalProofLimit) {
        int totalProofCells = Math.addExact(cells.size(), blockEntities.size());
        // The limit must be 1 to 65,536 and no smaller than the cell total, so the caller states
        // how much one call may check.
        if (totalProofLimit < 1 || totalProofLimit > 65_536
                || totalProofCells > totalProofLimit) {
            throw new IllegalArgumentException(
                    "Mission confirmation exceeds its explicit single-tick bound");
        }
        // Chunks are only tested for being loaded here; their identities are not recorded.
        for (CityChunk chunk : footprint) {
            if (access.loadedChunkIdentity(chunk) == null) {
                reset();
                return Result.UNLOADED;
            }
        }
        for (CitiesTraderSiteProjection.Cell cell : cells) {
            if (!access.matches(cell)) {
                reset();
                return Result.MISMATCH;
            }
        }
        for (CitiesMissionPoiProjection.BlockEntityCell cell : blockEntities) {
            if (!access.matches(cell)) {
                reset();
                return Result.MISMATCH;
            }
        }
        reset();
        return Result.VERIFIED;
    }
}

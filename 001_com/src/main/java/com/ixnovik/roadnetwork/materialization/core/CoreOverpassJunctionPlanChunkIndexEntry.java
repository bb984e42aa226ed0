/*
 * Summarizes one OVERPASS output chunk as an index entry: its address, its chunk digest, its total
 * cell count and a split of those cells into three kinds. fromChunk() counts the kinds from the
 * chunk's cells, and the constructor requires the three counts to add up to the total.
 * rootSha256() hashes every field in a fixed order, and entries sort by dimension first and then
 * by chunk key.
 */
package com.ixnovik.roadnetwork.materialization.core;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.Objects;

/** Digest-bearing metadata for one OVERPASS plan slice. */
public record CoreOverpassJunctionPlanChunkIndexEntry(
        String dimension, ChunkKey chunk, String overpassChunkRootSha256,
        int cellCount, int coreBackedRegular, int coreBackedUnderdeck,
        int writeFreeHeadroom)
        implements Comparable<CoreOverpassJunctionPlanChunkIndexEntry> {
    /**
     * Uses the same dimension-then-chunk order as the plan's internal Address keys.
     */
    public static final Comparator<CoreOverpassJunctionPlanChunkIndexEntry>
            CANONICAL_ORDER = Comparator.comparing(
            CoreOverpassJunctionPlanChunkIndexEntry::dimension)
            .thenComparing(CoreOverpassJunctionPlanChunkIndexEntry::chunk);

    public CoreOverpassJunctionPlanChunkIndexEntry {
        requireDimension(dimension);
        Objects.requireNonNull(chunk, "chunk");
        if (!CanonicalSha256.isSha256(overpassChunkRootSha256)) {
            throw new IllegalArgumentException(
                    "INVALID_CORE_OVERPASS_INDEX_CHUNK_ROOT");
        }
        // Rejects an empty chunk and any chunk above 262,144 cells, which is the hard per-chunk
        // cell ceiling. The sum is taken as a long so that large counts cannot wrap into a false
        // match. For example, 10 cells split 6, 3 and 1 passes, while 10 cells split 6, 3 and 0
        // fails.
        if (cellCount < 1 || cellCount > 262_144 || coreBackedRegular < 0
                || coreBackedUnderdeck < 0 || writeFreeHeadroom < 0
                || (long) coreBackedRegular + coreBackedUnderdeck
                + writeFreeHeadroom != cellCount) {
            throw new IllegalArgumentException(
                    "CORE_OVERPASS_INDEX_CELL_COUNT_MISMATCH");
        }
    }

    static CoreOverpassJunctionPlanChunkIndexEntry fromChunk(
            CoreOverpassJunctionChunk chunk) {
        Objects.requireNonNull(chunk, "chunk");
        int regular = 0;
        int underdeck = 0;
        int headroom = 0;
        // Any other cell kind falls into the empty default branch and is counted in none of the
        // three totals.
        for (CoreOverpassJunctionCell cell : chunk.cells()) {
            switch (cell.kind()) {
                case CORE_BACKED_REGULAR -> regular++;
                case CORE_BACKED_UNDERDECK -> underdeck++;
                case WRITE_FREE_HEADROOM -> headroom++;
                default -> { }
            }
        }
        return new CoreOverpassJunctionPlanChunkIndexEntry(chunk.dimension(),
                chunk.chunk(), chunk.rootSha256(), chunk.cellCount(),
                regular, underdeck, headroom);
    }

    /**
     * The chunk key is hashed as its x and z coordinates rather than as a nested digest.
     */
    public String rootSha256() {
        return new CanonicalSha256(
                "dtc-road-network:core-overpass-junction-plan-chunk-index-entry:v1")
                .put(dimension).put(chunk.x()).put(chunk.z())
                .put(overpassChunkRootSha256).put(cellCount)
                .put(coreBackedRegular).put(coreBackedUnderdeck)
                .put(writeFreeHeadroom).finish();
    }

    @Override
    public int compareTo(CoreOverpassJunctionPlanChunkIndexEntry other) {
        return CANONICAL_ORDER.compare(this, other);
    }

    /**
     * Requires a lower-case namespace, a colon, then a path that may also contain slashes, with at
     * most 256 characters in all. For example, a value with an upper-case letter or no colon is
     * rejected.
     */
    static void requireDimension(String dimension) {
        if (dimension == null || dimension.length() > 256
                || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException(
                    "INVALID_CORE_OVERPASS_INDEX_DIMENSION");
        }
    }
}

/*
 * Describes and validates one chunk of a physical structure plan: its dimension, chunk key, that
 * chunk's own root hash and how many claims it holds. The constructor rejects any entry outside
 * the allowed ranges, so every live entry is valid. Entries are usually built from a
 * PhysicalStructureChunk and sorted by dimension and then chunk. That order drives both duplicate
 * detection and the order of fields hashed into the combined chunk index root.
 */
package com.ixnovik.roadnetwork.structure.physical;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public record PhysicalStructurePlanChunkIndexEntry(
        String dimension,
        ChunkKey chunk,
        String physicalChunkRootSha256,
        int claimCount) implements Comparable<PhysicalStructurePlanChunkIndexEntry> {

    /**
     * Dimension strings compare first, then ChunkKey's natural order; two entries equal here count
     * as the same chunk even if their roots or claim counts differ.
     */
    public static final Comparator<PhysicalStructurePlanChunkIndexEntry> CANONICAL_ORDER =
            Comparator.comparing(PhysicalStructurePlanChunkIndexEntry::dimension)
                    .thenComparing(PhysicalStructurePlanChunkIndexEntry::chunk);

    public PhysicalStructurePlanChunkIndexEntry {
        // Requires lowercase namespace:path form, at most 256 characters, with slash allowed only
        // after the colon; "ns:area/one" passes, "Ns:x" and "nocolon" throw.
        if (dimension == null || dimension.length() > 256 || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("INVALID_PHYSICAL_INDEX_DIMENSION");
        }
        Objects.requireNonNull(chunk, "chunk");
        if (!CanonicalSha256.isSha256(physicalChunkRootSha256)) {
            throw new IllegalArgumentException("INVALID_PHYSICAL_CHUNK_ROOT");
        }
        // An empty chunk is rejected, so every indexed chunk holds between 1 and 262144 claims.
        if (claimCount < 1 || claimCount > 262144) {
            throw new IllegalArgumentException("PHYSICAL_INDEX_CLAIM_COUNT_LIMIT");
        }
    }

    /**
     * Takes claimCount from the size of the claim list, so a chunk with no claims fails the
     * constructor's range check.
     */
    static PhysicalStructurePlanChunkIndexEntry fromChunk(PhysicalStructureChunk chunk) {
        Objects.requireNonNull(chunk, "chunk");
        return new PhysicalStructurePlanChunkIndexEntry(
                chunk.dimension(),
                chunk.chunk(),
                chunk.rootSha256(),
                chunk.claims().size());
    }

    /**
     * Hashes this entry alone under its own domain tag, with the fields in declaration order.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:physical-structure-plan-chunk-index-entry:v1")
                .put(dimension)
                .put(chunk.x())
                .put(chunk.z())
                .put(physicalChunkRootSha256)
                .put(claimCount)
                .finish();
    }

    static String chunkIndexRoot(Collection<PhysicalStructurePlanChunkIndexEntry> supplied) {
        Objects.requireNonNull(supplied, "supplied");
        // Sorting makes the root independent of the order of the supplied collection; a null
        // element throws before any limit is checked.
        List<PhysicalStructurePlanChunkIndexEntry> entries = supplied.stream()
                .map(entry -> Objects.requireNonNull(entry, "entry"))
                .sorted()
                .toList();
        if (entries.size() != supplied.size()
                || entries.size() > 262144) {
            throw new IllegalArgumentException("PHYSICAL_INDEX_CHUNK_COUNT_LIMIT");
        }
        long totalClaims = 0L;
        PhysicalStructurePlanChunkIndexEntry previous = null;
        // After sorting, entries with equal dimension and chunk sit side by side, so checking each
        // entry against the previous one finds every duplicate.
        for (PhysicalStructurePlanChunkIndexEntry entry : entries) {
            if (previous != null && previous.compareTo(entry) == 0) {
                throw new IllegalArgumentException("DUPLICATE_PHYSICAL_INDEX_CHUNK");
            }
            // Running sum is checked after each entry; claim counts 3 and 5 give 8. addExact would
            // throw ArithmeticException on long overflow.
            totalClaims = Math.addExact(totalClaims, entry.claimCount());
            if (totalClaims > 67108864L) {
                throw new IllegalArgumentException("PHYSICAL_INDEX_TOTAL_CLAIM_LIMIT");
            }
            previous = entry;
        }

        // A header of the fixed 2L, the entry count and the claim total is hashed first, then each
        // entry's fields inline in sorted order rather than each entry's own rootSha256.
        CanonicalSha256 sha = new CanonicalSha256("dtc-road-network:physical-structure-chunk-index:v1")
                .put(2L)
                .put(entries.size())
                .put(totalClaims);
        entries.forEach(entry -> sha
                .put(entry.dimension())
                .put(entry.chunk().x())
                .put(entry.chunk().z())
                .put(entry.physicalChunkRootSha256())
                .put(entry.claimCount()));
        return sha.finish();
    }

    @Override
    public int compareTo(PhysicalStructurePlanChunkIndexEntry other) {
        return CANONICAL_ORDER.compare(this, other);
    }
}

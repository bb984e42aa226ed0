/*
 * Builds a content-addressed manifest of one route's structure parts, keyed by chunk. The
 * constructor sorts each chunk's parts into canonical order, totals them, hashes every chunk slice
 * and then hashes the whole manifest into rootSha256, so all digests are fixed at construction and
 * the getters only read. The root hash covers the header fields, a fixed run of constants, the
 * counts and every part hash in chunk order and then canonical order, so the same content given in
 * any input order yields the same root.
 */
package com.ixnovik.roadnetwork.structure;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

public final class StructureManifest {
    public static final String SCHEMA_ID = "dtc-road-network:structure-manifest:v1";

    private final int schemaVersion;
    private final String routeId;
    private final long routeRevision;
    private final StructureKind kind;
    private final String dimension;
    private final NavigableMap<ChunkKey, List<StructurePart>> partsByChunk;
    private final NavigableMap<ChunkKey, String> chunkSha256;
    private final int partCount;
    private final String rootSha256;

    /**
     * Package-private; the iteration order of the supplied map does not matter because its entries
     * are re-keyed into a TreeMap.
     */
    StructureManifest(
            int schemaVersion,
            String routeId,
            long routeRevision,
            StructureKind kind,
            String dimension,
            NavigableMap<ChunkKey, List<StructurePart>> partsByChunkInput) {
        this.schemaVersion = schemaVersion;
        this.routeId = routeId;
        this.routeRevision = routeRevision;
        this.kind = kind;
        this.dimension = dimension;
        final TreeMap<ChunkKey, List<StructurePart>> normalized = new TreeMap<>();
        int total = 0;
        for (final Map.Entry<ChunkKey, List<StructurePart>> entry : partsByChunkInput.entrySet()) {
            final List<StructurePart> sorted = entry.getValue().stream()
                    .sorted(StructurePart.CANONICAL_ORDER)
                    .toList();
            normalized.put(entry.getKey(), sorted);
            // addExact throws ArithmeticException instead of wrapping if the part total passes
            // Integer.MAX_VALUE.
            total = Math.addExact(total, sorted.size());
        }
        this.partsByChunk = Collections.unmodifiableNavigableMap(normalized);
        final TreeMap<ChunkKey, String> slices = new TreeMap<>();
        for (final Map.Entry<ChunkKey, List<StructurePart>> entry : this.partsByChunk.entrySet()) {
            // Chunk digests read the header fields assigned above, so those assignments must stay
            // before this loop; a chunk whose list is empty still gets a digest and still counts
            // in chunkCount.
            slices.put(entry.getKey(), digestChunk(entry.getKey(), entry.getValue()));
        }
        this.chunkSha256 = Collections.unmodifiableNavigableMap(slices);
        this.partCount = total;
        // digest() reads partCount and partsByChunk, so it has to run after both are set.
        this.rootSha256 = digest();
    }

    public int schemaVersion() { return schemaVersion; }
    public String routeId() { return routeId; }
    public long routeRevision() { return routeRevision; }
    public StructureKind kind() { return kind; }
    public String dimension() { return dimension; }
    public int partCount() { return partCount; }
    public int chunkCount() { return partsByChunk.size(); }
    public Set<ChunkKey> chunkKeys() { return partsByChunk.navigableKeySet(); }

    public List<StructurePart> partsForChunk(ChunkKey key) {
        Objects.requireNonNull(key, "chunk");
        final List<StructurePart> parts = partsByChunk.get(key);
        // A chunk with no entry yields an empty list rather than null.
        return parts == null ? List.of() : parts;
    }

    public Optional<String> chunkSha256(ChunkKey key) {
        Objects.requireNonNull(key, "chunk");
        return Optional.ofNullable(chunkSha256.get(key));
    }

    public String rootSha256() { return rootSha256; }

    private String digest() {
        // The fixed long values are part of the hashed content, so editing, adding or reordering
        // any of them changes every root hash.
        final CanonicalSha256 digest = new CanonicalSha256(SCHEMA_ID)
                .put(schemaVersion)
                .put(routeId)
                .put(routeRevision)
                .put(kind.name())
                .put(dimension)
                .put(1L)
                .put(65536L)
                .put(4096L)
                .put(4096L)
                .put(8192L)
                .put(4096L)
                .put(512L)
                .put(64L)
                .put(partCount)
                .put(partsByChunk.size());
        for (final Map.Entry<ChunkKey, List<StructurePart>> entry : partsByChunk.entrySet()) {
            // Writing each chunk's coordinates and part count before its part hashes keeps chunk
            // boundaries in the hash, so moving one part to a neighbouring chunk changes the root.
            digest.put(entry.getKey().x()).put(entry.getKey().z()).put(entry.getValue().size());
            for (final StructurePart part : entry.getValue()) digest.put(part.canonicalSha256());
        }
        return digest.finish();
    }

    private String digestChunk(ChunkKey key, List<StructurePart> parts) {
        // A separate schema id keeps slice hashes apart from root hashes; each slice carries the
        // route header and its own chunk coordinates, so it can be checked on its own, but it
        // leaves out the fixed constants.
        final CanonicalSha256 digest = new CanonicalSha256("dtc-road-network:structure-chunk-slice:v1")
                .put(schemaVersion)
                .put(routeId)
                .put(routeRevision)
                .put(kind.name())
                .put(dimension)
                .put(key.x())
                .put(key.z())
                .put(parts.size());
        for (final StructurePart part : parts) digest.put(part.canonicalSha256());
        return digest.finish();
    }
}

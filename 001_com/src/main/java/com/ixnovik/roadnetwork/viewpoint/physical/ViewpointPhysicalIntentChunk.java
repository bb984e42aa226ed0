/*
 * Groups the cell intents of one chunk in one dimension into an immutable sorted list, with lookup
 * by position and a root hash over the chunk and its intents' roots. The constructor, reached only
 * through issue with the compiler's ChunkIssueProof, sorts the supplied intents by their canonical
 * order, checks that each lies in this dimension and chunk at a distinct position, and then hashes
 * them. Chunks compare by dimension name, then by chunk key.
 */
package com.ixnovik.roadnetwork.viewpoint.physical;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public final class ViewpointPhysicalIntentChunk implements Comparable<ViewpointPhysicalIntentChunk> {
    private final String dimension;
    private final ChunkKey chunk;
    private final List<ViewpointPhysicalCellIntent> intents;
    /**
     * Keyed by each intent's position; intentAt reads it, so lookups rely on RoadPosition equality
     * and hashing.
     */
    private final Map<RoadPosition, ViewpointPhysicalCellIntent> intentsByPosition;
    private final String rootSha256;

    private ViewpointPhysicalIntentChunk(
            IssueProof proof,
            String dimension,
            ChunkKey chunk,
            Collection<ViewpointPhysicalCellIntent> suppliedIntents
    ) {
        Objects.requireNonNull(proof, "proof");
        this.dimension = requireDimension(dimension);
        this.chunk = Objects.requireNonNull(chunk, "chunk");
        List<ViewpointPhysicalCellIntent> source = new ArrayList<>(
                Objects.requireNonNull(suppliedIntents, "suppliedIntents")
        );
        // A null comparator sorts by the intents' natural order, their CANONICAL_ORDER, so the
        // stored list and the hash do not depend on the order of the supplied collection.
        source.sort(null);
        // A chunk with no intents is refused.
        if (source.isEmpty()) {
            throw new IllegalArgumentException("EMPTY_VIEWPOINT_PHYSICAL_INTENT_CHUNK");
        }
        Map<RoadPosition, ViewpointPhysicalCellIntent> byPosition = new HashMap<>();
        for (ViewpointPhysicalCellIntent intent : source) {
            RoadPosition position = Objects.requireNonNull(intent, "intent").position();
            // Each intent must share the chunk's dimension, fall in this chunk by its x and z, and
            // take a position no earlier intent took; putIfAbsent returns the earlier intent on a
            // repeat, so two intents at one position throw.
            if (!this.dimension.equals(position.dimension())
                    || !chunk.equals(ChunkKey.containing(position.x(), position.z()))
                    || byPosition.putIfAbsent(position, intent) != null) {
                throw new IllegalArgumentException("INVALID_VIEWPOINT_PHYSICAL_CHUNK_COVERAGE");
            }
        }
        this.intents = List.copyOf(source);
        this.intentsByPosition = Collections.unmodifiableMap(byPosition);
        // The root covers the dimension, the chunk coordinates, the intent count and each intent's
        // root in sorted order.
        CanonicalSha256 sha = new CanonicalSha256("dtc-road-network:viewpoint-physical-intent-chunk:v1")
                .put(this.dimension)
                .put(chunk.x())
                .put(chunk.z())
                .put(intents.size());
        intents.forEach(intent -> sha.put(intent.rootSha256()));
        this.rootSha256 = sha.finish();
    }

    static ViewpointPhysicalIntentChunk issue(
            IssueProof proof,
            String dimension,
            ChunkKey chunk,
            Collection<ViewpointPhysicalCellIntent> suppliedIntents
    ) {
        return new ViewpointPhysicalIntentChunk(proof, dimension, chunk, suppliedIntents);
    }

    public String dimension() { return dimension; }
    public ChunkKey chunk() { return chunk; }
    public List<ViewpointPhysicalCellIntent> intents() { return intents; }
    public int intentCount() { return intents.size(); }
    /**
     * Builds a position in this chunk's dimension and returns empty when no intent sits there,
     * which includes any coordinates outside the chunk.
     */
    public Optional<ViewpointPhysicalCellIntent> intentAt(int x, int y, int z) {
        return Optional.ofNullable(intentsByPosition.get(new RoadPosition(dimension, x, y, z)));
    }
    public String rootSha256() { return rootSha256; }
    /**
     * Fixed false flags, as on each cell intent.
     */
    public boolean exactWritesResolved() { return false; }
    public boolean persistenceAuthorized() { return false; }
    public boolean publicationAuthorized() { return false; }
    public boolean worldAccessAuthorized() { return false; }
    public boolean chunkLoadingAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }

    @Override
    public int compareTo(ViewpointPhysicalIntentChunk other) {
        int byDimension = dimension.compareTo(other.dimension);
        return byDimension != 0 ? byDimension : chunk.compareTo(other.chunk);
    }

    private static String requireDimension(String value) {
        // Requires a lowercase namespace:path pair of at most 256 characters; for example
        // "demo:world_1" passes, while "Demo:world" and "world" throw.
        if (value == null || value.length() > 256 || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("INVALID_VIEWPOINT_PHYSICAL_DIMENSION");
        }
        return value;
    }

    /**
     * Sealed to the compiler's ChunkIssueProof, so only that type can satisfy the proof argument
     * of issue.
     */
    sealed interface IssueProof permits ViewpointPhysicalIntentCompiler.ChunkIssueProof {
    }
}

/*
 * Groups the shape intents that fall inside one chunk of one dimension, stored in canonical order
 * and indexed by position. Instances come only through issue with a ChunkIssueProof, the one type
 * the sealed IssueProof permits. Construction rejects an empty set, any intent in another
 * dimension or chunk, and two intents at one position. The root hashes the dimension, chunk
 * coordinates, count and each intent root in sorted order. Chunks order by dimension then chunk
 * key, and every authorization flag returns false.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.shape;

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

/**
 * Shape intents of one chunk in one dimension, at most one per position.
 */
public final class ViewpointPhysicalShapeChunk
        implements Comparable<ViewpointPhysicalShapeChunk> {
    /**
     * Sealed to permit only ViewpointPhysicalShapeCompiler.ChunkIssueProof. Code without such a
     * proof object cannot call issue or the constructor.
     */
    sealed interface IssueProof permits ViewpointPhysicalShapeCompiler.ChunkIssueProof {}

    private final String dimension;
    private final ChunkKey chunk;
    private final List<ViewpointPhysicalShapeIntent> intents;
    private final Map<RoadPosition, ViewpointPhysicalShapeIntent> intentsByPosition;
    private final String rootSha256;

    private ViewpointPhysicalShapeChunk(
            IssueProof proof,
            String dimension,
            ChunkKey chunk,
            Collection<ViewpointPhysicalShapeIntent> suppliedIntents) {
        // The proof is only checked for null; holding one is the whole requirement.
        Objects.requireNonNull(proof, "proof");
        this.dimension = requireDimension(dimension);
        this.chunk = Objects.requireNonNull(chunk, "chunk");
        ArrayList<ViewpointPhysicalShapeIntent> sorted =
                new ArrayList<>(Objects.requireNonNull(suppliedIntents, "suppliedIntents"));
        // A null comparator means natural order, which for intents is CANONICAL_ORDER. Callers may
        // therefore pass intents in any order and still get the same list and root.
        sorted.sort(null);
        // Checked after copying, so an empty collection fails here, not in the loop.
        if (sorted.isEmpty()) {
            throw new IllegalArgumentException("EMPTY_VIEWPOINT_PHYSICAL_SHAPE_CHUNK");
        }
        Map<RoadPosition, ViewpointPhysicalShapeIntent> unique = new HashMap<>();
        for (ViewpointPhysicalShapeIntent intent : sorted) {
            RoadPosition position = Objects.requireNonNull(intent, "intent").position();
            // putIfAbsent returns the earlier intent when a position repeats. A duplicate
            // therefore fails just like an intent outside this dimension or chunk.
            if (!this.dimension.equals(position.dimension())
                    || !this.chunk.equals(ChunkKey.containing(position.x(), position.z()))
                    || unique.putIfAbsent(position, intent) != null) {
                throw new IllegalArgumentException(
                        "INVALID_VIEWPOINT_SHAPE_CHUNK_COVERAGE");
            }
        }
        // The list keeps the sorted order that both the root and intents() depend on.
        intents = List.copyOf(sorted);
        intentsByPosition = Collections.unmodifiableMap(unique);
        // The count is hashed before the roots, so the intent boundaries are fixed in the hash.
        CanonicalSha256 sha256 = new CanonicalSha256(
                "dtc-road-network:viewpoint-physical-shape-chunk:v1")
                .put(this.dimension).put(this.chunk.x()).put(this.chunk.z())
                .put(intents.size());
        intents.forEach(intent -> sha256.put(intent.rootSha256()));
        rootSha256 = sha256.finish();
    }

    static ViewpointPhysicalShapeChunk issue(
            IssueProof proof,
            String dimension,
            ChunkKey chunk,
            Collection<ViewpointPhysicalShapeIntent> intents) {
        return new ViewpointPhysicalShapeChunk(proof, dimension, chunk, intents);
    }

    public String dimension() {
        return dimension;
    }

    public ChunkKey chunk() {
        return chunk;
    }

    public List<ViewpointPhysicalShapeIntent> intents() {
        return intents;
    }

    public int intentCount() {
        return intents.size();
    }

    /**
     * The position is built with this chunk's dimension. Coordinates outside the chunk simply
     * return empty rather than failing.
     */
    public Optional<ViewpointPhysicalShapeIntent> intentAt(int x, int y, int z) {
        return Optional.ofNullable(intentsByPosition
                .get(new RoadPosition(dimension, x, y, z)));
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * These flags are constant false whatever intents the chunk holds.
     */
    public boolean exactBlockStatesResolved() {
        return false;
    }

    public boolean exactWritesResolved() {
        return false;
    }

    public boolean coreIntegrated() {
        return false;
    }

    public boolean persistenceAuthorized() {
        return false;
    }

    public boolean publicationAuthorized() {
        return false;
    }

    public boolean worldAccessAuthorized() {
        return false;
    }

    public boolean chunkLoadingAuthorized() {
        return false;
    }

    public boolean materializationAuthorized() {
        return false;
    }

    @Override
    public int compareTo(ViewpointPhysicalShapeChunk other) {
        // A null other throws NullPointerException. Equal dimension and chunk compare as 0 even
        // when the intents differ.
        int byDimension = dimension.compareTo(other.dimension);
        return byDimension != 0 ? byDimension : chunk.compareTo(other.chunk);
    }

    private static String requireDimension(String value) {
        // Needs a lowercase "namespace:path" form of at most 256 characters. For example, "a:b/c"
        // passes, while "A:b" or "ab" throws.
        if (value == null || value.length() > 256
                || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("INVALID_VIEWPOINT_SHAPE_DIMENSION");
        }
        return value;
    }
}

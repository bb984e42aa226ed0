/*
 * Groups the decoded shape intents of one chunk, checking that all of them lie in this chunk's
 * dimension and chunk with at most one intent per position. It stores them in canonical order and
 * derives a chunk root hash from the dimension, the chunk coordinates, the intent count and each
 * intent's root. intentAt looks up a cell through the position map built in the constructor.
 * matches checks a ViewpointPhysicalShapeChunk field by field and then intent by intent at equal
 * indexes. Every authentication and authorization flag returns false.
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

/** Decoded, non-authenticated shape-intent coverage for exactly one canonical chunk. */
public final class DecodedViewpointPhysicalShapeChunk
        implements Comparable<DecodedViewpointPhysicalShapeChunk> {
    private final String dimension;
    private final ChunkKey chunk;
    private final List<DecodedViewpointPhysicalShapeIntent> intents;
    private final Map<RoadPosition, DecodedViewpointPhysicalShapeIntent> intentsByPosition;
    private final String rootSha256;

    /**
     * Sorting happens before the empty check and the coverage loop, using the intents' natural
     * order, so the stored list and the root hash do not depend on the order of the input
     * collection.
     */
    DecodedViewpointPhysicalShapeChunk(
            String dimension,
            ChunkKey chunk,
            Collection<DecodedViewpointPhysicalShapeIntent> intents) {
        this.dimension = requireDimension(dimension);
        this.chunk = Objects.requireNonNull(chunk, "chunk");
        List<DecodedViewpointPhysicalShapeIntent> sorted =
                new ArrayList<>(Objects.requireNonNull(intents, "intents"));
        sorted.sort(null);
        if (sorted.isEmpty()) {
            throw new IllegalArgumentException("EMPTY_DECODED_VIEWPOINT_SHAPE_CHUNK");
        }
        Map<RoadPosition, DecodedViewpointPhysicalShapeIntent> byPosition = new HashMap<>();
        for (DecodedViewpointPhysicalShapeIntent intent
                : sorted) {
            RoadPosition position = Objects.requireNonNull(intent, "intent").position();
            // One failure code covers three cases: a different dimension, a position whose
            // containing chunk is not this chunk, and a second intent at a position already seen
            // (putIfAbsent returns the earlier intent instead of null).
            if (!this.dimension.equals(position.dimension())
                    || !this.chunk.equals(ChunkKey.containing(position.x(), position.z()))
                    || byPosition.putIfAbsent(position, intent) != null) {
                throw new IllegalArgumentException("INVALID_DECODED_VIEWPOINT_SHAPE_CHUNK_COVERAGE");
            }
        }
        this.intents = List.copyOf(sorted);
        this.intentsByPosition = Collections.unmodifiableMap(byPosition);
        // Hash input order is dimension, chunk x, chunk z, intent count, then each intent root in
        // sorted order; for two intents that is put(2) followed by the two roots, so the same
        // intents given in a different order yield the same root.
        CanonicalSha256 hash = new CanonicalSha256(
                        "dtc-road-network:viewpoint-physical-shape-chunk:v1")
                        .put(this.dimension).put(this.chunk.x()).put(this.chunk.z())
                        .put(this.intents.size());
        this.intents.forEach(intent -> hash.put(intent.rootSha256()));
        this.rootSha256 = hash.finish();
    }

    public String dimension() { return dimension; }
    public ChunkKey chunk() { return chunk; }
    public List<DecodedViewpointPhysicalShapeIntent> intents() { return intents; }
    public int intentCount() { return intents.size(); }
    /**
     * The lookup key always uses this chunk's dimension, and y is part of the key, so cells at
     * different heights in one column are separate entries; coordinates outside the chunk simply
     * return empty.
     */
    public Optional<DecodedViewpointPhysicalShapeIntent> intentAt(
            int x, int y, int z) {
        return Optional.ofNullable(intentsByPosition.get(
                new RoadPosition(dimension, x, y, z)));
    }
    public String rootSha256() { return rootSha256; }

    public boolean sourceAuthenticated() { return false; }
    public boolean transitionSafetyAuthenticated() { return false; }
    public boolean exactBlockStatesResolved() { return false; }
    public boolean exactWritesResolved() { return false; }
    public boolean vehicleDriveabilityVerified() { return false; }
    public boolean runtimeVehicleCapabilityVerified() { return false; }
    public boolean coreIntegrated() { return false; }
    public boolean vanillaStructureRegistered() { return false; }
    public boolean citiesOwnershipAuthenticated() { return false; }
    public boolean runtimeWorldIdentityVerified() { return false; }
    public boolean persistenceAuthorized() { return false; }
    public boolean publicationAuthorized() { return false; }
    public boolean worldAccessAuthorized() { return false; }
    public boolean chunkLoadingAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }

    /**
     * Scalar fields and the root are compared before the per-intent loop, so a size difference
     * returns false before any index lookup; intents are then paired by index, which requires the
     * source to list them in the same canonical order.
     */
    boolean matches(ViewpointPhysicalShapeChunk source) {
        if (source == null
                || !dimension.equals(source.dimension())
                || !chunk.equals(source.chunk())
                || intents.size() != source.intentCount()
                || !rootSha256.equals(source.rootSha256())) {
            return false;
        }
        for (int i = 0; i < intents.size(); i++) {
            if (!intents.get(i).matches(source.intents().get(i))) return false;
        }
        return true;
    }

    /**
     * Orders by dimension string, then by chunk key; intents are not considered, so two chunks
     * with the same dimension and chunk compare as equal.
     */
    @Override
    public int compareTo(DecodedViewpointPhysicalShapeChunk other) {
        int byDimension = dimension.compareTo(Objects.requireNonNull(
                other, "other").dimension);
        return byDimension != 0 ? byDimension : chunk.compareTo(other.chunk);
    }

    /**
     * Accepts at most 256 characters of the form namespace:path, where the namespace uses
     * lowercase letters, digits, '_', '.' or '-' and the path may also contain '/'; null fails
     * here rather than with a NullPointerException.
     */
    private static String requireDimension(String value) {
        if (value == null || value.length() > 256
                || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("INVALID_DECODED_VIEWPOINT_SHAPE_DIMENSION");
        }
        return value;
    }
}

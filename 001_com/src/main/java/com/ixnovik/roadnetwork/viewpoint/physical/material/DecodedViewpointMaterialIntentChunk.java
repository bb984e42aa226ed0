/*
 * Groups decoded material intents that all lie in one chunk of one dimension. It keeps them sorted
 * canonically, indexes them by position and hashes them into a chunk root. The constructor sorts
 * the intents and rejects an empty set. It requires each intent to match the dimension and chunk
 * with a unique position, then computes the root from the sorted intent roots. intentAt looks up
 * by coordinates, matches compares the chunk with a canonical chunk, and compareTo orders by
 * dimension then chunk.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.material;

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
import java.util.stream.IntStream;

public final class DecodedViewpointMaterialIntentChunk
        implements Comparable<DecodedViewpointMaterialIntentChunk> {
    private final String dimension;
    private final ChunkKey chunk;
    private final List<DecodedViewpointMaterialIntent> intents;
    private final Map<RoadPosition, DecodedViewpointMaterialIntent> intentsByPosition;
    private final String rootSha256;

    DecodedViewpointMaterialIntentChunk(
            String dimension,
            ChunkKey chunk,
            Collection<DecodedViewpointMaterialIntent> intents
    ) {
        this.dimension = requireDimension(dimension);
        this.chunk = Objects.requireNonNull(chunk, "chunk");
        ArrayList<DecodedViewpointMaterialIntent> normalized =
                new ArrayList<>(Objects.requireNonNull(intents, "intents"));
        // Sorting by the intents' natural order, CANONICAL_ORDER, makes the stored list and the
        // chunk root independent of the input collection's order.
        normalized.sort(null);
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("EMPTY_DECODED_VIEWPOINT_MATERIAL_CHUNK");
        }
        Map<RoadPosition, DecodedViewpointMaterialIntent> positions = new HashMap<>();
        for (DecodedViewpointMaterialIntent intent : normalized) {
            RoadPosition position = Objects.requireNonNull(intent, "intent").position();
            // Each intent must share the chunk's dimension and fall inside the chunk by
            // ChunkKey.containing on x and z. putIfAbsent returns the earlier intent for a
            // repeated position, so two intents at the same x, y, z are rejected.
            if (!this.dimension.equals(position.dimension())
                    || !this.chunk.equals(ChunkKey.containing(position.x(), position.z()))
                    || positions.putIfAbsent(position, intent) != null) {
                throw new IllegalArgumentException("INVALID_DECODED_VIEWPOINT_MATERIAL_CHUNK_COVERAGE");
            }
        }
        this.intents = List.copyOf(normalized);
        this.intentsByPosition = Collections.unmodifiableMap(positions);
        // Hash input: domain tag, dimension, chunk x and z, intent count, then each intent root in
        // sorted order.
        CanonicalSha256 sha = new CanonicalSha256("dtc-road-network:viewpoint-material-intent-chunk:v1")
                .put(this.dimension)
                .put(this.chunk.x())
                .put(this.chunk.z())
                .put(this.intents.size());
        this.intents.forEach(intent -> sha.put(intent.rootSha256()));
        this.rootSha256 = sha.finish();
    }

    public String dimension() {
        return dimension;
    }

    public ChunkKey chunk() {
        return chunk;
    }

    public List<DecodedViewpointMaterialIntent> intents() {
        return intents;
    }

    public int intentCount() {
        return intents.size();
    }

    /**
     * The lookup uses this chunk's dimension and returns empty when no intent sits at that
     * position, including any position outside the chunk.
     */
    public Optional<DecodedViewpointMaterialIntent> intentAt(int x, int y, int z) {
        return Optional.ofNullable(intentsByPosition.get(new RoadPosition(dimension, x, y, z)));
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * These flags are constants that do not depend on the intents: only descriptive and
     * materialRolesResolved report true.
     */
    public boolean sourceAuthenticated() {
        return false;
    }

    public boolean transitionSafetyAuthenticated() {
        return false;
    }

    public boolean descriptive() {
        return true;
    }

    public boolean materialRolesResolved() {
        return true;
    }

    public boolean exactBlockStatesResolved() {
        return false;
    }

    public boolean exactWritesResolved() {
        return false;
    }

    public boolean vehicleDriveabilityVerified() {
        return false;
    }

    public boolean runtimeVehicleCapabilityVerified() {
        return false;
    }

    public boolean coreIntegrated() {
        return false;
    }

    public boolean vanillaStructureRegistered() {
        return false;
    }

    public boolean citiesOwnershipAuthenticated() {
        return false;
    }

    public boolean runtimeWorldIdentityVerified() {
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

    /**
     * Sizes are checked before the per-index loop, and intents are matched pairwise in sorted
     * order; a null canonical gives false.
     */
    boolean matches(ViewpointMaterialIntentChunk canonical) {
        return canonical != null
                && dimension.equals(canonical.dimension())
                && chunk.equals(canonical.chunk())
                && intents.size() == canonical.intentCount()
                && rootSha256.equals(canonical.rootSha256())
                && IntStream.range(0, intents.size()).allMatch(index ->
                intents.get(index).matches(canonical.intents().get(index)));
    }

    /**
     * Only location is compared: two chunks with the same dimension and chunk key compare as 0
     * whatever their intents.
     */
    @Override
    public int compareTo(DecodedViewpointMaterialIntentChunk other) {
        int result = dimension.compareTo(Objects.requireNonNull(other, "other").dimension);
        return result != 0 ? result : chunk.compareTo(other.chunk);
    }

    /**
     * The dimension must be at most 256 characters in a lowercase namespace:path form; for
     * example, a:b passes while A:b or a value without a colon fails.
     */
    private static String requireDimension(String dimension) {
        if (dimension == null || dimension.length() > 256
                || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("INVALID_DECODED_VIEWPOINT_MATERIAL_DIMENSION");
        }
        return dimension;
    }
}

/*
 * Groups the material intents that fall inside one chunk of one dimension and indexes them by
 * position. The constructor sorts the supplied intents canonically and rejects an empty set. It
 * also rejects an intent from another dimension or chunk, and any repeated position. It then
 * hashes the dimension, the chunk coordinates, the count and each intent root, in that order.
 * Instances come only through issue with a ChunkIssueProof from ViewpointMaterialIntentCompiler.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.material;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/** Material intents for one chunk of one dimension, at most one per position. */
public final class ViewpointMaterialIntentChunk {
  /**
   * Chunks sort by dimension string, then by the ordering ChunkKey itself defines.
   */
  public static final Comparator<ViewpointMaterialIntentChunk> CANONICAL_ORDER =
      Comparator.comparing(ViewpointMaterialIntentChunk::dimension)
          .thenComparing(ViewpointMaterialIntentChunk::chunk);

  private final String dimension;
  private final ChunkKey chunk;
  private final List<ViewpointMaterialIntent> intents;
  private final Map<RoadPosition, ViewpointMaterialIntent> intentsByPosition;
  private final String rootSha256;

  private ViewpointMaterialIntentChunk(
      IssueProof proof,
      String dimension,
      ChunkKey chunk,
      Collection<ViewpointMaterialIntent> suppliedIntents) {
    Objects.requireNonNull(proof, "proof");
    this.dimension = requireDimension(dimension);
    this.chunk = Objects.requireNonNull(chunk, "chunk");
    // Copying detaches the chunk from the caller's collection. Sorting before hashing makes the
    // list and the root independent of input order.
    var list = new ArrayList<>(Objects.requireNonNull(suppliedIntents, "suppliedIntents"));
    list.sort(ViewpointMaterialIntent.CANONICAL_ORDER);
    if (list.isEmpty()) {
      throw new IllegalArgumentException("EMPTY_VIEWPOINT_MATERIAL_CHUNK");
    }
    var byPosition = new HashMap<RoadPosition, ViewpointMaterialIntent>();
    for (ViewpointMaterialIntent intent : list) {
      RoadPosition position = Objects.requireNonNull(intent, "intent").position();
      // Because || short-circuits, putIfAbsent runs only when the dimension and chunk checks pass.
      // A repeated position returns the earlier intent and fails. A null intent throws
      // NullPointerException instead of IllegalArgumentException.
      if (!this.dimension.equals(position.dimension())
          || !this.chunk.equals(ChunkKey.containing(position.x(), position.z()))
          || byPosition.putIfAbsent(position, intent) != null) {
        throw new IllegalArgumentException("INVALID_VIEWPOINT_MATERIAL_CHUNK_COVERAGE");
      }
    }
    this.intents = List.copyOf(list);
    this.intentsByPosition = Collections.unmodifiableMap(byPosition);
    // The dimension, the chunk x and z, and the count are hashed before the intent roots.
    var hash =
        new CanonicalSha256("dtc-road-network:viewpoint-material-intent-chunk:v1")
            .put(this.dimension)
            .put(this.chunk.x())
            .put(this.chunk.z())
            .put(this.intents.size());
    this.intents.forEach(intent -> hash.put(intent.rootSha256()));
    this.rootSha256 = hash.finish();
  }

  static ViewpointMaterialIntentChunk issue(
      IssueProof proof,
      String dimension,
      ChunkKey chunk,
      Collection<ViewpointMaterialIntent> suppliedIntents) {
    return new ViewpointMaterialIntentChunk(proof, dimension, chunk, suppliedIntents);
  }

  public String dimension() {
    return dimension;
  }

  public ChunkKey chunk() {
    return chunk;
  }

  public List<ViewpointMaterialIntent> intents() {
    return intents;
  }

  public int intentCount() {
    return intents.size();
  }

  public Optional<ViewpointMaterialIntent> intentAt(int x, int y, int z) {
    // Builds the key with this chunk's dimension. Only positions inside this chunk were stored, so
    // coordinates outside it give an empty result.
    return Optional.ofNullable(intentsByPosition.get(new RoadPosition(dimension, x, y, z)));
  }

  public String rootSha256() {
    return rootSha256;
  }

  public boolean descriptive() {
    return true;
  }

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

  /**
   * Accepts at most 256 characters in the form namespace:path. The namespace takes lowercase
   * letters, digits, underscore, dot and hyphen, and the path also takes slash. For example
   * "abc:some/path" passes, while "Abc" fails for its capital and for having no colon. Null is
   * rejected first.
   */
  private static String requireDimension(String dimension) {
    if (dimension == null
        || dimension.length() > 256
        || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
      throw new IllegalArgumentException("INVALID_VIEWPOINT_MATERIAL_DIMENSION");
    }
    return dimension;
  }

  sealed interface IssueProof
      permits ViewpointMaterialIntentCompiler.ChunkIssueProof {}
}

/*
 * Holds the junction claims of one dimension and chunk as a sorted, unmodifiable list with a root
 * over them. The constructor sorts by the claims' natural order and enforces a count between one
 * and the hard per-chunk ceiling. It checks that every claim falls in this dimension and chunk at
 * a distinct position. It then hashes dimension, chunk coordinates, count and each claim root in
 * sorted order.
 */
package com.ixnovik.roadnetwork.materialization.core;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/** Sorted annotations for one core chunk. */
public final class CoreJunctionClaimChunk {
  private final String dimension;
  private final ChunkKey chunk;
  private final List<CoreJunctionClaim> claims;
  private final String rootSha256;

  CoreJunctionClaimChunk(
      String dimension, ChunkKey chunk, Collection<CoreJunctionClaim> source) {
    this.dimension = requireDimension(dimension);
    this.chunk = Objects.requireNonNull(chunk, "chunk");
    Objects.requireNonNull(source, "claims");
    // Sorting makes the root independent of the order the source collection yields; a null element
    // throws.
    claims =
        source.stream()
            .map(claim -> Objects.requireNonNull(claim, "claim"))
            .sorted()
            .toList();
    if (claims.isEmpty()
        || claims.size() > CoreJunctionMergeLimits.HARD_MAX_CLAIMS_PER_CHUNK) {
      throw new IllegalArgumentException("junction claim chunk limit");
    }
    // Positions must be distinct, so two claims at one position with different roles are rejected.
    Set<RoadPosition> positions = new HashSet<>();
    for (CoreJunctionClaim claim : claims) {
      RoadPosition position = claim.position();
      if (!dimension.equals(position.dimension())
          || !chunk.equals(ChunkKey.containing(position.x(), position.z()))
          || !positions.add(position)) {
        throw new IllegalArgumentException("invalid junction claim chunk");
      }
    }
    CanonicalSha256 sha =
        new CanonicalSha256("dtc-road-network:core-junction-claim-chunk:v1")
            .put(dimension)
            .put(chunk.x())
            .put(chunk.z())
            .put(claims.size());
    claims.forEach(claim -> sha.put(claim.rootSha256()));
    rootSha256 = sha.finish();
  }

  public String dimension() {
    return dimension;
  }

  public ChunkKey chunk() {
    return chunk;
  }

  public List<CoreJunctionClaim> claims() {
    return claims;
  }

  public String rootSha256() {
    return rootSha256;
  }

  /**
   * Requires a lowercase namespace:path form of at most 256 chars; "road:main/a" passes, while
   * "Road:main" and "road" fail.
   */
  private static String requireDimension(String value) {
    if (value == null
        || value.length() > 256
        || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
      throw new IllegalArgumentException("invalid junction dimension");
    }
    return value;
  }
}

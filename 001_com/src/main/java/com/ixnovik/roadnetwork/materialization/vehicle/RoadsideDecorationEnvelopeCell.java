/*
 * Represents one block position inside a decoration's envelope, tagged with the decoration ID,
 * asset ID, kind, and whether it is the anchor. The constructor checks both IDs and requires a
 * kind and a position. chunk() maps the position to its column so RoadsideDecorationChunkSlice can
 * reject cells from another chunk. CANONICAL_ORDER sorts by position first through
 * RoadPosition.CANONICAL_ORDER, so cells in a slice come out in position order.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.Objects;

/**
 * A position covered by one roadside decoration envelope.
 */
public record RoadsideDecorationEnvelopeCell(
    String decorationId,
    String assetId,
    RoadsideDecorationKind kind,
    RoadPosition position,
    boolean anchor)
    implements Comparable<RoadsideDecorationEnvelopeCell> {

  /**
   * Ties on one position fall back to IDs, kind, and anchor, with false before true.
   */
  public static final Comparator<RoadsideDecorationEnvelopeCell> CANONICAL_ORDER =
      Comparator.comparing(RoadsideDecorationEnvelopeCell::position,
              RoadPosition.CANONICAL_ORDER)
          .thenComparing(RoadsideDecorationEnvelopeCell::decorationId)
          .thenComparing(RoadsideDecorationEnvelopeCell::assetId)
          .thenComparing(RoadsideDecorationEnvelopeCell::kind)
          .thenComparing(RoadsideDecorationEnvelopeCell::anchor);

  public RoadsideDecorationEnvelopeCell {
    if (decorationId == null || decorationId.isEmpty()
        || decorationId.length() > 256
        || !decorationId.matches("[a-z0-9._:/-]+")) {
      throw new IllegalArgumentException("invalid decoration cell ID");
    }
    if (assetId == null || assetId.length() > 256
        || !assetId.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
      throw new IllegalArgumentException("invalid decoration cell asset ID");
    }
    Objects.requireNonNull(kind, "kind");
    Objects.requireNonNull(position, "position");
  }

  /**
   * Uses only x and z, so cells stacked vertically at one column share a chunk.
   */
  public ChunkKey chunk() {
    return ChunkKey.containing(position.x(), position.z());
  }

  /**
   * The position enters through canonicalToken, so two positions that give the same token also
   * give the same cell root.
   */
  public String rootSha256() {
    return new CanonicalSha256(
            "dtc-road-network:roadside-decoration-envelope-cell:v1")
        .put(decorationId)
        .put(assetId)
        .put(kind.name())
        .put(position.canonicalToken())
        .put(anchor)
        .finish();
  }

  @Override
  public int compareTo(RoadsideDecorationEnvelopeCell cell) {
    return CANONICAL_ORDER.compare(this, cell);
  }
}

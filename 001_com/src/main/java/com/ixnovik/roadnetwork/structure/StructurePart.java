/*
 * Holds one validated structure part. The constructor checks both identifiers, requires a role and
 * a position, and rejects a negative station. The record also provides a total order that the
 * codec uses within a chunk, the chunk containing its x and z coordinates, and a domain-tagged
 * digest over every field.
 */
package com.ixnovik.roadnetwork.structure;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.Objects;

/** A single validated structure part with its identifiers, role, station and position. */
public record StructurePart(
    String partId,
    String groupId,
    StructurePartRole role,
    int station,
    RoadPosition position,
    boolean safetyVerified) {
  /**
   * Compares by role name rather than ordinal, and the last key puts unverified parts before
   * verified ones.
   */
  public static final Comparator<StructurePart> CANONICAL_ORDER =
      Comparator.comparingInt(StructurePart::station)
          .thenComparing(part -> part.role().name())
          .thenComparing(StructurePart::groupId)
          .thenComparing(StructurePart::partId)
          .thenComparing(StructurePart::position, RoadPosition.CANONICAL_ORDER)
          .thenComparing(StructurePart::safetyVerified);

  public StructurePart {
    partId = requireIdentifier(partId, "partId");
    groupId = requireIdentifier(groupId, "groupId");
    Objects.requireNonNull(role, "role");
    Objects.requireNonNull(position, "position");
    if (station < 0) throw new IllegalArgumentException("station must be non-negative");
  }

  /**
   * Uses only x and z, so parts that differ only in y fall in the same chunk.
   */
  public ChunkKey expectedChunk() {
    return ChunkKey.containing(position.x(), position.z());
  }

  /**
   * Position is spread into dimension, x, y and z in a fixed order, so any field change alters the
   * digest.
   */
  public String canonicalSha256() {
    return new CanonicalSha256("dtc-road-network:structure-part:v1")
        .put(partId)
        .put(groupId)
        .put(role.name())
        .put(station)
        .put(position.dimension())
        .put(position.x())
        .put(position.y())
        .put(position.z())
        .put(safetyVerified)
        .finish();
  }

  /**
   * Requires 1 to 160 characters from lowercase letters, digits and _ . : / -, so "Road" fails on
   * its capital letter.
   */
  static String requireIdentifier(String value, String label) {
    Objects.requireNonNull(value, label);
    if (!value.matches("[a-z0-9_.:/-]{1,160}"))
      throw new IllegalArgumentException(label + " must be a bounded canonical identifier");
    return value;
  }
}

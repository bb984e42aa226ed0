/*
 * Ties a structure manifest root to a route revision, an inclusive range of segment ordinals with
 * one segment id per ordinal, a dimension, a kind and alignment endpoints. The constructor rejects
 * inconsistent ranges, counts, digests and dimensions, so every instance is self-consistent.
 * canonicalSha256 digests all fields in a fixed order, and CANONICAL_ORDER sorts bindings by
 * route, segment range and then manifest root.
 */
package com.ixnovik.roadnetwork.structure;

import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/** Binds a structure manifest root to the route segments and alignment it belongs to. */
public record StructureRouteGeometryBinding(
    String routeId,
    long routeRevision,
    int firstSegmentOrdinal,
    int lastSegmentOrdinal,
    String dimension,
    StructureKind kind,
    String engineeredRouteSha256,
    String manifestRootSha256,
    List<String> structuralSegmentIds,
    RoadPosition alignmentStart,
    RoadPosition alignmentEnd,
    int alignmentStations,
    int partCount) {
  public static final Comparator<StructureRouteGeometryBinding> CANONICAL_ORDER =
      Comparator.comparing(StructureRouteGeometryBinding::routeId)
          .thenComparingInt(StructureRouteGeometryBinding::firstSegmentOrdinal)
          .thenComparingInt(StructureRouteGeometryBinding::lastSegmentOrdinal)
          .thenComparing(StructureRouteGeometryBinding::manifestRootSha256);

  public StructureRouteGeometryBinding {
    routeId = StructurePart.requireIdentifier(routeId, "routeId");
    // Revisions start at 1, and the ordinal range is inclusive, so first may equal last.
    if (routeRevision < 1
        || firstSegmentOrdinal < 0
        || lastSegmentOrdinal < firstSegmentOrdinal)
      throw new IllegalArgumentException("INVALID_BINDING_ROUTE_RANGE");
    // Requires one colon between a namespace without slashes and a path that may contain slashes,
    // for example "a:b/c".
    if (dimension == null || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))
      throw new IllegalArgumentException("INVALID_BINDING_DIMENSION");
    Objects.requireNonNull(kind, "kind");
    if (!CanonicalSha256.isSha256(engineeredRouteSha256)
        || !CanonicalSha256.isSha256(manifestRootSha256))
      throw new IllegalArgumentException("INVALID_BINDING_ROOT");
    // The copy is unmodifiable, and a null list or null element throws.
    structuralSegmentIds = List.copyOf(structuralSegmentIds);
    // Needs one id per ordinal; for example, ordinals 3 to 5 need exactly 3 ids. The long
    // arithmetic avoids overflow near Integer.MAX_VALUE, and each id must be a SHA-256 string.
    if (structuralSegmentIds.isEmpty()
        || structuralSegmentIds.size() != (long) lastSegmentOrdinal - firstSegmentOrdinal + 1
        || structuralSegmentIds.size() > 8192
        || structuralSegmentIds.stream().anyMatch(id -> !CanonicalSha256.isSha256(id)))
      throw new IllegalArgumentException("INVALID_STRUCTURAL_SEGMENT_IDS");
    Objects.requireNonNull(alignmentStart, "alignmentStart");
    Objects.requireNonNull(alignmentEnd, "alignmentEnd");
    // Both endpoints must share the binding's dimension. Stations range from 2 to 8192 and parts
    // from 1 to 65536, the same part range the codec enforces.
    if (!dimension.equals(alignmentStart.dimension())
        || !dimension.equals(alignmentEnd.dimension())
        || alignmentStations < 2
        || alignmentStations > 8192
        || partCount < 1
        || partCount > 65536)
      throw new IllegalArgumentException("INVALID_BINDING_GEOMETRY");
  }

  /**
   * The list size goes in before the ids, so the digest separates the id list from the tokens that
   * follow.
   */
  public String canonicalSha256() {
    var digest =
        new CanonicalSha256("dtc-road-network:structure-route-geometry-binding:v2")
            .put(routeId)
            .put(routeRevision)
            .put(firstSegmentOrdinal)
            .put(lastSegmentOrdinal)
            .put(dimension)
            .put(kind.name())
            .put(engineeredRouteSha256)
            .put(manifestRootSha256)
            .put(structuralSegmentIds.size());
    structuralSegmentIds.forEach(digest::put);
    return digest
        .put(alignmentStart.canonicalToken())
        .put(alignmentEnd.canonicalToken())
        .put(alignmentStations)
        .put(partCount)
        .finish();
  }
}

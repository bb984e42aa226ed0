/*
 * Places one asset at a route station, on a side, at a nearest lateral offset, with a context, a
 * zone and a site-evidence root. The constructor checks both IDs through requireId, the station
 * and offset ranges, non-null enums and asset, and the evidence root. rootSha256 digests the asset
 * through its own root, so any change to the asset changes the candidate root. CANONICAL_ORDER
 * sorts by route, station and side first, so candidates for the same station end up next to each
 * other.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.Objects;

/**
 * One roadside decoration considered at a route station.
 */
public record RoadsideDecorationCandidate(
    String decorationId,
    String routeId,
    int stationOrdinal,
    RoadsideDecorationSide side,
    int nearestLateralOffsetBlocks,
    RoadsideDecorationContext context,
    RoadsideDecorationZone zone,
    RoadsideDecorationAsset asset,
    String siteEvidenceRootSha256)
    implements Comparable<RoadsideDecorationCandidate> {

  /**
   * The asset is compared through its own natural order, which covers all of its components.
   */
  public static final Comparator<RoadsideDecorationCandidate> CANONICAL_ORDER =
      Comparator.comparing(RoadsideDecorationCandidate::routeId)
          .thenComparingInt(RoadsideDecorationCandidate::stationOrdinal)
          .thenComparing(RoadsideDecorationCandidate::side)
          .thenComparing(RoadsideDecorationCandidate::decorationId)
          .thenComparingInt(RoadsideDecorationCandidate::nearestLateralOffsetBlocks)
          .thenComparing(RoadsideDecorationCandidate::context)
          .thenComparing(RoadsideDecorationCandidate::zone)
          .thenComparing(RoadsideDecorationCandidate::asset)
          .thenComparing(RoadsideDecorationCandidate::siteEvidenceRootSha256);

  public RoadsideDecorationCandidate {
    decorationId = requireId(decorationId, "decorationId");
    routeId = requireId(routeId, "routeId");
    // Station ordinals start at 0, and the offset runs from 0 to 128 inclusive.
    if (stationOrdinal < 0 || nearestLateralOffsetBlocks < 0
        || nearestLateralOffsetBlocks > 128) {
      throw new IllegalArgumentException(
          "invalid roadside decoration station or offset");
    }
    Objects.requireNonNull(side, "side");
    Objects.requireNonNull(context, "context");
    Objects.requireNonNull(zone, "zone");
    Objects.requireNonNull(asset, "asset");
    if (!CanonicalSha256.isSha256(siteEvidenceRootSha256)) {
      throw new IllegalArgumentException("invalid site evidence root");
    }
  }

  /**
   * The asset enters only as its nested root, so this digest stays fixed in length however many
   * fields the asset has.
   */
  public String rootSha256() {
    return new CanonicalSha256(
            "dtc-road-network:roadside-decoration-candidate:v1")
        .put(decorationId)
        .put(routeId)
        .put(stationOrdinal)
        .put(side.name())
        .put(nearestLateralOffsetBlocks)
        .put(context.name())
        .put(zone.name())
        .put(asset.rootSha256())
        .put(siteEvidenceRootSha256)
        .finish();
  }

  @Override
  public int compareTo(RoadsideDecorationCandidate candidate) {
    return CANONICAL_ORDER.compare(this, candidate);
  }

  /**
   * Accepts 1 to 256 characters from lowercase letters, digits and . _ : / - with no colon
   * required, so "route/a1" passes while "Route" or an empty string fails.
   */
  private static String requireId(String value, String fieldName) {
    if (value == null || value.isEmpty() || value.length() > 256
        || !value.matches("[a-z0-9._:/-]+")) {
      throw new IllegalArgumentException("invalid " + fieldName);
    }
    return value;
  }
}

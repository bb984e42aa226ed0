/*
 * Marks an inclusive interval of station ordinals on one route where decoration is excluded, with
 * a reason and an evidence root. The constructor checks the route ID, the interval and the
 * evidence root. contains tests one ordinal against the interval without checking the route, so
 * callers must match routeId themselves. The root and the canonical order both cover every
 * component.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.Objects;

/**
 * A route station interval excluded from roadside decoration.
 */
public record RoadsideDecorationExclusion(
    String routeId,
    int firstStationOrdinal,
    int lastStationOrdinal,
    RoadsideDecorationExclusionReason reason,
    String evidenceRootSha256)
    implements Comparable<RoadsideDecorationExclusion> {

  public static final Comparator<RoadsideDecorationExclusion> CANONICAL_ORDER =
      Comparator.comparing(RoadsideDecorationExclusion::routeId)
          .thenComparingInt(RoadsideDecorationExclusion::firstStationOrdinal)
          .thenComparingInt(RoadsideDecorationExclusion::lastStationOrdinal)
          .thenComparing(RoadsideDecorationExclusion::reason)
          .thenComparing(RoadsideDecorationExclusion::evidenceRootSha256);

  public RoadsideDecorationExclusion {
    // Route IDs here are capped at 160 characters, shorter than the 256 allowed for candidate
    // route IDs, so a longer candidate route cannot be excluded.
    if (routeId == null || routeId.isEmpty() || routeId.length() > 160
        || !routeId.matches("[a-z0-9._:/-]+")) {
      throw new IllegalArgumentException("invalid exclusion route ID");
    }
    // first == last is allowed and gives a one-station interval such as 4..4.
    if (firstStationOrdinal < 0 || lastStationOrdinal < firstStationOrdinal) {
      throw new IllegalArgumentException("invalid exclusion interval");
    }
    Objects.requireNonNull(reason, "reason");
    if (!CanonicalSha256.isSha256(evidenceRootSha256)) {
      throw new IllegalArgumentException("invalid exclusion evidence root");
    }
  }

  /**
   * Both ends are inclusive: for 3..7, ordinals 3 and 7 return true and 8 returns false.
   */
  public boolean contains(int stationOrdinal) {
    return stationOrdinal >= firstStationOrdinal
        && stationOrdinal <= lastStationOrdinal;
  }

  public String rootSha256() {
    return new CanonicalSha256(
            "dtc-road-network:roadside-decoration-exclusion:v1")
        .put(routeId)
        .put(firstStationOrdinal)
        .put(lastStationOrdinal)
        .put(reason.name())
        .put(evidenceRootSha256)
        .finish();
  }

  @Override
  public int compareTo(RoadsideDecorationExclusion exclusion) {
    return CANONICAL_ORDER.compare(this, exclusion);
  }
}

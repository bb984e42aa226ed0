/*
 * Pairs one regional junction write cell with the core road write claim at the same coordinates
 * and derives a content root binding both. The constructor copies position and role from the write
 * cell and validates the encounter identifier and the two junction roots. It rejects a backing
 * claim whose write cell lies elsewhere, then hashes every identity field under a fixed domain
 * tag. Vehicle capability and route ids are read through from the backing claim, and natural
 * ordering follows CANONICAL_ORDER.
 */
package com.ixnovik.roadnetwork.materialization.core;

import com.ixnovik.roadnetwork.junction.JunctionWriteCell;
import com.ixnovik.roadnetwork.junction.JunctionWriteRole;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/** Relationship between a regional junction decision and one core claim. */
public final class CoreJunctionClaim implements Comparable<CoreJunctionClaim> {
  /**
   * Ties on position, role and encounter id fall to the root, which hashes every other field, so
   * two claims compare as equal only when their roots match; roles compare in enum declaration
   * order.
   */
  public static final Comparator<CoreJunctionClaim> CANONICAL_ORDER =
      Comparator.comparing(CoreJunctionClaim::position, RoadPosition.CANONICAL_ORDER)
          .thenComparing(CoreJunctionClaim::role)
          .thenComparing(CoreJunctionClaim::encounterId)
          .thenComparing(CoreJunctionClaim::rootSha256);

  private final RoadPosition position;
  private final JunctionWriteRole role;
  private final String encounterId;
  private final String junctionWriteRootSha256;
  private final String junctionRootSha256;
  private final String junctionPlanRootSha256;
  private final CoreRoadWriteClaim backingClaim;
  private final String rootSha256;

  /**
   * Package-private; each check below throws before the root is computed, so a claim that fails
   * any check is never returned.
   */
  CoreJunctionClaim(
      JunctionWriteCell write,
      String encounterId,
      String junctionRootSha256,
      String junctionPlanRootSha256,
      CoreRoadWriteClaim claim) {
    write = Objects.requireNonNull(write, "write");
    position = write.position();
    role = write.role();
    this.encounterId = requireIdentifier(encounterId);
    junctionWriteRootSha256 = write.rootSha256();
    this.junctionRootSha256 = requireRoot(junctionRootSha256, "junctionRootSha256");
    this.junctionPlanRootSha256 =
        requireRoot(junctionPlanRootSha256, "junctionPlanRootSha256");
    backingClaim = Objects.requireNonNull(claim, "backingClaim");
    // Only x, y and z are compared against the backing claim's write cell; a claim at (4, 70, -2)
    // backed by a write at (4, 71, -2) is rejected.
    if (position.x() != backingClaim.write().x()
        || position.y() != backingClaim.write().y()
        || position.z() != backingClaim.write().z()) {
      throw new IllegalArgumentException("junction and backing claim positions differ");
    }
    // Changing the tag or the order of the put calls changes every claim root.
    rootSha256 =
        new CanonicalSha256("dtc-road-network:core-junction-claim:v1")
            .put(position.canonicalToken())
            .put(role.name())
            .put(this.encounterId)
            .put(junctionWriteRootSha256)
            .put(this.junctionRootSha256)
            .put(this.junctionPlanRootSha256)
            .put(claim.rootSha256())
            .finish();
  }

  public RoadPosition position() {
    return position;
  }

  public JunctionWriteRole role() {
    return role;
  }

  public String encounterId() {
    return encounterId;
  }

  public String junctionWriteRootSha256() {
    return junctionWriteRootSha256;
  }

  public String junctionRootSha256() {
    return junctionRootSha256;
  }

  public String junctionPlanRootSha256() {
    return junctionPlanRootSha256;
  }

  public CoreRoadWriteClaim backingClaim() {
    return backingClaim;
  }

  public boolean vehicleCapable() {
    return backingClaim.vehicleCapable();
  }

  public List<String> routeIds() {
    return backingClaim.routeIds();
  }

  public String rootSha256() {
    return rootSha256;
  }

  @Override
  public int compareTo(CoreJunctionClaim other) {
    return CANONICAL_ORDER.compare(this, other);
  }

  /**
   * Rejects null, blank, longer than 512 UTF-16 units, or containing any ISO control code point
   * such as a tab or newline.
   */
  private static String requireIdentifier(String value) {
    if (value == null
        || value.isBlank()
        || value.length() > 512
        || value.codePoints().anyMatch(Character::isISOControl)) {
      throw new IllegalArgumentException("invalid encounterId");
    }
    return value;
  }

  private static String requireRoot(String value, String field) {
    if (!CanonicalSha256.isSha256(value)) {
      throw new IllegalArgumentException("invalid " + field);
    }
    return value;
  }
}

/*
 * Caps for one direct physical junction merge, each between one and a fixed hard ceiling, or
 * construction throws. defaults() takes every ceiling as is. rootSha256 hashes the budget version
 * with all seven fields under its own tag, distinct from the regional merge limits.
 */
package com.ixnovik.roadnetwork.materialization.core;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Bounds for direct physical junction merge. */
public record CoreJunctionPhysicalMergeLimits(
    int maxPlanChunks,
    int maxPlanClaims,
    int maxAffectedPhysicalChunks,
    int maxAffectedPhysicalClaims,
    int maxPhysicalClaimsPerChunk,
    int maxPhysicalBackedOccurrences,
    long maxWorkUnits) {
  public static final int BUDGET_VERSION = 1;
  public static final int HARD_MAX_PLAN_CHUNKS = 262_144;
  public static final int HARD_MAX_PLAN_CLAIMS = 32_000_000;
  public static final int HARD_MAX_AFFECTED_PHYSICAL_CHUNKS = 262_144;
  public static final int HARD_MAX_AFFECTED_PHYSICAL_CLAIMS = 32_000_000;
  public static final int HARD_MAX_PHYSICAL_CLAIMS_PER_CHUNK = 262_144;
  public static final int HARD_MAX_PHYSICAL_BACKED_OCCURRENCES = 1_048_576;
  /**
   * Sums plan chunks, plan claims and physical-backed occurrences: 262,144 + 32,000,000 +
   * 1,048,576 = 33,310,720. The affected physical and per-chunk ceilings are not counted.
   */
  public static final long HARD_MAX_WORK_UNITS =
      Math.addExact(
          Math.addExact(HARD_MAX_PLAN_CHUNKS, HARD_MAX_PLAN_CLAIMS),
          HARD_MAX_PHYSICAL_BACKED_OCCURRENCES);

  /**
   * Zero and negative values fail like values over the ceiling; maxWorkUnits is checked against
   * the long ceiling separately.
   */
  public CoreJunctionPhysicalMergeLimits {
    require(maxPlanChunks, HARD_MAX_PLAN_CHUNKS, "maxPlanChunks");
    require(maxPlanClaims, HARD_MAX_PLAN_CLAIMS, "maxPlanClaims");
    require(
        maxAffectedPhysicalChunks,
        HARD_MAX_AFFECTED_PHYSICAL_CHUNKS,
        "maxAffectedPhysicalChunks");
    require(
        maxAffectedPhysicalClaims,
        HARD_MAX_AFFECTED_PHYSICAL_CLAIMS,
        "maxAffectedPhysicalClaims");
    require(
        maxPhysicalClaimsPerChunk,
        HARD_MAX_PHYSICAL_CLAIMS_PER_CHUNK,
        "maxPhysicalClaimsPerChunk");
    require(
        maxPhysicalBackedOccurrences,
        HARD_MAX_PHYSICAL_BACKED_OCCURRENCES,
        "maxPhysicalBackedOccurrences");
    if (maxWorkUnits <= 0 || maxWorkUnits > HARD_MAX_WORK_UNITS) {
      throw new IllegalArgumentException("invalid maxWorkUnits");
    }
  }

  public static CoreJunctionPhysicalMergeLimits defaults() {
    return new CoreJunctionPhysicalMergeLimits(
        HARD_MAX_PLAN_CHUNKS,
        HARD_MAX_PLAN_CLAIMS,
        HARD_MAX_AFFECTED_PHYSICAL_CHUNKS,
        HARD_MAX_AFFECTED_PHYSICAL_CLAIMS,
        HARD_MAX_PHYSICAL_CLAIMS_PER_CHUNK,
        HARD_MAX_PHYSICAL_BACKED_OCCURRENCES,
        HARD_MAX_WORK_UNITS);
  }

  /**
   * Recomputed on each call; the version goes in first as a long, so changing it, the tag or the
   * put order changes every limits root.
   */
  public String rootSha256() {
    return new CanonicalSha256(
            "dtc-road-network:core-junction-physical-merge-limits:v1")
        .put((long) BUDGET_VERSION)
        .put(maxPlanChunks)
        .put(maxPlanClaims)
        .put(maxAffectedPhysicalChunks)
        .put(maxAffectedPhysicalClaims)
        .put(maxPhysicalClaimsPerChunk)
        .put(maxPhysicalBackedOccurrences)
        .put(maxWorkUnits)
        .finish();
  }

  /**
   * Accepts 1 through hard inclusive; the field name goes into the exception message.
   */
  private static void require(int value, int hard, String field) {
    if (value <= 0 || value > hard) {
      throw new IllegalArgumentException("invalid " + field);
    }
  }
}

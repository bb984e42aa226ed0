/*
 * Configurable caps for one regional-junction merge, each of which must lie between one and its
 * fixed hard ceiling, or construction throws. defaults() uses every ceiling as is. rootSha256
 * hashes the budget version and all nine fields, so a receipt can carry the root of the limits it
 * ran under.
 */
package com.ixnovik.roadnetwork.materialization.core;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Hard resource bounds for direct regional-junction merge. */
public record CoreJunctionMergeLimits(
    int maxPlans,
    int maxJunctions,
    int maxWriteOccurrences,
    int maxSourceChunkSlices,
    int maxAffectedCoreClaims,
    int maxAffectedReservations,
    int maxOutputChunks,
    int maxClaimsPerChunk,
    long maxWorkUnits) {
  public static final int BUDGET_VERSION = 1;
  public static final int HARD_MAX_PLANS = 4_096;
  public static final int HARD_MAX_JUNCTIONS = 16_384;
  public static final int HARD_MAX_WRITE_OCCURRENCES = 1_048_576;
  public static final int HARD_MAX_SOURCE_CHUNK_SLICES = 262_144;
  public static final int HARD_MAX_AFFECTED_CORE_CLAIMS = 32_000_000;
  public static final int HARD_MAX_AFFECTED_RESERVATIONS = 2_097_152;
  public static final int HARD_MAX_OUTPUT_CHUNKS = 262_144;
  public static final int HARD_MAX_CLAIMS_PER_CHUNK = 262_144;
  /**
   * Sums plans, junctions, output chunks, twice the write occurrences, core claims and
   * reservations: 4,096 + 16,384 + 262,144 + 2,097,152 + 32,000,000 + 2,097,152 = 36,476,928.
   * Source chunk slices and per-chunk claims are not counted, and the exact arithmetic throws
   * during class initialization on overflow.
   */
  public static final long HARD_MAX_WORK_UNITS =
      Math.addExact(
          Math.addExact(
              Math.addExact(HARD_MAX_PLANS, HARD_MAX_JUNCTIONS), HARD_MAX_OUTPUT_CHUNKS),
          Math.addExact(
              Math.multiplyExact(2L, HARD_MAX_WRITE_OCCURRENCES),
              Math.addExact(HARD_MAX_AFFECTED_CORE_CLAIMS, HARD_MAX_AFFECTED_RESERVATIONS)));

  /**
   * Zero and negative values are rejected like values over the ceiling.
   */
  public CoreJunctionMergeLimits {
    require(maxPlans, HARD_MAX_PLANS, "maxPlans");
    require(maxJunctions, HARD_MAX_JUNCTIONS, "maxJunctions");
    require(maxWriteOccurrences, HARD_MAX_WRITE_OCCURRENCES, "maxWriteOccurrences");
    require(maxSourceChunkSlices, HARD_MAX_SOURCE_CHUNK_SLICES, "maxSourceChunkSlices");
    require(maxAffectedCoreClaims, HARD_MAX_AFFECTED_CORE_CLAIMS, "maxAffectedCoreClaims");
    require(
        maxAffectedReservations,
        HARD_MAX_AFFECTED_RESERVATIONS,
        "maxAffectedReservations");
    require(maxOutputChunks, HARD_MAX_OUTPUT_CHUNKS, "maxOutputChunks");
    require(maxClaimsPerChunk, HARD_MAX_CLAIMS_PER_CHUNK, "maxClaimsPerChunk");
    if (maxWorkUnits <= 0 || maxWorkUnits > HARD_MAX_WORK_UNITS) {
      throw new IllegalArgumentException("invalid maxWorkUnits");
    }
  }

  public static CoreJunctionMergeLimits defaults() {
    return new CoreJunctionMergeLimits(
        HARD_MAX_PLANS,
        HARD_MAX_JUNCTIONS,
        HARD_MAX_WRITE_OCCURRENCES,
        HARD_MAX_SOURCE_CHUNK_SLICES,
        HARD_MAX_AFFECTED_CORE_CLAIMS,
        HARD_MAX_AFFECTED_RESERVATIONS,
        HARD_MAX_OUTPUT_CHUNKS,
        HARD_MAX_CLAIMS_PER_CHUNK,
        HARD_MAX_WORK_UNITS);
  }

  /**
   * Recomputed on each call; the version is hashed first as a long, so raising BUDGET_VERSION,
   * reordering the puts or changing the tag changes every limits root.
   */
  public String rootSha256() {
    return new CanonicalSha256("dtc-road-network:core-junction-merge-limits:v1")
        .put((long) BUDGET_VERSION)
        .put(maxPlans)
        .put(maxJunctions)
        .put(maxWriteOccurrences)
        .put(maxSourceChunkSlices)
        .put(maxAffectedCoreClaims)
        .put(maxAffectedReservations)
        .put(maxOutputChunks)
        .put(maxClaimsPerChunk)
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

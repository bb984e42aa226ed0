/*
 * Defines the seven caps a localized-name request-set compilation may use, and checks at
 * construction that each lies between zero and a fixed ceiling derived from 65,536 assignments.
 * defaults() returns the ceilings themselves. rootSha256() hashes the budget version together with
 * every cap, giving a digest that identifies the exact budget. The work-unit ceiling is computed
 * from LocalizedNameRequestSetCompiler.requiredWorkUnits when the class initializes, so that
 * formula and this cap always move together.
 */
package com.ixnovik.roadnetwork.naming.derivation;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

public record LocalizedNameRequestSetLimits(
    int maxAssignmentsExamined,
    int maxDistinctCities,
    int maxDistinctDesignations,
    int maxEvidenceEntriesExamined,
    int maxRequestsPrepared,
    long maxCityContextLookups,
    long maxWorkUnits) {

  public static final int BUDGET_VERSION = 1;
  public static final int HARD_MAX_ASSIGNMENTS = 65536;
  /**
   * Each quarter-sized ceiling is 65,536 / 4 = 16,384; the three lines after this one use the same
   * value.
   */
  public static final int HARD_MAX_DISTINCT_CITIES = HARD_MAX_ASSIGNMENTS / 4;
  public static final int HARD_MAX_DISTINCT_DESIGNATIONS = HARD_MAX_ASSIGNMENTS / 4;
  public static final int HARD_MAX_EVIDENCE_ENTRIES = HARD_MAX_ASSIGNMENTS / 4;
  public static final int HARD_MAX_REQUESTS = HARD_MAX_ASSIGNMENTS / 4;
  /**
   * 2 × 65,536 + 1,048,576 = 1,179,648 lookups.
   */
  public static final long HARD_MAX_CITY_CONTEXT_LOOKUPS = (2L * HARD_MAX_ASSIGNMENTS) + 1_048_576L;
  /**
   * Worked out by the compiler's own work formula at the hard caps, with zero as the fourth
   * argument. Changing that formula changes this ceiling, and with it which maxWorkUnits values
   * the constructor accepts.
   */
  public static final long HARD_MAX_WORK_UNITS =
      LocalizedNameRequestSetCompiler.requiredWorkUnits(
          HARD_MAX_ASSIGNMENTS,
          HARD_MAX_ASSIGNMENTS,
          HARD_MAX_CITY_CONTEXT_LOOKUPS,
          0,
          HARD_MAX_REQUESTS);

  /**
   * Zero is accepted for every cap. A negative value, or one above its ceiling, throws
   * IllegalArgumentException naming the field.
   */
  public LocalizedNameRequestSetLimits {
    require(
        maxAssignmentsExamined,
        HARD_MAX_ASSIGNMENTS,
        "maxAssignmentsExamined");
    require(
        maxDistinctCities,
        HARD_MAX_DISTINCT_CITIES,
        "maxDistinctCities");
    require(
        maxDistinctDesignations,
        HARD_MAX_DISTINCT_DESIGNATIONS,
        "maxDistinctDesignations");
    require(
        maxEvidenceEntriesExamined,
        HARD_MAX_EVIDENCE_ENTRIES,
        "maxEvidenceEntriesExamined");
    require(
        maxRequestsPrepared,
        HARD_MAX_REQUESTS,
        "maxRequestsPrepared");
    require(
        maxCityContextLookups,
        HARD_MAX_CITY_CONTEXT_LOOKUPS,
        "maxCityContextLookups");
    require(
        maxWorkUnits,
        HARD_MAX_WORK_UNITS,
        "maxWorkUnits");
  }

  public static LocalizedNameRequestSetLimits defaults() {
    return new LocalizedNameRequestSetLimits(
        HARD_MAX_ASSIGNMENTS,
        HARD_MAX_DISTINCT_CITIES,
        HARD_MAX_DISTINCT_DESIGNATIONS,
        HARD_MAX_EVIDENCE_ENTRIES,
        HARD_MAX_REQUESTS,
        HARD_MAX_CITY_CONTEXT_LOOKUPS,
        HARD_MAX_WORK_UNITS);
  }

  /**
   * The domain tag and the order of the puts are fixed, so reordering them or changing any cap
   * gives a different digest. The version is widened to long before it is hashed.
   */
  public String rootSha256() {
    return new CanonicalSha256("dtc-road-network:localized-name-request-set-limits:v1")
        .put((long) BUDGET_VERSION)
        .put(maxAssignmentsExamined)
        .put(maxDistinctCities)
        .put(maxDistinctDesignations)
        .put(maxEvidenceEntriesExamined)
        .put(maxRequestsPrepared)
        .put(maxCityContextLookups)
        .put(maxWorkUnits)
        .finish();
  }

  /**
   * Int caps widen to long here, so one check covers both the int and the long fields.
   */
  private static void require(long value, long maximum, String name) {
    if (value < 0 || value > maximum) {
      throw new IllegalArgumentException("invalid " + name);
    }
  }
}

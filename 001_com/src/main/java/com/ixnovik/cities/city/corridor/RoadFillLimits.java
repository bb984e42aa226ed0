/*
 * Immutable road-fill bounds that are either all zero or all within range and nested. When set,
 * the section area may not exceed span squared, the section volume may not exceed area times
 * depth, and the total volume must be at least one section's volume. enabled() tests maxDepth
 * alone, which the constructor keeps positive whenever any limit is nonzero.
 */
package com.ixnovik.cities.city.corridor;

/** Bounded road-fill policy; all-zero limits mean fill is disabled. */
public record RoadFillLimits(
    int maxDepth,
    int sectionSpanBlocks,
    int maxSectionArea,
    int maxSectionVolume,
    int maxTotalVolume,
    int maxExposedHeight) {
  private static final int MAX_DEPTH = 64;
  private static final int MAX_SECTION_SPAN = 64;
  private static final int MAX_TOTAL_VOLUME = 4_000_000;
  private static final RoadFillLimits DISABLED = new RoadFillLimits(0, 0, 0, 0, 0, 0);

  public RoadFillLimits {
    // Only the exact all-zero combination counts as disabled; a single nonzero limit makes every
    // other limit subject to the range check.
    boolean disabled = maxDepth == 0 && sectionSpanBlocks == 0 && maxSectionArea == 0
        && maxSectionVolume == 0 && maxTotalVolume == 0 && maxExposedHeight == 0;
    if (!disabled
        && (maxDepth < 1 || maxDepth > MAX_DEPTH || sectionSpanBlocks < 1
            || sectionSpanBlocks > MAX_SECTION_SPAN
            || maxSectionArea < 1
            || maxSectionArea > (long) sectionSpanBlocks * sectionSpanBlocks
            || maxSectionVolume < 1
            || maxSectionVolume > (long) maxSectionArea * maxDepth
            || maxTotalVolume < maxSectionVolume || maxTotalVolume > MAX_TOTAL_VOLUME
            || maxExposedHeight < 0 || maxExposedHeight > maxDepth + 1L)) {
      throw new IllegalArgumentException("Invalid bounded road-fill policy");
    }
    if (!disabled && (maxDepth == 0 || sectionSpanBlocks == 0 || maxSectionArea == 0
        || maxSectionVolume == 0 || maxTotalVolume == 0)) {
      throw new IllegalArgumentException("Partially disabled road-fill policy");
    }
  }

  public static RoadFillLimits disabled() {
    return DISABLED;
  }

  public boolean enabled() {
    // Checking maxDepth alone is enough, because any nonzero policy with maxDepth 0 fails the
    // range check above.
    return maxDepth > 0;
  }
}

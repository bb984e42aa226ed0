package com.ixnovik.cities.natural.planning;

import java.util.Optional;

/** Terrain sampling probe. */
@FunctionalInterface
public interface NaturalTerrainProbe {
  /** Sentinel for an unknown support ground Y. */
  int UNKNOWN_SUPPORT_GROUND_Y = Integer.MIN_VALUE;

  /**
   * @param firstFreeY first free block above the support
   * @param wet whether the sampled surface is wet
   * @param supportGroundY support block Y, or {@link Integer#MIN_VALUE} when unknown
   */
  record Sample(int firstFreeY, boolean wet, int supportGroundY) {
    public Sample(int firstFreeY, boolean wet) {
      // subtractExact throws ArithmeticException instead of wrapping when firstFreeY is
      // Integer.MIN_VALUE.
      this(
          firstFreeY,
          wet,
          // Wet samples have no known support block; dry ones sit one below the free block.
          wet ? UNKNOWN_SUPPORT_GROUND_Y : Math.subtractExact(firstFreeY, 1));
    }

    public boolean hasKnownSupportGroundY() {
      // Samples built as wet through the two-argument constructor always report false here.
      return supportGroundY != UNKNOWN_SUPPORT_GROUND_Y;
    }
  }

  /** Samples the terrain at a block column. */
  Optional<Sample> sampleAt(int blockX, int blockZ);

  /** Sampling for sparse coordinates; defaults to {@link #sampleAt}. */
  default Optional<Sample> sampleSparseAt(int blockX, int blockZ) {
    // Implementations without a separate sparse path sample exactly as sampleAt does.
    return sampleAt(blockX, blockZ);
  }

  /** Optional prefetch hint for sparse sampling; the default does nothing. */
  default Runnable prefetchSparse(int[] blockXs, int[] blockZs) {
    // The returned task does nothing, so callers may run it unconditionally.
    return () -> {};
  }
}

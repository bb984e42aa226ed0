package com.ixnovik.cities.natural.planning;

import com.ixnovik.cities.biome.DtcBiomeRole;

import java.util.Optional;

/** Surface-only semantic classifier. */
@FunctionalInterface
public interface NaturalBiomeProbe {
  Optional<DtcBiomeRole> roleAt(int blockX, int blockZ);

  /** Optional prefetch hint for the given positions; the default does nothing. */
  default Runnable prefetchRoles(int[] blockX, int[] blockZ) {
    // The returned task does nothing, so callers may run it unconditionally.
    return () -> {};
  }
}

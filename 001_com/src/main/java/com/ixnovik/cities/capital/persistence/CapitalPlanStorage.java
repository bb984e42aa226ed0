package com.ixnovik.cities.capital.persistence;

import java.util.Optional;

/** Storage boundary for the persisted capital plan. */
public interface CapitalPlanStorage {
  PathState inspectPath();

  Optional<CapitalPlan> load();

  void storeAndFlush(CapitalPlan plan);

  /**
   * Called after storeAndFlush to confirm what was actually persisted.
   */
  Optional<CapitalPlan> readBack();

  /**
   * The resolver treats INVALID as fatal and MISSING as the only case where it may create a plan.
   */
  enum PathState {
    MISSING,
    REGULAR_FILE,
    INVALID
  }
}

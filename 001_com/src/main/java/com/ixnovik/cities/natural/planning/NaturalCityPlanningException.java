package com.ixnovik.cities.natural.planning;

/** Signals a failure in natural-city planning. */
public final class NaturalCityPlanningException extends IllegalStateException {
  /**
   * Unchecked. Callers catching IllegalStateException also catch this.
   */
  public NaturalCityPlanningException(String message) {
    super(message);
  }
}

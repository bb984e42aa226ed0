package com.ixnovik.cities.catalog;

import java.util.Objects;
import java.util.Optional;

/** Holds the last catalog generation set that a reload validated, for the world binding. */
public final class CatalogPublisher {
  private volatile CatalogGenerationSet generations;

  public void publish(CatalogGenerationSet generations) {
    this.generations = Objects.requireNonNull(generations, "generations");
  }

  public Optional<CatalogGenerationSet> generations() {
    return Optional.ofNullable(generations);
  }
}

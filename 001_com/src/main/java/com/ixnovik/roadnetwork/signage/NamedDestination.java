/*
 * Holds a destination node, its display name and an optional biome name, validating all three in
 * the compact constructor; city and cityAndBiome only decide whether the biome is empty or
 * present.
 */
package com.ixnovik.roadnetwork.signage;

import java.util.Objects;
import java.util.Optional;

public record NamedDestination(
    String nodeId,
    String destinationDisplayName,
    Optional<String> biomeDisplayName) {
  public NamedDestination {
    nodeId = SignText.requireIdentifier(nodeId, "nodeId");
    destinationDisplayName = SignText.requireDisplayText(
        destinationDisplayName, "destinationDisplayName");
    biomeDisplayName = requiredBiome(biomeDisplayName);
  }

  public static NamedDestination city(String nodeId, String destinationDisplayName) {
    return new NamedDestination(nodeId, destinationDisplayName, Optional.empty());
  }

  public static NamedDestination cityAndBiome(
      String nodeId, String destinationDisplayName, String biomeDisplayName) {
    return new NamedDestination(
        nodeId, destinationDisplayName, Optional.of(biomeDisplayName));
  }

  private static Optional<String> requiredBiome(Optional<String> biomeDisplayName) {
    // A null Optional is refused outright; an empty one passes through and a present value gets
    // the display-text check.
    Objects.requireNonNull(biomeDisplayName, "biomeDisplayName");
    return biomeDisplayName.map(value -> SignText.requireDisplayText(
        value, "biomeDisplayName"));
  }
}

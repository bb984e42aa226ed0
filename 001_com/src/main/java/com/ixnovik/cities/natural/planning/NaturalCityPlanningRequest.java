/*
 * Bundles one planning query's seed, bounds, capital anchors and biome probe, rejects null
 * components, and keeps its own unmodifiable copy of the anchor list.
 */
package com.ixnovik.cities.natural.planning;

import com.ixnovik.cities.natural.model.NaturalBounds;
import com.ixnovik.cities.natural.model.NaturalPoint;

import java.util.List;
import java.util.Objects;

/** Per-query immutable planner inputs. */
public record NaturalCityPlanningRequest(
    long worldSeed,
    NaturalBounds bounds,
    List<NaturalPoint> capitalAnchors,
    NaturalBiomeProbe biomeProbe) {
  public NaturalCityPlanningRequest {
    Objects.requireNonNull(bounds, "bounds");
    List<NaturalPoint> copy = List.copyOf(Objects.requireNonNull(capitalAnchors, "capitalAnchors"));
    copy.forEach(anchor -> Objects.requireNonNull(anchor, "capitalAnchor"));
    Objects.requireNonNull(biomeProbe, "biomeProbe");
    // Reassigning the parameter is what makes the record field hold the copy rather than the
    // caller's list.
    capitalAnchors = copy;
  }
}

/*
 * Holds five work counters from one geometry compilation attempt and checks them on construction.
 * It reduces them to a digest through CanonicalSha256 under a fixed, version-tagged domain string.
 */
package com.ixnovik.roadnetwork.alignment;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Deterministic attempted-work accounting for geometry compilation. */
public record RouteAlignmentCompilationReceipt(
    int routesSubmitted,
    int routesCompiled,
    int segmentsChecked,
    int stationsProduced,
    long geometryStepsProduced) {
  /**
   * All-zero counts are accepted, but any negative count is rejected, as is a receipt with more
   * routes compiled than submitted; for example, 3 submitted with 4 compiled throws.
   */
  public RouteAlignmentCompilationReceipt {
    if (routesSubmitted < 0
        || routesCompiled < 0
        || routesCompiled > routesSubmitted
        || segmentsChecked < 0
        || stationsProduced < 0
        || geometryStepsProduced < 0) {
      throw new IllegalArgumentException("invalid route alignment compilation receipt");
    }
  }

  public String rootSha256() {
    // The counters are fed to the hasher in declaration order before finishing.
    return new CanonicalSha256("dtc-road-network:route-alignment-compilation-receipt:v1")
        .put(routesSubmitted)
        .put(routesCompiled)
        .put(segmentsChecked)
        .put(stationsProduced)
        .put(geometryStepsProduced)
        .finish();
  }
}

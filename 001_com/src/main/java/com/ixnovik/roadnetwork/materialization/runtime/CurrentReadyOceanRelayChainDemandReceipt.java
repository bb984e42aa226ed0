/*
 * Records the counts that one pass examined and published, plus its work units. The constructor
 * admits only two shapes, nothing published or a complete published set, and rejects anything in
 * between. The record also yields a digest of all counts and four authorization flags.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

public record CurrentReadyOceanRelayChainDemandReceipt(
    int plannedCitiesExamined,
    int indexedCitiesExamined,
    int publicationsExamined,
    int gatewaysExamined,
    int citiesPublished,
    int gatewaysPublished,
    int gatewayAttachmentObligationsPublished,
    int wholeChainObligationsPublished,
    int unresolvedSpanProbeDemandsPublished,
    long workUnits) {
  public CurrentReadyOceanRelayChainDemandReceipt {
    // In the empty shape the examined counts and work units may still be any non-negative value.
    final boolean noPublishedOutput =
        citiesPublished == 0
            && gatewaysPublished == 0
            && gatewayAttachmentObligationsPublished == 0
            && wholeChainObligationsPublished == 0
            && unresolvedSpanProbeDemandsPublished == 0;
    // Example: 3 cities with 5 gateways gives 3 planned, indexed and publications examined, 5
    // gateways examined and published, 5 attachment obligations, 5 probe demands and 1 whole-chain
    // obligation.
    final boolean completePublishedOutput =
        citiesPublished >= 1
            && plannedCitiesExamined == citiesPublished
            && indexedCitiesExamined == citiesPublished
            && publicationsExamined == citiesPublished
            && gatewaysExamined == gatewaysPublished
            && gatewaysPublished >= citiesPublished
            && gatewayAttachmentObligationsPublished == gatewaysPublished
            && wholeChainObligationsPublished == 1
            && unresolvedSpanProbeDemandsPublished == gatewaysPublished;
    // Counts and work units must be non-negative, and the record must match one of the two shapes
    // above.
    if (plannedCitiesExamined < 0
        || indexedCitiesExamined < 0
        || publicationsExamined < 0
        || gatewaysExamined < 0
        || citiesPublished < 0
        || gatewaysPublished < 0
        || gatewayAttachmentObligationsPublished < 0
        || wholeChainObligationsPublished < 0
        || unresolvedSpanProbeDemandsPublished < 0
        || workUnits < 0
        || gatewayAttachmentObligationsPublished != unresolvedSpanProbeDemandsPublished
        || wholeChainObligationsPublished > 1
        || !(noPublishedOutput || completePublishedOutput)) {
      throw new IllegalArgumentException("INVALID_CURRENT_READY_OCEAN_RELAY_CHAIN_DEMAND_RECEIPT");
    }
  }

  /**
   * Applies the same test as the complete shape in the constructor, so on any built receipt this
   * is true exactly when something was published.
   */
  public boolean completePublishedSet() {
    return citiesPublished >= 1
        && plannedCitiesExamined == citiesPublished
        && indexedCitiesExamined == citiesPublished
        && publicationsExamined == citiesPublished
        && gatewaysExamined == gatewaysPublished
        && gatewaysPublished >= citiesPublished
        && gatewayAttachmentObligationsPublished == gatewaysPublished
        && wholeChainObligationsPublished == 1
        && unresolvedSpanProbeDemandsPublished == gatewaysPublished;
  }

  /**
   * Every field goes in, in declared order, after a version-tagged domain string, so any count
   * change alters the digest.
   */
  public String rootSha256() {
    return new CanonicalSha256("dtc-road-network:current-ready-ocean-relay-chain-demand-receipt:v1")
        .put(plannedCitiesExamined)
        .put(indexedCitiesExamined)
        .put(publicationsExamined)
        .put(gatewaysExamined)
        .put(citiesPublished)
        .put(gatewaysPublished)
        .put(gatewayAttachmentObligationsPublished)
        .put(wholeChainObligationsPublished)
        .put(unresolvedSpanProbeDemandsPublished)
        .put(workUnits)
        .finish();
  }

  /**
   * This flag and the three below return false whatever the counts.
   */
  public boolean worldAccessAuthorized() {
    return false;
  }

  public boolean chunkLoadingAuthorized() {
    return false;
  }

  public boolean persistenceAuthorized() {
    return false;
  }

  public boolean materializationAuthorized() {
    return false;
  }
}

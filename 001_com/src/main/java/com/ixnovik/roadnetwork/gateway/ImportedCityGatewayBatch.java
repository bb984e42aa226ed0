/*
 * Carries one imported batch of city gateway endpoints under a contract root, along with the
 * ownership guard and publication authority that came with it.
 */
package com.ixnovik.roadnetwork.gateway;

import java.util.List;
import java.util.Objects;

public record ImportedCityGatewayBatch(
    String contractRootSha256,
    List<CityGatewayEndpoint> endpoints,
    GatewayOwnershipGuard ownershipGuard,
    GatewayPublicationAuthority publicationAuthority,
    boolean verifiedPersistedPublication) {
  public ImportedCityGatewayBatch {
    Objects.requireNonNull(contractRootSha256, "contractRootSha256");
    // List.copyOf takes an immutable snapshot and rejects a null list or null entries; the
    // emptiness check runs on that copy.
    endpoints = List.copyOf(endpoints);
    if (endpoints.isEmpty()) throw new IllegalArgumentException("empty gateway batch");
    Objects.requireNonNull(ownershipGuard, "ownershipGuard");
    Objects.requireNonNull(publicationAuthority, "publicationAuthority");
    // The persisted-publication flag may be set only when the authority is
    // VERIFIED_ATOMIC_PUBLICATION; the flag combined with any other authority is refused.
    if (verifiedPersistedPublication
        && publicationAuthority != GatewayPublicationAuthority.VERIFIED_ATOMIC_PUBLICATION) {
      throw new IllegalArgumentException("fixture cannot provide verified persisted evidence");
    }
  }

  /**
   * Returns false for every batch, whatever its fields hold.
   */
  @Deprecated(forRemoval = false)
  public boolean productiveGatewayEvidence() {
    return false;
  }
}

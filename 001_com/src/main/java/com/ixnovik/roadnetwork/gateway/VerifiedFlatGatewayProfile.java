/*
 * Binds one endpoint of a verified gateway publication to a flat gateway profile receipt and
 * derives a SHA-256 root over them. The package-private constructor takes a verifier-issued proof
 * object, which it only checks for null. Every capability query returns false, so an instance
 * records persisted geometry evidence without granting world reads or writes.
 */
package com.ixnovik.roadnetwork.gateway;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

public final class VerifiedFlatGatewayProfile {
  private final VerifiedGatewayPublication publication;
  private final CityGatewayEndpoint endpoint;
  private final FlatGatewayProfileReceipt receipt;
  private final String rootSha256;

  VerifiedFlatGatewayProfile(
      VerifiedGatewayPublication publication,
      CityGatewayEndpoint endpoint,
      FlatGatewayProfileReceipt receipt,
      FlatGatewayProfileVerifier.VerifiedIssue proof) {
    this.publication = Objects.requireNonNull(publication, "publication");
    this.endpoint = Objects.requireNonNull(endpoint, "endpoint");
    this.receipt = Objects.requireNonNull(receipt, "receipt");
    Objects.requireNonNull(proof, "verified issue");
    // The receipt must claim verified persisted geometry and nothing beyond it. The endpoint must
    // belong to the publication, with matching contract root, city and dimension.
    if (!receipt.persistedGeometryVerified()
        || receipt.runtimeWorldIdentityVerified()
        || receipt.physicalCellsObserved()
        || receipt.authorizesWorldWrites()
        || !publication.endpoints().contains(endpoint)
        || !publication.contractRootSha256().equals(endpoint.contractRootSha256())
        || !publication.cityId().equals(endpoint.cityId())
        || !publication.dimension().equals(endpoint.node().dimension())) {
      throw new IllegalArgumentException("flat gateway proof does not match publication");
    }
    // Fixed numeric constants are hashed between the gateway root and the receipt root; altering
    // any of them, or their order, changes every profile root.
    rootSha256 =
        new CanonicalSha256("dtc-road-network:verified-flat-gateway-profile:v4")
            .put(publication.worldIdentityRootSha256())
            .put(publication.contractRootSha256())
            .put(endpoint.gatewayId())
            .put(endpoint.gatewayRootSha256())
            .put(71L)
            .put(144L)
            .put(3L)
            .put(7L)
            .put(3L)
            .put(16L)
            .put(2L)
            .put(receipt.rootSha256())
            .finish();
  }

  public VerifiedGatewayPublication publication() {
    return publication;
  }

  public CityGatewayEndpoint endpoint() {
    return endpoint;
  }

  public FlatGatewayProfileReceipt receipt() {
    return receipt;
  }

  public String rootSha256() {
    return rootSha256;
  }

  /**
   * Uses reference identity, not equals, so only the exact publication instance given at
   * construction matches.
   */
  public boolean matchesPublication(VerifiedGatewayPublication candidate) {
    return publication == Objects.requireNonNull(candidate, "candidate");
  }

  public boolean runtimeWorldIdentityVerified() {
    return false;
  }

  public boolean physicalCellsObserved() {
    return false;
  }

  public boolean authorizesWorldReads() {
    return false;
  }

  public boolean authorizesWorldWrites() {
    return false;
  }
}

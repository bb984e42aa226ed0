/*
 * Identifies a native-evidence commit by its base road-plan commit address plus the evidence
 * manifest root and certificate root. It can be built directly or from a commit marker, and it
 * yields one domain-separated SHA-256 digest over all of these values.
 */
package com.ixnovik.roadnetwork.persistence;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/** Root tuple identifying a native-evidence commit on top of its base road-plan commit. */
public record NativeEvidenceCommitAddress(RoadPlanCommitAddress baseAddress,
    String manifestRootSha256, String certificateRootSha256) {
  /**
   * Both evidence roots must pass isSha256, and the base address must be non-null.
   */
  public NativeEvidenceCommitAddress {
    Objects.requireNonNull(baseAddress, "baseAddress");
    requireRoot(manifestRootSha256, "manifestRootSha256");
    requireRoot(certificateRootSha256, "certificateRootSha256");
  }
  static NativeEvidenceCommitAddress from(NativeEvidenceCommitMarker marker) {
    Objects.requireNonNull(marker, "marker");
    return new NativeEvidenceCommitAddress(marker.baseAddress(), marker.manifestRootSha256(),
        marker.certificateRootSha256());
  }
  /** Domain-separated digest over the full address. */
  public String identityDigest() {
    // Hashes a fixed tag, then the five base-address fields, then the two evidence roots. Changing
    // the tag or the order changes every digest.
    return new CanonicalSha256("dtc-road-network:native-evidence-commit-address:v2")
        .put(baseAddress.worldSeed())
        .put(baseAddress.worldIdentityRootSha256())
        .put(baseAddress.dimension())
        .put(baseAddress.configurationRootSha256())
        .put(baseAddress.manifestRootSha256())
        .put(manifestRootSha256)
        .put(certificateRootSha256)
        .finish();
  }
  /**
   * The message names the field, for example
   * INVALID_NATIVE_EVIDENCE_COMMIT_ADDRESS:manifestRootSha256.
   */
  private static void requireRoot(String value, String fieldName) {
    if (!CanonicalSha256.isSha256(value)) {
      throw new IllegalArgumentException("INVALID_NATIVE_EVIDENCE_COMMIT_ADDRESS:" + fieldName);
    }
  }
}

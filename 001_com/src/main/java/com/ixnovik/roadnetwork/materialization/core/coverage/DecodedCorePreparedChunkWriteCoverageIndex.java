/*
 * Wraps decoded coverage-index data together with the SHA-256 of the artifact it was read from,
 * and exposes the receipt's dimension, chunk and root hashes through read-only accessors.
 * Construction requires non-null data and an artifact hash that `CanonicalSha256.isSha256`
 * accepts. `matches` compares these roots with a `CorePreparedChunkWriteCoverageIndex`. The
 * capability flags are fixed constants and never depend on the data.
 */
package com.ixnovik.roadnetwork.materialization.core.coverage;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/** Decoded read model; not proof that the trusted capture path created the artifact. */
public final class DecodedCorePreparedChunkWriteCoverageIndex {
  private final CorePreparedChunkWriteCoverageIndexData data;
  private final String artifactSha256;

  /**
   * Package-private, so instances come only from code in this package. A malformed artifact hash
   * fails with `IllegalArgumentException` before any field is set.
   */
  DecodedCorePreparedChunkWriteCoverageIndex(
      CorePreparedChunkWriteCoverageIndexData data, String artifactSha256) {
    this.data = Objects.requireNonNull(data, "data");
    if (!CanonicalSha256.isSha256(artifactSha256)) {
      throw new IllegalArgumentException(
          "INVALID_CORE_PREPARED_COVERAGE_ARTIFACT_ROOT");
    }
    this.artifactSha256 = artifactSha256;
  }

  CorePreparedChunkWriteCoverageIndexData data() {
    return this.data;
  }

  /**
   * Returns the constant 1 whatever the decoded data holds.
   */
  public int formatVersion() {
    return 1;
  }

  public String dimension() {
    return this.data.receipt().dimension();
  }

  public ChunkKey destinationChunk() {
    return this.data.receipt().destinationChunk();
  }

  public CorePreparedChunkWriteCoverageReceipt receipt() {
    return this.data.receipt();
  }

  public CorePreparedChunkWriteCoverageLimits limits() {
    return this.data.limits();
  }

  public String corePlanRootSha256() {
    return this.data.receipt().corePlanRootSha256();
  }

  public String coreChunkRootSha256() {
    return this.data.receipt().coreChunkRootSha256();
  }

  public String preparedSliceRootSha256() {
    return this.data.receipt().preparedSliceRootSha256();
  }

  public String coverageProofRootSha256() {
    return this.data.coverageProofRootSha256();
  }

  public String rootSha256() {
    return this.data.rootSha256();
  }

  public String artifactSha256() {
    return this.artifactSha256;
  }

  /**
   * A null index throws `NullPointerException`. Equality needs the same string in all four roots:
   * the data root, the Core plan root, the Core chunk root and the prepared slice root. The
   * artifact hash, limits, dimension and chunk are not compared directly.
   */
  public boolean matches(CorePreparedChunkWriteCoverageIndex index) {
    Objects.requireNonNull(index, "index");
    return rootSha256().equals(index.rootSha256())
        && corePlanRootSha256().equals(index.corePlanRootSha256())
        && coreChunkRootSha256().equals(index.coreChunkRootSha256())
        && preparedSliceRootSha256().equals(index.preparedSliceRootSha256());
  }

  /**
   * This flag and the six below are constants, so decoding alone never grants any capability.
   */
  public boolean trustedCaptureRequired() {
    return true;
  }

  public boolean sourceAuthenticated() {
    return false;
  }

  public boolean safetyVerified() {
    return false;
  }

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

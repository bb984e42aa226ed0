/*
 * Accepts a coverage receipt and its limits only when the receipt shows that every Core claim was
 * examined and matched to exactly one prepared write, within the limits. It then derives a root
 * hash from the receipt. The package-private `issue` is the only way to build an instance, and it
 * needs a non-null `IssueProof`. The sealed `IssueProof` permits only
 * `CorePreparedChunkWriteCoverageCompiler.CoverageIssueProof`. Accessors expose receipt counts and
 * roots, and the capability flags are constants.
 */
package com.ixnovik.roadnetwork.materialization.core.coverage;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/** Not a source, safety, or persistence credential. */
public final class VerifiedCorePreparedChunkWriteCoverage {
  public static final int FORMAT_VERSION = 1;

  private final CorePreparedChunkWriteCoverageReceipt receipt;
  private final CorePreparedChunkWriteCoverageLimits limits;
  private final String rootSha256;

  private VerifiedCorePreparedChunkWriteCoverage(
      CorePreparedChunkWriteCoverageReceipt receipt,
      CorePreparedChunkWriteCoverageLimits limits) {
    this.receipt = Objects.requireNonNull(receipt, "receipt");
    this.limits = Objects.requireNonNull(limits, "limits");
    // The receipt is rejected if its outcome is not `NONE`, if it has zero claims, or if any claim
    // or write went unexamined or unmatched. It is also rejected if the vehicle-capable flags
    // differ, if its limits root is not the given limits' root, or if it exceeds a limit. Example:
    // 3 claims, 3 writes, all examined and 3 matched, but `maxCoreClaimsExamined` is 2, so 3 > 2
    // and it throws.
    if (receipt.outcome() != CorePreparedChunkWriteCoverageFailure.NONE
        || receipt.coreClaimsSubmitted() == 0
        || receipt.coreClaimsSubmitted() != receipt.preparedWritesSubmitted()
        || receipt.coreClaimsExamined() != receipt.coreClaimsSubmitted()
        || receipt.preparedWritesExamined() != receipt.preparedWritesSubmitted()
        || receipt.writesMatched() != receipt.coreClaimsSubmitted()
        || receipt.coreVehicleCapable() != receipt.preparedVehicleCapable()
        || !receipt.limitsRootSha256().equals(limits.rootSha256())
        || receipt.coreClaimsSubmitted() > limits.maxCoreClaimsExamined()
        || receipt.preparedWritesSubmitted() > limits.maxPreparedWritesExamined()
        || receipt.workUnits() > limits.maxWorkUnits()) {
      throw new IllegalArgumentException("incomplete Core/prepared write coverage proof");
    }
    // The root hashes the receipt only. The limits enter solely through `limitsRootSha256`, which
    // the check above ties to `limits.rootSha256()`.
    this.rootSha256 = calculateRoot(receipt);
  }

  /**
   * Fields go into the hash in a fixed order after a domain string and version 1. Reordering or
   * adding fields changes every root. The counts are not hashed individually; they enter only
   * through `receiptRootSha256`.
   */
  static String calculateRoot(CorePreparedChunkWriteCoverageReceipt receipt) {
    Objects.requireNonNull(receipt, "receipt");
    return new CanonicalSha256(
            "dtc-road-network:verified-core-prepared-chunk-write-coverage:v1")
        .put(1L)
        .put(receipt.dimension())
        .put(receipt.destinationChunk().x())
        .put(receipt.destinationChunk().z())
        .put(receipt.corePlanRootSha256())
        .put(receipt.coreChunkIndexRootSha256())
        .put(receipt.coreChunkRootSha256())
        .put(receipt.preparedPlanRootSha256())
        .put(receipt.preparedSliceRootSha256())
        .put(receipt.bindingRootSha256())
        .put(receipt.limitsRootSha256())
        .put(receipt.receiptRootSha256())
        // six capability flags, always false
        .put(false)
        .put(false)
        .put(false)
        .put(false)
        .put(false)
        .put(false)
        .finish();
  }

  /**
   * Only code able to supply a non-null instance of the single permitted proof type can issue. All
   * receipt validation happens in the constructor.
   */
  static VerifiedCorePreparedChunkWriteCoverage issue(
      IssueProof proof,
      CorePreparedChunkWriteCoverageReceipt receipt,
      CorePreparedChunkWriteCoverageLimits limits) {
    Objects.requireNonNull(proof, "proof");
    return new VerifiedCorePreparedChunkWriteCoverage(receipt, limits);
  }

  public String dimension() {
    return this.receipt.dimension();
  }

  public ChunkKey destinationChunk() {
    return this.receipt.destinationChunk();
  }

  /**
   * The constructor has already checked that `writesMatched` equals `coreClaimsSubmitted`.
   */
  public int writeCount() {
    return this.receipt.writesMatched();
  }

  /**
   * These per-kind counts come from the receipt's examined fields, which the constructor does not
   * check.
   */
  public int routeSurfaceClaimCount() {
    return this.receipt.routeSurfaceClaimsExamined();
  }

  public int gatewayTransitionClaimCount() {
    return this.receipt.gatewayTransitionClaimsExamined();
  }

  public int physicalStructureClaimCount() {
    return this.receipt.physicalStructureClaimsExamined();
  }

  public int bridgeSupportExtensionClaimCount() {
    return this.receipt.bridgeSupportExtensionClaimsExamined();
  }

  public int physicalSignClaimCount() {
    return this.receipt.physicalSignClaimsExamined();
  }

  public String corePlanRootSha256() {
    return this.receipt.corePlanRootSha256();
  }

  public String coreChunkRootSha256() {
    return this.receipt.coreChunkRootSha256();
  }

  public String preparedSliceRootSha256() {
    return this.receipt.preparedSliceRootSha256();
  }

  public String bindingRootSha256() {
    return this.receipt.bindingRootSha256();
  }

  public CorePreparedChunkWriteCoverageReceipt receipt() {
    return this.receipt;
  }

  public CorePreparedChunkWriteCoverageLimits limits() {
    return this.limits;
  }

  public String rootSha256() {
    return this.rootSha256;
  }

  /**
   * Constants: verification of coverage grants no source, safety, world, chunk, persistence or
   * materialization authority.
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

  sealed interface IssueProof permits CorePreparedChunkWriteCoverageCompiler.CoverageIssueProof {}
}

/*
 * Represents a foreign structure start whose match agrees with a successful receipt, optionally
 * tied to a world scope. The constructor is private and reached only through `issue`. `issue`
 * needs an IssueProof, and that sealed interface permits only the adapter's proof type, so only
 * code holding such a proof can create an instance. After cross-checking receipt against match,
 * the constructor hashes the match geometry, profile hashes, receipt root and scope into one root.
 */
package com.ixnovik.roadnetwork.foreign;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.profile.BlockBox;
import com.ixnovik.roadnetwork.profile.ResourceId;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;
import java.util.Optional;

public final class VerifiedForeignStructureStart {
  private final ForeignStructureStartMatch match;
  private final ForeignStructureStartReceipt receipt;
  private final Optional<ForeignStructureWorldScope> worldScope;
  private final String rootSha256;

  private VerifiedForeignStructureStart(
      ForeignStructureStartMatch match,
      ForeignStructureStartReceipt receipt,
      Optional<ForeignStructureWorldScope> worldScope) {
    this.match = Objects.requireNonNull(match, "match");
    this.receipt = Objects.requireNonNull(receipt, "receipt");
    this.worldScope = Objects.requireNonNull(worldScope, "worldScope");
    // Cross-checks: the receipt outcome must be NONE, its submitted piece count must equal the
    // match's piece count, and its observation, profile and profile registry hashes must equal the
    // match's.
    if (receipt.outcome() != ForeignStructureStartFailure.NONE
        || receipt.submittedPieces() != match.pieceCount()
        || !receipt.observationRootSha256().equals(match.observationRootSha256())
        || !receipt.profileSha256().equals(match.profileSha256())
        || !receipt.profileRegistrySha256().equals(match.profileRegistrySha256())) {
      throw new IllegalArgumentException("INVALID_VERIFIED_FOREIGN_STRUCTURE_START");
    }
    // The presence flag comes before the scope root. The constant "<unscoped>" stands in when no
    // scope is present, and the flag keeps that case distinct from any scoped one.
    this.rootSha256 = new CanonicalSha256("dtc-road-network:verified-foreign-structure-start:v2")
        .put(match.structureId().toString())
        .put(match.dimension().toString())
        .put(match.startChunk().x())
        .put(match.startChunk().z())
        .put(match.boundingBox().minX())
        .put(match.boundingBox().minY())
        .put(match.boundingBox().minZ())
        .put(match.boundingBox().maxX())
        .put(match.boundingBox().maxY())
        .put(match.boundingBox().maxZ())
        .put(match.pieceCount())
        .put(match.pieceGeometryRootSha256())
        .put(match.normalizedPieceGeometryRootSha256())
        .put(match.profileSha256())
        .put(match.profileRegistrySha256())
        .put(receipt.receiptRootSha256())
        .put(worldScope.isPresent())
        .put(worldScope.map(ForeignStructureWorldScope::rootSha256).orElse("<unscoped>"))
        .finish();
  }

  /**
   * The proof is only checked for null; being able to pass one is what limits the callers.
   */
  static VerifiedForeignStructureStart issue(
      IssueProof proof,
      ForeignStructureStartMatch match,
      ForeignStructureStartReceipt receipt,
      Optional<ForeignStructureWorldScope> worldScope) {
    Objects.requireNonNull(proof, "proof");
    return new VerifiedForeignStructureStart(match, receipt, worldScope);
  }

  /**
   * These accessors delegate to the match; the receipt and scope are returned as held.
   */
  public ResourceId structureId() { return match.structureId(); }
  public ResourceId dimension() { return match.dimension(); }
  public ChunkKey startChunk() { return match.startChunk(); }
  public BlockBox boundingBox() { return match.boundingBox(); }
  public int pieceCount() { return match.pieceCount(); }
  public String pieceGeometryRootSha256() { return match.pieceGeometryRootSha256(); }
  public String normalizedPieceGeometryRootSha256() { return match.normalizedPieceGeometryRootSha256(); }
  public String profileSha256() { return match.profileSha256(); }
  public String profileRegistrySha256() { return match.profileRegistrySha256(); }
  public Optional<ForeignStructureWorldScope> worldScope() { return worldScope; }
  public ForeignStructureStartReceipt receipt() { return receipt; }
  public String rootSha256() { return rootSha256; }

  sealed interface IssueProof permits MinecraftStructureStartAdapter.AdapterIssueProof {}
}

/*
 * Describes one Core OVERPASS junction cell as a validated combination of a junction write, its
 * encounter and junction roots, and optional Core, physical and clearance sources. The binding
 * kind decides which sources must be present. The constructor checks that every present source
 * names the same write, encounter and roots, then hashes all of it into rootSha256. Instances are
 * created only through issue, which demands a compiler-only proof. Cells order by position, role,
 * encounter and root, which is the order chunks use to sort and hash them.
 */
package com.ixnovik.roadnetwork.materialization.core;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.junction.JunctionWriteCell;
import com.ixnovik.roadnetwork.junction.JunctionWriteRole;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureClaim;
import com.ixnovik.roadnetwork.structure.physical.evidence.junction.binding.BoundOverpassClearanceCell;
import com.ixnovik.roadnetwork.structure.physical.evidence.junction.binding.OverpassClearanceBindingKind;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;
import java.util.Optional;

/** Immutable single-cell witness for one Core OVERPASS posture/headroom alternative. */
public final class CoreOverpassJunctionCell implements Comparable<CoreOverpassJunctionCell> {
  /**
   * Because this interface is sealed to the compiler's proof type, only code holding that type can
   * satisfy issue.
   */
  sealed interface IssueProof
      permits CoreOverpassJunctionCompiler.CellIssueProof {
  }

  private final CoreOverpassBindingKind kind;
  private final JunctionWriteCell junctionWrite;
  private final String encounterId;
  private final String junctionRootSha256;
  private final String junctionPlanRootSha256;
  private final String primaryRouteId;
  private final int primaryLevelY;
  private final CoreJunctionClaim coreClaim;
  private final PhysicalStructureClaim physicalClaim;
  private final BoundOverpassClearanceCell clearanceCell;
  private final String rootSha256;

  private CoreOverpassJunctionCell(
      CoreOverpassBindingKind kind,
      JunctionWriteCell junctionWrite,
      String encounterId,
      String junctionRootSha256,
      String junctionPlanRootSha256,
      String primaryRouteId,
      int primaryLevelY,
      CoreJunctionClaim coreClaim,
      PhysicalStructureClaim physicalClaim,
      BoundOverpassClearanceCell clearanceCell) {
    this.kind = Objects.requireNonNull(kind, "kind");
    this.junctionWrite = Objects.requireNonNull(junctionWrite, "junctionWrite");
    this.encounterId = requireText(encounterId, "encounterId");
    this.junctionRootSha256 = requireRoot(junctionRootSha256, "junctionRootSha256");
    this.junctionPlanRootSha256 = requireRoot(junctionPlanRootSha256, "junctionPlanRootSha256");
    this.primaryRouteId = requireText(primaryRouteId, "primaryRouteId");
    this.primaryLevelY = primaryLevelY;
    this.coreClaim = coreClaim;
    this.physicalClaim = physicalClaim;
    this.clearanceCell = clearanceCell;

    // Exactly one of these three flags can be true. Any other kind fails the ownership check
    // below, because it would need coreClaim to be both null and non-null.
    boolean regular = kind == CoreOverpassBindingKind.CORE_BACKED_REGULAR;
    boolean underdeck = kind == CoreOverpassBindingKind.CORE_BACKED_UNDERDECK;
    boolean writeFree = kind == CoreOverpassBindingKind.WRITE_FREE_HEADROOM;
    // Allowed shapes: a regular kind has a Core claim and no clearance cell; an underdeck kind has
    // a Core claim plus an UNDERDECK clearance; a write-free kind has no Core claim and a HEADROOM
    // clearance.
    if ((regular || underdeck) != (coreClaim != null)
        || writeFree != (coreClaim == null)
        || regular != (clearanceCell == null)
        || (underdeck
            && (clearanceCell == null
                || clearanceCell.kind() != OverpassClearanceBindingKind.UNDERDECK))
        || (writeFree
            && (clearanceCell == null
                || clearanceCell.kind() != OverpassClearanceBindingKind.HEADROOM))) {
      throw new IllegalArgumentException("invalid Core OVERPASS ownership combination");
    }
    // A Core claim must describe the same write position, role and write root, and the same
    // encounter and junction roots, as this cell.
    if (coreClaim != null) {
      if (!coreClaim.position().equals(junctionWrite.position())
          || coreClaim.role() != junctionWrite.role()
          || !coreClaim.encounterId().equals(encounterId)
          || !coreClaim.junctionWriteRootSha256().equals(junctionWrite.rootSha256())
          || !coreClaim.junctionRootSha256().equals(junctionRootSha256)
          || !coreClaim.junctionPlanRootSha256().equals(junctionPlanRootSha256)) {
        throw new IllegalArgumentException("Core OVERPASS claim source mismatch");
      }
    }
    if (clearanceCell != null) {
      // The clearance cell's junction write is compared by reference, so it must be the same
      // JunctionWriteCell instance and not merely an equal one.
      if (clearanceCell.junctionWrite() != junctionWrite
          || !clearanceCell.encounterId().equals(encounterId)
          || !clearanceCell.junctionRootSha256().equals(junctionRootSha256)
          || !clearanceCell.junctionPlanRootSha256().equals(junctionPlanRootSha256)
          || !clearanceCell.primaryRouteId().equals(primaryRouteId)
          || clearanceCell.primaryLevelY() != primaryLevelY) {
        throw new IllegalArgumentException("Core OVERPASS clearance source mismatch");
      }
    }
    // A physical claim is accepted only beside a Core claim backed by PHYSICAL_STRUCTURE. That
    // backing must carry the same write, and its physical and manifest roots must equal the
    // claim's.
    if (physicalClaim != null) {
      if (coreClaim == null
          || coreClaim.backingClaim().source() != CoreRoadWriteSource.PHYSICAL_STRUCTURE
          || !coreClaim.backingClaim().write().equals(physicalClaim.write())
          || !coreClaim.backingClaim().physicalClaimRootSha256().orElse("")
              .equals(physicalClaim.rootSha256())
          || !coreClaim.backingClaim().manifestRootSha256().orElse("")
              .equals(physicalClaim.manifestRootSha256())) {
        throw new IllegalArgumentException("Core OVERPASS physical source mismatch");
      }
    } else if (coreClaim != null
        && coreClaim.backingClaim().source() == CoreRoadWriteSource.PHYSICAL_STRUCTURE) {
      throw new IllegalArgumentException("missing Core OVERPASS physical source");
    }
    // Absent optional sources are hashed as the literal "NONE", so cells of different kinds with
    // otherwise equal fields still get distinct roots.
    this.rootSha256 =
        new CanonicalSha256("dtc-road-network:core-overpass-junction-cell:v1")
            .put(kind.name())
            .put(junctionWrite.position().canonicalToken())
            .put(junctionWrite.role().name())
            .put(junctionWrite.rootSha256())
            .put(encounterId)
            .put(junctionRootSha256)
            .put(junctionPlanRootSha256)
            .put(primaryRouteId)
            .put(primaryLevelY)
            .put(coreClaim == null ? "NONE" : coreClaim.rootSha256())
            .put(physicalClaim == null ? "NONE" : physicalClaim.rootSha256())
            .put(clearanceCell == null ? "NONE" : clearanceCell.rootSha256())
            .finish();
  }

  /**
   * The proof is only null-checked; its type restriction is what limits who can issue cells.
   */
  static CoreOverpassJunctionCell issue(
      IssueProof proof,
      CoreOverpassBindingKind kind,
      JunctionWriteCell junctionWrite,
      String encounterId,
      String junctionRootSha256,
      String junctionPlanRootSha256,
      String primaryRouteId,
      int primaryLevelY,
      CoreJunctionClaim coreClaim,
      PhysicalStructureClaim physicalClaim,
      BoundOverpassClearanceCell clearanceCell) {
    Objects.requireNonNull(proof, "proof");
    return new CoreOverpassJunctionCell(
        kind, junctionWrite, encounterId, junctionRootSha256, junctionPlanRootSha256,
        primaryRouteId, primaryLevelY, coreClaim, physicalClaim, clearanceCell);
  }

  public CoreOverpassBindingKind kind() {
    return kind;
  }

  public JunctionWriteCell junctionWrite() {
    return junctionWrite;
  }

  /**
   * Position, dimension, coordinates, chunk and role all come from the junction write and are not
   * stored separately.
   */
  public RoadPosition position() {
    return junctionWrite.position();
  }

  public String dimension() {
    return position().dimension();
  }

  public int x() {
    return position().x();
  }

  public int y() {
    return position().y();
  }

  public int z() {
    return position().z();
  }

  public ChunkKey chunk() {
    return junctionWrite.chunk();
  }

  public JunctionWriteRole role() {
    return junctionWrite.role();
  }

  public String encounterId() {
    return encounterId;
  }

  public String junctionRootSha256() {
    return junctionRootSha256;
  }

  public String junctionPlanRootSha256() {
    return junctionPlanRootSha256;
  }

  public String primaryRouteId() {
    return primaryRouteId;
  }

  public int primaryLevelY() {
    return primaryLevelY;
  }

  public Optional<CoreJunctionClaim> coreClaim() {
    return Optional.ofNullable(coreClaim);
  }

  public Optional<PhysicalStructureClaim> physicalClaim() {
    return Optional.ofNullable(physicalClaim);
  }

  public Optional<BoundOverpassClearanceCell> clearanceCell() {
    return Optional.ofNullable(clearanceCell);
  }

  public boolean writeFree() {
    return kind == CoreOverpassBindingKind.WRITE_FREE_HEADROOM;
  }

  public String rootSha256() {
    return rootSha256;
  }

  /**
   * These flags are constants: every cell reports that trusted capture is required, and each
   * authentication, safety, world, chunk, persistence and materialization flag is false.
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

  @Override
  public int compareTo(CoreOverpassJunctionCell other) {
    // Cells sharing position, role and encounter fall back to the root hash, which gives a total,
    // deterministic order for chunk sorting.
    int cmp = RoadPosition.CANONICAL_ORDER.compare(position(), other.position());
    if (cmp == 0) cmp = role().compareTo(other.role());
    if (cmp == 0) cmp = encounterId.compareTo(other.encounterId);
    return cmp != 0 ? cmp : rootSha256.compareTo(other.rootSha256);
  }

  /**
   * Accepts non-blank text of up to 512 chars that contains no ISO control code points.
   */
  private static String requireText(String value, String field) {
    if (value == null
        || value.isBlank()
        || value.length() > 512
        || value.codePoints().anyMatch(Character::isISOControl)) {
      throw new IllegalArgumentException("invalid " + field);
    }
    return value;
  }

  private static String requireRoot(String value, String field) {
    if (!CanonicalSha256.isSha256(value)) {
      throw new IllegalArgumentException("invalid " + field);
    }
    return value;
  }
}

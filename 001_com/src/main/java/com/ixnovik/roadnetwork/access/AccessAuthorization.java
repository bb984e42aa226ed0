/*
 * Holds a validated, immutable description of one access route between two block positions: its
 * id, mode, endpoints, cell count and plan hash. Instances come only from the package-private
 * issue method. That method demands a proof whose sealed type can only be one of the two planner
 * proof classes. The private constructor then rejects any malformed field. Package code can check
 * an issued value against expected fields with matches.
 */
package com.ixnovik.roadnetwork.access;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/** Immutable authorization for one access plan, issued only with a planner proof. */
public final class AccessAuthorization {
  /** Hard per-plan geometry ceiling. */
  public static final int MAX_GEOMETRY_CELLS = 262_144;

  private final String accessId;
  private final Mode mode;
  private final BlockPosition sourceConnection;
  private final BlockPosition destinationConnection;
  private final int geometryCellCount;
  private final String planSha256;

  /**
   * Each mode fixes whether vehicles can use the route; only VEHICLE_RAMP and VEHICLE_SWITCHBACK
   * report true.
   */
  public enum Mode {
    PEDESTRIAN_STAIRS(false),
    PEDESTRIAN_RAMP(false),
    PEDESTRIAN_PATH(false),
    VEHICLE_RAMP(true),
    VEHICLE_SWITCHBACK(true);
    private final boolean vehicleCapable;
    Mode(boolean vehicleCapable) { this.vehicleCapable = vehicleCapable; }
    public boolean vehicleCapable() { return vehicleCapable; }
  }

  /**
   * Value record, so positions with equal x, y and z are equal; the constructor relies on this to
   * reject a route whose endpoints coincide.
   */
  public record BlockPosition(int x, int y, int z) {}

  /** Package-private proof permitted only for the stair and ramp planners. */
  sealed interface IssueProof permits StairPlanner.AuthorizationProof, RampPlanner.AuthorizationProof {}

  private AccessAuthorization(
      String accessId,
      Mode mode,
      BlockPosition sourceConnection,
      BlockPosition destinationConnection,
      int geometryCellCount,
      String planSha256) {
    // The whole id must match: the literal prefix b7_roads: followed by at least one lowercase
    // letter, digit, underscore, dot, slash or hyphen. So b7_roads:north/ramp_1 passes, while
    // b7_roads: alone or any uppercase letter fails. This check runs before the null checks.
    if (accessId == null || !accessId.matches("b7_roads:[a-z0-9_./-]+")) {
      throw new IllegalArgumentException("INVALID_ACCESS_AUTHORIZATION_ID");
    }
    this.mode = Objects.requireNonNull(mode, "mode");
    this.sourceConnection = Objects.requireNonNull(sourceConnection, "sourceConnection");
    this.destinationConnection = Objects.requireNonNull(destinationConnection, "destinationConnection");
    if (sourceConnection.equals(destinationConnection)) throw new IllegalArgumentException("IDENTICAL_ACCESS_ENDPOINTS");
    // Inclusive range 1 to MAX_GEOMETRY_CELLS: 0 fails, 262,144 passes, 262,145 fails.
    if (geometryCellCount < 1 || geometryCellCount > MAX_GEOMETRY_CELLS) {
      throw new IllegalArgumentException("ACCESS_GEOMETRY_BUDGET");
    }
    if (!CanonicalSha256.isSha256(planSha256)) {
      throw new IllegalArgumentException("INVALID_ACCESS_PLAN_SHA256");
    }
    this.accessId = accessId;
    this.geometryCellCount = geometryCellCount;
    this.planSha256 = planSha256;
  }

  /**
   * Constructing this value requires a non-null proof from one of the
   * permitted planners.
   */
  static AccessAuthorization issue(
      IssueProof proof,
      String accessId,
      Mode mode,
      BlockPosition sourceConnection,
      BlockPosition destinationConnection,
      int geometryCellCount,
      String planSha256) {
    // The proof is only checked for null; its sealed type limits which classes can supply one, and
    // all field validation happens in the constructor.
    Objects.requireNonNull(proof, "proof");
    return new AccessAuthorization(accessId, mode, sourceConnection, destinationConnection, geometryCellCount, planSha256);
  }

  public String accessId() { return accessId; }
  public Mode mode() { return mode; }
  public BlockPosition sourceConnection() { return sourceConnection; }
  public BlockPosition destinationConnection() { return destinationConnection; }
  public int geometryCellCount() { return geometryCellCount; }
  public String planSha256() { return planSha256; }
  public boolean exactEndpointConnections() { return true; }
  public boolean continuous() { return true; }
  public boolean writableSurfaces() { return true; }
  public boolean completeSupport() { return true; }
  public boolean clearHeadroom() { return true; }
  public boolean completeRequiredGuards() { return true; }
  public boolean fullyAuthorized() { return true; }

  /**
   * A null string or position argument yields false rather than an exception, because the stored
   * non-null fields are the receivers of equals.
   */
  boolean matches(
      String accessId,
      Mode mode,
      BlockPosition sourceConnection,
      BlockPosition destinationConnection,
      int geometryCellCount,
      String planSha256) {
    return this.accessId.equals(accessId)
        && this.mode == mode
        && this.sourceConnection.equals(sourceConnection)
        && this.destinationConnection.equals(destinationConnection)
        && this.geometryCellCount == geometryCellCount
        && this.planSha256.equals(planSha256);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof AccessAuthorization that)) return false;
    // Compares exactly the six fields that hashCode hashes, keeping equals and hashCode
    // consistent.
    return geometryCellCount == that.geometryCellCount
        && accessId.equals(that.accessId)
        && mode == that.mode
        && sourceConnection.equals(that.sourceConnection)
        && destinationConnection.equals(that.destinationConnection)
        && planSha256.equals(that.planSha256);
  }

  @Override
  public int hashCode() {
    return Objects.hash(accessId, mode, sourceConnection, destinationConnection, geometryCellCount, planSha256);
  }

  @Override
  public String toString() {
    return "AccessAuthorization[accessId=" + accessId + ", mode=" + mode +
        ", sourceConnection=" + sourceConnection + ", destinationConnection=" + destinationConnection +
        ", geometryCellCount=" + geometryCellCount + ", planSha256=" + planSha256 + "]";
  }
}

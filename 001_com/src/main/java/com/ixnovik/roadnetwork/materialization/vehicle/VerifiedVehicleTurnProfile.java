/*
 * Holds the verified turn and sweep descriptors for a single route, identified by a SHA-256 root.
 * Instances come only from issue, which needs a non-null IssueProof; the sealed interface permits
 * only VehicleTurnProfileCompiler.TurnIssueProof. The constructor checks the route ID and sorts
 * the descriptors by their natural order. It checks each descriptor against the route's height
 * stations from the surface plan and against the policy's minimum turn radius, indexes them by
 * center ordinal and sums their sweep cells. It then requires the receipt to match those counts,
 * the limits and the source roots before hashing.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.materialization.CompiledRouteSurfacePlan;
import com.ixnovik.roadnetwork.materialization.VerifiedRouteSurfaceHeightProfile;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructurePlan;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/** Complete turn/sweep proof for one route height profile. */
public final class VerifiedVehicleTurnProfile {
  private final String routeId;
  private final CompiledRouteSurfacePlan surfacePlan;
  private final PhysicalStructurePlan physicalPlan;
  private final VehicleGeometryPolicy policy;
  private final VehicleTurnProfileLimits limits;
  private final List<VehicleTurnDescriptor> turns;
  /**
   * Holds one descriptor per center ordinal, so at most one turn is centered on each height
   * station.
   */
  private final Map<Integer, VehicleTurnDescriptor> turnsByOrdinal;
  private final VehicleTurnProfileReceipt receipt;
  private final String rootSha256;

  private VerifiedVehicleTurnProfile(String routeId,
      CompiledRouteSurfacePlan surfacePlan,
      PhysicalStructurePlan physicalPlan,
      VehicleGeometryPolicy policy,
      VehicleTurnProfileLimits limits,
      Collection<VehicleTurnDescriptor> candidates,
      VehicleTurnProfileReceipt receipt) {
    this.routeId = requireRouteId(routeId);
    this.surfacePlan = Objects.requireNonNull(surfacePlan, "surfacePlan");
    this.physicalPlan = Objects.requireNonNull(physicalPlan, "physicalPlan");
    this.policy = Objects.requireNonNull(policy, "policy");
    this.limits = Objects.requireNonNull(limits, "limits");
    // Sorting by VehicleTurnDescriptor's natural order matches the order turnIndexRoot hashes in,
    // so the stored list and the index agree.
    this.turns = Objects.requireNonNull(candidates, "turns").stream().sorted().toList();
    HashMap<Integer, VehicleTurnDescriptor> index = new HashMap<>();
    long cells = 0;
    // The station list is read once and is used both to bound each center ordinal and to check
    // each turn's height.
    List<VerifiedRouteSurfaceHeightProfile.HeightStation> stations =
        surfacePlan.heightStationsForRoute(this.routeId);
    for (VehicleTurnDescriptor turn : turns) {
      // A turn must name this route and center on an existing station: with 10 stations, ordinals
      // up to 9 pass and 10 fails. Its radius must equal the policy's minimum turn radius exactly,
      // its topHalfY must equal that station's topHalfY, and no earlier turn may use the same
      // ordinal.
      if (!this.routeId.equals(turn.routeId())
          || turn.centerOrdinal() >= stations.size()
          || turn.radiusBlocks() != policy.envelope().minimumTurnRadiusBlocks()
          || turn.topHalfY()
              != stations.get(turn.centerOrdinal()).topHalfY()
          || index.putIfAbsent(turn.centerOrdinal(), turn) != null) {
        throw new IllegalArgumentException(
            "invalid vehicle turn profile member");
      }
      // Math.addExact throws ArithmeticException on overflow, so the sweep-cell total cannot wrap
      // before it is compared with the receipt.
      cells = Math.addExact(cells, turn.sweepCellCount());
    }
    this.turnsByOrdinal = Map.copyOf(index);
    this.receipt = Objects.requireNonNull(receipt, "receipt");
    String indexRoot = turnIndexRoot(turns);
    // The receipt must report no failure, equal planned and verified turn counts, the exact
    // station count and the summed sweep cells. Its totals must stay within the limits, and it
    // must carry the roots of the plans, the policy, the limits and the recomputed turn index.
    if (receipt.outcome() != VehicleTurnProfileFailure.NONE
        || receipt.turnsPlanned() != turns.size()
        || receipt.turnsVerified() != turns.size()
        || receipt.stationsSubmitted() != stations.size()
        || receipt.sweepCellsVerified() != cells
        || receipt.turnsVerified() > limits.maxTurns()
        || receipt.sweepCellsVerified() > limits.maxSweepCells()
        || receipt.sourceLookups() > limits.maxSourceLookups()
        || receipt.workUnits() > limits.maxWorkUnits()
        || !receipt.surfacePlanRootSha256().equals(surfacePlan.rootSha256())
        || !receipt.physicalPlanRootSha256().equals(physicalPlan.rootSha256())
        || !receipt.policyRootSha256().equals(policy.rootSha256())
        || !receipt.limitsRootSha256().equals(limits.rootSha256())
        || !receipt.turnIndexRootSha256().equals(indexRoot)) {
      throw new IllegalArgumentException("vehicle turn profile binding mismatch");
    }
    // The route ID is hashed along with the source and index roots, so identical turns on two
    // routes still give different roots.
    this.rootSha256 = new CanonicalSha256(
        "dtc-road-network:verified-vehicle-turn-profile:v1")
        .put(this.routeId)
        .put(surfacePlan.rootSha256())
        .put(physicalPlan.rootSha256())
        .put(policy.rootSha256())
        .put(limits.rootSha256())
        .put(indexRoot)
        .put(receipt.rootSha256())
        .put(false)
        .finish();
  }

  /**
   * Only code that can build the sealed IssueProof can create a profile; the proof is only
   * null-checked.
   */
  static VerifiedVehicleTurnProfile issue(
      IssueProof proof,
      String routeId,
      CompiledRouteSurfacePlan surfacePlan,
      PhysicalStructurePlan physicalPlan,
      VehicleGeometryPolicy policy,
      VehicleTurnProfileLimits limits,
      Collection<VehicleTurnDescriptor> candidates,
      VehicleTurnProfileReceipt receipt) {
    Objects.requireNonNull(proof, "proof");
    return new VerifiedVehicleTurnProfile(
        routeId, surfacePlan, physicalPlan, policy, limits, candidates, receipt);
  }

  /**
   * Hashes the count and then each descriptor root in natural order. Two neighbours that compare
   * as 0 count as duplicates, so the duplicate check follows compareTo rather than equals.
   */
  static String turnIndexRoot(Collection<VehicleTurnDescriptor> candidates) {
    List<VehicleTurnDescriptor> sorted = candidates.stream().sorted().toList();
    CanonicalSha256 index = new CanonicalSha256("dtc-road-network:vehicle-turn-index:v1")
        .put(sorted.size());
    VehicleTurnDescriptor previous = null;
    for (VehicleTurnDescriptor turn : sorted) {
      Objects.requireNonNull(turn, "turn");
      if (previous != null && previous.compareTo(turn) == 0) {
        throw new IllegalArgumentException("duplicate vehicle turn");
      }
      index.put(turn.rootSha256());
      previous = turn;
    }
    return index.finish();
  }

  public String routeId() {
    return routeId;
  }

  public List<VehicleTurnDescriptor> turns() {
    return turns;
  }

  public int turnCount() {
    return turns.size();
  }

  /**
   * Returns an empty Optional when no turn is centered on the given station ordinal.
   */
  public Optional<VehicleTurnDescriptor> turnAt(int centerOrdinal) {
    return Optional.ofNullable(turnsByOrdinal.get(centerOrdinal));
  }

  public VehicleTurnProfileReceipt receipt() {
    return receipt;
  }

  public String rootSha256() {
    return rootSha256;
  }

  VehicleTurnProfileLimits sourceLimits() {
    return limits;
  }

  /**
   * The route ID is compared by value, while the plans and policy must be the same objects passed
   * to issue.
   */
  public boolean issuedFor(
      String routeId,
      CompiledRouteSurfacePlan surfacePlan,
      PhysicalStructurePlan physicalPlan,
      VehicleGeometryPolicy policy) {
    return this.routeId.equals(routeId)
        && this.surfacePlan == surfacePlan
        && this.physicalPlan == physicalPlan
        && this.policy == policy;
  }

  public boolean sourcePlanBound() {
    return true;
  }

  public boolean sourceAuthenticated() {
    return false;
  }

  public boolean persistenceAuthorized() {
    return false;
  }

  public boolean materializationAuthorized() {
    return false;
  }

  /**
   * A valid ID has 1 to 160 characters, each a lowercase letter, a digit or one of . _ : / -. For
   * example "route-7" passes, while "Route" and an empty string fail.
   */
  private static String requireRouteId(String routeId) {
    if (routeId != null && !routeId.isEmpty() && routeId.length() <= 160
        && routeId.matches("[a-z0-9._:/-]+")) {
      return routeId;
    }
    throw new IllegalArgumentException("invalid vehicle turn route ID");
  }

  sealed interface IssueProof
      permits VehicleTurnProfileCompiler.TurnIssueProof {}
}

/*
 * Collects one verified turn profile per corridor of a corridor set into an immutable set
 * identified by a SHA-256 root. Instances come only from issue, which needs a non-null IssueProof;
 * the sealed interface permits only VehicleTurnProfileSetCompiler.SetIssueProof. The constructor
 * sorts the profiles by route ID and requires each one to match a corridor that accepts it, with
 * no repeats. It sums their turn, sweep-cell, lookup and work counters and requires the set
 * receipt to equal them, stay within the limits and carry the corridor set's roots.
 * VerifiedVehicleDriveabilitySet depends on this set through issuedFor and reads each route's
 * profile through profile.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/** Complete vehicle turn and sweep proof set covering every corridor of a corridor set. */
public final class VerifiedVehicleTurnProfileSet {
  private final VerifiedVehicleCorridorSet corridorSet;
  private final VehicleTurnProfileSetLimits limits;
  private final List<VerifiedVehicleTurnProfile> profiles;
  /**
   * Keyed by route ID, which is also the corridor ID used in the lookups below.
   */
  private final Map<String, VerifiedVehicleTurnProfile> profilesByRoute;
  private final VehicleTurnProfileSetReceipt receipt;
  private final String rootSha256;

  private VerifiedVehicleTurnProfileSet(
      VerifiedVehicleCorridorSet corridorSet,
      VehicleTurnProfileSetLimits limits,
      Collection<VerifiedVehicleTurnProfile> candidates,
      VehicleTurnProfileSetReceipt receipt) {
    this.corridorSet = Objects.requireNonNull(corridorSet, "corridorSet");
    this.limits = Objects.requireNonNull(limits, "limits");
    Objects.requireNonNull(candidates, "profiles");
    ArrayList<VerifiedVehicleTurnProfile> sorted = new ArrayList<>(candidates);
    // Sorting by route ID fixes the stored order, so the index root does not depend on the input
    // collection's order.
    sorted.sort((a, b) -> a.routeId().compareTo(b.routeId()));
    this.profiles = List.copyOf(sorted);
    HashMap<String, VerifiedVehicleTurnProfile> byRoute = new HashMap<>();
    long turns = 0;
    long cells = 0;
    long lookups = 0;
    long work = 0;
    for (VerifiedVehicleTurnProfile profile : profiles) {
      Objects.requireNonNull(profile, "profile");
      CompiledVehicleCorridor corridor =
          corridorSet.corridor(profile.routeId()).orElse(null);
      // A profile is rejected when no corridor has its route ID, when an earlier profile used the
      // same ID, or when the corridor's acceptsTurnProfile returns false.
      if (corridor == null
          || byRoute.putIfAbsent(profile.routeId(), profile) != null
          || !corridor.acceptsTurnProfile(profile)) {
        throw new IllegalArgumentException("invalid vehicle turn profile set member");
      }
      // Each total grows through Math.addExact, which throws ArithmeticException on overflow
      // instead of wrapping.
      turns = Math.addExact(turns, profile.turnCount());
      cells = Math.addExact(cells, profile.receipt().sweepCellsVerified());
      lookups = Math.addExact(lookups, profile.receipt().sourceLookups());
      work = Math.addExact(work, profile.receipt().workUnits());
    }
    this.profilesByRoute = Map.copyOf(byRoute);
    this.receipt = Objects.requireNonNull(receipt, "receipt");
    String index = profileIndexRoot(profiles);
    // Equal counts of profiles, map entries and corridors, with no duplicates and every profile
    // matched to a corridor, mean each corridor has exactly one profile. For 3 corridors the
    // receipt must show 3 routes submitted, examined and compiled. Its child totals must equal the
    // sums, its own workUnits must stay within the limit, and its plan, policy and limits roots
    // must match the sources.
    if (profiles.size() != corridorSet.corridorCount()
        || profilesByRoute.size() != corridorSet.corridorCount()
        || receipt.outcome() != VehicleTurnProfileSetFailure.NONE
        || receipt.routeFailure() != VehicleTurnProfileFailure.NONE
        || receipt.routesSubmitted() != corridorSet.corridorCount()
        || receipt.routesExamined() != corridorSet.corridorCount()
        || receipt.profilesCompiled() != corridorSet.corridorCount()
        || receipt.turnsVerified() != turns
        || receipt.sweepCellsVerified() != cells
        || receipt.sourceLookups() != lookups
        || receipt.childWorkUnits() != work
        || receipt.turnsVerified() > limits.maxTurns()
        || receipt.sweepCellsVerified() > limits.maxSweepCells()
        || receipt.sourceLookups() > limits.maxSourceLookups()
        || receipt.workUnits() > limits.maxWorkUnits()
        || !receipt.corridorSetRootSha256().equals(corridorSet.rootSha256())
        || !receipt.surfacePlanRootSha256()
            .equals(corridorSet.sourceSurfacePlan().rootSha256())
        || !receipt.physicalPlanRootSha256()
            .equals(corridorSet.sourcePhysicalPlan().rootSha256())
        || !receipt.policyRootSha256().equals(corridorSet.sourcePolicy().rootSha256())
        || !receipt.limitsRootSha256().equals(limits.rootSha256())
        || !receipt.profileIndexRootSha256().equals(index)) {
      throw new IllegalArgumentException("vehicle turn profile set binding mismatch");
    }
    // The corridor set root covers the source plans, so they need no separate hash input here; the
    // order of the put calls is part of the hash.
    this.rootSha256 = new CanonicalSha256(
        "dtc-road-network:verified-vehicle-turn-profile-set:v1")
        .put(corridorSet.rootSha256())
        .put(limits.rootSha256())
        .put(index)
        .put(receipt.rootSha256())
        .put(false)
        .finish();
  }

  /**
   * Only code that can build the sealed IssueProof can create a set; the proof is only
   * null-checked.
   */
  static VerifiedVehicleTurnProfileSet issue(IssueProof proof,
      VerifiedVehicleCorridorSet corridorSet,
      VehicleTurnProfileSetLimits limits,
      Collection<VerifiedVehicleTurnProfile> candidates,
      VehicleTurnProfileSetReceipt receipt) {
    Objects.requireNonNull(proof, "proof");
    return new VerifiedVehicleTurnProfileSet(corridorSet, limits, candidates, receipt);
  }

  /**
   * Hashes the count and then each route ID with its profile root in ID order. Sorting places
   * equal IDs next to each other, so comparing each ID with the previous one finds duplicates.
   */
  static String profileIndexRoot(Collection<VerifiedVehicleTurnProfile> candidates) {
    Objects.requireNonNull(candidates, "profiles");
    List<VerifiedVehicleTurnProfile> sorted = candidates.stream()
        .sorted((a, b) -> a.routeId().compareTo(b.routeId()))
        .toList();
    CanonicalSha256 index = new CanonicalSha256("dtc-road-network:vehicle-turn-profile-index:v1")
        .put(sorted.size());
    String previous = null;
    for (VerifiedVehicleTurnProfile profile : sorted) {
      Objects.requireNonNull(profile, "profile");
      if (profile.routeId().equals(previous)) {
        throw new IllegalArgumentException("duplicate vehicle turn profile");
      }
      index.put(profile.routeId()).put(profile.rootSha256());
      previous = profile.routeId();
    }
    return index.finish();
  }

  public List<VerifiedVehicleTurnProfile> profiles() {
    return profiles;
  }

  /**
   * A null route ID throws NullPointerException, and a route with no profile gives an empty
   * Optional.
   */
  public Optional<VerifiedVehicleTurnProfile> profile(String routeId) {
    return Optional.ofNullable(profilesByRoute.get(Objects.requireNonNull(routeId, "routeId")));
  }

  public int profileCount() {
    return profiles.size();
  }

  public VehicleTurnProfileSetReceipt receipt() {
    return receipt;
  }

  public String rootSha256() {
    return rootSha256;
  }

  VehicleGeometryPolicy sourcePolicy() {
    return corridorSet.sourcePolicy();
  }

  VehicleTurnProfileSetLimits sourceLimits() {
    return limits;
  }

  /**
   * Compares by reference; VerifiedVehicleDriveabilitySet relies on this to reject a profile set
   * built for another corridor set object.
   */
  public boolean issuedFor(VerifiedVehicleCorridorSet corridorSet) {
    return this.corridorSet == corridorSet;
  }

  /**
   * These flags hold because a set exists only after every constructor check has passed.
   */
  public boolean allVehicleRoutesCovered() {
    return true;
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
   * Because the interface is sealed, only the permitted compiler type can implement it, and that
   * limits who can call issue.
   */
  sealed interface IssueProof permits VehicleTurnProfileSetCompiler.SetIssueProof {}
}

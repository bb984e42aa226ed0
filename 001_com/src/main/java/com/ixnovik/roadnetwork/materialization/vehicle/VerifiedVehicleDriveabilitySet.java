/*
 * Seals one driveability proof per corridor of a corridor set into an immutable set identified by
 * a SHA-256 root. Instances come only from issue, which needs a non-null IssueProof; the sealed
 * interface permits only VehicleDriveabilitySetCompiler.SetIssueProof. The constructor checks that
 * the turn profile set belongs to the same corridor set and sorts the proofs by corridor ID. It
 * checks each proof against its corridor and turn profile, sums the per-route receipt counters,
 * and then requires the set receipt to equal those sums, stay within the limits and carry matching
 * roots. After construction the set only answers lookups and reports fixed flags.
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

/** Complete vehicle driveability proof set covering every corridor of a corridor set. */
public final class VerifiedVehicleDriveabilitySet {
  private final VerifiedVehicleCorridorSet corridorSet;
  private final VerifiedVehicleTurnProfileSet turnProfileSet;
  private final VehicleDriveabilitySetLimits limits;
  private final List<VerifiedVehicleDriveabilityProof> proofs;
  /**
   * Keyed by corridor ID and built in the constructor, so a route maps to at most one proof; a
   * second proof for the same ID is rejected before this map is copied.
   */
  private final Map<String, VerifiedVehicleDriveabilityProof> proofsByRoute;
  private final VehicleDriveabilitySetReceipt receipt;
  /**
   * The digest covers the corridor set root, the turn profile set root, the limits root, the proof
   * index and the receipt root, so a change in any of them gives a different root.
   */
  private final String rootSha256;

  private VerifiedVehicleDriveabilitySet(
      VerifiedVehicleCorridorSet corridors,
      VerifiedVehicleTurnProfileSet turnProfiles,
      VehicleDriveabilitySetLimits limits,
      Collection<VerifiedVehicleDriveabilityProof> candidates,
      VehicleDriveabilitySetReceipt receipt) {
    this.corridorSet = Objects.requireNonNull(corridors, "corridorSet");
    this.turnProfileSet = Objects.requireNonNull(turnProfiles, "turnProfileSet");
    this.limits = Objects.requireNonNull(limits, "limits");
    // VerifiedVehicleTurnProfileSet.issuedFor compares by reference, so a turn profile set built
    // for an equal but distinct corridor set object is rejected here.
    if (!turnProfiles.issuedFor(corridors)) {
      throw new IllegalArgumentException("crossed vehicle turn profile set");
    }
    Objects.requireNonNull(candidates, "proofs");
    // Sorting by corridor ID makes the stored order, and so the proof index hash, independent of
    // the order of the candidate collection.
    ArrayList<VerifiedVehicleDriveabilityProof> sorted = new ArrayList<>(candidates);
    sorted.sort((a, b) -> a.corridorId().compareTo(b.corridorId()));
    this.proofs = List.copyOf(sorted);
    HashMap<String, VerifiedVehicleDriveabilityProof> byRoute = new HashMap<>();
    // These totals are long and grow through Math.addExact, so an overflow throws
    // ArithmeticException instead of wrapping into a value that could still match the receipt.
    long stations = 0;
    long claims = 0;
    long examinedStations = 0;
    long examinedClaims = 0;
    long transitions = 0;
    long slots = 0;
    long halfSteps = 0;
    long work = 0;
    for (VerifiedVehicleDriveabilityProof proof : proofs) {
      Objects.requireNonNull(proof, "proof");
      CompiledVehicleCorridor corridor =
          corridors.corridor(proof.corridorId()).orElse(null);
      VerifiedVehicleTurnProfile profile =
          turnProfiles.profile(proof.corridorId()).orElse(null);
      VehicleDriveabilityReceipt routeReceipt = proof.receipt();
      // A member must have both a corridor and a turn profile, be the first proof for its ID, be
      // plan-bound and bind to the corridor, compiled corridor, profile and policy roots. Its
      // receipt must also show full coverage: for 5 stations and 3 claims it needs 5 submitted and
      // examined stations, 4 transitions, 3 submitted and examined claims and 3 expected slots.
      if (corridor == null
          || profile == null
          || byRoute.putIfAbsent(proof.corridorId(), proof) != null
          || !proof.sourcePlanBound()
          || !proof.corridorRootSha256().equals(corridor.corridor().rootSha256())
          || !proof.sourceCompilationRootSha256().equals(corridor.rootSha256())
          || !proof.turnProfileRootSha256().equals(profile.rootSha256())
          || proof.turnCount() != profile.turnCount()
          || !proof.policyRootSha256().equals(corridors.sourcePolicy().rootSha256())
          || routeReceipt.stationsSubmitted() != corridor.corridor().stationCount()
          || routeReceipt.stationsExamined() != routeReceipt.stationsSubmitted()
          || routeReceipt.claimsSubmitted() != corridor.corridor().claimCount()
          || routeReceipt.claimsExamined() != routeReceipt.claimsSubmitted()
          || routeReceipt.transitionsExamined()
              != routeReceipt.stationsSubmitted() - 1
          || routeReceipt.expectedSlotsExamined()
              != routeReceipt.claimsSubmitted()) {
        throw new IllegalArgumentException(
            "invalid vehicle driveability set member");
      }
      stations = Math.addExact(stations, routeReceipt.stationsSubmitted());
      claims = Math.addExact(claims, routeReceipt.claimsSubmitted());
      examinedStations = Math.addExact(examinedStations, routeReceipt.stationsExamined());
      examinedClaims = Math.addExact(examinedClaims, routeReceipt.claimsExamined());
      transitions = Math.addExact(transitions, routeReceipt.transitionsExamined());
      slots = Math.addExact(slots, routeReceipt.expectedSlotsExamined());
      halfSteps = Math.addExact(halfSteps, routeReceipt.halfStepsExamined());
      work = Math.addExact(work, routeReceipt.workUnits());
    }
    this.proofsByRoute = Map.copyOf(byRoute);
    this.receipt = Objects.requireNonNull(receipt, "receipt");
    String index = proofIndexRoot(proofs);
    // Equal counts of proofs, map entries and corridors, with no duplicates and every proof
    // matched to a corridor, mean each corridor has exactly one proof. The set receipt must carry
    // no failure, equal the summed child counters and stay within the limits; its own workUnits is
    // checked against the limit, while childWorkUnits must equal the sum of the route receipts.
    if (proofs.size() != corridors.corridorCount()
        || proofsByRoute.size() != corridors.corridorCount()
        || receipt.outcome() != VehicleDriveabilitySetFailure.NONE
        || receipt.routeFailure() != VehicleDriveabilityFailure.NONE
        || receipt.routesSubmitted() != corridors.corridorCount()
        || receipt.routesExamined() != corridors.corridorCount()
        || receipt.proofsVerified() != corridors.corridorCount()
        || receipt.stationsPlanned() != stations
        || receipt.claimsPlanned() != claims
        || receipt.stationsExamined() != examinedStations
        || receipt.claimsExamined() != examinedClaims
        || receipt.transitionsExamined() != transitions
        || receipt.expectedSlotsExamined() != slots
        || receipt.halfStepsExamined() != halfSteps
        || receipt.childWorkUnits() != work
        || receipt.stationsPlanned() > limits.maxStations()
        || receipt.claimsPlanned() > limits.maxClaims()
        || receipt.workUnits() > limits.maxWorkUnits()
        || !receipt.corridorSetRootSha256().equals(corridors.rootSha256())
        || !receipt.turnProfileSetRootSha256().equals(turnProfiles.rootSha256())
        || !receipt.policyRootSha256().equals(corridors.sourcePolicy().rootSha256())
        || !receipt.limitsRootSha256().equals(limits.rootSha256())
        || !receipt.proofIndexRootSha256().equals(index)) {
      throw new IllegalArgumentException("vehicle driveability set binding mismatch");
    }
    // The tag string separates this digest from others built with CanonicalSha256, and the order
    // of the put calls is part of the hash.
    this.rootSha256 =
        new CanonicalSha256("dtc-road-network:verified-vehicle-driveability-set:v1")
            .put(corridors.rootSha256())
            .put(turnProfiles.rootSha256())
            .put(limits.rootSha256())
            .put(index)
            .put(receipt.rootSha256())
            .put(false)
            .finish();
  }

  /**
   * Only code that can build the sealed IssueProof can create a set; the proof object is only
   * null-checked and passed no further.
   */
  static VerifiedVehicleDriveabilitySet issue(
      IssueProof proof,
      VerifiedVehicleCorridorSet corridors,
      VerifiedVehicleTurnProfileSet turnProfiles,
      VehicleDriveabilitySetLimits limits,
      Collection<VerifiedVehicleDriveabilityProof> candidates,
      VehicleDriveabilitySetReceipt receipt) {
    Objects.requireNonNull(proof, "proof");
    return new VerifiedVehicleDriveabilitySet(
        corridors, turnProfiles, limits, candidates, receipt);
  }

  /**
   * Hashes the count first, then each corridor ID with its proof root in ID order. For proofs "b"
   * and "a" the input is 2, "a", rootA, "b", rootB, and an empty collection hashes only 0. After
   * sorting, equal IDs sit next to each other, so comparing each ID with the previous one finds
   * duplicates.
   */
  static String proofIndexRoot(Collection<VerifiedVehicleDriveabilityProof> candidates) {
    Objects.requireNonNull(candidates, "proofs");
    List<VerifiedVehicleDriveabilityProof> sorted = candidates.stream()
        .sorted((a, b) -> a.corridorId().compareTo(b.corridorId()))
        .toList();
    CanonicalSha256 index =
        new CanonicalSha256("dtc-road-network:vehicle-driveability-proof-index:v1")
            .put(sorted.size());
    String previous = null;
    for (VerifiedVehicleDriveabilityProof proof : sorted) {
      Objects.requireNonNull(proof, "proof");
      if (proof.corridorId().equals(previous)) {
        throw new IllegalArgumentException("duplicate vehicle driveability proof");
      }
      index.put(proof.corridorId()).put(proof.rootSha256());
      previous = proof.corridorId();
    }
    return index.finish();
  }

  public List<VerifiedVehicleDriveabilityProof> proofs() {
    return proofs;
  }

  /**
   * A null route ID throws NullPointerException, and an ID with no proof gives an empty Optional.
   */
  public Optional<VerifiedVehicleDriveabilityProof> proof(String routeId) {
    return Optional.ofNullable(proofsByRoute.get(Objects.requireNonNull(routeId, "routeId")));
  }

  public int proofCount() {
    return proofs.size();
  }

  public VehicleDriveabilitySetReceipt receipt() {
    return receipt;
  }

  public String rootSha256() {
    return rootSha256;
  }

  VehicleGeometryPolicy sourcePolicy() {
    return corridorSet.sourcePolicy();
  }

  VehicleDriveabilitySetLimits sourceLimits() {
    return limits;
  }

  /**
   * Both sources are compared by reference, so the check passes only for the exact objects given
   * to issue.
   */
  public boolean issuedFor(
      VerifiedVehicleCorridorSet corridors,
      VerifiedVehicleTurnProfileSet turnProfiles) {
    return corridorSet == corridors && turnProfileSet == turnProfiles;
  }

  /**
   * The true flags hold because a set exists only after every constructor check has passed; the
   * remaining flags always return false.
   */
  public boolean allVehicleRoutesVerified() {
    return true;
  }

  public boolean sourcePlanBound() {
    return true;
  }

  public boolean sourceAuthenticated() {
    return false;
  }

  public boolean runtimeShapeAuthenticated() {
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
  sealed interface IssueProof
      permits VehicleDriveabilitySetCompiler.SetIssueProof {}
}

/*
 * Checks a decoded set of per-corridor driveability proofs and keeps it only if every recorded
 * count and hash agrees. Each Proof checks its counts against its own limits and receipt, then
 * recomputes its root hash from its fields. The set constructor requires proofs in strictly
 * ascending corridor order, binds each to the policy root and adds up their receipt counters with
 * overflow checks. It then compares those sums and a proof index hash with the set receipt, and
 * recomputes the set root. Once built, the proofs are held in an unmodifiable list and an
 * unmodifiable sorted map, both keyed by corridor id.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

public final class DecodedVehicleDriveabilitySet {
    private final String setRootSha256; private final VehicleGeometryPolicy policy;
    private final VehicleDriveabilitySetLimits limits; private final VehicleDriveabilitySetReceipt receipt;
    /**
     * The list keeps input order and the map gives lookup by corridor id; both hold the same Proof
     * instances, filled in the same loop.
     */
    private final List<Proof> proofs; private final NavigableMap<String, Proof> proofsByRoute;
    private final String artifactSha256;

    public record Proof(
            String corridorId, VehicleTravelDirection direction, int turnCount, String turnProfileRootSha256,
            int stationCount, int claimCount, int minimumTopHalfY, int maximumTopHalfY,
            String corridorRootSha256, String referenceRootSha256, String policyRootSha256,
            VehicleDriveabilityLimits limits, String sourceCompilationRootSha256,
            VehicleDriveabilityReceipt receipt, String rootSha256
    ) {
        /**
         * Format checks run first, then count rules, then the root recomputation, so a bad hash is
         * only reported once every field is well formed.
         */
        public Proof {
            requireRouteId(corridorId); direction = Objects.requireNonNull(direction, "direction");
            requireRoot(turnProfileRootSha256, "turn profile"); requireRoot(corridorRootSha256, "corridor");
            requireRoot(referenceRootSha256, "reference"); requireRoot(policyRootSha256, "policy");
            limits = Objects.requireNonNull(limits, "limits"); requireRoot(sourceCompilationRootSha256, "source compilation");
            receipt = Objects.requireNonNull(receipt, "receipt"); requireRoot(rootSha256, "proof");
            // Stations and transitions must line up: for example, stationCount 5 requires
            // transitionsExamined 4 and allows turnCount at most 4. The minimum of 2 stations
            // means there is always at least one transition.
            if (turnCount < 0 || turnCount > 4096
                    || stationCount < 2 || stationCount > 65536
                    || claimCount < 1 || claimCount > 4000000
                    || minimumTopHalfY > maximumTopHalfY
                    || stationCount > limits.maxStations() || claimCount > limits.maxClaims()
                    || receipt.workUnits() > limits.maxWorkUnits()
                    || receipt.stationsSubmitted() != stationCount || receipt.stationsExamined() != stationCount
                    || receipt.claimsSubmitted() != claimCount || receipt.claimsExamined() != claimCount
                    || receipt.transitionsExamined() != stationCount - 1 || turnCount > receipt.transitionsExamined()
                    || receipt.expectedSlotsExamined() != claimCount)
                throw new IllegalArgumentException("VEHICLE_DRIVE_SIDECAR_PROOF_COUNT_MISMATCH");
            // Fields are fed in a fixed order with constant true and false markers, so reordering
            // a put or changing any field, including the limits and receipt roots, gives a
            // different expected root.
            String expected = new CanonicalSha256("dtc-road-network:verified-vehicle-driveability-proof:v3")
                    .put(corridorId).put(direction.name()).put(stationCount).put(claimCount)
                    .put(minimumTopHalfY).put(maximumTopHalfY).put(corridorRootSha256)
                    .put(referenceRootSha256).put(policyRootSha256).put(limits.rootSha256())
                    .put(turnCount).put(turnProfileRootSha256).put(sourceCompilationRootSha256)
                    .put(true).put(receipt.rootSha256()).put(false).finish();
            if (!expected.equals(rootSha256)) throw new IllegalArgumentException("VEHICLE_DRIVE_SIDECAR_PROOF_ROOT_MISMATCH");
        }
        /**
         * These flags are constants and do not depend on the proof data.
         */
        public boolean sourcePlanBound() { return true; }
        public boolean sourceAuthenticated() { return false; }
        public boolean runtimeShapeAuthenticated() { return false; }
        public boolean persistenceAuthorized() { return false; }
        public boolean materializationAuthorized() { return false; }
    }

    /**
     * The caller must pass proofs already sorted by corridor id, because the constructor rejects
     * rather than sorts them.
     */
    DecodedVehicleDriveabilitySet(String setRootSha256, VehicleGeometryPolicy policy,
            VehicleDriveabilitySetLimits limits, VehicleDriveabilitySetReceipt receipt,
            List<Proof> proofs, String artifactSha256) {
        this.setRootSha256 = requireRoot(setRootSha256, "set"); this.policy = Objects.requireNonNull(policy, "policy");
        this.limits = Objects.requireNonNull(limits, "limits"); this.receipt = Objects.requireNonNull(receipt, "receipt");
        this.artifactSha256 = requireRoot(artifactSha256, "artifact"); Objects.requireNonNull(proofs, "proofs");
        // The count is checked against both the fixed cap and the set limits before any proof is
        // read.
        if (proofs.size() > 262144 || proofs.size() > limits.maxRoutes())
            throw new IllegalArgumentException("VEHICLE_DRIVE_SIDECAR_PROOF_COUNT_LIMIT");
        ArrayList<Proof> routeList = new ArrayList<>(proofs.size()); TreeMap<String, Proof> byRoute = new TreeMap<>();
        Proof previous = null; long stations = 0L; long claims = 0L; long stationChecks = 0L; long claimChecks = 0L;
        long transitionChecks = 0L; long slotChecks = 0L; long sweepChecks = 0L; long workUnits = 0L;
        for (Proof sourceProof : proofs) {
            Proof proof = Objects.requireNonNull(sourceProof, "proof");
            // Short-circuit evaluation fills the map here, and only when the ordering test passes.
            // For ids "a", "b", "b", the third compares "b" to "b", gets 0 and throws. Moving
            // putIfAbsent out of this condition would leave the map empty.
            if (previous != null && previous.corridorId().compareTo(proof.corridorId()) >= 0
                    || byRoute.putIfAbsent(proof.corridorId(), proof) != null)
                throw new IllegalArgumentException("NON_CANONICAL_VEHICLE_DRIVE_SIDECAR_PROOFS");
            if (!proof.policyRootSha256().equals(policy.rootSha256()))
                throw new IllegalArgumentException("VEHICLE_DRIVE_SIDECAR_POLICY_BINDING_MISMATCH");
            // Math.addExact throws ArithmeticException on long overflow rather than the
            // IllegalArgumentException used elsewhere.
            stations = Math.addExact(stations, proof.stationCount()); claims = Math.addExact(claims, proof.claimCount());
            stationChecks = Math.addExact(stationChecks, proof.receipt().stationsExamined());
            claimChecks = Math.addExact(claimChecks, proof.receipt().claimsExamined());
            transitionChecks = Math.addExact(transitionChecks, proof.receipt().transitionsExamined());
            slotChecks = Math.addExact(slotChecks, proof.receipt().expectedSlotsExamined());
            // halfStepsExamined is not checked per proof, so it is bound only through the set
            // receipt total below.
            sweepChecks = Math.addExact(sweepChecks, proof.receipt().halfStepsExamined());
            workUnits = Math.addExact(workUnits, proof.receipt().workUnits());
            routeList.add(proof); previous = proof;
        }
        // byRoute is local, so after wrapping, no other reference can change the map.
        this.proofs = List.copyOf(routeList); this.proofsByRoute = Collections.unmodifiableNavigableMap(byRoute);
        // The index is taken from the frozen list, so its hash follows the ascending corridor
        // order.
        String index = proofIndexRoot(this.proofs);
        // Every set receipt counter must equal the sum over proofs, the planned totals must fit
        // the set limits, and the policy, limits and index roots must match what was computed
        // here.
        if (receipt.outcome() != VehicleDriveabilitySetFailure.NONE
                || receipt.routeFailure() != VehicleDriveabilityFailure.NONE
                || receipt.routesSubmitted() != this.proofs.size() || receipt.routesExamined() != this.proofs.size()
                || receipt.proofsVerified() != this.proofs.size() || receipt.stationsPlanned() != stations
                || receipt.claimsPlanned() != claims || receipt.stationsExamined() != stationChecks
                || receipt.claimsExamined() != claimChecks || receipt.transitionsExamined() != transitionChecks
                || receipt.expectedSlotsExamined() != slotChecks || receipt.halfStepsExamined() != sweepChecks
                || receipt.childWorkUnits() != workUnits || receipt.stationsPlanned() > limits.maxStations()
                || receipt.claimsPlanned() > limits.maxClaims()
                || receipt.workUnits() > limits.maxWorkUnits()
                || !receipt.policyRootSha256().equals(policy.rootSha256())
                || !receipt.limitsRootSha256().equals(limits.rootSha256())
                || !receipt.proofIndexRootSha256().equals(index))
            throw new IllegalArgumentException("VEHICLE_DRIVE_SIDECAR_SET_RECEIPT_MISMATCH");
        // The set root takes the corridor set and turn profile set roots from the receipt, so
        // those two values are covered only through this hash.
        String expectedRoot = new CanonicalSha256("dtc-road-network:verified-vehicle-driveability-set:v1")
                .put(receipt.corridorSetRootSha256()).put(receipt.turnProfileSetRootSha256())
                .put(limits.rootSha256()).put(index).put(receipt.rootSha256()).put(false).finish();
        if (!expectedRoot.equals(this.setRootSha256))
            throw new IllegalArgumentException("VEHICLE_DRIVE_SIDECAR_SET_ROOT_MISMATCH");
    }

    /**
     * Hashes the proof count, then each corridor id with its proof root in list order. An empty
     * list hashes only the count 0.
     */
    private static String proofIndexRoot(List<Proof> proofs) {
        CanonicalSha256 sha = new CanonicalSha256("dtc-road-network:vehicle-driveability-proof-index:v1").put(proofs.size());
        for (Proof proof : proofs) sha.put(proof.corridorId()).put(proof.rootSha256()); return sha.finish();
    }
    public int formatVersion() { return 1; }
    public String setRootSha256() { return setRootSha256; } public VehicleGeometryPolicy policy() { return policy; }
    public VehicleDriveabilitySetLimits limits() { return limits; }
    public VehicleDriveabilitySetReceipt receipt() { return receipt; } public int proofCount() { return proofs.size(); }
    public List<Proof> proofs() { return proofs; }
    /**
     * A null id throws NullPointerException, and an id with no proof gives an empty Optional.
     */
    public Optional<Proof> proof(String corridorId) { return Optional.ofNullable(proofsByRoute.get(Objects.requireNonNull(corridorId, "routeId"))); }
    public String artifactSha256() { return artifactSha256; }
    /**
     * Compares the root, receipt, policy and limits with equals. The artifact hash takes no part
     * in the match.
     */
    public boolean matches(VerifiedVehicleDriveabilitySet verified) {
        Objects.requireNonNull(verified, "set"); return setRootSha256.equals(verified.rootSha256())
                && receipt.equals(verified.receipt()) && policy.equals(verified.sourcePolicy())
                && limits.equals(verified.sourceLimits());
    }
    public boolean sourcePlanBound() { return true; }
    public boolean sourceAuthenticated() { return false; }
    public boolean runtimeShapeAuthenticated() { return false; }
    public boolean persistenceAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }
    /**
     * The label is upper-cased and its spaces become underscores, so "turn profile" yields
     * INVALID_VEHICLE_DRIVE_SIDECAR_TURN_PROFILE_ROOT.
     */
    private static String requireRoot(String value, String label) {
        if (!CanonicalSha256.isSha256(value))
            throw new IllegalArgumentException("INVALID_VEHICLE_DRIVE_SIDECAR_" + label.toUpperCase(Locale.ROOT).replace(' ', '_') + "_ROOT");
        return value;
    }
    /**
     * Accepts 1 to 160 characters from lowercase letters, digits and ._:/- only; "a/b-1" passes,
     * while "A" or an empty string throws.
     */
    private static void requireRouteId(String value) {
        if (value == null || value.isEmpty() || value.length() > 160
                || !value.matches("[a-z0-9._:/-]+")) throw new IllegalArgumentException("INVALID_VEHICLE_DRIVE_SIDECAR_ROUTE_ID");
    }
}

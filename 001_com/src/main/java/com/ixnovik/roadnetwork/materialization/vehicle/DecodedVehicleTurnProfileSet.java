/*
 * Checks a decoded set of per-route turn profiles and keeps it only if every recorded count and
 * hash agrees. Each Profile checks that its turns belong to its route, lie within the submitted
 * stations and come in strictly ascending order. It then sums their sweep cells, compares them
 * with its receipt and limits, and recomputes its root from a turn index hash. The set constructor
 * requires profiles in strictly ascending route order, each bound to the set's surface plan,
 * physical plan and policy. It sums their receipt counters, checks the set receipt and recomputes
 * the set root.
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

public final class DecodedVehicleTurnProfileSet {
    private final String setRootSha256; private final VehicleGeometryPolicy policy;
    private final VehicleTurnProfileSetLimits limits; private final VehicleTurnProfileSetReceipt receipt;
    /**
     * The list and the sorted map hold the same Profile instances, filled together in the
     * constructor loop.
     */
    private final List<Profile> profiles; private final NavigableMap<String, Profile> profilesByRoute;
    private final String artifactSha256;

    public record Profile(
            String routeId,
            VehicleTurnProfileLimits limits,
            VehicleTurnProfileReceipt receipt,
            List<VehicleTurnDescriptor> turns,
            String rootSha256
    ) {
        /**
         * The compact constructor reassigns turns, so the record stores the checked immutable copy
         * rather than the caller's list.
         */
        public Profile {
            requireRouteId(routeId);
            limits = Objects.requireNonNull(limits, "limits");
            receipt = Objects.requireNonNull(receipt, "receipt");
            turns = Objects.requireNonNull(turns, "turns");
            requireRoot(rootSha256, "profile");
            // The turn count must fit both the fixed cap of 4096 and this profile's maxTurns.
            if (turns.size() > 4096 || turns.size() > limits.maxTurns())
                throw new IllegalArgumentException("VEHICLE_TURN_SIDECAR_TURN_COUNT_LIMIT");
            ArrayList<VehicleTurnDescriptor> retained = new ArrayList<>(turns.size());
            VehicleTurnDescriptor previous = null; long sweepCells = 0L;
            for (VehicleTurnDescriptor sourceTurn : turns) {
                VehicleTurnDescriptor turn = Objects.requireNonNull(sourceTurn, "turn");
                // Each turn must name this route, have a centre ordinal below stationsSubmitted
                // and sort strictly after the one before it. For example, with stationsSubmitted
                // 10, ordinal 10 fails and ordinal 9 passes; equal turns fail the compareTo test.
                if (!routeId.equals(turn.routeId())
                        || turn.centerOrdinal() >= receipt.stationsSubmitted()
                        || previous != null && previous.compareTo(turn) >= 0)
                    throw new IllegalArgumentException("NON_CANONICAL_VEHICLE_TURN_SIDECAR_TURNS");
                // addExact throws ArithmeticException if the long total overflows.
                sweepCells = Math.addExact(sweepCells, turn.sweepCellCount()); retained.add(turn); previous = turn;
            }
            turns = List.copyOf(retained);
            // The index is hashed from the copy, in the order that was just checked.
            String index = turnIndexRoot(turns);
            // Planned and verified turn counts must both equal the number of turns kept, the sweep
            // total must match the sum, and every receipt counter must fit this profile's limits.
            if (receipt.outcome() != VehicleTurnProfileFailure.NONE
                    || receipt.turnsPlanned() != turns.size() || receipt.turnsVerified() != turns.size()
                    || receipt.sweepCellsVerified() != sweepCells || receipt.turnsVerified() > limits.maxTurns()
                    || receipt.sweepCellsVerified() > limits.maxSweepCells()
                    || receipt.sourceLookups() > limits.maxSourceLookups()
                    || receipt.workUnits() > limits.maxWorkUnits()
                    || !receipt.limitsRootSha256().equals(limits.rootSha256())
                    || !receipt.turnIndexRootSha256().equals(index))
                throw new IllegalArgumentException("VEHICLE_TURN_SIDECAR_PROFILE_RECEIPT_MISMATCH");
            // The route id goes into this root directly, because the turn index built below hashes
            // only turn roots.
            String expected = new CanonicalSha256("dtc-road-network:verified-vehicle-turn-profile:v1")
                    .put(routeId).put(receipt.surfacePlanRootSha256()).put(receipt.physicalPlanRootSha256())
                    .put(receipt.policyRootSha256()).put(limits.rootSha256()).put(index)
                    .put(receipt.rootSha256()).put(false).finish();
            if (!expected.equals(rootSha256)) throw new IllegalArgumentException("VEHICLE_TURN_SIDECAR_PROFILE_ROOT_MISMATCH");
        }
        /**
         * Hashes the turn count, then each turn root in order. A profile with no turns hashes only
         * the count 0.
         */
        private static String turnIndexRoot(List<VehicleTurnDescriptor> turns) {
            CanonicalSha256 sha = new CanonicalSha256("dtc-road-network:vehicle-turn-index:v1").put(turns.size());
            for (VehicleTurnDescriptor turn : turns) sha.put(turn.rootSha256()); return sha.finish();
        }
        public boolean sourceAuthenticated() { return false; }
        public boolean persistenceAuthorized() { return false; }
        public boolean materializationAuthorized() { return false; }
    }

    /**
     * The caller must pass profiles already sorted by route id, because they are rejected, not
     * sorted, when out of order.
     */
    DecodedVehicleTurnProfileSet(String setRootSha256, VehicleGeometryPolicy policy,
            VehicleTurnProfileSetLimits limits, VehicleTurnProfileSetReceipt receipt,
            List<Profile> profiles, String artifactSha256) {
        this.setRootSha256 = requireRoot(setRootSha256, "set"); this.policy = Objects.requireNonNull(policy, "policy");
        this.limits = Objects.requireNonNull(limits, "limits"); this.receipt = Objects.requireNonNull(receipt, "receipt");
        this.artifactSha256 = requireRoot(artifactSha256, "artifact"); Objects.requireNonNull(profiles, "profiles");
        if (profiles.size() > 262144 || profiles.size() > limits.maxRoutes())
            throw new IllegalArgumentException("VEHICLE_TURN_SIDECAR_PROFILE_COUNT_LIMIT");
        ArrayList<Profile> retained = new ArrayList<>(profiles.size()); TreeMap<String, Profile> byRoute = new TreeMap<>();
        Profile previous = null; long turns = 0L; long sweepCells = 0L; long sourceLookups = 0L; long workUnits = 0L;
        for (Profile sourceProfile : profiles) {
            Profile profile = Objects.requireNonNull(sourceProfile, "profile");
            // Short-circuit evaluation fills the map here only after the ordering test passes, so
            // a repeated id fails on the comparison of 0.
            if (previous != null && previous.routeId().compareTo(profile.routeId()) >= 0
                    || byRoute.putIfAbsent(profile.routeId(), profile) != null)
                throw new IllegalArgumentException("NON_CANONICAL_VEHICLE_TURN_SIDECAR_PROFILES");
            // Every profile must come from the same surface and physical plans as the set receipt
            // and carry the set policy root.
            if (!profile.receipt().surfacePlanRootSha256().equals(receipt.surfacePlanRootSha256())
                    || !profile.receipt().physicalPlanRootSha256().equals(receipt.physicalPlanRootSha256())
                    || !profile.receipt().policyRootSha256().equals(policy.rootSha256()))
                throw new IllegalArgumentException("VEHICLE_TURN_SIDECAR_PROFILE_BINDING_MISMATCH");
            // Every turn radius must equal the policy's minimum turn radius exactly; a larger
            // radius is rejected as well.
            for (VehicleTurnDescriptor turn : profile.turns())
                if (turn.radiusBlocks() != policy.envelope().minimumTurnRadiusBlocks())
                    throw new IllegalArgumentException("VEHICLE_TURN_SIDECAR_POLICY_BINDING_MISMATCH");
            // Turns are counted from the list size, which each Profile has already matched to its
            // own turnsVerified.
            turns = Math.addExact(turns, profile.turns().size()); sweepCells = Math.addExact(sweepCells, profile.receipt().sweepCellsVerified());
            sourceLookups = Math.addExact(sourceLookups, profile.receipt().sourceLookups());
            workUnits = Math.addExact(workUnits, profile.receipt().workUnits());
            retained.add(profile); previous = profile;
        }
        // byRoute is local, so after wrapping, the map cannot be changed through any other
        // reference.
        this.profiles = List.copyOf(retained); this.profilesByRoute = Collections.unmodifiableNavigableMap(byRoute);
        String index = profileIndexRoot(this.profiles);
        // Set receipt totals must equal the per-profile sums and fit the set limits, and the
        // policy, limits and profile index roots must match the values computed here.
        if (receipt.outcome() != VehicleTurnProfileSetFailure.NONE
                || receipt.routeFailure() != VehicleTurnProfileFailure.NONE
                || receipt.routesSubmitted() != this.profiles.size() || receipt.routesExamined() != this.profiles.size()
                || receipt.profilesCompiled() != this.profiles.size() || receipt.turnsVerified() != turns
                || receipt.sweepCellsVerified() != sweepCells || receipt.sourceLookups() != sourceLookups
                || receipt.childWorkUnits() != workUnits || receipt.turnsVerified() > limits.maxTurns()
                || receipt.sweepCellsVerified() > limits.maxSweepCells()
                || receipt.sourceLookups() > limits.maxSourceLookups()
                || receipt.workUnits() > limits.maxWorkUnits()
                || !receipt.policyRootSha256().equals(policy.rootSha256())
                || !receipt.limitsRootSha256().equals(limits.rootSha256())
                || !receipt.profileIndexRootSha256().equals(index))
            throw new IllegalArgumentException("VEHICLE_TURN_SIDECAR_SET_RECEIPT_MISMATCH");
        // The set root covers the receipt's corridor set root, the limits, the profile index and
        // the receipt root, in that order.
        String expectedRoot = new CanonicalSha256("dtc-road-network:verified-vehicle-turn-profile-set:v1")
                .put(receipt.corridorSetRootSha256()).put(limits.rootSha256()).put(index)
                .put(receipt.rootSha256()).put(false).finish();
        if (!expectedRoot.equals(this.setRootSha256))
            throw new IllegalArgumentException("VEHICLE_TURN_SIDECAR_SET_ROOT_MISMATCH");
    }

    /**
     * Hashes the profile count, then each route id with its profile root in list order.
     */
    private static String profileIndexRoot(List<Profile> profiles) {
        CanonicalSha256 sha = new CanonicalSha256("dtc-road-network:vehicle-turn-profile-index:v1")
                .put(profiles.size());
        for (Profile profile : profiles) sha.put(profile.routeId()).put(profile.rootSha256());
        return sha.finish();
    }
    public int formatVersion() { return 1; }
    public String setRootSha256() { return setRootSha256; } public VehicleGeometryPolicy policy() { return policy; }
    public VehicleTurnProfileSetLimits limits() { return limits; }
    public VehicleTurnProfileSetReceipt receipt() { return receipt; }
    public int profileCount() { return profiles.size(); } public List<Profile> profiles() { return profiles; }
    /**
     * A null route id throws NullPointerException, and an unknown one gives an empty Optional.
     */
    public Optional<Profile> profile(String routeId) { return Optional.ofNullable(profilesByRoute.get(Objects.requireNonNull(routeId, "routeId"))); }
    public String artifactSha256() { return artifactSha256; }
    /**
     * Matching compares the root, receipt, policy and limits; the artifact hash is not compared.
     */
    public boolean matches(VerifiedVehicleTurnProfileSet verified) {
        Objects.requireNonNull(verified, "set"); return setRootSha256.equals(verified.rootSha256())
                && receipt.equals(verified.receipt()) && policy.equals(verified.sourcePolicy())
                && limits.equals(verified.sourceLimits());
    }
    public boolean sourcePlanBound() { return true; } public boolean sourceAuthenticated() { return false; }
    public boolean runtimeShapeAuthenticated() { return false; }
    public boolean persistenceAuthorized() { return false; } public boolean materializationAuthorized() { return false; }
    /**
     * Unlike the driveability set, this version does not turn spaces into underscores; the labels
     * passed here ("set", "artifact", "profile") contain none.
     */
    private static String requireRoot(String value, String label) {
        if (!CanonicalSha256.isSha256(value))
            throw new IllegalArgumentException("INVALID_VEHICLE_TURN_SIDECAR_" + label.toUpperCase(Locale.ROOT) + "_ROOT");
        return value;
    }
    /**
     * Route ids must be 1 to 160 characters drawn from lowercase letters, digits and ._:/- only.
     */
    private static void requireRouteId(String value) {
        if (value == null || value.isEmpty() || value.length() > 160
                || !value.matches("[a-z0-9._:/-]+")) throw new IllegalArgumentException("INVALID_VEHICLE_TURN_SIDECAR_ROUTE_ID");
    }
}

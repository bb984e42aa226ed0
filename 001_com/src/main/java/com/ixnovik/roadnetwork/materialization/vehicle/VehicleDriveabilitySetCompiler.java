/*
 * Checks a whole committed corridor set against its turn-profile set and issues a proof set only
 * if every route passes. A first pass charges one preflight work unit per route, confirms that
 * each route has a turn profile and sums planned stations and claims against the set limits. A
 * second pass runs the per-route verifier with whatever work budget remains and folds each child
 * receipt into one shared MutableReceipt. After all routes pass, the source roots are captured
 * again and compared with the first capture. Only then are the ordered child proofs hashed into an
 * index root and issued; every early exit goes through reject, which freezes the same receipt.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Verifies a complete committed vehicle-corridor set as an all-or-nothing unit.
 *
 * <p>Every route's turn profile must be present. Each corridor's complete local
 * driveability proof runs inside one aggregate route, station, claim and work
 * budget. Any upstream root change during proof construction discards every
 * partial child proof before a successful result can escape.</p>
 */
public final class VehicleDriveabilitySetCompiler {
    /**
     * The private constructor means only code inside this compiler can create the token that
     * VerifiedVehicleDriveabilitySet.issue receives, and ISSUE_PROOF is the only instance made
     * here.
     */
    static final class SetIssueProof implements VerifiedVehicleDriveabilitySet.IssueProof { private SetIssueProof() { } }
    private static final SetIssueProof ISSUE_PROOF = new SetIssueProof();
    private final VehicleDriveabilityVerifier verifier = new VehicleDriveabilityVerifier();

    public VehicleDriveabilitySetResult verify(
        VerifiedVehicleCorridorSet corridorSet,
        VerifiedVehicleTurnProfileSet turnProfileSet
    ) {
        // Uses VehicleDriveabilitySetLimits.defaults() as the route, station, claim and work
        // bounds.
        return verify(corridorSet, turnProfileSet, VehicleDriveabilitySetLimits.defaults());
    }

    public VehicleDriveabilitySetResult verify(
        VerifiedVehicleCorridorSet corridorSet,
        VerifiedVehicleTurnProfileSet turnProfileSet,
        VehicleDriveabilitySetLimits limits
    ) {
        Objects.requireNonNull(corridorSet, "corridorSet");
        Objects.requireNonNull(turnProfileSet, "turnProfileSet");
        Objects.requireNonNull(limits, "limits");
        List<CompiledVehicleCorridor> corridors = corridorSet.corridors();
        // Built before any check, so every reject path, including the first one, can freeze a
        // receipt bound to the same input and limits roots.
        MutableReceipt receipt = new MutableReceipt(corridors.size(), corridorSet, turnProfileSet, limits);
        // Captured before any verification so that the recapture after the last route covers the
        // whole run.
        RootState initial = RootState.capture(corridorSet, turnProfileSet);
        if (!turnProfileSet.issuedFor(corridorSet)) {
            return reject(VehicleDriveabilitySetFailure.TURN_PROFILE_SET_BINDING_MISMATCH,
                VehicleDriveabilityFailure.NONE, "turn-profile set was not issued for the corridor set", receipt);
        }
        // Checked before any per-route work, so this rejection leaves routesExamined and every
        // work counter at zero.
        if (corridors.size() > limits.maxRoutes()) {
            return reject(VehicleDriveabilitySetFailure.ROUTE_BUDGET_EXCEEDED, VehicleDriveabilityFailure.NONE,
                "vehicle route count exceeds driveability set bound", receipt);
        }
        try {
            for (CompiledVehicleCorridor corridor : corridors) {
                // Throws BudgetAbort, caught below, once spent work already reaches the maximum;
                // for example, with maxWorkUnits 3 and five routes, the fourth call sees 3 >= 3
                // and aborts.
                receipt.preflightWork(limits);
                receipt.routesExamined++;
                // A missing profile rejects with the route id as the detail, before any child
                // proof runs.
                if (turnProfileSet.profile(corridor.routeId()).isEmpty()) {
                    return reject(VehicleDriveabilitySetFailure.TURN_PROFILE_SET_BINDING_MISMATCH,
                        VehicleDriveabilityFailure.NONE, corridor.routeId(), receipt);
                }
                int stations = corridor.corridor().stationCount();
                int claims = corridor.corridor().claimCount();
                // Sums are widened to long before the limit test, and the int fields are updated
                // only after both tests pass; for example, 90 planned stations plus a 20-station
                // corridor gives 110, which rejects against a limit of 100.
                long nextStations = Math.addExact((long) receipt.stationsPlanned, stations);
                long nextClaims = Math.addExact((long) receipt.claimsPlanned, claims);
                if (nextStations > limits.maxStations()) {
                    return reject(VehicleDriveabilitySetFailure.STATION_BUDGET_EXCEEDED, VehicleDriveabilityFailure.NONE,
                        corridor.routeId(), receipt);
                }
                if (nextClaims > limits.maxClaims()) {
                    return reject(VehicleDriveabilitySetFailure.CLAIM_BUDGET_EXCEEDED, VehicleDriveabilityFailure.NONE,
                        corridor.routeId(), receipt);
                }
                // If a limit allows totals beyond the int range, toIntExact throws
                // ArithmeticException, and the catch below reports it as a work-budget failure.
                receipt.stationsPlanned = Math.toIntExact(nextStations);
                receipt.claimsPlanned = Math.toIntExact(nextClaims);
            }
            // Proofs are appended in corridor order, and that order fixes the index root computed
            // after the loop.
            List<VerifiedVehicleDriveabilityProof> proofs = new ArrayList<>(corridors.size());
            for (CompiledVehicleCorridor corridor : corridors) {
                // Remaining budget is the set maximum minus preflight work and all completed child
                // work; for example, a max of 1000 with 4 preflight units and a first child that
                // used 600 leaves 396 for the second route.
                long childBudget = limits.maxWorkUnits() - receipt.workUnits();
                if (childBudget < 1) {
                    return reject(VehicleDriveabilitySetFailure.WORK_BUDGET_EXCEEDED,
                        VehicleDriveabilityFailure.NONE, corridor.routeId(), receipt);
                }
                // Each child is bounded to exactly its own corridor's station and claim counts,
                // and its work is capped at 16,000,000 even when more set budget remains.
                VehicleDriveabilityLimits routeLimits = new VehicleDriveabilityLimits(
                    corridor.corridor().stationCount(), corridor.corridor().claimCount(), Math.min(childBudget,
                    16_000_000L));
                VerifiedVehicleTurnProfile profile = turnProfileSet.profile(corridor.routeId())
                    .orElseThrow(); // Presence was checked in the preflight pass.
                VehicleDriveabilityResult result = verifier.verify(corridor, profile,
                    corridorSet.sourcePolicy(), routeLimits);
                // The child receipt is folded in before the accepted test, so a rejected route's
                // work and counters still appear in the frozen receipt.
                receipt.addChild(result.receipt());
                if (!result.accepted()) {
                    // A child that ran out of work is reported as a set-level work-budget failure,
                    // and every other route failure becomes ROUTE_VERIFICATION_REJECTED; in both
                    // cases the route's own failure is kept alongside.
                    VehicleDriveabilitySetFailure failure = result.failure() == VehicleDriveabilityFailure.WORK_BUDGET_EXCEEDED
                        ? VehicleDriveabilitySetFailure.WORK_BUDGET_EXCEEDED
                        : VehicleDriveabilitySetFailure.ROUTE_VERIFICATION_REJECTED;
                    return reject(failure, result.failure(), boundedDetail(corridor.routeId(), result.detail()), receipt);
                }
                // Relies on an accepted child result carrying a proof.
                proofs.add(result.proof().orElseThrow());
                receipt.proofsVerified++;
            }
            // The recapture compares corridor-set root and count, turn-profile-set root and count,
            // and policy root; any difference discards all collected proofs.
            if (!initial.matches(corridorSet, turnProfileSet)) {
                return reject(VehicleDriveabilitySetFailure.UNSTABLE_INPUT, VehicleDriveabilityFailure.NONE,
                    "vehicle proof source roots changed during verification", receipt);
            }
            String proofIndexRoot = VerifiedVehicleDriveabilitySet.proofIndexRoot(proofs);
            // Frozen with outcome NONE; the receipt constructor then requires every route to be
            // examined and proved and planned counts to equal examined counts.
            VehicleDriveabilitySetReceipt accepted = receipt.freeze(VehicleDriveabilitySetFailure.NONE,
                VehicleDriveabilityFailure.NONE, proofIndexRoot);
            VerifiedVehicleDriveabilitySet proofSet = VerifiedVehicleDriveabilitySet.issue(ISSUE_PROOF,
                corridorSet, turnProfileSet, limits, proofs, accepted);
            return new VehicleDriveabilitySetResult(Optional.of(proofSet), VehicleDriveabilitySetFailure.NONE,
                "verified", accepted);
        } catch (BudgetAbort aborted) {
            return reject(aborted.failure, VehicleDriveabilityFailure.NONE, aborted.getMessage(), receipt);
        } catch (ArithmeticException contradiction) {
            return reject(VehicleDriveabilitySetFailure.WORK_BUDGET_EXCEEDED, VehicleDriveabilityFailure.NONE,
                "vehicle driveability set arithmetic overflow", receipt);
        }
    }

    /**
     * Builds "routeId:detail", or just the route id when the detail is empty, then cuts it to 512
     * characters to fit the result's detail limit; for example, route "r7" with detail "gap" gives
     * "r7:gap".
     */
    private static String boundedDetail(String routeId, String routeDetail) {
        String value = routeDetail.isEmpty() ? routeId : routeId + ":" + routeDetail;
        return value.length() <= 512 ? value : value.substring(0, 512);
    }

    /**
     * Rejections still need a well-formed index root, so this hashes the input roots, both failure
     * names and the progress counters; different failure points therefore give different receipts.
     * A null detail becomes "".
     */
    private static VehicleDriveabilitySetResult reject(
        VehicleDriveabilitySetFailure failure,
        VehicleDriveabilityFailure routeFailure,
        String detail,
        MutableReceipt receipt
    ) {
        VehicleDriveabilitySetReceipt rejected = receipt.freeze(failure, routeFailure,
            new CanonicalSha256("dtc-road-network:unissued-vehicle-driveability-index:v1")
                .put(receipt.corridorSetRoot).put(receipt.turnProfileSetRoot).put(receipt.policyRoot)
                .put(receipt.limitsRoot).put(failure.name()).put(routeFailure.name())
                .put(receipt.proofsVerified).put(receipt.stationsExamined).put(receipt.claimsExamined)
                .put(receipt.workUnits()).finish());
        return new VehicleDriveabilitySetResult(Optional.empty(), failure, Objects.requireNonNullElse(detail, ""),
            rejected);
    }

    /**
     * The record's generated equals compares all five components, which is what matches relies on.
     */
    private record RootState(String corridorSetRoot, int corridors, String turnProfileSetRoot, int profiles, String policyRoot) {
        private static RootState capture(VerifiedVehicleCorridorSet corridorSet, VerifiedVehicleTurnProfileSet turnProfileSet) {
            return new RootState(corridorSet.rootSha256(), corridorSet.corridorCount(), turnProfileSet.rootSha256(),
                turnProfileSet.profileCount(), corridorSet.sourcePolicy().rootSha256());
        }

        private boolean matches(VerifiedVehicleCorridorSet corridorSet, VerifiedVehicleTurnProfileSet turnProfileSet) {
            return equals(capture(corridorSet, turnProfileSet));
        }
    }

    /**
     * Shared by both passes and by reject. Roots are fixed at construction, planned counts change
     * only in the preflight pass, and examined counts come only from child receipts.
     */
    private static final class MutableReceipt {
        private final int routesSubmitted;
        private final String corridorSetRoot;
        private final String turnProfileSetRoot;
        private final String policyRoot;
        private final String limitsRoot;
        private int routesExamined;
        private int proofsVerified;
        private int stationsPlanned;
        private int stationsExamined;
        private int claimsPlanned;
        private int claimsExamined;
        private int transitionsExamined;
        private int expectedSlotsExamined;
        private int halfStepsExamined;
        private long preflightWork;
        private long childWork;

        private MutableReceipt(
            int submitted,
            VerifiedVehicleCorridorSet corridorSet,
            VerifiedVehicleTurnProfileSet turnProfileSet,
            VehicleDriveabilitySetLimits limits
        ) {
            routesSubmitted = submitted;
            corridorSetRoot = corridorSet.rootSha256();
            turnProfileSetRoot = turnProfileSet.rootSha256();
            policyRoot = corridorSet.sourcePolicy().rootSha256();
            limitsRoot = limits.rootSha256();
        }

        /**
         * The test runs before the charge, so the total can reach maxWorkUnits but a further
         * preflight unit is never added beyond it.
         */
        private void preflightWork(VehicleDriveabilitySetLimits limits) {
            if (workUnits() >= limits.maxWorkUnits()) {
                throw new BudgetAbort(VehicleDriveabilitySetFailure.WORK_BUDGET_EXCEEDED,
                    "vehicle driveability set preflight work");
            }
            preflightWork += 1;
        }

        /**
         * Every sum uses addExact, so overflow raises ArithmeticException instead of wrapping into
         * a counter the receipt would accept.
         */
        private void addChild(VehicleDriveabilityReceipt receipt) {
            stationsExamined = Math.addExact(stationsExamined, receipt.stationsExamined());
            claimsExamined = Math.addExact(claimsExamined, receipt.claimsExamined());
            transitionsExamined = Math.addExact(transitionsExamined, receipt.transitionsExamined());
            expectedSlotsExamined = Math.addExact(expectedSlotsExamined, receipt.expectedSlotsExamined());
            halfStepsExamined = Math.addExact(halfStepsExamined, receipt.halfStepsExamined());
            childWork = Math.addExact(childWork, receipt.workUnits());
        }

        private long workUnits() { return Math.addExact(preflightWork, childWork); }

        /**
         * The receipt constructor validates the frozen counters, so an inconsistent state fails
         * here with IllegalArgumentException.
         */
        private VehicleDriveabilitySetReceipt freeze(
            VehicleDriveabilitySetFailure outcome,
            VehicleDriveabilityFailure routeFailure,
            String proofIndexRoot
        ) {
            return new VehicleDriveabilitySetReceipt(routesSubmitted, routesExamined, proofsVerified,
                stationsPlanned, stationsExamined, claimsPlanned, claimsExamined, transitionsExamined,
                expectedSlotsExamined, halfStepsExamined, preflightWork, childWork, workUnits(), outcome,
                routeFailure, corridorSetRoot, turnProfileSetRoot, policyRoot, limitsRoot, proofIndexRoot);
        }
    }

    /**
     * The super call disables suppression and stack-trace capture, since this exception only
     * carries a failure code from preflightWork to the catch in verify.
     */
    private static final class BudgetAbort extends RuntimeException {
        private final VehicleDriveabilitySetFailure failure;
        private BudgetAbort(VehicleDriveabilitySetFailure failure, String message) {
            super(message, null, false, false);
            this.failure = Objects.requireNonNull(failure, "failure");
        }
    }
}

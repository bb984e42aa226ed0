/*
 * Compiles one turn profile per corridor of a verified corridor set by running a per-route
 * compiler in order, with one running receipt that tracks the set's turn, sweep-cell, lookup and
 * work budgets. Each route receives what remains of the set budgets, capped by fixed per-route
 * ceilings, and its receipt is added to the totals before the next route starts. A route
 * rejection, budget abort or arithmetic overflow stops the loop and returns an empty result whose
 * receipt carries a hash of the partial counts in place of an index root. Once all routes succeed,
 * the input roots captured at the start must still match before the set is issued with a private
 * proof token.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.materialization.CompiledRouteSurfacePlan;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructurePlan;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Plans one independent turn profile for every verified corridor route and
 * emits a root-bound all-route verifier handle.
 */
public final class VehicleTurnProfileSetCompiler {
    /**
     * A single per-route compiler instance, reused for every route and every call.
     */
    private final VehicleTurnProfileCompiler routeCompiler = new VehicleTurnProfileCompiler();

    public VehicleTurnProfileSetResult compile(VerifiedVehicleCorridorSet corridorSet) {
        return compile(corridorSet, VehicleTurnProfileSetLimits.defaults());
    }

    public VehicleTurnProfileSetResult compile(
            VerifiedVehicleCorridorSet corridorSet,
            VehicleTurnProfileSetLimits limits) {
        Objects.requireNonNull(corridorSet, "corridorSet");
        Objects.requireNonNull(limits, "limits");
        List<CompiledVehicleCorridor> corridors = corridorSet.corridors();
        // The input roots are captured in the receipt at the start, so both success and rejection
        // receipts name the inputs as they were before any route ran.
        MutableReceipt receipt = new MutableReceipt(corridors.size(), corridorSet, limits);
        // A snapshot compared again after the loop, to detect the corridor set or its plans
        // changing while routes compile.
        RootState initialState = RootState.capture(corridorSet);
        // Checked before any work is charged, so an oversized set is rejected with zero routes
        // examined and zero work units.
        if (corridors.size() > limits.maxRoutes()) {
            return reject(VehicleTurnProfileSetFailure.ROUTE_BUDGET_EXCEEDED,
                    VehicleTurnProfileFailure.NONE,
                    "vehicle route count exceeds turn-profile set bound", receipt);
        }
        try {
            ArrayList<VerifiedVehicleTurnProfile> profiles = new ArrayList<>(corridors.size());
            for (CompiledVehicleCorridor corridor : corridors) {
                // Charges one preflight unit per route, or throws BudgetAbort if the total work
                // has already reached maxWorkUnits.
                receipt.preflightWork(limits);
                receipt.routesExamined++;
                // Measured after the preflight charge. Example: with maxWorkUnits 100 and 99 units
                // used, the preflight passes and raises the total to 100, remainingWork becomes 0,
                // and the set is rejected with the route id as the detail.
                long remainingWork = limits.maxWorkUnits() - receipt.workUnits();
                if (remainingWork < 1L) {
                    return reject(VehicleTurnProfileSetFailure.WORK_BUDGET_EXCEEDED,
                            VehicleTurnProfileFailure.NONE, corridor.routeId(), receipt);
                }
                // Each route gets what is left of the set budgets, capped per route.
                VehicleTurnProfileLimits routeLimits = new VehicleTurnProfileLimits(
                        Math.min(limits.maxTurns() - receipt.turnsVerified, 4096),
                        Math.min(limits.maxSweepCells() - receipt.sweepCellsVerified,
                                1000000),
                        Math.min(limits.maxSourceLookups() - receipt.sourceLookups,
                                12000000L),
                        Math.min(remainingWork, 16000000L));
                // Every route uses the same surface plan, physical plan and policy from the
                // corridor set; only the route id and the limits differ.
                VehicleTurnProfileResult result = routeCompiler.compile(
                        corridor.routeId(), corridorSet.sourceSurfacePlan(),
                        corridorSet.sourcePhysicalPlan(), corridorSet.sourcePolicy(), routeLimits);
                // The child's spending is added before the accept check, so a rejected route's
                // turns, cells, lookups and work still appear in the failure receipt.
                receipt.addChild(result.receipt());
                if (!result.accepted()) {
                    // A budget failure keeps its category through mappedFailure; the route's own
                    // failure code is also passed through as routeFailure.
                    return reject(mappedFailure(result.failure()), result.failure(),
                            corridor.routeId() + ":" + result.detail(), receipt);
                }
                // An accepted result is expected to carry a profile; orElseThrow would otherwise
                // throw NoSuchElementException, which this method does not catch.
                profiles.add(result.profile().orElseThrow());
                receipt.profilesCompiled++;
            }
            // Any difference in roots, counts or write totals since the start rejects the whole
            // set, even when every route succeeded.
            if (!initialState.matches(corridorSet)) {
                return reject(VehicleTurnProfileSetFailure.UNSTABLE_INPUT,
                        VehicleTurnProfileFailure.NONE,
                        "corridor set roots changed during turn coverage", receipt);
            }
            String indexRoot = VerifiedVehicleTurnProfileSet.profileIndexRoot(profiles);
            VehicleTurnProfileSetReceipt committed = receipt.freeze(
                    VehicleTurnProfileSetFailure.NONE, VehicleTurnProfileFailure.NONE, indexRoot);
            // ISSUE_PROOF can only be created inside this class, so this compiler controls calls
            // to issue that need it.
            VerifiedVehicleTurnProfileSet profileSet = VerifiedVehicleTurnProfileSet.issue(
                    ISSUE_PROOF, corridorSet, limits, profiles, committed);
            return new VehicleTurnProfileSetResult(
                    Optional.of(profileSet), VehicleTurnProfileSetFailure.NONE, "verified", committed);
        } catch (BudgetAbort abort) {
            return reject(abort.failure, VehicleTurnProfileFailure.NONE,
                    abort.getMessage(), receipt);
        } catch (ArithmeticException exception) {
            return reject(VehicleTurnProfileSetFailure.WORK_BUDGET_EXCEEDED,
                    VehicleTurnProfileFailure.NONE,
                    "vehicle turn profile set arithmetic overflow", receipt);
        }
    }

    /**
     * The four budget failures map one to one; every other route failure, NONE included, becomes
     * ROUTE_PROFILE_REJECTED.
     */
    private static VehicleTurnProfileSetFailure mappedFailure(
            VehicleTurnProfileFailure failure) {
        return switch (failure) {
            case TURN_BUDGET_EXCEEDED -> VehicleTurnProfileSetFailure.TURN_BUDGET_EXCEEDED;
            case SWEEP_CELL_BUDGET_EXCEEDED -> VehicleTurnProfileSetFailure.SWEEP_CELL_BUDGET_EXCEEDED;
            case SOURCE_LOOKUP_BUDGET_EXCEEDED ->
                    VehicleTurnProfileSetFailure.SOURCE_LOOKUP_BUDGET_EXCEEDED;
            case WORK_BUDGET_EXCEEDED -> VehicleTurnProfileSetFailure.WORK_BUDGET_EXCEEDED;
            default -> VehicleTurnProfileSetFailure.ROUTE_PROFILE_REJECTED;
        };
    }

    private static VehicleTurnProfileSetResult reject(
            VehicleTurnProfileSetFailure failure,
            VehicleTurnProfileFailure routeFailure,
            String detail,
            MutableReceipt receipt) {
        // No profile index exists here, so a hash of the input roots, both failure names and all
        // counters stands in for it. Two rejections that stop at different progress therefore get
        // different roots.
        VehicleTurnProfileSetReceipt receiptOnly = receipt.freeze(
                failure, routeFailure,
                new CanonicalSha256("dtc-road-network:unissued-vehicle-turn-profile-index:v1")
                        .put(receipt.corridorSetRoot).put(receipt.surfaceRoot)
                        .put(receipt.physicalRoot).put(receipt.policyRoot)
                        .put(receipt.limitsRoot).put(failure.name())
                        .put(routeFailure.name()).put(receipt.profilesCompiled)
                        .put(receipt.turnsVerified).put(receipt.sweepCellsVerified)
                        .put(receipt.sourceLookups).put(receipt.workUnits()).finish());
        // A null detail is stored as an empty string.
        return new VehicleTurnProfileSetResult(
                Optional.empty(), failure, Objects.requireNonNullElse(detail, ""), receiptOnly);
    }

    /**
     * A private constructor keeps this proof token creatable only within this compiler.
     */
    static final class SetIssueProof implements VerifiedVehicleTurnProfileSet.IssueProof {
        private SetIssueProof() {
        }
    }

    private static final SetIssueProof ISSUE_PROOF = new SetIssueProof();

    /**
     * Record equality compares all seven components, so a change in either plan's write count is
     * detected even when its root string stays the same.
     */
    private record RootState(String setRoot, int corridors, String surfaceRoot,
            int surfaceWrites, String physicalRoot, int physicalWrites,
            String policyRoot) {
        private static RootState capture(VerifiedVehicleCorridorSet set) {
            CompiledRouteSurfacePlan surface = set.sourceSurfacePlan();
            PhysicalStructurePlan physical = set.sourcePhysicalPlan();
            return new RootState(set.rootSha256(), set.corridorCount(),
                    surface.rootSha256(), surface.totalWrites(), physical.rootSha256(),
                    physical.totalWrites(), set.sourcePolicy().rootSha256());
        }

        private boolean matches(VerifiedVehicleCorridorSet set) {
            return equals(capture(set));
        }
    }

    /**
     * Thrown without a stack trace or suppression, as a cheap way out of the route loop; it
     * carries the set failure to report.
     */
    private static final class BudgetAbort extends RuntimeException {
        private final VehicleTurnProfileSetFailure failure;
        private BudgetAbort(VehicleTurnProfileSetFailure failure, String detail) {
            super(detail, null, false, false);
            this.failure = Objects.requireNonNull(failure, "failure");
        }
    }

    /**
     * Running totals for one compile call; the root fields are fixed at construction, while the
     * counters grow as routes run.
     */
    private static final class MutableReceipt {
        private final int routesSubmitted;
        private final String corridorSetRoot;
        private final String surfaceRoot;
        private final String physicalRoot;
        private final String policyRoot;
        private final String limitsRoot;
        private int routesExamined;
        private int profilesCompiled;
        private int turnsVerified;
        private int sweepCellsVerified;
        private long sourceLookups;
        /**
         * One unit per route started, kept apart from childWork, the summed work reported by the
         * route receipts.
         */
        private long preflightWork;
        private long childWork;

        private MutableReceipt(
                int routesSubmitted,
                VerifiedVehicleCorridorSet set,
                VehicleTurnProfileSetLimits limits) {
            this.routesSubmitted = routesSubmitted;
            this.corridorSetRoot = set.rootSha256();
            this.surfaceRoot = set.sourceSurfacePlan().rootSha256();
            this.physicalRoot = set.sourcePhysicalPlan().rootSha256();
            this.policyRoot = set.sourcePolicy().rootSha256();
            this.limitsRoot = limits.rootSha256();
        }

        private void preflightWork(VehicleTurnProfileSetLimits limits) {
            if (workUnits() >= limits.maxWorkUnits()) {
                throw new BudgetAbort(VehicleTurnProfileSetFailure.WORK_BUDGET_EXCEEDED,
                        "vehicle turn profile set preflight work");
            }
            preflightWork += 1L;
        }

        private void addChild(VehicleTurnProfileReceipt child) {
            turnsVerified = Math.addExact(turnsVerified, child.turnsVerified());
            sweepCellsVerified = Math.addExact(sweepCellsVerified, child.sweepCellsVerified());
            sourceLookups = Math.addExact(sourceLookups, child.sourceLookups());
            childWork = Math.addExact(childWork, child.workUnits());
        }

        /**
         * Total work is preflight plus child work, and it throws ArithmeticException on overflow.
         */
        private long workUnits() {
            return Math.addExact(preflightWork, childWork);
        }

        /**
         * Snapshots the counters into an immutable receipt; success passes the real index root,
         * and reject passes its hash of the partial counters.
         */
        private VehicleTurnProfileSetReceipt freeze(
                VehicleTurnProfileSetFailure failure,
                VehicleTurnProfileFailure routeFailure,
                String indexRoot) {
            return new VehicleTurnProfileSetReceipt(
                    routesSubmitted, routesExamined, profilesCompiled, turnsVerified,
                    sweepCellsVerified, sourceLookups, preflightWork, childWork,
                    workUnits(), failure, routeFailure, corridorSetRoot, surfaceRoot,
                    physicalRoot, policyRoot, limitsRoot, indexRoot);
        }
    }
}

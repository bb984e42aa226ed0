/*
 * Turns the routes of an engineered road network into a verified set of vehicle corridors, checked
 * against a surface plan, a physical structure plan and an optional physical source. Every public
 * overload funnels into compileWithSource. It first checks that the input roots chain together and
 * that the route count is in bounds. A first pass then reserves station and claim budgets for each
 * non-trail route, and a second pass hands each reserved route to VehicleCorridorCompiler with
 * limits cut from what remains. One MutableReceipt accumulates counters across both passes and is
 * frozen into either the issued set or a rejection result.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.materialization.CompiledRouteSurfacePlan;
import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.planning.EngineeredRoadNetwork;
import com.ixnovik.roadnetwork.planning.EngineeredRoute;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructurePlan;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Compiles every vehicle-carrying engineered route into one bounded index. */
public final class VehicleCorridorSetCompiler {
    /**
     * The constructor is private, so instances can only be made inside this compiler; the single
     * ISSUE_PROOF instance is what gets passed to VerifiedVehicleCorridorSet.issue.
     */
    static final class SetIssueProof implements VerifiedVehicleCorridorSet.IssueProof {
        private SetIssueProof() {}
    }

    private static final SetIssueProof ISSUE_PROOF = new SetIssueProof();
    /**
     * One route compiler serves every route of every call on this instance.
     */
    private final VehicleCorridorCompiler routeCompiler = new VehicleCorridorCompiler();

    /**
     * Runs without a physical source and with the default set limits.
     */
    public VehicleCorridorSetResult compile(
            EngineeredRoadNetwork network,
            CompiledRouteSurfacePlan plan,
            PhysicalStructurePlan physicalPlan,
            VehicleGeometryPolicy policy) {
        return compileWithSource(network, plan, physicalPlan, Optional.empty(), policy,
                VehicleCorridorSetLimits.defaults());
    }

    /**
     * Null evidence throws rather than being treated as an absent source.
     */
    public VehicleCorridorSetResult compile(
            EngineeredRoadNetwork network,
            CompiledRouteSurfacePlan plan,
            PhysicalStructurePlan physicalPlan,
            VehicleCorridorPhysicalEvidence evidence,
            VehicleGeometryPolicy policy) {
        return compileWithSource(network, plan, physicalPlan,
                Optional.of(Objects.requireNonNull(evidence, "physicalEvidence")),
                policy, VehicleCorridorSetLimits.defaults());
    }

    public VehicleCorridorSetResult compile(
            EngineeredRoadNetwork network,
            CompiledRouteSurfacePlan plan,
            PhysicalStructurePlan physicalPlan,
            VehicleCorridorPhysicalDemandBinding binding,
            VehicleGeometryPolicy policy) {
        return compileWithSource(network, plan, physicalPlan,
                Optional.of(Objects.requireNonNull(binding, "physicalDemand")),
                policy, VehicleCorridorSetLimits.defaults());
    }

    /**
     * The identity map widens Optional<VehicleCorridorPhysicalEvidence> to the
     * Optional<VehicleCorridorPhysicalSource> that compileWithSource takes; an empty Optional
     * means no physical source.
     */
    public VehicleCorridorSetResult compile(
            EngineeredRoadNetwork network,
            CompiledRouteSurfacePlan plan,
            PhysicalStructurePlan physicalPlan,
            Optional<VehicleCorridorPhysicalEvidence> physicalEvidence,
            VehicleGeometryPolicy policy,
            VehicleCorridorSetLimits limits) {
        Objects.requireNonNull(physicalEvidence, "physicalEvidence");
        return compileWithSource(network, plan, physicalPlan,
                physicalEvidence.map(value -> value), policy, limits);
    }

    public VehicleCorridorSetResult compile(
            EngineeredRoadNetwork network,
            CompiledRouteSurfacePlan plan,
            PhysicalStructurePlan physicalPlan,
            VehicleCorridorPhysicalDemandBinding binding,
            VehicleGeometryPolicy policy,
            VehicleCorridorSetLimits limits) {
        return compileWithSource(network, plan, physicalPlan,
                Optional.of(Objects.requireNonNull(binding, "physicalDemand")),
                policy, limits);
    }

    /**
     * The null checks run before the receipt is built, because the MutableReceipt constructor
     * reads a root from every input.
     */
    private VehicleCorridorSetResult compileWithSource(
            EngineeredRoadNetwork network,
            CompiledRouteSurfacePlan plan,
            PhysicalStructurePlan physicalPlan,
            Optional<VehicleCorridorPhysicalSource> physicalSource,
            VehicleGeometryPolicy policy,
            VehicleCorridorSetLimits limits) {
        Objects.requireNonNull(network, "engineering");
        Objects.requireNonNull(plan, "surfacePlan");
        Objects.requireNonNull(physicalPlan, "physicalPlan");
        Objects.requireNonNull(physicalSource, "physicalEvidence");
        Objects.requireNonNull(policy, "policy");
        Objects.requireNonNull(limits, "limits");
        List<EngineeredRoute> routes = network.routes();
        // The receipt is created outside the try, so every rejection path, including aborts thrown
        // from requireRoots, can freeze it.
        MutableReceipt receipt = new MutableReceipt(routes.size(), network, plan,
                physicalPlan, physicalSource, policy, limits);
        // The roots are captured before any work so that the later call to matches can detect
        // inputs that changed during compilation.
        RootState state = RootState.capture(network, plan, physicalPlan, physicalSource);
        try {
            requireRoots(network, plan, physicalPlan);
            // A present source must be issued for this exact physical plan; an absent source skips
            // the check.
            if (physicalSource.isPresent() && !physicalSource.orElseThrow().issuedFor(physicalPlan)) {
                return reject(VehicleCorridorSetFailure.ROUTE_COMPILATION_REJECTED,
                        VehicleCorridorCompilationFailure.PHYSICAL_EVIDENCE_BINDING_MISMATCH,
                        "physical evidence is not issued for the physical plan", receipt);
            }
            if (routes.size() > limits.maxRoutes()) {
                return reject(VehicleCorridorSetFailure.ROUTE_BUDGET_EXCEEDED,
                        "engineered route count exceeds the set bound", receipt);
            }
            ArrayList<RouteBudget> routeBudgets = new ArrayList<>();
            for (EngineeredRoute route : routes) {
                // Each examined route costs one preflight work unit, trail routes included, and
                // the call throws BudgetAbort once the budget is spent.
                receipt.preflightWork(limits);
                receipt.routesExamined += 1;
                // Trail routes are counted as non-vehicle and receive no budget or corridor.
                if (route.effectiveRoadClass() == RoadClass.TRAIL) {
                    receipt.nonVehicleRoutes += 1;
                    continue;
                }
                receipt.vehicleRoutes += 1;
                // The count is checked after the increment, so with maxVehicleRoutes 2 the third
                // vehicle route gives 3 > 2 and is rejected.
                if (receipt.vehicleRoutes > limits.maxVehicleRoutes()) {
                    return reject(VehicleCorridorSetFailure.VEHICLE_ROUTE_BUDGET_EXCEEDED,
                            route.edgeId(), receipt);
                }
                int stations = plan.heightStationsForRoute(route.edgeId()).size();
                if (stations == 0) {
                    return reject(VehicleCorridorSetFailure.MISSING_ROUTE_HEIGHT_PROFILE,
                            route.edgeId(), receipt);
                }
                // This per-route cap applies whatever the set limits are.
                if (stations > 65536) {
                    return reject(VehicleCorridorSetFailure.STATION_BUDGET_EXCEEDED,
                            route.edgeId() + ":per-route", receipt);
                }
                // The product is computed in long; for example, 1000 stations with 4 claims per
                // station gives 4000 claims. An overflow raises ArithmeticException, which is
                // reported as WORK_BUDGET_EXCEEDED.
                long routeClaims = Math.multiplyExact((long) stations,
                        policy.claimsRequiredPerStation());
                if (routeClaims > 4000000L) {
                    return reject(VehicleCorridorSetFailure.CLAIM_BUDGET_EXCEEDED,
                            route.edgeId() + ":per-route", receipt);
                }
                // The running totals are tested before being committed, so the planned counts in a
                // rejected receipt never include the route that broke the bound.
                long nextStations = Math.addExact((long) receipt.stationsPlanned, stations);
                long nextClaims = Math.addExact((long) receipt.claimsPlanned, routeClaims);
                if (nextStations > limits.maxStations()) {
                    return reject(VehicleCorridorSetFailure.STATION_BUDGET_EXCEEDED,
                            route.edgeId(), receipt);
                }
                if (nextClaims > limits.maxClaims()) {
                    return reject(VehicleCorridorSetFailure.CLAIM_BUDGET_EXCEEDED,
                            route.edgeId(), receipt);
                }
                // If the set limits allow totals beyond the int range, toIntExact throws and the
                // call ends as a work-budget rejection.
                receipt.stationsPlanned = Math.toIntExact(nextStations);
                receipt.claimsPlanned = Math.toIntExact(nextClaims);
                // routeClaims has already passed the per-route claim cap, so the int conversion
                // cannot fail here.
                routeBudgets.add(new RouteBudget(route, stations, Math.toIntExact(routeClaims)));
            }

            // The second pass starts only after every route has passed preflight, so no route
            // compiler runs when any budget fails.
            ArrayList<CompiledVehicleCorridor> compiled = new ArrayList<>(routeBudgets.size());
            String compiledDetail = null;
            for (RouteBudget budget : routeBudgets) {
                // The remaining budget counts what earlier children have consumed. For example,
                // with maxSourceLookups 20,000,000 and 15,000,000 used, 5,000,000 remain, and the
                // child gets min(5,000,000, 12,000,000).
                long lookups = limits.maxSourceLookups() - receipt.sourceLookups;
                long work = limits.maxWorkUnits() - receipt.workUnits();
                if (lookups < 1L) {
                    return reject(VehicleCorridorSetFailure.SOURCE_LOOKUP_BUDGET_EXCEEDED,
                            budget.route.edgeId(), receipt);
                }
                if (work < 1L) {
                    return reject(VehicleCorridorSetFailure.WORK_BUDGET_EXCEEDED,
                            budget.route.edgeId(), receipt);
                }
                // The child's station and claim limits equal its preflight reservation exactly,
                // while its lookups and work are capped per route.
                VehicleCorridorCompilationLimits childLimits = new VehicleCorridorCompilationLimits(
                        budget.stations, budget.claims,
                        Math.min(lookups, 12000000L),
                        Math.min(work, 16000000L));
                VehicleCorridorCompilationResult routeResult = routeCompiler.compileBound(
                        budget.route.edgeId(), plan, physicalPlan, physicalSource,
                        policy, childLimits);
                // The child receipt is merged before acceptance is checked, so a rejected route's
                // consumption still appears in the frozen receipt.
                receipt.addChild(routeResult.receipt());
                if (!routeResult.accepted()) {
                    // Child budget failures become the matching set-level failures. Any other
                    // child failure is reported as ROUTE_COMPILATION_REJECTED, carrying the child
                    // failure and a detail prefixed with the edge id.
                    if (routeResult.failure() == VehicleCorridorCompilationFailure
                            .SOURCE_LOOKUP_BUDGET_EXCEEDED) {
                        return reject(VehicleCorridorSetFailure.SOURCE_LOOKUP_BUDGET_EXCEEDED,
                                budget.route.edgeId(), receipt);
                    }
                    if (routeResult.failure() == VehicleCorridorCompilationFailure
                            .WORK_BUDGET_EXCEEDED) {
                        return reject(VehicleCorridorSetFailure.WORK_BUDGET_EXCEEDED,
                                budget.route.edgeId(), receipt);
                    }
                    return reject(VehicleCorridorSetFailure.ROUTE_COMPILATION_REJECTED,
                            routeResult.failure(), budget.route.edgeId() + ":"
                            + routeResult.detail(), receipt);
                }
                CompiledVehicleCorridor corridor = routeResult.corridor().orElseThrow();
                // Only the first detail with the tunnel-support prefix is kept, with its leading
                // word swapped. For example, "compiled;constructedTunnelSupport[a]" becomes
                // "verified;constructedTunnelSupport[a]".
                if (compiledDetail == null
                        && routeResult.detail().startsWith("compiled;constructedTunnelSupport[")) {
                    compiledDetail = "verified" + routeResult.detail().substring("compiled".length());
                }
                compiled.add(corridor);
                receipt.corridorsCompiled += 1;
                // The compiled totals come from the corridors themselves, which keeps them
                // separate from the planned totals reserved in pass one.
                receipt.stationsCompiled = Math.addExact(receipt.stationsCompiled,
                        corridor.corridor().stationCount());
                receipt.claimsCompiled = Math.addExact(receipt.claimsCompiled,
                        corridor.corridor().claimCount());
            }
            // This re-captures every root, the route count and the plan write counts; any
            // difference rejects the set even after all routes have compiled.
            if (!state.matches(network, plan, physicalPlan, physicalSource)) {
                return reject(VehicleCorridorSetFailure.UNSTABLE_INPUT,
                        "source roots changed during vehicle coverage", receipt);
            }
            // The index root is taken over the corridors in network route order, skipping trail
            // routes.
            String index = VerifiedVehicleCorridorSet.corridorIndexRoot(compiled);
            VehicleCorridorSetReceipt accepted = receipt.freeze(VehicleCorridorSetFailure.NONE,
                    VehicleCorridorCompilationFailure.NONE, index);
            // Without a physical source the set receives null as its source.
            VerifiedVehicleCorridorSet set = VerifiedVehicleCorridorSet.issue(
                    ISSUE_PROOF, network, plan, physicalPlan, physicalSource.orElse(null),
                    policy, limits, compiled, accepted);
            return new VehicleCorridorSetResult(Optional.of(set),
                    VehicleCorridorSetFailure.NONE,
                    compiledDetail == null ? "verified" : compiledDetail, accepted);
        } catch (BudgetAbort abort) {
            return reject(abort.failure, abort.getMessage(), receipt);
        } catch (ArithmeticException error) {
            return reject(VehicleCorridorSetFailure.WORK_BUDGET_EXCEEDED,
                    "vehicle corridor set arithmetic overflow", receipt);
        }
    }

    /**
     * Requires the network, the surface plan and the physical plan to agree on the graph and
     * engineering roots. It also requires the physical plan to reference the surface plan's own
     * root, height-profile root and geometry-policy root.
     */
    private static void requireRoots(
            EngineeredRoadNetwork network,
            CompiledRouteSurfacePlan plan,
            PhysicalStructurePlan physicalPlan) {
        if (!network.graph().deterministicDigest().equals(plan.graphRootSha256())
                || !network.engineeringRoot().equals(plan.engineeringRootSha256())
                || !physicalPlan.graphRootSha256().equals(plan.graphRootSha256())
                || !physicalPlan.engineeringRootSha256().equals(network.engineeringRoot())
                || !physicalPlan.routeSurfaceRootSha256().equals(plan.rootSha256())
                || !physicalPlan.routeHeightProfileRootSha256().equals(plan.heightProfileRootSha256())
                || !physicalPlan.geometryPolicyRootSha256().equals(plan.geometryPolicyRootSha256())) {
            throw new BudgetAbort(VehicleCorridorSetFailure.SOURCE_PLAN_ROOT_MISMATCH,
                    "engineering, surface and physical roots do not form one chain");
        }
    }

    /**
     * Used for set-level failures, with no child failure attached.
     */
    private static VehicleCorridorSetResult reject(
            VehicleCorridorSetFailure failure, String detail, MutableReceipt receipt) {
        return reject(failure, VehicleCorridorCompilationFailure.NONE, detail, receipt);
    }

    private static VehicleCorridorSetResult reject(
            VehicleCorridorSetFailure failure,
            VehicleCorridorCompilationFailure compilationFailure,
            String detail,
            MutableReceipt receipt) {
        // A rejected receipt carries a digest marked as unissued instead of a corridor index root.
        // The digest covers the input roots, both failure names, the compiled counts and the work
        // units consumed.
        VehicleCorridorSetReceipt frozen = receipt.freeze(failure, compilationFailure,
                new CanonicalSha256("dtc-road-network:unissued-vehicle-corridor-index:v1")
                        .put(receipt.engineeringRoot).put(receipt.surfaceRoot)
                        .put(receipt.physicalRoot).put(receipt.evidenceRoot)
                        .put(receipt.policyRoot).put(receipt.limitsRoot)
                        .put(failure.name()).put(compilationFailure.name())
                        .put(receipt.corridorsCompiled).put(receipt.stationsCompiled)
                        .put(receipt.claimsCompiled).put(receipt.workUnits()).finish());
        // A null detail is stored as an empty string.
        return new VehicleCorridorSetResult(Optional.empty(), failure,
                Objects.requireNonNullElse(detail, ""), frozen);
    }

    /**
     * Carries the preflight reservation of one route from the first pass to the second.
     */
    private record RouteBudget(EngineeredRoute route, int stations, int claims) {}

    /**
     * Record equality compares all eight components, so matches fails if any root, the route count
     * or either plan's write count differs.
     */
    private record RootState(
            String engineeringRoot, String graphRoot, int routes,
            String surfaceRoot, int surfaceWrites, String physicalRoot,
            int physicalWrites, String evidenceRoot) {
        private static RootState capture(
                EngineeredRoadNetwork network, CompiledRouteSurfacePlan plan,
                PhysicalStructurePlan physicalPlan,
                Optional<VehicleCorridorPhysicalSource> physicalSource) {
            // An absent source maps to the same default evidence root that MutableReceipt uses.
            return new RootState(network.engineeringRoot(), network.graph().deterministicDigest(),
                    network.routes().size(), plan.rootSha256(), plan.totalWrites(),
                    physicalPlan.rootSha256(), physicalPlan.totalWrites(),
                    physicalSource.map(VehicleCorridorPhysicalSource::rootSha256)
                            .orElse(VerifiedVehicleCorridorSet.physicalEvidenceRoot(null)));
        }

        private boolean matches(
                EngineeredRoadNetwork network, CompiledRouteSurfacePlan plan,
                PhysicalStructurePlan physicalPlan,
                Optional<VehicleCorridorPhysicalSource> physicalSource) {
            return equals(capture(network, plan, physicalPlan, physicalSource));
        }
    }

    /**
     * Counters shared by both passes and by every reject call; workUnits is the sum of
     * preflightWork and childWork.
     */
    private static final class MutableReceipt {
        private final int routesSubmitted;
        private final String engineeringRoot;
        private final String surfaceRoot;
        private final String physicalRoot;
        private final String evidenceRoot;
        private final String policyRoot;
        private final String limitsRoot;
        private int routesExamined;
        private int vehicleRoutes;
        private int nonVehicleRoutes;
        private int corridorsCompiled;
        /**
         * The planned counts are reserved in pass one, and the compiled counts are read from the
         * corridors in pass two.
         */
        private int stationsPlanned;
        private int stationsCompiled;
        private int claimsPlanned;
        private int claimsCompiled;
        private long sourceLookups;
        private long preflightWork;
        private long childWork;

        private MutableReceipt(
                int routesSubmitted, EngineeredRoadNetwork network,
                CompiledRouteSurfacePlan plan, PhysicalStructurePlan physicalPlan,
                Optional<VehicleCorridorPhysicalSource> physicalSource,
                VehicleGeometryPolicy policy, VehicleCorridorSetLimits limits) {
            this.routesSubmitted = routesSubmitted;
            this.engineeringRoot = network.engineeringRoot();
            this.surfaceRoot = plan.rootSha256();
            this.physicalRoot = physicalPlan.rootSha256();
            this.evidenceRoot = physicalSource.map(VehicleCorridorPhysicalSource::rootSha256)
                    .orElse(VerifiedVehicleCorridorSet.physicalEvidenceRoot(null));
            this.policyRoot = policy.rootSha256();
            this.limitsRoot = limits.rootSha256();
        }

        /**
         * The check happens before the increment. With maxWorkUnits 3, the fourth call sees 3 >= 3
         * and aborts, so preflight never charges past the limit.
         */
        private void preflightWork(VehicleCorridorSetLimits limits) {
            if (workUnits() >= limits.maxWorkUnits()) {
                throw new BudgetAbort(VehicleCorridorSetFailure.WORK_BUDGET_EXCEEDED,
                        "vehicle corridor set preflight work");
            }
            preflightWork += 1L;
        }

        /**
         * An overflow here throws ArithmeticException, which compileWithSource turns into a
         * work-budget rejection.
         */
        private void addChild(VehicleCorridorCompilationReceipt child) {
            sourceLookups = Math.addExact(sourceLookups, child.sourceLookups());
            childWork = Math.addExact(childWork, child.workUnits());
        }

        private long workUnits() {
            return Math.addExact(preflightWork, childWork);
        }

        /**
         * This snapshots the current counters. It is called once on acceptance or once per
         * rejection, with the index string supplied by the caller.
         */
        private VehicleCorridorSetReceipt freeze(
                VehicleCorridorSetFailure failure,
                VehicleCorridorCompilationFailure compilationFailure,
                String index) {
            return new VehicleCorridorSetReceipt(routesSubmitted, routesExamined,
                    vehicleRoutes, nonVehicleRoutes, corridorsCompiled,
                    stationsPlanned, stationsCompiled, claimsPlanned,
                    claimsCompiled, sourceLookups, preflightWork, childWork,
                    workUnits(), failure, compilationFailure, engineeringRoot,
                    surfaceRoot, physicalRoot, evidenceRoot, policyRoot,
                    limitsRoot, index);
        }
    }

    /**
     * The exception has no cause, disabled suppression and no stack trace. It serves only to carry
     * a failure code out to the catch in compileWithSource.
     */
    private static final class BudgetAbort extends RuntimeException {
        private final VehicleCorridorSetFailure failure;

        private BudgetAbort(VehicleCorridorSetFailure failure, String message) {
            super(message, null, false, false);
            this.failure = Objects.requireNonNull(failure, "failure");
        }
    }
}

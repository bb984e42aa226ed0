/*
 * Turns a verified route surface plan, gateway transition mutations and physical structure claims
 * into budgeted per-chunk write claims, and can also merge physical-sign structures and clearance
 * reservations on top. compileBase first checks that every input is bound to the same graph,
 * engineering, surface and policy roots. It then indexes surface writes by cell, checks gateway
 * mutations against that index and applies them to a copy, adds physical claims only on cells
 * nothing else touches, and groups the result by chunk into an issued plan. The sign-aware compile
 * runs the base compile, rebuilds a cell map from its chunks, adds sign structure cells and
 * collects reservations. Each call builds its own receipt objects, which record counts and the
 * last failure detail; rejections come back as a result with no plan rather than as exceptions.
 */
package com.ixnovik.roadnetwork.materialization.core;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.gateway.GatewayTransitionMutationOperation;
import com.ixnovik.roadnetwork.gateway.PreparedGatewayTransitionMutation;
import com.ixnovik.roadnetwork.gateway.VerifiedGatewayTransitionWritePlan;
import com.ixnovik.roadnetwork.materialization.CompiledRouteSurfacePlan;
import com.ixnovik.roadnetwork.materialization.MaterialRole;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.RouteSurfaceGeometryPolicy;
import com.ixnovik.roadnetwork.materialization.WritePhase;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.planning.EngineeredRoadNetwork;
import com.ixnovik.roadnetwork.signage.placement.DecodedTopologyBoundPhysicalSignPlanSet;
import com.ixnovik.roadnetwork.signage.placement.PhysicalSignCellPlacement;
import com.ixnovik.roadnetwork.signage.placement.PhysicalSignPlacementAuthorization;
import com.ixnovik.roadnetwork.signage.placement.SignStructureCell;
import com.ixnovik.roadnetwork.signage.placement.SignStructureRole;
import com.ixnovik.roadnetwork.signage.placement.VerifiedTopologyBoundPhysicalSigns;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureClaim;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructurePlan;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Compiles the engineered road network, surface basis, gateway mutations and
 * physical structure claims into budgeted per-chunk write claims.
 */
public final class CoreRoadWritePlanCompiler {
    /**
     * Single proof instance handed to every CoreRoadWritePlan issue factory; because
     * CoreIssueProof has a private constructor, only this compiler can create one.
     */
    private static final CoreIssueProof ISSUE_PROOF = new CoreIssueProof();

    /**
     * Compile with default limits.
     */
    public CoreRoadWriteResult compile(
            EngineeredRoadNetwork network, CompiledRouteSurfacePlan plan,
            VerifiedGatewayTransitionWritePlan gatewayPlan, PhysicalStructurePlan physicalPlan,
            RouteSurfaceGeometryPolicy policy) {
        // Delegates to the limit-taking overload with CoreRoadWriteLimits.defaults(), so the
        // budgets bound into the issued plan's limits root are the default ones.
        return compile(network, plan, gatewayPlan, physicalPlan, policy, CoreRoadWriteLimits.defaults());
    }

    /**
     * Compile a single-network plan whose gateway plan is not multi-city merged.
     *
     * @param network recomputed route engineering
     * @param plan compiled surface basis
     * @param gatewayPlan verified gateway transition write plan
     * @param physicalPlan physical structure plan
     * @param policy compiled geometry policy
     * @param limits enforced budgets
     * @return the issued plan, or the first failure found
     */
    public CoreRoadWriteResult compile(
            EngineeredRoadNetwork network, CompiledRouteSurfacePlan plan,
            VerifiedGatewayTransitionWritePlan gatewayPlan, PhysicalStructurePlan physicalPlan,
            RouteSurfaceGeometryPolicy policy, CoreRoadWriteLimits limits) {
        // Passing false makes rootsMatch require a gateway plan that is not multi-city merged, so
        // a merged gateway plan sent here is rejected as INPUT_ROOT_MISMATCH.
        return compileBase(
                network, plan, gatewayPlan, physicalPlan, policy, limits, false);
    }

    /**
     * Compile a one-network route whose mutations came from a verified
     * multi-city composite bound to the same base roots.
     */
    public CoreRoadWriteResult compileMultiCity(
            EngineeredRoadNetwork network, CompiledRouteSurfacePlan plan,
            VerifiedGatewayTransitionWritePlan gatewayPlan, PhysicalStructurePlan physicalPlan,
            RouteSurfaceGeometryPolicy policy) {
        // Same inputs as the single-network default overload, but routed to the multi-city path
        // with default limits.
        return compileMultiCity(
                network, plan, gatewayPlan, physicalPlan, policy,
                CoreRoadWriteLimits.defaults());
    }

    /**
     * Multi-city counterpart of compile with explicit limits; the gateway plan must report
     * multiCityMerged() or the root check fails.
     */
    public CoreRoadWriteResult compileMultiCity(
            EngineeredRoadNetwork network, CompiledRouteSurfacePlan plan,
            VerifiedGatewayTransitionWritePlan gatewayPlan, PhysicalStructurePlan physicalPlan,
            RouteSurfaceGeometryPolicy policy, CoreRoadWriteLimits limits) {
        // Passing true both requires a multi-city merged gateway plan in rootsMatch and selects
        // issueMultiCityGateway when the plan is issued.
        return compileBase(
                network, plan, gatewayPlan, physicalPlan, policy, limits, true);
    }

    /**
     * Runs the whole base pipeline in a fixed order: root match, declared-total budgets, surface
     * indexing, gateway collection, validation, projected count, application, physical collection
     * and acceptance, final count, chunking, issue. Each stage returns NONE or a failure code, and
     * the first failure stops the run with the receipt as filled so far.
     */
    private CoreRoadWriteResult compileBase(
            EngineeredRoadNetwork network, CompiledRouteSurfacePlan plan,
            VerifiedGatewayTransitionWritePlan gatewayPlan, PhysicalStructurePlan physicalPlan,
            RouteSurfaceGeometryPolicy policy, CoreRoadWriteLimits limits,
            boolean multiCityComposite) {
        Objects.requireNonNull(network, "engineering");
        Objects.requireNonNull(plan, "surface");
        Objects.requireNonNull(gatewayPlan, "gateway");
        Objects.requireNonNull(physicalPlan, "physical");
        Objects.requireNonNull(policy, "policy");
        Objects.requireNonNull(limits, "limits");

        // The receipt is created before any check so that even a root mismatch returns the input
        // roots and submitted totals; later stages increment its counters in place.
        var receipt = new MutableReceipt(
                network, plan, gatewayPlan, physicalPlan, policy, limits);
        // Every input must name the same graph, engineering, surface and policy roots; a mismatch
        // means they came from different compilations and nothing below is attempted.
        if (!rootsMatch(
                network, plan, gatewayPlan, physicalPlan, policy,
                multiCityComposite)) {
            return reject(CoreRoadWriteFailure.INPUT_ROOT_MISMATCH,
                    "core source roots", receipt);
        }
        // These three budget checks use the declared totals of each input, so an oversized input
        // is rejected before any of its claims are iterated.
        if (plan.totalWrites() > limits.maxSurfaceClaims()) {
            return reject(CoreRoadWriteFailure.SURFACE_CLAIM_BUDGET_EXCEEDED,
                    "surface claims", receipt);
        }
        if (gatewayPlan.totalMutations() > limits.maxGatewayMutations()) {
            return reject(CoreRoadWriteFailure.GATEWAY_MUTATION_BUDGET_EXCEEDED,
                    "gateway mutations", receipt);
        }
        if (physicalPlan.totalWrites() > limits.maxPhysicalClaims()) {
            return reject(CoreRoadWriteFailure.PHYSICAL_CLAIM_BUDGET_EXCEEDED,
                    "physical claims", receipt);
        }

        // TreeMap keyed by Cell gives a deterministic order (dimension, then y, z, x) that later
        // stages and buildChunks rely on for stable output.
        var surfaceClaims = new TreeMap<Cell, CoreRoadWriteClaim>();
        // indexSurface writes its failure detail into the receipt, which is why receipt.detail is
        // reused as the rejection detail here and after the later stages.
        var surfaceFailure = indexSurface(plan, limits, surfaceClaims, receipt);
        if (surfaceFailure != CoreRoadWriteFailure.NONE) {
            return reject(surfaceFailure, receipt.detail, receipt);
        }

        // Gateway mutations are keyed by the same Cell type, so each mutation lines up with at
        // most one surface claim at the same coordinates.
        var gatewayMutations = new TreeMap<Cell, PreparedGatewayTransitionMutation>();
        var gatewayFailure = collectGatewayMutations(
                gatewayPlan, gatewayMutations, receipt);
        if (gatewayFailure != CoreRoadWriteFailure.NONE) {
            return reject(gatewayFailure, receipt.detail, receipt);
        }
        // All mutations are validated against the untouched surface index before any is applied,
        // so a bad mutation late in cell order cannot leave a half-applied map.
        var gatewayValidation = validateGatewayMutations(
                gatewayMutations, surfaceClaims, receipt);
        if (gatewayValidation != CoreRoadWriteFailure.NONE) {
            return reject(gatewayValidation, receipt.detail, receipt);
        }
        // Project the claim count after gateway mutations before applying them.
        var finalCount = surfaceClaims.size();
        // RETAIN and REPLACE keep the count unchanged, ADD adds one and REMOVE subtracts one. For
        // example, 10 surface claims with 3 additions and 1 removal project to 12. addExact throws
        // instead of wrapping if the count overflows.
        for (var mutation : gatewayMutations.values()) {
            if (mutation.operation() == GatewayTransitionMutationOperation.ADD_IF_EMPTY) {
                finalCount = Math.addExact(finalCount, 1);
            } else if (mutation.operation() == GatewayTransitionMutationOperation.REMOVE_EXPECTED) {
                finalCount--;
            }
        }
        // Rejecting on the projection means applyGatewayMutations never has to check the budget
        // itself.
        if (finalCount > limits.maxFinalClaims()) {
            return reject(CoreRoadWriteFailure.FINAL_CLAIM_BUDGET_EXCEEDED,
                    "gateway final claims", receipt);
        }

        // Mutations go into a copy, so surfaceClaims keeps the pre-gateway claims. gatewayClaim
        // needs those claims for route ids and surface roots, and acceptPhysicalClaims needs them
        // to detect collisions with cells a gateway removed.
        var finalClaims = new TreeMap<>(surfaceClaims);
        applyGatewayMutations(gatewayMutations, surfaceClaims, finalClaims, receipt);

        // Physical claims are collected and checked for duplicates first, then accepted, so a
        // duplicate anywhere in the physical plan fails before any claim reaches finalClaims.
        var physicalClaims = new TreeMap<Cell, PhysicalStructureClaim>();
        var physicalFailure = collectPhysicalClaims(
                physicalPlan, physicalClaims, receipt);
        if (physicalFailure != CoreRoadWriteFailure.NONE) {
            return reject(physicalFailure, receipt.detail, receipt);
        }
        // A physical claim collides with an original surface cell, any gateway-mutated cell
        // (including removed ones) or any cell already in the final map.
        var physicalAcceptance = acceptPhysicalClaims(
                physicalClaims, surfaceClaims, gatewayMutations.keySet(), finalClaims,
                limits, receipt);
        if (physicalAcceptance != CoreRoadWriteFailure.NONE) {
            return reject(physicalAcceptance, receipt.detail, receipt);
        }

        // Recorded on the receipt before the check so that a rejection here still reports how many
        // claims were reached.
        receipt.finalClaims = finalClaims.size();
        if (receipt.finalClaims > limits.maxFinalClaims()) {
            return reject(CoreRoadWriteFailure.FINAL_CLAIM_BUDGET_EXCEEDED,
                    "final claims", receipt);
        }
        // Grouping into chunks applies the chunk count and per-chunk claim budgets, which the
        // per-cell budgets above cannot see.
        var chunksResult = buildChunks(finalClaims, limits);
        if (chunksResult.failure != CoreRoadWriteFailure.NONE) {
            return reject(chunksResult.failure, chunksResult.detail, receipt);
        }
        receipt.chunksCompiled = chunksResult.chunks.size();
        // The receipt is frozen once and that same value is both embedded in the plan and returned
        // in the result, so both report identical counts.
        var frozenReceipt = receipt.freeze();
        // Both issue factories receive the same roots in the same order; policy.rootSha256()
        // stands in for the plan's geometry policy root, which rootsMatch already proved equal.
        var writePlan = multiCityComposite
                ? CoreRoadWritePlan.issueMultiCityGateway(
                        ISSUE_PROOF, plan.graphRootSha256(),
                        plan.engineeringRootSha256(), plan.alignmentRootSha256(),
                        plan.heightProfileRootSha256(), policy.rootSha256(),
                        plan.rootSha256(), gatewayPlan.rootSha256(),
                        gatewayPlan.transitionPlanRootSha256(),
                        gatewayPlan.attachmentSetRootSha256(),
                        physicalPlan.rootSha256(),
                        physicalPlan.geometryBindingRootSha256(),
                        physicalPlan.manifestSetRootSha256(), limits.rootSha256(),
                        frozenReceipt, chunksResult.chunks)
                : CoreRoadWritePlan.issue(
                        ISSUE_PROOF, plan.graphRootSha256(),
                        plan.engineeringRootSha256(), plan.alignmentRootSha256(),
                        plan.heightProfileRootSha256(), policy.rootSha256(),
                        plan.rootSha256(), gatewayPlan.rootSha256(),
                        gatewayPlan.transitionPlanRootSha256(),
                        gatewayPlan.attachmentSetRootSha256(),
                        physicalPlan.rootSha256(),
                        physicalPlan.geometryBindingRootSha256(),
                        physicalPlan.manifestSetRootSha256(), limits.rootSha256(),
                        frozenReceipt, chunksResult.chunks);
        // Accepted results carry an empty detail and NONE; rejected results instead come from
        // reject with an empty plan.
        return new CoreRoadWriteResult(
                Optional.of(writePlan), CoreRoadWriteFailure.NONE,
                "", frozenReceipt);
    }

    /**
     * Compile a one-network road plan together with a physical-sign plan set
     * using default limits.
     */
    public CoreRoadWriteResult compile(
            EngineeredRoadNetwork network, CompiledRouteSurfacePlan plan,
            VerifiedGatewayTransitionWritePlan gatewayPlan,
            PhysicalStructurePlan physicalPlan,
            RouteSurfaceGeometryPolicy policy,
            DecodedTopologyBoundPhysicalSignPlanSet physicalSigns,
            VerifiedTopologyBoundPhysicalSigns verifiedPhysicalSigns) {
        // Sign-aware default overload: both road and sign merge budgets take their defaults.
        return compile(
                network, plan, gatewayPlan, physicalPlan, policy, physicalSigns,
                verifiedPhysicalSigns, CoreRoadWriteLimits.defaults(),
                CorePhysicalSignMergeLimits.defaults());
    }

    /**
     * Compile the base plan, then merge physical-sign structure claims and
     * clearance reservations into it. The persisted physical-sign artifact is
     * required and decoded counts and roots must match the verified signs.
     */
    public CoreRoadWriteResult compile(
            EngineeredRoadNetwork network, CompiledRouteSurfacePlan plan,
            VerifiedGatewayTransitionWritePlan gatewayPlan,
            PhysicalStructurePlan physicalPlan,
            RouteSurfaceGeometryPolicy policy,
            DecodedTopologyBoundPhysicalSignPlanSet physicalSigns,
            VerifiedTopologyBoundPhysicalSigns verifiedPhysicalSigns,
            CoreRoadWriteLimits limits, CorePhysicalSignMergeLimits signLimits) {
        // Null checks run before any receipt is built, so a null argument throws
        // NullPointerException instead of returning a rejection.
        Objects.requireNonNull(network, "engineering");
        Objects.requireNonNull(plan, "surface");
        Objects.requireNonNull(gatewayPlan, "gateway");
        Objects.requireNonNull(physicalPlan, "physical");
        Objects.requireNonNull(policy, "policy");
        Objects.requireNonNull(physicalSigns, "physicalSigns");
        Objects.requireNonNull(
                verifiedPhysicalSigns, "verifiedPhysicalSigns");
        Objects.requireNonNull(limits, "limits");
        Objects.requireNonNull(signLimits, "signLimits");

        // Two receipts are kept: the base receipt covers the road pipeline and the sign receipt
        // the merge. Every sign rejection returns both, the base one frozen at whatever stage was
        // reached.
        var baseReceipt = new MutableReceipt(
                network, plan, gatewayPlan, physicalPlan, policy, limits);
        var signReceipt = new MutableSignReceipt(
                physicalSigns, verifiedPhysicalSigns, signLimits);
        // Multi-city merged gateway plans are refused here before any sign counting, with
        // INPUT_ROOT_MISMATCH and a base receipt that has no counters filled.
        if (gatewayPlan.multiCityMerged()) {
            return rejectPhysicalSigns(CoreRoadWriteFailure.INPUT_ROOT_MISMATCH,
                    "multi-city physical-sign core variant not versioned",
                    baseReceipt.freeze(), signReceipt);
        }
        // The preflight uses only declared counts and reservation list sizes, so oversized sign
        // sets are refused before the comparatively costly base compile runs.
        var signPreflight = preflightPhysicalSignCounts(
                physicalSigns, signLimits, signReceipt);
        if (signPreflight != CoreRoadWriteFailure.NONE) {
            return rejectPhysicalSigns(
                    signPreflight, signReceipt.detail, baseReceipt.freeze(),
                    signReceipt);
        }
        // The base plan is compiled through the single-network path with the caller's road limits;
        // its own rejection is passed through with its failure, detail and receipt.
        var baseResult = compile(
                network, plan, gatewayPlan, physicalPlan, policy, limits);
        if (!baseResult.accepted()) {
            return rejectPhysicalSigns(
                    baseResult.failure(), baseResult.detail(), baseResult.receipt(),
                    signReceipt);
        }

        // Sign bindings are validated against the issued base plan's roots, so the verified signs
        // must come from the same graph, engineering and alignment as the road plan.
        var basePlan = baseResult.plan().orElseThrow();
        var validation = validatePhysicalSignBindings(
                basePlan, physicalPlan, physicalSigns, verifiedPhysicalSigns,
                signLimits, signReceipt);
        if (validation != CoreRoadWriteFailure.NONE) {
            return rejectPhysicalSigns(
                    validation, signReceipt.detail, baseResult.receipt(), signReceipt);
        }

        // Rebuilds a cell-keyed map from the issued chunks. Each cell should appear once, so a
        // repeat is reported as SOURCE_ADDRESS_MISMATCH with a base-duplicate marker.
        var baseClaims = new TreeMap<Cell, CoreRoadWriteClaim>();
        for (var chunk : basePlan.slices()) {
            for (var claim : chunk.claims()) {
                var write = claim.write();
                var cell = new Cell(
                        chunk.dimension(), write.x(), write.y(), write.z());
                if (baseClaims.putIfAbsent(cell, claim) != null) {
                    return rejectPhysicalSigns(
                            CoreRoadWriteFailure.SOURCE_ADDRESS_MISMATCH,
                            cell.canonicalToken() + ":base-duplicate",
                            baseResult.receipt(), signReceipt);
                }
            }
        }
        // Every gateway mutation cell is recorded, including REMOVE cells that are no longer in
        // the base claims, so a sign cannot take over a cell a gateway emptied.
        var gatewayCells = new TreeSet<Cell>();
        for (var chunk : gatewayPlan.chunks()) {
            for (var mutation : chunk.mutations()) {
                gatewayCells.add(new Cell(
                        mutation.dimension(), mutation.x(), mutation.y(), mutation.z()));
            }
        }

        // signClaims holds the new sign writes, structureCellOwners records which sign and role
        // owns each structure cell for the reservation pass, and signIds enforces unique sign ids
        // across the whole set.
        var signClaims = new TreeMap<Cell, CoreRoadWriteClaim>();
        var structureCellOwners = new TreeMap<Cell, SignCellOwner>();
        var signIds = new TreeSet<String>();
        for (var signPlan : physicalSigns.plans()) {
            // One work unit is charged per plan, per authorization and per structure cell, and
            // later per reservation occurrence, matching the work total estimated in the
            // preflight.
            if (!signReceipt.charge(signLimits)) {
                return rejectPhysicalSigns(
                        CoreRoadWriteFailure.PHYSICAL_SIGN_WORK_BUDGET_EXCEEDED,
                        "physical-sign plan work", baseResult.receipt(), signReceipt);
            }
            signReceipt.plansExamined++;
            for (var authorization : signPlan.authorizations()) {
                if (!signReceipt.charge(signLimits)) {
                    return rejectPhysicalSigns(
                            CoreRoadWriteFailure.PHYSICAL_SIGN_WORK_BUDGET_EXCEEDED,
                            "physical-sign authorization work", baseResult.receipt(),
                            signReceipt);
                }
                signReceipt.authorizationsExamined++;
                // Sign ids must be unique across all plans, not just within one plan, because
                // reservation ownership and panel exemption compare by id alone.
                if (!signIds.add(authorization.sign().id())) {
                    return rejectPhysicalSigns(
                            CoreRoadWriteFailure.PHYSICAL_SIGN_ROOT_MISMATCH,
                            authorization.sign().id() + ":duplicate-sign-id",
                            baseResult.receipt(), signReceipt);
                }
                for (var structureCell : authorization.geometry().structureCells()) {
                    if (!signReceipt.charge(signLimits)) {
                        return rejectPhysicalSigns(
                                CoreRoadWriteFailure.PHYSICAL_SIGN_WORK_BUDGET_EXCEEDED,
                                "physical-sign structure work", baseResult.receipt(), signReceipt);
                    }
                    signReceipt.structureClaimsExamined++;
                    var position = structureCell.position();
                    // A structure cell must lie in its sign's dimension; otherwise it could land
                    // in a chunk map under another dimension.
                    if (!authorization.sign().dimension().equals(position.dimension())) {
                        return rejectPhysicalSigns(
                                CoreRoadWriteFailure.SOURCE_ADDRESS_MISMATCH,
                                position.canonicalToken() + ":physical-sign",
                                baseResult.receipt(), signReceipt);
                    }
                    var cell = cell(position);
                    // The placement records which sign, purpose and structure cell produced the
                    // write, and the claim also carries the authorization and plan roots as
                    // provenance.
                    var placement = new PhysicalSignCellPlacement(
                            authorization.sign().id(), authorization.purpose(),
                            structureCell);
                    var claim = CoreRoadWriteClaim.physicalSign(
                            signWrite(structureCell), authorization.sign().approachEdgeId(),
                            placement, authorization.rootSha256(),
                            signPlan.rootSha256());
                    // A structure cell may not overlap any base claim, any gateway cell or another
                    // sign's structure. Short-circuiting means putIfAbsent only runs once the
                    // first two tests pass, so a rejected cell is never inserted.
                    if (baseClaims.containsKey(cell) || gatewayCells.contains(cell)
                            || signClaims.putIfAbsent(cell, claim) != null) {
                        return rejectPhysicalSigns(
                                CoreRoadWriteFailure.PHYSICAL_SIGN_WRITE_COLLISION,
                                cell.canonicalToken(), baseResult.receipt(), signReceipt);
                    }
                    // Owners are recorded only after the cell is accepted, so each owned cell also
                    // has exactly one sign claim.
                    structureCellOwners.put(cell, new SignCellOwner(
                            authorization.sign().id(), structureCell.role()));
                }
            }
        }
        // Examined counts must equal the declared counts from the binding, and the number of
        // distinct sign cells must equal the declared structure cell count. For example, a binding
        // declaring 12 structure cells whose plans yield 11 is rejected as a root mismatch.
        if (signReceipt.plansExamined != signReceipt.plansSubmitted
                || signReceipt.authorizationsExamined != signReceipt.authorizationsSubmitted
                || signReceipt.structureClaimsExamined != signReceipt.structureClaimsSubmitted
                || signClaims.size() != signReceipt.structureClaimsSubmitted) {
            return rejectPhysicalSigns(
                    CoreRoadWriteFailure.PHYSICAL_SIGN_ROOT_MISMATCH,
                    "physical-sign declared counts", baseResult.receipt(), signReceipt);
        }

        // Reservations run as a second pass after every structure cell is known, so a clearance
        // cell is checked against the structures of all signs, including signs listed later.
        var reservations = new TreeMap<Cell, TreeSet<CoreRoadReservationOwner>>();
        for (var signPlan : physicalSigns.plans()) {
            for (var authorization : signPlan.authorizations()) {
                // Kinds are collected in a fixed order (vehicle, pedestrian, sight line), and the
                // chain stops at the first failure, whose detail is left in the sign receipt.
                var reservationResult = collectReservations(
                        CoreRoadReservationKind.VEHICLE_ENVELOPE,
                        authorization.geometry().vehicleEnvelopeCells(),
                        authorization, baseClaims, structureCellOwners,
                        reservations, signLimits, signReceipt);
                if (reservationResult == CoreRoadWriteFailure.NONE) {
                    reservationResult = collectReservations(
                            CoreRoadReservationKind.PEDESTRIAN_ENVELOPE,
                            authorization.geometry().pedestrianEnvelopeCells(),
                            authorization, baseClaims, structureCellOwners,
                            reservations, signLimits, signReceipt);
                }
                if (reservationResult == CoreRoadWriteFailure.NONE) {
                    reservationResult = collectReservations(
                            CoreRoadReservationKind.SIGHT_LINE,
                            authorization.geometry().sightLineCells(),
                            authorization, baseClaims, structureCellOwners,
                            reservations, signLimits, signReceipt);
                }
                if (reservationResult != CoreRoadWriteFailure.NONE) {
                    return rejectPhysicalSigns(
                            reservationResult, signReceipt.detail,
                            baseResult.receipt(), signReceipt);
                }
            }
        }
        // The sum is taken as long so two large int counts cannot wrap before the budget
        // comparison.
        if ((long) baseClaims.size() + signClaims.size()
                > limits.maxFinalClaims()) {
            return rejectPhysicalSigns(
                    CoreRoadWriteFailure.FINAL_CLAIM_BUDGET_EXCEEDED,
                    "physical-sign final claims", baseResult.receipt(), signReceipt);
        }
        // baseClaims becomes the merged map; the collision check above guarantees each put adds a
        // new cell, so structureClaimsAccepted ends equal to signClaims.size().
        signClaims.forEach((cell, claim) -> {
            baseClaims.put(cell, claim);
            signReceipt.structureClaimsAccepted++;
        });

        // The merged claims are regrouped with the road limits, so sign cells count toward the
        // same chunk and per-chunk claim budgets as road cells.
        var chunksResult = buildChunks(baseClaims, limits);
        if (chunksResult.failure != CoreRoadWriteFailure.NONE) {
            return rejectPhysicalSigns(
                    chunksResult.failure, chunksResult.detail,
                    baseResult.receipt(), signReceipt);
        }
        // Each reserved cell becomes one reservation holding its sorted owner set; the Cell key
        // order keeps reservation order deterministic.
        var reservationMap = new TreeMap<Cell, CoreRoadReservation>();
        reservations.forEach((cell, owners) ->
                reservationMap.put(cell, new CoreRoadReservation(
                        position(cell), owners)));
        signReceipt.reservationsCompiled = reservationMap.size();
        // Reservation chunks use their own sign merge budgets, separate from the write chunk
        // budgets.
        var reservationChunks = buildReservationChunks(
                reservationMap, signLimits);
        if (reservationChunks.failure != CoreRoadWriteFailure.NONE) {
            return rejectPhysicalSigns(
                    reservationChunks.failure, reservationChunks.detail,
                    baseResult.receipt(), signReceipt);
        }
        signReceipt.reservationChunksCompiled = reservationChunks.chunks.size();
        // Only the final claim and chunk counts change from the base receipt; all roots and
        // gateway and physical counters stay as the base compile produced them.
        var finalBaseReceipt = copyWithFinalCounts(
                baseResult.receipt(), baseClaims.size(), chunksResult.chunks.size());
        var signReceiptFrozen = signReceipt.freeze();
        // Roots are read back from the base plan rather than recomputed from the inputs, so the
        // sign plan stays bound to exactly the base plan that was validated.
        var signPlan = CoreRoadWritePlan.issuePhysicalSigns(
                ISSUE_PROOF, basePlan.graphRootSha256(),
                basePlan.engineeringRootSha256(), basePlan.alignmentRootSha256(),
                basePlan.heightProfileRootSha256(), basePlan.geometryPolicyRootSha256(),
                basePlan.surfacePlanRootSha256(), basePlan.gatewayWritePlanRootSha256(),
                basePlan.gatewayTransitionPlanRootSha256(),
                basePlan.gatewayAttachmentSetRootSha256(),
                basePlan.physicalStructurePlanRootSha256(),
                basePlan.physicalGeometryBindingRootSha256(),
                basePlan.physicalManifestSetRootSha256(), basePlan.limitsRootSha256(),
                finalBaseReceipt, chunksResult.chunks, signReceiptFrozen, signLimits,
                reservationChunks.chunks, basePlan.multiCityGateway());
        return new CoreRoadWriteResult(
                Optional.of(signPlan), CoreRoadWriteFailure.NONE, "",
                finalBaseReceipt, Optional.of(signReceiptFrozen));
    }

    /**
     * Refuses a sign set from declared counts alone: each binding count against its budget, then
     * the summed reservation list sizes, then a total work estimate. Nothing is allocated, and the
     * first exceeded budget is reported with its detail in the receipt.
     */
    private static CoreRoadWriteFailure preflightPhysicalSignCounts(
            DecodedTopologyBoundPhysicalSignPlanSet plans,
            CorePhysicalSignMergeLimits limits, MutableSignReceipt receipt) {
        var binding = plans.binding();
        if (binding.planCount() > limits.maxPlans()) {
            return receipt.fail(CoreRoadWriteFailure.PHYSICAL_SIGN_PLAN_BUDGET_EXCEEDED,
                    "physical-sign plans");
        }
        if (binding.requestCount() > limits.maxAuthorizations()) {
            return receipt.fail(
                    CoreRoadWriteFailure.PHYSICAL_SIGN_AUTHORIZATION_BUDGET_EXCEEDED,
                    "physical-sign authorizations");
        }
        if (binding.targetCount() > limits.maxTargets()) {
            return receipt.fail(CoreRoadWriteFailure.PHYSICAL_SIGN_TARGET_BUDGET_EXCEEDED,
                    "physical-sign targets");
        }
        if (binding.structureCellCount() > limits.maxStructureClaims()) {
            return receipt.fail(
                    CoreRoadWriteFailure.PHYSICAL_SIGN_STRUCTURE_BUDGET_EXCEEDED,
                    "physical-sign structure claims");
        }
        if (binding.probeCellCount() > limits.maxProbeCells()) {
            return receipt.fail(CoreRoadWriteFailure.PHYSICAL_SIGN_PROBE_BUDGET_EXCEEDED,
                    "physical-sign probe cells");
        }
        // Occurrences are summed across all three reservation kinds of every authorization and
        // checked after each authorization, so an oversized set stops early; the catch maps a long
        // overflow to the same budget failure.
        long reservations = 0;
        try {
            for (var plan : plans.plans()) {
                for (var authorization : plan.authorizations()) {
                    var geometry = authorization.geometry();
                    reservations = Math.addExact(reservations,
                            geometry.vehicleEnvelopeCells().size());
                    reservations = Math.addExact(reservations,
                            geometry.pedestrianEnvelopeCells().size());
                    reservations = Math.addExact(reservations,
                            geometry.sightLineCells().size());
                    if (reservations > limits.maxReservationOccurrences()) {
                        return receipt.fail(
                                CoreRoadWriteFailure
                                        .PHYSICAL_SIGN_RESERVATION_OCCURRENCE_BUDGET_EXCEEDED,
                                "physical-sign reservation occurrences");
                    }
                }
            }
        } catch (ArithmeticException e) {
            return receipt.fail(
                    CoreRoadWriteFailure
                            .PHYSICAL_SIGN_RESERVATION_OCCURRENCE_BUDGET_EXCEEDED,
                    "physical-sign reservation occurrence overflow");
        }
        // Estimated work is plans + requests + structure cells + reservation occurrences, the same
        // units charge() consumes during the merge. For example, 2 plans, 3 authorizations, 10
        // cells and 40 occurrences give 55 units.
        long work;
        try {
            work = Math.addExact(Math.addExact(
                    (long) binding.planCount(), binding.requestCount()),
                    Math.addExact(binding.structureCellCount(), reservations));
        } catch (ArithmeticException e) {
            return receipt.fail(CoreRoadWriteFailure.PHYSICAL_SIGN_WORK_BUDGET_EXCEEDED,
                    "physical-sign work overflow");
        }
        if (work > limits.maxWorkUnits()) {
            return receipt.fail(CoreRoadWriteFailure.PHYSICAL_SIGN_WORK_BUDGET_EXCEEDED,
                    "physical-sign complete work");
        }
        return CoreRoadWriteFailure.NONE;
    }

    /**
     * Confirms the decoded sign set and the verified signs describe the same persisted artifact
     * and topology and were built on this base plan's roots, then repeats the count budgets and
     * checks known work without reservations.
     */
    private static CoreRoadWriteFailure validatePhysicalSignBindings(
            CoreRoadWritePlan base, PhysicalStructurePlan physical,
            DecodedTopologyBoundPhysicalSignPlanSet sign,
            VerifiedTopologyBoundPhysicalSigns verified,
            CorePhysicalSignMergeLimits limits, MutableSignReceipt receipt) {
        var binding = sign.binding();
        // A sign set that was verified without a persisted artifact cannot be merged at all.
        if (!verified.persistedArtifactBound()) {
            return receipt.fail(CoreRoadWriteFailure.PHYSICAL_SIGN_ARTIFACT_REQUIRED,
                    "persisted physical-sign artifact required");
        }
        // The signs and the physical structure plan must be for the same route revision, otherwise
        // their cells could refer to different road layouts.
        if (verified.routeRevision() != physical.routeRevision()) {
            return receipt.fail(CoreRoadWriteFailure.PHYSICAL_SIGN_ROUTE_REVISION_MISMATCH,
                    "physical-sign/structure route revision");
        }
        // The verified artifact hash must be present and equal to the decoded one; the remaining
        // checks tie set, topology, projection and layout roots, base graph, engineering and
        // alignment roots, and each declared count to the verified values.
        if (verified.physicalArtifactSha256().filter(sign.artifactSha256()::equals).isEmpty()
                || !binding.setRootSha256().equals(verified.physicalPlanSetRootSha256())
                || !binding.topologyReferenceSetRootSha256().equals(
                        verified.topologyReferenceSetRootSha256())
                || !sign.topologyProjectionRootSha256().equals(
                        verified.projectionRootSha256())
                || !sign.localizedLayoutPlanRootSha256().equals(
                        verified.localizedLayoutPlanRootSha256())
                || !base.graphRootSha256().equals(verified.graphRootSha256())
                || !base.engineeringRootSha256().equals(
                        verified.engineeringRootSha256())
                || !base.alignmentRootSha256().equals(verified.alignmentRootSha256())
                || binding.planCount() != sign.plans().size()
                || binding.planCount() != verified.physicalPlanCount()
                || binding.requestCount() != verified.authorizationCount()
                || binding.targetCount() != verified.targetCount()
                || binding.structureCellCount()
                        != verified.receipt().structureCellsChecked()) {
            return receipt.fail(CoreRoadWriteFailure.PHYSICAL_SIGN_ROOT_MISMATCH,
                    "physical-sign persisted/topology roots");
        }
        // These budget checks repeat the preflight ones against the same binding and limits, so
        // this method also holds its bounds when called without a preflight.
        if (binding.planCount() > limits.maxPlans()) {
            return receipt.fail(CoreRoadWriteFailure.PHYSICAL_SIGN_PLAN_BUDGET_EXCEEDED,
                    "physical-sign plans");
        }
        if (binding.requestCount() > limits.maxAuthorizations()) {
            return receipt.fail(
                    CoreRoadWriteFailure.PHYSICAL_SIGN_AUTHORIZATION_BUDGET_EXCEEDED,
                    "physical-sign authorizations");
        }
        if (binding.targetCount() > limits.maxTargets()) {
            return receipt.fail(CoreRoadWriteFailure.PHYSICAL_SIGN_TARGET_BUDGET_EXCEEDED,
                    "physical-sign targets");
        }
        if (binding.structureCellCount() > limits.maxStructureClaims()) {
            return receipt.fail(
                    CoreRoadWriteFailure.PHYSICAL_SIGN_STRUCTURE_BUDGET_EXCEEDED,
                    "physical-sign structure claims");
        }
        if (binding.probeCellCount() > limits.maxProbeCells()) {
            return receipt.fail(CoreRoadWriteFailure.PHYSICAL_SIGN_PROBE_BUDGET_EXCEEDED,
                    "physical-sign probe cells");
        }
        // Known work here leaves out reservation occurrences, which only the preflight and the
        // live charging count; addExact throws rather than wrapping.
        long aggregate = Math.addExact(Math.addExact(
                (long) binding.planCount(), binding.requestCount()),
                binding.structureCellCount());
        return aggregate <= limits.maxWorkUnits()
                ? CoreRoadWriteFailure.NONE
                : receipt.fail(CoreRoadWriteFailure.PHYSICAL_SIGN_WORK_BUDGET_EXCEEDED,
                "physical-sign known work");
    }

    /**
     * Adds one kind of clearance for one authorization. Each position is charged and checked
     * against sign structures and solid base claims, then added to the cell's owner set. The first
     * failure stops the loop and leaves its detail in the receipt.
     */
    private static CoreRoadWriteFailure collectReservations(
            CoreRoadReservationKind kind, List<RoadPosition> cells,
            PhysicalSignPlacementAuthorization authorization,
            TreeMap<Cell, CoreRoadWriteClaim> baseClaims,
            TreeMap<Cell, SignCellOwner> structureCells,
            TreeMap<Cell, TreeSet<CoreRoadReservationOwner>> reservations,
            CorePhysicalSignMergeLimits limits, MutableSignReceipt receipt) {
        for (var position : cells) {
            // The occurrence budget is checked before charging work, so an overrun is reported as
            // an occurrence failure rather than a work failure.
            if (receipt.reservationOccurrencesExamined
                    >= limits.maxReservationOccurrences()) {
                return receipt.fail(
                        CoreRoadWriteFailure
                                .PHYSICAL_SIGN_RESERVATION_OCCURRENCE_BUDGET_EXCEEDED,
                        "physical-sign reservation occurrences");
            }
            if (!receipt.charge(limits)) {
                return receipt.fail(
                        CoreRoadWriteFailure.PHYSICAL_SIGN_WORK_BUDGET_EXCEEDED,
                        "physical-sign reservation work");
            }
            receipt.reservationOccurrencesExamined++;
            // A reservation in another dimension than its sign would map into the wrong
            // reservation chunk.
            if (!authorization.sign().dimension().equals(position.dimension())) {
                return receipt.fail(CoreRoadWriteFailure.SOURCE_ADDRESS_MISMATCH,
                        position.canonicalToken() + ":sign-reservation");
            }
            var cell = cell(position);
            // Any sign structure in a clearance cell collides except the single exemption below;
            // this includes the structures of the sign being cleared.
            var signOwner = structureCells.get(cell);
            if (signOwner != null) {
                // A sign's own panel may lie in its own sight line.
                if (kind == CoreRoadReservationKind.SIGHT_LINE
                        && signOwner.signId.equals(authorization.sign().id())
                        && signOwner.role == SignStructureRole.PANEL) {
                    // Exempt panel cells are counted but not reserved, so they do not appear among
                    // the reservations.
                    receipt.sightPanelExemptions++;
                    continue;
                }
                return receipt.fail(CoreRoadWriteFailure.PHYSICAL_SIGN_CLEARANCE_COLLISION,
                        cell.canonicalToken() + ":sign-structure");
            }
            // A base claim whose material role is EXCAVATED_AIR leaves the cell open, so it may
            // also be reserved; any other base material counts as a solid collision.
            var baseClaim = baseClaims.get(cell);
            if (baseClaim != null && baseClaim.write().materialRole()
                    != MaterialRole.EXCAVATED_AIR) {
                return receipt.fail(CoreRoadWriteFailure.PHYSICAL_SIGN_CLEARANCE_COLLISION,
                        cell.canonicalToken() + ":core-solid");
            }
            // The reservation budget counts distinct cells, so a new owner on an already reserved
            // cell does not use up more of it.
            var owners = reservations.get(cell);
            if (owners == null) {
                if (reservations.size() >= limits.maxReservations()) {
                    return receipt.fail(
                            CoreRoadWriteFailure.PHYSICAL_SIGN_RESERVATION_BUDGET_EXCEEDED,
                            cell.canonicalToken());
                }
                owners = new TreeSet<>();
                reservations.put(cell, owners);
            }
            // Owners differ by sign, purpose, kind and roots, so one cell may hold several signs
            // or both vehicle and pedestrian clearance from one sign. Listing the same cell twice
            // in one list gives an equal owner and is rejected.
            var owner = new CoreRoadReservationOwner(
                    authorization.sign().id(), authorization.purpose(), kind,
                    authorization.rootSha256(),
                    authorization.geometry().rootSha256());
            if (!owners.add(owner)) {
                return receipt.fail(CoreRoadWriteFailure.SOURCE_ADDRESS_MISMATCH,
                        cell.canonicalToken() + ":duplicate-sign-reservation");
            }
            receipt.reservationOccurrencesRetained++;
        }
        return CoreRoadWriteFailure.NONE;
    }

    /**
     * PANEL cells become sign faces written in the block entity phase; POST, CROSSBEAM and
     * FOUNDATION become sign supports written in the support phase. The switch covers every role,
     * so a new role will not compile until it is mapped here.
     */
    private static PreparedBlockWrite signWrite(SignStructureCell cell) {
        var position = cell.position();
        return switch (cell.role()) {
            case PANEL -> new PreparedBlockWrite(
                    position.x(), position.y(), position.z(),
                    WritePhase.BLOCK_ENTITY, MaterialRole.SIGN_FACE);
            case POST, CROSSBEAM, FOUNDATION -> new PreparedBlockWrite(
                    position.x(), position.y(), position.z(), WritePhase.SUPPORT,
                    MaterialRole.SIGN_SUPPORT);
        };
    }

    /**
     * Groups reservations by dimension and containing chunk, the same way buildChunks groups
     * claims. A new chunk is checked against the chunk budget and each added reservation against
     * the per-chunk cap, returning the first overrun.
     */
    private static BuildReservationChunks buildReservationChunks(
            TreeMap<Cell, CoreRoadReservation> reservations,
            CorePhysicalSignMergeLimits limits) {
        var chunks = new TreeMap<ChunkAddress, List<CoreRoadReservation>>();
        for (var entry : reservations.entrySet()) {
            var cell = entry.getKey();
            var address = new ChunkAddress(
                    cell.dimension, ChunkKey.containing(cell.x, cell.z));
            var entries = chunks.get(address);
            if (entries == null) {
                if (chunks.size() >= limits.maxReservationChunks()) {
                    return BuildReservationChunks.failure(
                            CoreRoadWriteFailure
                                    .PHYSICAL_SIGN_RESERVATION_CHUNK_BUDGET_EXCEEDED,
                            address.canonicalToken());
                }
                entries = new ArrayList<>();
                chunks.put(address, entries);
            }
            if (entries.size() >= limits.maxReservationsPerChunk()) {
                return BuildReservationChunks.failure(
                        CoreRoadWriteFailure
                                .PHYSICAL_SIGN_RESERVATION_CHUNK_CELL_BUDGET_EXCEEDED,
                        address.canonicalToken());
            }
            entries.add(entry.getValue());
        }
        var prepared = new ArrayList<CoreRoadReservationChunk>(chunks.size());
        chunks.forEach((address, entries) -> prepared.add(new CoreRoadReservationChunk(
                address.dimension, address.chunk, entries)));
        return BuildReservationChunks.success(prepared);
    }

    /**
     * Copies every field of the base receipt and substitutes only the final claim and chunk
     * counts.
     */
    private static CoreRoadWriteReceipt copyWithFinalCounts(
            CoreRoadWriteReceipt base, int finalClaims, int chunks) {
        return new CoreRoadWriteReceipt(
                base.graphRootSha256(), base.engineeringRootSha256(),
                base.alignmentRootSha256(), base.heightProfileRootSha256(),
                base.geometryPolicyRootSha256(), base.surfacePlanRootSha256(),
                base.gatewayWritePlanRootSha256(), base.gatewayTransitionPlanRootSha256(),
                base.gatewayAttachmentSetRootSha256(), base.physicalStructurePlanRootSha256(),
                base.physicalGeometryBindingRootSha256(), base.physicalManifestSetRootSha256(),
                base.limitsRootSha256(), base.surfaceClaimsSubmitted(), base.surfaceClaimsIndexed(),
                base.gatewayMutationsSubmitted(), base.gatewayMutationsExamined(),
                base.gatewayMutationsApplied(), base.gatewayRetains(), base.gatewayReplacements(),
                base.gatewayAdditions(), base.gatewayRemovals(), base.physicalClaimsSubmitted(),
                base.physicalClaimsExamined(), base.physicalClaimsAccepted(), finalClaims, chunks);
    }

    /**
     * Sign rejections always carry the frozen sign receipt, so a caller can see how far the merge
     * got even when the base compile succeeded.
     */
    private static CoreRoadWriteResult rejectPhysicalSigns(
            CoreRoadWriteFailure failure, String detail,
            CoreRoadWriteReceipt baseReceipt, MutableSignReceipt signReceipt) {
        return new CoreRoadWriteResult(
                Optional.empty(), failure, detail, baseReceipt,
                Optional.of(signReceipt.freeze()));
    }

    /**
     * Marker type passed as proof to the plan issue factories; it has no state.
     */
    static final class CoreIssueProof implements CoreRoadWritePlan.IssueProof {
        private CoreIssueProof() {
        }
    }

    /**
     * Walks the surface slices in order, confirming each write lies inside its slice's chunk and
     * that no cell repeats, and builds one surface claim per write. The final claim budget is
     * checked after each insert so an oversized basis stops as soon as it passes the limit.
     */
    private static CoreRoadWriteFailure indexSurface(
            CompiledRouteSurfacePlan plan, CoreRoadWriteLimits limits,
            TreeMap<Cell, CoreRoadWriteClaim> claims, MutableReceipt receipt) {
        for (var chunk : plan.slices()) {
            for (var staged : chunk.claims()) {
                var write = staged.write();
                // A write outside its declared chunk is treated as an addressing error and
                // reported with the slice dimension and the write coordinates.
                if (!atChunk(write, chunk.chunk())) {
                    return receipt.fail(CoreRoadWriteFailure.SOURCE_ADDRESS_MISMATCH,
                            chunk.dimension() + ":surface:" + address(write));
                }
                var cell = new Cell(chunk.dimension(), write.x(), write.y(), write.z());
                if (claims.putIfAbsent(cell, CoreRoadWriteClaim.surface(
                        write, staged.routeIds(), staged.vehicleCapable(),
                        staged.rootSha256())) != null) {
                    return receipt.fail(
                            CoreRoadWriteFailure.DUPLICATE_SURFACE_CLAIM,
                            cell.canonicalToken());
                }
                receipt.surfaceClaimsIndexed++;
                // Checked after the insert, so the map can briefly hold maxFinalClaims + 1 entries
                // before the failure is returned.
                if (claims.size() > limits.maxFinalClaims()) {
                    return receipt.fail(
                            CoreRoadWriteFailure.FINAL_CLAIM_BUDGET_EXCEEDED,
                            "surface basis");
                }
            }
        }
        return CoreRoadWriteFailure.NONE;
    }

    /**
     * Indexes every gateway mutation by cell after confirming its dimension and x/z match the
     * chunk that lists it. A second mutation on the same cell is rejected, so each cell gets at
     * most one operation.
     */
    private static CoreRoadWriteFailure collectGatewayMutations(
            VerifiedGatewayTransitionWritePlan gateway,
            TreeMap<Cell, PreparedGatewayTransitionMutation> mutations,
            MutableReceipt receipt) {
        for (var chunk : gateway.chunks()) {
            for (var mutation : chunk.mutations()) {
                if (!chunk.dimension().equals(mutation.dimension())
                        || !atChunk(mutation.x(), mutation.z(), chunk.chunk())) {
                    return receipt.fail(
                            CoreRoadWriteFailure.SOURCE_ADDRESS_MISMATCH,
                            mutation.dimension() + ":gateway:" + mutation.x()
                                    + ":" + mutation.y() + ":" + mutation.z());
                }
                var cell = new Cell(
                        mutation.dimension(), mutation.x(), mutation.y(), mutation.z());
                if (mutations.putIfAbsent(cell, mutation) != null) {
                    return receipt.fail(
                            CoreRoadWriteFailure.DUPLICATE_GATEWAY_MUTATION,
                            cell.canonicalToken());
                }
            }
        }
        return CoreRoadWriteFailure.NONE;
    }

    /**
     * Checks every mutation against the surface claim at its cell: ADD needs an empty cell and a
     * result; the other operations need an existing claim with matching root, write and route
     * provenance, plus rules specific to each operation. Only the examined counter changes;
     * nothing is applied here.
     */
    private static CoreRoadWriteFailure validateGatewayMutations(
            TreeMap<Cell, PreparedGatewayTransitionMutation> mutations,
            TreeMap<Cell, CoreRoadWriteClaim> base, MutableReceipt receipt) {
        for (var entry : mutations.entrySet()) {
            var cell = entry.getKey();
            var mutation = entry.getValue();
            receipt.gatewayMutationsExamined++;
            if (mutation.operation() == GatewayTransitionMutationOperation.ADD_IF_EMPTY) {
                // An addition may only target a cell with no surface claim; occupied cells must
                // use retain or replace instead.
                if (base.containsKey(cell)) {
                    return receipt.fail(
                            CoreRoadWriteFailure.GATEWAY_ADD_TARGET_OCCUPIED,
                            cell.canonicalToken());
                }
                if (mutation.resultWrite().isEmpty()
                        || mutation.resultVehicleCapable().isEmpty()) {
                    return receipt.fail(
                            CoreRoadWriteFailure.SOURCE_ADDRESS_MISMATCH,
                            cell.canonicalToken() + ":add-result");
                }
                continue;
            }
            var expected = base.get(cell);
            if (expected == null) {
                return receipt.fail(
                        CoreRoadWriteFailure.GATEWAY_EXPECTED_CLAIM_MISSING,
                        cell.canonicalToken());
            }
            // The surface claim root the mutation expects must equal the root of the claim
            // actually at the cell.
            if (!mutation.expectedClaimRootSha256().orElse("")
                    .equals(expected.surfaceClaimRootSha256().orElse(""))) {
                return receipt.fail(
                        CoreRoadWriteFailure.GATEWAY_EXPECTED_CLAIM_ROOT_MISMATCH,
                        cell.canonicalToken());
            }
            if (!expected.write().equals(mutation.expectedWrite().orElse(null))) {
                return receipt.fail(
                        CoreRoadWriteFailure.GATEWAY_EXPECTED_WRITE_MISMATCH,
                        cell.canonicalToken());
            }
            // Every non-add mutation must come from a route that contributed to the existing
            // claim.
            if (!expected.routeIds().contains(mutation.routeId())) {
                return receipt.fail(
                        CoreRoadWriteFailure.GATEWAY_ROUTE_PROVENANCE_MISMATCH,
                        cell.canonicalToken());
            }
            // Replace and remove also require that route to be the claim's only contributor. For
            // example, a claim shared by routes A and B cannot be replaced by a mutation from
            // route A, though route A could still retain it.
            if (((mutation.operation() == GatewayTransitionMutationOperation.REPLACE_EXPECTED)
                    || (mutation.operation() == GatewayTransitionMutationOperation.REMOVE_EXPECTED))
                    && (expected.routeIds().size() != 1
                    || !expected.routeIds().getFirst().equals(mutation.routeId()))) {
                return receipt.fail(
                        CoreRoadWriteFailure.GATEWAY_SHARED_CONTRIBUTOR,
                        cell.canonicalToken());
            }
            if (mutation.operation() == GatewayTransitionMutationOperation.RETAIN_EXPECTED) {
                // A retain must reproduce the existing write and vehicle capability exactly; any
                // difference is reported as a capability mismatch.
                if (!mutation.resultWrite().orElseThrow().equals(expected.write())
                        || mutation.resultVehicleCapable().isEmpty()
                        || mutation.resultVehicleCapable().orElseThrow()
                                != expected.vehicleCapable()) {
                    return receipt.fail(
                            CoreRoadWriteFailure
                                    .GATEWAY_EXPECTED_VEHICLE_CAPABILITY_MISMATCH,
                            cell.canonicalToken());
                }
            }
            if (mutation.operation() == GatewayTransitionMutationOperation.REPLACE_EXPECTED) {
                if (mutation.resultWrite().isEmpty()
                        || mutation.resultVehicleCapable().isEmpty()) {
                    return receipt.fail(
                            CoreRoadWriteFailure.SOURCE_ADDRESS_MISMATCH,
                            cell.canonicalToken() + ":replace-result");
                }
                // A replacement identical in write and capability to the existing claim is
                // rejected, because it changes nothing.
                if (mutation.resultWrite().orElseThrow().equals(expected.write())
                        && mutation.resultVehicleCapable().orElseThrow()
                                == expected.vehicleCapable()) {
                    return receipt.fail(
                            CoreRoadWriteFailure.GATEWAY_EXPECTED_WRITE_MISMATCH,
                            cell.canonicalToken() + ":replace-no-change");
                }
            }
            // A removal must carry no result write or capability.
            if (mutation.operation() == GatewayTransitionMutationOperation.REMOVE_EXPECTED
                    && (mutation.resultWrite().isPresent()
                    || mutation.resultVehicleCapable().isPresent())) {
                return receipt.fail(
                        CoreRoadWriteFailure.SOURCE_ADDRESS_MISMATCH,
                        cell.canonicalToken() + ":remove-result");
            }
        }
        return CoreRoadWriteFailure.NONE;
    }

    /**
     * Applies already validated mutations to finalClaims in cell order and counts each operation
     * kind. It relies on validation having guaranteed the results and expected claims these
     * branches read.
     */
    private static void applyGatewayMutations(
            TreeMap<Cell, PreparedGatewayTransitionMutation> mutations,
            TreeMap<Cell, CoreRoadWriteClaim> base,
            TreeMap<Cell, CoreRoadWriteClaim> finalClaims,
            MutableReceipt receipt) {
        mutations.forEach((cell, mutation) -> {
            switch (mutation.operation()) {
                // Retained and replaced cells are rebuilt from the original claim in base, keeping
                // its route ids and surface root while taking the mutation's result write.
                case RETAIN_EXPECTED -> {
                    finalClaims.put(cell, gatewayClaim(mutation, base.get(cell)));
                    receipt.gatewayRetains++;
                }
                case REPLACE_EXPECTED -> {
                    finalClaims.put(cell, gatewayClaim(mutation, base.get(cell)));
                    receipt.gatewayReplacements++;
                }
                case ADD_IF_EMPTY -> {
                    // An added cell has no prior claim, so its route list is only the mutation's
                    // own route.
                    finalClaims.put(cell, CoreRoadWriteClaim.gateway(
                            mutation.resultWrite().orElseThrow(),
                            List.of(mutation.routeId()),
                            mutation.resultVehicleCapable().orElseThrow(),
                            "", mutation.rootSha256()));
                    receipt.gatewayAdditions++;
                }
                case REMOVE_EXPECTED -> {
                    // Removal drops the cell from the final map only; it stays in base and in the
                    // gateway cell set, which keeps physical claims out of it.
                    finalClaims.remove(cell);
                    receipt.gatewayRemovals++;
                }
            }
            receipt.gatewayMutationsApplied++;
        });
    }

    /**
     * Combines the mutation's result write and capability with the original claim's route ids and
     * surface root, then stamps the mutation root as the gateway provenance.
     */
    private static CoreRoadWriteClaim gatewayClaim(
            PreparedGatewayTransitionMutation mutation, CoreRoadWriteClaim expected) {
        return CoreRoadWriteClaim.gateway(
                mutation.resultWrite().orElseThrow(), expected.routeIds(),
                mutation.resultVehicleCapable().orElseThrow(),
                expected.surfaceClaimRootSha256().orElseThrow(),
                mutation.rootSha256());
    }

    /**
     * Indexes physical claims by cell after checking each lies in its slice's chunk; a second
     * claim on the same cell is a collision within the physical plan itself.
     */
    private static CoreRoadWriteFailure collectPhysicalClaims(
            PhysicalStructurePlan plan,
            TreeMap<Cell, PhysicalStructureClaim> claims, MutableReceipt receipt) {
        for (var chunk : plan.slices()) {
            for (var claim : chunk.claims()) {
                var write = claim.write();
                if (!atChunk(write, chunk.chunk())) {
                    return receipt.fail(CoreRoadWriteFailure.SOURCE_ADDRESS_MISMATCH,
                            chunk.dimension() + ":physical:" + address(write));
                }
                var cell = new Cell(chunk.dimension(), write.x(), write.y(), write.z());
                if (claims.putIfAbsent(cell, claim) != null) {
                    return receipt.fail(CoreRoadWriteFailure.PHYSICAL_CLAIM_COLLISION,
                            cell.canonicalToken() + ":duplicate-physical");
                }
            }
        }
        return CoreRoadWriteFailure.NONE;
    }

    /**
     * Adds physical claims in cell order to the final map, refusing any cell already used by
     * surface, gateway or final claims. Examined and accepted counts both advance, so after a
     * failure they differ by one.
     */
    private static CoreRoadWriteFailure acceptPhysicalClaims(
            TreeMap<Cell, PhysicalStructureClaim> physical,
            TreeMap<Cell, CoreRoadWriteClaim> surface, Set<Cell> gateway,
            TreeMap<Cell, CoreRoadWriteClaim> finalClaims, CoreRoadWriteLimits limits,
            MutableReceipt receipt) {
        for (var entry : physical.entrySet()) {
            var cell = entry.getKey();
            var claim = entry.getValue();
            receipt.physicalClaimsExamined++;
            if (surface.containsKey(cell) || gateway.contains(cell)
                    || finalClaims.containsKey(cell)) {
                return receipt.fail(
                        CoreRoadWriteFailure.PHYSICAL_CLAIM_COLLISION,
                        cell.canonicalToken());
            }
            // Checked before the put, so the final map never grows past maxFinalClaims through
            // physical claims.
            if (finalClaims.size() >= limits.maxFinalClaims()) {
                return receipt.fail(
                        CoreRoadWriteFailure.FINAL_CLAIM_BUDGET_EXCEEDED,
                        cell.canonicalToken());
            }
            finalClaims.put(cell, CoreRoadWriteClaim.physical(
                    claim.write(), claim.routeId(), claim.vehicleCapable(),
                    claim.rootSha256(), claim.manifestRootSha256()));
            receipt.physicalClaimsAccepted++;
        }
        return CoreRoadWriteFailure.NONE;
    }

    /**
     * Groups claims by dimension and chunk; since the claims are visited in Cell order, each
     * chunk's list is ordered by y, z, x. A new chunk must fit under maxChunks and each claim
     * under maxClaimsPerChunk; with maxChunks 2, the first claim in a third distinct chunk fails.
     */
    private static BuildChunks buildChunks(
            TreeMap<Cell, CoreRoadWriteClaim> claims, CoreRoadWriteLimits limits) {
        var grouped = new TreeMap<ChunkAddress, List<CoreRoadWriteClaim>>();
        for (var entry : claims.entrySet()) {
            var cell = entry.getKey();
            var address = new ChunkAddress(
                    cell.dimension, ChunkKey.containing(cell.x, cell.z));
            var chunkClaims = grouped.get(address);
            if (chunkClaims == null) {
                if (grouped.size() >= limits.maxChunks()) {
                    return BuildChunks.failure(
                            CoreRoadWriteFailure.CHUNK_BUDGET_EXCEEDED,
                            address.canonicalToken());
                }
                chunkClaims = new ArrayList<>();
                grouped.put(address, chunkClaims);
            }
            if (chunkClaims.size() >= limits.maxClaimsPerChunk()) {
                return BuildChunks.failure(
                        CoreRoadWriteFailure.CHUNK_CLAIM_BUDGET_EXCEEDED,
                        address.canonicalToken());
            }
            chunkClaims.add(entry.getValue());
        }
        var chunks = new ArrayList<CoreRoadWriteChunk>(grouped.size());
        grouped.forEach((address, writes) -> chunks.add(new CoreRoadWriteChunk(
                address.dimension, address.chunk, writes)));
        return BuildChunks.success(chunks);
    }

    private static CoreRoadWriteResult reject(
            CoreRoadWriteFailure failure, String detail, MutableReceipt receipt) {
        // Every base rejection returns an empty plan and a frozen copy of the receipt as filled so
        // far.
        return new CoreRoadWriteResult(Optional.empty(), failure, detail, receipt.freeze());
    }

    private static Cell cell(RoadPosition position) {
        return new Cell(
                position.dimension(), position.x(), position.y(), position.z());
    }

    private static RoadPosition position(Cell cell) {
        return new RoadPosition(
                cell.dimension, cell.x, cell.y, cell.z);
    }

    /**
     * Cross-checks the roots each input claims to be built from: the graph digest and engineering
     * root from the network, the policy root, and the surface plan root must agree across the
     * surface, gateway and physical plans. The gateway's multi-city flag must also match the
     * requested variant.
     */
    private static boolean rootsMatch(
            EngineeredRoadNetwork network, CompiledRouteSurfacePlan plan,
            VerifiedGatewayTransitionWritePlan gateway,
            PhysicalStructurePlan physical, RouteSurfaceGeometryPolicy policy,
            boolean multiCityComposite) {
        var graphRoot = network.graph().deterministicDigest();
        var engineeringRoot = network.engineeringRoot();
        var policyRoot = policy.rootSha256();
        return gateway.multiCityMerged() == multiCityComposite
                && graphRoot.equals(plan.graphRootSha256())
                && engineeringRoot.equals(plan.engineeringRootSha256())
                && policyRoot.equals(plan.geometryPolicyRootSha256())
                && plan.rootSha256().equals(gateway.routeSurfacePlanRootSha256())
                && policyRoot.equals(gateway.geometryPolicyRootSha256())
                && graphRoot.equals(physical.graphRootSha256())
                && engineeringRoot.equals(physical.engineeringRootSha256())
                && plan.rootSha256().equals(physical.routeSurfaceRootSha256())
                && plan.heightProfileRootSha256().equals(
                        physical.routeHeightProfileRootSha256())
                && policyRoot.equals(physical.geometryPolicyRootSha256());
    }

    private static boolean atChunk(PreparedBlockWrite write, ChunkKey chunk) {
        return atChunk(write.x(), write.z(), chunk);
    }

    private static boolean atChunk(int x, int z, ChunkKey chunk) {
        // Math.floorDiv keeps negative coordinates in the right chunk: x = -1 gives chunk -1, x =
        // 15 gives 0 and x = 16 gives 1, where plain division would put -1 in chunk 0.
        return Math.floorDiv(x, 16) == chunk.x() && Math.floorDiv(z, 16) == chunk.z();
    }

    /**
     * Coordinate text used only in failure details.
     */
    private static String address(PreparedBlockWrite write) {
        return write.x() + ":" + write.y() + ":" + write.z();
    }

    /**
     * Orders chunks by dimension name and then by the chunk key's own ordering, so grouped output
     * is stable across runs.
     */
    private record ChunkAddress(
            String dimension, ChunkKey chunk)
            implements Comparable<ChunkAddress> {
        @Override
        public int compareTo(ChunkAddress other) {
            int byDimension = dimension.compareTo(other.dimension);
            return byDimension != 0 ? byDimension : chunk.compareTo(other.chunk);
        }

        private String canonicalToken() {
            return dimension + ":" + chunk.x() + ":" + chunk.z();
        }
    }

    /**
     * Orders cells by dimension, then y, z and x, so a dimension's cells are visited layer by
     * layer. Record equality uses the same four fields, which keeps TreeMap lookups consistent
     * with equals.
     */
    private record Cell(String dimension, int x, int y, int z)
            implements Comparable<Cell> {
        @Override
        public int compareTo(Cell other) {
            int byDimension = dimension.compareTo(other.dimension);
            if (byDimension != 0) {
                return byDimension;
            }
            int byY = Integer.compare(y, other.y);
            if (byY != 0) {
                return byY;
            }
            int byZ = Integer.compare(z, other.z);
            return byZ != 0 ? byZ : Integer.compare(x, other.x);
        }

        private String canonicalToken() {
            return dimension + ":" + x + ":" + y + ":" + z;
        }
    }

    /**
     * Result holder for buildChunks: on success the chunk list is copied and the failure is NONE;
     * on failure the list is empty and the detail names the chunk that overflowed.
     */
    private static final class BuildChunks {
        private final CoreRoadWriteFailure failure;
        private final String detail;
        private final List<CoreRoadWriteChunk> chunks;

        private BuildChunks(
                CoreRoadWriteFailure failure, String detail,
                List<CoreRoadWriteChunk> chunks) {
            this.failure = failure;
            this.detail = detail;
            this.chunks = chunks;
        }

        private static BuildChunks success(List<CoreRoadWriteChunk> chunks) {
            return new BuildChunks(
                    CoreRoadWriteFailure.NONE, "", List.copyOf(chunks));
        }

        private static BuildChunks failure(
                CoreRoadWriteFailure failure, String detail) {
            return new BuildChunks(failure, detail, List.of());
        }
    }

    /**
     * Same success and failure shape as BuildChunks, for reservation chunks.
     */
    private static final class BuildReservationChunks {
        private final CoreRoadWriteFailure failure;
        private final String detail;
        private final List<CoreRoadReservationChunk> chunks;

        private BuildReservationChunks(
                CoreRoadWriteFailure failure, String detail,
                List<CoreRoadReservationChunk> chunks) {
            this.failure = failure;
            this.detail = detail;
            this.chunks = chunks;
        }

        private static BuildReservationChunks success(
                List<CoreRoadReservationChunk> chunks) {
            return new BuildReservationChunks(
                    CoreRoadWriteFailure.NONE, "", List.copyOf(chunks));
        }

        private static BuildReservationChunks failure(
                CoreRoadWriteFailure failure, String detail) {
            return new BuildReservationChunks(failure, detail, List.of());
        }
    }

    /**
     * Which sign and structure role owns a sign structure cell; used to allow a sign's own panel
     * inside its sight line.
     */
    private record SignCellOwner(String signId, SignStructureRole role) {
    }

    /**
     * Mutable counters for one sign merge: the roots and declared counts are fixed at
     * construction, and the examined, accepted and compiled counters and work units are advanced
     * during the merge before freeze() snapshots them.
     */
    private static final class MutableSignReceipt {
        private final String physicalSignPlanSetRoot;
        private final String physicalSignArtifact;
        private final String topologyReferenceSetRoot;
        private final String authorizationBindingRoot;
        private final String topologySignPlanRoot;
        private final String projectionRoot;
        private final String localizedLayoutPlanRoot;
        private final String replayRoot;
        private final String routingTopologyRoot;
        private final String verifiedPhysicalSignsRoot;
        private final String limitsRoot;
        private final long routeRevision;
        private final int plansSubmitted;
        private final int authorizationsSubmitted;
        private final int targetsSubmitted;
        private final int structureClaimsSubmitted;
        private final int probeCellsSubmitted;
        private int plansExamined;
        private int authorizationsExamined;
        private int structureClaimsExamined;
        private int structureClaimsAccepted;
        private int reservationOccurrencesExamined;
        private int reservationOccurrencesRetained;
        private int sightPanelExemptions;
        private int reservationsCompiled;
        private int reservationChunksCompiled;
        /**
         * Work units charged so far; charge() never lets it pass the limit's maxWorkUnits.
         */
        private long workUnits;
        /**
         * Detail of the most recent failure; callers read it right after a method returns a
         * failure code.
         */
        private String detail = "";

        private MutableSignReceipt(
                DecodedTopologyBoundPhysicalSignPlanSet physicalSigns,
                VerifiedTopologyBoundPhysicalSigns verified,
                CorePhysicalSignMergeLimits limits) {
            var binding = physicalSigns.binding();
            this.physicalSignPlanSetRoot = binding.setRootSha256();
            this.physicalSignArtifact = physicalSigns.artifactSha256();
            this.topologyReferenceSetRoot = binding.topologyReferenceSetRootSha256();
            this.authorizationBindingRoot = verified.authorizationBindingRootSha256();
            this.topologySignPlanRoot = verified.topologySignPlanRootSha256();
            this.projectionRoot = physicalSigns.topologyProjectionRootSha256();
            this.localizedLayoutPlanRoot = physicalSigns.localizedLayoutPlanRootSha256();
            this.replayRoot = verified.replayRootSha256();
            this.routingTopologyRoot = verified.routingTopologyRootSha256();
            this.verifiedPhysicalSignsRoot = verified.rootSha256();
            this.limitsRoot = limits.rootSha256();
            this.routeRevision = verified.routeRevision();
            this.plansSubmitted = binding.planCount();
            this.authorizationsSubmitted = binding.requestCount();
            this.targetsSubmitted = binding.targetCount();
            this.structureClaimsSubmitted = binding.structureCellCount();
            this.probeCellsSubmitted = binding.probeCellCount();
        }

        private CoreRoadWriteFailure fail(CoreRoadWriteFailure failure, String detail) {
            this.detail = detail;
            return failure;
        }

        /**
         * Refuses once workUnits has reached the limit, so with maxWorkUnits 55 exactly 55 charges
         * succeed and the 56th returns false.
         */
        private boolean charge(CorePhysicalSignMergeLimits limits) {
            if (workUnits >= limits.maxWorkUnits()) {
                return false;
            }
            workUnits++;
            return true;
        }

        /**
         * Snapshots the roots and every counter into the immutable merge receipt; it may be called
         * more than once, as each rejection path does.
         */
        private CorePhysicalSignMergeReceipt freeze() {
            return new CorePhysicalSignMergeReceipt(
                    physicalSignPlanSetRoot, physicalSignArtifact,
                    topologyReferenceSetRoot, authorizationBindingRoot,
                    topologySignPlanRoot, projectionRoot,
                    localizedLayoutPlanRoot, replayRoot, routingTopologyRoot,
                    verifiedPhysicalSignsRoot, limitsRoot, routeRevision,
                    plansSubmitted, plansExamined, authorizationsSubmitted,
                    authorizationsExamined, targetsSubmitted,
                    structureClaimsSubmitted, structureClaimsExamined,
                    structureClaimsAccepted, probeCellsSubmitted,
                    reservationOccurrencesExamined,
                    reservationOccurrencesRetained, sightPanelExemptions,
                    reservationsCompiled, reservationChunksCompiled, workUnits);
        }
    }

    /**
     * Mutable counters for one base compile. Roots and submitted totals are read from the inputs
     * at construction; the stage counters, final claim count and chunk count are filled in as the
     * pipeline advances.
     */
    private static final class MutableReceipt {
        private final String graphRoot;
        private final String engineeringRoot;
        private final String alignmentRoot;
        private final String heightProfileRoot;
        private final String policyRoot;
        private final String surfaceRoot;
        private final String gatewayRoot;
        private final String transitionRoot;
        private final String attachmentRoot;
        private final String physicalRoot;
        private final String geometryBindingRoot;
        private final String manifestSetRoot;
        private final String limitsRoot;
        private final int surfaceClaimsSubmitted;
        private final int gatewayMutationsSubmitted;
        private final int physicalClaimsSubmitted;
        private int surfaceClaimsIndexed;
        private int gatewayMutationsExamined;
        private int gatewayMutationsApplied;
        private int gatewayRetains;
        private int gatewayReplacements;
        private int gatewayAdditions;
        private int gatewayRemovals;
        private int physicalClaimsExamined;
        private int physicalClaimsAccepted;
        private int finalClaims;
        private int chunksCompiled;
        /**
         * Detail of the most recent failure, set by fail() and read by compileBase right after a
         * stage returns.
         */
        private String detail = "";

        private MutableReceipt(
                EngineeredRoadNetwork network, CompiledRouteSurfacePlan plan,
                VerifiedGatewayTransitionWritePlan gateway,
                PhysicalStructurePlan physical, RouteSurfaceGeometryPolicy policy,
                CoreRoadWriteLimits limits) {
            this.graphRoot = network.graph().deterministicDigest();
            this.engineeringRoot = network.engineeringRoot();
            this.alignmentRoot = plan.alignmentRootSha256();
            this.heightProfileRoot = plan.heightProfileRootSha256();
            this.policyRoot = policy.rootSha256();
            this.surfaceRoot = plan.rootSha256();
            this.gatewayRoot = gateway.rootSha256();
            this.transitionRoot = gateway.transitionPlanRootSha256();
            this.attachmentRoot = gateway.attachmentSetRootSha256();
            this.physicalRoot = physical.rootSha256();
            this.geometryBindingRoot = physical.geometryBindingRootSha256();
            this.manifestSetRoot = physical.manifestSetRootSha256();
            this.limitsRoot = limits.rootSha256();
            this.surfaceClaimsSubmitted = plan.totalWrites();
            this.gatewayMutationsSubmitted = gateway.totalMutations();
            this.physicalClaimsSubmitted = physical.totalWrites();
        }

        /**
         * Stores the detail and returns the failure unchanged, so stages can write return
         * receipt.fail(...) in one step.
         */
        private CoreRoadWriteFailure fail(CoreRoadWriteFailure failure, String detail) {
            this.detail = detail;
            return failure;
        }

        /**
         * Produces the immutable receipt from the current counters; fields not reached before a
         * rejection stay zero.
         */
        private CoreRoadWriteReceipt freeze() {
            return new CoreRoadWriteReceipt(
                    graphRoot, engineeringRoot, alignmentRoot, heightProfileRoot,
                    policyRoot, surfaceRoot, gatewayRoot, transitionRoot,
                    attachmentRoot, physicalRoot, geometryBindingRoot,
                    manifestSetRoot, limitsRoot, surfaceClaimsSubmitted,
                    surfaceClaimsIndexed, gatewayMutationsSubmitted,
                    gatewayMutationsExamined, gatewayMutationsApplied,
                    gatewayRetains, gatewayReplacements, gatewayAdditions,
                    gatewayRemovals, physicalClaimsSubmitted,
                    physicalClaimsExamined, physicalClaimsAccepted,
                    finalClaims, chunksCompiled);
        }
    }
}

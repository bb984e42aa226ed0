/*
 * Builds the drivable corridor for one route by walking the route's height stations from the
 * surface plan. For each station it decides whether the floor comes from a road-surface claim, a
 * bridge deck or a tunnel floor. It then checks every cell across the corridor width for a
 * matching floor, support and clearance claim. Each accepted claim becomes a VehicleCorridorClaim
 * and is folded, together with the root of the source claim it rests on, into a binding SHA-256. A
 * mutable receipt counts stations, lookups and work units against the limits and is frozen into
 * the result on success and on failure. Internal Abort exceptions and arithmetic overflow become
 * rejected results, while bad arguments caught before the main try block escape as exceptions.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.CompiledRouteSurfaceClaim;
import com.ixnovik.roadnetwork.materialization.CompiledRouteSurfacePlan;
import com.ixnovik.roadnetwork.materialization.MaterialRole;
import com.ixnovik.roadnetwork.materialization.MaterialVariant;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.VerifiedRouteSurfaceHeightProfile;
import com.ixnovik.roadnetwork.materialization.WritePhase;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.structure.StructureKind;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureClaim;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructurePlan;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureRole;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidencePurpose;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.IntFunction;

/**
 * Compiles a route's vehicle corridor (floor, support and clearance per station) from the
 * route-surface and physical-structure claim plans.
 */
public final class VehicleCorridorCompiler {
    /**
     * Proof token handed to CompiledVehicleCorridor.issue. Its constructor is private, so
     * instances can be created only inside this compiler, and the code here creates just
     * ISSUE_PROOF.
     */
    static final class CorridorIssueProof implements CompiledVehicleCorridor.IssueProof {
        private CorridorIssueProof() {
        }
    }

    private static final CorridorIssueProof ISSUE_PROOF = new CorridorIssueProof();

    /**
     * Compiles without physical evidence, so bridge and tunnel stations are rejected.
     */
    public VehicleCorridorCompilationResult compile(
        String routeId,
        CompiledRouteSurfacePlan surfacePlan,
        PhysicalStructurePlan physicalPlan,
        VehicleGeometryPolicy policy
    ) {
        // Passes an empty source, so the first bridge or tunnel column reaches requireEvidence and
        // is rejected with PHYSICAL_EVIDENCE_REQUIRED. Routes made only of surface stations still
        // compile.
        return compileWithSource(routeId, surfacePlan, physicalPlan, Optional.empty(), policy,
            VehicleCorridorCompilationLimits.defaults());
    }

    /**
     * Compiles with the given physical evidence and the default limits.
     */
    public VehicleCorridorCompilationResult compile(
        String routeId,
        CompiledRouteSurfacePlan surfacePlan,
        PhysicalStructurePlan physicalPlan,
        VehicleCorridorPhysicalEvidence physicalEvidence,
        VehicleGeometryPolicy policy
    ) {
        // A null evidence argument throws NullPointerException here, before any receipt exists,
        // rather than producing a rejected result.
        return compileWithSource(routeId, surfacePlan, physicalPlan,
            Optional.of(Objects.requireNonNull(physicalEvidence, "physicalEvidence")), policy,
            VehicleCorridorCompilationLimits.defaults());
    }

    /**
     * Compiles with a physical demand binding and the default limits.
     */
    public VehicleCorridorCompilationResult compile(
        String routeId,
        CompiledRouteSurfacePlan surfacePlan,
        PhysicalStructurePlan physicalPlan,
        VehicleCorridorPhysicalDemandBinding physicalDemand,
        VehicleGeometryPolicy policy
    ) {
        // Optional.of is inferred as Optional<VehicleCorridorPhysicalSource>, so the demand
        // binding travels the same path as evidence. A null binding throws NullPointerException
        // immediately.
        return compileWithSource(routeId, surfacePlan, physicalPlan,
            Optional.of(Objects.requireNonNull(physicalDemand, "physicalDemand")), policy,
            VehicleCorridorCompilationLimits.defaults());
    }

    /**
     * Compiles with optional physical evidence and explicit limits.
     */
    public VehicleCorridorCompilationResult compile(
        String routeId,
        CompiledRouteSurfacePlan surfacePlan,
        PhysicalStructurePlan physicalPlan,
        Optional<VehicleCorridorPhysicalEvidence> physicalEvidence,
        VehicleGeometryPolicy policy,
        VehicleCorridorCompilationLimits limits
    ) {
        // The identity map widens Optional<VehicleCorridorPhysicalEvidence> to
        // Optional<VehicleCorridorPhysicalSource>, since Optional is invariant in its type
        // argument. A null Optional fails on the map call itself.
        return compileWithSource(routeId, surfacePlan, physicalPlan,
            physicalEvidence.map(evidence -> evidence), policy, limits);
    }

    /**
     * Package-level entry that takes an already-typed physical source and explicit limits,
     * skipping the widening done by the public overloads.
     */
    VehicleCorridorCompilationResult compileBound(
        String routeId,
        CompiledRouteSurfacePlan surfacePlan,
        PhysicalStructurePlan physicalPlan,
        Optional<VehicleCorridorPhysicalSource> physicalSource,
        VehicleGeometryPolicy policy,
        VehicleCorridorCompilationLimits limits
    ) {
        return compileWithSource(routeId, surfacePlan, physicalPlan, physicalSource, policy,
            limits);
    }

    /**
     * Single implementation behind every overload. Validation and root hashing happen first, then
     * a preflight over the station list and budgets. A per-station loop builds the claims, and a
     * final stability check and issuance produce the corridor. Everything inside the try block
     * reports failure through the returned result, never by throwing.
     */
    private VehicleCorridorCompilationResult compileWithSource(
        String routeId,
        CompiledRouteSurfacePlan surfacePlan,
        PhysicalStructurePlan physicalPlan,
        Optional<VehicleCorridorPhysicalSource> physicalSource,
        VehicleGeometryPolicy policy,
        VehicleCorridorCompilationLimits limits
    ) {
        // These checks sit outside the try block, so an invalid route ID or a null argument throws
        // to the caller. The same holds for a malformed root inside sourceArtifactRoot.
        requireRouteId(routeId);
        Objects.requireNonNull(surfacePlan, "surfacePlan");
        Objects.requireNonNull(physicalPlan, "physicalPlan");
        Objects.requireNonNull(physicalSource, "physicalEvidence");
        Objects.requireNonNull(policy, "policy");
        Objects.requireNonNull(limits, "limits");
        // The artifact root is computed before the receipt exists because the receipt stores it,
        // so even rejected results carry the hash of the inputs that were compiled.
        String artifactRoot = sourceArtifactRoot(
            surfacePlan, physicalPlan, physicalSource, policy);
        // Snapshot of plan roots, plan write counts and evidence root, compared again after the
        // station loop to detect inputs that changed while compiling.
        RootState rootState = RootState.capture(surfacePlan, physicalPlan, physicalSource);
        List<VerifiedRouteSurfaceHeightProfile.HeightStation> stations =
            surfacePlan.heightStationsForRoute(routeId);
        // Created before the try block so the catch handlers can freeze whatever counts were
        // reached at the point of failure.
        MutableReceipt receipt = new MutableReceipt(
            stations.size(), artifactRoot, policy.rootSha256(), limits.rootSha256());
        try {
            // Runs before any station work, so a surface plan and physical plan from different
            // artifact chains are rejected without spending lookup budget.
            requirePlanBinding(surfacePlan, physicalPlan);
            // Evidence is optional, but when present it must report itself as issued for this
            // exact physical plan.
            if (physicalSource.isPresent() && !physicalSource.orElseThrow().issuedFor(physicalPlan)) {
                throw abort(VehicleCorridorCompilationFailure.PHYSICAL_EVIDENCE_BINDING_MISMATCH,
                    "physical evidence is not issued for the supplied physical plan");
            }
            // An empty list and a single station are reported as distinct failures. Both end
            // compilation, because at least one step is needed to derive a travel direction.
            if (stations.isEmpty()) {
                throw abort(VehicleCorridorCompilationFailure.MISSING_ROUTE_HEIGHT_PROFILE, routeId);
            }
            if (stations.size() < 2) {
                throw abort(VehicleCorridorCompilationFailure.TOO_FEW_STATIONS, routeId);
            }
            // The station budget is checked before direction checks or lookups, so an oversized
            // route costs no work units.
            if (stations.size() > limits.maxStations()) {
                throw abort(VehicleCorridorCompilationFailure.STATION_BUDGET_EXCEEDED, routeId);
            }
            // Total claim budget is stations × claims per station in long arithmetic, for example
            // 200 × 25 = 5000. An overflow throws ArithmeticException, which the catch below
            // reports as COORDINATE_OVERFLOW.
            long claimCount = Math.multiplyExact(
                (long) stations.size(), policy.claimsRequiredPerStation());
            if (claimCount > limits.maxClaims()) {
                throw abort(VehicleCorridorCompilationFailure.CLAIM_BUDGET_EXCEEDED, routeId);
            }
            // claimsPlanned is the hard ceiling that addClaim enforces. It is safe to narrow to
            // int here because it has just been bounded by maxClaims.
            receipt.claimsPlanned = Math.toIntExact(claimCount);
            // Validates ordinals, route IDs, dimension and unit steps for the whole route up
            // front, yielding one direction per station.
            List<VehicleTravelDirection> directions =
                requireStationDirections(routeId, stations, receipt, limits);
            // Header of the binding hash. The put order is part of the hash definition, and every
            // claim is appended later in station, lateral offset and vertical layer order, so any
            // reordering changes the root.
            CanonicalSha256 bindingSha = new CanonicalSha256(
                "dtc-road-network:vehicle-corridor-source-bindings:v2")
                .put(routeId)
                .put(artifactRoot)
                .put(surfacePlan.rootSha256())
                .put(physicalPlan.rootSha256())
                .put(physicalSource.map(VehicleCorridorPhysicalSource::rootSha256)
                    .orElse("NO_PHYSICAL_EVIDENCE"))
                .put(policy.rootSha256())
                .put(stations.size())
                .put(receipt.claimsPlanned)
                .put(directions.size());
            // Adds each station's direction name to the binding hash, in station order, after the
            // header fields.
            directions.forEach(direction -> bindingSha.put(direction.name()));
            ArrayList<VehicleCorridorStation> corridorStations =
                new ArrayList<>(stations.size());
            for (int stationIndex = 0; stationIndex < stations.size(); stationIndex++) {
                VerifiedRouteSurfaceHeightProfile.HeightStation station =
                    stations.get(stationIndex);
                // Each station costs one work unit before its ordinal is checked, so a work budget
                // abort can land on any station.
                receipt.work(limits);
                receipt.stationsExamined++;
                // Station identity is rechecked on the same list that requireStationDirections
                // validated, keeping the invariant local to the loop that relies on stationIndex.
                if (station.ordinal() != stationIndex || !routeId.equals(station.routeId())) {
                    throw abort(VehicleCorridorCompilationFailure.STATION_SEQUENCE_INVALID,
                        routeId + ":" + stationIndex);
                }
                // Decides SURFACE, BRIDGE or TUNNEL from the claims at the station's own surface
                // block. Every column of the cross-section must then come from that same kind of
                // source.
                StationSource source = stationSource(
                    routeId, station, surfacePlan, physicalPlan, receipt, limits);
                switch (source.kind()) {
                    case SURFACE -> receipt.surfaceStations++;
                    case BRIDGE -> receipt.bridgeStations++;
                    case TUNNEL -> receipt.tunnelStations++;
                }
                VehicleSurfaceBody surfaceBody = vehicleBody(station.surfaceBody());
                VehicleTravelDirection direction = directions.get(stationIndex);
                ArrayList<VehicleCorridorClaim> stationClaims =
                    new ArrayList<>(policy.claimsRequiredPerStation());
                // Offsets run from −halfWidth to +halfWidth inclusive, so the corridor is
                // 2·halfWidth+1 columns wide. For halfWidth 2 the offsets are −2..2, giving 5
                // columns.
                for (int offset = -policy.halfWidthBlocks();
                    offset <= policy.halfWidthBlocks();
                    offset++
                ) {
                    // Cells are placed perpendicular to the station's travel direction, centred on
                    // the alignment position.
                    HorizontalCell cell = lateralCell(
                        station.alignmentPosition(), direction, offset);
                    compileCrossSectionColumn(
                        routeId,
                        stationIndex,
                        offset,
                        cell,
                        station,
                        surfaceBody,
                        source,
                        surfacePlan,
                        physicalPlan,
                        physicalSource,
                        policy,
                        limits,
                        stationClaims,
                        bindingSha,
                        receipt
                    );
                }
                // Every branch of compileCrossSectionColumn adds one floor, one support and one
                // claim per headroom layer. A station therefore yields
                // (2·halfWidth+1)·(2+headroom) claims, for example 5 × (2+3) = 25. Any other count
                // from the policy is rejected.
                if (stationClaims.size() != policy.claimsRequiredPerStation()) {
                    throw abort(VehicleCorridorCompilationFailure.UNSTABLE_INPUT,
                        routeId + ":" + stationIndex + ":logical-claim-count");
                }
                // A bridge station whose topHalfY differs from the previous station's is a graded
                // bridge. A bridge at constant height, or a tunnel, is a plain physical span.
                VehicleSpanKind spanKind = switch (source.kind()) {
                    case SURFACE -> VehicleSpanKind.SURFACE;
                    case BRIDGE -> gradedBridgeTransition(stations, stationIndex, source)
                        ? VehicleSpanKind.GRADED_BRIDGE
                        : VehicleSpanKind.PHYSICAL;
                    case TUNNEL -> VehicleSpanKind.PHYSICAL;
                };
                // The station record keeps the alignment x and z and the top height, not the
                // surface block, along with the claims built for it.
                corridorStations.add(new VehicleCorridorStation(
                    stationIndex,
                    station.alignmentPosition().x(),
                    station.alignmentPosition().z(),
                    station.topHalfY(),
                    surfaceBody,
                    spanKind,
                    stationClaims
                ));
            }
            // Re-captures roots and total write counts and requires equality with the snapshot
            // taken before the loop. A plan mutated mid-compile is rejected even though each claim
            // it returned passed its own checks.
            if (!rootState.matches(surfacePlan, physicalPlan, physicalSource)) {
                throw abort(VehicleCorridorCompilationFailure.UNSTABLE_INPUT,
                    "source roots changed during corridor compilation");
            }
            // Finishing the hash only after the stability check means the binding root covers
            // exactly the inputs that were verified.
            String bindingRoot = bindingSha.finish();
            PreparedVehicleCorridor prepared = new PreparedVehicleCorridor(
                1,
                routeId,
                artifactRoot,
                surfacePlan.alignmentRootSha256(),
                surfacePlan.heightProfileRootSha256(),
                corridorStations
            );
            // Frozen with outcome NONE and the real binding root. The rejected path hashes the
            // receipt counters instead.
            VehicleCorridorCompilationReceipt receiptValue = receipt.freeze(
                VehicleCorridorCompilationFailure.NONE, bindingRoot);
            // A missing physical source is passed as null to issue.
            CompiledVehicleCorridor corridor = CompiledVehicleCorridor.issue(
                ISSUE_PROOF, surfacePlan, physicalPlan, physicalSource.orElse(null), policy,
                prepared, receiptValue);
            // The detail message carries the first constructed-tunnel witness, if any, after
            // "compiled;".
            return new VehicleCorridorCompilationResult(
                Optional.of(corridor),
                VehicleCorridorCompilationFailure.NONE,
                receipt.constructedTunnelWitness == null
                    ? "compiled"
                    : "compiled;" + receipt.constructedTunnelWitness,
                receiptValue
            );
        } catch (Abort abort) {
            // Abort carries its failure code. The receipt is frozen with the counts reached up to
            // the throw.
            return rejected(abort.failure, abort.getMessage(), receipt);
        } catch (ArithmeticException exception) {
            return rejected(VehicleCorridorCompilationFailure.COORDINATE_OVERFLOW,
                "vehicle corridor coordinate arithmetic", receipt);
        }
    }

    /**
     * The physical plan records the roots it was built from. All five must equal the surface
     * plan's own graph, engineering, surface, height-profile and geometry-policy roots.
     */
    private static void requirePlanBinding(
        CompiledRouteSurfacePlan surfacePlan,
        PhysicalStructurePlan physicalPlan
    ) {
        if (!physicalPlan.graphRootSha256().equals(surfacePlan.graphRootSha256())
            || !physicalPlan.engineeringRootSha256().equals(surfacePlan.engineeringRootSha256())
            || !physicalPlan.routeSurfaceRootSha256().equals(surfacePlan.rootSha256())
            || !physicalPlan.routeHeightProfileRootSha256()
                .equals(surfacePlan.heightProfileRootSha256())
            || !physicalPlan.geometryPolicyRootSha256()
                .equals(surfacePlan.geometryPolicyRootSha256())
        ) {
            throw abort(VehicleCorridorCompilationFailure.SOURCE_PLAN_ROOT_MISMATCH,
                "surface and physical plan roots do not form one artifact chain");
        }
    }

    /**
     * Returns a list the same length as stations, where entry i is the unit step leaving station i
     * and the last entry repeats the final step. For positions (10,5), (11,5), (11,6) the steps
     * are (1,0) and (0,1), giving [d(1,0), d(0,1), d(0,1)].
     */
    private static List<VehicleTravelDirection> requireStationDirections(
        String routeId,
        List<VerifiedRouteSurfaceHeightProfile.HeightStation> stations,
        MutableReceipt receipt,
        VehicleCorridorCompilationLimits limits
    ) {
        // Capacity is one fewer than stations, since each step joins two stations. Math.max keeps
        // it non-negative for an empty list.
        ArrayList<VehicleTravelDirection> directions = new ArrayList<>(Math.max(0, stations.size() - 1));
        for (int index = 0; index < stations.size(); index++) {
            VerifiedRouteSurfaceHeightProfile.HeightStation station = stations.get(index);
            // One work unit per station on this pass, separate from the one charged again in the
            // main loop.
            receipt.work(limits);
            if (station.ordinal() != index || !routeId.equals(station.routeId())) {
                throw abort(VehicleCorridorCompilationFailure.STATION_SEQUENCE_INVALID,
                    routeId + ":" + index);
            }
            if (index != 0) {
                var previous = stations.get(index - 1).alignmentPosition();
                var current = station.alignmentPosition();
                // All stations must share one dimension, because a step across dimensions has no
                // horizontal meaning.
                if (!previous.dimension().equals(current.dimension())) {
                    throw abort(VehicleCorridorCompilationFailure.STATION_SEQUENCE_INVALID,
                        routeId + ":dimension");
                }
                // Differences are taken in long so that coordinates near the int limits cannot
                // wrap before the range check.
                long dx = (long) current.x() - previous.x();
                long dz = (long) current.z() - previous.z();
                // Each step may move at most one block on each axis, which permits straight and
                // diagonal steps. The narrowing casts below are safe after this check.
                if (dx < -1L || dx > 1L || dz < -1L || dz > 1L) {
                    throw abort(VehicleCorridorCompilationFailure.STATION_SEQUENCE_INVALID,
                        routeId + ":" + index);
                }
                VehicleTravelDirection direction = VehicleTravelDirection.fromUnitStep(
                    (int) dx, (int) dz);
                // A step inside the range that fromUnitStep does not map to a direction yields
                // null and is rejected as an invalid sequence.
                if (direction == null) {
                    throw abort(VehicleCorridorCompilationFailure.STATION_SEQUENCE_INVALID,
                        routeId + ":" + index);
                }
                directions.add(direction);
            }
        }
        // Guards direct callers with fewer than two stations; compileWithSource already rejects
        // that case before calling.
        if (directions.isEmpty()) {
            throw abort(VehicleCorridorCompilationFailure.TOO_FEW_STATIONS, routeId);
        }
        // The last station reuses the direction of the final step.
        ArrayList<VehicleTravelDirection> stationDirections =
            new ArrayList<>(stations.size());
        stationDirections.addAll(directions);
        stationDirections.add(directions.getLast());
        // Immutable copy, so directions.get(stationIndex) in the main loop is valid for every
        // station.
        return List.copyOf(stationDirections);
    }

    /**
     * Looks up both plans at the station's surface block and requires exactly one to belong to
     * this route as a floor. A surface claim counts only in the SURFACE phase as road surface or
     * marking, and a physical claim only as a bridge deck or tunnel floor.
     */
    private static StationSource stationSource(
        String routeId,
        VerifiedRouteSurfaceHeightProfile.HeightStation station,
        CompiledRouteSurfacePlan surfacePlan,
        PhysicalStructurePlan physicalPlan,
        MutableReceipt receipt,
        VehicleCorridorCompilationLimits limits
    ) {
        var position = station.surfaceBlock();
        CompiledRouteSurfaceClaim surface = lookupSurface(surfacePlan,
            position.dimension(), position.x(), position.y(), position.z(), receipt, limits)
            .orElse(null);
        PhysicalStructureClaim physical = lookupPhysical(physicalPlan,
            position.dimension(), position.x(), position.y(), position.z(), receipt, limits)
            .orElse(null);
        // contributedBy allows a surface claim shared by several routes. A physical claim must
        // carry this route ID exactly.
        boolean surfaceRoute = surface != null
            && surface.contributedBy(routeId)
            && surface.write().phase() == WritePhase.SURFACE
            && (surface.write().materialRole() == MaterialRole.ROAD_SURFACE
                || surface.write().materialRole() == MaterialRole.ROAD_MARKING);
        boolean physicalRoute = physical != null
            && physical.routeId().equals(routeId)
            && (physical.role() == PhysicalStructureRole.BRIDGE_DECK
                || physical.role() == PhysicalStructureRole.TUNNEL_FLOOR);
        // Both sources claiming the floor is ambiguous, and neither claiming it is missing.
        // Together the two checks leave exactly one source.
        if (surfaceRoute && physicalRoute) {
            throw abort(VehicleCorridorCompilationFailure.AMBIGUOUS_FLOOR_CLAIM,
                routeId + ":" + station.ordinal());
        }
        if (!surfaceRoute && !physicalRoute) {
            throw abort(VehicleCorridorCompilationFailure.MISSING_FLOOR_CLAIM,
                routeId + ":" + station.ordinal());
        }
        if (surfaceRoute) {
            if (!surface.vehicleCapable()) {
                throw abort(VehicleCorridorCompilationFailure.NON_VEHICLE_CLAIM,
                    routeId + ":" + station.ordinal());
            }
            // A FULL_BLOCK station expects a full-block write, and any other body expects a bottom
            // slab.
            MaterialVariant expectedVariant =
                station.surfaceBody() == VerifiedRouteSurfaceHeightProfile.SurfaceBody.FULL_BLOCK
                    ? MaterialVariant.FULL_BLOCK
                    : MaterialVariant.BOTTOM_SLAB;
            if (surface.write().materialVariant() != expectedVariant) {
                throw abort(VehicleCorridorCompilationFailure.FLOOR_VARIANT_MISMATCH,
                    routeId + ":" + station.ordinal());
            }
            return new StationSource(SourceKind.SURFACE, surface, null);
        }
        if (!physical.vehicleCapable()) {
            throw abort(VehicleCorridorCompilationFailure.NON_VEHICLE_CLAIM,
                routeId + ":" + station.ordinal());
        }
        MaterialVariant expectedVariant =
            station.surfaceBody() == VerifiedRouteSurfaceHeightProfile.SurfaceBody.FULL_BLOCK
                ? MaterialVariant.FULL_BLOCK
                : MaterialVariant.BOTTOM_SLAB;
        // Tunnel floors are held to full blocks. A bottom-slab station over a tunnel floor fails
        // even when the write itself is a bottom slab.
        if (physical.write().materialVariant() != expectedVariant
            || (physical.role() == PhysicalStructureRole.TUNNEL_FLOOR
                && expectedVariant != MaterialVariant.FULL_BLOCK)) {
            throw abort(VehicleCorridorCompilationFailure.FLOOR_VARIANT_MISMATCH,
                routeId + ":" + station.ordinal());
        }
        // physicalRoute admitted only BRIDGE_DECK and TUNNEL_FLOOR, so anything that is not a deck
        // is a tunnel floor here.
        SourceKind physicalKind = physical.role() == PhysicalStructureRole.BRIDGE_DECK
            ? SourceKind.BRIDGE
            : SourceKind.TUNNEL;
        return new StationSource(physicalKind, null, physical);
    }

    /**
     * Checks and records the claims of one cell column: the floor at bodyY, the support one block
     * below, and clearance for each headroom layer above. What counts as a valid claim depends on
     * the station's source kind. Claims are appended to output in floor, support, clearance order,
     * which fixes their order in the binding hash.
     */
    private static void compileCrossSectionColumn(
        String routeId,
        int stationIndex,
        int lateralOffset,
        HorizontalCell cell,
        VerifiedRouteSurfaceHeightProfile.HeightStation station,
        VehicleSurfaceBody body,
        StationSource source,
        CompiledRouteSurfacePlan surfacePlan,
        PhysicalStructurePlan physicalPlan,
        Optional<VehicleCorridorPhysicalSource> physicalSource,
        VehicleGeometryPolicy policy,
        VehicleCorridorCompilationLimits limits,
        List<VehicleCorridorClaim> output,
        CanonicalSha256 bindingSha,
        MutableReceipt receipt
    ) {
        // With bodyY 64 and headroom 3, support is checked at 63 and clearance at 65, 66 and 67.
        int floorY = station.bodyY();
        VehicleClaimVariant floorVariant = body == VehicleSurfaceBody.FULL_BLOCK
            ? VehicleClaimVariant.FULL_BLOCK
            : VehicleClaimVariant.BOTTOM_SLAB;
        switch (source.kind()) {
            case SURFACE -> {
                // requireSurfaceClaim also accepts ROAD_MARKING where ROAD_SURFACE is asked, so
                // painted cells can serve as floor.
                CompiledRouteSurfaceClaim floor = requireSurfaceClaim(
                    routeId, surfacePlan, cell, floorY, WritePhase.SURFACE,
                    MaterialRole.ROAD_SURFACE,
                    body == VehicleSurfaceBody.FULL_BLOCK
                        ? MaterialVariant.FULL_BLOCK : MaterialVariant.BOTTOM_SLAB,
                    VehicleCorridorCompilationFailure.MISSING_FLOOR_CLAIM, receipt, limits);
                addClaim(stationIndex, lateralOffset, 0, VehicleClaimRole.FLOOR, floorVariant,
                    "SURFACE_WRITE", floor.rootSha256(), cell, floorY, output, bindingSha,
                    receipt, limits);
                // The surface support must be a full-block ROAD_SUBGRADE write in the SUPPORT
                // phase directly under the floor.
                CompiledRouteSurfaceClaim subgrade = requireSurfaceClaim(
                    routeId, surfacePlan, cell, Math.subtractExact(floorY, 1),
                    WritePhase.SUPPORT, MaterialRole.ROAD_SUBGRADE,
                    MaterialVariant.FULL_BLOCK,
                    VehicleCorridorCompilationFailure.MISSING_SUPPORT_CLAIM, receipt, limits);
                addClaim(stationIndex, lateralOffset, -1, VehicleClaimRole.SUPPORT,
                    VehicleClaimVariant.SOLID_FULL_BLOCK, "SURFACE_WRITE",
                    subgrade.rootSha256(), cell, Math.subtractExact(floorY, 1), output,
                    bindingSha, receipt, limits);
                // Clearance cells must be EXCAVATE-phase air writes from the surface plan. With
                // headroom 0 no clearance claims are made.
                for (int layer = 1; layer <= policy.corridorHeadroomBlocks(); layer++) {
                    int y = Math.addExact(floorY, layer);
                    CompiledRouteSurfaceClaim clearance = requireSurfaceClaim(
                        routeId, surfacePlan, cell, y, WritePhase.EXCAVATE,
                        MaterialRole.EXCAVATED_AIR, MaterialVariant.FULL_BLOCK,
                        VehicleCorridorCompilationFailure.MISSING_CLEARANCE_CLAIM, receipt,
                        limits);
                    addClaim(stationIndex, lateralOffset, layer, VehicleClaimRole.CLEARANCE,
                        VehicleClaimVariant.AIR, "SURFACE_WRITE", clearance.rootSha256(), cell,
                        y, output, bindingSha, receipt, limits);
                }
            }
            case BRIDGE -> {
                // The floor of every bridge column must be a deck of the same structure manifest,
                // kind and station as the deck found at the centre.
                PhysicalStructureClaim deck = requirePhysicalFloor(
                    routeId, physicalPlan, cell, floorY, source,
                    PhysicalStructureRole.BRIDGE_DECK, receipt, limits);
                MaterialVariant expected = body == VehicleSurfaceBody.FULL_BLOCK
                    ? MaterialVariant.FULL_BLOCK : MaterialVariant.BOTTOM_SLAB;
                // Each column's deck write is checked against the station body, not only the
                // centre deck.
                if (deck.write().materialVariant() != expected) {
                    throw abort(VehicleCorridorCompilationFailure.FLOOR_VARIANT_MISMATCH,
                        coordinate(cell, floorY));
                }
                addClaim(stationIndex, lateralOffset, 0, VehicleClaimRole.FLOOR, floorVariant,
                    "BRIDGE_DECK_WRITE", deck.rootSha256(), cell, floorY, output, bindingSha,
                    receipt, limits);
                // A full-block deck supports itself: the support claim reuses the deck's root and
                // y, and nothing below is looked up.
                if (body == VehicleSurfaceBody.FULL_BLOCK) {
                    addClaim(stationIndex, lateralOffset, -1, VehicleClaimRole.SUPPORT,
                        VehicleClaimVariant.SOLID_FULL_BLOCK,
                        "SELF_SUPPORTING_BRIDGE_DECK_BODY", deck.rootSha256(), cell, floorY,
                        output, bindingSha, receipt, limits);
                } else {
                    // A slab deck needs a full block under it, either slab support or a pier cap
                    // of the same structure. The label records which one was found.
                    PhysicalStructureClaim support = requireBridgeSlabSupport(routeId,
                        physicalPlan, cell, Math.subtractExact(floorY, 1), source, receipt,
                        limits);
                    addClaim(stationIndex, lateralOffset, -1, VehicleClaimRole.SUPPORT,
                        VehicleClaimVariant.SOLID_FULL_BLOCK,
                        support.role() == PhysicalStructureRole.BRIDGE_PIER_CAP
                            ? "BRIDGE_PIER_CAP_WRITE"
                            : "BRIDGE_SLAB_SUPPORT_WRITE",
                        support.rootSha256(), cell, Math.subtractExact(floorY, 1), output,
                        bindingSha, receipt, limits);
                }
                // Evidence is demanded only after floor and support pass. A bridge compile without
                // a physical source therefore fails here, and the receipt shows the lookups
                // already made.
                VehicleCorridorPhysicalSource evidence = requireEvidence(
                    physicalSource, routeId, stationIndex);
                for (int layer = 1; layer <= policy.corridorHeadroomBlocks(); layer++) {
                    int y = Math.addExact(floorY, layer);
                    // Counted as an evidence lookup before the query, so the lookup budget is
                    // charged even when no binding is found.
                    receipt.sourceLookup(true, limits);
                    Optional<String> allowedRemoval = evidence.bindingRootAt(cell.dimension(),
                        cell.x(), y, cell.z(), PhysicalEvidencePurpose.BRIDGE_CLEARANCE);
                    String clearanceRoot;
                    String clearanceLabel;
                    // Evidence for the cell takes precedence. Only without it must the physical
                    // plan supply a BRIDGE_BANK_CUT claim at that height.
                    if (allowedRemoval.isPresent()) {
                        clearanceRoot = allowedRemoval.orElseThrow();
                        // The label distinguishes evidence that was evaluated from evidence that
                        // was deferred, and it is part of the binding hash.
                        clearanceLabel = evidence.evaluated()
                            ? "EVALUATED_BRIDGE_CLEARANCE"
                            : "DEFERRED_BRIDGE_CLEARANCE";
                    } else {
                        PhysicalStructureClaim clearance = requirePhysicalFloor(
                            routeId, physicalPlan, cell, y, source,
                            PhysicalStructureRole.BRIDGE_BANK_CUT, receipt, limits);
                        clearanceRoot = clearance.rootSha256();
                        clearanceLabel = "BRIDGE_BANK_CUT_WRITE";
                    }
                    addClaim(stationIndex, lateralOffset, layer, VehicleClaimRole.CLEARANCE,
                        VehicleClaimVariant.AIR, clearanceLabel, clearanceRoot, cell, y,
                        output, bindingSha, receipt, limits);
                }
            }
            case TUNNEL -> {
                // Tunnel columns follow the same structure-matching rules as bridge columns, with
                // TUNNEL_FLOOR as the required role.
                PhysicalStructureClaim floor = requirePhysicalFloor(
                    routeId, physicalPlan, cell, floorY, source,
                    PhysicalStructureRole.TUNNEL_FLOOR, receipt, limits);
                if (floor.write().materialVariant() != MaterialVariant.FULL_BLOCK) {
                    throw abort(VehicleCorridorCompilationFailure.FLOOR_VARIANT_MISMATCH,
                        coordinate(cell, floorY));
                }
                // The floor variant is always FULL_BLOCK here, because stationSource only accepts
                // full-block tunnel stations and each column's floor write is checked above.
                addClaim(stationIndex, lateralOffset, 0, VehicleClaimRole.FLOOR,
                    VehicleClaimVariant.FULL_BLOCK, "TUNNEL_FLOOR_WRITE", floor.rootSha256(),
                    cell, floorY, output, bindingSha, receipt, limits);
                // Tunnel columns always need a physical source, even when foundation evidence is
                // absent and constructed support is used instead.
                VehicleCorridorPhysicalSource evidence = requireEvidence(
                    physicalSource, routeId, stationIndex);
                int foundationY = Math.subtractExact(floorY, 1);
                receipt.sourceLookup(true, limits);
                // Foundation evidence is looked up directly under the floor, at foundationY.
                Optional<String> allowedFoundation = evidence.bindingRootAt(cell.dimension(),
                    cell.x(), foundationY, cell.z(), PhysicalEvidencePurpose.TUNNEL_FOUNDATION);
                String foundationRoot;
                String foundationLabel;
                if (allowedFoundation.isPresent()) {
                    foundationRoot = allowedFoundation.orElseThrow();
                    foundationLabel = evidence.evaluated()
                        ? "EVALUATED_TUNNEL_FOUNDATION"
                        : "DEFERRED_TUNNEL_FOUNDATION";
                } else {
                    // Without direct evidence, support must be built from constructed tunnel-box
                    // claims ending on native bearing evidence. The plan's total write count
                    // serves as the walk bound, and both lambdas route their lookups through the
                    // receipt so they count against the budgets.
                    ConstructedTunnelSupport constructed = constructedTunnelSupport(floor,
                        cell.dimension(), cell.x(), floorY, cell.z(), physicalPlan.totalWrites(),
                        y -> lookupPhysical(physicalPlan, cell.dimension(), cell.x(), y,
                            cell.z(), receipt, limits),
                        y -> {
                            receipt.sourceLookup(true, limits);
                            return evidence.bindingRootAt(cell.dimension(), cell.x(), y, cell.z(),
                                PhysicalEvidencePurpose.TUNNEL_FOUNDATION);
                        });
                    foundationRoot = constructed.rootSha256();
                    foundationLabel = "CONSTRUCTED_TUNNEL_FOUNDATION_WITH_NATIVE_BEARING";
                    // Only the first constructed witness in the compile is kept, and it is later
                    // appended to the success detail.
                    if (receipt.constructedTunnelWitness == null) {
                        receipt.constructedTunnelWitness = constructed.detail();
                    }
                }
                addClaim(stationIndex, lateralOffset, -1, VehicleClaimRole.SUPPORT,
                    VehicleClaimVariant.SOLID_FULL_BLOCK, foundationLabel, foundationRoot,
                    cell, foundationY, output, bindingSha, receipt, limits);
                // Every headroom layer must be a TUNNEL_INTERIOR claim of the same tunnel
                // structure; evidence cannot substitute here.
                for (int layer = 1; layer <= policy.corridorHeadroomBlocks(); layer++) {
                    int y = Math.addExact(floorY, layer);
                    PhysicalStructureClaim interior = requirePhysicalFloor(
                        routeId, physicalPlan, cell, y, source,
                        PhysicalStructureRole.TUNNEL_INTERIOR, receipt, limits);
                    addClaim(stationIndex, lateralOffset, layer, VehicleClaimRole.CLEARANCE,
                        VehicleClaimVariant.AIR, "TUNNEL_INTERIOR_WRITE",
                        interior.rootSha256(), cell, y, output, bindingSha, receipt, limits);
                }
            }
        }
    }

    /**
     * Walks down from a tunnel floor through constructed tunnel-box support claims of the same
     * structure until the first cell without a physical claim, which must carry native bearing
     * evidence. At least one and at most {@code maximumClaims} constructed claims are accepted.
     */
    static ConstructedTunnelSupport constructedTunnelSupport(
        PhysicalStructureClaim floor,
        String dimension,
        int x,
        int floorY,
        int z,
        int maximumClaims,
        IntFunction<Optional<PhysicalStructureClaim>> physicalAt,
        IntFunction<Optional<String>> nativeBearingAt
    ) {
        Objects.requireNonNull(floor, "floor");
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(physicalAt, "physicalAtY");
        Objects.requireNonNull(nativeBearingAt, "nativeBearingAtY");
        HorizontalCell cell = new HorizontalCell(dimension, x, z);
        // The floor must be a vehicle-capable TUNNEL_FLOOR of a TUNNEL structure whose write sits
        // exactly at (x, floorY, z), and the bound must allow at least one claim.
        if (maximumClaims < 1 || floor.role() != PhysicalStructureRole.TUNNEL_FLOOR
            || floor.structureKind() != StructureKind.TUNNEL || !floor.vehicleCapable()
            || floor.write().x() != x || floor.write().y() != floorY || floor.write().z() != z) {
            throw supportAbort(cell, floorY, "INVALID_FLOOR_OR_CLAIM_BOUND");
        }
        int foundationY = Math.subtractExact(floorY, 1);
        int nextY = foundationY;
        int count = 0;
        String firstClaimRoot = null;
        // The chain hash is seeded with the floor's position and root. Each accepted underlay then
        // adds its y and root, and the bearing appends count, y and binding root.
        CanonicalSha256 chain = new CanonicalSha256(
            "dtc-road-network:vehicle-constructed-tunnel-support:v1")
            .put(dimension)
            .put(x)
            .put(floorY)
            .put(z)
            .put(floor.rootSha256());
        // Walks downward one block at a time. With floorY 40, a portal ring at 39, a box
        // foundation at 38, no claim at 37 and bearing evidence at 37, the result is count 2,
        // bearingY 37 and deepest constructed y 38.
        while (true) {
            Optional<PhysicalStructureClaim> lowerOptional = physicalAt.apply(nextY);
            if (lowerOptional.isEmpty()) {
                // A missing claim directly below the floor is rejected, because evidence-only
                // support was already ruled out by the caller's direct lookup.
                if (count == 0) {
                    throw supportAbort(cell, nextY, "MISSING_UNDERLAY;firstBadRole=ABSENT");
                }
                // The first empty cell below the constructed stack must carry native bearing
                // evidence; otherwise the stack has nothing to rest on.
                Optional<String> binding = nativeBearingAt.apply(nextY);
                if (binding.isEmpty()) {
                    throw supportAbort(cell, nextY,
                        "MISSING_BEARING_OR_UNDERLAY_GAP;firstBadRole=ABSENT;bearingY="
                            + nextY + ";constructedCount=" + count);
                }
                String bindingRoot = binding.orElseThrow();
                String rootSha256 = chain
                    .put(count)
                    .put(nextY)
                    .put(bindingRoot)
                    .finish();
                String detail = "constructedTunnelSupport[route=" + floor.routeId()
                    + ";cell=" + coordinate(cell, foundationY)
                    + ";floorY=" + floorY
                    + ";deepestConstructedY=" + Math.addExact(nextY, 1)
                    + ";bearingY=" + nextY
                    + ";count=" + count
                    + ";firstClaimRoot=" + firstClaimRoot
                    + ";chainRoot=" + rootSha256
                    + ";nativeDemandBinding=" + bindingRoot + "]";
                // A detail longer than 503 characters is replaced by a short form that still
                // carries the chain root.
                if (detail.length() > 503) {
                    detail = "constructedTunnelSupport[detail=OVERSIZE;chainRoot="
                        + rootSha256 + "]";
                }
                return new ConstructedTunnelSupport(rootSha256, detail, count, nextY);
            }
            // The bound is checked before a claim is accepted, so at most maximumClaims
            // constructed claims can enter the chain.
            if (count >= maximumClaims) {
                throw supportAbort(cell, nextY, "CONSTRUCTED_CLAIM_BOUND_EXCEEDED");
            }
            PhysicalStructureClaim lower = lowerOptional.orElseThrow();
            PreparedBlockWrite write = lower.write();
            // && binds tighter than ||, so a portal ring is accepted only directly under the
            // floor, and every deeper cell must be a box foundation. All underlays must match the
            // floor's route, manifest and structure station, and be full-block SUPPORT-phase
            // portal writes at the exact cell.
            boolean validUnderlay =
                (lower.role() == PhysicalStructureRole.TUNNEL_BOX_FOUNDATION
                    || nextY == foundationY
                        && lower.role() == PhysicalStructureRole.TUNNEL_BOX_PORTAL_RING)
                && lower.routeId().equals(floor.routeId())
                && lower.manifestRootSha256().equals(floor.manifestRootSha256())
                && lower.structureKind() == StructureKind.TUNNEL
                && lower.structureStation() == floor.structureStation()
                && lower.vehicleCapable()
                && write.x() == x
                && write.y() == nextY
                && write.z() == z
                && write.phase() == WritePhase.SUPPORT
                && write.materialRole() == MaterialRole.TUNNEL_PORTAL
                && write.materialVariant() == MaterialVariant.FULL_BLOCK;
            if (!validUnderlay) {
                throw supportAbort(cell, nextY, "INVALID_UNDERLAY;firstBadRole="
                    + lower.role() + ";route=" + lower.routeId()
                    + ";manifest=" + lower.manifestRootSha256()
                    + ";station=" + lower.structureStation()
                    + ";phase=" + write.phase()
                    + ";variant=" + write.materialVariant());
            }
            String lowerRoot = lower.rootSha256();
            // The root of the topmost accepted claim is kept for the detail string.
            if (firstClaimRoot == null) {
                firstClaimRoot = lowerRoot;
            }
            chain.put(nextY).put(lowerRoot);
            count++;
            // subtractExact turns a walk below the int range into ArithmeticException, which
            // compileWithSource reports as COORDINATE_OVERFLOW.
            nextY = Math.subtractExact(nextY, 1);
        }
    }

    /**
     * Every constructed-support failure is reported as MISSING_PHYSICAL_FOUNDATION_EVIDENCE, with
     * the message cut to its first 351 characters.
     */
    private static Abort supportAbort(HorizontalCell cell, int y, String detail) {
        String message = coordinate(cell, y)
            + ";constructedTunnelSupport[" + detail + "]";
        return abort(VehicleCorridorCompilationFailure.MISSING_PHYSICAL_FOUNDATION_EVIDENCE,
            message.length() <= 351 ? message : message.substring(0, 351));
    }

    /**
     * Result of a successful support walk: the chain root used as the support source root, the
     * witness detail, the number of constructed claims and the y of the native bearing cell.
     */
    record ConstructedTunnelSupport(
        String rootSha256, String detail, int constructedClaims, int bearingY) {
    }

    /**
     * Returns the surface claim at (cell, y) only if it belongs to this route, is vehicle-capable,
     * and has the given phase, role and variant. A missing claim or a wrong phase, role or variant
     * fails with the caller's failure code, while a wrong route or non-vehicle claim fails with
     * NON_VEHICLE_CLAIM.
     */
    private static CompiledRouteSurfaceClaim requireSurfaceClaim(
        String routeId,
        CompiledRouteSurfacePlan plan,
        HorizontalCell cell,
        int y,
        WritePhase phase,
        MaterialRole role,
        MaterialVariant variant,
        VehicleCorridorCompilationFailure failure,
        MutableReceipt receipt,
        VehicleCorridorCompilationLimits limits
    ) {
        CompiledRouteSurfaceClaim claim = lookupSurface(
            plan, cell.dimension(), cell.x(), y, cell.z(), receipt, limits)
            .orElseThrow(() -> abort(failure, coordinate(cell, y)));
        PreparedBlockWrite write = claim.write();
        if (!claim.contributedBy(routeId) || !claim.vehicleCapable()) {
            throw abort(VehicleCorridorCompilationFailure.NON_VEHICLE_CLAIM, coordinate(cell, y));
        }
        // Road markings substitute for road surface. No other role substitutes for another.
        boolean expectedRole = write.materialRole() == role
            || role == MaterialRole.ROAD_SURFACE
                && write.materialRole() == MaterialRole.ROAD_MARKING;
        if (write.phase() != phase || !expectedRole || write.materialVariant() != variant) {
            throw abort(failure, coordinate(cell, y));
        }
        return claim;
    }

    /**
     * Also used for clearance, so the failure for a missing claim depends on the role:
     * TUNNEL_INTERIOR and BRIDGE_BANK_CUT report MISSING_CLEARANCE_CLAIM, and the others
     * MISSING_FLOOR_CLAIM.
     */
    private static PhysicalStructureClaim requirePhysicalFloor(
        String routeId,
        PhysicalStructurePlan plan,
        HorizontalCell cell,
        int y,
        StationSource source,
        PhysicalStructureRole role,
        MutableReceipt receipt,
        VehicleCorridorCompilationLimits limits
    ) {
        PhysicalStructureClaim claim = lookupPhysical(
            plan, cell.dimension(), cell.x(), y, cell.z(), receipt, limits)
            .orElseThrow(() -> abort(role == PhysicalStructureRole.TUNNEL_INTERIOR
                    || role == PhysicalStructureRole.BRIDGE_BANK_CUT
                ? VehicleCorridorCompilationFailure.MISSING_CLEARANCE_CLAIM
                : VehicleCorridorCompilationFailure.MISSING_FLOOR_CLAIM,
                coordinate(cell, y)));
        // Called only from bridge and tunnel branches, where StationSource guarantees a physical
        // claim.
        PhysicalStructureClaim expectedSource = Objects.requireNonNull(source.physical());
        if (!claim.routeId().equals(routeId) || !claim.vehicleCapable()) {
            throw abort(VehicleCorridorCompilationFailure.NON_VEHICLE_CLAIM, coordinate(cell, y));
        }
        // Sameness means the same role, manifest root, structure kind and structure station as the
        // centre claim, so every cell of a cross-section comes from one structure.
        boolean sameStructure = claim.role() == role
            && claim.manifestRootSha256().equals(expectedSource.manifestRootSha256())
            && claim.structureKind() == expectedSource.structureKind()
            && claim.structureStation() == expectedSource.structureStation();
        if (!sameStructure) {
            throw abort(VehicleCorridorCompilationFailure.UNSUPPORTED_PHYSICAL_ROLE,
                coordinate(cell, y));
        }
        return claim;
    }

    /**
     * Accepts only a full-block SUPPORT-phase write of the centre claim's structure whose role
     * pairs with a matching material. Slab support must be a BRIDGE_DECK material and a pier cap a
     * BRIDGE_PIER material. Every mismatch, including the wrong structure, reports
     * MISSING_SUPPORT_CLAIM.
     */
    private static PhysicalStructureClaim requireBridgeSlabSupport(
        String routeId,
        PhysicalStructurePlan plan,
        HorizontalCell cell,
        int y,
        StationSource source,
        MutableReceipt receipt,
        VehicleCorridorCompilationLimits limits
    ) {
        PhysicalStructureClaim claim = lookupPhysical(
            plan, cell.dimension(), cell.x(), y, cell.z(), receipt, limits)
            .orElseThrow(() -> abort(
                VehicleCorridorCompilationFailure.MISSING_SUPPORT_CLAIM, coordinate(cell, y)));
        PhysicalStructureClaim expectedSource = Objects.requireNonNull(source.physical());
        boolean sameStructure = claim.routeId().equals(routeId)
            && claim.manifestRootSha256().equals(expectedSource.manifestRootSha256())
            && claim.structureKind() == expectedSource.structureKind()
            && claim.structureStation() == expectedSource.structureStation();
        if (!sameStructure || claim.write().phase() != WritePhase.SUPPORT
            || claim.write().materialVariant() != MaterialVariant.FULL_BLOCK
            || !((claim.role() == PhysicalStructureRole.BRIDGE_SLAB_SUPPORT
                    && claim.write().materialRole() == MaterialRole.BRIDGE_DECK)
                || (claim.role() == PhysicalStructureRole.BRIDGE_PIER_CAP
                    && claim.write().materialRole() == MaterialRole.BRIDGE_PIER))) {
            throw abort(VehicleCorridorCompilationFailure.MISSING_SUPPORT_CLAIM,
                coordinate(cell, y));
        }
        return claim;
    }

    /**
     * The first station is never graded, since it has no predecessor. With a previous topHalfY of
     * 130 and a current one of 131, a bridge station is graded.
     */
    private static boolean gradedBridgeTransition(
        List<VerifiedRouteSurfaceHeightProfile.HeightStation> stations,
        int stationIndex,
        StationSource source
    ) {
        if (source.kind() != SourceKind.BRIDGE || stationIndex == 0) {
            return false;
        }
        var previous = stations.get(stationIndex - 1);
        return stations.get(stationIndex).topHalfY() != previous.topHalfY();
    }

    private static VehicleCorridorPhysicalSource requireEvidence(
        Optional<VehicleCorridorPhysicalSource> source,
        String routeId,
        int stationIndex
    ) {
        // An absent source aborts with the route and station index as detail.
        return source.orElseThrow(() -> abort(
            VehicleCorridorCompilationFailure.PHYSICAL_EVIDENCE_REQUIRED,
            routeId + ":" + stationIndex));
    }

    private static String requireEvidenceCell(
        VehicleCorridorPhysicalSource source,
        HorizontalCell cell,
        int y,
        PhysicalEvidencePurpose purpose,
        VehicleCorridorCompilationFailure failure,
        MutableReceipt receipt,
        VehicleCorridorCompilationLimits limits
    ) {
        receipt.sourceLookup(true, limits);
        return source.bindingRootAt(cell.dimension(), cell.x(), y, cell.z(), purpose)
            .orElseThrow(() -> abort(failure, coordinate(cell, y)));
    }

    /**
     * The lookup is counted before it runs, so a missing chunk slice still costs one lookup and
     * one work unit. Chunk membership comes from x and z alone.
     */
    private static Optional<CompiledRouteSurfaceClaim> lookupSurface(
        CompiledRouteSurfacePlan plan,
        String dimension,
        int x,
        int y,
        int z,
        MutableReceipt receipt,
        VehicleCorridorCompilationLimits limits
    ) {
        receipt.sourceLookup(false, limits);
        return plan.slice(dimension, ChunkKey.containing(x, z))
            .flatMap(slice -> slice.claimAt(x, y, z));
    }

    /**
     * Same accounting as lookupSurface; these lookups are not counted as evidence.
     */
    private static Optional<PhysicalStructureClaim> lookupPhysical(
        PhysicalStructurePlan plan,
        String dimension,
        int x,
        int y,
        int z,
        MutableReceipt receipt,
        VehicleCorridorCompilationLimits limits
    ) {
        receipt.sourceLookup(false, limits);
        return plan.slice(dimension, ChunkKey.containing(x, z))
            .flatMap(slice -> slice.claimAt(x, y, z));
    }

    /**
     * Charges work, enforces the planned ceiling, appends the claim, and then hashes its position,
     * role, variant, source label, source root and source coordinates. The source y can differ
     * from the claim's vertical offset, as with self-supporting decks.
     */
    private static void addClaim(
        int stationIndex,
        int lateralOffset,
        int verticalOffset,
        VehicleClaimRole role,
        VehicleClaimVariant variant,
        String sourceRole,
        String sourceRoot,
        HorizontalCell cell,
        int sourceY,
        List<VehicleCorridorClaim> output,
        CanonicalSha256 bindingSha,
        MutableReceipt receipt,
        VehicleCorridorCompilationLimits limits
    ) {
        receipt.work(limits);
        // The global ceiling stops over-production before the per-station count check could see
        // it.
        if (receipt.claimsIssued >= receipt.claimsPlanned) {
            throw abort(VehicleCorridorCompilationFailure.UNSTABLE_INPUT,
                "logical claim count exceeded preflight");
        }
        output.add(new VehicleCorridorClaim(lateralOffset, verticalOffset, role, variant));
        receipt.claimsIssued++;
        bindingSha
            .put(stationIndex)
            .put(lateralOffset)
            .put(verticalOffset)
            .put(role.name())
            .put(variant.name())
            .put(sourceRole)
            .put(sourceRoot)
            .put(cell.dimension())
            .put(cell.x())
            .put(sourceY)
            .put(cell.z());
    }

    /**
     * One-to-one mapping between the height-profile body and the vehicle body; the switch covers
     * both constants.
     */
    private static VehicleSurfaceBody vehicleBody(
        VerifiedRouteSurfaceHeightProfile.SurfaceBody body
    ) {
        return switch (body) {
            case FULL_BLOCK -> VehicleSurfaceBody.FULL_BLOCK;
            case BOTTOM_SLAB -> VehicleSurfaceBody.BOTTOM_SLAB;
        };
    }

    /**
     * The lateral axis is the travel direction rotated a quarter turn, (−dz, dx). For direction
     * (1,0), offset 2 gives (x, z+2) and offset −2 gives (x, z−2).
     */
    private static HorizontalCell lateralCell(
        RoadPosition center,
        VehicleTravelDirection direction,
        int offset
    ) {
        int dx = Math.multiplyExact(-direction.deltaZ(), offset);
        int dz = Math.multiplyExact(direction.deltaX(), offset);
        int x = Math.addExact(center.x(), dx);
        int z = Math.addExact(center.z(), dz);
        // The values are widened to long before Math.abs, so an int at the minimum cannot stay
        // negative. Anything beyond 60,000,000 on either axis is rejected.
        if (Math.abs((long) x) > 60L * 1_000_000L
            || Math.abs((long) z) > 60L * 1_000_000L
        ) {
            throw abort(VehicleCorridorCompilationFailure.COORDINATE_OVERFLOW,
                center.dimension() + ":" + x + ":" + z);
        }
        return new HorizontalCell(center.dimension(), x, z);
    }

    private static String sourceArtifactRoot(
        CompiledRouteSurfacePlan surfacePlan,
        PhysicalStructurePlan physicalPlan,
        Optional<VehicleCorridorPhysicalSource> physicalSource,
        VehicleGeometryPolicy policy
    ) {
        return sourceArtifactRoot(
            surfacePlan.rootSha256(), physicalPlan.rootSha256(),
            physicalSource.map(VehicleCorridorPhysicalSource::rootSha256).orElse(null),
            surfacePlan.alignmentRootSha256(), surfacePlan.heightProfileRootSha256(),
            policy.rootSha256());
    }

    /**
     * Hashes the compile inputs into one root after checking that each required root is a SHA-256
     * string. Evidence may be null, in which case a fixed marker is hashed in its place so the
     * field count stays the same.
     */
    static String sourceArtifactRoot(
        String surfacePlanRoot,
        String physicalPlanRoot,
        String physicalEvidenceRoot,
        String alignmentRoot,
        String heightProfileRoot,
        String policyRoot
    ) {
        String[] requiredRoots = {
            surfacePlanRoot, physicalPlanRoot, alignmentRoot, heightProfileRoot, policyRoot};
        for (String root : requiredRoots) {
            if (!CanonicalSha256.isSha256(root)) {
                throw new IllegalArgumentException("invalid vehicle source root");
            }
        }
        if (physicalEvidenceRoot != null && !CanonicalSha256.isSha256(physicalEvidenceRoot)) {
            throw new IllegalArgumentException("invalid vehicle evidence root");
        }
        return new CanonicalSha256("dtc-road-network:vehicle-corridor-source-artifacts:v1")
            .put(surfacePlanRoot)
            .put(physicalPlanRoot)
            .put(physicalEvidenceRoot == null ? "NO_PHYSICAL_EVIDENCE" : physicalEvidenceRoot)
            .put(alignmentRoot)
            .put(heightProfileRoot)
            .put(policyRoot)
            .finish();
    }

    /**
     * A failed compile has no claims to bind, so its binding root is a hash of the receipt's
     * roots, the failure name and the counters reached.
     */
    private static VehicleCorridorCompilationResult rejected(
        VehicleCorridorCompilationFailure failure,
        String detail,
        MutableReceipt receipt
    ) {
        VehicleCorridorCompilationReceipt value = receipt.freeze(failure,
            new CanonicalSha256("dtc-road-network:unissued-vehicle-corridor-bindings:v1")
                .put(receipt.sourceArtifactRoot)
                .put(receipt.policyRoot)
                .put(receipt.limitsRoot)
                .put(failure.name())
                .put(receipt.stationsExamined)
                .put(receipt.claimsIssued)
                .put(receipt.sourceLookups)
                .put(receipt.workUnits)
                .finish());
        // A null detail becomes an empty string, so results always carry a non-null detail.
        return new VehicleCorridorCompilationResult(
            Optional.empty(), failure, Objects.requireNonNullElse(detail, ""), value);
    }

    private static Abort abort(
        VehicleCorridorCompilationFailure failure,
        String detail
    ) {
        return new Abort(failure, detail);
    }

    /**
     * Formats a cell as dimension:x:y:z for failure details.
     */
    private static String coordinate(HorizontalCell cell, int y) {
        return cell.dimension() + ":" + cell.x() + ":" + y + ":" + cell.z();
    }

    /**
     * Route IDs must be 1 to 160 characters drawn from lowercase letters, digits and . _ : / -.
     */
    private static void requireRouteId(String routeId) {
        if (routeId == null || routeId.isEmpty() || routeId.length() > 160
            || !routeId.matches("[a-z0-9._:/-]+")
        ) {
            throw new IllegalArgumentException("invalid vehicle corridor route ID");
        }
    }

    private enum SourceKind { SURFACE, BRIDGE, TUNNEL }

    /**
     * Binds a station's source kind to the claim it came from. SURFACE carries only a surface
     * claim, and BRIDGE or TUNNEL only a physical claim whose structure kind agrees.
     */
    private record StationSource(
        SourceKind kind,
        CompiledRouteSurfaceClaim surface,
        PhysicalStructureClaim physical
    ) {
        private StationSource {
            Objects.requireNonNull(kind, "kind");
            // The first test requires a surface claim exactly when the kind is SURFACE, and the
            // second a physical claim exactly when it is not.
            if ((kind == SourceKind.SURFACE) != (surface != null)
                || (kind == SourceKind.SURFACE) == (physical != null)) {
                throw new IllegalArgumentException("invalid station source");
            }
            if (physical != null) {
                StructureKind structureKind = physical.structureKind();
                boolean expectedBridge = kind == SourceKind.BRIDGE;
                boolean expectedTunnel = kind == SourceKind.TUNNEL;
                // Any bridge structure kind is accepted for BRIDGE via isBridge, while TUNNEL
                // requires the exact TUNNEL kind.
                if (expectedBridge != structureKind.isBridge()
                    || expectedTunnel != (structureKind == StructureKind.TUNNEL)) {
                    throw new IllegalArgumentException("station structure kind mismatch");
                }
            }
        }
    }

    private record HorizontalCell(String dimension, int x, int z) {
        private HorizontalCell {
            Objects.requireNonNull(dimension, "dimension");
        }
    }

    /**
     * Snapshot of the inputs that must not change during compilation: both plan roots, both total
     * write counts, and the evidence root or a fixed marker when there is none.
     */
    private record RootState(
        String surfacePlanRoot,
        String physicalPlanRoot,
        int surfacePlanWriteCount,
        int physicalPlanWriteCount,
        String physicalEvidenceRoot
    ) {
        private static RootState capture(
            CompiledRouteSurfacePlan surfacePlan,
            PhysicalStructurePlan physicalPlan,
            Optional<VehicleCorridorPhysicalSource> physicalSource
        ) {
            return new RootState(surfacePlan.rootSha256(), physicalPlan.rootSha256(),
                surfacePlan.totalWrites(), physicalPlan.totalWrites(),
                physicalSource.map(VehicleCorridorPhysicalSource::rootSha256)
                    .orElse("NO_PHYSICAL_EVIDENCE"));
        }

        private boolean matches(
            CompiledRouteSurfacePlan surfacePlan,
            PhysicalStructurePlan physicalPlan,
            Optional<VehicleCorridorPhysicalSource> physicalSource
        ) {
            // Record equality compares all five components, so a changed root or a changed write
            // count both fail the match.
            return equals(capture(surfacePlan, physicalPlan, physicalSource));
        }
    }

    /**
     * Counters and roots gathered during one compile. It is mutated only on the compiling thread
     * and turned into an immutable receipt by freeze.
     */
    private static final class MutableReceipt {
        private final int stationsSubmitted;
        private final String sourceArtifactRoot;
        private final String policyRoot;
        private final String limitsRoot;
        private int stationsExamined;
        private int claimsPlanned;
        private int claimsIssued;
        private int surfaceStations;
        private int bridgeStations;
        private int tunnelStations;
        /**
         * sourceLookups counts every lookup, evidence included; evidenceLookups counts only the
         * subset flagged as evidence.
         */
        private long sourceLookups;
        private long evidenceLookups;
        private long workUnits;
        /**
         * The detail of the first constructed tunnel support, or null when none was used.
         */
        private String constructedTunnelWitness;

        private MutableReceipt(
            int stationsSubmitted,
            String sourceArtifactRoot,
            String policyRoot,
            String limitsRoot
        ) {
            this.stationsSubmitted = stationsSubmitted;
            this.sourceArtifactRoot = sourceArtifactRoot;
            this.policyRoot = policyRoot;
            this.limitsRoot = limitsRoot;
        }

        /**
         * Checks the lookup budget before incrementing, so a limit of N permits exactly N lookups.
         * Each lookup also consumes one work unit.
         */
        private void sourceLookup(
            boolean evidence,
            VehicleCorridorCompilationLimits limits
        ) {
            if (sourceLookups >= limits.maxSourceLookups()) {
                throw abort(VehicleCorridorCompilationFailure.SOURCE_LOOKUP_BUDGET_EXCEEDED,
                    "vehicle corridor source lookup budget");
            }
            sourceLookups++;
            if (evidence) {
                evidenceLookups++;
            }
            work(limits);
        }

        /**
         * Same pre-check pattern: with a limit of N, the call that would make N+1 units aborts.
         */
        private void work(VehicleCorridorCompilationLimits limits) {
            if (workUnits >= limits.maxWorkUnits()) {
                throw abort(VehicleCorridorCompilationFailure.WORK_BUDGET_EXCEEDED,
                    "vehicle corridor compilation work budget");
            }
            workUnits++;
        }

        /**
         * Copies the current counters into the receipt together with the outcome and binding root.
         * Later mutation does not affect a receipt already frozen.
         */
        private VehicleCorridorCompilationReceipt freeze(
            VehicleCorridorCompilationFailure outcome,
            String bindingRoot
        ) {
            return new VehicleCorridorCompilationReceipt(
                stationsSubmitted, stationsExamined, claimsPlanned, claimsIssued,
                surfaceStations, bridgeStations, tunnelStations, sourceLookups,
                evidenceLookups, workUnits, outcome, sourceArtifactRoot, bindingRoot,
                policyRoot, limitsRoot);
        }
    }

    /**
     * Control-flow exception for rejections. Suppression and stack traces are disabled, so
     * throwing it records no stack.
     */
    private static final class Abort extends RuntimeException {
        private final VehicleCorridorCompilationFailure failure;

        private Abort(VehicleCorridorCompilationFailure failure, String detail) {
            super(detail, null, false, false);
            this.failure = Objects.requireNonNull(failure, "failure");
        }
    }
}

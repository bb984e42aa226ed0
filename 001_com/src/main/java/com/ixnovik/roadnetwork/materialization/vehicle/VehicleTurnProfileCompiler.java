/*
 * Verifies that every direction change along one route's height-station path can be driven by a
 * vehicle with the given policy, and issues a VerifiedVehicleTurnProfile only when all checks
 * pass. compile turns the ordered stations into unit travel steps, measures straight runs on each
 * side of every corner, and rejects U-turns, short tangents, crowded turns and height changes near
 * a corner. For each remaining corner it sweeps a quarter annulus of cells and checks floor,
 * support and headroom claims in the surface plan or in tunnel and bridge claims of the physical
 * plan, hashing each into a descriptor root. A MutableReceipt shared by all helpers counts work,
 * lookups and results against the limits, and every failure becomes a rejected result carrying a
 * frozen receipt.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.CompiledRouteSurfaceClaim;
import com.ixnovik.roadnetwork.materialization.CompiledRouteSurfacePlan;
import com.ixnovik.roadnetwork.materialization.MaterialRole;
import com.ixnovik.roadnetwork.materialization.MaterialVariant;
import com.ixnovik.roadnetwork.materialization.VerifiedRouteSurfaceHeightProfile;
import com.ixnovik.roadnetwork.materialization.WritePhase;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.structure.StructureKind;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureClaim;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructurePlan;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureRole;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Stateless apart from the shared proof token, so one instance can serve many compile calls; all
 * per-call state lives in the receipt and local lists.
 */
public final class VehicleTurnProfileCompiler {
    /**
     * Handed to VerifiedVehicleTurnProfile.issue as evidence that the profile came through this
     * compiler's checks.
     */
    private static final TurnIssueProof ISSUE_PROOF = new TurnIssueProof();

    /**
     * The constructor is private, so only code inside VehicleTurnProfileCompiler can create the
     * token that issue accepts.
     */
    static final class TurnIssueProof implements VerifiedVehicleTurnProfile.IssueProof {
        private TurnIssueProof() {}
    }

    public VehicleTurnProfileResult compile(
            String routeId,
            CompiledRouteSurfacePlan surfacePlan,
            PhysicalStructurePlan physicalPlan,
            VehicleGeometryPolicy policy) {
        // Delegates with the default limits, so both overloads run the same checks and budgets.
        return compile(routeId, surfacePlan, physicalPlan, policy, VehicleTurnProfileLimits.defaults());
    }

    public VehicleTurnProfileResult compile(
            String routeId,
            CompiledRouteSurfacePlan surfacePlan,
            PhysicalStructurePlan physicalPlan,
            VehicleGeometryPolicy policy,
            VehicleTurnProfileLimits limits) {
        // The route ID check and null checks sit outside the try block, so bad arguments throw
        // instead of producing a rejected result.
        requireRouteId(routeId);
        Objects.requireNonNull(surfacePlan, "surfacePlan");
        Objects.requireNonNull(physicalPlan, "physicalPlan");
        Objects.requireNonNull(policy, "policy");
        Objects.requireNonNull(limits, "limits");

        List<VerifiedRouteSurfaceHeightProfile.HeightStation> stations = surfacePlan.heightStationsForRoute(routeId);
        // The receipt reads the roots of the plans, policy and limits here, before any
        // verification, so a rejected result still records which inputs were used.
        MutableReceipt receipt = new MutableReceipt(stations.size(), surfacePlan, physicalPlan, policy, limits);
        // Roots and write totals are captured before any work and compared again after the last
        // turn to detect plans that changed during verification.
        RootState rootState = RootState.capture(surfacePlan, physicalPlan);
        try {
            // Inside the try block, so a plan mismatch is reported as SOURCE_PLAN_ROOT_MISMATCH
            // rather than thrown to the caller.
            requirePlanBinding(surfacePlan, physicalPlan);
            if (stations.isEmpty()) throw abort(VehicleTurnProfileFailure.MISSING_ROUTE_HEIGHT_PROFILE, routeId);
            // A single station gives no travel step, so at least two are needed to form a
            // direction.
            if (stations.size() < 2) throw abort(VehicleTurnProfileFailure.TOO_FEW_STATIONS, routeId);

            int radius = policy.envelope().minimumTurnRadiusBlocks();
            int halfWidth = policy.halfWidthBlocks();
            // The sweep uses an inner radius of radius minus halfWidth, which must stay positive;
            // for example radius 3 with halfWidth 3 is rejected here.
            if (radius <= halfWidth) throw abort(VehicleTurnProfileFailure.TURN_RADIUS_TOO_SMALL, routeId + ":radius=" + radius);
            // steps holds one direction per consecutive station pair, so steps.get(k) is the move
            // from station k to station k+1 and the list is one shorter than stations.
            ArrayList<VehicleTravelDirection> steps = scanSteps(routeId, stations, receipt, limits);
            // Length of the same-direction run ending at / starting from each step.
            int[] runBefore = new int[steps.size()];
            // For steps E,E,E,S,S the passes give runBefore 1,2,3,1,2 and runAfter 3,2,1,2,1; both
            // count the step itself, so a lone step has a run of 1.
            int[] runAfter = new int[steps.size()];
            for (int index = 0; index < steps.size(); index++) {
                // Each pass charges one work unit per step, so very long routes can exhaust the
                // work budget before any turn is checked.
                receipt.work(limits);
                runBefore[index] = index > 0 && steps.get(index) == steps.get(index - 1) ? Math.addExact(runBefore[index - 1], 1) : 1;
            }
            for (int index = steps.size() - 1; index >= 0; index--) {
                receipt.work(limits);
                runAfter[index] = index + 1 < steps.size() && steps.get(index) == steps.get(index + 1) ? Math.addExact(runAfter[index + 1], 1) : 1;
            }

            ArrayList<VehicleTurnDescriptor> descriptors = new ArrayList<>();
            // Integer.MIN_VALUE marks that no turn has been accepted yet, which disables the
            // spacing check for the first corner.
            int previousTurn = Integer.MIN_VALUE;
            // A turn at step index i lies between steps i-1 and i, whose shared station is
            // stations.get(i), the corner station.
            for (int index = 1; index < steps.size(); index++) {
                receipt.work(limits);
                VehicleTravelDirection incoming = steps.get(index - 1);
                VehicleTravelDirection outgoing = steps.get(index);
                if (incoming == outgoing) continue;
                receipt.turnsPlanned++;
                // turnsPlanned is incremented before the budget check, so the receipt of a
                // rejected route shows one turn more than the limit.
                if (receipt.turnsPlanned > limits.maxTurns()) throw abort(VehicleTurnProfileFailure.TURN_BUDGET_EXCEEDED, routeId + ":" + index);
                // Only an exact reversal is rejected here; a change between, say, a straight and a
                // diagonal step passes on to the tangent checks.
                if (incoming.deltaX() == -outgoing.deltaX() && incoming.deltaZ() == -outgoing.deltaZ()) {
                    throw abort(VehicleTurnProfileFailure.U_TURN_UNSUPPORTED, routeId + ":" + index);
                }
                // With radius 3 and steps E,E,E,S,S the turn at index 3 has runBefore[2]=3 but
                // runAfter[3]=2, so it fails as TANGENT_TOO_SHORT.
                if (runBefore[index - 1] < radius || runAfter[index] < radius) {
                    throw abort(VehicleTurnProfileFailure.TANGENT_TOO_SHORT, routeId + ":" + index);
                }
                // Turns must be at least two radii apart so their tangents do not overlap; with
                // radius 3, turns at indexes 4 and 9 differ by 5 and fail.
                if (previousTurn != Integer.MIN_VALUE && index - previousTurn < Math.multiplyExact(2, radius)) {
                    throw abort(VehicleTurnProfileFailure.TURN_SPACING_TOO_SMALL, routeId + ":" + previousTurn + ":" + index);
                }
                VerifiedRouteSurfaceHeightProfile.HeightStation station = stations.get(index);
                // Passes the corner station's topHalfY, so the whole window around the corner must
                // share that exact height.
                requireFlatFullBlockWindow(routeId, index, radius, stations, station.topHalfY(), receipt, limits);
                descriptors.add(verifySweep(routeId, index, incoming, outgoing, radius, halfWidth, station,
                        surfacePlan, physicalPlan, policy, receipt, limits));
                receipt.turnsVerified++;
                // Recorded only after the turn passes every check, so spacing is measured from the
                // last accepted turn.
                previousTurn = index;
            }

            // Compares roots and write totals captured at the start; any difference rejects the
            // result as UNSTABLE_INPUT even though every turn passed.
            if (!rootState.matches(surfacePlan, physicalPlan)) {
                throw abort(VehicleTurnProfileFailure.UNSTABLE_INPUT, "source roots changed during turn verification");
            }
            // The turn index root is built from the descriptors in the order their turns appear
            // along the route.
            String turnIndexRoot = VerifiedVehicleTurnProfile.turnIndexRoot(descriptors);
            VehicleTurnProfileReceipt receiptSnapshot = receipt.freeze(VehicleTurnProfileFailure.NONE, turnIndexRoot);
            VerifiedVehicleTurnProfile profile = VerifiedVehicleTurnProfile.issue(ISSUE_PROOF, routeId, surfacePlan,
                    physicalPlan, policy, limits, descriptors, receiptSnapshot);
            return new VehicleTurnProfileResult(Optional.of(profile), VehicleTurnProfileFailure.NONE, "verified", receiptSnapshot);
        } catch (Abort abort) {
            // Every check signals failure with an Abort carrying its failure code, and it ends
            // here as a rejected result with the receipt counts reached so far.
            return rejected(abort.failure, abort.getMessage(), receipt);
        } catch (ArithmeticException exception) {
            // All Math.*Exact calls, including run lengths and sweep bounds, report overflow here
            // under one failure code.
            return rejected(VehicleTurnProfileFailure.COORDINATE_OVERFLOW, "vehicle turn coordinate arithmetic", receipt);
        }
    }

    /**
     * Checks that stations are contiguous by ordinal, belong to the route and stay in one
     * dimension, then turns each adjacent pair into a unit direction.
     */
    private static ArrayList<VehicleTravelDirection> scanSteps(
            String routeId,
            List<VerifiedRouteSurfaceHeightProfile.HeightStation> stations,
            MutableReceipt receipt,
            VehicleTurnProfileLimits limits) {
        // Capacity is stations.size() - 1, which compile has already ensured is at least one.
        ArrayList<VehicleTravelDirection> steps = new ArrayList<>(stations.size() - 1);
        for (int index = 0; index < stations.size(); index++) {
            receipt.work(limits);
            VerifiedRouteSurfaceHeightProfile.HeightStation station = stations.get(index);
            receipt.stationsExamined++;
            // Each station's ordinal must equal its list position, so gaps, duplicates or
            // reordering are all rejected.
            if (station.ordinal() != index || !routeId.equals(station.routeId())) {
                throw abort(VehicleTurnProfileFailure.STATION_SEQUENCE_INVALID, routeId + ":" + index);
            }
            // The first station only gets the sequence check; directions start from the second
            // station, which pairs with the one before it.
            if (index == 0) continue;
            // A second work unit is charged for each transition, so each non-first station costs
            // two units in this scan.
            receipt.work(limits);
            receipt.transitionsExamined++;
            RoadPosition before = stations.get(index - 1).alignmentPosition();
            RoadPosition after = station.alignmentPosition();
            if (!before.dimension().equals(after.dimension())) {
                throw abort(VehicleTurnProfileFailure.STATION_SEQUENCE_INVALID, routeId + ":dimension");
            }
            // Differences are taken in long so extreme int coordinates cannot overflow before the
            // range check.
            long dx = (long) after.x() - before.x();
            long dz = (long) after.z() - before.z();
            // Each coordinate may move by at most one block per station; a jump such as dx = 2
            // rejects the sequence.
            if (dx < -1L || dx > 1L || dz < -1L || dz > 1L) {
                throw abort(VehicleTurnProfileFailure.STATION_SEQUENCE_INVALID, routeId + ":" + index);
            }
            VehicleTravelDirection direction = VehicleTravelDirection.fromUnitStep((int) dx, (int) dz);
            // Any offset in range that fromUnitStep does not map to a direction is also treated as
            // a broken sequence.
            if (direction == null) throw abort(VehicleTurnProfileFailure.STATION_SEQUENCE_INVALID, routeId + ":" + index);
            steps.add(direction);
        }
        return steps;
    }

    /**
     * Requires the 2·radius+1 stations centred on the corner to sit at the same top height on
     * full-block bodies.
     */
    private static void requireFlatFullBlockWindow(
            String routeId,
            int turnIndex,
            int radius,
            List<VerifiedRouteSurfaceHeightProfile.HeightStation> stations,
            int exactTopHalfY,
            MutableReceipt receipt,
            VehicleTurnProfileLimits limits) {
        // With turnIndex 4 and radius 3 the window spans stations 1 through 7, and both ends must
        // exist in the list.
        int first = Math.subtractExact(turnIndex, radius);
        int last = Math.addExact(turnIndex, radius);
        if (first < 0 || last >= stations.size()) {
            // A window that runs past either end of the route counts as a short tangent rather
            // than a height problem.
            throw abort(VehicleTurnProfileFailure.TANGENT_TOO_SHORT, routeId + ":" + turnIndex);
        }
        for (int index = first; index <= last; index++) {
            receipt.work(limits);
            VerifiedRouteSurfaceHeightProfile.HeightStation station = stations.get(index);
            if (station.topHalfY() != exactTopHalfY
                    || station.surfaceBody() != VerifiedRouteSurfaceHeightProfile.SurfaceBody.FULL_BLOCK) {
                throw abort(VehicleTurnProfileFailure.TURN_HEIGHT_CHANGE_UNSUPPORTED,
                        routeId + ":" + turnIndex + ":" + index);
            }
        }
    }

    /**
     * Sweeps every cell of the quarter annulus the vehicle covers at one corner, verifies each
     * cell, and hashes their roots into a VehicleTurnDescriptor.
     */
    private static VehicleTurnDescriptor verifySweep(
            String routeId,
            int turnIndex,
            VehicleTravelDirection incoming,
            VehicleTravelDirection outgoing,
            int radius,
            int halfWidth,
            VerifiedRouteSurfaceHeightProfile.HeightStation turn,
            CompiledRouteSurfacePlan surfacePlan,
            PhysicalStructurePlan physicalPlan,
            VehicleGeometryPolicy policy,
            MutableReceipt receipt,
            VehicleTurnProfileLimits limits) {
        RoadPosition position = turn.alignmentPosition();
        // The centre is the corner moved back radius along the incoming step and forward radius
        // along the outgoing step; at corner (100,50) with incoming (1,0), outgoing (0,1) and
        // radius 5 this gives (95,55).
        int centerX = Math.addExact(Math.subtractExact(position.x(), Math.multiplyExact(incoming.deltaX(), radius)),
                Math.multiplyExact(outgoing.deltaX(), radius));
        int centerZ = Math.addExact(Math.subtractExact(position.z(), Math.multiplyExact(incoming.deltaZ(), radius)),
                Math.multiplyExact(outgoing.deltaZ(), radius));
        // The square box of side 2·(radius+halfWidth)+1 around the centre encloses every cell the
        // annulus test can accept.
        int outer = Math.addExact(radius, halfWidth);
        int minimumX = Math.subtractExact(centerX, outer);
        int maximumX = Math.addExact(centerX, outer);
        int minimumZ = Math.subtractExact(centerZ, outer);
        int maximumZ = Math.addExact(centerZ, outer);
        // Only the two box corners are checked, which bounds every cell scanned in the loops that
        // follow.
        requireWorldCoordinate(minimumX, minimumZ);
        requireWorldCoordinate(maximumX, maximumZ);
        // Squared radii are compared with squared distances so no square root or rounding is
        // needed; the earlier radius check keeps radius - halfWidth positive.
        long innerSquared = Math.multiplyExact((long) radius - halfWidth, (long) radius - halfWidth);
        long outerSquared = Math.multiplyExact((long) radius + halfWidth, (long) radius + halfWidth);
        ArrayList<String> cellRoots = new ArrayList<>();
        // incrementExact guards the loop counters as well, though the world-coordinate check
        // already keeps them far from int limits.
        for (int x = minimumX; x <= maximumX; x = Math.incrementExact(x)) {
            for (int z = minimumZ; z <= maximumZ; z = Math.incrementExact(z)) {
                receipt.work(limits);
                long offsetX = (long) x - centerX;
                long offsetZ = (long) z - centerZ;
                long segmentDot = Math.addExact(Math.multiplyExact(offsetX, incoming.deltaX()),
                        Math.multiplyExact(offsetZ, incoming.deltaZ()));
                long turnDot = Math.addExact(Math.multiplyExact(offsetX, outgoing.deltaX()),
                        Math.multiplyExact(offsetZ, outgoing.deltaZ()));
                // Only cells in the quarter annulus between the two tangents are part of the sweep.
                if (segmentDot < 0L || turnDot > 0L) continue;
                long distanceSquared = Math.addExact(Math.multiplyExact(offsetX, offsetX), Math.multiplyExact(offsetZ, offsetZ));
                // With radius 5 and halfWidth 1 the band is 16 to 36 in squared distance, so the
                // corner-side cell (100,55), at squared distance 25, is inside.
                if (distanceSquared < innerSquared || distanceSquared > outerSquared) continue;
                // sweepCellsVerified lives on the receipt and is never reset, so maxSweepCells
                // caps the total across all turns of the route, not each turn.
                if (receipt.sweepCellsVerified >= limits.maxSweepCells()) {
                    throw abort(VehicleTurnProfileFailure.SWEEP_CELL_BUDGET_EXCEEDED, routeId + ":" + turnIndex);
                }
                // Every cell is checked at the corner station's body height, which the flat window
                // check has already fixed for the whole corner.
                cellRoots.add(verifySurfaceCell(routeId, position.dimension(), x, turn.bodyY(), z, surfacePlan,
                        physicalPlan, policy, receipt, limits));
                receipt.sweepCellsVerified++;
            }
        }
        if (cellRoots.isEmpty()) throw abort(VehicleTurnProfileFailure.MISSING_FLOOR_CLAIM, routeId + ":" + turnIndex + ":empty-sweep");
        // The hash covers turn parameters and the cell count, then cell roots in x-major, z-minor
        // scan order, so the same claims always produce the same root.
        CanonicalSha256 root = new CanonicalSha256("dtc-road-network:vehicle-turn-sweep:v1")
                .put(routeId).put(turnIndex).put(radius).put(halfWidth).put(cellRoots.size());
        cellRoots.forEach(root::put);
        return new VehicleTurnDescriptor(routeId, turnIndex, incoming, outgoing, radius, turn.topHalfY(),
                cellRoots.size(), root.finish());
    }

    /**
     * Returns a root for one sweep cell; a physical structure claim at the floor position takes
     * precedence over the compiled surface claims.
     */
    private static String verifySurfaceCell(
            String routeId,
            String dimension,
            int x,
            int y,
            int z,
            CompiledRouteSurfacePlan surfacePlan,
            PhysicalStructurePlan physicalPlan,
            VehicleGeometryPolicy policy,
            MutableReceipt receipt,
            VehicleTurnProfileLimits limits) {
        receipt.lookup(limits);
        PhysicalStructureClaim physical = physicalPlan.slice(dimension, ChunkKey.containing(x, z))
                .flatMap(slice -> slice.claimAt(x, y, z))
                .orElse(null);
        if (physical != null) {
            // A switch expression on an enum with no default must name every constant, so each
            // structure kind is either handled or rejected here.
            return switch (physical.structureKind()) {
                case TUNNEL -> verifyPhysicalTunnelCell(routeId, dimension, x, y, z, physical, physicalPlan,
                        policy, receipt, limits);
                case WATER_BRIDGE, RAVINE_BRIDGE -> verifyPhysicalBridgeTurnCell(routeId, dimension, x, y, z,
                        physical, physicalPlan, policy, receipt, limits);
                case BRIDGE_RUIN_END, CONSTRUCTION_SECTION_END -> throw abort(
                        VehicleTurnProfileFailure.NON_VEHICLE_CLAIM, "construction closure is not a driving floor");
            };
        }
        // Without a physical claim the cell needs a road surface floor at y, a subgrade support at
        // y-1 and excavated air for each headroom block above.
        CompiledRouteSurfaceClaim floor = requireSurfaceClaim(routeId, dimension, x, y, z, surfacePlan,
                WritePhase.SURFACE, MaterialRole.ROAD_SURFACE, MaterialVariant.FULL_BLOCK,
                VehicleTurnProfileFailure.MISSING_FLOOR_CLAIM, receipt, limits);
        CompiledRouteSurfaceClaim support = requireSurfaceClaim(routeId, dimension, x, Math.subtractExact(y, 1), z,
                surfacePlan, WritePhase.SUPPORT, MaterialRole.ROAD_SUBGRADE, MaterialVariant.FULL_BLOCK,
                VehicleTurnProfileFailure.MISSING_SUPPORT_CLAIM, receipt, limits);
        CanonicalSha256 root = new CanonicalSha256("dtc-road-network:vehicle-turn-sweep-cell:v1")
                .put(dimension).put(x).put(y).put(z)
                .put(floor.rootSha256())
                .put(support.rootSha256());
        // A headroom of zero adds no clearance entries, leaving the root to cover only floor and
        // support.
        for (int height = 1; height <= policy.corridorHeadroomBlocks(); height++) {
            CompiledRouteSurfaceClaim headroom = requireSurfaceClaim(routeId, dimension, x, Math.addExact(y, height), z,
                    surfacePlan, WritePhase.EXCAVATE, MaterialRole.EXCAVATED_AIR, MaterialVariant.FULL_BLOCK,
                    VehicleTurnProfileFailure.MISSING_CLEARANCE_CLAIM, receipt, limits);
            root.put(height).put(headroom.rootSha256());
        }
        return root.finish();
    }

    /**
     * Accepts a tunnel floor cell only when it is a full-block road surface or marking of this
     * route, then requires tunnel interior air of the same structure station and manifest above
     * it.
     */
    private static String verifyPhysicalTunnelCell(
            String routeId,
            String dimension,
            int x,
            int y,
            int z,
            PhysicalStructureClaim floor,
            PhysicalStructurePlan physicalPlan,
            VehicleGeometryPolicy policy,
            MutableReceipt receipt,
            VehicleTurnProfileLimits limits) {
        if (!floor.routeId().equals(routeId)
                || !floor.vehicleCapable()
                || floor.structureKind() != StructureKind.TUNNEL
                || floor.role() != PhysicalStructureRole.TUNNEL_FLOOR
                || floor.write().phase() != WritePhase.SURFACE
                || floor.write().materialVariant() != MaterialVariant.FULL_BLOCK
                || (floor.write().materialRole() != MaterialRole.ROAD_SURFACE
                && floor.write().materialRole() != MaterialRole.ROAD_MARKING)) {
            throw abort(VehicleTurnProfileFailure.PHYSICAL_TURN_UNSUPPORTED, coordinate(dimension, x, y, z));
        }
        CanonicalSha256 root = new CanonicalSha256("dtc-road-network:vehicle-turn-physical-sweep-cell:v1")
                .put(dimension).put(x).put(y).put(z).put(floor.rootSha256());
        // Unlike the surface path, no support claim below the tunnel floor is checked; only
        // clearance above is looked up.
        for (int height = 1; height <= policy.corridorHeadroomBlocks(); height++) {
            int clearanceY = Math.addExact(y, height);
            receipt.lookup(limits);
            // Each clearance height needs its own lookup, charged to both the lookup and work
            // budgets before the plan is queried.
            PhysicalStructureClaim clearance = physicalPlan.slice(dimension, ChunkKey.containing(x, z))
                    .flatMap(slice -> slice.claimAt(x, clearanceY, z))
                    .orElseThrow(() -> abort(VehicleTurnProfileFailure.MISSING_CLEARANCE_CLAIM,
                            coordinate(dimension, x, clearanceY, z)));
            if (!clearance.routeId().equals(routeId)
                    || !clearance.vehicleCapable()
                    || clearance.structureKind() != StructureKind.TUNNEL
                    || clearance.structureStation() != floor.structureStation()
                    || !clearance.manifestRootSha256().equals(floor.manifestRootSha256())
                    || clearance.role() != PhysicalStructureRole.TUNNEL_INTERIOR
                    || clearance.write().phase() != WritePhase.EXCAVATE
                    || clearance.write().materialRole() != MaterialRole.EXCAVATED_AIR
                    || clearance.write().materialVariant() != MaterialVariant.FULL_BLOCK) {
                throw abort(VehicleTurnProfileFailure.PHYSICAL_TURN_UNSUPPORTED,
                        coordinate(dimension, x, clearanceY, z));
            }
            root.put(height).put(clearance.rootSha256());
        }
        return root.finish();
    }

    /**
     * Accepts a bridge deck cell of this route, then requires a bank foundation directly below and
     * bank cuts for every headroom block above, all on the same bridge station.
     */
    private static String verifyPhysicalBridgeTurnCell(
            String routeId,
            String dimension,
            int x,
            int y,
            int z,
            PhysicalStructureClaim floor,
            PhysicalStructurePlan physicalPlan,
            VehicleGeometryPolicy policy,
            MutableReceipt receipt,
            VehicleTurnProfileLimits limits) {
        if (!floor.routeId().equals(routeId)
                || !floor.vehicleCapable()
                || !floor.structureKind().isBridge()
                || floor.role() != PhysicalStructureRole.BRIDGE_DECK
                || floor.write().phase() != WritePhase.SURFACE
                || floor.write().materialVariant() != MaterialVariant.FULL_BLOCK
                || (floor.write().materialRole() != MaterialRole.ROAD_SURFACE
                && floor.write().materialRole() != MaterialRole.ROAD_MARKING)) {
            throw abort(VehicleTurnProfileFailure.PHYSICAL_TURN_UNSUPPORTED, coordinate(dimension, x, y, z));
        }
        CanonicalSha256 root = new CanonicalSha256("dtc-road-network:vehicle-turn-physical-bridge-cell:v1")
                .put(dimension).put(x).put(y).put(z).put(floor.rootSha256());
        int foundationY = Math.subtractExact(y, 1);
        receipt.lookup(limits);
        PhysicalStructureClaim foundation = physicalPlan.slice(dimension, ChunkKey.containing(x, z))
                .flatMap(slice -> slice.claimAt(x, foundationY, z))
                .orElseThrow(() -> abort(VehicleTurnProfileFailure.MISSING_SUPPORT_CLAIM,
                        coordinate(dimension, x, foundationY, z)));
        // Foundation and every bank cut must share the deck's route, structure kind, station and
        // manifest root, and be vehicle capable.
        requireSameBridgeTurnStation(dimension, floor, foundation, x, foundationY, z);
        if (foundation.role() != PhysicalStructureRole.BRIDGE_BANK_FOUNDATION
                || foundation.write().phase() != WritePhase.SUPPORT
                || foundation.write().materialVariant() != MaterialVariant.FULL_BLOCK) {
            throw abort(VehicleTurnProfileFailure.PHYSICAL_TURN_UNSUPPORTED,
                    coordinate(dimension, x, foundationY, z));
        }
        // The foundation's source group becomes the reference that every bank cut above must
        // match.
        String sourceGroupId = foundation.sourceGroupId();
        // The -1 marker sets the foundation entry apart from the headroom entries, which use
        // heights 1 and up.
        root.put(-1L).put(foundation.rootSha256());
        for (int height = 1; height <= policy.corridorHeadroomBlocks(); height++) {
            int bankY = Math.addExact(y, height);
            receipt.lookup(limits);
            PhysicalStructureClaim bank = physicalPlan.slice(dimension, ChunkKey.containing(x, z))
                    .flatMap(slice -> slice.claimAt(x, bankY, z))
                    .orElseThrow(() -> abort(VehicleTurnProfileFailure.MISSING_CLEARANCE_CLAIM,
                    coordinate(dimension, x, bankY, z)));
            requireSameBridgeTurnStation(dimension, floor, bank, x, bankY, z);
            if (bank.role() != PhysicalStructureRole.BRIDGE_BANK_CUT
                    || !bank.sourceGroupId().equals(sourceGroupId)
                    || bank.write().phase() != WritePhase.EXCAVATE
                    || bank.write().materialRole() != MaterialRole.EXCAVATED_AIR
                    || bank.write().materialVariant() != MaterialVariant.FULL_BLOCK) {
                throw abort(VehicleTurnProfileFailure.PHYSICAL_TURN_UNSUPPORTED,
                        coordinate(dimension, x, bankY, z));
            }
            root.put(height).put(bank.rootSha256());
        }
        return root.finish();
    }

    /**
     * Rejects a claim that does not share route, structure kind, station and manifest root with
     * the reference claim, or is not vehicle capable; the first argument only prefixes the failure
     * message.
     */
    private static void requireSameBridgeTurnStation(
            String routeId,
            PhysicalStructureClaim preferred,
            PhysicalStructureClaim actual,
            int x,
            int y,
            int z) {
        if (!actual.routeId().equals(preferred.routeId())
                || !actual.vehicleCapable()
                || actual.structureKind() != preferred.structureKind()
                || actual.structureStation() != preferred.structureStation()
                || !actual.manifestRootSha256().equals(preferred.manifestRootSha256())) {
            throw abort(VehicleTurnProfileFailure.PHYSICAL_TURN_UNSUPPORTED, coordinate(routeId, x, y, z));
        }
    }

    /**
     * Looks up one compiled surface claim and requires it to come from this route, be vehicle
     * capable and match the expected phase, role and variant.
     */
    private static CompiledRouteSurfaceClaim requireSurfaceClaim(
            String routeId,
            String dimension,
            int x,
            int y,
            int z,
            CompiledRouteSurfacePlan surfacePlan,
            WritePhase phase,
            MaterialRole role,
            MaterialVariant variant,
            VehicleTurnProfileFailure failure,
            MutableReceipt receipt,
            VehicleTurnProfileLimits limits) {
        receipt.lookup(limits);
        CompiledRouteSurfaceClaim claim = surfacePlan.slice(dimension, ChunkKey.containing(x, z))
                .flatMap(slice -> slice.claimAt(x, y, z))
                .orElseThrow(() -> abort(failure, coordinate(dimension, x, y, z)));
        if (!claim.contributedBy(routeId) || !claim.vehicleCapable()) {
            throw abort(VehicleTurnProfileFailure.NON_VEHICLE_CLAIM, coordinate(dimension, x, y, z));
        }
        // A road marking is accepted where a road surface is expected; for other roles the match
        // must be exact.
        boolean roleMatches = claim.write().materialRole() == role
                || role == MaterialRole.ROAD_SURFACE && claim.write().materialRole() == MaterialRole.ROAD_MARKING;
        if (claim.write().phase() != phase || !roleMatches || claim.write().materialVariant() != variant) {
            // Any phase, role or variant mismatch on a floor lookup is reported as
            // FLOOR_VARIANT_MISMATCH, whatever failure code the caller passed.
            throw abort(role == MaterialRole.ROAD_SURFACE
                    ? VehicleTurnProfileFailure.FLOOR_VARIANT_MISMATCH
                    : failure, coordinate(dimension, x, y, z));
        }
        return claim;
    }

    /**
     * Both plans must derive from the same graph, engineering, height profile and geometry policy
     * roots, and the physical plan must name this surface plan's root as its source.
     */
    private static void requirePlanBinding(CompiledRouteSurfacePlan surfacePlan, PhysicalStructurePlan physicalPlan) {
        if (!physicalPlan.graphRootSha256().equals(surfacePlan.graphRootSha256())
                || !physicalPlan.engineeringRootSha256().equals(surfacePlan.engineeringRootSha256())
                || !physicalPlan.routeSurfaceRootSha256().equals(surfacePlan.rootSha256())
                || !physicalPlan.routeHeightProfileRootSha256().equals(surfacePlan.heightProfileRootSha256())
                || !physicalPlan.geometryPolicyRootSha256().equals(surfacePlan.geometryPolicyRootSha256())) {
            throw abort(VehicleTurnProfileFailure.SOURCE_PLAN_ROOT_MISMATCH,
                    "surface and physical roots do not form one chain");
        }
    }

    private static VehicleTurnProfileResult rejected(
            VehicleTurnProfileFailure failure,
            String message,
            MutableReceipt receipt) {
        // A rejected receipt still gets a terminal root, hashed from input roots, failure name and
        // progress counters, so different failures and stopping points yield different roots.
        VehicleTurnProfileReceipt unissued = receipt.freeze(failure, new CanonicalSha256(
                        "dtc-road-network:unissued-vehicle-turn-index:v1")
                .put(receipt.surfaceRoot)
                .put(receipt.physicalRoot)
                .put(receipt.policyRoot)
                .put(receipt.limitsRoot)
                .put(failure.name())
                .put(receipt.turnsVerified)
                .put(receipt.sweepCellsVerified)
                .put(receipt.sourceLookups)
                .put(receipt.workUnits)
                .finish());
        // A null abort message becomes an empty string so the result always carries a message.
        return new VehicleTurnProfileResult(Optional.empty(), failure, Objects.requireNonNullElse(message, ""), unissued);
    }

    /**
     * Returns rather than throws, so call sites write throw abort(...) and lambdas can hand it to
     * orElseThrow.
     */
    private static Abort abort(VehicleTurnProfileFailure failure, String message) {
        return new Abort(failure, message);
    }

    private static void requireWorldCoordinate(int x, int z) {
        // Values are widened to long before Math.abs, so Integer.MIN_VALUE cannot stay negative
        // and slip past the bound.
        if (Math.abs((long) x) > 60_000_000L || Math.abs((long) z) > 60_000_000L) {
            throw abort(VehicleTurnProfileFailure.COORDINATE_OVERFLOW, x + ":" + z);
        }
    }

    /**
     * Builds a diagnostic key from the first argument and the block coordinates; callers pass a
     * dimension, not a route ID.
     */
    private static String coordinate(String routeId, int x, int y, int z) {
        return routeId + ":" + x + ":" + y + ":" + z;
    }

    private static void requireRouteId(String routeId) {
        // IDs must be 1 to 160 characters drawn only from lowercase letters, digits and . _ : / -.
        if (routeId == null || routeId.isEmpty() || routeId.length() > 160 || !routeId.matches("[a-z0-9._:/-]+")) {
            throw new IllegalArgumentException("invalid vehicle turn route ID");
        }
    }

    /**
     * Holds both plan roots and write totals; record equality compares all four components.
     */
    private record RootState(String surfaceRoot, String physicalRoot, int surfaceWrites, int physicalWrites) {
        private static RootState capture(CompiledRouteSurfacePlan surface, PhysicalStructurePlan physical) {
            return new RootState(surface.rootSha256(), physical.rootSha256(), surface.totalWrites(), physical.totalWrites());
        }

        /**
         * Captures a fresh state and compares it, so a change to any root or write total counts as
         * a mismatch.
         */
        private boolean matches(CompiledRouteSurfacePlan surface, PhysicalStructurePlan physical) {
            return equals(capture(surface, physical));
        }
    }

    /**
     * Collects counters and input roots for one compile call; it is passed to every helper and
     * frozen into an immutable receipt at the end.
     */
    private static final class MutableReceipt {
        /**
         * Set from the station count before any validation, so it may differ from stationsExamined
         * when a scan stops early.
         */
        private final int stationsSubmitted;
        private final String surfaceRoot;
        private final String physicalRoot;
        private final String policyRoot;
        private final String limitsRoot;
        private int stationsExamined;
        private int transitionsExamined;
        private int turnsPlanned;
        private int turnsVerified;
        private int sweepCellsVerified;
        private long sourceLookups;
        private long workUnits;

        private MutableReceipt(
                int stationsSubmitted,
                CompiledRouteSurfacePlan surfacePlan,
                PhysicalStructurePlan physicalPlan,
                VehicleGeometryPolicy policy,
                VehicleTurnProfileLimits limits) {
            this.stationsSubmitted = stationsSubmitted;
            this.surfaceRoot = surfacePlan.rootSha256();
            this.physicalRoot = physicalPlan.rootSha256();
            this.policyRoot = policy.rootSha256();
            this.limitsRoot = limits.rootSha256();
        }

        /**
         * Checks the budget before incrementing, so exactly maxSourceLookups lookups succeed; each
         * lookup also costs one work unit.
         */
        private void lookup(VehicleTurnProfileLimits limits) {
            if (sourceLookups >= limits.maxSourceLookups()) {
                throw VehicleTurnProfileCompiler.abort(VehicleTurnProfileFailure.SOURCE_LOOKUP_BUDGET_EXCEEDED,
                        "vehicle turn source lookup budget");
            }
            sourceLookups++;
            work(limits);
        }

        /**
         * Same check-then-increment rule: with maxWorkUnits of 10, the eleventh call aborts and
         * workUnits stays at 10.
         */
        private void work(VehicleTurnProfileLimits limits) {
            if (workUnits >= limits.maxWorkUnits()) {
                throw VehicleTurnProfileCompiler.abort(VehicleTurnProfileFailure.WORK_BUDGET_EXCEEDED,
                        "vehicle turn work budget");
            }
            workUnits++;
        }

        /**
         * Copies the current counters together with the outcome and terminal root into a
         * VehicleTurnProfileReceipt.
         */
        private VehicleTurnProfileReceipt freeze(VehicleTurnProfileFailure failure, String terminalRoot) {
            return new VehicleTurnProfileReceipt(
                    stationsSubmitted,
                    stationsExamined,
                    transitionsExamined,
                    turnsPlanned,
                    turnsVerified,
                    sweepCellsVerified,
                    sourceLookups,
                    workUnits,
                    failure,
                    surfaceRoot,
                    physicalRoot,
                    policyRoot,
                    limitsRoot,
                    terminalRoot);
        }
    }

    /**
     * Carries a failure code so one catch block in compile can turn every check's failure into a
     * rejected result.
     */
    private static final class Abort extends RuntimeException {
        private final VehicleTurnProfileFailure failure;

        private Abort(VehicleTurnProfileFailure failure, String message) {
            // Suppression and stack-trace capture are disabled, so building an Abort skips filling
            // in the stack trace.
            super(message, null, false, false);
            this.failure = Objects.requireNonNull(failure, "failure");
        }
    }
}

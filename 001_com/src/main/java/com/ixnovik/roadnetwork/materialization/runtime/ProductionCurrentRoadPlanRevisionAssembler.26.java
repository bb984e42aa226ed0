/*
 * Static helpers that check and build road plan revisions against the planned terrain. Horizontal
 * profile stations are laid along cardinal legs and checked for vehicle turn spacing. Each cell of
 * a leg is then compared with the planned ground height to count cut and fill. Bridge pier
 * foundations give a support probe policy, and planned vertical columns become evidence
 * observations. Structure connection records are compiled through access, reachability and record
 * stages in turn. Rejections write into a shared StringBuilder, where the first reason wins, and
 * surface lookups go through a map that the caller owns.
 */
package com.ixnovik.roadnetwork.materialization.runtime;
import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView;
import com.ixnovik.roadnetwork.access.topology.AccessTopologyLimits;
import com.ixnovik.roadnetwork.access.topology.AccessTopologyVerificationResult;
import com.ixnovik.roadnetwork.access.topology.AccessTopologyVerifier;
import com.ixnovik.roadnetwork.connectivity.NetworkReachabilityVerificationResult;
import com.ixnovik.roadnetwork.connectivity.NetworkReachabilityVerifier;
import com.ixnovik.roadnetwork.gateway.backbone.GatewayStub;
import com.ixnovik.roadnetwork.materialization.CompiledRouteSurfaceChunk;
import com.ixnovik.roadnetwork.materialization.CompiledRouteSurfacePlan;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.persistence.StructureConnectionRecordCompilation;
import com.ixnovik.roadnetwork.persistence.StructureConnectionRecordCompiler;
import com.ixnovik.roadnetwork.persistence.VerifiedStructureConnectionRecords;
import com.ixnovik.roadnetwork.planning.EngineeredRoadNetwork;
import com.ixnovik.roadnetwork.planning.EngineeringCandidate;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureChunk;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureClaim;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructurePlan;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureRole;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceCellFacts;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceExactState;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceObservation;
import com.ixnovik.roadnetwork.structure.physical.support.BridgeSupportProbeColumn;
import com.ixnovik.roadnetwork.structure.physical.support.BridgeSupportProbePolicy;
import com.ixnovik.roadnetwork.structure.physical.support.PreparedBridgeSupportProbeDemand;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/**
 * Apart from the AssemblyDiagnostics holder, the members shown are stateless static helpers, so
 * they can be called in any order.
 */
public final class ProductionCurrentRoadPlanRevisionAssembler implements CurrentRoadPlanRevisionAssembler {

    /**
     * Holds the result of exactProfileCheck: one flag per leg between consecutive stations, true
     * if any cell on that leg needed cut or fill, plus the total intervention cost. The 1,000,000
     * bound is the same as the budget that exactProfileCheck enforces.
     */
    record ExactProfileCheck(List<Boolean> cutOrFillSegments, int interventionCells) {
        ExactProfileCheck {
            cutOrFillSegments = List.copyOf(cutOrFillSegments);
            if (interventionCells < 0 || interventionCells > 1_000_000) {
                throw new IllegalArgumentException("INVALID_PROFILE_INTERVENTION_COUNT");
            }
        }
    }

    /**
     * A run of 0 is allowed by this record, but vehicleTurnGeometrySafe rejects any leg that does
     * not move.
     */
    record HorizontalProfileStation(int x, int z, int runFromPrevious) {
        HorizontalProfileStation {
            if (runFromPrevious < 0 || runFromPrevious > 256) {
                throw new IllegalArgumentException("INVALID_PROFILE_STATION_RUN");
            }
        }
    }

    // Every leg must be cardinal; each turn needs straight runs on both sides and spacing from the previous turn.
    private static boolean vehicleTurnGeometrySafe(List<HorizontalProfileStation> stations) {
        // With fewer than two stations there is no leg to judge, so the geometry is treated as
        // unsafe.
        if (stations.size() < 2) return false;
        // This sentinel means no turn has been accepted yet, so the spacing rule is skipped for
        // the first turn.
        long previousTurnRun = Long.MIN_VALUE;
        // Holds the cumulative run from the first station up to station i, in blocks.
        long progress = 0L;
        for (int i = 1; i < stations.size(); i++) {
            HorizontalProfileStation before = stations.get(i - 1);
            HorizontalProfileStation station = stations.get(i);
            int incomingX = Integer.compare(station.x(), before.x());
            int incomingZ = Integer.compare(station.z(), before.z());
            // Rejects a diagonal leg, where both axes change, and a zero leg, where neither
            // changes. For example, (0,0) to (3,0) gives incomingX 1 and incomingZ 0 and passes.
            if ((incomingX == 0) == (incomingZ == 0)) return false;
            progress = Math.addExact(progress, station.runFromPrevious());
            // The final station has no outgoing leg, so there is no turn to test.
            if (i + 1 == stations.size()) continue;
            HorizontalProfileStation next = stations.get(i + 1);
            int outgoingX = Integer.compare(next.x(), station.x());
            int outgoingZ = Integer.compare(next.z(), station.z());
            if (incomingX == outgoingX && incomingZ == outgoingZ) continue;
            // An exact reversal of direction is never allowed.
            if (incomingX == -outgoingX && incomingZ == -outgoingZ) return false;
            // Walks backward over legs that keep the incoming direction, to measure the straight
            // run that leads into this turn.
            int backward = 0;
            for (int index = i; index > 0; index--) {
                HorizontalProfileStation current = stations.get(index);
                HorizontalProfileStation earlier = stations.get(index - 1);
                if (Integer.compare(current.x(), earlier.x()) != incomingX
                        || Integer.compare(current.z(), earlier.z()) != incomingZ) break;
                backward = Math.addExact(backward, current.runFromPrevious());
            }
            // Walks forward over legs that keep the outgoing direction, to measure the straight
            // run that leads out of this turn.
            int forward = 0;
            for (int index = i + 1; index < stations.size(); index++) {
                HorizontalProfileStation current = stations.get(index);
                HorizontalProfileStation earlier = stations.get(index - 1);
                if (Integer.compare(current.x(), earlier.x()) != outgoingX
                        || Integer.compare(current.z(), earlier.z()) != outgoingZ) break;
                forward = Math.addExact(forward, current.runFromPrevious());
            }
            // Worked example with stations (0,0), (6,0), (6,6) and (12,6): the turn at (6,0) has 6
            // blocks back and 6 forward. The turn at (6,6) is only 6 blocks of progress later,
            // which is less than 12, so the path is rejected.
            int minimumTurnRun = 6;
            if (backward < minimumTurnRun || forward < minimumTurnRun
                    || previousTurnRun != Long.MIN_VALUE
                    && progress - previousTurnRun < Math.multiplyExact(2L, minimumTurnRun)) return false;
            previousTurnRun = progress;
        }
        return true;
    }

    /**
     * Only the first rejection reason is kept, and later ones leave the builder unchanged. It is
     * generic so any Optional return type can use it.
     */
    private static <T> Optional<T> rejectDetour(StringBuilder diagnostic, String reason) {
        if (diagnostic.isEmpty()) diagnostic.append(reason);
        return Optional.empty();
    }

    /**
     * Counts the start station plus one per spacing block, rounded up, for each length. For
     * example, base 10, detour 5 and spacing 4 give 1 + 3 + 2 = 6.
     */
    private static long profileStationCount(long base, long detour, int spacing) {
        return Math.addExact(1L, Math.addExact(ceilDiv(base, spacing), ceilDiv(detour, spacing)));
    }

    private static long ceilDiv(long value, int denominator) {
        // For positive values this is ceiling division: ceilDiv(10, 4) = floorDiv(9, 4) + 1 = 3.
        // Zero maps to zero.
        return value == 0L ? 0L : Math.addExact(Math.floorDiv(value - 1L, denominator), 1L);
    }

    /**
     * Computes 2 + ceil(cost/128) + floor(cost/12); a cost of 100 gives 2 + 1 + 8 = 11. The
     * divisor 12 equals the minimum spacing between turns in vehicleTurnGeometrySafe.
     */
    private static long vehicleSafeDetourStationUpperBound(long detourCost) {
        if (detourCost < 0L) throw new IllegalArgumentException("NEGATIVE_DETOUR_LENGTH");
        return Math.addExact(2L, Math.addExact(
                ceilDiv(detourCost, 128),
                Math.floorDiv(detourCost, 12L)));
    }

    private static void appendProfileLeg(
            ArrayList<HorizontalProfileStation> stations, int targetX, int targetZ, int spacing) {
        // The list must already hold a start station; getLast throws on an empty list.
        HorizontalProfileStation previous = stations.getLast();
        long deltaX = (long) targetX - previous.x();
        long deltaZ = (long) targetZ - previous.z();
        if (deltaX != 0L && deltaZ != 0L) throw new IllegalArgumentException("NON_CARDINAL_PROFILE_LEG");
        long length = Math.addExact(Math.abs(deltaX), Math.abs(deltaZ));
        if (length == 0L) return;
        // Lays stations every spacing blocks, with a shorter last run. Going from (0,0) to (0,10)
        // with spacing 4 gives runs 4, 4 and 2, ending at (0,10). A spacing above 256 can trip the
        // run check in the station constructor.
        int count = Math.toIntExact(ceilDiv(length, spacing));
        int directionX = Long.signum(deltaX);
        int directionZ = Long.signum(deltaZ);
        long currentX = previous.x();
        long currentZ = previous.z();
        for (int index = 0; index < count; index++) {
            // Long arithmetic keeps the remaining length exact before it is narrowed to an int
            // run.
            long remaining = Math.subtractExact(length, Math.multiplyExact((long) index, spacing));
            int run = Math.toIntExact(Math.min(spacing, remaining));
            currentX = Math.addExact(currentX, Math.multiplyExact((long) directionX, run));
            currentZ = Math.addExact(currentZ, Math.multiplyExact((long) directionZ, run));
            stations.add(new HorizontalProfileStation(Math.toIntExact(currentX), Math.toIntExact(currentZ), run));
        }
    }

    private static Optional<ExactProfileCheck> exactProfileCheck(
            DtcV4TerrainView terrain,
            List<HorizontalProfileStation> stations,
            int[] vertexY,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> known,
            Map<Long, DtcV4TerrainView.PlannedSurface> surfaceCache,
            StringBuilder diagnostic) {
        // Needs at least one station, because a capacity of -1 throws. vertexY must hold a height
        // for each station index.
        ArrayList<Boolean> segments = new ArrayList<>(stations.size() - 1);
        long blocks = 0L;
        for (int index = 1; index < stations.size(); index++) {
            HorizontalProfileStation previous = stations.get(index - 1);
            HorizontalProfileStation current = stations.get(index);
            int run = current.runFromPrevious();
            int directionX = Integer.compare(current.x(), previous.x());
            int directionZ = Integer.compare(current.z(), previous.z());
            long displacement = (long) vertexY[index] - vertexY[index - 1];
            long magnitude = Math.abs(displacement);
            int direction = Long.signum(displacement);
            boolean cutFill = false;
            for (int step = 1; step <= run; step++) {
                // Interpolates height with halves rounded up. From 10 to 13 over a run of 4, the
                // steps give floor((3+2)/4)=1, floor((6+2)/4)=2, floor((9+2)/4)=2 and
                // floor((12+2)/4)=3, so the heights are 11, 12, 12 and 13.
                long offset = Math.multiplyExact(Math.floorDiv(
                        Math.addExact(Math.multiplyExact(magnitude, step), run / 2L), run), direction);
                int x = Math.toIntExact(Math.addExact(previous.x(), Math.multiplyExact((long) directionX, step)));
                int z = Math.toIntExact(Math.addExact(previous.z(), Math.multiplyExact((long) directionZ, step)));
                int expectedY = Math.toIntExact(Math.addExact(vertexY[index - 1], offset));
                DtcV4TerrainView.PlannedSurface surface = plannedSurface(terrain, surfaceCache, x, z);
                // A cell that is not dry passable, or that lies inside a protected footprint,
                // rejects the whole profile and reports that cell.
                if (surface.kind() != DtcV4TerrainView.SurfaceKind.DRY_PASSABLE || protectedFootprintAt(x, z, known)) {
                    return rejectExactProfile(diagnostic, "EXACT_UNSAFE@" + x + "," + z + ":" + surface.kind());
                }
                int groundDelta = Math.toIntExact(Math.abs((long) expectedY - surface.groundY()));
                // A difference of more than 4 blocks rejects the profile; a difference of 1 to 4
                // counts as cut or fill.
                if (groundDelta > 4) {
                    return rejectExactProfile(diagnostic, "EXACT_CUT_FILL@" + x + "," + z + ":" + groundDelta);
                }
                if (groundDelta > 0) {
                    cutFill = true;
                    // Each block of height difference costs 13. The running total is capped at
                    // 1,000,000, so the later toIntExact cannot overflow.
                    long cellCost = Math.multiplyExact((long) groundDelta, 13);
                    blocks = Math.addExact(blocks, cellCost);
                    if (blocks > 1_000_000L) return rejectExactProfile(
                            diagnostic, "INTERVENTION_BUDGET@" + x + "," + z);
                }
            }
            segments.add(cutFill);
        }
        return Optional.of(new ExactProfileCheck(List.copyOf(segments), Math.toIntExact(blocks)));
    }

    private static Optional<EngineeringCandidate> withEarlierTunnelExitHandoff(
            Optional<EngineeringCandidate> result, StringBuilder diagnostics, String code, String exitId) {
        // Unlike the reject helpers, this appends even when the builder already holds text. The
        // indexOf test keeps the handoff marker to one per builder, and the result is returned
        // unchanged.
        if (result.isEmpty() && code != null && diagnostics.indexOf(";priorEarlierTunnelExit[") < 0) {
            diagnostics.append(";priorEarlierTunnelExit[").append(code)
                    .append(",handoff=").append(exitId).append(']');
        }
        return result;
    }

    private static Optional<EngineeringCandidate> rejectProfile(StringBuilder diagnostic, String reason) {
        if (diagnostic.isEmpty()) diagnostic.append(reason);
        return Optional.empty();
    }

    private static Optional<ExactProfileCheck> rejectExactProfile(StringBuilder diagnostic, String reason) {
        if (diagnostic.isEmpty()) diagnostic.append(reason);
        return Optional.empty();
    }

    private static DtcV4TerrainView.PlannedSurface plannedSurface(
            DtcV4TerrainView terrain,
            Map<Long, DtcV4TerrainView.PlannedSurface> cache,
            int x,
            int z) {
        // Packs both coordinates into one key; the cache stops growing at its size bound.
        long key = ((long) x << 32) ^ (z & 0xFFFF_FFFFL);
        DtcV4TerrainView.PlannedSurface cached = cache.get(key);
        if (cached != null) return cached;
        // A null surface throws here instead of being cached.
        DtcV4TerrainView.PlannedSurface surface = Objects.requireNonNull(terrain.plannedSurface(x, z), "planned surface");
        // Once 32768 entries are stored, new cells are fetched from the terrain on every call.
        if (cache.size() < 32768) cache.put(key, surface);
        return surface;
    }

    private static int maximumProfileRise(int run, RoadClass roadClass) {
        // Multiplying by 1000 and then floor-dividing by 1000 returns run itself, so the allowed
        // rise is one block per block of run.
        long geometryRise = Math.floorDiv(
                Math.multiplyExact((long) run, 1000),
                1_000L);
        return Math.toIntExact(geometryRise);
    }

    private static boolean protectedFootprintAt(int x, int z,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> known) {
        // A column is protected if any footprint covers it without marking it as its own authored
        // entry column. Where footprints overlap, the entry exemption of one does not clear
        // another.
        return known.stream().anyMatch(footprint -> footprint.containsHorizontal(x, z)
                && !footprint.authoredEntryColumn(x, z));
    }

    static Optional<BridgeSupportProbePolicy> bridgeSupportProbePolicy(
            PhysicalStructurePlan physical, int deckMinimumY) {
        Objects.requireNonNull(physical, "physical");
        int shallowestSupportDepth = 256;
        boolean seenBridgeFoundation = false;
        for (PhysicalStructureChunk chunk : physical.slices()) {
            for (PhysicalStructureClaim claim : chunk.claims()) {
                if (claim.role() != PhysicalStructureRole.BRIDGE_PIER_FOUNDATION) continue;
                seenBridgeFoundation = true;
                // With deck minimum 60 and foundations at 70 and 66, the depths are 10 and 6, so
                // the policy uses 6. Any foundation not above deckMinimumY makes the whole result
                // empty. Depths are capped at 256, and a plan with no foundations gets the
                // defaults.
                long depth = (long) claim.write().y() - deckMinimumY;
                if (depth < 1L) return Optional.empty();
                shallowestSupportDepth = Math.min(shallowestSupportDepth, Math.toIntExact(Math.min(depth, 256L)));
            }
        }
        return seenBridgeFoundation
                ? Optional.of(new BridgeSupportProbePolicy(shallowestSupportDepth))
                : Optional.of(BridgeSupportProbePolicy.defaults());
    }

    private static Optional<List<PhysicalEvidenceObservation>> plannedSupportObservations(
            DtcV4TerrainView terrain, PreparedBridgeSupportProbeDemand demand) {
        Objects.requireNonNull(terrain, "terrain"); Objects.requireNonNull(demand, "demand");
        ArrayList<PhysicalEvidenceObservation> observations = new ArrayList<>(demand.cellCount());
        for (BridgeSupportProbeColumn probe : demand.columns()) {
            DtcV4TerrainView.PlannedVerticalColumn column = terrain.plannedVerticalColumn(
                    probe.x(), probe.z(), probe.minimumYInclusive(), probe.maximumYExclusive()).orElse(null);
            // The terrain must return exactly the requested bounds with one cell per probe block;
            // any missing or mismatched column drops the whole observation set.
            if (column == null || column.minimumYInclusive() != probe.minimumYInclusive()
                    || column.maximumYExclusive() != probe.maximumYExclusive()
                    || column.cells().size() != probe.probeDepthBlocks()) return Optional.empty();
            int expectedY = probe.minimumYInclusive();
            for (DtcV4TerrainView.PlannedVerticalCell cell : column.cells()) {
                // Cells must run upward in order, one y at a time, starting at the probe minimum.
                if (cell.y() != expectedY++) return Optional.empty();
                // Converts enums by constant name, so a terrain constant with no matching name
                // makes valueOf throw.
                PhysicalEvidenceCellFacts.Substrate substrate =
                        PhysicalEvidenceCellFacts.Substrate.valueOf(cell.substrate().name());
                String blockId = cell.blockState();
                int lexicalStart = blockId.indexOf('[');
                // Strips block state properties, so "minecraft:water[level=0]" compares as
                // "minecraft:water".
                if (lexicalStart >= 0) blockId = blockId.substring(0, lexicalStart);
                boolean emptySpace = blockId.equals("minecraft:air")
                        || blockId.equals("minecraft:cave_air") || blockId.equals("minecraft:void_air");
                boolean waterFluid = blockId.equals("minecraft:water")
                        && cell.fluid() == DtcV4TerrainView.PlannedFluid.WATER
                        && cell.collision() == DtcV4TerrainView.PlannedCollision.NONE;
                // An AIR substrate is downgraded to UNSUITABLE unless the block is a kind of air,
                // or water with water fluid and no collision.
                if (substrate == PhysicalEvidenceCellFacts.Substrate.AIR
                        && !emptySpace && !waterFluid) {
                    substrate = PhysicalEvidenceCellFacts.Substrate.UNSUITABLE;
                }
                PhysicalEvidenceCellFacts facts = new PhysicalEvidenceCellFacts(
                        substrate,
                        PhysicalEvidenceCellFacts.Fluid.valueOf(cell.fluid().name()),
                        PhysicalEvidenceCellFacts.Collision.valueOf(cell.collision().name()),
                        cell.blockEntity() ? PhysicalEvidenceCellFacts.Presence.PRESENT
                                : PhysicalEvidenceCellFacts.Presence.ABSENT,
                        PhysicalEvidenceCellFacts.Protection.NONE,
                        PhysicalEvidenceCellFacts.Presence.ABSENT);
                observations.add(new PhysicalEvidenceObservation(
                        probe.dimension(), probe.x(), cell.y(), probe.z(),
                        new PhysicalEvidenceExactState(cell.blockState(), cell.fluidState()), facts));
            }
        }
        // The total must match demand.cellCount(); if it does not agree with the summed column
        // depths, the result is empty.
        return observations.size() == demand.cellCount()
                ? Optional.of(List.copyOf(observations)) : Optional.empty();
    }

    private static int actualProfileProviderCalls(
            ProfileCompilationContinuation profileContinuation, ProfileQueryContext queryContext) {
        // With a continuation, the lifetime count from its query slice is used; toIntExact throws
        // if that count exceeds the int range.
        return profileContinuation == null ? queryContext.usedQueries()
                : Math.toIntExact(profileContinuation.querySlice.lifetimeProviderCalls());
    }

    static Map<String, String> officialAnchorCities(List<GatewayStub> active) {
        TreeMap<String, String> result = new TreeMap<>();
        for (GatewayStub stub : Objects.requireNonNull(active, "stubs")) {
            Objects.requireNonNull(stub, "stub");
            // Maps each anchor id to a city id. A repeated anchor id throws, even when it points
            // to the same city.
            if (result.putIfAbsent(stub.backboneAnchor().id(), stub.cityId()) != null) {
                throw new IllegalStateException("DUPLICATE_OFFICIAL_GATEWAY_ANCHOR");
            }
        }
        // The TreeMap catches duplicates in one pass; the returned copy is immutable.
        return Map.copyOf(result);
    }

    /**
     * An empty outer Optional means a stage failed and was recorded in diagnostics. An outer
     * Optional holding an empty one means there was nothing to compile.
     */
    private static Optional<Optional<VerifiedStructureConnectionRecords>> compileStructureConnections(
            CurrentCityBackboneCandidate backboneCandidate,
            CurrentCityGatewaySet gateways, EngineeredRoadNetwork traffic,
            AssemblyDiagnostics diagnostics) {
        // Compilation is skipped at the city stage and when no graph node comes from a foreign
        // structure source.
        if (backboneCandidate.isCityStage()
                || backboneCandidate.graph().nodes().stream().noneMatch(
                node -> node.sourceReference().startsWith("b7_roads:foreign_structure/"))) {
            return Optional.of(Optional.empty());
        }
        if (backboneCandidate.structureSnapshot().isEmpty()) {
            return Optional.of(Optional.empty());
        }
        CurrentChunkStructureTargetRegistry.Snapshot snapshot =
                backboneCandidate.structureSnapshot().orElseThrow();
        // Each stage uses the output of the one before it: the access topology feeds reachability,
        // and reachability feeds the record compiler. The orElseThrow calls depend on a verified
        // result carrying that output.
        AccessTopologyVerificationResult access = new AccessTopologyVerifier().verifyEmpty(
                traffic.graph(), traffic, AccessTopologyLimits.defaults());
        if (!access.verified()) {
            // The stage label and the failure details go into diagnostics before this stage gives
            // up.
            rejectCompilation(diagnostics, "STRUCTURE_CONNECTIONS/ACCESS",
                    access.failure(), access.detail(), access.receipt());
            return Optional.empty();
        }
        NetworkReachabilityVerificationResult reachability = new NetworkReachabilityVerifier().verify(
                traffic, gateways.publications(), access.topology().orElseThrow(), snapshot.catalog());
        if (!reachability.verified()) {
            rejectCompilation(diagnostics, "STRUCTURE_CONNECTIONS/REACHABILITY",
                    reachability.failure(), reachability.detail(), reachability.receipt());
            return Optional.empty();
        }
        StructureConnectionRecordCompilation records = new StructureConnectionRecordCompiler().compile(
                snapshot.catalog(), reachability.reachability().orElseThrow());
        if (!records.accepted()) {
            rejectCompilation(diagnostics, "STRUCTURE_CONNECTIONS/RECORDS",
                    records.failure(), records.detail(), records.receipt());
            return Optional.empty();
        }
        return Optional.of(records.verifiedRecords());
    }

    static boolean respectsKnownFootprints(
            CompiledRouteSurfacePlan route, List<CurrentChunkStructureTargetRegistry.KnownFootprint> known) {
        // Only the horizontal position of each write is compared, so a write at any height over a
        // protected column fails. An empty route passes.
        Objects.requireNonNull(route, "surface");
        List<CurrentChunkStructureTargetRegistry.KnownFootprint> protectedFootprints =
                List.copyOf(Objects.requireNonNull(known, "footprints"));
        for (CompiledRouteSurfaceChunk chunk : route.slices()) {
            for (PreparedBlockWrite write : chunk.writes()) {
                for (CurrentChunkStructureTargetRegistry.KnownFootprint footprint : protectedFootprints) {
                    if (footprint.containsHorizontal(write.x(), write.z())
                            && !footprint.authoredEntryColumn(write.x(), write.z())) return false;
                }
            }
        }
        return true;
    }

    /**
     * Holds the mutable outcome of an assembly. detail starts with a default message, and failures
     * start out marked as cacheable.
     */
    static final class AssemblyDiagnostics {
        private String detail = "TERRAIN_OR_SAFETY_BOUND_ROAD_INPUT_INCOMPLETE";
        private boolean cacheableFailure = true;
        private TopologyRetryHint retryHint;
        private ProfiledEngineeringReuse reuse;

        String detail() { return detail; }
    }

}

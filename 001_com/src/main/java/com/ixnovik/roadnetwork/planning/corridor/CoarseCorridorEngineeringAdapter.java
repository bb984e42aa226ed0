/*
 * Rebuilds route segments from a verified coarse corridor's steps, groups them into bridge and
 * tunnel runs, and checks each supplied evidence record against the terrain cells its run spans
 * before handing everything to the engineering candidate factory. adapt is the single entry point.
 * It binds the corridor to the terrain snapshot, snapshots both evidence lists, rebuilds and
 * measures segments, derives runs, pairs evidence with runs by position, and then sums
 * intervention cells and elevation. Rejections, arithmetic overflow and IllegalArgumentException
 * all become a result with an empty candidate and a failure code. A mutable receipt is filled
 * stage by stage, so the frozen receipt shows where the work stopped.
 */
package com.ixnovik.roadnetwork.planning.corridor;

import com.ixnovik.roadnetwork.model.RouteSegment;
import com.ixnovik.roadnetwork.model.SegmentType;
import com.ixnovik.roadnetwork.planning.BridgeEvidence;
import com.ixnovik.roadnetwork.planning.BridgeObstacle;
import com.ixnovik.roadnetwork.planning.BridgeRunEvidence;
import com.ixnovik.roadnetwork.planning.EngineeringCandidate;
import com.ixnovik.roadnetwork.planning.EngineeringStrategy;
import com.ixnovik.roadnetwork.planning.TunnelEvidence;
import com.ixnovik.roadnetwork.planning.TunnelRunEvidence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Converts one already verified coarse path into the existing engineering candidate contract.
 *
 * <p>The adapter never infers construction evidence. It only accepts externally supplied evidence whose
 * ordered kind, run membership and safety summary match the verified total terrain path, then forwards
 * it to the existing {@link EngineeringCandidate#createWithCrossingRuns} validator.
 */
public final class CoarseCorridorEngineeringAdapter {

    /**
     * Adapts a self-contained verified total path. Inputs are snapshotted before validation or
     * reconstruction, runtime rejects precede candidate creation, and raw constructor failures are
     * converted to bounded receipts without retaining a cause or planner-owned message.
     */
    public CoarseEngineeringAdaptationResult adapt(
            VerifiedCoarseCorridor corridor,
            CoarseTerrainSnapshot terrain,
            List<BridgeEvidence> suppliedBridgeEvidence,
            List<TunnelEvidence> suppliedTunnelEvidence) {
        // Null arguments throw NullPointerException straight to the caller because these checks
        // sit outside the try and are never turned into a failure result.
        Objects.requireNonNull(corridor, "corridor");
        Objects.requireNonNull(terrain, "terrain");
        Objects.requireNonNull(suppliedBridgeEvidence, "suppliedBridgeEvidence");
        Objects.requireNonNull(suppliedTunnelEvidence, "suppliedTunnelEvidence");
        // Counters fill in as stages finish, so a rejection freezes only what was reached; for
        // example, a length mismatch reports segments but zero runs and zero evidence checks.
        MutableReceipt builder = new MutableReceipt(corridor.steps().size());
        try {
            // Terrain binding is checked before the evidence lists are touched, so a mismatched
            // snapshot is reported as TERRAIN_BINDING_MISMATCH even when the evidence would also
            // fail.
            if (!corridor.terrainRootSha256().equals(terrain.rootSha256())
                    || !corridor.dimension().equals(terrain.dimension())) {
                throw rejected(CoarseEngineeringAdaptationFailure.TERRAIN_BINDING_MISMATCH);
            }
            // Both lists become immutable snapshots of at most 4096 entries, so all later checks
            // read data the caller can no longer change.
            List<BridgeEvidence> bridgeEvidence = stableCopy(suppliedBridgeEvidence, 4096);
            List<TunnelEvidence> tunnelEvidence = stableCopy(suppliedTunnelEvidence, 4096);
            List<CoarseCorridorStep> steps = corridor.steps();
            // Every step must name a cell the snapshot holds and carry exactly that cell's
            // position; later loops rely on this when they call orElseThrow.
            for (CoarseCorridorStep step : steps) {
                CoarseTerrainCell cell = terrain.cell(step.cell()).orElse(null);
                if (cell == null || !terrain.position(cell).equals(step.position())) {
                    throw rejected(CoarseEngineeringAdaptationFailure.STEP_GEOMETRY_MISMATCH);
                }
            }

            // An empty step list gives a capacity of -1, so ArrayList throws
            // IllegalArgumentException and the result is INVALID_ENGINEERING_CANDIDATE; a single
            // step yields no segments and a total length of zero.
            List<RouteSegment> segments = new ArrayList<>(steps.size() - 1);
            long totalLength = 0L;
            // Segment ordinal i joins step i to step i+1, so a run over ordinals first..last
            // touches steps first through last+1.
            for (int index = 0; index + 1 < steps.size(); index++) {
                CoarseCorridorStep start = steps.get(index);
                CoarseCorridorStep end = steps.get(index + 1);
                SegmentType type = intervalType(start.segmentType(), end.segmentType());
                long length = intervalLength(start, end, terrain.spacingBlocks());
                segments.add(RouteSegment.create(corridor.routeId(), index, type,
                        start.position(), end.position(), length));
                // addExact makes a sum that goes past the long range end as MEASUREMENT_OVERFLOW
                // instead of wrapping.
                totalLength = Math.addExact(totalLength, length);
            }
            builder.routeSegments = segments.size();
            // The rebuilt length must equal the corridor's declared length exactly, so any
            // difference in spacing or diagonal rounding is rejected here.
            if (totalLength != corridor.lengthBlocks()) {
                throw rejected(CoarseEngineeringAdaptationFailure.CORRIDOR_LENGTH_MISMATCH);
            }

            List<DraftRun> bridgeRuns = runs(segments, true);
            List<DraftRun> tunnelRuns = runs(segments, false);
            builder.bridgeRuns = bridgeRuns.size();
            builder.tunnelRuns = tunnelRuns.size();
            // Evidence is paired with runs only by position, so the nth supplied bridge record
            // must describe the nth bridge run along the route.
            if (bridgeRuns.size() != bridgeEvidence.size()
                    || tunnelRuns.size() != tunnelEvidence.size()) {
                throw rejected(CoarseEngineeringAdaptationFailure.EVIDENCE_COUNT_MISMATCH);
            }
            // Holds both bridge and tunnel run evidence in run order.
            List evidence = new ArrayList<>(Math.addExact(
                    bridgeRuns.size(), tunnelRuns.size()));
            // All bridge entries are added to the combined list before any tunnel entry.
            for (int index = 0; index < bridgeRuns.size(); index++) {
                DraftRun run = bridgeRuns.get(index);
                BridgeEvidence bridge = bridgeEvidence.get(index);
                builder.evidenceChecks++;
                validateBridgeEvidence(run, bridge, segments, steps, terrain);
                evidence.add(new BridgeRunEvidence(run.firstOrdinal(), run.lastOrdinal(), bridge));
            }
            for (int index = 0; index < tunnelRuns.size(); index++) {
                DraftRun run = tunnelRuns.get(index);
                TunnelEvidence tunnel = tunnelEvidence.get(index);
                builder.evidenceChecks++;
                validateTunnelEvidence(run, tunnel, steps, terrain);
                evidence.add(new TunnelRunEvidence(run.firstOrdinal(), run.lastOrdinal(), tunnel));
            }

            // Every step's cell was already confirmed present by the geometry loop, so orElseThrow
            // here relies on that earlier check.
            int interventionCells = 0;
            for (CoarseCorridorStep step : steps) {
                CoarseTerrainCell cell = terrain.cell(step.cell()).orElseThrow();
                interventionCells = Math.addExact(interventionCells, cell.interventionCells());
            }
            // The result is positive when the route ends higher; for example, a first y of 64 and
            // a last y of 70 give 6.
            int netElevation = Math.subtractExact(steps.getLast().position().y(),
                    steps.getFirst().position().y());
            EngineeringCandidate candidate = EngineeringCandidate.createWithCrossingRuns(
                    strategy(corridor.variant()), segments, totalLength, netElevation,
                    interventionCells, 0, steps.size(), true, evidence);
            return new CoarseEngineeringAdaptationResult(Optional.of(candidate),
                    CoarseEngineeringAdaptationFailure.NONE, builder.freeze());
        } catch (Rejected rejected) {
            return new CoarseEngineeringAdaptationResult(Optional.empty(),
                    rejected.failure, builder.freeze());
        } catch (ArithmeticException ignored) {
            return new CoarseEngineeringAdaptationResult(Optional.empty(),
                    CoarseEngineeringAdaptationFailure.MEASUREMENT_OVERFLOW, builder.freeze());
        } catch (IllegalArgumentException ignored) {
            return new CoarseEngineeringAdaptationResult(Optional.empty(),
                    CoarseEngineeringAdaptationFailure.INVALID_ENGINEERING_CANDIDATE,
                    builder.freeze());
        }
    }

    /**
     * A bridge type at either end claims the interval, and two different bridge types are
     * rejected; otherwise the end step's type is used and NONE is rejected. For example,
     * WATER_BRIDGE then TUNNEL gives WATER_BRIDGE, and TUNNEL then TUNNEL_PORTAL gives
     * TUNNEL_PORTAL.
     */
    private static SegmentType intervalType(SegmentType start, SegmentType end) {
        boolean startBridge = bridgeType(start);
        boolean endBridge = bridgeType(end);
        if (startBridge || endBridge) {
            if (startBridge && endBridge && start != end) {
                throw rejected(CoarseEngineeringAdaptationFailure.STEP_GEOMETRY_MISMATCH);
            }
            return startBridge ? start : end;
        }
        if (end == SegmentType.NONE) {
            throw rejected(CoarseEngineeringAdaptationFailure.STEP_GEOMETRY_MISMATCH);
        }
        return end;
    }

    /**
     * Only the eight neighbouring cells are allowed. A straight step costs the spacing, and a
     * diagonal step costs the spacing times 1.414, rounded up; with a spacing of 16, 16*1414 =
     * 22624, plus 999 is 23623, and floorDiv gives 23.
     */
    private static long intervalLength(
            CoarseCorridorStep start,
            CoarseCorridorStep end,
            int spacingBlocks) {
        int dx = Math.abs(Math.subtractExact(end.cell().x(), start.cell().x()));
        int dz = Math.abs(Math.subtractExact(end.cell().z(), start.cell().z()));
        if (dx > 1 || dz > 1 || dx + dz == 0) {
            throw rejected(CoarseEngineeringAdaptationFailure.STEP_GEOMETRY_MISMATCH);
        }
        if (dx == 0 || dz == 0) {
            return spacingBlocks;
        }
        return Math.floorDiv(Math.addExact(Math.multiplyExact((long) spacingBlocks, 1414L), 999L), 1000);
    }

    /**
     * Bridge runs group consecutive segments of one bridge type, while tunnel runs group any mix
     * of TUNNEL and TUNNEL_PORTAL; the run keeps its first segment's type. For example, the types
     * [other, WATER_BRIDGE, WATER_BRIDGE, RAVINE_BRIDGE, TUNNEL_PORTAL, TUNNEL] give bridge runs
     * (1,2) and (3,3) and the tunnel run (4,5).
     */
    private static List<DraftRun> runs(List<RouteSegment> segments, boolean bridges) {
        ArrayList<DraftRun> result = new ArrayList<>();
        int index = 0;
        while (index < segments.size()) {
            SegmentType type = segments.get(index).type();
            if ((bridges && !bridgeType(type)) || (!bridges && !tunnelType(type))) {
                index++;
                continue;
            }
            int first = index;
            while (index + 1 < segments.size()) {
                SegmentType next = segments.get(index + 1).type();
                if (bridges ? next != type : !tunnelType(next)) {
                    break;
                }
                index++;
            }
            // After the inner loop, index points at the run's last segment, so the increment below
            // moves past the whole run.
            result.add(new DraftRun(first, index, type));
            index++;
        }
        return List.copyOf(result);
    }

    /**
     * Rebuilds the expected bridge summary from the terrain and rejects the evidence if any field
     * differs. Crossing length sums the run's segment lengths, and bearings are the cells at the
     * run's first step and at the step after its last segment. Clearance is the minimum, and
     * supports and pillar zones are ANDed, over only the cells whose kind matches the obstacle,
     * both end cells included.
     */
    private static void validateBridgeEvidence(
            DraftRun run,
            BridgeEvidence evidence,
            List<RouteSegment> segments,
            List<CoarseCorridorStep> steps,
            CoarseTerrainSnapshot terrain) {
        BridgeObstacle obstacle = run.type() == SegmentType.WATER_BRIDGE
                ? BridgeObstacle.WATER : BridgeObstacle.RAVINE;
        CoarseTerrainKind kind = obstacle == BridgeObstacle.WATER
                ? CoarseTerrainKind.WATER : CoarseTerrainKind.RAVINE;
        long crossingLength = 0L;
        for (int ordinal = run.firstOrdinal(); ordinal <= run.lastOrdinal(); ordinal++) {
            crossingLength = Math.addExact(crossingLength, segments.get(ordinal).lengthBlocks());
        }

        CoarseTerrainCell startCell = terrain.cell(steps.get(run.firstOrdinal()).cell()).orElseThrow();
        CoarseTerrainCell endCell = terrain.cell(steps.get(run.lastOrdinal() + 1).cell()).orElseThrow();
        // The MAX_VALUE seed never reaches the comparison because a run with no matching cell is
        // rejected first.
        int clearance = Integer.MAX_VALUE;
        boolean supports = true;
        boolean pillarZones = true;
        int matching = 0;
        for (int ordinal = run.firstOrdinal(); ordinal <= run.lastOrdinal() + 1; ordinal++) {
            CoarseTerrainCell cell = terrain.cell(steps.get(ordinal).cell()).orElseThrow();
            if (cell.kind() != kind) {
                continue;
            }
            matching++;
            // For example, matching cells with clearances 7 and 5 require the evidence to state 5.
            clearance = Math.min(clearance, cell.bridgeClearanceBlocks());
            supports &= cell.bridgeSupportsVerified();
            pillarZones &= cell.bridgePillarZonesVerified();
        }
        // Subtracting as longs keeps extreme routeY values from wrapping; toIntExact then
        // overflows to MEASUREMENT_OVERFLOW only if the gap does not fit an int.
        int heightDifference = Math.toIntExact(Math.abs((long) startCell.routeY()
                - (long) endCell.routeY()));
        if (matching == 0
                || evidence.obstacle() != obstacle
                || evidence.crossingLengthBlocks() != Math.toIntExact(crossingLength)
                || evidence.startBearingSafe() != startCell.transitionAnchorSafe()
                || evidence.endBearingSafe() != endCell.transitionAnchorSafe()
                || evidence.bearingHeightDifferenceBlocks() != heightDifference
                || evidence.clearanceBlocks() != clearance
                || evidence.supportsVerified() != supports
                || evidence.pillarZonesVerified() != pillarZones
                || !evidence.wholeCrossingKnown()) {
            throw rejected(CoarseEngineeringAdaptationFailure.BRIDGE_EVIDENCE_MISMATCH);
        }
    }

    /**
     * Rebuilds the expected tunnel summary from MOUNTAIN cells across the run's steps: cover is
     * the minimum and water and lava risk are ORed. Portal safety is read from the step after the
     * run's first segment start and from the step after its last segment.
     */
    private static void validateTunnelEvidence(
            DraftRun run,
            TunnelEvidence evidence,
            List<CoarseCorridorStep> steps,
            CoarseTerrainSnapshot terrain) {
        int startStepIndex = run.firstOrdinal() + 1;
        int endStepIndex = run.lastOrdinal() + 1;
        CoarseTerrainCell startCell = terrain.cell(steps.get(startStepIndex).cell()).orElseThrow();
        CoarseTerrainCell endCell = terrain.cell(steps.get(endStepIndex).cell()).orElseThrow();
        int minimumCover = Integer.MAX_VALUE;
        boolean water = false;
        boolean lava = false;
        int matching = 0;
        for (int ordinal = run.firstOrdinal(); ordinal <= run.lastOrdinal() + 1; ordinal++) {
            CoarseTerrainCell cell = terrain.cell(steps.get(ordinal).cell()).orElseThrow();
            if (cell.kind() != CoarseTerrainKind.MOUNTAIN) {
                continue;
            }
            matching++;
            minimumCover = Math.min(minimumCover, cell.tunnelCoverBlocks());
            water |= cell.waterRisk();
            lava |= cell.lavaRisk();
        }
        if (matching == 0
                || evidence.startPortalSafe() != startCell.transitionAnchorSafe()
                || evidence.endPortalSafe() != endCell.transitionAnchorSafe()
                || evidence.minimumCoverBlocks() != minimumCover
                || evidence.waterRisk() != water
                || evidence.lavaRisk() != lava
                || !evidence.wholeAlignmentKnown()) {
            throw rejected(CoarseEngineeringAdaptationFailure.TUNNEL_EVIDENCE_MISMATCH);
        }
    }

    /**
     * Maps each corridor variant one-to-one onto the engineering strategy of the same name.
     */
    private static EngineeringStrategy strategy(CoarseCorridorVariant variant) {
        return switch (variant) {
            case PRIMARY_SURFACE -> EngineeringStrategy.PRIMARY_SURFACE;
            case ALTERNATIVE_SURFACE -> EngineeringStrategy.ALTERNATIVE_SURFACE;
            case BRIDGE -> EngineeringStrategy.BRIDGE;
            case TUNNEL -> EngineeringStrategy.TUNNEL;
            case COMPOSITE -> EngineeringStrategy.COMPOSITE;
            case TRAIL -> EngineeringStrategy.TRAIL;
        };
    }

    private static boolean bridgeType(SegmentType type) {
        return type == SegmentType.WATER_BRIDGE || type == SegmentType.RAVINE_BRIDGE;
    }

    /**
     * Both tunnel types count as one family, so a portal segment and a plain tunnel segment next
     * to each other form one run.
     */
    private static boolean tunnelType(SegmentType type) {
        return type == SegmentType.TUNNEL || type == SegmentType.TUNNEL_PORTAL;
    }

    /**
     * Snapshots a caller-owned list while guarding every call on it. Any runtime exception, a null
     * iterator, a null element, more elements than the first size reported, or a size that changes
     * by the end gives EVIDENCE_INPUT_UNSTABLE. A size above the maximum gives
     * EVIDENCE_COUNT_MISMATCH.
     */
    private static <T> List<T> stableCopy(List<T> source, int maximum) {
        int size;
        try {
            size = source.size();
        } catch (RuntimeException ignored) {
            throw rejected(CoarseEngineeringAdaptationFailure.EVIDENCE_INPUT_UNSTABLE);
        }
        if (size < 0 || size > maximum) {
            throw rejected(CoarseEngineeringAdaptationFailure.EVIDENCE_COUNT_MISMATCH);
        }
        ArrayList<T> copy = new ArrayList<>(size);
        Iterator<T> iterator;
        try {
            iterator = source.iterator();
        } catch (RuntimeException ignored) {
            throw rejected(CoarseEngineeringAdaptationFailure.EVIDENCE_INPUT_UNSTABLE);
        }
        if (iterator == null) {
            throw rejected(CoarseEngineeringAdaptationFailure.EVIDENCE_INPUT_UNSTABLE);
        }
        while (true) {
            boolean more;
            try {
                more = iterator.hasNext();
            } catch (RuntimeException ignored) {
                throw rejected(CoarseEngineeringAdaptationFailure.EVIDENCE_INPUT_UNSTABLE);
            }
            if (!more) {
                break;
            }
            // Stops before a list that yields more elements than its size claimed can grow the
            // copy past that size.
            if (copy.size() >= size) {
                throw rejected(CoarseEngineeringAdaptationFailure.EVIDENCE_INPUT_UNSTABLE);
            }
            T element;
            try {
                element = iterator.next();
            } catch (RuntimeException ignored) {
                throw rejected(CoarseEngineeringAdaptationFailure.EVIDENCE_INPUT_UNSTABLE);
            }
            if (element == null) {
                throw rejected(CoarseEngineeringAdaptationFailure.EVIDENCE_INPUT_UNSTABLE);
            }
            copy.add(element);
        }
        int stableSize;
        try {
            // Reading the size a second time catches a list whose size changed during iteration.
            stableSize = source.size();
        } catch (RuntimeException ignored) {
            throw rejected(CoarseEngineeringAdaptationFailure.EVIDENCE_INPUT_UNSTABLE);
        }
        if (copy.size() != size || stableSize != size) {
            throw rejected(CoarseEngineeringAdaptationFailure.EVIDENCE_INPUT_UNSTABLE);
        }
        return List.copyOf(copy);
    }

    private static Rejected rejected(CoarseEngineeringAdaptationFailure failure) {
        return new Rejected(failure);
    }

    /**
     * Failure signal without a message, cause, suppression or stack trace; it is built only
     * through rejected and caught only inside adapt.
     */
    private static final class Rejected extends RuntimeException {
        private static final long serialVersionUID = 1L;

        private final CoarseEngineeringAdaptationFailure failure;

        private Rejected(CoarseEngineeringAdaptationFailure failure) {
            super(null, null, false, false);
            this.failure = Objects.requireNonNull(failure, "failure");
        }
    }

    private record DraftRun(int firstOrdinal, int lastOrdinal, SegmentType type) {
    }

    /**
     * Holds the counters a rejection should report; freeze always fills the last three receipt
     * fields with zero.
     */
    private static final class MutableReceipt {
        private final int pathSteps;
        private int routeSegments;
        private int bridgeRuns;
        private int tunnelRuns;
        private int evidenceChecks;

        private MutableReceipt(int pathSteps) {
            this.pathSteps = pathSteps;
        }

        private CoarseEngineeringAdaptationReceipt freeze() {
            return new CoarseEngineeringAdaptationReceipt(
                    pathSteps,
                    routeSegments,
                    bridgeRuns,
                    tunnelRuns,
                    evidenceChecks,
                    0,
                    0,
                    0);
        }
    }
}

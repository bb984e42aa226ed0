/*
 * Decides whether a stretch of planned road can be carried as a bridge or as a tunnel. It probes
 * terrain engineering columns through a ProfileQueryContext and refuses any cell that lies inside
 * a protected footprint. Bridge checks walk a fifteen-cell strip across the deck; a cut-depth
 * failure on dry ground may be retried as a compiled cut bank. Tunnel checks sample the covered
 * run, then test the entry and exit intervals and the two portal cells. When a straight, dry,
 * thin-cover case still compiles, they fall back to a boxed cut-and-cover variant. Rejection
 * reasons go into a caller-supplied StringBuilder that keeps only the first one, and log lines are
 * gated by context.logOnce.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView;
import com.ixnovik.roadnetwork.planning.BridgeEvidence;
import com.ixnovik.roadnetwork.planning.TunnelEvidence;
import com.ixnovik.roadnetwork.structure.physical.support.BridgeBankEarthworkCompiler;
import com.ixnovik.roadnetwork.structure.physical.support.CutCoverPortalEarthworkCompiler;
import com.mojang.logging.LogUtils;
import java.util.List;
import java.util.Optional;
import java.util.TreeSet;

import org.slf4j.Logger;

/**
 * Holds no per-instance state in these helpers: each one is static and reaches terrain only
 * through the context argument it is given.
 */
public final class ProductionCurrentRoadPlanRevisionAssembler implements CurrentRoadPlanRevisionAssembler {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The detail string becomes the rejection text. dryCutCandidate is set only for a CUT_DEPTH
     * failure on DRY_PASSABLE ground. The two-argument constructor defaults it to false, so no
     * other outcome can trigger the cut-bank retry.
     */
    private record BridgeBearingCheck(boolean safe, String detail, boolean dryCutCandidate) {
        private BridgeBearingCheck(boolean safe, String detail) {
            this(safe, detail, false);
        }
    }

    /**
     * Copies the three column fields the bearing probe reads (ground height, surface kind and
     * full-block foundation), so the checks work on a small value rather than the whole column.
     */
    private record BridgeBearingFacts(int groundY, DtcV4TerrainView.SurfaceKind kind, boolean foundationFullBlock) {
        private static BridgeBearingFacts from(DtcV4TerrainView.PlannedEngineeringColumn column) {
            return new BridgeBearingFacts(column.groundY(), column.kind(), column.foundationFullBlock());
        }
    }

    /**
     * A route vertex in the horizontal plane. runFromPrevious must lie in 0..256 inclusive, or
     * construction throws; a station such as (x, z, 300) can never exist.
     */
    record HorizontalProfileStation(int x, int z, int runFromPrevious) {
        HorizontalProfileStation {
            if (runFromPrevious < 0 || runFromPrevious > 256) {
                throw new IllegalArgumentException("INVALID_PROFILE_STATION_RUN");
            }
        }
    }

    /**
     * Filled by rejectTunnelPortalInterval with the failing reason, cell and column, so
     * tunnelEvidence can inspect an interval failure without parsing text. Each call overwrites
     * it, so it always describes the latest rejection.
     */
    private static final class PortalIntervalRejection {
        private String reason;
        private int x;
        private int z;
        private DtcV4TerrainView.PlannedEngineeringColumn column;

        /**
         * True only for an interval cell rejected as neither covered nor ordinary that is
         * nonetheless dry and fully founded at the same route height, with a known envelope, no
         * water or lava risk, and cover under six. Its ground must also stand more than four
         * blocks above the road. With routeY 64, ground 69 gives a rise of 5 and qualifies, while
         * ground 68 would already have passed as ordinary. The long cast keeps the subtraction
         * from overflowing.
         */
        private boolean dryCutGap(int routeY) {
            return "NEITHER_COVERED_NOR_ORDINARY".equals(reason)
                    && column != null
                    && column.routeY() == routeY
                    && column.kind() == DtcV4TerrainView.SurfaceKind.DRY_PASSABLE
                    && column.tunnelEnvelopeKnown()
                    && column.foundationFullBlock()
                    && !column.tunnelWaterRisk()
                    && !column.tunnelLavaRisk()
                    && column.tunnelCoverBlocks() < 6
                    && (long) column.groundY() - routeY > 4L;
        }
    }

    /**
     * Returns the base check unchanged when it is safe, when cutting is not allowed, or when the
     * failure is not a dry cut candidate. Otherwise it asks the context to compile a bridge bank
     * earthwork at this point. Acceptance yields PLANNED_CUT_BANK, and refusal keeps the original
     * detail with the bank failure appended.
     */
    private static BridgeBearingCheck selectedBridgeBearingCheck(ProfileQueryContext context,
                                                                 List<CurrentChunkStructureTargetRegistry.KnownFootprint> footprints,
                                                                 int x,
                                                                 int z,
                                                                 int deckY,
                                                                 int stepX,
                                                                 int stepZ,
                                                                 boolean allowCut) {
        BridgeBearingCheck base =
                bridgeBearingOrAcceptedBankCheck(context, footprints, x, z, deckY, stepX, stepZ);
        if (base.safe() || !allowCut || !base.dryCutCandidate()) {
            return base;
        }
        BridgeBankEarthworkCompiler.Result cutBank =
                context.bridgeBank(x, z, deckY, stepX, stepZ, footprints);
        // The log line carries the raw bearing failure and the bank plan's root hash, or NONE when
        // the compiler produced no plan.
        if (context.logOnce("selected-ravine-cut-bank",
                x, z, deckY, stepX, stepZ, cutBank.accepted(), cutBank.failure(), context.bridgeDiagnosticBinding())) {
            LOGGER.info("DTC Road selected ravine cut bank x={} z={} deckY={} step={},{} "
                            + "accepted={} failure={} raw={} root={} binding={}",
                    x, z, deckY, stepX, stepZ, cutBank.accepted(), cutBank.failure(), base.detail(),
                    cutBank.plan().map(BridgeBankEarthworkCompiler.Plan::rootSha256).orElse("NONE"),
                    context.bridgeDiagnosticBinding());
        }
        return cutBank.accepted()
                ? new BridgeBearingCheck(true, "PLANNED_CUT_BANK")
                : new BridgeBearingCheck(false, base.detail() + ",cutBank=" + cutBank.failure());
    }

    private static BridgeBearingCheck bridgeBearingCheck(ProfileQueryContext context,
                                                         List<CurrentChunkStructureTargetRegistry.KnownFootprint> footprints,
                                                         int x,
                                                         int z,
                                                         int deckY,
                                                         int stepX,
                                                         int stepZ) {
        // Probe seven cells either side of the deck, across the travel direction;
        // the first failing probe names the rejection.
        int perpendicularX = -stepZ;
        int perpendicularZ = stepX;
        // The perpendicular is the travel step turned a quarter; travelling east (1,0) gives
        // (0,1), so the probes run from z-7 to z+7 at the same x.
        for (int lateral = -7; lateral <= 7; lateral++) {
            // addExact and multiplyExact throw ArithmeticException on overflow instead of wrapping
            // to a far-away cell.
            int probeX = Math.addExact(x, Math.multiplyExact(perpendicularX, lateral));
            int probeZ = Math.addExact(z, Math.multiplyExact(perpendicularZ, lateral));
            if (protectedFootprintAt(probeX, probeZ, footprints)) {
                return new BridgeBearingCheck(false,
                        "PROTECTED@(x=" + probeX + ",z=" + probeZ + ",lateral=" + lateral
                                + ",deckY=" + deckY + ")");
            }
            // A cell with no engineering column cannot be judged, so it fails outright rather than
            // being skipped.
            BridgeBearingFacts facts = context.bearingFacts(probeX, probeZ, deckY).orElse(null);
            if (facts == null) {
                return new BridgeBearingCheck(false,
                        "MISSING_COLUMN@(x=" + probeX + ",z=" + probeZ + ",lateral=" + lateral
                                + ",deckY=" + deckY + ")");
            }
            // Deck height minus ground height: positive means fill under the deck, negative means
            // ground standing above it. Computing it in long keeps extreme heights from
            // overflowing.
            long bearingRise = (long) deckY - facts.groundY();
            // Only dry ground and surface water can carry a bearing; any other surface kind fails
            // this probe.
            if (facts.kind() != DtcV4TerrainView.SurfaceKind.DRY_PASSABLE
                    && facts.kind() != DtcV4TerrainView.SurfaceKind.SURFACE_WATER) {
                return new BridgeBearingCheck(false,
                        "UNSAFE_KIND" + bridgeBearingFacts(probeX, probeZ, lateral, deckY, facts,
                                bearingRise));
            }
            if (!facts.foundationFullBlock()) {
                return new BridgeBearingCheck(false,
                        "NO_FOUNDATION" + bridgeBearingFacts(probeX, probeZ, lateral, deckY, facts,
                                bearingRise));
            }
            // Ground more than five blocks above the deck: dry ground may still take a cut bank.
            if (bearingRise < -5L) {
                // With deckY 70, ground at 76 gives a rise of -6 and fails here, while ground at
                // 75 (rise -5) passes. Only a DRY_PASSABLE probe marks the failure as a cut
                // candidate.
                return new BridgeBearingCheck(false,
                        "CUT_DEPTH" + bridgeBearingFacts(probeX, probeZ, lateral, deckY, facts,
                                bearingRise),
                        facts.kind() == DtcV4TerrainView.SurfaceKind.DRY_PASSABLE);
            }
            // A deck may stand at most 249 blocks above the ground; deckY 320 over ground 70 gives
            // 250 and fails.
            if (bearingRise > 249L) {
                return new BridgeBearingCheck(false,
                        "FILL_DEPTH" + bridgeBearingFacts(probeX, probeZ, lateral, deckY, facts,
                                bearingRise));
            }
        }
        // Reached only when all fifteen probes passed every check in order.
        return new BridgeBearingCheck(true, "SAFE");
    }

    /**
     * Builds the bracketed suffix that follows the reason tag, so each rejection shows the probe's
     * position, ground, kind, foundation and rise.
     */
    private static String bridgeBearingFacts(int x, int z, int lateral, int deckY,
                                             BridgeBearingFacts facts, long bearingRise) {
        return "@(x=" + x + ",z=" + z + ",lateral=" + lateral + ",deckY=" + deckY
                + ",ground=" + facts.groundY() + ",kind=" + facts.kind()
                + ",foundation=" + facts.foundationFullBlock()
                + ",deckRise=" + bearingRise + ")";
    }

    static int[] orderedBridgeFootCandidates(int receivingRunEnd, int depositingRunEnd,
                                             boolean touchesReceivingNode) {
        // Every ordinal in the inclusive range, descending when requested.
        if (receivingRunEnd > depositingRunEnd) {
            // A reversed range yields no candidates rather than a negative array size.
            return new int[0];
        }
        int count = Math.addExact(Math.subtractExact(depositingRunEnd, receivingRunEnd), 1);
        int[] ordered = new int[count];
        // With receiving 3 and depositing 6, count is 4; touchesReceivingNode gives 6,5,4,3,
        // otherwise 3,4,5,6.
        for (int index = 0; index < count; index++) {
            ordered[index] = touchesReceivingNode
                    ? Math.subtractExact(depositingRunEnd, index)
                    : Math.addExact(receivingRunEnd, index);
        }
        return ordered;
    }

    /**
     * Returns true as soon as any of the fifteen cross cells is missing, not dry ground, has
     * ground above the deck, or has the deck more than two blocks above the ground. It returns
     * false only when every cell sits 0 to 2 blocks under the deck on dry ground. With deckY 66,
     * ground 64 passes and ground 63 requires the bank.
     */
    private static boolean mixedBridgeBankRequired(ProfileQueryContext context,
                                                   int x,
                                                   int z,
                                                   int deckY,
                                                   int stepX,
                                                   int stepZ) {
        int perpendicularX = -stepZ;
        int perpendicularZ = stepX;
        for (int lateral = -7; lateral <= 7; lateral++) {
            DtcV4TerrainView.PlannedEngineeringColumn column =
                    context.engineering(
                            Math.addExact(x, Math.multiplyExact(perpendicularX, lateral)),
                            Math.addExact(z, Math.multiplyExact(perpendicularZ, lateral)),
                            deckY)
                            .orElse(null);
            if (column == null
                    || column.kind() != DtcV4TerrainView.SurfaceKind.DRY_PASSABLE
                    || (long) deckY - column.groundY() < 0L
                    || (long) deckY - column.groundY() > 2L) {
                return true;
            }
        }
        return false;
    }

    private static boolean bridgePierZoneSafe(ProfileQueryContext context,
                                              List<CurrentChunkStructureTargetRegistry.KnownFootprint> footprints,
                                              int x,
                                              int z,
                                              int deckY,
                                              int stepX,
                                              int stepZ) {
        // The pier cell plus one cell either side must be unprotected, carry a
        // foundation and have a clear bridge shaft.
        int perpendicularX = -stepZ;
        int perpendicularZ = stepX;
        // The pier zone is three cells wide, narrower than the fifteen-cell bearing strip, and
        // every column is queried at deck height.
        for (int lateral = -1; lateral <= 1; lateral++) {
            int pierX = Math.addExact(x, Math.multiplyExact(perpendicularX, lateral));
            int pierZ = Math.addExact(z, Math.multiplyExact(perpendicularZ, lateral));
            if (protectedFootprintAt(pierX, pierZ, footprints)) {
                return false;
            }
            DtcV4TerrainView.PlannedEngineeringColumn column =
                    context.engineering(pierX, pierZ, deckY).orElse(null);
            if (column == null
                    || !column.foundationFullBlock()
                    || !column.bridgeShaftClear()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps only the first reason given to the builder. It always returns empty, so a caller can
     * return its result directly.
     */
    private static Optional<BridgeEvidence> rejectBridgeEvidence(StringBuilder rejection,
                                                                  String reason) {
        if (rejection.isEmpty()) {
            rejection.append(reason);
        }
        return Optional.empty();
    }

    /**
     * Station layout: startStation is the approach start, startStation+1 the covered run's start,
     * endStation its end, and endStation+1 the exit end, so endStation+1 must be a valid index.
     * The floor height for the whole tunnel is taken from y[startStation].
     */
    private static Optional<TunnelEvidence> tunnelEvidence(List<HorizontalProfileStation> routePoints,
                                                           int[] y,
                                                           int startStation,
                                                           int endStation,
                                                           boolean boxedVariant,
                                                           ProfileQueryContext context,
                                                           List<CurrentChunkStructureTargetRegistry.KnownFootprint> knownFootprints,
                                                           StringBuilder rejections) {
        HorizontalProfileStation start = routePoints.get(startStation);
        HorizontalProfileStation end = routePoints.get(endStation + 1);
        int routeY = y[startStation];
        // Integer.compare yields -1, 0 or 1 per axis. For start (10,5) and end (40,5), the step is
        // (1,0) and the span is 30.
        int stepX = Integer.compare(end.x(), start.x());
        int stepZ = Integer.compare(end.z(), start.z());
        int spanBlocks = Math.addExact(Math.abs(end.x() - start.x()), Math.abs(end.z() - start.z()));
        boolean straight = straightFlatRun(routePoints, y, startStation, endStation);
        // A curved boxed route is judged only by its own curve and earthwork checks, over stations
        // startStation+1 to endStation+1. It returns before the axis and length limits below.
        if (boxedVariant && !straight) {
            if (!boxedCurvedFlatRun(routePoints, y, startStation, endStation)) {
                return rejectTunnelEvidence(rejections, "BOXED_TUNNEL_CURVE_GEOMETRY_UNSAFE");
            }
            if (!boxedCurvedSpanAvailable(
                    context,
                    knownFootprints,
                    routePoints,
                    startStation + 1,
                    endStation + 1,
                    routeY)) {
                return rejectTunnelEvidence(rejections, "BOXED_TUNNEL_CURVE_EARTHWORK_UNSAFE");
            }
            return Optional.of(new TunnelEvidence(
                    TunnelEvidence.Variant.BOXED_CUT_COVER,
                    true,
                    true,
                    0,
                    false,
                    false,
                    true,
                    true,
                    true));
        }

        // The span must be 1 to 4096 blocks, and exactly one step axis may be nonzero. A diagonal
        // pair, or a start equal to its end, fails here.
        if (spanBlocks <= 0 || spanBlocks > 4096 || (stepX == 0) == (stepZ == 0)) {
            return rejectTunnelEvidence(rejections, "TUNNEL_LENGTH_OR_GEOMETRY");
        }
        // A straight boxed tunnel needs only the flat-span earthwork check, taken from
        // startStation through endStation+1.
        if (boxedVariant) {
            if (!boxedFlatSpanAvailable(
                    context,
                    knownFootprints,
                    routePoints,
                    startStation,
                    endStation + 1,
                    routeY)) {
                return rejectTunnelEvidence(rejections, "BOXED_TUNNEL_EARTHWORK_UNSAFE");
            }
            return Optional.of(new TunnelEvidence(
                    TunnelEvidence.Variant.BOXED_CUT_COVER,
                    true,
                    true,
                    0,
                    false,
                    false,
                    true,
                    true,
                    true));
        }

        // The sentinel is replaced by the smallest cover seen; waterRisk and lavaRisk become true
        // if any sampled column reports them.
        int minimumCover = Integer.MAX_VALUE;
        boolean waterRisk = false;
        boolean lavaRisk = false;
        HorizontalProfileStation mountainStart = routePoints.get(startStation + 1);
        HorizontalProfileStation mountainEnd = routePoints.get(endStation);
        int mountainLength = Math.addExact(
                Math.abs(mountainEnd.x() - mountainStart.x()),
                Math.abs(mountainEnd.z() - mountainStart.z()));
        // Sample every eighth block of the mountain run, plus its far end.
        TreeSet<Integer> offsets = new TreeSet<>();
        for (int offset = 0; offset <= mountainLength; offset += 8) {
            offsets.add(offset);
        }
        // For a covered run of 20 blocks the offsets are 0, 8, 16 and 20; for 16 they are 0, 8 and
        // 16, since the set drops the duplicate.
        offsets.add(mountainLength);
        for (int offset : offsets) {
            // Samples walk along the single step axis from the covered run's start.
            int x = Math.addExact(mountainStart.x(), Math.multiplyExact(stepX, offset));
            int z = Math.addExact(mountainStart.z(), Math.multiplyExact(stepZ, offset));
            if (protectedFootprintAt(x, z, knownFootprints)) {
                return rejectTunnelEvidence(rejections, "TUNNEL_FOOTPRINT@" + x + "," + z);
            }
            DtcV4TerrainView.PlannedEngineeringColumn column =
                    context.engineering(x, z, routeY).orElse(null);
            if (column == null
                    || !column.tunnelEnvelopeKnown()
                    || column.tunnelCoverBlocks() < 6) {
                String detail = tunnelColumnDiagnostic(
                        routePoints,
                        y,
                        startStation,
                        endStation,
                        straight,
                        offset,
                        x,
                        z,
                        column,
                        context.bridgeDiagnosticBinding());
                // The diagnostic is built first because it serves as the log text, the logOnce key
                // and the rejection reason.
                if (context.logOnce("tunnel-column-unsafe", detail)) {
                    LOGGER.warn("DTC Road tunnel column rejected {}", detail);
                }
                // A straight run with a thin but dry, founded, known column at route height may be
                // boxed instead. Because waterRisk and lavaRisk so far cover only the earlier
                // offsets, any earlier risk blocks the switch.
                if (straight
                        && column != null
                        && column.routeY() == routeY
                        && column.tunnelEnvelopeKnown()
                        && column.tunnelCoverBlocks() < 6
                        && column.kind() == DtcV4TerrainView.SurfaceKind.DRY_PASSABLE
                        && column.foundationFullBlock()
                        && !column.tunnelWaterRisk()
                        && !column.tunnelLavaRisk()
                        && !waterRisk
                        && !lavaRisk) {
                    CutCoverPortalEarthworkCompiler.Result alternative =
                            context.cutCover(x, z, routeY, stepX, stepZ,
                                    knownFootprints);
                    // The alternative needs both a compiled cut-cover portal at this cell and an
                    // available flat span from startStation through endStation+1.
                    boolean compiles = alternative.accepted()
                            && boxedFlatSpanAvailable(
                            context,
                            knownFootprints,
                            routePoints,
                            startStation,
                            endStation + 1,
                            routeY);
                    if (context.logOnce("thin-cover-boxed-alternative", detail,
                            compiles, alternative.failure())) {
                        LOGGER.info("DTC Road thin-cover boxed alternative accepted={} "
                                        + "failedRow={} naturalFailure={}",
                                compiles, alternative.failure(), detail);
                    }
                    if (compiles) {
                        return Optional.of(new TunnelEvidence(
                                TunnelEvidence.Variant.BOXED_CUT_COVER,
                                true,
                                true,
                                0,
                                false,
                                false,
                                true,
                                true,
                                true));
                    }
                }
                // Otherwise the column diagnostic itself becomes the rejection reason.
                return rejectTunnelEvidence(rejections, detail);
            }
            waterRisk |= column.tunnelWaterRisk();
            lavaRisk |= column.tunnelLavaRisk();
            minimumCover = Math.min(minimumCover, column.tunnelCoverBlocks());
        }

        // The stages are tested in a fixed order and the first failure names the rejection. The
        // entry interval runs from start to mountainStart and the exit interval from mountainEnd
        // to end; the portal cells checked are mountainStart and end.
        String rejected = null;
        StringBuilder portalFailure = new StringBuilder();
        // Both interval checks share these holders. The else-if chain stops at the first failure,
        // so they always describe the interval that failed.
        PortalIntervalRejection portalRejection = new PortalIntervalRejection();
        if (minimumCover == Integer.MAX_VALUE) {
            rejected = "MINIMUM_COVER";
        } else if (!tunnelPortalIntervalSafe(
                context,
                knownFootprints,
                start,
                mountainStart,
                routeY,
                portalFailure,
                portalRejection)) {
            rejected = "ENTRY_INTERVAL";
        } else if (!tunnelPortalIntervalSafe(
                context,
                knownFootprints,
                mountainEnd,
                end,
                routeY,
                portalFailure,
                portalRejection)) {
            rejected = "EXIT_INTERVAL";
        } else if (!tunnelPortalSafe(context,
                knownFootprints,
                mountainStart,
                routeY,
                stepX,
                stepZ)) {
            rejected = "ENTRY_PORTAL";
        } else if (!tunnelPortalSafe(context, knownFootprints, end, routeY, stepX, stepZ)) {
            rejected = "EXIT_PORTAL";
        }
        if (rejected == null) {
            // Natural tunnel evidence carries the measured minimum cover and the accumulated water
            // and lava risks.
            return Optional.of(new TunnelEvidence(
                    true,
                    true,
                    minimumCover,
                    waterRisk,
                    lavaRisk,
                    true,
                    true,
                    true));
        }
        // A straight, dry entry gap too shallow for a natural tunnel may still take
        // the boxed cut-and-cover variant.
        if ("ENTRY_INTERVAL".equals(rejected)
                && straight
                && !waterRisk
                && !lavaRisk
                && portalRejection.dryCutGap(routeY)) {
            // The cut-cover portal is compiled at the exact interval cell that failed, recorded in
            // the rejection holder.
            CutCoverPortalEarthworkCompiler.Result alternative =
                    context.cutCover(portalRejection.x, portalRejection.z, routeY,
                            stepX, stepZ, knownFootprints);
            boolean compiles = alternative.accepted()
                    && boxedFlatSpanAvailable(
                    context,
                    knownFootprints,
                    routePoints,
                    startStation,
                    endStation + 1,
                    routeY);
            if (context.logOnce("portal-cut-gap-boxed-alternative", portalFailure.toString(),
                    compiles, alternative.failure())) {
                LOGGER.info("DTC Road portal cut-gap boxed alternative accepted={} "
                                + "failedRow={} naturalFailure={}",
                        compiles, alternative.failure(), portalFailure);
            }
            if (compiles) {
                return Optional.of(new TunnelEvidence(
                        TunnelEvidence.Variant.BOXED_CUT_COVER,
                        true,
                        true,
                        0,
                        false,
                        false,
                        true,
                        true,
                        true));
            }
        }
        // The combined reason names the stage, the floor, both intervals and the ordinal range. It
        // appends the first interval failure text only when one was recorded.
        return rejectTunnelEvidence(
                rejections,
                "TUNNEL_PORTAL_UNSAFE[stage=" + rejected
                        + ",floorY=" + routeY
                        + ",entry=" + start.x() + ":" + start.z()
                        + "->" + mountainStart.x() + ":" + mountainStart.z()
                        + ",exit=" + mountainEnd.x() + ":" + mountainEnd.z()
                        + "->" + end.x() + ":" + end.z()
                        + ",ordinals=" + startStation + ".." + endStation
                        + (portalFailure.isEmpty()
                        ? "" : ",intervalFailure={" + portalFailure + "}")
                        + "]");
    }

    /**
     * The reason is chosen in order: missing column, then unknown envelope, then insufficient
     * cover. Spans are summed in long so that large coordinates cannot overflow. The required
     * cover is written as the constant 6, and boxed is always false, since only the natural path
     * calls this.
     */
    static String tunnelColumnDiagnostic(List<HorizontalProfileStation> routePoints,
                                         int[] y,
                                         int startStation,
                                         int endStation,
                                         boolean straight,
                                         int offset,
                                         int x,
                                         int z,
                                         DtcV4TerrainView.PlannedEngineeringColumn column,
                                         String bindingIdentity) {
        String reason = column == null
                ? "COLUMN_MISSING"
                : !column.tunnelEnvelopeKnown()
                ? "ENVELOPE_UNKNOWN"
                : "COVER_INSUFFICIENT";
        HorizontalProfileStation start = routePoints.get(startStation);
        HorizontalProfileStation end = routePoints.get(endStation + 1);
        HorizontalProfileStation mountainStart = routePoints.get(startStation + 1);
        HorizontalProfileStation mountainEnd = routePoints.get(endStation);
        long naturalSpan = Math.abs((long) end.x() - start.x())
                + Math.abs((long) end.z() - start.z());
        long mountainSpan = Math.abs((long) mountainEnd.x() - mountainStart.x())
                + Math.abs((long) mountainEnd.z() - mountainStart.z());
        StringBuilder diagnostic = new StringBuilder("TUNNEL_COLUMN_UNSAFE@")
                .append(x)
                .append(',')
                .append(z)
                .append("[reason=")
                .append(reason)
                .append(",floorY=")
                .append(y[startStation])
                .append(",boxed=false,straight=")
                .append(straight)
                .append(",minimumCover=")
                .append(6)
                .append(",ordinals=")
                .append(startStation)
                .append("..")
                .append(endStation)
                .append(",offset=")
                .append(offset)
                .append(",length=")
                .append(naturalSpan)
                .append(",mountainLength=")
                .append(mountainSpan)
                .append(",column=")
                .append(column == null ? "MISSING" : (Object) column)
                .append(",binding={")
                .append(bindingIdentity)
                .append("},bounds=");
        boolean first = true;
        // The four bounding stations, in entry-to-exit order, are joined with '|' and each shows
        // its position, run and route height.
        for (int station : new int[]{
                startStation,
                startStation + 1,
                endStation,
                endStation + 1
        }) {
            if (!first) {
                diagnostic.append('|');
            }
            HorizontalProfileStation point = routePoints.get(station);
            diagnostic.append(station)
                    .append("@(")
                    .append(point.x())
                    .append(',')
                    .append(point.z())
                    .append("):run")
                    .append(point.runFromPrevious())
                    .append(":routeY=")
                    .append(y[station]);
            first = false;
        }
        diagnostic.append(']');
        return diagnostic.toString();
    }

    static boolean tunnelPortalIntervalSafe(ProfileQueryContext context,
                                            List<CurrentChunkStructureTargetRegistry.KnownFootprint> knownFootprints,
                                            HorizontalProfileStation start,
                                            HorizontalProfileStation end,
                                            int routeY,
                                            StringBuilder rejection) {
        // Delegates with no rejection holder, so only the text builder records why an interval
        // failed.
        return tunnelPortalIntervalSafe(context, knownFootprints, start, end,
                routeY, rejection, null);
    }

    /**
     * Only interior cells, offsets 1 to length-1, are tested; the endpoints are left to the portal
     * and run checks. From (0,0) to (5,0), cells x=1..4 are probed, and a length of 1 tests
     * nothing and passes. A cell passes when covered (known envelope and at least six cover
     * blocks) or ordinary (dry ground within four blocks of routeY). With routeY 64, ground 68 is
     * ordinary and ground 69 is not.
     */
    private static boolean tunnelPortalIntervalSafe(ProfileQueryContext context,
                                                    List<CurrentChunkStructureTargetRegistry.KnownFootprint> knownFootprints,
                                                    HorizontalProfileStation start,
                                                    HorizontalProfileStation end,
                                                    int routeY,
                                                    StringBuilder rejection,
                                                    PortalIntervalRejection portalRejection) {
        int stepX = Integer.compare(end.x(), start.x());
        int stepZ = Integer.compare(end.z(), start.z());
        int length = Math.addExact(
                Math.abs(end.x() - start.x()),
                Math.abs(end.z() - start.z()));
        // A zero-length interval or a diagonal one is rejected before any cell is queried, so its
        // column is reported as NOT_QUERIED.
        if (length <= 0 || (stepX == 0) == (stepZ == 0)) {
            return rejectTunnelPortalInterval(rejection, "INVALID_GEOMETRY",
                    start, end, routeY, length, 0, start.x(), start.z(), null, false,
                    portalRejection);
        }
        for (int offset = 1; offset < length; offset++) {
            int x = Math.addExact(start.x(), Math.multiplyExact(stepX, offset));
            int z = Math.addExact(start.z(), Math.multiplyExact(stepZ, offset));
            if (protectedFootprintAt(x, z, knownFootprints)) {
                return rejectTunnelPortalInterval(rejection, "PROTECTED_FOOTPRINT",
                        start, end, routeY, length, offset, x, z, null, false, portalRejection);
            }
            DtcV4TerrainView.PlannedEngineeringColumn column =
                    context.engineering(x, z, routeY).orElse(null);
            if (column == null) {
                return rejectTunnelPortalInterval(rejection, "MISSING_COLUMN",
                        start, end, routeY, length, offset, x, z, null, true, portalRejection);
            }
            boolean covered = column.tunnelEnvelopeKnown()
                    && column.tunnelCoverBlocks() >= 6;
            boolean ordinary = column.kind() == DtcV4TerrainView.SurfaceKind.DRY_PASSABLE
                    && Math.abs((long) column.groundY() - routeY) <= 4L;
            if (!covered && !ordinary) {
                return rejectTunnelPortalInterval(rejection, "NEITHER_COVERED_NOR_ORDINARY",
                        start, end, routeY, length, offset, x, z, column, true, portalRejection);
            }
        }
        return true;
    }

    private static boolean rejectTunnelPortalInterval(StringBuilder rejection,
                                                      String reason,
                                                      HorizontalProfileStation start,
                                                      HorizontalProfileStation end,
                                                      int routeY,
                                                      int length,
                                                      int offset,
                                                      int x,
                                                      int z,
                                                      DtcV4TerrainView.PlannedEngineeringColumn column,
                                                      boolean columnQueried,
                                                      PortalIntervalRejection portalRejection) {
        // The holder is overwritten on every rejection, while the text below is written only into
        // an empty builder; the first text therefore survives even after a later rejection.
        if (portalRejection != null) {
            portalRejection.reason = reason;
            portalRejection.x = x;
            portalRejection.z = z;
            portalRejection.column = column;
        }
        if (rejection.isEmpty()) {
            rejection.append("reason=").append(reason)
                    .append(",x=").append(x)
                    .append(",z=").append(z)
                    .append(",floorY=").append(routeY)
                    .append(",offset=").append(offset)
                    .append(",length=").append(length)
                    .append(",interval=").append(start.x()).append(':').append(start.z())
                    .append("->").append(end.x()).append(':').append(end.z())
                    .append(",requiredCover=").append(6)
                    .append(",ordinaryLimit=").append(4)
                    .append(",column=").append(column != null ? (Object) column
                            : columnQueried ? "MISSING" : "NOT_QUERIED");
        }
        return false;
    }

    /**
     * Collects sorted offsets along a straight run: each multiple of eight strictly inside it,
     * plus 1 and length-1 when the length exceeds 1. It also adds the distance of each
     * intermediate station from start. For length 20 with one station 5 blocks along, the result
     * is 1, 5, 8, 16, 19.
     */
    private static TreeSet<Integer> engineeredEvidenceOffsets(List<HorizontalProfileStation> routePoints,
                                                              int startStation,
                                                              int endStation,
                                                              HorizontalProfileStation start,
                                                              int stepX,
                                                              int stepZ,
                                                              int lengthBlocks) {
        TreeSet<Integer> offsets = new TreeSet<>();
        for (int offset = 8; offset < lengthBlocks; offset += 8) {
            offsets.add(offset);
        }
        if (lengthBlocks > 1) {
            offsets.add(1);
            offsets.add(lengthBlocks - 1);
        }
        for (int station = startStation + 1; station <= endStation; station++) {
            HorizontalProfileStation point = routePoints.get(station);
            int deltaX = Math.subtractExact(point.x(), start.x());
            int deltaZ = Math.subtractExact(point.z(), start.z());
            // A station counts only when its displacement from start does not oppose the step on
            // any nonzero step axis. Its offset is then the Manhattan distance, kept only when
            // strictly between 0 and lengthBlocks.
            if ((stepX == 0 || Integer.signum(deltaX) == stepX)
                    && (stepZ == 0 || Integer.signum(deltaZ) == stepZ)) {
                int offset = Math.addExact(Math.abs(deltaX), Math.abs(deltaZ));
                if (offset > 0 && offset < lengthBlocks) {
                    offsets.add(offset);
                }
            }
        }
        return offsets;
    }

}

/*
 * Gives road profile compilation a budgeted, memoizing front over a planned terrain view. Surface,
 * engineering and vertical queries are counted against a fixed limit and cached. When exact live
 * facts are on, their answers are also kept as evidence that can answer later queries and is
 * checked for consistency. Earthwork compilers (bridge turn banks, cut-cover portals, curve
 * chambers) run against a bounded view that records every terrain read. A continuation can then
 * store the result with its read log and replay those reads to validate the result before reusing
 * it. Recording is one list per context, so earthwork compiles under a continuation cannot nest.
 */
package com.ixnovik.roadnetwork.materialization.runtime;
import com.ixnovik.cities.city.terrain.v4.CapitalTerrainPlanV4;
import com.ixnovik.cities.city.terrain.v4.DtcV4PlanSnapshotCodec;
import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView;
import com.ixnovik.cities.city.terrain.v4.MandatoryCapitalRegionsV4;
import com.ixnovik.roadnetwork.structure.physical.support.BridgeBankEarthworkCompiler;
import com.ixnovik.roadnetwork.structure.physical.support.CutCoverPortalEarthworkCompiler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * The nested types here hold the profile-query machinery: record keys for each memo map, the
 * recorded-read log with its replay, and ProfileQueryContext, which owns all counters and caches.
 */
public final class ProductionCurrentRoadPlanRevisionAssembler implements CurrentRoadPlanRevisionAssembler {

    /**
     * Bearing evidence taken from an engineering column. Record equality compares only ground Y,
     * surface kind and the foundation flag, so columns queried at different route heights for one
     * x,z can be checked against each other.
     */
    private record BridgeBearingFacts(int groundY, DtcV4TerrainView.SurfaceKind kind, boolean foundationFullBlock) {
        private static BridgeBearingFacts from(DtcV4TerrainView.PlannedEngineeringColumn column) {
            return new BridgeBearingFacts(column.groundY(), column.kind(), column.foundationFullBlock());
        }
    }

    /**
     * Memo key for turn-chamber compiles: the cell, the route height and both step directions. The
     * same cell with another incoming or outgoing direction gets its own entry.
     */
    private record BridgeTurnBankKey(int x, int z, int routeY, int incomingX, int incomingZ, int outgoingX,
            int outgoingZ) {}

    /**
     * The result is required non-null because reuse casts it back to the caller's type. The read
     * list is copied so the stored log cannot change after the compile finishes.
     */
    private record CompletedLocalEarthwork(Object result, List<LocalEarthworkRead> reads) {
        private CompletedLocalEarthwork {
            Objects.requireNonNull(result, "completed local earthwork");
            reads = List.copyOf(reads);
        }
    }

    private record CurveCutCoverKey(int x, int z, int routeY, int incomingX, int incomingZ, int outgoingX,
            int outgoingZ) {}

    /**
     * Memo key for straight cut-cover portals: the cell, the route height and one step direction.
     */
    private record CutCoverKey(int x, int z, int routeY, int stepX, int stepZ) {}

    /**
     * One engineering query per cell and route height; a different routeY at the same x,z is a
     * separate cache entry.
     */
    private record EngineeringColumnKey(int x, int z, int routeY) {}

    /**
     * One recorded terrain answer. The Y fields depend on kind: SURFACE stores 0 and 0,
     * ENGINEERING stores routeY in both, and VERTICAL stores the half-open interval. The expected
     * field is the exact value, a surface or an Optional, that was handed to the compiler.
     */
    private record LocalEarthworkRead(LocalEarthworkReadKind kind, int x, int z, int minimumY, int maximumY,
            Object expected) {
        // Re-reads the terrain fact and fails if it no longer matches what the cached earthwork relied on.
        private void replay(DtcV4TerrainView view) {
            // The view passed in is a bounded view, so each re-read goes through the context
            // caches and may use up budget when the fact is not cached.
            Object actual = switch (kind) {
                case SURFACE -> view.plannedSurface(x, z);
                case ENGINEERING -> view.plannedEngineeringColumn(x, z, minimumY);
                case VERTICAL -> view.plannedVerticalColumn(x, z, minimumY, maximumY);
            };
            // Equality of records and Optionals decides reuse. Any difference, including present
            // versus empty, rejects the cached result instead of returning it.
            if (!expected.equals(actual)) {
                throw new IllegalStateException("LOCAL_EARTHWORK_DEPENDENCY_CHANGED");
            }
        }
    }

    private enum LocalEarthworkReadKind {
        SURFACE, ENGINEERING, VERTICAL
    }

    /**
     * Built with suppression off and no writable stack trace, so throwing it is cheap. The caller
     * path is written into the message by consume instead.
     */
    private static final class ProfileQueryBudgetExceeded extends RuntimeException {
        private static final long serialVersionUID = 1L;

        private ProfileQueryBudgetExceeded(String message) {
            super(message, null, false, false);
        }
    }

    /**
     * The Y range is half-open: minimumYInclusive up to but not including maximumYExclusive.
     */
    private record VerticalColumnKey(int x, int z, int minimumYInclusive, int maximumYExclusive) {}

    static final class ProfileQueryContext {
        private final DtcV4TerrainView terrain;
        /**
         * Limit on budgeted queries passed through consume. It also caps how many entries
         * verticalFromPaidIntervals and bearingFromEngineering may hold.
         */
        private final int maximumQueries;
        private final int minimumBuildY;
        private final int maximumBuildYExclusive;
        /**
         * When true, engineering and vertical answers are kept as evidence that can answer later
         * surface, bearing and sub-interval queries, and overlapping evidence must agree or an
         * IllegalStateException is thrown.
         */
        private final boolean exactLiveCitiesSurfaceFacts;
        /**
         * Keyed by x and z packed into one long. It is filled by real surface queries and also by
         * engineering columns through retainEngineeringSurface.
         */
        private final Map<Long, DtcV4TerrainView.PlannedSurface> surfaces =
                new HashMap<>();
        private final Map<
                        EngineeringColumnKey,
                        Optional<DtcV4TerrainView.PlannedEngineeringColumn>>
                engineering = new HashMap<>();
        /**
         * The first bearing facts seen per x,z from a budgeted engineering query. Later
         * engineering answers at that x,z must equal them.
         */
        private final Map<Long, BridgeBearingFacts> paidBearingFacts =
                new HashMap<>();
        /**
         * Engineering keys answered from paidBearingFacts without a query. Only its size is read,
         * as a diagnostic count.
         */
        private final Set<EngineeringColumnKey> bearingFromEngineering =
                new HashSet<>();
        private final Map<
                        VerticalColumnKey,
                        Optional<DtcV4TerrainView.PlannedVerticalColumn>>
                vertical = new HashMap<>();
        /**
         * Per x,z, the vertical columns that came from real queries and span exactly their
         * requested interval. Overlapping columns are required to agree cell by cell.
         */
        private final Map<Long, List<DtcV4TerrainView.PlannedVerticalColumn>>
                paidVerticalIntervals = new HashMap<>();
        /**
         * Intervals stitched together from paid columns, cached so the same stitch is not rebuilt.
         */
        private final Map<
                        VerticalColumnKey,
                        DtcV4TerrainView.PlannedVerticalColumn>
                verticalFromPaidIntervals = new HashMap<>();
        /**
         * Per-context memo checked before the continuation's cache. Results are stored here
         * whether they were compiled fresh or reused from the continuation.
         */
        private final Map<
                        BridgeTurnBankKey,
                        BridgeBankEarthworkCompiler.TurnResult>
                bridgeTurnBanks = new HashMap<>();
        private final Map<
                        CutCoverKey,
                        CutCoverPortalEarthworkCompiler.Result>
                cutCover = new HashMap<>();
        private final Map<
                        CurveCutCoverKey,
                        CutCoverPortalEarthworkCompiler.CurveResult>
                curveCutCover = new HashMap<>();
        /**
         * Count of budgeted queries. surface() can roll it back when a yield leaves a prepared
         * cell unfinished.
         */
        private int queries;
        private int surfacesFromEngineering;
        /**
         * When null, each earthwork miss compiles directly with nothing recorded or stored. When
         * set, its localEarthwork map, weight and counters take part in reuse.
         */
        private ProfileCompilationContinuation workContinuation;
        /**
         * While true, any query that misses the caches and reaches consume throws. A replay must
         * therefore be served entirely from cached facts.
         */
        private boolean replayingAuditPrefix;
        /**
         * Non-null only while completedLocalEarthwork runs a recorded compile; the bounded view
         * appends each answer to it.
         */
        private List<LocalEarthworkRead> recordingLocalReads;
        /**
         * Cap on how many reads one compile may record before recording is abandoned.
         */
        private int maximumRecordedLocalReads;
        /**
         * Set once the cap is reached. The partial log has been cleared and the result will not be
         * stored.
         */
        private boolean localReadsOverflow;

        /**
         * Looks in the per-context memo first, then in completedLocalEarthwork, which may reuse a
         * validated result from the continuation or compile a new one.
         */
        private BridgeBankEarthworkCompiler.TurnResult bridgeTurnBank(
                int x,
                int z,
                int routeY,
                int incomingX,
                int incomingZ,
                int outgoingX,
                int outgoingZ,
                List<CurrentChunkStructureTargetRegistry.KnownFootprint>
                        footprints) {
            BridgeTurnBankKey key = new BridgeTurnBankKey(
                    x,
                    z,
                    routeY,
                    incomingX,
                    incomingZ,
                    outgoingX,
                    outgoingZ);
            BridgeBankEarthworkCompiler.TurnResult computed =
                    bridgeTurnBanks.get(key);
            if (computed != null) {
                return computed;
            }
            // The compiler reads terrain only through boundedTerrain, so its reads are budgeted,
            // cached and recorded. Its protected-cell check uses the same footprints list the
            // caller passed.
            computed = completedLocalEarthwork(
                    key,
                    footprints,
                    BridgeBankEarthworkCompiler.TurnResult.class,
                    () -> new BridgeBankEarthworkCompiler()
                            .compileTurnChamber(
                                    boundedTerrain(),
                                    x, z, routeY,
                                    incomingX, incomingZ,
                                    outgoingX, outgoingZ,
                                    minimumBuildY,
                                    maximumBuildYExclusive,
                                    (protectedX, protectedZ) ->
                                            protectedFootprintAt(
                                                    protectedX,
                                                    protectedZ,
                                                    footprints)));
            bridgeTurnBanks.put(key, computed);
            return computed;
        }

        /**
         * Same two-layer lookup as bridgeTurnBank, keyed by the cell, the route height and a
         * single step direction.
         */
        private CutCoverPortalEarthworkCompiler.Result cutCover(
                int x, int z, int routeY, int stepX, int stepZ,
                List<CurrentChunkStructureTargetRegistry.KnownFootprint>
                        footprints) {
            CutCoverKey key = new CutCoverKey(x, z, routeY, stepX, stepZ);
            CutCoverPortalEarthworkCompiler.Result computed = cutCover.get(key);
            if (computed != null) {
                return computed;
            }
            computed = completedLocalEarthwork(
                    key,
                    footprints,
                    CutCoverPortalEarthworkCompiler.Result.class,
                    () -> new CutCoverPortalEarthworkCompiler().compile(
                            boundedTerrain(),
                            x,
                            z,
                            routeY,
                            stepX,
                            stepZ,
                            minimumBuildY,
                            maximumBuildYExclusive,
                            (protectedX, protectedZ) ->
                                    protectedFootprintAt(
                                            protectedX,
                                            protectedZ,
                                            footprints)));
            cutCover.put(key, computed);
            return computed;
        }

        /**
         * Same two-layer lookup as bridgeTurnBank, for curved cut-cover chambers keyed by both
         * directions.
         */
        private CutCoverPortalEarthworkCompiler.CurveResult curveCutCover(
                int x,
                int z,
                int routeY,
                int incomingX,
                int incomingZ,
                int outgoingX,
                int outgoingZ,
                List<CurrentChunkStructureTargetRegistry.KnownFootprint>
                        footprints) {
            CurveCutCoverKey key = new CurveCutCoverKey(
                    x, z, routeY, incomingX, incomingZ, outgoingX, outgoingZ);
            CutCoverPortalEarthworkCompiler.CurveResult computed =
                    curveCutCover.get(key);
            if (computed != null) {
                return computed;
            }
            computed = completedLocalEarthwork(
                    key,
                    footprints,
                    CutCoverPortalEarthworkCompiler.CurveResult.class,
                    () -> new CutCoverPortalEarthworkCompiler()
                            .compileCurveChamber(
                                    boundedTerrain(),
                                    x,
                                    z,
                                    routeY,
                                    incomingX,
                                    incomingZ,
                                    outgoingX,
                                    outgoingZ,
                                    minimumBuildY,
                                    maximumBuildYExclusive,
                                    (protectedX, protectedZ) ->
                                            protectedFootprintAt(
                                                    protectedX,
                                                    protectedZ,
                                                    footprints)));
            curveCutCover.put(key, computed);
            return computed;
        }

        /**
         * Reuses or compiles one earthwork result under the continuation's bounded store. The
         * store is weighted by entries plus recorded reads, up to 8192 in total.
         */
        @SuppressWarnings("unchecked")
        private <T> T completedLocalEarthwork(
                Object key,
                List<CurrentChunkStructureTargetRegistry.KnownFootprint>
                        footprints,
                Class<T> type,
                Supplier<T> compile) {
            ProfileCompilationContinuation continuation =
                    workContinuation;
            // Without a continuation nothing is recorded or stored; the per-context memo in the
            // caller is the only reuse.
            if (continuation == null) {
                return compile.get();
            }
            // Runs with this context and the footprints before any cache lookup or compile.
            continuation.requireLocalEarthworkContext(
                    this, footprints);
            CompletedLocalEarthwork completed =
                    continuation.localEarthwork.get(key);
            // On a hit, every recorded read is re-run against a new bounded view. A changed fact
            // throws before the result is returned, and localProofReplays counts only successful
            // replays.
            if (completed != null) {
                DtcV4TerrainView view = boundedTerrain();
                for (LocalEarthworkRead read : completed.reads()) {
                    read.replay(view);
                }
                continuation.localProofReplays++;
                return type.cast(completed.result());
            }

            continuation.localProofCompileAttempts++;
            // Each stored entry weighs 1 plus its read count. Example: at weight 8000, remaining
            // is 192, so at most 191 reads are recorded, and storing them brings the weight to
            // exactly 8192.
            int remaining = 8192
                    - continuation.localEarthworkWeight;
            // At weight 8191 or more, even an entry with no reads would not fit, so the result is
            // compiled and returned without recording or storing.
            if (remaining <= 1) {
                return compile.get();
            }
            // There is one recording list per context. Starting a second recording would overwrite
            // the outer compile's log.
            if (recordingLocalReads != null) {
                throw new IllegalStateException(
                        "NESTED_LOCAL_EARTHWORK_RECORDING");
            }
            recordingLocalReads = new ArrayList<>();
            // One slot is kept for the entry itself, so 1 plus the reads never exceeds the
            // remaining weight.
            maximumRecordedLocalReads = remaining - 1;
            localReadsOverflow = false;
            try {
                T result = Objects.requireNonNull(
                        compile.get(), "local earthwork result");
                // After an overflow the result is still valid, but there is no complete read log
                // to replay, so it is neither stored nor weighed.
                if (localReadsOverflow) {
                    return result;
                }
                continuation.localEarthwork.put(
                        key,
                        new CompletedLocalEarthwork(
                                result, recordingLocalReads));
                continuation.localEarthworkWeight =
                        continuation.localEarthworkWeight
                                + 1
                                + recordingLocalReads.size();
                return result;
            } finally {
                recordingLocalReads = null;
                localReadsOverflow = false;
            }
        }

        /**
         * Returns value unchanged and records it only during an active recording that has not
         * overflowed. Reaching the cap clears the log and sets the overflow flag, so all further
         * reads in that compile are ignored.
         */
        private <T> T recordLocalRead(
                LocalEarthworkReadKind kind,
                int x,
                int z,
                int minimumY,
                int maximumY,
                T value) {
            if (recordingLocalReads != null && !localReadsOverflow) {
                if (recordingLocalReads.size()
                        >= maximumRecordedLocalReads) {
                    recordingLocalReads.clear();
                    localReadsOverflow = true;
                    return value;
                }
                recordingLocalReads.add(new LocalEarthworkRead(
                        kind, x, z, minimumY, maximumY, value));
            }
            return value;
        }

        /**
         * Each call creates a new view, but all views share this context's caches and budget. Plan
         * accessors and plannedGroundY pass straight through unbudgeted and unrecorded, while the
         * three planned-fact queries are cached, budgeted and recorded.
         */
        private DtcV4TerrainView boundedTerrain() {
            return new DtcV4TerrainView() {
                @Override
                public MandatoryCapitalRegionsV4 regionalPlan() {
                    return terrain.regionalPlan();
                }

                @Override
                public CapitalTerrainPlanV4 pinePlan() {
                    return terrain.pinePlan();
                }

                @Override
                public Map<MandatoryCapitalRegionsV4.BiomeRole, CapitalTerrainPlanV4>
                        detailPlansByRole() {
                    return terrain.detailPlansByRole();
                }

                @Override
                public DtcV4PlanSnapshotCodec.DetailPlanSetKind detailPlanSetKind() {
                    return terrain.detailPlanSetKind();
                }

                @Override
                public int plannedGroundY(int x, int z) {
                    return terrain.plannedGroundY(x, z);
                }

                @Override
                public DtcV4TerrainView.PlannedSurface plannedSurface(int x, int z) {
                    // A surface has no Y range, so 0 and 0 fill the Y slots of the record.
                    return recordLocalRead(
                            LocalEarthworkReadKind.SURFACE,
                            x,
                            z,
                            0,
                            0,
                            ProfileQueryContext.this.surface(x, z));
                }

                @Override
                public Optional<DtcV4TerrainView.PlannedEngineeringColumn>
                        plannedEngineeringColumn(int x, int z, int routeY) {
                    // routeY goes in both Y slots; replay passes minimumY back as the route
                    // height.
                    return recordLocalRead(
                            LocalEarthworkReadKind.ENGINEERING,
                            x,
                            z,
                            routeY,
                            routeY,
                            ProfileQueryContext.this.engineering(
                                    x, z, routeY));
                }

                @Override
                public Optional<DtcV4TerrainView.PlannedVerticalColumn>
                        plannedVerticalColumn(
                                int x,
                                int z,
                                int minimumY,
                                int maximumY) {
                    // Lookup order: the exact cache, then a column stitched from paid intervals,
                    // then a budgeted query. Each path records the value it returns.
                    VerticalColumnKey key =
                            new VerticalColumnKey(
                                    x, z, minimumY, maximumY);
                    Optional<DtcV4TerrainView.PlannedVerticalColumn> cached =
                            vertical.get(key);
                    if (cached != null) {
                        return recordLocalRead(
                                LocalEarthworkReadKind.VERTICAL,
                                x, z, minimumY, maximumY, cached);
                    }
                    Optional<DtcV4TerrainView.PlannedVerticalColumn> paidInterval =
                            reusePaidVerticalInterval(key);
                    if (paidInterval.isPresent()) {
                        return recordLocalRead(
                                LocalEarthworkReadKind.VERTICAL,
                                x, z, minimumY, maximumY,
                                paidInterval);
                    }
                    consume(
                            "VERTICAL",
                            x,
                            z,
                            minimumY,
                            maximumY);
                    Optional<DtcV4TerrainView.PlannedVerticalColumn> planned =
                            Objects.requireNonNull(
                                    terrain.plannedVerticalColumn(
                                            x, z, minimumY, maximumY),
                                    "planned vertical column");
                    // A column is kept as evidence only if it spans exactly the requested
                    // interval, so its cell index 0 is minimumY.
                    if (exactLiveCitiesSurfaceFacts
                            && validVerticalInterval(key)) {
                        planned.filter(column ->
                                column.minimumYInclusive()
                                        == minimumY
                                        && column.maximumYExclusive()
                                            == maximumY)
                                .ifPresent(column ->
                                        retainPaidVerticalInterval(
                                                key,
                                                column));
                    }
                    // Empty answers are cached too, so a repeat of a missing column costs no
                    // budget.
                    vertical.put(key, planned);
                    return recordLocalRead(
                            LocalEarthworkReadKind.VERTICAL,
                            x, z, minimumY, maximumY, planned);
                }
            };
        }

        /**
         * The subtraction is done in long so extreme bounds cannot overflow int. Example: 64 to 80
         * gives height 16, which is valid when both ends lie in the build range.
         */
        private boolean validVerticalInterval(VerticalColumnKey key) {
            long height = (long) key.maximumYExclusive()
                    - key.minimumYInclusive();
            return height > 0L
                    && height <= 256L
                    && key.minimumYInclusive() >= minimumBuildY
                    && key.maximumYExclusive() <= maximumBuildYExclusive;
        }

        /**
         * Builds the requested interval from paid columns at the same x,z without a query. It
         * succeeds only if every Y is covered.
         */
        private Optional<DtcV4TerrainView.PlannedVerticalColumn>
                reusePaidVerticalInterval(VerticalColumnKey requested) {
            if (!exactLiveCitiesSurfaceFacts
                    || !validVerticalInterval(requested)) {
                return Optional.empty();
            }
            DtcV4TerrainView.PlannedVerticalColumn exact =
                    verticalFromPaidIntervals.get(requested);
            if (exact != null) {
                return Optional.of(exact);
            }
            List<DtcV4TerrainView.PlannedVerticalColumn> paid =
                    paidVerticalIntervals.get(horizontalKey(
                            requested.x(), requested.z()));
            if (paid == null) {
                return Optional.empty();
            }
            // Fits in int because a valid interval is at most 256 high.
            int height = requested.maximumYExclusive()
                    - requested.minimumYInclusive();
            // null marks a Y not yet covered by any paid column.
            List<DtcV4TerrainView.PlannedVerticalCell> cells =
                    new ArrayList<>(Collections.nCopies(
                            height, null));
            // Each paid column copies its overlap into place. Example: requesting 60 to 70 with
            // paid 50 to 64 and 64 to 80 fills indices 0 to 3 from the first column's indices 10
            // to 13, and indices 4 to 9 from the second column. Overlapping paid columns were
            // checked to agree, so copy order does not matter.
            for (DtcV4TerrainView.PlannedVerticalColumn retained : paid) {
                int minimum = Math.max(
                        requested.minimumYInclusive(),
                        retained.minimumYInclusive());
                int maximum = Math.min(
                        requested.maximumYExclusive(),
                        retained.maximumYExclusive());
                for (int y = minimum; y < maximum; y++) {
                    cells.set(
                            y - requested.minimumYInclusive(),
                            (DtcV4TerrainView.PlannedVerticalCell) retained.cells().get(
                                    y - retained.minimumYInclusive()));
                }
            }
            // Any gap means the stitch fails, and the caller falls back to a budgeted query.
            if (cells.contains(null)) {
                return Optional.empty();
            }
            DtcV4TerrainView.PlannedVerticalColumn combined =
                    new DtcV4TerrainView.PlannedVerticalColumn(
                            requested.minimumYInclusive(),
                            requested.maximumYExclusive(),
                            cells);
            // The stitch memo is capped at maximumQueries entries. Past the cap the stitched
            // column is still returned, just not cached.
            if (verticalFromPaidIntervals.size()
                    < maximumQueries) {
                verticalFromPaidIntervals.put(requested, combined);
            }
            return Optional.of(combined);
        }

        /**
         * Every Y shared with an already kept column must hold an equal cell, or the method throws
         * naming x, y and z. The column is appended even when existing columns already cover it.
         */
        private void retainPaidVerticalInterval(
                VerticalColumnKey key,
                DtcV4TerrainView.PlannedVerticalColumn column) {
            long horizontal = horizontalKey(key.x(), key.z());
            List<DtcV4TerrainView.PlannedVerticalColumn> existing =
                    paidVerticalIntervals.get(horizontal);
            if (existing != null) {
                for (DtcV4TerrainView.PlannedVerticalColumn retained : existing) {
                    int minimum = Math.max(
                            column.minimumYInclusive(),
                            retained.minimumYInclusive());
                    int maximum = Math.min(
                            column.maximumYExclusive(),
                            retained.maximumYExclusive());
                    for (int y = minimum; y < maximum; y++) {
                        DtcV4TerrainView.PlannedVerticalCell incoming =
                                (DtcV4TerrainView.PlannedVerticalCell) column.cells().get(
                                        y
                                                - column
                                                        .minimumYInclusive());
                        if (!incoming.equals(
                                retained.cells().get(
                                        y
                                                - retained
                                                        .minimumYInclusive()))) {
                            throw new IllegalStateException(
                                    "INCONSISTENT_PLANNED_VERTICAL_EVIDENCE@"
                                            + key.x()
                                            + ","
                                            + y
                                            + ","
                                            + key.z());
                        }
                    }
                }
            }
            paidVerticalIntervals
                    .computeIfAbsent(horizontal, ignored -> new ArrayList<>())
                    .add(column);
        }

        private DtcV4TerrainView.PlannedSurface surface(int x, int z) {
            // x goes in the high 32 bits, and z is masked to its low 32 bits so a negative z
            // cannot sign-extend over x. Example: x=1, z=-1 gives 0x00000001FFFFFFFF.
            long key = ((long) x << 32) ^ ((long) z & 0xffffffffL);
            DtcV4TerrainView.PlannedSurface cached = surfaces.get(key);
            if (cached != null) {
                return cached;
            }
            // The count is saved first so that a yield for an unfinished prepared cell gives its
            // unit back. Other yields keep it counted, and since nothing is cached on a yield, the
            // next call queries again.
            int queriesBefore = queries;
            consume("SURFACE", x, z, 0, 0);
            DtcV4TerrainView.PlannedSurface planned;
            try {
                planned = Objects.requireNonNull(
                        terrain.plannedSurface(x, z), "planned surface");
            } catch (CurrentRoadTerrainQuerySlice.Yield yield) {
                if (yield.unfinishedPreparedCell()) {
                    queries = queriesBefore;
                }
                throw yield;
            }
            surfaces.put(key, planned);
            return planned;
        }

        private Optional<DtcV4TerrainView.PlannedEngineeringColumn>
                engineering(int x, int z, int routeY) {
            // A cache hit, even an empty Optional, returns without using budget.
            EngineeringColumnKey key = new EngineeringColumnKey(x, z, routeY);
            Optional<DtcV4TerrainView.PlannedEngineeringColumn> cached =
                    engineering.get(key);
            if (cached != null) {
                return cached;
            }
            consume("ENGINEERING", x, z, routeY, routeY);
            Optional<DtcV4TerrainView.PlannedEngineeringColumn> planned =
                    Objects.requireNonNull(
                            terrain.plannedEngineeringColumn(x, z, routeY),
                            "planned engineering column");
            // With exact facts on, a column whose routeY matches the request and lies in the build
            // range becomes bearing evidence and also seeds the surface cache for its x,z.
            if (exactLiveCitiesSurfaceFacts) {
                planned.filter(column ->
                                column.routeY() == routeY
                                        && validBearingHeight(routeY))
                        .ifPresent(column -> {
                            long surfaceKey = horizontalKey(x, z);
                            BridgeBearingFacts facts =
                                    BridgeBearingFacts.from(column);
                            BridgeBearingFacts previous =
                                    paidBearingFacts.get(surfaceKey);
                            // Two in-range columns at one x,z that differ in ground Y, kind or
                            // foundation flag are treated as contradictory evidence.
                            if (previous != null && !previous.equals(facts)) {
                                throw new IllegalStateException(
                                        "INCONSISTENT_PLANNED_BEARING_EVIDENCE@"
                                                + x
                                                + ","
                                                + z);
                            }
                            retainEngineeringSurface(x, z, column);
                            // The first facts stay; an equal later column changes nothing.
                            paidBearingFacts.putIfAbsent(surfaceKey, facts);
                        });
            }
            engineering.put(key, planned);
            return planned;
        }

        /**
         * Without exact facts, any engineering answer is mapped with no routeY or height filter.
         * With them, the cached column at this key is filtered first. Otherwise the paid facts
         * recorded for the same x,z at another routeY answer a valid height for free, and only
         * then is a budgeted query made.
         */
        private Optional<BridgeBearingFacts> bearingFacts(
                int x, int z, int routeY) {
            if (!exactLiveCitiesSurfaceFacts) {
                return engineering(x, z, routeY)
                        .map(BridgeBearingFacts::from);
            }
            EngineeringColumnKey engineeringKey =
                    new EngineeringColumnKey(x, z, routeY);
            Optional<DtcV4TerrainView.PlannedEngineeringColumn> engineered =
                    engineering.get(engineeringKey);
            if (engineered != null) {
                return engineered
                        .filter(column ->
                                validBearingHeight(routeY)
                                        && column.routeY() == routeY)
                        .map(BridgeBearingFacts::from);
            }
            // Paid facts exist only for columns that passed the routeY and height filter when
            // queried, so no further filter is applied here.
            if (validBearingHeight(routeY)) {
                BridgeBearingFacts facts =
                        paidBearingFacts.get(horizontalKey(x, z));
                if (facts != null) {
                    if (bearingFromEngineering.size()
                            < maximumQueries) {
                        bearingFromEngineering.add(engineeringKey);
                    }
                    return Optional.of(facts);
                }
            }
            return engineering(x, z, routeY)
                    .filter(column ->
                            validBearingHeight(routeY)
                                    && column.routeY() == routeY)
                    .map(BridgeBearingFacts::from);
        }

        /**
         * Half-open build range: minimumBuildY is allowed, and maximumBuildYExclusive is not.
         */
        private boolean validBearingHeight(int routeY) {
            return routeY >= minimumBuildY
                    && routeY < maximumBuildYExclusive;
        }

        /**
         * Turns an engineering column into a surface fact for its x,z. The first fact wins and is
         * counted in surfacesFromEngineering, while a differing later one throws.
         */
        private void retainEngineeringSurface(
                int x,
                int z,
                DtcV4TerrainView.PlannedEngineeringColumn column) {
            long key = horizontalKey(x, z);
            DtcV4TerrainView.PlannedSurface surface =
                    new DtcV4TerrainView.PlannedSurface(
                            column.groundY(),
                            column.kind());
            DtcV4TerrainView.PlannedSurface previous =
                    surfaces.putIfAbsent(key, surface);
            if (previous == null) {
                surfacesFromEngineering++;
            } else if (!previous.equals(surface)) {
                throw new IllegalStateException(
                        "INCONSISTENT_PLANNED_SURFACE_EVIDENCE@" + x + "," + z);
            }
        }

        /**
         * The replay guard is checked before the budget, so an audit replay that misses the caches
         * fails as a replay error rather than a budget error. The counter rises only when under
         * the limit. Example: with a limit of 100, the 101st query throws and queries stays 100.
         */
        private void consume(String kind, int x, int z, int minimumY, int maximumY) {
            if (replayingAuditPrefix) {
                throw new IllegalStateException(
                        "PROFILE_AUDIT_REPLAY_NEW_QUERY_BEFORE_CURSOR@" + kind + "(" + x + "," + z + ")");
            }
            if (queries >= maximumQueries) {
                // Skips the first matching frame, which is consume itself, then lists up to eight
                // roadnetwork callers as method:line joined by "<-".
                String path = StackWalker.getInstance().walk(frames -> frames
                        .filter(frame -> frame.getClassName().startsWith("com.ixnovik.roadnetwork."))
                        .skip(1)
                        .limit(8)
                        .map(frame -> frame.getMethodName() + ":" + frame.getLineNumber())
                        .collect(Collectors.joining("<-")));
                throw new ProfileQueryBudgetExceeded(
                        kind + "(x=" + x + ",z=" + z + ",minY=" + minimumY + ",maxY=" + maximumY + ");cache="
                                + cachedQueryCountsWithDistinctXz() + ";caller=" + path);
            }
            queries++;
        }

        /**
         * Diagnostic summary of cache sizes and the engineering-derived surface count; it does not
         * reflect the queries counter.
         */
        private String cachedQueryCounts() {
            return "surface=" + surfaces.size() + ",engineering=" + engineering.size()
                    + ",vertical=" + vertical.size()
                    + ",surfaceFromEngineering=" + surfacesFromEngineering
                    + ",verticalFromPaidIntervals="
                    + verticalFromPaidIntervals.size()
                    + ",bearingFromEngineering="
                    + bearingFromEngineering.size();
        }

    }

}

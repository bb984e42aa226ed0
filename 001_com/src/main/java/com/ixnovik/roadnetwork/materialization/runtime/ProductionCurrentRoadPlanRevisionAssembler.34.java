/*
 * Holds the support types and terrain-query context used to assemble the current road plan
 * revision by compiling vertical profiles along horizontal station lists. ProfileQueryContext
 * wraps one terrain view for one compilation run and memoizes every surface, engineering, vertical
 * and earthwork read under small value-record keys, so repeated probes of the same column cost
 * nothing extra. The cursor and checkpoint records nested in ProfileCompilationContinuation take
 * defensive copies of the working arrays and lists, so a compilation can stop and later resume at
 * the same station index with the same query count. LocalEarthworkRead records what a local
 * earthwork compilation read, so the read can be replayed against a view and rejected if the
 * answers have changed.
 */
package com.ixnovik.roadnetwork.materialization.runtime;
import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView;
import com.ixnovik.roadnetwork.materialization.vehicle.VehicleLongitudinalPreflight;
import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.model.RoadEdge;
import com.ixnovik.roadnetwork.model.RoadNode;
import com.ixnovik.roadnetwork.planning.corridor.CorridorGenerationBinding;
import com.ixnovik.roadnetwork.structure.physical.support.BridgeBankEarthworkCompiler;
import com.ixnovik.roadnetwork.structure.physical.support.CutCoverPortalEarthworkCompiler;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public final class ProductionCurrentRoadPlanRevisionAssembler implements CurrentRoadPlanRevisionAssembler {

    /**
     * Cache key for a straight bridge-bank compilation: route column, route height and the unit
     * step direction passed to the compiler as its tangent.
     */
    private record BridgeBankKey(int x, int z, int routeY, int stepX, int stepZ) {}

    /**
     * Keeps only the three facts about a planned engineering column that matter for a bridge
     * bearing, so bearing results can be cached per column independently of the full column
     * object.
     */
    private record BridgeBearingFacts(
            int groundY,
            DtcV4TerrainView.SurfaceKind kind,
            boolean foundationFullBlock) {

        private static BridgeBearingFacts from(DtcV4TerrainView.PlannedEngineeringColumn column) {
            return new BridgeBearingFacts(column.groundY(), column.kind(), column.foundationFullBlock());
        }
    }

    /**
     * Cache key for a bridge bank at a turn, where the incoming and outgoing step directions both
     * shape the earthwork and so both take part in equality.
     */
    private record BridgeTurnBankKey(
            int x,
            int z,
            int routeY,
            int incomingX,
            int incomingZ,
            int outgoingX,
            int outgoingZ) {}

    /**
     * Cache key for cut-and-cover portal earthwork on a curve; it has the same shape as the bridge
     * turn key but is a separate type, so entries in the two maps can never be confused.
     */
    private record CurveCutCoverKey(
            int x,
            int z,
            int routeY,
            int incomingX,
            int incomingZ,
            int outgoingX,
            int outgoingZ) {}

    private record CutCoverKey(int x, int z, int routeY, int stepX, int stepZ) {}

    /**
     * Cache key for an engineering-column query at one route height; the same column probed at two
     * heights gives two entries.
     */
    private record EngineeringColumnKey(int x, int z, int routeY) {}

    /**
     * One horizontal sample on a profile; runFromPrevious is the horizontal run from the station
     * before it.
     */
    record HorizontalProfileStation(int x, int z, int runFromPrevious) {
        HorizontalProfileStation {
            // The run must lie in 0..256 inclusive, so 256 is accepted and 257 throws; a run of 0
            // is allowed, for example for a first station that has no predecessor.
            if (runFromPrevious < 0 || runFromPrevious > 256) {
                throw new IllegalArgumentException("INVALID_PROFILE_STATION_RUN");
            }
        }
    }

    /**
     * Thrown when a compilation exceeds its query budget.
     */
    private static final class ProfileQueryBudgetExceeded extends RuntimeException {
        private static final long serialVersionUID = 1L;

        private ProfileQueryBudgetExceeded(String message) {
            // No cause, suppression disabled and a non-writable stack trace, so throwing this
            // repeatedly while searching profiles does not pay for capturing stacks.
            super(message, null, false, false);
        }
    }

    /**
     * A recorded local-earthwork terrain read: which query was made, its arguments, and the value
     * it returned then.
     */
    private record LocalEarthworkRead(
            LocalEarthworkReadKind kind,
            int x,
            int z,
            int minimumY,
            int maximumY,
            Object expected) {

        /**
         * Re-issues the same query against the given view; ENGINEERING uses only minimumY as the
         * route height, and only VERTICAL uses both bounds.
         */
        private void replay(DtcV4TerrainView view) {
            Object actual = switch (kind) {
            case SURFACE -> view.plannedSurface(x, z);
            case ENGINEERING -> view.plannedEngineeringColumn(x, z, minimumY);
            case VERTICAL -> view.plannedVerticalColumn(x, z, minimumY, maximumY);
            };
            // Compared with equals, so any change in what the view answers for this column
            // invalidates whatever was compiled from the recorded value.
            if (!expected.equals(actual)) {
                throw new IllegalStateException("LOCAL_EARTHWORK_DEPENDENCY_CHANGED");
            }
        }
    }

    /**
     * A hint left pending on the query context for one edge and terminal station list; it is
     * consumed at most once by takeLongitudinalOrderHint.
     */
    private record LongitudinalOrderHint(
            RoadEdge edge,
            List<HorizontalProfileStation> terminalStations,
            TerminalProofPermit permit,
            VehicleLongitudinalPreflight.UnderbodyWitness witness) {

        /**
         * List.copyOf runs before the null checks, so a null station list or a null station fails
         * here with a NullPointerException before the other components are checked.
         */
        private LongitudinalOrderHint {
            terminalStations = List.copyOf(terminalStations);
            Objects.requireNonNull(edge, "hint edge");
            Objects.requireNonNull(permit, "hint permit");
            Objects.requireNonNull(witness, "hint witness");
        }
    }

    /**
     * A candidate station list to compile, with a label and an ordering sequence number.
     */
    private record ProfileAttempt(String label, List<HorizontalProfileStation> stations, int sequence) {
        private ProfileAttempt {
            // Rejects a null or blank label and a negative sequence before the stations are
            // copied.
            if (label == null || label.isBlank() || sequence < 0) {
                throw new IllegalArgumentException("INVALID_PROFILE_ATTEMPT");
            }
            // Copy first, so the size check and later readers see a list that the caller can no
            // longer change; a single-station list has no run and is rejected.
            stations = List.copyOf(stations);
            if (stations.size() < 2) {
                throw new IllegalArgumentException("PROFILE_ATTEMPT_GEOMETRY_REQUIRED");
            }
        }
    }

    /**
     * Selects how wide the profile search is; it travels to the compiler through the continuation
     * Input.
     */
    enum ProfileSearchMode {
        COMPOSITE,
        CONSTRUCTIVE_ONLY
    }

    /**
     * Parallel per-station arrays in which index i describes station i; the cursors require every
     * array to be exactly as long as the station list. Because the components are arrays, record
     * equality compares array references, not contents.
     */
    record ProfileStationBands(
            int[] groundY,
            int[] minimumY,
            int[] maximumY,
            long[] distanceFromStart,
            DtcV4TerrainView.PlannedSurface[] surfaces,
            ProfileStationKind[] kinds) {}

    enum ProfileStationKind {
        SURFACE,
        BRIDGE_APPROACH,
        WATER,
        RAVINE,
        MOUNTAIN;

        /**
         * Every kind except SURFACE counts as engineered, including BRIDGE_APPROACH.
         */
        private boolean engineered() {
            return this != SURFACE;
        }
    }

    /**
     * Pairs an attempt with its risk so attempts can be ordered; both parts must be present.
     */
    private record RankedProfileAttempt(ProfileAttempt profile, ProfileRisk risk) {
        private RankedProfileAttempt {
            Objects.requireNonNull(profile, "profile");
            Objects.requireNonNull(risk, "risk");
        }
    }

    /**
     * Cache key for a vertical-column query over the half-open height range [minimumYInclusive,
     * maximumYExclusive).
     */
    private record VerticalColumnKey(int x, int z, int minimumYInclusive, int maximumYExclusive) {}

    /**
     * Snapshots that let profile compilation stop and resume: the initial bands pass, the direct
     * forward pass, the direct ranking and ranked proof frames, plus the input they were started
     * from.
     */
    static final class ProfileCompilationContinuation {
        private InitialBandsCursor initialBands;

        /**
         * Saved state of the forward pass that runs after the initial bands are complete, holding
         * copies of all per-station working arrays, the flat-tunnel window and the queries paid so
         * far.
         */
        private record DirectInitialForwardCursor(
                RoadEdge edge,
                RoadNode firstNode,
                RoadNode secondNode,
                EndpointTangentConstraint endpointTangent,
                ProfileAttempt profile,
                InitialBandsCursor initialBands,
                List<HorizontalProfileStation> stations,
                int endY,
                RoadClass roadClass,
                int nextIndex,
                ProfileStationBands bands,
                int[] reachableMinimum,
                int[] reachableMaximum,
                String[] bridgePreparationFailures,
                boolean[] greedyTunnelExtensions,
                boolean flatTunnelActive,
                int flatTunnelLow,
                int flatTunnelHigh,
                CompletedProfileQueryState queries) {

            private DirectInitialForwardCursor {
                stations = List.copyOf(stations);
                int size = stations.size();
                // The initial bands must be finished (nextIndex equal to the station count) over
                // the same stations; the forward index must be 2..size, so with 5 stations
                // nextIndex may be 2 to 5; every array must match the station count; an active
                // flat-tunnel window needs low <= high; and the paid queries can only have grown
                // since the initial bands.
                if (initialBands == null
                        || initialBands.nextIndex() != size
                        || !initialBands.stations().equals(stations)
                        || nextIndex < 2
                        || nextIndex > size
                        || bands.groundY().length != size
                        || bands.minimumY().length != size
                        || bands.maximumY().length != size
                        || bands.distanceFromStart().length != size
                        || bands.surfaces().length != size
                        || bands.kinds().length != size
                        || reachableMinimum.length != size
                        || reachableMaximum.length != size
                        || bridgePreparationFailures.length != size
                        || greedyTunnelExtensions.length != size
                        || (flatTunnelActive && flatTunnelLow > flatTunnelHigh)
                        || queries == null
                        || queries.paidQueries() < initialBands.queries().paidQueries()) {
                    throw new IllegalStateException("PROFILE_DIRECT_FORWARD_CURSOR_INVALID");
                }
                // Clone after validation so the caller's working arrays can keep changing without
                // altering this snapshot.
                bands = ProfileCompilationContinuation.copyBands(bands);
                reachableMinimum = reachableMinimum.clone();
                reachableMaximum = reachableMaximum.clone();
                bridgePreparationFailures = bridgePreparationFailures.clone();
                greedyTunnelExtensions = greedyTunnelExtensions.clone();
            }

            /**
             * Copies this cursor's saved state into the given working arrays.
             */
            private void restoreInto(
                    ProfileStationBands targetBands,
                    int[] targetMinimum,
                    int[] targetMaximum,
                    String[] targetFailures,
                    boolean[] targetExtensions,
                    ProfileQueryContext context) {
                // Both the query count and the array lengths must match the snapshot; restoring
                // into a context that has paid for different queries would let the resumed pass
                // charge its budget inconsistently.
                int size = stations.size();
                if (context.usedQueries() != queries.paidQueries()
                        || targetBands.groundY().length != size
                        || targetMinimum.length != size
                        || targetMaximum.length != size
                        || targetFailures == null
                        || targetFailures.length != size
                        || targetExtensions == null
                        || targetExtensions.length != size) {
                    throw new IllegalStateException("PROFILE_DIRECT_FORWARD_RESTORE_MISMATCH");
                }
                // Copies element by element into the caller's arrays instead of handing out the
                // saved arrays, so the snapshot stays reusable for another restore.
                System.arraycopy(bands.groundY(), 0, targetBands.groundY(), 0, size);
                System.arraycopy(bands.minimumY(), 0, targetBands.minimumY(), 0, size);
                System.arraycopy(bands.maximumY(), 0, targetBands.maximumY(), 0, size);
                System.arraycopy(bands.distanceFromStart(), 0, targetBands.distanceFromStart(), 0, size);
                System.arraycopy(bands.surfaces(), 0, targetBands.surfaces(), 0, size);
                System.arraycopy(bands.kinds(), 0, targetBands.kinds(), 0, size);
                System.arraycopy(reachableMinimum, 0, targetMinimum, 0, size);
                System.arraycopy(reachableMaximum, 0, targetMaximum, 0, size);
                System.arraycopy(bridgePreparationFailures, 0, targetFailures, 0, size);
                System.arraycopy(greedyTunnelExtensions, 0, targetExtensions, 0, size);
            }
        }

        /**
         * Saved state of ranking the direct profile attempts, including the surfaces fetched so
         * far and how many queries they cost.
         */
        private record DirectRankingCheckpoint(
                RoadEdge edge,
                RoadNode firstNode,
                RoadNode secondNode,
                EndpointTangentConstraint endpointTangent,
                List<ProfileAttempt> rankedAttempts,
                List<RankedProfileAttempt> rankedDirectAttempts,
                Set<List<HorizontalProfileStation>> deterministicGeometry,
                int sequence,
                List<String> rejectedProfiles,
                Map<Long, DtcV4TerrainView.PlannedSurface> surfaces,
                int paidQueries) {

            private DirectRankingCheckpoint {
                rankedAttempts = List.copyOf(rankedAttempts);
                rankedDirectAttempts = List.copyOf(rankedDirectAttempts);
                // Copies each geometry list as well as the set, so neither the set nor any station
                // list inside it can change after the checkpoint is taken.
                deterministicGeometry = deterministicGeometry.stream()
                        .map(List::copyOf)
                        .collect(Collectors.toUnmodifiableSet());
                rejectedProfiles = List.copyOf(rejectedProfiles);
                surfaces = Map.copyOf(surfaces);
                // Each paid query here must correspond to exactly one cached surface, for example
                // 40 surfaces with paidQueries 40, and a checkpoint is never allowed above 8192
                // paid queries.
                if (paidQueries != surfaces.size() || paidQueries > 8192) {
                    throw new IllegalStateException("PROFILE_RANKING_CHECKPOINT_QUERY_MISMATCH");
                }
            }
        }

        /**
         * Saved progress of the first pass that fills the station bands, probing at probeY and
         * resuming at nextIndex.
         */
        private record InitialBandsCursor(
                RoadEdge edge,
                RoadNode firstNode,
                RoadNode secondNode,
                EndpointTangentConstraint endpointTangent,
                ProfileAttempt profile,
                List<HorizontalProfileStation> stations,
                int probeY,
                int nextIndex,
                ProfileStationBands bands,
                CompletedProfileQueryState queries) {

            /**
             * nextIndex may be 1..size, so at least the first station has been filled before any
             * snapshot exists; bands are validated, then copied.
             */
            private InitialBandsCursor {
                stations = List.copyOf(stations);
                int size = stations.size();
                if (nextIndex < 1
                        || nextIndex > size
                        || bands.groundY().length != size
                        || bands.minimumY().length != size
                        || bands.maximumY().length != size
                        || bands.distanceFromStart().length != size
                        || bands.surfaces().length != size
                        || bands.kinds().length != size) {
                    throw new IllegalStateException("PROFILE_INITIAL_BANDS_CURSOR_INVALID");
                }
                bands = ProfileCompilationContinuation.copyBands(bands);
                Objects.requireNonNull(queries, "initial bands query state");
            }

            /**
             * Returns fresh clones each time, so whoever resumes from this cursor gets arrays it
             * may change freely.
             */
            private ProfileStationBands copyBands() {
                return new ProfileStationBands(
                        bands.groundY().clone(),
                        bands.minimumY().clone(),
                        bands.maximumY().clone(),
                        bands.distanceFromStart().clone(),
                        bands.surfaces().clone(),
                        bands.kinds().clone());
            }
        }

        /**
         * Everything a compilation was started with, kept so that a resumed compilation sees the
         * same binding, terrain root, footprints, tangents, height range and search mode.
         */
        private record Input(
                CorridorGenerationBinding binding,
                String terrainRoot,
                List<CurrentChunkStructureTargetRegistry.KnownFootprint> footprints,
                String policyRoot,
                Map<String, EndpointTangentConstraint> tangents,
                int minimumY,
                int maximumY,
                Optional<ProfiledEngineeringReuse> priorReuse,
                boolean exactLiveCitiesSurfaceFacts,
                ProfileSearchMode searchMode,
                Map<String, String> cityByAnchorNodeId,
                List<String> evaluationEdgeIds) {}

        /**
         * One step of trying ranked profiles in order: the profile at rankedIndex, the attempts
         * and rejections gathered so far, and the query count before this profile started.
         */
        private record RankedProofFrame(
                ProfileAttempt profile,
                List<RankedProfileAttempt> rankedProfiles,
                int rankedIndex,
                List<ProfileAttempt> rankedAttempts,
                int sequence,
                List<String> rejectedProfiles,
                int queriesBefore) {

            private RankedProofFrame {
                rankedProfiles = List.copyOf(rankedProfiles);
                rankedAttempts = List.copyOf(rankedAttempts);
                rejectedProfiles = List.copyOf(rejectedProfiles);
                // rankedIndex must address an entry of rankedProfiles whose profile is the same
                // one this frame carries, so the frame cannot point at a different attempt than
                // the one it is proving.
                if (rankedIndex < 0
                        || rankedIndex >= rankedProfiles.size()
                        || !rankedProfiles.get(rankedIndex).profile().equals(profile)
                        || sequence < 0
                        || queriesBefore < 0) {
                    throw new IllegalStateException("PROFILE_RANKED_PROOF_FRAME_INVALID");
                }
            }
        }
    }

    /**
     * Per-run memo of terrain queries and earthwork compilations, with a query budget, the
     * buildable height range and diagnostic identity; it carries mutable state and is meant for
     * one compilation at a time.
     */
    static final class ProfileQueryContext {
        private final DtcV4TerrainView terrain;
        private final int maximumQueries;
        private final int minimumBuildY;
        private final int maximumBuildYExclusive;
        private final boolean exactLiveCitiesSurfaceFacts;
        /**
         * The maps below memoize each kind of query under its own key; Optional values let a
         * missing column be cached as absent instead of being queried again.
         */
        private final Map<Long, DtcV4TerrainView.PlannedSurface> surfaces = new HashMap<>();
        private final Map<EngineeringColumnKey, Optional<DtcV4TerrainView.PlannedEngineeringColumn>> engineering = new HashMap<>();
        private final Map<Long, BridgeBearingFacts> paidBearingFacts = new HashMap<>();
        private final Set<EngineeringColumnKey> bearingFromEngineering = new HashSet<>();
        private final Map<VerticalColumnKey, Optional<DtcV4TerrainView.PlannedVerticalColumn>> vertical = new HashMap<>();
        private final Map<Long, List<DtcV4TerrainView.PlannedVerticalColumn>> paidVerticalIntervals = new HashMap<>();
        private final Map<VerticalColumnKey, DtcV4TerrainView.PlannedVerticalColumn> verticalFromPaidIntervals = new HashMap<>();
        private final Map<BridgeBankKey, BridgeBankEarthworkCompiler.Result> bridgeBanks =
                new HashMap<>();
        private final Map<BridgeTurnBankKey, BridgeBankEarthworkCompiler.TurnResult> bridgeTurnBanks =
                new HashMap<>();
        private final Map<CutCoverKey, CutCoverPortalEarthworkCompiler.Result> cutCover =
                new HashMap<>();
        private final Map<CurveCutCoverKey, CutCoverPortalEarthworkCompiler.CurveResult> curveCutCover =
                new HashMap<>();
        /**
         * Number of queries charged so far, which the continuation cursors check against their
         * saved paidQueries.
         */
        private int queries;
        private int surfacesFromEngineering;
        /**
         * Placeholders used in diagnostic text until bindDiagnostic is called.
         */
        private String diagnosticEdgeId = "UNAVAILABLE";
        private CorridorGenerationBinding diagnosticGenerationBinding;
        private String diagnosticTerrainRoot = "UNAVAILABLE";
        /**
         * Handoff slots and flags that carry state between steps of one compilation run.
         */
        private BridgeApproachIntrusion pendingBridgeApproachIntrusion;
        private LongitudinalOrderHint pendingLongitudinalOrderHint;
        private ProfileCompilationContinuation workContinuation;
        private boolean replayingAuditPrefix;
        private boolean directRankingActive;
        private long directRankingSampleVisits;
        /**
         * When not null, local earthwork reads are appended here up to maximumRecordedLocalReads,
         * and localReadsOverflow marks that the limit was passed.
         */
        private List<LocalEarthworkRead> recordingLocalReads;
        private int maximumRecordedLocalReads;
        private boolean localReadsOverflow;

        /**
         * Consumes the pending hint and returns it only when it matches the given edge, stations and permit.
         */
        private LongitudinalOrderHint takeLongitudinalOrderHint(
                RoadEdge edge,
                List<HorizontalProfileStation> terminalStations,
                TerminalProofPermit permit) {
            // The slot is cleared before the checks, so a hint that does not match is discarded
            // too and will not be offered to a later edge.
            LongitudinalOrderHint hint = pendingLongitudinalOrderHint;
            pendingLongitudinalOrderHint = null;
            // The permit must be the very same object, while the edge and station list only need
            // to be equal.
            if (hint == null
                    || hint.permit() != permit
                    || !hint.edge().equals(edge)
                    || !hint.terminalStations().equals(terminalStations)) {
                return null;
            }
            return hint;
        }

        /**
         * Uses a default build height range and leaves exact live surface facts off.
         */
        ProfileQueryContext(DtcV4TerrainView terrain, int maximumQueries) {
            this(terrain, maximumQueries, -2147482624, 2147482623);
        }

        ProfileQueryContext(
                DtcV4TerrainView terrain,
                int maximumQueries,
                int minimumBuildY,
                int maximumBuildYExclusive) {
            this(terrain, maximumQueries, minimumBuildY, maximumBuildYExclusive, false);
        }

        /**
         * Only this private constructor can turn exactLiveCitiesSurfaceFacts on; the other two
         * constructors always pass false.
         */
        private ProfileQueryContext(
                DtcV4TerrainView terrain,
                int maximumQueries,
                int minimumBuildY,
                int maximumBuildYExclusive,
                boolean exactLiveCitiesSurfaceFacts) {
            this.terrain = Objects.requireNonNull(terrain, "terrain");
            // The check covers an empty build range as well as the budget, so minimumBuildY 64
            // with maximumBuildYExclusive 64 is rejected with the same exception.
            if (maximumQueries <= 0
                    || minimumBuildY >= maximumBuildYExclusive) {
                throw new IllegalArgumentException(
                        "maximumQueries must be positive");
            }
            this.maximumQueries = maximumQueries;
            this.minimumBuildY = minimumBuildY;
            this.maximumBuildYExclusive = maximumBuildYExclusive;
            this.exactLiveCitiesSurfaceFacts = exactLiveCitiesSurfaceFacts;
        }

        /**
         * Sets only what bridgeDiagnosticBinding reports; it changes no query or cache behaviour.
         */
        void bindDiagnostic(
                String edgeId,
                CorridorGenerationBinding generationBinding,
                String terrainRoot) {
            diagnosticEdgeId = edgeId;
            diagnosticGenerationBinding = generationBinding;
            diagnosticTerrainRoot = terrainRoot;
        }

        /**
         * Without a generation binding this yields, for example,
         * "edge=E1,terrainPlanRoot=R,generationBinding=UNAVAILABLE"; with one it appends the seed,
         * the dimension and the three root hashes.
         */
        String bridgeDiagnosticBinding() {
            CorridorGenerationBinding generation = diagnosticGenerationBinding;
            return "edge=" + diagnosticEdgeId
                    + ",terrainPlanRoot=" + diagnosticTerrainRoot
                    + (generation == null
                    ? ",generationBinding=UNAVAILABLE"
                    : ",worldSeed=" + generation.worldSeed()
                    + ",dimension=" + generation.dimension()
                    + ",worldIdentityRoot="
                    + generation.worldIdentityRootSha256()
                    + ",generationRoot="
                    + generation.generationRootSha256()
                    + ",topologyRoot="
                    + generation.topologyRootSha256());
        }

        /**
         * Returns false only when a query slice reports that this diagnostic key was already seen.
         */
        private boolean logOnce(Object... key) {
            // Over a plain terrain view this always returns true, so messages are deduplicated
            // only when the terrain is a CurrentRoadTerrainQuerySlice.
            if (terrain instanceof CurrentRoadTerrainQuerySlice slice
                    && !slice.firstDiagnostic(List.of(key))) {
                return false;
            }
            return true;
        }

        /**
         * Compiles straight bridge-bank earthwork for one route column, height and step direction,
         * memoized in bridgeBanks so each key is compiled at most once per context.
         */
        private BridgeBankEarthworkCompiler.Result bridgeBank(
                int routeX,
                int routeZ,
                int routeY,
                int tangentX,
                int tangentZ,
                List<CurrentChunkStructureTargetRegistry.KnownFootprint> footprints) {
            BridgeBankKey key = new BridgeBankKey(
                    routeX,
                    routeZ,
                    routeY,
                    tangentX,
                    tangentZ);
            // The footprints are not part of the key, so a cached result is returned even if a
            // later call passes a different footprint list.
            BridgeBankEarthworkCompiler.Result cached = bridgeBanks.get(key);
            if (cached != null) {
                return cached;
            }
            // The compile runs through completedLocalEarthwork with the key and the expected
            // result type; it reads terrain only through boundedTerrain(), respects the build
            // height range, and treats any column with a protected footprint as off limits.
            BridgeBankEarthworkCompiler.Result result = completedLocalEarthwork(
                    key,
                    footprints,
                    BridgeBankEarthworkCompiler.Result.class,
                    () -> new BridgeBankEarthworkCompiler().compile(
                    boundedTerrain(),
                    routeX,
                    routeZ,
                    routeY,
                    tangentX,
                    tangentZ,
                    minimumBuildY,
                    maximumBuildYExclusive,
                    (x, z) -> protectedFootprintAt(x, z, footprints)));
            // The result is stored whether or not it was accepted.
            bridgeBanks.put(key, result);
            return result;
        }

        /**
         * Reads only what bridgeBank has already cached and never compiles or queries terrain.
         */
        private boolean acceptedCachedBridgeBank(
                int routeX,
                int routeZ,
                int routeY,
                int tangentX,
                int tangentZ) {
            BridgeBankEarthworkCompiler.Result result = bridgeBanks.get(
                    new BridgeBankKey(
                            routeX,
                            routeZ,
                            routeY,
                            tangentX,
                            tangentZ));
            // A key that was never compiled and a compiled result that was rejected both give
            // false.
            return result != null && result.accepted();
        }

    }
}

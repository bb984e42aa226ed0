/*
 * Supporting types for assembling a current road plan revision: a terrain query cache with budget
 * accounting, mutable per-search refinement state, result records that enforce their own
 * consistency rules, and a reuse record that ties retained per-edge decisions and failures to a
 * world and generation identity. ProfiledEngineeringReuse.matchesAttempt checks that the
 * world-level binding is the same, while match and matchFailure check one edge at a time and
 * decide whether a retained outcome can be used again. ProfileQueryContext and
 * ProfileRefinementState both key columns by packing x into the high 32 bits of a long and z into
 * the low 32, so a column has one key in every set and map. ProfiledEngineeringAttempt and
 * ProfiledReuseMatch throw IllegalArgumentException when given a combination of fields their rules
 * do not allow, so callers build them through their static factories.
 */
package com.ixnovik.roadnetwork.materialization.runtime;
import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView;
import com.ixnovik.roadnetwork.materialization.RouteSurfaceGeometryPolicy;
import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.model.RoadEdge;
import com.ixnovik.roadnetwork.model.RoadNode;
import com.ixnovik.roadnetwork.planning.EngineeringDecision;
import com.ixnovik.roadnetwork.planning.corridor.CorridorGenerationBinding;
import com.ixnovik.roadnetwork.util.CanonicalSha256;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

/**
 * Implements CurrentRoadPlanRevisionAssembler. The nested types shown here hold profile search
 * state, cached terrain queries and reusable engineering outcomes.
 */
public final class ProductionCurrentRoadPlanRevisionAssembler implements CurrentRoadPlanRevisionAssembler {
    /**
     * Cache key for vertical column queries. The y range is part of the key, so two queries at the
     * same x and z with different ranges are cached separately.
     */
    private record VerticalColumnKey(int x, int z, int minimumYInclusive, int maximumYExclusive) {}

    /**
     * Cache key for engineering column queries. The route height is part of the key, so one column
     * can hold one cached result for each route y.
     */
    private record EngineeringColumnKey(int x, int z, int routeY) {}

    /**
     * Main-road headroom plus one block. addExact throws ArithmeticException during class
     * initialisation if the sum overflows; for example, a headroom of 5 gives 6.
     */
    private static final int TUNNEL_ENVELOPE_ABOVE_ROUTE_BLOCKS =
            Math.addExact(RouteSurfaceGeometryPolicy.v4ThreeSevenThree().headroomBlocks(RoadClass.MAIN), 1);

    /**
     * Marks one column that pinned() treats as fixed at any height, together with the turn witness
     * that caused the retry.
     */
    private record BridgeExitFootRetry(int x, int z, TurnFailureWitness turn) {}

    /**
     * Part of the reuse binding: matchesAttempt requires the same mode, so outcomes retained under
     * COMPOSITE are never matched to a CONSTRUCTIVE_ONLY attempt, and the reverse also holds.
     */
    enum ProfileSearchMode {
        COMPOSITE,
        CONSTRUCTIVE_ONLY
    }

    private record BridgeExitProfilePoint(int x, int z, int y, ProfileStationKind kind) {}

    /**
     * Mutable state for one profile search. Both sets hold keys made by coordinate(), so a station
     * counts as a member only through that same packing.
     */
    private static final class ProfileRefinementState {
        private final Set<Long> dryBridgeApproachPins = new HashSet<>();
        /**
         * These columns are pinned only at heights at or above the threshold in pinned(), not at
         * every height.
         */
        private final Set<Long> singletonTunnelBoundarySamples = new HashSet<>();
        private List<HorizontalProfileStation> sourceInput;
        private int dryBridgeApproachRefinements;
        /**
         * The boolean fields start false and the counter starts at zero, so a new state has done
         * no refinement.
         */
        private boolean postGradeBoxedAttempted;
        private boolean shortWaterApproachGapRefined;
        private boolean coalescedShortWaterApproachGapRefined;
        private boolean constructiveExitWaterApproachGapRefined;
        private boolean coalescedBoundaryRefined;
        private boolean singletonTunnelBoundaryRefined;
        /**
         * Only read together with singletonTunnelBoundarySamples; it has no effect for columns
         * outside that set.
         */
        private int singletonTunnelFloorLow;
        private BridgeExitFootRetry bridgeExitFootRetry;
        private List<BridgeExitProfilePoint> bridgeExitProfileBeforeRetry;

        /**
         * Because && binds tighter than ||, this is an OR of three cases: a dry bridge approach
         * pin, the bridge exit retry column (when one is set), or a singleton tunnel boundary
         * sample at or above floorLow + envelope + 6. The sum is done in long so it cannot
         * overflow int. For example, with floorLow 60 and an envelope of 6, heights of 72 and
         * above are pinned.
         */
        private boolean pinned(HorizontalProfileStation station, int y) {
            long coordinate = coordinate(station.x(), station.z());
            return dryBridgeApproachPins.contains(coordinate)
                    || bridgeExitFootRetry != null && station.x() == bridgeExitFootRetry.x()
                            && station.z() == bridgeExitFootRetry.z()
                    || singletonTunnelBoundarySamples.contains(coordinate)
                            && y >= (long) singletonTunnelFloorLow + TUNNEL_ENVELOPE_ABOVE_ROUTE_BLOCKS + 6L;
        }

        /**
         * The shifted x has zero low bits and the masked z has zero high bits, so the XOR acts as
         * an OR and distinct (x, z) pairs give distinct keys. For example, x=1, z=-1 gives
         * 0x1_FFFF_FFFF; without the mask, a negative z would sign-extend and overwrite x.
         */
        private static long coordinate(int x, int z) {
            return ((long) x << 32) ^ (z & 0xffff_ffffL);
        }
    }

    /**
     * Per-search cache over a terrain view, with a counter that remainingQueries compares against
     * maximumQueries. The Optional values let a cache entry record that a column has no result.
     */
    static final class ProfileQueryContext {
        private final DtcV4TerrainView terrain;
        private final int maximumQueries;
        /**
         * Keyed with the same x/z packing as ProfileRefinementState.coordinate.
         */
        private final Map<Long, DtcV4TerrainView.PlannedSurface> surfaces = new HashMap<>();
        private final Map<EngineeringColumnKey, Optional<DtcV4TerrainView.PlannedEngineeringColumn>> engineering =
                new HashMap<>();
        private final Map<VerticalColumnKey, Optional<DtcV4TerrainView.PlannedVerticalColumn>> vertical =
                new HashMap<>();
        private int queries;

        /**
         * Reduces each cache's keys to distinct columns, ignoring y. For example, engineering keys
         * (1,2,60) and (1,2,64) plus vertical keys at (1,2) and (3,4) give engineeringXz=1,
         * verticalXz=2 and combinedXz=2.
         */
        String cachedQueryCountsWithDistinctXz() {
            Set<Long> engineeringXzKeys = new HashSet<>();
            for (EngineeringColumnKey key : engineering.keySet()) {
                engineeringXzKeys.add(((long) key.x() << 32) ^ (key.z() & 0xffff_ffffL));
            }
            Set<Long> verticalXzKeys = new HashSet<>();
            for (VerticalColumnKey key : vertical.keySet()) {
                verticalXzKeys.add(((long) key.x() << 32) ^ (key.z() & 0xffff_ffffL));
            }
            int engineeringCount = engineeringXzKeys.size();
            int verticalCount = verticalXzKeys.size();
            // Both sizes are read before this line, because addAll changes engineeringXzKeys into
            // the union of the two sets.
            engineeringXzKeys.addAll(verticalXzKeys);
            return cachedQueryCounts()
                    + ",engineeringXz="
                    + engineeringCount
                    + ",verticalXz="
                    + verticalCount
                    + ",combinedXz="
                    + engineeringXzKeys.size();
        }

        int usedQueries() {
            return queries;
        }

        /**
         * subtractExact throws on overflow. The result is negative if queries has passed
         * maximumQueries.
         */
        private int remainingQueries() {
            return Math.subtractExact(maximumQueries, queries);
        }

        /**
         * For a query slice, returns the slice's lifetime provider count, and toIntExact throws if
         * that count does not fit in an int. For any other terrain view, returns the local query
         * count.
         */
        private int providerCalls() {
            return terrain instanceof CurrentRoadTerrainQuerySlice slice
                    ? Math.toIntExact(slice.lifetimeProviderCalls()) : usedQueries();
        }

        /**
         * Uses the slice's own provider budget when there is one; otherwise uses the local query
         * budget.
         */
        private int remainingProviderCalls() {
            return terrain instanceof CurrentRoadTerrainQuerySlice slice
                    ? slice.remainingProviderCalls() : remainingQueries();
        }

        private boolean surfaceCached(int x, int z) {
            return surfaces.containsKey(((long) x << 32) ^ (z & 0xffff_ffffL));
        }

        /**
         * Always false for a terrain view that is not a CurrentRoadTerrainQuerySlice.
         */
        private boolean surfaceProviderRetained(int x, int z) {
            return terrain instanceof CurrentRoadTerrainQuerySlice slice && slice.hasRetainedSurface(x, z);
        }

        /**
         * Short-circuit order means the slice is never asked to prefetch a column this context has
         * already cached. Returns false for a terrain view that is not a slice.
         */
        private boolean prefetchSurface(int x, int z) {
            return !surfaces.containsKey(((long) x << 32) ^ (z & 0xffff_ffffL))
                    && terrain instanceof CurrentRoadTerrainQuerySlice slice
                            && slice.prefetchPreparedSurface(x, z);
        }
    }

    /**
     * NONE means the attempt was accepted. A reuse match allows only NONE, BINDING_MISMATCH and
     * RETAINED_PROFILE_CONSTRAINT_UNPROVEN, and a retry reuse may be attached only to
     * WORK_BUDGET_EXCEEDED or NO_SAFE_DRY_PROFILE.
     */
    enum ProfiledEngineeringFailure {
        NONE,
        BINDING_MISMATCH,
        RETAINED_PROFILE_CONSTRAINT_UNPROVEN,
        ENDPOINT_MISSING,
        NO_SAFE_DRY_PROFILE,
        ENGINEERING_REJECTED,
        WORK_BUDGET_EXCEEDED
    }

    /**
     * The run from the previous station must be between 0 and 256 inclusive; a value of 0 is
     * allowed.
     */
    record HorizontalProfileStation(int x, int z, int runFromPrevious) {
        HorizontalProfileStation {
            if (runFromPrevious < 0 || runFromPrevious > 256) {
                throw new IllegalArgumentException("INVALID_PROFILE_STATION_RUN");
            }
        }
    }

    private enum ProfileRouteShape {
        X_THEN_Z,
        Z_THEN_X,
        X_MIDLINE,
        Z_MIDLINE
    }

    private record ProfileRisk(
            int footprintHits,
            int abruptIntervals,
            long abruptExcess,
            int waterRuns,
            int waterSamples,
            int roleChanges,
            long totalVariation,
            long extraLength,
            int sequence) {
        private ProfileRisk {
            // Every count and total must be zero or more; any negative component makes
            // construction fail.
            if (footprintHits < 0
                    || abruptIntervals < 0
                    || abruptExcess < 0
                    || waterRuns < 0
                    || waterSamples < 0
                    || roleChanges < 0
                    || totalVariation < 0
                    || extraLength < 0
                    || sequence < 0) {
                throw new IllegalArgumentException("INVALID_PROFILE_RISK");
            }
        }
    }

    /**
     * Result of one engineering pass over a set of edges: either the accepted decisions, or a
     * failure naming the edge, plus reuse and cost counters.
     */
    record ProfiledEngineeringAttempt(
            Optional<Map<String, EngineeringDecision>> decisions,
            ProfiledEngineeringFailure failure,
            String edgeId,
            Optional<ProfiledEngineeringReuse> retryReuse,
            int reusedDecisions,
            long newTerrainQueries) {
        ProfiledEngineeringAttempt {
            // Map.copyOf gives an unmodifiable copy and throws NullPointerException on a null key
            // or value.
            Optional<Map<String, EngineeringDecision>> copiedDecisions =
                    Objects.requireNonNull(decisions, "decisions").map(Map::copyOf);
            Objects.requireNonNull(failure, "failure");
            String checkedEdgeId = Objects.requireNonNull(edgeId, "edgeId");
            Optional<ProfiledEngineeringReuse> checkedRetryReuse =
                    Objects.requireNonNull(retryReuse, "retryReuse");
            // The rules: decisions are present exactly when failure is NONE; an accepted attempt
            // has an empty edge id; a retry reuse needs one of the two retryable failures and a
            // non-empty edge id; and both counters must be zero or more.
            if (copiedDecisions.isPresent() != (failure == ProfiledEngineeringFailure.NONE)
                    || copiedDecisions.isPresent() && !checkedEdgeId.isEmpty()
                    || checkedRetryReuse.isPresent()
                    && ((failure != ProfiledEngineeringFailure.WORK_BUDGET_EXCEEDED
                            && failure != ProfiledEngineeringFailure.NO_SAFE_DRY_PROFILE)
                    || checkedEdgeId.isEmpty())
                    || reusedDecisions < 0
                    || newTerrainQueries < 0) {
                throw new IllegalArgumentException("INCONSISTENT_PROFILED_ENGINEERING_ATTEMPT");
            }
            // Stores the copy rather than the caller's map, so later changes to the caller's map
            // do not reach the record.
            decisions = copiedDecisions;
        }

        /**
         * Accepted result with zero reused decisions and zero new queries.
         */
        private static ProfiledEngineeringAttempt accepted(
                Map<String, EngineeringDecision> decisions) {
            return accepted(decisions, 0, 0);
        }

        private static ProfiledEngineeringAttempt accepted(
                Map<String, EngineeringDecision> decisions,
                int reusedDecisions,
                long newTerrainQueries) {
            return new ProfiledEngineeringAttempt(
                    Optional.of(decisions),
                    ProfiledEngineeringFailure.NONE,
                    "",
                    Optional.empty(),
                    reusedDecisions,
                    newTerrainQueries);
        }

        private static ProfiledEngineeringAttempt rejected(
                ProfiledEngineeringFailure failure,
                String edgeId) {
            return rejected(failure, edgeId, 0, 0);
        }

        private static ProfiledEngineeringAttempt rejected(
                ProfiledEngineeringFailure failure,
                String edgeId,
                int reusedDecisions,
                long newTerrainQueries) {
            // Rejects NONE here, which gives a clearer error than the constructor's general
            // consistency check.
            if (failure == ProfiledEngineeringFailure.NONE) {
                throw new IllegalArgumentException("REJECTION_REASON_REQUIRED");
            }
            return new ProfiledEngineeringAttempt(
                    Optional.empty(),
                    failure,
                    edgeId,
                    Optional.empty(),
                    reusedDecisions,
                    newTerrainQueries);
        }

        /**
         * edgeId must be non-empty, or the constructor rejects the retry reuse.
         */
        private static ProfiledEngineeringAttempt retryableBudget(
                String edgeId,
                ProfiledEngineeringReuse reuse,
                int reusedDecisions,
                long newTerrainQueries) {
            return new ProfiledEngineeringAttempt(
                    Optional.empty(),
                    ProfiledEngineeringFailure.WORK_BUDGET_EXCEEDED,
                    edgeId,
                    Optional.of(reuse),
                    reusedDecisions,
                    newTerrainQueries);
        }

        /**
         * Same rules as retryableBudget, but records that no safe dry profile was found.
         */
        private static ProfiledEngineeringAttempt retryableNoSafe(
                String edgeId,
                ProfiledEngineeringReuse reuse,
                int reusedDecisions,
                long newTerrainQueries) {
            return new ProfiledEngineeringAttempt(
                    Optional.empty(),
                    ProfiledEngineeringFailure.NO_SAFE_DRY_PROFILE,
                    edgeId,
                    Optional.of(reuse),
                    reusedDecisions,
                    newTerrainQueries);
        }
    }

    /**
     * Three states: absent (empty, NONE), matched (present, NONE) and rejected (empty, with one of
     * the two mismatch failures). A value present with any failure other than NONE is rejected.
     */
    record ProfiledReuseMatch<T>(Optional<T> value, ProfiledEngineeringFailure failure) {
        ProfiledReuseMatch {
            Optional<T> checkedValue = Objects.requireNonNull(value, "retained outcome");
            Objects.requireNonNull(failure, "reuse failure");
            if (failure != ProfiledEngineeringFailure.NONE
                    && failure != ProfiledEngineeringFailure.BINDING_MISMATCH
                    && failure != ProfiledEngineeringFailure.RETAINED_PROFILE_CONSTRAINT_UNPROVEN
                    || checkedValue.isPresent() && failure != ProfiledEngineeringFailure.NONE) {
                throw new IllegalArgumentException("INVALID_PROFILE_REUSE_MATCH");
            }
        }

        private static <T> ProfiledReuseMatch<T> absent() {
            return new ProfiledReuseMatch<>(Optional.empty(), ProfiledEngineeringFailure.NONE);
        }

        private static <T> ProfiledReuseMatch<T> matched(T outcome) {
            return new ProfiledReuseMatch<>(Optional.of(outcome), ProfiledEngineeringFailure.NONE);
        }

        private static <T> ProfiledReuseMatch<T> rejected(ProfiledEngineeringFailure failure) {
            return new ProfiledReuseMatch<>(Optional.empty(), failure);
        }
    }

    /**
     * Retained outcomes from an earlier attempt, bound to the world, generation, dimension,
     * footprints, selector policy, build range, search mode and city/terrain-plan pairing they
     * were computed under.
     */
    record ProfiledEngineeringReuse(
            long worldSeed,
            String worldIdentityRootSha256,
            String generationRootSha256,
            String dimension,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> footprints,
            String selectorPolicyRootSha256,
            int minimumBuildY,
            int maximumBuildYExclusive,
            Map<String, ReusableProfiledDecision> decisions,
            Map<String, ReusableProfiledFailure> failures,
            List<String> currentFailedEdgeIds,
            String failedEdgeId,
            long paidTerrainQueries,
            ProfileSearchMode searchMode,
            Map<String, String> cityByAnchorNodeId,
            String terrainPlanRootSha256) {
        ProfiledEngineeringReuse {
            // The three roots and failedEdgeId must pass CanonicalSha256.isSha256, the dimension
            // must not be blank, and the build range must hold at least one y value.
            if ((!CanonicalSha256.isSha256(worldIdentityRootSha256))
                    || !CanonicalSha256.isSha256(generationRootSha256)
                    || !CanonicalSha256.isSha256(selectorPolicyRootSha256)
                    || dimension == null
                    || dimension.isBlank()
                    || minimumBuildY >= maximumBuildYExclusive
                    || !CanonicalSha256.isSha256(failedEdgeId)
                    || paidTerrainQueries < 0L
                    || searchMode == null) {
                throw new IllegalArgumentException("INVALID_PROFILED_ENGINEERING_REUSE");
            }
            cityByAnchorNodeId = Map.copyOf(Objects.requireNonNull(
                    cityByAnchorNodeId, "cityByAnchorNodeId"));
            // With no city anchors, the terrain plan root must be exactly ""; with anchors, it
            // must be a SHA-256 root.
            if (cityByAnchorNodeId.isEmpty() ? !"".equals(terrainPlanRootSha256)
                    : !CanonicalSha256.isSha256(terrainPlanRootSha256)) {
                throw new IllegalArgumentException("INVALID_PAIR_QUERY_RECEIPT_BINDING");
            }
            footprints = List.copyOf(Objects.requireNonNull(footprints, "footprints"));
            // The TreeMap throws on null keys. Map.copyOf then fixes the contents, but its
            // iteration order is unspecified, so acceptedEdgeIds sorts explicitly.
            decisions = Map.copyOf(new TreeMap<>(Objects.requireNonNull(decisions, "decisions")));
            failures = Map.copyOf(new TreeMap<>(Objects.requireNonNull(failures, "failures")));
            currentFailedEdgeIds = List.copyOf(Objects.requireNonNull(
                    currentFailedEdgeIds, "currentFailedEdgeIds"));
            Set<String> decisionIds = decisions.keySet();
            Set<String> failureIds = failures.keySet();
            // Edge-set rules: failedEdgeId is never an accepted decision; every entry is keyed by
            // its own edge id; no id is both a decision and a failure; if there are any failures,
            // failedEdgeId is one of them; and currentFailedEdgeIds holds no duplicates and names
            // only retained failures.
            if (decisions.containsKey(failedEdgeId)
                    || decisions.entrySet().stream()
                            .anyMatch(entry -> !entry.getKey().equals(entry.getValue().edge().id()))
                    || failures.entrySet().stream().anyMatch(entry ->
                            !entry.getKey().equals(entry.getValue().edge().id())
                                    || decisionIds.contains(entry.getKey()))
                    || !failures.isEmpty() && !failures.containsKey(failedEdgeId)
                    || new HashSet<>(currentFailedEdgeIds).size() != currentFailedEdgeIds.size()
                    || currentFailedEdgeIds.stream().anyMatch(id -> !failureIds.contains(id))) {
                throw new IllegalArgumentException("INVALID_PROFILED_REUSE_EDGE_SET");
            }
        }

        /**
         * Copies the world seed, roots and dimension from the binding.
         */
        ProfiledEngineeringReuse(
                CorridorGenerationBinding binding,
                List<CurrentChunkStructureTargetRegistry.KnownFootprint> footprints,
                String selectorPolicyRootSha256,
                int minimumBuildY,
                int maximumBuildYExclusive,
                Map<String, ReusableProfiledDecision> decisions,
                Map<String, ReusableProfiledFailure> failures,
                List<String> currentFailedEdgeIds,
                String failedEdgeId,
                long paidTerrainQueries,
                ProfileSearchMode searchMode,
                Map<String, String> cityByAnchorNodeId,
                String terrainPlanRootSha256) {
            this(
                    binding.worldSeed(),
                    binding.worldIdentityRootSha256(),
                    binding.generationRootSha256(),
                    binding.dimension(),
                    footprints,
                    selectorPolicyRootSha256,
                    minimumBuildY,
                    maximumBuildYExclusive,
                    decisions,
                    failures,
                    currentFailedEdgeIds,
                    failedEdgeId,
                    paidTerrainQueries,
                    searchMode,
                    cityByAnchorNodeId,
                    terrainPlanRootSha256);
        }

        /**
         * Fills in an empty city map with "", the one pairing the canonical constructor accepts
         * when there are no anchors.
         */
        ProfiledEngineeringReuse(
                CorridorGenerationBinding binding,
                List<CurrentChunkStructureTargetRegistry.KnownFootprint> footprints,
                String selectorPolicyRootSha256,
                int minimumBuildY,
                int maximumBuildYExclusive,
                Map<String, ReusableProfiledDecision> decisions,
                Map<String, ReusableProfiledFailure> failures,
                List<String> currentFailedEdgeIds,
                String failedEdgeId,
                long paidTerrainQueries,
                ProfileSearchMode searchMode) {
            this(
                    binding,
                    footprints,
                    selectorPolicyRootSha256,
                    minimumBuildY,
                    maximumBuildYExclusive,
                    decisions,
                    failures,
                    currentFailedEdgeIds,
                    failedEdgeId,
                    paidTerrainQueries,
                    searchMode,
                    Map.of(),
                    "");
        }

        /**
         * Defaults the search mode to COMPOSITE.
         */
        ProfiledEngineeringReuse(
                CorridorGenerationBinding binding,
                List<CurrentChunkStructureTargetRegistry.KnownFootprint> footprints,
                String selectorPolicyRootSha256,
                int minimumBuildY,
                int maximumBuildYExclusive,
                Map<String, ReusableProfiledDecision> decisions,
                Map<String, ReusableProfiledFailure> failures,
                List<String> currentFailedEdgeIds,
                String failedEdgeId,
                long paidTerrainQueries) {
            this(
                    binding,
                    footprints,
                    selectorPolicyRootSha256,
                    minimumBuildY,
                    maximumBuildYExclusive,
                    decisions,
                    failures,
                    currentFailedEdgeIds,
                    failedEdgeId,
                    paidTerrainQueries,
                    ProfileSearchMode.COMPOSITE);
        }

        /**
         * Derives currentFailedEdgeIds from the failures: empty when there are none, otherwise
         * just failedEdgeId. This satisfies the rule that the failures must contain failedEdgeId.
         */
        ProfiledEngineeringReuse(
                CorridorGenerationBinding binding,
                List<CurrentChunkStructureTargetRegistry.KnownFootprint> footprints,
                String selectorPolicyRootSha256,
                int minimumBuildY,
                int maximumBuildYExclusive,
                Map<String, ReusableProfiledDecision> decisions,
                Map<String, ReusableProfiledFailure> failures,
                String failedEdgeId,
                long paidTerrainQueries) {
            this(
                    binding,
                    footprints,
                    selectorPolicyRootSha256,
                    minimumBuildY,
                    maximumBuildYExclusive,
                    decisions,
                    failures,
                    failures.isEmpty() ? List.of() : List.of(failedEdgeId),
                    failedEdgeId,
                    paidTerrainQueries,
                    ProfileSearchMode.COMPOSITE);
        }

        /**
         * Builds a reuse that has accepted decisions only, with no retained failures.
         */
        ProfiledEngineeringReuse(
                CorridorGenerationBinding binding,
                List<CurrentChunkStructureTargetRegistry.KnownFootprint> footprints,
                String selectorPolicyRootSha256,
                int minimumBuildY,
                int maximumBuildYExclusive,
                Map<String, ReusableProfiledDecision> decisions,
                String failedEdgeId,
                long paidTerrainQueries) {
            this(
                    binding,
                    footprints,
                    selectorPolicyRootSha256,
                    minimumBuildY,
                    maximumBuildYExclusive,
                    decisions,
                    Map.of(),
                    List.of(),
                    failedEdgeId,
                    paidTerrainQueries,
                    ProfileSearchMode.COMPOSITE);
        }

        List<String> failedEdgeIds() {
            return currentFailedEdgeIds;
        }

        /**
         * Sorted because the copied decision map has no defined iteration order.
         */
        List<String> acceptedEdgeIds() {
            return decisions.keySet().stream().sorted().toList();
        }

        /**
         * Every field must be equal. The footprint lists are compared in order, so the same
         * footprints in a different order do not match.
         */
        boolean matchesAttempt(
                CorridorGenerationBinding binding,
                List<CurrentChunkStructureTargetRegistry.KnownFootprint> expectedFootprints,
                String expectedSelectorRoot,
                int expectedMinimumBuildY,
                int expectedMaximumBuildYExclusive,
                ProfileSearchMode expectedSearchMode,
                Map<String, String> expectedCityByAnchorNodeId,
                String expectedTerrainPlanRoot) {
            return worldSeed == binding.worldSeed()
                    && worldIdentityRootSha256.equals(binding.worldIdentityRootSha256())
                    && generationRootSha256.equals(binding.generationRootSha256())
                    && dimension.equals(binding.dimension())
                    && footprints.equals(expectedFootprints)
                    && selectorPolicyRootSha256.equals(expectedSelectorRoot)
                    && minimumBuildY == expectedMinimumBuildY
                    && maximumBuildYExclusive == expectedMaximumBuildYExclusive
                    && searchMode == expectedSearchMode
                    && cityByAnchorNodeId.equals(expectedCityByAnchorNodeId)
                    && terrainPlanRootSha256.equals(expectedTerrainPlanRoot);
        }

        /**
         * Returns absent if there is no decision for the edge. If the edge, nodes or endpoint step
         * directions differ, returns a binding mismatch. If the constraint is fully equal, returns
         * the retained decision as it is. Otherwise the retained profile must satisfy the new
         * constraint, and the decision is then rebuilt under the new constraint while keeping its
         * decision, query count and provider-call count.
         */
        ProfiledReuseMatch<ReusableProfiledDecision> match(
                RoadEdge edge,
                RoadNode firstNode,
                RoadNode secondNode,
                EndpointTangentConstraint constraint) {
            ReusableProfiledDecision decision = decisions.get(edge.id());
            if (decision == null) {
                return ProfiledReuseMatch.absent();
            }
            if (!decision.edge().equals(edge)
                    || !decision.firstNode().equals(firstNode)
                    || !decision.secondNode().equals(secondNode)
                    || !sameEndpointDirections(decision.endpointTangent(), constraint)) {
                return ProfiledReuseMatch.rejected(ProfiledEngineeringFailure.BINDING_MISMATCH);
            }
            if (decision.endpointTangent().equals(constraint)) {
                return ProfiledReuseMatch.matched(decision);
            }
            if (!retainedProfileSatisfiesEndpointConstraints(decision, constraint)) {
                return ProfiledReuseMatch.rejected(
                        ProfiledEngineeringFailure.RETAINED_PROFILE_CONSTRAINT_UNPROVEN);
            }
            return ProfiledReuseMatch.matched(new ReusableProfiledDecision(
                    decision.edge(),
                    decision.firstNode(),
                    decision.secondNode(),
                    constraint,
                    decision.decision(),
                    decision.terrainQueries(),
                    decision.providerCalls()));
        }

        /**
         * Stricter than match: a retained failure is reused only when the whole endpoint
         * constraint is equal. When only the step directions agree, the result is
         * RETAINED_PROFILE_CONSTRAINT_UNPROVEN.
         */
        ProfiledReuseMatch<ReusableProfiledFailure> matchFailure(
                RoadEdge edge,
                RoadNode firstNode,
                RoadNode secondNode,
                EndpointTangentConstraint constraint) {
            ReusableProfiledFailure failure = failures.get(edge.id());
            if (failure == null) {
                return ProfiledReuseMatch.absent();
            }
            if (!failure.edge().equals(edge)
                    || !failure.firstNode().equals(firstNode)
                    || !failure.secondNode().equals(secondNode)
                    || !sameEndpointDirections(failure.endpointTangent(), constraint)) {
                return ProfiledReuseMatch.rejected(ProfiledEngineeringFailure.BINDING_MISMATCH);
            }
            if (!failure.endpointTangent().equals(constraint)) {
                return ProfiledReuseMatch.rejected(
                        ProfiledEngineeringFailure.RETAINED_PROFILE_CONSTRAINT_UNPROVEN);
            }
            return ProfiledReuseMatch.matched(failure);
        }

        /**
         * Compares only the four start and end step components and no other part of the
         * constraint.
         */
        private static boolean sameEndpointDirections(
                EndpointTangentConstraint first,
                EndpointTangentConstraint second) {
            return first.startStepX() == second.startStepX()
                    && first.startStepZ() == second.startStepZ()
                    && first.endStepX() == second.endStepX()
                    && first.endStepZ() == second.endStepZ();
        }
    }

    /**
     * Parallel arrays indexed by station. The record holds the arrays themselves, so its equality
     * and hash code compare array identity, and any writes to an array are visible to every
     * holder.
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
         * True for every kind except SURFACE.
         */
        private boolean engineered() {
            return this != SURFACE;
        }
    }

}

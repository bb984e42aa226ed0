/*
 * Holds the coarse layout search's result records and the bookkeeping that keeps the search within
 * its budgets. HorizontalHubKey puts common-hub inputs in a fixed order, so equal pad and anchor
 * sets give equal keys whatever order the beam produced them in. TerminalFinalization finalizes
 * each complete coarse state at most once and memoizes the outcome. precheck may run first, then
 * admit runs once per selected state, and receipts returns the results in the caller's selection
 * order. MutableWork is the shared ledger that every step charges. Its budget checks throw a
 * COARSE_WORK_LIMIT rejection, while a RejectedLayout only drops one state and is counted by
 * reason.
 */
package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.materialization.TerracedFootprintReadEnvelope;
import com.ixnovik.cities.city.terrace.model.TerracedCatalogDemandReceipt;
import com.ixnovik.cities.city.terrace.model.TerracedCityPlanningBasis;
import com.ixnovik.cities.city.terrace.model.TerracedCityRequirementSet;
import com.ixnovik.cities.city.terrain.TerrainOptimizationPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;

public final class TerracedCoarseLayoutSolver {

    private enum OriginDomain {INTERNAL, BOUND_EXTERNAL, UNBOUND_EXTERNAL}

    /** Common-hub pads sorted independently of beam state iteration order. */
    private record HorizontalHubKey(CoarseSurfaceSurveyor.Bounds surveyBounds, List<BlockRect> occupiedPads,
                                    List<HorizontalHubAnchor> internalAnchors) {
        /**
         * Sorts both lists so that record equality of the key does not depend on input order. For
         * example, pads [B, A] and [A, B] give the same key. A null pad, anchor list or bounds
         * fails fast instead of producing a partial key.
         */
        private static HorizontalHubKey of(CoarseSurfaceSurveyor.Bounds bounds, List<BlockRect> occupied,
                                           List<RoadAccessAnchor> anchors) {
            Objects.requireNonNull(occupied, "common-hub occupied pads");
            Objects.requireNonNull(anchors, "common-hub internal anchors");
            List<BlockRect> orderedPads = occupied
                    .stream()
                    .map(pad -> Objects.requireNonNull(pad, "common-hub occupied pad"))
                    .sorted()
                    .toList();
            // Anchors are converted to HorizontalHubAnchor before sorting, so the order comes from
            // the converted value's natural order.
            List<HorizontalHubAnchor> orderedAnchors = anchors
                    .stream()
                    .map(HorizontalHubAnchor::of)
                    .sorted()
                    .toList();
            return new HorizontalHubKey(Objects.requireNonNull(bounds, "common-hub survey bounds"), orderedPads,
                    orderedAnchors);
        }
    }

    /** One public-space pad with its surface height and access block. */
    public record PublicSpacePad(String id, String minimumId, TerracedCityRequirementSet.PublicSpaceKind kind,
                                 BlockRect bounds, int surfaceY, int accessX, int accessZ) {
        /** Requires a kind and bounds, and an access block inside the pad. */
        public PublicSpacePad {
            // Access must lie in the half-open pad rectangle: min inclusive, max exclusive. For
            // bounds minX=10 and maxXExclusive=14, accessX may be 10 to 13, and 14 is rejected.
            Objects.requireNonNull(kind, "public-space kind");
            Objects.requireNonNull(bounds, "public-space bounds");
            require(accessX >= bounds.minX() && accessX < bounds.maxXExclusive()
                            && accessZ >= bounds.minZ() && accessZ < bounds.maxZExclusive(),
                    "Public-space access escapes its pad");
        }
    }

    /** Building-eligible chunks inside one exact city-zone pool. */
    public record ZoneCluster(String zonePoolId, List<TerracedCityRequirementSet.ChunkCell> chunks) {
        /** Copies a non-empty canonical chunk set for one exact city-zone pool. */
        public ZoneCluster(String zonePoolId, List<TerracedCityRequirementSet.ChunkCell> chunks) {
            // The ID must carry the b7_cities: prefix, and the null check happens before
            // startsWith, so a null ID is rejected by this same check rather than by a
            // NullPointerException.
            require(zonePoolId != null && zonePoolId.startsWith("b7_cities:"), "Zone cluster has an invalid ID");
            // Passing the chunks through a TreeSet sorts them and collapses duplicates before the
            // immutable copy. Two lists with the same cells in any order therefore yield equal
            // clusters, and the emptiness check runs on the deduplicated set.
            var sorted = List.copyOf(new TreeSet<>(Objects.requireNonNull(chunks, "zone chunks")));
            require(!sorted.isEmpty(), "Zone cluster has no building chunks");
            this.zonePoolId = zonePoolId;
            this.chunks = sorted;
        }
    }

    /** Primary trader demand for one site inside or outside the city polygon. */
    public record TraderSite(String siteId, String buildingPadId, boolean insideCity,
                             int distanceFromCityBorderBlocks, int accessX, int accessZ) {
        /** Enforces that distance zero is equivalent to city inclusion. */
        public TraderSite {
            // Ties the flag to the distance in both directions. An inside site must report 0. An
            // outside site must report at least 1, so outside with 0, or inside with 3, is
            // rejected.
            require(insideCity ? distanceFromCityBorderBlocks == 0 : distanceFromCityBorderBlocks >= 1,
                    "Trader distance and city classification differ");
        }
    }

    /** Work counters of one coarse-layout search. */
    public record WorkCounters(long originsEnumerated, long terrainEvaluations, long terrainCellVisits,
                               long publicCityExitRefinementProbes, long overlapChecks, long beamStatesGenerated,
                               long beamStatesPruned, long preliminaryNetworkBuilds,
                               long preliminaryNetworkCacheHits) {
        /** Validates non-negative work counters. */
        public WorkCounters {
            // Checks every counter together. MutableWork.snapshot builds this record, so a
            // negative value would only come from a constructor call made elsewhere.
            require(originsEnumerated >= 0 && terrainEvaluations >= 0 && terrainCellVisits >= 0
                            && publicCityExitRefinementProbes >= 0 && overlapChecks >= 0 && beamStatesGenerated >= 0
                            && beamStatesPruned >= 0 && preliminaryNetworkBuilds >= 0
                            && preliminaryNetworkCacheHits >= 0,
                    "Coarse work counters cannot be negative");
        }
    }

    /** City mask, work mask and corridors derived for one coarse state. */
    private record PreliminaryNetwork(NavigableSet<TerracedCityRequirementSet.ChunkCell> cityMask,
                                      NavigableSet<TerracedCityRequirementSet.ChunkCell> workMask,
                                      List<CorridorHint> corridors) {
    }

    /**
     * Holds one finalized candidate before ranking. TerminalFinalization keeps these per state
     * until receipts() returns them in the order of the selected states.
     */
    private record UnrankedReceipt(String candidateId, long tieBreaker, List<BuildingPad> buildingPads,
                                   List<PublicSpacePad> publicSpaces, List<ZoneCluster> zoneClusters,
                                   List<TerracedCityRequirementSet.ChunkCell> cityMask,
                                   List<TerracedCityRequirementSet.ChunkCell> workMask,
                                   List<CorridorHint> corridorHints,
                                   Optional<PublicCityExitHint> publicCityExitHint, TraderSite primaryTrader,
                                   List<ExactTerrainDerivationIntent.CandidateZone> exactCandidateZones, Score score,
                                   WorkCounters workCounters) {
    }

    /**
     * Caches at most maximumNetworks preliminary networks, keyed by object identity of the state.
     * Two equal but distinct states therefore occupy separate entries.
     */
    private static final class CheckedExternalBases {
        private final TerminalFinalization terminal;
        private final int maximumNetworks;
        private final Map<State, PreliminaryNetwork> networks = new IdentityHashMap<>();

        private CheckedExternalBases(TerminalFinalization terminal, int maximumNetworks) {
            this.terminal = Objects.requireNonNull(terminal, "external base terminal finalization");
            require(maximumNetworks > 0, "External checked-base limit must be positive");
            this.maximumNetworks = maximumNetworks;
        }

        private boolean full() {
            return networks.size() >= maximumNetworks;
        }

        private void remember(State state, PreliminaryNetwork network) {
            // Callers are expected to test full() first. Inserting past the limit, or recording
            // the same state object twice, fails instead of overwriting an entry.
            require(!full(), "Checked network cache exceeds beam width");
            require(networks.put(Objects.requireNonNull(state, "checked external base"),
                            Objects.requireNonNull(network, "checked external network")) == null,
                    "External base network was checked more than once");
        }
    }

    /**
     * Derives finalization-owned data once per checked state and retains completed
     * receipts only for the bounded selection beam.
     */
    private static final class TerminalFinalization {
        private final TerracedCityPlanningBasis basis;
        private final TerracedCatalogDemandReceipt catalog;
        private final CoarseSurfaceSurveyor.Result survey;
        private final Optional<TerracedFootprintReadEnvelope> coreReadFootprint;
        private final MutableWork work;
        private final OpenRoadChecks openRoads;
        /**
         * Identity-keyed so that only the exact state objects passed to admit are found again by
         * receipts(selectedStates).
         */
        private final Map<State, UnrankedReceipt> receipts = new IdentityHashMap<>();
        /**
         * Equality-keyed, unlike receipts. The digest stored with each entry is compared again on
         * lookup, so an equal state whose digest differs is refused rather than given a stale
         * outcome.
         */
        private final Map<State, PrecheckedFinalization> prechecked = new HashMap<>();
        private int precheckedSuccesses;
        private int precheckedFailures;

        private TerminalFinalization(TerracedCityPlanningBasis basis, TerracedCatalogDemandReceipt catalog,
                                     CoarseSurfaceSurveyor.Result survey,
                                     Optional<TerracedFootprintReadEnvelope> coreReadFootprint, MutableWork work,
                                     OpenRoadChecks openRoads) {
            this.basis = Objects.requireNonNull(basis, "terminal planning basis");
            this.catalog = Objects.requireNonNull(catalog, "terminal catalog demand");
            this.survey = Objects.requireNonNull(survey, "terminal coarse survey");
            this.coreReadFootprint = Objects.requireNonNull(coreReadFootprint, "terminal core read footprint");
            this.work = Objects.requireNonNull(work, "terminal work ledger");
            this.openRoads = Objects.requireNonNull(openRoads, "terminal open-road checks");
        }

        /**
         * Finalizes a state ahead of beam selection and remembers either the receipt or the
         * rejection reason. A repeat call returns the stored verdict and counts a network cache
         * hit instead of rebuilding.
         */
        private boolean precheck(State state) {
            Objects.requireNonNull(state, "external complete coarse state");
            String digest = stateDigest(state);
            PrecheckedFinalization checked = prechecked.get(state);
            if (checked != null) {
                require(checked.stateDigest().equals(digest),
                        "External finalization memo has a different state digest");
                work.reusePreliminaryNetwork();
                return checked.accepted();
            }
            try {
                // The network is built here explicitly and passed to finalization; admit's path
                // instead calls finalizeState without a network.
                PreliminaryNetwork network = preliminaryNetwork(basis, survey, state.placements(), openRoads);
                UnrankedReceipt receipt = finalizeState(basis, catalog, survey, coreReadFootprint, state, work, network,
                        openRoads);
                // Successes are capped at beamWidth and failures at maxEvaluations, which bounds
                // the memo's size. Going past either cap fails the whole search instead of
                // evicting entries.
                require(precheckedSuccesses < basis.terrainOptimizationPolicy().limits().beamWidth(),
                        "External successful finalization memo exceeds beam width");
                prechecked.put(state, PrecheckedFinalization.accepted(digest, receipt));
                precheckedSuccesses = Math.incrementExact(precheckedSuccesses);
                return true;
            } catch (RejectedLayout rejected) {
                require(precheckedFailures < basis.terrainOptimizationPolicy().limits().maxEvaluations(),
                        "External rejected network memo exceeds evaluation budget");
                // The rejection is stored as well as counted, so a later admit of the same state
                // returns false without finalizing again.
                prechecked.put(state, PrecheckedFinalization.rejected(digest, rejected.reason));
                precheckedFailures = Math.incrementExact(precheckedFailures);
                work.reject(rejected.reason);
                return false;
            }
        }

        /**
         * Finalizes a state chosen for the selection beam and stores its receipt. A stored
         * rejection returns false immediately. A stored success reuses the receipt and counts a
         * cache hit. With no memo entry, the state is finalized now, and a RejectedLayout is
         * counted and yields false.
         */
        private boolean admit(State state, int beamWidth) {
            Objects.requireNonNull(state, "terminal coarse state");
            // Each state object may be admitted only once, because receipts() expects exactly one
            // receipt per selected state.
            require(!receipts.containsKey(state), "Terminal coarse state was finalized more than once");
            String digest = stateDigest(state);
            PrecheckedFinalization checked = prechecked.get(state);
            if (checked != null) {
                require(checked.stateDigest().equals(digest),
                        "External finalization memo has a different state digest");
                if (!checked.accepted()) {
                    work.reusePreliminaryNetwork();
                    return false;
                }
            }
            try {
                UnrankedReceipt receipt = checked == null ? null : checked.receipt();
                if (receipt == null) {
                    receipt = finalizeState(basis, catalog, survey, coreReadFootprint, state, work, openRoads);
                } else {
                    work.reusePreliminaryNetwork();
                }
                // The check runs after finalization but before insertion, so a rejected state
                // never uses a slot. The cache therefore holds at most beamWidth receipts.
                require(receipts.size() < beamWidth, "Terminal receipt cache exceeds beam width");
                receipts.put(state, receipt);
                return true;
            } catch (RejectedLayout rejected) {
                work.reject(rejected.reason);
                return false;
            }
        }

        /**
         * Both sizes must match and every selected state must have a receipt. Only states that
         * admit accepted may be passed here, and all of them must be. The result follows
         * selectedStates' order, not the map's order.
         */
        private List<UnrankedReceipt> receipts(List<State> selectedStates) {
            require(selectedStates.size() == receipts.size(), "Terminal receipt cache differs from selected coarse states");
            ArrayList<UnrankedReceipt> ordered = new ArrayList<>(selectedStates.size());
            for (State state : selectedStates) {
                UnrankedReceipt receipt = receipts.get(state);
                require(receipt != null, "Selected coarse state has no terminal finalization receipt");
                ordered.add(receipt);
            }
            return List.copyOf(ordered);
        }

        private record PrecheckedFinalization(String stateDigest, UnrankedReceipt receipt,
                                              RejectionReason rejection) {
            private PrecheckedFinalization {
                Objects.requireNonNull(stateDigest, "prechecked state digest");
                // Exactly one of receipt and rejection is set. accepted() relies on this to tell
                // the two outcomes apart from the receipt alone.
                require((receipt == null) != (rejection == null),
                        "External finalization memo must contain exactly one outcome");
            }

            private static PrecheckedFinalization accepted(String stateDigest, UnrankedReceipt receipt) {
                return new PrecheckedFinalization(stateDigest, Objects.requireNonNull(receipt, "prechecked receipt"),
                        null);
            }

            private static PrecheckedFinalization rejected(String stateDigest, RejectionReason rejection) {
                return new PrecheckedFinalization(stateDigest, null, Objects.requireNonNull(rejection,
                        "prechecked rejection"));
            }

            private boolean accepted() {
                return receipt != null;
            }
        }
    }

    /**
     * Mutable counters for one search. Each charge method increments its counter and then compares
     * it to a limit derived from the policy. The first charge over the limit throws, so the
     * counter can end one above its bound.
     */
    static final class MutableWork {
        private final TerrainOptimizationPolicy.Limits limits;
        private long originsEnumerated;
        private long terrainEvaluations;
        private long terrainCellVisits;
        private long publicCityExitRefinementProbes;
        private long overlapChecks;
        private long beamStatesGenerated;
        private long beamStatesPruned;
        private long preliminaryNetworkBuilds;
        private long preliminaryNetworkCacheHits;
        /**
         * Least-recently-used list of spatial indexes, each keyed by the identity of the
         * accepted-pad list it was built from.
         */
        private final ArrayList<RectangleIndexEntry> rectangleIndexes = new ArrayList<>();
        private final EnumMap<RejectionReason, Long> rejectionCounts = new EnumMap<>(RejectionReason.class);
        private final ArrayList<String> beamExhaustions = new ArrayList<>();
        private final ArrayList<String> candidatePreparationFailures = new ArrayList<>();
        private final TreeMap<String, Long> publicExitFailures = new TreeMap<>();
        private final TreeMap<String, Long> hubFailures = new TreeMap<>();
        private String firstHubFailureWitness;

        MutableWork(TerrainOptimizationPolicy.Limits limits) {
            this.limits = limits;
        }

        private void enumerateOrigin() {
            originsEnumerated++;
            // The bound is maxPads × maxColumns × 4 × (beamWidth + 2), computed in long with exact
            // arithmetic. For example, 8 pads, 16 columns and beamWidth 4 give 8×16×4×6 = 3072
            // origins.
            long originBound = Math.multiplyExact(Math.multiplyExact(Math.multiplyExact(
                    (long) limits.maxPads(), limits.maxColumns()), 4),
                    Math.addExact(limits.beamWidth(), 2L));
            requireWorkBudget(originsEnumerated <= originBound, "Coarse origin-enumeration budget exceeded");
        }

        private void visit() {
            terrainCellVisits++;
            requireWorkBudget(terrainCellVisits <= limits.maxCellVisits(), "Coarse terrain cell-visit budget exceeded");
        }

        private void evaluate() {
            terrainEvaluations++;
            requireWorkBudget(terrainEvaluations <= limits.maxEvaluations(),
                    "Coarse terrain evaluation budget exceeded");
        }

        // Bounded by a fixed base plus the cell-visit budget.
        private void probePublicCityExitRefinement() {
            publicCityExitRefinementProbes = Math.incrementExact(publicCityExitRefinementProbes);
            // For example, with maxCellVisits = 50000 the search may make 66384 refinement probes
            // before failing.
            long limit = Math.addExact(16384L, limits.maxCellVisits());
            requireWorkBudget(publicCityExitRefinementProbes <= limit,
                    "Public city-exit refinement-probe budget exceeded");
        }

        private void overlapCheck() {
            overlapChecks++;
            // The limit is maxEvaluations × maxPads × beamWidth. For example, 1000 × 8 × 4 allows
            // 32000 pairwise overlap comparisons.
            long limit = Math.multiplyExact(Math.multiplyExact((long) limits.maxEvaluations(),
                    limits.maxPads()), limits.beamWidth());
            requireWorkBudget(overlapChecks <= limit, "Coarse overlap-comparison budget exceeded");
        }

        /**
         * Reuses a spatial index when the same list object was indexed before, matched with ==
         * rather than equals. A hit moves the entry to the end of the list, marking it most
         * recently used. A miss builds a new index and evicts the oldest entry once the list holds
         * max(2, beamWidth) entries. For example, beamWidth 1 still keeps two indexes.
         */
        private boolean intersectsAny(BlockRect candidate, List<BlockRect> accepted) {
            BlockRectSpatialIndex index = null;
            for (int i = 0; i < rectangleIndexes.size(); i++) {
                RectangleIndexEntry entry = rectangleIndexes.get(i);
                if (entry.source() == accepted) {
                    index = entry.index();
                    rectangleIndexes.remove(i);
                    rectangleIndexes.add(entry);
                    break;
                }
            }
            if (index == null) {
                index = new BlockRectSpatialIndex(accepted, limits.maxColumns());
                if (rectangleIndexes.size() >= Math.max(2, limits.beamWidth())) {
                    rectangleIndexes.removeFirst();
                }
                rectangleIndexes.add(new RectangleIndexEntry(accepted, index));
            }
            // The ledger is passed in, so the index can charge its own comparisons against this
            // search's budgets.
            return index.intersectsAny(candidate, this);
        }

        private void stateGenerated() {
            beamStatesGenerated++;
            // The limit is maxEvaluations × beamWidth generated states, for example 1000 × 4 =
            // 4000.
            long limit = Math.multiplyExact((long) limits.maxEvaluations(), limits.beamWidth());
            requireWorkBudget(beamStatesGenerated <= limit, "Coarse beam-state budget exceeded");
        }

        private void statesPruned(long count) {
            beamStatesPruned = Math.addExact(beamStatesPruned, count);
            // A consistency check rather than a budget, so exceeding it fails through require and
            // not as a work-limit rejection.
            require(beamStatesPruned <= beamStatesGenerated, "Coarse pruned-state counter exceeds generated states");
        }

        void buildPreliminaryNetwork() {
            preliminaryNetworkBuilds = Math.incrementExact(preliminaryNetworkBuilds);
            requireWorkBudget(preliminaryNetworkBuilds <= limits.maxEvaluations(),
                    "Coarse preliminary-network build budget exceeded");
        }

        private void reusePreliminaryNetwork() {
            preliminaryNetworkCacheHits = Math.incrementExact(preliminaryNetworkCacheHits);
            // This uses the same maxEvaluations × beamWidth ceiling as generated states, since
            // each memo lookup in precheck or admit charges one hit.
            long maximumUses = Math.multiplyExact((long) limits.maxEvaluations(), limits.beamWidth());
            requireWorkBudget(preliminaryNetworkCacheHits <= maximumUses,
                    "Coarse preliminary-network cache-hit budget exceeded");
        }

        private void reject(RejectionReason reason) {
            // Adds with overflow checking; a reason seen for the first time starts at 1.
            rejectionCounts.merge(reason, 1L, Math::addExact);
        }

        private void recordPublicExitFailure(String reason) {
            publicExitFailures.merge(Objects.requireNonNull(reason, "public-exit failure reason"), 1L, Math::addExact);
        }

        private void recordHubFailure(String reason, HorizontalHubKey key) {
            String normalized = Objects.requireNonNull(reason, "common-hub failure reason");
            // Keeps at most 32 distinct reasons. Once the map holds 32, new reasons are counted
            // under OTHER, while reasons already present keep counting under their own name.
            if (hubFailures.containsKey(normalized) || hubFailures.size() < 32) {
                hubFailures.merge(normalized, 1L, Math::addExact);
            } else {
                hubFailures.merge("OTHER", 1L, Math::addExact);
            }
            // Only the first failing hub's pads and anchors are kept as a witness, so the
            // diagnostic stays short however many hubs fail.
            if (firstHubFailureWitness == null) {
                HorizontalHubKey witnessKey = Objects.requireNonNull(key, "common-hub failure key");
                firstHubFailureWitness = "pads=" + witnessKey.occupiedPads()
                        + ",anchors=" + witnessKey.internalAnchors();
            }
        }

        /**
         * Concatenates the collected failure summaries. If no hub failed, the witness field prints
         * as null.
         */
        private String failureDiagnostics() {
            return "candidate_preparation=" + candidatePreparationFailures
                    + ",public_exit=" + publicExitFailures
                    + ",hub=" + hubFailures
                    + ",first_hub_witness=" + firstHubFailureWitness;
        }

        /**
         * A copy taken before a step, so that the record methods can later subtract it to find the
         * rejections that step added.
         */
        private EnumMap<RejectionReason, Long> rejectionSnapshot() {
            return new EnumMap<>(rejectionCounts);
        }

        private void recordCandidatePreparationFailure(Task task, OriginDomain domain, boolean cached,
                                                       EnumMap<RejectionReason, Long> before) {
            // Only reasons whose count grew are listed. For example, before {A=2} and now {A=5,
            // B=1} give the delta {A=3, B=1}.
            TreeMap<RejectionReason, Long> delta = new TreeMap<>();
            for (Map.Entry<RejectionReason, Long> entry : rejectionCounts.entrySet()) {
                long previous = before.getOrDefault(entry.getKey(), 0L);
                if (entry.getValue() > previous) delta.put(entry.getKey(), entry.getValue() - previous);
            }
            candidatePreparationFailures.add("task=" + task.id()
                    + ",kind=" + task.kind()
                    + ",domain=" + domain
                    + ",lane=" + task.originLane() + "/" + task.originLaneCount()
                    + ",reused=" + cached
                    + ",rejections=" + delta);
        }

        private void recordBeamExhaustion(Task task, int depth, int totalDepth, int inputStates,
                                          List<Placement> expanded, int evaluatedBeforeBudgetStop,
                                          EnumMap<RejectionReason, Long> before) {
            TreeMap<RejectionReason, Long> delta = new TreeMap<>();
            for (Map.Entry<RejectionReason, Long> entry : rejectionCounts.entrySet()) {
                long previous = before.getOrDefault(entry.getKey(), 0L);
                if (entry.getValue() > previous) delta.put(entry.getKey(), entry.getValue() - previous);
            }
            // Counts distinct bounds among the expanded placements, so placements that share the
            // same rectangle count once.
            long distinctCandidates = expanded.stream().map(Placement::bounds).distinct().count();
            beamExhaustions.add("task=" + task.id()
                    + ",index=" + depth + "/" + totalDepth
                    + ",lane=" + task.originLane() + "/" + task.originLaneCount()
                    + ",entering=" + inputStates
                    + ",candidates=" + expanded.size()
                    + ",distinct_bounds=" + distinctCandidates
                    + ",expanded_before_prune=" + evaluatedBeforeBudgetStop
                    + ",rejections=" + delta);
        }

        private List<String> beamExhaustions() {
            return List.copyOf(beamExhaustions);
        }

        WorkCounters snapshot() {
            return new WorkCounters(originsEnumerated, terrainEvaluations, terrainCellVisits,
                    publicCityExitRefinementProbes, overlapChecks, beamStatesGenerated, beamStatesPruned,
                    preliminaryNetworkBuilds, preliminaryNetworkCacheHits);
        }

        /**
         * Copies the counts into a TreeMap, which orders the enum keys by declaration order, and
         * returns a read-only view of that copy, so later rejections do not appear in it.
         */
        private NavigableMap<RejectionReason, Long> rejections() {
            var sorted = new TreeMap<RejectionReason, Long>();
            sorted.putAll(rejectionCounts);
            return Collections.unmodifiableNavigableMap(sorted);
        }

        private record RectangleIndexEntry(List<BlockRect> source, BlockRectSpatialIndex index) {
        }
    }

    /**
     * Signals that one layout is rejected without aborting the search. precheck and admit catch it
     * and record its reason through MutableWork.reject.
     */
    private static final class RejectedLayout extends RuntimeException {
        private final RejectionReason reason;

        private RejectedLayout(RejectionReason reason) {
            this.reason = reason;
        }
    }

    /**
     * Failure is reported as COARSE_LAYOUT_INFEASIBLE, which callers can tell apart from a budget
     * stop.
     */
    private static void requireFeasible(boolean condition, String reason) {
        if (!condition) {
            throw new TerracedPlanningRejectedException(TerracedPlanningRejectedException.Kind.COARSE_LAYOUT_INFEASIBLE,
                    reason);
        }
    }

    /**
     * Every budget check in MutableWork goes through here, so exhausting any counter produces a
     * COARSE_WORK_LIMIT rejection carrying the message given for that counter.
     */
    private static void requireWorkBudget(boolean condition, String reason) {
        if (!condition) {
            throw new TerracedPlanningRejectedException(TerracedPlanningRejectedException.Kind.COARSE_WORK_LIMIT,
                    reason);
        }
    }
}

/*
 * Searches for a coarse pad layout by beam search: each task in turn is placed into every kept
 * partial State, and the expanded states are then pruned back to the beam width. Pruning ranks
 * states by network deficit, placement score, tie-breaker and signature, then fills the beam tier
 * by tier, spreading slots over distinct building lineages and picking spatially distant states.
 * The external-trader path first beams over buildings, keeps one prefix per building lineage,
 * completes each prefix with public spaces into at most one base, and records each checked base's
 * network in a cache. Every trader candidate is then tried against every cached base before a
 * final prune. All steps share one MutableWork, which counts overlap checks, rejections, generated
 * states and pruned states.
 */
package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.materialization.TerracedFootprintReadEnvelope;
import com.ixnovik.cities.city.terrace.model.TerracedCityPlanningBasis;
import com.ixnovik.cities.city.terrace.model.TerracedCityRequirementSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.ToLongBiFunction;

public final class TerracedCoarseLayoutSolver {

    /**
     * Domain tag passed to recordCandidatePreparationFailure: the trader's failure is recorded as
     * UNBOUND_EXTERNAL and every other task's as INTERNAL.
     */
    private enum OriginDomain {
        INTERNAL,
        BOUND_EXTERNAL,
        UNBOUND_EXTERNAL
    }

    /**
     * Splits the non-trader tasks so that, on the external-trader path, buildings are beamed first
     * and public spaces are placed afterwards.
     */
    private enum TaskKind {
        BUILDING,
        PUBLIC_SPACE
    }

    /**
     * A trader option prepared before any base exists; its origin bounds are later measured
     * against a base's city mask, and its task, origin, terrain and access feed Placement.of.
     */
    private record UnboundTraderCandidate(
            Task task,
            OriginShape origin,
            TerrainAssessment terrain,
            PadAccess access,
            BlockRect accessBox
    ) {}

    /**
     * Network recorded for a checked base; the trader pass reads its cityMask to measure each
     * trader candidate's distance from the city border.
     */
    private record PreliminaryNetwork(
            NavigableSet<TerracedCityRequirementSet.ChunkCell> cityMask,
            NavigableSet<TerracedCityRequirementSet.ChunkCell> workMask,
            List<CorridorHint> corridors
    ) {}

    /** Bounded cache of the actual networks checked for external-trader base states. */
    private static final class CheckedExternalBases {
        private final TerminalFinalization terminal;
        /**
         * Set to the beam width at the only construction shown, so the whole external path caches
         * at most beamWidth bases across all building prefixes.
         */
        private final int maximumNetworks;
        /**
         * Keyed by identity, so two distinct State objects that compare equal still get separate
         * entries; the caller later requires the map size to equal the number of selected bases.
         */
        private final Map<State, PreliminaryNetwork> networks = new IdentityHashMap<>();

        private CheckedExternalBases(TerminalFinalization finalization, int maximumNetworks) {
            terminal = Objects.requireNonNull(finalization, "external base terminal finalization");
            TerracedCoarseLayoutSolver.require(maximumNetworks > 0, "External checked-base limit must be positive");
            this.maximumNetworks = maximumNetworks;
        }

        private boolean full() {
            return networks.size() >= maximumNetworks;
        }

        /**
         * Fails if the cache is already full or if the same state object is stored twice, so each
         * base's network is recorded exactly once.
         */
        private void remember(State state, PreliminaryNetwork network) {
            TerracedCoarseLayoutSolver.require(!full(), "Checked network cache exceeds beam width");
            TerracedCoarseLayoutSolver.require(networks.put(Objects.requireNonNull(state, "checked external base"),
                    Objects.requireNonNull(network, "checked external network")) == null,
                    "External base network was checked more than once");
        }
    }

    private static List<State> solveWithExternalTrader(
            TerracedCityPlanningBasis basis,
            CoarseSurfaceSurveyor.Result terrain,
            List<Task> tasks,
            Optional<TerracedFootprintReadEnvelope> readEnvelope,
            MutableWork work,
            OpenRoadChecks roadChecks,
            TerminalFinalization finalization,
            Map<String, List<Placement>> preparedCandidates
    ) {
        // Throws if no task is marked primaryTrader; the first marked task is the one placed
        // outside the core.
        Task trader = tasks.stream().filter(Task::primaryTrader).findFirst().orElseThrow();
        List<Task> others = tasks.stream().filter(task -> !task.primaryTrader()).toList();
        List<Task> buildings = others.stream().filter(task -> task.kind() == TaskKind.BUILDING).toList();
        List<Task> publicSpaces = others.stream().filter(task -> task.kind() == TaskKind.PUBLIC_SPACE).toList();
        // addExact guards the sum; the check ensures every non-trader task fell into exactly one
        // of the two kinds before the beams run.
        require(Math.addExact(buildings.size(), publicSpaces.size()) == others.size(),
                "External-trader base contains an unknown task kind");
        // The snapshot is taken before preparation so the failure record can attribute the
        // rejections counted during it to the trader.
        EnumMap<RejectionReason, Long> traderRejections = work.rejectionSnapshot();
        List<UnboundTraderCandidate> traderCandidates =
                prepareExternalTrader(basis, terrain, trader, readEnvelope, work);
        if (traderCandidates.isEmpty()) {
            work.recordCandidatePreparationFailure(trader, OriginDomain.UNBOUND_EXTERNAL, false, traderRejections);
            work.reject(RejectionReason.NO_CANDIDATE_FOR_REQUIRED_PAD);
            return List.of();
        }
        // TreeMap keeps task ids sorted; any task with no candidates ends the whole search with an
        // empty result.
        Map<String, List<Placement>> candidatesById = new TreeMap<>();
        CoarseSurfaceSurveyor.Bounds core = coreBounds(basis.searchEnvelope());
        for (Task task : others) {
            List<Placement> taskCandidates = preparedCandidates.get(task.id());
            boolean reused = taskCandidates != null;
            EnumMap<RejectionReason, Long> taskRejections = work.rejectionSnapshot();
            // Candidates prepared earlier by the caller are reused; otherwise they are generated
            // inside the core bounds of the search envelope.
            if (taskCandidates == null) {
                taskCandidates = candidates(basis, terrain, task, core, false, null, work);
            }
            if (taskCandidates.isEmpty()) {
                work.recordCandidatePreparationFailure(task, OriginDomain.INTERNAL, reused, taskRejections);
                work.reject(RejectionReason.NO_CANDIDATE_FOR_REQUIRED_PAD);
                return List.of();
            }
            candidatesById.put(task.id(), taskCandidates);
        }
        int beamWidth = basis.terrainOptimizationPolicy().limits().beamWidth();
        // With no buildings the single empty state is the only prefix. Otherwise the building beam
        // keeps all lanes and sees the trader candidates, but gets no cache, so its final prune
        // admits without recording networks.
        List<State> prefixes = distinctBuildingPrefixes(buildings.isEmpty() ? List.of(State.empty())
                : beam(basis, terrain, buildings, candidatesById, List.of(State.empty()), work, roadChecks,
                traderCandidates, null, null, true, beamWidth), beamWidth, work);
        if (prefixes.isEmpty()) {
            return List.of();
        }
        // The cache is created only after prefixes exist; its limit caps the total number of
        // completed bases, not the number per prefix.
        CheckedExternalBases externalBases = new CheckedExternalBases(finalization, beamWidth);
        boolean readEnvelopePresent = readEnvelope.isPresent();
        List<State> selectedBases = new ArrayList<>(beamWidth);
        for (State prefix : prefixes) {
            // Stops taking prefixes once beamWidth bases are cached, so later and lower-ranked
            // prefixes are never completed.
            if (externalBases.full()) {
                break;
            }
            // Each building prefix contributes at most one completed base.
            List<State> completed;
            if (publicSpaces.isEmpty()) {
                // Without public spaces the prefix is the base, provided admitPrunedState accepts
                // it with the cache supplied.
                completed = admitPrunedState(prefix, work, basis, terrain, roadChecks, traderCandidates, externalBases)
                        ? List.of(prefix) : List.of();
            } else {
                // The public-space suffix runs with final width 1 and with the cache, so its last
                // prune can admit at most one completed base for this prefix.
                completed = beam(basis, terrain, publicSpaces, candidatesById, List.of(prefix), work, roadChecks,
                        traderCandidates, externalBases, null, readEnvelopePresent, 1);
            }
            require(completed.size() <= 1,
                    "External public-space suffix retained more than one base per building prefix");
            selectedBases.addAll(completed);
        }
        // Every selected base must have exactly one cached network; the lookup below relies on
        // this.
        require(selectedBases.size() == externalBases.networks.size(),
                "External selected bases differ from the global checked-base cache");
        if (selectedBases.isEmpty()) {
            return List.of();
        }
        List<State> withTrader = new ArrayList<>();
        for (State base : selectedBases) {
            PreliminaryNetwork network = Objects.requireNonNull(externalBases.networks.get(base),
                    "Selected external-trader base has no checked actual network");
            // Every trader candidate is paired with every base, so withTrader can grow to bases
            // times candidates before the final prune.
            for (UnboundTraderCandidate candidate : traderCandidates) {
                int borderDistance = externalTraderBorderDistance(candidate.origin().bounds(),
                        network.cityMask(), work);
                // A negative distance means the trader's bounds cross the city mask.
                if (borderDistance < 0) {
                    work.reject(RejectionReason.EXTERNAL_TRADER_STRADDLES_CITY);
                    continue;
                }
                // Accepted distances run from 1 up to the hard maximum inclusive. For example,
                // with a maximum of 8, a distance of 0 or 9 is rejected as TRADER_BORDER_DISTANCE,
                // while 5 leads to a placement.
                if (borderDistance >= 1
                        && borderDistance <= basis.primaryTrader().hardMaximumDistanceFromBorderBlocks()) {
                    Placement placement = Placement.of(candidate.task(), candidate.origin(), candidate.terrain(), false,
                            borderDistance, basis, candidate.access());
                    work.overlapCheck();
                    if (overlapsAny(placement.bounds(), base.placements())) {
                        work.reject(RejectionReason.PAD_OVERLAP);
                        continue;
                    }
                    // Access blocking is checked only for a production spawn terrace, matching the
                    // rule inside beam.
                    if (usesProductionSpawnTerrace(basis)
                            && blocksRequiredPadAccess(basis, placement, base.placements(), work)) {
                        work.reject(RejectionReason.NO_SAFE_PAD_ACCESS_CORRIDOR);
                        continue;
                    }
                    withTrader.add(base.add(placement));
                    work.stateGenerated();
                    continue;
                }
                work.reject(RejectionReason.TRADER_BORDER_DISTANCE);
            }
        }
        // The final prune gets no trader candidates and no cache but does get the finalization, so
        // admission goes through finalization.admit.
        return prune(withTrader, basis.terrainOptimizationPolicy().limits().beamWidth(), work, basis, terrain,
                roadChecks, List.of(), null, finalization, readEnvelopePresent);
    }

    /**
     * Plain overload: no trader candidates, no cache, no finalization, lanes capped, and the last
     * step pruned to the full beam width.
     */
    private static List<State> beam(
            TerracedCityPlanningBasis basis,
            CoarseSurfaceSurveyor.Result terrain,
            List<Task> tasks,
            Map<String, List<Placement>> candidatesById,
            List<State> initialStates,
            MutableWork work,
            OpenRoadChecks roadChecks
    ) {
        return beam(basis, terrain, tasks, candidatesById, initialStates, work, roadChecks, List.of(), null, null,
                false, basis.terrainOptimizationPolicy().limits().beamWidth());
    }

    private static List<State> beam(
            TerracedCityPlanningBasis basis,
            CoarseSurfaceSurveyor.Result terrain,
            List<Task> tasks,
            Map<String, List<Placement>> candidatesById,
            List<State> initialStates,
            MutableWork work,
            OpenRoadChecks roadChecks,
            List<UnboundTraderCandidate> unboundTraders,
            CheckedExternalBases externalBases,
            TerminalFinalization finalization,
            boolean keepAllLanes,
            int finalWidth
    ) {
        List<State> states = initialStates;
        int beamWidth = basis.terrainOptimizationPolicy().limits().beamWidth();
        boolean productionSpawnTerrace = usesProductionSpawnTerrace(basis);
        // The last step may be pruned narrower than the beam but never wider, and never to zero.
        require(finalWidth >= 1 && finalWidth <= beamWidth,
                "Final coarse prune width is outside the pinned beam width");
        for (int taskIndex = 0; taskIndex < tasks.size(); taskIndex++) {
            Task task = tasks.get(taskIndex);
            // The tasks after this one, used by the look-ahead to check that pads can still be
            // completed.
            List<Task> remaining = tasks.subList(taskIndex + 1, tasks.size());
            int inputStates = states.size();
            // Taken per task so that an exhausted beam reports only the rejections counted during
            // this step.
            EnumMap<RejectionReason, Long> rejections = work.rejectionSnapshot();
            List<State> expanded = new ArrayList<>();
            for (State state : states) {
                // Every task must already have a candidate list in the map; a missing id would
                // fail with a null list here.
                for (Placement placement : candidatesById.get(task.id())) {
                    work.overlapCheck();
                    // Cheap rejections come first; the earthwork limit is checked on the combined
                    // state, and the costly look-ahead runs last.
                    if (overlapsAny(placement.bounds(), state.placements())) {
                        work.reject(RejectionReason.PAD_OVERLAP);
                        continue;
                    }
                    if (productionSpawnTerrace
                            && blocksRequiredPadAccess(basis, placement, state.placements(), work)) {
                        work.reject(RejectionReason.NO_SAFE_PAD_ACCESS_CORRIDOR);
                        continue;
                    }
                    State next = state.add(placement);
                    if (!withinGlobalEarthworkLimits(next, basis.terrainOptimizationPolicy().limits())) {
                        work.reject(RejectionReason.GLOBAL_EARTHWORK_LIMIT);
                        continue;
                    }
                    // The look-ahead runs only for a production spawn terrace and stops searching
                    // after 4096 nodes.
                    if (productionSpawnTerrace && !hasPotentialPadCompletion(next, remaining, candidatesById, 4096)) {
                        work.reject(RejectionReason.NO_REMAINING_REQUIRED_PAD_SPACE);
                        continue;
                    }
                    work.stateGenerated();
                    expanded.add(next);
                }
            }
            boolean lastTask = task.equals(tasks.getLast());
            int acceptedCandidates = expanded.size();
            // Only the last step uses finalWidth and the finalization, and only the last step
            // receives the cache, and only when trader candidates exist.
            states = prune(expanded, lastTask ? finalWidth : beamWidth, work, basis, terrain, roadChecks,
                    unboundTraders, !unboundTraders.isEmpty() && lastTask ? externalBases : null,
                    lastTask ? finalization : null, keepAllLanes);
            // One empty step ends the whole beam: the exhaustion is recorded with this step's
            // counts and no partial states are returned.
            if (states.isEmpty()) {
                work.recordBeamExhaustion(task, taskIndex, tasks.size(), inputStates, candidatesById.get(task.id()),
                        acceptedCandidates, rejections);
                return List.of();
            }
        }
        return states;
    }

    /**
     * Placements of a remaining task that share identical bounds collapse into one option, because
     * only the rectangles matter for overlap.
     */
    private static boolean hasPotentialPadCompletion(
            State state,
            List<Task> remaining,
            Map<String, List<Placement>> candidatesById,
            int nodeLimit
    ) {
        if (remaining.isEmpty()) {
            return true;
        }
        List<List<BlockRect>> options = new ArrayList<>(remaining.size());
        for (Task task : remaining) {
            TreeSet<BlockRect> bounds = new TreeSet<>();
            for (Placement placement : Objects.requireNonNull(candidatesById.get(task.id()),
                    "remaining coarse task candidates")) {
                bounds.add(placement.bounds());
            }
            options.add(List.copyOf(bounds));
        }
        return hasBoundedNonOverlappingCompletion(
                state.placements().stream().map(Placement::bounds).toList(), options, nodeLimit);
    }

    /**
     * Validates its inputs first: the occupied pads must not overlap each other, and duplicate
     * options are removed per task in BlockRect order.
     */
    static boolean hasBoundedNonOverlappingCompletion(
            List<BlockRect> occupied,
            List<List<BlockRect>> remainingOptions,
            int nodeLimit
    ) {
        Objects.requireNonNull(occupied, "occupied coarse pads");
        Objects.requireNonNull(remainingOptions, "remaining coarse pad options");
        require(nodeLimit >= 1, "Partial pad-completion node limit must be positive");
        ArrayList<BlockRect> placed = new ArrayList<>(occupied.size() + remainingOptions.size());
        for (BlockRect rect : occupied) {
            BlockRect pad = Objects.requireNonNull(rect, "occupied coarse pad");
            require(!intersectsAny(pad, placed), "Occupied coarse pads overlap before look-ahead");
            placed.add(pad);
        }
        List<List<BlockRect>> options = new ArrayList<>(remainingOptions.size());
        for (List<BlockRect> taskOptions : remainingOptions) {
            TreeSet<BlockRect> distinct = new TreeSet<>();
            for (BlockRect rect : Objects.requireNonNull(taskOptions, "remaining task option list")) {
                distinct.add(Objects.requireNonNull(rect, "remaining coarse pad option"));
            }
            options.add(List.copyOf(distinct));
        }
        // A one-element array gives every recursive call the same node counter.
        return completionSearch(options, placed, new int[]{0}, nodeLimit);
    }

    /**
     * Depth-first search that places the most constrained task first; once the node limit is
     * exceeded the search gives up optimistically and reports a possible completion.
     */
    private static boolean completionSearch(
            List<List<BlockRect>> options,
            ArrayList<BlockRect> placed,
            int[] visitedNodes,
            int nodeLimit
    ) {
        if (options.isEmpty()) {
            return true;
        }
        // incrementExact makes counter overflow throw; the counter counts calls that still had
        // tasks left to place.
        visitedNodes[0] = Math.incrementExact(visitedNodes[0]);
        if (visitedNodes[0] > nodeLimit) {
            return true;
        }
        int chosenIndex = -1;
        List<BlockRect> chosenOptions = List.of();
        // Any task with no free option makes this branch fail at once. Otherwise the task with the
        // fewest free options is chosen, keeping the earlier index on a tie; free counts of 3, 1
        // and 2 choose index 1.
        for (int index = 0; index < options.size(); index++) {
            List<BlockRect> free = options.get(index).stream().filter(rect -> !intersectsAny(rect, placed)).toList();
            if (free.isEmpty()) {
                return false;
            }
            if (chosenIndex < 0 || free.size() < chosenOptions.size()) {
                chosenIndex = index;
                chosenOptions = free;
            }
        }
        // The chosen task is removed from a copy, while placed is changed in place and restored
        // with removeLast after each failed option.
        List<List<BlockRect>> rest = new ArrayList<>(options);
        rest.remove(chosenIndex);
        for (BlockRect rect : chosenOptions) {
            placed.add(rect);
            if (completionSearch(rest, placed, visitedNodes, nodeLimit)) {
                return true;
            }
            placed.removeLast();
        }
        return false;
    }

    /**
     * Keeps the first prefix of each non-primary building lineage and counts the dropped ones as
     * pruned states.
     */
    private static List<State> distinctBuildingPrefixes(List<State> prefixes, int beamWidth, MutableWork work) {
        List<State> distinct = distinctLineagePrefixes(prefixes, beamWidth, State::nonPrimaryBuildingLineage);
        for (State state : distinct) {
            // An empty lineage is allowed only for a state with no placements, such as the empty
            // prefix used when there are no buildings.
            require(!state.nonPrimaryBuildingLineage().isEmpty() || state.placements().isEmpty(),
                    "External building prefix has no non-primary building lineage");
        }
        work.statesPruned(prefixes.size() - distinct.size());
        return distinct;
    }

    /**
     * Keeps input order and the first item per key, so with a ranked input the best item of each
     * lineage survives; a null key throws.
     */
    static <T, K> List<T> distinctLineagePrefixes(List<T> prefixes, int beamWidth, Function<T, K> lineage) {
        Objects.requireNonNull(prefixes, "external building prefixes");
        Objects.requireNonNull(lineage, "external building lineage key");
        require(beamWidth > 0 && prefixes.size() <= beamWidth,
                "External building prefix exceeds the pinned beam width");
        Map<K, T> firstByLineage = new LinkedHashMap<>();
        for (T candidate : prefixes) {
            T prefix = Objects.requireNonNull(candidate, "external building prefix");
            firstByLineage.putIfAbsent(Objects.requireNonNull(lineage.apply(prefix), "external building lineage"),
                    prefix);
        }
        return List.copyOf(firstByLineage.values());
    }

    private static List<State> prune(
            List<State> states,
            int width,
            MutableWork work,
            TerracedCityPlanningBasis basis,
            CoarseSurfaceSurveyor.Result terrain,
            OpenRoadChecks roadChecks
    ) {
        return prune(states, width, work, basis, terrain, roadChecks, List.of(), null, null, false);
    }

    private static List<State> prune(
            List<State> states,
            int width,
            MutableWork work,
            TerracedCityPlanningBasis basis,
            CoarseSurfaceSurveyor.Result terrain,
            OpenRoadChecks roadChecks,
            List<UnboundTraderCandidate> unboundTraders,
            CheckedExternalBases externalBases,
            TerminalFinalization finalization,
            boolean keepAllLanes
    ) {
        // Sorts the caller's list in place, so the list passed in must be mutable. States with a
        // lower deficit come first, then a lower placement score.
        states.sort(Comparator.comparingInt((State state) -> state.geometricNetworkDeficit(basis))
                .thenComparingLong(State::placementScore).thenComparingLong(State::tieBreaker)
                .thenComparing(State::signature));
        List<State> kept = new ArrayList<>(width);
        // Identity set of states already tried in the lane phase, including rejected ones, so the
        // fill phase never tries them again.
        Set<State> considered = Collections.newSetFromMap(new IdentityHashMap<>());
        int tierEnd;
        // States are taken tier by tier, each tier sharing one network deficit.
        for (int tierStart = 0; kept.size() < width && tierStart < states.size(); tierStart = tierEnd) {
            int deficit = states.get(tierStart).geometricNetworkDeficit(basis);
            tierEnd = tierStart + 1;
            while (tierEnd < states.size() && states.get(tierEnd).geometricNetworkDeficit(basis) == deficit) {
                tierEnd++;
            }
            List<State> tier = new ArrayList<>(states.subList(tierStart, tierEnd));
            int remaining = width - kept.size();
            // With keepAllLanes a lane can be opened for every remaining slot; otherwise lanes are
            // capped at half the width, so width 6 allows at most 3 lanes.
            List<List<State>> lanes = buildingLineageLanes(tier,
                    keepAllLanes ? remaining : Math.min(remaining, lineageLaneCount(width)));
            if (lanes.size() > 1) {
                // Each lane fills up to its quota in spatially diverse order, without
                // building-distance preference; a state that fails admission still uses up the
                // lane's candidates but not its quota.
                List<Integer> quotas = lineageLaneQuotas(remaining, lanes.size(), lineageLaneCount(width));
                for (int lane = 0; lane < lanes.size() && kept.size() < width; lane++) {
                    int quota = quotas.get(lane);
                    List<State> laneStates = new ArrayList<>(lanes.get(lane));
                    List<State> laneKept = new ArrayList<>(quota);
                    while (laneKept.size() < quota && !laneStates.isEmpty()) {
                        State state = spatiallyDiverseCandidate(laneStates, laneKept, basis, false);
                        laneStates.remove(state);
                        considered.add(state);
                        // When a finalization is given it decides alone; otherwise
                        // admitPrunedState decides with the trader candidates and cache.
                        boolean admitted = finalization != null
                                ? finalization.admit(state, width)
                                : admitPrunedState(state, work, basis, terrain, roadChecks, unboundTraders,
                                externalBases);
                        if (!admitted) {
                            continue;
                        }
                        kept.add(state);
                        laneKept.add(state);
                    }
                }
            }
            // Slots left by small or rejected lanes are filled from the rest of the same tier
            // before the next tier is opened.
            tier.removeIf(considered::contains);
            while (kept.size() < width && !tier.isEmpty()) {
                State state = spatiallyDiverseCandidate(tier, kept, basis,
                        externalBases != null && unboundTraders.isEmpty());
                considered.add(state);
                tier.remove(state);
                boolean admitted = finalization != null
                        ? finalization.admit(state, width)
                        : admitPrunedState(state, work, basis, terrain, roadChecks, unboundTraders, externalBases);
                if (!admitted) {
                    continue;
                }
                kept.add(state);
            }
        }
        // The pruned count includes states that were never reached as well as states that failed
        // admission.
        work.statesPruned(states.size() - kept.size());
        return List.copyOf(kept);
    }

    /**
     * Half the beam width, at least 1: width 5 gives 2 lanes, and width 1 gives 1.
     */
    private static int lineageLaneCount(int beamWidth) {
        require(beamWidth > 0, "Coarse beam width must be positive");
        return Math.max(1, beamWidth / 2);
    }

    /**
     * Capacity is split as evenly as possible, with the earlier lanes taking the remainder, so
     * capacity 7 over 3 lineages gives 3, 2 and 2. If the lineages exceed the lane limit, as can
     * happen with keepAllLanes, each gets 1, and lineages not exceeding capacity keeps the total
     * within capacity.
     */
    static List<Integer> lineageLaneQuotas(int capacity, int lineages, int laneLimit) {
        require(capacity > 0, "Coarse remaining beam capacity must be positive");
        require(lineages > 0 && lineages <= capacity, "Coarse lineage count exceeds remaining beam capacity");
        require(laneLimit > 0, "Coarse standard lineage lane limit must be positive");
        // Beyond the standard lane limit every lineage gets a single slot.
        boolean singleSlots = lineages > laneLimit;
        int baseQuota = singleSlots ? 1 : capacity / lineages;
        int extraSlots = singleSlots ? 0 : capacity % lineages;
        List<Integer> quotas = new ArrayList<>(lineages);
        for (int lane = 0; lane < lineages; lane++) {
            quotas.add(baseQuota + (lane < extraSlots ? 1 : 0));
        }
        return List.copyOf(quotas);
    }

    private static List<List<State>> buildingLineageLanes(List<State> states, int laneLimit) {
        return buildingLineageLanes(states, laneLimit, State::nonPrimaryBuildingLineage,
                State::nonPrimaryBuildingSpatialDistance);
    }

    /**
     * Groups states by lineage and picks lanes farthest-first, measuring each lineage by the
     * distance between the first states of the lineages.
     */
    static <T, K> List<List<T>> buildingLineageLanes(
            List<T> states,
            int laneLimit,
            Function<T, K> lineage,
            ToLongBiFunction<T, T> distance
    ) {
        // Groups keep first-appearance order; with a sorted tier the first lineage is that of the
        // best-ranked state, and it is always selected first.
        require(!states.isEmpty(), "Cannot partition an empty coarse beam tier");
        require(laneLimit > 0, "Coarse lineage lane limit must be positive");
        Objects.requireNonNull(lineage, "coarse lineage key");
        Objects.requireNonNull(distance, "coarse lineage distance");
        Map<K, List<T>> groups = new LinkedHashMap<>();
        List<K> lineageOrder = new ArrayList<>();
        for (T state : states) {
            Objects.requireNonNull(state, "coarse lineage state");
            K key = Objects.requireNonNull(lineage.apply(state), "coarse building lineage");
            List<T> group = groups.get(key);
            if (group == null) {
                group = new ArrayList<>();
                groups.put(key, group);
                lineageOrder.add(key);
            }
            group.add(state);
        }
        int laneCount = Math.min(laneLimit, lineageOrder.size());
        // If there is one lineage, or a limit of 1, the whole input is returned as a single lane,
        // which prune treats as having no lanes.
        if (laneCount <= 1) {
            return List.of(states);
        }
        List<K> selected = new ArrayList<>(laneCount);
        selected.add(lineageOrder.getFirst());
        while (selected.size() < laneCount) {
            K farthest = null;
            long farthestDistance = Long.MIN_VALUE;
            for (K key : lineageOrder) {
                if (selected.contains(key)) {
                    continue;
                }
                T first = groups.get(key).getFirst();
                // Each unselected lineage is scored by its distance to the nearest selected one,
                // and the highest score wins; because the comparison is strict, a tie keeps the
                // lineage that appeared first.
                long nearest = Long.MAX_VALUE;
                for (K chosen : selected) {
                    nearest = Math.min(nearest, distance.applyAsLong(first, groups.get(chosen).getFirst()));
                }
                if (nearest > farthestDistance) {
                    farthest = key;
                    farthestDistance = nearest;
                }
            }
            selected.add(Objects.requireNonNull(farthest, "No deterministic building lineage lane"));
        }
        // Lanes are returned in selection order, so the extra quota slots go to the best lineage
        // and to those picked first for distance.
        List<List<T>> lanes = new ArrayList<>(selected.size());
        for (K key : selected) {
            lanes.add(List.copyOf(groups.get(key)));
        }
        return List.copyOf(lanes);
    }

    private static State spatiallyDiverseCandidate(
            List<State> candidates,
            List<State> selected,
            TerracedCityPlanningBasis basis,
            boolean preferBuildingDistance
    ) {
        require(!candidates.isEmpty(), "Cannot select from an empty coarse candidate lane");
        // With nothing selected yet, the best-ranked candidate is returned.
        if (selected.isEmpty()) {
            return candidates.getFirst();
        }
        Comparator<State> comparator = Comparator.comparingLong(state -> state.minimumSpatialDistance(selected));
        if (preferBuildingDistance) {
            comparator = Comparator
                    .comparingLong((State state) -> state.minimumNonPrimaryBuildingSpatialDistance(selected))
                    .thenComparingLong(state -> state.minimumSpatialDistance(selected));
        }
        // Picks the candidate farthest from its nearest selected state. Ties go to a larger access
        // distance, then to a lower placement score, tie-breaker and signature, since the reversed
        // orders under max favour the smaller value.
        return candidates.stream()
                .max(comparator.thenComparingLong(state -> state.minimumAccessDistance(selected, basis))
                .thenComparing(Comparator.comparingLong(State::placementScore).reversed())
                .thenComparing(Comparator.comparingLong(State::tieBreaker).reversed())
                .thenComparing(Comparator.comparing(State::signature).reversed())).orElseThrow();
    }
}

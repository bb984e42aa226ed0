/*
 * Runs, from the post-tick server event, a loop for each level that resolves the current city
 * gateway census and then either restores a persisted stage lineage or plans a road backbone. It
 * assembles a prepared revision in tick-budgeted slices, admits it against the census and any
 * active revision, publishes it, commits native evidence, and activates the result as a single
 * plan or as an appended stage lineage. Per-level state lives in identity maps: the active
 * revision witness, the last logged outcome, a cached failure keyed by a full input identity, and
 * a pending production assembly carried across ticks. Each reconcile returns a Result naming
 * outcome and detail, and the tick handler logs it only when it differs from the previous one. The
 * census is rechecked between publication, evidence commit and activation, so a change partway
 * through yields CURRENT_CENSUS_CHANGED instead of an activation.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.cities.DtcCities;
import com.ixnovik.cities.city.gateway.CityRoadGatewayContractV1;
import com.ixnovik.cities.city.gateway.GatewayPublicationIndexV1;
import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView;
import com.ixnovik.roadnetwork.DtcRoadNetwork;
import com.ixnovik.roadnetwork.gateway.backbone.GatewayBackboneLimits;
import com.ixnovik.roadnetwork.materialization.MaterialPaletteSnapshot;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.materialization.evidence.ArchivedChunkWriteCellDemand;
import com.ixnovik.roadnetwork.model.RoadEdge;
import com.ixnovik.roadnetwork.model.RoadNode;
import com.ixnovik.roadnetwork.model.SparseRoadGraph;
import com.ixnovik.roadnetwork.persistence.CityConnectionStageBinding;
import com.ixnovik.roadnetwork.persistence.NativeEvidenceBundleReopenLimits;
import com.ixnovik.roadnetwork.persistence.NativeEvidenceBundleReopenResult;
import com.ixnovik.roadnetwork.persistence.NativeEvidenceBundleReopener;
import com.ixnovik.roadnetwork.persistence.NativeEvidenceCommitAddress;
import com.ixnovik.roadnetwork.persistence.NativeEvidenceCommitArtifact;
import com.ixnovik.roadnetwork.persistence.NativeEvidenceCommitAssembler;
import com.ixnovik.roadnetwork.persistence.NativeEvidenceCommitAssemblyResult;
import com.ixnovik.roadnetwork.persistence.NativeEvidenceCommitVerificationLimits;
import com.ixnovik.roadnetwork.persistence.RoadPlanCommitResult;
import com.ixnovik.roadnetwork.persistence.RoadStageCommitReopener;
import com.ixnovik.roadnetwork.persistence.RoadStageHeadStore;
import com.ixnovik.roadnetwork.persistence.VerifiedNativeEvidenceCommitCertificate;
import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanBundle;
import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanCommitCertificate;
import com.ixnovik.roadnetwork.planning.ConstructionSectionDescriptor;
import com.ixnovik.roadnetwork.planning.EngineeredRoadNetwork;
import com.ixnovik.roadnetwork.planning.EngineeredRoadNetworkCompilation;
import com.ixnovik.roadnetwork.planning.EngineeredRoadNetworkCompiler;
import com.ixnovik.roadnetwork.planning.EngineeredRoadNetworkLimits;
import com.ixnovik.roadnetwork.planning.EngineeredRoute;
import com.ixnovik.roadnetwork.planning.GraphPlanningLimits;
import com.ixnovik.roadnetwork.planning.IncrementalGraphLimits;
import com.ixnovik.roadnetwork.planning.IncrementalGraphResult;
import com.ixnovik.roadnetwork.planning.IncrementalSparseGraphPlanner;
import com.ixnovik.roadnetwork.planning.SparseGraphPlanner;
import com.ixnovik.roadnetwork.publication.CurrentRoadPlanPublicationAuthority;
import com.ixnovik.roadnetwork.publication.CurrentRoadPlanPublisher;
import com.ixnovik.roadnetwork.publication.PublishedRoadPlanBasis;
import com.ixnovik.roadnetwork.publication.RoadPlanPublicationInput;
import com.ixnovik.roadnetwork.publication.RoadPlanPublicationResult;
import com.ixnovik.roadnetwork.spatial.SpatialIndexLimits;
import com.ixnovik.roadnetwork.structure.physical.evidence.CompleteNativeEvidenceDemand;
import com.ixnovik.roadnetwork.structure.physical.evidence.CompleteNativeEvidenceDemandCompiler;
import com.ixnovik.roadnetwork.structure.physical.evidence.CompleteNativeEvidenceDemandResult;
import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import com.ixnovik.roadnetwork.chunk.ChunkKey;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/** Post-server-tick automation that keeps the current road plan active. */
public final class CurrentRoadPlanRuntimeCoordinator {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Process-wide coordinator used by the tick handler, built with the default graph limits and
     * the backbone defaults; every static entry point reads and locks this one instance.
     */
    public static final CurrentRoadPlanRuntimeCoordinator INSTANCE =
            new CurrentRoadPlanRuntimeCoordinator(defaultGraphLimits(), GatewayBackboneLimits.defaults());

    /**
     * Minimum tick gap between attempts when no pending assembly is slicing. With the last attempt
     * at tick 1000, ticks 1001 to 1099 are skipped and tick 1100 runs.
     */
    private static final int RETRY_INTERVAL_TICKS = 100;
    /** Policy marker included in every production assembly input identity. */
    static final String INITIAL_TOPOLOGY_RETRY_POLICY = "cumulative-connected-capital-topology-deferrals-v4";

    /**
     * Value-equal key that suppresses repeated log lines. Two results with the same outcome,
     * detail, index root and revision compare equal; the publication status is not part of the
     * comparison.
     */
    private record OutcomeSignature(Outcome outcome, String detail, String citiesIndexRootSha256, long revision) {}

    /** Complete input roots of one production assembly attempt. */
    record AssemblyAttemptIdentity(CurrentRoadPlanRevisionAssembler assembler,
            String citiesIndexRootSha256,
            String citiesGenerationRootSha256,
            String terrainPlanRootSha256,
            String structureSnapshotRootSha256,
            String activeGraphRootSha256,
            String terminalAuthorityRootSha256,
            String topologyRetryPolicy) {
        /**
         * Rejects a null in any component and a blank retry policy; the root strings are not
         * checked for length or format here.
         */
        AssemblyAttemptIdentity {
            Objects.requireNonNull(assembler, "assembler");
            Objects.requireNonNull(citiesIndexRootSha256, "citiesIndexRootSha256");
            Objects.requireNonNull(citiesGenerationRootSha256, "citiesGenerationRootSha256");
            Objects.requireNonNull(terrainPlanRootSha256, "terrainPlanRootSha256");
            Objects.requireNonNull(structureSnapshotRootSha256, "structureSnapshotRootSha256");
            Objects.requireNonNull(activeGraphRootSha256, "activeGraphRootSha256");
            Objects.requireNonNull(terminalAuthorityRootSha256, "terminalAuthorityRootSha256");
            Objects.requireNonNull(topologyRetryPolicy, "topologyRetryPolicy");
            if (topologyRetryPolicy.isBlank()) {
                throw new IllegalArgumentException("EMPTY_TOPOLOGY_RETRY_POLICY");
            }
        }

        /**
         * Compares the assembler by reference and every root and the policy with String.equals; a
         * null argument gives false instead of throwing. cachedAssemblyFailure uses this to decide
         * whether a stored failure applies.
         */
        boolean sameInput(AssemblyAttemptIdentity other) {
            return other != null
                    && assembler == other.assembler
                    && citiesIndexRootSha256.equals(other.citiesIndexRootSha256)
                    && citiesGenerationRootSha256.equals(other.citiesGenerationRootSha256)
                    && terrainPlanRootSha256.equals(other.terrainPlanRootSha256)
                    && structureSnapshotRootSha256.equals(other.structureSnapshotRootSha256)
                    && activeGraphRootSha256.equals(other.activeGraphRootSha256)
                    && terminalAuthorityRootSha256.equals(other.terminalAuthorityRootSha256)
                    && topologyRetryPolicy.equals(other.topologyRetryPolicy);
        }

        /** Display-only fingerprint. Equality still uses the complete roots, never this 64-bit summary. */
        String diagnosticDigest() {
            // Hashes the assembler's class name rather than the instance, then each root and the
            // policy, under a fixed domain tag, and keeps the first 16 characters of the finished
            // digest.
            return new CanonicalSha256("dtc-road-network:assembly-attempt-diagnostic:v1")
                    .put(assembler.getClass().getName())
                    .put(citiesIndexRootSha256)
                    .put(citiesGenerationRootSha256)
                    .put(terrainPlanRootSha256)
                    .put(structureSnapshotRootSha256)
                    .put(activeGraphRootSha256)
                    .put(terminalAuthorityRootSha256)
                    .put(topologyRetryPolicy)
                    .finish().substring(0, 16);
        }

        /** Names the input categories that differ from {@code current}. */
        List<String> changedComponents(AssemblyAttemptIdentity current) {
            Objects.requireNonNull(current, "candidate");
            // Tags are added in a fixed order, from assembler to topology_retry_policy. If only
            // the terrain plan and the active graph differ, the list is [terrain_plan,
            // active_graph].
            var changed = new ArrayList<String>(8);
            if (assembler != current.assembler) changed.add("assembler");
            if (!citiesIndexRootSha256.equals(current.citiesIndexRootSha256)) changed.add("cities_index");
            if (!citiesGenerationRootSha256.equals(current.citiesGenerationRootSha256)) changed.add("cities_generation");
            if (!terrainPlanRootSha256.equals(current.terrainPlanRootSha256)) changed.add("terrain_plan");
            if (!structureSnapshotRootSha256.equals(current.structureSnapshotRootSha256)) changed.add("structure_snapshot");
            if (!activeGraphRootSha256.equals(current.activeGraphRootSha256)) changed.add("active_graph");
            if (!terminalAuthorityRootSha256.equals(current.terminalAuthorityRootSha256)) changed.add("terminal_authority");
            if (!topologyRetryPolicy.equals(current.topologyRetryPolicy)) changed.add("topology_retry_policy");
            // Returned as an unmodifiable copy so callers such as
            // deferAfterStructureOnlyInvalidation can compare it with List.of by equality.
            return List.copyOf(changed);
        }
    }

    /**
     * Pairs the input identity of an assembly whose failure was cacheable with the result to
     * replay for as long as the identical input is seen again.
     */
    private record FailedAssemblyAttempt(AssemblyAttemptIdentity identity, Result result) {}

    /** Edge ids evaluated before the failed edge, or empty when the order repeats an edge or lacks the failed edge. */
    static Optional<Set<String>> successfulProfilePrefix(List<RoadEdge> evaluationOrder, String failedEdgeId) {
        Objects.requireNonNull(evaluationOrder, "evaluationOrder");
        Objects.requireNonNull(failedEdgeId, "failedEdgeId");
        // Keeps insertion order while scanning, though the set that is returned is an unordered
        // copy.
        LinkedHashSet<String> prefix = new LinkedHashSet<>();
        boolean found = false;
        for (RoadEdge edge : evaluationOrder) {
            // A repeated edge id before the failed edge means the order is not a plain sequence,
            // so no prefix is reported.
            if (!prefix.add(edge.id())) {
                return Optional.empty();
            }
            if (edge.id().equals(failedEdgeId)) {
                // The failed edge was just added by the check above, so it is removed to leave
                // only the edges evaluated before it. Example: order e1, e2, e3 with failed e2
                // gives {e1}; order e1, e1 gives empty; order e1, e3 with failed e2 gives empty.
                prefix.remove(failedEdgeId);
                found = true;
                break;
            }
        }
        // Reaching the end of the order without meeting the failed edge also yields empty.
        return found ? Optional.of(Set.copyOf(prefix)) : Optional.empty();
    }

    /** Ordered "a<->b" city pair joined by an edge between two different cities' anchors. */
    static Optional<String> realCityPairForEdge(Map<String, String> cityByAnchorNodeId, RoadEdge edge) {
        Objects.requireNonNull(cityByAnchorNodeId, "cityByAnchorNodeId");
        Objects.requireNonNull(edge, "edge");
        // Both endpoints must map to a city; an edge that touches a node which is not an anchor
        // yields empty.
        String firstCity = cityByAnchorNodeId.get(edge.firstNodeId());
        String secondCity = cityByAnchorNodeId.get(edge.secondNodeId());
        // An edge between two anchors of the same city yields empty as well.
        if (firstCity != null && secondCity != null && !firstCity.equals(secondCity)) {
            // City ids are sorted lexically so the pair reads the same whichever node comes first:
            // cities b and a give a<->b.
            return Optional.of(firstCity.compareTo(secondCity) < 0
                    ? firstCity + "<->" + secondCity : secondCity + "<->" + firstCity);
        }
        return Optional.empty();
    }

    /** Reasons why a pending assembly can no longer continue against the current input. */
    static List<String> continuationInvalidations(AssemblyAttemptIdentity pendingIdentity,
                                                  Optional<AssemblyAttemptIdentity> current,
                                                  boolean sameReadyGateways,
                                                  boolean backboneCurrent) {
        var changed = new ArrayList<String>();
        // Without a current identity the input could not be built, which is reported as a single
        // tag instead of a list of components.
        if (current.isEmpty()) {
            changed.add("current_input_unavailable");
        } else {
            changed.addAll(pendingIdentity.changedComponents(current.orElseThrow()));
        }
        // The caller passes a reference comparison of gateway sets, so a re-resolved set counts as
        // changed even when its content is equal.
        if (!sameReadyGateways) {
            changed.add("ready_capability");
        }
        if (!backboneCurrent) {
            changed.add("backbone_currentness");
        }
        // An empty list means the pending assembly may continue against the current input.
        return List.copyOf(changed);
    }

    /** True when only the structure snapshot changed. */
    static boolean deferAfterStructureOnlyInvalidation(List<String> changed) {
        // Exact list equality: a list with structure_snapshot and any other tag returns false, so
        // only a lone structure change defers.
        return List.of("structure_snapshot").equals(changed);
    }

    /**
     * ACTIVATED is returned after a new or restored plan was bound in this call, and it alone
     * triggers the deferred-chunk wake in reconcileTimed. ALREADY_ACTIVE means the bound plan
     * already covers the census and the known structures.
     */
    public enum Outcome {
        WAITING_FOR_ASSEMBLER,
        WAITING_FOR_CURRENT_CENSUS,
        PLANNING_IN_PROGRESS,
        TOPOLOGY_REJECTED,
        WAITING_FOR_COMPLETE_INPUT,
        PREPARED_REVISION_REJECTED,
        PUBLICATION_REJECTED,
        CURRENT_CENSUS_CHANGED,
        NATIVE_EVIDENCE_REJECTED,
        ACTIVATION_REJECTED,
        ACTIVATED,
        ALREADY_ACTIVE
    }

    /**
     * Verdicts of assessRevision. Only the two ACCEPTED values let reconcileCurrent continue
     * toward publication; any other value becomes, by name, the detail of a
     * PREPARED_REVISION_REJECTED result.
     */
    public enum RevisionAdmission {
        ACCEPTED_INITIAL,
        ACCEPTED_INCREMENTAL,
        STALE_CENSUS,
        CITY_ROSTER_MISMATCH,
        INITIAL_GRAPH_MISMATCH,
        INCREMENTAL_BASE_REQUIRED,
        INCREMENTAL_BASE_CENSUS_MISMATCH,
        INCREMENTAL_CITY_NOT_ADDED,
        INCREMENTAL_GRAPH_REJECTED,
        INCREMENTAL_GRAPH_MISMATCH,
        NON_MONOTONIC_REVISION
    }

    /**
     * revision is never negative, and publicationStatus is present only on results produced after
     * publication stored a commit.
     */
    public record Result(Outcome outcome,
                         String detail,
                         String citiesIndexRootSha256,
                         long revision,
                         Optional<RoadPlanCommitResult.Status> publicationStatus) {
        /**
         * Nulls are rejected for every reference field; empty strings are allowed for both the
         * detail and the index root.
         */
        public Result {
            Objects.requireNonNull(outcome, "outcome");
            detail = Objects.requireNonNull(detail, "detail");
            citiesIndexRootSha256 = Objects.requireNonNull(citiesIndexRootSha256, "citiesIndexRootSha256");
            publicationStatus = Objects.requireNonNull(publicationStatus, "publicationStatus");
            if (revision < 0) throw new IllegalArgumentException("NEGATIVE_REVISION");
        }

        /**
         * Used before any census is read, so the index root is empty and the revision zero.
         */
        static Result waiting(Outcome outcome, String detail) {
            return new Result(outcome, detail, "", 0L, Optional.empty());
        }

        /**
         * Carries the census root and revision that the rejection refers to, with no publication
         * status.
         */
        static Result rejected(Outcome outcome, String detail, String rootSha256, long revision) {
            return new Result(outcome, detail, rootSha256, revision, Optional.empty());
        }
    }

    /** Revision currently active for a level in this process. */
    record ActiveRevision(CurrentRoadPlanRevisionAssembler.CensusPin census, long revision, SparseRoadGraph graph) {}

    private final GraphPlanningLimits graphLimits;
    private final GatewayBackboneLimits backboneLimits;
    /**
     * Set at most once through bindAssembler; the tick handler returns early while it is null.
     */
    private final AtomicReference<CurrentRoadPlanRevisionAssembler> assembler = new AtomicReference<>();
    /**
     * Witness of the revision last seen active for each level; assessRevision takes it as the
     * in-process base an increment must extend, and revoke clears it per server.
     */
    private final Map<ServerLevel, ActiveRevision> active = new IdentityHashMap<>();
    /**
     * Keyed by server, not by level, so one tick gate covers the whole server.
     */
    private final Map<MinecraftServer, Integer> lastAttemptTick = new IdentityHashMap<>();
    /**
     * Gateway sets per level, resolved with CurrentCityGatewaySet.resolve and checked with
     * requireCurrent; an empty resolution makes reconcile wait and drop any pending work.
     */
    private final PositiveCurrentWitnessCache<ServerLevel, CurrentCityGatewaySet> gatewaySets =
            new PositiveCurrentWitnessCache<>();
    /**
     * Signature of the last result logged for each level.
     */
    private final Map<ServerLevel, OutcomeSignature> lastOutcome = new IdentityHashMap<>();
    /**
     * At most one cached failure per level; a newer failure replaces the previous one.
     */
    private final Map<ServerLevel, FailedAssemblyAttempt> failedAssemblyAttempts = new IdentityHashMap<>();
    /**
     * Assembly work that spans several ticks, removed whenever the census, the input identity or a
     * cached failure shows it can no longer continue.
     */
    private final Map<ServerLevel, PendingProductionAssembly> pendingAssemblies = new IdentityHashMap<>();

    /**
     * Target for a whole server tick, 40,000,000 ns. The assembler's allowance is what remains
     * after the server's average tick time, less this coordinator's own average.
     */
    private static final long TARGET_TICK_NANOS = 40_000_000L;
    /**
     * Moving average of reconcile wall time, moved by one eighth of the difference on each call.
     */
    private long ownReconcileNanosEma;
    /**
     * Allowance granted on the most recent tick, readable through lastAllowanceNanos.
     */
    private long lastAllowanceNanos;

    /** Cooperative production assembly state carried across ticks for one level. */
    private static final class PendingProductionAssembly {
        /**
         * Rebuilt after each activated stage so that later continuation checks compare against the
         * graph that was just activated.
         */
        AssemblyAttemptIdentity identity;
        final CurrentCityGatewaySet gateways;
        final CurrentV4GatewayTerminalAuthority terminalAuthority;
        /**
         * Backbone planned when the assembly began; alternatives and construction sections are
         * derived from it, not from the latest alternative.
         */
        final CurrentCityBackboneCandidate original;
        /**
         * Current candidate, replaced by each accepted initial alternative.
         */
        CurrentCityBackboneCandidate backbone;
        /**
         * Continuation for the full-backbone attempt; city-pair and section stages carry their own
         * continuations.
         */
        ProductionCurrentRoadPlanRevisionAssembler.ProductionAssemblyContinuation continuation =
                new ProductionCurrentRoadPlanRevisionAssembler.ProductionAssemblyContinuation();
        /**
         * First attempt whose failure started the alternative loop, kept only for the completion
         * log line.
         */
        ProductionCurrentRoadPlanRevisionAssembler.ProductionAssemblyAttempt initialFailure;
        /**
         * Cumulative deferred edges handed to every alternative replan; each entry is bound to the
         * graph digest it failed in.
         */
        final ArrayList<SparseGraphPlanner.DeferredEdge> failedEdges = new ArrayList<>();
        /**
         * Edge ids reported as accepted across attempts; a later attempt may not report any of
         * them as failed.
         */
        final LinkedHashSet<String> acceptedEdgeIds = new LinkedHashSet<>();
        /** Crossing edge ids of city-pair stages already scheduled. */
        final Set<String> attemptedCityPairs = new HashSet<>();
        /**
         * Non-null while a complete city-pair stage is being proved, and cleared when that proof
         * is rejected or its stage is activated.
         */
        ProductionCurrentRoadPlanRevisionAssembler.CityPairStagePreparation cityStage;
        /**
         * Construction section survey; once it is set, a runtime failure no longer discards the
         * pending assembly.
         */
        CurrentConstructionSectionPlanner sections;
        /**
         * Section currently offered to the assembler; it is cleared when activated, when not
         * admitted, or when deferred because a committed stage owns its chunks.
         */
        CurrentCityBackboneCandidate sectionStage;
        ProductionCurrentRoadPlanRevisionAssembler.ProductionAssemblyContinuation sectionContinuation;
        /**
         * When set, reconcileCurrent returns it directly on later ticks instead of doing more
         * work, and the tick gate goes back to the retry interval.
         */
        Result remainingStageWork;
        /** Set when any retried attempt ended without proof within its budget. */
        boolean budgetUnproven;
        /** Set once the initial complete-pair proof is exhausted; construction sections are planned afterwards. */
        boolean constructionFallback;

        /**
         * original and backbone start as the same candidate; only backbone moves as alternatives
         * are accepted.
         */
        PendingProductionAssembly(AssemblyAttemptIdentity identity,
                                  CurrentCityGatewaySet gateways,
                                  CurrentV4GatewayTerminalAuthority terminalAuthority,
                                  CurrentCityBackboneCandidate backbone) {
            this.identity = identity;
            this.gateways = gateways;
            this.terminalAuthority = terminalAuthority;
            this.original = backbone;
            this.backbone = backbone;
        }
    }

    CurrentRoadPlanRuntimeCoordinator(GraphPlanningLimits graphLimits, GatewayBackboneLimits backboneLimits) {
        this.graphLimits = Objects.requireNonNull(graphLimits, "graphLimits");
        this.backboneLimits = Objects.requireNonNull(backboneLimits, "backboneLimits");
    }

    /** Binds once; binding the already bound assembler again is accepted. */
    public boolean bindAssembler(CurrentRoadPlanRevisionAssembler candidate) {
        Objects.requireNonNull(candidate, "candidate");
        CurrentRoadPlanRevisionAssembler bound = assembler.get();
        // Binding the same instance again returns true without touching the reference.
        if (bound == candidate) return true;
        // A different assembler is refused once any assembler is bound.
        if (bound != null) return false;
        // When another thread wins the race, the call still succeeds if that thread bound this
        // same candidate.
        return assembler.compareAndSet(null, candidate) || assembler.get() == candidate;
    }

    /**
     * Runs only on the server thread while the server is running and not stopped, and only after
     * an assembler is bound.
     */
    public static void onServerTickPost(ServerTickEvent.Post event) {
        if (event == null) return;
        MinecraftServer server = event.getServer();
        if (server == null || !server.isSameThread() || !server.isRunning() || server.isStopped()
                || INSTANCE.assembler.get() == null) {
            return;
        }
        // Only the overworld is reconciled; the tick count feeds the retry gate.
        int tick = server.getTickCount();
        ServerLevel level = server.overworld();
        // The gate is read and stamped under the coordinator's monitor. With a pending assembly
        // that holds no result, every tick runs so slices keep moving; otherwise ticks within
        // RETRY_INTERVAL_TICKS of the last attempt are skipped. A tick count lower than the stamp
        // opens the gate.
        synchronized (INSTANCE) {
            Integer last = INSTANCE.lastAttemptTick.get(server);
            PendingProductionAssembly pending = INSTANCE.pendingAssemblies.get(level);
            if ((pending == null || pending.remainingStageWork != null)
                    && last != null && tick >= last && tick - last < RETRY_INTERVAL_TICKS) return;
            // The stamp is written before reconciling, so a slow or failed reconcile still waits
            // out the interval afterwards.
            INSTANCE.lastAttemptTick.put(server, tick);
        }
        // The allowance is set before reconcile so the assembler's slice in this call uses this
        // tick's budget.
        INSTANCE.adaptTickAllowance(server);
        // A null overworld leaves only the allowance update; otherwise the result is logged when
        // it differs from the previous one.
        if (level != null) INSTANCE.logIfChanged(level, INSTANCE.reconcile(level));
    }

    /**
     * Grants the assembler what remains of the tick target after the average tick time less this coordinator's own
     * share; an unavailable average grants nothing.
     */
    private void adaptTickAllowance(MinecraftServer server) {
        long average;
        // An average that cannot be read is treated as unknown.
        try {
            average = server.getAverageTickTimeNanos();
        } catch (RuntimeException ignored) {
            average = Long.MAX_VALUE;
        }
        // Example: an average of 30,000,000 ns and an own average of 5,000,000 give 25,000,000 of
        // other work and an allowance of 15,000,000 ns. If the own average exceeds the average,
        // the other work clamps to zero and the full 40,000,000 is offered.
        long neighborhood = average == Long.MAX_VALUE
                ? Long.MAX_VALUE
                : Math.max(0L, average - ownReconcileNanosEma);
        // An unknown average yields a zero-nanosecond allowance; when the other work exceeds the
        // target, a negative figure is passed to forNanos.
        var allowance = ProductionCurrentRoadPlanRevisionAssembler.TickAllowance.forNanos(
                neighborhood == Long.MAX_VALUE ? 0L : TARGET_TICK_NANOS - neighborhood);
        // The allowance is stored statically on the assembler, so it governs whichever slice runs
        // next.
        ProductionCurrentRoadPlanRevisionAssembler.setTickAllowance(allowance);
        lastAllowanceNanos = allowance.nanos();
    }

    long lastAllowanceNanos() {
        return lastAllowanceNanos;
    }

    /** Reconciles one server level and folds the time spent into an exponential moving average. */
    public Result reconcile(ServerLevel level) {
        // Timing covers the whole reconcile, including publication and activation, and is recorded
        // even when reconcileTimed throws.
        long started = System.nanoTime();
        try {
            return reconcileTimed(level);
        } finally {
            long own = Math.max(0L, System.nanoTime() - started);
            // Integer average with weight one eighth: from 8,000,000, a call of 16,000,000 moves
            // it to 9,000,000.
            ownReconcileNanosEma += (own - ownReconcileNanosEma) / 8;
        }
    }

    private Result reconcileTimed(ServerLevel level) {
        Result result = reconcileCurrent(level);
        PendingProductionAssembly pending = pendingAssemblies.get(level);
        // Once a construction survey exists, a rejection from admission or later steps is held as
        // remaining work, so later ticks return it unchanged until the pending assembly is
        // discarded.
        if (pending != null && pending.sections != null && holdsConstructionAttempt(result.outcome())) {
            pending.remainingStageWork = result;
        }
        if (result.outcome() == Outcome.ACTIVATED) {
            // Chunks loaded before a plan existed are woken whenever a plan is activated,
            // including a restored stage lineage.
            RoadDeferredCurrentChunkQueue.wakeLoadedBeforePlan(level);
        }
        return result;
    }

    /** Rejections after which a pending construction attempt is held instead of retried every tick. */
    static boolean holdsConstructionAttempt(Outcome outcome) {
        return switch (outcome) {
            case PREPARED_REVISION_REJECTED,
                    PUBLICATION_REJECTED,
                    NATIVE_EVIDENCE_REJECTED,
                    ACTIVATION_REJECTED -> true;
            // Waiting and in-progress outcomes are not held, so the survey keeps moving on each
            // tick.
            default -> false;
        };
    }

    /**
     * Pipeline for one level. It resolves gateways and structures, restores a persisted lineage
     * when nothing is active, and returns ALREADY_ACTIVE when the bound plan covers everything. It
     * then builds the input identity, checks the failure cache, and discards pending work whose
     * inputs moved. After that it plans a backbone, runs production slices (city-pair stage,
     * construction section, or full plan with alternatives), and finally admits, publishes,
     * commits evidence and activates. A RuntimeException becomes a waiting
     * PREPARED_REVISION_REJECTED result.
     */
    private Result reconcileCurrent(ServerLevel level) {
        var source = assembler.get();
        if (source == null) return Result.waiting(Outcome.WAITING_FOR_ASSEMBLER, "ROAD_PLAN_REVISION_ASSEMBLER_NOT_BOUND");
        // The level's server must own the current thread; the monitor is taken only around shared
        // maps, not around planning.
        if (level == null || level.getServer() == null || !level.getServer().isSameThread()) {
            return Result.waiting(Outcome.WAITING_FOR_CURRENT_CENSUS, "ROAD_COORDINATOR_REQUIRES_SERVER_THREAD_LEVEL");
        }
        // Read before the gateway checks, and read again after a restore attempt finds nothing
        // persisted.
        Optional<RoadRuntimePlanBinding.Binding> activeBinding = RoadRuntimePlanBinding.INSTANCE.currentFor(level);
        try {
            // Without a complete current census any pending assembly is dropped, since its gateway
            // set can no longer match.
            CurrentCityGatewaySet gateways = gatewaySets.resolve(level, CurrentCityGatewaySet::resolve,
                    CurrentCityGatewaySet::requireCurrent).orElse(null);
            if (gateways == null) {
                pendingAssemblies.remove(level);
                return Result.waiting(Outcome.WAITING_FOR_CURRENT_CENSUS,
                        "COMPLETE_CURRENT_READY_GATEWAY_CENSUS_UNAVAILABLE");
            }
            // Structure targets are optional; their absence appears in the input identity as
            // NO_STRUCTURE_SNAPSHOT.
            Optional<CurrentChunkStructureTargetRegistry.Snapshot> structures =
                    CurrentChunkStructureTargetRegistry.INSTANCE.currentFor(level, gateways);
            PendingProductionAssembly pending = pendingAssemblies.get(level);
            /* A pending assembly keeps the terminal authority it started with while the gateway set is unchanged. */
            CurrentV4GatewayTerminalAuthority terminalAuthority =
                    source != ProductionCurrentRoadPlanRevisionAssembler.INSTANCE ? null
                            : pending != null && pending.gateways == gateways ? pending.terminalAuthority
                            : CurrentV4GatewayTerminalAuthority.resolve(level, gateways).orElse(null);
            // Only the production assembler, with no active plan and no pending work, tries
            // restoration. A non-null result ends the call; null means nothing is persisted, so
            // the binding is read again and a fresh search follows.
            if (source == ProductionCurrentRoadPlanRevisionAssembler.INSTANCE && activeBinding.isEmpty()
                    && pending == null) {
                Result restored = restoreStageBeforeSearch(level, gateways, terminalAuthority);
                if (restored != null) return restored;
                activeBinding = RoadRuntimePlanBinding.INSTANCE.currentFor(level);
            }
            // Engineered graph of the bound plan, used as the base for the input identity and for
            // incremental backbone planning.
            Optional<SparseRoadGraph> activeInitial = activeBinding
                    .map(binding -> binding.bundle().engineeredNetwork().graph());
            if (activeBinding.isPresent()) {
                RoadRuntimePlanBinding.Binding binding = activeBinding.orElseThrow();
                long revision = binding.bundle().manifest().revision();
                // The witness is refreshed from the binding on each call so that admission
                // compares against what is actually bound.
                synchronized (this) {
                    active.put(level, new ActiveRevision(census(binding.cityGateways()), revision,
                            binding.bundle().engineeredNetwork().graph()));
                }
                // The bound plan suffices when it is not a partial stage of the current
                // publications and, when structures are known, its recorded structure connections
                // match the snapshot.
                if (!CityConnectionStageBinding.assess(gateways.publications(), binding.bundle().graph())
                        .partial() && (structures.isEmpty() || alreadyCovers(binding, structures.orElseThrow()))) {
                    // Both the cached failure and the pending work go, because nothing is left to
                    // assemble.
                    clearAssemblyFailure(level);
                    pendingAssemblies.remove(level);
                    return new Result(Outcome.ALREADY_ACTIVE, "", binding.index().canonicalRootSha256(), revision, Optional.empty());
                }
            }
            // For a non-production assembler the identity is empty by design, and planning
            // continues without the failure cache or continuation checks.
            Optional<AssemblyAttemptIdentity> inputIdentity = productiveAssemblyInputIdentity(
                    level, source, gateways, structures, activeInitial, terminalAuthority);
            if (inputIdentity.isEmpty()) {
                pendingAssemblies.remove(level);
                if (source == ProductionCurrentRoadPlanRevisionAssembler.INSTANCE) {
                    return Result.waiting(Outcome.WAITING_FOR_COMPLETE_INPUT,
                            "CURRENT_PRODUCTION_INPUT_IDENTITY_UNAVAILABLE");
                }
            } else {
                // A cached failure for the identical input is replayed without replanning; a
                // differing input evicts it inside cachedAssemblyFailure.
                Result cachedFailure = cachedAssemblyFailure(level, inputIdentity.orElseThrow()).orElse(null);
                if (cachedFailure != null) {
                    pendingAssemblies.remove(level);
                    return cachedFailure;
                }
            }
            // For pending work, tags name what moved since it started: input roots, a re-resolved
            // gateway set, or a backbone that is no longer current.
            List<String> changedInputs = pending == null ? List.<String>of()
                    : continuationInvalidations(pending.identity, inputIdentity,
                    pending.gateways == gateways,
                    pending.backbone.requireCurrent(level));
            if (!changedInputs.isEmpty()) {
                LOGGER.info("DTC Road pending assembly discarded input={} changed={}",
                        pending.identity.diagnosticDigest(), changedInputs);
                pendingAssemblies.remove(level);
                pending = null;
                // A change to the structure snapshot alone returns in-progress with the active
                // revision instead of replanning in the same call; with no pending work left, the
                // next attempt waits for the retry interval.
                if (deferAfterStructureOnlyInvalidation(changedInputs)) {
                    return Result.rejected(Outcome.PLANNING_IN_PROGRESS,
                            "STRUCTURE_SNAPSHOT_CHANGED_BOUNDED_RETRY",
                            gateways.index().canonicalRootSha256(),
                            activeBinding.map(binding -> binding.bundle().manifest().revision()).orElse(0L));
                }
            }
            // A held result ends the call until the inputs change and the pending assembly is
            // discarded.
            if (pending != null && pending.remainingStageWork != null) return pending.remainingStageWork;
            // Reusing the pending candidate avoids planning the backbone again on every slice.
            CurrentCityBackboneCandidate backbone = pending != null ? pending.backbone : null;
            if (backbone == null) {
                // An active construction-section graph is filtered out, so topology is planned as
                // if nothing were active.
                var attempt = CurrentCityBackboneCandidate.planCurrentAttempt(level, gateways,
                        structures, activeInitial.filter(graph -> ConstructionSectionDescriptor.assessGraph(graph).isEmpty()),
                        graphLimits, backboneLimits, defaultIncrementalLimits());
                backbone = attempt.candidate().orElse(null);
                if (backbone == null) {
                    // Without a candidate there is no topology to assemble; the planner's detail
                    // is reported with revision zero.
                    return Result.rejected(Outcome.TOPOLOGY_REJECTED, attempt.detail(), gateways.index().canonicalRootSha256(), 0L);
                }
            }
            // Default detail kept when a non-production assembler prepares nothing.
            String rejectionDetail = "TERRAIN_OR_SAFETY_BOUND_ROAD_INPUT_INCOMPLETE";
            // Set from the finished production attempt when its failure counts as cacheable for
            // this input.
            boolean finalConstructionFallback = false;
            CurrentRoadPlanRevisionAssembler.PreparedRevision prepared;
            if (source == ProductionCurrentRoadPlanRevisionAssembler.INSTANCE) {
                ProductionCurrentRoadPlanRevisionAssembler production =
                        ProductionCurrentRoadPlanRevisionAssembler.INSTANCE;
                // inputIdentity is present here, because the production path returned earlier when
                // it was empty.
                if (pending == null) {
                    pending = new PendingProductionAssembly(inputIdentity.orElseThrow(), gateways, terminalAuthority, backbone);
                    pendingAssemblies.put(level, pending);
                    LOGGER.info("DTC Road cooperative assembly started input={}",
                            pending.identity.diagnosticDigest());
                }
                /* Construction sections are planned after the complete-pair fallback or while the active graph is
                 * itself a construction section.
                 */
                boolean constructionTerminal = pending.constructionFallback
                        || (activeInitial.isPresent()
                        && !ConstructionSectionDescriptor.assessGraph(activeInitial.orElseThrow()).isEmpty());
                if (constructionTerminal) {
                    // The survey is built once per pending assembly from the original backbone's
                    // graph and gateway stubs.
                    if (pending.sections == null) {
                        pending.sections = CurrentConstructionSectionPlanner
                                .gatewayOutward(pending.original.graph(), pending.original.topology().stubs());
                        // A revision above zero means committed stages exist, so the survey must
                        // skip their sections and chunks.
                        if (activeBinding.isPresent()
                                && activeBinding.orElseThrow().bundle().manifest().revision() > 0L) {
                            List<RoadRuntimePlanBinding.Binding> stages =
                                    RoadRuntimePlanBinding.INSTANCE.currentStageBindings(level);
                            List<ConstructionSectionDescriptor> occupied = stages.stream()
                                    .flatMap(binding -> ConstructionSectionDescriptor
                                            .assessGraph(binding.bundle().graph()).stream()).toList();
                            // Chunks already owned by committed stages, which later sections must
                            // avoid.
                            Set<ChunkKey> occupiedChunks = new HashSet<>();
                            for (var binding : stages) occupiedChunks.addAll(binding.bundle()
                                    .chunkArchive().chunks());
                            /* Resume beyond a committed single-section stage of this residual graph whose writer
                             * recorded a route obstruction; otherwise resume after all committed sections.
                             */
                            ConstructionSectionDescriptor exactObstruction = null;
                            RoadWriterObstructionJournal.Entry durableObstruction = null;
                            String residualRoot = pending.original.graph().deterministicDigest();
                            for (var binding : stages) {
                                var candidates = ConstructionSectionDescriptor.assessGraph(binding.bundle().graph());
                                // Only stages that hold exactly one section qualify for the
                                // obstruction resume.
                                if (candidates.size() != 1) continue;
                                // A candidate must share this residual graph's topology root, be
                                // known to the survey, and not already be continued beyond by
                                // another committed section.
                                var candidate = candidates.getFirst();
                                if (!candidate.fullTopologyRootSha256().equals(residualRoot)
                                        || !pending.sections.hasSurveySource(candidate)
                                        || RoadWriterObstructionJournal
                                        .continuedBeyond(candidate, occupied)) continue;
                                // The writer's obstruction journal is reopened for that stage; the
                                // first stage with a recorded route obstruction wins and ends the
                                // scan.
                                var reopened = RoadWriterObstructionJournal.reopen(level, binding);
                                if (reopened.isPresent() && reopened.orElseThrow().routeObstruction()) {
                                    exactObstruction = candidate;
                                    durableObstruction = reopened.orElseThrow();
                                    break;
                                }
                            }
                            if (exactObstruction != null) {
                                // Next ordinal is one past the highest committed: sections 0, 1
                                // and 3 give 4, and no sections give 0.
                                int nextOrdinal = occupied.stream().mapToInt(ConstructionSectionDescriptor::sectionOrdinal)
                                        .max().orElse(-1) + 1;
                                // A fresh planner replaces the one built above so the resume
                                // starts from an unsurveyed state.
                                pending.sections = new CurrentConstructionSectionPlanner(
                                        pending.original.graph(), pending.original.topology().stubs());
                                pending.sections.resumeBeyondCommittedSection(exactObstruction, occupiedChunks, nextOrdinal);
                                LOGGER.info("DTC Road independent far-side survey obstruction={} section={} next_ordinal={} source={}",
                                        durableObstruction.obstruction().kind(), exactObstruction.sectionOrdinal(),
                                        nextOrdinal, exactObstruction.sourceEdgeId());
                            } else {
                                // Without a recorded obstruction, the survey resumes after every
                                // committed section.
                                pending.sections.resumeAfter(occupied, occupiedChunks);
                            }
                        }
                    }
                    // A new section is polled only when none is in flight.
                    if (pending.sectionStage == null) {
                        Set<ChunkKey> occupied = new HashSet<>();
                        for (var binding : RoadRuntimePlanBinding.INSTANCE.currentStageBindings(level)) {
                            occupied.addAll(binding.bundle().chunkArchive().chunks());
                        }
                        // Occupied chunks are refreshed before each poll, since stages may have
                        // been appended since the survey began.
                        pending.sections.updateOccupiedChunks(occupied);
                        // Without bound terrain the survey is kept and the call waits.
                        DtcV4TerrainView terrain = DtcCities.findBoundV4Terrain(level).orElse(null);
                        if (terrain == null) {
                            return Result.waiting(Outcome.WAITING_FOR_COMPLETE_INPUT,
                                    "CONSTRUCTION_TERRAIN_UNAVAILABLE");
                        }
                        var next = pending.sections.poll(terrain);
                        // An empty poll means either that the survey is exhausted, which is held
                        // as remaining work and leaves the network interrupted, or that more
                        // surveying remains for later ticks.
                        if (next.isEmpty()) {
                            Result waiting = Result.rejected(
                                    pending.sections.exhausted() ? Outcome.WAITING_FOR_COMPLETE_INPUT : Outcome.PLANNING_IN_PROGRESS,
                                    pending.sections.exhausted()
                                            ? "CONSTRUCTION_SURVEY_COMPLETE_INTERRUPTED_NETWORK"
                                            : "CONSTRUCTION_SECTION_SURVEY_PENDING",
                                    gateways.index().canonicalRootSha256(),
                                    activeBinding.map(binding -> binding.bundle().manifest().revision()).orElse(0L));
                            if (pending.sections.exhausted()) pending.remainingStageWork = waiting;
                            return waiting;
                        }
                        // Turns the polled section into a candidate derived from the original
                        // backbone; a missing section throws into the runtime catch below.
                        pending.sectionStage = pending.original.constructionSection(next.orElseThrow()).orElseThrow();
                        /* Each offered section starts with a fresh continuation. */
                        pending.sectionContinuation =
                                new ProductionCurrentRoadPlanRevisionAssembler.ProductionAssemblyContinuation();
                        LOGGER.info("DTC Road construction section offered ordinal={} source={} start={} end={} boundaries={}",
                                next.orElseThrow().descriptor().sectionOrdinal(),
                                next.orElseThrow().descriptor().sourceEdgeId(),
                                next.orElseThrow().descriptor().endPositions().getFirst(),
                                next.orElseThrow().descriptor().endPositions().getLast(),
                                next.orElseThrow().descriptor().boundaryReasons());
                    }
                }
                // Chooses the candidate and continuation for this slice, and a city-pair stage
                // replaces any backbone chosen before it.
                boolean sectionStage = pending.sectionStage != null;
                if (sectionStage) backbone = pending.sectionStage;
                boolean cityPairStage = pending.cityStage != null;
                if (cityPairStage) backbone = pending.cityStage.candidate();
                ProductionCurrentRoadPlanRevisionAssembler.ProductionAssemblyContinuation activeContinuation =
                        sectionStage ? pending.sectionContinuation
                                : cityPairStage ? pending.cityStage.continuation() : pending.continuation;
                // One bounded slice of production work under the allowance set for this tick.
                var production_attempt = production.attemptSlice(level, gateways, backbone,
                        pending.terminalAuthority, activeContinuation);
                // A finished but unadmitted section is dropped. Before that, the survey may rewind
                // a speculative water section or move to a longer city exit, and the next tick
                // polls again.
                if (sectionStage && !production_attempt.pending() && production_attempt.prepared().isEmpty()) {
                    LOGGER.info("DTC Road construction section not admitted graph={} budget_unproven={} detail={}",
                            backbone.graph().deterministicDigest(), production_attempt.budgetUnproven(),
                            production_attempt.detail());
                    if (pending.sections.retryRejectedBridgeOffer()) {
                        LOGGER.info("DTC Road speculative water section rejected; exact dry construction fallback resumed");
                    } else if (pending.sections.retryFailedGatewayOffer()) {
                        LOGGER.info("DTC Road gateway proof rejected; next bounded city-exit length resumed");
                    }
                    pending.sectionStage = null;
                    pending.sectionContinuation = null;
                    return Result.rejected(Outcome.PLANNING_IN_PROGRESS,
                            "CONSTRUCTION_SECTION_NOT_ADMITTED:" + production_attempt.detail(),
                            gateways.index().canonicalRootSha256(), 0L);
                }
                /* Without an active graph, schedule the first acceptable complete city-pair stage before the full plan. */
                if (!cityPairStage && !sectionStage && activeInitial.isEmpty()) {
                    // Tried until one is found; the crossing edge is recorded so the same pair is
                    // not offered again within this assembly.
                    Optional<ProductionCurrentRoadPlanRevisionAssembler.CityPairStagePreparation> stage =
                            production.firstAcceptedCityPairStage(backbone, pending.continuation, pending.attemptedCityPairs);
                    if (stage.isPresent()) {
                        pending.cityStage = stage.orElseThrow();
                        pending.attemptedCityPairs.add(pending.cityStage.crossingEdgeId());
                        LOGGER.info("DTC Road complete gateway-pair proof scheduled crossing={} full_graph={} pair_graph={}",
                                pending.cityStage.crossingEdgeId(), pending.backbone.graph().deterministicDigest(),
                                pending.cityStage.candidate().graph().deterministicDigest());
                        // Scheduling ends the call; proof slices for the pair begin on the next
                        // tick.
                        return Result.rejected(Outcome.PLANNING_IN_PROGRESS,
                                "COMPLETE_CITY_PAIR_PROOF_SCHEDULED:" + pending.cityStage.crossingEdgeId(),
                                gateways.index().canonicalRootSha256(), 0L);
                    }
                }
                // Unfinished work returns in-progress, and the gate lets the very next tick
                // continue.
                if (production_attempt.pending()) {
                    return Result.rejected(Outcome.PLANNING_IN_PROGRESS,
                            cityPairStage ? "COMPLETE_CITY_PAIR_PROOF_PENDING"
                                    : "CURRENT_PROFILE_QUERY_SLICE_PENDING",
                            gateways.index().canonicalRootSha256(), 0L);
                }
                // From here the attempt is finished, with or without a prepared revision.
                prepared = production_attempt.prepared().orElse(null);
                rejectionDetail = production_attempt.detail();
                finalConstructionFallback = production_attempt.cacheableFailure();
                // A rejected pair proof is dropped; a later slice may schedule another untried
                // pair.
                if (cityPairStage && prepared == null) {
                    String crossing = pending.cityStage.crossingEdgeId();
                    pending.cityStage = null;
                    return Result.rejected(Outcome.PLANNING_IN_PROGRESS,
                            "COMPLETE_CITY_PAIR_PROOF_REJECTED:" + crossing + ':' + production_attempt.detail(),
                            gateways.index().canonicalRootSha256(), 0L);
                }
                // Alternative loop, used only for a full initial backbone with no active plan
                // whose finished attempt returned a retry hint.
                if (prepared == null && activeInitial.isEmpty() && !backbone.isCityStage()
                        && production_attempt.retryHint().isPresent()) {
                    // Sticky across alternatives: once any attempt ran out of budget, the final
                    // detail reports the result as unproven.
                    pending.budgetUnproven |= production_attempt.budgetUnproven();
                    var hint = production_attempt.retryHint().orElseThrow();
                    List<String> concreteFaultFailures = production_attempt.failedEdgeIds();
                    List<String> concreteFaultAccepted = production_attempt.acceptedEdgeIds();
                    // The hint must refer to the backbone just attempted; otherwise its edge ids
                    // would be read against the wrong graph.
                    if (!hint.originalGraphRootSha256().equals(backbone.graph().deterministicDigest())) {
                        rejectionDetail = "INITIAL_TOPOLOGY_RETRY_BINDING_MISMATCH";
                    } else if (concreteFaultFailures.isEmpty() || pending.failedEdges.size()
                            + concreteFaultFailures.size() >= graphLimits.maxCandidateEdges()) {
                        // Stops when the attempt named no failing edge or when the cumulative
                        // failures would reach the candidate edge limit: 10 recorded plus 3 new
                        // against a limit of 13 stops.
                        rejectionDetail = "INITIAL_TOPOLOGY_RETRY_CANDIDATE_LIMIT";
                    } else {
                        // Index of the attempted backbone's edges by id.
                        Map<String, RoadEdge> candidateEdges = new HashMap<>();
                        backbone.graph().edges().forEach(edge -> candidateEdges.put(edge.id(), edge));
                        HashSet<String> gatewayEdges = new HashSet<>();
                        // Gateway leaf edges may be neither deferred nor counted as accepted.
                        backbone.topology().stubs().forEach(stub -> gatewayEdges.add(stub.leafEdge().id()));
                        HashSet<String> recordedFailures = new HashSet<>();
                        pending.failedEdges.forEach(edge -> recordedFailures.add(edge.edgeId()));
                        Set<String> accepted = Set.copyOf(pending.acceptedEdgeIds);
                        // A reported failure is refused when unknown, a gateway leaf, already
                        // accepted, or already deferred.
                        boolean mismatch = concreteFaultFailures.stream().anyMatch(edgeId -> !candidateEdges.containsKey(edgeId)
                                || gatewayEdges.contains(edgeId) || accepted.contains(edgeId)
                                || recordedFailures.contains(edgeId));
                        // A reported acceptance is refused when unknown, a gateway leaf, also
                        // reported failed, or already deferred.
                        mismatch |= concreteFaultAccepted.stream().anyMatch(edgeId -> !candidateEdges.containsKey(edgeId)
                                || gatewayEdges.contains(edgeId) || concreteFaultFailures.contains(edgeId)
                                || recordedFailures.contains(edgeId));
                        if (mismatch) {
                            rejectionDetail = "INITIAL_TOPOLOGY_RETRY_EDGE_STATE_MISMATCH";
                        } else {
                            // The merged sets are built aside and copied into pending only when an
                            // alternative is found.
                            var nextAccepted = new LinkedHashSet<>(pending.acceptedEdgeIds);
                            nextAccepted.addAll(concreteFaultAccepted);
                            var nextFailed = new ArrayList<>(pending.failedEdges);
                            for (String edgeId : concreteFaultFailures) {
                                RoadEdge edge = candidateEdges.get(edgeId);
                                // Each deferral carries the digest of the graph it failed in, with
                                // both endpoint ids.
                                nextFailed.add(new SparseGraphPlanner.DeferredEdge(backbone.graph().deterministicDigest(),
                                        edge.id(), edge.firstNodeId(), edge.secondNodeId()));
                            }
                            // City ids by anchor node, used only to label the failing edges in the
                            // log.
                            Map<String, String> cityByStubAnchor = new HashMap<>();
                            backbone.topology().stubs()
                                    .forEach(stub -> cityByStubAnchor.put(stub.backboneAnchor().id(), stub.cityId()));
                            LOGGER.info("DTC Road bounded backbone edge retry edges={} city_pairs={} concrete_failures={} accepted_edges={} reason={}",
                                    concreteFaultFailures, concreteFaultFailures.stream()
                                            .map(edgeId -> realCityPairForEdge(cityByStubAnchor, candidateEdges.get(edgeId))
                                                    .orElse("NON_INTERCITY_EDGE"))
                                            .toList(), nextFailed.size(), nextAccepted.size(), production_attempt.detail());
                            /* Replan the initial backbone with the cumulative failed edges deferred. */
                            var alternative = CurrentCityBackboneCandidate.planInitialAlternative(
                                    pending.original, backbone, nextFailed, nextAccepted,
                                    graphLimits, backboneLimits, defaultIncrementalLimits());
                            var profiledAlternative = alternative.candidate().orElse(null);
                            if (profiledAlternative != null) {
                                // The continuation for the alternative is derived from the
                                // finished attempt.
                                pending.continuation = production.alternativeContinuation(profiledAlternative, production_attempt);
                                if (pending.initialFailure == null) pending.initialFailure = production_attempt;
                                // Cumulative failures and acceptances are replaced with the merged
                                // sets.
                                pending.failedEdges.clear();
                                pending.failedEdges.addAll(nextFailed);
                                pending.acceptedEdgeIds.clear();
                                pending.acceptedEdgeIds.addAll(nextAccepted);
                                pending.backbone = profiledAlternative;
                                // The alternative is profiled on the following ticks.
                                return Result.rejected(Outcome.PLANNING_IN_PROGRESS,
                                        "INITIAL_ALTERNATIVE_PROFILE_PENDING",
                                        gateways.index().canonicalRootSha256(), 0L);
                            }
                            // No alternative remains; a disconnection under an exhausted budget is
                            // worded as unproven, other failures as rejected.
                            rejectionDetail = terminalAlternativeDetail(alternative.detail(), pending.budgetUnproven);
                        }
                    }
                }
                // Logged once the alternative loop has ended, whether it ended in success or
                // failure.
                if (pending.initialFailure != null) {
                    LOGGER.info("DTC Road bounded initial backbone alternatives completed failed_edges={} accepted_edges={} original_graph={} final_graph={} first={} last={}",
                            pending.failedEdges.stream().map(SparseGraphPlanner.DeferredEdge::edgeId).toList(),
                            pending.acceptedEdgeIds.size(), pending.original.graph().deterministicDigest(),
                            backbone.graph().deterministicDigest(), pending.initialFailure.detail(),
                            production_attempt.detail());
                }
                // A cacheable failure of the initial full attempt switches to construction
                // sections on later ticks instead of caching the failure now.
                if (!cityPairStage && !sectionStage && activeInitial.isEmpty() && prepared == null && finalConstructionFallback) {
                    pending.constructionFallback = true;
                    LOGGER.info("DTC Road initial complete-pair proof exhausted; construction fallback scheduled detail={}",
                            production_attempt.detail());
                    return Result.rejected(Outcome.PLANNING_IN_PROGRESS,
                            "INITIAL_COMPLETE_PAIR_EXHAUSTED_CONSTRUCTION_FALLBACK:" + production_attempt.detail(),
                            gateways.index().canonicalRootSha256(), 0L);
                }
                // With a plan already active, a full non-stage attempt is held as remaining work
                // pinned to the active revision, whether or not it prepared a revision.
                if (!cityPairStage && !sectionStage && activeInitial.isPresent()) {
                    pending.remainingStageWork = Result.rejected(Outcome.WAITING_FOR_COMPLETE_INPUT,
                            "REMAINING_CITY_STAGE_DELTA_REQUIRED:" + production_attempt.detail(),
                            gateways.index().canonicalRootSha256(), activeBinding.orElseThrow()
                                    .bundle().manifest().revision());
                    return pending.remainingStageWork;
                }
                // A full plan is about to publish, so the pending state is released; stage
                // attempts keep it for the steps after activation.
                if (!cityPairStage && !sectionStage) pendingAssemblies.remove(level);
            } else {
                // Other assemblers prepare in one call, without slicing, alternatives or stages.
                prepared = source.assemble(level, gateways, backbone).orElse(null);
            }
            if (prepared == null) {
                Result result = Result.rejected(Outcome.WAITING_FOR_COMPLETE_INPUT, rejectionDetail,
                        gateways.index().canonicalRootSha256(), 0L);
                // A cacheable failure with a known input identity is replayed until that input
                // changes; otherwise any stale cached failure is cleared.
                if (finalConstructionFallback && inputIdentity.isPresent()) {
                    rememberAssemblyFailure(level, inputIdentity.orElseThrow(), result);
                } else {
                    clearAssemblyFailure(level);
                }
                return result;
            }
            clearAssemblyFailure(level);
            // The revision claimed by the prepared input, checked by assessRevision against the
            // witness.
            long revision = prepared.publicationInput().revision();
            CurrentRoadPlanRevisionAssembler.CensusPin census = census(gateways);
            ActiveRevision activeWitness;
            // The witness is read under the monitor because revoke may clear it.
            synchronized (this) { activeWitness = active.get(level); }
            RevisionAdmission admission = assessRevision(census, backbone.graph(), prepared, Optional.ofNullable(activeWitness));
            if (admission != RevisionAdmission.ACCEPTED_INITIAL && admission != RevisionAdmission.ACCEPTED_INCREMENTAL) {
                return Result.rejected(Outcome.PREPARED_REVISION_REJECTED, admission.name(), census.citiesIndexRootSha256(), revision);
            }

            /* A persisted stage head, or a city stage, makes this a stage-aware publication. */
            ProductionCurrentRoadPlanRevisionAssembler.StageRuntimeInputs stageInputs = null;
            RoadStageHeadStore.Scope stageScope = null;
            RoadStageHeadStore.Head stageHead = null;
            boolean stageAware = false;
            // Production plans need the stage policy and palettes even for a full plan, to look up
            // any persisted stage head.
            if (source == ProductionCurrentRoadPlanRevisionAssembler.INSTANCE) {
                stageInputs = ProductionCurrentRoadPlanRevisionAssembler.stageRuntimeInputs(
                        terminalAuthority, backbone.isConstructionStage()).orElse(null);
                if (stageInputs == null) {
                    return Result.rejected(Outcome.WAITING_FOR_COMPLETE_INPUT,
                            "CURRENT_STAGE_POLICY_OR_PALETTE_UNAVAILABLE", census.citiesIndexRootSha256(), revision);
                }
                stageScope = stageScope(gateways, stageInputs);
                var headResult = new RoadStageHeadStore()
                        .reopenExact(gateways.ready().worldStorageRoot(), stageScope);
                // A missing head is expected for a first publication; any other unaccepted status
                // blocks.
                if (!headResult.accepted() && headResult.status() != RoadStageHeadStore.Status.MISSING) {
                    return Result.rejected(Outcome.WAITING_FOR_COMPLETE_INPUT,
                            "PERSISTED_STAGE_HEAD_REJECTED:" + headResult.status(),
                            census.citiesIndexRootSha256(), revision);
                }
                stageHead = headResult.head().orElse(null);
                // Stage-aware when this is a stage or when earlier stages exist, so a full plan on
                // top of stages is appended to the lineage.
                stageAware = backbone.isCityStage() || stageHead != null;
            }
            // A stage must be the pending assembly's exact current section or city-pair candidate,
            // and its prepared graph must still be partial; otherwise it is rejected before
            // publication.
            if (backbone.isCityStage() && (!stageAware || pending == null
                    || (backbone.isConstructionStage()
                    ? pending.sectionStage != backbone
                    : pending.cityStage == null || pending.cityStage.candidate() != backbone)
                    || !CityConnectionStageBinding.assess(gateways.publications(),
                    prepared.publicationInput().engineeredNetwork().graph()).partial())) {
                return Result.rejected(Outcome.PREPARED_REVISION_REJECTED,
                        "CITY_STAGE_EXACT_PROOF_CONTEXT_REQUIRED",
                        census.citiesIndexRootSha256(), revision);
            }
            // First of several census checks: before publication, after publication, after the
            // evidence commit, and inside first-stage head creation.
            if (!stillCurrent(level, gateways, backbone, census)) {
                return Result.rejected(Outcome.CURRENT_CENSUS_CHANGED, "CURRENT_CENSUS_CHANGED_BEFORE_PUBLICATION", census.citiesIndexRootSha256(), revision);
            }
            // The prepared graph must satisfy the capital chain policy for the current
            // publications.
            if (!CurrentCapitalChainGraphPolicy.accepts(prepared.publicationInput().engineeredNetwork().graph(),
                    gateways.publications())) {
                return Result.rejected(Outcome.PREPARED_REVISION_REJECTED,
                        "CURRENT_CAPITAL_CHAIN_GRAPH_REJECTED", census.citiesIndexRootSha256(), revision);
            }
            if (backbone.isConstructionStage() && stageHead != null) {
                // At the stage cap the network stays interrupted, and this result is held until
                // the inputs change.
                if (stageHead.stages().size() >= stageHead.maxStages()) {
                    pending.remainingStageWork = Result.rejected(Outcome.WAITING_FOR_COMPLETE_INPUT,
                            "CONSTRUCTION_SECTION_HEAD_CAP_OPEN_NETWORK", census.citiesIndexRootSha256(), revision);
                    return pending.remainingStageWork;
                }
                // A section whose work packages touch any chunk owned by a committed stage is
                // dropped, and a new section is polled later.
                Set<ChunkKey> occupied = new HashSet<>();
                for (var binding : RoadRuntimePlanBinding.INSTANCE.currentStageBindings(level))
                    occupied.addAll(binding.bundle().chunkArchive().chunks());
                /* A section may not write into chunks that a committed stage already owns. */
                if (prepared.publicationInput().preparedWork().workPackages().keySet().stream()
                        .anyMatch(occupied::contains)) {
                    LOGGER.info("DTC Road construction section deferred reason=EXISTING_CHUNK_OWNER graph={}",
                            backbone.graph().deterministicDigest());
                    pending.sectionStage = null;
                    pending.sectionContinuation = null;
                    return Result.rejected(Outcome.PLANNING_IN_PROGRESS,
                            "CONSTRUCTION_SECTION_CHUNK_OWNER_UNASSESSED", census.citiesIndexRootSha256(), revision);
                }
            }
            /* Construction sections publish and commit under the tighter construction-section limits. */
            NativeEvidenceBundleReopenLimits reopenLimits = RoadStageCommitReopener
                    .constructionSectionLimits(NativeEvidenceBundleReopenLimits.defaults());
            // Plans that are not construction sections publish under the publisher's own limits.
            RoadPlanPublicationResult published = backbone.isConstructionStage()
                    ? new CurrentRoadPlanPublisher().publish(level, gateways, prepared.publicationInput(),
                    reopenLimits.baseBundleLimits(), RoadStageCommitReopener.constructionSectionCommitLimits(reopenLimits))
                    : new CurrentRoadPlanPublisher().publish(level, gateways, prepared.publicationInput());
            // A refused publication carries no publication status.
            if (!published.accepted()) {
                return Result.rejected(Outcome.PUBLICATION_REJECTED,
                        published.failure().name() + ":" + published.detail(), census.citiesIndexRootSha256(), revision);
            }
            // From here every result carries the stored commit status, since publication stored a
            // commit.
            RoadPlanCommitResult.Status status = published.storeResult().orElseThrow().status();
            if (!stillCurrent(level, gateways, backbone, census)) {
                return new Result(Outcome.CURRENT_CENSUS_CHANGED, "CURRENT_CENSUS_CHANGED_AFTER_PUBLICATION", census.citiesIndexRootSha256(), revision, Optional.of(status));
            }

            var artifacts = prepared.nativeEvidence();
            VerifiedRoadPlanBundle publishedBundle = published.bundle().orElseThrow();
            // The evidence demand is rebuilt from the published bundle and checked against the
            // prepared input; any root mismatch stops here.
            var demand = completeNativeDemand(publishedBundle, prepared.publicationInput(), artifacts).orElse(null);
            if (demand == null) {
                return new Result(Outcome.NATIVE_EVIDENCE_REJECTED, "POST_PUBLICATION_NATIVE_DEMAND_REJECTED",
                        census.citiesIndexRootSha256(), revision, Optional.of(status));
            }
            // Commits the native evidence against the published plan's certificate, bounded by the
            // section limits for construction stages.
            NativeEvidenceCommitAssemblyResult nativePublished = new NativeEvidenceCommitAssembler().assembleAndPublish(
                    prepared.publicationInput().worldStorageRoot(), publishedBundle, published.certificate().orElseThrow(),
                    artifacts.surfacePlan(), artifacts.heightProfile(), artifacts.physicalPlan(), artifacts.corridorSet(),
                    artifacts.turnProfileSet(), artifacts.driveabilitySet(), demand,
                    backbone.isConstructionStage() ? reopenLimits.commitLimits()
                            : NativeEvidenceCommitVerificationLimits.defaults());
            if (!nativePublished.accepted()) {
                return new Result(Outcome.NATIVE_EVIDENCE_REJECTED, nativePublished.failure().name() + ":" + nativePublished.detail(),
                        census.citiesIndexRootSha256(), revision, Optional.of(status));
            }
            if (!stillCurrent(level, gateways, backbone, census)) {
                return new Result(Outcome.CURRENT_CENSUS_CHANGED, "CURRENT_CENSUS_CHANGED_AFTER_NATIVE_EVIDENCE_COMMIT",
                        census.citiesIndexRootSha256(), revision, Optional.of(status));
            }

            // The evidence address is what a stage head records and what activation reopens.
            VerifiedNativeEvidenceCommitCertificate nativeCertificate = nativePublished.certificate().orElseThrow();
            NativeEvidenceCommitAddress nativeAddress = nativeCertificate.address();
            RoadPlanPublicationInput accepted = prepared.publicationInput();
            Optional<RoadRuntimePlanBinding.Binding> binding;
            // Stage path: create, reuse or append to the head, then activate the whole lineage
            // from it.
            if (stageAware) {
                var stageStore = new RoadStageHeadStore();
                RoadStageHeadStore.Head head;
                // First stage: the evidence is reopened with the palette named by the published
                // certificate, and a palette absent from the fresh set rejects activation.
                if (stageHead == null) {
                    /* No head yet: reopen the committed native evidence, then create the head at this address. */
                    VerifiedRoadPlanCommitCertificate verifiedPublished = published.certificate().orElseThrow();
                    MaterialPaletteSnapshot snapshot = stageInputs.freshPalettes()
                            .get(verifiedPublished.materialPaletteRootSha256());
                    NativeEvidenceBundleReopenResult reopenResult = snapshot == null ? null
                            : new NativeEvidenceBundleReopener().reopen(verifiedPublished,
                            nativeCertificate, snapshot, gateways.publications(),
                            backbone.isConstructionStage() ? reopenLimits : NativeEvidenceBundleReopenLimits.defaults());
                    // The reopened bundle must match the expected policies and the capital chain
                    // policy, and the census must still be current, before the head is created.
                    if (reopenResult == null || !reopenResult.accepted()
                            || !stageInputs.expectedPolicies().matches(reopenResult.bundle().orElseThrow())
                            || !CurrentCapitalChainGraphPolicy.accepts(reopenResult.bundle().orElseThrow()
                                    .baseBundle().graph(), gateways.publications())
                            || !stillCurrent(level, gateways, backbone, census)) {
                        return new Result(Outcome.ACTIVATION_REJECTED,
                                "FIRST_STAGE_NATIVE_REOPEN_REJECTED", census.citiesIndexRootSha256(), revision,
                                Optional.of(status));
                    }
                    // Construction sections and city stages create heads through different store
                    // operations.
                    var created = backbone.isConstructionStage()
                            ? stageStore.createConstructionSections(gateways.ready().worldStorageRoot(), stageScope, nativeAddress)
                            : stageStore.create(gateways.ready().worldStorageRoot(), stageScope, nativeAddress);
                    if (!created.accepted()) {
                        return new Result(Outcome.ACTIVATION_REJECTED,
                                "FIRST_STAGE_HEAD_COMMIT_REJECTED:" + created.status(), census.citiesIndexRootSha256(), revision,
                                Optional.of(status));
                    }
                    head = created.head().orElseThrow();
                } else if (stageHead.latestAddress().equals(nativeAddress)) {
                    // The head already ends at this address, so it is reused without appending.
                    head = stageHead;
                } else {
                    // Construction stages after the first are checked against a byte budget before
                    // appending.
                    if (backbone.isConstructionStage()) {
                        /* Total route-surface bytes across every construction stage stay within one fixed budget. */
                        List<RoadRuntimePlanBinding.Binding> committed =
                                RoadRuntimePlanBinding.INSTANCE.currentStageBindings(level);
                        // The bound stage count must equal the head's count, or the byte sum would
                        // miss or double a stage.
                        if (committed.size() != stageHead.stages().size()) {
                            return Result.rejected(Outcome.ACTIVATION_REJECTED,
                                    "CONSTRUCTION_STAGE_BYTE_BUDGET_BINDING_STALE",
                                    census.citiesIndexRootSha256(), revision);
                        }
                        // Adds this commit's route surface bytes to each bound stage's verified
                        // bytes; addExact throws on overflow, which the catch below turns into a
                        // rejection.
                        long routeBytes = nativeCertificate.artifact(NativeEvidenceCommitArtifact.ROUTE_SURFACE_BUNDLE).length();
                        for (var existing : committed) routeBytes = Math.addExact(routeBytes,
                                existing.nativeBundle().orElseThrow().verifiedRouteSurfaceBytes());
                        // Limit of 134,217,728 bytes over all stages: 100,000,000 existing plus
                        // 40,000,000 new is refused.
                        if (routeBytes > 134_217_728L) {
                            return Result.rejected(Outcome.ACTIVATION_REJECTED,
                                    "CONSTRUCTION_STAGE_SURFACE_BYTE_BUDGET",
                                    census.citiesIndexRootSha256(), revision);
                        }
                    }
                    /* Checked before the stored head moves to the new address. */
                    if (!RoadRuntimePlanActivation.canAppendStage(level,
                            stageRequest(gateways, stageInputs, stageScope, stageHead.rootSha256()), nativeAddress)) {
                        return new Result(Outcome.ACTIVATION_REJECTED,
                                "CITY_STAGE_GEOMETRY_OR_PENDING_WORK_PRESERVATION_REJECTED",
                                census.citiesIndexRootSha256(), revision, Optional.of(status));
                    }
                    // Appends the evidence address after the head root that was read earlier in
                    // this call.
                    var appended = stageStore.append(gateways.ready().worldStorageRoot(), stageScope,
                            stageHead.rootSha256(), nativeAddress);
                    if (!appended.accepted()) {
                        return new Result(Outcome.ACTIVATION_REJECTED,
                                "STAGE_HEAD_APPEND_REJECTED:" + appended.status(), census.citiesIndexRootSha256(), revision,
                                Optional.of(status));
                    }
                    head = appended.head().orElseThrow();
                }
                // The whole lineage is activated from the new head root, not only the latest
                // stage.
                binding = RoadRuntimePlanActivation.activateStageLineage(level,
                        stageRequest(gateways, stageInputs, stageScope, head.rootSha256()));
            } else {
                // Single-plan path activates the committed plan directly, passing structure
                // connections when the prepared input carries them.
                PublishedRoadPlanBasis basis = published.basis().orElseThrow();
                binding = DtcRoadNetwork.activateCommittedNativePlan(level,
                        accepted.structureConnections().isPresent()
                                ? basis.nativeActivationRequest(nativeAddress, accepted.materialPalette(),
                                accepted.structureConnections().orElseThrow())
                                : basis.nativeActivationRequest(nativeAddress, accepted.materialPalette()));
            }
            // An empty binding, or one that is no longer current, rejects activation after all
            // commits have been written.
            if (binding.isEmpty() || !binding.orElseThrow().requireCurrent(level)) {
                return new Result(Outcome.ACTIVATION_REJECTED, "CURRENT_NATIVE_PLAN_ACTIVATION_REJECTED",
                        census.citiesIndexRootSha256(), revision, Optional.of(status));
            }
            // The new witness becomes the in-process base for the next increment.
            synchronized (this) {
                active.put(level, new ActiveRevision(census, revision,
                        prepared.publicationInput().engineeredNetwork().graph()));
            }
            // After a stage, the stage slots are cleared and the identity is rebuilt over the
            // newly active graph, so the next continuation check compares against it; an empty
            // identity throws into the catch.
            if (backbone.isCityStage() && pending != null) {
                pending.cityStage = null;
                pending.sectionStage = null;
                pending.sectionContinuation = null;
                pending.identity = productiveAssemblyInputIdentity(level, source, gateways, structures,
                        Optional.of(accepted.engineeredNetwork().graph()), pending.terminalAuthority).orElseThrow();
            }
            clearAssemblyFailure(level);
            // The detail distinguishes a construction section, a gateway-pair stage and a
            // city-pair stage; a full plan has an empty detail.
            return new Result(Outcome.ACTIVATED, backbone.isConstructionStage()
                    ? "CONSTRUCTION_SECTION_ACTIVE_NETWORK_INTERRUPTED"
                    : backbone.isCityStage()
                    ? CityConnectionStageBinding.assess(gateways.publications(),
                    prepared.publicationInput().engineeredNetwork().graph()).selectedEndpointScope()
                    ? "COMPLETE_GATEWAY_PAIR_STAGE_ACTIVE_OTHER_GATEWAYS_PENDING"
                    : "COMPLETE_CITY_PAIR_STAGE_ACTIVE_OTHER_CITIES_PENDING" : "",
                    census.citiesIndexRootSha256(),
                    revision, Optional.of(status));
        } catch (RuntimeException exception) {
            /* A pending construction survey survives the failure; any other pending assembly is dropped. */
            clearAssemblyFailure(level);
            // Any runtime failure in the pipeline arrives here, including an orElseThrow on a
            // missing stage or an overflowing byte sum.
            var coordinatorPending = pendingAssemblies.get(level);
            if (coordinatorPending == null || coordinatorPending.sections == null) {
                pendingAssemblies.remove(level);
            }
            // The exception class and message, cut to 512 characters, become the detail.
            return Result.waiting(Outcome.PREPARED_REVISION_REJECTED, safeDetail(exception));
        }
    }

    /** Drops all state held for the levels of the given server. */
    public synchronized void revoke(MinecraftServer server) {
        // Levels are matched through their server, so only that server's entries are dropped.
        if (server == null) return;
        active.entrySet().removeIf(entry -> entry.getKey().getServer() == server);
        gatewaySets.removeIf(level -> level.getServer() == server);
        lastOutcome.entrySet().removeIf(entry -> entry.getKey().getServer() == server);
        failedAssemblyAttempts.entrySet().removeIf(entry -> entry.getKey().getServer() == server);
        pendingAssemblies.entrySet().removeIf(entry -> entry.getKey().getServer() == server);
        lastAttemptTick.remove(server);
    }

    /**
     * Restores a persisted stage lineage before any new search.
     *
     * @return the result of the restore attempt, or {@code null} when no stage head and no commit records exist
     */
    private static Result restoreStageBeforeSearch(ServerLevel level,
                                                   CurrentCityGatewaySet gateways,
                                                   CurrentV4GatewayTerminalAuthority terminalAuthority) {
        // Restoration needs a current terminal authority; without one the call waits, and the
        // fresh search is also skipped for this call.
        if (terminalAuthority == null || !terminalAuthority.requireCurrent(level, gateways)) {
            return Result.waiting(Outcome.WAITING_FOR_COMPLETE_INPUT,
                    "CURRENT_PRODUCTION_INPUT_IDENTITY_UNAVAILABLE");
        }
        // The default-scope inputs are tried first.
        var inputs = ProductionCurrentRoadPlanRevisionAssembler.stageRuntimeInputs(terminalAuthority).orElse(null);
        if (inputs == null) {
            return Result.waiting(Outcome.WAITING_FOR_COMPLETE_INPUT, "CURRENT_STAGE_POLICY_OR_PALETTE_UNAVAILABLE");
        }
        var scope = stageScope(gateways, inputs);
        var read = new RoadStageHeadStore().reopenExact(gateways.ready().worldStorageRoot(), scope);
        // Only SCOPE_MISMATCH triggers a second read with the construction-section inputs and
        // scope.
        if (read.status() == RoadStageHeadStore.Status.SCOPE_MISMATCH) {
            /* Retry under the construction-section scope. */
            var constructionInputs = ProductionCurrentRoadPlanRevisionAssembler
                    .stageRuntimeInputs(terminalAuthority, true).orElse(null);
            if (constructionInputs == null) {
                return Result.waiting(Outcome.WAITING_FOR_COMPLETE_INPUT,
                        "CONSTRUCTION_STAGE_POLICY_OR_PALETTE_UNAVAILABLE");
            }
            inputs = constructionInputs;
            scope = stageScope(gateways, inputs);
            read = new RoadStageHeadStore().reopenExact(gateways.ready().worldStorageRoot(), scope);
        }
        if (read.status() == RoadStageHeadStore.Status.MISSING) {
            /* Commit records without a stage head block a fresh search. */
            if (hasUnresolvedCommitNamespace(gateways.ready().worldStorageRoot())) {
                return Result.rejected(Outcome.WAITING_FOR_COMPLETE_INPUT,
                        "PERSISTED_ROAD_COMMIT_NAMESPACE_WITHOUT_STAGE_HEAD",
                        gateways.index().canonicalRootSha256(), 0L);
            }
            // Null tells the caller that nothing is persisted, so it plans from scratch.
            return null;
        }
        if (!read.accepted()) {
            return Result.rejected(Outcome.WAITING_FOR_COMPLETE_INPUT,
                    "PERSISTED_STAGE_HEAD_REJECTED:" + read.status(),
                    gateways.index().canonicalRootSha256(), 0L);
        }
        // Activates the full stored lineage from the head root read above.
        var lineage = RoadRuntimePlanActivation.activateStageLineage(level,
                stageRequest(gateways, inputs, scope, read.head().orElseThrow().rootSha256()));
        if (lineage.isEmpty() || !lineage.orElseThrow().requireCurrent(level)) {
            return Result.rejected(Outcome.ACTIVATION_REJECTED, "PERSISTED_STAGE_LINEAGE_REOPEN_REJECTED",
                    gateways.index().canonicalRootSha256(), 0L);
        }
        // A restored lineage reports its bundle's revision and no publication status.
        return new Result(Outcome.ACTIVATED, "PERSISTED_STAGE_LINEAGE_RESTORED",
                gateways.index().canonicalRootSha256(), lineage.orElseThrow().bundle().manifest().revision(),
                Optional.empty());
    }

    /**
     * True when either certificate directory under b7_roads exists, or when its existence cannot
     * be determined, since notExists also returns false in that case; links are not followed.
     */
    static boolean hasUnresolvedCommitNamespace(Path worldStorageRoot) {
        Objects.requireNonNull(worldStorageRoot, "world storage root");
        var root = worldStorageRoot.resolve("b7_roads");
        return !Files.notExists(root.resolve("commit-certificates"), LinkOption.NOFOLLOW_LINKS)
                || !Files.notExists(root.resolve("native-evidence-commit-certificates"),
                LinkOption.NOFOLLOW_LINKS);
    }

    /**
     * Binds the head to the world seed, world identity root, dimension, stage policy root and
     * cities index root, so a change to any of them gives a different scope.
     */
    private static RoadStageHeadStore.Scope stageScope(CurrentCityGatewaySet gateways,
                                                       ProductionCurrentRoadPlanRevisionAssembler.StageRuntimeInputs inputs) {
        CityRoadGatewayContractV1.WorldIdentity world = gateways.index().generation().world();
        return new RoadStageHeadStore.Scope(world.worldSeed(), world.worldIdentityRootSha256(),
                world.dimensionId(), inputs.policyRootSha256(), gateways.index().canonicalRootSha256());
    }

    /**
     * Lineage request used for restore, append checks and activation; reopening always uses the
     * default bundle limits here, with an empty map argument.
     */
    private static RoadRuntimePlanActivation.StageLineageRequest stageRequest(
            CurrentCityGatewaySet gateways,
            ProductionCurrentRoadPlanRevisionAssembler.StageRuntimeInputs inputs,
            RoadStageHeadStore.Scope scope,
            String headRootSha256) {
        return new RoadRuntimePlanActivation.StageLineageRequest(scope, headRootSha256,
                gateways.index().generation().plannedCityIds(), inputs.freshPalettes(), Map.of(),
                inputs.expectedPolicies(), NativeEvidenceBundleReopenLimits.defaults());
    }

    /** Input identity of a production assembly; empty for other assemblers or a missing or stale terminal authority. */
    private static Optional<AssemblyAttemptIdentity> productiveAssemblyInputIdentity(
            ServerLevel level, CurrentRoadPlanRevisionAssembler source,
            CurrentCityGatewaySet gateways,
            Optional<CurrentChunkStructureTargetRegistry.Snapshot> structures,
            Optional<SparseRoadGraph> active,
            CurrentV4GatewayTerminalAuthority terminalAuthority) {
        // Only the production assembler gets an identity.
        if (source != ProductionCurrentRoadPlanRevisionAssembler.INSTANCE) {
            return Optional.empty();
        }
        if (terminalAuthority == null || !terminalAuthority.requireCurrent(level, gateways)) {
            return Optional.empty();
        }
        // Index, generation and terrain roots come from the terminal authority, not from the
        // gateway set; missing structures and no active graph use fixed marker strings.
        return Optional.of(new AssemblyAttemptIdentity(source,
                terminalAuthority.gatewayIndexRootSha256(),
                terminalAuthority.gatewayGenerationRootSha256(),
                terminalAuthority.regionalPlanRootSha256(),
                structures.map(CurrentChunkStructureTargetRegistry.Snapshot::rootSha256)
                        .orElse("NO_STRUCTURE_SNAPSHOT"),
                active.map(SparseRoadGraph::deterministicDigest).orElse("NO_ACTIVE_GRAPH"),
                terminalAuthority.rootSha256(),
                INITIAL_TOPOLOGY_RETRY_POLICY));
    }

    /**
     * A hit returns the stored result; a miss against a stored entry logs the differing components
     * and evicts the entry.
     */
    private synchronized Optional<Result> cachedAssemblyFailure(ServerLevel level,
                                                                AssemblyAttemptIdentity identity) {
        FailedAssemblyAttempt failed = failedAssemblyAttempts.get(level);
        if (failed == null) return Optional.empty();
        if (failed.identity.sameInput(identity)) return Optional.of(failed.result);
        LOGGER.info("DTC Road assembly failure cache invalidated cached_identity={} current_identity={} changed_components={}",
                failed.identity.diagnosticDigest(), identity.diagnosticDigest(),
                failed.identity.changedComponents(identity));
        failedAssemblyAttempts.remove(level);
        return Optional.empty();
    }

    /**
     * Logs only when the level had no cached failure; replacing an existing failure is silent.
     */
    private synchronized void rememberAssemblyFailure(ServerLevel level,
                                                      AssemblyAttemptIdentity identity,
                                                      Result result) {
        FailedAssemblyAttempt previous = failedAssemblyAttempts.put(level,
                new FailedAssemblyAttempt(identity, result));
        if (previous == null) {
            LOGGER.info("DTC Road assembly failure retained identity={} outcome={}",
                    identity.diagnosticDigest(), result.outcome());
        }
    }

    private synchronized void clearAssemblyFailure(ServerLevel level) {
        failedAssemblyAttempts.remove(level);
    }

    private synchronized void logIfChanged(ServerLevel level, Result result) {
        var signature = new OutcomeSignature(result.outcome(), result.detail(), result.citiesIndexRootSha256(), result.revision());
        // put returns the old signature; when it is equal there is nothing new to log, and the map
        // is updated either way.
        if (signature.equals(lastOutcome.put(level, signature))) return;
        LOGGER.info("DTC Road coordinator outcome={} detail={} citiesIndexRoot={} revision={}",
                result.outcome(), result.detail(), result.citiesIndexRootSha256(), result.revision());
    }

    /**
     * Compiles the complete native evidence demand for a published bundle whose roots and chunk plan match the
     * prepared input; empty when any root or chunk write demand does not match.
     */
    static Optional<CompleteNativeEvidenceDemand> completeNativeDemand(
            VerifiedRoadPlanBundle publishedBundle,
            RoadPlanPublicationInput accepted,
            CurrentRoadPlanRevisionAssembler.NativeEvidenceArtifacts nativeInput) {
        Objects.requireNonNull(publishedBundle, "bundle");
        Objects.requireNonNull(accepted, "input");
        Objects.requireNonNull(nativeInput, "nativeInput");
        // The published manifest must carry the prepared engineered graph, engineering, palette
        // and chunk plan roots, and the same chunk count.
        if (!publishedBundle.manifest().engineeredGraphRootSha256().equals(
                accepted.engineeredNetwork().artifactBinding().engineeredGraphRoot())
                || !publishedBundle.manifest().engineeringRootSha256().equals(
                accepted.engineeredNetwork().artifactBinding().engineeringRoot())
                || !publishedBundle.manifest().materialPaletteRootSha256().equals(
                accepted.materialPalette().rootSha256())
                || publishedBundle.archivePreflight().chunkCount() != accepted.preparedWork().chunkCount()
                || !publishedBundle.manifest().chunkPlanRootSha256().equals(
                accepted.preparedWork().chunkPlanRootSha256())) {
            return Optional.empty();
        }
        // Each prepared chunk's writes are validated against the archived bundle; a single failure
        // or an empty demand voids the whole result.
        var writes = new ArrayList<ArchivedChunkWriteCellDemand>(accepted.preparedWork().chunkCount());
        for (PreparedChunkWorkPackage work : accepted.preparedWork().workPackages().values()) {
            var result = ArchivedChunkWriteCellDemand.validate(publishedBundle, work);
            if (result.failure() != ArchivedChunkWriteCellDemand.Failure.NONE || result.demand().isEmpty()) {
                return Optional.empty();
            }
            writes.add(result.demand().orElseThrow());
        }
        // Compiles from the validated writes together with the prepared physical plan, demand,
        // evidence policy and limits.
        CompleteNativeEvidenceDemandResult completed = new CompleteNativeEvidenceDemandCompiler().compile(publishedBundle,
                nativeInput.physicalPlan(), nativeInput.physicalDemand(), nativeInput.evidencePolicy(),
                nativeInput.evidenceLimits(), nativeInput.nativeCaptureLimits(), writes, nativeInput.completeDemandLimits());
        return completed.accepted() ? completed.demand() : Optional.empty();
    }

    /** Classifies a normalized plan against the exact cities census that was read to prepare it. */
    static RevisionAdmission assessRevision(CurrentRoadPlanRevisionAssembler.CensusPin current,
                                            SparseRoadGraph completeCandidateGraph,
                                            CurrentRoadPlanRevisionAssembler.PreparedRevision prepared,
                                            Optional<ActiveRevision> inProcessBase) {
        // Delegates with the whole engineered network so that construction-section graphs get
        // their own rules.
        return assessEngineeredRevision(current, completeCandidateGraph,
                prepared.census(), prepared.publicationInput().expectedCityIds(),
                prepared.publicationInput().revision(), prepared.publicationInput().engineeredNetwork(),
                prepared.incrementalBase(), prepared.incrementalLimits(), inProcessBase);
    }

    static RevisionAdmission assessEngineeredRevision(CurrentRoadPlanRevisionAssembler.CensusPin current,
                                            SparseRoadGraph completeCandidateGraph,
                                            CurrentRoadPlanRevisionAssembler.CensusPin preparedCensus,
                                            List<String> preparedCityIds,
                                            long revision,
                                            EngineeredRoadNetwork engineering,
                                            Optional<CurrentRoadPlanRevisionAssembler.IncrementalBase> suppliedBase,
                                            IncrementalGraphLimits incrementalLimits,
                                            Optional<ActiveRevision> inProcessBase) {
        Objects.requireNonNull(engineering, "engineering");
        /* Construction-section graphs: an increment must share the base's full topology root and add no base node. */
        if (!ConstructionSectionDescriptor.assessGraph(completeCandidateGraph).isEmpty()) {
            // Census and city roster are compared exactly, as for full plans.
            if (!current.equals(preparedCensus)) return RevisionAdmission.STALE_CENSUS;
            if (!current.cityIds().equals(preparedCityIds)) return RevisionAdmission.CITY_ROSTER_MISMATCH;
            // The candidate must be exactly the graph that the engineering recompiles from its
            // route decisions.
            if (!matchesEngineeringCompilation(completeCandidateGraph, engineering)) {
                return RevisionAdmission.INITIAL_GRAPH_MISMATCH;
            }
            // Revision 1 starts a lineage, so neither a supplied nor an in-process base may exist.
            if (revision == 1L) {
                return suppliedBase.isEmpty() && inProcessBase.isEmpty()
                        ? RevisionAdmission.ACCEPTED_INITIAL : RevisionAdmission.NON_MONOTONIC_REVISION;
            }
            // Later revisions need both a supplied base and the in-process witness.
            if (suppliedBase.isEmpty() || inProcessBase.isEmpty()) return RevisionAdmission.INCREMENTAL_BASE_REQUIRED;
            var base = suppliedBase.orElseThrow();
            var witness = inProcessBase.orElseThrow();
            // Example: base revision 4 admits only revision 5, and the witness must also be at
            // revision 4.
            if (revision != Math.addExact(base.revision(), 1L) || witness.revision() != base.revision()) {
                return RevisionAdmission.NON_MONOTONIC_REVISION;
            }
            // Unlike full plans, no census growth is allowed: the census must equal both the
            // base's and the witness's.
            if (!current.equals(base.census()) || !current.equals(witness.census())
                    || !sameGraph(base.graph(), witness.graph())) {
                return RevisionAdmission.INCREMENTAL_BASE_CENSUS_MISMATCH;
            }
            List<ConstructionSectionDescriptor> previousSections = ConstructionSectionDescriptor.assessGraph(base.graph());
            List<ConstructionSectionDescriptor> nextSections =
                    ConstructionSectionDescriptor.assessGraph(completeCandidateGraph);
            // The base must itself be a section graph, each new section must share its full
            // topology root, and no base node id may reappear, so successive section graphs have
            // disjoint node sets.
            if (previousSections.isEmpty()
                    || nextSections.stream().anyMatch(descriptor -> !descriptor.fullTopologyRootSha256()
                    .equals(previousSections.getFirst().fullTopologyRootSha256()))
                    || base.graph().nodes().stream()
                    .anyMatch(node -> completeCandidateGraph.node(node.id()) != null)) {
                return RevisionAdmission.INCREMENTAL_GRAPH_MISMATCH;
            }
            return RevisionAdmission.ACCEPTED_INCREMENTAL;
        }
        // For full plans the graph-level check runs with the candidate standing in as its own
        // engineered graph; the engineering is checked separately afterwards.
        var decision = assessRevision(current, completeCandidateGraph, preparedCensus, preparedCityIds,
                revision, completeCandidateGraph, suppliedBase, incrementalLimits, inProcessBase);
        if (decision != RevisionAdmission.ACCEPTED_INITIAL
                && decision != RevisionAdmission.ACCEPTED_INCREMENTAL) return decision;
        // The mismatch code follows the revision: 1 gives the initial code, any later revision the
        // incremental one.
        var mismatch = revision == 1L ? RevisionAdmission.INITIAL_GRAPH_MISMATCH
                : RevisionAdmission.INCREMENTAL_GRAPH_MISMATCH;
        if (!matchesEngineeringCompilation(completeCandidateGraph, engineering)) return mismatch;
        /* Every base edge must appear unchanged in the engineered graph. */
        if (suppliedBase.isPresent()) {
            var engineeredEdges = new HashMap<String, RoadEdge>();
            engineering.graph().edges().forEach(edge -> engineeredEdges.put(edge.id(), edge));
            // Edges that the engineering adds beyond the base are not examined by this loop.
            for (var edge : suppliedBase.orElseThrow().graph().edges()) {
                if (!edge.equals(engineeredEdges.get(edge.id()))) return mismatch;
            }
        }
        return decision;
    }

    /** Recompiles the network from its route decisions and requires the exact same result. */
    private static boolean matchesEngineeringCompilation(SparseRoadGraph graph, EngineeredRoadNetwork network) {
        // Quick rejections: digest and nodes must match the network's, there must be 1 to 262,144
        // edges, and one route per edge.
        if (!graph.deterministicDigest().equals(network.topologyRoot())
                || !graph.nodes().equals(network.graph().nodes())
                || graph.edges().isEmpty()
                || graph.edges().size() > 262_144
                || network.routes().size() != graph.edges().size()) return false;
        var decisions = new HashMap<String, com.ixnovik.roadnetwork.planning.EngineeringDecision>();
        // Segments are summed as a long so the 2,097,152 total is checked before the cast to int
        // below.
        long segments = 0;
        for (EngineeredRoute route : network.routes()) {
            segments += route.segments().size();
            // A route with more than 8,192 segments, a running total above 2,097,152, or a second
            // route for the same edge fails.
            if (route.segments().size() > 8_192 || segments > 2_097_152
                    || decisions.putIfAbsent(route.edgeId(), route.decision()) != null) return false;
        }
        // Limits are sized exactly to this graph's edge and segment counts.
        EngineeredRoadNetworkCompilation compilation = new EngineeredRoadNetworkCompiler(new EngineeredRoadNetworkLimits(
                graph.edges().size(), (int) segments), network.policyRoot())
                .compile(graph, decisions);
        if (!compilation.accepted()) return false;
        EngineeredRoadNetwork rebuilt = compilation.network().orElseThrow();
        // The rebuilt network must agree on graph, routes and all three roots.
        return sameGraph(rebuilt.graph(), network.graph())
                && rebuilt.routes().equals(network.routes())
                && rebuilt.topologyRoot().equals(network.topologyRoot())
                && rebuilt.policyRoot().equals(network.policyRoot())
                && rebuilt.engineeringRoot().equals(network.engineeringRoot());
    }

    /** Classifies a plan against the exact cities census that was read to prepare it. */
    static RevisionAdmission assessRevision(CurrentRoadPlanRevisionAssembler.CensusPin current,
                                            SparseRoadGraph completeCandidateGraph,
                                            CurrentRoadPlanRevisionAssembler.CensusPin preparedCensus,
                                            List<String> preparedCityIds,
                                            long revision,
                                            SparseRoadGraph engineeredGraph,
                                            Optional<CurrentRoadPlanRevisionAssembler.IncrementalBase> suppliedBase,
                                            IncrementalGraphLimits incrementalLimits,
                                            Optional<ActiveRevision> inProcessBase) {
        Objects.requireNonNull(current, "current");
        Objects.requireNonNull(completeCandidateGraph, "completeCandidateGraph");
        Objects.requireNonNull(preparedCensus, "preparedCensus");
        Objects.requireNonNull(preparedCityIds, "preparedCityIds");
        Objects.requireNonNull(engineeredGraph, "engineered");
        Objects.requireNonNull(suppliedBase, "suppliedBase");
        Objects.requireNonNull(incrementalLimits, "incrementalLimits");
        Objects.requireNonNull(inProcessBase, "inProcessBase");
        // The census must be exactly the one read during preparation.
        if (!current.equals(preparedCensus)) return RevisionAdmission.STALE_CENSUS;
        // City order counts, since List equality is ordered.
        if (!current.cityIds().equals(preparedCityIds)) return RevisionAdmission.CITY_ROSTER_MISMATCH;
        if (revision == 1L) {
            // Revision 1 alongside any base is out of sequence.
            if (suppliedBase.isPresent() || inProcessBase.isPresent()) return RevisionAdmission.NON_MONOTONIC_REVISION;
            return sameGraph(completeCandidateGraph, engineeredGraph)
                    ? RevisionAdmission.ACCEPTED_INITIAL : RevisionAdmission.INITIAL_GRAPH_MISMATCH;
        }
        // Any other revision needs a supplied base; with base 3 only revision 4 passes the next
        // check, and 0 or negative revisions fail it.
        if (suppliedBase.isEmpty()) return RevisionAdmission.INCREMENTAL_BASE_REQUIRED;
        var base = suppliedBase.orElseThrow();
        if (revision != Math.addExact(base.revision(), 1L)) return RevisionAdmission.NON_MONOTONIC_REVISION;
        // The current census may equal the base's, or grow from it without altering any base
        // city's contract.
        if (!compatibleSuperset(current, base.census())) return RevisionAdmission.INCREMENTAL_BASE_CENSUS_MISMATCH;
        if (inProcessBase.isPresent()) {
            /* The in-process active revision must be the supplied base. */
            var witness = inProcessBase.orElseThrow();
            if (!witness.census().equals(base.census()) || witness.revision() != base.revision()
                    || !sameGraph(witness.graph(), base.graph())) {
                return RevisionAdmission.INCREMENTAL_BASE_CENSUS_MISMATCH;
            }
        }

        // Base nodes by id, used to pick out the additions.
        var persisted = new HashMap<String, RoadNode>();
        for (RoadNode node : base.graph().nodes()) persisted.put(node.id(), node);
        /* Every base node must be present and unchanged in the candidate. */
        for (RoadNode node : base.graph().nodes()) {
            if (!node.equals(completeCandidateGraph.node(node.id()))) return RevisionAdmission.INCREMENTAL_BASE_CENSUS_MISMATCH;
        }
        /* New nodes, in candidate order. */
        var additions = completeCandidateGraph.nodes().stream()
                .filter(node -> !persisted.containsKey(node.id()))
                .toList();
        if (additions.isEmpty()) {
            /* Without new nodes the candidate and engineered graphs must equal the base. */
            return sameGraph(base.graph(), completeCandidateGraph) && sameGraph(base.graph(), engineeredGraph)
                    ? RevisionAdmission.ACCEPTED_INCREMENTAL : RevisionAdmission.INCREMENTAL_GRAPH_MISMATCH;
        }
        // Additions are replayed onto the base by the incremental planner, and its graph must
        // equal the engineered one exactly. Base A, B with candidate A, B, C extends with [C].
        IncrementalGraphResult extension = new IncrementalSparseGraphPlanner(incrementalLimits)
                .extend(base.graph(), additions);
        if (!extension.accepted()) return RevisionAdmission.INCREMENTAL_GRAPH_REJECTED;
        return sameGraph(extension.graph().orElseThrow(), engineeredGraph)
                ? RevisionAdmission.ACCEPTED_INCREMENTAL : RevisionAdmission.INCREMENTAL_GRAPH_MISMATCH;
    }

    /**
     * Requires the captured gateway set and the backbone to pass requireCurrent, and a census
     * rebuilt from the captured set to equal the pinned one.
     */
    private static boolean stillCurrent(ServerLevel level,
                                        CurrentCityGatewaySet captured,
                                        CurrentCityBackboneCandidate backbone,
                                        CurrentRoadPlanRevisionAssembler.CensusPin captured_census) {
        return captured.requireCurrent(level) && backbone.requireCurrent(level)
                && captured_census.equals(census(captured));
    }

    /**
     * Pins the index root, the generation root, and each city's contract root in index order.
     */
    private static CurrentRoadPlanRevisionAssembler.CensusPin census(CurrentCityGatewaySet gateways) {
        GatewayPublicationIndexV1 index = gateways.index();
        var contracts = index.cities().stream()
                .map(city -> new CurrentRoadPlanPublicationAuthority.CityContractPin(
                        city.cityId(), city.contractRootSha256())).toList();
        return new CurrentRoadPlanRevisionAssembler.CensusPin(index.canonicalRootSha256(),
                index.generation().canonicalRootSha256(), contracts);
    }

    /**
     * Growth must add cities and change both the index and generation roots, and every base city
     * must keep its contract root. Base {a:r1} with current {a:r1, b:r2} and new roots passes;
     * current {a:r9, b:r2} fails.
     */
    private static boolean compatibleSuperset(CurrentRoadPlanRevisionAssembler.CensusPin current,
                                              CurrentRoadPlanRevisionAssembler.CensusPin base) {
        if (current.equals(base)) return true;
        if (current.cityContracts().size() <= base.cityContracts().size()
                || current.citiesIndexRootSha256().equals(base.citiesIndexRootSha256())
                || current.citiesGenerationRootSha256().equals(base.citiesGenerationRootSha256())) return false;
        var currentByCity = new HashMap<String, String>();
        current.cityContracts().forEach(city -> currentByCity.put(city.cityId(), city.contractRootSha256()));
        return base.cityContracts().stream().allMatch(city ->
                Objects.equals(currentByCity.get(city.cityId()), city.contractRootSha256()));
    }

    /**
     * True only when the bundle has verified structure records whose resolved catalog root,
     * resource reload revision and resource pair root all match the snapshot; an absent root
     * counts as a mismatch.
     */
    private static boolean alreadyCovers(RoadRuntimePlanBinding.Binding binding,
                                         CurrentChunkStructureTargetRegistry.Snapshot current) {
        return binding.bundle().verifiedStructureConnectionRecords()
                .filter(records -> records.resolvedCatalogRootSha256()
                        .filter(current.catalog().rootSha256()::equals).isPresent())
                .filter(records -> records.resourceReloadRevision() == current.resourceReloadRevision())
                .filter(records -> records.resourceSnapshotPairRootSha256()
                        .filter(current.resourcePairRootSha256()::equals).isPresent())
                .isPresent();
    }

    /**
     * The digest alone is not enough: node and edge lists must also be equal, and a null on either
     * side gives false.
     */
    private static boolean sameGraph(SparseRoadGraph first, SparseRoadGraph second) {
        return first != null && second != null
                && first.deterministicDigest().equals(second.deterministicDigest())
                && first.nodes().equals(second.nodes())
                && first.edges().equals(second.edges());
    }

    static String terminalAlternativeDetail(String detail, boolean budgetUnproven) {
        Objects.requireNonNull(detail, "graphDetail");
        // The unproven wording applies only when a budget ran out and the planner reported
        // disconnection within radius.
        String prefix = budgetUnproven && detail.startsWith(
                "BACKBONE_PLANNING_REJECTED:DISCONNECTED_WITHIN_RADIUS")
                ? "INITIAL_TOPOLOGY_ALTERNATIVE_UNPROVEN_WITHIN_BUDGET:"
                : "INITIAL_TOPOLOGY_ALTERNATIVE_REJECTED:";
        return prefix + detail;
    }

    private static GraphPlanningLimits defaultGraphLimits() {
        SpatialIndexLimits spatial = defaultSpatialLimits();
        // Every call builds new limit objects, and the same spatial limits feed both the graph and
        // the incremental limits.
        return new GraphPlanningLimits(spatial, 65_536, 32_768, 64, 16, 8_192, 262_144,
                5_000_000L, 80_000_000L, 262_144, 1_000_000, 3, 2);
    }

    public static IncrementalGraphLimits defaultIncrementalLimits() {
        return new IncrementalGraphLimits(defaultSpatialLimits(), 65_536, 4_096, 65_536, 262_144,
                65_536, 64, 16, 262_144, 5_000_000L, 80_000_000L);
    }

    private static SpatialIndexLimits defaultSpatialLimits() {
        return new SpatialIndexLimits(4_096, 256, 65_536, 64, 2_048, 524_288);
    }

    private static String safeDetail(RuntimeException exception) {
        String message = exception.getMessage();
        String summary = exception.getClass().getSimpleName() + (message == null || message.isBlank() ? "" : ":" + message);
        // Long summaries are cut to 512 characters: a 600-character summary keeps its first 512.
        return summary.length() <= 512 ? summary : summary.substring(0, 512);
    }
}

/*
 * Plans a terraced city's terrain for one live world in stages that alternate between the thread
 * that calls start or captureOnly and Minecraft's background executor. On the calling thread it
 * runs the coarse survey and takes the material footprint. The coarse layout and exact intent
 * portfolio are solved in the background. Back on the calling thread, each capture partition is
 * read from the overworld in turn. Completion inputs, including structure receipts, are frozen on
 * that thread, and candidate evaluation then runs detached from these frozen copies. The result
 * returns to the calling thread, where its structure evidence is re-checked and it is published;
 * receipts are tied together by SHA-256 roots and identity checks at each handoff.
 */
package com.ixnovik.cities.city.terrace.runtime.publication;

import com.ixnovik.cities.city.materialization.ActiveBlockRegistrySnapshot;
import com.ixnovik.cities.city.materialization.TerracedFootprintReadEnvelope;
import com.ixnovik.cities.city.materialization.TerracedFunctionalBlockPlan;
import com.ixnovik.cities.city.materialization.TerracedNaturalBlockStates;
import com.ixnovik.cities.city.terrace.model.TerracedCatalogDemandReceipt;
import com.ixnovik.cities.city.terrace.model.TerracedCityPlanningBasis;
import com.ixnovik.cities.city.terrace.model.TerracedCityRequirementSet;
import com.ixnovik.cities.city.terrain.v2.CapturedExactBlockStates;
import com.ixnovik.cities.city.terrain.v2.CapturedExactTerrainSource;
import com.ixnovik.cities.city.terrain.v2.CatalogPlacementTransform;
import com.ixnovik.cities.city.terrain.v2.CoarseSurfaceSurveyor;
import com.ixnovik.cities.city.terrain.v2.ExactAuthoredPublicAccessClosure;
import com.ixnovik.cities.city.terrain.v2.ExactTerracePadResolver;
import com.ixnovik.cities.city.terrain.v2.ExactTerraceTerrainSnapshotDerivation;
import com.ixnovik.cities.city.terrain.v2.ExactTerracedFunctionalGeometryClosure;
import com.ixnovik.cities.city.terrain.v2.ExactTerracedLocalRoadNetworkSolver;
import com.ixnovik.cities.city.terrain.v2.ExactTerracedStructureExclusionReceipt;
import com.ixnovik.cities.city.terrain.v2.ExactTerrainCandidateSelection;
import com.ixnovik.cities.city.terrain.v2.ExactTerrainDerivationIntent;
import com.ixnovik.cities.city.terrain.v2.ExactTerrainIntentPortfolio;
import com.ixnovik.cities.city.terrain.v2.ExactTerrainReadClosure;
import com.ixnovik.cities.city.terrain.v2.ExactTerrainSourceDescriptor;
import com.ixnovik.cities.city.terrain.v2.NativeMinecraftCoarseSurfaceSource;
import com.ixnovik.cities.city.terrain.v2.NativeMinecraftDetachedTerrainCapture;
import com.ixnovik.cities.city.terrain.v2.NativeMinecraftExactTerrainClassifierLifecycle;
import com.ixnovik.cities.city.terrain.v2.TerracedCoarseLayoutSolver;
import com.ixnovik.cities.city.terrain.v2.TerracedPlanningRejectedException;
import com.ixnovik.cities.compat.PotentialStructureConflictProbe;
import com.ixnovik.cities.natural.runtime.NativeAssetCatalog;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.Util;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;

import org.slf4j.Logger;

/**
 * One-shot bridge from one actual world's prepared inputs to a detached, exactly planned terrain result.
 */
public final class DtcTerracedCityTerrainPreparation {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Source of every live read: server, registry, materials, catalog, structure probe and
     * classifier snapshot. requireLive is checked before and after each asynchronous hop.
     */
    private final DtcTerracedCityWorldInputs inputs;
    /**
     * One capture helper per preparation; capturePortfolio sends every partition through it.
     */
    private final NativeMinecraftDetachedTerrainCapture capture;
    /**
     * Runs planCapture, partition combining and the detached finish, so no live world access
     * happens there.
     */
    private final Executor preparationExecutor;
    /**
     * Called synchronously on the calling thread as soon as the coarse survey returns, before any
     * background work starts.
     */
    private final Consumer<CoarseSurfaceSurveyor.Result> coarseObserver;
    /**
     * Never called directly from the background thread; start wraps it so each observation is
     * buffered and replayed on the calling thread.
     */
    private final Consumer<ExactTerrainCandidateSelection.Observation> exactObserver;
    private final Consumer<ExactTerrainCandidateSelection.CompleteObservation> completeObserver;
    /**
     * One-shot latch shared by start and captureOnly. prepareCapture sets it only after its checks
     * pass, so a call rejected for a mismatched basis leaves the instance usable.
     */
    private boolean started;

    /**
     * Same as the full constructor, with a no-op for each observer.
     */
    public DtcTerracedCityTerrainPreparation(DtcTerracedCityWorldInputs inputs) {
        this(inputs, ignored -> {
        });
    }

    public DtcTerracedCityTerrainPreparation(
            DtcTerracedCityWorldInputs inputs,
            Consumer<CoarseSurfaceSurveyor.Result> coarseObserver) {
        this(inputs, coarseObserver, ignored -> {
        });
    }

    public DtcTerracedCityTerrainPreparation(
            DtcTerracedCityWorldInputs inputs,
            Consumer<CoarseSurfaceSurveyor.Result> coarseObserver,
            Consumer<ExactTerrainCandidateSelection.Observation> exactObserver) {
        this(inputs, coarseObserver, exactObserver, ignored -> {
        });
    }

    /**
     * Checks every observer for null before any capture or executor is set up. An observer is
     * never optional; the shorter constructors pass no-ops instead.
     */
    public DtcTerracedCityTerrainPreparation(
            DtcTerracedCityWorldInputs inputs,
            Consumer<CoarseSurfaceSurveyor.Result> coarseObserver,
            Consumer<ExactTerrainCandidateSelection.Observation> exactObserver,
            Consumer<ExactTerrainCandidateSelection.CompleteObservation> completeObserver) {
        this.inputs = Objects.requireNonNull(inputs, "actual prepared world inputs");
        this.coarseObserver = Objects.requireNonNull(
                coarseObserver,
                "cold coarse survey observer");
        this.exactObserver = Objects.requireNonNull(
                exactObserver,
                "cold exact attempt observer");
        this.completeObserver = Objects.requireNonNull(
                completeObserver,
                "cold complete exact attempt observer");
        // Liveness is checked at construction, so an instance cannot be built from inputs that
        // already fail the check.
        inputs.requireLive();
        this.capture = new NativeMinecraftDetachedTerrainCapture();
        this.preparationExecutor = Util.backgroundExecutor();
    }

    /**
     * Runs the exact planning off the server thread, then verifies and finalizes the publication back on the
     * server thread.
     */
    public CompletionStage<
            NativeMinecraftExactTerrainClassifierLifecycle.Publication<Result>>
            start(TerracedCityPlanningBasis basis) {
        // The lambda runs on the calling thread after capture, inside prepareCapture's
        // handleAsync, so prepareCompletionInputs may still touch live inputs here.
        return prepareCapture(basis, captured -> {
            CompletionInputs closed = prepareCompletionInputs(captured);
            MinecraftServer server = inputs.server();
            // Classifier generation taken before detached work starts; the finished result is
            // published through this same snapshot.
            NativeMinecraftExactTerrainClassifierLifecycle.GenerationSnapshot generation =
                    inputs.classifierSnapshot();
            // Caps buffered observations at twice the candidate count, with both observer kinds
            // counted together. For example, 4 candidates allow 8 buffered deliveries, and a ninth
            // fails the detached finish. multiplyExact throws ArithmeticException rather than
            // wrapping if the count overflows.
            int maximumEvaluations = Math.multiplyExact(
                    2,
                    captured.portfolio().candidates().size());
            // Filled from the background thread during finish and read only in the completion
            // below, which the future chain runs after finish has returned or thrown.
            List<Runnable> retained = new ArrayList<>();
            // Local copies of the observer fields, captured by the deferred deliveries so a
            // delivery never reads the instance.
            Consumer<ExactTerrainCandidateSelection.Observation> retainedExact =
                    exactObserver;
            Consumer<ExactTerrainCandidateSelection.CompleteObservation> retainedComplete =
                    completeObserver;
            return completeOffThread(
                    preparationExecutor,
                    server,
                    () -> finish(
                            closed,
                            basis,
                            captured.catalog(),
                            captured.coarseLayouts(),
                            captured.portfolio(),
                            captured.captured(),
                            captured.coarseNanos(),
                            captured.captureNanos(),
                            captured.exactStart(),
                            observation -> retainObservation(
                                    retained,
                                    maximumEvaluations,
                                    () -> retainedExact.accept(observation)),
                            observation -> retainObservation(
                                    retained,
                                    maximumEvaluations,
                                    () -> retainedComplete.accept(observation))),
                    (result, completionFailure) -> {
                        // Runs on the calling thread after the detached finish, with either a
                        // result or a failure.
                        try {
                            inputs.requireLive();
                            // Observations are replayed before the failure is rethrown, so
                            // observers also see the attempts behind a rejection. If an observer
                            // throws, the finish failure is attached to it as suppressed.
                            deliverObservations(retained, completionFailure);
                            if (completionFailure != null) {
                                throw new CompletionException(completionFailure);
                            }
                            inputs.requireLive();
                            // Re-captures the selected intent's structure exclusion from the live
                            // probe and compares its root with the receipt frozen before
                            // detachment. Any structure change in the world during background work
                            // fails publication.
                            require(ExactTerracedStructureExclusionReceipt.capture(
                                            result.intent(),
                                            inputs.structureProbe())
                                            .rootSha256()
                                            .equals(result.structures().rootSha256()),
                                    "Selected structure exclusions changed during detached planning");
                            inputs.requireLive();
                            // Publication comes last, after the final liveness check, and goes
                            // through the generation snapshot taken before detachment.
                            return generation.finalizePublication(() -> result);
                        } finally {
                            // Clears the buffer on every path, so retained deliveries do not
                            // outlive this completion.
                            retained.clear();
                        }
                    });
        });
    }

    /** Runs survey, planning and capture only, handing the portfolio and captured source to the observer. */
    public CompletionStage<Void> captureOnly(
            TerracedCityPlanningBasis basis,
            BiConsumer<
                            ExactTerrainIntentPortfolio.Receipt,
                            CapturedExactTerrainSource>
                    observer) {
        // Checked before prepareCapture, so a null observer fails without consuming the one-shot
        // latch.
        Objects.requireNonNull(observer, "lossless capture observer");
        return prepareCapture(basis, captured -> {
            // Runs on the calling thread inside prepareCapture's capture completion; no completion
            // inputs are prepared and no exact evaluation runs.
            observer.accept(captured.portfolio(), captured.captured());
            return CompletableFuture.completedFuture(null);
        });
    }

    /**
     * Shared front half of start and captureOnly: survey, detached planning, then partitioned
     * capture. Its completion function's stage is flattened into the returned stage. The coarse
     * survey source stays open until that whole chain, including the completion's own stage, has
     * finished.
     */
    private <T> CompletionStage<T> prepareCapture(
            TerracedCityPlanningBasis basis,
            Function<CaptureInputs, CompletionStage<T>> completion) {
        inputs.requireLive();
        Objects.requireNonNull(basis, "catalog-pinned planning basis");
        // A second call on the same instance fails here, whichever entry point made the first
        // call.
        require(!started, "A terrain preparation is one-shot");
        // Reference comparison: the basis must carry the very world pin object of these inputs,
        // not an equal copy.
        require(
                basis.worldPinIdentity() == inputs.worldPinIdentity(),
                "Planning basis did not originate from these actual world inputs");
        started = true;
        // Start of the coarse timing, which runs until capture begins, so it covers the survey and
        // the detached planning.
        long coarseStart = System.nanoTime();
        // Catalog demand is resolved on the calling thread because it reads the bound catalog
        // snapshot and native assets.
        TerracedCatalogDemandReceipt catalog = TerracedCatalogDemandReceipt.resolve(
                basis,
                inputs.generationReceipt(),
                inputs.boundCatalog().snapshot(),
                inputs.nativeAssets());
        // The survey halo comes from the city policy; request converts the search envelope into
        // block bounds.
        NativeMinecraftCoarseSurfaceSource coarseSource = inputs.coarseContext()
                .openSurvey(request(
                        basis.searchEnvelope(),
                        basis.cityPolicy().terrain().surveyHaloBlocks()));
        // Closes the survey source if anything throws synchronously before the asynchronous chain
        // takes ownership of closing it.
        try {
            LOGGER.info("Terraced preparation phase=COARSE_SURVEY_BEGIN");
            CoarseSurfaceSurveyor.Result surface = coarseSource.survey();
            LOGGER.info(
                    "Terraced preparation phase=COARSE_SURVEY_DONE elapsed_ms={}",
                    (System.nanoTime() - coarseStart) / 1_000_000L);
            coarseObserver.accept(surface);
            // Re-checked after the observer, since the observer runs arbitrary code before
            // detached work is scheduled.
            inputs.requireLive();
            // The material footprint is derived on the owner thread; detached planning only sees immutable inputs.
            TerracedFootprintReadEnvelope footprint =
                    TerracedFootprintReadEnvelope.derive(inputs.materials());
            MinecraftServer server = inputs.server();
            // The only data planCapture receives. The record's null checks fail here, on the
            // calling thread, rather than in the background.
            DetachedPlanningInputs detached = new DetachedPlanningInputs(
                    basis,
                    catalog,
                    surface,
                    inputs.exactTerrainDescriptor(),
                    footprint);
            return completeOffThread(
                    preparationExecutor,
                    server,
                    () -> planCapture(detached),
                    (plan, planningFailure) -> {
                        // Runs on the calling thread. A planning failure is rethrown wrapped, so
                        // it reaches the returned stage and skips capture.
                        inputs.requireLive();
                        if (planningFailure != null) {
                            throw new CompletionException(planningFailure);
                        }
                        inputs.requireLive();
                        // End of coarse timing and start of capture timing.
                        long captureStart = System.nanoTime();
                        // Capture itself returns a stage, so handleAsync yields a stage of a
                        // stage. The trailing thenCompose flattens it so the outer chain waits for
                        // the completion's own work.
                        return capturePortfolio(plan.portfolio())
                                .handleAsync((captured, captureFailure) -> {
                                    inputs.requireLive();
                                    if (captureFailure != null) {
                                        throw new CompletionException(captureFailure);
                                    }
                                    long captureEnd = System.nanoTime();
                                    // A completion that returned null would otherwise break the
                                    // thenCompose that flattens its stage.
                                    return Objects.requireNonNull(
                                            completion.apply(new CaptureInputs(
                                                    detached.catalog(),
                                                    plan.coarseLayouts(),
                                                    plan.portfolio(),
                                                    captured,
                                                    detached.footprint(),
                                                    captureStart - coarseStart,
                                                    captureEnd - captureStart,
                                                    captureEnd)),
                                            "internal preparation completion");
                                }, server)
                                .thenCompose(Function.identity());
                    })
                    .thenCompose(Function.identity())
                    .whenComplete((ignored, failure) -> coarseSource.close())
                    .toCompletableFuture()
                    .minimalCompletionStage();
        } catch (RuntimeException | Error failure) {
            coarseSource.close();
            throw failure;
        }
    }

    /**
     * Static, so it can only use the immutable planning inputs and never the instance's live world
     * inputs.
     */
    private static CapturePlan planCapture(DetachedPlanningInputs inputs) {
        long solveStart = System.nanoTime();
        LOGGER.info("Terraced preparation phase=S2_S3_PLAN_BEGIN");
        TerracedCoarseLayoutSolver.Result coarseLayouts = TerracedCoarseLayoutSolver.solve(
                inputs.basis(),
                inputs.catalog(),
                inputs.survey(),
                inputs.footprint());
        // The portfolio is prepared from the coarse result it will later be checked against, by
        // identity, in CapturePlan.
        ExactTerrainIntentPortfolio.Receipt portfolio = ExactTerrainIntentPortfolio.prepare(
                coarseLayouts,
                inputs.exactTerrain(),
                inputs.footprint());
        // Logs candidate count and the union read closure's chunk, column and cell coverage.
        LOGGER.info(
                "Terraced preparation phase=S2_S3_PLAN_DONE elapsed_ms={} ranks={} read_chunks={} columns={} cells={}",
                (System.nanoTime() - solveStart) / 1_000_000L,
                portfolio.candidates().size(),
                portfolio.unionClosure().coverage().chunkCount(),
                portfolio.unionClosure().coverage().columnCount(),
                portfolio.unionClosure().coverage().cellCount());
        return new CapturePlan(coarseLayouts, portfolio);
    }

    /**
     * Captures each partition in the order the portfolio lists them, strictly one after another,
     * then combines them in the background. With no partitions, the chain goes straight to
     * combining an empty list.
     */
    private CompletionStage<CapturedExactTerrainSource> capturePortfolio(
            ExactTerrainIntentPortfolio.Receipt portfolio) {
        Objects.requireNonNull(portfolio, "exact terrain capture portfolio");
        MinecraftServer server = inputs.server();
        // Taken once, so every partition is captured against the same classifier generation.
        NativeMinecraftExactTerrainClassifierLifecycle.GenerationSnapshot captureGeneration =
                inputs.classifierSnapshot();
        List<ExactTerrainReadClosure> closures = portfolio.capturePartitions();
        CompletionStage<List<CapturedExactTerrainSource>> captures =
                CompletableFuture.completedFuture(List.of());
        // Each pass appends one step to the chain, so partition n+1 starts only after partition
        // n's capture stage has completed.
        for (int index = 0; index < closures.size(); index++) {
            ExactTerrainReadClosure closure = closures.get(index);
            // Human-facing 1-based index: the second of three partitions logs as part=2/3.
            int ordinal = index + 1;
            // thenComposeAsync on the server executor starts each capture on the server thread,
            // where the overworld is read.
            captures = captures.thenComposeAsync(previous -> {
                // Checked per partition, so a world that stops being live mid-capture stops the
                // remaining partitions.
                inputs.requireLive();
                long partitionCaptureStart = System.nanoTime();
                LOGGER.info(
                        "Terraced preparation phase=NATIVE_CAPTURE_BEGIN part={}/{} read_chunks={} cells={}",
                        ordinal,
                        closures.size(),
                        closure.coverage().chunkCount(),
                        closure.coverage().cellCount());
                return capture.capture(
                                server.overworld(),
                                closure,
                                captureGeneration)
                        .thenApply(partition -> {
                            LOGGER.info(
                                    "Terraced preparation phase=NATIVE_CAPTURE_DONE part={}/{} elapsed_ms={}",
                                    ordinal,
                                    closures.size(),
                                    (System.nanoTime() - partitionCaptureStart) / 1_000_000L);
                            // A new list per step keeps each stage's list immutable; order follows
                            // capturePartitions order.
                            List<CapturedExactTerrainSource> next =
                                    new ArrayList<>(previous.size() + 1);
                            next.addAll(previous);
                            next.add(Objects.requireNonNull(
                                    partition,
                                    "physical exact terrain capture"));
                            return List.copyOf(next);
                        });
            }, server);
        }
        // Combining runs on the background executor and pairs the partitions with the portfolio's
        // union closure.
        return captures.thenApplyAsync(
                partitions -> CapturedExactTerrainSource.combineCapturedPartitions(
                        portfolio.unionClosure(),
                        partitions),
                preparationExecutor);
    }

    /**
     * Pairs the coarse layouts with the portfolio prepared from them. The compact constructor
     * rejects a portfolio whose retained coarse result is a different object, even an equal one.
     */
    private record CapturePlan(
            TerracedCoarseLayoutSolver.Result coarseLayouts,
            ExactTerrainIntentPortfolio.Receipt portfolio) {
        private CapturePlan {
            Objects.requireNonNull(coarseLayouts, "detached coarse layouts");
            Objects.requireNonNull(portfolio, "detached exact intent portfolio");
            require(portfolio.coarseResult() == coarseLayouts,
                    "Exact intent portfolio detached from its coarse result");
        }
    }

    /**
     * Immutable bundle passed to planCapture; every component is required non-null at
     * construction, on the calling thread.
     */
    private record DetachedPlanningInputs(
            TerracedCityPlanningBasis basis,
            TerracedCatalogDemandReceipt catalog,
            CoarseSurfaceSurveyor.Result survey,
            ExactTerrainSourceDescriptor exactTerrain,
            TerracedFootprintReadEnvelope footprint) {
        private DetachedPlanningInputs {
            Objects.requireNonNull(basis, "detached planning basis");
            Objects.requireNonNull(catalog, "detached catalog demand");
            Objects.requireNonNull(survey, "detached coarse survey");
            Objects.requireNonNull(exactTerrain, "detached exact terrain descriptor");
            Objects.requireNonNull(footprint, "detached material footprint");
        }
    }

    /**
     * Prepares the detached completion inputs on the owner thread after capture, so that the detached
     * computation holds no live native, resource or structure access.
     */
    private CompletionInputs prepareCompletionInputs(CaptureInputs captured) {
        // Runs on the calling thread after capture; everything the detached finish needs from live
        // sources is read here.
        inputs.requireLive();
        ActiveBlockRegistrySnapshot registry = inputs.registry();
        TerracedFunctionalBlockPlan.PreparedMaterials materials = inputs.materials();
        ExactAuthoredPublicAccessClosure.PreparedAuthoredAccess authored =
                ExactAuthoredPublicAccessClosure.prepareAuthoredAccess(
                        captured.catalog(),
                        registry,
                        inputs.nativeAssets(),
                        inputs.sourceBoundLookup());
        // The natural palette is built from the captured block states. A capture without concrete
        // block states fails here rather than in the background.
        TerracedNaturalBlockStates.PreparedPalette natural =
                TerracedNaturalBlockStates.prepare(captured.captured().blockStates().orElseThrow(
                        () -> new IllegalStateException("Real detached capture omitted concrete block states")),
                        registry);
        PotentialStructureConflictProbe probe = inputs.structureProbe();
        // Sorted by intent root for deterministic iteration. CompletionInputs later copies it into
        // an immutable map.
        Map<String, ExactTerracedStructureExclusionReceipt> structures =
                new TreeMap<>();
        for (ExactTerrainIntentPortfolio.Candidate candidate :
                captured.portfolio().candidates()) {
            inputs.requireLive();
            ExactTerrainDerivationIntent intent = candidate.intent();
            // One receipt per distinct intent root, so the probe runs once per root. Candidates
            // with roots a, b, a give two receipts, for a and b. A portfolio with no candidates
            // leaves the map empty, which the detached CompletionInputs form rejects.
            structures.computeIfAbsent(
                    intent.rootSha256(),
                    ignored -> ExactTerracedStructureExclusionReceipt.capture(intent, probe));
        }
        inputs.requireLive();
        // Picks the private detached constructor by its argument types. The live authorities are
        // passed as null there, and the liveness check is the inputs' detached check.
        return new CompletionInputs(
                inputs.exactTerrainDescriptor(),
                registry,
                materials,
                captured.materialEnvelope(),
                authored,
                natural,
                structures,
                inputs.detachedLiveCheck());
    }

    /**
     * Static and run on the background executor; it sees only the frozen completion inputs, the
     * captured source and the wrapped observers.
     */
    private static Result finish(
            CompletionInputs inputs,
            TerracedCityPlanningBasis basis,
            TerracedCatalogDemandReceipt catalog,
            TerracedCoarseLayoutSolver.Result coarseLayouts,
            ExactTerrainIntentPortfolio.Receipt portfolio,
            CapturedExactTerrainSource captured,
            long coarseNanos,
            long captureNanos,
            long exactStart,
            Consumer<ExactTerrainCandidateSelection.Observation> exactObserver,
            Consumer<ExactTerrainCandidateSelection.CompleteObservation> completeObserver) {
        LOGGER.info("Terraced preparation phase=S5_S8_SOLVE_BEGIN");
        // Only the detached form is accepted here; legacy inputs with live authorities fail before
        // any evaluation.
        require(
                inputs.preparedAuthoredAccess() != null
                        && inputs.preparedNaturalPalette() != null,
                "Detached finish requires fully frozen authored and natural inputs");
        // Reference check that the catalog receipt belongs to this exact planning basis object.
        require(catalog.planningBasis() == basis,
                "Catalog demand receipt did not retain the preparing planning basis");
        CapturedInspection legacy =
                evaluateCaptured(
                        inputs,
                        catalog,
                        coarseLayouts,
                        portfolio,
                        captured,
                        exactObserver,
                        completeObserver);
        ExactTerrainCandidateSelection.CompleteSelected selected = legacy.selection;
        CompletedCandidate completed = legacy.completed;
        inputs.requireLive();
        LOGGER.info(
                "Terraced preparation phase=S5_S8_SOLVE_DONE elapsed_ms={}",
                (System.nanoTime() - exactStart) / 1_000_000L);
        // Exact timing runs from the end of capture to now, so it includes preparing completion
        // inputs on the calling thread and the evaluation here.
        return new Result(
                catalog,
                selected.candidate().layout(),
                selected.candidate().intent(),
                selected.pads(),
                completed.roadAttempt.receipt(),
                completed.geometry,
                completed.structures,
                completed.transforms,
                completed.blocks,
                completed.natural,
                new Timings(
                        coarseNanos,
                        captureNanos,
                        System.nanoTime() - exactStart),
                coarseLayouts,
                portfolio,
                selected,
                completed.accesses);
    }

    /**
     * Evaluates the ranked candidates against the captured terrain: roads, placements, authored access,
     * structure exclusion, functional geometry and natural block states, accepting the first complete one.
     */
    static CapturedInspection evaluateCaptured(
            CompletionInputs inputs,
            TerracedCatalogDemandReceipt catalog,
            TerracedCoarseLayoutSolver.Result coarseLayouts,
            ExactTerrainIntentPortfolio.Receipt portfolio,
            CapturedExactTerrainSource captured,
            Consumer<ExactTerrainCandidateSelection.Observation> exactObserver,
            Consumer<ExactTerrainCandidateSelection.CompleteObservation> completeObserver) {
        Objects.requireNonNull(inputs, "cold completion inputs").requireLive();
        Objects.requireNonNull(catalog, "catalog demand receipt");
        Objects.requireNonNull(coarseLayouts, "ranked coarse layouts");
        Objects.requireNonNull(portfolio, "exact intent portfolio");
        Objects.requireNonNull(captured, "captured exact terrain source");
        Objects.requireNonNull(exactObserver, "cold exact attempt observer");
        Objects.requireNonNull(completeObserver, "cold complete exact attempt observer");
        // Identity check: the portfolio must hold the same coarse result object passed in.
        require(portfolio.coarseResult() == coarseLayouts,
                "Exact intent portfolio did not retain the ranked coarse layouts");
        // The capture must be from the same exact source descriptor the completion inputs were
        // frozen with.
        require(captured.descriptor().equals(inputs.exactTerrainDescriptor()),
                "Detached capture changed its exact source descriptor");
        // Created once per evaluation and passed to every road attempt, so this one allowance
        // spans all candidates tried.
        ExactTerracedLocalRoadNetworkSolver.AttemptWorkAllowance allowance =
                ExactTerracedLocalRoadNetworkSolver.newAttemptWorkAllowance();
        ExactTerrainCandidateSelection.CompleteEvaluation evaluation =
                ExactTerrainCandidateSelection.evaluateComplete(
                        portfolio,
                        captured,
                        exactObserver,
                        completeObserver,
                        resolved -> {
                            inputs.requireLive();
                            TerracedCoarseLayoutSolver.Receipt layout = resolved.candidate().layout();
                            ExactTerrainDerivationIntent intent = resolved.candidate().intent();
                            ExactTerraceTerrainSnapshotDerivation.Receipt terrain = resolved.terrain();
                            ExactTerracePadResolver.Receipt pads = resolved.pads();
                            ExactTerracedLocalRoadNetworkSolver.Attempt attempt =
                                    ExactTerracedLocalRoadNetworkSolver.solveAttempt(
                                            layout, intent, terrain, pads, allowance);
                            // A geometrically infeasible road network rejects this candidate, and
                            // the selection moves on.
                            if (attempt instanceof ExactTerracedLocalRoadNetworkSolver.GeometricallyInfeasibleAttempt
                                    geometricallyInfeasible) {
                                return resolved.reject(geometricallyInfeasible);
                            }
                            // Any attempt that is not geometrically infeasible is treated as
                            // resolved.
                            ExactTerracedLocalRoadNetworkSolver.ResolvedAttempt roadAttempt =
                                    (ExactTerracedLocalRoadNetworkSolver.ResolvedAttempt) attempt;
                            ExactTerracedLocalRoadNetworkSolver.Receipt roads = roadAttempt.receipt();
                            List<CatalogPlacementTransform.Receipt> transforms = new ArrayList<>();
                            List<ExactAuthoredPublicAccessClosure.Receipt> accesses = new ArrayList<>();
                            // One connector edge scope per candidate, shared by every building
                            // pad's access derivation.
                            ExactAuthoredPublicAccessClosure.PreparedConnectorEdgeScope scope =
                                    ExactAuthoredPublicAccessClosure.prepareConnectorEdgeScope(
                                            terrain, pads, roads);
                            // Only building pads get a placement transform and an authored access;
                            // other pad kinds are skipped.
                            for (ExactTerracePadResolver.ResolvedPad pad : pads.resolvedPads()) {
                                if (pad instanceof ExactTerracePadResolver.ResolvedBuildingPad buildingPad) {
                                    CatalogPlacementTransform.Receipt transform =
                                            CatalogPlacementTransform.transform(catalog, pads, buildingPad.id());
                                    transforms.add(transform);
                                    ExactAuthoredPublicAccessClosure.Receipt access;
                                    try {
                                        // In the detached form this uses the prepared authored
                                        // access; in the legacy form it queries assets and
                                        // resources live.
                                        access = inputs.deriveAuthored(catalog, pads, transform, roads, scope);
                                    } catch (ExactAuthoredPublicAccessClosure.ConnectorPortfolioInfeasible infeasible) {
                                        // An infeasible connector portfolio for any one building
                                        // pad rejects the whole candidate, keeping the road
                                        // attempt for diagnostics.
                                        return resolved.rejectAccess(roadAttempt, infeasible);
                                    }
                                    accesses.add(access);
                                }
                            }
                            // Sorting by pad id makes the lists independent of pad iteration
                            // order. Result also requires strictly ascending pad ids that match
                            // the geometry's per-pad roots, and the completed root hashes them in
                            // this order.
                            transforms.sort(Comparator.comparing(CatalogPlacementTransform.Receipt::padId));
                            accesses.sort(Comparator.comparing(ExactAuthoredPublicAccessClosure.Receipt::padId));
                            inputs.requireLive();
                            // In the detached form this returns the receipt frozen for this
                            // intent's root instead of probing the world.
                            ExactTerracedStructureExclusionReceipt structures = inputs.structureExclusion(intent);
                            ExactTerracedFunctionalGeometryClosure.Receipt geometry =
                                    ExactTerracedFunctionalGeometryClosure.derive(
                                            intent,
                                            terrain,
                                            pads,
                                            roads,
                                            transforms,
                                            accesses,
                                            structures,
                                            inputs.materialEnvelope());
                            TerracedFunctionalBlockPlan blocks =
                                    TerracedFunctionalBlockPlan.compile(geometry, inputs.materials());
                            // Natural block states are bound to this candidate's projected
                            // capture, not to the whole captured source.
                            TerracedNaturalBlockStates natural = inputs.bindNatural(
                                    resolved.projectedCapture().blockStates().orElseThrow(
                                            () -> new IllegalStateException(
                                                    "Real detached capture omitted concrete block states")),
                                    terrain,
                                    geometry);
                            // Checks the compiled blocks against the intent's core read basis; a
                            // mismatch fails the evaluation rather than rejecting only this
                            // candidate.
                            intent.verifyCoreReadBasis(blocks);
                            inputs.requireLive();
                            CompletedCandidate completed = new CompletedCandidate(
                                    resolved,
                                    roadAttempt,
                                    List.copyOf(transforms),
                                    List.copyOf(accesses),
                                    structures,
                                    geometry,
                                    blocks,
                                    natural);
                            // The candidate's completed root is handed to the selection so the
                            // selected outcome can be matched back to this object.
                            return resolved.accept(roadAttempt, completed, completed.rootSha256());
                        });
        ExactTerrainCandidateSelection.CompleteOutcome outcome = evaluation.outcome();
        if (outcome instanceof ExactTerrainCandidateSelection.CompleteRejected rejected) {
            // Every tried candidate was rejected; the diagnostic summary from the selection is
            // carried in the message.
            throw new TerracedPlanningRejectedException(
                    TerracedPlanningRejectedException.Kind.EXACT_LAYOUT_INFEASIBLE,
                    "No ranked coarse layout was accepted within the bounded planning search: "
                            + rejected.diagnosticSummary());
        }
        ExactTerrainCandidateSelection.CompleteSelected selected =
                (ExactTerrainCandidateSelection.CompleteSelected) outcome;
        // The accepted value is the CompletedCandidate built in the lambda above; both root and
        // road attempt identity are checked against the selection.
        CompletedCandidate candidate = (CompletedCandidate) evaluation.selectedValue();
        require(selected.completedRootSha256().equals(candidate.rootSha256())
                        && selected.roadAttempt() == candidate.roadAttempt,
                "Complete selection did not retain its actual downstream result");
        inputs.requireLive();
        return new CapturedInspection(selected, candidate);
    }

    /**
     * Runs the work on the background executor and hands its result or failure to the completion on the
     * preparing owner's executor.
     */
    static <T, R> CompletionStage<R> completeOffThread(
            Executor backgroundExecutor,
            Executor completionExecutor,
            Supplier<T> work,
            BiFunction<T, Throwable, R> completion) {
        Objects.requireNonNull(backgroundExecutor, "bounded preparation executor");
        Objects.requireNonNull(completionExecutor, "preparing owner executor");
        Objects.requireNonNull(work, "immutable captured computation");
        Objects.requireNonNull(completion, "owner completion");
        Thread preparingOwner = Thread.currentThread();
        return CompletableFuture
                .supplyAsync(() -> {
                    // Fails if the background executor ran the work inline on the caller's thread.
                    require(Thread.currentThread() != preparingOwner,
                            "Detached terrain planning must not execute on the preparing owner thread");
                    return work.get();
                }, backgroundExecutor)
                .handleAsync((result, failure) -> {
                    // Fails if the completion executor runs on any thread other than the caller's.
                    require(Thread.currentThread() == preparingOwner,
                            "Detached terrain completion must return to the preparing owner thread");
                    return completion.apply(result, failure);
                }, completionExecutor);
    }

    /**
     * Buffers an observation for later delivery on the owner thread, refusing more than the given maximum.
     */
    private static void retainObservation(
            List<Runnable> retained,
            int maximum,
            Runnable delivery) {
        // With a maximum of 8 and 8 stored, the next call throws, failing the detached finish and
        // so the whole start stage.
        require(retained.size() < maximum,
                "Exact observations exceed the actual bounded candidate portfolio");
        retained.add(Objects.requireNonNull(delivery, "actual immutable attempt observation"));
    }

    /** Delivers all retained observations; an observer failure carries the body failure as suppressed. */
    private static void deliverObservations(List<Runnable> retained, Throwable bodyFailure) {
        try {
            // Iterates a copy, so the caller's later clear cannot disturb the loop.
            for (Runnable delivery : List.copyOf(retained)) {
                delivery.run();
            }
        } catch (RuntimeException | Error observerFailure) {
            // The body failure is attached only when it exists and is a different object, since an
            // exception cannot suppress itself.
            if (bodyFailure != null && bodyFailure != observerFailure) {
                observerFailure.addSuppressed(bodyFailure);
            }
            throw observerFailure;
        }
    }

    /**
     * Hand-off from prepareCapture to its completion. exactStart is an absolute nanoTime, while
     * the two nano fields are durations.
     */
    private record CaptureInputs(
            TerracedCatalogDemandReceipt catalog,
            TerracedCoarseLayoutSolver.Result coarseLayouts,
            ExactTerrainIntentPortfolio.Receipt portfolio,
            CapturedExactTerrainSource captured,
            TerracedFootprintReadEnvelope materialEnvelope,
            long coarseNanos,
            long captureNanos,
            long exactStart) {
    }

    /**
     * Read-only view of one accepted evaluation that keeps the selection and the completed
     * candidate together. The constructor requires their completed roots to be equal and their
     * road attempt to be the same object.
     */
    static final class CapturedInspection {
        private final ExactTerrainCandidateSelection.CompleteSelected selection;
        private final CompletedCandidate completed;

        private CapturedInspection(
                ExactTerrainCandidateSelection.CompleteSelected selection,
                CompletedCandidate completed) {
            this.selection = Objects.requireNonNull(selection, "complete selected candidate");
            this.completed = Objects.requireNonNull(completed, "completed exact candidate");
            require(selection.completedRootSha256().equals(completed.rootSha256())
                            && selection.roadAttempt() == completed.roadAttempt,
                    "Captured inspection differs from its accepted downstream result");
        }

        ExactTerrainCandidateSelection.CompleteSelected selection() {
            return selection;
        }

        ExactTerracedLocalRoadNetworkSolver.Receipt roads() {
            return completed.roadAttempt.receipt();
        }

        ExactTerracedFunctionalGeometryClosure.Receipt geometry() {
            return completed.geometry;
        }

        ExactTerracedStructureExclusionReceipt structures() {
            return completed.structures;
        }

        List<CatalogPlacementTransform.Receipt> transforms() {
            return completed.transforms;
        }

        List<ExactAuthoredPublicAccessClosure.Receipt> accesses() {
            return completed.accesses;
        }

        TerracedFunctionalBlockPlan blocks() {
            return completed.blocks;
        }

        TerracedNaturalBlockStates natural() {
            return completed.natural;
        }

        String rootSha256() {
            return completed.rootSha256();
        }

        /**
         * Both flags are constant false.
         */
        boolean runtimeEligible() {
            return false;
        }

        boolean authorizesMaterialization() {
            return false;
        }
    }

    /**
     * Cold completion inputs: either the legacy form with live native, resource and structure access, or the
     * detached form carrying only prepared authored access, natural palette and captured structure receipts.
     */
    static record CompletionInputs(
            ExactTerrainSourceDescriptor exactTerrainDescriptor,
            ActiveBlockRegistrySnapshot registry,
            TerracedFunctionalBlockPlan.PreparedMaterials materials,
            NativeAssetCatalog nativeAssets,
            Function<ResourceLocation, Optional<Resource>> sourceBoundLookup,
            PotentialStructureConflictProbe structureProbe,
            Runnable liveCheck,
            ExactAuthoredPublicAccessClosure.PreparedAuthoredAccess preparedAuthoredAccess,
            TerracedNaturalBlockStates.PreparedPalette preparedNaturalPalette,
            Map<String, ExactTerracedStructureExclusionReceipt> structureReceipts,
            TerracedFootprintReadEnvelope materialEnvelope) {
        // Legacy form deriving its material footprint from the materials.
        CompletionInputs(
                ExactTerrainSourceDescriptor exactTerrainDescriptor,
                ActiveBlockRegistrySnapshot registry,
                TerracedFunctionalBlockPlan.PreparedMaterials materials,
                NativeAssetCatalog nativeAssets,
                Function<ResourceLocation, Optional<Resource>> sourceBoundLookup,
                PotentialStructureConflictProbe structureProbe,
                Runnable liveCheck) {
            this(exactTerrainDescriptor, registry, materials, nativeAssets, sourceBoundLookup,
                    structureProbe, liveCheck, TerracedFootprintReadEnvelope.derive(materials));
        }

        /**
         * Legacy form with a given material envelope; it passes null prepared inputs and an empty
         * receipt map, which the canonical constructor requires of legacy inputs.
         */
        CompletionInputs(
                ExactTerrainSourceDescriptor exactTerrainDescriptor,
                ActiveBlockRegistrySnapshot registry,
                TerracedFunctionalBlockPlan.PreparedMaterials materials,
                NativeAssetCatalog nativeAssets,
                Function<ResourceLocation, Optional<Resource>> sourceBoundLookup,
                PotentialStructureConflictProbe structureProbe,
                Runnable liveCheck,
                TerracedFootprintReadEnvelope materialEnvelope) {
            this(exactTerrainDescriptor, registry, materials, nativeAssets, sourceBoundLookup,
                    structureProbe, liveCheck, null, null, Map.of(), materialEnvelope);
        }

        /**
         * Detached form used by prepareCompletionInputs. The three live authorities are fixed to
         * null, and the prepared access and palette are required non-null before the canonical
         * checks run.
         */
        private CompletionInputs(
                ExactTerrainSourceDescriptor exactTerrainDescriptor,
                ActiveBlockRegistrySnapshot registry,
                TerracedFunctionalBlockPlan.PreparedMaterials materials,
                TerracedFootprintReadEnvelope materialEnvelope,
                ExactAuthoredPublicAccessClosure.PreparedAuthoredAccess preparedAuthoredAccess,
                TerracedNaturalBlockStates.PreparedPalette preparedNaturalPalette,
                Map<String, ExactTerracedStructureExclusionReceipt> structureReceipts,
                Runnable liveCheck) {
            this(
                    exactTerrainDescriptor,
                    registry,
                    materials,
                    null,
                    null,
                    null,
                    liveCheck,
                    Objects.requireNonNull(
                            preparedAuthoredAccess,
                            "genuine prepared authored access"),
                    Objects.requireNonNull(
                            preparedNaturalPalette,
                            "genuine prepared natural palette"),
                    structureReceipts,
                    materialEnvelope);
        }

        CompletionInputs(
                ExactTerrainSourceDescriptor exactTerrainDescriptor,
                ActiveBlockRegistrySnapshot registry,
                TerracedFunctionalBlockPlan.PreparedMaterials materials,
                NativeAssetCatalog nativeAssets,
                Function<ResourceLocation, Optional<Resource>> sourceBoundLookup,
                PotentialStructureConflictProbe structureProbe,
                Runnable liveCheck,
                ExactAuthoredPublicAccessClosure.PreparedAuthoredAccess preparedAuthoredAccess,
                TerracedNaturalBlockStates.PreparedPalette preparedNaturalPalette,
                Map<String, ExactTerracedStructureExclusionReceipt> structureReceipts,
                TerracedFootprintReadEnvelope materialEnvelope) {
            Objects.requireNonNull(exactTerrainDescriptor, "exact terrain source descriptor");
            Objects.requireNonNull(registry, "active block registry snapshot");
            Objects.requireNonNull(materials, "prepared functional materials");
            // The envelope must be bound to these very materials.
            Objects.requireNonNull(materialEnvelope, "owner-prepared material footprint")
                    .verifyMaterialBinding(materials);
            // Map.copyOf yields an immutable map and rejects null keys or values, so later changes
            // to the caller's map do not reach here.
            Map<String, ExactTerracedStructureExclusionReceipt> retainedStructures =
                    Map.copyOf(Objects.requireNonNull(
                            structureReceipts,
                            "captured structure exclusions"));
            if (preparedAuthoredAccess == null) {
                // Legacy form: authored access, natural palette and structures are queried live.
                Objects.requireNonNull(nativeAssets, "bound native asset catalog");
                Objects.requireNonNull(
                        sourceBoundLookup,
                        "source-bound resource lookup");
                Objects.requireNonNull(structureProbe, "strict structure-conflict probe");
                require(preparedNaturalPalette == null && retainedStructures.isEmpty(),
                        "Legacy inspection mixed in detached natural/structure inputs");
            } else {
                require(nativeAssets == null
                                && sourceBoundLookup == null
                                && structureProbe == null,
                        "Detached computation retained live native/resource/structure authority");
                // An empty receipt map is rejected because structureExclusion would have no
                // receipt to return for any intent.
                require(!retainedStructures.isEmpty(),
                        "Detached computation omitted captured structure exclusions");
                Objects.requireNonNull(
                        preparedNaturalPalette,
                        "captured natural palette");
                // The frozen palette must have been built against the same active registry as
                // these inputs.
                require(preparedNaturalPalette.activeRegistryRootSha256()
                                .equals(registry.rootSha256()),
                        "Detached natural palette differs from the actual active registry");
                // Each key must equal its receipt's own intent root; structureExclusion looks
                // receipts up by intent root.
                retainedStructures.forEach((intentRoot, receipt) -> require(
                        intentRoot.equals(receipt.exactIntentRootSha256()),
                        "Captured structure receipt key differs from its genuine intent root"));
            }
            Objects.requireNonNull(liveCheck, "cold input lifetime check");
            // Checked for both forms: materials must belong to the same active registry snapshot.
            require(
                    registry.rootSha256().equals(materials.activeRegistryRootSha256()),
                    "Cold completion materials differ from the active block registry");
            // The liveness check runs once at construction, so stale inputs fail before any
            // evaluation.
            liveCheck.run();
            this.exactTerrainDescriptor = exactTerrainDescriptor;
            this.registry = registry;
            this.materials = materials;
            this.nativeAssets = nativeAssets;
            this.sourceBoundLookup = sourceBoundLookup;
            this.structureProbe = structureProbe;
            this.liveCheck = liveCheck;
            this.preparedAuthoredAccess = preparedAuthoredAccess;
            this.preparedNaturalPalette = preparedNaturalPalette;
            this.structureReceipts = retainedStructures;
            this.materialEnvelope = materialEnvelope;
        }

        void requireLive() {
            liveCheck.run();
        }

        ExactAuthoredPublicAccessClosure.Receipt deriveAuthored(
                TerracedCatalogDemandReceipt catalog,
                ExactTerracePadResolver.Receipt pads,
                CatalogPlacementTransform.Receipt transform,
                ExactTerracedLocalRoadNetworkSolver.Receipt roads,
                ExactAuthoredPublicAccessClosure.PreparedConnectorEdgeScope scope) {
            requireLive();
            // Null prepared access means legacy inputs, so the derivation reads registry, assets
            // and resources live.
            return preparedAuthoredAccess == null
                    ? ExactAuthoredPublicAccessClosure.derive(
                            catalog, pads, transform, roads, registry,
                            nativeAssets, sourceBoundLookup, scope)
                    : ExactAuthoredPublicAccessClosure.derive(
                            catalog, pads, transform, roads,
                            preparedAuthoredAccess, scope);
        }

        TerracedNaturalBlockStates bindNatural(
                CapturedExactBlockStates states,
                ExactTerraceTerrainSnapshotDerivation.Receipt terrain,
                ExactTerracedFunctionalGeometryClosure.Receipt geometry) {
            requireLive();
            // A null palette means legacy inputs; the detached form binds against the palette
            // frozen on the calling thread.
            return preparedNaturalPalette == null
                    ? TerracedNaturalBlockStates.bind(states, terrain, geometry)
                    : TerracedNaturalBlockStates.bind(
                            states, terrain, geometry, preparedNaturalPalette);
        }

        ExactTerracedStructureExclusionReceipt structureExclusion(
                ExactTerrainDerivationIntent intent) {
            requireLive();
            // Legacy inputs query the live probe on every call; detached inputs only look up
            // receipts.
            if (preparedAuthoredAccess == null) {
                return ExactTerracedStructureExclusionReceipt.capture(intent, structureProbe);
            }
            // An intent whose root was not captured before detachment fails here instead of
            // probing the world.
            ExactTerracedStructureExclusionReceipt captured =
                    Objects.requireNonNull(
                            structureReceipts.get(intent.rootSha256()),
                            "Detached computation requested an uncaptured structure intent");
            // Beyond the key match, the receipt's planning basis root and read closure root must
            // also match this intent.
            require(captured.exactIntentRootSha256().equals(intent.rootSha256())
                            && captured.planningBasisRootSha256()
                            .equals(intent.planningBasisRootSha256())
                            && captured.exactReadClosureRootSha256()
                            .equals(intent.readClosure().rootSha256()),
                    "Detached structure receipt differs from the selected exact intent");
            return captured;
        }
    }

    /** One complete exact-intent evaluation after capture, with its content root. */
    private static final class CompletedCandidate {
        /**
         * Hashed first, so these roots cannot coincide with hashes of other record kinds that use
         * the same field encoding.
         */
        private static final String SCHEMA = "dtc-cities:complete-exact-terrain-candidate:v1";

        private final ExactTerrainCandidateSelection.ResolvedCandidate candidate;
        private final ExactTerracedLocalRoadNetworkSolver.ResolvedAttempt roadAttempt;
        private final List<CatalogPlacementTransform.Receipt> transforms;
        private final List<ExactAuthoredPublicAccessClosure.Receipt> accesses;
        private final ExactTerracedStructureExclusionReceipt structures;
        private final ExactTerracedFunctionalGeometryClosure.Receipt geometry;
        private final TerracedFunctionalBlockPlan blocks;
        private final TerracedNaturalBlockStates natural;
        private final String rootSha256;

        /**
         * Rejects a candidate whose road receipt names a different layout, intent or pad
         * resolution, or whose geometry names a different terrain snapshot or structure receipt.
         * The root is computed last, after every field is set and checked.
         */
        private CompletedCandidate(
                ExactTerrainCandidateSelection.ResolvedCandidate candidate,
                ExactTerracedLocalRoadNetworkSolver.ResolvedAttempt roadAttempt,
                List<CatalogPlacementTransform.Receipt> transforms,
                List<ExactAuthoredPublicAccessClosure.Receipt> accesses,
                ExactTerracedStructureExclusionReceipt structures,
                ExactTerracedFunctionalGeometryClosure.Receipt geometry,
                TerracedFunctionalBlockPlan blocks,
                TerracedNaturalBlockStates natural) {
            this.candidate = Objects.requireNonNull(candidate, "completed ranked candidate");
            this.roadAttempt = Objects.requireNonNull(roadAttempt, "completed S6 attempt");
            this.transforms = List.copyOf(transforms);
            this.accesses = List.copyOf(accesses);
            this.structures = Objects.requireNonNull(structures, "completed structure exclusion");
            this.geometry = Objects.requireNonNull(geometry, "completed functional geometry");
            this.blocks = Objects.requireNonNull(blocks, "completed functional blocks");
            this.natural = Objects.requireNonNull(natural, "completed natural block states");
            require(roadAttempt.receipt().coarseLayoutReceiptRootSha256()
                            .equals(candidate.candidate().layout().rootSha256())
                            && roadAttempt.receipt().exactTerrainDerivationIntentRootSha256()
                            .equals(candidate.candidate().intent().rootSha256())
                            && roadAttempt.receipt().exactTerracePadResolutionRootSha256()
                            .equals(candidate.pads().rootSha256())
                            && geometry.exactTerraceSnapshotDerivationRootSha256()
                            .equals(candidate.terrain().rootSha256())
                            && geometry.exactStructureExclusionReceiptRootSha256()
                            .equals(structures.rootSha256()),
                    "Completed exact candidate differs from its actual S5-S8 objects");
            this.rootSha256 = completedRoot(this);
        }

        private String rootSha256() {
            return rootSha256;
        }

        /**
         * Hashes, in fixed order, the schema, candidate id and the roots of layout, intent,
         * terrain, pad attempt, road evidence, each transform, each access, structures, geometry,
         * blocks and natural states. Each string is length-prefixed and each list count-prefixed,
         * so field boundaries stay unambiguous. The result is lower-case hex of the 32-byte
         * digest.
         */
        private static String completedRoot(CompletedCandidate completed) {
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException missing) {
                // SHA-256 is an algorithm every Java platform must provide.
                throw new IllegalStateException(missing);
            }
            put(digest, SCHEMA);
            put(digest, completed.candidate.candidate().candidateId());
            put(digest, completed.candidate.candidate().layout().rootSha256());
            put(digest, completed.candidate.candidate().intent().rootSha256());
            put(digest, completed.candidate.terrain().rootSha256());
            put(digest, completed.candidate.padAttempt().rootSha256());
            put(digest, completed.roadAttempt.evidence().rootSha256());
            // The count comes before the list, so an entry cannot be read as belonging to the
            // neighbouring list.
            put(digest, completed.transforms.size());
            for (CatalogPlacementTransform.Receipt transform : completed.transforms) {
                put(digest, transform.rootSha256());
            }
            put(digest, completed.accesses.size());
            for (ExactAuthoredPublicAccessClosure.Receipt access : completed.accesses) {
                put(digest, access.rootSha256());
            }
            put(digest, completed.structures.rootSha256());
            put(digest, completed.geometry.rootSha256());
            put(digest, completed.blocks.rootSha256());
            put(digest, completed.natural.rootSha256());
            return HexFormat.of().formatHex(digest.digest());
        }

        /**
         * Writes a 4-byte big-endian byte length, then the UTF-8 bytes: "ab" becomes 00 00 00 02
         * 61 62.
         */
        private static void put(MessageDigest digest, String value) {
            byte[] bytes = Objects.requireNonNull(value, "completed root field")
                    .getBytes(StandardCharsets.UTF_8);
            put(digest, bytes.length);
            digest.update(bytes);
        }

        /**
         * Big-endian 4 bytes: 300 becomes 00 00 01 2C.
         */
        private static void put(MessageDigest digest, int value) {
            digest.update((byte) (value >>> 24));
            digest.update((byte) (value >>> 16));
            digest.update((byte) (value >>> 8));
            digest.update((byte) value);
        }
    }

    /**
     * Durations from System.nanoTime differences; a negative one fails construction.
     */
    public record Timings(
            long coarsePlanningNanos,
            long detachedCaptureNanos,
            long exactPlanningNanos) {
        public Timings {
            require(coarsePlanningNanos >= 0L
                            && detachedCaptureNanos >= 0L
                            && exactPlanningNanos >= 0L,
                    "Planning durations must be nonnegative");
        }
    }

    /**
     * The published planning result, built only by finish. Its constructor checks that the
     * structure receipt matches the intent, basis, world pin and geometry, and that it blocks no
     * write chunks or columns. It also checks that the selection holds the same portfolio, layout,
     * intent, pads and roads objects. The access list must match the geometry's per-pad roots.
     */
    public static final class Result {
        private final TerracedCatalogDemandReceipt catalog;
        private final TerracedCoarseLayoutSolver.Receipt layout;
        private final ExactTerrainDerivationIntent intent;
        private final ExactTerracePadResolver.Receipt pads;
        private final ExactTerracedLocalRoadNetworkSolver.Receipt roads;
        private final ExactTerracedFunctionalGeometryClosure.Receipt geometry;
        private final ExactTerracedStructureExclusionReceipt structures;
        private final List<CatalogPlacementTransform.Receipt> transforms;
        private final TerracedFunctionalBlockPlan blocks;
        private final TerracedNaturalBlockStates natural;
        private final Timings timings;
        private final TerracedCoarseLayoutSolver.Result coarseLayouts;
        private final ExactTerrainIntentPortfolio.Receipt portfolio;
        private final ExactTerrainCandidateSelection.CompleteSelected selection;
        private final List<ExactAuthoredPublicAccessClosure.Receipt> accesses;

        private Result(
                TerracedCatalogDemandReceipt catalog,
                TerracedCoarseLayoutSolver.Receipt layout,
                ExactTerrainDerivationIntent intent,
                ExactTerracePadResolver.Receipt pads,
                ExactTerracedLocalRoadNetworkSolver.Receipt roads,
                ExactTerracedFunctionalGeometryClosure.Receipt geometry,
                ExactTerracedStructureExclusionReceipt structures,
                List<CatalogPlacementTransform.Receipt> transforms,
                TerracedFunctionalBlockPlan blocks,
                TerracedNaturalBlockStates natural,
                Timings timings,
                TerracedCoarseLayoutSolver.Result coarseLayouts,
                ExactTerrainIntentPortfolio.Receipt portfolio,
                ExactTerrainCandidateSelection.CompleteSelected selection,
                List<ExactAuthoredPublicAccessClosure.Receipt> accesses) {
            this.catalog = catalog;
            this.layout = layout;
            this.intent = intent;
            this.pads = pads;
            this.roads = roads;
            this.geometry = geometry;
            this.transforms = transforms;
            this.blocks = blocks;
            this.structures = Objects.requireNonNull(
                    structures,
                    "actual captured structure exclusion");
            // A structure receipt with any blocked write chunk or column fails construction, so
            // such a result is never built.
            require(structures.exactIntentRootSha256().equals(intent.rootSha256())
                            && structures.planningBasisRootSha256()
                            .equals(catalog.planningBasis().rootSha256())
                            && structures.worldPinRootSha256()
                            .equals(catalog.planningBasis().worldPinIdentity()
                                    .canonicalRootSha256())
                            && structures.rootSha256()
                            .equals(geometry.exactStructureExclusionReceiptRootSha256())
                            && structures.blockedWriteChunks().isEmpty()
                            && structures.blockedWriteColumns().isEmpty(),
                    "Prepared terrain differs from its actual structure exclusion evidence");
            this.natural = natural;
            this.timings = timings;
            this.coarseLayouts = Objects.requireNonNull(
                    coarseLayouts,
                    "ranked coarse-layout result");
            this.portfolio = Objects.requireNonNull(portfolio, "exact intent portfolio");
            this.selection = Objects.requireNonNull(selection, "exact candidate selection");
            // Mostly reference checks: the selection must hold the same objects as this result,
            // and its stored root must equal its canonical root.
            require(this.portfolio.coarseResult() == this.coarseLayouts
                            && this.selection.portfolio() == this.portfolio
                            && this.selection.candidate().layout() == this.layout
                            && this.selection.candidate().intent() == this.intent
                            && this.selection.pads() == this.pads
                            && this.selection.roads() == this.roads
                            && this.selection.selectedTerrainRootSha256()
                            .equals(this.geometry.exactTerraceSnapshotDerivationRootSha256())
                            && this.selection.rootSha256().equals(
                            this.selection.canonicalRootSha256()),
                    "Prepared result differs from its exact ranked selection evidence");
            this.accesses = Objects.requireNonNull(accesses, "actual completed S7 access receipts");
            requireRetainedAccesses(this.accesses, this.geometry);
        }

        /**
         * Requires one receipt per geometry pad entry, in strictly ascending pad id order, each
         * root equal to the geometry's root for that pad. With ids p1 and p2, the order [p2, p1]
         * fails on the second entry, and a repeated p1 fails because compareTo returns 0. Two
         * empty collections pass.
         */
        private static void requireRetainedAccesses(
                List<ExactAuthoredPublicAccessClosure.Receipt> accesses,
                ExactTerracedFunctionalGeometryClosure.Receipt geometry) {
            Map<String, String> roots = geometry.authoredPublicAccessClosureRootsByPadId();
            require(accesses.size() == roots.size(),
                    "Retained S7/S8 access count differs");
            String previous = null;
            for (ExactAuthoredPublicAccessClosure.Receipt access : accesses) {
                Objects.requireNonNull(access, "retained S7 access receipt");
                require((previous == null || previous.compareTo(access.padId()) < 0)
                                && access.rootSha256().equals(roots.get(access.padId())),
                        "Retained S7 receipt is duplicated, reordered or differs from S8");
                previous = access.padId();
            }
        }
        public TerracedCatalogDemandReceipt catalog() {
            return catalog;
        }

        public TerracedCoarseLayoutSolver.Receipt layout() {
            return layout;
        }

        public ExactTerrainDerivationIntent intent() {
            return intent;
        }

        public ExactTerracePadResolver.Receipt pads() {
            return pads;
        }

        public ExactTerracedLocalRoadNetworkSolver.Receipt roads() {
            return roads;
        }

        public ExactTerracedFunctionalGeometryClosure.Receipt geometry() {
            return geometry;
        }

        public ExactTerracedStructureExclusionReceipt structures() {
            return structures;
        }

        public List<CatalogPlacementTransform.Receipt> transforms() {
            return transforms;
        }

        public TerracedFunctionalBlockPlan blocks() {
            return blocks;
        }

        public TerracedNaturalBlockStates natural() {
            return natural;
        }

        public Timings timings() {
            return timings;
        }

        public TerracedCoarseLayoutSolver.Result coarseLayouts() {
            return coarseLayouts;
        }

        public ExactTerrainIntentPortfolio.Receipt portfolio() {
            return portfolio;
        }

        public ExactTerrainCandidateSelection.CompleteSelected selection() {
            return selection;
        }

        /** Access receipts in pad order. */
        public List<ExactAuthoredPublicAccessClosure.Receipt> accesses() {
            return accesses;
        }

        /**
         * Both flags are constant false.
         */
        public boolean runtimeEligible() {
            return false;
        }

        public boolean authorizesMaterialization() {
            return false;
        }
    }

    /**
     * Treats envelope coordinates as 16-block units. The minimum is multiplied by 16, and the
     * maximum plus one is multiplied by 16. An x range of -2..3 becomes -32 and 64, which is 16 ×
     * (3 + 1). addExact and multiplyExact throw ArithmeticException on overflow instead of
     * wrapping.
     */
    static CoarseSurfaceSurveyor.Request request(
            TerracedCityRequirementSet.PlanningEnvelope envelope,
            int haloBlocks) {
        Objects.requireNonNull(envelope, "planning envelope");
        return new CoarseSurfaceSurveyor.Request(
                new CoarseSurfaceSurveyor.Bounds(
                        Math.multiplyExact(envelope.minimum().x(), 16),
                        Math.multiplyExact(envelope.minimum().z(), 16),
                        Math.multiplyExact(Math.addExact(envelope.maximum().x(), 1), 16),
                        Math.multiplyExact(Math.addExact(envelope.maximum().z(), 1), 16)),
                haloBlocks,
                16_384);
    }

    /**
     * Both flags are constant false.
     */
    public boolean runtimeEligible() {
        return false;
    }

    public boolean authorizesMaterialization() {
        return false;
    }

    /**
     * Every invariant in this file is checked through this helper and reported as
     * IllegalStateException.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}

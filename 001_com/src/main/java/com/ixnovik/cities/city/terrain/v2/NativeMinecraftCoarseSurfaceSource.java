/*
 * Serves coarse surface samples from the live server's noise sampler for one planned survey, and
 * tags each sample with a structure-protection scan taken when the survey opens. A Context is
 * built on the server thread through prepareContext. It captures the server, Overworld, resources,
 * generator, classifier snapshot and structure probe, builds the source descriptor, and re-checks
 * on every call that none of these changed. openSurvey plans the request, scans the covering
 * chunks and hands out the single active source.
 */
package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.DtcCities;
import com.ixnovik.cities.capital.planning.CapitalTerrainSample;
import com.ixnovik.cities.capital.runtime.MinecraftCapitalTerrainSampler;
import com.ixnovik.cities.compat.PotentialStructureConflictProbe;
import com.ixnovik.cities.natural.runtime.NaturalBiomeWorldgenRoot;

import java.util.Iterator;
import java.util.Objects;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

/** Detached one-thread coarse context; successful infrastructure is never runtime-eligible. */
public final class NativeMinecraftCoarseSurfaceSource
        implements CoarseSurfaceSurveyor.Source, AutoCloseable {
    private final Context context;
    private final CoarseSurfaceSurveyor.Request request;
    private final CoarseSurfaceSurveyor.Plan plan;
    private final PotentialStructureConflictProbe.Scan protection;
    /**
     * Yields planned points in the key order of the plan's navigable map; sample consumes one per
     * call, so callers must request coordinates in exactly this order.
     */
    private final Iterator<SurfaceMesh.Point> remaining;
    /**
     * Opened with the complete tile count, which is zero when the plan does not qualify as a whole
     * chunk-aligned coarse grid.
     */
    private final MinecraftCapitalTerrainSampler.CoarseSurveySampler sampler;
    /**
     * Set by close or by Context.close; volatile so that a flag set through the context is seen by
     * the next liveness check.
     */
    private volatile boolean closed;
    /**
     * Set when any sample call throws and never reset, so a failed source stays unusable.
     */
    private boolean failed;

    private NativeMinecraftCoarseSurfaceSource(Context context,
                                               CoarseSurfaceSurveyor.Request request,
                                               CoarseSurfaceSurveyor.Plan plan,
                                               PotentialStructureConflictProbe.Scan protection) {
        this.context = context;
        this.request = request;
        this.plan = plan;
        this.protection = protection;
        this.remaining = plan.refinementLevelByPoint().navigableKeySet().iterator();
        this.sampler = context.sampler.openCoarseSurvey(
                completeEightBlockTileCount(plan));
    }

    public static Context prepareContext(
            MinecraftServer server,
            NativeMinecraftExactTerrainClassifierLifecycle.GenerationSnapshot classifier,
            PotentialStructureConflictProbe structureProbe) {
        return new Context(server, classifier, structureProbe);
    }

    @Override
    public SourceDescriptor descriptor() {
        requireLive();
        return context.descriptor;
    }

    @Override
    public SurfaceFacts sample(int x, int z) {
        try {
            requireLive();
            // Running past the end of the plan throws rather than returning extra samples.
            require(remaining.hasNext(), "Coarse survey has exhausted its planned samples");
            SurfaceMesh.Point expected = remaining.next();
            // Coordinates must equal the next planned point; any mismatch throws and marks the
            // source failed.
            require(expected.x() == x && expected.z() == z,
                    "Coarse sample is outside the next exact planned coordinate");
            // floorDiv keeps negative blocks in the right chunk: x = -1 gives chunk -1, where
            // plain division would give 0.
            int chunkX = Math.floorDiv(x, 16);
            int chunkZ = Math.floorDiv(z, 16);
            // The chunk must lie in the scanned rectangle, which requireScan tied to the chunk
            // bounds of all planned points.
            require(protection.requestedChunks().contains(new PotentialStructureConflictProbe.Chunk(
                            chunkX, chunkZ)),
                    "Coarse protection does not cover the sampled chunk");
            // Protection depends only on the chunk: PROTECTED when the open-time scan reports the
            // chunk blocked, otherwise CLEAR.
            SurfaceFacts facts = facts(
                    sampler.sampleObserved(x, z),
                    protection.blocks(chunkX, chunkZ)
                            ? SurfaceFacts.Protection.PROTECTED
                            : SurfaceFacts.Protection.CLEAR);
            // Facts are checked against the context's descriptor before they are returned.
            SurfaceMesh.validateFacts(context.descriptor, facts);
            // Re-checked after sampling, so facts are not returned if the context stopped being
            // live while the column was sampled.
            requireLive();
            return facts;
        } catch (RuntimeException | Error exception) {
            // Any throwable from the steps above, liveness failures included, leaves the source
            // permanently failed.
            failed = true;
            throw exception;
        }
    }

    public CoarseSurfaceSurveyor.Result survey() {
        requireLive();
        // Passes this source to the surveyor as its Source; every sample call still applies the
        // full liveness checks.
        return CoarseSurfaceSurveyor.survey(request, this);
    }

    public int plannedSampleCount() {
        requireLive();
        return plan.totalSampleCount();
    }

    /** Never runtime-eligible and never authorizes materialization. */
    public boolean runtimeEligible() {
        return false;
    }

    public boolean authorizesMaterialization() {
        return false;
    }

    private void requireLive() {
        // Fails when the context is stale, this source is closed or failed, or the context now
        // owns a different survey.
        context.requireLive();
        require(!closed && !failed && context.active == this,
                "Coarse survey is closed, failed or no longer owned by its context");
    }

    @Override
    public void close() {
        // Marks the source closed first, then frees the context slot only if this source still
        // holds it.
        closed = true;
        context.release(this);
    }

    /**
     * Pins one server-thread view of the world and its data epoch. Every public accessor
     * re-verifies that view, so a context cannot be used after a reload or a server stop.
     */
    public static final class Context implements AutoCloseable {
        /**
         * Captured at construction; every later check requires this same thread.
         */
        private final Thread thread = Thread.currentThread();
        private final MinecraftServer server;
        private final ServerLevel level;
        private final ResourceManager reload;
        private final ReloadableServerResources reloadable;
        private final ChunkGenerator generator;
        private final RandomState randomState;
        private final BiomeSource biomeSource;
        private final NativeMinecraftExactTerrainClassifierLifecycle.GenerationSnapshot classifier;
        private final PotentialStructureConflictProbe structureProbe;
        private final String classifierBindingRoot;
        private final String structurePolicyRoot;
        private final SourceDescriptor descriptor;
        private final String materializationRootSha256;
        private final MinecraftCapitalTerrainSampler sampler;
        /**
         * Holds at most one survey at a time; set by openSurvey and cleared by release or close.
         */
        private volatile NativeMinecraftCoarseSurfaceSource active;
        private volatile boolean closed;

        private Context(
                MinecraftServer server,
                NativeMinecraftExactTerrainClassifierLifecycle.GenerationSnapshot classifier,
                PotentialStructureConflictProbe structureProbe) {
            this.server = Objects.requireNonNull(server, "actual coarse server");
            // The thread is checked before anything else is read from the server.
            requireThread();
            this.level = Objects.requireNonNull(server.overworld(), "actual coarse Overworld");
            this.reload = Objects.requireNonNull(server.getResourceManager(),
                    "actual coarse reload epoch");
            this.reloadable = Objects.requireNonNull(server.getServerResources().managers(),
                    "actual coarse server-data owner");
            this.generator = level.getChunkSource().getGenerator();
            this.randomState = level.getChunkSource().randomState();
            this.biomeSource = generator.getBiomeSource();
            this.classifier = Objects.requireNonNull(classifier,
                    "actual live classifier snapshot");
            this.structureProbe = Objects.requireNonNull(structureProbe,
                    "actual ordinary structure probe");
            // The probe must be the server's active one, the classifier must be bound to these
            // server resources, and a probe limited to capital planning is refused.
            DtcCities.requireActiveStructureProbe(server, structureProbe);
            classifier.requireSource(server, reloadable);
            require(!structureProbe.isCapitalPlanningOnly(),
                    "Provisional capital protection cannot provide a coarse survey source");
            this.classifierBindingRoot = classifier.bindingRootSha256();
            this.structurePolicyRoot = structureProbe.structurePolicyRootSha256();
            // The natural root fills both natural-root slots of the descriptor, and the capture's
            // materialization root is kept separately for materializationRootSha256.
            NaturalBiomeWorldgenRoot.Capture naturalCapture = NaturalBiomeWorldgenRoot.capture(server);
            String naturalRoot = naturalCapture.rootSha256();
            this.materializationRootSha256 = naturalCapture.materializationRootSha256();
            // The exclusive top is min build height plus height, with addExact throwing on
            // overflow; a min of -64 and height 384 give 320. The stage is always NOISE_ESTIMATE.
            this.descriptor = new SourceDescriptor(
                    level.getSeed(),
                    level.dimension().location().toString(),
                    level.getMinBuildHeight(),
                    Math.addExact(level.getMinBuildHeight(), level.getHeight()),
                    naturalRoot,
                    naturalRoot,
                    classifier.rootSha256(),
                    SourceDescriptor.Stage.NOISE_ESTIMATE);
            this.sampler = new MinecraftCapitalTerrainSampler(server);
            // Verifies the freshly captured state once before the context is returned.
            requireLive();
        }

        public SourceDescriptor descriptor() {
            requireLive();
            return descriptor;
        }

        public void requireSource(MinecraftServer candidateServer,
                                  NativeMinecraftExactTerrainClassifierLifecycle.GenerationSnapshot
                                          candidateClassifier) {
            // Compares by identity, so a server or snapshot that is equal but distinct is
            // rejected.
            require(server == candidateServer && classifier == candidateClassifier,
                    "Coarse context belongs to a different server or classifier snapshot");
            requireLive();
        }

        public String materializationRootSha256() {
            requireLive();
            return materializationRootSha256;
        }

        public String structurePolicyRootSha256() {
            requireLive();
            return structurePolicyRoot;
        }

        public synchronized NativeMinecraftCoarseSurfaceSource openSurvey(
                CoarseSurfaceSurveyor.Request request) {
            // The plan comes first because both the chunk scan and the new source are derived from
            // it.
            CoarseSurfaceSurveyor.Plan plan = CoarseSurfaceSurveyor.plan(request);
            requireLive();
            // Only one open survey per context; the previous survey must be closed, or the context
            // closed, before another opens.
            require(active == null, "A coarse survey is already active in this context");
            PotentialStructureConflictProbe.Rectangle rectangle = sampleChunks(plan);
            // The returned scan must cover exactly the plan's chunk rectangle, under the policy
            // root captured at construction.
            PotentialStructureConflictProbe.Scan scan = requireScan(plan, structurePolicyRoot,
                    structureProbe.scan(rectangle));
            // Re-checked after the scan, so a source is never handed out from a context that went
            // stale during it.
            requireLive();
            active = new NativeMinecraftCoarseSurfaceSource(
                    this, request, plan, scan);
            return active;
        }

        public boolean runtimeEligible() {
            return false;
        }

        public boolean authorizesMaterialization() {
            return false;
        }

        private void requireThread() {
            // Both tests must hold: the captured thread matches and the server reports it is on
            // its own thread.
            require(Thread.currentThread() == thread && server.isSameThread(),
                    "Coarse source must remain on its preparing server thread");
        }

        private void requireLive() {
            requireThread();
            require(!closed && !server.isStopped(),
                    "Coarse context is closed or its server has stopped");
            DtcCities.requireActiveStructureProbe(server, structureProbe);
            classifier.requireSource(server, server.getServerResources().managers());
            // Compares every captured object by identity and every descriptor field against the
            // current level. A world swap, data reload, generator or random-state change, or a
            // change of classifier or policy root all fail here.
            require(!closed && server.overworld() == level && level.getServer() == server
                            && server.getResourceManager() == reload
                            && server.getServerResources().managers() == reloadable
                            && level.getChunkSource().getGenerator() == generator
                            && level.getChunkSource().randomState() == randomState
                            && generator.getBiomeSource() == biomeSource
                            && level.getSeed() == descriptor.worldSeed()
                            && level.dimension().location().toString()
                            .equals(descriptor.dimensionId())
                            && level.getMinBuildHeight() == descriptor.minimumY()
                            && Math.addExact(level.getMinBuildHeight(), level.getHeight())
                            == descriptor.maximumYExclusive()
                            && classifier.bindingRootSha256().equals(classifierBindingRoot)
                            && classifier.rootSha256().equals(descriptor.classifierRootSha256())
                            && !structureProbe.isCapitalPlanningOnly()
                            && structureProbe.structurePolicyRootSha256().equals(structurePolicyRoot),
                    "Coarse world, reload, classifier or structure-policy epoch changed");
        }

        private synchronized void release(NativeMinecraftCoarseSurfaceSource source) {
            // Clears the slot only for the source that holds it, so closing an older, replaced
            // source cannot free a newer survey.
            if (active == source) {
                active = null;
            }
        }

        @Override
        public synchronized void close() {
            // Closing the context also marks its active source closed, so a held reference fails
            // on its next use.
            closed = true;
            NativeMinecraftCoarseSurfaceSource source = active;
            if (source != null) {
                source.closed = true;
                active = null;
            }
        }
    }

    /**
     * Returns the number of four-sample tiles when the plan is a pure chunk-aligned coarse grid,
     * and 0 otherwise.
     */
    static int completeEightBlockTileCount(CoarseSurfaceSurveyor.Plan plan) {
        Objects.requireNonNull(plan, "coarse sample plan");
        // Any refinement-only sample disqualifies the plan.
        if (plan.refinementOnlySampleCount() != 0) {
            return 0;
        }
        CoarseSurfaceSurveyor.Coverage coverage = plan.coverage();
        // Every coverage bound must sit on a chunk edge, both column counts must be even, and the
        // sample count must divide by four; a qualifying plan with 64 coarse samples yields 16
        // tiles.
        if (Math.floorMod(coverage.minX(), 16) != 0
                || Math.floorMod(coverage.minZ(), 16) != 0
                || Math.floorMod(coverage.maxXExclusive(), 16) != 0
                || Math.floorMod(coverage.maxZExclusive(), 16) != 0
                || Math.floorMod(plan.coarseColumnsX(), 2) != 0
                || Math.floorMod(plan.coarseColumnsZ(), 2) != 0
                || Math.floorMod(plan.coarseSampleCount(), 4) != 0) {
            return 0;
        }
        int tileCount = plan.coarseSampleCount() / 4;
        // A qualifying plan with zero tiles or more than 4096 throws instead of returning 0.
        require(tileCount > 0 && tileCount <= 4096,
                "Complete coarse tile inventory exceeds the existing sample budget");
        return tileCount;
    }

    static PotentialStructureConflictProbe.Rectangle sampleChunks(
            CoarseSurfaceSurveyor.Plan plan) {
        Objects.requireNonNull(plan, "coarse sample plan");
        // Rejects an empty or oversized inventory before the loop, so the starting sentinels do
        // not end up in a rectangle.
        require(plan.totalSampleCount() > 0
                        && plan.totalSampleCount() <= 16384,
                "Coarse sample inventory is empty or exceeds its budget");
        int minimumX = Integer.MAX_VALUE;
        int minimumZ = Integer.MAX_VALUE;
        int maximumX = Integer.MIN_VALUE;
        int maximumZ = Integer.MIN_VALUE;
        // Example: points (-1, 17) and (40, 5) give chunks (-1, 1) and (2, 0), so the bounds run
        // from chunk (-1, 0) to chunk (2, 1).
        for (SurfaceMesh.Point point : plan.refinementLevelByPoint().keySet()) {
            int chunkX = Math.floorDiv(point.x(), 16);
            int chunkZ = Math.floorDiv(point.z(), 16);
            minimumX = Math.min(minimumX, chunkX);
            minimumZ = Math.min(minimumZ, chunkZ);
            maximumX = Math.max(maximumX, chunkX);
            maximumZ = Math.max(maximumZ, chunkZ);
        }
        PotentialStructureConflictProbe.Rectangle rectangle =
                new PotentialStructureConflictProbe.Rectangle(
                        minimumX, minimumZ, maximumX, maximumZ);
        // The chunk count is checked as a long against the same budget as the sample count.
        require(rectangle.chunkCount() <= 16384L,
                "Coarse protection scan exceeds the existing sample budget");
        return rectangle;
    }

    static PotentialStructureConflictProbe.Scan requireScan(
            CoarseSurfaceSurveyor.Plan plan, String expectedPolicyRoot,
            PotentialStructureConflictProbe.Scan scan) {
        Objects.requireNonNull(scan, "actual complete coarse structure scan");
        // Recomputes the rectangle from the plan instead of trusting the scan, and requires the
        // policy root the context captured.
        require(sampleChunks(plan).equals(scan.requestedChunks())
                        && scan.structurePolicyRootSha256().equals(expectedPolicyRoot),
                "Coarse protection scan differs from exact sample bounds or policy root");
        return scan;
    }

    static SurfaceFacts facts(
            MinecraftCapitalTerrainSampler.SurfaceObservation observation,
            SurfaceFacts.Protection protection) {
        Objects.requireNonNull(observation, "actual noise surface observation");
        CapitalTerrainSample sample = Objects.requireNonNull(observation.terrain(),
                "actual noise terrain facts");
        // Surface and ocean-floor heights are always known; the biome is unknown when the
        // observation carries none.
        return new SurfaceFacts(
                SurfaceFacts.Fact.known(sample.surfaceY()),
                SurfaceFacts.Fact.known(sample.oceanFloorY()),
                observation.biomeId()
                        .map(SurfaceFacts.Fact::known)
                        .orElseGet(SurfaceFacts.Fact::unknown),
                SurfaceFacts.Fact.known(switch (sample.hydrology().name()) {
                    // Hydrology is matched by constant name, so the sampler's constants map onto
                    // SurfaceFacts ones; any name outside these five throws.
                    case "DRY" -> SurfaceFacts.Hydrology.DRY;
                    case "OCEAN" -> SurfaceFacts.Hydrology.OCEAN;
                    case "RIVER" -> SurfaceFacts.Hydrology.RIVER;
                    case "BEACH" -> SurfaceFacts.Hydrology.BEACH;
                    case "LAKE" -> SurfaceFacts.Hydrology.LAKE;
                    default -> throw new IllegalStateException("Unsupported native coarse hydrology");
                }),
                SurfaceFacts.Fact.known(protection));
    }

    /**
     * Every guard here throws IllegalStateException, which sample also catches and records as a
     * failure before rethrowing.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}

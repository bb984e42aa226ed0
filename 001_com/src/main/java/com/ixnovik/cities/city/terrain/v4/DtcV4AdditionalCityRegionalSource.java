/*
 * Turns persisted natural-city layouts into cached per-city runtimes and serves them to the chunk
 * generator, current-chunk writers, road planning and mission publication. Activation binds one
 * Active record once: level, generator, optional decision resolver, catalogs, candidates and a
 * SHA-256 binding identity. Every query passes through runtimesIntersecting, which checks the
 * bounds, asks the resolver for layouts near the area, builds or reuses one CityRuntime per city
 * ID and keeps those whose influence overlaps. Runtime creation is shared through futures in an
 * access-ordered map under runtimeLock. Each resolved runtime publishes its terrain plan, then
 * offers its mission plan to a bounded mailbox that the server thread drains. Road gateway
 * bindings need a separately bound gateway epoch; each runtime derives, stores, reopens and checks
 * its binding lazily.
 */
package com.ixnovik.cities.city.terrain.v4;

import com.ixnovik.cities.GatewayPublicationRuntimeReady;
import com.ixnovik.cities.catalog.CatalogSnapshot;
import com.ixnovik.cities.city.gateway.AtomicCityRoadGatewayContractV1Store;
import com.ixnovik.cities.city.gateway.CityRoadGatewayContractV1;
import com.ixnovik.cities.city.gateway.GatewayPublicationIndexV1;
import com.ixnovik.cities.city.gateway.NaturalSettlementGatewayTerminals;
import com.ixnovik.cities.city.gateway.V4AdditionalCityRoadGatewayContractV1Deriver;
import com.ixnovik.cities.city.materialization.v4.DtcV4AdditionalCityCatalogPlan;
import com.ixnovik.cities.city.materialization.v4.DtcV4AdditionalCityMaterializer;
import com.ixnovik.cities.city.materialization.v4.DtcV4CatalogTemplatePlan;
import com.ixnovik.cities.city.materialization.v4.DtcV4MaterializationSessions;
import com.ixnovik.cities.city.model.NaturalSettlementLayout;
import com.ixnovik.cities.city.planning.CityBuildingCandidate;
import com.ixnovik.cities.city.surface.v4.V4AdditionalCitySurfacePlanIndex;
import com.ixnovik.cities.city.surface.v4.V4PineCitySurfacePlan;
import com.ixnovik.cities.city.v5.runtime.V5SettlementSewer;
import com.ixnovik.cities.city.v5.runtime.V5SewerWriter;
import com.ixnovik.cities.natural.model.NaturalBounds;
import com.ixnovik.cities.natural.persistence.NaturalCityField;
import com.ixnovik.cities.natural.runtime.MinecraftNaturalBiomeProbe;
import com.ixnovik.cities.natural.runtime.NativeAssetCatalog;
import com.ixnovik.cities.natural.runtime.PhysicalNaturalCityDecisionResolver;
import com.ixnovik.cities.roads.RoadCorridorContracts;
import com.mojang.logging.LogUtils;

import de.calsator.world.port211.Port211;
import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;
import de.quavero.dtc.biomes.worldgen.DtcV4CityTerrainPlan;
import de.quavero.dtc.biomes.worldgen.DtcV4NaturalTerrain;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.core.HolderGetter;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;

import org.slf4j.Logger;

/**
 * Serves persisted additional cities through Minecraft's regional
 * generation interfaces. Natural-city decisions come only from the physical
 * resolver bound to the exact world and catalog. A regional query resolves
 * at most 64 cities, and at most 16 completed city runtimes stay cached.
 */
public final class DtcV4AdditionalCityRegionalSource
        implements DtcV4ChunkGenerator.RegionalCityPlanProvider,
                DtcV4MaterializationSessions.CurrentChunkWriter {
    /**
     * Queries must satisfy min >= -limit and max < limit on both axes, and expandedBounds clamps
     * its widened box to the same value.
     */
    private static final int SUPPORTED_HORIZONTAL_LIMIT = 29_999_984;
    /**
     * Soft bound: trimCompletedFutures evicts only completed futures, so runtimes still being
     * prepared can hold the map above 16 entries.
     */
    private static final int MAX_CACHED_CITY_RUNTIMES = 16;
    /**
     * Read once at class load from a JVM system property; it gates the region-query and derive
     * trace logs.
     */
    private static final boolean TRACE_WORK = Boolean.getBoolean("dtc.cities.traceAdditionalCityWork");
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Per-instance counter, so only the first 16 chunk queries of a source are traced.
     */
    private final AtomicInteger tracedChunkQueries = new AtomicInteger();
    /**
     * Hashed first in both identity digests, so the same inputs hashed for another purpose give a
     * different digest.
     */
    private static final byte[] IDENTITY_DOMAIN =
            "dtc-cities:v4-regional-source:v1\0".getBytes(StandardCharsets.UTF_8);
    private final long worldSeed;
    /**
     * Guards runtimes, missionPublicationEnabled and each runtime's missionDeferredReported flag.
     * It is separate from the monitor on this, which activate, close, bindGatewayEpoch and the
     * terrain-plan publication step hold.
     */
    private final Object runtimeLock = new Object();
    // Access-ordered: regional and current-chunk queries reuse one runtime per city ID.
    private final LinkedHashMap<String, CompletableFuture<CityRuntime>> runtimes =
            new LinkedHashMap<>(32, 0.75f, true);
    /**
     * Lives for the whole source; close shuts it, and a closed mailbox refuses every later offer.
     */
    private final BoundMissionPlans missionPlans = new BoundMissionPlans();
    /**
     * Written and read only under runtimeLock; until bindMissionPublication sets it, completed
     * runtimes offer no mission plans.
     */
    private boolean missionPublicationEnabled;
    /**
     * Null before activation and after close; volatile so query threads see the activation without
     * taking the monitor on this.
     */
    private volatile Active active;
    /**
     * Lets requireActive tell a query after close (CancellationException) from a query before
     * activation (IllegalStateException).
     */
    private volatile boolean closed;
    /**
     * Set at most once per activation by bindGatewayEpoch and cleared by close; gateway queries
     * compare it by identity with the epoch they captured.
     */
    private volatile GatewayEpoch gatewayEpoch;
    /**
     * Read on each writeCurrentChunk call to decide whether sewer writes run at all.
     */
    private volatile boolean v5Underground;

    private static final int MAX_SESSION_CITIES = 16_384;

    public DtcV4AdditionalCityRegionalSource(long worldSeed) {
        this.worldSeed = worldSeed;
    }

    @Override
    public long worldSeed() { return worldSeed; }

    /** Must be decided before the source is activated. */
    public void useV5Underground(boolean v5Underground) {
        // Not synchronized; it only refuses the change once an Active record is visible through
        // the volatile field.
        if (active != null) {
            throw new IllegalStateException(
                    "The V5 underground is decided before the additional-city source is active");
        }
        this.v5Underground = v5Underground;
    }

    /** Binds the live physical source exactly once to this generator. */
    public synchronized void activate(
            ServerLevel level,
            DtcV4ChunkGenerator generator,
            PhysicalNaturalCityDecisionResolver decisionResolver,
            NaturalCityField field,
            CatalogSnapshot catalog,
            NativeAssetCatalog nativeCatalog,
            List<CityBuildingCandidate> candidates,
            HolderGetter<Block> blockLookup) {
        // All arguments are null-checked before the activation check, and the candidate list is
        // snapshotted with List.copyOf, so later changes by the caller cannot reach the bound
        // record.
        var checkedLevel = Objects.requireNonNull(level, "server level");
        var checkedGenerator = Objects.requireNonNull(generator, "V4 generator");
        var decisions = Objects.requireNonNull(
                decisionResolver, "physical natural-city decisions");
        var checkedField = Objects.requireNonNull(field, "natural-city field");
        var checkedCatalog = Objects.requireNonNull(catalog, "pinned catalog");
        var checkedNativeCatalog = Objects.requireNonNull(
                nativeCatalog, "pinned native catalog");
        var checkedCandidates =
                List.copyOf(Objects.requireNonNull(candidates, "catalog building candidates"));
        var checkedLookup = Objects.requireNonNull(blockLookup, "block registry lookup");
        if (active != null) {
            throw new IllegalStateException("V4 additional-city source was activated twice");
        }
        // The source, the live level and the persisted field must agree on one seed, or decisions
        // from another world could be served.
        if (checkedLevel.getSeed() != worldSeed || checkedField.worldSeed() != worldSeed) {
            throw new IllegalArgumentException(
                    "V4 additional-city source, level, and field use different seeds");
        }
        // The generator must be the exact instance the level is using now, and it must expect city
        // plans through a regional provider.
        if (checkedLevel.getChunkSource().getGenerator() != checkedGenerator
                || !checkedGenerator.requiresCityPlan()
                || !checkedGenerator.hasRegionalCityPlanProvider()) {
            throw new IllegalArgumentException(
                    "V4 additional-city source is not attached to the live plan-bound generator");
        }
        // The catalog signature, the field's catalog root and the native catalog's bound root must
        // all be the same string.
        if (!checkedCatalog.signature().equals(checkedField.catalogRootSha256())
                || !checkedCatalog.signature().equals(checkedNativeCatalog.boundCatalogRootSha256())) {
            throw new IllegalArgumentException(
                    "V4 additional-city field and native catalog do not share one root");
        }
        // An empty candidate list is refused here, before any surface plan is built.
        if (checkedCandidates.isEmpty()) {
            throw new IllegalArgumentException("V4 additional cities require catalog buildings");
        }
        // The natural terrain view is derived once, from the level's current random state, and
        // stored in the Active record.
        var naturalTerrain = checkedGenerator.naturalTerrain(
                checkedLevel, checkedLevel.getChunkSource().randomState());
        // The binding identity hashes the seed, the field roots and both catalog roots, so any
        // change to them gives a new identity.
        active = new Active(
                checkedLevel,
                checkedGenerator,
                Optional.of(decisions),
                Optional.of(checkedField),
                checkedCatalog,
                checkedNativeCatalog,
                checkedCandidates,
                checkedLookup,
                naturalTerrain,
                identity(checkedField, checkedCatalog, checkedNativeCatalog));
    }

    /**
     * Activates without a natural-city field. No decisions are bound, so
     * regional queries return no additional cities.
     */
    public synchronized void activateLegacyWithoutField(
            ServerLevel level,
            DtcV4ChunkGenerator generator,
            CatalogSnapshot catalog,
            NativeAssetCatalog nativeCatalog,
            List<CityBuildingCandidate> candidates,
            HolderGetter<Block> blockLookup) {
        // Same checks as activate, except those that need a field; the field-root comparison drops
        // to a single catalog-versus-native check.
        var checkedLevel = Objects.requireNonNull(level, "server level");
        var checkedGenerator = Objects.requireNonNull(generator, "V4 generator");
        var checkedCatalog = Objects.requireNonNull(catalog, "pinned catalog");
        var checkedNativeCatalog = Objects.requireNonNull(
                nativeCatalog, "pinned native catalog");
        var checkedCandidates =
                List.copyOf(Objects.requireNonNull(candidates, "catalog building candidates"));
        var checkedLookup = Objects.requireNonNull(blockLookup, "block registry lookup");
        if (active != null) {
            throw new IllegalStateException("V4 additional-city source was activated twice");
        }
        if (checkedLevel.getSeed() != worldSeed
                || checkedLevel.getChunkSource().getGenerator() != checkedGenerator
                || !checkedGenerator.requiresCityPlan()
                || !checkedGenerator.hasRegionalCityPlanProvider()) {
            throw new IllegalArgumentException(
                    "Legacy V4 regional source is not attached to its exact live generator");
        }
        if (!checkedCatalog.signature().equals(checkedNativeCatalog.boundCatalogRootSha256())) {
            throw new IllegalArgumentException(
                    "Legacy V4 regional source has mismatched catalog roots");
        }
        // Both optionals are empty together, as Active requires. runtimesIntersecting then returns
        // nothing, so this source reaches no chunk.
        active = new Active(
                checkedLevel,
                checkedGenerator,
                Optional.empty(),
                Optional.empty(),
                checkedCatalog,
                checkedNativeCatalog,
                checkedCandidates,
                checkedLookup,
                checkedGenerator.naturalTerrain(checkedLevel, checkedLevel.getChunkSource().randomState()),
                legacyIdentity(checkedCatalog, checkedNativeCatalog));
    }

    /** Binds every Road-capable query to one exact activation record. */
    public String bindingIdentity() { return requireActive().bindingIdentity(); }

    /** Atomically binds one READY capital-gateway epoch for Roads. */
    public synchronized void bindGatewayEpoch(
            ServerLevel level,
            GatewayPublicationRuntimeReady.Capability ready) {
        // Synchronized on this, like activate and close, so an epoch cannot be bound while the
        // source is being closed.
        Active current = requireActive();
        ServerLevel checkedLevel = Objects.requireNonNull(level, "server level");
        GatewayPublicationRuntimeReady.Capability checkedReady =
                Objects.requireNonNull(ready, "capital gateway READY epoch");
        if (current.level() != checkedLevel) {
            throw new IllegalArgumentException("Additional-city gateway epoch belongs to another ServerLevel");
        }
        // The READY capability is checked against the server's live data path before any of its
        // world fields are trusted.
        checkedReady.requireCurrent(
                checkedLevel.getServer(), Port211.dataPath(checkedLevel.getServer()), checkedReady.index());
        GatewayPublicationIndexV1.Generation generation = checkedReady.generation();
        // The epoch's world record must match seed, dimension ID, minimum build height, a maximum
        // derived from the level's max build height, and the pinned catalog root.
        if (generation.world().worldSeed() != worldSeed
                || !checkedLevel.dimension().location().toString()
                        .equals(generation.world().dimensionId())
                || generation.world().minimumY() != checkedLevel.getMinBuildHeight()
                || generation.world().maximumYExclusive() != checkedLevel.getMaxBuildHeight() - 1
                || !current.catalog().signature().equals(generation.catalog().rootSha256())) {
            throw new IllegalArgumentException(
                    "Additional-city source and capital gateway epoch do not share one world/catalog");
        }
        // This is checked after validation, so a mismatched capability throws without using up the
        // single binding slot.
        if (gatewayEpoch != null) {
            throw new IllegalStateException("Additional-city gateway epoch was bound twice");
        }
        gatewayEpoch = new GatewayEpoch(current, checkedReady);
    }

    /**
     * Returns an empty list when no epoch is bound, or when the epoch belongs to an earlier
     * activation. Otherwise each intersecting runtime yields its lazily derived binding, sorted by
     * city ID.
     */
    public List<DtcV4AdditionalGatewayRoadBinding> gatewayRoadBindingsIntersecting(
            ServerLevel level, int minBlockX, int minBlockZ, int maxBlockX, int maxBlockZ) {
        Active current = requireExactLevel(level);
        GatewayEpoch epoch = gatewayEpoch;
        if (epoch == null || epoch.active() != current) {
            return List.of();
        }
        requireGatewayEpochCurrent(current, epoch);
        // Resolving runtimes can prepare cities; gatewayBinding may also publish and reopen
        // contracts on disk for each city.
        List<DtcV4AdditionalGatewayRoadBinding> bindings = runtimesIntersecting(
                        minBlockX, minBlockZ, maxBlockX, maxBlockZ).stream()
                .map(runtime -> gatewayBinding(current, epoch, runtime))
                .sorted(Comparator.comparing(DtcV4AdditionalGatewayRoadBinding::cityId))
                .toList();
        if (bindings.size() > 256) {
            throw new IllegalArgumentException("Bounded additional-city gateway query exceeds 256 cities");
        }
        return bindings;
    }

    /** Returns persisted exact additional cities for Roads; it has no Capital arm. */
    public List<RoadCorridorContracts.Settlement> roadSettlementsIntersecting(
            ServerLevel level, int minBlockX, int minBlockZ, int maxBlockX, int maxBlockZ) {
        // Only the level identity is checked here; settlements are built from every runtime that
        // intersects, whether or not a gateway epoch is bound.
        requireExactLevel(level);
        List<RoadCorridorContracts.Settlement> settlements = new ArrayList<>();
        for (CityRuntime runtime
                : runtimesIntersecting(minBlockX, minBlockZ, maxBlockX, maxBlockZ)) {
            NaturalSettlementLayout layout = runtime.layout();
            DtcV4AdditionalCityTerrainPlan plan = runtime.terrainPlan();
            DtcV4CityTerrainPlan providerPlan = runtime.providerPlan();
            List<RoadCorridorContracts.Exit> exits = new ArrayList<>();
            for (NaturalSettlementGatewayTerminals.Terminal terminal
                    : plan.gatewayTerminals(layout.cityId())) {
                // valueOf on the terminal direction's name requires both enums to share constant
                // names, or it throws IllegalArgumentException.
                RoadCorridorContracts.Heading heading =
                        RoadCorridorContracts.Heading.valueOf(terminal.direction().name());
                // North and south terminals keep their centerX and use firstOwnedStation as Z;
                // east and west do the reverse. A NORTH terminal with centerX 100 and
                // firstOwnedStation -40 gives the exit (100, groundY, -40).
                int x = switch (heading) {
                    case NORTH, SOUTH -> terminal.centerX();
                    case EAST, WEST -> terminal.firstOwnedStation();
                };
                int z = switch (heading) {
                    case NORTH, SOUTH -> terminal.firstOwnedStation();
                    case EAST, WEST -> terminal.centerZ();
                };
                exits.add(new RoadCorridorContracts.Exit(
                        layout.cityId(), heading, x, terminal.groundY(), z));
            }
            // Sentinels start inverted so the first reservation row sets all four values; each row
            // contributes its X span and its single Z.
            int minX = Integer.MAX_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxZ = Integer.MIN_VALUE;
            for (DtcV4AdditionalCityTerrainPlan.RowSpan span : plan.terrainReservations()) {
                minX = Math.min(minX, span.minX());
                maxX = Math.max(maxX, span.maxX());
                minZ = Math.min(minZ, span.z());
                maxZ = Math.max(maxZ, span.z());
            }
            // With no reservation rows, minX is still MAX_VALUE and exceeds maxX. The bounds then
            // fall back to a square around the anchor: anchor (500, 200) with radius 48 gives X
            // 452..548 and Z 152..248.
            if (minX > maxX) {
                minX = layout.anchorBlockX() - layout.radiusBlocks();
                maxX = layout.anchorBlockX() + layout.radiusBlocks();
                minZ = layout.anchorBlockZ() - layout.radiusBlocks();
                maxZ = layout.anchorBlockZ() + layout.radiusBlocks();
            }
            settlements.add(new RoadCorridorContracts.Settlement(
                    layout.cityId(),
                    layout.biomeRole().name(),
                    layout.anchorBlockX(),
                    layout.anchorBlockZ(),
                    layout.cityGroundY(),
                    layout.radiusBlocks(),
                    new RoadCorridorContracts.Bounds(minX, minZ, maxX, maxZ),
                    exits,
                    new RoadCorridorContracts.GroundPlan() {
                        @Override
                        public OptionalInt targetGroundY(int x, int z) {
                            return providerPlan.targetGroundY(x, z);
                        }

                        @Override
                        public boolean reservedColumn(int x, int z) {
                            return providerPlan.isReservedColumn(x, z);
                        }
                    }));
        }
        // Sorting by city ID keeps the result order stable across calls and threads.
        settlements.sort(Comparator.comparing(RoadCorridorContracts.Settlement::cityId));
        return List.copyOf(settlements);
    }


    /**
     * Queries the single column (x, z). A changed root or two bindings for one ID throw
     * IllegalStateException; a column outside every terminal throws IllegalArgumentException. An
     * absent city gives an empty result.
     */
    public Optional<DtcV4AdditionalGatewayRoadBinding> gatewayRoadBindingAt(
            ServerLevel level, int x, int z, String cityId, String expectedContractRootSha256) {
        String expectedCityId = Objects.requireNonNull(cityId, "stable additional-city ID");
        String expectedRoot =
                requireSha256(expectedContractRootSha256, "expected gateway contract root");
        DtcV4AdditionalGatewayRoadBinding found = null;
        for (DtcV4AdditionalGatewayRoadBinding binding
                : gatewayRoadBindingsIntersecting(level, x, z, x, z)) {
            if (!binding.cityId().equals(expectedCityId)) continue;
            if (!binding.contractRootSha256().equals(expectedRoot)) {
                throw new IllegalStateException(
                        "Persisted additional-city gateway root changed for " + expectedCityId);
            }
            // At least one terminal capability of this binding must authorize the exact column;
            // gateway IDs without a capability are skipped.
            boolean exact = binding.gatewayIds().stream()
                    .map(binding::terminalCapability)
                    .flatMap(Optional::stream)
                    .anyMatch(capability -> capability.authorizesColumn(x, z));
            if (!exact) {
                throw new IllegalArgumentException(
                        "Persisted lookup coordinate is outside the exact 9-by-13 terminal");
            }
            if (found != null) {
                throw new IllegalStateException(
                        "One stable additional-city ID resolved to two Road bindings");
            }
            found = binding;
        }
        return Optional.ofNullable(found);
    }

    @Override
    public Optional<DtcV4CityTerrainPlan> planForChunk(int chunkX, int chunkZ) {
        // getAndIncrement keeps counting after 16, so only the first 16 queries are logged.
        if (TRACE_WORK && tracedChunkQueries.getAndIncrement() < 16) {
            LOGGER.info("DTC_V4_REGION_QUERY chunk={},{}", chunkX, chunkZ);
        }
        // multiplyExact throws rather than wrapping on extreme chunk coordinates. Chunk (-2, 3)
        // covers X -32..-17 and Z 48..63.
        int x = Math.multiplyExact(chunkX, 16);
        int z = Math.multiplyExact(chunkZ, 16);
        var matches = runtimesIntersecting(x, z, Math.addExact(x, 15), Math.addExact(z, 15));
        // Any chunk may belong to at most one city's environment influence; two plans there throw
        // instead of one being picked.
        if (matches.size() > 1) {
            throw new IllegalStateException(
                    "Two V4 additional-city terrain plans overlap chunk "
                            + chunkX + "," + chunkZ);
        }
        return matches.stream().findFirst().map(CityRuntime::providerPlan);
    }

    @Override
    public List<DtcV4CityTerrainPlan> plansIntersecting(
            int minBlockX, int minBlockZ, int maxBlockX, int maxBlockZ) {
        // Validates the bounds before any stream work; runtimesIntersecting repeats the same
        // check.
        requireBoundedQuery(minBlockX, minBlockZ, maxBlockX, maxBlockZ);
        return runtimesIntersecting(minBlockX, minBlockZ, maxBlockX, maxBlockZ).stream()
                .map(CityRuntime::providerPlan)
                .toList();
    }

    @Override
    public boolean writeCurrentChunk(
            DtcV4MaterializationSessions.CurrentChunkContext context) {
        // Each intersecting runtime writes in turn. The non-short-circuit |= means every runtime
        // is called even after an earlier one reported a write.
        java.util.Objects.requireNonNull(context, "current-chunk context");
        var chunk = context.currentChunkPos();
        boolean writes = false;
        for (CityRuntime runtime
                : runtimesIntersecting(chunk.getMinBlockX(), chunk.getMinBlockZ(),
                        chunk.getMaxBlockX(), chunk.getMaxBlockZ())) {
            writes |= runtime.materializer().writeCurrentChunk(context);
            // Sewers are only touched when the V5 underground was chosen before activation.
            // sewer() plans lazily and can return null, and reachesChunk limits writes to chunks
            // the sewer covers.
            if (v5Underground) {
                var sewer = runtime.sewer();
                if (sewer != null && sewer.reachesChunk(chunk.x, chunk.z)) {
                    writes |= sewer.writeCurrentChunk(context);
                }
            }
        }
        return writes;
    }

    /** Abandons the bound decisions and releases this source's transient state. */
    public synchronized void close(MinecraftServer server) {
        // The server is only compared when an Active record exists. Because of the short-circuit,
        // a null server with no activation closes without throwing.
        if (active != null
                && active.level().getServer()
                        != Objects.requireNonNull(server, "Minecraft server")) {
            throw new IllegalStateException(
                    "Cannot close another server's regional source");
        }
        if (active != null) {
            // Only the field-backed activation has a resolver to abandon.
            active.decisions().ifPresent(PhysicalNaturalCityDecisionResolver::abandon);
        }
        // closed is written before active is cleared. A thread that sees the null active through
        // the volatile read therefore also sees closed and gets a CancellationException.
        closed = true;
        gatewayEpoch = null;
        active = null;
        // In-flight runtimeFor callers may still finish their futures, but they then find active
        // != current and throw instead of publishing.
        synchronized (runtimeLock) {
            missionPublicationEnabled = false;
            missionPlans.close();
            runtimes.clear();
        }
    }

    /**
     * Enables regional mission publication and offers the plan of every
     * runtime that has already completed.
     */
    public void bindMissionPublication(MinecraftServer server) {
        // Must run on the server thread, and only for the server that owns the active level.
        if (!server.isSameThread()) {
            throw new IllegalStateException(
                    "Regional mission binding requires server thread");
        }
        var current = requireActive();
        if (current.level().getServer() != server) {
            throw new IllegalStateException("Regional missions belong to another server");
        }
        synchronized (runtimeLock) {
            missionPublicationEnabled = true;
            // Only successfully completed futures are offered, so join here neither blocks nor
            // throws. publishMissionPlan takes runtimeLock again, which the thread already holds.
            for (var future : runtimes.values()) {
                if (future.isDone() && !future.isCompletedExceptionally()) {
                    publishMissionPlan(current, future.join());
                }
            }
        }
    }

    /**
     * Drains at most one pending plan per call, on the owning server thread.
     */
    public void publishNextBoundMissionPlan(
            MinecraftServer server, Consumer<BoundMissionPlan> publisher) {
        if (!server.isSameThread() || requireActive().level().getServer() != server) {
            throw new IllegalStateException(
                    "Regional mission publication requires its server thread");
        }
        missionPlans.publishNext(publisher);
    }

    /**
     * Offers are dropped silently if the activation changed or publication is not enabled yet;
     * bindMissionPublication later offers the runtimes completed before it.
     */
    private void publishMissionPlan(Active current, CityRuntime runtime) {
        synchronized (runtimeLock) {
            if (this.active != current || !missionPublicationEnabled) {
                return;
            }
            boolean accepted = missionPlans.offer(runtime.missionPlan);
            // A full mailbox is reported once per runtime. The flag resets after an acceptance, so
            // a later deferral logs again; a later offer of the same runtime retries the plan.
            if (!accepted && !runtime.missionDeferredReported) {
                runtime.missionDeferredReported = true;
                LOGGER.warn("""
                        DTC_CITIES_REGIONAL_MISSION_PLAN_DEFERRED city={} binding_sha256={} \
                        pending_limit={} retry=next_existing_regional_query \
                        persisted_plan_retained=true terrain_publication_unchanged=true""",
                        runtime.layout().cityId(),
                        runtime.materializer().bindingIdentity(),
                        BoundMissionPlans.MAX_PENDING);
            } else if (accepted) {
                runtime.missionDeferredReported = false;
            }
        }
    }

    /**
     * May prepare runtimes for every city found near the chunk, not only the one that reaches it.
     */
    public boolean reachesChunk(ChunkPos chunk) {
        java.util.Objects.requireNonNull(chunk, "chunk position");
        return !runtimesIntersecting(chunk.getMinBlockX(), chunk.getMinBlockZ(),
                chunk.getMaxBlockX(), chunk.getMaxBlockZ()).isEmpty();
    }


    /**
     * The gate shared by all regional queries: bounds check, live activation check, resolver
     * lookup, runtime resolution, overlap filter, ordering and count limit.
     */
    private List<CityRuntime> runtimesIntersecting(
            int minBlockX, int minBlockZ, int maxBlockX, int maxBlockZ) {
        requireBoundedQuery(minBlockX, minBlockZ, maxBlockX, maxBlockZ);
        var current = requireActive();
        // A legacy activation has no resolver, so every regional query is empty.
        if (current.decisions().isEmpty()) return List.of();
        // A 32-block margin widens the layout search. The query 0..15 on both axes asks for
        // NaturalBounds(-32, -32, 48, 48), because the max side adds margin + 1.
        var queryBounds =
                expandedBounds(minBlockX, minBlockZ, maxBlockX, maxBlockZ, 32);
        var surfaceDecisions = current.decisions().orElseThrow()
                .surfaceLayoutsIntersecting(queryBounds);
        var overlapping = new ArrayList<CityRuntime>();
        // Each layout found in the widened box gets a full runtime, even one that then fails the
        // overlap test on the unwidened bounds.
        for (var surfaceLayout : surfaceDecisions) {
            var runtime = runtimeFor(current, surfaceLayout);
            var region = runtime.providerPlan();
            if (region.intersectsEnvironmentInfluence(
                    minBlockX, minBlockZ, maxBlockX, maxBlockZ)) {
                overlapping.add(runtime);
            }
        }
        // Sorted by city ID so every caller sees the same order.
        overlapping.sort(Comparator.comparing(runtime -> runtime.layout().cityId()));
        // The count limit applies after every candidate runtime has been resolved.
        if (overlapping.size() > 64) {
            throw new IllegalStateException(
                    "V4 additional-city query exceeded the bounded result count");
        }
        return List.copyOf(overlapping);
    }

    /**
     * Returns the cached or newly prepared runtime for a layout, then publishes its terrain and
     * mission plans under the current activation.
     */
    private CityRuntime runtimeFor(
            Active current, NaturalSettlementLayout layout) {
        if (layout.worldSeed() != worldSeed) {
            throw new IllegalArgumentException(
                    "Persisted additional city belongs to another seed");
        }
        boolean owner = false;
        CompletableFuture<CityRuntime> future;
        // The first thread to ask for an ID inserts an empty future and becomes the owner. Others
        // join that future, and preparation runs outside the lock so other cities are not held up.
        synchronized (runtimeLock) {
            future = runtimes.get(layout.cityId());
            if (future == null) {
                future = new CompletableFuture<>();
                runtimes.put(layout.cityId(), future);
                owner = true;
            }
        }
        if (owner) {
            try {
                future.complete(prepareRuntime(current, layout));
                // Trimming happens after completion, so this runtime counts as completed and can
                // be evicted if it is the oldest done entry.
                trimCompletedRuntimes();
            } catch (Throwable t) {
                // Failed attempts demand retry instead of repeatedly pinning
                // a broken result in the exact-run cache.
                future.completeExceptionally(t);
                // The two-argument remove only drops this exact failed future, so the next query
                // for the ID starts a fresh attempt.
                synchronized (runtimeLock) {
                    runtimes.remove(layout.cityId(), future);
                }
            }
        }
        // join wraps failures in CompletionException; the catch below rethrows unchecked causes
        // directly.
        try {
            var runtime = future.join();
            // A cached runtime is reused only if the resolver now returns an equal layout for the
            // same ID.
            if (!runtime.layout().equals(layout)) {
                throw new IllegalStateException(
                        "One additional-city ID resolved to different persisted layouts");
            }
            // Holding this keeps close from running between the activation check and publication.
            synchronized (this) {
                if (active != current) {
                    throw new CancellationException(
                            "Additional-city runtime completed after its world binding closed");
                }
                // Terrain publication runs on every resolution, including cache hits, not only
                // when the runtime is first built.
                DtcV4FeatureReservationSession.publishAdditionalCityPlan(
                        current.level().getServer(),
                        current.generator(),
                        runtime.terrainPlan());
                // The mission plan is offered only after the terrain plan was published.
                publishMissionPlan(current, runtime);
            }
            return runtime;
        } catch (CompletionException exception) {
            if (exception.getCause() instanceof RuntimeException runtime) throw runtime;
            if (exception.getCause() instanceof Error error) throw error;
            throw exception;
        }
    }

    /**
     * Builds the per-city chain in order: terrain plan from natural ground heights, regional
     * provider plan, catalog plan, surface plan, then materializer.
     */
    private CityRuntime prepareRuntime(
            Active current, NaturalSettlementLayout layout) {
        long started = TRACE_WORK ? System.nanoTime() : 0L;
        if (TRACE_WORK) {
            LOGGER.info("DTC_V4_REGION_DERIVE_BEGIN city={} {}",
                    layout.cityId(),
                    current.decisions().orElseThrow().terrainWorkDescription());
        }
        // A one-element array lets the lambda count natural ground queries, since lambdas cannot
        // assign local variables.
        var naturalQueries = new long[] {0L};
        // Prefetch the layout's terrain before probing its columns.
        MinecraftNaturalBiomeProbe.Prefetch prefetch = current.decisions().orElseThrow().prefetchLayoutTerrain(
                layout, false);
        DtcV4AdditionalCityTerrainPlan plan;
        try {
                plan = DtcV4AdditionalCityTerrainPlan.project(
                        List.of(layout),
                        (x, z) -> {
                            if (TRACE_WORK) naturalQueries[0]++;
                            return current.decisions().orElseThrow()
                                    .naturalSupportGroundY(x, z);
                        });
        } finally {
            // The prefetch is cancelled in finally, so a failed projection does not leave terrain
            // loading running.
            prefetch.cancel();
        }
        // The provider plan, the catalog plan and the surface plan are all derived from the same
        // projected terrain plan.
        var providerPlan = DtcV4CityTerrainLifecycle.toRegionalProviderPlan(plan);
        var catalogPlan = DtcV4AdditionalCityCatalogPlan.project(
                plan, current.catalog(), current.nativeCatalog());
        var surfacePlan = V4PineCitySurfacePlan.fromNatural(layout, current.candidates(), plan);
        var materializer = DtcV4AdditionalCityMaterializer.prepare(
                catalogPlan,
                V4AdditionalCitySurfacePlanIndex.of(Map.of(layout.cityId(), surfacePlan)),
                current.blockLookup());
        if (TRACE_WORK) {
            LOGGER.info(
                    "DTC_V4_REGION_DERIVE_END city={} natural_columns={} planned_columns={} elapsed_ms={} {}",
                    layout.cityId(),
                    naturalQueries[0],
                    plan.plannedColumns().size(),
                    (System.nanoTime() - started) / 1_000_000L,
                    current.decisions().orElseThrow().terrainWorkDescription());
        }
        // CityRuntime builds the mission plan from the materializer's binding identity and
        // building placements.
        return new CityRuntime(
                layout, plan, providerPlan, surfacePlan, materializer);
    }


    /**
     * Double-checked lazy init: the volatile read serves the fast path. Both paths call
     * requireCurrent on a cached binding, so one from a stale epoch throws instead of being
     * returned.
     */
    private DtcV4AdditionalGatewayRoadBinding gatewayBinding(
            Active current, GatewayEpoch epoch, CityRuntime runtime) {
        DtcV4AdditionalGatewayRoadBinding cached = runtime.gatewayBinding();
        if (cached != null) {
            cached.requireCurrent();
            return cached;
        }
        synchronized (runtime) {
            cached = runtime.gatewayBinding();
            if (cached != null) {
                cached.requireCurrent();
                return cached;
            }
            // The epoch is re-checked under the runtime lock before any contract is derived or
            // written.
            requireGatewayEpochCurrent(current, epoch);
            var projection = V4AdditionalCityRoadGatewayContractV1Deriver.derive(
                    runtime.layout(),
                    runtime.terrainPlan(),
                    runtime.surfacePlan(),
                    epoch.ready().generation().world(),
                    epoch.ready().generation().catalog());
            CityRoadGatewayContractV1 contract = projection.contract();
            // The contract is published under the epoch's world storage root, then reopened by
            // world, city ID and root. What was persisted is used, not the in-memory object.
            var store = new AtomicCityRoadGatewayContractV1Store(
                    epoch.ready().worldStorageRoot());
            store.publish(contract);
            CityRoadGatewayContractV1 reopened = store.open(
                            contract.world(),
                            contract.cityPlan().cityId(),
                            contract.canonicalRootSha256())
                    .orElseThrow(() -> new IllegalStateException(
                            "Published additional-city gateway contract could not be reopened"));
            // The reopened contract must carry the same canonical root and point back to this
            // runtime's terrain binding identity.
            if (!reopened.canonicalRootSha256().equals(contract.canonicalRootSha256())
                    || !reopened.cityPlan().sourcePlanRootSha256()
                            .equals(runtime.terrainPlan().bindingIdentity())) {
                throw new IllegalStateException(
                        "Reopened additional-city gateway contract differs from its exact plan");
            }
            String cityId = runtime.layout().cityId();
            String terrainRoot = runtime.terrainPlan().bindingIdentity();
            String contractRoot = reopened.canonicalRootSha256();
            // Registering records the roots for this city in the epoch. A different pair for the
            // same ID throws, as does reaching 16,384 cities.
            epoch.register(cityId, terrainRoot, contractRoot);
            // One guard is shared by the binding and every capability. Each use re-checks the
            // epoch, the SHA-256 formats, the city ID pattern and the registered roots.
            Runnable currentGuard = () -> requireGatewayBindingCurrent(
                    current, epoch, cityId, terrainRoot, contractRoot);
            LinkedHashMap<String, DtcV4GatewayRoadWriteCapability> capabilities =
                    new LinkedHashMap<>();
            // Entries are sorted by gateway ID before insertion, so the capability map iterates in
            // a fixed order.
            projection.terminalBoundsByGatewayId().entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .forEach(entry -> {
                        var bounds = entry.getValue();
                        capabilities.put(entry.getKey(),
                                DtcV4GatewayRoadWriteCapability.createExactTerminal(
                                        new MandatoryCapitalRegionsV4.Bounds(
                                                bounds.minX(), bounds.minZ(),
                                                bounds.maxX(), bounds.maxZ()),
                                        terrainRoot, currentGuard));
                    });
            var binding = new DtcV4AdditionalGatewayRoadBinding(
                    reopened, runtime.surfacePlan(), capabilities, currentGuard);
            // The setter throws if a binding already exists; holding the runtime lock here makes
            // this the first set.
            runtime.gatewayBinding(binding);
            return binding;
        }
    }

    /**
     * Takes runtimeLock, which trimCompletedFutures requires of its callers.
     */
    private void trimCompletedRuntimes() {
        synchronized (runtimeLock) {
            trimCompletedFutures(runtimes, MAX_CACHED_CITY_RUNTIMES);
        }
    }

    /** Removes the least recently used completed futures; callers hold the cache lock. */
    static <K, V> void trimCompletedFutures(
            LinkedHashMap<K, CompletableFuture<V>> futures, int maximum) {
        // Iterates from the eldest entry, the least recently accessed in an access-ordered map,
        // and removes the first done future each round. With limit 2 and entries A pending, B
        // done, C done, it removes B and stops.
        Objects.requireNonNull(futures, "future cache");
        if (maximum < 1) {
            throw new IllegalArgumentException("Future-cache bound must be positive");
        }
        while (futures.size() > maximum) {
            K oldestCompleted = null;
            for (var entry : futures.entrySet()) {
                // isDone is also true for failed or cancelled futures, so those can be evicted as
                // well.
                if (entry.getValue().isDone()) {
                    oldestCompleted = entry.getKey();
                    break;
                }
            }
            if (oldestCompleted == null) {
                // Never evict a pending result: callers joining that future
                // depend on this object remaining exact and alive.
                return;
            }
            futures.remove(oldestCompleted);
        }
    }

    /**
     * Each call also re-checks that the level still uses the bound generator and seed, so a
     * swapped generator fails every later query.
     */
    private Active requireActive() {
        var current = active;
        if (current == null) {
            if (closed) {
                throw new CancellationException(
                        "V4 additional-city source was queried after its world binding closed");
            }
            throw new IllegalStateException(
                    "V4 additional-city source was queried before Overworld activation");
        }
        if (current.level().getChunkSource().getGenerator() != current.generator()
                || current.level().getSeed() != worldSeed) {
            throw new IllegalStateException(
                    "V4 additional-city source lost its exact live generator binding");
        }
        return current;
    }

    /**
     * Public road queries must name the same ServerLevel instance that was activated.
     */
    private Active requireExactLevel(ServerLevel level) {
        ServerLevel checkedLevel = Objects.requireNonNull(level, "server level");
        Active current = requireActive();
        if (current.level() != checkedLevel) {
            throw new IllegalArgumentException("V4 additional-city query belongs to another ServerLevel");
        }
        return current;
    }

    private void requireGatewayEpochCurrent(Active current, GatewayEpoch epoch) {
        // The source's active record, its bound epoch and the epoch's own activation must all be
        // the captured ones; then the READY capability is re-checked against the live data path.
        if (active != current || gatewayEpoch != epoch || epoch.active() != current) {
            throw new IllegalStateException("Additional-city gateway epoch is stale");
        }
        requireActive();
        epoch.ready().requireCurrent(
                current.level().getServer(),
                Port211.dataPath(current.level().getServer()),
                epoch.ready().index());
    }

    private void requireGatewayBindingCurrent(
            Active current,
            GatewayEpoch epoch,
            String cityId,
            String terrainRoot,
            String contractRoot) {
        // Everything the guard checks comes from values captured when the binding was built, plus
        // the epoch's registered roots.
        requireGatewayEpochCurrent(current, epoch);
        requireSha256(terrainRoot, "additional-city terrain root");
        requireSha256(contractRoot, "additional-city contract root");
        // The city ID must match the fixed namespaced pattern in this regex.
        if (cityId == null || !cityId.matches("b7_cities:[a-z0-9_./-]+")) {
            throw new IllegalStateException(
                    "Additional-city gateway binding lost its stable city ID");
        }
        epoch.requireRoots(cityId, terrainRoot, contractRoot);
    }

    /**
     * Accepts only 64 lowercase hex characters; uppercase hex is refused.
     */
    private static String requireSha256(String value, String description) {
        if (value == null || !value.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException(description + " is not SHA-256");
        }
        return value;
    }

    /**
     * Widening uses long arithmetic, so max + margin + 1 cannot overflow. Query 10..20 with margin
     * 32 gives -22..53; a min near -29,999,984 is clamped there.
     */
    private static NaturalBounds expandedBounds(
            int minBlockX, int minBlockZ, int maxBlockX, int maxBlockZ, int margin) {
        // Clamped to the supported horizontal limit; long math avoids overflow.
        int expandedMinX = (int) Math.max(-SUPPORTED_HORIZONTAL_LIMIT, minBlockX - (long) margin);
        int expandedMinZ = (int) Math.max(-SUPPORTED_HORIZONTAL_LIMIT, minBlockZ - (long) margin);
        int expandedMaxX = (int) Math.min(
                (long) SUPPORTED_HORIZONTAL_LIMIT, maxBlockX + (long) margin + 1L);
        int expandedMaxZ = (int) Math.min(
                (long) SUPPORTED_HORIZONTAL_LIMIT, maxBlockZ + (long) margin + 1L);
        return new NaturalBounds(expandedMinX, expandedMinZ, expandedMaxX, expandedMaxZ);
    }

    private static void requireBoundedQuery(
            int minBlockX, int minBlockZ, int maxBlockX, int maxBlockZ) {
        // Inverted bounds are refused first, then bounds outside the supported limit.
        if (minBlockX > maxBlockX || minBlockZ > maxBlockZ) {
            throw new IllegalArgumentException("V4 regional query bounds are inverted");
        }
        if (minBlockX < -SUPPORTED_HORIZONTAL_LIMIT
                || minBlockZ < -SUPPORTED_HORIZONTAL_LIMIT
                || maxBlockX >= SUPPORTED_HORIZONTAL_LIMIT
                || maxBlockZ >= SUPPORTED_HORIZONTAL_LIMIT) {
            throw new IllegalArgumentException("V4 regional query exceeds world bounds");
        }
        // floorDiv maps negative blocks to the right chunk: X -1..16 covers chunks -1..1, three
        // columns. A 64-by-64 chunk area, 4096 chunks, is the largest allowed.
        long chunks = (long) Math.floorDiv(maxBlockX, 16) - Math.floorDiv(minBlockX, 16) + 1L;
        chunks = Math.multiplyExact(chunks,
                (long) Math.floorDiv(maxBlockZ, 16)
                        - Math.floorDiv(minBlockZ, 16) + 1L);
        if (chunks > 4096L) {
            throw new IllegalArgumentException("V4 regional query exceeds its chunk budget");
        }
    }

    /**
     * Each string is length-prefixed, so "ab"+"c" and "a"+"bc" hash differently; the seed goes in
     * as eight big-endian bytes.
     */
    private String identity(
            NaturalCityField field, CatalogSnapshot catalog, NativeAssetCatalog nativeCatalog) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(IDENTITY_DOMAIN);
            digest.update(ByteBuffer.allocate(Long.BYTES).putLong(worldSeed).array());
            update(digest, field.catalogRootSha256());
            update(digest, field.capitalAnchorRootSha256());
            update(digest, field.biomeWorldgenRootSha256());
            update(digest, field.structurePolicyRootSha256());
            update(digest, field.policySha256());
            update(digest, catalog.signature());
            update(digest, nativeCatalog.assetRootSha256());
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
    }

    /**
     * A null input throws NullPointerException rather than hashing an empty value.
     */
    private static void update(MessageDigest digest, String value) {
        byte[] encoded = Objects.requireNonNull(value, "regional identity input")
                .getBytes(StandardCharsets.UTF_8);
        digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(encoded.length).array());
        digest.update(encoded);
    }

    /**
     * A fixed marker string sets legacy identities apart from field-based ones for the same seed
     * and catalogs.
     */
    private String legacyIdentity(
            CatalogSnapshot catalog, NativeAssetCatalog nativeCatalog) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(IDENTITY_DOMAIN);
            digest.update(ByteBuffer.allocate(Long.BYTES).putLong(worldSeed).array());
            update(digest, "legacy-v4-without-natural-city-field");
            update(digest, catalog.signature());
            update(digest, nativeCatalog.assetRootSha256());
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
    }

    /**
     * Session-only pairing of a persisted natural layout with its exact resolved
     * building frames.
     */
    public record BoundMissionPlan(
            NaturalSettlementLayout layout,
            String bindingIdentity,
            Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> buildingSlices) {
        /**
         * The binding identity must be SHA-256 hex, and the building slices are copied into an
         * unmodifiable map.
         */
        public BoundMissionPlan {
            layout = Objects.requireNonNull(layout, "bound regional layout");
            bindingIdentity = requireSha256(
                    bindingIdentity, "regional mission binding identity");
            buildingSlices = Map.copyOf(Objects.requireNonNull(
                    buildingSlices, "bound regional frames"));
        }
    }

    /** Bounded mailbox of mission plans awaiting server-thread publication. */
    static final class BoundMissionPlans {
        /**
         * The limit on plans waiting for publication; offers beyond it are refused and retried on
         * later queries.
         */
        static final int MAX_PENDING = 64;
        /**
         * Keeps every accepted city's root for the whole session, even after its plan is
         * published, so a repeat offer is answered without queueing it again.
         */
        private final Map<String, String> roots = new HashMap<>();
        /**
         * Insertion-ordered, so publishNext drains plans first-in, first-out.
         */
        private final LinkedHashMap<String, BoundMissionPlan> pending =
                new LinkedHashMap<>();
        private boolean closed;

        /**
         * Returns true for a new acceptance or an identical replay, and false when closed or full.
         * A changed root for a known city throws.
         */
        synchronized boolean offer(BoundMissionPlan plan) {
            if (closed) return false;
            var existingRoot = roots.get(plan.layout().cityId());
            if (existingRoot != null) {
                // A city's root must not change within a session; an exact
                // replay is idempotent.
                if (!existingRoot.equals(plan.bindingIdentity())) {
                    throw new IllegalStateException(
                            "Bound regional mission plan changed in-session");
                }
                return true;
            }
            // A refused offer records no root, so a later offer of the same city is judged afresh.
            if (pending.size() >= MAX_PENDING) {
                return false;
            }
            pending.put(plan.layout().cityId(), plan);
            roots.put(plan.layout().cityId(), plan.bindingIdentity());
            return true;
        }

        /**
         * Peeks under the lock, runs the publisher outside it so offers are not blocked, then
         * removes the entry only if it is still the same plan.
         */
        void publishNext(Consumer<BoundMissionPlan> publisher) {
            BoundMissionPlan next;
            synchronized (this) {
                next = pending.isEmpty() ? null : pending.firstEntry().getValue();
            }
            if (next == null) return;
            // A publisher failure leaves the plan queued for a later retry.
            publisher.accept(next);
            synchronized (this) {
                pending.remove(next.layout().cityId(), next);
            }
        }

        /**
         * Clears both maps and refuses all later offers.
         */
        synchronized void close() {
            closed = true;
            pending.clear();
            roots.clear();
        }
    }

    private record Active(
            ServerLevel level,
            DtcV4ChunkGenerator generator,
            Optional<PhysicalNaturalCityDecisionResolver> decisions,
            Optional<NaturalCityField> field,
            CatalogSnapshot catalog,
            NativeAssetCatalog nativeCatalog,
            List<CityBuildingCandidate> candidates,
            HolderGetter<Block> blockLookup,
            DtcV4NaturalTerrain naturalTerrain,
            String bindingIdentity) {
        /**
         * Null checks run before use; decisions and field must both be present or both absent, and
         * candidates are copied again.
         */
        private Active {
            Objects.requireNonNull(level, "server level");
            Objects.requireNonNull(generator, "V4 generator");
            decisions = Objects.requireNonNull(decisions, "natural-city decisions");
            field = Objects.requireNonNull(field, "natural-city field");
            if (decisions.isPresent() != field.isPresent()) {
                throw new IllegalArgumentException(
                        "Regional decisions and natural-city field must be present together");
            }
            Objects.requireNonNull(catalog, "pinned catalog");
            Objects.requireNonNull(nativeCatalog, "pinned native catalog");
            candidates = List.copyOf(candidates);
            Objects.requireNonNull(blockLookup, "block registry lookup");
            Objects.requireNonNull(naturalTerrain, "native terrain view");
            if (bindingIdentity == null || !bindingIdentity.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("Regional binding identity is not SHA-256");
            }
        }
    }

    /**
     * Holds one city's derived plans; it is built once per cache entry, and only the mission flag,
     * the gateway binding and the lazily planned sewer change afterwards.
     */
    private static final class CityRuntime {
        private final NaturalSettlementLayout layout;
        private final DtcV4AdditionalCityTerrainPlan terrainPlan;
        private final DtcV4CityTerrainPlan providerPlan;
        private final V4PineCitySurfacePlan surfacePlan;
        private final DtcV4AdditionalCityMaterializer materializer;
        private final BoundMissionPlan missionPlan;
        /**
         * Read and written only under runtimeLock, in publishMissionPlan.
         */
        private boolean missionDeferredReported;
        /**
         * Volatile for the lock-free fast path in gatewayBinding; written once, under the
         * runtime's monitor.
         */
        private volatile DtcV4AdditionalGatewayRoadBinding gatewayBinding;

        /**
         * Set before planning starts, so a failed or empty plan is never attempted again for this
         * runtime.
         */
        private boolean sewerPlanned;
        private V5SewerWriter sewer;

        private CityRuntime(
                NaturalSettlementLayout layout,
                DtcV4AdditionalCityTerrainPlan terrainPlan,
                DtcV4CityTerrainPlan providerPlan,
                V4PineCitySurfacePlan surfacePlan,
                DtcV4AdditionalCityMaterializer materializer) {
            this.layout = Objects.requireNonNull(layout, "additional-city layout");
            this.terrainPlan = Objects.requireNonNull(
                    terrainPlan, "additional-city terrain plan");
            this.providerPlan = Objects.requireNonNull(
                    providerPlan, "Biomes regional plan");
            this.surfacePlan = Objects.requireNonNull(
                    surfacePlan, "additional-city surface plan");
            this.materializer = Objects.requireNonNull(
                    materializer, "additional-city materializer");
            // The mission plan is fixed at construction, so every offer of this runtime carries
            // the same binding identity.
            this.missionPlan = new BoundMissionPlan(
                    layout,
                    materializer.bindingIdentity(),
                    materializer.buildingsByPlacement());
        }
        private NaturalSettlementLayout layout() { return layout; }
        private DtcV4AdditionalCityTerrainPlan terrainPlan() { return terrainPlan; }
        private DtcV4CityTerrainPlan providerPlan() { return providerPlan; }
        private V4PineCitySurfacePlan surfacePlan() { return surfacePlan; }
        private DtcV4AdditionalCityMaterializer materializer() { return materializer; }
        private DtcV4AdditionalGatewayRoadBinding gatewayBinding() {
            return gatewayBinding;
        }

        /**
         * Lazily plans the city's V5 sewer from its settlement layout; null
         * when planning fails or yields no sewer.
         */
        private synchronized V5SewerWriter sewer() {
            if (!sewerPlanned) {
                sewerPlanned = true;
                try {
                    sewer = V5SettlementSewer.of(layout);
                } catch (RuntimeException failure) {
                    // A failed sewer plan is logged and skipped.
                    LOGGER.warn("DTC_V5_SETTLEMENT_SEWER_SKIPPED city={} reason={}",
                            layout.cityId(), failure.toString());
                }
                if (sewer != null) {
                    LOGGER.info("DTC_V5_SETTLEMENT_SEWER city={} size={} rooms={} chunks={}",
                            layout.cityId(), layout.shape().sizeClass(),
                            sewer.rooms().size(), sewer.chunkCount());
                }
            }
            return sewer;
        }
        /**
         * A second call throws, keeping the first published binding for the life of the runtime.
         */
        private void gatewayBinding(DtcV4AdditionalGatewayRoadBinding binding) {
            if (gatewayBinding != null) {
                throw new IllegalStateException("Additional-city gateway binding was replaced");
            }
            gatewayBinding = Objects.requireNonNull(binding, "additional-city gateway binding");
        }
    }

    /**
     * Pairs one activation with one READY capability and records the terrain and contract roots
     * each city published under them.
     */
    private static final class GatewayEpoch {
        private final Active active;
        private final GatewayPublicationRuntimeReady.Capability ready;
        /**
         * A concurrent map, so requireRoots can read it from guard calls without taking the
         * epoch's lock.
         */
        private final ConcurrentHashMap<String, GatewayRoots> publishedRoots =
                new ConcurrentHashMap<>();

        private GatewayEpoch(Active active, GatewayPublicationRuntimeReady.Capability ready) {
            this.active = Objects.requireNonNull(active, "regional active epoch");
            this.ready = Objects.requireNonNull(ready, "capital gateway READY epoch");
        }

        private Active active() { return active; }
        private GatewayPublicationRuntimeReady.Capability ready() { return ready; }

        /**
         * Synchronized so the duplicate check, the size limit and the insert happen as one step;
         * re-registering an equal pair changes nothing.
         */
        private synchronized void register(
                String cityId, String terrainRoot, String contractRoot) {
            var candidate = new GatewayRoots(terrainRoot, contractRoot);
            var existing = publishedRoots.get(cityId);
            if (existing != null && !existing.equals(candidate)) {
                throw new IllegalStateException(
                        "One additional-city ID derived different gateway roots in one epoch");
            }
            if (existing == null) {
                if (publishedRoots.size() >= 16_384) {
                    throw new IllegalStateException(
                            "Additional-city gateway epoch exceeds 16384 stable cities");
                }
                publishedRoots.put(cityId, candidate);
            }
        }

        /**
         * A city that never registered, or registered other roots, throws, so guards built for it
         * stop authorizing writes.
         */
        private void requireRoots(String cityId, String terrainRoot, String contractRoot) {
            var existing = publishedRoots.get(cityId);
            if (existing == null
                    || !existing.terrainRoot().equals(terrainRoot)
                    || !existing.contractRoot().equals(contractRoot)) {
                throw new IllegalStateException(
                        "Additional-city gateway roots are stale or were never published");
            }
        }
    }

    /**
     * Both roots must be 64 lowercase hex characters, or construction throws
     * IllegalArgumentException.
     */
    private record GatewayRoots(String terrainRoot, String contractRoot) {
        private GatewayRoots {
            requireSha256(terrainRoot, "additional-city terrain root");
            requireSha256(contractRoot, "additional-city contract root");
        }
    }
}

/*
 * Mod entry point that registers the city content and wires the lifecycle listeners which bind one
 * server's city generation from start to stop. At server-about-to-start, bindServerContracts picks
 * the V4 path (the b7_biomes mod is loaded and the configured overworld needs a city plan) or the
 * legacy path, records that choice in STARTUP and binds the shared static lifecycles. At overworld
 * load, bindCapitalPlan plans capitals, settlements and the natural-city field for that mode and
 * binds chunk materialization. The spawn-position listener places a new world's spawn from the
 * bound capital plans, and a tag-reload listener halts the server when a bound worldgen root has
 * changed. clearServerState runs on stop and on any startup or load failure; it unwinds the branch
 * recorded in STARTUP, gathers failures through Cleanup.run, and sets process-wide flags that
 * refuse every later start when owned work could not be released.
 */
package com.ixnovik.cities;

import com.ixnovik.cities.biome.BiomeContractLifecycle;
import com.ixnovik.cities.biome.BiomeContractResult;
import com.ixnovik.cities.biome.BiomeContractStatus;
import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.capital.model.CapitalAnchor;
import com.ixnovik.cities.capital.model.CapitalLayout;
import com.ixnovik.cities.capital.runtime.CapitalPlanningLifecycle;
import com.ixnovik.cities.capital.runtime.CapitalPlanningResult;
import com.ixnovik.cities.capital.runtime.CapitalPlanningStatus;
import com.ixnovik.cities.capital.runtime.MinecraftCapitalTerrainSampler;
import com.ixnovik.cities.catalog.CatalogGenerationSet;
import com.ixnovik.cities.catalog.CatalogPublisher;
import com.ixnovik.cities.catalog.CatalogReloadListener;
import com.ixnovik.cities.catalog.WorldCatalogBinding;
import com.ixnovik.cities.catalog.WorldCatalogPinResolver;
import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.materialization.v4.DtcV4CapitalCatalogPlanIndex;
import com.ixnovik.cities.city.materialization.v4.DtcV4CityFeatures;
import com.ixnovik.cities.city.materialization.v4.DtcV4MaterializationSessions;
import com.ixnovik.cities.city.materialization.v4.DtcV4PineCatalogPlan;
import com.ixnovik.cities.city.materialization.v4.DtcV4PineMaterializer;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.persistence.V5TownWorldFlag;
import com.ixnovik.cities.city.planning.PineCapitalLayoutPlannerV4;
import com.ixnovik.cities.city.runtime.CapitalArrivalSelector;
import com.ixnovik.cities.city.runtime.CapitalSettlementPlanningLifecycle;
import com.ixnovik.cities.city.runtime.CapitalSettlementPlanningResult;
import com.ixnovik.cities.city.runtime.CapitalSettlementPlanningStatus;
import com.ixnovik.cities.city.runtime.V4CapitalPrecompute;
import com.ixnovik.cities.city.surface.CitySurfaceRuntime;
import com.ixnovik.cities.city.surface.v4.V4CapitalSurfacePlanIndex;
import com.ixnovik.cities.city.surface.v4.V4PineCitySurfacePlan;
import com.ixnovik.cities.city.terrain.v2.DtcTerracedProductionReloadGuard;
import com.ixnovik.cities.city.terrain.v4.CapitalTerrainPlanV4;
import com.ixnovik.cities.city.terrain.v4.DtcV4AdditionalCityRegionalSource;
import com.ixnovik.cities.city.terrain.v4.DtcV4AdditionalGatewayRoadBinding;
import com.ixnovik.cities.city.terrain.v4.DtcV4CityTerrainLifecycle;
import com.ixnovik.cities.city.terrain.v4.DtcV4GatewayRoadWriteCapability;
import com.ixnovik.cities.city.terrain.v4.DtcV4PlanSnapshotCodec;
import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView;
import com.ixnovik.cities.city.terrain.v4.MandatoryCapitalRegionsV4;
import com.ixnovik.cities.city.v5.runtime.V5Sewers;
import com.ixnovik.cities.compat.LostCitiesCompatibility;
import com.ixnovik.cities.compat.PotentialStructureConflictProbe;
import com.ixnovik.cities.compat.settlements.CitiesTraderSiteNavigation;
import com.ixnovik.cities.natural.config.NaturalCityServerConfig;
import com.ixnovik.cities.natural.materialization.DtcCityPlacementModifiers;
import com.ixnovik.cities.natural.model.NaturalBounds;
import com.ixnovik.cities.natural.persistence.NaturalCityField;
import com.ixnovik.cities.natural.runtime.NativeAssetCatalog;
import com.ixnovik.cities.natural.runtime.NativeLostCitiesFailureState;
import com.ixnovik.cities.natural.runtime.NativeRuntimeModRequirements;
import com.ixnovik.cities.natural.runtime.NativeStreetFoliageContract;
import com.ixnovik.cities.natural.runtime.NaturalBiomeWorldgenReloadGuard;
import com.ixnovik.cities.natural.runtime.NaturalCityChunkDecisionSource;
import com.ixnovik.cities.natural.runtime.NaturalCityMaterializationSessions;
import com.ixnovik.cities.natural.runtime.NaturalCityPlanningLifecycle;
import com.ixnovik.cities.natural.runtime.NaturalCityPlanningResult;
import com.ixnovik.cities.natural.runtime.NaturalCityPlanningStatus;
import com.ixnovik.cities.natural.runtime.PhysicalNaturalCityDecisionResolver;
import com.ixnovik.cities.natural.runtime.StructureClearanceCertifiedDecisionSource;
import com.ixnovik.cities.natural.runtime.SurfaceGenerationCompatibility;
import com.ixnovik.cities.roads.RoadCorridorContracts;
import com.mojang.logging.LogUtils;

import de.calsator.world.port211.ServerDataLoad;
import de.calsator.world.port211.SrvPort;

import java.util.Collections;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.fml.event.lifecycle.InterModEnqueueEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.slf4j.Logger;

/**
 * The loader builds one instance and passes it the mod event bus. The lifecycles are held in
 * static fields, and StartupOwnership lets at most one server own them at a time: open throws
 * while an owner is recorded.
 */
@Mod(DtcCities.MOD_ID)
public final class DtcCities {

    public static final String MOD_ID = "b7_cities";

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * CatalogReloadListener publishes catalog generations into this on each data reload.
     * bindServerContracts reads them with orElseThrow, so a server that starts before any
     * generation is published fails its startup.
     */
    private static final CatalogPublisher CATALOGS = new CatalogPublisher();
    /**
     * Pins one catalog generation per server at start. requireBound in the overworld load, in
     * startCapitalPrecompute and in the public accessors reads that pin back.
     */
    private static final WorldCatalogBinding WORLD_CATALOG = new WorldCatalogBinding();
    /**
     * BIOME_CONTRACT and CAPITALS are started and queried only on the legacy path. The V4 path
     * builds READY results for them in bindCapitalPlan instead, and the V4 cleanup never stops
     * them.
     */
    private static final BiomeContractLifecycle BIOME_CONTRACT = new BiomeContractLifecycle();
    private static final CapitalPlanningLifecycle CAPITALS = new CapitalPlanningLifecycle();
    /**
     * Started on both paths. It takes the V4 overload of overworldLoaded in V4 worlds and the
     * legacy overloads otherwise, and is stopped in both cleanup branches.
     */
    private static final CapitalSettlementPlanningLifecycle CAPITAL_SETTLEMENTS =
            new CapitalSettlementPlanningLifecycle();
    /**
     * Spans mod loading as well as the server: the handshake runs during loading, the terraced
     * classifier is captured from the first tag load, and the overworld binding and terraced
     * production are bound per server on the legacy path.
     */
    private static final LostCitiesCompatibility LOST_CITIES = new LostCitiesCompatibility();
    private static final NaturalCityPlanningLifecycle NATURAL_CITIES =
            new NaturalCityPlanningLifecycle();
    /**
     * Although it is started only on the V4 path, the legacy cleanup also calls serverStopped on
     * it. The V4 cleanup must call disarmPreparedRouting on it before anything else.
     */
    private static final DtcV4CityTerrainLifecycle V4_TERRAIN =
            new DtcV4CityTerrainLifecycle();

    /** The shared V4 city terrain lifecycle. */
    public static DtcV4CityTerrainLifecycle v4TerrainLifecycle()
    { return V4_TERRAIN; }
    /**
     * Records the owning server and whether it took the V4 path. bindCapitalPlan reads that mode
     * through modeFor, and clearServerState brackets its work with beginCleanup and finishCleanup
     * so it unwinds the same branch startup chose.
     */
    private static final StartupOwnership<MinecraftServer> STARTUP = new StartupOwnership<>();
    /**
     * Set at the end of a successful bindServerContracts on either path and cleared in
     * clearServerState. While it is null, a tag load is taken as the startup load and captures the
     * terraced classifier.
     */
    private static volatile MinecraftServer naturalCityServer;
    /**
     * True once the overworld load has bound natural-city worldgen; the
     * tag-reload guard only re-verifies a bound root.
     */
    private static volatile boolean naturalCityWorldgenBound;
    /**
     * Null until the legacy overworld load decides it once. The new-world spawn listener may turn
     * FRESH_WORLD_PREPARING into FRESH_WORLD_FLAT_FALLBACK. Only the legacy cleanup branch clears
     * it, and bindServerContracts refuses to start while it is set.
     */
    private static volatile LostCitiesCompatibility.TerracedStartDisposition terracedStartDisposition;
    /** The V4 additional-city source; non-null while a V4 world is bound. */
    private static volatile DtcV4AdditionalCityRegionalSource v4AdditionalCities;
    /** The server whose overworld data was not yet initialized at startup. */
    private static volatile MinecraftServer v4FreshWorldServer;
    /**
     * The single probe owned by the legacy overworld load. requireActiveStructureProbe compares
     * against it by identity, and the legacy cleanup detaches it and closes it.
     */
    private static PotentialStructureConflictProbe activeStructureProbe;
    /**
     * Set by Cleanup.closeOwnedProbe when closing the owned probe throws. Nothing resets it, so
     * every later bindServerContracts in this process throws.
     */
    private static volatile boolean structureReservationCleanupFailed;
    /**
     * Set when disarming the prepared V4 routing failed; no further world
     * may be opened in this process.
     */
    private static volatile boolean v4RoutingCleanupFailed;
    /**
     * A background capital precompute paired with the server it was started for.
     * takeCapitalPrecompute hands it out only to that exact server, so a later server cannot pick
     * up plans computed for another one.
     */
    private V4CapitalPrecompute capitalPrecompute;
    private MinecraftServer capitalPrecomputeServer;
    /** Servers whose world preset lacks the DTC biomes; their players get a login warning. */
    private final Set<MinecraftServer> worldsWithoutDtcBiomes =
            Collections.newSetFromMap(new IdentityHashMap<>());
    static final int SPAWN_PREWARM_CHUNKS = 12;

    public DtcCities(IEventBus bus, ModContainer container) {
        // Preload the octahedral groups before any generator can need them.
        SrvPort.prewarmOctahedralGroups();
        // Content and placement registrations go on the mod bus, and the server config is
        // registered before any server can start and read NaturalCityServerConfig.
        DtcCityPlacementModifiers.register(bus);
        DtcV4CityFeatures.register(bus);
        com.ixnovik.cities.city.v5.block.DtcSewerMachineBlocks.register(bus);
        com.ixnovik.cities.leisure.DtcLeisure.register(bus);
        com.ixnovik.cities.deko.DtcDeko.register(bus);
        com.ixnovik.cities.signs.DtcSigns.register(bus);
        container.registerConfig(ModConfig.Type.SERVER, NaturalCityServerConfig.SPEC);
        // The external handshake is split across two mod-bus phases: initialize runs at inter-mod
        // enqueue, and completion is queued with enqueueWork at load completion.
        bus.addListener(this::enqueueLostCitiesHandshake);
        bus.addListener(com.ixnovik.cities.water.WaterSupplyService::enqueueImc);
        NeoForge.EVENT_BUS.addListener(com.ixnovik.cities.water.WaterSupplyService::registerCommands);
        NeoForge.EVENT_BUS.addListener(com.ixnovik.cities.water.WaterIncidentService::tick);
        bus.addListener(this::completeLostCitiesHandshake);
        NeoForge.EVENT_BUS.addListener(this::addServerReloadListener);
        // Installed before the TagsUpdatedEvent listeners below. Each of them obtains its load
        // through ServerDataLoad.of and ignores events for which that returns null.
        ServerDataLoad.install();
        // Capture the terraced classifier from the startup tag load before
        // other listeners run.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (TagsUpdatedEvent event) -> {
            // Both tag listeners see the same event, the capture at HIGHEST priority before the
            // verification at normal priority. On the startup load no server is bound yet, so the
            // capture acts and the verification returns early.
            ServerDataLoad load = ServerDataLoad.of(event);
            if (load != null)
                captureInitialTerracedClassifier(load);
        });
        // bindServerContracts runs on ServerAboutToStartEvent, bindCapitalPlan on every
        // LevelEvent.Load (it filters to the overworld), and clearServerContracts on
        // ServerStoppedEvent.
        NeoForge.EVENT_BUS.addListener(this::bindServerContracts);
        NeoForge.EVENT_BUS.addListener(this::bindCapitalPlan);
        NeoForge.EVENT_BUS.addListener(this::warnWorldWithoutDtcBiomes);
        // Runs last and also receives spawn-position events that were already cancelled.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, true,
                this::rebindLostCitiesAfterNewWorldMarker);
        // A tag reload after worldgen binding must not change the bound roots.
        NeoForge.EVENT_BUS.addListener((TagsUpdatedEvent event) -> {
            ServerDataLoad load = ServerDataLoad.of(event);
            if (load != null)
                verifyNaturalCityWorldgenAfterTagReload(load);
        });
        NeoForge.EVENT_BUS.addListener(this::clearServerContracts);
    }

    private void enqueueLostCitiesHandshake(InterModEnqueueEvent event) {
        LOST_CITIES.initialize();
    }

    private void completeLostCitiesHandshake(FMLLoadCompleteEvent event) {
        // The completion step is deferred with enqueueWork rather than run directly inside the
        // load-complete event handler.
        event.enqueueWork(LOST_CITIES::completeHandshakePhase);
    }

    private void addServerReloadListener(AddReloadListenerEvent event) {
        // Both guards take a supplier instead of a server. activeNaturalCityServer yields null
        // until worldgen is bound, so a reload before or during startup sees no server.
        event.addListener(new DtcTerracedProductionReloadGuard(
                DtcCities::activeNaturalCityServer,
                LOST_CITIES::terracedResourceReloadStarted));
        event.addListener(new CatalogReloadListener(CATALOGS));
        event.addListener(new NaturalBiomeWorldgenReloadGuard(
                DtcCities::activeNaturalCityServer, NATURAL_CITIES));
    }

    private void captureInitialTerracedClassifier(ServerDataLoad load) {
        // Only a data load before any server is bound captures the classifier.
        if (naturalCityServer == null)
            LOST_CITIES.captureInitialTerracedClassifier(load);
    }

    private static MinecraftServer activeNaturalCityServer() {
        // A server that is between about-to-start and a completed overworld load is reported as
        // null, because naturalCityWorldgenBound stays false until the end of bindCapitalPlan.
        return naturalCityWorldgenBound ? naturalCityServer : null;
    }

    public static WorldCatalogPinResolver.BoundCatalog requireBoundWorldCatalog(
            MinecraftServer server) {
        // Public accessor for the catalog pinned in bindServerContracts; the check that it is
        // bound belongs to WORLD_CATALOG.
        return WORLD_CATALOG.requireBound(server);
    }

    public static Optional<DtcV4TerrainView> findBoundV4Terrain(ServerLevel level)
    {
        // Delegates to V4_TERRAIN. The Optional lets callers handle levels that have no V4
        // binding.
        return V4_TERRAIN.viewIfBound(level);
    }

    public static Optional<DtcV4GatewayRoadWriteCapability> findBoundV4GatewayRoadWriteCapability(
            ServerLevel level, String cityId, MandatoryCapitalRegionsV4.Direction direction)
    {
        return V4_TERRAIN.gatewayRoadWriteCapabilityIfBound(
                level, cityId, direction);
    }

    /** Additional-city roads exist only while a V4 source is bound, and only in the overworld. */
    public static List<RoadCorridorContracts.Settlement>
            roadSettlementsIntersecting(
                    ServerLevel level, int minX, int minZ,
                    int maxXExclusive, int maxZExclusive)
    {
        // A null level throws before anything else. The volatile source is read once into a local
        // so that a concurrent cleanup setting it to null cannot change it between the null check
        // and the call; the two lookups below do the same.
        Objects.requireNonNull(level, "server level");
        DtcV4AdditionalCityRegionalSource source = v4AdditionalCities;
        if (source == null
                || !CapitalAnchor.OVERWORLD.equals(level.dimension()))
            return List.of();
        return source.roadSettlementsIntersecting(
                level, minX, minZ, maxXExclusive, maxZExclusive);
    }

    public static List<DtcV4AdditionalGatewayRoadBinding>
            findBoundV4AdditionalGatewayRoadBindings(
                    ServerLevel level, int minX, int minZ,
                    int maxXExclusive, int maxZExclusive)
    {
        Objects.requireNonNull(level, "server level");
        DtcV4AdditionalCityRegionalSource source = v4AdditionalCities;
        if (source == null
                || !CapitalAnchor.OVERWORLD.equals(level.dimension()))
            return List.of();
        return source.gatewayRoadBindingsIntersecting(
                level, minX, minZ, maxXExclusive, maxZExclusive);
    }

    public static Optional<DtcV4AdditionalGatewayRoadBinding>
            findBoundV4AdditionalGatewayRoadBindingAt(
                    ServerLevel level, int x, int z,
                    String cityId, String gatewayId)
    {
        Objects.requireNonNull(level, "server level");
        DtcV4AdditionalCityRegionalSource source = v4AdditionalCities;
        if (source == null
                || !CapitalAnchor.OVERWORLD.equals(level.dimension()))
            return Optional.empty();
        return source.gatewayRoadBindingAt(
                level, x, z, cityId, gatewayId);
    }

    public static CatalogGenerationSet.GenerationReceipt requireBoundCatalogGeneration(
            MinecraftServer server) {
        // The receipt is found by root hash alone, so the pin's full descriptor and the snapshot
        // signature are compared as well. Any mismatch throws rather than returning a receipt for
        // different contents with the same root.
        WorldCatalogPinResolver.BoundCatalog bound = WORLD_CATALOG.requireBound(server);
        CatalogGenerationSet.GenerationReceipt receipt = CATALOGS.generations()
                .orElseThrow(() ->
                        new IllegalStateException("No validated catalog generations are published"))
                .requireReceipt(bound.pin().rootSha256());
        if (!bound.pin().exactlyMatches(receipt.descriptor())
                || !bound.snapshot().signature().equals(receipt.snapshot().signature())) {
            throw new IllegalStateException("Pinned catalog and generation receipt differ");
        }
        return receipt;
    }

    public static void requireActiveStructureProbe(
            MinecraftServer server, PotentialStructureConflictProbe probe) {
        // All checks are by identity: the caller's server must be the live owner and the probe
        // must be the exact instance bound in bindCapitalPlan. A null server or probe throws the
        // same message, and only then is the probe asked to confirm it is still live.
        if (server == null || naturalCityServer != server || probe == null
                || activeStructureProbe != probe)
            throw new IllegalStateException(
                    "Structure probe is not owned by the active Cities server");
        probe.requireLive();
    }

    private void bindServerContracts(ServerAboutToStartEvent event) {
        // A failed release of owned worldgen work poisons the process.
        if (structureReservationCleanupFailed || v4RoutingCleanupFailed)
            throw new IllegalStateException(
                    "Owned worldgen work could not be released; restart the process before opening another world");
        // Refuses while any owner is recorded or state from a previous server remains, since these
        // statics hold one server's bindings.
        if (STARTUP.active() || naturalCityServer != null || activeStructureProbe != null)
            throw new IllegalStateException(
                    "Cities cannot replace a live server or its owned structure reservations");
        if (terracedStartDisposition != null)
            throw new IllegalStateException(
                    "Cities cannot replace a decided terraced production lifecycle");
        MinecraftServer server = event.getServer();
        // The V4 decision is made once here. STARTUP keeps it, so the overworld load and the
        // cleanup follow the same branch even if the config is changed later.
        boolean v4 = ModList.get().isLoaded("b7_biomes")
                && DtcV4CityTerrainLifecycle.configuredOverworldRequiresCityPlan(server);
        // Opened before the try so that the catch below can find the recorded mode through
        // clearServerState. If open itself throws, nothing has been bound and no cleanup is
        // needed.
        STARTUP.open(server, v4);
        try {
        if (v4) {
            // Only a world whose overworld data is not yet initialized counts as fresh.
            v4FreshWorldServer = server.getWorldData().overworldData().isInitialized()
                    ? null : server;
            // Later steps compare against v4FreshWorldServer to choose fresh-world behaviour: the
            // capital precompute, the spawn prewarm, the defaults of the trader-safezone and V5
            // town flags, and publishing rather than reopening capital gateways.
            V4_TERRAIN.serverAboutToStart(server);
            NATURAL_CITIES.serverAboutToStart(server);
            // Seeded from V4_TERRAIN.preparedWorldSeed, so V4_TERRAIN.serverAboutToStart has to
            // run first.
            DtcV4AdditionalCityRegionalSource v4AdditionalSource =
                    new DtcV4AdditionalCityRegionalSource(
                            V4_TERRAIN.preparedWorldSeed(server));
            // Bound to the generator before any ServerLevel is constructed.
            V4_TERRAIN.bindRegionalCityPlanProvider(server, v4AdditionalSource);
            // Published to the static field only after binding it to the generator succeeded;
            // until then the regional lookups above return empty.
            v4AdditionalCities = v4AdditionalSource;
            WORLD_CATALOG.serverAboutToStart(server, CATALOGS.generations()
                    .orElseThrow(() -> new IllegalStateException(
                            "Catalog generations were not published before V4 server start")));
            CAPITAL_SETTLEMENTS.serverAboutToStart(server);
            // The server is recorded, but worldgen counts as unbound until the overworld load
            // finishes, so the reload guards and the tag-reload check keep ignoring it.
            naturalCityServer = server;
            naturalCityWorldgenBound = false;
            // Started last because it calls WORLD_CATALOG.requireBound, which needs the pin made
            // just above.
            startCapitalPrecompute(server);
            LOGGER.info("DTC_RUNTIME_V4_PLAN_PREBOUND terrain snapshot persisted and "
                    + "bound to the generator, exact catalog generation pinned, and "
                    + "physical city plus deterministic additional-city persistence armed "
                    + "before ServerLevel construction; legacy Lost Cities sessions remain unbound");
        } else {
        // The legacy path evaluates the biome contract first and logs the result instead of
        // throwing. bindCapitalPlan reads it back with requireBound and may downgrade it.
        BiomeContractResult biomes = BIOME_CONTRACT.serverAboutToStart(server);
        LOGGER.info("DTC external five-biome contract {}: {}", biomes.status(), biomes.reason());
            CitySurfaceRuntime.INSTANCE.serverAboutToStart(event.getServer());
        CAPITALS.serverAboutToStart(server);
        CAPITAL_SETTLEMENTS.serverAboutToStart(server);
        NATURAL_CITIES.serverAboutToStart(server);
        WORLD_CATALOG.serverAboutToStart(server, CATALOGS.generations()
                .orElseThrow(() -> new IllegalStateException(
                        "Catalog generations were not published before server start")));
        LOST_CITIES.bindTerracedClassifierServer(server);
        naturalCityServer = server;
        naturalCityWorldgenBound = false;
        }
        } catch (Error | RuntimeException startupFailure) {
            clearServerState(server);
            throw startupFailure;
        }
    }

    /**
     * Starts the capital precompute for a fresh V4 world. Failures are
     * swallowed; the overworld load then plans synchronously.
     */
    private void startCapitalPrecompute(MinecraftServer server)
    {
        // Only a fresh V4 world starts a precompute; an existing world, or one where
        // V4CapitalPrecompute.enabled() is false, leaves the fields null.
        if (v4FreshWorldServer != server || !V4CapitalPrecompute.enabled())
            return;
        try
        {
            Optional<DtcV4CityTerrainLifecycle.PreparedCapitalPlans> prepared =
                    V4_TERRAIN.preparedCapitalPlans(server);
            // Without prepared plans there is nothing to precompute, and bindCapitalPlan builds
            // everything itself.
            if (prepared.isEmpty())
                return;
            // Role keys are mapped to DtcBiomeRole by name. A name without a matching constant
            // makes valueOf throw IllegalArgumentException, which the catch below turns into "no
            // precompute".
            EnumMap<DtcBiomeRole, CapitalTerrainPlanV4> detailPlans =
                    new EnumMap<>(DtcBiomeRole.class);
            prepared.orElseThrow().detailPlansByRole()
                    .forEach((role, plan) -> detailPlans.put(
                            DtcBiomeRole.valueOf(role.name()), plan));
            capitalPrecompute = V4CapitalPrecompute.start(
                    new V4CapitalPrecompute.Inputs(
                            server,
                            WORLD_CATALOG.requireBound(server),
                            prepared.orElseThrow().regionalPlan(),
                            detailPlans,
                            server.getResourceManager(),
                            server.registryAccess().lookupOrThrow(Registries.BLOCK)));
            // The owner is recorded only after start returned, so a throwing start leaves no
            // half-paired state.
            capitalPrecomputeServer = server;
        }
        catch (RuntimeException exception)
        {
            // Both fields are cleared together, so takeCapitalPrecompute returns null and the
            // overworld load computes the plans itself.
            capitalPrecompute = null;
            capitalPrecomputeServer = null;
        }
    }

    private V4CapitalPrecompute takeCapitalPrecompute(MinecraftServer server)
    {
        // Compared by identity, so a precompute started for another server is never handed out.
        // Taking does not clear it; dropCapitalPrecompute releases it afterwards.
        return capitalPrecomputeServer == server ? capitalPrecompute : null;
    }

    private void dropCapitalPrecompute(MinecraftServer server)
    {
        // Another server's precompute is left untouched. Cancelling comes before the fields are
        // nulled, so the running task is stopped rather than merely forgotten.
        if (capitalPrecomputeServer != server)
            return;
        if (capitalPrecompute != null)
            capitalPrecompute.cancel();
        capitalPrecompute = null;
        capitalPrecomputeServer = null;
    }

    /** Tells players joining a world without the DTC biomes that cities stay inactive. */
    private void warnWorldWithoutDtcBiomes(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players have a server to look up. The set is filled by the legacy
        // overworld load when biomes are missing and emptied in clearServerState.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        MinecraftServer server = player.level().getServer();
        if (server != null && worldsWithoutDtcBiomes.contains(server))
            player.sendSystemMessage(Component.translatable(
                            "message.b7_cities.kein_block7_welttyp"));
    }

    private void bindCapitalPlan(LevelEvent.Load event) {
        // Every dimension's load event arrives here; only the server-side overworld is planned.
        if (!(event.getLevel() instanceof ServerLevel level) || !CapitalAnchor.OVERWORLD.equals(level.dimension()))
            return;
        // Bound before any planning branch, so no failure path can skip it.
        bindTraderSafezoneFlag(level);
        // Read before the try as well, and its value selects the V5 town branch and the additional
        // source's underground mode below.
        boolean v5span = bindV5TownFlag(level);
        try {
            // modeFor is empty when no startup was recorded for this exact server or its cleanup
            // is running, and that throws. true selects the V4 path, false the legacy path.
            if (STARTUP.modeFor(level.getServer()).orElseThrow(() ->
                    new IllegalStateException("Overworld load has no exact server-start path binding"))) {
                // bindIfV4 returning false means startup chose V4 but the overworld generator is
                // not a V4 one, which fails the load.
                if (!V4_TERRAIN.bindIfV4(level))
                    throw new IllegalStateException(
                            "Configured V4 startup reached a non-V4 Overworld generator");
                DtcV4CityTerrainLifecycle.Bound bound = V4_TERRAIN.requireBound(level.getServer());
                MandatoryCapitalRegionsV4 plan = bound.regionalPlan();
                WorldCatalogPinResolver.BoundCatalog catalog = WORLD_CATALOG.requireBound(level.getServer());
                EnumMap<DtcBiomeRole, CapitalTerrainPlanV4> detailPlans = new EnumMap<>(DtcBiomeRole.class);
                bound.detailPlansByRole().forEach((role, detail) ->
                        detailPlans.put(DtcBiomeRole.valueOf(role.name()), detail));
                // May be null: this is not a fresh world, the precompute was disabled or failed,
                // or another server owned it.
                V4CapitalPrecompute precomputed = takeCapitalPrecompute(level.getServer());
                // An ALL_CAPITALS detail set plans settlements from every role's detail plan plus
                // the precompute; any other set kind plans from the pine plan alone.
                CapitalSettlementPlanningLifecycle.V4Binding binding =
                        bound.detailPlanSetKind() == DtcV4PlanSnapshotCodec.DetailPlanSetKind.ALL_CAPITALS
                                ? CAPITAL_SETTLEMENTS.overworldLoadedV4(
                                        level.getServer(), catalog, plan, detailPlans, precomputed)
                                : CAPITAL_SETTLEMENTS.overworldLoadedV4(
                                        level.getServer(), catalog, plan, bound.pinePlan());
                // The V4 path does not run BIOME_CONTRACT or CAPITALS. It builds READY results
                // from the regional plan so that NATURAL_CITIES.overworldLoaded gets the same
                // argument types as on the legacy path.
                CapitalLayout capitalLayout = new CapitalLayout(plan.worldSeed(),
                        catalog.pin().rootSha256(), PineCapitalLayoutPlannerV4.capitalAnchors(plan));
                BiomeContractResult biomeResult = new BiomeContractResult(BiomeContractStatus.READY,
                        "DTC Biomes V4 supplies the complete exact five-biome contract", DtcBiomeRole.ordered());
                CapitalPlanningResult capitalPlanningResult = new CapitalPlanningResult(
                        CapitalPlanningStatus.READY, "Five mandatory V4 capital anchors are bound to the regional plan",
                        Optional.of(capitalLayout));
                NaturalCityPlanningResult naturalResult = NATURAL_CITIES.overworldLoaded(
                        level.getServer(), biomeResult, catalog, capitalPlanningResult,
                        plan.canonicalRootSha256(), binding.nativeCatalog());
                // The source must have been bound in bindServerContracts; a null here fails the
                // load with this message.
                DtcV4AdditionalCityRegionalSource additionalSource =
                        java.util.Objects.requireNonNull(v4AdditionalCities,
                                "V4 additional-city source was not bound before structure state");
                // Set before activation, so the source already knows whether V5 undergrounds apply
                // when it starts serving chunks.
                additionalSource.useV5Underground(v5span);
                // A READY field must come with a physical resolver. A legacy V4 world activates
                // the source without a field, and any other status fails the load, which clears
                // the server state.
                if (naturalResult.status() == NaturalCityPlanningStatus.READY) {
                    if (!(naturalResult.requireDecisions() instanceof PhysicalNaturalCityDecisionResolver resolver))
                        throw new IllegalStateException(
                                "V4 additional-city field did not bind its physical decision source");
                    additionalSource.activate(level, bound.generator(), resolver,
                            naturalResult.requireField(), catalog.snapshot(), binding.nativeCatalog(),
                            binding.candidates(), level.registryAccess().lookupOrThrow(Registries.BLOCK));
                    // A fresh world pre-warms the decision field around the
                    // capitals and the spawn on background threads.
                    if (v4FreshWorldServer == level.getServer())
                        startSpawnPrewarm(resolver, bound.pinePlan().spawnX(),
                                bound.pinePlan().spawnZ(), bound.regionalPlan());
                } else if (naturalResult.status() == NaturalCityPlanningStatus.INACTIVE_LEGACY_WORLD) {
                    // A legacy world gains no additional cities.
                    additionalSource.activateLegacyWithoutField(level, bound.generator(),
                            catalog.snapshot(), binding.nativeCatalog(), binding.candidates(),
                            level.registryAccess().lookupOrThrow(Registries.BLOCK));
                } else {
                    throw new IllegalStateException(
                            "V4 additional-city field is unavailable: " + naturalResult.reason());
                }
                // Worldgen counts as bound only after the additional source is active. From here
                // the reload guards and the tag-reload check see this server.
                naturalCityWorldgenBound = true;
                Optional<V4CapitalPrecompute.Towns> precomputedTowns = Optional.empty();
                // Precomputed towns are used only when V5 towns are enabled. The precompute is
                // dropped right after either way, which cancels any work still running.
                if (precomputed != null && v5span)
                    precomputedTowns = precomputed.townsFor(binding.pineLayout(),
                            level.registryAccess().lookupOrThrow(Registries.BLOCK));
                dropCapitalPrecompute(level.getServer());
                // The projected V4 catalog index comes from the precomputed towns when present and
                // is projected now otherwise. The V5 build takes it as input, and the V4 branch
                // uses it directly.
                DtcV4CapitalCatalogPlanIndex projectedIndex =
                        precomputedTowns.map(V4CapitalPrecompute.Towns::v4CatalogPlan).orElseGet(() ->
                                DtcV4PineCatalogPlan.projectAvailableRoles(
                                        binding.pineLayout(), catalog.snapshot(), binding.nativeCatalog()));
                DtcV4CapitalCatalogPlanIndex catalogIndex;
                V4CapitalSurfacePlanIndex surfaceIndex;
                Map v5Placements = null;
                V5Sewers v5sewers = null;
                if (v5span) {
                    long t0 = System.nanoTime();
                    // The V4 surface plan is passed as a supplier, so it is built only if
                    // V5Capitals.build calls it.
                    com.ixnovik.cities.city.v5.runtime.V5Capitals.Result v5 =
                            precomputedTowns.isPresent()
                                    ? precomputedTowns.orElseThrow().v5()
                                    : com.ixnovik.cities.city.v5.runtime.V5Capitals.build(
                                            binding.pineLayout(), catalog.snapshot(),
                                            binding.nativeCatalog(), projectedIndex,
                                            () -> V4PineCitySurfacePlan.fromAvailableRoles(
                                                    binding.pineLayout(), binding.candidates(), detailPlans),
                                            plan);
                    // A capital that could not be built as V5 keeps its V4 plan.
                    v5.v4Fallbacks().forEach((roleId, reason) ->
                            LOGGER.warn("DTC_V5_TOWN_KEPT_V4 role={} reason={}", roleId, reason));
                    // From here the V5 catalog, surfaces and per-city placements replace the
                    // projected V4 index for materialization and trader binding.
                    catalogIndex = v5.catalog();
                    surfaceIndex = v5.surfaces();
                    v5Placements = v5.placementsByCity();
                    v5.plans().forEach((roleId, detail) -> LOGGER.info(
                            "DTC_V5_TOWN_PLANNED profile={} city_id={} origin={},{} size={}x{} "
                                    + "streets={} lots={} fillers={} scenes={} sewer_edges={} sewer_rooms={}",
                            plan.terrainProfile().id(), detail.cityId(),
                            detail.originX(), detail.originZ(),
                            detail.plan().width(), detail.plan().height(),
                            detail.plan().streets().size(), detail.plan().lots().size(),
                            detail.plan().fillers().size(), detail.plan().scenes().size(),
                            detail.plan().sewer().edges().size(),
                            detail.plan().sewer().rooms().size()));
                    // Sewers come from the precompute when it produced the towns, and are derived
                    // from the V5 plans otherwise.
                    v5sewers = precomputedTowns.isPresent()
                            ? precomputedTowns.orElseThrow().sewers()
                            : V5Sewers.of(v5.plans().values());
                    v5sewers.writers().forEach(writer -> LOGGER.info(
                            "DTC_V5_SEWER_PLANNED city_id={} chunks={}",
                            writer.cityId(), writer.chunkCount()));
                    LOGGER.info("DTC_V5_TOWNS_BOUND capitals={} buildings={} ms={}",
                            v5.plans().size(), catalogIndex.buildingsByPlacement().size(),
                            (System.nanoTime() - t0) / 1_000_000L);
                    // Water supply is bound to this server's V5 plans and buildings;
                    // clearServerContracts clears it on stop.
                    com.ixnovik.cities.water.WaterSupplyService.bind(
                            level.getServer(), v5.plans().values(),
                            catalogIndex.buildingsByPlacement());
                } else {
                    // Without V5 the projected index is used as is, and the surface plan is built
                    // from the available roles.
                    catalogIndex = projectedIndex;
                    surfaceIndex = V4PineCitySurfacePlan.fromAvailableRoles(
                            binding.pineLayout(), binding.candidates(), detailPlans);
                }
                // The precompute's decoded data is reused only when its V5 catalog is the very
                // index in use (identity check); otherwise null is passed.
                DtcV4PineMaterializer materializer = DtcV4PineMaterializer.prepare(
                        catalogIndex,
                        surfaceIndex,
                        level.registryAccess().lookupOrThrow(Registries.BLOCK),
                        precomputedTowns.filter(towns -> towns.v5().catalog() == catalogIndex)
                                .map(V4CapitalPrecompute.Towns::decoded)
                                .orElse(null));
                // Copied into an effectively final local so the writer lambda can capture it.
                final V5Sewers sewers = v5sewers;
                // The capital materializer writes first, then the sewers and the
                // additional cities; infill only where no additional city reaches.
                DtcV4MaterializationSessions.CurrentChunkWriter v5StructureWriter = context -> {
                    // The non-short-circuiting |= keeps the sewer writer running even when the
                    // capital materializer already wrote. The additional source is also always
                    // called, and the chunk counts as written if any step wrote.
                    boolean wroteStructure = materializer.writeCurrentChunk(context);
                    if (sewers != null) {
                        wroteStructure |= sewers.writeCurrentChunk(context);
                    }
                    boolean regionalWroteStructure = additionalSource.writeCurrentChunk(context);
                    // && short-circuits, so writeInfill runs only for chunks no additional city
                    // reaches. If the source reaches the chunk, infill is skipped and counts as
                    // false.
                    boolean infilled = !additionalSource.reachesChunk(context.currentChunkPos())
                            && materializer.writeInfill(context);
                    return wroteStructure || regionalWroteStructure || infilled;
                };
                // The session identity joins the materializer identity and the regional source
                // identity with ":regional:", so a change in either gives a different binding
                // identity.
                DtcV4MaterializationSessions.INSTANCE.bind(level, level.getChunkSource().getGenerator(),
                        materializer.bindingIdentity() + ":regional:"
                                + additionalSource.bindingIdentity(),
                        v5StructureWriter);
                level.getChunkSource().getGenerator().refreshFeaturesPerStep();
                CitiesTraderSiteNavigation.bindV4(
                        level.getServer(), binding.pineLayout().fullLayout(),
                        catalog.snapshot(), catalogIndex.buildingsByPlacement());
                // v5Placements is non-null only when the V5 branch ran, which chooses the V5 or V4
                // binding for settlement traders.
                if (v5Placements != null)
                {
                    com.ixnovik.cities.compat.settlements.SettlementsTraderIntegration.bindV5(
                            level.getServer(), binding.pineLayout().fullLayout(),
                            catalog.snapshot(), catalogIndex.buildingsByPlacement(),
                            additionalSource, v5Placements);
                }
                else
                {
                    com.ixnovik.cities.compat.settlements
                            .SettlementsTraderIntegration.bindV4(
                                    level.getServer(),
                                    binding.pineLayout().fullLayout(),
                                    catalog.snapshot(),
                                    catalogIndex.buildingsByPlacement(),
                                    additionalSource);
                }
                // Each unconnected city gets its own warning line.
                DtcV4TerrainView gatewayView = findBoundV4Terrain(level).orElseThrow(() ->
                        new IllegalStateException("Bound V4 level has no final public terrain view"));
                // A fresh world publishes its capital gateways; an existing world reopens the
                // publication it already has.
                V4CapitalGatewayPublication.Result gateway = v4FreshWorldServer
                        == level.getServer()
                        ? V4CapitalGatewayPublication.publish(
                                level.getServer(), catalog.pin(), plan, binding.pineLayout(),
                                surfaceIndex, gatewayView)
                        : V4CapitalGatewayPublication.reopenExisting(
                                level.getServer(), catalog.pin(), plan, binding.pineLayout(),
                                surfaceIndex, gatewayView);
                // A present index root means publication succeeded, and the additional source is
                // bound to the current READY epoch. If no epoch is live, orElseThrow fails the
                // whole load.
                if (gateway.indexRootSha256().isPresent()) {
                    additionalSource.bindGatewayEpoch(level,
                            GatewayPublicationRuntimeReady.INSTANCE.current(level.getServer())
                                    .orElseThrow(() -> new IllegalStateException(
                                            "Published V4 capital gateways have no live READY epoch")));
                    LOGGER.info(
                            "DTC_RUNTIME_V4_GATEWAYS_{} cities=5 index_root_sha256={} final_surface_readback=true external_structure_evidence=unknown road_materialization=false",
                            v4FreshWorldServer == level.getServer() ? "READY" : "REBOUND",
                            gateway.indexRootSha256().orElseThrow());
                } else {
                    gateway.unconnectedCities().forEach((cityId, reason) -> LOGGER.warn(
                            "DTC_RUNTIME_V4_GATEWAY_UNCONNECTED city_id={} reason={}", cityId, reason));
                    LOGGER.warn("DTC_RUNTIME_V4_GATEWAYS_UNPUBLISHED reason="
                            + "no_exact_complete_existing_or_derivable_five_city_set");
                }
                // Each anchor is logged as one string. A region "a" centred at 100,200 with spawn
                // 104,210, ground 64 and footprint 80..120 by 180..220 becomes
                // "a@center=100,200;spawn=104,210;ground_y=64;footprint=80,180..120,220".
                List<String> anchors = plan.anchors().stream().map(region -> {
                    MandatoryCapitalRegionsV4.Bounds bounds =
                            plan.requireProtectionZone(region.stableId()).footprint().bounds();
                    return region.stableId() + "@center=" + region.centerX() + "," + region.centerZ()
                            + ";spawn=" + region.spawnX() + "," + region.spawnZ()
                            + ";ground_y=" + region.groundY() + ";footprint=" + bounds.minX() + ","
                            + bounds.minZ() + ".." + bounds.maxX() + "," + bounds.maxZ();
                }).toList();
                // Besides logging, boundCityPlan().orElseThrow() makes the load fail if the
                // generator holds no bound city plan at this point.
                LOGGER.info("DTC_RUNTIME_V4_TERRAIN_BOUND world_seed={} dimension={} regional_root_sha256={} "
                                + "capitals={} hydrology_clearance={} relief_clearance={} open_break_clearance={} detail_plan_set={} "
                                + "materialized_roles={} planned_columns={} city_layout_revision={} capital_buildings={} catalog_root_sha256={} "
                                + "materialization_sha256={} mission_buildings={} surface_chunks={} snapshot={}",
                        plan.worldSeed(), plan.dimensionId(), plan.canonicalRootSha256(), anchors,
                        plan.hydrologyClearanceBlocks(), plan.reliefClearanceBlocks(), plan.openBreakClearanceBlocks(),
                        bound.detailPlanSetKind(), catalogIndex.roles(),
                        bound.generator().boundCityPlan().orElseThrow().plannedColumnCount(),
                        binding.planningResult().requireLayout().plannerRevision(),
                        binding.capitalLayoutsByRole().values().stream()
                                .mapToInt(layout -> layout.city().buildings().size()).sum(),
                        catalog.pin().rootSha256(), materializer.bindingIdentity(),
                        materializer.missionPlacementIds(), surfaceIndex.indexedChunkCount(), bound.snapshotPath());
                // A legacy V4 world has no field, so its policy hash is logged as a fixed marker
                // string.
                LOGGER.info("DTC_RUNTIME_V4_ADDITIONAL_CITIES_BOUND world_seed={} status={} field_policy_sha256={} "
                                + "regional_source_sha256={} planning=lazy_bounded persistence=before_terrain "
                                + "global_world_scan=false chunk_loads=false",
                        plan.worldSeed(), naturalResult.status(),
                        naturalResult.field().map(NaturalCityField::policySha256)
                                .orElse("legacy-v4-no-field-no-retroactive-additional-cities"),
                        additionalSource.bindingIdentity());
            } else {
                // The reverse of the V4 check: a legacy start must not meet a generator that
                // requires a city plan.
                if (DtcV4CityTerrainLifecycle.requiresCityPlan(level.getChunkSource().getGenerator()))
                    throw new IllegalStateException(
                            "Legacy startup reached an unexpected plan-required V4 Overworld generator");
                BiomeContractResult biomeResult = BIOME_CONTRACT.requireBound(level.getServer());
                // A READY contract is downgraded when the world's biome registry lacks any
                // contract biome. Planning then stays inactive and the server is remembered for
                // the login warning.
                if (biomeResult.status() == BiomeContractStatus.READY) {
                    List<String> missing = MinecraftCapitalTerrainSampler.missingContractBiomes(level.getServer());
                    if (!missing.isEmpty()) {
                        // A world preset without the DTC biomes: planning stays
                        // inactive for this world instead of failing startup.
                        biomeResult = BiomeContractResult.worldWithoutDtcBiomes(missing);
                        worldsWithoutDtcBiomes.add(level.getServer());
                        LOGGER.warn("DTC_RUNTIME_WORLD_WITHOUT_DTC_BIOMES missing={}: "
                                + "this world uses a world preset without DTC worldgen; capitals, "
                                + "additional cities, missions and city roads stay inactive for this "
                                + "world (no crash, nothing persisted)", missing);
                    }
                }
                WorldCatalogPinResolver.BoundCatalog catalog = WORLD_CATALOG.requireBound(level.getServer());
                long capitalStart = System.nanoTime();
                CapitalPlanningResult capitalResult = CAPITALS.overworldLoaded(
                        level.getServer(), biomeResult, catalog);
                LOGGER.info("DTC five-capital planning {}: {} elapsed_ms={}", capitalResult.status(),
                        capitalResult.reason(), (System.nanoTime() - capitalStart) / 1_000_000L);
                if (capitalResult.layout().isPresent()) {
                    CapitalLayout capitalLayout = capitalResult.requireLayout();
                    List<String> anchors = capitalLayout.anchors().stream()
                            .map(anchor -> anchor.id() + "@" + anchor.position().getX() + ","
                                    + anchor.position().getY() + "," + anchor.position().getZ()).toList();
                    LOGGER.info("DTC_RUNTIME_CAPITALS world_seed={} catalog_root_sha256={} anchors={}",
                            capitalLayout.worldSeed(), capitalLayout.catalogRootSha256(), anchors);
                }
                // The structure-policy root is captured only for a READY contract; otherwise a
                // fixed marker stands in its place in every planning call below.
                String policyRootSha256 = biomeResult.status() == BiomeContractStatus.READY
                        ? LOST_CITIES.captureStructurePolicyRoot(level)
                        : "not-evaluated-for-an-inactive-biome-contract";
                CapitalSettlementPlanningResult settlementResult;
                NaturalCityPlanningResult naturalResult;
                // A structure probe is acquired only when a ready biome contract
                // and a capital layout exist.
                PotentialStructureConflictProbe structureProbe = null;
                // The probe path needs a READY contract and a capital layout; all other
                // combinations use the probe-free overloads.
                if (biomeResult.status() == BiomeContractStatus.READY
                        && capitalResult.layout().isPresent()) {
                    // The native catalog is bound to the pinned root and to exactly the building
                    // ids of the pinned snapshot.
                    Set<ResourceLocation> expectedNativeBuildingIds = Set.copyOf(catalog.snapshot().buildings().stream()
                            .map(definition -> definition.id()).toList());
                    NativeAssetCatalog nativeCatalog =
                            NativeAssetCatalog.load(level.getServer().getResourceManager())
                                    .bindToCatalog(catalog.pin().rootSha256(),
                                            expectedNativeBuildingIds);
                    NativeRuntimeModRequirements.requireInstalled(nativeCatalog);
                    structureProbe = LOST_CITIES.prepareStructureConflictProbe(level, policyRootSha256);
                    // The newly prepared probe is closed before throwing, so it is not left open.
                    // activeStructureProbe keeps the earlier one for cleanup.
                    if (activeStructureProbe != null) {
                        structureProbe.close();
                        throw new IllegalStateException("A structure probe is already bound");
                    }
                    // Stored before any planning call, so a failure inside planning still reaches
                    // this probe through clearServerState.
                    activeStructureProbe = structureProbe;
                    settlementResult = CAPITAL_SETTLEMENTS.overworldLoaded(level.getServer(),
                            catalog, capitalResult, nativeCatalog, structureProbe);
                    naturalResult = NATURAL_CITIES.overworldLoaded(level.getServer(), biomeResult,
                            catalog, capitalResult, policyRootSha256, nativeCatalog, structureProbe);
                    // The surface runtime is bound only when both settlements and the natural
                    // field are READY. The surface mode is passed as a flag and the resolver only
                    // when the decisions are a physical resolver.
                    if (settlementResult.status() == CapitalSettlementPlanningStatus.READY
                            && naturalResult.status() == NaturalCityPlanningStatus.READY) {
                        CitySurfaceRuntime.INSTANCE.bind(level.getServer(),
                                settlementResult.requireLayout(),
                                CityBuildingMetadataAdapter.candidates(catalog.snapshot(), nativeCatalog),
                                nativeCatalog,
                                NATURAL_CITIES.requireSurfaceMode(level.getServer())
                                        == SurfaceGenerationCompatibility.SurfaceMode.RETAINED_NATIVE_SURFACE,
                                naturalResult.requireDecisions() instanceof PhysicalNaturalCityDecisionResolver resolver
                                        ? resolver : null,
                                settlementResult.structureClearance());
                    }
                } else {
                    settlementResult = CAPITAL_SETTLEMENTS.overworldLoaded(
                            level.getServer(), catalog, capitalResult, policyRootSha256);
                    naturalResult = NATURAL_CITIES.overworldLoaded(level.getServer(),
                            biomeResult, catalog, capitalResult, policyRootSha256);
                }
                LOGGER.info("DTC physical five-capital settlements {}: {}",
                        settlementResult.status(), settlementResult.reason());
                LOGGER.info("DTC natural-city field {}: {}", naturalResult.status(), naturalResult.reason());
                if (naturalResult.status() == NaturalCityPlanningStatus.READY) {
                    NaturalCityField field = naturalResult.requireField();
                    LOGGER.info("DTC_RUNTIME_NATURAL_FIELD world_seed={} catalog_root_sha256={} "
                                    + "capital_anchor_root_sha256={} biome_worldgen_root_sha256={} "
                                    + "structure_policy_root_sha256={} policy_sha256={}",
                            field.worldSeed(), field.catalogRootSha256(),
                            field.capitalAnchorRootSha256(), field.biomeWorldgenRootSha256(),
                            field.structurePolicyRootSha256(), field.policySha256());
                    LOST_CITIES.requireRuntimeMixins();
                    NativeLostCitiesFailureState.INSTANCE.bind(level.getServer());
                    // A READY field is normally reached only through the probe branch.
                    // requireNonNull makes a READY result without a probe fail the load instead of
                    // materializing unchecked.
                    PotentialStructureConflictProbe readyProbe = java.util.Objects.requireNonNull(
                            structureProbe, "Ready natural-city materialization has no prepared structure probe");
                    NaturalCityChunkDecisionSource decisions = naturalResult.requireDecisions();
                    StructureClearanceCertifiedDecisionSource authority;
                    // The materialization authority is an already certified source as is, a
                    // physical resolver certified against the probe, or any other decision source
                    // wrapped as non-materializing.
                    if (decisions instanceof StructureClearanceCertifiedDecisionSource certified) {
                        authority = certified;
                    } else if (decisions instanceof PhysicalNaturalCityDecisionResolver resolver) {
                        authority = StructureClearanceCertifiedDecisionSource.physical(
                                resolver, readyProbe);
                    } else {
                        authority = StructureClearanceCertifiedDecisionSource.nonMaterializing(
                                decisions, readyProbe);
                    }
                    // With READY settlements the authority is wrapped capital-first, so the
                    // settlements' structure clearance takes part before the natural-city
                    // decisions.
                    if (settlementResult.status() == CapitalSettlementPlanningStatus.READY) {
                        CapitalSettlementLayout settlements = settlementResult.requireLayout();
                        authority = StructureClearanceCertifiedDecisionSource.capitalFirst(
                                settlements, settlementResult.requireStructureClearance(), authority);
                        LOGGER.info("DTC_RUNTIME_PHYSICAL_CAPITALS world_seed={} catalog_root_sha256={} "
                                        + "city_policy_root_sha256={} native_asset_root_sha256={} capital_ids={} trader_site_ids={}",
                                settlements.worldSeed(), settlements.catalogRootSha256(),
                                settlements.cityPolicyRootSha256(), settlements.nativeAssetRootSha256(),
                                settlements.capitals().stream().map(site -> site.id()).toList(),
                                settlements.capitals().stream()
                                        .map(site -> site.primaryTrader().id()).toList());
                    }
                    NaturalCityMaterializationSessions.INSTANCE.bind(
                            level.getServer(), authority, field.structurePolicyRootSha256(),
                            NativeStreetFoliageContract.fromBoundCatalog(catalog));
                    // Bound with the field's policy root; the new-world spawn listener repeats
                    // this bind with the same root.
                    LOST_CITIES.bindOverworld(level, field.structurePolicyRootSha256());
                    // The terraced production lifecycle is decided once, after
                    // every binding above has succeeded.
                    if (settlementResult.status() == CapitalSettlementPlanningStatus.READY) {
                        if (terracedStartDisposition != null)
                            throw new IllegalStateException("Terraced production lifecycle was already decided");
                        terracedStartDisposition = LOST_CITIES.startTerracedProduction(
                                level.getServer(), settlementResult.requireLayout(), readyProbe);
                        LOGGER.info("DTC terraced production start disposition={}",
                                terracedStartDisposition);
                        // A flat-primary fresh world publishes the five capital gateways now. An
                        // incomplete set is only logged per city, and gateway roads are not
                        // materialized either way.
                        if (terracedStartDisposition
                                == LostCitiesCompatibility.TerracedStartDisposition
                                        .FRESH_WORLD_FLAT_PRIMARY) {
                            CitySurfaceRuntime.Binding flatBinding =
                                    CitySurfaceRuntime.INSTANCE.binding(level.getServer())
                                            .orElseThrow(() -> new IllegalStateException(
                                                    "Flat primary has no finalized Cities surface binding"));
                            FlatCapitalGatewayPublication.Result gateway =
                                    FlatCapitalGatewayPublication.publish(
                                            level.getServer(), catalog.pin(),
                                            settlementResult.requireLayout(), flatBinding,
                                            settlementResult.requireStructureClearance(),
                                            new MinecraftCapitalTerrainSampler(level.getServer()),
                                            readyProbe);
                            if (gateway.indexRootSha256().isPresent()) {
                                LOGGER.info("DTC_RUNTIME_FLAT_GATEWAYS_READY cities=5 "
                                                + "index_root_sha256={} road_materialization=false",
                                        gateway.indexRootSha256().orElseThrow());
                            } else {
                                gateway.unconnectedCities().forEach((cityId, reason) ->
                                        LOGGER.warn(
                                                "DTC_RUNTIME_FLAT_GATEWAY_UNCONNECTED city_id={} reason={}",
                                                cityId, reason));
                                LOGGER.warn("DTC_RUNTIME_FLAT_GATEWAYS_UNPUBLISHED "
                                        + "reason=incomplete_five_city_gateway_set");
                            }
                        } else if (terracedStartDisposition
                                == LostCitiesCompatibility.TerracedStartDisposition
                                        .LEGACY_EXISTING_WORLD) {
                            // An existing world reopens its gateways only when a surface binding
                            // exists. A rejected publication revokes gateway readiness and is
                            // logged instead of failing the load.
                            Optional<CitySurfaceRuntime.Binding> flatBinding =
                                    CitySurfaceRuntime.INSTANCE.binding(level.getServer());
                            if (flatBinding.isPresent()) {
                                try {
                                    FlatCapitalGatewayPublication.Result gateway =
                                            FlatCapitalGatewayPublication.reopenExisting(
                                                    level.getServer(), catalog.pin(),
                                                    settlementResult.requireLayout(),
                                                    flatBinding.orElseThrow(),
                                                    settlementResult.requireStructureClearance(),
                                                    new MinecraftCapitalTerrainSampler(
                                                            level.getServer()), readyProbe);
                                    if (gateway.indexRootSha256().isPresent()) {
                                        LOGGER.info("DTC_RUNTIME_FLAT_GATEWAYS_REBOUND cities=5 "
                                                        + "index_root_sha256={} road_materialization=false",
                                                gateway.indexRootSha256().orElseThrow());
                                    } else {
                                        LOGGER.info("DTC_RUNTIME_FLAT_GATEWAYS_NOT_REBOUND "
                                                + "reason=no_exact_complete_existing_index_or_live_proof");
                                    }
                                } catch (RuntimeException rejected) {
                                    GatewayPublicationRuntimeReady.INSTANCE.revoke(
                                            level.getServer());
                                    LOGGER.warn("DTC_RUNTIME_FLAT_GATEWAYS_NOT_REBOUND "
                                            + "reason=invalid_existing_gateway_publication",
                                            rejected);
                                }
                            }
                        }
                    }
                    // Set only at the end of the READY branch. Inactive legacy worlds stay
                    // unbound, so the tag-reload check and the spawn listener ignore them.
                    naturalCityWorldgenBound = true;
                    if (settlementResult.status() == CapitalSettlementPlanningStatus.READY) {
                        CitiesTraderSiteNavigation.bind(
                                level.getServer(), settlementResult.requireLayout(), catalog.snapshot());
                    }
                    LOGGER.info("DTC natural-city mask bound in front of the native Lost Cities feature");
                }
            }
        } catch (Error | RuntimeException loadFailure) {
            clearServerState(level.getServer());
            throw loadFailure;
        }
    }

    /**
     * Halts the server when a tag reload changed the bound structure-policy
     * root or the biome/worldgen root.
     *
     * @param load the data load of the reload
     */
    private void verifyNaturalCityWorldgenAfterTagReload(
            ServerDataLoad load) {
        MinecraftServer server = naturalCityServer;
        // Nothing is checked until worldgen is bound, and a reload of another resource-manager
        // instance (identity compare) is ignored.
        if (!naturalCityWorldgenBound || server == null
                || load.getServerResources() != server.getServerResources().managers())
            return;
        NaturalCityPlanningResult current = NATURAL_CITIES.requireBound(server);
        if (current.status() != NaturalCityPlanningStatus.READY)
            return;
        String currentRoot;
        try {
            // The V4 path planned the natural field with plan.canonicalRootSha256() in the
            // policy-root position, so that value is recomputed here; the legacy path recaptures
            // the policy root from the overworld.
            currentRoot = V4_TERRAIN.isBound(server)
                    ? V4_TERRAIN.requireBound(server).regionalPlan().canonicalRootSha256()
                    : LOST_CITIES.captureStructurePolicyRoot(server.overworld());
        } catch (Error | RuntimeException difference) {
            // Each drift branch does the same four steps in order: revoke gateway readiness,
            // record the failure, unbind the materialization sessions, then halt the server.
            GatewayPublicationRuntimeReady.INSTANCE.revoke(server);
            NativeLostCitiesFailureState.INSTANCE.fail(server,
                    "Potential-structure-start policy could not be recaptured after tag reload", difference);
            NaturalCityMaterializationSessions.INSTANCE.unbind(server);
            server.halt(false);
            return;
        }
        if (!current.requireField().structurePolicyRootSha256().equals(currentRoot)) {
            GatewayPublicationRuntimeReady.INSTANCE.revoke(server);
            NativeLostCitiesFailureState.INSTANCE.fail(server,
                    "Potential-structure-start policy root drift after tag reload: expected "
                            + current.requireField().structurePolicyRootSha256()
                            + ", observed " + currentRoot, null);
            NaturalCityMaterializationSessions.INSTANCE.unbind(server);
            server.halt(false);
            return;
        }
        // A second check follows the policy root: only INACTIVE_WORLDGEN_DRIFT halts, and any
        // other status returns without action.
        NaturalCityPlanningResult reverified = NATURAL_CITIES.verifyWorldgenRoot(server);
        if (reverified.status() == NaturalCityPlanningStatus.INACTIVE_WORLDGEN_DRIFT) {
            GatewayPublicationRuntimeReady.INSTANCE.revoke(server);
            NativeLostCitiesFailureState.INSTANCE.fail(server,
                    "Biome/worldgen semantic root drift after tag reload: "
                            + reverified.reason(), null);
            NaturalCityMaterializationSessions.INSTANCE.unbind(server);
            LOGGER.error(
                    "DTC natural-city materialization detected biome/worldgen drift "
                            + "after a tag reload; the server is stopping fail-closed before "
                            + "further chunk generation: {}",
                    reverified.reason());
            server.halt(false);
        }
    }

    private void rebindLostCitiesAfterNewWorldMarker(
            LevelEvent.CreateSpawnPosition event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !CapitalAnchor.OVERWORLD.equals(level.dimension()))
            return;
        MinecraftServer server = level.getServer();
        // A V4 world has its own spawn rule and skips all the legacy checks below.
        if (V4_TERRAIN.isBound(server)) {
            bindV4NewWorldSpawn(event, level, server);
            return;
        }
        // Legacy worlds that never bound worldgen keep the normal spawn.
        if (!naturalCityWorldgenBound)
            return;
        // Each failed precondition is turned into an exception by
        // NativeLostCitiesFailureState.fail, which records the failure for this server.
        if (naturalCityServer != server)
            throw NativeLostCitiesFailureState.INSTANCE.fail(server,
                    "Lost Cities new-world profile rebind observed a different server than the armed session", null);
        if (!NativeLostCitiesFailureState.INSTANCE.isArmed(server))
            throw NativeLostCitiesFailureState.INSTANCE.fail(server,
                    "Lost Cities new-world profile rebind observed an unarmed materialization session", null);
        if (NaturalCityMaterializationSessions.INSTANCE.decisions(server).isEmpty())
            throw NativeLostCitiesFailureState.INSTANCE.fail(server,
                    "Lost Cities new-world profile rebind has no verified DTC decision session", null);
        try {
            // Rebinds LOST_CITIES to the overworld with the policy root of the bound field, the
            // same root used in bindCapitalPlan.
            LOST_CITIES.bindOverworld(level,
                    NATURAL_CITIES.requireBound(server).requireField().structurePolicyRootSha256());
            LOGGER.info("DTC restored the exact native Lost Cities binding after "
                    + "new-world initialization");
            CapitalSettlementPlanningResult settlements =
                    CAPITAL_SETTLEMENTS.requireBound(server);
            if (settlements.status() != CapitalSettlementPlanningStatus.READY)
                throw new IllegalStateException(
                        "An armed new DTC world has no persisted physical capital for its initial spawn: "
                                + settlements.status() + ": " + settlements.reason());
            int respawnRadius = level.getGameRules().getInt(GameRules.RULE_SPAWN_RADIUS);
            LostCitiesCompatibility.TerracedStartDisposition disposition =
                    terracedStartDisposition;
            // A terraced spawn that cannot be bound falls back to the flat spawn.
            if (disposition == LostCitiesCompatibility.TerracedStartDisposition
                    .FRESH_WORLD_PREPARING) {
                Optional<LostCitiesCompatibility.TerracedSpawnReceipt> flatReceipt =
                        LOST_CITIES.bindTerracedFreshSpawn(server, event, respawnRadius);
                if (flatReceipt.isPresent()) {
                    LostCitiesCompatibility.TerracedSpawnReceipt receipt =
                            flatReceipt.orElseThrow();
                    LOGGER.info("DTC_RUNTIME_TERRACED_CITY_SPAWN capital_id={} "
                                    + "position={},{},{} yaw={} landing_plane={} "
                                    + "public_exit_geometry_root_sha256={} "
                                    + "landing_geometry_root_sha256={} "
                                    + "respawn_radius={} startup_ms={}",
                            receipt.capitalId(), receipt.spawnX(), receipt.spawnY(),
                            receipt.spawnZ(), receipt.spawnYaw(), receipt.landingPlane(),
                            receipt.publicExitGeometryRootSha256(),
                            receipt.landingGeometryRootSha256(),
                            receipt.respawnRadiusBlocks(),
                            receipt.startupNanos() / 1_000_000L);
                    return;
                }
                disposition = LostCitiesCompatibility.TerracedStartDisposition
                        .FRESH_WORLD_FLAT_FALLBACK;
                terracedStartDisposition = disposition;
            }
            // Only the legacy, flat-primary and flat-fallback dispositions may reach the flat
            // spawn. A null or still-preparing disposition throws here.
            if (disposition != LostCitiesCompatibility.TerracedStartDisposition
                    .LEGACY_EXISTING_WORLD
                    && disposition != LostCitiesCompatibility.TerracedStartDisposition
                            .FRESH_WORLD_FLAT_PRIMARY
                    && disposition != LostCitiesCompatibility.TerracedStartDisposition
                            .FRESH_WORLD_FLAT_FALLBACK)
                throw new IllegalStateException(
                        "Fresh spawn reached an undecided terraced production lifecycle");
            CapitalArrivalSelector.Arrival spawn =
                    CapitalArrivalSelector.select(settlements.requireLayout(), respawnRadius);
            // The whole landing envelope, spawn plus respawn radius, must lie inside the world
            // border, or the spawn is refused.
            if (!CapitalArrivalSelector.isLandingEnvelopeWithin(spawn.spawnSuggestion(),
                    spawn.respawnRadiusBlocks(),
                    level.getWorldBorder()::isWithinBounds))
                throw new IllegalStateException(
                        "The complete planned capital arrival envelope crosses the world border");
            // The level's default spawn and the event's settings both receive the arrival, and
            // cancelling stops the built-in spawn search.
            level.setDefaultSpawnPos(spawn.spawnSuggestion(), spawn.yaw());
            event.getSettings().setSpawn(spawn.spawnSuggestion(), spawn.yaw());
            event.setCanceled(true);
            if (disposition == LostCitiesCompatibility.TerracedStartDisposition
                    .FRESH_WORLD_FLAT_PRIMARY) {
                LOGGER.info("DTC_RUNTIME_FLAT_PRIMARY_SPAWN capital_id={} "
                                + "position={},{},{} full_persisted_layout=true "
                                + "terraced_preparation=false "
                                + "terraced_materialization=false",
                        spawn.capitalId(), spawn.spawnSuggestion().getX(),
                        spawn.spawnSuggestion().getY(), spawn.spawnSuggestion().getZ());
            }
            if (disposition == LostCitiesCompatibility.TerracedStartDisposition
                    .FRESH_WORLD_FLAT_FALLBACK) {
                LOGGER.warn("DTC_RUNTIME_FLAT_FALLBACK_SPAWN capital_id={} "
                                + "position={},{},{} full_persisted_layout=true "
                                + "terraced_materialization=false",
                        spawn.capitalId(), spawn.spawnSuggestion().getX(),
                        spawn.spawnSuggestion().getY(), spawn.spawnSuggestion().getZ());
            }
            LOGGER.info("DTC_RUNTIME_CITY_SPAWN capital_id={} biome_role={} "
                            + "local_street={},{} position={},{},{} planned_edge_distance_blocks={} "
                            + "landing_edge_distance_blocks={}..{} street_candidates={}/{}",
                    spawn.capitalId(), spawn.biomeRole(), spawn.localStreet().x(), spawn.localStreet().z(),
                    spawn.spawnSuggestion().getX(), spawn.spawnSuggestion().getY(),
                    spawn.spawnSuggestion().getZ(), spawn.plannedEdgeDistanceBlocks(),
                    spawn.minimumLandingEdgeDistanceBlocks(), spawn.maximumLandingEdgeDistanceBlocks(),
                    spawn.streetLandingCandidates(), spawn.landingCandidateCount());
        } catch (Error | RuntimeException failure) {
            // Every failure, including the checks above, is reported through fail so the session
            // records why the rebind failed.
            throw NativeLostCitiesFailureState.INSTANCE.fail(server,
                    "Lost Cities new-world profile rebind failed", failure);
        }
    }

    /** A V4 world spawns one block above the pine plan's target ground at its spawn column. */
    private void bindV4NewWorldSpawn(
            LevelEvent.CreateSpawnPosition event,
            ServerLevel level,
            MinecraftServer server)
    {
        DtcV4CityTerrainLifecycle.Bound bound = V4_TERRAIN.requireBound(server);
        com.ixnovik.cities.city.terrain.v4.CapitalTerrainPlanV4 plan =
                bound.pinePlan();
        int x = plan.spawnX();
        int z = plan.spawnZ();
        // addExact throws on int overflow instead of wrapping; ground 64 at the spawn column gives
        // y 65.
        int y = Math.addExact(plan.targetGroundYAt(x, z), 1);
        BlockPos spawn = new BlockPos(x, y, z);
        // The fixed yaw of -90 is written to both the level default and the event settings before
        // cancelling, as in the legacy path.
        level.setDefaultSpawnPos(spawn, -90.0F);
        event.getSettings().setSpawn(spawn, -90.0F);
        event.setCanceled(true);
        LOGGER.info("DTC_RUNTIME_V4_PINE_SPAWN position={},{},{} regional_root_sha256={}",
                x, y, z, bound.regionalPlan().canonicalRootSha256());
    }

    private void clearServerContracts(ServerStoppedEvent event) {
        // Cleared on stop so the next world in this process does not inherit it.
        com.ixnovik.cities.city.materialization.v4.DtcV4TraderSafezone.clearWorld();
        // These two are cleared before clearServerState, for the stopped server only.
        com.ixnovik.cities.water.WaterSupplyService.clear(event.getServer());
        clearServerState(event.getServer());
    }

    /**
     * Binds the trader safezone to this world's stored flag; a world without
     * the flag gets one that is enabled only for a fresh V4 world.
     */
    private static void bindTraderSafezoneFlag(ServerLevel level) {
        MinecraftServer server = level.getServer();
        net.minecraft.world.level.storage.DimensionDataStorage storage =
                de.calsator.world.port211.SrvPort.storage(server);
        com.ixnovik.cities.city.persistence.TraderSafezoneWorldFlag flag = storage.get(
                com.ixnovik.cities.city.persistence.TraderSafezoneWorldFlag.TYPE.factory(),
                com.ixnovik.cities.city.persistence.TraderSafezoneWorldFlag.TYPE.name());
        // The flag is created once per world and written to its data storage. Later loads read the
        // stored value, so a world created fresh keeps the safezone on after reopening, although
        // it is no longer fresh then.
        if (flag == null) {
            flag = com.ixnovik.cities.city.persistence.TraderSafezoneWorldFlag.of(
                    v4FreshWorldServer == server);
            de.calsator.world.port211.SrvPort.set(storage,
                    com.ixnovik.cities.city.persistence.TraderSafezoneWorldFlag.TYPE, flag);
            flag.setDirty();
        }
        com.ixnovik.cities.city.materialization.v4.DtcV4TraderSafezone.bindWorld(flag.enabled());
        LOGGER.info("DTC_TRADER_SAFEZONE_WORLD enabled={} version={}",
                flag.enabled(), 1);
    }

    /**
     * Binds the V5 town flag before any materialization consumer can run and
     * fails if the world cannot be continued.
     */
    private static boolean bindV5TownFlag(ServerLevel level) {
        MinecraftServer server = level.getServer();
        // The V5 flag defaults on for a fresh V4 world. requireContinuable throws when the stored
        // state does not allow continuing, before any materialization is bound.
        V5TownWorldFlag flag = V5TownWorldFlag.bind(
                de.calsator.world.port211.SrvPort.storage(server),
                de.calsator.world.port211.Port211.dataPath(server),
                v4FreshWorldServer == server);
        LOGGER.info("DTC_V5_TOWN_WORLD enabled={} generation={}",
                flag.enabled(), flag.generation());
        flag.requireContinuable();
        return flag.enabled();
    }

    /**
     * Warms the decision field on two daemon threads: one around the four
     * footprint sides of every capital, one around the spawn. Disabled by
     * setting the {@code dtc.cities.spawnPrewarm} property to false.
     */
    private static void startSpawnPrewarm(
            PhysicalNaturalCityDecisionResolver resolver,
            int spawnBlockX,
            int spawnBlockZ,
            MandatoryCapitalRegionsV4 regionalPlan)
    {
        // Boolean.parseBoolean accepts only "true" ignoring case, so any other value of the
        // property turns the prewarm off.
        if (Boolean.parseBoolean(System.getProperty("dtc.cities.spawnPrewarm", "true")))
        {
            final int margin = 32;
            // One chunk-aligned window just outside each footprint side.
            java.util.List<NaturalBounds> firstKeyBounds = new java.util.ArrayList<>();
            for (MandatoryCapitalRegionsV4.CapitalRegion region : regionalPlan.anchors())
            {
                MandatoryCapitalRegionsV4.Bounds footprint = regionalPlan
                        .requireProtectionZone(region.stableId()).footprint().bounds();
                // Integer division truncates toward zero: a footprint from -100 to 51 has midX
                // -24.
                int midX = (footprint.minX() + footprint.maxX()) / 2;
                int midZ = (footprint.minZ() + footprint.maxZ()) / 2;
                // One point 16 blocks outside each of the four sides, at the midpoint of the other
                // axis, so each capital adds four windows.
                for (int[] side : new int[][]{
                        {footprint.maxX() + 16, midZ},
                        {midX, footprint.maxZ() + 16},
                        {footprint.minX() - 16, midZ},
                        {midX, footprint.minZ() - 16}})
                {
                    // floorDiv rounds toward negative infinity, so x = -17 aligns to chunk origin
                    // -32; plain division would give -16. Each window then spans 80 blocks per
                    // axis, 32 before the chunk to 32 past its 16 blocks.
                    int x = Math.floorDiv(side[0], 16) * 16;
                    int z = Math.floorDiv(side[1], 16) * 16;
                    firstKeyBounds.add(new NaturalBounds(x - margin, z - margin,
                            x + 16 + margin, z + 16 + margin));
                }
            }
            // second is 224. A spawn at 0,0 gives the window -224,-224 to 225,225, one block wider
            // on the high side.
            final int second = 192 + margin;
            NaturalBounds secondWindow = new NaturalBounds(
                    spawnBlockX - second, spawnBlockZ - second,
                    spawnBlockX + second + 1, spawnBlockZ + second + 1);
            // The capital-edge thread queries every capital's four windows in sequence; the spawn
            // thread queries one window.
            prewarmThread("dtc-prewarm-capital-edges", resolver, firstKeyBounds);
            prewarmThread("dtc-prewarm-spawn", resolver, List.of(secondWindow));
        }
    }

    /**
     * @param resolver the live physical-city query surface
     * @param bounds the windows to query
     */
    private static void prewarmThread(
            String name, PhysicalNaturalCityDecisionResolver resolver,
            List<NaturalBounds> bounds)
    {
        // Each query counts the layouts intersecting its window. A CancellationException means the
        // binding closed while the world was being created, and any other runtime failure is only
        // logged, since worldgen computes the decisions on demand.
        Thread thread = new Thread(() ->
        {
            long start = System.nanoTime();
            int cities = 0;
            try
            {
                for (NaturalBounds window : bounds)
                    cities += resolver.surfaceLayoutsIntersecting(window).size();
                LOGGER.info("DTC_V4_PREWARM done thread={} queries={} cities={} ms={}",
                        name, bounds.size(), cities,
                        (System.nanoTime() - start) / 1_000_000L);
            }
            catch (CancellationException closedDuringWorldCreation)
            {
                LOGGER.info("DTC_V4_PREWARM ended thread={}: the world binding closed",
                        name);
            }
            catch (RuntimeException warmingOnly)
            {
                LOGGER.warn("DTC_V4_PREWARM failed thread={}; worldgen decides itself",
                        name, warmingOnly);
            }
        }, name);
        // A daemon thread does not keep the JVM alive if the server exits while warming.
        thread.setDaemon(true);
        thread.start();
    }

    private void clearServerState(MinecraftServer server) {
        // These two releases run even when STARTUP has no entry, for example after open itself was
        // refused.
        worldsWithoutDtcBiomes.remove(server);
        dropCapitalPrecompute(server);
        // Empty when no startup is recorded or a cleanup is already running, so a nested call
        // returns without doing anything. A different owner throws.
        Optional<Boolean> exactMode = STARTUP.beginCleanup(server);
        if (exactMode.isEmpty())
            return;
        boolean v4 = exactMode.orElseThrow();
        // finally frees STARTUP even when a release throws, so the next server can open.
        try {
        if (!v4) {
        // Gateway readiness is revoked first, before any binding it depends on is torn down.
        GatewayPublicationRuntimeReady.INSTANCE.revoke(server);
        // Detach the probe from the server state before closing it.
        PotentialStructureConflictProbe activeProbe = null;
        // The static fields are cleared before closing, so the server state is released even if
        // the close throws.
        if (naturalCityServer == server) {
            naturalCityWorldgenBound = false;
            naturalCityServer = null;
            terracedStartDisposition = null;
            activeProbe = activeStructureProbe;
            activeStructureProbe = null;
        }
        final PotentialStructureConflictProbe releasableProbe = activeProbe;
        // Cleanup.run carries out every release even when earlier ones throw, and rethrows the
        // first failure afterwards.
        Cleanup.run(
                () -> V4_TERRAIN.serverStopped(server),
                () -> LOST_CITIES.serverStoppedTerraced(server),
                () -> NaturalCityMaterializationSessions.INSTANCE.unbind(server),
                () -> NativeLostCitiesFailureState.INSTANCE.unbind(server),
                () -> CitySurfaceRuntime.INSTANCE.clear(server),
                () -> CitiesTraderSiteNavigation.clear(server),
                () -> Cleanup.closeOwnedProbe(releasableProbe,
                        () -> structureReservationCleanupFailed = true),
                () -> NATURAL_CITIES.serverStopped(server),
                () -> CAPITAL_SETTLEMENTS.serverStopped(server),
                () -> CAPITALS.serverStopped(server),
                () -> WORLD_CATALOG.serverStopped(server),
                () -> BIOME_CONTRACT.serverStopped(server));
        } else {
        // Captured before the field is nulled, so the source can still be closed below.
        DtcV4AdditionalCityRegionalSource activeV4 = v4AdditionalCities;
        try {
            // Routing is disarmed first. If that fails, only readiness and the sessions are
            // revoked, the remaining fields stay as they are, and the poison flag refuses any
            // later start.
            V4_TERRAIN.disarmPreparedRouting(server);
        } catch (Error | RuntimeException routingFailure) {
            // The routing could not be released: block further worlds in this
            // process and still revoke what can be revoked.
            v4RoutingCleanupFailed = true;
            try {
                Cleanup.run(
                        () -> GatewayPublicationRuntimeReady.INSTANCE.revoke(server),
                        () -> DtcV4MaterializationSessions.INSTANCE.unbind(server));
            } catch (Error | RuntimeException revocationFailure) {
                // A failure while revoking is attached to the routing failure, so the routing
                // failure is the one that propagates.
                routingFailure.addSuppressed(revocationFailure);
            }
            throw routingFailure;
        }
        // Cleared before the releases below, so the regional lookups return empty while the source
        // closes.
        v4AdditionalCities = null;
        if (v4FreshWorldServer == server)
            v4FreshWorldServer = null;
        if (naturalCityServer == server) {
            naturalCityWorldgenBound = false;
            naturalCityServer = null;
        }
        Cleanup.run(
                () -> V4GatewaySurfaceRuntime.INSTANCE.clear(server),
                () -> GatewayPublicationRuntimeReady.INSTANCE.revoke(server),
                () -> DtcV4MaterializationSessions.INSTANCE.unbind(server),
                () -> { if (activeV4 != null) activeV4.close(server); },
                () -> CitiesTraderSiteNavigation.clear(server),
                () -> NATURAL_CITIES.serverStopped(server),
                () -> CAPITAL_SETTLEMENTS.serverStopped(server),
                () -> V4_TERRAIN.serverStopped(server),
                () -> WORLD_CATALOG.serverStopped(server));
        }
        } finally {
            STARTUP.finishCleanup(server);
        }
    }

    /**
     * Cleanup helpers: close an owned probe, poisoning future bindings if
     * that fails, and run release actions collecting their failures.
     */
    static final class Cleanup {
        private Cleanup() {}

        /**
         * A null probe means nothing was owned. The poison action runs before rethrowing, so the
         * flag is set even though the failure propagates.
         */
        static void closeOwnedProbe(
                PotentialStructureConflictProbe probe, Runnable poison) {
            if (probe == null)
                return;
            try {
                probe.close();
            } catch (Error | RuntimeException releaseFailure) {
                poison.run();
                throw releaseFailure;
            }
        }

        /**
         * Runs every action before propagating the first failure; later
         * failures are added as suppressed.
         */
        static void run(Runnable... actions) {
            // With actions A, B and C where B throws X and C throws Y, all three run and X is
            // thrown with Y suppressed. A null action fails with its own NPE and is collected like
            // any other failure.
            Throwable first = null;
            for (Runnable action : actions) {
                try {
                    Objects.requireNonNull(action, "cleanup action").run();
                } catch (Error | RuntimeException failure) {
                    if (first == null) {
                        first = failure;
                    } else if (first != failure) {
                        first.addSuppressed(failure);
                    }
                }
            }
            if (first instanceof RuntimeException runtime)
                throw runtime;
            if (first instanceof Error error)
                throw error;
        }
    }

    /** One recorded server enforces exclusive Cities ownership. */
    static final class StartupOwnership<S> {
        /**
         * Guarded by this object's monitor: every accessor below is synchronized.
         */
        private S server;
        private Boolean v4;
        private boolean cleanupInProgress;

        /**
         * A second open while any owner is recorded throws. Opening resets cleanupInProgress for
         * the new owner.
         */
        synchronized void open(S owner, boolean v4Mode) {
            Objects.requireNonNull(owner, "server");
            if (server != null) {
                throw new IllegalStateException("A Cities server startup is already active");
            }
            server = owner;
            v4 = v4Mode;
            cleanupInProgress = false;
        }

        synchronized boolean active() {
            return server != null;
        }

        synchronized Optional<Boolean> modeFor(S owner) {
            // Identity compare; during cleanup the mode is hidden, so a level load racing the
            // cleanup fails instead of binding.
            return server == owner && !cleanupInProgress ? Optional.of(v4) : Optional.empty();
        }

        synchronized Optional<Boolean> beginCleanup(S owner) {
            // Empty for no owner or a cleanup already running. Only the recorded owner may begin
            // one; any other server throws.
            if (server == null || cleanupInProgress)
                return Optional.empty();
            if (server != owner) {
                throw new IllegalStateException("Cannot clean up another Cities server");
            }
            cleanupInProgress = true;
            return Optional.of(v4);
        }

        synchronized void finishCleanup(S owner) {
            // Without an owner this does nothing. Finishing for a different server, or without
            // beginCleanup first, throws.
            if (server == null)
                return;
            if (server != owner || !cleanupInProgress)
                throw new IllegalStateException("Cities cleanup ownership changed");
            server = null;
            v4 = null;
            cleanupInProgress = false;
        }
    }
}

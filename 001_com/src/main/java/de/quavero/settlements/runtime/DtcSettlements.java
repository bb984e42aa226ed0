/*
 * Mod entry point that wires every runtime service into the game. The constructor registers
 * providers and registries, then subscribes handlers on the mod bus and on the NeoForge game bus.
 * Most handlers pass the event straight to one of the static service instances, which live for the
 * whole JVM and are shared by all handlers and the public static accessors. Per-server state runs
 * on a session model: caches begin a session on the first reload listener pass before a server
 * exists, and they end it in the server-stopped handler. Trader entity events and player lifecycle
 * events also keep the trader radar up to date.
 */
package de.quavero.settlements.runtime;

import de.calsator.world.port211.gametest.GameTestRegistrar;
import de.ixvenia.dtccore.api.DangerZoneApi;
import de.quavero.settlements.runtime.api.ExternalMissionResetSources;
import de.quavero.settlements.runtime.asset.ContextAwareRuntimeAssetReloadListener;
import de.quavero.settlements.runtime.command.DtcSettlementCommands;
import de.quavero.settlements.runtime.compat.BlockHpCompatibility;
import de.quavero.settlements.runtime.compat.DtcDangerZoneProvider;
import de.quavero.settlements.runtime.economy.RegistryAuditService;
import de.quavero.settlements.runtime.economy.TraderCatalogReloadListener;
import de.quavero.settlements.runtime.economy.TraderInteractionService;
import de.quavero.settlements.runtime.gametest.RuntimeGameTests;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.interaction.BlockInteractionService;
import de.quavero.settlements.runtime.interaction.DoorInteractionService;
import de.quavero.settlements.runtime.interaction.EntityInteractionService;
import de.quavero.settlements.runtime.loot.LootDataReloadListener;
import de.quavero.settlements.runtime.loot.LootNodeInteractionService;
import de.quavero.settlements.runtime.loot.LootObjectProfileReloadListener;
import de.quavero.settlements.runtime.loot.PhaseFiveLootPolicyReloadListener;
import de.quavero.settlements.runtime.mission.ExplorationSleeperService;
import de.quavero.settlements.runtime.mission.PoiEntryHudService;
import de.quavero.settlements.runtime.mission.TraderLifecycleService;
import de.quavero.settlements.runtime.mission.TraderMissionBoardService;
import de.quavero.settlements.runtime.mission.TraderRadarService;
import de.quavero.settlements.runtime.network.DtcRuntimeNetwork;
import de.quavero.settlements.runtime.progression.BiomeProgressionReloadListener;
import de.quavero.settlements.runtime.progression.TraderProgressionService;
import de.quavero.settlements.runtime.registry.RuntimeAttachments;
import de.quavero.settlements.runtime.registry.RuntimeBlocks;
import de.quavero.settlements.runtime.registry.RuntimeMenus;
import de.quavero.settlements.runtime.registry.RuntimeWorldgenRegistries;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpochStore;
import de.quavero.settlements.runtime.reload.DtcReloadPublicationListener;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;
import de.quavero.settlements.runtime.safezone.TraderHatchInteractionService;
import de.quavero.settlements.runtime.safezone.TraderSafezoneHatchAccess;
import de.quavero.settlements.runtime.safezone.TraderSafezoneService;
import de.quavero.settlements.runtime.spawn.NaturalPropertySpawnGuard;
import de.quavero.settlements.runtime.worldgen.StructureTemplateCache;
import de.quavero.settlements.runtime.worldgen.authority.DtcRuntimeContextActivation;
import de.quavero.settlements.runtime.worldgen.authority.PinnedWorldgenContexts;
import de.quavero.settlements.runtime.worldgen.decor.PhaseFiveDecorReloadListener;
import de.quavero.settlements.runtime.worldgen.decor.PhaseFourDecorReloadListener;
import de.quavero.settlements.runtime.worldgen.road.C3VanillaRoadMaterials;
import de.quavero.settlements.runtime.worldgen.road.RoadConnectorReloadListener;
import de.quavero.settlements.runtime.worldgen.v3.poi.ExternalPoiConnectionReloadListener;
import de.quavero.settlements.runtime.worldgen.v9.facts.V9RuntimeLoadGenerationLifecycle;
import de.quavero.settlements.runtime.worldgen.vehicle.PhaseFourVehicleReloadListener;

import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingConversionEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * The mod loader builds this class once, using the constructor that takes the mod event bus and
 * container.
 */
@Mod(DtcSettlements.MOD_ID)
public final class DtcSettlements {
    /**
     * Namespace for every id built by id(), and the key under which the danger zone provider is
     * registered.
     */
    public static final String MOD_ID = "b7_settlements";
    /**
     * Built through id(), so this resolves to b7_settlements:runtime_assets; the catalog id below
     * follows the same pattern.
     */
    public static final ResourceLocation ASSET_RELOAD_LISTENER_ID = id("runtime_assets");
    public static final ResourceLocation TRADER_CATALOG_RELOAD_LISTENER_ID = id("trader_catalog");

    /**
     * Service singletons are created during class initialisation and are never replaced.
     * Per-server state is reset by the clear calls in stopTraderLifecycle rather than by building
     * new instances.
     */
    private static final TraderLifecycleService TRADER_LIFECYCLE = new TraderLifecycleService();
    private static final RegistryAuditService REGISTRY_AUDIT = new RegistryAuditService();
    private static final TraderInteractionService TRADER_INTERACTION =
            new TraderInteractionService();
    private static final DoorInteractionService DOOR_INTERACTION = new DoorInteractionService();
    private static final BlockInteractionService BLOCK_INTERACTION =
            new BlockInteractionService();
    private static final EntityInteractionService ENTITY_INTERACTION =
            new EntityInteractionService();
    private static final TraderMissionBoardService TRADER_MISSIONS =
            new TraderMissionBoardService();
    private static final TraderProgressionService TRADER_PROGRESSION =
            new TraderProgressionService();
    private static final ExplorationSleeperService EXPLORATION_SLEEPERS =
            new ExplorationSleeperService();
    /**
     * Takes the sleeper service as a constructor argument, so it must stay declared after
     * EXPLORATION_SLEEPERS. Static fields initialise in textual order, and moving it above would
     * pass null.
     */
    private static final PoiEntryHudService POI_ENTRY_HUD =
            new PoiEntryHudService(EXPLORATION_SLEEPERS);
    private static final LootNodeInteractionService LOOT_INTERACTION =
            new LootNodeInteractionService();
    private static final NaturalPropertySpawnGuard NATURAL_PROPERTY_SPAWN_GUARD =
            new NaturalPropertySpawnGuard();
    private static final TraderRadarService TRADER_RADAR = new TraderRadarService();

    /**
     * Handlers passed to bus.addListener (creative tab contents, network registration, game tests)
     * are mod-bus events; everything on NeoForge.EVENT_BUS is a game event. Listeners with the
     * same priority run in the order they are registered here.
     */
    public DtcSettlements(IEventBus bus, ModContainer container) {
        registerDangerZoneProvider();
        TraderSafezoneService.registerProtectionProvider();
        TraderSafezoneHatchAccess.registerSurvivalGuard();
        RuntimeAttachments.register(bus);
        RuntimeBlocks.register(bus);
        BlockHpCompatibility.register();
        RuntimeMenus.register(bus);
        bus.addListener(this::addCreativeItems);
        bus.addListener(DtcRuntimeNetwork::register);
        RuntimeWorldgenRegistries.register(bus);
        V9RuntimeLoadGenerationLifecycle.install();
        C3VanillaRoadMaterials.bootstrap();
        bus.addListener(this::registerGameTests);
        NeoForge.EVENT_BUS.addListener(this::addReloadListeners);
        NeoForge.EVENT_BUS.addListener(this::registerCommands);
        NeoForge.EVENT_BUS.addListener(this::startEconomy);
        NeoForge.EVENT_BUS.addListener(this::unloadLevel);
        NeoForge.EVENT_BUS.addListener(this::loadTraderAnchorChunk);
        NeoForge.EVENT_BUS.addListener(this::joinTraderEntity);
        NeoForge.EVENT_BUS.addListener(this::leaveTraderEntity);
        NeoForge.EVENT_BUS.addListener(this::preventTraderConversion);
        NeoForge.EVENT_BUS.addListener(this::preventTraderDeath);
        NeoForge.EVENT_BUS.addListener(this::trackMissionSleeperDeath);
        NeoForge.EVENT_BUS.addListener(this::preventTraderDamage);
        // LOWEST priority lets the spawn guard see the spawn placement result after all
        // higher-priority listeners have acted on it.
        NeoForge.EVENT_BUS.addListener(
                EventPriority.LOWEST, NATURAL_PROPERTY_SPAWN_GUARD::onSpawnPlacementCheck);
        // The trader suppressors and the hatch handler run at HIGHEST so they act before any
        // normal-priority interaction listener.
        NeoForge.EVENT_BUS.addListener(
                EventPriority.HIGHEST, this::suppressMouseTraderInteraction);
        NeoForge.EVENT_BUS.addListener(
                EventPriority.HIGHEST, this::suppressPreciseMouseTraderInteraction);
        NeoForge.EVENT_BUS.addListener(
                EventPriority.HIGHEST, TraderHatchInteractionService::onRightClickBlock);
        // suppressMouseBlockUse is registered twice, at HIGH and at LOWEST. Each right-click-block
        // event therefore reaches it once before and once after the normal-priority
        // interactWithMissionBlock.
        NeoForge.EVENT_BUS.addListener(
                EventPriority.HIGH, BLOCK_INTERACTION::suppressMouseBlockUse);
        NeoForge.EVENT_BUS.addListener(this::interactWithMissionBlock);
        NeoForge.EVENT_BUS.addListener(
                EventPriority.LOWEST, BLOCK_INTERACTION::suppressMouseBlockUse);
        // Loot node break and place handlers run at LOWEST, after every higher-priority listener
        // for the same block event.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, this::consumeBrokenLootNode);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, this::consumeReplacedLootNode);
        NeoForge.EVENT_BUS.addListener(this::playerLogin);
        NeoForge.EVENT_BUS.addListener(this::playerRespawn);
        NeoForge.EVENT_BUS.addListener(this::playerChangedDimension);
        NeoForge.EVENT_BUS.addListener(this::playerLogout);
        NeoForge.EVENT_BUS.addListener(this::reconcileTraders);
        NeoForge.EVENT_BUS.addListener(this::stopTraderLifecycle);
    }

    /**
     * Builds a ResourceLocation in this mod's namespace; for example id("trader_catalog") gives
     * b7_settlements:trader_catalog.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }

    private static void registerDangerZoneProvider() {
        DangerZoneApi.registerProvider(MOD_ID, new DtcDangerZoneProvider());
    }

    public static TraderMissionBoardService missionBoard() {
        return TRADER_MISSIONS;
    }

    public static TraderRadarService radar() {
        return TRADER_RADAR;
    }

    public static TraderProgressionService progression() {
        return TRADER_PROGRESSION;
    }

    public static ExplorationSleeperService explorationSleepers() {
        return EXPLORATION_SLEEPERS;
    }

    /**
     * Lets code outside this class drop open loot sessions tied to one POI by passing its UUID to
     * the loot service.
     */
    public static void closeLootSessionsForPoi(UUID poiId) {
        LOOT_INTERACTION.invalidatePoi(poiId);
    }

    /**
     * Handles the interaction key by offering it to each service in a fixed precedence. The order
     * is trader, entity, door, safezone wrench, loot, then generic block. The first handler that
     * returns true consumes the key and stops the chain; if none claims it, the generic block
     * handler always runs last. The whole chain runs inside the block service's keyboard dispatch
     * wrapper.
     */
    public static void handleLootSearchRequest(ServerPlayer player) {
        BLOCK_INTERACTION.runKeyboardDispatch(() -> {
            if (TRADER_INTERACTION.onInteractionKey(player)) {
                return;
            }
            if (ENTITY_INTERACTION.onInteractionKey(player)) {
                return;
            }
            if (DOOR_INTERACTION.onInteractionKey(player)) {
                return;
            }
            if (BLOCK_INTERACTION.onSafezoneWrenchKey(player)) {
                return;
            }
            if (LOOT_INTERACTION.onLootKey(player)) {
                return;
            }
            BLOCK_INTERACTION.onInteractionKey(player);
        });
    }

    /**
     * A reconcile is only queued once the level's runtime assets report materialization ready.
     * Before that, the request is dropped here rather than deferred, so callers need to ask again
     * later.
     */
    public static void requestTraderReconcile(ServerLevel level, UUID traderId) {
        if (RuntimeCatalogContexts.get().require(level).runtimeAssets().materializationReady()) {
            TRADER_LIFECYCLE.request(level, traderId);
        }
    }

    /**
     * Sessions are begun only when no server is running yet, so they start once per server launch
     * and a later datapack reload keeps the current session. They begin in the order epoch store,
     * pinned contexts, then template cache; stopTraderLifecycle ends them in reverse order.
     */
    private void addReloadListeners(AddReloadListenerEvent event) {
        if (ServerLifecycleHooks.getCurrentServer() == null) {
            DtcAnalysisEpochStore.get().beginServerSession();
            PinnedWorldgenContexts.get().beginServerSession();
            StructureTemplateCache.get().beginServerSession();
        }
        event.addListener(new BiomeProgressionReloadListener());
        event.addListener(new ContextAwareRuntimeAssetReloadListener());
        event.addListener(new TraderCatalogReloadListener());
        event.addListener(new LootDataReloadListener());
        event.addListener(new LootObjectProfileReloadListener());
        event.addListener(new PhaseFiveLootPolicyReloadListener());
        event.addListener(new PhaseFourDecorReloadListener());
        event.addListener(new PhaseFiveDecorReloadListener());
        event.addListener(new PhaseFourVehicleReloadListener());
        event.addListener(new RoadConnectorReloadListener());
        event.addListener(new ExternalPoiConnectionReloadListener());
        // The publication listener is added last and is the only one given the event's server
        // resources.
        event.addListener(new DtcReloadPublicationListener(event.getServerResources()));
    }

    /**
     * The identity comparison works because ResourceKey.create returns interned instances, so an
     * equal registry and location yields the same object. Only the vanilla building blocks tab
     * receives these six items.
     */
    private void addCreativeItems(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey()
                == ResourceKey.create(
                        Registries.CREATIVE_MODE_TAB,
                        ResourceLocation.withDefaultNamespace("building_blocks"))) {
            event.accept(RuntimeBlocks.RUBBLE_ITEM);
            event.accept(RuntimeBlocks.SHOP_DOOR_ITEM);
            event.accept(RuntimeBlocks.CELLAR_BILCO_DOOR_WOOD_ITEM);
            event.accept(RuntimeBlocks.CELLAR_BILCO_DOOR_METAL_ITEM);
            event.accept(RuntimeBlocks.EXTERIOR_SIDELIGHT_DOOR_ITEM);
            event.accept(RuntimeBlocks.BOARDED_WOOD_DOOR_ITEM);
        }
    }

    /**
     * Safezone geometry is bound on every server start. The registry audit runs only when the
     * overworld requires a pinned worldgen context.
     */
    private void startEconomy(ServerStartedEvent event) {
        TraderSafezoneService.onGeometryBound(event.getServer());
        if (!DtcRuntimeContextActivation.requiresPinnedContext(event.getServer().overworld())) {
            return;
        }
        REGISTRY_AUDIT.serverStarted(event.getServer());
    }

    private void registerCommands(RegisterCommandsEvent event) {
        DtcSettlementCommands.register(event.getDispatcher());
    }

    /**
     * Called on the mod bus, it also subscribes two game-bus listeners. Together they ensure the
     * empty test template exists after server start and after each full datapack reload.
     */
    private void registerGameTests(RegisterGameTestsEvent event) {
        event.register(RuntimeGameTests.class);
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent evt) ->
                GameTestRegistrar.ensureEmptyTemplate(evt.getServer()));
        // A null player means the sync covers a full datapack reload.
        NeoForge.EVENT_BUS.addListener((OnDatapackSyncEvent evt) -> {
            if (evt.getPlayer() == null) {
                GameTestRegistrar.ensureEmptyTemplate(evt.getPlayerList().getServer());
            }
        });
    }

    /**
     * The lifecycle service and pinned contexts see every unloading level, including non-server
     * ones. Loot state is cleared only for server levels, keyed by the dimension id string such as
     * minecraft:overworld.
     */
    private void unloadLevel(LevelEvent.Unload event) {
        TRADER_LIFECYCLE.onLevelUnload(event);
        PinnedWorldgenContexts.get().release(event.getLevel());
        if (event.getLevel() instanceof ServerLevel level) {
            LOOT_INTERACTION.clearDimension(level.dimension().location().toString());
        }
    }

    private void loadTraderAnchorChunk(ChunkEvent.Load event) {
        TRADER_LIFECYCLE.onChunkLoad(event);
    }

    /**
     * The trader tag is read before the lifecycle handler runs, because that handler can cancel
     * the join. The radar is refreshed for every player only when a trader actually joined a
     * server level.
     */
    private void joinTraderEntity(EntityJoinLevelEvent event) {
        boolean trader =
                event.getEntity().getTags().contains("b7_settlements.trader");
        TRADER_LIFECYCLE.onEntityJoin(event);
        if (trader
                && !event.isCanceled()
                && event.getLevel() instanceof ServerLevel level) {
            TRADER_RADAR.refreshAll(level.getServer());
        }
    }

    /**
     * Leave events are not cancellable, so the radar refresh depends only on the trader tag and a
     * server level.
     */
    private void leaveTraderEntity(EntityLeaveLevelEvent event) {
        boolean trader =
                event.getEntity().getTags().contains("b7_settlements.trader");
        TRADER_LIFECYCLE.onEntityLeave(event);
        if (trader && event.getLevel() instanceof ServerLevel level) {
            TRADER_RADAR.refreshAll(level.getServer());
        }
    }

    /**
     * The lifecycle service decides whether a living conversion is blocked; the death and damage
     * hooks below delegate the same way.
     */
    private void preventTraderConversion(LivingConversionEvent.Pre event) {
        TRADER_LIFECYCLE.onLivingConversion(event);
    }

    /**
     * As with joins, the tag is read before the lifecycle handler, and the radar is refreshed for
     * any trader death on a server level.
     */
    private void preventTraderDeath(LivingDeathEvent event) {
        boolean trader =
                event.getEntity().getTags().contains("b7_settlements.trader");
        TRADER_LIFECYCLE.onLivingDeath(event);
        if (trader && event.getEntity().level() instanceof ServerLevel level) {
            TRADER_RADAR.refreshAll(level.getServer());
        }
    }

    /**
     * A second LivingDeathEvent listener, so mission tracking sees each death independently of the
     * trader lifecycle handler above it.
     */
    private void trackMissionSleeperDeath(LivingDeathEvent event) {
        TRADER_MISSIONS.onLivingDeath(event);
    }

    private void preventTraderDamage(LivingIncomingDamageEvent event) {
        TRADER_LIFECYCLE.onLivingIncomingDamage(event);
    }

    /**
     * Both the general and the position-specific entity interact events go through the same
     * suppression method, so mouse use on traders is handled for either event type.
     */
    private void suppressMouseTraderInteraction(PlayerInteractEvent.EntityInteract event) {
        TRADER_INTERACTION.suppressMouseInteraction(event);
    }

    private void suppressPreciseMouseTraderInteraction(
            PlayerInteractEvent.EntityInteractSpecific event) {
        TRADER_INTERACTION.suppressMouseInteraction(event);
    }

    /**
     * Skips mission handling when an earlier listener has set block use to FALSE. Both DEFAULT and
     * TRUE still reach the mission board.
     */
    private void interactWithMissionBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getUseBlock() != TriState.FALSE) {
            TRADER_MISSIONS.onMissionBlockInteract(event);
        }
    }

    /**
     * Runs at LOWEST priority, so the loot service observes the break after other listeners have
     * handled it.
     */
    private void consumeBrokenLootNode(BlockEvent.BreakEvent event) {
        LOOT_INTERACTION.onBreakBlock(event);
    }

    private void consumeReplacedLootNode(BlockEvent.EntityPlaceEvent event) {
        LOOT_INTERACTION.onEntityPlace(event);
    }

    /**
     * Only server-side players get the login sequence; any other entity type is ignored.
     */
    private void playerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            completeSharedPlayerLogin(player);
        }
    }

    /**
     * Pending mission deliveries come first, then progression reconciliation, then a radar send
     * with the flag set to true.
     */
    private void completeSharedPlayerLogin(ServerPlayer player) {
        TRADER_MISSIONS.deliverPending(player);
        TRADER_PROGRESSION.reconcile(player);
        TRADER_RADAR.send(player, true);
    }

    /**
     * Respawn and dimension change only resend the radar, not the full login sequence.
     */
    private void playerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            TRADER_RADAR.send(player, true);
        }
    }

    private void playerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            TRADER_RADAR.send(player, true);
        }
    }

    /**
     * Drops per-player radar and POI HUD state so nothing stays keyed to a disconnected player.
     */
    private void playerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            TRADER_RADAR.clear(player);
            POI_ENTRY_HUD.remove(player);
        }
    }

    /**
     * Runs after every server tick. Each trader id returned by the safezone tick is looked up in
     * the settlement index; ids with no anchor are skipped. The anchor's dimension string is
     * matched against each loaded level's dimension id, and the first match gets a reconcile
     * request. For example, an anchor in minecraft:the_nether is reconciled only while that level
     * is loaded. Reconciliation is still gated on materialization readiness, and the pending
     * safezone, mission, and HUD ticks always run afterwards.
     */
    private void reconcileTraders(ServerTickEvent.Post event) {
        for (UUID traderId : TraderSafezoneService.tick(event.getServer())) {
            SettlementIndexSavedData.get(event.getServer()).traderAnchor(traderId)
                    .ifPresent(anchor -> {
                        for (ServerLevel level : event.getServer().getAllLevels()) {
                            if (level.dimension().location().toString().equals(
                                    anchor.position().dimension())) {
                                requestTraderReconcile(level, traderId);
                                break;
                            }
                        }
                    });
        }
        TRADER_LIFECYCLE.tickPendingSafezones(event.getServer());
        TRADER_MISSIONS.onServerTick(event);
        POI_ENTRY_HUD.tick(event.getServer());
    }

    /**
     * The finally block guarantees that safezone state, mission reset sources, and all three
     * server sessions are cleared even if a service clear throws. Any such exception still
     * propagates once the finally block completes.
     */
    private void stopTraderLifecycle(ServerStoppedEvent event) {
        try {
            TRADER_LIFECYCLE.onServerStopped(event);
            TRADER_MISSIONS.onServerStopped();
            TRADER_RADAR.clear();
            POI_ENTRY_HUD.clear();
            DOOR_INTERACTION.clear();
            BLOCK_INTERACTION.clear();
            ENTITY_INTERACTION.clear();
            LOOT_INTERACTION.clear();
        } finally {
            TraderSafezoneService.clear(event.getServer());
            ExternalMissionResetSources.clear(event.getServer());
            // Sessions end in reverse of their start order in addReloadListeners: template cache,
            // then pinned contexts, then the epoch store.
            StructureTemplateCache.get().endServerSession();
            PinnedWorldgenContexts.get().endServerSession();
            DtcAnalysisEpochStore.get().endServerSession();
        }
    }
}

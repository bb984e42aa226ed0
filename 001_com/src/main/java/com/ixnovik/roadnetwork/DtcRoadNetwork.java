/*
 * Mod entry point that registers blocks, features and the pending-chunk attachment on the mod bus.
 * It then reads two settings from b7_roads.properties and chooses between corridor network mode
 * and the legacy runtime planner. Corridor mode needs the Cities mod and its contract class. When
 * active, it adds the corridor lifecycle listeners and forces generationEnabled off. That flag,
 * fixed during construction, gates the public plan activation and assembler binding methods. A
 * single pair of structure reload listeners is reused on every reload, and the stop handler clears
 * per-server runtime state.
 */
package com.ixnovik.roadnetwork;

import com.ixnovik.roadnetwork.construction.ConstructionEndBlocks;
import com.ixnovik.roadnetwork.corridor.CorridorFeatures;
import com.ixnovik.roadnetwork.corridor.CorridorLifecycle;
import com.ixnovik.roadnetwork.foreign.VerifiedReusableStructureTemplateSnapshot;
import com.ixnovik.roadnetwork.materialization.runtime.CurrentChunkStructureSafetyEvidenceProducer;
import com.ixnovik.roadnetwork.materialization.runtime.CurrentChunkStructureTargetRegistry;
import com.ixnovik.roadnetwork.materialization.runtime.CurrentRoadPlanRevisionAssembler;
import com.ixnovik.roadnetwork.materialization.runtime.CurrentRoadPlanRuntimeCoordinator;
import com.ixnovik.roadnetwork.materialization.runtime.DeferredCurrentChunkPendingAttachment;
import com.ixnovik.roadnetwork.materialization.runtime.ProductionCurrentRoadPlanRevisionAssembler;
import com.ixnovik.roadnetwork.materialization.runtime.RoadCurrentChunkLoadCallback;
import com.ixnovik.roadnetwork.materialization.runtime.RoadDeferredCurrentChunkQueue;
import com.ixnovik.roadnetwork.materialization.runtime.RoadRuntimePlanActivation;
import com.ixnovik.roadnetwork.materialization.runtime.RoadRuntimePlanBinding;
import com.ixnovik.roadnetwork.profile.VerifiedStructureProfileSnapshot;
import com.ixnovik.roadnetwork.profile.runtime.ReusableStructureTemplateReloadListener;
import com.ixnovik.roadnetwork.profile.runtime.StructureProfileReloadListener;
import com.ixnovik.roadnetwork.profile.runtime.StructureResourceSnapshotPairCompiler;
import com.ixnovik.roadnetwork.profile.runtime.StructureResourceSnapshotPairResult;
import com.ixnovik.roadnetwork.roadsign.RoadSignBlocks;
import com.ixnovik.roadnetwork.surface.RoadSurfaceBlocks;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.slf4j.Logger;

/**
 * Mod entry point. Registers the road blocks, features and attachments, reads
 * the generation mode and wires the server-side listeners.
 */
@Mod(DtcRoadNetwork.MOD_ID)
public final class DtcRoadNetwork {
    public static final String MOD_ID = "b7_roads";

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Written only in the constructor, so a mode change needs a restart. The activation and
     * binding methods below read it on every call.
     */
    private static boolean generationEnabled;

    private static final ResourceLocation PROFILE_RELOAD_ID = ResourceLocation.fromNamespaceAndPath(
            MOD_ID, "structure_connection_profiles");
    private static final ResourceLocation TEMPLATE_RELOAD_ID = ResourceLocation.fromNamespaceAndPath(
            MOD_ID, "reusable_structure_connection_templates");
    /**
     * Guards the pair of beginReload calls against structureResourceSnapshots, so the two statuses
     * are never observed with only one reload begun.
     */
    private static final Object STRUCTURE_RESOURCE_RELOAD_LOCK = new Object();
    private static final StructureProfileReloadListener PROFILE_RELOAD_LISTENER =
            new StructureProfileReloadListener();
    private static final ReusableStructureTemplateReloadListener TEMPLATE_RELOAD_LISTENER =
            new ReusableStructureTemplateReloadListener();
    private static final StructureResourceSnapshotPairCompiler SNAPSHOT_PAIR_COMPILER =
            new StructureResourceSnapshotPairCompiler();

    public DtcRoadNetwork(IEventBus modBus, ModContainer container) {
        ConstructionEndBlocks.register(modBus);
        RoadSurfaceBlocks.register(modBus);
        RoadSignBlocks.register(modBus);
        CorridorFeatures.register(modBus);
        DeferredCurrentChunkPendingAttachment.register(modBus);
        boolean corridorMode;
        // If either setting is unreadable, generation stays off and corridor mode is requested.
        // For example, with Cities present that means corridor ON and generation OFF; without it,
        // both end up off.
        try {
            generationEnabled = RoadGenerationMode.load(FMLPaths.CONFIGDIR.get()
                    .resolve("b7_roads.properties"));
            corridorMode = RoadGenerationMode.corridorNetwork(FMLPaths.CONFIGDIR.get()
                    .resolve("b7_roads.properties"));
        } catch (IOException | IllegalArgumentException e) {
            generationEnabled = false;
            corridorMode = true;
            LOGGER.warn("DTC Road Network generation configuration unreadable; generation remains OFF", e);
        }
        NeoForge.EVENT_BUS.addListener(DtcRoadNetwork::addServerReloadListeners);
        NeoForge.EVENT_BUS.addListener(DtcRoadNetwork::onServerStopped);
        // Corridor mode is downgraded here rather than failing, so a missing Cities API leaves
        // plain generation as configured.
        if (corridorMode && !corridorApiPresent()) {
            LOGGER.info("DTC Road Network corridor network mode unavailable: Cities corridor API is not loaded");
            corridorMode = false;
        }
        if (corridorMode) {
            // LOWEST priority makes the corridor about-to-start handler run after listeners
            // registered at higher priorities.
            NeoForge.EVENT_BUS.addListener(
                    EventPriority.LOWEST, CorridorLifecycle::onServerAboutToStart);
            NeoForge.EVENT_BUS.addListener(CorridorLifecycle::onServerStarted);
            NeoForge.EVENT_BUS.addListener(CorridorLifecycle::onServerStopping);
            NeoForge.EVENT_BUS.addListener(CorridorLifecycle::onServerStopped);
            LOGGER.info("DTC Road Network corridor network mode ON (legacy runtime planner disabled)");
            // Forcing the flag off keeps the legacy planner from running alongside the corridor
            // network. It also makes the activation methods return empty.
            generationEnabled = false;
        }
        // Passes the final flag with the legacy-planner wiring as deferred actions: binding the
        // production assembler, a NORMAL-priority chunk-load listener, and the coordinator and
        // deferred-queue post-tick listeners.
        RoadGenerationMode.register(
                generationEnabled,
                () -> CurrentRoadPlanRuntimeCoordinator.INSTANCE.bindAssembler(
                        ProductionCurrentRoadPlanRevisionAssembler.INSTANCE),
                () -> NeoForge.EVENT_BUS.addListener(
                        EventPriority.NORMAL, RoadCurrentChunkLoadCallback::onChunkLoad),
                () -> NeoForge.EVENT_BUS.addListener(
                        CurrentRoadPlanRuntimeCoordinator::onServerTickPost),
                () -> NeoForge.EVENT_BUS.addListener(
                        RoadDeferredCurrentChunkQueue::onServerTickPost));
        LOGGER.info("DTC Road Network generation={}; automatic planning, chunk writes and retries {}; restart required to change mode",
                generationEnabled ? "ON" : "OFF",
                generationEnabled ? "enabled" : "disabled");
    }

    /** Optional corridor-network dependency is either fully visible or absent. */
    private static boolean corridorApiPresent() {
        // Checks the mod list first, so no class lookup is attempted when Cities is not loaded.
        if (!ModList.get().isLoaded("b7_cities")) {
            return false;
        }
        try {
            // LinkageError is caught as well, so a class that is present but cannot be linked
            // counts as an absent API.
            DtcRoadNetwork.class.getClassLoader().loadClass("com.ixnovik.cities.roads.RoadCorridorContracts");
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    private static void addServerReloadListeners(AddReloadListenerEvent event) {
        // Both listeners enter their reload state together under the lock. This keeps
        // structureResourceSnapshots from compiling one pre-reload and one post-reload status.
        synchronized (STRUCTURE_RESOURCE_RELOAD_LOCK) {
            PROFILE_RELOAD_LISTENER.beginReload();
            TEMPLATE_RELOAD_LISTENER.beginReload();
        }
        // The same listener instances are added on every reload event, so their snapshots and
        // statuses persist across reloads.
        event.addListener(PROFILE_RELOAD_LISTENER);
        event.addListener(TEMPLATE_RELOAD_LISTENER);
    }

    private static void onServerStopped(ServerStoppedEvent event) {
        // Revokes or clears every per-server runtime component and resets chunk-load diagnostics.
        // A later server start in the same JVM therefore begins without state from the stopped
        // one.
        RoadRuntimePlanBinding.INSTANCE.revoke(event.getServer());
        CurrentRoadPlanRuntimeCoordinator.INSTANCE.revoke(event.getServer());
        CurrentChunkStructureSafetyEvidenceProducer.INSTANCE.revoke(event.getServer());
        CurrentChunkStructureTargetRegistry.INSTANCE.revoke(event.getServer());
        RoadDeferredCurrentChunkQueue.clear(event.getServer());
        RoadCurrentChunkLoadCallback.resetDiagnostics();
    }

    public static Optional<RoadRuntimePlanBinding.Binding> activateCommittedPlan(
            ServerLevel level, RoadRuntimePlanActivation.Request request) {
        // Returns empty without delegating while generation is off, which includes corridor mode.
        if (!generationEnabled) {
            return Optional.empty();
        }
        return RoadRuntimePlanActivation.activate(level, request);
    }

    public static Optional<RoadRuntimePlanBinding.Binding> activateCommittedNativePlan(
            ServerLevel level, RoadRuntimePlanActivation.NativeRequest request) {
        if (!generationEnabled) {
            return Optional.empty();
        }
        return RoadRuntimePlanActivation.activateNative(level, request);
    }

    public static boolean bindCurrentRoadPlanRevisionAssembler(CurrentRoadPlanRevisionAssembler assembler) {
        // Refuses the binding while generation is off, the same way activation returns empty.
        if (!generationEnabled) {
            return false;
        }
        return CurrentRoadPlanRuntimeCoordinator.INSTANCE.bindAssembler(assembler);
    }

    /**
     * Reads the profile snapshot without the reload lock. For a profile and template pair observed
     * together, use structureResourceSnapshots.
     */
    @Deprecated(forRemoval = false)
    public static Optional<VerifiedStructureProfileSnapshot> structureProfiles() {
        return PROFILE_RELOAD_LISTENER.currentSnapshot();
    }

    public static StructureProfileReloadListener.Status structureProfileStatus() {
        return PROFILE_RELOAD_LISTENER.status();
    }

    /**
     * Reads the template snapshot without the reload lock, so it may belong to a different reload
     * than structureProfiles returns.
     */
    @Deprecated(forRemoval = false)
    public static Optional<VerifiedReusableStructureTemplateSnapshot> structureTemplates() {
        return TEMPLATE_RELOAD_LISTENER.currentSnapshot();
    }

    public static ReusableStructureTemplateReloadListener.Status structureTemplateStatus() {
        return TEMPLATE_RELOAD_LISTENER.status();
    }

    /**
     * Compiles the profile and template status pair under the reload lock, so
     * a reload cannot begin between the two observations.
     */
    public static StructureResourceSnapshotPairResult structureResourceSnapshots() {
        synchronized (STRUCTURE_RESOURCE_RELOAD_LOCK) {
            return SNAPSHOT_PAIR_COMPILER.compile(
                    PROFILE_RELOAD_LISTENER.status(),
                    TEMPLATE_RELOAD_LISTENER.status());
        }
    }
}

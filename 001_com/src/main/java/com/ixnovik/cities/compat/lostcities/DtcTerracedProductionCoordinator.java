/*
 * Tracks one server's terraced terrain lifecycle across its whole run with a synchronized phase
 * machine that rejects calls arriving out of order. The expected order is captureInitial, then
 * bindServer, then start. bindFreshSpawn follows only after a fresh start, and
 * resourceReloadStarted and serverStopped can come later. The generation snapshot pinned at bind
 * time stays owned here until the production lifecycle pulls it through a one-shot supplier;
 * whoever holds it must close it. A cleanup failure at stop is kept for the rest of the process
 * and blocks any later server.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.terrain.v2.NativeMinecraftExactTerrainCellClassifier;
import com.ixnovik.cities.city.terrain.v2.NativeMinecraftExactTerrainClassifierLifecycle;
import com.ixnovik.cities.compat.LostCitiesCompatibility;
import com.ixnovik.cities.compat.PotentialStructureConflictProbe;

import de.calsator.world.port211.ServerDataLoad;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ReloadableServerResources;
import net.neoforged.neoforge.event.level.LevelEvent;

final class DtcTerracedProductionCoordinator {

    /**
     * Guards every public method; each method checks it on entry and moves it forward. Only a
     * successful stop returns it to CLOSED.
     */
    private Phase phase = Phase.NEW;
    /**
     * Set only by a failed serverStopped and never cleared, so captureInitial and bindServer
     * refuse every later server in this process.
     */
    private Throwable terminalCleanupFailure;

    /**
     * Identifies the initial capture to the classifier lifecycle; it is consumed by a successful
     * bind, or by discard if no server was ever bound.
     */
    private Object initialAttemptToken;
    private ReloadableServerResources initialResources;
    private NativeMinecraftExactTerrainClassifierLifecycle<MinecraftServer, ReloadableServerResources>
        classifiers;
    private NativeMinecraftExactTerrainClassifierLifecycle.EpochToken classifierEpoch;
    /**
     * Non-null only while this coordinator still owns the pinned snapshot; null after start means
     * the lifecycle took it or it was closed.
     */
    private NativeMinecraftExactTerrainClassifierLifecycle.GenerationSnapshot generationSnapshot;
    private MinecraftServer server;
    private DtcTerracedProductionLifecycle lifecycle;
    /**
     * Becomes true once start has called into the lifecycle, so serverStopped also notifies the
     * lifecycle if that call failed partway.
     */
    private boolean lifecycleEntered;

    synchronized void captureInitial(ServerDataLoad load) {
        var completedLoad = Objects.requireNonNull(load, "completed initial server-data load");
        require(terminalCleanupFailure == null,
            "A failed terraced cleanup forbids another server in this process");
        // A previous server's finished run is cleared here so a second server in the same process
        // can capture again.
        if (phase == Phase.CLOSED) {
            resetClosed();
        }
        // A capture that never reached bindServer is discarded and its classifier lifecycle closed
        // before the new capture replaces it.
        if (phase == Phase.INITIAL_CAPTURED) {
            discardAbandonedInitialCapture();
        }
        require(phase == Phase.NEW,
            "Initial terraced classifier capture arrived with an active server");
        var attemptToken = new Object();
        var resources = Objects.requireNonNull(
            completedLoad.getServerResources(),
            "initial server-data resources"
        );
        var capture =
            NativeMinecraftExactTerrainCellClassifier.captureInitial(completedLoad);
        var lifecycle =
            new NativeMinecraftExactTerrainClassifierLifecycle<MinecraftServer, ReloadableServerResources>();
        // Fields and phase are assigned only after the capture and registration succeed, so a
        // failure here leaves the coordinator in NEW with nothing to clean.
        lifecycle.captureInitialServerDataLoad(attemptToken, resources, capture);
        initialAttemptToken = attemptToken;
        initialResources = resources;
        classifiers = lifecycle;
        phase = Phase.INITIAL_CAPTURED;
    }

    synchronized void bindServer(MinecraftServer server) {
        var boundServer = Objects.requireNonNull(server, "actual terraced server");
        require(terminalCleanupFailure == null,
            "A failed terraced cleanup forbids another server in this process");
        require(
            phase == Phase.INITIAL_CAPTURED
                && classifiers != null
                && initialAttemptToken != null
                && initialResources != null,
            "ServerAboutToStart has no exact initial classifier capture"
        );
        require(
            boundServer.isSameThread() && !boundServer.isStopped(),
            "Terraced classifier binding requires the live server thread"
        );
        // Reference comparison: the running server must use the very resource managers that were
        // captured, not an equal copy.
        require(
            boundServer.getServerResources().managers() == initialResources,
            "ServerAboutToStart resources differ from the initial classifier capture"
        );
        // Recorded before the try so that, if binding fails, serverStopped still sees a bound
        // server and calls classifiers.serverStopped instead of discarding the capture.
        this.server = boundServer;
        try {
            classifierEpoch = classifiers.bindServerAboutToStart(
                boundServer,
                initialAttemptToken,
                initialResources
            );
            generationSnapshot = classifiers.pinForGeneration(
                boundServer,
                initialResources,
                classifierEpoch
            );
            lifecycle = new DtcTerracedProductionLifecycle();
            // The token is spent by the bind, so serverStopped has nothing to discard for a bound
            // server.
            initialAttemptToken = null;
            phase = Phase.SERVER_BOUND;
        } catch (RuntimeException | Error e) {
            phase = Phase.FAILED;
            throw e;
        }
    }

    synchronized
    LostCitiesCompatibility.TerracedStartDisposition start(
        MinecraftServer server,
        CapitalSettlementLayout layout,
        PotentialStructureConflictProbe probe
    ) {
        requireExactServer(server);
        require(
            phase == Phase.SERVER_BOUND
                && lifecycle != null
                && generationSnapshot != null,
            "Terraced production start was duplicated or out of order"
        );
        // Set before the call so a throw from overworldLoaded still leads serverStopped to tell
        // the lifecycle to stop.
        lifecycleEntered = true;
        try {
            // The lifecycle decides ownership by whether it calls the supplier; each branch below
            // checks whether the snapshot field is still set to confirm that choice.
            var disposition = lifecycle.overworldLoaded(
                server,
                Objects.requireNonNull(layout, "persisted capital settlement layout"),
                Objects.requireNonNull(probe, "active structure conflict probe"),
                this::transferGenerationSnapshot
            );
            // Legacy and flat-primary starts must leave the supplier unused; the coordinator still
            // owns the snapshot and closes it itself.
            if (disposition == DtcTerracedProductionLifecycle.StartDisposition.LEGACY_EXISTING_WORLD) {
                require(
                    generationSnapshot != null,
                    "Legacy world evaluated the fresh classifier supplier"
                );
                generationSnapshot.close();
                generationSnapshot = null;
                phase = Phase.LEGACY;
                return LostCitiesCompatibility.TerracedStartDisposition.LEGACY_EXISTING_WORLD;
            }
            if (disposition == DtcTerracedProductionLifecycle.StartDisposition.FRESH_WORLD_FLAT_PRIMARY) {
                require(
                    generationSnapshot != null
                        && lifecycle.phase()
                        == DtcTerracedProductionLifecycle.Phase.FLAT_PRIMARY,
                    "Flat primary evaluated the terraced classifier supplier or lost its mode"
                );
                generationSnapshot.close();
                generationSnapshot = null;
                phase = Phase.LEGACY;
                return LostCitiesCompatibility.TerracedStartDisposition.FRESH_WORLD_FLAT_PRIMARY;
            }
            // Flat fallback must have taken the snapshot and then fallen back, so the field is
            // already null and there is nothing to close here.
            if (disposition == DtcTerracedProductionLifecycle.StartDisposition.FRESH_WORLD_FLAT_FALLBACK) {
                require(
                    generationSnapshot == null
                        && lifecycle.phase()
                        == DtcTerracedProductionLifecycle.Phase.FLAT_FALLBACK,
                    "Flat fallback did not revoke its exact terraced owner"
                );
                phase = Phase.LEGACY;
                return LostCitiesCompatibility.TerracedStartDisposition.FRESH_WORLD_FLAT_FALLBACK;
            }
            // A reopened world takes the snapshot and must already be usable, which requireReady
            // checks before the phase becomes READY.
            if (disposition == DtcTerracedProductionLifecycle.StartDisposition.REOPENED_TERRACED_READY) {
                require(
                    generationSnapshot == null,
                    "Reopened terraced world did not transfer its exact classifier snapshot"
                );
                lifecycle.requireReady(server);
                phase = Phase.READY;
                return LostCitiesCompatibility.TerracedStartDisposition.REOPENED_TERRACED_READY;
            }
            // Every other disposition must be a fresh start that took the snapshot; anything else
            // fails here and goes through the catch below.
            require(
                disposition == DtcTerracedProductionLifecycle.StartDisposition.FRESH_WORLD_PREPARING
                    && generationSnapshot == null,
                "Fresh world did not transfer its exact classifier snapshot"
            );
            phase = Phase.FRESH;
            return LostCitiesCompatibility.TerracedStartDisposition.FRESH_WORLD_PREPARING;
        } catch (RuntimeException | Error e) {
            // Failures from the require checks above are caught too. The snapshot is closed only
            // if the lifecycle never took it, and a close failure is attached as suppressed.
            var cleaned = closeUntransferredSnapshot(e);
            phase = Phase.FAILED;
            rethrow(cleaned);
            // rethrow never returns; this line only lets the method end without a return value.
            throw new AssertionError("unreachable");
        }
    }

    synchronized
    Optional<LostCitiesCompatibility.TerracedSpawnReceipt> bindFreshSpawn(
        MinecraftServer server,
        LevelEvent.CreateSpawnPosition position,
        int awaitTicks
    ) {
        requireExactServer(server);
        require(
            phase == Phase.FRESH,
            "Terraced fresh spawn was requested outside a fresh production start"
        );
        try {
            // An empty result means no terraced spawn is coming, which is accepted only when the
            // lifecycle has switched to its flat fallback.
            var optionalPendingSpawn = lifecycle.awaitFreshSpawn(server, awaitTicks);
            if (optionalPendingSpawn.isEmpty()) {
                require(
                    lifecycle.phase()
                        == DtcTerracedProductionLifecycle.Phase.FLAT_FALLBACK,
                    "Missing terraced spawn without an explicit safe flat fallback"
                );
                phase = Phase.LEGACY;
                return Optional.empty();
            }
            // orElseThrow cannot throw here because the empty case returned above.
            var ready = lifecycle.bindFreshSpawn(
                server,
                optionalPendingSpawn.orElseThrow(),
                Objects.requireNonNull(position, "actual fresh-world spawn event")
            );
            phase = Phase.READY;
            // Copies the ready spawn's values into the receipt and reduces its timings to the
            // single total in nanoseconds.
            return Optional.of(
                new LostCitiesCompatibility.TerracedSpawnReceipt(
                    ready.capitalId(),
                    ready.spawnX(),
                    ready.spawnY(),
                    ready.spawnZ(),
                    ready.spawnYaw(),
                    ready.spawnLandingPlane(),
                    ready.publicExitGeometryRootSha256(),
                    ready.landingGeometryRootSha256(),
                    ready.respawnRadiusBlocks(),
                    ready.timings().totalNanos()
                )
            );
        } catch (RuntimeException | Error e) {
            // No snapshot cleanup is needed, because a fresh start already required the snapshot
            // to have been transferred.
            phase = Phase.FAILED;
            throw e;
        }
    }

    synchronized void resourceReloadStarted(
        MinecraftServer server,
        Object reloadAttemptToken
    ) {
        requireExactServer(server);
        var attempt = Objects.requireNonNull(reloadAttemptToken, "live reload attempt token");
        // A legacy run has no terraced lifecycle to stop. A reload already being stopped is
        // ignored, so repeated reload starts do nothing.
        if (phase == Phase.LEGACY || phase == Phase.RELOAD_STOPPING) {
            return;
        }
        require(
            phase == Phase.FRESH || phase == Phase.READY || phase == Phase.FAILED,
            "Terraced live reload arrived outside a decided production lifecycle"
        );
        // Both steps always run even if the first throws; the first failure is rethrown with the
        // second suppressed on it.
        Throwable failure = null;
        try {
            lifecycle.resourceReloadStarted(server);
        } catch (RuntimeException | Error e) {
            failure = e;
        }
        try {
            classifiers.beginLiveReload(
                server,
                server.getServerResources().managers(),
                attempt
            );
        } catch (RuntimeException | Error e) {
            failure = appendFailure(failure, e);
        }
        // The phase moves on even when a step failed, so a failed reload still counts as started
        // and later reload calls return early.
        phase = Phase.RELOAD_STOPPING;
        if (failure != null) {
            rethrow(failure);
        }
    }

    synchronized void serverStopped(MinecraftServer server) {
        var stopped = Objects.requireNonNull(server, "stopped Minecraft server");
        // STOP_FAILED is not skipped here, so a repeated stop after a failed cleanup runs the
        // cleanup steps again.
        if (phase == Phase.NEW || phase == Phase.CLOSED) {
            return;
        }
        // server is null when the stop comes after captureInitial but before any bind, so there is
        // no server to match.
        if (this.server != null) {
            require(
                this.server == stopped,
                "Terraced stop belongs to another server"
            );
        }
        Throwable failure = null;
        if (lifecycleEntered && lifecycle != null) {
            try {
                lifecycle.serverStopped(stopped);
            } catch (RuntimeException | Error e) {
                failure = e;
            }
        }
        // Still set when the stop comes between bindServer and start, or after a start that failed
        // before closing it.
        if (generationSnapshot != null) {
            try {
                generationSnapshot.close();
                generationSnapshot = null;
            } catch (RuntimeException | Error e) {
                failure = appendFailure(failure, e);
            }
        }
        if (classifiers != null) {
            try {
                // An unbound capture is discarded by its token and the whole classifier lifecycle
                // closed; a bound one is told the server stopped instead.
                if (this.server == null) {
                    if (initialAttemptToken != null) {
                        classifiers.discardInitialServerDataLoad(initialAttemptToken);
                    }
                    classifiers.close();
                } else {
                    classifiers.serverStopped(stopped);
                }
            } catch (RuntimeException | Error e) {
                failure = appendFailure(failure, e);
            }
        }
        // Only a stop where every step succeeded clears the fields and reaches CLOSED; otherwise
        // the state is kept and the failure recorded.
        if (failure == null) {
            clearAfterStop();
            phase = Phase.CLOSED;
            return;
        }
        terminalCleanupFailure = failure;
        phase = Phase.STOP_FAILED;
        rethrow(failure);
    }

    /**
     * Hands the snapshot out at most once and gives up ownership; a second call throws, which
     * start then treats as a failed start.
     */
    private
    NativeMinecraftExactTerrainClassifierLifecycle.GenerationSnapshot
    transferGenerationSnapshot() {
        require(
            generationSnapshot != null,
            "Terraced classifier snapshot was already transferred"
        );
        var transferred = generationSnapshot;
        generationSnapshot = null;
        return transferred;
    }

    /**
     * Runs while phase is INITIAL_CAPTURED, where initialAttemptToken and classifiers are both
     * set. The phase is reset so captureInitial can continue.
     */
    private void discardAbandonedInitialCapture() {
        classifiers.discardInitialServerDataLoad(initialAttemptToken);
        classifiers.close();
        clearAfterStop();
        phase = Phase.NEW;
    }

    private Throwable closeUntransferredSnapshot(Throwable failure) {
        var primary = Objects.requireNonNull(failure, "terraced start failure");
        if (generationSnapshot != null) {
            try {
                generationSnapshot.close();
                generationSnapshot = null;
            } catch (RuntimeException | Error e) {
                primary = appendFailure(primary, e);
            }
        }
        return primary;
    }

    /**
     * Also requires the caller to be on that server's own thread, just as bindServer did.
     */
    private void requireExactServer(MinecraftServer actual) {
        require(
            server != null
                && server == Objects.requireNonNull(actual, "actual terraced server")
                && server.isSameThread(),
            "Terraced coordinator belongs to another server or thread"
        );
    }

    private void resetClosed() {
        clearAfterStop();
        phase = Phase.NEW;
    }

    /**
     * Leaves phase and terminalCleanupFailure alone; each caller sets the phase itself.
     */
    private void clearAfterStop() {
        initialAttemptToken = null;
        initialResources = null;
        classifiers = null;
        classifierEpoch = null;
        generationSnapshot = null;
        server = null;
        lifecycle = null;
        lifecycleEntered = false;
    }

    /**
     * Merges failures with the first one kept as primary: given A then B, A is returned with B
     * suppressed; given null then B, B is returned.
     */
    private static Throwable appendFailure(Throwable primary, Throwable secondary) {
        if (primary == null) {
            return secondary;
        }
        // Throwable.addSuppressed rejects the throwable itself, so the same failure reported twice
        // is not added to itself.
        if (primary != secondary) {
            primary.addSuppressed(secondary);
        }
        return primary;
    }

    /**
     * Unchecked throwables are rethrown as they are, and any other kind is wrapped in an
     * IllegalStateException.
     */
    private static void rethrow(Throwable failure) {
        if (failure instanceof RuntimeException runtimeException) {
            throw runtimeException;
        }
        if (failure instanceof Error error) {
            throw error;
        }
        throw new IllegalStateException("Terraced coordinator failed", failure);
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * The normal path is NEW, INITIAL_CAPTURED, SERVER_BOUND, then LEGACY, FRESH or READY (FRESH
     * later reaching READY or LEGACY), then CLOSED after stop. FAILED, RELOAD_STOPPING and
     * STOP_FAILED are the side states.
     */
    private enum Phase {
        NEW,
        INITIAL_CAPTURED,
        SERVER_BOUND,
        LEGACY,
        FRESH,
        READY,
        FAILED,
        RELOAD_STOPPING,
        STOP_FAILED,
        CLOSED
    }
}

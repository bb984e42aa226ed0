/*
 * Ties each server session's data-load lifecycle to the load-generation coordinator. install
 * registers three listeners once: adding reload listeners opens a session and attaches the
 * coordinator's reload listener, tag updates are forwarded while a session is active, and server
 * stop closes the session. The initial modifier tail must run exactly once, on the server thread.
 * It binds the server and either promotes a receipt checked as generation 1, skips promotion with
 * a warning when the analysis epoch store reports a legacy epoch as unavailable, or throws. Later
 * reload-apply tails are ignored until that has happened. After that they are promoted only when
 * they match the bound server's active resources. Every outcome is logged as a one-line key=value
 * marker.
 */
package de.quavero.settlements.runtime.worldgen.v9.facts;

import com.mojang.logging.LogUtils;

import de.calsator.world.port211.ServerDataLoad;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpochStore;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpochStore.LegacyEpochUnavailable;
import de.quavero.settlements.runtime.worldgen.v9.facts.V9RuntimeLoadGenerationCoordinator.CommitPhase;
import de.quavero.settlements.runtime.worldgen.v9.facts.V9RuntimeLoadGenerationCoordinator.CommitRejection;
import de.quavero.settlements.runtime.worldgen.v9.facts.V9RuntimeLoadGenerationCoordinator.CommitResult;
import de.quavero.settlements.runtime.worldgen.v9.facts.V9RuntimeLoadGenerationCoordinator.CommitStatus;
import de.quavero.settlements.runtime.worldgen.v9.facts.V9RuntimeLoadGenerationCoordinator.InitialPromotionObservation;
import de.quavero.settlements.runtime.worldgen.v9.facts.V9RuntimeLoadGenerationCoordinator.LoadGenerationReceipt;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ReloadableServerResources;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.slf4j.Logger;

public final class V9RuntimeLoadGenerationLifecycle {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final V9RuntimeLoadGenerationLifecycle INSTANCE =
            new V9RuntimeLoadGenerationLifecycle();

    private final V9RuntimeLoadGenerationCoordinator coordinator;
    /**
     * Set by the first AddReloadListenerEvent of a session and cleared by ServerStoppedEvent. Tag
     * and tail callbacks check it first.
     */
    private final AtomicBoolean sessionActive = new AtomicBoolean();
    /**
     * Gates subsequent reload tails. It is flipped exactly once per session by the initial
     * modifier tail.
     */
    private final AtomicBoolean initialModifierTailReached = new AtomicBoolean();
    /**
     * The server bound by the initial modifier tail. Reload tails are validated against its active
     * resources.
     */
    private final AtomicReference<MinecraftServer> currentServer = new AtomicReference<>();
    private static boolean installed;

    private V9RuntimeLoadGenerationLifecycle() {
        this.coordinator = V9RuntimeLoadGenerationCoordinator.get();
    }

    /**
     * Idempotent: the synchronized flag check keeps the listeners from being registered twice.
     */
    public static synchronized void install() {
        if (installed) {
            return;
        }
        NeoForge.EVENT_BUS.addListener(INSTANCE::addReloadListeners);
        // ServerDataLoad is installed before the tags listener that calls ServerDataLoad.of is
        // registered.
        ServerDataLoad.install();
        NeoForge.EVENT_BUS.addListener((final TagsUpdatedEvent event) -> {
            final ServerDataLoad dataLoad = ServerDataLoad.of(event);
            // Tag events that ServerDataLoad.of maps to null are ignored.
            if (dataLoad != null) {
                INSTANCE.observeSuccessfulTags(dataLoad);
            }
        });
        NeoForge.EVENT_BUS.addListener(INSTANCE::endServerSession);
        installed = true;
    }

    static void onReloadApplyTail(final ReloadableServerResources resources) {
        INSTANCE.finishReloadApplyTail(resources);
    }

    static void onInitialModifierTail(final MinecraftServer server) {
        INSTANCE.finishInitialModifierTail(server);
    }

    private void addReloadListeners(final AddReloadListenerEvent event) {
        // Only the first event of a session opens it. Later reloads in the same session only add
        // the listener below. If opening fails, both sides are ended in reverse order and the flag
        // is reset, so the next event retries from scratch.
        if (this.sessionActive.compareAndSet(false, true)) {
            try {
                this.coordinator.beginServerSession();
                V10PilotRegionAuthority.beginServerSession();
                this.initialModifierTailReached.set(false);
                this.currentServer.set(null);
            } catch (final RuntimeException exception) {
                V10PilotRegionAuthority.endServerSession();
                this.coordinator.endServerSession();
                this.sessionActive.set(false);
                throw exception;
            }
        }
        // Added on every event, so each reload, not just the first, gets a fresh coordinator
        // listener bound to its server resources.
        event.addListener(this.coordinator.createReloadListener(event.getServerResources()));
    }

    private void observeSuccessfulTags(final ServerDataLoad dataLoad) {
        if (this.sessionActive.get()) {
            this.coordinator.observeTagsApplied(dataLoad);
        }
    }

    private void finishReloadApplyTail(final ReloadableServerResources resources) {
        // Without a session or resources, any pending successful tail is invalidated instead of
        // being left for a later commit.
        if (!this.sessionActive.get() || resources == null) {
            this.coordinator.invalidateSuccessfulTail();
            return;
        }
        if (!this.initialModifierTailReached.get()) {
            // Reload tails are ignored until the initial modifier tail has run.
            return;
        }
        final MinecraftServer server = this.currentServer.get();
        final MinecraftServer.ReloadableResources activeResources =
                server == null ? null : server.getServerResources();
        // A reload tail counts only when it runs on the bound server's thread and the resources
        // passed in are the same object as that server's active managers. Otherwise the pending
        // tail is invalidated.
        if (server == null
                || !server.isSameThread()
                || activeResources == null
                || activeResources.managers() != resources) {
            this.coordinator.invalidateSuccessfulTail();
            return;
        }
        V10PilotRegionAuthority.rejectUnexpectedReloadTail(server, resources);
        // When the store reports the legacy epoch as unavailable for this resource manager,
        // promotion is skipped: the tail is invalidated and a bypass marker is logged.
        final Optional<LegacyEpochUnavailable> analysisOnly = DtcAnalysisEpochStore.get()
                .consumeLegacyEpochUnavailable(activeResources.resourceManager());
        if (analysisOnly.isPresent()) {
            this.coordinator.invalidateSuccessfulTail();
            LOGGER.warn(subsequentAnalysisOnlyBypassMarker(analysisOnly.get()));
            return;
        }
        this.coordinator.finishObservedSubsequentReload(
                resources,
                activeResources.resourceManager()
        );
    }

    private void finishInitialModifierTail(final MinecraftServer server) {
        // Each precondition failure below invalidates the pending tail, logs a PRECONDITION marker
        // and throws before level creation.
        if (!this.sessionActive.get()) {
            this.coordinator.invalidateSuccessfulTail();
            throw initialPreconditionFailure(
                    CommitRejection.NO_ACTIVE_SESSION,
                    "the initial modifier tail has no active server session",
                    this.coordinator.inspectInitialPromotion(null, null)
            );
        }
        if (server == null || !server.isSameThread()) {
            this.coordinator.invalidateSuccessfulTail();
            throw initialPreconditionFailure(
                    CommitRejection.MALFORMED_EVENT,
                    "the initial modifier tail requires the concrete server thread",
                    this.coordinator.inspectInitialPromotion(null, null)
            );
        }
        final MinecraftServer.ReloadableResources activeResources =
                server.getServerResources();
        // The observation is taken before the server is bound, so later failure markers can report
        // what the coordinator saw.
        final InitialPromotionObservation observation =
                this.coordinator.inspectInitialPromotion(
                        activeResources == null ? null : activeResources.managers(),
                        activeResources == null ? null : activeResources.resourceManager()
                );
        // Binds the server only if none is bound yet. A different server that is already bound is
        // treated as malformed, while the same server passes this check.
        final MinecraftServer previousServer = this.currentServer.compareAndExchange(null, server);
        if (activeResources == null
                || activeResources.managers() == null
                || activeResources.resourceManager() == null
                || previousServer != null && previousServer != server) {
            this.coordinator.invalidateSuccessfulTail();
            throw initialPreconditionFailure(
                    CommitRejection.MALFORMED_EVENT,
                    "the initial modifier tail does not expose one exact server/resources identity",
                    observation
            );
        }
        // A second call throws ALREADY_COMMITTED without invalidating the tail, so the first
        // call's outcome stands.
        if (!this.initialModifierTailReached.compareAndSet(false, true)) {
            throw initialPreconditionFailure(
                    CommitRejection.ALREADY_COMMITTED,
                    "the initial modifier tail was invoked more than once",
                    observation
            );
        }
        final Optional<LegacyEpochUnavailable> analysisOnly = DtcAnalysisEpochStore.get()
                .consumeLegacyEpochUnavailable(activeResources.resourceManager());
        if (analysisOnly.isPresent()) {
            this.coordinator.invalidateSuccessfulTail();
            LOGGER.warn(initialAnalysisOnlyBypassMarker(analysisOnly.get(), observation));
            return;
        }
        final CommitResult result = this.coordinator.finishObservedReload(
                activeResources.managers(),
                activeResources.resourceManager()
        );
        // Only a COMMITTED result is checked against the observation. Any invariant failure is
        // logged as a MALFORMED_COMMITTED_RECEIPT marker and rethrown with the marker as its
        // message.
        if (result.status() == CommitStatus.COMMITTED) {
            try {
                validateCommittedInitialReceipt(result, observation);
            } catch (final RuntimeException exception) {
                final String marker = initialReceiptInvariantMarker(
                        result,
                        observation,
                        exception.getMessage()
                );
                LOGGER.error(marker);
                throw new IllegalStateException(
                        "V9 initial G1 receipt invariant failed before level creation: " + marker,
                        exception
                );
            }
        }
        final String marker = initialPromotionMarker(result, observation);
        // Any status other than COMMITTED aborts before level creation. On success the initial
        // worlds are handed to V10PilotRegionAuthority.
        if (result.status() != CommitStatus.COMMITTED) {
            LOGGER.error(marker);
            throw initialPromotionFailure(result, observation);
        }
        LOGGER.info(marker);
        V10PilotRegionAuthority.captureInitialWorlds(server);
    }

    private static void validateCommittedInitialReceipt(
            final CommitResult result,
            final InitialPromotionObservation observation
    ) {
        final LoadGenerationReceipt receipt = result.receipt().orElseThrow(
                () -> new IllegalStateException("committed initial load promotion has no generation receipt")
        );
        // The receipt must be generation 1 and carry the same session and reload-attempt ordinals
        // as the observation. The result's capture port must be the very same object as the
        // receipt's; an absent port only matches a null one.
        if (receipt.loadGeneration() != 1L
                || receipt.sessionOrdinal() != observation.sessionOrdinal()
                || receipt.reloadAttemptOrdinal() != observation.reloadAttemptOrdinal()
                || result.registryCapturePort().orElse(null) != receipt.registryCapturePort()) {
            throw new IllegalStateException(
                    "committed initial load promotion receipt is not exactly bound to G1"
            );
        }
    }

    private static IllegalStateException initialPromotionFailure(
            final CommitResult result,
            final InitialPromotionObservation observation
    ) {
        return new IllegalStateException(
                "V9 initial load promotion failed before level creation: "
                        + initialPromotionMarker(result, observation)
        );
    }

    private static IllegalStateException initialPreconditionFailure(
            final CommitRejection rejection,
            final String detail,
            final InitialPromotionObservation observation
    ) {
        final String marker = initialPreconditionMarker(rejection, detail, observation);
        LOGGER.error(marker);
        return new IllegalStateException("V9 initial load promotion failed before level creation: " + marker);
    }

    /**
     * Precondition markers report every later phase as NOT_REACHED and no generation, since the
     * coordinator was never asked to commit.
     */
    static String initialPreconditionMarker(
            final CommitRejection rejection,
            final String detail,
            final InitialPromotionObservation observation
    ) {
        return "V9_INITIAL_LOAD_PROMOTION_RESULT status=REJECTED phase=PRECONDITION unknownReason=NONE"
                + " rejection=" + rejection
                + " detail=" + sanitize(detail)
                + initialObservationFields(observation)
                + " registrySnapshot=NOT_REACHED packLock=NOT_REACHED dtcEpoch=NOT_REACHED"
                + " coordinatorCas=NOT_REACHED loadGeneration=NONE generationRoot=NONE";
    }

    /**
     * A null exception message becomes "unknown receipt invariant". All phases read READY because
     * the commit itself succeeded.
     */
    private static String initialReceiptInvariantMarker(
            final CommitResult result,
            final InitialPromotionObservation observation,
            final String detail
    ) {
        final LoadGenerationReceipt receipt = result.receipt().orElse(null);
        return "V9_INITIAL_LOAD_PROMOTION_RESULT status=REJECTED"
                + " phase=" + CommitPhase.COMMITTED_RECEIPT_VALIDATION
                + " unknownReason=NONE rejection=" + CommitRejection.MALFORMED_COMMITTED_RECEIPT
                + " detail=" + sanitize(detail == null ? "unknown receipt invariant" : detail)
                + initialObservationFields(observation)
                + " registrySnapshot=READY packLock=READY dtcEpoch=READY coordinatorCas=READY"
                + " loadGeneration=" + (receipt == null ? "NONE" : receipt.loadGeneration())
                + " generationRoot=" + (receipt == null ? "NONE" : receipt.generationRoot());
    }

    /**
     * dtcEpoch and coordinatorCas are derived from the same phase, so they always print the same
     * outcome.
     */
    static String initialPromotionMarker(
            final CommitResult result,
            final InitialPromotionObservation observation
    ) {
        final LoadGenerationReceipt receipt = result.receipt().orElse(null);
        return "V9_INITIAL_LOAD_PROMOTION_RESULT"
                + " status=" + result.status()
                + " phase=" + result.phase()
                + " unknownReason=" + result.unknownReason().map(Enum::name).orElse("NONE")
                + " rejection=" + result.rejection().map(Enum::name).orElse("NONE")
                + " detail=" + sanitize(result.detail())
                + initialObservationFields(observation)
                + " registrySnapshot=" + phaseOutcome(
                        CommitPhase.REGISTRY_SNAPSHOT_PROMOTION,
                        result
                )
                + " packLock=" + phaseOutcome(CommitPhase.PACK_LOCK_PROMOTION, result)
                + " dtcEpoch=" + phaseOutcome(
                        CommitPhase.ATOMIC_EPOCH_AND_GENERATION_COMMIT,
                        result
                )
                + " coordinatorCas=" + phaseOutcome(
                        CommitPhase.ATOMIC_EPOCH_AND_GENERATION_COMMIT,
                        result
                )
                + " loadGeneration=" + (receipt == null ? "NONE" : receipt.loadGeneration())
                + " generationRoot=" + (receipt == null ? "NONE" : receipt.generationRoot());
    }

    static String initialAnalysisOnlyBypassMarker(
            final LegacyEpochUnavailable unavailable,
            final InitialPromotionObservation observation
    ) {
        return "V9_INITIAL_LOAD_PROMOTION_RESULT status=BYPASSED_ANALYSIS_ONLY"
                + " phase=CATALOG_EPOCH unknownReason=NONE rejection=NONE"
                + " detail=legacy_epoch_unavailable_for_analysis_only_runtime_assets"
                + initialObservationFields(observation)
                + " runtimeAssetGeneration=" + unavailable.runtimeAssetGeneration()
                + " readinessBlockers=" + unavailable.blockingReasonCount()
                + " registrySnapshot=NOT_REACHED packLock=NOT_REACHED dtcEpoch=NOT_ISSUED"
                + " coordinatorCas=NOT_REACHED loadGeneration=NONE generationRoot=NONE";
    }

    static String subsequentAnalysisOnlyBypassMarker(
            final LegacyEpochUnavailable unavailable
    ) {
        return "V9_SUBSEQUENT_RELOAD_PROMOTION_RESULT status=BYPASSED_ANALYSIS_ONLY"
                + " phase=CATALOG_EPOCH unknownReason=NONE rejection=NONE"
                + " detail=legacy_epoch_unavailable_for_analysis_only_runtime_assets"
                + " runtimeAssetGeneration=" + unavailable.runtimeAssetGeneration()
                + " readinessBlockers=" + unavailable.blockingReasonCount()
                + " registrySnapshot=NOT_REACHED packLock=NOT_REACHED dtcEpoch=NOT_ISSUED"
                + " coordinatorCas=NOT_REACHED loadGeneration=NONE generationRoot=NONE";
    }

    private static String initialObservationFields(final InitialPromotionObservation observation) {
        return " session=" + observation.sessionOrdinal()
                + " reloadAttempt=" + observation.reloadAttemptOrdinal()
                + " retainedListener=" + observation.retainedListenerIdentity()
                + " reloadableResources=" + observation.reloadableResourcesIdentity()
                + " resourceManager=" + observation.resourceManagerIdentity()
                + " managers=" + observation.managersIdentity()
                + " tagsObserved=" + observation.tagsObserved()
                + " frozenRegistries=" + observation.frozenRegistriesIdentity()
                + " appliedStage=" + observation.appliedStageStatus()
                + " stagedCatalogEpoch=" + observation.stagedCatalogEpochPresent();
    }

    /**
     * COMMITTED marks every phase READY. Otherwise, a phase before the failing one is READY, the
     * failing phase shows the status name and later phases are NOT_REACHED. For example, a
     * REJECTED result whose phase is PACK_LOCK_PROMOTION prints packLock=REJECTED.
     */
    private static String phaseOutcome(
            final CommitPhase phase,
            final CommitResult result
    ) {
        if (result.status() == CommitStatus.COMMITTED
                || result.phase().ordinal() > phase.ordinal()) {
            return "READY";
        }
        if (result.phase() != phase) {
            return "NOT_REACHED";
        }
        return result.status().name();
    }

    /**
     * Replaces carriage returns and line feeds with spaces, so each marker stays on a single log
     * line.
     */
    private static String sanitize(final String value) {
        return value.replace('\r', ' ').replace('\n', ' ');
    }

    private void endServerSession(final ServerStoppedEvent event) {
        // Only an active session is torn down, which makes repeated stop events harmless. Teardown
        // ends the authority before the coordinator, the reverse of the order in which they were
        // begun.
        if (this.sessionActive.compareAndSet(true, false)) {
            this.currentServer.set(null);
            this.initialModifierTailReached.set(false);
            V10PilotRegionAuthority.endServerSession();
            this.coordinator.endServerSession();
        }
    }
}

package de.quavero.settlements.runtime.reload;

import java.util.Objects;
import java.util.Optional;
import java.util.function.BooleanSupplier;

/**
 * Holds the catalog epoch of the running server. A reload stages a candidate bound to its
 * resource manager; the loader promotes it atomically with its own generation commit, or
 * discards it. A reload whose assets are not ready leaves a marker instead of a candidate.
 */
public final class DtcAnalysisEpochStore {
    private static final DtcAnalysisEpochStore INSTANCE = new DtcAnalysisEpochStore();

    private DtcReloadCatalogState state = DtcReloadCatalogState.EMPTY;
    private StagedEpoch staged;
    private LegacyEpochUnavailable unavailable;

    private DtcAnalysisEpochStore() {
    }

    public static DtcAnalysisEpochStore get() {
        return INSTANCE;
    }

    public synchronized DtcReloadCatalogState state() {
        return state;
    }

    public synchronized void beginServerSession() {
        clear();
    }

    public synchronized void endServerSession() {
        clear();
    }

    private void clear() {
        state = DtcReloadCatalogState.EMPTY;
        staged = null;
        unavailable = null;
    }

    public synchronized void markLegacyEpochUnavailable(Object resourceManager, long runtimeAssetGeneration,
                                                        int blockingReasonCount) {
        staged = null;
        unavailable = new LegacyEpochUnavailable(Objects.requireNonNull(resourceManager, "resource manager"),
                runtimeAssetGeneration, blockingReasonCount);
    }

    /** Returns and forgets the marker left by the reload of this resource manager, if any. */
    public synchronized Optional<LegacyEpochUnavailable> consumeLegacyEpochUnavailable(Object resourceManager) {
        if (unavailable == null || unavailable.resourceManager() != resourceManager) {
            return Optional.empty();
        }
        LegacyEpochUnavailable result = unavailable;
        unavailable = null;
        return Optional.of(result);
    }

    /**
     * Stages the candidate for the reload of this resource manager and binds it to the server
     * resources that own that reload. {@code expectedPrevious}, when given, must be the epoch
     * staged so far.
     */
    public synchronized StagedEpoch stageForPromotionAndBindInitialRuntimeOwner(
            Object resourceManager, Object runtimeOwner, DtcReloadCandidate candidate, StagedEpoch expectedPrevious) {
        Objects.requireNonNull(resourceManager, "resource manager");
        Objects.requireNonNull(runtimeOwner, "runtime owner");
        if (expectedPrevious != null && expectedPrevious != staged) {
            throw new IllegalStateException("staged DTC catalog epoch changed concurrently");
        }
        unavailable = null;
        staged = new StagedEpoch(DtcAnalysisEpoch.of(Objects.requireNonNull(candidate, "reload candidate")),
                resourceManager, runtimeOwner);
        return staged;
    }

    public synchronized Optional<StagedEpoch> stagedForPromotion(Object resourceManager) {
        return staged != null && staged.resourceManager() == resourceManager ? Optional.of(staged) : Optional.empty();
    }

    public synchronized Optional<StagedEpoch> stagedForInitialRuntimeOwner(Object runtimeOwner, Object resourceManager) {
        return staged != null && staged.runtimeOwner() == runtimeOwner && staged.resourceManager() == resourceManager
                ? Optional.of(staged) : Optional.empty();
    }

    /**
     * Makes the staged epoch live if, and only if, {@code commit} succeeds; both happen under this
     * store's lock. A staged epoch that is no longer the current one is refused.
     */
    public synchronized boolean commitPromotedAtomically(StagedEpoch epoch, BooleanSupplier commit) {
        if (epoch == null || epoch != staged) {
            throw new IllegalStateException("staged DTC catalog epoch is stale");
        }
        if (!commit.getAsBoolean()) {
            return false;
        }
        state = new DtcReloadCatalogState(epoch.epoch());
        staged = null;
        return true;
    }

    public synchronized void discardStaged(StagedEpoch epoch) {
        if (epoch != null && epoch == staged) {
            staged = null;
        }
    }

    /** A staged epoch with the reload that produced it. */
    public record StagedEpoch(DtcAnalysisEpoch epoch, Object resourceManager, Object runtimeOwner) {
        public String epochHash() {
            return epoch.epochHash();
        }

        public String catalogHash() {
            return epoch.catalogHash();
        }

        public String sourceCatalogHash() {
            return epoch.sourceCatalogHash();
        }

        public java.util.Map<DtcCatalogFamily, String> familyFingerprints() {
            return epoch.familyFingerprints();
        }
    }

    /** Left by a reload whose runtime assets were not ready, so no epoch could be staged. */
    public record LegacyEpochUnavailable(Object resourceManager, long runtimeAssetGeneration,
                                         int blockingReasonCount) {
    }
}

package de.quavero.settlements.runtime.loot;

import de.quavero.settlements.runtime.reload.DtcAnalysisEpoch;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpochStore;

import java.util.Objects;

/** The validated loot data: an analysis snapshot per load; the live snapshot comes from the analysis epoch. */
public final class LootDataCatalog {
    private static final LootDataSnapshot BOOTSTRAP = LootDataSnapshot.empty();
    private static final LootDataCatalog INSTANCE = new LootDataCatalog();

    private volatile LootDataSnapshot analysis = BOOTSTRAP;

    private LootDataCatalog() {}

    public static LootDataCatalog get() {
        return INSTANCE;
    }

    public LootDataSnapshot analysisSnapshot() {
        return analysis;
    }

    /** The live epoch's loot data; the empty bootstrap snapshot until an epoch is live. */
    public LootDataSnapshot snapshot() {
        DtcAnalysisEpoch epoch = DtcAnalysisEpochStore.get().state().liveCandidate();
        return epoch == null ? BOOTSTRAP : epoch.bundle().lootData();
    }

    /** Validates and publishes; a rejected load keeps the previous snapshot. */
    public synchronized LootDataSnapshot replace(LootDataParser.Documents documents, LootDataValidator.RegistryView view) {
        Objects.requireNonNull(view, "registry view");
        analysis = LootDataValidator.validate(documents, view, analysis.generation() + 1L);
        return analysis;
    }
}

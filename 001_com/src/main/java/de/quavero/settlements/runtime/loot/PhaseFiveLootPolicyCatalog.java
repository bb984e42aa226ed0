/*
 * Holds the field-loot policy for each loot block in a single process-wide instance. replace
 * validates a whole document and only then publishes it as the analysis snapshot with the
 * generation raised by one. snapshot does not read that field; it takes the policy from the live
 * epoch of DtcAnalysisEpochStore and falls back to the empty bootstrap when no epoch is live.
 */
package de.quavero.settlements.runtime.loot;

import de.quavero.settlements.runtime.reload.DtcAnalysisEpoch;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpochStore;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/**
 * The field-loot policy per loot block: whether an emptied marker is removed or kept, and the chance of honey in
 * it. Published as an analysis snapshot with a generation count.
 */
public final class PhaseFiveLootPolicyCatalog {
    public static final int SCHEMA_VERSION = 1;
    /**
     * Generation 0 with no entries, so the first successful replace yields generation 1.
     */
    private static final Snapshot BOOTSTRAP = new Snapshot(Map.of(), 0L);
    private static final PhaseFiveLootPolicyCatalog INSTANCE = new PhaseFiveLootPolicyCatalog();

    /**
     * Volatile so readers on other threads see the newest snapshot without locking; replace is
     * synchronized so concurrent replacements cannot lose a generation step.
     */
    private volatile Snapshot analysis = BOOTSTRAP;

    private PhaseFiveLootPolicyCatalog() {}

    public static PhaseFiveLootPolicyCatalog get() {
        return INSTANCE;
    }

    public Snapshot analysisSnapshot() {
        return analysis;
    }

    /** The live epoch's policies; the empty bootstrap snapshot until an epoch is live. */
    public Snapshot snapshot() {
        DtcAnalysisEpoch epoch = DtcAnalysisEpochStore.get().state().liveCandidate();
        return epoch == null ? BOOTSTRAP : epoch.bundle().phaseFiveLootPolicy();
    }

    /** All entries are checked before the snapshot changes. */
    public synchronized Snapshot replace(Document document) {
        Objects.requireNonNull(document, "Phase-5 loot policy document");
        if (document.schemaVersion() != SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported Phase-5 loot policy schema " + document.schemaVersion());
        }
        Map<String, Entry> byBlock = new LinkedHashMap<>();
        // A null entries list counts as empty and still publishes a new, empty snapshot with a
        // raised generation.
        for (Entry entry : document.entries() == null ? List.<Entry>of() : document.entries()) {
            Objects.requireNonNull(entry, "Phase-5 loot policy entry");
            // The id must survive parse and re-render unchanged, so "minecraft:stone" passes but
            // "stone", which parses with the default namespace added, is rejected.
            if (entry.blockId() == null || !ResourceLocation.parse(entry.blockId()).toString().equals(entry.blockId())) {
                throw new IllegalArgumentException("loot policy block id must be canonical: " + entry.blockId());
            }
            Objects.requireNonNull(entry.depletionPolicy(), "depletion policy of " + entry.blockId());
            if (entry.honeyChancePercent() < 0 || entry.honeyChancePercent() > 100) {
                throw new IllegalArgumentException("honey chance outside 0..100 for " + entry.blockId());
            }
            if (byBlock.putIfAbsent(entry.blockId(), entry) != null) {
                throw new IllegalArgumentException("duplicate loot policy for " + entry.blockId());
            }
        }
        // Every check above throws before this line, so a rejected document leaves the previous
        // snapshot and generation untouched; Map.copyOf drops the insertion order of the
        // LinkedHashMap.
        analysis = new Snapshot(Map.copyOf(byBlock), analysis.generation() + 1L);
        return analysis;
    }

    public record Document(int schemaVersion, List<Entry> entries) {}

    public record Entry(String blockId, PhaseFiveLootChunkData.DepletionPolicy depletionPolicy, int honeyChancePercent) {}

    public record Snapshot(Map<String, Entry> byBlockId, long generation) {}
}

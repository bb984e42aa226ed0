/*
 * Holds the singleton trader catalog and builds validated, immutable snapshots of it. replace
 * checks every document and entry, merges the documents under one currency and the strictest
 * namespace limits, and filters out content-policy and unregistered items. It moves renamed IDs to
 * their successor namespace, requires at least 150 active entries, and then publishes the result
 * with the next generation number. snapshot() serves the catalog of the live analysis epoch and
 * ignores this instance's own field. analysisSnapshot() returns the result of the last successful
 * replace. A failing replace throws before assignment and leaves the previous snapshot in place.
 */
package de.quavero.settlements.runtime.economy;

import com.mojang.logging.LogUtils;

import de.quavero.settlements.runtime.compat.ModSuccession;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpoch;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpochStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

/**
 * Reviewed trader catalog.
 *
 * <p>Validates the loaded catalog documents and publishes them as an analysis
 * snapshot; the live snapshot comes from the current analysis epoch.</p>
 */
public final class TraderCatalog {
    /**
     * validateDocument rejects any other currency, so every accepted document names this ID.
     */
    public static final String REQUIRED_CURRENCY = "b7_core:dollars";

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Snapshot BOOTSTRAP = Snapshot.empty();
    private static final TraderCatalog INSTANCE = new TraderCatalog();

    /**
     * Volatile so other threads see a newly assigned snapshot. It is replaced as a whole and never
     * modified.
     */
    private volatile Snapshot analysis = BOOTSTRAP;

    private TraderCatalog() {}

    public static TraderCatalog get() {
        return INSTANCE;
    }

    /**
     * Returns the empty bootstrap snapshot until the epoch store has a live candidate.
     */
    public Snapshot snapshot() {
        DtcAnalysisEpoch epoch = DtcAnalysisEpochStore.get().state().liveCandidate();
        return epoch == null ? BOOTSTRAP : epoch.bundle().traderCatalog();
    }

    public Snapshot analysisSnapshot() {
        return analysis;
    }

    /**
     * All or nothing: every check that throws runs before the assignment at the end. An empty list
     * ends with 0 active entries and is rejected.
     */
    public void replace(List<TraderCatalogDocument> documents) {
        Objects.requireNonNull(documents, "documents");
        LinkedHashMap<String, TraderCatalogEntry> entries = new LinkedHashMap<>();
        LinkedHashSet<String> declaredItems = new LinkedHashSet<>();
        ArrayList<SkippedEntry> skipped = new ArrayList<>();
        LinkedHashMap<String, TraderCatalogEntry> superseded = new LinkedHashMap<>();
        String currency = null;
        // These start at the floor values that validateDocument enforces and tighten across
        // documents. For example, minimums of 3 and 5 with shares of 0.5 and 0.4 merge to 5 and
        // 0.4.
        int requiredNamespaces = 3;
        double maximumNamespaceShare = 0.5D;
        int contentPolicySkipped = 0;
        for (TraderCatalogDocument document : documents) {
            validateDocument(document);
            if (currency == null) {
                currency = document.currency();
            } else if (!currency.equals(document.currency())) {
                throw new IllegalArgumentException("trader catalogs declare different currencies");
            }
            requiredNamespaces = Math.max(requiredNamespaces, document.minimumNamespacesPerStock());
            maximumNamespaceShare = Math.min(maximumNamespaceShare, document.maximumNamespaceShare());
            for (TraderCatalogEntry entry : document.entries()) {
                // Checked before the active flag, so even an invalid inactive entry aborts the
                // whole reload.
                String invalid = invalidEntry(entry);
                if (invalid != null) {
                    throw new IllegalArgumentException((entry == null ? "null entry" : entry.item()) + ": " + invalid);
                }
                // Inactive entries are dropped before the duplicate check, so an inactive copy
                // never conflicts with an active one and is not counted.
                if (!entry.active()) {
                    continue;
                }
                if (REQUIRED_CURRENCY.equals(entry.item())) {
                    throw new IllegalArgumentException("currency must never be a trader catalog entry");
                }
                // Duplicates are detected on the declared ID, across all documents and before any
                // successor remapping.
                if (!declaredItems.add(entry.item())) {
                    throw new IllegalArgumentException("duplicate trader catalog item " + entry.item());
                }
                // Blocked entries are already in declaredItems; the counter lets the 150-entry
                // check subtract them.
                if (SurvivalInstinctContentPolicy.isTradeBlocked(entry.item())) {
                    skipped.add(new SkippedEntry(entry.item(), "content_policy"));
                    contentPolicySkipped++;
                    continue;
                }
                ResourceLocation itemId = ResourceLocation.tryParse(entry.item());
                // Missing items are skipped with a warning but still count as active. For example,
                // 160 declared, 5 content-policy and 20 missing gives 155 and passes, although
                // only 135 entries are stored.
                if (itemId == null || BuiltInRegistries.ITEM.getOptional(itemId).isEmpty()) {
                    skipped.add(new SkippedEntry(entry.item(), "missing_registry_item"));
                    LOGGER.warn("DTC trader catalog skipped missing registry item {}", entry.item());
                } else {
                    // The key the registry reports for the resolved item, which can differ from
                    // the declared ID.
                    String key = BuiltInRegistries.ITEM.getKey(BuiltInRegistries.ITEM.getOptional(itemId).get()).toString();
                    // Remapped only when the reported namespace is a registered successor of the
                    // declared one. Any other mismatch keeps the declared ID as the key.
                    if (!key.equals(entry.item())
                            && ModSuccession.successorsOf(itemId.getNamespace())
                                    .contains(ResourceLocation.parse(key).getNamespace())) {
                        superseded.put(key, renamed(entry, key));
                    } else {
                        entries.put(entry.item(), entry);
                    }
                }
            }
        }

        // Remapped entries are merged only after all direct entries, so an entry declared directly
        // under the current ID wins and the remapped one is recorded as skipped. If two declared
        // IDs remap to the same key, the later one has already replaced the earlier in the
        // superseded map.
        for (Map.Entry<String, TraderCatalogEntry> successor : superseded.entrySet()) {
            if (entries.putIfAbsent(successor.getKey(), successor.getValue()) != null) {
                skipped.add(new SkippedEntry(successor.getValue().item(), "superseded_by_reviewed_current_id"));
            }
        }

        ResourceLocation currencyId = currency == null ? null : ResourceLocation.tryParse(currency);
        boolean currencyPresent = currencyId != null && BuiltInRegistries.ITEM.getOptional(currencyId).isPresent();
        // A missing currency item disables trading but does not abort: the snapshot is still
        // published with tradingEnabled false.
        boolean tradingEnabled = REQUIRED_CURRENCY.equals(currency) && currencyPresent;
        if (!tradingEnabled) {
            LOGGER.error("DTC TRADING DISABLED: required currency {} is missing or catalog declares {}. No fallback is permitted",
                REQUIRED_CURRENCY, currency);
        }
        int activeEntries = declaredItems.size() - contentPolicySkipped;
        if (activeEntries < 150) {
            throw new IllegalArgumentException("reviewed trader catalog requires at least 150 active reviewed entries; got "
                    + activeEntries + " after content-policy filtering");
        }

        // Generations count successful replaces, starting at 1 after the bootstrap's 0.
        long generation = analysis.generation() + 1L;
        analysis = Snapshot.create(entries, skipped, currencyId, tradingEnabled, requiredNamespaces, maximumNamespaceShare,
                generation);
        LOGGER.info("Loaded reviewed DTC trader catalog: {} active, {} missing/skipped ({} content-policy), currency={}, generation={}",
                entries.size(), skipped.size(), contentPolicySkipped, currency, generation);
    }

    /**
     * Copies every field except the item ID and modId, which are taken from the successor ID so
     * that the modId-prefix rule still holds.
     */
    private static TraderCatalogEntry renamed(TraderCatalogEntry entry, String canonicalItem) {
        return new TraderCatalogEntry(canonicalItem, ResourceLocation.parse(canonicalItem).getNamespace(),
                entry.displayName(), entry.category(), entry.minTraderTier(), entry.maxTraderTier(),
                entry.weight(), entry.buyBasePrice(), entry.sellMultiplier(), entry.minQuantity(), entry.maxQuantity(),
                entry.guaranteed(), entry.rotating(), entry.rarity(), entry.specializations(), entry.componentRules(),
                entry.active(), entry.analysis(), entry.sellPackageSize(), entry.sellPackagePrice());
    }

    private static void validateDocument(TraderCatalogDocument document) {
        if (document == null || document.schemaVersion() != 1) {
            throw new IllegalArgumentException("unsupported trader catalog schema");
        }
        if (!document.currencyExclusive() || document.currencyFallback() != null) {
            throw new IllegalArgumentException("trader catalog must declare exclusive currency and no fallback");
        }
        if (!REQUIRED_CURRENCY.equals(document.currency())) {
            throw new IllegalArgumentException("only " + REQUIRED_CURRENCY + " is accepted as currency");
        }
        if (document.entries() == null) {
            throw new IllegalArgumentException("missing trader catalog entries");
        }
        if (document.minimumNamespacesPerStock() < 3) {
            throw new IllegalArgumentException("minimumNamespacesPerStock must be at least 3");
        }
        // isFinite is needed because NaN fails every comparison and would slip through the range
        // test, while infinity is also excluded.
        if (!Double.isFinite(document.maximumNamespaceShare())
                || document.maximumNamespaceShare() <= 0D || document.maximumNamespaceShare() > 0.50D) {
            throw new IllegalArgumentException("maximumNamespaceShare must be in (0, 0.50]");
        }
    }

    /**
     * Returns null for a valid entry, or otherwise the first failing reason. The null and parse
     * check comes first so the later accessors never run on a null entry.
     */
    private static String invalidEntry(TraderCatalogEntry entry) {
        if (entry == null || ResourceLocation.tryParse(entry.item()) == null) {
            return "invalid registry ID";
        }
        if (!entry.item().startsWith(entry.modId() + ":")) {
            return "modId does not match registry namespace";
        }
        try {
            entry.parsedCategory();
        } catch (RuntimeException exception) {
            return "invalid category";
        }
        // Tiers must lie within 1 to 6 with min at most max; for example, 2 to 1 and 0 to 3 are
        // both rejected.
        if (entry.minTraderTier() < 1 || entry.maxTraderTier() > 6 || entry.minTraderTier() > entry.maxTraderTier()) {
            return "invalid tier range";
        }
        if (entry.weight() <= 0 || entry.buyBasePrice() <= 0) {
            return "weight and buy price must be positive";
        }
        try {
            entry.quoteTerms();
        } catch (IllegalArgumentException exception) {
            return "invalid price or sale package: " + exception.getMessage();
        }
        if (entry.minQuantity() <= 0 || entry.maxQuantity() < entry.minQuantity()) {
            return "invalid quantity range";
        }
        // Exactly one flag must be set: both true or both false gives the error.
        return entry.guaranteed() == entry.rotating() ? "entry must be exactly one of guaranteed/rotating" : null;
    }

    public record SkippedEntry(String item, String reason) {}

    public record Snapshot(Map<String, TraderCatalogEntry> entriesById,
                           Map<TraderCategory, List<TraderCatalogEntry>> entriesByCategory,
                           List<SkippedEntry> skippedEntries, ResourceLocation currencyId,
                           boolean tradingEnabled, int minimumNamespacesPerStock, double maximumNamespaceShare,
                           long generation) {
        /**
         * Unlike create, this has no category keys at all, so entriesByCategory().get returns null
         * for every category.
         */
        static Snapshot empty() {
            return new Snapshot(Map.of(), Map.of(), List.of(), null, false, 3, 0.5D, 0L);
        }

        static Snapshot create(Map<String, TraderCatalogEntry> entriesById, List<SkippedEntry> skippedEntries,
                               ResourceLocation currencyId, boolean tradingEnabled, int minimumNamespacesPerStock,
                               double maximumNamespaceShare, long generation) {
            // Each category gets a list up front, so the grouping below never finds a missing key,
            // and consumers see every category, possibly empty.
            EnumMap<TraderCategory, List<TraderCatalogEntry>> categories = new EnumMap<>(TraderCategory.class);
            for (TraderCategory category : TraderCategory.values()) {
                categories.put(category, new ArrayList<>());
            }
            // parsedCategory cannot fail here for entries from replace, because invalidEntry
            // already parsed it and renamed copies the same category.
            entriesById.values().forEach(entry -> categories.get(entry.parsedCategory()).add(entry));
            // Each category list is sorted by item ID and then frozen with List.copyOf.
            categories.replaceAll((category, entries) -> {
                entries.sort(Comparator.comparing(TraderCatalogEntry::item));
                return List.copyOf(entries);
            });
            // The LinkedHashMap copy keeps insertion order: document order, with successor remaps
            // last.
            return new Snapshot(Collections.unmodifiableMap(new LinkedHashMap<>(entriesById)),
                Collections.unmodifiableMap(categories), List.copyOf(skippedEntries),
                currencyId, tradingEnabled, minimumNamespacesPerStock, maximumNamespaceShare, generation);
        }

        /**
         * Returns null when the ID is not an active catalog entry.
         */
        public TraderCatalogEntry entry(String itemId) {
            return entriesById.get(itemId);
        }
    }
}

/*
 * Builds a trader stock list deterministically from a catalog snapshot, so for an unchanged
 * snapshot the same epoch, settlement, trader, seed and tier give the same offers. The core
 * generate fills each category with its guaranteed entries plus a rotating window picked by
 * SHA-256 scores. It then tops up toward the target size from any pool, swaps offers out of an
 * over-represented item namespace, validates the result and sorts by category name, then item. The
 * specialty overloads add offers from one category, and generatePeriod builds six tiers and runs
 * each through promote, which may swap offers for rarer ones. All choices come from stableHash,
 * and the class keeps no mutable state.
 */
package de.quavero.settlements.runtime.economy;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Generates the deterministic trader stock for one stock epoch.
 */
public final class TraderStockService {
    /**
     * Minimum offers per category; a category whose eligible pool is smaller gets its whole pool
     * instead.
     */
    private static final Map<TraderCategory, Integer> QUOTAS = Map.of(
            TraderCategory.FOOD, 5, TraderCategory.DRINK, 5, TraderCategory.MEDICINE, 5,
            TraderCategory.TOOL, 5, TraderCategory.WEAPON, 5, TraderCategory.ARMOR, 4,
            TraderCategory.FURNITURE, 6);
    /**
     * 5+5+5+5+5+4+6 = 35 offers, the size the shortage fill works toward.
     */
    private static final int TARGET_STOCK_SIZE = QUOTAS.values().stream().mapToInt(Integer::intValue).sum();

    /**
     * Days count from 1 and are grouped into periods: with a period of 7 days, days 1 to 7 give
     * epoch 0 and day 8 gives epoch 1.
     */
    public long stockEpoch(long worldDay) {
        if (worldDay < 1L) {
            throw new IllegalArgumentException("worldDay starts at 1");
        }
        return Math.floorDiv(worldDay - 1L, TraderStockCadence.daysPerPeriod());
    }

    public List<StockOffer> generate(long stockEpoch, String settlementId, String traderId,
                                     long randomSeed, int settlementTier) {
        if (settlementTier < 1 || settlementTier > 6) {
            throw new IllegalArgumentException("trader tier must be 1..6");
        }
        TraderCatalog.Snapshot snapshot = TraderCatalog.get().snapshot();
        if (!snapshot.tradingEnabled()) {
            return List.of();
        }
        return generate(snapshot, stockEpoch, settlementId, traderId, randomSeed, settlementTier);
    }

    public List<StockOffer> generate(long stockEpoch, String settlementId,
                                     String traderId, long randomSeed, int settlementTier,
                                     String specialty) {
        return generate(TraderCatalog.get().snapshot(), stockEpoch, settlementId, traderId,
                randomSeed, settlementTier, specialty);
    }

    public List<StockOffer> generate(TraderCatalog.Snapshot snapshot, long stockEpoch,
                                     String settlementId, String traderId, long randomSeed,
                                     int settlementTier, String specialty) {
        List<StockOffer> base = generate(snapshot, stockEpoch, settlementId, traderId,
                randomSeed, settlementTier);
        TraderCategory specialist = specialistCategory(specialty);
        // A null or unmapped specialty, or an empty base stock, returns the base list unchanged.
        if (specialist == null || base.isEmpty()) {
            return base;
        }
        Set<String> existing = new HashSet<>();
        base.forEach(offer -> existing.add(offer.item()));
        // Candidates are active, tier-eligible entries of the mapped category that are not already
        // stocked, ordered by a hash salted with the specialty so each specialty orders the pool
        // differently.
        List<TraderCatalogEntry> eligible = snapshot.entriesByCategory()
                .getOrDefault(specialist, List.of()).stream()
                .filter(TraderCatalogEntry::active)
                .filter(entry -> entry.minTraderTier() <= settlementTier
                        && settlementTier <= entry.maxTraderTier())
                .filter(entry -> !existing.contains(entry.item()))
                .map(entry -> new ScoredEntry(entry, stableHash(stockEpoch, settlementId, traderId,
                        randomSeed, "specialist", specialty, entry.item())))
                .sorted(Comparator.comparingLong(ScoredEntry::score))
                .map(ScoredEntry::entry)
                .toList();
        List<StockOffer> result = new ArrayList<>(base);
        for (TraderCatalogEntry entry : eligible) {
            // Additions stop at 38 offers, which is at most three beyond a 35-offer base and none
            // if the base already has 38 or more.
            if (result.size() >= 38) {
                break;
            }
            int managedAfter = result.size() + 1;
            // The limit is computed for the list as it would be after adding: with 35 offers and a
            // share of 0.25, managedAfter is 36 and the limit is ceil(9.0) = 9, so a namespace
            // already holding 9 offers is skipped.
            int namespaceLimit = (int) Math.ceil(managedAfter * snapshot.maximumNamespaceShare());
            if (namespaceCounts(result).getOrDefault(namespace(entry.item()), 0) + 1 > namespaceLimit) {
                continue;
            }
            int range = entry.maxQuantity() - entry.minQuantity() + 1;
            // The specialist_quantity salt gives these offers a quantity roll separate from the
            // one used for base stock.
            int quantity = entry.minQuantity() + floorMod(stableHash(stockEpoch, settlementId,
                    traderId, randomSeed, "specialist_quantity", entry.item()), range);
            // Specialist offers always carry the specialist category and are never marked
            // guaranteed.
            result.add(new StockOffer(entry.item(), specialist, entry.minTraderTier(), quantity,
                    entry.buyBasePrice(), false));
        }
        return result.stream().sorted(Comparator
                .comparing((StockOffer offer) -> offer.category().serializedName())
                .thenComparing(StockOffer::item)).toList();
    }

    List<TraderStockPeriods.Tier> generatePeriod(TraderCatalog.Snapshot snapshot, long stockEpoch,
                                                 String settlementId, String traderId,
                                                 long randomSeed, String specialty,
                                                 int challengeStage) {
        TraderStageRules.points(challengeStage);
        List<TraderStockPeriods.Tier> tiers = new ArrayList<>(6);
        // Tiers differ only in the tier argument, and the quantity hashes leave the tier out, so
        // an item stocked in several tiers gets the same quantity in each.
        for (int tier = 1; tier <= 6; tier++) {
            List<StockOffer> base = generate(snapshot, stockEpoch, settlementId, traderId,
                    randomSeed, tier, specialty);
            tiers.add(new TraderStockPeriods.Tier(tier, promote(snapshot, base, stockEpoch,
                    settlementId, traderId, randomSeed, tier, challengeStage)));
        }
        return List.copyOf(tiers);
    }

    static List<StockOffer> promote(TraderCatalog.Snapshot snapshot, List<StockOffer> baseOffers,
                                    long stockEpoch, String settlementId, String traderId,
                                    long randomSeed, int tier, int challengeStage) {
        // A stage worth zero points returns the input list itself; otherwise the result is an
        // unmodifiable copy.
        if (TraderStageRules.points(challengeStage) == 0 || baseOffers.isEmpty()) {
            return baseOffers;
        }
        List<StockOffer> result = new ArrayList<>(baseOffers);
        Set<String> items = new HashSet<>();
        baseOffers.forEach(offer -> items.add(offer.item()));
        // The limit is fixed from the input size and does not change as offers are replaced: 35
        // offers with a share of 0.2 give ceil(7.0) = 7.
        int namespaceLimit = (int) Math.ceil(baseOffers.size() * snapshot.maximumNamespaceShare());
        for (int index = 0; index < result.size(); index++) {
            StockOffer current = result.get(index);
            TraderCatalogEntry base = snapshot.entry(current.item());
            // Guaranteed offers, items missing from the catalog and rarities ranked below zero are
            // never promoted; any other offer is promoted when TraderStageRules.promotes accepts
            // its per-item roll of 0 to 99.
            if (current.guaranteed() || base == null
                    || TraderStageRules.rarity(base.rarity()) < 0
                    || !TraderStageRules.promotes(challengeStage, floorMod(stableHash(stockEpoch,
                            settlementId, traderId, randomSeed, "contract_stage_offer",
                            current.item()), 100))) {
                continue;
            }
            Map<String, Integer> namespaces = namespaceCounts(result);
            String currentNamespace = namespace(current.item());
            // A replacement stays in the offer's category and must rank strictly rarer. Another
            // namespace is allowed only while it is below the limit and either the current
            // namespace holds more than one offer or the other is not yet stocked, so a swap never
            // lowers the number of distinct namespaces.
            List<TraderCatalogEntry> candidates = snapshot.entriesByCategory()
                    .getOrDefault(current.category(), List.of()).stream()
                    .filter(entry -> entry.active() && entry.rotating() && !entry.guaranteed()
                            && entry.minTraderTier() <= tier && tier <= entry.maxTraderTier()
                            && !items.contains(entry.item())
                            && TraderStageRules.rarity(entry.rarity())
                                    > TraderStageRules.rarity(base.rarity()))
                    .filter(entry -> namespace(entry.item()).equals(currentNamespace)
                            || (namespaces.getOrDefault(namespace(entry.item()), 0) < namespaceLimit
                                    && (namespaces.getOrDefault(currentNamespace, 0) > 1
                                            || !namespaces.containsKey(namespace(entry.item())))))
                    .sorted(Comparator
                            .comparingInt((TraderCatalogEntry entry) ->
                                    TraderStageRules.rarity(entry.rarity()))
                            .thenComparingLong(entry -> stableHash(stockEpoch, settlementId,
                                    traderId, randomSeed, "contract_stage_candidate",
                                    current.item(), entry.item()))
                            .thenComparing(TraderCatalogEntry::item))
                    .toList();
            if (candidates.isEmpty()) {
                continue;
            }
            TraderCatalogEntry replacement = candidates.getFirst();
            int range = replacement.maxQuantity() - replacement.minQuantity() + 1;
            // Same hash inputs as base selection, so a promoted item gets the quantity it would
            // have had if chosen directly.
            int quantity = replacement.minQuantity() + floorMod(stableHash(stockEpoch,
                    settlementId, traderId, randomSeed, replacement.item()), range);
            result.set(index, new StockOffer(replacement.item(), current.category(),
                    replacement.minTraderTier(), quantity, replacement.buyBasePrice(), false));
            // The replaced item stays in items, so a later offer cannot promote into it, and no
            // replacement can be picked twice.
            items.add(replacement.item());
        }
        return List.copyOf(result);
    }

    static List<StockOffer> generate(TraderCatalog.Snapshot snapshot, long stockEpoch,
                                     String settlementId, String traderId,
                                     long randomSeed, int settlementTier) {
        List<StockOffer> result = new ArrayList<>(TARGET_STOCK_SIZE);
        // Pools keep only active entries whose tier range contains the requested tier; every later
        // step draws from these pools.
        EnumMap<TraderCategory, List<TraderCatalogEntry>> pools = new EnumMap<>(TraderCategory.class);
        for (TraderCategory category : TraderCategory.values()) {
            pools.put(category, snapshot.entriesByCategory().getOrDefault(category, List.of()).stream()
                    .filter(entry -> entry.active()
                            && entry.minTraderTier() <= settlementTier
                            && settlementTier <= entry.maxTraderTier())
                    .toList());
        }

        for (TraderCategory category : TraderCategory.values()) {
            int quota = QUOTAS.get(category);
            List<TraderCatalogEntry> pool = pools.get(category);
            // All guaranteed entries are taken, in item order, even when they outnumber the quota.
            List<TraderCatalogEntry> guaranteed = pool.stream()
                    .filter(TraderCatalogEntry::guaranteed)
                    .sorted(Comparator.comparing(TraderCatalogEntry::item))
                    .toList();
            // The rotating order leaves out randomSeed; the seed only moves the start offset, so
            // different seeds walk the same hash-ordered ring.
            List<ScoredEntry> rotating = new ArrayList<>(pool.stream()
                    .filter(entry -> !entry.guaranteed())
                    .map(entry -> new ScoredEntry(entry, stableHash(stockEpoch, settlementId,
                            traderId, category.serializedName(), entry.item())))
                    .toList());
            rotating.sort(Comparator.comparingLong(ScoredEntry::score)
                    .thenComparing(entry -> entry.entry().item()));
            List<TraderCatalogEntry> orderedRotating = rotating.stream()
                    .map(ScoredEntry::entry).toList();
            // The quota, raised to the guaranteed count if that is larger and capped by the pool
            // size; guaranteed entries come from the pool, so target is never below their count.
            int target = Math.min(pool.size(), Math.max(quota, guaranteed.size()));
            int rotationSlots = Math.max(0, target - guaranteed.size());
            // Example: 2 guaranteed, quota 5 and 10 rotating entries give target 5 and 3 rotation
            // slots. If the category hash is 4 modulo 10, seed 1 gives offset (4 + 3) mod 10 = 7
            // and picks positions 7, 8, 9; seed 2 gives offset 0 and picks 0, 1, 2.
            int offset = orderedRotating.isEmpty() ? 0 : floorMod(stableHash(stockEpoch, settlementId,
                    traderId, category.serializedName()) + randomSeed * Math.max(1, rotationSlots),
                    orderedRotating.size());
            List<TraderCatalogEntry> selected = new ArrayList<>(guaranteed);
            // Indices wrap modulo the ring size and the loop stops after one lap, so each rotating
            // entry is picked at most once.
            for (int index = 0; index < orderedRotating.size() && selected.size() < target; index++) {
                selected.add(orderedRotating.get((offset + index) % orderedRotating.size()));
            }
            for (TraderCatalogEntry entry : selected) {
                // Quantity is uniform over the inclusive range: min 2 and max 5 give range 4 and a
                // quantity of 2 plus the hash modulo 4.
                int range = entry.maxQuantity() - entry.minQuantity() + 1;
                int quantity = entry.minQuantity() + floorMod(stableHash(stockEpoch, settlementId,
                        traderId, randomSeed, entry.item()), range);
                result.add(new StockOffer(entry.item(), category, entry.minTraderTier(), quantity,
                        entry.buyBasePrice(), entry.guaranteed()));
            }
        }
        // Order matters: the fill may add items from any namespace, the namespace pass works on
        // the filled list, and validation checks the final size and quotas.
        fillCategoryShortages(result, pools, stockEpoch, settlementId, traderId, randomSeed);
        enforceNamespaceShare(result, pools, snapshot.maximumNamespaceShare(), stockEpoch, settlementId, traderId, randomSeed);
        validateResult(result, pools, settlementTier);
        return result.stream().sorted(Comparator
                .comparing((StockOffer offer) -> offer.category().serializedName())
                .thenComparing(StockOffer::item)).toList();
    }

    private static void fillCategoryShortages(
            List<StockOffer> result,
            Map<TraderCategory, List<TraderCatalogEntry>> pools,
            long stockEpoch,
            String settlementId,
            String traderId,
            long randomSeed
    ) {
        // Runs only when the category selections total fewer than 35, which happens only if some
        // pool was smaller than its quota.
        if (result.size() >= TARGET_STOCK_SIZE) {
            return;
        }
        Set<String> selected = new HashSet<>();
        result.forEach(offer -> selected.add(offer.item()));
        // Candidates come from every pool, so a small category's shortfall is made up by extra
        // offers from other categories, taken by lowest shortage_fill hash, then item id.
        List<ScoredEntry> candidates = pools.values().stream().flatMap(List::stream)
                .filter(entry -> !selected.contains(entry.item()))
                .map(entry -> new ScoredEntry(
                        entry,
                        stableHash(stockEpoch, settlementId, traderId, randomSeed,
                                "shortage_fill", entry.item())))
                .sorted(Comparator.comparingLong(ScoredEntry::score)
                        .thenComparing(entry -> entry.entry().item()))
                .toList();
        for (ScoredEntry scored : candidates) {
            if (result.size() >= TARGET_STOCK_SIZE) {
                return;
            }
            TraderCatalogEntry entry = scored.entry();
            int range = entry.maxQuantity() - entry.minQuantity() + 1;
            int quantity = entry.minQuantity() + floorMod(stableHash(
                    stockEpoch, settlementId, traderId, randomSeed, entry.item()), range);
            result.add(new StockOffer(entry.item(), entry.parsedCategory(),
                    entry.minTraderTier(), quantity, entry.buyBasePrice(), entry.guaranteed()));
        }
    }

    private static void enforceNamespaceShare(
            List<StockOffer> result,
            Map<TraderCategory, List<TraderCatalogEntry>> pools,
            double maximumShare,
            long stockEpoch,
            String settlementId,
            String traderId,
            long randomSeed
    ) {
        if (result.isEmpty()) {
            return;
        }
        // Fixed before any swap: 35 offers at a share of 0.3 give ceil(10.5) = 11, so a namespace
        // holding 14 offers needs three swaps.
        int limit = (int) Math.ceil(result.size() * maximumShare);
        boolean replaced;
        Set<String> selectedItems = new HashSet<>();
        result.forEach(offer -> selectedItems.add(offer.item()));
        // Passes repeat until the largest namespace fits the limit or a pass finds none of its
        // offers that can be swapped; in that case the list stays over the limit.
        do {
            replaced = false;
            Map<String, Integer> counts = namespaceCounts(result);
            // Only the largest namespace is tested, since if it fits, all do; orElseThrow cannot
            // fail because the list is non-empty.
            String dominant = counts.entrySet().stream().max(Map.Entry.comparingByValue())
                    .orElseThrow().getKey();
            if (counts.get(dominant) <= limit) {
                return;
            }
            // Guaranteed offers are never swapped out; the others are tried in order of their
            // replace hash.
            List<StockOffer> candidates = result.stream()
                    .filter(offer -> namespace(offer.item()).equals(dominant) && !offer.guaranteed())
                    .map(offer -> new ScoredOffer(offer, stableHash(stockEpoch, settlementId,
                            traderId, randomSeed, "replace", offer.item())))
                    .sorted(Comparator.comparingLong(ScoredOffer::score))
                    .map(ScoredOffer::offer)
                    .toList();
            for (StockOffer candidate : candidates) {
                TraderCatalogEntry bestReplacement = null;
                long bestScore = Long.MAX_VALUE;
                // A replacement comes from the same category's pool, outside the dominant
                // namespace, from a namespace below the limit, and not already stocked. The
                // lowest hash wins.
                for (TraderCatalogEntry entry : pools.get(candidate.category())) {
                    String entryNamespace = namespace(entry.item());
                    if (entryNamespace.equals(dominant) || selectedItems.contains(entry.item())
                            || counts.getOrDefault(entryNamespace, 0) >= limit) {
                        continue;
                    }
                    long score = stableHash(stockEpoch, settlementId, traderId, randomSeed,
                            "alternative", candidate.category(), entry.item());
                    if (bestReplacement == null || score < bestScore) {
                        bestReplacement = entry;
                        bestScore = score;
                    }
                }
                if (bestReplacement == null) {
                    continue;
                }
                int range = bestReplacement.maxQuantity() - bestReplacement.minQuantity() + 1;
                int quantity = bestReplacement.minQuantity() + floorMod(stableHash(stockEpoch,
                        settlementId, traderId, randomSeed, bestReplacement.item()), range);
                // The replacement keeps the original offer's category, so per-category counts do
                // not change.
                result.set(result.indexOf(candidate), new StockOffer(bestReplacement.item(),
                        candidate.category(), bestReplacement.minTraderTier(), quantity,
                        bestReplacement.buyBasePrice(), bestReplacement.guaranteed()));
                selectedItems.remove(candidate.item());
                selectedItems.add(bestReplacement.item());
                replaced = true;
                // One swap per pass; the next pass recounts the namespaces and picks the dominant
                // one again.
                break;
            }
        } while (replaced);
    }

    private static void validateResult(List<StockOffer> result,
                                       Map<TraderCategory, List<TraderCatalogEntry>> pools,
                                       int settlementTier) {
        int minimum = 0;
        int totalPoolSize = 0;
        for (TraderCategory category : TraderCategory.values()) {
            List<TraderCatalogEntry> pool = pools.getOrDefault(category, List.of());
            int guaranteed = (int) pool.stream().filter(TraderCatalogEntry::guaranteed).count();
            minimum += Math.min(pool.size(), Math.max(QUOTAS.get(category), guaranteed));
            totalPoolSize += pool.size();
        }
        // Mirrors the selection: the summed category targets, raised to 35 by the fill and capped
        // by the total pool size. Example: a food pool with 8 guaranteed entries and every other
        // pool at least its quota give a minimum of 38 and no fill.
        int expectedSize = Math.min(totalPoolSize, Math.max(TARGET_STOCK_SIZE, minimum));
        if (result.size() != expectedSize) {
            throw new IllegalStateException("stock size mismatch: expected "
                    + expectedSize + ", got " + result.size());
        }
        EnumMap<TraderCategory, Integer> counts = new EnumMap<>(TraderCategory.class);
        Set<String> unique = new HashSet<>();
        for (StockOffer offer : result) {
            counts.merge(offer.category(), 1, Integer::sum);
            if (!unique.add(offer.item())) {
                throw new IllegalStateException("duplicate stock offer " + offer.item());
            }
            // The whole stock is rejected by exception on a duplicate item or on an offer whose
            // minimum tier is above the requested tier.
            if (offer.minimumTier() > settlementTier) {
                throw new IllegalStateException("tier bypass " + offer.item());
            }
        }
        QUOTAS.forEach((category, quota) -> {
            // Each category must still hold at least its quota, or its whole pool when that is
            // smaller.
            int expected = Math.min(quota, pools.getOrDefault(category, List.of()).size());
            if (counts.getOrDefault(category, 0) < expected) {
                throw new IllegalStateException(category + " minimum quota mismatch");
            }
        });
    }

    private static Map<String, Integer> namespaceCounts(List<StockOffer> result) {
        Map<String, Integer> counts = new HashMap<>();
        result.forEach(offer -> counts.merge(namespace(offer.item()), 1, Integer::sum));
        return counts;
    }

    private static String namespace(String item) {
        // Item ids must contain a colon; without one, indexOf returns -1 and substring throws.
        return item.substring(0, item.indexOf(':'));
    }

    private static TraderCategory specialistCategory(String specialty) {
        // Only these six strings map to a category; null and every other value give no specialist.
        return switch (specialty) {
            case null -> null;
            case "medicine" -> TraderCategory.MEDICINE;
            case "weapons" -> TraderCategory.WEAPON;
            case "armor" -> TraderCategory.ARMOR;
            case "tools" -> TraderCategory.TOOL;
            case "food" -> TraderCategory.FOOD;
            case "furniture" -> TraderCategory.FURNITURE;
            default -> null;
        };
    }

    private static long stableHash(Object... values) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (int index = 0; index < values.length; index++) {
                if (index > 0) {
                    // Byte 31 separates the values, so ("ab", "c") and ("a", "bc") hash
                    // differently.
                    digest.update((byte) 31);
                }
                digest.update(String.valueOf(values[index]).getBytes(StandardCharsets.UTF_8));
            }
            // The first 8 digest bytes are read as a big-endian long with the sign bit cleared,
            // giving a score from 0 to Long.MAX_VALUE.
            return ByteBuffer.wrap(digest.digest(), 0, 8).getLong() & Long.MAX_VALUE;
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 unavailable", exception);
        }
    }

    private static int floorMod(long value, int divisor) {
        // The divisor is widened to long, so the hash is not truncated before the modulo; for a
        // positive divisor the result lies in 0 to divisor minus 1, so callers need maxQuantity at
        // least minQuantity.
        return (int) Math.floorMod(value, (long) divisor);
    }

    private record ScoredEntry(TraderCatalogEntry entry, long score) {}

    private record ScoredOffer(StockOffer offer, long score) {}

    /**
     * One stocked item: unitBuyPrice is copied from the entry's buyBasePrice and minimumTier from
     * its minTraderTier.
     */
    public record StockOffer(
            String item,
            TraderCategory category,
            int minimumTier,
            int quantity,
            int unitBuyPrice,
            boolean guaranteed
    ) {}
}

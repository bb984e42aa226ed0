/*
 * Builds a deterministic list of vending offers from the trader catalogue's DRINK category.
 * Candidates are filtered to active entries whose tier range covers the tier, excluding the
 * currency item. They are ranked by a SHA-256 score of world day, node key, epoch and item ID, and
 * at most 8 are taken. The lowest-scoring candidate is marked as the featured (`basicWater`)
 * offer. Each offer gets a cycle quantity picked by a second hash from its clamped quantity range,
 * and a price from `TraderQuoteRules`. The same catalogue and inputs always give the same list,
 * and `validate` checks the result.
 */
package de.quavero.settlements.runtime.vending;

import de.quavero.settlements.runtime.economy.TraderCatalog;
import de.quavero.settlements.runtime.economy.TraderCatalogEntry;
import de.quavero.settlements.runtime.economy.TraderCategory;
import de.quavero.settlements.runtime.economy.TraderQuoteRules;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Deterministic, cycle-limited drinks generated from the trader catalogue. */
public final class VendingStockService {
    public static final int STOCK_CYCLE_DAYS = 5;
    public static final int MINIMUM_OFFERS = 0;
    public static final int MAXIMUM_OFFERS = 12;
    public static final int MAXIMUM_CYCLE_QUANTITY = 8;
    private static final int TARGET_OFFERS = 8;

    /**
     * Groups days into 5-day cycles starting at day 1: days 1–5 give epoch 0, and day 7 gives
     * (7-1)/5 = 1.
     */
    public long stockEpoch(long worldDay) {
        if (worldDay < 1) throw new IllegalArgumentException("worldDay starts at 1");
        return Math.floorDiv(worldDay - 1, STOCK_CYCLE_DAYS);
    }

    public List<Offer> generate(long worldDay, String stableNodeKey, long stockEpoch, int tier) {
        TraderCatalog.Snapshot catalogTraders = TraderCatalog.get().snapshot();
        // When trading is disabled, the result is an empty list rather than an error.
        if (!catalogTraders.tradingEnabled()) return List.of();
        return generate(catalogTraders, worldDay, stableNodeKey, stockEpoch, tier);
    }

    public List<Offer> generate(
            TraderCatalog.Snapshot catalogSnapshot,
            long worldDay,
            String stableNodeKey,
            long stockEpoch,
            int tier
    ) {
        if (catalogSnapshot == null) {
            throw new IllegalArgumentException("catalog snapshot is required");
        }
        if (stableNodeKey == null || stableNodeKey.isBlank()) {
            throw new IllegalArgumentException("stable node key is required");
        }
        if (stockEpoch < 0) {
            throw new IllegalArgumentException("stock epoch must not be negative");
        }
        if (tier < 1 || tier > 6) throw new IllegalArgumentException("tier must be 1..6");
        List<TraderCatalogEntry> candidates = catalogSnapshot.entriesByCategory()
                .getOrDefault(TraderCategory.DRINK, List.of()).stream()
                .filter(TraderCatalogEntry::active)
                .filter(candidate -> candidate.minTraderTier() <= tier && tier <= candidate.maxTraderTier())
                .filter(candidate -> !"b7_core:dollars".equals(candidate.item()))
                .toList();
        // Ascending score with the item ID as tie-break gives a total, reproducible order.
        List<TraderCatalogEntry> selected = candidates.stream()
                .map(candidate -> new ScoredEntry(
                        candidate,
                        stableHash(worldDay, stableNodeKey, stockEpoch, candidate.item())))
                .sorted(Comparator.comparingLong(ScoredEntry::score)
                        .thenComparing(scored -> scored.entry().item()))
                .map(ScoredEntry::entry)
                .toList();
        // At most 8 offers in practice, since `TARGET_OFFERS` is below `MAXIMUM_OFFERS`; with 3
        // candidates, offerCount is 3.
        int offerCount = Math.min(TARGET_OFFERS, Math.min(MAXIMUM_OFFERS, candidates.size()));
        if (offerCount == 0) return List.of();
        // The lowest-scoring candidate becomes the featured offer.
        TraderCatalogEntry basicWater = selected.getFirst();
        List<TraderCatalogEntry> chosen = new ArrayList<>(offerCount);
        chosen.add(basicWater);
        // The featured entry is added once; the rest follow in score order.
        for (TraderCatalogEntry entry : selected) {
            if (chosen.size() >= offerCount) break;
            // Entries with the featured item's ID are skipped so it is not added twice.
            if (!entry.item().equals(basicWater.item())) chosen.add(entry);
        }
        List<Offer> offers = chosen.stream().map(entry -> {
            // Clamps the catalogue range into 1..8. For example, min 0 and max 20 give 1..8, so
            // the hash mod 8 adds 0–7 and the quantity falls in 1..8. If the catalogue max is
            // below the clamped min, the range collapses to the min.
            int minimum = Math.max(1, Math.min(MAXIMUM_CYCLE_QUANTITY, entry.minQuantity()));
            int maximum = Math.max(minimum, Math.min(MAXIMUM_CYCLE_QUANTITY, entry.maxQuantity()));
            int rotationAmount = floorMod(
                    stableHash(worldDay, stableNodeKey, stockEpoch, "quantity", entry.item()),
                    maximum - minimum + 1);
            int cycleQuantity = minimum + rotationAmount;
            int unitPrice = reviewedUnitPrice(entry);
            return new Offer(
                    entry.item(), cycleQuantity, unitPrice, entry.item().equals(basicWater.item()));
        }).sorted(Comparator.comparing(Offer::basicWater).reversed().thenComparing(Offer::itemId)).toList();
        validate(offers);
        return offers;
    }

    /**
     * Requires at most 12 offers, unique item IDs, no currency, a quantity of 1..8, a positive
     * price, and exactly one featured offer unless the list is empty.
     */
    static void validate(List<Offer> offers) {
        if (offers.size() > MAXIMUM_OFFERS) {
            throw new IllegalStateException("vending offer count exceeds 12: " + offers.size());
        }
        Set<String> itemIds = new HashSet<>();
        int featuredOffers = 0;
        for (Offer offer : offers) {
            if (!itemIds.add(offer.itemId())) {
                throw new IllegalStateException("duplicate vending offer " + offer.itemId());
            }
            if ("b7_core:dollars".equals(offer.itemId())) {
                throw new IllegalStateException("currency cannot be vending merchandise");
            }
            if (offer.cycleQuantity() <= 0 || offer.cycleQuantity() > MAXIMUM_CYCLE_QUANTITY
                    || offer.unitPrice() <= 0) {
                throw new IllegalStateException("invalid vending quantity or price for " + offer.itemId());
            }
            if (offer.basicWater()) featuredOffers++;
        }
        int expectedFeatured = offers.isEmpty() ? 0 : 1;
        if (featuredOffers != expectedFeatured) {
            throw new IllegalStateException("vending stock requires "
                    + expectedFeatured + " featured offer(s)");
        }
    }

    /**
     * Parts are joined as UTF-8 strings separated by byte 31, so ("ab","c") and ("a","bc") hash
     * differently. The first 8 digest bytes are read big-endian, and the sign bit is masked off to
     * give a non-negative score.
     */
    private static long stableHash(Object... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (int index = 0; index < parts.length; index++) {
                if (index > 0) digest.update((byte) 31);
                digest.update(String.valueOf(parts[index]).getBytes(StandardCharsets.UTF_8));
            }
            return ByteBuffer.wrap(digest.digest(), 0, Long.BYTES).getLong() & Long.MAX_VALUE;
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException("SHA-256 unavailable", error);
        }
    }

    /**
     * Computes the remainder in long arithmetic before narrowing, so the result lies in [0,
     * modulus).
     */
    private static int floorMod(long value, int modulus) {
        return (int) Math.floorMod(value, (long) modulus);
    }

    /**
     * A quote rejected by `TraderQuoteRules` becomes an `IllegalStateException` naming the item.
     */
    static int reviewedUnitPrice(TraderCatalogEntry entry) {
        if (entry == null) {
            throw new IllegalStateException("missing reviewed vending entry");
        }
        try {
            return TraderQuoteRules.vendingUnitPrice(entry.quoteTerms());
        } catch (IllegalArgumentException exception) {
            throw new IllegalStateException(
                    "invalid reviewed vending quote for " + entry.item(), exception);
        }
    }

    public record Offer(String itemId, int cycleQuantity, int unitPrice, boolean basicWater) {
        /**
         * Enforces the per-offer rules at construction, so an `Offer` with a bad ID, the currency
         * item, an out-of-range quantity or a non-positive price cannot exist.
         */
        public Offer {
            if (itemId == null || !itemId.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")) {
                throw new IllegalArgumentException("invalid vending item ID");
            }
            if ("b7_core:dollars".equals(itemId)) {
                throw new IllegalArgumentException("currency cannot be vending merchandise");
            }
            if (cycleQuantity <= 0 || cycleQuantity > MAXIMUM_CYCLE_QUANTITY || unitPrice <= 0) {
                throw new IllegalArgumentException("invalid vending offer values for " + itemId);
            }
        }
    }

    private record ScoredEntry(TraderCatalogEntry entry, long score) {
    }
}

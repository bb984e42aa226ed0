/*
 * Holds one catalog item as read from a catalog file. The compact constructor turns null
 * specializations, component rules and analysis into empty immutable collections, so callers never
 * meet null there. The package fields stay nullable; the shorter constructor leaves both null.
 * parsedCategory and quoteTerms derive typed values on each call and throw
 * IllegalArgumentException for an unknown category or invalid price terms.
 */
package de.quavero.settlements.runtime.economy;

import java.util.List;
import java.util.Map;

/** One reviewed item of a trader catalog. The package fields are optional; without them the sell multiplier applies. */
public record TraderCatalogEntry(
        String item,
        String modId,
        String displayName,
        String category,
        int minTraderTier,
        int maxTraderTier,
        int weight,
        int buyBasePrice,
        double sellMultiplier,
        int minQuantity,
        int maxQuantity,
        boolean guaranteed,
        boolean rotating,
        String rarity,
        List<String> specializations,
        Map<String, Object> componentRules,
        boolean active,
        Map<String, Object> analysis,
        Integer sellPackageSize,
        Integer sellPackagePrice) {
    public TraderCatalogEntry {
        specializations = specializations == null ? List.of() : specializations;
        componentRules = componentRules == null ? Map.of() : componentRules;
        analysis = analysis == null ? Map.of() : analysis;
    }

    /** An entry without sale package terms. */
    public TraderCatalogEntry(String item, String modId, String displayName, String category, int minTraderTier,
            int maxTraderTier, int weight, int buyBasePrice, double sellMultiplier, int minQuantity, int maxQuantity,
            boolean guaranteed, boolean rotating, String rarity, List<String> specializations,
            Map<String, Object> componentRules, boolean active, Map<String, Object> analysis) {
        this(item, modId, displayName, category, minTraderTier, maxTraderTier, weight, buyBasePrice, sellMultiplier,
                minQuantity, maxQuantity, guaranteed, rotating, rarity, specializations, componentRules, active, analysis,
                null, null);
    }

    /**
     * Matches only the lowercase serialized names, such as "food"; null, "Food" or any other text
     * throws.
     */
    public TraderCategory parsedCategory() {
        return TraderCategory.bySerializedName(category);
    }

    /**
     * Example: buyBasePrice 10 and sellMultiplier 0.5 without package fields give Terms(10, 5000,
     * 1, 5), so the item sells singly for 5.
     */
    public TraderQuoteRules.Terms quoteTerms() {
        return TraderQuoteRules.terms(buyBasePrice, sellMultiplier, sellPackageSize, sellPackagePrice);
    }
}

/*
 * Decides which catalog items from one content namespace may be traded. isSuperseded matches any
 * parseable ID in that namespace other than the currency ID, and isTradeBlocked then exempts the
 * listed drinks. For example, "survival_instinct:apple_juice" is superseded but stays tradable.
 */
package de.quavero.settlements.runtime.economy;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * Trade policy for survival_instinct content.
 *
 * <p>Items of that namespace are blocked from the trader catalog, except the
 * listed drink subset.</p>
 */
public final class SurvivalInstinctContentPolicy {
    public static final String NAMESPACE = "survival_instinct";
    public static final String MONEY = TraderCatalog.REQUIRED_CURRENCY;

    /**
     * Compared as exact full ID strings, so each allowed drink must be written exactly as the
     * catalog declares it.
     */
    private static final Set<String> TRADE_DRINKS = Set.of(
            "survival_instinct:bottle_of_water", "survival_instinct:gallon_of_water",
            "survival_instinct:apple_juice", "survival_instinct:blue_soda", "survival_instinct:lemon_soda",
            "survival_instinct:red_soda");

    private SurvivalInstinctContentPolicy() {}

    public static boolean isTradeBlocked(String itemId) {
        return isSuperseded(itemId) && !TRADE_DRINKS.contains(itemId);
    }

    public static boolean isSuperseded(String itemId) {
        // tryParse returns null for a malformed ID, which then counts as neither superseded nor
        // blocked; TraderCatalog rejects such IDs separately.
        ResourceLocation id = ResourceLocation.tryParse(itemId);
        return id != null && NAMESPACE.equals(id.getNamespace()) && !MONEY.equals(id.toString());
    }
}

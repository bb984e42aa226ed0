/*
 * Runs trader buys and sells against a catalog snapshot, with money moving through a
 * CurrencyAdapter. The public entry points take the catalog from the runtime for the player's
 * level and a price quote from FairTermsAccess. Package-level overloads fill in zero for a missing
 * rank or equipment basis points. Each transaction checks its inputs in a fixed order, then
 * confirms that the admitted pricing and the player's snapshot are unchanged just before money is
 * written. It then commits, or restores money to that snapshot on an exception or an incomplete
 * hand-over. safeForSale decides which stacks may be sold by accepting only a narrow set of
 * component patches.
 */
package de.quavero.settlements.runtime.economy;

import de.ixvenia.dtccore.item.TieredBrawlingItem;
import de.ixvenia.dtccore.port.SwingAnimation;
import de.ixvenia.dtccore.port.SwingAnimationType;
import de.ixvenia.dtccore.registry.ModDataComponents;
import de.ixvenia.dtccore.tier.TieredToolSystem;
import de.ixvenia.dtccore.tier.ToolTier;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;
import de.quavero.settlements.runtime.safezone.B7Haendler;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class TraderTransactionService {
    /**
     * Component id whose integer value, 1 to 6, safeForSale reads as the stack's tool tier; it is
     * also accepted as a patch entry.
     */
    private static final ResourceLocation CORE_TIER =
            ResourceLocation.parse("b7_core:tool_tier");
    /**
     * Second quality component id, accepted in a patch only with a value from 1 to 6.
     */
    private static final ResourceLocation SURVIVAL_QUALITY =
            ResourceLocation.parse("b7_survival:equipment_quality");
    /**
     * Every money check, withdrawal, deposit and rollback goes through this adapter; the
     * package-private constructor lets a different one be supplied.
     */
    private final CurrencyAdapter currency;

    public TraderTransactionService() {
        this(new CurrencyAdapter());
    }

    TraderTransactionService(CurrencyAdapter currency) {
        this.currency = currency;
    }

    public TransactionResult buy(Player player, String itemId, int quantity) {
        var runtime = RuntimeCatalogContexts.get().require(player.level());
        return buy(player, itemId, quantity, runtime.traderCatalog());
    }

    TransactionResult buy(Player player, String itemId, int quantity,
                          TraderCatalog.Snapshot catalog) {
        // A missing quote is reported as price_changed, the same reason used when terms move
        // during the transaction.
        FairTermsAccess.PriceQuote quote = FairTermsAccess.pricingQuote(player);
        return quote == null ? TransactionResult.rejected("price_changed")
                : buy(player, itemId, quantity, catalog, quote.rank(),
                quote.equipmentBasisPoints());
    }

    TransactionResult buy(Player player, String itemId, int quantity,
                          TraderCatalog.Snapshot catalog, int quotedRank) {
        // Equipment basis points default to zero here.
        return buy(player, itemId, quantity, catalog, quotedRank, 0);
    }

    TransactionResult buy(Player player, String itemId, int quantity,
                          TraderCatalog.Snapshot catalog, int quotedRank,
                          int equipmentBasisPoints) {
        // A null admission means the quoted rank and basis points are not accepted for this player
        // now.
        FairTermsAccess.Admission pricing = FairTermsAccess.admit(
                player, quotedRank, equipmentBasisPoints);
        if (pricing == null) return TransactionResult.rejected("price_changed");
        // Taken before any other check, so the later unchanged-inventory test and every rollback
        // compare against the same state.
        var before = currency.snapshot(player);
        if (quantity <= 0) return TransactionResult.rejected("invalid_quantity");
        TraderCatalogEntry entry = catalog.entry(itemId);
        if (entry == null || !entry.active()) {
            return TransactionResult.rejected("not_in_verified_catalog");
        }
        if (!currency.available(catalog)) {
            return TransactionResult.rejected("currency_unavailable");
        }
        Item item = BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(itemId)).orElse(null);
        if (item == null) return TransactionResult.rejected("missing_registry_item");
        int price;
        try {
            // Any IllegalArgumentException from the price calculation becomes a rejection instead
            // of propagating.
            price = FairTermsPricing.buy(entry.quoteTerms().buyUnitPrice(),
                    quantity, quotedRank, equipmentBasisPoints);
        } catch (IllegalArgumentException invalid) {
            return TransactionResult.rejected("invalid_price_or_quantity");
        }
        // Delivery capability is checked while no money has moved yet.
        if (!InventoryDelivery.available(player.getInventory())) {
            return TransactionResult.rejected("inventory_delivery_uncertain");
        }
        // Last check before money is written; a move in rank, terms or inventory since the
        // snapshot aborts with nothing changed.
        if (!pricing.stillCurrent() || !FairTermsAccess.unchangedInventory(player, before)) {
            return TransactionResult.rejected("price_changed");
        }
        try {
            // A failed withdrawal changes nothing, so no restore is needed.
            if (!currency.withdraw(player, price)) {
                return TransactionResult.rejected("insufficient_money");
            }
            // Pre-delivery state is captured after the withdrawal and handed to afterCommit
            // together with the count actually inserted.
            var beforeReceipt = ConfirmedInventoryGain.capture(player);
            var delivered = InventoryDelivery.insert(
                    player.getInventory(), new ItemStack(item), quantity);
            // Only a zero remainder counts as success; any remainder falls through to the money
            // restore below.
            if (delivered.remainder() == 0) {
                ConfirmedInventoryGain.afterCommit(
                        player, beforeReceipt, new ItemStack(item, 1),
                        delivered.inserted());
                return new TransactionResult(true, "ok", quantity, price);
            }
        } catch (RuntimeException failure) {
            currency.restore(player, before);
            return TransactionResult.rejected("transaction_error_rolled_back");
        }
        currency.restore(player, before);
        return TransactionResult.rejected("inventory_full_rolled_back");
    }

    public TransactionResult sell(Player player, String itemId, int quantity) {
        var runtime = RuntimeCatalogContexts.get().require(player.level());
        return sell(player, itemId, quantity, runtime.traderCatalog());
    }

    TransactionResult sell(Player player, String itemId, int quantity,
                           TraderCatalog.Snapshot catalog) {
        // Sells from the first main-inventory stack, in slot order, that has the id, enough items
        // and passes safeForSale. Stacks are never combined, so asking for 10 while holding two
        // stacks of 6 gives insufficient_safe_items.
        NonNullList<ItemStack> items = player.getInventory().items;
        for (int slot = 0; slot < items.size(); slot++) {
            ItemStack stack = items.get(slot);
            if (!stack.isEmpty()
                    && BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(itemId)
                    && stack.getCount() >= quantity && safeForSale(stack)) {
                return sellSelected(player, slot, quantity, catalog);
            }
        }
        return TransactionResult.rejected("insufficient_safe_items");
    }

    TransactionResult sellSelected(Player player, int inventoryIndex, int quantity,
                                   TraderCatalog.Snapshot catalog) {
        FairTermsAccess.PriceQuote quote = FairTermsAccess.pricingQuote(player);
        return quote == null ? TransactionResult.rejected("price_changed")
                : sellSelected(player, inventoryIndex, quantity, catalog,
                quote.rank(), quote.equipmentBasisPoints());
    }

    TransactionResult sellSelected(Player player, int inventoryIndex, int quantity,
                                   TraderCatalog.Snapshot catalog, int quotedRank) {
        return sellSelected(player, inventoryIndex, quantity, catalog, quotedRank, 0);
    }

    /**
     * Main sell path. Every result it returns passes through B7Haendler.verkauft with the player.
     */
    TransactionResult sellSelected(Player player, int inventoryIndex, int quantity,
                                   TraderCatalog.Snapshot catalog, int quotedRank,
                                   int equipmentBasisPoints) {
        FairTermsAccess.Admission pricing = FairTermsAccess.admit(
                player, quotedRank, equipmentBasisPoints);
        if (pricing == null) return B7Haendler.verkauft(
                TransactionResult.rejected("price_changed"), player);
        var before = currency.snapshot(player);
        NonNullList<ItemStack> items = player.getInventory().items;
        // Quantity is capped at 64 whatever the item's own stack limit is.
        if (inventoryIndex < 0 || inventoryIndex >= items.size()
                || quantity <= 0 || quantity > 64) {
            return B7Haendler.verkauft(TransactionResult.rejected("invalid_quantity"), player);
        }
        ItemStack selected = items.get(inventoryIndex);
        // The copy lets the final re-check catch in-place edits to the stack as well as its
        // replacement.
        ItemStack selectedBefore = selected.copy();
        if (!safeForSale(selected) || quantity > selected.getCount()) {
            return B7Haendler.verkauft(TransactionResult.rejected("insufficient_safe_items"), player);
        }
        // The catalog lookup uses the selected stack's own registry id.
        String itemId = BuiltInRegistries.ITEM.getKey(selected.getItem()).toString();
        TraderCatalogEntry entry = catalog.entry(itemId);
        if (entry == null || !entry.active()) {
            return B7Haendler.verkauft(TransactionResult.rejected("not_in_verified_catalog"), player);
        }
        if (!currency.available(catalog)) {
            return B7Haendler.verkauft(TransactionResult.rejected("currency_unavailable"), player);
        }
        // Eligibility and payout are recomputed from the live stack. An empty plan covers disabled
        // sales, a non-positive payout and invalid price input.
        Optional<SelectedSalePlan> proposedPlan =
                selectedSalePlan(items, inventoryIndex, quantity, entry,
                        quotedRank, equipmentBasisPoints);
        if (proposedPlan.isEmpty()) {
            return B7Haendler.verkauft(TransactionResult.rejected("invalid_price_or_quantity"), player);
        }
        SelectedSalePlan plan = proposedPlan.get();
        if (!InventoryDelivery.available(player.getInventory())) {
            return B7Haendler.verkauft(
                    TransactionResult.rejected("inventory_delivery_uncertain"), player);
        }
        // Re-check pricing and the selected stack right before any money is written.
        if (!pricing.stillCurrent() || !FairTermsAccess.unchangedInventory(player, before)
                || items.get(inventoryIndex) != selected
                || !ItemStack.matches(selected, selectedBefore)) {
            return B7Haendler.verkauft(TransactionResult.rejected("price_changed"), player);
        }
        try {
            // Items are removed before the deposit, so the receipt baseline captured next already
            // excludes them.
            plan.stack().shrink(plan.quantity());
            var beforeReceipt = ConfirmedInventoryGain.capture(player);
            // A deposit that is not complete falls through to the restore below.
            var deposit = currency.deposit(player, plan.payout());
            if (deposit.complete()) {
                player.getInventory().setChanged();
                try {
                    // If no currency item resolves, the gain notification is skipped.
                    currency.resolveCurrency().ifPresent(resolvedCurrency ->
                            ConfirmedInventoryGain.afterCommit(
                                    player, beforeReceipt,
                                    new ItemStack(resolvedCurrency, 1), deposit.inserted()));
                } catch (RuntimeException | LinkageError ignored) {
                    // The sale is already committed; the gain notification is best-effort.
                }
                return B7Haendler.verkauft(new TransactionResult(
                        true, "ok", plan.quantity(), plan.payout()), player);
            }
        } catch (RuntimeException failure) {
            currency.restore(player, before);
            return B7Haendler.verkauft(
                    TransactionResult.rejected("transaction_error_rolled_back"), player);
        }
        currency.restore(player, before);
        return B7Haendler.verkauft(
                TransactionResult.rejected("inventory_full_rolled_back"), player);
    }

    /** One revalidated stack's sale: the stack, the sold quantity and the payout. */
    record SelectedSalePlan(ItemStack stack, int quantity, int payout) {}

    /** Recomputes eligibility and payout for the selected stack; empty when the sale is not allowed. */
    static Optional<SelectedSalePlan> selectedSalePlan(List<ItemStack> items,
                                                       int inventoryIndex, int quantity,
                                                       TraderCatalogEntry entry) {
        return selectedSalePlan(items, inventoryIndex, quantity, entry, 0);
    }

    static Optional<SelectedSalePlan> selectedSalePlan(List<ItemStack> items,
                                                       int inventoryIndex, int quantity,
                                                       TraderCatalogEntry entry,
                                                       int quotedRank) {
        return selectedSalePlan(items, inventoryIndex, quantity, entry, quotedRank, 0);
    }

    /**
     * Static, so the plan can be computed without a service. It repeats sellSelected's bounds and
     * also requires that the entry's item id equals the stack's registry id.
     */
    static Optional<SelectedSalePlan> selectedSalePlan(List<ItemStack> items,
                                                       int inventoryIndex, int quantity,
                                                       TraderCatalogEntry entry,
                                                       int quotedRank,
                                                       int equipmentBasisPoints) {
        if (inventoryIndex < 0 || inventoryIndex >= items.size()
                || quantity <= 0 || quantity > 64 || entry == null || !entry.active()) {
            return Optional.empty();
        }
        ItemStack selected = items.get(inventoryIndex);
        if (!safeForSale(selected) || quantity > selected.getCount()
                || !entry.item().equals(
                BuiltInRegistries.ITEM.getKey(selected.getItem()).toString())) {
            return Optional.empty();
        }
        try {
            TraderQuoteRules.Terms terms = entry.quoteTerms();
            if (!terms.saleEnabled()) return Optional.empty();
            int payout = quoteSale(terms, selected, quantity,
                    quotedRank, equipmentBasisPoints);
            // A zero payout is treated as not sellable rather than as a free sale.
            return payout > 0 ? Optional.of(
                    new SelectedSalePlan(selected, quantity, payout)) : Optional.empty();
        } catch (IllegalArgumentException invalid) {
            return Optional.empty();
        }
    }

    static int quoteSale(TraderQuoteRules.Terms terms, ItemStack stack, int quantity) {
        return quoteSale(terms, stack, quantity, 0);
    }

    static int quoteSale(TraderQuoteRules.Terms terms, ItemStack stack,
                         int quantity, int quotedRank) {
        return quoteSale(terms, stack, quantity, quotedRank, 0);
    }

    /** Derives the durability facts from the stack being sold. */
    static int quoteSale(TraderQuoteRules.Terms terms, ItemStack stack,
                         int quantity, int quotedRank, int equipmentBasisPoints) {
        // Non-damageable items pass zero for both max durability and damage.
        return FairTermsPricing.sell(terms, quantity,
                stack.isDamageableItem() ? stack.getMaxDamage() : 0,
                stack.isDamageableItem() ? stack.getDamageValue() : 0,
                quotedRank, equipmentBasisPoints);
    }

    public static boolean safeForSale(ItemStack stack) {
        // Component types are named by their registry keys; the overload accepts any other
        // mapping.
        return safeForSale(stack, BuiltInRegistries.DATA_COMPONENT_TYPE::getKey);
    }

    static boolean safeForSale(ItemStack stack,
                               Function<DataComponentType<?>, ResourceLocation> componentId) {
        // Empty stacks and the currency item itself are never sellable, so money cannot be sold
        // back.
        if (stack.isEmpty()) return false;
        if (CurrencyAdapter.MONEY_ID.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()))) {
            return false;
        }
        // The tier stays 0 unless a valid CORE_TIER value is found. An invalid tier value anywhere
        // in the merged components rejects the stack.
        int tier = 0;
        // Scans the merged component map, so a tier from either the prototype or the patch is
        // counted.
        for (DataComponentType<?> type : stack.getComponents().keySet()) {
            if (CORE_TIER.equals(componentId.apply(type))) {
                Object value = stack.get(type);
                if (!validQuality(value)) return false;
                tier = (Integer) value;
            }
        }
        // An absent patch value is a removal and is never allowed.
        for (Map.Entry<DataComponentType<?>, Optional<?>> entry
                : stack.getComponentsPatch().entrySet()) {
            if (entry.getValue().isEmpty()) return false;
            DataComponentType<?> type = entry.getKey();
            Object value = entry.getValue().get();
            // A damage patch must sit on a damageable item and stay within 0 to its max damage.
            if (type == DataComponents.DAMAGE) {
                if (!stack.isDamageableItem() || !(value instanceof Integer damage)
                        || damage < 0 || damage > stack.getMaxDamage()) {
                    return false;
                }
                continue;
            }
            // A max-damage patch is allowed only on a tiered item, and only at the prototype's max
            // damage times the tier multiplier, rounded and at least 1. For example, a base of 250
            // with a multiplier of 1.5 allows only 375.
            if (type == DataComponents.MAX_DAMAGE) {
                int baseMaxDamage = stack.getPrototype()
                        .getOrDefault(DataComponents.MAX_DAMAGE, 0);
                if (tier == 0 || baseMaxDamage <= 0 || !(value instanceof Integer maxDamage)) {
                    return false;
                }
                int modified = Math.max(1, (int) Math.round(baseMaxDamage
                        * ToolTier.byNumber(tier).durabilityMultiplier()));
                if (maxDamage != modified) return false;
                continue;
            }
            if (type == ModDataComponents.SWING_ANIMATION.get()) {
                // Only the exact brawling animation derived from the tier is accepted.
                if (tier == 0 || !(stack.getItem() instanceof TieredBrawlingItem)
                        || !new SwingAnimation(
                        SwingAnimationType.NONE,
                        TieredToolSystem.brawlingCycleTicks(
                                stack, ToolTier.byNumber(tier))).equals(value)) {
                    return false;
                }
                continue;
            }
            // Any other patched component must be one of the two quality ids holding a value from
            // 1 to 6; everything else rejects the stack.
            ResourceLocation id = componentId.apply(type);
            if ((CORE_TIER.equals(id) || SURVIVAL_QUALITY.equals(id))
                    && validQuality(value)) {
                continue;
            }
            return false;
        }
        return true;
    }

    private static boolean validQuality(Object value) {
        // Range is inclusive; a non-Integer value fails.
        return value instanceof Integer quality && quality >= 1 && quality <= 6;
    }
    static int saleUnitPrice(int basePrice, double rate, ItemStack stack) {
        // Unit price for one item at rank 0 and zero basis points, with the two trailing term
        // arguments null.
        return quoteSale(TraderQuoteRules.terms(basePrice, rate, null, null), stack, 1);
    }

    static int saleUnitPrice(int basePrice, double rate, int maxDurability, int damage) {
        // Calls TraderQuoteRules.sell directly with explicit durability facts, bypassing
        // FairTermsPricing.
        return TraderQuoteRules.sell(TraderQuoteRules.terms(basePrice, rate, null, null), 1, maxDurability, damage, 0);
    }

    public record TransactionResult(boolean success, String reason, int quantity, int money) {
        /**
         * Rejections carry zero quantity and money; success carries the traded quantity and the
         * price or payout.
         */
        static TransactionResult rejected(String reason) { return new TransactionResult(false, reason, 0, 0); }
    }
}

/*
 * Sells one unit of a catalog drink for physical currency while keeping the shared stock ledger,
 * the money and the inventory consistent. The public entry point accepts only server-side players,
 * then resolves the trader catalog, the pricing quote and the rank through a chain of overloads
 * before reaching the full purchase method. That method runs every cheap validation first, then
 * locks the stock data, snapshots the inventory, reserves a unit, withdraws money and inserts the
 * item. Each failure after the reservation rolls the unit back, and a failure after any inventory
 * change first restores the snapshot. If restoration itself fails, the unit stays consumed.
 */
package de.quavero.settlements.runtime.vending;

import com.mojang.logging.LogUtils;

import de.quavero.settlements.runtime.economy.ConfirmedInventoryGain;
import de.quavero.settlements.runtime.economy.CurrencyAdapter;
import de.quavero.settlements.runtime.economy.FairTermsAccess;
import de.quavero.settlements.runtime.economy.FairTermsPricing;
import de.quavero.settlements.runtime.economy.InventoryDelivery;
import de.quavero.settlements.runtime.economy.TraderCatalog;
import de.quavero.settlements.runtime.economy.TraderCatalogEntry;
import de.quavero.settlements.runtime.economy.TraderCategory;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

public final class VendingTransactionService {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final CurrencyAdapter currency;

    public VendingTransactionService() {
        this.currency = new CurrencyAdapter();
    }

    /**
     * Rejects client-side or non-server players before looking up catalog contexts, then continues
     * with the trader catalog bound to the player's level.
     */
    public TransactionResult buyOne(
            Player player,
            VendingStockSavedData data,
            String stockKey,
            long epoch,
            VendingStockService.Offer offer
    ) {
        if (!(player instanceof ServerPlayer) || player.level().isClientSide()) {
            return TransactionResult.rejected("server_only");
        }
        var bundle =
                RuntimeCatalogContexts.get().require(player.level());
        return buyOne(player, data, stockKey, epoch, offer, bundle.traderCatalog());
    }

    TransactionResult buyOne(
            Player player,
            VendingStockSavedData data,
            String stockKey,
            long epoch,
            VendingStockService.Offer offer,
            TraderCatalog.Snapshot traders
    ) {
        // A null quote becomes price_changed, the same reason used when the admission or the
        // inventory changes later.
        var quote = FairTermsAccess.pricingQuote(player);
        if (quote == null) {
            return TransactionResult.rejected("price_changed");
        }
        return buyOne(player, data, stockKey, epoch, offer, traders, quote.rank(),
                quote.equipmentBasisPoints());
    }

    TransactionResult buyOne(
            Player player,
            VendingStockSavedData data,
            String stockKey,
            long epoch,
            VendingStockService.Offer offer,
            TraderCatalog.Snapshot traders,
            int rank
    ) {
        // Delegates with zero equipment basis points, i.e. pricing by rank alone.
        return buyOne(player, data, stockKey, epoch, offer, traders, rank, 0);
    }

    TransactionResult buyOne(
            Player player,
            VendingStockSavedData data,
            String stockKey,
            long epoch,
            VendingStockService.Offer offer,
            TraderCatalog.Snapshot traders,
            int rank,
            int equipmentBasisPoints
    ) {
        // The admission is kept so that stillCurrent can be checked again under the lock, just
        // before money moves.
        var admission = FairTermsAccess.admit(player, rank, equipmentBasisPoints);
        if (admission == null) {
            return TransactionResult.rejected("price_changed");
        }
        if (data == null || offer == null) {
            return TransactionResult.rejected("invalid_offer");
        }
        // A stopped inventory (for example after an unconfirmed restoration)
        // rejects every purchase before any stock or money is touched.
        if (!InventoryDelivery.available(player.getInventory())) {
            return TransactionResult.rejected("inventory_delivery_unavailable");
        }
        String itemId = offer.itemId();
        TraderCatalogEntry entry = traders.entry(itemId);
        // Only active catalog entries in the DRINK category qualify, and one explicit item id is
        // excluded even when it is listed as a drink.
        if (entry == null || !entry.active()
                || entry.parsedCategory() != TraderCategory.DRINK
                || "b7_core:dollars".equals(itemId)) {
            return TransactionResult.rejected("not_reviewed_drink");
        }
        if (!currency.available(traders)) {
            return TransactionResult.rejected("currency_unavailable");
        }
        Item item;
        // Malformed ids make parse throw, while unknown ids yield an empty optional; both cases
        // map to missing_registry_item.
        try {
            item = BuiltInRegistries.ITEM
                    .getOptional(ResourceLocation.parse(itemId))
                    .orElse(null);
        } catch (RuntimeException invalidItemId) {
            return TransactionResult.rejected("missing_registry_item");
        }
        if (item == null) {
            return TransactionResult.rejected("missing_registry_item");
        }
        int reviewedPrice;
        try {
            reviewedPrice = VendingStockService.reviewedUnitPrice(entry);
        } catch (RuntimeException invalidPrice) {
            return TransactionResult.rejected("invalid_reviewed_price");
        }
        // Never trust a caller-supplied offer price; it must match the reviewed
        // catalog price before stock is reserved or money is withdrawn.
        if (offer.unitPrice() != reviewedPrice) {
            return TransactionResult.rejected("stale_or_forged_price");
        }
        int money;
        try {
            money = vendingTotal(reviewedPrice, rank, equipmentBasisPoints);
        } catch (RuntimeException invalidPricing) {
            return TransactionResult.rejected("invalid_reviewed_price");
        }

        // Locking on the ledger object serializes purchases that share it, so reserving, checking
        // and rolling back one unit cannot interleave with another buyer's purchase on the same
        // data.
        synchronized (data) {
            CurrencyAdapter.InventorySnapshot snapshot;
            try {
                // The snapshot is taken before the reservation, so every later rollback path has a
                // prior inventory state to restore.
                snapshot = currency.snapshot(player);
                if (!data.reserveOne(stockKey, epoch, itemId, offer.cycleQuantity())) {
                    return TransactionResult.rejected("out_of_stock");
                }
            } catch (RuntimeException earlyFailure) {
                // Invalid snapshot or stock input is rejected before anything is reserved.
                LOGGER.error(
                        "DTC rejected invalid vending transaction input for {} / {} / {}",
                        stockKey,
                        epoch,
                        itemId,
                        earlyFailure
                );
                return TransactionResult.rejected("invalid_offer");
            }
            try {
                ItemStack proposed = new ItemStack(item, 1);
                // Checked before any withdrawal, so a buyer with no room loses only the
                // reservation, which is rolled back here.
                if (!canAccept(player, proposed)) {
                    data.rollbackOne(stockKey, epoch, itemId);
                    return TransactionResult.rejected("inventory_full_rolled_back");
                }
                if (!admission.stillCurrent()
                        || !FairTermsAccess.unchangedInventory(player, snapshot)) {
                    data.rollbackOne(stockKey, epoch, itemId);
                    return TransactionResult.rejected("price_changed");
                }
                // A false result from withdraw is treated as nothing having been taken, so only
                // the reservation is rolled back and the snapshot is not restored.
                if (!currency.withdraw(player, money)) {
                    data.rollbackOne(stockKey, epoch, itemId);
                    return TransactionResult.rejected("insufficient_money");
                }
                var gainSnapshot = ConfirmedInventoryGain.capture(player);
                long before = countMatching(player, proposed);
                boolean stored = player.getInventory().add(proposed);
                // A fresh one-item prototype is needed because add shrinks proposed, and once it
                // is empty it no longer matches the drink.
                long after = countMatching(player, new ItemStack(item, 1));
                // Success requires that add reported true, consumed the whole stack and raised the
                // matching count by exactly one, e.g. 3 before must give 4 after.
                if (!stored || !proposed.isEmpty() || after != before + 1L) {
                    // The reservation is returned only if the snapshot, money included, was
                    // restored; otherwise the unit stays consumed.
                    if (restoreInventory(player, snapshot, stockKey, epoch, itemId)) {
                        data.rollbackOne(stockKey, epoch, itemId);
                    }
                    return TransactionResult.rejected("inventory_full_rolled_back");
                }
                player.getInventory().setChanged();
                // Runs only after the count check passed, with the gain snapshot captured before
                // insertion, and reports one delivered unit.
                ConfirmedInventoryGain.afterCommit(
                        player, gainSnapshot, new ItemStack(item, 1), 1);
                return new TransactionResult(true, "ok", 1, money);
            } catch (RuntimeException failure) {
                if (restoreInventory(player, snapshot, stockKey, epoch, itemId)) {
                    data.rollbackOne(stockKey, epoch, itemId);
                }
                LOGGER.error(
                        "DTC paid vending transaction failed for {} / {} / {}",
                        stockKey,
                        epoch,
                        itemId,
                        failure
                );
                return TransactionResult.rejected("transaction_error_rolled_back");
            }
        }
    }

    /**
     * Applies rank and equipment pricing to a quantity of one at the reviewed unit price.
     */
    static int vendingTotal(int reviewedPrice, int rank, int equipmentBasisPoints) {
        return FairTermsPricing.buy(reviewedPrice, 1, rank, equipmentBasisPoints);
    }

    /**
     * Accepts any empty main slot or a matching stackable stack below its maximum, but the offhand
     * counts only when it already holds a partial matching stack, not when it is empty.
     */
    private static boolean canAccept(Player player, ItemStack stack) {
        for (ItemStack existing : player.getInventory().items) {
            if (existing.isEmpty() || hasRemainingSpace(existing, stack)) {
                return true;
            }
        }
        // slot 40 is the offhand
        return hasRemainingSpace(player.getInventory().getItem(40), stack);
    }

    /**
     * An empty stack returns false here; empty main slots are handled separately by the caller.
     */
    private static boolean hasRemainingSpace(ItemStack existing, ItemStack proposed) {
        return !existing.isEmpty()
                && ItemStack.isSameItemSameComponents(existing, proposed)
                && existing.isStackable()
                && existing.getCount() < existing.getMaxStackSize();
    }

    /**
     * Counts the main slots plus the offhand, matching item and components, so a drink that add
     * places anywhere in these slots is still seen by the delta check.
     */
    private static long countMatching(Player player, ItemStack prototype) {
        long total = 0L;
        for (ItemStack stack : player.getInventory().items) {
            if (ItemStack.isSameItemSameComponents(stack, prototype)) {
                total += stack.getCount();
            }
        }
        ItemStack offhand = player.getInventory().getItem(40);
        if (ItemStack.isSameItemSameComponents(offhand, prototype)) {
            total += offhand.getCount();
        }
        return total;
    }

    private boolean restoreInventory(
            Player player,
            CurrencyAdapter.InventorySnapshot snapshot,
            String stockKey,
            long epoch,
            String itemId
    ) {
        // True means the snapshot was fully applied and the caller may return the reserved unit;
        // false leaves the unit consumed.
        try {
            currency.restore(player, snapshot);
            return true;
        } catch (RuntimeException restorationFailure) {
            // Restoration failure is an unresolved inventory-ownership state.
            // Keep the reservation consumed rather than risking duplicated Money.
            LOGGER.error(
                    "DTC could not restore a failed vending inventory transaction for {} / {} / {}; "
                            + "the stock unit remains consumed to prevent duplication",
                    stockKey,
                    epoch,
                    itemId,
                    restorationFailure
            );
            return false;
        }
    }

    public record TransactionResult(
            boolean success,
            String reason,
            int quantity,
            int money
    ) {
        /**
         * Every rejection reports zero quantity and zero money, so callers can rely on these
         * fields for failed purchases.
         */
        private static TransactionResult rejected(String reason) {
            return new TransactionResult(false, reason, 0, 0);
        }
    }
}

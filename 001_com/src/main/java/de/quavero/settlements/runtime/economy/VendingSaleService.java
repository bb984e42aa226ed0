/*
 * Sells items from one slot of a player's main inventory for currency on the server thread,
 * rejecting the sale if the player's session changes between validation and commit. sell records a
 * snapshot of the player's level, connection, open menu, selected hotbar slot and game tick. It
 * then checks the authenticated terms and the verified quote against the catalog, asks
 * TraderTransactionService for a sale plan, and has VendingSaleInventoryScope prepare the item
 * removal and payout. Before committing that scope it repeats the snapshot and price checks. A
 * per-thread Attempt makes a nested call fail both itself and the outer sale.
 */
package de.quavero.settlements.runtime.economy;

import de.ixvenia.dtccore.api.CharacterProgressionApi;

import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public final class VendingSaleService {
    /**
     * Holds the attempt running on this thread. A nested sell call finds it, flags it invalidated
     * so that the outer call fails its final check, and is itself rejected.
     */
    private static final ThreadLocal<Attempt> ACTIVE = new ThreadLocal<>();

    private final CurrencyAdapter currency = new CurrencyAdapter();

    public Result sell(
            ServerPlayer player,
            int sellerSlot,
            int requestedQuantity,
            TraderCatalog.Snapshot catalog,
            Map<String, TraderMenuData.SellQuoteView> verifiedQuotes,
            int authenticatedCount,
            int authenticatedTotal,
            BooleanSupplier valid
    ) {
        var attempt = ACTIVE.get();
        if (attempt != null) {
            attempt.invalidated = true;
            return Result.rejected("reentrant_sale");
        }
        // Exact class comparison rejects every subclass of ServerPlayer. A null supplier is
        // refused because valid is polled twice later.
        if (player == null || player.getClass() != ServerPlayer.class || valid == null || player.level().isClientSide()) {
            return Result.rejected("server_only");
        }
        attempt = new Attempt();
        // Set before the try so that the finally block always clears it, including after an early
        // rejection.
        ACTIVE.set(attempt);
        try {
            var witness = CharacterProgressionApi.providerWitness();
            var seller = player.getInventory();
            var level = player.serverLevel();
            var server = level.getServer();
            // The inventory, level, server and player list must each be exactly the listed vanilla
            // class.
            if (seller.getClass() != Inventory.class
                    || level.getClass() != ServerLevel.class
                    || !nativeServerAndList(server)) {
                return Result.rejected("invalid_owner");
            }
            // These captured values are the snapshot that sameOwner compares against, here and
            // again just before commit. Because the game time is included, the whole sale must
            // finish within one tick.
            var playerId = player.getUUID();
            var connection = player.connection;
            var menu = player.containerMenu;
            var selectedSlot = seller.selected;
            var tick = level.getGameTime();
            if (!sameOwner(player, seller, level, playerId, connection, menu, selectedSlot, tick)
                    || !valid.getAsBoolean()) {
                return Result.rejected("invalid_owner");
            }

            // When the provider witness is unbound, only requests with an authenticated count of
            // zero may proceed.
            if (!witness.bound() && authenticatedCount != 0) {
                return Result.rejected("price_changed");
            }
            // A null result rejects the request. The returned terms are checked again through
            // stillCurrent just before commit.
            var terms = FairTermsAccess.admit(player, authenticatedCount, authenticatedTotal);
            if (terms == null) {
                return Result.rejected("price_changed");
            }
            if (!currency.available(catalog)) {
                return Result.rejected("currency_unavailable");
            }
            if (!InventoryDelivery.available(seller)) {
                return Result.rejected("currency_unavailable");
            }
            var slots = seller.items;
            // The slot must index the main item list, and the quantity must lie in 1..64, so 0 and
            // 65 are both rejected.
            if (sellerSlot < 0 || sellerSlot >= slots.size()
                    || requestedQuantity <= 0 || requestedQuantity > 64) {
                return Result.rejected("invalid_quantity");
            }
            var source = slots.get(sellerSlot);
            var sourceItem = BuiltInRegistries.ITEM.getKey(source.getItem()).toString();
            var offer = catalog.entry(sourceItem);
            var verifiedSaleView = verifiedQuotes.get(sourceItem);
            // The verified quote's terms must equal the catalog's current quote terms for this
            // item id, so a quote built against older prices is refused.
            if (offer == null || !offer.active()
                    || verifiedSaleView == null
                    || !verifiedSaleView.terms().equals(offer.quoteTerms())) {
                return Result.rejected("not_in_verified_catalog");
            }
            var saleOption = TraderTransactionService.selectedSalePlan(
                    slots,
                    sellerSlot,
                    requestedQuantity,
                    offer,
                    authenticatedCount,
                    authenticatedTotal
            );
            if (saleOption.isEmpty()) {
                return Result.rejected("insufficient_safe_items");
            }
            var plan = saleOption.orElseThrow();
            // This is an identity comparison: the plan must point at the exact stack object in
            // sellerSlot, not a copy or a stack from another slot.
            if (plan.stack() != source) {
                return Result.rejected("removal_unconfirmed");
            }
            var currencyId = currency.resolveCurrency().orElse(null);
            if (currencyId == null) {
                return Result.rejected("currency_unavailable");
            }

            // The currency is passed as a one-item template stack together with the planned
            // payout. A null result is reported as a rolled-back full inventory.
            var templateOption = VendingSaleInventoryScope.prepare(
                    seller,
                    sellerSlot,
                    source,
                    plan.quantity(),
                    new ItemStack(currencyId),
                    plan.payout()
            );
            if (templateOption == null) {
                return Result.rejected("inventory_full_rolled_back");
            }
            // Try-with-resources closes the scope on every exit, whether it is one of the
            // rejections below or the committed path.
            try (var currencyScope = templateOption) {
                if (!currencyScope.notifyChanges()) {
                    return Result.rejected("removal_unconfirmed");
                }
                // Everything is checked again after the change notification: terms, supplier,
                // session snapshot, the reentry flag, the original stack in the selected slot and
                // the witness state. Any difference rejects the sale before commit.
                if (!terms.stillCurrent()
                        || !valid.getAsBoolean()
                        || !sameOwner(player, seller, level, playerId, connection, menu, selectedSlot, tick)
                        || attempt.invalidated
                        || !currencyScope.originalCurrent(selectedSlot)
                        || witness.bound() && !witness.current()
                        || !witness.bound() && authenticatedCount != 0) {
                    return Result.rejected("price_changed");
                }

                attempt.claimed = true;
                currencyScope.commit();
                return new Result(true, "ok", plan.quantity(), plan.payout());
            }
        } finally {
            ACTIVE.remove();
        }
    }

    private static boolean nativeServerAndList(MinecraftServer server) {
        // Names are compared as strings, which accepts only the dedicated or integrated server and
        // player-list classes without referencing those classes directly.
        var serverName = server.getClass().getName();
        if (!serverName.equals("net.minecraft.server.dedicated.DedicatedServer")
                && !serverName.equals("net.minecraft.client.server.IntegratedServer")) {
            return false;
        }
        var listName = server.getPlayerList().getClass().getName();
        return listName.equals("net.minecraft.server.dedicated.DedicatedPlayerList")
                || listName.equals("net.minecraft.client.server.IntegratedPlayerList");
    }

    private static boolean sameOwner(
            ServerPlayer player,
            Inventory seller,
            ServerLevel level,
            UUID playerId,
            ServerGamePacketListenerImpl connection,
            AbstractContainerMenu menu,
            int selectedSlot,
            long tick
    ) {
        // Returns true only if all of these hold: the call is on the server thread in the same
        // tick; each captured reference and the selected slot still match; the player list maps
        // the id to this player; and the player is alive, not removed, not a spectator, not in
        // instant-build mode and not disconnected.
        var server = level.getServer();
        return player.level() == level
                && level.getGameTime() == tick
                && server.isSameThread()
                && player.containerMenu == menu
                && player.connection == connection
                && player.getInventory() == seller
                && seller.selected == selectedSlot
                && playerId.equals(player.getUUID())
                && server.getPlayerList().getPlayer(playerId) == player
                && !player.isRemoved()
                && player.isAlive()
                && !player.isSpectator()
                && !player.getAbilities().instabuild
                && !player.hasDisconnected();
    }

    /**
     * Per-call flags. A reentrant call sets invalidated, which makes the outer sale reject at its
     * final check.
     */
    private static final class Attempt {
        private boolean invalidated;
        private boolean claimed;
    }

    public record Result(boolean success, String reason, int quantity, int money) {
        /**
         * Every rejection carries a reason code and reports zero quantity and zero money.
         */
        private static Result rejected(String reason) {
            return new Result(false, reason, 0, 0);
        }
    }

}

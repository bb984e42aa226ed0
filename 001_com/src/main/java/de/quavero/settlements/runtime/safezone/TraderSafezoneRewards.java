/*
 * Pays a once-per-player currency greeting reward when a player interacts with the canonical
 * trader of a secured safezone. onCanonicalInteraction checks the thread, player, villager and
 * reach, loads saved safezone data and tests eligibility. It then grants starter trader XP,
 * resolves the currency item and calls deliver. deliver claims the reward in saved data while
 * holding a lock on that data, deposits the pending amount, measures the real change in balance
 * and records it. Any shortfall stays pending for a later interaction, and both amounts are
 * reported to the player as messages.
 */
package de.quavero.settlements.runtime.safezone;

import com.mojang.logging.LogUtils;

import de.quavero.settlements.runtime.economy.CurrencyAdapter;
import de.quavero.settlements.runtime.index.MacroPlanTraderChain;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

/** Pays the safezone greeting reward when a player interacts with the canonical trader. */
public final class TraderSafezoneRewards {
    private static final Logger LOGGER = LogUtils.getLogger();

    private TraderSafezoneRewards() {}

    public static void onCanonicalInteraction(ServerPlayer player, Villager villager,
            MacroPlanTraderChain.Trader canonical) {
        MinecraftServer server = player.serverLevel().getServer();
        if (!server.isSameThread()) throw new IllegalStateException("safezone reward requires server thread");
        // Reach is tested against the villager's bounding box with no extra distance; any failed
        // check ends the call silently, before any claim is made.
        if (player.isRemoved() || !player.isAlive() || player.isSpectator()
                || !villager.isAlive() || villager.level() != player.serverLevel()
                || !player.canInteractWithEntity(villager.getBoundingBox(), 0.0)) return;
        TraderSafezoneSavedData data = TraderSafezoneSavedData.find(server);
        // Without saved safezone data there is nothing to claim against, so no reward and no XP.
        if (data == null) return;
        TraderSafezoneSavedData.View zone = data.state(canonical.settlementUuid()).orElse(null);
        if (!eligible(zone, canonical, villager.getUUID(), villager.blockPosition(),
                player.serverLevel().dimension().location().toString(),
                TraderSafezoneService.allowsTrading(server, canonical.settlementUuid())))
            return;
        // XP is granted before the currency lookup, so it is handed out even when no currency item
        // resolves or delivery later fails.
        StarterTraderXp.onSecuredInteraction(player, canonical);
        CurrencyAdapter currency = new CurrencyAdapter();
        var moneyOptional = currency.resolveCurrency();
        // With no resolved currency item, the reward claim is left untouched for a later
        // interaction.
        if (moneyOptional.isEmpty()) return;
        Item money = moneyOptional.get();
        DeliveryResult result;
        try {
            result = deliver(data, canonical.settlementUuid(), player.getUUID(),
                new CurrencyAccess<CurrencyAdapter.InventorySnapshot>() {
                    @Override public boolean available() { return currency.available(player); }
                    @Override public CurrencyAdapter.InventorySnapshot snapshot() { return currency.snapshot(player); }
                    @Override public long balance() { return countMoney(player, money); }
                    @Override public void deposit(int amount) { currency.deposit(player, amount); }
                    @Override public void restore(CurrencyAdapter.InventorySnapshot earlier) { currency.restore(player, earlier); }
                });
        } catch (RuntimeException failure) {
            // Logged and dropped; no retry during this interaction.
            LOGGER.error("Safezone greeting delivery failed for site {} player {}; no retry in this interaction",
                    canonical.settlementUuid(), player.getUUID(), failure);
            return;
        }
        // Delivery is already recorded at this point; only the chat messages are skipped for a
        // player without a network connection.
        if (player.connection == null) return;
        if (result.inserted() > 0) {
            // Pushes the changed inventory slots to the client before the message arrives.
            player.inventoryMenu.broadcastChanges();
            player.sendSystemMessage(Component.translatable(
                    "message.b7_settlements.safezone_reward_received",
                    amountLabel(result.inserted(), money)), false);
        }
        // A partial deposit sends both messages, e.g. 6 inserted of 10 pending reports 6 received
        // and 4 pending.
        if (result.pending() > 0) {
            player.sendSystemMessage(Component.translatable(
                    "message.b7_settlements.safezone_reward_pending",
                    amountLabel(result.pending(), money)), false);
        }
    }

    /**
     * Every identifier must agree across the saved view, the canonical trader and the live
     * villager: settlement, trader POI, entity UUID and dimension. The anchor must also match both
     * the canonical position and the villager's current block. A null view or disabled trading
     * always fails.
     */
    static boolean eligible(TraderSafezoneSavedData.View view, MacroPlanTraderChain.Trader canonical,
            UUID villager, BlockPos position, String dimension, boolean trading) {
        return view != null && trading && view.phase() == TraderSafezonePhase.SECURED
                && view.releasedTrader()
                && view.settlementUuid().equals(canonical.settlementUuid())
                && view.traderPoiUuid().equals(canonical.traderPoiUuid())
                && canonical.traderEntityUuid().equals(villager)
                && view.dimension().equals(dimension)
                && dimension.equals(canonical.anchor().position().dimension())
                && view.canonicalTraderAnchor().equals(canonical.anchor().position().blockPos())
                && view.canonicalTraderAnchor().equals(position);
    }

    private static Component amountLabel(int amount, Item money) {
        // Produces a label such as the amount followed by a space and the item's display name.
        return Component.literal(amount + " ").append(new ItemStack(money).getHoverName());
    }

    private static long countMoney(ServerPlayer player, Item money) {
        return countMoney(player.getInventory().items, player.getInventory().getItem(40), money);
    }

    /**
     * Sums the main inventory plus the offhand slot (index 40) in a long; e.g. stacks of 64 and 10
     * plus 3 in the offhand give 77. Armor slots are not counted.
     */
    static long countMoney(Iterable<ItemStack> inventory, ItemStack offhand, Item money) {
        long total = 0L;
        for (ItemStack stack : inventory) if (stack.is(money)) total += stack.getCount();
        return total + (offhand.is(money) ? offhand.getCount() : 0);
    }

    /** Currency operations used by greeting delivery. */
    interface CurrencyAccess<S> {
        boolean available();
        S snapshot();
        /** Total amount of currency currently held. */
        long balance();
        void deposit(int requested);
        void restore(S snapshot);
    }

    /**
     * newClaim is true only when this call created the claim; inserted plus pending always equals
     * the amount pending when deliver read it.
     */
    record DeliveryResult(boolean newClaim, int inserted, int pending) {}

    /**
     * Claims the reward before touching the inventory and records what was
     * actually delivered. A failure restores the inventory snapshot; if that
     * restore fails too, the claim is marked for explicit recovery.
     */
    static <S> DeliveryResult deliver(TraderSafezoneSavedData data, UUID site, UUID player,
            CurrencyAccess<S> currency) {
        // Locking on the saved data serialises claim, deposit and record, so two interactions
        // cannot both deliver the same pending amount.
        synchronized (data) {
            // When currency is unavailable nothing is claimed; the stored pending amount is only
            // reported, or 0 if no reward exists yet.
            if (!currency.available()) {
                return new DeliveryResult(false, 0,
                        data.greetingReward(site, player)
                                .map(TraderSafezoneSavedData.GreetingReward::pending)
                                .orElse(0));
            }
            // Reserve the claim before touching currency.
            boolean newClaim = data.claimGreetingReward(site, player);
            // orElseThrow relies on claimGreetingReward having created or kept a record for this
            // site and player.
            var reward = data.greetingReward(site, player).orElseThrow();
            if (reward.recoveryRequired()) {
                throw new IllegalStateException("safezone greeting requires explicit recovery");
            }
            int pending = reward.pending();
            // A pending amount of 0 means the reward was already fully delivered earlier.
            if (pending == 0) return new DeliveryResult(newClaim, 0, 0);
            S snapshot = currency.snapshot();
            try {
                // Only the measured balance change counts as delivered.
                long beforeDelivery = currency.balance();
                currency.deposit(pending);
                long afterDelivery = currency.balance();
                // subtractExact throws ArithmeticException on overflow, which lands in the
                // rollback below. Example: a balance going from 40 to 45 with 10 pending gives
                // inserted 5 and leaves 5 pending.
                long delivered = Math.subtractExact(afterDelivery, beforeDelivery);
                if (delivered < 0L || delivered > pending) {
                    throw new IllegalStateException("currency delivery changed an unexpected amount");
                }
                // The cast cannot truncate because delivered was just checked to lie between 0 and
                // pending, which is an int.
                int inserted = (int) delivered;
                data.recordGreetingDelivery(site, player, inserted);
                return new DeliveryResult(newClaim, inserted, pending - inserted);
            } catch (RuntimeException | Error effectFailure) {
                try {
                    currency.restore(snapshot);
                } catch (RuntimeException | Error restoreFailure) {
                    effectFailure.addSuppressed(restoreFailure);
                    // Rollback failed; block the claim until explicit recovery.
                    data.requireGreetingRecovery(site, player);
                }
                // The original failure is rethrown with any restore failure attached;
                // onCanonicalInteraction logs a RuntimeException, while an Error propagates
                // further.
                throw effectFailure;
            }
        }
    }
}

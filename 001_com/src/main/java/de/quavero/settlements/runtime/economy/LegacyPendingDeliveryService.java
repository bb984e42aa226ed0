/*
 * Puts a player's held legacy rewards into the live inventory, first pending money and then
 * pending mission items. Throughout, it checks that the player, session, server tick, mission
 * snapshot and saved-data instances captured at the start are unchanged. Each delivery follows a
 * begin, insert, complete sequence on the saved data. An attempt is started, the stack is
 * inserted, and the attempt is completed with the inserted and remainder counts. If state moved or
 * an exception occurred, the attempt is passed to the matching hold method instead. Any failed
 * check returns false and leaves the remaining rewards for a later call.
 */
package de.quavero.settlements.runtime.economy;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.mission.LegacyRewardCutover;
import de.quavero.settlements.runtime.mission.TraderMissionSavedData;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Delivers held legacy money and item rewards to an online player. */
public final class LegacyPendingDeliveryService {
    /**
     * With 100 pending items, at most 64 item attempts begin in one call.
     */
    private static final int MAX_ITEM_ATTEMPTS_PER_VISIT = 64;

    private LegacyPendingDeliveryService() {
    }

    /**
     * Inserts held legacy money and pending mission items into the player's
     * inventory while the player, session and saved data stay unchanged.
     */
    public static boolean deliver(ServerPlayer player) {
        // Dead, removed, disconnected or spectating players are refused before any state is read.
        if (player == null || player.isRemoved() || player.hasDisconnected()
                || !player.isAlive() || player.isSpectator()) return false;
        Level originalLevel = player.level();
        MinecraftServer server = originalLevel.getServer();
        ServerGamePacketListenerImpl originalConnection = player.connection;
        Inventory originalInventory = player.getInventory();
        boolean originalCreative = player.hasInfiniteMaterials();
        if (server == null || !server.isSameThread()
                || server.getPlayerList().getPlayer(player.getUUID()) != player) return false;
        // stillCurrent compares against this tick, so the whole delivery has to finish within the
        // same server tick.
        int originalTick = server.getTickCount();
        // An exception from the body or from closing the scope is caught below and turns into
        // false.
        try (LegacyPendingDeliveryScope scope = LegacyPendingDeliveryScope.open()) {
            // Re-reads every session fact on each call, so any later verify sees changes made by
            // the inserts or saved-data calls.
            BooleanSupplier stillCurrent = () -> LegacyPendingDeliveryScope.same(player,
                    server.getPlayerList().getPlayer(player.getUUID()), originalConnection,
                    player.connection, originalLevel, player.level(), originalInventory,
                    player.getInventory(), originalTick, server.getTickCount(), player.isAlive(),
                    player.isRemoved(), player.hasDisconnected(), server.isSameThread())
                    && !player.isSpectator()
                    && player.hasInfiniteMaterials() == originalCreative;
            if (!scope.verify(stillCurrent)) return false;
        CharacterProgressionApi.MissionSnapshot mission = CharacterProgressionApi
                .missionSnapshot(player.getUUID());
        // Only a READY mission read with an enrollment goes on.
        if (mission.status() != CharacterProgressionApi.MissionReadStatus.READY
                || mission.enrollment().isEmpty() || !scope.verify(stillCurrent)) return false;
        LegacyRewardCutover.View legacy =
                mission.enrollment().orElseThrow().legacy();
        TraderEconomySavedData economy =
                TraderEconomySavedData.get(server);
        TraderMissionSavedData missions =
                TraderMissionSavedData.get(server);
        economy.requireUsable();
        missions.requireUsable();
        // Adds two things to the session check: the mission snapshot must still equal the first
        // one, and both saved-data objects must still be the instances fetched above.
        BooleanSupplier currentWithState = () -> scope.verify(
                () -> stillCurrent.getAsBoolean()
                        && mission.equals(CharacterProgressionApi
                                .missionSnapshot(player.getUUID())),
                () -> TraderEconomySavedData.get(server) == economy
                        && TraderMissionSavedData.get(server) == missions
                        && stillCurrent.getAsBoolean());
        if (!scope.verify(currentWithState)) return false;

        // Held money is delivered before pending items.
        if (legacy.money().state()
                == LegacyRewardCutover.State.HELD_UNATTRIBUTED
                && economy.pendingMoney(player.getUUID()) > 0) {
            CurrencyAdapter currency = new CurrencyAdapter();
            // The prototype is empty when currency is unavailable or unresolved. Money is then
            // skipped, but items are still processed.
            ItemStack moneyPrototype = currency.available(player)
                    ? currency.resolveCurrency().map(ItemStack::new)
                            .orElse(ItemStack.EMPTY)
                    : ItemStack.EMPTY;
            if (!scope.verify(currentWithState)) return false;
            if (!moneyPrototype.isEmpty()) {
                boolean moneyFault = false;
                LegacyPendingDeliveries.Attempt attempt = economy
                        .beginPendingMoney(player.getUUID(), legacy.money());
                // A null attempt skips money without failing, and the item loop still runs.
                if (attempt != null) {
                    try {
                        // Before inserting, the attempt itself must still be current; otherwise it
                        // is held and the call stops.
                        if (!scope.verify(() -> currentWithState.getAsBoolean()
                                && economy.currentPendingMoney(attempt))) {
                            economy.holdPendingMoney(attempt);
                            return false;
                        }
                        // The baseline is captured before the insert so afterCommit can relate it
                        // to the confirmed count.
                        ConfirmedInventoryGain.Snapshot baseline =
                                ConfirmedInventoryGain.capture(player);
                        InventoryDelivery.Result money = InventoryDelivery
                                .insert(originalInventory, moneyPrototype,
                                        attempt.receipt().requested());
                        boolean postInsertCurrent = scope.verify(currentWithState);
                        if (!postInsertCurrent) {
                            economy.holdPendingMoney(attempt);
                            return false;
                        }
                        // If completion is refused, the call returns false and afterCommit does
                        // not run.
                        if (!economy.completePendingMoney(attempt,
                                money.inserted(), money.remainder())) return false;
                        ConfirmedInventoryGain.afterCommit(player, baseline,
                                moneyPrototype, money.inserted());
                    } catch (RuntimeException rare) {
                        economy.holdPendingMoney(attempt);
                        moneyFault = true;
                    }
                    if (moneyFault) return false;
                }
            }
        }

        // index advances only past skipped entries. After a delivery, the same index is read again
        // from a freshly fetched list.
        int index = 0;
        int attempted = 0;
        // The limit is fixed from the list size at the start, so the loop runs at most that many
        // times.
        int attemptLimit = missions.pendingItems(player.getUUID()).size();
        for (int attemptCount = 0;
                attemptCount < attemptLimit
                        && attempted < MAX_ITEM_ATTEMPTS_PER_VISIT;
                attemptCount++) {
            if (!scope.verify(currentWithState)) return false;
            List<TraderMissionSavedData.PendingItem> pending = missions
                    .pendingItems(player.getUUID());
            // The loop stops when index passes the list end or the items state is not
            // HELD_UNATTRIBUTED.
            if (index >= pending.size()
                    || legacy.items().state()
                            != LegacyRewardCutover.State.HELD_UNATTRIBUTED) break;
            ItemStack prototype = prototype(pending.get(index).itemId());
            // The pending list must still equal the one read in this iteration before an attempt
            // begins.
            if (!scope.verify(() -> currentWithState.getAsBoolean()
                    && missions.pendingItems(player.getUUID()).equals(pending)))
                return false;
            if (prototype.isEmpty()) {
                // Superseded or unknown item ids are skipped and stay pending.
                index++;
                continue;
            }
            LegacyPendingDeliveries.Attempt attempt = missions
                    .beginPendingItem(player.getUUID(), legacy.items(),
                            index);
            // A null attempt ends item delivery, which then proceeds to the final check.
            if (attempt == null) break;
            attempted++;
            boolean itemFault = false;
            try {
                if (!scope.verify(() -> currentWithState.getAsBoolean()
                        && missions.currentPendingItem(attempt))) {
                    missions.holdPendingItem(attempt);
                    return false;
                }
                ConfirmedInventoryGain.Snapshot baseline =
                        ConfirmedInventoryGain.capture(player);
                InventoryDelivery.Result item = InventoryDelivery
                        .insert(originalInventory, prototype,
                                attempt.receipt().requested());
                boolean postInsertCurrent = scope.verify(currentWithState);
                if (!postInsertCurrent) {
                    missions.holdPendingItem(attempt);
                    return false;
                }
                if (!missions.completePendingItem(attempt, item.inserted(),
                        item.remainder())) return false;
                ConfirmedInventoryGain.afterCommit(player, baseline, prototype,
                        item.inserted());
                // A non-zero remainder means not all of the requested count fit, so no further
                // items are tried.
                if (item.remainder() != 0) {
                    break;
                }
            } catch (RuntimeException rare) {
                missions.holdPendingItem(attempt);
                itemFault = true;
            }
            if (itemFault) return false;
        }
            // The result depends on a final check after all work, so a change during the last step
            // still gives false.
            return scope.verify(currentWithState);
        } catch (RuntimeException closeFault) {
            return false;
        }
    }

    private static ItemStack prototype(String itemId) {
        // Superseded ids and ids that don't parse or aren't registered give EMPTY. Otherwise a
        // one-count stack is returned, and the real amount comes from the attempt's requested
        // count.
        if (SurvivalInstinctContentPolicy.isSuperseded(itemId)) return ItemStack.EMPTY;
        ResourceLocation parsed = ResourceLocation.tryParse(itemId);
        Item item = parsed == null ? null
                : BuiltInRegistries.ITEM.getOptional(parsed).orElse(null);
        return item == null ? ItemStack.EMPTY : new ItemStack(item, 1);
    }
}

/*
 * Runs one game test that checks paid single-unit vending purchases against real player
 * inventories, the physical currency and the shared stock ledger. It generates offers for the
 * first tier that succeeds, creates registered server players with embedded connections, and then
 * runs four scenarios in order: an exactly funded purchase, two buyers contending for the last
 * stock unit, a full inventory that must be rolled back, and an inventory left stopped by a
 * rejected restoration. Each scenario after the first uses its own fresh ledger and its own key
 * derived from the base stock key, so leftover reservations cannot leak between scenarios. Every
 * player created is tracked in shared lists and removed in a finally block, even when an assertion
 * fails.
 */
package de.quavero.settlements.runtime.vending;

import com.mojang.authlib.GameProfile;

import de.calsator.world.port211.gametest.BuiltinTestFunctions;
import de.calsator.world.port211.gametest.FunctionGameTestInstance;
import de.calsator.world.port211.gametest.TestData;
import de.calsator.world.port211.gametest.TestEnvironmentDefinition;
import de.quavero.settlements.runtime.economy.CurrencyAdapter;
import de.quavero.settlements.runtime.economy.InventoryDelivery;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

/**
 * Supplies the always-pass builtin function only to satisfy the superclass; the real checks come
 * from the overridden run method.
 */
public final class VendingTransactionGameTestInstance extends FunctionGameTestInstance {
    public VendingTransactionGameTestInstance(TestData<Holder<TestEnvironmentDefinition<?>>> data) {
        super(BuiltinTestFunctions.ALWAYS_PASS, data);
    }

    @Override
    public void run(GameTestHelper helper) {
        // Every assertion runs inside this one succeedIf callback, so the first failed check ends
        // the test and the finally block still cleans up the players.
        helper.succeedIf(() -> {
            CurrencyAdapter currency = new CurrencyAdapter();
            // Checked before any player exists, because each later deposit, count and withdrawal
            // depends on the currency item resolving.
            helper.assertTrue(currency.available(), "full-modpack vending test requires Survival Instinct Money");
            ServerLevel level = helper.getLevel();
            List<ServerPlayer> players = new ArrayList<>();
            List<EmbeddedChannel> channels = new ArrayList<>();
            try {
                VendingStockService service = new VendingStockService();
                VendingTransactionService transactions = new VendingTransactionService();
                // Converts the world time to a one-based day number, e.g. day time 30000 gives
                // floorDiv 1, plus 1 gives day 2, and lets the stock service map that day to an
                // epoch.
                long epoch = service.stockEpoch(Math.floorDiv(level.getDayTime(), 24000L) + 1L);
                // The absolute position of the test structure's origin, packed into a long, makes
                // the key unique to this test placement.
                String stockKey = "gametest/vending/" + helper.absolutePos(BlockPos.ZERO).asLong();
                TierOffers tierOffers = firstAvailableTier(service, level, stockKey, epoch);
                // The first offer of the chosen tier drives most scenarios; this throws if the
                // tier produced no offers.
                VendingStockService.Offer offer = tierOffers.offers().getFirst();
                Item drink = BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(offer.itemId())).orElseThrow();
                VendingStockSavedData data = new VendingStockSavedData();
                ServerPlayer buyer = player(level, "vending_exact", players, channels);

                // The buyer is funded with exactly one unit price, so the later balance checks
                // have no slack for an overcharge.
                helper.assertTrue(currency.deposit(buyer, offer.unitPrice()).complete(),
                        "test buyer must receive exact Survival Instinct Money funding");
                long money = currency.count(buyer);
                int itemsBefore = count(buyer, drink);

                VendingTransactionService.TransactionResult success = transactions.buyOne(buyer, data, stockKey, epoch, offer);
                helper.assertTrue(success.success(), "funded paid vending purchase must succeed");
                helper.assertValueEqual(success.quantity(), 1, "one click purchase quantity");
                helper.assertValueEqual(success.money(), offer.unitPrice(), "exact paid price");
                helper.assertValueEqual(currency.count(buyer), money - offer.unitPrice(),
                        "physical Survival Instinct Money withdrawal");
                helper.assertValueEqual(count(buyer, drink), itemsBefore + 1, "exactly one delivered drink");
                // Reading remaining after the purchase shows that exactly one unit was reserved in
                // the shared ledger, e.g. a cycle quantity of 6 must leave 5.
                helper.assertValueEqual(
                        data.remaining(stockKey, epoch, offer.itemId(), offer.cycleQuantity()),
                        offer.cycleQuantity() - 1,
                        "exactly one consumed shared-stock unit"
                );

                VendingStockSavedData contentionData = new VendingStockSavedData();
                String contentionKey = stockKey + "/last-unit";
                // Reserves cycleQuantity minus one units up front, e.g. 4 of 5, so the two buyers
                // below compete for a single remaining unit.
                for (int index = 1; index < offer.cycleQuantity(); index++) {
                    helper.assertTrue(contentionData.reserveOne(
                            contentionKey, epoch, offer.itemId(), offer.cycleQuantity()
                    ), "last-unit contention setup reservation");
                }
                ServerPlayer first = player(level, "vending_first", players, channels);
                ServerPlayer second = player(level, "vending_second", players, channels);
                helper.assertTrue(currency.deposit(first, offer.unitPrice()).complete(), "first buyer funding");
                helper.assertTrue(currency.deposit(second, offer.unitPrice()).complete(), "second buyer funding");
                // The two purchases run one after another on the same ledger and key, so the
                // second sees the unit the first one consumed.
                VendingTransactionService.TransactionResult firstLastUnit = transactions.buyOne(
                        first, contentionData, contentionKey, epoch, offer);
                VendingTransactionService.TransactionResult secondLastUnit = transactions.buyOne(
                        second, contentionData, contentionKey, epoch, offer);
                helper.assertTrue(firstLastUnit.success(), "first contender must receive the last unit");
                helper.assertTrue(!secondLastUnit.success()
                                && "out_of_stock".equals(secondLastUnit.reason()),
                        "second contender must fail without money or item loss");
                // The second buyer was funded with one unit price and must still hold exactly that
                // amount.
                helper.assertValueEqual(
                        currency.count(second),
                        (long) offer.unitPrice(),
                        "out-of-stock contender money remains untouched"
                );
                helper.assertValueEqual(count(second, drink), 0, "out-of-stock contender gets no item");

                // The price must stay below one currency stack's size so that price plus one coins
                // still fits in a single slot, e.g. price 10 and stack size 64 gives 11 coins.
                VendingStockService.Offer cheapOffer = tierOffers.offers().stream()
                        .filter(candidate -> candidate.unitPrice()
                                < new ItemStack(currency.resolveCurrency().orElseThrow()).getMaxStackSize())
                        .findFirst()
                        .orElseThrow(() -> new AssertionError(
                                "vending test needs an offer cheaper than one Money stack"));
                Item cheapItem = BuiltInRegistries.ITEM
                        .getOptional(ResourceLocation.parse(cheapOffer.itemId()))
                        .orElseThrow();
                ServerPlayer full = player(level, "vending_full", players, channels);
                var inventory = full.getInventory();
                // Fills every main slot with full cobblestone stacks, so no main slot is empty or
                // has room for the drink.
                for (int index = 0; index < inventory.items.size(); index++) {
                    inventory.items.set(index, new ItemStack(Blocks.COBBLESTONE.asItem(),
                            new ItemStack(Blocks.COBBLESTONE.asItem()).getMaxStackSize()));
                }
                // Slot 0 holds the currency instead; it is a different item from the drink, so it
                // offers no merging room, and the buyer can still afford the drink.
                inventory.items.set(0, new ItemStack(currency.resolveCurrency().orElseThrow(),
                        cheapOffer.unitPrice() + 1));
                inventory.setChanged();
                VendingStockSavedData rollbackData = new VendingStockSavedData();
                String rollbackKey = stockKey + "/rollback";
                long moneyBeforeFull = currency.count(full);
                // The service finds no free slot and rejects before money is withdrawn, so the
                // checks below confirm that nothing changed.
                VendingTransactionService.TransactionResult rolledBack = transactions.buyOne(
                        full, rollbackData, rollbackKey, epoch, cheapOffer);
                helper.assertTrue(!rolledBack.success()
                                && "inventory_full_rolled_back".equals(rolledBack.reason()),
                        "full inventory must reject and roll back the purchase");
                helper.assertValueEqual(currency.count(full), moneyBeforeFull,
                        "failed delivery restores all physical Money");
                helper.assertValueEqual(count(full, cheapItem), 0, "failed delivery leaves no free drink");
                helper.assertValueEqual(
                        rollbackData.remaining(rollbackKey, epoch, cheapOffer.itemId(), cheapOffer.cycleQuantity()),
                        cheapOffer.cycleQuantity(),
                        "failed delivery restores stock"
                );

                ServerPlayer blocked = player(level, "vending_stop", players, channels);
                // Funding happens before the inventory is stopped, while deposits into it are
                // still possible.
                helper.assertTrue(currency.deposit(blocked, offer.unitPrice()).complete(),
                        "stopped buyer receives funding before restoration becomes unconfirmed");
                CurrencyAdapter.InventorySnapshot blockedSnapshot = currency.snapshot(blocked);
                boolean restorationRejected = false;
                try {
                    // An empty slot list does not match the player's inventory layout, which is
                    // expected to raise IllegalStateException and mark this inventory as stopped.
                    currency.restore(blocked, new CurrencyAdapter.InventorySnapshot(List.of(), ItemStack.EMPTY));
                } catch (IllegalStateException expected) {
                    restorationRejected = true;
                }
                helper.assertTrue(restorationRejected, "wrong restoration layout must be rejected");
                helper.assertTrue(!InventoryDelivery.available(blocked.getInventory()),
                        "unconfirmed restoration must stop this exact inventory");
                VendingStockSavedData blockedData = new VendingStockSavedData();
                String blockedKey = stockKey + "/unconfirmed";
                // The encoded ledger is captured before any attempt, so each attempt can be
                // compared against the exact prior state.
                String beforeStop = blockedData.encode();
                // Repeats the purchase twice to show that the stop persists and is not cleared by
                // a first rejection.
                for (int repeated = 0; repeated < 2; repeated++) {
                    VendingTransactionService.TransactionResult stopped = transactions.buyOne(
                            blocked, blockedData, blockedKey, epoch, offer);
                    helper.assertTrue(!stopped.success()
                                    && "inventory_delivery_unavailable".equals(stopped.reason()),
                            "every later vending attempt must reject the stopped inventory");
                    helper.assertValueEqual(stopped.quantity(), 0, "blocked purchase delivers no quantity");
                    helper.assertValueEqual(stopped.money(), 0, "blocked purchase reports no charge");
                    helper.assertValueEqual(currency.count(blocked), (long) offer.unitPrice(),
                            "blocked buyer's physical Money remains intact");
                    helper.assertTrue(beforeStop.equals(blockedData.encode()),
                            "blocked purchase must preserve the complete stock ledger");
                    // A ledger that was reserved and then rolled back could encode the same way
                    // but would be dirty, so isDirty separates "never touched" from "touched and
                    // undone".
                    helper.assertTrue(!blockedData.isDirty(),
                            "a reserve/rollback round trip is not an acceptable stopped purchase");
                    helper.assertValueEqual(blockedData.maintenanceRuns(), 0,
                            "blocked purchase must not enter reservation maintenance");
                    CurrencyAdapter.InventorySnapshot after = currency.snapshot(blocked);
                    helper.assertValueEqual(after.items().size(), blockedSnapshot.items().size(),
                            "blocked purchase preserves inventory shape");
                    // Compares item, count and components slot by slot against the snapshot taken
                    // before the purchase attempts.
                    for (int index = 0; index < blockedSnapshot.items().size(); index++) {
                        helper.assertTrue(
                                ItemStack.matches(blockedSnapshot.items().get(index), after.items().get(index)),
                                "blocked purchase preserves item, count and components in slot " + index);
                    }
                    helper.assertTrue(
                            ItemStack.matches(blockedSnapshot.offhand(), after.offhand()),
                            "blocked purchase preserves offhand item, count and components");
                }
            } finally {
                // Runs whether the scenarios passed or threw, so no test player stays registered
                // on the server.
                closePlayers(level, players, channels);
            }
        });
    }

    /**
     * Tries tiers 1 to 6 in order and returns the first whose generation does not throw; when all
     * six throw, the last failure becomes the cause of the IllegalStateException.
     */
    private static TierOffers firstAvailableTier(
            VendingStockService service,
            ServerLevel level,
            String stockKey,
            long epoch
    ) {
        RuntimeException lastFailure = null;
        for (int tier = 1; tier <= 6; tier++) {
            try {
                return new TierOffers(
                        tier,
                        service.generate(level.getSeed(), stockKey, epoch, tier)
                );
            } catch (RuntimeException failure) {
                lastFailure = failure;
            }
        }
        throw new IllegalStateException(
                "no validated vending tier is available",
                lastFailure
        );
    }

    /**
     * Creates a server player with a random UUID under the given name and registers it through the
     * normal join path, so the inventory and player-list code paths behave as they do in play.
     */
    private static ServerPlayer player(
            ServerLevel level,
            String name,
            List<ServerPlayer> players,
            List<EmbeddedChannel> channels
    ) {
        var cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), name), false);
        ServerPlayer player = new ServerPlayer(
                level.getServer(), level, cookie.gameProfile(),
                cookie.clientInformation());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // The channel is recorded before the join call, so cleanup still finishes it if
        // placeNewPlayer throws.
        channels.add(new EmbeddedChannel(connection));
        players.add(player);
        level.getServer().getPlayerList().placeNewPlayer(
                connection, player, cookie);
        // Guards against the player list holding a different instance under this UUID, which would
        // make later removal and assertions act on the wrong player.
        if (level.getServer().getPlayerList().getPlayer(player.getUUID())
                != player) {
            throw new IllegalStateException(
                    "native test player registration did not retain this instance");
        }
        return player;
    }

    /**
     * Attempts every removal and every channel release, keeps the first RuntimeException and
     * attaches later ones as suppressed, then rethrows only after all cleanup has run.
     */
    private static void closePlayers(
            ServerLevel level,
            List<ServerPlayer> players,
            List<EmbeddedChannel> channels
    ) {
        RuntimeException failure = null;
        for (ServerPlayer player : players) {
            try {
                // Removes only the exact instance still registered under its UUID, so a player
                // that was never placed, or was replaced, is skipped.
                if (level.getServer().getPlayerList().getPlayer(player.getUUID())
                        == player) {
                    level.getServer().getPlayerList().remove(player);
                }
            } catch (RuntimeException remove) {
                if (failure == null) {
                    failure = remove;
                } else {
                    failure.addSuppressed(remove);
                }
            }
        }
        for (EmbeddedChannel channel : channels) {
            try {
                channel.finishAndReleaseAll();
            } catch (RuntimeException close) {
                if (failure == null) {
                    failure = close;
                } else {
                    failure.addSuppressed(close);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Sums matching counts over the main item slots only; the offhand and armor are not counted.
     */
    private static int count(ServerPlayer player, Item item) {
        int total = 0;
        for (ItemStack stack : player.getInventory().items) {
            if (stack.is(item)) {
                total += stack.getCount();
            }
        }
        return total;
    }

    private record TierOffers(
            int tier,
            List<VendingStockService.Offer> offers
    ) {
    }
}

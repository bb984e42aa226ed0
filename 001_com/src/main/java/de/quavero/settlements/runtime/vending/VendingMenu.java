/*
 * Container menu for a vending shop, used both to buy from a fixed list of offers and to sell
 * stacks from the player's own inventory. The opening payload fixes the shop node, its location,
 * stock epoch, offers and sell quotes. The server constructor adds the player's pricing quote, and
 * numbered data slots carry money, time, status, last amount, remaining stock and a reply revision
 * to the client. Button clicks decode into a buy or a sell, run through the stock, transaction and
 * sale services on the server, and finish in accept or reject, which record the outcome, bump the
 * revision and resync. An in-flight flag turns a nested click into an invalidation of the action
 * already running.
 */
package de.quavero.settlements.runtime.vending;

import de.ixvenia.dtccore.B7CoreRegeln;
import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.runtime.economy.CurrencyAdapter;
import de.quavero.settlements.runtime.economy.FairTermsAccess;
import de.quavero.settlements.runtime.economy.FairTermsPricing;
import de.quavero.settlements.runtime.economy.TraderMenuData;
import de.quavero.settlements.runtime.economy.TraderQuoteRules;
import de.quavero.settlements.runtime.economy.TraderTransactionService;
import de.quavero.settlements.runtime.economy.VendingSaleService;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.registry.RuntimeMenus;
import de.quavero.settlements.runtime.reload.DtcRuntimeCatalogBundle;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

public final class VendingMenu extends AbstractContainerMenu {
    /**
     * Every button id below SELL_BUTTON_BASE is treated as a buy, and the id minus this base is
     * the offer index, so 1003 buys offer 3; ids under 1000 give a negative index and are
     * rejected.
     */
    public static final int BUY_BUTTON_BASE = 1_000;
    public static final int SELL_BUTTON_BASE = 5_000;
    /**
     * Each inventory slot owns 64 consecutive sell ids, one for each quantity from 1 to 64.
     */
    public static final int SELL_BUTTON_STRIDE = 64;
    public static final int DATA_MONEY = 0;
    public static final int DATA_WORLD_DAY = 1;
    public static final int DATA_DAY_TIME = 2;
    public static final int DATA_STATUS = 3;
    public static final int DATA_LAST_AMOUNT = 4;
    /**
     * Slots 5 to 16 hold remaining stock for up to 12 offers, matching the offer limit in
     * VendingMenuData, so the slots after them start at 17.
     */
    public static final int DATA_REMAINING_BASE = 5;
    private static final int DATA_PRICE_RANK = 17;
    private static final int DATA_PRICE_EQUIPMENT = 18;
    private static final int DATA_REPLY_REVISION = 19;
    private static final int DATA_MONEY_HIGH = 20;
    private static final int DATA_COUNT = 21;

    private final Inventory inventory;
    private final VendingMenuData opening;
    private final ContainerData state;
    private final VendingStockService stock = new VendingStockService();
    private final VendingTransactionService transactions = new VendingTransactionService();
    private final CurrencyAdapter currency = new CurrencyAdapter();
    private final VendingSaleService sales = new VendingSaleService();
    /**
     * Both flags are only read and written inside clickMenuButton and the sale validity check it
     * passes down.
     */
    private boolean actionInFlight;
    private boolean actionInvalidated;

    /**
     * Client-side constructor: the payload comes from the open packet, and every data slot stays
     * zero until the server syncs it.
     */
    public VendingMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        this(containerId, inventory, VendingMenuData.read(buffer), new SimpleContainerData(DATA_COUNT));
    }

    /**
     * Server-side constructor: a missing pricing quote is stored as rank -1 with equipment 0, and
     * a negative rank sets PRICE_CHANGED at once, so the client shows that status before any
     * click.
     */
    public VendingMenu(int containerId, Inventory inventory, VendingMenuData opening) {
        this(containerId, inventory, opening, new SimpleContainerData(DATA_COUNT));
        FairTermsAccess.PriceQuote quote = FairTermsAccess.pricingQuote(inventory.player);
        this.state.set(DATA_PRICE_RANK,
                FairTermsPricing.encodedRank(quote == null ? -1 : quote.rank()));
        this.state.set(DATA_PRICE_EQUIPMENT, quote == null ? 0 : quote.equipmentBasisPoints());
        if (pricingRank() < 0) {
            this.state.set(DATA_STATUS, Status.PRICE_CHANGED.code);
        }
        refreshServerState();
    }

    private VendingMenu(int containerId, Inventory inventory, VendingMenuData opening, ContainerData state) {
        super(RuntimeMenus.VENDING.get(), containerId);
        this.inventory = inventory;
        this.opening = opening;
        this.state = state;
        // Registering the slots here makes every later set on state reach the client through menu
        // sync.
        addDataSlots(state);
    }

    public VendingMenuData opening() {
        return opening;
    }

    /**
     * Read back from the synced slot, so client and server decode the same rank.
     */
    public int pricingRank() {
        return FairTermsPricing.decodedRank(state.get(DATA_PRICE_RANK));
    }

    /**
     * Price for a single unit; a pricing error gives 0 instead of an exception.
     */
    public int quoteBuy(VendingMenuData.OfferView offer) {
        try {
            return FairTermsPricing.buy(offer.unitPrice(), 1, pricingRank(),
                    equipmentTradeBasisPoints());
        } catch (IllegalArgumentException exception) {
            return 0;
        }
    }

    public int equipmentTradeBasisPoints() {
        int valueBasisPoints = state.get(DATA_PRICE_EQUIPMENT);
        // Only 0 and 500 pass through; any other synced value, such as 250, becomes -1.
        return valueBasisPoints == 0 || valueBasisPoints == 500 ? valueBasisPoints : -1;
    }

    public ItemStack saleStack(int slot) {
        var items = inventory.items;
        // Out-of-range slots, including negative ones, yield the empty stack rather than an
        // exception.
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
    }

    public int saleSlotCount() {
        return inventory.items.size();
    }

    public int saleQuantity(int slot) {
        ItemStack stack = saleStack(slot);
        TraderMenuData.SellQuoteView quote = saleView(stack);
        // Quantity is 0 when the item has no sell quote; otherwise it comes from the stack count,
        // the quote's package size and the 64-step cap.
        return quote == null ? 0 : TraderQuoteRules.completeQuantity(
                stack.getCount(), quote.packageSize(), SELL_BUTTON_STRIDE);
    }

    public int quoteSale(int slot) {
        ItemStack stack = saleStack(slot);
        TraderMenuData.SellQuoteView quote = saleView(stack);
        int quantity = saleQuantity(slot);
        // A quote of 0 covers no sell quote, a zero quantity, an unknown pricing rank, or a stack
        // that TraderTransactionService rejects for sale.
        if (quote == null || quantity <= 0 || pricingRank() < 0
                || !TraderTransactionService.safeForSale(stack)) return 0;
        try {
            return FairTermsPricing.sell(quote.terms(), quantity,
                    stack.isDamageableItem() ? stack.getMaxDamage() : 0,
                    stack.isDamageableItem() ? stack.getDamageValue() : 0,
                    pricingRank(), equipmentTradeBasisPoints());
        } catch (IllegalArgumentException exception) {
            return 0;
        }
    }

    private TraderMenuData.SellQuoteView saleView(ItemStack stack) {
        if (stack.isEmpty()) return null;
        // The lookup key is the item's registry id string, the same form VendingMenuData checks
        // its sell-quote keys against.
        return opening.sellQuotes().get(BuiltInRegistries.ITEM
                .getKey(stack.getItem()).toString());
    }

    /**
     * Lets the client notice a new reply even when status and amount repeat the previous one.
     */
    public int replyRevision() {
        return state.get(DATA_REPLY_REVISION);
    }

    public boolean getOwnerCreativeForDisplay() {
        return inventory.player.getAbilities().instabuild;
    }

    /**
     * Rebuilds money from its two 16-bit halves: 70000 is stored as low 4464 and high 1, and (1 <<
     * 16) | 4464 gives 70000.
     */
    public int money() { return (state.get(DATA_MONEY_HIGH) << 16) | (state.get(DATA_MONEY) & 0xFFFF); }
    public int worldDay() { return state.get(DATA_WORLD_DAY); }
    public int dayTime() { return state.get(DATA_DAY_TIME); }
    public Status status() { return Status.fromCode(state.get(DATA_STATUS)); }
    public int lastAmount() { return state.get(DATA_LAST_AMOUNT); }

    @Override
    public boolean clickMenuButton(Player player, int encodedButton) {
        // Only the server player who owns this inventory, with this exact menu open and still in
        // range, may act; every client call returns false.
        if (!(player instanceof ServerPlayer serverPlayer) || player != inventory.player
                || player.containerMenu != this || !stillValid(player)) return false;
        // A click that arrives while another action runs leaves state unchanged and marks the
        // running action invalid, so its sale validity check fails.
        if (actionInFlight) {
            actionInvalidated = true;
            return false;
        }
        actionInFlight = true;
        actionInvalidated = false;
        try {
            return encodedButton < SELL_BUTTON_BASE
                    ? buy(serverPlayer, encodedButton) : sell(serverPlayer, encodedButton);
        } finally {
            // Cleared in finally so that an exception from a service cannot leave the menu
            // blocked.
            actionInFlight = false;
        }
    }

    private boolean sell(ServerPlayer player, int encodedButton) {
        // Sell buttons encode slot * stride + (quantity - 1) above the sell base.
        int encoded = encodedButton - SELL_BUTTON_BASE;
        // Example: id 5137 gives encoded 137, slot 137 / 64 = 2 and quantity 137 % 64 + 1 = 10.
        int slot = encoded / SELL_BUTTON_STRIDE;
        int quantity = encoded % SELL_BUTTON_STRIDE + 1;
        if (slot < 0 || slot >= saleSlotCount()
                || quantity <= 0
                || quantity > saleStack(slot).getCount()) {
            return reject(Status.INVALID_OFFER);
        }
        DtcRuntimeCatalogBundle bundle = RuntimeCatalogContexts.get().require(player.level());
        // The supplier lets the sale service recheck, during the sale, that no nested click
        // happened and that the player still has this menu open and valid.
        VendingSaleService.Result result = sales.sell(player, slot, quantity,
                bundle.traderCatalog(), opening.sellQuotes(), pricingRank(),
                equipmentTradeBasisPoints(), () -> actionInFlight
                && !actionInvalidated && player == inventory.player
                && player.containerMenu == this && stillValid(player));
        // Failure still returns true through reject, so the click counts as handled and the client
        // receives the reason.
        if (!result.success()) return reject(Status.fromReason(result.reason()));
        accept(Status.SOLD, result.money());
        return true;
    }

    private boolean buy(ServerPlayer player, int buttonId) {
        DtcRuntimeCatalogBundle bundle = RuntimeCatalogContexts.get().require(player.level());
        int index = buttonId - BUY_BUTTON_BASE;
        if (index < 0 || index >= opening.offers().size()) return reject(Status.INVALID_OFFER);
        // The epoch is derived from the current world day; if it no longer equals the epoch the
        // menu opened with, the offers on screen are out of date.
        long currentEpoch = stock.stockEpoch(currentWorldDay(player));
        if (currentEpoch != opening.stockEpoch()) return reject(Status.STOCK_CHANGED);
        VendingMenuData.OfferView offer = opening.offers().get(index);
        List<VendingStockService.Offer> stockOffers;
        try {
            // Stock is regenerated from the catalog, world seed, node key, epoch and tier, and any
            // runtime failure there is reported as UNAVAILABLE.
            stockOffers = stock.generate(
                    bundle.traderCatalog(), ((ServerLevel) player.level()).getSeed(),
                    opening.stableNodeKey(), currentEpoch, opening.effectiveTier());
        } catch (RuntimeException exception) {
            return reject(Status.UNAVAILABLE);
        }
        VendingStockService.Offer current = stockOffers.stream()
                .filter(entry -> entry.itemId().equals(offer.itemId()))
                .findFirst().orElse(null);
        // The regenerated offer must match the opened one in item, cycle quantity and unit price,
        // so a changed offer is refused instead of sold on the displayed terms.
        if (current == null || current.cycleQuantity() != offer.cycleQuantity()
                || current.unitPrice() != offer.unitPrice()) return reject(Status.STOCK_CHANGED);
        VendingStockSavedData stockData = VendingStockSavedData.get(player.level().getServer());
        // The purchase uses the server-generated offer, not the OfferView from the payload.
        VendingTransactionService.TransactionResult result = transactions.buyOne(
                player, stockData, opening.stableNodeKey(), currentEpoch,
                current, bundle.traderCatalog(), pricingRank(),
                equipmentTradeBasisPoints());
        if (!result.success()) return reject(Status.fromReason(result.reason()));
        accept(Status.PURCHASED, result.money());
        return true;
    }

    public int remaining(int index) {
        // Indexes outside the offer list read as 0 instead of reaching unrelated data slots.
        return index >= 0 && index < opening.offers().size()
                ? state.get(DATA_REMAINING_BASE + index) : 0;
    }

    private boolean reject(Status status) {
        // A rejection is a reply with amount 0 and returns true so the click is still
        // acknowledged.
        accept(status, 0);
        return true;
    }

    private void accept(Status status, int amount) {
        state.set(DATA_STATUS, status.code);
        state.set(DATA_LAST_AMOUNT, amount);
        // The revision wraps within 15 bits so it survives the data slot sync.
        state.set(DATA_REPLY_REVISION,
                (state.get(DATA_REPLY_REVISION) + 1) & Short.MAX_VALUE);
        // Reloads money and stock so the reply and the new balance arrive in the same sync.
        refreshServerState();
        broadcastChanges();
    }

    private void refreshServerState() {
        // On the client there is nothing to read, so the synced values are left as they are.
        if (!(inventory.player instanceof ServerPlayer player)) return;
        // Money and world day are longs, clamped to Integer.MAX_VALUE before being stored in int
        // slots. Money is split into low and high 16-bit halves so it survives the data slot sync.
        int money = (int) Math.min(Integer.MAX_VALUE, currency.count(player));
        state.set(DATA_MONEY, money & 0xFFFF);
        state.set(DATA_MONEY_HIGH, money >>> 16);
        state.set(DATA_WORLD_DAY, (int) Math.min(Integer.MAX_VALUE, currentWorldDay(player)));
        // floorMod keeps the value in 0 to 23999 even when the linear time is negative.
        state.set(DATA_DAY_TIME, (int) Math.floorMod(B7CoreRegeln.linear(
                player.serverLevel().getDayTime()), 24_000L));
        VendingStockSavedData stockData = VendingStockSavedData.get(player.serverLevel().getServer());
        for (int index = 0; index < opening.offers().size(); index++) {
            VendingMenuData.OfferView offer = opening.offers().get(index);
            // Remaining counts are looked up under the opening epoch, not the current one.
            state.set(DATA_REMAINING_BASE + index, stockData.remaining(
                    opening.stableNodeKey(), opening.stockEpoch(), offer.itemId(),
                    offer.cycleQuantity()));
        }
    }

    @Override
    public void broadcastChanges() {
        // Refreshing on every broadcast picks up balance changes made elsewhere, and broadcasting
        // the player's inventory menu syncs items moved by a buy or a sell.
        refreshServerState();
        if (inventory.player instanceof ServerPlayer player) {
            player.inventoryMenu.broadcastChanges();
        }
        super.broadcastChanges();
    }

    @Override
    public boolean stillValid(Player player) {
        // The client cannot run the checks, so only the server can close the menu for range or
        // node changes.
        if (player.level().isClientSide()) return true;
        if (!(player instanceof ServerPlayer serverPlayer)
                || !opening.dimension().equals(serverPlayer.level().dimension().location().toString())) {
            return false;
        }
        BlockPos pos = new BlockPos(opening.interactionX(), opening.interactionY(), opening.interactionZ());
        // Valid only while the player can reach the interaction block and the index still has a
        // vending-shop node there with the same stable key that the catalog's loot object profiles
        // accept.
        return serverPlayer.canInteractWithBlock(pos, 0.0D)
                && SettlementIndexSavedData.get(serverPlayer.level().getServer())
                .lootNodeAt(opening.dimension(), pos)
                .filter(lookup -> lookup.node().mode() == LootNodeMode.VENDING_SHOP)
                .filter(lookup -> lookup.node().stableKey().equals(opening.stableNodeKey()))
                .filter(lookup -> RuntimeCatalogContexts.get().require((ServerLevel)
                        serverPlayer.level()).lootObjectProfiles().validates(
                        (ServerLevel) serverPlayer.level(), lookup.node())).isPresent();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slot) {
        // Shift-click transfer moves nothing.
        return ItemStack.EMPTY;
    }

    private static long currentWorldDay(ServerPlayer player) {
        // Days count from 1: linear times 0 to 23999 are day 1, and 24000 starts day 2.
        return Math.floorDiv(B7CoreRegeln.linear(player.serverLevel().getDayTime()), 24_000L) + 1L;
    }

    /**
     * Codes travel through the status data slot, and fromCode turns any unknown code into
     * UNAVAILABLE.
     */
    public enum Status {
        READY(0),
        PURCHASED(1),
        OUT_OF_STOCK(2),
        INSUFFICIENT_MONEY(3),
        INVENTORY_FULL(4),
        STOCK_CHANGED(5),
        INVALID_OFFER(6),
        CURRENCY_UNAVAILABLE(7),
        UNAVAILABLE(8),
        PRICE_CHANGED(9),
        SOLD(10),
        UNSAFE_ITEM(11);

        private final int code;

        Status(int code) {
            this.code = code;
        }

        static Status fromCode(int code) {
            for (Status status : values()) {
                if (status.code == code) return status;
            }
            return UNAVAILABLE;
        }

        /**
         * Several service reasons share one status, and any unlisted reason becomes UNAVAILABLE.
         */
        static Status fromReason(String reason) {
            return switch (reason) {
                case "out_of_stock" -> OUT_OF_STOCK;
                case "insufficient_money" -> INSUFFICIENT_MONEY;
                case "inventory_full_rolled_back" -> INVENTORY_FULL;
                case "stale_or_forged_price" -> STOCK_CHANGED;
                case "invalid_offer", "not_reviewed_drink" -> INVALID_OFFER;
                case "currency_unavailable" -> CURRENCY_UNAVAILABLE;
                case "price_changed" -> PRICE_CHANGED;
                case "insufficient_safe_items", "invalid_quantity",
                     "removal_unconfirmed" -> UNSAFE_ITEM;
                case "not_in_verified_catalog" -> INVALID_OFFER;
                default -> UNAVAILABLE;
            };
        }
    }
}

/*
 * Opens a trader's window as a container menu, mirrors each player's economy state into
 * synchronized integer data slots, and turns client button presses into server-checked buy, sell,
 * mission, tier and route actions. The server constructor snapshots the pricing terms, fills the
 * slots from the opening snapshot and the saved economy, and delivers pending mission money; the
 * buffer constructor builds the client copy, whose slots are filled by sync. clickMenuButton
 * checks the player, then decodes the button id into one handler. Most handlers finish through
 * accept or reject, which write status and amount, refresh the slots, bump the reply revision and
 * broadcast. Purchases and sales are first recorded in saved economy data and rolled back if the
 * inventory transaction fails.
 */
package de.quavero.settlements.runtime.economy;

import de.ixvenia.dtccore.B7CoreRegeln;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.index.MacroPlanTraderChain;
import de.quavero.settlements.runtime.mission.TraderIdentity;
import de.quavero.settlements.runtime.mission.TraderMissionBoardService;
import de.quavero.settlements.runtime.progression.TraderProgressionService;
import de.quavero.settlements.runtime.registry.RuntimeMenus;
import de.quavero.settlements.runtime.reload.DtcRuntimeCatalogBundle;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;
import de.quavero.settlements.runtime.safezone.TraderSafezoneService;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

/** Server-validated trader menu for buying, selling, missions and route claims. */
public final class TraderMenu extends AbstractContainerMenu {
    /**
     * Buy ids encode offer and quantity as 1000 + offerIndex * 8 + (quantity - 1), so one button
     * buys 1 to 8 items; for example 1019 gives encoded 19, offer 2, quantity 4. Every id from
     * 1000 up to SELL_BUTTON_BASE is treated as a buy.
     */
    public static final int BUY_BUTTON_BASE = 1_000;
    public static final int BUY_BUTTON_STRIDE = 8;
    /**
     * Caps the quantity in buy and in completeSaleQuantity.
     */
    public static final int MAX_PURCHASE_QUANTITY = 64;
    /**
     * Sell ids encode inventory slot and quantity as 5000 + slot * 64 + (quantity - 1); for
     * example 5130 gives encoded 130, slot 2, quantity 3.
     */
    public static final int SELL_BUTTON_BASE = 5_000;
    public static final int SELL_BUTTON_STRIDE = 64;
    /**
     * Accept and claim each use five ids from their base, and paired claims use 25 ids from 14000.
     * The tier and route ids sit in the 13000 block; clickMenuButton checks tier and route ids
     * before any mission range.
     */
    public static final int MISSION_ACCEPT_BUTTON_BASE = 10_000;
    public static final int MISSION_CLAIM_BUTTON_BASE = 11_000;
    public static final int MISSION_ABANDON_BUTTON = 12_000;
    public static final int MISSION_PAIR_CLAIM_BUTTON_BASE = 14_000;
    public static final int PREVIOUS_TIER_BUTTON = 13_000;
    public static final int NEXT_TIER_BUTTON = 13_001;
    public static final int ROUTE_CLAIM_BUTTON = 13_002;

    /**
     * Indices into the synchronized ContainerData; client accessors read the same indices the
     * server writes.
     */
    public static final int DATA_MONEY = 0;
    public static final int DATA_WORLD_DAY = 1;
    public static final int DATA_DAY_TIME = 2;
    public static final int DATA_TIER = 3;
    public static final int DATA_STATUS = 4;
    public static final int DATA_LAST_AMOUNT = 5;
    public static final int DATA_SELECTED_TIER = 6;
    /**
     * These two limits size the availability block that availabilityDataIndex addresses.
     */
    private static final int MAX_TIERS = 6;
    private static final int MAX_OFFERS_PER_TIER = 45;
    private static final int DATA_AVAILABLE_BASE = 7;
    /**
     * Availability occupies one slot per tier and offer: 6 * 45 = 270 slots from index 7, so the
     * reply revision is 277, the price rank 278, the equipment value 279, the high money bits 280,
     * and DATA_COUNT is 281.
     * Growing either limit moves every later index.
     */
    private static final int DATA_REPLY_REVISION = DATA_AVAILABLE_BASE
        + MAX_TIERS * MAX_OFFERS_PER_TIER;
    private static final int DATA_PRICE_RANK = DATA_REPLY_REVISION + 1;
    private static final int DATA_PRICE_EQUIPMENT = DATA_PRICE_RANK + 1;
    private static final int DATA_MONEY_HIGH = DATA_PRICE_EQUIPMENT + 1;
    private static final int DATA_COUNT = DATA_MONEY_HIGH + 1;

    /**
     * The player whose menu this is, taken from this inventory; the click handlers compare the
     * clicking player against it.
     */
    private final Inventory inventory;
    /**
     * Snapshot of offers, missions, quotes, tiers and stock epoch taken when the menu opened; the
     * handlers reject requests once the live state no longer matches it.
     */
    private final TraderMenuData opening;
    private final ContainerData state;
    /**
     * Each menu has its own transaction and currency helpers.
     */
    private final TraderTransactionService transactions = new TraderTransactionService();
    private final CurrencyAdapter currency = new CurrencyAdapter();

    /**
     * Only the code travels through DATA_STATUS, so each code must stay unique; fromCode turns a
     * code back into a constant on the client and reads any unknown code as ERROR.
     */
    public enum Status {
        READY(0), PURCHASED(1), SOLD(2), OUT_OF_STOCK(3), DAILY_LIMIT(4), TIER_LOCKED(5),
        INSUFFICIENT_MONEY(6), INVENTORY_FULL(7), UNSAFE_ITEM(8), SELL_LIMIT(9), STOCK_CHANGED(10),
        NOT_PURCHASED(11), INVALID_QUANTITY(12), INVALID_OFFER(13), CURRENCY_UNAVAILABLE(14),
        PENDING_DELIVERED(15), ERROR(16), MISSION_ACCEPTED(17), MISSION_ACTIVE(18),
        MISSION_UNAVAILABLE(19), MISSION_REWARDED(20), MISSION_ABANDONED(21),
        ROUTE_CLAIMED(22), ROUTE_ALREADY_CLAIMED(23), ROUTE_UNAVAILABLE(24),
        PRICE_CHANGED(25);

        private final int code;

        Status(int code) {
            this.code = code;
        }

        static Status fromCode(int code) {
            for (Status status : values()) {
                if (status.code == code) {
                    return status;
                }
            }
            return ERROR;
        }

        /**
         * Maps the reason string of a failed transaction result to a status shown to the player;
         * any reason not listed here becomes ERROR.
         */
        static Status fromReason(String reason) {
            return switch (reason) {
                case "insufficient_money" -> INSUFFICIENT_MONEY;
                case "inventory_full_rolled_back" -> INVENTORY_FULL;
                case "invalid_or_currency_item", "sell_disabled_for_arbitrage",
                    "insufficient_safe_items" -> UNSAFE_ITEM;
                case "currency_unavailable" -> CURRENCY_UNAVAILABLE;
                case "invalid_price_or_quantity", "invalid_quantity" -> INVALID_QUANTITY;
                case "price_changed" -> PRICE_CHANGED;
                case "not_in_verified_catalog", "missing_registry_item" -> NOT_PURCHASED;
                default -> ERROR;
            };
        }
    }

    /**
     * Client-side constructor: reads the opening snapshot from the buffer and starts with zeroed
     * slots that the server's sync fills in.
     */
    public TraderMenu(int windowId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        this(windowId, inventory, TraderMenuData.read(buf), new SimpleContainerData(DATA_COUNT));
    }

    /**
     * Server-side constructor. A missing pricing quote stores rank -1 and equipment 0, so prices
     * show as unavailable and PRICE_CHANGED becomes the initial status. deliverPendingMoney runs
     * after the first refresh and refreshes again, so the money slot includes any delivered funds.
     */
    public TraderMenu(int windowId, Inventory inventory, TraderMenuData data) {
        this(windowId, inventory, data, new SimpleContainerData(DATA_COUNT));
        FairTermsAccess.PriceQuote quote = FairTermsAccess.pricingQuote(inventory.player);
        state.set(DATA_PRICE_RANK, FairTermsPricing.encodedRank(quote == null ? -1 : quote.rank()));
        state.set(DATA_PRICE_EQUIPMENT, quote == null ? 0 : quote.equipmentBasisPoints());
        refreshServerState();
        if (inventory.player instanceof ServerPlayer player) {
            deliverPendingMoney(player);
        }
        if (pricingRank() < 0) {
            state.set(DATA_STATUS, Status.PRICE_CHANGED.code);
        }
    }

    /**
     * Registers the data slots with the menu so their changes are sent to the client.
     */
    private TraderMenu(int windowId, Inventory inventory, TraderMenuData opening, ContainerData state) {
        super(RuntimeMenus.TRADER.get(), windowId);
        this.inventory = inventory;
        this.opening = opening;
        this.state = state;
        addDataSlots(state);
    }

    public TraderMenuData opening() { return opening; }
    public int pricingRank() { return FairTermsPricing.decodedRank(state.get(DATA_PRICE_RANK)); }

    /**
     * Only 0 and 500 basis points are accepted; any other synced value returns -1, which
     * buyDiscountBasisPoints treats as unknown terms.
     */
    public int equipmentTradeBasisPoints() {
        int basisPoints = state.get(DATA_PRICE_EQUIPMENT);
        return basisPoints == 0 || basisPoints == 500 ? basisPoints : -1;
    }

    /**
     * Returns -1 when either the rank or the equipment term is unknown; otherwise both go into
     * FairTermsPricing.basisPoints.
     */
    public int buyDiscountBasisPoints() {
        return pricingRank() < 0 || equipmentTradeBasisPoints() < 0 ? -1
            : FairTermsPricing.basisPoints(pricingRank(), equipmentTradeBasisPoints());
    }
    /**
     * Example: 100000 is synced as low half 34464 (0x86A0) and high half 1, and rebuilt here as 1
     * << 16 | 34464. The masks keep each half to 16 bits.
     */
    public int money() {
        // Money is split into two 16-bit halves because data slots sync as 16-bit values.
        return (state.get(DATA_MONEY_HIGH) & 0xFFFF) << 16 | (state.get(DATA_MONEY) & 0xFFFF);
    }
    public int worldDay() { return state.get(DATA_WORLD_DAY); }
    public int dayTime() { return state.get(DATA_DAY_TIME); }
    public int traderTier() { return state.get(DATA_TIER); }
    /**
     * Falls back to the highest unlocked tier when the slot is out of range, including the 0 a
     * client slot holds before its first sync.
     */
    public int selectedTier() {
        int selected = state.get(DATA_SELECTED_TIER);
        return selected < 1 || selected > opening.highestUnlockedTier()
            ? opening.highestUnlockedTier() : selected;
    }
    public List<TraderMenuData.OfferView> selectedOffers() {
        return opening.tier(selectedTier()).offers();
    }

    /**
     * Reads the slot for the selected tier and this offer; an index outside the shown offers and
     * any negative slot value both give 0.
     */
    public int availableToBuy(int offerIndex) {
        if (offerIndex < 0 || offerIndex >= selectedOffers().size()) {
            return 0;
        }
        return Math.max(0, state.get(availabilityDataIndex(selectedTier(), offerIndex)));
    }

    public List<TraderMenuData.MissionOfferView> selectedMissions() {
        return opening.tier(selectedTier()).missions();
    }
    public Status status() { return Status.fromCode(state.get(DATA_STATUS)); }
    public int lastAmount() { return state.get(DATA_LAST_AMOUNT); }
    public int replyRevision() { return state.get(DATA_REPLY_REVISION); }

    /**
     * Quotes one sale package, or one item when the item has no sell quote.
     */
    public int quoteSale(ItemStack stack) {
        return quoteSale(stack, salePackageSize(stack));
    }

    /**
     * Returns 0 when the pricing rank is unknown, the item fails the sale safety check, the
     * quantity exceeds the stack, the item has no displayed sell quote, or the pricing call throws
     * IllegalArgumentException.
     */
    public int quoteSale(ItemStack stack, int quantity) {
        if (pricingRank() < 0 || !TraderTransactionService.safeForSale(stack)
            || quantity > stack.getCount()) {
            return 0;
        }
        TraderMenuData.SellQuoteView quote = saleView(stack);
        if (quote == null) {
            return 0;
        }
        try {
            return TraderTransactionService.quoteSale(quote.terms(), stack, quantity,
                pricingRank(), equipmentTradeBasisPoints());
        } catch (IllegalArgumentException invalid) {
            return 0;
        }
    }

    public int salePackageSize(ItemStack stack) {
        TraderMenuData.SellQuoteView quote = saleView(stack);
        return quote == null ? 1 : quote.packageSize();
    }

    /**
     * The category limit clamps the stack's maximum size into 8..64: a 16-stack item gives 16, an
     * unstackable item gives 8. sell uses the same limit for its quantity and its recorded limit.
     */
    public int maximumSaleQuantity(ItemStack stack) {
        return TraderQuoteRules.completeQuantity(stack.getCount(), salePackageSize(stack),
            Math.max(8, Math.min(64,
                stack.getMaxStackSize())));
    }

    /**
     * Returns 0 for a quantity of zero or less, above 64, or above the stack count; any other
     * quantity goes through the same package and category rules that sell applies.
     */
    public int completeSaleQuantity(ItemStack stack, int quantity) {
        if (quantity <= 0 || quantity > MAX_PURCHASE_QUANTITY
            || quantity > stack.getCount()) {
            return 0;
        }
        return TraderQuoteRules.completeQuantity(quantity, salePackageSize(stack),
            Math.max(8, Math.min(64,
                stack.getMaxStackSize())));
    }

    /**
     * Prices with the displayed unit price and the synced terms; an IllegalArgumentException gives
     * 0, which buy rejects as INVALID_QUANTITY.
     */
    public int quoteBuy(TraderMenuData.OfferView offer, int quantity) {
        try {
            return FairTermsPricing.buy(offer.unitBuyPrice(), quantity, pricingRank(),
                equipmentTradeBasisPoints());
        } catch (IllegalArgumentException invalid) {
            return 0;
        }
    }

    /**
     * Sell quotes are keyed by the item's registry id string, for example "minecraft:wheat"; an
     * empty stack has no quote.
     */
    private TraderMenuData.SellQuoteView saleView(ItemStack stack) {
        if (stack.isEmpty()) {
            return null;
        }
        String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        return opening.sellQuotes().get(itemId);
    }

    /**
     * Only the owning server player, alive, not spectating, with this menu open and still in
     * range, gets past the first check. Range checks run in a fixed order: route ids, abandon,
     * paired claims (14000 to 14024), claims (11000 to 11004), accepts (10000 to 10004), buys
     * (1000 to 4999) and sells (5000 to 9999); any other id returns false.
     */
    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        if (!(player instanceof ServerPlayer serverPlayer)
            || player != inventory.player || player.containerMenu != this
            || player.isSpectator() || !player.isAlive() || player.isRemoved()
            || !stillValid(player)) {
            return false;
        }
        if (buttonId == PREVIOUS_TIER_BUTTON) {
            return changeTier(-1);
        }
        if (buttonId == NEXT_TIER_BUTTON) {
            return changeTier(1);
        }
        if (TraderRouteBicycle.isRouteButton(buttonId)) {
            return claimRouteButton(serverPlayer, buttonId);
        }
        if (buttonId == MISSION_ABANDON_BUTTON) {
            return abandonMission(serverPlayer);
        }
        // Paired claims encode row and column as row * 5 + column.
        if (buttonId >= MISSION_PAIR_CLAIM_BUTTON_BASE
            && buttonId < MISSION_PAIR_CLAIM_BUTTON_BASE + 25) {
            // Example: 14007 gives paired 7, which is row 1, column 2.
            int paired = buttonId - MISSION_PAIR_CLAIM_BUTTON_BASE;
            return claimMission(serverPlayer, paired / 5, paired % 5);
        }
        if (buttonId >= MISSION_CLAIM_BUTTON_BASE
            && buttonId < MISSION_CLAIM_BUTTON_BASE + 5) {
            return claimMission(serverPlayer, buttonId - MISSION_CLAIM_BUTTON_BASE);
        }
        if (buttonId >= MISSION_ACCEPT_BUTTON_BASE
            && buttonId < MISSION_ACCEPT_BUTTON_BASE + 5) {
            return acceptMission(serverPlayer, buttonId - MISSION_ACCEPT_BUTTON_BASE);
        }
        if (buttonId >= BUY_BUTTON_BASE && buttonId < SELL_BUTTON_BASE) {
            return buy(serverPlayer, buttonId);
        }
        if (buttonId >= SELL_BUTTON_BASE && buttonId < MISSION_ACCEPT_BUTTON_BASE) {
            return sell(serverPlayer, buttonId);
        }
        return false;
    }

    /**
     * Uses this menu's own container id and selected tier, so the public overload's container and
     * tier checks pass for button clicks.
     */
    private boolean buy(ServerPlayer player, int buttonId) {
        int encoded = buttonId - BUY_BUTTON_BASE;
        int offerIndex = encoded / BUY_BUTTON_STRIDE;
        int quantity = encoded % BUY_BUTTON_STRIDE + 1;
        return buy(player, containerId, selectedTier(), offerIndex, quantity);
    }

    /**
     * A wrong container id or an invalid player returns false with no status. A tier other than
     * the selected one is rejected as INVALID_OFFER, and the rejects return true so the status
     * reaches the client.
     */
    public boolean buy(
        ServerPlayer player,
        int requestedContainerId,
        int requestedTier,
        int offerIndex,
        int quantity
    ) {
        if (requestedContainerId != containerId || player.containerMenu != this
            || player != inventory.player || player.isSpectator() || !player.isAlive()
            || player.isRemoved() || !stillValid(player)) {
            return false;
        }
        if (requestedTier != selectedTier()) {
            return reject(Status.INVALID_OFFER);
        }
        if (quantity <= 0 || quantity > MAX_PURCHASE_QUANTITY) {
            return reject(Status.INVALID_QUANTITY);
        }
        DtcRuntimeCatalogBundle bundle = RuntimeCatalogContexts.get()
            .require(player.serverLevel());
        List<TraderMenuData.OfferView> offers = selectedOffers();
        if (offerIndex < 0 || offerIndex >= offers.size()) {
            return reject(Status.INVALID_OFFER);
        }
        TraderMenuData.OfferView offer = offers.get(offerIndex);
        TraderEconomySavedData economy = TraderEconomySavedData.get(
            player.serverLevel().getServer());
        // The stock epoch comes from the current world day; once it differs from the epoch in the
        // snapshot, the shown offers are stale and the purchase is refused.
        final long worldDay = currentWorldDay(player);
        final long stockEpoch = new TraderStockService().stockEpoch(worldDay);
        if (stockEpoch != opening.stockEpoch()) {
            return reject(Status.STOCK_CHANGED);
        }
        // When progression is active, the unlocked tier comes from the settlement's progression
        // view; otherwise it comes from the saved economy. Both the offer's minimum tier and the
        // selected tier must fit within it.
        final int tier;
        if (opening.progressionActive()) {
            tier = DtcSettlements.progression().view(player, opening.settlementUuid())
                .highestUnlockedTier();
        } else {
            tier = economy.tier(player.getUUID());
        }
        if (offer.minimumTier() > tier || selectedTier() > tier) {
            return reject(Status.TIER_LOCKED);
        }
        int remaining = economy.remaining(
            player.getUUID(),
            opening.traderUuid(),
            stockEpoch,
            offer.itemId(),
            offer.cycleQuantity()
        );
        if (quantity > remaining) {
            return reject(Status.OUT_OF_STOCK);
        }
        // The live catalog entry must still exist, be active and carry the same base price the
        // menu shows; a changed price is reported as STOCK_CHANGED.
        TraderCatalogEntry catalogEntry = Block7ShopCatalog.forMerchant(bundle.traderCatalog())
            .entry(offer.itemId());
        if (catalogEntry == null || !catalogEntry.active()) {
            return reject(Status.NOT_PURCHASED);
        }
        if (catalogEntry.buyBasePrice() != offer.unitBuyPrice()) {
            return reject(Status.STOCK_CHANGED);
        }
        if (quoteBuy(offer, quantity) <= 0) {
            return reject(Status.INVALID_QUANTITY);
        }
        // Records the purchase before moving items or money so the stock and daily limits are
        // reserved. A refused record means DAILY_LIMIT for guaranteed offers and OUT_OF_STOCK for
        // the rest.
        boolean recorded = economy.recordPurchase(
            player.getUUID(), opening.traderUuid(), stockEpoch, worldDay,
            offer.itemId(), quantity, offer.cycleQuantity(), offer.guaranteed()
        );
        if (!recorded) {
            return reject(offer.guaranteed() ? Status.DAILY_LIMIT : Status.OUT_OF_STOCK);
        }
        TraderTransactionService.TransactionResult result = transactions.buy(
            player,
            offer.itemId(),
            quantity,
            Block7ShopCatalog.forMerchant(bundle.traderCatalog()),
            pricingRank(),
            equipmentTradeBasisPoints()
        );
        // Undoes the reservation with the same keys, so a failed transaction uses up no stock or
        // daily allowance.
        if (!result.success()) {
            economy.rollbackPurchase(player.getUUID(), opening.traderUuid(), stockEpoch, worldDay,
                offer.itemId(), quantity, offer.guaranteed());
            return reject(Status.fromReason(result.reason()));
        }
        accept(Status.PURCHASED, result.money());
        return true;
    }

    /**
     * Checks run from cheap to costly: slot bounds, stack and quantity, sale safety, catalog
     * entry, displayed terms against the live terms, then the stock epoch.
     */
    private boolean sell(ServerPlayer player, int buttonId) {
        DtcRuntimeCatalogBundle bundle = RuntimeCatalogContexts.get()
            .require(player.serverLevel());
        int encoded = buttonId - SELL_BUTTON_BASE;
        int inventorySlot = encoded / SELL_BUTTON_STRIDE;
        int quantity = encoded % SELL_BUTTON_STRIDE + 1;
        NonNullList<ItemStack> items = player.getInventory().items;
        if (inventorySlot < 0 || inventorySlot >= items.size()) {
            return reject(Status.INVALID_OFFER);
        }
        ItemStack stack = items.get(inventorySlot);
        if (stack.isEmpty() || quantity > stack.getCount()) {
            return reject(Status.INVALID_QUANTITY);
        }
        if (!TraderTransactionService.safeForSale(stack)) {
            return reject(Status.UNSAFE_ITEM);
        }
        String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        TraderCatalogEntry catalogEntry = Block7ShopCatalog.forMerchant(bundle.traderCatalog())
            .entry(itemId);
        if (catalogEntry == null || !catalogEntry.active()) {
            return reject(Status.NOT_PURCHASED);
        }
        TraderMenuData.SellQuoteView displayedQuote = opening.sellQuotes().get(itemId);
        // Sale terms changed since the menu opened count as STOCK_CHANGED, just as a changed buy
        // price does.
        if (displayedQuote == null || !displayedQuote.terms().equals(catalogEntry.quoteTerms())) {
            return reject(Status.STOCK_CHANGED);
        }
        long stockEpoch = new TraderStockService().stockEpoch(currentWorldDay(player));
        if (stockEpoch != opening.stockEpoch()) {
            return reject(Status.STOCK_CHANGED);
        }
        int categoryLimit = Math.max(8, Math.min(64,
            stack.getMaxStackSize()));
        // The requested quantity is adjusted to the package and category rules; a result of 0, or
        // a quote of 0, is rejected before anything is recorded.
        quantity = TraderQuoteRules.completeQuantity(quantity, displayedQuote.packageSize(),
            categoryLimit);
        if (quantity == 0 || quoteSale(stack, quantity) <= 0) {
            return reject(Status.INVALID_QUANTITY);
        }
        TraderEconomySavedData economy = TraderEconomySavedData.get(
            player.serverLevel().getServer());
        // Reserves the sale against the per-epoch sell limit before the inventory changes; a
        // refusal becomes SELL_LIMIT.
        if (!economy.recordSale(player.getUUID(), opening.traderUuid(), stockEpoch, itemId,
                quantity, categoryLimit)) {
            return reject(Status.SELL_LIMIT);
        }
        TraderTransactionService.TransactionResult result = transactions.sellSelected(
            player,
            inventorySlot,
            quantity,
            Block7ShopCatalog.forMerchant(bundle.traderCatalog()),
            pricingRank(),
            equipmentTradeBasisPoints()
        );
        if (!result.success()) {
            // Releases the reserved sale allowance when the inventory transaction fails.
            economy.rollbackSale(player.getUUID(), opening.traderUuid(), stockEpoch, itemId,
                quantity);
            return reject(Status.fromReason(result.reason()));
        }
        accept(Status.SOLD, result.money());
        return true;
    }

    /**
     * Missions can only be accepted on the same world day the menu opened; on any later day the
     * shown board counts as unavailable.
     */
    private boolean acceptMission(ServerPlayer player, int index) {
        List<TraderMenuData.MissionOfferView> missions = selectedMissions();
        if (index < 0 || index >= missions.size()) {
            return reject(Status.MISSION_UNAVAILABLE);
        }
        long worldDay = currentWorldDay(player);
        if (worldDay != opening.worldDay()) {
            return reject(Status.MISSION_UNAVAILABLE);
        }
        TraderMissionBoardService.ActionResult result = DtcSettlements.missionBoard().accept(
            player, opening.traderUuid(), opening.settlementUuid(), missions.get(index));
        return switch (result) {
            // reject only sets the amount to 0, so success statuses such as MISSION_ACCEPTED also
            // pass through it.
            case ACCEPTED -> reject(Status.MISSION_ACCEPTED);
            case ACTIVE_MISSION -> reject(Status.MISSION_ACTIVE);
            default -> reject(Status.MISSION_UNAVAILABLE);
        };
    }

    /**
     * A single-index claim passes column -1.
     */
    private boolean claimMission(ServerPlayer player, int index) {
        return claimMission(player, index, -1);
    }

    private boolean claimMission(ServerPlayer player, int row, int column) {
        TraderMissionBoardService.ActionResult result = DtcSettlements.missionBoard().claim(
            player, opening.traderUuid(), opening.activeMission(), row, column);
        return result == TraderMissionBoardService.ActionResult.REWARDED
            ? reject(Status.MISSION_REWARDED) : reject(Status.MISSION_UNAVAILABLE);
    }

    /**
     * Passes a null mission id when the snapshot has no active mission, and reports the result the
     * mission board returns.
     */
    private boolean abandonMission(ServerPlayer player) {
        TraderMissionBoardService.ActionResult result = DtcSettlements.missionBoard().abandon(
            player, opening.activeMission() == null ? null : opening.activeMission().missionUuid());
        return result == TraderMissionBoardService.ActionResult.ABANDONED
            ? reject(Status.MISSION_ABANDONED) : reject(Status.MISSION_UNAVAILABLE);
    }

    /**
     * Moves one tier in the direction of delta's sign. For example, with highest tier 3, selected
     * 2 plus 1 gives 3, and 3 plus 1 gives 4, which is rejected as TIER_LOCKED. The revision bump
     * and the broadcast, which also refreshes the slots, let the client see the new tier.
     */
    private boolean changeTier(int delta) {
        int next = selectedTier() + Integer.signum(delta);
        if (next < 1 || next > opening.highestUnlockedTier()) {
            return reject(Status.TIER_LOCKED);
        }
        state.set(DATA_SELECTED_TIER, next);
        state.set(DATA_STATUS, Status.READY.code);
        state.set(DATA_LAST_AMOUNT, 0);
        advanceReplyRevision();
        broadcastChanges();
        return true;
    }

    /**
     * On a successful claim, sends a radar update before reporting whether the route was newly
     * claimed or already claimed.
     */
    private boolean claimRoute(ServerPlayer player) {
        TraderMenuData.RouteOfferView route = opening.routeOffer();
        if (route == null) {
            return reject(Status.ROUTE_UNAVAILABLE);
        }
        TraderProgressionService.ClaimOutcome outcome = DtcSettlements.progression().claim(
            player, opening.settlementUuid(), route.claimId());
        if (!outcome.success()) {
            return reject(Status.ROUTE_UNAVAILABLE);
        }
        DtcSettlements.radar().send(player, true);
        return reject(outcome.status() == TraderProgressionService.ClaimStatus.CLAIMED
            ? Status.ROUTE_CLAIMED : Status.ROUTE_ALREADY_CLAIMED);
    }

    /**
     * Returns true so the click counts as handled, while the status slot carries the outcome.
     */
    private boolean reject(Status reason) {
        accept(reason, 0);
        return true;
    }

    /**
     * The revision bump comes after the status and amount are written, so the client can tell two
     * equal replies apart, such as two purchases of the same amount.
     */
    private void accept(Status status, int amount) {
        state.set(DATA_STATUS, status.code);
        state.set(DATA_LAST_AMOUNT, amount);
        refreshServerState();
        advanceReplyRevision();
        broadcastChanges();
    }

    /**
     * Wraps at 15 bits, so 32767 becomes 0 and the value stays non-negative within a 16-bit slot.
     */
    private void advanceReplyRevision() {
        state.set(DATA_REPLY_REVISION, (state.get(DATA_REPLY_REVISION) + 1) & 0x7fff);
    }

    /**
     * Does nothing on the client, since only the server can read the saved economy and the
     * currency.
     */
    private void refreshServerState() {
        Player player = inventory.player;
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        long worldDay = currentWorldDay(serverPlayer);
        // Money is capped at Integer.MAX_VALUE before splitting; for example 70000 becomes low
        // half 4464 and high half 1.
        int money = (int) Math.min(Integer.MAX_VALUE, currency.count(player));
        state.set(DATA_MONEY, money & 0xFFFF);
        state.set(DATA_MONEY_HIGH, money >>> 16);
        state.set(DATA_WORLD_DAY, (int) Math.min(Integer.MAX_VALUE, worldDay));
        state.set(DATA_DAY_TIME, (int) Math.floorMod(
            B7CoreRegeln.linear(serverPlayer.serverLevel().getDayTime()), 24_000L));
        state.set(DATA_TIER, opening.highestUnlockedTier());
        int selected = state.get(DATA_SELECTED_TIER);
        // Repairs an out-of-range selected tier so the handlers and the client agree on which
        // offers are shown.
        if (selected < 1 || selected > opening.highestUnlockedTier()) {
            state.set(DATA_SELECTED_TIER, opening.highestUnlockedTier());
        }
        TraderEconomySavedData economy = TraderEconomySavedData.get(
            serverPlayer.serverLevel().getServer());
        // Once the stock epoch has moved past the snapshot, every offer shows 0 available.
        // Guaranteed offers are further capped by the player's daily remaining count.
        boolean current = new TraderStockService().stockEpoch(worldDay) == opening.stockEpoch();
        for (TraderMenuData.TierOfferView tier : opening.tierOffers()) {
            for (int index = 0; index < tier.offers().size(); index++) {
                TraderMenuData.OfferView offer = tier.offers().get(index);
                int remaining = current ? economy.remaining(player.getUUID(), opening.traderUuid(),
                    opening.stockEpoch(), offer.itemId(), offer.cycleQuantity()) : 0;
                if (offer.guaranteed()) {
                    remaining = Math.min(remaining, economy.dailyRemaining(player.getUUID(),
                        opening.traderUuid(), worldDay, offer.itemId()));
                }
                state.set(availabilityDataIndex(tier.tier(), index), remaining);
            }
        }
    }

    /**
     * Example: tier 2, offer 3 gives 7 + 45 + 3 = 55.
     */
    private static int availabilityDataIndex(int tier, int offerIndex) {
        return DATA_AVAILABLE_BASE + (tier - 1) * MAX_OFFERS_PER_TIER + offerIndex;
    }

    /**
     * Delivers pending mission payouts, then refreshes so the money slot includes them.
     */
    private void deliverPendingMoney(ServerPlayer player) {
        DtcSettlements.missionBoard().deliverPending(player);
        refreshServerState();
    }

    /**
     * Floor-divides the value from B7CoreRegeln.linear by 24000 and adds one, so 0 to 23999 is day
     * 1 and 24000 is day 2.
     */
    private static long currentWorldDay(ServerPlayer player) {
        return Math.floorDiv(B7CoreRegeln.linear(player.serverLevel().getDayTime()), 24_000L) + 1L;
    }

    /**
     * Refreshes the slots before each sync and also broadcasts the player's own inventory menu, so
     * item changes from a trade appear together with the new money and stock.
     */
    @Override
    public void broadcastChanges() {
        refreshServerState();
        if (inventory.player instanceof ServerPlayer player) {
            player.inventoryMenu.broadcastChanges();
        }
        super.broadcastChanges();
    }

    /**
     * Always true on the client. On the server, the trader must be in the settlement's trader
     * chain with this entity id and dimension, be loaded, carry the trader tag and a matching
     * settlement, and stand at the safezone's desired position when one is set. Trading must be
     * allowed there, and the player must be within 8 blocks (64 squared).
     */
    @Override
    public boolean stillValid(Player player) {
        if (player.level().isClientSide()) {
            return true;
        }
        ServerPlayer serverPlayer = (ServerPlayer) player;
        String dimension = serverPlayer.level().dimension().location().toString();
        if (MacroPlanTraderChain.resolve(serverPlayer.level().getServer())
            .flatMap(chain -> chain.trader(opening.settlementUuid()))
            .filter(trader -> trader.traderEntityUuid().equals(opening.traderUuid()))
            .filter(trader -> trader.anchor().position().dimension().equals(dimension))
            .isEmpty()) {
            return false;
        }
        Entity entity = serverPlayer.serverLevel().getEntity(opening.traderUuid());
        return entity != null
            && TraderSafezoneService.allowsTrading(
                serverPlayer.level().getServer(), opening.settlementUuid())
            && TraderSafezoneService.desiredTraderPosition(
                    serverPlayer.level().getServer(), opening.settlementUuid())
                .filter(position -> !position.equals(entity.blockPosition()))
                .isEmpty()
            && entity.getTags().contains("b7_settlements.trader")
            && TraderIdentity.settlementUuid(entity.getTags())
                .filter(opening.settlementUuid()::equals).isPresent()
            && player.distanceToSqr(entity) <= 64.0D;
    }

    /**
     * Returns an empty stack, so a shift-click moves nothing.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    /**
     * Works the same way as claimRoute, but the claim goes through TraderRouteBicycle.
     */
    private boolean claimBikeRoute(ServerPlayer player) {
        TraderMenuData.RouteOfferView route = opening.routeOffer();
        if (route == null) {
            return reject(Status.ROUTE_UNAVAILABLE);
        }
        TraderProgressionService.ClaimOutcome outcome = TraderRouteBicycle.claim(
            DtcSettlements.progression(), player, opening.settlementUuid(), route.claimId());
        if (!outcome.success()) {
            return reject(Status.ROUTE_UNAVAILABLE);
        }
        DtcSettlements.radar().send(player, true);
        return reject(outcome.status() == TraderProgressionService.ClaimStatus.CLAIMED
            ? Status.ROUTE_CLAIMED : Status.ROUTE_ALREADY_CLAIMED);
    }

    /**
     * Id 13_003 goes to the bicycle route claim; any other route button goes to the regular route
     * claim.
     */
    private boolean claimRouteButton(ServerPlayer player, int buttonId) {
        if (buttonId == 13_003) {
            return claimBikeRoute(player);
        }
        return claimRoute(player);
    }
}

/*
 * Routes player interactions to loot nodes. The interaction key casts its own server-side ray,
 * while a right-click uses the event's hit vector. Both paths then use find to locate the node at
 * the hit block and validServerHit to confirm the hit is within reach and inside the node's box.
 * open then sends vending nodes to a menu built from generated stock plus catalogue sell quotes,
 * and every other node to a session keyed by biome tier and mission reward. Block break and place
 * events, and the invalidate and clear methods, all act on the one session service this instance
 * owns.
 */
package de.quavero.settlements.runtime.loot;

import de.ixvenia.dtccore.B7CoreRegeln;
import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.runtime.api.LootNodeLookup;
import de.quavero.settlements.runtime.api.LootProgressionApi;
import de.quavero.settlements.runtime.api.WorldInteractionBox;
import de.quavero.settlements.runtime.api.WorldLootNode;
import de.quavero.settlements.runtime.economy.MissionRewardService;
import de.quavero.settlements.runtime.economy.TraderCatalog;
import de.quavero.settlements.runtime.economy.TraderCatalogEntry;
import de.quavero.settlements.runtime.economy.TraderMenuData;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;
import de.quavero.settlements.runtime.vending.VendingMenu;
import de.quavero.settlements.runtime.vending.VendingMenuData;
import de.quavero.settlements.runtime.vending.VendingStockSavedData;
import de.quavero.settlements.runtime.vending.VendingStockService;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * The production way into loot nodes: the interaction key (and a right-click on a node) opens the
 * withdrawal menu of a free-loot node or the vending menu of a vending node. Only a server-side
 * ray that ends inside the node's interaction box counts. Breaking or replacing a node's block
 * closes its sessions.
 */
public final class LootNodeInteractionService {
    /**
     * Every open, invalidate, clear and count call goes through this store, so a second instance
     * of this service would track its own separate sessions.
     */
    private final LootNodeSessionService sessions = new LootNodeSessionService();
    private final VendingStockService vendingStock = new VendingStockService();
    private final MissionRewardService rewards = new MissionRewardService();

    /** Consumes the key when the player looks at a loot node, even if it then refuses to open. */
    public boolean onLootKey(ServerPlayer player) {
        // A player with any menu other than the inventory open is refused, so the key never opens
        // a menu on top of another one; returning false leaves the key unconsumed.
        if (player.isSpectator() || !player.isAlive() || player.containerMenu != player.inventoryMenu) return false;
        // The key press carries no hit, so the server casts its own ray instead of relying on a
        // client-reported target.
        BlockHitResult hit = serverRay(player);
        if (hit == null) return false;
        Optional<LootNodeAccess> access = find(player.serverLevel(), hit.getBlockPos());
        if (access.isEmpty() || !validServerHit(player, hit, access.get().node().interactionBox())) return false;
        // The result of open is ignored on purpose: once the player is aimed at a valid node the
        // key counts as used, even if the menu refuses to open.
        open(player, access.get(), hit);
        return true;
    }

    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Optional<LootNodeAccess> access = find(player.serverLevel(), event.getPos());
        // When there is no node here or the hit point is outside the box, the event is left alone
        // and normal block use continues.
        if (access.isEmpty() || !validServerHit(player, event.getHitVec(), access.get().node().interactionBox())) return;
        // Cancelling suppresses the block's own use action, and the cancellation result reports
        // whether the loot menu actually opened.
        event.setCanceled(true);
        event.setCancellationResult(open(player, access.get(), event.getHitVec())
                ? InteractionResult.SUCCESS : InteractionResult.FAIL);
    }

    public void onBreakBlock(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Only a server level has the settlement index and sessions, so events on other level
            // types are ignored.
            find(level, event.getPos()).ifPresent(access -> sessions.invalidateNode(access.node()));
        }
    }

    public void onEntityPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Placing a block into a node's position ends its sessions just as breaking does.
            find(level, event.getPos()).ifPresent(access -> sessions.invalidateNode(access.node()));
        }
    }

    public void invalidatePoi(UUID poiUuid) {
        sessions.invalidatePoi(poiUuid);
    }

    public void clearDimension(String dimension) {
        sessions.clearDimension(dimension);
    }

    public void clear() {
        sessions.clear();
    }

    public int activeSessionCount() {
        return sessions.activeSessionCount();
    }

    /** True when the point lies inside the box (in sixteenths of a block, bounds included). */
    public static boolean inside(WorldInteractionBox box, Vec3 location) {
        // The hit point is scaled to sixteenths to match the box units; for example x = 10.5
        // becomes 168, which is inside a box spanning 160 to 176 because both bounds are
        // inclusive.
        double x = location.x * 16.0D;
        double y = location.y * 16.0D;
        double z = location.z * 16.0D;
        return x >= box.minXSixteenths() && x <= box.maxXSixteenths()
                && y >= box.minYSixteenths() && y <= box.maxYSixteenths()
                && z >= box.minZSixteenths() && z <= box.maxZSixteenths();
    }

    /** A block hit the player can reach whose point lies inside the node's interaction box. */
    public static boolean validServerHit(ServerPlayer player, BlockHitResult hit, WorldInteractionBox box) {
        // The 1.0 passed to canInteractWithBlock is extra reach tolerance on top of the player's
        // own range.
        return hit != null && box != null && hit.getType() == HitResult.Type.BLOCK
                && player.canInteractWithBlock(hit.getBlockPos(), 1.0D)
                && inside(box, hit.getLocation());
    }

    private boolean open(ServerPlayer player, LootNodeAccess access, BlockHitResult hit) {
        WorldLootNode node = access.node();
        ServerLevel level = player.serverLevel();
        // Vending nodes never create a session, so break, place and clear calls do not affect an
        // open vending menu.
        if (node.mode() == LootNodeMode.VENDING_SHOP) return openVending(player, level, node);
        BlockPos pos = node.anchor().blockPos();
        // Free loot is tiered by the biome at the node's anchor, and the money reward is the
        // fetch-supplies mission reward for that tier; only the OPENED status counts as success.
        int tier = LootProgressionApi.biomeTier(level, pos);
        int reward = rewards.moneyReward(MissionRewardService.MissionType.FETCH_SUPPLIES, tier);
        return sessions.open(player, access, tier, reward, RuntimeCatalogContexts.get().require(level), hit)
                == LootNodeSessionService.OpenStatus.OPENED;
    }

    /** Opens the vending menu with this epoch's stock for the player's tier, and the catalogue's sell quotes. */
    private boolean openVending(ServerPlayer player, ServerLevel level, WorldLootNode node) {
        TraderCatalog.Snapshot catalog = RuntimeCatalogContexts.get().require(level).traderCatalog();
        // When the catalogue has trading switched off, no vending menu is shown.
        if (!catalog.tradingEnabled()) return false;
        // floorDiv by 24000 plus one numbers days from 1; a value of 50000 gives day 3, and
        // floorDiv rounds negative values down rather than toward zero.
        long worldDay = Math.floorDiv(B7CoreRegeln.linear(level.getDayTime()), 24_000L) + 1L;
        long epoch = vendingStock.stockEpoch(worldDay);
        // Vending stock uses the player's highest unlocked tier, unlike free loot, which uses the
        // biome tier.
        int tier = LootProgressionApi.highestUnlockedTier(player);
        VendingStockSavedData stock = VendingStockSavedData.get(level.getServer());
        // Offers come from seed, node key, epoch and tier, and each offer's remaining count is
        // read from the saved stock for that node, epoch and item.
        List<VendingMenuData.OfferView> offers = vendingStock.generate(catalog, level.getSeed(), node.stableKey(), epoch, tier)
                .stream()
                .map(offer -> new VendingMenuData.OfferView(offer.itemId(), offer.cycleQuantity(),
                        stock.remaining(node.stableKey(), epoch, offer.itemId(), offer.cycleQuantity()),
                        offer.unitPrice(), offer.basicWater()))
                .toList();
        // The TreeMap keeps quotes sorted by item id, but which entries make it in under the cap
        // depends on the iteration order of entriesById; a repeated item overwrites its earlier
        // quote without growing the count.
        Map<String, TraderMenuData.SellQuoteView> sellQuotes = new TreeMap<>();
        for (TraderCatalogEntry entry : catalog.entriesById().values()) {
            // Only active, sale-enabled entries qualify, and the b7_core:dollars item is never
            // offered as a sell quote.
            if (entry.active() && entry.quoteTerms().saleEnabled() && !"b7_core:dollars".equals(entry.item())) {
                sellQuotes.put(entry.item(), TraderMenuData.SellQuoteView.from(entry));
                if (sellQuotes.size() == VendingMenuData.MAXIMUM_SELL_QUOTES) break;
            }
        }
        BlockPos pos = node.anchor().blockPos();
        VendingMenuData opening = new VendingMenuData(node.stableKey(), level.dimension().location().toString(),
                pos.getX(), pos.getY(), pos.getZ(), epoch, tier, offers, sellQuotes);
        // The same data object builds the server menu and is written to the client buffer, so both
        // sides start from identical offers; an empty result from openMenu means no menu opened.
        return player.openMenu(new SimpleMenuProvider((id, inventory, ignored) -> new VendingMenu(id, inventory, opening),
                Component.translatable("gui.b7_settlements.vending.title")), opening::write).isPresent();
    }

    private static Optional<LootNodeAccess> find(ServerLevel level, BlockPos pos) {
        // Indexed POI nodes take precedence; field loot is only consulted when the settlement
        // index has no node at this position.
        Optional<LootNodeLookup> indexed = SettlementIndexSavedData.get(level.getServer())
                .lootNodeAt(level.dimension().location().toString(), pos);
        if (indexed.isPresent()) return indexed.map(LootNodeAccess::poi);
        return PhaseFiveFieldLoot.find(level, pos).map(LootNodeAccess::field);
    }

    private static BlockHitResult serverRay(ServerPlayer player) {
        Vec3 start = player.getEyePosition();
        // The ray reaches 0.25 beyond the player's block range, and validServerHit then rejects
        // anything actually out of reach.
        Vec3 end = start.add(player.getLookAngle().scale(player.blockInteractionRange() + 0.25D));
        HitResult hit = player.serverLevel().clip(new ClipContext(start, end, ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, player));
        // A miss or any non-block hit yields null, which onLootKey treats as nothing to open.
        return hit instanceof BlockHitResult block && hit.getType() == HitResult.Type.BLOCK ? block : null;
    }
}

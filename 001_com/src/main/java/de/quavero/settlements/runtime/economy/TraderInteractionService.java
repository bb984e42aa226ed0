/*
 * Routes player interaction with villagers tagged as settlement traders to a custom trader menu.
 * Vanilla entity interactions on those villagers are cancelled. A separate interaction key instead
 * ray-casts from the player's view to pick the villager. openTrader then checks currency, safezone
 * and trade-chain rules, applies reward, route and progression side effects, and opens the menu
 * from a TraderMenuData snapshot built by opening. The snapshot combines generated stock periods,
 * per-player remaining quantities, tier-gated offers, missions for the trader's own tier, and sale
 * quotes from the catalog.
 */
package de.quavero.settlements.runtime.economy;

import de.ixvenia.dtccore.B7CoreRegeln;
import de.ixvenia.dtccore.tier.TieredToolSystem;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.index.MacroPlanTraderChain;
import de.quavero.settlements.runtime.mission.TraderIdentity;
import de.quavero.settlements.runtime.progression.TraderProgressionSavedData;
import de.quavero.settlements.runtime.progression.TraderProgressionService;
import de.quavero.settlements.runtime.reload.DtcRuntimeCatalogBundle;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;
import de.quavero.settlements.runtime.safezone.TraderSafezoneRewards;
import de.quavero.settlements.runtime.safezone.TraderSafezoneService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class TraderInteractionService {
    /**
     * Length of the view-vector ray in blocks; canInteractWithEntity is still checked separately
     * before opening.
     */
    private static final double TARGET_RAY_DISTANCE = 6.0D;

    /**
     * Shared by every opening for epoch-to-period mapping and stock generation.
     */
    private final TraderStockService stock = new TraderStockService();

    /**
     * Cancels with PASS so the vanilla villager interaction never runs for tagged traders; all
     * other entities pass through unchanged.
     */
    public void suppressMouseInteraction(PlayerInteractEvent.EntityInteract event) {
        if (!isDtcTrader(event.getTarget())) {
            return;
        }
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.PASS);
    }

    /**
     * Same cancellation for the position-specific interaction event, which arrives as a separate
     * event type.
     */
    public void suppressMouseInteraction(PlayerInteractEvent.EntityInteractSpecific event) {
        if (!isDtcTrader(event.getTarget())) {
            return;
        }
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.PASS);
    }

    /**
     * Returning true means the key targeted a trader and is consumed, even when border or reach
     * checks stop the menu from opening; false means the key was not aimed at a trader. Dead,
     * removed or spectating players, item use, or any open container other than the inventory
     * reject the press.
     */
    public boolean onInteractionKey(ServerPlayer player) {
        if (player.isRemoved() || !player.isAlive() || player.isSpectator()
                || player.isUsingItem() || player.containerMenu != player.inventoryMenu) {
            return false;
        }
        // The first pickable, non-spectator entity along the ray decides, so another entity in
        // front of the villager blocks the trader.
        HitResult hit = ProjectileUtil.getHitResultOnViewVector(player,
                entity -> !entity.isSpectator() && entity.isPickable(), TARGET_RAY_DISTANCE);
        if (!(hit instanceof EntityHitResult entityHit)
                || !(entityHit.getEntity() instanceof Villager villager)
                || !isDtcTrader(villager)) {
            return false;
        }
        if (!player.level().getWorldBorder().isWithinBounds(villager.blockPosition())
                || !player.canInteractWithEntity(villager.getBoundingBox(), 0.0D)) {
            return true;
        }
        openTrader(player, villager);
        return true;
    }

    private void openTrader(ServerPlayer player, Villager villager) {
        DtcRuntimeCatalogBundle bundle = RuntimeCatalogContexts.get().require(player.level());
        UUID settlement = TraderIdentity.settlementUuid(villager.getTags()).orElse(null);
        // A missing settlement tag and unavailable currency share one action-bar message; it is
        // sent only when the player has a connection.
        if (settlement == null || !new CurrencyAdapter().available(bundle.traderCatalog())) {
            if (player.connection != null) {
                player.sendSystemMessage(Component.translatable("gui.b7_settlements.trader.currency_missing"), true);
            }
            return;
        }
        // Null covers a safezone that forbids trading, a villager away from its desired position,
        // or a villager that is not the chain's trader for this settlement and dimension; the key
        // press still counts as handled.
        MacroPlanTraderChain.Trader canonicalTrader = canonicalTrader(player, villager, settlement);
        if (canonicalTrader == null) {
            return;
        }
        TraderSafezoneRewards.onCanonicalInteraction(player, villager, canonicalTrader);
        // Route completion and reconcile run before the snapshot, so the progression view read
        // inside opening already includes their effects.
        if (DtcSettlements.progression().completeRouteAtTrader(player, settlement)
                == TraderProgressionSavedData.RouteCompletionResult.COMPLETED) {
            player.sendSystemMessage(Component.translatable("message.b7_settlements.trade_route_completed"), true);
        }
        DtcSettlements.progression().reconcile(player);
        // Inventory normalization also runs before the snapshot; changes are broadcast only when
        // the method reports a positive count.
        if (TieredToolSystem.normalizeLegacyBrawlingInventory(player) > 0) {
            player.inventoryMenu.broadcastChanges();
        }
        TraderMenuData data = opening(player, villager, settlement, canonicalTrader, bundle);
        DtcSettlements.radar().send(player, false);
        // data::write sends the same snapshot with the open-menu request, so the client menu is
        // built from the data the server used.
        player.openMenu(new SimpleMenuProvider((id, inventory, serverPlayer) ->
                new TraderMenu(id, inventory, data),
                Component.translatable("gui.b7_settlements.trader.title")), data::write);
    }

    private static boolean isDtcTrader(Entity entity) {
        return entity instanceof Villager && entity.getTags().contains("b7_settlements.trader");
    }

    /**
     * Re-resolves the canonical trader and throws instead of returning quietly, unlike openTrader,
     * so callers of this overload must handle the exception.
     */
    TraderMenuData opening(ServerPlayer player, Villager villager, UUID settlement) {
        DtcRuntimeCatalogBundle bundle = RuntimeCatalogContexts.get().require(player.level());
        MacroPlanTraderChain.Trader trader = canonicalTrader(player, villager, settlement);
        if (trader == null) {
            throw new IllegalStateException("trader is absent from the complete V10 MacroPlan chain");
        }
        return opening(player, villager, settlement, trader, bundle);
    }

    private TraderMenuData opening(
            ServerPlayer player, Villager villager, UUID settlement,
            MacroPlanTraderChain.Trader trader, DtcRuntimeCatalogBundle bundle) {
        TraderStageAccess.Context stageContext = TraderStageAccess.capture(player, villager, bundle);
        // Day index from the B7CoreRegeln.linear day time at 24000 ticks per day, plus one.
        // Example: 30000 gives floorDiv 1, so epoch 2.
        long epoch = Math.floorDiv(B7CoreRegeln.linear(player.serverLevel().getDayTime()), 24000L) + 1L;
        // The stock service maps the day epoch to the stock period used as the stock and
        // remaining-quantity key.
        long period = stock.stockEpoch(epoch);
        DtcSettlements.missionBoard().deliverPending(player);
        TraderEconomySavedData data = TraderEconomySavedData.get(player.serverLevel().getServer());
        TraderProgressionService.PlayerView progressionView =
                DtcSettlements.progression().view(player, settlement);
        // Active progression uses the highest unlocked tier; otherwise the per-player tier stored
        // in economy data applies.
        int shopTier = progressionView.progressionActive()
                ? progressionView.highestUnlockedTier() : data.tier(player.getUUID());
        UUID entity = villager.getUUID();
        String specialization = specialization(player, settlement);
        // The period is keyed by player, villager, settlement and period. The lambda generates
        // stock for a requested shop tier from the world seed, the settlement and entity ids, the
        // period and the specialization.
        TraderStockPeriods.Period traderPeriod = data.stockPeriod(
                player.getUUID(), entity, settlement, period,
                stageContext::current, stageContext::read,
                epochShopTier -> stock.generatePeriod(
                        Block7ShopCatalog.forMerchant(bundle.traderCatalog()),
                        player.serverLevel().getSeed(), settlement.toString(), entity.toString(),
                        period, specialization, epochShopTier));

        // Tiers run from 1 to shopTier, so a shop tier of 0 leaves the list empty.
        List<TraderMenuData.TierOfferView> tiers = new ArrayList<>(shopTier);
        for (int tier = 1; tier <= shopTier; tier++) {
            List<TraderMenuData.OfferView> offers = traderPeriod.offers(tier).stream()
                    .map(offer -> {
                        TraderCatalogEntry catalogEntry = Block7ShopCatalog
                                .forMerchant(bundle.traderCatalog()).entry(offer.item());
                        return new TraderMenuData.OfferView(
                        offer.item(), offer.category().serializedName(), offer.minimumTier(),
                        offer.quantity(),
                        data.remaining(player.getUUID(), entity, period, offer.item(), offer.quantity()),
                        offer.unitBuyPrice(), offer.guaranteed(),
                        catalogEntry == null ? "unknown" : catalogEntry.rarity(),
                        catalogEntry == null ? "" : stats(catalogEntry));
                    }).toList();
            // Missions attach only to the tier equal to the trader's own tier; every other tier
            // gets an empty mission list.
            List<TraderMenuData.MissionOfferView> missions = tier == trader.tier()
                    ? DtcSettlements.missionBoard().offers(player, trader.traderEntityUuid(),
                    trader.settlementUuid(), TraderStockCadence.missionBoardEpoch(epoch),
                    trader.tier())
                    : List.of();
            tiers.add(new TraderMenuData.TierOfferView(tier, offers, missions));
        }
        // Only active, sale-enabled entries are quoted. They are sorted by item id into a
        // LinkedHashMap so iteration keeps that order, and a duplicate item id throws.
        Map<String, TraderMenuData.SellQuoteView> sellQuotes = Block7ShopCatalog
                .forMerchant(bundle.traderCatalog()).entriesById().values().stream()
                .filter(entry -> entry.active() && entry.quoteTerms().saleEnabled())
                .sorted(Comparator.comparing(TraderCatalogEntry::item))
                .collect(Collectors.toMap(TraderCatalogEntry::item,
                TraderMenuData.SellQuoteView::from, (first, second) -> {
                    throw new IllegalStateException("duplicate trader sell quote " + first.itemId());
                }, LinkedHashMap::new));
        return new TraderMenuData(entity, settlement, villager.getDisplayName().getString(),
                specialization, epoch, period, shopTier, tiers, sellQuotes,
                DtcSettlements.missionBoard().activeView(player),
                progressionView.progressionActive(), progressionView.progress(),
                progressionView.threshold(), routeOffer(progressionView.routeOffer()),
                activeRoute(progressionView.activeRoute()),
                progressionView.finalTierUnlocked());
    }

    /**
     * The safezone checks run first. The MacroPlan chain's trader for the settlement must then
     * match this villager's UUID and the player's current dimension, or the result is null.
     */
    private static MacroPlanTraderChain.Trader canonicalTrader(
            ServerPlayer player, Villager villager, UUID settlement) {
        if (!TraderSafezoneService.allowsTrading(player.level().getServer(), settlement)
                || TraderSafezoneService.desiredTraderPosition(player.level().getServer(), settlement)
                .filter(position -> !position.equals(villager.blockPosition())).isPresent()) {
            return null;
        }
        String currentDimension = player.level().dimension().location().toString();
        return MacroPlanTraderChain.resolve(player.level().getServer()).flatMap(chain -> chain.trader(settlement))
                .filter(trader -> trader.traderEntityUuid().equals(villager.getUUID()))
                .filter(trader -> trader.anchor().position().dimension().equals(currentDimension))
                .orElse(null);
    }

    /**
     * This and the next two mappers convert progression views to menu views and pass null through
     * as null.
     */
    private static TraderMenuData.RouteOfferView routeOffer(
            TraderProgressionService.RouteOffer offer) {
        if (offer == null) {
            return null;
        }
        return new TraderMenuData.RouteOfferView(
                offer.claimId(), offer.sourceTier(), offer.unlockedTier(), offer.threshold(),
                marker(offer.target()));
    }

    private static TraderMenuData.ActiveRouteView activeRoute(
            TraderProgressionService.ActiveRouteView route) {
        if (route == null) {
            return null;
        }
        return new TraderMenuData.ActiveRouteView(
                route.sourceTier(), route.targetTier(), marker(route.target()));
    }

    private static TraderMenuData.TraderMarkerView marker(
            TraderProgressionService.MarkerView target) {
        if (target == null) {
            return null;
        }
        return new TraderMenuData.TraderMarkerView(
                target.targetKey(), target.name(), target.symbol(), target.tier(),
                target.position().dimension(), target.position().x(), target.position().y(),
                target.position().z());
    }

    /**
     * The settlement returned for mission index 1 is always "generalist". Any other settlement
     * picks one of six categories by hash. Example: hashCode -7 gives floorMod 5, which is
     * "furniture".
     */
    private static String specialization(ServerPlayer player, UUID settlement) {
        if (DtcSettlements.progression().missionSettlement(player.level().getServer(), 1)
                .filter(settlement::equals).isPresent()) {
            return "generalist";
        }
        String[] values = {"food", "medicine", "tools", "weapons", "armor", "furniture"};
        return values[Math.floorMod(settlement.hashCode(), values.length)];
    }

    /**
     * Builds a fixed-order, " | "-joined summary. Example: attackDamage 7.0 and durability 250
     * give "DMG 7 | DUR 250". Healing appears whenever it is non-blank, and PLACE appears only for
     * Boolean true.
     */
    private static String stats(TraderCatalogEntry catalogEntry) {
        Map<String, Object> analysis = catalogEntry.analysis();
        List<String> values = new ArrayList<>();
        addPositive(values, "DMG", analysis.get("attackDamage"));
        addPositive(values, "ARM", analysis.get("armorValue"));
        addPositive(values, "DUR", analysis.get("durability"));
        addPositive(values, "FOOD", analysis.get("nutrition"));
        addPositive(values, "HYD", analysis.get("hydration"));
        addPositive(values, "TECH", analysis.get("technologyStrength"));
        Object healing = analysis.get("healing");
        if (healing != null && !String.valueOf(healing).isBlank()) {
            values.add("HEAL " + healing);
        }
        if (Boolean.TRUE.equals(analysis.get("placeable"))) {
            values.add("PLACE");
        }
        return String.join(" | ", values);
    }

    /**
     * Non-numeric, zero or negative values are skipped. Whole numbers print without decimals, so
     * 7.0 becomes "7", while 2.5 stays "2.5".
     */
    private static void addPositive(List<String> values, String label, Object raw) {
        if (!(raw instanceof Number number) || number.doubleValue() <= 0.0D) {
            return;
        }
        double value = number.doubleValue();
        values.add(label + " " + (value == Math.rint(value)
                ? Long.toString(Math.round(value)) : Double.toString(value)));
    }
}

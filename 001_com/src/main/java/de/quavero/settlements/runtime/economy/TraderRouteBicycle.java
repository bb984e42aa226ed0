/*
 * Hands out one bicycle item together with the T1 to T2 route claim and remembers on the player
 * that it was given, through a boolean attachment registered on the mod bus. claim re-reads the
 * route offer from the progression service. If a receipt already exists it only forwards the
 * claim; otherwise it checks for a free slot, snapshots currency and inventory, inserts the
 * bicycle, sets the receipt and runs the service claim. A result other than CLAIMED removes the
 * receipt and bicycle and restores currency, while a committed claim saves the player and confirms
 * the inventory gain.
 */
package de.quavero.settlements.runtime.economy;

import b7port.b7_world.B7Alt;

import com.mojang.serialization.Codec;

import de.quavero.settlements.runtime.progression.TraderProgressionSavedData;
import de.quavero.settlements.runtime.progression.TraderProgressionService;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Bicycle handed out together with the T1 route progression claim. */
@EventBusSubscriber(modid = "b7_settlements", bus = EventBusSubscriber.Bus.MOD)
public final class TraderRouteBicycle {
    /**
     * Two consecutive button IDs, both accepted as the route button by isRouteButton.
     */
    private static final int NORMAL_BUTTON = 13_002;
    private static final int BICYCLE_BUTTON = NORMAL_BUTTON + 1;
    private static final String CLAIM =
        "b7_settlements:claim/route_start_forest_to_burnt_forest";
    private static final ResourceLocation BICYCLE = ResourceLocation.parse("b7_vehicles:rostesel");
    /**
     * Defaults to false, is saved under the "claimed" field, and copyOnDeath keeps it across
     * respawn so the bicycle is handed out once.
     */
    private static final AttachmentType<Boolean> RECEIPT = AttachmentType
        .builder(() -> false)
        .serialize(Codec.BOOL.fieldOf("claimed").codec())
        .copyOnDeath()
        .build();

    private TraderRouteBicycle() {}

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(
            NeoForgeRegistries.Keys.ATTACHMENT_TYPES,
            ResourceLocation.parse("b7_settlements:t1_route_bicycle_claim"),
            () -> RECEIPT
        );
    }

    /**
     * Requires the same fixed claim and tiers that claim checks, plus a registered bicycle item.
     */
    public static boolean visible(TraderMenuData.RouteOfferView view) {
        return view != null
            && view.sourceTier() == 1
            && view.unlockedTier() == 2
            && CLAIM.equals(view.claimId())
            && bicycle() != null;
    }

    static boolean isRouteButton(int buttonId) {
        return buttonId == NORMAL_BUTTON || buttonId == BICYCLE_BUTTON;
    }

    static TraderProgressionService.ClaimOutcome claim(
        TraderProgressionService service,
        ServerPlayer player,
        UUID traderUuid,
        String requestedClaim
    ) {
        // The offer is taken from the service's current view rather than from the request, and the
        // requested claim must match it as well.
        final var offer = service.view(player, traderUuid).routeOffer();
        final var item = bicycle();
        if (item == null
            || !CLAIM.equals(requestedClaim)
            || offer == null
            || !CLAIM.equals(offer.claimId())
            || offer.sourceTier() != 1
            || offer.unlockedTier() != 2) {
            return unavailable();
        }
        // The player already got the bicycle, so only the progression claim is run and no item is
        // inserted.
        if (Boolean.TRUE.equals(player.getExistingDataOrNull(RECEIPT))) {
            return service.claim(player, traderUuid, requestedClaim);
        }

        final var inventory = player.getInventory();
        // At least one empty main inventory slot is required, because the reward is a single new
        // stack.
        if (!InventoryDelivery.available(inventory)
            || inventory.items.stream().noneMatch(ItemStack::isEmpty)) {
            player.displayClientMessage(
                Component.translatable("gui.b7_settlements.trader.route_bicycle_full"),
                true
            );
            return unavailable();
        }
        final var currencyAdapter = new CurrencyAdapter();
        final var currencySnapshot = currencyAdapter.snapshot(player);
        // Captured before insertion so afterCommit can compare against the inventory without the
        // bicycle.
        final var confirmedInventoryGain = ConfirmedInventoryGain.capture(player);
        final var reward = new ItemStack(item);
        // Stays false on every exit from the try block except a CLAIMED outcome. Early returns and
        // exceptions therefore pass through the rollback in finally: the receipt is removed and
        // currency is restored to the snapshot, and any inserted bicycle is taken back.
        boolean committed = false;
        int inserted = 0;
        TraderProgressionService.ClaimOutcome outcome;
        try {
            final var delivery = InventoryDelivery.insert(inventory, reward, 1);
            inserted = delivery.inserted();
            if (delivery.inserted() != 1 || delivery.remainder() != 0) {
                player.displayClientMessage(
                    Component.translatable("gui.b7_settlements.trader.route_bicycle_full"),
                    true
                );
                return unavailable();
            }
            // The receipt is set before the service claim, so the player save after a committed
            // claim includes it.
            player.setData(RECEIPT, true);
            outcome = service.claim(player, traderUuid, requestedClaim);
            committed = outcome.status()
                == TraderProgressionService.ClaimStatus.CLAIMED;
        } catch (RuntimeException projectionFailure) {
            // When the claim throws, the saved progression data decides: if the claim was recorded
            // anyway, the bicycle and receipt stay and the player is saved, yet the exception
            // still propagates.
            committed = TraderProgressionSavedData
                .get(player.serverLevel().getServer())
                .player(player.getUUID())
                .claimed(requestedClaim);
            throw projectionFailure;
        } finally {
            if (committed) {
                B7Alt
                    .getPlayerIo(player.serverLevel().getServer().getPlayerList())
                    .save(player);
            } else {
                player.removeData(RECEIPT);
                if (inserted > 0) {
                    // Takes back at most the inserted count of bicycle items, searching the craft
                    // slots as well.
                    inventory.clearOrCountMatchingItems(
                        stack -> stack.is(item), inserted, player.inventoryMenu.getCraftSlots());
                }
                currencyAdapter.restore(player, currencySnapshot);
            }
        }
        if (committed) {
            try {
                ConfirmedInventoryGain.afterCommit(player, confirmedInventoryGain, reward, 1);
            } catch (RuntimeException | LinkageError ignored) {
                // The claim is already committed; confirming the inventory gain is best-effort.
            }
        }
        return outcome;
    }

    /**
     * Returns the bicycle only if the registry really holds it under that exact ID, and null
     * otherwise, which disables both visible and claim.
     */
    private static Item bicycle() {
        return BuiltInRegistries.ITEM
            .getOptional(BICYCLE)
            .filter(item -> BICYCLE.equals(BuiltInRegistries.ITEM.getKey(item)))
            .orElse(null);
    }

    private static TraderProgressionService.ClaimOutcome unavailable() {
        return new TraderProgressionService.ClaimOutcome(
            TraderProgressionService.ClaimStatus.UNAVAILABLE,
            false
        );
    }

}

/*
 * Freezes an offered reward stack under the item ID the player accepted. The codec's own frozen ID
 * is used when it already matches. Otherwise the accepted ID must be a canonical namespaced ID
 * that is registered to the same item, and the aliased record must thaw back to a matching stack.
 */
package de.quavero.settlements.runtime.mission;

import de.ixvenia.dtccore.api.mission.MissionRewardReceipt;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Accepts a differently spelled item ID only if it resolves to the same registered reward item. */
final class MissionRewardAlias {
    private MissionRewardAlias() {
    }

    static MissionRewardReceipt.FrozenStack freezeOffered(
            ServerPlayer player,
            String acceptedItemId,
            ItemStack offeredStack
    ) {
        MissionRewardReceipt.FrozenStack mojangFrozen =
                MissionRewardStackCodec.freeze(player, offeredStack);
        if (mojangFrozen.itemId().equals(acceptedItemId)) {
            return mojangFrozen;
        }
        // Rejects IDs that do not parse, that are not written in canonical form (such as an ID
        // without a namespace), or that name a different registered item.
        ResourceLocation namespaced = ResourceLocation.tryParse(acceptedItemId);
        if (namespaced == null || !namespaced.toString().equals(acceptedItemId)
                || BuiltInRegistries.ITEM.getOptional(namespaced).orElse(null) != offeredStack.getItem()) {
            throw new IllegalArgumentException("Frozen reward choice no longer resolves to the offered item");
        }
        MissionRewardReceipt.FrozenStack aliased = new MissionRewardReceipt.FrozenStack(
                acceptedItemId, mojangFrozen.components());
        // The alias must thaw back to a stack identical to the offered one.
        ItemStack replay = MissionRewardStackCodec.thaw(player, aliased);
        // matches compares item, count and components, so any loss in the alias round trip is
        // rejected.
        if (!ItemStack.matches(offeredStack, replay)) {
            throw new IllegalArgumentException("Aliased reward did not round-trip to the offered item");
        }
        return aliased;
    }
}

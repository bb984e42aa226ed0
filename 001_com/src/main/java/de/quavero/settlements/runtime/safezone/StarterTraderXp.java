/*
 * Grants a one-time starter XP award when a player makes a secured contact with a tier-1 trader,
 * and forwards every such contact to the starter challenge bridge. The claimed flag lives in the
 * player's persistent data under the "PlayerPersisted" compound. That flag is set only when the
 * progression API reports XP was accepted, the player is at cap, or the award was already applied,
 * so other outcomes allow a retry on the next contact.
 */
package de.quavero.settlements.runtime.safezone;

import b7port.b7_world.B7Alt;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.quavero.settlements.runtime.index.MacroPlanTraderChain;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

final class StarterTraderXp {
    private static final String CLAIMED = "b7_settlements.starter_trader_xp";
    private static final long BASE_XP = 500L;

    private StarterTraderXp() {
    }

    static void onSecuredInteraction(ServerPlayer player, MacroPlanTraderChain.Trader trader) {
        if (trader.tier() != 1 || player.isCreative()) {
            return;
        }
        // The bridge is notified before the claimed check, so it sees every non-creative tier-1
        // contact, including those after the XP has been claimed.
        StarterTraderChallengeBridge.onSecuredContact(player);
        var persisted = player.getPersistentData();
        CompoundTag root = persisted.getCompound("PlayerPersisted");
        if (B7Alt.getBooleanOr(root, CLAIMED, false)) {
            return;
        }
        UUID playerId = player.getUUID();
        CharacterProgressionApi.Snapshot snapshot =
                CharacterProgressionApi.snapshot(playerId).orElse(null);
        // Without a snapshot nothing is awarded and the flag stays unset, so a later interaction
        // tries again.
        if (snapshot == null) {
            return;
        }
        // Deterministic request id so a repeated award is recognised as already applied
        UUID requestId = UUID.nameUUIDFromBytes((CLAIMED + ":" + playerId)
                .getBytes(StandardCharsets.UTF_8));
        CharacterProgressionApi.AwardResult result = CharacterProgressionApi.award(
                playerId,
                new CharacterProgressionApi.AwardRequest(
                        CharacterProgressionApi.AwardSource.CHALLENGE_CLAIMED,
                        requestId,
                        BASE_XP,
                        snapshot.revision()));
        // These three outcomes all mean another attempt would add nothing, so the claim is
        // recorded; any other result code leaves the flag clear for a retry.
        if (result.acceptedXp() > 0L
                || "at_cap".equals(result.code())
                || "already_applied".equals(result.code())) {
            root.putBoolean(CLAIMED, true);
            // Writing the compound back keeps the flag even when "PlayerPersisted" did not exist
            // before and the read returned an empty tag.
            persisted.put("PlayerPersisted", root);
        }
        if (result.acceptedXp() > 0L) {
            player.sendSystemMessage(Component.translatable(
                    "message.b7_settlements.starter_trader_xp",
                    result.acceptedXp()));
        }
    }
}

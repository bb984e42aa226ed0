/*
 * Redirects the chain lookup inside the trader radar's snapshot method, so an empty deployed chain
 * falls back to the city's planned chain for the player's server.
 */
package com.ixnovik.cities.compat.settlements.mixin;

import com.ixnovik.cities.compat.settlements.CitiesNativeTraderProvider;

import de.quavero.settlements.runtime.index.MacroPlanTraderChain;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(
        targets = "de.quavero.settlements.runtime.mission.TraderRadarService",
        remap = false)
abstract class DtcSettlementsCapitalMissionRadarMixin {
    @Redirect(
            method = "snapshot(Lnet/minecraft/server/level/ServerPlayer;"
                    + "Lde/quavero/settlements/runtime/mission/MissionObjectiveSnapshot;)"
                    + "Lde/quavero/settlements/runtime/mission/TraderRadarService$SnapshotContent;",
            at = @At(value = "INVOKE",
                    target = "Lde/quavero/settlements/runtime/index/"
                            + "SettlementIndexSavedData;macroPlanTraderChain()Ljava/util/Optional;"),
            require = 1, remap = false)
    private Optional<MacroPlanTraderChain.Chain> dtcCities$activeMissionProvider(
            SettlementIndexSavedData index,
            ServerPlayer player,
            @Coerce Object objective) {
        // The original lookup still runs, so a deployed chain keeps priority. Only when it is
        // empty does the planned chain for the player's level server apply.
        Optional<MacroPlanTraderChain.Chain> deployed = index.macroPlanTraderChain();
        if (deployed.isPresent()) {
            return deployed;
        }
        return CitiesNativeTraderProvider.plannedChain(player.level().getServer());
    }
}

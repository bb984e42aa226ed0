/*
 * Hooks the progression service's responsibleTraderMarker(ServerPlayer) at each return and hands
 * an empty result to the radar bridge.
 */
package com.ixnovik.cities.compat.settlements.mixin;

import com.ixnovik.cities.compat.settlements.SettlementsTraderRadarBridge;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces an empty responsible-trader marker with the nearest Cities trader site, if one can be built.
 */
@Pseudo
@Mixin(
        targets = "de.quavero.settlements.runtime.progression.TraderProgressionService",
        remap = false)
abstract class DtcSettlementsTraderRadarMixin {
    /**
     * Setting cancellable on this RETURN injection lets the returned Optional be swapped. require
     * = 1 fails application if the method signature is gone.
     */
    @Inject(
            method = "responsibleTraderMarker(Lnet/minecraft/server/level/ServerPlayer;)"
                    + "Ljava/util/Optional;",
            at = @At("RETURN"),
            cancellable = true,
            require = 1,
            remap = false)
    private void dtcCities$showBoundTraderSite(
            ServerPlayer player,
            CallbackInfoReturnable<Optional<?>> result) {
        Optional<?> nativeMarker = result.getReturnValue();
        // Present markers are left alone. When no site or factory is available, the bridge returns
        // the same empty marker, so the result stays empty.
        if (nativeMarker.isEmpty()) {
            result.setReturnValue(
                    SettlementsTraderRadarBridge.completeEmptyMarker(player, nativeMarker));
        }
    }
}

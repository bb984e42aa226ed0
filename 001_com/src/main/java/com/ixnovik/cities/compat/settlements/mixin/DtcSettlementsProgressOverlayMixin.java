/*
 * Cancels the external client's new-world progress overlay handler at its head, so it never draws.
 */
package com.ixnovik.cities.compat.settlements.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(
        targets = "de.quavero.settlements.runtime.client.RuntimeClientRegistration",
        remap = false)
abstract class DtcSettlementsProgressOverlayMixin {
    /**
     * Setting require, expect and allow all to 1 demands exactly one match of this static handler,
     * so a changed signature fails loudly.
     */
    @Inject(method = "renderNewWorldProgress(Lnet/neoforged/neoforge/client/event/ScreenEvent$Render$Post;)V",
            at = @At("HEAD"), cancellable = true, require = 1, expect = 1, allow = 1, remap = false)
    private static void dtcCities$suppressLegacyProgressOverlay(CallbackInfo callback) {
        callback.cancel();
    }
}

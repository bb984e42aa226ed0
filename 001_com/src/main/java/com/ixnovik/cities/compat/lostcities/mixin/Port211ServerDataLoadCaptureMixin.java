/*
 * Brackets updateRegistryTags with enter at its head, given these resources, and exit at its
 * return, so the load stays open for the whole update.
 */
package com.ixnovik.cities.compat.lostcities.mixin;

import de.calsator.world.port211.ServerDataLoad;

import net.minecraft.server.ReloadableServerResources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Marks a server data load as active while the reloaded registry tags are being applied.
 */
@Mixin(ReloadableServerResources.class)
abstract class Port211ServerDataLoadCaptureMixin {
    @Inject(method = "updateRegistryTags()V", at = @At("HEAD"), require = 1)
    private void b7port$enterServerDataLoad(CallbackInfo ci) {
        ServerDataLoad.enter((ReloadableServerResources)(Object)this);
    }

    @Inject(method = "updateRegistryTags()V", at = @At("RETURN"), require = 1)
    private void b7port$exitServerDataLoad(CallbackInfo ci) {
        // A RETURN injection runs only on normal return, so if the update throws, exit is not
        // called here.
        ServerDataLoad.exit();
    }
}

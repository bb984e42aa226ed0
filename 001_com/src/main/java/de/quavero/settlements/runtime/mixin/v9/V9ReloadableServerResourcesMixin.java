/*
 * Calls the loader hooks with this ReloadableServerResources instance when updateRegistryTags
 * returns, so the hooks run only after the registry tags have been updated.
 */
package de.quavero.settlements.runtime.mixin.v9;

import de.quavero.settlements.runtime.worldgen.v9.facts.V9RuntimeLoadGenerationLoaderHooks;

import net.minecraft.server.ReloadableServerResources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ReloadableServerResources.class)
abstract class V9ReloadableServerResourcesMixin {
    /**
     * A RETURN injection fires at every return point of the method.
     */
    @Inject(
        method = "updateRegistryTags()V",
        at = @At("RETURN")
    )
    private void dtcSettlements$finishV9ReloadApply(final CallbackInfo callback) {
        V9RuntimeLoadGenerationLoaderHooks.afterComponentsAndStaticRegistryTags((ReloadableServerResources) (Object) this);
    }

}

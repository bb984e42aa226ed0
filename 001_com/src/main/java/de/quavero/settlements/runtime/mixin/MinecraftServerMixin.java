/*
 * Hooks two server lifecycle points into V9RuntimeLoadGenerationLoaderHooks: it can replace a
 * resource reload with its own future, and it runs a check before levels are prepared.
 */
package de.quavero.settlements.runtime.mixin;

import de.quavero.settlements.runtime.worldgen.v9.facts.V9RuntimeLoadGenerationLoaderHooks;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MinecraftServer.class)
abstract class MinecraftServerMixin {
    /**
     * Runs at the head of reloadResources; a non-null future from the hook cancels the reload and
     * is returned in its place, while null lets the reload proceed.
     */
    @Inject(method = "reloadResources(Ljava/util/Collection;)Ljava/util/concurrent/CompletableFuture;",
            at = @At("HEAD"), cancellable = true, require = 1)
    private void dtc$rejectLiveReloadForFrozenV10(
        Collection<String> selectedPackIds,
        CallbackInfoReturnable<CompletableFuture<Void>> returnable
    ) {
        CompletableFuture<Void> rejected =
            V9RuntimeLoadGenerationLoaderHooks.beforeServerReloadResources(
                (MinecraftServer) (Object) this);
        if (rejected != null) {
            returnable.setReturnValue(rejected);
        }
    }

    /**
     * Runs at the head of prepareLevels; the injection cannot cancel the method, so the hook only
     * runs before it.
     */
    @Inject(method = "prepareLevels",
            at = @At("HEAD"),
            require = 1)
    private void dtc$requireV10PublicationBeforePrepareLevels(CallbackInfo callback) {
        V9RuntimeLoadGenerationLoaderHooks.beforePrepareLevels(
            (MinecraftServer) (Object) this);
    }
}

/*
 * Runs the loader hooks' afterServerAboutToStart step with the server once NeoForge's
 * handleServerAboutToStart has returned.
 */
package de.quavero.settlements.runtime.mixin.v9;

import de.quavero.settlements.runtime.worldgen.v9.facts.V9RuntimeLoadGenerationLoaderHooks;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ServerLifecycleHooks.class, remap = false)
abstract class V9ServerLifecycleHooksMixin {
    /**
     * remap = false because the target is a NeoForge method whose name is not remapped. require =
     * 1 turns a changed signature into an error instead of a silently skipped hook.
     */
    @Inject(
        method = "handleServerAboutToStart(Lnet/minecraft/server/MinecraftServer;)V",
        at = @At("RETURN"),
        require = 1,
        remap = false
    )
    private static void dtcSettlements$finishInitialV9ModifierTail(
        final MinecraftServer server,
        final CallbackInfo callback
    ) {
        V9RuntimeLoadGenerationLoaderHooks.afterServerAboutToStart(server);
    }

}

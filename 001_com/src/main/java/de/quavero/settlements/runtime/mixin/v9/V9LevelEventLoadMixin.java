package de.quavero.settlements.runtime.mixin.v9;

import de.quavero.settlements.runtime.worldgen.v9.facts.V9RuntimeLoadGenerationLoaderHooks;

import net.minecraft.world.level.LevelAccessor;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = LevelEvent.Load.class, remap = false)
abstract class V9LevelEventLoadMixin {
    /**
     * At RETURN of the event's constructor, so the V10 region authority is published before
     * LevelEvent.Load is posted to any listener.
     */
    @Inject(
        method = "<init>(Lnet/minecraft/world/level/LevelAccessor;)V",
        at = @At("RETURN"),
        require = 1,
        remap = false
    )
    private void dtcSettlements$beforeLevelLoadEvent(
        final LevelAccessor level,
        final CallbackInfo callback
    ) {
        V9RuntimeLoadGenerationLoaderHooks.beforeLevelLoadEvent(level);
    }
}

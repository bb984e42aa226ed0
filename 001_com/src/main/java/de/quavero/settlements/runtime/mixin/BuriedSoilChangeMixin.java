/*
 * Hooks LevelChunk.setBlockState at its return, where the returned value is the state that was
 * replaced. It passes the chunk, position, replaced state and requested new state to
 * BuriedSoilOrigins.replaced.
 */
package de.quavero.settlements.runtime.mixin;

import de.quavero.settlements.runtime.mission.BuriedSoilOrigins;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Tells BuriedSoilOrigins of every block change in a chunk; a null return means nothing changed. */
@Mixin(LevelChunk.class)
abstract class BuriedSoilChangeMixin {
    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void dtc$soilChanged(BlockPos pos, BlockState state, boolean moved,
            CallbackInfoReturnable<BlockState> returnable) {
        // Only real changes are reported, and the argument order puts the replaced state before
        // the new one.
        if (returnable.getReturnValue() != null) {
            BuriedSoilOrigins.replaced((LevelChunk) (Object) this, pos, returnable.getReturnValue(), state);
        }
    }
}

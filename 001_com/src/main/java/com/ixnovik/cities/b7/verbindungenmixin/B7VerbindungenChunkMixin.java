/*
 * Mixin into LevelChunk that, once the chunk's post-processing step has finished, passes the chunk
 * and its level to B7Verbindungen.onPostProcess, but only when that level is a ServerLevel.
 */
package com.ixnovik.cities.b7.verbindungenmixin;

import com.ixnovik.cities.b7.verbindungen.B7Verbindungen;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands a chunk to B7 Verbindungen after vanilla finishes its post-processing, on server
 * levels only.
 */
@Mixin(LevelChunk.class)
abstract class B7VerbindungenChunkMixin {
    /**
     * With require = 1, mixin application fails if this injection point cannot be found.
     */
    @Inject(method = "postProcessGeneration()V", at = @At("TAIL"), require = 1)
    private void b7verbindungen$afterPostProcess(CallbackInfo ci) {
        // The cast goes through Object because the mixin class is not a LevelChunk at compile
        // time.
        final LevelChunk self = (LevelChunk) (Object) this;
        if (self.getLevel() instanceof ServerLevel level) {
            B7Verbindungen.onPostProcess(self, level);
        }
    }
}

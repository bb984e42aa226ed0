/*
 * Captures the river-ground attachment of the source chunk when Sodium clones a chunk section for
 * rendering, and exposes it through DtcRiverGroundCarrier. Later render-side reads therefore use
 * the value taken at copy time. The target is optional because of @Pseudo, so nothing applies when
 * Sodium is absent.
 */
package de.quavero.dtc.biomes.mixin.compat;

import de.quavero.dtc.biomes.api.DtcRiverGroundAttachments;
import de.quavero.dtc.biomes.api.DtcRiverGroundData;
import de.quavero.dtc.biomes.client.render.DtcRiverGroundCarrier;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.world.cloned.ClonedChunkSection", remap = false)
public abstract class DtcSodiumClonedGroundMixin implements DtcRiverGroundCarrier {
    /**
     * Stays null when the chunk carried no ground data.
     */
    @Unique @Nullable private DtcRiverGroundData dtc$ground;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void dtc$captureGround(Level level, LevelChunk chunk, LevelChunkSection section, SectionPos position, CallbackInfo ci) {
        // The chunk is read as it was at construction, and no attachment is created when it is
        // absent.
        dtc$ground = chunk.getExistingDataOrNull(DtcRiverGroundAttachments.GROUND);
    }

    @Override public final @Nullable DtcRiverGroundData dtc$riverGroundData() {
        return dtc$ground;
    }
}

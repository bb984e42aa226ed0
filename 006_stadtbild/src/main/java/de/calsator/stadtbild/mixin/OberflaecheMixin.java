/*
 * This mixin lets the surface rules reach down to a floor height stored in the chunk. When the
 * context is created, a chunk that implements Marke hands over its per-column floor array.
 * getMinSurfaceLevel then returns the lower of the original value and that floor adjusted by the
 * surface depth. Chunks without the marker, and columns without an entry, keep the original
 * minimum.
 */
package de.calsator.stadtbild.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import de.calsator.stadtbild.Boden;
import de.calsator.stadtbild.Marke;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceSystem;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Senkt den minimalen Oberflächenstand der Oberflächenregeln auf die im
 *  Chunk markierte Bodenhöhe, wenn diese tiefer liegt. */
@Mixin(targets = "net.minecraft.world.level.levelgen.SurfaceRules$Context")
public abstract class OberflaecheMixin {

    @Shadow private int blockX, blockZ, surfaceDepth;

    /**
     * The array is indexed by (z & 15) * 16 + (x & 15), and Integer.MIN_VALUE marks a column with
     * no floor height. It stays null unless Boden is on and the chunk is a Marke.
     */
    @Unique private int[] b7stadtbild$boden;

    @Inject(method = "<init>", at = @At("RETURN"), require = 0)
    private void b7stadtbild$marke(SurfaceSystem sys,
            RandomState rs,
            ChunkAccess chunk,
            NoiseChunk nc,
            Function<BlockPos, Holder<Biome>> fn,
            Registry<Biome> reg,
            WorldGenerationContext wgc,
            CallbackInfo ci) {
        if (!Boden.an()) return;
        if (chunk instanceof Marke m) {
            b7stadtbild$boden = m.b7stadtbild$boden();
        }
    }

    @ModifyReturnValue(method = "getMinSurfaceLevel", at = @At("RETURN"), require = 0)
    private int b7stadtbild$minimum(int zulaessig) {
        int[] boden = b7stadtbild$boden;
        if (boden == null) return zulaessig;
        // For example, blockX 35 and blockZ -2 give x & 15 = 3 and z & 15 = 14, so the index is 14
        // * 16 + 3 = 227.
        int im = (blockZ & 15) << 4 | (blockX & 15);
        int roh = boden[im];
        if (roh == Integer.MIN_VALUE) return zulaessig;
        // For example, roh 60 and surfaceDepth 4 give 56. If the original value was 58 the result
        // is 56, but if it was 50 it stays 50, because the level is only ever lowered.
        int ziel = roh + surfaceDepth - 8;
        return ziel < zulaessig ? ziel : zulaessig;
    }
}

/*
 * Caches estimatedNaturalGroundY per column through Merker. At HEAD a stored value is returned and
 * the original body is skipped. At RETURN the value the original body computed is recorded. Both
 * handlers pass the same bounds, the minimum build height and the highest buildable Y (max build
 * height minus one), so what is stored is later looked up under the same bounds.
 */
package de.calsator.leistung.mixin;

import de.calsator.leistung.Merker;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.levelgen.RandomState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Merkt sich {@code estimatedNaturalGroundY} pro Spalte und liefert gemerkte Werte
 * direkt zurueck.
 */
@Mixin(targets = "de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator")
public abstract class DtcV4ChunkGeneratorHoeheMixin {

    @Inject(method = "estimatedNaturalGroundY", at = @At("HEAD"), cancellable = true, require = 0)
    private void b7leistung$gemerkt(int blockX, int blockZ, LevelHeightAccessor heightAccessor,
            RandomState randomState, CallbackInfoReturnable<Integer> ci) {
        if (!Merker.an()) {
            return;
        }
        Integer treffer = Merker.hoehe(randomState, heightAccessor.getMinBuildHeight(),
                heightAccessor.getMaxBuildHeight() - 1, blockX, blockZ);
        // A null result is a miss, and the original body runs.
        if (treffer != null) {
            ci.setReturnValue(treffer);
        }
    }

    @Inject(method = "estimatedNaturalGroundY", at = @At("RETURN"), require = 0)
    private void b7leistung$merken(int blockX, int blockZ, LevelHeightAccessor heightAccessor,
            RandomState randomState, CallbackInfoReturnable<Integer> ci) {
        if (Merker.an()) {
            // getReturnValueI reads the primitive int result without boxing it.
            Merker.merkeHoehe(randomState, heightAccessor.getMinBuildHeight(),
                    heightAccessor.getMaxBuildHeight() - 1, blockX, blockZ, ci.getReturnValueI());
        }
    }
}

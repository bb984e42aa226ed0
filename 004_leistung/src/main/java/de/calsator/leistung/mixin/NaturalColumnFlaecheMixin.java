/*
 * Short-circuits preliminarySurfaceLevel on the natural column chunk with a height already held in
 * the chunk's Streifen. On a miss, or when there is no Streifen, the method runs normally. This
 * hook only reads and stores nothing itself.
 */
package de.calsator.leistung.mixin;

import de.calsator.leistung.FlaecheTraeger;
import de.calsator.leistung.Gelaende;
import de.calsator.leistung.Streifen;

import net.minecraft.core.QuartPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Gelaende: preliminarySurfaceLevel bedient sich aus der im NoiseChunk gemerkten
// Flaeche; Long.MIN_VALUE steht fuer "noch nicht gemerkt".
@Mixin(targets = "de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator$NaturalColumnNoiseChunk")
public abstract class NaturalColumnFlaecheMixin {
    @Inject(method = "preliminarySurfaceLevel(II)I", at = @At("HEAD"), cancellable = true, require = 0)
    private void b7leistung$schnell(final int x, final int z,
            final CallbackInfoReturnable<Integer> geliefert) {
        // The cast works because FlaecheTraeger is mixed into this class; null means no Streifen
        // was attached when the chunk was built.
        final Streifen flaeche = ((FlaecheTraeger) this).b7leistung$flaeche();
        if (flaeche == null) {
            return;
        }
        // Both coordinates are snapped down to the 4-block quart grid, so x = 13 gives 12 and x =
        // -1 gives -4, and every block in one quart cell shares a key.
        final long treffer = flaeche.hole(Streifen.schluessel(
                QuartPos.toBlock(QuartPos.fromBlock(x)),
                QuartPos.toBlock(QuartPos.fromBlock(z))));
        if (treffer != Long.MIN_VALUE) {
            Gelaende.FLAECHE_TREFFER.increment();
            geliefert.setReturnValue((int) treffer);
        }
    }
}

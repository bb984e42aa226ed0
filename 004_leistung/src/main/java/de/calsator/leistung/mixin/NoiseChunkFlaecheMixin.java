/*
 * Attaches a per-chunk height store (Streifen) to NoiseChunk and uses it to memoise
 * preliminarySurfaceLevel. Three constructor hooks each try to create the store, and the first one
 * that runs with the empty blender wins. After that, the HEAD hook answers from the store and
 * cancels, while the RETURN hook saves each freshly computed height. Because a hit returns before
 * the original body, the RETURN hook fires only on misses, so every stored value is a result of
 * the original method.
 */
package de.calsator.leistung.mixin;

import de.calsator.leistung.FlaecheTraeger;
import de.calsator.leistung.Gelaende;
import de.calsator.leistung.Streifen;

import net.minecraft.core.QuartPos;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Gelaende: jeder ungeblendete NoiseChunk bekommt beim Bau eine Flaeche aus
// Gelaende.flaeche(randomState). preliminarySurfaceLevel liest daraus gemerkte
// Werte (Long.MIN_VALUE = keiner) und legt neu berechnete dort ab.
@Mixin(NoiseChunk.class)
public abstract class NoiseChunkFlaecheMixin implements FlaecheTraeger {
    /**
     * Null until a constructor hook sets it, and left null when the chunk is built with a
     * non-empty blender, in which case all preliminarySurfaceLevel hooks do nothing.
     */
    @Unique
    private Streifen b7leistung$flaeche;

    /**
     * Exposes the store through FlaecheTraeger so that other mixins, such as the one on the
     * natural column chunk, can read it by casting.
     */
    @Override
    public Streifen b7leistung$flaeche() {
        return this.b7leistung$flaeche;
    }

    /**
     * Fires just before the constructor calls randomState.router(), and also serves as the shared
     * body of the two later injection points. With require = 0, a missing target here leaves those
     * later hooks to attach the store.
     */
    @Inject(method = "<init>",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/levelgen/RandomState;router()Lnet/minecraft/world/level/levelgen/NoiseRouter;"),
            require = 0)
    private void b7leistung$speicher(final int cellCount, final RandomState randomState,
            final int startX, final int startZ, final NoiseSettings noiseSettings,
            final DensityFunctions.BeardifierOrMarker beardifier,
            final NoiseGeneratorSettings noiseGeneratorSettings,
            final Aquifer.FluidPicker globalFluidPicker, final Blender blender,
            final CallbackInfo ci) {
        // Nur die ungeblendete Flaeche, und nur einmal je Chunk.
        if (blender != Blender.empty() || this.b7leistung$flaeche != null) {
            // Blender.empty() is compared by identity. A later call after a store exists returns
            // here, so the first store created is kept along with its cached heights.
            return;
        }
        this.b7leistung$flaeche = Gelaende.flaeche(randomState);
    }

    // Weitere Einstiegspunkte im Konstruktor; eine schon gesetzte Flaeche bleibt.
    @Inject(method = "<init>",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/levelgen/Aquifer;create("
                            + "Lnet/minecraft/world/level/levelgen/NoiseChunk;"
                            + "Lnet/minecraft/world/level/ChunkPos;"
                            + "Lnet/minecraft/world/level/levelgen/NoiseRouter;"
                            + "Lnet/minecraft/world/level/levelgen/PositionalRandomFactory;"
                            + "IILnet/minecraft/world/level/levelgen/Aquifer$FluidPicker;)"
                            + "Lnet/minecraft/world/level/levelgen/Aquifer;"),
            require = 0)
    private void b7leistung$speicher2(final int cellCount, final RandomState randomState,
            final int startX, final int startZ, final NoiseSettings noiseSettings,
            final DensityFunctions.BeardifierOrMarker beardifier,
            final NoiseGeneratorSettings noiseGeneratorSettings,
            final Aquifer.FluidPicker globalFluidPicker, final Blender blender,
            final CallbackInfo ci) {
        this.b7leistung$speicher(cellCount, randomState, startX, startZ, noiseSettings,
                beardifier, noiseGeneratorSettings, globalFluidPicker, blender, ci);
    }

    /**
     * Last point in the constructor: if neither earlier point matched, the store is created here.
     */
    @Inject(method = "<init>", at = @At("RETURN"), require = 0)
    private void b7leistung$speicher3(final int cellCount, final RandomState randomState,
            final int startX, final int startZ, final NoiseSettings noiseSettings,
            final DensityFunctions.BeardifierOrMarker beardifier,
            final NoiseGeneratorSettings noiseGeneratorSettings,
            final Aquifer.FluidPicker globalFluidPicker, final Blender blender,
            final CallbackInfo ci) {
        this.b7leistung$speicher(cellCount, randomState, startX, startZ, noiseSettings,
                beardifier, noiseGeneratorSettings, globalFluidPicker, blender, ci);
    }

    /**
     * A hit sets the return value and cancels, which skips the original computation.
     */
    @Inject(method = "preliminarySurfaceLevel", at = @At("HEAD"), cancellable = true, require = 0)
    private void b7leistung$gemerkt(final int x, final int z,
            final CallbackInfoReturnable<Integer> geliefert) {
        final Streifen flaeche = this.b7leistung$flaeche;
        if (flaeche == null) {
            return;
        }
        // Uses the same quart-aligned key as the RETURN hook below, so a lookup and a store for
        // blocks in one 4x4 cell meet.
        final long treffer = flaeche.hole(Streifen.schluessel(
                QuartPos.toBlock(QuartPos.fromBlock(x)),
                QuartPos.toBlock(QuartPos.fromBlock(z))));
        // Long.MIN_VALUE lies below the int range, so it never stands for a real height, and the
        // cast back to int keeps stored int results intact.
        if (treffer != Long.MIN_VALUE) {
            Gelaende.FLAECHE_TREFFER.increment();
            geliefert.setReturnValue((int) treffer);
        }
    }

    @Inject(method = "preliminarySurfaceLevel", at = @At("RETURN"), require = 0)
    private void b7leistung$merken(final int x, final int z,
            final CallbackInfoReturnable<Integer> geliefert) {
        final Streifen flaeche = this.b7leistung$flaeche;
        if (flaeche == null) {
            return;
        }
        // Counts each miss that produced a new value, as the counterpart of FLAECHE_TREFFER above.
        Gelaende.FLAECHE_NEU.increment();
        // getReturnValueI gives the primitive result of the original method; storing it under the
        // cell key lets later calls for any block in that cell be answered from the store.
        flaeche.lege(Streifen.schluessel(
                QuartPos.toBlock(QuartPos.fromBlock(x)),
                QuartPos.toBlock(QuartPos.fromBlock(z))), geliefert.getReturnValueI());
    }
}

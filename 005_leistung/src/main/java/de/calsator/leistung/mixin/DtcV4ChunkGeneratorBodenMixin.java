/*
 * Answers naturalBaseHeight for WORLD_SURFACE_WG and OCEAN_FLOOR_WG from a per-column store, so
 * repeated queries skip terrain sampling. On a miss in a chunk that Gelaende.dichterChunk reports
 * as dense, it first asks the generator's batch sampler and stores every column it returns. If the
 * column is still missing, it samples that one column and stores it. The two heights are kept
 * packed into one long. Whenever sampling fails, the handler leaves the return value unset, so the
 * original method computes the height.
 */
package de.calsator.leistung.mixin;

import de.calsator.leistung.Gelaende;
import de.calsator.leistung.Merker;
import de.calsator.leistung.Streifen;
import de.quavero.dtc.biomes.worldgen.DtcV4NaturalTerrain;

import java.util.Map;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Merkt sich die Bodenoberflaeche pro Spalte und beantwortet {@code naturalBaseHeight}
 * fuer {@code WORLD_SURFACE_WG} und {@code OCEAN_FLOOR_WG} aus diesem Speicher.
 */
@Mixin(targets = "de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator")
public abstract class DtcV4ChunkGeneratorBodenMixin {

    /**
     * Bound to the generator's own single-column sampler; the body is never executed.
     */
    @Shadow
    private DtcV4NaturalTerrain.SurfaceSample naturalSurface(int blockX, int blockZ,
            LevelHeightAccessor heightAccessor, RandomState randomState) {
        throw new AssertionError();
    }

    @Shadow
    private java.util.Map<Long, DtcV4NaturalTerrain.SurfaceSample> naturalSurfaceBatch(int anchorX, int anchorZ,
            LevelHeightAccessor heightAccessor, RandomState randomState) {
        throw new AssertionError();
    }

    @Inject(method = "naturalBaseHeight", at = @At("HEAD"), cancellable = true, require = 0)
    private void b7leistung$boden(int blockX, int blockZ, Heightmap.Types heightmapType,
            LevelHeightAccessor heightAccessor, RandomState randomState,
            CallbackInfoReturnable<Integer> ci) {
        // Any other heightmap type goes to the original method untouched.
        if (heightmapType != Heightmap.Types.WORLD_SURFACE_WG
                && heightmapType != Heightmap.Types.OCEAN_FLOOR_WG) {
            return;
        }
        // With caching off or Gelaende.roh() true, the original body runs.
        if (!Merker.an() || Gelaende.roh()) {
            return;
        }
        // The store is chosen by random state, minimum build height and total height, so lookups
        // and writes for one world setup use the same store.
        Streifen merker = Gelaende.boden(randomState,
                heightAccessor.getMinBuildHeight(), heightAccessor.getHeight());
        long key = Streifen.schluessel(blockX, blockZ);
        long packed = merker.hole(key);
        // Long.MIN_VALUE means no entry. A block coordinate shifted by four gives the chunk
        // coordinate; for example 37 >> 4 is 2 and -1 >> 4 is -1.
        if (packed == Long.MIN_VALUE
                && Gelaende.dichterChunk(randomState, heightAccessor.getMinBuildHeight(),
                        heightAccessor.getHeight(), blockX >> 4, blockZ >> 4)) {
            // Bei dichten Chunks gleich mehrere Spalten auf einmal berechnen und ablegen
            try {
                Map<Long, DtcV4NaturalTerrain.SurfaceSample> alle = naturalSurfaceBatch(
                        blockX, blockZ, heightAccessor, randomState);
                // A batch with zero or one entry is ignored, and packed stays Long.MIN_VALUE, so
                // single sampling below takes over.
                if (alle != null && alle.size() > 1) {
                    for (Map.Entry<Long, DtcV4NaturalTerrain.SurfaceSample> eintrag : alle.entrySet()) {
                        merker.lege(eintrag.getKey(), Gelaende.packe(
                                eintrag.getValue().worldSurfaceFreeY(),
                                eintrag.getValue().oceanFloorFreeY()));
                    }
                    Gelaende.BODEN_STAPEL.increment();
                    // nach dem Ablegen erneut nachschlagen
                    packed = merker.hole(key);
                }
            } catch (RuntimeException ignored) {
                // Stapel gescheitert: einzeln berechnen
                packed = Long.MIN_VALUE;
            }
        }
        if (packed == Long.MIN_VALUE) {
            DtcV4NaturalTerrain.SurfaceSample sample;
            try {
                sample = naturalSurface(blockX, blockZ, heightAccessor, randomState);
            } catch (RuntimeException ignored) {
                // Returning without setting a value lets the original naturalBaseHeight compute
                // the height.
                Gelaende.BODEN_ZURUECK.increment();
                return;
            }
            if (sample == null) {
                Gelaende.BODEN_ZURUECK.increment();
                return;
            }
            packed = Gelaende.packe(sample.worldSurfaceFreeY(), sample.oceanFloorFreeY());
            // The entry is stored before it is returned, so the next query for this column counts
            // as a hit.
            merker.lege(key, packed);
            Gelaende.BODEN_NEU.increment();
        } else {
            Gelaende.BODEN_TREFFER.increment();
        }
        // The same packed long serves both types; only the unpacking differs.
        ci.setReturnValue(heightmapType == Heightmap.Types.WORLD_SURFACE_WG
                ? Gelaende.welt(packed) : Gelaende.meeresboden(packed));
    }
}

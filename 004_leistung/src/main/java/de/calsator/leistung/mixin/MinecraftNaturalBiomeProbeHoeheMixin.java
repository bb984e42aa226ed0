package de.calsator.leistung.mixin;

import com.ixnovik.cities.natural.planning.NaturalTerrainProbe;

import de.calsator.leistung.Merker;
import de.quavero.dtc.biomes.worldgen.DtcV4NaturalTerrain;

import java.util.Optional;

import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

// Gelaende: statt baseHeight fuer WORLD_SURFACE_WG neu zu berechnen, wird zuerst
// die Probe selbst ueber sampleAt(x, z, true, true) gefragt und deren firstFreeY()
// genommen. Liefert sie nichts oder wirft sie, faellt der Mixin still auf die
// urspruengliche Berechnung zurueck.
@Mixin(targets = "com.ixnovik.cities.natural.runtime.MinecraftNaturalBiomeProbe")
public abstract class MinecraftNaturalBiomeProbeHoeheMixin {
    /**
     * Mirror of the probe's own sampleAt, so the height can come from the same sample path,
     * including cache residents and with a pure surface prediction required.
     */
    @Shadow
    private Optional<NaturalTerrainProbe.Sample> sampleAt(final int blockX, final int blockZ,
            final boolean includeCacheResidents, final boolean requirePureSurfacePrediction) {
        // Never runs; Mixin binds calls to the real method of the target class.
        throw new AssertionError();
    }

    /**
     * require = 0: if sampleUncached or its baseHeight call is not found, nothing is redirected
     * and the original height is used.
     */
    @Redirect(method = "sampleUncached",
            at = @At(value = "INVOKE",
                    target = "Lde/quavero/dtc/biomes/worldgen/DtcV4NaturalTerrain;"
                            + "baseHeight(IILnet/minecraft/world/level/levelgen/Heightmap$Types;)I"),
            require = 0)
    private int b7leistung$hoeheAusAbtastung(final DtcV4NaturalTerrain terrain, final int blockX, final int blockZ,
            final Heightmap.Types type) {
        // Only WORLD_SURFACE_WG, and only while Merker.an() holds; every other heightmap type
        // always goes to baseHeight.
        if (type == Heightmap.Types.WORLD_SURFACE_WG && Merker.an()) {
            try {
                final Optional<NaturalTerrainProbe.Sample> sample =
                        this.sampleAt(blockX, blockZ, true, true);
                if (sample.isPresent()) {
                    Merker.probeHoehe();
                    return sample.get().firstFreeY();
                }
            } catch (final RuntimeException ignoriert) {
                // Der Weg dieses Aufrufs reicht nicht; die Block-Suche ist nach wie vor richtig.
            }
        }
        // Reached for other types, an empty sample, or a RuntimeException from sampleAt; an Error
        // is not caught and propagates.
        return terrain.baseHeight(blockX, blockZ, type);
    }
}

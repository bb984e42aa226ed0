// Stand-in for NeoForge 21.1 (net.neoforged.neoforge.common.world.ModifiableBiomeInfo): a biome's parts as its modifiers left them.
package net.neoforged.neoforge.common.world;

import java.util.function.Supplier;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeSpecialEffects;
import net.minecraft.world.level.biome.MobSpawnSettings;

public final class ModifiableBiomeInfo {
    /** The stand-in's biome modifiers edit the biome in place, so the info is read from it on each call. */
    private final Supplier<BiomeInfo> current;
    /** The info last read: handed out again while the biome's parts are unchanged, as the host keeps one info per biome. */
    private BiomeInfo last;

    public ModifiableBiomeInfo(Supplier<BiomeInfo> current) {
        this.current = current;
    }

    public synchronized BiomeInfo get() {
        BiomeInfo info = current.get();
        if (!info.equals(last)) {
            last = info;
        }
        return last;
    }

    public record BiomeInfo(Biome.ClimateSettings climateSettings, BiomeSpecialEffects effects,
            BiomeGenerationSettings generationSettings, MobSpawnSettings mobSpawnSettings) {
    }
}

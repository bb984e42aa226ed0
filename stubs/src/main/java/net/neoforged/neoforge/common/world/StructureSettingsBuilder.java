// Stand-in for NeoForge 21.1 (net.neoforged.neoforge.common.world.StructureSettingsBuilder): the editable settings of one structure.
package net.neoforged.neoforge.common.world;

import net.minecraft.core.HolderSet;
import net.minecraft.world.level.biome.Biome;

/**
 * Only the biome set can be edited here. NeoForge's builder also edits the step, spawn overrides
 * and terrain adaptation.
 */
public class StructureSettingsBuilder {
    private HolderSet<Biome> biomes;

    public StructureSettingsBuilder(HolderSet<Biome> biomes) {
        this.biomes = biomes;
    }

    public HolderSet<Biome> getBiomes() {
        return biomes;
    }

    public void setBiomes(HolderSet<Biome> biomes) {
        this.biomes = biomes;
    }
}

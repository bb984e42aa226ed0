// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.structure.Structure): a structure type placed by generation.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryCodecs;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.Biome;
import net.neoforged.neoforge.common.world.ModifiableStructureInfo;

public abstract class Structure {
    /** The stand-in's structures carry only the biomes they may start in; none are set unless a modifier adds them. */
    private final ModifiableStructureInfo modifiableStructureInfo =
            new ModifiableStructureInfo(new ModifiableStructureInfo.StructureInfo(new StructureSettings(HolderSet.direct(java.util.List.of()))));

    public abstract StructureType<?> type();

    /** NeoForge: the structure as its modifiers left it. */
    public ModifiableStructureInfo modifiableStructureInfo() {
        return modifiableStructureInfo;
    }

    public record StructureSettings(HolderSet<Biome> biomes) {
        public static final MapCodec<StructureSettings> CODEC =
                RegistryCodecs.homogeneousList(Registries.BIOME).fieldOf("biomes").xmap(StructureSettings::new, StructureSettings::biomes);
    }
}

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

    /** A structure inline: its type and settings. The stand-in builds no structure from data, so decoding one fails. */
    public static final com.mojang.serialization.Codec<Structure> DIRECT_CODEC = com.mojang.serialization.Codec.STRING.dispatch(
            structure -> structure.type().name(),
            name -> StructureSettings.CODEC.flatXmap(
                    settings -> com.mojang.serialization.DataResult.<Structure>error(() -> "Inline structure of type " + name + " is not supported"),
                    structure -> com.mojang.serialization.DataResult.success(structure.modifiableStructureInfo().get().structureSettings())));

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

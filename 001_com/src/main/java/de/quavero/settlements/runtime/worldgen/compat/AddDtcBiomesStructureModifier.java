/*
 * Widens the biome list of selected structures during world generation. It acts only in the ADD
 * phase and only for structures in the configured set. For those, it merges the structure's
 * current biomes with the configured ones; every other phase or structure passes through
 * untouched.
 */
package de.quavero.settlements.runtime.worldgen.compat;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryCodecs;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.neoforged.neoforge.common.world.ModifiableStructureInfo;
import net.neoforged.neoforge.common.world.StructureModifier;

/**
 * Appends the configured DtC biomes to the matching structures' biome sets
 * without dropping the biomes that are already there.
 */
public record AddDtcBiomesStructureModifier(
        HolderSet<Structure> structures,
        HolderSet<Biome> biomes
) implements StructureModifier {
    /**
     * Decodes "structures" as a structure-registry holder list and "biomes" through
     * Biome.LIST_CODEC; codec() hands this back so the modifier can be read from data.
     */
    public static final MapCodec<AddDtcBiomesStructureModifier> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            RegistryCodecs.homogeneousList(Registries.STRUCTURE, Structure.DIRECT_CODEC).fieldOf("structures").forGetter(AddDtcBiomesStructureModifier::structures),
            Biome.LIST_CODEC.fieldOf("biomes").forGetter(AddDtcBiomesStructureModifier::biomes)
    ).apply(instance, AddDtcBiomesStructureModifier::new));

    @Override
    public void modify(Holder<Structure> structure, Phase phase, ModifiableStructureInfo.StructureInfo.Builder builder) {
        // Acting in ADD alone means the merge runs once per matching structure rather than once
        // per phase.
        if (phase != Phase.ADD || !structures.contains(structure)) {
            return;
        }

        // LinkedHashSet keeps the existing biomes first, in their order, and drops repeats:
        // existing [A, B] plus configured [B, C] yields [A, B, C].
        LinkedHashSet<Holder<Biome>> mergedBiomes = new LinkedHashSet<>();
        builder.getStructureSettings().getBiomes().forEach(mergedBiomes::add);
        biomes.forEach(mergedBiomes::add);
        // The result is a direct holder list, so it no longer refers to any tag the previous set
        // may have used.
        builder.getStructureSettings().setBiomes(HolderSet.direct(List.copyOf(mergedBiomes)));
    }

    @Override
    public MapCodec<? extends StructureModifier> codec() {
        return CODEC;
    }
}

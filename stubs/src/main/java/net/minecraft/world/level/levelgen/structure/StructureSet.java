// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.structure.StructureSet): structures placed together; the stand-in data holds none.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

public record StructureSet(List<StructureSelectionEntry> structures, StructurePlacement placement) {
    public static final com.mojang.serialization.Codec<StructureSet> DIRECT_CODEC = com.mojang.serialization.codecs.RecordCodecBuilder.create(instance -> instance.group(
            StructureSelectionEntry.CODEC.listOf().fieldOf("structures").forGetter(StructureSet::structures),
            StructurePlacement.CODEC.fieldOf("placement").forGetter(StructureSet::placement)).apply(instance, StructureSet::new));

    public record StructureSelectionEntry(Holder<Structure> structure, int weight) {
        public static final com.mojang.serialization.Codec<StructureSelectionEntry> CODEC = com.mojang.serialization.codecs.RecordCodecBuilder.create(instance -> instance.group(
                net.minecraft.resources.RegistryFileCodec.create(net.minecraft.core.registries.Registries.STRUCTURE, Structure.DIRECT_CODEC).fieldOf("structure").forGetter(StructureSelectionEntry::structure),
                com.mojang.serialization.Codec.intRange(1, Integer.MAX_VALUE).fieldOf("weight").forGetter(StructureSelectionEntry::weight)).apply(instance, StructureSelectionEntry::new));
    }
}

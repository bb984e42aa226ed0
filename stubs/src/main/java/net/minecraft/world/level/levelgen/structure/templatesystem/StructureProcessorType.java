// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType): the kind of a template processor.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public interface StructureProcessorType<P extends StructureProcessor> {
    /** The processor kind that changes nothing; the pack's own processors report it. */
    StructureProcessorType<StructureProcessor> NOP = () -> com.mojang.serialization.MapCodec.unit(new StructureProcessor() {
        @Override
        protected StructureProcessorType<?> getType() {
            return StructureProcessorType.NOP;
        }
    });

    /** {"processor_type": registered id, ...its fields}. */
    com.mojang.serialization.Codec<StructureProcessor> SINGLE_CODEC = com.mojang.serialization.Codec.lazyInitialized(() ->
            net.minecraft.core.registries.BuiltInRegistries.STRUCTURE_PROCESSOR.byNameCodec()
                    .dispatch("processor_type", StructureProcessor::getType, StructureProcessorType::codec));

    /** A processor list inline, as {"processors": [...]} or as the bare list. */
    com.mojang.serialization.Codec<StructureProcessorList> DIRECT_CODEC = com.mojang.serialization.Codec.lazyInitialized(() -> {
        com.mojang.serialization.Codec<StructureProcessorList> list = SINGLE_CODEC.listOf().xmap(StructureProcessorList::new, StructureProcessorList::list);
        return com.mojang.serialization.Codec.either(list.fieldOf("processors").codec(), list)
                .xmap(either -> either.map(value -> value, value -> value), com.mojang.datafixers.util.Either::left);
    });
    /** A processor list by its id in the processor_list registry, or inline. */
    com.mojang.serialization.Codec<net.minecraft.core.Holder<StructureProcessorList>> LIST_CODEC =
            net.minecraft.resources.RegistryFileCodec.create(net.minecraft.core.registries.Registries.PROCESSOR_LIST, DIRECT_CODEC);

    com.mojang.serialization.MapCodec<P> codec();
}

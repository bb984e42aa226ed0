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

    com.mojang.serialization.MapCodec<P> codec();
}

// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType): the kind of a template processor.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public interface StructureProcessorType<P extends StructureProcessor> {
    /** The processor kind that changes nothing; the pack's own processors report it. */
    StructureProcessorType<StructureProcessor> NOP = new StructureProcessorType<>() { };
}

// Stand-in for Minecraft 1.21.1 / NeoForge 21.1 (net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor): rewrites template blocks before placement.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;

public abstract class StructureProcessor {
    /** Vanilla's hook: the block as placed so far, or null to drop it. */
    public StructureTemplate.StructureBlockInfo processBlock(LevelReader level, BlockPos offset, BlockPos pivot,
            StructureTemplate.StructureBlockInfo original, StructureTemplate.StructureBlockInfo processed,
            StructurePlaceSettings settings) {
        return processed;
    }

    /** NeoForge's hook with the template at hand; by default vanilla's. */
    public StructureTemplate.StructureBlockInfo process(LevelReader level, BlockPos offset, BlockPos pivot,
            StructureTemplate.StructureBlockInfo original, StructureTemplate.StructureBlockInfo processed,
            StructurePlaceSettings settings, StructureTemplate template) {
        return processBlock(level, offset, pivot, original, processed, settings);
    }

    protected abstract StructureProcessorType<?> getType();
}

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

    /** NeoForge's hook for template entities; by default unchanged. */
    public StructureTemplate.StructureEntityInfo processEntity(LevelReader level, BlockPos pivot,
            StructureTemplate.StructureEntityInfo rawInfo, StructureTemplate.StructureEntityInfo placedInfo,
            StructurePlaceSettings settings, StructureTemplate template) {
        return placedInfo;
    }

    /** Vanilla's hook over all blocks of a placed piece, after each went through processBlock. */
    public java.util.List<StructureTemplate.StructureBlockInfo> finalizeProcessing(net.minecraft.world.level.ServerLevelAccessor level,
            BlockPos offset, BlockPos pivot, java.util.List<StructureTemplate.StructureBlockInfo> originalBlocks,
            java.util.List<StructureTemplate.StructureBlockInfo> processedBlocks, StructurePlaceSettings settings) {
        return processedBlocks;
    }

    protected abstract StructureProcessorType<?> getType();
}

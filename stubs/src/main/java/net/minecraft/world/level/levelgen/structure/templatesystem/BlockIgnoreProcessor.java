// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor): drops the template blocks of the listed kinds.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;

/**
 * Drops processed blocks of a listed kind; getType gives NOP, where Minecraft's gives
 * BLOCK_IGNORE.
 */
public class BlockIgnoreProcessor extends StructureProcessor {
    private final List<Block> toIgnore;

    public BlockIgnoreProcessor(List<Block> toIgnore) {
        this.toIgnore = List.copyOf(toIgnore);
    }

    @Override
    public StructureTemplate.StructureBlockInfo processBlock(LevelReader level, BlockPos offset, BlockPos pivot,
            StructureTemplate.StructureBlockInfo original, StructureTemplate.StructureBlockInfo processed,
            StructurePlaceSettings settings) {
        return toIgnore.contains(processed.state().getBlock()) ? null : processed;
    }

    @Override
    protected StructureProcessorType<?> getType() {
        return StructureProcessorType.NOP;
    }
}

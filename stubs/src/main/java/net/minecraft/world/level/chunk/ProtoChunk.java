// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.chunk.ProtoChunk): a chunk while it is generated, with its carving masks.
package net.minecraft.world.level.chunk;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.levelgen.GenerationStep;

public class ProtoChunk extends ChunkAccess {
    private final Map<GenerationStep.Carving, CarvingMask> carvingMasks = new EnumMap<>(GenerationStep.Carving.class);

    public ProtoChunk(ChunkPos pos, LevelHeightAccessor level) {
        super(pos, level);
    }

    public CarvingMask getOrCreateCarvingMask(GenerationStep.Carving step) {
        return carvingMasks.computeIfAbsent(step, s -> new CarvingMask(getHeight(), getMinBuildHeight()));
    }
}

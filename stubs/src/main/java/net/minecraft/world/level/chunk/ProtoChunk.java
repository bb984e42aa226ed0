// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.chunk.ProtoChunk): a chunk while it is generated, with its carving masks.
package net.minecraft.world.level.chunk;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.levelgen.GenerationStep;

/**
 * Holds a generation status and a carving mask per carving step, made on first request.
 */
public class ProtoChunk extends ChunkAccess {
    private final Map<GenerationStep.Carving, CarvingMask> carvingMasks = new EnumMap<>(GenerationStep.Carving.class);

    /** Chunks the stand-in generates whole (two-argument form) count as FULL; a chunk made for step-wise generation starts EMPTY. */
    private volatile net.minecraft.world.level.chunk.status.ChunkStatus status = net.minecraft.world.level.chunk.status.ChunkStatus.FULL;

    public ProtoChunk(ChunkPos pos, LevelHeightAccessor level) {
        super(pos, level);
    }

    /**
     * Ignores the biome registry, which Minecraft's uses to build the sections' biome containers.
     */
    public ProtoChunk(ChunkPos pos, UpgradeData upgradeData, LevelHeightAccessor level,
            net.minecraft.core.Registry<net.minecraft.world.level.biome.Biome> biomeRegistry,
            net.minecraft.world.level.levelgen.blending.BlendingData blendingData) {
        super(pos, level);
        this.upgradeData = upgradeData;
        this.blendingData = blendingData;
        this.status = net.minecraft.world.level.chunk.status.ChunkStatus.EMPTY;
    }

    @Override
    public net.minecraft.world.level.chunk.status.ChunkStatus getPersistedStatus() {
        return status;
    }

    public void setPersistedStatus(net.minecraft.world.level.chunk.status.ChunkStatus status) {
        this.status = status;
    }

    public CarvingMask getOrCreateCarvingMask(GenerationStep.Carving step) {
        return carvingMasks.computeIfAbsent(step, s -> new CarvingMask(getHeight(), getMinBuildHeight()));
    }
}

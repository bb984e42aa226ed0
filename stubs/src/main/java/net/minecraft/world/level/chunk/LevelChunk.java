// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.chunk.LevelChunk): a loaded chunk; a window onto its level's blocks.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk extends ChunkAccess {
    private final Level level;

    /** How far its generation has come: FULL once loaded; the host's chunk map moves a chunk it generates in place on step by step. */
    private volatile net.minecraft.world.level.chunk.status.ChunkStatus status;

    public LevelChunk(Level level, ChunkPos pos) {
        this(level, pos, net.minecraft.world.level.chunk.status.ChunkStatus.FULL);
    }

    public LevelChunk(Level level, ChunkPos pos, net.minecraft.world.level.chunk.status.ChunkStatus status) {
        super(pos, level);
        this.level = level;
        this.status = status;
    }

    @Override
    public net.minecraft.world.level.chunk.status.ChunkStatus getPersistedStatus() {
        return status;
    }

    public void setPersistedStatus(net.minecraft.world.level.chunk.status.ChunkStatus status) {
        this.status = status;
    }

    @Override
    public Level getLevel() {
        return level;
    }

    /** A chunk the stand-in holds is loaded whole. */
    public net.minecraft.server.level.FullChunkStatus getFullStatus() {
        return net.minecraft.server.level.FullChunkStatus.FULL;
    }

    /** Called by the host as the generated chunk becomes ticking; the stand-in keeps no positions marked for post-processing. */
    public void postProcessGeneration() {
    }

    public void removeBlockEntity(BlockPos pos) {
        level.removeBlockEntity(pos);
    }

    public void addAndRegisterBlockEntity(BlockEntity blockEntity) {
        level.setBlockEntity(blockEntity);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }

    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean moved) {
        // A server chunk changes its block in place and returns null when nothing changed, as the host does.
        if (level instanceof net.minecraft.server.level.ServerLevel server) return server.change(pos.immutable(), state, moved);
        BlockState old = level.getBlockState(pos);
        level.setBlock(pos, state, Block.UPDATE_ALL);
        return old;
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return level.getBlockEntity(pos);
    }

    /** A section that reads and writes the level's blocks directly (generation writes through it). */
    @Override
    public LevelChunkSection getSection(int index) {
        int y0 = (getMinSection() + index) << 4;
        return new LevelChunkSection() {
            private BlockPos at(int x, int y, int z) {
                return new BlockPos(chunkPos.getMinBlockX() + (x & 15), y0 + (y & 15), chunkPos.getMinBlockZ() + (z & 15));
            }

            @Override
            public BlockState getBlockState(int x, int y, int z) {
                return level.getBlockState(at(x, y, z));
            }

            @Override
            public BlockState setBlockState(int x, int y, int z, BlockState state) {
                BlockPos pos = at(x, y, z);
                BlockState old = level.getBlockState(pos);
                level.setBlock(pos, state, Block.UPDATE_ALL);
                return old;
            }
        };
    }

    /** The sections as a copy of the level's blocks in this chunk. */
    @Override
    public LevelChunkSection[] getSections() {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int i = 0; i < sections.length; i++) {
            int y0 = (getMinSection() + i) << 4;
            for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
                sections[i].setBlockState(x, y, z, level.getBlockState(p.set(chunkPos.x * 16 + x, y0 + y, chunkPos.z * 16 + z)));
            }
        }
        return sections;
    }

    /** The level's block entities inside this chunk. */
    @Override
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        Map<BlockPos, BlockEntity> hier = new HashMap<>();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = getMinBuildHeight(); y < getMaxBuildHeight(); y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
            BlockEntity be = level.getBlockEntity(p.set(chunkPos.x * 16 + x, y, chunkPos.z * 16 + z));
            if (be != null) hier.put(p.immutable(), be);
        }
        return hier;
    }

    @Override
    public Set<BlockPos> getBlockEntitiesPos() {
        return getBlockEntities().keySet();
    }
}

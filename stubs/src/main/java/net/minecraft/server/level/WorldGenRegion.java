// Stand-in for Minecraft 1.21.1 (net.minecraft.server.level.WorldGenRegion): only the members this pack calls.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/** The level view a chunk step writes through: the centre chunk itself, the rest of the level around it. */
public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final ChunkAccess center;

    private final net.minecraft.world.ticks.WorldGenTickAccess<net.minecraft.world.level.block.Block> blockTicks;
    private final net.minecraft.world.ticks.WorldGenTickAccess<net.minecraft.world.level.material.Fluid> fluidTicks;

    public WorldGenRegion(ServerLevel level, ChunkAccess center) {
        this.level = level;
        this.center = center;
        this.blockTicks = new net.minecraft.world.ticks.WorldGenTickAccess<>(level.getBlockTicks());
        this.fluidTicks = new net.minecraft.world.ticks.WorldGenTickAccess<>(level.getFluidTicks());
    }

    public net.minecraft.world.ticks.WorldGenTickAccess<net.minecraft.world.level.block.Block> getBlockTicks() {
        return blockTicks;
    }

    public net.minecraft.world.ticks.WorldGenTickAccess<net.minecraft.world.level.material.Fluid> getFluidTicks() {
        return fluidTicks;
    }

    public int getSeaLevel() {
        return level.getSeaLevel();
    }

    public ChunkPos getCenter() {
        return center.getPos();
    }

    /** The centre chunk, or one the level holds loaded: the chunks this region reads without generating. */
    public boolean hasChunk(int chunkX, int chunkZ) {
        ChunkPos pos = center.getPos();
        return pos.x == chunkX && pos.z == chunkZ || level.getChunkSource().getChunkNow(chunkX, chunkZ) != null;
    }

    public ChunkAccess getChunk(int chunkX, int chunkZ) {
        return getChunk(chunkX, chunkZ, net.minecraft.world.level.chunk.status.ChunkStatus.EMPTY, true);
    }

    public ChunkAccess getChunk(int chunkX, int chunkZ, net.minecraft.world.level.chunk.status.ChunkStatus status, boolean nonEmpty) {
        ChunkPos pos = center.getPos();
        return pos.x == chunkX && pos.z == chunkZ ? center : level.getChunk(chunkX, chunkZ, status, nonEmpty);
    }

    private boolean inCenter(BlockPos pos) {
        ChunkPos chunk = center.getPos();
        return (pos.getX() >> 4) == chunk.x && (pos.getZ() >> 4) == chunk.z;
    }

    /** Outside its centre a region reaches only chunks that are already there (generating one from inside another's step would recurse). */
    private boolean reachable(BlockPos pos) {
        return inCenter(pos) || level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
    }

    @Override
    public boolean ensureCanWrite(BlockPos pos) {
        return reachable(pos);
    }

    @Override public ServerLevel getLevel() { return level; }
    @Override public long getSeed() { return level.getSeed(); }
    @Override public MinecraftServer getServer() { return level.getServer(); }
    @Override public boolean isClientSide() { return false; }
    @Override public RegistryAccess registryAccess() { return level.registryAccess(); }
    @Override public int getHeight() { return level.getHeight(); }
    @Override public int getMinBuildHeight() { return level.getMinBuildHeight(); }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return inCenter(pos) ? center.getBlockState(pos)
                : reachable(pos) ? level.getBlockState(pos) : net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return inCenter(pos) ? center.getBlockEntity(pos) : reachable(pos) ? level.getBlockEntity(pos) : null;
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    /** The region's write (the 3-argument form comes here with the host's recursion limit). */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (!inCenter(pos)) return reachable(pos) && level.setBlock(pos, state, flags);
        center.setBlockState(pos, state, false);
        return true;
    }

    /** An entity placed by generation joins the level when its chunk is reachable. */
    public boolean addFreshEntity(net.minecraft.world.entity.Entity entity) {
        return reachable(entity.blockPosition()) && level.addFreshEntity(entity);
    }
}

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
    /** The chunks around the centre a step may read, with the step (none: the region reads the level around its centre). */
    private final net.minecraft.util.StaticCache2D<GenerationChunkHolder> cache;
    private final net.minecraft.world.level.chunk.status.ChunkStep generatingStep;
    private final net.minecraft.world.level.biome.BiomeManager biomeManager = new net.minecraft.world.level.biome.BiomeManager(this::getNoiseBiome);

    public WorldGenRegion(ServerLevel level, ChunkAccess center) {
        this(level, null, null, center);
    }

    /** The host's region for one generation step: the centre plus the cached chunks the step depends on. */
    public WorldGenRegion(ServerLevel level, net.minecraft.util.StaticCache2D<GenerationChunkHolder> cache,
            net.minecraft.world.level.chunk.status.ChunkStep generatingStep, ChunkAccess center) {
        this.level = level;
        this.center = center;
        this.cache = cache;
        this.generatingStep = generatingStep;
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
        if (cache != null) return pos.getChessboardDistance(new ChunkPos(chunkX, chunkZ)) < generatingStep.directDependencies().size();
        return pos.x == chunkX && pos.z == chunkZ || level.getChunkSource().getChunkNow(chunkX, chunkZ) != null;
    }

    public ChunkAccess getChunk(int chunkX, int chunkZ) {
        return getChunk(chunkX, chunkZ, net.minecraft.world.level.chunk.status.ChunkStatus.EMPTY, true);
    }

    public ChunkAccess getChunk(int chunkX, int chunkZ, net.minecraft.world.level.chunk.status.ChunkStatus status, boolean nonEmpty) {
        ChunkPos pos = center.getPos();
        if (cache != null) {
            // A cached chunk is there when it has reached what the step needs at its distance, and that covers the status asked for.
            int distance = pos.getChessboardDistance(new ChunkPos(chunkX, chunkZ));
            var dependencies = generatingStep.directDependencies();
            var needed = distance < dependencies.size() ? dependencies.get(distance) : null;
            ChunkAccess chunk = needed != null && needed.isOrAfter(status) ? cache.get(chunkX, chunkZ).getChunkIfPresentUnchecked(needed) : null;
            if (chunk == null && nonEmpty) {
                throw new IllegalStateException("Requested chunk unavailable during world generation: " + chunkX + ", " + chunkZ + " at " + status);
            }
            return chunk;
        }
        return pos.x == chunkX && pos.z == chunkZ ? center : level.getChunk(chunkX, chunkZ, status, nonEmpty);
    }

    private boolean inCenter(BlockPos pos) {
        ChunkPos chunk = center.getPos();
        return (pos.getX() >> 4) == chunk.x && (pos.getZ() >> 4) == chunk.z;
    }

    /**
     * Outside its centre a region writes only to chunks that are already there: for a step, those it holds within the step's
     * write radius; else loaded ones (generating one from inside another's step would recurse).
     */
    private boolean reachable(BlockPos pos) {
        if (inCenter(pos)) return true;
        int chunkX = pos.getX() >> 4, chunkZ = pos.getZ() >> 4;
        if (cache != null) return center.getPos().getChessboardDistance(new ChunkPos(chunkX, chunkZ)) <= generatingStep.blockStateWriteRadius()
                && hasChunk(chunkX, chunkZ);
        return level.getChunkSource().getChunkNow(chunkX, chunkZ) != null;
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
                : cache != null ? getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos)
                : reachable(pos) ? level.getBlockState(pos) : net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
    }

    /** In its centre the region reads the biomes its chunk was given by the biome step (the level's where it has none). */
    @Override
    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getBiome(BlockPos pos) {
        var biome = inCenter(pos) ? center.getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2) : null;
        return biome != null ? biome : level.getBiome(pos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return inCenter(pos) ? center.getBlockEntity(pos) : cache != null ? getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockEntity(pos)
                : reachable(pos) ? level.getBlockEntity(pos) : null;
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

    /** Whether a chunk within the radius was generated by an older version (blending). */
    public boolean isOldChunkAround(ChunkPos pos, int radius) {
        for (int x = pos.x - radius; x <= pos.x + radius; x++) {
            for (int z = pos.z - radius; z <= pos.z + radius; z++) {
                if (getChunk(x, z).isOldNoiseGeneration()) return true;
            }
        }
        return false;
    }

    public net.minecraft.world.level.chunk.ChunkSource getChunkSource() {
        return level.getChunkSource();
    }

    public net.minecraft.world.level.lighting.LevelLightEngine getLightEngine() {
        return level.getLightEngine();
    }

    public net.minecraft.world.level.biome.BiomeManager getBiomeManager() {
        return biomeManager;
    }

    /** The biome of a quart cell: the one its chunk holds once it has biomes, else sampled. */
    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        int chunkX = net.minecraft.core.QuartPos.toSection(quartX), chunkZ = net.minecraft.core.QuartPos.toSection(quartZ);
        ChunkPos pos = center.getPos();
        ChunkAccess chunk = cache != null ? getChunk(chunkX, chunkZ, net.minecraft.world.level.chunk.status.ChunkStatus.BIOMES, false)
                : pos.x == chunkX && pos.z == chunkZ ? center : null;
        var biome = chunk != null ? chunk.getNoiseBiome(quartX, quartY, quartZ) : null;
        return biome != null ? biome : getUncachedNoiseBiome(quartX, quartY, quartZ);
    }

    /** The biome the level's generator gives a quart cell. */
    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ) {
        return level.getBiome(new BlockPos(net.minecraft.core.QuartPos.toBlock(quartX), net.minecraft.core.QuartPos.toBlock(quartY),
                net.minecraft.core.QuartPos.toBlock(quartZ)));
    }

    /** An entity placed by generation joins the level when its chunk is reachable. */
    public boolean addFreshEntity(net.minecraft.world.entity.Entity entity) {
        return reachable(entity.blockPosition()) && level.addFreshEntity(entity);
    }
}

// Stand-in for Minecraft 1.21.1 (net.minecraft.server.level.ServerLevel): a server dimension, its blocks as a real map of positions to states.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ServerLevel extends Level implements net.minecraft.world.level.ServerLevelAccessor {
    private final MinecraftServer server;
    private final long seed;
    /** The states by packed position (BlockPos.asLong). */
    private final it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap<BlockState> blocks = new it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private BlockPos sharedSpawnPos = BlockPos.ZERO;
    private float sharedSpawnAngle;
    private net.minecraft.world.level.storage.DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        super(dimension, false);
        this.server = server;
        this.seed = seed;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    public long getSeed() {
        return seed;
    }

    @Override
    public int getHeight() {
        return 384;
    }

    @Override
    public int getMinBuildHeight() {
        return -64;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos.asLong());
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    private int shapeUpdateDepth;

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) {
            return false;
        }
        BlockPos key = pos.immutable();
        // As the host does, a loaded chunk changes the block (LevelChunk.setBlockState), one in generation is written directly.
        net.minecraft.world.level.chunk.LevelChunk chunk = chunkSource.getChunkNow(key.getX() >> 4, key.getZ() >> 4);
        if ((chunk != null ? chunk.setBlockState(key, state, (flags & 64) != 0) : change(key, state, (flags & 64) != 0)) == null) {
            return false;
        }
        // As the host does for a change sent to clients without a known shape: each neighbour adapts its shape to the
        // new block, a chain of such changes going at most 512 deep; a neighbour that turns to air is destroyed with its drops.
        if ((flags & net.minecraft.world.level.block.Block.UPDATE_CLIENTS) != 0 && (flags & net.minecraft.world.level.block.Block.UPDATE_KNOWN_SHAPE) == 0
                && shapeUpdateDepth < 512) {
            shapeUpdateDepth++;
            try {
                for (net.minecraft.core.Direction direction : net.minecraft.core.Direction.values()) {
                    BlockPos neighborPos = key.relative(direction);
                    BlockState neighbor = getBlockState(neighborPos);
                    BlockState updated = neighbor.updateShape(direction.getOpposite(), state, this, neighborPos, key);
                    if (updated != neighbor && updated.isAir()) {
                        destroyBlock(neighborPos, true);
                    } else if (updated != neighbor) {
                        setBlock(neighborPos, updated, flags & ~(net.minecraft.world.level.block.Block.UPDATE_NEIGHBORS | net.minecraft.world.level.block.Block.UPDATE_SUPPRESS_DROPS));
                    }
                }
            } finally {
                shapeUpdateDepth--;
            }
        }
        return true;
    }

    /** One block's change in its chunk: the state stored, the old one removed, the block entity made or updated; the old state, null when unchanged. */
    public BlockState change(BlockPos key, BlockState state, boolean moved) {
        BlockState old = state.isAir() ? blocks.remove(key.asLong()) : blocks.put(key.asLong(), state);
        if (old == state) {
            return null;
        }
        BlockState before = old != null ? old : Blocks.AIR.defaultBlockState();
        before.onRemove(this, key, state, moved);
        state.onPlace(this, key, before, moved);
        if (state.getBlock() instanceof net.minecraft.world.level.block.EntityBlock entityBlock && !blockEntities.containsKey(key)) {
            BlockEntity created = entityBlock.newBlockEntity(key, state);
            if (created != null) setBlockEntity(created);
        } else if (blockEntities.get(key) != null) {
            blockEntities.get(key).setBlockState(state);
        }
        return before;
    }

    @Override
    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
        BlockEntity old = blockEntities.put(blockEntity.getBlockPos(), blockEntity);
        if (old != null && old != blockEntity) old.setRemoved();
    }

    @Override
    public void removeBlockEntity(BlockPos pos) {
        BlockEntity old = blockEntities.remove(pos);
        if (old != null) old.setRemoved();
    }

    private final net.minecraft.world.level.StructureManager structureManager =
            new net.minecraft.world.level.StructureManager(this);

    /** Nothing is played. */
    public void playSeededSound(net.minecraft.world.entity.player.Player player, double x, double y, double z,
            net.minecraft.core.Holder<net.minecraft.sounds.SoundEvent> sound, net.minecraft.sounds.SoundSource source,
            float volume, float pitch, long seed) {
    }

    public net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager getStructureManager() {
        return getServer().getStructureManager();
    }

    public net.minecraft.world.level.StructureManager structureManager() {
        return structureManager;
    }

    /** The overworld's saved settings (spawn), from the server's world data when it has one. */
    public net.minecraft.world.level.storage.ServerLevelData getLevelData() {
        if (server.getWorldData() != null) return server.getWorldData().overworldData();
        var data = new net.minecraft.world.level.storage.PrimaryLevelData(new net.minecraft.world.level.levelgen.WorldOptions(seed, true, false));
        data.setSpawn(sharedSpawnPos, 0.0F);
        return data;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    /** Biomes by block position, read from the level's biomes at the quart cell. */
    private final net.minecraft.world.level.biome.BiomeManager biomeManager = new net.minecraft.world.level.biome.BiomeManager(
            (x, y, z) -> getBiome(new net.minecraft.core.BlockPos(net.minecraft.core.QuartPos.toBlock(x), net.minecraft.core.QuartPos.toBlock(y),
                    net.minecraft.core.QuartPos.toBlock(z))));

    public net.minecraft.world.level.biome.BiomeManager getBiomeManager() {
        return biomeManager;
    }

    /** The chunk, generated through the chunk cache when {@code load} asks for it. */
    public ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        return chunkSource.getChunk(chunkX, chunkZ, status, load);
    }

    public int getSeaLevel() {
        return 63;
    }

    public BlockPos getSharedSpawnPos() {
        return sharedSpawnPos;
    }

    public void setDefaultSpawnPos(BlockPos pos, float angle) {
        sharedSpawnPos = pos.immutable();
        if (server.getWorldData() != null) server.getWorldData().overworldData().setSpawn(sharedSpawnPos, angle);
        sharedSpawnAngle = angle;
    }

    public float getSharedSpawnAngle() {
        return sharedSpawnAngle;
    }

    /** The level's saved data: <world>/data for the overworld, <world>/dimensions/<ns>/<path>/data for the others. */
    public synchronized net.minecraft.world.level.storage.DimensionDataStorage getDataStorage() {
        if (dataStorage == null) {
            java.nio.file.Path world = server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT);
            java.nio.file.Path dir = (dimension() == Level.OVERWORLD ? world
                    : world.resolve("dimensions").resolve(dimension().location().getNamespace()).resolve(dimension().location().getPath())).resolve("data");
            try {
                java.nio.file.Files.createDirectories(dir);
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
            dataStorage = new net.minecraft.world.level.storage.DimensionDataStorage(dir.toFile(), server.getFixerUpper(), registryAccess());
        }
        return dataStorage;
    }

    /** The logged-in players standing in this level. */
    public java.util.List<ServerPlayer> players() {
        return server.getPlayerList().getPlayers().stream().filter(player -> player.level() == this).toList();
    }

    public boolean isLoaded(BlockPos pos) {
        return chunkSource.getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
    }

    /** Sends particles to one player; nothing is drawn. True when the player is in this level. */
    public <T extends net.minecraft.core.particles.ParticleOptions> boolean sendParticles(ServerPlayer player, T options, boolean longDistance,
            double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return player.level() == this;
    }

    public ServerLevel getLevel() {
        return this;
    }

    /** Nothing is drawn; returns how many particles were asked for. */
    public <T extends net.minecraft.core.particles.ParticleOptions> int sendParticles(T options, double x, double y, double z,
            int count, double dx, double dy, double dz, double speed) {
        return count;
    }

    /** The nearest player within {@code distance} (any distance when negative); spectators and creative players are skipped when asked. */
    public net.minecraft.world.entity.player.Player getNearestPlayer(double x, double y, double z, double distance, boolean survivalOnly) {
        ServerPlayer nearest = null;
        double best = distance < 0 ? Double.MAX_VALUE : distance * distance;
        for (ServerPlayer player : players()) {
            if (survivalOnly && (player.isSpectator() || player.isCreative())) continue;
            double d = player.distanceToSqr(x, y, z);
            if (d <= best) {
                best = d;
                nearest = player;
            }
        }
        return nearest;
    }

    @Override
    public net.minecraft.world.entity.player.Player getNearestPlayer(double x, double y, double z, double distance,
            java.util.function.Predicate<net.minecraft.world.entity.Entity> predicate) {
        ServerPlayer nearest = null;
        double best = distance < 0 ? Double.MAX_VALUE : distance * distance;
        for (ServerPlayer player : players()) {
            if (!predicate.test(player)) continue;
            double d = player.distanceToSqr(x, y, z);
            if (d <= best) {
                best = d;
                nearest = player;
            }
        }
        return nearest;
    }

    /** One game tick of this level. */
    public void tick() {
        gameTime++;
        dayTime++;
        // The players' chunk tickets follow them as they move (and are given up by those that left).
        chunkSource.chunkMap.updatePlayers(players());
        // The block ticks that fall due run on the block still standing there.
        getBlockTicks().tick(gameTime, (pos, block) -> {
            BlockState state = getBlockState(pos);
            if (state.is(block)) {
                state.tick(this, pos, getRandom());
            }
        });
    }

    /** One column's precipitation, as the host's tickChunk runs it for random columns: snow settles on the motion-blocking top where the biome is cold. */
    public void tickPrecipitation(BlockPos pos) {
        BlockPos top = getHeightmapPos(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, pos);
        if (getBiome(top).value().getBaseTemperature() < 0.15F && getBlockState(top).isAir()) {
            setBlockAndUpdate(top, Blocks.SNOW.defaultBlockState());
        }
    }

    public boolean hasChunkAt(BlockPos pos) {
        return isLoaded(pos);
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return chunkSource.getChunkNow(chunkX, chunkZ) != null;
    }

    /** Entities of a loaded chunk are loaded with it here. */
    public boolean areEntitiesLoaded(long chunkPos) {
        return hasChunk(net.minecraft.world.level.ChunkPos.getX(chunkPos), net.minecraft.world.level.ChunkPos.getZ(chunkPos));
    }

    public boolean isPositionEntityTicking(BlockPos pos) {
        return isLoaded(pos);
    }

    public boolean isInWorldBounds(BlockPos pos) {
        return pos.getY() >= getMinBuildHeight() && pos.getY() < getMinBuildHeight() + getHeight()
                && Math.abs(pos.getX()) < 30000000 && Math.abs(pos.getZ()) < 30000000;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, net.minecraft.world.level.block.Block.UPDATE_ALL);
    }

    /** True when no solid block stands above the position. */
    public boolean canSeeSky(BlockPos pos) {
        for (int y = pos.getY() + 1; y < getMinBuildHeight() + getHeight(); y++) {
            if (getBlockState(new BlockPos(pos.getX(), y, pos.getZ())).blocksMotion()) return false;
        }
        return true;
    }

    public boolean tryAddFreshEntityWithPassengers(net.minecraft.world.entity.Entity entity) {
        if (entity.getUUID() != null && getEntity(entity.getUUID()) != null) return false;
        return addFreshEntity(entity);
    }

    public net.minecraft.world.flag.FeatureFlagSet enabledFeatures() {
        return net.minecraft.world.flag.FeatureFlags.DEFAULT_FLAGS;
    }

    public boolean mayInteract(ServerPlayer player, BlockPos pos) {
        return getWorldBorder().isWithinBounds(pos);
    }

    public net.minecraft.world.level.GameRules getGameRules() {
        return getServer().getGameRules();
    }
}

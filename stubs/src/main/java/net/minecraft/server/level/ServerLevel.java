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

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final long seed;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private BlockPos sharedSpawnPos = BlockPos.ZERO;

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
        BlockState state = blocks.get(pos);
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) {
            return false;
        }
        BlockPos key = pos.immutable();
        BlockState old = state.isAir() ? blocks.remove(key) : blocks.put(key, state);
        return old != state;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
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
    }

    /** The logged-in players standing in this level. */
    public java.util.List<ServerPlayer> players() {
        return server.getPlayerList().getPlayers().stream().filter(player -> player.level() == this).toList();
    }

    public boolean isLoaded(BlockPos pos) {
        return chunkSource.getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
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

    /** One game tick of this level. */
    public void tick() {
        gameTime++;
    }
}

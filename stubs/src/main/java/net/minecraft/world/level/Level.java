// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.Level): a dimension; ServerLevel holds the blocks.
package net.minecraft.world.level;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    private final ResourceKey<Level> dimension;
    public final boolean isClientSide;
    /** NeoForge: while true, block changes are recorded as snapshots instead of running placement side effects. */
    public boolean captureBlockSnapshots;
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    /** The biome at a block; the host points this at its chunk generator's biome source (until then: plains). */
    public java.util.function.Function<net.minecraft.core.BlockPos, net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>> biomes =
            pos -> new net.minecraft.core.Holder.Reference<>(null, net.minecraft.world.level.biome.Biomes.PLAINS, null);

    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getBiome(net.minecraft.core.BlockPos pos) {
        return biomes.apply(pos);
    }

    protected long dayTime;

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long time) {
        dayTime = time;
    }

    public long getGameTime() {
        return gameTime;
    }

    /** Drops the block entity at the position (a level that holds block entities overrides this). */
    public void removeBlockEntity(net.minecraft.core.BlockPos pos) {
    }

    /** Places the block entity (a level that holds block entities overrides this). */
    public void setBlockEntity(net.minecraft.world.level.block.entity.BlockEntity blockEntity) {
    }

    /** Marks the chunk holding the block entity as changed (a level that saves chunks overrides this). */
    public void blockEntityChanged(net.minecraft.core.BlockPos pos) {
    }

    /** Nothing is played. */
    public void playSound(net.minecraft.world.entity.player.Player player, net.minecraft.core.BlockPos pos,
            net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
    }

    /** Nothing is drawn. */
    public void addParticle(net.minecraft.core.particles.ParticleOptions options, double x, double y, double z,
            double dx, double dy, double dz) {
    }

    /** The first non-air block on the ray (stepping 1/20 block), hit on the face the ray came through; else a miss at the end. */
    public net.minecraft.world.phys.BlockHitResult clip(ClipContext context) {
        net.minecraft.world.phys.Vec3 from = context.getFrom(), to = context.getTo();
        double length = from.distanceTo(to);
        net.minecraft.world.phys.Vec3 step = length == 0 ? net.minecraft.world.phys.Vec3.ZERO : to.subtract(from).scale(1.0 / length);
        net.minecraft.core.BlockPos last = net.minecraft.core.BlockPos.containing(from.x, from.y, from.z);
        for (double d = 0; d <= length; d += 0.05) {
            net.minecraft.world.phys.Vec3 at = from.add(step.scale(d));
            net.minecraft.core.BlockPos pos = net.minecraft.core.BlockPos.containing(at.x, at.y, at.z);
            if (!pos.equals(last)) {
                if (!getBlockState(pos).isAir()) {
                    int dx = last.getX() - pos.getX(), dy = last.getY() - pos.getY();
                    net.minecraft.core.Direction face = dy != 0 ? (dy > 0 ? net.minecraft.core.Direction.UP : net.minecraft.core.Direction.DOWN)
                            : dx != 0 ? (dx > 0 ? net.minecraft.core.Direction.EAST : net.minecraft.core.Direction.WEST)
                            : last.getZ() > pos.getZ() ? net.minecraft.core.Direction.SOUTH : net.minecraft.core.Direction.NORTH;
                    return new net.minecraft.world.phys.BlockHitResult(at, face, pos, false);
                }
                last = pos;
            }
        }
        return net.minecraft.world.phys.BlockHitResult.miss(to, net.minecraft.core.Direction.UP, net.minecraft.core.BlockPos.containing(to.x, to.y, to.z));
    }

    /**
     * Light at a position: block light spreads from each emitting block within 15, one level lost per block
     * (Manhattan distance, no occlusion); sky light is 15 where nothing but air stands above.
     */
    public int getBrightness(LightLayer layer, net.minecraft.core.BlockPos pos) {
        if (layer == LightLayer.SKY) {
            for (int y = pos.getY() + 1; y < getMaxBuildHeight(); y++) {
                if (!getBlockState(new net.minecraft.core.BlockPos(pos.getX(), y, pos.getZ())).isAir()) return 0;
            }
            return 15;
        }
        int best = 0;
        for (net.minecraft.core.BlockPos p : net.minecraft.core.BlockPos.betweenClosed(pos.offset(-14, -14, -14), pos.offset(14, 14, 14))) {
            best = Math.max(best, getBlockState(p).getLightEmission() - p.distManhattan(pos));
        }
        return best;
    }

    @Override
    public void close() {
    }

    // The level's entities, by id: entities added here are found by id and by box.
    private final java.util.Map<Integer, net.minecraft.world.entity.Entity> entities = new java.util.LinkedHashMap<>();

    public boolean addFreshEntity(net.minecraft.world.entity.Entity entity) {
        entity.setLevel(this);
        entities.put(entity.getId(), entity);
        entity.onAddedToLevel();
        return true;
    }

    /** Entities in the box other than {@code except}. */
    public java.util.List<net.minecraft.world.entity.Entity> getEntities(net.minecraft.world.entity.Entity except,
            net.minecraft.world.phys.AABB box) {
        return getEntitiesOfClass(net.minecraft.world.entity.Entity.class, box, entity -> entity != except);
    }

    /** Tells clients a block changed; the stand-in has no clients. */
    public void sendBlockUpdated(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState oldState,
            net.minecraft.world.level.block.state.BlockState newState, int flags) {
    }

    public Iterable<net.minecraft.world.entity.Entity> getAllEntities() {
        return entities.values().stream().filter(entity -> !entity.isRemoved()).toList();
    }

    public net.minecraft.world.entity.Entity getEntity(int id) {
        net.minecraft.world.entity.Entity entity = entities.get(id);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    public <T extends net.minecraft.world.entity.Entity> java.util.List<T> getEntitiesOfClass(Class<T> type,
            net.minecraft.world.phys.AABB box, java.util.function.Predicate<? super T> filter) {
        java.util.List<T> found = new java.util.ArrayList<>();
        for (net.minecraft.world.entity.Entity entity : entities.values()) {
            if (!entity.isRemoved() && type.isInstance(entity) && box.contains(entity.position()) && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    public <T extends net.minecraft.world.entity.Entity> java.util.List<T> getEntitiesOfClass(Class<T> type,
            net.minecraft.world.phys.AABB box) {
        return getEntitiesOfClass(type, box, entity -> true);
    }

    /** Tells the six neighbours of {@code pos} that the block there changed. */
    public void updateNeighborsAt(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.Block block) {
        for (net.minecraft.core.Direction direction : net.minecraft.core.Direction.values()) {
            net.minecraft.core.BlockPos neighbor = pos.relative(direction);
            getBlockState(neighbor).handleNeighborChanged(this, neighbor, block, pos, false);
        }
    }

    /** A block event (a chest lid, a note): the block handles it at once here. */
    public void blockEvent(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.Block block, int id, int param) {
        net.minecraft.world.level.block.state.BlockState state = getBlockState(pos);
        if (state.is(block)) {
            state.triggerEvent(this, pos, id, param);
        }
    }

    private final net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.create();

    public net.minecraft.util.RandomSource getRandom() {
        return random;
    }

    /** Nothing is played. */
    public void playSound(net.minecraft.world.entity.player.Player player, double x, double y, double z,
            net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
    }

    /** Game events only wake listeners such as sculk sensors; the stand-in has none. */
    public void gameEvent(net.minecraft.world.entity.Entity entity, net.minecraft.core.Holder<net.minecraft.world.level.gameevent.GameEvent> event,
            net.minecraft.core.BlockPos pos) {
    }

    /** Level events are client effects (particles, sounds); nothing is drawn. */
    public void levelEvent(net.minecraft.world.entity.player.Player player, int type, net.minecraft.core.BlockPos pos, int data) {
    }

    private final net.minecraft.world.ticks.LevelTicks<net.minecraft.world.level.block.Block> blockTicks = new net.minecraft.world.ticks.LevelTicks<>();

    public net.minecraft.world.ticks.LevelTicks<net.minecraft.world.level.block.Block> getBlockTicks() {
        return blockTicks;
    }

    private final net.minecraft.world.ticks.LevelTicks<net.minecraft.world.level.material.Fluid> fluidTicks = new net.minecraft.world.ticks.LevelTicks<>();

    public net.minecraft.world.ticks.LevelTicks<net.minecraft.world.level.material.Fluid> getFluidTicks() {
        return fluidTicks;
    }

    public void scheduleTick(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.Block block, int delay) {
        blockTicks.schedule(pos, block, getGameTime() + delay);
    }

    /** Comparators next to the block would re-read it; the stand-in has no redstone. */
    public void updateNeighbourForOutputSignal(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.Block block) {
    }

    /** Nothing is played. */
    public void playLocalSound(net.minecraft.core.BlockPos pos, net.minecraft.sounds.SoundEvent sound,
            net.minecraft.sounds.SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }

    public boolean destroyBlock(net.minecraft.core.BlockPos pos, boolean dropBlock) {
        return destroyBlock(pos, dropBlock, null);
    }

    public boolean destroyBlock(net.minecraft.core.BlockPos pos, boolean dropBlock, net.minecraft.world.entity.Entity entity) {
        return destroyBlock(pos, dropBlock, entity, 512);
    }

    /** Replaces the block with air; with dropBlock it first drops what its loot gives. */
    public boolean destroyBlock(net.minecraft.core.BlockPos pos, boolean dropBlock, net.minecraft.world.entity.Entity entity, int recursionLeft) {
        net.minecraft.world.level.block.state.BlockState state = getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        if (dropBlock) {
            net.minecraft.world.level.block.Block.dropResources(state, this, pos, getBlockEntity(pos), entity, net.minecraft.world.item.ItemStack.EMPTY);
        }
        return setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), net.minecraft.world.level.block.Block.UPDATE_ALL);
    }

    public net.minecraft.world.damagesource.DamageSources damageSources() {
        return new net.minecraft.world.damagesource.DamageSources();
    }

    public abstract net.minecraft.world.level.chunk.ChunkSource getChunkSource();

    private final net.minecraft.world.level.lighting.LevelLightEngine lightEngine = new net.minecraft.world.level.lighting.LevelLightEngine();

    public net.minecraft.world.level.lighting.LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    private final net.minecraft.world.level.border.WorldBorder worldBorder = new net.minecraft.world.level.border.WorldBorder();

    public net.minecraft.world.level.border.WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public net.minecraft.world.entity.Entity getEntity(java.util.UUID uuid) {
        for (net.minecraft.world.entity.Entity entity : entities.values()) {
            if (!entity.isRemoved() && entity.getUUID().equals(uuid)) {
                return entity;
            }
        }
        return null;
    }

    /** Whether the box is free of block collision shapes (entities are not counted here). */
    public boolean noCollision(net.minecraft.world.entity.Entity entity) {
        return noCollision(entity, entity.getBoundingBox());
    }

    public boolean noCollision(net.minecraft.world.entity.Entity entity, net.minecraft.world.phys.AABB box) {
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++) {
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++) {
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(x, y, z);
                    for (net.minecraft.world.phys.AABB part : getBlockState(pos).getCollisionShape(this, pos).toAabbs()) {
                        if (part.move(pos).intersects(box)) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /** Normal difficulty as at the world's start: the stand-in has no day count or chunk inhabited time. */
    public net.minecraft.world.DifficultyInstance getCurrentDifficultyAt(net.minecraft.core.BlockPos pos) {
        return new net.minecraft.world.DifficultyInstance(1.5F);
    }

    public net.minecraft.world.entity.player.Player getNearestPlayer(double x, double y, double z, double distance,
            java.util.function.Predicate<net.minecraft.world.entity.Entity> predicate) {
        net.minecraft.world.entity.player.Player nearest = null;
        double best = distance < 0 ? Double.MAX_VALUE : distance * distance;
        for (net.minecraft.world.entity.Entity entity : entities.values()) {
            if (entity instanceof net.minecraft.world.entity.player.Player player && !player.isRemoved() && predicate.test(player)) {
                double d = player.distanceToSqr(x, y, z);
                if (d <= best) {
                    best = d;
                    nearest = player;
                }
            }
        }
        return nearest;
    }
}

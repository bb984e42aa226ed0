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

    public long getGameTime() {
        return gameTime;
    }

    /** Drops the block entity at the position (a level that holds block entities overrides this). */
    public void removeBlockEntity(net.minecraft.core.BlockPos pos) {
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

    @Override
    public void close() {
    }
}

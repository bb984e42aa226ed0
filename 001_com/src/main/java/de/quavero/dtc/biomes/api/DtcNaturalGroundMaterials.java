/*
 * Ties each of the five mod biomes to a fixed set of ground blocks and decides whether a block
 * already on the surface may stay. classifyOrNull maps a biome holder to its Family by key.
 * retainExistingSurfaceOrNull returns the given state only when that family accepts its block, and
 * the Optional overloads wrap that answer. A null holder, null state, null position or a biome
 * outside the five gives an empty or null result.
 */
package de.quavero.dtc.biomes.api;

import de.quavero.dtc.biomes.DtcBiomeKeys;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

public final class DtcNaturalGroundMaterials
{
    private DtcNaturalGroundMaterials()
    {
    }

    /**
     * Each constant pairs a biome key with its canonical ground blocks; accepts compares only the
     * block type.
     */
    public enum Family
    {
        PINE_FOREST(
            DtcBiomeKeys.PINE_FOREST,
            Blocks.GRASS_BLOCK,
            Blocks.GRAVEL,
            Blocks.STONE,
            Blocks.MOSS_BLOCK,
            Blocks.PODZOL,
            Blocks.COARSE_DIRT,
            Blocks.DIRT),
        BURNT_FOREST(
            DtcBiomeKeys.BURNT_FOREST,
            Blocks.COARSE_DIRT,
            Blocks.TUFF,
            Blocks.GRAY_TERRACOTTA,
            Blocks.BASALT,
            Blocks.BLACKSTONE,
            Blocks.BROWN_TERRACOTTA,
            Blocks.GRAVEL),
        DESERT(
            DtcBiomeKeys.DESERT,
            Blocks.SAND,
            Blocks.RED_SAND,
            Blocks.ORANGE_TERRACOTTA,
            Blocks.GRAVEL,
            Blocks.COARSE_DIRT,
            Blocks.SANDSTONE,
            Blocks.RED_SANDSTONE,
            Blocks.TERRACOTTA),
        SNOW(
            DtcBiomeKeys.SNOW,
            Blocks.SNOW_BLOCK,
            Blocks.PODZOL,
            Blocks.GRASS_BLOCK,
            Blocks.GRAVEL,
            Blocks.STONE,
            Blocks.DIRT,
            Blocks.PACKED_ICE),
        RADIOACTIVE_WASTELAND(
            DtcBiomeKeys.RADIOACTIVE_WASTELAND,
            Blocks.GRAVEL,
            Blocks.TUFF,
            Blocks.DEEPSLATE,
            Blocks.COARSE_DIRT,
            Blocks.BROWN_TERRACOTTA,
            Blocks.BLACKSTONE,
            Blocks.RED_SAND);

        private final ResourceKey<Biome> biomeKey;
        private final Set<Block> canonicalBlocks;

        /**
         * Set.copyOf drops repeats, so a set smaller than the array means a block was listed
         * twice. For example, eight entries with GRAVEL twice give a set of seven, and the throw
         * fails enum initialization. List.of also rejects null blocks.
         */
        Family(final ResourceKey<Biome> key, final Block... blocks)
        {
            this.biomeKey = Objects.requireNonNull(key, "biomeKey");
            this.canonicalBlocks = Set.copyOf(List.of(blocks));
            if (this.canonicalBlocks.size() != blocks.length)
            {
                throw new IllegalArgumentException("duplicate canonical ground material");
            }
        }

        public ResourceKey<Biome> biomeKey()
        {
            return this.biomeKey;
        }

        /**
         * The set comes from Set.copyOf and is unmodifiable, so callers cannot change a family's
         * blocks.
         */
        public Set<Block> canonicalBlocks()
        {
            return this.canonicalBlocks;
        }

        /**
         * A null state returns false instead of throwing. A grass block matches whatever its
         * property values, because only getBlock is compared.
         */
        public boolean accepts(final BlockState state)
        {
            return state != null && this.canonicalBlocks.contains(state.getBlock());
        }
    }

    public static Optional<Family> classify(final Holder<Biome> holder)
    {
        return Optional.ofNullable(classifyOrNull(holder));
    }

    public static Optional<BlockState> retainExistingSurface(
        final Holder<Biome> holder,
        final BlockState existingSurface)
    {
        return Optional.ofNullable(retainExistingSurfaceOrNull(holder, existingSurface));
    }

    /**
     * The position is only checked for null. Otherwise the answer equals the two-argument overload
     * and does not depend on where the block is.
     */
    public static Optional<BlockState> retainExistingSurface(
        final Holder<Biome> holder,
        final BlockPos pos,
        final BlockState existingSurface)
    {
        if (pos == null)
        {
            return Optional.empty();
        }
        return retainExistingSurface(holder, existingSurface);
    }

    public static @Nullable BlockState retainExistingSurfaceOrNull(
        final Holder<Biome> holder,
        final BlockState existingSurface)
    {
        final Family family = classifyOrNull(holder);
        return family != null && family.accepts(existingSurface) ? existingSurface : null;
    }

    /**
     * Matches the holder's exact biome key rather than the biome tags, and returns null for any
     * other biome.
     */
    private static @Nullable Family classifyOrNull(final Holder<Biome> holder)
    {
        if (holder == null)
        {
            return null;
        }
        if (holder.is(DtcBiomeKeys.PINE_FOREST))
        {
            return Family.PINE_FOREST;
        }
        if (holder.is(DtcBiomeKeys.BURNT_FOREST))
        {
            return Family.BURNT_FOREST;
        }
        if (holder.is(DtcBiomeKeys.DESERT))
        {
            return Family.DESERT;
        }
        if (holder.is(DtcBiomeKeys.SNOW))
        {
            return Family.SNOW;
        }
        if (holder.is(DtcBiomeKeys.RADIOACTIVE_WASTELAND))
        {
            return Family.RADIOACTIVE_WASTELAND;
        }
        return null;
    }
}

/*
 * World-generation feature that may place a single natural stump chosen by the biome at the target
 * spot. place first settles the position, stepping down one block when the origin is air above
 * thin snow so the stump replaces that snow. It then requires no fluid at the spot or above it,
 * air above, a writable position, and a listed natural block below whose top face is sturdy and
 * holds no fluid. Pine forest, burnt forest, snow and radioactive wasteland each map to their own
 * stump; any other biome, including desert and the kept native biomes, places nothing and returns
 * false.
 */
package de.quavero.dtc.biomes.worldgen;

import de.quavero.dtc.biomes.DtcBiomeKeys;
import de.quavero.dtc.biomes.DtcStumpRegistries;
import de.quavero.dtc.biomes.block.DtcStumpBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Places a natural stump matching the DTC biome on air or thin snow, resting on natural
 * sturdy ground without fluid.
 */
public final class DtcRareStumpFeature extends Feature<NoneFeatureConfiguration>
{
    public DtcRareStumpFeature()
    {
        super(NoneFeatureConfiguration.CODEC);
    }

    @Override
    public boolean place(final FeaturePlaceContext<NoneFeatureConfiguration> context)
    {
        final WorldGenLevel level = context.level();
        BlockPos pos = context.origin();
        BlockState existing = level.getBlockState(pos);
        // Example: origin is air and the block below is one layer of snow, so pos moves down onto
        // the snow and the stump replaces it.
        if (existing.isAir() && isThinSnow(level.getBlockState(pos.below()))) {
            pos = pos.below();
            existing = level.getBlockState(pos);
        }
        // After the step-down, the spot must be air or thin snow, free of fluid, with fluid-free
        // air above, and inside the area this level allows writing to.
        if (
            (!existing.isAir() && !isThinSnow(existing))
            || !level.getFluidState(pos).isEmpty()
            || !level.getBlockState(pos.above()).isAir()
            || !level.getFluidState(pos.above()).isEmpty()
            || !level.ensureCanWrite(pos)
        ) {
            return false;
        }

        final BlockPos supportPos = pos.below();
        final BlockState support = level.getBlockState(supportPos);
        // The support must be one of the listed natural blocks, hold no fluid (for example a
        // waterlogged state) and have a sturdy upward face.
        if (!isNaturalSupport(support)
            || !support.getFluidState().isEmpty()
            || !support.isFaceSturdy(level, supportPos, Direction.UP)) {
            return false;
        }

        // The biome is read at the final position, after any step-down.
        final Holder<Biome> biome = level.getBiome(pos);
        final Block stump;
        if (biome.is(DtcBiomeKeys.PINE_FOREST)) {
            stump = DtcStumpRegistries.PINE_STUMP.get();
        } else if (biome.is(DtcBiomeKeys.BURNT_FOREST)) {
            stump = DtcStumpRegistries.BURNT_STUMP.get();
        } else if (biome.is(DtcBiomeKeys.SNOW)) {
            stump = DtcStumpRegistries.SNOW_STUMP.get();
        } else if (biome.is(DtcBiomeKeys.RADIOACTIVE_WASTELAND)) {
            stump = DtcStumpRegistries.WASTELAND_STUMP.get();
        } else {
            return false;
        }
        // The NATURAL property is set to true, and the only update flag is UPDATE_CLIENTS, so no
        // neighbour-update flag is passed.
        return level.setBlock(
            pos,
            stump.defaultBlockState().setValue(DtcStumpBlock.NATURAL, true),
            Block.UPDATE_CLIENTS
        );
    }

    /** Snow with at most two layers, which a stump may replace. */
    static boolean isThinSnow(final BlockState state)
    {
        // Snow layers run from 1 to 8; only 1 or 2 layers count as thin.
        return state.is(Blocks.SNOW) && state.getValue(SnowLayerBlock.LAYERS) <= 2;
    }

    static boolean isNaturalSupport(final BlockState state)
    {
        // Exact block matches only, with no tags, so variants not listed here never count as
        // support.
        return state.is(Blocks.GRASS_BLOCK)
            || state.is(Blocks.DIRT)
            || state.is(Blocks.PODZOL)
            || state.is(Blocks.COARSE_DIRT)
            || state.is(Blocks.MOSS_BLOCK)
            || state.is(Blocks.GRAVEL)
            || state.is(Blocks.STONE)
            || state.is(Blocks.TUFF)
            || state.is(Blocks.BASALT)
            || state.is(Blocks.BLACKSTONE)
            || state.is(Blocks.DEEPSLATE)
            || state.is(Blocks.TERRACOTTA)
            || state.is(Blocks.BROWN_TERRACOTTA)
            || state.is(Blocks.GRAY_TERRACOTTA)
            || state.is(Blocks.ORANGE_TERRACOTTA)
            || state.is(Blocks.RED_SAND)
            || state.is(Blocks.SNOW_BLOCK);
    }
}

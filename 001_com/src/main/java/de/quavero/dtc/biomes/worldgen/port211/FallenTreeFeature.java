/*
 * The feature places a straight horizontal trunk in two passes. It first draws a direction and a
 * length from the context's random source, then checks every position from the origin outward. If
 * any check fails it returns false with nothing written. Only after all checks pass does it write
 * the trunk, so a partial trunk never appears.
 */
package de.quavero.dtc.biomes.worldgen.port211;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;

/**
 * Lays a trunk on the ground from the origin in a random horizontal direction. Every trunk
 * position must be dry air with a sturdy top face below it, else nothing is placed.
 */
public final class FallenTreeFeature extends Feature<FallenTreeConfiguration>
{
    public FallenTreeFeature(final Codec<FallenTreeConfiguration> codec)
    {
        super(codec);
    }

    @Override
    public boolean place(final FeaturePlaceContext<FallenTreeConfiguration> context)
    {
        final WorldGenLevel level = context.level();
        final FallenTreeConfiguration config = context.config();
        final Direction direction = Direction.Plane.HORIZONTAL.getRandomDirection(context.random());
        // With min_length 2 and max_length 5, nextInt(4) yields 0 to 3, so the length is 2 to 5;
        // this relies on the codec's min-not-above-max rule.
        final int length = config.minLength()
            + context.random().nextInt(config.maxLength() - config.minLength() + 1);
        BlockState log = config.trunk().defaultBlockState();
        // Logs with an axis property are turned to lie along the chosen direction's axis; other
        // blocks keep their default state.
        if (log.hasProperty(BlockStateProperties.AXIS)) {
            log = log.setValue(BlockStateProperties.AXIS, direction.getAxis());
        }
        final BlockPos[] trunk = new BlockPos[length];
        for (int i = 0; i < length; i++) {
            // The origin itself is the first trunk position, since i starts at 0.
            final BlockPos pos = context.origin().relative(direction, i);
            final BlockPos below = pos.below();
            if (!level.getBlockState(pos).isAir()
                || !level.getFluidState(pos).isEmpty()
                || !level.ensureCanWrite(pos)
                || !level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) {
                return false;
            }
            trunk[i] = pos;
        }
        for (final BlockPos pos : trunk) {
            // Block.UPDATE_CLIENTS sends the change to clients without triggering neighbour
            // updates.
            level.setBlock(pos, log, Block.UPDATE_CLIENTS);
        }
        return true;
    }
}

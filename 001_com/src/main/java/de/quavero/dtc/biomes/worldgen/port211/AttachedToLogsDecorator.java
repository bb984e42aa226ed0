/*
 * Builds a tree decorator from a map codec of probability, block and direction list, and ties it
 * to the decorator type held in DtcStumpRegistries. During placement it walks the context's log
 * positions in order and draws from the context's random source. Each log gets one roll against
 * the probability. A log that passes gets a second draw for the direction. The block's default
 * state is written through the context, and only into air, so logs, leaves and earlier placements
 * stay as they are.
 */
package de.quavero.dtc.biomes.worldgen.port211;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.dtc.biomes.DtcStumpRegistries;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecorator;
import net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecoratorType;

/**
 * Attaches a block beside the logs of a tree: for each log, with the given probability, one of
 * the listed directions is picked and the block is set there if that position is air.
 */
public final class AttachedToLogsDecorator extends TreeDecorator
{
    /**
     * Directions travel as their name strings, converted with Direction.byName on decode and
     * Direction.getName on encode.
     */
    private static final Codec<Direction> DIRECTION = Codec.STRING.xmap(Direction::byName, Direction::getName);
    /**
     * The codec rejects a probability outside 0 to 1 at decode time and passes the three fields
     * straight to the constructor.
     */
    public static final MapCodec<AttachedToLogsDecorator> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
        Codec.floatRange(0.0F, 1.0F).fieldOf("probability").forGetter(decorator -> decorator.probability),
        BuiltInRegistries.BLOCK.byNameCodec().fieldOf("block").forGetter(decorator -> decorator.block),
        DIRECTION.listOf().fieldOf("directions").forGetter(decorator -> decorator.directions)
    ).apply(instance, AttachedToLogsDecorator::new));

    private final float probability;
    private final Block block;
    private final List<Direction> directions;

    public AttachedToLogsDecorator(final float probability, final Block block, final List<Direction> directions)
    {
        this.probability = probability;
        this.block = block;
        // List.copyOf gives an unmodifiable copy, so later changes to the caller's list do not
        // reach this decorator; a null list or null element throws here.
        this.directions = List.copyOf(directions);
    }

    @Override
    protected TreeDecoratorType<?> type()
    {
        return DtcStumpRegistries.ATTACHED_TO_LOGS.get();
    }

    @Override
    public void place(final TreeDecorator.Context context)
    {
        // An empty direction list returns before any random draw, since picking a direction would
        // call nextInt with a bound of 0.
        if (this.directions.isEmpty()) {
            return;
        }
        for (final BlockPos log : context.logs()) {
            // nextFloat lies in [0, 1), so a probability of 0 skips every log and 1 decorates
            // every log; with 0.25 a roll of 0.3 skips the log.
            if (context.random().nextFloat() >= this.probability) {
                continue;
            }
            // The direction draw happens only for logs that passed the roll, so the number of
            // random calls depends on earlier outcomes.
            final BlockPos target = log.relative(this.directions.get(context.random().nextInt(this.directions.size())));
            if (context.isAir(target)) {
                context.setBlock(target, this.block.defaultBlockState());
            }
        }
    }
}

// Stand-in for Lost Cities (mcjty.lostcities.worldgen.lost.regassets.data.BlockEntry): only the members this pack calls.
package mcjty.lostcities.worldgen.lost.regassets.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** One weighted block choice of a variant. */
public record BlockEntry(int random, String block) {
    public static final Codec<BlockEntry> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("random").forGetter(BlockEntry::random),
            Codec.STRING.fieldOf("block").forGetter(BlockEntry::block)
    ).apply(i, BlockEntry::new));
}

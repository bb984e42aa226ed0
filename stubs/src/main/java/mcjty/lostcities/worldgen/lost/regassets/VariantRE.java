// Stand-in for Lost Cities (mcjty.lostcities.worldgen.lost.regassets.VariantRE): only the members this pack calls.
package mcjty.lostcities.worldgen.lost.regassets;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import mcjty.lostcities.worldgen.lost.regassets.data.BlockEntry;

/** A weighted set of blocks a palette character can stand for. */
public class VariantRE {
    public static final Codec<VariantRE> CODEC = RecordCodecBuilder.create(i -> i.group(
            BlockEntry.CODEC.listOf().fieldOf("blocks").forGetter(r -> r.blocks)
    ).apply(i, VariantRE::new));

    private final List<BlockEntry> blocks;

    public VariantRE(List<BlockEntry> blocks) {
        this.blocks = blocks;
    }

    public List<BlockEntry> getBlocks() {
        return blocks;
    }
}

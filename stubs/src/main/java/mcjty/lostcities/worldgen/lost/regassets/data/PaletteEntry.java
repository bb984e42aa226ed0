// Stand-in for Lost Cities (mcjty.lostcities.worldgen.lost.regassets.data.PaletteEntry): only the members this pack calls.
package mcjty.lostcities.worldgen.lost.regassets.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** One character of a palette: a block, or a variant (a weighted block set). */
public class PaletteEntry {
    public static final Codec<PaletteEntry> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("char").forGetter(e -> String.valueOf(e.chr)),
            Codec.STRING.optionalFieldOf("block").forGetter(e -> java.util.Optional.ofNullable(e.block)),
            Codec.STRING.optionalFieldOf("variant").forGetter(e -> java.util.Optional.ofNullable(e.variant))
    ).apply(i, (chr, block, variant) -> new PaletteEntry(chr.charAt(0), block.orElse(null), variant.orElse(null))));

    private final char chr;
    private final String block;
    private final String variant;

    public PaletteEntry(char chr, String block, String variant) {
        this.chr = chr;
        this.block = block;
        this.variant = variant;
    }

    public char getChar() {
        return chr;
    }

    public String getBlock() {
        return block;
    }

    public String getVariant() {
        return variant;
    }
}

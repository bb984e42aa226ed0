// Stand-in for Lost Cities (mcjty.lostcities.worldgen.lost.regassets.data.PaletteSelector): only the members this pack calls.
package mcjty.lostcities.worldgen.lost.regassets.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** A weighted palette choice of a style. */
public record PaletteSelector(float factor, String palette) {
    public static final Codec<PaletteSelector> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.FLOAT.fieldOf("factor").forGetter(PaletteSelector::factor),
            Codec.STRING.fieldOf("palette").forGetter(PaletteSelector::palette)
    ).apply(i, PaletteSelector::new));
}

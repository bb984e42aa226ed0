// Stand-in for Lost Cities (mcjty.lostcities.worldgen.lost.regassets.data.CityStyleSelector): only the members this pack calls.
package mcjty.lostcities.worldgen.lost.regassets.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** A weighted city style of a world style. */
public record CityStyleSelector(float factor, String citystyle) {
    public static final Codec<CityStyleSelector> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.FLOAT.fieldOf("factor").forGetter(CityStyleSelector::factor),
            Codec.STRING.fieldOf("citystyle").forGetter(CityStyleSelector::citystyle)
    ).apply(i, CityStyleSelector::new));
}

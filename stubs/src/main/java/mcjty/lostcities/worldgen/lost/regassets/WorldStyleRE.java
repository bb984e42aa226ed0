// Stand-in for Lost Cities (mcjty.lostcities.worldgen.lost.regassets.WorldStyleRE): only the members this pack calls.
package mcjty.lostcities.worldgen.lost.regassets;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import mcjty.lostcities.worldgen.lost.regassets.data.CityStyleSelector;

/** A world style: the weighted city styles and the style outside cities. */
public class WorldStyleRE {
    public static final Codec<WorldStyleRE> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("outsidestyle").forGetter(r -> r.outsideStyle),
            CityStyleSelector.CODEC.listOf().fieldOf("citystyles").forGetter(r -> r.cityStyleSelectors)
    ).apply(i, WorldStyleRE::new));

    private final String outsideStyle;
    private final List<CityStyleSelector> cityStyleSelectors;

    public WorldStyleRE(String outsideStyle, List<CityStyleSelector> cityStyleSelectors) {
        this.outsideStyle = outsideStyle;
        this.cityStyleSelectors = cityStyleSelectors;
    }

    public String getOutsideStyle() {
        return outsideStyle;
    }

    public List<CityStyleSelector> getCityStyleSelectors() {
        return cityStyleSelectors;
    }
}

// Stand-in for Lost Cities (mcjty.lostcities.worldgen.lost.regassets.CityStyleRE): only the members this pack calls.
package mcjty.lostcities.worldgen.lost.regassets;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.ResourceLocation;

/** A city style: its block style and the style it inherits from. */
public class CityStyleRE {
    public static final Codec<CityStyleRE> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.optionalFieldOf("style").forGetter(r -> java.util.Optional.ofNullable(r.style)),
            Codec.STRING.optionalFieldOf("inherit").forGetter(r -> java.util.Optional.ofNullable(r.inherit))
    ).apply(i, (style, inherit) -> new CityStyleRE(style.orElse(null), inherit.orElse(null))));

    private ResourceLocation registryName;
    private final String style;
    private final String inherit;

    public CityStyleRE(String style, String inherit) {
        this.style = style;
        this.inherit = inherit;
    }

    public String getStyle() {
        return style;
    }

    public String getInherit() {
        return inherit;
    }

    public ResourceLocation getRegistryName() {
        return registryName;
    }

    public void setRegistryName(ResourceLocation registryName) {
        this.registryName = registryName;
    }
}

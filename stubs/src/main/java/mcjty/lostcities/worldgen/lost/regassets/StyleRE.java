// Stand-in for Lost Cities (mcjty.lostcities.worldgen.lost.regassets.StyleRE): only the members this pack calls.
package mcjty.lostcities.worldgen.lost.regassets;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.ResourceLocation;
import java.util.List;
import mcjty.lostcities.worldgen.lost.regassets.data.PaletteSelector;

/** A block style: groups of weighted palettes, one palette drawn from each group. */
public class StyleRE {
    public static final Codec<StyleRE> CODEC = RecordCodecBuilder.create(i -> i.group(
            PaletteSelector.CODEC.listOf().listOf().fieldOf("randompalettes").forGetter(r -> r.randomPaletteChoices)
    ).apply(i, StyleRE::new));

    private ResourceLocation registryName;
    private final List<List<PaletteSelector>> randomPaletteChoices;

    public StyleRE(List<List<PaletteSelector>> randomPaletteChoices) {
        this.randomPaletteChoices = randomPaletteChoices;
    }

    public List<List<PaletteSelector>> getRandomPaletteChoices() {
        return randomPaletteChoices;
    }

    public ResourceLocation getRegistryName() {
        return registryName;
    }

    public void setRegistryName(ResourceLocation registryName) {
        this.registryName = registryName;
    }
}

// Stand-in for Lost Cities (mcjty.lostcities.worldgen.lost.cityassets.Style): only the members this pack calls.
package mcjty.lostcities.worldgen.lost.cityassets;

import java.util.List;
import java.util.Random;
import mcjty.lostcities.api.ILostCityAsset;
import mcjty.lostcities.worldgen.IDimensionInfo;
import mcjty.lostcities.worldgen.lost.regassets.StyleRE;
import mcjty.lostcities.worldgen.lost.regassets.data.PaletteSelector;
import net.minecraft.resources.ResourceLocation;

public class Style implements ILostCityAsset {
    private final StyleRE definition;

    public Style(StyleRE definition) {
        this.definition = definition;
    }

    @Override
    public String getName() {
        return definition.getRegistryName().toString();
    }

    @Override
    public ResourceLocation getId() {
        return definition.getRegistryName();
    }

    /** One palette drawn by weight from each group, merged in group order. */
    public Palette getRandomPalette(IDimensionInfo provider, Random random) {
        Palette result = new Palette("__random__");
        for (List<PaletteSelector> group : definition.getRandomPaletteChoices()) {
            float total = 0;
            for (PaletteSelector selector : group) {
                total += selector.factor();
            }
            float pick = random.nextFloat() * total;
            for (PaletteSelector selector : group) {
                pick -= selector.factor();
                if (pick <= 0) {
                    result.getPalette().putAll(AssetRegistries.PALETTES.getOrThrow(provider.getWorld(), selector.palette()).getPalette());
                    break;
                }
            }
        }
        return result;
    }
}

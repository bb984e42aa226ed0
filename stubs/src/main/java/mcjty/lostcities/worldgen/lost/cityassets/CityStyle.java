// Stand-in for Lost Cities (mcjty.lostcities.worldgen.lost.cityassets.CityStyle): only the members this pack calls.
package mcjty.lostcities.worldgen.lost.cityassets;

import mcjty.lostcities.api.ILostCityCityStyle;
import mcjty.lostcities.worldgen.lost.regassets.CityStyleRE;
import net.minecraft.resources.ResourceLocation;

public class CityStyle implements ILostCityCityStyle {
    private final CityStyleRE definition;

    public CityStyle(CityStyleRE definition) {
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

    /** The block style the city uses. */
    public String getStyle() {
        return definition.getStyle();
    }
}

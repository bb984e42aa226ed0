// Stand-in for Lost Cities (mcjty.lostcities.worldgen.lost.cityassets.Building): only the members this pack calls.
package mcjty.lostcities.worldgen.lost.cityassets;

import mcjty.lostcities.api.ILostCityBuilding;
import mcjty.lostcities.worldgen.lost.regassets.BuildingRE;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.CommonLevelAccessor;

/** A building compiled from its definition. */
public class Building implements ILostCityBuilding {
    private final ResourceLocation name;
    private final BuildingRE definition;
    private volatile Palette localPalette;
    private String refPaletteName;

    public Building(BuildingRE definition) {
        this.name = definition.getRegistryName();
        this.definition = definition;
        this.refPaletteName = definition.getRefPaletteName();
    }

    @Override
    public String getName() {
        return name.toString();
    }

    @Override
    public ResourceLocation getId() {
        return name;
    }

    public int getMinCellars() {
        return definition.getMinCellars();
    }

    public int getMaxCellars() {
        return definition.getMaxCellars();
    }

    /** Whether the floor count of the definition overrides the city's. */
    public Boolean getOverrideFloors() {
        return definition.getOverrideFloors();
    }

    @Override
    public float getPrefersLonely() {
        return definition.getPrefersLonely();
    }

    /** The building's own palette: the referenced one, looked up once. */
    public Palette getLocalPalette(CommonLevelAccessor level) {
        if (localPalette == null && refPaletteName != null) {
            localPalette = AssetRegistries.PALETTES.getOrThrow(level, refPaletteName);
        }
        return localPalette;
    }
}

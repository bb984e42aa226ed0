// Stand-in for Lost Cities (mcjty.lostcities.worldgen.lost.cityassets.MultiBuilding): only the members this pack calls.
package mcjty.lostcities.worldgen.lost.cityassets;

import mcjty.lostcities.api.ILostCityMultiBuilding;
import mcjty.lostcities.worldgen.lost.regassets.MultiBuildingRE;
import net.minecraft.resources.ResourceLocation;

public class MultiBuilding implements ILostCityMultiBuilding {
    private final MultiBuildingRE definition;

    public MultiBuilding(MultiBuildingRE definition) {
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

    @Override
    public int getDimX() {
        return definition.getDimX();
    }

    @Override
    public int getDimZ() {
        return definition.getDimZ();
    }

    @Override
    public String getBuilding(int x, int z) {
        return definition.getBuildings().get(z).get(x);
    }
}

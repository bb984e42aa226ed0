// Stand-in for Lost Cities (mcjty.lostcities.api.LostChunkCharacteristics): only the members this pack calls.
package mcjty.lostcities.api;

import mcjty.lostcities.worldgen.street.PlannedRoadType;
import net.minecraft.resources.ResourceLocation;

/** What Lost Cities decided for one chunk; listeners may change it. */
public class LostChunkCharacteristics {
    public boolean isCity;
    public boolean couldHaveBuilding;
    public int cityLevel;
    public MultiPos multiPos = MultiPos.SINGLE;
    public ILostCityMultiBuilding multiBuilding;
    public ResourceLocation multiBuildingId;
    public ILostCityBuilding buildingType;
    public ResourceLocation buildingTypeId;
    public ILostCityCityStyle cityStyle;
    public ResourceLocation cityStyleId;
    public PlannedRoadType plannedRoadType = PlannedRoadType.NONE;
    public PlannedRoadType rawPlannedRoadType = PlannedRoadType.NONE;
}

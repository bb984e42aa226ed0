// Stand-in for Lost Cities (mcjty.lostcities.worldgen.lost.BuildingInfo): only the members this pack calls.
package mcjty.lostcities.worldgen.lost;

import java.util.HashMap;
import java.util.Map;
import mcjty.lostcities.api.ILostChunkInfo;
import mcjty.lostcities.api.ILostCityMultiBuilding;
import mcjty.lostcities.api.MultiPos;
import mcjty.lostcities.config.LostCityProfile;
import mcjty.lostcities.varia.ChunkCoord;
import mcjty.lostcities.worldgen.IDimensionInfo;
import mcjty.lostcities.worldgen.lost.cityassets.BuildingPart;
import mcjty.lostcities.worldgen.lost.cityassets.CityStyle;
import mcjty.lostcities.worldgen.lost.cityassets.EffectiveCitySettings;
import mcjty.lostcities.worldgen.lost.cityassets.Building;
import mcjty.lostcities.worldgen.street.PlannedRoadType;
import net.minecraft.core.BlockPos;

/**
 * Everything decided for one city chunk. The stand-in decides no city: a chunk is plain ground at the
 * profile's ground level until a caller fills the fields.
 */
public class BuildingInfo implements ILostChunkInfo {
    private static final Map<ChunkCoord, BuildingInfo> CACHE = new HashMap<>();

    /** The lowest and highest target heights of a 2x2 block area. */
    public static final class MinMax {
        public int min;
        public int max;

        public MinMax(int min, int max) {
            this.min = min;
            this.max = max;
        }
    }

    public final ChunkCoord coord;
    public final IDimensionInfo provider;
    public final LostCityProfile profile;
    public boolean isCity;
    public boolean hasBuilding;
    public int cityLevel;
    public int groundLevel;
    public int waterLevel;
    public Building buildingType;
    public BuildingPart[] floorTypes = new BuildingPart[0];
    public BuildingPart[] floorTypes2 = new BuildingPart[0];
    public ILostCityMultiBuilding multiBuilding;
    public MultiPos multiBuildingPos = MultiPos.SINGLE;
    public PlannedRoadType plannedRoadType = PlannedRoadType.NONE;
    public PlannedRoadType rawPlannedRoadType = PlannedRoadType.NONE;
    private CityStyle cityStyle;
    private final Map<BlockPos, Runnable> postTodo = new HashMap<>();

    private BuildingInfo(ChunkCoord coord, IDimensionInfo provider) {
        this.coord = coord;
        this.provider = provider;
        this.profile = provider.getProfile();
        this.groundLevel = profile.GROUNDLEVEL;
        this.waterLevel = profile.GROUNDLEVEL - 8;
    }

    public static synchronized BuildingInfo getBuildingInfo(ChunkCoord coord, IDimensionInfo provider) {
        return CACHE.computeIfAbsent(coord, c -> new BuildingInfo(c, provider));
    }

    public int getCityGroundLevel() {
        return groundLevel + cityLevel * 6;
    }

    public CityStyle getCityStyle() {
        return cityStyle;
    }

    public EffectiveCitySettings getEffectiveCitySettings() {
        return EffectiveCitySettings.resolve(profile, cityStyle);
    }

    public BuildingInfo getXmax() {
        return getBuildingInfo(new ChunkCoord(coord.dimension(), coord.chunkX() + 1, coord.chunkZ()), provider);
    }

    public BuildingInfo getZmax() {
        return getBuildingInfo(new ChunkCoord(coord.dimension(), coord.chunkX(), coord.chunkZ() + 1), provider);
    }

    /** The target heights of the chunk's corner area: the city ground, or none outside cities. */
    public MinMax getDesiredMaxHeightL2() {
        return isCity ? new MinMax(getCityGroundLevel(), getCityGroundLevel()) : new MinMax(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public boolean hasDirectStructureAvoidance() {
        // This stub always answers false, so no chunk is ever treated as needing to give way to a
        // structure, unlike Lost Cities, which decides this for each chunk from the structures
        // around it.
        return false;
    }

    /** Work to run after the chunk is written, by position. */
    public Map<BlockPos, Runnable> getPostTodo() {
        return postTodo;
    }

    @Override
    public MultiBuildingInfo getMultiBuildingInfo() {
        if (!multiBuildingPos.isMulti() || multiBuilding == null) {
            return null;
        }
        return new MultiBuildingInfo(multiBuilding.getBuilding(multiBuildingPos.x(), multiBuildingPos.z()),
                multiBuildingPos.x(), multiBuildingPos.z(), multiBuildingPos.w(), multiBuildingPos.h());
    }
}

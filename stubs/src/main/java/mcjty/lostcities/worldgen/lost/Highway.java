// Stand-in for Lost Cities (mcjty.lostcities.worldgen.lost.Highway): only the members this pack calls.
package mcjty.lostcities.worldgen.lost;

import mcjty.lostcities.config.LostCityProfile;
import mcjty.lostcities.varia.ChunkCoord;
import mcjty.lostcities.worldgen.IDimensionInfo;
import mcjty.lostcities.worldgen.highway.HighwayInfo;

/** Where highways run: along chunk rows and columns picked by the profile's distance mask. */
public final class Highway {
    private Highway() {
    }

    public static HighwayInfo getHighwayInfo(ChunkCoord coord, IDimensionInfo provider, LostCityProfile profile) {
        int mask = profile.HIGHWAY_DISTANCE_MASK;
        if (mask <= 0) {
            return HighwayInfo.NONE;
        }
        boolean xHighway = (coord.chunkZ() & mask) == 0;
        boolean zHighway = (coord.chunkX() & mask) == 0;
        return xHighway || zHighway
                ? new HighwayInfo(xHighway ? profile.GROUNDLEVEL : -1, zHighway ? profile.GROUNDLEVEL : -1)
                : HighwayInfo.NONE;
    }
}

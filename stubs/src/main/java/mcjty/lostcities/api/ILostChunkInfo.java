// Stand-in for Lost Cities (mcjty.lostcities.api.ILostChunkInfo): only the members this pack calls.
package mcjty.lostcities.api;

public interface ILostChunkInfo {
    /** Which tile of which multi-building a chunk holds. */
    record MultiBuildingInfo(String buildingType, int offsetX, int offsetZ, int w, int h) {
    }

    MultiBuildingInfo getMultiBuildingInfo();
}

// Stand-in for Lost Cities (mcjty.lostcities.api.ILostCityMultiBuilding): only the members this pack calls.
package mcjty.lostcities.api;

public interface ILostCityMultiBuilding extends ILostCityAsset {
    int getDimX();

    int getDimZ();

    /** The building id of tile (x, z). */
    String getBuilding(int x, int z);
}

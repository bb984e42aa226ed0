// Stand-in for Lost Cities (mcjty.lostcities.api.ILostCityInformation): only the members this pack calls.
package mcjty.lostcities.api;

public interface ILostCityInformation {
    ILostCityAssetRegistry<ILostCityBuilding> getBuildings();

    ILostCityAssetRegistry<ILostCityMultiBuilding> getMultiBuildings();

    ILostCityAssetRegistry<ILostCityCityStyle> getCityStyles();
}

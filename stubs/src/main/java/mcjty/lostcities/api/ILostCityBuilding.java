// Stand-in for Lost Cities (mcjty.lostcities.api.ILostCityBuilding): only the members this pack calls.
package mcjty.lostcities.api;

public interface ILostCityBuilding extends ILostCityAsset {
    float getPrefersLonely();
}

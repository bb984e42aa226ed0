// Stand-in for Lost Cities (mcjty.lostcities.api.ILostCityCityStyle): only the members this pack calls.
package mcjty.lostcities.api;

public interface ILostCityCityStyle extends ILostCityAsset {
}

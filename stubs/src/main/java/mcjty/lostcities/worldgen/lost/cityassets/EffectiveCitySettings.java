// Stand-in for Lost Cities (mcjty.lostcities.worldgen.lost.cityassets.EffectiveCitySettings): only the members this pack calls.
package mcjty.lostcities.worldgen.lost.cityassets;

import mcjty.lostcities.config.LostCityProfile;

/** The settings a city runs with once its style's overrides are applied to the profile. */
public record EffectiveCitySettings(boolean avoidFoliage) {
    public static EffectiveCitySettings resolve(LostCityProfile profile, CityStyle style) {
        return new EffectiveCitySettings(profile.AVOID_WATER);
    }
}

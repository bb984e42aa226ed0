// Stand-in for Lost Cities (mcjty.lostcities.api.ILostCities): only the members this pack calls.
package mcjty.lostcities.api;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/** The API Lost Cities hands out over IMC. */
public interface ILostCities {
    ILostCityInformation getLostInfo(ServerLevel level);

    void registerDimension(ServerLevel level, ResourceKey<Level> dimension, String profile);
}

// Stand-in for Lost Cities (mcjty.lostcities.worldgen.IDimensionInfo): only the members this pack calls.
package mcjty.lostcities.worldgen;

import mcjty.lostcities.config.LostCityProfile;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;

/** The dimension a city generator works for. */
public interface IDimensionInfo {
    ResourceKey<Level> dimension();

    ResourceKey<Level> getType();

    WorldGenLevel getWorld();

    LostCityProfile getProfile();

    long getSeed();

    LostCityTerrainFeature getFeature();
}

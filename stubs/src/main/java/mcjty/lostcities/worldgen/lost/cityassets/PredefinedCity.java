// Stand-in for Lost Cities (mcjty.lostcities.worldgen.lost.cityassets.PredefinedCity): only the members this pack calls.
package mcjty.lostcities.worldgen.lost.cityassets;

import java.util.List;
import mcjty.lostcities.worldgen.lost.regassets.data.PredefinedBuilding;
import mcjty.lostcities.worldgen.lost.regassets.data.PredefinedStreet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/** A city placed by the data pack at a fixed chunk. */
public record PredefinedCity(ResourceLocation getId, ResourceKey<Level> getDimension, int getChunkX, int getChunkZ, int getRadius,
        String getCityStyle, List<PredefinedBuilding> getPredefinedBuildings, List<PredefinedStreet> getPredefinedStreets) {
}

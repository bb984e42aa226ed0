// Stand-in for Lost Cities (mcjty.lostcities.api.ILostCityAsset): only the members this pack calls.
package mcjty.lostcities.api;

import net.minecraft.resources.ResourceLocation;

public interface ILostCityAsset {
    String getName();

    ResourceLocation getId();
}

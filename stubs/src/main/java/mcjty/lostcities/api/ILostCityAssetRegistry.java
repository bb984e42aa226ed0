// Stand-in for Lost Cities (mcjty.lostcities.api.ILostCityAssetRegistry): only the members this pack calls.
package mcjty.lostcities.api;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.CommonLevelAccessor;

public interface ILostCityAssetRegistry<T extends ILostCityAsset> {
    T get(CommonLevelAccessor level, ResourceLocation id);
}

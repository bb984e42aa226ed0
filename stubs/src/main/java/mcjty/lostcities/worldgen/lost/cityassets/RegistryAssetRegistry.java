// Stand-in for Lost Cities (mcjty.lostcities.worldgen.lost.cityassets.RegistryAssetRegistry): only the members this pack calls.
package mcjty.lostcities.worldgen.lost.cityassets;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import mcjty.lostcities.api.ILostCityAsset;
import mcjty.lostcities.api.ILostCityAssetRegistry;
import mcjty.lostcities.worldgen.lost.regassets.data.DataTools;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.CommonLevelAccessor;

/** Assets of one kind compiled from their raw definitions (R) on first use. */
public class RegistryAssetRegistry<T extends ILostCityAsset, R> implements ILostCityAssetRegistry<T> {
    private final Map<ResourceLocation, R> raw = new HashMap<>();
    private final Map<ResourceLocation, T> compiled = new HashMap<>();
    private final Function<R, T> compiler;

    public RegistryAssetRegistry(Function<R, T> compiler) {
        this.compiler = compiler;
    }

    public void register(ResourceLocation id, R definition) {
        raw.put(id, definition);
        compiled.remove(id);
    }

    @Override
    public T get(CommonLevelAccessor level, ResourceLocation id) {
        R definition = raw.get(id);
        return definition == null ? null : compiled.computeIfAbsent(id, k -> compiler.apply(definition));
    }

    public T getOrThrow(CommonLevelAccessor level, String name) {
        T asset = get(level, DataTools.fromName(name));
        if (asset == null) {
            throw new IllegalStateException("Missing Lost Cities asset " + name);
        }
        return asset;
    }
}

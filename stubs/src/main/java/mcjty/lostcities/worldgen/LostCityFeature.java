// Stand-in for Lost Cities (mcjty.lostcities.worldgen.LostCityFeature): only the members this pack calls.
package mcjty.lostcities.worldgen;

import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/** The worldgen feature that writes city chunks; the stand-in writes none. */
public class LostCityFeature extends Feature<NoneFeatureConfiguration> {
    public LostCityFeature() {
        super(NoneFeatureConfiguration.CODEC);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        return false;
    }

    /** Drops the per-world caches. */
    public void cleanUp() {
    }
}

// Stand-in for Lost Cities (mcjty.lostcities.setup.Registration): only the members this pack calls.
package mcjty.lostcities.setup;

import mcjty.lostcities.worldgen.LostCityFeature;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class Registration {
    /**
     * Only a reference by id; this stub registers no feature.
     */
    public static final DeferredHolder<Feature<?>, LostCityFeature> LOSTCITY_FEATURE =
            DeferredHolder.create(Registries.FEATURE, ResourceLocation.fromNamespaceAndPath("lostcities", "lostcity"));

    private Registration() {
    }
}

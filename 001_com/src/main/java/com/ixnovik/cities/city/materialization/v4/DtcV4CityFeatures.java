/*
 * Registers the V4 city materialization feature in the feature registry under the b7_cities
 * namespace. The feature is built with the shared DtcV4MaterializationSessions instance, so every
 * placement resolves its session through that one object. register must be called on the mod event
 * bus for the deferred entry to be created.
 */
package com.ixnovik.cities.city.materialization.v4;

import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Owns the V4 city materialization feature and its deferred registry handle. */
public final class DtcV4CityFeatures {
    public static final String V4_CITY_MATERIALIZATION_ID = "v4_city_materialization";

    private static final DeferredRegister<Feature<?>> FEATURES =
            DeferredRegister.create(BuiltInRegistries.FEATURE, "b7_cities");

    /**
     * The supplier runs when the registry fires, not when this class loads.
     */
    public static final DeferredHolder<Feature<?>, DtcV4CityMaterializationFeature>
            V4_CITY_MATERIALIZATION = FEATURES.register(V4_CITY_MATERIALIZATION_ID,
            () -> new DtcV4CityMaterializationFeature(
                    NoneFeatureConfiguration.CODEC, DtcV4MaterializationSessions.INSTANCE));

    private DtcV4CityFeatures() {
    }

    /** Registers the deferred feature register on the mod event bus. */
    public static void register(IEventBus modEventBus) {
        FEATURES.register(Objects.requireNonNull(modEventBus, "mod event bus"));
    }
}

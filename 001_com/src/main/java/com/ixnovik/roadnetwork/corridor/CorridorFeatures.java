package com.ixnovik.roadnetwork.corridor;

import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The corridor road feature, registered.
 */
public final class CorridorFeatures {

    private CorridorFeatures() {}

    /** The registry path of the corridor road feature. */
    public static final String CORRIDOR_ROAD_ID = "corridor_road";

    /**
     * Entries in the b7_roads namespace; they exist only once this register is attached to the mod
     * bus.
     */
    private static final DeferredRegister<Feature<?>> FEATURES =
            DeferredRegister.create(BuiltInRegistries.FEATURE, "b7_roads");

    /** The corridor road feature. */
    public static final DeferredHolder<Feature<?>, CorridorRoadFeature> CORRIDOR_ROAD =
            FEATURES.register("corridor_road", () -> new CorridorRoadFeature(NoneFeatureConfiguration.CODEC));

    /** Registers the features on the mod event bus. */
    public static void register(IEventBus modBus) {
        // Fails at once with "mod event bus" when no bus is given.
        FEATURES.register(Objects.requireNonNull(modBus, "mod event bus"));
    }
}

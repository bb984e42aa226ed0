/*
 * Registers the two placement modifier types reported by this mod's filters, under the b7_cities
 * namespace; register must be given the mod event bus before either holder's get() is reached from
 * a filter's type().
 */
package com.ixnovik.cities.natural.materialization;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class DtcCityPlacementModifiers {
    /**
     * Registry paths; joined with the b7_cities namespace they form the ids that serialized
     * placement data uses to name these modifiers.
     */
    public static final String NATURAL_CITY_MASK_ID = "natural_city_mask";
    public static final String DISABLED_LOST_CITIES_ID = "disabled_lostcities_mode";

    private static final DeferredRegister<PlacementModifierType<?>> MODIFIERS =
            DeferredRegister.create(Registries.PLACEMENT_MODIFIER_TYPE, "b7_cities");
    public static final DeferredHolder<
            PlacementModifierType<?>, PlacementModifierType<NaturalCityMaskPlacement>>
            NATURAL_CITY_MASK =
            MODIFIERS.register(
                    NATURAL_CITY_MASK_ID,
                    () -> () -> NaturalCityMaskPlacement.CODEC);
    public static final DeferredHolder<
            PlacementModifierType<?>, PlacementModifierType<DisabledLostCitiesPlacement>>
            DISABLED_LOST_CITIES =
            MODIFIERS.register(
                    DISABLED_LOST_CITIES_ID,
                    () -> () -> DisabledLostCitiesPlacement.CODEC);

    private DtcCityPlacementModifiers() {
    }

    public static void register(final IEventBus modEventBus) {
        MODIFIERS.register(modEventBus);
    }
}

/*
 * A placement filter that rejects every position, so any placed feature carrying it never
 * generates; its codec stores no fields and its type is the DISABLED_LOST_CITIES registry entry.
 */
package com.ixnovik.cities.natural.materialization;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementFilter;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;

public final class DisabledLostCitiesPlacement extends PlacementFilter {
    public static final MapCodec<DisabledLostCitiesPlacement> CODEC =
            MapCodec.unit(DisabledLostCitiesPlacement::new);

    @Override
    protected boolean shouldPlace(
            final PlacementContext context, final RandomSource random, final BlockPos origin) {
        // Always false, whatever the context or origin.
        return false;
    }

    @Override
    public PlacementModifierType<?> type() {
        return DtcCityPlacementModifiers.DISABLED_LOST_CITIES.get();
    }
}

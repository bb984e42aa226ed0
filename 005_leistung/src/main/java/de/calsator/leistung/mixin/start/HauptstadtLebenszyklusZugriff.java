/*
 * Mixin accessor that exposes two static methods of the capital settlement planning lifecycle
 * class to outside callers, each taking a bound catalog.
 */
package de.calsator.leistung.mixin.start;

import com.ixnovik.cities.catalog.WorldCatalogPinResolver;
import com.ixnovik.cities.city.runtime.CapitalSettlementPlanningLifecycle;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(CapitalSettlementPlanningLifecycle.class)
public interface HauptstadtLebenszyklusZugriff {
    /**
     * Mixin supplies the real body when the mixin is applied, so the throwing body never runs.
     */
    @Invoker("exactCatalogRoot")
    static String b7leistung$katalogWurzel(WorldCatalogPinResolver.BoundCatalog katalog) { throw new AssertionError(); }

    @Invoker("catalogBuildingIds")
    static Set<ResourceLocation> b7leistung$gebaeudeIds(WorldCatalogPinResolver.BoundCatalog katalog) { throw new AssertionError(); }
}

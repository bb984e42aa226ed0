/*
 * The policy record normalises its inputs, so a policy always has a non-null, unmodifiable role
 * set and a band. Counts below zero are rejected. legacyProjection derives a policy from the older
 * category and settlement-size fields, with priority and cap left at 0. It reads the category and
 * sizes but does not read cityGroup.
 */
package de.quavero.settlements.common.model;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Where a building may be placed in the regional plan. A capLimit of 0 means no own cap; a
 * priority above 0 places the building before the weighted picks.
 */
public record BuildingCatalogPolicy(Set<LocationRole> allowedLocationRoles, PlacementBand placementBand,
                                    int priority, int capLimit) {
    public BuildingCatalogPolicy {
        // EnumSet.copyOf throws on an empty collection that is not an EnumSet, so null and empty
        // input both become Set.of() first.
        allowedLocationRoles = allowedLocationRoles == null || allowedLocationRoles.isEmpty()
                ? Set.of() : Collections.unmodifiableSet(EnumSet.copyOf(allowedLocationRoles));
        if (placementBand == null) placementBand = PlacementBand.NEIGHBORHOOD;
        if (priority < 0 || capLimit < 0) throw new IllegalArgumentException("catalog policy numbers must not be negative");
    }

    /** Policy for definitions written before catalog policies: roles follow the settlement sizes. */
    public static BuildingCatalogPolicy legacyProjection(BuildingCategory category, String cityGroup,
                                                         Set<SettlementSize> sizes) {
        EnumSet<LocationRole> roles = EnumSet.noneOf(LocationRole.class);
        // Sizes must not be null. Each size adds its roles, so OUTPOST together with CITY yields
        // HAMLET, VILLAGE and CAPITAL.
        for (SettlementSize size : sizes) {
            switch (size) {
                case OUTPOST -> roles.addAll(EnumSet.of(LocationRole.HAMLET, LocationRole.VILLAGE));
                case TOWN -> roles.addAll(EnumSet.of(LocationRole.SMALL_TOWN, LocationRole.TRADER_TOWN));
                case CITY -> roles.add(LocationRole.CAPITAL);
            }
        }
        // TRADER also gets PRIMARY_TRADER_OUTPOST, whatever sizes are given.
        if (category == BuildingCategory.TRADER) roles.add(LocationRole.PRIMARY_TRADER_OUTPOST);
        // The switch covers every category, so each maps to exactly one band; COMMERCIAL, for
        // example, maps to BUSINESS.
        PlacementBand band = switch (category) {
            case TRADER, LANDMARK, MEDICAL -> PlacementBand.CIVIC_CORE;
            case COMMERCIAL -> PlacementBand.BUSINESS;
            case RESIDENTIAL_SMALL, RESIDENTIAL_LARGE -> PlacementBand.NEIGHBORHOOD;
            case WAREHOUSE, MILITARY, INDUSTRIAL -> PlacementBand.PERIMETER;
            case FARM -> PlacementBand.WILDERNESS;
        };
        return new BuildingCatalogPolicy(roles, band, 0, 0);
    }

    public enum LocationRole {
        CAPITAL, TRADER_TOWN, SMALL_TOWN, VILLAGE, HAMLET, PRIMARY_TRADER_OUTPOST
    }

    public enum PlacementBand {
        CIVIC_CORE, BUSINESS, NEIGHBORHOOD, PERIMETER, WILDERNESS
    }
}

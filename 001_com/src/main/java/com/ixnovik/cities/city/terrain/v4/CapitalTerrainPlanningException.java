/*
 * Unchecked IllegalStateException subtype for terrain-planning failures, carrying only a message.
 */
package com.ixnovik.cities.city.terrain.v4;

public final class CapitalTerrainPlanningException extends IllegalStateException {
    public CapitalTerrainPlanningException(String message) {
        super(message);
    }
}

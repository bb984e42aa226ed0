package com.ixnovik.cities.city.terrain.v4;

/** Signals bytes or values that are not an exact, canonical V4 capital terrain plan. */
public final class CapitalTerrainPlanFormatException extends IllegalArgumentException {
    public CapitalTerrainPlanFormatException(String message) {
        super(message);
    }

    public CapitalTerrainPlanFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}

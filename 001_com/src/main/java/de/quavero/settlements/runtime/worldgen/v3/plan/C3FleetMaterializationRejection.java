/*
 * Unchecked exception that carries a rejected city's zone, id, ordinal, centre and a fixed reason
 * code alongside the usual message and cause, so a catch site reads them through accessors instead
 * of parsing the message text.
 */
package de.quavero.settlements.runtime.worldgen.v3.plan;

import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.Objects;

/** A C3 city whose site could not be materialized: which city, where, and why. */
public final class C3FleetMaterializationRejection extends RuntimeException {
    /**
     * Closed set of rejection causes; every instance stores exactly one of them, never null.
     */
    public enum Reason {
        GATEWAY_PROFILE_UNSOLVABLE,
        LOCAL_ROAD_PROFILE_UNSOLVABLE,
        EARTHWORK_LIMIT_EXCEEDED,
        NATIVE_TERRAIN_COLUMN_REJECTED
    }

    private final MacroZone zone;
    private final String cityId;
    private final int ordinal;
    private final WorldBlueprintV3.Point center;
    private final Reason reason;

    public C3FleetMaterializationRejection(MacroZone zone, String cityId, int ordinal, WorldBlueprintV3.Point center,
                                           Reason reason, String message, Throwable cause) {
        // Message and cause go to RuntimeException as given and may be null; zone, city id, centre
        // and reason must not be null, and ordinal is stored without a range check.
        super(message, cause);
        this.zone = Objects.requireNonNull(zone, "rejected C3 zone");
        this.cityId = Objects.requireNonNull(cityId, "rejected C3 city");
        this.ordinal = ordinal;
        this.center = Objects.requireNonNull(center, "rejected C3 center");
        this.reason = Objects.requireNonNull(reason, "C3 rejection reason");
    }

    public MacroZone zone() {
        return zone;
    }

    public String cityId() {
        return cityId;
    }

    public int ordinal() {
        return ordinal;
    }

    public WorldBlueprintV3.Point center() {
        return center;
    }

    public Reason reason() {
        return reason;
    }
}

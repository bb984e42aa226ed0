/*
 * Immutable road-end anchor that pairs a point with a height, encodes through a codec with
 * snake_case field names and writes a comma-separated canonical text form into a caller's builder.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;

/** Where a place's regional roads end: its gateway point and the natural first-air height there. */
public record RegionalRouteAnchor(RegionalSettlementPlan.Point worldPoint, int naturalFirstAirY) {
    public static final Codec<RegionalRouteAnchor> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            RegionalSettlementPlan.Point.CODEC.fieldOf("world_point").forGetter(RegionalRouteAnchor::worldPoint),
            Codec.INT.fieldOf("natural_first_air_y").forGetter(RegionalRouteAnchor::naturalFirstAirY)
    ).apply(instance, RegionalRouteAnchor::new));

    public RegionalRouteAnchor {
        Objects.requireNonNull(worldPoint, "regional route anchor point");
    }

    public void appendCanonical(StringBuilder canonical) {
        // Writes x, z and height with no leading or trailing separator, so a caller joining
        // several anchors adds its own delimiter; point (12, -40) at height 70 appends
        // "12,-40,70".
        canonical.append(worldPoint.x()).append(',').append(worldPoint.z()).append(',').append(naturalFirstAirY);
    }
}

/*
 * Pairs a registered POI UUID with whether the registration was new or repeated.
 */
package de.quavero.settlements.runtime.api;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Result of registering a mission POI owned by another mod. */
public record ExternalMissionPoiRegistration(UUID poiUuid, Outcome outcome) {
    public enum Outcome {
        REGISTERED, ALREADY_REGISTERED
    }

    /**
     * The same settlement UUID and external id always give the same name-based UUID; a null
     * externalId enters the hashed text as "null".
     */
    public static UUID stablePoiUuid(UUID settlementUuid, String externalId) {
        return UUID.nameUUIDFromBytes(("b7_settlements:external_poi:" + settlementUuid + ":" + externalId)
                .getBytes(StandardCharsets.UTF_8));
    }
}

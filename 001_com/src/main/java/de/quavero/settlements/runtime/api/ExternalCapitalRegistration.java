package de.quavero.settlements.runtime.api;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Result of registering a capital owned by another mod; its UUIDs derive from the owner id alone. */
public record ExternalCapitalRegistration(UUID settlementUuid, UUID traderPoiUuid, Outcome outcome) {
    public enum Outcome {
        REGISTERED, ALREADY_REGISTERED
    }

    public static UUID stableSettlementUuid(String ownerId) {
        return UUID.nameUUIDFromBytes(("b7_settlements:external_capital:" + ownerId).getBytes(StandardCharsets.UTF_8));
    }

    public static UUID stableTraderPoiUuid(String ownerId) {
        return UUID.nameUUIDFromBytes(("b7_settlements:external_trader:" + ownerId).getBytes(StandardCharsets.UTF_8));
    }
}

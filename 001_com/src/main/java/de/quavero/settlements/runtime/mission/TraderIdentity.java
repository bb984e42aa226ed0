package de.quavero.settlements.runtime.mission;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

/** The identity of a settlement's trader villager: a settlement tag and an entity UUID derived from the settlement. */
public final class TraderIdentity {
    public static final String TRADER_TAG = "b7_settlements.trader";
    private static final String SETTLEMENT_TAG_PREFIX = "b7_settlements.settlement.";

    private TraderIdentity() {}

    public static String settlementTag(UUID settlementUuid) {
        return SETTLEMENT_TAG_PREFIX + settlementUuid;
    }

    /** The settlement named by exactly one settlement tag; none when the tag is absent, repeated or malformed. */
    public static Optional<UUID> settlementUuid(Collection<String> tags) {
        UUID found = null;
        for (String tag : tags) {
            if (!tag.startsWith(SETTLEMENT_TAG_PREFIX)) continue;
            if (found != null) return Optional.empty();
            try {
                found = UUID.fromString(tag.substring(SETTLEMENT_TAG_PREFIX.length()));
            } catch (IllegalArgumentException malformed) {
                return Optional.empty();
            }
        }
        return Optional.ofNullable(found);
    }

    public static UUID entityUuid(UUID settlementUuid) {
        return UUID.nameUUIDFromBytes(("b7_settlements:trader:" + settlementUuid).getBytes(StandardCharsets.UTF_8));
    }

    /** A managed trader whose UUID is the one derived from its settlement tag. */
    public static boolean isExpected(UUID entityUuid, Collection<String> tags) {
        return tags.contains(TRADER_TAG)
                && settlementUuid(tags).map(TraderIdentity::entityUuid).filter(entityUuid::equals).isPresent();
    }
}

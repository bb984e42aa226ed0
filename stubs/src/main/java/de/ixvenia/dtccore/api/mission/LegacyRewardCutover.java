// Stand-in for b7_core (de.ixvenia.dtccore.api.mission.LegacyRewardCutover): what a player still holds from the legacy reward stores (money, items) when the mission reward book takes over.
package de.ixvenia.dtccore.api.mission;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class LegacyRewardCutover {
    private LegacyRewardCutover() {}

    public enum Channel { MONEY, ITEMS }

    /** Where the observed store came from; only a verified store may hand its value on. */
    public enum Origin { GUARDED_NEW, DECODED_VALID, QUARANTINED, UNVERIFIED }

    /** UNOBSERVED before the store was read, EMPTY when nothing is held, BLOCKED when the store cannot be trusted. */
    public enum State { UNOBSERVED, EMPTY, HELD_UNATTRIBUTED, BLOCKED }

    public record ItemClaim(String itemId, int quantity) {
        public ItemClaim {
            Objects.requireNonNull(itemId);
            if (quantity <= 0) throw new IllegalArgumentException("legacy item claim must be positive");
        }
    }

    public record Descriptor(UUID player, Channel channel, State state, Origin origin, long revision, String observedDigest) {
        public Descriptor {
            Objects.requireNonNull(player);
            Objects.requireNonNull(channel);
            Objects.requireNonNull(state);
        }
    }

    public record View(Descriptor money, Descriptor items) {
        public View {
            if (money.channel() != Channel.MONEY || items.channel() != Channel.ITEMS || !money.player().equals(items.player())) {
                throw new IllegalArgumentException("legacy view channels do not match");
            }
        }
    }

    public static View unobserved(UUID player) {
        return new View(new Descriptor(player, Channel.MONEY, State.UNOBSERVED, null, 0L, ""),
                new Descriptor(player, Channel.ITEMS, State.UNOBSERVED, null, 0L, ""));
    }

    public static Descriptor observeMoney(Descriptor previous, Origin origin, long revision, int amount) {
        if (amount < 0) throw new IllegalArgumentException("negative legacy money");
        return observe(previous, Channel.MONEY, origin, revision, amount > 0, "money|" + amount);
    }

    public static Descriptor observeItems(Descriptor previous, Origin origin, long revision, List<ItemClaim> items) {
        StringBuilder text = new StringBuilder("items");
        items.forEach(item -> text.append('|').append(item.itemId()).append('=').append(item.quantity()));
        return observe(previous, Channel.ITEMS, origin, revision, !items.isEmpty(), text.toString());
    }

    private static Descriptor observe(Descriptor previous, Channel channel, Origin origin, long revision, boolean held, String value) {
        if (previous.channel() != channel || previous.state() != State.UNOBSERVED) {
            throw new IllegalStateException("legacy " + channel + " store was already observed");
        }
        Objects.requireNonNull(origin);
        State state = origin == Origin.QUARANTINED || origin == Origin.UNVERIFIED ? State.BLOCKED
                : held ? State.HELD_UNATTRIBUTED : State.EMPTY;
        return new Descriptor(previous.player(), channel, state, origin, revision, sha256(previous.player() + "|" + value));
    }

    private static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}

package de.quavero.settlements.runtime.economy;

import de.ixvenia.dtccore.api.mission.LegacyRewardCutover;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Journal of deliveries of legacy pending rewards (money or items) of one channel. A delivery
 * begins as an APPLYING receipt bound to the digest of the pending state it will change; it either
 * completes (the receipt leaves the journal) or is held. A held receipt means the outcome is not
 * known, so the player's pending value stays locked: nothing else may begin or remove it.
 */
public final class LegacyPendingDeliveries {
    private final LegacyRewardCutover.Channel channel;
    private final List<Receipt> entries = new ArrayList<>();

    public LegacyPendingDeliveries(LegacyRewardCutover.Channel channel, List<Receipt> entries) {
        this.channel = Objects.requireNonNull(channel);
        for (Receipt receipt : entries == null ? List.<Receipt>of() : entries) {
            if (receipt == null || receipt.channel() != channel || tracked(receipt.player())) {
                throw new IllegalArgumentException("invalid or duplicate pending delivery receipt");
            }
            this.entries.add(receipt);
        }
    }

    /** True while a receipt of the player is in the journal. */
    public boolean tracked(UUID player) {
        return entries.stream().anyMatch(receipt -> receipt.player().equals(player));
    }

    /** Null when the descriptor holds nothing of this channel or the player's value is already in the journal. */
    public Attempt begin(UUID player, LegacyRewardCutover.Descriptor descriptor, String currentDigest,
            String itemId, int index, int requested) {
        if (player == null || descriptor == null || descriptor.channel() != channel
                || descriptor.state() != LegacyRewardCutover.State.HELD_UNATTRIBUTED
                || !player.equals(descriptor.player()) || requested <= 0 || tracked(player)) {
            return null;
        }
        Receipt receipt = new Receipt(UUID.randomUUID(), channel, player, itemId, index, requested,
                currentDigest, State.APPLYING);
        entries.add(receipt);
        return new Attempt(receipt);
    }

    /** True while the attempt's receipt is the journal's applying receipt. */
    public boolean owns(Attempt attempt) {
        return attempt != null && entries.contains(attempt.receipt()) && attempt.receipt().state() == State.APPLYING;
    }

    public boolean complete(Attempt attempt, String currentDigest, String nextDigest, int delivered, int remaining) {
        if (!owns(attempt) || !attempt.receipt().currentDigest().equals(currentDigest) || nextDigest == null
                || delivered < 0 || remaining < 0 || (long) delivered + remaining != attempt.receipt().requested()) {
            return false;
        }
        return entries.remove(attempt.receipt());
    }

    public boolean hold(Attempt attempt) {
        if (!owns(attempt)) return false;
        entries.set(entries.indexOf(attempt.receipt()), attempt.receipt().withState(State.HELD));
        return true;
    }

    public List<Receipt> entries() {
        return List.copyOf(entries);
    }

    public static String moneyDigest(UUID player, int amount) {
        return digest("money|" + player + "|" + amount);
    }

    public static String itemsDigest(UUID player, List<LegacyRewardCutover.ItemClaim> items) {
        StringBuilder text = new StringBuilder("items|").append(player);
        for (LegacyRewardCutover.ItemClaim item : items) {
            text.append('|').append(item.itemId().length()).append(':').append(item.itemId()).append('=').append(item.quantity());
        }
        return digest(text.toString());
    }

    private static String digest(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    public enum State { APPLYING, HELD }

    public record Receipt(UUID attemptId, LegacyRewardCutover.Channel channel, UUID player, String itemId, int index,
            int requested, String currentDigest, State state) {
        public Receipt {
            Objects.requireNonNull(attemptId);
            Objects.requireNonNull(channel);
            Objects.requireNonNull(player);
            Objects.requireNonNull(currentDigest);
            Objects.requireNonNull(state);
            if (requested <= 0 || index < 0) throw new IllegalArgumentException("invalid pending delivery receipt");
        }

        Receipt withState(State next) {
            return new Receipt(attemptId, channel, player, itemId, index, requested, currentDigest, next);
        }
    }

    public record Attempt(Receipt receipt) {}
}

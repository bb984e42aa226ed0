// Stand-in for b7_core (de.ixvenia.dtccore.api.mission.MissionPhysicalProgress): how much of a selected reward has been put into the player's inventory, per channel.
package de.ixvenia.dtccore.api.mission;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public record MissionPhysicalProgress(Map<Channel, Integer> requested, Map<Channel, Integer> deliveredCounts, Optional<Attempt> inFlight) {
    public enum Channel { CURRENCY, SELECTED_ITEM, EXTRA_SELECTED_ITEM }

    public MissionPhysicalProgress {
        requested = Map.copyOf(requested);
        deliveredCounts = Map.copyOf(deliveredCounts);
        Objects.requireNonNull(inFlight);
    }

    static MissionPhysicalProgress start(int currency, int item, int extraItem) {
        Map<Channel, Integer> wanted = new EnumMap<>(Channel.class);
        wanted.put(Channel.CURRENCY, currency);
        wanted.put(Channel.SELECTED_ITEM, item);
        wanted.put(Channel.EXTRA_SELECTED_ITEM, extraItem);
        Map<Channel, Integer> none = new EnumMap<>(Channel.class);
        for (Channel channel : Channel.values()) none.put(channel, 0);
        return new MissionPhysicalProgress(wanted, none, Optional.empty());
    }

    public int delivered(Channel channel) {
        return deliveredCounts.getOrDefault(channel, 0);
    }

    public int remaining(Channel channel) {
        return requested.getOrDefault(channel, 0) - delivered(channel);
    }

    public boolean complete() {
        for (Channel channel : Channel.values()) if (remaining(channel) > 0) return false;
        return true;
    }

    MissionPhysicalProgress begin(Attempt attempt) {
        return new MissionPhysicalProgress(requested, deliveredCounts, Optional.of(attempt));
    }

    /** Records what the attempt inserted; what did not fit stays remaining. */
    MissionPhysicalProgress record(Completion completion) {
        Attempt attempt = inFlight.orElseThrow(() -> new IllegalStateException("no physical delivery in flight"));
        if (!attempt.equals(completion.attempt()) || completion.inserted() < 0 || completion.remainder() < 0
                || (long) completion.inserted() + completion.remainder() != attempt.requested()) {
            throw new IllegalStateException("physical completion does not match its attempt");
        }
        Map<Channel, Integer> next = new EnumMap<>(Channel.class);
        next.putAll(deliveredCounts);
        next.merge(attempt.channel(), completion.inserted(), Integer::sum);
        return new MissionPhysicalProgress(requested, next, Optional.empty());
    }

    public record Attempt(MissionRewardReceipt.Key key, MissionRewardLimits.Bytes payloadDigest, long startedRevision,
            Channel channel, int deliveredBefore, int requested) {}

    public record Completion(Attempt attempt, int inserted, int remainder) {}
}

// Stand-in for b7_core (de.ixvenia.dtccore.api.mission.PlayerMissionRewardBook): a player's reward book: at most two open receipts after the closed sequences, every change a new revision.
package de.ixvenia.dtccore.api.mission;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.UnaryOperator;

public final class PlayerMissionRewardBook {
    /** The stored form a mission snapshot carries. */
    public record Stored(UUID player, UUID epoch, long revision, long closedThrough, long lastAllocated,
            List<MissionRewardReceipt> slots) {
        public Stored {
            slots = List.copyOf(slots);
        }
    }

    private final Stored state;

    private PlayerMissionRewardBook(Stored state) {
        if (state.revision() < 0L || state.lastAllocated() < state.closedThrough()
                || state.lastAllocated() - state.closedThrough() != state.slots().size() || state.slots().size() > 2) {
            throw new IllegalArgumentException("invalid reward book frontier");
        }
        for (int i = 0; i < state.slots().size(); i++) {
            MissionRewardReceipt.Key key = state.slots().get(i).key();
            if (!key.player().equals(state.player()) || key.sequence() != state.closedThrough() + i + 1L) {
                throw new IllegalArgumentException("wrong receipt owner or sequence");
            }
        }
        this.state = state;
    }

    public static PlayerMissionRewardBook restore(Stored stored) {
        return new PlayerMissionRewardBook(Objects.requireNonNull(stored));
    }

    static PlayerMissionRewardBook empty(UUID player, UUID epoch) {
        return new PlayerMissionRewardBook(new Stored(player, epoch, 0L, 0L, 0L, List.of()));
    }

    public Stored stored() {
        return state;
    }

    public UUID player() {
        return state.player();
    }

    public long revision() {
        return state.revision();
    }

    public List<MissionRewardReceipt> slots() {
        return state.slots();
    }

    public MissionRewardReceipt receipt(MissionRewardReceipt.Key key) {
        for (MissionRewardReceipt slot : state.slots()) {
            if (slot.key().equals(key)) return slot;
        }
        throw new IllegalStateException("no open receipt " + key);
    }

    public PlayerMissionRewardBook accept(long expectedRevision, UUID mission, MissionRewardReceipt.Binding binding) {
        MissionRewardLimits.expectedRevision(state.revision(), expectedRevision);
        if (state.slots().size() == 2 || !state.slots().isEmpty() && state.slots().getFirst().payload().isEmpty()
                || state.slots().stream().anyMatch(slot -> slot.key().mission().equals(mission))) {
            throw new IllegalStateException("an earlier mission still holds the reward frontier");
        }
        long sequence = Math.incrementExact(state.lastAllocated());
        List<MissionRewardReceipt> next = new ArrayList<>(state.slots());
        next.add(MissionRewardReceipt.accepted(new MissionRewardReceipt.Key(state.player(), state.epoch(), sequence, mission), binding));
        return new PlayerMissionRewardBook(new Stored(state.player(), state.epoch(), MissionRewardLimits.nextRevision(state.revision()),
                state.closedThrough(), sequence, next));
    }

    /** Applies a change to one receipt; receipts that became terminal at the front close. */
    public PlayerMissionRewardBook change(long expectedRevision, MissionRewardReceipt.Key key,
            UnaryOperator<MissionRewardReceipt> change) {
        MissionRewardLimits.expectedRevision(state.revision(), expectedRevision);
        MissionRewardReceipt before = receipt(key);
        MissionRewardReceipt after = change.apply(before);
        if (after == before) return this;
        List<MissionRewardReceipt> next = new ArrayList<>(state.slots());
        next.set(next.indexOf(before), after);
        long closed = state.closedThrough();
        while (!next.isEmpty() && next.getFirst().terminal()) {
            closed = next.removeFirst().key().sequence();
        }
        return new PlayerMissionRewardBook(new Stored(state.player(), state.epoch(), MissionRewardLimits.nextRevision(state.revision()),
                closed, state.lastAllocated(), next));
    }
}

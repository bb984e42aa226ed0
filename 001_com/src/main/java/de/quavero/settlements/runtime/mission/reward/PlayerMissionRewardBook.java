/*
 * Keeps, per player and epoch, an immutable window of at most two open reward receipts whose
 * sequence numbers run on from closedThrough. Each mutator matches the caller's expected revision
 * through MissionRewardLimits. It then builds a new book with the next revision, and the
 * constructor re-checks every frontier rule. Most receipt transitions go through change(), which
 * finds the slot by sequence offset, applies the receipt's own step, and drops terminal receipts
 * from the front to advance closedThrough. accept() opens a second slot only behind a first slot
 * that already holds a selected payload.
 */
package de.quavero.settlements.runtime.mission.reward;

import de.ixvenia.dtccore.api.mission.MissionPhysicalProgress;
import de.ixvenia.dtccore.api.mission.MissionRewardLimits;
import de.ixvenia.dtccore.api.mission.MissionRewardReceipt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.UnaryOperator;

public final class PlayerMissionRewardBook {
    private final UUID player;
    private final UUID epoch;
    private final long revision;
    private final long closedThrough;
    private final long lastAllocated;
    private final List<MissionRewardReceipt> slots;

    private PlayerMissionRewardBook(UUID player, UUID epoch, long revision,
            long closedThrough, long lastAllocated, List<MissionRewardReceipt> slots) {
        this.player = Objects.requireNonNull(player);
        this.epoch = Objects.requireNonNull(epoch);
        // The open window is lastAllocated minus closedThrough and must be 0, 1 or 2; for example,
        // closedThrough 5 and lastAllocated 7 mean sequences 6 and 7 are open.
        if (revision < 0L || closedThrough < 0L || lastAllocated < closedThrough
                || lastAllocated - closedThrough > 2L) {
            throw new IllegalArgumentException("Invalid bounded sequence frontier");
        }
        // List.copyOf gives an unmodifiable list that outside callers cannot change, and it
        // rejects null receipts.
        this.slots = List.copyOf(slots);
        // Every open sequence needs exactly one slot, so the list size must equal the window
        // width.
        if (this.slots.size() != lastAllocated - closedThrough) {
            throw new IllegalArgumentException("Missing sequence or tombstone");
        }
        HashSet<UUID> missions = new HashSet<>();
        int payloads = 0;
        for (int i = 0; i < this.slots.size(); i++) {
            MissionRewardReceipt receipt = this.slots.get(i);
            MissionRewardReceipt.Key key = receipt.key();
            // Slot i must carry sequence closedThrough + i + 1, so with closedThrough 5 slot 0 is
            // 6 and slot 1 is 7. It must also match this book's player and epoch, and no mission
            // may appear twice.
            if (!player.equals(key.player()) || !epoch.equals(key.epoch())
                    || key.sequence() != closedThrough + i + 1L
                    || !missions.add(key.mission())) {
                throw new IllegalArgumentException("Wrong owner, sequence or duplicate open mission");
            }
            // Only slot 0 may carry a payload.
            if (receipt.payload().isPresent()) {
                payloads++;
                if (i != 0) {
                    throw new IllegalArgumentException("Following slot cannot already be selected");
                }
            }
        }
        // With two slots open, the first must already hold a payload; two payload-less receipts
        // are rejected.
        boolean acceptedReservation = this.slots.size() == 2
                && this.slots.getFirst().payload().isEmpty();
        if (acceptedReservation) {
            throw new IllegalArgumentException("Two active missions cannot share the receipt frontier");
        }
        // A terminal receipt may not stay at the front, because change() always removes such
        // receipts and closes their sequence.
        boolean terminalFrontier = !this.slots.isEmpty() && this.slots.getFirst().terminal();
        if (payloads > 1 || terminalFrontier) {
            throw new IllegalArgumentException("Noncanonical receipt frontier");
        }
        // A receipt in APPLYING still needs a later revision to finish, so revision Long.MAX_VALUE
        // is refused while one is open.
        if (revision == Long.MAX_VALUE && this.slots.stream().anyMatch(slot ->
                slot.physicalState() == MissionRewardReceipt.PhysicalState.APPLYING)) {
            throw new IllegalArgumentException("Applying receipt requires a remaining book revision");
        }
        this.revision = revision;
        this.closedThrough = closedThrough;
        this.lastAllocated = lastAllocated;
    }

    /**
     * Starts at revision 0 with nothing allocated, so the first accept() hands out sequence 1.
     */
    public static PlayerMissionRewardBook verifiedEmpty(UUID player, UUID epoch) {
        return new PlayerMissionRewardBook(player, epoch, 0L, 0L, 0L, List.of());
    }

    /**
     * Persisted state goes through the same constructor, so a restored book meets every rule a
     * fresh one does.
     */
    public static PlayerMissionRewardBook restoreVerified(UUID player, UUID epoch, long revision,
            long closedThrough, long lastAllocated, List<MissionRewardReceipt> slots) {
        return new PlayerMissionRewardBook(player, epoch, revision, closedThrough, lastAllocated, slots);
    }

    public UUID player() { return player; }

    public UUID epoch() { return epoch; }

    public long revision() { return revision; }

    public long closedThrough() { return closedThrough; }

    public long lastAllocated() { return lastAllocated; }

    public List<MissionRewardReceipt> slots() { return slots; }

    /**
     * Finds the open receipt for a key after checking owner, epoch and range. With closedThrough
     * 5, sequence 7 maps to index 1. The int cast cannot lose data, because the range checks keep
     * the offset at 0 or 1.
     */
    public MissionRewardReceipt receipt(MissionRewardReceipt.Key key) {
        Objects.requireNonNull(key);
        if (!player.equals(key.player()) || !epoch.equals(key.epoch())) {
            throw new IllegalStateException("Wrong receipt owner or epoch");
        }
        if (key.sequence() <= closedThrough) {
            throw new IllegalStateException("Closed sequence cannot be paid again");
        }
        if (key.sequence() > lastAllocated) {
            throw new IllegalStateException("Sequence was never accepted");
        }
        MissionRewardReceipt receipt = slots.get((int) (key.sequence() - closedThrough - 1L));
        // The whole key, mission included, must match the stored one, not just the sequence
        // number.
        if (!receipt.key().equals(key)) {
            throw new IllegalStateException("Mission was relabeled on an existing sequence");
        }
        return receipt;
    }

    /**
     * Appends a new accepted receipt at sequence lastAllocated + 1 and leaves closedThrough as it
     * is.
     */
    public PlayerMissionRewardBook accept(long expectedRevision, UUID mission,
            MissionRewardReceipt.Binding binding) {
        MissionRewardLimits.expectedRevision(revision, expectedRevision);
        Objects.requireNonNull(mission);
        Objects.requireNonNull(binding);
        if (slots.size() == 2) {
            throw new IllegalStateException("Receipt capacity exhausted");
        }
        // A second mission can only queue behind a first slot whose reward is already selected.
        if (!slots.isEmpty() && slots.getFirst().payload().isEmpty()) {
            throw new IllegalStateException(
                    "Earlier mission is still active; only a selected reward may retain the first slot");
        }
        if (slots.stream().anyMatch(slot -> slot.key().mission().equals(mission))) {
            throw new IllegalStateException("Mission already has an unresolved sequence");
        }
        // Math.incrementExact throws ArithmeticException instead of wrapping when lastAllocated is
        // Long.MAX_VALUE.
        long sequence = Math.incrementExact(lastAllocated);
        long nextRevision = MissionRewardLimits.nextRevision(revision);
        ArrayList<MissionRewardReceipt> next = new ArrayList<>(slots);
        next.add(MissionRewardReceipt.accepted(
                new MissionRewardReceipt.Key(player, epoch, sequence, mission), binding));
        return new PlayerMissionRewardBook(player, epoch, nextRevision, closedThrough, sequence, next);
    }

    public PlayerMissionRewardBook ready(long expectedRevision, MissionRewardReceipt.Key key,
            long receiptRevision, MissionRewardReceipt.Offer offer) {
        return change(expectedRevision, key, slot -> slot.ready(receiptRevision, offer));
    }

    /**
     * Selection is only allowed on the front sequence. receipt(key) runs first, so owner and range
     * errors are reported before the front-slot check.
     */
    public PlayerMissionRewardBook select(long expectedRevision, MissionRewardReceipt.Key key,
            long receiptRevision, int alternative, MissionRewardReceipt.FrozenStack primary,
            MissionRewardReceipt.FrozenStack optionalStack) {
        receipt(key);
        if (key.sequence() != closedThrough + 1L) {
            throw new IllegalStateException("Earlier reward must close before selection");
        }
        return change(expectedRevision, key,
                slot -> slot.select(receiptRevision, alternative, primary, optionalStack));
    }

    public PlayerMissionRewardBook abort(long expectedRevision, MissionRewardReceipt.Key key,
            long receiptRevision) {
        return change(expectedRevision, key, slot -> slot.abort(receiptRevision));
    }

    public PlayerMissionRewardBook reserveXp(long expectedRevision, MissionRewardReceipt.Key key,
            long receiptRevision, long xp) {
        return change(expectedRevision, key, slot -> slot.reserveXp(receiptRevision, xp));
    }

    public PlayerMissionRewardBook recordXp(long expectedRevision, MissionRewardReceipt.Key key,
            long receiptRevision, MissionRewardReceipt.XpCompletion completion) {
        return change(expectedRevision, key, slot -> slot.recordXp(receiptRevision, completion));
    }

    public PlayerMissionRewardBook pendingCapacity(long expectedRevision, MissionRewardReceipt.Key key,
            long receiptRevision) {
        return change(expectedRevision, key, slot -> slot.pendingCapacity(receiptRevision));
    }

    /**
     * Checks for two more revisions, this step and a later one, before entering the physical
     * phase; this pairs with the constructor's ban on APPLYING at Long.MAX_VALUE.
     */
    public PlayerMissionRewardBook beginPhysical(long expectedRevision, MissionRewardReceipt.Key key,
            long receiptRevision) {
        requireCompletionRevisionRoom();
        return change(expectedRevision, key, slot -> slot.beginPhysical(receiptRevision));
    }

    public PlayerMissionRewardBook beginPhysical(long expectedRevision, MissionRewardReceipt.Key key,
            long receiptRevision, MissionPhysicalProgress.Channel channel) {
        requireCompletionRevisionRoom();
        return change(expectedRevision, key, slot -> slot.beginPhysical(receiptRevision, channel));
    }

    public PlayerMissionRewardBook recordPhysical(long expectedRevision, MissionRewardReceipt.Key key,
            long receiptRevision, MissionPhysicalProgress.Completion completion) {
        return change(expectedRevision, key, slot -> slot.recordPhysical(receiptRevision, completion));
    }

    public PlayerMissionRewardBook delivered(long expectedRevision, MissionRewardReceipt.Key key,
            long receiptRevision, MissionRewardLimits.Bytes bytes) {
        return change(expectedRevision, key, slot -> slot.delivered(receiptRevision, key, bytes));
    }

    public PlayerMissionRewardBook lockUncertain(long expectedRevision, MissionRewardReceipt.Key key,
            long receiptRevision) {
        return change(expectedRevision, key, slot -> slot.lockUncertain(receiptRevision));
    }

    public PlayerMissionRewardBook project(long expectedRevision, MissionRewardReceipt.Key key,
            long receiptRevision, MissionRewardReceipt.ProjectionCompletion completion) {
        return change(expectedRevision, key, slot -> slot.project(receiptRevision, completion));
    }

    /**
     * Checks only the front slot. If it is APPLYING, it is locked as uncertain using the slot's
     * own current revision; otherwise the same book is returned with no revision bump.
     */
    public PlayerMissionRewardBook holdInterruptedPhysical(long expectedRevision) {
        MissionRewardLimits.expectedRevision(revision, expectedRevision);
        if (!slots.isEmpty() && slots.getFirst().physicalState()
                == MissionRewardReceipt.PhysicalState.APPLYING) {
            MissionRewardReceipt slot = slots.getFirst();
            return lockUncertain(expectedRevision, slot.key(), slot.revision());
        }
        return this;
    }

    private void requireCompletionRevisionRoom() {
        // Both results are discarded; the calls serve only as a check that nextRevision can
        // advance twice from the current revision.
        MissionRewardLimits.nextRevision(MissionRewardLimits.nextRevision(revision));
    }

    /**
     * Shared path for single-receipt transitions: revision check, lookup, transition, then rebuild
     * through the constructor.
     */
    private PlayerMissionRewardBook change(long expectedRevision, MissionRewardReceipt.Key key,
            UnaryOperator<MissionRewardReceipt> change) {
        MissionRewardLimits.expectedRevision(revision, expectedRevision);
        MissionRewardReceipt before = receipt(key);
        MissionRewardReceipt after = change.apply(before);
        // When the receipt's step returns the same instance, nothing changed, and the book keeps
        // its revision.
        if (after == before) {
            return this;
        }
        long nextRevision = MissionRewardLimits.nextRevision(revision);
        ArrayList<MissionRewardReceipt> next = new ArrayList<>(slots);
        next.set((int) (key.sequence() - closedThrough - 1L), after);
        // For example, closedThrough 5 with slots [6 terminal, 7] becomes closedThrough 6 with
        // slots [7]; lastAllocated stays the same.
        long nextClosed = closedThrough;
        // Terminal receipts at the front are dropped and close their sequence.
        while (!next.isEmpty() && next.getFirst().terminal()) {
            nextClosed = next.removeFirst().key().sequence();
        }
        return new PlayerMissionRewardBook(player, epoch, nextRevision,
                nextClosed, lastAllocated, next);
    }
}

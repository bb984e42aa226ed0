// Stand-in for b7_core (de.ixvenia.dtccore.api.mission.MissionRewardReceipt): one mission's reward receipt in a player's reward book, from acceptance to delivered and projected.
package de.ixvenia.dtccore.api.mission;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public record MissionRewardReceipt(Key key, Binding binding, Stage stage, long revision, Optional<Offer> offer,
        Optional<Payload> payload, Optional<XpCompletion> xpCompletion, Optional<MissionPhysicalProgress> physicalProgress,
        PhysicalState physicalState, Map<Projection, ProjectionCompletion> projections) {
    public enum Stage { ACCEPTED, READY, SELECTED, ABORTED, LOCKED_UNCERTAIN }

    public enum PhysicalState { NONE, APPLYING, PARTIAL, DELIVERED, LOCKED_UNCERTAIN }

    public enum Projection { TIER_PROGRESS, LOOT_SEAL, MISSION_HISTORY }

    public enum Eligibility { ELIGIBLE, INELIGIBLE }

    public record Key(UUID player, UUID epoch, long sequence, UUID mission) {}

    /** What the mission's reward is bound to: its source and a digest of the source's terms. */
    public record Binding(String source, UUID mission, MissionRewardLimits.Bytes digest) {}

    public record XpTerms(String profileId, long profileRevision, long xp, int bonus) {}

    public record TierIntent(Eligibility eligibility, int tier, int threshold, long beforeRevision) {}

    /** The frozen terms; {@code money} is what is paid (the base money unless raised), one or two item choices. */
    public record Offer(List<String> choices, int baseMoney, String profileId, long profileRevision, XpTerms xp,
            TierIntent tierIntent, int money, int choiceCount) {
        public Offer {
            choices = List.copyOf(choices);
            if (choiceCount < 1 || choiceCount > 2 || money < 0) throw new IllegalArgumentException("invalid reward offer");
        }

        public Offer(List<String> choices, int baseMoney, String profileId, long profileRevision, XpTerms xp, TierIntent tierIntent) {
            this(choices, baseMoney, profileId, profileRevision, xp, tierIntent, baseMoney, 1);
        }
    }

    public record FrozenStack(String itemId, MissionRewardLimits.Bytes components) {}

    public record Payload(int choice, int extraChoice, FrozenStack item, FrozenStack currency, FrozenStack extraItem,
            MissionRewardLimits.Bytes digest) {}

    public record XpCompletion(MissionRewardLimits.Bytes payloadDigest, long xp) {}

    public record ProjectionCompletion(Key key, MissionRewardLimits.Bytes payloadDigest, Projection projection, long revision) {}

    public MissionRewardReceipt {
        Objects.requireNonNull(key);
        Objects.requireNonNull(binding);
        Objects.requireNonNull(stage);
        projections = Map.copyOf(projections);
    }

    public static MissionRewardReceipt accepted(Key key, Binding binding) {
        return new MissionRewardReceipt(key, binding, Stage.ACCEPTED, 0L, Optional.empty(), Optional.empty(),
                Optional.empty(), Optional.empty(), PhysicalState.NONE, Map.of());
    }

    /** Closed: aborted, or delivered and projected everywhere. */
    public boolean terminal() {
        return stage == Stage.ABORTED
                || physicalState == PhysicalState.DELIVERED && projections.size() == Projection.values().length;
    }

    public MissionRewardReceipt ready(long receiptRevision, Offer next) {
        check(receiptRevision, stage == Stage.ACCEPTED || stage == Stage.READY && offer.isEmpty());
        return with(Stage.READY, Optional.of(next), payload, xpCompletion, physicalProgress, physicalState, projections);
    }

    public MissionRewardReceipt select(long receiptRevision, int alternative, FrozenStack primary, FrozenStack optionalStack) {
        return select(receiptRevision, alternative, primary, optionalStack, -1, null);
    }

    public MissionRewardReceipt select(long receiptRevision, int choice, FrozenStack item, FrozenStack currency,
            int extraChoice, FrozenStack extraItem) {
        check(receiptRevision, stage == Stage.READY && offer.isPresent() && payload.isEmpty());
        Offer terms = offer.orElseThrow();
        if (choice < 0 || choice >= terms.choices().size() || (extraChoice == -1) != (extraItem == null)
                || item == null || currency == null) {
            throw new IllegalArgumentException("invalid reward selection");
        }
        Payload selected = new Payload(choice, extraChoice, item, currency, extraItem, digest(key + "|" + choice + "|"
                + extraChoice + "|" + item + "|" + currency + "|" + extraItem + "|" + terms.money()));
        MissionPhysicalProgress progress = MissionPhysicalProgress.start(terms.money(), 1, extraItem == null ? 0 : 1);
        return with(Stage.SELECTED, offer, Optional.of(selected), xpCompletion, Optional.of(progress),
                progress.complete() ? PhysicalState.DELIVERED : PhysicalState.NONE, projections);
    }

    public MissionRewardReceipt abort(long receiptRevision) {
        check(receiptRevision, payload.isEmpty());
        return with(Stage.ABORTED, offer, payload, xpCompletion, physicalProgress, physicalState, projections);
    }

    public MissionRewardReceipt reserveXp(long receiptRevision, long xp) {
        check(receiptRevision, stage == Stage.SELECTED && xpCompletion.isEmpty() && xp >= 0L);
        return this;
    }

    public MissionRewardReceipt recordXp(long receiptRevision, XpCompletion completion) {
        check(receiptRevision, stage == Stage.SELECTED && xpCompletion.isEmpty()
                && completion.payloadDigest().equals(payload.orElseThrow().digest()));
        return with(stage, offer, payload, Optional.of(completion), physicalProgress, physicalState, projections);
    }

    public MissionRewardReceipt pendingCapacity(long receiptRevision) {
        check(receiptRevision, physicalState == PhysicalState.APPLYING);
        return with(stage, offer, payload, xpCompletion, physicalProgress, PhysicalState.PARTIAL, projections);
    }

    public MissionRewardReceipt beginPhysical(long receiptRevision) {
        MissionPhysicalProgress progress = physicalProgress.orElseThrow();
        for (MissionPhysicalProgress.Channel channel : MissionPhysicalProgress.Channel.values()) {
            if (progress.remaining(channel) > 0) return beginPhysical(receiptRevision, channel);
        }
        throw new IllegalStateException("nothing left to deliver");
    }

    public MissionRewardReceipt beginPhysical(long receiptRevision, MissionPhysicalProgress.Channel channel) {
        check(receiptRevision, stage == Stage.SELECTED && xpCompletion.isPresent()
                && physicalState != PhysicalState.APPLYING && physicalState != PhysicalState.LOCKED_UNCERTAIN);
        MissionPhysicalProgress progress = physicalProgress.orElseThrow();
        int remaining = progress.remaining(channel);
        if (remaining <= 0) throw new IllegalStateException("channel already delivered");
        MissionPhysicalProgress.Attempt attempt = new MissionPhysicalProgress.Attempt(key, payload.orElseThrow().digest(),
                revision + 1L, channel, progress.delivered(channel), remaining);
        return with(stage, offer, payload, xpCompletion, Optional.of(progress.begin(attempt)), PhysicalState.APPLYING, projections);
    }

    public MissionRewardReceipt recordPhysical(long receiptRevision, MissionPhysicalProgress.Completion completion) {
        check(receiptRevision, physicalState == PhysicalState.APPLYING);
        MissionPhysicalProgress progress = physicalProgress.orElseThrow().record(completion);
        return with(stage, offer, payload, xpCompletion, Optional.of(progress),
                progress.complete() ? PhysicalState.DELIVERED : PhysicalState.PARTIAL, projections);
    }

    public MissionRewardReceipt delivered(long receiptRevision, Key expected, MissionRewardLimits.Bytes digest) {
        check(receiptRevision, key.equals(expected) && payload.isPresent() && payload.get().digest().equals(digest)
                && physicalProgress.orElseThrow().complete());
        return with(stage, offer, payload, xpCompletion, physicalProgress, PhysicalState.DELIVERED, projections);
    }

    public MissionRewardReceipt lockUncertain(long receiptRevision) {
        check(receiptRevision, !terminal());
        return with(Stage.LOCKED_UNCERTAIN, offer, payload, xpCompletion, physicalProgress,
                physicalState == PhysicalState.APPLYING ? PhysicalState.LOCKED_UNCERTAIN : physicalState, projections);
    }

    public MissionRewardReceipt project(long receiptRevision, ProjectionCompletion completion) {
        check(receiptRevision, physicalState == PhysicalState.DELIVERED && completion.key().equals(key)
                && completion.payloadDigest().equals(payload.orElseThrow().digest()));
        if (projections.containsKey(completion.projection())) return this;
        Map<Projection, ProjectionCompletion> next = new EnumMap<>(Projection.class);
        next.putAll(projections);
        next.put(completion.projection(), completion);
        return with(stage, offer, payload, xpCompletion, physicalProgress, physicalState, next);
    }

    private void check(long receiptRevision, boolean allowed) {
        MissionRewardLimits.expectedRevision(revision, receiptRevision);
        if (!allowed || stage == Stage.LOCKED_UNCERTAIN || stage == Stage.ABORTED) {
            throw new IllegalStateException("reward receipt " + key + " cannot change in stage " + stage + "/" + physicalState);
        }
    }

    private MissionRewardReceipt with(Stage nextStage, Optional<Offer> nextOffer, Optional<Payload> nextPayload,
            Optional<XpCompletion> nextXp, Optional<MissionPhysicalProgress> nextProgress, PhysicalState nextPhysical,
            Map<Projection, ProjectionCompletion> nextProjections) {
        return new MissionRewardReceipt(key, binding, nextStage, MissionRewardLimits.nextRevision(revision), nextOffer,
                nextPayload, nextXp, nextProgress, nextPhysical, nextProjections);
    }

    private static MissionRewardLimits.Bytes digest(String text) {
        try {
            return new MissionRewardLimits.Bytes(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}

/*
 * Drives one trader mission's reward through the character progression mission ledger: enrollment,
 * acceptance, a frozen offer, selection, XP completion, physical delivery per channel,
 * projections, abort and the uncertain lock. Each operation first reads the player's ledger
 * snapshot and restores the reward book into a State. It then finds the single receipt for the
 * mission and checks it against the live mission. It sends one command carrying the owner, book
 * and receipt revisions, and re-reads the returned snapshot to confirm the effect. Work runs only
 * on the server thread for a live, listed player, and most operations turn runtime failures into
 * false, null or an empty list.
 */
package de.quavero.settlements.runtime.mission;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.ConfirmedItemReceipt;
import de.ixvenia.dtccore.api.mission.LegacyRewardCutover;
import de.ixvenia.dtccore.api.mission.MissionPhysicalProgress;
import de.ixvenia.dtccore.api.mission.MissionPreEnrollment;
import de.ixvenia.dtccore.api.mission.MissionRewardLimits;
import de.ixvenia.dtccore.api.mission.MissionRewardReceipt;
import de.ixvenia.dtccore.api.mission.PlayerMissionRewardBook;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.api.MissionProgress;
import de.quavero.settlements.runtime.economy.InventoryDelivery;
import de.quavero.settlements.runtime.economy.MissionRewardService;
import de.quavero.settlements.runtime.economy.SurvivalInstinctContentPolicy;
import de.quavero.settlements.runtime.economy.TraderEconomySavedData;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.loot.LootNodeSavedData;
import de.quavero.settlements.runtime.persistence.GuardedTraderSavedData;
import de.quavero.settlements.runtime.progression.TraderProgressionSavedData;
import de.quavero.settlements.runtime.progression.TraderProgressionService;

import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Holds no ledger state of its own; every answer is recomputed from a fresh snapshot, so callers
 * may invoke methods in any order and rely on the ledger to reject stale revisions.
 */
final class MissionRewardOwnerAdapter {
    /**
     * Profile identifier stamped into every base offer together with profile revision 1.
     */
    private static final String REWARD_PROFILE = "b7_settlements:mission_rewards_v1";
    /**
     * Profile identifier for the XP terms of each offer, also stamped with revision 1.
     */
    private static final String XP_PROFILE = "b7_settlements:mission_character_xp_v1";
    /**
     * Used only to look up the character experience amount for a mission type and tier.
     */
    private final MissionRewardService rewards = new MissionRewardService();

    /**
     * Returns true only when the ledger newly records the mission as ACCEPTED with exactly the
     * binding built here. A second call for the same mission returns false because a receipt
     * already exists, so a retry does not count as success.
     */
    boolean accept(ServerPlayer player, TraderMissionSavedData.ActiveMission mission) {
        try {
            if (!managed(player) || !player.getUUID().equals(mission.playerUuid()) || !enroll(player)) {
                return false;
            }
            State before = state(player);
            if (before == null) {
                return false;
            }
            if (find(before, mission.missionUuid()) != null) {
                return false;
            }
            MissionRewardReceipt.Binding binding = MissionRewardSourceBinding.newMission(mission);
            // No receipt exists yet, so the receipt revision in the request is -1.
            CharacterProgressionApi.MissionResult result = CharacterProgressionApi.mission(player.getUUID(),
                    new CharacterProgressionApi.AcceptMission(
                            revisions(before, null), mission.missionUuid(), binding));
            // Only COMMITTED counts here; an UNCHANGED result, which confirmed() would otherwise
            // accept, is treated as failure.
            if (result.code() != CharacterProgressionApi.MissionResultCode.COMMITTED) {
                return false;
            }
            // confirmed() yields null for any other result code, and find() then yields null as
            // well.
            MissionRewardReceipt receipt = find(confirmed(result, player), mission.missionUuid());
            return receipt != null && receipt.stage() == MissionRewardReceipt.Stage.ACCEPTED
                    && receipt.binding().equals(binding);
        } catch (RuntimeException rejected) {
            return false;
        }
    }

    /**
     * Gives an empty list when the receipt is missing, fails matches(), is terminal or has no
     * offer yet, so callers cannot tell "not frozen" from "not allowed".
     */
    List<String> frozenChoices(ServerPlayer player, TraderMissionSavedData.ActiveMission mission) {
        try {
            MissionRewardReceipt receipt = find(state(player), mission.missionUuid());
            if (!matches(player, receipt, mission) || receipt.terminal()) {
                return List.of();
            }
            return receipt.offer().map(MissionRewardReceipt.Offer::choices).orElseGet(List::of);
        } catch (RuntimeException rejected) {
            return List.of();
        }
    }

    /**
     * Idempotent: if an offer is already stored, succeeds only when it equals the requested
     * choices and money and the receipt is still open. A new offer is created only while the
     * mission is in RETURN_TO_TRADER.
     */
    boolean freezeOffer(ServerPlayer player, TraderMissionSavedData.ActiveMission mission, List<String> choices) {
        try {
            State before = state(player);
            MissionRewardReceipt receipt = find(before, mission.missionUuid());
            if (!matches(player, receipt, mission)) {
                return false;
            }
            if (receipt.offer().isPresent()) {
                return receipt.offer().orElseThrow().choices().equals(choices)
                        && receipt.offer().orElseThrow().baseMoney() == mission.moneyReward()
                        && receipt.stage() != MissionRewardReceipt.Stage.LOCKED_UNCERTAIN
                        && !receipt.terminal();
            }
            if (mission.phase() != TraderMissionSavedData.Phase.RETURN_TO_TRADER) {
                return false;
            }
            // Throws IllegalArgumentException for an unknown or superseded choice or an unknown
            // mission type; the catch below turns that into false.
            MissionRewardReceipt.Offer offer = newBaseOffer(player, mission, choices);
            MissionRewardReceipt updated = find(confirmed(CharacterProgressionApi.mission(player.getUUID(),
                    new CharacterProgressionApi.ReadyMission(
                            revisions(before, receipt), receipt.key(), offer)), player), mission.missionUuid());
            // The stored offer is rebuilt through the same six-argument constructor used to create
            // it, so only the inputs supplied here are compared.
            return updated != null && updated.offer()
                    .filter(stored -> baseOffer(stored).equals(offer)).isPresent();
        } catch (RuntimeException rejected) {
            return false;
        }
    }

    /**
     * Builds the offer that freezeOffer and enroll submit. Every choice is validated first, then
     * the mission's XP quote and tier intent are computed from the player's current progression
     * view.
     */
    private MissionRewardReceipt.Offer newBaseOffer(ServerPlayer player,
            TraderMissionSavedData.ActiveMission mission, List<String> choices) {
        // prototype() is called only for its checks; the stacks it builds are discarded.
        for (String choice : choices) {
            prototype(choice);
        }
        TraderProgressionService.PlayerView progression = DtcSettlements.progression()
                .view(player, mission.settlementUuid());
        // The pending progression revision is recorded in the tier intent, pinning the intent to
        // the progression state seen now.
        TraderProgressionSavedData.PlayerProgress pending = TraderProgressionSavedData.get(
                player.serverLevel().getServer()).player(player.getUUID());
        // Example: highest unlocked tier 3, responsible trader tier 3, no active route, mission
        // tier 2 gives ELIGIBLE. A tier-4 mission, an OPEN_TRADE_ROUTE mission, or a highest tier
        // of 6 gives INELIGIBLE.
        boolean eligible = progression.progressionActive()
                && !mission.type().equals("OPEN_TRADE_ROUTE")
                && progression.highestUnlockedTier() < 6
                && mission.tier() <= progression.highestUnlockedTier()
                && progression.activeRoute() == null
                && progression.responsibleTraderTier() == progression.highestUnlockedTier();
        // MissionType.valueOf throws for a type string with no matching constant, so such missions
        // cannot get an offer.
        return new MissionRewardReceipt.Offer(choices, mission.moneyReward(), REWARD_PROFILE, 1L,
            new MissionRewardReceipt.XpTerms(XP_PROFILE, 1L,
                    MissionWorldXp.quote(rewards.characterExperienceReward(
                            MissionRewardService.MissionType.valueOf(mission.type()),
                            mission.tier()), player), 0),
            new MissionRewardReceipt.TierIntent(eligible ? MissionRewardReceipt.Eligibility.ELIGIBLE
                    : MissionRewardReceipt.Eligibility.INELIGIBLE,
                    mission.tier(), progression.threshold(), pending.revision()));
    }

    /**
     * Null when the receipt is missing, mismatched, terminal or locked, or when no offer has been
     * frozen.
     */
    MissionRewardReceipt.Offer frozenOffer(ServerPlayer player, TraderMissionSavedData.ActiveMission mission) {
        try {
            MissionRewardReceipt receipt = find(state(player), mission.missionUuid());
            return matches(player, receipt, mission) && !receipt.terminal()
                    && receipt.stage() != MissionRewardReceipt.Stage.LOCKED_UNCERTAIN
                    ? receipt.offer().orElse(null) : null;
        } catch (RuntimeException rejected) {
            return null;
        }
    }

    /**
     * Copies only the six base fields, dropping anything else the stored offer carries.
     */
    private static MissionRewardReceipt.Offer baseOffer(MissionRewardReceipt.Offer offer) {
        return new MissionRewardReceipt.Offer(offer.choices(), offer.baseMoney(), offer.profileId(),
                offer.profileRevision(), offer.xp(), offer.tierIntent());
    }

    /**
     * Checks a selection against an offer. Example with three choices: choiceCount 1 accepts (1,
     * -1) but rejects (1, 2); any other choiceCount accepts (0, 2) but rejects (0, 0), (0, 3) and
     * (0, -1). A null offer is always rejected.
     */
    static boolean validChoices(MissionRewardReceipt.Offer offer, int choice, int extra) {
        return offer != null && choice >= 0 && choice < offer.choices().size()
                && (offer.choiceCount() == 1
                ? extra == -1
                : extra >= 0 && extra < offer.choices().size() && extra != choice);
    }

    /**
     * Single-item overload; -1 is the "no extra choice" sentinel that validChoices demands when
     * choiceCount is 1.
     */
    boolean canClaim(ServerPlayer player, TraderMissionSavedData.ActiveMission mission, int choice) {
        return canClaim(player, mission, choice, -1);
    }

    /**
     * Read-only mirror of claim's preconditions. Once a payload exists, only the same choice and
     * extra pass, and no claim is offered while a physical insert is in flight or uncertain.
     */
    boolean canClaim(ServerPlayer player, TraderMissionSavedData.ActiveMission mission, int choice, int extra) {
        try {
            MissionRewardReceipt receipt = find(state(player), mission.missionUuid());
            return matches(player, receipt, mission) && !receipt.terminal()
                    && receipt.offer().isPresent()
                    && receipt.offer().orElseThrow().choices().equals(mission.itemChoices())
                    && receipt.offer().orElseThrow().baseMoney() == mission.moneyReward()
                    && validChoices(receipt.offer().orElseThrow(), choice, extra)
                    && (receipt.payload().isEmpty() || (receipt.payload().orElseThrow().choice() == choice
                    && receipt.payload().orElseThrow().extraChoice() == extra))
                    && receipt.physicalState() != MissionRewardReceipt.PhysicalState.APPLYING
                    && receipt.physicalState() != MissionRewardReceipt.PhysicalState.LOCKED_UNCERTAIN;
        } catch (RuntimeException rejected) {
            return false;
        }
    }

    /**
     * Abandoning is only possible before any item has been selected, since a payload binds frozen
     * reward stacks.
     */
    boolean canAbandon(ServerPlayer player, TraderMissionSavedData.ActiveMission mission) {
        try {
            MissionRewardReceipt receipt = find(state(player), mission.missionUuid());
            return matches(player, receipt, mission) && !receipt.terminal() && receipt.payload().isEmpty();
        } catch (RuntimeException rejected) {
            return false;
        }
    }

    boolean claim(ServerPlayer player, TraderMissionSavedData.ActiveMission mission, int choice) {
        return claim(player, mission, choice, -1);
    }

    /**
     * Runs up to three ledger steps in order: select the payload, complete XP, deliver items. Each
     * step is skipped when already recorded, so a repeated call resumes where an earlier one
     * stopped. Each confirmed snapshot replaces before, so the next command carries current
     * revisions.
     */
    boolean claim(ServerPlayer player, TraderMissionSavedData.ActiveMission mission,
            int choice, int extra) {
        try {
            State before = state(player);
            MissionRewardReceipt receipt = find(before, mission.missionUuid());
            if (!matches(player, receipt, mission) || receipt.offer().isEmpty()
                    || !receipt.offer().orElseThrow().choices().equals(mission.itemChoices())
                    || receipt.offer().orElseThrow().baseMoney() != mission.moneyReward()
                    || !validChoices(receipt.offer().orElseThrow(), choice, extra)) {
                return false;
            }
            // Stacks are frozen only on the first selection; later calls reuse the stored payload.
            if (receipt.payload().isEmpty()) {
                String id = mission.itemChoices().get(choice);
                MissionRewardReceipt.FrozenStack item = MissionRewardAlias.freezeOffered(
                        player, id, prototype(id));
                MissionRewardReceipt.FrozenStack extraItem = extra == -1
                        ? null : MissionRewardAlias.freezeOffered(player,
                                mission.itemChoices().get(extra), prototype(mission.itemChoices().get(extra)));
                // Currency always comes from a single dollars prototype; the amount is not set
                // here.
                MissionRewardReceipt.FrozenStack money = MissionRewardStackCodec.freeze(player,
                        prototype("b7_core:dollars"));
                // If the result is neither COMMITTED nor UNCHANGED, before becomes null and find
                // returns null below.
                before = confirmed(CharacterProgressionApi.mission(player.getUUID(),
                        new CharacterProgressionApi.SelectMission(
                                revisions(before, receipt), receipt.key(), choice,
                                item, money, extra, extraItem)), player);
                receipt = find(before, mission.missionUuid());
                if (receipt == null) {
                    return false;
                }
            }
            // Catches a selection that the ledger recorded differently, for example an earlier
            // claim with another choice.
            if (receipt.stage() != MissionRewardReceipt.Stage.SELECTED
                    || receipt.payload().orElseThrow().choice() != choice
                    || receipt.payload().orElseThrow().extraChoice() != extra) {
                return false;
            }
            // The XP completion is tied to the payload digest, so it cannot be recorded for a
            // different selection.
            if (receipt.xpCompletion().isEmpty()) {
                before = confirmed(CharacterProgressionApi.mission(player.getUUID(),
                        new CharacterProgressionApi.CompleteMissionXp(
                                revisions(before, receipt), receipt.key(),
                                receipt.payload().orElseThrow().digest())), player);
                receipt = find(before, mission.missionUuid());
                if (receipt == null || receipt.xpCompletion().isEmpty()) {
                    return false;
                }
            }
            return deliverSelected(player, mission);
        } catch (RuntimeException rejected) {
            return false;
        }
    }

    /**
     * Only continues delivery for a receipt already SELECTED with XP completed. It never selects
     * or completes XP itself, so a claim interrupted before those steps must go through claim
     * again.
     */
    boolean resume(ServerPlayer player, TraderMissionSavedData.ActiveMission mission) {
        if (!managed(player) || mission == null) {
            return false;
        }
        try {
            MissionRewardReceipt receipt = find(state(player), mission.missionUuid());
            return matches(player, receipt, mission)
                    && receipt.stage() == MissionRewardReceipt.Stage.SELECTED
                    && receipt.xpCompletion().isPresent()
                    && deliverSelected(player, mission);
        } catch (RuntimeException rejected) {
            return false;
        }
    }

    /**
     * Delivers each channel in enum order with a two-phase protocol: begin (ledger marks APPLYING
     * with an in-flight attempt), re-verify, insert into the inventory, then record what was
     * inserted. State is re-read on every iteration, and true is returned only once the ledger
     * reports DELIVERED.
     */
    private boolean deliverSelected(ServerPlayer player, TraderMissionSavedData.ActiveMission mission) {
        // Inventory availability is checked once, before any channel begins.
        if (!InventoryDelivery.available(player.getInventory())) {
            return false;
        }
        for (MissionPhysicalProgress.Channel channel : MissionPhysicalProgress.Channel.values()) {
            State before = state(player);
            MissionRewardReceipt receipt = find(before, mission.missionUuid());
            if (!matches(player, receipt, mission)
                    || receipt.stage() != MissionRewardReceipt.Stage.SELECTED
                    || receipt.xpCompletion().isEmpty()) {
                return false;
            }
            // An attempt left in APPLYING or LOCKED_UNCERTAIN by an earlier run stops delivery
            // here; nothing retries it automatically.
            if (receipt.physicalState() == MissionRewardReceipt.PhysicalState.APPLYING
                    || receipt.physicalState() == MissionRewardReceipt.PhysicalState.LOCKED_UNCERTAIN) {
                return false;
            }
            // Throws when physical progress is absent; the caller's catch turns that into false.
            MissionPhysicalProgress progress = receipt.physicalProgress().orElseThrow();
            int amount = progress.remaining(channel);
            if (amount == 0) {
                continue;
            }
            MissionRewardReceipt.Payload payload = receipt.payload().orElseThrow();
            MissionRewardReceipt.FrozenStack frozen = switch (channel) {
                case CURRENCY -> payload.currency();
                case SELECTED_ITEM -> payload.item();
                case EXTRA_SELECTED_ITEM -> payload.extraItem();
            };
            ItemStack requested = MissionRewardStackCodec.thaw(player, frozen);
            // Checked before BeginMissionPhysical so that no APPLYING attempt is opened for an
            // item that can no longer be given.
            if (SurvivalInstinctContentPolicy.isSuperseded(frozen.itemId())) {
                return false;
            }
            CharacterProgressionApi.MissionResult started = CharacterProgressionApi.mission(player.getUUID(),
                    new CharacterProgressionApi.BeginMissionPhysical(revisions(before, receipt), receipt.key(),
                            payload.digest(), channel));
            // Only COMMITTED starts a fresh attempt; UNCHANGED means no new attempt was created
            // for this call.
            if (started.code() != CharacterProgressionApi.MissionResultCode.COMMITTED) {
                return false;
            }
            State begun = confirmed(started, player);
            MissionRewardReceipt applying = find(begun, mission.missionUuid());
            if (applying == null
                    || applying.physicalState() != MissionRewardReceipt.PhysicalState.APPLYING) {
                return false;
            }
            MissionPhysicalProgress.Attempt attempt = applying.physicalProgress()
                    .orElseThrow().inFlight().orElseThrow();
            // Delivered and remaining counts come from the progress read before the begin command,
            // and the attempt must reproduce them exactly.
            int delivered = progress.delivered(channel);
            if (!permitsPhysicalInsert(started.code(), receipt.key(), payload.digest(),
                    applying.revision(), channel, delivered, progress.remaining(channel), attempt)) {
                return false;
            }
            // From here the ledger holds an APPLYING attempt, so any runtime failure leaves it
            // unknown whether items reached the inventory, and the receipt is locked as uncertain.
            try {
                State now = state(player);
                MissionRewardReceipt active = find(now, mission.missionUuid());
                if (active == null
                        || active.physicalState() != MissionRewardReceipt.PhysicalState.APPLYING) {
                    return false;
                }
                MissionPhysicalProgress.Attempt current = active.physicalProgress()
                        .orElseThrow().inFlight().orElse(null);
                // The player-list lookup is made only on the server thread; otherwise reconciled
                // is null and the boundary check fails.
                ServerPlayer reconciled = player.level().getServer() == null
                        || !player.level().getServer().isSameThread()
                        ? null : player.level().getServer().getPlayerList().getPlayer(player.getUUID());
                // Refuses to insert if anything moved since the begin: a different or removed
                // player instance, changed owner, book or receipt revisions, or a different
                // in-flight attempt.
                if (!sameDeliveryBoundary(player, reconciled, player.isRemoved(),
                        revisions(begun, applying), revisions(now, active), attempt, current)) {
                    return false;
                }
                // Inserts attempt.requested() items; a partial fit yields a remainder that is
                // recorded rather than dropped from accounting.
                InventoryDelivery.Result insertion = InventoryDelivery.insert(player.getInventory(),
                        requested, attempt.requested());
                MissionPhysicalProgress.Completion physical = new MissionPhysicalProgress.Completion(
                        attempt, insertion.inserted(), insertion.remainder());
                CharacterProgressionApi.MissionResult completed = CharacterProgressionApi.mission(player.getUUID(),
                        new CharacterProgressionApi.RecordMissionPhysical(
                                revisions(now, active), active.key(), physical));
                // An unconfirmed record returns false without locking; the next pass stops at the
                // APPLYING check.
                if (confirmed(completed, player) == null) {
                    return false;
                }
                // The receipt observer is told only about items this call actually inserted under
                // a committed record.
                if (completed.code() == CharacterProgressionApi.MissionResultCode.COMMITTED
                        && insertion.inserted() > 0) {
                    try {
                        ConfirmedItemReceipt.confirmedInventoryInsert(player, requested, insertion.inserted());
                    } catch (RuntimeException | LinkageError observerFailure) {
                        // Canonical Mission Rewards ownership has already committed.
                    }
                }
            } catch (RuntimeException uncertain) {
                lock(player, mission.missionUuid());
                return false;
            }
        }
        // True only when every channel is reported delivered; a remainder or skipped channel
        // leaves this false.
        MissionRewardReceipt current = find(state(player), mission.missionUuid());
        return current != null
                && current.physicalState() == MissionRewardReceipt.PhysicalState.DELIVERED;
    }

    /**
     * Pure check that the attempt the ledger opened is exactly the one expected. Example:
     * deliveredBefore 0, remaining 5, attempt requesting 5 started at the APPLYING revision gives
     * true; the same attempt requesting 4, or started at another revision, gives false.
     */
    static boolean permitsPhysicalInsert(CharacterProgressionApi.MissionResultCode code,
            MissionRewardReceipt.Key key, MissionRewardLimits.Bytes digest, long revision,
            MissionPhysicalProgress.Channel channel, int deliveredBefore, int remaining,
            MissionPhysicalProgress.Attempt attempt) {
        return code == CharacterProgressionApi.MissionResultCode.COMMITTED
                && attempt != null
                && remaining > 0
                && attempt.key().equals(key)
                && attempt.payloadDigest().equals(digest)
                && attempt.startedRevision() == revision
                && attempt.channel() == channel
                && attempt.deliveredBefore() == deliveredBefore
                && attempt.requested() == remaining;
    }

    /**
     * Players are compared by reference, so a respawned or replaced instance with the same UUID
     * fails. Revisions and attempts are compared with equals, and any null argument fails.
     */
    static boolean sameDeliveryBoundary(Object expectedPlayer, Object currentPlayer, boolean currentRemoved,
            CharacterProgressionApi.MissionRevisions begun, CharacterProgressionApi.MissionRevisions current,
            MissionPhysicalProgress.Attempt beginning, MissionPhysicalProgress.Attempt active) {
        return expectedPlayer != null && expectedPlayer == currentPlayer && !currentRemoved
                && begun != null && begun.equals(current) && beginning != null && beginning.equals(active);
    }

    /**
     * Allowed only before a payload exists; any confirmed outcome, including UNCHANGED, counts as
     * success.
     */
    boolean abort(ServerPlayer player, TraderMissionSavedData.ActiveMission mission) {
        try {
            State before = state(player);
            MissionRewardReceipt receipt = find(before, mission.missionUuid());
            if (!matches(player, receipt, mission) || receipt.payload().isPresent()) {
                return false;
            }
            return confirmed(CharacterProgressionApi.mission(player.getUUID(),
                    new CharacterProgressionApi.AbortMission(
                            revisions(before, receipt), receipt.key())), player) != null;
        } catch (RuntimeException rejected) {
            return false;
        }
    }

    /**
     * Records a projection only after physical delivery is DELIVERED. An already recorded
     * projection returns true without a command, and a new one is bound to the key, the payload
     * digest and the caller's revision.
     */
    boolean project(ServerPlayer player, TraderMissionSavedData.ActiveMission mission,
            MissionRewardReceipt.Projection projection, long revision) {
        try {
            State before = state(player);
            MissionRewardReceipt receipt = find(before, mission.missionUuid());
            if (!matches(player, receipt, mission) || receipt.payload().isEmpty()
                    || receipt.physicalState() != MissionRewardReceipt.PhysicalState.DELIVERED) {
                return false;
            }
            if (receipt.projections().containsKey(projection)) {
                return true;
            }
            return confirmed(CharacterProgressionApi.mission(player.getUUID(),
                    new CharacterProgressionApi.ProjectMission(
                            revisions(before, receipt), receipt.key(),
                            new MissionRewardReceipt.ProjectionCompletion(receipt.key(),
                                    receipt.payload().orElseThrow().digest(), projection, revision))),
                    player) != null;
        } catch (RuntimeException rejected) {
            return false;
        }
    }

    /**
     * Not wrapped in a try, so ledger or restore failures reach the caller. Null is returned when
     * the receipt fails matches() or has no offer.
     */
    MissionRewardReceipt.TierIntent tierIntent(ServerPlayer player,
            TraderMissionSavedData.ActiveMission mission) {
        MissionRewardReceipt receipt = find(state(player), mission.missionUuid());
        return matches(player, receipt, mission) && !receipt.offer().isEmpty()
                ? receipt.offer().orElseThrow().tierIntent() : null;
    }

    /**
     * Looks only at the receipt for the UUID, without matches(), so a receipt that is locked or no
     * longer matches the mission still reports its projections.
     */
    boolean projected(ServerPlayer player, UUID mission, MissionRewardReceipt.Projection projection) {
        MissionRewardReceipt receipt = find(state(player), mission);
        return receipt != null && receipt.projections().containsKey(projection);
    }

    /**
     * Skips missing, terminal or already locked receipts. The ledger's answer is ignored, so
     * callers cannot learn whether the lock took effect.
     */
    void lock(ServerPlayer player, UUID mission) {
        try {
            State before = state(player);
            MissionRewardReceipt receipt = find(before, mission);
            if (receipt == null || receipt.terminal()
                    || receipt.stage() == MissionRewardReceipt.Stage.LOCKED_UNCERTAIN) {
                return;
            }
            CharacterProgressionApi.mission(player.getUUID(),
                    new CharacterProgressionApi.LockMissionUncertain(
                            revisions(before, receipt), receipt.key()));
        } catch (RuntimeException uncertain) {
            // Locking is best effort; callers already fail closed.
        }
    }

    /**
     * Moves the player into the ledger. READY returns true at once, and only UNENROLLED proceeds.
     * Legacy mission, economy, progression and loot sources are observed, then sent as an
     * enrollment proof. With an unresolved mission, a pre-enrollment must also be confirmed. The
     * same server tick, level, connection and creative flag must hold at every verify, so the
     * whole enrollment has to finish within one tick.
     */
    boolean enroll(ServerPlayer player) {
        if (!managed(player)) {
            return false;
        }
        Level level0 = player.level();
        MinecraftServer server = level0.getServer();
        ServerGamePacketListenerImpl connection0 = player.connection;
        int tick0 = server.getTickCount();
        boolean creative0 = player.hasInfiniteMaterials();
        // The attempt is closed on every exit, including early returns and exceptions.
        try (MissionPreEnrollmentSource.Attempt attempt = MissionPreEnrollmentSource.open();) {
            BooleanSupplier ownership = () -> managed(player)
                    && player.level() == level0
                    && player.connection == connection0
                    && server.getTickCount() == tick0
                    && player.hasInfiniteMaterials() == creative0;
            // The snapshot is read before the first verify, so an ownership change during the read
            // rejects it.
            CharacterProgressionApi.MissionSnapshot snapshot =
                    CharacterProgressionApi.missionSnapshot(player.getUUID());
            if (!attempt.verify(ownership)) {
                return false;
            }
            if (snapshot.status() == CharacterProgressionApi.MissionReadStatus.READY) {
                return true;
            }
            if (snapshot.status() != CharacterProgressionApi.MissionReadStatus.UNENROLLED) {
                return false;
            }
            TraderMissionSavedData missions = TraderMissionSavedData.get(server);
            TraderEconomySavedData economy = TraderEconomySavedData.get(server);
            missions.requireUsable();
            economy.requireUsable();
            SettlementIndexSavedData index = SettlementIndexSavedData.get(server);
            TraderMissionSavedData.ActiveMission mission = missions.active(player.getUUID());
            MissionProgress progress = mission == null
                    ? null : index.missionProgress(mission.missionUuid()).orElse(null);
            if (mission != null && !mission.playerUuid().equals(player.getUUID())) {
                return false;
            }
            // When no unresolved mission is proven, progression, player progress and loot stay
            // null; every later use of them is guarded by provenAbsence.
            boolean provenAbsence = MissionRewardSourceBinding.noUnresolvedMission(mission, progress);
            TraderProgressionSavedData progression = provenAbsence
                    ? null : TraderProgressionSavedData.get(server);
            TraderProgressionSavedData.PlayerProgress playerProgress = provenAbsence
                    ? null : progression.player(player.getUUID());
            LootNodeSavedData loot = provenAbsence ? null : LootNodeSavedData.get(server);
            LootNodeSavedData.MissionLootContext lootContext = provenAbsence
                    ? null : loot.missionContext(mission.poiUuid()).orElse(null);
            // A mission already completed or already counted for progression, or one whose loot
            // context is refused, blocks enrollment.
            if (!provenAbsence && (!MissionPreEnrollmentSource.eligible(player.getUUID(), mission, progress,
                    missions.completedMissionIds(player.getUUID()).contains(mission.missionUuid()),
                    playerProgress.countedMissionIds().contains(mission.missionUuid()))
                    || !MissionPreEnrollmentSource.acceptsLoot(mission, progress, lootContext))) {
                return false;
            }
            // The hex digest of the acceptance snapshot becomes the proof bytes and is re-checked
            // by stillOwned.
            String digest = missions.acceptanceSnapshot().canonicalSha256();
            int pendingDollars = economy.pendingMoney(player.getUUID());
            var pendingItems = missions.pendingItems(player.getUUID());
            // Every legacy source observed above must still be unchanged when the enrollment is committed.
            BooleanSupplier stillOwned = () -> ownership.getAsBoolean()
                    && missions.active(player.getUUID()) == mission
                    && (mission == null || index.missionProgress(mission.missionUuid()).orElse(null)
                            == progress)
                    && (provenAbsence || progression.player(player.getUUID()).equals(playerProgress))
                    && (provenAbsence || loot.missionContext(mission.poiUuid()).orElse(null) == lootContext)
                    && economy.pendingMoney(player.getUUID()) == pendingDollars
                    && missions.pendingItems(player.getUUID()).equals(pendingItems)
                    && missions.acceptanceSnapshot().canonicalSha256().equals(digest);
            // Legacy money and item claims are described from the pending values captured above,
            // so stillOwned must see those same values at commit time.
            LegacyRewardCutover.View legacy = LegacyRewardCutover.unobserved(player.getUUID());
            LegacyRewardCutover.Descriptor money =
                    LegacyRewardCutover.observeMoney(legacy.money(), origin(economy), 1L, pendingDollars);
            LegacyRewardCutover.Descriptor items =
                    LegacyRewardCutover.observeItems(legacy.items(), origin(missions), 1L,
                            pendingItems.stream().map(item -> new LegacyRewardCutover.ItemClaim(
                                    item.itemId(), item.quantity())).toList());
            MissionRewardLimits.Bytes proof =
                    new MissionRewardLimits.Bytes(HexFormat.of().parseHex(digest));
            // Without an unresolved mission, the acceptance proof itself serves as the migration
            // digest.
            MissionRewardLimits.Bytes migrationDigest = provenAbsence ? proof
                    : MissionPreEnrollmentSource.observation(mission, progress, proof,
                            playerProgress.revision(), lootContext, money.observedDigest(), items.observedDigest());
            Optional<MissionPreEnrollment> preEnrollment = Optional.empty();
            if (!provenAbsence) {
                // An offer is pre-built only when the mission has item choices; newBaseOffer may
                // throw and end in the catch.
                Optional<MissionRewardReceipt.Offer> offer = mission.itemChoices().isEmpty()
                        ? Optional.empty() : Optional.of(newBaseOffer(player, mission, mission.itemChoices()));
                preEnrollment = Optional.of(new MissionPreEnrollment(mission.missionUuid(),
                        MissionRewardSourceBinding.preEnrollment(mission), migrationDigest,
                        offer, false));
            }
            CharacterProgressionApi.MissionEnrollmentProof enrollment =
                    new CharacterProgressionApi.MissionEnrollmentProof(origin(missions), proof, provenAbsence,
                            new LegacyRewardCutover.View(money, items), preEnrollment);
            if (!attempt.verify(stillOwned)) {
                return false;
            }
            // Book and receipt revisions are -1 because no book exists before enrollment.
            CharacterProgressionApi.MissionResult result = CharacterProgressionApi.mission(player.getUUID(),
                    new CharacterProgressionApi.EnrollMission(new CharacterProgressionApi.MissionRevisions(
                            snapshot.ownerRevision(), -1L, -1L), enrollment));
            if (result.code() != CharacterProgressionApi.MissionResultCode.COMMITTED
                    || !attempt.verify(stillOwned)) {
                return false;
            }
            // Proven absence needs no second step; success only requires a readable confirmed
            // snapshot.
            if (provenAbsence) {
                return confirmed(result, player) != null;
            }
            // With a migrating mission, the ledger must report RECOVERY_REQUIRED and echo back
            // this exact enrollment proof.
            CharacterProgressionApi.MissionSnapshot recovery = result.snapshot();
            if (recovery.status() != CharacterProgressionApi.MissionReadStatus.RECOVERY_REQUIRED
                    || recovery.enrollment().filter(enrollment::equals).isEmpty()) {
                return false;
            }
            PlayerMissionRewardBook proposed = PlayerMissionRewardBook.restore(
                    recovery.book().orElseThrow());
            // getFirst throws on an empty book, which ends in the catch and false.
            MissionRewardReceipt candidate = proposed.slots().getFirst();
            preEnrollment.orElseThrow().validate(proposed);
            // The recovery snapshot must still be current and the legacy sources unchanged before
            // confirming.
            if (!recovery.equals(CharacterProgressionApi.missionSnapshot(player.getUUID()))
                    || !attempt.verify(stillOwned)) {
                return false;
            }
            CharacterProgressionApi.MissionResult completed = CharacterProgressionApi.mission(player.getUUID(),
                    new CharacterProgressionApi.ConfirmPreEnrollment(new CharacterProgressionApi.MissionRevisions(
                            recovery.ownerRevision(), proposed.revision(), candidate.revision()),
                            candidate.key(), migrationDigest));
            // confirmed may be null; find then yields null and the final check fails.
            State confirmed = confirmed(completed, player);
            MissionRewardReceipt confirmed0 = find(confirmed, mission.missionUuid());
            // The confirm may already be committed, so losing ownership here locks the receipt
            // instead of silently returning.
            if (!attempt.verify(stillOwned)) {
                lock(player, mission.missionUuid());
                return false;
            }
            // The confirmed receipt must keep the candidate's key, binding and offer, and the
            // stored enrollment must report a complete pre-enrollment.
            return completed.code() == CharacterProgressionApi.MissionResultCode.COMMITTED
                    && confirmed0 != null
                    && confirmed0.key().equals(candidate.key())
                    && confirmed0.binding().equals(candidate.binding())
                    && confirmed0.offer().equals(candidate.offer())
                    && confirmed.snapshot().enrollment().orElseThrow()
                            .preEnrollment().filter(MissionPreEnrollment::complete).isPresent();
        } catch (RuntimeException rejected) {
            return false;
        }
    }

    /**
     * The switch has no default branch, so every persistence origin needs a counterpart here.
     */
    private static LegacyRewardCutover.Origin origin(GuardedTraderSavedData authority) {
        return switch (authority.persistenceOrigin()) {
            case GUARDED_NEW -> LegacyRewardCutover.Origin.GUARDED_NEW;
            case DECODED_VALID -> LegacyRewardCutover.Origin.DECODED_VALID;
            case QUARANTINED -> LegacyRewardCutover.Origin.QUARANTINED;
            case UNVERIFIED -> LegacyRewardCutover.Origin.UNVERIFIED;
        };
    }

    /**
     * Resolves a reward id to a one-item stack, throwing for superseded ids, unparsable ids, ids
     * missing from the item registry, and items that give an empty stack such as air.
     */
    private static ItemStack prototype(String id) {
        if (SurvivalInstinctContentPolicy.isSuperseded(id)) {
            throw new IllegalArgumentException("Unavailable reward item");
        }
        ResourceLocation key = ResourceLocation.tryParse(id);
        Item item = key == null ? null : BuiltInRegistries.ITEM.getOptional(key).orElse(null);
        if (item == null) {
            throw new IllegalArgumentException("Missing reward registry ID");
        }
        ItemStack stack = new ItemStack(item, 1);
        if (stack.isEmpty()) {
            throw new IllegalArgumentException("Empty reward item");
        }
        return stack;
    }

    /**
     * Managed state is checked before and after the read, so a player who left mid-read gets null.
     */
    CharacterProgressionApi.MissionSnapshot unenrolledSnapshot(ServerPlayer player) {
        try {
            if (!managed(player)) {
                return null;
            }
            CharacterProgressionApi.MissionSnapshot snapshot =
                    CharacterProgressionApi.missionSnapshot(player.getUUID());
            return managed(player)
                    && snapshot.status() == CharacterProgressionApi.MissionReadStatus.UNENROLLED
                    ? snapshot : null;
        } catch (RuntimeException rejected) {
            return null;
        }
    }

    /**
     * Requires a live, connected, alive, non-spectator player on the server thread, and the very
     * instance the player list holds, so a stale instance with the same UUID is rejected.
     */
    private static boolean managed(ServerPlayer player) {
        if (player == null || player.isRemoved() || player.hasDisconnected()
                || !player.isAlive() || player.isSpectator()) {
            return false;
        }
        MinecraftServer server = player.level().getServer();
        return server != null && server.isSameThread()
                && server.getPlayerList().getPlayer(player.getUUID()) == player;
    }

    /**
     * Binds the receipt to both the player and the mission. Locked receipts never match, so every
     * operation built on matches() refuses them.
     */
    private static boolean matches(ServerPlayer player, MissionRewardReceipt receipt,
            TraderMissionSavedData.ActiveMission mission) {
        return managed(player) && receipt != null
                && player.getUUID().equals(mission.playerUuid())
                && receipt.key().player().equals(player.getUUID())
                && receipt.key().mission().equals(mission.missionUuid())
                && receipt.stage() != MissionRewardReceipt.Stage.LOCKED_UNCERTAIN
                && MissionRewardSourceBinding.matches(receipt.binding(), mission);
    }

    /**
     * Returns null off-thread or for an unmanaged player, which every caller treats as "no
     * receipt".
     */
    private static State state(ServerPlayer player) {
        if (!managed(player)) {
            return null;
        }
        return state(CharacterProgressionApi.missionSnapshot(player.getUUID()), player);
    }

    /**
     * Only READY snapshots with a book yield a State, and the restored book must belong to this
     * player.
     */
    private static State state(CharacterProgressionApi.MissionSnapshot snapshot, ServerPlayer player) {
        if (!managed(player) || snapshot.status() != CharacterProgressionApi.MissionReadStatus.READY
                || snapshot.book().isEmpty()) {
            return null;
        }
        PlayerMissionRewardBook book = PlayerMissionRewardBook.restore(snapshot.book().orElseThrow());
        return book.player().equals(player.getUUID()) ? new State(snapshot, book) : null;
    }

    /**
     * UNCHANGED is accepted as well as COMMITTED, so a repeated command that changed nothing still
     * yields the current state.
     */
    private static State confirmed(CharacterProgressionApi.MissionResult result, ServerPlayer player) {
        return (result.code() == CharacterProgressionApi.MissionResultCode.COMMITTED
                || result.code() == CharacterProgressionApi.MissionResultCode.UNCHANGED)
                ? state(result.snapshot(), player) : null;
    }

    /**
     * Exactly one receipt must match; none or several duplicates both read as missing.
     */
    private static MissionRewardReceipt find(State state, UUID mission) {
        if (state == null) {
            return null;
        }
        List<MissionRewardReceipt> matches = state.book().slots().stream()
                .filter(receipt -> receipt.key().mission().equals(mission)).toList();
        return matches.size() == 1 ? matches.getFirst() : null;
    }

    /**
     * Packs owner, book and receipt revisions for optimistic checks, using -1 when there is no
     * receipt.
     */
    private static CharacterProgressionApi.MissionRevisions revisions(State state, MissionRewardReceipt receipt) {
        return new CharacterProgressionApi.MissionRevisions(state.snapshot().ownerRevision(),
                state.book().revision(), receipt == null ? -1L : receipt.revision());
    }

    /**
     * Pairs a snapshot with the book restored from it, so revisions and receipts always come from
     * the same read.
     */
    private record State(CharacterProgressionApi.MissionSnapshot snapshot,
                         PlayerMissionRewardBook book) {
    }
}

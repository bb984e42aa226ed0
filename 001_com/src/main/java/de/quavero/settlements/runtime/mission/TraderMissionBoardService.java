/*
 * Runs a trader's mission board on the server, from offers through acceptance, play and reward
 * claim. offers builds up to five deterministic offers per trader, epoch and tier from settlement
 * POIs, plus an optional wilderness dig site. accept stores one mission per player in
 * TraderMissionSavedData. After that, server ticks and right-clicks on blocks move it through
 * TRAVEL_TO_RALLY, OBJECTIVE_ACTIVE, OBJECTIVE_COMPLETE, RETURN_TO_TRADER and REWARD_AVAILABLE,
 * each time checked against the separate lifecycle progress kept in SettlementIndexSavedData.
 * claim then settles the lifecycle, pays through the reward owner adapter and projects tier
 * progress, loot seal and mission history. Abandon, failure and aborted starts share one entity
 * and loot cleanup routine.
 */
package de.quavero.settlements.runtime.mission;

import com.mojang.logging.LogUtils;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.mission.MissionRewardReceipt;
import de.quavero.settlements.common.model.SleeperType;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.FetchAssignment;
import de.quavero.settlements.runtime.api.MissionPhase;
import de.quavero.settlements.runtime.api.MissionProgress;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.SettlementRecord;
import de.quavero.settlements.runtime.api.WorldMissionMarker;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.api.WorldRallyAnchor;
import de.quavero.settlements.runtime.api.WorldSleeperAnchor;
import de.quavero.settlements.runtime.economy.LegacyPendingDeliveryService;
import de.quavero.settlements.runtime.economy.MissionRewardService;
import de.quavero.settlements.runtime.economy.SurvivalInstinctContentPolicy;
import de.quavero.settlements.runtime.economy.TraderCatalogEntry;
import de.quavero.settlements.runtime.economy.TraderMenuData;
import de.quavero.settlements.runtime.economy.TraderStockService;
import de.quavero.settlements.runtime.index.MacroPlanTraderChain;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.loot.LootNodeSavedData;
import de.quavero.settlements.runtime.progression.TraderProgressionSavedData;
import de.quavero.settlements.runtime.registry.RuntimeBlocks;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.function.ToLongFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * Each collaborator is created once per instance, so the wilderness offers map, the boundary
 * tracker, the sleeper hint tracker and the tick gate are all in-memory state owned by this one
 * instance. Persistent state is always reached through the saved-data get calls.
 */
public final class TraderMissionBoardService {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final MissionRewardService rewards = new MissionRewardService();
    private final MissionRewardOwnerAdapter rewardOwner = new MissionRewardOwnerAdapter();
    private final MissionLifecycleService lifecycle = new MissionLifecycleService();
    private final QuestSatchelMissionService satchels = new QuestSatchelMissionService();
    private final RallySignMissionService rallySigns = new RallySignMissionService();
    private final SleeperActivationService sleepers = new SleeperActivationService();
    private final MissionSleeperSpawner sleeperSpawner = new MissionSleeperSpawner();
    private final MissionBoundaryTracker boundaries = new MissionBoundaryTracker();
    private final MissionPropertyGuard propertyGuard = new MissionPropertyGuard();
    private final MissionSleeperHintTracker sleeperHints = new MissionSleeperHintTracker();
    private final MissionPropertyResetService propertyReset = new MissionPropertyResetService();
    private final NightGeneratorWorldEffects nightGeneratorEffects =
            new NightGeneratorWorldEffects();
    private final MissionTickGate missionTicks = new MissionTickGate();
    /**
     * Holds the most recent wilderness offer shown to each player, keyed by player UUID. A
     * wilderness mission can only be accepted when its view equals the stored entry exactly.
     * Entries are dropped when offers are rebuilt, on acceptance, when the site is no longer
     * unreserved, on runtime reset, and for players who are no longer online.
     */
    private final Map<UUID, WildernessOffer> wildernessOffers = new HashMap<>();

    /**
     * Returns no offers when the trader does not resolve for this tier, or when the settlement is
     * unknown or lies in another dimension. Otherwise it expands every indexed POI of the
     * settlement into candidates and removes those still cooling down or refused by
     * BuriedMissionService. It sorts them by a stable hash and fills at most five views, with the
     * wilderness offer first.
     */
    public List<TraderMenuData.MissionOfferView> offers(
            ServerPlayer player, UUID traderUuid, UUID settlementUuid,
            long epoch, int tier) {
        MacroPlanTraderChain.Trader trader =
                canonicalTrader(player, traderUuid, settlementUuid, tier);
        if (trader == null) return List.of();
        // The stale wilderness offer is dropped before anything else, including the early return
        // below. addWildernessOffer may store a fresh one, so only the site from the latest
        // listing can be accepted.
        wildernessOffers.remove(player.getUUID());
        SettlementIndexSavedData index = SettlementIndexSavedData.get(
                player.serverLevel().getServer());
        SettlementRecord record = index.settlement(settlementUuid).orElse(null);
        if (record == null || !record.dimension().equals(
                player.serverLevel().dimension().location().toString())) {
            return List.of();
        }
        List<PoiRecord> pois = record.poiUuids().stream()
                .map(poiUuid -> index.poi(poiUuid).orElse(null)).filter(Objects::nonNull).toList();
        List<Candidate> candidates = new ArrayList<>();
        for (PoiRecord poi : pois) {
            candidates.addAll(candidatesForPoi(poi, tier));
        }
        LootNodeSavedData lootData = LootNodeSavedData.get(player.serverLevel().getServer());
        long dayIndex = MissionPropertyResetService.worldDay(player.serverLevel());
        // The same day index and 5L window are checked again in accept, so an offer that drops
        // into cooldown between listing and acceptance is refused there.
        candidates.removeIf(candidate -> lootData.isMissionRepeatCoolingDown(
                candidate.poi().poiUuid(), candidate.type().name(), dayIndex, 5L));
        // A null mission UUID is passed because no mission exists yet while offers are listed.
        // accept repeats this check with the concrete mission UUID.
        candidates.removeIf(candidate -> !BuriedMissionService.mayStart(
                player.serverLevel().getServer(), candidate.poi().poiUuid(), null));
        // Ordering depends only on the world seed, trader, epoch and candidate identity, so
        // reopening the board in the same epoch yields the same order.
        List<Candidate> ordered = orderCandidates(player.serverLevel().getSeed(),
                traderUuid, epoch, candidates);
        List<TraderMenuData.MissionOfferView> result = new ArrayList<>(5);
        // The wilderness offer, if any, goes in before the regular selection and so takes one of
        // the five slots.
        addWildernessOffer(player, trader, epoch, index, result);
        // Completed mission ids are copied into a HashSet so the selector can do constant-time
        // membership checks.
        for (SelectedCandidate selected : selectFiveCandidates(ordered,
                traderUuid, epoch, new HashSet<>(
                        TraderMissionSavedData.get(player.serverLevel().getServer())
                                .completedMissionIds(player.getUUID())),
                index)) {
            // The selector can return five entries by itself, so this cap is what limits the list
            // when a wilderness offer already sits in slot one.
            if (result.size() == 5) break;
            Candidate candidate = selected.candidate();
            WorldPoint point = target(candidate.poi());
            // Horizontal distance is rounded to whole blocks. For example, a squared distance of
            // 1000 gives a square root of 31.62, which is shown as 32.
            int distance = (int) Math.round(Math.sqrt(
                    candidate.poi().missionBounds().horizontalDistanceSquared(
                            player.blockPosition())));
            result.add(new TraderMenuData.MissionOfferView(selected.missionUuid(),
                    candidate.poi().poiUuid(), candidate.type().name(), tier,
                    distance, candidate.poi().buildingId(),
                    rewards.moneyReward(candidate.type(), tier), point.dimension(),
                    point.x(), point.y(), point.z(),
                    activationRadius(candidate.poi())));
        }
        // Returned as an unmodifiable copy, so callers cannot change the working list.
        return List.copyOf(result);
    }

    /**
     * Returns null rather than a view when there is no mission, when it has ended, or when its
     * trader no longer resolves. The displayed money comes from the frozen reward offer when one
     * exists and otherwise from the stored base reward. The choice count defaults to 1.
     */
    public TraderMenuData.ActiveMissionView activeView(ServerPlayer player) {
        TraderMissionSavedData.ActiveMission mission =
                TraderMissionSavedData.get(player.serverLevel().getServer())
                        .active(player.getUUID());
        if (mission == null || mission.phase().terminal()
                || canonicalTrader(player, mission.traderUuid(),
                        mission.settlementUuid(), mission.tier()) == null) {
            return null;
        }
        var offer = rewardOwner.frozenOffer(player, mission);
        return new TraderMenuData.ActiveMissionView(mission.missionUuid(),
                mission.type(), mission.tier(), mission.phase().name(),
                mission.poiName(), offer == null ? mission.moneyReward()
                        : offer.money(), mission.itemChoices(),
                mission.moneyReward(), offer == null ? 1 : offer.choiceCount());
    }

    /**
     * Validation runs before any state changes, in this order: trader, existing active mission,
     * already completed, repeat cooldown, buried-mission gate, wilderness offer match, and POI
     * fitness for the mission type. After that, each mutation that fails undoes the steps taken
     * before it, so a refused acceptance leaves no lifecycle, saved mission or rally sign behind.
     */
    public ActionResult accept(ServerPlayer player, UUID traderUuid,
            UUID settlementUuid, TraderMenuData.MissionOfferView view) {
        MacroPlanTraderChain.Trader trader =
                view == null ? null : canonicalTrader(player, traderUuid, settlementUuid,
                        view.tier());
        if (trader == null) return ActionResult.UNAVAILABLE;
        TraderMissionSavedData missions =
                TraderMissionSavedData.get(player.serverLevel().getServer());
        TraderMissionSavedData.ActiveMission mission = missions.active(player.getUUID());
        // An ended mission still stored for the player does not block a new one. Only a
        // non-terminal phase gives ACTIVE_MISSION.
        if (mission != null && !mission.phase().terminal()) return ActionResult.ACTIVE_MISSION;
        if (missions.completedMissionIds(player.getUUID()).contains(view.missionUuid())) {
            return ActionResult.UNAVAILABLE;
        }
        LootNodeSavedData lootData = LootNodeSavedData.get(player.serverLevel().getServer());
        long dayIndex = MissionPropertyResetService.worldDay(player.serverLevel());
        if (lootData.isMissionRepeatCoolingDown(view.poiUuid(), view.type(), dayIndex, 5L)) {
            return ActionResult.UNAVAILABLE;
        }
        if (!BuriedMissionService.mayStart(player.serverLevel().getServer(),
                view.poiUuid(), view.missionUuid())) {
            return ActionResult.UNAVAILABLE;
        }
        SettlementIndexSavedData index =
                SettlementIndexSavedData.get(player.serverLevel().getServer());
        PoiRecord record = index.poi(view.poiUuid()).orElse(null);
        // Wilderness offers are recognised by their fixed POI name. Their POI is not in the index
        // yet, which is why record must still be null here and is taken from the stored offer
        // instead.
        boolean wilderness = "b7_settlements:wilderness_buried_site".equals(view.poiName());
        if (wilderness) {
            WildernessOffer offer = wildernessOffers.get(player.getUUID());
            // The offer must come from the same server instance, trader and settlement, must equal
            // the shown view in every field, and must be a BURIED_SUPPLIES mission. Otherwise a
            // forged or outdated view could bind a site that was never offered to this player.
            if (record != null || offer == null
                    || offer.server() != player.serverLevel().getServer()
                    || !offer.trader().equals(traderUuid)
                    || !offer.settlement().equals(settlementUuid)
                    || !offer.offer().equals(view)
                    || !"BURIED_SUPPLIES".equals(view.type())) {
                return ActionResult.UNAVAILABLE;
            }
            record = offer.site().poi();
            // If another mission reserved the site after the offer was made, the offer is
            // discarded so it cannot be retried.
            if (!WildernessBuriedSites.unreserved(
                    player.serverLevel(), offer.site())) {
                wildernessOffers.remove(player.getUUID());
                return ActionResult.UNAVAILABLE;
            }
        }
        // A generator mission needs a POI that supports restore_power and has exactly one
        // generator marker. A null record fails this check as well.
        if (view.type().equals("GENERATOR_AND_CLEAR")
                && !isGeneratorMissionPoi(record)) {
            return ActionResult.UNAVAILABLE;
        }
        if ("BURIED_SUPPLIES".equals(view.type())
                && BuriedSearchSite.from(record) == null) {
            return ActionResult.UNAVAILABLE;
        }
        // The trader's anchor position is copied into the mission. It becomes the return point
        // used in the RETURN_TO_TRADER phase.
        WorldPoint point = trader.anchor().position();
        // Every new mission starts in TRAVEL_TO_RALLY with no reward item choices yet. Target
        // coordinates and money come from the accepted view.
        TraderMissionSavedData.ActiveMission newMission = new TraderMissionSavedData.ActiveMission(
                player.getUUID(), view.missionUuid(), traderUuid, settlementUuid,
                view.poiUuid(), view.type(), view.tier(), TraderMissionSavedData.Phase.TRAVEL_TO_RALLY,
                view.poiName(), view.targetDimension(), view.targetX(), view.targetY(),
                view.targetZ(), view.activationRadius(), point.dimension(), point.x(),
                point.y(), point.z(), view.moneyReward(), List.of(), false, false, false, 1L);
        // Any previous, ended mission is passed along with the new one. If this gate refuses,
        // nothing has been written yet.
        if (!B7Auftrag.annehmen(rewardOwner, player, newMission, mission)) {
            return ActionResult.UNAVAILABLE;
        }
        // Each failure below calls B7Auftrag.annahmeZurueck first. Failures after the lifecycle
        // has started also abandon it, and once the mission is saved the failure also moves it to
        // ABANDONED and cleans up its entities.
        try {
            if (wilderness) {
                // The wilderness POI must be registered before lifecycle.offer so the lifecycle
                // can find it. If the mission does not end up active, the finally block retires it
                // again.
                index.registerPoi(record);
                wildernessOffers.remove(player.getUUID());
            }
            String capability = capability(view.type());
            if (lifecycle.offer(player.serverLevel(), view.poiUuid(), view.missionUuid(),
                    capability).isEmpty() || !lifecycle.start(player.serverLevel(),
                    view.missionUuid())) {
                B7Auftrag.annahmeZurueck(rewardOwner, player, newMission.missionUuid(), newMission);
                return ActionResult.UNAVAILABLE;
            }
            // Saving can still fail if another mission was stored for the player in the meantime.
            // The lifecycle is abandoned so that no STARTED progress is left without an owning
            // mission.
            if (!missions.accept(newMission)) {
                B7Auftrag.annahmeZurueck(rewardOwner, player, newMission.missionUuid(), newMission);
                lifecycle.abandon(player.serverLevel(), view.missionUuid());
                return ActionResult.ACTIVE_MISSION;
            }
            // Wilderness sites use their own rally placement, which can also succeed while the
            // site is still being prepared. Settlement POIs get the standard rally sign through
            // B7Auftrag.schildZeigen.
            if (wilderness
                    ? !showWildernessRally(player.serverLevel(), record, newMission)
                    : !B7Auftrag.schildZeigen(rallySigns, player.serverLevel(), view.poiUuid(), view.missionUuid(),
                    RuntimeBlocks.RALLY_SIGN.get().defaultBlockState())) {
                B7Auftrag.annahmeZurueck(rewardOwner, player, newMission.missionUuid(), newMission);
                lifecycle.abandon(player.serverLevel(), view.missionUuid());
                missions.transition(player.getUUID(), view.missionUuid(),
                        TraderMissionSavedData.Phase.TRAVEL_TO_RALLY,
                        TraderMissionSavedData.Phase.ABANDONED);
                cleanupMissionEntities(player, newMission);
                return ActionResult.UNAVAILABLE;
            }
            B7Auftrag.melde(player, Component.translatable("message.b7_settlements.mission_selected"), true);
            DtcSettlements.radar().send(player, false);
            return ActionResult.ACCEPTED;
        } catch (RuntimeException ex) {
            B7Auftrag.annahmeZurueck(rewardOwner, player, newMission.missionUuid(), newMission);
            if (wilderness && missions.active(player.getUUID()) == newMission) {
                abortMissionStart(player, missions, newMission);
            }
            return ActionResult.UNAVAILABLE;
        } finally {
            // Runs on every path, success included. A wilderness POI whose mission is not active
            // anymore, or never became active, is retired from the index so it does not stay
            // registered.
            if (wilderness && !missions.hasNonTerminalActiveMission(newMission.missionUuid())) {
                retireWilderness(player.serverLevel(), missions, view.poiUuid());
            }
        }
    }

    /**
     * An extra choice of -1 means that no second reward item is requested.
     */
    public ActionResult claim(ServerPlayer player, UUID traderUuid,
            TraderMenuData.ActiveMissionView view, int rewardChoice) {
        return claim(player, traderUuid, view, rewardChoice, -1);
    }

    /**
     * The player's menu view has to match the stored mission and its frozen offer exactly before
     * any lifecycle or reward state is touched. settleClaim then does the state changes in a fixed
     * order.
     */
    public ActionResult claim(ServerPlayer player, UUID traderUuid,
            TraderMenuData.ActiveMissionView view, int rewardChoice,
            int extraRewardChoice) {
        TraderMissionSavedData missions =
                TraderMissionSavedData.get(player.serverLevel().getServer());
        TraderMissionSavedData.ActiveMission mission = missions.active(player.getUUID());
        // rewardChoice has to index the stored item choices. With three choices, only 0, 1 and 2
        // pass. The view must also describe the same mission opening, and the mission must be
        // handed in to the trader that issued it.
        if (!sameRewardOpening(mission, view)
                || mission.phase() != TraderMissionSavedData.Phase.REWARD_AVAILABLE
                || canonicalTrader(player, traderUuid, mission.settlementUuid(),
                        mission.tier()) == null
                || !mission.traderUuid().equals(traderUuid)
                || rewardChoice < 0
                || rewardChoice >= mission.itemChoices().size()) {
            return ActionResult.UNAVAILABLE;
        }
        var offer = rewardOwner.frozenOffer(player, mission);
        // The frozen offer must agree with both the stored base money and the money and choice
        // list the player saw. A menu opened before the offer changed therefore cannot claim.
        if (offer == null || offer.baseMoney() != mission.moneyReward()
                || offer.money() != view.moneyReward()
                || offer.choiceCount() != view.rewardChoiceCount()
                || !offer.choices().equals(view.itemChoices())
                || !MissionRewardOwnerAdapter.validChoices(
                        offer, rewardChoice, extraRewardChoice)) {
            return ActionResult.UNAVAILABLE;
        }
        // The extra choice is checked for being superseded only when one is given, since -1 is not
        // a valid list index.
        if (SurvivalInstinctContentPolicy.isSuperseded(
                        mission.itemChoices().get(rewardChoice))
                || (extraRewardChoice != -1
                        && SurvivalInstinctContentPolicy.isSuperseded(
                                mission.itemChoices().get(extraRewardChoice)))) {
            return ActionResult.UNAVAILABLE;
        }
        if (!objectivesComplete(mission)
                || !rewardOwner.canClaim(
                        player, mission, rewardChoice, extraRewardChoice)) {
            return ActionResult.UNAVAILABLE;
        }
        // The suppliers delay each step until settleClaim decides that it should run. A false
        // result from any stage returns UNAVAILABLE without sending a radar update.
        if (!settleClaim(mission,
                () -> lifecycle.progress(player.serverLevel(), mission.missionUuid()).orElse(null),
                () -> lifecycle.claimCompletion(player.serverLevel(), mission.missionUuid()),
                () -> cleanupMissionEntities(player, mission),
                () -> rewardOwner.claim(player, mission, rewardChoice, extraRewardChoice),
                () -> projectCompletedReward(player, missions, mission))) return ActionResult.UNAVAILABLE;
        DtcSettlements.radar().send(player, false);
        return ActionResult.REWARDED;
    }

    /**
     * Reads lifecycle progress, which must belong to this mission and be RETURN_REQUIRED or
     * COMPLETED. RETURN_REQUIRED is first moved on through completionClaim, and progress is read
     * again and must now be COMPLETED. Cleanup then runs before the reward. Because of
     * short-circuiting, the projection runs only after a successful reward claim, and cleanup has
     * already run even if the reward claim fails.
     */
    static boolean settleClaim(TraderMissionSavedData.ActiveMission mission,
            Supplier<MissionProgress> progressSource, BooleanSupplier completionClaim,
            Runnable cleanup, BooleanSupplier rewardClaim,
            BooleanSupplier rewardProjection) {
        MissionProgress progress = progressSource.get();
        if (!sameLifecycle(mission, progress)
                || progress.phase() != MissionPhase.RETURN_REQUIRED
                        && progress.phase() != MissionPhase.COMPLETED) {
            return false;
        }
        if (progress.phase() == MissionPhase.RETURN_REQUIRED && !completionClaim.getAsBoolean()) {
            return false;
        }
        // Read again because completionClaim changes the lifecycle. The first snapshot would still
        // show RETURN_REQUIRED.
        progress = progressSource.get();
        if (!sameLifecycle(mission, progress)
                || progress.phase() != MissionPhase.COMPLETED) {
            return false;
        }
        cleanup.run();
        return rewardClaim.getAsBoolean() && rewardProjection.getAsBoolean();
    }

    /**
     * True only when the tags name exactly one mission UUID and it equals missionUuid. Entities
     * tagged for other missions, or with no parsable UUID, are left alone by cleanup.
     */
    static boolean ownsMissionSleeper(UUID missionUuid, Set<String> tags) {
        return MissionSleeperSpawner.exactMissionUuid(tags)
                .filter(missionUuid::equals)
                .isPresent();
    }

    /**
     * Progress belongs to the mission when the quest UUID and POI match and its capability equals
     * the one mapped from the mission type. For example, a CLEAR_AND_FETCH mission needs
     * capability fetch_clear.
     */
    static boolean sameLifecycle(TraderMissionSavedData.ActiveMission mission, MissionProgress progress) {
        return mission != null && progress != null
                && progress.questUuid().equals(mission.missionUuid())
                && progress.poiUuid().equals(mission.poiUuid())
                && progress.capability().equals(capability(mission.type()));
    }

    /**
     * Compares the phase by its enum name, because the view carries it as a string. Base money and
     * item choices are compared too, so a view from before the choices were frozen does not match.
     */
    static boolean sameRewardOpening(
            TraderMissionSavedData.ActiveMission mission,
            TraderMenuData.ActiveMissionView view) {
        return mission != null && view != null
                && mission.missionUuid().equals(view.missionUuid())
                && mission.phase().name().equals(view.phase())
                && mission.type().equals(view.type())
                && mission.tier() == view.tier()
                && mission.moneyReward() == view.baseMoneyReward()
                && mission.itemChoices().equals(view.itemChoices());
    }

    /**
     * Carries out three receipt projections in order: TIER_PROGRESS, LOOT_SEAL and then
     * MISSION_HISTORY. Steps already projected are skipped, so a later call from deliverPending
     * resumes where an earlier one stopped. Any exception counts as not rewarded. The result is
     * finally passed through B7Auftrag.wildnisFertig.
     */
    private boolean projectCompletedReward(
            ServerPlayer player,
            TraderMissionSavedData missions,
            TraderMissionSavedData.ActiveMission mission) {
        // Runs before any projection step, whether or not the projection later succeeds.
        B7Auftrag.wildnisSiegel(player, mission);
        boolean rewarded = false;
        try {
            // Steps already projected are skipped; any failing step leaves the reward unfinished.
            projection: {
                MissionRewardReceipt.TierIntent intent =
                        rewardOwner.tierIntent(player, mission);
                if (intent == null) break projection;
                if (!rewardOwner.projected(player, mission.missionUuid(),
                        MissionRewardReceipt.Projection.TIER_PROGRESS)) {
                    TraderProgressionSavedData progressData =
                            TraderProgressionSavedData.get(player.serverLevel().getServer());
                    var playerProgress = progressData.player(player.getUUID());
                    // Progression is recorded only for an ELIGIBLE intent whose mission is not
                    // counted yet. Other intents go straight to stamping the TIER_PROGRESS
                    // projection without recording anything.
                    if (intent.eligibility() == MissionRewardReceipt.Eligibility.ELIGIBLE
                            && !playerProgress.countedMissionIds()
                                    .contains(mission.missionUuid())) {
                        var progressView = DtcSettlements.progression()
                                .view(player, mission.settlementUuid());
                        // The live progression state must still match what the intent captured:
                        // the same revision and threshold, progression active, no active route,
                        // the mission tier within the highest unlocked tier, and the responsible
                        // trader at that highest tier. Any difference stops projection so progress
                        // is not counted against a changed state.
                        if (playerProgress.revision() != intent.beforeRevision()
                                || !progressView.progressionActive()
                                || progressView.threshold() != intent.threshold()
                                || progressView.activeRoute() != null
                                || mission.tier() > progressView.highestUnlockedTier()
                                || progressView.responsibleTraderTier()
                                        != progressView.highestUnlockedTier()) {
                            break projection;
                        }
                        DtcSettlements.progression().recordSuccessfulNormalMission(player,
                                mission.missionUuid(),
                                MissionRewardService.MissionType.valueOf(mission.type()),
                                mission.tier());
                        // Confirms the record really landed. If the mission id is still not
                        // counted, the step is left unprojected.
                        if (!progressData.player(player.getUUID()).countedMissionIds()
                                .contains(mission.missionUuid())) {
                            break projection;
                        }
                    }
                    // The projection is stamped with the revision read after recording, not the
                    // intent's earlier revision.
                    if (!rewardOwner.project(player, mission,
                            MissionRewardReceipt.Projection.TIER_PROGRESS,
                            progressData.player(player.getUUID()).revision())) {
                        break projection;
                    }
                }
                if (!rewardOwner.projected(player, mission.missionUuid(),
                        MissionRewardReceipt.Projection.LOOT_SEAL)) {
                    LootNodeSavedData lootData = LootNodeSavedData.get(
                            player.serverLevel().getServer());
                    var lootContext = lootData.missionContext(mission.poiUuid()).orElse(null);
                    // The loot context of the POI must belong to this very mission, type and tier
                    // before it is sealed. A context of another mission is left untouched.
                    if (lootContext == null
                            || !lootContext.missionUuid().equals(mission.missionUuid())
                            || !lootContext.missionType().equals(mission.type())
                            || lootContext.tier() != mission.tier()
                            || !lootData.sealMissionContext(mission.poiUuid(), mission.missionUuid())) {
                        break projection;
                    }
                    var activeContext = lootData.missionContext(mission.poiUuid()).orElse(null);
                    // After sealing, the context must still exist and no longer be
                    // lifecycle-active, which confirms the seal took effect.
                    if (activeContext == null || activeContext.lifecycleActive()
                            || !rewardOwner.project(player, mission,
                                    MissionRewardReceipt.Projection.LOOT_SEAL,
                                    mission.revision())) {
                        break projection;
                    }
                }
                // The mission is marked rewarded before the history projection. If marking fails,
                // short-circuiting skips the projection and the result stays false.
                rewarded = missions.markRewarded(player.getUUID(), mission.missionUuid())
                        && rewardOwner.project(player, mission,
                                MissionRewardReceipt.Projection.MISSION_HISTORY,
                                mission.revision());
            }
        } catch (RuntimeException ex) {
            rewarded = false;
        }
        return B7Auftrag.wildnisFertig(rewarded, player, mission);
    }

    /**
     * Resolves the trader in the player's current dimension. When no trader chain exists, null is
     * returned, which callers treat as the trader being unavailable.
     */
    private static MacroPlanTraderChain.Trader canonicalTrader(
            ServerPlayer player, UUID traderUuid, UUID settlementUuid,
            int requestedTier) {
        String dimension = player.level().dimension().location().toString();
        return MacroPlanTraderChain.resolve(player.level().getServer())
                .map(chain -> canonicalTrader(chain, traderUuid, settlementUuid,
                        requestedTier, dimension))
                .orElse(null);
    }

    /**
     * A trader only counts when the chain has it for this tier, settlement and UUID and its anchor
     * lies in the given dimension. A null chain or dimension yields null.
     */
    static MacroPlanTraderChain.Trader canonicalTrader(
            MacroPlanTraderChain.Chain chain, UUID traderUuid,
            UUID settlementUuid, int requestedTier, String dimension) {
        if (chain == null || dimension == null) return null;
        return chain.trader(requestedTier, settlementUuid, traderUuid)
                .filter(trader -> dimension.equals(
                        trader.anchor().position().dimension()))
                .orElse(null);
    }

    /**
     * The attempt handle is closed by try-with-resources on every path. A reward owner that
     * refuses abandonment sends the request down the pre-enrollment path. Otherwise lifecycle
     * abandon, reward abort and the saved-data transition must each succeed in turn, and entities
     * are cleaned up only after all of them did.
     */
    public ActionResult abandon(ServerPlayer player, UUID missionUuid) {
        try (var attempt = MissionPreEnrollmentAbandon.open()) {
            if (!attempt.current()) return ActionResult.UNAVAILABLE;
            TraderMissionSavedData missions =
                    TraderMissionSavedData.get(player.serverLevel().getServer());
            TraderMissionSavedData.ActiveMission mission =
                    missions.active(player.getUUID());
            if (mission == null || missionUuid == null
                    || !mission.missionUuid().equals(missionUuid)
                    || mission.phase().terminal()) {
                return ActionResult.UNAVAILABLE;
            }
            if (!rewardOwner.canAbandon(player, mission)) {
                if (!abandonBeforeEnrollment(
                        player, missions, mission, attempt)) {
                    explainPreEnrollmentHold(player, mission);
                    return ActionResult.UNAVAILABLE;
                }
            } else if (!attempt.current()
                    || !sameLifecycle(mission, lifecycle.progress(
                            missionLevel(player, mission), mission.missionUuid()).orElse(null))
                    || !lifecycle.abandon(
                            missionLevel(player, mission), mission.missionUuid())
                    || !rewardOwner.abort(player, mission)
                    || !missions.transition(player.getUUID(), mission.missionUuid(),
                            mission.phase(), TraderMissionSavedData.Phase.ABANDONED)) {
                return ActionResult.UNAVAILABLE;
            }
            cleanupMissionEntities(player, mission);
            DtcSettlements.radar().send(player, false);
            return ActionResult.ABANDONED;
        }
    }

    /**
     * Captures the server, level, connection and tick counters and builds a check that everything
     * is still the same object and the same tick. attempt.complete receives a verification, a
     * preparation and a commit. The commit moves index progress to ABANDONED when it has not ended
     * yet, and then the saved mission. Any exception yields false.
     */
    private boolean abandonBeforeEnrollment(
            ServerPlayer player, TraderMissionSavedData missions,
            TraderMissionSavedData.ActiveMission mission,
            MissionPreEnrollmentAbandon.Attempt attempt) {
        try {
            ServerLevel level = player.serverLevel();
            MinecraftServer server = level.getServer();
            ServerGamePacketListenerImpl connection = player.connection;
            int serverTick = server.getTickCount();
            int playerTick = player.tickCount;
            ServerLevel missionLevel = missionLevel(player, mission);
            // missionLevel falls back to the player's own level when the target dimension is
            // missing. This comparison rejects that fallback.
            if (!missionLevel.dimension().location().toString()
                    .equals(mission.targetDimension())) return false;
            SettlementIndexSavedData index = SettlementIndexSavedData.get(server);
            MissionProgress progress = index.missionProgress(mission.missionUuid()).orElse(null);
            missions.requireUsable();
            if (!MissionPreEnrollmentAbandon.eligible(
                    player.getUUID(), mission, progress)) return false;
            // Every condition compares against the values captured above, including tickCount and
            // the server tick. The check therefore only holds within the same tick, for the same
            // online, living non-spectator player, the same saved-data instances and the same
            // progress object.
            BooleanSupplier current = () -> attempt.current()
                    && server.isSameThread() && player.serverLevel() == level
                    && player.connection == connection && connection != null
                    && connection.player == player && !player.hasDisconnected()
                    && !player.isRemoved() && player.isAlive() && !player.isSpectator()
                    && player.tickCount == playerTick && server.getTickCount() == serverTick
                    && server.getPlayerList().getPlayer(player.getUUID()) == player
                    && server.getLevel(missionLevel.dimension()) == missionLevel
                    && TraderMissionSavedData.get(server) == missions
                    && missions.active(player.getUUID()) == mission
                    && SettlementIndexSavedData.get(server) == index
                    && index.missionProgress(mission.missionUuid()).orElse(null) == progress;
            if (!current.getAsBoolean()) return false;
            var snapshot = rewardOwner.unenrolledSnapshot(player);
            // The snapshot is taken between two checks, and the verification passed to complete
            // requires an equal snapshot between two further checks. A change in the player's
            // reward state during the attempt cancels it.
            if (snapshot == null || !current.getAsBoolean()) return false;
            return attempt.complete(
                    () -> current.getAsBoolean()
                            && snapshot.equals(rewardOwner.unenrolledSnapshot(player))
                            && current.getAsBoolean(),
                    () -> lifecycle.preparePreEnrollmentAbandon(missionLevel, progress), () -> {
                        missions.requireUsable();
                        if (!current.getAsBoolean()) return false;
                        if (!progress.phase().terminal()
                                && !index.transitionMission(mission.missionUuid(),
                                        progress.phase(), MissionPhase.ABANDONED)) return false;
                        return missions.transition(player.getUUID(), mission.missionUuid(),
                                mission.phase(), TraderMissionSavedData.Phase.ABANDONED);
                    });
        } catch (RuntimeException ex) {
            return false;
        }
    }

    /**
     * Only sends a message for a non-terminal mission of contract version 3 owned by this player
     * whose reward owner reports an unenrolled snapshot. The message says whether the mission can
     * still be abandoned or whether the reward is being held.
     */
    private void explainPreEnrollmentHold(
            ServerPlayer player, TraderMissionSavedData.ActiveMission mission) {
        if (mission == null || mission.contractVersion() != 3
                || mission.phase().terminal()
                || !mission.playerUuid().equals(player.getUUID())
                || rewardOwner.unenrolledSnapshot(player) == null) return;
        boolean canAbandon = MissionPreEnrollmentAbandon.incomplete(mission);
        B7Auftrag.melde(player, Component.translatable(canAbandon
                ? "message.b7_settlements.mission_pre_enrollment_abandon"
                : "message.b7_settlements.mission_pre_enrollment_reward_held"), false);
    }

    /**
     * A read-only boundary view. Unlike the update in advance, it cannot trigger abandonment. It
     * returns none unless the mission is OBJECTIVE_ACTIVE, its trader resolves and its POI is
     * indexed.
     */
    public MissionBoundaryTracker.Status boundaryStatus(
            ServerPlayer player, TraderMissionSavedData.ActiveMission mission) {
        if (mission == null || mission.phase() != TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE
                || canonicalTrader(player, mission.traderUuid(), mission.settlementUuid(),
                mission.tier()) == null) return MissionBoundaryTracker.Status.none();
        PoiRecord record = SettlementIndexSavedData.get(player.serverLevel().getServer())
                .poi(mission.poiUuid()).orElse(null);
        if (record == null) return MissionBoundaryTracker.Status.none();
        return boundaries.view(mission.missionUuid(), record.dimension(),
                record.propertyBounds(), player.serverLevel().dimension().location().toString(),
                player.blockPosition());
    }

    /**
     * Hints are only shown while the objective is active. The tracker decides the timing from the
     * tick.
     */
    public boolean sleeperHintVisible(TraderMissionSavedData.ActiveMission mission, int tick) {
        return mission != null && mission.phase() == TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE
                && sleeperHints.visible(mission.missionUuid(), tick);
    }

    /**
     * Records a kill against the mission UUID carried in each tag that starts with the mission
     * prefix. The generic sleeper tag is skipped, and tags whose suffix is not a valid UUID are
     * ignored instead of aborting the loop.
     */
    public void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity().level() instanceof ServerLevel level)) return;
        for (String tag : event.getEntity().getTags()) {
            if (!tag.startsWith("dtc_mission_")
                    || tag.equals("dtc_mission_sleeper")) continue;
            try {
                sleeperHints.recordKill(UUID.fromString(tag.substring("dtc_mission_".length())),
                        level.getServer().getTickCount());
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * Runs in this order: legacy recovery, reward enrollment, legacy pending deliveries, and then
     * resuming the reward projection of a REWARD_AVAILABLE mission whose lifecycle is COMPLETED.
     * Any runtime exception ends the call quietly, and a later call can pick up the unfinished
     * projection steps.
     */
    public void deliverPending(ServerPlayer player) {
        TraderMissionSavedData missions =
                TraderMissionSavedData.get(player.level().getServer());
        recoverLegacyMission(player, missions);
        try {
            if (!rewardOwner.enroll(player)) {
                explainPreEnrollmentHold(player, missions.active(player.getUUID()));
                return;
            }
            if (!LegacyPendingDeliveryService.deliver(player)) return;
            TraderMissionSavedData.ActiveMission mission = missions.active(player.getUUID());
            if (mission == null || mission.phase() != TraderMissionSavedData.Phase.REWARD_AVAILABLE
                    || !objectivesComplete(mission)) return;
            MissionProgress progress = lifecycle.progress(
                    missionLevel(player, mission), mission.missionUuid()).orElse(null);
            if (!sameLifecycle(mission, progress)
                    || progress.phase() != MissionPhase.COMPLETED
                    || !rewardOwner.resume(player, mission)) return;
            projectCompletedReward(player, missions, mission);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Only non-terminal legacy missions are reset. The player is told only when both the lifecycle
     * cleanup and the transition to ABANDONED succeeded.
     */
    private void recoverLegacyMission(ServerPlayer player,
            TraderMissionSavedData missions) {
        TraderMissionSavedData.ActiveMission mission = missions.active(player.getUUID());
        if (mission == null || mission.phase().terminal() || !mission.legacyContract()) return;
        ServerLevel level = missionLevel(player, mission);
        if (recoverLegacyMissionState(missions, mission,
                () -> abandonLegacyLifecycle(level, mission))) {
            cleanupMissionEntities(player, mission);
            B7Auftrag.melde(player, Component.translatable("message.b7_settlements.legacy_mission_reset"), false);
        }
    }

    /**
     * The saved mission moves to ABANDONED only after cleanup reports success. A failed cleanup
     * leaves it as it was, to be tried again on the next tick or delivery.
     */
    static boolean recoverLegacyMissionState(TraderMissionSavedData missions,
            TraderMissionSavedData.ActiveMission mission, BooleanSupplier cleanup) {
        Objects.requireNonNull(missions, "data");
        Objects.requireNonNull(cleanup, "cleanup");
        if (mission == null || mission.phase().terminal() || !mission.legacyContract()) return false;
        if (!cleanup.getAsBoolean()) return false;
        return missions.transition(mission.playerUuid(), mission.missionUuid(),
                mission.phase(), TraderMissionSavedData.Phase.ABANDONED);
    }

    /**
     * An abandon that fails still counts as done when the lifecycle already shows the mission
     * ABANDONED or FAILED, so a lifecycle that ended earlier does not block recovery forever.
     */
    private boolean abandonLegacyLifecycle(ServerLevel level,
            TraderMissionSavedData.ActiveMission mission) {
        if (lifecycle.abandon(level, mission.missionUuid())) return true;
        return legacyLifecycleCleanupComplete(lifecycle.progress(
                level, mission.missionUuid()).orElse(null), mission);
    }

    /**
     * Requires progress for the same quest and POI in phase ABANDONED or FAILED. The capability is
     * not compared here.
     */
    static boolean legacyLifecycleCleanupComplete(
            MissionProgress progress, TraderMissionSavedData.ActiveMission mission) {
        return progress != null && mission != null
                && progress.questUuid().equals(mission.missionUuid())
                && progress.poiUuid().equals(mission.poiUuid())
                && (progress.phase() == MissionPhase.ABANDONED
                        || progress.phase() == MissionPhase.FAILED);
    }

    /**
     * Order within a tick: the gate update, runtime reset handling, night generators on every
     * tick, wilderness warm-up every 20 ticks, and then the rest only on ticks the gate lets
     * through, which is every 10 ticks.
     */
    public void onServerTick(ServerTickEvent.Post event) {
        int tick = event.getServer().getTickCount();
        MissionTickGate.Decision decision =
                missionTicks.update(event.getServer(), tick);
        TraderMissionSavedData missions =
                TraderMissionSavedData.get(event.getServer());
        if (decision.runtimeReset()) {
            clearRuntimeState();
            DtcSettlements.radar().clear();
            // After a reset, every mission with persisted generator lights but no non-terminal
            // mission is queued again for light cleanup, so lights left from before a restart get
            // removed.
            bootstrapNightGeneratorLightCleanupCandidates(missions,
                    nightGeneratorEffects.persistedLightMissions(event.getServer()))
                    .forEach(missions::requestNightGeneratorLightCleanup);
        }
        advanceNightGenerators(event.getServer(), missions);
        if (tick % 20 == 0) warmWildernessOffers(event.getServer());
        // Everything below runs only on gated ticks.
        if (!decision.processTick()) return;
        retryNightGeneratorLightCleanup(event.getServer(), missions);
        BuriedMissionService.retryCleanup(event.getServer(), missions);
        // Wilderness POIs whose dimension has no loaded level are skipped and tried again on a
        // later pass.
        for (PoiRecord record : SettlementIndexSavedData.get(event.getServer())
                .wildernessMissionPois()) {
            ServerLevel wilderness = serverLevel(event.getServer(), record.dimension());
            if (wilderness != null) retireWilderness(wilderness, missions, record.poiUuid());
        }
        // Offline players keep their saved mission but are not advanced until they are online
        // again.
        for (UUID playerUuid : missions.activePlayers()) {
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(playerUuid);
            if (player != null) advance(player, missions.active(playerUuid));
        }
    }

    /**
     * Runs on every server tick, for generator missions that are OBJECTIVE_ACTIVE, not done and
     * have a run. A missing generator marker or a run that already ended resolves the mission at
     * once. Otherwise the run is observed with an activity level and stored by compare-and-set,
     * and effects and messages follow the decision.
     */
    private void advanceNightGenerators(MinecraftServer server,
            TraderMissionSavedData missions) {
        for (UUID playerUuid : missions.activePlayers()) {
            ServerPlayer player = server.getPlayerList().getPlayer(playerUuid);
            if (player == null) continue;
            TraderMissionSavedData.ActiveMission mission = missions.active(playerUuid);
            if (mission == null || mission.phase() != TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE
                    || !mission.type().equals("GENERATOR_AND_CLEAR")
                    || mission.generatorDone()
                    || mission.generatorRun() == null) continue;
            // The run as read before observing is kept for the compare-and-set below, so a run
            // changed by an interaction in the same tick is not overwritten.
            NightGeneratorRun before = mission.generatorRun();
            WorldPoint point = generatorPosition(SettlementIndexSavedData.get(server)
                    .poi(mission.poiUuid()).orElse(null));
            if (point == null) {
                failNightGeneratorMission(player, mission, missions,
                        "message.b7_settlements.generator_target_missing");
                continue;
            }
            if (before.stage() == NightGeneratorRun.Stage.SUCCEEDED) {
                completeNightGenerator(player, mission, missions, point);
                continue;
            }
            if (before.terminal()) {
                failNightGeneratorMission(player, mission, missions,
                        "message.b7_settlements.generator_deadline_failed");
                continue;
            }
            ServerLevel level = serverLevel(server, point.dimension());
            NightGeneratorPolicy.Activity activity;
            // Priority: an unloaded chunk or missing level counts as UNLOADED before the block is
            // inspected, a missing generator block as ABANDONED, a player in another level as
            // PAUSED, and only otherwise ACTIVE.
            if (level == null || !chunkLoaded(level, point.blockPos())) {
                activity = NightGeneratorPolicy.Activity.UNLOADED;
            } else if (!NightGeneratorWorldEffects.isStationaryGenerator(
                    level.getBlockState(point.blockPos()))) {
                activity = NightGeneratorPolicy.Activity.ABANDONED;
            } else if (player.serverLevel() != level) {
                activity = NightGeneratorPolicy.Activity.PAUSED;
            } else {
                activity = NightGeneratorPolicy.Activity.ACTIVE;
            }
            var decision = NightGeneratorMissionRuntime.observe(before,
                    player.serverLevel().getGameTime(),
                    B7Auftrag.uhr(player.serverLevel()), activity);
            // If the stored run no longer equals before, this tick's decision is thrown away.
            // Effects and status handling are skipped too.
            if (!missions.compareAndSetGeneratorRun(
                    playerUuid, mission.missionUuid(), before, decision.run())) continue;
            // Smoke and motor effects are only played while the generator is being actively run in
            // a loaded level.
            if (level != null && activity == NightGeneratorPolicy.Activity.ACTIVE) {
                nightGeneratorEffects.animate(level, point, decision.emitSmoke(),
                        decision.emitMotor());
            }
            switch (decision.status()) {
                case RETRY_REQUIRED -> {
                    if (level != null) nightGeneratorEffects.retryRequired(level, point);
                    B7Auftrag.melde(player, Component.translatable(
                            "message.b7_settlements.generator_retry_required"), true);
                    DtcSettlements.radar().send(player, false);
                }
                // The mission is read again because the compare-and-set replaced the stored
                // instance.
                case SUCCEEDED -> completeNightGenerator(player,
                        missions.active(playerUuid), missions, point);
                case FAILED -> failNightGeneratorMission(player,
                        missions.active(playerUuid), missions,
                        decision.run().endReason() == NightGeneratorRun.EndReason.ABANDONED
                                ? "message.b7_settlements.generator_destroyed"
                                : "message.b7_settlements.generator_deadline_failed");
                default -> {
                }
            }
        }
    }

    /**
     * Loaded chunk with the generator present: completes. Unloaded chunk: returns and is retried
     * on a later call. Loaded chunk without the generator: fails the mission. The flag is set only
     * when the world effect reports completion, and acknowledgement and messages follow only when
     * the flag was set.
     */
    private void completeNightGenerator(ServerPlayer player,
            TraderMissionSavedData.ActiveMission mission,
            TraderMissionSavedData missions, WorldPoint point) {
        if (mission == null || mission.generatorDone()) return;
        ServerLevel level = serverLevel(player.serverLevel().getServer(), point.dimension());
        boolean loaded = level != null && chunkLoaded(level, point.blockPos());
        GeneratorCompletionDisposition disposition = generatorCompletionDisposition(
                loaded, loaded && NightGeneratorWorldEffects.isStationaryGenerator(
                        level.getBlockState(point.blockPos())));
        if (disposition == GeneratorCompletionDisposition.RETRY) return;
        if (disposition == GeneratorCompletionDisposition.DESTROYED) {
            failNightGeneratorMission(player, mission, missions,
                    "message.b7_settlements.generator_destroyed");
            return;
        }
        if (nightGeneratorEffects.completed(level, point, mission.missionUuid())
                && missions.markGeneratorDone(player.getUUID(), mission.missionUuid())) {
            nightGeneratorEffects.completionAcknowledged(level, point);
            B7Auftrag.melde(player, Component.translatable(
                    "message.b7_settlements.generator_started"), true);
            DtcSettlements.radar().send(player, false);
        }
    }

    /**
     * Only acts while OBJECTIVE_ACTIVE. Cleanup, slot release and the message happen only once the
     * lifecycle failed, or had already ended, and the mission moved to ABANDONED.
     */
    private void failNightGeneratorMission(ServerPlayer player,
            TraderMissionSavedData.ActiveMission mission, TraderMissionSavedData missions,
            String messageKey) {
        if (mission == null || mission.phase() != TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE) return;
        ServerLevel level = missionLevel(player, mission);
        if (!finishNightGeneratorFailure(missions, mission, () -> lifecycle.fail(
                level, mission.missionUuid()) || legacyLifecycleCleanupComplete(
                        lifecycle.progress(level, mission.missionUuid()).orElse(null), mission))) {
            return;
        }
        cleanupMissionEntities(player, mission);
        B7Auftrag.belegFrei(player, mission);
        B7Auftrag.melde(player, Component.translatable(messageKey), true);
        DtcSettlements.radar().send(player, false);
    }

    /**
     * Static with the cleanup passed in, so its gating can be run without a server. It moves only
     * GENERATOR_AND_CLEAR missions from OBJECTIVE_ACTIVE to ABANDONED, and only after cleanup
     * reports success.
     */
    static boolean finishNightGeneratorFailure(
            TraderMissionSavedData missions,
            TraderMissionSavedData.ActiveMission mission,
            BooleanSupplier cleanup) {
        Objects.requireNonNull(missions, "data");
        Objects.requireNonNull(cleanup, "cleanup");
        if (mission == null
                || mission.phase() != TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE
                || !mission.type().equals("GENERATOR_AND_CLEAR")) return false;
        if (!cleanup.getAsBoolean()) return false;
        return missions.transition(mission.playerUuid(), mission.missionUuid(),
                TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE,
                TraderMissionSavedData.Phase.ABANDONED);
    }

    /**
     * Linear scan comparing dimension ids as strings. Returns null when no loaded level matches.
     */
    private static ServerLevel serverLevel(MinecraftServer server, String dimension) {
        for (ServerLevel candidate : server.getAllLevels()) {
            if (candidate.dimension().location().toString().equals(dimension)) return candidate;
        }
        return null;
    }

    /**
     * Shifting right by 4 turns block coordinates into chunk coordinates, for example 17 becomes 1
     * and -1 becomes -1. getChunkNow does not load the chunk, so an unloaded chunk gives null
     * instead of a load.
     */
    private static boolean chunkLoaded(ServerLevel level, BlockPos position) {
        return level.getChunkSource().getChunkNow(position.getX() >> 4, position.getZ() >> 4) != null;
    }

    /**
     * Resetting the gate makes the first tick of the next server start count as a runtime reset.
     */
    public void onServerStopped() {
        missionTicks.clear();
        clearRuntimeState();
    }

    /**
     * Only in-memory state is cleared. Saved missions and index data stay as they are.
     */
    private void clearRuntimeState() {
        wildernessOffers.clear();
        boundaries.clear();
        sleeperHints.clear();
    }

    /**
     * Legacy missions only go through recovery, and a mission whose trader no longer resolves is
     * left untouched. Otherwise one step of its current phase runs per gated tick. Most phase
     * changes happen here, while rally activation and the claim come from player actions.
     */
    private void advance(ServerPlayer player, TraderMissionSavedData.ActiveMission mission) {
        if (mission == null) return;
        TraderMissionSavedData missions =
                TraderMissionSavedData.get(player.serverLevel().getServer());
        if (mission.legacyContract()) {
            recoverLegacyMission(player, missions);
            return;
        }
        if (canonicalTrader(player, mission.traderUuid(), mission.settlementUuid(),
                mission.tier()) == null) {
            return;
        }
        String currentDimension = player.serverLevel().dimension().location().toString();
        if (mission.phase() == TraderMissionSavedData.Phase.TRAVEL_TO_RALLY) {
            // The rally step waits until the player is in the target dimension.
            if (!currentDimension.equals(mission.targetDimension())) return;
            PoiRecord record = SettlementIndexSavedData.get(player.serverLevel().getServer())
                    .poi(mission.poiUuid()).orElse(null);
            // A wilderness site that lost its STARTED lifecycle or cannot show its rally sign is
            // abandoned at once, with a message.
            if (BuriedSearchSite.wilderness(record)) {
                MissionProgress progress = lifecycle.progress(player.serverLevel(),
                        mission.missionUuid()).orElse(null);
                if (progress == null
                        || progress.phase() != MissionPhase.STARTED
                        || !showWildernessRally(player.serverLevel(), record, mission)) {
                    abortMissionStart(player, missions, mission);
                    B7Auftrag.melde(player, Component.translatable(
                            "message.b7_settlements.wilderness_site_unavailable"), true);
                    return;
                }
            } else {
                // Settlement rally signs are shown again on each pass. The result is ignored,
                // because showing is retried on the next pass anyway.
                rallySigns.show(player.serverLevel(), mission.poiUuid(), mission.missionUuid(),
                        RuntimeBlocks.RALLY_SIGN.get().defaultBlockState());
            }
            B7Auftrag.sammelpunktHinweis(player, mission);
        } else if (mission.phase() == TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE) {
            SettlementIndexSavedData index =
                    SettlementIndexSavedData.get(player.serverLevel().getServer());
            PoiRecord record = index.poi(mission.poiUuid()).orElse(null);
            if (record == null) return;
            var status = boundaries.update(
                    mission.missionUuid(), record.dimension(), record.propertyBounds(),
                    currentDimension, player.blockPosition(), 10);
            // Leaving the property for too long abandons the mission, and nothing else in this
            // phase runs on that pass.
            if (status.shouldAbandon()) {
                abandonOutsideProperty(player, mission, missions);
                return;
            }
            B7Auftrag.ring(player, mission);
            if (BuriedSearchSite.wilderness(record) && !mission.fetchDone()) {
                WildernessBuriedWaves.tick(player, mission, record);
            }
            activateEnteredRooms(player, mission, record);
            activateApproachedOutdoorGroups(player, mission, record);
            // Objectives are only captured when the player is in the POI's dimension. Otherwise
            // null is passed on and updateObjectives does nothing.
            MissionObjectiveSnapshot objectives = null;
            if (record.dimension().equals(currentDimension)) {
                var activeGroups = index.activatedSleeperGroups(
                        mission.missionUuid());
                objectives = MissionObjectiveSnapshot.capture(
                        player.serverLevel(), mission.missionUuid(), record, activeGroups);
                propertyGuard.contain(objectives, record.propertyBounds());
            }
            updateObjectives(player, mission, missions, record, objectives);
            // Read again because updateObjectives may have just marked the clear done, and the
            // earlier instance would not show it.
            TraderMissionSavedData.ActiveMission current = missions.active(player.getUUID());
            if (current != null && objectivesComplete(current)
                    && lifecycle.completeObjective(
                            player.serverLevel(), mission.missionUuid())) {
                // The saved phase moves only after the lifecycle accepted completion, so the two
                // stores move together.
                missions.transition(player.getUUID(), mission.missionUuid(),
                        TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE,
                        TraderMissionSavedData.Phase.OBJECTIVE_COMPLETE);
                // Generator lights are queued for cleanup as soon as the objective completes, not
                // only on abandon.
                requestNightGeneratorLightCleanup(player.serverLevel().getServer(),
                        missions, mission.missionUuid());
                if (BuriedSearchSite.wilderness(record)) {
                    WildernessBuriedWaves.cleanup(
                            player.serverLevel(), mission, record);
                    BuriedMissionService.finish(player.serverLevel(), mission);
                }
                boundaries.clear(mission.missionUuid());
                sleeperHints.clear(mission.missionUuid());
            }
            DtcSettlements.radar().send(player, false, objectives);
        } else if (mission.phase() == TraderMissionSavedData.Phase.OBJECTIVE_COMPLETE) {
            if (missions.transition(player.getUUID(), mission.missionUuid(),
                    TraderMissionSavedData.Phase.OBJECTIVE_COMPLETE,
                    TraderMissionSavedData.Phase.RETURN_TO_TRADER)) {
                DtcSettlements.radar().send(player, false);
            }
        } else if (mission.phase() == TraderMissionSavedData.Phase.RETURN_TO_TRADER
                && currentDimension.equals(mission.traderDimension())
                && distanceSquared(player.blockPosition(), mission.traderX(),
                mission.traderY(), mission.traderZ()) <= 64.0) {
            // Choices already frozen are reused, so repeated passes present the same list.
            // Otherwise they come from the catalog, seeded by the world seed and the mission UUID,
            // which makes them deterministic.
            List<String> frozenChoices = rewardOwner.frozenChoices(player, mission);
            if (frozenChoices.isEmpty()) {
                frozenChoices = rewards.itemChoices(
                        RuntimeCatalogContexts.get().require(player.serverLevel()).traderCatalog(),
                        player.serverLevel().getSeed(), mission.missionUuid().toString(),
                        MissionRewardService.MissionType.valueOf(mission.type()), mission.tier())
                        .stream().map(TraderCatalogEntry::item).toList();
            }
            // The offer freeze, storing the choices and the phase change all have to succeed. If a
            // later step fails, the next pass retries with the now frozen choices.
            if (objectivesComplete(mission)
                    && rewardOwner.freezeOffer(player, mission, frozenChoices)
                    && missions.prepareRewardChoices(player.getUUID(), mission.missionUuid(),
                            frozenChoices)
                    && missions.transition(player.getUUID(), mission.missionUuid(),
                            TraderMissionSavedData.Phase.RETURN_TO_TRADER,
                            TraderMissionSavedData.Phase.REWARD_AVAILABLE)) {
                DtcSettlements.radar().send(player, false);
            }
        }
    }

    /**
     * Only the clear objective is decided here. It is done once all required sleeper groups were
     * activated and no living mission entity remains. Fetch and generator flags are set by their
     * interaction handlers.
     */
    private void updateObjectives(ServerPlayer player, TraderMissionSavedData.ActiveMission mission,
            TraderMissionSavedData data, PoiRecord record, MissionObjectiveSnapshot snapshot) {
        if (!record.dimension().equals(player.serverLevel().dimension().location().toString())
                || snapshot == null) return;
        if (needsClear(mission.type()) && !mission.clearDone()) {
            if (snapshot.allRequiredGroupsActivated()
                    && !snapshot.hasLivingInMission()) {
                data.markClearDone(player.getUUID(), mission.missionUuid());
            }
        }
    }

    /**
     * Each room containing the player's position is reported. The spawner callback lets the
     * sleeper service decide whether this is really the first entry.
     */
    private void activateEnteredRooms(ServerPlayer player,
            TraderMissionSavedData.ActiveMission mission, PoiRecord record) {
        if (!record.dimension().equals(player.serverLevel().dimension().location().toString())) return;
        BlockPos position = player.blockPosition();
        record.rooms().stream().filter(room -> enteredRoom(room.bounds(), position))
                .forEach(room -> sleepers.onFirstRoomEntry(
                        player.serverLevel().getServer(), mission.poiUuid(),
                        mission.missionUuid(), room.roomId(),
                        anchor -> sleeperSpawner.completeMissionActivation(
                                player.serverLevel(), mission.missionUuid(),
                                mission.tier(), anchor)));
    }

    /**
     * Outdoor sleeper anchors count only when the player and the anchor are both inside the
     * property bounds.
     */
    private void activateApproachedOutdoorGroups(
            ServerPlayer player, TraderMissionSavedData.ActiveMission mission,
            PoiRecord record) {
        if (!record.dimension().equals(player.serverLevel().dimension().location().toString())
                || !record.propertyBounds().contains(player.blockPosition())) return;
        BlockPos position = player.blockPosition();
        record.sleeperAnchors().stream()
                .filter(anchor -> anchor.sleeperType() == SleeperType.OUTDOOR_SLEEPER)
                .filter(anchor -> record.propertyBounds().contains(
                        anchor.blockPosition().blockPos()))
                .filter(anchor -> {
                    // Clamped to between 2 and 32 blocks. An anchor radius of 50 becomes 32, so
                    // the player must be within 1024 squared blocks.
                    double radius = Math.max(2D, Math.min(32D, anchor.activationRadius()));
                    return position.distSqr(anchor.blockPosition().blockPos()) <= radius * radius;
                })
                .map(WorldSleeperAnchor::groupId).distinct()
                .forEach(groupId -> sleepers.onOutdoorApproach(
                        player.serverLevel().getServer(), mission.poiUuid(),
                        mission.missionUuid(), groupId,
                        anchor -> record.propertyBounds().contains(
                                anchor.blockPosition().blockPos()),
                        anchor -> sleeperSpawner.completeMissionActivation(
                                player.serverLevel(), mission.missionUuid(),
                                mission.tier(), anchor)));
    }

    /**
     * The box containment result is handed to B7Auftrag.raumBetreten, which gives the final
     * answer.
     */
    static boolean enteredRoom(BlockBox room, BlockPos player) {
        return B7Auftrag.raumBetreten(room.contains(player), room, player);
    }

    /**
     * Nothing changes unless the lifecycle accepts the abandon. Cleanup and messages follow only a
     * successful saved-data transition.
     */
    private void abandonOutsideProperty(ServerPlayer player,
            TraderMissionSavedData.ActiveMission mission,
            TraderMissionSavedData missions) {
        if (!lifecycle.abandon(missionLevel(player, mission), mission.missionUuid())) return;
        if (missions.transition(player.getUUID(), mission.missionUuid(),
                mission.phase(), TraderMissionSavedData.Phase.ABANDONED)) {
            cleanupMissionEntities(player, mission);
            B7Auftrag.belegFrei(player, mission);
            B7Auftrag.melde(player, Component.translatable(
                    "message.b7_settlements.mission_left_property"), true);
            DtcSettlements.radar().send(player, false);
        }
    }

    /**
     * Clears trackers, queues generator light cleanup, finishes buried and satchel state, removes
     * wave state and the mission's own sleepers, ends sleeper activation, and then ends or seals
     * the loot context. Other missions' monsters are left alone because of the ownership tag
     * filter.
     */
    private void cleanupMissionEntities(ServerPlayer player,
            TraderMissionSavedData.ActiveMission mission) {
        boundaries.clear(mission.missionUuid());
        sleeperHints.clear(mission.missionUuid());
        if (mission.type().equals("GENERATOR_AND_CLEAR")) {
            requestNightGeneratorLightCleanup(player.serverLevel().getServer(),
                    TraderMissionSavedData.get(player.serverLevel().getServer()),
                    mission.missionUuid());
        }
        // Satchel state is finished only when the buried mission finish reports success.
        if (BuriedMissionService.finish(missionLevel(player, mission), mission)) {
            satchels.finish(missionLevel(player, mission), mission.poiUuid(), mission.missionUuid());
        }
        PoiRecord record = SettlementIndexSavedData.get(player.serverLevel().getServer())
                .poi(mission.poiUuid()).orElse(null);
        if (record != null) {
            if (BuriedSearchSite.wilderness(record)) {
                WildernessBuriedWaves.cleanup(
                        missionLevel(player, mission), mission, record);
            }
            BlockBox bounds = record.missionBounds();
            // One is added to each max because block bounds include their last block, and the box
            // is widened by 32 horizontally and 8 vertically. Bounds from 0 to 9 become 0 to 10,
            // then -32 to 42 on x.
            AABB area = new AABB(bounds.minX(), bounds.minY(), bounds.minZ(),
                    bounds.maxX() + 1D, bounds.maxY() + 1D, bounds.maxZ() + 1D)
                    .inflate(32D, 8D, 32D);
            for (ServerLevel level : player.serverLevel().getServer().getAllLevels()) {
                if (level.dimension().location().toString().equals(record.dimension())) {
                    level.getEntitiesOfClass(Monster.class, area, entity -> ownsMissionSleeper(
                            mission.missionUuid(), entity.getTags())).forEach(Entity::discard);
                }
            }
        }
        sleepers.finishMission(player.serverLevel().getServer(), mission.missionUuid());
        // Wilderness loot contexts are ended, while settlement POI contexts are sealed.
        if (BuriedSearchSite.wilderness(record)) {
            LootNodeSavedData.get(player.serverLevel().getServer()).endMissionContext(
                    mission.poiUuid(), mission.missionUuid());
        } else {
            LootNodeSavedData.get(player.serverLevel().getServer()).sealMissionContext(
                    mission.poiUuid(), mission.missionUuid());
        }
    }

    /**
     * The pending entry is written first, so a failed immediate cleanup stays queued and is
     * retried on gated ticks.
     */
    private void requestNightGeneratorLightCleanup(
            MinecraftServer server, TraderMissionSavedData missions,
            UUID missionUuid) {
        missions.requestNightGeneratorLightCleanup(missionUuid);
        finishNightGeneratorLightCleanup(missions, missionUuid,
                () -> nightGeneratorEffects.clearPowerLights(server, missionUuid));
    }

    private void retryNightGeneratorLightCleanup(
            MinecraftServer server, TraderMissionSavedData missions) {
        for (UUID missionUuid : missions.pendingNightGeneratorLightCleanup()) {
            finishNightGeneratorLightCleanup(missions, missionUuid,
                    () -> nightGeneratorEffects.clearPowerLights(server, missionUuid));
        }
    }

    /**
     * Drops null, active and duplicate UUIDs and sorts the rest, so the same persisted list always
     * produces the same queue order.
     */
    static List<UUID> bootstrapNightGeneratorLightCleanupCandidates(
            TraderMissionSavedData missions, List<UUID> persistedMissionUuids) {
        Objects.requireNonNull(missions, "data");
        Objects.requireNonNull(persistedMissionUuids, "persistedMissionUuids");
        return persistedMissionUuids.stream()
                .filter(Objects::nonNull)
                .filter(missionUuid -> !missions.hasNonTerminalActiveMission(missionUuid))
                .distinct()
                .sorted()
                .toList();
    }

    /**
     * Only a UUID still pending is cleaned. The pending entry is removed only after the cleanup
     * reported success.
     */
    static boolean finishNightGeneratorLightCleanup(
            TraderMissionSavedData missions, UUID missionUuid,
            BooleanSupplier cleanup) {
        Objects.requireNonNull(missions, "data");
        Objects.requireNonNull(missionUuid, "missionUuid");
        Objects.requireNonNull(cleanup, "cleanup");
        if (!missions.pendingNightGeneratorLightCleanup().contains(missionUuid)
                || !cleanup.getAsBoolean()) return false;
        return missions.finishNightGeneratorLightCleanup(missionUuid);
    }

    /**
     * An unloaded chunk gives RETRY whatever the block state. A loaded chunk gives READY when the
     * generator is present and DESTROYED when it is not.
     */
    static GeneratorCompletionDisposition generatorCompletionDisposition(
            boolean chunkLoaded, boolean targetStillPresent) {
        if (!chunkLoaded) return GeneratorCompletionDisposition.RETRY;
        return targetStillPresent
                ? GeneratorCompletionDisposition.READY
                : GeneratorCompletionDisposition.DESTROYED;
    }

    /**
     * Falls back to the player's current level when the target dimension has no loaded level.
     * Callers that need the real target check the dimension themselves.
     */
    private static ServerLevel missionLevel(ServerPlayer player, TraderMissionSavedData.ActiveMission mission) {
        for (ServerLevel level : player.level().getServer().getAllLevels()) {
            if (level.dimension().location().toString().equals(mission.targetDimension())) return level;
        }
        return player.serverLevel();
    }

    /**
     * Main-hand clicks only, so the off-hand event does not run the same action twice. A rally
     * sign is handled first, whatever the mission type. Otherwise an active mission routes the
     * click to the generator, the buried supply or the satchel handling, and the event is
     * cancelled only when that handling applies.
     */
    public void onMissionBlockInteract(PlayerInteractEvent.RightClickBlock event) {
        if (event.getHand() != InteractionHand.MAIN_HAND
                || !(event.getEntity() instanceof ServerPlayer player)) return;
        if (event.getLevel().getBlockState(event.getPos()).is(RuntimeBlocks.RALLY_SIGN.get())) {
            onRallySignInteract(event, player);
            return;
        }
        TraderMissionSavedData missions =
                TraderMissionSavedData.get(player.serverLevel().getServer());
        TraderMissionSavedData.ActiveMission mission = missions.active(player.getUUID());
        if (mission == null
                || mission.phase() != TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE
                || canonicalTrader(player, mission.traderUuid(), mission.settlementUuid(),
                        mission.tier()) == null) return;
        if (mission.type().equals("GENERATOR_AND_CLEAR")
                && !mission.generatorDone()) {
            WorldPoint point = generatorPosition(SettlementIndexSavedData.get(
                    player.serverLevel().getServer()).poi(mission.poiUuid()).orElse(null));
            // The click must hit the exact marker position in the marker's dimension, on a block
            // that is still a stationary generator.
            if (point == null
                    || !point.dimension().equals(
                            player.serverLevel().dimension().location().toString())
                    || !point.blockPos().equals(event.getPos())
                    || !NightGeneratorWorldEffects.isStationaryGenerator(
                            event.getLevel().getBlockState(event.getPos()))) return;
            onNightGeneratorInteract(event, player, mission, missions, point);
            return;
        }
        if ("BURIED_SUPPLIES".equals(mission.type())) {
            if (BuriedMissionService.collect(player, mission, event.getPos())) {
                DtcSettlements.radar().send(player, false);
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
            }
            return;
        }
        if (!event.getLevel().getBlockState(event.getPos()).is(RuntimeBlocks.QUEST_SATCHEL.get())
                || !needsFetch(mission.type())) return;
        FetchAssignment assignment = SettlementIndexSavedData.get(player.serverLevel()
                .getServer()).fetchAssignment(mission.missionUuid()).orElse(null);
        // Only the satchel at this mission's own fetch position counts.
        if (assignment == null || !assignment.position().blockPos().equals(event.getPos())) return;
        if (satchels.collect(player.serverLevel(), mission.poiUuid(), mission.missionUuid())) {
            missions.markFetchDone(player.getUUID(), mission.missionUuid());
            DtcSettlements.radar().send(player, false);
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /**
     * The event is cancelled before the decision is made, so every generator click is consumed
     * even when nothing changes.
     */
    private void onNightGeneratorInteract(
            PlayerInteractEvent.RightClickBlock event, ServerPlayer player,
            TraderMissionSavedData.ActiveMission mission,
            TraderMissionSavedData missions, WorldPoint point) {
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        NightGeneratorRun current = mission.generatorRun();
        var decision = NightGeneratorMissionRuntime.interact(
                mission.missionUuid(), current, player.serverLevel().getGameTime(),
                B7Auftrag.uhr(player.serverLevel()));
        switch (decision.status()) {
            case ATTEMPT_STARTED -> {
                if (!missions.compareAndSetGeneratorRun(
                        player.getUUID(), mission.missionUuid(), current, decision.run())) return;
                nightGeneratorEffects.attemptStarted(player.serverLevel(), point,
                        decision.run().attemptNumber());
                B7Auftrag.melde(player, Component.translatable(
                        "message.b7_settlements.generator_attempt_started",
                        decision.run().attemptNumber(), decision.run().requiredAttempts()), true);
                DtcSettlements.radar().send(player, false);
            }
            case ALREADY_RUNNING -> B7Auftrag.melde(player, Component.translatable(
                    "message.b7_settlements.generator_already_running",
                    Math.max(1, (decision.run().remainingAttemptTicks() + 19) / 20)), true);
            case ALREADY_SUCCEEDED -> completeNightGenerator(player, mission, missions, point);
            case OUTSIDE_NIGHT_WINDOW -> B7Auftrag.melde(player, Component.translatable(
                    "message.b7_settlements.generator_outside_window"), true);
            case INVALID_TIME, FAILED -> {
                // A changed failed or invalid run is stored first, so the saved run records how it
                // ended before the mission is failed.
                if (decision.run() != null && !Objects.equals(current, decision.run())) {
                    missions.compareAndSetGeneratorRun(player.getUUID(),
                            mission.missionUuid(), current, decision.run());
                }
                failNightGeneratorMission(player, missions.active(player.getUUID()),
                        missions,
                        "message.b7_settlements.generator_deadline_failed");
            }
        }
    }

    /**
     * The sign must sit exactly at the mission target and the lifecycle must be STARTED.
     * Wilderness sites branch off to their own start. For other sites the steps run in order:
     * sleeper threat plan, property reset, hiding the sign, the reset itself, the generator check,
     * rally and objective activation, buried or satchel setup, and the phase transition.
     */
    private void onRallySignInteract(PlayerInteractEvent.RightClickBlock event,
            ServerPlayer player) {
        TraderMissionSavedData missions =
                TraderMissionSavedData.get(player.serverLevel().getServer());
        TraderMissionSavedData.ActiveMission mission = missions.active(player.getUUID());
        if (mission == null || mission.phase() != TraderMissionSavedData.Phase.TRAVEL_TO_RALLY
                || canonicalTrader(player, mission.traderUuid(), mission.settlementUuid(),
                        mission.tier()) == null
                || !mission.targetDimension().equals(player.serverLevel().dimension().location().toString())
                || event.getPos().getX() != mission.targetX()
                || event.getPos().getY() != mission.targetY()
                || event.getPos().getZ() != mission.targetZ()) return;
        MissionProgress progress = lifecycle.progress(player.serverLevel(),
                mission.missionUuid()).orElse(null);
        PoiRecord record = SettlementIndexSavedData.get(
                player.serverLevel().getServer()).poi(mission.poiUuid()).orElse(null);
        if (progress == null || progress.phase() != MissionPhase.STARTED
                || record == null) return;
        if (BuriedSearchSite.wilderness(record)) {
            startWildernessRally(event, player, missions, mission, record);
            return;
        }
        if (mission.type().equals("GENERATOR_AND_CLEAR")
                && !NightGeneratorPolicy.rallyAcceptanceOpen(
                        B7Auftrag.uhr(player.serverLevel()))) {
            B7Auftrag.melde(player, Component.translatable(
                    "message.b7_settlements.night_mission_rally_closed"), true);
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }
        try {
            SettlementIndexSavedData index = SettlementIndexSavedData.get(
                    player.serverLevel().getServer());
            // A plan already recorded for this mission is reused, so a retried click does not make
            // a new plan.
            MissionSleeperThreatPlan plan = index.sleeperThreatPlan(
                    mission.missionUuid()).orElse(null);
            if (plan == null) {
                plan = MissionSleeperThreatPlan.prepare(mission.missionUuid(), player.getUUID(),
                        record, progress.revision(), CharacterProgressionApi.activitySnapshot(
                                player.serverLevel().getServer(), player.getUUID()));
            }
            // Failed checks are turned into an exception, so the plan problems and the exceptions
            // thrown while preparing share one handler that cancels the event with a message.
            if (!player.serverLevel().getServer().isSameThread()
                    || player.isRemoved()
                    || !player.isAlive()
                    || player.serverLevel().getServer().getPlayerList()
                            .getPlayer(player.getUUID()) != player
                    || !plan.ownerId().equals(player.getUUID())
                    || !index.recordSleeperThreatPlan(plan)) {
                throw new IllegalStateException("Mission sleeper plan is unavailable");
            }
        } catch (RuntimeException ex) {
            B7Auftrag.melde(player, Component.translatable(
                    "message.b7_settlements.mission_start_failed"), true);
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }
        // The reset is prepared before the sign is hidden, so an unavailable reset leaves the
        // rally sign in place.
        MissionPropertyResetService.PreparedReset prepared = propertyReset.prepare(
                player.serverLevel(), record, mission.missionUuid(), mission.tier(), mission.type());
        if (prepared == null) {
            B7Auftrag.melde(player, Component.translatable(
                    "message.b7_settlements.property_reset_unavailable"), true);
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }
        // When the sign cannot be hidden, the handler returns without cancelling the event.
        if (!rallySigns.hide(player.serverLevel(), mission.missionUuid())) return;
        // Failures of the reset itself go through abortMissionStart. Failures after the reset also
        // close the loot that the reset prepared.
        if (!BuriedMissionService.reset(player, mission, propertyReset, prepared).success()) {
            abortMissionStart(player, missions, mission);
            B7Auftrag.melde(player, Component.translatable(
                    "message.b7_settlements.property_reset_failed"), true);
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }
        if (mission.type().equals("GENERATOR_AND_CLEAR")
                && !generatorTargetReady(player.serverLevel().getServer(),
                        generatorPosition(record))) {
            abortMissionStartAfterReset(player, missions, mission, record);
            B7Auftrag.melde(player, Component.translatable(
                    "message.b7_settlements.generator_target_missing"), true);
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }
        DtcSettlements.explorationSleepers()
                .resetForMission(player.serverLevel(), record);
        if (!lifecycle.activateRally(player.serverLevel(), mission.missionUuid())
                || !lifecycle.beginObjective(player.serverLevel(), mission.missionUuid())) {
            abortMissionStartAfterReset(player, missions, mission, record);
            B7Auftrag.melde(player, Component.translatable(
                    "message.b7_settlements.mission_start_failed"), true);
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }
        if ("BURIED_SUPPLIES".equals(mission.type())
                && !BuriedMissionService.activate(player, mission, record)) {
            abortMissionStartAfterReset(player, missions, mission, record);
            B7Auftrag.melde(player, Component.translatable(
                    "message.b7_settlements.mission_start_failed"), true);
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }
        if (needsFetch(mission.type())) {
            if (satchels.activate(player.serverLevel(), mission.poiUuid(), mission.missionUuid(),
                    mission.tier(), mission.type(), candidate -> true).isEmpty()) {
                abortMissionStartAfterReset(player, missions, mission, record);
                B7Auftrag.melde(player, Component.translatable(
                        "message.b7_settlements.mission_start_failed"), true);
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
                return;
            }
        }
        // A failed transition still aborts with loot closing, but no message is sent and the event
        // is not cancelled.
        if (!missions.transition(player.getUUID(), mission.missionUuid(),
                TraderMissionSavedData.Phase.TRAVEL_TO_RALLY,
                TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE)) {
            abortMissionStartAfterReset(player, missions, mission, record);
            return;
        }
        sleeperHints.start(mission.missionUuid(),
                player.serverLevel().getServer().getTickCount());
        B7Auftrag.melde(player, Component.translatable("message.b7_settlements.mission_started"), true);
        DtcSettlements.radar().send(player, false);
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    /**
     * Every step runs whatever the earlier ones returned, so an abort does as much cleanup as it
     * can.
     */
    private void abortMissionStart(ServerPlayer player, TraderMissionSavedData missions,
            TraderMissionSavedData.ActiveMission mission) {
        lifecycle.abandon(missionLevel(player, mission), mission.missionUuid());
        missions.transition(player.getUUID(), mission.missionUuid(), mission.phase(),
                TraderMissionSavedData.Phase.ABANDONED);
        cleanupMissionEntities(player, mission);
        B7Auftrag.belegFrei(player, mission);
        DtcSettlements.radar().send(player, false);
    }

    /**
     * Loot sessions on the POI are closed before the loot context is aborted. The finally block
     * ensures the mission itself is aborted even when the loot abort throws, and either failure is
     * logged.
     */
    private void abortMissionStartAfterReset(ServerPlayer player, TraderMissionSavedData missions,
            TraderMissionSavedData.ActiveMission mission, PoiRecord record) {
        DtcSettlements.closeLootSessionsForPoi(mission.poiUuid());
        boolean lootAborted = false;
        try {
            lootAborted = LootNodeSavedData.get(player.level().getServer())
                    .abortUnstartedMissionContext(mission.poiUuid(), mission.missionUuid(),
                            record.lootNodes());
        } catch (RuntimeException ex) {
            LOGGER.error("DTC could not fail-close loot after mission-start "
                            + "failure for POI {} / mission {}",
                    mission.poiUuid(), mission.missionUuid(), ex);
        } finally {
            abortMissionStart(player, missions, mission);
        }
        if (!lootAborted) {
            LOGGER.error("DTC mission-start failure could not tombstone reset "
                            + "loot for POI {} / mission {}; the loot state "
                            + "remains fail-closed if persistence recovery is active",
                    mission.poiUuid(), mission.missionUuid());
        }
    }

    /**
     * Each type needs only its own flags. CLEAR needs clearDone, FETCH_* needs fetchDone,
     * CLEAR_AND_FETCH needs both, GENERATOR_AND_CLEAR needs clearDone and generatorDone, and
     * BURIED_SUPPLIES needs fetchDone.
     */
    private static boolean objectivesComplete(TraderMissionSavedData.ActiveMission mission) {
        return (!"BURIED_SUPPLIES".equals(mission.type()) || mission.fetchDone())
                && (!needsFetch(mission.type()) || mission.fetchDone())
                && (!needsClear(mission.type()) || mission.clearDone())
                && (!mission.type().equals("GENERATOR_AND_CLEAR") || mission.generatorDone());
    }

    /**
     * Any type starting with FETCH_ counts, as does CLEAR_AND_FETCH.
     */
    static boolean needsFetch(String type) { return type.startsWith("FETCH_") || type.equals("CLEAR_AND_FETCH"); }
    static boolean needsClear(String type) { return type.equals("CLEAR") || type.equals("CLEAR_AND_FETCH") || type.equals("GENERATOR_AND_CLEAR"); }

    /**
     * Any type not listed, including each FETCH_* type, maps to fetch.
     */
    static String capability(String type) {
        return switch (type) {
            case "CLEAR" -> "clear";
            case "CLEAR_AND_FETCH" -> "fetch_clear";
            case "GENERATOR_AND_CLEAR" -> "restore_power";
            case "BURIED_SUPPLIES" -> "investigation";
            default -> "fetch";
        };
    }

    /**
     * Uses the primary rally anchor, otherwise the first anchor, otherwise the centre of the
     * mission bounds in the POI's dimension.
     */
    private static WorldPoint target(PoiRecord record) {
        return record.rallyAnchors().stream().filter(WorldRallyAnchor::primary).findFirst()
                .or(() -> record.rallyAnchors().stream().findFirst())
                .map(WorldRallyAnchor::position).orElseGet(() -> {
                    BlockPos center = record.missionBounds().center();
                    return new WorldPoint(record.dimension(), center.getX(), center.getY(), center.getZ());
                });
    }

    /**
     * Picks the anchor in the same order as target. The radius is at least 2, and 4 is used when
     * there is no anchor.
     */
    private static double activationRadius(PoiRecord record) {
        return record.rallyAnchors().stream().filter(WorldRallyAnchor::primary).findFirst()
                .or(() -> record.rallyAnchors().stream().findFirst())
                .map(anchor -> Math.max(2D, anchor.activationRadius())).orElse(4D);
    }

    static WorldPoint generatorPosition(PoiRecord record) {
        return record == null ? null : uniqueGeneratorPosition(record.missionMarkers());
    }

    /**
     * Exactly one generator marker gives its position. Zero markers, or two or more, give null, so
     * a generator mission never has to choose between targets.
     */
    static WorldPoint uniqueGeneratorPosition(List<WorldMissionMarker> markers) {
        if (markers == null) return null;
        WorldPoint position = null;
        int count = 0;
        for (WorldMissionMarker marker : markers) {
            if (!isGeneratorMarker(marker)) continue;
            if (++count > 1) return null;
            position = marker.position();
        }
        return count == 1 ? position : null;
    }

    static boolean isGeneratorMissionPoi(PoiRecord record) {
        return record != null
                && record.supportsCapability("restore_power")
                && generatorPosition(record) != null;
    }

    /**
     * POIs that host a trader anchor, or that do not support the tier, yield nothing. The three
     * fetch types differ only by variant 0, 1 and 2, which keeps their hashes and mission UUIDs
     * apart. For example, a tier 1 POI with fetch and clear gives four candidates, and
     * CLEAR_AND_FETCH needs tier 2 or higher.
     */
    static List<Candidate> candidatesForPoi(PoiRecord poi, int tier) {
        if (poi == null || poi.traderAnchor() != null || !poi.supportsTier(tier)) return List.of();
        List<Candidate> result = new ArrayList<>();
        if (BuriedSearchSite.from(poi) != null) {
            result.add(new Candidate(poi, MissionRewardService.MissionType.BURIED_SUPPLIES, 0));
        }
        if (poi.supportsCapability("fetch")) {
            result.add(new Candidate(poi, MissionRewardService.MissionType.FETCH_SUPPLIES, 0));
            result.add(new Candidate(poi, MissionRewardService.MissionType.FETCH_MEDICAL, 1));
            result.add(new Candidate(poi, MissionRewardService.MissionType.FETCH_TOOLS, 2));
        }
        if (poi.supportsCapability("clear")) {
            result.add(new Candidate(poi, MissionRewardService.MissionType.CLEAR, 0));
        }
        if (tier >= 2 && poi.supportsCapability("fetch_clear")) {
            result.add(new Candidate(poi, MissionRewardService.MissionType.CLEAR_AND_FETCH, 0));
        }
        if (isGeneratorMissionPoi(poi)) {
            result.add(new Candidate(poi, MissionRewardService.MissionType.GENERATOR_AND_CLEAR, 0));
        }
        return List.copyOf(result);
    }

    static boolean isGeneratorMarker(WorldMissionMarker marker) {
        return marker != null && "generator_anchor".equals(marker.markerType());
    }

    /**
     * Needs a loaded level, a loaded chunk and a stationary generator block at the marker.
     */
    private static boolean generatorTargetReady(
            MinecraftServer server, WorldPoint point) {
        if (point == null) return false;
        ServerLevel level = serverLevel(server, point.dimension());
        return level != null
                && chunkLoaded(level, point.blockPos())
                && NightGeneratorWorldEffects.isStationaryGenerator(
                        level.getBlockState(point.blockPos()));
    }

    /**
     * Squared distance in doubles, so the comparison can skip the square root.
     */
    private static double distanceSquared(BlockPos a, int x, int y, int z) {
        double dx = a.getX() - x;
        double dy = a.getY() - y;
        double dz = a.getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * The score hashes the seed, trader, epoch, POI, type and variant.
     */
    static List<Candidate> orderCandidates(long seed, UUID traderUuid, long epoch, List<Candidate> candidates) {
        return orderCandidates(candidates, candidate -> stableHash(seed, traderUuid, epoch,
                candidate.poi().poiUuid(), candidate.type(), candidate.variant()));
    }

    /**
     * Candidates are sorted by score, and equal scores are ordered by POI UUID, so the result does
     * not depend on input order.
     */
    static List<Candidate> orderCandidates(
            List<Candidate> candidates, ToLongFunction<Candidate> score) {
        List<ScoredCandidate> scored = new ArrayList<>(candidates.size());
        for (Candidate candidate : candidates) {
            scored.add(new ScoredCandidate(candidate,
                    score.applyAsLong(candidate)));
        }
        scored.sort(Comparator.comparingLong(ScoredCandidate::score)
                .thenComparing(value -> value.candidate().poi().poiUuid()));
        return scored.stream().map(ScoredCandidate::candidate).toList();
    }

    /**
     * Each candidate gets the mission UUID of attempt 0. Candidates already rewarded for this
     * player, or whose lifecycle progress has ended, are dropped. Up to five are then chosen by
     * the diversity selector, which is keyed by POI and mission type.
     */
    static List<SelectedCandidate> selectFiveCandidates(
            List<Candidate> candidates, UUID traderUuid, long epoch,
            Set<UUID> rewarded, SettlementIndexSavedData index) {
        if (candidates.isEmpty()) return List.of();
        List<SelectedCandidate> selectable = new ArrayList<>(candidates.size());
        for (Candidate candidate : candidates) {
            UUID missionUuid = missionUuid(traderUuid, epoch, candidate, 0);
            boolean finished = index.missionProgress(missionUuid)
                    .map(progress -> progress.phase().terminal()).orElse(false);
            if (!rewarded.contains(missionUuid) && !finished) {
                selectable.add(new SelectedCandidate(candidate, missionUuid));
            }
        }
        return MissionOfferDiversitySelector.select(selectable, 5,
                selected -> selected.candidate().poi().poiUuid(),
                selected -> selected.candidate().type());
    }

    /**
     * A name-based UUID (type 3, from MD5) of the pipe-joined fields. The same trader, epoch,
     * candidate and attempt always give the same UUID, which lets offers, cooldown checks and
     * progress lookups agree without storing the offer.
     */
    private static UUID missionUuid(UUID traderUuid, long epoch, Candidate candidate, int attempt) {
        return UUID.nameUUIDFromBytes(("dtc-mission|" + traderUuid + "|" + epoch + "|"
                + candidate.poi().poiUuid() + "|" + candidate.type() + "|" + candidate.variant() + "|" + attempt)
                .getBytes(StandardCharsets.UTF_8));
    }

    // Deterministic non-negative hash over the string forms of the values.
    private static long stableHash(Object... values) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (Object value : values) {
                digest.update(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
                // A separator byte after each value keeps inputs such as "ab","c" and "a","bc"
                // from hashing the same.
                digest.update((byte) 31);
            }
            // The first eight digest bytes are read as a big-endian long, and masking off the sign
            // bit makes it non-negative.
            return ByteBuffer.wrap(digest.digest(), 0, Long.BYTES)
                    .getLong() & Long.MAX_VALUE;
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Without a mission the plain epoch is returned. With one, the epoch is mixed with the mission
     * UUID, so wilderness site selection changes from mission to mission.
     */
    private static long wildernessEpoch(ServerPlayer player, long epoch) {
        TraderMissionSavedData.ActiveMission mission = TraderMissionSavedData.get(
                player.serverLevel().getServer()).active(player.getUUID());
        return mission == null ? epoch
                : stableHash(epoch, mission.missionUuid());
    }

    /**
     * At most one site is selected. It is skipped when its mission already has progress or its POI
     * is already indexed, meaning it is in use. Otherwise the view is stored as this player's
     * wilderness offer together with the server, trader and site, and added to the list.
     */
    private void addWildernessOffer(
            ServerPlayer player, MacroPlanTraderChain.Trader trader,
            long epoch, SettlementIndexSavedData index,
            List<TraderMenuData.MissionOfferView> result) {
        WildernessBuriedSites.select(player.serverLevel(), trader.settlementUuid(),
                player.getUUID(), trader.anchor().position().blockPos(),
                trader.tier(), wildernessEpoch(player, epoch)).ifPresent(site -> {
                    PoiRecord record = site.poi();
                    Candidate candidate = new Candidate(record,
                            MissionRewardService.MissionType.BURIED_SUPPLIES, 0);
                    UUID missionUuid = missionUuid(trader.traderEntityUuid(),
                            epoch, candidate, 0);
                    if (index.missionProgress(missionUuid).isPresent()
                            || index.poi(record.poiUuid()).isPresent()) return;
                    WorldPoint point = target(record);
                    int distance = (int) Math.round(Math.sqrt(record.missionBounds()
                            .horizontalDistanceSquared(player.blockPosition())));
                    TraderMenuData.MissionOfferView view =
                            new TraderMenuData.MissionOfferView(missionUuid,
                                    record.poiUuid(), "BURIED_SUPPLIES",
                                    trader.tier(), distance, record.buildingId(),
                                    rewards.moneyReward(MissionRewardService
                                            .MissionType.BURIED_SUPPLIES, trader.tier()),
                                    point.dimension(), point.x(), point.y(), point.z(),
                                    activationRadius(record));
                    wildernessOffers.put(player.getUUID(), new WildernessOffer(
                            player.serverLevel().getServer(), trader.traderEntityUuid(),
                            trader.settlementUuid(), view, site));
                    result.add(view);
                });
    }

    /**
     * For each trader in the player's dimension within 48 blocks (2304 is 48 squared) of a player
     * who has no active mission, site selection is warmed with the same epoch that offers would
     * use. Warm-up does not store an offer.
     */
    private void warmWildernessOffers(MinecraftServer server) {
        MacroPlanTraderChain.Chain chain = MacroPlanTraderChain.resolve(server).orElse(null);
        if (chain == null) return;
        TraderMissionSavedData missions = TraderMissionSavedData.get(server);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            TraderMissionSavedData.ActiveMission mission = missions.active(player.getUUID());
            if (mission != null && !mission.phase().terminal()) continue;
            for (MacroPlanTraderChain.Trader trader : chain.traders()) {
                WorldPoint point = trader.anchor().position();
                if (!point.dimension().equals(
                                player.serverLevel().dimension().location().toString())
                        || player.blockPosition().distSqr(point.blockPos()) > 2304.0) continue;
                long epoch = new TraderStockService().stockEpoch(
                        MissionPropertyResetService.worldDay(player.serverLevel()));
                WildernessBuriedSites.warm(player.serverLevel(), trader.settlementUuid(),
                        player.getUUID(), point.blockPos(), trader.tier(),
                        wildernessEpoch(player, epoch));
            }
        }
        // Offers of players who are no longer online are removed.
        wildernessOffers.keySet().removeIf(uuid -> server.getPlayerList().getPlayer(uuid) == null);
    }

    /**
     * A site that is still being prepared counts as shown. If a sign lease snapshot exists, the
     * sign must stand at the rally marker. Otherwise the site must be safe before a new sign is
     * placed.
     */
    private boolean showWildernessRally(
            ServerLevel level, PoiRecord record,
            TraderMissionSavedData.ActiveMission mission) {
        if (WildernessBuriedSites.preparing(level, record)) return true;
        BlockPos marker = target(record).blockPos();
        Block signBlock = RuntimeBlocks.RALLY_SIGN.get();
        StoredBlockSnapshot signSnapshot = SettlementIndexSavedData.get(level.getServer())
                .blockSnapshot(RallySignMissionService.leaseId(mission.missionUuid())).orElse(null);
        if (signSnapshot != null) {
            return signSnapshot.position().equals(WorldPoint.of(level, marker))
                    && level.getBlockState(marker).is(signBlock);
        }
        if (!WildernessBuriedSites.safe(level, record)) return false;
        return rallySigns.show(level, record.poiUuid(), mission.missionUuid(), signBlock.defaultBlockState());
    }

    /**
     * Unless B7Auftrag.kreativSperre handles the click first, it is consumed. A site still being
     * prepared just returns and can be clicked again. Any false step or exception in the chain
     * aborts the mission with a message, while earlier steps that succeeded are left to the abort
     * cleanup.
     */
    private void startWildernessRally(
            PlayerInteractEvent.RightClickBlock event, ServerPlayer player,
            TraderMissionSavedData missions,
            TraderMissionSavedData.ActiveMission mission, PoiRecord record) {
        if (B7Auftrag.kreativSperre(event, player)) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        ServerLevel level = player.serverLevel();
        if (WildernessBuriedSites.preparing(level, record)) return;
        try {
            if (WildernessTemporaryBlocks.restore(level,
                            RallySignMissionService.leaseId(mission.missionUuid()),
                            RuntimeBlocks.RALLY_SIGN.get())
                    && WildernessBuriedSites.safe(level, record)
                    && lifecycle.activateRally(level, mission.missionUuid())
                    && lifecycle.beginObjective(level, mission.missionUuid())
                    && LootNodeSavedData.get(level.getServer()).beginMissionContext(
                            mission.poiUuid(), mission.missionUuid(), mission.type(),
                            mission.tier(), MissionPropertyResetService.worldDay(level), 0L)
                    && BuriedMissionService.activate(player, mission, record)
                    && missions.transition(player.getUUID(), mission.missionUuid(),
                            TraderMissionSavedData.Phase.TRAVEL_TO_RALLY,
                            TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE)) {
                B7Auftrag.melde(player,
                        Component.translatable("message.b7_settlements.mission_started"), true);
                DtcSettlements.radar().send(player, false);
                return;
            }
        } catch (RuntimeException ex) {
            LOGGER.warn("Could not activate wilderness excavation {}", mission.missionUuid(), ex);
        }
        abortMissionStart(player, missions, mission);
        B7Auftrag.melde(player, Component.translatable(
                "message.b7_settlements.wilderness_site_unavailable"), true);
    }

    /**
     * Does nothing while a buried search still runs for a POI that has no progress. With progress,
     * it waits for the mission to end, an unfinished lifecycle to be abandoned and the sign lease
     * to be released, then ends the loot context and the waves. The POI is removed from the index
     * last.
     */
    private void retireWilderness(
            ServerLevel level, TraderMissionSavedData missions, UUID poiUuid) {
        SettlementIndexSavedData index = SettlementIndexSavedData.get(level.getServer());
        MissionProgress progress = index.wildernessMissionProgress(poiUuid).orElse(null);
        if (progress == null
                && missions.buriedSearches().stream().anyMatch(run -> run.poiId().equals(poiUuid))) {
            return;
        }
        if (progress != null) {
            UUID missionUuid = progress.questUuid();
            if (missions.hasNonTerminalActiveMission(missionUuid)
                    || missions.buriedSearch(missionUuid) != null) return;
            if (!progress.phase().terminal() && !lifecycle.abandon(level, missionUuid)) return;
            if (index.blockSnapshot(RallySignMissionService.leaseId(missionUuid)).isPresent()) return;
            LootNodeSavedData.get(level.getServer()).endMissionContext(poiUuid, missionUuid);
            WildernessBuriedWaves.retire(level, missionUuid, poiUuid);
        }
        index.retireWildernessPoi(poiUuid);
    }

    /**
     * Results reported to the menu caller.
     */
    public enum ActionResult { ACCEPTED, REWARDED, ABANDONED, ACTIVE_MISSION, UNAVAILABLE }
    /**
     * Outcome of a generator completion check: retry later, fail the mission, or complete it.
     */
    enum GeneratorCompletionDisposition { RETRY, DESTROYED, READY }
    /**
     * The server is kept so that an offer made under an earlier server instance does not match
     * after a restart.
     */
    private record WildernessOffer(
            MinecraftServer server, UUID trader, UUID settlement,
            TraderMenuData.MissionOfferView offer, WildernessBuriedSites.Site site) {
    }
    /**
     * A candidate paired with the mission UUID computed for it.
     */
    record SelectedCandidate(Candidate candidate, UUID missionUuid) {
    }

    /**
     * A candidate paired with its sort score.
     */
    private record ScoredCandidate(Candidate candidate, long score) {
    }

    // Lets mission processing run every 10 ticks and signals a reset when the server or tick counter changes.
    static final class MissionTickGate {
        /**
         * Compared by reference, so a new server object counts as a reset even if the tick count
         * continues.
         */
        private Object serverIdentity;
        private int lastTick;
        private long nextTick;
        private boolean initialized;

        /**
         * Example: the first call at tick 100 resets, runs and sets the next run to tick 110. Tick
         * 105 is skipped and tick 110 runs. A tick lower than the last one resets and runs at
         * once.
         */
        Decision update(Object serverIdentity, int tick) {
            boolean runtimeReset = !initialized
                    || this.serverIdentity != serverIdentity || tick < lastTick;
            if (runtimeReset) {
                this.serverIdentity = serverIdentity;
                nextTick = tick;
                initialized = true;
            }
            lastTick = tick;
            boolean processTick = tick >= nextTick;
            if (processTick) nextTick = tick + 10L;
            return new Decision(runtimeReset, processTick);
        }

        /**
         * Afterwards the next update is treated as a first call.
         */
        void clear() {
            serverIdentity = null;
            lastTick = 0;
            nextTick = 0L;
            initialized = false;
        }

        record Decision(boolean runtimeReset, boolean processTick) {
        }
    }

    /**
     * The variant keeps several candidates of the same POI apart in the hash and in the mission
     * UUID.
     */
    record Candidate(PoiRecord poi, MissionRewardService.MissionType type, int variant) {
    }
}

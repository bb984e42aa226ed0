/*
 * Persists each player's trader mission, per-player pending reward items, reward history, unlocked
 * trade routes, buried-supply searches and night-generator light-cleanup requests as one JSON
 * string through a string codec. Mutators are synchronized and call requireUsable() first. They
 * compare the caller's expected state with the stored state, store a new immutable record on
 * success and then mark the data dirty; most return false on a mismatch rather than throwing.
 * Missions move through Phase in a fixed chain, and objective flags, reward choices and the
 * generator run each change only in specific phases. Item deliveries run as begin, optional check,
 * then complete or hold against a LegacyPendingDeliveries journal keyed by list digests, while
 * loading tries three JSON shapes and otherwise quarantines the raw payload.
 */
package de.quavero.settlements.runtime.mission;

import com.mojang.serialization.Codec;

import de.calsator.world.port211.Port211;
import de.ixvenia.dtccore.api.mission.LegacyRewardCutover;
import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.crypto.Hashing;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.economy.LegacyPendingDeliveries;
import de.quavero.settlements.runtime.persistence.GuardedTraderSavedData;
import de.quavero.settlements.runtime.persistence.TraderSavedDataAccess;
import de.quavero.settlements.runtime.persistence.TraderSavedDataJson;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public final class TraderMissionSavedData extends GuardedTraderSavedData {
    /**
     * Returns the same CODEC instance that TYPE is built with.
     */
    @Override
    protected Codec<?> codec() {
        return CODEC;
    }
    /**
     * Hash of a fixed label, used only as the hash of the absent snapshot; it must pass the
     * SHA-256 format check in AcceptanceSnapshot, or ABSENT cannot be constructed.
     */
    private static final String ABSENT_ACCEPTANCE_SHA256 =
            Hashing.sha256("DTC_TRADER_MISSIONS_ACCEPTANCE_V1\0ABSENT".getBytes(StandardCharsets.UTF_8));
    /**
     * A mission with a lower contractVersion counts as legacy: the buried-search methods refuse
     * it, and the constructor's generator-completion rule applies only at this version.
     */
    public static final int CURRENT_CONTRACT_VERSION = 3;
    /**
     * The whole state is one string: reading goes through decode and writing through encode.
     * Decode turns any failure into a quarantined instance, so the codec itself never sees a
     * decode error.
     */
    private static final Codec<TraderMissionSavedData> CODEC =
            Codec.STRING.xmap(TraderMissionSavedData::decode, TraderMissionSavedData::encode);

    /**
     * Registers rejectDefaultFactory as the default factory, while get() passes its own
     * constructor reference to getOrCreate.
     */
    public static final Port211.SavedType<TraderMissionSavedData> TYPE = new Port211.SavedType<>(DtcSettlements.id("trader_missions"), TraderSavedDataAccess::rejectDefaultFactory, CODEC);

    public enum Phase {
        TRAVEL_TO_RALLY, OBJECTIVE_ACTIVE, OBJECTIVE_COMPLETE, RETURN_TO_TRADER, REWARD_AVAILABLE, REWARDED, ABANDONED;
        public boolean terminal() { return this == REWARDED || this == ABANDONED; }
        /**
         * Any non-terminal phase may jump to ABANDONED; otherwise only the next step in the
         * declared chain is allowed, and terminal phases allow nothing. For example,
         * OBJECTIVE_ACTIVE to OBJECTIVE_COMPLETE is true, OBJECTIVE_ACTIVE to RETURN_TO_TRADER is
         * false, and REWARDED to ABANDONED is false.
         */
        boolean canTransitionTo(Phase target) {
            if (target == ABANDONED && !terminal()) return true;
            return switch (this) {
                case TRAVEL_TO_RALLY -> target == OBJECTIVE_ACTIVE;
                case OBJECTIVE_ACTIVE -> target == OBJECTIVE_COMPLETE;
                case OBJECTIVE_COMPLETE -> target == RETURN_TO_TRADER;
                case RETURN_TO_TRADER -> target == REWARD_AVAILABLE;
                case REWARD_AVAILABLE -> target == REWARDED;
                default -> false;
            };
        }
    }

    /**
     * One player's mission, stored under playerUuid. itemChoices is either empty or the five
     * prepared reward choices, and each with* copy raises revision by one.
     */
    public record ActiveMission(UUID playerUuid, UUID missionUuid, UUID traderUuid, UUID settlementUuid, UUID poiUuid,
                                String type, int tier, Phase phase, String poiName, String targetDimension,
                                int targetX, int targetY, int targetZ, double activationRadius,
                                String traderDimension, int traderX, int traderY, int traderZ, int moneyReward,
                                List<String> itemChoices, boolean fetchDone, boolean clearDone, boolean generatorDone, long revision,
                                int contractVersion, NightGeneratorRun generatorRun) {
        /**
         * List.copyOf makes an unmodifiable copy, so a null list or a null element is rejected and
         * later changes to the caller's list do not reach the record.
         */
        public ActiveMission {
            List<String> copiedItemChoices = List.copyOf(itemChoices);
            // Rejects a tier outside 1 to 6, a choice list of any size other than 0 or 5, a
            // revision below 1 and a contract version outside 0 to CURRENT_CONTRACT_VERSION; for
            // example, tier 7 or four choices both throw.
            if (tier < 1 || tier > 6 || (!copiedItemChoices.isEmpty() && copiedItemChoices.size() != 5)
                    || revision < 1L || contractVersion < 0 || contractVersion > CURRENT_CONTRACT_VERSION) {
                throw new IllegalArgumentException("invalid active mission");
            }
            // A run may only be attached to a GENERATOR_AND_CLEAR mission whose missionUuid equals
            // the run's questUuid.
            if (generatorRun != null && (!"GENERATOR_AND_CLEAR".equals(type) || !missionUuid.equals(generatorRun.questUuid()))) {
                throw new IllegalArgumentException("night-generator run does not belong to this mission");
            }
            // At the current contract version, generatorDone needs a SUCCEEDED run; lower versions
            // are exempt, so a version 2 mission may be generatorDone with no run at all.
            if (contractVersion == CURRENT_CONTRACT_VERSION && generatorDone
                    && (generatorRun == null || generatorRun.stage() != NightGeneratorRun.Stage.SUCCEEDED)) {
                throw new IllegalArgumentException("generator completion requires a succeeded run");
            }
            itemChoices = copiedItemChoices;
        }
        /**
         * Defaults to the current contract version and no generator run, so passing generatorDone
         * true here always fails the completion check.
         */
        public ActiveMission(UUID playerUuid, UUID missionUuid, UUID traderUuid, UUID settlementUuid, UUID poiUuid,
                             String type, int tier, Phase phase, String poiName, String targetDimension,
                             int targetX, int targetY, int targetZ, double activationRadius,
                             String traderDimension, int traderX, int traderY, int traderZ, int moneyReward,
                             List<String> itemChoices, boolean fetchDone, boolean clearDone, boolean generatorDone,
                             long revision) {
            this(playerUuid, missionUuid, traderUuid, settlementUuid, poiUuid, type, tier, phase, poiName,
                    targetDimension, targetX, targetY, targetZ, activationRadius, traderDimension, traderX, traderY,
                    traderZ, moneyReward, itemChoices, fetchDone, clearDone, generatorDone, revision,
                    CURRENT_CONTRACT_VERSION, null);
        }
        /**
         * Keeps the given contract version but attaches no run: with contractVersion 3 and
         * generatorDone true this throws, while a lower version is accepted.
         */
        public ActiveMission(UUID playerUuid, UUID missionUuid, UUID traderUuid, UUID settlementUuid, UUID poiUuid,
                             String type, int tier, Phase phase, String poiName, String targetDimension,
                             int targetX, int targetY, int targetZ, double activationRadius,
                             String traderDimension, int traderX, int traderY, int traderZ, int moneyReward,
                             List<String> itemChoices, boolean fetchDone, boolean clearDone, boolean generatorDone,
                             long revision, int contractVersion) {
            this(playerUuid, missionUuid, traderUuid, settlementUuid, poiUuid, type, tier, phase, poiName,
                    targetDimension, targetX, targetY, targetZ, activationRadius, traderDimension, traderX, traderY,
                    traderZ, moneyReward, itemChoices, fetchDone, clearDone, generatorDone, revision, contractVersion,
                    null);
        }

        /**
         * For example, contractVersion 2 gives true and 3 gives false.
         */
        public boolean legacyContract() { return contractVersion < CURRENT_CONTRACT_VERSION; }

        /**
         * Each with* copy raises revision by one and reruns the canonical constructor's checks;
         * withPhase does not check the transition itself, which transition() does before calling
         * it.
         */
        ActiveMission withPhase(Phase next) { return new ActiveMission(playerUuid, missionUuid, traderUuid, settlementUuid, poiUuid, type, tier, next, poiName, targetDimension, targetX, targetY, targetZ, activationRadius, traderDimension, traderX, traderY, traderZ, moneyReward, itemChoices, fetchDone, clearDone, generatorDone, revision + 1L, contractVersion, generatorRun); }
        ActiveMission withObjectives(boolean fetch, boolean clear, boolean generator) { return new ActiveMission(playerUuid, missionUuid, traderUuid, settlementUuid, poiUuid, type, tier, phase, poiName, targetDimension, targetX, targetY, targetZ, activationRadius, traderDimension, traderX, traderY, traderZ, moneyReward, itemChoices, fetch, clear, generator, revision + 1L, contractVersion, generatorRun); }
        /**
         * Revalidation means the new run must belong to this mission, and at the current version a
         * generatorDone mission cannot take a run that is not SUCCEEDED.
         */
        ActiveMission withGeneratorRun(NightGeneratorRun nextRun) { return new ActiveMission(playerUuid, missionUuid, traderUuid, settlementUuid, poiUuid, type, tier, phase, poiName, targetDimension, targetX, targetY, targetZ, activationRadius, traderDimension, traderX, traderY, traderZ, moneyReward, itemChoices, fetchDone, clearDone, generatorDone, revision + 1L, contractVersion, nextRun); }
        /**
         * The new choices go through List.copyOf and the 0-or-5 size rule again.
         */
        ActiveMission withRewardChoices(List<String> choices) { return new ActiveMission(playerUuid, missionUuid, traderUuid, settlementUuid, poiUuid, type, tier, phase, poiName, targetDimension, targetX, targetY, targetZ, activationRadius, traderDimension, traderX, traderY, traderZ, moneyReward, choices, fetchDone, clearDone, generatorDone, revision + 1L, contractVersion, generatorRun); }
    }

    /**
     * One undelivered reward stack; the record checks nothing, but loading rejects a null player,
     * a blank item id or a quantity of zero or less.
     */
    public record PendingItem(UUID playerUuid, String itemId, int quantity) {}
    public record CompletedMission(UUID playerUuid, UUID missionUuid, String type, int tier, String poiName) {
        /**
         * Normalises instead of rejecting: a null or blank type becomes UNKNOWN, tier is clamped
         * to 0 to 6 (9 becomes 6, -1 becomes 0) and a null poiName becomes empty; only the two
         * UUIDs are required.
         */
        public CompletedMission {
            Objects.requireNonNull(playerUuid, "playerUuid"); Objects.requireNonNull(missionUuid, "missionUuid");
            type = type == null || type.isBlank() ? "UNKNOWN" : type; tier = Math.max(0, Math.min(6, tier)); poiName = Objects.requireNonNullElse(poiName, "");
        }
        /**
         * Minimal entry with type UNKNOWN, tier 0 and an empty name.
         */
        public CompletedMission(UUID playerUuid, UUID missionUuid) {
            this(playerUuid, missionUuid, "UNKNOWN", 0, "");
        }
    }

    /**
     * Summary of the stored state: a hash of the encoded payload plus counts of its collections.
     */
    public record AcceptanceSnapshot(
            boolean present,
            String canonicalSha256,
            long activeMissionCount,
            long pendingItemCount,
            long completedMissionCount,
            long unlockedRouteCount,
            long duplicateCount,
            boolean recoveryRequired,
            boolean isDirty) {

        private static final AcceptanceSnapshot ABSENT =
                new AcceptanceSnapshot(false, ABSENT_ACCEPTANCE_SHA256, 0L, 0L, 0L, 0L, 0L, false, false);

        /**
         * The hash must pass Hashing.isSha256 and no count may be negative; an absent snapshot
         * must also have every count at zero and both flags false.
         */
        public AcceptanceSnapshot {
            if (!Hashing.isSha256(canonicalSha256)) {
                throw new IllegalArgumentException("acceptance hash must be lowercase SHA-256");
            }
            if (activeMissionCount < 0L || pendingItemCount < 0L || completedMissionCount < 0L
                    || unlockedRouteCount < 0L || duplicateCount < 0L) {
                throw new IllegalArgumentException("acceptance counts must not be negative");
            }
            if (!present && (
                    activeMissionCount != 0L || pendingItemCount != 0L || completedMissionCount != 0L
                            || unlockedRouteCount != 0L || duplicateCount != 0L
                            || recoveryRequired || isDirty
            )) {
                throw new IllegalArgumentException("absent mission acceptance evidence must be empty and clean");
            }
        }

        /**
         * Shared instance returned when no saved data exists.
         */
        public static AcceptanceSnapshot absent() { return ABSENT; }
    }

    /**
     * Per-player cap; markRewarded drops the oldest entries once a player's history exceeds it.
     */
    private static final int COMPLETED_HISTORY_LIMIT = 64;
    /**
     * Holds at most one mission per player. An ABANDONED mission, or one moved to REWARDED through
     * transition(), stays here until accept() replaces it.
     */
    private final Map<UUID, ActiveMission> active = new HashMap<>();
    /**
     * Journal of in-flight item deliveries; it is rebuilt from receipts on decode and written back
     * by encode only when it has entries.
     */
    private final LegacyPendingDeliveries pendingDeliveries;
    /**
     * Buried-supply search runs keyed by mission UUID, capped at 4096 both when a search begins
     * and when data is loaded.
     */
    private final Map<UUID, BuriedMissionRun> buriedSearches = new HashMap<>();
    /**
     * Ordered per-player lists; positions matter because delivery attempts address an item by
     * index and by a digest of the whole list.
     */
    private final Map<UUID, List<PendingItem>> pendingItems = new HashMap<>();
    /**
     * Per-player reward history in insertion order, oldest first.
     */
    private final Map<UUID, List<CompletedMission>> completedMissions = new HashMap<>();
    /**
     * Trader UUIDs whose OPEN_TRADE_ROUTE mission has been rewarded.
     */
    private final Set<UUID> unlockedRoutes = new HashSet<>();
    /**
     * Mission UUIDs awaiting light cleanup; as a set, repeated requests collapse into one.
     */
    private final Set<UUID> pendingNightGeneratorLightCleanup = new HashSet<>();

    /**
     * Empty store with an empty item delivery journal.
     */
    public TraderMissionSavedData() {
        this.pendingDeliveries = new LegacyPendingDeliveries(
                LegacyRewardCutover.Channel.ITEMS, List.of());
    }
    /**
     * Empty store built through the superclass permit path, also with an empty journal.
     */
    private TraderMissionSavedData(TraderSavedDataAccess.NewDataPermit permit) {
        super(permit);
        this.pendingDeliveries = new LegacyPendingDeliveries(
                LegacyRewardCutover.Channel.ITEMS, List.of());
    }
    /**
     * Decoded payload that carries no delivery receipts.
     */
    private TraderMissionSavedData(Persistence persistence) {
        this(persistence, List.of());
    }
    /**
     * Rebuilds state from the decoded lists and throws IllegalArgumentException on any
     * inconsistency; decode catches it and tries an older shape or quarantines the payload.
     */
    private TraderMissionSavedData(Persistence persistence, List<LegacyPendingDeliveries.Receipt> pending) {
        super(Origin.DECODED_VALID);
        this.pendingDeliveries = new LegacyPendingDeliveries(
                LegacyRewardCutover.Channel.ITEMS, pending);
        // Shared by the active and completed checks, so a mission UUID may appear only once across
        // both.
        Set<UUID> historicalMissionUuids = new HashSet<>();
        safe(persistence.active()).forEach(mission -> {
            // Two missions for one player, or the same mission UUID twice, abort loading.
            if (active.putIfAbsent(mission.playerUuid(), mission) != null
                    || !historicalMissionUuids.add(mission.missionUuid())) {
                throw new IllegalArgumentException("duplicate persisted active mission receipt");
            }
        });
        // Items are appended in file order, which keeps the per-player order that delivery indexes
        // rely on.
        safe(persistence.pendingItems()).forEach(item -> {
            if (item.playerUuid() == null || item.itemId() == null || item.itemId().isBlank()
                    || item.quantity() <= 0) throw new IllegalArgumentException("invalid pending mission item");
            pendingItems.computeIfAbsent(item.playerUuid(), ignored -> new ArrayList<>()).add(item);
        });
        safe(persistence.completedMissions()).forEach(completion -> {
            // A completed entry whose UUID is already active or already completed fails the load.
            if (!historicalMissionUuids.add(completion.missionUuid())) {
                throw new IllegalArgumentException("duplicate persisted completed mission receipt");
            }
            completedMissions.computeIfAbsent(completion.playerUuid(), ignored -> new ArrayList<>()).add(completion);
        });
        for (BuriedMissionRun run : safe(persistence.buriedSearches())) {
            // The size test runs after the insert, so the 4097th distinct run fails.
            if (buriedSearches.putIfAbsent(run.missionId(), run) != null
                    || buriedSearches.size() > 4096) {
                throw new IllegalArgumentException("duplicate or excessive buried search receipts");
            }
            // A run is cross-checked only when its owner's current mission is that same mission;
            // otherwise it is kept without this check.
            ActiveMission mission = active.get(run.ownerId());
            if (mission != null && mission.missionUuid().equals(run.missionId())
                    && (!"BURIED_SUPPLIES".equals(mission.type())
                    || !mission.poiUuid().equals(run.poiId())
                    || !mission.targetDimension().equals(run.dimension()))) {
                throw new IllegalArgumentException("buried search disagrees with mission identity");
            }
        }
        // A repeated trader UUID fails the load.
        for (UUID traderUuid : safe(persistence.unlockedRoutes())) {
            if (!unlockedRoutes.add(traderUuid)) {
                throw new IllegalArgumentException("duplicate persisted unlocked-route receipt");
            }
        }
        // A null or repeated cleanup UUID fails the load.
        for (UUID missionUuid : safe(persistence.pendingNightGeneratorLightCleanup())) {
            if (missionUuid == null || !pendingNightGeneratorLightCleanup.add(missionUuid)) {
                throw new IllegalArgumentException("duplicate or null night-generator light-cleanup receipt");
            }
        }
    }
    /**
     * Loads or creates the shared instance through TraderSavedDataAccess.
     */
    public static TraderMissionSavedData get(MinecraftServer server) { return TraderSavedDataAccess.getOrCreate(server, TYPE, TraderMissionSavedData::new); }

    /**
     * Uses find instead of get(), so a server without saved data yields the shared absent
     * snapshot.
     */
    public static AcceptanceSnapshot snapshot(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        TraderMissionSavedData data = TraderSavedDataAccess.find(server, TYPE);
        return data == null ? AcceptanceSnapshot.absent() : data.acceptanceSnapshot();
    }

    /**
     * The hash covers encode(), so it reflects the full encoded state, including the delivery
     * journal when it has entries; recoveryRequired is always reported as false here.
     */
    public synchronized AcceptanceSnapshot acceptanceSnapshot() {
        requireUsable();
        long pendingItemCount = pendingItems.values().stream()
                .mapToLong(List::size)
                .sum();
        long completedMissionCount = completedMissions.values().stream()
                .mapToLong(List::size)
                .sum();
        // Counts repeats of a mission UUID across active and completed entries; for example, one
        // UUID held both as player A's active mission and in player B's history adds 1.
        Set<UUID> seenMissionUuids = new HashSet<>();
        long duplicateCount = 0L;
        for (ActiveMission mission : active.values()) {
            if (!seenMissionUuids.add(mission.missionUuid())) duplicateCount++;
        }
        for (List<CompletedMission> missions : completedMissions.values()) {
            for (CompletedMission mission : missions) {
                if (!seenMissionUuids.add(mission.missionUuid())) duplicateCount++;
            }
        }
        return new AcceptanceSnapshot(
                true,
                Hashing.sha256(encode().getBytes(StandardCharsets.UTF_8)),
                active.size(),
                pendingItemCount,
                completedMissionCount,
                unlockedRoutes.size(),
                duplicateCount,
                false,
                isDirty());
    }

    public synchronized ActiveMission active(UUID player) { requireUsable(); return active.get(player); }
    /**
     * Players whose stored mission is neither REWARDED nor ABANDONED, sorted by UUID.
     */
    public synchronized List<UUID> activePlayers() { requireUsable(); return active.entrySet().stream().filter(entry -> !entry.getValue().phase().terminal()).map(Map.Entry::getKey).sorted().toList(); }
    /**
     * Copy sorted by mission UUID.
     */
    public synchronized List<BuriedMissionRun> buriedSearches() { requireUsable(); return buriedSearches.values().stream().sorted(Comparator.comparing(BuriedMissionRun::missionId)).toList(); }
    public synchronized BuriedMissionRun buriedSearch(UUID missionUuid) { requireUsable(); return buriedSearches.get(missionUuid); }

    /**
     * Starts a search only for the exact instance currently stored (a reference comparison), so a
     * caller holding a copy from before any update gets false. The mission must be a
     * current-contract BURIED_SUPPLIES mission still in TRAVEL_TO_RALLY, the run must carry its
     * owner, id, POI and dimension, and no run may already exist for it.
     */
    public synchronized boolean beginBuriedSearch(ActiveMission mission, BuriedMissionRun run) {
        requireUsable();
        if (active.get(mission.playerUuid()) != mission || mission.legacyContract()
                || !"BURIED_SUPPLIES".equals(mission.type()) || mission.phase() != Phase.TRAVEL_TO_RALLY
                || !run.ownerId().equals(mission.playerUuid()) || !run.missionId().equals(mission.missionUuid())
                || !run.poiId().equals(mission.poiUuid()) || !run.dimension().equals(mission.targetDimension())
                || buriedSearches.size() >= 4096
                || buriedSearches.containsKey(run.missionId())) return false;
        buriedSearches.put(run.missionId(), run); setDirty(); return true;
    }
    /**
     * Compare-and-set on the run: expected must be the stored instance, the identity fields,
     * center and target must stay the same, and accepted must grow by one element at the end. For
     * example, [a, b] may become [a, b, c] but not [b, a, c] or [a, b, c, d].
     */
    public synchronized boolean advanceBuriedSearch(
            ActiveMission mission, BuriedMissionRun expected, BuriedMissionRun next) {
        requireUsable();
        if (active.get(mission.playerUuid()) != mission || mission.legacyContract()
                || !"BURIED_SUPPLIES".equals(mission.type())
                || mission.phase() != Phase.OBJECTIVE_ACTIVE || mission.fetchDone()
                || buriedSearches.get(mission.missionUuid()) != expected
                || !next.missionId().equals(expected.missionId())
                || !next.ownerId().equals(expected.ownerId())
                || !next.poiId().equals(expected.poiId()) || !next.dimension().equals(expected.dimension())
                || !next.center().equals(expected.center()) || !next.target().equals(expected.target())
                || next.accepted().size() != expected.accepted().size() + 1
                || !next.accepted().subList(0, expected.accepted().size()).equals(expected.accepted())) {
            return false;
        }
        buriedSearches.put(next.missionId(), next);
        setDirty();
        return true;
    }
    /**
     * Marks dirty only when a run was actually removed.
     */
    public synchronized void forgetBuriedSearch(UUID missionUuid) {
        requireUsable();
        if (buriedSearches.remove(missionUuid) != null) setDirty();
    }
    /**
     * Refuses while the player has a non-terminal mission; a terminal one is overwritten.
     */
    public synchronized boolean accept(ActiveMission mission) {
        requireUsable();
        ActiveMission live = active.get(mission.playerUuid());
        if (live != null && !live.phase().terminal()) return false;
        active.put(mission.playerUuid(), mission); setDirty(); return true;
    }
    /**
     * Compare-and-set: the stored mission must match both the mission UUID and the expected phase,
     * and canTransitionTo must allow the step; on success the revision rises by one.
     */
    public synchronized boolean transition(UUID player, UUID mission, Phase expected, Phase next) {
        requireUsable();
        ActiveMission live = active.get(player);
        if (live == null || !live.missionUuid().equals(mission) || live.phase() != expected || !expected.canTransitionTo(next)) return false;
        active.put(player, live.withPhase(next)); setDirty(); return true;
    }
    /**
     * Works only during OBJECTIVE_ACTIVE; it sets this flag and keeps the other two, and a
     * repeated call still raises the revision and marks dirty.
     */
    public synchronized boolean markFetchDone(UUID player, UUID mission) {
        requireUsable();
        ActiveMission live = active.get(player);
        if (live == null || !live.missionUuid().equals(mission) || live.phase() != Phase.OBJECTIVE_ACTIVE) return false;
        active.put(player, live.withObjectives(true, live.clearDone(), live.generatorDone())); setDirty(); return true;
    }
    /**
     * Same rule as markFetchDone, applied to the clear flag.
     */
    public synchronized boolean markClearDone(UUID player, UUID mission) {
        requireUsable();
        ActiveMission live = active.get(player);
        if (live == null || !live.missionUuid().equals(mission) || live.phase() != Phase.OBJECTIVE_ACTIVE) return false;
        active.put(player, live.withObjectives(live.fetchDone(), true, live.generatorDone())); setDirty(); return true;
    }

    /**
     * Also needs a SUCCEEDED generator run, matching the constructor rule, so the copy cannot
     * throw at the current version.
     */
    public synchronized boolean markGeneratorDone(UUID player, UUID mission) {
        requireUsable();
        ActiveMission live = active.get(player);
        if (live == null || !live.missionUuid().equals(mission) || live.phase() != Phase.OBJECTIVE_ACTIVE
                || live.generatorRun() == null || live.generatorRun().stage() != NightGeneratorRun.Stage.SUCCEEDED) return false;
        active.put(player, live.withObjectives(live.fetchDone(), live.clearDone(), true)); setDirty(); return true;
    }

    /**
     * Swaps the generator run only when the stored run equals expected by value (null for the
     * first run) and the mission is a GENERATOR_AND_CLEAR mission in OBJECTIVE_ACTIVE that is not
     * yet generatorDone; a null next throws instead of returning false.
     */
    public synchronized boolean compareAndSetGeneratorRun(
            UUID player, UUID mission, NightGeneratorRun expected, NightGeneratorRun next) {
        requireUsable();
        Objects.requireNonNull(next, "update");
        ActiveMission live = active.get(player);
        if (live == null || !live.missionUuid().equals(mission) || live.phase() != Phase.OBJECTIVE_ACTIVE
                || !live.type().equals("GENERATOR_AND_CLEAR") || live.generatorDone()
                || !Objects.equals(live.generatorRun(), expected) || !next.questUuid().equals(mission)) return false;
        active.put(player, live.withGeneratorRun(next)); setDirty(); return true;
    }

    /**
     * Needs RETURN_TO_TRADER and exactly five choices.
     */
    public synchronized boolean prepareRewardChoices(UUID player, UUID mission, List<String> itemChoices) {
        requireUsable();
        ActiveMission live = active.get(player);
        if (live == null || !live.missionUuid().equals(mission) || live.phase() != Phase.RETURN_TO_TRADER
                || itemChoices == null || itemChoices.size() != 5) return false;
        // Choices stored first win: a second call returns true and keeps the first five.
        if (live.itemChoices().size() == 5) return true;
        if (!live.itemChoices().isEmpty()) return false;
        active.put(player, live.withRewardChoices(itemChoices)); setDirty(); return true;
    }

    /**
     * Works only from REWARD_AVAILABLE: removes the mission from active and records it as the
     * newest history entry.
     */
    public synchronized boolean markRewarded(UUID player, UUID mission) {
        requireUsable();
        ActiveMission live = active.get(player);
        if (live == null || !live.missionUuid().equals(mission) || live.phase() != Phase.REWARD_AVAILABLE) return false;
        active.remove(player);
        List<CompletedMission> completions = completedMissions.computeIfAbsent(player, ignored -> new ArrayList<>());
        // Drops any older entry for the same mission, so it appears once and moves to the end.
        completions.removeIf(completion -> completion.missionUuid().equals(mission));
        // After the add, the oldest entries are trimmed to 64; for example, 64 stored plus this
        // one makes 65, and the first is dropped.
        completions.add(new CompletedMission(
                player, mission, live.type(), live.tier(), live.poiName()));
        while (completions.size() > COMPLETED_HISTORY_LIMIT) completions.removeFirst();
        // A rewarded OPEN_TRADE_ROUTE mission unlocks its trader's route; the set ignores repeats.
        if (live.type().equals("OPEN_TRADE_ROUTE")) unlockedRoutes.add(live.traderUuid());
        setDirty(); return true;
    }

    /**
     * A quantity of zero or less is ignored without marking dirty; items go to the end, so
     * existing indexes stay valid.
     */
    public synchronized void addPendingItem(UUID player, String itemId, int quantity) {
        requireUsable();
        if (quantity <= 0) return;
        pendingItems.computeIfAbsent(player, ignored -> new ArrayList<>()).add(new PendingItem(player, itemId, quantity));
        setDirty();
    }
    /**
     * Returns an unmodifiable copy, so callers cannot change the stored list.
     */
    public synchronized List<PendingItem> pendingItems(UUID player) { requireUsable(); return List.copyOf(pendingItems.getOrDefault(player, List.of())); }
    /**
     * Refused while the journal tracks deliveries for this player. Otherwise it removes the first
     * equal record (same player, item id and quantity) and drops the player's entry once the list
     * is empty.
     */
    public synchronized void removePendingItem(UUID player, PendingItem item) {
        requireUsable();
        if (pendingDeliveries.tracked(player)) {
            throw new IllegalStateException(
                    "Tracked pending items require measured journal completion");
        }
        List<PendingItem> current = pendingItems.get(player);
        if (current != null && current.remove(item)) {
            if (current.isEmpty()) pendingItems.remove(player);
            setDirty();
        }
    }

    /**
     * Opens a journaled delivery for the item at index and ties it to a digest of the player's
     * whole current list. An out-of-range index returns null, and a null from the journal leaves
     * the data clean.
     */
    public synchronized LegacyPendingDeliveries.Attempt beginPendingItem(
            UUID player, LegacyRewardCutover.Descriptor descriptor, int index) {
        requireUsable();
        List<PendingItem> items = pendingItems(player);
        if (index < 0 || index >= items.size()) return null;
        PendingItem item = items.get(index);
        String digest = pendingDigest(player, items);
        LegacyPendingDeliveries.Attempt attempt = pendingDeliveries.begin(
                player, descriptor, digest, item.itemId(), index, item.quantity());
        if (attempt != null) setDirty();
        return attempt;
    }

    /**
     * True only when the journal still owns the attempt and the recorded index, item id, quantity
     * and list digest all still match the player's current list.
     */
    public synchronized boolean currentPendingItem(
            LegacyPendingDeliveries.Attempt attempt) {
        requireUsable();
        if (!pendingDeliveries.owns(attempt)) return false;
        LegacyPendingDeliveries.Receipt receipt = attempt.receipt();
        List<PendingItem> items = pendingItems(receipt.player());
        return receipt.index() < items.size()
                && items.get(receipt.index()).itemId().equals(receipt.itemId())
                && items.get(receipt.index()).quantity() == receipt.requested()
                && pendingDigest(receipt.player(), items).equals(
                receipt.currentDigest());
    }

    /**
     * Settles one attempt: if the list changed since begin, the attempt is held and false is
     * returned; otherwise added plus remaining must equal the requested quantity.
     */
    public synchronized boolean completePendingItem(
            LegacyPendingDeliveries.Attempt attempt, int added, int remaining) {
        requireUsable();
        if (!pendingDeliveries.owns(attempt)) return false;
        LegacyPendingDeliveries.Receipt receipt = attempt.receipt();
        UUID player = receipt.player();
        List<PendingItem> current = pendingItems(player);
        String currentDigest = pendingDigest(player, current);
        if (!currentDigest.equals(receipt.currentDigest())
                || receipt.index() >= current.size()
                || !current.get(receipt.index()).itemId().equals(receipt.itemId())
                || current.get(receipt.index()).quantity() != receipt.requested()) {
            // Holding keeps the attempt in the journal instead of applying it to a list it no
            // longer describes.
            holdPendingItem(attempt);
            return false;
        }
        // The sum is taken as long so two large ints cannot wrap; for example, added
        // Integer.MAX_VALUE and remaining 1 would wrap negative in int arithmetic.
        if (added < 0 || remaining < 0
                || (long) added + remaining != receipt.requested()) {
            throw new IllegalArgumentException(
                    "Unconfirmed pending item quantity");
        }
        // Works on a copy, so the live map changes only after the journal accepts. For example,
        // requested 10, added 7 and remaining 3 leave the item at quantity 3, while remaining 0
        // removes it and shifts later items down one index.
        List<PendingItem> updated = new ArrayList<>(current);
        if (remaining == 0) updated.remove(receipt.index());
        else updated.set(receipt.index(), new PendingItem(
                player, receipt.itemId(), remaining));
        // The journal receives the digests from before and after the change; if it refuses, the
        // live list stays as it was.
        if (!pendingDeliveries.complete(attempt, currentDigest,
                pendingDigest(player, updated), added, remaining)) {
            return false;
        }
        if (updated.isEmpty()) pendingItems.remove(player);
        else pendingItems.put(player, updated);
        setDirty();
        return true;
    }

    /**
     * Marks dirty only when the journal reports a change.
     */
    public synchronized void holdPendingItem(
            LegacyPendingDeliveries.Attempt attempt) {
        requireUsable();
        if (pendingDeliveries.hold(attempt)) setDirty();
    }

    /**
     * The digest input is the player plus the item id and quantity of each entry, in list order.
     */
    private static String pendingDigest(UUID player, List<PendingItem> items) {
        return LegacyPendingDeliveries.itemsDigest(player, items.stream()
                .map(item -> new LegacyRewardCutover.ItemClaim(
                        item.itemId(), item.quantity()))
                .toList());
    }

    public synchronized boolean routeUnlocked(UUID trader) { requireUsable(); return unlockedRoutes.contains(trader); }
    /**
     * Mission UUIDs from the player's history, oldest first.
     */
    public synchronized List<UUID> completedMissionIds(UUID player) {
        requireUsable();
        return completedMissions.getOrDefault(player, List.of()).stream()
                .map(CompletedMission::missionUuid)
                .toList();
    }
    /**
     * Scans every player's stored mission, because active is keyed by player, not by mission.
     */
    public synchronized boolean hasNonTerminalActiveMission(UUID missionUuid) {
        requireUsable();
        Objects.requireNonNull(missionUuid, "missionUuid");
        return active.values().stream().anyMatch(mission -> mission.missionUuid().equals(missionUuid)
                && !mission.phase().terminal());
    }
    public synchronized List<CompletedMission> completedMissionHistory(UUID player) {
        requireUsable(); return List.copyOf(completedMissions.getOrDefault(player, List.of()));
    }
    /**
     * A repeated request returns early without marking dirty.
     */
    public synchronized void requestNightGeneratorLightCleanup(UUID missionUuid) {
        requireUsable(); Objects.requireNonNull(missionUuid, "missionUuid");
        if (!pendingNightGeneratorLightCleanup.add(missionUuid)) return;
        setDirty();
    }
    public synchronized List<UUID> pendingNightGeneratorLightCleanup() {
        requireUsable(); return pendingNightGeneratorLightCleanup.stream().sorted().toList();
    }
    /**
     * Returns false when the mission was not pending, leaving the dirty flag untouched.
     */
    public synchronized boolean finishNightGeneratorLightCleanup(UUID missionUuid) {
        requireUsable(); Objects.requireNonNull(missionUuid, "missionUuid");
        if (!pendingNightGeneratorLightCleanup.remove(missionUuid)) return false;
        setDirty(); return true;
    }
    /**
     * A list missing from a decoded payload becomes empty.
     */
    private static <T> List<T> safe(List<T> values) { return values == null ? List.of() : values; }
    /**
     * Payload shape written when the delivery journal is empty.
     */
    private record Persistence(List<ActiveMission> active, List<PendingItem> pendingItems, List<UUID> unlockedRoutes, List<CompletedMission> completedMissions, List<UUID> pendingNightGeneratorLightCleanup, List<BuriedMissionRun> buriedSearches) {}
    /**
     * Payload shape written when the delivery journal has entries.
     */
    private record JournalPersistence(List<ActiveMission> active, List<PendingItem> pendingItems,
                                      List<UUID> unlockedRoutes, List<CompletedMission> completedMissions,
                                      List<UUID> pendingNightGeneratorLightCleanup,
                                      List<BuriedMissionRun> buriedSearches,
                                      List<LegacyPendingDeliveries.Receipt> pendingDeliveries) {}
    /**
     * Shape without buried searches; decode loads it with an empty search list.
     */
    private record BeforeBuriedPersistence(List<ActiveMission> active, List<PendingItem> pendingItems,
                                           List<UUID> unlockedRoutes, List<CompletedMission> completedMissions,
                                           List<UUID> pendingNightGeneratorLightCleanup) {}
    /**
     * Quarantined data writes back its preserved payload instead of its empty in-memory state.
     */
    String encode() {
        if (persistenceOrigin() == Origin.QUARANTINED) return preservedQuarantine();
        requireUsable();
        // Each collection is sorted by UUID, so HashMap iteration order does not affect the
        // output.
        List<ActiveMission> persistedActive = active.values().stream().sorted(Comparator.comparing(ActiveMission::playerUuid)).toList();
        List<PendingItem> persistedPending = pendingItems.entrySet().stream().sorted(Map.Entry.comparingByKey()).flatMap(entry -> entry.getValue().stream()).toList();
        List<CompletedMission> persistedCompleted = completedMissions.entrySet().stream().sorted(Map.Entry.comparingByKey()).flatMap(entry -> entry.getValue().stream()).toList();
        Persistence persistence = new Persistence(
                persistedActive, persistedPending,
                unlockedRoutes.stream().sorted().toList(), persistedCompleted,
                pendingNightGeneratorLightCleanup.stream().sorted().toList(),
                buriedSearches.values().stream().sorted(Comparator.comparing(
                        BuriedMissionRun::missionId)).toList());
        // With an empty journal, the smaller Persistence shape is written.
        var clearing = pendingDeliveries.entries();
        Object stable = clearing.isEmpty() ? persistence : new JournalPersistence(
                persistence.active(), persistence.pendingItems(),
                persistence.unlockedRoutes(), persistence.completedMissions(),
                persistence.pendingNightGeneratorLightCleanup(),
                persistence.buriedSearches(), clearing);
        return DtcJson.toJson(stable);
    }

    /**
     * Tries JournalPersistence first, then Persistence, then BeforeBuriedPersistence; a JSON parse
     * error and a failed constructor check both move on to the next shape.
     */
    static TraderMissionSavedData decode(String payload) {
        try {
            var clearing = TraderSavedDataJson.decode(payload, JournalPersistence.class, true);
            var stable = new Persistence(
                    clearing.active(), clearing.pendingItems(),
                    clearing.unlockedRoutes(), clearing.completedMissions(),
                    clearing.pendingNightGeneratorLightCleanup(),
                    clearing.buriedSearches());
            return new TraderMissionSavedData(stable, clearing.pendingDeliveries());
        } catch (RuntimeException clearingError) {
            try {
                return new TraderMissionSavedData(TraderSavedDataJson.decode(
                        payload, Persistence.class, true));
            } catch (RuntimeException previousError) {
                try {
                    var previous = TraderSavedDataJson.decode(
                            payload, BeforeBuriedPersistence.class, true);
                    return new TraderMissionSavedData(new Persistence(
                            previous.active(), previous.pendingItems(), previous.unlockedRoutes(),
                            previous.completedMissions(), previous.pendingNightGeneratorLightCleanup(),
                            List.of()));
                } catch (RuntimeException beforeBuried) {
                    // The last error carries the two earlier ones as suppressed, so all three
                    // causes go to the quarantined instance.
                    beforeBuried.addSuppressed(clearingError);
                    beforeBuried.addSuppressed(previousError);
                    return new TraderMissionSavedData(payload, beforeBuried);
                }
            }
        }
    }
    /**
     * Quarantined instance: hands the raw payload and its cause to the superclass and starts with
     * an empty journal.
     */
    private TraderMissionSavedData(String payload, RuntimeException cause) {
        super(payload, cause);
        this.pendingDeliveries = new LegacyPendingDeliveries(
                LegacyRewardCutover.Channel.ITEMS, List.of());
    }
}

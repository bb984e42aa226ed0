/*
 * Keeps each player's trader economy state: quota ledgers for purchases, sales and daily basic
 * purchases, per-player tier, tier progress and pending money, stock periods, and a journal of
 * pending-money deliveries. Every public operation is synchronized and first calls
 * requireUsable(). Every change that alters stored state calls setDirty(). Pending money is
 * delivered in three steps: beginPendingMoney opens an attempt, currentPendingMoney checks that it
 * still matches the balance, and completePendingMoney or holdPendingMoney closes it. decode tries
 * the journal, current and legacy JSON shapes in that order, and encode writes them back in a
 * stable sorted order.
 */
package de.quavero.settlements.runtime.economy;

import com.mojang.serialization.Codec;

import de.calsator.world.port211.Port211;
import de.ixvenia.dtccore.api.mission.LegacyRewardCutover;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.persistence.GuardedTraderSavedData;
import de.quavero.settlements.runtime.persistence.TraderSavedDataAccess;
import de.quavero.settlements.runtime.persistence.TraderSavedDataJson;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

public final class TraderEconomySavedData extends GuardedTraderSavedData {
    @Override
    protected Codec<?> codec() {
        return CODEC;
    }
    /**
     * The codec maps between the JSON payload string and this object through decode and encode, so
     * it reads and writes the string those methods produce.
     */
    private static final Codec<TraderEconomySavedData> CODEC = TraderEconomyPayloadCodec.JSON.xmap(
            TraderEconomySavedData::decode, TraderEconomySavedData::encode);
    public static final Port211.SavedType<TraderEconomySavedData> TYPE =
            new Port211.SavedType<>(DtcSettlements.id("trader_economy"),
                    TraderSavedDataAccess::rejectDefaultFactory, CODEC);

    /**
     * Only players whose state has been changed are stored here; reads for an unknown player get a
     * fresh initial state that is not inserted.
     */
    private final Map<UUID, PlayerState> players = new HashMap<>();
    /**
     * Units bought per player, trader, stock epoch and item. Mutations keep only positive counts,
     * removing a key when it reaches zero.
     */
    private final Map<LedgerKey, Integer> bought = new HashMap<>();
    /**
     * Units sold, keyed and quota-checked the same way as bought but tracked separately, so sales
     * never use up purchase quota.
     */
    private final Map<LedgerKey, Integer> sold = new HashMap<>();
    /**
     * Units of basic items bought per world day, capped at 8 per key by recordPurchase and
     * dailyRemaining.
     */
    private final Map<DailyKey, Integer> dailyBasics = new HashMap<>();
    private final TraderStockPeriods stockPeriods;
    private final LegacyPendingDeliveries pendingDeliveries;

    /**
     * Starts with empty ledgers, no stock periods and an empty money-channel delivery journal.
     */
    public TraderEconomySavedData() {
        stockPeriods = new TraderStockPeriods(java.util.List.of());
        pendingDeliveries = new LegacyPendingDeliveries(LegacyRewardCutover.Channel.MONEY,
                java.util.List.of());
    }

    private TraderEconomySavedData(TraderSavedDataAccess.NewDataPermit permit) {
        super(permit);
        stockPeriods = new TraderStockPeriods(java.util.List.of());
        pendingDeliveries = new LegacyPendingDeliveries(LegacyRewardCutover.Channel.MONEY,
                java.util.List.of());
    }

    /**
     * Builds the quarantined instance that decode returns when no shape parses, keeping the raw
     * string and the cause in the superclass.
     */
    private TraderEconomySavedData(String liveValueJournal, RuntimeException cause) {
        super(liveValueJournal, cause);
        stockPeriods = new TraderStockPeriods(java.util.List.of());
        pendingDeliveries = new LegacyPendingDeliveries(LegacyRewardCutover.Channel.MONEY,
                java.util.List.of());
    }

    private TraderEconomySavedData(Persistence persistence) {
        this(persistence, java.util.List.of());
    }

    /**
     * Builds a decoded instance and throws IllegalArgumentException on any duplicate player UUID
     * or ledger key, or on a negative or null entry. Null lists count as empty.
     */
    private TraderEconomySavedData(Persistence persistence,
            java.util.List<LegacyPendingDeliveries.Receipt> pendingEntries) {
        super(GuardedTraderSavedData.Origin.DECODED_VALID);
        pendingDeliveries = new LegacyPendingDeliveries(
                LegacyRewardCutover.Channel.MONEY, pendingEntries);
        stockPeriods = new TraderStockPeriods(persistence.stockPeriods());
        safe(persistence.players()).forEach(player -> {
            if (players.putIfAbsent(player.playerUuid(), player) != null) {
                throw new IllegalArgumentException("duplicate player ledger");
            }
        });
        // putUnique makes a saved file with two entries for one key fail to load, rather than
        // letting one silently overwrite the other.
        safe(persistence.bought())
                .forEach(value -> putUnique(bought, value.key(), value.quantity()));
        safe(persistence.sold()).forEach(value -> putUnique(sold, value.key(), value.quantity()));
        safe(persistence.dailyBasics())
                .forEach(value -> putUnique(dailyBasics, value.key(), value.quantity()));
    }

    public static TraderEconomySavedData get(MinecraftServer server) {
        return TraderSavedDataAccess.getOrCreate(server, TYPE, TraderEconomySavedData::new);
    }

    /**
     * Returns the stock period for this player and trader, letting TraderStockPeriods select or
     * replace it. Dirty marking compares references, so it relies on select returning the same
     * instance when nothing changed.
     */
    synchronized TraderStockPeriods.Period stockPeriod(UUID playerUuid, UUID traderUuid,
            UUID settlementUuid, long stockEpoch, BooleanSupplier local,
            Supplier<java.util.Optional<CharacterSkillRanks.Snapshot>> skills,
            IntFunction<java.util.List<TraderStockPeriods.Tier>> initialTiers) {
        requireUsable();
        var key = new TraderStockPeriods.Key(playerUuid, traderUuid);
        var before = stockPeriods.current(key);
        var selected = stockPeriods.select(key, settlementUuid, stockEpoch, local, skills,
                initialTiers);
        if (before != selected) setDirty();
        return selected;
    }

    /**
     * Returns the stored state, or an unsaved initial state (tier 1, no progress, no pending
     * money) for an unknown player.
     */
    public synchronized PlayerState player(UUID playerUuid) {
        requireUsable();
        return players.getOrDefault(playerUuid, PlayerState.initial(playerUuid));
    }

    public synchronized int tier(UUID playerUuid) {
        requireUsable();
        return player(playerUuid).tier();
    }

    /**
     * Quota left in the current stock epoch, counting only purchases; sales do not reduce it.
     */
    public synchronized int remaining(UUID playerUuid, UUID traderUuid, long epoch, String item,
            int baseline) {
        requireUsable();
        int used = bought.getOrDefault(new LedgerKey(playerUuid, traderUuid, epoch, item), 0);
        return TraderLedgerRules.remaining(used, baseline);
    }

    public synchronized int dailyRemaining(UUID playerUuid, UUID traderUuid, long day, String item) {
        requireUsable();
        int used = dailyBasics.getOrDefault(new DailyKey(playerUuid, traderUuid, day, item), 0);
        return TraderLedgerRules.remaining(used, 8);
    }

    /**
     * Checks both quotas before writing either one, so a purchase rejected by the daily cap leaves
     * the epoch ledger unchanged. Returns false when either quota would be exceeded.
     */
    public synchronized boolean recordPurchase(UUID playerUuid, UUID traderUuid, long epoch,
            long day, String item, int quantity, int baseline, boolean basic) {
        requireUsable();
        var key = new LedgerKey(playerUuid, traderUuid, epoch, item);
        int existing = bought.getOrDefault(key, 0);
        int updated = TraderLedgerRules.nextWithinQuota(existing, quantity, baseline);
        if (updated < 0) return false;
        var dayKey = new DailyKey(playerUuid, traderUuid, day, item);
        int dailyExisting = dailyBasics.getOrDefault(dayKey, 0);
        // Non-basic items skip the daily quota; the 0 only gets past the check below and is never
        // stored.
        int dailyUpdated = basic
                ? TraderLedgerRules.nextWithinQuota(dailyExisting, quantity, 8)
                : 0;
        if (dailyUpdated < 0) return false;
        if (basic) dailyBasics.put(dayKey, dailyUpdated);
        bought.put(key, updated);
        // Pruning runs after every recorded purchase and drops old epochs from both bought and
        // sold.
        prune(epoch, day);
        setDirty();
        return true;
    }

    /**
     * Undoes a recordPurchase with the same keys. basic must match the original call, or the daily
     * ledger is left out of step.
     */
    public synchronized void rollbackPurchase(UUID playerUuid, UUID traderUuid, long epoch,
            long day, String item, int quantity, boolean basic) {
        requireUsable();
        if (quantity <= 0) throw new IllegalArgumentException("rollback quantity must be positive");
        var key = new LedgerKey(playerUuid, traderUuid, epoch, item);
        var dayKey = new DailyKey(playerUuid, traderUuid, day, item);
        int updated = TraderLedgerRules.subtractKnown(bought.getOrDefault(key, 0), quantity);
        int dailyUpdated =
                basic ? TraderLedgerRules.subtractKnown(dailyBasics.getOrDefault(dayKey, 0), quantity)
                        : 0;
        // A count that falls to zero removes its key, so the maps never hold zero entries after a
        // rollback.
        putOrRemove(bought, key, updated);
        if (basic) putOrRemove(dailyBasics, dayKey, dailyUpdated);
        setDirty();
    }

    /**
     * Same quota rule as purchases, applied to the separate sold ledger; sales have no daily cap.
     */
    public synchronized boolean recordSale(UUID playerUuid, UUID traderUuid, long epoch, String item,
            int quantity, int baseline) {
        requireUsable();
        var key = new LedgerKey(playerUuid, traderUuid, epoch, item);
        int updated = TraderLedgerRules.nextWithinQuota(sold.getOrDefault(key, 0), quantity, baseline);
        if (updated < 0) return false;
        sold.put(key, updated);
        setDirty();
        return true;
    }

    public synchronized void rollbackSale(UUID playerUuid, UUID traderUuid, long epoch, String item,
            int quantity) {
        requireUsable();
        if (quantity <= 0) throw new IllegalArgumentException("rollback quantity must be positive");
        var key = new LedgerKey(playerUuid, traderUuid, epoch, item);
        putOrRemove(sold, key, TraderLedgerRules.subtractKnown(sold.getOrDefault(key, 0), quantity));
        setDirty();
    }

    /**
     * Adds to the player's pending balance through TraderLedgerRules.addPending. Zero is a no-op
     * and does not mark the data dirty.
     */
    public synchronized void addPendingMoney(UUID playerUuid, int amount) {
        requireUsable();
        if (amount < 0) throw new IllegalArgumentException("negative pending amount");
        if (amount == 0) return;
        var state = player(playerUuid);
        int pending = TraderLedgerRules.addPending(state.pendingMoney(), amount);
        players.put(playerUuid, state.withPendingMoney(pending));
        setDirty();
    }

    public synchronized int pendingMoney(UUID playerUuid) {
        requireUsable();
        return player(playerUuid).pendingMoney();
    }

    /**
     * Direct removal for untracked balances only; a balance tracked in the journal must be closed
     * through completePendingMoney.
     */
    public synchronized void clearPendingMoney(UUID playerUuid, int delivered) {
        requireUsable();
        if (delivered < 0) throw new IllegalArgumentException("negative delivered amount");
        if (delivered == 0) return;
        if (pendingDeliveries.tracked(playerUuid)) {
            throw new IllegalStateException(
                    "Tracked pending money requires measured journal completion");
        }
        var state = player(playerUuid);
        players.put(playerUuid, state.withPendingMoney(
                TraderLedgerRules.subtractKnown(state.pendingMoney(), delivered)));
        setDirty();
    }

    /**
     * Opens a journaled delivery of the whole pending balance, tagged with a digest of player and
     * amount. Returns null when nothing is pending, or whatever begin returns when it declines.
     */
    public synchronized LegacyPendingDeliveries.Attempt beginPendingMoney(UUID playerUuid,
            LegacyRewardCutover.Descriptor descriptor) {
        requireUsable();
        int requested = pendingMoney(playerUuid);
        if (requested == 0) return null;
        var attempt = pendingDeliveries.begin(playerUuid, descriptor,
                LegacyPendingDeliveries.moneyDigest(playerUuid, requested), "b7_core:dollars",
                0, requested);
        if (attempt != null) setDirty();
        return attempt;
    }

    /**
     * An attempt stays current only while this journal owns it and the balance still equals the
     * amount and digest taken at begin. Any addPendingMoney after begin makes it stale.
     */
    public synchronized boolean currentPendingMoney(LegacyPendingDeliveries.Attempt attempt) {
        requireUsable();
        if (!pendingDeliveries.owns(attempt)) return false;
        UUID playerUuid = attempt.receipt().player();
        return pendingMoney(playerUuid) == attempt.receipt().requested()
                && LegacyPendingDeliveries.moneyDigest(playerUuid, pendingMoney(playerUuid))
                .equals(attempt.receipt().currentDigest());
    }

    /**
     * Closes an attempt after the caller reports how much was delivered and how much is left. The
     * player's balance changes only if the journal accepts the completion.
     */
    public synchronized boolean completePendingMoney(LegacyPendingDeliveries.Attempt attempt,
            int delivered, int remaining) {
        requireUsable();
        if (!pendingDeliveries.owns(attempt)) return false;
        UUID playerUuid = attempt.receipt().player();
        var state = player(playerUuid);
        String current = LegacyPendingDeliveries
                .moneyDigest(playerUuid, state.pendingMoney());
        // If the balance changed since begin, the attempt is held instead of completed and the
        // call returns false.
        if (!current.equals(attempt.receipt().currentDigest())
                || state.pendingMoney() != attempt.receipt().requested()) {
            holdPendingMoney(attempt);
            return false;
        }
        // The sum is taken as long so two large ints cannot overflow into a false match. Example:
        // pending 100, delivered 60, remaining 40 passes, while 60 and 30 throws.
        if (delivered < 0 || remaining < 0
                || (long) delivered + remaining != state.pendingMoney()) {
            throw new IllegalArgumentException("Unconfirmed pending money quantity");
        }
        var afterState = state.withPendingMoney(remaining);
        // The new balance is stored only after the journal records the completion, so a refused
        // completion leaves both the journal and the balance unchanged.
        if (!pendingDeliveries.complete(attempt, current,
                LegacyPendingDeliveries.moneyDigest(playerUuid, remaining), delivered, remaining)) {
            return false;
        }
        players.put(playerUuid, afterState);
        setDirty();
        return true;
    }

    /**
     * Marks dirty only when the journal reports that it changed the attempt's state.
     */
    public synchronized void holdPendingMoney(LegacyPendingDeliveries.Attempt attempt) {
        requireUsable();
        if (pendingDeliveries.hold(attempt)) setDirty();
    }

    /**
     * Stores the new tier and progress and returns them with the progress needed for the resulting
     * tier.
     */
    public synchronized TierResult addTierProgress(UUID playerUuid, int delta) {
        requireUsable();
        var state = player(playerUuid);
        var updated = TraderLedgerRules.addTierProgress(state.tier(), state.tierProgress(), delta);
        players.put(playerUuid, state.withTier(updated.tier(), updated.progress()));
        setDirty();
        return new TierResult(updated.tier(), updated.progress(), requiredProgress(updated.tier()));
    }

    public static int requiredProgress(int tier) {
        return TraderLedgerRules.requiredProgress(tier);
    }

    /**
     * Keeps the current key and the two before it. With epoch 10 it removes keys below 8; daily
     * keys are cut by world day the same way.
     */
    private void prune(long epoch, long day) {
        bought.keySet().removeIf(key -> key.stockEpoch() < epoch - 2L);
        sold.keySet().removeIf(key -> key.stockEpoch() < epoch - 2L);
        dailyBasics.keySet().removeIf(key -> key.worldDay() < day - 2L);
    }

    /**
     * Enforces the positive-only rule of the ledger maps.
     */
    private static <K> void putOrRemove(Map<K, Integer> values, K key, int quantity) {
        if (quantity > 0) {
            values.put(key, quantity);
        } else {
            values.remove(key);
        }
    }

    /**
     * Players are sorted by UUID and ledger entries by key string, so equal states always encode
     * to the same JSON. The journal shape is used only when delivery entries exist.
     */
    String encode() {
        // A quarantined instance writes back the string it failed to parse, not its empty maps.
        if (persistenceOrigin() == Origin.QUARANTINED) return preservedQuarantine();
        requireUsable();
        var persistence = new Persistence(
                players.values().stream()
                        .sorted(Comparator.comparing(PlayerState::playerUuid)).toList(),
                entries(bought), entries(sold), dailyEntries(dailyBasics),
                stockPeriods.entries());
        var journal = pendingDeliveries.entries();
        return DtcJson.toJson(journal.isEmpty() ? persistence : new JournalPersistence(
                persistence.players(), persistence.bought(), persistence.sold(),
                persistence.dailyBasics(), persistence.stockPeriods(), journal));
    }

    /**
     * Tries the richest shape first and falls back step by step. If all three fail, the legacy
     * failure is kept with the other two suppressed on it, and a quarantined instance is returned
     * instead of throwing.
     */
    static TraderEconomySavedData decode(String serialized) {
        RuntimeException journalFailure;
        try {
            var persistence = TraderSavedDataJson.decode(
                    serialized, JournalPersistence.class, false);
            return new TraderEconomySavedData(new Persistence(persistence.players(),
                    persistence.bought(), persistence.sold(), persistence.dailyBasics(),
                    persistence.stockPeriods()), persistence.pendingDeliveries());
        } catch (RuntimeException failure) {
            journalFailure = failure;
        }
        RuntimeException currentFailure;
        try {
            return new TraderEconomySavedData(
                    TraderSavedDataJson.decode(serialized, Persistence.class, false));
        } catch (RuntimeException failure) {
            currentFailure = failure;
        }
        // Legacy data has no stock periods, so it loads with an empty list.
        try {
            var persistence = TraderSavedDataJson.decode(
                    serialized, LegacyPersistence.class, false);
            return new TraderEconomySavedData(new Persistence(persistence.players(),
                    persistence.bought(), persistence.sold(), persistence.dailyBasics(), java.util.List.of()));
        } catch (RuntimeException failure) {
            failure.addSuppressed(currentFailure);
            failure.addSuppressed(journalFailure);
            return new TraderEconomySavedData(serialized, failure);
        }
    }

    /**
     * Current saved shape without the delivery journal.
     */
    private record Persistence(java.util.List<PlayerState> players,
            java.util.List<LedgerValue> bought, java.util.List<LedgerValue> sold,
            java.util.List<DailyValue> dailyBasics,
            java.util.List<TraderStockPeriods.Entry> stockPeriods) {
    }

    /**
     * Current shape plus journal entries, written only when the journal is non-empty.
     */
    private record JournalPersistence(java.util.List<PlayerState> players,
            java.util.List<LedgerValue> bought, java.util.List<LedgerValue> sold,
            java.util.List<DailyValue> dailyBasics,
            java.util.List<TraderStockPeriods.Entry> stockPeriods,
            java.util.List<LegacyPendingDeliveries.Receipt> pendingDeliveries) {
    }

    private record LegacyPersistence(java.util.List<PlayerState> players,
            java.util.List<LedgerValue> bought, java.util.List<LedgerValue> sold,
            java.util.List<DailyValue> dailyBasics) {
    }

    private record LedgerKey(UUID playerUuid, UUID traderUuid, long stockEpoch, String itemId) {}

    private record DailyKey(UUID playerUuid, UUID traderUuid, long worldDay, String itemId) {}

    private record LedgerValue(LedgerKey key, int quantity) {}

    private record DailyValue(DailyKey key, int quantity) {}

    /**
     * The compact constructor validates every instance, including those made by the with-methods
     * and by decode. A tier outside 1 to 6 or a negative value throws.
     */
    public record PlayerState(UUID playerUuid, int tier, int tierProgress, int pendingMoney) {
        public PlayerState {
            if (tier < 1 || tier > 6 || tierProgress < 0 || pendingMoney < 0) {
                throw new IllegalArgumentException("invalid player economy state");
            }
        }

        static PlayerState initial(UUID playerUuid) {
            return new PlayerState(playerUuid, 1, 0, 0);
        }

        PlayerState withPendingMoney(int pendingMoney) {
            return new PlayerState(playerUuid, tier, tierProgress, pendingMoney);
        }

        PlayerState withTier(int tier, int progress) {
            return new PlayerState(playerUuid, tier, progress, pendingMoney);
        }
    }

    public record TierResult(int tier, int progress, int required) {}

    /**
     * Rejects null keys, negative quantities and keys already present. Zero quantities are
     * accepted on load.
     */
    private static <K> void putUnique(Map<K, Integer> values, K key, int quantity) {
        if (key == null || quantity < 0 || values.putIfAbsent(key, quantity) != null) {
            throw new IllegalArgumentException("invalid or duplicate persisted ledger entry");
        }
    }

    /**
     * The sort uses the record's string form, which gives a stable order but not a numeric one for
     * epochs.
     */
    private static java.util.List<LedgerValue> entries(Map<LedgerKey, Integer> values) {
        var result = new ArrayList<LedgerValue>();
        values.forEach((key, quantity) -> result.add(new LedgerValue(key, quantity)));
        result.sort(Comparator.comparing(value -> value.key().toString()));
        return java.util.List.copyOf(result);
    }

    private static java.util.List<DailyValue> dailyEntries(Map<DailyKey, Integer> values) {
        var result = new ArrayList<DailyValue>();
        values.forEach((key, quantity) -> result.add(new DailyValue(key, quantity)));
        result.sort(Comparator.comparing(value -> value.key().toString()));
        return java.util.List.copyOf(result);
    }

    /**
     * Treats a missing list in parsed JSON as empty.
     */
    private static <T> java.util.List<T> safe(java.util.List<T> values) {
        return values == null ? java.util.List.of() : values;
    }
}

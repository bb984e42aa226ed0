/*
 * Keeps one safezone binding per capital settlement, plus the one-time greeting reward claims
 * players make against those bindings, and persists both as a fixed binary layout wrapped in a
 * byte-buffer codec. Bindings enter through bind once validateBinding has checked them against the
 * registered capital and trader records. They then move from UNSECURED to SECURING, where
 * reserveWave hands out rising wave serials, and on to SECURED, after which the trader can be
 * released. Greeting claims need a secured, released binding and then track how much of the fixed
 * reward is still pending. A failed decode empties the store and marks it unhealthy, so every
 * instance reader, mutator and encode throws after that.
 */
package de.quavero.settlements.runtime.safezone;

import com.mojang.serialization.Codec;

import de.calsator.world.port211.Port211;
import de.calsator.world.port211.SrvPort;
import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.runtime.api.ExternalCapitalRegistration;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.SettlementRecord;
import de.quavero.settlements.runtime.api.TraderSafezoneGeometry;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.AABB;

/** Authoritative, atomic storage for exactly one safezone per capital UUID. */
public final class TraderSafezoneSavedData extends Port211.CodecSavedData {
    private static final int MAGIC = 0x54535A44; // "TSZD"
    private static final int VERSION = 2;
    /**
     * Upper bound on bindings, enforced both by bind and when decoding the stored count.
     */
    private static final int MAX_BINDINGS = 4_096;
    /**
     * Claim cap shared by claimGreetingReward, which throws at this size, and decode, which
     * rejects any stored count above it.
     */
    static final int MAX_GREETING_CLAIMS = 32_768;
    public static final int GREETING_REWARD_AMOUNT = 10;
    /**
     * Size bound checked on both sides: decode rejects larger input and encode throws rather than
     * return a longer array.
     */
    private static final int MAX_BYTES = 8 * 1_024 * 1_024;
    /**
     * The factory builds an empty, healthy store; the codec maps stored bytes through decode and
     * the store back through encode.
     */
    public static final Port211.SavedType<TraderSafezoneSavedData> TYPE = new Port211.SavedType<>(
            ResourceLocation.fromNamespaceAndPath("b7_settlements", "trader_safezones"),
            TraderSafezoneSavedData::new,
            Codec.BYTE_BUFFER.xmap(TraderSafezoneSavedData::decode, data -> ByteBuffer.wrap(data.encode())));

    /**
     * Each value is stored under its own settlementUuid, because bind, replace and decode all use
     * the view's UUID as the key.
     */
    private final Map<UUID, View> zones = new HashMap<>();
    /**
     * One entry per settlement and player pair; entries are replaced with new records but never
     * removed, except when a failed decode clears the map.
     */
    private final Map<GreetingKey, GreetingReward> greetingRewards = new HashMap<>();
    /**
     * Set to false only by a failed decode; requireHealthy then makes the store unusable.
     */
    private boolean healthy = true;

    /** Immutable identity-keyed greeting claim and aggregate delivery record. */
    public record GreetingReward(
            UUID settlementUuid, UUID playerUuid, int awarded, int pending, boolean recoveryRequired) {
        /**
         * Rules enforced for every reward: awarded is always exactly 10, pending stays between 0
         * and awarded, and recovery can only be flagged while something is pending. For example,
         * (10, 3, true) is accepted, (10, 0, true) is rejected and (10, 0, false) means the reward
         * was fully delivered.
         */
        public GreetingReward {
            settlementUuid = Objects.requireNonNull(settlementUuid, "settlement UUID");
            playerUuid = Objects.requireNonNull(playerUuid, "player UUID");
            if (awarded != GREETING_REWARD_AMOUNT
                    || pending < 0
                    || pending > awarded
                    || recoveryRequired && pending == 0) {
                throw new IllegalArgumentException("invalid safezone greeting reward");
            }
        }
    }

    /**
     * Map key for greeting claims; record equality over both UUIDs is what limits each player to
     * one claim per settlement.
     */
    private record GreetingKey(UUID settlementUuid, UUID playerUuid) {
        private GreetingKey {
            settlementUuid = Objects.requireNonNull(settlementUuid, "settlement UUID");
            playerUuid = Objects.requireNonNull(playerUuid, "player UUID");
        }
    }

    /** Immutable persisted safezone binding for one capital. */
    public record View(
            String stableOccurrenceId,
            UUID settlementUuid,
            UUID traderPoiUuid,
            String dimension,
            BlockPos canonicalTraderAnchor,
            TraderSafezoneGeometry geometry,
            TraderSafezonePhase phase,
            boolean releasedTrader,
            long waveSerial,
            long nextWaveGameTime) {

        /**
         * Both UUIDs must be the ones derived from stableOccurrenceId, so a view cannot pair an
         * occurrence with some other settlement or trader identity.
         */
        public View {
            if (!ExternalCapitalRegistration.stableSettlementUuid(stableOccurrenceId).equals(settlementUuid)
                    || !ExternalCapitalRegistration.stableTraderPoiUuid(stableOccurrenceId).equals(traderPoiUuid)) {
                throw new IllegalArgumentException("safezone identity differs from external capital");
            }
            requireDimension(dimension);
            // Stores an immutable copy of the position, so the record does not hold onto a
            // position object that can still change.
            canonicalTraderAnchor = Objects.requireNonNull(canonicalTraderAnchor, "canonical trader").immutable();
            geometry = copyGeometry(Objects.requireNonNull(geometry, "geometry"));
            Objects.requireNonNull(phase, "phase");
            // The trader occupies two cells, so both the anchor and the block above it must lie
            // inside the safezone area.
            if (!TraderSafezoneGeometry.containsCell(geometry.area(), canonicalTraderAnchor)
                    || !TraderSafezoneGeometry.containsCell(geometry.area(), canonicalTraderAnchor.above())) {
                throw new IllegalArgumentException("canonical trader must lie inside safezone");
            }
            // Progress rules: serial and deadline are both zero or both positive, UNSECURED keeps
            // them at zero, and only a SECURED zone may have a released trader. For example,
            // SECURING with serial 2 and deadline 4800 is valid, while serial 0 with deadline 100
            // is not.
            if (waveSerial < 0 || nextWaveGameTime < 0
                    || releasedTrader && phase != TraderSafezonePhase.SECURED
                    || phase == TraderSafezonePhase.UNSECURED
                            && (waveSerial != 0 || nextWaveGameTime != 0)
                    || waveSerial == 0 && nextWaveGameTime != 0
                    || waveSerial > 0 && nextWaveGameTime == 0) {
                throw new IllegalArgumentException("invalid persistent safezone progress");
            }
        }
    }

    /** Loads or creates the server-wide safezone store. */
    public static TraderSafezoneSavedData get(MinecraftServer server) {
        // Server-thread check comes first; the synchronized instance methods do not check the
        // thread.
        requireServerThread(server);
        return getOrCreate(SrvPort.storage(server), Port211.dataPath(server));
    }

    /** Inspects the store without creating an absent resource. */
    public static TraderSafezoneSavedData find(MinecraftServer server) {
        requireServerThread(server);
        return find(SrvPort.storage(server), Port211.dataPath(server));
    }

    private static void requireServerThread(MinecraftServer server) {
        if (!Objects.requireNonNull(server, "server").isSameThread()) {
            throw new IllegalStateException(
                    "trader safezone access requires the Minecraft server thread");
        }
    }

    /**
     * find runs first and throws when a file exists but did not load, so an unreadable file is not
     * covered over by a freshly created empty store.
     */
    static TraderSafezoneSavedData getOrCreate(DimensionDataStorage storage, Path dataDir) {
        TraderSafezoneSavedData existing = find(storage, dataDir);
        return existing == null
                ? storage.computeIfAbsent(TYPE.factory(), TYPE.name())
                : existing;
    }

    static TraderSafezoneSavedData find(DimensionDataStorage storage, Path dataDir) {
        // An instance already held by the storage is returned as is, even if its decode left it
        // unhealthy.
        TraderSafezoneSavedData loaded = storage.get(TYPE.factory(), TYPE.name());
        if (loaded != null) {
            return loaded;
        }
        Path persisted = SrvPort.savedDataFile(dataDir, TYPE);
        // With NOFOLLOW_LINKS, only a path known to be absent counts as a fresh world; a path
        // whose status cannot be determined falls through to the exception.
        if (Files.notExists(persisted, LinkOption.NOFOLLOW_LINKS)) {
            return null;
        }
        throw new IllegalStateException(
                "safezone file exists or is inaccessible but could not be loaded; explicit recovery required: " + persisted);
    }

    /**
     * Returns the stored view itself, which is safe to share because it is an immutable record.
     */
    public synchronized Optional<View> state(UUID capitalUuid) {
        requireHealthy();
        return Optional.ofNullable(zones.get(Objects.requireNonNull(capitalUuid, "settlement UUID")));
    }

    /**
     * Sorted by capital UUID, so encode writes the same bytes for the same content whatever order
     * the map iterates in.
     */
    public synchronized List<View> states() {
        requireHealthy();
        return zones.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(Map.Entry::getValue)
                .toList();
    }

    /**
     * Reports the binding count; no method here removes a binding except a failed decode, so a
     * larger value means more bindings have been added.
     */
    public synchronized long bindingRevision() {
        requireHealthy();
        return zones.size();
    }

    public synchronized Optional<GreetingReward> greetingReward(
            UUID settlementUuid, UUID playerUuid) {
        requireHealthy();
        return Optional.ofNullable(greetingRewards.get(new GreetingKey(settlementUuid, playerUuid)));
    }

    /**
     * Same ordering as encode uses: settlement UUID first, then player UUID.
     */
    public synchronized List<GreetingReward> greetingRewards() {
        requireHealthy();
        return greetingRewards.values().stream()
                .sorted(Comparator.comparing(GreetingReward::settlementUuid)
                        .thenComparing(GreetingReward::playerUuid))
                .toList();
    }

    /** Atomically records the fixed single claim; a second attempt leaves the original untouched. */
    public synchronized boolean claimGreetingReward(UUID settlementUuid, UUID playerUuid) {
        // requireState also performs the health check and throws for a capital with no binding.
        View state = requireState(settlementUuid);
        if (state.phase() != TraderSafezonePhase.SECURED || !state.releasedTrader()) {
            throw new IllegalStateException("safezone greeting requires a secured, released trader");
        }
        GreetingKey key = new GreetingKey(settlementUuid, playerUuid);
        // A repeat claim returns false before the size check, so it still succeeds quietly even
        // when the store is full.
        if (greetingRewards.containsKey(key)) {
            return false;
        }
        if (greetingRewards.size() >= MAX_GREETING_CLAIMS) {
            throw new IllegalStateException("safezone greeting claim limit exceeded; existing claims retained");
        }
        // A new claim starts with the whole reward pending; delivery is recorded separately
        // through recordGreetingDelivery.
        greetingRewards.put(key, new GreetingReward(
                settlementUuid, playerUuid, GREETING_REWARD_AMOUNT, GREETING_REWARD_AMOUNT, false));
        setDirty();
        return true;
    }

    /** Persists only the actually inserted amount; zero preserves the pending reward. */
    public synchronized void recordGreetingDelivery(
            UUID settlementUuid, UUID playerUuid, int insertedAmount) {
        requireHealthy();
        GreetingKey key = new GreetingKey(settlementUuid, playerUuid);
        GreetingReward claim = greetingRewards.get(key);
        if (claim == null) {
            throw new IllegalStateException("safezone greeting was not claimed");
        }
        if (claim.recoveryRequired()) {
            throw new IllegalStateException("safezone greeting requires explicit recovery");
        }
        // Worked case: pending 10 and inserted 4 leaves 6 pending; inserted 11 or -1 throws and
        // the claim is left unchanged.
        if (insertedAmount < 0 || insertedAmount > claim.pending()) {
            throw new IllegalArgumentException("safezone greeting delivery exceeds pending reward");
        }
        // A zero insert changes nothing and does not mark the data dirty.
        if (insertedAmount == 0) {
            return;
        }
        // The recovery flag can be written as false here, because the check above has already
        // thrown for any claim that needs recovery.
        greetingRewards.put(key, new GreetingReward(
                settlementUuid,
                playerUuid,
                claim.awarded(),
                claim.pending() - insertedAmount,
                false));
        setDirty();
    }

    /** Marks a pending greeting as requiring explicit recovery. */
    synchronized void requireGreetingRecovery(UUID settlementUuid, UUID playerUuid) {
        // Rejects claims that are absent or already delivered, since GreetingReward forbids
        // flagging recovery when nothing is pending.
        requireHealthy();
        GreetingKey key = new GreetingKey(settlementUuid, playerUuid);
        GreetingReward claim = greetingRewards.get(key);
        if (claim == null || claim.pending() == 0) {
            throw new IllegalStateException("no pending safezone greeting to recover");
        }
        // Repeat calls are idempotent and do not mark the data dirty again.
        if (claim.recoveryRequired()) {
            return;
        }
        greetingRewards.put(key, new GreetingReward(
                settlementUuid, playerUuid, claim.awarded(), claim.pending(), true));
        setDirty();
    }

    /** Inserts a complete binding exactly once; an identical rebind is a no-op. */
    public synchronized boolean bind(
            String stableOccurrenceId,
            SettlementRecord registeredCapital,
            PoiRecord registeredTrader,
            TraderSafezoneGeometry geometry) {
        // Validation runs before the lookup, so even an identical rebind must pass all the checks
        // against the current registry records.
        requireHealthy();
        View candidate = validateBinding(
                stableOccurrenceId, registeredCapital, registeredTrader, geometry);
        UUID capitalId = candidate.settlementUuid();
        View existing = zones.get(capitalId);
        if (existing != null) {
            // sameBinding ignores phase, release and wave progress, so rebinding a capital that
            // has already been secured still returns false instead of resetting it.
            if (!sameBinding(existing, candidate)) {
                throw new IllegalStateException(
                        "safezone geometry or canonical identity differs from persisted binding");
            }
            return false;
        }
        // The limit counts only new capitals; rebinding an existing capital returns earlier and
        // never reaches this check.
        if (zones.size() >= MAX_BINDINGS) {
            throw new IllegalStateException("safezone binding limit exceeded");
        }
        zones.put(capitalId, candidate);
        setDirty();
        return true;
    }

    /**
     * Static and free of side effects: it cross-checks the stable identity, the capital and trader
     * records and their shared dimension, then builds a fresh UNSECURED view with zero progress.
     * The View constructor then checks the geometry against the trader anchor.
     */
    public static View validateBinding(
            String stableOccurrenceId,
            SettlementRecord registeredCapital,
            PoiRecord registeredTrader,
            TraderSafezoneGeometry geometry) {
        SettlementRecord capital = Objects.requireNonNull(registeredCapital, "registered capital");
        PoiRecord trader = Objects.requireNonNull(registeredTrader, "registered trader");
        UUID capitalId = ExternalCapitalRegistration.stableSettlementUuid(stableOccurrenceId);
        UUID traderId = ExternalCapitalRegistration.stableTraderPoiUuid(stableOccurrenceId);
        // The capital must be a CITY whose designated trader is this trader. The trader must
        // belong back to that capital, have an anchor and no mission tier, and share the capital's
        // dimension.
        if (!capitalId.equals(capital.settlementUuid())
                || capital.size() != SettlementSize.CITY
                || !traderId.equals(capital.traderPoiUuid())
                || !capital.poiUuids().contains(traderId)
                || !traderId.equals(trader.poiUuid())
                || !capitalId.equals(trader.settlementUuid())
                || trader.traderAnchor() == null
                || trader.missionTier() != null
                || !Objects.equals(capital.dimension(), trader.dimension())
                || !Objects.equals(capital.dimension(), trader.traderAnchor().position().dimension())) {
            throw new IllegalArgumentException(
                    "safezone requires its registered external capital and canonical trader");
        }
        // The trader anchor's block position becomes the canonical anchor and must lie within both
        // the capital's and the trader's world bounds.
        BlockPos trigger = trader.traderAnchor().position().blockPos();
        if (capital.worldBounds() == null
                || trader.worldBounds() == null
                || !capital.worldBounds().contains(trigger)
                || !trader.worldBounds().contains(trigger)) {
            throw new IllegalArgumentException("canonical trader outside registered bounds");
        }
        return new View(
                stableOccurrenceId,
                capitalId,
                traderId,
                capital.dimension(),
                trigger,
                geometry,
                TraderSafezonePhase.UNSECURED,
                false,
                0L,
                0L);
    }

    /**
     * Returns false for a zone already SECURING or SECURED, so repeated calls are harmless;
     * progress is written as zero to keep the UNSECURED invariant.
     */
    public synchronized boolean beginSecuring(UUID capitalUuid) {
        View existing = requireState(capitalUuid);
        if (existing.phase() != TraderSafezonePhase.UNSECURED) {
            return false;
        }
        replace(existing, TraderSafezonePhase.SECURING, false, 0L, 0L);
        return true;
    }

    public synchronized boolean markSecured(UUID capitalUuid) {
        View existing = requireState(capitalUuid);
        if (existing.phase() == TraderSafezonePhase.SECURED) {
            return false;
        }
        // UNSECURED cannot skip straight to SECURED; it must pass through beginSecuring first.
        if (existing.phase() != TraderSafezonePhase.SECURING) {
            throw new IllegalStateException("only a securing safezone can become secured");
        }
        // The wave serial and deadline reached so far are kept; the release flag stays false until
        // releaseTrader is called.
        replace(existing, TraderSafezonePhase.SECURED, false,
                existing.waveSerial(), existing.nextWaveGameTime());
        return true;
    }

    /**
     * Only allowed once SECURED; a second call returns false without marking the data dirty.
     */
    public synchronized boolean releaseTrader(UUID capitalUuid) {
        View existing = requireState(capitalUuid);
        if (existing.phase() != TraderSafezonePhase.SECURED) {
            throw new IllegalStateException("trader cannot be released before safezone is secured");
        }
        if (existing.releasedTrader()) {
            return false;
        }
        replace(existing, existing.phase(), true,
                existing.waveSerial(), existing.nextWaveGameTime());
        return true;
    }

    /** Atomically reserves the next wave serial and its deadline. */
    public synchronized long reserveWave(UUID capitalUuid, long nextWaveGameTime) {
        View existing = requireState(capitalUuid);
        if (existing.phase() != TraderSafezonePhase.SECURING) {
            throw new IllegalStateException("waves require an active securing phase");
        }
        if (nextWaveGameTime <= existing.nextWaveGameTime()) {
            throw new IllegalArgumentException("next wave deadline must advance");
        }
        // incrementExact throws ArithmeticException at Long.MAX_VALUE instead of wrapping around
        // to a negative serial.
        long sequence = Math.incrementExact(existing.waveSerial());
        replace(existing, existing.phase(), false, sequence, nextWaveGameTime);
        return sequence;
    }

    /**
     * Goes through state so that the health check and the null check on the UUID apply to every
     * transition.
     */
    private View requireState(UUID capitalUuid) {
        return state(capitalUuid)
                .orElseThrow(() -> new IllegalStateException("safezone is not registered"));
    }

    /**
     * Shared by all phase transitions: identity, anchor and geometry are copied from the existing
     * view, and the View constructor checks the new progress values again.
     */
    private void replace(View existing, TraderSafezonePhase phase, boolean releasedTrader,
                         long waveSerial, long nextWaveGameTime) {
        zones.put(existing.settlementUuid(), new View(
                existing.stableOccurrenceId(),
                existing.settlementUuid(),
                existing.traderPoiUuid(),
                existing.dimension(),
                existing.canonicalTraderAnchor(),
                existing.geometry(),
                phase,
                releasedTrader,
                waveSerial,
                nextWaveGameTime));
        setDirty();
    }

    /**
     * Compares identity and geometry only; phase, release and wave fields are left out on purpose,
     * so bind treats a binding with progress as the same binding.
     */
    private static boolean sameBinding(View existing, View candidate) {
        return existing.stableOccurrenceId().equals(candidate.stableOccurrenceId())
                && existing.settlementUuid().equals(candidate.settlementUuid())
                && existing.traderPoiUuid().equals(candidate.traderPoiUuid())
                && existing.dimension().equals(candidate.dimension())
                && existing.canonicalTraderAnchor().equals(candidate.canonicalTraderAnchor())
                && existing.geometry().equals(candidate.geometry());
    }

    /**
     * Encoding an unhealthy store throws, so an emptied store left by a failed decode is never
     * turned back into bytes.
     */
    public synchronized byte[] encode() {
        requireHealthy();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            // The count comes from the map, and the loop walks the same entries in sorted order,
            // so the count matches the number of records written.
            out.writeInt(zones.size());
            for (View state : states()) {
                writeString(out, state.stableOccurrenceId());
                writeUuid(out, state.settlementUuid());
                writeUuid(out, state.traderPoiUuid());
                writeString(out, state.dimension());
                writePos(out, state.canonicalTraderAnchor());
                writeGeometry(out, state.geometry());
                // The byte codes must stay in step with the phase switch in decode.
                out.writeByte(switch (state.phase()) {
                    case UNSECURED -> 0;
                    case SECURING -> 1;
                    case SECURED -> 2;
                });
                out.writeByte(state.releasedTrader() ? 1 : 0);
                out.writeLong(state.waveSerial());
                out.writeLong(state.nextWaveGameTime());
            }
            // The greeting section is always written, so output is always version 2 even when the
            // input was version 1.
            out.writeInt(greetingRewards.size());
            for (GreetingReward claim : greetingRewards()) {
                writeUuid(out, claim.settlementUuid());
                writeUuid(out, claim.playerUuid());
                out.writeInt(claim.awarded());
                out.writeInt(claim.pending());
                out.writeByte(claim.recoveryRequired() ? 1 : 0);
            }
            // Checked after building the bytes, so an oversized store throws here instead of
            // producing data that decode would refuse.
            if (bytes.size() > MAX_BYTES) {
                throw new IllegalStateException("safezone encoding exceeds bounded size");
            }
            return bytes.toByteArray();
        } catch (IOException exception) {
            throw new IllegalStateException("in-memory safezone encoding failed", exception);
        }
    }

    /**
     * Never throws on bad input: any RuntimeException during parsing is caught, and the partly
     * filled store is cleared and marked unhealthy.
     */
    public static TraderSafezoneSavedData decode(ByteBuffer bytes) {
        TraderSafezoneSavedData data = new TraderSafezoneSavedData();
        try {
            // Reads through a duplicate, so the caller's buffer position is not moved.
            ByteBuffer in = bytes.duplicate();
            // Twelve bytes cover the magic, version and count header; these checks come before
            // anything else is parsed.
            if (in.remaining() < 12 || in.remaining() > MAX_BYTES || in.getInt() != MAGIC) {
                throw new IllegalArgumentException("invalid safezone header");
            }
            int version = in.getInt();
            // Version 1 data has no greeting section; it is still loaded, and everything is
            // written back as version 2.
            if (version != 1 && version != VERSION) {
                throw new IllegalArgumentException("unknown safezone version");
            }
            int count = in.getInt();
            if (count < 0 || count > MAX_BINDINGS) {
                throw new IllegalArgumentException("invalid safezone count");
            }
            for (int index = 0; index < count; index++) {
                String stableOccurrence = readString(in);
                UUID capitalId = readUuid(in);
                UUID traderId = readUuid(in);
                String dimension = readString(in);
                BlockPos trigger = readPos(in);
                TraderSafezoneGeometry geometry = readGeometry(in);
                TraderSafezonePhase phase = switch (in.get()) {
                    case 0 -> TraderSafezonePhase.UNSECURED;
                    case 1 -> TraderSafezonePhase.SECURING;
                    case 2 -> TraderSafezonePhase.SECURED;
                    default -> throw new IllegalArgumentException("unknown safezone phase");
                };
                byte released = in.get();
                if (released != 0 && released != 1) {
                    throw new IllegalArgumentException("invalid released flag");
                }
                View state = new View(
                        stableOccurrence,
                        capitalId,
                        traderId,
                        dimension,
                        trigger,
                        geometry,
                        phase,
                        released == 1,
                        in.getLong(),
                        in.getLong());
                // putIfAbsent finds two records that share a capital UUID, which a plain put would
                // silently overwrite.
                if (data.zones.putIfAbsent(state.settlementUuid(), state) != null) {
                    throw new IllegalArgumentException("duplicate safezone identity");
                }
            }
            // Bindings are decoded first, so each greeting claim can be checked against its
            // binding below.
            if (version >= 2) {
                int rewards = in.getInt();
                // Each claim takes 41 bytes: two UUIDs of 16 bytes, two ints and one flag byte.
                // With 100 bytes left, a count above 2 is rejected before any looping.
                if (rewards < 0
                        || rewards > MAX_GREETING_CLAIMS
                        || rewards > in.remaining() / (2 * 16 + 2 * Integer.BYTES + 1)) {
                    throw new IllegalArgumentException("invalid safezone greeting count");
                }
                for (int index = 0; index < rewards; index++) {
                    UUID settlementUuid = readUuid(in);
                    UUID playerUuid = readUuid(in);
                    int awarded = in.getInt();
                    int pending = in.getInt();
                    byte recovery = in.get();
                    if (recovery != 0 && recovery != 1) {
                        throw new IllegalArgumentException("invalid safezone greeting recovery flag");
                    }
                    GreetingReward claim = new GreetingReward(
                            settlementUuid, playerUuid, awarded, pending, recovery == 1);
                    // Keeps the same rule as claimGreetingReward: a claim is valid only for a
                    // secured binding whose trader has been released.
                    View state = data.zones.get(claim.settlementUuid());
                    if (state == null
                            || state.phase() != TraderSafezonePhase.SECURED
                            || !state.releasedTrader()) {
                        throw new IllegalArgumentException("greeting claim without secured, released binding");
                    }
                    GreetingKey key = new GreetingKey(claim.settlementUuid(), claim.playerUuid());
                    if (data.greetingRewards.putIfAbsent(key, claim) != null) {
                        throw new IllegalArgumentException("duplicate safezone greeting claim");
                    }
                }
            }
            // The whole buffer must be used up; leftover bytes make the data fail to load.
            if (in.hasRemaining()) {
                throw new IllegalArgumentException("trailing safezone bytes");
            }
        } catch (RuntimeException ignored) {
            // Clearing both maps means nothing from a partial parse stays in memory; together with
            // the health flag, every later access throws.
            data.zones.clear();
            data.greetingRewards.clear();
            data.healthy = false;
        }
        return data;
    }

    /**
     * Field order and byte codes must match readGeometry exactly.
     */
    private static void writeGeometry(DataOutputStream out, TraderSafezoneGeometry geometry) throws IOException {
        out.writeInt(geometry.version());
        writeBox(out, geometry.area());
        writePos(out, geometry.gateMaster());
        // Only horizontal facings are stored; up or down throws, and the encode caller turns that
        // into a failed save.
        out.writeByte(switch (geometry.gateFacing()) {
            case NORTH -> 0;
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> throw new IllegalArgumentException("vertical gate");
        });
        out.writeInt(geometry.lamps().size());
        for (BlockPos lamp : geometry.lamps()) {
            writePos(out, lamp);
        }
        writePos(out, geometry.generator());
        writePos(out, geometry.bunkerHatch());
        writePos(out, geometry.bunkerHideAnchor());
        writeBox(out, geometry.bunkerInterior());
    }

    /**
     * Parses the same layout writeGeometry produces; the TraderSafezoneGeometry constructor then
     * performs any further checks.
     */
    private static TraderSafezoneGeometry readGeometry(ByteBuffer in) {
        int version = in.getInt();
        AABB area = readBox(in);
        BlockPos gateMaster = readPos(in);
        Direction facing = switch (in.get()) {
            case 0 -> Direction.NORTH;
            case 1 -> Direction.EAST;
            case 2 -> Direction.SOUTH;
            case 3 -> Direction.WEST;
            default -> throw new IllegalArgumentException("invalid gate direction");
        };
        int lampCount = in.getInt();
        // One to sixty-four lamps are accepted, which bounds the list allocation before the lamp
        // positions are read.
        if (lampCount < 1 || lampCount > 64) {
            throw new IllegalArgumentException("invalid lamp count");
        }
        List<BlockPos> lamps = new ArrayList<>(lampCount);
        for (int index = 0; index < lampCount; index++) {
            lamps.add(readPos(in));
        }
        // Java evaluates arguments left to right, so the four trailing reads take generator,
        // hatch, hide anchor and interior in the order they were written.
        return new TraderSafezoneGeometry(version, area, gateMaster, facing,
                lamps, readPos(in), readPos(in), readPos(in), readBox(in));
    }

    /**
     * Builds the geometry again from its own accessors, so the View constructor stores a geometry
     * it created itself.
     */
    private static TraderSafezoneGeometry copyGeometry(TraderSafezoneGeometry geometry) {
        return new TraderSafezoneGeometry(
                geometry.version(), geometry.area(), geometry.gateMaster(), geometry.gateFacing(),
                geometry.lamps(), geometry.generator(), geometry.bunkerHatch(),
                geometry.bunkerHideAnchor(), geometry.bunkerInterior());
    }

    /**
     * Accepts a namespaced id of up to 255 characters, such as minecraft:overworld, using only
     * lowercase ASCII letters, digits and a few punctuation marks.
     */
    private static void requireDimension(String dimension) {
        if (dimension == null || dimension.length() > 255
                || !dimension.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")) {
            throw new IllegalArgumentException("invalid safezone dimension");
        }
    }

    /**
     * The length prefix counts bytes; readString accepts only 1 to 255 bytes, all below 0x80.
     */
    private static void writeString(DataOutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String readString(ByteBuffer in) {
        int length = in.getInt();
        if (length < 1 || length > 255 || length > in.remaining()) {
            throw new IllegalArgumentException("invalid string length");
        }
        byte[] raw = new byte[length];
        in.get(raw);
        for (byte value : raw) {
            // Any byte with the high bit set lies outside ASCII and is rejected instead of being
            // decoded as a replacement character.
            if (value < 0) {
                throw new IllegalArgumentException("noncanonical string bytes");
            }
        }
        return new String(raw, StandardCharsets.US_ASCII);
    }

    /**
     * Sixteen bytes, with the most significant half first, matching readUuid's read order.
     */
    private static void writeUuid(DataOutputStream out, UUID value) throws IOException {
        out.writeLong(value.getMostSignificantBits());
        out.writeLong(value.getLeastSignificantBits());
    }

    private static UUID readUuid(ByteBuffer in) {
        return new UUID(in.getLong(), in.getLong());
    }

    private static void writePos(DataOutputStream out, BlockPos value) throws IOException {
        out.writeInt(value.getX());
        out.writeInt(value.getY());
        out.writeInt(value.getZ());
    }

    /**
     * Reads x, y and z in the order writePos writes them.
     */
    private static BlockPos readPos(ByteBuffer in) {
        return new BlockPos(in.getInt(), in.getInt(), in.getInt());
    }

    /**
     * Coordinates are cast to int, which drops any fractional part; this store is meant for
     * block-aligned boxes.
     */
    private static void writeBox(DataOutputStream out, AABB value) throws IOException {
        out.writeInt((int) value.minX);
        out.writeInt((int) value.minY);
        out.writeInt((int) value.minZ);
        out.writeInt((int) value.maxX);
        out.writeInt((int) value.maxY);
        out.writeInt((int) value.maxZ);
    }

    private static AABB readBox(ByteBuffer in) {
        int minX = in.getInt();
        int minY = in.getInt();
        int minZ = in.getInt();
        int maxX = in.getInt();
        int maxY = in.getInt();
        int maxZ = in.getInt();
        // Each axis must have a positive extent; a box with minX 0 and maxX 0, for example, is
        // rejected as invalid.
        if (maxX <= minX || maxY <= minY || maxZ <= minZ) {
            throw new IllegalArgumentException("invalid encoded bounds");
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Called by every public instance accessor and mutator, directly or through requireState.
     */
    private void requireHealthy() {
        if (!healthy) {
            throw new IllegalStateException("trader safezone data requires explicit recovery");
        }
    }
}

/*
 * Keeps per-node loot contents for a Minecraft server's saved-data storage. Each state is keyed by
 * a stable node key plus a context UUID, which is either BASE_CONTEXT_UUID or the mission UUID
 * that currently occupies the node's POI. Callers open a node through openOrCreate, which resolves
 * the context with contextUuid and generates contents once. Later writes pass the revision they
 * read and fail on a mismatch, and every successful mutation calls setDirty. Mission lifecycle
 * methods edit missionContexts and a per-POI last-start-day map that gates repeats. CODEC writes
 * sorted JSON as bytes; a failed decode yields an instance flagged for recovery whose mutators
 * refuse work.
 */
package de.quavero.settlements.runtime.loot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.datafixers.util.Either;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;

import de.calsator.world.port211.Port211;
import de.calsator.world.port211.SrvPort;
import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.crypto.Hashing;
import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.common.util.AssetIds;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.api.WorldLootNode;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

/**
 * Durable world-owned loot initialization and depletion state.
 *
 * <p>States are keyed by the stable node key, which starts with the POI UUID, and by the current
 * mission UUID or the separate base UUID, so base and mission contents stay independent.
 */
public final class LootNodeSavedData extends Port211.CodecSavedData {
    /**
     * Used only by decodeSafely, to report a save that could not be decoded.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Context returned by contextUuid when a POI has no mission entry. requireMissionIds and
     * MissionLootContext both reject it as a mission UUID, so base and mission states can never
     * share a StateKey.
     */
    public static final UUID BASE_CONTEXT_UUID = new UUID(0L, 0L);
    /**
     * Hash carried by AcceptanceSnapshot.absent(). It is produced by the same Hashing.sha256 call
     * as real snapshots, so the absent snapshot passes the same format check in the snapshot
     * constructor.
     */
    private static final String ABSENT_ACCEPTANCE_SHA256 = Hashing.sha256(
            "DTC_LOOT_NODE_STATES_ACCEPTANCE_V1\0ABSENT".getBytes(StandardCharsets.UTF_8));
    /**
     * The only JSON keys that rejectUnsupportedStackFields accepts inside a persisted stack
     * object. Any other key fails the whole load, which then falls back to a recovery instance.
     */
    private static final Set<String> STACK_FIELDS = Set.of(
            "item_id", "quantity", "damage", "quality_tier", "quality_owners");

    /**
     * Decoding accepts either a JSON string or a byte buffer. Both branches end in decodeSafely,
     * so malformed input produces a recovery-flagged instance instead of an exception. Encoding
     * always takes the byte-buffer branch, wrapping the UTF-8 bytes of encodeForStorage.
     */
    private static final Codec<LootNodeSavedData> CODEC =
            Codec.either(Codec.STRING, Codec.BYTE_BUFFER)
                    .xmap(either -> either.map(LootNodeSavedData::decodeSafely,
                                    LootNodeSavedData::decodeUtf8Safely),
                            data -> Either.right(
                                    ByteBuffer.wrap(data.encodeForStorageBytes())));

    /**
     * Pairs the storage name, the no-argument constructor as the factory for a fresh instance, and
     * CODEC. get and snapshot look the data up by this type's factory and name.
     */
    public static final Port211.SavedType<LootNodeSavedData> TYPE = new Port211.SavedType<>(
            DtcSettlements.id("loot_node_states"), LootNodeSavedData::new, CODEC);

    /**
     * One immutable LootNodeState per (stable node key, context) pair. Every change replaces the
     * whole record, so a caller holding an older record never sees it change.
     */
    private final Map<StateKey, LootNodeState> states = new HashMap<>();
    /**
     * At most one context per POI UUID. Active and sealed entries alike make contextUuid return
     * the mission UUID; only removing the entry sends the POI back to the base context.
     */
    private final Map<UUID, MissionLootContext> missionContexts = new HashMap<>();
    /**
     * Latest mission start day per POI, merged with Math::max so it never moves backwards. The
     * mission type is checked but not stored, so the cooldown applies per POI regardless of type.
     */
    private final Map<UUID, Long> missionCooldownDays = new HashMap<>();
    /**
     * False only when the loaded Persistence asked for recovery. The maps then stay empty,
     * mutators return empty or false, and the two-argument openOrCreate throws.
     */
    private final boolean persistenceHealthy;

    /**
     * Fresh, healthy, empty state. The TYPE factory uses it when nothing is stored, and
     * decodeForStorage uses it when the JSON binds to null.
     */
    public LootNodeSavedData() {
        persistenceHealthy = true;
    }

    /**
     * Loading constructor. Any exception it throws propagates to decodeSafely, which turns it into
     * a recovery instance.
     */
    private LootNodeSavedData(Persistence persistence) {
        persistenceHealthy = !persistence.recoveryRequired();
        if (!persistenceHealthy) {
            // Returns before reading any lists, so a recovery instance holds nothing.
            // encodeForStorage then writes empty lists with recoveryRequired true, so the flag is
            // kept across saves.
            return;
        }
        // Each persisted state is revalidated by its record constructor. Two entries for the same
        // key and context are treated as corruption rather than silently overwritten.
        for (LootNodeState state : safe(persistence.states())) {
            StateKey key = new StateKey(state.stableNodeKey(), state.contextUuid());
            if (states.putIfAbsent(key, state) != null) {
                throw new IllegalArgumentException("duplicate persisted loot state: " + key);
            }
        }
        for (MissionContext context : safe(persistence.missionContexts())) {
            Objects.requireNonNull(context.poiUuid(), "mission context POI UUID");
            Objects.requireNonNull(context.missionUuid(), "mission context mission UUID");
            // A persisted mission context that uses the base UUID would hide the base context for
            // that POI, so the load is rejected.
            if (BASE_CONTEXT_UUID.equals(context.missionUuid())) {
                throw new IllegalArgumentException("base context must not be persisted as active mission");
            }
            // Fields missing from the JSON get defaults: type "LEGACY", tier 1, start day
            // Long.MIN_VALUE, and inactive unless lifecycleActive is explicitly true.
            MissionLootContext loaded = new MissionLootContext(context.missionUuid(),
                    context.missionType() == null ? "LEGACY" : context.missionType(),
                    context.tier() == null ? 1 : context.tier(),
                    context.startDay() == null ? Long.MIN_VALUE : context.startDay(),
                    context.lifecycleActive() != null && context.lifecycleActive());
            if (missionContexts.putIfAbsent(context.poiUuid(), loaded) != null) {
                throw new IllegalArgumentException("duplicate persisted mission context: "
                        + context.poiUuid());
            }
        }
        // The type is validated but not kept. Two entries for the same POI are not an error; the
        // later start day wins through max.
        for (MissionCooldown cooldown : safe(persistence.missionCooldowns())) {
            Objects.requireNonNull(cooldown.poiUuid(), "mission cooldown POI UUID");
            canonicalMissionType(cooldown.missionType());
            missionCooldownDays.merge(cooldown.poiUuid(), cooldown.lastStartDay(), Math::max);
        }
    }

    /**
     * Unlike snapshot, this creates and registers a fresh instance when none is stored.
     */
    public static LootNodeSavedData get(MinecraftServer server) {
        return SrvPort.storage(server).computeIfAbsent(TYPE.factory(), TYPE.name());
    }

    /**
     * Returns a read-only snapshot of the persisted state without creating it when it is absent.
     *
     * <p>The hash is computed over {@link LootNodeSavedData#encodeForStorage()}.
     */
    public static AcceptanceSnapshot snapshot(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        // Uses the lookup that does not create data, so a read-only probe never adds an empty
        // entry to storage.
        LootNodeSavedData data = SrvPort.storage(server).get(TYPE.factory(), TYPE.name());
        return data == null ? AcceptanceSnapshot.absent() : data.acceptanceSnapshot();
    }

    /**
     * Computes counts and a canonical hash under the instance lock, so the numbers and the hash
     * describe one consistent state.
     */
    public synchronized AcceptanceSnapshot acceptanceSnapshot() {
        // Counts stacks, not items. A state holding one stack of 64 counts as 1.
        long storedStackCount = 0L;
        for (LootNodeState state : states.values()) {
            storedStackCount += state.contents().size();
        }
        long activeMissionContexts = 0L;
        for (MissionLootContext context : missionContexts.values()) {
            if (context.lifecycleActive()) {
                activeMissionContexts++;
            }
        }
        long duplicateCount = 0L;
        Set<StateKey> seenStates = new HashSet<>();
        for (Map.Entry<StateKey, LootNodeState> entry : states.entrySet()) {
            if (!seenStates.add(entry.getKey())) {
                duplicateCount++;
            }
        }
        // Counts mission UUIDs that occupy more than one POI. For example, two POIs that both
        // point to the same mission UUID add 1.
        Set<UUID> seenMissionIds = new HashSet<>();
        for (MissionLootContext context : missionContexts.values()) {
            if (!seenMissionIds.add(context.missionUuid())) {
                duplicateCount++;
            }
        }
        // Hashes the same bytes that CODEC writes. encodeForStorage sorts every list, so the hash
        // does not depend on HashMap iteration order.
        return new AcceptanceSnapshot(true,
                Hashing.sha256(encodeForStorageBytes()), states.size(),
                storedStackCount, missionContexts.size(), activeMissionContexts,
                missionCooldownDays.size(), duplicateCount, !persistenceHealthy, isDirty());
    }

    /**
     * Strict variant. It throws IllegalStateException when recovery is required and resolves the
     * current context itself. orElseThrow raises NoSuchElementException only if the context
     * changed while the supplier ran.
     */
    public synchronized OpenResult openOrCreate(WorldLootNode node,
                                                Supplier<List<StoredLootStack>> initialContents) {
        requireHealthy();
        return openOrCreateInContext(node, contextUuid(requireFreeLootNode(node).poiUuid()),
                initialContents, 0L, 0L).orElseThrow();
    }

    /**
     * Lenient variant with no retry timing. Passing 0 for the delay means an empty base node
     * created here gets no respawn deadline.
     */
    public synchronized Optional<OpenResult> openOrCreate(WorldLootNode node,
                                                          UUID expectedContextUuid,
                                                          Supplier<List<StoredLootStack>> initialContents) {
        if (!persistenceHealthy) {
            return Optional.empty();
        }
        return openOrCreateInContext(node, expectedContextUuid, initialContents, 0L, 0L);
    }

    /**
     * Lets the caller pass the active-play clock. An empty base node created here is then
     * scheduled for respawn instead of staying empty with no deadline.
     */
    public synchronized Optional<OpenResult> openOrCreate(WorldLootNode node,
                                                          UUID expectedContextUuid,
                                                          Supplier<List<StoredLootStack>> initialContents,
                                                          long currentActiveTick,
                                                          long respawnDelayTicks) {
        if (!persistenceHealthy) {
            return Optional.empty();
        }
        return openOrCreateInContext(node, expectedContextUuid, initialContents,
                currentActiveTick, respawnDelayTicks);
    }

    /**
     * Shared open path. It returns the stored state without calling the supplier when one exists;
     * otherwise it generates, stores and returns a new state with revision 1 and generation 1.
     */
    private Optional<OpenResult> openOrCreateInContext(WorldLootNode node,
                                                       UUID expectedContextUuid,
                                                       Supplier<List<StoredLootStack>> initialContents,
                                                       long currentActiveTick,
                                                       long respawnDelayTicks) {
        requireFreeLootNode(node);
        Objects.requireNonNull(expectedContextUuid, "expectedContextUuid");
        Objects.requireNonNull(initialContents, "initialContents");
        // Negative times are rejected even when the node already has a state, so invalid arguments
        // fail the same way on every call.
        if (currentActiveTick < 0L || respawnDelayTicks < 0L) {
            throw new IllegalArgumentException("initial loot retry time must not be negative");
        }
        // The caller's context may be stale, for example after a mission started or ended since it
        // was read. A mismatch returns empty instead of writing into the wrong context.
        if (!expectedContextUuid.equals(contextUuid(node.poiUuid()))) {
            return Optional.empty();
        }
        StateKey key = new StateKey(node.stableKey(), expectedContextUuid);
        LootNodeState existing = states.get(key);
        // Returned as stored, tombstoned or not, with initialized false. The supplier is not
        // called, so contents are generated only once per key.
        if (existing != null) {
            return Optional.of(new OpenResult(existing, false));
        }
        // The supplier runs while the lock is held. Because the lock is reentrant, it could still
        // call back into this object on the same thread, which is why the context is checked again
        // below.
        List<StoredLootStack> created = validatedContents(initialContents.get());
        // Check the context again after the contents have been generated.
        if (!expectedContextUuid.equals(contextUuid(node.poiUuid()))) {
            return Optional.empty();
        }
        // A deadline is set only for empty base contents with a positive delay. For example, tick
        // 1000 and delay 200 give 1200. Mission contexts and non-empty contents store 0, which
        // means no deadline.
        long respawnAt = created.isEmpty() && BASE_CONTEXT_UUID.equals(expectedContextUuid)
                && respawnDelayTicks > 0L
                ? saturatedAdd(currentActiveTick, respawnDelayTicks) : 0L;
        // The fingerprint records what was generated. Later content updates keep it, and only
        // regeneration replaces it.
        LootNodeState state = new LootNodeState(node.stableKey(), node.poiUuid(),
                expectedContextUuid, created, 1L, 1L, respawnAt,
                generationFingerprint(created), false);
        states.put(key, state);
        setDirty();
        return Optional.of(new OpenResult(state, true));
    }

    /**
     * Looks up the node in whichever context the POI currently occupies.
     */
    public synchronized Optional<LootNodeState> state(WorldLootNode node) {
        requireFreeLootNode(node);
        return state(node.stableKey(), contextUuid(node.poiUuid()));
    }

    /**
     * Throws IllegalArgumentException for a malformed key instead of returning empty, so bad keys
     * are not mistaken for unopened nodes.
     */
    public synchronized Optional<LootNodeState> state(String stableNodeKey, UUID contextUuid) {
        validateStableNodeKey(stableNodeKey);
        Objects.requireNonNull(contextUuid, "contextUuid");
        return Optional.ofNullable(states.get(new StateKey(stableNodeKey, contextUuid)));
    }

    /**
     * Optimistic replace. It succeeds only when the context still matches and the stored revision
     * equals expectedRevision, and it then raises the revision by one.
     */
    public synchronized Optional<LootNodeState> updateContents(WorldLootNode node,
                                                              UUID expectedContextUuid,
                                                              long expectedRevision,
                                                              List<StoredLootStack> contents) {
        if (!persistenceHealthy) {
            return Optional.empty();
        }
        requireFreeLootNode(node);
        Objects.requireNonNull(expectedContextUuid, "expectedContextUuid");
        if (!expectedContextUuid.equals(contextUuid(node.poiUuid()))) {
            return Optional.empty();
        }
        StateKey key = new StateKey(node.stableKey(), expectedContextUuid);
        LootNodeState current = states.get(key);
        // For example, if the caller read revision 3 and another write already produced revision
        // 4, this returns empty and the caller must reread.
        if (current == null || current.revision() != expectedRevision) {
            return Optional.empty();
        }
        // The tombstone flag is carried over, so non-empty contents for a tombstoned node make the
        // record constructor throw. Math.addExact throws if the revision would overflow.
        LootNodeState updated = new LootNodeState(current.stableNodeKey(), current.poiUuid(),
                current.contextUuid(), validatedContents(contents),
                Math.addExact(current.revision(), 1L), current.generation(),
                current.respawnAtActiveTick(), current.generationFingerprint(),
                current.tombstone());
        states.put(key, updated);
        setDirty();
        return Optional.of(updated);
    }

    /**
     * Replaces the contents of a non-tombstoned node if the revision matches. When a base node's
     * item total shrinks, its respawn deadline is set to the current tick plus the delay.
     */
    public synchronized Optional<LootNodeState> updateContentsAfterLoot(
            WorldLootNode node, UUID expectedContextUuid, long expectedRevision,
            List<StoredLootStack> contents, long currentActiveTick, long respawnDelayTicks) {
        // Recovery mode reports failure through an empty result, the same as a revision mismatch.
        if (!persistenceHealthy) {
            return Optional.empty();
        }
        requireFreeLootNode(node);
        Objects.requireNonNull(expectedContextUuid, "expectedContextUuid");
        // The delay must be at least 1 here, while openOrCreate accepts 0.
        if (currentActiveTick < 0L || respawnDelayTicks < 1L) {
            throw new IllegalArgumentException("invalid active-play respawn time");
        }
        if (!expectedContextUuid.equals(contextUuid(node.poiUuid()))) {
            return Optional.empty();
        }
        StateKey key = new StateKey(node.stableKey(), expectedContextUuid);
        LootNodeState current = states.get(key);
        // Tombstoned nodes are refused outright, so loot cannot be put back into a consumed node.
        if (current == null || current.revision() != expectedRevision || current.tombstone()) {
            return Optional.empty();
        }
        List<StoredLootStack> validated = validatedContents(contents);
        // Compares total item counts, not stacks. Going from 10 to 7 items counts as shrinking;
        // rearranging the same 10 items into other stacks does not.
        boolean shrank = totalItems(validated) < totalItems(current.contents());
        // Each shrink of a base node pushes the deadline to the current tick plus the delay, so
        // repeated looting keeps delaying the respawn. Mission contexts, and updates that do not
        // shrink, keep the old deadline.
        long respawnAt = BASE_CONTEXT_UUID.equals(expectedContextUuid) && shrank
                ? saturatedAdd(currentActiveTick, respawnDelayTicks)
                : current.respawnAtActiveTick();
        // The generation and its fingerprint are kept because this is a player edit, not a
        // regeneration.
        LootNodeState updated = new LootNodeState(current.stableNodeKey(), current.poiUuid(),
                current.contextUuid(), validated, Math.addExact(current.revision(), 1L),
                current.generation(), respawnAt, current.generationFingerprint(), false);
        states.put(key, updated);
        setDirty();
        return Optional.of(updated);
    }

    /**
     * Regenerates an empty BASE node whose respawn deadline has passed, if the revision matches.
     */
    public synchronized Optional<LootNodeState> refreshIfEligible(WorldLootNode node,
                                                                  long expectedRevision,
                                                                  long currentActiveTick,
                                                                  long respawnDelayTicks,
                                                                  List<StoredLootStack> replacementContents) {
        if (!persistenceHealthy) {
            return Optional.empty();
        }
        // Invalid times give an empty result here rather than an exception, unlike
        // updateContentsAfterLoot.
        if (currentActiveTick < 0L || respawnDelayTicks < 1L) {
            return Optional.empty();
        }
        requireFreeLootNode(node);
        UUID baseContext = contextUuid(node.poiUuid());
        // Only the base context regenerates. While any mission entry, active or sealed, holds the
        // POI, this returns empty.
        if (!BASE_CONTEXT_UUID.equals(baseContext)) {
            return Optional.empty();
        }
        StateKey key = new StateKey(node.stableKey(), baseContext);
        LootNodeState current = states.get(key);
        // Every condition must pass: matching revision, not tombstoned, empty, a positive
        // deadline, and a current tick at or past it. For example, with a deadline of 1200, tick
        // 1199 returns empty and tick 1200 proceeds.
        if (current == null || current.revision() != expectedRevision || current.tombstone()
                || !current.contents().isEmpty() || current.respawnAtActiveTick() <= 0L
                || currentActiveTick < current.respawnAtActiveTick()) {
            return Optional.empty();
        }
        List<StoredLootStack> replacement = validatedContents(replacementContents);
        // An empty replacement schedules the next attempt; for example, tick 1200 and delay 200
        // give 1400. Non-empty contents clear the deadline to 0.
        long nextRespawn = replacement.isEmpty()
                ? saturatedAdd(currentActiveTick, respawnDelayTicks) : 0L;
        // Raises both the revision and the generation, and fingerprints the new contents as a
        // fresh generation.
        LootNodeState updated = new LootNodeState(current.stableNodeKey(), current.poiUuid(),
                current.contextUuid(), replacement, Math.addExact(current.revision(), 1L),
                Math.addExact(current.generation(), 1L), nextRespawn,
                generationFingerprint(replacement), false);
        states.put(key, updated);
        setDirty();
        return Optional.of(updated);
    }

    /** Updates the node in the POI's current context. */
    public synchronized Optional<LootNodeState> updateContents(WorldLootNode node,
                                                              long expectedRevision,
                                                              List<StoredLootStack> contents) {
        // Resolves the current context first. The delegate's context comparison then only fails if
        // the context is changed between the two calls.
        return updateContents(node, contextUuid(requireFreeLootNode(node).poiUuid()),
                expectedRevision, contents);
    }

    /** Tombstones a free loot node in its current context so that it stays empty. */
    public synchronized boolean consumeWithoutLoot(WorldLootNode node) {
        // Recovery mode reports false without writing.
        if (!persistenceHealthy) {
            return false;
        }
        requireFreeLootNode(node);
        UUID context = contextUuid(node.poiUuid());
        StateKey key = new StateKey(node.stableKey(), context);
        LootNodeState current = states.get(key);
        // Already tombstoned: returns true without raising the revision, so repeated calls do not
        // dirty the data.
        if (current != null && current.tombstone()) {
            return true;
        }
        // A node never opened starts at revision 1. Its tombstone then makes any later
        // openOrCreate return this empty state with initialized false, instead of generating
        // contents.
        long revision = current == null ? 1L : Math.addExact(current.revision(), 1L);
        // The deadline is 0 and the tombstone flag is set, so neither respawnDue nor
        // refreshIfEligible will ever refill this node.
        states.put(key, new LootNodeState(node.stableKey(), node.poiUuid(), context, List.of(),
                revision, current == null ? 1L : current.generation(), 0L,
                generationFingerprint(List.of()), true));
        setDirty();
        return true;
    }

    /**
     * Activates a mission context. An identical activation is idempotent; a different
     * mission for the same POI must use {@link #switchMissionContext}.
     */
    public synchronized boolean beginMissionContext(UUID poiUuid, UUID missionUuid,
                                                    String missionType, int missionTier,
                                                    long startEpochDay, long cooldownDays) {
        // Recovery mode reports false without writing.
        if (!persistenceHealthy) {
            return false;
        }
        requireMissionIds(poiUuid, missionUuid);
        // Building the record validates the type (which becomes uppercase) and the tier (1 to 6).
        // Invalid values throw instead of returning false.
        MissionLootContext requested = new MissionLootContext(missionUuid, missionType,
                missionTier, startEpochDay, true);
        MissionLootContext existing = missionContexts.get(poiUuid);
        if (existing != null) {
            // Same generation means the same mission UUID, type and tier; the start day is
            // ignored. Any other mission already holding the POI makes this return false.
            if (!existing.sameGeneration(requested)) {
                return false;
            }
            // A sealed context of the same generation is reactivated. The cooldown is neither
            // checked nor recorded again.
            if (!existing.lifecycleActive()) {
                missionContexts.put(poiUuid, existing.activated());
                setDirty();
            }
            return true;
        }
        // The cooldown is checked only when the POI has no context at all.
        if (isMissionRepeatCoolingDown(poiUuid, requested.missionType(), startEpochDay,
                cooldownDays)) {
            return false;
        }
        missionContexts.put(poiUuid, requested);
        // Records the start day so the POI's next new mission is measured from it.
        recordMissionCooldown(poiUuid, requested.missionType(), startEpochDay);
        setDirty();
        return true;
    }

    /** Begins a mission context with the legacy type, tier 1 and no cooldown. */
    @Deprecated
    public synchronized boolean beginMissionContext(UUID poiUuid, UUID missionUuid) {
        // Uses a cooldown of 0 days, so it is never blocked. It still records start day 0, which
        // cannot lower a later day because of the max merge.
        return beginMissionContext(poiUuid, missionUuid, "LEGACY", 1, 0L, 0L);
    }

    /**
     * Removes the POI's context so its nodes resolve to the base context again. Mission states
     * stay in the map and the cooldown entry is kept.
     */
    public synchronized boolean endMissionContext(UUID poiUuid, UUID missionUuid) {
        if (!persistenceHealthy) {
            return false;
        }
        requireMissionIds(poiUuid, missionUuid);
        MissionLootContext current = missionContexts.get(poiUuid);
        // Only the mission currently holding the POI can end it. Ending a stale or unknown mission
        // returns false.
        if (current == null || !missionUuid.equals(current.missionUuid())) {
            return false;
        }
        missionContexts.remove(poiUuid);
        setDirty();
        return true;
    }

    /**
     * Durably revokes a generation without discarding its recorded POI repeat-cooldown.
     */
    public synchronized boolean sealMissionContext(UUID poiUuid, UUID missionUuid) {
        if (!persistenceHealthy) {
            return false;
        }
        // Sealing keeps the entry, so contextUuid still returns the mission UUID. Nodes stay in
        // the mission context but report inactive through lifecycleActive.
        requireMissionIds(poiUuid, missionUuid);
        MissionLootContext current = missionContexts.get(poiUuid);
        if (current == null || !missionUuid.equals(current.missionUuid())) {
            return false;
        }
        // Already sealed: returns true without dirtying the data.
        if (!current.lifecycleActive()) {
            return true;
        }
        missionContexts.put(poiUuid, current.sealed());
        setDirty();
        return true;
    }

    /**
     * Atomically revokes a never-started generation and tombstones its free nodes. All given
     * nodes must belong to the POI.
     */
    public synchronized boolean abortUnstartedMissionContext(UUID poiUuid, UUID missionUuid,
                                                            List<WorldLootNode> poiNodes) {
        if (!persistenceHealthy) {
            return false;
        }
        // Recovery mode is checked first, then the IDs are validated.
        requireMissionIds(poiUuid, missionUuid);
        Objects.requireNonNull(poiNodes, "mission POI loot nodes");
        MissionLootContext current = missionContexts.get(poiUuid);
        if (current == null || !missionUuid.equals(current.missionUuid())) {
            return false;
        }
        Set<String> knownNodes = new HashSet<>();
        List<WorldLootNode> freeNodes = new java.util.ArrayList<>();
        // Every node is validated before any state is written, so an invalid list throws with
        // nothing changed.
        for (WorldLootNode node : poiNodes) {
            requireNode(node);
            if (!poiUuid.equals(node.poiUuid())) {
                throw new IllegalArgumentException("mission loot node belongs to another POI");
            }
            // Stable keys must be unique within the list. A repeated key throws rather than
            // tombstoning the same node twice.
            if (!knownNodes.add(node.stableKey())) {
                throw new IllegalArgumentException("duplicate mission loot node: "
                        + node.stableKey());
            }
            if (node.mode() == LootNodeMode.FREE_LOOT) {
                freeNodes.add(node);
            }
        }
        // Each free node gets an empty tombstone under the mission UUID, whether or not it was
        // ever opened. An existing state has its revision raised and keeps its generation.
        for (WorldLootNode node : freeNodes) {
            StateKey key = new StateKey(node.stableKey(), missionUuid);
            LootNodeState existing = states.get(key);
            long revision = existing == null ? 1L : Math.addExact(existing.revision(), 1L);
            states.put(key, new LootNodeState(node.stableKey(), poiUuid, missionUuid, List.of(),
                    revision, existing == null ? 1L : existing.generation(), 0L,
                    generationFingerprint(List.of()), true));
        }
        // Unlike endMissionContext, the sealed entry stays, so the POI cannot fall back to base
        // contents for this generation.
        missionContexts.put(poiUuid, current.sealed());
        setDirty();
        return true;
    }

    /**
     * Atomically revoke a generation and its orphaned mission contents. Same-generation retry is
     * idempotent; a different generation is subject to the repeat cooldown.
     */
    public synchronized boolean switchMissionContext(UUID poiUuid, UUID oldMissionUuid,
                                                     UUID newMissionUuid, String missionType,
                                                     int missionTier, long startEpochDay,
                                                     long cooldownDays) {
        if (!persistenceHealthy) {
            return false;
        }
        // Both UUIDs are checked against the base context before anything is read.
        requireMissionIds(poiUuid, oldMissionUuid);
        requireMissionIds(poiUuid, newMissionUuid);
        MissionLootContext current = missionContexts.get(poiUuid);
        if (current == null || !oldMissionUuid.equals(current.missionUuid())) {
            return false;
        }
        MissionLootContext requested = new MissionLootContext(newMissionUuid, missionType,
                missionTier, startEpochDay, true);
        // Retrying with the same UUID acts like beginMissionContext on an existing entry: it
        // matches on generation, may reactivate, and keeps the states.
        if (oldMissionUuid.equals(newMissionUuid)) {
            if (!current.sameGeneration(requested)) {
                return false;
            }
            if (!current.lifecycleActive()) {
                missionContexts.put(poiUuid, current.activated());
                setDirty();
            }
            return true;
        }
        // A different mission is refused while the POI's last start day is within cooldownDays of
        // the new start day.
        if (isMissionRepeatCoolingDown(poiUuid, requested.missionType(), startEpochDay,
                cooldownDays)) {
            return false;
        }
        missionContexts.put(poiUuid, requested);
        // Drops the old mission's states for this POI only. Each state key starts with its POI
        // UUID and a slash, which the LootNodeState constructor enforces.
        states.keySet().removeIf(key -> key.contextUuid().equals(oldMissionUuid)
                && key.stableNodeKey().startsWith(poiUuid + "/"));
        recordMissionCooldown(poiUuid, requested.missionType(), startEpochDay);
        setDirty();
        return true;
    }

    /** Switches the mission context with the legacy type, tier 1 and no cooldown. */
    @Deprecated
    public synchronized boolean switchMissionContext(UUID poiUuid, UUID oldMissionUuid,
                                                     UUID newMissionUuid) {
        // The legacy type with 0 cooldown days is never blocked, but it still records start day 0.
        return switchMissionContext(poiUuid, oldMissionUuid, newMissionUuid, "LEGACY", 1, 0L, 0L);
    }

    /** Checks activation eligibility without mutating or consuming a cooldown. */
    public synchronized boolean canStartMissionContext(UUID poiUuid, UUID missionUuid,
                                                       String missionType, int missionTier,
                                                       long startEpochDay, long cooldownDays) {
        // Mirrors the checks in beginMissionContext and switchMissionContext without writing
        // anything, so calling it first records no cooldown.
        if (!persistenceHealthy) {
            return false;
        }
        requireMissionIds(poiUuid, missionUuid);
        MissionLootContext requested = new MissionLootContext(missionUuid, missionType,
                missionTier, startEpochDay, true);
        MissionLootContext existing = missionContexts.get(poiUuid);
        // For the mission already holding the POI, only the generation match matters; the cooldown
        // is not consulted.
        if (existing != null && existing.missionUuid().equals(missionUuid)) {
            return existing.sameGeneration(requested);
        }
        return !isMissionRepeatCoolingDown(poiUuid, requested.missionType(), startEpochDay,
                cooldownDays);
    }

    /** Read-only repeat gate for a POI; a cooldown of zero days or less never blocks. */
    public synchronized boolean isMissionRepeatCoolingDown(UUID poiUuid, String missionType,
                                                           long targetEpochDay, long cooldownDays) {
        // The type is only validated. The lookup is keyed by POI alone.
        Objects.requireNonNull(poiUuid, "poiUuid");
        canonicalMissionType(missionType);
        // Zero or negative cooldowns never block, even when a start day has been recorded.
        if (cooldownDays <= 0L) {
            return false;
        }
        Long last = missionCooldownDays.get(poiUuid);
        if (last == null) {
            return false;
        }
        // Cooldown window check. For example, a last start on day 100 with 7 cooldown days gives
        // end 107: day 106 is blocked and day 107 is allowed. If the sum overflows, the end
        // becomes Long.MAX_VALUE, blocking every later day.
        long end;
        try {
            end = Math.addExact(last, cooldownDays);
        } catch (ArithmeticException overflow) {
            end = Long.MAX_VALUE;
        }
        return targetEpochDay < end;
    }

    public synchronized Optional<MissionLootContext> missionContext(UUID poiUuid) {
        Objects.requireNonNull(poiUuid, "poiUuid");
        return Optional.ofNullable(missionContexts.get(poiUuid));
    }

    /**
     * The single source of a POI's current context. Every open, read and update compares against
     * it, so beginning, switching or ending a mission moves all of that POI's nodes at once.
     */
    public synchronized UUID contextUuid(UUID poiUuid) {
        Objects.requireNonNull(poiUuid, "poiUuid");
        MissionLootContext context = missionContexts.get(poiUuid);
        return context == null ? BASE_CONTEXT_UUID : context.missionUuid();
    }

    /**
     * Number of (node, context) entries, including tombstones and states left behind by ended
     * missions.
     */
    public synchronized int persistedStateCount() {
        return states.size();
    }

    public synchronized boolean requiresRecovery() {
        return !persistenceHealthy;
    }

    /**
     * Serializes a deterministic JSON form. States are sorted by key and then context; contexts
     * and cooldowns are sorted by POI UUID. The same content therefore yields the same string and
     * the same snapshot hash.
     */
    String encodeForStorage() {
        synchronized (this) {
            List<LootNodeState> sortedStates = states.values().stream()
                    .sorted(Comparator.comparing(LootNodeState::stableNodeKey)
                            .thenComparing(LootNodeState::contextUuid))
                    .toList();
            List<MissionContext> sortedContexts = missionContexts.entrySet().stream()
                    .map(entry -> new MissionContext(entry.getKey(),
                            entry.getValue().missionUuid(), entry.getValue().missionType(),
                            entry.getValue().tier(), entry.getValue().startDay(), entry.getValue().lifecycleActive()))
                    .sorted(Comparator.comparing(MissionContext::poiUuid))
                    .toList();
            // The map keeps no mission type, so every cooldown is written with "POI_RESET". This
            // is a valid type for the check made on load.
            List<MissionCooldown> sortedCooldowns = missionCooldownDays.entrySet().stream()
                    .map(entry -> new MissionCooldown(entry.getKey(), "POI_RESET",
                            entry.getValue()))
                    .sorted(Comparator.comparing(MissionCooldown::poiUuid))
                    .toList();
            // Writes the recovery flag, so a recovery instance reloads as one again.
            return DtcJson.toJson(new Persistence(sortedStates, sortedContexts,
                    sortedCooldowns, !persistenceHealthy));
        }
    }

    private byte[] encodeForStorageBytes() {
        return encodeForStorage().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Checks stack keys on the raw JSON before binding, so an unknown stack field fails the load
     * instead of being dropped silently.
     */
    static LootNodeSavedData decodeForStorage(String json) {
        rejectUnsupportedStackFields(json);
        Persistence persistence = DtcJson.fromJson(json, Persistence.class);
        return persistence == null ? new LootNodeSavedData()
                : new LootNodeSavedData(persistence);
    }

    /**
     * Any runtime failure, whether in parsing, binding or record validation, becomes an instance
     * that needs recovery. It is logged once rather than stopping the world from loading.
     */
    private static LootNodeSavedData decodeSafely(String json) {
        try {
            return decodeForStorage(json);
        } catch (RuntimeException invalid) {
            LOGGER.error("DTC loot-node persistence is invalid; all loot initialization is "
                    + "blocked until the save is repaired or restored", invalid);
            return new LootNodeSavedData(new Persistence(List.of(), List.of(), List.of(),
                    true));
        }
    }

    private static LootNodeSavedData decodeUtf8Safely(ByteBuffer buffer) {
        // Reads from a duplicate so the caller's buffer keeps its position.
        ByteBuffer source = buffer.duplicate();
        byte[] bytes = new byte[source.remaining()];
        source.get(bytes);
        return decodeSafely(new String(bytes, StandardCharsets.UTF_8));
    }

    /**
     * Walks the states and then each state's contents. Non-object entries and any stack key
     * outside STACK_FIELDS throw; missing or null arrays count as empty.
     */
    private static void rejectUnsupportedStackFields(String json) {
        JsonElement root = JsonParser.parseString(json);
        if (!root.isJsonObject()) {
            throw new IllegalArgumentException("loot state must be a JSON object");
        }
        JsonArray states = arrayOrEmpty(root.getAsJsonObject(), "states");
        for (JsonElement stateElement : states) {
            if (!stateElement.isJsonObject()) {
                throw new IllegalArgumentException("loot state entry must be an object");
            }
            for (JsonElement stackElement : arrayOrEmpty(stateElement.getAsJsonObject(), "contents")) {
                if (!stackElement.isJsonObject()) {
                    throw new IllegalArgumentException("loot stack entry must be an object");
                }
                for (String field : stackElement.getAsJsonObject().keySet()) {
                    if (!STACK_FIELDS.contains(field)) {
                        throw new IllegalArgumentException("unsupported persisted loot stack field: "
                                + field);
                    }
                }
            }
        }
    }

    /**
     * A missing or JSON-null member counts as an empty array; any other non-array value throws.
     */
    private static JsonArray arrayOrEmpty(JsonObject object, String name) {
        JsonElement value = object.get(name);
        if (value == null || value.isJsonNull()) {
            return new JsonArray();
        }
        if (!value.isJsonArray()) {
            throw new IllegalArgumentException(name + " must be an array");
        }
        return value.getAsJsonArray();
    }

    private static WorldLootNode requireNode(WorldLootNode node) {
        return Objects.requireNonNull(node, "node");
    }

    /**
     * Only FREE_LOOT nodes may hold stored contents. Other modes throw before any lookup.
     */
    private static WorldLootNode requireFreeLootNode(WorldLootNode node) {
        requireNode(node);
        if (node.mode() != LootNodeMode.FREE_LOOT) {
            throw new IllegalArgumentException(
                    "only FREE_LOOT nodes may own generated contents");
        }
        return node;
    }

    private void requireHealthy() {
        if (!persistenceHealthy) {
            throw new IllegalStateException("loot-node persistence requires recovery");
        }
    }

    /**
     * Shared guard for the mission methods. Null IDs throw NullPointerException, and the base UUID
     * throws IllegalArgumentException.
     */
    private static void requireMissionIds(UUID poiUuid, UUID missionUuid) {
        Objects.requireNonNull(poiUuid, "poiUuid");
        Objects.requireNonNull(missionUuid, "missionUuid");
        if (BASE_CONTEXT_UUID.equals(missionUuid)) {
            throw new IllegalArgumentException("base context is not a mission UUID");
        }
    }

    /**
     * The type is checked but not stored. The max merge keeps the latest start day, so an older
     * start cannot shorten the cooldown.
     */
    private void recordMissionCooldown(UUID poiUuid, String missionType, long startDay) {
        Objects.requireNonNull(poiUuid, "poiUuid");
        canonicalMissionType(missionType);
        missionCooldownDays.merge(poiUuid, startDay, Math::max);
    }

    /**
     * Uppercases with Locale.ROOT and allows only A to Z, 0 to 9 and underscore, up to 128
     * characters. For example, "raid_1" becomes "RAID_1" and "raid-1" throws.
     */
    private static String canonicalMissionType(String raw) {
        if (raw == null || raw.isBlank() || raw.length() > 128) {
            throw new IllegalArgumentException("mission type is required");
        }
        String upper = raw.toUpperCase(Locale.ROOT);
        for (int index = 0; index < upper.length(); index++) {
            char value = upper.charAt(index);
            boolean valid = value >= 'A' && value <= 'Z'
                    || value >= '0' && value <= '9' || value == '_';
            if (!valid) {
                throw new IllegalArgumentException("invalid mission type: " + raw);
            }
        }
        return upper;
    }

    /**
     * A null list throws IllegalArgumentException and a null element throws NullPointerException.
     * The result is an immutable copy, so later changes to the caller's list do not reach stored
     * state.
     */
    private static List<StoredLootStack> validatedContents(List<StoredLootStack> contents) {
        if (contents == null) {
            throw new IllegalArgumentException("loot contents are required");
        }
        List<StoredLootStack> copy = new java.util.ArrayList<>(contents.size());
        for (StoredLootStack stack : contents) {
            copy.add(Objects.requireNonNull(stack, "loot stack"));
        }
        return List.copyOf(copy);
    }

    /**
     * Order-independent digest of the contents. Stacks with the same item, damage, tier and owners
     * are summed, and the TreeMap sorts the keys. For example, stone x3 plus stone x2 hashes the
     * same as stone x5. Null fields are written as "-".
     */
    static String generationFingerprint(List<StoredLootStack> contents) {
        Map<String, Long> totals = new TreeMap<>();
        for (StoredLootStack stack : validatedContents(contents)) {
            String key = stack.itemId() + '\0'
                    + (stack.damage() == null ? "-" : stack.damage()) + '\0'
                    + (stack.qualityTier() == null ? "-" : stack.qualityTier()) + '\0'
                    + (stack.qualityOwners() == null ? "-" : stack.qualityOwners());
            // Quantities are summed as longs with addExact, so many large stacks throw on overflow
            // instead of wrapping.
            totals.merge(key, (long) stack.quantity(),
                    (left, right) -> Math.addExact(left, right));
        }
        StringBuilder canonical = new StringBuilder();
        totals.forEach((key, quantity) -> canonical.append(key)
                .append('\0').append(quantity).append('\n'));
        return Hashing.sha256(canonical.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sums quantities across stacks with addExact; an empty list gives 0.
     */
    private static long totalItems(List<StoredLootStack> contents) {
        long total = 0L;
        for (StoredLootStack stack : contents) {
            total = Math.addExact(total, stack.quantity());
        }
        return total;
    }

    /**
     * Clamps an overflowing sum to Long.MAX_VALUE, so a huge delay yields a deadline that is never
     * reached rather than a negative one.
     */
    private static long saturatedAdd(long left, long right) {
        try {
            return Math.addExact(left, right);
        } catch (ArithmeticException overflow) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Keys take the form "<POI UUID>/<local ID>", split at the first slash. Both parts must be
     * non-empty and the whole key at most 512 characters.
     */
    private static void validateStableNodeKey(String stableNodeKey) {
        if (stableNodeKey == null || stableNodeKey.isBlank() || stableNodeKey.length() > 512) {
            throw new IllegalArgumentException("invalid stable loot node key");
        }
        int slash = stableNodeKey.indexOf('/');
        if (slash <= 0 || slash == stableNodeKey.length() - 1) {
            throw new IllegalArgumentException(
                    "stable loot node key must contain POI UUID and local ID");
        }
        // UUID.fromString throws IllegalArgumentException when the prefix is not a UUID.
        UUID.fromString(stableNodeKey.substring(0, slash));
        String localId = stableNodeKey.substring(slash + 1);
        // The local ID may not contain a colon, and it must form a valid asset ID under a fixed
        // namespace.
        if (localId.contains(":") || !AssetIds.isValid("b7_settlements:" + localId)) {
            throw new IllegalArgumentException("stable loot node key has an invalid local ID");
        }
    }

    /**
     * Lists missing from the JSON arrive as null and are treated as empty.
     */
    private static <T> List<T> safe(List<T> values) {
        return values == null ? List.of() : values;
    }

    public record LootNodeState(String stableNodeKey, UUID poiUuid, UUID contextUuid,
                                List<StoredLootStack> contents, long revision,
                                long generation, long respawnAtActiveTick,
                                String generationFingerprint, boolean tombstone) {
        /**
         * Validates each field and normalizes some. A zero generation becomes 1, a blank
         * fingerprint is computed from the contents, the fingerprint is lowercased, and a
         * tombstone forces the deadline to 0.
         */
        public LootNodeState(String stableNodeKey, UUID poiUuid, UUID contextUuid,
                             List<StoredLootStack> contents, long revision,
                             long generation, long respawnAtActiveTick,
                             String generationFingerprint, boolean tombstone) {
            validateStableNodeKey(stableNodeKey);
            Objects.requireNonNull(poiUuid, "poiUuid");
            Objects.requireNonNull(contextUuid, "contextUuid");
            // Ties a state to its POI. switchMissionContext relies on this prefix to remove only
            // that POI's states.
            if (!stableNodeKey.startsWith(poiUuid + "/")) {
                throw new IllegalArgumentException("stable node key does not belong to POI");
            }
            List<StoredLootStack> validated = validatedContents(contents);
            if (revision < 1L) {
                throw new IllegalArgumentException("loot revision must be positive");
            }
            if (generation == 0L) {
                generation = 1L;
            }
            if (generation < 1L) {
                throw new IllegalArgumentException("loot generation must be positive");
            }
            if (respawnAtActiveTick < 0L) {
                throw new IllegalArgumentException("loot respawn deadline must not be negative");
            }
            // Fills in a missing fingerprint from the contents. A supplied fingerprint must pass
            // the SHA-256 format check.
            if (generationFingerprint == null || generationFingerprint.isBlank()) {
                generationFingerprint = LootNodeSavedData.generationFingerprint(validated);
            } else if (!Hashing.isSha256(generationFingerprint)) {
                throw new IllegalArgumentException("invalid loot generation fingerprint");
            }
            generationFingerprint = generationFingerprint.toLowerCase(Locale.ROOT);
            // A tombstone must be empty and carries no respawn deadline.
            if (tombstone) {
                if (!validated.isEmpty()) {
                    throw new IllegalArgumentException("tombstoned loot node must be empty");
                }
                respawnAtActiveTick = 0L;
            }
            this.stableNodeKey = stableNodeKey;
            this.poiUuid = poiUuid;
            this.contextUuid = contextUuid;
            this.contents = validated;
            this.revision = revision;
            this.generation = generation;
            this.respawnAtActiveTick = respawnAtActiveTick;
            this.generationFingerprint = generationFingerprint;
            this.tombstone = tombstone;
        }

        /**
         * Convenience form for a first generation: generation 1, no deadline, not tombstoned, with
         * the fingerprint computed from the contents.
         */
        public LootNodeState(String stableNodeKey, UUID poiUuid, UUID contextUuid,
                             List<StoredLootStack> contents, long revision) {
            this(stableNodeKey, poiUuid, contextUuid, contents, revision, 1L, 0L,
                    LootNodeSavedData.generationFingerprint(contents), false);
        }

        public boolean opened() {
            return true;
        }

        /**
         * Uses the same conditions that refreshIfEligible checks, apart from the revision. This
         * lets a caller test eligibility before regenerating.
         */
        public boolean respawnDue(long currentActiveTick) {
            return BASE_CONTEXT_UUID.equals(contextUuid) && !tombstone && contents.isEmpty()
                    && respawnAtActiveTick > 0L && currentActiveTick >= respawnAtActiveTick;
        }
    }

    /**
     * initialized is true only when this call created and stored the state.
     */
    public record OpenResult(LootNodeState state, boolean initialized) {
        public OpenResult {
            Objects.requireNonNull(state, "state");
        }
    }

    /**
     * One mission generation for a POI. Its type is canonical uppercase and its tier must be 1 to
     * 6.
     */
    public record MissionLootContext(UUID missionUuid, String missionType, int tier,
                                     long startDay, boolean lifecycleActive) {
        public MissionLootContext(UUID missionUuid, String missionType, int tier,
                                  long startDay, boolean lifecycleActive) {
            Objects.requireNonNull(missionUuid, "missionUuid");
            if (BASE_CONTEXT_UUID.equals(missionUuid)) {
                throw new IllegalArgumentException("base context is not a mission UUID");
            }
            String canonicalType = canonicalMissionType(missionType);
            if (tier < 1 || tier > 6) {
                throw new IllegalArgumentException("mission tier must be 1..6");
            }
            this.missionUuid = missionUuid;
            this.missionType = canonicalType;
            this.tier = tier;
            this.startDay = startDay;
            this.lifecycleActive = lifecycleActive;
        }

        /**
         * Used to make begin and switch retries idempotent. The start day and active flag are
         * deliberately not compared.
         */
        private boolean sameGeneration(MissionLootContext other) {
            return missionUuid.equals(other.missionUuid()) && missionType.equals(other.missionType())
                    && tier == other.tier();
        }

        /**
         * Copy with the lifecycle inactive; the mission UUID still holds the POI's context.
         */
        private MissionLootContext sealed() {
            return new MissionLootContext(missionUuid, missionType, tier, startDay, false);
        }

        private MissionLootContext activated() {
            return new MissionLootContext(missionUuid, missionType, tier, startDay, true);
        }
    }

    /** Counts and canonical hash of the stored loot state. */
    public record AcceptanceSnapshot(boolean present,
                                     String canonicalSha256,
                                     long stateCount,
                                     long storedStackCount,
                                     long missionContextCount,
                                     long activeMissionContextCount,
                                     long missionCooldownCount,
                                     long duplicateCount,
                                     boolean recoveryRequired,
                                     boolean isDirty) {
        /**
         * Shared zero-count snapshot. It satisfies the constructor's rule that an absent snapshot
         * must be empty and not dirty.
         */
        private static final AcceptanceSnapshot ABSENT = new AcceptanceSnapshot(false,
                ABSENT_ACCEPTANCE_SHA256, 0L, 0L, 0L, 0L, 0L, 0L, false, false);

        public AcceptanceSnapshot(boolean present, String canonicalSha256, long stateCount,
                                  long storedStackCount, long missionContextCount,
                                  long activeMissionContextCount,
                                  long missionCooldownCount, long duplicateCount,
                                  boolean recoveryRequired, boolean isDirty) {
            // Rejects any hash that does not pass the lowercase SHA-256 format check.
            if (!Hashing.isSha256(canonicalSha256)) {
                throw new IllegalArgumentException("acceptance hash must be lowercase SHA-256");
            }
            // All counts must be non-negative, and active contexts cannot outnumber contexts.
            if (stateCount < 0L || storedStackCount < 0L || missionContextCount < 0L
                    || activeMissionContextCount < 0L || missionCooldownCount < 0L
                    || duplicateCount < 0L
                    || activeMissionContextCount > missionContextCount) {
                throw new IllegalArgumentException("invalid acceptance counts");
            }
            // An absent snapshot must report zero counts and no recovery or dirty flag.
            if (!present && (stateCount != 0L || storedStackCount != 0L
                    || missionContextCount != 0L || activeMissionContextCount != 0L
                    || missionCooldownCount != 0L || duplicateCount != 0L
                    || recoveryRequired || isDirty)) {
                throw new IllegalArgumentException("absent loot acceptance evidence must be empty and clean");
            }
            this.present = present;
            this.canonicalSha256 = canonicalSha256;
            this.stateCount = stateCount;
            this.storedStackCount = storedStackCount;
            this.missionContextCount = missionContextCount;
            this.activeMissionContextCount = activeMissionContextCount;
            this.missionCooldownCount = missionCooldownCount;
            this.duplicateCount = duplicateCount;
            this.recoveryRequired = recoveryRequired;
            this.isDirty = isDirty;
        }

        public static AcceptanceSnapshot absent() {
            return ABSENT;
        }
    }

    /**
     * Record equality makes the key match on both parts, so the base and mission states of one
     * node are separate entries.
     */
    private record StateKey(String stableNodeKey, UUID contextUuid) {
    }

    /**
     * Boxed fields let missing JSON values arrive as null, which the loading constructor replaces
     * with defaults.
     */
    private record MissionContext(UUID poiUuid, UUID missionUuid, String missionType,
                                  Integer tier, Long startDay, Boolean lifecycleActive) {
    }

    /**
     * Only the POI and day are used when loading; the type is validated and then discarded.
     */
    private record MissionCooldown(UUID poiUuid, String missionType, long lastStartDay) {
    }

    public record StoredLootStack(String itemId, int quantity, Integer damage,
                                  Integer qualityTier, Integer qualityOwners) {
        /**
         * Owner flags are bits. ALL_QUALITY_OWNERS is 1 | 2 = 3.
         */
        public static final int QUALITY_OWNER_CORE = 1;
        public static final int QUALITY_OWNER_SURVIVAL = 2;
        public static final int ALL_QUALITY_OWNERS =
                QUALITY_OWNER_CORE | QUALITY_OWNER_SURVIVAL;

        public StoredLootStack(String itemId, int quantity, Integer damage,
                               Integer qualityTier, Integer qualityOwners) {
            // The item ID needs a namespace before a colon and must equal its canonical form. For
            // example, a padded or otherwise non-canonical ID throws.
            if (itemId == null || itemId.indexOf(':') <= 0
                    || !AssetIds.parse(itemId).canonical().equals(itemId)) {
                throw new IllegalArgumentException(
                        "item ID must be a canonical namespaced registry ID");
            }
            if (quantity <= 0) {
                throw new IllegalArgumentException("loot quantity must be positive");
            }
            if (damage != null && damage < 0) {
                throw new IllegalArgumentException("loot damage must not be negative");
            }
            if (qualityTier != null && (qualityTier < 1 || qualityTier > 6)) {
                throw new IllegalArgumentException("loot quality tier must be 1..6");
            }
            // Owners must be 1 to 3 using only the two known bits. For example, 4 fails because 4
            // & ~3 is not 0.
            if (qualityOwners != null && (qualityOwners < 1
                    || (qualityOwners & ~ALL_QUALITY_OWNERS) != 0)) {
                throw new IllegalArgumentException(
                        "loot quality owners must contain Core and/or Survival");
            }
            // Owners only make sense with a tier. A tier without owners is allowed.
            if (qualityTier == null && qualityOwners != null) {
                throw new IllegalArgumentException(
                        "loot quality owners require a quality tier");
            }
            this.itemId = itemId;
            this.quantity = quantity;
            this.damage = damage;
            this.qualityTier = qualityTier;
            this.qualityOwners = qualityOwners;
        }

        /**
         * Omits owners, which stay null.
         */
        public StoredLootStack(String itemId, int quantity, Integer damage, Integer qualityTier) {
            this(itemId, quantity, damage, qualityTier, null);
        }

        public StoredLootStack(String itemId, int quantity, Integer damage) {
            this(itemId, quantity, damage, null, null);
        }

        public StoredLootStack(String itemId, int quantity) {
            this(itemId, quantity, null, null, null);
        }
    }

    /**
     * Root JSON shape written by encodeForStorage and bound by decodeForStorage.
     */
    private record Persistence(List<LootNodeState> states,
                               List<MissionContext> missionContexts,
                               List<MissionCooldown> missionCooldowns,
                               boolean recoveryRequired) {
    }
}

/*
 * Opens free-loot nodes as a shared nine-slot withdrawal menu and keeps one in-memory Session per
 * node stable key and context UUID. On the first open, a node with saved state has its contents
 * checked so equipment quality can be rebuilt, and it is regenerated when a respawn is due. A node
 * without saved state gets fresh contents from a seed hashed from the world seed, the node's
 * identity and the context. Fresh contents stay provisional until the menu really opens, and only
 * then does commitProvisional write them to LootNodeSavedData. After that, each container change
 * is turned back into StoredLootStack records, tagged through quality bindings and saved against
 * the last known revision; a rejected save closes every viewer and drops the session.
 */
package de.quavero.settlements.runtime.loot;

import com.mojang.logging.LogUtils;

import de.ixvenia.dtccore.registry.ModDataComponents;
import de.ixvenia.dtccore.tier.TieredToolSystem;
import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.runtime.api.LootNodeLookup;
import de.quavero.settlements.runtime.api.SurvivalLootQualityBridge;
import de.quavero.settlements.runtime.api.WorldLootNode;
import de.quavero.settlements.runtime.reload.DtcRuntimeCatalogBundle;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;

import org.slf4j.Logger;

/**
 * Holds live sessions only in memory. Saved contents, revisions and respawn timing are read from
 * and written to LootNodeSavedData through the server, so a new service instance starts with no
 * sessions but the same saved loot.
 */
public final class LootNodeSessionService {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Size of every loot container. It also limits how many slots toItemStacks builds and how long
     * the per-slot quality arrays are, and honey is added only while fewer stacks exist.
     */
    private static final int MENU_SLOTS = 9;
    /**
     * Bounds the seed attempts in generateDistinctRespawn, and deterministicRespawnSeed rejects
     * attempt indexes outside 0..7.
     */
    private static final int DISTINCT_RESPAWN_ATTEMPTS = 8;
    /**
     * Bit flags that record which system stamps a quality tier onto a stack: 1 for the core tier
     * system, 2 for the survival bridge. A stored owners value of 3 means both are applied and
     * both are checked on rebuild.
     */
    private static final int QUALITY_OWNER_CORE = 1;
    private static final int QUALITY_OWNER_SURVIVAL = 1 << 1;

    /**
     * One session per node stable key and context UUID, shared by every player viewing that node.
     * Entries are removed with remove(key, this), so a stale session never evicts a newer one
     * under the same key.
     */
    private final Map<SessionKey, Session> sessions = new HashMap<>();
    private final DeterministicLootGenerator generator = new DeterministicLootGenerator();

    /**
     * Wraps a POI lookup as a LootNodeAccess and resolves the catalog bundle for the player's
     * level.
     */
    public OpenStatus open(ServerPlayer player, LootNodeLookup lookup, int biomeLevel, int lootLevel) {
        return open(player, LootNodeAccess.poi(lookup), biomeLevel, lootLevel);
    }

    /**
     * Requires a runtime catalog bundle for the player's current level; the require call decides
     * what happens when none is loaded.
     */
    public OpenStatus open(ServerPlayer player, LootNodeAccess access, int biomeLevel, int lootLevel) {
        return open(player, access, biomeLevel, lootLevel, RuntimeCatalogContexts.get().require(player.level()));
    }

    /**
     * Opens without a block hit result, so the immersive presentation bridge is never attached.
     */
    public OpenStatus open(ServerPlayer player, LootNodeAccess access, int biomeLevel, int lootLevel,
                           DtcRuntimeCatalogBundle bundle) {
        return open(player, access, biomeLevel, lootLevel, bundle.lootData(), bundle.lootObjectProfiles(), null);
    }

    /**
     * Same as the bundle overload, but passes the hit result so the presentation bridge can be
     * attached after a successful open.
     */
    public OpenStatus open(ServerPlayer player, LootNodeAccess access, int biomeLevel, int lootLevel,
                           DtcRuntimeCatalogBundle bundle, BlockHitResult result) {
        return open(player, access, biomeLevel, lootLevel, bundle.lootData(), bundle.lootObjectProfiles(), result);
    }

    /**
     * Checks run in order and the first one that fails decides the status. Nothing is saved unless
     * contents were prepared and their quality was verified. New loot is persisted only after the
     * player's menu has actually opened.
     */
    private OpenStatus open(ServerPlayer player, LootNodeAccess access, int biomeLevel, int lootLevel,
                            LootDataSnapshot snapshot, LootObjectProfileCatalog.Snapshot profiles,
                            BlockHitResult result) {
        WorldLootNode node = access.node();
        if (node.mode() != LootNodeMode.FREE_LOOT) return OpenStatus.WRONG_MODE;
        // A non-positive generation counts as no loot data loaded, so the node is refused instead
        // of producing empty loot.
        if (snapshot.generation() <= 0L) return OpenStatus.DATA_UNAVAILABLE;
        LootDataSnapshot.LootProfile profile;
        try {
            // Maps the node's loot class to LootClass by enum name. An unknown name makes valueOf
            // throw IllegalArgumentException, and a missing profile may also throw; both end as
            // DATA_UNAVAILABLE.
            profile = snapshot.profile(LootClass.valueOf(node.lootClass().name()));
        } catch (RuntimeException exception) {
            return OpenStatus.DATA_UNAVAILABLE;
        }
        // The biome level must be allowed by the profile, otherwise the node stays closed even
        // though its data exists.
        if (!profile.tierPermitted(biomeLevel)) return OpenStatus.DATA_UNAVAILABLE;
        LootNodeSavedData data = LootNodeSavedData.get(player.level().getServer());
        // While the saved data needs recovery, every open is refused so no session can write over
        // state that is being repaired.
        if (data.requiresRecovery()) return OpenStatus.DATA_UNAVAILABLE;
        // The context UUID is part of both the session key and the saved-state key. When a POI's
        // context changes, a new key is used, and old sessions fail their stillValid check.
        UUID contextUuid = data.contextUuid(node.poiUuid());
        SessionKey key = new SessionKey(node.stableKey(), contextUuid);
        Session session = sessions.get(key);
        LootDataSnapshot.RespawnPolicy respawnPolicy = snapshot.respawnPolicy();
        long nowTicks = LootRespawnClock.now(player.serverLevel());
        // A session is created only when none is live for this key. Later openers join the
        // existing session and see the same container.
        if (session == null) {
            LootNodeSavedData.LootNodeState persisted = data.state(node.stableKey(), contextUuid).orElse(null);
            if (persisted != null) {
                // This can rewrite the saved contents when cleanup changed them. A null result
                // means quality could not be rebuilt or the cleaned write was rejected, so the
                // node fails closed.
                PreparedState prepared = preparePersistedState(data, node, persisted, snapshot);
                if (prepared == null) return OpenStatus.DATA_UNAVAILABLE;
                persisted = prepared.state();
                PreparedContents contents = prepared.contents();
                // A respawn happens only when the policy is enabled and the saved state says it is
                // due at the current respawn-clock tick.
                if (respawnPolicy.enabled() && persisted.respawnDue(nowTicks)) {
                    List<LootNodeSavedData.StoredLootStack> regenerated;
                    try {
                        regenerated = generateDistinctRespawn(
                                snapshot, access, biomeLevel, ((ServerLevel) player.level()).getSeed(),
                                contextUuid, persisted, lootLevel);
                    } catch (RuntimeException exception) {
                        LOGGER.error("DTC loot node {} could not be regenerated; interaction failed closed",
                                node.stableKey(), exception);
                        return OpenStatus.DATA_UNAVAILABLE;
                    }
                    // Regenerated loot is prepared and checked before anything is written, so loot
                    // whose quality cannot be rebuilt never replaces the saved contents.
                    contents = prepareContents(regenerated, snapshot);
                    if (contents == null) {
                        LOGGER.error("DTC loot node {} generated equipment whose quality could not be reconstructed; respawn was not committed",
                                node.stableKey());
                        return OpenStatus.DATA_UNAVAILABLE;
                    }
                    // The write is tied to the revision read above. An empty result means storage
                    // refused it, for example because of a revision or context mismatch, and this
                    // is reported as CONTEXT_CHANGED.
                    persisted = data.refreshIfEligible(node, persisted.revision(), nowTicks,
                            LootRespawnClock.durationForDays(respawnPolicy.dtcDays()),
                            contents.stored()).orElse(null);
                    if (persisted == null) return OpenStatus.CONTEXT_CHANGED;
                    // If storage kept different contents from those just generated, the menu
                    // stacks would not match what is saved, so the open is refused.
                    if (!persisted.contents().equals(contents.stored())) return OpenStatus.CONTEXT_CHANGED;
                }
                // The committed flag is true because this state already exists in storage.
                session = new Session(key, access, persisted, contents.menuStacks(), data, profiles,
                        respawnPolicy, player.level().getServer(), true);
            } else {
                // The seed depends on the world seed, seed scope, node identity and context, so
                // the same node in the same context always generates the same first contents.
                long seed = deterministicSeed(((ServerLevel) player.level()).getSeed(),
                        access.seedScopeUuid(), node, contextUuid);
                List<LootNodeSavedData.StoredLootStack> generated;
                try {
                    generated = generate(snapshot, access, biomeLevel, seed, lootLevel);
                } catch (RuntimeException exception) {
                    LOGGER.error("DTC loot node {} could not be generated; interaction failed closed",
                            node.stableKey(), exception);
                    return OpenStatus.DATA_UNAVAILABLE;
                }
                PreparedContents contents = prepareContents(generated, snapshot);
                if (contents == null) {
                    LOGGER.error("DTC loot node {} generated equipment whose quality could not be reconstructed; initial generation was not committed",
                            node.stableKey());
                    return OpenStatus.DATA_UNAVAILABLE;
                }
                // Revision 1 is used only in memory. The session starts uncommitted, and
                // commitProvisional saves it after the menu opens.
                LootNodeSavedData.LootNodeState created = new LootNodeSavedData.LootNodeState(
                        node.stableKey(), node.poiUuid(), contextUuid, contents.stored(), 1L);
                session = new Session(key, access, created, contents.menuStacks(),
                        data, profiles, respawnPolicy, player.level().getServer(), false);
            }
            // The session is registered before the menu opens so that the container callbacks and
            // later openers find it. If the open fails, removeIfUnused takes it out again.
            sessions.put(key, session);
        }
        // A session marked invalid refuses every new viewer; it has already closed its existing
        // ones.
        if (!session.valid) return OpenStatus.CONTEXT_CHANGED;
        Session opened = session;
        // openMenu returns an empty OptionalInt when no menu was opened, for example when the
        // server refuses it.
        if (player.openMenu(new SimpleMenuProvider(
                (containerId, inventory, menuPlayer) -> new WithdrawalChestMenu(containerId, inventory, opened.container),
                Component.translatable("gui.b7_settlements.loot.title"))).isEmpty()) {
            // The session is dropped only when nobody else is viewing it, so a failed second
            // opener does not tear down a shared session.
            opened.removeIfUnused();
            return OpenStatus.OPEN_FAILED;
        }
        // The menu is captured before committing, because a failed commit closes the container and
        // could change player.containerMenu.
        AbstractContainerMenu menu = player.containerMenu;
        // Committing after the open means generated loot is saved only once a player really sees
        // it. If the commit fails, the session is invalidated and every viewer, including this
        // player, is closed.
        if (!opened.committed && !opened.commitProvisional()) {
            opened.invalidateAndClose();
            return OpenStatus.CONTEXT_CHANGED;
        }
        sessions.put(key, opened);
        // The bridge is attached only when a hit result was given and the player still has this
        // exact withdrawal menu open. The node's component positions are passed as packed BlockPos
        // longs.
        if (result != null && menu instanceof WithdrawalChestMenu && player.containerMenu == menu) {
            try {
                ImmersiveLootPresentationBridge.attach(player, menu, result,
                        access.node().componentPositions().stream()
                                .mapToLong(point -> point.blockPos().asLong())
                                .toArray());
            } catch (RuntimeException | LinkageError ignored) {
                // The presentation bridge is optional; its failures do not affect the opened loot menu.
            }
        }
        return OpenStatus.OPENED;
    }

    /**
     * Iterates over a copy because invalidateAndClose removes entries from the HashMap, which
     * would break direct iteration over its values view.
     */
    public void clear() {
        List.copyOf(sessions.values()).forEach(Session::invalidateAndClose);
    }

    /**
     * Compares against the anchor's dimension string, the same form stillValid builds from the
     * level's dimension location.
     */
    public void clearDimension(String dimension) {
        List.copyOf(sessions.values()).stream()
                .filter(session -> session.access.node().anchor().dimension().equals(dimension))
                .forEach(Session::invalidateAndClose);
    }

    /**
     * Closes every session whose node belongs to the given POI, across all contexts.
     */
    public void invalidatePoi(UUID poiUuid) {
        List.copyOf(sessions.values()).stream()
                .filter(session -> session.access.node().poiUuid().equals(poiUuid))
                .forEach(Session::invalidateAndClose);
    }

    /**
     * Matches by stable key only, so sessions for this node in every context are closed.
     */
    public void invalidateNode(WorldLootNode node) {
        List.copyOf(sessions.values()).stream()
                .filter(session -> session.access.node().stableKey().equals(node.stableKey()))
                .forEach(Session::invalidateAndClose);
    }

    public int activeSessionCount() {
        return sessions.size();
    }

    /**
     * Returns the saved state unchanged when preparation left its contents as they were. Otherwise
     * it writes the cleaned list at the saved revision and returns the updated state. It returns
     * null when quality cannot be rebuilt or the write is refused; in the first case nothing is
     * written.
     */
    private static PreparedState preparePersistedState(LootNodeSavedData data, WorldLootNode node,
                                                       LootNodeSavedData.LootNodeState persisted,
                                                       LootDataSnapshot snapshot) {
        PreparedContents contents = prepareContents(persisted.contents(), snapshot);
        if (contents == null) {
            LOGGER.error("DTC cannot safely reconstruct persisted equipment quality for loot node {}; access failed closed without mutating its saved contents",
                    node.stableKey());
            return null;
        }
        LootNodeSavedData.LootNodeState state = persisted;
        if (!contents.stored().equals(persisted.contents())) {
            LOGGER.warn("DTC cleaned unavailable or invalid persisted stacks from loot node {}",
                    node.stableKey());
            state = data.updateContents(
                    node, persisted.contextUuid(), persisted.revision(), contents.stored()).orElse(null);
            if (state == null) return null;
        }
        return new PreparedState(state, contents);
    }

    /**
     * Turns the generator's output into StoredLootStack records. Items that are no longer
     * registered are skipped. Quantities are capped at the item's maximum stack size, so a
     * generated count of 80 for an item with max 64 is stored as 64.
     */
    private List<LootNodeSavedData.StoredLootStack> generate(LootDataSnapshot snapshot, LootNodeAccess access,
                                                             int biomeLevel, long seed, int lootLevel) {
        LootClass lootClass = LootClass.valueOf(access.node().lootClass().name());
        DeterministicLootGenerator.LootResult generated =
                generator.generate(snapshot, lootClass, biomeLevel, seed, lootLevel);
        List<LootNodeSavedData.StoredLootStack> result = new ArrayList<>(generated.stacks().size());
        for (DeterministicLootGenerator.LootStack generatedStack : generated.stacks()) {
            Item item = BuiltInRegistries.ITEM
                    .getOptional(ResourceLocation.parse(generatedStack.registryId()))
                    .orElse(null);
            if (item == null) {
                LOGGER.warn("DTC generated item {} disappeared after catalog reload; skipped safely",
                        generatedStack.registryId());
                continue;
            }
            ItemStack prototype = new ItemStack(item);
            int quantity = Math.min(generatedStack.count(), prototype.getMaxStackSize());
            LootDataSnapshot.LootEntry entry = snapshot.entriesById().get(generatedStack.registryId());
            // The survival quality check applies only to ARMOR and WEAPON entries. Core tier
            // detection in detectedQualityOwners runs for every item, so a tool that
            // TieredToolSystem resolves still gets owner bit 1.
            boolean qualityApplicable = entry != null
                    && (entry.category() == LootCategory.ARMOR || entry.category() == LootCategory.WEAPON);
            int qualityOwners = detectedQualityOwners(prototype, qualityApplicable);
            // A negative value means the survival bridge was not ready. The throw is caught in
            // open and reported as DATA_UNAVAILABLE instead of saving armor or weapons without
            // quality.
            if (qualityOwners < 0) {
                throw new IllegalStateException("loaded DTC Survival loot-quality API is unavailable");
            }
            // Any detected owner gives the stack the biome level as its tier; with no owner both
            // tier and owners are stored as null.
            Integer qualityTier = qualityOwners == 0 ? null : biomeLevel;
            Integer damage = deterministicDamage(
                    snapshot, generatedStack.registryId(), item, qualityTier, qualityOwners, seed);
            result.add(new LootNodeSavedData.StoredLootStack(
                    generatedStack.registryId(), quantity, damage, qualityTier,
                    qualityOwners == 0 ? null : qualityOwners));
        }
        // Honey is decided by its own hash, so it does not disturb the other loot. It is added
        // last, only when a slot is free and the item is registered, as one bottle with no damage
        // or quality.
        if (honeySelected(seed, access.honeyChancePercent())
                && result.size() < MENU_SLOTS
                && BuiltInRegistries.ITEM.containsKey(ResourceLocation.parse("minecraft:honey_bottle"))) {
            result.add(new LootNodeSavedData.StoredLootStack(
                    "minecraft:honey_bottle", 1, null));
        }
        // Returns an unmodifiable list, so callers cannot change generated contents after
        // preparation.
        return List.copyOf(result);
    }

    /**
     * Tries up to eight seeds for the next generation and returns the first non-empty result whose
     * fingerprint differs from the saved one. If none does, the last attempt is returned even when
     * it is empty or identical. Math.addExact throws on overflow, and open catches that as a
     * failed regeneration.
     */
    private List<LootNodeSavedData.StoredLootStack> generateDistinctRespawn(
            LootDataSnapshot snapshot, LootNodeAccess access, int biomeLevel,
            long worldSeed, UUID contextUuid, LootNodeSavedData.LootNodeState persisted, int lootLevel) {
        List<LootNodeSavedData.StoredLootStack> last = List.of();
        long nextGeneration = Math.addExact(persisted.generation(), 1L);
        for (int attempt = 0; attempt < DISTINCT_RESPAWN_ATTEMPTS; attempt++) {
            long attemptSeed = deterministicRespawnSeed(
                    worldSeed, access.seedScopeUuid(), access.node(), contextUuid, nextGeneration, attempt);
            last = generate(snapshot, access, biomeLevel, attemptSeed, lootLevel);
            if (!last.isEmpty()
                    && !LootNodeSavedData.generationFingerprint(last).equals(persisted.generationFingerprint())) {
                return last;
            }
        }
        LOGGER.debug("DTC loot node {} has no distinct result after {} deterministic attempts",
                access.node().stableKey(), DISTINCT_RESPAWN_ATTEMPTS);
        return last;
    }

    /**
     * The hash bucket is 0..99 and is compared with the chance. A chance of 30 selects buckets
     * 0..29, 0 never selects and 100 always does. Values outside 0..100 throw.
     */
    static boolean honeySelected(long seed, int chancePercent) {
        if (chancePercent < 0 || chancePercent > 100) {
            throw new IllegalArgumentException("honey chance must be 0..100");
        }
        return chancePercent > 0
                && Math.floorMod(stableHash(seed, "phase-five-honey"), 100L) < chancePercent;
    }

    /**
     * Returns null for entries that are not TOOL, ARMOR or WEAPON, for stacks that cannot be
     * damaged once quality is applied, and whenever the damage hash bucket mod 4 is 0, which
     * leaves about one in four such items undamaged. Max damage is read from the stack after
     * quality has been applied.
     */
    private static Integer deterministicDamage(LootDataSnapshot snapshot, String registryId, Item item,
                                               Integer qualityTier, int qualityOwners, long seed) {
        LootDataSnapshot.LootEntry entry = snapshot.entriesById().get(registryId);
        if (entry == null || (entry.category() != LootCategory.TOOL
                && entry.category() != LootCategory.ARMOR
                && entry.category() != LootCategory.WEAPON)) {
            return null;
        }
        ItemStack prototype = new ItemStack(item);
        if (qualityTier != null) applyQuality(prototype, qualityTier, qualityOwners);
        if (!prototype.isDamageableItem()
                || Math.floorMod(stableHash(seed, registryId, "damaged"), 4L) == 0L) {
            return null;
        }
        // floorMod by 51 gives 0..50, so the percentage always falls between 25 and 75.
        int percent = 25 + (int) Math.floorMod(stableHash(seed, registryId, "damage-percent"), 51L);
        return damageAtPercentage(prototype.getMaxDamage(), percent);
    }

    /**
     * Clamps the result into 1..maxDamage-1, so the item is always damaged but never broken. For
     * example, maxDamage 250 at 40 gives 250*40/100 = 100, and maxDamage 2 at 25 gives 0, which is
     * raised to 1.
     */
    static int damageAtPercentage(int maxDamage, int durabilityPercent) {
        if (maxDamage < 2) throw new IllegalArgumentException("maximum damage must allow a damaged item");
        if (durabilityPercent < 1 || durabilityPercent > 99) {
            throw new IllegalArgumentException("damage percentage must be 1..99");
        }
        return Math.max(1, Math.min(maxDamage - 1, maxDamage * durabilityPercent / 100));
    }

    private record SessionKey(String stableNodeKey, UUID contextUuid) {}

    /**
     * OPEN_FAILED means the player's menu did not open. CONTEXT_CHANGED means storage refused a
     * write or the session was already invalid. DATA_UNAVAILABLE covers missing data, recovery and
     * failed generation or quality rebuilds.
     */
    public enum OpenStatus {
        OPENED,
        WRONG_MODE,
        DATA_UNAVAILABLE,
        CONTEXT_CHANGED,
        OPEN_FAILED
    }

    /**
     * Pairs a saved state with the prepared contents that match it.
     */
    private record PreparedState(LootNodeSavedData.LootNodeState state, PreparedContents contents) {}

    /**
     * menuStacks is slot-ordered and can hold EMPTY placeholders for unregistered items, while
     * stored has only non-empty stacks. The compact constructor makes both lists unmodifiable.
     */
    private record PreparedContents(List<ItemStack> menuStacks,
                                    List<LootNodeSavedData.StoredLootStack> stored) {
        private PreparedContents {
            menuStacks = List.copyOf(menuStacks);
            stored = List.copyOf(stored);
        }
    }

    /**
     * One session is shared by all viewers of a node in one context. It remembers the last saved
     * revision and contents so that each change is written as a checked update against that
     * revision.
     */
    private final class Session {
        private final SessionKey key;
        private final LootNodeAccess access;
        private final LootNodeSavedData storage;
        private final LootObjectProfileCatalog.Snapshot profiles;
        private final MinecraftServer server;
        /**
         * Zero unless the node is refreshable; it is passed to storage after loot is taken and
         * when committing.
         */
        private final long respawnDelayTicks;
        private final PersistentContainer container;
        private UUID contextUuid;
        /**
         * Updated after every accepted write. A stale value makes storage refuse the next write,
         * and that closes the session.
         */
        private long revision;
        private List<LootNodeSavedData.StoredLootStack> lastContents;
        /**
         * Built once from the initial stacks, so stacks later in the menu can be matched back to
         * their quality tier and owners.
         */
        private final List<QualityBinding> qualityBindings;
        private final Set<ServerPlayer> viewers = new HashSet<>();
        /**
         * Only base-context, non-tombstoned nodes with respawn enabled can refresh. Other nodes
         * are depleted once they are emptied.
         */
        private final boolean refreshable;
        /**
         * False for freshly generated loot until commitProvisional succeeds. Until then, changes
         * are not saved.
         */
        private boolean committed;
        private boolean valid = true;

        private Session(SessionKey key, LootNodeAccess access,
                        LootNodeSavedData.LootNodeState state, List<ItemStack> initialStacks,
                        LootNodeSavedData storage, LootObjectProfileCatalog.Snapshot profiles,
                        LootDataSnapshot.RespawnPolicy respawnPolicy,
                        MinecraftServer server, boolean committed) {
            this.key = key;
            this.access = access;
            this.storage = storage;
            this.profiles = profiles;
            this.server = server;
            this.contextUuid = state.contextUuid();
            this.revision = state.revision();
            this.lastContents = state.contents();
            // Throws when the initial stacks and the saved contents differ in size, since bindings
            // are paired by index.
            this.qualityBindings = qualityBindings(initialStacks, state.contents());
            this.refreshable = respawnPolicy.enabled()
                    && LootNodeSavedData.BASE_CONTEXT_UUID.equals(state.contextUuid())
                    && !state.tombstone();
            this.respawnDelayTicks = refreshable
                    ? LootRespawnClock.durationForDays(respawnPolicy.dtcDays()) : 0L;
            this.committed = committed;
            // The container forwards validity, change, open and close events to this session
            // through these method references.
            this.container = new PersistentContainer(
                    initialStacks, this::stillValid, this::changed, this::opened, this::closed);
        }

        /**
         * Every check must pass: the session is still valid, the player is in the node's
         * dimension, the POI context is unchanged, the object profile still validates, and at
         * least one component block is in interaction reach and still indexed.
         */
        private boolean stillValid(Player player) {
            if (!valid || !(player instanceof ServerPlayer serverPlayer)) return false;
            WorldLootNode node = access.node();
            if (!node.anchor().dimension().equals(
                    serverPlayer.level().dimension().location().toString())) return false;
            if (!storage.contextUuid(node.poiUuid()).equals(contextUuid)) return false;
            if (!profiles.validates(serverPlayer.serverLevel(), node)) return false;
            return node.componentPositions().stream().anyMatch(position ->
                    serverPlayer.canInteractWithBlock(
                            new BlockPos(position.x(), position.y(), position.z()), 0.0)
                            && access.stillIndexed(serverPlayer.serverLevel(), position));
        }

        /**
         * Ignores changes before commit and after invalidation. A drop in total item count counts
         * as looting; for example, 5 saved items against 3 now uses updateContentsAfterLoot on
         * refreshable nodes with the current tick and delay. A reorder keeps the count and uses a
         * plain update. A refused write closes all viewers.
         */
        private void changed(List<ItemStack> snapshot) {
            if (!valid || !committed) return;
            List<LootNodeSavedData.StoredLootStack> stored =
                    captureStored(snapshot, qualityBindings);
            boolean emptied = totalItems(stored) < totalItems(lastContents);
            var updated = emptied && refreshable
                    ? storage.updateContentsAfterLoot(
                    access.node(), contextUuid, revision, stored,
                    LootRespawnClock.now(server), respawnDelayTicks)
                    : storage.updateContents(access.node(), contextUuid, revision, stored);
            if (updated.isEmpty()) {
                invalidateAndClose();
                return;
            }
            revision = updated.orElseThrow().revision();
            lastContents = updated.orElseThrow().contents();
            // A non-refreshable node that is fully emptied is depleted at once, using the level of
            // an arbitrary viewer from the set. With no viewer left, depletion waits for closed.
            if (updated.orElseThrow().contents().isEmpty() && !refreshable) {
                ServerPlayer actor = viewers.stream().findFirst().orElse(null);
                if (actor != null) access.deplete(actor.serverLevel(), profiles);
            }
        }

        private void opened(Player player) {
            if (player instanceof ServerPlayer serverPlayer) viewers.add(serverPlayer);
        }

        /**
         * When the last viewer leaves, an emptied committed non-refreshable node is depleted using
         * the closing player's level. The session is then dropped so the next open reloads saved
         * state.
         */
        private void closed(Player player) {
            if (player instanceof ServerPlayer serverPlayer) viewers.remove(serverPlayer);
            if (viewers.isEmpty()) {
                if (committed && !refreshable && isEmpty(container)
                        && player instanceof ServerPlayer actor) {
                    access.deplete(actor.serverLevel(), profiles);
                }
                sessions.remove(key, this);
            }
        }

        /**
         * openOrCreate gets the provisional contents through a supplier. The commit succeeds only
         * when the stored contents equal those shown, so a state created elsewhere in the meantime
         * is refused. Exceptions are logged and reported as failure.
         */
        private boolean commitProvisional() {
            if (committed) return true;
            LootNodeSavedData.OpenResult result;
            try {
                result = storage.openOrCreate(
                        access.node(), contextUuid, () -> lastContents,
                        LootRespawnClock.now(server), respawnDelayTicks).orElse(null);
            } catch (RuntimeException exception) {
                LOGGER.error("DTC loot node {} could not be committed after opening",
                        access.node().stableKey(), exception);
                return false;
            }
            if (result == null || !result.state().contents().equals(lastContents)) return false;
            revision = result.state().revision();
            lastContents = result.state().contents();
            committed = true;
            return true;
        }

        private void removeIfUnused() {
            if (viewers.isEmpty()) sessions.remove(key, this);
        }

        /**
         * The session is marked invalid first, so stillValid fails and changed ignores events.
         * Viewers are copied and cleared before closing because each close calls back into closed.
         * A player without a network connection is closed with doCloseContainer.
         */
        private void invalidateAndClose() {
            valid = false;
            sessions.remove(key, this);
            List<ServerPlayer> closing = List.copyOf(viewers);
            viewers.clear();
            for (ServerPlayer player : closing) {
                if (player.connection != null) player.closeContainer();
                else player.doCloseContainer();
            }
        }
    }

    /**
     * canPlaceItem reports false for every slot, so placement checks that consult the container
     * reject every insert. Changes outside bulk loading are reported to the session as a copied
     * slot list.
     */
    private static final class PersistentContainer extends SimpleContainer
            implements WithdrawalChestMenu.ReorderableLoot {
        private final Predicate<Player> validity;
        private final Consumer<List<ItemStack>> changed;
        private final Consumer<Player> opened;
        private final Consumer<Player> closed;
        /**
         * Suppresses the change callback during the initial fill and during reorder, so those bulk
         * setItem calls do not each trigger a save.
         */
        private boolean loading = true;

        private PersistentContainer(List<ItemStack> initialStacks, Predicate<Player> validity,
                                    Consumer<List<ItemStack>> changed, Consumer<Player> opened,
                                    Consumer<Player> closed) {
            super(MENU_SLOTS);
            this.validity = validity;
            this.changed = changed;
            this.opened = opened;
            this.closed = closed;
            // Stacks beyond the ninth are not placed.
            for (int slot = 0; slot < Math.min(MENU_SLOTS, initialStacks.size()); slot++) {
                setItem(slot, initialStacks.get(slot));
            }
            loading = false;
        }

        @Override
        public boolean canPlaceItem(int slot, ItemStack itemStack) {
            return false;
        }

        /**
         * The list must have exactly as many entries as the container has slots. The stacks are
         * copied in with loading set, and then a single setChanged causes one save for the whole
         * reorder.
         */
        @Override
        public void reorder(List<ItemStack> stacks) {
            if (stacks.size() != getContainerSize()) {
                throw new IllegalArgumentException("Invalid loot sort size");
            }
            loading = true;
            try {
                for (int slot = 0; slot < stacks.size(); slot++) {
                    setItem(slot, stacks.get(slot).copy());
                }
            } finally {
                loading = false;
            }
            setChanged();
        }

        @Override
        public boolean stillValid(Player player) {
            return validity.test(player);
        }

        @Override
        public void startOpen(Player player) {
            opened.accept(player);
        }

        @Override
        public void stopOpen(Player player) {
            closed.accept(player);
        }

        /**
         * changed is null only while the superclass constructor runs, before this class's fields
         * are assigned.
         */
        @Override
        public void setChanged() {
            super.setChanged();
            if (!loading && changed != null) changed.accept(snapshot(this));
        }
    }

    /**
     * Normalizes owners, records tiers and owners by slot, builds the stacks and checks that each
     * quality reads back. It then derives canonical records from the built stacks. If these differ
     * from the input, for example because quantities were capped or an unregistered item was
     * dropped and later slots shifted, it rebuilds and checks again from the canonical list.
     */
    private static PreparedContents prepareContents(
            List<LootNodeSavedData.StoredLootStack> persisted, LootDataSnapshot snapshot) {
        List<LootNodeSavedData.StoredLootStack> migrated =
                normalizeQualityOwners(persisted, snapshot);
        if (migrated == null) return null;
        int[] persistedTiers = qualityBySlot(migrated);
        int[] persistedOwners = qualityOwnersBySlot(migrated);
        List<ItemStack> prepared = toItemStacks(migrated);
        if (!qualitiesReconstructed(prepared, persistedTiers, persistedOwners)) return null;
        List<LootNodeSavedData.StoredLootStack> canonical =
                canonicalStored(prepared, persistedTiers, persistedOwners);
        if (!canonical.equals(migrated) || !migrated.equals(persisted)) {
            int[] canonicalTiers = qualityBySlot(canonical);
            int[] canonicalOwners = qualityOwnersBySlot(canonical);
            prepared = toItemStacks(canonical);
            if (!qualitiesReconstructed(prepared, canonicalTiers, canonicalOwners)) return null;
        }
        return new PreparedContents(prepared, canonical);
    }

    /**
     * Tiered entries whose item is registered get their saved owner bits ORed with the owners
     * detected now. For example, null owners on a core-tiered item become 1. It returns null when
     * the bridge is not ready or no system can carry the tier; unregistered items pass through for
     * toItemStacks to blank.
     */
    private static List<LootNodeSavedData.StoredLootStack> normalizeQualityOwners(
            List<LootNodeSavedData.StoredLootStack> persisted, LootDataSnapshot snapshot) {
        List<LootNodeSavedData.StoredLootStack> result = new ArrayList<>(persisted.size());
        for (LootNodeSavedData.StoredLootStack stored : persisted) {
            if (stored.qualityTier() == null) {
                result.add(stored);
                continue;
            }
            Item item = BuiltInRegistries.ITEM
                    .getOptional(ResourceLocation.parse(stored.itemId()))
                    .orElse(null);
            if (item == null) {
                result.add(stored);
                continue;
            }
            int persistedOwners = stored.qualityOwners() == null ? 0 : stored.qualityOwners();
            LootDataSnapshot.LootEntry entry = snapshot.entriesById().get(stored.itemId());
            // Survival quality still counts when it was already saved, or when the catalog no
            // longer has the entry, so a reload does not drop an owner.
            boolean qualityApplicable = (persistedOwners & QUALITY_OWNER_SURVIVAL) != 0
                    || entry == null
                    || entry.category() == LootCategory.ARMOR
                    || entry.category() == LootCategory.WEAPON;
            int detected = detectedQualityOwners(new ItemStack(item), qualityApplicable);
            if (detected < 0) return null;
            int owners = persistedOwners | detected;
            if (owners == 0) return null;
            result.add(new LootNodeSavedData.StoredLootStack(
                    stored.itemId(), stored.quantity(), stored.damage(),
                    stored.qualityTier(), owners));
        }
        return List.copyOf(result);
    }

    /**
     * An unregistered item becomes an EMPTY placeholder so slots stay aligned with the per-slot
     * tier arrays. Saved damage is clamped to at most maxDamage-1, and quality is applied before
     * damage is set.
     */
    private static List<ItemStack> toItemStacks(List<LootNodeSavedData.StoredLootStack> persisted) {
        List<ItemStack> stacks = new ArrayList<>(MENU_SLOTS);
        for (LootNodeSavedData.StoredLootStack stored : persisted) {
            if (stacks.size() == MENU_SLOTS) break;
            Item item = BuiltInRegistries.ITEM
                    .getOptional(ResourceLocation.parse(stored.itemId()))
                    .orElse(null);
            if (item == null) {
                LOGGER.warn("DTC persisted loot item {} is no longer registered; skipped safely",
                        stored.itemId());
                stacks.add(ItemStack.EMPTY);
                continue;
            }
            ItemStack stack = new ItemStack(item, Math.min(stored.quantity(), new ItemStack(item).getMaxStackSize()));
            if (stored.qualityTier() != null) {
                applyQuality(stack, stored.qualityTier(),
                        stored.qualityOwners() == null ? 0 : stored.qualityOwners());
            }
            if (stored.damage() != null && stack.isDamageableItem()) {
                stack.setDamageValue(Math.min(stored.damage(), Math.max(0, stack.getMaxDamage() - 1)));
            }
            stacks.add(stack);
        }
        return stacks;
    }

    /**
     * Skips empty slots but reads tiers by the original slot index. Zero damage, tier or owners
     * are stored as null so equal contents compare equal.
     */
    private static List<LootNodeSavedData.StoredLootStack> canonicalStored(
            List<ItemStack> stacks, int[] persistedTiers, int[] persistedOwners) {
        List<LootNodeSavedData.StoredLootStack> result = new ArrayList<>();
        for (int slot = 0; slot < stacks.size(); slot++) {
            ItemStack stack = stacks.get(slot);
            if (stack.isEmpty()) continue;
            String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            Integer damage = stack.isDamageableItem() && stack.getDamageValue() > 0
                    ? stack.getDamageValue() : null;
            int tier = slot < persistedTiers.length ? persistedTiers[slot] : 0;
            int owners = slot < persistedOwners.length ? persistedOwners[slot] : 0;
            result.add(new LootNodeSavedData.StoredLootStack(
                    id, stack.getCount(), damage, tier == 0 ? null : tier,
                    owners == 0 ? null : owners));
        }
        return List.copyOf(result);
    }

    /**
     * Each stack is first matched to a binding with the same item and components, then to one with
     * the same item id and damage. A stack with no match is stored without tier or owners rather
     * than being given new ones.
     */
    private static List<LootNodeSavedData.StoredLootStack> captureStored(
            List<ItemStack> stacks, List<QualityBinding> bindings) {
        List<LootNodeSavedData.StoredLootStack> stored = new ArrayList<>();
        for (ItemStack stack : stacks) {
            if (stack.isEmpty()) continue;
            String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            Integer damage = stack.isDamageableItem() && stack.getDamageValue() > 0
                    ? stack.getDamageValue() : null;
            QualityBinding binding = bindings.stream()
                    .filter(candidate -> ItemStack.isSameItemSameComponents(
                            stack, candidate.prototype()))
                    .findFirst()
                    .orElseGet(() -> bindings.stream()
                            .filter(candidate -> BuiltInRegistries.ITEM
                                    .getKey(candidate.prototype().getItem())
                                    .toString().equals(id)
                                    && equalDamage(candidate.prototype(), damage))
                            .findFirst()
                            .orElse(null));
            Integer tier = binding == null ? null : binding.qualityTier();
            Integer owners = binding == null ? null : binding.qualityOwners();
            if (binding == null) {
                LOGGER.error("DTC shared loot menu contained an unbound stack {}; persisted without invented quality metadata",
                        id);
            }
            stored.add(new LootNodeSavedData.StoredLootStack(
                    id, stack.getCount(), damage, tier, owners));
        }
        return List.copyOf(stored);
    }

    /**
     * An undamageable stack and a stack with zero damage both count as null damage, matching how
     * captured damage is recorded.
     */
    private static boolean equalDamage(ItemStack stack, Integer persistedDamage) {
        Integer currentDamage = stack.isDamageableItem() && stack.getDamageValue() > 0
                ? stack.getDamageValue() : null;
        return Objects.equals(currentDamage, persistedDamage);
    }

    /**
     * Pairs saved records and prepared stacks by index, keeping one single-count prototype per
     * slot. A size mismatch throws.
     */
    private static List<QualityBinding> qualityBindings(
            List<ItemStack> stacks, List<LootNodeSavedData.StoredLootStack> persisted) {
        if (stacks.size() != persisted.size()) {
            throw new IllegalArgumentException("prepared loot stacks and persisted contents differ");
        }
        List<QualityBinding> result = new ArrayList<>(persisted.size());
        for (int slot = 0; slot < persisted.size(); slot++) {
            ItemStack stack = stacks.get(slot);
            LootNodeSavedData.StoredLootStack stored = persisted.get(slot);
            result.add(new QualityBinding(
                    stack.copyWithCount(1), stored.qualityTier(), stored.qualityOwners()));
        }
        return List.copyOf(result);
    }

    /**
     * A live non-zero survival tier wins, then a non-zero saved tier, then the generated tier,
     * where zero means none. For example, no live tier, saved 0 and generated 3 gives 3.
     */
    static Integer selectQualityTier(OptionalInt liveSurvivalTier, int persistedTier, int generatedTier) {
        if (liveSurvivalTier.isPresent() && liveSurvivalTier.getAsInt() != 0) {
            return liveSurvivalTier.getAsInt();
        }
        if (persistedTier != 0) return persistedTier;
        return generatedTier == 0 ? null : generatedTier;
    }

    /**
     * Always nine entries, with 0 for slots that have no tier or no stack; records past the ninth
     * are ignored.
     */
    private static int[] qualityBySlot(List<LootNodeSavedData.StoredLootStack> stored) {
        int[] qualities = new int[MENU_SLOTS];
        for (int slot = 0; slot < Math.min(MENU_SLOTS, stored.size()); slot++) {
            Integer quality = stored.get(slot).qualityTier();
            qualities[slot] = quality == null ? 0 : quality;
        }
        return qualities;
    }

    private static int[] qualityOwnersBySlot(List<LootNodeSavedData.StoredLootStack> stored) {
        int[] owners = new int[MENU_SLOTS];
        for (int slot = 0; slot < Math.min(MENU_SLOTS, stored.size()); slot++) {
            Integer value = stored.get(slot).qualityOwners();
            owners[slot] = value == null ? 0 : value;
        }
        return owners;
    }

    /**
     * Adds the core bit when TieredToolSystem resolves the item, and adds the survival bit only
     * when quality applies and the bridge supports the stack. Readiness is checked before and
     * after supports, and -1 is returned if either check fails.
     */
    private static int detectedQualityOwners(ItemStack prototype, boolean qualityApplicable) {
        int owners = TieredToolSystem.resolve(prototype.getItem()).isPresent() ? QUALITY_OWNER_CORE : 0;
        if (qualityApplicable) {
            if (!SurvivalLootQualityBridge.integrationReady()) return -1;
            if (SurvivalLootQualityBridge.supports(prototype)) owners |= QUALITY_OWNER_SURVIVAL;
            if (!SurvivalLootQualityBridge.integrationReady()) return -1;
        }
        return owners;
    }

    /**
     * Applies the tier only through the systems named in the owner bits.
     */
    private static void applyQuality(ItemStack stack, int qualityTier, int qualityOwners) {
        if ((qualityOwners & QUALITY_OWNER_CORE) != 0) TieredToolSystem.setTier(stack, qualityTier);
        if ((qualityOwners & QUALITY_OWNER_SURVIVAL) != 0) {
            SurvivalLootQualityBridge.apply(stack, qualityTier);
        }
    }

    /**
     * Skips empty slots and slots without a tier. A tier with no owners fails, as does a core tier
     * component or survival reading that is missing or differs from the expected tier.
     */
    private static boolean qualitiesReconstructed(
            List<ItemStack> stacks, int[] persistedTiers, int[] persistedOwners) {
        for (int slot = 0; slot < Math.min(stacks.size(), persistedTiers.length); slot++) {
            int expectedTier = persistedTiers[slot];
            int expectedOwners = slot < persistedOwners.length ? persistedOwners[slot] : 0;
            ItemStack stack = stacks.get(slot);
            if (expectedTier == 0 || stack.isEmpty()) continue;
            if (expectedOwners == 0) return false;
            int coreTier = stack.getOrDefault(ModDataComponents.TOOL_TIER, 0);
            if ((expectedOwners & QUALITY_OWNER_CORE) != 0 && coreTier != expectedTier) {
                return false;
            }
            if ((expectedOwners & QUALITY_OWNER_SURVIVAL) != 0) {
                OptionalInt actual = SurvivalLootQualityBridge.read(stack);
                if (actual.isEmpty() || actual.getAsInt() != expectedTier) return false;
            }
        }
        return true;
    }

    /**
     * The compact constructor copies the prototype so later container edits cannot change the
     * stack used for matching.
     */
    private record QualityBinding(ItemStack prototype, Integer qualityTier,
                                  Integer qualityOwners) {
        private QualityBinding {
            prototype = prototype.copy();
        }
    }

    /**
     * Copies every slot, including empty ones, so the session gets a stable view of the container.
     */
    private static List<ItemStack> snapshot(Container container) {
        List<ItemStack> stacks = new ArrayList<>(container.getContainerSize());
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            stacks.add(container.getItem(slot).copy());
        }
        return stacks;
    }

    private static boolean isEmpty(Container container) {
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            if (!container.getItem(slot).isEmpty()) return false;
        }
        return true;
    }

    /**
     * Math.addExact throws instead of wrapping if quantities overflow a long.
     */
    private static long totalItems(List<LootNodeSavedData.StoredLootStack> stacks) {
        long result = 0L;
        for (LootNodeSavedData.StoredLootStack stack : stacks) {
            result = Math.addExact(result, stack.quantity());
        }
        return result;
    }

    /**
     * Hashes the values in a fixed order; changing the order or any input changes every node's
     * first generated loot.
     */
    public static long deterministicSeed(long worldSeed, UUID seedScopeUuid,
                                         WorldLootNode node, UUID contextUuid) {
        return stableHash(worldSeed, seedScopeUuid, node.poiUuid(),
                node.assetId(), node.localNodeId(), node.generationVersion(), contextUuid);
    }

    /**
     * Rejects a next generation below 2 and attempts outside 0..7. The added "respawn" label keeps
     * respawn seeds apart from initial-generation seeds.
     */
    public static long deterministicRespawnSeed(long worldSeed, UUID seedScopeUuid,
                                                WorldLootNode node, UUID contextUuid,
                                                long nextGeneration, int attempt) {
        if (nextGeneration < 2L || attempt < 0 || attempt >= DISTINCT_RESPAWN_ATTEMPTS) {
            throw new IllegalArgumentException("invalid respawn generation seed");
        }
        return stableHash(worldSeed, seedScopeUuid, node.poiUuid(), node.assetId(),
                node.localNodeId(), node.generationVersion(), contextUuid,
                "respawn", nextGeneration, attempt);
    }

    /**
     * Each value becomes String.valueOf text in UTF-8, with null as "null". Values are separated
     * by byte 31 so that ("ab","c") and ("a","bc") hash differently. The first eight digest bytes
     * are read as a big-endian long.
     */
    private static long stableHash(Object... values) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (int index = 0; index < values.length; index++) {
                if (index > 0) digest.update((byte) 31);
                digest.update(String.valueOf(values[index]).getBytes(StandardCharsets.UTF_8));
            }
            return ByteBuffer.wrap(digest.digest(), 0, Long.BYTES).getLong();
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 unavailable", exception);
        }
    }
}

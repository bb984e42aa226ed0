/*
 * Runs a server-side game test of shared loot-node sessions against a real level and the persisted
 * node state. execute derives fresh settlement and POI ids from the level, test position and
 * current nanosecond time, then searches for a node whose deterministic roll is non-empty and
 * registers it in a POI. Two fake players then open that node, withdraw an item, check respawn
 * scheduling and a world-clock jump, and close again. A new service reopens the node, and a player
 * whose menu open is refused checks that nothing persists. The first failure of any step ends the
 * test through run.
 */
package de.quavero.settlements.runtime.loot;

import com.mojang.authlib.GameProfile;

import de.calsator.world.port211.gametest.BuiltinTestFunctions;
import de.calsator.world.port211.gametest.FunctionGameTestInstance;
import de.calsator.world.port211.gametest.TestData;
import de.calsator.world.port211.gametest.TestEnvironmentDefinition;
import de.quavero.settlements.common.model.LootGroupingRule;
import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.LootNodeLookup;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldInteractionBox;
import de.quavero.settlements.runtime.api.WorldLootNode;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public final class LootNodeSessionGameTestInstance extends FunctionGameTestInstance {
    public LootNodeSessionGameTestInstance(TestData<Holder<TestEnvironmentDefinition<?>>> environment) {
        // The function passed here is not what runs the test, because run is overridden below and
        // calls execute directly.
        super(BuiltinTestFunctions.ALWAYS_PASS, environment);
    }

    @Override
    public void run(GameTestHelper helper) {
        try {
            execute(helper);
            helper.succeed();
        } catch (Throwable failure) {
            helper.fail("loot session integration failed: " + failure);
        }
    }

    private void execute(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Mixing the nanosecond clock into the identity gives each run fresh ids, so entries
        // registered by earlier runs in the same saved data are not reused.
        long runtime = System.nanoTime();
        BlockPos absolute = helper.absolutePos(new BlockPos(1, 2, 1));
        String dimension = level.dimension().location().toString();
        String identity = dimension + ":" + absolute + ":" + runtime;
        UUID settlementId = stableUuid("settlement", identity);
        UUID poiId = stableUuid("poi", identity);
        LootDataSnapshot snapshot = LootDataCatalog.get().snapshot();
        helper.assertTrue(snapshot.generation() > 0L, "validated loot data must be loaded");

        // The node has to exist before the POI record because the record embeds its loot-node
        // list.
        WorldLootNode node = findNonEmptyNode(level, settlementId, poiId, dimension, absolute, snapshot, identity);
        PoiRecord poi = poi(settlementId, poiId, dimension, absolute, List.of(node));
        SettlementIndexSavedData.get(level.getServer()).registerPoi(poi);
        LootNodeLookup lookup = new LootNodeLookup(settlementId, poiId, node);
        LootNodeSavedData nodeState = LootNodeSavedData.get(level.getServer());
        helper.assertTrue(nodeState.state(node).isEmpty(), "unopened authored node must have no persisted contents");

        LootNodeSessionService service = new LootNodeSessionService();
        CapturingPlayer first = new CapturingPlayer(level, "loot-first");
        CapturingPlayer second = new CapturingPlayer(level, "loot-second");
        first.setPos(absolute.getX() + 0.5D, absolute.getY(), absolute.getZ() + 0.5D);
        second.setPos(absolute.getX() + 0.5D, absolute.getY(), absolute.getZ() + 0.5D);
        // The arguments 1 and 10 match those findNonEmptyNode passed to the generator together
        // with BASE_CONTEXT_UUID, so the opened node is the one the search showed to roll
        // non-empty loot.
        helper.assertValueEqual(service.open(first, lookup, 1, 10), LootNodeSessionService.OpenStatus.OPENED,
                "first successful server open");
        helper.assertTrue(nodeState.state(node).isPresent(), "state must be committed only after the vanilla menu opens");
        helper.assertValueEqual(service.open(second, lookup, 1, 10), LootNodeSessionService.OpenStatus.OPENED,
                "second simultaneous server open");
        helper.assertValueEqual(service.activeSessionCount(), 1, "two players must share one node/context session");
        helper.assertValueEqual(containerContents(first.containerMenu), containerContents(second.containerMenu),
                "simultaneous viewers must see identical contents");

        long accessTick = LootRespawnClock.now(level);
        // Only the first nine slots are inspected, the same range containerContents and
        // storedContents read as the node's container. findNonEmptyNode guarantees a non-empty
        // roll, so orElseThrow failing here signals an empty menu.
        Slot source = first.containerMenu.slots.stream()
                .limit(9)
                .filter(Slot::hasItem)
                .findFirst()
                .orElseThrow();
        int sourceCount = source.getItem().getCount();
        source.remove(1);
        // setChanged follows the removal as a player's withdrawal would, and the next checks
        // expect the shared view and saved state to reflect it right away.
        source.setChanged();
        helper.assertValueEqual(source.getItem().getCount(), sourceCount - 1,
                "one item must be withdrawn exactly once");
        helper.assertValueEqual(containerContents(first.containerMenu), containerContents(second.containerMenu),
                "partial withdrawal must be immediately shared without copying");
        helper.assertValueEqual(nodeState.state(node).orElseThrow().contents(), storedContents(first.containerMenu),
                "partial withdrawal must persist immediately");
        long persistedRespawn = nodeState.state(node).orElseThrow().respawnAtActiveTick();
        // The access tick is read before the withdrawal and again after, so the persisted respawn
        // tick must fall between those two reads plus three days. For example, with reads of 1000
        // and 1002 and a duration D, any value from 1000+D to 1002+D passes.
        long expectedRespawn = accessTick + LootRespawnClock.durationForDays(3);
        long actualAccessTick = LootRespawnClock.now(level);
        helper.assertTrue(persistedRespawn >= expectedRespawn
                && persistedRespawn <= actualAccessTick + LootRespawnClock.durationForDays(3),
                "actual withdrawal must schedule exactly three fixed active DTC days");

        long worldTime = level.getDayTime();
        long activeTime = LootRespawnClock.now(level);
        try {
            // Adding 720000 ticks, thirty 24000-tick Minecraft days, to the overworld clock
            // imitates sleeping or a daylight skip. The active loot clock must stay unchanged.
            level.getServer().overworld().setDayTime(worldTime + 720_000L);
            helper.assertValueEqual(LootRespawnClock.now(level), activeTime,
                    "sleep/daylight-style world-clock jump must not advance active loot time");
            helper.assertTrue(!nodeState.state(node).orElseThrow().respawnDue(LootRespawnClock.now(level)),
                    "sleep/daylight-style world-clock jump must not make loot due");
        } finally {
            // The world time is restored in finally so the jump does not leak into later steps or
            // other tests, even when an assertion fails.
            level.getServer().overworld().setDayTime(worldTime);
        }

        first.doCloseContainer();
        // One session backs both viewers, so it survives until the last viewer closes.
        helper.assertValueEqual(service.activeSessionCount(), 1, "closing one viewer must retain the other shared view");
        second.doCloseContainer();
        helper.assertValueEqual(service.activeSessionCount(), 0, "last close may release only transient menu state");

        // A new service starts with no in-memory sessions, so the reopened contents can only come
        // from the persisted node state.
        LootNodeSessionService afterRestart = new LootNodeSessionService();
        CapturingPlayer reopened = new CapturingPlayer(level, "loot-restart");
        reopened.setPos(absolute.getX() + 0.5D, absolute.getY(), absolute.getZ() + 0.5D);
        helper.assertValueEqual(afterRestart.open(reopened, lookup, 1, 10), LootNodeSessionService.OpenStatus.OPENED,
                "restart-style reopen");
        helper.assertValueEqual(storedContents(reopened.containerMenu), nodeState.state(node).orElseThrow().contents(),
                "restart-style reopen must reuse persisted partial contents without reroll");
        reopened.doCloseContainer();

        BlockPos failedAbsolute = absolute.offset(2, 0, 0);
        WorldLootNode failedNode = node(poiId, "loot/minecraft_stone/failed_" + Math.abs(identity.hashCode()),
                dimension, failedAbsolute);
        // The failure case uses a separate POI id and a position two blocks along X, so its node
        // cannot share state with the node above.
        UUID failedPoiId = stableUuid("failed-poi", identity);
        failedNode = node(failedPoiId, "loot/minecraft_stone/failed_" + Math.abs(identity.hashCode()),
                dimension, failedAbsolute);
        SettlementIndexSavedData.get(level.getServer()).registerPoi(
                poi(settlementId, failedPoiId, dimension, failedAbsolute, List.of(failedNode)));
        LootNodeLookup failedLookup = new LootNodeLookup(settlementId, failedPoiId, failedNode);
        RejectingPlayer rejected = new RejectingPlayer(level, "loot-rejected");
        rejected.setPos(failedAbsolute.getX() + 0.5D, failedAbsolute.getY(), failedAbsolute.getZ() + 0.5D);
        // RejectingPlayer refuses every menu, so the service must report OPEN_FAILED and must not
        // commit any node state.
        helper.assertValueEqual(new LootNodeSessionService().open(rejected, failedLookup, 1, 10),
                LootNodeSessionService.OpenStatus.OPEN_FAILED, "rejected vanilla menu open");
        helper.assertTrue(nodeState.state(failedNode).isEmpty(),
                "a failed menu open must not mark the authored node opened or persist loot");
    }

    /**
     * Tries up to 256 table ids that differ only by a trailing candidate index. For each, it
     * computes the seed the session service would use with the base context and returns the first
     * node whose TRASH_BAG roll is not empty. If none of the 256 yields loot, it throws, which run
     * reports as a test failure.
     */
    private static WorldLootNode findNonEmptyNode(ServerLevel level, UUID settlementId, UUID poiId,
            String dimension, BlockPos pos, LootDataSnapshot snapshot, String identity) {
        DeterministicLootGenerator generator = new DeterministicLootGenerator();
        for (int candidate = 0; candidate < 256; candidate++) {
            WorldLootNode node = node(poiId, "loot/minecraft_stone/session_"
                    + Math.abs(identity.hashCode()) + "_" + candidate, dimension, pos);
            long seed = LootNodeSessionService.deterministicSeed(level.getSeed(), settlementId, node,
                    LootNodeSavedData.BASE_CONTEXT_UUID);
            if (!generator.generate(snapshot, LootClass.TRASH_BAG, 1, seed, 10).stacks().isEmpty()) {
                return node;
            }
        }
        throw new IllegalStateException("could not find deterministic non-empty test node");
    }

    /**
     * The node kind is the fully qualified common-model LootClass because this package has its own
     * LootClass, used in findNonEmptyNode. The interaction box is the node's block scaled by 16
     * per axis, so a node at (3, 2, 5) spans (48, 32, 80) to (64, 48, 96).
     */
    private static WorldLootNode node(UUID poiId, String authoredTableId, String dimension, BlockPos pos) {
        WorldPoint point = new WorldPoint(dimension, pos.getX(), pos.getY(), pos.getZ());
        return new WorldLootNode(poiId, authoredTableId,
                de.quavero.settlements.common.model.LootClass.TRASH_BAG,
                "b7_settlements:loot_session_gametest", point, List.of(point), 0, false,
                new WorldInteractionBox(pos.getX() * 16, pos.getY() * 16, pos.getZ() * 16,
                        (pos.getX() + 1) * 16, (pos.getY() + 1) * 16, (pos.getZ() + 1) * 16),
                LootGroupingRule.SINGLE_BLOCK, 1, LootNodeMode.FREE_LOOT);
    }

    private static PoiRecord poi(UUID settlementId, UUID poiId, String dimension, BlockPos pos,
            List<WorldLootNode> lootNodes) {
        // The same 3×3×3 box around the node fills all three box parameters of the record.
        BlockBox box = new BlockBox(pos.getX() - 1, pos.getY() - 1, pos.getZ() - 1,
                pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1);
        return new PoiRecord(poiId, settlementId, "b7_settlements:loot_session_gametest", dimension,
                box, box, box, List.of(), List.of(), List.of(), List.of(), List.of(), List.of(),
                List.of(), lootNodes, null, null, 0, false, 991L, 1, 6);
    }

    /**
     * Renders each of the nine container slots as item and count, or an empty string for an empty
     * slot. Two menus then compare equal only when every slot position matches, empty ones
     * included.
     */
    private static List<String> containerContents(AbstractContainerMenu menu) {
        List<String> contents = new ArrayList<>();
        for (int index = 0; index < 9; index++) {
            ItemStack stack = menu.getSlot(index).getItem();
            contents.add(stack.isEmpty() ? "" : String.valueOf(stack.getItem()) + "x" + stack.getCount());
        }
        return List.copyOf(contents);
    }

    /**
     * Unlike containerContents, this skips empty slots and records the item registry id, count and
     * damage in the persisted shape, so it can be compared with the saved contents list. Damage is
     * kept only for damageable items with damage above zero and is null otherwise.
     */
    private static List<LootNodeSavedData.StoredLootStack> storedContents(AbstractContainerMenu menu) {
        List<LootNodeSavedData.StoredLootStack> contents = new ArrayList<>();
        for (int index = 0; index < 9; index++) {
            ItemStack stack = menu.getSlot(index).getItem();
            if (!stack.isEmpty()) {
                String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
                Integer damage = stack.isDamageableItem() && stack.getDamageValue() > 0
                        ? stack.getDamageValue() : null;
                contents.add(new LootNodeSavedData.StoredLootStack(itemId, stack.getCount(), damage));
            }
        }
        return List.copyOf(contents);
    }

    /**
     * Name-based UUIDs depend only on their input, so the same kind and identity always give the
     * same id. The NUL separators keep the prefix, kind and value as distinct fields.
     */
    private static UUID stableUuid(String kind, String value) {
        return UUID.nameUUIDFromBytes(("dtc-loot-session\0" + kind + "\0" + value)
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Server player that needs no client. openMenu builds the menu straight from the provider and
     * makes it the current container menu, so the test can read slots through containerMenu.
     */
    private static class CapturingPlayer extends ServerPlayer {
        /**
         * Starts at 1 and increases with each open, giving each menu built for this player its own
         * container id.
         */
        private int nextContainerId = 1;

        private CapturingPlayer(ServerLevel level, String name) {
            super(level.getServer(), level, new GameProfile(UUID.randomUUID(), name),
                    ClientInformation.createDefault());
        }

        @Override
        public OptionalInt openMenu(@Nullable MenuProvider provider) {
            if (provider == null) return OptionalInt.empty();
            AbstractContainerMenu menu = provider.createMenu(nextContainerId++, getInventory(), this);
            // An empty result on a null provider or null menu lets callers treat the open as
            // failed.
            if (menu == null) return OptionalInt.empty();
            this.containerMenu = menu;
            return OptionalInt.of(menu.containerId);
        }
    }

    /**
     * Refuses every menu open by returning empty. It never builds or assigns a menu, which drives
     * the service's open-failure path.
     */
    private static final class RejectingPlayer extends CapturingPlayer {
        private RejectingPlayer(ServerLevel level, String name) {
            super(level, name);
        }

        @Override
        public OptionalInt openMenu(@Nullable MenuProvider provider) {
            return OptionalInt.empty();
        }
    }
}

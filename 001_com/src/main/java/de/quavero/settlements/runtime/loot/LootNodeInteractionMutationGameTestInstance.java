/*
 * Runs an in-world game test of loot-node right-click, break and place handling against the live
 * registries and loot catalogs. `execute` places one single-block crate and one two-part vehicle,
 * then searches for node variants whose deterministic loot is non-empty. It registers both nodes
 * in a settlement POI index and fires hand-built interaction events straight into one
 * `LootNodeInteractionService`. After each event it checks event cancellation, the capturing
 * player's menu count and the persisted `LootNodeSavedData` state. The steps share that level,
 * service, player and saved data, so their order matters: each check expects the block layout and
 * loot state left by the previous one.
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
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldInteractionBox;
import de.quavero.settlements.runtime.api.WorldLootNode;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.economy.MissionRewardService;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.jspecify.annotations.Nullable;

/**
 * Game test instance whose whole scenario is coded in `run`/`execute`, not in a registered test
 * function.
 */
public final class LootNodeInteractionMutationGameTestInstance extends FunctionGameTestInstance {
    /**
     * Block registry id of the single-block loot object; it is also the key looked up in the
     * profile catalog's object map.
     */
    private static final String SINGLE_BLOCK_ID = "doomsday_decoration:acrate_2";
    /**
     * Group id matched against the catalog's vehicle groups to find the primary and secondary
     * block ids.
     */
    private static final String VEHICLE_GROUP_ID = "black_pickup";

    /**
     * `ALWAYS_PASS` is handed to the base class, but `run` is overridden below and decides pass or
     * fail itself.
     */
    public LootNodeInteractionMutationGameTestInstance(TestData<Holder<TestEnvironmentDefinition<?>>> testData) {
        super(BuiltinTestFunctions.ALWAYS_PASS, testData);
    }

    @Override
    public void run(GameTestHelper helper) {
        // Every `Throwable`, including assertion failures raised by the helper, is turned into one
        // `helper.fail` call carrying the failure text; `succeed` is reached only when `execute`
        // returns normally.
        try {
            execute(helper);
            helper.succeed();
        } catch (Throwable failure) {
            helper.fail("loot interaction/mutation integration failed: " + failure);
        }
    }

    private void execute(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        final var profileCatalog = LootObjectProfileCatalog.get().snapshot();
        final var lootCatalog = LootDataCatalog.get().snapshot();
        // A generation above zero is taken as proof that the catalog has been loaded; both
        // catalogs must be present before any node can be built or validated.
        helper.assertTrue(profileCatalog.generation() > 0L, "validated loot-object profiles must be loaded");
        helper.assertTrue(lootCatalog.generation() > 0L, "validated loot data must be loaded");
        var profile = profileCatalog.objects().get(SINGLE_BLOCK_ID);
        helper.assertTrue(profile != null, "full modpack must contain the reviewed single-block profile");
        Block singleBlock = block(SINGLE_BLOCK_ID);
        // `orElseThrow` aborts the test when the loaded catalog has no group with the expected id.
        var group = profileCatalog.vehicleGroups().stream()
                .filter(candidate -> candidate.groupId().equals(VEHICLE_GROUP_ID))
                .findFirst()
                .orElseThrow();
        Block vehicleOne = block(group.primaryRegistryId());
        Block vehicleTwo = block(group.secondaryRegistryId());
        helper.assertTrue(vehicleOne.defaultBlockState().hasProperty(BlockStateProperties.HORIZONTAL_FACING),
                "reviewed vehicle primary must expose horizontal facing");
        helper.assertTrue(vehicleTwo.defaultBlockState().hasProperty(BlockStateProperties.HORIZONTAL_FACING),
                "reviewed vehicle secondary must expose horizontal facing");

        BlockPos singlePos = helper.absolutePos(new BlockPos(5, 2, 5));
        BlockPos vehiclePos = helper.absolutePos(new BlockPos(16, 2, 10));
        Direction vehicleFacing = Direction.EAST;
        // The secondary part sits `distanceBlocks` behind the primary, opposite to its facing; for
        // example, facing EAST with a distance of 3 puts it three blocks west of `vehiclePos`.
        BlockPos vehicleSecondaryPos = vehiclePos.relative(vehicleFacing.getOpposite(),
                group.distanceBlocks());
        BlockState singleState = singleBlock.defaultBlockState();
        // The two vehicle parts face opposite ways, which gives the layout the catalog later
        // validates with `validates`.
        BlockState vehicleOneState = vehicleOne.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, vehicleFacing);
        BlockState vehicleTwoState = vehicleTwo.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, vehicleFacing.getOpposite());
        level.setBlock(singlePos, singleState, Block.UPDATE_ALL);
        level.setBlock(vehiclePos, vehicleOneState, Block.UPDATE_ALL);
        level.setBlock(vehicleSecondaryPos, vehicleTwoState, Block.UPDATE_ALL);

        String dimensionId = level.dimension().location().toString();
        // `nanoTime` makes the salt differ on every run, so the settlement id, POI id and node
        // keys derived from it are fresh each time while staying consistent within one run.
        String salt = dimensionId + ":" + singlePos + ":" + System.nanoTime();
        UUID settlementId = stableUuid("settlement", salt);
        UUID poiId = stableUuid("poi", salt);
        // The money reward for a tier-1 fetch-supplies mission is reused as the reward input to
        // loot generation for both nodes.
        int reward = new MissionRewardService().moneyReward(
                MissionRewardService.MissionType.FETCH_SUPPLIES, 1);
        // The profile's "default" box is shifted from block-relative sixteenths into world
        // sixteenths at `singlePos`.
        WorldInteractionBox singleBox = worldBox(singlePos,
                profile.interactionBoxes().get("default"));
        // The single block uses part index 0 and has no second component, so the node's component
        // list holds only `singlePos`.
        WorldLootNode singleNode = findNonEmptyNode(level, settlementId, poiId, dimensionId,
                singlePos, null, singleBox, LootClass.WOODEN_CRATE,
                "doomsday_decoration_acrate_2", LootGroupingRule.SINGLE_BLOCK, 0,
                profileCatalog.lootGenerationVersion(), lootCatalog,
                reward, salt);
        // The vehicle node lists both part positions as components and uses the group's own world
        // box for the primary position and facing.
        WorldLootNode vehicleNode = findNonEmptyNode(
                level,
                settlementId,
                poiId,
                dimensionId,
                vehiclePos,
                vehicleSecondaryPos,
                group.worldInteractionBox(vehiclePos, vehicleFacing),
                LootClass.VEHICLE,
                VEHICLE_GROUP_ID,
                LootGroupingRule.VEHICLE_COMPONENTS,
                1,
                profileCatalog.lootGenerationVersion(),
                lootCatalog,
                reward,
                salt);
        helper.assertTrue(profileCatalog.validates(level, singleNode),
                "exact reviewed single block must validate in the live server level");
        helper.assertTrue(profileCatalog.validates(level, vehicleNode),
                "exact reviewed vehicle pair must validate in the live server level");

        SettlementIndexSavedData index = SettlementIndexSavedData.get(level.getServer());
        index.registerPoi(poi(settlementId, poiId, dimensionId,
                List.of(singlePos, vehiclePos, vehicleSecondaryPos), List.of(singleNode, vehicleNode)));
        // Both vehicle positions must map to the same stable key, so touching either part acts on
        // one logical node.
        helper.assertValueEqual(
                index.lootNodeAt(dimensionId, vehiclePos).orElseThrow().node().stableKey(),
                index.lootNodeAt(dimensionId, vehicleSecondaryPos).orElseThrow().node().stableKey(),
                "both indexed vehicle parts must resolve to one logical node");

        LootNodeSavedData lootData = LootNodeSavedData.get(level.getServer());
        // Registering a node in the index does not create loot state; state is expected to appear
        // only after a successful open or a tombstone.
        helper.assertTrue(lootData.state(singleNode).isEmpty(),
                "indexed single node must remain unpersisted before a successful open");
        helper.assertTrue(lootData.state(vehicleNode).isEmpty(),
                "indexed vehicle node must remain unpersisted before a successful open");

        LootNodeInteractionService service = new LootNodeInteractionService();
        CapturingPlayer player = new CapturingPlayer(level, "loot-event-security");
        placeSouthOf(player, singlePos);
        // This first raycast only confirms the geometry: from the standing spot, the eye line
        // reaches the crate inside its box. The result is discarded.
        raycast(helper, level, player, singlePos, singleBox);

        // Stone replaces the profiled block at an indexed position. The event must still be
        // claimed, which keeps vanilla handling off, but it must neither open a menu nor
        // initialize loot.
        level.setBlock(singlePos, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        assertRejected(helper, rightClick(service, player, singlePos,
                        raycast(helper, level, player, singlePos, singleBox)),
                player, lootData, singleNode, "a substituted non-profile block must be rejected");

        level.setBlock(singlePos, singleState, Block.UPDATE_ALL);
        BlockHitResult validHit = raycast(helper, level, player, singlePos, singleBox);
        // Two sixteenths below the box's minimum X, so the claimed point lies just outside the
        // hitbox; for instance, a minimum of 80 sixteenths gives 78 / 16 = 4.875. Y and Z are box
        // midpoints, because (min + max) / 32 equals the average divided by 16.
        double hitX = (singleBox.minXSixteenths() - 2) / 16.0D;
        double hitY = (singleBox.minYSixteenths() + singleBox.maxYSixteenths()) / 32.0D;
        double hitZ = (singleBox.minZSixteenths() + singleBox.maxZSixteenths()) / 32.0D;
        BlockHitResult outsideBoxHit = new BlockHitResult(
                new Vec3(hitX, hitY, hitZ), validHit.getDirection(), singlePos, false);
        assertRejected(helper, rightClick(service, player, singlePos, outsideBoxHit),
                player, lootData, singleNode, "a claimed hit outside the authored hitbox must be rejected");

        // Stone at the feet and head levels directly south blocks the line from the player, who
        // stands south of the crate. `validHit` was computed before the occluders existed, so only
        // a fresh raycast on the server can reject it.
        BlockPos occluderLower = singlePos.relative(Direction.SOUTH);
        BlockPos occluderUpper = occluderLower.above();
        level.setBlock(occluderLower, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(occluderUpper, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        assertRejected(helper, rightClick(service, player, singlePos, validHit),
                player, lootData, singleNode, "an occluded client hit must be rejected by the server raycast");
        level.setBlock(occluderLower, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(occluderUpper, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);

        // Standing about 20 blocks south puts the player out of reach. Unlike the rejections
        // above, this case must leave the event uncancelled, so it is never claimed at all.
        player.setPos(singlePos.getX() + 0.5D, singlePos.getY(), singlePos.getZ() + 20.5D);
        PlayerInteractEvent.RightClickBlock outOfRange = rightClick(
                service, player, singlePos, validHit);
        helper.assertTrue(!outOfRange.isCanceled(),
                "an out-of-range interaction must stop before claiming the event");
        helper.assertValueEqual(player.openedMenuCount(), 0,
                "an out-of-range interaction must not open a menu");
        helper.assertTrue(lootData.state(singleNode).isEmpty(),
                "an out-of-range interaction must not initialize loot");

        // The player is moved back within reach before the valid hit is recomputed, since
        // `raycast` starts from the player's current eye position.
        placeSouthOf(player, singlePos);
        BlockHitResult openHit = raycast(helper, level, player, singlePos, singleBox);
        PlayerInteractEvent.RightClickBlock success = rightClick(service, player, singlePos, openHit);
        helper.assertTrue(success.isCanceled(),
                "a valid indexed interaction must claim the vanilla event");
        helper.assertValueEqual(player.openedMenuCount(), 1,
                "a valid server raycast inside the authored hitbox must open exactly once");
        // The first successful open is what persists state; its revision becomes the baseline for
        // the break check below.
        LootNodeSavedData.LootNodeState openedSingle = lootData.state(singleNode).orElseThrow();
        helper.assertTrue(!openedSingle.contents().isEmpty(),
                "the selected deterministic single-node fixture must open non-empty");

        // The break event is handled while the block is still present, and the block is removed
        // only afterward, in the same order as a real break.
        BlockEvent.BreakEvent breakEvent = new BlockEvent.BreakEvent(
                level, singlePos, level.getBlockState(singlePos), player);
        service.onBreakBlock(breakEvent);
        level.setBlock(singlePos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        var singleAfterBreak = lootData.state(singleNode).orElseThrow();
        helper.assertTrue(singleAfterBreak.contents().isEmpty(),
                "the real break-event handler must tombstone the single node");
        // A tombstone must be written as a newer revision, not by deleting the state, so the node
        // stays empty rather than generating again.
        helper.assertTrue(singleAfterBreak.revision() > openedSingle.revision(),
                "breaking an opened node must persist a newer empty revision");
        helper.assertValueEqual(service.activeSessionCount(), 0,
                "breaking the indexed object must close its live session");
        // Breaking the single node must not disturb the separate vehicle node's validation.
        helper.assertTrue(profileCatalog.validates(level, vehicleNode),
                "vehicle profile must remain valid after the unrelated single-node break");

        LootNodeSavedData.LootNodeState vehicleAfterUnopenedReplacement = null;
        // Placing the player two blocks south of the secondary part gives the place event an
        // entity near the replaced position.
        player.setPos(vehicleSecondaryPos.getX() + 0.5D, vehicleSecondaryPos.getY(), vehicleSecondaryPos.getZ() + 2.5D);
        // The snapshot is taken before stone overwrites the position, so it refers to the vehicle
        // part being replaced.
        BlockSnapshot newSnapshot = BlockSnapshot.create(
                level.dimension(), level, vehicleSecondaryPos);
        level.setBlock(vehicleSecondaryPos, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        // The place event reports the block under the secondary part as the block it was placed
        // against.
        service.onEntityPlace(new BlockEvent.EntityPlaceEvent(
                newSnapshot, level.getBlockState(vehicleSecondaryPos.below()), player));
        // Replacing one part of an unopened vehicle must tombstone the whole logical node, which
        // gives revision 1 here because no open ever stored state.
        LootNodeSavedData.LootNodeState vehicleAfterReplacement = lootData.state(vehicleNode).orElseThrow();
        helper.assertTrue(vehicleAfterReplacement.contents().isEmpty(),
                "the real place-event handler must tombstone the unopened logical vehicle node");
        if (vehicleAfterUnopenedReplacement == null) {
            helper.assertValueEqual(vehicleAfterReplacement.revision(), 1L,
                    "replacing an unopened vehicle part must create exactly one empty tombstone");
        } else {
            helper.assertTrue(vehicleAfterReplacement.revision()
                            > vehicleAfterUnopenedReplacement.revision(),
                    "replacing an opened vehicle part must persist a newer empty tombstone");
        }
        helper.assertValueEqual(service.activeSessionCount(), 0,
                "replacing an unopened vehicle part must not create a live session");

        // Encoding and decoding the saved data checks that both empty tombstones survive
        // serialization, not just the in-memory state.
        LootNodeSavedData persisted = LootNodeSavedData.decodeForStorage(lootData.encodeForStorage());
        helper.assertTrue(persisted.state(singleNode).orElseThrow().contents().isEmpty(),
                "single-node break tombstone must survive the SavedData codec roundtrip");
        helper.assertTrue(persisted.state(vehicleNode).orElseThrow().contents().isEmpty(),
                "vehicle-part replacement tombstone must survive the SavedData codec roundtrip");
    }

    /**
     * Tries up to 256 key variants and returns the first node whose deterministic loot has at
     * least one stack with a registered item id; it throws `IllegalStateException` if none
     * qualifies. For a fixed level seed, settlement and salt, the same variant is chosen each
     * time.
     */
    private static WorldLootNode findNonEmptyNode(
            ServerLevel level,
            UUID settlementId,
            UUID poiId,
            String dimensionId,
            BlockPos first,
            @Nullable BlockPos second,
            WorldInteractionBox box,
            LootClass lootClass,
            String key,
            LootGroupingRule grouping,
            int partIndex,
            int catalogGeneration,
            LootDataSnapshot data,
            int reward,
            String salt) {
        DeterministicLootGenerator generator = new DeterministicLootGenerator();
        for (int variant = 0; variant < 256; variant++) {
            WorldPoint firstPoint = point(dimensionId, first);
            List<WorldPoint> components = second == null
                    ? List.of(firstPoint)
                    : List.of(firstPoint, point(dimensionId, second));
            // Only the stable key changes between variants, through the `_variant` suffix. That
            // change alone alters the seed, because the seed is derived from the node.
            WorldLootNode node = new WorldLootNode(
                    poiId,
                    "loot/" + key + "/event_" + Math.abs(salt.hashCode()) + "_" + variant,
                    de.quavero.settlements.common.model.LootClass.valueOf(lootClass.name()),
                    "b7_settlements:loot_interaction_mutation_gametest",
                    firstPoint,
                    components,
                    partIndex,
                    false,
                    box,
                    grouping,
                    catalogGeneration,
                    LootNodeMode.FREE_LOOT);
            long seed = LootNodeSessionService.deterministicSeed(
                    level.getSeed(), settlementId, node, LootNodeSavedData.BASE_CONTEXT_UUID);
            // Generation is asked for a single roll, using the node-derived seed and the mission
            // reward.
            var generated = generator.generate(data, lootClass, 1, seed, reward);
            if (!generated.stacks().isEmpty()
                    && generated.stacks().stream().anyMatch(stack -> BuiltInRegistries.ITEM
                    .getOptional(ResourceLocation.parse(stack.registryId())).isPresent())) {
                return node;
            }
        }
        throw new IllegalStateException("could not select deterministic non-empty " + lootClass + " node");
    }

    /**
     * Builds a main-hand right-click event and passes it straight to the service handler, not
     * through an event bus. It returns the event so callers can read whether it was cancelled.
     */
    private static PlayerInteractEvent.RightClickBlock rightClick(
            LootNodeInteractionService service,
            ServerPlayer player,
            BlockPos pos,
            BlockHitResult hit) {
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(
                player, InteractionHand.MAIN_HAND, pos, hit);
        service.onRightClickBlock(event);
        return event;
    }

    /**
     * A rejection means the event was claimed (cancelled) yet no menu opened and the node gained
     * no saved state. Each failure message gets a suffix naming which of the three checks failed.
     */
    private static void assertRejected(
            GameTestHelper helper,
            PlayerInteractEvent.RightClickBlock event,
            CapturingPlayer player,
            LootNodeSavedData data,
            WorldLootNode node,
            String reason) {
        helper.assertTrue(event.isCanceled(), reason + " (indexed event not claimed)");
        helper.assertValueEqual(player.openedMenuCount(), 0, reason + " (menu opened)");
        helper.assertTrue(data.state(node).isEmpty(), reason + " (loot initialized)");
    }

    /**
     * Casts from the player's eye to the block centre using outline shapes and ignoring fluids,
     * then asserts that the hit is a block, lands at `pos`, and falls inside `box` by the
     * service's own `inside` test.
     */
    private static BlockHitResult raycast(
            GameTestHelper helper,
            ServerLevel level,
            ServerPlayer player,
            BlockPos pos,
            WorldInteractionBox box) {
        Vec3 target = Vec3.atCenterOf(pos);
        BlockHitResult hit = level.clip(new ClipContext(
                player.getEyePosition(), target,
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        helper.assertValueEqual(hit.getType(), HitResult.Type.BLOCK,
                "fixture raycast must hit a block");
        helper.assertValueEqual(hit.getBlockPos(), pos,
                "fixture raycast must hit the intended indexed block");
        helper.assertTrue(LootNodeInteractionService.inside(box, hit.getLocation()),
                "fixture raycast must land inside the authored interaction box");
        return hit;
    }

    private static void placeSouthOf(ServerPlayer player, BlockPos pos) {
        // Positive Z is south, so the player's feet stand 3.2 blocks south of the block centre at
        // the block's own Y level.
        player.setPos(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 3.2D);
    }

    /**
     * The descriptor holds six block-relative sixteenths: min x, y, z, then max x, y, z. The block
     * coordinates are scaled to sixteenths and the offsets added; for example, x = 3 with an
     * offset of 2 gives 48 + 2 = 50. The exact arithmetic throws `ArithmeticException` rather than
     * wrapping on overflow.
     */
    private static WorldInteractionBox worldBox(BlockPos pos, List<Integer> descriptor) {
        if (descriptor == null || descriptor.size() != 6) {
            throw new IllegalStateException("reviewed single-block interaction box is missing");
        }
        int x = Math.multiplyExact(pos.getX(), 16);
        int y = Math.multiplyExact(pos.getY(), 16);
        int z = Math.multiplyExact(pos.getZ(), 16);
        return new WorldInteractionBox(
                Math.addExact(x, descriptor.get(0)),
                Math.addExact(y, descriptor.get(1)),
                Math.addExact(z, descriptor.get(2)),
                Math.addExact(x, descriptor.get(3)),
                Math.addExact(y, descriptor.get(4)),
                Math.addExact(z, descriptor.get(5)));
    }

    private static PoiRecord poi(
            UUID settlementId,
            UUID poiId,
            String dimensionId,
            List<BlockPos> positions,
            List<WorldLootNode> lootNodes) {
        // The POI bounds are the smallest box around all positions, grown by 2 horizontally, 1
        // below and 2 above; for example, if every Y is 2, the box spans Y 1 to 4. The same box is
        // passed for all three box arguments.
        int minX = positions.stream().mapToInt(BlockPos::getX).min().orElseThrow() - 2;
        int minY = positions.stream().mapToInt(BlockPos::getY).min().orElseThrow() - 1;
        int minZ = positions.stream().mapToInt(BlockPos::getZ).min().orElseThrow() - 2;
        int maxX = positions.stream().mapToInt(BlockPos::getX).max().orElseThrow() + 2;
        int maxY = positions.stream().mapToInt(BlockPos::getY).max().orElseThrow() + 2;
        int maxZ = positions.stream().mapToInt(BlockPos::getZ).max().orElseThrow() + 2;
        BlockBox box = new BlockBox(minX, minY, minZ, maxX, maxY, maxZ);
        return new PoiRecord(
                poiId,
                settlementId,
                "b7_settlements:loot_interaction_mutation_gametest",
                dimensionId,
                box,
                box,
                box,
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                lootNodes,
                null,
                null,
                0,
                false,
                991L,
                1,
                6);
    }

    private static Block block(String id) {
        // Throws `NoSuchElementException` when the id is not in the block registry, which makes
        // the test fail through `run`.
        return BuiltInRegistries.BLOCK.getOptional(ResourceLocation.parse(id)).orElseThrow();
    }

    private static WorldPoint point(String dimensionId, BlockPos pos) {
        return new WorldPoint(dimensionId, pos.getX(), pos.getY(), pos.getZ());
    }

    private static UUID stableUuid(String kind, String salt) {
        // Builds a name-based (MD5) UUID from a fixed prefix, the kind and the salt, separated by
        // NUL characters so the kind and salt cannot run together. The same kind and salt always
        // give the same UUID, and different kinds give different ids for the same salt.
        return UUID.nameUUIDFromBytes((
                "dtc-loot-interaction-mutation\0" + kind + "\0" + salt)
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A server player with a random-UUID profile whose `openMenu` builds the menu locally and
     * counts successful opens, so tests can assert how many menus a handler opened.
     */
    private static final class CapturingPlayer extends ServerPlayer {
        private int nextContainerId = 1;
        private int openedMenus;

        private CapturingPlayer(ServerLevel level, String name) {
            super(level.getServer(), level, new GameProfile(UUID.randomUUID(), name),
                    ClientInformation.createDefault());
        }

        @Override
        public OptionalInt openMenu(@Nullable MenuProvider provider) {
            // A null provider returns empty without using a container id or counting an open.
            if (provider == null) return OptionalInt.empty();
            // The container id advances even when the provider returns no menu; only a non-null
            // menu becomes the current container and increments the count.
            AbstractContainerMenu menu = provider.createMenu(
                    nextContainerId++, getInventory(), this);
            if (menu == null) return OptionalInt.empty();
            containerMenu = menu;
            openedMenus++;
            return OptionalInt.of(menu.containerId);
        }

        private int openedMenuCount() { return openedMenus; }
    }
}

/*
 * A GameTest that places a clean copy of one building template and records reference blocks inside
 * it: a glass voxel, two air voxels, a complete oak door and a container block entity. It then
 * damages the building and checks that MissionPropertyResetService restores every recorded block
 * without dropping item entities. It also checks that ExplorationSleeperService removes only stale
 * tagged zombies, and that LootNodeSavedData hands its per-POI loot context from one mission to
 * the next. Later steps check that prepare refuses a reset during the persisted cooldown and that
 * a failing part placement rolls the world back. The server-wide SettlementIndexSavedData and
 * LootNodeSavedData carry state from step to step, so the steps must run in the order written.
 */
package de.quavero.settlements.runtime.gametest;

import de.calsator.world.port211.SrvPort;
import de.calsator.world.port211.gametest.BuiltinTestFunctions;
import de.calsator.world.port211.gametest.FunctionGameTestInstance;
import de.calsator.world.port211.gametest.TestData;
import de.calsator.world.port211.gametest.TestEnvironmentDefinition;
import de.quavero.settlements.common.model.AssetTransform;
import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.MissionPhase;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldLootNode;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.asset.RuntimeBuildingAsset;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.loot.LootNodeSavedData;
import de.quavero.settlements.runtime.mission.ExplorationSleeperService;
import de.quavero.settlements.runtime.mission.MissionPropertyResetService;
import de.quavero.settlements.runtime.mission.MissionSleeperSpawner;
import de.quavero.settlements.runtime.worldgen.PoiMetadataBuilder;
import de.quavero.settlements.runtime.worldgen.StructureTemplateCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Vec3i;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;

/**
 * Runs as a single-method game test: the constructor hands the framework a built-in function, but
 * the run override below never calls super, so the whole outcome comes from execute.
 */
final class MissionPropertyResetGameTestInstance extends FunctionGameTestInstance {
    /**
     * Building id used in both lookups: the definition that drives the PoiRecord and the planner
     * asset whose single template is placed as the fixture.
     */
    private static final String BUILDING_ID = "b7_settlements:haus2";

    /**
     * Only forwards the test data together with the built-in always-pass function; no state of its
     * own is kept.
     */
    MissionPropertyResetGameTestInstance(TestData<Holder<TestEnvironmentDefinition<?>>> data) {
        super(BuiltinTestFunctions.ALWAYS_PASS, data);
    }

    /**
     * Any Throwable from execute becomes one fail call. That covers failed helper assertions,
     * orElseThrow on a missing asset or context, and the IllegalStateException thrown by the
     * fixture helpers. succeed is reached only when execute returns normally.
     */
    @Override
    public void run(GameTestHelper helper) {
        try {
            execute(helper);
            helper.succeed();
        } catch (Throwable exception) {
            helper.fail("mission property reset failed: " + exception);
        }
    }

    /**
     * Steps are cumulative: each later phase relies on the world blocks, index phases and loot
     * contexts left by the phase before it.
     */
    private void execute(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The definition comes from the live asset catalog snapshot; a null result stops the test
        // at the next assertion before any world change.
        BuildingDefinition definition = RuntimeAssetCatalog.get().snapshot()
                .buildingDefinitions().get(BUILDING_ID);
        helper.assertTrue(definition != null, "production haus2 definition must be loaded");
        // The test's relative zero becomes the absolute entrance position, so the record's world
        // bounds sit inside this test's own area.
        BlockPos origin = helper.absolutePos(BlockPos.ZERO);
        Geometry.BlockPosition entrance = new Geometry.BlockPosition(origin.getX(), origin.getY(), origin.getZ());
        // Builds the POI with a random UUID, north rotation and no mirror. Its world bounds are
        // what the fixture placement and every later scan and item search use.
        PoiRecord record = new PoiMetadataBuilder().build(
                UUID.randomUUID(), "mission-reset-gametest",
                level.dimension().location().toString(), definition, entrance,
                new AssetTransform(Geometry.QuarterRotation.NORTH, false), 2177L);
        // Must run before the scan, so the reference positions below are read from the authored
        // template and not from whatever the test area held before.
        placePristineImmutableFixture(helper, record.worldBounds());

        // Reference positions stay null until the scan finds them, and each is taken only once, so
        // later matches never overwrite the first.
        BlockPos modifiedStone = null;
        BlockState originalStone = null;
        BlockPos addedBlock = null;
        BlockPos protectedAir = null;
        BlockPos removedDoorLower = null;
        BlockState originalDoorLower = null;
        BlockState originalDoorUpper = null;
        BlockPos containerPos = null;
        BlockState originalContainerState = null;
        String originalContainerNbt = null;
        // One mutable cursor is reused for the whole scan; every position that is kept is copied
        // with immutable(), because the cursor keeps moving.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Scan order is y outermost, then z, then x, so "first" means lowest layer, then lowest z,
        // then lowest x within it.
        for (int y = record.worldBounds().minY(); y <= record.worldBounds().maxY(); y++) {
            for (int z = record.worldBounds().minZ(); z <= record.worldBounds().maxZ(); z++) {
                for (int x = record.worldBounds().minX(); x <= record.worldBounds().maxX(); x++) {
                    cursor.set(x, y, z);
                    BlockState state = level.getBlockState(cursor);
                    // Takes the first glass voxel as the block to destroy; its original state is
                    // kept for the exact state comparison after the reset.
                    if (modifiedStone == null && state.is(Blocks.GLASS)) {
                        modifiedStone = cursor.immutable();
                        originalStone = state;
                    }
                    if (state.isAir()) {
                        // The first authored air voxel receives the player-added block;
                        // the second one is a control for the rollback check.
                        if (addedBlock == null) {
                            addedBlock = cursor.immutable();
                        } else if (protectedAir == null) {
                            protectedAir = cursor.immutable();
                        }
                    }
                    // Accepts a lower door half only when the block directly above is an upper oak
                    // door half; otherwise the scan keeps looking for a complete door.
                    if (removedDoorLower == null
                            && state.is(Blocks.OAK_DOOR)
                            && state.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER) {
                        BlockPos upperPos = cursor.immutable().above();
                        BlockState upperState = level.getBlockState(upperPos);
                        if (upperState.is(Blocks.OAK_DOOR)
                                && upperState.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER) {
                            removedDoorLower = cursor.immutable();
                            originalDoorLower = state;
                            originalDoorUpper = upperState;
                        }
                    }
                    // hasBlockEntity gates the getBlockEntity call. The saved SNBT includes full
                    // metadata, so the later comparison needs the same block entity type, position
                    // and data, not just the same items.
                    if (containerPos == null && state.hasBlockEntity()) {
                        BlockEntity blockEntity = level.getBlockEntity(cursor);
                        if (blockEntity instanceof Container) {
                            containerPos = cursor.immutable();
                            originalContainerState = state;
                            originalContainerNbt = NbtUtils.structureToSnbt(
                                    blockEntity.saveWithFullMetadata(level.registryAccess()));
                        }
                    }
                }
            }
        }
        // All four references are required; without them the damage and restore checks below would
        // have nothing to act on.
        helper.assertTrue(modifiedStone != null, "haus2 must contain a solid block to damage");
        helper.assertTrue(addedBlock != null, "haus2 must contain authored air for a player-added block");
        helper.assertTrue(removedDoorLower != null,
                "haus2 must contain a complete authored oak door");
        helper.assertTrue(containerPos != null, "haus2 must contain an authored container block entity");

        // Damage step: the glass voxel becomes air and the first authored air voxel receives a
        // chest, simulating a destroyed block and a player-placed one.
        level.setBlock(modifiedStone, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(addedBlock, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
        // The chest's block entity is expected to exist before the cast; the emerald stack later
        // proves the reset did not spill a player container's contents.
        helper.assertTrue(level.getBlockEntity(addedBlock) != null,
                "the player-added block-entity fixture must exist before reset");
        ((Container) level.getBlockEntity(addedBlock))
                .setItem(0, new ItemStack(Items.EMERALD, 2));
        ((Container) level.getBlockEntity(containerPos))
                .setItem(0, new ItemStack(Items.DIAMOND, 3));
        // A stick item entity one block above the destroyed voxel checks that the reset removes
        // only what it must and leaves item entities it did not create.
        ItemEntity pollutingDrop = new ItemEntity(
                level, modifiedStone.getX() + 0.5D, modifiedStone.getY() + 1.0D,
                modifiedStone.getZ() + 0.5D, new ItemStack(Items.STICK));
        helper.assertTrue(level.addFreshEntity(pollutingDrop),
                "unrelated pre-existing item entity fixture must enter the test world");

        // Remove both door halves; the reset must restore the complete authored door.
        level.setBlock(removedDoorLower, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        // The upper half is cleared explicitly as well, so both halves are air whether or not
        // clearing the lower half already broke the upper one.
        level.setBlock(removedDoorLower.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);

        // Three mission UUIDs: the first is reset, the second succeeds it, and the stale one only
        // exists to own an outdated sleeper.
        MissionPropertyResetService service = new MissionPropertyResetService();
        UUID firstMissionUuid = UUID.randomUUID();
        UUID secondMissionUuid = UUID.randomUUID();
        UUID staleSleeperMissionUuid = UUID.randomUUID();
        // The index is loaded from the server, so it persists across this test's steps. The POI is
        // registered with an empty loot node list, while the record itself keeps its nodes for the
        // loot checks.
        SettlementIndexSavedData index = SettlementIndexSavedData.get(level.getServer());
        index.registerPoi(record.withLootNodes(List.of()));
        // The stale mission is driven all the way to COMPLETED, while the first mission stops at
        // STARTED. This gives one terminal and one non-terminal mission on the same POI for the
        // sleeper cleanup check.
        advanceIndexedMission(index, record.poiUuid(), staleSleeperMissionUuid, true);
        advanceIndexedMission(index, record.poiUuid(), firstMissionUuid, false);

        // Sleepers stand two blocks in from the minimum corner, one block apart along x, so all
        // four zombies are inside the POI bounds.
        BlockPos sleeperBase = new BlockPos(record.worldBounds().minX() + 2,
                record.worldBounds().minY() + 2, record.worldBounds().minZ() + 2);
        Zombie terminalMissionSleeper = spawnZombie(
                level, sleeperBase, "dtc_mission_sleeper",
                MissionSleeperSpawner.missionTag(staleSleeperMissionUuid));
        Zombie activeMissionSleeper = spawnZombie(
                level, sleeperBase.offset(1, 0, 0), "dtc_mission_sleeper",
                MissionSleeperSpawner.missionTag(firstMissionUuid));
        Zombie oldExplorationSleeper = spawnZombie(
                level, sleeperBase.offset(2, 0, 0), "dtc_exploration_sleeper",
                MissionSleeperSpawner.explorationTag(record.poiUuid()));
        // Called with no tags, so this zombie carries no sleeper tag once spawnZombie removes its
        // temporary probe.
        Zombie unrelatedZombie = spawnZombie(level, sleeperBase.offset(3, 0, 0));

        LootNodeSavedData lootData = LootNodeSavedData.get(level.getServer());
        // Picks the first node in free-loot mode from the record's own node list; later loot
        // checks open exactly this node.
        WorldLootNode freeLootNode = record.lootNodes().stream()
                .filter(node -> node.mode() == LootNodeMode.FREE_LOOT).findFirst().orElse(null);
        helper.assertTrue(freeLootNode != null, "production haus2 must export an authored free-loot node");
        helper.assertTrue(protectedAir != null,
                "production haus2 must expose a second authored-air rollback control");

        // prepare takes tier before mission type and returns null when the reset is refused. The
        // hand-built PreparedReset records further down take type before tier.
        MissionPropertyResetService.PreparedReset reset = service.prepare(level, record, firstMissionUuid, 2, "CLEAR");
        helper.assertTrue(reset != null, "first immutable reset preflight must succeed");
        MissionPropertyResetService.ResetResult result = service.execute(level, reset);
        helper.assertTrue(result.success(), "first immutable structure reset must succeed");
        // One placed part matches the single structure part that placePristineImmutableFixture
        // asserts for this asset.
        helper.assertValueEqual(result.placedParts(), 1, "haus2 restored structure part count");
        helper.assertTrue(result.missionLootContextStarted(),
                "authored loot context must start only after a successful reset");
        // After a successful execute, the POI's loot context must belong to the reset mission and
        // carry the tier and type passed to prepare.
        helper.assertValueEqual(lootData.contextUuid(record.poiUuid()), firstMissionUuid,
                "first mission UUID must own the POI loot context");
        LootNodeSavedData.MissionLootContext firstContext =
                lootData.missionContext(record.poiUuid()).orElseThrow();
        helper.assertValueEqual(firstContext.tier(), 2,
                "the POI loot context must persist the first mission tier");
        helper.assertValueEqual(firstContext.missionType(), "CLEAR",
                "the POI loot context must persist the canonical mission type");
        helper.assertTrue(firstContext.lifecycleActive(),
                "the first mission loot context must be active");
        // Full block state equality covers every property, such as door facing, hinge and open,
        // not only the block type.
        helper.assertValueEqual(level.getBlockState(modifiedStone), originalStone,
                "destroyed authored block must be restored");
        helper.assertTrue(level.getBlockState(addedBlock).isAir(),
                "player-added block inside authored air must be removed");
        helper.assertTrue(level.getBlockEntity(addedBlock) == null,
                "a player-added block entity inside authored air must be removed");
        helper.assertValueEqual(level.getBlockState(removedDoorLower), originalDoorLower,
                "the authored lower door half and all of its properties must be restored");
        helper.assertValueEqual(level.getBlockState(removedDoorLower.above()),
                originalDoorUpper,
                "the authored upper door half and all of its properties must be restored");
        helper.assertValueEqual(level.getBlockState(containerPos), originalContainerState,
                "the authored block-entity block state must be restored");
        BlockEntity restoredContainer = level.getBlockEntity(containerPos);
        helper.assertTrue(restoredContainer != null,
                "the authored block entity must be recreated");
        // SNBT equality is compared after the diamonds were inserted, so it proves the container's
        // generated data replaced the test's edits.
        helper.assertValueEqual(
                NbtUtils.structureToSnbt(
                        restoredContainer.saveWithFullMetadata(level.registryAccess())),
                originalContainerNbt,
                "the complete authored block-entity NBT must be restored");
        // Neither inserted stack may appear as an item entity anywhere in the POI bounds, which
        // would mean the reset broke the containers and dropped their contents.
        helper.assertTrue(!containsItemEntity(level, record.worldBounds(), Items.DIAMOND),
                "generated contents of an authored container must not drop during reset");
        helper.assertTrue(!containsItemEntity(level, record.worldBounds(), Items.EMERALD),
                "contents of a player-added container must not drop during reset");
        helper.assertTrue(!pollutingDrop.isRemoved()
                        && pollutingDrop.getItem().is(Items.STICK),
                "reset must not erase unrelated pre-existing item entities");

        // Exact-POI stale-sleeper cleanup runs after the property reset. It must remove
        // every old exploration and terminal-mission sleeper and leave this active
        // mission's sleeper plus every ambient mob untouched.
        new ExplorationSleeperService().resetForMission(level, record);
        // Order matters: cleanup runs after the first mission is STARTED and the stale one
        // COMPLETED, so the tags are judged against those phases.
        helper.assertTrue(terminalMissionSleeper.isRemoved(),
                "a terminal mission sleeper indexed to this exact POI must be removed before the new objective");
        helper.assertTrue(oldExplorationSleeper.isRemoved(),
                "the exact POI's old exploration sleeper must be removed before the new objective");
        helper.assertTrue(!activeMissionSleeper.isRemoved(),
                "a non-terminal mission sleeper must not be mistaken for an orphan");
        helper.assertTrue(!unrelatedZombie.isRemoved(),
                "an untagged ambient mob must remain untouched");
        // Survivors are discarded by hand so they do not stay in the shared test world after the
        // assertions.
        activeMissionSleeper.discard();
        unrelatedZombie.discard();

        // Moving the first mission through RALLY_ACTIVE and OBJECTIVE_ACTIVE proves it still owns
        // the POI; ABANDONED then releases it for the later phases.
        helper.assertTrue(index.transitionMission(firstMissionUuid,
                        MissionPhase.STARTED, MissionPhase.RALLY_ACTIVE),
                "the reset mission must still own the POI after stale-entity cleanup");
        helper.assertTrue(index.transitionMission(firstMissionUuid,
                        MissionPhase.RALLY_ACTIVE, MissionPhase.OBJECTIVE_ACTIVE),
                "the reset mission must remain eligible to enter its objective phase");
        helper.assertTrue(index.transitionMission(firstMissionUuid,
                        MissionPhase.OBJECTIVE_ACTIVE, MissionPhase.ABANDONED),
                "the active cleanup-control mission must release its test reservation");

        // openOrCreate calls the supplier only when the node has no state in the current context;
        // initialized reports whether that happened.
        LootNodeSavedData.OpenResult firstOpen = lootData.openOrCreate(freeLootNode, () ->
                List.of(new LootNodeSavedData.StoredLootStack("minecraft:apple", 1)));
        helper.assertTrue(firstOpen.initialized(),
                "first opening must initialize actual authored-node state in the mission namespace");
        helper.assertValueEqual(firstOpen.state().contextUuid(), firstMissionUuid,
                "first authored loot state must use the first mission seed context");
        // The diamond supplier must be ignored, because state for this node and context already
        // exists; the contents must still equal the apple stack.
        LootNodeSavedData.OpenResult repeatedFirstOpen = lootData.openOrCreate(freeLootNode, () ->
                List.of(new LootNodeSavedData.StoredLootStack("minecraft:diamond", 64)));
        helper.assertTrue(!repeatedFirstOpen.initialized(),
                "the same mission context must never reroll");
        helper.assertValueEqual(repeatedFirstOpen.state().contents(),
                firstOpen.state().contents(),
                "a repeated open must retain the first generated contents");
        // The first context is sealed before any successor; the successor replacement below
        // depends on finding it sealed.
        helper.assertTrue(lootData.sealMissionContext(record.poiUuid(), firstMissionUuid),
                "a finished first mission must seal its physical loot generation before replacement");
        // Five days after the first reset the cooldown would have passed, but prepare reads the
        // current day, so the successor reset is built by hand with startDay plus five.
        helper.assertTrue(service.prepare(level, record, secondMissionUuid, 4, "FETCH_SUPPLIES") == null,
                "changing mission type must not bypass the five-day physical POI cooldown");
        // Arguments in order: record, new mission UUID, mission type, tier, start day, predecessor
        // mission UUID, the first reset's prepared parts, and a seed one above the first.
        MissionPropertyResetService.PreparedReset secondReset = new MissionPropertyResetService.PreparedReset(
                record, secondMissionUuid, "FETCH_SUPPLIES", 4,
                reset.startDay() + 5L,
                firstMissionUuid, reset.parts(), reset.resetSeed() + 1L);
        helper.assertTrue(secondReset != null, "second immutable reset preflight must succeed");
        helper.assertTrue(secondReset.resetSeed() != reset.resetSeed(),
                "a different mission UUID must use a different deterministic reset seed");
        MissionPropertyResetService.ResetResult secondResult =
                service.execute(level, secondReset);
        helper.assertTrue(secondResult.success(), "second immutable structure reset must succeed");
        helper.assertTrue(secondResult.missionLootContextStarted(),
                "second successful reset must start its own authored loot context");
        // A successful successor reset moves ownership, tier and type to the new mission, and
        // removes the predecessor's node state instead of keeping both.
        helper.assertValueEqual(lootData.contextUuid(record.poiUuid()), secondMissionUuid,
                "successor mission UUID must own the new POI loot context");
        LootNodeSavedData.MissionLootContext secondContext =
                lootData.missionContext(record.poiUuid()).orElseThrow();
        helper.assertValueEqual(secondContext.tier(), 4,
                "the successor context must replace the old mission tier atomically");
        helper.assertValueEqual(secondContext.missionType(), "FETCH_SUPPLIES",
                "the successor context must replace the old mission type atomically");
        helper.assertTrue(lootData.state(freeLootNode.stableKey(), firstMissionUuid).isEmpty(),
                "the physically replaced mission namespace must be pruned");
        // The bread supplier is used because the new context has no state yet, so contents differ
        // from the first mission's apple stack.
        LootNodeSavedData.OpenResult secondOpen = lootData.openOrCreate(freeLootNode, () ->
                List.of(new LootNodeSavedData.StoredLootStack("minecraft:bread", 2)));
        helper.assertTrue(secondOpen.initialized(),
                "a different controlled mission instance must initialize a new loot namespace");
        helper.assertValueEqual(secondOpen.state().contextUuid(), secondMissionUuid,
                "successor authored loot must use the successor mission seed context");
        helper.assertTrue(!secondOpen.state().contents().equals(firstOpen.state().contents()),
                "different mission contexts must be able to retain different deterministic contents");

        // Sealing keeps the successor context selected but inactive; later openings see it as
        // sealed and not as missing.
        helper.assertTrue(lootData.sealMissionContext(record.poiUuid(), secondMissionUuid),
                "successful teardown must seal, not discard, the physical reset loot context");
        helper.assertTrue(!lootData.missionContext(record.poiUuid())
                        .orElseThrow()
                        .lifecycleActive(),
                "the sealed successor context must remain selected but no longer lifecycle-active");

        // An activation failure after a completed property reset must fail-close the
        // authored loot and keep the persisted POI-wide cooldown for every mission type.
        UUID thirdMissionUuid = UUID.randomUUID();
        // Still refused: the persisted cooldown counts from the successor's start day, whatever
        // the mission type.
        helper.assertTrue(service.prepare(level, record, thirdMissionUuid, 2, "CLEAR") == null,
                "the same physical POI must remain unavailable during the persisted cooldown");
        // Built by hand five days after the successor, with the successor as predecessor and its
        // parts reused, so execute can complete the world reset before activation is aborted.
        MissionPropertyResetService.PreparedReset failedActivationReset =
                new MissionPropertyResetService.PreparedReset(
                        record, thirdMissionUuid, "CLEAR", 2, secondReset.startDay() + 5L,
                        secondMissionUuid, secondReset.parts(), secondReset.resetSeed() + 1L);
        MissionPropertyResetService.ResetResult failedActivationResult =
                service.execute(level, failedActivationReset);
        helper.assertTrue(failedActivationResult.success(),
                "failure fixture property reset must complete before activation is aborted");
        // abortUnstartedMissionContext receives every loot node of the record, so it can close
        // each free-loot node of the new context.
        helper.assertTrue(lootData.abortUnstartedMissionContext(
                        record.poiUuid(), thirdMissionUuid, record.lootNodes()),
                "an activation failure after reset must fail-close every authored free-loot node");
        helper.assertTrue(!lootData.missionContext(record.poiUuid())
                        .orElseThrow()
                        .lifecycleActive(),
                "failed activation context must remain selected but sealed");
        // An open after the abort must neither call the netherite supplier nor return stored
        // contents.
        LootNodeSavedData.OpenResult unavailableOpen = lootData.openOrCreate(freeLootNode, () ->
                List.of(new LootNodeSavedData.StoredLootStack("minecraft:netherite_ingot", 64)));
        helper.assertTrue(!unavailableOpen.initialized()
                        && unavailableOpen.state().contents().isEmpty(),
                "failed activation must never expose or reroll fresh property loot");
        // Checks a mission type never used here with a five-day window from the aborted reset's
        // start day, proving the cooldown is per POI and not per type.
        helper.assertTrue(lootData.isMissionRepeatCoolingDown(
                        record.poiUuid(), "FETCH_MEDICAL", failedActivationReset.startDay(),
                        5L),
                "failed activation must retain the POI-wide reset cooldown across mission types");

        // A successor-context placement failure must restore the old state, including
        // a rich container, and leave the stone and air controls unchanged.
        BlockPos rollbackPos = addedBlock;
        // The rollback phase reuses earlier references: the added-block voxel becomes the
        // container, the former glass voxel holds stone, and the second air voxel stays air.
        BlockPos rollbackStone = modifiedStone;
        BlockPos rollbackAir = protectedAir;
        // A chest holding four gold ingots is captured into a one-block template. The false flag
        // leaves entities out of the snapshot.
        level.setBlock(rollbackPos, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
        Container rollbackSourceContainer =
                (Container) level.getBlockEntity(rollbackPos);
        rollbackSourceContainer.setItem(0, new ItemStack(Items.GOLD_INGOT, 4));
        StructureTemplate rollbackSnapshot = new StructureTemplate();
        rollbackSnapshot.fillFromWorld(level, rollbackPos, new Vec3i(1, 1, 1), false, null);
        // Emptying the chest before it is overwritten keeps the gold ingots from becoming item
        // entities, which the later no-drop check would otherwise find.
        rollbackSourceContainer.clearContent();
        // Replacing with stone and then a fresh chest discards the snapshot chest's block entity,
        // so the new one starts empty.
        level.setBlock(rollbackPos, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(rollbackPos, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
        BlockEntity originalRollbackEntity = level.getBlockEntity(rollbackPos);
        helper.assertTrue(originalRollbackEntity instanceof Container,
                "rollback fixture must create the original authored container");
        Container originalRollbackContainer = (Container) originalRollbackEntity;
        // The custom name is applied through item components and seven amethyst shards are stored;
        // setChanged marks the entity so its saved NBT reflects both.
        ItemStack originalRollbackStack = new ItemStack(Items.CHEST);
        originalRollbackStack.set(
                DataComponents.CUSTOM_NAME,
                Component.literal("Original rollback stores"));
        originalRollbackEntity.applyComponentsFromItemStack(originalRollbackStack);
        originalRollbackContainer.setItem(0, new ItemStack(Items.AMETHYST_SHARD, 7));
        originalRollbackEntity.setChanged();
        helper.assertTrue(originalRollbackContainer.getItem(0)
                        .is(Items.AMETHYST_SHARD)
                        && originalRollbackContainer.getItem(0).getCount() == 7,
                "the rollback snapshot must contain seven real pre-existing items");
        // This SNBT is the reference that rollback must reproduce exactly, and the name check
        // proves it holds more than plain item contents.
        String rollbackNbt = NbtUtils.structureToSnbt(
                originalRollbackEntity.saveWithFullMetadata(level.registryAccess()));
        helper.assertTrue(rollbackNbt.contains("Original rollback stores"),
                "the rollback snapshot must retain the original custom name");

        // Stone and air controls without block entities must survive the rollback unchanged.
        level.setBlock(rollbackStone, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        // The second authored air voxel is left untouched as a control that the rollback must not
        // change.
        helper.assertTrue(level.getBlockState(rollbackAir).isAir(),
                "rollback air control must start as authored air");
        // A one-block part places the gold chest snapshot at the rollback position with no
        // rotation or mirror, covering just that voxel.
        MissionPropertyResetService.PreparedPart rollbackPart =
                new MissionPropertyResetService.PreparedPart(
                        rollbackSnapshot, rollbackPos,
                        new BlockBox(rollbackPos.getX(), rollbackPos.getY(), rollbackPos.getZ(),
                                rollbackPos.getX(), rollbackPos.getY(), rollbackPos.getZ()),
                        Rotation.NONE, Mirror.NONE, 39253L);
        // The extra part is appended after the reused building parts, so it is placed last, over a
        // world the earlier parts already changed.
        List<MissionPropertyResetService.PreparedPart> seriallyAppliedParts =
                new ArrayList<>(failedActivationReset.parts());
        seriallyAppliedParts.add(rollbackPart);
        UUID fourthMissionUuid = UUID.randomUUID();
        // A fourth mission with the aborted reset's start day and the third mission as
        // predecessor, so the replacement falls inside the cooldown and execute reports failure
        // after placing.
        boolean rollbackResult = service.execute(level,
                new MissionPropertyResetService.PreparedReset(
                        record, fourthMissionUuid, "CLEAR", 2, failedActivationReset.startDay(),
                        thirdMissionUuid, List.copyOf(seriallyAppliedParts),
                        failedActivationReset.resetSeed() + 1L)).success();
        helper.assertTrue(!rollbackResult,
                "the within-cooldown replacement context must fail after placement and roll back");
        // Rollback must bring back the named amethyst chest, with its NBT matching the reference
        // string, not the gold snapshot the extra part placed.
        helper.assertValueEqual(level.getBlockState(rollbackPos), Blocks.CHEST.defaultBlockState(),
                "rollback must restore the original authored container block state");
        BlockEntity rollbackEntity = level.getBlockEntity(rollbackPos);
        helper.assertTrue(rollbackEntity instanceof Container,
                "rollback must recreate the original authored container block entity");
        helper.assertValueEqual(
                NbtUtils.structureToSnbt(rollbackEntity.saveWithFullMetadata(level.registryAccess())),
                rollbackNbt,
                "rollback must restore the original authored container's complete NBT");
        // The stone and air controls must stay exactly as they were before the failed execute.
        helper.assertValueEqual(level.getBlockState(rollbackStone),
                Blocks.STONE.defaultBlockState(),
                "rollback must retain an unchanged non-block-entity stone snapshot");
        helper.assertTrue(level.getBlockState(rollbackAir).isAir()
                        && level.getBlockEntity(rollbackAir) == null,
                "rollback must retain an unchanged non-block-entity air snapshot");
        // Neither container's contents may spill: gold from the partly placed template, amethyst
        // from the original chest.
        helper.assertTrue(!containsItemEntity(level, record.worldBounds(), Items.GOLD_INGOT),
                "rollback must not drop contents from a partially placed template container");
        helper.assertTrue(!containsItemEntity(level, record.worldBounds(), Items.AMETHYST_SHARD),
                "rollback must not drop the original authored container contents");
        // After the failed replacement, the third mission must still own the loot context.
        helper.assertValueEqual(lootData.contextUuid(record.poiUuid()), thirdMissionUuid,
                "failed context replacement must preserve the prior loot namespace");
        helper.assertTrue(!pollutingDrop.isRemoved(),
                "rollback must not erase an unrelated pre-existing item entity");

        // Removed only at the end, because every phase above checks that it survived.
        pollutingDrop.discard();
    }

    /**
     * Returns true when any item entity holding the given item lies within the box. Block bounds
     * are inclusive, so each max gets +1 to cover the whole last block; bounds from 0 to 9 become
     * the range 0.0 to 10.0.
     */
    private static boolean containsItemEntity(
            ServerLevel level, BlockBox bounds, Item item) {
        AABB searchBox = new AABB(bounds.minX(), bounds.minY(), bounds.minZ(),
                bounds.maxX() + 1.0D, bounds.maxY() + 1.0D, bounds.maxZ() + 1.0D);
        return !level.getEntitiesOfClass(ItemEntity.class, searchBox,
                entity -> entity.getItem().is(item)).isEmpty();
    }

    /**
     * Places the building's only template at the record's minimum corner, first checking that its
     * placed bounding box matches the record bounds on all six faces, then clearing those bounds
     * to air in every loaded chunk they touch.
     */
    private static void placePristineImmutableFixture(GameTestHelper helper, BlockBox bounds) {
        ServerLevel level = helper.getLevel();
        RuntimeBuildingAsset asset = RuntimeAssetCatalog.get().snapshot()
                .plannerBuildings().stream()
                .filter(candidate -> candidate.id().equals(BUILDING_ID))
                .findFirst().orElseThrow();
        // Exactly one structure part is required; getFirst below reads only that part.
        helper.assertValueEqual(asset.structureParts().size(), 1,
                "production haus2 immutable part count");
        ResourceLocation templateId = ResourceLocation.parse(
                asset.structureParts().getFirst().templateId());
        StructureTemplate template = StructureTemplateCache.get()
                .find(level.getStructureManager(), templateId).orElseThrow();
        BlockPos origin = new BlockPos(bounds.minX(), bounds.minY(), bounds.minZ());
        // Settings match the record's unrotated, unmirrored transform; entities are kept and
        // finalized during placement.
        StructurePlaceSettings settings = new StructurePlaceSettings()
                .setRotation(Rotation.NONE).setMirror(Mirror.NONE)
                .setIgnoreEntities(false).setFinalizeEntities(true).setKnownShape(true);
        // Equal bounds show the record's bounds and the template's placed box agree, so the scans
        // and item searches cover exactly the fixture.
        BoundingBox templateBox = template.getBoundingBox(settings, origin);
        helper.assertValueEqual(templateBox.minX(), bounds.minX(), "haus2 fixture min X");
        helper.assertValueEqual(templateBox.minY(), bounds.minY(), "haus2 fixture min Y");
        helper.assertValueEqual(templateBox.minZ(), bounds.minZ(), "haus2 fixture min Z");
        helper.assertValueEqual(templateBox.maxX(), bounds.maxX(), "haus2 fixture max X");
        helper.assertValueEqual(templateBox.maxY(), bounds.maxY(), "haus2 fixture max Y");
        helper.assertValueEqual(templateBox.maxZ(), bounds.maxZ(), "haus2 fixture max Z");
        BlockPos.MutableBlockPos clearPos = new BlockPos.MutableBlockPos();
        // Chunk coordinates come from an arithmetic shift, which floors: x 30 to 40 spans chunks 1
        // and 2, and x -1 falls in chunk -1.
        for (int chunkX = bounds.minX() >> 4; chunkX <= bounds.maxX() >> 4; chunkX++) {
            for (int chunkZ = bounds.minZ() >> 4; chunkZ <= bounds.maxZ() >> 4; chunkZ++) {
                // getChunkNow returns null for an unloaded chunk, and the assertion requires each
                // chunk to be loaded already instead of forcing a load.
                LevelChunk chunk =
                        level.getChunkSource().getChunkNow(chunkX, chunkZ);
                helper.assertTrue(chunk != null,
                        "GameTest must naturally hold every haus2 fixture chunk");
                // Each chunk's slice is clipped to the bounds: for x 30 to 40, chunk 1 (16 to 31)
                // clears 30 to 31 and chunk 2 (32 to 47) clears 32 to 40.
                int minX = Math.max(bounds.minX(), chunkX << 4);
                int maxX = Math.min(bounds.maxX(), (chunkX << 4) + 15);
                int minZ = Math.max(bounds.minZ(), chunkZ << 4);
                int maxZ = Math.min(bounds.maxZ(), (chunkZ << 4) + 15);
                for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        for (int x = minX; x <= maxX; x++) {
                            clearPos.set(x, y, z);
                            // Air is written straight into the chunk through SrvPort, so the clear
                            // does not go through the level's usual block-update path.
                            SrvPort.setBlockStateSkipAllSideEffects(
                                    chunk, clearPos, Blocks.AIR.defaultBlockState());
                        }
                    }
                }
            }
        }
        // placeInWorld returns false when nothing is placed, which fails the fixture before the
        // scan can read an empty area.
        helper.assertTrue(template.placeInWorld(level, origin, origin, settings, RandomSource.create(2177L), 18),
                "production haus2 immutable fixture must be placed explicitly");
    }

    /**
     * Offers a mission of type "clear" on the POI and moves it to STARTED. With complete set, it
     * continues through each later phase to COMPLETED.
     */
    private static void advanceIndexedMission(
            SettlementIndexSavedData index, UUID poiUuid, UUID missionUuid, boolean complete) {
        // An empty offer result or a refused transition aborts the fixture; the || chain stops at
        // the first failure, so later transitions are not attempted.
        if (index.offerMission(poiUuid, missionUuid, "clear").isEmpty()
                || !index.transitionMission(
                        missionUuid, MissionPhase.OFFERED, MissionPhase.STARTED)) {
            throw new IllegalStateException("could not prepare indexed sleeper cleanup fixture");
        }
        // Non-complete missions stay at STARTED, which is the non-terminal case the sleeper
        // cleanup must spare.
        if (!complete) return;
        // Each transition names the expected current phase, so the chain only succeeds when the
        // mission moves one phase at a time in exactly this order.
        if (!index.transitionMission(
                        missionUuid, MissionPhase.STARTED, MissionPhase.RALLY_ACTIVE)
                || !index.transitionMission(
                        missionUuid, MissionPhase.RALLY_ACTIVE, MissionPhase.OBJECTIVE_ACTIVE)
                || !index.transitionMission(
                        missionUuid, MissionPhase.OBJECTIVE_ACTIVE, MissionPhase.RETURN_REQUIRED)
                || !index.transitionMission(
                        missionUuid, MissionPhase.RETURN_REQUIRED, MissionPhase.COMPLETED)) {
            throw new IllegalStateException("could not complete indexed sleeper cleanup fixture");
        }
    }

    /**
     * Creates a persistent zombie centred on the block and adds it to the level. It checks that
     * the entity really joined and kept exactly the requested tags; duplicate tags collapse into
     * one.
     */
    private static Zombie spawnZombie(
            ServerLevel level, BlockPos position, String... tags) {
        Zombie zombie = EntityType.ZOMBIE.create(level);
        // create may return null, so that case fails the fixture explicitly.
        if (zombie == null) throw new IllegalStateException("could not create zombie fixture");
        zombie.absMoveTo(position.getX() + 0.5D, position.getY(), position.getZ() + 0.5D,
                0.0F, 0.0F);
        Set<String> exactOriginalTags = Set.copyOf(Arrays.asList(tags));
        exactOriginalTags.forEach(zombie::addTag);
        // A temporary mission-sleeper tag is added while joining the level and removed afterwards.
        boolean addedLifecycleProbe = !exactOriginalTags.contains("dtc_mission_sleeper");
        if (addedLifecycleProbe) zombie.addTag("dtc_mission_sleeper");
        // Marks the zombie persistent, so it is not despawned before the cleanup assertions run.
        zombie.setPersistenceRequired();
        // Requires the add to succeed, the zombie to be in the level, and the level's lookup by
        // UUID to return this same instance.
        if (!level.tryAddFreshEntityWithPassengers(zombie)
                || !zombie.isAddedToLevel() || level.getEntity(zombie.getUUID()) != zombie) {
            throw new IllegalStateException("could not add zombie fixture");
        }
        if (addedLifecycleProbe) zombie.removeTag("dtc_mission_sleeper");
        // Any tag added or lost while joining makes the sets differ, so a zombie created with no
        // tags must end with an empty tag set.
        if (!zombie.getTags().equals(exactOriginalTags)) {
            throw new IllegalStateException("zombie fixture did not retain its exact original tags");
        }
        return zombie;
    }
}

/*
 * Sets up one rotated placement of part 1 of the production haendler1 building at a fixed corner
 * of the test area, then hands it to the legacy enclosure migration service. The same placement
 * seed, city id and transformed origin feed the structure placement, the trader POI, the
 * settlement record and the template resolution, so all of them describe the same cells. The city
 * metadata is stored in the server's settlement saved data before the service is called. The
 * service is then driven in order: registration, tick, chunk load, tick. A final replay of that
 * sequence must leave the persisted migration record unchanged.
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
import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.common.model.StructurePart;
import de.quavero.settlements.common.transform.CoordinateTransform;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.SettlementRecord;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.mission.TraderLifecycleService;
import de.quavero.settlements.runtime.worldgen.PoiMetadataBuilder;
import de.quavero.settlements.runtime.worldgen.SettlementStructureBuilder;
import de.quavero.settlements.runtime.worldgen.StructurePlacement;
import de.quavero.settlements.runtime.worldgen.StructureTemplateCache;
import de.quavero.settlements.runtime.worldgen.migration.LegacyPartMigrationDescriptor;
import de.quavero.settlements.runtime.worldgen.migration.LegacyPartMigrationState;
import de.quavero.settlements.runtime.worldgen.migration.LegacyPartMigrationStatus;
import de.quavero.settlements.runtime.worldgen.migration.LegacyTraderEnclosureContract;
import de.quavero.settlements.runtime.worldgen.migration.LegacyTraderEnclosureMigrationService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * GameTest for one rotation of the legacy trader enclosure: the resolved
 * enclosure cells are overwritten with a pre-migration layout plus one
 * conflicting player block, then the persisted migration is checked to wait
 * on the conflict and to complete once it is removed.
 */
final class LegacyTraderEnclosureMigrationGameTestInstance extends FunctionGameTestInstance {
    /**
     * Chooses the test-area corner, the seed offset, the city id, the vanilla rotation and the
     * block used as the conflict.
     */
    private final Geometry.QuarterRotation rotation;

    LegacyTraderEnclosureMigrationGameTestInstance(TestData<Holder<TestEnvironmentDefinition<?>>> testData, Geometry.QuarterRotation rotation) {
        // The passed function is ALWAYS_PASS, but run is overridden, so execute holds the real
        // test body.
        super(BuiltinTestFunctions.ALWAYS_PASS, testData);
        this.rotation = rotation;
    }

    @Override
    public void run(GameTestHelper helper) {
        // Catching Throwable turns any assertion error or runtime exception into a failure that
        // names the rotation; succeed is reached only if execute returns normally.
        try {
            execute(helper);
            helper.succeed();
        } catch (Throwable exception) {
            helper.fail("legacy enclosure " + rotation + " failed: " + exception);
        }
    }

    private void execute(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        String dimension = level.dimension().location().toString();
        RuntimeAssetCatalog.Snapshot catalog = RuntimeAssetCatalog.get().snapshot();
        BuildingDefinition building = catalog.buildingDefinitions().get("b7_settlements:haendler1");
        helper.assertTrue(building != null, "production haendler1 definition must be loaded");
        // orElseThrow ends the test if the definition has no structure part with index 1.
        StructurePart part = building.structureParts().stream().filter(candidate -> candidate.index() == 1).findFirst().orElseThrow();
        // The rotation's quarter-turn count is added to a base seed. The same seed is reused for
        // the POI, the settlement and the RandomSource in expectedStates, so template resolution
        // matches the placement.
        long placementSeed = 1906905088L + rotation.quarterTurnsClockwise();
        // nameUUIDFromBytes is deterministic, so a given rotation gets the same city id on every
        // run.
        UUID cityId = UUID.nameUUIDFromBytes(("dtc-enclosure-" + rotation).getBytes(StandardCharsets.UTF_8));
        BlockPos absoluteOrigin = helper.absolutePos(LegacyTraderEnclosureMigrationGameTestInstance.relativeAssetOrigin(rotation));
        Geometry.BlockPosition origin = new Geometry.BlockPosition(
                absoluteOrigin.getX(),
                absoluteOrigin.getY(),
                absoluteOrigin.getZ()
        );
        AssetTransform transform = new AssetTransform(rotation, false);
        // The part's minimum corner and bounds are transformed around the building origin into
        // world space. The transformed minimum becomes the template's placement origin.
        Geometry.BlockPosition transformedOffset = CoordinateTransform.transformAround(part.bounds().min(), building.origin(), origin, transform);
        Geometry.Bounds transformedBounds = CoordinateTransform.transformAround(part.bounds(), building.origin(), origin, transform);
        StructurePlacement placement = new StructurePlacement(
                StructurePlacement.Kind.BUILDING,
                "b7_settlements:haendler1",
                ResourceLocation.parse("b7_settlements:building/haendler1/part_1"),
                new BlockPos(transformedOffset.x(), transformedOffset.y(), transformedOffset.z()),
                new BlockBox(
                        transformedBounds.min().x(), transformedBounds.min().y(), transformedBounds.min().z(),
                        transformedBounds.max().x(), transformedBounds.max().y(), transformedBounds.max().z()
                ),
                LegacyTraderEnclosureMigrationGameTestInstance.minecraftRotation(rotation),
                Mirror.NONE,
                placementSeed
        );
        // The trader POI is built from the same inputs as the placement. Its property bounds also
        // serve as the settlement's bounds.
        PoiRecord trader = new PoiMetadataBuilder().build(
                cityId, "migration-" + rotation.name().toLowerCase(), dimension, building, origin, transform, placementSeed
        );
        // The trader is the settlement's only POI and is also passed as the trailing uuid
        // argument.
        SettlementRecord settlement = new SettlementRecord(
                cityId, SettlementSize.TOWN, dimension, trader.propertyBounds(), placementSeed,
                List.of(trader.poiUuid()), trader.poiUuid()
        );
        // A hand-built BuildResult containing only this placement and trader is the input for both
        // the descriptor and the registration.
        SettlementStructureBuilder.BuildResult result = new SettlementStructureBuilder.BuildResult(
                List.of(placement), List.of(trader), settlement
        );
        SettlementIndexSavedData state = SettlementIndexSavedData.get(level.getServer());
        // The settlement and trader are written into the persisted index first. The descriptor's
        // key is looked up there later to read the migration status.
        state.restoreGeneratedCityMetadata(settlement, List.of(trader), 59);

        LegacyPartMigrationDescriptor expected = LegacyTraderEnclosureMigrationService.descriptor(result, catalog, dimension);
        // Each expected slice is a packed long unpacked into chunk x and z. getChunkNow returns
        // null for chunks that are not already loaded, so this checks that the test area itself
        // keeps them loaded.
        for (long chunkSlice : expected.expectedChunkSlices()) {
            helper.assertTrue(level.getChunkSource().getChunkNow(
                    LegacyTraderEnclosureContract.unpackChunkX(chunkSlice),
                    LegacyTraderEnclosureContract.unpackChunkZ(chunkSlice)
            ) != null, "GameTest must naturally hold every exact target chunk before migration");
        }

        // The expected total of 508 is the sum of the three block counts checked at the end: 172
        // grass, 316 ironnetting and 20 doors.
        List<StructureTemplate.StructureBlockInfo> enclosure = LegacyTraderEnclosureMigrationGameTestInstance.expectedStates(level, placement);
        helper.assertValueEqual(enclosure.size(), 508, "resolved transformed enclosure state count");
        int supportLayerCells = 0;
        for (StructureTemplate.StructureBlockInfo expectedState : enclosure) {
            // Shifting right by 4 converts a block coordinate to a chunk coordinate; for example x
            // = 37 gives 2 and x = -1 gives -1.
            LevelChunk chunk = level.getChunkSource().getChunkNow(
                    expectedState.pos().getX() >> 4,
                    expectedState.pos().getZ() >> 4
            );
            helper.assertTrue(chunk != null, "target chunk must stay loaded");
            // Origin layer: first cell sandstone, the rest sand; every higher cell air.
            BlockState defect = expectedState.pos().getY() != placement.origin().getY()
                    ? Blocks.AIR.defaultBlockState()
                    : (supportLayerCells++ == 0 ? Blocks.SANDSTONE.defaultBlockState() : Blocks.SAND.defaultBlockState());
            // The layout is written directly into the chunk through SrvPort rather than through
            // level.setBlock.
            SrvPort.setBlockStateSkipAllSideEffects(chunk, expectedState.pos(), defect);
        }
        // NORTH and EAST put the conflict on the origin layer, and SOUTH and WEST one layer above
        // it. In each case it goes on the first cell of that layer in the sorted enclosure order.
        // For NORTH and EAST this is the same cell that received sandstone above.
        boolean flippedLauncher = rotation == Geometry.QuarterRotation.NORTH || rotation == Geometry.QuarterRotation.EAST;
        StructureTemplate.StructureBlockInfo launcher = enclosure.stream()
                .filter(entry -> entry.pos().getY() == placement.origin().getY() + (flippedLauncher ? 0 : 1))
                .findFirst().orElseThrow();
        // Each rotation uses a different block, and each differs from what the defect layout put
        // in that cell.
        BlockState launcherDefect = switch (rotation) {
            case NORTH -> Blocks.RED_SAND.defaultBlockState();
            case EAST -> Blocks.STONE.defaultBlockState();
            case SOUTH -> Blocks.SANDSTONE.defaultBlockState();
            case WEST -> Blocks.DIAMOND_BLOCK.defaultBlockState();
        };
        // This chunk is kept so the conflict can later be removed through the same direct write.
        LevelChunk chunkBeforeConflict = level.getChunkSource().getChunkNow(
                launcher.pos().getX() >> 4, launcher.pos().getZ() >> 4
        );
        SrvPort.setBlockStateSkipAllSideEffects(chunkBeforeConflict, launcher.pos(), launcherDefect);
        // A different enclosure cell in the launcher's chunk. Its state before and after the first
        // tick shows whether any of that chunk's cells were written while the conflict stood.
        StructureTemplate.StructureBlockInfo clearedSupport = enclosure.stream()
                .filter(entry -> !entry.pos().equals(launcher.pos()))
                .filter(entry -> new ChunkPos(entry.pos()).equals(new ChunkPos(launcher.pos())))
                .findFirst().orElseThrow();
        // Read after the defect layout and the conflict are in place, so it is the state that must
        // survive the conflicted tick.
        BlockState preservedSupport = level.getBlockState(clearedSupport.pos());

        LegacyTraderEnclosureMigrationService service = new LegacyTraderEnclosureMigrationService();
        // Registration alone does not migrate. It must report PENDING, and the blocks are only
        // changed during a later server tick.
        helper.assertValueEqual(
                service.registerStartCity(level, result, catalog, false),
                LegacyTraderEnclosureMigrationService.RegistrationResult.PENDING,
                "legacy migration enrollment"
        );
        service.onServerTick(level.getServer());
        helper.assertValueEqual(state.legacyPartMigration(expected.key()).orElseThrow().status(),
                LegacyPartMigrationStatus.PENDING_CONFLICT, "one player block must stop its entire exact slice");
        helper.assertValueEqual(level.getBlockState(launcher.pos()), launcherDefect,
                "conflicting player block must be preserved");
        helper.assertValueEqual(level.getBlockState(clearedSupport.pos()), preservedSupport,
                "a conflicted slice must not be partially written");
        // Any result other than WAITING_FOR_MATERIALIZATION passes, so the trader core may proceed
        // while the enclosure is still conflicted.
        helper.assertTrue(new TraderLifecycleService().reconcileNow(level, cityId)
                != TraderLifecycleService.ReconcileResult.WAITING_FOR_MATERIALIZATION,
                "a preserved perimeter edit must not permanently gate the trader core");

        // The conflict cell gets the same state the defect layout uses on its layer: sand on the
        // origin layer, air above.
        SrvPort.setBlockStateSkipAllSideEffects(chunkBeforeConflict, launcher.pos(),
                flippedLauncher ? Blocks.SAND.defaultBlockState() : Blocks.AIR.defaultBlockState());
        // The chunk-load notification comes before the tick, which then retries the slice that was
        // stopped by the conflict.
        service.onChunkLoad(level, new ChunkPos(launcher.pos()));
        service.onServerTick(level.getServer());
        LegacyPartMigrationState completed = state.legacyPartMigration(expected.key()).orElseThrow();
        helper.assertValueEqual(completed.status(), LegacyPartMigrationStatus.MIGRATED,
                "all exact slices must complete after the conflict is removed");
        helper.assertValueEqual(completed.completedChunkSlices(), completed.expectedChunkSlices(),
                "migration receipt must cover every exact slice");
        // Counts the enclosure cells whose world state equals the template state. 508 means every
        // cell, including rotated properties, was written.
        helper.assertValueEqual(enclosure.stream().filter(expectedState -> level.getBlockState(expectedState.pos()).equals(expectedState.state())).count(), 508L,
                "all runtime-rotated block states must match the template exactly");
        helper.assertValueEqual(enclosure.stream().filter(expectedState -> expectedState.state().is(Blocks.GRASS_BLOCK)).count(), 172L, "grass count");
        Block netting = LegacyTraderEnclosureMigrationGameTestInstance.requiredBlock("doomsday_decoration:ironnetting");
        Block gate = LegacyTraderEnclosureMigrationGameTestInstance.requiredBlock("doomsday_decoration:door_2");
        helper.assertValueEqual(enclosure.stream().filter(expectedState -> expectedState.state().is(netting)).count(), 316L, "ironnetting count");
        helper.assertValueEqual(enclosure.stream().filter(expectedState -> expectedState.state().is(gate)).count(), 20L, "door count");
        // A second registration of the same result must be recognised from the stored receipt and
        // must not start a new migration.
        helper.assertValueEqual(
                service.registerStartCity(level, result, catalog, false),
                LegacyTraderEnclosureMigrationService.RegistrationResult.ALREADY_MIGRATED,
                "completed migration replay"
        );
        // The chunk-load and tick are repeated so the replay check covers the event path as well
        // as registration.
        service.onChunkLoad(level, new ChunkPos(launcher.pos()));
        service.onServerTick(level.getServer());
        helper.assertValueEqual(state.legacyPartMigration(expected.key()).orElseThrow(), completed,
                "completed receipt must remain unchanged on replay");
        service.onLevelUnload(level);
    }

    private static List<StructureTemplate.StructureBlockInfo> expectedStates(ServerLevel level,
                                                                            StructurePlacement placement) {
        // Loads the same template id that the placement references. orElseThrow fails the test if
        // the structure manager cannot find it.
        StructureTemplate template = StructureTemplateCache.get().find(level.getStructureManager(), placement.templateId()).orElseThrow();
        Block netting = LegacyTraderEnclosureMigrationGameTestInstance.requiredBlock("doomsday_decoration:ironnetting");
        Block gate = LegacyTraderEnclosureMigrationGameTestInstance.requiredBlock("doomsday_decoration:door_2");
        // Rotation, no mirror and the seeded random match the placement, so the resolved states
        // match what migration writes.
        StructurePlaceSettings settings = new StructurePlaceSettings()
                .setRotation(placement.rotation())
                .setMirror(Mirror.NONE)
                .setRandom(RandomSource.create(placement.placementSeed()));
        ArrayList<StructureTemplate.StructureBlockInfo> result = new ArrayList<>();
        // Only grass, ironnetting and door_2 cells count as the enclosure. The returned positions
        // are compared directly with world states in execute.
        result.addAll(template.filterBlocks(placement.origin(), settings, Blocks.GRASS_BLOCK, true));
        result.addAll(template.filterBlocks(placement.origin(), settings, netting, true));
        result.addAll(template.filterBlocks(placement.origin(), settings, gate, true));
        // Sorting by packed position gives a fixed order. execute relies on this order to choose
        // the sandstone cell, the conflict cell and the cleared support cell.
        result.sort(Comparator.comparingLong(entry -> entry.pos().asLong()));
        return List.copyOf(result);
    }

    /**
     * NORTH is the template's unrotated orientation. WEST maps to counterclockwise 90, which is a
     * three-quarter clockwise turn.
     */
    private static Rotation minecraftRotation(Geometry.QuarterRotation rotation) {
        return switch (rotation) {
            case NORTH -> Rotation.NONE;
            case EAST -> Rotation.CLOCKWISE_90;
            case SOUTH -> Rotation.CLOCKWISE_180;
            case WEST -> Rotation.COUNTERCLOCKWISE_90;
        };
    }

    /**
     * NORTH anchors at the test's relative origin. The other rotations use the corners offset by
     * 43 along x, along both x and z, or along z.
     */
    private static BlockPos relativeAssetOrigin(Geometry.QuarterRotation rotation) {
        return switch (rotation) {
            case NORTH -> BlockPos.ZERO;
            case EAST -> new BlockPos(43, 0, 0);
            case SOUTH -> new BlockPos(43, 0, 43);
            case WEST -> new BlockPos(0, 0, 43);
        };
    }

    /**
     * An unregistered id throws IllegalStateException, which run reports as a failure for this
     * rotation.
     */
    private static Block requiredBlock(String id) {
        ResourceLocation location = ResourceLocation.parse(id);
        return BuiltInRegistries.BLOCK.getOptional(location)
                .orElseThrow(() -> new IllegalStateException("missing required optional GameTest block " + location));
    }
}

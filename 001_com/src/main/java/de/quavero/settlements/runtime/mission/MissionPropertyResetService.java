/*
 * Rebuilds a mission POI's block area from its authored structure parts in two steps: prepare
 * checks the loot state, the catalog or an external source, the transformed bounds and chunk
 * loading, and returns an immutable PreparedReset or null. Execute then applies that plan. It
 * re-checks chunks and the loot context captured by prepare, snapshots every block in the POI
 * bounds, clears them to air, places each non-empty part with a deterministic seed, and only then
 * begins or switches the mission loot context. Any exception after snapshotting, or a refused loot
 * context, restores the snapshots in reverse order. Furniture tracking is suspended for the whole
 * of execute and resumed in finally with the success flag.
 */
package de.quavero.settlements.runtime.mission;

import de.ixvenia.dtccore.B7CoreRegeln;
import de.quavero.settlements.common.model.AssetTransform;
import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.StructurePart;
import de.quavero.settlements.common.transform.CoordinateTransform;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.ExternalMissionResetSources;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.asset.RuntimeBuildingAsset;
import de.quavero.settlements.runtime.asset.TemplatePart;
import de.quavero.settlements.runtime.loot.LootNodeSavedData;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;
import de.quavero.settlements.runtime.worldgen.StructureTemplateCache;
import de.quavero.settlements.runtime.worldgen.authority.PinnedWorldgenContext;
import de.quavero.settlements.runtime.worldgen.authority.PinnedWorldgenContexts;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.neoforged.neoforge.common.util.BlockSnapshot;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Replaces one assigned mission area with its immutable authored structure template. */
public final class MissionPropertyResetService {
    private static final Logger LOGGER = LoggerFactory.getLogger(MissionPropertyResetService.class);
    // Clients are notified; neighbour shape updates are skipped.
    private static final int RESET_FLAGS = Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_CLIENTS;
    /**
     * Local origin used by targetOrigin, so that the definition bounds are transformed without any
     * world offset.
     */
    private static final Geometry.BlockPosition ZERO = new Geometry.BlockPosition(0, 0, 0);
    /**
     * Passed to the loot state both when prepare checks the repeat cooldown and when execute
     * begins or switches the context, so the two steps use the same cooldown.
     */
    public static final long REPEAT_COOLDOWN_DAYS = 5L;

    /**
     * Runs every check in order and stops at the first failure through unavailable, which logs the
     * reason and yields null. A non-null result carries everything execute needs. Blocks are only
     * read here, never changed.
     */
    public PreparedReset prepare(ServerLevel level, PoiRecord poi, UUID missionUuid, int tier, String missionType) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(poi, "poi");
        if (missionUuid == null) {
            return unavailable(poi, "mission UUID is missing");
        }
        // This tier range matches the PreparedReset constructor, which would otherwise throw.
        if (tier < 1 || tier > 6) {
            return unavailable(poi, "mission tier must be 1..6");
        }
        LootNodeSavedData lootState = LootNodeSavedData.get(level.getServer());
        // A loot state flagged for recovery blocks any reset; execute checks this again before it
        // changes anything.
        if (lootState.requiresRecovery()) {
            return unavailable(poi, "loot state requires recovery");
        }
        // The current world day is both the reference for the cooldown check and the start day
        // stored in the plan.
        long now = worldDay(level);
        if (!lootState.canStartMissionContext(
                poi.poiUuid(),
                missionUuid,
                missionType,
                tier,
                now,
                REPEAT_COOLDOWN_DAYS
        )) {
            return unavailable(poi, "mission context tier/type mismatch or repeat cooldown");
        }
        // Captured now so that execute can refuse if the POI's loot context changes between
        // prepare and execute.
        UUID expectedContext = lootState.contextUuid(poi.poiUuid());
        RuntimeAssetCatalog.Snapshot catalog = RuntimeCatalogContexts.get().require(level).runtimeAssets();
        PinnedWorldgenContext pinned = PinnedWorldgenContexts.get().require(level);
        if (!catalog.materializationReady()) {
            return unavailable(poi, "runtime assets are not materialization-ready");
        }
        ExternalMissionResetSources.Source external;
        try {
            // An external source, when present, supplies both the definition and the per-part
            // templates in place of the catalog. A failing lookup makes the reset unavailable
            // instead of throwing.
            external = ExternalMissionResetSources.resolve(level, poi).orElse(null);
        } catch (RuntimeException exception) {
            return unavailable(poi, "pinned external reset source is unavailable: " + exception.getMessage());
        }
        BuildingDefinition definition = external != null
                ? external.definition()
                : catalog.buildingDefinitions().get(poi.buildingId());
        // The planner asset is only searched when no external source applies; the first entry with
        // the POI's building ID wins.
        RuntimeBuildingAsset resetAsset = external == null
                ? catalog.plannerBuildings().stream()
                .filter(candidate -> candidate.id().equals(poi.buildingId()))
                .findFirst()
                .orElse(null)
                : null;
        // && binds tighter than ||, so this fails when the definition is missing, or when there is
        // neither an external source nor a planner asset.
        if (definition == null || external == null && resetAsset == null) {
            return unavailable(poi, "building definition is missing");
        }
        if (!definition.resetExclusions().isEmpty()) {
            // Exclusions are not supported; only complete templates are reset.
            return unavailable(poi, "reset exclusions require an explicit reset policy");
        }
        // Read as (no external source and the part counts differ) or no parts at all. Catalog
        // templates are paired with definition parts by list position below, so the counts must
        // agree.
        if (external == null && definition.structureParts().size() != resetAsset.structureParts().size()
                || definition.structureParts().isEmpty()) {
            return unavailable(poi, "definition/template part count differs or is empty");
        }
        // The saved quarter turns and mirror flag give the pose. targetOrigin then places the
        // transformed definition so that its minimum corner lands on the POI's minimum corner.
        AssetTransform transform = new AssetTransform(rotation(poi.quarterTurnsClockwise()), poi.mirror());
        Geometry.BlockPosition targetOrigin = targetOrigin(definition, poi.worldBounds(), transform);
        Geometry.Bounds transformedBounds = CoordinateTransform.transformAround(
                definition.bounds(), definition.origin(), targetOrigin, transform);
        // Recomputing the bounds from the current definition and comparing them with the saved POI
        // bounds rejects definitions whose size or shape no longer fits the recorded POI.
        if (!poi.worldBounds().equals(box(transformedBounds))) {
            return unavailable(poi, "saved POI bounds do not match the current immutable definition");
        }
        if (!allChunksLoaded(level, poi.worldBounds())) {
            // Chunks are never loaded here; only already-loaded areas can be reset.
            return unavailable(poi, "one or more affected chunks are not already loaded");
        }
        List<PreparedPart> parts = new ArrayList<>(definition.structureParts().size());
        for (int index = 0; index < definition.structureParts().size(); index++) {
            StructurePart authoredPart = definition.structureParts().get(index);
            // Each part's origin is its authored minimum corner, moved through the same transform
            // as the whole building.
            Geometry.BlockPosition origin = CoordinateTransform.transformAround(
                    authoredPart.bounds().min(), definition.origin(), targetOrigin, transform);
            Geometry.Bounds bounds = CoordinateTransform.transformAround(
                    authoredPart.bounds(), definition.origin(), targetOrigin, transform);
            StructureTemplate template;
            boolean emptyPart = false;
            if (external != null) {
                try {
                    // External templates are addressed by the authored part index, not by the list
                    // position.
                    template = external.template(level, authoredPart.index());
                    emptyPart = external.isEmptyPart(authoredPart.index());
                } catch (RuntimeException exception) {
                    return unavailable(poi, "pinned external template is invalid: " + exception.getMessage());
                }
            } else {
                // Catalog template parts are paired with definition parts by list position, which
                // the count check above makes consistent.
                TemplatePart auditedPart = resetAsset.structureParts().get(index);
                // Look the template up under the pinned catalog hash.
                template = StructureTemplateCache.get()
                        .find(pinned.catalogHash(), level.getStructureManager(),
                                ResourceLocation.parse(auditedPart.templateId()))
                        .orElse(null);
            }
            if (template == null) {
                return unavailable(poi, "structure template is missing: " + authoredPart.bundlePath());
            }
            parts.add(new PreparedPart(
                    emptyPart ? null : template,
                    new BlockPos(origin.x(), origin.y(), origin.z()),
                    box(bounds),
                    minecraftRotation(transform.rotation()),
                    transform.mirror()
                            ? Mirror.FRONT_BACK
                            : Mirror.NONE,
                    // Per-part seed derived from the POI's generation seed.
                    mix64(poi.generationSeed() ^ index)
            ));
        }
        // At least one part must place blocks; otherwise the reset would only clear the area.
        if (parts.stream().allMatch(part -> part.template() == null)) {
            return unavailable(poi, "mission reset has no placeable structure parts");
        }
        // Depends on both the POI and the mission, so the same mission on the same POI always
        // rebuilds with the same randomness.
        long resetSeed = resetSeed(poi.poiUuid(), missionUuid);
        return new PreparedReset(
                poi, missionUuid, missionType, tier, now, expectedContext, List.copyOf(parts), resetSeed);
    }

    /** Prepares a reset with the legacy mission type. */
    @Deprecated(forRemoval = false)
    public PreparedReset prepare(ServerLevel level, PoiRecord poi, UUID missionUuid, int tier) {
        return prepare(level, poi, missionUuid, tier, "LEGACY");
    }

    /**
     * Revalidates what can change after prepare, then clears and rebuilds the area. The early
     * checks return failure with zero counts. A refused loot context returns the cleared and
     * placed counts. A caught exception reports zero placed parts.
     */
    public ResetResult execute(ServerLevel level, PreparedReset prepared) {
        PoiRecord poi = prepared.poi();
        int clearedBlocks = 0;
        BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();
        List<BlockSnapshot> rollbackSnapshots = new ArrayList<>();
        boolean rollbackArmed = false;
        Consumer<Boolean> furnitureResume = null;
        boolean success = false;
        try {
            // Chunks may have unloaded since prepare. Nothing has changed yet at this point, so no
            // rollback is needed.
            if (!allChunksLoaded(level, poi.worldBounds())) {
                LOGGER.error("Cannot execute mission reset for POI {}: an affected chunk unloaded after preflight",
                        poi.poiUuid());
                return new ResetResult(false, 0, 0, false);
            }
            LootNodeSavedData lootState = LootNodeSavedData.get(level.getServer());
            UUID oldContext = lootState.contextUuid(poi.poiUuid());
            if (lootState.requiresRecovery()) {
                LOGGER.error("Cannot execute mission reset for POI {}: loot state requires recovery (context {})",
                        poi.poiUuid(), oldContext);
                return new ResetResult(false, 0, 0, false);
            }
            // The context must still be the one seen in prepare; otherwise the POI's loot state
            // moved on in the meantime.
            if (!oldContext.equals(prepared.expectedContextUuid())) {
                LOGGER.error("Cannot execute mission reset for POI {}: loot context changed after preflight from {} to {}",
                        poi.poiUuid(),
                        prepared.expectedContextUuid(),
                        oldContext);
                return new ResetResult(false, 0, 0, false);
            }
            // Close open loot sessions for this POI before its blocks change.
            DtcSettlements.closeLootSessionsForPoi(poi.poiUuid());
            // Suspend furniture tracking in the reset bounds until the reset finishes.
            furnitureResume = MissionFurnitureResetBridge.suspend(level, poi.worldBounds());
            ExternalMissionResetSources.ResetDecorator decorator = ExternalMissionResetSources.decorator(
                    level, poi).orElse(null);
            // Decorator failures before and after the rebuild are logged, but they do not stop the
            // reset.
            if (decorator != null) {
                try {
                    decorator.beforeReset(level, poi);
                } catch (RuntimeException exception) {
                    LOGGER.error("External reset decorator failed before resetting POI {}", poi.poiUuid(), exception);
                }
            }

            // Snapshots every position in y, z, x order before anything changes, whether or not
            // the block is air. A 3x3x3 box gives 27 snapshots.
            for (int y = poi.worldBounds().minY(); y <= poi.worldBounds().maxY(); ++y) {
                for (int z = poi.worldBounds().minZ(); z <= poi.worldBounds().maxZ(); ++z) {
                    for (int x = poi.worldBounds().minX(); x <= poi.worldBounds().maxX(); ++x) {
                        mutablePos.set(x, y, z);
                        rollbackSnapshots.add(BlockSnapshot.create(level.dimension(), level, mutablePos, RESET_FLAGS));
                    }
                }
            }
            // Set only after all snapshots exist. A failure while capturing therefore leaves the
            // world unchanged and skips rollback.
            rollbackArmed = true;

            // Clear to air without neighbour updates, then place the parts onto a clean area.
            for (int y = poi.worldBounds().minY(); y <= poi.worldBounds().maxY(); ++y) {
                for (int z = poi.worldBounds().minZ(); z <= poi.worldBounds().maxZ(); ++z) {
                    for (int x = poi.worldBounds().minX(); x <= poi.worldBounds().maxX(); ++x) {
                        mutablePos.set(x, y, z);
                        BlockState oldState = level.getBlockState(mutablePos);
                        // Only non-air blocks count towards clearedBlocks.
                        if (!oldState.isAir()) {
                            ++clearedBlocks;
                        }
                        // Empty containers so their contents do not drop when the block is removed.
                        if (oldState.hasBlockEntity()) {
                            discardContainerContentsBeforeReplacement(level.getBlockEntity(mutablePos));
                        }
                        level.setBlock(mutablePos, Blocks.AIR.defaultBlockState(), RESET_FLAGS);
                    }
                }
            }

            int placedParts = 0;
            for (int partIndex = 0; partIndex < prepared.parts().size(); partIndex++) {
                PreparedPart part = prepared.parts().get(partIndex);
                if (part.template() == null) {
                    continue;
                }
                // Entities stored in the template are not placed, and known-shape placement
                // matches the neighbour-update policy of RESET_FLAGS.
                StructurePlaceSettings settings = new StructurePlaceSettings()
                        .setRotation(part.rotation())
                        .setMirror(part.mirror())
                        .setIgnoreEntities(true)
                        .setFinalizeEntities(false)
                        .setKnownShape(true);
                // Each part's seed mixes the reset seed, the part's seed from prepare and its
                // index. Parts therefore differ from each other, but repeat for the same mission
                // and POI.
                long originalSeed = mix64(prepared.resetSeed() ^ part.originalPlacementSeed() ^ partIndex);
                // Placement runs through BuriedSoilOrigins.placePart, and its boolean result
                // decides whether the part counts as placed.
                boolean placed = BuriedSoilOrigins.placePart(part.template(), () -> part.template()
                        .placeInWorld(level, part.origin(), part.origin(), settings,
                                RandomSource.create(originalSeed), RESET_FLAGS));
                if (!placed) {
                    // A part that fails to place fails the whole reset.
                    throw new IllegalStateException("structure part returned false at " + part.origin());
                }
                placedParts++;
            }
            if (decorator != null) {
                try {
                    decorator.afterReset(level, poi);
                } catch (RuntimeException exception) {
                    LOGGER.error("External reset decorator failed after resetting POI {}", poi.poiUuid(), exception);
                }
            }

            // A POI still on the base context begins a mission context; one already in a mission
            // context switches from that old context.
            boolean contextResult = LootNodeSavedData.BASE_CONTEXT_UUID.equals(oldContext)
                    ? lootState.beginMissionContext(
                    poi.poiUuid(),
                    prepared.missionUuid(),
                    prepared.missionType(),
                    prepared.tier(),
                    prepared.startDay(),
                    REPEAT_COOLDOWN_DAYS)
                    : lootState.switchMissionContext(
                    poi.poiUuid(),
                    oldContext,
                    prepared.missionUuid(),
                    prepared.missionType(),
                    prepared.tier(),
                    prepared.startDay(),
                    REPEAT_COOLDOWN_DAYS);
            if (!contextResult) {
                // The rebuilt area is rolled back if the loot context cannot be started.
                LOGGER.error("Mission POI {} was rebuilt, but loot context {} could not be started",
                        poi.poiUuid(), prepared.missionUuid());
                // Blocks are restored, but the returned counts still report what was cleared and
                // placed before the rollback.
                rollback(level, rollbackSnapshots, poi.poiUuid());
                return new ResetResult(false, clearedBlocks, placedParts, false);
            }
            LOGGER.info(
                    "Reset mission POI {} from {} immutable structure part(s): cleared {} non-air blocks; started authored loot context {}",
                    poi.poiUuid(),
                    placedParts,
                    clearedBlocks,
                    prepared.missionUuid());
            // Set before returning, so that the finally block resumes furniture tracking with
            // true.
            success = true;
            return new ResetResult(true, clearedBlocks, placedParts, true);
        } catch (RuntimeException exception) {
            LOGGER.error("Mission POI {} failed while rebuilding from immutable structure templates", poi.poiUuid(),
                    exception);
            if (rollbackArmed) {
                // The loot context is only switched after placement, so only the blocks need restoring.
                rollback(level, rollbackSnapshots, poi.poiUuid());
            }
            // Placed parts are reported as zero here, even if some parts were placed before the
            // exception.
            return new ResetResult(false, clearedBlocks, 0, false);
        } finally {
            if (furnitureResume != null) {
                // Resume furniture tracking, passing whether the reset succeeded.
                furnitureResume.accept(success);
            }
        }
    }

    /**
     * Restores snapshots in reverse capture order and counts failures instead of stopping, so one
     * bad position does not prevent the others from being restored.
     */
    private static void rollback(ServerLevel level, List<BlockSnapshot> snapshots, UUID poiUuid) {
        int failures = 0;
        for (int index = snapshots.size() - 1; index >= 0; --index) {
            BlockSnapshot snapshot = snapshots.get(index);
            try {
                BlockState current = level.getBlockState(snapshot.getPos());
                // If the block state already matches the snapshot, only the block entity data
                // needs restoring; otherwise the whole snapshot is written back.
                if (current.equals(snapshot.getState())) {
                    if (snapshot.getTag() != null) {
                        // Same state: restore only the saved block entity data.
                        if (!snapshot.restoreBlockEntity(level, snapshot.getPos())) {
                            ++failures;
                        } else {
                            // No state was written, so notify clients explicitly.
                            level.sendBlockUpdated(snapshot.getPos(), current, snapshot.getState(), RESET_FLAGS);
                        }
                    }
                } else {
                    // Empty the current holder so its contents do not drop when the snapshot is restored.
                    discardContainerContentsBeforeReplacement(level.getBlockEntity(snapshot.getPos()));
                    if (!snapshot.restoreToLocation(level, snapshot.getPos(), RESET_FLAGS)) {
                        ++failures;
                    }
                }
            } catch (RuntimeException exception) {
                ++failures;
                LOGGER.error("Failed to restore mission-reset rollback snapshot at {} for POI {}",
                        snapshot.getPos(), poiUuid, exception);
            }
        }
        // Logged as a warning even when every snapshot is restored, because a rollback only runs
        // after a failed reset.
        if (failures == 0) {
            LOGGER.warn("Rolled back {} block snapshots after failed mission reset for POI {}",
                    snapshots.size(), poiUuid);
        } else {
            LOGGER.error("Mission-reset rollback for POI {} restored {} snapshots with {} failures",
                    poiUuid, snapshots.size(), failures);
        }
    }

    /**
     * Returns true only for container block entities. A null entity or a non-container entity is
     * left alone and returns false.
     */
    static boolean discardContainerContentsBeforeReplacement(BlockEntity blockEntity) {
        if (!(blockEntity instanceof Container container)) {
            return false;
        }
        if (blockEntity instanceof RandomizableContainerBlockEntity randomizable) {
            // Drop the pending loot table first so it cannot refill the container.
            clearPendingLootThenStoredContents(() -> randomizable.setLootTable(null), container::clearContent);
        } else {
            clearPendingLootThenStoredContents(() -> {
            }, container::clearContent);
        }
        return true;
    }

    /** Clears the pending loot table before the stored contents. */
    static void clearPendingLootThenStoredContents(Runnable clearPendingLootTable, Runnable clearStoredContents) {
        // The first runnable has already run by the time the second one is checked for null.
        Objects.requireNonNull(clearPendingLootTable, "clearPendingLootTable").run();
        Objects.requireNonNull(clearStoredContents, "clearStoredContents").run();
    }

    /**
     * Transforms the definition bounds around the zero origin, then shifts them so the transformed
     * minimum lands on the POI minimum. For example, a POI minX of 100 and a local transformed min
     * x of -3 give an origin x of 103. subtractExact throws ArithmeticException on int overflow.
     */
    static Geometry.BlockPosition targetOrigin(BuildingDefinition definition, BlockBox poiBounds, AssetTransform transform) {
        Geometry.Bounds localTransformedBounds = CoordinateTransform.transformAround(
                definition.bounds(), definition.origin(), ZERO, transform);
        return new Geometry.BlockPosition(
                Math.subtractExact(poiBounds.minX(), localTransformedBounds.min().x()),
                Math.subtractExact(poiBounds.minY(), localTransformedBounds.min().y()),
                Math.subtractExact(poiBounds.minZ(), localTransformedBounds.min().z()));
    }

    /**
     * Each UUID half is rotated by a different amount before the xor, so identical halves do not
     * cancel out as they would in a plain xor. nonZero rules out a zero seed.
     */
    static long resetSeed(UUID poiUuid, UUID missionUuid) {
        Objects.requireNonNull(poiUuid, "poiUuid");
        Objects.requireNonNull(missionUuid, "missionUuid");
        return nonZero(mix64(
                poiUuid.getMostSignificantBits() ^ Long.rotateLeft(poiUuid.getLeastSignificantBits(), 17)
                        ^ Long.rotateLeft(missionUuid.getMostSignificantBits(), 31)
                        ^ Long.rotateLeft(missionUuid.getLeastSignificantBits(), 47)));
    }

    /**
     * Divides the value from B7CoreRegeln.linear by 24000 ticks per day and adds one, so day
     * numbers start at 1. A value of 50000 gives floorDiv 2 and day 3; negative values round down.
     */
    static long worldDay(ServerLevel level) {
        return Math.floorDiv(B7CoreRegeln.linear(level.getDayTime()), 24_000L) + 1L;
    }

    /**
     * getChunkNow returns only chunks that are already loaded and does not load new ones. For
     * example, minX 10 and maxX 40 cover chunks 0 to 2.
     */
    private static boolean allChunksLoaded(ServerLevel level, BlockBox box) {
        for (int chunkX = SectionRange.minChunk(box.minX()); chunkX <= SectionRange.maxChunk(box.maxX()); ++chunkX) {
            for (int chunkZ = SectionRange.minChunk(box.minZ()); chunkZ <= SectionRange.maxChunk(box.maxZ()); ++chunkZ) {
                if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Callers of prepare must treat null as "reset not possible"; the reason appears only in the
     * log.
     */
    private PreparedReset unavailable(PoiRecord poi, String reason) {
        LOGGER.error("Cannot prepare mission reset for POI {} ({}): {}", poi.poiUuid(), poi.buildingId(), reason);
        return null;
    }

    /**
     * An arithmetic shift by 4 floors negative values, so a coordinate maps to the chunk that
     * contains it: x -1 gives chunk -1 and x 31 gives chunk 1.
     */
    private static final class SectionRange {
        static int minChunk(int coordinate) {
            return coordinate >> 4;
        }

        static int maxChunk(int coordinate) {
            return coordinate >> 4;
        }
    }

    private static BlockBox box(Geometry.Bounds bounds) {
        return new BlockBox(bounds.min().x(), bounds.min().y(), bounds.min().z(),
                bounds.max().x(), bounds.max().y(), bounds.max().z());
    }

    /**
     * floorMod maps any turn count, including negative ones, into 0..3: -1 becomes 3 (WEST) and 5
     * becomes 1 (EAST).
     */
    private static Geometry.QuarterRotation rotation(int clockwise) {
        return switch (Math.floorMod(clockwise, 4)) {
            case 0 -> Geometry.QuarterRotation.NORTH;
            case 1 -> Geometry.QuarterRotation.EAST;
            case 2 -> Geometry.QuarterRotation.SOUTH;
            default -> Geometry.QuarterRotation.WEST;
        };
    }

    /**
     * WEST is three clockwise quarter turns, which equals one counterclockwise turn.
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
     * Replaces a zero result with a fixed non-zero constant.
     */
    private static long nonZero(long value) {
        return value == 0L ? 0x6A09_E667_F3BC_C909L : value;
    }

    /**
     * Xor-shift and multiply steps spread every input bit across the output, so close inputs such
     * as consecutive part indices yield unrelated seeds.
     */
    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58_476D_1CE4_E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D0_49BB_1331_11EBL;
        return value ^ (value >>> 31);
    }

    /** Validated plan for one mission reset. */
    public record PreparedReset(
            PoiRecord poi,
            UUID missionUuid,
            String missionType,
            int tier,
            long startDay,
            UUID expectedContextUuid,
            List<PreparedPart> parts,
            long resetSeed
    ) {
        /**
         * Applies the same tier range as prepare and requires a non-blank mission type. parts is
         * copied into an unmodifiable list, which rejects a null list or null elements.
         */
        public PreparedReset {
            Objects.requireNonNull(poi, "poi");
            Objects.requireNonNull(missionUuid, "missionUuid");
            if (missionType == null || missionType.isBlank()) {
                throw new IllegalArgumentException("mission type is required");
            }
            if (tier < 1 || tier > 6) {
                throw new IllegalArgumentException("mission tier must be 1..6");
            }
            Objects.requireNonNull(expectedContextUuid, "expectedContextUuid");
            parts = List.copyOf(parts);
        }
    }

    /** One immutable structure part already transformed to the retained POI pose. */
    public record PreparedPart(
            StructureTemplate template, BlockPos origin, BlockBox worldBounds,
            Rotation rotation, Mirror mirror, long originalPlacementSeed) {
    }

    /**
     * missionLootContextStarted is true only together with success; every failure path sets both
     * to false.
     */
    public record ResetResult(
            boolean success, int clearedBlocks, int placedParts, boolean missionLootContextStarted) {
    }
}

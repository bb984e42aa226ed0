/*
 * Keeps a world's start-city trader enclosure in step with a pinned template by placing its grass,
 * netting and door blocks one chunk at a time, only in chunks that are already resident.
 * registerStartCity validates the build result through descriptor, resolves the template into
 * per-chunk block lists through resolve, and stores them in a per-level LevelMigrations. Chunk
 * loads and registration queue slices, and onServerTick drains the queue and runs process on each
 * slice. Progress, conflicts and final status are persisted in SettlementIndexSavedData, so
 * unloading a level or stopping the server drops only the in-memory records.
 */
package de.quavero.settlements.runtime.worldgen.migration;

import de.calsator.world.port211.SrvPort;
import de.quavero.settlements.common.model.BuildingCategory;
import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.StructurePart;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.worldgen.SettlementStructureBuilder;
import de.quavero.settlements.runtime.worldgen.StructurePlacement;
import de.quavero.settlements.runtime.worldgen.StructureTemplateCache;
import de.quavero.settlements.runtime.worldgen.authority.PinnedWorldgenContexts;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Materializes the pinned start-city haendler1 part_1 trader enclosure (grass top layer,
 * ironnetting walls and doors) chunk slice by chunk slice, only in chunks that are already loaded.
 *
 * <p>One service owns every live record for a level and drains it once per server tick.  Chunk
 * load events only mark the records bound to that slice.
 */
public final class LegacyTraderEnclosureMigrationService {
    private static final Logger LOGGER = LoggerFactory.getLogger(LegacyTraderEnclosureMigrationService.class);
    /**
     * Both block ids are looked up in the registry by resolve; if either is absent, resolve throws
     * and the registration ends as ASSET_MISMATCH.
     */
    private static final ResourceLocation IRON_NETTING_ID =
            ResourceLocation.parse("doomsday_decoration:ironnetting");
    private static final ResourceLocation DOOR_ID = ResourceLocation.parse("doomsday_decoration:door_2");
    /**
     * Orders block infos by x, then y, then z, so each slice's block list and the placement order
     * within it are the same on every run.
     */
    private static final Comparator<StructureTemplate.StructureBlockInfo> POSITION_ORDER =
            Comparator.comparingInt((StructureTemplate.StructureBlockInfo info) -> info.pos().getX())
                    .thenComparingInt(info -> info.pos().getY())
                    .thenComparingInt(info -> info.pos().getZ());

    /**
     * Guarded by this object's monitor. A level has an entry only while it holds at least one
     * registered migration, because remove and removeCompleted drop the entry once it is empty.
     */
    private final Map<ServerLevel, LevelMigrations> levels = new HashMap<>();

    /**
     * Only PENDING leaves work registered. The other four results either record nothing
     * (MATERIALIZATION_BLOCKED) or remove any in-memory record for the key.
     */
    public enum RegistrationResult {
        MATERIALIZATION_BLOCKED,
        PENDING,
        NATIVE_WORLDGEN,
        ALREADY_MIGRATED,
        ASSET_MISMATCH
    }

    /** Idempotent start-city hook. */
    public RegistrationResult registerStartCity(
            ServerLevel level,
            SettlementStructureBuilder.BuildResult result,
            RuntimeAssetCatalog.Snapshot snapshot,
            boolean newWorld) {
        // Steps run in a fixed order: readiness, persisted state lookup, fingerprint check,
        // terminal statuses, template resolution, and only then registration. A repeat call with
        // the same descriptor replaces the earlier in-memory record, so it is idempotent.
        if (!snapshot.materializationReady()) {
            // Assets are not ready yet: nothing is recorded and nothing is changed.
            return RegistrationResult.MATERIALIZATION_BLOCKED;
        }
        // descriptor throws IllegalStateException when the build result does not match the pinned
        // layout, and that exception is not caught in this method.
        LegacyPartMigrationDescriptor descriptor =
                descriptor(result, snapshot, level.dimension().location().toString());
        SettlementIndexSavedData index = SettlementIndexSavedData.get(level.getServer());
        // newWorld is handed to the saved index, which decides the initial status for a key it has
        // not seen before.
        LegacyPartMigrationState state = index.ensureLegacyPartMigration(descriptor, newWorld);
        // A persisted state whose fingerprint differs from the current descriptor, or one already
        // flagged as a mismatch, is rejected before any template work is done.
        if (!state.matches(descriptor)
                || state.status() == LegacyPartMigrationStatus.ASSET_MISMATCH) {
            LOGGER.error("Rejected legacy trader enclosure registration for {}: placement fingerprint mismatch",
                    descriptor.key().settlementUuid());
            return RegistrationResult.ASSET_MISMATCH;
        }
        // Terminal statuses also clear any stale in-memory entry for the key, so a later chunk
        // load cannot queue work for it.
        if (state.status() == LegacyPartMigrationStatus.NATIVE_WORLDGEN) {
            remove(level, descriptor.key());
            return RegistrationResult.NATIVE_WORLDGEN;
        }
        if (state.status() == LegacyPartMigrationStatus.MIGRATED) {
            remove(level, descriptor.key());
            return RegistrationResult.ALREADY_MIGRATED;
        }

        final RegisteredMigration registered;
        try {
            // resolve throws for a missing template or block, changed block counts, unexpected
            // block-entity data, duplicate or moved positions, or a changed chunk set. Any of
            // these is recorded in the index, so the next registration stops at the status check
            // above.
            registered = resolve(level, descriptor);
        } catch (RuntimeException exception) {
            index.markLegacyPartAssetMismatch(descriptor.key());
            remove(level, descriptor.key());
            LOGGER.error("Pinned legacy trader enclosure asset cannot be resolved for {}",
                    descriptor.key().settlementUuid(), exception);
            return RegistrationResult.ASSET_MISMATCH;
        }
        // The state passed in supplies the completed slices, so work resumes after a restart and
        // finished chunks are never queued again.
        register(level, registered, state);
        LOGGER.info(
                "DTC legacy trader enclosure registered: city={}, status={}, completedSlices={}/{}, forcedChunkLoads=0, chunkTickets=0, worldScans=0",
                descriptor.key().settlementUuid(),
                state.status(),
                state.completedChunkSlices().size(),
                state.expectedChunkSlices().size());
        return RegistrationResult.PENDING;
    }

    /** Queues every registered migration that covers the loaded slice. */
    public synchronized void onChunkLoad(ServerLevel level, ChunkPos chunkPos) {
        // Load events for levels with no registration are ignored. enqueue queues only the keys
        // indexed under that slice.
        LevelMigrations migrations = levels.get(level);
        if (migrations != null) {
            migrations.enqueue(chunkPos.toLong());
        }
    }

    /** Processes a snapshot of the slices queued for this server's levels. */
    public void onServerTick(MinecraftServer server) {
        // The queue is copied and cleared under the lock, and the blocks are placed after the lock
        // is released, so chunk-load marking is not blocked during placement. The map can hold
        // levels of several servers, so only levels belonging to the ticking server are drained.
        final List<PendingSlice> batch;
        synchronized (this) {
            batch = new ArrayList<>();
            levels.forEach((level, migrations) -> {
                if (level.getServer() == server) {
                    batch.addAll(migrations.drain());
                }
            });
        }
        for (PendingSlice pending : batch) {
            process(pending);
        }
    }

    /**
     * Drops only in-memory work. Persisted progress stays in the index and is picked up again by
     * the next registerStartCity.
     */
    public synchronized void onLevelUnload(ServerLevel level) {
        levels.remove(level);
    }

    /**
     * Removes every level owned by the stopped server, which keeps the map from holding levels of
     * an earlier server instance.
     */
    public synchronized void onServerStopped(MinecraftServer server) {
        levels.keySet().removeIf(level -> level.getServer() == server);
    }

    private void process(PendingSlice pending) {
        ServerLevel level = pending.level();
        // The slice has already been drained, so returning here drops it. It is queued again only
        // by a later load event or registration.
        if (!PinnedWorldgenContexts.get().require(level).runtimeAssets().materializationReady()) {
            return;
        }
        SettlementIndexSavedData index = SettlementIndexSavedData.get(level.getServer());
        LegacyPartMigrationState state = index.legacyPartMigration(pending.key()).orElse(null);
        // A missing state, a terminal status, or a slice that is already complete counts as
        // finished. removeCompleted then clears the slice and, for a missing or terminal state,
        // the whole key.
        if (state == null || state.status().terminal() || state.completedChunkSlices().contains(pending.chunkSlice())) {
            removeCompleted(level, pending.key(), pending.chunkSlice(), state);
            return;
        }
        final RegisteredMigration registered;
        synchronized (this) {
            LevelMigrations migrations = levels.get(level);
            registered = migrations == null ? null : migrations.migrations.get(pending.key());
        }
        // Processing goes ahead only if the in-memory record was built from the same fingerprint
        // as the persisted state.
        if (registered == null || !state.matches(registered.descriptor())) {
            return;
        }
        int x = LegacyTraderEnclosureContract.unpackChunkX(pending.chunkSlice());
        int z = LegacyTraderEnclosureContract.unpackChunkZ(pending.chunkSlice());
        LevelChunk chunk = level.getChunkSource().getChunkNow(x, z);
        if (chunk == null) {
            // The chunk was unloaded after it was queued; it is retried on its next load event.
            return;
        }
        List<StructureTemplate.StructureBlockInfo> blocks = registered.blocksByChunk().get(pending.chunkSlice());
        // resolve checks that every expected slice has a non-empty list, so a missing list here
        // means the record and the state disagree, and it is treated as an asset mismatch.
        if (blocks == null || blocks.isEmpty()) {
            index.markLegacyPartAssetMismatch(pending.key());
            remove(level, pending.key());
            return;
        }

        // The whole slice is checked before any block is changed. If one position conflicts,
        // nothing in the chunk is touched, and the slice stays indexed so it is tried again on its
        // next load.
        Optional<BlockPos> conflict = firstConflict(chunk, registered, blocks);
        if (conflict.isPresent()) {
            BlockPos position = conflict.orElseThrow();
            index.recordLegacyPartSliceConflict(pending.key(), pending.chunkSlice(),
                    WorldPoint.of(level, position));
            LOGGER.warn(
                    "DTC preserved a conflicting block during trader enclosure migration: city={}, chunk={}, pos={}",
                    pending.key().settlementUuid(), new ChunkPos(x, z), position);
            return;
        }
        // Blocks already in the target state are skipped. As a result, placed counts only real
        // changes and can be 0 when a slice was already correct.
        int placed = 0;
        for (StructureTemplate.StructureBlockInfo info : blocks) {
            BlockState current = chunk.getBlockState(info.pos());
            if (!current.equals(info.state())) {
                SrvPort.setBlockStateSkipAllSideEffects(chunk, info.pos(), info.state());
                level.sendBlockUpdated(info.pos(), current, info.state(), 2);
                placed++;
            }
        }

        // Each position is read back after placement. If any state did not stick, the slice is
        // recorded as a conflict and left incomplete, so it is retried on a later load instead of
        // being marked complete.
        for (StructureTemplate.StructureBlockInfo info : blocks) {
            if (!chunk.getBlockState(info.pos()).equals(info.state())) {
                index.recordLegacyPartSliceConflict(pending.key(), pending.chunkSlice(),
                        WorldPoint.of(level, info.pos()));
                LOGGER.error("DTC trader enclosure slice verification failed: city={}, chunk={}, pos={}",
                        pending.key().settlementUuid(), new ChunkPos(x, z), info.pos());
                return;
            }
        }

        // The index returns the updated state. Its status decides whether removeCompleted drops
        // just this slice or the whole key.
        LegacyPartMigrationState completed =
                index.recordLegacyPartSliceComplete(pending.key(), pending.chunkSlice());
        removeCompleted(level, pending.key(), pending.chunkSlice(), completed);
        LOGGER.info(
                "DTC legacy trader enclosure slice complete: city={}, chunk={}, changedBlocks={}, completed={}/{}",
                pending.key().settlementUuid(), new ChunkPos(x, z), placed,
                completed.completedChunkSlices().size(), completed.expectedChunkSlices().size());
        if (completed.status() == LegacyPartMigrationStatus.MIGRATED) {
            // The logged block total 508 is the sum of the counts resolve requires: 172 grass, 316
            // netting and 20 doors.
            LOGGER.info(
                    "DTC legacy trader enclosure physically materialized: city={}, blocks={}, slices={}, forcedChunkLoads=0, chunkTickets=0, worldScans=0",
                    pending.key().settlementUuid(),
                    508,
                    completed.expectedChunkSlices().size());
            // The reconcile request is made only on the call that moves the status to MIGRATED;
            // later slices for that key end at the terminal-status check.
            DtcSettlements.requestTraderReconcile(level, pending.key().settlementUuid());
        }
    }

    private static Optional<BlockPos> firstConflict(
            LevelChunk chunk,
            RegisteredMigration registered,
            List<StructureTemplate.StructureBlockInfo> blocks) {
        for (StructureTemplate.StructureBlockInfo info : blocks) {
            BlockPos position = info.pos();
            BlockState current = chunk.getBlockState(position);
            // A position already in the target state counts as settled only if it has no block
            // entity. A matching state with a block entity falls through to the next check and is
            // reported as a conflict.
            if (current.equals(info.state()) && chunk.getBlockEntity(position) == null) {
                continue;
            }
            // Block entities and any non-empty fluid block every target type. For example, a
            // waterlogged block or a chest at a netting position stops the whole slice.
            if (chunk.getBlockEntity(position) != null || !current.getFluidState().isEmpty()) {
                return Optional.of(position);
            }
            if (info.state().is(Blocks.GRASS_BLOCK)) {
                // Grass may only replace ordinary, non-liquid ground.
                if (!isReplaceableLegacyGround(current)) {
                    return Optional.of(position);
                }
            } else if ((info.state().is(registered.ironNetting()) || info.state().is(registered.door()))
                    && !current.isAir()) {
                return Optional.of(position);
            }
        }
        return Optional.empty();
    }

    private static boolean isReplaceableLegacyGround(BlockState state) {
        // Only blocks in the dirt tag, sand and sandstone may be overwritten with grass. Any other
        // ground, such as stone, is a conflict.
        return state.is(BlockTags.DIRT) || state.is(Blocks.SAND) || state.is(Blocks.SANDSTONE);
    }

    private RegisteredMigration resolve(ServerLevel level, LegacyPartMigrationDescriptor descriptor) {
        // The template is looked up in the cache under the level's pinned catalog hash. An absent
        // template becomes an IllegalStateException, which registerStartCity turns into
        // ASSET_MISMATCH.
        StructureTemplate template = StructureTemplateCache.get().find(
                PinnedWorldgenContexts.get().require(level).catalogHash(),
                level.getStructureManager(),
                ResourceLocation.parse(descriptor.templateId()))
                .orElseThrow(() -> new IllegalStateException(
                        "missing pinned structure template " + descriptor.templateId()));
        Block ironNetting = BuiltInRegistries.BLOCK.getOptional(IRON_NETTING_ID)
                .orElseThrow(() -> new IllegalStateException("missing required block " + IRON_NETTING_ID));
        Block door = BuiltInRegistries.BLOCK.getOptional(DOOR_ID)
                .orElseThrow(() -> new IllegalStateException("missing required block " + DOOR_ID));
        // Rotation comes from the descriptor, mirroring is always off, and the random source is
        // seeded from the placement seed, so the filtered blocks are reproducible for a given
        // placement. Entities are ignored because only blocks are migrated.
        StructurePlaceSettings settings = new StructurePlaceSettings()
                .setRotation(minecraftRotation(descriptor.rotation()))
                .setMirror(Mirror.NONE)
                .setRandom(RandomSource.create(descriptor.placementSeed()))
                .setIgnoreEntities(true)
                .setFinalizeEntities(false);
        BlockPos origin = descriptor.origin().blockPos();
        // The final argument true makes filterBlocks return positions already transformed into
        // world space around origin. The check against expectedWorldPositions below relies on
        // this.
        List<StructureTemplate.StructureBlockInfo> grass = template.filterBlocks(
                origin, settings, Blocks.GRASS_BLOCK, true);
        List<StructureTemplate.StructureBlockInfo> netting = template.filterBlocks(
                origin, settings, ironNetting, true);
        List<StructureTemplate.StructureBlockInfo> doors = template.filterBlocks(
                origin, settings, door, true);
        // The three counts must match exactly. Any deviation, for example 171 grass blocks,
        // rejects the whole asset rather than placing a partial enclosure.
        if (grass.size() != 172
                || netting.size() != 316
                || doors.size() != 20) {
            throw new IllegalStateException("pinned enclosure block counts changed: grass="
                    + grass.size() + ", ironnetting=" + netting.size() + ", doors=" + doors.size());
        }
        List<StructureTemplate.StructureBlockInfo> all = new ArrayList<>(508);
        all.addAll(grass);
        all.addAll(netting);
        all.addAll(doors);
        all.sort(POSITION_ORDER);
        // Block-entity data would not be carried over by the block-state-only placement in
        // process, so it is rejected here.
        if (all.stream().anyMatch(info -> info.nbt() != null)) {
            throw new IllegalStateException("pinned enclosure unexpectedly contains block entity data");
        }
        // The positions are collected as a set. A repeated position makes add return false, and
        // the asset is rejected rather than placing two targets at one spot.
        Set<Geometry.BlockPosition> transformed = new HashSet<>();
        for (StructureTemplate.StructureBlockInfo info : all) {
            if (!transformed.add(new Geometry.BlockPosition(
                    info.pos().getX(), info.pos().getY(), info.pos().getZ()))) {
                throw new IllegalStateException("pinned enclosure contains duplicate transformed positions");
            }
        }
        Set<Geometry.BlockPosition> expected = new HashSet<>(
                LegacyTraderEnclosureContract.expectedWorldPositions(
                        descriptor.origin(), descriptor.rotation()));
        // The transformed positions must equal the contract's independently computed set for the
        // same origin and rotation. An extra block or a missing block both fail.
        if (!transformed.equals(expected)) {
            throw new IllegalStateException("pinned enclosure transformed positions changed");
        }
        // Blocks are grouped by SrvPort.packChunk. The key-set check below requires this packing
        // to match the descriptor's expected slices, which process unpacks with the contract's
        // helpers.
        Map<Long, List<StructureTemplate.StructureBlockInfo>> unsorted = new LinkedHashMap<>();
        for (StructureTemplate.StructureBlockInfo info : all) {
            unsorted.computeIfAbsent(SrvPort.packChunk(info.pos()), ignored -> new ArrayList<>()).add(info);
        }
        Map<Long, List<StructureTemplate.StructureBlockInfo>> byChunk = new LinkedHashMap<>();
        unsorted.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    // Each slice's list is sorted by position and copied into an immutable list,
                    // so the shared record cannot be changed later.
                    entry.getValue().sort(POSITION_ORDER);
                    byChunk.put(entry.getKey(), List.copyOf(entry.getValue()));
                });
        if (!byChunk.keySet().equals(new LinkedHashSet<>(descriptor.expectedChunkSlices()))) {
            throw new IllegalStateException("pinned enclosure chunk slices changed");
        }
        return new RegisteredMigration(descriptor, Map.copyOf(byChunk), ironNetting, door);
    }

    /** Reads the one authoritative part and rejects even one placement-fingerprint deviation. */
    public static LegacyPartMigrationDescriptor descriptor(
            SettlementStructureBuilder.BuildResult result,
            RuntimeAssetCatalog.Snapshot snapshot,
            String dimension) {
        // Only POIs with a trader anchor count. There must be exactly one, it must be haendler1,
        // and its UUID must equal the settlement's recorded trader POI.
        List<PoiRecord> pois = result.pois().stream()
                .filter(poi -> poi.traderAnchor() != null)
                .toList();
        if (pois.size() != 1
                || !"b7_settlements:haendler1".equals(pois.getFirst().buildingId())
                || !pois.getFirst().poiUuid().equals(result.settlement().traderPoiUuid())) {
            throw new IllegalStateException("start city does not contain the single pinned haendler1 trader POI");
        }
        // The definition must exist, be in the TRADER category and not allow mirroring. Any change
        // turns the start city into an error rather than a migration.
        BuildingDefinition definition = snapshot.buildingDefinitions().get("b7_settlements:haendler1");
        if (definition == null
                || definition.category() != BuildingCategory.TRADER
                || definition.allowMirror()) {
            throw new IllegalStateException("pinned haendler1 definition is missing or changed");
        }
        List<StructurePart> parts = definition.structureParts().stream()
                .filter(part -> part.index() == 1)
                .toList();
        if (parts.size() != 1) {
            throw new IllegalStateException("pinned haendler1 part_1 definition is missing");
        }
        StructurePart part = parts.getFirst();
        Geometry.Dimensions dimensions = part.bounds().dimensions();
        // The part's digest and its 44 by 3 by 44 bounds are compared as fixed values. A change to
        // any of them rejects the part.
        if (!"d246317f76ded311b8b1c3d271ae5f7f025db83e78ba4727aa704aa95815ef07".equals(part.sha256())
                || dimensions.width() != 44
                || dimensions.height() != 3
                || dimensions.depth() != 44) {
            throw new IllegalStateException("pinned haendler1 part_1 identity changed");
        }
        // Exactly one building placement may match the logical asset id and part template id. Zero
        // or duplicate placements throw.
        List<StructurePlacement> placements = result.placements().stream()
                .filter(placement -> placement.kind() == StructurePlacement.Kind.BUILDING)
                .filter(placement -> "b7_settlements:haendler1".equals(placement.logicalAssetId()))
                .filter(placement -> "b7_settlements:building/haendler1/part_1".equals(placement.templateId().toString()))
                .toList();
        if (placements.size() != 1) {
            throw new IllegalStateException("start city must contain exactly one pinned haendler1 part_1 placement");
        }
        StructurePlacement placement = placements.getFirst();
        if (placement.mirror() != Mirror.NONE) {
            throw new IllegalStateException("pinned haendler1 part_1 placement must not be mirrored");
        }
        // The contract builds the descriptor from the settlement UUID, the placement origin in
        // this dimension, the rotation and the seed.
        LegacyPartMigrationDescriptor descriptor = LegacyTraderEnclosureContract.descriptor(
                result.settlement().settlementUuid(),
                new WorldPoint(dimension, placement.origin().getX(), placement.origin().getY(),
                        placement.origin().getZ()),
                quarterRotation(placement.rotation()),
                placement.placementSeed());
        // The contract's computed world bounds must equal the placement's recorded bounds, which
        // ties the descriptor to the placement as actually built.
        if (!descriptor.worldBounds().equals(placement.worldBounds())) {
            throw new IllegalStateException("pinned haendler1 part_1 placement bounds changed");
        }
        return descriptor;
    }

    private synchronized void register(
            ServerLevel level,
            RegisteredMigration migration,
            LegacyPartMigrationState state) {
        // Indexes only slices that are not yet complete, and LevelMigrations.register first clears
        // any earlier record for the same key.
        LevelMigrations migrations = levels.computeIfAbsent(level, LevelMigrations::new);
        migrations.register(migration, state);
        for (long chunkSlice : state.expectedChunkSlices()) {
            if (state.completedChunkSlices().contains(chunkSlice)) {
                continue;
            }
            int x = LegacyTraderEnclosureContract.unpackChunkX(chunkSlice);
            int z = LegacyTraderEnclosureContract.unpackChunkZ(chunkSlice);
            // getChunkNow only reads resident chunks and never loads one, so chunks that are not
            // loaded are left to their own load events.
            if (level.getChunkSource().getChunkNow(x, z) != null) {
                // Already loaded chunks get no new load event. Enqueue resident work immediately;
                // register-then-event is deduplicated.
                migrations.enqueue(chunkSlice);
            }
        }
    }

    /**
     * Clears the key from every index of the level, and drops the level itself once no migration
     * is left.
     */
    private synchronized void remove(ServerLevel level, LegacyPartMigrationKey key) {
        LevelMigrations migrations = levels.get(level);
        if (migrations == null) {
            return;
        }
        migrations.remove(key);
        if (migrations.migrations.isEmpty()) {
            levels.remove(level);
        }
    }

    /**
     * Always removes the slice from the chunk index and the queue. The whole key is removed only
     * for a missing or terminal state, so other slices of a running migration stay queued.
     */
    private synchronized void removeCompleted(
            ServerLevel level,
            LegacyPartMigrationKey key,
            long chunkSlice,
            LegacyPartMigrationState state) {
        LevelMigrations migrations = levels.get(level);
        if (migrations == null) {
            return;
        }
        migrations.removeSlice(key, chunkSlice);
        if (state == null || state.status().terminal()) {
            migrations.remove(key);
        }
        if (migrations.migrations.isEmpty()) {
            levels.remove(level);
        }
    }

    /**
     * Maps each quarter rotation to the Minecraft rotation of the same quarter turn; for example,
     * EAST becomes CLOCKWISE_90. quarterRotation below is its exact inverse, so a round trip
     * returns the input.
     */
    private static Rotation minecraftRotation(Geometry.QuarterRotation rotation) {
        return switch (rotation) {
            case NORTH -> Rotation.NONE;
            case EAST -> Rotation.CLOCKWISE_90;
            case SOUTH -> Rotation.CLOCKWISE_180;
            case WEST -> Rotation.COUNTERCLOCKWISE_90;
        };
    }

    private static Geometry.QuarterRotation quarterRotation(Rotation rotation) {
        return switch (rotation) {
            case NONE -> Geometry.QuarterRotation.NORTH;
            case CLOCKWISE_90 -> Geometry.QuarterRotation.EAST;
            case CLOCKWISE_180 -> Geometry.QuarterRotation.SOUTH;
            case COUNTERCLOCKWISE_90 -> Geometry.QuarterRotation.WEST;
        };
    }

    /**
     * Immutable resolved form of one migration: the descriptor it was built from, the sorted
     * blocks per packed chunk, and the two resolved blocks used by firstConflict.
     */
    private record RegisteredMigration(
            LegacyPartMigrationDescriptor descriptor,
            Map<Long, List<StructureTemplate.StructureBlockInfo>> blocksByChunk,
            Block ironNetting,
            Block door) {}

    /**
     * As a record it compares by level, key and slice, so the same slice queued twice is stored
     * only once in the pending set.
     */
    private record PendingSlice(ServerLevel level, LegacyPartMigrationKey key, long chunkSlice) {}

    /**
     * Mutable per-level bookkeeping. It is reached only through the outer service's synchronized
     * methods, or inside a synchronized block.
     */
    private static final class LevelMigrations {
        private final ServerLevel level;
        /**
         * Holds one record per migration key. It is replaced on re-registration and emptied by
         * remove.
         */
        private final Map<LegacyPartMigrationKey, RegisteredMigration> migrations = new HashMap<>();
        /**
         * Reverse index from a packed chunk to the keys that still need that chunk. Completed
         * slices are never added, and removeSlice takes them out.
         */
        private final Map<Long, Set<LegacyPartMigrationKey>> migrationsByChunk = new HashMap<>();
        /**
         * A LinkedHashSet keeps slices in first-queued order and ignores duplicates from
         * overlapping registration and load events.
         */
        private final LinkedHashSet<PendingSlice> pending = new LinkedHashSet<>();

        private LevelMigrations(ServerLevel level) {
            this.level = level;
        }

        private void register(RegisteredMigration registered, LegacyPartMigrationState state) {
            // Clearing the key first removes stale slices and queued work from an earlier
            // registration, so re-registering does not leave old entries behind.
            remove(registered.descriptor().key());
            migrations.put(registered.descriptor().key(), registered);
            for (long chunkSlice : state.expectedChunkSlices()) {
                if (!state.completedChunkSlices().contains(chunkSlice)) {
                    migrationsByChunk.computeIfAbsent(chunkSlice, ignored -> new LinkedHashSet<>())
                            .add(registered.descriptor().key());
                }
            }
        }

        private void enqueue(long chunkSlice) {
            // Slices that are not indexed, or are already complete, map to an empty set and queue
            // nothing.
            for (LegacyPartMigrationKey key : migrationsByChunk.getOrDefault(chunkSlice, Set.of())) {
                pending.add(new PendingSlice(level, key, chunkSlice));
            }
        }

        private List<PendingSlice> drain() {
            // The copy is taken before clearing, so slices queued during processing wait for the
            // next tick instead of being lost.
            List<PendingSlice> snapshot = List.copyOf(pending);
            pending.clear();
            return snapshot;
        }

        private void removeSlice(LegacyPartMigrationKey key, long chunkSlice) {
            Set<LegacyPartMigrationKey> keys = migrationsByChunk.get(chunkSlice);
            if (keys != null) {
                keys.remove(key);
                if (keys.isEmpty()) {
                    migrationsByChunk.remove(chunkSlice);
                }
            }
            // The slice is also dropped from the queue, in case it was queued again while it was
            // being processed.
            pending.remove(new PendingSlice(level, key, chunkSlice));
        }

        private void remove(LegacyPartMigrationKey key) {
            migrations.remove(key);
            // Removes the key from every chunk set, then drops sets left empty so the index holds
            // no empty entries.
            migrationsByChunk.values().forEach(keys -> keys.remove(key));
            migrationsByChunk.entrySet().removeIf(entry -> entry.getValue().isEmpty());
            // Queued slices for the key are discarded, so removed migrations are never processed.
            pending.removeIf(slice -> slice.key().equals(key));
        }
    }
}

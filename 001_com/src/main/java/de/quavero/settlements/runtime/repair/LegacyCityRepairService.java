/*
 * Inspects or repairs a saved point of interest in a loaded server level, reporting results as
 * `Inspection` records. Each public inspect/apply pair delegates to one private worker with a
 * flag, so dry runs and applies share the same checks and counting. The basement worker collects
 * the POI's authored clearance boxes and refuses to work unless every touched chunk is already
 * loaded. It then scans each cell once, records natural terrain as candidates, and, when applying,
 * replaces those cells with air. The cabin-wall worker returns an unavailable result for every
 * call. `prepareCabin` checks a cabin record against the pinned asset snapshot and builds one
 * template placement per structure part.
 */
package de.quavero.settlements.runtime.repair;

import de.quavero.settlements.common.model.AssetTransform;
import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.StructurePart;
import de.quavero.settlements.common.transform.CoordinateTransform;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.asset.RuntimeBuildingAsset;
import de.quavero.settlements.runtime.asset.TemplatePart;
import de.quavero.settlements.runtime.worldgen.StructureTemplateCache;
import de.quavero.settlements.runtime.worldgen.authority.PinnedWorldgenContext;
import de.quavero.settlements.runtime.worldgen.authority.PinnedWorldgenContexts;
import de.quavero.settlements.runtime.worldgen.migration.LoadedCityInteriorRepairService;
import de.quavero.settlements.runtime.worldgen.terrain.TerrainClearanceMetadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Manual city-interior repairs with dry-run inspection and apply modes.
 */
public final class LegacyCityRepairService {
    /**
     * Origin used by `targetOrigin` to express a definition's transformed bounds relative to zero
     * before offsetting them into the world.
     */
    private static final Geometry.BlockPosition ZERO = new Geometry.BlockPosition(0, 0, 0);
    /**
     * Update flags passed to `setBlock` for every terrain-to-air replacement.
     */
    private static final int UPDATE_FLAGS = 18;
    private static final String CABIN_ID = "b7_settlements:cabin_06";

    public Inspection inspectBasement(ServerLevel level, PoiRecord record) {
        return basement(level, record, false);
    }

    public Inspection applyBasement(ServerLevel level, PoiRecord record) {
        return basement(level, record, true);
    }

    public Inspection inspectCabinWalls(ServerLevel level, PoiRecord record) {
        return cabinWalls(level, record, false);
    }

    public Inspection applyCabinWalls(ServerLevel level, PoiRecord record) {
        return cabinWalls(level, record, true);
    }

    /** Finds natural terrain inside the POI's clearance boxes and, when applying, replaces it with air. */
    private static Inspection basement(ServerLevel level, PoiRecord record, boolean apply) {
        // The preflight result is computed first but checked only after the boxes are read. A
        // malformed-metadata failure is therefore reported ahead of a preflight problem.
        String problem = preflight(level, record);
        final List<BlockBox> boxes;
        // Any runtime exception from reading room or marker metadata becomes an unavailable result
        // carrying the exception message, rather than propagating.
        try { boxes = clearanceBoxes(record); }
        catch (RuntimeException e) { return unavailable("BASEMENT", apply, record, "malformed authored clearance metadata: " + e.getMessage()); }
        if (problem != null) { return unavailable("BASEMENT", apply, record, problem); }
        if (boxes.isEmpty()) { return unavailable("BASEMENT", apply, record, "POI has no authored interior or terrain-clearance boxes"); }
        // Uses `getChunkNow`, so nothing is loaded. One missing chunk in any box aborts the whole
        // repair before any cell is read.
        if (!allChunksLoaded(level, boxes)) { return unavailable("BASEMENT", apply, record, "one or more exact clearance chunks are not already loaded"); }

        // Keyed by packed position and kept in insertion order, so the reported candidates follow
        // scan order.
        Map<Long, BlockFinding> findings = new LinkedHashMap<>();
        int expected = 0;
        int preservedConflicts = 0;
        // Overlapping boxes share cells, and this set makes each cell count once. For example, two
        // 2×2×2 boxes that share one x-column of 4 cells give expected = 12, not 16.
        Set<Long> seen = new HashSet<>();
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        for (BlockBox box : boxes) {
            // Bounds are inclusive on every axis, iterated as y, then z, then x. A box from 0 to 1
            // on each axis visits 8 cells.
            for (int y = box.minY(); y <= box.maxY(); y++) for (int z = box.minZ(); z <= box.maxZ(); z++) for (int x = box.minX(); x <= box.maxX(); x++) {
                position.set(x, y, z);
                if (!seen.add(position.asLong())) { continue; }
                ++expected;
                BlockState current = level.getBlockState(position);
                // Air counts toward `expected` but is neither a candidate nor a conflict.
                if (current.isAir()) { continue; }
                // Non-air blocks that are not natural terrain are counted as preserved conflicts
                // and never modified.
                if (LoadedCityInteriorRepairService.isNaturalTerrain(current)) {
                    findings.putIfAbsent(position.asLong(), finding(position, current, "NATURAL_TERRAIN"));
                } else { ++preservedConflicts; }
            }
        }
        int mutated = 0;
        if (apply) {
            // Each block is re-read before writing, so a cell that changed to non-terrain since
            // the scan is skipped. `mutated` counts only writes that `setBlock` reports as done,
            // so it can be lower than the number of candidates.
            for (BlockFinding finding : findings.values()) {
                BlockPos target = new BlockPos(finding.x(), finding.y(), finding.z());
                BlockState current = level.getBlockState(target);
                if (LoadedCityInteriorRepairService.isNaturalTerrain(current)
                        && level.setBlock(target, Blocks.AIR.defaultBlockState(), UPDATE_FLAGS)) { ++mutated; }
            }
        }
        // Candidate count is the findings size in both modes. In a dry run, mutations stay 0.
        return available("BASEMENT", apply, record, expected, findings.size(), preservedConflicts, mutated, findings.values());
    }

    private static Inspection cabinWalls(ServerLevel level, PoiRecord record, boolean apply) {
        // Returns unavailable regardless of level or record, and accepts a null record through
        // `unavailable`.
        return unavailable("CABIN_WALLS", apply, record, "legacy editor-owned cabin repair is unavailable in the clean-room runtime");
    }

    /**
     * Every failed consistency check throws `IllegalStateException` instead of returning a result.
     * Callers get either a full placement list or nothing.
     */
    private static PreparedCabin prepareCabin(ServerLevel level, PoiRecord record) {
        PinnedWorldgenContext context = PinnedWorldgenContexts.get().require(level);
        RuntimeAssetCatalog.Snapshot snapshot = context.runtimeAssets();
        // Definitions and template parts are only read from a snapshot that reports itself
        // materialization-ready.
        if (!snapshot.materializationReady()) { throw new IllegalStateException("runtime assets are not materialization-ready"); }
        BuildingDefinition definition = snapshot.buildingDefinitions().get(record.buildingId());
        RuntimeBuildingAsset asset = snapshot.plannerBuildings().stream()
                .filter(candidate -> candidate.id().equals(record.buildingId())).findFirst().orElse(null);
        if (definition == null || asset == null) { throw new IllegalStateException("current immutable cabin definition is missing"); }
        // Definition parts and template parts are paired by index. Both lists must have the same
        // length and order, and must not be empty.
        if (definition.structureParts().isEmpty() || definition.structureParts().size() != asset.structureParts().size()) {
            throw new IllegalStateException("cabin definition/template part count differs or is empty");
        }
        AssetTransform transform = new AssetTransform(rotation(record.quarterTurnsClockwise()), record.mirror());
        // Rebuilds where the current definition would sit under the saved rotation and mirror. The
        // saved bounds must match exactly, so a changed definition is refused rather than stamped
        // at a shifted position.
        Geometry.BlockPosition target = targetOrigin(definition, record.worldBounds(), transform);
        Geometry.Bounds expectedBounds = CoordinateTransform.transformAround(definition.bounds(), definition.origin(), target, transform);
        if (!record.worldBounds().equals(box(expectedBounds))) {
            throw new IllegalStateException("saved cabin bounds do not match the current pinned definition");
        }
        List<PreparedPart> parts = new ArrayList<>();
        for (int i = 0; i < definition.structureParts().size(); i++) {
            StructurePart part = definition.structureParts().get(i);
            TemplatePart templatePart = asset.structureParts().get(i);
            // Moves each part's minimum corner from definition space into the world using the same
            // origin and transform as the whole building.
            Geometry.BlockPosition origin = CoordinateTransform.transformAround(part.bounds().min(), definition.origin(), target, transform);
            // Templates are looked up under the pinned context's catalog hash. A missing template
            // aborts the whole preparation.
            StructureTemplate template = StructureTemplateCache.get()
                    .find(context.catalogHash(), level.getStructureManager(), ResourceLocation.parse(templatePart.templateId()))
                    .orElseThrow(() -> new IllegalStateException("missing pinned template " + templatePart.templateId()));
            // A mirrored record maps to `FRONT_BACK`, and an unmirrored one to `NONE`.
            parts.add(new PreparedPart(template, new BlockPos(origin.x(), origin.y(), origin.z()),
                    minecraftRotation(transform.rotation()), transform.mirror() ? Mirror.FRONT_BACK : Mirror.NONE));
        }
        return new PreparedCabin(List.copyOf(parts));
    }

    /**
     * Transforms the bounds around zero to find the local minimum corner, then subtracts it from
     * the saved minimum. For example, saved minX 100 with local min x -3 gives origin x 103.
     * `subtractExact` throws `ArithmeticException` on int overflow.
     */
    static Geometry.BlockPosition targetOrigin(BuildingDefinition definition, BlockBox saved, AssetTransform transform) {
        Geometry.Bounds local = CoordinateTransform.transformAround(definition.bounds(), definition.origin(), ZERO, transform);
        return new Geometry.BlockPosition(
                Math.subtractExact(saved.minX(), local.min().x()),
                Math.subtractExact(saved.minY(), local.min().y()),
                Math.subtractExact(saved.minZ(), local.min().z()));
    }

    /**
     * Interior room bounds come first, then every marker's terrain-clearance boxes. Boxes with
     * identical coordinates collapse to one entry, which keeps the position where the first copy
     * was inserted.
     */
    private static List<BlockBox> clearanceBoxes(PoiRecord record) {
        Map<String, BlockBox> result = new LinkedHashMap<>();
        record.rooms().stream().filter(room -> room.interior()).map(room -> room.bounds()).forEach(box -> result.put(key(box), box));
        record.missionMarkers().stream().flatMap(marker -> TerrainClearanceMetadata.boxes(marker).stream()).forEach(box -> result.put(key(box), box));
        return List.copyOf(result.values());
    }

    /**
     * Joins all six coordinates, so only boxes identical on every bound share a key.
     */
    private static String key(BlockBox box) {
        return box.minX() + ":" + box.minY() + ":" + box.minZ() + ":" + box.maxX() + ":" + box.maxY() + ":" + box.maxZ();
    }

    /**
     * Returns null when the inputs pass, otherwise a human-readable reason. The dimension is
     * compared as the string form of the level's dimension location.
     */
    private static String preflight(ServerLevel level, PoiRecord record) {
        if (level == null || record == null) { return "level and POI are required"; }
        if (!Objects.equals(record.dimension(), level.dimension().location().toString())) { return "POI is in another dimension"; }
        if (record.worldBounds() == null) { return "POI has no saved world bounds"; }
        return null;
    }

    private static boolean allChunksLoaded(ServerLevel level, List<BlockBox> boxes) {
        // Shifting right by 4 turns block coordinates into chunk coordinates with floor rounding.
        // Block -1 lands in chunk -1, and block 15 lands in chunk 0.
        for (BlockBox box : boxes) for (int x = box.minX() >> 4; x <= box.maxX() >> 4; x++) for (int z = box.minZ() >> 4; z <= box.maxZ() >> 4; z++) {
            if (level.getChunkSource().getChunkNow(x, z) == null) { return false; }
        }
        return true;
    }

    /**
     * The third argument is a category label such as `NATURAL_TERRAIN`, not a block id.
     */
    private static BlockFinding finding(BlockPos position, BlockState state, String expected) {
        return new BlockFinding(position.getX(), position.getY(), position.getZ(), blockId(state), expected);
    }

    private static String blockId(BlockState state) { return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString(); }

    private static Inspection available(String repair, boolean apply, PoiRecord record, int expected, int candidates,
                                        int conflicts, int mutations, Collection<BlockFinding> findings) {
        // A ready result always reports zero chunk loads and zero tickets, an empty reason, and
        // the backup/confirmation flag set.
        return new Inspection(repair, apply ? "APPLY" : "DRY_RUN", record.poiUuid().toString(), record.buildingId(),
                record.dimension(), true, "", expected, candidates, conflicts, mutations, 0, 0, true, List.copyOf(findings));
    }

    private static Inspection unavailable(String repair, boolean apply, PoiRecord record, String reason) {
        // A null record yields empty identity strings, so an unavailable result can still be built
        // from a missing POI.
        return new Inspection(repair, apply ? "APPLY" : "DRY_RUN", record == null ? "" : record.poiUuid().toString(),
                record == null ? "" : record.buildingId(), record == null ? "" : record.dimension(), false, reason,
                0, 0, 0, 0, 0, 0, true, List.of());
    }

    private static BlockBox box(Geometry.Bounds bounds) {
        return new BlockBox(bounds.min().x(), bounds.min().y(), bounds.min().z(), bounds.max().x(), bounds.max().y(), bounds.max().z());
    }

    private static Geometry.QuarterRotation rotation(int quarterTurns) {
        // `floorMod` normalises any turn count. For example, -1 becomes 3 (`WEST`) and 5 becomes 1
        // (`EAST`).
        return switch (Math.floorMod(quarterTurns, 4)) {
            case 0 -> Geometry.QuarterRotation.NORTH; case 1 -> Geometry.QuarterRotation.EAST;
            case 2 -> Geometry.QuarterRotation.SOUTH; default -> Geometry.QuarterRotation.WEST;
        };
    }

    private static Rotation minecraftRotation(Geometry.QuarterRotation rotation) {
        return switch (rotation) {
            case NORTH -> Rotation.NONE; case EAST -> Rotation.CLOCKWISE_90;
            case SOUTH -> Rotation.CLOCKWISE_180; case WEST -> Rotation.COUNTERCLOCKWISE_90;
        };
    }

    /**
     * The compact constructor copies `candidates` into an unmodifiable list, so a null list throws
     * and later caller changes do not leak in.
     */
    public record Inspection(String repair, String mode, String poiUuid, String buildingId, String dimension,
                             boolean ready, String reason, int expectedCells, int candidateCells,
                             int preservedConflictCells, int blockMutationsPerformed, int chunkLoadsPerformed,
                             int chunkTicketsCreated, boolean backupAndAdminConfirmationRequired,
                             List<BlockFinding> candidates) { public Inspection { candidates = List.copyOf(candidates); } }

    public record BlockFinding(int x, int y, int z, String currentBlock, String expectedBlock) {}
    private record ExpectedBlock(BlockPos position, BlockState state) {}
    /**
     * One template stamp: template, world corner, rotation and mirror.
     */
    private record PreparedPart(StructureTemplate template, BlockPos origin, Rotation rotation, Mirror mirror) {}
    private record PreparedCabin(List<PreparedPart> parts) {}
}

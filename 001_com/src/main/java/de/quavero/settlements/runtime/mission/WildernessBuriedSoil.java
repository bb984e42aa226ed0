/*
 * Finds a disk of natural soil around a surface block, picks buried target origins inside it, and
 * records claims on every soil block of that disk as per-chunk attachment data tied to one mission
 * run. survey reads each column through readColumn against live chunks and returns a
 * BuriedSearchSite, or null when the ground does not qualify. claim checks player, mission and run
 * state with current, rereads the ground with stillMatches, merges origins for every touched
 * chunk, and only then writes. release later strips the run's origins from the same chunk
 * footprint with withoutRun. Every entry point requires the server thread and uses getChunkNow, so
 * unloaded chunks make it fail instead of being loaded.
 */
package de.quavero.settlements.runtime.mission;

import de.quavero.dtc.biomes.api.DtcNaturalGroundMaterials;
import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.registry.RuntimeAttachments;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Surveys wilderness soil, claims buried origins in chunk data, and releases them again. */
public final class WildernessBuriedSoil {

    /**
     * Horizontal radius of the disk; columns with dx*dx+dz*dz <= 25 are read, and chunk loops
     * cover center +/- 5 on both axes.
     */
    private static final int RADIUS = 5;
    /**
     * Each column yields its top block and the two beneath it; origins sit at the lowest of these,
     * below(2).
     */
    private static final int SOIL_DEPTH = 3;
    /**
     * Counts soil blocks, not columns: 13 full columns give 39 and fail, 14 give 42 and pass.
     */
    private static final int MINIMUM_SOIL = 40;
    /**
     * Cap checked by merge after combining old and new origins; exceeding it makes claim fail.
     */
    private static final int MAX_ORIGINS_PER_CHUNK = 4096;
    /**
     * Attachment id that unplaced reads to decide whether a hard block carries a mark.
     */
    private static final ResourceLocation RUNTIME_STONE = ResourceLocation.fromNamespaceAndPath("b7_core", "runtime_stone");

    private WildernessBuriedSoil() {}

    /**
     * Null when the footprint check fails or the survey finds no usable target.
     */
    public static BuriedSearchSite survey(ServerLevel level, BlockPos center) {
        return validFootprint(level, center) ? survey(center, pos -> readColumn(level, pos)) : null;
    }

    private static boolean validFootprint(ServerLevel level, BlockPos center) {
        // The center is checked two blocks up and down because readColumn reads from below(2) to
        // above(2); the corner offsets keep the whole disk inside the world border.
        return level.getServer().isSameThread()
            && !level.isOutsideBuildHeight(center.below(2))
            && !level.isOutsideBuildHeight(center.above(2))
            && level.getWorldBorder().isWithinBounds(center.offset(-RADIUS, 0, -RADIUS))
            && level.getWorldBorder().isWithinBounds(center.offset(RADIUS, 0, RADIUS))
            && footprintLoaded(level, center);
    }

    /** Collects three-deep natural soil columns in the radius; needs at least 40 soil blocks and soil at the center. */
    static BuriedSearchSite survey(BlockPos center, Function<BlockPos, List<String>> columns) {
        Map<BlockPos, String> soil = new LinkedHashMap<>();
        List<BlockPos> origins = new ArrayList<>();
        for (int dx = -RADIUS; dx <= RADIUS; dx++) {
            for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                // Squared distance from the center; (3,4) gives 25 and is kept, (4,4) gives 32 and
                // is skipped, leaving 81 columns in the disk.
                int radius = dx * dx + dz * dz;
                if (radius > RADIUS * RADIUS) continue;
                BlockPos column = center.offset(dx, 0, dz);
                List<String> blocks = columns.apply(column);
                // readColumn signals any rejection with an empty list, which fails the size test
                // here.
                if (blocks.size() == SOIL_DEPTH && blocks.stream().allMatch(BuriedSearchSite::naturalSoilBlock)) {
                    for (int y = 0; y < SOIL_DEPTH; y++) {
                        // Entry y is the block y below the column top, so each accepted column
                        // adds three map keys.
                        soil.put(column.below(y), blocks.get(y));
                    }
                    // Candidate origins come only from columns 1 to 3 blocks from the center
                    // (squared distance 1 to 9), never the center itself.
                    if (radius >= 1 && radius <= 9) origins.add(column.below(2));
                }
            }
        }
        // The center column must itself be soil, which stillMatches and claim also rely on.
        if (soil.size() < MINIMUM_SOIL || !soil.containsKey(center)) return null;
        // Sorting by packed position gives a stable target order regardless of scan order.
        List<BlockPos> targets = origins.stream().filter(target -> enoughSoil(center, target, soil))
            .sorted(Comparator.comparingLong(BlockPos::asLong)).toList();
        return targets.isEmpty() ? null : new BuriedSearchSite(center, targets, soil, true);
    }

    private static List<String> readColumn(ServerLevel level, BlockPos column) {
        LevelChunk chunk = level.getChunkSource().getChunkNow(column.getX() >> 4, column.getZ() >> 4);
        // getHeight yields the top motion-blocking block (leaves ignored), so the column must
        // start at the surface with two open blocks above it; the masks give in-chunk coordinates.
        if (chunk == null || chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.getX() & 15, column.getZ() & 15) != column.getY()
            || !open(chunk, column.above()) || !open(chunk, column.above(2))) return List.of();
        List<String> blocks = new ArrayList<>(SOIL_DEPTH);
        boolean hardLayer = false;
        for (int y = 0; y < SOIL_DEPTH; y++) {
            BlockPos position = column.below(y);
            BlockState state = chunk.getBlockState(position);
            String key = BuriedSoilOrigins.block(state);
            // Every layer must be a natural soil key and hold no fluid.
            if (!BuriedSearchSite.naturalSoilBlock(key) || !state.getFluidState().isEmpty()) return List.of();
            if (hardLayer(key)) {
                BlockState source = DtcNaturalGroundMaterials.retainExistingSurfaceOrNull(level.getBiome(position), state);
                // A hard block that the biome surface check does not keep is accepted only below
                // the top layer and only if it is base overworld stone; any hard block must also
                // pass unplaced.
                if (source != state && (y <= 0 || !state.is(BlockTags.BASE_STONE_OVERWORLD)) || !unplaced(chunk, position)) return List.of();
                hardLayer = true;
            }
            blocks.add(key);
        }
        // Columns with a hard layer must match untouched generated terrain: the generator type
        // must match, the chunk must carry no structure starts or references, and the generated
        // ocean-floor height must be exactly one above the column top.
        if (hardLayer) {
            var cache = level.getChunkSource();
            if (!(cache.getGenerator() instanceof DtcV4ChunkGenerator generator)
                || !chunk.getAllStarts().isEmpty()
                || !chunk.getAllReferences().isEmpty()
                || generator.getBaseHeight(column.getX(), column.getZ(), Heightmap.Types.OCEAN_FLOOR_WG, level, cache.randomState())
                    != column.getY() + 1) {
                return List.of();
            }
        }
        return blocks;
    }

    private static boolean open(LevelChunk chunk, BlockPos position) {
        BlockState state = chunk.getBlockState(position);
        // Open means dry and without collision, so air or non-colliding plants both pass.
        return state.getFluidState().isEmpty() && state.getCollisionShape(chunk, position).isEmpty();
    }

    private static boolean hardLayer(String key) {
        // Keys are the strings produced by BuriedSoilOrigins.block, compared exactly.
        return switch (key) {
            case "minecraft:stone", "minecraft:sandstone", "minecraft:red_sandstone", "minecraft:tuff",
                "minecraft:deepslate", "minecraft:basalt", "minecraft:blackstone", "minecraft:terracotta",
                "minecraft:gray_terracotta", "minecraft:brown_terracotta", "minecraft:orange_terracotta",
                "minecraft:packed_ice" -> true;
            default -> false;
        };
    }

    @SuppressWarnings("unchecked")
    private static boolean unplaced(LevelChunk chunk, BlockPos position) {
        AttachmentType<Object> runtimeStone = (AttachmentType<Object>) NeoForgeRegistries.ATTACHMENT_TYPES.get(RUNTIME_STONE);
        // An unregistered attachment type rejects every hard column.
        if (runtimeStone == null) return false;
        Object data = chunk.getExistingDataOrNull(runtimeStone);
        if (data == null) return true;
        if (!(data instanceof Map<?, ?> map)) return false;
        Object mark = map.get(Long.toString(position.asLong()));
        // The map is keyed by the packed position as a decimal string; a missing mark or a
        // non-negative Integer means unplaced, anything else rejects.
        return mark == null || mark instanceof Integer value && value >= 0;
    }

    private static boolean stillMatches(ServerLevel level, BuriedSearchSite site) {
        BlockPos center = site.center();
        // Sites not flagged as wilderness are never revalidated as matching.
        if (!site.wilderness() || !validFootprint(level, center) || !site.soil().containsKey(center)) return false;
        int checked = 0;
        for (BlockPos column : site.soil().keySet()) {
            // Only top blocks are iterated; their lower layers are reached through below(y).
            if (column.getY() != center.getY()) continue;
            List<String> current = readColumn(level, column);
            if (current.size() != SOIL_DEPTH) return false;
            for (int y = 0; y < SOIL_DEPTH; y++) {
                if (!current.get(y).equals(site.soil().get(column.below(y)))) return false;
                checked++;
            }
        }
        // Each compared layer increments checked, so the totals match only if every stored soil
        // key was reached from a column top and still holds the same block.
        return checked == site.soil().size();
    }

    private static boolean enoughSoil(BlockPos center, BlockPos target, Map<BlockPos, String> soil) {
        // Samples at progress 0, 0.25, 0.5 and 0.75 move a ring from the center block toward the
        // target while its radius shrinks 5, 4, 3, 2. At sample 2 the ring sits halfway with
        // radius 3 and needs 2 * digsPerReduction(0) soil blocks. Counting uses x and z only, so
        // one column inside the ring adds three.
        for (int sample = 0; sample < 4; sample++) {
            double progress = sample / 4.0D;
            var ring = new BuriedSupplySearch.Ring(
                center.getX() + 0.5D + (target.getX() - center.getX()) * progress,
                center.getZ() + 0.5D + (target.getZ() - center.getZ()) * progress,
                RADIUS - 4.0D * progress);
            long available = soil.keySet().stream().filter(position -> !position.equals(target)
                && ring.contains(position.getX() + 0.5D, position.getZ() + 0.5D)).count();
            if (available < (4 - sample) * BuriedMissionRun.digsPerReduction(0)) return false;
        }
        return true;
    }

    /** Revalidates the survey and the complete loaded footprint before committing any origin data. */
    public static boolean claim(
        ServerPlayer player,
        TraderMissionSavedData.ActiveMission mission,
        BuriedSearchSite site,
        BooleanSupplier proximity
    ) {
        ServerLevel level = player.serverLevel();
        if (!level.getServer().isSameThread()) return false;
        TraderMissionSavedData data = TraderMissionSavedData.get(level.getServer());
        BuriedMissionRun run = data.buriedSearch(mission.missionUuid());
        // current is checked both before and after the proximity supplier and the ground reread,
        // so a state change during those steps stops the claim.
        if (!current(player, mission, run, site) || !proximity.getAsBoolean()
            || !stillMatches(level, site) || !current(player, mission, run, site)) return false;
        AttachmentType<BuriedSoilChunkData> attachment = RuntimeAttachments.BURIED_SOIL.get();
        Map<LevelChunk, List<BuriedSoilChunkData.Origin>> touched = new LinkedHashMap<>();
        // Every soil block, not only the targets, becomes an origin stamped with the run's mission
        // and owner ids.
        for (var origin : site.soil().entrySet()) {
            LevelChunk chunk = level.getChunkSource().getChunkNow(origin.getKey().getX() >> 4, origin.getKey().getZ() >> 4);
            // An unloaded chunk aborts before anything has been written.
            if (chunk == null) return false;
            touched.computeIfAbsent(chunk, ignored -> new ArrayList<>()).add(new BuriedSoilChunkData.Origin(
                run.missionId(), run.ownerId(), origin.getKey().asLong(), origin.getValue()));
        }
        // All merges finish before any write, so a conflict in one chunk leaves every chunk
        // unchanged.
        Map<LevelChunk, BuriedSoilChunkData> updates = new LinkedHashMap<>();
        for (var chunk : touched.entrySet()) {
            BuriedSoilChunkData current = chunk.getKey().hasData(attachment)
                ? chunk.getKey().getData(attachment) : BuriedSoilChunkData.empty();
            // An existing origin counts as live when its mission still has a buried-search run or
            // is its owner's active, non-terminal mission.
            BuriedSoilChunkData merged = merge(current, chunk.getValue(), old -> data.buriedSearch(old.missionId()) != null
                || hasLiveMission(data, old));
            if (merged == null) return false;
            updates.put(chunk.getKey(), merged);
        }
        // Final check directly before the writes; nothing after it can return false.
        if (!current(player, mission, run, site)) return false;
        updates.forEach((chunk, value) -> {
            chunk.setData(attachment, value);
            // Marks the chunk dirty so the attachment change is saved.
            chunk.setUnsaved(true);
        });
        return true;
    }

    static BuriedSoilChunkData merge(
        BuriedSoilChunkData current,
        List<BuriedSoilChunkData.Origin> additions,
        Predicate<BuriedSoilChunkData.Origin> knownLiveMission
    ) {
        // Keyed by packed position, so a new origin replaces any old one at the same block.
        Map<Long, BuriedSoilChunkData.Origin> origins = new HashMap<>();
        current.origins().forEach(origin -> origins.put(origin.position(), origin));
        for (var addition : additions) {
            var old = origins.get(addition.position());
            // Re-adding an identical origin or overwriting one of a dead mission is allowed; a
            // differing origin of a live mission rejects the whole chunk.
            if (old != null && !old.equals(addition) && knownLiveMission.test(old)) return null;
            origins.put(addition.position(), addition);
        }
        // For example, 4090 stored origins plus 10 new positions gives 4100 and returns null.
        if (origins.size() > MAX_ORIGINS_PER_CHUNK) return null;
        return new BuriedSoilChunkData(current.schema(), origins.values().stream()
            .sorted(Comparator.comparingLong(BuriedSoilChunkData.Origin::position)).toList());
    }

    private static boolean hasLiveMission(TraderMissionSavedData data, BuriedSoilChunkData.Origin origin) {
        var mission = data.active(origin.ownerId());
        // The owner's active mission must be the very mission recorded in the origin and not in a
        // terminal phase.
        return mission != null && mission.missionUuid().equals(origin.missionId()) && !mission.phase().terminal();
    }

    /** Removes only this run's origins from the footprint chunks; false when any of them is not loaded. */
    public static boolean release(ServerLevel source, BuriedMissionRun run) {
        // Wrong thread or a level other than the run's dimension returns false with no changes.
        if (!source.getServer().isSameThread() || !dimension(source).equals(run.dimension())) return false;
        BlockPos center = pos(run.center());
        AttachmentType<BuriedSoilChunkData> attachment = RuntimeAttachments.BURIED_SOIL.get();
        boolean complete = true;
        // Subtraction binds before the shift: for x = 3 the range is (3-5)>>4 = -1 to (3+5)>>4 =
        // 0; the arithmetic shift floors negative coordinates.
        for (int chunkX = center.getX() - RADIUS >> 4; chunkX <= center.getX() + RADIUS >> 4; chunkX++) {
            for (int chunkZ = center.getZ() - RADIUS >> 4; chunkZ <= center.getZ() + RADIUS >> 4; chunkZ++) {
                LevelChunk chunk = source.getChunkSource().getChunkNow(chunkX, chunkZ);
                if (chunk == null) {
                    // The remaining loaded chunks are still cleaned; only the result reports the
                    // gap.
                    complete = false;
                    continue;
                }
                if (!chunk.hasData(attachment)) continue;
                BuriedSoilChunkData current = chunk.getData(attachment);
                BuriedSoilChunkData updated = withoutRun(current, run);
                // Relies on withoutRun returning the same instance when nothing was removed, so
                // untouched chunks are not marked dirty.
                if (updated == current) continue;
                // An emptied attachment is removed rather than stored as an empty list.
                if (updated.origins().isEmpty()) chunk.removeData(attachment);
                else chunk.setData(attachment, updated);
                chunk.setUnsaved(true);
            }
        }
        return complete;
    }

    static BuriedSoilChunkData withoutRun(BuriedSoilChunkData current, BuriedMissionRun run) {
        // An origin is dropped only when both its mission id and owner id match the run.
        List<BuriedSoilChunkData.Origin> survivors = current.origins().stream()
            .filter(origin -> !origin.missionId().equals(run.missionId()) || !origin.ownerId().equals(run.ownerId()))
            .toList();
        return survivors.size() == current.origins().size()
            ? current : new BuriedSoilChunkData(current.schema(), survivors);
    }

    private static boolean footprintLoaded(ServerLevel level, BlockPos center) {
        // Same chunk range as release, so survey requires every chunk that release would later
        // visit to be loaded.
        for (int chunkX = center.getX() - RADIUS >> 4; chunkX <= center.getX() + RADIUS >> 4; chunkX++) {
            for (int chunkZ = center.getZ() - RADIUS >> 4; chunkZ <= center.getZ() + RADIUS >> 4; chunkZ++) {
                if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null) return false;
            }
        }
        return true;
    }

    /** Revalidates the player, mission and run state that the claim depends on. */
    private static boolean current(
        ServerPlayer player,
        TraderMissionSavedData.ActiveMission mission,
        BuriedMissionRun run,
        BuriedSearchSite site
    ) {
        ServerLevel level = player.serverLevel();
        // Rejects dead, removed, disconnected, spectator or creative-building players, any mission
        // that is not an unaccepted buried-supplies run in the travel phase, and any id,
        // dimension, center or target mismatch between player, mission, run and site. The
        // player-list lookup rejects a stale player object for the same UUID.
        if (run == null || !player.isAlive() || player.isRemoved() || player.hasDisconnected() || player.isSpectator()
            || player.getAbilities().instabuild || !"BURIED_SUPPLIES".equals(mission.type())
            || mission.phase() != TraderMissionSavedData.Phase.TRAVEL_TO_RALLY || mission.legacyContract()
            || !run.ownerId().equals(player.getUUID()) || !run.poiId().equals(mission.poiUuid())
            || !run.missionId().equals(mission.missionUuid()) || !dimension(level).equals(run.dimension())
            || !run.dimension().equals(mission.targetDimension()) || !site.center().equals(pos(run.center()))
            || !site.targets().contains(pos(run.target())) || !run.accepted().isEmpty() || !run.stageEnds().isEmpty()
            || level.getServer().getPlayerList().getPlayer(player.getUUID()) != player) return false;
        TraderMissionSavedData data = TraderMissionSavedData.get(level.getServer());
        // Identity comparisons make a replaced mission or run record fail even if it holds equal
        // values; the objective lease must still belong to this mission.
        return data.active(player.getUUID()) == mission
            && data.buriedSearch(run.missionId()) == run
            && SettlementIndexSavedData.get(level.getServer())
                .ownsObjectiveLease(mission.poiUuid(), mission.missionUuid());
    }

    private static BlockPos pos(BuriedSupplySearch.Cell cell) { return new BlockPos(cell.x(), cell.y(), cell.z()); }
    /**
     * The dimension id string is the form stored in the run and compared in release and current.
     */
    private static String dimension(ServerLevel level) { return level.dimension().location().toString(); }
}

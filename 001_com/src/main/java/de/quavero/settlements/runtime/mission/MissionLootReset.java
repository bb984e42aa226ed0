/*
 * Resetting a POI's loot runs in two steps that must come in order. prepareLoot reads the building
 * definition and templates and computes each part's world origin, bounds, rotation, mirror and
 * palette seed. executeLoot or executeParts then walks each part's template palette cells, hands
 * loot cells to LootReset, removes the POI's base-context loot node states and notifies listeners.
 * The LootReset bridge and the palette field are cached in static fields after first use, and the
 * listener list is shared by all callers. Preparation returns empty instead of throwing, and
 * execution counts failed cells instead of stopping.
 */
package de.quavero.settlements.runtime.mission;

import com.mojang.logging.LogUtils;

import de.quavero.settlements.common.model.AssetTransform;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.transform.CoordinateTransform;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.ExternalMissionResetSources;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.loot.LootNodeSavedData;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;
import de.quavero.settlements.runtime.worldgen.StructureTemplateCache;
import de.quavero.settlements.runtime.worldgen.authority.PinnedWorldgenContexts;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Resets the loot of a POI without rebuilding its building: loose loot is restored and
 * containers are reset through b7-loot's <tt>LootReset</tt> (called through reflection,
 * <tt>restoreLoose</tt> for loose loot, <tt>resetAt</tt> for containers), and the POI's
 * world loot nodes are made fresh again. Without b7-loot only the world loot nodes are reset.
 */
public final class MissionLootReset {

    /** Called after the loot of a POI was reset. */
    public interface Listener {
        /**
         * Runs once per executeParts call that has a POI, after the loot nodes were reset; a
         * thrown RuntimeException is logged and the next listener still runs.
         */
        void afterLootReset(ServerLevel level, PoiRecord poi);
    }

    /**
     * Iteration runs over a snapshot, so listeners can be added or removed during a notification
     * without a ConcurrentModificationException.
     */
    public static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    /**
     * containers and loose count successful resetAt and restoreLoose calls, nodes counts removed
     * node states, and skipped counts loot cells whose reset returned false. Both returns of
     * executeParts set success to true, and reason is empty when LootReset was available.
     */
    public record LootResult(
            boolean success, int containers, int loose, int nodes, int skipped, String reason) {}

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * StructureTemplate's palette list field, found by blocks on first use and reused afterwards.
     */
    private static Field PALETTES;

    private MissionLootReset() {}

    /**
     * Captures everything needed to reset a POI's loot. Returns empty (and logs why) whenever
     * anything required is missing or a mission uses the POI's loot context.
     */
    public static Optional<MissionPropertyResetService.PreparedReset> prepareLoot(ServerLevel level, PoiRecord poi) {
        // LinkageError is caught along with RuntimeException, so a class that fails to load during
        // preparation also just yields empty.
        try {
            var lootData = LootNodeSavedData.get(level.getServer());
            if (lootData.requiresRecovery()) {
                LOGGER.info("B7LOOTRESET {} {}: loot state requires recovery, no reset", poi.buildingId(), poi.poiUuid());
                return Optional.empty();
            }
            // Past the check below, this is always the base context, and it is carried into the
            // prepared reset.
            UUID quest = lootData.contextUuid(poi.poiUuid());
            if (!LootNodeSavedData.BASE_CONTEXT_UUID.equals(quest)) {
                // A mission uses this site's loot context; resetting under it would take its loot.
                LOGGER.info("B7LOOTRESET {} {}: a mission runs here (loot context {}), no reset",
                        poi.buildingId(), poi.poiUuid(), quest);
                return Optional.empty();
            }
            var snapshot = RuntimeCatalogContexts.get().require(level).runtimeAssets();
            var worldgen = PinnedWorldgenContexts.get().require(level);
            if (!snapshot.materializationReady()) {
                return Optional.empty(); // catalog not ready yet
            }
            // An external source supplies both the definition and each part's template. Without
            // one, both come from the catalog snapshot, and the planner asset is needed for the
            // template ids.
            var external = ExternalMissionResetSources.resolve(level, poi)
                    .orElse(null);
            var definition = external != null
                    ? external.definition()
                    : snapshot.buildingDefinitions().get(poi.buildingId());
            var asset = external != null
                    ? null
                    : snapshot.plannerBuildings().stream()
                            .filter(candidate -> candidate.id().equals(poi.buildingId()))
                            .findFirst()
                            .orElse(null);
            // Template ids are taken from the asset's part list at the same index as the
            // definition's part. A definition with 3 parts and an asset with 2 would otherwise run
            // past the end of the asset list.
            if (definition == null || (external == null && asset == null)
                    || definition.structureParts().isEmpty()
                    || (external == null
                            && definition.structureParts().size() != asset.structureParts().size())) {
                LOGGER.info("B7LOOTRESET {} {}: building definition / template parts missing, no reset",
                        poi.buildingId(), poi.poiUuid());
                return Optional.empty();
            }
            // The quarter turns may be any int; rotation folds them into 0 to 3.
            var transform = new AssetTransform(rotation(poi.quarterTurnsClockwise()), poi.mirror());
            var desiredOrigin = MissionPropertyResetService.targetOrigin(definition, poi.worldBounds(), transform);
            var parts = new ArrayList<MissionPropertyResetService.PreparedPart>(definition.structureParts().size());
            for (int index = 0; index < definition.structureParts().size(); index++) {
                var part = definition.structureParts().get(index);
                // Corner and bounds are moved from the definition's origin to the target origin
                // under the POI's rotation and mirror, so the part matches where the building
                // stands.
                var origin = CoordinateTransform.transformAround(part.bounds().min(), definition.origin(), desiredOrigin, transform);
                var bounds = CoordinateTransform.transformAround(part.bounds(), definition.origin(), desiredOrigin, transform);
                // External templates are looked up by part.index(); catalog templates by the
                // pinned catalog hash and the asset's template id.
                var template = external != null
                        ? external.template(level, part.index())
                        : StructureTemplateCache.get()
                        .find(worldgen.catalogHash(), level.getStructureManager(),
                                ResourceLocation.parse(asset.structureParts().get(index).templateId()))
                        .orElse(null);
                if (template == null) {
                    LOGGER.info("B7LOOTRESET {} {}: template of part {} missing, no reset",
                            poi.buildingId(), poi.poiUuid(), part.bundlePath());
                    return Optional.empty();
                }
                // Each part's seed is mix64(generationSeed ^ index): index 0 uses mix64(seed) and
                // index 1 uses mix64(seed ^ 1), giving unrelated seeds for neighbouring parts.
                // blocks later uses this seed to choose among several palettes.
                parts.add(new MissionPropertyResetService.PreparedPart(
                        template,
                        new BlockPos(origin.x(), origin.y(), origin.z()),
                        box(bounds),
                        minecraftRotation(transform.rotation()),
                        transform.mirror() ? Mirror.FRONT_BACK : Mirror.NONE,
                        mix64(poi.generationSeed() ^ index)));
            }
            // List.copyOf keeps later changes to the local list out of the prepared reset.
            return Optional.of(new MissionPropertyResetService.PreparedReset(
                    poi, new UUID(0L, 0L), "loot_reset",
                    0, MissionPropertyResetService.worldDay(level), quest, List.copyOf(parts), 0L));
        } catch (RuntimeException | LinkageError ex) {
            // A failed preparation only skips the reset.
            LOGGER.warn("B7LOOTRESET {} {}: prepare failed ({})", poi.buildingId(), poi.poiUuid(), ex.toString());
            return Optional.empty();
        }
    }

    /** Resets the loot of a prepared POI. */
    public static LootResult executeLoot(ServerLevel level, MissionPropertyResetService.PreparedReset prepared) {
        // Only the prepared parts and POI are used.
        return executeParts(level, prepared.parts(), prepared.poi());
    }

    /** Resets the loot cells of the given parts and, with a POI, its world loot nodes. */
    public static LootResult executeParts(
            ServerLevel level,
            List<MissionPropertyResetService.PreparedPart> parts,
            @Nullable PoiRecord poi) {
        // Null when LootReset could not be loaded; then no cells are examined and only world loot
        // nodes are reset.
        Loot loot = Loot.get();
        int containers = 0;
        int looseGroups = 0;
        int cellsKept = 0;
        // Close open loot sessions on this POI before its blocks are reset.
        if (poi != null) {
            try {
                // Sessions are closed first so no open session on the POI sees its blocks change
                // under it.
                DtcSettlements.closeLootSessionsForPoi(poi.poiUuid());
            } catch (RuntimeException | LinkageError closeFailure) {
                // Ignored: failing to close sessions must not stop the reset below.
            }
        }
        if (loot != null) {
            for (var part : parts) {
                // Each part gets its own settings carrying its rotation and mirror; blocks may
                // also give them a seeded random source to pick a palette.
                var settings = new StructurePlaceSettings()
                        .setRotation(part.rotation())
                        .setMirror(part.mirror());
                for (var cell : blocks(part.template(), settings, part)) {
                    var state = cell.state();
                    // Cells that LootReset does not report as loot are skipped and appear in no
                    // counter.
                    if (!loot.isLoot(level, state, cell.nbt())) {
                        continue;
                    }
                    // calculateRelativePosition applies the settings' rotation and mirror to the
                    // template-relative position, and the part origin turns that into a world
                    // position.
                    BlockPos pos = StructureTemplate.calculateRelativePosition(settings, cell.pos()).offset(part.origin());
                    // The template state is mirrored, then rotated, so the loose check and the
                    // reset see the block as placed.
                    var placed = state.mirror(part.mirror()).rotate(part.rotation());
                    // Loose loot goes to restoreLoose without NBT; other loot goes to resetAt with
                    // the template cell's NBT.
                    boolean reset = loot.isLoose(placed)
                            ? loot.restoreLoose(level, pos, placed)
                            : loot.resetAt(level, pos, placed, cell.nbt());
                    if (reset) {
                        if (loot.isLoose(placed)) {
                            looseGroups++;
                        } else {
                            containers++;
                        }
                    } else {
                        // A false from either reset counts as kept, including a reflective failure
                        // caught inside the wrapper.
                        cellsKept++;
                    }
                }
            }
        }
        // Without a POI, no nodes are reset and no listeners run.
        if (poi == null) {
            return new LootResult(true, containers, looseGroups, 0, cellsKept, "parts only");
        }
        int nodes = resetNodes(level, poi);
        // Notify listeners once loot cells and world loot nodes are reset.
        for (var listener : LISTENERS) {
            try {
                listener.afterLootReset(level, poi);
            } catch (RuntimeException listenerFailure) {
                LOGGER.warn("B7LOOTRESET listener {} failed for {} ({})",
                        listener, poi.poiUuid(), listenerFailure.toString());
            }
        }
        LOGGER.info("B7LOOTRESET {} {}: containers {}, loose loot {}, world loot nodes {}, cells left as they are {} (building unchanged)",
                poi.buildingId(), poi.poiUuid(), containers, looseGroups, nodes, cellsKept);
        return new LootResult(true, containers, looseGroups, nodes, cellsKept,
                loot == null ? "b7-loot missing: only world loot nodes" : "");
    }

    /**
     * Removes the base-context states of the POI's world loot nodes so they are fresh again.
     * Nodes under a running mission's context are untouched.
     */
    static int resetNodes(ServerLevel level, PoiRecord poi) {
        // A POI without loot nodes returns 0 before any reflection.
        if (poi.lootNodes() == null || poi.lootNodes().isEmpty()) {
            return 0;
        }
        try {
            var data = LootNodeSavedData.get(level.getServer());
            // The states map is private to LootNodeSavedData, so it is read by reflection; a
            // missing field ends in the catch, which returns 0.
            var statesField = LootNodeSavedData.class.getDeclaredField("states");
            statesField.setAccessible(true);
            var stableKeys = new HashSet<String>();
            for (var node : poi.lootNodes()) {
                stableKeys.add(node.stableKey());
            }
            int changed = 0;
            // Entries are removed through the iterator while the saved data's monitor is held;
            // removing through the map itself during this loop would break the iteration.
            synchronized (data) {
                var states = (Map<String, LootNodeSavedData.LootNodeState>) statesField.get(data);
                var iterator = states.entrySet().iterator();
                while (iterator.hasNext()) {
                    var entry = iterator.next();
                    var state = entry.getValue();
                    // Only states whose stable key belongs to this POI and whose context is the
                    // base context are removed. A node of this POI held under a mission's context
                    // stays.
                    if (!stableKeys.contains(state.stableNodeKey())
                            || !LootNodeSavedData.BASE_CONTEXT_UUID.equals(state.contextUuid())) {
                        continue;
                    }
                    iterator.remove();
                    changed++;
                }
            }
            // Only actual removals mark the data dirty, so a POI with no stored states does not
            // trigger a save.
            if (changed > 0) {
                data.setDirty();
            }
            return changed;
        } catch (ReflectiveOperationException | RuntimeException nodeFailure) {
            LOGGER.warn("B7LOOTRESET {}: world loot nodes not reset ({})", poi.poiUuid(), nodeFailure.toString());
            return 0;
        }
    }

    /**
     * The palette blocks a placement of the template would use, read without placing anything.
     * The palette list field is found by reflection; with several palettes one is picked through
     * the place settings with a random source seeded from the part's original placement seed.
     * Any failure yields an empty list.
     */
    static List<StructureTemplate.StructureBlockInfo> blocks(
            StructureTemplate template,
            StructurePlaceSettings settings,
            MissionPropertyResetService.PreparedPart part) {
        try {
            // If no matching field is found, palettes stays null; palettes.get then throws a
            // NullPointerException and the catch returns an empty list.
            Field palettes = PALETTES;
            if (palettes == null) {
                for (Field field : StructureTemplate.class.getDeclaredFields()) {
                    // The palette list is the List field whose generic type mentions Palette.
                    if (List.class.isAssignableFrom(field.getType())
                            && field.getGenericType().getTypeName().contains("Palette")) {
                        field.setAccessible(true);
                        palettes = field;
                        PALETTES = field;
                        break;
                    }
                }
            }
            List<StructureTemplate.Palette> palette = (List<StructureTemplate.Palette>) palettes.get(template);
            if (palette.isEmpty()) {
                return List.of();
            }
            // A single palette is used directly, and the random source is left untouched.
            if (palette.size() == 1) {
                return palette.get(0).blocks();
            }
            // This mutates the caller's settings. Seeding from the part's seed makes
            // getRandomPalette's choice repeat for the same seed and origin.
            settings.setRandom(RandomSource.create(part.originalPlacementSeed()));
            return settings.getRandomPalette(palette, part.origin()).blocks();
        } catch (ReflectiveOperationException | RuntimeException ex) {
            LOGGER.warn("B7LOOTRESET template cells not readable ({})", ex.toString());
            return List.of();
        }
    }

    static Geometry.QuarterRotation rotation(int quarterTurns) {
        // floorMod keeps negative turns in range. -3 gives 1 (EAST), while -3 % 4 would give -3
        // and fall into the WEST default.
        return switch (Math.floorMod(quarterTurns, 4)) {
            case 0 -> Geometry.QuarterRotation.NORTH;
            case 1 -> Geometry.QuarterRotation.EAST;
            case 2 -> Geometry.QuarterRotation.SOUTH;
            default -> Geometry.QuarterRotation.WEST;
        };
    }

    static Rotation minecraftRotation(Geometry.QuarterRotation rotation) {
        return switch (rotation) {
            case NORTH -> Rotation.NONE;
            case EAST -> Rotation.CLOCKWISE_90;
            case SOUTH -> Rotation.CLOCKWISE_180;
            // Three clockwise quarter turns equal one counterclockwise turn.
            case WEST -> Rotation.COUNTERCLOCKWISE_90;
        };
    }

    static BlockBox box(Geometry.Bounds bounds) {
        // Copies the min and max corners unchanged.
        return new BlockBox(
                bounds.min().x(), bounds.min().y(), bounds.min().z(),
                bounds.max().x(), bounds.max().y(), bounds.max().z());
    }

    /** splitmix64 finalizer. */
    static long mix64(long value) {
        // The alternating xor-shifts and multiplies spread every input bit over the whole word, so
        // inputs one bit apart give very different results.
        long mixed = value ^ (value >>> 30);
        mixed *= 0xbf58476d1ce4e5b9L;
        mixed ^= mixed >>> 27;
        mixed *= 0x94d049bb133111ebL;
        return mixed ^ (mixed >>> 31);
    }

    /**
     * Optional bridge to b7-loot's static <tt>LootReset</tt> helpers, called through reflection;
     * {@link #get()} returns null when it is not available.
     */
    static final class Loot {
        private static volatile Loot instance;
        private static volatile boolean tried;

        final Method isLoot;
        final Method isLoose;
        final Method resetAt;
        final Method restoreLoose;
        final Method days;
        final Method ticksPerDay;
        final Method now;
        final Field touch;

        /**
         * getMethod needs each exact public signature; a single missing one throws, and get then
         * treats LootReset as unavailable.
         */
        private Loot(Class<?> type) throws ReflectiveOperationException {
            isLoot = type.getMethod("isLoot", ServerLevel.class, BlockState.class, CompoundTag.class);
            isLoose = type.getMethod("isLoose", BlockState.class);
            resetAt = type.getMethod("resetAt", ServerLevel.class, BlockPos.class, BlockState.class, CompoundTag.class);
            restoreLoose = type.getMethod("restoreLoose", ServerLevel.class, BlockPos.class, BlockState.class);
            days = type.getMethod("days");
            ticksPerDay = type.getMethod("ticksPerDay");
            now = type.getMethod("now", ServerLevel.class);
            touch = type.getField("TOUCH");
        }

        static Loot get() {
            if (!tried) {
                // The flag is set before the lookup, so a failed lookup is not retried: later
                // calls return the cached null.
                tried = true;
                try {
                    instance = new Loot(Class.forName("com.ixnovik.immersiveloot.LootReset"));
                } catch (ReflectiveOperationException | LinkageError | RuntimeException notInstalled) {
                    LOGGER.info("B7LOOTRESET b7-loot LootReset not available ({}): only world loot nodes are reset",
                            notInstalled.toString());
                    instance = null;
                }
            }
            return instance;
        }

        /**
         * InvocationTargetException is a ReflectiveOperationException, so an exception thrown
         * inside LootReset also makes this wrapper and the three below return false.
         */
        boolean isLoot(ServerLevel level, BlockState state, CompoundTag nbt) {
            try {
                return (boolean) isLoot.invoke(null, level, state, nbt);
            } catch (ReflectiveOperationException e) {
                return false;
            }
        }

        boolean isLoose(BlockState state) {
            try {
                return (boolean) isLoose.invoke(null, state);
            } catch (ReflectiveOperationException e) {
                return false;
            }
        }

        boolean resetAt(ServerLevel level, BlockPos pos, BlockState state, CompoundTag nbt) {
            try {
                return (boolean) resetAt.invoke(null, level, pos, state, nbt);
            } catch (ReflectiveOperationException e) {
                return false;
            }
        }

        boolean restoreLoose(ServerLevel level, BlockPos pos, BlockState state) {
            try {
                return (boolean) restoreLoose.invoke(null, level, pos, state);
            } catch (ReflectiveOperationException e) {
                return false;
            }
        }
    }

}

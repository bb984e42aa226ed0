/*
 * Builds the block writes and world-space anchor points for a safezone around the trader building.
 * The safezone has a netting fence with a multi-part gate, UV floodlights, a generator, a buried
 * bunker reached through a hatch and ladder, and one tool cache. localPlan lists every write in
 * yard-local coordinates. plan first checks that the slice is the trader building and that the
 * gate, hatch, lamp and generator ids resolve through the swappable registry function. It then
 * moves each local write into the world through the frame and rotates its state. geometry exports
 * the same anchors in world space, and a volatile flag records whether the current world has the
 * safezone enabled.
 */
package com.ixnovik.cities.city.materialization.v4;

import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter.LocalPosition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Static-only holder; the private constructor below keeps it from being instantiated.
 */
public final class DtcV4TraderSafezone {
    /**
     * Copied into every Geometry as its version field.
     */
    public static final int VERSION = 1;
    /**
     * Matched against the slice's building id string in isTrader; any other building gets no
     * overlay.
     */
    static final String TRADER_BUILDING_ID = "b7_cities:haendler1";
    static final String GATE_ID = "b7_furniture:trader_gate";
    static final String HATCH_ID = "b7_furniture:bunker_hatch_classic";
    static final String LAMP_ID = "b7_zombies:uv_wall_floodlight";
    static final String GENERATOR_ID = "b7_zombies:safezone_generator";
    static final String NETTING_ID = "doomsday_decoration:ironnetting";
    static final String MESH_ID = "doomsday_decoration:wiremesh_2";
    public static final ResourceKey<LootTable> BUNKER_LOOT = ResourceKey.create(
            Registries.LOOT_TABLE, ResourceLocation.fromNamespaceAndPath("b7_cities", "chests/trader_bunker"));
    public static final ResourceKey<LootTable> TOOL_LOOT = ResourceKey.create(
            Registries.LOOT_TABLE, ResourceLocation.fromNamespaceAndPath("b7_cities", "chests/trader_bunker_tools"));
    public static final ResourceKey<LootTable> WORKSHOP_LOOT = ResourceKey.create(
            Registries.LOOT_TABLE, ResourceLocation.fromNamespaceAndPath("b7_cities", "chests/trader_bunker_workshop"));
    /**
     * The yard spans local x and z 0..43; FENCE (43) is the index of the far wall and INSIDE (42)
     * is the last cell inside it.
     */
    static final int YARD = 44;
    static final int FENCE = YARD - 1;
    static final int INSIDE = FENCE - 1;
    /**
     * Gate origin on the far wall (z = 43); localPlan lays the other columns toward smaller x, so
     * the gate covers x 8..15 and y 1..3.
     */
    static final CityBuildingMetadataAdapter.LocalPosition GATE_MASTER =
            new CityBuildingMetadataAdapter.LocalPosition(15, 1, FENCE);
    static final Direction GATE_FACING = Direction.SOUTH;
    static final int GATE_WIDTH = 8;
    static final int GATE_HEIGHT = 3;
    /**
     * Hatch cell above the bunker; the ladder below it ends on the interior floor at (19, -5, 19),
     * the interior's minimum corner.
     */
    static final CityBuildingMetadataAdapter.LocalPosition HATCH =
            new CityBuildingMetadataAdapter.LocalPosition(19, 1, 19);
    static final Direction HATCH_FACING = Direction.WEST;
    static final Direction LADDER_FACING = Direction.EAST;
    /**
     * Exported only through Geometry; localPlan places nothing at this cell.
     */
    static final CityBuildingMetadataAdapter.LocalPosition HIDE_ANCHOR =
            new CityBuildingMetadataAdapter.LocalPosition(24, -5, 20);
    /**
     * Generator at (5, 1, 38), five cells in from the far wall; localPlan also clears the cell
     * above it.
     */
    static final CityBuildingMetadataAdapter.LocalPosition GENERATOR =
            new CityBuildingMetadataAdapter.LocalPosition(5, 1, FENCE - 5);
    /**
     * The shell is 12 x 6 x 8 cells. localPlan fills it with a floor at y = -6, a ceiling at y =
     * -1 and side walls, leaving a hollow exactly equal to BUNKER_INTERIOR.
     */
    static final CityBuildingMetadataAdapter.LocalBounds BUNKER_SHELL = new CityBuildingMetadataAdapter.LocalBounds(
            new CityBuildingMetadataAdapter.LocalPosition(18, -6, 18),
            new CityBuildingMetadataAdapter.LocalPosition(29, -1, 25));
    /**
     * Interior is the shell inset by one cell on every side; lanterns hang in its top row, y = -2.
     */
    static final CityBuildingMetadataAdapter.LocalBounds BUNKER_INTERIOR = new CityBuildingMetadataAdapter.LocalBounds(
            new CityBuildingMetadataAdapter.LocalPosition(19, -5, 19),
            new CityBuildingMetadataAdapter.LocalPosition(28, -2, 24));
    // Candidate sites for the tool cache; cacheIndex picks one per frame.
    static final List<Cache> CACHES = List.of(
            new Cache(new CityBuildingMetadataAdapter.LocalPosition(10, 1, 18), "minecraft:chest",
                    Map.of("facing", "south", "type", "single", "waterlogged", "false")),
            new Cache(new CityBuildingMetadataAdapter.LocalPosition(31, 1, 21), "minecraft:barrel",
                    Map.of("facing", "up", "open", "false")),
            new Cache(new CityBuildingMetadataAdapter.LocalPosition(37, 1, 22), "minecraft:chest",
                    Map.of("facing", "east", "type", "single", "waterlogged", "false")),
            new Cache(new CityBuildingMetadataAdapter.LocalPosition(11, 1, 15), "minecraft:chest",
                    Map.of("facing", "north", "type", "single", "waterlogged", "false")));
    // Full footprint of the safezone, from below the bunker to above the fence.
    static final CityBuildingMetadataAdapter.LocalBounds AREA = new CityBuildingMetadataAdapter.LocalBounds(
            new CityBuildingMetadataAdapter.LocalPosition(0, -8, 0),
            new CityBuildingMetadataAdapter.LocalPosition(YARD - 1, 24, YARD - 1));

    /** Registry seam; defaults to {@link BuiltInRegistries}. */
    static volatile Function<String, BlockState> registry = DtcV4TraderSafezone::registryState;
    /**
     * Set by bindWorld and clearWorld and reported by worldEnabled(); plan and geometry do not
     * read it.
     */
    private static volatile boolean worldEnabled;

    // UV floodlights on the fence, three per side, each facing into the yard.
    static final List<Lamp> LAMPS = List.of(
            new Lamp(new LocalPosition(5, 3, 1), Direction.SOUTH),
            new Lamp(new LocalPosition(21, 3, 1), Direction.SOUTH),
            new Lamp(new LocalPosition(37, 3, 1), Direction.SOUTH),
            new Lamp(new LocalPosition(5, 3, 42), Direction.NORTH),
            new Lamp(new LocalPosition(21, 3, 42), Direction.NORTH),
            new Lamp(new LocalPosition(37, 3, 42), Direction.NORTH),
            new Lamp(new LocalPosition(1, 3, 5), Direction.EAST),
            new Lamp(new LocalPosition(1, 3, 21), Direction.EAST),
            new Lamp(new LocalPosition(1, 3, 37), Direction.EAST),
            new Lamp(new LocalPosition(42, 3, 5), Direction.WEST),
            new Lamp(new LocalPosition(42, 3, 21), Direction.WEST),
            new Lamp(new LocalPosition(42, 3, 37), Direction.WEST));

    /**
     * Netting reaches this height, and wire mesh is placed one cell above it (y = 4).
     */
    static final int FENCE_TOP_Y = 3;

    private DtcV4TraderSafezone() {}

    /** Enables or disables the safezone for the current world. */
    public static void bindWorld(boolean enabled) {
        worldEnabled = enabled;
    }

    public static void clearWorld() {
        worldEnabled = false;
    }

    public static boolean worldEnabled() {
        return worldEnabled;
    }

    public static boolean isTrader(DtcV4CatalogTemplatePlan.BuildingSlice slice) {
        return TRADER_BUILDING_ID.equals(slice.buildingId().toString());
    }

    /**
     * Returns the rotated world writes plus geometry for a trader building, or
     * empty when the building is not a trader or a required safezone block is
     * missing from the registry.
     */
    public static Optional<Overlay> plan(DtcV4CatalogTemplatePlan.BuildingSlice slice) {
        // Null slices fail here with a named message rather than inside isTrader.
        Objects.requireNonNull(slice, "building plan");
        if (!isTrader(slice)) {
            return Optional.empty();
        }

        // Reads the volatile field once so the required-id check and every resolve call use the
        // same function, even if the seam is swapped meanwhile.
        Function<String, BlockState> registry = DtcV4TraderSafezone.registry;
        // Only these four ids are mandatory. A netting, mesh or furniture block that fails to
        // resolve is simply dropped from the writes below.
        for (String id : List.of(GATE_ID, HATCH_ID, LAMP_ID, GENERATOR_ID)) {
            if (registry.apply(id) == null) {
                return Optional.empty();
            }
        }
        DtcV4CatalogTemplatePlan.PlacementFrame frame = slice.frame();
        Rotation rotation = rotation(frame);
        // Derived from the frame origin, so replanning the same placement picks the same cache
        // site.
        int cache = cacheIndex(frame);
        List<Write> writes = new ArrayList<>();
        for (LocalWrite local : localPlan(cache)) {
            BlockState state = resolve(registry, local);
            if (state != null) {
                // Positions go through the frame transform, and the state is rotated so that
                // facing properties turn with the building.
                writes.add(new Write(world(frame, local.position()),
                        state.rotate(rotation), local.lootTable()));
            }
        }
        return Optional.of(new Overlay(writes, geometry(frame)));
    }

    /** World-space anchors of the safezone for the given frame. */
    public static Geometry geometry(DtcV4CatalogTemplatePlan.PlacementFrame frame) {
        List<BlockPos> lamps = new ArrayList<>();
        for (Lamp lamp : LAMPS) {
            lamps.add(world(frame, lamp.position()));
        }
        // The gate facing is converted to the adapter's Direction by name, transformed by the
        // frame, then mapped back by name. For example, local SOUTH becomes whatever the frame
        // maps SOUTH to.
        return new Geometry(VERSION, frame.transformWorldBounds(AREA),
                world(frame, GATE_MASTER), Direction.valueOf(frame.transformDirection(
                        CityBuildingMetadataAdapter.Direction.valueOf(GATE_FACING.name())).name()),
                lamps, world(frame, GENERATOR), world(frame, HATCH),
                world(frame, HIDE_ANCHOR),
                frame.transformWorldBounds(BUNKER_INTERIOR));
    }

    /**
     * Holds the write list and the Geometry built for the same frame.
     */
    public record Overlay(List<Write> writes, Geometry geometry) {
        public Overlay {
            // List.copyOf makes the list read-only and rejects a null list or null elements.
            writes = List.copyOf(writes);
            Objects.requireNonNull(geometry, "safezone geometry");
        }
    }

    /** Immutable world-space coordinates of a placed safezone. */
    public record Geometry(int version, DtcV4CatalogTemplatePlan.WorldBox area,
            BlockPos gateMaster, Direction gateFacing, List<BlockPos> lamps, BlockPos generator,
            BlockPos bunkerHatch, BlockPos bunkerHideAnchor,
            DtcV4CatalogTemplatePlan.WorldBox bunkerInterior) {
        /**
         * Copies the lamp list, so later changes to the caller's list do not reach the geometry.
         */
        public Geometry {
            lamps = List.copyOf(lamps);
        }
    }

    /**
     * One world-space block write; a non-null lootTable marks a container that should receive that
     * table.
     */
    public record Write(BlockPos position, BlockState state, ResourceKey<LootTable> lootTable) {
        public Write {
            Objects.requireNonNull(position, "world position");
            Objects.requireNonNull(state, "block state");
        }

        /**
         * Convenience form where true selects BUNKER_LOOT and false selects no loot table.
         */
        public Write(BlockPos pos, BlockState state, boolean lootChest) {
            this(pos, state, lootChest ? BUNKER_LOOT : null);
        }

        public boolean loot() {
            return lootTable != null;
        }
    }

    /**
     * fallback is a second block id that resolve tries when block does not resolve; the same
     * properties are applied to whichever block is used.
     */
    record LocalWrite(CityBuildingMetadataAdapter.LocalPosition position, String block,
            Map<String, String> properties, ResourceKey<LootTable> lootTable, String fallback) {
        LocalWrite {
            Objects.requireNonNull(position, "local position");
            Objects.requireNonNull(block, "block id");
            // Copies the properties into a read-only map, so callers cannot change a write after
            // it is built.
            properties = Collections.unmodifiableMap(new LinkedHashMap<>(properties));
        }

        boolean loot() {
            return lootTable != null;
        }
    }

    /**
     * With alongX true the wall runs along x at z = fixed; otherwise it runs along z at x = fixed.
     * facing is the netting's facing property.
     */
    private record Side(boolean alongX, int fixed, Direction facing, int gapStart) {}

    record Lamp(CityBuildingMetadataAdapter.LocalPosition position, Direction facing) {}

    record Cache(CityBuildingMetadataAdapter.LocalPosition position, String block,
            Map<String, String> properties) {
        /**
         * Only chests get an air cell above them in localPlan; barrels open upward and do not.
         */
        boolean chest() {
            return block.equals("minecraft:chest");
        }
    }

    // One fence wall per yard edge. Cells gapStart and gapStart + 1 are netted
    // from the ground up, the other cells only in the top row. The gate cells
    // on the front wall are skipped.
    private static final List<Side> SIDES = List.of(
            new Side(true, 0, Direction.SOUTH, 25),
            new Side(true, FENCE, Direction.NORTH, 35),
            new Side(false, 0, Direction.EAST, 25),
            new Side(false, FENCE, Direction.WEST, 31));

    static List<LocalWrite> localPlan() {
        return localPlan(0);
    }

    /**
     * cacheIndex must be 0..3, the index range of CACHES; anything else throws from List.get.
     * Writes are listed fence, gate, bunker, lamps, generator, then cache.
     */
    static List<LocalWrite> localPlan(int cacheIndex) {
        Cache cache = CACHES.get(cacheIndex);
        List<LocalWrite> writes = new ArrayList<>();
        for (Side side : SIDES) {
            Map<String, String> state = Map.of("facing", side.facing().getSerializedName(),
                    "waterlogged", "false");
            // along runs 1..42, so the four corner columns (along 0 and 43) are never netted.
            for (int along = 1; along < FENCE; ++along) {
                int x = side.alongX() ? along : side.fixed();
                int z = side.alongX() ? side.fixed() : along;
                // Only the far wall (z = 43) can hit gate cells. The x-fixed walls stop at z = 42.
                if (gateCell(x, z)) {
                    continue;
                }
                // Example on the z = 0 wall (gapStart 25): cells x = 25 and 26 get netting at y 1,
                // 2 and 3, while x = 24 gets netting only at y 3. Every cell gets mesh at y 4.
                int bottom = along == side.gapStart() || along == side.gapStart() + 1 ? 1 : 3;
                for (int y = bottom; y <= 3; ++y) {
                    writes.add(write(x, y, z, NETTING_ID, state));
                }
                writes.add(write(x, FENCE_TOP_Y + 1, z, MESH_ID, state));
            }
        }
        // Each gate block gets part = row * 8 + column, giving parts 0..23. For example, row 1,
        // column 2 is part 10 at (13, 2, 43).
        for (int row = 0; row < GATE_HEIGHT; ++row) {
            for (int column = 0; column < GATE_WIDTH; ++column) {
                writes.add(write(GATE_MASTER.x() - column, GATE_MASTER.y() + row,
                        GATE_MASTER.z(), GATE_ID,
                        Map.of("facing", GATE_FACING.getSerializedName(),
                                "part", Integer.toString(row * GATE_WIDTH + column), "open", "false")));
            }
        }

        // Each shell cell is written once: the whole bottom layer is deepslate, the top layer and
        // outer ring are concrete, and the rest is air.
        LocalPosition shell = BUNKER_SHELL.minimum();
        LocalPosition shellMax = BUNKER_SHELL.maximum();
        for (int y = shell.y(); y <= shellMax.y(); ++y) {
            for (int z = shell.z(); z <= shellMax.z(); ++z) {
                for (int x = shell.x(); x <= shellMax.x(); ++x) {
                    // Deepslate floor, concrete walls and ceiling, hollow inside.
                    boolean edge = x == shell.x() || x == shellMax.x()
                            || z == shell.z() || z == shellMax.z();
                    // The floor test comes first, so floor edge cells are deepslate rather than
                    // concrete.
                    String id = y == shell.y() ? "minecraft:polished_deepslate"
                            : (y == shellMax.y() || edge) ? "minecraft:gray_concrete"
                            : "minecraft:air";
                    writes.add(write(x, y, z, id, Map.of()));
                }
            }
        }
        // These cells sit at y = 2, one row north of the hatch at z = 18: air at x 19 and 20,
        // drawers at x 22.
        writes.add(write(HATCH.x(), HATCH.y() + 1, HATCH.z() - 1, "minecraft:air", Map.of()));
        writes.add(write(HATCH.x() + 1, HATCH.y() + 1, HATCH.z() - 1, "minecraft:air", Map.of()));
        writes.add(write(HATCH.x() + 3, HATCH.y() + 1, HATCH.z() - 1, "doomsday_decoration:officedrawers_1",
                Map.of("facing", "south", "waterlogged", "false")));
        // The hatch is a single write with part 0, facing west before rotation.
        writes.add(write(HATCH.x(), HATCH.y(), HATCH.z(), HATCH_ID,
                Map.of("facing", HATCH_FACING.getSerializedName(), "part", "0", "open", "false")));
        // Runs from y = 0 down to y = -5, six ladders. The y = -1 and interior entries repeat
        // cells the shell loop already listed, so positions in the list are not unique.
        for (int y = HATCH.y() - 1; y >= BUNKER_INTERIOR.minimum().y(); --y) {
            writes.add(write(HATCH.x(), y, HATCH.z(), "minecraft:ladder",
                    Map.of("facing", LADDER_FACING.getSerializedName(), "waterlogged", "false")));
        }
        // Workshop chest at (20, -5, 19) on the floor, east of the ladder foot, with its own loot
        // table.
        writes.add(new LocalWrite(new LocalPosition(HATCH.x() + 1, BUNKER_INTERIOR.minimum().y(), HATCH.z()),
                "minecraft:chest", Map.of("facing", "south", "type", "single", "waterlogged", "false"),
                WORKSHOP_LOOT, null));
        // Two bed halves facing south: the foot at z = 21 and the head at z = 22.
        writes.add(write(27, -5, 21, "minecraft:gray_bed", Map.of("facing", "south", "part", "foot", "occupied", "false")));
        writes.add(write(27, -5, 22, "minecraft:gray_bed", Map.of("facing", "south", "part", "head", "occupied", "false")));
        // Four barrels with the bunker loot table; (28, -4, 19) sits on top of (28, -5, 19).
        for (int[] pos : new int[][] {{28, -5, 19}, {28, -5, 20}, {28, -4, 19}, {28, -5, 24}}) {
            writes.add(new LocalWrite(new LocalPosition(pos[0], pos[1], pos[2]), "minecraft:barrel",
                    Map.of("facing", "up", "open", "false"), BUNKER_LOOT, null));
        }
        for (int[] pos : new int[][] {{19, -5, 23}, {19, -5, 24}, {19, -4, 23}, {19, -4, 24}}) {
            writes.add(write(pos[0], pos[1], pos[2], "minecraft:bookshelf", Map.of()));
        }
        // These furniture blocks carry a vanilla fallback, so the room still gets a table and
        // seats when that furniture block does not resolve. The chairs' facing is applied to the
        // stairs if they have that property.
        writes.add(new LocalWrite(new LocalPosition(23, -5, 23),
                "refurbished_furniture:spruce_table", Map.of(), null, "minecraft:spruce_fence"));
        writes.add(new LocalWrite(new LocalPosition(22, -5, 23),
                "refurbished_furniture:spruce_chair", Map.of("facing", "west"), null, "minecraft:spruce_stairs"));
        writes.add(new LocalWrite(new LocalPosition(24, -5, 23),
                "refurbished_furniture:spruce_chair", Map.of("facing", "east"), null, "minecraft:spruce_stairs"));
        writes.add(write(21, -5, 24, "minecraft:crafting_table", Map.of()));
        writes.add(write(22, -5, 24, "minecraft:water_cauldron", Map.of("level", "3")));
        writes.add(write(23, -5, 24, "minecraft:smoker", Map.of("facing", "north", "lit", "false")));
        writes.add(write(19, -5, 22, "minecraft:jukebox", Map.of()));
        for (int[] pos : new int[][] {{24, -5, 21}, {25, -5, 21}, {26, -5, 21}, {24, -5, 22}, {25, -5, 22}, {26, -5, 22}}) {
            writes.add(write(pos[0], pos[1], pos[2], "minecraft:red_carpet", Map.of()));
        }
        // Hung from the ceiling: y = -2 is the interior's top row, directly under the concrete at
        // y = -1.
        for (int[] pos : new int[][] {{22, -2, 21}, {26, -2, 22}, {25, -2, 19}}) {
            writes.add(write(pos[0], pos[1], pos[2], "minecraft:lantern", Map.of("hanging", "true", "waterlogged", "false")));
        }
        // Lamp facings come from LAMPS, so each floodlight points into the yard from its wall.
        for (Lamp lamp : LAMPS) {
            writes.add(write(lamp.position().x(), lamp.position().y(), lamp.position().z(), LAMP_ID,
                    Map.of("facing", lamp.facing().getSerializedName(), "powered", "false", "waterlogged", "false")));
        }
        writes.add(write(GENERATOR.x(), GENERATOR.y(), GENERATOR.z(), GENERATOR_ID,
                Map.of("facing", "east", "powered", "false", "waterlogged", "false")));
        // Clears the cell above the generator.
        writes.add(write(GENERATOR.x(), GENERATOR.y() + 1, GENERATOR.z(), "minecraft:air", Map.of()));
        // Tool cache at the chosen site; a chest gets air above it so it can open.
        writes.add(new LocalWrite(cache.position(), cache.block(), cache.properties(), TOOL_LOOT, null));
        if (cache.chest()) {
            LocalPosition position = cache.position();
            writes.add(write(position.x(), position.y() + 1, position.z(), "minecraft:air", Map.of()));
        }
        // Returned read-only; callers share the list but cannot change it.
        return Collections.unmodifiableList(writes);
    }

    /**
     * Uses cache index 0 only, so the other cache sites are absent from this set. Repeated
     * positions, such as the ladder cells inside the shell, collapse to one entry in first-listed
     * order.
     */
    static Set<LocalPosition> localCells() {
        LinkedHashSet<LocalPosition> cells = new LinkedHashSet<>();
        for (LocalWrite write : localPlan()) {
            cells.add(write.position());
        }
        return cells;
    }

    /**
     * Shorthand for a write with no loot table and no fallback.
     */
    private static LocalWrite write(int x, int y, int z, String block, Map<String, String> properties) {
        return new LocalWrite(new LocalPosition(x, y, z), block, properties, null, null);
    }

    /**
     * True only for z = 43 and x from 8 to 15, the eight columns the gate loop fills.
     */
    static boolean gateCell(int x, int z) {
        return z == GATE_MASTER.z() && x <= GATE_MASTER.x() && x > GATE_MASTER.x() - GATE_WIDTH;
    }

    /** Picks one of the cache sites from a hash of the frame origin. */
    static int cacheIndex(DtcV4CatalogTemplatePlan.PlacementFrame frame) {
        long x = frame.originX();
        long z = frame.originZ();
        long hash = x * 0x9E3779B97F4A7C15L + z * 0xC2B2AE3D27D4EB4FL;
        hash = (hash ^ (hash >>> 29)) * 0xBF58476D1CE4E5B9L;
        return (int) Math.floorMod(hash ^ (hash >>> 32), (long) CACHES.size());
    }

    /**
     * Converts a local cell through the frame's transform into a BlockPos.
     */
    static BlockPos world(DtcV4CatalogTemplatePlan.PlacementFrame frame, LocalPosition local) {
        DtcV4CatalogTemplatePlan.WorldPoint point = frame.transformWorldPoint(local);
        return new BlockPos(point.x(), point.y(), point.z());
    }

    /**
     * A NORTH frame is the unrotated layout; the other frame directions map to the matching
     * clockwise turn.
     */
    static Rotation rotation(DtcV4CatalogTemplatePlan.PlacementFrame frame) {
        return switch (frame.rotation()) {
            case NORTH -> Rotation.NONE;
            case EAST -> Rotation.CLOCKWISE_90;
            case SOUTH -> Rotation.CLOCKWISE_180;
            case WEST -> Rotation.COUNTERCLOCKWISE_90;
        };
    }

    /**
     * Returns null when neither the block nor its fallback resolves, and plan then skips the
     * write. Otherwise each property is applied in turn to the state.
     */
    private static BlockState resolve(Function<String, BlockState> registry, LocalWrite write) {
        BlockState state = registry.apply(write.block());
        // The fallback is tried only when the primary id gives null.
        if (state == null && write.fallback() != null) {
            state = registry.apply(write.fallback());
            if (state == null) {
                return null;
            }
        }
        if (state == null) {
            return null;
        }
        for (Map.Entry<String, String> property : write.properties().entrySet()) {
            state = withValue(state, property.getKey(), property.getValue());
        }
        return state;
    }

    /**
     * A property name the block does not define is ignored, so the same map can be applied to a
     * fallback block with fewer properties.
     */
    private static BlockState withValue(BlockState state, String name, String value) {
        Property<?> property = state.getBlock().getStateDefinition().getProperty(name);
        return property == null ? state : set(state, property, value);
    }

    /**
     * The type parameter ties the parsed value to the property's own type, which setValue needs; a
     * value that does not parse leaves the state unchanged.
     */
    private static <T extends Comparable<T>> BlockState set(
            BlockState state, Property<T> property, String value) {
        return property.getValue(value).map(typed -> state.setValue(property, typed)).orElse(state);
    }

    /**
     * Returns null for a malformed id, for an id with no registered block, and for any block whose
     * default state is air.
     */
    private static BlockState registryState(String id) {
        ResourceLocation location = ResourceLocation.tryParse(id);
        if (location == null) {
            return null;
        }
        // Air is special-cased because the air filter below would otherwise reject it, and the
        // shell's hollow and the cleared cells rely on air writes resolving.
        return "minecraft:air".equals(location.toString())
                ? Blocks.AIR.defaultBlockState()
                : BuiltInRegistries.BLOCK.getOptional(location)
                .map(Block::defaultBlockState).filter(state -> !state.isAir()).orElse(null);
    }
}

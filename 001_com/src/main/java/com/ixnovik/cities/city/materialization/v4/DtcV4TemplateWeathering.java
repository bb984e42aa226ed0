/*
 * Plans extra blocks that weather one catalog template building, such as roof crust and plants,
 * vines, ground cover, snow, cobwebs, fence tops and a mailbox, and returns them as world-space
 * additions. `plan` decodes every part's template into one local grid and marks filled cells. A
 * flood fill over that grid finds the open cells that reach the outside. Each placement pass then
 * proposes cells through one shared `Placer`, which turns local cells into world positions and
 * rotated states, enforces the addition ceiling, and keeps the first claim on each cell. Because
 * of that first-claim rule, the order of the passes decides which block wins a contested cell.
 */
package com.ixnovik.cities.city.materialization.v4;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.compat.DecorStandIns;

import de.calsator.world.port211.Port211;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * Plans biome-dependent weathering for a catalog template building: roof gardens, vines, ground cover,
 * snow and cobwebs, plus the trader's fence tops and a mailbox.
 *
 * <p>Interior and exterior are told apart by a flood fill of open cells from the sides and top of the
 * template's bounding grid; all additions are deterministic per building and position.
 */
public final class DtcV4TemplateWeathering {

    /** Hard ceiling on additions per building. */
    static final int MAX_ADDITIONS = 900;

    /** Ceiling for roof garden additions. */
    static final int MAX_ROOF_ADDITIONS = 320;

    /**
     * Height of the band above ground, from groundY + 1 to groundY + 8, that vines and cobwebs
     * search.
     */
    private static final int WALL_BAND_BLOCKS = 8;
    /**
     * A column's topmost solid block must be at least this far above the local ground level to
     * count as a roof.
     */
    private static final int MIN_ROOF_HEIGHT = 3;

    /** Columns kept clear along the edge of the grid when planting roofs. */
    private static final int ROOF_MARGIN = 1;

    private static final int ROOF_ACCESS_MARGIN = 2;

    /** Trader building, which gets fence tops and no roof garden or dead bushes. */
    static final String TRADER_BUILDING_ID = "b7_cities:haendler1";

    /** Netting block that receives a top piece. */
    static final String FENCE_NETTING_ID = "doomsday_decoration:ironnetting";

    /** Block placed on top of the netting. */
    static final String FENCE_TOP_ID = "doomsday_decoration:wiremesh_2";

    /** Replaceable lookups for the fence blocks. */
    static volatile String fenceNettingId = FENCE_NETTING_ID;
    /**
     * Both lookups are read once per `plan` call, and `volatile` makes a replacement from another
     * thread visible to later calls. This supplier yields null when the block is missing, and
     * `fenceTops` then places nothing.
     */
    static volatile Supplier<BlockState> fenceTop = () -> registryState(FENCE_TOP_ID);

    /** Doomsday Decoration's mailbox block. */
    static final String MAILBOX_BLOCK_ID = "doomsday_decoration:mailbox_1";

    /** Replaceable lookup for the mailbox block; yields null when the block is not registered. */
    static volatile Supplier<BlockState> mailboxBlock = DtcV4TemplateWeathering::doomsdayMailbox;

    /** One block to place, and the block it replaces, if any. */
    public record Addition(BlockPos position, BlockState state, BlockState replaces) {
        /**
         * Position and state are required; `replaces` may stay null when nothing specific is
         * overwritten.
         */
        public Addition {
            Objects.requireNonNull(position, "weathering position");
            Objects.requireNonNull(state, "weathering state");
        }

        /** Addition that replaces nothing. */
        public Addition(BlockPos pos, BlockState state) {
            // Delegates with a null replaced state.
            this(pos, state, null);
        }
    }

    /**
     * Only static members; no instances.
     */
    private DtcV4TemplateWeathering() {
    }

    /** Structure part plus its data-fixed template NBT. */
    public record DecodedPart(DtcV4CatalogTemplatePlan.PartSlice part, CompoundTag fixed) {

        /**
         * Both fields are required because `plan` reads each part's bounds and its palette and
         * block list.
         */
        public DecodedPart {
            Objects.requireNonNull(part, "structure part");
            Objects.requireNonNull(fixed, "data-fixed template tag");
        }
    }

    /**
     * Merges all parts into one grid, classifies cells, runs the flood fill, then runs the
     * placement passes in a fixed order: trader fence tops, mailbox, roof garden, then the biome
     * pass. Empty parts, an oversized grid or a template with no non-air block give an empty list.
     * `parts` and `extraPoints` must be non-null, since both are iterated without a check.
     */
    static List<Addition> plan(
            DtcV4CatalogTemplatePlan.BuildingSlice slice,
            List<DecodedPart> parts,
            DtcBiomeRole role,
            Set<DtcV4CatalogTemplatePlan.WorldPoint> extraPoints,
            HolderGetter<Block> blockLookup) {
        Objects.requireNonNull(slice, "building plan");
        Objects.requireNonNull(role, "biome role");
        Objects.requireNonNull(blockLookup, "block lookup");
        // With no parts the bounds below would stay at their MAX/MIN starting values, so the
        // method returns before building a grid.
        if (parts.isEmpty()) {
            return List.of();
        }

        // The union of all part bounds becomes the grid, so parts placed side by side share one
        // interior/exterior analysis.
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (DecodedPart part : parts) {
            CityBuildingMetadataAdapter.LocalBounds bounds = part.part().localBounds();
            minX = Math.min(minX, bounds.minimum().x());
            minY = Math.min(minY, bounds.minimum().y());
            minZ = Math.min(minZ, bounds.minimum().z());
            maxX = Math.max(maxX, bounds.maximum().x());
            maxY = Math.max(maxY, bounds.maximum().y());
            maxZ = Math.max(maxZ, bounds.maximum().z());
        }
        // Two extra layers above the highest part leave room for a crust and a plant on the
        // topmost roof, and keep the top layer open as a flood fill seed.
        Grid grid = new Grid(minX, minY, minZ, maxX, maxY + 2, maxZ);
        // Bounds memory for the BitSets and keeps `Grid.size()`, an int cast of the long volume,
        // well inside int range.
        if (grid.volume() > 4_000_000) {
            return List.of();
        }

        Map<Integer, BlockState> solid = new HashMap<>();
        Set<Integer> doors = new HashSet<>();
        Set<Integer> openings = new HashSet<>();
        for (DecodedPart part : parts) {
            // Palette indices in the block list refer to this part's own palette, so states are
            // resolved per part. A palette entry that is not a compound makes `orElseThrow` throw
            // `NoSuchElementException`.
            ListTag palette = Port211.getListOrEmpty(part.fixed(), "palette");
            BlockState[] states = new BlockState[palette.size()];
            for (int index = 0; index < palette.size(); index++) {
                states[index] = NbtUtils.readBlockState(
                        blockLookup,
                        Port211.getCompound(palette, index).orElseThrow());
            }
            CityBuildingMetadataAdapter.LocalPosition offset = part.part().localBounds().minimum();
            for (Tag raw : Port211.getListOrEmpty(part.fixed(), "blocks")) {
                // An entry that is not a `CompoundTag` throws `ClassCastException` here.
                CompoundTag block = (CompoundTag) raw;
                ListTag at = Port211.getListOrEmpty(block, "pos");
                // A missing position component counts as zero before the part's minimum offset is
                // added.
                int x = offset.x() + Port211.getInt(at, 0).orElse(0);
                int y = offset.y() + Port211.getInt(at, 1).orElse(0);
                int z = offset.z() + Port211.getInt(at, 2).orElse(0);
                // A missing state reads as -1, which the next check drops together with
                // out-of-range palette indices, cells outside the grid and air.
                int state = Port211.getInt(block, "state").orElse(-1);
                if (state < 0 || state >= states.length || !grid.contains(x, y, z) || states[state].isAir()) {
                    continue;
                }
                int id = grid.index(x, y, z);
                // When parts overlap, the later part's state replaces the earlier one at that
                // cell.
                solid.put(id, states[state]);
                // Cells are classified by substring of the registry path: any "door" except
                // "trapdoor" is a door, while trapdoors, ladders, hatches and scaffolding count as
                // openings that the roof garden keeps clear.
                String path = BuiltInRegistries.BLOCK.getKey(states[state].getBlock()).getPath();
                if (path.contains("door") && !path.contains("trapdoor")) {
                    doors.add(id);
                }
                if (path.contains("trapdoor") || path.contains("ladder") || path.contains("hatch")
                        || path.contains("scaffolding")) {
                    openings.add(id);
                }
            }
        }
        // A template made only of air, or of indices that were dropped, has nothing to weather.
        if (solid.isEmpty()) {
            return List.of();
        }

        // `filled` mirrors the keys of `solid` as a bit per cell for fast lookups in the fill and
        // in every pass.
        BitSet filled = new BitSet(grid.size());
        solid.keySet().forEach(index -> filled.set(index));
        // Flood fill of open cells reachable from the sides and the top of the grid.
        BitSet exterior = new BitSet(grid.size());
        ArrayDeque<Integer> frontier = new ArrayDeque<>();
        for (int x = grid.minX; x <= grid.maxX; x++) {
            for (int z = grid.minZ; z <= grid.maxZ; z++) {
                for (int y = grid.minY; y <= grid.maxY; y++) {
                    // Seeds are the open cells on the four side faces and the top layer. The
                    // bottom layer is not seeded, so a cell under the building is exterior only if
                    // an open path reaches it from the sides or the top.
                    boolean rind = x == grid.minX || x == grid.maxX || z == grid.minZ || z == grid.maxZ
                            || y == grid.maxY;
                    if (!rind) {
                        continue;
                    }
                    int id = grid.index(x, y, z);
                    // Marking a cell when it is queued, not when it is polled, keeps each cell in
                    // the queue at most once.
                    if (!filled.get(id) && !exterior.get(id)) {
                        exterior.set(id);
                        frontier.add(id);
                    }
                }
            }
        }
        // Offsets for the six face neighbours; diagonal gaps do not connect open space.
        int[] dx = {1, -1, 0, 0, 0, 0};
        int[] dy = {0, 0, 1, -1, 0, 0};
        int[] dz = {0, 0, 0, 0, 1, -1};
        // Breadth-first spread through open cells. Cells left unmarked are either filled or
        // enclosed interior, and the passes that test `exterior` skip them.
        while (!frontier.isEmpty()) {
            int id = frontier.poll();
            int x = grid.x(id);
            int y = grid.y(id);
            int z = grid.z(id);
            for (int direction = 0; direction < 6; direction++) {
                int nx = x + dx[direction];
                int ny = y + dy[direction];
                int nz = z + dz[direction];
                if (grid.contains(nx, ny, nz)) {
                    int next = grid.index(nx, ny, nz);
                    if (!filled.get(next) && !exterior.get(next)) {
                        exterior.set(next);
                        frontier.add(next);
                    }
                }
            }
        }

        // Each door cell reserves a 3 by 4 by 3 box, one below to two above, and the placer
        // rejects every cell in it, so no pass blocks a doorway.
        Set<Integer> entrance = new HashSet<>();
        for (int door : doors) {
            int x = grid.x(door);
            int y = grid.y(door);
            int z = grid.z(door);
            for (int ex = -1; ex <= 1; ex++) {
                for (int ey = -1; ey <= 2; ey++) {
                    for (int ez = -1; ez <= 1; ez++) {
                        if (grid.contains(x + ex, y + ey, z + ez)) {
                            entrance.add(grid.index(x + ex, y + ey, z + ez));
                        }
                    }
                }
            }
        }
        // World positions kept clear around the given points.
        Set<Long> reserved = new HashSet<>();
        // The same box shape is reserved around each extra point, keyed by world position because
        // the points are already in world space.
        for (DtcV4CatalogTemplatePlan.WorldPoint point : extraPoints) {
            for (int ex = -1; ex <= 1; ex++) {
                for (int ey = -1; ey <= 2; ey++) {
                    for (int ez = -1; ez <= 1; ez++) {
                        reserved.add(BlockPos.asLong(point.x() + ex, point.y() + ey, point.z() + ez));
                    }
                }
            }
        }
        // Converts the world road surface height into the template's local Y, the level every
        // ground-based pass measures from.
        int groundY = slice.worldRoadSurfaceY() - slice.frame().localZeroWorldY();
        // The seed depends on the building id, the frame origin and the biome role, so the same
        // building at the same spot always weathers identically, while a move or a biome change
        // gives a different result. Each pass XORs it with its own constant so the passes do not
        // share random choices.
        long seed = mix(
                slice.buildingId().toString().hashCode(),
                slice.frame().originX(),
                slice.frame().originZ(),
                role.ordinal());
        // Template states are authored for the unrotated template; this rotation is applied to
        // each placed state so that facing properties match the rotated frame.
        Rotation rotation = switch (slice.frame().rotation()) {
            case NORTH -> Rotation.NONE;
            case EAST -> Rotation.CLOCKWISE_90;
            case SOUTH -> Rotation.CLOCKWISE_180;
            case WEST -> Rotation.COUNTERCLOCKWISE_90;
        };

        List<Addition> result = new ArrayList<>();
        Set<Integer> claimed = new HashSet<>();
        // Gate for every pass. A cell is dropped once 900 additions exist, when an earlier pass
        // already claimed it, when it is in a door's entrance box or when its world position is
        // reserved; otherwise it is claimed and converted. The drop is silent, so the passes never
        // learn whether a cell was taken.
        Placer place = (id, state, previous) -> {
            if (result.size() >= MAX_ADDITIONS || claimed.contains(id) || entrance.contains(id)) {
                return;
            }
            int x = grid.x(id);
            int y = grid.y(id);
            int z = grid.z(id);
            CityBuildingMetadataAdapter.LocalPosition source =
                    new CityBuildingMetadataAdapter.LocalPosition(x, y, z);
            DtcV4CatalogTemplatePlan.WorldPoint target = slice.frame().transformWorldPoint(source);
            if (reserved.contains(BlockPos.asLong(target.x(), target.y(), target.z()))) {
                return;
            }
            claimed.add(id);
            result.add(new Addition(
                    new BlockPos(target.x(), target.y(), target.z()),
                    state.rotate(rotation),
                    previous == null ? null : previous.rotate(rotation)));
        };

        // Fence tops run first so they win their cells over every later pass.
        if (TRADER_BUILDING_ID.equals(slice.buildingId().toString())) {
            fenceTops(grid, filled, solid, fenceTop.get(), place);
        }

        // The mailbox goes into a free exterior cell along the anchor's facing.
        slice.mailboxAnchor().ifPresent(anchor -> {
            // A null state means the mailbox block is not available, and no mailbox is planned.
            BlockState mailbox = mailboxBlock.get();
            if (mailbox == null) {
                return;
            }
            // Converts the anchor's facing by constant name; a name with no matching `Direction`
            // would throw `IllegalArgumentException`.
            Direction facing = Direction.valueOf(anchor.facing().name());
            // The entrance cells go in as the excluded set, and only the anchor's x and z are
            // used; the height comes from `groundY`.
            int[] spot = mailboxCell(
                    grid,
                    filled,
                    exterior,
                    solid,
                    entrance,
                    groundY,
                    anchor.position().x(),
                    anchor.position().z(),
                    facing,
                    (seed & 1L) == 0L);
            if (spot != null) {
                place.place(grid.index(spot[0], spot[1], spot[2]), withFacing(mailbox, facing));
            }
        });

        // The trader building gets no roof garden and no dead bushes; its snow, vines, moss
        // carpets and cobwebs still run.
        boolean trader = TRADER_BUILDING_ID.equals(slice.buildingId().toString());
        if (!trader) {
            roofGarden(
                    grid,
                    filled,
                    solid,
                    openings,
                    doors,
                    groundY,
                    seed ^ 0x6a09e667f3bcc909L,
                    role,
                    place,
                    result);
        }

        // Each role gets its own ground-level passes after the roof garden. Ground cover chances
        // are per column, so 0.045 means about one eligible column in twenty-two gets a dead bush.
        switch (role) {
            case PINE_FOREST -> {
                vines(grid, filled, exterior, solid, groundY, seed, place);
                groundCover(
                        grid,
                        filled,
                        exterior,
                        solid,
                        groundY,
                        seed ^ 0x5deece66dL,
                        Blocks.MOSS_CARPET.defaultBlockState(),
                        0.16,
                        true,
                        place);
            }
            case BURNT_FOREST -> {
                if (!trader) {
                    groundCover(
                            grid,
                            filled,
                            exterior,
                            solid,
                            groundY,
                            seed ^ 0x9e3779b9L,
                            Blocks.DEAD_BUSH.defaultBlockState(),
                            0.045,
                            false,
                            place);
                }
                cobwebs(grid, filled, exterior, groundY, seed ^ 0x7f4a7c15L, 0.045, place);
            }
            case DESERT -> {
                if (!trader) {
                    groundCover(
                            grid,
                            filled,
                            exterior,
                            solid,
                            groundY,
                            seed ^ 0x9e3779b9L,
                            Blocks.DEAD_BUSH.defaultBlockState(),
                            0.06,
                            false,
                            place);
                }
            }
            case SNOW -> snow(grid, filled, exterior, groundY, seed ^ 0x2545f491L, place);
            case RADIOACTIVE_WASTELAND -> {
                if (!trader) {
                    groundCover(
                            grid,
                            filled,
                            exterior,
                            solid,
                            groundY,
                            seed ^ 0x9e3779b9L,
                            Blocks.DEAD_BUSH.defaultBlockState(),
                            0.05,
                            false,
                            place);
                }
                cobwebs(grid, filled, exterior, groundY, seed ^ 0x7f4a7c15L, 0.06, place);
            }
        }
        // The caller gets a read-only view of the accumulated list.
        return Collections.unmodifiableList(result);
    }

    /** Default state of a registered block, or null when it is missing or air. */
    private static BlockState registryState(String id) {
        // A string that does not parse, an unregistered id and a block whose default state is air
        // all give null.
        ResourceLocation location = ResourceLocation.tryParse(id);
        return location == null ? null
                : BuiltInRegistries.BLOCK.getOptional(location)
                        .map(Block::defaultBlockState)
                        .filter(state -> !state.isAir())
                        .orElse(null);
    }

    /** Places the fence top in every free cell above a netting block, copying the netting's facing. */
    private static void fenceTops(Grid grid, BitSet filled, Map<Integer, BlockState> solid,
            BlockState top, Placer place) {
        // Without a registered top block, the trader simply gets no fence tops.
        if (top == null) {
            return;
        }
        for (Map.Entry<Integer, BlockState> entry : solid.entrySet()) {
            // The netting is matched through the id that `DecorStandIns.tableId` reports for the
            // state, compared with the replaceable `fenceNettingId`.
            if (!fenceNettingId.equals(DecorStandIns.tableId(entry.getValue()))) {
                continue;
            }
            int id = entry.getKey();
            int x = grid.x(id);
            int y = grid.y(id);
            int z = grid.z(id);
            // The cell above must exist and be empty; the two headroom layers of the grid leave
            // room even above the highest netting.
            if (!grid.contains(x, y + 1, z)) {
                continue;
            }
            int topId = grid.index(x, y + 1, z);
            if (filled.get(topId)) {
                continue;
            }
            BlockState state = top;
            // Facing is copied only when both the netting and the top block define a "facing"
            // property; otherwise the top keeps its default state.
            Property<?> facing = entry.getValue().getBlock().getStateDefinition().getProperty("facing");
            if (facing != null && entry.getValue().hasProperty(facing)
                    && top.getBlock().getStateDefinition().getProperty("facing") != null) {
                state = copyFacing(entry.getValue(), top);
            }
            place.place(topId, state);
        }
    }

    /**
     * Raw types let one block's facing be copied to another whose property type differs. The value
     * travels by its serialized name, and if the target does not accept that name, `to` is
     * returned unchanged.
     */
    private static BlockState copyFacing(BlockState from, BlockState to) {
        Property fromFacing = from.getBlock().getStateDefinition().getProperty("facing");
        Property toFacing = to.getBlock().getStateDefinition().getProperty("facing");
        if (fromFacing == null || toFacing == null) {
            return to;
        }
        // `getName` serializes the source value, for example "north", and `getValue` parses that
        // name with the target property.
        Optional value = toFacing.getValue(fromFacing.getName(from.getValue(fromFacing)));
        if (value.isEmpty()) {
            return to;
        }
        return (BlockState) to.setValue(toFacing, (Comparable) value.get());
    }

    /** Null when the mailbox block is not registered. */
    private static BlockState doomsdayMailbox() {
        // Same lookup rules as `registryState`, applied to the mailbox id.
        ResourceLocation id = ResourceLocation.tryParse(MAILBOX_BLOCK_ID);
        return id == null ? null
                : BuiltInRegistries.BLOCK.getOptional(id)
                        .map(Block::defaultBlockState)
                        .filter(state -> !state.isAir())
                        .orElse(null);
    }

    /**
     * Sets the facing by its serialized name when the block has a "facing" property that accepts
     * it, and clears "waterlogged" when present, so the mailbox is placed dry.
     */
    private static BlockState withFacing(BlockState state, Direction facing) {
        Property<?> property = state.getBlock().getStateDefinition().getProperty("facing");
        if (property != null) {
            state = withValue(state, property, facing.getSerializedName());
        }
        property = state.getBlock().getStateDefinition().getProperty("waterlogged");
        return property == null ? state : withValue(state, property, "false");
    }

    /**
     * A string the property does not accept leaves the state unchanged instead of throwing.
     */
    private static <T extends Comparable<T>> BlockState withValue(
            BlockState state, Property<T> property, String value) {
        return property.getValue(value)
                .map(typed -> state.setValue(property, typed))
                .orElse(state);
    }

    /**
     * Cell for the mailbox one above ground: open exterior air over a full block, with free space
     * above, outside the given cells, two or three blocks to the side of the facing ray and up to
     * four steps back from where that ray leaves the grid.
     */
    static int[] mailboxCell(
            Grid grid,
            BitSet filled,
            BitSet exterior,
            Map<Integer, BlockState> solid,
            Set<Integer> openings,
            int groundY,
            int nearestX,
            int nearestZ,
            Direction facing,
            boolean spinePositive) {
        // The mailbox always sits one block above the local ground level.
        int y = groundY + 1;
        int stepX = facing.getStepX();
        int stepZ = facing.getStepZ();
        // `across` is the clockwise side of the facing; for EAST it is SOUTH, so a positive side
        // offset moves toward +z.
        Direction across = facing.getClockWise();
        int acrossX = across.getStepX();
        int acrossZ = across.getStepZ();

        // Counts how many steps the ray from the anchor stays inside the grid, capped at 96. For
        // an anchor at x = 5 facing east in a grid with maxX = 12, steps 1 to 7 are inside, so
        // `facadeRun` is 7.
        int facadeRun = 0;
        for (int steps = 1; steps <= 96; steps++) {
            if (!grid.contains(nearestX + stepX * steps, y, nearestZ + stepZ * steps)) {
                break;
            }
            facadeRun = steps;
        }

        // Tries two blocks to each side before three, in the order picked by `spinePositive`.
        int[] sideOffsets = spinePositive ? new int[] {2, -2, 3, -3} : new int[] {-2, 2, -3, 3};
        // Starts at the last cell inside the grid along the ray and moves back toward the anchor
        // by up to four cells. In the example, run is 7, 6, 5, 4 and 3, giving x from 12 down to
        // 8.
        for (int inset = 0; inset <= 4; inset++) {
            int run = facadeRun - inset;
            // Candidates closer than two steps from the anchor are never used, which also ends the
            // search early for short rays.
            if (run < 2) {
                break;
            }
            for (int side : sideOffsets) {
                int x = nearestX + stepX * run + acrossX * side;
                int z = nearestZ + stepZ * run + acrossZ * side;
                // The cells below and above must exist because both are read next.
                if (!grid.contains(x, y - 1, z) || !grid.contains(x, y + 1, z)) {
                    continue;
                }
                int cell = grid.index(x, y, z);
                // The cell must be empty and reachable from outside, must not be in the excluded
                // set, and must have free space above.
                if (filled.get(cell) || !exterior.get(cell) || openings.contains(cell)
                        || filled.get(grid.index(x, y + 1, z))) {
                    continue;
                }
                // Only a full collision cube counts as backing, so slabs, stairs or an empty cell
                // below reject the spot.
                BlockState backing = solid.get(grid.index(x, y - 1, z));
                if (backing != null
                        && backing.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO)) {
                    return new int[] {x, y, z};
                }
            }
        }
        // Null tells the caller to place no mailbox.
        return null;
    }

    /** Roof crust, fringe and plant palette for one biome. */
    private record RoofFlora(
            BlockState crust,
            BlockState altCrust,
            double altCrustShare,
            double threshold,
            BlockState fringe,
            double fringeChance,
            List<Map.Entry<Double, BlockState>> plants) {
    }

    /** Roof garden palette for each biome role. */
    private static RoofFlora roofFlora(DtcBiomeRole role) {
        // Air as fringe, as in the desert entry, disables the fringe band.
        BlockState none = Blocks.AIR.defaultBlockState();
        return switch (role) {
            // Fields in order: crust, alternative crust, share of columns that use the
            // alternative, noise threshold for a patch, fringe block, fringe chance, and
            // cumulative plant table. A higher threshold gives sparser patches, so pine roofs with
            // 0.46 are covered more than burnt ones with 0.54.
            case PINE_FOREST -> new RoofFlora(
                    Blocks.MOSS_BLOCK.defaultBlockState(),
                    Blocks.ROOTED_DIRT.defaultBlockState(),
                    0.30,
                    0.46,
                    Blocks.MOSS_CARPET.defaultBlockState(),
                    0.50,
                    plants(
                            0.40, Blocks.SHORT_GRASS.defaultBlockState(),
                            0.14, Blocks.FERN.defaultBlockState(),
                            0.10, Blocks.MOSS_CARPET.defaultBlockState(),
                            0.06, Blocks.FERN.defaultBlockState(),
                            0.05, Blocks.BROWN_CARPET.defaultBlockState(),
                            0.01, Blocks.BROWN_MUSHROOM.defaultBlockState()));
            case BURNT_FOREST -> new RoofFlora(
                    Blocks.COARSE_DIRT.defaultBlockState(),
                    Blocks.ROOTED_DIRT.defaultBlockState(),
                    0.20,
                    0.54,
                    Blocks.BROWN_CARPET.defaultBlockState(),
                    0.35,
                    plants(
                            0.25, Blocks.DEAD_BUSH.defaultBlockState(),
                            0.12, Blocks.DEAD_BUSH.defaultBlockState(),
                            0.08, Blocks.BROWN_CARPET.defaultBlockState(),
                            0.02, Blocks.BROWN_MUSHROOM.defaultBlockState()));
            case DESERT -> new RoofFlora(
                    Blocks.SAND.defaultBlockState(),
                    Blocks.SAND.defaultBlockState(),
                    0.0,
                    0.54,
                    none,
                    0.0,
                    plants(
                            0.20, Blocks.DEAD_BUSH.defaultBlockState(),
                            0.10, Blocks.DEAD_BUSH.defaultBlockState()));
            case SNOW -> new RoofFlora(
                    Blocks.MOSS_BLOCK.defaultBlockState(),
                    Blocks.COARSE_DIRT.defaultBlockState(),
                    0.30,
                    0.52,
                    Blocks.MOSS_CARPET.defaultBlockState(),
                    0.30,
                    plants(
                            0.65, Blocks.SNOW.defaultBlockState(),
                            0.10, Blocks.FERN.defaultBlockState(),
                            0.04, Blocks.SHORT_GRASS.defaultBlockState()));
            case RADIOACTIVE_WASTELAND -> new RoofFlora(
                    Blocks.COARSE_DIRT.defaultBlockState(),
                    Blocks.GRAVEL.defaultBlockState(),
                    0.35,
                    0.54,
                    Blocks.BROWN_CARPET.defaultBlockState(),
                    0.25,
                    plants(
                            0.20, Blocks.DEAD_BUSH.defaultBlockState(),
                            0.10, Blocks.DEAD_BUSH.defaultBlockState(),
                            0.03, Blocks.BROWN_MUSHROOM.defaultBlockState(),
                            0.02, Blocks.RED_MUSHROOM.defaultBlockState()));
        };
    }

    /** Non-falling stand-in for a crust block: sand becomes sandstone, gravel coarse dirt. */
    static BlockState supportedCrust(BlockState carpet) {
        // Used when the crust replaces a bottom slab. Sand and gravel fall when nothing holds them
        // up, so they are swapped for blocks that stay in place.
        if (carpet.is(Blocks.SAND)) {
            return Blocks.SANDSTONE.defaultBlockState();
        }
        if (carpet.is(Blocks.RED_SAND)) {
            return Blocks.RED_SANDSTONE.defaultBlockState();
        }
        if (carpet.is(Blocks.GRAVEL)) {
            return Blocks.COARSE_DIRT.defaultBlockState();
        }
        return carpet;
    }

    /**
     * Takes alternating weight and state arguments and stores cumulative upper bounds. The pine
     * table becomes 0.40, 0.54, 0.64, 0.70, 0.75 and 0.76, so a roll of 0.50 picks a fern and any
     * roll of 0.76 or more places no plant. An odd argument count or a wrong type fails with an
     * array or cast exception.
     */
    private static List<Map.Entry<Double, BlockState>> plants(Object... entries) {
        List<Map.Entry<Double, BlockState>> built = new ArrayList<>();
        double end = 0.0;
        for (int index = 0; index < entries.length; index += 2) {
            end += (Double) entries[index];
            built.add(Map.entry(end, (BlockState) entries[index + 1]));
        }
        // Bounds above 1 would leave entries that can never be reached by a roll in [0,1), so such
        // a table is rejected.
        if (end > 1.0) {
            throw new IllegalStateException("roof plant weights exceed 1");
        }
        return Collections.unmodifiableList(built);
    }

    /**
     * Lays a biome crust over flat roof patches picked by coverage noise and may put a plant on top,
     * one column at a time. Columns near doors and openings stay clear.
     */
    private static void roofGarden(
            Grid grid,
            BitSet filled,
            Map<Integer, BlockState> solid,
            Set<Integer> openings,
            Set<Integer> doors,
            int groundY,
            long seed,
            DtcBiomeRole role,
            Placer place,
            List<Addition> result) {
        int width = grid.width();
        int depth = grid.depth();
        // Doubled surface height of flat roof columns (half-block precision), else MIN_VALUE.
        int[][] topSolid = new int[width][depth];
        // Topmost solid Y of every column, flat or not.
        int[][] anyTop = new int[width][depth];
        for (int x = grid.minX; x <= grid.maxX; x++) {
            for (int z = grid.minZ; z <= grid.maxZ; z++) {
                int top = Integer.MIN_VALUE;
                // Starts two layers below the top because those headroom layers never hold
                // template blocks. A column with no solid block keeps top at MIN_VALUE.
                for (int y = grid.maxY - 2; y >= grid.minY; y--) {
                    if (filled.get(grid.index(x, y, z))) {
                        top = y;
                        break;
                    }
                }
                int flatY = Integer.MIN_VALUE;
                // Roofs lower than three blocks above ground are skipped, which keeps awnings and
                // ground-level slabs bare.
                if (top != Integer.MIN_VALUE && top >= groundY + MIN_ROOF_HEIGHT) {
                    BlockState cap = solid.get(grid.index(x, top, z));
                    // Doubling keeps half-block surfaces as integers. A full block or top slab at
                    // y = 10 has its surface at 11, stored as 22, and a bottom slab at y = 10 has
                    // its surface at 10.5, stored as 21.
                    if (isFlatRoof(cap) || isTopSlabRoof(cap)) {
                        flatY = 2 * (top + 1);
                    } else if (isBottomSlabRoof(cap)) {
                        flatY = 2 * top + 1;
                    }
                }
                topSolid[x - grid.minX][z - grid.minZ] = flatY;
                anyTop[x - grid.minX][z - grid.minZ] = top;
            }
        }
        // Columns within two blocks of a ladder, hatch, trapdoor or scaffolding, and within one
        // block of a door, are kept bare so that roof access stays open.
        Set<Long> forbidden = new HashSet<>();
        for (int index : openings) {
            int ox = grid.x(index);
            int oz = grid.z(index);
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    forbidden.add(columnKey(ox + dx, oz + dz));
                }
            }
        }
        for (int index : doors) {
            int ox = grid.x(index);
            int oz = grid.z(index);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    forbidden.add(columnKey(ox + dx, oz + dz));
                }
            }
        }

        RoofFlora flora = roofFlora(role);
        // The roof ceiling counts only additions made in this pass. It is checked before each
        // column, and one column can add both a crust and a plant.
        int before = result.size();
        for (int x = grid.minX + ROOF_MARGIN; x <= grid.maxX - ROOF_MARGIN; x++) {
            for (int z = grid.minZ + ROOF_MARGIN; z <= grid.maxZ - ROOF_MARGIN; z++) {
                if (result.size() - before >= MAX_ROOF_ADDITIONS) {
                    return;
                }
                int flatY = topSolid[x - grid.minX][z - grid.minZ];
                // A column needs a valid roof height, must be clear of access columns, and needs
                // all eight neighbours at the same doubled height, so edges and steps are left
                // bare.
                if (flatY == Integer.MIN_VALUE || forbidden.contains(columnKey(x, z))
                        || !flatAround(topSolid, grid, x, z, flatY)) {
                    continue;
                }

                int top = anyTop[x - grid.minX][z - grid.minZ];
                // Odd heights mark a bottom-slab roof; the crust then takes the slab's own cell.
                boolean planted = (flatY & 1) == 1;
                // Patch noise picks connected areas to cover, while the per-column hash drives the
                // smaller choices: alternative crust, plant roll, snow depth and fringe roll.
                double noise = patchNoise(seed, x, z);
                long cell = hash(seed ^ 0x3c6ef372fe94f82bL, x, z, top);
                // On a bottom-slab roof the crust takes the slab's own cell, so the surface rises
                // by half a block, and the slab is recorded as the replaced state. Elsewhere the
                // crust sits on top of the roof.
                int crustY = planted ? top : top + 1;
                int crustIndex = grid.index(x, crustY, z);
                if (noise >= flora.threshold) {
                    BlockState carpet = unit(cell) < flora.altCrustShare ? flora.altCrust : flora.crust;
                    if (planted) {
                        place.place(crustIndex, supportedCrust(carpet), solid.get(grid.index(x, top, z)));
                    } else {
                        place.place(crustIndex, carpet);
                    }
                    // Shifting and XORing the column hash gives the plant roll bits that are
                    // separate from the crust share roll.
                    double pick = unit(cell >>> 7 ^ 0x9e3779b97f4a7c15L);
                    for (Map.Entry<Double, BlockState> plant : flora.plants()) {
                        if (pick < plant.getKey()) {
                            BlockState state = plant.getValue();
                            // Snow from the plant table gets two layers for about a quarter of the
                            // columns and one for the rest.
                            if (state.is(Blocks.SNOW)) {
                                state = state.setValue(
                                        SnowLayerBlock.LAYERS,
                                        unit(cell >>> 21) < 0.25 ? 2 : 1);
                            }
                            // The plant needs a cell inside the grid, which the two headroom
                            // layers give even on the topmost roof.
                            if (grid.contains(x, crustY + 1, z)) {
                                place.place(grid.index(x, crustY + 1, z), state);
                            }
                            break;
                        }
                    }
                } else if (!planted
                        && noise >= flora.threshold - 0.07
                        && !flora.fringe.isAir()
                        && unit(cell >>> 13) < flora.fringeChance) {
                    place.place(crustIndex, flora.fringe);
                }
            }
        }
    }

    /** Whether the column and its eight neighbours all lie inside the grid at the given roof height. */
    private static boolean flatAround(int[][] topSolid, Grid grid, int x, int z, int flatY) {
        // Neighbours outside the grid make the column fail, so the outer ring of columns never
        // qualifies.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                int nx = x + dx;
                int nz = z + dz;
                if (nx < grid.minX || nx > grid.maxX || nz < grid.minZ || nz > grid.maxZ) {
                    return false;
                }
                if (topSolid[nx - grid.minX][nz - grid.minZ] != flatY) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Non-waterlogged top slab. */
    static boolean isTopSlabRoof(BlockState state) {
        return slabOfType(state, SlabType.TOP);
    }

    /** Non-waterlogged bottom slab. */
    static boolean isBottomSlabRoof(BlockState state) {
        return slabOfType(state, SlabType.BOTTOM);
    }

    /**
     * Slabs are found by path, which also excludes glass slabs. Waterlogged slabs are refused, and
     * a null or air state gives false.
     */
    private static boolean slabOfType(BlockState state, SlabType type) {
        if (state == null || state.isAir()) {
            return false;
        }
        String path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        if (!path.contains("slab") || path.contains("glass")) {
            return false;
        }
        EnumProperty<SlabType> slabType = BlockStateProperties.SLAB_TYPE;
        return state.hasProperty(slabType)
                && state.getValue(slabType) == type
                && (!state.hasProperty(BlockStateProperties.WATERLOGGED)
                        || !state.getValue(BlockStateProperties.WATERLOGGED));
    }

    /** Coverage noise in [0,1): two blended value-noise lattices. */
    static double patchNoise(long seed, int x, int z) {
        // The two lattice values are in [0,1) and their weights add up to 1, so the result stays
        // in [0,1). The cell-5 lattice gives broad patches and the cell-2 lattice adds finer
        // variation.
        return 0.72 * lattice(seed, x, z, 5) + 0.28 * lattice(seed ^ 0xbb67ae8584caa73bL, x, z, 2);
    }

    /** Bilinear value noise on a lattice of the given cell size. */
    private static double lattice(long seed, int x, int z, int cell) {
        // `floorDiv` keeps negative coordinates in the right cell. For x = -1 and cell 5, cellX is
        // -1 and tx is 0.8, while x = 7 gives cellX 1 and tx 0.4.
        int cellX = Math.floorDiv(x, cell);
        int cellZ = Math.floorDiv(z, cell);
        double tx = (double) (x - cellX * cell) / cell;
        double tz = (double) (z - cellZ * cell) / cell;
        // The cell size is also hashed, so lattices of different cell sizes draw different corner
        // values even under the same seed.
        double v00 = unit(hash(seed, cellX, cellZ, cell));
        double v10 = unit(hash(seed, cellX + 1, cellZ, cell));
        double v01 = unit(hash(seed, cellX, cellZ + 1, cell));
        double v11 = unit(hash(seed, cellX + 1, cellZ + 1, cell));
        double x0 = v00 + (v10 - v00) * tx;
        double x1 = v01 + (v11 - v01) * tx;
        return x0 + (x1 - x0) * tz;
    }

    private static long columnKey(int x, int z) {
        // x fills the upper 32 bits and z the lower 32 bits, with z masked so that a negative z
        // does not flip the upper bits.
        return ((long) x << 32) ^ (z & 0xffff_ffffL);
    }

    /** Full-block or double-slab cap that is not glass, leaves, stairs, fences or similar. */
    static boolean isFlatRoof(BlockState state) {
        if (state == null || state.isAir()) {
            return false;
        }
        String path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        // Transparent, thin, sloped or partial caps are excluded by path, so the crust is only
        // laid on solid surfaces.
        if (path.contains("glass") || path.contains("leaves") || path.contains("stairs")
                || path.contains("fence") || path.contains("wall") || path.contains("pane")
                || path.contains("trapdoor") || path.contains("carpet") || path.contains("snow")) {
            return false;
        }
        // Half slabs are handled by the slab checks, so a slab counts as flat here only when it is
        // a double slab.
        if (path.contains("slab")) {
            return state.hasProperty(BlockStateProperties.SLAB_TYPE)
                    && state.getValue(BlockStateProperties.SLAB_TYPE) == SlabType.DOUBLE;
        }
        return state.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
    }

    private static void vines(
            Grid grid,
            BitSet filled,
            BitSet exterior,
            Map<Integer, BlockState> solid,
            int groundY,
            long seed,
            Placer place) {
        // Each column can start one vine run for each of the four directions, and the vine hangs
        // in that column against the wall block next to it.
        Direction[] directions = {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};
        for (int x = grid.minX; x <= grid.maxX; x++) {
            for (int z = grid.minZ; z <= grid.maxZ; z++) {
                for (Direction direction : directions) {
                    long cell = hash(seed, x, z, direction.ordinal());
                    // About 7 percent of column and direction pairs try to grow a vine.
                    if (unit(cell) >= 0.07) {
                        continue;
                    }
                    // `cell >>> 8` is non-negative, so the remainder is 0 to 4 and the length is 2
                    // to 6 blocks.
                    int length = 2 + (int) ((cell >>> 8) % 5);
                    int grown = 0;
                    boolean fixed = false;
                    for (int y = groundY + 1; y <= groundY + WALL_BAND_BLOCKS && grown < length; y++) {
                        if (!grid.contains(x, y, z)) {
                            break;
                        }
                        int index = grid.index(x, y, z);
                        int wallX = x + direction.getStepX();
                        int wallZ = z + direction.getStepZ();
                        // A vine cell must be open exterior air with a wall block in the vine's
                        // direction at the same height.
                        boolean anchored = exterior.get(index)
                                && !filled.get(index)
                                && grid.contains(wallX, y, wallZ)
                                && isWall(solid.get(grid.index(wallX, y, wallZ)));
                        if (!anchored) {
                            // Keep searching upward until the run starts; stop once it is broken.
                            if (fixed) {
                                break;
                            }
                            continue;
                        }
                        fixed = true;
                        // Setting only the face toward the wall attaches the vine to it. If a
                        // second direction reaches a cell that is already claimed, the placer
                        // drops it, so a cell keeps its first face.
                        place.place(
                                index,
                                Blocks.VINE.defaultBlockState()
                                        .setValue(VineBlock.getPropertyForFace(direction), true));
                        grown++;
                    }
                }
            }
        }
    }

    private static void groundCover(
            Grid grid,
            BitSet filled,
            BitSet exterior,
            Map<Integer, BlockState> solid,
            int groundY,
            long seed,
            BlockState state,
            double chance,
            boolean nearWall,
            Placer place) {
        for (int x = grid.minX; x <= grid.maxX; x++) {
            for (int z = grid.minZ; z <= grid.maxZ; z++) {
                // Searches up to three layers above ground for the first exterior air cell resting
                // on a ground block, optionally also next to a wall.
                for (int y = groundY + 1; y <= groundY + 3; y++) {
                    if (!grid.contains(x, y, z) || !grid.contains(x, y - 1, z)) {
                        continue;
                    }
                    int above = grid.index(x, y, z);
                    int below = grid.index(x, y - 1, z);
                    if (!filled.get(above) && exterior.get(above) && isGround(solid.get(below))
                            && (!nearWall || touchesWall(grid, solid, x, y, z))) {
                        // Only the first qualifying cell in a column is rolled, and the loop stops
                        // whether or not the roll places a block, so a column gets at most one
                        // piece.
                        if (unit(hash(seed, x, z, y)) < chance) {
                            place.place(above, state);
                        }
                        break;
                    }
                }
            }
        }
    }

    private static void snow(Grid grid, BitSet filled, BitSet exterior, int groundY, long seed, Placer place) {
        for (int x = grid.minX; x <= grid.maxX; x++) {
            for (int z = grid.minZ; z <= grid.maxZ; z++) {
                // Scans downward from the top layer for the first open exterior cell resting on
                // any filled block, so snow lands on the highest exposed surface, whether a roof,
                // a fence or the ground.
                for (int y = grid.maxY; y > groundY; y--) {
                    if (!grid.contains(x, y - 1, z)) {
                        continue;
                    }
                    int above = grid.index(x, y, z);
                    if (!filled.get(above) && exterior.get(above) && filled.get(grid.index(x, y - 1, z))) {
                        long cell = hash(seed, x, z, y);
                        // About 60 percent of those surfaces get snow; independent hash bits give
                        // two layers for about a quarter of them.
                        if (unit(cell) < 0.60) {
                            int layer = unit(cell >>> 16) < 0.25 ? 2 : 1;
                            place.place(
                                    above,
                                    Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, layer));
                        }
                        // The column is finished after its topmost surface, so lower ledges under
                        // an overhang get no snow.
                        break;
                    }
                }
            }
        }
    }

    private static void cobwebs(
            Grid grid,
            BitSet filled,
            BitSet exterior,
            int groundY,
            long seed,
            double chance,
            Placer place) {
        for (int x = grid.minX; x <= grid.maxX; x++) {
            for (int z = grid.minZ; z <= grid.maxZ; z++) {
                for (int y = groundY + 1; y <= groundY + WALL_BAND_BLOCKS; y++) {
                    if (!grid.contains(x, y, z)) {
                        continue;
                    }
                    int index = grid.index(x, y, z);
                    if (filled.get(index) || !exterior.get(index)) {
                        continue;
                    }
                    // Counts filled neighbours above and on the four horizontal sides; cells
                    // outside the grid count as open.
                    int blocked = 0;
                    if (grid.contains(x, y + 1, z) && filled.get(grid.index(x, y + 1, z))) {
                        blocked++;
                    }
                    if (grid.contains(x + 1, y, z) && filled.get(grid.index(x + 1, y, z))) {
                        blocked++;
                    }
                    if (grid.contains(x - 1, y, z) && filled.get(grid.index(x - 1, y, z))) {
                        blocked++;
                    }
                    if (grid.contains(x, y, z + 1) && filled.get(grid.index(x, y, z + 1))) {
                        blocked++;
                    }
                    if (grid.contains(x, y, z - 1) && filled.get(grid.index(x, y, z - 1))) {
                        blocked++;
                    }
                    // Two or more filled neighbours mark a corner or an overhang, and only those
                    // cells are rolled for a web.
                    if (blocked >= 2 && unit(hash(seed, x, z, y)) < chance) {
                        place.place(index, Blocks.COBWEB.defaultBlockState());
                    }
                }
            }
        }
    }

    private static boolean touchesWall(Grid grid, Map<Integer, BlockState> solid, int x, int y, int z) {
        // Looks only at the four horizontal neighbours at the same height, using the same wall
        // test as the vines.
        for (Direction direction : new Direction[] {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST}) {
            int nx = x + direction.getStepX();
            int nz = z + direction.getStepZ();
            if (grid.contains(nx, y, nz) && isWall(solid.get(grid.index(nx, y, nz)))) {
                return true;
            }
        }
        return false;
    }

    /** Full-collision block that is not glass, leaves, a door, fence, wall, slab or stairs. */
    static boolean isWall(BlockState state) {
        if (state == null || state.isAir()) {
            return false;
        }
        // Matching is by path substring, so every block whose path contains one of these words is
        // refused, even when it is a full cube.
        String path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        if (path.contains("glass") || path.contains("leaves") || path.contains("door") || path.contains("fence")
                || path.contains("wall") || path.contains("slab") || path.contains("stairs")) {
            return false;
        }
        return state.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
    }

    static boolean isGround(BlockState state) {
        if (state == null || state.isAir()) {
            return false;
        }
        String path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        // Exact path names plus any path ending in "terracotta" or "sidewalk" count as ground for
        // ground cover.
        return path.equals("grass_block") || path.equals("dirt") || path.equals("coarse_dirt")
                || path.equals("podzol") || path.equals("sand") || path.equals("red_sand")
                || path.endsWith("terracotta") || path.equals("mud") || path.equals("rooted_dirt")
                || path.equals("moss_block") || path.equals("gravel")
                || path.equals("cobblestone") || path.equals("stone") || path.equals("mossy_cobblestone")
                || path.endsWith("sidewalk") || path.equals("asphalt");
    }

    /**
     * Folds a seed and three values into one long by XOR and multiplication steps, with a final
     * shift-XOR that moves high bits down into the low bits used by `(seed & 1L)`.
     */
    private static long mix(long seed, long a, long b, long c) {
        long value = 0x9e3779b97f4a7c15L ^ seed;
        value ^= a * -4658895280553007687L;
        value *= -7723592293110705685L;
        value ^= b * -4658895280553007687L;
        value *= -7723592293110705685L;
        value ^= c * -4658895280553007687L;
        value *= -7723592293110705685L;
        value ^= value >>> 31;
        return value;
    }

    private static long hash(long seed, int x, int y, int z) {
        // Each coordinate is multiplied by its own odd constant before the XOR, so swapping two
        // coordinates gives a different value. The three shift-XOR-multiply rounds then spread
        // every input bit across the result.
        long value = seed ^ (x * 0x9e3779b97f4a7c15L) ^ (y * 0xc2b2ae3d27d4eb4fL) ^ (z * 0x165667b19e3779f9L);
        value = (value ^ (value >>> 33)) * 0xff51afd7ed558ccdL;
        value = (value ^ (value >>> 33)) * 0xc4ceb9fe1a85ec53L;
        return value ^ (value >>> 33);
    }

    private static double unit(long value) {
        // Keeps the top 53 bits and scales them to a fraction of one. The factor is a double, so
        // the product is computed in double and stays below one.
        return (value >>> 11) * 0x1.0p-53;
    }

    @FunctionalInterface
    public interface Placer {
        /**
         * `index` is a flat `Grid` cell index in local template coordinates. `previous` is the
         * state being replaced, or null.
         */
        void place(int index, BlockState state, BlockState previous);

        default void place(int index, BlockState state) {
            place(index, state, null);
        }
    }

    /** Inclusive box of local coordinates with flat cell indices. */
    public record Grid(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {

        /**
         * Sizes count both ends of the inclusive bounds, so a box from 0 to 3 is 4 wide.
         */
        public int width() {
            return maxX - minX + 1;
        }

        public int height() {
            return maxY - minY + 1;
        }

        public int depth() {
            return maxZ - minZ + 1;
        }

        public long volume() {
            return (long) width() * height() * depth();
        }

        /**
         * Valid only while the volume fits an int, which `plan` ensures with its 4,000,000 cell
         * cap.
         */
        public int size() {
            return (int) volume();
        }

        public boolean contains(int x, int y, int z) {
            return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
        }

        /**
         * x varies fastest, then z, then y. With minimum (0,0,0), width 4 and depth 3, the cell
         * (1,2,2) has index (2*3+2)*4+1 = 33. Coordinates outside the box give meaningless or
         * negative indices, so callers check `contains` first.
         */
        public int index(int x, int y, int z) {
            return ((y - minY) * depth() + (z - minZ)) * width() + (x - minX);
        }

        /**
         * Inverse of `index`: 33 gives x = 33 % 4 = 1, z = (33 / 4) % 3 = 2 and y = 33 / 12 = 2.
         */
        public int x(int index) {
            return index % width() + minX;
        }

        public int z(int index) {
            return (index / width()) % depth() + minZ;
        }

        public int y(int index) {
            return index / (width() * depth()) + minY;
        }
    }
}

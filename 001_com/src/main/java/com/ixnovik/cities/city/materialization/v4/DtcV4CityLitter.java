/*
 * Turns a chunk's planned city surface into a list of small objects and writes them into the
 * world. `apply` first calls the pure `plan`, which sorts each column into a zone from its surface
 * write and clears columns that are excluded. `plan` then derives one seed per chunk and rolls, in
 * order, a body bag with a blood stain, a shopping cart, the candidate cells for a seated corpse,
 * and per-column litter. Every object goes through `place`, which shares the `blocked` set and the
 * `additions` list so that objects keep apart. `apply` writes the additions into air cells that
 * can hold them, then seats the corpse, then hands the same inputs to the open-space pass.
 */
package com.ixnovik.cities.city.materialization.v4;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.surface.v4.V4CityRoadPalette;
import com.ixnovik.cities.city.surface.v4.V4PineCitySurfacePlan;

import de.quavero.dtc.biomes.worldgen.DtcV4RoadCorridorContract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Scatters loose rubbish, belongings, a shopping cart and rare corpses over a chunk's city surface, as a deterministic
 * function of (city, chunk, biome). It only places into air, skips decorated, preserved, road-corridor and litter-free
 * columns, and is bounded by {@link DtcV4CityVegetation.Exclusions}. */
public final class DtcV4CityLitter {
    /**
     * One entry of an object pool; weight is relative to the other entries of the same pool, and
     * size decides the footprint that place demands.
     */
    record Item(String id, double weight, Size size) {
    }

    /**
     * FLAT and SMALL objects need only their own column; LARGE objects also need the four side
     * columns level, zoned and free of exclusions, and the per-column litter loop keeps them off
     * carriageways.
     */
    enum Size { FLAT, SMALL, LARGE}

    /**
     * NONE marks a column that gets no object, whether it had no surface write or was cleared by a
     * decoration, snapshot, corridor or litter-free rule.
     */
    enum Zone { NONE, CARRIAGEWAY, SIDEWALK, PAVED, GREEN, LOT }

    /** Planned free-standing objects of one chunk, how many of them are corpses, and how many blocks were written. */
    public record Result(int planned, int corpses, int writtenBlocks) {
        public static final Result EMPTY = new Result(0, 0, 0);
    }

    /**
     * corpses counts only the body bags already in additions; the seated corpse may be null and is
     * counted in apply once it has actually been placed.
     */
    record Plan(List<Addition> additions, int corpses, SeatedCorpse seated) {
        static final Plan EMPTY = new Plan(List.of(), 0);
        Plan { additions = List.copyOf(additions); }
        Plan(List<Addition> additions, int corpses) {
            this(additions, corpses, null);
        }
    }

    /** A seated corpse state and the cells it may be placed on; {@link #placeSeated} chooses the cell and the
     * rotation. */
    record SeatedCorpse(BlockState state, List<BlockPos> candidates) {
        /**
         * The candidate list is copied, so later changes to the caller's list do not reach
         * placeSeated.
         */
        SeatedCorpse { Objects.requireNonNull(state, "seated corpse state"); candidates = List.copyOf(candidates); }
    }

    /** A single free-standing decoration. */
    public record Addition(BlockPos position, BlockState state) {
        public Addition {
            Objects.requireNonNull(position, "litter position");
            Objects.requireNonNull(state, "litter state");
        }
    }

    private DtcV4CityLitter() {
    }

    /** Base litter probability per column of a zone. */
    static double density(Zone zone) {
        // plan multiplies this value by biomeFactor, so a sidewalk column in a desert gets litter
        // with probability 0.035 × 1.1 = 0.0385.
        return switch (zone) {
            case CARRIAGEWAY -> 0.006;
            case SIDEWALK -> 0.035;
            case PAVED -> 0.025;
            case GREEN -> 0.012;
            case LOT -> 0.014;
            case NONE -> 0.0;
        };
    }

    /**
     * The share of litter hits in a zone that draw from BELONGINGS instead of LOOSE; 0.08 means
     * about one sidewalk hit in twelve is luggage or a backpack.
     */
    private static double belongingsShare(Zone zone) {
        return switch (zone) {
            case SIDEWALK, PAVED -> 0.08;
            case LOT, GREEN -> 0.10;
            case CARRIAGEWAY -> 0.05;
            case NONE -> 0.0;
        };
    }

    /**
     * Scales every probability in plan: the body bag, cart and seated-corpse gates and the
     * per-column density, so snow gets 70% of the pine-forest amount.
     */
    private static double biomeFactor(DtcBiomeRole role) {
        return switch (role) {
            case PINE_FOREST -> 1.0;
            case SNOW -> 0.7;
            case BURNT_FOREST -> 0.9;
            case DESERT -> 1.1;
            case RADIOACTIVE_WASTELAND -> 1.25;
        };
    }

    /** Writes the chunk's free-standing objects through the region accessor. */
    public static Result apply(WorldGenRegion region, DtcV4CatalogTemplatePlan.ChunkKey key, DtcBiomeRole role,
            List<V4PineCitySurfacePlan.SurfaceWrite> surfaceWrites,
            DtcV4CatalogTemplateWriter.NaturalSurfaceSnapshot snapshot,
            List<DtcV4RoadCorridorContract.Piece> roadCorridorPieces,
            Collection<DtcV4CatalogTemplateWriter.LoadedBuilding> placedBuildings) {
        // Treats no column as litter-free by passing an empty set.
        return apply(region, key, role, surfaceWrites, snapshot, roadCorridorPieces, placedBuildings, Set.of());
    }

    /** Writes the chunk's free-standing objects through the region accessor. */
    public static Result apply(WorldGenRegion region, DtcV4CatalogTemplatePlan.ChunkKey key, DtcBiomeRole role,
            List<V4PineCitySurfacePlan.SurfaceWrite> surfaceWrites,
            DtcV4CatalogTemplateWriter.NaturalSurfaceSnapshot snapshot,
            List<DtcV4RoadCorridorContract.Piece> roadCorridorPieces,
            Collection<DtcV4CatalogTemplateWriter.LoadedBuilding> placedBuildings,
            Set<Long> litterFreeColumns) {
        Objects.requireNonNull(region, "server-level accessor");
        // The upper bound is two below the build height, so an object and the cell above it, which
        // exclusions also check, both stay inside the world.
        Plan plan = plan(key, role, surfaceWrites, snapshot, roadCorridorPieces, DtcV4CityVegetation.Exclusions.from(
                Objects.requireNonNull(placedBuildings, "loaded buildings")), region.getMinBuildHeight(),
                region.getMaxBuildHeight() - 1 - 1, DtcV4CityLitter::registryState, litterFreeColumns);
        // The plan ignores the world, so each addition is checked here against the current block;
        // occupied cells and cells where the block cannot survive are skipped silently.
        int writes = 0;
        for (Addition addition : plan.additions()) {
            BlockPos position = addition.position();
            BlockState current = region.getBlockState(position);
            if (current == null || !current.isAir()) {
                continue;
            }
            if (!addition.state().canSurvive(region, position)) {
                continue;
            }
            // Only writes the region accepts are counted, so writtenBlocks can be lower than
            // planned.
            if (region.setBlock(position, addition.state(), WRITE_FLAGS)) {
                writes++;
            }
        }
        int corpses = plan.corpses();
        // The seated corpse goes in after the free-standing additions, so its seat checks see them.
        if (plan.seated() != null && placeSeated(region, key, plan.seated())) {
            corpses++;
            writes++;
        }
        // planned is the number of free-standing additions only; the seated corpse shows up in
        // corpses and writtenBlocks but not in planned.
        Result result = new Result(plan.additions().size(), corpses, writes);
        // The open-space pass runs after the litter with the same inputs.
        B7Freiflaechen.nachMuell(region, key, role, surfaceWrites, snapshot, roadCorridorPieces,
                placedBuildings, litterFreeColumns);
        return result;
    }

    /** Seats the corpse on the first survivable candidate, facing away from a sturdy backrest. Returns whether one was
     * placed. */
    static boolean placeSeated(WorldGenRegion region, DtcV4CatalogTemplatePlan.ChunkKey key, SeatedCorpse seated) {
        // Candidates are tried in plan order; a cell is usable only if it and the cell above are
        // still air, which also rules out cells that litter has just filled.
        for (BlockPos cell : seated.candidates()) {
            if (!region.getBlockState(cell).isAir() || !region.getBlockState(cell.above()).isAir()) {
                continue;
            }
            // A per-cell rotation start, so not every seat tries the same side first.
            int start = Math.floorMod(cell.getX() * 31 + cell.getZ() * 17, 4);
            for (int turn = 0; turn < 4; turn++) {
                Direction facing = Direction.from2DDataValue((start + turn) & 3);
                if (!seatable(region, key, cell, facing)) {
                    continue;
                }
                // facing points at the backrest, so the corpse is turned the other way, toward the
                // open cell in front.
                BlockState corpse = withFacing(seated.state(), facing.getOpposite());
                if (corpse.canSurvive(region, cell)) {
                    // The first write attempt is returned as is, so a refused write ends the
                    // search without trying further candidates.
                    return region.setBlock(cell, corpse, WRITE_FLAGS);
                }
            }
        }
        return false;
    }

    /** The seat lies inside the chunk, the cell opposite {@code facing} is open, and the two cells towards
     * {@code facing} form a sturdy backrest that is no door, pane, leaves, fence or glass. */
    static boolean seatable(WorldGenRegion region, DtcV4CatalogTemplatePlan.ChunkKey key, BlockPos seat, Direction facing) {
        // A seat on the chunk edge fails here only if the seat itself lies outside; its front and
        // backrest cells may lie in the neighbouring chunk and are read through the region.
        if (!insideChunk(key, seat)) {
            return false;
        }
        if (!region.getBlockState(seat.relative(facing.getOpposite())).isAir()) {
            return false; // the body needs open space in front of it
        }
        BlockPos head = seat.relative(facing);
        for (BlockPos cell : new BlockPos[] {head, head.above()}) {
            BlockState state = region.getBlockState(cell);
            // The face checked is the one pointing back at the seat, so the block must offer a
            // full face toward the body.
            if (state == null || state.isAir() || !state.isFaceSturdy(region, cell, facing.getOpposite())) {
                return false; // the backrest must be two sturdy blocks high
            }
            String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
            // Matching is by substring of the registry path, so any id containing one of these
            // words is refused, such as every glass pane and every door type.
            if (id.contains("door") || id.contains("pane") || id.contains("leaves") || id.contains("fence")
                    || id.contains("glass")) {
                return false; // an opening or an ornament is not a backrest
            }
        }
        return true;
    }

    private static boolean insideChunk(DtcV4CatalogTemplatePlan.ChunkKey key, BlockPos position) {
        // Bounds are inclusive on both ends, matching the chunk key's min and max block
        // coordinates.
        return position.getX() >= key.minBlockX() && position.getX() <= key.maxBlockX()
                && position.getZ() >= key.minBlockZ() && position.getZ() <= key.maxBlockZ();
    }

    private static BlockState withFacing(BlockState state, Direction facing) {
        // Blocks without a facing property keep their state unchanged; a value name the property
        // does not accept also leaves it unchanged, through withValue.
        Property<?> property = state.getBlock().getStateDefinition().getProperty("facing");
        return property == null ? state : withValue(state, property, facing.getSerializedName());
    }

    /** A random non-large loose-litter state, with a facing derived from the roll. */
    static BlockState looseLitter(long roll) {
        // LARGE items are left out, so this never returns the bigger trash bags.
        List<Item> flat = new ArrayList<>();
        for (Item item : LOOSE) {
            if (item.size() != Size.LARGE) {
                flat.add(item);
            }
        }
        // The low bits of the roll pick the item and roll >>> 17 picks the facing, so the two
        // choices do not simply track each other.
        return facing(pick(flat, unit(roll), DtcV4CityLitter::registryState), roll >>> 17);
    }

    /** Resolves an object id against the live registry; null for unparsable, unknown or air ids. */
    static BlockState registryState(String id) {
        // Parse failures, ids missing from the registry and ids that resolve to air all give null,
        // which the pickers treat as an absent item.
        ResourceLocation location = ResourceLocation.tryParse(id);
        if (location == null) {
            return null;
        }
        return BuiltInRegistries.BLOCK.getOptional(location)
                .map(Block::defaultBlockState)
                .filter(state -> !state.isAir())
                .orElse(null);
    }

    /** The deterministic plan for one chunk. Pure: the same inputs always produce the same objects. */
    static Plan plan(DtcV4CatalogTemplatePlan.ChunkKey key, DtcBiomeRole role,
            List<V4PineCitySurfacePlan.SurfaceWrite> surfaceWrites,
            DtcV4CatalogTemplateWriter.NaturalSurfaceSnapshot snapshot,
            List<DtcV4RoadCorridorContract.Piece> roadCorridorPieces,
            DtcV4CityVegetation.Exclusions exclusions, int minimumY, int maximumY,
            Function<String, BlockState> registryResolver) {
        // Delegates with an empty litter-free set.
        return plan(key, role, surfaceWrites, snapshot, roadCorridorPieces, exclusions, minimumY, maximumY, registryResolver,
                Set.of());
    }

    /** The deterministic plan for one chunk. Pure: the same inputs always produce the same objects. */
    static Plan plan(DtcV4CatalogTemplatePlan.ChunkKey key, DtcBiomeRole role,
            List<V4PineCitySurfacePlan.SurfaceWrite> surfaceWrites,
            DtcV4CatalogTemplateWriter.NaturalSurfaceSnapshot snapshot,
            List<DtcV4RoadCorridorContract.Piece> roadCorridorPieces,
            DtcV4CityVegetation.Exclusions exclusions, int minimumY, int maximumY,
            Function<String, BlockState> registryResolver, Set<Long> litterFreeColumns) {
        // surfaceWrites and snapshot are the only inputs allowed to be null: null or empty writes
        // give an empty plan, and a null snapshot skips the preservation check.
        Objects.requireNonNull(litterFreeColumns, "litter-free columns");
        Objects.requireNonNull(key, "current chunk");
        Objects.requireNonNull(role, "biome role");
        Objects.requireNonNull(roadCorridorPieces, "road corridor pieces");
        Objects.requireNonNull(exclusions, "building exclusions");
        Objects.requireNonNull(registryResolver, "block resolver");
        if (surfaceWrites == null || surfaceWrites.isEmpty()) {
            return Plan.EMPTY;
        }

        // All grids are indexed [localX][localZ]; a null zone after the first loop means the
        // column had no SURFACE write inside this chunk.
        Zone[][] zone = new Zone[16][16];
        int[][] surfaceHeight = new int[16][16];
        boolean[][] hasDecoration = new boolean[16][16];
        String cityId = "";
        for (V4PineCitySurfacePlan.SurfaceWrite write : surfaceWrites) {
            int localX = write.position().x() - key.minBlockX();
            int localZ = write.position().z() - key.minBlockZ();
            // Writes that fall outside this chunk are ignored.
            if (localX < 0 || localX >= 16 || localZ < 0 || localZ >= 16) {
                continue;
            }
            if (write.layer() == V4PineCitySurfacePlan.Layer.DECORATION) {
                hasDecoration[localX][localZ] = true;
            } else if (write.layer() == V4PineCitySurfacePlan.Layer.SURFACE) {
                // If a column has several SURFACE writes, the last one sets its height and zone,
                // while a DECORATION write marks it no matter in which order it comes.
                surfaceHeight[localX][localZ] = write.position().y();
                zone[localX][localZ] = zoneOf(write);
                // The city id comes from the first SURFACE write in this chunk: the owner id up to
                // the first slash, so "north/block7" gives "north", while a slash at index 0 or no
                // slash keeps the whole id.
                if (cityId.isEmpty()) {
                    String ownerId = write.ownerId();
                    int slash = ownerId.indexOf('/');
                    cityId = slash > 0 ? ownerId.substring(0, slash) : ownerId;
                }
            }
        }

        for (int localX = 0; localX < 16; localX++) {
            for (int localZ = 0; localZ < 16; localZ++) {
                // Columns without a surface write or with a decoration, and columns the natural-surface snapshot
                // preserves, a road corridor paves or the caller marks litter-free, get no litter.
                if (zone[localX][localZ] == null || hasDecoration[localX][localZ]) {
                    zone[localX][localZ] = Zone.NONE;
                    continue;
                }
                int wx = key.minBlockX() + localX;
                int wz = key.minBlockZ() + localZ;
                if ((snapshot != null && snapshot.preservesSurfaceColumn(wx, wz))
                        || (!roadCorridorPieces.isEmpty() && DtcV4RoadCorridorContract.pavedColumn(
                                roadCorridorPieces, wx, wz))
                        || (!litterFreeColumns.isEmpty() && litterFreeColumns.contains(
                                ((long) wx << 32) ^ (wz & 0xFFFF_FFFFL)))) {
                    zone[localX][localZ] = Zone.NONE;
                }
            }
        }
        // The seed depends only on city id, chunk coordinates and biome role, so regenerating a
        // chunk gives the same objects, and the same chunk in another biome role gets a different
        // stream.
        long seed = mix(cityId.hashCode(), key.x(), key.z(), 0x5EED23L + role.ordinal());
        List<Addition> additions = new ArrayList<>();
        // Packed local keys of every reserved object; place consults it so that objects keep at
        // least one free cell between them.
        Set<Long> blocked = new HashSet<>();
        double factor = biomeFactor(role);
        int corpses = 0;

        // A rare body bag on a road or sidewalk, with a blood stain two cells away.
        if (unit(hash(seed, 1, 0, 0)) < 0.07 * factor) {
            for (int attempt = 0; attempt < 12 && corpses == 0; attempt++) {
                long candidate = hash(seed, 2, attempt, 0);
                // The unsigned shift keeps the remainder non-negative, and the range 1 to 14 keeps
                // a LARGE footprint's side cells inside the chunk.
                int localX = 1 + (int) ((candidate >>> 8) % 14);
                int localZ = 1 + (int) ((candidate >>> 24) % 14);
                if (zone[localX][localZ] != Zone.CARRIAGEWAY && zone[localX][localZ] != Zone.SIDEWALK) {
                    continue;
                }
                BlockState corpse = pick(CORPSES, unit(hash(seed, 3, attempt, 0)), registryResolver);
                if (corpse == null) {
                    // No corpse id is in the registry, so further attempts would fail too.
                    break;
                }
                if (place(key, zone, surfaceHeight, exclusions, blocked, additions, localX, localZ, Size.LARGE,
                        facing(corpse, candidate), minimumY, maximumY)) {
                    corpses++;
                    // The stain sits two cells out because place refuses any cell whose 3×3
                    // neighbourhood holds a reserved object, and the body bag's own cell is within
                    // one step; the first side that fits takes the stain.
                    BlockState blood = pick(BLOOD, unit(hash(seed, 4, attempt, 0)), registryResolver);
                    if (blood != null) {
                        for (Direction side : Direction.Plane.HORIZONTAL) {
                            if (place(key, zone, surfaceHeight, exclusions, blocked, additions,
                                    localX + side.getStepX() * 2, localZ + side.getStepZ() * 2, Size.FLAT,
                                    facing(blood, candidate >>> 4), minimumY, maximumY)) {
                                break;
                            }
                        }
                    }
                }
            }
        }

        // An abandoned shopping cart on pavement, a sidewalk or a lot.
        if (unit(hash(seed, 5, 0, 0)) < 0.05 * factor) {
            // The cart is resolved directly by id, not weighted; if the id is missing, no cart is
            // attempted.
            BlockState cart = registryResolver.apply(SHOPPING_CART.id());
            if (cart != null) {
                for (int attempt = 0; attempt < 10; attempt++) {
                    long candidate = hash(seed, 6, attempt, 0);
                    int localX = 1 + (int) ((candidate >>> 8) % 14);
                    int localZ = 1 + (int) ((candidate >>> 24) % 14);
                    if ((zone[localX][localZ] == Zone.PAVED || zone[localX][localZ] == Zone.SIDEWALK
                            || zone[localX][localZ] == Zone.LOT)
                            && place(key, zone, surfaceHeight, exclusions, blocked, additions, localX, localZ,
                            Size.LARGE, facing(cart, candidate), minimumY, maximumY)) {
                        break;
                    }
                }
            }
        }

        // A rare seated body: collect candidate cells on sidewalks, pavement and lots; the seat is chosen on placement.
        SeatedCorpse seatedCorpse = null;
        if (unit(hash(seed, 20, 0, 0)) < 0.1 * factor) {
            // Facing value 0 is only a default, because placeSeated sets the real facing once it
            // has found a backrest.
            BlockState seatedState = facing(pick(SEATED_CORPSES, unit(hash(seed, 21, 0, 0)), registryResolver), 0L);
            if (seatedState != null) {
                List<BlockPos> candidates = new ArrayList<>();
                // At most 40 draws and at most 24 distinct cells, so a chunk with few eligible
                // columns may end up with no candidate at all.
                for (int attempt = 0; attempt < 40 && candidates.size() < 24; attempt++) {
                    long pick = hash(seed, 22, attempt, 0);
                    // Unlike the body bag and cart, seats may lie on the chunk's edge columns,
                    // because a seated corpse has no side footprint.
                    int localX = (int) ((pick >>> 8) % 16);
                    int localZ = (int) ((pick >>> 24) % 16);
                    if (zone[localX][localZ] != Zone.SIDEWALK && zone[localX][localZ] != Zone.PAVED
                            && zone[localX][localZ] != Zone.LOT) {
                        continue;
                    }
                    // Only the body bag, its stain and the cart are reserved at this point, since
                    // the per-column litter is planned afterwards; litter that later fills a
                    // candidate cell is caught by the air check in placeSeated.
                    if (blocked.contains(key(localX, localZ))) {
                        continue;
                    }
                    int y = surfaceHeight[localX][localZ] + 1;
                    int wx = key.minBlockX() + localX;
                    int wz = key.minBlockZ() + localZ;
                    // Both the seat and the cell above must be within bounds and free of
                    // exclusions, since placeSeated also requires the cell above to be air.
                    if (y < minimumY || y + 1 > maximumY
                            || exclusions.blocked(wx, y, wz, 0) || exclusions.blocked(wx, y + 1, wz, 0)) {
                        continue;
                    }
                    BlockPos position = new BlockPos(wx, y, wz);
                    // Hash draws can repeat a column, so duplicates are dropped to keep each cell
                    // listed once.
                    if (!candidates.contains(position)) {
                        candidates.add(position);
                    }
                }
                if (!candidates.isEmpty()) {
                    seatedCorpse = new SeatedCorpse(seatedState, candidates);
                }
            }
        }

        for (int localX = 0; localX < 16; localX++) {
            for (int localZ = 0; localZ < 16; localZ++) {
                // The cap also counts the body bag, stain and cart; once it is reached, every
                // remaining column is skipped.
                if (additions.size() >= MAX_ADDITIONS_PER_CHUNK) {
                    break;
                }
                Zone kind = zone[localX][localZ];
                if (kind == Zone.NONE) {
                    continue;
                }
                long candidate = hash(seed, 7, localX, localZ);
                // The per-column hash (category 7, localX, localZ) decides the hit, and its upper
                // bits later choose the facing, so hit and facing come from one value.
                if (unit(candidate) >= density(kind) * factor) {
                    continue;
                }
                boolean belongings = unit(hash(seed, 8, localX, localZ)) < belongingsShare(kind);
                List<Item> pool = belongings ? BELONGINGS : LOOSE;
                // pickItem skips ids missing from the registry, so a missing pack shifts the
                // weight onto the items that remain.
                Item item = pickItem(pool, unit(hash(seed, 9, localX, localZ)), registryResolver);
                if (item == null) {
                    continue;
                }
                // A LARGE item drawn for a carriageway column is dropped, not redrawn, so the
                // column stays empty.
                if (kind == Zone.CARRIAGEWAY && item.size() == Size.LARGE) {
                    continue;
                }
                BlockState state = registryResolver.apply(item.id());
                // A refused placement simply leaves the column empty; no second item is tried.
                place(key, zone, surfaceHeight, exclusions, blocked, additions, localX, localZ, item.size(),
                        facing(state, candidate >>> 13), minimumY, maximumY);
            }
        }
        return new Plan(additions, corpses, seatedCorpse);
    }

    private static Zone zoneOf(V4PineCitySurfacePlan.SurfaceWrite write) {
        V4PineCitySurfacePlan.V4SurfaceKind kind = write.kind();
        if (kind == V4PineCitySurfacePlan.V4SurfaceKind.STREET) {
            return write.roadRole() == V4CityRoadPalette.SurfaceRole.SIDEWALK ? Zone.SIDEWALK : Zone.CARRIAGEWAY;
        }
        return switch (kind) {
            case PLAZA, PARKING, PARKING_ACCESS -> Zone.PAVED;
            case PARK, FOOTPATH -> write.groundRole() == V4PineCitySurfacePlan.GroundRole.ADAPTABLE_NATURAL
                    ? Zone.GREEN : Zone.PAVED;
            case BUILDING_PADDING -> Zone.LOT;
            default -> Zone.NONE;
        };
    }

    /** Reserves one free-standing object; returns whether it fit. Nothing may already stand in the 3×3 neighbourhood;
     * a large item also needs its four side cells at the same height and free of exclusions. */
    private static boolean place(DtcV4CatalogTemplatePlan.ChunkKey key, Zone[][] zone, int[][] surfaceHeight,
            DtcV4CityVegetation.Exclusions exclusions, Set<Long> blocked, List<Addition> additions,
            int localX, int localZ, Size size, BlockState state, int minimumY, int maximumY) {
        // Every failure returns false without touching blocked or additions, so callers can try
        // another cell freely.
        if (state == null || additions.size() >= MAX_ADDITIONS_PER_CHUNK
                || localX < 0 || localX >= 16 || localZ < 0 || localZ >= 16 || zone[localX][localZ] == Zone.NONE) {
            return false;
        }
        int y = surfaceHeight[localX][localZ] + 1;
        if (y < minimumY || y > maximumY) {
            return false;
        }
        // Radius 1 makes the footprint a plus shape of the centre and its four sides; radius 0
        // checks only the centre.
        int radius = size == Size.LARGE ? 1 : 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                int cellX = localX + dx;
                int cellZ = localZ + dz;
                boolean current = cellX >= 0 && cellX < 16 && cellZ >= 0 && cellZ < 16;
                // Spacing is checked over the full 3×3, diagonals included: an object at (5, 5)
                // blocks a new one at (6, 6) but not one at (7, 5).
                if (current && blocked.contains(key(cellX, cellZ))) {
                    return false;
                }
                // Cells outside the footprint count only for spacing; a neighbour outside the
                // chunk neither blocks nor is checked here.
                if (Math.abs(dx) + Math.abs(dz) > radius) {
                    continue;
                }
                // A footprint cell must be inside the chunk, zoned, and exactly level with the
                // centre, so a large item never overhangs a step or a cleared column.
                if (!current || zone[cellX][cellZ] == Zone.NONE || surfaceHeight[cellX][cellZ] != surfaceHeight[localX][localZ]) {
                    return false;
                }
                int wx = key.minBlockX() + cellX;
                int wz = key.minBlockZ() + cellZ;
                // A LARGE item asks exclusions for a margin of 1 at its own height, and every
                // object also needs the cell above free of exclusions.
                if (exclusions.blocked(wx, y, wz, size == Size.LARGE ? 1 : 0)
                        || exclusions.blocked(wx, y + 1, wz, 0)) {
                    return false;
                }
            }
        }
        // Only the centre is reserved; the side cells of a large footprint stay free for spacing
        // checks of later objects.
        blocked.add(key(localX, localZ));
        additions.add(new Addition(new BlockPos(key.minBlockX() + localX, y, key.minBlockZ() + localZ), state));
        return true;
    }

    /**
     * Local coordinates are 0 to 15, so shifting x by 8 bits keeps every (x, z) pair distinct.
     */
    private static long key(int x, int z) {
        return ((long) x << 8) | z;
    }

    /**
     * Resolves the chosen item a second time, so the caller gets the state or null.
     */
    private static BlockState pick(List<Item> pool, double roll, Function<String, BlockState> registryResolver) {
        Item item = pickItem(pool, roll, registryResolver);
        return item == null ? null : registryResolver.apply(item.id());
    }

    /** Weighted pick restricted to ids the live registry actually contains: an absent pack simply drops out. */
    private static Item pickItem(List<Item> pool, double roll, Function<String, BlockState> registryResolver) {
        // The registry is queried for every pool entry on each pick; entries are weighted
        // separately, so an id listed twice gets the sum of its weights.
        double total = 0.0;
        List<Item> resolved = new ArrayList<>(pool.size());
        for (Item item : pool) {
            if (registryResolver.apply(item.id()) != null) {
                resolved.add(item);
                total += item.weight();
            }
        }
        if (resolved.isEmpty()) {
            return null;
        }
        // With weights 2, 1, 1 (total 4) and roll 0.6, pick starts at 2.4; minus 2 leaves 0.4,
        // minus 1 leaves -0.6, so the second entry is chosen.
        double pick = roll * total;
        for (Item item : resolved) {
            pick -= item.weight();
            if (pick < 0.0) {
                return item;
            }
        }
        // Reached only when subtracting never takes pick below zero, as with a roll at or near 1,
        // and then the last resolved entry is used.
        return resolved.get(resolved.size() - 1);
    }

    /** Sets whatever facing/waterlogged properties the object really exposes (attributes come from the live block). */
    private static BlockState facing(BlockState state, long seed) {
        if (state == null) {
            return null;
        }
        Property<?> property = state.getBlock().getStateDefinition().getProperty("facing");
        if (property != null) {
            // The two lowest bits of the seed choose one of the four horizontal directions by
            // their 2D data value.
            state = withValue(state, property, Direction.from2DDataValue((int) (seed & 3)).getSerializedName());
        }
        property = state.getBlock().getStateDefinition().getProperty("waterlogged");
        if (property != null) {
            // waterlogged is always set to false wherever the block has that property.
            state = withValue(state, property, "false");
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String name) {
        // The name is parsed by the property itself; a name it does not know leaves the state as
        // it was.
        return property.getValue(name).map(value -> state.setValue(property, value)).orElse(state);
    }

    private static long mix(long seed, long second, long third, long fourth) {
        // Folds the city hash, the chunk coordinates and the salt into one value with xor and
        // multiply steps and a final xor-shift; the same four inputs always give the same seed.
        long value = seed ^ 0x9E3779B97F4A7C15L;
        value = (value ^ second * -4658895280553007687L) * -7723592293110705685L;
        value = (value ^ third * -4658895280553007687L) * -7723592293110705685L;
        value = (value ^ fourth * -4658895280553007687L) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }

    private static long hash(long seed, int category, int x, int z) {
        // Mixes the chunk seed with a category and two local coordinates and then runs three
        // shift-xor rounds, so that nearby columns and neighbouring categories give unrelated
        // values.
        long value = seed ^ category * -7046029254386353131L
                ^ x * -4417276706812531889L ^ z * 1609587929392839161L;
        value = (value ^ (value >>> 33)) * -49064778989728563L;
        value = (value ^ (value >>> 33)) * -4265267296055464877L;
        return value ^ (value >>> 33);
    }

    private static double unit(long value) {
        // Keeps the top 53 bits and scales them to roughly the range 0 to 1, which every
        // probability gate and weighted pick compares against.
        return (value >>> 11) * 1.110223e-16F;
    }

    /**
     * place and the per-column loop both enforce this cap on additions; the seated corpse is not
     * in the list and does not count.
     */
    static final int MAX_ADDITIONS_PER_CHUNK = 48;

    private static final int CHUNK_SIZE = 16;

    private static final int WRITE_FLAGS = 562;

    /** Loose rubbish vocabulary. Weights are the share per item within a pool. */
    private static final List<Item> LOOSE = List.of(
            new Item("doomsday_decoration:wastepaper_1", 6.0, Size.FLAT),
            new Item("doomsday_decoration:wastepaper_2", 6.0, Size.FLAT),
            new Item("doomsday_decoration:newspaper", 4.0, Size.FLAT),
            new Item("doomsday_decoration:newspaper", 3.0, Size.FLAT),
            new Item("zcraft_decorations:sfz_wenjian_33", 3.0, Size.SMALL),
            new Item("doomsday_decoration:bottle", 3.0, Size.SMALL),
            new Item("doomsday_decoration:bottle_2", 3.0, Size.SMALL),
            new Item("doomsday_decoration:bottle", 3.0, Size.SMALL),
            new Item("doomsday_decoration:bottle_2", 2.0, Size.SMALL),
            new Item("doomsday_decoration:cup", 2.0, Size.SMALL),
            new Item("doomsday_decoration:cup_2", 2.0, Size.SMALL),
            new Item("doomsday_decoration:cup", 2.0, Size.SMALL),
            new Item("doomsday_decoration:trashbag", 5.0, Size.SMALL),
            new Item("doomsday_decoration:trashbag_2", 3.0, Size.LARGE),
            new Item("doomsday_decoration:trashbag_3", 2.0, Size.LARGE),
            new Item("doomsday_decoration:carton", 1.5, Size.SMALL));

    /**
     * Drawn only for the belongingsShare part of litter hits; every entry is SMALL, so belongings
     * may also land on carriageways.
     */
    private static final List<Item> BELONGINGS = List.of(
            new Item("doomsday_decoration:luggage", 2.0, Size.SMALL),
            new Item("doomsday_decoration:redluggage", 1.0, Size.SMALL),
            new Item("doomsday_decoration:blueluggage", 1.0, Size.SMALL),
            new Item("doomsday_decoration:greyluggage", 1.0, Size.SMALL),
            new Item("zcraft_decorations:sfz_heisebeibao", 2.0, Size.SMALL),
            new Item("zcraft_decorations:sfz_lvsebeibao", 2.0, Size.SMALL),
            new Item("doomsday_decoration:luggage", 1.0, Size.SMALL));

    /**
     * Its weight is not used, since the cart is resolved by id and not picked from a pool.
     */
    private static final Item SHOPPING_CART = new Item("doomsday_decoration:shopping_cart", 1.0, Size.LARGE);

    /**
     * The body bag is LARGE, so it needs a level plus-shaped footprint on a road or sidewalk.
     */
    static final List<Item> CORPSES = List.of(
            new Item("doomsday_decoration:bodybag", 1.0, Size.LARGE));

    /** The corpses that can be seated, weighted within the pool. */
    static final List<Item> SEATED_CORPSES = List.of(
            new Item("horror_element_mod:hazzmat_body", 1.0, Size.SMALL),
            new Item("horror_element_mod:scientist_body", 1.0, Size.SMALL),
            new Item("doomsday_decoration:remains_1", 2.0, Size.SMALL),
            new Item("doomsday_decoration:remains_4", 1.0, Size.SMALL),
            new Item("doomsday_decoration:remains_8", 1.0, Size.SMALL));

    /**
     * All stains are FLAT and weighted equally, and each is placed two cells from a body bag.
     */
    static final List<Item> BLOOD = List.of(
            new Item("doomsday_decoration:blood", 1.0, Size.FLAT),
            new Item("doomsday_decoration:blood_4", 1.0, Size.FLAT),
            new Item("doomsday_decoration:blood_5", 1.0, Size.FLAT),
            new Item("doomsday_decoration:blood_6", 1.0, Size.FLAT));
}

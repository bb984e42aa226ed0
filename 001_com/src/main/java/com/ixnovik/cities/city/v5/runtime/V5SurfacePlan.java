/*
 * Turns one town plan into per-chunk block writes for the town's ground layer. The constructor
 * gives every plan tile a ground code through classify, which also pulls in driveways and the
 * aprons in front of sewer entrances. It then lets the decor built from that array override codes,
 * forces driveway tiles back to parking, and indexes the chunks the town covers. writesForChunk
 * expands each tile of a requested chunk into support, optional below-ground decor, a surface
 * block, air clearance and decor above, fitting plants to the ground under them, and keeps recent
 * chunk results in a small LRU cache. Sewer entrances are picked with a breadth-first distance
 * field around the sewer network and cached per plan in one static slot.
 */
package com.ixnovik.cities.city.v5.runtime;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.model.CityBlockPoint;
import com.ixnovik.cities.city.planning.PineCapitalLayoutV4;
import com.ixnovik.cities.city.surface.v4.V4CapitalSurfacePlan;
import com.ixnovik.cities.city.surface.v4.V4CityRoadPalette;
import com.ixnovik.cities.city.surface.v4.V4PineCitySurfacePlan;
import com.ixnovik.cities.city.v5.V5Geometry;
import com.ixnovik.cities.city.v5.V5Raster;
import com.ixnovik.cities.city.v5.V5Sewer;
import com.ixnovik.cities.city.v5.V5TownPlan;
import com.ixnovik.cities.city.v6.B7Stadtteile;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Town surface: roads, sidewalks, markings, plazas, paths, parking and vegetation,
 * all derived from one {@link V5TownPlan} so chunk writes and decor agree.
 */
public final class V5SurfacePlan implements V4CapitalSurfacePlan {
    /**
     * Sorts writes bottom-up by y, then x, then z, then layer ordinal. A column's support at
     * groundY-1 therefore comes before its surface at groundY and everything above it, and writes
     * sharing one position stay grouped by layer.
     */
    private static final Comparator<V4PineCitySurfacePlan.SurfaceWrite> ORDER = (a, b) -> {
        CityBlockPoint pa = a.position();
        CityBlockPoint pb = b.position();
        int c = Integer.compare(pa.y(), pb.y());
        if (c != 0) return c;
        c = Integer.compare(pa.x(), pb.x());
        if (c != 0) return c;
        c = Integer.compare(pa.z(), pb.z());
        return c != 0 ? c : Integer.compare(a.layer().ordinal(), b.layer().ordinal());
    };

    /**
     * Picks the biome-specific top block, soil and plant swaps used when fitting plants to ground.
     */
    private final DtcBiomeRole role;
    private final String cityId;
    private final int groundY;
    private final int originX;
    private final int originZ;
    private final V5TownPlan plan;
    /**
     * One ground code per plan tile, indexed x + z * plan width in plan-local coordinates. Code 0
     * means the tile keeps its terrain and only gets decor. The constructor fills and adjusts it;
     * compute only reads it.
     */
    private final byte[] groundKinds;
    /**
     * Built from the classified ground. Its columns, ground, below and groundClass entries are
     * keyed by the same tile index as groundKinds.
     */
    private final V5Decor decor;

    /**
     * Every chunk that overlaps the plan rectangle; writesForChunk answers any other chunk with an
     * empty list.
     */
    private final Set<V4PineCitySurfacePlan.ChunkKey> chunks;
    /**
     * The third constructor argument true puts the map in access order, so each get moves an entry
     * to the end and the eldest entry is the least recently used chunk. The synchronized wrapper
     * makes each single get or put atomic, but writesForChunk calls them separately.
     */
    private final Map<V4PineCitySurfacePlan.ChunkKey, List<V4PineCitySurfacePlan.SurfaceWrite>> cache = Collections.synchronizedMap(
            new LinkedHashMap<V4PineCitySurfacePlan.ChunkKey, List<V4PineCitySurfacePlan.SurfaceWrite>>(64, 0.75F, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<V4PineCitySurfacePlan.ChunkKey, List<V4PineCitySurfacePlan.SurfaceWrite>> eldest) {
                    // Checked after each insertion, so the 33rd entry pushes out the least
                    // recently used one and at most 32 chunk lists stay cached.
                    return size() > 32;
                }
            });

    // Ground classes per tile, derived from the town plan.
    static final byte ROAD = 1, MARK = 2, WALK = 3, PLAZA = 4, ISLAND = 5, GRAVEL = 6, PATH = 7, PARKING = 8, PARK = 9,
            SAND = 10, FARM = 11, COURT = 12, DIRT = 13, PARKING_LINE = 14, WATER = 15;

    /**
     * Tile mask built on the first litterFreeColumns call. It is volatile so a mask assigned by
     * one thread is seen whole by others; concurrent first calls may each build one, and the last
     * assignment stays.
     */
    private volatile BitSet litterFree;

    // Which ground a plant needs: crops want farmland, dry plants want sand/terracotta,
    // green plants want soil.
    private static final int NO_PLANT = 0, CROP = 1, DRY = 2, GREEN = 3;

    // Depth of an entrance's approach, in tiles.
    public static final int ENTRANCE_STEPS = 12;

    /**
     * Slot 0 holds the last plan passed to entrances, compared by identity, and slot 1 holds
     * copies of its entrances. It is shared by every instance and guarded by synchronizing on the
     * array itself, so alternating between two plans recomputes each time.
     */
    private static final Object[] ENTRANCE_CACHE = new Object[2];

    /**
     * Delegates with no gateway axes, so townGatewayAxes() reports an empty Optional.
     */
    public V5SurfacePlan(DtcBiomeRole role, String cityId, int groundY, int originX, int originZ, V5TownPlan plan) {
        this(role, cityId, groundY, originX, originZ, plan, null);
    }

    /**
     * The order of steps matters. Decor is built from the classified array, its own ground codes
     * are applied over it, and only then are driveways cleared of decor and forced to PARKING.
     * Nothing decor decides can therefore land on a driveway.
     */
    public V5SurfacePlan(DtcBiomeRole role, String cityId, int groundY, int originX, int originZ, V5TownPlan plan,
                         List<PineCapitalLayoutV4.GatewayAxis> townGatewayAxes) {
        // Copied so later changes to the caller's list do not show through; null is kept to mean
        // that no axes were given.
        this.townGatewayAxes = townGatewayAxes == null ? null : List.copyOf(townGatewayAxes);
        this.role = Objects.requireNonNull(role, "biome role");
        this.cityId = Objects.requireNonNull(cityId, "city id");
        this.groundY = groundY;
        this.originX = originX;
        this.originZ = originZ;
        this.plan = Objects.requireNonNull(plan, "V5 town plan");
        // classify already sets driveway tiles to PARKING and the entrance aprons to PLAZA, so the
        // decor built next sees them.
        this.groundKinds = classify(plan);
        this.decor = V5Decor.build(plan, groundKinds, originX, originZ, role);
        // Decor's own ground codes replace classify's for the tiles it lists, which can undo the
        // driveway codes; the loop below restores them.
        decor.groundClass.forEach((tileIndex, kind) -> groundKinds[tileIndex] = kind);
        // Driveways are always parking: no decor on them.
        for (int driveIn : drives(plan)) {
            // Removes any decor column, ground override and below-ground column recorded for the
            // driveway tile.
            decor.columns.remove(Integer.valueOf(driveIn));
            decor.ground.remove(Integer.valueOf(driveIn));
            decor.below.remove(Integer.valueOf(driveIn));
            groundKinds[driveIn] = PARKING;
        }
        Set<V4PineCitySurfacePlan.ChunkKey> index = new LinkedHashSet<>();
        // floorDiv keeps negative coordinates in the right chunk. For example, originX = -5 and
        // width 40 span blocks -5..34, giving chunk x from floorDiv(-5,16) = -1 to floorDiv(34,16)
        // = 2, which is four chunks.
        for (int cz = Math.floorDiv(originZ, 16); cz <= Math.floorDiv(originZ + plan.height() - 1, 16); cz++) {
            for (int cx = Math.floorDiv(originX, 16); cx <= Math.floorDiv(originX + plan.width() - 1, 16); cx++) {
                index.add(new V4PineCitySurfacePlan.ChunkKey(cx, cz));
            }
        }
        this.chunks = Collections.unmodifiableSet(index);
        // Called last, once every field including the chunk index has been set, and passed the
        // finished instance.
        B7Stadtteile.surface(this);
    }

    public V5TownPlan plan() {
        return plan;
    }

    private final List<PineCapitalLayoutV4.GatewayAxis> townGatewayAxes;

    @Override
    public Optional<List<PineCapitalLayoutV4.GatewayAxis>> townGatewayAxes() {
        // Empty when this plan was built without gateway axes.
        return Optional.ofNullable(townGatewayAxes);
    }

    /** Names of the designs laid into this town. */
    public List<String> laidDesigns() {
        // A fresh copy, so callers cannot change the decor's own record.
        return List.copyOf(decor.laid);
    }

    public int originX() {
        return originX;
    }

    public int originZ() {
        return originZ;
    }

    @Override public DtcBiomeRole biomeRole() { return role; }

    @Override public String cityId() { return cityId; }

    @Override public int groundY() { return groundY; }

    @Override public Set<V4PineCitySurfacePlan.ChunkKey> indexedChunks() { return chunks; }

    @Override
    public Set<Long> litterFreeColumns(int chunkX, int chunkZ) {
        // The volatile field is read once into a local, so the rest of the call works on one mask
        // even if another thread assigns the field meanwhile.
        BitSet marks = litterFree;
        if (marks == null) {
            int w = plan.width();
            int h = plan.height();
            // Roads and walks near a gate stay free of litter.
            marks = new BitSet(w * h);
            V5Raster raster = plan.raster();
            for (int z = 0; z < h; z++) {
                for (int x = 0; x < w; x++) {
                    int i = x + z * w;
                    if ((raster.road[i] || raster.walk[i]) && decor.nearGate(x, z)) marks.set(i);
                }
            }
            // So does the 3x3 around every manhole.
            for (V5Geometry.P manhole : plan.sewer().manholes()) {
                // Manhole positions are fractional; flooring picks the tile that contains them.
                // For example, (10.7, 4.2) gives tile (10,4) and marks tiles x 9..11 by z 3..5,
                // clipped to the plan.
                int mx = (int) Math.floor(manhole.x());
                int mz = (int) Math.floor(manhole.z());
                for (int dz = -1; dz <= 1; dz++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int nx = mx + dx;
                        int nz = mz + dz;
                        if (nx >= 0 && nz >= 0 && nx < w && nz < h) marks.set(nx + nz * w);
                    }
                }
            }
            // Adds the tiles that decor itself marked as litter-free.
            marks.or(decor.litterFree);
            litterFree = marks;
        }
        Set<Long> free = new HashSet<>();
        // Walks the 16x16 world columns of the requested chunk and keeps only those inside the
        // plan whose tile is marked.
        for (int z = chunkZ * 16; z < chunkZ * 16 + 16; z++) {
            for (int x = chunkX * 16; x < chunkX * 16 + 16; x++) {
                int lx = x - originX;
                int lz = z - originZ;
                if (lx >= 0 && lz >= 0 && lx < plan.width() && lz < plan.height() && marks.get(lx + lz * plan.width())) {
                    // Packs a column as x in the high 32 bits and z as its unsigned low 32 bits.
                    // For example, x = 3 and z = -1 give (3 << 32) ^ 0xFFFFFFFF.
                    free.add((((long) x) << 32) ^ (z & 0xFFFFFFFFL));
                }
            }
        }
        return free;
    }

    @Override
    public List<V4PineCitySurfacePlan.SurfaceWrite> writesForChunk(int chunkX, int chunkZ) {
        V4PineCitySurfacePlan.ChunkKey key = new V4PineCitySurfacePlan.ChunkKey(chunkX, chunkZ);
        // Chunks outside the index get the shared empty list and are not cached.
        if (!chunks.contains(key)) {
            return List.of();
        }
        List<V4PineCitySurfacePlan.SurfaceWrite> cached = cache.get(key);
        // The cached list is the unmodifiable one compute returned, so every caller receives the
        // same instance.
        if (cached != null) {
            return cached;
        }
        // Computed without holding the map's lock, so concurrent callers may build the same chunk
        // twice; the later put replaces the earlier entry.
        List<V4PineCitySurfacePlan.SurfaceWrite> fresh = compute(key);
        cache.put(key, fresh);
        return fresh;
    }

    /**
     * Builds every write for one chunk: columns outside the plan are skipped, unclassified tiles
     * get decor only, and all others go through column.
     */
    private List<V4PineCitySurfacePlan.SurfaceWrite> compute(V4PineCitySurfacePlan.ChunkKey key) {
        List<V4PineCitySurfacePlan.SurfaceWrite> writes = new ArrayList<>();
        int w = plan.width();
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int wx = key.minBlockX() + x;
                int wz = key.minBlockZ() + z;
                int lx = wx - originX;
                int lz = wz - originZ;
                // Converts world to plan-local coordinates; a chunk at the plan's border is only
                // partly covered.
                if (lx < 0 || lz < 0 || lx >= w || lz >= plan.height()) continue;
                int i = lx + lz * w;
                byte groundKind = groundKinds[i];
                List<BlockState> above = decor.columns.get(i);
                // No support, surface or clearance writes are made here, which is why decorate
                // below is told not to look for clearance writes to replace.
                if (groundKind == 0) {
                    // Unclassified ground keeps its terrain; only decor is placed.
                    if (above != null) above = naturalPlant(above, wx, wz);
                    if (above != null) decorate(writes, wx, wz, V4PineCitySurfacePlan.V4SurfaceKind.PARK, above, false);
                    continue;
                }
                column(writes, wx, wz, groundKind, decor.ground.get(i), above);
            }
        }
        // Sorted before freezing, so the cached list is already in the order defined by ORDER.
        writes.sort(ORDER);
        return List.copyOf(writes);
    }

    /** Places a decor column beginning at groundY+1, optionally replacing clearance writes at the same spot. */
    private void decorate(List<V4PineCitySurfacePlan.SurfaceWrite> writes, int wx, int wz,
                          V4PineCitySurfacePlan.V4SurfaceKind kind, List<BlockState> column, boolean replaceClearance) {
        // The top y that column() fills with air. Only at these heights can a clearance write
        // share a position with a decor block.
        int airTop = V4CityRoadPalette.clearanceTopY(groundY, groundY);
        // Entry c sits at groundY+1+c. Null or air entries make no write but still take up a
        // level, so a column [null, lamp] puts the lamp at groundY+2.
        for (int c = 0; c < column.size(); c++) {
            BlockState s = column.get(c);
            if (s == null || s.isAir()) continue;
            int y = groundY + 1 + c;
            V4PineCitySurfacePlan.SurfaceWrite fresh = new V4PineCitySurfacePlan.SurfaceWrite(
                    new CityBlockPoint(wx, y, wz), s, cityId, kind,
                    V4PineCitySurfacePlan.Layer.DECORATION, V4PineCitySurfacePlan.GroundRole.FIXED, null);
            // Scans backwards for the clearance write at the same position and swaps the decor
            // write into its slot, so one position never gets both air and a block.
            if (replaceClearance && y <= airTop) {
                for (int j = writes.size() - 1; j >= 0; j--) {
                    V4PineCitySurfacePlan.SurfaceWrite existing = writes.get(j);
                    if (existing.layer() == V4PineCitySurfacePlan.Layer.CLEARANCE && existing.position().equals(fresh.position())) {
                        writes.set(j, fresh);
                        fresh = null;
                        break;
                    }
                }
            }
            if (fresh != null) writes.add(fresh);
        }
    }

    /**
     * Writes one classified column: a stone support at groundY-1, any below-ground decor, the
     * surface block at groundY, air up to the clearance top, then the decor column. The surface is
     * picked from the ground code, may be replaced by decor ground, and is then fitted to the
     * plant standing on it.
     */
    private void column(List<V4PineCitySurfacePlan.SurfaceWrite> writes, int wx, int wz, byte groundKind, BlockState groundFloor, List<BlockState> above) {
        // Stays null except for road-palette codes. A null value marks the surface as open to
        // decor ground overrides and to plants.
        V4CityRoadPalette.SurfaceRole asphaltRole = null;
        V4PineCitySurfacePlan.GroundRole groundRole = V4PineCitySurfacePlan.GroundRole.FIXED;
        V4PineCitySurfacePlan.V4SurfaceKind surfaceKind;
        BlockState surface;
        switch (groundKind) {
            case ROAD: {
                surfaceKind = V4PineCitySurfacePlan.V4SurfaceKind.STREET;
                asphaltRole = V4CityRoadPalette.SurfaceRole.ASPHALT;
                surface = V4CityRoadPalette.state(asphaltRole, wx, wz);
                break;
            }
            // Centre markings reuse the parking marking block but carry the CENTER_MARKING role in
            // the write.
            case MARK: {
                surfaceKind = V4PineCitySurfacePlan.V4SurfaceKind.STREET;
                asphaltRole = V4CityRoadPalette.SurfaceRole.CENTER_MARKING;
                surface = V4CityRoadPalette.parkingMarkingState();
                break;
            }
            case WALK: {
                surfaceKind = V4PineCitySurfacePlan.V4SurfaceKind.STREET;
                asphaltRole = V4CityRoadPalette.SurfaceRole.SIDEWALK;
                surface = V4CityRoadPalette.state(asphaltRole, wx, wz);
                break;
            }
            case PLAZA: {
                surfaceKind = V4PineCitySurfacePlan.V4SurfaceKind.PLAZA;
                // Scatters polished andesite where (wx + 2wz) mod 7 is 0 and otherwise alternates
                // stone brick and cracked stone brick rows by z parity. For example, (3,2) gives 7
                // and andesite, while (1,2) gives 5 on an even row and plain stone bricks.
                surface = Math.floorMod(wx + wz * 2, 7) == 0
                        ? Blocks.POLISHED_ANDESITE.defaultBlockState()
                        : (Math.floorMod(wz, 2) == 0 ? Blocks.STONE_BRICKS.defaultBlockState() : Blocks.CRACKED_STONE_BRICKS.defaultBlockState());
                break;
            }
            case PATH: {
                surfaceKind = V4PineCitySurfacePlan.V4SurfaceKind.FOOTPATH;
                // Roughly one tile in five becomes coarse dirt. For example, wx = 0 and wz = 5
                // give 85, which is divisible by 5, so that tile is coarse dirt.
                surface = Math.floorMod(wx * 31 + wz * 17, 5) == 0 ? Blocks.COARSE_DIRT.defaultBlockState() : Blocks.DIRT_PATH.defaultBlockState();
                break;
            }
            case PARKING: {
                surfaceKind = V4PineCitySurfacePlan.V4SurfaceKind.PARKING;
                surface = V4CityRoadPalette.parkingAsphaltState();
                break;
            }
            case PARKING_LINE: {
                surfaceKind = V4PineCitySurfacePlan.V4SurfaceKind.PARKING;
                surface = V4CityRoadPalette.parkingMarkingState();
                break;
            }
            case PARK: {
                surfaceKind = V4PineCitySurfacePlan.V4SurfaceKind.PARK;
                surface = Blocks.GRASS_BLOCK.defaultBlockState();
                break;
            }
            case FARM: {
                surfaceKind = V4PineCitySurfacePlan.V4SurfaceKind.PARK;
                surface = Blocks.COARSE_DIRT.defaultBlockState();
                break;
            }
            case SAND: {
                surfaceKind = V4PineCitySurfacePlan.V4SurfaceKind.PARK;
                surface = Blocks.SAND.defaultBlockState();
                break;
            }
            case WATER: {
                surfaceKind = V4PineCitySurfacePlan.V4SurfaceKind.PARK;
                surface = Blocks.WATER.defaultBlockState();
                break;
            }
            case DIRT: {
                surfaceKind = V4PineCitySurfacePlan.V4SurfaceKind.PARK;
                surface = Blocks.COARSE_DIRT.defaultBlockState();
                break;
            }
            case COURT: {
                surfaceKind = V4PineCitySurfacePlan.V4SurfaceKind.PLAZA;
                surface = Blocks.ORANGE_TERRACOTTA.defaultBlockState();
                break;
            }
            case GRAVEL: {
                surfaceKind = V4PineCitySurfacePlan.V4SurfaceKind.BUILDING_APPROACH;
                surface = Blocks.GRAVEL.defaultBlockState();
                break;
            }
            case ISLAND: {
                surfaceKind = V4PineCitySurfacePlan.V4SurfaceKind.PARK;
                surface = Blocks.GRASS_BLOCK.defaultBlockState();
                break;
            }
            // Any code not listed, including codes set by decor that are not handled here,
            // produces no writes for the column.
            default:
                return;
        }
        // Decor ground overrides everything but road-palette surfaces.
        if (groundFloor != null && asphaltRole == null) surface = groundFloor;
        // Plain park grass adapts to the natural ground.
        if (groundKind == PARK && groundFloor == null) groundRole = V4PineCitySurfacePlan.GroundRole.ADAPTABLE_NATURAL;

        // Ground and plants must agree: a crop needs farmland, a dry plant needs sand
        // or terracotta, a green plant needs soil.
        int need = (above == null || above.isEmpty()) ? NO_PLANT : plantNeed(above.get(0));
        // The plant is the first decor entry; need stays NO_PLANT for non-plant decor, so only
        // plants go through this fitting.
        if (need != NO_PLANT) {
            if (asphaltRole != null) {
                // No plants on road-palette surfaces.
                above = withPlant(above, null);
            } else {
                // Adaptable park grass is judged against the biome's natural top block rather than
                // the grass block chosen above.
                BlockState top = groundRole == V4PineCitySurfacePlan.GroundRole.ADAPTABLE_NATURAL ? biomeTop() : surface;
                BlockState plant = above.get(0);
                // For example, in a desert on adaptable park with short grass: top is sand, the
                // grass maps to a dry plant with need DRY, that holds on sand, so the surface
                // becomes sand and the role becomes FIXED.
                if (groundRole == V4PineCitySurfacePlan.GroundRole.ADAPTABLE_NATURAL || !holds(need, plant, top)) {
                    BlockState mapped = biomePlant(plant, wx, wz);
                    // biomePlant returns the same instance when nothing changes, so identity tells
                    // whether the column must be rebuilt and the need recomputed.
                    if (mapped != plant) {
                        above = withPlant(above, mapped);
                        plant = mapped;
                        need = plantNeed(mapped);
                    }
                    if (plant != null) {
                        if (groundRole == V4PineCitySurfacePlan.GroundRole.ADAPTABLE_NATURAL) {
                            // Fixing the role here keeps a later ground adaptation from replacing
                            // the block the plant was matched to.
                            surface = holds(need, plant, top) ? top : soilFor(need);
                            groundRole = V4PineCitySurfacePlan.GroundRole.FIXED;
                        } else {
                            // For example, a poppy on a plaza: stone bricks do not hold a green
                            // plant, so outside snow and pine forest the surface becomes coarse
                            // dirt.
                            if (!holds(need, plant, surface)) surface = soilFor(need);
                        }
                    }
                }
            }
        }
        // A raised decor piece one block up, with nothing directly on the ground.
        boolean cofferedGround = above != null && above.size() > 1 && above.get(0) == null
                && above.get(1) != null && V5Decor.raised(V5Decor.idOf(above.get(1)));
        // Non-plant decor does not stand on farmland or dirt paths.
        if (above != null && !above.isEmpty()
                && (cofferedGround || (above.get(0) != null && !above.get(0).isAir()
                    && plantNeed(above.get(0)) == NO_PLANT))) {
            // Covers raised pieces with an empty ground slot as well as non-plant blocks standing
            // directly on the ground.
            String ground = V5Decor.idOf(surface);
            if (ground.equals("minecraft:farmland") || ground.equals("minecraft:dirt_path")) {
                surface = Blocks.COARSE_DIRT.defaultBlockState();
            }
        }
        // Every classified column gets a stone support directly under its surface.
        writes.add(new V4PineCitySurfacePlan.SurfaceWrite(new CityBlockPoint(wx, groundY - 1, wz),
                Blocks.STONE.defaultBlockState(), cityId, surfaceKind, V4PineCitySurfacePlan.Layer.SUPPORT,
                V4PineCitySurfacePlan.GroundRole.FIXED, null));

        // Entry 0 sits at groundY-1, the same position as the stone support, and each later entry
        // one block lower. The sort then orders these by layer ordinal.
        List<BlockState> below = decor.below.get((wx - originX) + (wz - originZ) * plan.width());
        if (below != null) {
            for (int c = 0; c < below.size(); c++) {
                BlockState s = below.get(c);
                if (s == null) continue;
                // Air entries are written as CLEARANCE and other blocks as DECORATION.
                writes.add(new V4PineCitySurfacePlan.SurfaceWrite(new CityBlockPoint(wx, groundY - 1 - c, wz), s,
                        cityId, surfaceKind, s.isAir() ? V4PineCitySurfacePlan.Layer.CLEARANCE : V4PineCitySurfacePlan.Layer.DECORATION,
                        V4PineCitySurfacePlan.GroundRole.FIXED, null));
            }
        }
        // Only the surface write carries the chosen ground role and asphalt role; every other
        // write in the column is FIXED with no asphalt role.
        writes.add(new V4PineCitySurfacePlan.SurfaceWrite(new CityBlockPoint(wx, groundY, wz), surface,
                cityId, surfaceKind, V4PineCitySurfacePlan.Layer.SURFACE, groundRole, asphaltRole));
        // Air clearance is written before the decor, so decorate can find and replace these
        // writes.
        int top = V4CityRoadPalette.clearanceTopY(groundY, groundY);
        for (int y = groundY + 1; y <= top; y++) {
            writes.add(new V4PineCitySurfacePlan.SurfaceWrite(new CityBlockPoint(wx, y, wz),
                    Blocks.AIR.defaultBlockState(), cityId, surfaceKind, V4PineCitySurfacePlan.Layer.CLEARANCE,
                    V4PineCitySurfacePlan.GroundRole.FIXED, null));
        }
        // replaceClearance is true here because this column has clearance writes up to the
        // clearance top.
        if (above != null) decorate(writes, wx, wz, surfaceKind, above, true);
    }

    /**
     * Sorts a block into the ground class it needs by its vanilla id; blocks from other namespaces
     * and unlisted names count as no plant.
     */
    static int plantNeed(BlockState state) {
        if (state == null) return NO_PLANT;
        String id = V5Decor.idOf(state);
        if (!id.startsWith("minecraft:")) return NO_PLANT;
        // Strips the ten-character "minecraft:" prefix.
        String name = id.substring(10);
        return switch (name) {
            case "wheat", "carrots", "potatoes", "beetroots", "melon_stem", "pumpkin_stem",
                 "torchflower_crop", "pitcher_crop" -> CROP;
            case "dead_bush", "short_dry_grass", "tall_dry_grass" -> DRY;
            case "short_grass", "tall_grass", "fern", "large_fern", "bush", "firefly_bush",
                 "sweet_berry_bush", "azalea", "flowering_azalea", "dandelion", "golden_dandelion",
                 "poppy", "blue_orchid", "allium", "azure_bluet", "oxeye_daisy", "cornflower",
                 "lily_of_the_valley", "torchflower", "open_eyeblossom", "closed_eyeblossom",
                 "pink_petals", "wildflowers", "sunflower", "lilac", "rose_bush", "peony",
                 "pitcher_plant" -> GREEN;
            default -> {
                // Tulips and saplings are green, except mangrove names, which stay NO_PLANT; for
                // example red_tulip is GREEN.
                if (name.endsWith("_tulip") || (name.endsWith("_sapling") && !name.startsWith("mangrove")))
                    yield GREEN;
                yield NO_PLANT;
            }
        };
    }

    /**
     * Whether ground can carry a plant of the given need: crops only on farmland, dry plants on
     * soil, sand, red sand or terracotta, green plants on soil, and anything else on any ground.
     */
    static boolean holds(int need, BlockState plant, BlockState ground) {
        String ground_id = V5Decor.idOf(ground);
        boolean soil = ground_id.equals("minecraft:dirt") || ground_id.equals("minecraft:coarse_dirt")
                || ground_id.equals("minecraft:rooted_dirt") || ground_id.equals("minecraft:mud")
                || ground_id.equals("minecraft:muddy_mangrove_roots") || ground_id.equals("minecraft:moss_block")
                || ground_id.equals("minecraft:pale_moss_block") || ground_id.equals("minecraft:grass_block")
                || ground_id.equals("minecraft:podzol") || ground_id.equals("minecraft:mycelium")
                || ground_id.equals("minecraft:farmland");
        return switch (need) {
            case CROP -> ground_id.equals("minecraft:farmland");
            // Plain and dyed terracotta count, glazed terracotta does not, so the orange
            // terracotta of COURT tiles holds dry plants.
            case DRY -> soil || ground_id.equals("minecraft:sand") || ground_id.equals("minecraft:red_sand")
                    || (ground_id.endsWith("terracotta") && !ground_id.endsWith("glazed_terracotta"));
            // The plant is checked only to let azaleas grow on clay.
            case GREEN -> soil || (V5Decor.idOf(plant).endsWith("azalea") && ground_id.equals("minecraft:clay"));
            default -> true;
        };
    }

    // Ground for a plant: crops get hydrated farmland, the rest follows the biome.
    private BlockState soilFor(int need) {
        // The crop check comes first, so crops get farmland in every biome, snow included.
        if (need == CROP) return V5Decor.mc("farmland", "moisture", "7");
        if (role == DtcBiomeRole.SNOW) return V5Decor.mc("podzol");
        if (role == DtcBiomeRole.PINE_FOREST && need == GREEN) return Blocks.GRASS_BLOCK.defaultBlockState();
        return Blocks.COARSE_DIRT.defaultBlockState();
    }

    /**
     * Natural top block per biome; it judges plants on adaptable park grass and on unclassified
     * ground.
     */
    private BlockState biomeTop() {
        return switch (role) {
            case DESERT -> Blocks.SAND.defaultBlockState();
            case SNOW -> V5Decor.mc("snow_block");
            case BURNT_FOREST -> Blocks.COARSE_DIRT.defaultBlockState();
            case RADIOACTIVE_WASTELAND -> Blocks.GRAVEL.defaultBlockState();
            default -> Blocks.GRASS_BLOCK.defaultBlockState();
        };
    }

    /**
     * Swaps a green plant for one that fits the biome: dry plants in desert and
     * wasteland, ferns and berry bushes in snow.
     */
    private BlockState biomePlant(BlockState matched, int wx, int wz) {
        // Only green plants are swapped; crops, dry plants and non-plants pass through unchanged.
        if (plantNeed(matched) != GREEN) return matched;
        String name = V5Decor.idOf(matched).substring(10);
        // Multiplication binds tighter than XOR, and floorMod keeps overflowed or negative hashes
        // in 0..7, giving a fixed roll per column.
        int roll = Math.floorMod(wx * 73428767 ^ wz * 912931 ^ 0x5bd1e995, 8);
        return switch (role) {
            case DESERT, RADIOACTIVE_WASTELAND -> {
                if (name.equals("short_grass") || name.equals("tall_grass") || name.equals("bush"))
                    yield V5Decor.mc(roll < 5 ? "short_dry_grass" : roll < 7 ? "tall_dry_grass" : "dead_bush");
                if (name.equals("fern") || name.equals("large_fern")) yield V5Decor.mc(roll < 4 ? "dead_bush" : "short_dry_grass");
                yield roll < 5 ? V5Decor.mc("dead_bush") : V5Decor.mc("short_dry_grass");
            }
            case SNOW -> {
                // Ferns, berry bushes and spruce saplings already fit snow and are kept as they
                // are.
                if (name.equals("fern") || name.equals("sweet_berry_bush") || name.endsWith("spruce_sapling")) yield matched;
                if (name.equals("short_grass") || name.equals("tall_grass") || name.equals("large_fern") || name.equals("bush"))
                    yield V5Decor.mc("fern");
                // Other green plants become a young berry bush on rolls 0-2 (3 of 8) and a fern
                // otherwise.
                yield roll < 3 ? V5Decor.mc("sweet_berry_bush", "age", "1") : V5Decor.mc("fern");
            }
            default -> matched;
        };
    }

    /**
     * Returns a copy with slot 0 replaced; the caller's list is not changed.
     */
    private static List<BlockState> withPlant(List<BlockState> column, BlockState plant) {
        List<BlockState> copy = new ArrayList<>(column);
        BlockState old = copy.get(0);
        copy.set(0, plant);
        // When slot 1 holds the same block as the old plant, it is treated as the plant's upper
        // half and cleared with it. For example, a two-block tall grass removed with null leaves
        // [null, null].
        if (copy.size() > 1 && copy.get(1) != null && copy.get(1).getBlock() == old.getBlock()) copy.set(1, null);
        boolean blank = true;
        for (BlockState state : copy) blank &= state == null;
        // An all-null column becomes null, so callers treat it as no decor at all.
        return blank ? null : copy;
    }

    // On unclassified ground a plant is kept only if it holds on the biome's top block.
    private List<BlockState> naturalPlant(List<BlockState> column, int wx, int wz) {
        // Non-plant decor passes unchanged; a plant is swapped for the biome and then dropped if
        // it does not hold on the biome top.
        int need = column.isEmpty() ? NO_PLANT : plantNeed(column.get(0));
        if (need == NO_PLANT) return column;
        BlockState mapped = biomePlant(column.get(0), wx, wz);
        // For example, in snow a fern does not hold on a snow block and is removed, while in a
        // desert a dry plant on sand is kept.
        if (mapped == null || !holds(plantNeed(mapped), mapped, biomeTop())) return withPlant(column, null);
        return mapped == column.get(0) ? column : withPlant(column, mapped);
    }

    /**
     * Builds the ground codes in passes where later passes overwrite earlier ones: paths, fillers,
     * driveways, entrance aprons, parcels, then raster features, and finally lots reset to 0.
     */
    static byte[] classify(V5TownPlan plan) {
        int w = plan.width();
        int h = plan.height();
        V5Raster raster = plan.raster();
        byte[] kinds = new byte[w * h];
        for (List<V5Geometry.P> path : plan.paths()) {
            for (V5Geometry.P point : path) {
                // Each path point marks its own tile and the one to its west, making paths two
                // tiles wide.
                for (int dx = -1; dx <= 0; dx++) {
                    int px = (int) Math.floor(point.x()) + dx;
                    int pz = (int) Math.floor(point.z());
                    if (px < 0 || pz < 0 || px >= w || pz >= h) continue;
                    kinds[px + pz * w] = V5SurfacePlan.PATH;
                }
            }
        }
        for (V5TownPlan.Filler filler : plan.fillers()) {
            for (int z = filler.z0(); z < filler.z0() + filler.h(); z++) {
                for (int x = filler.x0(); x < filler.x0() + filler.w(); x++) {
                    if (x < 0 || z < 0 || x >= w || z >= h) continue;
                    // Passes filler-local coordinates so fillerGround can find edges and depth
                    // from the facing side.
                    kinds[x + z * w] = fillerGround(filler, x - filler.x0(), z - filler.z0());
                }
            }
        }
        for (int idx : drives(plan)) kinds[idx] = PARKING;
        for (int apron : entranceAprons(plan)) kinds[apron] = PLAZA;
        for (V5TownPlan.Parcel parcel : plan.parcels()) {
            // Scans a square one tile wider than the radius and keeps tiles whose centres lie
            // within it. For example, radius 3.2 gives reach 5.
            int reach = (int) Math.ceil(parcel.radius()) + 1;
            for (int z = (int) parcel.cz() - reach; z <= (int) parcel.cz() + reach; z++) {
                for (int x = (int) parcel.cx() - reach; x <= (int) parcel.cx() + reach; x++) {
                    if (x < 0 || z < 0 || x >= w || z >= h) continue;
                    double dx = x + 0.5 - parcel.cx();
                    double dz = z + 0.5 - parcel.cz();
                    if (Math.hypot(dx, dz) > parcel.radius()) continue;
                    // With a side set, tiles more than two units behind the centre against that
                    // side are cut, keeping mostly the half facing it.
                    if (parcel.sx() != 0 && dx * parcel.sx() < -2.0) continue;
                    if (parcel.sz() != 0 && dz * parcel.sz() < -2.0) continue;
                    kinds[x + z * w] = parcel.use().equals("zeltlager") ? V5SurfacePlan.DIRT : V5SurfacePlan.PARK;
                }
            }
        }
        // Raster features override everything so far; lots clear it again.
        for (int i = 0; i < kinds.length; i++) {
            // Within one tile the order also ranks the raster features: gravel, then plaza,
            // island, walk, and road last, which wins.
            if (raster.gravel[i]) kinds[i] = GRAVEL;
            if (raster.plaza[i]) kinds[i] = PLAZA;
            if (raster.island[i]) kinds[i] = ISLAND;
            if (raster.walk[i]) kinds[i] = WALK;
            if (raster.road[i]) {
                // Marked or zebra road tiles become MARK; any other road tile becomes plain
                // asphalt.
                kinds[i] = (raster.mark[i] || raster.zebra[i]) ? MARK : ROAD;
            }
        }
        for (V5TownPlan.Lot lot : plan.lots()) {
            for (int z = lot.z0(); z < lot.z0() + lot.h(); z++) {
                for (int x = lot.x0(); x < lot.x0() + lot.w(); x++) {
                    if (x < 0 || z < 0 || x >= w || z >= h) continue;
                    // Lot tiles keep their terrain and only carry decor.
                    kinds[x + z * w] = 0;
                }
            }
        }
        return kinds;
    }

    /**
     * Sewer entrances as {@code {x, z, dx, dz}}, at most one per plant inlet or
     * waterworks. The result for the last plan is cached.
     */
    public static List<int[]> entrances(V5TownPlan plan) {
        synchronized (ENTRANCE_CACHE) {
            // The cast is unchecked; slot 1 is only ever set to a List of int arrays below. The
            // caller gets copies, so changes to the returned arrays cannot reach the cache.
            if (ENTRANCE_CACHE[0] == plan) return copies((List<int[]>) ENTRANCE_CACHE[1]);
        }
        // Computed outside the lock; concurrent callers may compute it twice.
        List<int[]> fresh = findEntrances(plan);
        synchronized (ENTRANCE_CACHE) {
            ENTRANCE_CACHE[0] = plan;
            // The cache keeps its own copies while the caller receives the fresh list.
            ENTRANCE_CACHE[1] = copies(fresh);
        }
        return fresh;
    }

    /**
     * Deep copy: both the list and each {x, z, dx, dz} array are new.
     */
    private static List<int[]> copies(List<int[]> entrances) {
        List<int[]> copy = new ArrayList<>(entrances.size());
        for (int[] entrance : entrances) copy.add(entrance.clone());
        return copy;
    }

    /**
     * Builds a keep-out mask and a sewer distance field, then for each anchor picks the nearest
     * tile and facing whose approach fits, spacing entrances apart.
     */
    private static List<int[]> findEntrances(V5TownPlan plan) {
        List<int[]> entrances = new ArrayList<>();
        // Towns without sewer edges get no entrances.
        List<double[]> anchors = new ArrayList<>(); // x, z, keep-out
        if (plan.sewer() == null || plan.sewer().edges().isEmpty()) return entrances;
        // Anchors: the plant inlet and every waterworks.
        if (plan.sewer().plantInlet() != null)
            anchors.add(new double[]{plan.sewer().plantInlet().x(), plan.sewer().plantInlet().z(), 0.0});
        // Keep-out is the parcel radius, so scores count only the distance beyond it.
        for (V5TownPlan.Parcel parcel : plan.parcels()) if (parcel.use().equals("wasserwerk"))
            anchors.add(new double[]{parcel.cx(), parcel.cz(), parcel.radius()});
        // A filler anchor is its centre, with keep-out equal to half its shorter side.
        for (V5TownPlan.Filler filler : plan.fillers()) if (filler.kind().equals("wasserwerk"))
            anchors.add(new double[]{filler.x0() + filler.w() / 2.0, filler.z0() + filler.h() / 2.0,
                    Math.min(filler.w(), filler.h()) / 2.0});
        if (anchors.isEmpty()) return entrances;

        int w = plan.width();
        int h = plan.height();
        V5Raster raster = plan.raster();
        boolean[] own = new boolean[w * h];      // lots and the surroundings of gate ends
        boolean[] anywhere = new boolean[w * h]; // tiles close to sewer tunnels, rooms and corridors
        for (V5TownPlan.Lot lot : plan.lots()) {
            mark(own, w, h, lot.x0(), lot.z0(), lot.w(), lot.h());
        }
        // Covers a 53x53 square centred on each gate end, 26 tiles each way.
        for (V5Geometry.P end : V5Sewer.gateEnds(plan.streets(), raster))
            mark(own, w, h, (int) Math.floor(end.x()) - 26, (int) Math.floor(end.z()) - 26, 53, 53);
        // additionally fillers, parcels, streets and gravel
        boolean[] solid = own.clone();
        // Fillers are grown by one tile on every side.
        for (V5TownPlan.Filler filler : plan.fillers())
            mark(solid, w, h, filler.x0() - 1, filler.z0() - 1, filler.w() + 2, filler.h() + 2);
        for (V5TownPlan.Parcel parcel : plan.parcels()) {
            // Parcels are blocked one tile beyond their radius, a wider disc than classify paints.
            int reach = (int) Math.ceil(parcel.radius()) + 2;
            for (int z = (int) parcel.cz() - reach; z <= (int) parcel.cz() + reach; z++)
                for (int x = (int) parcel.cx() - reach; x <= (int) parcel.cx() + reach; x++) {
                    if (x < 0 || z < 0 || x >= w || z >= h) continue;
                    if (Math.hypot(x + 0.5 - parcel.cx(), z + 0.5 - parcel.cz()) > parcel.radius() + 1.0) continue;
                    solid[x + z * w] = true;
                }
        }
        for (int i = 0; i < w * h; i++) {
            if (raster.street(i) || raster.gravel[i]) solid[i] = true;
        }

        // Distance of every tile from the sewer works, by breadth-first search from
        // the tiles they occupy.
        int[] distance = new int[w * h];
        Arrays.fill(distance, Integer.MAX_VALUE);
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        // Marks tiles within size of a sewer polyline as distance 0 and queues them as search
        // sources, and marks tiles within size+2 as near the sewer. Segments are sampled at most
        // half a tile apart.
        BiConsumer<List<V5Geometry.P>, Double> occupy = (path, size) -> {
            int reach = (int) Math.ceil(size) + 3;
            for (int k = 0; k + 1 < path.size(); k++) {
                V5Geometry.P a = path.get(k), b = path.get(k + 1);
                int steps = Math.max(1, (int) Math.ceil(a.dist(b) / 0.5));
                for (int s = 0; s <= steps; s++) {
                    double x = a.x() + (b.x() - a.x()) * s / steps;
                    double z = a.z() + (b.z() - a.z()) * s / steps;
                    for (int zz = (int) Math.floor(z) - reach; zz <= (int) Math.floor(z) + reach; zz++)
                        for (int xx = (int) Math.floor(x) - reach; xx <= (int) Math.floor(x) + reach; xx++) {
                            if (xx < 0 || zz < 0 || xx >= w || zz >= h) continue;
                            // A tile already near the sewer and already at distance 0 cannot
                            // change further, so it is skipped.
                            if (anywhere[xx + zz * w] && distance[xx + zz * w] == 0) continue;
                            double radius = Math.hypot(xx + 0.5 - x, zz + 0.5 - z);
                            if (radius <= size + 2.0) anywhere[xx + zz * w] = true;
                            if (radius <= size && distance[xx + zz * w] != 0) {
                                distance[xx + zz * w] = 0;
                                queue.add(xx + zz * w);
                            }
                        }
                }
            }
        };
        V5Sewer.Network network = plan.sewer();
        // Trunk edges are treated as radius 3.5 and all other edges as 2.5.
        for (V5Sewer.Edge edge : network.edges()) occupy.accept(edge.path(), edge.size() == V5Sewer.Size.TRUNK ? 3.5 : 2.5);
        V5Sewer.Room pumping = null;
        // Only the first room of kind "pumpwerk" is used.
        for (V5Sewer.Room room : network.rooms()) if (pumping == null && room.kind().equals("pumpwerk")) pumping = room;
        // The pump room is linked by elbow paths to the root node and on to the plant inlet, so
        // these links count as sewer works too.
        if (network.root() >= 0 && pumping != null) {
            V5Geometry.P at = new V5Geometry.P(pumping.x(), pumping.z());
            occupy.accept(lPath(network.nodes().get(network.root()), at), 3.5);
            if (network.plantInlet() != null) occupy.accept(lPath(at, network.plantInlet()), 3.5);
        }
        for (V5Sewer.Room room : network.rooms()) {
            // The room footprint grown by three tiles is near the sewer; the room itself is
            // occupied as a radius-2 point.
            mark(anywhere, w, h, (int) Math.round(room.x() - room.w() / 2.0) - 3, (int) Math.round(room.z() - room.d() / 2.0) - 3,
                    room.w() + 6, room.d() + 6);
            // The tiny 0.01 offset gives occupy a two-point path, so the room centre is sampled.
            occupy.accept(List.of(new V5Geometry.P(room.x(), room.z()), new V5Geometry.P(room.x() + 0.01, room.z())), 2.0);
        }
        for (V5Geometry.P[] corridor : network.corridors()) occupy.accept(List.of(corridor), 1.5);
        for (V5Sewer.Secret secret : network.secrets()) {
            mark(anywhere, w, h, (int) Math.round(secret.x() - secret.w() / 2.0) - 3, (int) Math.round(secret.z() - secret.d() / 2.0) - 3,
                    secret.w() + 6, secret.d() + 6);
            occupy.accept(List.of(secret.door(), new V5Geometry.P(secret.x(), secret.z())), 1.5);
        }
        // Four-neighbour breadth-first search; every source starts at 0, so each tile ends with
        // its step count to the nearest sewer tile.
        while (!queue.isEmpty()) {
            int index = queue.poll();
            for (int next : new int[]{index - 1, index + 1, index - w, index + w}) {
                // The column check stops left and right steps from wrapping across rows. For
                // example, with width 100, index 199 (x 99) plus 1 is 200 (x 0), a column
                // difference of 99, so it is skipped.
                if (next < 0 || next >= w * h || Math.abs(next % w - index % w) > 1) continue;
                if (distance[next] > distance[index] + 1) {
                    distance[next] = distance[index] + 1;
                    queue.add(next);
                }
            }
        }

        // Anchors are served in order, with the inlet first, so earlier anchors win contested
        // space.
        List<int[]> chosenSoFar = new ArrayList<>();
        for (double[] anchor : anchors) {
            int[] bestTile = null;
            double bestDistance = Double.MAX_VALUE;
            int cx = (int) Math.floor(anchor[0]);
            int cz = (int) Math.floor(anchor[1]);
            // Searches a square 30 tiles beyond the keep-out around the anchor.
            int reach = (int) Math.ceil(anchor[2]) + 30;
            for (int z = cz - reach; z <= cz + reach; z++) {
                for (int x = cx - reach; x <= cx + reach; x++) {
                    for (int[] front : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                        int dx = front[0], dz = front[1];
                        // Unit vector across the facing, used for the approach's width.
                        int px = dz != 0 ? 1 : 0;
                        int pz = dx != 0 ? 1 : 0;
                        // Probes the tile just past the approach, 13 tiles ahead; it must lie at
                        // least 3 tiles inside the plan and within 24 search steps of the sewer.
                        int probeX = x + dx * (ENTRANCE_STEPS + 1);
                        int probeZ = z + dz * (ENTRANCE_STEPS + 1);
                        if (probeX < 3 || probeZ < 3 || probeX >= w - 3 || probeZ >= h - 3) continue;
                        if (distance[probeX + probeZ * w] > 24) continue;
                        // Distance beyond the keep-out plus half the probe's sewer distance. For
                        // example, 10.3 tiles from an anchor with keep-out 4 and probe distance 6
                        // scores 6.3 + 3 = 9.3.
                        double score = Math.max(0.0, Math.hypot(x + 0.5 - anchor[0], z + 0.5 - anchor[1]) - anchor[2])
                                + 0.5 * distance[probeX + probeZ * w];
                        // The cheaper score test runs before the fit check; a strictly lower score
                        // is needed, so ties keep the first candidate found.
                        if (score >= bestDistance) continue;
                        if (!entranceFits(x, z, dx, dz, px, pz, w, h, own, solid, anywhere, chosenSoFar)) continue;
                        bestDistance = score;
                        bestTile = new int[]{x, z, dx, dz};
                    }
                }
            }
            if (bestTile != null) {
                entrances.add(bestTile);
                chosenSoFar.add(bestTile);
            }
        }
        return entrances;
    }

    private static boolean entranceFits(int x, int z, int dx, int dz, int px, int pz, int w, int h,
                                        boolean[] lots, boolean[] solid, boolean[] corridor, List<int[]> chosen) {
        // Entrances must be at least 30 tiles (12 × 2.5) apart.
        for (int[] other : chosen) {
            if (Math.hypot(other[0] - x, other[1] - z) < ENTRANCE_STEPS * 2.5) return false;
        }
        // Checks the approach from one tile behind the entrance to one past its end: 7 tiles wide
        // up to d = 6 and 5 tiles wide beyond.
        for (int d = -1; d <= ENTRANCE_STEPS + 1; d++) {
            int lateral = d <= 6 ? 3 : 2;
            for (int off = -lateral; off <= lateral; off++) {
                int tx = x + dx * d + px * off;
                int tz = z + dz * d + pz * off;
                // Every checked tile must lie 3 tiles inside the plan, which also keeps the apron
                // indices built from it in range.
                if (tx < 3 || tz < 3 || tx >= w - 3 || tz >= h - 3) return false;
                int idx = tx + tz * w;
                if (lots[idx]) return false;
                // Only the first part, up to d = 6, must avoid fillers, parcels, streets and
                // gravel.
                if (d <= 6 && solid[idx]) return false;
                // Steps 1 to 12 must stay clear of tiles near the sewer; the tile behind, the
                // entrance tile and the end tile are exempt.
                if (d >= 1 && d <= ENTRANCE_STEPS && corridor[idx]) return false;
            }
        }
        return true;
    }

    /** Tile indices of the paved apron in front of each entrance. */
    public static List<Integer> entranceAprons(V5TownPlan plan) {
        // Rebuilds the 7-wide by 8-deep area (d from -1 to 6) that entranceFits kept free of solid
        // ground: 56 tile indices per entrance.
        List<Integer> apron = new ArrayList<>();
        int w = plan.width();
        for (int[] gate : entrances(plan)) {
            // Same perpendicular rule as in findEntrances: a z facing gives x width and an x
            // facing gives z width.
            int px = gate[3] != 0 ? 1 : 0;
            int pz = gate[2] != 0 ? 1 : 0;
            for (int d = -1; d <= 6; d++) {
                for (int off = -3; off <= 3; off++) {
                    apron.add(gate[0] + gate[2] * d + px * off + (gate[1] + gate[3] * d + pz * off) * w);
                }
            }
        }
        return apron;
    }

    // Axis-aligned elbow path between two points, snapped to tile centres.
    private static List<V5Geometry.P> lPath(V5Geometry.P a, V5Geometry.P b) {
        // Both ends snap to tile centres, so the path runs through whole tiles.
        double sx = Math.floor(a.x()) + 0.5;
        double sz = Math.floor(a.z()) + 0.5;
        double tx = Math.floor(b.x()) + 0.5;
        double tz = Math.floor(b.z()) + 0.5;
        // The longer axis is travelled first. For example, (2.5,5.5) to (10.5,7.5) has the longer
        // leg on x, so the elbow is (10.5,5.5).
        V5Geometry.P elbow = Math.abs(tx - sx) >= Math.abs(tz - sz)
                ? new V5Geometry.P(tx, sz)
                : new V5Geometry.P(sx, tz);
        return List.of(new V5Geometry.P(sx, sz), elbow, new V5Geometry.P(tx, tz));
    }

    /** Driveway tiles from car parks and drive-in lots out to the nearest road or walk. */
    public static List<Integer> drives(V5TownPlan plan) {
        // Returns the driveway tile indices. Each parkplatz filler gets at most one four-wide
        // driveway, and each drive-in lot one or two, all reaching a road or walk within six tiles
        // of the facing edge.
        int w = plan.width(), h = plan.height();
        V5Raster raster = plan.raster();
        // Lots and fillers block driveways; the start row lies just outside the facing side, so a
        // driveway never crosses its own filler or lot.
        boolean[] blocked = new boolean[w * h];
        for (V5TownPlan.Lot lot : plan.lots()) mark(blocked, w, h, lot.x0(), lot.z0(), lot.w(), lot.h());
        for (V5TownPlan.Filler filler : plan.fillers()) mark(blocked, w, h, filler.x0(), filler.z0(), filler.w(), filler.h());
        List<Integer> streetside = new ArrayList<>();
        for (V5TownPlan.Filler filler : plan.fillers()) {
            if (!filler.kind().equals("parkplatz")) continue;
            V5TownPlan.Side face = filler.facing();
            // A north or south facing means the facing edge runs along x, so lanes are picked by
            // x.
            boolean alongX = face.dz != 0;
            int span = alongX ? filler.w() : filler.h();
            int slots = span / 16;
            int lane = alongX ? filler.x0() : filler.z0();
            // Centres the 16-tile slots in the span. For example, span 40 gives 2 slots and a
            // remainder of 8, so the lane starts 4 in, and the tries are x0+10 then x0+26.
            lane += (span - slots * 16) / 2;
            // The row or column just outside the facing side, where every driveway starts.
            int edge = face == V5TownPlan.Side.N ? filler.z0() - 1 : face == V5TownPlan.Side.S ? filler.z0() + filler.h()
                    : face == V5TownPlan.Side.W ? filler.x0() - 1 : filler.x0() + filler.w();
            // The outward step, +1 or -1, along the facing axis.
            int toward = alongX ? face.dz : face.dx;
            // Try slot positions from the centre outward.
            List<Integer> tries = new ArrayList<>();
            int centre = (slots - 1) / 2;
            for (int k = 0; k < slots; k++) {
                for (int s : new int[]{centre - k, centre + k}) {
                    // The contains check drops the repeated centre slot that k = 0 yields twice.
                    if (s >= 0 && s < slots && !tries.contains(lane + s * 16 + 6)) tries.add(lane + s * 16 + 6);
                }
            }
            // A span under 16 has no slots and tries a single lane centred on the span.
            if (slots == 0) tries.add((alongX ? filler.x0() : filler.z0()) + span / 2 - 2);
            List<Integer> led = null;
            for (int start : tries) {
                led = drive(raster, blocked, w, h, alongX, start, edge, toward);
                if (led != null) break;
            }
            // The first try that fits is used; if none fits, the filler gets no driveway.
            if (led != null) streetside.addAll(led);
        }
        for (V5TownPlan.Lot lot : plan.lots()) {
            // Lots whose building does not want a driveway are skipped.
            if (!driveIn(lot.buildingId())) continue;
            V5TownPlan.Side face = lot.facing();
            boolean alongX = face.dz != 0;
            int span = alongX ? lot.w() : lot.h();
            int lane = alongX ? lot.x0() : lot.z0();
            int edge = face == V5TownPlan.Side.N ? lot.z0() - 1 : face == V5TownPlan.Side.S ? lot.z0() + lot.h()
                    : face == V5TownPlan.Side.W ? lot.x0() - 1 : lot.x0() + lot.w();
            int toward = alongX ? face.dz : face.dx;
            // Wide lots get two driveways, narrow ones one; each shifts outward until it fits.
            int[] anchors = span >= 16 ? new int[]{lane + span / 4 - 2, lane + 3 * span / 4 - 2}
                    : new int[]{lane + span / 2 - 2};
            // Tries anchor−shift and anchor+shift with shift growing up to the span, keeping each
            // start where all four lanes lie within the lot's side.
            for (int anchor : anchors) {
                int shift = 0;
                while (shift <= span) {
                    List<Integer> led = null;
                    for (int s : new int[]{anchor - shift, anchor + shift}) {
                        // When shift is 0 both candidates are the same start; the led null check
                        // keeps it from being tried twice.
                        if (led == null && s >= lane && s + 4 <= lane + span)
                            led = drive(raster, blocked, w, h, alongX, s, edge, toward);
                    }
                    if (led != null) {
                        streetside.addAll(led);
                        // Marking the placed tiles blocked keeps a lot's second driveway from
                        // overlapping the first.
                        for (int driveTile : led) blocked[driveTile] = true;
                        break;
                    }
                    shift++;
                }
            }
        }
        return streetside;
    }

    /** Whether a building's use wants a driveway. */
    public static boolean driveIn(String buildingId) {
        // Drops everything up to the first colon; an id without one is used whole because indexOf
        // returns -1. For example, "x:gas_station" gives "gas_station".
        String use = buildingId.substring(buildingId.indexOf(':') + 1);
        return use.startsWith("diner") || use.startsWith("gas") || use.startsWith("garage") || use.startsWith("warehouse");
    }

    // A 4-wide lane from the edge outward until every strip meets a road or walk
    // within 6 tiles, over free ground only; null if it does not fit.
    private static List<Integer> drive(V5Raster raster, boolean[] blocked, int w, int h,
                                       boolean alongX, int start, int edgeA, int toward) {
        // Collects the tiles walked before each strip meets a road or walk; a strip that meets one
        // at its first step adds no tiles.
        List<Integer> spots = new ArrayList<>();
        for (int l = start; l < start + 4; l++) {
            boolean met = false;
            for (int k = 0; k < 6 && !met; k++) {
                int x2 = alongX ? l : edgeA + k * toward;
                int z2 = alongX ? edgeA + k * toward : l;
                // Leaving the plan fails the whole driveway rather than cutting it short.
                if (x2 < 0 || z2 < 0 || x2 >= w || z2 >= h) return null;
                int idx = x2 + z2 * w;
                // Road and walk are tested before street, so a street tile that is also road or
                // walk ends the strip instead of failing it.
                if (raster.road[idx] || raster.walk[idx]) { met = true; break; }
                if (blocked[idx] || raster.plaza[idx] || raster.island[idx] || raster.street(idx)) return null;
                spots.add(idx);
            }
            // Each of the four strips must meet a road or walk within six steps, or the lane is
            // rejected.
            if (!met) return null;
        }
        return spots;
    }

    /**
     * Fills a rectangle clipped to the plan, so rectangles reaching past the border, such as the
     * squares around gate ends, are valid.
     */
    private static void mark(boolean[] blocked, int w, int h, int x0, int z0, int width, int depth) {
        for (int z = Math.max(0, z0); z < Math.min(h, z0 + depth); z++) {
            for (int x = Math.max(0, x0); x < Math.min(w, x0 + width); x++) {
                blocked[x + z * w] = true;
            }
        }
    }

    /**
     * Ground code for one tile of a filler, given filler-local coordinates.
     */
    private static byte fillerGround(V5TownPlan.Filler filler, int x, int z) {
        // The one-tile border ring, used to give wasserwerk a gravel rim around a paved centre.
        boolean edge = x == 0 || z == 0 || x == filler.w() - 1 || z == filler.h() - 1;
        return switch (filler.kind()) {
            case "parkplatz" -> V5SurfacePlan.PARKING;
            case "markt" -> V5SurfacePlan.PLAZA;
            // Paved within 16 tiles of the facing side, grass behind.
            case "bushalt" -> {
                V5TownPlan.Side face = filler.facing();
                // Tile distance from the facing side. For example, facing south with h = 30, z =
                // 20 gives depth 9 and pavement, while z = 5 gives depth 24 and grass.
                int depth = face.dz < 0 ? z : face.dz > 0 ? filler.h() - 1 - z : face.dx < 0 ? x : filler.w() - 1 - x;
                yield depth < 16 ? V5SurfacePlan.PLAZA : V5SurfacePlan.PARK;
            }
            case "spielplatz", "kleingarten", "basketball" -> V5SurfacePlan.PARK;
            case "schrott", "brache", "lager", "baustelle" -> V5SurfacePlan.DIRT;
            case "friedhof" -> V5SurfacePlan.PARK;
            case "camp" -> V5SurfacePlan.DIRT;
            case "weide" -> V5SurfacePlan.PARK;
            case "hochhausplatz" -> V5SurfacePlan.DIRT;
            case "wasserwerk" -> edge ? V5SurfacePlan.GRAVEL : V5SurfacePlan.PLAZA;
            case "park", "garten_klein" -> V5SurfacePlan.PARK;
            case "vorplatz" -> V5SurfacePlan.GRAVEL;
            case "sportplatz" -> V5SurfacePlan.PARK;
            case "acker" -> V5SurfacePlan.FARM;
            // Kinds not listed get park grass.
            default -> V5SurfacePlan.PARK;
        };
    }
}

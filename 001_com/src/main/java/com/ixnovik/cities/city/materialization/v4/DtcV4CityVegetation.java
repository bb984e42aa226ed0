/*
 * Turns a chunk's city surface plan into vegetation in two independent passes. apply classifies
 * each of the 256 columns from the surface writes and removes preserved and paved road columns. A
 * Placer then plans trees, then shrubs, then ground cover, testing each candidate against an
 * occupied-cell set, a trunk list and building keep-out volumes. The finished Plan is written to
 * the level, with dynamic-tree sites grown before the block additions. applyInfill reads the level
 * itself to find soil on ring and yard columns the surface plan left alone, grows dynamic trees
 * and shrubs there, and writes ground cover and litter directly. All rolls come from mix and hash
 * over a per-chunk seed, so a chunk's rolls repeat on every run.
 */
package com.ixnovik.cities.city.materialization.v4;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.surface.v4.V4PineCitySurfacePlan;

import de.quavero.dtc.biomes.worldgen.DtcV4RoadCorridorContract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.IntBinaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Plans and writes city vegetation: trees, shrubs and ground cover on the natural surface columns of a
 * chunk, plus an infill pass on untouched ring and yard columns.
 *
 * <p>Placement is deterministic, driven by hashes of the city key, chunk position and biome role. Every
 * candidate is checked against the chunk's columns, the already planned additions and the loaded
 * buildings' exclusion volumes.</p>
 */
public final class DtcV4CityVegetation {
    /** Cap on blocks added per chunk. */
    static final int MAX_ADDITIONS_PER_CHUNK = 420;

    /**
     * Local coordinates run 0 to 15 in both axes; every per-column array in this class is sized by
     * this constant.
     */
    private static final int CHUNK_SIZE = 16;
    /**
     * Used only to cap block-built trunks at ten blocks, two below this value.
     */
    private static final int MAX_TREE_HEIGHT_ABOVE_GROUND = 12;
    /** Chebyshev spacing between two trunks. */
    private static final int TREE_SPACING = 4;
    /** Trees keep this distance from any building column. */
    private static final int TRUNK_BUILDING_MARGIN = 2;
    /** Shrubs keep this distance from building columns and props. */
    private static final int SHRUB_BUILDING_MARGIN = 1;
    /** Depth of a building entrance apron kept clear of plants. */
    private static final int ENTRANCE_APRON_DEPTH = 3;
    /** Horizontal halo around the trader building kept free of vegetation. */
    static final int TRADER_CLEAR_MARGIN = 4;
    /** Dynamic-tree clearance heights: living base, per growth step, dead trees and bushes. */
    static final int DT_LIVING_HEIGHT = 18;
    /**
     * Extra clearance per growth stage above 2; livingHeight applies it.
     */
    static final int DT_HEIGHT_PER_RADIUS = 5;
    /**
     * Clearance reserved above a dead dynamic tree's base, and the trunk height checked for dead
     * infill trees.
     */
    static final int DT_DEAD_HEIGHT = 11;
    /**
     * Clearance reserved above a dynamic bush site, both in the chunk plan and in the infill pass.
     */
    static final int DT_BUSH_HEIGHT = 4;
    /**
     * Flag bits combined by OR for Level.setBlock; every write in both passes uses this same set.
     */
    private static final int WRITE_FLAGS = 2 | 16 | 32;
    /**
     * Column kinds for the infill pass; a fresh byte array starts at 0, so every column begins as
     * INFILL_NONE.
     */
    private static final byte INFILL_NONE = 0;
    private static final byte INFILL_RING = 1;
    private static final byte INFILL_YARD = 2;

    /**
     * Trunk clearance height reserved for a living dynamic tree of growth stage {@code growth}: each
     * stage past 2 adds five blocks (stage 2 yields 18).
     */
    static int livingHeight(int growth) {
        // Stage 2 and below give 18; stage 3 gives 18 + 5 = 23; stage 4 gives 28.
        return DT_LIVING_HEIGHT + DT_HEIGHT_PER_RADIUS * Math.max(0, growth - 2);
    }

    /**
     * Only static members; the class is never instantiated.
     */
    private DtcV4CityVegetation() {
    }

    /**
     * One planned block, stored as a world position and the state to set there.
     */
    public record Addition(BlockPos position, BlockState state) {
        public Addition {
            Objects.requireNonNull(position, "vegetation position");
            Objects.requireNonNull(state, "vegetation state");
        }
    }

    /**
     * trees, shrubs and groundCover count planned placements, writtenBlocks counts setBlock calls
     * that succeeded, and dynamicTrees counts sites whose grow call returned true.
     */
    public record Result(int trees, int shrubs, int groundCover, int writtenBlocks, int dynamicTrees) {
        public static final Result EMPTY = new Result(0, 0, 0, 0, 0);

        /**
         * For callers without dynamic trees; dynamicTrees is set to 0.
         */
        public Result(int trees, int shrubs, int groundCover, int writtenBlocks) {
            this(trees, shrubs, groundCover, writtenBlocks, 0);
        }
    }

    /** Writes the chunk's vegetation plan into the level. */
    public static Result apply(
            WorldGenLevel level,
            DtcV4CatalogTemplatePlan.ChunkKey currentChunk,
            DtcBiomeRole biomeRole,
            List<V4PineCitySurfacePlan.SurfaceWrite> surfaceWrites,
            DtcV4CatalogTemplateWriter.NaturalSurfaceSnapshot naturalSurfaceSnapshot,
            List<DtcV4RoadCorridorContract.Piece> roadCorridorPieces,
            Collection<DtcV4CatalogTemplateWriter.LoadedBuilding> loadedBuildings) {
        // The other arguments are null-checked inside plan; loadedBuildings is checked inline
        // before Exclusions.from reads it.
        Objects.requireNonNull(level, "server-level accessor");
        // Probed once per chunk.
        boolean dynamicTreesAvailable = DtcV4DynamicTrees.available();
        // maxWritableY is two below the exclusive build limit, so with a limit of 320 no planned
        // block goes above y 318.
        Plan plan = plan(
                currentChunk,
                biomeRole,
                surfaceWrites,
                naturalSurfaceSnapshot,
                roadCorridorPieces,
                Exclusions.from(Objects.requireNonNull(loadedBuildings, "loaded buildings")),
                level.getMinBuildHeight(),
                level.getMaxBuildHeight() - 1 - 1,
                dynamicTreesAvailable);

        // Dynamic tree sites grow first, then the block additions are written.
        int manager = 0;
        // Sites grow before any addition is written, and the write loop skips non-air cells, so an
        // addition landing where a grown tree now stands is dropped instead of overwriting it.
        for (DtcV4DynamicTrees.Site site : plan.sites()) {
            // Only sites whose grow call reports success are counted.
            if (DtcV4DynamicTrees.grow(level, site)) {
                manager++;
            }
        }

        // Additions are written in planning order, which puts a trunk before its leaves, the lower
        // half of a double plant before its upper half and cactus segments bottom-up, so a block
        // that depends on the one below finds it already set.
        int written = 0;
        for (Addition addition : plan.additions()) {
            BlockPos position = addition.position();
            BlockState occupant = level.getBlockState(position);
            // Cells filled since planning, by terrain or a grown tree, keep what they hold.
            if (occupant == null || !occupant.isAir()) {
                continue; // the cell is already taken
            }
            // The survival check runs against the live level. A plant whose ground differs from
            // the plan, or an upper half whose lower half was skipped, is not placed.
            if (!addition.state().canSurvive(level, position)) {
                continue;
            }
            // written counts only writes the level accepted, so it can be lower than the number of
            // additions.
            if (level.setBlock(position, addition.state(), WRITE_FLAGS)) {
                written++;
            }
        }
        // The plan's counts are returned even when some of their blocks were not written.
        return new Result(plan.trees(), plan.shrubs(), plan.groundCover(), written, manager);
    }

    /** The deterministic vegetation plan for one chunk. */
    record Plan(List<Addition> additions, List<DtcV4DynamicTrees.Site> sites, int trees, int shrubs, int groundCover) {
        /**
         * List.copyOf makes the plan immutable, so later changes to the Placer's lists cannot
         * reach it.
         */
        Plan {
            additions = List.copyOf(additions);
            sites = List.copyOf(sites);
        }

        /**
         * A plan without dynamic-tree sites.
         */
        Plan(List<Addition> additions, int trees, int shrubs, int groundCover) {
            this(additions, List.of(), trees, shrubs, groundCover);
        }

        /**
         * Returned for chunks with no usable natural ground.
         */
        static final Plan EMPTY = new Plan(List.of(), List.of(), 0, 0, 0);
    }

    /** Plans one chunk without dynamic trees. */
    static Plan plan(
            DtcV4CatalogTemplatePlan.ChunkKey currentChunk,
            DtcBiomeRole biomeRole,
            List<V4PineCitySurfacePlan.SurfaceWrite> surfaceWrites,
            DtcV4CatalogTemplateWriter.NaturalSurfaceSnapshot naturalSurfaceSnapshot,
            List<DtcV4RoadCorridorContract.Piece> roadCorridorPieces,
            Exclusions exclusions,
            int minBuildHeight,
            int maxWritableY) {
        // Passing false means trees and shrubs are always planned as plain block additions.
        return plan(currentChunk, biomeRole, surfaceWrites, naturalSurfaceSnapshot, roadCorridorPieces,
                exclusions, minBuildHeight, maxWritableY, false);
    }

    /**
     * Pure planning step: it reads no level state, and its output depends only on its arguments
     * because every random choice is a hash of a seed built from them.
     */
    static Plan plan(
            DtcV4CatalogTemplatePlan.ChunkKey currentChunk,
            DtcBiomeRole biomeRole,
            List<V4PineCitySurfacePlan.SurfaceWrite> surfaceWrites,
            DtcV4CatalogTemplateWriter.NaturalSurfaceSnapshot naturalSurfaceSnapshot,
            List<DtcV4RoadCorridorContract.Piece> roadCorridorPieces,
            Exclusions exclusions,
            int minBuildHeight,
            int maxWritableY,
            boolean dynamicTreesAvailable) {
        Objects.requireNonNull(currentChunk, "current chunk");
        Objects.requireNonNull(biomeRole, "biome role");
        Objects.requireNonNull(surfaceWrites, "surface writes");
        Objects.requireNonNull(roadCorridorPieces, "road corridor pieces");
        Objects.requireNonNull(exclusions, "building exclusions");
        // No surface writes means no classified columns, so nothing can grow.
        if (surfaceWrites.isEmpty()) {
            return Plan.EMPTY;
        }
        Columns columns = Columns.from(currentChunk, surfaceWrites);
        // Vegetation roots only on NATURAL columns; without any, the hash rolls below are skipped
        // entirely.
        if (columns.naturalCount == 0) {
            return Plan.EMPTY;
        }
        // Preserved natural surface columns and paved road columns are taken out of vegetation.
        for (int localX = 0; localX < CHUNK_SIZE; localX++) {
            for (int localZ = 0; localZ < CHUNK_SIZE; localZ++) {
                byte kind = columns.kind[localX][localZ];
                if (kind != Columns.NATURAL && kind != Columns.PAVED_PUBLIC) {
                    continue;
                }
                int worldX = currentChunk.minBlockX() + localX;
                int worldZ = currentChunk.minBlockZ() + localZ;
                // A null snapshot disables the preserve test, leaving only the road check.
                boolean protectedTrodden = naturalSurfaceSnapshot != null
                        && naturalSurfaceSnapshot.preservesSurfaceColumn(worldX, worldZ);
                // pavedColumn is consulted only when there are corridor pieces.
                if (protectedTrodden || (!roadCorridorPieces.isEmpty()
                        && DtcV4RoadCorridorContract.pavedColumn(roadCorridorPieces, worldX, worldZ))) {
                    // Marking the column OTHER removes it from trunks, shrubs, ground cover and
                    // canopy overhang alike.
                    columns.kind[localX][localZ] = Columns.OTHER;
                    // PAVED_PUBLIC columns were never in naturalCount, so only NATURAL ones lower
                    // it.
                    if (kind == Columns.NATURAL) {
                        columns.naturalCount--;
                    }
                }
            }
        }
        // All natural columns may have been preserved or paved over.
        if (columns.naturalCount == 0) {
            return Plan.EMPTY;
        }
        // The seed combines the city key, the chunk coordinates and the biome role, so the same
        // chunk of the same city always plans the same layout.
        long seed = mix(columns.cityKey.hashCode(), currentChunk.x(), currentChunk.z(), biomeRole.ordinal());
        Palette palette = Palette.of(biomeRole);
        // One Placer carries the occupied set and trunk list across all three passes, which is
        // what keeps later passes off earlier footprints.
        Placer placer = new Placer(currentChunk, columns, exclusions, minBuildHeight, maxWritableY, dynamicTreesAvailable);

        // 1. Trees first: canopies get first claim on clearance.
        int targetTrees = treeTarget(columns, seed, palette);
        // placedDeadTrees limits dead trees relative to living ones in mixed palettes.
        int placedTrees = 0;
        int placedDeadTrees = 0;
        // At most 24 attempts; each uses its index in the hash, so every attempt rolls a new cell,
        // and the loop stops as soon as the target is met.
        for (int attempt = 0; attempt < 24 && placedTrees < targetTrees; attempt++) {
            long cell = hash(seed, 11, attempt, 0);
            // The unsigned shift keeps the value non-negative, so % 12 gives 0 to 11 and the trunk
            // lands in columns 2 to 13 on each axis.
            int localX = 2 + (int) ((cell >>> 8) % (CHUNK_SIZE - 4));
            int localZ = 2 + (int) ((cell >>> 24) % (CHUNK_SIZE - 4));
            // At a chance of 1.0 every tree is dead. Otherwise a dead roll counts only while dead
            // trees are at most one sixth of the placed ones: with 1 dead and 5 living, 6 <= 5
            // fails and the tree is living; with 6 living, another dead one is allowed.
            boolean dead = palette.deadTreeChance >= 1.0
                    || (unit(hash(seed, 16, attempt, 0)) < palette.deadTreeChance
                            && placedDeadTrees * 6 <= placedTrees);
            // A value in [0, 1) that picks trunk height, or the growth stage for dynamic trees.
            double tall = unit(hash(seed, 12, attempt, 0));
            boolean urban = columns.parkCount >= 100;
            // A rejected candidate costs only its attempt; the next one rolls elsewhere.
            if (placer.tree(localX, localZ, palette, dead, tall, urban, hash(seed, 18, attempt, 0))) {
                placedTrees++;
                if (dead) {
                    placedDeadTrees++;
                }
            }
        }

        // 2. Shrubs, scaled with the chunk's natural ground.
        int targetShrubs = palette.shrubDivisor == 0
                ? 0
                : Math.min(6, columns.naturalCount / palette.shrubDivisor
                        + (int) (hash(seed, 13, 0, 0) & 1L));
        int placedShrubs = 0;
        // Thirty attempts, drawing centres in columns 1 to 14 so the plus-shaped block shrub can
        // fit inside the chunk.
        for (int attempt = 0; attempt < 30 && placedShrubs < targetShrubs; attempt++) {
            long cell = hash(seed, 14, attempt, 0);
            int localX = 1 + (int) ((cell >>> 8) % (CHUNK_SIZE - 2));
            int localZ = 1 + (int) ((cell >>> 24) % (CHUNK_SIZE - 2));
            // Shape and site hash use their own salts, so they vary independently of the cell
            // roll.
            long shape = hash(seed, 17, attempt, 0);
            if (placer.shrub(localX, localZ, palette, unit(shape), hash(seed, 19, attempt, 0))) {
                placedShrubs++;
            }
        }

        // 3. Ground cover: every natural-terrain column gets an independent, exclusion-gated roll.
        int groundCovered = 0;
        for (int localX = 0; localX < CHUNK_SIZE; localX++) {
            for (int localZ = 0; localZ < CHUNK_SIZE; localZ++) {
                // Only NATURAL columns roll; paved public columns can carry canopies but never
                // ground cover.
                if (columns.kind[localX][localZ] != Columns.NATURAL) {
                    continue;
                }
                // Each column's roll depends on its own coordinates, so the outcome does not
                // depend on loop order.
                long cell = hash(seed, 15, localX, localZ);
                // The same hash picks the plant through unit and also sets petal counts, facing
                // and cactus height.
                if (placer.groundCover(localX, localZ, palette, unit(cell), cell)) {
                    groundCovered++;
                }
            }
        }
        return new Plan(
                placer.additions, placer.sites, placedTrees, placedShrubs, groundCovered);
    }

    /** Trees per chunk depend on how much of the chunk is natural ground and park. */
    private static int treeTarget(Columns columns, long seed, Palette palette) {
        // A factor of 0 means no trees in this biome at all.
        if (palette.treeFactor == 0) {
            return 0;
        }
        int baseTarget;
        // parkCount counts natural park writes. Park-heavy chunks get 2 or 3, chunks with at least
        // 60 natural columns 1 or 2, and those with 25 to 59 get 0 or 1.
        if (columns.parkCount >= 100) {
            baseTarget = 2 + (int) (hash(seed, 10, 0, 0) & 1L);
        } else if (columns.naturalCount >= 60) {
            baseTarget = 1 + (int) (hash(seed, 10, 1, 0) & 1L);
        } else if (columns.naturalCount >= 25) {
            baseTarget = (int) (hash(seed, 10, 2, 0) & 1L);
        } else {
            return 0;                                 // too little natural ground for trees
        }
        // Factor 1 keeps the base target unchanged.
        if (palette.treeFactor == 1) {
            return baseTarget;
        }
        long keepChance = palette.treeFactor == 2 ? 2L : 1L; // quarters: factor 2 keeps 2/4
        // Two low hash bits give a value from 0 to 3; factor 2 keeps on 0 or 1, and higher factors
        // keep only on 0. A kept chunk gets one fewer tree but at least one, so a base of 0
        // becomes 1 and a base of 3 becomes 2.
        return (hash(seed, 10, 3, 0) & 0b11L) < keepChance ? Math.max(1, baseTarget - 1) : 0;
    }

    /** Per-column classification of the current chunk, derived from the write plan. */
    private static final class Columns {
        /**
         * NONE marks columns with no surface or decoration write; PROP marks columns with a
         * decoration write.
         */
        static final byte NONE = 0;
        static final byte NATURAL = 1;
        static final byte PAVED_PUBLIC = 2;
        static final byte PROP = 3;
        static final byte OTHER = 4;

        /**
         * Indexed [localX][localZ]; every cell starts at NONE.
         */
        final byte[][] kind = new byte[CHUNK_SIZE][CHUNK_SIZE];
        /**
         * The y of the column's surface write; columns without one keep 0.
         */
        final int[][] groundY = new int[CHUNK_SIZE][CHUNK_SIZE];
        /**
         * Computed after all writes are seen, since later writes can reclassify a column.
         */
        int naturalCount;
        /**
         * Counts matching writes, not distinct columns, so two natural park writes in one column
         * count twice.
         */
        int parkCount;
        /**
         * Set from the first natural write's owner id and used only to build the seed.
         */
        String cityKey = "";

        /**
         * Reads the writes in list order, so when one column has several, the last surface write
         * decides its kind and ground height.
         */
        static Columns from(
                DtcV4CatalogTemplatePlan.ChunkKey chunk,
                List<V4PineCitySurfacePlan.SurfaceWrite> surfaceWrites) {
            Columns columns = new Columns();
            for (V4PineCitySurfacePlan.SurfaceWrite write : surfaceWrites) {
                int localX = write.position().x() - chunk.minBlockX();
                int localZ = write.position().z() - chunk.minBlockZ();
                // Writes outside the chunk, such as neighbour overlap, are ignored.
                if (localX < 0 || localX >= CHUNK_SIZE || localZ < 0 || localZ >= CHUNK_SIZE) {
                    continue;
                }
                // A decoration write claims the column as PROP even over an earlier surface
                // classification. A prop column keeps a ground height only if its surface write
                // came first.
                if (write.layer() == V4PineCitySurfacePlan.Layer.DECORATION) {
                    columns.kind[localX][localZ] = PROP;
                    continue;
                }
                // Layers other than SURFACE and DECORATION never change a column.
                if (write.layer() != V4PineCitySurfacePlan.Layer.SURFACE
                        || columns.kind[localX][localZ] == PROP) {
                    continue; // prop columns keep their classification
                }
                columns.groundY[localX][localZ] = write.position().y();
                // Only adaptable natural ground becomes NATURAL; the city key is taken from the
                // first such write.
                if (write.groundRole() == V4PineCitySurfacePlan.GroundRole.ADAPTABLE_NATURAL) {
                    columns.kind[localX][localZ] = NATURAL;
                    if (columns.cityKey.isEmpty()) {
                        // the city key is the owner id's first slash-delimited segment
                        String ownerId = write.ownerId();
                        int slash = ownerId.indexOf('/');
                        // An id like "city-a/block3" gives "city-a"; an id with no slash, or a
                        // slash at index 0, is used whole.
                        columns.cityKey = slash > 0 ? ownerId.substring(0, slash) : ownerId;
                    }
                } else if (write.kind() == V4PineCitySurfacePlan.V4SurfaceKind.PARK
                        || write.kind() == V4PineCitySurfacePlan.V4SurfaceKind.FOOTPATH) {
                    columns.kind[localX][localZ] = PAVED_PUBLIC;
                } else {
                    columns.kind[localX][localZ] = OTHER;
                }
            }
            // A second pass counts final NATURAL kinds, so reclassified columns are not counted
            // twice.
            for (int localX = 0; localX < CHUNK_SIZE; localX++) {
                for (int localZ = 0; localZ < CHUNK_SIZE; localZ++) {
                    if (columns.kind[localX][localZ] == NATURAL) {
                        columns.naturalCount++;
                    }
                }
            }
            // parkCount needs the raw writes because it counts natural park writes, which the kind
            // array no longer tells apart from other natural ground.
            for (V4PineCitySurfacePlan.SurfaceWrite write : surfaceWrites) {
                int localX = write.position().x() - chunk.minBlockX();
                int localZ = write.position().z() - chunk.minBlockZ();
                if (localX < 0 || localX >= CHUNK_SIZE || localZ < 0 || localZ >= CHUNK_SIZE) {
                    continue;
                }
                if (write.layer() == V4PineCitySurfacePlan.Layer.SURFACE
                        && write.groundRole() == V4PineCitySurfacePlan.GroundRole.ADAPTABLE_NATURAL
                        && write.kind() == V4PineCitySurfacePlan.V4SurfaceKind.PARK) {
                    columns.parkCount++;
                }
            }
            return columns;
        }
    }

    /**
     * Building keep-out volumes and cells: clearance boxes, part bounds, entrance aprons and protected
     * template ground cells.
     */
    static final class Exclusions {
        /**
         * Boxes are widened horizontally by the caller's margin but tested exactly in y.
         */
        final List<DtcV4CatalogTemplatePlan.WorldBox> boxes = new ArrayList<>();
        /**
         * Packed block positions that block only an exact cell.
         */
        final Set<Long> cells = new HashSet<>();

        Exclusions() {
        }

        /** Explicit keep-out boxes and cells. */
        Exclusions(List<DtcV4CatalogTemplatePlan.WorldBox> boxes, Set<Long> cells) {
            // Copies the given collections, so later changes to them do not alter this instance.
            this.boxes.addAll(Objects.requireNonNull(boxes, "exclusion boxes"));
            this.cells.addAll(Objects.requireNonNull(cells, "exclusion cells"));
        }

        /**
         * Collects from each building its optional above-ground and basement clearances, every
         * part's bounds, entrance aprons and protected ground pillars.
         */
        static Exclusions from(Collection<DtcV4CatalogTemplateWriter.LoadedBuilding> buildings) {
            Exclusions exclusions = new Exclusions();
            for (DtcV4CatalogTemplateWriter.LoadedBuilding loadedBuilding : buildings) {
                DtcV4CatalogTemplatePlan.BuildingSlice slice = Objects.requireNonNull(loadedBuilding, "loaded building")
                        .plan();
                slice.preparation().aboveGroundClearance().ifPresent(exclusions.boxes::add);
                slice.preparation().basementClearance().ifPresent(exclusions.boxes::add);
                // The trader building gets a wider and taller keep-out around each of its parts.
                boolean traderAnchor = "b7_cities:haendler1".equals(slice.buildingId().toString());
                for (DtcV4CatalogTemplatePlan.PartSlice part : slice.parts()) {
                    // Every part's bounds are kept out, not only those of the trader building.
                    exclusions.boxes.add(part.worldBounds());
                    if (traderAnchor) {
                        DtcV4CatalogTemplatePlan.WorldBox bounds = part.worldBounds();
                        // Example: a trader part spanning x 10 to 20 keeps out x 6 to 24, from two
                        // below its base to 18 above its top, so living dynamic trees cannot crowd
                        // it.
                        exclusions.boxes.add(new DtcV4CatalogTemplatePlan.WorldBox(
                                bounds.minX() - TRADER_CLEAR_MARGIN,
                                bounds.minY() - 2,
                                bounds.minZ() - TRADER_CLEAR_MARGIN,
                                bounds.maxX() + TRADER_CLEAR_MARGIN,
                                bounds.maxY() + DT_LIVING_HEIGHT,
                                bounds.maxZ() + TRADER_CLEAR_MARGIN));
                    }
                }
                for (DtcV4CatalogTemplatePlan.EntranceClearance clearance : slice.preparation().entranceClearances()) {
                    DtcV4CatalogTemplatePlan.WorldPoint anchor = clearance.anchor();
                    // Facing becomes a unit step: EAST is +x, WEST -x, SOUTH +z, NORTH -z. Any
                    // other facing gives 0, 0, which collapses the apron to the anchor column
                    // alone.
                    int stepX = switch (clearance.facing()) {
                        case EAST -> 1;
                        case WEST -> -1;
                        default -> 0;
                    };
                    int stepZ = switch (clearance.facing()) {
                        case SOUTH -> 1;
                        case NORTH -> -1;
                        default -> 0;
                    };
                    // Forward runs 0 to 3 away from the door and lateral -1 to 1 across it, giving
                    // 12 columns of 4 cells each from one below to two above the anchor. For
                    // NORTH, a cell lies at x minus lateral and z minus forward.
                    for (int forward = 0; forward <= ENTRANCE_APRON_DEPTH; forward++) {
                        for (int lateral = -1; lateral <= 1; lateral++) {
                            int worldX = anchor.x() + stepX * forward + stepZ * lateral;
                            int worldZ = anchor.z() + stepZ * forward + stepX * lateral;
                            for (int worldY = anchor.y() - 1; worldY <= anchor.y() + 2; worldY++) {
                                exclusions.cells.add(BlockPos.asLong(worldX, worldY, worldZ));
                            }
                        }
                    }
                }
                for (DtcV4CatalogTemplatePlan.WorldPoint pillar : slice.protectedTemplateGroundCells()) {
                    // Each protected ground cell blocks itself and the two cells above it.
                    for (int worldY = pillar.y(); worldY <= pillar.y() + 2; worldY++) {
                        exclusions.cells.add(BlockPos.asLong(pillar.x(), worldY, pillar.z()));
                    }
                }
            }
            return exclusions;
        }

        /**
         * Cells match exactly; boxes match when x and z are within the margin and y lies inside
         * the box. With margin 2, a box starting at x 10 already blocks x 8.
         */
        boolean blocked(int worldX, int worldY, int worldZ, int margin) {
            if (cells.contains(BlockPos.asLong(worldX, worldY, worldZ))) {
                return true;
            }
            for (DtcV4CatalogTemplatePlan.WorldBox box : boxes) {
                if (worldX >= box.minX() - margin && worldX <= box.maxX() + margin
                        && worldZ >= box.minZ() - margin && worldZ <= box.maxZ() + margin
                        && worldY >= box.minY() && worldY <= box.maxY()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * threshold is the cumulative upper bound; a roll below it and above the previous threshold
     * picks this plant.
     */
    private record Cover(double threshold, Plant plant) {
    }

    private enum Plant {
        SHORT_GRASS, FERN, TALL_GRASS, LARGE_FERN, LEAF_LITTER, MOSS_CARPET,
        DEAD_BUSH, BUSH, SWEET_BERRY, BROWN_MUSHROOM, RED_MUSHROOM,
        WILDFLOWERS, DANDELION, OXEYE_DAISY, SHORT_DRY_GRASS, TALL_DRY_GRASS,
        CACTUS, FIREFLY_BUSH
    }

    /** Per-biome plant weights; thresholds accumulate, so every constant is a cumulative probability. */
    private static final class Palette {
        /**
         * Ordered by rising threshold; groundCover takes the first entry whose threshold is above
         * the roll.
         */
        final List<Cover> cover;
        final BlockState log;
        final BlockState deadLog;
        final BlockState leaves;
        final BlockState shrubLeaves;
        /** Fraction of trees placed dead (1.0: all). */
        final double deadTreeChance;
        /** Tree density: 0 none, 1 full target, 2 kept in half the chunks, higher values in a quarter. */
        final int treeFactor;
        /** One shrub per this many natural columns; 0 disables shrubs. */
        final int shrubDivisor;
        /**
         * Adds single snow layers on top of block-built canopies.
         */
        final boolean snowCaps;
        /** Dynamic-trees species for living trees. */
        String livingSpecies;
        /** Dynamic-trees species for dead trees. */
        String deadSpecies;
        /** Dynamic-trees species for shrub sites; null disables them. */
        String bushSpecies;
        /** Weighted living species pool; empty uses {@link #livingSpecies}. */
        List<String> livingMix = List.of();

        /**
         * Picks from the mix by bits 20 and up of the hash. The pine mix has 8 entries, 5 of them
         * spruce, so spruce is chosen 5 times in 8.
         */
        String living(long hash) {
            if (livingMix.isEmpty()) {
                return livingSpecies;
            }
            return livingMix.get((int) Math.floorMod(hash >>> 20, (long) livingMix.size()));
        }

        /**
         * Species fields are left null here and set afterwards by species and withMix.
         */
        private Palette(List<Cover> cover, BlockState log, BlockState deadLog, BlockState leaves,
                        BlockState shrubLeaves, double deadTreeChance, int treeFactor,
                        int shrubDivisor, boolean snowCaps) {
            this.cover = cover;
            this.log = log;
            this.deadLog = deadLog;
            this.leaves = leaves;
            this.shrubLeaves = shrubLeaves;
            this.deadTreeChance = deadTreeChance;
            this.treeFactor = treeFactor;
            this.shrubDivisor = shrubDivisor;
            this.snowCaps = snowCaps;
        }

        /**
         * Each call builds a new Palette, so the in-place species and withMix setters never change
         * another chunk's palette.
         */
        static Palette of(DtcBiomeRole biomeRole) {
            BlockState naturalLog = Blocks.SPRUCE_LOG.defaultBlockState();
            BlockState naturalLeaves = persistent(Blocks.SPRUCE_LEAVES.defaultBlockState());
            Palette base = switch (biomeRole) {
                // Pine weights add up to 0.504, so about half of the natural columns get a plant.
                // Dead-tree chance is 0.12, tree factor 1, one shrub per 14 natural columns, and
                // no snow caps.
                case PINE_FOREST -> new Palette(cumulative(
                        0.20, Plant.SHORT_GRASS, 0.10, Plant.FERN, 0.03, Plant.TALL_GRASS,
                        0.03, Plant.LARGE_FERN, 0.05, Plant.LEAF_LITTER, 0.03, Plant.BUSH,
                        0.02, Plant.MOSS_CARPET, 0.01, Plant.SWEET_BERRY, 0.01, Plant.DEAD_BUSH,
                        0.006, Plant.BROWN_MUSHROOM, 0.004, Plant.RED_MUSHROOM,
                        0.006, Plant.WILDFLOWERS, 0.004, Plant.DANDELION, 0.004, Plant.OXEYE_DAISY),
                        naturalLog, Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState(),
                        naturalLeaves, naturalLeaves, 0.12, 1, 14, false);
                // Snow weights add up to 0.194. Trees are dead one time in five, and the biome has
                // one shrub per 20 columns and snow caps on canopies.
                case SNOW -> new Palette(cumulative(
                        0.08, Plant.FERN, 0.04, Plant.SHORT_GRASS, 0.02, Plant.LARGE_FERN,
                        0.03, Plant.DEAD_BUSH, 0.02, Plant.BUSH, 0.004, Plant.BROWN_MUSHROOM),
                        naturalLog, Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState(),
                        naturalLeaves, naturalLeaves, 0.20, 1, 20, true);
                // A dead chance of 1.0 makes every tree dead, factor 2 keeps trees in half the
                // chunks, and a divisor of 0 gives no block shrubs. Weights add up to 0.156.
                case BURNT_FOREST -> new Palette(cumulative(
                        0.06, Plant.DEAD_BUSH, 0.05, Plant.SHORT_DRY_GRASS, 0.01, Plant.TALL_DRY_GRASS,
                        0.01, Plant.BROWN_MUSHROOM, 0.006, Plant.RED_MUSHROOM, 0.02, Plant.LEAF_LITTER),
                        Blocks.DARK_OAK_LOG.defaultBlockState(), Blocks.DARK_OAK_LOG.defaultBlockState(),
                        naturalLeaves, naturalLeaves, 1.0, 2, 0, false);
                // Same tree rules as the burnt forest, with cover weights adding up to 0.118.
                case RADIOACTIVE_WASTELAND -> new Palette(cumulative(
                        0.05, Plant.DEAD_BUSH, 0.03, Plant.SHORT_DRY_GRASS, 0.01, Plant.TALL_DRY_GRASS,
                        0.01, Plant.BROWN_MUSHROOM, 0.008, Plant.RED_MUSHROOM, 0.01, Plant.SHORT_GRASS),
                        Blocks.DARK_OAK_LOG.defaultBlockState(), Blocks.DARK_OAK_LOG.defaultBlockState(),
                        naturalLeaves, naturalLeaves, 1.0, 2, 0, false);
                // Factor 3 keeps trees in a quarter of the chunks, and every tree is dead. Cover
                // weights add up to 0.118, with cactus last at 0.006.
                case DESERT -> new Palette(cumulative(
                        0.05, Plant.DEAD_BUSH, 0.05, Plant.SHORT_DRY_GRASS, 0.012, Plant.TALL_DRY_GRASS,
                        0.006, Plant.CACTUS),
                        Blocks.DARK_OAK_LOG.defaultBlockState(), Blocks.DARK_OAK_LOG.defaultBlockState(),
                        naturalLeaves, naturalLeaves, 1.0, 3, 0, false);
            };
            // Dynamic-trees species: spruce-led mixes for living biomes, charred or weathered wood elsewhere.
            return switch (biomeRole) {
                // The mix of eight gives spruce 5/8, birch 2/8 and tall birch 1/8; dead trees use
                // the charred species.
                case PINE_FOREST -> base.species("dynamictrees:spruce",
                        biomeSpecies("charred_spruce"), "dynamictrees:oak_undergrowth")
                        .withMix("dynamictrees:spruce", "dynamictrees:spruce", "dynamictrees:spruce",
                                "dynamictrees:spruce", "dynamictrees:spruce", "dynamictrees:birch",
                                "dynamictrees:birch", "dynamictrees:tall_birch"); // 62/25/13
                case SNOW -> base.species("dynamictrees:spruce",
                        biomeSpecies("charred_spruce"), "dynamictrees:oak_undergrowth")
                        .withMix("dynamictrees:spruce", "dynamictrees:spruce", "dynamictrees:spruce",
                                "dynamictrees:spruce", "dynamictrees:spruce", "dynamictrees:spruce",
                                "dynamictrees:tall_birch"); // 6:1 spruce to tall birch
                // A null bush species makes dynamic shrub sites fail, so these biomes get no
                // dynamic shrubs.
                case BURNT_FOREST -> base.species(biomeSpecies("charred_spruce"),
                        biomeSpecies("charred_spruce"), null);
                case RADIOACTIVE_WASTELAND, DESERT -> base.species(biomeSpecies("weathered_oak"),
                        biomeSpecies("weathered_oak"), null);
                default -> base;
            };
        }

        private static String biomeSpecies(String path) {
            // Every role takes the namespace of the pine forest identifier, so all custom species
            // share one namespace.
            return DtcBiomeRole.PINE_FOREST.identifier().getNamespace() + ":" + path;
        }

        /**
         * Mutates and returns this, so it can be chained straight after construction.
         */
        private Palette species(String living, String dead, String bush) {
            this.livingSpecies = living;
            this.deadSpecies = dead;
            this.bushSpecies = bush;
            return this;
        }

        private Palette withMix(String... species) {
            // List.of rejects null entries and gives an immutable pool.
            this.livingMix = List.of(species);
            return this;
        }

        private static BlockState persistent(BlockState leaves) {
            // Persistent leaves do not decay in vanilla Minecraft, so block-built canopies stay
            // even where no log keeps them alive.
            return leaves.hasProperty(BlockStateProperties.PERSISTENT)
                    ? leaves.setValue(BlockStateProperties.PERSISTENT, Boolean.TRUE)
                    : leaves;
        }

        private static List<Cover> cumulative(Object... weightedPlants) {
            ArrayList<Cover> cover = new ArrayList<>();
            double threshold = 0.0;
            // Arguments come in weight, plant pairs: 0.08 FERN then 0.04 SHORT_GRASS gives
            // thresholds 0.08 and 0.12. An argument in the wrong order fails its cast with a
            // ClassCastException.
            for (int index = 0; index < weightedPlants.length; index += 2) {
                threshold += (double) weightedPlants[index];
                cover.add(new Cover(threshold, (Plant) weightedPlants[index + 1]));
            }
            // The total must not pass 1.0, because unit rolls lie in [0, 1) and higher thresholds
            // could never all be told apart; the check runs when the palette is built.
            if (threshold > 1.0) {
                throw new IllegalStateException("ground cover weights exceed 1");
            }
            return Collections.unmodifiableList(cover);
        }
    }

    /** Additions accumulate here; every candidate re-checks the occupied set so footprints cannot overlap. */
    private static final class Placer {
        private final DtcV4CatalogTemplatePlan.ChunkKey chunk;
        private final Columns columns;
        private final Exclusions exclusions;
        private final int minBuildHeight;
        private final int maxWritableY;
        /**
         * Holds every cell reserved or added so far. free rejects them, and add refuses to add a
         * cell twice.
         */
        private final Set<Long> occupied = new HashSet<>();
        /**
         * Block trees record radius 0; dynamic sites record their canopy radius, which widens the
         * spacing others must keep from them.
         */
        private final List<int[]> trunks = new ArrayList<>(); // {x, z, radius}
        private final boolean dynamicTrees;
        /**
         * Capped at MAX_ADDITIONS_PER_CHUNK by add.
         */
        final List<Addition> additions = new ArrayList<>();
        /**
         * Dynamic-tree sites, grown by apply before additions are written.
         */
        final List<DtcV4DynamicTrees.Site> sites = new ArrayList<>();

        Placer(
                DtcV4CatalogTemplatePlan.ChunkKey chunk,
                Columns columns,
                Exclusions exclusions,
                int minBuildHeight,
                int maxWritableY,
                boolean dynamicTrees) {
            this.chunk = chunk;
            this.columns = columns;
            this.exclusions = exclusions;
            this.minBuildHeight = minBuildHeight;
            this.maxWritableY = maxWritableY;
            this.dynamicTrees = dynamicTrees;
        }

        /**
         * Marks a cell as used without planning a block there, so later shrubs and ground cover
         * avoid it.
         */
        private void reserve(int localX, int worldY, int localZ) {
            occupied.add(BlockPos.asLong(worldX(localX), worldY, worldZ(localZ)));
        }

        /**
         * Registers a dynamic-tree site when the trunk column and the canopy square are clear, then
         * reserves the trunk column and its four neighbours at ground level.
         */
        private boolean dynamicSite(
                int localX,
                int localZ,
                String species,
                int sapling,
                int canopyRadius,
                int trunkHeight,
                int margin,
                int spacing,
                long hash) {
            // A null species, such as a biome with no bush species, rejects the site outright.
            if (species == null) {
                return false;
            }
            // The canopy square plus a one-column border must lie in the chunk: radius 3 allows 4
            // to 11, while radius 5 allows only 6 to 9.
            if (localX < canopyRadius + 1 || localX > CHUNK_SIZE - 2 - canopyRadius
                    || localZ < canopyRadius + 1 || localZ > CHUNK_SIZE - 2 - canopyRadius) {
                return false;
            }
            for (int[] trunk : trunks) {
                // Chebyshev distance must reach spacing plus the earlier trunk's radius: with
                // spacing 4, a radius-3 trunk at (5, 5) rejects (11, 5) but allows (12, 5).
                if (Math.max(Math.abs(trunk[0] - localX), Math.abs(trunk[1] - localZ)) < spacing + trunk[2]) {
                    return false;
                }
            }
            // Props within one column reject the site regardless of canopy size.
            if (nearProp(localX, localZ, 1)) {
                return false;
            }
            int surfaceY = columns.groundY[localX][localZ];
            for (int dx = -canopyRadius; dx <= canopyRadius; dx++) {
                for (int dz = -canopyRadius; dz <= canopyRadius; dz++) {
                    if (!canopyColumn(localX + dx, localZ + dz)) {
                        return false;
                    }
                    // Canopy ground may sit up to two above the trunk's ground or any amount below
                    // it.
                    if (columns.groundY[localX + dx][localZ + dz] > surfaceY + 2) {
                        return false;
                    }
                    // Canopy columns may rise up to two blocks; the space above them must be free.
                    for (int y = Math.max(surfaceY + 2, columns.groundY[localX + dx][localZ + dz] + 1);
                            y <= surfaceY + trunkHeight; y++) {
                        if (!free(localX + dx, y, localZ + dz, 0)) {
                            return false;
                        }
                    }
                }
            }
            // The trunk column alone uses the building margin, so trunks keep their distance from
            // buildings while canopies may reach up to them.
            for (int y = surfaceY + 1; y <= surfaceY + trunkHeight; y++) {
                if (!free(localX, y, localZ, margin)) {
                    return false;
                }
            }
            // The whole trunk height is reserved, so later block plants cannot sit in the dynamic
            // tree's path.
            for (int y = surfaceY + 1; y <= surfaceY + trunkHeight; y++) {
                reserve(localX, y, localZ);
            }
            // The four direct neighbours at ground level are reserved, which keeps shrubs and
            // ground cover off the base of the trunk.
            for (Direction lateral : Direction.Plane.HORIZONTAL) {
                reserve(localX + lateral.getStepX(), surfaceY + 1, localZ + lateral.getStepZ());
            }
            // Facing taken from the site hash.
            Direction facing = Direction.from2DDataValue((int) ((hash >>> 40) & 0b11L));
            // The site position is the ground block, not the air cell above it.
            sites.add(new DtcV4DynamicTrees.Site(
                    new BlockPos(worldX(localX), surfaceY, worldZ(localZ)), species, sapling, facing, hash));
            trunks.add(new int[] {localX, localZ, canopyRadius});
            return true;
        }

        // Local chunk coordinates to world coordinates.
        private int worldX(int localX) {
            // Local column 0 maps to the chunk's minimum world x.
            return chunk.minBlockX() + localX;
        }

        private int worldZ(int localZ) {
            return chunk.minBlockZ() + localZ;
        }

        private boolean inside(int localX, int localZ) {
            // True only for columns 0 to 15 in both axes; neighbour lookups use it to avoid
            // reading past the arrays.
            return localX >= 0 && localX < CHUNK_SIZE && localZ >= 0 && localZ < CHUNK_SIZE;
        }

        /** Canopies may overhang only natural or public paved columns. */
        private boolean canopyColumn(int localX, int localZ) {
            if (!inside(localX, localZ)) {
                return false;
            }
            byte kind = columns.kind[localX][localZ];
            return kind == Columns.NATURAL || kind == Columns.PAVED_PUBLIC;
        }

        /** True when a prop column lies within the given radius. */
        private boolean nearProp(int localX, int localZ, int radius) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Columns outside the chunk are skipped, so props in neighbouring chunks do
                    // not count.
                    if (inside(localX + dx, localZ + dz) && columns.kind[localX + dx][localZ + dz] == Columns.PROP) {
                        return true;
                    }
                }
            }
            return false;
        }

        private boolean free(int localX, int worldY, int localZ, int margin) {
            // Cells outside the build range are never free.
            if (worldY < minBuildHeight || worldY > maxWritableY) {
                return false;
            }
            if (occupied.contains(BlockPos.asLong(worldX(localX), worldY, worldZ(localZ)))) {
                return false;
            }
            // The margin widens building boxes only; exact cells are checked without it.
            return !exclusions.blocked(worldX(localX), worldY, worldZ(localZ), margin);
        }

        private void add(int localX, int worldY, int localZ, BlockState state) {
            // Past the cap, further blocks are silently dropped.
            if (additions.size() >= MAX_ADDITIONS_PER_CHUNK) {
                return;
            }
            long key = BlockPos.asLong(worldX(localX), worldY, worldZ(localZ));
            // occupied.add doubles as the duplicate test, so each cell is added at most once and
            // is then occupied.
            if (!occupied.add(key)) {
                return;
            }
            additions.add(new Addition(new BlockPos(worldX(localX), worldY, worldZ(localZ)), state));
        }

        boolean tree(
                int localX,
                int localZ,
                Palette palette,
                boolean dead,
                double shape,
                boolean urban,
                long hash) {
            // Trunks root only on NATURAL columns.
            if (!inside(localX, localZ) || columns.kind[localX][localZ] != Columns.NATURAL) {
                return false;
            }
            // With dynamic trees available, none of the block-tree checks below apply.
            if (dynamicTrees) {
                if (dead) {
                    // Dead dynamic trees use growth stage 2, canopy radius 3, height 11, building
                    // margin 2 and spacing 4.
                    return dynamicSite(localX, localZ, palette.deadSpecies, 2, 3, DT_DEAD_HEIGHT, 2, 4, hash);
                }
                // Largest growth stage first: a size that does not fit yields to the next smaller one.
                String living = palette.living(hash);
                // shape times 3 floors to 0, 1 or 2, so the declared stage is 2 to 4. At shape 0.7
                // it tries stage 4 with radius 5 and height 28, then stage 3 with radius 4 and
                // height 23, then stage 2 with radius 3 and height 18.
                int declared = 2 + Math.min(2, (int) (shape * 3.0));
                for (int declaredStage = declared; declaredStage >= 2; declaredStage--) {
                    if (dynamicSite(localX, localZ, living, declaredStage, declaredStage + 1,
                            livingHeight(declaredStage), 2, 4, hash)) {
                        return true;
                    }
                }
                return false;
            }
            // Block trunks stay in columns 2 to 13 so their 5-by-5 footprint is inside the chunk.
            if (localX < TRUNK_BUILDING_MARGIN || localX > CHUNK_SIZE - 1 - TRUNK_BUILDING_MARGIN
                    || localZ < TRUNK_BUILDING_MARGIN || localZ > CHUNK_SIZE - 1 - TRUNK_BUILDING_MARGIN) {
                return false;
            }
            for (int[] trunk : trunks) {
                // Between two block trees the distance must be at least 4; against a radius-3
                // dynamic site it must be at least 7.
                if (Math.max(Math.abs(trunk[0] - localX), Math.abs(trunk[1] - localZ))
                        < TREE_SPACING + trunk[2]) {
                    return false;
                }
            }
            if (nearProp(localX, localZ, TRUNK_BUILDING_MARGIN)) {
                return false;
            }
            int groundY = columns.groundY[localX][localZ];
            // The whole 5-by-5 square must be canopy-capable and at the trunk's exact ground
            // height.
            for (int dx = -TRUNK_BUILDING_MARGIN; dx <= TRUNK_BUILDING_MARGIN; dx++) {
                for (int dz = -TRUNK_BUILDING_MARGIN; dz <= TRUNK_BUILDING_MARGIN; dz++) {
                    if (!canopyColumn(localX + dx, localZ + dz)) {
                        return false;
                    }
                    if (columns.groundY[localX + dx][localZ + dz] != groundY) {
                        return false;
                    }
                }
            }
            // Dead trunks are 4 to 6 blocks and living trunks 5 to 8, both capped at 10.
            int height = dead ? 4 + (int) (shape * 3.0) : 5 + (int) (shape * 4.0); // 4-6 / 5-8
            if (height > MAX_TREE_HEIGHT_ABOVE_GROUND - 2) {
                height = MAX_TREE_HEIGHT_ABOVE_GROUND - 2;
            }
            int trunkBottom = groundY + 1;
            // The trunk plus a 40-block allowance must fit under the cap: with 375 additions and a
            // height of 6, 375 + 6 + 40 = 421 rejects the tree.
            if (additions.size() + height + 40 > MAX_ADDITIONS_PER_CHUNK) {
                return false;
            }
            // The trunk column is checked with the building margin.
            for (int y = trunkBottom; y < trunkBottom + height; y++) {
                if (!free(localX, y, localZ, TRUNK_BUILDING_MARGIN)) {
                    return false;
                }
            }
            List<int[]> canopy = new ArrayList<>(); // {x, y, z, snowCap}
            // The canopy is collected into a scratch list before anything is added, so a rejected
            // canopy leaves no partial tree.
            if (!collectCanopy(localX, localZ, trunkBottom + height - 1, canopy)) {
                return false;
            }
            BlockState trunkState = dead ? palette.deadLog : palette.log;
            for (int y = trunkBottom; y < trunkBottom + height; y++) {
                add(localX, y, localZ, trunkState);
            }
            if (dead) {
                // The first branch sits two below the top log.
                int branchY = trunkBottom + height - 2;
                // shape times 4, masked to two bits, picks the first branch direction; the second
                // is clockwise from it and one block lower.
                Direction facing = Direction.from2DDataValue((int) (shape * 4.0) & 0b11);
                for (Direction branch : new Direction[] {facing, facing.getClockWise()}) {
                    int branchX = localX + branch.getStepX();
                    int branchZ = localZ + branch.getStepZ();
                    if (inside(branchX, branchZ) && canopyColumn(branchX, branchZ)
                            && free(branchX, branchY, branchZ, 0)) {
                        // Branches are sideways logs whose axis follows the branch direction.
                        add(branchX, branchY, branchZ,
                                trunkState.setValue(BlockStateProperties.AXIS, branch.getAxis()));
                    }
                    branchY--;
                    // Branches stop at two above trunk bottom: a 4-block trunk gets one branch,
                    // and a 5-block trunk gets two, at three and two above the trunk bottom.
                    if (branchY <= trunkBottom + 1) {
                        break;
                    }
                }
            } else {
                for (int[] leafBlock : canopy) {
                    add(leafBlock[0], leafBlock[1], leafBlock[2], palette.leaves);
                }
                if (palette.snowCaps) {
                    // Snow layers on top of the canopy cells marked for caps.
                    for (int[] leafBlock : canopy) {
                        // The free check on the cell above keeps snow off leaves that are covered
                        // by a higher leaf.
                        if (leafBlock[3] == 1 && free(leafBlock[0], leafBlock[1] + 1, leafBlock[2], 0)) {
                            add(leafBlock[0], leafBlock[1] + 1, leafBlock[2],
                                    Blocks.SNOW.defaultBlockState().setValue(BlockStateProperties.LAYERS, 1));
                        }
                    }
                }
            }
            // Block trees record radius 0, so the spacing against them is just TREE_SPACING plus
            // the other site's radius.
            trunks.add(new int[] {localX, localZ, 0});
            return true;
        }

        /** {@code canopy} receives every free leaf cell; the caller commits only on success. */
        private boolean collectCanopy(int localX, int localZ, int topLogY, List<int[]> canopy) {
            // Layer profile from the top down: {y, radius}.
            int[][] layers = {
                {topLogY + 1, 0},
                {topLogY, 1},
                {topLogY - 1, 2},
                {topLogY - 2, 1},
                {topLogY - 3, 2},
                {topLogY - 4, 1}
            };
            // Layers run top-down: a single leaf above the top log, then radii 1 and 2 alternating
            // down the trunk.
            for (int[] layer : layers) {
                int y = layer[0];
                int radius = layer[1];
                // Layers at or below one above ground are dropped: with a 5-block trunk from
                // ground G, the top log is at G + 5, and the sixth layer at G + 1 is skipped.
                if (y <= columns.groundY[localX][localZ] + 1) {
                    break; // no leaves this close to the ground
                }
                for (int dx = -radius; dx <= radius; dx++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        // The trunk cell is skipped in every layer at or below the top log; the
                        // top layer sits above the log, so its centre is a leaf.
                        if (dx == 0 && dz == 0 && y <= topLogY) {
                            continue; // trunk cell
                        }
                        if (radius == 2 && Math.abs(dx) == 2 && Math.abs(dz) == 2) {
                            continue; // radius-2 layers drop their corners
                        }
                        int leafX = localX + dx;
                        int leafZ = localZ + dz;
                        // A single unavailable cell rejects the whole canopy.
                        if (!canopyColumn(leafX, leafZ) || !free(leafX, y, leafZ, 0)) {
                            return false;
                        }
                        // The top leaf, the outer ring of each radius-2 layer and the radius-1
                        // layer at the top log are marked for snow caps.
                        boolean snowCap = layer == layers[0]
                                || (radius == 2 && (Math.abs(dx) == 2 || Math.abs(dz) == 2))
                                || (radius == 1 && layer[0] == topLogY);
                        canopy.add(new int[] {leafX, y, leafZ, snowCap ? 1 : 0});
                    }
                }
            }
            // False only when every layer was dropped as too close to the ground.
            return !canopy.isEmpty();
        }

        boolean shrub(int localX, int localZ, Palette palette, double shape, long hash) {
            if (!inside(localX, localZ) || columns.kind[localX][localZ] != Columns.NATURAL) {
                return false;
            }
            if (dynamicTrees) {
                // Dynamic bushes use growth stage 2, canopy radius 2, height 4, building margin 1
                // and spacing 3; with a null bush species they always fail.
                return dynamicSite(localX, localZ, palette.bushSpecies, 2, 2, DT_BUSH_HEIGHT, 1, 3, hash);
            }
            if (nearProp(localX, localZ, SHRUB_BUILDING_MARGIN)) {
                return false;
            }
            int groundY = columns.groundY[localX][localZ];
            // A plus-shaped base: the centre and its four direct neighbours.
            int[][] stem = {{0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}};
            for (int[] cell : stem) {
                int sx = localX + cell[0];
                int sz = localZ + cell[1];
                // All five base columns must be NATURAL, share one ground height and be free one
                // above it.
                if (!inside(sx, sz) || columns.kind[sx][sz] != Columns.NATURAL) {
                    return false;
                }
                if (columns.groundY[sx][sz] != groundY) {
                    return false;
                }
                if (!free(sx, groundY + 1, sz, SHRUB_BUILDING_MARGIN)) {
                    return false;
                }
            }
            // The leaf on top of the centre must also be free before anything is added.
            if (!free(localX, groundY + 2, localZ, SHRUB_BUILDING_MARGIN)) {
                return false;
            }
            for (int[] cell : stem) {
                add(localX + cell[0], groundY + 1, localZ + cell[1], palette.shrubLeaves);
            }
            add(localX, groundY + 2, localZ, palette.shrubLeaves);
            // Quarters of shape pick the corner: below 0.125 is +x +z, up to 0.25 is +x -z, up to
            // 0.375 is -x +z, and up to 0.5 is -x -z.
            if (shape < 0.5) { // half the shrubs get an extra diagonal leaf
                int sideX = localX + (shape < 0.25 ? 1 : -1);
                int sideZ = localZ + (shape < 0.125 || (shape >= 0.25 && shape < 0.375) ? 1 : -1);
                if (inside(sideX, sideZ) && columns.kind[sideX][sideZ] == Columns.NATURAL
                        && columns.groundY[sideX][sideZ] == groundY
                        && free(sideX, groundY + 1, sideZ, SHRUB_BUILDING_MARGIN)) {
                    add(sideX, groundY + 1, sideZ, palette.shrubLeaves);
                }
            }
            return true;
        }

        boolean groundCover(int localX, int localZ, Palette palette, double shape, long hash) {
            Plant plant = null;
            // In the pine palette, a roll of 0.25 passes the 0.20 short grass threshold and lands
            // below 0.30, giving fern. Rolls at or above the last threshold give nothing.
            for (Cover cover : palette.cover) {
                if (shape < cover.threshold()) {
                    plant = cover.plant();
                    break;
                }
            }
            if (plant == null) {
                return false;
            }
            int worldY = columns.groundY[localX][localZ] + 1;
            // Ground cover checks only occupied cells and exact exclusions, with no building
            // margin.
            if (!free(localX, worldY, localZ, 0)) {
                return false;
            }
            switch (plant) {
                case SHORT_GRASS -> add(localX, worldY, localZ, Blocks.SHORT_GRASS.defaultBlockState());
                case FERN -> add(localX, worldY, localZ, Blocks.FERN.defaultBlockState());
                case TALL_GRASS -> doublePlant(localX, worldY, localZ, Blocks.TALL_GRASS);
                case LARGE_FERN -> doublePlant(localX, worldY, localZ, Blocks.LARGE_FERN);
                case LEAF_LITTER -> add(localX, worldY, localZ,
                        segmented(Blocks.BROWN_CARPET.defaultBlockState(), hash));
                case MOSS_CARPET -> add(localX, worldY, localZ, Blocks.MOSS_CARPET.defaultBlockState());
                case DEAD_BUSH -> add(localX, worldY, localZ, Blocks.DEAD_BUSH.defaultBlockState());
                case BUSH -> add(localX, worldY, localZ, Blocks.FERN.defaultBlockState());
                case SWEET_BERRY -> add(localX, worldY, localZ,
                        Blocks.SWEET_BERRY_BUSH.defaultBlockState().setValue(BlockStateProperties.AGE_3, 2));
                case BROWN_MUSHROOM -> add(localX, worldY, localZ, Blocks.BROWN_MUSHROOM.defaultBlockState());
                case RED_MUSHROOM -> add(localX, worldY, localZ, Blocks.RED_MUSHROOM.defaultBlockState());
                case WILDFLOWERS -> add(localX, worldY, localZ,
                        flowerBed(Blocks.PINK_PETALS.defaultBlockState(), hash));
                case DANDELION -> add(localX, worldY, localZ, Blocks.DANDELION.defaultBlockState());
                case OXEYE_DAISY -> add(localX, worldY, localZ, Blocks.OXEYE_DAISY.defaultBlockState());
                // dead bush stands in for dry grass
                case SHORT_DRY_GRASS -> add(localX, worldY, localZ, Blocks.DEAD_BUSH.defaultBlockState());
                case TALL_DRY_GRASS -> add(localX, worldY, localZ, Blocks.DEAD_BUSH.defaultBlockState());
                case CACTUS -> {
                    // Bits 20 and up, mod 3, give a cactus height of 1 to 3; stacking stops at the
                    // first cell that is not free.
                    int height = 1 + (int) ((hash >>> 20) % 3L);
                    for (int dy = 0; dy < height && free(localX, worldY + dy, localZ, 0); dy++) {
                        add(localX, worldY + dy, localZ, Blocks.CACTUS.defaultBlockState());
                    }
                }
                case FIREFLY_BUSH -> add(localX, worldY, localZ, Blocks.FERN.defaultBlockState());
            }
            return true;
        }

        private void doublePlant(int localX, int bottomY, int localZ, Block plant) {
            // If the upper cell is taken, a short grass goes in its place, so a double plant is
            // never planned as one half.
            if (!free(localX, bottomY + 1, localZ, 0)) {
                add(localX, bottomY, localZ, Blocks.SHORT_GRASS.defaultBlockState()); // single, never half-placed
                return;
            }
            add(localX, bottomY, localZ, plant.defaultBlockState()
                    .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER));
            add(localX, bottomY + 1, localZ, plant.defaultBlockState()
                    .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER));
        }

        static BlockState segmented(BlockState state, long hash) {
            if (state.hasProperty(BlockStateProperties.FLOWER_AMOUNT)) {
                // Bits 48 and up, mod 4, give a flower amount of 1 to 4, applied only where the
                // state has that property.
                state = state.setValue(BlockStateProperties.FLOWER_AMOUNT, 1 + (int) ((hash >>> 48) % 4L));
            }
            return horizontal(state, hash);
        }

        static BlockState flowerBed(BlockState state, long hash) {
            if (state.hasProperty(BlockStateProperties.FLOWER_AMOUNT)) {
                state = state.setValue(BlockStateProperties.FLOWER_AMOUNT, 1 + (int) ((hash >>> 48) % 4L));
            }
            return horizontal(state, hash);
        }

        private static BlockState horizontal(BlockState state, long hash) {
            // Bits 52 and 53 pick a horizontal facing for states that have one.
            if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
                state = state.setValue(BlockStateProperties.HORIZONTAL_FACING,
                        Direction.from2DDataValue((int) ((hash >>> 52) & 0b11L)));
            }
            return state;
        }
    }

    /** Counts from the infill pass over ring and yard columns the surface plan left untouched. */
    public record InfillResult(
            int ringColumns,
            int yardColumns,
            int trees,
            int shrubs,
            int groundCover,
            int litter) {
        public static final InfillResult EMPTY = new InfillResult(0, 0, 0, 0, 0, 0);

        /**
         * Counts one per tree, shrub, plant or litter block placed, not per block set; a double
         * plant counts once.
         */
        public int written() {
            return trees + shrubs + groundCover + litter;
        }
    }

    /** Footprint of one building part touching the chunk, with its ground level and top. */
    private record Yard(int minX, int maxX, int minZ, int maxZ, int groundY, int maxY) {
        /**
         * Inclusive bounds, tested in x and z only.
         */
        boolean contains(int worldX, int worldZ) {
            return worldX >= minX && worldX <= maxX && worldZ >= minZ && worldZ <= maxZ;
        }
    }

    /** True when the column lies inside any trader zone. */
    static boolean insideTraderZone(
            List<DtcV4CatalogTemplatePlan.WorldBox> zones, int worldX, int worldZ) {
        // Tested in x and z only, with inclusive bounds, so a zone keeps out its whole column
        // height.
        for (DtcV4CatalogTemplatePlan.WorldBox zone : zones) {
            if (worldX >= zone.minX() && worldX <= zone.maxX()
                    && worldZ >= zone.minZ() && worldZ <= zone.maxZ()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Vegetates columns the surface plan did not write: ring columns the reserved-column lookup accepts
     * and open yard columns inside building parts. Paved road columns, trader zones and exclusion cells
     * stay bare; dynamic trees and shrubs grow only when the dynamic-trees integration is available.
     */
    public static InfillResult applyInfill(
            WorldGenLevel level,
            DtcV4CatalogTemplatePlan.ChunkKey chunk,
            DtcBiomeRole biomeRole,
            List<V4PineCitySurfacePlan.SurfaceWrite> surfaceWrites,
            List<DtcV4RoadCorridorContract.Piece> roadCorridorPieces,
            Collection<DtcV4CatalogTemplateWriter.LoadedBuilding> loadedBuildings,
            IntBinaryOperator reservedColumns) {
        // All arguments are required; the pass reads and writes the live level rather than
        // building a plan first.
        Objects.requireNonNull(level, "server-level accessor");
        Objects.requireNonNull(chunk, "current chunk");
        Objects.requireNonNull(biomeRole, "biome role");
        Objects.requireNonNull(surfaceWrites, "surface writes");
        Objects.requireNonNull(roadCorridorPieces, "road corridor pieces");
        Objects.requireNonNull(loadedBuildings, "loaded buildings");
        Objects.requireNonNull(reservedColumns, "reserved-column lookup");
        // Columns already written by the surface plan are skipped.
        boolean[][] v6Surface = new boolean[CHUNK_SIZE][CHUNK_SIZE];
        for (V4PineCitySurfacePlan.SurfaceWrite write : surfaceWrites) {
            int localX = write.position().x() - chunk.minBlockX();
            int localZ = write.position().z() - chunk.minBlockZ();
            if (localX >= 0 && localX < CHUNK_SIZE && localZ >= 0 && localZ < CHUNK_SIZE
                    && (write.layer() == V4PineCitySurfacePlan.Layer.SURFACE
                            || write.layer() == V4PineCitySurfacePlan.Layer.DECORATION)) {
                v6Surface[localX][localZ] = true;
            }
        }
        // Yards are the parts touching this chunk; trader parts become keep-out zones instead.
        List<Yard> yards = new ArrayList<>();
        List<DtcV4CatalogTemplatePlan.WorldBox> traderZones = new ArrayList<>();
        for (DtcV4CatalogTemplateWriter.LoadedBuilding loadedBuilding : loadedBuildings) {
            DtcV4CatalogTemplatePlan.BuildingSlice slice = loadedBuilding.plan();
            // The trader building is matched by its id string, as in Exclusions.from.
            boolean trader = "b7_cities:haendler1".equals(slice.buildingId().toString());
            for (DtcV4CatalogTemplatePlan.PartSlice part : slice.parts()) {
                DtcV4CatalogTemplatePlan.WorldBox bounds = part.worldBounds();
                if (trader) {
                    // Trader parts widen by 4 horizontally into zones and never become yards, even
                    // when they lie outside this chunk.
                    traderZones.add(new DtcV4CatalogTemplatePlan.WorldBox(
                            bounds.minX() - TRADER_CLEAR_MARGIN, bounds.minY(),
                            bounds.minZ() - TRADER_CLEAR_MARGIN, bounds.maxX() + TRADER_CLEAR_MARGIN,
                            bounds.maxY(), bounds.maxZ() + TRADER_CLEAR_MARGIN));
                    continue;
                }
                // Parts that do not overlap the chunk in x and z are skipped.
                if (bounds.maxX() < chunk.minBlockX() || bounds.minX() > chunk.maxBlockX()
                        || bounds.maxZ() < chunk.minBlockZ() || bounds.minZ() > chunk.maxBlockZ()) {
                    continue;
                }
                // The yard's ground is the slice's road surface height, and its top is the part's
                // highest y.
                yards.add(new Yard(bounds.minX(), bounds.maxX(), bounds.minZ(), bounds.maxZ(),
                        slice.worldRoadSurfaceY(), bounds.maxY()));
            }
        }
        // Only the cells set of these exclusions is consulted in this pass; the boxes are not.
        Exclusions exclusions = Exclusions.from(loadedBuildings);
        byte[][] kind = new byte[CHUNK_SIZE][CHUNK_SIZE];
        int[][] groundY = new int[CHUNK_SIZE][CHUNK_SIZE];
        int ringColumns = 0;
        int yardColumns = 0;
        // One mutable position is reused for every block lookup in the column scan.
        BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();
        for (int localX = 0; localX < CHUNK_SIZE; localX++) {
            for (int localZ = 0; localZ < CHUNK_SIZE; localZ++) {
                if (v6Surface[localX][localZ]) {
                    continue;
                }
                int worldX = chunk.minBlockX() + localX;
                int worldZ = chunk.minBlockZ() + localZ;
                // Paved road columns stay bare, as in the planned pass.
                if (!roadCorridorPieces.isEmpty()
                        && DtcV4RoadCorridorContract.pavedColumn(roadCorridorPieces, worldX, worldZ)) {
                    continue;
                }
                if (insideTraderZone(traderZones, worldX, worldZ)) {
                    continue;
                }
                // The heightmap gives the height above the highest non-air block, so minus 1
                // starts on the top block. The loop then steps down through air and overgrowable
                // blocks, up to four, stopping at the build floor.
                int soilY = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, worldX, worldZ) - 1;
                BlockState soil = null;
                // Example: with a heightmap of 65, y 64 holding short grass and y 63 a grass
                // block, the loop steps once and stops with soilY at 63.
                for (int depth = 0; depth < 4 && soilY > level.getMinBuildHeight(); depth++, soilY--) {
                    soil = level.getBlockState(scratch.set(worldX, soilY, worldZ));
                    if (!soil.isAir() && !overgrowable(soil)) {
                        break;
                    }
                }
                // The block finally reached must be accepted soil, and the cell above it must not
                // be a building exclusion cell.
                if (!isInfillSoil(level.getBlockState(scratch.set(worldX, soilY, worldZ)), biomeRole)
                        || exclusions.cells.contains(BlockPos.asLong(worldX, soilY + 1, worldZ))) {
                    continue;
                }
                Yard yard = null;
                // The first yard containing the column wins when parts overlap.
                for (Yard candidate : yards) {
                    if (candidate.contains(worldX, worldZ)) {
                        yard = candidate;
                        break;
                    }
                }
                if (yard != null) {
                    // one block of slope tolerance
                    if (Math.abs(soilY - yard.groundY()) > 1) {
                        continue;
                    }
                    boolean open = true;
                    // Every block from above the soil to one above the part's top must be air or
                    // overgrowable, so only columns no building block covers count as open yard;
                    // the scan stops at the first blocker.
                    for (int y = soilY + 1; y <= yard.maxY() + 1 && open; y++) {
                        BlockState state = level.getBlockState(scratch.set(worldX, y, worldZ));
                        open = state.isAir() || overgrowable(state);
                    }
                    if (!open) {
                        continue;
                    }
                    kind[localX][localZ] = INFILL_YARD;
                    yardColumns++;
                } else {
                    // The lookup returns 0 for rejected columns; any other value accepts the
                    // column as ring.
                    if (reservedColumns.applyAsInt(worldX, worldZ) == 0) {
                        continue;
                    }
                    kind[localX][localZ] = INFILL_RING;
                    ringColumns++;
                }
                // Ground height is stored only for accepted columns; the rest stay INFILL_NONE
                // with height 0.
                groundY[localX][localZ] = soilY;
            }
        }
        if (ringColumns == 0 && yardColumns == 0) {
            return InfillResult.EMPTY;
        }

        Palette palette = Palette.of(biomeRole);
        // Unlike the planned pass, this seed has no city key, only the biome role, the chunk
        // coordinates and a fixed salt.
        long seed = mix(0x7E570026L ^ biomeRole.ordinal(), chunk.x(), chunk.z(), 26L);
        // Columns claimed by grown trees and shrubs.
        boolean dynamicTrees = DtcV4DynamicTrees.available();
        // Columns under a grown tree or shrub footprint, skipped by the ground-cover loop.
        boolean[][] reserved = new boolean[CHUNK_SIZE][CHUNK_SIZE];
        ArrayList<int[]> trunks = new ArrayList<>(); // {localX, localZ, canopyRadius}
        int trees = 0;
        int shrubs = 0;
        // Infill trees need both dynamic trees and a non-zero tree factor.
        if (dynamicTrees && palette.treeFactor > 0) {
            // Ring: one to three trees depending on how much ring ground the chunk has.
            int treeTarget = 0;
            // Example: 130 ring columns and 70 yard columns give 2 plus two random bits, so 2 to 4
            // trees.
            if (ringColumns >= 120) {
                treeTarget += 2 + (int) (hash(seed, 1, 0, 0) & 1L);
            } else if (ringColumns >= 50) {
                treeTarget += 1;
            }
            // Yards add at most one tree, only when large.
            if (yardColumns >= 60) {
                treeTarget += (int) (hash(seed, 1, 1, 0) & 1L);
            }
            // For factor 2, low bits 2 or 3 cap the target at 1 (half the chunks); for higher
            // factors, bits 1 to 3 do (three quarters).
            if (palette.treeFactor > 1 && (hash(seed, 1, 2, 0) & 0b11L) >= (palette.treeFactor == 2 ? 2L : 1L)) {
                treeTarget = Math.min(treeTarget, 1);
            }
            for (int attempt = 0; attempt < 30 && trees < treeTarget; attempt++) {
                long roll = hash(seed, 2, attempt, 0);
                // Trunk columns are drawn from 4 to 11 so a radius-4 square can fit.
                int localX = 4 + (int) ((roll >>> 8) % (CHUNK_SIZE - 8));
                int localZ = 4 + (int) ((roll >>> 24) % (CHUNK_SIZE - 8));
                // Unlike the planned pass, dead rolls here are not limited by the number of living
                // trees.
                boolean dead = palette.deadTreeChance >= 1.0
                        || unit(hash(seed, 3, attempt, 0)) < palette.deadTreeChance;
                long shape = hash(seed, 4, attempt, 0);
                String species = dead ? palette.deadSpecies : palette.living(shape);
                // A living tree whose shape has bit 12 clear first tries radius 4 and stage 3 with
                // height 23 and spacing 5. If that site or its growth fails, the else branch tries
                // radius 3 and stage 2, with height 11 for dead trees and 18 for living ones.
                if ((!dead && (shape >>> 12 & 1L) == 0L)
                        && infillSite(level, chunk, kind, groundY, reserved, trunks, localX, localZ, 4,
                                livingHeight(3), 5)
                        && growInfill(level, chunk, groundY, reserved, trunks, localX, localZ, 4, 3,
                                species, shape)) {
                    trees++;
                } else if (infillSite(level, chunk, kind, groundY, reserved, trunks, localX, localZ, 3,
                        dead ? DT_DEAD_HEIGHT : DT_LIVING_HEIGHT, 5)
                        && growInfill(level, chunk, groundY, reserved, trunks, localX, localZ, 3, 2, species, shape)) {
                    trees++;
                }
            }
            // Example: 100 ring and 80 yard columns give 100 / 45 + 80 / 70 = 3, plus a random 0
            // or 1, capped at 5. A null bush species gives 0.
            int shrubTarget = palette.bushSpecies == null ? 0
                    : Math.min(5, ringColumns / 45 + yardColumns / 70 + (int) (hash(seed, 5, 0, 0) & 1L));
            for (int attempt = 0; attempt < 30 && shrubs < shrubTarget; attempt++) {
                long roll = hash(seed, 6, attempt, 0);
                // Bush centres are drawn from 3 to 12 so a radius-2 square fits.
                int localX = 3 + (int) ((roll >>> 8) % (CHUNK_SIZE - 6));
                int localZ = 3 + (int) ((roll >>> 24) % (CHUNK_SIZE - 6));
                if (infillSite(level, chunk, kind, groundY, reserved, trunks, localX, localZ, 2, 4, 3)
                        && growInfill(level, chunk, groundY, reserved, trunks, localX, localZ, 2, 2,
                                palette.bushSpecies, hash(seed, 7, attempt, 0))) {
                    shrubs++;
                }
            }
        }
        // Ground cover: independent per-column rolls, denser in the ring than in the yards.
        int groundCover = 0;
        int litter = 0;
        for (int localX = 0; localX < CHUNK_SIZE; localX++) {
            for (int localZ = 0; localZ < CHUNK_SIZE; localZ++) {
                // Non-infill columns and columns under grown footprints get no ground cover.
                if (kind[localX][localZ] == INFILL_NONE || reserved[localX][localZ]) {
                    continue;
                }
                int worldX = chunk.minBlockX() + localX;
                int worldZ = chunk.minBlockZ() + localZ;
                BlockPos target = new BlockPos(worldX, groundY[localX][localZ] + 1, worldZ);
                // The live level stands in for the planned pass's occupied set, so any block
                // already above the soil wins.
                if (!level.getBlockState(target).isAir()) {
                    continue;
                }
                long roll = hash(seed, 8, localX, localZ);
                // Ring columns have a 1 in 100 chance of trying litter first. If looseLitter
                // returns null, the litter cannot survive there, or the write fails, the column
                // still gets a plant roll.
                if (kind[localX][localZ] == INFILL_RING
                        && unit(hash(seed, 9, localX, localZ)) < 0.01) {
                    // occasional loose litter block on ring columns
                    BlockState loose = DtcV4CityLitter.looseLitter(hash(seed, 10, localX, localZ));
                    if (loose != null && loose.canSurvive(level, target)
                            && level.setBlock(target, loose, WRITE_FLAGS)) {
                        litter++;
                        continue;
                    }
                }
                // Dividing the roll by more than 1 raises every plant's chance: the pine total of
                // 0.504 becomes about 0.73 on ring columns and about 0.58 in yards.
                double denominator = kind[localX][localZ] == INFILL_RING ? 1.45 : 1.15;
                double shape = unit(roll) / denominator;
                Plant plant = null;
                for (Cover cover : palette.cover) {
                    if (shape < cover.threshold()) {
                        plant = cover.plant();
                        break;
                    }
                }
                // Counted only when writeInfillPlant reports the write went through.
                if (plant != null && writeInfillPlant(level, target, plant, roll)) {
                    groundCover++;
                }
            }
        }
        return new InfillResult(ringColumns, yardColumns, trees, shrubs, groundCover, litter);
    }

    /**
     * True when the square of the given radius around the site lies in the chunk, is one region kind and
     * unclaimed, stays within two blocks of the site's ground, is open up to the trunk height, and keeps
     * the spacing from earlier trunks.
     */
    private static boolean infillSite(
            WorldGenLevel level,
            DtcV4CatalogTemplatePlan.ChunkKey chunk,
            byte[][] kind,
            int[][] groundY,
            boolean[][] reserved,
            List<int[]> trunks,
            int localX,
            int localZ,
            int canopyRadius,
            int maxTrunkHeight,
            int minTrunkSpacing) {
        // The whole square must lie inside the chunk: radius 4 allows centres 4 to 11.
        if (localX - canopyRadius < 0 || localX + canopyRadius > CHUNK_SIZE - 1
                || localZ - canopyRadius < 0 || localZ + canopyRadius > CHUNK_SIZE - 1) {
            return false;
        }
        // Every column in the square must share the centre's kind, so one footprint never mixes
        // ring and yard.
        byte regionKind = kind[localX][localZ];
        if (regionKind == INFILL_NONE) {
            return false;
        }
        for (int[] trunk : trunks) {
            // Same Chebyshev rule as the planned pass, here with infill trunks only.
            if (Math.max(Math.abs(trunk[0] - localX), Math.abs(trunk[1] - localZ))
                    < minTrunkSpacing + trunk[2]) {
                return false;
            }
        }
        int groundLevel = groundY[localX][localZ];
        BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();
        for (int dx = -canopyRadius; dx <= canopyRadius; dx++) {
            for (int dz = -canopyRadius; dz <= canopyRadius; dz++) {
                int cellX = localX + dx;
                int cellZ = localZ + dz;
                if (kind[cellX][cellZ] != regionKind || reserved[cellX][cellZ]) {
                    return false;
                }
                // Unlike dynamicSite, which allows canopy ground far below the trunk, ground here
                // must lie within two blocks either way.
                if (Math.abs(groundY[cellX][cellZ] - groundLevel) > 2) {
                    return false;
                }
                // Checked against the live level from above the higher of the two grounds; with
                // ground 64, a column at 66 and height 18, y 67 to 82 must be air or overgrowable.
                for (int y = Math.max(groundLevel + 1, groundY[cellX][cellZ] + 1);
                        y <= groundLevel + maxTrunkHeight; y++) {
                    BlockState state = level.getBlockState(
                            scratch.set(chunk.minBlockX() + cellX, y, chunk.minBlockZ() + cellZ));
                    if (!state.isAir() && !overgrowable(state)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private static boolean growInfill(
            WorldGenLevel level,
            DtcV4CatalogTemplatePlan.ChunkKey chunk,
            int[][] groundY,
            boolean[][] reserved,
            List<int[]> trunks,
            int localX,
            int localZ,
            int canopyRadius,
            int growthStage,
            String species,
            long hash) {
        // A null species, such as the missing bush species in dry biomes, grows nothing.
        if (species == null) {
            return false;
        }
        // The base is the soil block itself, and the sapling cell is the one above it.
        BlockPos base = new BlockPos(chunk.minBlockX() + localX, groundY[localX][localZ], chunk.minBlockZ() + localZ);
        // Clear replaceable cover from the sapling cell.
        BlockState trunkCell = level.getBlockState(base.above());
        // An overgrowable plant in the sapling cell is replaced with air before growing; if grow
        // then fails, the cell stays air.
        if (!trunkCell.isAir()) {
            if (!overgrowable(trunkCell)) {
                return false;
            }
            level.setBlock(base.above(), Blocks.AIR.defaultBlockState(), WRITE_FLAGS);
        }
        // Facing taken from the site hash.
        Direction facing = Direction.from2DDataValue((int) ((hash >>> 40) & 0b11L));
        // Facing comes from the same hash bits as in dynamicSite, so the same hash gives the same
        // facing in both passes.
        if (!DtcV4DynamicTrees.grow(level,
                new DtcV4DynamicTrees.Site(base, species, growthStage, facing, hash))) {
            return false;
        }
        // The whole footprint is claimed, so no ground cover is planted under it.
        for (int dx = -canopyRadius; dx <= canopyRadius; dx++) {
            for (int dz = -canopyRadius; dz <= canopyRadius; dz++) {
                reserved[localX + dx][localZ + dz] = true;
            }
        }
        // The canopy radius is recorded so later sites keep spacing plus this radius.
        trunks.add(new int[] {localX, localZ, canopyRadius});
        return true;
    }

    private static boolean writeInfillPlant(WorldGenLevel level, BlockPos pos, Plant plant, long hash) {
        // Maps each plant to one block; only the two double plants need special handling and map
        // to null.
        BlockState state = switch (plant) {
            case SHORT_GRASS -> Blocks.SHORT_GRASS.defaultBlockState();
            case FERN -> Blocks.FERN.defaultBlockState();
            case TALL_GRASS, LARGE_FERN -> null; // doubles handled below
            case LEAF_LITTER -> Placer.segmented(Blocks.BROWN_CARPET.defaultBlockState(), hash);
            case MOSS_CARPET -> Blocks.MOSS_CARPET.defaultBlockState();
            case DEAD_BUSH -> Blocks.DEAD_BUSH.defaultBlockState();
            case BUSH -> Blocks.FERN.defaultBlockState();
            case SWEET_BERRY -> Blocks.SWEET_BERRY_BUSH.defaultBlockState()
                    .setValue(BlockStateProperties.AGE_3, 2);
            case BROWN_MUSHROOM -> Blocks.BROWN_MUSHROOM.defaultBlockState();
            case RED_MUSHROOM -> Blocks.RED_MUSHROOM.defaultBlockState();
            case WILDFLOWERS -> Placer.flowerBed(Blocks.PINK_PETALS.defaultBlockState(), hash);
            case DANDELION -> Blocks.DANDELION.defaultBlockState();
            case OXEYE_DAISY -> Blocks.OXEYE_DAISY.defaultBlockState();
            case SHORT_DRY_GRASS, TALL_DRY_GRASS -> Blocks.DEAD_BUSH.defaultBlockState();
            case CACTUS -> Blocks.CACTUS.defaultBlockState();
            case FIREFLY_BUSH -> Blocks.FERN.defaultBlockState();
        };
        // Both halves are written when the upper cell is air and the lower half can survive;
        // otherwise the column falls back to short grass.
        if (state == null) { // tall grass / large fern: both halves, or short grass instead
            Block plantBlock = plant == Plant.TALL_GRASS ? Blocks.TALL_GRASS : Blocks.LARGE_FERN;
            BlockState lower = plantBlock.defaultBlockState()
                    .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER);
            if (level.getBlockState(pos.above()).isAir() && lower.canSurvive(level, pos)) {
                level.setBlock(pos, lower, WRITE_FLAGS);
                level.setBlock(pos.above(),
                        plantBlock.defaultBlockState().setValue(BlockStateProperties.DOUBLE_BLOCK_HALF,
                                DoubleBlockHalf.UPPER), WRITE_FLAGS);
                return true;
            }
            state = Blocks.SHORT_GRASS.defaultBlockState();
        }
        // A single plant that cannot survive on this soil is dropped, and the column counts as
        // unplanted.
        if (!state.canSurvive(level, pos)) {
            return false;
        }
        return level.setBlock(pos, state, WRITE_FLAGS);
    }

    /** Blocks vegetation may grow through: air, carpets, thin snow and replaceable dry blocks. */
    private static boolean overgrowable(BlockState state) {
        // Air and the two carpets used as ground cover may always be grown through.
        if (state.isAir() || state.is(Blocks.MOSS_CARPET) || state.is(Blocks.BROWN_CARPET)) {
            return true;
        }
        if (state.is(Blocks.SNOW)) {
            // Up to two snow layers are overgrowable; deeper snow blocks growth.
            return state.getValue(BlockStateProperties.LAYERS) <= 2;
        }
        // Other replaceable blocks count only when dry, so water, though replaceable, is not
        // overgrowable.
        return state.canBeReplaced() && state.getFluidState().isEmpty();
    }

    /** Soil that infill vegetation may root in; sand only in deserts. */
    static boolean isInfillSoil(BlockState state, DtcBiomeRole biomeRole) {
        // Common dirt-like soils are accepted in every biome role.
        if (state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.DIRT) || state.is(Blocks.COARSE_DIRT)
                || state.is(Blocks.PODZOL) || state.is(Blocks.ROOTED_DIRT) || state.is(Blocks.MOSS_BLOCK)) {
            return true;
        }
        // Sand and red sand count as soil only in the desert role.
        return biomeRole == DtcBiomeRole.DESERT && (state.is(Blocks.SAND) || state.is(Blocks.RED_SAND));
    }

    /**
     * Folds seed, x, z and salt in one at a time, each scaled by an odd constant and followed by a
     * multiply, so changing any input alters the whole 64-bit result; the final shift mixes high
     * bits into low ones.
     */
    private static long mix(long seed, long x, long z, long salt) {
        long mixed = seed ^ 0x9E3779B97F4A7C15L;
        mixed ^= x * 0xBF58476D1CE4E5B9L;
        mixed *= 0x94D049BB133111EBL;
        mixed ^= z * 0xBF58476D1CE4E5B9L;
        mixed *= 0x94D049BB133111EBL;
        mixed ^= salt * 0xBF58476D1CE4E5B9L;
        mixed *= 0x94D049BB133111EBL;
        return mixed ^ (mixed >>> 31);
    }

    /**
     * salt separates independent streams from one seed: in the planned pass, 11 picks tree cells,
     * 12 tree shape and 16 the dead roll, while x and z carry the attempt or column.
     */
    private static long hash(long seed, int salt, int x, int z) {
        // The int salt, x and z are widened to long before multiplying, so the products do not
        // overflow at 32 bits.
        long mixed = seed ^ (salt * -7046029254386353131L);
        mixed ^= x * -4417276706812531889L;
        mixed ^= z * 1609587929392839161L;
        // Three xorshift-multiply rounds spread every input bit across the result, so neighbouring
        // attempts or columns get unrelated values.
        mixed ^= mixed >>> 33;
        mixed *= -49064778989728563L;
        mixed ^= mixed >>> 33;
        mixed *= -4265267296055464877L;
        mixed ^= mixed >>> 33;
        return mixed;
    }

    private static double unit(long hash) {
        // Takes the top 53 bits and scales by 2 to the power -53, giving a double in [0, 1); a
        // hash with every top bit set gives just under 1.0.
        return (hash >>> 11) * 0x1.0p-53;
    }

    /** Resolves an optional block id to its default state; null if absent. */
    static BlockState optionalBlock(String resourceId) {
        // tryParse returns null for a malformed id instead of throwing.
        ResourceLocation location = ResourceLocation.tryParse(resourceId);
        // An id that parses but names no registered block also gives null, so callers test for
        // null either way.
        if (location == null || !BuiltInRegistries.BLOCK.containsKey(location)) {
            return null;
        }
        return BuiltInRegistries.BLOCK.get(location).defaultBlockState();
    }
}

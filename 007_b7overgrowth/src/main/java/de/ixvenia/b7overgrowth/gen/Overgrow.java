/*
 * Adds deterministic growth to one city chunk during world generation: weeds, moss carpet, cracked
 * paving, leaf bushes, DynamicTrees trees, vines or glow lichen on walls, and weeds or moss on
 * roofs. run looks up a capture for the chunk, skips chunks holding any b7_power block, and hands
 * the capture to a Pass. The Pass first turns the surface plan, building slices and road corridor
 * into per-column flag arrays, then runs ground, facades and roofs in that order, with most writes
 * going through a capped put. Every random choice comes from mix, rnd and patch over the world
 * seed and world coordinates, so the same seed yields the same growth.
 */
package de.ixvenia.b7overgrowth.gen;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.materialization.v4.DtcV4CatalogTemplatePlan;
import com.ixnovik.cities.city.materialization.v4.DtcV4CatalogTemplateWriter;
import com.ixnovik.cities.city.materialization.v4.DtcV4DynamicTrees;
import com.ixnovik.cities.city.materialization.v4.DtcV4MaterializationSessions;
import com.ixnovik.cities.city.materialization.v4.DtcV4TraderSafezone;
import com.ixnovik.cities.city.surface.v4.V4PineCitySurfacePlan;

import de.ixvenia.b7overgrowth.B7Overgrowth;
import de.ixvenia.b7overgrowth.block.WeedsBlock;
import de.quavero.dtc.biomes.worldgen.DtcV4RoadCorridorContract;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Der Bewuchs-Pass für Stadt-Chunks: Unkraut, Moos als Teppich, Risse, Gestrüpp, Baumaufwuchs,
 * Ranken an Hausfronten und Bewuchs auf Dächern. Die Muster kommen aus deterministischem,
 * weich gemischtem Wertrauschen über Weltkoordinaten.
 */
public final class Overgrow {
    /** setBlock-Flags aller Schreibzugriffe des Passes. */
    static final int FLAGS = 562;
    /** harte Obergrenze an Änderungen je Chunk. */
    static final int MAX_CHANGES = 900;

    // Laufzeit- und Baumzähler über alle Chunks (Worldgen-Threads, daher atomar).
    public static final AtomicLong PASS_NS = new AtomicLong();
    /**
     * TREE_TRIES counts attempts that had a species and an available DynamicTrees. TREE_EDGE,
     * TREE_AREA, TREE_AIR and TREE_GROW each count the one reason an attempt stopped: a shifted
     * site without ground, a reserved or roadway cell in the footprint, fewer than 14 air blocks
     * above, or a failed grow call.
     */
    public static final AtomicLong TREE_TRIES = new AtomicLong();
    public static final AtomicLong TREE_EDGE = new AtomicLong();
    public static final AtomicLong TREE_AREA = new AtomicLong();
    public static final AtomicLong TREE_AIR = new AtomicLong();
    public static final AtomicLong TREE_GROW = new AtomicLong();

    // Bodentypen
    private static final byte K_NONE = 0;
    /**
     * classify sets these from the plan's surface kind. A column without a SURFACE write keeps the
     * array default 0 (K_NONE), and ground's switch has no case for it.
     */
    private static final byte K_STREET = 1;
    private static final byte K_PLAZA = 2;
    private static final byte K_PARKING = 3;
    private static final byte K_PARK = 4;
    private static final byte K_PATH = 5;
    private static final byte K_PAD = 6;

    // Straßenrollen
    private static final byte R_NONE = 0;
    /**
     * These are stored per column in roadKind. Asphalt and center marking count as roadway: trees
     * never stand on them, and a bush never spreads onto them.
     */
    private static final byte R_ASPHALT = 1;
    private static final byte R_MARK = 2;
    private static final byte R_SIDEWALK = 3;

    /**
     * Only the static entry points are used, so no instance is ever created.
     */
    private Overgrow() {
    }

    /**
     * Bewuchs-Parameter je Biom; ohne Rolle und für nicht eigens behandelte Rollen gilt das
     * Pinienwald-Profil.
     */
    static Profile profile(DtcBiomeRole role, String deadTreeNs) {
        // A null role becomes PINE_FOREST, which is not listed and so takes the default branch.
        // The arguments follow Profile's component order; for example, the first value is
        // weedWalk, which is 0.15 in the default profile.
        return switch (role == null ? DtcBiomeRole.PINE_FOREST : role) {
            // lichen is true here, so facades attach glow lichen instead of vines. Because alt is
            // non-empty, weeds() draws its kind from {3, 2}.
            case RADIOACTIVE_WASTELAND -> new Profile(0.08, 0.02, 0.03, 0.01, 0.05, 0.02, 0.002,
                    0.07, 0.03, 0.04, 0.02, 0.004, 0.07, 0.02, 0.02,
                    0.006666666666666667, 0.04, 0.014285714285714285, 0.05, 0.16, 0.03, 0.02, 3, new int[] {3, 2},
                    "minecraft:birch_leaves", deadTreeNs + ":weathered_oak", "dynamictrees:birch", true, false);
            // Here leaves is null, so bush places a kind 2 weeds block instead of leaves. dry is
            // true, so there is no moss carpet, cracks use the dry variants, and cleared tree
            // ground becomes coarse dirt. roofMoss is 0, so roofs only get weeds.
            case BURNT_FOREST -> new Profile(0.09, 0, 0.04, 0, 0.05, 0.03, 0.003,
                    0.07, 0, 0.03, 0, 0.004, 0.08, 0.03, 0,
                    0.006666666666666667, 0.02, 0.014285714285714285, 0.05, 0.05, 0, 0.02, 2, new int[] {0, 2},
                    null, deadTreeNs + ":charred_spruce", "dynamictrees:birch", false, true);
            // Both species are the spruce id, so the 75/25 species choice in tree always resolves
            // to spruce.
            case SNOW -> new Profile(0.05, 0.02, 0.02, 0.01, 0.03, 0.02, 0.002,
                    0.04, 0.03, 0.05, 0.015, 0.004, 0.05, 0.02, 0.015,
                    0.006666666666666667, 0.03, 0.016666666666666666, 0.04, 0.1, 0.03, 0.01, 0, new int[] {5, 4},
                    "minecraft:spruce_leaves", "dynamictrees:spruce", "dynamictrees:spruce", false, false);
            // Both species are null, so tree returns false at once even if a tree chance fires.
            // dry with a positive lawnTall means lawn places dead bushes.
            case DESERT -> new Profile(0.05, 0, 0.02, 0, 0.03, 0.015, 0.002,
                    0.04, 0, 0, 0, 0, 0.05, 0.02, 0,
                    0, 0.015, 0, 0.03, 0.02, 0, 0.01, 2, new int[] {2},
                    null, null, null, false, true);
            // This is the densest profile. Kind 4 from alt is mostly turned into kind 0 inside
            // weeds.
            default -> new Profile(0.15, 0.05, 0.07, 0.03, 0.07, 0.05, 0.004,
                    0.11, 0.07, 0.13, 0.05, 0.011111111111111112, 0.12, 0.07, 0.05,
                    0.022222222222222223, 0.08, 0.04, 0.1, 0.4, 0.12, 0.03, 0, new int[] {0, 1, 4, 5},
                    "minecraft:oak_leaves", "dynamictrees:birch", "dynamictrees:oak", false, false);
        };
    }

    // =====================================================================
    // deterministisches Rauschen
    // =====================================================================

    static long mix(long a, long b) {
        // Multiplies each input by its own odd constant and xors the products. The following
        // xor-shift and multiply rounds spread the bits across the result. The function is pure,
        // so equal inputs always give equal outputs.
        long x = a * 0x9E3779B97F4A7C15L ^ b * 0xC2B2AE3D27D4EB4FL;
        x = (x ^ x >>> 30) * 0xBF58476D1CE4E5B9L;
        x = (x ^ x >>> 27) * 0x94D049BB133111EBL;
        return x ^ x >>> 31;
    }

    /** Wert-Rauschen in [0,1). */
    static double rnd(long seed, int cx, int cz, int layer) {
        // The cell coordinates are folded into one long with two large multipliers, then mixed
        // with the seed and then with the layer. Different layer numbers give independent values
        // for the same cell, for example 1 for the ground band and 31 for lawn.
        long v = mix(mix(seed, cx * 341873128712L + cz * 132897987541L), layer);
        // The top 53 bits are scaled by 2^-53, which gives a double in [0,1). For example, (v >>>
        // 11) = 2^52 yields 0.5.
        return (v >>> 11) * (1.0 / (1L << 53));
    }

    /** glattes Rauschen über Weltzellen, Kantenlänge cell Blöcke. */
    static double patch(long seed, int x, int z, int cell, int layer) {
        // floorDiv puts negative coordinates in the right cell. For example, x = -1 with cell 7
        // gives gx = -1 and fx = 6/7, not gx = 0.
        int gx = Math.floorDiv(x, cell);
        int gz = Math.floorDiv(z, cell);
        double fx = (x - (double) gx * cell) / cell;
        double fz = (z - (double) gz * cell) / cell;
        // Smoothstep f²(3-2f) flattens the slope at cell borders. For example, x = 10 with cell 7
        // gives fx = 3/7 ≈ 0.429 and sx ≈ 0.394.
        double sx = fx * fx * (3.0 - 2.0 * fx);
        double sz = fz * fz * (3.0 - 2.0 * fz);
        // This bilinearly blends the random values of the four surrounding cell corners with the
        // smoothed weights. Since every corner value lies in [0,1), the result does too.
        double a = rnd(seed, gx, gz, layer) * (1 - sx) + rnd(seed, gx + 1, gz, layer) * sx;
        double b = rnd(seed, gx, gz + 1, layer) * (1 - sx) + rnd(seed, gx + 1, gz + 1, layer) * sx;
        return a * (1 - sz) + b * sz;
    }

    // =====================================================================
    // der Pass
    // =====================================================================

    /** Bewächst den aktuellen Chunk, wenn für ihn eine Aufnahme vorliegt und er kein Kraftwerk enthält. */
    public static void run(DtcV4MaterializationSessions.CurrentChunkContext ctx) {
        // Nothing is grown for a chunk without a capture. The power-plant scan runs only after a
        // capture was found.
        Capture cap = Capture.take(ctx.currentChunkPos().x, ctx.currentChunkPos().z);
        if (cap == null || hasPowerPlant(ctx.currentChunk())) return;
        new Pass(ctx, cap).run();
    }

    /** returns true if the chunk contains any block from the {@code b7_power} namespace (power plant).
     *  Uses section-level pre-checks ({@code hasOnlyAir()}, {@code maybeHas}) instead of per-block scanning. */
    static boolean hasPowerPlant(net.minecraft.world.level.chunk.ChunkAccess chunk) {
        // Null and all-air sections are skipped. For the rest, maybeHas tests the predicate
        // against the section's block states, so no block-by-block loop over 4096 positions runs.
        for (var section : chunk.getSections()) {
            if (section == null || section.hasOnlyAir()) continue;
            if (section.maybeHas(state -> "b7_power".equals(
                    net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Used once per chunk. Its per-column arrays are chunk-local and indexed dx + dz*16. classify
     * must fill them before ground, facades and roofs read them, and the tops cache is filled on
     * first use.
     */
    static final class Pass {
        final WorldGenRegion level;
        final ChunkAccess chunk;
        final int baseX, baseZ;
        final long seed;
        final Profile profile;
        final Capture cap;

        // 16x16, Index dx + dz*16
        final int[] surfaceY = new int[256];                 // Oberflächenhöhe aus dem Plan; MIN_VALUE = keine
        final byte[] kind = new byte[256];         // Bodentyp
        final byte[] roadKind = new byte[256];         // Straßenrolle der Oberfläche
        final boolean[] natural = new boolean[256];          // natürlicher Boden
        final boolean[] deco = new boolean[256];             // Oberflächendeko belegt
        final boolean[] free = new boolean[256];             // freizuhaltende Zelle
        final boolean[] blocked = new boolean[256];          // Trader-Hof oder gepflasterter Korridor
        final boolean[] under = new boolean[256];            // Gebäudegrundfläche
        final boolean[] used = new boolean[256];             // Bereich um einen Baum schon besetzt
        /**
         * changes counts successful put writes plus 20 per grown tree, and put checks it against
         * MAX_CHANGES. The other counters are only passed to Stats at the end of run.
         */
        int changes;
        int weeds;
        int mosses;
        int cracks;
        int bushes;
        int trees;
        int vines;
        int roofs;

        /** wiederverwendete Position für {@link #get}. */
        final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        Pass(DtcV4MaterializationSessions.CurrentChunkContext ctx, Capture cap) {
            this.level = ctx.writeLevel();
            this.chunk = ctx.currentChunk();
            this.baseX = ctx.minBlockX();
            this.baseZ = ctx.minBlockZ();
            // All noise draws use this world seed together with world coordinates, so growth
            // depends on nothing else.
            this.seed = level.getSeed();
            this.cap = cap;
            // The namespace of the PINE_FOREST identifier becomes the prefix of the dead species
            // ids in the wasteland and burnt profiles.
            String ns = DtcBiomeRole.PINE_FOREST.identifier().getNamespace();
            this.profile = profile(cap.role, ns);
            // MIN_VALUE marks a column with no planned surface. Columns that receive no SURFACE
            // write keep it, and ground sends them to yard.
            Arrays.fill(this.surfaceY, Integer.MIN_VALUE);
        }

        int idx(int x, int z) {
            return x + z * 16;
        }

        boolean inside(int x, int z) {
            return x >= 0 && x < 16 && z >= 0 && z < 16;
        }

        void classify() {
            for (V4PineCitySurfacePlan.SurfaceWrite w : cap.surface) {
                // World positions become chunk-local offsets, and writes that fall outside this
                // chunk are dropped.
                int x = w.position().x() - baseX, z = w.position().z() - baseZ;
                if (!inside(x, z)) continue;
                int i = idx(x, z);
                switch (w.layer()) {
                    // A SURFACE write sets height, kind, road role and the natural flag. A later
                    // SURFACE write for the same column overwrites an earlier one. A DECORATION
                    // write only flags the column.
                    case SURFACE -> {
                        surfaceY[i] = w.position().y();
                        kind[i] = switch (w.kind()) {
                            case STREET -> K_STREET;
                            case PLAZA -> K_PLAZA;
                            case PARKING, PARKING_ACCESS -> K_PARKING;
                            case PARK -> K_PARK;
                            case FOOTPATH -> K_PATH;
                            default -> K_PAD;
                        };
                        roadKind[i] = switch (w.roadRole()) {
                            case ASPHALT -> R_ASPHALT;
                            case SIDEWALK -> R_SIDEWALK;
                            case CENTER_MARKING -> R_MARK;
                            // An absent road role matches the null case and leaves the column at
                            // R_NONE.
                            case null -> R_NONE;
                        };
                        natural[i] = w.groundRole() == V4PineCitySurfacePlan.GroundRole.ADAPTABLE_NATURAL;
                    }
                    case DECORATION -> deco[i] = true;
                }
            }
            for (long cell : cap.litterFree) {
                // Each litterFree entry is read with world x in the high 32 bits and z in the low
                // 32 bits. The arithmetic shift and the int cast keep both signs; for example,
                // (-3L << 32) | 5 gives x = -3 and z = 5.
                int x = (int) (cell >> 32) - baseX, z = (int) cell - baseZ;
                if (inside(x, z)) free[idx(x, z)] = true;
            }
            for (DtcV4CatalogTemplateWriter.LoadedBuilding b : cap.buildings.keySet()) {
                DtcV4CatalogTemplatePlan.BuildingSlice slice;
                // A building whose plan throws is skipped, and the other buildings are still
                // processed.
                try { slice = b.plan(); } catch (Throwable t) { continue; }
                if (DtcV4TraderSafezone.isTrader(slice)) {
                    // Trader-Hof samt 5 Blöcken Rand bleibt unbewachsen
                    try {
                        // A failure while computing the trader area is ignored, so the building's
                        // parts and clearances are still marked.
                        DtcV4CatalogTemplatePlan.WorldBox hof = DtcV4TraderSafezone.geometry(slice.frame()).area();
                        mark(blocked, hof.minX() - 5, hof.minZ() - 5, hof.maxX() + 5, hof.maxZ() + 5);
                    } catch (Throwable ignored) {
                    }
                }
                for (DtcV4CatalogTemplatePlan.PartSlice part : slice.parts()) {
                    DtcV4CatalogTemplatePlan.WorldBox box = part.worldBounds();
                    // Part footprints mark under. Trees refuse any footprint cell inside it, and
                    // roofs treat unplanned columns only where it is set.
                    mark(under, box.minX(), box.minZ(), box.maxX(), box.maxZ());
                }
                for (DtcV4CatalogTemplatePlan.EntranceClearance c : slice.preparation().entranceClearances()) {
                    DtcV4CatalogTemplatePlan.WorldPoint a = c.anchor();
                    // This is the half-size of the kept-free square. For example,
                    // requiredFreeWidth 5 gives 5/2+1 = 3, so the square is 7 wide. Width 1 gives
                    // max(2, 1) = 2.
                    int w = Math.max(2, c.requiredFreeWidth() / 2 + 1);
                    mark(free, a.x() - w, a.z() - w, a.x() + w, a.z() + w);
                    // Zugang vier Blöcke in Blickrichtung freihalten
                    int dx = 0;
                    int dz = 0;
                    switch (c.facing()) {
                        case NORTH -> dz = -1;
                        case SOUTH -> dz = 1;
                        case EAST -> dx = 1;
                        case WEST -> dx = -1;
                    }
                    // Four more squares are marked, shifted 1 to 4 blocks along the facing. Any
                    // facing other than the four listed leaves dx and dz at 0, so the same square
                    // is marked again.
                    for (int step = 1; step <= 4; step++) {
                        mark(free, a.x() + dx * step - w, a.z() + dz * step - w, a.x() + dx * step + w, a.z() + dz * step + w);
                    }
                }
                // Each protected template ground cell keeps a 3x3 area free.
                for (DtcV4CatalogTemplatePlan.WorldPoint p : slice.protectedTemplateGroundCells()) {
                    mark(free, p.x() - 1, p.z() - 1, p.x() + 1, p.z() + 1);
                }
            }
            // Each column is tested against the corridor on its own. An exception for one column
            // leaves only that column unblocked.
            if (!cap.corridor.isEmpty()) {
                for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
                    try {
                        if (DtcV4RoadCorridorContract
                                .pavedColumn(cap.corridor, baseX + x, baseZ + z)) blocked[idx(x, z)] = true;
                    } catch (Throwable ignored) {
                    }
                }
            }
        }

        /**
         * Corners may come in any order: they are sorted, made chunk-local and clamped to 0..15.
         * For example, with baseX 16, x 20..30 becomes 4..14. A box at x 40..50 gives lx0 = 24 >
         * lx1 = 15, so nothing is marked.
         */
        void mark(boolean[] a, int x0, int z0, int x1, int z1) {
            int lx0 = Math.max(0, Math.min(x0, x1) - baseX), lx1 = Math.min(15, Math.max(x0, x1) - baseX);
            int lz0 = Math.max(0, Math.min(z0, z1) - baseZ), lz1 = Math.min(15, Math.max(z0, z1) - baseZ);
            for (int z = lz0; z <= lz1; z++) for (int x = lx0; x <= lx1; x++) a[idx(x, z)] = true;
        }

        // ============ helpers ============

        BlockState get(int x, int y, int z) {
            // Callers pass chunk-local x and z. The shared cursor avoids creating a BlockPos for
            // each read.
            return chunk.getBlockState(cursor.set(baseX + x, y, baseZ + z));
        }

        boolean air(int x, int y, int z) {
            // A column outside the chunk never counts as air, so growth never relies on space in a
            // neighbouring chunk.
            return inside(x, z) && get(x, y, z).isAir();
        }

        boolean put(int x, int y, int z, BlockState state) {
            // Once 900 changes are reached, every further put returns false. Callers bump their
            // counters only on true, so refused and failed writes are not counted.
            if (changes >= MAX_CHANGES || !inside(x, z)) return false;
            BlockPos at = new BlockPos(baseX + x, y, baseZ + z);
            if (level.setBlock(at, state, FLAGS)) {
                changes++;
                return true;
            }
            return false;
        }

        /** true if the block at (x,y,z) has a solid top face: valid ground for new growth. */
        boolean sturdyTop(int x, int y, int z) {
            BlockState state = get(x, y, z);
            // Air, leaves and liquids are never ground, whatever their face shape.
            if (state.isAir() || state.is(BlockTags.LEAVES) || state.liquid()) return false;
            return state.isFaceSturdy(level, new BlockPos(baseX + x, y, baseZ + z), Direction.UP);
        }

        /** weeds block with a pattern-chosen kind for column (x, z). */
        BlockState weeds(int x, int z) {
            // The kind is the alt entry at floor(r·length) for layer 91 at world x and z. For
            // example, r = 0.6 with alt {0,1,4,5} gives index 2, which is kind 4.
            int k = profile.alt().length == 0 ? profile.weedKind()
                    : profile.alt()[(int) (rnd(seed, x, z, 91) * profile.alt().length)];
            // Kind 4 survives only where the layer-92 value is at least 0.7, which is about 30% of
            // such columns.
            if (k == 4 && rnd(seed, x, z, 92) < 0.7) k = 0;     // Sorte 4 meist durch Sorte 0 ersetzen
            return B7Overgrowth.WEEDS.get().defaultBlockState().setValue(WeedsBlock.KIND, k);
        }

        /** resolves a registry id to its default state, or {@code null}. */
        BlockState state(String id) {
            // A null id gives null. An unknown id resolves to air in the block registry, which is
            // why air is mapped to null as well.
            if (id == null) return null;
            Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id));
            return block == null || block == Blocks.AIR ? null : block.defaultBlockState();
        }

        /** puts {@code state} on top of (x,y,z); requires air above and a sturdy top face. */
        boolean plantOn(int x, int y, int z, BlockState state) {
            // The checks run from cheapest to dearest. A block below that passes sturdyTop is
            // still refused if it is a carpet, slab or stairs.
            if (state == null || !air(x, y + 1, z) || !sturdyTop(x, y, z)) return false;
            BlockState below = get(x, y, z);
            if (below.getBlock() instanceof CarpetBlock || below.is(BlockTags.SLABS) || below.is(BlockTags.STAIRS))
                return false;   // Teppich/Platten tragen keinen Aufwuchs
            return put(x, y + 1, z, state);
        }

        /** puts {@code state} above (x,y,z) if the plant can survive there. */
        boolean soilPlant(int x, int y, int z, BlockState state) {
            // Unlike plantOn, survival rules of the placed state decide here instead of sturdyTop,
            // so for example a dead bush is placed only where it can survive.
            if (state == null || !air(x, y + 1, z)) return false;
            if (!state.canSurvive(level, new BlockPos(baseX + x, y + 1, baseZ + z))) return false;
            return put(x, y + 1, z, state);
        }

        /** Doppelpflanze: untere und obere Hälfte über (x,y,z). */
        boolean tallPlant(int x, int y, int z, Block block) {
            // Both blocks above must be air and the lower half must be able to survive. The lower
            // half is written first, and the upper half follows with HALF set explicitly.
            if (!air(x, y + 1, z) || !air(x, y + 2, z)) return false;
            BlockState lower = block.defaultBlockState();
            if (!lower.canSurvive(level, new BlockPos(baseX + x, y + 1, baseZ + z))) return false;
            if (!put(x, y + 1, z, lower.setValue(DoublePlantBlock.HALF, DoubleBlockHalf.LOWER))) return false;
            put(x, y + 2, z, lower.setValue(DoublePlantBlock.HALF, DoubleBlockHalf.UPPER));
            return true;
        }

        // ============ gestrüpp ============

        /**
         * a bush on top of (x,y,z) made of the profile's leaves with {@code persistent=true}; without
         * leaves a weeds block of kind 2. Sometimes it grows one block higher or one block sideways.
         */
        boolean bush(int x, int y, int z, int round) {
            // Without profile leaves, a kind 2 weeds block is planted, provided the dead_bush id
            // resolves. This path does not increase bushes.
            BlockState leaf = state(profile.leaves());
            if (leaf == null) {
                BlockState dead = state("minecraft:dead_bush");
                return dead != null && plantOn(x, y, z,
                        B7Overgrowth.WEEDS.get().defaultBlockState().setValue(WeedsBlock.KIND, 2));
            }
            // Marking the leaves persistent keeps them from decaying when no log is near.
            if (leaf.hasProperty(LeavesBlock.PERSISTENT))
                leaf = leaf.setValue(LeavesBlock.PERSISTENT, true);
            if (!air(x, y + 1, z) || !sturdyTop(x, y, z)) return false;
            if (!put(x, y + 1, z, leaf)) return false;
            bushes++;
            // r for the given round picks one shape. Below 0.45 the bush grows one block up if
            // there is air. From 0.45 to below 0.8 it adds one block to a side chosen from
            // round+1: d = 0 is +x, 1 is -x, 2 is +z and 3 is -z. From 0.8 up it stays one block.
            double r = rnd(seed, baseX + x, baseZ + z, round);
            if (r < 0.45 && air(x, y + 2, z)) {
                put(x, y + 2, z, leaf);
            } else if (r < 0.8) {
                int d = (int) (rnd(seed, baseX + x, baseZ + z, round + 1) * 4);
                int tx = x + (d == 0 ? 1 : d == 1 ? -1 : 0);
                int tz = z + (d == 2 ? 1 : d == 3 ? -1 : 0);
                // The side block follows the same rules as the main spot: not free, not blocked,
                // not roadway, air above and a sturdy top below.
                if (inside(tx, tz) && !free[idx(tx, tz)]
                        && !blocked[idx(tx, tz)]
                        && roadKind[idx(tx, tz)] != R_ASPHALT
                        && roadKind[idx(tx, tz)] != R_MARK
                        && air(tx, y + 1, tz) && sturdyTop(tx, y, tz))
                    put(tx, y + 1, tz, leaf);
            }
            // The bush counts as placed once its first leaf block is set, whether or not the extra
            // block fits.
            return true;
        }

        // ============ trees ============

        /**
         * grows a DynamicTrees tree on (x,y,z), {@code y} = ground; the site is moved away from the chunk
         * edge by its radius. Refuses reserved, decorated, used and roadway cells and needs 14 blocks of
         * air above. With {@code clear} the ground becomes grass or coarse dirt first and is restored if
         * growing fails. Returns true on success.
         */
        boolean tree(int x, int y, int z, boolean clear, int round) {
            // The layer given by round picks the primary species 75% of the time. A null species,
            // or DynamicTrees being unavailable, stops the attempt before any counter moves.
            String speciesId = rnd(seed, baseX + x, baseZ + z, round) < 0.75 ? profile.tree() : profile.treeAlt();
            if (speciesId == null || !DtcV4DynamicTrees.available()) return false;
            TREE_TRIES.incrementAndGet();
            // radius is 1 or 2, from layer round+1.
            int radius = 1 + (int) (rnd(seed, baseX + x, baseZ + z, round + 1) * 2);   // 1..2
            int ox = x, oz = z;
            // The clamp keeps the footprint x-radius..x+radius within 1..14. For example, radius 2
            // and x = 0 move to x = 3 with footprint 1..5, so border columns 0 and 15 are never
            // part of it.
            x = Math.max(radius + 1, Math.min(14 - radius, x));
            z = Math.max(radius + 1, Math.min(14 - radius, z));
            // ein verschobener Standort braucht eigenen Boden mit Luft darüber
            if ((x != ox || z != oz) && (air(x, y, z) || !air(x, y + 1, z))) { TREE_EDGE.incrementAndGet(); return false; }
            // Every cell of the (2r+1)² footprint must be free of decoration, building footprint,
            // reserved, blocked or used flags and must not be roadway. The clamp keeps these
            // indices in range.
            for (int dz = -radius; dz <= radius; dz++) for (int dx = -radius; dx <= radius; dx++) {
                int i = idx(x + dx, z + dz);
                if (deco[i] || under[i] || free[i] || blocked[i] || used[i]) { TREE_AREA.incrementAndGet(); return false; }
                // never plant on the roadway
                if (roadKind[i] == R_ASPHALT || roadKind[i] == R_MARK) { TREE_AREA.incrementAndGet(); return false; }
            }
            // Only the site column itself must have 14 air blocks above the ground.
            for (int ay = y + 1; ay <= y + 14; ay++) if (!air(x, ay, z)) { TREE_AIR.incrementAndGet(); return false; }
            BlockPos at = new BlockPos(baseX + x, y, baseZ + z);
            // The current ground is kept so it can be put back if growing fails. This local
            // shadows the under field.
            BlockState under = get(x, y, z);
            if (clear) {
                BlockState soil = profile.dry() ? Blocks.COARSE_DIRT.defaultBlockState() : Blocks.GRASS_BLOCK.defaultBlockState();
                // The cleared ground is written directly, so it does not go through put and does
                // not count toward changes.
                if (!level.setBlock(at, soil, FLAGS)) return false;
            }
            // Ausrichtung und Wuchs-Seed hängen nur von Welt-Seed und Standort ab
            Direction facing = Direction.from2DDataValue((int) (mix(seed, at.asLong()) >>> 40 & 3));
            // The facing uses bits 40 and 41 of mix(seed, position), and the grow seed adds round
            // to the position before mixing, so both are repeatable. An exception from grow counts
            // as a failed grow.
            boolean grown;
            try {
                grown = DtcV4DynamicTrees.grow(level, new DtcV4DynamicTrees.Site(at, speciesId, radius, facing, mix(seed, at.asLong() + round)));
            } catch (Throwable ignored) {
                grown = false;
            }
            if (!grown) TREE_GROW.incrementAndGet();
            // Ground is restored only when clear replaced it.
            if (!grown && clear) level.setBlock(at, under, FLAGS);
            if (grown) {
                trees++;
                // A grown tree counts as 20 changes against the cap. Its whole footprint is marked
                // used, so later attempts in this chunk cannot overlap it.
                changes += 20;
                for (int dz = -radius; dz <= radius; dz++) for (int dx = -radius; dx <= radius; dx++)
                    used[idx(x + dx, z + dz)] = true;   // kein zweiter Baum in die Krone
            }
            return grown;
        }

        // ============ ground cover ============

        boolean isEdge(int x, int z, byte roadRole) {
            // Only the four horizontal neighbours inside this chunk are checked, so roles across
            // the chunk border are ignored.
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                int nx = x + dir.getStepX(), nz = z + dir.getStepZ();
                if (inside(nx, nz) && roadKind[idx(nx, nz)] == roadRole) return true;
            }
            return false;
        }

        /** true, wenn ein Nachbar im Chunk keine Straße ist. */
        boolean outerWalk(int x, int z) {
            // A sidewalk column that touches a non-street column inside the chunk counts as the
            // outer edge. Only such columns get the sidewalk bush band.
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                int nx = x + dir.getStepX(), nz = z + dir.getStepZ();
                if (inside(nx, nz) && kind[idx(nx, nz)] != K_STREET) return true;
            }
            return false;
        }

        /** cracked variant of a block: overgrown asphalt and sidewalk, cracked or mossy stone bricks,
         *  mossy cobblestone; {@code null} otherwise. */
        BlockState swapCrack(BlockState state) {
            // Only the path part of the id is matched, so "asphalt", "sidewalk" and
            // "sidewalk_cracked" match in any namespace. Dry profiles get the dry variants and
            // leave cobblestone unchanged.
            String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
            if (id.equals("asphalt"))
                return (profile.dry() ? B7Overgrowth.ASPHALT_WEEDS_DRY : B7Overgrowth.ASPHALT_WEEDS).get().defaultBlockState();
            if (id.equals("sidewalk") || id.equals("sidewalk_cracked"))
                return (profile.dry() ? B7Overgrowth.SIDEWALK_WEEDS_DRY : B7Overgrowth.SIDEWALK_MOSS).get().defaultBlockState();
            if (state.is(Blocks.STONE_BRICKS))
                return profile.dry() ? Blocks.CRACKED_STONE_BRICKS.defaultBlockState()
                        : Blocks.MOSSY_STONE_BRICKS.defaultBlockState();
            if (state.is(Blocks.COBBLESTONE) && !profile.dry()) return Blocks.MOSSY_COBBLESTONE.defaultBlockState();
            return null;
        }

        /** replaces the block at (x,y,z) by its cracked variant if there is air above. */
        boolean crack(int x, int y, int z) {
            // A block with anything on top of it is left alone, since air above is required.
            BlockState swapped = swapCrack(get(x, y, z));
            if (swapped == null || !air(x, y + 1, z)) return false;
            if (put(x, y, z, swapped)) {
                cracks++;
                return true;
            }
            return false;
        }

        // ============ the passes ============

        /** the ground layer: streets, plazas, parking, parks, paths and natural ground without a plan. */
        void ground() {
            // Dry profiles have no moss. An r inside the moss band then fails the moss != null
            // test and lands in the next band, which is usually cracks.
            BlockState moss = profile.dry() ? null : Blocks.MOSS_CARPET.defaultBlockState();
            for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
                int i = idx(x, z);
                if (free[i] || blocked[i] || deco[i]) continue;                 // freigehaltene, gesperrte und dekorierte Spalten bleiben unberührt
                int wx = baseX + x, wz = baseZ + z;
                int y = surfaceY[i];
                // w ranges from 0.35 to 1.65 and scales most shares, so growth clusters in patches
                // about 7 blocks wide. For example, patch 0.5 gives w = 1.0.
                double w = 0.35 + 1.30 * patch(seed, wx, wz, 7, 3);   // Fleckenmuster überall
                // A single r per column is compared against cumulative bands, so each column gets
                // at most one growth type here. For example, a default sidewalk with w = 1: r <
                // 0.15 weeds, < 0.20 moss, < 0.27 crack, < 0.30 bush on the outer edge.
                double r = rnd(seed, wx, wz, 1);
                if (y == Integer.MIN_VALUE) {
                    // ohne Oberflächenplan: natürliches Gelände bewachsen
                    yard(x, z, w);
                    continue;
                }
                switch (kind[i]) {
                    case K_STREET -> {
                        if (roadKind[i] == R_SIDEWALK) {
                            // Gehweg: Unkraut, Moos, Riss, am Außenrand Busch
                            if (r < profile.weedWalk() * w) {
                                if (plantOn(x, y, z, weeds(wx, wz))) weeds++;
                            } else if (r < (profile.weedWalk() + profile.mossWalk()) * w && moss != null) {
                                if (plantOn(x, y, z, moss)) mosses++;
                            } else if (r < (profile.weedWalk() + profile.mossWalk() + profile.crackWalk()) * w) {
                                crack(x, y, z);
                            } else if (r < (profile.weedWalk() + profile.mossWalk() + profile.crackWalk()
                                    + profile.bushWalk()) * w && outerWalk(x, z)) {
                                bush(x, y, z, 11);
                            }
                        } else if (roadKind[i] == R_ASPHALT) {
                            // Fahrbahn: am Gehwegrand Risse und Unkraut, sonst seltene Risse
                            boolean edge = isEdge(x, z, R_SIDEWALK);
                            // Roadway next to a sidewalk uses the w-scaled crack and weed bands.
                            // Inner lanes crack with the flat crackLane chance, which w does not
                            // scale; in the default profile that is 0.004.
                            if (edge && r < profile.crackEdge() * w) {
                                crack(x, y, z);
                            } else if (edge && r < (profile.crackEdge() + profile.weedEdge()) * w) {
                                if (plantOn(x, y, z, weeds(wx, wz))) weeds++;
                            } else if (!edge && r < profile.crackLane()) {
                                crack(x, y, z);
                            }
                        }
                    }
                    case K_PLAZA -> {
                        if (r < profile.weedPlaza() * w) {
                            if (plantOn(x, y, z, weeds(wx, wz))) weeds++;
                        } else if (r < (profile.weedPlaza() + profile.mossPlaza()) * w && moss != null) {
                            if (plantOn(x, y, z, moss)) mosses++;
                        } else if (r < (profile.weedPlaza() + profile.mossPlaza() + profile.mossyPlaza()) * w) {
                            crack(x, y, z);
                        } else if (r < (profile.weedPlaza() + profile.mossPlaza() + profile.mossyPlaza()
                                + profile.bushPlaza()) * w) {
                            bush(x, y, z, 13);
                        } else if (rnd(seed, wx, wz, 7) < profile.treePlaza()) {
                            tree(x, y, z, true, 21);
                        }
                    }
                    case K_PARKING -> {
                        // Parking has no moss band, and parking marking columns get nothing at
                        // all.
                        if (roadKind[i] == R_MARK) break;   // Markierungen bleiben heil
                        if (r < profile.weedPark() * w) {
                            if (plantOn(x, y, z, weeds(wx, wz))) weeds++;
                        } else if (r < (profile.weedPark() + profile.crackPark()) * w) {
                            crack(x, y, z);
                        } else if (r < (profile.weedPark() + profile.crackPark() + profile.bushPark()) * w) {
                            bush(x, y, z, 17);
                        } else if (rnd(seed, wx, wz, 8) < profile.treePark()) {
                            tree(x, y, z, true, 23);
                        }
                    }
                    // The weeds count rises only when plantOn succeeds, because it is part of the
                    // same condition.
                    case K_PAD -> {
                        // natürlicher Boden wie Rasen mit 0.6facher Stärke, sonst nur Unkraut
                        if (natural[i]) lawn(x, y, z, w * 0.6);
                        else if (r < profile.weedPark() * w && plantOn(x, y, z, weeds(wx, wz))) weeds++;
                    }
                    // Park columns get full-strength lawn.
                    case K_PARK -> {
                        lawn(x, y, z, w);
                    }
                    case K_PATH -> {
                        if (natural[i]) lawn(x, y, z, w * 0.6);
                        else if (r < profile.weedPark() * w && plantOn(x, y, z, weeds(wx, wz))) weeds++;
                    }
                }
            }
        }

        /** the column's topmost non-air block, searched from 80 above down to 24 below the heightmap
         *  height and cached once per chunk; {@code Integer.MIN_VALUE} if there is none. */
        int topOf(int x, int z) {
            // All 256 column tops are computed on the first call and never refreshed. Because run
            // fills them before ground writes anything, they show the terrain as it was before
            // growth.
            if (tops == null) {
                tops = new int[256];
                for (int dz = 0; dz < 16; dz++) for (int dx = 0; dx < 16; dx++) {
                    // The heightmap gives the first free height, so minus 1 is the top block. The
                    // scan covers 80 above to 24 below it, kept within build limits.
                    int hi = chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, dx, dz) - 1;
                    int found = Integer.MIN_VALUE;
                    for (int y = Math.min(chunk.getMaxBuildHeight() - 1 - 1, hi + 80);
                         y >= Math.max(level.getMinBuildHeight(), hi - 24); y--) {
                        if (!get(dx, y, dz).isAir()) { found = y; break; }
                    }
                    tops[dz * 16 + dx] = found;
                }
            }
            return tops[z * 16 + x];
        }

        /** natural ground of a column without a plan: lawn growth on grass or dirt. */
        void yard(int x, int z, double w) {
            // Blätter und ersetzbare Blöcke überspringen
            int y = topOf(x, z);
            // The scan moves down past leaves and replaceable blocks such as plants or snow
            // layers, until it reaches real ground.
            while (y != Integer.MIN_VALUE && y > level.getMinBuildHeight()
                    && (get(x, y, z).is(BlockTags.LEAVES) || get(x, y, z).canBeReplaced())) y--;
            if (y == Integer.MIN_VALUE || y < level.getMinBuildHeight()) return;
            BlockState top = get(x, y, z);
            // Only grass and the listed dirt kinds get lawn, at 0.8 of the patch strength. Any
            // other ground is left bare.
            if (top.is(Blocks.GRASS_BLOCK) || top.is(Blocks.DIRT) || top.is(Blocks.PODZOL)
                    || top.is(Blocks.COARSE_DIRT) || top.is(Blocks.ROOTED_DIRT)) {
                lawn(x, y, z, w * 0.8);
            }
        }

        /** lawn growth: a tree, otherwise a bush, otherwise tall grass, large fern or dead bush. */
        void lawn(int x, int y, int z, double w) {
            // The tree roll (layer 32) is not scaled by w and uses clear = false, so the existing
            // soil must suit the tree. If the tree fails, the bush band is tried. If the bush
            // fails, an r inside the bush band is also inside the wider tall-plant band, so a
            // plant is tried next.
            int wx = baseX + x, wz = baseZ + z;
            double r = rnd(seed, wx, wz, 31);
            if (rnd(seed, wx, wz, 32) < profile.lawnTree() && tree(x, y, z, false, 33)) return;
            if (r < profile.lawnBush() * w && bush(x, y, z, 35)) return;
            if (r < (profile.lawnBush() + profile.lawnTall()) * w) {
                // Dry profiles plant a dead bush through the survival check. Others plant a large
                // fern for layer-36 values below 0.3 and tall grass otherwise, both as two-block
                // plants.
                Block block = (profile.dry()) ? Blocks.DEAD_BUSH
                        : rnd(seed, wx, wz, 36) < 0.3 ? Blocks.LARGE_FERN : Blocks.TALL_GRASS;
                if (block instanceof DoublePlantBlock) {
                    if (tallPlant(x, y, z, block)) weeds++;   // weeds zählt den bodenbedeckenden Aufwuchs
                } else if (soilPlant(x, y, z, block.defaultBlockState())) weeds++;
            }
        }

        /**
         * This cache of column tops stays null until the first topOf call.
         */
        int[] tops;

        /** Ranken bzw. Glühflechte an Fassaden neben Spalten unter offenem Himmel. */
        void facades() {
            // Vines are used unless the profile asks for lichen.
            BlockState vine = profile.lichen() ? Blocks.GLOW_LICHEN.defaultBlockState() : Blocks.VINE.defaultBlockState();
            for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
                int i = idx(x, z);
                if (free[i] || blocked[i]) continue;
                int y = groundAt(x, z);
                if (y == Integer.MIN_VALUE) continue;
                // Nothing may stand above ground level in this column, judged by the tops cached
                // before growth.
                if (!openSky(x, z, y + 1)) continue;
                for (Direction dir : Direction.Plane.HORIZONTAL) {
                    int ox = x + dir.getStepX(), oz = z + dir.getStepZ();
                    if (!inside(ox, oz)) continue;
                    int wx = baseX + x, wz = baseZ + z;
                    // Each direction has its own patch layer. Feeding wx*4 plus the direction
                    // value into rnd gives each of the four faces of a column its own roll. For
                    // example, vine 0.1 with patch 0.5 gives a 0.1 chance.
                    double w = profile.vine() * (0.4 + 1.2 * patch(seed, wx, wz, 9, 41 + dir.ordinal()));
                    if (rnd(seed, wx * 4 + dir.get2DDataValue(), wz, 43) >= w) continue;
                    // Wand ab Bodenhöhe zwei Blöcke hoch, oder ab dem dritten Block über einem festen, türlosen Sockel
                    if ((wallBlock(ox, y + 1, oz, dir.getOpposite()) && wallBlock(ox, y + 2, oz, dir.getOpposite()))
                            || (wallBlock(ox, y + 3, oz, dir.getOpposite()) && !get(ox, y + 1, oz).is(BlockTags.DOORS)
                            && !get(ox, y + 1, oz).isAir()))
                        ;
                    else continue;
                    // The wall is followed upward while it continues, to at most 30 above ground.
                    // h is its height, and walls lower than 3 are skipped.
                    int top = y + 1;
                    while (top < y + 30 && wallBlock(ox, top + 1, oz, dir.getOpposite())) top++;
                    int h = top - y;
                    if (h < 3) continue;
                    BlockState attached = withFace(vine, dir);
                    if (attached == null) continue;
                    // Hanging vines need a wall above 5 blocks and a roll below 0.4; they start at
                    // the wall top and go down. Others climb from just above ground. Length is 2 +
                    // floor(r·min(14, h)); for example, h = 10 and r = 0.5 give 7, cut off at the
                    // wall top or at ground level.
                    boolean hanging = rnd(seed, wx, wz, 47 + dir.ordinal()) < 0.4 && h > 5;
                    int len = 2 + (int) (rnd(seed, wx, wz, 49 + dir.ordinal()) * Math.min(14, h));
                    int placed = 0;
                    if (hanging) {
                        for (int vy = top; vy > top - len && vy > y; vy--) placed += vineAt(x, vy, z, ox, oz, dir, attached);
                    } else {
                        for (int vy = y + 1; vy < y + 1 + len && vy <= top; vy++) placed += vineAt(x, vy, z, ox, oz, dir, attached);
                    }
                    // vines counts faces that got at least one block, not the blocks placed.
                    if (placed > 0) vines++;
                }
            }
        }

        int vineAt(int x, int y, int z, int ox, int oz, Direction dir, BlockState attached) {
            // Each block re-checks air, the wall at that height and open sky, so gaps in a wall
            // interrupt a vine without stopping the loop.
            if (!air(x, y, z) || !wallBlock(ox, y, oz, dir.getOpposite())) return 0;
            if (!openSky(x, z, y)) return 0;
            return put(x, y, z, attached) ? 1 : 0;
        }

        /** sets the face flag for {@code dir}; {@code null} if block and direction do not fit. */
        BlockState withFace(BlockState vine, Direction dir) {
            // Glow lichen uses the multiface property for the direction, while vines use their own
            // face property. A state that lacks the property gives null, and the face is skipped.
            BooleanProperty prop = MultifaceBlock.getFaceProperty(dir);
            if (vine.getBlock() instanceof VineBlock) prop = VineBlock.getPropertyForFace(dir);
            return prop == null || !vine.hasProperty(prop) ? null : vine.setValue(prop, true);
        }

        /** a solid building side: vine can hang here, not on glass, leaves, logs, doors or liquids. */
        boolean wallBlock(int x, int y, int z, Direction from) {
            // Neighbours outside the chunk are never walls. The face that must be sturdy is the
            // one pointing back toward the vine column.
            if (!inside(x, z)) return false;
            BlockState state = get(x, y, z);
            if (state.isAir() || state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS)
                    || state.liquid() || state.is(BlockTags.DOORS) || state.is(BlockTags.TRAPDOORS)) return false;
            if (state.is(Blocks.GLASS) || state.getBlock() instanceof TransparentBlock)
                return false;
            return state.isFaceSturdy(level, new BlockPos(baseX + x, y, baseZ + z), from);
        }

        /** true, if the column's top block lies below {@code fromY} or the column has none. */
        boolean openSky(int x, int z, int fromY) {
            // This reads the tops cached before growth, so trees and bushes placed by this pass do
            // not close the sky.
            int top = topOf(x, z);
            return top == Integer.MIN_VALUE || top < fromY;
        }

        /** the planned surface height of the column, otherwise its top block; {@code Integer.MIN_VALUE} if none. */
        int groundAt(int x, int z) {
            // A planned surface height wins. Otherwise the cached top is used, as long as it is
            // not below the minimum build height.
            int i = idx(x, z);
            if (surfaceY[i] != Integer.MIN_VALUE) return surfaceY[i];
            int top = topOf(x, z);
            return top != Integer.MIN_VALUE && top >= level.getMinBuildHeight() ? top : Integer.MIN_VALUE;
        }

        /** Moos und Unkraut auf festen Dächern. */
        void roofs() {
            if (profile.roofMoss() <= 0 && profile.roofWeed() <= 0) return;
            BlockState moss = profile.dry() ? null : Blocks.MOSS_CARPET.defaultBlockState();
            for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
                int i = idx(x, z);
                if (blocked[i]) continue;
                // Planned columns are scanned above their surface. Unplanned columns are scanned
                // only inside a building footprint, starting from the heightmap top.
                int y = surfaceY[i] != Integer.MIN_VALUE ? surfaceY[i] : Integer.MIN_VALUE;
                if (y == Integer.MIN_VALUE) {
                    // ohne Oberflächenplan nur über Gebäudegrundflächen, ab der Heightmap-Höhe
                    if (!under[i]) continue;
                    y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
                }
                int top = Integer.MIN_VALUE;
                // The first non-air block from y+64 down to y+4 is taken as the roof. Blocks less
                // than 4 above y are never treated as roof.
                for (int yy = Math.min(y + 64, chunk.getMaxBuildHeight() - 1 - 1); yy >= y + 4; yy--) {
                    if (!get(x, yy, z).isAir()) { top = yy; break; }
                }
                // A roof needs air directly above it.
                if (top == Integer.MIN_VALUE || !get(x, top + 1, z).isAir()) continue;
                BlockState roof = get(x, top, z);
                // Opacity is judged with an empty block getter at the origin, so it depends only
                // on the block state.
                if (roof.is(BlockTags.LEAVES) || roof.is(BlockTags.SLABS) || roof.is(BlockTags.STAIRS)
                        || roof.is(Blocks.GLASS)
                        || !roof.isSolidRender(EmptyBlockGetter.INSTANCE,
                                BlockPos.ZERO)) continue;   // nur volle, undurchsichtige Dachblöcke
                int wx = baseX + x, wz = baseZ + z;
                // w ranges from 0.2 to 1.8 in 5-block patches. For example, the default profile
                // with w = 1 gives moss for r < 0.12 and weeds for r < 0.15.
                double w = 0.2 + 1.6 * patch(seed, wx, wz, 5, 61);
                double r = rnd(seed, wx, wz, 63);
                if (moss != null && r < profile.roofMoss() * w) {
                    if (plantOn(x, top, z, moss)) roofs++;
                } else if (r < (profile.roofMoss() + profile.roofWeed()) * w) {
                    if (plantOn(x, top, z, weeds(wx, wz))) roofs++;
                }
            }
        }

        /** runs all steps of the pass and records its run time. */
        void run() {
            // Order matters: classify fills the flag arrays, topOf caches tops before any write,
            // then ground, facades and roofs read both.
            long t0 = System.nanoTime();
            // Any throwable stops the rest of this chunk's steps only. Timing and stats are still
            // recorded and reflect the work done so far.
            try {
                classify();
                topOf(0, 0);   // Höhencache vorab füllen
                ground();
                facades();
                roofs();
            } catch (Throwable t) {
                // ein Fehler bricht nur den Bewuchs dieses Chunks ab
                B7Overgrowth.LOG.warn("b7 overgrowth stopped in chunk {},{}: {}",
                        baseX >> 4, baseZ >> 4, t.toString());
            }
            PASS_NS.addAndGet(System.nanoTime() - t0);
            // Per-chunk counters are handed to Stats only when statistics are enabled.
            if (Stats.ENABLED) Stats.add(changes, weeds, mosses, cracks, bushes, trees, vines, roofs);
        }
    }

    // ============ the profile ============

    /**
     * Bewuchs-Wahrscheinlichkeiten je Bodentyp (Gehweg, Fahrbahnrand, Platz, Parkplatz, Rasen),
     * Fassaden und Dächer, dazu Unkrautsorten, Blätter, Baumarten, Flechte statt Ranke und trockenes Profil.
     */
    record Profile(double weedWalk, double mossWalk, double crackWalk, double bushWalk,
                   double weedEdge, double crackEdge, double crackLane,
                   double weedPlaza, double mossPlaza, double mossyPlaza, double bushPlaza, double treePlaza,
                   double weedPark, double crackPark, double bushPark, double treePark,
                   double lawnBush, double lawnTree, double lawnTall,
                   double vine,
                   double roofMoss, double roofWeed,
                   int weedKind, int[] alt, String leaves, String tree, String treeAlt,
                   boolean lichen, boolean dry) {
    }
}

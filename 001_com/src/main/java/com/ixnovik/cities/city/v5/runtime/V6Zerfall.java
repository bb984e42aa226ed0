/*
 * Adds decay to generated buildings: breaches with stepped edges and rubble in V6Haus houses,
 * glazing and wall stubs around doors, and a free-standing ruin built over the whole plot. Every
 * read and write goes through a V6Bauten context that holds a block state and a byte tag per cell.
 * The code treats tag 1 as door cells and 4 as glass cells, avoids cells tagged 2 and 3, and
 * expects 0 on plain wall and floor. Block choices go through edge, which maps a full block id to
 * stairs, slab, crumbled and substitute ids and caches the answer per role. Each rubble step
 * collects the piles it placed and passes them to settle last, so tall piles are trimmed only once
 * all their neighbours exist.
 */
package com.ixnovik.cities.city.v5.runtime;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.state.BlockState;

/** Zerfall: Einbrüche in Hauswände, Ruinen und Trümmer. */
final class V6Zerfall {
    /**
     * Static helpers only; the private constructor prevents instances.
     */
    private V6Zerfall() {}

    /**
     * Fixed table from prop id to five doubles, built once with Map.ofEntries, so the map is
     * immutable and a repeated key would fail when the class loads.
     */
    static final Map<String, double[]> BOXES = Map.ofEntries(
            Map.entry("zcraft_decorations:zhuan_tou_1", new double[] {-10.4, -9.5, 25.9, 19.2, 17.7}),
            Map.entry("zcraft_decorations:zhuan_tou_2", new double[] {-9.5, -7.0, 25.9, 19.2, 17.7}),
            Map.entry("zcraft_decorations:sfz_shizuandui", new double[] {-7.0, -7.0, 23.4, 18.0, 16.6}),
            Map.entry("zcraft_decorations:sfz_mubandui", new double[] {-3.8, -7.1, 22.8, 20.3, 4.8}),
            Map.entry("zcraft_decorations:sfz_dishanganluodeshitouzuan",
                    new double[] {4.0, -1.0, 13.0, 9.0, 1.0}),
            Map.entry("zcraft_decorations:sfz_dishangsanluodemuban",
                    new double[] {2.0, -3.0, 13.0, 21.0, 2.0}),
            Map.entry("doomsday_decoration:redbrick", new double[] {1.5, -2.0, 19.0, 13.5, 4.0}));

    /**
     * Returns the edge family of a block id, or null for ids outside the minecraft namespace and
     * for blocks without usable stairs and slab. The returned array is the one held in the cache,
     * so every caller for the same role and id receives the same instance.
     */
    static String[] edge(V6Bauten ctx, String id) {
        if (id == null || !id.startsWith("minecraft:")) {
            return null;
        }
        // The role name is part of the key because edgeOf picks mud bricks instead of bricks for
        // terracotta only in the DESERT role, so the same id can have two families.
        String key = ctx.roleName() + "|" + id;
        String[] cached = EDGES.get(key);
        // A stored empty array records a known miss, because ConcurrentHashMap cannot hold null
        // values; it is turned back into null here.
        if (cached != null) {
            return cached.length == 0 ? null : cached;
        }
        String[] edge = edgeOf(ctx, id);
        // Misses are cached too, so edgeOf runs once per key apart from concurrent first calls.
        EDGES.put(key, edge == null ? new String[0] : edge);
        return edge;
    }

    /**
     * Shared by all contexts and threads for the life of the class; it never shrinks and holds one
     * entry per role and id seen.
     */
    private static final Map<String, String[]> EDGES = new ConcurrentHashMap<>();

    /** Treppe, Stufe, Bröckelblock und Ersatzblock zur Familie eines Vollblocks. */
    private static String[] edgeOf(V6Bauten ctx, String id) {
        // Drops the ten characters of the minecraft: prefix, which edge has already checked; the
        // terracotta branch rebuilds that prefix before recursing. Each family is {stairs, slab,
        // crumbled block, substitute block}, with null for a missing slot.
        String p = id.substring(10);
        String[] edge = switch (p) {
            // Cracked and plain variants share one family, so both name the cracked block as their
            // crumbled form; for cracked_stone_bricks the block therefore crumbles into itself.
            case "stone_bricks", "cracked_stone_bricks" -> new String[] {
                "stone_brick_stairs", "stone_brick_slab", "cracked_stone_bricks", null
            };
            case "mossy_stone_bricks" -> new String[] {
                "mossy_stone_brick_stairs", "mossy_stone_brick_slab", "cracked_stone_bricks", null
            };
            case "bricks" -> new String[] {"brick_stairs", "brick_slab", null, null};
            case "mud_bricks", "packed_mud" -> new String[] {"mud_brick_stairs", "mud_brick_slab", null, null};
            case "sandstone" -> new String[] {"sandstone_stairs", "sandstone_slab", null, null};
            case "smooth_sandstone" -> new String[] {
                "smooth_sandstone_stairs", "smooth_sandstone_slab", "sandstone", null
            };
            case "cut_sandstone" -> new String[] {"sandstone_stairs", "cut_sandstone_slab", "sandstone", null};
            case "red_sandstone", "smooth_red_sandstone" -> new String[] {
                "smooth_red_sandstone_stairs", "smooth_red_sandstone_slab", "red_sandstone", null
            };
            case "cut_red_sandstone" -> new String[] {
                "red_sandstone_stairs", "cut_red_sandstone_slab", "red_sandstone", null
            };
            case "cobblestone" -> new String[] {
                "cobblestone_stairs", "cobblestone_slab", "mossy_cobblestone", null
            };
            case "mossy_cobblestone" -> new String[] {
                "mossy_cobblestone_stairs", "mossy_cobblestone_slab", null, null
            };
            case "andesite" -> new String[] {"andesite_stairs", "andesite_slab", "cobblestone", null};
            case "polished_andesite" -> new String[] {
                "polished_andesite_stairs", "polished_andesite_slab", "andesite", null
            };
            case "diorite" -> new String[] {"diorite_stairs", "diorite_slab", null, null};
            case "polished_diorite" -> new String[] {
                "polished_diorite_stairs", "polished_diorite_slab", "diorite", null
            };
            case "polished_blackstone_bricks", "cracked_polished_blackstone_bricks" -> new String[] {
                "polished_blackstone_brick_stairs", "polished_blackstone_brick_slab",
                "cracked_polished_blackstone_bricks", null
            };
            case "polished_blackstone" -> new String[] {
                "polished_blackstone_stairs", "polished_blackstone_slab", "blackstone", null
            };
            case "blackstone" -> new String[] {"blackstone_stairs", "blackstone_slab", null, null};
            case "deepslate_bricks", "cracked_deepslate_bricks" -> new String[] {
                "deepslate_brick_stairs", "deepslate_brick_slab", "cracked_deepslate_bricks", null
            };
            case "deepslate_tiles", "cracked_deepslate_tiles" -> new String[] {
                "deepslate_tile_stairs", "deepslate_tile_slab", "cracked_deepslate_tiles", null
            };
            case "cobbled_deepslate" -> new String[] {
                "cobbled_deepslate_stairs", "cobbled_deepslate_slab", null, null
            };
            case "tuff_bricks" -> new String[] {"tuff_brick_stairs", "tuff_brick_slab", null, null};
            case "polished_tuff" -> new String[] {"polished_tuff_stairs", "polished_tuff_slab", "tuff", null};
            case "tuff" -> new String[] {"tuff_stairs", "tuff_slab", null, null};
            case "smooth_quartz" -> new String[] {"smooth_quartz_stairs", "smooth_quartz_slab", null, null};
            case "smooth_stone" -> new String[] {"stone_stairs", "smooth_stone_slab", "stone", null};
            case "stone" -> new String[] {"stone_stairs", "stone_slab", "cobblestone", null};
            // The copper stages build ids from the name itself: cut_copper gives
            // cut_copper_stairs, cut_copper_slab and oxidized_cut_copper, and only the fully
            // oxidized stage has no crumbled form.
            case "cut_copper", "exposed_cut_copper", "weathered_cut_copper", "oxidized_cut_copper" -> new String[] {
                p + "_stairs", p + "_slab", p.equals("oxidized_cut_copper") ? null : "oxidized_cut_copper", null
            };
            // Calcite borrows the diorite shapes and names diorite as its substitute block.
            case "calcite" -> new String[] {"diorite_stairs", "diorite_slab", null, "diorite"};
            default -> null;
        };
        // Any plank type maps by name: oak_planks loses its seven-character _planks suffix to give
        // oak, then oak_stairs and oak_slab, with no crumbled or substitute block.
        if (edge == null && p.endsWith("_planks")) {
            String wood = p.substring(0, p.length() - 7);
            edge = new String[] {wood + "_stairs", wood + "_slab", null, null};
        }
        // Concrete borrows the andesite shapes, terracotta the brick shapes or, in the DESERT
        // role, the mud brick ones, and the base block becomes the substitute. The recursive call
        // bypasses the cache; if the base has no family, edge stays null and the id is rejected
        // below.
        if (edge == null && (p.endsWith("terracotta") || p.endsWith("_concrete"))) {
            String base = p.endsWith("_concrete") ? "andesite"
                    : "DESERT".equals(ctx.roleName()) ? "mud_bricks" : "bricks";
            String[] sub = edgeOf(ctx, "minecraft:" + base);
            if (sub != null) {
                edge = new String[] {sub[0], sub[1], null, base};
            }
        }
        // If b gives null for the stairs with the listed facing, half and shape properties or for
        // the bottom slab, the whole family is rejected, so callers can rely on slots 0 and 1
        // whenever an array comes back.
        if (edge == null || V6Bauten.b(edge[0], "facing", "north", "half", "bottom", "shape", "straight") == null
                || V6Bauten.b(edge[1], "type", "bottom") == null) {
            return null;
        }
        // Crumbled and substitute slots are optional: an id that b cannot resolve is cleared
        // instead of rejecting the family.
        if (edge[2] != null && V6Bauten.b(edge[2]) == null) {
            edge[2] = null;
        }
        if (edge[3] != null && V6Bauten.b(edge[3]) == null) {
            edge[3] = null;
        }
        return edge;
    }

    /**
     * Picks two prop ids for rubble from the family's stairs id. Stairs starting with brick or
     * mud_brick get the first pair; any stone-like word in the id selects the second pair;
     * everything else, such as wooden stairs, gets a pair that repeats one id.
     */
    private static String[] rubbleProps(String[] edge) {
        String stairs = edge[0];
        if (stairs.startsWith("brick") || stairs.startsWith("mud_brick")) {
            return new String[] {"zcraft_decorations:sfz_dishangsanluodezhuantou",
                "doomsday_decoration:redbrick"};
        }
        if (stairs.contains("brick") || stairs.contains("tile") || stairs.contains("stone")
                || stairs.contains("andesite") || stairs.contains("diorite") || stairs.contains("tuff")
                || stairs.contains("copper") || stairs.contains("quartz") || stairs.contains("sandstone")) {
            return new String[] {"zcraft_decorations:sfz_dishanganluodeshitouzuan",
                "zcraft_decorations:sfz_dishangsanluodezhuantou"};
        }
        return new String[] {"zcraft_decorations:sfz_dishangsanluodemuban",
            "zcraft_decorations:sfz_dishangsanluodemuban"};
    }

    /** Lose Schüttung aus Sand oder Geröll mit 1 bis 8 Schichten. */
    private static BlockState pile(V6Bauten ctx, int layers, boolean sandy) {
        // Layers are clamped to 1..8, so a computed height of 0 still gives one layer and 11 gives
        // 8; sandy only switches the material property from rubble to sand.
        return V6Bauten.leisure("loose_pile", "material", sandy ? "sand" : "rubble", "layers",
                String.valueOf(Math.max(1, Math.min(8, layers))));
    }

    /**
     * Accepts a cell only if it holds a non-air state with tag 0 and that state is a solid full
     * block other than logs, wood, stripped blocks or glass; these are the wall cells that
     * breaches may cut or turn into stairs.
     */
    private static boolean plain(V6Bauten ctx, int x, int y, int z) {
        BlockState state = ctx.get(x, y, z);
        if (state == null || state == V6Bauten.AIR || ctx.tagAt(x, y, z) != 0) {
            return false;
        }
        // Only the block-type part is cached per BlockState in PLAIN; the tag test above stays
        // outside the cache because it depends on the cell, not the state.
        return PLAIN.computeIfAbsent(state, s -> {
            String id = V6Bauten.idOf(s);
            return V6Bauten.solidFull(s) && !id.contains("_log") && !id.contains("_wood")
                    && !id.contains("stripped") && !id.contains("glass");
        });
    }

    /**
     * Shared cache for plain, one entry per distinct state seen.
     */
    private static final Map<BlockState, Boolean> PLAIN = new ConcurrentHashMap<>();

    private static boolean full(BlockState state) {
        // Null and air are rejected before the cache is consulted, since ConcurrentHashMap rejects
        // a null key.
        return state != null && state != V6Bauten.AIR && FULL.computeIfAbsent(state, V6Bauten::solidFull);
    }

    private static final Map<BlockState, Boolean> FULL = new ConcurrentHashMap<>();

    // ---- Glas-Anschlüsse ----

    /** Liegt unter oder neben der Zelle eine mit 1 markierte Zelle? */
    static boolean framesDoor(V6Bauten ctx, int x, int y, int z) {
        if (ctx.tagAt(x, y - 1, z) == 1) {
            return true;
        }
        // Indices 0 to 3 of DA and DD give the four horizontal offsets; the cell's own tag and the
        // cell above are not examined.
        for (int d = 0; d < 4; d++) {
            if (ctx.tagAt(x + V6Bauten.DA[d], y, z + V6Bauten.DD[d]) == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sucht die Gruppe der mit 4 markierten Nachbarzellen (höchstens 24) und meldet, ob sie aus mehr
     * als dieser Zelle besteht und keine fremden Blöcke enthält.
     */
    static boolean lastPane(V6Bauten ctx, int x, int y, int z) {
        // Only a glass cell can start the search; any other tag answers false at once.
        if (ctx.tagAt(x, y, z) != 4) {
            return false;
        }
        // Breadth-first queue in three parallel arrays with room for 24 cells; head is the next
        // cell to expand and tail the first free slot. Once the arrays are full no more neighbours
        // are queued, and the answer covers only the cells found so far.
        int[] qa = new int[24];
        int[] qy = new int[24];
        int[] qz = new int[24];
        qa[0] = x;
        qy[0] = y;
        qz[0] = z;
        int head = 0;
        int tail = 1;
        int others = 0;
        while (head < tail) {
            BlockState state = ctx.get(qa[head], qy[head], qz[head]);
            // Counts queued cells other than the start that already hold a non-air state whose id
            // lacks the prefix tested here; a null state, an unset cell, does not count.
            if (head > 0 && state != null && state != V6Bauten.AIR
                    && !V5Decor.idOf(state).startsWith("b7_cities:")) {
                others++;
            }
            // Directions 0 to 3 move horizontally through DA and DD, 4 goes up and 5 down; only
            // neighbours tagged 4 join the group.
            for (int d = 0; d < 6 && tail < qa.length; d++) {
                int na = qa[head] + (d < 4 ? V6Bauten.DA[d] : 0);
                int nz = qz[head] + (d < 4 ? V6Bauten.DD[d] : 0);
                int ny = qy[head] + (d == 4 ? 1 : d == 5 ? -1 : 0);
                if (ctx.tagAt(na, ny, nz) != 4) {
                    continue;
                }
                boolean seen = false;
                // Linear duplicate check over every cell queued so far, at most 24, so each cell
                // enters the queue once.
                for (int i = 0; i < tail && !seen; i++) {
                    seen = qa[i] == na && qy[i] == ny && qz[i] == nz;
                }
                if (!seen) {
                    qa[tail] = na;
                    qy[tail] = ny;
                    qz[tail] = nz;
                    tail++;
                }
            }
            head++;
        }
        // A lone glass cell gives false, as does any group holding a foreign block; two stacked
        // empty glass cells give tail 2 and others 0, so true.
        return tail > 1 && others == 0;
    }

    /**
     * Verglast leere Glasfelder um die unterste Türzelle und füllt die Wand neben der Tür; danach werden
     * leere Glasgruppen ohne fremde Blöcke verglast.
     */
    static void frames(V6Bauten ctx, V6Haus.House house) {
        // Two sweeps over the house's outer ring from y 1 to yTop: the first handles each lowest
        // door cell, the second glazes remaining empty glass cells whose group passes lastPane.
        BlockState fallback = V6Bauten.b(house.p.pane());
        int top = house.yTop();
        int[][] walls = ring(house);
        for (int y = 1; y <= top; y++) {
            for (int[] w : walls) {
                int x = w[0];
                int z = w[1];
                // A cell is skipped unless it is tagged 1, holds a state, and the cell below is
                // not tagged 1, so only the bottom cell of each door column is processed.
                if (ctx.tagAt(x, y, z) != 1 || ctx.get(x, y, z) == null
                        || ctx.tagAt(x, y - 1, z) == 1) {
                    continue;
                }
                // Empty glass cells beside the door at its height and one above, and the cell two
                // above the door, receive the fallback state; reglaze leaves every other cell
                // alone.
                if (fallback != null) {
                    for (int d = 0; d < 4; d++) {
                        reglaze(ctx, x + V6Bauten.DA[d], y, z + V6Bauten.DD[d], fallback);
                        reglaze(ctx, x + V6Bauten.DA[d], y + 1, z + V6Bauten.DD[d], fallback);
                    }
                    reglaze(ctx, x, y + 2, z, fallback);
                }
                // Wall stubs are placed even when the fallback state is missing.
                stubs(ctx, house, x, y, z);
            }
        }
        // Without a fallback state there is nothing to glaze, so the group sweep is skipped.
        if (fallback == null) {
            return;
        }
        for (int y = 1; y <= top; y++) {
            for (int[] w : walls) {
                // lastPane demands a group of at least two empty-or-own glass cells with no
                // foreign block, so a lone empty glass cell stays empty.
                if (ctx.tagAt(w[0], y, w[1]) == 4 && ctx.get(w[0], y, w[1]) == null
                        && lastPane(ctx, w[0], y, w[1])) {
                    ctx.tagged(w[0], y, w[1], fallback, (byte) 4);
                }
            }
        }
    }

    private static int[][] ring(V6Haus.House h) {
        // Lists each border cell of the a0..a1 by d0..d1 rectangle once, row by row; a 5 by 4
        // rectangle gives 5 + 5 + 2 + 2 = 14 cells. Only a and d are returned; frames supplies y.
        var out = new ArrayList<int[]>();
        for (int d = h.d0; d <= h.d1; d++) {
            for (int a = h.a0; a <= h.a1; a++) {
                if (a == h.a0 || a == h.a1 || d == h.d0 || d == h.d1) {
                    out.add(new int[] {a, d});
                }
            }
        }
        return out.toArray(new int[0][]);
    }

    /** Füllt leere Wandzellen neben der Tür mit Wandmaterial, oben mit einer Treppe der Kantenfamilie. */
    private static void stubs(V6Bauten ctx, V6Haus.House h, int x, int y, int z) {
        // A door on a wall of fixed d looks along that wall using directions 3 and 1, the pair
        // Wall.down and Wall.up give for such walls; any other door uses 0 and 2.
        boolean southOrNorth = z == h.d0 || z == h.d1;
        int[] dirs = southOrNorth ? new int[] {3, 1} : new int[] {0, 2};
        for (int side0 : dirs) {
            int xx = x + V6Bauten.DA[side0];
            int zz = z + V6Bauten.DD[side0];
            // Neighbours outside the house rectangle are ignored, so a door at the end of a wall
            // gets a stub on one side only.
            if (xx < h.a0 || xx > h.a1 || zz < h.d0 || zz > h.d1) {
                continue;
            }
            BlockState lower = ctx.get(xx, y, zz);
            BlockState upper = ctx.get(xx, y + 1, zz);
            // A cell counts as empty when it holds nothing or air and is not a glass cell, which
            // stays for the glazing code.
            boolean lowerEmpty = (lower == null || lower == V6Bauten.AIR) && ctx.tagAt(xx, y, zz) != 4;
            boolean upperEmpty = (upper == null || upper == V6Bauten.AIR) && ctx.tagAt(xx, y + 1, zz) != 4;
            if (!lowerEmpty && !upperEmpty) {
                continue;
            }
            // Each empty cell must also be free in the context's sense; otherwise the whole side
            // is skipped instead of filling only one of the two cells.
            if (lowerEmpty && !ctx.free(xx, y, zz)) {
                continue;
            }
            if (upperEmpty && !ctx.free(xx, y + 1, zz)) {
                continue;
            }
            // Materials are copied from the next wall cell further along when it is a solid full
            // block with tag 0, else from the house wall state; the upper copy also decides the
            // stairs family.
            BlockState wall = along(ctx, xx + V6Bauten.DA[side0], y, zz + V6Bauten.DD[side0], h.wall);
            BlockState plank = along(ctx, xx + V6Bauten.DA[side0], y + 1, zz + V6Bauten.DD[side0], h.wall);
            String[] edge = edge(ctx, V6Bauten.idOf(plank));
            if (lowerEmpty) {
                ctx.set(xx, y, zz, wall);
                ctx.tag(xx, y, zz, (byte) 0);
            }
            if (upperEmpty) {
                // The upper cell becomes stairs facing (side0 + 2) % 4, the direction opposite
                // side0, back toward the door, when the copied block has a family, else the copied
                // block itself. Both cells get tag 0 so later steps treat them as plain wall.
                ctx.set(xx, y + 1, zz,
                        edge != null ? ctx.stairs(edge[0], (side0 + 2) % 4, false) : plank);
                ctx.tag(xx, y + 1, zz, (byte) 0);
            }
        }
    }

    private static BlockState along(V6Bauten ctx, int x, int y, int z, BlockState fallback) {
        // A cell with a tag other than 0, such as a door or glass cell, is never copied.
        BlockState state = ctx.get(x, y, z);
        return V6Bauten.solidFull(state) && ctx.tagAt(x, y, z) == 0 ? state : fallback;
    }

    private static void reglaze(V6Bauten ctx, int x, int y, int z, BlockState state) {
        // Fills only an unset glass cell, keeping tag 4; a cell already holding any state, even
        // air, is untouched.
        if (ctx.tagAt(x, y, z) == 4 && ctx.get(x, y, z) == null) {
            ctx.tagged(x, y, z, state, (byte) 4);
        }
    }

    // ---- Einbruch in der Außenwand ----

    private static final class Wall {
        /**
         * One outer wall seen as a line: side is 0 to 3 and also serves as the outward direction
         * index, fixed is the d or a coordinate the wall lies on, and lo..hi is the range of
         * positions along it, corners included.
         */
        final int side;
        final int fixed;
        final int lo;
        final int hi;

        Wall(V6Haus.House h, int side) {
            this.side = side;
            boolean along = side == 0 || side == 2;
            // Sides 0 and 2 lie on d0 and d1 and run along a; sides 3 and 1 lie on a0 and a1 and
            // run along d.
            fixed = switch (side) {
                case 0 -> h.d0;
                case 2 -> h.d1;
                case 3 -> h.a0;
                default -> h.a1;
            };
            lo = along ? h.a0 : h.d0;
            hi = along ? h.a1 : h.d1;
        }

        int coordA(int t) {
            // coordA and coordD turn a position t along the wall into house coordinates; for side
            // 3, position t is the cell (a0, t).
            return side == 0 || side == 2 ? t : fixed;
        }

        int coordD(int t) {
            return side == 0 || side == 2 ? fixed : t;
        }

        int down() {
            // Stairs directions for the ends of a hole: down is used when the open cell lies at
            // the next higher position, up when it lies at the next lower one.
            return side == 0 || side == 2 ? 3 : 0;
        }

        int up() {
            return side == 0 || side == 2 ? 1 : 2;
        }
    }

    /** Schlägt ein bis zwei Löcher in die Außenwände des Hauses. */
    static void breaches(V6Bauten ctx, V6Haus.House h) {
        // A 35 percent roll asks for two breaches, otherwise one. Each breach is searched afresh
        // after the previous one is applied, so the second sees the first hole's cleared and
        // stepped cells, which no longer pass plain.
        int want = ctx.chance(0.35, h.k, 7001L) ? 2 : 1;
        int done = 0;
        for (int b = 0; b < want; b++) {
            List<Breach> found = new ArrayList<>();
            // Up to three passes, each less strict, stopping at the first pass with any candidate:
            // pass 0 tries widths 2 to 4 and bans glass nearby, pass 1 widths 2 to 5 and checks
            // glass only at the outer ends, pass 2 widths 1 to 5 and lets the hole cut through
            // glass cells.
            for (int pass = 0; pass < 3 && found.isEmpty(); pass++) {
                for (int side : new int[] {2, 0, 3, 1}) {
                    // In a row, side 3 is tried only when i is 0 and side 1 only when i is n - 1;
                    // otherwise only sides 2 and 0 are tried.
                    if (side == 3 && h.row && h.i != 0 || side == 1 && h.row && h.i != h.n - 1) {
                        continue;
                    }
                    Wall wall = new Wall(h, side);
                    for (int floor = 0; floor < h.floors; floor++) {
                        if (side == 0 && h.shop && floor == 0) {
                            continue; // Ladenwand bleibt
                        }
                        for (int width = pass == 2 ? 1 : 2; width <= (pass == 0 ? 4 : 5); width++) {
                            // Starts keep two cells clear at each wall end: with lo 0, hi 9 and
                            // width 3, start runs from 2 to 5, the last run ending at 7. A wall
                            // with fewer than width + 4 cells yields no candidates.
                            for (int start = wall.lo + 2; start + width - 1 <= wall.hi - 2; start++) {
                                Breach p = plan(ctx, h, wall, floor, start, width, b, pass);
                                if (p != null) {
                                    found.add(p);
                                    if (side == 2) {
                                        found.add(p); // Seite 2 doppelt gewichtet
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (found.isEmpty()) {
                break;
            }
            // The pick is uniform over the list, so each side 2 candidate, listed twice, is twice
            // as likely; b is among the roll's inputs so the two breaches roll separately.
            apply(ctx, h, found.get(ctx.rnd(found.size(), h.k, b, 7002L)));
            done++;
        }
        // One counter per outcome is bumped in the shared FAILS map: the success key by the number
        // of breaches made, the other by 1 when none fitted.
        V6Bauten.FAILS.merge(done > 0 ? "zerfall:durchbruch" : "zerfall:durchbruch-ohne-platz",
                Math.max(1, done), Integer::sum);
    }

    /**
     * A planned hole: base is the story's floor row, min and max hold the span lo..hi of both
     * rows, and hole2 and hole3 mark the open cells of rows base + 2 and base + 3, indexed from
     * min.
     */
    private record Breach(Wall wall, int floor, int base, int min, int max, int runStart, int runEnd,
            boolean[] hole2, boolean[] hole3) {
    }

    /** Prüft ein Loch in der Wand; gibt null zurück, wenn eine Zelle nicht passt. */
    private static Breach plan(V6Bauten ctx, V6Haus.House h, Wall wall, int floor, int start, int width,
            int b, int pass) {
        // Rows y2 and y3 form the hole, y1 is the row just above the floor and yTop the story's
        // top row, so each floor is story cells tall.
        int base = floor * h.story;
        int y1 = base + 1;
        int y2 = base + 2;
        int y3 = base + 3;
        int yTop = base + h.story;
        int runEnd = start + width - 1;
        // Mixes side, floor, start and width into one salt so each candidate rolls on its own
        // inputs.
        long key = 7003L + 31L * wall.side + 997L * floor + 7919L * start + width;
        // The upper row starts as the lower run shrunk by 0 or 1 at each end; start 4 and width 3
        // give runEnd 6, and rolls of 1 and 0 give min 5 and max 6.
        int min = start + ctx.rnd(2, h.k, key, 1L);
        int max = runEnd - ctx.rnd(2, h.k, key, 2L);
        // Die obere Reihe darf seitlich um eine Zelle über die untere hinausgehen.
        if (min == start && start - 1 >= wall.lo + 2 && ctx.chance(0.3, h.k, key, 3L)) {
            min = start - 1;
        } else if (max == runEnd && runEnd + 1 <= wall.hi - 2 && ctx.chance(0.3, h.k, key, 4L)) {
            max = runEnd + 1;
        }
        // A width-1 run can shrink past itself: start 4, runEnd 4 and rolls 1 and 1 give min 5 and
        // max 3, and max is raised to 5, so the upper opening sits beside the lower one.
        if (max < min) {
            max = min;
        }
        // lo..hi covers both rows, so the hole arrays below have hi - lo + 1 slots.
        int lo = Math.min(start, min);
        int hi = Math.max(runEnd, max);
        // innerDir is the side turned by two, the direction into the house.
        int innerDir = (wall.side + 2) % 4;

        // A door cell in the wall, or a door or tag-2 cell just inside it, within two positions of
        // the hole over the whole story height rejects the candidate.
        for (int a = lo - 2; a <= hi + 2; a++) {
            int x = wall.coordA(a);
            int z = wall.coordD(a);
            for (int y = base; y <= yTop; y++) {
                if (ctx.tagAt(x, y, z) == 1) {
                    return null;
                }
                byte t = ctx.tagAt(x + V6Bauten.DA[innerDir], y, z + V6Bauten.DD[innerDir]);
                if (t == 2 || t == 1) {
                    return null;
                }
            }
        }

        boolean[] o2 = new boolean[hi - lo + 1];
        boolean[] o3 = new boolean[hi - lo + 1];
        // o2 marks the lower run start..runEnd and o3 the upper span min..max, both relative to
        // lo.
        for (int a = start; a <= runEnd; a++) {
            o2[a - lo] = true;
        }
        for (int a = min; a <= max; a++) {
            o3[a - lo] = true;
        }
        // Sitzt Glas in der Reihe, die sonst geschlossen bliebe, werden beide Reihen geöffnet.
        for (int a = lo; a <= hi; a++) {
            int i = a - lo;
            // The row tested for glass is the closed one: y3 when only o2 is set, y2 when only o3
            // is set.
            if (o2[i] != o3[i] && ctx.tagAt(wall.coordA(a), o2[i] ? y3 : y2, wall.coordD(a)) == 4) {
                o2[i] = true;
                o3[i] = true;
            }
        }
        for (int a = lo; a <= hi; a++) {
            for (int y = y2; y <= y3; y++) {
                if (!(y == y2 ? o2 : o3)[a - lo]) {
                    continue;
                }
                int x = wall.coordA(a);
                int z = wall.coordD(a);
                // Every open cell must pass plain; from pass 1 on, a glass cell is accepted too,
                // which is how later passes break through windows.
                if (!plain(ctx, x, y, z) && (pass == 0 || ctx.tagAt(x, y, z) != 4)) {
                    return null;
                }
            }
        }
        // Die Nachbarn des Lochs in jeder Reihe müssen schlichte Wandblöcke sein.
        for (int y = y2; y <= y3; y++) {
            // Each closed cell next to an open one in the same row must pass plain, because apply
            // turns exactly these cells into stairs or slabs; lo - 1 and hi + 1 cover the outer
            // ends.
            boolean[] o = y == y2 ? o2 : o3;
            for (int a = lo - 1; a <= hi + 1; a++) {
                boolean p = a >= lo && a <= hi && o[a - lo];
                boolean rmin = a + 1 >= lo && a + 1 <= hi && o[a + 1 - lo];
                boolean lmin = a - 1 >= lo && a - 1 <= hi && o[a - 1 - lo];
                if (!p && (rmin || lmin) && !plain(ctx, wall.coordA(a), y, wall.coordD(a))) {
                    return null;
                }
            }
        }
        if (pass < 2) {
            // Kein Glas in der Nähe: im ersten Durchgang über die ganze Geschosshöhe, im zweiten nur an
            // den äußeren Rändern in Lochhöhe.
            for (int a = lo - 2; a <= hi + 2; a++) {
                // Pass 1 checks only columns lo - 2 and hi + 2 in rows y2 and y3; pass 0 checks
                // every column from lo - 2 to hi + 2 over y1..yTop.
                if (pass == 1 && a > lo - 2 && a < hi + 2) {
                    continue;
                }
                for (int y = pass == 0 ? y1 : y2; y <= (pass == 0 ? yTop : y3); y++) {
                    if (ctx.tagAt(wall.coordA(a), y, wall.coordD(a)) == 4) {
                        return null;
                    }
                }
            }
        }
        // Inside, each column from lo - 1 to hi + 1 needs a full floor block with tag 0 at base,
        // free tag-0 cells at y2 and y3, and no tag 3 from base to y3; outside, the cell must be
        // free, or beyond the plot not taken by outsideTaken.
        for (int a = lo - 1; a <= hi + 1; a++) {
            int x = wall.coordA(a);
            int z = wall.coordD(a);
            int ix = x + V6Bauten.DA[innerDir];
            int iz = z + V6Bauten.DD[innerDir];
            int ox = x + V6Bauten.DA[wall.side];
            int oz = z + V6Bauten.DD[wall.side];
            if (!full(ctx.get(ix, base, iz)) || ctx.tagAt(ix, base, iz) != 0) {
                return null;
            }
            for (int y = y1; y <= y3; y++) {
                if (y > y1) {
                    if (!ctx.free(ix, y, iz) || ctx.tagAt(ix, y, iz) != 0) {
                        return null;
                    }
                }
                if (ctx.tagAt(ix, y, iz) == 3 || ctx.tagAt(ix, y - 1, iz) == 3) {
                    return null;
                }
                boolean foreign = ctx.in(ox, oz) ? !ctx.free(ox, y, oz) : ctx.outsideTaken(ox, y, oz);
                if (foreign) {
                    return null;
                }
            }
        }
        // Innen oder außen muss in ein bis zwei Zellen Abstand Platz für Schutt sein.
        boolean reaches = false;
        // Tries distance 1, then 2. Because && binds tighter than ||, a column succeeds when its
        // inner cell is in the interior, free at y1 and y2, not near and on a full block, or when
        // its outer cell passes outsideFree.
        for (int dist = 1; dist <= 2 && !reaches; dist++) {
            for (int a = lo - 1; a <= hi + 1 && !reaches; a++) {
                int x = wall.coordA(a) + V6Bauten.DA[innerDir] * dist;
                int z = wall.coordD(a) + V6Bauten.DD[innerDir] * dist;
                int x2 = wall.coordA(a) + V6Bauten.DA[wall.side] * dist;
                int z2 = wall.coordD(a) + V6Bauten.DD[wall.side] * dist;
                reaches = x >= h.ia0 && x <= h.ia1 && z >= h.id0 && z <= h.id1 && ctx.free(x, y1, z)
                        && ctx.free(x, y2, z) && !ctx.near(x, y1, z) && full(ctx.get(x, base, z)) || outsideFree(ctx, x2, z2);
            }
        }
        if (!reaches) {
            return null;
        }
        // min and max receive lo and hi, the span that apply works on.
        return new Breach(wall, floor, base, lo, hi, start, runEnd, o2, o3);
    }

    private static void apply(V6Bauten ctx, V6Haus.House h, Breach p) {
        // Carves a planned hole and dresses it: family, clearing, stepped edges, lintel slabs,
        // crumbling, then rubble inside, outside and under the hole; rubbleUnder runs last so it
        // skips columns rubbleInside already covered.
        Wall wall = p.wall();
        int base = p.base();
        int lo = p.min();
        int hi = p.max();
        int y1 = base + 1;
        int y2 = base + 2;
        int y3 = base + 3;
        int yTop = base + h.story;
        boolean[] o2 = p.hole2();
        boolean[] o3 = p.hole3();
        int innerDir = (wall.side + 2) % 4;

        // Kantenfamilie aus der Wand um das Loch, ersatzweise aus dem Wandmaterial des Hauses.
        String[] edge = null;
        // Searches the hole rows from lo - 1 to hi + 1 for the first plain cell with a family;
        // this runs before clearing, while those cells still hold wall blocks.
        for (int a = lo - 1; a <= hi + 1 && edge == null; a++) {
            for (int y = y2; y <= y3 && edge == null; y++) {
                if (plain(ctx, wall.coordA(a), y, wall.coordD(a))) {
                    edge = edge(ctx, V6Bauten.idOf(ctx.get(wall.coordA(a), y, wall.coordD(a))));
                }
            }
        }
        // Fallbacks in order: the block at lo on row y1, the house wall state, then stone bricks,
        // so edge ends non-null whenever the stone brick family resolves.
        if (edge == null) {
            edge = edge(ctx, V6Bauten.idOf(ctx.get(wall.coordA(lo), y1, wall.coordD(lo))));
        }
        if (edge == null) {
            edge = edge(ctx, V6Bauten.idOf(h.wall));
        }
        if (edge == null) {
            edge = edge(ctx, "minecraft:stone_bricks");
        }

        // Only cells marked open are cleared; a cell open in just one row leaves its partner in
        // the other row standing.
        for (int a = lo; a <= hi; a++) {
            if (o2[a - lo]) {
                ctx.clear(wall.coordA(a), y2, wall.coordD(a));
            }
            if (o3[a - lo]) {
                ctx.clear(wall.coordA(a), y3, wall.coordD(a));
            }
        }

        // Die Wandzellen am Lochrand werden zu Treppen oder Stufen.
        for (int y = y2; y <= y3; y++) {
            // top is true on the upper row, and that flag goes to stairs and slab; cells already
            // open are skipped, and only closed cells touching an open one in the same row change.
            boolean[] o = y == y2 ? o2 : o3;
            boolean top = y == y3;
            for (int a = lo - 1; a <= hi + 1; a++) {
                if (a >= lo && a <= hi && o[a - lo]) {
                    continue;
                }
                boolean rmin = a + 1 >= lo && a + 1 <= hi && o[a + 1 - lo];
                boolean lmin = a - 1 >= lo && a - 1 <= hi && o[a - 1 - lo];
                if (!rmin && !lmin) {
                    continue;
                }
                int x = wall.coordA(a);
                int z = wall.coordD(a);
                if (!plain(ctx, x, y, z)) {
                    continue;
                }
                // Each cell uses its own family when it has one, so mixed walls keep their
                // materials; the hole's family is only the fallback.
                String[] cell = edge(ctx, V6Bauten.idOf(ctx.get(x, y, z)));
                if (cell == null) {
                    cell = edge;
                }
                // With the open cell at a + 1 the stairs take wall.down, at a - 1 wall.up; a
                // closed cell between two open ones picks either at 50 percent.
                int half = rmin && lmin ? (ctx.chance(0.5, x, y, z, 7010L) ? wall.down() : wall.up())
                        : (rmin ? wall.down() : wall.up());
                // A cell in the span that is open in the other row becomes a slab at 40 percent.
                // From the width-1 example, lower 4 and upper 5: on y3 cell 4 may turn into a slab
                // above the opening, on y2 cell 5 may turn into one below it.
                boolean corner = a >= lo && a <= hi && (top ? o2 : o3)[a - lo] && ctx.chance(0.4, x, y, z, 7011L);
                BlockState set = corner ? ctx.slab(cell[1], top) : ctx.stairs(cell[0], half, top);
                // A null from slab or stairs leaves the wall block in place.
                if (set != null) {
                    ctx.set(x, y, z, set);
                }
            }
        }

        // Über der oberen Lochreihe wird der Sturz manchmal zur oberen Stufe.
        for (int a = lo; a <= hi; a++) {
            int x = wall.coordA(a);
            int z = wall.coordD(a);
            // Over each open upper cell, a plain block at yTop becomes a top slab at 35 percent,
            // unless it has no family.
            if (o3[a - lo] && plain(ctx, x, yTop, z) && ctx.chance(0.35, x, z, 7014L)) {
                String[] cell = edge(ctx, V6Bauten.idOf(ctx.get(x, yTop, z)));
                if (cell != null) {
                    ctx.set(x, yTop, z, ctx.slab(cell[1], true));
                }
            }
        }

        // Um das Loch bröckelt die Wand: dicht am Rand häufiger, weiter weg seltener.
        for (int a = lo - 2; a <= hi + 2; a++) {
            // Positions at or beyond the wall ends are skipped, so corner columns never crumble;
            // every row from y1 to yTop may, not just the hole rows.
            if (a <= wall.lo || a >= wall.hi) {
                continue;
            }
            for (int y = y1; y <= yTop; y++) {
                int x = wall.coordA(a);
                int z = wall.coordD(a);
                if (!plain(ctx, x, y, z)) {
                    continue;
                }
                String[] cell = edge(ctx, V6Bauten.idOf(ctx.get(x, y, z)));
                if (cell == null) {
                    continue;
                }
                // Columns within one of the span crumble at 45 percent, the two outer ones at 18.
                double chance = a >= lo - 1 && a <= hi + 1 ? 0.45 : 0.18;
                if (ctx.chance(chance, x, y, z, 7013L)) {
                    // The crumbled block is preferred, the substitute used when there is none; a
                    // family with neither leaves the cell as it is.
                    String partial = cell[2] != null ? cell[2] : cell[3];
                    if (partial != null && V6Bauten.b(partial) != null) {
                        ctx.set(x, y, z, V6Bauten.b(partial));
                    }
                }
            }
        }
        rubbleInside(ctx, h, wall, innerDir, y1, lo, hi, edge);
        rubbleOutside(ctx, h, wall, p.floor(), lo, hi, edge);
        rubbleUnder(ctx, h, wall, innerDir, y1, lo, hi, o2, o3);
    }

    /** Trümmer innen hinter dem Loch; der Weg durchs Haus bleibt frei. */
    private static void rubbleInside(V6Bauten ctx, V6Haus.House h, Wall wall, int innerDir, int y,
            int lo, int hi, String[] edge) {
        // Builds a low heap on row y, the row above the floor, just inside the hole. need is 2 to
        // 4 placements and half 2 or 3; cells are visited nearest first, depth 1 before depth 2 at
        // equal distance from the middle.
        String[] props = rubbleProps(edge);
        boolean sandy = false;
        int made = 0;
        int need = 2 + ctx.rnd(3, h.k, y, lo, 7020L);
        int center = (lo + hi) / 2;
        int half = 2 + ctx.rnd(2, h.k, y, lo, 7025L);
        // The range reaches at least one past the span and half - 1 from the centre on each side;
        // lo 4, hi 6 and half 3 give centre 5 and positions 3 to 7.
        List<int[]> cells = footCells(Math.min(lo - 1, center - half + 1), Math.max(hi + 1, center + half - 1),
                center, 2);
        List<int[]> piled = new ArrayList<>();
        for (int[] ft : cells) {
            int a = ft[0];
            int z = ft[1];
            // around is the pile height allowed: half minus the distance from the centre minus 2
            // per row deeper; with half 3 and centre 5, (5,1) gives 3, (7,1) gives 1 and (5,2)
            // gives 1.
            int around = half - Math.abs(a - center) - 2 * (z - 1);
            // Cells with no height left are still used while fewer than need placements exist, but
            // only for props or slabs.
            if (around < 1 && made >= need) {
                continue;
            }
            int x = wall.coordA(a) + V6Bauten.DA[innerDir] * z;
            int zz = wall.coordD(a) + V6Bauten.DD[innerDir] * z;
            // Only cells in the interior rectangle count, so rubble never lands in the wall
            // itself.
            if (x < h.ia0 || x > h.ia1 || zz < h.id0 || zz > h.id1) {
                continue;
            }
            if (!ctx.free(x, y, zz) || !ctx.free(x, y + 1, zz) || ctx.near(x, y, zz) || ctx.near(x, y + 1, zz)) {
                continue;
            }
            // The cell below must be a solid full block with tag 0, so rubble rests only on plain
            // floor.
            if (!V6Bauten.solidFull(ctx.get(x, y - 1, zz)) || ctx.tagAt(x, y - 1, zz) != 0) {
                continue;
            }
            // Adding made rotates the outcome from one placement to the next, so a later cell
            // rolls differently after each success.
            int roll = (made + ctx.rnd(3, x, zz, 7021L)) % 3;
            if (roll == 0 && around <= 1) {
                String pick = props[ctx.rnd(props.length, x, zz, 7022L)];
                // cellsFor and putFor get the rotation from the same rnd arguments, so fits and
                // keepsWayFor check the footprint that putFor is asked to place; a success counts
                // and moves on.
                List<int[]> span = h.cellsFor(pick, x, zz, ctx.rnd(4, x, zz, 7023L));
                if (fits(ctx, h, y, span) && h.keepsWayFor(y, span)
                        && h.putFor(x, y, zz, pick, ctx.rnd(4, x, zz, 7023L))) {
                    made++;
                    continue;
                }
            }
            // A slab is allowed only as a low edge piece: roll 2, second row, and around at most
            // 1.
            boolean slab = roll == 2 && z == 2 && around <= 1;
            if (around < 1 && !slab) {
                continue;
            }
            // A single rubble cell must pass keepsWayFor too, the same test props get for their
            // footprint.
            if (!h.keepsWayFor(y, List.of(new int[] {x, zz}))) {
                continue;
            }
            // Slabs take the family slab with the top flag off; piles take around as their layers,
            // which pile clamps to 8.
            BlockState rubble = slab ? ctx.slab(edge[1], false) : pile(ctx, around, sandy);
            if (rubble == null) {
                continue;
            }
            ctx.set(x, y, zz, rubble);
            // Slabs stay out of piled, so settle only handles pile states.
            if (!slab) {
                piled.add(new int[] {x, zz});
            }
            made++;
        }
        // settle runs after every cell is placed because it compares each pile with its finished
        // neighbours.
        settle(ctx, y, piled);
    }

    /** Legt innen hinter jede Lochspalte eine Schüttung, wenn dort noch kein Schutt liegt. */
    private static void rubbleUnder(V6Bauten ctx, V6Haus.House h, Wall wall, int innerDir, int y,
            int lo, int hi, boolean[] o2, boolean[] o3) {
        // For each open column, checks a 3-wide, 2-deep block of inner cells for rubble at row y
        // or below; if there is none, drops a one-layer pile at the first usable depth, 1 or 2.
        for (int a = lo; a <= hi; a++) {
            if (!o2[a - lo] && !o3[a - lo]) {
                continue;
            }
            boolean afterAlready = false;
            for (int back = 1; back <= 2 && !afterAlready; back++) {
                for (int side = -1; side <= 1 && !afterAlready; side++) {
                    int x = wall.coordA(a + side) + V6Bauten.DA[innerDir] * back;
                    int z = wall.coordD(a + side) + V6Bauten.DD[innerDir] * back;
                    BlockState at = ctx.get(x, y, z);
                    BlockState under = ctx.get(x, y - 1, z);
                    afterAlready = isRubble(at) || isRubble(under);
                }
            }
            if (afterAlready) {
                continue; // hier liegt schon Schutt
            }
            for (int back = 1; back <= 2; back++) {
                int x = wall.coordA(a) + V6Bauten.DA[innerDir] * back;
                int z = wall.coordD(a) + V6Bauten.DD[innerDir] * back;
                if (x < h.ia0 || x > h.ia1 || z < h.id0 || z > h.id1) {
                    continue;
                }
                // Only a free cell with tag 0 on a solid full, tag-0 floor qualifies; the first
                // placement or a missing pile state ends the search for this column.
                if (!ctx.free(x, y, z) || ctx.tagAt(x, y, z) != 0) {
                    continue;
                }
                if (!V6Bauten.solidFull(ctx.get(x, y - 1, z)) || ctx.tagAt(x, y - 1, z) != 0) {
                    continue;
                }
                BlockState rubble = pile(ctx, 1, false);
                if (rubble == null) {
                    break;
                }
                ctx.set(x, y, z, rubble);
                break;
            }
        }
    }

    /** Ist der Block Schutt, eine Treppe, eine Stufe oder rissig? */
    private static boolean isRubble(BlockState state) {
        if (state == null || state == V6Bauten.AIR) {
            return false;
        }
        String id = V6Bauten.idOf(state);
        // Stairs and slabs count as rubble as well, so a slab placed by rubbleInside stops
        // rubbleUnder from adding a pile beside it.
        return id.contains("pile") || id.contains("rubble") || id.contains("debris")
                || id.contains("brick_pile") || id.endsWith("_stairs") || id.endsWith("_slab")
                || id.contains("cracked");
    }

    /** Passt die ganze Grundfläche eines Stücks auf freien, unbenutzten Raum? */
    private static boolean fits(V6Bauten ctx, V6Haus.House h, int y, List<int[]> cells) {
        // Every footprint cell must lie in the interior rectangle, be free at row y and not be
        // near; one failing cell rejects the piece.
        for (int[] c : cells) {
            if (c[0] < h.ia0 || c[0] > h.ia1 || c[1] < h.id0 || c[1] > h.id1) {
                return false;
            }
            if (!ctx.free(c[0], y, c[1]) || ctx.near(c[0], y, c[1])) {
                return false;
            }
        }
        return true;
    }

    /** Trümmer draußen vor dem Loch; höhere Geschosse werfen mehr. */
    private static void rubbleOutside(V6Bauten ctx, V6Haus.House h, Wall wall, int floor, int lo,
            int hi, String[] edge) {
        // Mirrors rubbleInside outside the wall, three rows deep and always on row 1; floor raises
        // need by up to 2 and half by up to 1, so a breach on floor 2 gets 4 to 6 placements and
        // half 4 or 5.
        String[] props = rubbleProps(edge);
        boolean sandy = false;
        int made = 0;
        int need = 2 + ctx.rnd(3, h.k, floor, lo, 7030L) + Math.min(2, floor);
        int center = (lo + hi) / 2;
        int half = 3 + ctx.rnd(2, h.k, floor, lo, 7037L) + Math.min(1, floor);
        boolean stairsSet = false;
        // The range reaches at least two past the span on each side; footCells orders the cells
        // nearest first.
        List<int[]> cells = footCells(Math.min(lo - 2, center - half + 1), Math.max(hi + 2, center + half - 1),
                center, 3);
        List<int[]> piled = new ArrayList<>();
        for (int[] fp : cells) {
            int a = fp[0];
            int z = fp[1];
            int around = half - Math.abs(a - center) - 2 * (z - 1);
            if (around < 1 && made >= need) {
                continue;
            }
            int x = wall.coordA(a) + V6Bauten.DA[wall.side] * z;
            int zz = wall.coordD(a) + V6Bauten.DD[wall.side] * z;
            if (!outsideFree(ctx, x, zz)) {
                continue;
            }
            // The roll cycles through four outcomes: roll 0 on a low cell tries a prop, and roll 2
            // on a cell with around at most 2 may become stairs.
            int roll = (made + ctx.rnd(4, x, zz, 7031L)) % 4;
            if (around <= 1 && roll == 0 && outsideProp(ctx, x, zz, props[ctx.rnd(props.length, x, zz, 7032L)],
                    ctx.rnd(4, x, zz, 7033L))) {
                made++;
                continue;
            }
            if (around < 1) {
                continue;
            }
            // stairsSet latches after the first stairs, so each call places at most one stairs
            // block, facing a random direction.
            BlockState rubble = around <= 2 && roll == 2 && !stairsSet
                    ? ctx.stairs(edge[0], ctx.rnd(4, x, zz, 7035L), false) : null;
            stairsSet |= rubble != null;
            if (rubble == null) {
                rubble = pile(ctx, around, sandy);
            }
            if (rubble == null) {
                continue;
            }
            // Outside rubble always goes to row 1, even for a breach on an upper floor.
            ctx.set(x, 1, zz, rubble);
            piled.add(new int[] {x, zz});
            made++;
        }
        settle(ctx, 1, piled);
    }

    /** Stellt ein Trümmerstück draußen auf, wenn seine ganze Grundfläche frei ist. */
    private static boolean outsideProp(V6Bauten ctx, int x, int z, String id, int rot) {
        // Without an alias for the prop id nothing is placed. The footprint uses rot plus the
        // alias's facingTurn, folded into 0..3 by floorMod so a negative turn still works, and
        // every covered cell must pass outsideFree before prop gets the unshifted rot.
        String alias = V5Decor.alias(id);
        if (alias == null) {
            return false;
        }
        for (int[] c : ctx.footprint(alias, Math.floorMod(rot + V5Decor.facingTurn(alias), 4))) {
            if (!outsideFree(ctx, x + c[0], z + c[1])) {
                return false;
            }
        }
        return ctx.prop(x, 1, z, id, rot);
    }

    private static boolean outsideFree(V6Bauten ctx, int x, int z) {
        // Requires a plot cell not marked used, free at rows 1 and 2, and not near at row 1; cells
        // beyond the plot are never free here.
        return ctx.in(x, z) && !ctx.used(x, z) && ctx.free(x, 1, z) && ctx.free(x, 2, z)
                && !ctx.near(x, 1, z);
    }

    // ---- Ruine ----

    /** Mauerblock, Treppe, Stufe und Bröckelblock einer Materialgruppe, dazu Block, Treppe und Stufe für Flecken. */
    private static String[] ruinStone(V6Bauten ctx, boolean dark) {
        // Returns seven ids: wall block, its stairs, slab and crumbled block, then block, stairs
        // and slab of the speckle material. The role offers three sets and one roll picks among
        // them; a set may repeat its wall block as its crumbled block, as bricks does.
        String[][] materials = switch (ctx.roleName()) {
            case "SNOW" -> new String[][] {new String[] {"stone_bricks", "stone_brick_stairs", "stone_brick_slab",
                "cracked_stone_bricks"}, new String[] {"bricks", "brick_stairs", "brick_slab", "bricks"},
                new String[] {"cobblestone", "cobblestone_stairs", "cobblestone_slab", "mossy_cobblestone"}};
            case "DESERT" -> new String[][] {new String[] {"sandstone", "sandstone_stairs", "sandstone_slab",
                "smooth_sandstone"}, new String[] {"mud_bricks", "mud_brick_stairs", "mud_brick_slab",
                "packed_mud"}, new String[] {"bricks", "brick_stairs", "brick_slab", "terracotta"}};
            case "BURNT_FOREST" -> new String[][] {new String[] {"bricks", "brick_stairs", "brick_slab", "bricks"},
                new String[] {"polished_blackstone_bricks", "polished_blackstone_brick_stairs",
                "polished_blackstone_brick_slab", "cracked_polished_blackstone_bricks"}, new String[] {
                "stone_bricks", "stone_brick_stairs", "stone_brick_slab", "cracked_stone_bricks"}};
            case "RADIOACTIVE_WASTELAND" -> new String[][] {new String[] {"stone_bricks", "stone_brick_stairs",
                "stone_brick_slab", "cracked_stone_bricks"}, new String[] {"andesite", "andesite_stairs",
                "andesite_slab", "cobblestone"}, new String[] {"bricks", "brick_stairs", "brick_slab",
                        "bricks"}};
            default -> new String[][] {new String[] {"bricks", "brick_stairs", "brick_slab", "bricks"},
                new String[] {"stone_bricks", "stone_brick_stairs", "stone_brick_slab", "cracked_stone_bricks"},
                new String[] {"cobblestone", "cobblestone_stairs", "cobblestone_slab", "mossy_cobblestone"}};
        };
        // This roll takes only a constant salt, not a cell position.
        String[] set = materials[ctx.rnd(materials.length, 7100L)];
        // Flecken: dunkel in Schwarzstein, sonst bemoost.
        String[] cornerspeck = dark
                ? new String[] {"blackstone", "blackstone_stairs", "blackstone_slab"}
                : set[0].equals("stone_bricks")
                        ? new String[] {"mossy_stone_bricks", "mossy_stone_brick_stairs", "mossy_stone_brick_slab"}
                        : new String[] {"mossy_cobblestone", "mossy_cobblestone_stairs",
                                "mossy_cobblestone_slab"};
        // Stone brick sets get the matching mossy stone brick shapes; every other light set uses
        // mossy cobblestone.
        return new String[] {set[0], set[1], set[2], set[3], cornerspeck[0], cornerspeck[1],
            cornerspeck[2]};
    }

    /** Baut eine Ruine aus Mauerring, Mittelwand, Zwischendecke, Schutt und Bewuchs. */
    static void ruin(V6Bauten ctx) {
        // Sizes the ring, picks dark or light style and materials, lays the ground, computes a
        // wall height per ring cell in half blocks, cuts a gateway and windows, builds walls and
        // half-block tops, then the middle wall, an upper floor fragment, rubble and plants; the
        // later steps test the cells the walls already fill.
        int a = ctx.A;
        int d = ctx.D;
        // rw is a times 0.6, 0.7 or 0.8, at most a - 4 and at least 9, the 9 winning when a - 4 is
        // smaller; for a 20 the choices are 12, 14 or 16.
        int rw = Math.max(9, Math.min(a - 4, (int) (a * (0.6 + ctx.rnd(3, 170L) * 0.1))));
        // rd is 55 percent of d plus 0 to 3, clamped the same way; d 20 gives 11 to 14.
        int rd = Math.max(9, Math.min(d - 4, (int) (d * 0.55) + ctx.rnd(4, 171L)));
        // The ring is centred along a and starts at z 2, leaving two rows in front of side 0 for
        // the lane ruinRubble keeps free.
        int x0 = (a - rw) / 2;
        int x1 = x0 + rw - 1;
        int z0 = 2;
        int z1 = z0 + rd - 1;
        // dark is true 60 percent of the time; a light ruin's low side is 3, 1 or 2, never side 0,
        // where the gateway is.
        boolean dark = ctx.chance(0.6, 172L);
        // Helle Ruinen haben eine niedrige Seite.
        int gap = dark ? -1 : new int[] {3, 1, 2}[ctx.rnd(3, 7101L)];
        String[] stone = ruinStone(ctx, dark);
        String fill = dark ? "polished_blackstone_bricks"
                : "DESERT".equals(ctx.roleName()) ? "sandstone" : "cobblestone";
        // Ground under the ring rectangle is coarse dirt for dark ruins and cobblestone for light
        // ones; the bottom wall row uses fill, not the stone set.
        ctx.groundBox(x0, z0, x1, z1, V6Bauten.b(dark ? "coarse_dirt" : "cobblestone"));

        // Mauerring: x, z und Seite je Zelle.
        List<int[]> cells = new ArrayList<>();
        // Walks the ring once in index order and stores each cell's side: side 0 along z0 from x0
        // to x1, side 1 along x1, side 2 back along z1, side 3 along x0, with no cell repeated.
        for (int x = x0; x <= x1; x++) {
            cells.add(new int[] {x, z0, 0});
        }
        for (int z = z0 + 1; z <= z1; z++) {
            cells.add(new int[] {x1, z, 1});
        }
        for (int x = x1 - 1; x >= x0; x--) {
            cells.add(new int[] {x, z1, 2});
        }
        for (int z = z1 - 1; z > z0; z--) {
            cells.add(new int[] {x0, z, 3});
        }
        // n is 2 rw + 2 rd - 4; rw 12 and rd 10 give 40 cells and corner indices 0, 11, 20 and 31
        // for (x0,z0), (x1,z0), (x1,z1) and (x0,z1).
        int n = cells.size();
        int[] cornerAt = {0, rw - 1, rw - 1 + rd - 1, 2 * (rw - 1) + rd - 1};
        // Höhe je Zelle in halben Blöcken, aus Spitzen, die zur Seite abfallen.
        int[] target = new int[n];
        // Each peak is {ring index, height, drop per cell}. Corners peak at 9 to 14 half blocks
        // with a drop of 1 or 2, or at 3 to 6 when they touch the low side.
        List<int[]> peaks = new ArrayList<>();
        for (int k = 0; k < 4; k++) {
            int[] cell = cells.get(cornerAt[k]);
            boolean atGap = gap >= 0 && touches(cell, gap, x0, x1, z0, z1);
            int far = atGap ? 3 + ctx.rnd(4, k, 7102L) : 9 + ctx.rnd(6, k, 7103L);
            peaks.add(new int[] {cornerAt[k], far, 1 + ctx.rnd(2, k, 7104L)});
        }
        // Zero to two extra peaks of 7 to 11 land on random ring cells, skipped on the low side.
        for (int r = 0, e = ctx.rnd(3, 7105L); r < e; r++) {
            int at = ctx.rnd(n, r, 7106L);
            if (gap >= 0 && cells.get(at)[2] == gap) {
                continue;
            }
            peaks.add(new int[] {at, 7 + ctx.rnd(5, r, 7107L), 2});
        }
        for (int i = 0; i < n; i++) {
            int h = 2;
            for (int[] peak : peaks) {
                // Distance wraps around the ring, so indices 1 and n - 1 are both 1 from index 0.
                // A peak of 12 dropping 2 per cell gives 12 - 2 * 3 = 6 three cells away; the
                // highest value over all peaks wins, never below 2.
                int around = Math.min(Math.abs(i - peak[0]), n - Math.abs(i - peak[0]));
                h = Math.max(h, peak[1] - peak[2] * around);
            }
            int[] cell = cells.get(i);
            // Non-corner cells on the low side are capped at 2 to 4 half blocks even under a tall
            // peak.
            if (gap >= 0 && cell[2] == gap && !isCorner(i, cornerAt)) {
                h = Math.min(h, 2 + ctx.rnd(3, i, 7108L));
            }
            // A jitter of -1, 0 or +1 follows, kept at 2 or more, so every ring cell is at least
            // one block tall.
            target[i] = Math.max(2, h + ctx.rnd(3, i, 7109L) - 1);
        }
        // Sprünge zwischen Nachbarn auf höchstens 3 halbe Blöcke begrenzen.
        for (int pass = 0; pass < 3; pass++) {
            // Three sweeps cap each cell at 3 half blocks above its lower neighbour, updating in
            // place so a cut can carry along the ring within a sweep; neighbours 4 and 10 cap a
            // cell of 12 to 7.
            for (int i = 0; i < n; i++) {
                int local = Math.min(target[(i + n - 1) % n], target[(i + 1) % n]);
                target[i] = Math.min(target[i], local + 3);
            }
        }
        // mid indexes side 0, so the gateway is the cell x0 + rw / 2 on row z0.
        int mid = rw / 2;
        // Durchgang in der Mitte der ersten Seite; Fensterlöcher in hohen Mauerstücken.
        boolean[] gateway = new boolean[n];
        boolean[] windows = new boolean[n];
        gateway[mid] = true;
        for (int i = 0; i < n; i++) {
            if (isCorner(i, cornerAt) || Math.abs(i - mid) <= 1) {
                continue;
            }
            // along gives the offset from the last corner at or before i, so every third cell of a
            // side is a candidate. It becomes a window when it and both neighbours are at least 4
            // blocks tall; a candidate of 3 blocks or less drops to 3 half blocks, one block and a
            // slab.
            if (along(i, cornerAt, n) % 3 == 2) {
                int prev = target[(i + n - 1) % n] / 2;
                int next = target[(i + 1) % n] / 2;
                if (target[i] / 2 >= 4 && prev >= 4 && next >= 4) {
                    windows[i] = true;
                } else if (target[i] / 2 <= 3) {
                    target[i] = 3;
                }
            }
        }

        // Ist die Mauer am Durchgang zu niedrig, fällt die Durchgangszelle ganz weg.
        int leftMas = target[mid - 1] / 2;
        int rightMas = target[mid + 1] / 2;
        // If the gateway cell or either neighbour is under 3 blocks, the gateway cell gets height
        // 0 and stays empty, an open gap instead of an arch.
        if (target[mid] / 2 < 3 || leftMas < 3 || rightMas < 3) {
            target[mid] = 0;
        }
        for (int i = 0; i < n; i++) {
            int[] cell = cells.get(i);
            int x = cell[0];
            int z = cell[1];
            int heightInBlocks = target[i] / 2;
            // Builds each cell from y 1 to its full-block height, leaving rows 1 and 2 open at the
            // gateway and rows 2 and 3 open at windows.
            for (int y = 1; y <= heightInBlocks; y++) {
                if (gateway[i] && y <= 2) {
                    continue;
                }
                if (windows[i] && (y == 2 || y == 3)) {
                    continue;
                }
                // Row 1 is always the fill block; higher rows go through ruinBlock for speckle and
                // crumbled variants.
                ctx.set(x, y, z, V6Bauten.b(y == 1 ? fill
                        : ruinBlock(ctx, stone, dark, x, y, z, heightInBlocks)));
            }
            // An odd height adds a slab or stairs one row above the last full block; a gateway
            // under 2 blocks gets none.
            if (target[i] % 2 == 1) {
                if (gateway[i] && heightInBlocks < 2) {
                    continue;
                }
                int from = (i + n - 1) % n;
                int to = (i + 1) % n;
                // p and q are the neighbours' heights in half blocks.
                int p = target[from];
                int q = target[to];
                int y = heightInBlocks + 1;
                // Speckle shapes replace the normal ones at 40 percent for dark ruins from row 3
                // up and at 25 percent for light ruins up to row 3.
                boolean higher = dark ? y >= 3 && ctx.chance(0.4, x, z, 7110L)
                        : y <= 3 && ctx.chance(0.25, x, z, 7110L);
                String riser = higher ? stone[5] : stone[1];
                String slab = higher ? stone[6] : stone[2];
                // Equal neighbours give a bottom slab; otherwise stairs turn toward the higher
                // neighbour, found by dirTo from the coordinate difference, so neighbours 9 and 6
                // turn them toward the first.
                BlockState scarp = p == q ? ctx.slab(slab, false)
                        : ctx.stairs(riser, dirTo(cells.get(p > q ? from : to)[0] - x,
                                cells.get(p > q ? from : to)[1] - z), false);
                if (scarp != null) {
                    ctx.set(x, y, z, scarp);
                }
            }
        }

        // Niedrige Mittelwand quer durch das Innere.
        int cx = x0 + rw / 2;
        // Starts behind the lane that ruinRubble keeps free through the gateway.
        for (int z = z0 + 3; z < z1; z++) {
            // Each middle wall cell is 1 to 5 half blocks: h / 2 full blocks plus a bottom slab
            // when h is odd, so h 1 gives only a slab on row 1.
            int h = 1 + ctx.rnd(5, cx, z, 187L);
            for (int y = 1; y <= h / 2; y++) {
                ctx.set(cx, y, z, V6Bauten.b(ruinBlock(ctx, stone, dark, cx, y, z, h / 2)));
            }
            if (h % 2 == 1) {
                ctx.set(cx, h / 2 + 1, z, ctx.slab(stone[2], false));
            }
        }

        // upperFloor reads the ring heights and the placed blocks, and ruinRubble needs the
        // gateway and the middle wall column, so both run after the walls.
        upperFloor(ctx, cells, target, cornerAt, x0, x1, z0, z1, dark);
        ruinRubble(ctx, cells, target, gateway, stone, dark, x0, x1, z0, z1, cx);

        // Plants cover the whole plot, inside and outside the ring: each free, unused ground cell
        // gets grass, fern or dead bush at 12 percent.
        for (int x = 0; x < a; x++) {
            for (int z = 0; z < d; z++) {
                if (ctx.free(x, 1, z) && !ctx.usedAt(x, z) && ctx.chance(0.12, x, z, 185L)) {
                    ctx.plant(x, z, V6Bauten.b(ctx.pick(new String[] {"short_grass", "fern", "dead_bush"},
                            x, z, 186L)));
                }
            }
        }
    }

    private static boolean isCorner(int i, int[] corners) {
        // Linear check against the four corner indices.
        for (int c : corners) {
            if (i == c) {
                return true;
            }
        }
        return false;
    }

    private static int along(int i, int[] corners, int n) {
        // Returns i minus the largest corner index not above i; corner indices rise, so with
        // corners 0, 11, 20 and 31 index 25 gives 5.
        int seg = i;
        for (int c : corners) {
            if (i >= c) {
                seg = i - c;
            }
        }
        return seg;
    }

    private static boolean touches(int[] cell, int side, int x0, int x1, int z0, int z1) {
        // Tests coordinates, so a corner cell touches both sides it sits on although its stored
        // side names only one.
        return switch (side) {
            case 0 -> cell[1] == z0;
            case 2 -> cell[1] == z1;
            case 3 -> cell[0] == x0;
            default -> cell[0] == x1;
        };
    }

    private static int dirTo(int dx, int dz) {
        // Finds the direction whose DA and DD match the signs of dx and dz; an offset no direction
        // matches gives 0.
        for (int d = 0; d < 4; d++) {
            if (V6Bauten.DA[d] == Integer.signum(dx) && V6Bauten.DD[d] == Integer.signum(dz)) {
                return d;
            }
        }
        return 0;
    }

    /** Mauerblock je Zelle: Flecken oben (dunkel) oder unten (hell), sonst teils Bröckelblock. */
    private static String ruinBlock(V6Bauten ctx, String[] stone, boolean dark, int x, int y, int z, int h) {
        // Keeps the top 53 bits of the cell's 64-bit value and scales by 2^-53, giving a double in
        // [0, 1).
        double p = (ctx.h(x, y, z, 7111L) >>> 11) * 0x1.0p-53;
        // Dark ruins speckle at 45 percent in their top rows, from row 3 or h - 1, whichever is
        // higher; h 5 gives rows 4 and 5.
        if (dark && y >= Math.max(3, h - 1) && p < 0.45) {
            return stone[4];
        }
        // Light ruins speckle at 20 percent in rows 1 and 2; ruin sets row 1 of the ring to fill,
        // so there only row 2 shows it, while the middle wall shows both.
        if (!dark && y <= 2 && p < 0.2) {
            return stone[4];
        }
        // Values above 0.75 that no speckle rule took give the crumbled block, the rest the base
        // block.
        if (p > 0.75) {
            return stone[3];
        }
        return stone[0];
    }

    /** Reste einer Holzdecke in der Ecke mit der höchsten Mauer. */
    private static void upperFloor(V6Bauten ctx, List<int[]> cells, int[] h, int[] cornerAt, int x0,
            int x1, int z0, int z1, boolean dark) {
        // Picks the tallest corner, the first on ties; a floor is built only if it reaches 11 half
        // blocks and a 70 percent roll passes.
        int t = -1;
        int tall = 0;
        for (int i = 0; i < 4; i++) {
            if (h[cornerAt[i]] > tall) {
                tall = h[cornerAt[i]];
                t = i;
            }
        }
        if (t < 0 || tall < 11 || !ctx.chance(0.7, 7120L)) {
            return;
        }
        int[] corner = cells.get(cornerAt[t]);
        // dx and dz step from that corner into the ring; the deck lies at y 4 and spans 2 to 4
        // cells each way, with ground marking which cells get boards.
        int dx = corner[0] == x0 ? 1 : -1;
        int dz = corner[1] == z0 ? 1 : -1;
        String floor = dark ? "dark_oak_planks" : "spruce_planks";
        String edge = dark ? "dark_oak_slab" : "spruce_slab";
        int yf = 4;
        int wdim = 2 + ctx.rnd(3, 7121L);
        int ddim = 2 + ctx.rnd(3, 7122L);
        boolean[][] ground = new boolean[wdim + 1][ddim + 1];
        for (int aa = 1; aa <= wdim; aa++) {
            for (int dd = 1; dd <= ddim; dd++) {
                int x = corner[0] + dx * aa;
                int z = corner[1] + dz * dd;
                if (x <= x0 || x >= x1 || z <= z0 || z >= z1) {
                    continue;
                }
                // A cell is supported within two cells of a wall side running from the corner when
                // that wall is at least 5 solid blocks there; the deck cell must be free and the
                // cell below free or full.
                boolean supportedX = dd <= 2 && wallTop(ctx, x, corner[1]) >= 5;
                boolean supportedZ = aa <= 2 && wallTop(ctx, corner[0], z) >= 5;
                boolean below = ctx.free(x, yf - 1, z) || full(ctx.get(x, yf - 1, z));
                if (!(supportedX || supportedZ) || !ctx.free(x, yf, z) || !below) {
                    continue;
                }
                ground[aa][dd] = true;
            }
        }
        for (int aa = 1; aa <= wdim; aa++) {
            for (int dd = 1; dd <= ddim; dd++) {
                if (!ground[aa][dd]) {
                    continue;
                }
                int x = corner[0] + dx * aa;
                int z = corner[1] + dz * dd;
                // A board is an edge on the last row or column, or when the next cell outward has
                // no board; edges become top slabs at 60 percent.
                boolean edgeSlab = aa == wdim || dd == ddim || !ground[Math.min(wdim, aa + 1)][dd]
                        || !ground[aa][Math.min(ddim, dd + 1)];
                ctx.set(x, yf, z, edgeSlab && ctx.chance(0.6, x, z, 7123L)
                        ? ctx.slab(edge, true) : V6Bauten.b(floor));
                // One step further out diagonally, half the time a fallen bottom slab or random
                // stairs lands on the ground if rows 1 and 2 there are free.
                if (edgeSlab) {
                    int fx = x + dx;
                    int fz = z + dz;
                    if (ctx.free(fx, 1, fz) && ctx.free(fx, 2, fz) && ctx.chance(0.5, x, z, 7124L)) {
                        ctx.set(fx, 1, fz, ctx.chance(0.5, x, z, 7125L) ? ctx.slab(edge, false)
                                : ctx.stairs(dark ? "dark_oak_stairs" : "spruce_stairs",
                                        ctx.rnd(4, x, z, 7126L), false));
                    }
                }
            }
        }
    }

    private static int wallTop(V6Bauten ctx, int x, int z) {
        // Counts the unbroken column of solid full blocks from y 1, stopping at the first gap or
        // at 11.
        int top = 0;
        for (int y = 1; y < 12; y++) {
            if (!V6Bauten.solidFull(ctx.get(x, y, z))) {
                break;
            }
            top = y;
        }
        return top;
    }

    /** Trümmerstücke, Balken, Schüttungen am Mauerfuß und Schutthügel im Inneren der Ruine. */
    private static void ruinRubble(V6Bauten ctx, List<int[]> cells, int[] target, boolean[] gateway,
            String[] stone, boolean dark, int x0, int x1, int z0, int z1, int cx) {
        boolean desert = "DESERT".equals(ctx.roleName());
        int n = cells.size();
        // The last gateway cell found is kept; ruin marks exactly one.
        int[] gate = null;
        for (int i = 0; i < n; i++) {
            if (gateway[i]) {
                gate = cells.get(i);
            }
        }
        // Der Gang durch den Durchgang bleibt frei.
        Set<Long> keepFree = new HashSet<>();
        // The lane spans gate x - 1 to x + 1 and z 0 to z0 + 2: from the plot edge through the
        // gateway row into the first two inner rows.
        if (gate != null) {
            for (int z = 0; z <= z0 + 2; z++) {
                for (int x = gate[0] - 1; x <= gate[0] + 1; x++) {
                    keepFree.add(key(x, z));
                }
            }
        }
        // Sets with brick but not stone in the wall id, bricks and mud bricks, pick one of two
        // heap props at 50 percent, others a third; the heap fills two of the eight slots,
        // doubling its share.
        String heap = stone[0].contains("brick") && !stone[0].contains("stone") && !stone[0].contains("blackstone")
                ? ctx.chance(0.5, 7130L) ? "zcraft_decorations:zhuan_tou_1" : "zcraft_decorations:zhuan_tou_2"
                : "zcraft_decorations:sfz_shizuandui";
        String[] props = {heap, heap, "zcraft_decorations:sfz_mubandui", "zcraft_decorations:sui_shi_dui",
            "zcraft_decorations:broken_chair_1", "zcraft_decorations:sfz_laji",
            "zcraft_decorations:sfz_dishangsanluodezhuantou", "zcraft_decorations:sfz_dishanganluodeshitouzuan"};
        int w = x1 - x0 + 1;
        int dep = z1 - z0 + 1;
        // The count grows with area: a 12 by 10 ring gives 4 + 120 / 40 = 7 attempts, cycling
        // through the props in order.
        int count = 4 + w * dep / 40;
        for (int k = 0; k < count; k++) {
            // Positions lie strictly inside the ring; lane cells and the middle wall column are
            // skipped, and a prop that fails is simply dropped.
            int x = x0 + 1 + ctx.rnd(Math.max(1, w - 2), 7131L, k);
            int z = z0 + 1 + ctx.rnd(Math.max(1, dep - 2), 7132L, k);
            if (!keepFree.contains(key(x, z)) && x != cx) {
                ctx.prop(x, 1, z, props[k % props.length], ctx.rnd(4, 7133L, k));
            }
        }

        // Umgestürzte Balken am Boden.
        BlockState logA = ctx.log(dark ? "stripped_dark_oak_log" : "stripped_spruce_log", 'a');
        BlockState logD = ctx.log(dark ? "stripped_dark_oak_log" : "stripped_spruce_log", 'd');
        // 2 + area / 90 beams, each 2 to 4 long along a or d, so a 12 by 10 ring gets 3. The start
        // is pulled in by the length, and every cell must be inside, off the middle wall and the
        // lane, and free at rows 1 and 2, or the beam is skipped.
        for (int k = 0; k < 2 + w * dep / 90; k++) {
            boolean alongA = ctx.chance(0.5, 7134L, k);
            int len = 2 + ctx.rnd(3, 7135L, k);
            int x = x0 + 1 + ctx.rnd(Math.max(1, w - 2 - (alongA ? len : 0)), 7136L, k);
            int z = z0 + 1 + ctx.rnd(Math.max(1, dep - 2 - (alongA ? 0 : len)), 7137L, k);
            boolean room = true;
            for (int j = 0; j < len && room; j++) {
                int lx = alongA ? x + j : x;
                int lz = alongA ? z : z + j;
                room = lx > x0 && lx < x1 && lz > z0 && lz < z1 && lx != cx
                        && ctx.free(lx, 1, lz) && ctx.free(lx, 2, lz) && !keepFree.contains(key(lx, lz));
            }
            if (room) {
                for (int j = 0; j < len; j++) {
                    ctx.set(alongA ? x + j : x, 1, alongA ? z : z + j, alongA ? logA : logD);
                }
            }
        }

        // Schüttungen am Fuß niedriger Mauern, nach außen und innen.
        int[] foot = footProfile(ctx, target, gateway, n);
        // Each cell with a foot height piles outward along its side direction and inward along the
        // opposite one; layers drop by 2 per step, so foot 5 gives 5, 3 and 1 at distances 1, 2
        // and 3.
        List<int[]> piled = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (foot[i] <= 0) {
                continue;
            }
            int[] cell = cells.get(i);
            for (int dir : new int[] {cell[2], (cell[2] + 2) % 4}) {
                for (int dist = 1; dist <= 3; dist++) {
                    int layers = foot[i] - 2 * (dist - 1);
                    if (layers < 1) {
                        break;
                    }
                    int x = cell[0] + V6Bauten.DA[dir] * dist;
                    int z = cell[1] + V6Bauten.DD[dir] * dist;
                    if (ctx.in(x, z) && !keepFree.contains(key(x, z)) && ctx.free(x, 1, z)
                            && ctx.free(x, 2, z)) {
                        // At distance 1 a low pile becomes random stairs at 10 percent; in the
                        // DESERT role piles two or more cells out are sand at 50 percent.
                        BlockState rubble = dist == 1 && layers <= 3 && ctx.chance(0.1, x, z, 7142L)
                                ? ctx.stairs(stone[1], ctx.rnd(4, x, z, 7143L), false)
                                : pile(ctx, layers, desert && dist >= 2 && ctx.chance(0.5, x, z, 7145L));
                        if (rubble != null) {
                            ctx.set(x, 1, z, rubble);
                            piled.add(new int[] {x, z});
                        }
                    }
                }
            }
        }

        // Schutthügel im Inneren.
        for (int k = 0; k < 2 + ctx.rnd(2, 7150L); k++) {
            // Two or three mounds centred at least two cells inside the ring, each 6 to 8 layers
            // at the centre and stretched by 0.8 to 1.2 along x and z separately.
            int mx = x0 + 2 + ctx.rnd(Math.max(1, w - 4), 7151L, k);
            int mz = z0 + 2 + ctx.rnd(Math.max(1, dep - 4), 7152L, k);
            int peak = 6 + ctx.rnd(3, mx, mz, 7153L);
            double sx = 0.8 + ctx.rnd(5, mx, mz, 7157L) * 0.1;
            double sz = 0.8 + ctx.rnd(5, mx, mz, 7158L) * 0.1;
            for (int x = mx - 3; x <= mx + 3; x++) {
                for (int z = mz - 3; z <= mz + 3; z++) {
                    if (x > x0 && x < x1 && z > z0 && z < z1 && !keepFree.contains(key(x, z))
                            && ctx.free(x, 1, z) && ctx.free(x, 2, z)) {
                        boolean centre = x == mx && z == mz;
                        // Distance is taken in the stretched frame, jittered by up to 0.24 except
                        // at the centre, with radius 2; cells beyond 2.6 stay bare.
                        int layers = moundLayers(peak,
                                Math.hypot((x - mx) / sx, (z - mz) / sz)
                                        + (centre ? 0.0 : (ctx.rnd(5, x, z, 7154L) - 2) * 0.12), 2.0);
                        if (layers >= 1) {
                            BlockState rubble = pile(ctx, layers, false);
                            if (rubble != null) {
                                ctx.set(x, 1, z, rubble);
                                piled.add(new int[] {x, z});
                                // Only a centre at the full 8 layers, which needs a peak roll of
                                // 8, gets a cap of 1 or 2 layers on row 2, sand in the DESERT
                                // role.
                                if (centre && layers == 8 && ctx.free(x, 2, z)) {
                                    BlockState cap = pile(ctx, 1 + ctx.rnd(2, x, z, 7156L), desert);
                                    if (cap != null) {
                                        ctx.set(x, 2, z, cap);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // A single settle covers the foot strips and the mounds together, since they may touch.
        settle(ctx, 1, piled);
    }

    /** Schichthöhe der Schüttung am Fuß jeder niedrigen Mauerzelle. */
    private static int[] footProfile(V6Bauten ctx, int[] target, boolean[] gateway, int n) {
        // Layers per ring cell; only cells of at most 4 half blocks that are not the gateway get
        // any. 24 percent of them seed a peak of 3 to 5 layers, one more at 2 half blocks or less,
        // spreading 1 or 2 cells each way.
        int[] foot = new int[n];
        for (int i = 0; i < n; i++) {
            if (target[i] <= 4 && !gateway[i] && ctx.chance(0.24, i, 7146L)) {
                int peak = 3 + ctx.rnd(3, i, 7147L) + (target[i] <= 2 ? 1 : 0);
                int spread = 1 + ctx.rnd(2, i, 7148L);
                for (int off = -spread - 1; off <= spread + 1; off++) {
                    int j = Math.floorMod(i + off, n);
                    if (target[j] <= 4 && !gateway[j]) {
                        // Layers fall to 0 one cell past the spread: peak 4 and spread 1 give 4 at
                        // offset 0, 4 - 2 = 2 at offset 1 and 0 at offset 2. Within the spread the
                        // value is at least 1, and overlapping seeds keep the larger value.
                        int layers = peak - (int) Math.ceil(Math.abs(off) * peak / (spread + 1.0));
                        foot[j] = Math.max(foot[j], Math.abs(off) <= spread ? Math.max(1, layers) : layers);
                    }
                }
            }
        }
        for (int i = 0; i < n; i++) {
            // Remaining low cells without a foot get one layer at 45 percent.
            if (target[i] <= 4 && !gateway[i] && foot[i] == 0 && ctx.chance(0.45, i, 7149L)) {
                foot[i] = 1;
            }
        }
        return foot;
    }

    /** Schichten eines Hügels mit Spitze {@code peak} im Abstand {@code dist} bei Radius {@code radius}. */
    static int moundLayers(int peak, double dist, double radius) {
        // Beyond radius + 0.6 there is no pile; otherwise height falls with the 1.5 power of dist
        // / (radius + 0.7), rounded and at least 1. Peak 8 and radius 2 give 8, 6, 3 and 1 at dist
        // 0, 1, 2 and 2.5.
        if (dist > radius + 0.6) {
            return 0;
        }
        return Math.max(1,
                (int) Math.floor(peak * (1.0 - Math.pow(Math.min(1.0, Math.max(0.0, dist) / (radius + 0.7)), 1.5))
                        + 0.5));
    }

    /** Senkt hohe Schüttungen, die neben freiem Boden aufragen, auf die Höhe ihrer Nachbarn ab. */
    private static void settle(V6Bauten ctx, int y, List<int[]> cells) {
        // Two passes, so a pile lowered in the first can let a neighbour drop in the second; only
        // piles over 2 layers with no pile directly above are checked.
        for (int pass = 0; pass < 2; pass++) {
            for (int[] c : cells) {
                BlockState state = ctx.get(c[0], y, c[1]);
                int layers = layersOf(ctx, state);
                if (layers > 2 && layersOf(ctx, ctx.get(c[0], y + 1, c[1])) <= 0) {
                    int highest = 0;
                    boolean open = false;
                    for (int d = 0; d < 4; d++) {
                        int nx = c[0] + V6Bauten.DA[d];
                        int nz = c[1] + V6Bauten.DD[d];
                        int next = layersOf(ctx, ctx.get(nx, y, nz));
                        if (next > 0) {
                            highest = Math.max(highest, next);
                        } else if (ctx.free(nx, y, nz)) {
                            open = true;
                        }
                    }
                    // The limit is 2 when no neighbour is a pile, else 4 above the tallest
                    // neighbour pile, and a pile drops only if some neighbour is free; 8 layers
                    // beside a 2-layer pile and a free cell give limit 6.
                    int limit = highest == 0 ? 2 : highest + 4;
                    if (open && layers > limit) {
                        // The material is kept by comparing the state with the sand pile of the
                        // same height.
                        BlockState lower = pile(ctx, limit,
                                state == pile(ctx, layers, true) && state != pile(ctx, layers, false));
                        if (lower != null) {
                            ctx.set(c[0], y, c[1], lower);
                        }
                    }
                }
            }
        }
    }

    private static int layersOf(V6Bauten ctx, BlockState state) {
        // Compares by reference against the pile states for 1 to 8 layers of both materials, so it
        // relies on pile returning the same instance for the same arguments; anything else gives
        // 0.
        if (state == null) {
            return 0;
        }
        for (int i = 1; i <= 8; i++) {
            if (state == pile(ctx, i, false) || state == pile(ctx, i, true)) {
                return i;
            }
        }
        return 0;
    }

    /** Zellen (Längsposition, Tiefe), nach Abstand von der Mitte sortiert; Tiefe zählt doppelt. */
    private static List<int[]> footCells(int from, int to, int center, int depth) {
        // Lists every position from..to at depths 1..depth, sorted by distance from center plus
        // twice the depth; List.sort is stable, so ties keep depth-then-position order. With
        // center 5, (5,1) scores 2, (4,1) and (6,1) score 3, and (5,2) scores 4.
        List<int[]> out = new ArrayList<>();
        for (int dep = 1; dep <= depth; dep++) {
            for (int a = from; a <= to; a++) {
                out.add(new int[] {a, dep});
            }
        }
        out.sort(Comparator.comparingInt(c -> Math.abs(c[0] - center) + 2 * c[1]));
        return out;
    }

    private static long key(int x, int z) {
        // Packs x into the high 32 bits and z, masked to 32 unsigned bits, into the low ones, so
        // each (x, z) pair maps to its own long in keepFree.
        return ((long) x << 32) ^ (z & 0xffffffffL);
    }
}

package com.ixnovik.cities.city.v5.runtime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

final class V6Bauten {

    /**
     * Index k pairs with the offset (DA[k], DD[k]): 0 is z-1, 1 is x+1, 2 is z+1 and 3 is x-1.
     */
    static final int[] DA = {0, 1, 0, -1};
    static final int[] DD = {-1, 0, 1, 0};
    static final BlockState AIR = Blocks.AIR.defaultBlockState();
    private final V5Decor dec;
    final int A, D;
    private final BlockState[] cell;
    private final BlockState[] floor;
    private final boolean[] used;
    private final byte[] tag;
    private final BitSet reserved = new BitSet();
    private static final String[] LAUNDRY = {"shirt", "trousers", "towel", "sheet", "socks"};
    /** Summierte Laufzeit aller lay()-Aufrufe in Nanosekunden. */
    static final AtomicLong NANOS = new AtomicLong();

    /**
     * Absperrschranke: Tor auf vx/vy/vz, dahinter Pfosten in Richtung dir,
     * bis len erreicht ist oder ein Pfosten nicht mehr passt.
     */
    boolean barrier(int vx, int vy, int vz, int dir, int len) {
        // Gate and poles face a quarter turn from the run direction. floorMod keeps a negative dir
        // within 0..3, so dir -1 gives 0.
        int nd = Math.floorMod(dir + 1, 4);
        if (!prop(vx, vy, vz, "barriergate", nd)) return false;
        for (int s = 1; s <= len; s++) {
            int nx = vx + DA[dir] * s, nz = vz + DD[dir] * s;
            if (!prop(nx, vy, nz, "barriergatepole", nd)) break;
        }
        // Returns false only if the gate does not fit. A short pole run still counts as success.
        return true;
    }

    /**
     * Waescheleine von (x1, z1) nach (x2, z2) auf Hoehe 3; gleiche Stuecke
     * direkt nebeneinander werden vermieden.
     */
    boolean clothesline(int x1, int z1, int x2, int z2, int dir, long seed) {
        if (V5Decor.b("b7_cities:clothesline", "facing", dir(dir), "variant", "rope") == null) return false; // Block fehlt: keine Leine
        // n is the larger of the two distances and the loop is inclusive, so n+1 pieces are
        // placed.
        int n = Math.max(Math.abs(x2 - x1), Math.abs(z2 - z1));
        int ux = Integer.signum(x2 - x1), uz = Integer.signum(z2 - z1);
        String prev = "";
        for (int s = 0; s <= n; s++) {
            int px = x1 + ux * s, pz = z1 + uz * s;
            String v = chance(0.8, px, pz, seed)
                    ? LAUNDRY[rnd(LAUNDRY.length, px, pz, seed + 1)] : "rope";
            // A repeat is replaced: rope becomes shirt, and a laundry item becomes the next in
            // LAUNDRY, so socks wraps round to shirt. The first piece is never changed because
            // prev starts empty.
            if (v.equals(prev)) v = v.equals("rope") ? "shirt" : LAUNDRY[(Arrays.asList(LAUNDRY).indexOf(v) + 1) % LAUNDRY.length];
            prev = v;
            set(px, 3, pz, V5Decor.b("b7_cities:clothesline", "facing", dir(dir), "variant", v));
            mark(px, 2, pz);
        }
        return true;
    }

    /** Voller, massiver Vanilla-Block? */
    static boolean solidFull(BlockState s) {
        if (s == null || s == AIR) return false;
        String id = idOf(s);
        // Every block outside the minecraft namespace counts as not solid full.
        if (!id.startsWith("minecraft:")) return false;
        // Matching is by substring anywhere in the id, so grass_block (grass), snow_block (snow),
        // white_wool and dirt_path also count as not solid full.
        for (String p : new String[]{"pane", "glass", "door", "fence", "bars", "_stairs", "_slab",
                "_wall", "lantern", "leaves", "wool", "carpet", "vine", "lichen", "snow", "litter",
                "cauldron", "chain", "ladder", "sign", "banner", "_bed", "potted", "candle",
                "cobweb", "scaffolding", "torch", "button", "pressure", "rail", "lily", "grass",
                "bush", "flower", "composter", "barrel", "lectern", "anvil", "grindstone", "bell",
                "campfire", "farmland", "path", "wheat", "carrots", "potatoes", "beetroots", "_stem",
                "_crop", "tripwire", "fern", "azalea", "sapling", "propagule", "dandelion", "poppy",
                "tulip", "orchid", "allium", "bluet", "daisy", "cornflower", "rose_bush", "wither_rose",
                "lilac", "peony", "pitcher", "petals", "eyeblossom", "chest", "stonecutter",
                "enchanting", "brewing", "hopper", "cake", "_head", "skull", "decorated_pot", "pickle",
                "kelp", "seagrass", "sugar_cane", "cactus", "bamboo", "dripleaf", "dripstone", "roots",
                "fungus", "sprouts", "_bud", "amethyst_cluster", "conduit", "heavy_core", "_egg",
                "frogspawn", "lever", "repeater", "comparator", "daylight", "end_rod", "lightning_rod",
                "chorus", "spore_blossom", "sculk_vein", "sculk_sensor", "shrieker", "shelf", "statue",
                "trapdoor", "coral_fan", "end_portal_frame", "soul_fire", "beacon"}) {
            if (id.contains(p)) return false;
        }
        return !(id.endsWith("_coral") || id.endsWith("mushroom") || id.equals("minecraft:fire")
                || id.equals("minecraft:water") || id.equals("minecraft:lava") || id.equals("minecraft:light")
                || id.equals("minecraft:barrier") || id.equals("minecraft:air")
                || id.equals("minecraft:cave_air") || id.equals("minecraft:structure_void"));
    }

    /** Zerfall: fertige Fassaden altern. */
    private void decay() {
        String bio = roleName();
            // A rnd result of 12 gives 0.18 + 0.12 = 0.30, and the two biomes below raise that to
            // 0.40.
            double p = 0.18 + rnd(30, 900L) / 100.0;
        if (bio.equals("RADIOACTIVE_WASTELAND") || bio.equals("BURNT_FOREST")) p += 0.10;
        // Frische Loecher merken, damit keine zwei direkt nebeneinander entstehen.
        java.util.BitSet cut = new java.util.BitSet();
        for (int y = 0; y < D; y++) for (int x = 0; x < A; x++) for (int yy = 1; yy < 30; yy++) {
            int i = idx(x, yy, y);
            BlockState s = cell[i];
            // Decay leaves tags 1, 2 and 3 and reserved cells untouched.
            if (s == null || s == AIR || tag[i] == 1 || tag[i] == 2 || tag[i] == 3 || reserved.get(i)) continue;
            String id = idOf(s);
            if (id.isEmpty()) continue;
            long h = h(x, yy, y, 901);
            // Scales the upper 53 bits of h by 2^-53, giving a roll from 0 up to about 1 that
            // stays fixed per cell.
            double r = (h >>> 11) * 0x1.0p-53F;
            if (id.endsWith("glass_pane")) {
                if (r < p * 0.5 && !V6Zerfall.framesDoor(this, x, yy, y) && !V6Zerfall.lastPane(this, x, yy, y)) {
                    cell[i] = null;   // Scherben, kein Block
                }
            } else {
                String[] repl = WEATHER.get(id);
                if (repl != null && repl.length > 0 && r < p * 0.8) {
                    BlockState ns = id.endsWith("_stairs") || id.endsWith("_slab") || id.endsWith("_wall")
                            ? swap(s, repl[(int) (h & 7) % repl.length]) : b(repl[(int) (h & 7) % repl.length]);
                    if (ns != null) cell[i] = ns;
                } else if ((id.endsWith("_stairs") || id.endsWith("_slab")) && yy > 4
                        && r < p * 0.06 && get(x, yy + 1, y) == null && roofAround(x, yy, y)
                        && !holeNear(cut, x, yy, y) && !hangsOn(x, yy, y)) {
                    // Ein Dachziegel fehlt; ohne Schutthaufen darunter bleibt er liegen.
                    cell[i] = null;
                    // The tile is cleared before holeRubble so that a pile placed right under the
                    // gap finds an empty cell above it. On failure the tile is put back. Only real
                    // holes go into cut, which holeNear uses to keep holes apart.
                    if (holeRubble(x, yy, y)) cut.set(i); else cell[i] = s;
                }
            }
        }
        overgrow(p, bio);
    }

    /**
     * Ein gefallener Ziegel landet als Schutthaufen auf der naechsten Flaeche
     * darunter; eine untere Nachbarstufe am Lochrand wird zur Stufenplatte.
     */
    private boolean holeRubble(int hx, int hy, int hz) {
        int top = hy - 1;
        while (top > 0 && isAir(get(hx, top, hz))) top--;   // naechste Flaeche darunter suchen
        // At least one empty cell must lie between the tile and the surface below. With hy 10 and
        // a block at 7, the pile goes to 8. A block directly at 9 gives up.
        if (hy - top < 2 || !rubbleFits(hx, top + 1, hz)) return false;
        BlockState small = leisure("loose_pile", "material", "rubble",
                "layers", String.valueOf(1 + rnd(3, hx, hy, hz, 7101)));
        BlockState smallThin = leisure("loose_pile", "material", "rubble", "layers", "1");
        // Both states are checked before anything is set, so a missing block leaves every cell
        // unchanged.
        if (small == null || smallThin == null) return false;
        set(hx, top + 1, hz, small);
        // ein Brocken rollt nicht alleine: Nachbarbrocken
        int more = 1 + rnd(2, hx, hy, hz, 7102);
        int start = rnd(4, hx, hy, hz, 7103);
        for (int k = 0; k < 4 && more > 0; k++) {
            int side = (start + k) % 4;
            if (rubbleFits(hx + DA[side], top + 1, hz + DD[side])) {
                set(hx + DA[side], top + 1, hz + DD[side], smallThin);
                more--;
            }
        }
        // eine untere Stufe am Rand der frischen Luecke wird zum Stumpf
        int dirStart = rnd(4, hx, hy, hz, 7104);
        for (int k = 0; k < 4; k++) {
            int side = (dirStart + k) % 4;
            int sx = hx + DA[side], sz = hz + DD[side];
            String[] ss = stairSpec(get(sx, hy, sz));
            if (ss != null && "bottom".equals(prop(ss, "half"))
                    && openAbove(sx, hy + 1, sz) && !hangsOn(sx, hy, sz)) {
                // Strips "_stairs" from the id, so minecraft:oak_stairs becomes
                // minecraft:oak_slab. Only the first fitting side, in rotated order, gets a stub.
                BlockState stub = b(ss[0].substring(0, ss[0].length() - "_stairs".length()) + "_slab", "type", "bottom");
                if (stub != null) {
                    cell[idx(sx, hy, sz)] = stub;
                    break;
                }
            }
        }
        // Returns true once the main pile lies, even if no side pile or stub fitted.
        return true;
    }

    /**
     * Null also counts as air.
     */
    private static boolean isAir(BlockState s) { return s == null || s == AIR || s.isAir(); }

    private boolean openAbove(int x, int y, int z) {
        for (int yy = y; yy < 30; yy++) if (!isAir(get(x, yy, z))) return false;
        return true;
    }

    private boolean rubbleFits(int x, int y, int z) {
        // Both the pile cell and the one above it must be in range, since both must be empty.
        if (!in(x, z) || y < 1 || !inY(y) || !inY(y + 1)) return false;
        // Schutt braucht einen vollen Block darunter; auf Hoehe 1 genuegt auch leerer Grund.
        BlockState below = get(x, y - 1, z);
        // At height 1 an empty cell below counts as ground. Higher up, only a solid full block
        // carries rubble.
        boolean floor = y == 1 ? (below == null || solidFull(below)) : solidFull(below);
        if (!floor || !isAir(get(x, y, z)) || !isAir(get(x, y + 1, z))) return false;
        int i = idx(x, y, z);
        // Neither the cell nor any of its four side neighbours may carry tag 1, 2 or 3.
        if (reserved.get(i) || tag[i] == 1 || tag[i] == 2 || tag[i] == 3) return false;
        for (int k = 0; k < 4; k++) {
            byte t = tagAt(x + DA[k], y, z + DD[k]);
            if (t == 1 || t == 2 || t == 3) return false;
        }
        return true;
    }

    /**
     * Sofa-Formen aus der Nachbarschaft ableiten, NACHDEM alle Bloecke liegen:
     * ein quer stehendes Sofa dahinter ergibt eine Ecke, seitliche Nachbarn
     * mit gleicher Ausrichtung ergeben Mittel- und Endstuecke.
     */
    private void sofaShapes() {
        Map<String, Integer> byName = new HashMap<>();
        for (int k = 0; k < 4; k++) byName.put(dir(k), k);
        List<int[]> pos = new ArrayList<>();
        List<BlockState> out = new ArrayList<>();
        for (int y = -6; y < 30; y++) {
            if (y == 0) continue;
            for (int z = 0; z < D; z++) for (int x = 0; x < A; x++) {
                BlockState s = get(x, y, z);
                if (!isSofa(s)) continue;
                String f = stateValue(s, "facing");
                Direction fd = f == null ? null : Direction.byName(f);
                if (fd == null || fd.getAxis().isVertical() || stateValue(s, "shape") == null) continue;
                BlockState back = sideState(x, y, z, fd.getOpposite(), byName);
                String bf = isSofa(back) ? stateValue(back, "facing") : null;
                String wanted;
                // The sofa behind decides the corner. Facing north, a sofa behind facing east
                // gives corner_right, and one facing west gives corner_left.
                if (fd.getClockWise().getName().equals(bf)) wanted = "corner_right";
                else if (fd.getCounterClockWise().getName().equals(bf)) wanted = "corner_left";
                else {
                    boolean hasLeft = sofaJoins(x, y, z, fd, fd.getCounterClockWise(), byName);
                    boolean hasRight = sofaJoins(x, y, z, fd, fd.getClockWise(), byName);
                    // A sofa with a same-facing neighbour only on its counter-clockwise side gets
                    // shape right. One with a neighbour only on its clockwise side gets left.
                    wanted = hasLeft && hasRight ? "middle" : hasLeft ? "right" : hasRight ? "left" : "default";
                }
                if (wanted.equals(stateValue(s, "shape"))) continue;
                BlockState ns = withValue(s, "shape", wanted);
                if (ns != null && ns != s) { pos.add(new int[]{x, y, z}); out.add(ns); }
            }
        }
        // New shapes are written after the scan, so every decision reads the states as they were
        // before this pass.
        for (int i = 0; i < pos.size(); i++) {
            int[] p = pos.get(i);
            cell[idx(p[0], p[1], p[2])] = out.get(i);
        }
    }

    /** Hat der seitliche Nachbar ein Sofa mit derselben Ausrichtung? */
    private boolean sofaJoins(int x, int y, int z, Direction fd, Direction side, Map<String, Integer> byName) {
        BlockState s = sideState(x, y, z, side, byName);
        return s != null && !isAir(s) && isSofa(s) && fd.getName().equals(stateValue(s, "facing"));
    }

    private BlockState sideState(int x, int y, int z, Direction d, Map<String, Integer> byName) {
        Integer k = byName.get(d.getName());
        return k == null ? null : get(x + DA[k], y, z + DD[k]);
    }

    private static boolean isSofa(BlockState s) {
        if (s == null || s == AIR) return false;
        for (Class<?> c = s.getBlock().getClass(); c != null; c = c.getSuperclass()) {
            // Compared by class name up the hierarchy, so subclasses also match without linking
            // against that class.
            if (c.getName().equals("de.ixvenia.dtcfurniture.block.SofaBlock")) return true;
        }
        return false;
    }

    private static String stateValue(BlockState s, String name) {
        for (Property<?> p : s.getProperties()) {
            // Locale.ROOT keeps lower-casing independent of the system locale.
            if (p.getName().equals(name)) return String.valueOf(s.getValue(p)).toLowerCase(Locale.ROOT);
        }
        return null;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static BlockState withValue(BlockState s, String name, String value) {
        for (Property p : s.getProperties()) {
            if (!p.getName().equals(name)) continue;
            Optional v = p.getValue(value);
            // Null if the text does not parse as a value of this property.
            return v.isPresent() ? (BlockState) s.setValue(p, (Comparable) v.get()) : null;
        }
        // Null if the state has no property of that name.
        return null;
    }

    /** Haengt etwas darunter (Laterne, Kette, Kranhaken)? Dann nicht loskappen. */
    private boolean hangsOn(int x, int y, int z) {
        // Checks the cell directly below.
        String upId = idOf(get(x, y - 1, z));
        return upId.endsWith("lantern") || upId.endsWith("chain") || upId.endsWith("crane_hook");
    }

    /** Liegt im 3x3x3-Umkreis schon ein frisches Loch? */
    private boolean holeNear(java.util.BitSet cut, int x, int y, int z) {
        for (int dy = -1; dy <= 1; dy++)
            for (int dz = -1; dz <= 1; dz++)
                for (int dx = -1; dx <= 1; dx++)
                    if (in(x + dx, z + dz) && inY(y + dy) && cut.get(idx(x + dx, y + dy, z + dz))) return true;
        return false;
    }

    /** Liegt an allen vier Seiten (auf gleicher Hoehe oder eine darueber/darunter) Dach? */
    private boolean roofAround(int x, int y, int z) {
        for (int k = 0; k < 4; k++) {
            boolean rimOk = false;
            for (int yy = y - 1; yy <= y + 1 && !rimOk; yy++) {
                String s = idOf(get(x + DA[k], yy, z + DD[k]));
                rimOk = s.endsWith("_stairs") || s.endsWith("_slab");
            }
            if (!rimOk) return false;
        }
        return true;
    }

    /**
     * Bewuchs: Ranken an vollen Hauswaenden bis Hoehe 8, danach Streu je nach
     * Biom und vereinzelt Spinnweben in freien Zellen.
     */
    private void overgrow(double p, String bio) {
        int[] topY = new int[A * D];
        // topY holds the highest occupied height, 1..29, per column, and 0 for an empty column.
        for (int y = 0; y < D; y++) for (int x = 0; x < A; x++) {
            for (int yy = 29; yy >= 1; yy--) {
                BlockState s = cell[idx(x, yy, y)];
                if (s != null && s != AIR) { topY[y * A + x] = yy; break; }
            }
        }
        BlockState[] vine = new BlockState[4];
        boolean green = bio.equals("RADIOACTIVE_WASTELAND");
        for (int k = 0; k < 4; k++) {
            String dn = dir(k);
            vine[k] = green ? b("glow_lichen", dn, "true") : b("vine", dn, "true");
        }
        for (int y = 0; y < D; y++) for (int x = 0; x < A; x++) {
            int sy = topY[y * A + x];
            // Vines grow only above the column's highest block and below height 9, so columns
            // topped at 8 or higher get none.
            for (int yy = Math.max(2, sy + 1); yy < 9; yy++) {
                if (!free(x, yy, y) || tag[idx(x, yy, y)] != 0) continue;
                for (int k = 0; k < 4; k++) {
                    int nx = x + DA[k], nz = y + DD[k];
                    BlockState n = get(nx, yy, nz);
                    if (n == null || n == AIR || tagAt(nx, yy, nz) != 0 || !solidFull(n)) continue;
                    if (topY[y * A + x] <= yy && yy <= 2 + rnd(6, nx, nz, 902)
                            && chance(p * (bio.equals("DESERT") ? 0.15 : 0.9), nx, nz, 903)) {
                        if (vine[k] != null) cell[idx(x, yy, y)] = vine[k];
                        // The column is marked used even if the vine state is missing. The break
                        // allows at most one vine per cell.
                        used[y * A + x] = true; break;
                    }
                }
            }
        }
        // Streu je nach Biom
        String litter = switch (bio) {
            case "SNOW" -> "snow";
            case "DESERT" -> "sand";
            case "BURNT_FOREST" -> "black_carpet";
            // The default is chosen once per call, so the whole area gets the same litter.
            default -> chance(0.5, 904) ? "moss_carpet" : "leaf_litter";
        };
        for (int y = 0; y < D; y++) for (int x = 0; x < A; x++) {
            int sy = topY[y * A + x];
            // Litter only goes below the column's highest block, that is, under overhangs and
            // indoors.
            for (int yy = 1; yy < sy; yy++) {
                BlockState below = get(x, yy - 1, y);
                if (yy > 1 && !solidFull(below)) continue;
                // auf Hoehe 1 nur ueber gelegtem Boden oder Bewuchs
                if (yy == 1 && floor[y * A + x] == null && !used[y * A + x]) continue;
                if (!free(x, yy, y) || !free(x, yy + 1, y)) continue;
                if (near(x, yy, y)) continue;   // Streu bloss kein Geh-Weg-Austritt
                if (!chance(p * 0.07, x, yy, y, 905)) {
                    // A failed litter roll may still place a cobweb two cells up, when that cell
                    // is free and the one above it is occupied.
                    if (!chance(p * 0.05, x, yy, y, 909) || !free(x, yy + 2, y)
                            || !(get(x, yy + 3, y) != null && get(x, yy + 3, y) != AIR)) continue;
                    set(x, yy + 2, y, b("cobweb"));        // Spinne vom Dach
                    continue;
                }
                BlockState region = switch (litter) {
                    case "snow" -> b("snow", "layers", "1");
                    case "sand" -> b("sand");               // Sandfang kommt gleich
                    case "leaf_litter" -> b("leaf_litter", "segment_amount",
                            String.valueOf(1 + rnd(4, x, yy, y, 906)), "facing", dir(rnd(4, x, y, 907)));
                    default -> b(litter);
                };
                boolean[] side = new boolean[4];
                int n = 0;
                for (int k = 0; k < 4; k++) {
                    BlockState s = get(x + DA[k], yy, y + DD[k]);
                    side[k] = s != null && s != AIR;
                    if (side[k]) n++;
                }
                // Requires exactly two occupied sides, one along z and one along x. Sides 0 and 1
                // make a corner; sides 0 and 2 make a passage and get no sand.
                boolean corner = n == 2 && (side[0] || side[2]) && (side[1] || side[3]);   // Sand nur in Ecken
                if (region != null && (!litter.equals("sand") || corner)) set(x, yy, y, region);
            }
        }
    }

    /** Pflanze auf Hoehe 1 setzen und den Boden darunter passend machen. */
    void plant(int x, int z, BlockState s) {
        if (s == null || !in(x, z)) return;
        String id = idOf(s);
        // Without a laid floor, the biome's lawn block stands for the ground.
        String under = idOf(floor[z * A + x] != null ? floor[z * A + x] : lawn());
        if (id.endsWith(":wheat") || id.endsWith(":carrots") || id.endsWith(":potatoes")
                || id.endsWith(":beetroots")) {
            // Crops need farmland; moisture 7 is set when the ground is anything else.
            if (!under.endsWith(":farmland")) ground(x, z, b("farmland", "moisture", "7"));
        } else if (id.endsWith(":dead_bush")) {
            // Dead bushes accept earthy ground, sand or terracotta. Anything else becomes coarse
            // dirt.
            if (!earth(under) && !under.endsWith("sand") && !under.contains("terracotta")) ground(x, z, b("coarse_dirt"));
        } else if (!earth(under) && !under.endsWith(":farmland")) {
            ground(x, z, b("coarse_dirt"));
        }
        set(x, 1, z, s);
    }

    /** Erdiger Boden, auf dem Pflanzen ohne Umbau wachsen. */
    static boolean earth(String id) {
        return id.endsWith(":dirt") || id.endsWith(":grass_block") || id.endsWith(":coarse_dirt") || id.endsWith(":podzol")
                || id.endsWith(":rooted_dirt") || id.endsWith(":moss_block") || id.endsWith(":mud")
                || id.endsWith(":mycelium") || id.endsWith(":muddy_mangrove_roots");
    }

    /** Standard-Bodenblock des Bioms. */
    BlockState lawn() {
        // With no role, the grass_block default applies.
        String id = switch (dec.role == null ? "" : dec.role.name()) {
            case "DESERT" -> "sand";
            case "BURNT_FOREST", "RADIOACTIVE_WASTELAND" -> "coarse_dirt";
            case "SNOW" -> "snow_block";
            default -> "grass_block";
        };
        return b(id);
    }

    boolean lay() {
        long t0 = System.nanoTime();
        try {
            return layTimed();
        } finally {
            // Adds the time in finally, so runs that throw still count. The counter is shared by
            // all instances.
            NANOS.addAndGet(System.nanoTime() - t0);
        }
    }

}

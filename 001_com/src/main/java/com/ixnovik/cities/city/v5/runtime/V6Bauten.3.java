package com.ixnovik.cities.city.v5.runtime;
import com.ixnovik.cities.city.v5.V5TownPlan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

final class V6Bauten {

    /**
     * DA and DD are the per-direction cell offsets along a and d: index 0 is (0,-1), 1 is (1,0), 2
     * is (0,1) and 3 is (-1,0), so (f + 2) % 4 is always the opposite direction.
     */
    static final int[] DA = {0, 1, 0, -1};
    static final int[] DD = {-1, 0, 1, 0};

    static final BlockState AIR = Blocks.AIR.defaultBlockState();

    /**
     * Shared by all instances and merged from several call sites, so a concurrent sorted map keeps
     * the counters consistent and their keys in order.
     */
    static final Map<String, Integer> FAILS = new ConcurrentSkipListMap<>();

    private final V5Decor dec;

    private final V6Decor.Frame fr;
    private final V5TownPlan.Filler filler;

    final int A, D;
    private final BlockState[] cell;
    private final BlockState[] floor;
    private final boolean[] used, wild;
    private final String[] dirs = new String[4];
    private final String axisA;
    private final java.util.List<Integer> ways = new java.util.ArrayList<>();
    private BlockState wayStone;

    private static final java.util.Map<BlockState, String[]> SPEC = new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.BitSet reserved = new java.util.BitSet();

    /** Zellen vor der Parzelle; jede Gruppe wird nur ganz oder gar nicht gesetzt. */
    private final java.util.List<java.util.List<Out>> outside = new java.util.ArrayList<>();
    record Out(int a, int d, int y, BlockState state) {}

    static boolean fronted(String n, String f) {
        if (f != null && V6PropBoxes.FRONTED.contains(f)) return true;
        // A bare name gets the doomsday_decoration namespace before the lookup.
        String t = n.indexOf(':') >= 0 ? n : "doomsday_decoration:" + n;
        return V6PropBoxes.FRONTED.contains(t);
    }

    static String realId(BlockState s) {
        if (s == null) return "";
        // An empty id stands for no state or a failed lookup, and callers treat it as no id.
        try { return String.valueOf(net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(s.getBlock())); }
        catch (RuntimeException e) { return ""; }
    }

    private static String realFront(BlockState s) {
        if (s == null || s == AIR) return null;
        String id = realId(s);
        if (id.isEmpty()) return null;
        String path = id.substring(id.indexOf(':') + 1);
        if (FRONT_EGAL.matcher(path).find()) return null;
        return V6Fronten.front(id, s);
    }

    private int localOf(String world) {
        for (int f = 0; f < 4; f++) if (dirs[f].equals(world)) return f;
        return -1;
    }

    private boolean frontsKept(int x, int y, int z, BlockState st, java.util.List<int[]> cells, String world) {
        String id = realId(st);
        // Without a colon, indexOf gives -1, so the whole id is the path.
        String path = id.substring(id.indexOf(':') + 1);

        /* 1) Vor seiner ECHTEN Front muss Luft oder ein Stück stehen, das davor stehen darf. */
        String front = realFront(st);
        if (front != null) {
            // If the front is not one of the four dirs, the front check is skipped.
            int face = localOf(front);
            if (face >= 0) for (int[] c : cells) {
                int fx = x + c[0] + DA[face], fz = z + c[1] + DD[face];
                boolean inside = false;
                for (int[] d : cells) if (x + d[0] == fx && z + d[1] == fz) { inside = true; break; }
                // Cells of the piece itself and cells off the plot do not block its front.
                if (inside || !in(fx, fz)) continue;
                BlockState at = get(fx, y, fz);
                if (isAir(at) || VOR_FRONT_OK.matcher(realId(at)).find()) continue;
                return false;
            }
        }

        /* 2) Außer bei Kleinkram und flachen Stücken darf keine benachbarte Front
         *    in die eigenen Zellen zeigen. */
        if (VOR_FRONT_OK.matcher(path).find() || box(world)[4] <= 3.0) return true;
        for (int[] c : cells) {
            int wx = x + c[0], wz = z + c[1];
            for (int f = 0; f < 4; f++) {
                // If the neighbour on the opposite side fronts toward dirs[f], its front points
                // into this cell.
                int cx = wx - DA[f], cz = wz - DD[f];
                if (!in(cx, cz)) continue;
                String cf = realFront(get(cx, y, cz));
                if (cf != null && cf.equals(dirs[f])) return false; // berührt sich sonst
            }
        }
        return true;
    }

    /**
     * Only mat and note are anchored to the end of the id; every other word matches anywhere in
     * it.
     */
    private static final java.util.regex.Pattern VOR_FRONT_OK = java.util.regex.Pattern.compile(
        "(chair|stuhl|stool|hocker|seat|carpet|teppich|rug|mat$|decal|litter|scattered|shards|paper|blood|crack"
      + "|plant|lamp|lantern|laterne|bodybag|corpse|leiche|remains|rubble|debris|note$|zettel)");

    /** Steht eine Tür quer zur Nachbarzelle, liegt die Zelle in ihrem Durchgang. */
    boolean doorWay(int x, int y, int z) {
        for (int f = 0; f < 4; f++) {
            int dx = x + DA[f], dz = z + DD[f];
            if (tagAt(dx, y, dz) != 1) continue;
            BlockState s = get(dx, y, dz);
            String[] sp = s == null ? null : SPEC.get(s);
            // Only door states count, facing either toward the cell or away from it.
            String face = sp != null && sp[0].endsWith("_door") ? prop(sp, "facing") : null;
            if (face != null && (face.equals(dirs[f]) || face.equals(dirs[(f + 2) % 4]))) return true;
        }
        return false;
    }

    /** Reserviert die Zelle, ohne die Grundfläche als belegt zu zählen. */
    void keepFree(int x, int y, int z) {
        // The floor stays unmarked, so commit neither checks this cell nor lawns it.
        if (in(x, z) && inY(y)) reserved.set(idx(x, y, z));
    }

    /** Reserviert die Zelle und zählt die Grundfläche als belegt. */
    void reserve(int x, int y, int z) {
        if (!in(x, z) || !inY(y)) return;
        reserved.set(idx(x, y, z));
        used[z * A + x] = true;
    }

    boolean free(int x, int y, int z) {
        if (!in(x, z) || !inY(y)) return false;
        BlockState s = cell[idx(x, y, z)];
        // Free means empty (null or AIR) and not reserved.
        return (s == null || s == AIR) && !reserved.get(idx(x, y, z));
    }

    boolean freeBelow(int x, int y, int z) { return free(x, y, z); }

    boolean propBelow(int x, int y, int z, String id, int face) {
        return prop(x, y, z, id, face);
    }

    /* ===== Requisiten ===== */

    /** Abmessungen eines Requisits in Pixeln, aus der ersten Quelle, die es kennt. */
    static double[] box(String id) {
        double[] b = V6EchteBoxen.of(id);
        if (b != null) return b;
        b = V5Ruinwerk.box(id);
        if (b != null) return b;
        b = V6PropBoxes.BOXES.get(id);
        if (b == null) b = V6Zerfall.BOXES.get(id);
        if (b == null) b = PROPS.get(id);
        if (b == null) b = V6Fallen.BOXES.get(id);
        if (b == null && carHalf(id) != 0) b = carHalf(id) == 1
            ? new double[] {-16, -16, 32, 32, 32}
            : new double[] {-13, -16, 29, 32, 32};
        if (b != null) return b;
        // An unknown id counts as a full block.
        return new double[] {0, 0, 16, 16, 16}; // Vollblock als Vorgabe
    }

    List<int[]> footprint(String id, int face) {
        double[] b = box(id);
        // The 3-pixel margin stops a box that only grazes a neighbouring cell from claiming it.
        // {-16,-16,32,32} gives cells -1..1, and {0,0,16,16} gives only cell 0.
        int gx0 = (int) Math.floor((b[0] + 3.0) / 16), gx1 = (int) Math.floor((b[2] - 3.0) / 16);
        int gz0 = (int) Math.floor((b[1] + 3.0) / 16), gz1 = (int) Math.floor((b[3] - 3.0) / 16);
        /* Zu schmal für eine ganze Zelle: dann zählt die Mittelzelle. */
        if (gx0 > gx1) gx0 = gx1 = (int) Math.floor((b[0] + b[2]) / 32);
        if (gz0 > gz1) gz0 = gz1 = (int) Math.floor((b[1] + b[3]) / 32);
        String fd = dir(face);
        java.util.List<int[]> out = new ArrayList<>();
        for (int sx = Math.min(gx0, gx1); sx <= Math.max(gx0, gx1); sx++)
            for (int sz = Math.min(gz0, gz1); sz <= Math.max(gz0, gz1); sz++) {
                // The box is first turned to the prop's own facing, then into plot-local
                // coordinates by the plot's facing.
                int[] p = switch (fd) {
                    case "east" -> new int[] {-sz, sx};
                    case "south" -> new int[] {-sx, -sz};
                    case "west" -> new int[] {sz, -sx};
                    default -> new int[] {sx, sz};
                };
                out.add(worldToLocal(p[0], p[1]));
            }
        return out;
    }

    int[] worldToLocal(int dx, int dz) {
        return switch (filler.facing()) {
            case E -> new int[] {dz, -dx};
            case S -> new int[] {-dx, -dz};
            case W -> new int[] {-dz, dx};
            default -> new int[] {dx, dz};
        };
    }

    /** Merkt eine Gruppe Zellen vor der Parzelle vor. */
    void outside(java.util.List<Out> cells) { if (!cells.isEmpty()) outside.add(cells); }
    boolean outsideTaken(int x, int y, int z) {
        for (java.util.List<Out> cells : outside) for (Out c : cells) {
            if (c.a() == x && c.y() == y && c.d() == z) return true;
        }
        return false;
    }

    int worldX(int lx, int lz) { return fr.x(lx, lz); }
    int worldZ(int lx, int lz) { return fr.z(lx, lz); }

    /* ===== die Fassadenkosmetik an der ECHTEN Wand ===== */

    record Motif(String id, int w, int h) {}

    static Motif motif(String id) {
        for (Motif m : MURALS) if (m.id().equals(id)) return m;
        // An unknown id falls back to the first motif.
        return MURALS[0];
    }

    /** Plakat an der Wand: zuerst eines aus dem Plakatbestand des Orts, sonst ein eigenes. */
    boolean poster(int x, int y, int z, int wallFace, int variant, long... salt) {
        // A negative variant first tries the town's poster stock. If that has no card, no state or
        // no room, a drawn variant is used instead.
        if (variant < 0) {
            V6Plakate plakate = V6Plakate.of(dec);
            V6Plakate.Card card = plakate == null ? null : plakate.peek(0, worldX(x, z), worldZ(x, z));
            BlockState face = card == null ? null : V6Plakate.state(card, dir(wallFace), "wall", null);
            if (face != null && tiles(x, y, z, wallFace, 1, 1, (tx, ty) -> face)) {
                plakate.commit(card, worldX(x, z), y, worldZ(x, z));
                FAILS.merge("plakate@plot", 1, Integer::sum);
                return true;
            }
        }
        // The thirteen entries list 0 and 1 twice.
        int v = variant >= 0 ? variant : (new int[] {0, 1, 2, 3, 8, 9, 10, 11, 12, 14, 15, 0, 1})[rnd(13, salt)];
        BlockState face = V5Decor.b("b7_cities:missing_poster", "facing", dir(wallFace), "variant", String.valueOf(v));
        if (face == null) return false;
        V6Plakate plakate = V6Plakate.of(dec);
        V6Plakate.Card card = new V6Plakate.Card(4, v, false);
        // The same card is not hung near itself again.
        if (plakate != null && plakate.hangsNear(card, worldX(x, z), worldZ(x, z))) return false;
        if (!tiles(x, y, z, wallFace, 1, 1, (tx, ty) -> face)) return false;
        if (plakate != null) plakate.commit(card, worldX(x, z), y, worldZ(x, z));
        return true;
    }

    /**
     * Motiv an einer Wand: das erste der genannten Motive, das unter y Platz hat und
     * sich ganz aufhängen lässt.
     */
    boolean mural(int x, int y, int z, int wallFace, String... ids) {
        String facing = dir(wallFace);
        for (String id : ids) {
            Motif m = motif(id);
            // base is the bottom row, which must be at least 1. For h=3, y=3 gives 1 and is tried,
            // while y=2 gives 0 and is skipped.
            int base = y - m.h() + 1;
            if (base < 1) continue;
            // A missing part-0 model ends the whole search rather than moving on to the next
            // motif.
            if (V5Decor.b("b7_cities:graffiti_" + m.id(), "facing", facing, "part", "0") == null) return false; // Modell fehlt
            // Parts are numbered row-major from the top. With w=2 the top row is parts 0 and 1,
            // and the next row is 2 and 3.
            if (tiles(x, y, z, wallFace, m.w(), m.h(), (tx, ty) -> V5Decor.b("b7_cities:graffiti_" + m.id(),
                    "facing", facing, "part", String.valueOf(ty * m.w() + tx)))) return true;
        }
        return false;
    }

    /** Hängt w×h Tafeln vor eine feste Wand, von y aus nach unten; alles oder nichts. */
    private boolean tiles(int x, int y, int z, int wallFace, int w, int h,
                          java.util.function.BiFunction<Integer, Integer, BlockState> faces) {
        // Tiles run sideways along the wall in direction side. The wall itself is one step against
        // wallFace.
        int side = (wallFace + 3) % 4;
        int top = y;
        java.util.List<Out> solid = new java.util.ArrayList<>();
        // The first pass only checks and the second only writes, so a failing tile leaves nothing
        // behind.
        for (int ty = 0; ty < h; ty++)
            for (int tx = 0; tx < w; tx++) {
                int cx = x + tx * DA[side], cz = z + tx * DD[side], cy = top - ty;
                BlockState face = get(cx - DA[wallFace], cy, cz - DD[wallFace]); // die Wand, vor die gehängt wird
                if (face == null || face == AIR || tagAt(cx - DA[wallFace], cy, cz - DD[wallFace]) != 0) return false;
                /* Glas, Türen, Zäune, Gitter, Laub, Treppen, Stufen, Laternen und Wolle sind keine Wand. */
                String fid = idOf(face);
                if (fid.contains("pane") || fid.contains("door") || fid.contains("fence")
                    || fid.contains("bars") || fid.contains("leaves") || fid.contains("_stairs")
                    || fid.contains("_slab") || fid.contains("lantern") || fid.contains("wool")) return false;
                if (in(cx, cz)) {
                    if (!free(cx, cy, cz)) return false;
                } else if (cz >= 0 || cx < 0 || cx >= A || outsideTaken(cx, cy, cz)) return false;
            }
        for (int ty = 0; ty < h; ty++)
            for (int tx = 0; tx < w; tx++) {
                int cx = x + tx * DA[side], cz = z + tx * DD[side], cy = top - ty;
                BlockState face = faces.apply(tx, ty);
                if (face == null) continue;
                if (in(cx, cz)) set(cx, cy, cz, face);
                else solid.add(new Out(cx, cz, cy, face));
            }
        if (!solid.isEmpty()) outside(solid);
        return true;
    }

    /** Ein Aufkleber je Anlass: Plakat, Rettungszeichen oder Graffiti. */
    void decal(int x, int y, int z, int wallFace, String kind, long... salt) {
        switch (kind) {
            case "poster" -> poster(x, y, z, wallFace, -1, salt);
            case "rescue" -> mural(x, y + 1, z, wallFace,
                (new String[] {"rescue_x_a", "rescue_x_b", "rescue_x_c"})[rnd(3, salt)]);
            default -> {
                String[] tags = {"smiley", "tally", "skull", "heart", "crew_tag",
                    "hilfe", "kein_essen", "gott_hilf_uns", "sie_kommen_nachts", "wir_leben_noch"};
                String tag = tags[rnd(tags.length, salt)];
                // zwei kleine Motive als Ersatz, falls das gewählte keinen Platz hat
                mural(x, y + 1, z, wallFace, tag, "smiley", "tally");
            }
        }
    }

    /**
     * Übergibt das Gebäude an die Welt. Scheitert, wenn eine belegte Zelle nicht frei ist
     * oder am Tor liegt; Zellen vor der Parzelle werden gruppenweise verworfen.
     */
    boolean commit() {
        B7V6Ordnung.ordne(this);
        stairShapes();
        for (int z = 0; z < D; z++)
            for (int x = 0; x < A; x++) {
                // The whole building is rejected before anything is written. The failure is
                // counted under the first matching reason: gate, outside, taken, else scene.
                if ((floor[z * A + x] != null || used[z * A + x])
                    && (!fr.free(x, z) || dec.nearGate(fr.x(x, z), fr.z(x, z)))) {
                    int wx = fr.x(x, z), wz = fr.z(x, z);
                    FAILS.merge(filler.kind() + (dec.nearGate(wx, wz) ? ":gate"
                        : !dec.inside(wx, wz) ? ":outside" : !dec.open(wx, wz) ? ":taken" : ":scene"), 1, Integer::sum);
                    return false;
                }
            }
        for (int z = 0; z < D; z++)
            for (int x = 0; x < A; x++)
                if (used[z * A + x] && floor[z * A + x] == null && !wild[z * A + x]) floor[z * A + x] = lawn();

        Map<Long, BlockState[]> columns = new HashMap<>();
        for (java.util.List<Out> cells : outside) {
            boolean ok = true;
            for (Out o : cells) {
                int wx = fr.x(o.a(), o.d()), wz = fr.z(o.a(), o.d());
                // One bad cell drops its whole group. Cells must lie in front of the plot (d<0),
                // within 0..A-1, inside and open, and away from the gate.
                if (o.d() >= 0 || o.a() < 0 || o.a() >= A || !dec.inside(wx, wz) || !dec.open(wx, wz)
                    || dec.nearGate(wx, wz)) { ok = false; break; }
            }
            if (!ok) continue;
            for (Out o : cells) {
                // The key holds a in the high 32 bits and d in the low 32. d is masked so that a
                // negative d cannot spill into a. For a=3 and d=-2, key>>32 gives 3 back and
                // intValue() gives -2.
                long key = ((long) o.a() << 32) ^ (o.d() & 0xffffffffL);
                BlockState[] col = columns.get(key);
                // A column grows to the highest y claimed. Index y-1 means outside cells start at
                // y=1. The first accepted group to claim a cell keeps it.
                if (col == null || col.length < o.y()) {
                    BlockState[] grown = new BlockState[Math.max(o.y(), col == null ? 0 : col.length)];
                    if (col != null) System.arraycopy(col, 0, grown, 0, col.length);
                    col = grown;
                    columns.put(key, grown);
                }
                if (col[o.y() - 1] == null) col[o.y() - 1] = o.state();
            }
        }

        // Zugangswege bis zu sechs Zellen vor die Parzelle, bis Weg, Straße oder Belegtes kommt
        for (Integer way : ways) {
            int x = way;
            // The path is at most six cells long. It stops at the first cell that is outside,
            // already walk or road, or not open.
            for (int z = -1; z >= -6; z--) {
                int wx = fr.x(x, z), wz = fr.z(x, z);
                if (!dec.inside(wx, wz) || dec.raster.walk[wx + wz * dec.w] || dec.raster.road[wx + wz * dec.w]
                    || !dec.open(wx, wz)) break;
                dec.groundAt(wx, wz, wayStone, (byte) 7);
            }
        }
        for (Map.Entry<Long, BlockState[]> e : columns.entrySet()) {
            int x = (int) (e.getKey() >> 32);
            int z = e.getKey().intValue();
            dec.buildingColumn(fr.x(x, z), fr.z(x, z), e.getValue());
        }

        for (int z = 0; z < D; z++)
            for (int x = 0; x < A; x++) {
                BlockState ground = floor[z * A + x];
                if (ground != null) fr.ground(x, z, ground, (byte) 4);
                int top = 0;
                // The column runs from y=1 up to the highest filled cell, and empty cells below
                // that top pass through as null. bottom is the deepest filled cell in -6..-1.
                for (int y = 29; y >= 1; y--) if (cell[idx(x, y, z)] != null) { top = y; break; }
                int bottom = 0;
                for (int y = -6; y <= -1; y++) if (cell[idx(x, y, z)] != null) { bottom = y; break; }
                if (top > 0) {
                    BlockState[] col = new BlockState[top];
                    for (int y = 1; y <= top; y++) col[y - 1] = cell[idx(x, y, z)];
                    dec.buildingColumn(fr.x(x, z), fr.z(x, z), col);
                }
                if (bottom < 0) {
                    ArrayList<BlockState> below = new ArrayList<>();
                    for (int y = -1; y >= bottom; y--) below.add(cell[idx(x, y, z)]);
                    dec.cellar(fr.x(x, z), fr.z(x, z), below);
                }
            }
        litterFree();
        return true;
    }

    /** Hält Türen, Tore, reservierte Zellen und Zugangswege frei von Streugut. */
    private void litterFree() {
        for (int z = 0; z < D; z++)
            for (int x = 0; x < A; x++) {
                BlockState s = cell[idx(x, 1, z)];
                // Doors (tag 1) and gates clear a 3×3 area. A reserved but empty cell clears only
                // itself. Way cells are always cleared six deep, even where the path stopped
                // earlier.
                if (tagAt(x, 1, z) == 1 || (s != null && idOf(s).endsWith("_gate"))) {
                    for (int dx = -1; dx <= 1; dx++)
                        for (int dz = -1; dz <= 1; dz++)
                            dec.keepLitterFree(fr.x(x + dx, z + dz), fr.z(x + dx, z + dz));
                } else if (s == null && reserved.get(idx(x, 1, z))) {
                    dec.keepLitterFree(fr.x(x, z), fr.z(x, z));
                }
            }
        for (Integer way : ways) {
            int x = way;
            for (int z = -1; z >= -6; z--) dec.keepLitterFree(fr.x(x, z), fr.z(x, z));
        }
    }

    /** Wäscheleine zwischen zwei Pfosten von x0 bis x1 in Zeile z. */
    void washingLine(int x0, int x1, int z, BlockState post, long salt) {
        // There must be at least one cell between the posts. The whole span is checked free up to
        // y=3 before the posts are set.
        if (x1 - x0 < 2 || post == null) return;
        for (int x = x0; x <= x1; x++) for (int y = 1; y <= 3; y++) if (!free(x, y, z)) return;
        for (int y = 1; y <= 3; y++) { set(x0, y, z, post); set(x1, y, z, post); }
        // If the clothesline is placed, no tripwire is strung.
        if (clothesline(x0 + 1, z, x1 - 1, z, 0, salt)) return;
        BlockState wire = axisA.equals("x")
            ? b("tripwire", "attached", "true", "east", "true", "west", "true", "powered", "false")
            : b("tripwire", "attached", "true", "north", "true", "south", "true", "powered", "false");
        for (int x = x0 + 1; x < x1; x++) {
            if (wire != null) set(x, 3, z, wire);
            if (chance(0.7, x, z, salt)) prop(x, 2, z, "hangingclothes", 0);
            else mark(x, 2, z);
        }
    }
}

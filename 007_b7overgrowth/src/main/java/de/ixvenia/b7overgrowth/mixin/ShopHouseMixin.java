/*
 * Turns shop ground floors built by the city generator's house class into typed shops, hooking the
 * house's furnishing methods. b7$decide picks a shop kind at the start of furnish, and every later
 * hook that reads b7$kind does nothing while it is null, so the house is then furnished as before.
 * With a kind set, the hooks swap the furniture list, raise the furnish amount, put items on the
 * counter and send "*m:" placement types to the Machines planner. That planner calls back through
 * b7$snapshot, b7$keepsWay and b7$write. Gate and grille writing runs only when b7$gates is
 * called, once per house.
 */
package de.ixvenia.b7overgrowth.mixin;

import com.ixnovik.cities.city.v5.runtime.V6Bauten;
import com.ixnovik.cities.city.v5.runtime.V6Haus;
import com.ixnovik.cities.city.v5.runtime.V6Schilder;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import de.ixvenia.b7overgrowth.gen.GateBlocks;
import de.ixvenia.b7overgrowth.gen.MachineBlocks;
import de.ixvenia.b7overgrowth.gen.Machines;
import de.ixvenia.b7overgrowth.gen.ShopKinds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.ixnovik.cities.city.v5.runtime.V6Haus$House", remap = false)
abstract class ShopHouseMixin implements ShopKinds.Kind, Machines.Env, ShopKinds.Gates {

    /**
     * Outer house instance; its grid field g is the block grid that every method here reads and
     * writes.
     */
    @Shadow @Final V6Haus this$0;
    @Shadow @Final int ia0, ia1, id0, id1, d0, d1, story;
    @Shadow @Final long k;
    @Shadow @Final boolean shop;
    @Shadow @Final int cond;
    @Shadow int doorA;
    @Shadow boolean barred;

    @Shadow abstract V6Haus.Style style();
    @Shadow private boolean put(int a, int y, int b, String t, int f) { throw new AssertionError(); }
    @Shadow private boolean keepsWay(int y, List<int[]> o) { throw new AssertionError(); }
    @Shadow private void keep(int a, int y, int b) { throw new AssertionError(); }
    @Shadow private boolean place(String t, int ix0, int iz0, int ix1, int iz1, int lvl, int i, int r,
            List<int[]> o) { throw new AssertionError(); }

    /**
     * Null means untyped; the list, counter, machine, size and gate hooks all return early on
     * null.
     */
    @Unique private String b7$kind;
    /**
     * Created lazily by the first machine placement; Machines.place appends to it, and the dump
     * reads it to print machine letters.
     */
    @Unique private java.util.List<Machines.Placed> b7$machines;
    /**
     * Set by the first b7$snapshot so only that first room is dumped as B7_MAP.
     */
    @Unique private boolean b7$mapped;
    @Unique private boolean b7$ended;
    @Unique private boolean b7$gatesDone;
    @Unique private String b7$why = "";

    @Override
    public String b7$shopKind() { return b7$kind; }

    /**
     * Runs before the game's furnish, so the kind is known before furniture, special and place are
     * asked for this room.
     */
    @Inject(method = "furnish", at = @At("HEAD"), require = 0, remap = false)
    private void b7$decide(String type, int ix0, int iz0, int ix1, int iz1, int lvl, int i, CallbackInfo ci) {
        // Decides only for shop houses, only for room index 0 with role "laden", and only once per
        // house.
        if (!shop || i != 0 || b7$kind != null || !"laden".equals(type)) return;
        try {
            b7$kind = b7$choose();
            ShopKinds.decided(b7$kind);
            V6Bauten g = this$0.g;
            // The room corners are converted to world coordinates before they are handed on with
            // the condition value.
            ShopKinds.room(b7$kind, g.worldX(ix0, iz0), g.worldZ(ix0, iz0),
                    g.worldX(ix1, iz1), g.worldZ(ix1, iz1), cond);
        } catch (Throwable t) {
            // Any failure while choosing leaves the house untyped, so the game's own shop
            // furnishing runs unchanged.
            b7$kind = null;
        }
    }

    /**
     * Chooses a kind in up to four steps: a forced kind from the house hash, then a sign choice
     * limited by the width of the facade run beside the door, then for ALTBAU houses a second try
     * among kinds with a NOSE_FOR entry, and finally a plain hash pick.
     */
    @Unique private String b7$choose() {
        V6Bauten g = this$0.g;
        String hint = ShopKinds.forced(g.h(k, 0x1BC1L));
        if (hint != null) return hint;

        String style = style().name();
        boolean base = style.equals("ALTBAU");
        // ALTBAU and STADT styles have their own shop pools; every other style uses the WOHN pool.
        String[] allowed = ShopKinds.allowed(base ? V6Schilder.ALTBAU_SHOPS
                : style.equals("STADT") ? V6Schilder.STADT_SHOPS : V6Schilder.WOHN_SHOPS);

        int row = story;
        int wz = d0 - 1;
        int wx = g.worldX(doorA, wz);
        int wzw = g.worldZ(doorA, wz);
        V6Schilder.Town town = V6Schilder.town(g.decor());
        long rnd = g.h(k, 0x1BC0L);
        int[] run = V6Schilder.run(g, ia0, ia1, row, wz, doorA);
        int wide = run == null ? 0 : run[1] - run[0] + 1;
        // A run of 4 cells gives wide = 4 and caps the sign width at 4; a run of 2 gives wide = 2,
        // below 3, so no sign kind is picked here.
        String pick = wide < 3 ? null
                : V6Schilder.choose(town, allowed, Math.min(5, wide), rnd, wx, wzw);
        if (pick == null && base) {
            // Counts first so the array of hanging kinds is sized exactly, then fills it in a
            // second pass.
            int n = 0;
            for (String s : allowed) if (V6Schilder.NOSE_FOR.containsKey(s)) n++;
            String[] hanging = new String[n];
            int w = 0;
            for (String s : allowed) if (V6Schilder.NOSE_FOR.containsKey(s)) hanging[w++] = s;
            // 99 is passed as the width cap here, where the first try used at most 5.
            pick = V6Schilder.choose(town, hanging, 99, rnd, wx, wzw);
        }
        // floorMod keeps the index in range for a negative hash, e.g. rnd = -7 with 3 kinds gives
        // index 2. An empty pool throws here, and b7$decide's catch turns that into no kind.
        if (pick == null) return allowed[Math.floorMod(rnd, allowed.length)];
        // Only a kind picked by V6Schilder.choose is marked in the town at the door's world
        // position; the hash fallback above is not.
        town.mark(pick, wx, wzw);
        return pick;
    }

    @Inject(method = "furniture", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void b7$list(String role, CallbackInfoReturnable<String[]> cir) {
        // Only the "laden" role of a typed shop is replaced; if the kind has no list, the game's
        // list stays.
        if (b7$kind == null || !"laden".equals(role)) return;
        String[] list = ShopKinds.list(b7$kind);
        if (list != null) cir.setReturnValue(list);
    }

    @Inject(method = "special", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void b7$special(String type, int ix0, int iz0, int ix1, int iz1, int lvl, int i,
            int r, java.util.List<int[]> o, CallbackInfoReturnable<Boolean> cir) {
        // "b7seating" is answered entirely here and cancels the game's method; every other type
        // passes through.
        if ("b7seating".equals(type)) cir.setReturnValue(b7$seating(ix0, iz0, ix1, iz1, lvl, i, r));
    }

    /** The shop's working kit goes on the counter once the game has placed it. */
    @Inject(method = "special", at = @At("RETURN"), require = 0, remap = false)
    private void b7$counterTop(String type, int ix0, int iz0, int ix1, int iz1, int lvl, int i,
            int r, java.util.List<int[]> o, CallbackInfoReturnable<Boolean> cir) {
        // Runs after the game's own counter handling and acts only when that call returned true,
        // so items are never put where no counter was built.
        if (b7$kind == null || !"counter".equals(type)) return;
        if (!Boolean.TRUE.equals(cir.getReturnValue())) return;
        try {
            b7$counterItems(ix0, iz0, ix1, iz1, lvl);
        } catch (Throwable ignored) {
        }
    }

    /** One table with a chair on each side, kept away from the counter band. */
    @Unique private boolean b7$seating(int ix0, int iz0, int ix1, int iz1, int lvl, int i, int r) {
        V6Bauten g = this$0.g;
        // Needs ix1 - ix0 >= 4 and iz1 - iz0 >= 3, so a table with a chair on each side fits with
        // a border cell left on each side.
        if (ix1 - ix0 < 4 || iz1 - iz0 < 3) return false;
        // Same band row as b7$counterItems uses for the counter, at most two rows in from iz0.
        int band = Math.min(iz1 - 1, iz0 + 2);
        int w = ix1 - ix0 - 1;
        int h = iz1 - iz0 - 1;
        // w and h count the inner cells without the border, and the random offset makes the scan
        // start at a seeded cell and wrap. Example: ix0 = 0, ix1 = 6 and iz0 = 0, iz1 = 5 give w =
        // 5, h = 4 and 20 cells. Cell 7 maps to x = 3, z = 2, which lies in the band (band = 2)
        // and is skipped.
        int off = g.rnd(Math.max(1, w * h), k, i, r, 0x1C21L);
        for (int t = 0; t < w * h; t++) {
            int cell = (t + off) % (w * h);
            int x = ix0 + 1 + cell % w;
            int z = iz0 + 1 + cell / w;
            // Rows within one of the counter band are left clear.
            if (Math.abs(z - band) <= 1) continue;
            // A chair may not sit on ix0 or ix1, so x must stay two cells away from both edges.
            if (x - 1 <= ix0 || x + 1 >= ix1) continue;
            boolean room = true;
            for (int dx = -1; dx <= 1 && room; dx++) {
                room &= g.free(x + dx, lvl, z) && g.free(x + dx, lvl + 1, z)
                        && !g.near(x + dx, lvl, z);
                // The rows in front of and behind the three cells must also be free, so the set
                // can be reached.
                room &= g.free(x + dx, lvl, z - 1) && g.free(x + dx, lvl, z + 1);
            }
            if (!room) continue;
            // The three cells are only used if the game's keepsWay check accepts them at this
            // level.
            if (!keepsWay(lvl, List.of(new int[] {x - 1, z}, new int[] {x, z},
                    new int[] {x + 1, z}))) continue;
            // The table decides success; the two chairs are placed without checking their results.
            if (!put(x, lvl, z, "table", 0)) continue;
            put(x - 1, lvl, z, "chair", 1);
            put(x + 1, lvl, z, "chair", 3);
            ShopKinds.SEATING.incrementAndGet();
            return true;
        }
        return false;
    }

    /** Counter items stand on the counter the game itself built. */
    @Unique private void b7$counterItems(int ix0, int iz0, int ix1, int iz1, int lvl) {
        // The kind's counter items, placed left to right, one per counter cell.
        String[] item = ShopKinds.counter(b7$kind);
        if (item == null || item.length == 0) return;
        V6Bauten g = this$0.g;
        int row = Math.min(iz1 - 1, iz0 + 2);
        // Looks at the first three cells from the left wall. If the street door falls in that
        // window, the right three are used instead. Example: ix0 = 0, ix1 = 8, doorA = 2 gives
        // 1..3 at first, then 5..7.
        int from = ix0 + 1, to = Math.min(ix1 - 1, ix0 + 3);
        if (doorA >= from && doorA <= to) {
            from = Math.max(ix0 + 1, ix1 - 3);
            to = ix1 - 1;
        }
        int placed = 0;
        for (int x = from; x <= to && placed < item.length; x++) {
            BlockState below = g.get(x, lvl, row);
            if (below == null) continue;
            String id0 = BuiltInRegistries.BLOCK.getKey(below.getBlock()).toString();
            // Only kitchen-drawer or desk blocks count as counter tops.
            if (!id0.contains("kitchen_drawer") && !id0.contains("desk")) continue;
            if (!g.free(x, lvl + 1, row)) continue;
            if (g.prop(x, lvl + 1, row, item[placed], 0))
                ShopKinds.COUNTER_ITEMS.incrementAndGet();
            // The index advances even when prop fails, so each item is tried once and the next
            // cell gets the next item.
            placed++;
        }
    }

    @Inject(method = "place", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void b7$machine(String type, int ix0, int iz0, int ix1, int iz1, int lvl, int i, int r,
            List<int[]> o, CallbackInfoReturnable<Boolean> cir) {
        // Only takes over types whose text starts with "*m:" in a typed shop; once past this check
        // it always cancels with its own result.
        if (b7$kind == null || !type.startsWith("*m:")) return;
        boolean ok = false;
        try {
            if (b7$machines == null) b7$machines = new java.util.ArrayList<>();
            V6Bauten g = this$0.g;
            int n = 0;
            // "||" separates alternatives, tried in order until one succeeds.
            for (String one : type.split("\\|\\|")) {
                if (one.startsWith("*m:")) {
                    // Condition 1 gives density 0.8, condition 3 gives 0.4, and any other value
                    // gives 0.2.
                    double density = cond == 1 ? 0.8 : cond == 3 ? 0.4 : 0.2;
                    // n counts machine alternatives, so each one gets its own seed.
                    long seed = g.h(k, i, r, ix0, 0x238CL + n++);
                    /* A room ending one row short of id1 is stretched to it; the wall spots */
                    /* are then rebuilt for the larger room.                                 */
                    int ez1 = iz1 + 1 == id1 ? iz1 + 1 : iz1;
                    // When the room is stretched, the wall spots are rebuilt by b7$spots for the
                    // larger room; otherwise the game's spot list o is passed through.
                    ok = Machines.place(this, one, ix0, iz0, ix1, ez1, lvl,
                            ez1 == iz1 ? o : b7$spots(ix0, iz0, ix1, ez1, lvl), seed, density,
                            b7$machines, MachineBlocks::def);
                    // The newest entry in b7$machines is read as the machine just placed.
                    if (ok) ShopKinds.machinePlaced(b7$machines.get(b7$machines.size() - 1).def.id);
                    else ShopKinds.MACHINE_MISS.incrementAndGet();
                } else {
                    // The call runs the game's place again, and this hook then returns at once
                    // because the alternative does not start with "*m:".
                    ok = place(one, ix0, iz0, ix1, iz1, lvl, i, r, o);
                    if (ok) ShopKinds.FALLBACKS.incrementAndGet();
                }
                if (ok) break;
            }
        } catch (Throwable t) {
            ok = false;
        }
        // Machines.why() is attached to the debug miss record.
        if (!ok && ShopKinds.DEBUG) ShopKinds.miss(b7$kind, type + " " + Machines.why());
        cir.setReturnValue(ok);
    }

    /** A typed shop raises the first Math.max in furnish to at least 60. */
    @WrapOperation(method = "furnish", at = @At(value = "INVOKE", target = "Ljava/lang/Math;max(II)I",
            ordinal = 0), require = 0, remap = false)
    private int b7$want(int area, int ratio, Operation<Integer> orig, @Local(argsOnly = true) String role) {
        // Example: a game value of 24 becomes 60 for a typed shop, while 75 stays 75; untyped
        // houses and other roles keep the game's value.
        int n = orig.call(area, ratio);
        return b7$kind != null && "laden".equals(role) ? Math.max(n, 60) : n;
    }

    /**
     * Builds wall spots as {x, z, facing, open} from the ring cells outside each side. The room's
     * corner cells are checked twice, once against each of their two outer neighbours, each time
     * with a different facing.
     */
    @Unique private java.util.List<int[]> b7$spots(int ix0, int iz0, int ix1, int iz1, int lvl) {
        V6Bauten g = this$0.g;
        java.util.ArrayList<int[]> out = new java.util.ArrayList<>();
        for (int x = ix0; x <= ix1; x++) {
            b7$spot(out, x, iz0, x, iz0 - 1, 2, lvl);
            b7$spot(out, x, iz1, x, iz1 + 1, 0, lvl);
        }
        for (int z = iz0; z <= iz1; z++) {
            b7$spot(out, ix0, z, ix0 - 1, z, 1, lvl);
            b7$spot(out, ix1, z, ix1 + 1, z, 3, lvl);
        }
        return out;
    }

    @Unique private void b7$spot(java.util.List<int[]> out, int x, int z, int ox, int oz,
            int facing, int lvl) {
        V6Bauten g = this$0.g;
        // A neighbour with no block, or with tag 1, 2 or 3 (shown as D, L and S in the dump),
        // yields no spot.
        BlockState ring = g.get(ox, lvl, oz);
        byte tag = g.tagAt(ox, lvl, oz);
        if (ring == null) return;
        if (tag == 1 || tag == 2 || tag == 3) return;
        // A spot counts as open when either of the two cells above the neighbour has tag 4.
        boolean open = g.tagAt(ox, lvl + 1, oz) == 4 || g.tagAt(ox, lvl + 2, oz) == 4;
        out.add(new int[] {x, z, facing, open ? 1 : 0});
    }

    /** Debug map of the shop floor and its ring: X right, Z down. */
    @Unique private void b7$dump(String tag, int ix0, int iz0, int ix1, int iz1, int lvl) {
        // Builds the string only in debug mode; every cell of the room plus a one-cell ring gets
        // one character.
        if (!ShopKinds.DEBUG) return;
        V6Bauten g = this$0.g;
        StringBuilder sb = new StringBuilder(tag).append(" kind=").append(b7$kind)
                .append(' ').append(ix1 - ix0 + 1).append('x').append(iz1 - iz0 + 1);
        for (int z = iz0 - 1; z <= iz1 + 1; z++) {
            sb.append("\n  ");
            for (int x = ix0 - 1; x <= ix1 + 1; x++) {
                byte tag0 = g.tagAt(x, lvl, z);
                boolean ring = x < ix0 || x > ix1 || z < iz0 || z > iz1;
                char ch = 0;
                // Machine cells at height offset 0 take priority over the tag and free-cell
                // letters.
                if (b7$machines != null) for (Machines.Placed p : b7$machines) {
                    for (int[] c : p.cells) if (c[1] == 0 && c[0] == x && c[2] == z)
                        ch = b7$letter(p.def.id);
                }
                // Ring cells show 'w' when tag 4 sits one or two above and '#' otherwise. Inside
                // cells show ' ' or 'n' when they and the cell above are free, '#' for a block,
                // and '.' otherwise.
                if (ch == 0) ch = tag0 == 1 ? 'D' : tag0 == 2 ? 'L' : tag0 == 3 ? 'S'
                        : ring ? (g.tagAt(x, lvl + 1, z) == 4 || g.tagAt(x, lvl + 2, z) == 4
                                ? 'w' : '#')
                        : g.free(x, lvl, z) && g.free(x, lvl + 1, z)
                                ? (g.near(x, lvl, z) ? 'n' : ' ')
                                : g.get(x, lvl, z) != null && g.get(x, lvl, z) != V6Bauten.AIR
                                        ? '#' : '.';
                sb.append(ch);
            }
        }
        if (b7$machines != null) for (Machines.Placed p : b7$machines) {
            // col and row count from 1 at the room's first inner cell.
            sb.append("\n  ").append(b7$letter(p.def.id)).append(' ').append(p.def.id)
                    .append(" f=").append(p.f).append(" col=").append(p.aa - ix0 + 1)
                    .append(" row=").append(p.ad - iz0 + 1).append(" mode=").append(p.mode);
        }
        ShopKinds.log(sb.toString());
    }

    @Unique private static char b7$letter(String id) {
        // Matching uses contains and takes the first hit, so "gondola_end" must come before
        // "gondola" or ends would print as 'G'.
        for (String[] m : new String[][] {
                {"gondola_end", "e"}, {"gondola", "G"}, {"cooler_wall", "W"},
                {"cooler_island", "I"}, {"checkout", "K"}, {"eas_gate", "E"},
                {"produce", "P"}, {"cart_corral", "R"}, {"bottle_return", "B"},
                {"crate_stack", "c"}, {"tobacco", "T"}, {"magazine", "M"},
                {"bakery", "b"}, {"pinball", "p"}, {"cabinet", "a"}, {"racer", "r"},
                {"claw", "l"}, {"dance", "d"}, {"air_hockey", "h"}, {"kicker", "k"},
                {"basketball", "s"}, {"prize_counter", "Z"}, {"prize_shelf", "z"},
                {"token", "o"}, {"bench", "="}, {"photo", "f"}})
            if (id.contains(m[0])) return m[1].charAt(0);
        // Ids with one of four prefixes get their letter from Machines; anything else prints '?'.
        return id.startsWith("gastro_") || id.startsWith("fach_")
                || id.startsWith("dienst_") || id.startsWith("laden2_")
                ? Machines.debugLetter(id) : '?';
    }

    @Inject(method = "furnish", at = @At("TAIL"), require = 0, remap = false)
    private void b7$end(String type, int ix0, int iz0, int ix1, int iz1, int lvl, int i, CallbackInfo ci) {
        // Logs the final layout once per house, after the game's furnishing of the first shop room
        // has finished.
        if (b7$kind == null || i != 0 || !"laden".equals(type) || b7$ended) return;
        b7$ended = true;
        try {
            b7$dump("B7_END", ix0, iz0, ix1, iz1, lvl);
        } catch (Throwable ignored) { }
    }

    /** Snapshot of the room and its ring for the machine planner; the first one is dumped as a map. */
    @Override
    public Machines.Room b7$snapshot(int ix0, int iz0, int ix1, int iz1, int lvl,
            List<int[]> o) {
        // Doors are the cells in the row just before iz0 tagged 1, listed by x.
        V6Bauten g = this$0.g;
        java.util.ArrayList<Integer> doors = new java.util.ArrayList<>();
        for (int x = ix0; x <= ix1; x++)
            if (g.tagAt(x, lvl, iz0 - 1) == 1) doors.add(x);
        int[] dx = new int[doors.size()];
        for (int i = 0; i < dx.length; i++) dx[i] = doors.get(i);
        Machines.Room r = new Machines.Room(ix0, iz0, ix1, iz1, dx);
        // The three-entry arrays hold levels lvl to lvl + 2 and are refilled for each cell before
        // it is passed to r.cell.
        boolean[] free7 = new boolean[3], open7 = new boolean[3];
        byte[] tag7 = new byte[3];
        for (int x = ix0 - 1; x <= ix1 + 1; x++)
            for (int z = iz0 - 1; z <= iz1 + 1; z++) {
                for (int dy = 0; dy < 3; dy++) {
                    free7[dy] = g.free(x, lvl + dy, z);
                    BlockState b = g.get(x, lvl + dy, z);
                    open7[dy] = b == null || b == V6Bauten.AIR;
                    tag7[dy] = g.tagAt(x, lvl + dy, z);
                }
                r.cell(x, z, free7, open7, tag7, g.near(x, lvl, z));
            }
        // The fourth field of each spot is 1 for open and anything else for closed.
        for (int[] spot : o) r.spot(spot[0], spot[1], spot[2], spot[3] == 1);
        if (!b7$mapped) {
            b7$mapped = true;
            b7$dump("B7_MAP", ix0, iz0, ix1, iz1, lvl);
        }
        return r;
    }

    @Override
    public boolean b7$keepsWay(int lvl, java.util.List<int[]> o) { return keepsWay(lvl, o); }

    @Override
    public void b7$write(int lvl, Machines.Placed p) {
        // Cells are {x, height offset, z, part}. All states are resolved before any block is
        // written, so a machine is written either whole or not at all.
        V6Bauten g = this$0.g;
        String facing = g.dir(p.f);
        BlockState[] blocks = new BlockState[p.cells.length];
        for (int i = 0; i < blocks.length; i++) {
            blocks[i] = MachineBlocks.state(p.def.id, p.cells[i][3], facing, p.state);
            if (blocks[i] == null) return;          /* a machine we failed to draw does not exist */
        }
        for (int i = 0; i < blocks.length; i++)
            g.set(p.cells[i][0], lvl + p.cells[i][1], p.cells[i][2], blocks[i]);
        ShopKinds.mach(b7$kind, p.def.id, facing, g.worldX(p.aa, p.ad), g.worldZ(p.aa, p.ad),
                p.mode, p.state);
        // Keep entries hold {x, z} at the machine's level.
        for (int[] c : p.keep) keep(c[0], lvl, c[1]);
    }

    // --- Key-switched gate over the street door and grilles over the windows ------------------
    //
    // Written after the furnishing, over the shop's own front openings.

    @Override
    public void b7$gates(Object o) {
        // Skipped when already done, for untyped or non-shop houses, for barred ones, and for
        // condition 1 or 2. The flag is set before the work, so a failure is not retried.
        if (b7$gatesDone || b7$kind == null || !shop || barred || cond == 1 || cond == 2) return;
        b7$gatesDone = true;
        try {
            b7$shopGates((V6Bauten) o);
        } catch (Throwable t) {
            ShopKinds.log("B7_GATE error " + t);
        }
    }

    @Unique private void b7$skip(String why) {
        ShopKinds.GATE_SKIPPED.incrementAndGet();
        ShopKinds.log("B7_GATE_SKIP kind=" + b7$kind + ' ' + why);
    }

    /**
     * Any block id containing "door" counts, except trapdoors.
     */
    @Unique private static boolean b7$isDoorState(BlockState s) {
        if (s == null || s == V6Bauten.AIR) return false;
        String id = V6Bauten.idOf(s);
        return id.contains("door") && !id.contains("trapdoor");
    }

    /** Null and AIR both count as empty. */
    @Unique private static boolean b7$empty(BlockState s) { return s == null || s == V6Bauten.AIR; }
    /**
     * Solid here means any non-empty block in the facade row inside the lot.
     */
    @Unique private boolean b7$solid(V6Bauten g, int x, int y) {
        return g.in(x, d0) && !b7$empty(g.get(x, y, d0));
    }

    @Unique private boolean b7$wall(V6Bauten g, int x, int y) {
        // A plain wall cell needs tag 0 and a full wall block.
        return g.in(x, d0) && g.tagAt(x, y, d0) == 0
                && V6Schilder.fullWall(g.get(x, y, d0));
    }

    /** What sits in front of the facade: 0 nothing, 1 wool, 2 sign, 3 anything else. */
    @Unique private int b7$front(V6Bauten g, int x, int y) {
        // Outside the lot the answer comes from the grid through its ShopKinds.Grid interface, so
        // g must implement it.
        if (!g.in(x, d0 - 1)) return ((ShopKinds.Grid) g).b7$outside(x, y, d0 - 1);
        BlockState b = g.get(x, y, d0 - 1);
        if (b7$empty(b)) return 0;
        String id = V6Bauten.idOf(b);
        return id.contains("wool") ? 1 : id.contains("sign") ? 2 : 3;
    }

    /** null if the opening can take a gate plane; otherwise the condition that failed */
    @Unique private String b7$planeFits(V6Bauten g, int px, int py, int w, int h, boolean door) {
        int ht = py + h;
        for (int a = 0; a < w; a++) {
            int x = px + a;
            if (!g.in(x, d0)) return "out-of-lot";
            for (int y = py; y < py + h; y++) {
                if (door ? !b7$isDoorState(g.get(x, y, d0)) : g.tagAt(x, y, d0) != 4)
                    return (door ? "no-door(y" : "no-window(y") + y + ")";
            }
            if (!b7$wall(g, x, ht))                return "box-cell(y" + ht + "):"
                    + (b7$empty(g.get(x, ht, d0)) ? "air" : V6Bauten.idOf(g.get(x, ht, d0)));
            if (b7$front(g, x, ht) >= 2 && !ShopKinds.GATE_BEHIND_SIGN)
                return "box-hung(y" + ht + ",a" + x + "):" + (g.in(x, d0 - 1)
                        ? V6Bauten.idOf(g.get(x, ht, d0 - 1))
                        : ((ShopKinds.Grid) g).b7$outsideId(x, ht, d0 - 1));
            // A door needs a block at y 0 or a used cell below it; a window needs a solid cell
            // under its lowest row.
            if (door ? g.get(x, 0, d0) == null && !g.used(x, d0) : !b7$solid(g, x, py - 1))
                return "no-sill";
        }
        for (int side = -1; side <= 1; side += 2) {
            int x = side < 0 ? px - 1 : px + w;
            if (!g.in(x, d0)) return "side-out-of-lot";
            for (int y = py; y <= ht; y++) {
                boolean removed = g.tagAt(x, y, d0) == 4;
                // Door sides may be solid or tagged 4. Window sides must be solid, and tag 4 is
                // allowed only in the box row.
                if (door ? !(b7$solid(g, x, y) || removed)
                        : !(b7$solid(g, x, y) && (!removed || y == ht)))
                    return (door ? "side-open(y" : "side-partial(y") + y + ")";
            }
        }
        return null;
    }

    /** Someone can stand here: levels 1 and 2 hold nothing but carpet or a door mat, and no tag 3 */
    @Unique private boolean b7$standable(V6Bauten g, int x, int z) {
        // Checks heights 1 and 2 only, and a cell outside the lot is never standable.
        if (!g.in(x, z)) return false;
        for (int y = 1; y <= 2; y++) {
            BlockState b = g.get(x, y, z);
            if (!b7$empty(b) && !V6Bauten.idOf(b).contains("carpet")
                    && !V6Bauten.idOf(b).contains("door_mat"))
                return false;
            if (g.tagAt(x, y, z) == 3) return false;
        }
        return true;
    }

    /** Cells beside the door on the inside of a full front wall that can carry the key switch */
    @Unique private List<int[]> b7$switchCells(V6Bauten g) {
        List<int[]> out = new java.util.ArrayList<>();
        // Height 2 is tried first, then 1, with offsets alternating sides and growing from the
        // door, so the list comes out in order of preference.
        for (int y = 2; y >= 1; y--)
            for (int d : new int[] {1, -1, 2, -2, 3, -3}) {
                int x = doorA + d;
                if (x < ia0 || x > ia1) continue;
                // The inside cell must be empty with tag 0, and the facade cell behind it must be
                // a full wall with tag 0.
                if (!b7$empty(g.get(x, y, id0)) || g.tagAt(x, y, id0) != 0
                        || g.tagAt(x, y, d0) != 0
                        || !V6Schilder.fullWall(g.get(x, y, d0))) continue;
                // It is enough for someone to stand in front of the cell or beside it along the
                // inside row.
                if (b7$standable(g, x, id0 + 1) || b7$standable(g, x - 1, id0)
                        || b7$standable(g, x + 1, id0))
                    out.add(new int[] {x, y});
            }
        return out;
    }

    /**
     * Mean squared distance from the switch to the cells of an opening, with the depth between the
     * two rows added each time. Example: a switch at (doorA + 1, 2) against the door at rows 1..2
     * gives ((1 + 1) + (1 + 0)) / 2 + dz² = 1.5 + dz².
     */
    @Unique private double b7$mean(int sx, int sy, int wx, int wy, int w, int h) {
        double d = 0;
        int dz = d0 - id0;
        for (int y = 0; y < h; y++) for (int a = 0; a < w; a++) {
            int dx = wx + a - sx, dy = wy + y - sy;
            d += dx * dx + dy * dy + dz * dz;
        }
        return d / (w * h);
    }

    @Unique private void b7$shopGates(V6Bauten g) {
        // Needs the key switch and a 1 by 2 gate plane; the hash then lets about GATE_PERCENT out
        // of 100 houses through.
        if (!GateBlocks.hasKeySwitch() || !GateBlocks.has(1, 2)) return;
        ShopKinds.GATE_CAND.incrementAndGet();
        if (Math.floorMod(g.h(k, 0x1C85L), 100) >= ShopKinds.GATE_PERCENT) return;

        // The street door is checked first, and a door that does not fit stops the whole pass.
        String door = b7$planeFits(g, doorA, 1, 1, 2, true);
        if (door != null) {
            ShopKinds.log("B7_GATE_WHY kind=" + b7$kind + " door " + door);
            b7$skip("street door: " + door);
            return;
        }

        ArrayList<int[]> runs = new ArrayList<>();
        // Window runs have tag 4 at heights 2 and 3. Example: such columns at x 3, 4, 5 and 8 give
        // runs {3, 3} and {8, 1}, and xx jumps past each run.
        for (int xx = ia0; xx <= ia1; xx++) {
            if (g.tagAt(xx, 2, d0) != 4 || g.tagAt(xx, 3, d0) != 4) continue;
            int ww = 1;
            while (xx + ww <= ia1 && g.tagAt(xx + ww, 2, d0) == 4 && g.tagAt(xx + ww, 3, d0) == 4) ww++;
            runs.add(new int[] {xx, ww});
            xx += ww - 1;
        }
        // A door block at (ia1, 1) in the back row counts as the second way in.
        boolean behind = b7$isDoorState(g.get(ia1, 1, d1));
        if (!behind && runs.isEmpty()) { b7$skip("no second way in"); return; }

        /* Without a back door the window run farthest from the street door stays open. */
        int way = -1;
        if (!behind) {
            int most = -1;
            for (int i = 0; i < runs.size(); i++) {
                // The run's middle is start + width / 2 in integer division, so run {3, 3} is
                // measured from x 4.
                int dist = Math.abs(runs.get(i)[0] + runs.get(i)[1] / 2 - doorA);
                if (dist > most) { most = dist; way = i; }
            }
        }
        ArrayList<int[]> windows = new ArrayList<>();
        for (int i = 0; i < runs.size(); i++) {
            int[] r = runs.get(i);
            if (i == way) continue;
            // Runs wider than 3, or widths with no 2-high grille, stay open and are only logged.
            if (r[1] > 3 || !GateBlocks.has(r[1], 2)) {
                ShopKinds.log("B7_GATE_WHY kind=" + b7$kind + " window " + r[1]
                        + " wide: no grille of that width");
                continue;
            }
            String w = b7$planeFits(g, r[0], 2, r[1], 2, false);
            if (w != null) ShopKinds.log("B7_GATE_WHY kind=" + b7$kind + " window a="
                    + r[0] + " w=" + r[1] + " " + w);
            else windows.add(r);
        }

        List<int[]> switches = b7$switchCells(g);
        int[] placed = null;
        for (int[] sw : switches) {
            /* Prefer a switch cell that is nearer to the door than to every grille. */
            double dDoor = b7$mean(sw[0], sw[1], doorA, 1, 1, 2);
            boolean clear = true;
            for (int[] wi : windows)
                if (b7$mean(sw[0], sw[1], wi[0], 2, wi[1], 2) <= dDoor) clear = false;
            if (clear) { placed = sw; break; }
        }
        if (placed == null && !switches.isEmpty()) {
            placed = switches.get(0); /* take the first cell and drop the grilles closer to it than the door */
            double dDoor = b7$mean(placed[0], placed[1], doorA, 1, 1, 2);
            Iterator<int[]> it = windows.iterator();
            while (it.hasNext()) {
                int[] wi = it.next();
                // Ties count as closer to the grille, so those grilles are dropped too.
                if (b7$mean(placed[0], placed[1], wi[0], 2, wi[1], 2) <= dDoor) it.remove();
            }
        }
        if (placed == null) { b7$skip("no wall for the key switch"); return; }

        // If the switch state cannot be made, nothing at all is written, since this return comes
        // before any block is set.
        BlockState sw = GateBlocks.keySwitch(g.dir(2));
        if (sw == null) return;

        // The door plane, the switch and then each grille are written, and the counters follow the
        // writes.
        b7$writeGate(g, doorA, 1, 1, 2, "door");
        g.set(placed[0], placed[1], id0, sw);
        ShopKinds.GATE_SWITCHES.incrementAndGet();
        ShopKinds.GATE_DOOR_OUT.incrementAndGet();
        for (int[] wi : windows) {
            b7$writeGate(g, wi[0], 2, wi[1], 2, "window");
            ShopKinds.GATE_WINDOWS.incrementAndGet();
        }
    }

    /** One plane of one opening, including the box row above it. */
    @Unique private void b7$writeGate(V6Bauten g, int px, int py, int w, int h, String kind) {
        String dir = g.dir(0);
        // Rows 0..h include the box row at py + h. Part indices run row by row, e.g. w = 2, h = 2
        // gives parts 0..5, with 4 and 5 in the box row. A null state leaves that cell untouched.
        for (int y = 0; y <= h; y++) for (int a = 0; a < w; a++) {
            BlockState st = GateBlocks.state(w, h, a + w * y, dir);
            if (st != null) g.set(px + a, py + y, d0, st);
        }
        ShopKinds.gate(b7$kind, kind + "-plane", dir, g.worldX(px, d0), g.worldZ(px, d0), w, h);
    }

    /** Shop kinds can mark further items as tall. */
    @Inject(method = "tall", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void b7$tall(String role, CallbackInfoReturnable<Boolean> cir) {
        // Adds tall items on top of the game's set; it never turns a tall item into a short one.
        if (ShopKinds.tall(role)) cir.setReturnValue(true);
    }

    @Inject(method = "hung", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void b7$hung(String role, CallbackInfoReturnable<Boolean> cir) {
        if (ShopKinds.hung(role)) cir.setReturnValue(true);
    }

    /** Shop kinds add their own tabletop items. */
    @WrapOperation(method = "place", at = @At(value = "INVOKE",
            target = "Ljava/util/Set;contains(Ljava/lang/Object;)Z", ordinal = 0),
            require = 0, remap = false)
    private boolean b7$tabletop(Set<?> tabletops, Object item, Operation<Boolean> orig) {
        // Wraps only the first Set.contains call in place. Non-string items get only the game's
        // answer, and strings also match ShopKinds.TABLETOP.
        return orig.call(tabletops, item) || item instanceof String s
                && ShopKinds.TABLETOP.contains(s);
    }
}
